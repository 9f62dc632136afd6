/*
 * Handles a tap on a location finder result. It hides the soft keyboard, then branches on the
 * tapped location's type. Type 98 when the screen disallows it, and type 97, build a new type-98
 * location, resolve it through AppHelper and pass any result to the screen. Other named entries
 * tear down the result adapter and save the station.
 */
package de.talnolor.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.Location2;

class ResultClickListener implements AdapterView.OnItemClickListener {

  final LocationFinderView screen;

  ResultClickListener(LocationFinderView screen) {
    this.screen = screen;
  }

  @Override
  public void onItemClick(AdapterView parent, View view, int pos, long id) {
    InputMethodManager im =
        (InputMethodManager) TalnolorActivity.activity.getSystemService(
        Context.INPUT_METHOD_SERVICE);
    im.hideSoftInputFromWindow(screen.inputView.getWindowToken(), 0);

    final Location2 l = screen.resultAdapter.getLocation(pos);
    if ((l.getType() == 98) && !screen.isAllowed(98)) {
      Location2 o2 = new Location2();
      o2.setType(98);
      // The text currently typed in the screen goes along as the extra.
      o2.setExtra(screen.searchText);
      Location2 o3 = AppHelper.resolveLocationDefault(o2, screen, screen, 0);
      // A null result ends the tap with nothing selected.
      if (o3 != null) {
        screen.onLocationSelected(o3, 0);
      }
    } else if (l.getType() == 97) {
      // Recording starts before resolution; 3 is passed to both calls, where the branch above
      // passes 0.
      LocationTracker.getInstance().startRecording();
      Location2 o2 = new Location2();
      o2.setType(98);
      Location2 o3 = AppHelper.resolveLocationDefault(o2, screen, screen, 3);
      if (o3 != null) {
        screen.onLocationSelected(o3, 3);
      }
    } else if (l.getName().length() > 0) {
      // Listeners and references are dropped before the field is nulled, and the list gets an
      // empty adapter before saveStation runs.
      screen.resultAdapter.setSelectionListener(null);
      screen.resultAdapter.setInfoClickListener(null);
      screen.resultAdapter.clearReferences();
      screen.resultAdapter = null;
      ((ViewGroup) screen.getView()).removeAllViews();
      screen.resultList.setAdapter(
          new ArrayAdapter(
          TalnolorActivity.activity, android.R.layout.simple_list_item_1, new String[0]));
      screen.saveStation(l);
    }
  }
}
