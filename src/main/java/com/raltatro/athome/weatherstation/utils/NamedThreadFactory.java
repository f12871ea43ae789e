package com.raltatro.athome.weatherstation.utils;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * A ThreadFactory which gives you control of what Thread.name and Thread.priority new threads will have.
 *
 */
public class NamedThreadFactory implements ThreadFactory {

    private static final AtomicLong sNumber = new AtomicLong();
    private final int mPriority;
    private final String mName;

    public NamedThreadFactory(final String name) {
        this(name, Priority.BACKGROUND);
    }

    public NamedThreadFactory(final String name, final Priority priority) {
        mName = name;
        mPriority = (priority != null) ? priority.processPriority : Priority.BACKGROUND.processPriority;
    }

    @Override
    public Thread newThread(final Runnable r) {
        return new Thread(new PriorityRunnable(mPriority, r), mName + '-' + sNumber.incrementAndGet());
    }

    private static class PriorityRunnable implements Runnable {
        private final Runnable mDelegate;
        private final int mPriority;

        public PriorityRunnable(final int priority, final Runnable delegate) {
            mPriority = priority;
            mDelegate = delegate;
        }

        @Override
        public void run() {
            Process.setThreadPriority(mPriority);
            mDelegate.run();
        }
    }

    /**
     * Priority to use when initializing a thread. The lower the number, the higher the priority. Try to stick to one of the pre defined values
     */
    public static enum Priority {
        URGENT_DISPLAY(Process.THREAD_PRIORITY_URGENT_DISPLAY),
        DISPLAY(Process.THREAD_PRIORITY_DISPLAY),
        DEFAULT(Process.THREAD_PRIORITY_DEFAULT),
        BACKGROUND_HIGHER(9),
        BACKGROUND(Process.THREAD_PRIORITY_BACKGROUND),
        BACKGROUND_LOWER(11),
        LOWEST(Process.THREAD_PRIORITY_LOWEST),
        ;


        public final int processPriority;

        private Priority(final int processPriority) {
            this.processPriority = processPriority;
        }
    }
}
