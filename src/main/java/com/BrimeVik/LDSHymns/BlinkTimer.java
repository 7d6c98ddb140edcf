/*
 * Calls a task on the main thread every 500 ms while started: start() posts a runnable that
 * reposts itself after each tick, so the first tick comes one interval later, and stop() removes
 * it. The running flag keeps a second start() from posting a second chain.
 */
package com.BrimeVik.LDSHymns;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread every half second, from start() until stop(), e.g. to blink a view. */
final class BlinkTimer {

	private static final long INTERVAL_MILLIS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, INTERVAL_MILLIS);
		}
	};

	BlinkTimer(Runnable tick) {
		this.tick = tick;
	}

	void start() {
		if (!running) {
			running = true;
			handler.postDelayed(loop, INTERVAL_MILLIS);
		}
	}

	void stop() {
		running = false;
		handler.removeCallbacks(loop);
	}
}
