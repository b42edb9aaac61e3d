package au.gov.briravik.common.utils;

/**
 * A flag that can be triggered from one thread and polled from another, for
 * example to cancel an operation or to signal that a timeout has passed.
 * Subclasses may override {@link #trigger()} to act when the flag is set.
 */
public class TriggerFlag {
	/**
	 * Volatile so a trigger on one thread is seen by a thread polling isTriggered, without
	 * locking.
	 */
	private volatile boolean triggered = false;

	public TriggerFlag() {
	}

	/**
	 * Sets the flag.
	 */
	public void trigger() {
		this.triggered = true;
	}

	/**
	 * @return whether the flag has been triggered since it was created or
	 *         last reset.
	 */
	public boolean isTriggered() {
		return this.triggered;
	}

	/**
	 * Clears the flag.
	 */
	public void reset() {
		this.triggered = false;
	}
}
