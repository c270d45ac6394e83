/*
 * Creates threads through the JDK default factory, wrapping each task in a PriorityRunnable with
 * value 2 and giving every thread the same name.
 */
package util.threads;

import tasks.PriorityRunnable;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final ThreadFactory defaultThreadFactory;
    public final String threadName;

    public NamedThreadFactory(String threadName) {
        defaultThreadFactory = Executors.defaultThreadFactory();
        this.threadName = threadName;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        Thread thread = defaultThreadFactory.newThread(new PriorityRunnable(runnable, 2));
        // Replaces the default factory's numbered name, so all threads from one factory share
        // threadName.
        thread.setName(threadName);
        return thread;
    }
}
