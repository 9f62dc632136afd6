/*
 * The app's activity and its static hub: it keeps the one instance, the loaded config table, and
 * the shared images and flags that other screens read. When no page is showing, onStartApp loads
 * icons and pushes a StartScreen. startup reports progress to the StartScreen it is given while it
 * checks data and app versions in the "firststart" record store, imports plan data, registers the
 * main pages by key and chooses the first page or dialog. openTrip routes a trip request either to
 * an online ConnectionRequest or to offline result screens, and showTrip builds and pushes those
 * screens. The has* and use* helpers read config, so initConfig or loadConfig must have run first.
 */
package de.talnolor.main;

import android.view.WindowManager;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.livemap.LiveMapManager;
import de.talnolor.android.livemap.MapScreen;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.BitmapHolder;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.Navigator;
import de.talnolor.ui.AlertDialogView;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.HomeScreen;
import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.LocationTracker;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.OfflinePlanManager;
import de.talnolor.ui.RecordStoreCache;
import de.talnolor.ui.ResultRequester;
import de.talnolor.ui.StartScreen;
import de.talnolor.ui.StationResolver;
import de.talnolor.ui.WaitPage;
import de.talnolor.ui.WebBugTracker;

import java.util.Hashtable;
import java.util.Vector;

public class Talnolor extends TalnolorActivity {
    /**
     * Set by onStartApp. initConfig, getAppVersion, tryOpenUrl and applyFullscreen dereference it,
     * so they need onStartApp to have run.
     */
    public static Talnolor instance;
    /**
     * Texts from the "config" resource, loaded once by initConfig or loadConfig and null before
     * that. Flags in it are the string "1", and the server checks only test whether a key is
     * present.
     */
    public static Hashtable config;
    /**
     * Loaded by onStartApp from /logo.png; null when loading throws.
     */
    public static BitmapHolder logoImage;
    /**
     * Loaded during startup, not in onStartApp. createBackCommand wraps whatever it holds, null
     * included.
     */
    public static BitmapHolder backImage;
    /**
     * Icon of the title row of a location list; loaded with logoImage, null when it is missing.
     */
    public static BitmapHolder headerIcon;
    /**
     * The app icon, shown in the first row of a connection overview; loaded with logoImage, null
     * when it is missing.
     */
    public static BitmapHolder appIcon;
    public static final int choiceH = Choice.HEIGHT;

    /*
     * Choice types of the commands that act on the selected row of a screen. They are all
     * Choice.SPECIAL: BasePanel keeps them out of the options menu, and ContentScreen offers them
     * in the list that a long click on a row opens, after it has selected that row.
     */

    /** RelationList: take over, update, delete and info of the selected relation. */
    public static final int ITEM = Choice.SPECIAL;

    /** FavoritesMenu: delete, mark, P2W call and info of the selected entry. */
    public static final int ITEM_TYPE = Choice.SPECIAL;

    /** ConnectionOverview: favorite, ticket, runs and export of the selected connection. */
    public static final int commandType = Choice.SPECIAL;

    /** PushSubscriptionsScreen: edit and delete of the selected subscription. */
    public static final int itemCommandType = Choice.SPECIAL;

    /** DepartureOverview: runs and train info of the selected departure. */
    public static final int TYPE_SPECIAL = Choice.SPECIAL;

    /**
     * LocationFinderView: edit and delete of the long-clicked stored station (its
     * ResultLongClickListener lists them the same way).
     */
    public static final int STYLE_ACCENT = Choice.SPECIAL;

    /** ConnectionDetailPage: train info of the selected section and the location detail. */
    public static final int defaultType = Choice.SPECIAL;

    /** RssChannelListScreen: subscribe and unsubscribe the selected channel. */
    public static final int okIcon = Choice.SPECIAL;

    /** TrainSearchResultsScreen: runs of the selected train. */
    public static final int okImage = Choice.SPECIAL;

    /** SyncController: delete the selected stored request. */
    public static final int DELETE_ICON = Choice.SPECIAL;

    /**
     * HttpLoader sends a POST body without caller headers as "text/plain;charset=UTF-8" when this
     * is set. The body itself is UTF-8 either way (StringUtils.encodeText).
     */
    public static boolean plainTextPost = true;

    /**
     * XML requests (LocationResponseParser) declare UTF-8 when this is set, ISO-8859-1 otherwise.
     * HttpLoader writes the body with StringUtils.encodeText, which is UTF-8.
     */
    public static boolean useUtf8 = true;

    /**
     * Set when the StartScreen reports a cancel after the plan import; startup goes on regardless.
     */
    private static boolean startFailed = false;
    public static boolean enabled = true;

    public Talnolor() {
    }

    @Override
    public void onStartApp() {
        instance = this;
        // Only a navigator with no current page triggers the icon loads and the StartScreen push.
        // When a page is already showing, the call only updates instance.
        if (Navigator.forActivity(this).getCurrentPage() == null) {
            // Each image has its own try, so a missing file nulls only that field and the other
            // images still load.
            try {
                logoImage = BitmapHolder.load("/logo.png");
            } catch (Exception ex) {
                logoImage = null;
            }
            try {
                headerIcon = BitmapHolder.load("/logo_header.png");
            } catch (Exception ex) {
                headerIcon = null;
            }
            try {
                appIcon = BitmapHolder.load("/icon.png");
            } catch (Exception ex) {
                appIcon = null;
            }
            ItemRow.initLayout();
            // The StartScreen is pushed under the key "start", the same key openTrip uses when it
            // pushes a StartScreen.
            AppHelper.pushPageWithKey(new StartScreen(), null, "start", 12);
        }
    }

    public static BasePanel getConnectionScreen() {
        // Returns a new screen on every call. startup relies on this to tell by identity whether
        // consumeIntentPage returned a different page.
        return new ConnectionRequestScreen();
    }

    public static String getConnectionName() {
        return "connection";
    }

    public static void initConfig() {
        // The table loads only once, but UrlConfig.init runs on every call and wraps instance, so
        // instance must already be set.
        if (config == null) {
            config = Localizer.loadTexts("config");
        }
        UrlConfig.init(new ContextHolder(instance));
    }
    public static void loadConfig(ContextHolder activity) {
        // Same as initConfig, but uses the caller's context, so it works before instance exists.
        if (config == null) {
            config = Localizer.loadTexts(activity, "config");
        }
        UrlConfig.init(activity);
    }

    public static void startup(StartScreen m) {

        // Start of the splash timer: the wait near the end stretches startup to about three
        // seconds in total.
        long startTime = System.currentTimeMillis();
        m.setProgress(0);
        m.setProgress(10);
        AppHelper.migrateDatabase();

        initConfig();
        TalnolorDateTime.initOffsets();
        // Without DATA_VERSION in config, startup shows error 306 and does nothing else, because
        // all the remaining work sits in the else branch.
        String checkDataVersion = (String) config.get("DATA_VERSION");
        if (checkDataVersion == null) {
            AppHelper.showScreen(new MessageDialog("ERROR", "Startup Error 306 (DATA_VERSION)", new RequestCallback(null, null, 7), 0));
        } else {

            // Daten-Version prüfen
            if (!checkDataVersion.equals("4")) {
                // Stores are wiped only when config's DATA_VERSION is other than "4" and the
                // recorded one is missing or differs. For example, config "5" over a recorded "4"
                // wipes, while config "4" never wipes here. The value is recorded again below, so
                // a wipe happens once per change.
                RecordStoreCache firstStart = RecordStoreCache.open("firststart");
                if (firstStart.getString("DATA_VERSION") == null
                        || !firstStart.getString("DATA_VERSION").equals(checkDataVersion)) {

                    RecordStoreCache.deleteAll();
                }
            }

            m.setProgress(20);

            try {
                backImage = BitmapHolder.load("/back.png");
            } catch (Exception ex) {
                backImage = null;
            }

            m.setProgress(30);

            if (config.containsKey("WEBBUG_USE_GA") && config.get("WEBBUG_USE_GA").equals("1")) {
                WebBugTracker.startTracking(activity);
            }

            // Opened again after a possible deleteAll; the current DATA_VERSION is then recorded
            // for the next start's comparison.
            RecordStoreCache firstStart = RecordStoreCache.open("firststart");
            firstStart.put("DATA_VERSION", checkDataVersion);

            boolean firstRunAfterUpdate = false;

            // A recorded "version" that is missing or differs from the manifest version marks the
            // first run after an update. In that case the "i18n" and "MyCalendar" stores are
            // dropped, the new version is recorded, and firstRunAfterUpdate later enables the
            // welcome dialog.
            String currentVersion = firstStart.getString("version");
            if (currentVersion == null || !(currentVersion.equals(getAppVersion()))) {
                firstRunAfterUpdate = true;
                RecordStoreCache.delete("i18n");
                RecordStoreCache.delete("MyCalendar");

                firstStart = RecordStoreCache.open("firststart");
                firstStart.put("version", getAppVersion());

                ignore("");
                TalnolorDateTime.initOffsets();
                OfflinePlanManager.hasIncludedPlan();
                WebBugTracker.sendWebBug(0);
            }

            if (config.containsKey("UPDATE_JAD") || getUpdateVersion().equals("")) {
            } else {
                ignore("");
            }

            ItemRow.initLayout();

            // Resources must already be loaded or be loadable from the default locale; otherwise
            // an error dialog ends startup here.
            if (!Localizer.isLoaded() && !Localizer.loadDefaultLocale()) {
                AppHelper.showScreen(new MessageDialog("ERROR", "Can't load resources", new RequestCallback(null, null, 7), 0));
            } else {

                m.setProgress(40);
                OnlineLogSender.start3();

                // StationStore is built only while the "firststart" marker is absent. The marker
                // is written further down, so this happens only on runs before it exists.
                if (!firstStart.contains("firststart")) {
                    new StationStore();
                }

                m.setProgress(50);

                String newPlan = null;

                String planVersion = null;

                // The plan import runs only when a /stamp resource exists and its text differs
                // from the recorded "stamp", which is updated before importing.
                byte[] planVersionBytes = Localizer.readResource("/stamp");
                if (planVersionBytes != null) {
                    planVersion = StringUtils.decodeText(planVersionBytes);
                }

                String cachedVersion = firstStart.getString("stamp");
                if (planVersion != null && (cachedVersion == null || !planVersion.equals(cachedVersion))) {
                    firstStart.put("stamp", planVersion);
                    newPlan = "/plandata";

                    // Imports /plandata and /plandata1, then /plandata2, /plandata3 and so on
                    // while each import returns true. The result for /plandata1 does not stop the
                    // sequence.
                    RelationList.importRelation(newPlan);

                    int i = 1;

                    m.setProgress(55);
                    i++;

                    RelationList.importRelation("/plandata1");
                    m.setProgress(60);

                    boolean loadMaps = RelationList.importRelation("/plandata" + i);
                    while (loadMaps) {
                        // Progress creeps toward 70 through integer division: i = 2 gives 65, 3
                        // gives 67, 4 gives 68 and 10 gives 69, and above 10 it reaches 70.
                        m.setProgress(70 - 10 / i);

                        i++;
                        loadMaps = RelationList.importRelation("/plandata" + i);
                    }
                }
                if (config.containsKey("USE_OFFLINE_DATA") && ((String) config.get("USE_OFFLINE_DATA")).equals("1")) {
                    // With USE_OFFLINE_DATA set to "1", the offline kernel is started. A failure
                    // only shows a message, and startup continues.
                    boolean initSuccess = OfflinePlanManager.initKernel();
                    if (!initSuccess) {
                        AppHelper.showMessageOnUi(Localizer.getText("CORE_PLAN_MISSING"), true);
                    }
                }
                // A cancel on the start screen does not abort startup; it is only recorded.
                if (m.isCancelled()) {
                    startFailed = true;
                }
                // The marker is written once, so the StationStore branch above runs only until it
                // exists.
                if (!firstStart.contains("firststart")) {
                    firstStart.put("firststart", "yes");

                    if (m.isCancelled()) {
                        ItemRow.setCaption(true);
                    }
                }

                m.setProgress(70);

                // Live map station data loads only when ACTIVATE_LINELIVEMAPS is "1", which also
                // chooses the departure page below.
                if (isLiveMapsActive()) {
                    LiveMapManager lmm = LiveMapManager.getInstance();
                    lmm.loadConfig("/livemapstations.csv", "/livemaprealgraph.csv");
                }

                // Registers the main pages under their keys before the first page is chosen. The
                // "departure" key gets a DepartureOverview when live maps are on and a
                // DepartureRequestForm otherwise.
                AppHelper.replacePage(new MainMenuScreen(), null, "main", 12);
                AppHelper.replacePage(new ConnectionRequestScreen(), null, "connection", 12);
                if(isLiveMapsActive()) {
                    AppHelper.replacePage(new DepartureOverview(null, null), null, "departure", 12);
                } else {
                    AppHelper.replacePage(new DepartureRequestForm(null), null, "departure", 12);
                }
                Location2 dummy = new Location2();
                dummy.setType(98);
                AppHelper.replacePage(new LocationMenuScreen(dummy, null), null, "location", 12);
                AppHelper.replacePage(new FavoritesMenu(0, 2, null), null, "favorites", 12);
                AppHelper.replacePage(new PushSubscriptionsScreen(null), null, "push", 12);
                AppHelper.replacePage(new RssChannelListScreen(null), null, "news", 12);
                AppHelper.replacePage(new HomeScreen(null), null, "home", 12);
                AppHelper.replacePage(new TrainSearchForm(null), null, "news", 12);

                m.setProgress(80);

                BasePanel cmdThread = getConnectionScreen();
                // consumeIntentPage returns either the screen it was given or another page. The
                // splash wait runs only in the first case.
                BasePanel cmdTarget = AppHelper.consumeIntentPage(cmdThread);

                m.setProgress(90);
                if (cmdThread == cmdTarget) {
                    try {
                        // The remaining splash time is 3000 ms minus the elapsed time, floored at
                        // 0, and split into ten sleeps that move progress from 90 to 99. After
                        // 1200 ms each sleep is 180 ms; after 3000 ms or more each is 0. Math.abs
                        // keeps the elapsed time positive if the clock moved back.
                        long splashTime = Math.max(0L, 3000L - Math.abs(System.currentTimeMillis() - startTime));
                        long progressSteps = splashTime / 10;
                        for (int i = 0; i < 10; i++) {
                            m.setProgress(i + 90);
                            Thread.sleep(progressSteps);
                        }

                        cmdTarget = cmdThread;
                    } catch (Exception e) {
                        // Any exception during the wait, an interruption included, still leads on
                        // to the connection screen.
                        cmdTarget = cmdThread;
                    }
                }

                m.setProgress(100);

                boolean showFirstWelcome = firstRunAfterUpdate;
                // The welcome dialog shows only after an update and only when its text is not
                // "---". Its callback leads on to the page chosen so far under the "connection"
                // key.
                if (showFirstWelcome && !Localizer.getText("TALNOLOR_INFO_FIRST").equals("---")) {
                    cmdTarget = new MessageDialog(Localizer.getText("CAP_INFO"), Localizer.getText("TALNOLOR_INFO_FIRST"), new RequestCallback(cmdTarget, null, getConnectionName(), 12), 0);
                }


                String info = firstStart.getString("starttext");
                String shownInfo = firstStart.getString("starttextshown");

                // The start text is shown once per distinct text, because "starttextshown" records
                // it. Its dialog wraps the current target, so after a welcome dialog the start
                // text comes first and then leads to the welcome.
                if (info != null && (shownInfo == null || !shownInfo.equals(info))) {
                    RequestCallback rc;
                    if (cmdTarget instanceof ScreenProvider) {
                        rc = new RequestCallback((ScreenProvider) cmdTarget);
                    } else {
                        rc = new RequestCallback(cmdTarget, null, getConnectionName(), 12);
                    }
                    cmdTarget = new MessageDialog(Localizer.getText("CAP_INFO"), info, rc, 0);
                    firstStart.put("starttextshown", info);
                }

                // Asks about an update only when an update version is known, differs from this one
                // and was not asked before. Recording it first means each version is asked once.
                // In this case the chosen target is not shown.
                if (!getUpdateVersion().equals("") && !getUpdateVersion().equals(getAppVersion()) && !getUpdateVersion().equals(getUpdateVersionAsked())) {
                    setUpdateVersionAsked(getUpdateVersion());
                    AppHelper.showScreen(new AlertDialogView(m, Localizer.getText("UPD_ASK_UPDATE") + " (" + getAppVersion() + "->" + getUpdateVersion() + ")", 0, Localizer.getText("CMD_YES"), Localizer.getText("CMD_NO")));
                } else {
                    if (cmdTarget != null) {
                        // ScreenProvider targets are shown directly. Pages are pushed under the
                        // key for their kind, and any other page under "intent".
                        if (cmdTarget instanceof ScreenProvider) {
                            AppHelper.showScreen((ScreenProvider) cmdTarget);
                        } else if (cmdTarget instanceof DepartureRequestForm
                                || cmdTarget instanceof DepartureOverview) {
                            AppHelper.pushPageWithKey(cmdTarget, null, "departure", 12);
                        } else if (cmdTarget instanceof ConnectionRequestScreen) {
                            AppHelper.pushPageWithKey(cmdTarget, null, "connection", 12);
                        } else if (cmdTarget instanceof PushSubscriptionsScreen) {
                            AppHelper.pushPageWithKey(cmdTarget, null, "push", 12);
                        } else if (cmdTarget instanceof MapScreen) {
                            AppHelper.pushPageWithKey(cmdTarget, null, "livemap", 12);
                        } else if (cmdTarget instanceof TrainSearchForm) {
                            AppHelper.pushPageWithKey(cmdTarget, null, "trainsearch", 12);
                        } else if (cmdTarget instanceof HomeScreen) {
                            AppHelper.pushPageWithKey(cmdTarget, null, "home", 12);
                        } else if (cmdTarget instanceof MainMenuScreen) {
                            AppHelper.pushPageWithKey(cmdTarget, null, "main", 12);
                        } else {
                            AppHelper.pushPageWithKey(cmdTarget, null, "intent", 12);
                        }
                    }
                }
            }
        }
    }

    public static void openTrip(TripRequest tripRequest, BasePanel parent) {
        // Same as the three-argument form with no wait page, so any offline result screen is built
        // there.
        openTrip(tripRequest, parent, null);
    }

    public static void openTrip(TripRequest tripRequest, BasePanel parent, WaitPage currentWaitPage) {
        TalnolorDateTime reqDate = tripRequest.getRequestTime();
        // A request without a time is checked against the relation data at the current time.
        if (reqDate == null) {
            reqDate = new TalnolorDateTime();
        }

        if(tripRequest.needsUpdate()) {
            tripRequest.setUpdated(true);
        }

        RelationList.selectRelation(tripRequest.getStartLocation(), tripRequest.getTargetLocation());

        // When offline data is usable and the app is either in RMS offline mode or has no network,
        // a StationResolver gets the first chance. If its start returns true, it has taken over
        // and openTrip ends.
        if (useOfflineData() && (isRmsOfflineMode() || !AppHelper.isOnline())) {
            StationResolver stationResolver = new StationResolver(tripRequest, parent);
            if (stationResolver.start()) {
                return;
            }
        }

        // && binds before ||, so the online branch runs in two cases. The first is not RMS mode,
        // offline data usable, online, and offline not requested. The second is RMS mode or
        // relation data not valid for the time, with no offline request possible. For example,
        // being online with offline data and a normal request satisfies the first case; being
        // offline with valid relation data and no RMS mode falls to the else branch.
        if (!isRmsOfflineMode() && (!useOfflineData() || AppHelper.isOnline()) && useOfflineData() && !tripRequest.isOfflineRequested()
                || (isRmsOfflineMode() || !RelationList.isValidFor(tripRequest, reqDate))
                && !OfflinePlanManager.isOfflineRequestPossible(tripRequest)) {
            // In RMS offline mode with offline data but no possible offline request, the user gets
            // the no-connections hint instead of a server request.
            if (isRmsOfflineMode() && useOfflineData() && !OfflinePlanManager.isOfflineRequestPossible(tripRequest)) {
                AppHelper.showScreen(
                        new MessageDialog(Localizer.getText("CAP_HINT"), Localizer.getText("CORE_NO_CONNECTIONS"), new RequestCallback(parent, null, 9), 0)
                );
            } else {

                if (!RelationList.isValidFor(tripRequest, reqDate)) {

                    TalnolorDateTime now = new TalnolorDateTime();
                    // When the relation data fails at the requested time but holds now, and now's
                    // getMinutes() is below the request's, a one-element Vector request is sent
                    // instead of the plain one.
                    if (now.getMinutes() < reqDate.getMinutes() && RelationList.isValidFor(tripRequest, now) && hasAnyServer()) {
                        Vector requestVec = new Vector();
                        requestVec.addElement(tripRequest);
                        new ConnectionRequest(currentWaitPage, requestVec, parent, 20, 2);
                        return;
                    }
                }
                // A server request needs a P2W or TALNOLOR server URL; otherwise a server error
                // hint is shown.
                if (hasAnyServer()) {
                    new ConnectionRequest(currentWaitPage, tripRequest, parent, 20);
                } else {
                    AppHelper.showScreen(
                            new MessageDialog(Localizer.getText("CAP_HINT"), Localizer.getText("TALNOLOR_SERVER_ERROR_1"), new RequestCallback(parent, null, 9), 0)
                    );
                }
            }

        } else {
            // This branch marks the request as not online and builds offline result screens.
            tripRequest.setOnline(false);
            // The forced-offline toast appears only when offline data is used for lack of network.
            // It does not appear in RMS mode or when offline was requested.
            if (!isRmsOfflineMode() && useOfflineData() && !AppHelper.isOnline() && !tripRequest.isOfflineRequested()) {
                AppHelper.showMessageOnUi(Localizer.getText("TOAST_FORCE_OFFLINE"), true);
            }
            if (currentWaitPage == null) {
                // Type 1 builds a departure overview, 0 a connection overview and 2 a train search
                // result screen, each on an offline MergedItemList. The wait page comes from
                // restartTimer, and any other type leaves it null.
                if (tripRequest.getType() == 1) {
                    MergedItemList provider = new MergedItemList(tripRequest, null, null, null);
                    provider.setOffline(true);
                    DepartureOverview dOverV = new DepartureOverview(provider, parent);
                    dOverV.loadTime(new TalnolorDateTime());
                    currentWaitPage = dOverV.restartTimer();
                } else if (tripRequest.getType() == 0) {
                    MergedItemList provider = new MergedItemList(tripRequest, null, null, null);
                    provider.setOffline(true);
                    ConnectionOverview cr = new ConnectionOverview(provider, parent);
                    cr.requestConnection(new TalnolorDateTime());
                    currentWaitPage = cr.restartTimer();

                } else if (tripRequest.getType() == 2) {
                    MergedItemList provider = new MergedItemList(tripRequest, null, null, null);
                    provider.setOffline(true);
                    TrainSearchResultsScreen searchScreen = new TrainSearchResultsScreen(provider, parent);
                    currentWaitPage = searchScreen.restartTimer();
                }
            }

            if (currentWaitPage != null) {
                // With a wait page, the StartScreen for the trip is started through it with the
                // CP2W_ASK_INET text. Without one, the StartScreen is pushed directly.
                currentWaitPage.start(Localizer.getText("CP2W_ASK_INET"), new StartScreen(tripRequest, parent, true), parent, true);
            } else {
                AppHelper.pushPageWithKey(new StartScreen(tripRequest, parent), null, "start", 12);
            }
        }
    }

    public static void showTrip(StartScreen startScreen, TripRequest tripRequest, BasePanel parent) {
        startScreen.setProgress(10);

        MergedItemList provider;
        // Requests that can be served offline get a ResultRequester and store a favorite only if
        // the trip has none. Others get a ChannelFeedManager and always store one.
        if (useOfflineData() && OfflinePlanManager.isOfflineRequestPossible(tripRequest)) {
            ResultRequester results = new ResultRequester(tripRequest);
            startScreen.setProgress(30);
            if (tripRequest.getFavorite() == null) {
                FavoritesMenu.storeFavorite(tripRequest);
            }
            startScreen.setProgress(50);
            provider = new MergedItemList(tripRequest, null, null, results);
        } else {
            ChannelFeedManager results;
            try {
                // Any Throwable while building the feed manager, errors included, becomes an error
                // dialog showing its message and ends showTrip.
                results = new ChannelFeedManager(tripRequest);
            } catch (Throwable t) {
                MessageDialog d = new MessageDialog(
                        Localizer.getText("CAP_ERROR"),
                        t.getMessage(),
                        new RequestCallback(parent, null, 9),
                        0
                );
                AppHelper.showScreen(d);
                return;
            }
            startScreen.setProgress(30);
            FavoritesMenu.storeFavorite(tripRequest);
            startScreen.setProgress(50);
            provider = new MergedItemList(tripRequest, null, results, null);
        }
        // Both kinds of provider are marked offline before the result screen is built.
        provider.setOffline(true);

        startScreen.setProgress(75);
        if (tripRequest.getType() == 0) {
            ConnectionOverview cOverC = new ConnectionOverview(provider, parent);
            provider.isReachable(tripRequest.getRequestTime());

            cOverC.requestConnection(tripRequest.getRequestTime());
            startScreen.setProgress(100);
            AppHelper.pushPageDefault(cOverC, parent, 7);
        } else if (tripRequest.getType() == 1) {
            DepartureOverview dOverV = new DepartureOverview(provider, parent);
            provider.isReachable(tripRequest.getRequestTime());
            dOverV.loadTime(tripRequest.getRequestTime());
            startScreen.setProgress(100);

            // A new departure overview over an active one is pushed under "departure" with
            // pushPage; otherwise it gets the default push. Request types other than 0, 1 and 2
            // push nothing and leave progress at 75.
            if (AppHelper.getActivePage(true) instanceof DepartureOverview) {
                AppHelper.pushPage(dOverV, null, "departure", 9, false);
            } else {
                AppHelper.pushPageDefault(dOverV, parent, 7);
            }
        } else if (tripRequest.getType() == 2) {
            TrainSearchResultsScreen searchScreen = new TrainSearchResultsScreen(provider, parent);
            provider.isReachable(tripRequest.getRequestTime());
            searchScreen.refreshView();
            startScreen.setProgress(100);
            AppHelper.pushPageDefault(searchScreen, parent, 7);
        }
    }

    @Override
    public void onPauseApp() {
        // Pausing closes the progress dialog, stops location tracking and resets state.
        AppHelper.dismissProgressDialog();
        LocationTracker.getInstance().stop();
        resetState();
    }

    @Override
    public void onShutdown(boolean unconditional) {
        // Either value of unconditional ends the activity through notifyShutdown.
        notifyShutdown();
    }

    public void shutdownApp() {
        onShutdown(true);
    }

    /**
     * Ends the activity, as notifyDestroyed ends a MIDlet. onShutdown calls it, so shutdownApp
     * quits the app.
     */
    public void notifyShutdown() {
        finish();
    }

    public static String getAppVersion() {
        // Reads the manifest value "MIDlet-Version", the same key fetchVersion reads from the JAD,
        // so the two compare directly. Needs instance to be set.
        return instance.getManifestValue("MIDlet-Version");
    }

    public static void addAndroidVersion(UrlBuilder ret) {
        // Adds the app version as androidversion, then the device details.
        ret.addParam("androidversion", getAppVersion());
        AppHelper.addDeviceInfo(ret);
    }

    public static String describeSegment(TimedItemList seg) {
        return "";
    }

    public static void ignore(String param0) {
    }

    public static String getUpdateVersion() {
        // Returns the empty string, which startup reads as no known update version.
        return "";
    }

    public static void setUpdateVersionAsked(String version) {
        RecordStoreCache firstStart = RecordStoreCache.open("firststart");
        firstStart.put("UpdateVersionAsked", version);
    }

    public static String getUpdateVersionAsked() {
        RecordStoreCache firstStart = RecordStoreCache.open("firststart");
        // A missing entry reads as "", so startup can compare it without a null check.
        String cached = firstStart.getString("UpdateVersionAsked");
        return cached == null ? "" : cached;
    }

    /**
     * Loads the JAD file named by UPDATE_JAD and returns the version in its "MIDlet-Version:"
     * line, or "" when there is none. The download reports to the listener.
     */
    public static String fetchVersion(ValueListener listener) throws NetworkException {
        byte[] jad = HttpLoader.fetch((String) config.get("UPDATE_JAD"), listener);
        // Lines are split on the delimiter \r\n. The first line with the "MIDlet-Version:" prefix
        // wins and is trimmed after the prefix, so "MIDlet-Version:  X " gives "X". A null split
        // result or no match gives "".
        String[] lines = StringUtils.split(StringUtils.bytesToString(jad), "\r\n");
        for (int i = 0; lines != null && i < lines.length; i++) {
            if (lines[i].startsWith("MIDlet-Version:")) {
                return lines[i].substring("MIDlet-Version:".length()).trim();
            }
        }
        return "";
    }

    /**
     * Checks the UPDATE_JAD version before a sync. Returns false, so the sync stops, only when the
     * published version differs from this one; the user is then asked to update as at startup. A
     * failed or empty check lets the sync go on.
     */
    public static boolean checkJadUpdate(TextInputListener progress) {
        String version;
        try {
            version = fetchVersion(progress);
        } catch (NetworkException e) {
            return true;
        }
        if (version.equals("") || version.equals(getAppVersion())) {
            return true;
        }
        // Unlike startup, this does not record the asked version, so every check that finds a
        // different version asks again.
        AppHelper.showScreen(new AlertDialogView(new StartScreen(), Localizer.getText("UPD_ASK_UPDATE")
                + " (" + getAppVersion() + "->" + version + ")", 0, Localizer.getText("CMD_YES"),
                Localizer.getText("CMD_NO")));
        return false;
    }

    public static boolean isReady(ContextHolder context) {
        // Answers true for any context.
        return true;
    }

    public static void setModus(boolean offlineModus) {
        // Writes "modus" as "1" or "0" into "firststart". isRmsOfflineMode reads the separate
        // "rmsonoffmode" store.
        RecordStoreCache rms = RecordStoreCache.open("firststart");
        if (offlineModus) {
            rms.put("modus", "1");
        } else {
            rms.put("modus", "0");
        }
    }

    public static ItemRow createBackCommand() {
        // Builds a new row on each call, using the backImage loaded during startup and tagged
        // "back".
        ItemRow backCmd = new ItemRow(new MultiImage(backImage), Localizer.getText("CMD_BACK"));
        backCmd.setStyle("TA_BACK");
        backCmd.setTag("back");
        return backCmd;
    }

    public static boolean hasTrServer() {
        // The server checks test only whether the key is present, so a key with an empty value
        // still counts.
        return config.containsKey("URL_TR_SERVER");
    }

    public static boolean hasFwServer() {
        return config.containsKey("URL_FW_SERVER");
    }

    public static boolean hasLocationServer() {
        return config.containsKey("URL_LOCATION_SERVER");
    }

    public static boolean hasPoiServer() {
        return config.containsKey("URL_POI_SERVER");
    }

    public static boolean hasTicketServer() {
        return config.containsKey("URL_TICKET_SERVER");
    }

    public static boolean hasRealtimeServer() {
        return config.containsKey("URL_REALTIME_SERVER");
    }

    public static boolean hasEzServer() {
        return config.containsKey("URL_EZ_SERVER");
    }

    public static boolean hasAbfahrtstafelServer() {
        return config.containsKey("URL_ABFAHRTSTAFEL_SERVER");
    }

    public static boolean hasP2wServer() {
        return config.containsKey("URL_P2W_SERVER");
    }

    public static boolean hasTalnolorServer() {
        return config.containsKey("URL_TALNOLOR_SERVER");
    }

    /**
     * Without a P2W or TALNOLOR server URL, openTrip shows a server error instead of requesting.
     */
    public static boolean hasAnyServer() {
        return hasP2wServer() || hasTalnolorServer();
    }

    public static boolean tryOpenUrl(String url) {
        return instance.openUrl(url);
    }

    public static boolean useOfflineData() {
        // Needs USE_OFFLINE_DATA equal to "1" and a ready plan manager. The config checks
        // short-circuit first, so isReady is asked only when the flag is set.
        return config.containsKey("USE_OFFLINE_DATA") && ((String) config.get("USE_OFFLINE_DATA")).equals("1") && OfflinePlanManager.isReady();
    }

    public static boolean isRmsOfflineMode() {
        // Reads the store on each call. Only the value "1" together with a ready plan manager
        // means RMS offline mode.
        RecordStoreCache c = RecordStoreCache.open("rmsonoffmode");
        String onOffMode = c.getString("rmsonoffmode");
        return onOffMode != null && onOffMode.equals("1") && OfflinePlanManager.isReady();
    }
    public static boolean hasBicycleKey() {
        return config.containsKey("URL_TALNOLOR_KEY_BICYCLE");
    }

    /**
     * Shows the activity window with or without the status bar.
     */
    public static void applyFullscreen(boolean fullscreen) {
        if (fullscreen) {
            instance.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            instance.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static boolean isLiveMapsActive() {
        Object liveMapVisible = config.get("ACTIVATE_LINELIVEMAPS");
        // A missing key gives null, which "1".equals answers false without throwing.
        return "1".equals(liveMapVisible);
    }

}
