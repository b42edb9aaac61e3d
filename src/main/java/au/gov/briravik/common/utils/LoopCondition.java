package au.gov.briravik.common.utils;

/**
 * Decides whether an {@link EventPump} keeps dispatching events.
 */
interface LoopCondition {

	/**
	 * @return <code>true</code> while events should still be pumped.
	 */
	boolean shouldContinue();
}
