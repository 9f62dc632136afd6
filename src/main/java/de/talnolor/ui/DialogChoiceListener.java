/*
 * Forwards a tap on a dialog list entry to the owning ContentScreen's selection listener as the
 * Choice at the tapped position in the vector.
 */
package de.talnolor.ui;

import android.content.DialogInterface;

import de.talnolor.android.ui.Choice;

import java.util.Vector;

class DialogChoiceListener implements DialogInterface.OnClickListener {

    final ContentScreen owner;
    final Vector items;

    DialogChoiceListener(ContentScreen panel, Vector choices) {
        owner = panel;
        items = choices;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (owner.getListener() != null) {
            // which must be a valid index into items, or elementAt throws.
            owner.getListener().onSelected((Choice) items.elementAt(which), owner);
        }
    }
}
