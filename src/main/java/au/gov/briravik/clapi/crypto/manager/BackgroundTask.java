/*
 * Runs a subclass's compute() on one dedicated worker thread and hands its result back to callers.
 * The constructor only prepares the thread, and start() launches it. The worker stores compute's
 * value, drops the thread from a shared ThreadHolder, and then queues onFinished() on the event
 * dispatch thread. get() and cancel() coordinate with the worker through that holder, whose thread
 * becomes null once the work ends or is cancelled.
 */
package au.gov.briravik.clapi.crypto.manager;

import javax.swing.SwingUtilities;

/**
 * Runs {@link #compute()} on a worker thread and calls {@link #onFinished()}
 * on the event dispatch thread once it is done.
 */
public abstract class BackgroundTask {
    /**
     * Written by the worker and read by get; both accessors synchronize on the task.
     */
    private Object result;
    private ThreadHolder holder;

    protected synchronized Object getResult() {
        return result;
    }

    private synchronized void setResult(Object result) {
        this.result = result;
    }

    public abstract Object compute();

    public void onFinished() {
    }

    /**
     * Interrupting only has an effect if compute checks for it. Clearing the holder makes a later
     * get return the current result at once and a later start do nothing.
     */
    public void cancel() {
        Thread thread = holder.getThread();
        if (thread != null) {
            thread.interrupt();
        }
        holder.clearThread();
    }

    /**
     * Joins until the holder is cleared, then returns the stored result. If the caller is
     * interrupted, its interrupt flag is restored and null is returned.
     */
    public Object get() {
        while (true) {
            Thread thread = holder.getThread();
            if (thread == null) {
                return getResult();
            }

            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public BackgroundTask() {
        final Runnable finished = new Runnable() {
            public void run() {
                onFinished();
            }
        };
        Runnable runnable = new Runnable() {
            public void run() {
                try {
                    assignResult(BackgroundTask.this, compute());
                } finally {
                    // Clearing in finally empties the holder even when compute throws. In that
                    // case, though, onFinished is never queued.
                    getHolder(BackgroundTask.this).clearThread();
                }

                // The holder is cleared before this call, so get can return before onFinished
                // runs.
                SwingUtilities.invokeLater(finished);
            }
        };
        Thread thread = new Thread(runnable);
        holder = new ThreadHolder(thread);
    }

    /**
     * Starting twice while the thread is still held makes Thread.start throw; after the work ends
     * this does nothing.
     */
    public void start() {
        Thread thread = holder.getThread();
        if (thread != null) {
            thread.start();
        }
    }

    static void assignResult(BackgroundTask task, Object value) {
        task.setResult(value);
    }

    static ThreadHolder getHolder(BackgroundTask task) {
        return task.holder;
    }

    private static class ThreadHolder {
        private Thread thread;

        ThreadHolder(Thread thread) {
            this.thread = thread;
        }

        synchronized Thread getThread() {
            return this.thread;
        }

        synchronized void clearThread() {
            this.thread = null;
        }
    }

}
