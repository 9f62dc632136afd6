/*
 * Builds the two-button AlertDialog for an AlertDialogView on the UI thread, where the view's
 * constructor posts it, and stores it in the view's dialog field that createDialog returns. Until
 * run has executed, that field is null.
 */
package de.talnolor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import de.talnolor.android.launcher.TalnolorActivity;

class DialogBuilderTask implements Runnable {

    final AlertDialogView owner;
    final String title;
    final String message;
    final String positiveText;
    final DialogInterface.OnClickListener positiveListener;
    final String negativeText;
    final DialogInterface.OnCancelListener cancelListener;

    DialogBuilderTask(AlertDialogView parent, String title, String message, String positiveText, DialogInterface
            .OnClickListener posListener, String negativeText, DialogInterface.OnCancelListener cancelListener) {
        this.owner = parent;
        this.title = title;
        this.message = message;
        this.positiveText = positiveText;
        this.positiveListener = posListener;
        this.negativeText = negativeText;
        this.cancelListener = cancelListener;
    }

    public void run() {
        // Both buttons report to positiveListener, and AlertDialogView's onClick tells them apart
        // by the which argument. A cancel goes to cancelListener, which reports the negative
        // choice.
        owner.dialog = new AlertDialog.Builder(TalnolorActivity.activity).setTitle(title).setMessage(message)
                .setPositiveButton(positiveText, positiveListener).setNegativeButton(negativeText, positiveListener)
                .setOnCancelListener(cancelListener).create();
    }
}
