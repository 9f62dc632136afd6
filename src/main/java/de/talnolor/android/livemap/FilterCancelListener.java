/*
 * Handles cancelling the line filter dialog, for example with the back key. Like the abort button,
 * it discards the ticked entries and returns to the owner page with null in place of the dialog.
 */
package de.talnolor.android.livemap;

import android.content.DialogInterface;

import de.talnolor.ui.AppHelper;

/**
 * Listener für den Dialog.
 */
class FilterCancelListener implements DialogInterface.OnCancelListener {
    final LineLiveFilterDialog filter;

    FilterCancelListener(LineLiveFilterDialog filter) {
        this.filter = filter;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AppHelper.pushPageDefault(filter.owner, null,
                9);
    }
}
