/*
 * Null-tolerant equality: a non-null first argument decides through its own equals method.
 */
package com.norrevan.samo;

/**
 * Equality that takes nulls: two nulls are equal, a null and a value are not.
 */
final class EqualityHelper {

	private EqualityHelper() {
	}

	static boolean areEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
