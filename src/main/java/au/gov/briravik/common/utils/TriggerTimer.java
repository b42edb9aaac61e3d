package au.gov.briravik.common.utils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A one-shot timer that triggers a {@link TriggerFlag} once the given delay
 * has passed, unless it is stopped first.
 */
public class TriggerTimer {
	private final int delay;
	private final TriggerFlag flag;
	private Timer timer = null;

	/**
	 * @param delay the delay in milliseconds.
	 * @param flag the flag to trigger when the delay has passed.
	 */
	public TriggerTimer(int delay, TriggerFlag flag) {
		this.delay = delay;
		this.flag = flag;
	}

	/**
	 * Starts the timer. Starting a running timer starts it again.
	 */
	public synchronized void start() {
		// A restart replaces the pending run instead of adding a second one.
		stop();
		// Daemon thread, so a pending timer does not keep the JVM running.
		this.timer = new Timer("TriggerTimer", true);
		// Negative delays become 0, since Timer.schedule rejects them.
		this.timer.schedule(new TimerTask() {
			public void run() {
				synchronized (TriggerTimer.this) {
					if (TriggerTimer.this.timer != null) {
						TriggerTimer.this.timer.cancel();
						TriggerTimer.this.timer = null;
					}
				}
				// Triggered outside the lock, so an overriding trigger() does not run holding it.
				TriggerTimer.this.flag.trigger();
			}
		}, Math.max(0, this.delay));
	}

	/**
	 * Stops the timer, if it is running, so that it does not trigger its flag.
	 */
	public synchronized void stop() {
		if (this.timer != null) {
			this.timer.cancel();
			this.timer = null;
		}
	}
}
