/*
 * Keeps one live ServiceController per service class in running, and get rebuilds a service once
 * it has stopped itself. bindable registers each bound service's binder with the shadow
 * application, while deliver and deliverAll drain the queue of started intents and number each
 * start with a rising startId. An instance must be built before the activity, so that the
 * broadcast reset and the binder registration both come before the screen's first bindService.
 */
package com.norrevan.samo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * Plays the system's part for the tests and the start runner: one instance per service, each
 * started intent handed to its onStartCommand, an IntentService's worker awaited, and the bound
 * services' binders handed to bindService.
 */
final class Services {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by service class; get replaces an entry whose service stopped itself, so a later start
	 * reaches a freshly created instance.
	 */
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Counts starts across all services so each onStartCommand gets a distinct id, which deliver
	 * then matches against the id passed to stopSelf.
	 */
	private int startId;

	/**
	 * A test's receivers and services start afresh: the shared broadcast manager outlives a test.
	 */
	Services() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	/**
	 * Lets the screen's bindService reach the player and cache services built here.
	 */
	Services bindable() {
		bindable("com.norrevan.samo.audio.action.START", AudioService.class);
		bindable("com.norrevan.samo.audio.action.PLAY", AudioService.class);
		bindable("com.norrevan.samo.AudioCache.action.START", AudioCacheService.class);
		return this;
	}

	private void bindable(String action, Class<? extends Service> cls) {
		Intent intent = new Intent(action, null, app, cls);
		// get creates the service if needed, so the binder handed out belongs to the same instance
		// that later start intents reach, until that instance stops itself.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls),
				get(cls).onBind(intent));
	}

	@SuppressWarnings("unchecked")
	<S extends Service> S get(Class<S> cls) {
		ServiceController<? extends Service> controller = running.get(cls);
		if (controller == null || shadowOf(controller.get()).isStoppedBySelf()) {
			controller = Robolectric.buildService(cls).create();
			running.put(cls, controller);
		}
		return (S) controller.get();
	}

	/**
	 * Hands the intent to its service and waits (up to 10 s) for an IntentService to finish it.
	 */
	void deliver(Intent intent) {
		try {
			// Resolves the service class from the intent's explicit component; an intent without a
			// component throws here.
			Service service = get(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			int id = ++startId;
			service.onStartCommand(intent, 0, id);
			if (service instanceof IntentService) {
				// Polls every 5 ms, up to 2000 times or about 10 s, until the worker's stopSelf
				// reports this start id; on timeout it carries on without failing.
				for (int wait = 0; wait < 2000 && shadowOf(service).getStopSelfId() != id; wait++) Thread.sleep(5);
			}
			// Runs main-looper work the service posted, such as replies to the screen, before the
			// next intent is taken.
			idle();
		} catch (ClassNotFoundException | InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Delivers every intent the app has started, and those they start in turn.
	 */
	void deliverAll() {
		idle();
		// Caps the chain at 100 deliveries; a start still pending after that is treated as
		// services endlessly starting each other.
		for (int i = 0; i < 100; i++) {
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) return;
			deliver(next);
		}
		throw new AssertionError("services keep starting each other");
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
