/*
 * Screen wrapper that holds one BasePanel as its displayed view and replaces it with a map on
 * request. Each load or show method builds a panel through LiveMapLoader or a TileMapView and
 * stores it in view; a failure stores a MessageDialog with the error text instead, and this object
 * is passed to the dialog. Each time the screen resumes, a background thread shows the held panel
 * through AppHelper, as a screen when it is a ScreenProvider and as a default page otherwise.
 * onSelect with index 0 pushes the parent panel back.
 */
package de.talnolor.ui;

import android.view.View;

import de.talnolor.android.livemap.LiveMapException;
import de.talnolor.android.livemap.LiveMapLoader;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.ViewScreen;
import de.talnolor.main.LocationListScreen;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationPickListener;
import de.talnolor.main.MergedItemList;
import de.talnolor.main.RequestListener;
import de.talnolor.main.RouteDetailScreen;
import de.talnolor.main.ScreenProvider;
import de.talnolor.main.TextInputListener;
import de.talnolor.main.TimedItemList;

public class MapViewHolder extends ViewScreen implements RequestListener, Runnable {

    private Location2 request = null;

    private BasePanel view = null;

    private BasePanel parentView = null;

    public MapViewHolder(Location2 location, BasePanel parent) {
        this(location, location.getX(), location.getY(), parent);
    }

    /**
     * Loads a live map for the location in the constructor itself, passing 1 and false; a
     * LiveMapException puts an error dialog into view instead.
     */
    public MapViewHolder(Location2 location, int locx, int locy, BasePanel parent) {
        request = location;
        parentView = parent;
        try {
            view = LiveMapLoader.load(parent, location, null,
                    null,
                    1,
                    false
                    );
        } catch (LiveMapException e) {
            view = new MessageDialog(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("MAP_ERR_ERRCODE") + ": " + e.getMessage(), this,
                    0);
        }

    }

    public static void setMapType(int mapType) {

    }

    public static void setRequest(Location2 loc) {

    }

    public static int getVersion() {
        return 1;
    }

    public static void reset() {

    }

    /**
     * True when the location's name has an entry in the lageplan texts that TileMapView loads and
     * caches.
     */
    public static boolean hasLageplan(Location2 loc) {
        return TileMapView.isAvailable(loc);
    }

    public boolean showLageplan() {
        return loadLageplan(0);
    }


    /**
     * Builds a TileMapView for the held request and adopts it as the view only when the zoom level
     * resolves to a URL; otherwise the previous view stays and false is returned. Any exception,
     * including one rethrown from the view setup, replaces the view with an error dialog and also
     * returns false.
     */
    public boolean loadLageplan(int zoom_index) {
        boolean exists = false;
        try {
            TileMapView tmv = new TileMapView(request, parentView);
            if (tmv.loadZoomLevel(zoom_index)) {
                exists = true;
                view = tmv;
            }
        } catch (Exception e) {
            view = new MessageDialog(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("MAP_ERR_ERRCODE") + ": " + e.getMessage(), this,
                    0);
        }

        return exists;
    }

    /**
     * Replaces the held view with a live map of loc attached to parentView, or with an error
     * dialog on failure.
     */
    public void showMap(LocationListScreen rList, Location2 loc, LocationPickListener pickListener,
            int selectAbove, boolean draggable) {

        try {
            view = LiveMapLoader.load(parentView, loc, rList,
                    pickListener, selectAbove,
                    draggable);
        } catch (LiveMapException e) {
            view = new MessageDialog(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("MAP_ERR_ERRCODE") + ": " + e.getMessage(), this,
                    0);
        }
    }

    public void showMapDetailed(MergedItemList mergedItems, TimedItemList myItems,
            TextInputListener pickListener, int selectAbove, boolean showOnlySelectedItem,
            boolean draggableSelectedPoint) {

        try {
            view = LiveMapLoader.load(mergedItems, parentView, pickListener, myItems, selectAbove,
                    showOnlySelectedItem, draggableSelectedPoint);
        } catch (LiveMapException e) {
            view = new MessageDialog(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("MAP_ERR_ERRCODE") + ": " + e.getMessage(), this,
                    0);
        }
    }

    /**
     * Loads an overview map around the held request location rather than a passed one.
     */
    public void showMapOverview(MergedItemList myItems, TimedItemList mergedItems, int selectAbove,
            RouteDetailScreen uRouteDetailScreen, boolean showOnlySelectedItem) {
        try {
            view = LiveMapLoader.load(myItems, parentView, request,
                    mergedItems, selectAbove, showOnlySelectedItem);
        } catch (LiveMapException e) {
            view = new MessageDialog(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("MAP_ERR_ERRCODE") + ": " + e.getMessage(), this,
                    0);
        }

    }

    /**
     * Every constructor path assigns view, either a map or an error dialog.
     */
    @Override
    public View getView() {

        return view.getView();
    }

    /**
     * Showing runs on a new thread each time the screen resumes, so onResume does not wait for it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        new Thread(this).start();
    }

    @Override
    public boolean confirm(int reason, String text) {
        return false;
    }

    @Override
    public void run() {
        if (view instanceof ScreenProvider) {
            AppHelper.showScreen((ScreenProvider) (view));
        } else {
            AppHelper.pushPageDefault(view, null, 9);
        }
    }

    @Override
    public void onSelect(int index) {
        if (index == 0) {
            AppHelper.pushPageDefault(parentView, null, 9);
        }
    }

    /**
     * Also attaches the new parent to LiveMapLoader; later loads and the back action use this
     * parent.
     */
    public void setParentView(BasePanel baseScreen) {
        parentView = baseScreen;
        LiveMapLoader.attach(baseScreen);
    }

}
