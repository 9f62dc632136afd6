/*
 * Map overlay that shows one of three things: a route as coloured polylines with stop dots and
 * endpoint icons, a single picked location icon, or nearby station icons. It also resolves a tap
 * on the map to the nearest item. The constructor cuts the icon sheet into bitmaps through a
 * key-to-index table. showLocation, showSection and loadRoute each reset the shared fields
 * (points, stations, locationPoint, provider) and refill them, and draw reads those fields on
 * every redraw. findPlaceAt tries route points and stations first, then offline search, server
 * search and reverse geocoding in turn. computeCenter stores the map zoom level, which gates the
 * stop dots and tap hits on plain route points.
 */
package de.talnolor.android.livemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import de.talnolor.android.TalnolorConverter;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.BitmapHolder;
import de.talnolor.android.jerusalem.R;
import de.talnolor.jni.HLibLocation;
import de.talnolor.jni.HLibNearSearch;
import de.talnolor.main.Talnolor;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationListScreen;
import de.talnolor.main.LocationPickListener;
import de.talnolor.main.MergedItemList;
import de.talnolor.main.TextInputListener;
import de.talnolor.main.TimedItemList;
import de.talnolor.main.TrainInfoScreen;
import de.talnolor.main.TrainRecord;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ConnectionSectionList;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MultiImage;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * The TextInputListener methods at the end do nothing, and isEnabled reports false, so the overlay
 * can be handed to code that expects such a listener.
 */
public class BitmapLayout extends Overlay implements TextInputListener {

    /**
     * Set by showLocation and showSection and returned by getLocation; loadRoute leaves it
     * unchanged.
     */
    private Location2 location;
    /**
     * Vector of Location2, drawn as icons and hit-tested by findPlaceAt; showSection and loadRoute
     * set it to null.
     */
    private Vector stations;
    private TimedItemList provider;
    private int index;
    private int mode;
    private LocationPickListener listener;
    private int flags;
    /**
     * drawRoute highlights the selected segment only when bits 1 and 2 are both set.
     */
    private int selectionFlags = 0;
    private Paint paint = new Paint();
    /**
     * Ordered route vertices. Any point with a non-null icon ends the sub-path drawn so far and is
     * drawn as a centred bitmap.
     */
    private MapItem points[] = null;
    /**
     * For each section, the index in points of the vertex where that section's line begins; filled
     * by loadRoute and read by drawRoute and getSegmentCenter.
     */
    protected int[] segmentStarts = null;
    /**
     * Index into segmentStarts; -1 means nothing is highlighted.
     */
    private int selectedSegment = -1;

    /**
     * Drawn with locationIcon only while both are non-null; showLocation sets the point and the
     * icon.
     */
    private GeoPoint locationPoint;
    private Bitmap locationIcon = null;
    private MergedItemList context;
    private BitmapHolder iconSheet = null;
    private MapScreen controller = null;
    /**
     * Indexed by the numeric values stored in iconIndex.
     */
    private Bitmap icons[];
    private int colorWalk = TalnolorActivity.activity.getResources().getColor(
            R.color.map_walk);
    private int colorTrain = TalnolorActivity.activity.getResources().getColor(
            R.color.map_train);
    private int colorStandard = TalnolorActivity.activity.getResources().getColor(
            R.color.map_standard);
    private int colorSelected = TalnolorActivity.activity.getResources().getColor(
            R.color.map_selected);
    private int colorStopFill = TalnolorActivity.activity.getResources().getColor(
            R.color.map_stop_fill);
    private int colorStopStroke = TalnolorActivity.activity.getResources().getColor(
            R.color.map_stop_stroke);

    protected int pendingCount;

    /**
     * Maps keys such as STATION, ADDRESS, POI, UNKNOWN or a location's display text to an icon
     * index held as a decimal string.
     */
    private Hashtable iconIndex;

    /**
     * Written only by computeCenter; a value of at least 10 turns on stop dots in drawRoute and
     * hits on plain route points in findPlaceAt.
     */
    protected int zoomLevel;

    private DisplayMetrics metrics = new DisplayMetrics();

    public BitmapLayout(MapScreen controller) throws LiveMapException {
        // The metrics are filled here because drawRoute scales its stroke width by
        // metrics.density.
        TalnolorActivity.activity.getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);

        this.controller = controller;
        try {
            this.iconSheet = BitmapHolder.load("/map.png");
        } catch (IOException ioe) {
            // The IOException is replaced by LiveMapException, so a missing sheet stops
            // construction before any icon is cut.
            throw new LiveMapException("Icon bitmaps missing");
        }
        // load index
        this.iconIndex = Localizer.loadTexts("map");
        // compute maximum index
        Enumeration e = this.iconIndex.elements();
        // The icon array is sized to the largest index plus one, so every value in the table is a
        // valid slot. For example, values 0, 3 and 7 give 8 icons, and slots 1, 2, 4, 5 and 6 are
        // cut from the sheet too. An empty table yields one icon. A non-numeric value makes
        // parseInt throw.
        int items = 0;
        while (e.hasMoreElements()) {
            int index = Integer.parseInt((String) e.nextElement());
            items = Math.max(items, index);
        }
        // create icon array
        this.icons = new Bitmap[items + 1];
        for (int z = 0; z <= items; z++) {
            this.icons[z] = new MultiImage(this.iconSheet, z).createIcon();
        }
    }

    /**
     * Pick location.
     */
    public boolean onTouchEvent(MotionEvent p, MapView v) {

        // check for release
        if (p.getAction() == 1) {
            // Action 1 is MotionEvent.ACTION_UP, so the controller refreshes its zoom state once
            // per lifted finger.
            this.controller.updateZoomState();
        }

        // Returning false leaves the event unconsumed, so the MapView still pans and zooms.
        return false;
    }

    /**
     * Draw route.
     */
    private void drawRoute(Canvas c, MapView v, MapItem points[]) {

        // set standard style
        this.paint.setColor(this.colorStandard);
        // The stroke width is given in density-independent units; for example, density 1.5 gives a
        // 7.5 px line.
        this.paint.setStrokeWidth(5f * this.metrics.density);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setAntiAlias(true);
        this.paint.setPathEffect(new CornerPathEffect(10f));

        // draw curvy line, split in parts
        // that show the used transport
        float[] pixels = new float[points.length * 2];
        // The pixel pairs are cached at positions 2i and 2i+1 so the stop-dot pass needs no second
        // projection. Reading points[0] requires a non-empty array.
        Point point = new Point();
        v.getProjection().toPixels(points[0].point, point);
        pixels[0] = point.x;
        pixels[1] = point.y;
        Path shape = new Path();
        shape.moveTo(point.x, point.y);
        // True when the selected segment begins at vertex 0, so the first sub-path can be
        // highlighted.
        boolean currentSelected = this.selectedSegment >= 0 && this.selectedSegment < this.segmentStarts.length && this.segmentStarts[this.selectedSegment] == 0;
        for (int i = 1; i < points.length; i++) {
            v.getProjection().toPixels(points[i].point, point);
            pixels[i * 2] = point.x;
            pixels[i * 2 + 1] = point.y;
            shape.lineTo(point.x, point.y);

            // Each icon point closes the path from the previous icon point and colours it by this
            // point's style: 1 is walk, 2 is train, anything else is standard. With icons on
            // points 0, 3 and 4, the method draws two paths, 0–3 in point 3's colour and 3–4 in
            // point 4's. Vertices after the last icon point are never stroked.
            if (points[i].icon != null) {
                // set style color
                if (currentSelected && (this.selectionFlags & 2) == 2 && (this.selectionFlags & 1) == 1) {
                    this.paint.setColor(this.colorSelected);
                } else {
                    if (points[i].style == 1) {
                        this.paint.setColor(this.colorWalk);
                    } else if (points[i].style == 2) {
                        this.paint.setColor(this.colorTrain);
                    } else {
                        this.paint.setColor(this.colorStandard);
                    }
                }

                // draw
                c.drawPath(shape, this.paint);

                // check if new path is selected
                currentSelected = this.selectedSegment >= 0 && this.selectedSegment < this.segmentStarts.length && this.segmentStarts[this.selectedSegment] == i;

                // create new path
                shape = new Path();
                // The new path starts at the same vertex, so adjacent sub-paths join without a
                // gap. currentSelected is recomputed just above so the next sub-path is
                // highlighted when a segment starts at i.
                shape.moveTo(point.x, point.y);
            }
        }

        // draw dots for stops
        if (this.zoomLevel >= 10) {
            // Walk points and untitled points get no dot. Each dot is a filled circle followed by
            // a stroked circle of the same 4 px radius, which is not density-scaled, giving an
            // outlined disc.
            for (int i = 0; i < points.length; i++) {
                if (points[i].style == 1 || points[i].title == null || points[i].title.equals("")) {
                    continue;
                }
                this.paint.setColor(this.colorStopFill);
                this.paint.setStrokeWidth(1f);
                this.paint.setStyle(Paint.Style.FILL);
                c.drawCircle(pixels[i * 2], pixels[i * 2 + 1], 4, this.paint);
                this.paint.setColor(this.colorStopStroke);
                this.paint.setStrokeWidth(1f);
                this.paint.setStyle(Paint.Style.STROKE);
                c.drawCircle(pixels[i * 2], pixels[i * 2 + 1], 4, this.paint);
            }
        }

        // draw start point, via points and end point
        this.paint.setStyle(Paint.Style.STROKE);
        // The paint is set to opaque white, so the icons that follow are drawn at full alpha
        // whatever colour was set before.
        this.paint.setARGB(255, 255, 255, 255);
        Point p = new Point();
        for (int i = 0; i < points.length; i++) {
            if (points[i].icon != null) {
                v.getProjection().toPixels(points[i].point, p);
                // Half of the scaled width and height is subtracted so each icon is centred on its
                // vertex.
                c.drawBitmap(points[i].icon, p.x
                        - scaledWidth(points[i].icon, c) / 2, p.y
                        - scaledHeight(points[i].icon, c) / 2, this.paint);
            }
        }
    }

    /**
     * Draw route.
     */
    @Override
    public void draw(Canvas c, MapView v, boolean s) {

        // call super draw
        super.draw(c, v, s);

        // just do something if not in shadow
        if (!s) {

            // draw path
            if (this.points != null) {
                // Only the non-shadow pass draws. The route goes first so the location and station
                // icons appear on top of it.
                this.drawRoute(c, v, this.points);
            }

            // set paint to blue - this is used for location dots
            this.paint.setAntiAlias(false);
            // drawRoute leaves the paint in opaque white stroke mode, so it is reset here before
            // the icons are drawn.
            this.paint.setARGB(255, 0, 0, 255);
            this.paint.setStrokeWidth(1);

            // draw location icon
            if (this.locationPoint != null && this.locationIcon != null) {
                Point point = new Point();
                v.getProjection().toPixels(this.locationPoint, point);
                c.drawBitmap(this.locationIcon, point.x
                                - scaledWidth(this.locationIcon, c) / 2, point.y
                                - scaledHeight(this.locationIcon, c) / 2,
                        this.paint);
            }

            // draw stations
            if (this.stations != null) {
                for (int i = 0; i < this.stations.size(); i++) {

                    // compute location
                    Point point = new Point();
                    // Location2 keeps latitude E6 in Y and longitude E6 in X, which is the order
                    // the GeoPoint constructor takes.
                    GeoPoint geo = new GeoPoint(((Location2) this.stations.elementAt(i)).getY(), ((Location2) this.stations.elementAt(i)).getX());

                    // draw station
                    v.getProjection().toPixels(geo, point);
                    int index = this
                            .getIconIndex(this.getIconKey((Location2) this.stations.elementAt(i)));
                    // A station whose key maps to an index outside the icon array is skipped
                    // silently.
                    if (index >= 0 && index < this.icons.length) {
                        c.drawBitmap(this.icons[index], point.x
                                        - scaledWidth(this.icons[index], c) / 2, point.y
                                        - scaledHeight(this.icons[index], c) / 2,
                                this.paint);
                    }
                }
            }
        }
    }

    /**
     * Compute bitmap height.
     */
    public static int scaledHeight(Bitmap bitmap, Canvas c) {

        // getScaledHeight(Canvas) is looked up by reflection, the raw height is the fallback
        try {
            Method method = Bitmap.class.getMethod("getScaledHeight",
                    new Class[]{Canvas.class});
            // The reflected call returns a boxed Integer, which is unwrapped here; a cast or
            // invocation failure also lands in the fallback.
            return ((Integer) method.invoke(bitmap, new Object[]{c}))
                    .intValue();
        } catch (Exception e) {
            return bitmap.getHeight();
        }
    }

    /**
     * Compute bitmap width.
     */
    public static int scaledWidth(Bitmap bitmap, Canvas c) {

        // getScaledWidth(Canvas) is looked up by reflection, the raw width is the fallback
        try {
            Method method = Bitmap.class.getMethod("getScaledWidth",
                    new Class[]{Canvas.class});
            // Same pattern as scaledHeight: any exception from lookup, invocation or cast yields
            // the unscaled pixel width.
            return ((Integer) method.invoke(bitmap, new Object[]{c}))
                    .intValue();
        } catch (Exception e) {
            return bitmap.getWidth();
        }
    }

    /**
     * Return map item.
     */
    public MapItem findPlaceAt(Point p, boolean stations) {

        // get projection
        Projection projection = this.controller.getMapView().getProjection();
        // The tap position in map coordinates; the offline, server and geocoder fallbacks all
        // search around it.
        GeoPoint geoPoint = projection.fromPixels(p.x, p.y);
        MapItem result = null;
        Point point = new Point();

        // check for distance
        double best = Double.MAX_VALUE;
        double dist;

        // get route point
        if (this.points != null) {

            // check all points
            for (int i = 0; i < this.points.length; i++) {
                // compute distance
                projection.toPixels(this.points[i].point, point);
                dist = distance(p, point);
                // A route point counts only if it has a non-empty title and the map is zoomed to
                // at least level 10 or the point carries an icon, the same zoom threshold
                // drawRoute uses for stop dots.
                if ((dist < best) && (dist < 30)) {
                    // there is currently no item there, so fine
                    if ((this.zoomLevel >= 10 || this.points[i].icon != null)
                            && (this.points[i].title != null && !this.points[i].title
                            .equals(""))) {
                        best = dist;
                        result = this.points[i];
                    }
                }
            }
        }

        // get all stations
        if (this.stations != null) {
            // check all points
            for (int i = 0; i < this.stations.size(); i++) {
                // Stations are compared against the best route distance, so a strictly nearer
                // station replaces a route point; on a tie the earlier candidate stays.
                Location2 loc = (Location2) this.stations.get(i);
                // compute distance
                projection.toPixels(new GeoPoint(loc.getY(), loc.getX()), point);
                dist = distance(p, point);
                if ((dist < best) && (dist < 30)) {
                    best = dist;
                    // there is currently no item there, so fine
                    result = new MapItem(this, loc);
                }
            }
        }

        // no station or address found - try offline search
        if (result == null && stations && Talnolor.useOfflineData()
                && this.controller.getMapView().getZoomLevel() < 13) {

            // do the query
            HLibNearSearch.searchAround(geoPoint.getLongitudeE6(),
                    geoPoint.getLatitudeE6(), 0);

            // loop over results
            HLibLocation hLoc = null;
            // getRequestHandle serves as the result count here. The first location that
            // TalnolorConverter accepts is used.
            for (int i = 0; i < HLibNearSearch.getRequestHandle(); i++) {
                // get location
                hLoc = HLibNearSearch.getNearLocation(i);

                // check validity
                if (TalnolorConverter.isValid(hLoc)) {
                    // valid
                    break;
                }
                // reset
                hLoc = null;
            }

            // check location
            if (hLoc != null) {
                // Reached only when nothing lay within 30 px, the stations argument is true,
                // offline data is on and the map zoom is below 13. HLibNearSearch.clear runs
                // afterwards whether or not a valid location was found.
                Location2 loc = TalnolorConverter.toLocation(hLoc);
                result = new MapItem(this, loc);
            }

            // clear result
            HLibNearSearch.clear();

        }

        // query server
        if (result == null && stations
                && (Talnolor.config.containsKey("GIS_AVAIL")
                && Talnolor.config.get("GIS_AVAIL").equals("0") || this.controller
                .getMapView().getZoomLevel() < 13)) {

            // create source loc
            Location2 loc = new Location2("");
            // This branch runs when there is still no result, the stations argument is true, and
            // either GIS_AVAIL is "0" or the zoom is below 13. Because && binds tighter than ||,
            // the zoom test alone is enough. The search origin uses type 1, the type getIconKey
            // maps to STATION.
            loc.setX(geoPoint.getLongitudeE6());
            loc.setY(geoPoint.getLatitudeE6());
            loc.setType(1);
            result = null;

            // do query
            Vector v;
            try {
                // zoom level for getting profiles changes for live maps
                int zoomForProfiles = "1".equals(Talnolor.config
                        .get("ACTIVATE_LIVEMAPS")) ? LiveMapManager
                        .getInstance().getZoomProductMask() : this.controller
                        .getMapView().getZoomLevel() < 13 ? 1
                        : 0;
                // The last argument is LiveMapManager's zoom product mask when ACTIVATE_LIVEMAPS
                // is "1"; otherwise it is 1 below zoom 13 and 0 above.
                v = LocationListScreen
                        .searchNear(this, loc, 2, "", zoomForProfiles);
            } catch (Exception e) {
                // Any failure in the search returns null, because result was cleared just above.
                return result;
            }

            // check result
            if (v == null || v.size() == 0) {
                // An empty search result returns null at once and skips the geocoder; otherwise
                // only the first station is used.
                return null;
            }

            // create result
            Location2 station = (Location2) v.elementAt(0);
            result = new MapItem(this, station);
        }

        // query geocoder
        if (result == null
                && !(Talnolor.config.containsKey("GIS_AVAIL") && Talnolor.config
                .get("GIS_AVAIL").equals("0"))) {

            // invoke service
            String info = AppHelper.reverseGeocode(geoPoint.getLatitudeE6(),
                    geoPoint.getLongitudeE6());

            // create item
            result = new MapItem(this, geoPoint.getLatitudeE6(), geoPoint
                    .getLongitudeE6(), 2, this.icons[this
                    .getIconIndex("ADDRESS")], info);
        }

        // return result
        return result;
    }

    /**
     * Compute distance between any points.
     */
    private static double distance(Point p1, Point p2) {
        // Euclidean distance in screen pixels; for example, offsets 3 and 4 give 5.0.
        return Math.sqrt((p1.x - p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y));
    }

    /**
     * Compute location class.
     */
    private String getIconKey(Location2 loc) {

        // compute index
        String index;
        // Type 1 maps to STATION and type 2 to ADDRESS. Any other type uses its display text as
        // the key, so a location shown as "Museum" looks up "Museum" and falls back to UNKNOWN in
        // getIconIndex if that key is absent. A null or empty text becomes "POI".
        int type = loc.getType();
        if (type == 1) {
            index = "STATION";
        } else if (type == 2) {
            index = "ADDRESS";
        } else {
            index = loc.getDisplayText();
            if (index == null || index.equals("")) {
                index = "POI";
            }
        }

        // return index
        return index;
    }

    /**
     * Compute index for bitmap.
     */
    private int getIconIndex(String index) {

        // get index from table
        Object o = this.iconIndex.get(index);
        // A missing or non-string entry falls back to UNKNOWN. If UNKNOWN is absent too, parseInt
        // receives null and throws NumberFormatException. A parsed value is not range-checked
        // here, so some callers check it against icons.length.
        if (o == null || !(o instanceof String)) {
            o = this.iconIndex.get("UNKNOWN");
        }
        String idx = (String) o;
        return Integer.parseInt(idx);
    }

    /**
     * Show location.
     */
    public void showLocation(Location2 loc, LocationListScreen l,
                             LocationPickListener listener, int flags) {

        // reset location
        this.location = loc;
        // Stations come from the list screen when one is given, so the map shows the picked
        // location together with its neighbours.
        this.stations = l != null ? l.getStations() : null;
        this.listener = listener;
        this.flags = flags;

        // create point
        this.provider = null;
        // Clearing the route fields makes draw show only the location icon and the stations.
        this.index = 0;
        this.points = null;
        this.locationPoint = null;
        // With a null location the previous locationIcon is kept, but it is not drawn because
        // locationPoint stays null.
        if (loc != null) {
            this.locationPoint = new GeoPoint(loc.getY(), loc.getX());
            int index;
            int type = loc.getType();
            // Unlike getIconKey, every type other than 1 and 2 uses the POI icon here rather than
            // the display text.
            if (type == 1) {
                index = this.getIconIndex("STATION");
            } else if (type == 2) {
                index = this.getIconIndex("ADDRESS");
            } else {
                index = this.getIconIndex("POI");
            }
            // The icon is replaced only for an index inside the array; otherwise the previous icon
            // stays.
            if (index >= 0 && index < this.icons.length) {
                this.locationIcon = this.icons[index];
            }
        }
    }

    /**
     * Get location.
     */
    public Location2 getLocation() {
        return this.location;
    }

    /**
     * Return listener.
     */
    public LocationPickListener getListener() {
        return this.listener;
    }

    /**
     * Return flags.
     */
    public int getFlags() {
        return this.flags;
    }

    /**
     * Show section.
     */
    public void showSection(MergedItemList mil, Location2 loc,
                            TimedItemList provider, int index) {

        // set source
        this.context = mil;
        this.location = loc;
        this.provider = provider;
        this.index = index;

        // create points
        this.stations = null;
        this.listener = null;
        this.points = null;
        this.locationPoint = null;
        // getPriority gives the number of stop coordinates, with 0 meaning no stop list. The
        // weight and penalty values decide the start and end markers: non-zero gives a STATION
        // icon and 1 as the fourth MapItem argument, zero gives an ADDRESS icon and 2.
        int start = this.provider.getPriority(index), end = this.provider
                .getWeight(index), e = this.provider.getPenalty(index);

        // walk
        if (start == 0) {
            // With no stop list, the section becomes two points, the start from getPath and the
            // end from getRange. Each array holds latitude at index 1 and longitude at index 0.
            this.points = new MapItem[2];
            int path[] = this.provider.getPath(index);
            this.points[0] = new MapItem(this, path[1], path[0],
                    end != 0 ? 1 : 2, null,
                    "");
            this.points[0].style = 1;
            path = this.provider.getRange(index);
            this.points[1] = new MapItem(this, path[1], path[0],
                    e != 0 ? 1 : 2, null, "");
            this.points[1].style = 1;
        }

        // stops
        else {
            // Every stop coordinate becomes a style-1 point, so the whole section is stroked in
            // the walk colour.
            this.points = new MapItem[start];
            for (int i = 0; i < start; i++) {
                int stop[] = ((TrainRecord) this.provider).getCoordinates(
                        index, i);
                this.points[i] = new MapItem(this, stop[1], stop[0],
                        i == start - 1 && e != 0 || i == 0 && end != 0 ? 1
                                : 2, null, "");
                this.points[i].style = 1;
            }
        }

        // set title
        this.points[0].title = this.provider.getItemType(index);
        // Only the first and last points get titles, so only they can be hit in findPlaceAt, which
        // requires a title.
        this.points[this.points.length - 1].title = this.provider
                .getItemCode(index);

        // load order of the section
        this.provider.getRouteSegmentCount(index);

        // one segment only
        this.segmentStarts = new int[1];

        // set icons
        this.points[0].lineCode = end;
        // Icons on just the two ends make drawRoute stroke one path for the whole section.
        // segmentStarts holds the single value 0, so selecting segment 0 highlights all of it.
        this.points[0].icon = end != 0 ? this.icons[this.getIconIndex("STATION")]
                : this.icons[this.getIconIndex("ADDRESS")];
        this.points[this.points.length - 1].lineCode = e;
        this.points[this.points.length - 1].icon = e != 0 ? this.icons[this
                .getIconIndex("STATION")] : this.icons[this.getIconIndex("ADDRESS")];
    }

    /**
     * Show stop overs of all routes.
     */
    public void loadRoute(MergedItemList mil, BasePanel panel,
                          TimedItemList provider, TextInputListener mh, int index,
                          boolean map) {

        // check config for real graph
        boolean realgraph = Talnolor.config.containsKey("USE_REALGRAPH")
                && Talnolor.config.get("USE_REALGRAPH").equals("1");

        // reset source
        this.context = mil;
        // locationIcon is also cleared here, so nothing from showLocation is drawn over the route.
        this.provider = provider;
        this.stations = null;
        this.listener = null;
        this.locationPoint = null;
        this.locationIcon = null;

        // calculate size of segmentStarts
        int length = provider.getItemCount();
        // With index -1 every section gets a slot for its start vertex; otherwise only the chosen
        // section is tracked, at slot 0.
        this.segmentStarts = new int[index == -1 ? length : 1];

        // check record type
        if (index == -1) {
            // mh gets the number of sections to process, then setMode with each section index as
            // counting proceeds, and reset at the end.
            mh.setSelection(length);
        } else {
            mh.setSelection(1);
        }
        // from and to bound the sections handled as vehicle rides, both inclusive. A walk at
        // either end is excluded from this range and handled separately.
        int from = 1, to = length - 1;
        int count = 0;

        // check if start point is walk
        if (index == 0 || index == -1) {
            // State 1 marks a walk. A leading walk reserves its getPriority points, or 2 (start
            // and end) when it has no stop list. Otherwise from becomes 0 and one slot is reserved
            // for the route's start point.
            if (provider.getItemState(0) == 1) {
                count = provider.getPriority(0);
                if (count == 0) {
                    count = 2;
                }
            } else {
                from = 0;
                count = 1;
            }
        }

        // check if end point is walk
        if ((index == -1 || index == to) && provider.getItemState(to) == 1
                && length > 1) {
            // A trailing walk reserves priority minus one slots, because the fill pass adds its
            // coordinates 1 to cnt-1. When it has no stop list it reserves one slot, for its
            // getRange point.
            to--;
            int how = provider.getPriority(length - 1);
            if (how == 0) {
                how = 1;
            } else {
                how--;
            }
            count += how;
        }

        // calculate size - go over all trains
        if (map || !(provider instanceof TrainRecord)
                || !((TrainRecord) provider).hasLocalStopovers()) {
            for (int i = from; i <= to; i++) {
                if (index != -1 && index != i) {
                    continue;
                }

                // make sure list is not empty
                Vector coordinates = null;
                // This first pass also fills the provider's caches (section list, stops, stop
                // coordinates) that the fill pass reads back through getStopovers and getStops.
                // A walk section (state 1) has no coordinate list, and each later branch loads the
                // data by a different route.
                if (provider.hasItems(i) && provider.getStops(i) != null
                        || provider.getItemState(i) == 1) {
                    // Sections that already hold stops, and walks, load nothing. A walk leaves
                    // coordinates null, so it is counted as a single point below.
                    if (provider.getItemState(i) != 1) {
                        coordinates = provider.getStopovers(i);
                    }
                } else if (provider instanceof ConnectionSectionList) {
                    ((ConnectionSectionList) provider).updateSections();
                    // For a ConnectionSectionList, updateSections fills the provider, and the
                    // stopovers are then read back from it.
                    coordinates = provider.getStopovers(i);
                } else {
                    TrainInfoScreen trainInfoScreen = new TrainInfoScreen(provider, context, null);
                    coordinates = trainInfoScreen.loadStopovers(panel, mh, i);
                    // The stopovers and coordinates loaded by TrainInfoScreen are stored in the
                    // provider, where getStops and getStopovers return them in the fill pass.
                    provider.setSections(coordinates, trainInfoScreen.stopCoordinates, i);
                }

                // check for RealGraph data
                if (realgraph && (provider.getItemState(i) != 1)) {
                    TrainInfoScreen trainInfoScreen = new TrainInfoScreen(provider, context, null);

                    // get data
                    if (provider.getExtras(i) == null) {
                        // RealGraph data is fetched only once per section and cached through
                        // setTimes.
                        provider.setTimes(trainInfoScreen.loadRealGraph(panel, mh,
                                        i),
                                i);
                    }
                    // The fill pass draws the whole path for a single section (map), else only
                    // the part from boarding to alighting that setTimes marked: count the same.
                    if (map) {
                        count += provider.getExtras(i).size() - 1;
                    } else {
                        count += Math.max(1, provider.getExtrasEnd(i) - provider.getStartTime(i));
                    }
                } else {
                    // In map mode, the non-null stop entries from index 1 to size-2 are counted.
                    // Otherwise entries from getStartTime up to getExtrasEnd inclusive are
                    // counted. One more is added for the end stop. For example, a map section of 5
                    // entries with 1–3 non-null counts 4. When no data is available, the section
                    // counts 1.
                    Vector sections = provider.getStops(i);
                    if (coordinates != null && sections != null) {
                        // calculate size of stops on route
                        for (int j = map ? 1 : provider.getStartTime(i); j < (map ? sections
                                        .size() - 1 : provider.getExtrasEnd(i) + 1); j++) {
                            if (sections.get(j) != null) {
                                count++;
                            }
                        }
                        count++;
                    } else {
                        count++;
                    }
                }
                mh.setMode(i);
            }
        } else {
            for (int i = from; i <= to; i++) {
                // check for RealGraph data
                if (realgraph && (index == -1 || index == i) && (provider.getItemState(i) != 1)) {
                    TrainInfoScreen trainInfoScreen = new TrainInfoScreen(provider, context, null);

                    // get data
                    if (provider.getExtras(i) == null) {
                        provider.setTimes(trainInfoScreen.loadRealGraph(panel, mh,
                                        i),
                                i);
                    }
                    // A section whose RealGraph range is empty still counts one point; for
                    // example, start 2 and end 2 gives 0 and becomes 1.
                    count += provider.getExtrasEnd(i) - provider.getStartTime(i);
                    if (provider.getExtrasEnd(i) - provider.getStartTime(i) == 0) {
                        count++;
                    }
                } else if (index == -1 || index == i) {
                    // count starts at one because the original (first) train stop (with the train signs) should be displayed, too
                    count += ((TrainRecord) provider).getSubstopCount(i) + 1;
                    mh.setMode(i);
                }
            }
        }

        // add start point
        if (index != 0 && index != -1) {
            // A single section other than 0 needs a slot for its start point, because the
            // leading-section check above reserved nothing.
            count++;
        }

        // resize point array
        this.points = new MapItem[count];

        // fill point array
        count = 0;

        // loop over start walk
        if (from == 1 && (index == 0 || index == -1)) {
            // get all points where the walk stands
            int cnt = provider.getPriority(0);
            // With no stop list, the leading walk becomes two points from getPath and getRange and
            // count starts at 2; otherwise each of its cnt coordinates is added. Its first point
            // gets the ADDRESS icon and its last the STATION icon, so drawRoute strokes the walk
            // as one path.
            if (cnt == 0) {
                // we have walk only - start with end point
                int path[] = provider.getPath(0);
                this.points[0] = new MapItem(this, path[1], path[0], 2, null, "");
                this.points[0].style = 1;
                path = provider.getRange(0);
                this.points[1] = new MapItem(this, path[1], path[0], 1, null, "");
                this.points[1].style = 1;
                count = 2;
            }
            for (int j = 0; j < cnt; j++) {
                int stop[] = ((TrainRecord) provider).getCoordinates(0, j);
                this.points[count++] = new MapItem(this, stop[1], stop[0], 2, null, "");
                this.points[count - 1].style = 1;
            }

            this.points[0].icon = this.icons[this.getIconIndex("ADDRESS")];
            this.points[0].title = provider.getItemType(0);
            this.points[count - 1].icon = this.icons[this.getIconIndex("STATION")];
            this.points[count - 1].title = provider.getItemCode(0);
        }
        // start with train
        else {

            // construct route start point
            int[] loc = null;
            String depart = "";

            // check type
            if (!map) {
                // Outside map mode, the route starts at section 0's getPath position, named by its
                // item type. In map mode it starts at the chosen section's first stop coordinate
                // or its getPath position. The name is read from position 0 of the first stopover
                // row, and stays "" on any failure.
                loc = provider.getPath(0);
                depart = provider.getItemType(0);
            } else {

                // check for stopovers
                if (provider.getStops(index).get(0) != null) {
                    loc = (int[]) provider.getStops(index).get(0);
                } else {
                    loc = provider.getPath(index);
                }
                try {
                    depart = (String)((Vector) ((ItemRow) provider
                            .getStopovers(index).elementAt(0)).getValue())
                            .elementAt(0);
                } catch (Exception exc) {
                    // do nothing
                }
            }

            // create start point
            this.points[0] = new MapItem(this, loc[1], loc[0], 1, null, depart);
            // The start point's attributes come from the chosen section in map mode and from
            // section 0 otherwise.
            this.points[0].lineCode = provider.getWeight(map ? index : 0);
            this.points[0].index = map ? index : 0;
            this.points[0].priority = provider.getItemTime(map ? index : 0);
            this.points[0].style = provider.getItemState(map ? index : 0);

            // set icon
            int idx = this.getIconIndex("STATION");
            // The STATION icon makes the start point close the first drawn sub-path.
            if (idx >= 0 && idx < this.icons.length) {
                this.points[0].icon = this.icons[idx];
            }
            count = 1;
        }

        // loop over all trips
        for (int j = from; j <= to; j++) {

            // get mode - this is stored either on index if
            // not in loop or on 0 if in loop - if request
            // was made for just one mode, we must be in loop mode
            if (j != index && index != -1) {
                continue;
            }
            // A section's start is the last vertex already placed, usually the previous section's
            // end point. drawRoute matches this index against the icon point that opens each
            // sub-path. For example, with only the start point placed, count is 1, so the section
            // starts at 0.
            this.segmentStarts[index == -1 ? j : 0] = count - 1;

            // check for extras
            Vector list = null;
            Vector route = null;
            int start = 0, stop = 0;

            // check for substops
            if (map || !(provider instanceof TrainRecord)
                    || !((TrainRecord) provider).hasLocalStopovers() ) {
                // list holds the coordinate arrays and route holds the stopover rows. In map mode
                // both are read from position 1 up to route.size(); otherwise from getStartTime to
                // getExtrasEnd inclusive.
                list = provider.getStops(j);
                route = provider.getStopovers(j);

                // for single connection, skip first stop
                if (map) {
                    start = 1;
                    stop = route.size();
                } else {
                    start = provider.getStartTime(j);
                    stop = provider.getExtrasEnd(j) + 1;
                }
            } else {
                // For local stopovers the whole substop list is used, from position 0.
                list = ((TrainRecord) provider).getSubstopList(j);
                route = ((TrainRecord) provider).getSubstopVector(j);
                start = 0;
                stop = route.size();
            }

            // check for RealGraph data
            if (realgraph && (provider.getItemState(j) != 1)) {

                // get list from provides
                list = provider.getExtras(j);

                // need to remove all entries from section list without dep time
                for (Iterator i = route.iterator(); i.hasNext();) {
                    // Rows with no value at position 2 are dropped, so the rt counter below steps
                    // only through rows that have one.
                    ItemRow r = (ItemRow) i.next();
                    TalnolorDateTime ti = (TalnolorDateTime) ((Vector) r.getValue()).elementAt(2);
                    if (ti == null) {
                        i.remove();
                    }
                }

                // compute start and stop time
                start = map ? 1 : provider.getStartTime(j) + 1;
                stop = map ? list.size() : provider.getExtrasEnd(j);
            }

            // get title
            int state = provider.getItemState(j);

            // add RealGraph data, if found
            if (realgraph && (provider.getItemState(j) != 1)) {
                // for single section with short train, skip first
                int rt = map ? 1 : provider instanceof TrainRecord ? 0 : provider
                        .getStartTime(j);
                // Every non-null RealGraph coordinate becomes a point. Only those with element 2
                // equal to 1 take a title, line code, index and priority from the next stopover
                // row (positions 0, 1, 4 and 5). rt starts at 1 in map mode, at 0 for a
                // TrainRecord, and at getStartTime otherwise.
                for (int i = start; list != null && i < stop; i++) {
                    int stop1[] = (int[]) list.get(i);
                    if (stop1 != null) {
                        this.points[count++] = new MapItem(this, stop1[1],
                                stop1[0], 1, null, "");
                        // find already existing stop overs
                        if (stop1[2] == 1 && rt<route.size()) {
                            ItemRow r = (ItemRow) route.get(rt);
                            this.points[count - 1].title = (String)((Vector) r
                                    .getValue()).elementAt(0);
                            this.points[count - 1].lineCode = (Integer)((Vector) r
                                    .getValue()).elementAt(1);
                            this.points[count - 1].index = (Integer)((Vector) r
                                    .getValue()).elementAt(4);
                            this.points[count - 1].priority = (Integer)((Vector) r
                                    .getValue()).elementAt(5);
                            this.points[count - 1].style = state;
                            rt++;
                        }
                    }
                }
            } else {
                // Each non-null coordinate is paired with the stopover row at the same position i,
                // so list and route must be index-aligned.
                for (int i = start; list != null && i < stop; i++) {
                    int stop1[] = (int[]) list.get(i);
                    if (stop1 != null) {
                        ItemRow r = (ItemRow) route.get(i);
                        this.points[count++] = new MapItem(this, stop1[1],
                                stop1[0], 1, null, (String)((Vector) r
                                .getValue()).elementAt(0));
                        this.points[count - 1].lineCode = (Integer)((Vector) r.getValue())
                                .elementAt(1);
                        this.points[count - 1].index = (Integer)((Vector) r
                                .getValue()).elementAt(4);
                        this.points[count - 1].priority = (Integer)((Vector) r
                                .getValue()).elementAt(5);
                        this.points[count - 1].style = state;
                    }
                }
            }

            // get end stop
            int s[] = provider.getRange(j);

            // check if end stop has to be added
            if (!map && s != null
                    || list.get(list.size() - 1) == null) {

                // add to point list
                this.points[count++] = new MapItem(this, s[1], s[0], 1, null, provider.getItemCode(j));
                // The end stop is added when not in map mode and a range exists, or when the
                // list's last entry is null. The && binds first, and the list is read only if that
                // part is false.
                this.points[count - 1].lineCode = provider.getPenalty(j);
                this.points[count - 1].index = j;
                this.points[count - 1].priority = provider.getArrivalTime(j);
                this.points[count - 1].style = state;
            }

            // set icon
            int idx = this.getIconIndex("STATION");
            // Putting the STATION icon on the section's last point ends its drawn sub-path there,
            // so each section is coloured by its final point's style.
            if (idx >= 0 && idx < this.icons.length) {
                this.points[count - 1].icon = this.icons[idx];
            }
        }

        // check if to is really walk
        if (to == length - 2 && (index == -1 || index == length - 1)) {
            // store start of the final walk segment
            this.segmentStarts[index == -1 ? length - 1 : 0] = count - 1;

            // get all points where the walk stands
            int cnt = provider.getPriority(length - 1);

            // we have walk only - start with end point
            if (cnt == 0) {
                // This block handles a trailing walk, whose start was recorded in segmentStarts
                // just above. With no stop list it adds one getRange point; otherwise it adds
                // coordinates 1 to cnt-1. The last array slot then gets the ADDRESS icon and the
                // walk's item code as title.
                int path[] = provider.getRange(length - 1);
                this.points[count++] = new MapItem(this, path[1], path[0], 1, null, provider.getItemCode(length - 1));
                this.points[count - 1].style = 1;
            }
            for (int j = 1; j < cnt; j++) {
                int stop[] = ((TrainRecord) provider).getCoordinates(length - 1, j);
                this.points[count++] = new MapItem(this, stop[1], stop[0], 2, null, "");
                this.points[count - 1].style = 1;
            }
            int idx = this.getIconIndex("ADDRESS");
            if (idx >= 0 && idx < this.icons.length) {
                this.points[this.points.length - 1].icon = this.icons[idx];
            }
            this.points[this.points.length - 1].title = provider.getItemCode(length - 1);
        }

        // reset input
        mh.reset();
    }

    /**
     * @return the stations
     */
    public Vector getStations() {
        return this.stations;
    }

    /**
     * @param stations the stations to set
     */
    public void setStations(Vector stations) {
        this.stations = stations;
    }

    /**
     * Merges a set of stations into the already existing stations Vector.
     *
     * @param stations  list of stations to merge
     * @param mapCenter the center, which is used to remove stations outside of the current map area
     */
    @SuppressWarnings("unchecked")
    public void mergeStations(Vector stations, GeoPoint mapCenter) {
        // The station vector is created on first use, so merging works before any list has been
        // shown.
        if (this.stations == null) {
            this.stations = new Vector<Location2>();
        }

        // create new stations vector
        for (Location2 loc : (Vector<Location2>) stations) {
            // A station counts as a duplicate only when both X and Y equal an existing entry
            // exactly; the scan is quadratic in the two list sizes.
            boolean found = false;
            for (Location2 old : (Vector<Location2>) this.stations) {
                if ((old.getX() - loc.getX() != 0)
                        || (old.getY() - loc.getY() != 0)) {
                    continue;
                }
                found = true;
            }

            // location not found - add
            if (!found) {
                this.stations.add(loc);
            }
        }

        // remove stations outside map
        for (Iterator<Location2> it = this.stations.iterator(); it.hasNext();) {
            Location2 loc = it.next();
            // The pruning also applies to stations already present. Anything more than 1,000,000
            // E6 units from the centre on either axis is removed. For example, centre longitude
            // 13,400,000 and station longitude 14,500,000 differ by 1,100,000, so that station is
            // dropped.
            if (Math.abs(mapCenter.getLongitudeE6() - loc.getX()) > 1000000
                    || Math.abs(mapCenter.getLatitudeE6() - loc.getY()) > 1000000) {
                it.remove();
            }
        }
    }

    /**
     * @return the provider
     */
    public TimedItemList getProvider() {
        return this.provider;
    }

    /**
     * @return the index
     */
    public int getIndex() {
        return this.index;
    }

    /**
     * @param selectedSegment the selectedSegment to set
     */
    public void setSelectedSegment(int selectedSegment) {
        this.selectedSegment = selectedSegment;
    }

    /**
     * @param mode the mode to set
     */
    public void setMapMode(int mode) {
        this.mode = mode;
    }

    /**
     * The TextInputListener callbacks below ignore their arguments.
     */
    @Override
    public void setSelection(int length) {
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void setText(String text) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void setTitle(String title) {
    }

    @Override
    public void setMode(int mode) {
    }

    @Override
    public void setIndex(int index) {
    }

    /**
     * @param flags the flags to set
     */
    public void setSelectionFlags(int flags) {
        this.selectionFlags = flags;
    }

    /**
     * @return the selection flags
     */
    public int getSelectionFlags() {
        return this.selectionFlags;
    }

    /**
     * @return all map points.
     */
    public GeoPoint[] getPoints() {
        // Requires a loaded route, since points is read without a null check.
        GeoPoint loc[] = new GeoPoint[this.points.length];
        for (int i = 0; i < this.points.length; i++) {
            loc[i] = this.points[i].point;
        }
        return loc;
    }

    /**
     * @param index the index of the segment
     * @return the planet coordinate center of this segment
     */
    public GeoPoint getSegmentCenter(int index) {
        // A segment runs from its own start to the next segment's start, sharing that vertex, and
        // the last segment runs to the final point. For example, starts {0, 4, 9} with 12 points
        // give segment 1 as 4–9 and segment 2 as 9–11. An out-of-range index zooms to a zero span
        // and returns null.
        if (index >= 0 && index < this.segmentStarts.length) {
            return this
                    .computeCenter(
                            this.segmentStarts[index],
                            index == this.segmentStarts.length - 1 ? this.points.length - 1
                                    : this.segmentStarts[index + 1]);
        }

        // resize
        this.controller.zoomToSpan(0, 0);

        // nothing
        return null;
    }

    /**
     * Computes the planet coordinate center of this segment.
     *
     * @param a index of the first point
     * @param b index of the last point
     * @return GeoPoint
     */
    public GeoPoint computeCenter(int a, int b) {

        // sanity check
        if (a < 0 || a > b || b >= this.points.length) {
            // An invalid range returns null without changing the zoom.
            return null;
        }

        // adjust range
        MapItem ga = this.points[a], gb = this.points[b];
        int gLat = (ga.getLatitudeE6() + gb.getLatitudeE6()) / 2, gLon = (ga
                .getLongitudeE6() + gb.getLongitudeE6()) / 2;

        // get map items for range
        int spanLat = Math.abs(ga.getLatitudeE6() - gb.getLatitudeE6()), spanLon = Math
                .abs(ga.getLongitudeE6() - gb.getLongitudeE6());
        int minLat = Math.min(ga.getLatitudeE6(), gb.getLatitudeE6());
        int minLon = Math.min(ga.getLongitudeE6(), gb.getLongitudeE6());
        int maxLat = Math.max(ga.getLatitudeE6(), gb.getLatitudeE6());
        int maxLon = Math.max(ga.getLongitudeE6(), gb.getLongitudeE6());
        // The bounding box covers every point from a to b inclusive, not only the two ends.
        for (int i = a; i <= b; i++) {
            minLat = Math.min(minLat, this.points[i].getLatitudeE6());
            minLon = Math.min(minLon, this.points[i].getLongitudeE6());
            maxLat = Math.max(maxLat, this.points[i].getLatitudeE6());
            maxLon = Math.max(maxLon, this.points[i].getLongitudeE6());
        }

        // get center
        gLat = (maxLat + minLat) / 2;
        gLon = (maxLon + minLon) / 2;
        // The span is padded by 30% for latitude and 10% for longitude. For example, latitudes
        // 52,500,000 to 52,520,000 give centre 52,510,000 and a span of 26,000.
        spanLat = (maxLat - minLat) * 130 / 100;
        spanLon = (maxLon - minLon) * 110 / 100;

        // resize
        this.controller.zoomToSpan(spanLat, spanLon);
        // The zoom level is cached after zooming, so drawRoute's stop dots and findPlaceAt's route
        // hits follow the new zoom.
        this.zoomLevel = this.controller.getMapView().getZoomLevel();

        // return value
        return new GeoPoint(gLat, gLon);
    }

    /**
     * @return the context
     */
    public MergedItemList getContext() {
        return this.context;
    }
}
