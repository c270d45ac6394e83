package tasks;

import android.os.Process;

/** Sets the running thread's priority, then runs the task. */
public final class PriorityRunnable implements Runnable {
    private final Runnable task;
    private final int priority;

    public PriorityRunnable(Runnable task, int priority) {
        this.task = task;
        this.priority = priority;
    }

    @Override
    public void run() {
        // Changes the current thread before the task runs and does not restore it afterwards.
        Process.setThreadPriority(priority);
        task.run();
    }
}
