/*
 * Hands out increasing int codes from one atomic counter shared by all callers.
 */
package com.norrevan.samo;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. PendingIntents that differ only in their extras are the same
 * to the system, so each one gets its own code; the count starts from the clock so that codes of a
 * previous run of the process, whose PendingIntents may still be alive, are not handed out again.
 */
final class RequestCodes {
	/**
	 * The cast keeps the clock's low 32 bits, which may be negative; incrementAndGet wraps from
	 * the largest int to the smallest.
	 */
	private static final AtomicInteger last = new AtomicInteger((int) System.currentTimeMillis());

	private RequestCodes() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
