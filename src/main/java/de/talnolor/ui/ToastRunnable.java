/*
 * Shows a toast over the launcher activity, long or short per the flag, with each <br> in the
 * message turned into a line break. A null message fails at replace.
 */
package de.talnolor.ui;

import android.widget.Toast;

import de.talnolor.android.launcher.TalnolorActivity;

final class ToastRunnable implements Runnable {

    final String message;
    final boolean longDuration;

    ToastRunnable(String msg, boolean longLength) {
        this.message = msg;
        this.longDuration = longLength;
    }

    public void run() {
        Toast.makeText(TalnolorActivity.activity, message.replace("<br>", "\n"), longDuration ? Toast.LENGTH_LONG
                : Toast.LENGTH_SHORT).show();
    }
}
