package au.gov.briravik.applet;

/**
 * OneShotLatch Used to allow one thread to signal waiting threads that an
 * event has occurred.
 */
public class OneShotLatch
{
    /**
     * This is the flag whose state must become true before further processing
     * can proceed.
     */
    protected boolean signaled = false;

    /**
     * Used to synchronise access to the signaled flag.
     */
    protected final Object monitor = new Object();

    /**
     * Wait (potentially) indefinitely. Wait until signal() is called.
     *
     * @exception InterruptedException A thread has interrupted this thread
     * while it is waiting.
     */
    public void await() throws InterruptedException
    {
        // Testing and clearing the interrupt flag first makes an interrupted caller fail even when
        // the latch is already signaled.
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }
        synchronized (monitor)
        {
            // The loop absorbs spurious wakeups; only signaled becoming true ends the wait.
            while (!signaled)
            {
                monitor.wait();
            }
        }
    }

    /**
     * Wait at most the time specified in milliseconds.
     *
     * @param msecs the maximum time to wait in milliseconds.
     *
     * @return true if the latch has been signaled.
     *
     * @exception InterruptedException A thread has interrupted this thread
     * while it is waiting.
     */
    public boolean awaitTimeout(long msecs) throws InterruptedException
    {
        if (Thread.interrupted())
        {
            throw new InterruptedException();
        }

        synchronized (monitor)
        {
            if (signaled)
            {
                return true;
            }

            // A zero or negative timeout only polls the current state and never waits.
            if (msecs <= 0)
            {
                return false;
            }

            long waitTime = msecs;
            long start = System.currentTimeMillis();

            for (;;)
            {
                monitor.wait(waitTime);

                if (signaled)
                {
                    return true;
                }
                else
                {
                    // The remaining time is recomputed from the start. For example, msecs 500 with
                    // 200 ms elapsed leaves 300, so early wakeups never extend the total wait.
                    waitTime = msecs - (System.currentTimeMillis() - start);

                    if (waitTime <= 0)
                    {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * Signal the latch. This loosens up any waiting threads.
     */
    public void signal()
    {
        synchronized (monitor)
        {
            // Set under the monitor and never cleared, so every later await returns at once.
            signaled = true;
            monitor.notifyAll();
        }
    }
}
