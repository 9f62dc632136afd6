package de.talnolor.ui;

import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import de.talnolor.android.TalnolorConverter;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.jni.HLibConnectionRequest;
import de.talnolor.jni.HLibConnectionResult;
import de.talnolor.jni.HLibDate;
import de.talnolor.jni.HLibTalnolorKernel;
import de.talnolor.jni.HLibKernelStationBoard;
import de.talnolor.jni.HLibLocation;
import de.talnolor.jni.HLibNGramSearch;
import de.talnolor.jni.HLibStationBoardRequest;
import de.talnolor.jni.HLibStationBoardResult;
import de.talnolor.jni.HLibString;
import de.talnolor.jni.HLibTime;
import de.talnolor.jni.HLibTrainSearch;
import de.talnolor.main.Talnolor;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.Location2;
import de.talnolor.main.StationStore;
import de.talnolor.main.TripRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Manages offline-feature needing methods and offers functions for
 * searching connections offline e.g.
 * 
 */
public class OfflinePlanManager {

    /** Directory of the offline plan **/
    private static String planDir;

    /** flag for kernel init **/
    public static boolean initialized = false;

    /**
     * Holds -2 until a successful kernel init. Init sets it to -1 before reading the size of
     * planb, so -1 remains if that read throws.
     */
    private static long planbLength = -2;

    /**
     * Created on the first searchTrains call and reused afterwards. A running search is cancelled
     * before the next one starts.
     */
    private static HLibTrainSearch trainSearch = null;

    /**
     * Initializes the talnolor core.
     * 
     * @return if kernel is initialized
     */
    public static synchronized boolean initKernel() {
        // Only a true result from setOption sets the flag, so a failed init repeats every step on
        // the next call.
        if (!initialized) {
            System.loadLibrary("talnolor");
            // Order matters: the assets must be copied and merged before selectPlanDir looks for
            // planb or pooldir in the included directory.
            copyPlansFromAssets();
            selectPlanDir();
            // planDir stays null when neither candidate directory holds a plan. The kernel is then
            // not configured and false is returned.
            if (planDir != null && new File(planDir).exists()) {
                HLibTalnolorKernel.loadConfig(planDir);
                HLibTalnolorKernel.setTimeout(2);

                HLibTalnolorKernel.setLanguage(1);

                // setOption accepts beside the language (language as int!) also a flag for using offline stations only
                boolean offlineStationsOnly = Talnolor.config.containsKey("USE_OFFLINE_STATIONS_ONLY")
                        && Talnolor.config.get("USE_OFFLINE_STATIONS_ONLY").equals("1");
                // setOption receives the index from getLanguageIndex, which follows the fixed
                // setLanguage call above. On false the kernel status is logged and initialized
                // stays false.
                if (HLibTalnolorKernel.setOption(getLanguageIndex(), offlineStationsOnly)) {
                    initialized = true;
                    planbLength = -1;
                    HLibKernelStationBoard.clear();
                    try {
                        // Size in bytes, shown by getOfflineInfo when only offline stations are
                        // used. File.length yields 0 when the file is absent.
                        planbLength = new File(planDir, "planb").length();
                    }
                    catch (Exception e) {
                        // Ignore
                    }
                }
                else {
                    Log.e("TalnolorCore", "Error initializing Kernel: " + HLibTalnolorKernel.getStatus());
                }
            }
        }
        return initialized;
    }

    /**
     * Sets the location of the plan (external if available, or local)
     */
    private static void selectPlanDir() {
        // External storage takes precedence over the included copy. If neither qualifies, planDir
        // keeps its previous value.
        if (isPlanDir(getExternalPlanDir())) {
            planDir = getExternalPlanDir();
        }
        else if (isPlanDir(getIncludedPlanDir())) {
            planDir = getIncludedPlanDir();
        }
    }

    /**
     * @param directory
     *            directory to check
     * @return true if directory appears to contain an offline plan
     */
    private static boolean isPlanDir(String directory) {
        File dir = new File(directory);
        // A directory counts as a plan if it holds either a planb or a pooldir entry.
        return dir.isDirectory() && (new File(dir.getAbsolutePath() + File.separator + "planb").exists() || new File(dir.getAbsolutePath() + File.separator + "pooldir").exists());
    }

    /**
     * Copy the plan from assets (if included in apk), and merge the parts. Nothing is copied if the
     * internal plan directory already exists.
     * 
     * @return true if successful
     */
    private static boolean copyPlansFromAssets() {
        String includedPlan = getIncludedPlanDir();
        try {
            // Copying happens only while the directory does not exist. An existing directory is
            // never refreshed here; hasIncludedPlan removes it so the next init copies again.
            if (!new File(includedPlan).exists()) {
                new File(includedPlan).mkdirs();
                copyAssetFolder("included-plan", includedPlan);

                // Parts named like planb.001, planb.002 are concatenated into planb and then
                // deleted.
                mergeSplitFiles(includedPlan);
            }
            // Also true when nothing was copied because the directory already existed.
            return true;
        }
        catch (IOException e) {
            Log.e("TalnolorCore", "copyPlansFromAssets: " + Log.getStackTraceString(e));
            deleteRecursive(new File(includedPlan));
        }
        return false;
    }

    /**
     * Copies the offline plan from the assets (apk) to the internal storage.
     * 
     * @param srcDir
     *            source directory
     * @param destDir
     *            destination directory
     * @return names of the copied files
     * @throws IOException
     */
    private static String[] copyAssetFolder(String srcDir, String destDir) throws IOException {
        String[] files;
        AssetManager amanager = TalnolorActivity.activity.getAssets();
        files = amanager.list(srcDir);
        for (int i = 0; i < files.length; i++) {
            String src = srcDir + File.separator + files[i];
            // destDir must end with a separator, as getIncludedPlanDir's value does, because the
            // path is plain concatenation.
            String dest = destDir + files[i];
            File newFile = new File(dest);
            newFile.createNewFile();
            InputStream in = amanager.open(src);
            try {
                OutputStream out = new FileOutputStream(dest);
                try {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[65536 - 1];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                }
                finally {
                    out.close();
                }
            }
            finally {
                in.close();
            }
        }
        return files;
    }

    /**
     * Looks for file names ending with ".00x" and merges them into one file per name
     * 
     * @param directory directory to start the search in
     * @throws IOException
     */
    private static void mergeSplitFiles(String directory) throws IOException {
        File dir = new File(directory);
        if (dir.isDirectory()) {
            String[] firstParts = dir.list(new FirstPartFilter());
            for (int i = 0; i < firstParts.length; i++) {
                String firstPart = firstParts[i];
                // The base name is everything before the first ".001". For "planb.001" that gives
                // "planb".
                String orig_file_name = firstPart.substring(0, firstPart.indexOf(".001"));
                // The merged file is created and truncated before any part is read. directory must
                // end with a separator.
                FileOutputStream out = new FileOutputStream(directory + orig_file_name);
                try {
                    // The pattern is the base name followed by a dot and digits. Characters of the
                    // base name are taken as regex syntax.
                    Pattern imagePattern = Pattern.compile(orig_file_name + "[.][0-9]+");
                    String[] parts = dir.list(new PatternFileFilter(imagePattern));
                    // Lexicographic order equals part order only while all suffixes have the same
                    // digit count: ".002" sorts before ".010", but ".10" would sort before ".2".
                    Arrays.sort(parts);
                    for (int i2 = 0; i2 < parts.length; i2++) {
                        String part = parts[i2];
                        FileInputStream in = new FileInputStream(directory + part);
                        try {
                            // Transfer bytes from in to out
                            byte[] buf = new byte[65536 - 1];
                            int len;
                            while ((len = in.read(buf)) > 0) {
                                out.write(buf, 0, len);
                            }
                            out.flush();
                        }
                        finally {
                            in.close();
                        }
                        // delete the part
                        new File(directory + part).delete();
                    }
                }
                finally {
                    out.close();
                }
            }
        }
    }

    /**
     * @return the internal path of the offline plan
     */
    private static String getIncludedPlanDir(){
        // The trailing separator is relied on by callers that append file names directly.
        return TalnolorActivity.activity.getFilesDir() + File.separator + "included-plan" + File.separator;
    }

    /**
     * @return the path of an external offline plan
     */
    private static String getExternalPlanDir() {
        // Lies under the external storage root, in the directory named by OFFLINE_PLAN_DIR. A
        // missing key yields the literal segment "null".
        return Environment.getExternalStorageDirectory() + File.separator + Talnolor.config.get("OFFLINE_PLAN_DIR") + File.separator;
    }
    
    /**
     * Deletes the internal copy of the offline plan.
     * 
     * @return true if it was deleted
     */
    public static boolean hasIncludedPlan(){
        // Removes the included plan directory with all its contents. The next initKernel call then
        // copies the assets again.
        return deleteRecursive(new File(getIncludedPlanDir()));
    }

    /**
     * Deletes directory recursively
     * 
     * @param directory directory to remove
     * @return true if successful
     */
    private static boolean deleteRecursive(File directory) {
        // Removal is depth first, so contents go before their directory. The first failed delete
        // stops the walk and returns false, leaving the rest in place.
        if (directory.isDirectory()) {
            String[] files = directory.list();
            for (int i = 0; i < files.length; i++) {
                if (!deleteRecursive(new File(directory, files[i]))) {
                    return false;
                }
            }
        }
        return directory.delete();
    }

    /**
     * @return language index of the kernel for the current language key
     */
    public static int getLanguageIndex() {
        // Kernel language indices are d=0, e=1, f=2, i=3. Any other key, or none, falls back to 0.
        HashMap<String, Integer> lang = new HashMap<String, Integer>();
        lang.put("d", 0);
        lang.put("e", 1);
        lang.put("f", 2);
        lang.put("i", 3);
        String l = Localizer.getText("CNF_LANG_KEY");

        return lang.containsKey(l) ? lang.get(l) : 0;
    }

    /**
     * Checks if a request can be processed offline.
     * 
     * @param req TripRequest
     * @return true if the request is possible to send offline
     */
    public static boolean isOfflineRequestPossible(TripRequest req) {
        // Offline requests are refused when only offline stations are configured, before init, or
        // for request types other than 0, 1 and 2.
        if (Talnolor.config.containsKey("USE_OFFLINE_STATIONS_ONLY") && Talnolor.config.get("USE_OFFLINE_STATIONS_ONLY").equals("1") || !initialized
                || req.getType() != 0 && req.getType() != 1 && req.getType() != 2)
            return false;
        // destination holds the start location and route holds the target location.
        Location2 destination = req.getStartLocation();
        Location2 route = req.getTargetLocation();

        // locations of type 0 are resolved to a station, type 1 is a station
        if (destination != null && destination.getType() == 0) {
            destination = StationStore.findStation(destination.getName());
        }
        if (route.getType() == 0) {
            route = StationStore.findStation(route.getName());
        }

        // Type 0 needs both start and target resolved to stations (type 1). Type 1 needs only the
        // start.
        if (req.getType() == 0) {
            if (destination == null || route == null || destination.getType() != 1
                    || route.getType() != 1) {
                return false;
            }
        }
        else if (req.getType() == 1) {
            if (destination == null || destination.getType() != 1) {
                return false;
            }
        }
        else if (req.getType() == 2) {
            // Type 2 with no start, or a start with an empty name, counts as possible without
            // asking the kernel.
            if (destination == null || destination.getName().equals("")) {
                return true;
            }
            else if (destination.getType() != 1) {
                return false;
            }
        }

        // A location passes only if the kernel knows its numeric id and the kernel's name matches
        // exactly.
        int destinationId = destination.getNumericId();
        HLibLocation kernelLocDestination = new HLibLocation(destinationId);

        boolean destinationOk = kernelLocDestination.isValid() && destination.getName().equals(TalnolorConverter.convertString(kernelLocDestination.getName()));
        boolean routeOk = false;

        if (req.getType() == 0) {
            int routeId = route.getNumericId();
            HLibLocation kernelLocRoute = new HLibLocation(routeId);
            routeOk = kernelLocRoute.isValid() && route.getName().equals(TalnolorConverter.convertString(kernelLocRoute.getName()));
        }
        else if (req.getType() == 1 || req.getType() == 2) routeOk = true;

        // The via comes from the via location for type 0, and from the first possible destination
        // for type 1.
        Location2 via = null;
        if (req.getType() == 0) via = req.getViaLocation();
        else if (req.getType() == 1 && req.getPossibleDestinations() != null && req.getPossibleDestinations().length > 0)
            via = req.getPossibleDestinations()[0];
        boolean viaOk = true;
        if (via != null) {
            Location2 viaStation = via;
            if (via.getType() == 0) {
                viaStation = StationStore.findStation(via.getName());
            }
            // A via that StationStore cannot resolve is searched in the kernel. It passes only on
            // a single hit whose name equals the request's via name.
            if (viaStation == null) {
                Location2 searchVia = new Location2(via.getName());
                searchVia.setType(1);
                Vector<Location2> locs = OfflinePlanManager.searchLocations(searchVia, 1, true);
                viaOk = locs.size() == 1 && locs.firstElement().getName().equals(via.getName());
            }
            else if (viaStation.getType() == 1) {
                int viaId = viaStation.getNumericId();
                HLibLocation kernelLocRoute = new HLibLocation(viaId);
                viaOk = kernelLocRoute.isValid() && viaStation.getName().equals(TalnolorConverter.convertString(kernelLocRoute.getName()));
            }
            else {
                // A via that resolves to a non-station type makes the request impossible.
                return false;
            }
        }

        return destinationOk && routeOk && viaOk;
    }

    /**
     * Searches a connection offline.
     * 
     * @param tripRequest TripRequest to process offline
     * @return true if the infos are complete and the search is started
     */
    public static boolean searchConnectionOffline(TripRequest tripRequest) {
        if (fillRequest(tripRequest)) {
            // With train locations the kernel must be running, otherwise it must be initialized.
            // Only type 0 is searched here.
            if (tripRequest.getType() == 0
                    && ((tripRequest.getTrainLocations() != null) || HLibTalnolorKernel.isInitialized()) && (tripRequest.getTrainLocations() == null || HLibTalnolorKernel.isRunning())) {

                long start = System.currentTimeMillis();
                // The kernel is stepped until at least 3 connections exist or 5000 ms have passed.
                // A false step ends the loop early, and true is returned either way.
                while (HLibTalnolorKernel.createConnectionResult().getConnectionCount() < 3 && start + 5000 > System.currentTimeMillis()) { // ensure enough connections are found or abort searching after some moments
                    if (!HLibTalnolorKernel.setDebug(tripRequest.isDeparture())) {
                        break;
                    }
                }

                return true;
            }
        }
        return false;
    }

    /**
     * @return the ConnectionResult of the kernel
     */
    public static HLibConnectionResult getConnectionResult() {
        return HLibTalnolorKernel.createConnectionResult();
    }

    /**
     * Searches a stationboard offline.
     * 
     * @param tripRequest TripRequest to process offline
     * @return true if the infos are complete and the search is started
     */
    public static boolean searchStationBoardOffline(TripRequest tripRequest) {
        // Only type 1 requests qualify. The result reports whether the board is ready, not whether
        // it has entries.
        if (fillRequest(tripRequest) && tripRequest.getType() == 1) {
            return HLibKernelStationBoard.isReady();
        }
        return false;
    }

    /**
     * @return the StationBoardResult of the kernel
     */
    public static HLibStationBoardResult getStationBoardResult() {
        return HLibKernelStationBoard.getResult();
    }

    /**
     * Searches trains by given request.
     */
    public static boolean searchTrains(TripRequest tripRequest) {
        // Cancelling the previous search keeps a single search running on the reused instance.
        if (trainSearch != null) {
            trainSearch.cancel();
        }
        else {
            trainSearch = new HLibTrainSearch();
        }
        // Missing fields become empty kernel values. The target location must be non-null, since
        // its name is the first search argument.
        HLibLocation trainNumber = tripRequest.getStartLocation() != null ? TalnolorConverter.toHLibLocation(tripRequest.getStartLocation()) : new HLibLocation();
        HLibDate trainDate = tripRequest.getUpdateTime() != null ? TalnolorConverter.toHLibDate(tripRequest.getUpdateTime()) : new HLibDate();
        HLibTime time = tripRequest.getRequestTime() != null ? TalnolorConverter.toHLibTime(tripRequest.getRequestTime()) : new HLibTime();
        HLibString targetLoc = tripRequest.getExtraInfo1() != null ? TalnolorConverter.toHLibString(tripRequest.getExtraInfo1()) : new HLibString();
        HLibString extra = tripRequest.getExtraInfo2() != null ? TalnolorConverter.toHLibString(tripRequest.getExtraInfo2()) : new HLibString();
        return trainSearch.search(TalnolorConverter.toHLibString(tripRequest.getTargetLocation().getName()), trainNumber, trainDate, time, targetLoc, extra, 1000);
    }


    /**
     * @return The train search running in the kernel
     */
    public static HLibTrainSearch getTrainSearch() {
        return trainSearch;
    }

    /**
     * Fills the resquest with infos from the TripRequest object.
     * 
     * @param r the TripRequest to fill
     * @return true, if the infos in the tripRequest are complete
     */
    public static boolean fillRequest(TripRequest r) {
        // A missing time is replaced by now, except for type 2. For type 0 it is set back to null
        // at the end; for type 1 it stays set.
        boolean deleteTime = (r.getRequestTime() == null && r.getType() != 2);
        if (deleteTime) {
            r.setRequestTime(new TalnolorDateTime());
        }

        if (r.getType() == 1) {
            HLibStationBoardRequest request = HLibKernelStationBoard.createRequest();
            request.setLocation(TalnolorConverter.toHLibLocation(r.getStartLocation()));
            if (r.getPossibleDestinations() != null && r.getPossibleDestinations().length > 0) {
                request.isLocationSet(TalnolorConverter.toHLibLocation(r.getPossibleDestinations()[0]));
                request.setArrivals(true);
            }
            else {
                request.setArrivals(false);
            }
            request.setExpanded(r.isDeparture());
            int products = HLibConnectionRequest.getMaxCount();

            String productFilter = r.getProducts();

            // All options are cleared first, so a filter shorter than the product count leaves the
            // remaining products off.
            for (int i = 0; i < products; i++) {
                request.setOption(i, false);
            }

            // An empty filter enables every product. Otherwise character i equal to '1' enables
            // product i.
            if ("".equals(productFilter)) {
                for (int i = 0; i < products; i++) {
                    request.setOption(i, true);
                }
            }
            else
                for (int i = 0; i < productFilter.length(); i++) {
                    request.setOption(i, productFilter.charAt(i) == '1');
                }

            request.setFilter(true);
            // The window is 24 * 60 - 1 = 1439 minutes from the request time, one minute short of
            // a day.
            request.setTimeWindow(TalnolorConverter.toHLibDate(r.getRequestTime()), TalnolorConverter.toHLibTime(r.getRequestTime()), 24 * 60 - 1);
        }
        else if (r.getType() == 0) {
            HLibConnectionRequest hlibReq = HLibTalnolorKernel.createConnectionRequest();
            hlibReq.submit();
            setProductFilter(r.getProducts());
            // Slots are 0 start, 1 target and 2 via. Train locations take the place of the start
            // slot.
            setRequestLocation(1, r.getTargetLocation());
            setRequestLocation(2, r.getViaLocation());

            if (r.getTrainLocations() != null) {
                setViaLocations(r.getTrainLocations());
            }
            else {
                setRequestLocation(0, r.getStartLocation());
            }

            // With bikes allowed, the filter is set for one section without a via and for two with
            // one.
            int exclude = 3;
            if (r.isBikeAllowed()) {
                for (int i = 0; i < (r.getViaLocation() == null ? 1 : 2); i++) {
                    hlibReq.setExcludeFilter(i, exclude, true);
                }
            }

            // A rejected date or time returns false, after locations and filters were already set.
            if (!hlibReq.setDate(TalnolorConverter.toHLibDate(r.getRequestTime())) || !hlibReq.setTime(TalnolorConverter.toHLibTime(r.getRequestTime()))) {
                return false;
            }

            // Flag 0 marks a departure time, 1 an arrival time.
            hlibReq.setFlag(r.isDeparture() ? 0 : 1);
            if (deleteTime) {
                r.setRequestTime((TalnolorDateTime) null);
            }
        }
        return true;
    }

    private static void setViaLocations(Location2[] viaLocations) {
        if (viaLocations != null) {
            // At most getOption(0) via locations are set; extra entries are dropped.
            int min = Math.min(viaLocations.length, HLibConnectionRequest.getOption(0));
            for (int i = 0; i < min; i++) {
                setViaLocation(viaLocations[i], i);
            }
        }
    }

    private static void setProductFilter(String productFilter) {
        int maxProducts = HLibConnectionRequest.getMaxCount();
        HLibConnectionRequest hlibreq = HLibTalnolorKernel.createConnectionRequest();

        // A null or empty filter enables every index from 0 to maxProducts inclusive. Otherwise
        // indices run to min(maxProducts, length - 1): maxProducts 10 with "1101" sets indices 0
        // to 3.
        if (productFilter == null || productFilter.equals("")) {
            for (int i = 0; i <= maxProducts; i++) {
                hlibreq.setFilter(0, i, true);
            }
        }
        else {
            int min = Math.min(maxProducts, productFilter.length() - 1);
            for (int i = 0; i <= min; i++) {
                hlibreq.setFilter(0, i, productFilter.charAt(i) == '1');
            }
        }
    }

    /**
     * Sets a location for the request in the kernel
     * 
     * @param option location slot of the request (0 start, 1 target, 2 via) where this location will be set
     */
    private static void setRequestLocation(int option, Location2 location) {
        HLibConnectionRequest hlibreq = HLibTalnolorKernel.createConnectionRequest();

        // Only station-type locations are set. Anything else, including null, calls
        // setOption(option, 0) instead.
        if (location != null && location.getType() == 1) {
            hlibreq.setLocation(option, TalnolorConverter.toHLibLocation(location));
        }
        else {
            hlibreq.setOption(option, 0);
        }
    }

    private static void setViaLocation(Location2 location, int index) {
        HLibConnectionRequest hlibreq = HLibTalnolorKernel.createConnectionRequest();

        if (location != null && location.getType() == 1) {
            HLibLocation hLocation = TalnolorConverter.toHLibLocation(location);
            // The range value is the location's rank plus the kernel's location option for it.
            hlibreq.setLocationRange(0, hLocation, location.getRank() + HLibConnectionRequest.getLocationOption(hLocation), index);
        }
        else {
            hlibreq.setOption(0, 0);
        }
    }

    /**
     * Loads later connections.
     * 
     * @return results with later connections
     */
    public static HLibConnectionResult searchLaterConnections() {
        return fetchConnections(1);
    }

    /**
     * Loads earlier connections.
     * 
     * @return results with earlier connections
     */
    public static HLibConnectionResult searchEarlierConnections() {
        return fetchConnections(0);
    }

    /**
     * Loads further connections.
     * 
     * @return results with new connections
     */
    private static HLibConnectionResult fetchConnections(int flag) {
        // flag 1 (later) passes true to setDebug, flag 0 (earlier) passes false, as the first step
        // of a departure search passes true.
        boolean forward = flag == 1;
        boolean ok = HLibTalnolorKernel.setDebug(forward);
        if (ok) {
            // Counted after the first step, so the loop waits for 3 connections beyond those
            // already present, for at most 5000 ms.
            int initialCount = HLibTalnolorKernel.createConnectionResult().getConnectionCount();

            long start = System.currentTimeMillis();
            // max. 5 seconds for each search
            // ensure enough connections are found or abort searching after some moments
            while (HLibTalnolorKernel.createConnectionResult().getConnectionCount() - initialCount < 3 && start + 5000 > System.currentTimeMillis()) {
                boolean result = HLibTalnolorKernel.setDebug(forward);
                if (!result) {
                    break;
                }
            }
        }

        return HLibTalnolorKernel.createConnectionResult();
    }

    /**
     * Searches for locations with given type
     * 
     * @param searchLocation search string
     * @param type location type to search for
     * @return Vector of Location2
     */
    public static Vector searchLocations(Location2 searchLocation, int type) {
        return searchLocations(searchLocation, type, true);
    }

    /**
     * Searches for locations with given type
     * 
     * @param searchLocation search string
     * @param type location type to search for
     * @param trySearchAny search with searchAny before searchStart
     * @return Vector of Location2
     */
    public static Vector searchLocations(Location2 searchLocation, int type, boolean trySearchAny) {
        return searchLocations(searchLocation, type, trySearchAny, -1);
    }

    /**
     * Searches for locations with given type
     * 
     * @param searchLocation search string
     * @param type location type to search for
     * @param trySearchAny search with searchAny before searchStart
     * @param limit max. number of results
     * @return Vector of Location2
     */
    public synchronized static Vector searchLocations(Location2 searchLocation, int type, boolean trySearchAny, int limit) {
        Vector locations = new Vector();
        int searchType = 0;
        // Location type 2 maps to search type 1 and type 7 to 2. Every other type maps to 0.
        switch (type) {
            case 2:
                searchType = 1;
                break;
            case 7:
                searchType = 2;
                break;
            default:
        }

        // A non-zero numeric id is searched as its decimal string instead of the name.
        HLibString name = TalnolorConverter.toHLibString(searchLocation.getNumericId() != 0 ? String.valueOf(searchLocation.getNumericId()) : searchLocation.getName());
        // searchStart runs only when searchAny is skipped or returns false.
        if (!trySearchAny || !HLibNGramSearch.searchAny(name, searchType)) {
            HLibNGramSearch.searchStart(name, searchType);
        }
        // The search string is released once both search calls are done, before results are read.
        name.release();
        // Other negative limits give an empty result, since the loop below never runs.
        if (limit == -1) limit = 30; // max of 30 locations

        // The kernel value is used as the result count, capped by limit.
        int max = (int) Math.min(HLibNGramSearch.getSearchHandle(), limit);
        for (int i = 0; i < max; i++) {
            HLibLocation location = HLibNGramSearch.getResult(i);
            locations.add(TalnolorConverter.toLocation(location));
            // Each kernel location is disposed right after conversion.
            location.dispose();
        }
        return locations;
    }

    /**
     * @return the version strings of the offline data with unicode new-line
     */
    public static String getOfflineInfo() {
        // Stays empty unless USE_OFFLINE_DATA is "1". Kernel details are added only after init.
        String text = "";
        if (Talnolor.config.containsKey("USE_OFFLINE_DATA") && Talnolor.config.get("USE_OFFLINE_DATA").equals("1")) {
            text += "<b>" + Localizer.getText("CORE_OFFLINE_DATA") + "</b>" + "\n";

            if (OfflinePlanManager.initialized) {
                HLibString versionText = HLibTalnolorKernel.getVersion();
                if (versionText.isValid() && !versionText.isEmpty()) {
                    text += Localizer.getText("CORE_VERSION_KERNEL") + ":\nV" + TalnolorConverter.convertString(versionText);
                }
                text += "\n\n";
                text += Localizer.getText("CORE_PLAN_DIR") + ":\n" + planDir + "\n";

                boolean offlineStationsOnly = Talnolor.config.containsKey("USE_OFFLINE_STATIONS_ONLY") && Talnolor.config.get("USE_OFFLINE_STATIONS_ONLY").equals("1");
                if (offlineStationsOnly) {
                    text += "planb: " + getPlanbLength();
                }
                else {
                    // Per index, messages 0 to 3 are read as pools, schedule duration, data start
                    // and data end. Only non-empty ones are shown.
                    for (int i = 0; i < HLibTalnolorKernel.getLastError(); i++) {
                        text += "\n";
                        HLibString versionPools = HLibTalnolorKernel.getMessage(0, i);
                        if (versionPools.isValid() && !versionPools.isEmpty()) {
                            text += Localizer.getText("CORE_VERSION_POOLS") + ":\n" + TalnolorConverter.convertString(versionPools) + "\n";
                        }

                        HLibString versionScheduleDuration = HLibTalnolorKernel.getMessage(1, i);
                        if (versionScheduleDuration.isValid() && !versionScheduleDuration.isEmpty()) {
                            text += Localizer.getText("CORE_VERSION_SCHEDULE_DURATION") + ":\n" + TalnolorConverter.convertString(versionScheduleDuration) + "\n";
                        }

                        HLibString versionFrom = HLibTalnolorKernel.getMessage(2, i);
                        HLibString versionUntil = HLibTalnolorKernel.getMessage(3, i);
                        if (versionFrom.isValid() && !versionFrom.isEmpty() && versionUntil.isValid() && !versionUntil.isEmpty()) {
                            text += Localizer.getText("CORE_VERSION_DATA_RELEASE") + ":\n" + TalnolorConverter.convertString(versionFrom) + " - " + TalnolorConverter.convertString(versionUntil) + "\n";
                        }
                    }
                }
            }
        }
        return text;
    }

    /**
     * @return planb size in byte
     */
    private static long getPlanbLength() {
        // -2 before init, -1 if the size read failed.
        return planbLength;
    }

    /**
     * @param id numeric id of the wanted location
     * @param name name of the wanted location
     * @return null or location with correct name and id
     */
    public static Location2 findLocation(int id, String name) {
        Location2 result = null;
        // Returns null before init, for ids the kernel does not know, or on a name mismatch. name
        // must be non-null.
        if (initialized) {
            HLibLocation kernelLoc = new HLibLocation(id);
            if (kernelLoc.isValid() && name.equals(TalnolorConverter.convertString(kernelLoc.getName()))) {
                result = TalnolorConverter.toLocation(kernelLoc);
            }
        }
        return result;
    }

    /**
     * @return true if kernel is initialized
     */
    public static boolean isReady() {
        return initialized;
    }
}
