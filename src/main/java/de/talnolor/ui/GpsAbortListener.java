/*
 * Handles the abort button of the GPS progress dialog by stopping the shared locator, dismissing
 * the dialog and pushing back the input dialog's context panel.
 */
package de.talnolor.ui;

import android.content.DialogInterface;

class GpsAbortListener implements DialogInterface.OnClickListener {
    final GpsDialogStarter owner;

    GpsAbortListener(GpsDialogStarter starter) {
        owner = starter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        LocationInputDialog.locator.stop();
        dialog.dismiss();
        AppHelper.pushPageDefault(owner.owner.context, owner.owner, 9);
    }
}
