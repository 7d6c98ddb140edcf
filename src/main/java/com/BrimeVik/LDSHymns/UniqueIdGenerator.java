/*
 * Hands out 1, 2, 3 and so on from one counter that is shared by the whole process and is atomic
 * across threads.
 */
package com.BrimeVik.LDSHymns;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that differ from each other, so that the system keeps PendingIntents apart. */
final class UniqueIdGenerator {

	private static final AtomicInteger nextId = new AtomicInteger(1);

	private UniqueIdGenerator() {
	}

	static int next() {
		// The counter lives only in memory, so numbering starts again at 1 when the process
		// restarts.
		return nextId.getAndIncrement();
	}
}
