/*
 * Handles the negative button of the line filter dialog. It discards the ticked entries and
 * returns to the dialog's owner page through AppHelper.pushPageDefault, passing null instead of
 * the dialog.
 */
package de.talnolor.android.livemap;

import android.content.DialogInterface;

import de.talnolor.ui.AppHelper;

/**
 * Listener für den Dialog.
 */
class FilterAbortListener implements DialogInterface.OnClickListener {
    final LineLiveFilterDialog filter;

    FilterAbortListener(LineLiveFilterDialog filter) {
        this.filter = filter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppHelper.pushPageDefault(filter.owner, null,
                9);
    }

}
