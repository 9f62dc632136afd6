/*
 * Opens a tapped favorite. It stamps the request with the current time, resolves its stations, and
 * replaces the page with a connection or departure form depending on the request type. It then
 * hands the trip and the new page to Talnolor.openTrip and sends a web bug.
 */
package de.talnolor.ui;

import android.view.View;
import android.widget.AdapterView;

import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.DepartureRequestForm;
import de.talnolor.main.FavoritesMenu;
import de.talnolor.main.Talnolor;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TripRequest;

class FavoriteItemClickListener implements AdapterView.OnItemClickListener
{
  final HomeScreen home;
  
  FavoriteItemClickListener(HomeScreen home) {
    this.home = home;
  }
  
  @Override
  public void onItemClick(AdapterView parent, View view, int position, long id) {
    InputPage newPage = null;
    TripRequest req = (TripRequest)parent.getItemAtPosition(position);
    // One time object is shared by the update time, the request time and the departure form's
    // journey filter, so all three hold the same moment.
    TalnolorDateTime dt = new TalnolorDateTime();
    req.setUpdateTime(dt);
    req.setRequestTime(dt);
    FavoritesMenu.resolveStations(req);
    // Type 0 opens the connection form; any other type opens the departure form.
    if (req.getType() == 0) {
      newPage = new ConnectionRequestScreen();
      ((ConnectionRequestScreen)newPage).applyConnection(req);
      AppHelper.replacePage(newPage, null, "connection", 12);
    } else {
      newPage = new DepartureRequestForm(null);
      ((DepartureRequestForm)newPage).applyRequest(req);
      ((DepartureRequestForm)newPage).setJourneyFilter(dt);
      AppHelper.replacePage(newPage, null, "departure", 12);
    }
    Talnolor.openTrip(req, newPage);
    WebBugTracker.sendWebBug(6);
  }
}
