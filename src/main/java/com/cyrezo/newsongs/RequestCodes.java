/*
 * An atomic counter starting at 1000 gives each call the next code, so no two calls, even from
 * different threads, get the same one.
 */
package com.cyrezo.newsongs;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes that are unique for the life of the process.
 */
final class RequestCodes {
	private static final AtomicInteger next = new AtomicInteger(1000);

	private RequestCodes() { }

	static int nextCode() {
		return next.getAndIncrement();
	}
}
