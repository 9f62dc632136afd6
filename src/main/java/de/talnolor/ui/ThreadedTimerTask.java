/*
 * Acts as a timer task that calls the listener's onSelect2 with the stored index. By default the
 * call is posted to the activity's UI thread through UiTaskRunnable, which reads target and index
 * from this task; otherwise it runs directly on the timer thread.
 */
package de.talnolor.ui;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.SelectionListener;

import java.util.TimerTask;

/**
 * Used to send delayed instructions for e.g. UI manipulation to the UI-thread
 * 
 */
public class ThreadedTimerTask extends TimerTask {
    
    int index = 0;
    SelectionListener target;
    private boolean onUiThread;

    public ThreadedTimerTask(SelectionListener listener, int index, boolean onUiTh){
        this.target = listener;
        this.index = index;
        this.onUiThread = onUiTh;
    }
    
    public ThreadedTimerTask(SelectionListener listener){
        this(listener, 0, true);
    }
    
    public ThreadedTimerTask(SelectionListener listener, int index){
        this(listener, index, true);
    }

    @Override
    public void run() {
        // When true, the call is only queued, so run returns before onSelect2 executes.
        if (onUiThread) {
            TalnolorActivity.activity.runOnUiThread(new UiTaskRunnable(this));
        }
        else {
            target.onSelect2(index);
        }
    }
}
