/*
 * Opens an edit/delete dialog when the long-pressed result's name is already in StationStore. The
 * pressed location is left in screen.station for whichever command is then chosen through
 * ItemChoiceListener.
 */
package de.talnolor.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.Vector;

import de.talnolor.android.ui.Choice;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.Location2;
import de.talnolor.main.StationStore;

class ResultLongClickListener implements AdapterView.OnItemLongClickListener {

  final LocationFinderView screen;

  ResultLongClickListener(LocationFinderView screen) {
    this.screen = screen;
  }

  @Override
  public boolean onItemLongClick(AdapterView parent, View view, int pos, long id) {
    boolean ok = false;
    final Location2 l = screen.resultAdapter.getLocation(pos);
    if (StationStore.hasStation(l.getName())) {
      screen.station = l;
      Vector choices = new Vector();
      choices.add(screen.editCommand);
      choices.add(screen.deleteCommand);
      // Labels come from the same vector given to ItemChoiceListener, so dialog index i maps to
      // choice i.
      String[] names = new String[choices.size()];
      for (int i = 0; i < choices.size(); ++i) {
        names[i] = ((Choice) choices.elementAt(i)).getLabel();
      }
      AlertDialog.Builder dialog =
          new AlertDialog.Builder(TalnolorActivity.activity);
      dialog.setCancelable(true).setItems(names, new ItemChoiceListener(this, choices));
      dialog.create().show();
      ok = true;
    }
    // False leaves the long press unhandled when the name isn't stored.
    return ok;
  }
}
