/*
 * Draws the live vehicle map layer: route networks of the active line groups, station icons,
 * moving vehicle icons with direction arrows, and the route overlay of the selected vehicle. A
 * worker thread started by startRefresh fetches vehicles from LiveMapManager about every 30 ms,
 * stores them in liveVehicles and requests a redraw. While followSelection is set, that thread
 * also recentres the map on the selected vehicle at most once a second. Taps go through
 * findPlaceAt, which temporarily mixes vehicles into the station list so the base-class hit test
 * can pick them, and onLocationSelected then opens train information or a departure board.
 * liveVehicles, followSelection and lastRefresh are shared between the worker and the UI thread.
 */
package de.talnolor.android.livemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Projection;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BitmapHolder;
import de.talnolor.main.Talnolor;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.Journey;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationPickListener;
import de.talnolor.main.MergedItemList;
import de.talnolor.main.StaticTrain;
import de.talnolor.main.StationStore;
import de.talnolor.main.StringUtils;
import de.talnolor.main.TrainInfoScreen;
import de.talnolor.main.TripRequest;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MultiImage;

import java.io.IOException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class LineLiveOverlay extends BitmapLayout implements LocationPickListener, Runnable {
    private MapScreen mapActivity;

    /**
     * Latest vehicle list written by the worker thread. draw and findPlaceAt copy the reference to
     * a local first, so each pass iterates one list even if the worker replaces it meanwhile.
     */
    private List liveVehicles;
    /**
     * run keeps looping only while running is set and the current thread is still worker, so a
     * thread from an earlier start exits once startRefresh has replaced it.
     */
    private volatile Thread worker;
    private volatile boolean running = false;
    /**
     * Route overlay of the selected vehicle, rebuilt only when the selected line id changes.
     */
    private TrainRouteOverlay selectedStop;
    /**
     * Line id that selectedStop was built for.
     */
    private String selectedLine;
    private Paint linePaint;
    private Paint iconPaint;
    /**
     * Copy of iconPaint with a multiply colour filter, used for the arrows of vehicles with an
     * empty platform value.
     */
    private Paint dimPaint;
    private Bitmap arrowBitmap;
    private Bitmap arrowStopBitmap;
    private Bitmap stationBitmap;
    /**
     * Base icon height in pixels before density scaling: the train icon height in line mode, 38
     * otherwise, or 0 if an image fails to load first.
     */
    private int iconSize;

    // die karte folgt dem zuletzt ausgewaehlten zug;
    // alte position und altes zoom lvel merken wir uns, um aenderungen zu erkennen
    private boolean followSelection = false;
    /**
     * Starts at (0,0), so the first draw at any other centre requests a refresh.
     */
    private GeoPoint lastCenter = new GeoPoint(0, 0);
    /**
     * Zoom level seen at the previous draw, compared with the current one to detect zooming.
     */
    private int zoomLevel2;

    // zeitpunkt der letzten zentrierung auf den zug
    private long lastRefresh;

    // bildschirmdichte
    private float density;

    public LineLiveOverlay(MapScreen ma) throws LiveMapException {
        super(ma);
        this.mapActivity = ma;
        this.linePaint = new Paint();
        this.linePaint.setAntiAlias(true);
        this.linePaint.setStyle(Paint.Style.STROKE);
        this.linePaint.setPathEffect(new CornerPathEffect(10));
        this.iconPaint = new Paint();
        this.iconPaint.setAntiAlias(true);
        this.iconPaint.setFilterBitmap(true);
        this.dimPaint = new Paint(this.iconPaint);
        dimPaint.setColorFilter(new PorterDuffColorFilter(0x55FFFFFF, PorterDuff.Mode.MULTIPLY));
        LiveMapManager.getInstance().setMapView(ma.getMapView());
        // Image load failures are swallowed. The affected bitmaps stay null, iconSize may stay 0,
        // and a null stationBitmap switches station drawing off.
        try {
            this.arrowBitmap = new MultiImage(
                    BitmapHolder.load("/linelivemaparrow.png"))
                    .createIcon();
            this.arrowStopBitmap = new MultiImage(
                    BitmapHolder.load("/linelivemaparrowstop.png"))
                    .createIcon();
            if (LiveMapManager.getInstance().isLiveMapLineMode()) {
                stationBitmap = new MultiImage(BitmapHolder.load("/linelivemapstation.png")).createIcon();
                iconSize = new MultiImage("linelivemaptrainicons", "REPLACE").getHeight();
            } else {
                iconSize = 38;
            }
        } catch (IOException ioe) {
            // naja, dann nicht
        }
        this.showLocation(null, null, this, 0);
        // Line entries from LiveMapManager become the base class's station list; draw paints them
        // as station icons and findPlaceAt searches them.
        Enumeration enu = LiveMapManager.getInstance().getLineEntries();
        Vector vec = new Vector();
        while (enu.hasMoreElements())
            vec.add(enu.nextElement());
        setStations(vec);
        DisplayMetrics dm = new DisplayMetrics();
        TalnolorActivity.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen density, used to scale iconSize into pixels in draw.
        density = dm.density;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Everything is drawn in the non-shadow pass only.
        if (shadow) return;

        GeoPoint mapCenter = mapView.getMapCenter();
        int zoomLevel = mapView.getZoomLevel();

        // unsere karte haben wir nicht aktiv auf den zug bewegt; desshalb muessen
        // wir jetzt damit rechnen, eventuell neuen kontakt mit dem server aufzunehmen
        if (!followSelection && (!mapCenter.equals(lastCenter) || zoomLevel != zoomLevel2))
            LiveMapManager.getInstance().requestRefresh();
        // Remember this frame's centre and zoom so the next draw can detect a pan or zoom.
        lastCenter = mapCenter;
        zoomLevel2 = zoomLevel;

        // overlay des ausgewaehlten zuges zeichnen
        if (selectedStop != null)
            selectedStop.draw(canvas, mapView);

        Projection projection = mapView.getProjection();
        Point upperLeft = new Point();
        Point lowerRight = new Point();

        int dist = Math.min(Math.abs(lowerRight.x - upperLeft.x),
                Math.abs(lowerRight.y - upperLeft.y)) / 80;

        // die icons werden immer quadratisch gezeichnet
        int iconSizePut = (int) (projection.metersToEquatorPixels(1000.0f) * 0.4f);
        // The vehicle icon is the pixel size of 400 m at the equator, clamped between 40% and 100%
        // of iconSize times density; e.g. iconSize 38 and density 2 give a range of 30 to 76 px.
        iconSizePut = Math.max((int) (iconSize * density * 0.4f), iconSizePut);
        iconSizePut = Math.min((int) (iconSize * density), iconSizePut);

        // bahnhofs icon
        int iconSizeHalt = 0;
        // Station icons are a third of the vehicle icon size, capped at the station bitmap width
        // times density; the size stays 0 without a station bitmap.
        if (stationBitmap != null)
            iconSizeHalt = Math.min(iconSizePut / 3, (int) (stationBitmap.getWidth() * density));

        Location2 selectedStation = LiveMapManager.getInstance()
                .getSelectedLine();
        TrainMarker selectedVehicle = LiveMapManager.getInstance()
                .getSelectedTrain();
        // A selection counts only when a selected location and a selected vehicle both exist and
        // the vehicle currently has a position.
        boolean hasSelection = selectedStation != null && selectedVehicle != null
                && selectedVehicle.interpolatePosition(false) != null;

        // wenn wir nen zug ausgewaehlt haben, zeichnen wir das liniennetz nicht
        if (LiveMapManager.getInstance().isShowLines() && !hasSelection) {
            Iterator it = LiveMapManager.getInstance().lineIterator();
            long mask = LiveMapManager.getInstance().getActiveLines();

            // The route stroke is two thirds of the station icon size; with iconSizeHalt 0 this
            // gives Android's hairline width.
            this.linePaint.setStrokeWidth(iconSizeHalt * 0.66f);
            while (it.hasNext()) {
                LineGroup lg = (LineGroup) it.next();
                // A group is drawn only if all of its mask bits are active; e.g. a group mask of 6
                // with active mask 4 is skipped, because 6 & 4 = 4.
                if ((lg.getMask() & mask) != lg.getMask())
                    continue;
                this.linePaint.setColor(lg.getColor());
                Enumeration segs = lg.getSegments();
                while (segs.hasMoreElements()) {
                    // Each segment gets its own path: from the segment start, through its
                    // intermediate points, to the segment end.
                    Path path = new Path();
                    RoutePath currentSegment = (RoutePath) segs.nextElement();
                    GeoPoint prev = null;
                    for (Iterator pathIt = currentSegment.pointIterator(); pathIt
                            .hasNext(); ) {
                        GeoPoint next = (GeoPoint) pathIt.next();
                        if (prev == null)
                            prev = AppHelper.toGeoPoint(currentSegment
                                    .getStart());
                        // upperLeft and lowerRight serve only as scratch points for projected
                        // coordinates here.
                        projection.toPixels(prev, upperLeft);
                        projection.toPixels(next, lowerRight);
                        if (path.isEmpty())
                            path.moveTo(upperLeft.x, upperLeft.y);
                        path.lineTo(lowerRight.x, lowerRight.y);
                        prev = next;
                    }
                    projection.toPixels(AppHelper.toGeoPoint(currentSegment
                            .getEnd()), lowerRight);
                    path.lineTo(lowerRight.x, lowerRight.y);
                    canvas.drawPath(path, this.linePaint);
                }
            }
        }

        if (LiveMapManager.getInstance().isShowStations() && stationBitmap != null) {
            Rect dstRect = new Rect();
            // station ikons malen
            for (int i = 0; i < getStations().size(); i++) {
                projection.toPixels(new GeoPoint(((Location2) getStations().elementAt(i)).getY(),
                        ((Location2) getStations().elementAt(i)).getX()), upperLeft);
                // A station is drawn only if it lies at least one full station icon size inside
                // every edge of the map view.
                if (upperLeft.x + iconSizeHalt <= mapView.getWidth()
                        && upperLeft.x - iconSizeHalt >= 0
                        && upperLeft.y + iconSizeHalt <= mapView.getHeight()
                        && upperLeft.y - iconSizeHalt >= 0) {
                    dstRect.set(0, 0, iconSizeHalt, iconSizeHalt);
                    canvas.save();
                    // The translation centres the icon on the station's pixel position.
                    canvas.translate(upperLeft.x - iconSizeHalt / 2, upperLeft.y - iconSizeHalt / 2);
                    canvas.drawBitmap(stationBitmap, null, dstRect, iconPaint);
                    canvas.restore();
                }
            }
        }

        List vehicles = liveVehicles;
        if (vehicles != null) {
            // die derzeit laufenden züge malen
            Rect dstRect = new Rect();
            int oldDimSize = -1;
            int myIconSize = -1;

            for (Iterator it = vehicles.iterator(); it.hasNext(); ) {
                TrainMarker trainMarker = (TrainMarker) it.next();

                // Vehicles follow the same all-bits-active rule as line groups; vehicles without a
                // segment are always shown.
                if (trainMarker.getSegment() != null
                        && (LiveMapManager.getInstance().getActiveLines() & trainMarker
                        .getSegment().getMask()) != trainMarker.getSegment()
                        .getMask()) {
                    continue;
                }

                // die position des zuges berechnen
                GeoPoint inter = trainMarker.interpolatePosition(true);
                if (inter == null) continue;

                // basispunkt umrechnen
                projection.toPixels(inter, lowerRight);

                Bitmap ico = trainMarker.getIcon();
                boolean disabled = trainMarker.getPlatform() == null || trainMarker.getPlatform().length() == 0;

                // The visibility test uses the icon bitmap's width as a margin, not its drawn
                // size, so vehicles partly outside the view are still drawn.
                if (ico != null
                        && (lowerRight.x - ico.getWidth() <= mapView.getWidth()
                        && lowerRight.x + ico.getWidth() >= 0 && lowerRight.y
                        - ico.getWidth() <= mapView.getHeight() && lowerRight.y
                        + ico.getWidth() >= 0)) {
                    // pruefen wir, ob der zug gleich den icons ueberhaupt ins bild rutscht

                    if (oldDimSize < 0 || myIconSize < 0) {
                        oldDimSize = (int) ((float) arrowBitmap.getWidth()
                                * iconSizePut / ico.getWidth());
                        myIconSize = iconSizePut;
                    }
                    // Arrows of 20 px or less are left out, leaving only the line icon.
                    if (oldDimSize > 20) {
                        // richtungspfeil

                        dstRect.set(0, 0, oldDimSize, oldDimSize);
                        canvas.save();
                        // Rotating around the vehicle point before translating turns the arrow to
                        // the bearing around its centre. isOnRoute picks the stop arrow, and an
                        // empty platform value selects the dimmed paint.
                        canvas.rotate(trainMarker.getBearing(),
                                lowerRight.x, lowerRight.y);
                        canvas.translate(lowerRight.x - oldDimSize / 2,
                                lowerRight.y - oldDimSize / 2);
                        if (disabled)
                            canvas.drawBitmap(trainMarker.isOnRoute() ?
                                    arrowStopBitmap : arrowBitmap, null, dstRect, dimPaint);
                        else
                            canvas.drawBitmap(trainMarker.isOnRoute() ?
                                    arrowStopBitmap : arrowBitmap, null, dstRect, iconPaint);
                        canvas.restore();
                    }

                    // dann den linien icon
                    dstRect.set(0, 0, myIconSize, myIconSize);
                    canvas.save();
                    canvas.translate(lowerRight.x - myIconSize / 2,
                            lowerRight.y - myIconSize / 2);
                    canvas.drawBitmap(ico, null, dstRect, iconPaint);
                    canvas.restore();
                }
            }

            // ist gerade ein zug ausgewaehlt?
            if (hasSelection) {
                // overlay und beschriftung des ausgewaehlten zuges aktualisieren
                if (!selectedVehicle.getLineId().equals(selectedLine)) {
                    selectedLine = selectedVehicle.getLineId();
                    selectedStop = new TrainRouteOverlay(selectedVehicle);
                }
                // The selected location is moved to the vehicle's position on every frame; run
                // uses this location to recentre the map while following.
                selectedStation.setX(selectedVehicle
                        .interpolatePosition(false).getLongitudeE6());
                selectedStation.setY(selectedVehicle
                        .interpolatePosition(false).getLatitudeE6());
                StringBuffer text = new StringBuffer();
                text.append(((TrainMarker) selectedVehicle).getLabel() + "\n");
                if (selectedVehicle.isOnRoute())
                    text.append(" @ " + selectedVehicle.getDisplayName());
                else if (selectedVehicle.getSubtitle() != null && selectedVehicle.getSubtitle().length() > 0)
                    text.append(" -> " + selectedVehicle.getSubtitle());
                if (selectedVehicle.getPlatform() != null && selectedVehicle.getPlatform().length() > 0) {
                    // A platform value of "0" adds the in-time text; any other non-empty value is
                    // passed into the delay text, e.g. "3" fills LINELIVEMAP_DELAY with "3".
                    if (selectedVehicle.getPlatform().equals("0"))
                        text.append("\n" + Localizer.getText("LINELIVEMAP_INTIME"));
                    else
                        text.append("\n" + Localizer.formatText("LINELIVEMAP_DELAY",
                                new String[]{selectedVehicle.getPlatform()}));
                }
                selectedStation.setName(text.toString());
            } else {
                // The route overlay is cleared only once the selected location is gone. A location
                // whose vehicle has no position keeps the old overlay.
                if (selectedStation == null) {
                    selectedStop = null;
                    selectedLine = null;
                }
            }
        }
    }

    @Override
    public MapItem findPlaceAt(Point point, boolean suche) {
        // wir bauen erstmal das array neu zusammen
        // dann rufen wir die basisklasse auf
        // und dann machen wir das array wieder rueckgaengig
        Vector tmp = new Vector();
        List vehicles = liveVehicles;
        if (vehicles != null) {
            for (Iterator it = vehicles.iterator(); it.hasNext(); ) {
                TrainMarker trainMarker = (TrainMarker) it.next();
                if (trainMarker.getSegment() != null
                        && (LiveMapManager.getInstance().getActiveLines() & trainMarker
                        .getSegment().getMask()) != trainMarker.getSegment()
                        .getMask())
                    continue;

                GeoPoint inter = trainMarker.interpolatePosition(false);
                if (inter == null) continue;

                // basispunkt umrechnen
                Location2 loc = new Location2("", 0, inter.getLongitudeE6(),
                        inter.getLatitudeE6());
                loc.setType(99);
                loc.setExtraInfo(trainMarker.getLineId());
                tmp.add(loc);
            }
            getStations().addAll(0, tmp);
        }

        MapItem ort = super.findPlaceAt(point, suche);

        // und reihe zurueckstellen
        getStations().removeAll(tmp);
        // A hit with extra info is looked up as a train; a match selects that train and its
        // location and turns on following.
        if (ort != null && ort.createLocation() != null && ort.createLocation().getExtraInfo() != null) {
            TrainMarker m = LiveMapManager.getInstance().findTrain(
                    ort.createLocation().getExtraInfo());
            if (m != null) {
                LiveMapManager.getInstance().setSelectedTrain(m);
                LiveMapManager.getInstance().setSelectedLine(ort.createLocation());
                followSelection = true;
                return ort;
            }
        }
        // Any other result clears the vehicle selection.
        LiveMapManager.getInstance()
                .setSelectedTrain((TrainMarker) null);
        LiveMapManager.getInstance()
                .setSelectedLine((Location2) null);

        // Station hits are returned only while stations are shown, and hits of type 2 are never
        // returned.
        if (!LiveMapManager.getInstance().isShowStations() || ort != null && ort.createLocation().getType() == 2) {
            ort = null;
        }

        return ort;
    }

    @Override
    public void onLocationSelected(Location2 loc, int index) {
        // A tap on a vehicle while a train is selected turns on following.
        if (loc.getType() == 99
                && LiveMapManager.getInstance()
                .getSelectedTrain() != null) {
            followSelection = true;
        }

        if (!LiveMapManager.getInstance().isLiveMapLineMode()) {
            if (loc.getType() == 99) {
                TalnolorDateTime date = new TalnolorDateTime();
                TrainMarker train = LiveMapManager.getInstance().getSelectedTrain();
                if (train != null) {
                    try {
                    // Extra text is read as hours:minutes and arrival text as day.month.year; e.g.
                    // "14:05" sets hour 14 and minute 5. Month is reduced by one because Calendar
                    // months start at 0, and years below 2000 get 2000 added.
                    String[] splitted = StringUtils.split(
                            train.getExtraText(), ":");
                    date.setField(Calendar.HOUR_OF_DAY,
                            Integer.parseInt(splitted[0]));
                    date.setField(Calendar.MINUTE, Integer
                            .parseInt(splitted[1]));

                    splitted = StringUtils.split(train.getArrivalText(), ".");
                    date.setField(Calendar.DAY_OF_MONTH, Integer
                            .parseInt(splitted[0]));
                    date.setField(Calendar.MONTH, Integer.parseInt(splitted[1]) - 1);
                    int year = Integer.parseInt(splitted[2]);
                    date.setField(Calendar.YEAR, (year < 2000) ? year + 2000 : year);
                    } catch (Exception e) {
                        // Unparseable texts or missing parts end the selection silently.
                        return;
                    }

                    // In this branch the selected train opens as a StaticTrain in TrainInfoScreen
                    // at stop index 0.
                    StaticTrain journey = new StaticTrain(train.getLabel(),
                            train.getLineType(), train.getProductType(),
                            Localizer.dateToDayNumber(date),
                            Localizer.toHhmm(date), (train.getSubtitle()));
                    journey.setDisplayName(train.getDepartureText());

                    TrainInfoScreen tis = new TrainInfoScreen(journey, null, mapActivity);
                    tis.setStopIndex(0);

                    tis.onSelected(tis.entryAction, tis);
                }
            }
        } else {
            if (loc.getType() == 99) {
                // start from info screen
                TrainMarker train = LiveMapManager.getInstance().getSelectedTrain();
                if (train != null) {
                    TalnolorDateTime date = new TalnolorDateTime();
                    int hhmm = 0;
                    try {
                        // The separators come from Localizer and are escaped with a backslash so
                        // that split treats a one-character separator literally. hhmm packs the
                        // time, e.g. "14" and "05" give 1405.
                        String[] splitted = train.getExtraText().split(
                                "\\" + Localizer.getText("INT_ZEITSEP"));
                        hhmm = Integer.parseInt(splitted[0]) * 100 + Integer.parseInt(splitted[1]);

                        splitted = train.getArrivalText().split(
                                "\\" + Localizer.getText("INT_DATSEP"));
                        date.setField(Calendar.DAY_OF_MONTH, Integer.parseInt(splitted[0]));
                        date.setField(Calendar.MONTH, Integer.parseInt(splitted[1]) - 1);
                        // Unlike the other branch, 2000 is always added to the year here.
                        date.setField(Calendar.YEAR, Integer.parseInt(splitted[2]) + 2000);
                    } catch (Exception e) {
                        // hmm... geht nicht!
                        return;
                    }

                    Journey journey = new Journey(train.getStationId(), "---",
                            train.getDepartureText(), "---", Localizer.dateToDayNumber(date),
                            hhmm, "---", Integer.MIN_VALUE, "---", "", null,
                            null, train.getDepartureText(), null,
                            train.getLineType(), train.getProductType(), null, null,
                            null, false);

                    // station zur id suchen
                    Location2 stp = StationStore.findStation(train.getStationId());
                    if (stp == null) {
                        // und wenns den nicht gibt, dann erfinden wir uns halt einen
                        stp = new Location2(train.getStationId(), train.getLineType(), 0, 0);
                    }
                    TripRequest orgReq = LiveMapManager.getInstance().createDepartureBoard(stp);
                    // The train info screen gets the departure board request of the train's
                    // station attached.
                    TrainInfoScreen tis = new TrainInfoScreen(journey, new MergedItemList(orgReq, null, null, null), mapActivity);

                    tis.onSelected(tis.entryAction, tis);
                }
            } else {
                // Picking a non-vehicle location opens its departure board.
                TripRequest request = LiveMapManager.getInstance().createDepartureBoard(loc);
                Talnolor.openTrip(request, null);
            }
        }
    }

    /**
     * Starten.
     */
    public void startRefresh() {
        // A new worker is started only when none is marked running.
        if (!this.running) {
            this.running = true;
            this.worker = new Thread(this);
            this.worker.start();
        }
    }

    /**
     * Anhalten.
     */
    public void stopRefresh() {
        if (this.running) {
            this.running = false;
            // The interrupt wakes the worker from its sleep, so it rechecks running without
            // waiting out the 30 ms.
            this.worker.interrupt();
        }
    }

    @Override
    public void run() {
        while (this.running && Thread.currentThread() == this.worker) {
            // Publish the newest list first, then request a redraw that will read it.
            liveVehicles = LiveMapManager.getInstance().getTrains();
            mapActivity.getMapView().postInvalidate();

            Location2 selectedStation = LiveMapManager.getInstance().getSelectedLine();
            // Following recentres the map at most once per second; animateTo failures are ignored,
            // and the timestamp advances either way.
            if (followSelection && selectedStation != null && System.currentTimeMillis() - lastRefresh > 1000) {
                try {
                    mapActivity.animateTo(selectedStation.getY(), selectedStation.getX());
                } catch (Exception e) {
                }
                lastRefresh = System.currentTimeMillis();
            }
            try {
                // The 30 ms pause gives at most about 33 fetches and redraw requests per second.
                Thread.sleep(30); // 30 ms warten
            } catch (InterruptedException e) {
                // egal
            }
        }
    }

    @Override
    public LocationPickListener getListener() {
        // This overlay acts as pick listener only while live maps are active or a location is
        // selected; otherwise null is returned.
        if (Talnolor.isLiveMapsActive()
                || LiveMapManager.getInstance().getSelectedLine() != null)
            return this;
        return null;
    }

    /**
     * Turning this off stops the worker from recentring and lets pans and zooms request refreshes
     * again.
     */
    public void setFollowSelection(boolean anon) {
        followSelection = anon;
    }
}
