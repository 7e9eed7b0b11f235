package com.cyrelix.nea.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Named counters of this process (such as the "traceId" of requests), starting at 1.
 */
public class Sequences {

	private static final ConcurrentHashMap<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

	private Sequences() {
	}

	public static long getNextID(String name) {
		// computeIfAbsent is atomic, so concurrent first calls share one counter; the first value
		// is 1, and counting starts again when the process restarts.
		return SEQUENCES.computeIfAbsent(name, k -> new AtomicLong()).incrementAndGet();
	}
}
