package au.gov.briravik.common.utils;

import au.gov.briravik.clapi.certs.CsiLogCategory;

import java.awt.Frame;
import java.awt.HeadlessException;

import javax.swing.SwingUtilities;

/**
 * The IncomingNativeUtils class contains static methods to do with native calls and cleanup when the JVM shuts down.
 */
public class IncomingNativeUtils
{
    private static final Object LOAD_LIBRARY_LOCK = new Object();
    private static boolean m_libraryIsLoaded;

    /*-----------------*
     * Class methods. *
     *-----------------*/

    /**
     * Called when the JVM we're in is shutting down. <code>jvmCleaup()</code> does any cleanup of native resources.
     */
    public static void jvmCleanup()
    {
        // Frame disposal is queued first, non-daemon threads are then waited on and interrupted,
        // and native accessibility shutdown runs last.
        disposeAwtFrames();
        interruptUserThreads();
        shutdownAccessibility();
    }

    /**
     * As part of orderly shutdown of the JVM, close down Accessiblity stuff.
     */
    private static void shutdownAccessibility()
    {
        stopAccessibleMonitorThread();

        try
        {
            loadNativeLibrary();
            jniShutdownNativeAccessibility();
        }

        // Swallow exceptions in here since we can't do anything to recover from them.
        catch (Throwable e)
        {
            Logs.log(CsiLogCategory.ERROR, e.getMessage(), e);
        }
    }

    /**
     * Load the native library the 'hard' way -- ensuring that only one thread gets in here, and only once.
     */
    private static void loadNativeLibrary()
    {
        // The lock serialises loading; the flag is set only on success, so a failed load is tried
        // again on the next call.
        synchronized (LOAD_LIBRARY_LOCK)
        {
            if (m_libraryIsLoaded == false)
            {
                // Attempt to load the library. If we fail, just log it. We'll get an UnsatisfiedLinkError within
                // jniShutdownNativeAccessibility() anyway.
                try
                {
                    NativeLibraryLoader.load("CSINative");
                    m_libraryIsLoaded = true;
                }

                catch (UtilException e)
                {
                    Logs.log(CsiLogCategory.ERROR, "IncomingNativeUtils: Unable to load the CSINative.dll", e);
                }
            }
        }
    }

    private static native void jniShutdownNativeAccessibility();

    /**
     * Stop the first thread whose name marks it as the accessibility event queue monitor thread.
     */
    private static void stopAccessibleMonitorThread()
    {
        Thread[] all = getAllCurrentThreads();
        for (int i = 0; i < all.length; i++)
        {
            Thread thread = all[i];
            // Matched by name prefix, and only the first matching thread is handled.
            if (thread.getName().startsWith("EventQueueMonitor-ComponentEvtDispatch"))
            {
                thread.stop();
                break;
            }
        }
    }

    /**
     * Iterate through all the threads and interrupt them. Just to make sure they aren't hanging around when
     * the VM stops.
     */
    private static void interruptUserThreads()
    {
        Thread[] all = getAllCurrentThreads();
        Thread currentThread = Thread.currentThread();
        for (int i = 0; i < all.length; i++)
        {
            Thread thread = all[i];

            // Do not interrupt the current thread, I'll get interrupted myself!
            if (thread.isDaemon() || (thread.isAlive() == false) || thread == currentThread)
            {
                continue;
            }
            try
            {
                String threadName = thread.toString();
                // Prints each thread's name to standard output before waiting, so a hang shows
                // which thread it was on.
                System.out.println(threadName); // So I know what I was trying to interrupt if something gets stuck...

                // Waits up to one second per thread for it to end on its own, so this can take
                // about a second per live non-daemon thread.
                thread.join(1000);
                thread.interrupt(); // For completeness...
            }

            catch (InterruptedException e)
            {
                // do nothing
            }
            finally
            {
                // Runs even when the join is interrupted, so the target is still interrupted in
                // that case.
                if (thread.isInterrupted() == false)
                {
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * Get all the currently running threads.
     *
     * @return An array of current threads, correctly sized.
     */
    private static Thread[] getAllCurrentThreads()
    {
        ThreadGroup root = getRootThreadGroup();
        int active = root.activeCount();
        // Pads the estimate so it is always even and larger than activeCount: 7 becomes 8 and 8
        // becomes 10.
        if (active % 2 == 1)
        {
            active = active + 1;
        }
        else
        {
            active = active + 2;
        }

        // grow the array until it is larger than the number of threads enumerated
        Thread[] all = new Thread[active];
        int count = root.enumerate(all, true);
        // A full array may mean threads were left out, so it grows by half and enumerates again;
        // e.g. 8 grows to 12.
        while (count == active)
        {
            active = active + (active / 2);
            all = new Thread[active];
            count = root.enumerate(all, true);
        }

        // Trimmed to the number actually enumerated, so the result has no null slots.
        Thread[] threads = new Thread[count];
        System.arraycopy(all, 0, threads, 0, count);

        return threads;
    }

    /**
     * Get the ThreadGroup that is the parent of all others.
     *
     * @return The root thread group.
     */
    private static ThreadGroup getRootThreadGroup()
    {
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        ThreadGroup ttg = tg;
        // Climbs parents until getParent() returns null; the last group reached is the root.
        while (ttg != null)
        {
            tg = ttg;
            ttg = tg.getParent();
        }

        return tg;
    }

    /**
     * Get all the disposable Frames and dispose them.
     */
    private static void disposeAwtFrames()
    {
        try
        {
            Frame[] frames = Frame.getFrames();
            for (int i = 0; i < frames.length; i++)
            {
                final Frame frame = frames[i];
                // Only displayable frames are disposed.
                if (frame.isDisplayable())
                {
                    // Have to use the event dispatch thread for this.
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            frame.dispose();
                        }
                    });
                }
            }
        }
        catch (HeadlessException e)
        {
            Logs.log(CsiLogCategory.WARNING, "jvmCleanup(): Headless Exception while getting/disposing Frames.", e);
        }
    }
}
