package com.zenmetro.lagubuatmaingame;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task repeatedly on the main thread, about twice a second, between start() and stop();
 * the screens use it to blink the current time while playback is paused.
 */
public class BlinkController {
	/**
	 * Time between two runs of the task, in milliseconds.
	 */
	private static final long INTERVAL_MS = 500L;

	/**
	 * Handler of the main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The task that is run on each blink.
	 */
	private final Runnable task;

	/**
	 * Whether the blinking is on.
	 */
	private boolean running;

	/**
	 * Runs the task and schedules the next run while the blinking is on.
	 */
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (running) {
				task.run();
				handler.postDelayed(this, INTERVAL_MS);
			}
		}
	};

	/**
	 * Creates a controller for the task.
	 * @param task the task run on each blink.
	 */
	public BlinkController(final Runnable task) {
		this.task = task;
	}

	/**
	 * Starts running the task repeatedly; does nothing if it already runs.
	 */
	public void start() {
		if (!running) {
			running = true;
			handler.post(tick);
		}
	}

	/**
	 * Stops running the task.
	 */
	public void stop() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
