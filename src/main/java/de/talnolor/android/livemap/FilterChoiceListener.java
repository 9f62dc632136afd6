/*
 * Copies each tick or untick from the dialog's multi-choice list into the dialog's checked array
 * at the same index. FilterOkListener later reads that array to apply the choices.
 */
package de.talnolor.android.livemap;

import android.content.DialogInterface;

/**
 * Listener für den Dialog.
 */
class FilterChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
    final LineLiveFilterDialog filter;

    FilterChoiceListener(LineLiveFilterDialog filter) {
        this.filter = filter;
    }

    @Override
    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
        // markiert / unmarkiert in der liste
        filter.checked[which] = isChecked;
    }
}
