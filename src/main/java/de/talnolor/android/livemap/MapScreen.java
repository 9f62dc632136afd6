/*
 * Shows a Google MapView inside a RelativeLayout screen, with a selectable list above the map and
 * an optional live-map overlay. The map can carry journey stops, a train's station list or a
 * route's segments. The constructor builds the whole view tree and shares one static MapView
 * across instances. setMode then fills the list adapter and sets list visibility for mode 0, 1 or
 * 2, and list selections either move the map or highlight a segment on itemOverlay. Touches go
 * through onTouch to a GestureDetector: single taps reach selectAt, which opens a
 * StopBubbleOverlay for the nearest item, and a later tap inside that bubble passes the station on
 * to a listener or a LocationMenuScreen. onResume and onPause start and stop live refresh and
 * listener registration, and clearMap tears the map down so the next constructor builds a new
 * MapView.
 */
package de.talnolor.android.livemap;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.android.ui.ViewScreen;
import de.talnolor.main.Talnolor;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationMenuScreen;
import de.talnolor.main.MainMenu;
import de.talnolor.main.LocationListScreen;
import de.talnolor.main.RefreshListener;
import de.talnolor.main.RequestListener;
import de.talnolor.main.RouteDetailScreen;
import de.talnolor.main.TimedItemList;
import de.talnolor.main.TrainRecord;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.ui.RecordStoreCache;
import de.talnolor.ui.ThreadedTimerTask;

import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Serves as its own listener for menu choices, map touches, double taps, list selection, text
 * messages, requests and refreshes. It is also a Runnable whose run searches for stations around
 * the map centre and merges them into itemOverlay.
 */
public class MapScreen extends ViewScreen implements GestureDetector.OnDoubleTapListener, View.OnTouchListener,
        AdapterView.OnItemSelectedListener, SelectionListener, TextListener, RequestListener,
        RefreshListener, de.talnolor.main.SelectionListener, Runnable {

    /**
     * Display mode chosen by setMode: 0 shows journey stops, 1 a station list with per-stop status
     * ids, 2 route rows. Besides setMode, it is read by updateListVisibility and onItemSelected,
     * by onSingleTapConfirmed (only mode 0 passes fromHit as true) and by selectAt (any non-zero
     * mode passes an empty custom URL).
     */
    private int mode = 0;
    /**
     * Static, so every MapScreen shares one MapView; the constructor only creates it while it is
     * null, and clearMap sets it back to null.
     */
    static MapView mapView;
    ViewGroup rootView = null;
    private BasePanel parentScreen = null;

    private BitmapLayout itemOverlay = null;
    private KeyPassthroughSpinner listView = null;
    private StopBubbleOverlay selectionOverlay = null;
    MyLocationOverlay locationOverlay = null;

    protected final Choice backCommand = new Choice(Localizer
            .getText("CMD_BACK"), Choice.GROUP_BACK, 1);
    protected final Choice textModeCommand = new Choice(Localizer
            .getText("MAP_TEXT"), Choice.GROUP_ACTION, 2);
    protected final Choice textMapCommand = new Choice(Localizer
            .getText("MAP_TEXT_MAP"), Choice.GROUP_ACTION, 3);
    protected final Choice mapCommand = new Choice(Localizer
            .getText("MAP_MAP"), Choice.GROUP_ACTION, 4);
    protected final Choice gpsCommand = new Choice(Localizer
            .getText("CMD_GPS"), Choice.GROUP_ACTION, 5);

    protected final Choice radarCommand = new Choice(Localizer
            .getText("Radar"), Choice.GROUP_ACTION, 6);

    protected final Choice requestTitleCommand = new Choice(Localizer
            .getText("REQ_TITLE"), Choice.GROUP_ACTION, 7);
    /**
     * Rebuilt in onResume so the menu items it adds match the current state; onSelected forwards
     * every choice to it except switchMapModeCommand.
     */
    private MainMenu dispatcher = new MainMenu();
    protected final Choice liveMapsCommand = new Choice("Livemaps",
            Choice.GROUP_ACTION, 7);

    private SelectionListener hostListener;

    MapController mapController;

    LinearLayout zoomButtonBar;
    private ColorFilter disabledFilter;
    private ColorFilter enabledFilter;

    private LinearLayout mapBar;
    ImageView mapModeButton;
    Bitmap mapIcon;
    Bitmap satelliteIcon;

    private ImageView stationsButton;
    private ImageView currentPosButton;

    LineLiveOverlay liveMapOverlay;
    private ImageView liveButton;
    private Bitmap liveOnIcon;
    private Bitmap liveOffIcon;

    private ImageView zoomOutButton;
    private ImageView zoomInButton;
    private ImageView productsButton;
    ProgressRequestDialog config;

    /**
     * Read only in onRefresh, which takes the product filter string and the real-time flag from
     * it; nothing shown here assigns it.
     */
    ProductFilterPreference liveMapSource;
    String liveMapId;

    private View[] filterViews;
    private ItemRow titleBar;
    private GestureDetector gestureDetector;
    /**
     * Position of the last ACTION_DOWN seen by onTouch; it is recorded only when the gesture
     * detector does not consume the event.
     */
    private int touchDownX;
    private int touchDownY;
    /**
     * Priority and index of the item last picked in selectAt, both -1 after a miss; a
     * selectedIndex other than -1 makes selectAt open the fuller LocationMenuScreen constructor.
     */
    private int selectedGroup;
    private int selectedIndex;

    /**
     * Replaced on every resetHideTimer call, because a cancelled java.util.Timer cannot schedule
     * new tasks.
     */
    private Timer hideTimer;

    public static final Choice switchMapModeCommand = new Choice(Localizer
            .getText("SWITCH_MAPMODE"), Choice.GROUP_ACTION, 7);

    /**
     * The constructor order matters: the MapView must exist before the overlays and buttons that
     * query its zoom level and overlays. The mapBar and header must get id 1 before the map and
     * list are placed BELOW 1. rootView must be assigned before setTitleBar so that the title view
     * is actually inserted.
     */
    public MapScreen(BasePanel parent) throws LiveMapException {
        parentScreen = parent;

        hostListener = this;
        dispatcher.addItems(this);
        addItem(backCommand);
        setListener(hostListener);

        RelativeLayout rlayout = new RelativeLayout(TalnolorActivity.activity);

        // When an earlier instance already created the static MapView, it is reused here, and this
        // instance adds its own location and item overlays to it on top of any left there.
        if (mapView == null) {
            try {
                // Picks one of two key strings for the MapView depending on whether the app is
                // debuggable; any failure is logged and rethrown as LiveMapException, so callers
                // must handle a screen that could not be built.
                if (!TalnolorActivity.isDebuggable()) {
                    mapView = new MapView(TalnolorActivity.activity,
                            "YOUR_MAPS_API_KEY");

                } else {
                    mapView = new MapView(TalnolorActivity.activity,
                            "YOUR_DEBUG_MAPS_API_KEY");
                }
            } catch (Exception ex) {
                Log.e("Talnolor Log", "map view instanziierung fehlgeschlagen:"
                        + ex.getMessage());
                throw new LiveMapException(ex.getMessage());
            }
        }

        locationOverlay = new MyLocationOverlay(TalnolorActivity.activity,
                mapView);
        mapView.getOverlays().add(locationOverlay);

        mapView.setOnTouchListener(this);
        mapController = mapView.getController();
        mapView.setSatellite(false);
        itemOverlay = new BitmapLayout(this);
        // itemOverlay keeps its own copy of the max and current zoom levels; updateZoomState
        // refreshes both after every zoom change made through setZoom or zoomToSpan.
        itemOverlay.pendingCount = mapView.getMaxZoomLevel();
        itemOverlay.zoomLevel = mapView.getZoomLevel();
        mapView.getOverlays().add(itemOverlay);
        mapView.setClickable(true);

        // /////////zoom button bar

        zoomButtonBar = new LinearLayout(TalnolorActivity.activity);
        zoomButtonBar.setOrientation(LinearLayout.HORIZONTAL);

        // With DST the icon is drawn unchanged; with DST_OUT it is faded by the filter colour's
        // alpha, so enabledFilter and disabledFilter only change how visible the stations button
        // looks.
        disabledFilter = new PorterDuffColorFilter(0xd0c0c0c0,
                PorterDuff.Mode.DST_OUT);
        enabledFilter = new PorterDuffColorFilter(0xd0c0c0c0,
                PorterDuff.Mode.DST);

        mapBar = (LinearLayout) LayoutInflater.from(TalnolorActivity.activity)
                .inflate(R.layout.map_bar, null);

        mapModeButton = (ImageView) mapBar
                .findViewById(R.id.map_mapmode);
        mapIcon = BitmapFactory.decodeResource(TalnolorActivity.activity
                .getResources(), R.drawable.map_map);
        satelliteIcon = BitmapFactory
                .decodeResource(TalnolorActivity.activity.getResources(),
                        R.drawable.map_sat);
        mapModeButton.setImageBitmap(mapView.isSatellite() ? mapIcon
                : satelliteIcon);
        mapModeButton
                .setOnClickListener(new SatelliteToggleListener(this));

        stationsButton = (ImageView) mapBar
                .findViewById(R.id.map_stations);
        stationsButton.setImageBitmap(BitmapFactory.decodeResource(
                TalnolorActivity.activity.getResources(),
                R.drawable.map_nearby));
        stationsButton.setColorFilter(disabledFilter);
        // The stations button is active only from zoom 13 upwards; zoomToFit and updateZoomState
        // apply the same threshold after the zoom changes.
        if (mapView.getZoomLevel() >= 13) {

            stationsButton.setColorFilter(enabledFilter);
        } else {

            stationsButton.setColorFilter(disabledFilter);
        }
        stationsButton.setEnabled(mapView.getZoomLevel() >= 13);
        stationsButton.setOnClickListener(new AwListener(this));
        // Without a POI server the stations button is hidden entirely, whatever the zoom level.
        if (!Talnolor.hasPoiServer())
            stationsButton.setVisibility(View.GONE);

        currentPosButton = (ImageView) mapBar
                .findViewById(R.id.map_current_pos);
        currentPosButton.setImageBitmap(BitmapFactory.decodeResource(
                TalnolorActivity.activity.getResources(),
                R.drawable.map_location));
        currentPosButton.setOnClickListener(new LocateListener(this));
        int liveMapsEnabled = 0;
        try {
            // A missing or non-numeric ACTIVATE_LIVEMAPS entry throws inside parseInt and is
            // swallowed, leaving the flag 0, so every live-map control stays hidden and
            // liveMapOverlay stays null.
            liveMapsEnabled = Integer.parseInt((String) Talnolor.config
                    .get("ACTIVATE_LIVEMAPS"));
        } catch (Exception e) {
        }
        if (liveMapsEnabled == 1)
            liveMapOverlay = new LineLiveOverlay(this);

        liveButton = (ImageView) mapBar.findViewById(R.id.map_live);
        liveOnIcon = BitmapFactory.decodeResource(TalnolorActivity.activity
                .getResources(), R.drawable.livemap_on);
        liveOffIcon = BitmapFactory.decodeResource(TalnolorActivity.activity
                .getResources(), R.drawable.livemap_off);
        // When liveMapOverlay is null, contains(null) is false, so the button starts with
        // liveOnIcon; the icon always shows the action a press would take, not the current state.
        liveButton
                .setImageBitmap(mapView.getOverlays().contains(liveMapOverlay) ? liveOffIcon
                        : liveOnIcon);
        if (liveMapsEnabled == 1) {
            liveButton
                    .setOnClickListener(new RouteToggleListener(this));
        } else {
            liveButton.setVisibility(View.GONE);
        }

        zoomOutButton = (ImageView) mapBar.findViewById(R.id.map_zoom_out);
        zoomOutButton.setImageBitmap(BitmapFactory.decodeResource(
                TalnolorActivity.activity.getResources(),
                R.drawable.map_zoomout));
        zoomOutButton.setOnClickListener(new ZoomOutListener(this));
        // With live maps enabled, each zoom button is detached from mapBar and moved into the
        // floating zoomButtonBar, since a view can have only one parent; otherwise both zoom
        // buttons stay in mapBar.
        if (liveMapsEnabled == 1) {
            if (zoomOutButton.getParent() != null)
                ((ViewGroup) zoomOutButton.getParent())
                        .removeView(zoomOutButton);
            zoomOutButton.setBackgroundResource(R.drawable.button_small_left);
            zoomButtonBar
                    .addView(
                            zoomOutButton,
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        zoomInButton = (ImageView) mapBar.findViewById(R.id.map_zoom_in);
        zoomInButton.setImageBitmap(BitmapFactory.decodeResource(
                TalnolorActivity.activity.getResources(),
                R.drawable.map_zoomin));
        zoomInButton.setOnClickListener(new ZoomInListener(this));
        if (liveMapsEnabled == 1) {
            if (zoomInButton.getParent() != null)
                ((ViewGroup) zoomInButton.getParent())
                        .removeView(zoomInButton);
            zoomInButton.setBackgroundResource(R.drawable.button_small_right);
            zoomButtonBar
                    .addView(
                            zoomInButton,
                            new LinearLayout.LayoutParams(
                                    ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        productsButton = (ImageView) mapBar
                .findViewById(R.id.map_products);
        if (liveMapsEnabled == 1) {
            productsButton.setImageBitmap(BitmapFactory.decodeResource(
                    TalnolorActivity.activity.getResources(),
                    R.drawable.map_settings));
            productsButton
                    .setOnClickListener(new ShowListListener(this));
        } else {
            if (productsButton != null)
                productsButton.setVisibility(View.GONE);
        }

        RelativeLayout.LayoutParams buttonBarLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // 97000 is the id that setTitleBar gives the title view, so the map bar sits below the
        // title once setTitleBar runs further down.
        buttonBarLayout.addRule(RelativeLayout.BELOW, 97000);
        buttonBarLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Id 1 is the anchor that both the map and the list are placed BELOW; in live-map mode
        // mapBar is not added and buildLineLiveMapHeader's header takes id 1 instead.
        mapBar.setId(1);
        mapBar.setOnTouchListener(new ConsumeTouchListener(this));
        if (!Talnolor.isLiveMapsActive())
            rlayout.addView(mapBar, buttonBarLayout);

        // ////////// list view

        listView = new KeyPassthroughSpinner(TalnolorActivity.activity);
        // Starts with an empty adapter; setMode later replaces it with real rows.
        listView.setAdapter(new LiveMapAdapter(new String[0], new String[0],
                new int[0]));
        listView.setOnItemSelectedListener(this);

        RelativeLayout.LayoutParams lvLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        lvLayout.addRule(RelativeLayout.BELOW, 1);
        lvLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

        mapView.setId(2);
        rlayout.addView(mapView, lvLayout);

        if (Talnolor.isLiveMapsActive()) {
            buildLineLiveMapHeader(rlayout);
        }

        RelativeLayout.LayoutParams slLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        slLayout.addRule(RelativeLayout.BELOW, 1);
        slLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);

        // The list is added after the map, so RelativeLayout draws it over the map's top edge
        // instead of pushing the map down.
        rlayout.addView(listView, slLayout);

        listView.setFocusable(true);
        listView.setFocusableInTouchMode(true);

        // The zoom bar is laid out at the bottom but starts hidden; onTouch shows it on ACTION_UP
        // and resetHideTimer schedules the hide.
        if (liveMapsEnabled == 1) {
            RelativeLayout.LayoutParams zbLayout = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            zbLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            zbLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
            rlayout.addView(zoomButtonBar, zbLayout);
            zoomButtonBar.setVisibility(View.GONE);
        }

        rootView = rlayout;

        titleBar = new ItemRow(new MultiImage(Talnolor.logoImage), Localizer
                .getText("MAP_TITLE"));
        setTitleBar(titleBar);

        // RelayoutListener is called after every layout pass of the root view.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new RelayoutListener(this));

        // A plain SimpleOnGestureListener is enough because this class registers itself only as
        // the double-tap listener, which also delivers onSingleTapConfirmed.
        gestureDetector = new GestureDetector(TalnolorActivity.activity,
                new GestureDetector.SimpleOnGestureListener());
        gestureDetector.setOnDoubleTapListener(this);

    }

    /**
     * Toggles the live overlay only when the requested state differs from the current one, so
     * repeated calls are harmless. Refresh is stopped before the overlay is removed, and started
     * only after it has been added. The hint check in showLiveMapHint requires the overlay to be
     * present, so it runs last.
     */
    public void setLiveMapVisible(boolean visible) {
        if (mapView.getOverlays().contains(liveMapOverlay)) {
            if (!visible) {
                liveButton.setImageBitmap(liveOnIcon);
                liveMapOverlay.stopRefresh();
                mapView.getOverlays().remove(liveMapOverlay);
                mapView.postInvalidate();
            }
        } else {
            if (visible) {
                liveButton.setImageBitmap(liveOffIcon);
                mapView.getOverlays().add(liveMapOverlay);
                liveMapOverlay.startRefresh();
                mapView.postInvalidate();
                showLiveMapHint();
            }
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Refresh restarts only if the live overlay was still attached when the screen paused; a
        // detached overlay stays idle.
        if (liveMapOverlay != null && mapView != null
                && mapView.getOverlays().contains(liveMapOverlay)) {

            liveMapOverlay.startRefresh();

            LiveMapManager.getInstance().addListener(this);
        }

        // The menu is rebuilt from scratch on every resume. In live-map mode it is cut down to
        // back, switch-map-mode and the dispatcher's info item.
        clearItems();
        dispatcher = new MainMenu();
        dispatcher.addItems(this);
        addItem(backCommand);

        if (Talnolor.isLiveMapsActive()) {
            clearItems();
            addItem(backCommand);
            addItem(switchMapModeCommand);
            addItem(dispatcher.infoItem);
        }
    }

    @Override
    protected void onPause() {
        // Turning off GPS updates first keeps the location overlay from running while the screen
        // is in the background; onSelected's back choice does the same.
        locationOverlay.disableMyLocation();
        super.onPause();
        // The listener is removed here and added again in onResume, so the manager only calls back
        // while the screen is visible.
        if (liveMapOverlay != null) {

            liveMapOverlay.stopRefresh();
            LiveMapManager.getInstance().stopUpdates();
            LiveMapManager.getInstance().removeListener(this);
        }
    }

    @Override
    public View getView() {
        return rootView;
    }

    /**
     * Key presses pan the map by moving its centre 10 screen pixels: the centre is projected to
     * pixels, shifted, and projected back. Fire instead treats the centre pixel as a tap and
     * selects there, without moving the map.
     */
    @Override
    protected void onStepOne(int key) {
        if (mapView != null) {
            GeoPoint oldMapCenter = mapView.getMapCenter();
            Point geoPixels = new Point();
            mapView.getProjection().toPixels(oldMapCenter, geoPixels);
            switch (key) {
                case 19: // Up
                    geoPixels.y -= 10;
                    break;
                case 20: // Down
                    geoPixels.y += 10;
                    break;
                case 21: // Left
                    geoPixels.x -= 10;
                    break;
                case 22: // Right
                    geoPixels.x += 10;
                    break;
                case 23: // Fire
                    selectAt(geoPixels, true);
                    return;
            }
            GeoPoint newCenter = mapView.getProjection().fromPixels(
                    geoPixels.x, geoPixels.y);
            mapView.getController().setCenter(newCenter);
        }
    }

    // Touch gesture support

    @Override
    protected void processTouch(MotionEvent event) {
        if (mapView != null && event.getAction() == MotionEvent.ACTION_MOVE) {
            GeoPoint oldMapCenter = mapView.getMapCenter();
            Point geoPixels = new Point();
            mapView.getProjection().toPixels(oldMapCenter, geoPixels);
            // The move offset is the touch position scaled by the device's precision and then by
            // 10, so each ACTION_MOVE shifts the centre by ten times that product in pixels.
            float x = event.getX() * event.getXPrecision();
            float y = event.getY() * event.getYPrecision();
            geoPixels.x += x * 10;
            geoPixels.y += y * 10;
            GeoPoint newCenter = mapView.getProjection().fromPixels(
                    geoPixels.x, geoPixels.y);
            mapView.getController().setCenter(newCenter);
        }
    }

    /**
     * The first tap selects the nearest item and opens a bubble. A tap outside an open bubble
     * closes it and clears the live-map selection without selecting anything new. A tap inside it
     * opens details, handled in this order: the live overlay's listener, then the item overlay's
     * listener, then a LocationMenuScreen.
     */
    public void selectAt(Point geoPixels, boolean fromHit) {
        // check first for open bubble
        if (selectionOverlay != null) {
            if (mapView.getOverlays().contains(selectionOverlay)
                    && !selectionOverlay.hitTest(geoPixels, mapView)) {
                // hit another point. remove overlay
                mapView.getOverlays().remove(selectionOverlay);
                clearLiveMapState();
                mapView.invalidate();
                return;
            } else if (mapView.getOverlays().contains(selectionOverlay)) {
                if (liveMapOverlay != null
                        && liveMapOverlay.getListener() != null) {
                    liveMapOverlay.getListener().onLocationSelected(
                            selectionOverlay.getStation(),
                            liveMapOverlay.getFlags());
                } else if (itemOverlay.getListener() != null) {
                    itemOverlay.getListener().onLocationSelected(
                            selectionOverlay.getStation(),
                            itemOverlay.getFlags());
                } else {
                    String customUrl = null;
                    if (mode != 0)
                        customUrl = "";

                    // A valid selectedIndex from the last hit passes the provider, group and index
                    // along, so the menu screen can refer back to the exact item.
                    if (selectedIndex != -1) {
                        AppHelper.pushPageDefault(new LocationMenuScreen(
                                selectionOverlay.getStation(), customUrl,
                                selectionOverlay.getStation()
                                        .getNumericId(), this, itemOverlay
                                .getProvider(), selectedGroup, selectedIndex),
                                null, 7);
                    } else {
                        AppHelper.pushPageDefault(new LocationMenuScreen(
                                selectionOverlay.getStation(), customUrl,
                                selectionOverlay.getStation()
                                        .getNumericId(), this),
                                null, 7);
                    }
                    return;
                }
                return;
            }
            // else point not selected, start a new one
        }

        MapItem selected = null;
        // Live-map items win over ordinary items; itemOverlay is searched only when nothing live
        // matched and live-map mode is off.
        if (liveMapOverlay != null)
            selected = liveMapOverlay.findPlaceAt(geoPixels, fromHit);

        if (selected == null && !Talnolor.isLiveMapsActive())
            selected = itemOverlay.findPlaceAt(geoPixels, fromHit);

        if (selected != null) {
            selectedGroup = selected.priority;
            selectedIndex = selected.index;
            Location2 sta = selected.createLocation();
            showLocation(sta);
        } else {
            selectedGroup = -1;
            selectedIndex = -1;
        }
    }

    /**
     * One StopBubbleOverlay is created lazily and reused by changing its station; the contains
     * check keeps it from being added twice. The map animates to the station, with getY as
     * latitude and getX as longitude.
     */
    public void showLocation(Location2 sta) {
        if (selectionOverlay == null) {
            selectionOverlay = new StopBubbleOverlay(sta);

        }
        selectionOverlay.setStation(sta);

        animateTo(sta.getY(), sta.getX());

        if (!mapView.getOverlays().contains(selectionOverlay))
            mapView.getOverlays().add(selectionOverlay);

    }

    @Override
    public void onSelected(Choice choice, BasePanel screen) {
        // switchMapModeCommand is handled only here and never reaches the shared MainMenu
        // dispatcher.
        if (choice != switchMapModeCommand)
            dispatcher.onMenuItem(choice);
        if (choice == backCommand) {
            locationOverlay.disableMyLocation();
            AppHelper.pushPageDefault(parentScreen, null, 9);
        } else if (choice == textModeCommand) {
            AppHelper.pushPageDefault(new RouteDetailScreen(itemOverlay
                    .getContext(),
                    (TrainRecord) itemOverlay.getProvider(),
                    itemOverlay.getIndex(), itemOverlay.getLocation(),
                    parentScreen), this, 9);
        } else if (choice == textMapCommand) {
            // Selection flag 1 turns on list-linked highlighting; updateListVisibility then
            // recomputes the list visibility from the flags and the mode.
            listView.setVisibility(View.VISIBLE);
            listView.requestFocus();
            itemOverlay.setSelectionFlags(1);
            updateListVisibility();
            mapView.invalidate();
        } else if (choice == mapCommand) {
            listView.setVisibility(View.INVISIBLE);
            itemOverlay.setSelectionFlags(0);
            updateListVisibility();
            mapView.invalidate();
        } else if (choice == switchMapModeCommand) {
            mapView.setSatellite(mapView.isSatellite() ? false : true);
        } else if (choice == liveMapsCommand) {
            // Unlike setLiveMapVisible, this toggle leaves the live button icon and the hint
            // untouched.
            if (mapView.getOverlays().contains(liveMapOverlay)) {
                mapView.getOverlays().remove(liveMapOverlay);
                liveMapOverlay.stopRefresh();
            } else {
                mapView.getOverlays().add(liveMapOverlay);
                liveMapOverlay.startRefresh();
            }
        }  else if (choice == requestTitleCommand) {
            AppHelper.pushPageWithKey(Talnolor.getConnectionScreen(), null,
                    Talnolor.getConnectionName(), 12);
        }
    }

    public void setParentScreen(BasePanel screen) {
        parentScreen = screen;
    }

    /**
     * After the mode's list is filled, the live overlay is always switched off, so changing the
     * mode also ends any live display.
     */
    public void setMode(int mode) {
        this.mode = mode;
        switch (mode) {
            case 0:
                showJourneyStops();
                break;
            case 1:
                showStationList();
                break;
            case 2:
                showRouteItems();
                break;
        }
        setLiveMapVisible(false);
    }

    /**
     * Builds itemCount + 3 rows: route summary, start, one per item, then target. Example: with 3
     * items, cnt is 4 and the arrays hold 6 rows. Row 0 is ROUTE, row 1 is the start with item 0's
     * type, rows 2 to 4 are items 0 to 2, and row 5 is the target with item 2's code.
     * onItemSelected depends on this row layout.
     */
    private void showRouteItems() {
        mapView.getOverlays().remove(selectionOverlay);

        if (getOverlay() != null && getOverlay().getPoints() != null) {

            TimedItemList tir = getOverlay().getProvider();
            int cnt = tir.getItemCount() + 1;
            String[] cols = new String[cnt + 2];
            String[] status = new String[cnt + 2];

            cols[0] = Localizer.getText("ROUTE");
            status[0] = "";

            cols[1] = Localizer.getText("SE_TITLE_S");
            status[1] = tir.getItemType(0);

            for (int i = 0; i < cnt - 1; i++) {
                // Items in state 1 show a localized walking label instead of their trimmed text.
                if (tir.getItemState(i) == 1)
                    cols[i + 2] = Localizer.getText("DET_FUSSWEG");
                else
                    cols[i + 2] = tir.getTrimmedText(i);
                status[i + 2] = tir.getItemType(i);
            }
            cols[cnt + 1] = Localizer.getText("SE_TITLE_T");
            status[cnt + 1] = tir.getItemCode(cnt - 2);

            listView.setAdapter(new LiveMapAdapter(cols, status));
        }

        updateListVisibility();
    }

    /**
     * The list is filled only when selection flag bit 1 is set. Each row shows the stop name, with
     * a status like " [Type: message]    120m". getStationId is used as the distance in metres and
     * is left out when 0.
     */
    private void showJourneyStops() {
        int selFlags = itemOverlay.getSelectionFlags();

        if (getOverlay() != null && getOverlay().getStations() != null
                && (selFlags & 1) == 1) {
            Vector stops = getOverlay().getStations();
            if (stops == null)
                return;
            int stopNum = stops.size();
            String[] cols = new String[stopNum];
            String[] status = new String[stopNum];
            for (int i = 0; i < stopNum; i++) {
                Location2 p = (Location2) stops.elementAt(i);
                String line = "";
                String dist = "";
                String message = p.getDisplayText();
                int distance = p.getStationId();
                if ((message != null) && (!message.equals(""))) {
                    line += ": " + Localizer.getText(message);
                }
                if (distance != 0) {
                    dist = "    " + distance + "m";
                }
                cols[i] = new String(p.getName());
                status[i] = new String(" [" + Localizer.getText(p.getTypeName())
                        + line + "]"
                        + dist);
            }
            listView.setAdapter(new LiveMapAdapter(cols, status));
        }
        updateListVisibility();
    }

    /**
     * Each stop's name is looked up in the "map" text table to get a numeric status id, falling
     * back to the table's UNKNOWN entry. parseInt needs that entry to be a decimal string.
     * Afterwards segment 0 is selected and itemOverlay is put into map mode 1.
     */
    private void showStationList() {
        if (getOverlay() == null || getOverlay().getProvider() == null)
            return;

        mapView.getOverlays().remove(selectionOverlay);
        String[] cols = new String[getOverlay().getProvider().getRouteSegmentCount(
                getOverlay().getIndex())];
        String[] status = new String[getOverlay().getProvider().getRouteSegmentCount(
                getOverlay().getIndex())];
        int[] statusId = new int[getOverlay().getProvider().getRouteSegmentCount(
                getOverlay().getIndex())];

        int stopNo = getOverlay().getProvider().getRouteSegmentCount(
                getOverlay().getIndex());

        Hashtable map = Localizer.loadTexts("map");
        for (int i = 0; i < stopNo; i++) {
            cols[i] = new String();
            status[i] = new String();
            cols[i] = ((TrainRecord) getOverlay().getProvider())
                    .getStopLabel(getOverlay().getIndex(), i);
            status[i] = ((TrainRecord) getOverlay().getProvider())
                    .getStopNote(getOverlay().getIndex(), i);
            String msID = (String) (map
                    .get(((TrainRecord) getOverlay().getProvider()).getStopName(
                            getOverlay().getIndex(), i)));
            if (msID == null) {
                msID = (String) (map.get("UNKNOWN"));
            }

            statusId[i] = Integer.parseInt(msID);
        }
        listView.setAdapter(new LiveMapAdapter(cols, status, statusId));

        updateListVisibility();
        itemOverlay.setSelectedSegment(0);
        itemOverlay.setMapMode(1);

    }

    private void updateListVisibility() {
        int selFlags = itemOverlay.getSelectionFlags();

        // Any open bubble is closed whenever list visibility is recomputed.
        if (selectionOverlay != null)
            mapView.getOverlays().remove(selectionOverlay);

        removeItem(textModeCommand);
        removeItem(textModeCommand);
        removeItem(textMapCommand);
        removeItem(mapCommand);

        // Mode 1 shows the list only when the flags are exactly 1 and the provider has route
        // segments. Mode 2 hides it with GONE, which frees its space. The other modes hide it with
        // INVISIBLE, which keeps the space reserved.
        if (mode == 1) {
            if (selFlags == 1) {
                if (itemOverlay.getProvider() != null
                        && itemOverlay.getProvider().getRouteSegmentCount(
                        itemOverlay.getIndex()) > 0)
                    listView.setVisibility(View.VISIBLE);
                else
                    listView.setVisibility(View.INVISIBLE);
            } else
                listView.setVisibility(View.INVISIBLE);
        } else if (mode == 2) {
            if ((selFlags & 1) == 1)
                listView.setVisibility(View.VISIBLE);
            else
                listView.setVisibility(View.GONE);
        } else {
            if ((selFlags & 1) == 1)
                listView.setVisibility(View.VISIBLE);
            else
                listView.setVisibility(View.INVISIBLE);
        }
    }

    public BitmapLayout getOverlay() {
        return itemOverlay;
    }

    public void setCenter2(int lat, int lon) {
        mapController.setCenter(new GeoPoint(lat, lon));
    }

    public void animateTo(int lat, int lon) {
        mapController.animateTo(new GeoPoint(lat, lon));
    }

    /**
     * Zoom changes go through here or zoomToSpan so that itemOverlay's zoom fields and the
     * stations button stay in step with the map.
     */
    public void setZoom(int zoom) {
        mapController.setZoom(zoom);
        updateZoomState();
    }

    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapController.zoomToSpan(latSpanE6, lonSpanE6);
        updateZoomState();
    }

    /**
     * Does nothing for null or fewer than two points. It takes the bounding box of all points,
     * centres on it, and zooms to the span, padded by 30% in latitude and 10% in longitude.
     * Example: latitudes 52,000,000 and 52,100,000 give centre 52,050,000 and span 130 * 100,000 /
     * 100 = 130,000.
     */
    public void zoomToFit(GeoPoint[] fitPoints) {

        if (fitPoints != null && fitPoints.length >= 2) {
            int last = fitPoints.length - 1;
            int minLat = Math.min(fitPoints[0].getLatitudeE6(), fitPoints[last]
                    .getLatitudeE6());
            int minLon = Math.min(fitPoints[0].getLongitudeE6(), fitPoints[last]
                    .getLongitudeE6());
            int maxLat = Math.max(fitPoints[0].getLatitudeE6(), fitPoints[last]
                    .getLatitudeE6());
            int maxLon = Math.max(fitPoints[0].getLongitudeE6(), fitPoints[last]
                    .getLongitudeE6());

            // The first and last points already seed the box, so only the inner indices are
            // visited.
            for (int i = 1; i < last; i++) {
                minLat = Math.min(minLat, fitPoints[i].getLatitudeE6());
                minLon = Math.min(minLon, fitPoints[i].getLongitudeE6());
                maxLat = Math.max(maxLat, fitPoints[i].getLatitudeE6());
                maxLon = Math.max(maxLon, fitPoints[i].getLongitudeE6());
            }

            // compute new center
            int latCenter = (maxLat + minLat) / 2;
            int lonCenter = (maxLon + minLon) / 2;
            int latSpan = 130 * (maxLat - minLat) / 100;
            int lonSpan = 110 * (maxLon - minLon) / 100;

            setCenter2(latCenter, lonCenter);
            zoomToSpan(latSpan, lonSpan);

            // update button state
            if (mapView.getZoomLevel() >= 13) {

                stationsButton.setColorFilter(enabledFilter);
            } else {

                stationsButton.setColorFilter(disabledFilter);
            }
            stationsButton.setEnabled(mapView.getZoomLevel() >= 13);
        }
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position,
                               long id) {
        // In mode 1 the list row is the segment index itself, so it is passed straight to the
        // overlay.
        if (mode == 1) {
            // update current segment
            if (itemOverlay.getProvider() != null) {
                itemOverlay.setSelectedSegment(position);
                mapView.invalidate();
            }
        }
        // scroll to currently selected item
        else if (mode == 2) {
            // update current segment
            if (itemOverlay.getProvider() != null) {

                // Mode 2 rows are offset by two, so rows 0 and 1 give segments -2 and -1. Row 0
                // centres on all points and row 1 on the start. Rows up to segmentStarts.length +
                // 1 centre on their segment, and anything after that is the target.
                int currentPos = listView.getSelectedItemPosition();
                itemOverlay.setSelectedSegment(currentPos - 2);
                GeoPoint zoomGP;

                if (currentPos == 0) {
                    // center of all points
                    zoomGP = itemOverlay.computeCenter(0,
                            itemOverlay.getPoints().length - 1);
                } else if (currentPos == 1) {
                    // start
                    int[] start;
                    // getRange returns longitude first and latitude second, which is why the
                    // GeoPoint takes index 1 before index 0; the fixed 1000 by 1000 span zooms in
                    // close before the animation.
                    start = ((TimedItemList) itemOverlay.getProvider())
                            .getRange(0);
                    zoomToSpan(1000, 1000);
                    zoomGP = new GeoPoint(start[1], start[0]);
                } else if (currentPos <= itemOverlay.segmentStarts.length + 1) {
                    // center of current segment
                    zoomGP = itemOverlay.getSegmentCenter(currentPos - 2);
                } else {
                    // target
                    int tc = ((TimedItemList) itemOverlay.getProvider())
                            .getItemCount() - 1;
                    int[] target;
                    target = ((TimedItemList) itemOverlay.getProvider())
                            .getRange(tc);
                    zoomToSpan(1000, 1000);
                    zoomGP = new GeoPoint(target[1], target[0]);
                }
                animateTo(zoomGP.getLatitudeE6(), zoomGP.getLongitudeE6());
            }
        } else {
            // In the other modes the adapter id is used as the index into the overlay's station
            // vector.
            if (itemOverlay.getStations() != null) {
                Location2 sta = (Location2) itemOverlay.getStations()
                        .elementAt((int) id);
                if (sta != null) {
                    animateTo(sta.getY(), sta.getX());
                }
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView arg0) {
    }

    /**
     * Builds a located point at the map centre, named with a localized label plus the current
     * weekday, date and time, and searches for stations near it. A failed search counts as no
     * result. Any stations found are merged into itemOverlay, and this screen is pushed again
     * either way.
     */
    @Override
    public void run() {
        GeoPoint gp = mapView.getMapCenter();
        TalnolorDateTime dt = new TalnolorDateTime();
        String name = Localizer.getText("ORTUNG") + " "
                + Localizer.formatDateWeekday(dt) + " "
                + Localizer.formatTime(dt);
        Location2 location = new Location2(name);
        location.setX(gp.getLongitudeE6());
        location.setY(gp.getLatitudeE6());
        location.setType(1);
        Vector stations = null;
        try {
            stations = LocationListScreen.searchNear(config, location, 2, "", 0);
        } catch (Exception ex) {
            stations = null;
        }

        if (stations != null) {
            getOverlay().mergeStations(stations, gp);
        }

        AppHelper.pushPageDefault(this, null, 9);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        // fromHit is true only in mode 0, the journey-stop view.
        selectAt(new Point((int) event.getX(), (int) event.getY()),
                mode == 0);
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent event) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // At the maximum zoom level the double tap is not consumed, so the map handles it. Below
        // it, the tapped point becomes the centre and the zoom rises by one. Any running animation
        // and live-map following are stopped first so they cannot undo the jump.
        boolean consumed = false;

        mapController.stopAnimation(false);

        if (liveMapOverlay != null) {
            liveMapOverlay.setFollowSelection(false);
        }

        if (mapView.getZoomLevel() != mapView.getMaxZoomLevel()) {
            GeoPoint gp = mapView.getProjection().fromPixels((int) e.getX(),
                    (int) e.getY());
            setCenter2(gp.getLatitudeE6(), gp.getLongitudeE6());
            setZoom(mapView.getZoomLevel() + 1);
            consumed = true;
        }

        return consumed;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        boolean consumed = false;

        // handle double-tap
        if (gestureDetector.onTouchEvent(motionEvent)) {
            consumed = true;
        } else {
            switch (motionEvent.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchDownX = (int) motionEvent.getX();
                    touchDownY = (int) motionEvent.getY();
                    break;

                case MotionEvent.ACTION_UP:
                    // The zoom bar is shown only when live maps put the zoom buttons in it; each
                    // release restarts the five-second hide timer.
                    if (zoomButtonBar.getChildCount() > 0) {
                        zoomButtonBar.setVisibility(View.VISIBLE);
                        resetHideTimer();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    // Dragging the map ends live-map following, so the overlay stops re-centring
                    // on its selection.
                    if (liveMapOverlay != null) {
                        liveMapOverlay.setFollowSelection(false);
                    }
                    break;
            }
        }

        return consumed;
    }

    public MapView getMapView() {
        return mapView;
    }

    public void updateZoomState() {
        itemOverlay.pendingCount = mapView.getMaxZoomLevel();
        itemOverlay.zoomLevel = mapView.getZoomLevel();
        // the stations button is only active from zoom level 13 on
        if (mapView.getZoomLevel() < 13) {

            stationsButton.setColorFilter(disabledFilter);
        }
        if (mapView.getZoomLevel() >= 13) {

            stationsButton.setColorFilter(enabledFilter);
        }
        stationsButton.setEnabled(mapView.getZoomLevel() >= 13);
    }

    /**
     * After this the screen cannot be used: the overlays and controller are null and the static
     * MapView is detached and released. Any later constructor call creates a new MapView, and any
     * pending hide task is cancelled.
     */
    public void clearMap() {
        if (liveMapOverlay != null)
            liveMapOverlay.stopRefresh();

        liveMapOverlay = null;

        itemOverlay = null;
        selectionOverlay = null;
        mapView.getOverlays().clear();

        ((RelativeLayout) rootView).removeView(mapView);
        mapView = null;

        mapController = null;

        if (hideTimer != null) {
            hideTimer.cancel();
            hideTimer = null;
        }

        System.gc();
    }

    @Override
    public void onSelect(int index) {
        AppHelper.pushPageDefault(this, this, 9);
    }

    /**
     * The selected line and train are cleared only when ACTIVATE_LIVEMAPS is exactly the string
     * "1", the same setting the constructor reads.
     */
    private void clearLiveMapState() {
        boolean liveMapsEnabled = false;
        String liveMap = (String)Talnolor.config.get("ACTIVATE_LIVEMAPS");

        if (liveMap != null && liveMap.equals("1"))
            liveMapsEnabled = true;

        if (liveMapsEnabled) {
            LiveMapManager.getInstance().setSelectedLine((Location2)null);
            LiveMapManager.getInstance().setSelectedTrain((TrainMarker)null);
        }
    }

    @Override
    public void accept(String message) {
        // Hands the message to ToastRunnable on the activity's UI thread.
        TalnolorActivity.activity.runOnUiThread(new ToastRunnable(this, message));
    }

    @Override
    public void onSelect2(int index) {
        zoomButtonBar.setVisibility(View.GONE);
    }

    /**
     * reset hide timer.
     */
    final void resetHideTimer() {
        // Cancelling the old timer first makes sure only the latest hide task can fire, five
        // seconds after the last touch release.
        if (hideTimer != null) {
            hideTimer.cancel();
        }

        ThreadedTimerTask timeoutTask = new ThreadedTimerTask(this);
        hideTimer = new Timer();
        hideTimer.schedule(timeoutTask, 5000);
    }

    @Override
    public void onRefresh(boolean refresh, int formFlags) {
        // Only a confirmed refresh copies the product filter and the real-time flag into the
        // live-map manager; the screen is pushed back either way, with liveMapSource passed along.
        if (refresh) {
            liveMapId = liveMapSource.getRequestProducts();
            LiveMapManager.getInstance().setFilterMask(liveMapId);
            LiveMapManager.getInstance().setWithoutRt(
                    liveMapSource.refreshView());
        }

        AppHelper.pushPageDefault(this, liveMapSource, 9);
    }

    /**
     * The hint is shown at most once per install: the first time the live overlay is visible and
     * the hint text is localized, a record is stored and the hint runs on a new thread. A text
     * equal to its own key counts as missing.
     */
    final synchronized void showLiveMapHint() {
        if (liveMapOverlay != null && mapView != null
                && mapView.getOverlays().contains(liveMapOverlay)
                && !Localizer.getText("LIVEMAP_FIRST_HINT").equals("LIVEMAP_FIRST_HINT")) {
            RecordStoreCache settings = RecordStoreCache.open("RMSMAP_SHOWLIVEMAPHINT");
            String val = settings.getString("RMSMAP_SHOWLIVEMAPHINT");
            if (val == null) {
                settings.put("RMSMAP_SHOWLIVEMAPHINT", "1");
                Thread showHintThread = new Thread(new ShowHintRunnable(this));
                showHintThread.start();
            }
        }
    }

    private void buildLineLiveMapHeader(ViewGroup rlayout) {
        // Removing the previous header first lets this run again on configuration changes without
        // stacking several headers.
        if (filterViews != null) {
            for (View filterView : filterViews) {
                rlayout.removeView(filterView);
            }
        }

        ImageButton searchButton = new ImageButton(TalnolorActivity.activity);
        searchButton.setImageResource(R.drawable.linelivemap_icon_search);
        searchButton.getBackground().setColorFilter(0xFFFF0000,
                PorterDuff.Mode.MULTIPLY);

        searchButton.setOnClickListener(new ProductFilterListener(this));

        ImageButton filterButton = new ImageButton(TalnolorActivity.activity);
        filterButton.setImageResource(R.drawable.linelivemap_icon_filter);
        filterButton.getBackground().setColorFilter(0xFFFF0000,
                PorterDuff.Mode.MULTIPLY);

        filterButton.setOnClickListener(new StationsListener(this));

        LinearLayout outerLayout = new LinearLayout(
                TalnolorActivity.activity);
        outerLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout innerLayout = new LinearLayout(
                TalnolorActivity.activity);
        innerLayout.setOrientation(LinearLayout.HORIZONTAL);
        innerLayout.setBackgroundResource(R.drawable.title);
        innerLayout.setGravity(Gravity.CENTER_VERTICAL);

        innerLayout.setPadding(1, 1, 1, 1);
        innerLayout.addView(searchButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));

        TextView lbl = new TextView(TalnolorActivity.activity);
        lbl.setText(Localizer.getText("LINELIVEMAP_HEADERTEXT"));
        lbl.setGravity(Gravity.CENTER);
        lbl.setTextColor(Color.WHITE);

        lbl.setTypeface(Typeface.DEFAULT_BOLD);

        // A width of 0 with weight 1 lets the label fill the space between the two fixed-size
        // buttons.
        innerLayout.addView(lbl, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        innerLayout.addView(filterButton, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        outerLayout.addView(innerLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        RelativeLayout.LayoutParams loLayout = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        loLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        loLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // Taking id 1, the mapBar's id, puts the map and the list below this header in live-map
        // mode.
        outerLayout.setId(1);

        rlayout.addView(outerLayout, loLayout);

        this.filterViews = new View[]{outerLayout};
    }

    /**
     * Location updates are switched on at the first request. The overlay has no position until a
     * fix arrives, so an early press may leave the map where it is.
     */
    public void centerOnMyLocation() {
        if (!locationOverlay.isMyLocationEnabled())
            locationOverlay.enableMyLocation();

        GeoPoint center = locationOverlay.getMyLocation();
        if (center != null) {
            mapController.setCenter(center);
        }
    }

    @Override
    public boolean confirm(int arg0, String arg1) {
        return false;
    }

    /**
     * Before rootView exists the title is only stored. Afterwards the old view with id 97000 is
     * replaced by a new one inserted as the first child, so mapBar's BELOW 97000 rule finds it
     * again.
     */
    public void setTitleBar(ItemRow title) {
        titleBar = title;
        if (rootView != null) {
            // remove old title
            View titleView = rootView.findViewById(97000);
            rootView.removeView(titleView);

            if (title != null) {
                title.setStyle("TITLE");
                LinearLayout lo = title.createView(97000);
                RelativeLayout.LayoutParams titleLayout = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.FILL_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
                titleLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                titleLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
                rootView.addView(lo, 0, titleLayout);
            }
        }
    }

    @Override
    public void setConfiguration(Configuration conf) {
        // The live-map header is rebuilt before the superclass handles the new configuration.
        if (Talnolor.isLiveMapsActive())
            buildLineLiveMapHeader(rootView);

        super.setConfiguration(conf);
    }
}
