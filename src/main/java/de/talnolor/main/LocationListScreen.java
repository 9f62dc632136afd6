/*
 * Shows a list of locations found for, or near, a given location. The user can pick one, open a
 * reference location as a new list, open a map, or pass a location on as a connection start or
 * destination. When results is null, onResume starts a thread running run. In state 0, run shows a
 * ProgressRequestDialog that has this as both listeners and sets state to 1. In state 1, run calls
 * searchNear and then hands a single result to the callback, re-pushes this page, or shows an
 * error. When results exist, onResume turns them into rows. The static search methods build
 * requests, parse replies with LocationResponseParser and check listener.isEnabled() between
 * steps, returning early when it is true.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Constants;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.LocationItem;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MapViewHolder;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.ui.StationResolver;
import de.talnolor.ui.ThreadedTimerTask;

import java.util.Vector;

public class LocationListScreen extends ContentScreen implements de.talnolor.android.ui.SelectionListener, RequestListener, SelectionListener, Runnable {

    private ItemRow[] items5 = null;
    private Location2 location;
    private BasePanel parentPage;

    /**
     * Null means nothing has been loaded yet, so the next onResume starts a fetch; a non-null
     * value is rendered as rows.
     */
    private Vector results = null;
    private ProgressRequestDialog progressDialog;
    private LocationPickListener callback;
    private int mode;
    /**
     * Selects the step run performs: 0 shows the progress dialog, 1 runs the search.
     */
    private int state = 0;
    /**
     * When not -1, run first looks the location up by this id before falling back to a search on
     * location.
     */
    private int selectedId = -1;
    private Choice mapButton = new Choice(Localizer.getText("DET_SHOW_MAP"), Choice.DEFAULT_TYPE, 3);
    private ItemRow showMapItem = new ItemRow(Localizer.getText("DET_SHOW_MAP"));
    private Choice startButton = new Choice(Localizer.getText("AS_START"), Choice.DEFAULT_TYPE, 2);
    private Choice destButton = new Choice(Localizer.getText("AS_ZIEL"), Choice.DEFAULT_TYPE, 3);
    private Choice mapTextButton = new Choice(Localizer.getText("MAP_TEXT_MAP"), Choice.DEFAULT_TYPE, 5);
    /**
     * Set by refreshView; after onResume rebuilds the rows it opens the map, and onSelect2 clears
     * the flag.
     */
    private boolean pendingSelect = false;
    /**
     * Key passed to every pushPageWithKey call; the title constructor overrides the current key.
     */
    private String title = AppHelper.getCurrentKey();
    /**
     * Passed to searchNear as its loc argument, where 0 means a single-location lookup; run also
     * auto-picks a lone result only when this is 0.
     */
    private int searchType;
    private String query;
    private boolean withDetails = false;

    public LocationListScreen(Location2 loc, LocationPickListener callback, int mode, BasePanel parentPage) {
        AppHelper.dispatchCommand(mapButton, new MultiImage("options", "MAP"));
        this.location = loc;
        this.parentPage = parentPage;
        this.callback = callback;
        this.mode = mode;
        addItem(backCommand);
        addItem(okCommand);
        setListener(this);
        // Hides the panel's own buttons; the back and ok commands are added as items above.
        showButtons = false;
        // Header row showing the location this list was opened for.
        showItem(new ItemRow(new MultiImage(Talnolor.headerIcon), Localizer.getText("LVL_CAP") + ": " + loc.toString()));
    }

    public LocationListScreen(Location2 loc, LocationPickListener callback, int mode, BasePanel parentPage, int searchType, String query) {
        this(loc, callback, mode, parentPage);
        this.searchType = searchType;
        this.query = query;
        // The map button is offered only when the location has no extra attribute, the same rule
        // onResume uses for the "show map" row.
        if (location.getExtra() == null) {
            addItem(mapButton);
        }
    }

    public LocationListScreen(Location2 loc, LocationPickListener callback, int mode, BasePanel parentPage, String title) {
        this(loc, callback, mode, parentPage);
        this.title = title;
    }

    public void setWithDetails(boolean b) {
        withDetails = b;
    }

    /**
     * Only raises the flag, so the map opens on the next onResume, after the rows exist.
     */
    public void refreshView() {
        pendingSelect = true;
    }


    @Override
    public void onSelected(Choice index, BasePanel sender) {
        if (index == backCommand) {
            // Back returns to the page this list was opened from.
            AppHelper.pushPageWithKey(parentPage, this, title, 9);

        } else if (index == okCommand) {
            // rows tagged "so" trigger an online search
            if (getSelectedItem().getTag() != null && getSelectedItem().getTag().equals("so")) {
                // Restarts the search directly in state 1, skipping the state 0 step in run;
                // clearing results lets the new search replace the old list.
                selectItem(0);
                results = null;
                progressDialog = new ProgressRequestDialog(Localizer.getText("LV_ASK_VERIFY"), this, this, 1);
                state = 1;
                AppHelper.showScreen((ScreenProvider) progressDialog);
            } else if (getSelectedItem() == showMapItem) {
                // The "show map" row sits at index 0, so the selection moves to the first real
                // result before the map handling reads it.
                selectItem(1);
                onSelected(mapButton, sender);
            } else {
                Location2 location = null;
                // A failed cast leaves location null, so rows whose value is not a Location2 do
                // nothing.
                try {
                    location = (Location2) getSelectedItem().getValue();
                } catch (Exception e) {
                }
                if (location != null) {
                    // An active location carries a reference rather than a final place, so it
                    // opens a nested list; otherwise the pick goes straight to the callback.
                    if (location.isActive())
                        AppHelper.pushPageWithKey(new LocationListScreen(location, callback, mode, parentPage, title), this, title, 7);
                    else
                        callback.onLocationSelected(location, mode);
                }
            }
        } else if (index == mapButton || index == mapTextButton) {
            if (getSelectedItem() == showMapItem) selectItem(1);
            Location2 loc = null;
            // The screen's own location takes precedence; the selected row's value is read only
            // when there is none.
            if (this.location != null)
                loc = this.location;
            else try {
                loc = (Location2) getSelectedItem().getValue();
            } catch (Exception e) {
            }
            if (loc == null && this.location.getX() != 0 && this.location.getY() != 0)
                loc = this.location;
            // Maps are opened off the UI thread; the task gets 0 for the map button and 1 for the
            // text-map button.
            if (loc != null)
                new Thread(new ThreadedTimerTask(this, index.equals(mapButton) ? 0 : 1)).start();
        } else if (index.equals(startButton) || index.equals(destButton)) {
            Location2 location = null;
            try {
                location = (Location2) getSelectedItem().getValue();
            } catch (Exception e) {
            }
            if (location != null) {
                // The station is stored before being handed over; 3 marks it as a start and 4 as a
                // destination.
                StationStore.saveStation(location);
                ConnectionRequestScreen crs = new ConnectionRequestScreen();
                crs.onLocationSelected(location, index.equals(startButton) ? 3 : 4);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the tag that onSelect2 changes to "no select" when a map is opened.
        showMapItem.setTag("showMap");
        if (results == null) {
            state = 0;
            new Thread(this).start();
        } else if (results != null) {
            // The previous selection index is kept so that rebuilding the rows does not move the
            // cursor.
            int selId = getSelectedIndex();
            Vector v = new Vector();
            MultiImage mi;
            for (int j = 0; j < results.size(); j++) {
                Location2 loc = (Location2) results.elementAt(j);
                int type = loc.getType();
                // A location with no display text gets its icon key from its type; for example,
                // type 2 gives "ADDRESS" and type 7 gives "UNKNOWN".
                String key = loc.getDisplayText() == null || loc.getDisplayText().length() == 0 ? type == 1 ? "STATION" :
                        type == 2 ? "ADDRESS" :
                                type == 3 ? "POI" :
                                        "UNKNOWN" : loc.getDisplayText();
                // A missing image leaves the row without an icon instead of failing the whole
                // list.
                try {
                    mi = new MultiImage("map", key);
                } catch (Exception e) {
                    mi = null;
                }
                ItemRow ir;
                // Detailed rows that show distance are used only for query searches with details
                // switched on.
                if (query != null && withDetails) {
                    ir = new LocationItem(mi, loc.getName(), true, 255);

                    ((LocationItem) ir).setTarget(loc);
                    ((LocationItem) ir).setShowDistance(true);
                } else
                    ir = new ItemRow(mi, loc.getName());
                // stationId holds the "dist" value parsed in toLocation, so a value of 120 is
                // shown as "[120m]".
                if (loc.getStationId() != 0)
                    ir.setSubtitle("[" + loc.getStationId() + "m]");
                ir.setFlag(1);
                // Styles depend on the position among results only; for example, 3 results give
                // TOP, MEMBER, LAST, and a single result gets the button style.
                if (results.size() == 1) {
                    ir.setStyle("TA_LIST_BUTTON");
                } else if (j == 0) {
                    ir.setStyle("TA_LIST_TOP");
                } else if (j == results.size() - 1) {
                    ir.setStyle("TA_LIST_LAST");
                } else {
                    ir.setStyle("TA_LIST_MEMBER");
                }
                ir.setValue(loc);
                v.addElement(ir);
            }
            // For query searches, the map row is inserted at index 0, ahead of the results, which
            // is why other code moves the selection to index 1.
            if (query != null) {
                showMapItem.setMarkedByIndex(Constants.MAP_MARKER);
                showMapItem.setStyle("TA_NEXT");
                if (location.getExtra() == null)
                    v.insertElementAt(showMapItem, 0);
            }
            // The online-search row is always appended last, and its "so" tag is what onSelected
            // checks.
            if (callback instanceof StationResolver && AppHelper.isOnline()) {
                ItemRow ir = new ItemRow(new MultiImage("buttons", "WEITER"),
                        Localizer.getText("CMD_SEARCH_ONLINE"));
                ir.setTag("so");
                ir.setMarkedByIndex(Constants.ONLINE_MARKER);
                ir.setStyle("TA_NEXT");
                v.addElement(ir);
            }
            ItemRow[] rows = new ItemRow[v.size()];
            v.copyInto(rows);
            showItemsAt(rows, selId);
            // A pending refresh opens the map now that the list has been rebuilt.
            if (pendingSelect) onSelected(mapButton, this);
        }
    }

    /**
     * Offline, this returns an empty Vector. Online, it returns null when listener.isEnabled() is
     * already true, or the parsed locations otherwise. The request XML from buildRequest is sent
     * as the query string.
     */
    private static Vector fetchSingle(TextInputListener listener, Location2 location) throws NetworkException {
        Vector results;
        if (!AppHelper.isOnline()) {
            results = new Vector();
        } else {
            listener.setSelection(3);
            UrlBuilder urlb = new UrlBuilder((String) Talnolor.config.get("URL_LOCATION_SERVER"), (String) Talnolor.config.get("URL_LOCATION_DOCUMENT"));
            LocationResponseParser parser = new LocationResponseParser();
            String reqStr = parser.buildRequest(location);
            results = null;
            if (!listener.isEnabled()) {
                // The listener's mode is set to 1 around the download and to 2 around parsing,
                // then reset.
                listener.setMode(1);
                byte[] data = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(urlb.buildUrl()) + "?" + reqStr, listener);
                listener.setMode(2);
                results = parser.parse(data, false);
                listener.reset();
            }
        }

        return results;
    }

    /**
     * Builds a POI request from configuration keys and the location's coordinates. It returns null
     * without fetching when listener.isEnabled() is true.
     */
    private static Vector fetchPois(TextInputListener listener, Location2 location, int loc, String attribute, int numPois, boolean ignoreDupes) throws NetworkException {
        listener.setSelection(3);
        UrlBuilder urlb = new UrlBuilder((String) Talnolor.config.get("URL_" + "POI" + "_SERVER"), (String) Talnolor.config.get("URL_" + "POI" + "_DOCUMENT"));
        Talnolor.addAndroidVersion(urlb);
        LocationResponseParser parser = new LocationResponseParser();

        // Copies numbered key/value pairs URL_POI_KEY_k and URL_POI_VAL_k, starting at 0 and
        // stopping at the first missing key.
        for (int k = 0; Talnolor.config.containsKey("URL_POI_KEY_" + k); ++k) {
            urlb.addParam((String) Talnolor.config.get("URL_POI_KEY_" + k), (String) Talnolor.config.get("URL_POI_VAL_" + k));
        }
        urlb.addParam((String) Talnolor.config.get("URL_" + "POI" + "_NUMBER"), "30");

        // With a stop class set, the number parameter is added again, this time as "1".
        if (numPois != 0) {
            urlb.addParam((String) Talnolor.config.get("URL_" + "POI" + "_STOPCLASS"), numPois + "");
            urlb.addParam((String) Talnolor.config.get("URL_" + "POI" + "_NUMBER"), "1");
        }

        if (location.getExtra() != null)
            urlb.addParam((String) Talnolor.config.get("URL_" + "POI" + "_ATTR"), location.getExtra());

        urlb.addParam((String) Talnolor.config.get("URL_" + "POI" + "_LOC"), loc + "");
        urlb.addParam((String) Talnolor.config.get("URL_" + "POI" + "_X"), location.getX() + "");
        urlb.addParam((String) Talnolor.config.get("URL_" + "POI" + "_Y"), location.getY() + "");
        // An empty attribute leaves out the type parameter entirely.
        if (!attribute.equals(""))
            urlb.addParam((String) Talnolor.config.get("URL_" + "POI" + "_TYPE"), attribute);

        Vector results = null;
        if (!listener.isEnabled()) {
            listener.setMode(1);
            byte[] data = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(urlb.buildUrl()), listener);
            listener.setMode(2);
            // ignoreDupes is passed as parse's allowDuplicates flag, so true keeps entries that
            // repeat a name.
            results = parser.parse(data, ignoreDupes);
            listener.reset();
        }

        return results;
    }

    /**
     * A loc of 0 does a single-location lookup; any other value does a POI search of that kind.
     * Null is returned whenever listener.isEnabled() is true at a check.
     */
    public static Vector searchNear(TextInputListener listener, Location2 location, int loc, String attribute, int numPois, boolean ignoreDupes) throws NetworkException {
        if (listener.isEnabled()) return null;

        listener.setSelection(2);
        Vector results;
        if (loc == 0) {
            results = fetchSingle(listener, location);
        } else {
            results = fetchPois(listener, location, loc, attribute, numPois, ignoreDupes);
        }
        listener.setMode(1);
        if (listener.isEnabled()) return null;
        // a single reference result is resolved with a follow-up request
        if (results.size() == 1 && ((Location2) results.elementAt(0)).isActive()) {
            results = fetchSingle(listener,
                    (Location2) results.elementAt(0));
        }
        listener.reset();

        return results;
    }

    public static Vector searchNear(TextInputListener listener, Location2 location, int loc, String attribute, int numPois) throws NetworkException {
        return searchNear(listener, location, loc, attribute, numPois, false);
    }

    public static Vector searchLocation(TextInputListener listener, Location2 location) throws NetworkException {
        // Plain lookup: no POI type, no attribute and no stop class.
        return searchNear(listener, location, 0, "", 0);
    }

    @Override
    public void onSelect(int button) {
        // Button 0 re-shows this list and button 1 returns to the parent page; any other value is
        // ignored.
        switch (button) {
            case 0:
                AppHelper.pushPageWithKey(this, this, title, 9);
                break;
            case 1:
                AppHelper.pushPageWithKey(parentPage, parentPage, title, 9);
                break;
        }
    }

    @Override
    public boolean confirm(int index, String code) {
        // Always declines.
        return false;
    }

    @Override
    public void onSelect2(int index) {
        Location2 location = null;
        // Picks the target location in the same way as the map button branch in onSelected.
        if (this.location != null)
            location = this.location;
        else try {
            location = (Location2) getSelectedItem().getValue();
        } catch (Exception e) {
        }
        if (location == null && this.location.getX() != 0 && this.location.getY() != 0)
            location = this.location;
        if (location != null) {
            // Marks the map row so that the next onResume, which resets the tag, can tell a map
            // was opened.
            if (showMapItem != null) showMapItem.setTag("no select");
            // While a refresh is pending, the map returns to parentPage instead of this list; the
            // flag is cleared before the map page is pushed.
            MapViewHolder map = new MapViewHolder(this.location, pendingSelect ? (BasePanel) parentPage : this);
            // Index 0 passes false and any other index passes true as the last showMap argument.
            if (index == 0)
                map.showMap(this, location, callback, mode, false);
            else
                map.showMap(this, location, callback, mode, true);
            pendingSelect = false;
            AppHelper.pushPageWithKey(map, this, title, 7);
        }
    }

    public void setResults(Vector v) {
        // Null or empty input is ignored, so an existing list stays and a null results still
        // triggers a fetch on resume.
        if (v != null && v.size() != 0)
            results = v;
    }

    public Vector getStations() {
        return results;
    }

    public void setSelectedId(int id) {
        selectedId = id;
    }

    @Override
    public void run() {
        if (state == 0) {
            // First pass: only shows the dialog and advances the state.
            progressDialog = new ProgressRequestDialog(Localizer.getText("LV_ASK_VERIFY"), this, this, 1);
            state = 1;
            AppHelper.showScreen((ScreenProvider) progressDialog);
        } else if (state == 1) {
            try {
                if (false) {
                    throw (NetworkException) null;
                }
                // Each isEnabled check returns early without touching the UI.
                if (progressDialog.isEnabled()) return;
                if (selectedId != -1) {
                    progressDialog.setSelection(2);
                    Location2 id = new Location2("" + selectedId);
                    results = searchNear(progressDialog, id, searchType, query, 0);
                    if (progressDialog.isEnabled()) return;
                    // The id lookup is kept only when it gives exactly one location with the same
                    // name as location; otherwise it is dropped and the name search below runs
                    // instead.
                    if (results == null || results.size() != 1 ||
                            !((Location2) results.elementAt(0)).getName().equals(location.getName()))
                        results = null;
                    progressDialog.setMode(1);
                } else progressDialog.setSelection(1);

                if (results == null)
                    results = searchNear(progressDialog, location, searchType, query, 0);
                if (progressDialog.isEnabled()) return;
            } catch (NetworkException nex) {
                // Error dialogs are shown only when the dialog has not already been enabled.
                if (!progressDialog.isEnabled())
                    AppHelper.showScreen(nex.buildErrorDialog(this, 1));
                return;
            }

            progressDialog.reset();

            // A lone hit in a plain lookup is picked automatically; more hits re-push this page so
            // onResume renders them; no hits show an error.
            if (results != null && results.size() == 1 && searchType == 0) {
                callback.onLocationSelected((Location2) results.elementAt(0), mode);
            } else if (results != null && results.size() > 0) {
                AppHelper.pushPageWithKey(this, this, title, 9);
            } else {
                AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                        Localizer.getText("LV_ERR_OUTPUTEMPTY"),
                        this, 1));
            }
        }
    }
}
