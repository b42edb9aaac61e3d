package au.gov.briravik.common.utils;

import java.awt.AWTEvent;
import java.awt.ActiveEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.MenuComponent;
import java.awt.Toolkit;

/**
 * A secondary event loop: while a modal window is shown from the event
 * dispatch thread, that thread keeps dispatching events here until the
 * window no longer needs it.
 */
class EventPump {
	private final Thread thread;

	/**
	 * @param thread the event dispatch thread that runs the loop.
	 */
	EventPump(Thread thread) {
		this.thread = thread;
	}

	/**
	 * Dispatches events from the system event queue while the condition holds
	 * and the component is displayable. The condition is checked after each
	 * event, so whoever ends the loop posts an event to wake it. An exception
	 * thrown by a listener goes to the thread's uncaught exception handler,
	 * as on the event dispatch thread, and the loop carries on.
	 *
	 * @param condition decides whether to keep pumping.
	 * @param component the modal component the loop serves.
	 */
	void pumpEvents(LoopCondition condition, Component component) {
		EventQueue queue = Toolkit.getDefaultToolkit().getSystemEventQueue();

		// isDisplayable ends the loop once the window is disposed, even if the condition still
		// holds.
		while (condition.shouldContinue() && component.isDisplayable()) {
			try {
				AWTEvent event = queue.getNextEvent();
				Object source = event.getSource();
				// Events that are not ActiveEvents and whose source is neither a Component nor a
				// MenuComponent are dropped.
				if (event instanceof ActiveEvent) {
					((ActiveEvent) event).dispatch();
				} else if (source instanceof Component) {
					((Component) source).dispatchEvent(event);
				} else if (source instanceof MenuComponent) {
					((MenuComponent) source).dispatchEvent(event);
				}
			} catch (InterruptedException e) {
				// Restores the interrupt status so the caller can see it; the loop then ends.
				this.thread.interrupt();
				break;
			} catch (Throwable t) {
				// Catching everything keeps the loop running after a listener fails.
				this.thread.getUncaughtExceptionHandler().uncaughtException(this.thread, t);
			}
		}
	}
}
