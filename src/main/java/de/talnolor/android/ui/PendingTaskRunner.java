/*
 * UI-thread step that starts the navigator's pending task on a new thread, only while the app is
 * active, and then clears it so it runs once.
 */
package de.talnolor.android.ui;

import de.talnolor.main.Talnolor;

class PendingTaskRunner implements Runnable
{

    PendingTaskRunner(Navigator navigator)
    {
        this.navigator = navigator;
    }

    @Override
    public void run()
    {
        if(Talnolor.instance.active && navigator.pendingTask != null)
        {
            (new Thread(navigator.pendingTask)).start();
            navigator.pendingTask = null;
        }
    }

    final Navigator navigator;
}
