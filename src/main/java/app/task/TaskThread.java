/*
 * A thread that runs the given job's execute method when it is started.
 */
package app.task;

import app.function.Job;

public final class TaskThread extends Thread {
    public final Job task;

    public TaskThread(Job job) {
        this.task = job;
    }

    @Override
    public final void run() {
        this.task.execute();
    }
}
