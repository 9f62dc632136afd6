/*
 * Wraps a task so that a thread waiting on the wrapper is woken once the task has run.
 */
package de.talnolor.android.launcher;

final class RunOnUiTask implements Runnable {
    final Runnable task;

    RunOnUiTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
        synchronized (this) {
            this.notify();
        }
    }
}
