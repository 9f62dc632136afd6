/*
 * Runs when the GPS progress dialog is cancelled, by the back key or by a cancel() call from the
 * position listener, then stops the locator, dismisses the dialog and pushes back the input
 * dialog's context panel.
 */
package de.talnolor.ui;

import android.content.DialogInterface;

class GpsCancelListener implements DialogInterface.OnCancelListener {
    final GpsDialogStarter owner;

    GpsCancelListener(GpsDialogStarter starter) {
        owner = starter;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        LocationInputDialog.locator.stop();
        dialog.dismiss();
        AppHelper.pushPageDefault(owner.owner.context, owner.owner, 9);
    }
}
