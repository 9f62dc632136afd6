/*
 * Handles a tap in the long-press dialog built by ResultLongClickListener, passing the chosen
 * Choice and the screen to the screen's listener.
 */
package de.talnolor.ui;

import android.content.DialogInterface;

import java.util.Vector;

import de.talnolor.android.ui.Choice;

class ItemChoiceListener implements DialogInterface.OnClickListener {

  final ResultLongClickListener owner;

  final Vector items;

  ItemChoiceListener(ResultLongClickListener owner, Vector items) {
    this.owner = owner;
    this.items = items;
  }

  @Override
  public void onClick(DialogInterface d, int which) {
    // Without a listener the tap does nothing.
    if (owner.screen.getListener() != null) {
      // which indexes items directly, so items must keep the order of the labels shown.
      owner.screen.getListener().onSelected((Choice) items.elementAt(which), owner.screen);
    }
  }
}
