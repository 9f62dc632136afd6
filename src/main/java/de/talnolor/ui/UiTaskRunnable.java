package de.talnolor.ui;

/**
 * Is used by ThreadedTimerTask to send Messages to the ui-thread
 * 
 */
class UiTaskRunnable implements Runnable {

    final ThreadedTimerTask owner;

    UiTaskRunnable(ThreadedTimerTask owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // target and index are read from the owner when this runs, not when it was posted.
        owner.target.onSelect2(owner.index);
    }
}
