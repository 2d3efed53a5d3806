/*
 * A self-rescheduling Runnable on a main-looper Handler: each tick runs the action and then posts
 * itself again after intervalMs, which is read anew each time.
 */
package com.norrevan.samo;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMs on the main thread. The owner starts it by posting tick with a
 * delay and setting running, and stops it by removing tick and clearing running; tick checks
 * running so a tick already queued when it was stopped does nothing.
 */
class RepeatingTimer {
	boolean running;
	final Handler handler = new Handler(Looper.getMainLooper());
	long intervalMs = 500;
	final Runnable tick;

	RepeatingTimer(final Runnable action) {
		tick = new Runnable() {
			@Override
			public void run() {
				if (!running) return;
				action.run();
				// Posting after the action means a slow action pushes later ticks back instead of
				// letting them pile up.
				handler.postDelayed(this, intervalMs);
			}
		};
	}
}
