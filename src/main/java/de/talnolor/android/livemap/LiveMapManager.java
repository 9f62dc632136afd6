/*
 * Holds the live map state in one shared instance. That state is product settings read from the
 * config, lines and their route paths loaded from two resources, saved display settings, and a
 * train marker list that a background thread refreshes. Lines, line masks and active lines exist
 * only after loadConfig, which loads the line file first because route headers look up their end
 * points there. getTrains starts the refresh thread, and run rebuilds the train list from a JSON
 * feed under the list's lock, reporting errors to TextListeners. Outside line mode, the MapView
 * passed to setMapView supplies the bounding box and zoom for each request.
 */
package de.talnolor.android.livemap;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

import de.talnolor.main.Talnolor;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TripRequest;
import de.talnolor.main.StationStore;
import de.talnolor.main.StringUtils;
import de.talnolor.main.UrlBuilder;
import de.talnolor.main.NetworkException;
import de.talnolor.main.ValueListener;
import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.RecordStoreCache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LiveMapManager implements ValueListener, Runnable
{
    /**
     * Created lazily by getInstance, with no locking.
     */
    static LiveMapManager instance;

    /**
     * Line locations keyed by the first field of each line row; route headers resolve their two
     * ends here.
     */
    private Hashtable linesByKey;
    /**
     * One LineGroup per line name, ordered by LineNameComparator after loadConfig; this order
     * fixes each line's bit in activeLines.
     */
    private SortedMap linesByName;
    private RoutePath route;
    /**
     * -1 while the route parser expects a header row; otherwise the number of point rows still
     * owed to the current route.
     */
    private int pendingLineCount;
    /**
     * Kept as an id rather than a marker because run replaces all markers on every refresh.
     */
    private String selectedTrainId;
    private de.talnolor.main.Location2 selectedLine;
    /**
     * Guarded by its own monitor; run clears and refills it inside one locked block.
     */
    private List trains;
    private volatile boolean running;
    /**
     * run keeps looping only while it is the thread stored here, so a newer thread started by
     * getTrains takes over from an older one.
     */
    private volatile Thread updateThread;
    private List listeners;
    private Hashtable lineColors;
    private boolean showStations;
    private boolean showLines;
    /**
     * One bit per line in name order: bit k is set when the k-th line of lineIterator is active.
     */
    private long activeLines;
    /**
     * Uses the same bit layout as productMasks; a negative value, as set initially, means no
     * product filter.
     */
    private long filterMask;
    private MapView mapView;
    /**
     * productNames, zoomLevels, productMasks and productColors are parallel arrays indexed by
     * product, filled from the PRODn config entries and left empty in line mode.
     */
    private String[] productNames;
    private int[] zoomLevels;
    private long[] productMasks;
    private int[] productColors;
    private boolean liveMapLineMode;
    private boolean withoutRt;
    private RecordStoreCache settings;
    /**
     * Set by requestRefresh from any thread and cleared by run when it cuts a wait short.
     */
    private volatile boolean refreshRequested;

    private LiveMapManager()
    {
        this.linesByKey = new Hashtable();
        this.linesByName = new TreeMap();
        this.pendingLineCount = -1;
        this.trains = new LinkedList();
        this.running = false;
        this.listeners = new LinkedList();
        this.filterMask = -1;
        this.withoutRt = true;
        this.refreshRequested = false;

        // Line mode is on only when the config value is exactly "1".
        this.liveMapLineMode = "1".equals(Talnolor.config.get("LIVEMAPS_LINEMODE"));

        Vector zoomV = new Vector();
        Vector nameV = new Vector();
        Vector maskV = new Vector();
        Vector colV = new Vector();
        if (!this.liveMapLineMode)
        {
            Object confVal;
            // Reads PROD0, PROD1 and onward until the first missing index, so a gap ends the list.
            for (int i = 0; (confVal = Talnolor.config.get("PROD" + i)) != null; i++)
            {
                // Uses colon-separated fields 1 (mask), 3 (minimum zoom), 4 (name) and 5 (hex
                // color); an entry with fewer than six fields throws.
                String[] conf = StringUtils.split(confVal.toString(), ":");
                zoomV.add(Integer.valueOf(conf[3].trim()));
                // The mask string is read with its first character as bit 0: "1100" reverses to
                // "0011", which gives 3.
                maskV.add(Long.valueOf(Long.parseLong((new StringBuffer(conf[1].trim())).reverse().toString(), 2)));
                nameV.add(conf[4].trim());
                // Alpha is forced to opaque, so "336699" becomes 0xFF336699.
                colV.add(Integer.valueOf(Integer.parseInt(conf[5].trim(), 16) | 0xFF000000));
            }
        }
        this.zoomLevels = new int[zoomV.size()];
        for (int i = 0; i < zoomV.size(); i++)
            this.zoomLevels[i] = ((Integer) zoomV.elementAt(i)).intValue();
        this.productNames = new String[nameV.size()];
        nameV.copyInto(this.productNames);
        this.productMasks = new long[maskV.size()];
        for (int i = 0; i < maskV.size(); i++)
            this.productMasks[i] = ((Long) maskV.elementAt(i)).longValue();
        this.productColors = new int[colV.size()];
        for (int i = 0; i < colV.size(); i++)
            this.productColors[i] = ((Integer) colV.elementAt(i)).intValue();

        this.settings = RecordStoreCache.open("linelivemapsettings");

        // withoutRt is true when nothing is saved; any saved text other than "yes" turns it off.
        String withoutRtString = this.settings.getString("withoutrt");
        if (withoutRtString == null)
        {
            this.withoutRt = true;
        }
        else
        {
            this.withoutRt = withoutRtString.equals("yes");
        }
    }

    public static LiveMapManager getInstance()
    {
        if (instance == null)
        {
            instance = new LiveMapManager();
        }
        return instance;
    }

    /**
     * Rebuilds the lines and routes, gives each line its bit, then restores the active lines and
     * display flags from the settings store. linesByName is replaced before the route file is
     * read, because the route parser creates the groups there.
     */
    public void loadConfig(String linesFile, String routeFile)
    {
        this.linesByKey = new Hashtable();
        this.loadSection(linesFile, 1);
        this.linesByName = new TreeMap(new LineNameComparator(this));
        this.lineColors = Localizer.loadTexts("livemap_line_colors");
        // Resets the parser so that an unfinished route from an earlier load cannot make the first
        // header be read as a point.
        this.pendingLineCount = -1;
        this.loadSection(routeFile, 2);
        // Masks double per line in name order (1, 2, 4, ...); a long has room for 64 distinct
        // bits.
        long mask = 1;
        for (Iterator iter = this.lineIterator(); iter.hasNext(); mask *= 2)
        {
            LineGroup line = (LineGroup) iter.next();
            line.setMask(mask);
        }

        this.settings = RecordStoreCache.open("linelivemapsettings");

        String linesAktivString = this.settings.getString("linesactivated");
        this.activeLines = 0;
        mask = 1;
        // With nothing saved, every line is active: three lines give 1 + 2 + 4 = 7.
        if (linesAktivString == null)
        {
            for (Iterator iter = LiveMapManager.getInstance().lineIterator(); iter.hasNext(); ) {
                iter.next();
                this.activeLines += mask;
                mask *= 2;
            }
        }
        else
        {
            // Saved names are matched against the lines loaded now, so names of lines no longer
            // present are ignored. Bits follow the current name order, not the saved order.
            String[] linestrings = linesAktivString.split(";");
            for (Iterator iter = LiveMapManager.getInstance().lineIterator(); iter.hasNext(); ) {
                LineGroup line = (LineGroup) iter.next();
                for (int i = 0; i < linestrings.length; i++)
                {
                    if (linestrings[i].equals(line.getName()))
                    {
                        this.activeLines += mask;
                        break;
                    }
                }
                mask *= 2;
            }
        }

        // Both display flags are true when unsaved; any saved text other than "yes" turns a flag
        // off.
        String showStationsString = this.settings.getString("showstations");
        if (showStationsString == null)
        {
            this.showStations = true;
        }
        else
        {
            this.showStations = showStationsString.equals("yes");
        }

        String showLinesString = this.settings.getString("showlines");
        if (showLinesString == null)
        {
            this.showLines = true;
        }
        else
        {
            this.showLines = showLinesString.equals("yes");
        }

    }

    /**
     * Splits the decoded resource into rows, skips empty rows, splits each row on ';' and passes
     * it to addLine (mode 1) or parseLineRoute (mode 2). An exception stops the rest of the
     * resource and is only printed, so rows read before it stay loaded.
     */
    private void loadSection(String resource, int mode)
    {
        String linesString = StringUtils.decodeText(Localizer.readResource(resource));
        String[] lines = StringUtils.split(linesString);
        try
        {
            for (int i = 0; i < lines.length; i++)
            {
                if (lines[i] == null || lines[i].length() == 0)
                {
                    continue;
                }
                String[] vals = lines[i].split(";");
                switch (mode)
                {
                    case 1:
                        this.addLine(vals);
                        break;
                    case 2:
                        this.parseLineRoute(vals);
                        break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * The row holds key;name;int;int, and the key must also parse as an int. Each location is also
     * stored through StationStore, and a repeated key replaces the earlier entry.
     */
    private void addLine(String[] vals)
    {
        de.talnolor.main.Location2 loc = new de.talnolor.main.Location2(vals[1], Integer.parseInt(vals[0]), Integer
                .parseInt(vals[2]), Integer.parseInt(vals[3]));
        StationStore.saveStation(loc);

        this.linesByKey.put(vals[0], loc);
    }

    /**
     * A header row has the form from;to;name|name...;count and starts a RoutePath between two keys
     * from linesByKey. The next count rows each add one point from fields 1 and 2; field 0 of a
     * point row is not read.
     */
    private void parseLineRoute(String[] vals)
    {
        if (this.pendingLineCount == -1)
        {
            de.talnolor.main.Location2 loc1 = (de.talnolor.main.Location2) this.linesByKey.get(vals[0]);
            de.talnolor.main.Location2 loc2 = (de.talnolor.main.Location2) this.linesByKey.get(vals[1]);
            this.route = new RoutePath(loc1, loc2);
            String[] lineNames = vals[2].split("\\|");
            for (int i = 0; i < lineNames.length; i++)
            {
                LineGroup group = (LineGroup) this.linesByName.get(lineNames[i]);
                if (group == null)
                {
                    int color = 0;
                    try
                    {
                        // A missing or unparsable color leaves 0. Subtracting 0x78000000 from a
                        // six-digit value sets the alpha: "FF0000" gives 0x88FF0000.
                        color = Integer.parseInt((String) this.lineColors.get(lineNames[i]), 16) - 0x78000000;
                    } catch (Exception e) {}
                    group = new LineGroup(lineNames[i], color);
                    this.linesByName.put(lineNames[i], group);
                }
                // Each named line gets the route as a segment and the route records each line, so
                // several lines share one path.
                group.addSegment(this.route);
                this.route.addDistance(group);
            }
            this.pendingLineCount = Integer.parseInt(vals[3]);
        }
        else
        {
            this.route.addPoint(Integer.parseInt(vals[1]), Integer.parseInt(vals[2]));
            this.pendingLineCount--;
            // A count of 0 still sends the next row here as a point, after which the parser goes
            // back to headers.
            if (this.pendingLineCount <= 0)
            {
                this.pendingLineCount = -1;
            }
        }
    }

    public Iterator lineIterator()
    {
        return this.linesByName.values().iterator();
    }

    public Enumeration getLineEntries()
    {
        return this.linesByKey.elements();
    }

    /**
     * Saves the names of active lines, each followed by ';', so loadConfig can rebuild the bits
     * when the line order changes. With lines A, B and C and mask 5, it saves "A;C;".
     */
    public void setActiveLines(long activeLines)
    {
        this.activeLines = activeLines;

        StringBuffer linesActiv = new StringBuffer();

        long mask = 1;
        for (Iterator iter = LiveMapManager.getInstance().lineIterator(); iter.hasNext(); mask *= 2)
        {
            LineGroup line = (LineGroup) iter.next();
            if ((this.activeLines & mask) == mask)
            {
                linesActiv.append(line.getName() + ";");
            }
        }

        this.settings.put("linesactivated", linesActiv.toString());
    }

    public long getActiveLines()
    {
        return this.activeLines;
    }

    public boolean isShowStations()
    {
        return this.showStations;
    }

    public void setShowStations(boolean showStations)
    {
        this.showStations = showStations;


        // Each display setter writes through to the settings store at once.
        this.settings.put("showstations", showStations ? "yes" : "no");
    }

    public boolean isShowLines()
    {
        return this.showLines;
    }

    public void setShowLines(boolean showLines)
    {
        this.showLines = showLines;

        this.settings.put("showlines", showLines ? "yes" : "no");
    }

    /**
     * Starts the refresh thread on the first call, or again after stopUpdates. It returns a copy
     * taken under the list lock, so callers can iterate while run replaces the list.
     */
    public List getTrains()
    {
        if (!this.running)
        {
            this.running = true;
            this.updateThread = new Thread(this);
            this.updateThread.start();
        }

        synchronized (this.trains)
        {
            return new LinkedList(this.trains);
        }
    }

    /**
     * The line mode wait in run swallows the interrupt, so that thread exits only after its
     * current wait finishes and the loop sees it is stopped or replaced. The other wait ends the
     * thread.
     */
    public void stopUpdates()
    {
        if (this.running)
        {
            this.running = false;
            this.updateThread.interrupt();
        }
    }

    /**
     * Linear search by train id over the current markers; returns null when none matches.
     */
    public TrainMarker findTrain(String lineId)
    {
        synchronized (this.trains)
        {
            for (Iterator iter = this.trains.iterator(); iter.hasNext(); )
            {
                TrainMarker marker = (TrainMarker) iter.next();
                if (marker.getLineId().equals(lineId))
                {
                    return marker;
                }
            }
        }
        return null;
    }

    /**
     * Each pass builds the request, replaces the train list from the response, sends any error
     * text to listeners, waits, and then sends an empty text to clear that error.
     */
    @Override
    public void run()
    {
        while (this.running && Thread.currentThread() == this.updateThread)
        {
            String errorText = "";
            // The normal wait is 60 s; any failure cuts it to a tenth.
            int delay = 60000;
            UrlBuilder url = new UrlBuilder((String) Talnolor.config.get("URL_LIVEMAPTRAINS_SERVER"), (String) Talnolor.config
                    .get("URL_LIVEMAPTRAINS_DOCUMENT"));
            int minX, maxX, minY, maxY;

            // set bounding box url params
            if (this.isLiveMapLineMode())
            {
                url.addParam((String) Talnolor.config.get("URL_LIVEMAPTRAINS_MINY"), (String) Talnolor.config
                        .get("LOCATION_LAT1"));
                url.addParam((String) Talnolor.config.get("URL_LIVEMAPTRAINS_MAXY"), (String) Talnolor.config
                        .get("LOCATION_LAT2"));
                url.addParam((String) Talnolor.config.get("URL_LIVEMAPTRAINS_MINX"), (String) Talnolor.config
                        .get("LOCATION_LON1"));
                url.addParam((String) Talnolor.config.get("URL_LIVEMAPTRAINS_MAXX"), (String) Talnolor.config
                        .get("LOCATION_LON2"));
            }
            else
            {
                // The box is the map centre plus and minus the whole span, twice the visible
                // extent each way. A centre latitude of 50000000 with span 200000 gives 49800000
                // to 50200000. Latitudes go to the MINY/MAXY names and longitudes to MINX/MAXX.
                // Without a map view no box is sent.
                if (mapView != null)
                {
                    GeoPoint mapCenter = mapView.getMapCenter();
                    int labs = mapView.getLatitudeSpan();
                    int lons = mapView.getLongitudeSpan();
                    minX = mapCenter.getLatitudeE6() - labs;
                    maxX = labs + mapCenter.getLatitudeE6();
                    minY = mapCenter.getLongitudeE6() - lons;
                    maxY = lons + mapCenter.getLongitudeE6();
                    url.addParam((String) Talnolor.config.get("URL_LIVEMAPTRAINS_MINY"), minX + "");
                    url.addParam((String) Talnolor.config.get("URL_LIVEMAPTRAINS_MAXY"), maxX + "");
                    url.addParam((String) Talnolor.config.get("URL_LIVEMAPTRAINS_MINX"), minY + "");
                    url.addParam((String) Talnolor.config.get("URL_LIVEMAPTRAINS_MAXX"), maxY + "");
                }
            }

            // set product class url param
            if (this.isLiveMapLineMode())
            {
                url.addParam((String) Talnolor.config.get("URL_LIVEMAPTRAINS_CLASS_KEY"), (String) Talnolor.config
                        .get("URL_LIVEMAPTRAINS_CLASS_DEFAULT"));
            }
            else
            {
                // The class parameter is the OR of products that are visible at the current zoom
                // and allowed by the filter.
                url.addParam((String) Talnolor.config.get("URL_LIVEMAPTRAINS_CLASS_KEY"), this.getZoomProductMask() + "");
            }
            // Adds the fixed pairs URL_LIVEMAPTRAINS_KEY_i and VAL_i for i = 0, 1 and onward until
            // the first missing key.
            for (int i = 0; Talnolor.config.containsKey("URL_LIVEMAPTRAINS_KEY_" + i); i++)
            {
                url.addParam((String) Talnolor.config.get("URL_LIVEMAPTRAINS_KEY_" + i), (String) Talnolor.config
                        .get("URL_LIVEMAPTRAINS_VAL_" + i));
            }

            try
            {

                // Taken before the request; track point times are stored as offsets from it.
                long loadBegin = System.currentTimeMillis();

                byte[] data = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(url.buildUrl()), this);
                JSONObject rootObj;
                // The body is decoded as UTF-8 when live maps are active, otherwise through
                // decodeText.
                if (Talnolor.isLiveMapsActive())
                {
                    String jsonString = StringUtils.decodeUtf8(data);
                    JSONTokener tokener = new JSONTokener(jsonString);
                    rootObj = (JSONObject) tokener.nextValue();
                }
                else
                {
                    JSONTokener tokener = new JSONTokener(StringUtils.decodeText(data));
                    rootObj = (JSONObject) tokener.nextValue();
                }
                JSONObject look = rootObj.getJSONObject("look");
                JSONArray trainArray = look.getJSONArray("trains");

                // Clearing and refilling happen under one lock, so getTrains and findTrain see
                // either the old list or the full new one.
                synchronized (this.trains)
                {
                    this.trains.clear();
                    for (int i = 0; i < trainArray.length(); i++)
                    {
                        try
                        {
                            JSONObject obj = trainArray.getJSONObject(i);
                            String lineId = obj.getString("trainid");
                            TrainMarker marker = new TrainMarker(lineId);
                            // Without "hname", the name is looked up in linesByName and retried
                            // with spaces removed ("S 1" becomes "S1"). The resolved name becomes
                            // the label, and a found group becomes the segment. With "hname", that
                            // text is the departure text, "name" is the label, and no segment is
                            // set.
                            String hname = obj.optString("hname", null);
                            if (hname == null)
                            {
                                String linename = obj.getString("name");
                                marker.setDepartureText(linename);
                                LineGroup line = (LineGroup) this.linesByName.get(linename);
                                if (line == null)
                                {
                                    linename = linename.replace(" ", "");
                                    line = (LineGroup) this.linesByName.get(linename);
                                }
                                marker.setLabel(linename);
                                if (line != null)
                                {
                                    marker.setSegment(line);
                                }
                            }
                            else
                            {
                                marker.setDepartureText(hname);
                                marker.setLabel(obj.getString("name"));
                            }
                            marker.setSubtitle(obj.getString("lstopname"));
                            String platform = obj.optString("delay");
                            marker.setPlatform(platform);
                            // With withoutRt off, trains whose "delay" is missing or empty are
                            // dropped; with it on, they are kept.
                            if (!this.isWithoutRt() && (platform == null || platform.length() == 0))
                            {
                                continue;
                            }
                            marker.setHeadingIndex(obj.optInt("direction"));
                            try
                            {
                                // A prodclass that cannot be read drops the train; one that
                                // matches no product mask gives product id -1.
                                if (obj.has("prodclass"))
                                {
                                    marker.setProductId(this.findProductIndex(obj.getInt("prodclass")).intValue());
                                }
                            }
                            catch (Exception e)
                            {
                                continue;
                            }
                            // Outside line mode, colors come from "#rrggbb" strings with the first
                            // character cut off and alpha forced opaque. Each missing or bad value
                            // is skipped on its own, and a "Dashed" stroke sets highlighted. In
                            // line mode both colors come from the line group, when one was found.
                            if (!this.liveMapLineMode)
                            {
                                try
                                {
                                    try
                                    {
                                        marker.setColorFill(Integer.parseInt(
                                                obj.getString("lcolor").substring(1), 16) | 0xFF000000);
                                    }
                                    catch (Exception e1)
                                    {
                                    }
                                    try
                                    {
                                        marker.setColorStroke(Integer.parseInt(
                                                obj.getString("bcolor").substring(1), 16) | 0xFF000000);
                                    }
                                    catch (Exception e1)
                                    {
                                    }
                                    try
                                    {
                                        if (obj.getString("stroke").equals("Dashed"))
                                        {
                                            marker.setHighlighted(true);
                                        }
                                    }
                                    catch (Exception e1)
                                    {
                                    }
                                }
                                catch (Exception e)
                                {
                                    continue;
                                }
                            }
                            else
                            {
                                if (marker.getSegment() != null)
                                {
                                    marker.setColorFill(marker.getSegment().getColor());
                                    marker.setColorStroke(marker.getSegment().getColor());
                                }
                                marker.setHighlighted(false);
                            }

                            marker.setArrivalText(obj.optString("pdepdate"));
                            marker.setExtraText(obj.optString("pdep"));
                            marker.setFallbackName(obj.optString("pstopname"));
                            marker.setLineType(obj.getInt("pstopno"));
                            marker.setProductType(obj.getInt("lstopno"));
                            if (marker.getExtraText().length() == 0)// without a "pdep" value, use the "fdep" fields
                            {
                                marker.setArrivalText(obj.optString("fdepdate"));
                                marker.setExtraText(obj.optString("fdep"));
                                marker.setLineType(obj.getInt("fstopno"));
                            }
                            // For each poly point, y is passed before x, and "msec" becomes an
                            // absolute time by adding loadBegin.
                            JSONArray trackPoints = obj.getJSONArray("poly");
                            for (int j = 0; j < trackPoints.length(); j++)
                            {
                                JSONObject point = trackPoints.getJSONObject(j);
                                marker.addTrackPoint(loadBegin, point.getInt("y"), point.getInt("x"), point
                                        .getInt("passproc"), loadBegin + point.getInt("msec"),
                                        point.getInt("extId_1"), point.getInt("extId_2"));
                            }
                            this.trains.add(marker);
                        }
                        catch (JSONException je)
                        {
                            errorText = je.getMessage();
                        }
                    }
                }
            }
            catch (NetworkException ne)
            {
                // Network errors map to a localized text keyed by the error code.
                errorText = Localizer.getText("INET_ERR_" + ne.getErrorCode());
                delay = delay / 10;
            }
            catch (Exception e1)
            {
                errorText = e1.getMessage();
                delay = delay / 10;
            }

            // Only a non-empty text is sent; an exception with a null message sends nothing.
            if (errorText != null)
            {
                if (errorText.length() > 0)
                {
                    this.notifyListeners(errorText);
                }
            }
            // The wait runs in 4 s sleeps, so requestRefresh takes effect within about 4 s.
            // Because the deadline is checked before each sleep, a 6000 ms error delay becomes two
            // sleeps, or 8 s. An interrupt from stopUpdates ends the thread here.
            if (!isLiveMapLineMode())
            {
                long endtime = System.currentTimeMillis() + delay;
                do
                {
                    if (System.currentTimeMillis() >= endtime)
                    {
                        break;
                    }
                    try
                    {
                        Thread.sleep(4000);
                    }
                    catch (InterruptedException stopped)
                    {
                        return;
                    }
                    if (this.refreshRequested)
                    {
                        this.refreshRequested = false;
                        break;
                    }
                } while (true);
            }
            else
            {
                try
                {
                    // In line mode one sleep covers the whole delay, and refreshRequested is not
                    // checked.
                    Thread.sleep(delay);
                }
                catch (Exception ignored)
                {
                }
            }
            if (errorText != null && errorText.length() > 0)
            {
                // Sent only when an error text was shown before the wait, so listeners can clear
                // it.
                this.notifyListeners("");
            }
        }
    }

    /**
     * Listeners are called on a copy, outside the lock, so a listener can add or remove listeners
     * during its call; the calls come from the refresh thread.
     */
    private void notifyListeners(String s)
    {
        List copy;
        synchronized (this.listeners)
        {
            copy = new LinkedList(this.listeners);
        }
        for (Iterator iter = copy.iterator(); iter.hasNext(); )
        {
            ((TextListener) iter.next()).accept(s);
        }
    }

    /**
     * This object is passed to HttpLoader.fetch as its ValueListener; setIndex and setText are
     * empty, so nothing reported through them is used.
     */
    @Override
    public void setIndex(int index)
    {
    }

    @Override
    public void setText(String text)
    {
    }

    /**
     * A null marker leaves the previous selection in place.
     */
    public void setSelectedTrain(TrainMarker marker)
    {
        if (marker != null)
        {
            this.selectedTrainId = marker.getLineId();
        }
    }

    /**
     * Looked up in the current list each time, so it returns null once that train has left the
     * feed.
     */
    public TrainMarker getSelectedTrain()
    {
        return this.findTrain(this.selectedTrainId);
    }

    public void setSelectedLine(de.talnolor.main.Location2 loc)
    {
        this.selectedLine = loc;
    }

    public de.talnolor.main.Location2 getSelectedLine()
    {
        return this.selectedLine;
    }

    public de.talnolor.main.Location2 getLine(String key)
    {
        return (de.talnolor.main.Location2) this.linesByKey.get(key);
    }

    public void addListener(TextListener listener)
    {
        synchronized (this.listeners)
        {
            this.listeners.add(listener);
        }
    }

    public void removeListener(TextListener listener)
    {
        synchronized (this.listeners)
        {
            this.listeners.remove(listener);
        }
    }

    /**
     * GeoPoint takes latitude first, so "mappos" field 1 is the latitude and field 0 the
     * longitude. Missing or malformed text gives null.
     */
    public GeoPoint getMapPosition()
    {
        try
        {
            String mapPosString = this.settings.getString("mappos");
            String[] mapPosSplit = mapPosString.split(";");
            return new GeoPoint(Integer.parseInt(mapPosSplit[1]), Integer.parseInt(mapPosSplit[0]));
        } catch (Exception e) {}
        return null;
    }

    /**
     * Returns -1 when no zoom is saved or the saved text does not parse.
     */
    public int getMapZoom()
    {
        try
        {
            String mapZoomString = this.settings.getString("mapzoom");
            return Integer.parseInt(mapZoomString);
        } catch (Exception e) {}
        return -1;
    }

    public boolean isLiveMapLineMode()
    {
        return this.liveMapLineMode;
    }

    public void setMapView(MapView view)
    {
        this.mapView = view;
    }

    /**
     * Returns the first product whose mask shares any bit with classFlags. Masks {3, 4} with flags
     * 6 give 0, since 6 & 3 = 2; no match gives -1.
     */
    public Integer findProductIndex(int classFlags)
    {
        for (int i = 0; i < this.productMasks.length; i++)
        {
            if ((this.productMasks[i] & classFlags) != 0)
            {
                return Integer.valueOf(i);
            }
        }
        return Integer.valueOf(-1);
    }

    public String getProductName(int index)
    {
        return this.productNames[index];
    }

    public int getProductColor(int index)
    {
        return this.productColors[index];
    }

    /**
     * With masks 1, 2 and 4, minimum zooms 10, 12 and 14, no filter and zoom 12, the result is 1 |
     * 2 = 3. The int cast keeps only the low 32 bits.
     */
    public int getZoomProductMask()
    {
        int mask = 0;
        for (int i = 0; i < this.zoomLevels.length; i++)
        {
            if ((this.filterMask < 0 || (this.filterMask & this.productMasks[i]) > 0)
                    && this.mapView.getZoomLevel() >= this.zoomLevels[i])
            {
                mask = (int) (mask | this.productMasks[i]);
            }
        }
        return mask;
    }

    public void setFilterMask(String pm)
    {
        // Uses the same bit order as the PROD masks: "110" reverses to "011", which gives 3.
        long newMask = Long.parseLong((new StringBuffer(pm.trim())).reverse().toString(), 2);
        this.filterMask = newMask;
    }

    public boolean isZoomVisible(int i)
    {
        // True when the current map zoom has reached product i's minimum zoom.
        return this.mapView.getZoomLevel() >= this.zoomLevels[i];
    }

    public void setWithoutRt(boolean withoutRt)
    {
        this.withoutRt = withoutRt;

        // Saved at once and read back by the constructor.
        this.settings.put("withoutrt", withoutRt ? "yes" : "no");
    }

    public boolean isWithoutRt()
    {
        return this.withoutRt;
    }

    public void requestRefresh()
    {
        // Checked only in the wait outside line mode, between its 4 s steps.
        this.refreshRequested = true;
    }

    /**
     * Builds a departure request for the location at the current time, titled with the localized
     * departures text plus a colon. A null location is replaced by an empty Location2, and the
     * product string, departure flag and server type are fixed.
     */
    public TripRequest createDepartureBoard(de.talnolor.main.Location2 loc)
    {
        String abfahrten = Localizer.getText("AN_AB_ABFAHRTEN") + ":";

        if (loc == null)
        {
            loc = new de.talnolor.main.Location2();
        }

        TalnolorDateTime then = new TalnolorDateTime();
        TripRequest tripRequest = new TripRequest(loc, abfahrten, then);

        String productMask = "0000100001";
        tripRequest.setProducts(productMask);
        tripRequest.setDeparture(true);
        tripRequest.setServerType(0);

        return tripRequest;
    }

}
