/*
 * Compares two values, treating two nulls as equal.
 */
package com.cyrezo.newsongs;

/**
 * Null-safe equality.
 */
final class Equality {
	private Equality() { }

	static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
