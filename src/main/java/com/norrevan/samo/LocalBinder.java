/*
 * Wraps a service in a WeakReference inside a Binder, so in-process clients reach the service
 * object directly with no cross-process call.
 */
package com.norrevan.samo;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder every bound service of the app hands to its clients in the same process. It holds the
 * service weakly, so a client that keeps the binder past onServiceDisconnected does not keep the
 * service object alive; clients read serviceRef.get() and expect null once it is gone.
 */
class LocalBinder<S extends Service> extends Binder {
	final WeakReference<S> serviceRef;

	LocalBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
