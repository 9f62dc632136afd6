/*
 * Runs a trip, departure or train-search request in stages for a form panel. A constructor picks
 * or builds a wait page and hands this object to it; run() then resolves locations, may fetch a
 * P2W result and store it through SyncController, may run a sync, queries the TALNOLOR server and
 * finally pushes a result page or an info dialog. When a location needs a user choice, run() stops
 * and the choice arrives in onLocationSelected, which writes it into the shared request Vector and
 * starts a fresh instance on that same Vector. The static helpers build TALNOLOR URLs from
 * numbered config keys and sort replies by data size and page count, returning null for rejected
 * replies. After each blocking step run() checks progress.isEnabled() and stops when it is true.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.OfflinePlanManager;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.ui.RecordStoreCache;
import de.talnolor.ui.WaitPage;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Drives one or more trip, departure or train-search requests. The steps are: confirmation,
 * location resolution, optional P2W fetch stored for sync, TALNOLOR query, and the resulting screen.
 */
public final class ConnectionRequest implements RequestListener, LocationPickListener, Runnable {
    /**
     * Panel the flow starts from. It is the parent for pushed pages, the form told about resolved
     * locations, and it is handed on to every restarted instance.
     */
    private BasePanel context;
    /**
     * TripRequest elements. A size of one enables location resolution, favorites, the P2W fetch
     * and the TALNOLOR query. The same Vector object is passed to restarted instances, so station
     * changes written into its requests carry over.
     */
    private Vector requests;
    /**
     * Only the value 20 enables the TALNOLOR and EZ branches in run() and the RelationList skip of
     * the P2W fetch. Any non-zero value is also sent as the optional OTH parameter of the P2W
     * URLs.
     */
    private int requestType;
    /**
     * True for instances started after a station reset, and kept through location-pick restarts. A
     * second reset-worthy error then shows a dialog instead of restarting again.
     */
    private boolean retried;
    /**
     * Key read from AppHelper when the instance is built. It is passed to pushed pages and
     * callbacks.
     */
    private String sessionId;
    /**
     * Sent as URL_P2W_KEY_SPMO in both P2W URLs. The single-request constructor fixes it at 1.
     */
    private int spmode;
    /**
     * Wait page or dialog that run() reports to through setSelection, setMode, setTitle and reset.
     * startRequest replaces whatever a constructor put here.
     */
    private TextInputListener progress;
    private String productFilter;

    /**
     * Wraps one request in a new Vector, fixes spmode at 1 and takes the product string of that
     * request. The page may be null, in which case startRequest may build one.
     */
    public ConnectionRequest(WaitPage page, TripRequest request, BasePanel basePanel, int i) {
        this.retried = false;
        this.sessionId = AppHelper.getCurrentKey();
        this.context = basePanel;
        this.productFilter = request.getProducts();
        this.requestType = i;
        this.spmode = 1;
        this.progress = page;
        this.requests = new Vector();
        this.requests.addElement(request);
        startRequest(page);
    }

    /**
     * Core constructor for an existing Vector. z becomes the retried flag, so callers restarting
     * after a station reset pass true here.
     */
    private ConnectionRequest(WaitPage page, Vector vector, BasePanel basePanel, int i, int i2, boolean z) {
        this.retried = false;
        this.sessionId = AppHelper.getCurrentKey();
        this.context = basePanel;
        this.requests = vector;
        this.requestType = i;
        this.spmode = i2;
        this.retried = z;
        startRequest(page);
    }

    /**
     * Same as the page-taking constructor with no page, so startRequest builds a screen or a
     * dialog.
     */
    public ConnectionRequest(TripRequest request, BasePanel basePanel, int i) {
        this(null, request, basePanel, i);
    }

    public ConnectionRequest(WaitPage page, Vector vector, BasePanel basePanel, int i, int i2) {
        this(page, vector, basePanel, i, i2, false);
    }

    /**
     * Restarts from run() and onLocationSelected use this form to carry the retried flag without a
     * wait page.
     */
    private ConnectionRequest(Vector vector, BasePanel basePanel, int i, int i2, boolean z) {
        this(null, vector, basePanel, i, i2, z);
    }

    /**
     * Public entry for several requests, or for one request without a page; retried starts as
     * false.
     */
    public ConnectionRequest(Vector vector, BasePanel basePanel, int i, int i2) {
        this(null, vector, basePanel, i, i2, false);
    }

    /**
     * Picks the object that becomes progress, then starts it with the localized question text and
     * this instance as its listener and runnable.
     */
    private void startRequest(WaitPage waitPage) {
        // A single request of any server type other than 1 that comes without a page gets its
        // result screen built up front, with an empty MergedItemList; that screen's restartTimer()
        // supplies the wait page. Departures load the current time, connections request the
        // current time, and train searches take no time. Any other type leaves waitPage null.
        if (this.requests.size() == 1 && ((TripRequest) this.requests.firstElement()).getServerType() != 1 && waitPage == null) {
            TripRequest tripRequest = (TripRequest) this.requests.firstElement();
            if (tripRequest.getType() == 1) {
                MergedItemList mergedItemList = new MergedItemList(tripRequest, null, null, null);
                DepartureOverview departureOverview = new DepartureOverview(mergedItemList, this.context);
                departureOverview.loadTime(new TalnolorDateTime());
                waitPage = departureOverview.restartTimer();
            } else if (tripRequest.getType() == 0) {
                MergedItemList mergedItemList2 = new MergedItemList(tripRequest, null, null, null);
                ConnectionOverview connectionOverview = new ConnectionOverview(mergedItemList2, this.context);
                connectionOverview.requestConnection(new TalnolorDateTime());
                waitPage = connectionOverview.restartTimer();
            } else if (tripRequest.getType() == 2) {
                MergedItemList mergedItemList3 = new MergedItemList(tripRequest, null, null, null);
                waitPage = new TrainSearchResultsScreen(mergedItemList3, this.context).restartTimer();
            }
        }
        // A wait page is started in place; without one a ProgressRequestDialog with mode 1 is
        // shown as its own screen. Either way it becomes progress.
        if (waitPage != null) {
            this.progress = waitPage;
            waitPage.start(Localizer.getText("CP2W_ASK_INET"), this, this.context, true);
        } else {
            this.progress = new ProgressRequestDialog(Localizer.getText("CP2W_ASK_INET"), this, this, 1);
            AppHelper.showScreen((ScreenProvider) this.progress);
        }
    }

    /**
     * Main flow. It resolves and stores locations, runs the optional P2W fetch, the sync and the
     * TALNOLOR query, then shows the outcome. Every early return leaves the screen to a dialog, a
     * list screen, a restarted instance or the progress object.
     */
    @Override
    public final void run() {
        String url = null;
        TripRequest tripRequest = null;
        // tripRequest is set only here, so every later step that tests it for null is limited to
        // single requests.
        if (this.requests.size() == 1) {
            tripRequest = (TripRequest) this.requests.firstElement();
            this.progress.setSelection(3);
            // True means a location is still open: a list screen, an error dialog or the progress
            // flag stopped resolution. The flow resumes through onLocationSelected, which builds a
            // new instance.
            if (resolveLocations(tripRequest)) {
                return;
            }
            // Resolved requests become favorites unless they name a train or use the
            // "-DummyStart-" placeholder start.
            if (tripRequest.getTrainName() == null && !tripRequest.getStartLocation().getName().equals("-DummyStart-")) {
                FavoritesMenu.storeFavorite(tripRequest);
            }
        } else {
            // With several requests the selection gets the request count instead of step 3, and no
            // location is resolved.
            this.progress.setSelection(this.requests.size());
        }
        if (this.progress.isEnabled()) {
            return;
        }
        // synced records that SyncController already holds the start/target pair. validUntil is
        // the latest P2W validity time seen, and stays null when no P2W reply was stored.
        boolean synced = false;
        TalnolorDateTime validUntil = null;
        int quality = Integer.MAX_VALUE;
        // Entered only for a single request, because tripRequest is null otherwise. It also needs
        // a P2W server, a server type other than 0 and a refreshable request.
        if (Talnolor.hasP2wServer() && tripRequest != null && tripRequest.getServerType() != 0 && tripRequest.isRefreshable()) {
            Enumeration elements = this.requests.elements();
            while (elements.hasMoreElements()) {
                this.progress.setSelection(4);
                tripRequest = (TripRequest) elements.nextElement();
                // A request is fetched only if all of these hold. It is not a type 0 request that
                // OfflinePlanManager can serve offline. RelationList is not valid at its time
                // while requestType is 20. Type 0 needs a P2W server and type 1 needs an
                // Abfahrtstafel server.
                if ((!OfflinePlanManager.isOfflineRequestPossible(tripRequest) || tripRequest.getType() != 0)
                        && (!RelationList.isValidFor(tripRequest, tripRequest.getRequestTime()) || this.requestType != 20)
                        && (tripRequest.getType() != 0 || Talnolor.hasP2wServer())
                        && (tripRequest.getType() != 1 || Talnolor.hasAbfahrtstafelServer())) {
                    // A pair already stored in SyncController is not fetched again; it only marks
                    // that the sync step further down should run.
                    if (SyncController.hasRequest(tripRequest.getStartLocation().getName(), tripRequest.getTargetLocation().getName())) {
                        synced = true;
                    } else if (!tripRequest.isSotRequest()) {
                        UrlBuilder urlBuilder = buildP2wUrl(tripRequest);
                        if (this.progress.isEnabled()) {
                            return;
                        }
                        // Modes 1, 2 and 3 mark the fetch, parse and evaluate steps, each followed
                        // by the progress check.
                        this.progress.setMode(1);
                        byte[] fetch;
                        try {
                            // A network failure shows the exception's own error dialog, unless
                            // progress.isEnabled() is already true; either way run() ends.
                            fetch = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(urlBuilder.buildUrl()), this.progress);
                        } catch (NetworkException e) {
                            if (!this.progress.isEnabled()) {
                                AppHelper.showScreen(e.buildErrorDialog(this, 1));
                            }
                            return;
                        }
                        if (this.progress.isEnabled()) {
                            return;
                        }
                        this.progress.setMode(2);
                        // A null table is treated like a reply without time and url, so the error
                        // branch below handles it.
                        Hashtable parseProperties = StringUtils.parseProperties(fetch);
                        boolean valid;
                        TalnolorDateTime talnolorDateTime;
                        if (parseProperties == null) {
                            valid = false;
                            talnolorDateTime = null;
                        } else {
                            // starttext is saved to the "firststart" record store before validity
                            // is judged, so even a rejected reply can update it.
                            if (parseProperties.containsKey("starttext")) {
                                RecordStoreCache.open("firststart").put("starttext", (String) parseProperties.get("starttext"));
                            }
                            // A reply counts as valid only with both time and url; any other key
                            // alone is not enough.
                            if (parseProperties.containsKey("time") && parseProperties.containsKey("url")) {
                                String time = (String) parseProperties.get("time");
                                url = (String) parseProperties.get("url");
                                talnolorDateTime = parseTimeOffset(time);
                                // A non-numeric q is ignored. quality keeps the smallest value
                                // seen and starts at Integer.MAX_VALUE.
                                if (parseProperties.containsKey("q")) {
                                    try {
                                        quality = Math.min(quality, Integer.parseInt((String) parseProperties.get("q")));
                                    } catch (Exception e) {
                                    }
                                }
                                valid = true;
                            } else {
                                valid = false;
                                talnolorDateTime = null;
                            }
                        }
                        if (this.progress.isEnabled()) {
                            return;
                        }
                        this.progress.setMode(3);
                        // Builds the error text in layers: the generic server message, then either
                        // a localized text for the error code or text taken from an HTML body,
                        // then an optional errortext line.
                        if (!valid) {
                            String caption = Localizer.getText("CP2W_CAP_ERR_HTTP");
                            String message = Localizer.getText("CP2W_ERR_SRV");
                            if (parseProperties != null && parseProperties.containsKey("error")) {
                                // Code 5 on a first attempt triggers a station reset. Any other
                                // non-zero code n selects the key "TALNOLOR_SERVER_ERROR_" + n, so
                                // 3 gives "TALNOLOR_SERVER_ERROR_3". Code 0 keeps the generic
                                // message.
                                int parseInt = Integer.parseInt((String) parseProperties.get("error"));
                                if (parseInt == 5 && !this.retried) {
                                    if (this.requests.size() == 1) {
                                        // Drop the stored stations and retry with the plain names
                                        Location2 location2 = new Location2(tripRequest.getStartLocation().getName());
                                        location2.setActive(true);
                                        StationStore.deleteStation(tripRequest.getStartLocation());
                                        // Connections also get a fresh target and, if set, a fresh
                                        // via of type 1. Departures instead mark the new start as
                                        // type 1 and replace only the first possible destination.
                                        if (tripRequest.getType() == 0) {
                                            Location2 location22 = new Location2(tripRequest.getTargetLocation().getName());
                                            location22.setActive(true);
                                            StationStore.deleteStation(tripRequest.getTargetLocation());
                                            tripRequest.setTargetLocation(location22);
                                            if (tripRequest.getViaLocation() != null) {
                                                Location2 location23 = new Location2(tripRequest.getViaLocation().getName());
                                                location23.setActive(true);
                                                location23.setType(1);
                                                StationStore.deleteStation(tripRequest.getViaLocation());
                                                tripRequest.setViaLocation(location23);
                                            }
                                        } else {
                                            location2.setType(1);
                                            if (tripRequest.getPossibleDestinations() != null && tripRequest.getPossibleDestinations()[0] != null) {
                                                Location2 location24 = new Location2(tripRequest.getPossibleDestinations()[0].getName());
                                                location24.setType(1);
                                                location24.setActive(true);
                                                StationStore.deleteStation(tripRequest.getPossibleDestinations()[0]);
                                                tripRequest.setPossibleDestinations(new Location2[]{location24});
                                            }
                                        }
                                        tripRequest.setStartLocation(location2);
                                        // The restart keeps the current wait page when progress is
                                        // one, otherwise it opens a new dialog. retried is true,
                                        // so a second code 5 falls through to the dialog.
                                        if (this.progress instanceof WaitPage) {
                                            new ConnectionRequest((WaitPage) this.progress, this.requests, this.context, this.requestType, this.spmode, true);
                                            return;
                                        }
                                        new ConnectionRequest(this.requests, this.context, this.requestType, this.spmode, true);
                                        return;
                                    }
                                    // With several requests, code 5 skips this request: no dialog,
                                    // nothing stored, and validUntil is unchanged.
                                    continue;
                                }
                                if (parseInt != 0) {
                                    message = Localizer.getText("TALNOLOR_SERVER_ERROR_" + parseInt);
                                }
                            } else if (fetch != null) {
                                String text = StringUtils.decodeText(fetch);
                                String upperText = text.toUpperCase();
                                int titleStart = upperText.indexOf("<TITLE>");
                                int titleEnd = upperText.indexOf("</TITLE>");
                                if (titleStart >= 0 && titleEnd >= titleStart) {
                                    message = Localizer.getText("CP2W_ERR_HTTP") + " " + text.substring(titleStart + 7, titleEnd);
                                } else {
                                    // Without a title, the text after "<!DOCTYPE " up to "PUBLIC"
                                    // is used, so "<!DOCTYPE HTML PUBLIC" yields "HTML ". The
                                    // doctypeStart >= 0 test matters because indexOf with -1 would
                                    // search from the start.
                                    int doctypeStart = upperText.indexOf("<!DOCTYPE ");
                                    int publicStart = upperText.indexOf("PUBLIC", doctypeStart);
                                    if (doctypeStart >= 0 && publicStart >= doctypeStart) {
                                        message = Localizer.getText("CP2W_ERR_HTTP") + " " + text.substring(doctypeStart + 10, publicStart);
                                    }
                                }
                            }
                            // An errortext from the server is added on its own line under the
                            // chosen message.
                            String fullMessage = parseProperties != null && parseProperties.containsKey("errortext")
                                    ? message + "\n" + (String) parseProperties.get("errortext") : message;
                            AppHelper.showScreen((ScreenProvider) new MessageDialog(caption, fullMessage, this, 1));
                            return;
                        }
                        // SyncController stores this reply with its own time, before the running
                        // maximum is applied.
                        addResultParams(tripRequest, url, talnolorDateTime);
                        // validUntil keeps the later of the two times. With 12:00 stored, a new
                        // 11:30 leaves 12:00, while a new 12:30 replaces it.
                        if (validUntil != null && talnolorDateTime.getMillis() <= validUntil.getMillis()) {
                            talnolorDateTime = validUntil;
                        }
                        this.progress.reset();
                        validUntil = talnolorDateTime;
                    }
                }
            }
        }
        // A train search hands the rest of the work, including result display, to
        // TrainSearchResultsScreen with the current progress, so no later step runs.
        if (tripRequest != null && tripRequest.getType() == 2) {
            MergedItemList mergedItemList2 = new MergedItemList(tripRequest, null, null, null);
            new TrainSearchResultsScreen(mergedItemList2, this.context).loadSearchResults(this.progress, tripRequest.getRequestTime(), this.context);
            return;
        }
        // From here on, tripRequest stays set only for a single request with a request time. This
        // gates the title hint, sync, channel feed and TALNOLOR steps below.
        if (this.requests.size() != 1 || tripRequest.getRequestTime() == null) {
            tripRequest = null;
        }
        // For server type 2, the title shows the P2W validity time between two localized parts.
        if (this.requests.size() == 1 && validUntil != null && tripRequest != null && tripRequest.getServerType() == 2) {
            this.progress.setTitle(Localizer.getText("CONN_REQ_HINT_P2W_1") + " " + validUntil.toDisplayString() + " " + Localizer.getText("CONN_REQ_HINT_P2W_2"));
        }
        StringBuffer stringBuffer = null;
        // The sync runs only when the pair was found already stored in the P2W loop, which needs a
        // request with a time and a server type other than 0.
        if (synced && Talnolor.hasP2wServer() && tripRequest != null && tripRequest.getServerType() != 0) {
            stringBuffer = new StringBuffer();
            // runSync fills stringBuffer with text that may be shown at the end; false ends run()
            // here.
            if (!SyncController.runSync(this.progress, this.context, tripRequest, stringBuffer)) {
                return;
            }
            // If the sync left the pair stored, a type 2 request shows the stored time string in
            // the title, using the same two localized parts.
            if (SyncController.hasRequest(tripRequest.getStartLocation().getName(), tripRequest.getTargetLocation().getName()) && tripRequest.getServerType() == 2) {
                String syncTime = SyncController.getRequestTime(tripRequest.getStartLocation().getName(), tripRequest.getTargetLocation().getName());
                this.progress.setTitle(Localizer.getText("CONN_REQ_HINT_P2W_1") + " " + syncTime + " " + Localizer.getText("CONN_REQ_HINT_P2W_2"));
            }
        }
        ChannelFeedManager channelFeedManager = null;
        // Time for the query and the channel feed: the request time for single requests, otherwise
        // now.
        TalnolorDateTime requestTime = new TalnolorDateTime();
        if (tripRequest != null) {
            requestTime = tripRequest.getRequestTime();
            if (requestTime == null) {
                requestTime = new TalnolorDateTime();
            }
            // The channel feed is built only where RelationList covers this request and time. Any
            // throwable is swallowed, so results still show, just without a feed.
            if (RelationList.isValidFor(tripRequest, requestTime)) {
                try {
                    channelFeedManager = new ChannelFeedManager(tripRequest);
                } catch (Throwable th) {
                }
            }
        }
        // Server type 1 skips both server paths, as do several requests or a missing request time,
        // because tripRequest is null then; these cases go to the final section.
        if (tripRequest != null && tripRequest.getServerType() != 1) {
            // The TALNOLOR query runs only for connection requests with requestType 20.
            if (Talnolor.hasTalnolorServer() && this.requestType == 20 && tripRequest.getType() == 0) {
                ResourceReader requestConnections = requestConnections(this.progress, tripRequest, this.context, this.sessionId, requestTime);
                // requestConnections passes back a (100, 8) reply only when no vn parameter is
                // set. A first attempt resets the stations and restarts; a repeat shows the data
                // size and page count in an error dialog.
                if (requestConnections != null && requestConnections.getDataSize() == 100 && requestConnections.getPageCount() == 8) {
                    if (this.retried) {
                        AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                                Localizer.getText("TALNOLOR_SERVER_ERROR") + " (" + requestConnections.getDataSize() + " " + requestConnections.getPageCount() + ")",
                                new RequestCallback(this.context, null, this.sessionId, 9), 0));
                        return;
                    }
                    // Connection form of the same reset used for P2W code 5: fresh active
                    // locations made from the old names, stored stations deleted, and the via
                    // typed as 1.
                    Location2 location29 = new Location2(tripRequest.getStartLocation().getName());
                    location29.setActive(true);
                    StationStore.deleteStation(tripRequest.getStartLocation());
                    Location2 location210 = new Location2(tripRequest.getTargetLocation().getName());
                    location210.setActive(true);
                    StationStore.deleteStation(tripRequest.getTargetLocation());
                    tripRequest.setTargetLocation(location210);
                    if (tripRequest.getViaLocation() != null) {
                        Location2 location211 = new Location2(tripRequest.getViaLocation().getName());
                        location211.setActive(true);
                        location211.setType(1);
                        StationStore.deleteStation(tripRequest.getViaLocation());
                        tripRequest.setViaLocation(location211);
                    }
                    tripRequest.setStartLocation(location29);
                    if (this.progress instanceof WaitPage) {
                        new ConnectionRequest((WaitPage) this.progress, this.requests, this.context, this.requestType, this.spmode, true);
                        return;
                    }
                    new ConnectionRequest(this.requests, this.context, this.requestType, this.spmode, true);
                    return;
                }
                // Any other non-null reply that is not page count 895 is taken as a connection
                // list.
                if (requestConnections != null && requestConnections.getPageCount() != 895) {
                    if (tripRequest.getStartLocation().getName().equals("-DummyStart-")) {
                        // Take start and target from the first connection found
                        JourneySpan dummyResult = new JourneySpan(tripRequest, requestConnections, requestTime);
                        MergedItemList dummyList = new MergedItemList(tripRequest, dummyResult, channelFeedManager, null);
                        dummyList.isReachable(dummyResult.getStart());
                        if (dummyList.size() > 0) {
                            TimedItemList firstConnection = dummyList.getConnection(0);
                            // New names are the first connection's getItemType(0) and the
                            // getItemCode of its last item, each with "!" appended. Marking them
                            // active makes the restarted run search them again.
                            Location2 startLocation = new Location2(firstConnection.getItemType(0) + "!");
                            startLocation.setActive(true);
                            Location2 targetLocation = new Location2(firstConnection.getItemCode(firstConnection.getItemCount() - 1) + "!");
                            targetLocation.setActive(true);
                            tripRequest.setStartLocation(startLocation);
                            tripRequest.setTargetLocation(targetLocation);
                            // Restarts with no wait page, so startRequest builds a new one, and
                            // retried goes back to false. With no connection found, the code falls
                            // through to the normal display.
                            new ConnectionRequest(this.requests, this.context, this.requestType, this.spmode);
                            return;
                        }
                    }
                    // The result span and list are built from the query time, then both
                    // reachability and the overview are set to the span's start.
                    JourneySpan connectionResult = new JourneySpan(tripRequest, requestConnections, requestTime);
                    MergedItemList mergedItemList = new MergedItemList(tripRequest, connectionResult, channelFeedManager, null);
                    ConnectionOverview connectionOverview = new ConnectionOverview(mergedItemList, this.context);
                    mergedItemList.isReachable(connectionResult.getStart());
                    connectionOverview.requestConnection(connectionResult.getStart());
                    TimedItemList selectedConnection = null;
                    // With a stored checksum, the first connection whose getChecksum(1) matches is
                    // chosen; without one, no connection is preselected.
                    if (tripRequest.getChecksum() != null) {
                        int count = mergedItemList.size();
                        for (int i = 0; i < count; i++) {
                            TimedItemList candidate = mergedItemList.getConnection(i);
                            if (candidate.getChecksum(1).equals(tripRequest.getChecksum())) {
                                selectedConnection = candidate;
                                break;
                            }
                        }
                    }
                    // With a match, the overview takes the form's place and the detail page is
                    // pushed with the overview as its parent. Otherwise the overview is pushed
                    // over the form.
                    if (selectedConnection != null) {
                        ConnectionDetailPage detailScreen = new ConnectionDetailPage(selectedConnection, mergedItemList, connectionOverview);
                        AppHelper.replacePage(connectionOverview, this.context, "connection", 7);
                        AppHelper.pushPage(detailScreen, connectionOverview, "connection", 7, false);
                        return;
                    }
                    AppHelper.pushPage(connectionOverview, this.context, "connection", 7, false);
                    return;
                }
                // Page count 895 means no connection list. If RelationList is valid for the
                // request with no time, an overview is pushed with no parent and code 9. It holds
                // no connection result, only the channel feed, which may be null. Otherwise error
                // 9 is shown, for example "(40 895)".
                if (requestConnections != null && requestConnections.getPageCount() == 895) {
                    if (RelationList.isValidFor(tripRequest, null)) {
                        MergedItemList mergedItemList3 = new MergedItemList(tripRequest, null, channelFeedManager, null);
                        ConnectionOverview connectionOverview2 = new ConnectionOverview(mergedItemList3, this.context);
                        mergedItemList3.isReachable(requestTime);
                        connectionOverview2.requestConnection(requestTime);
                        AppHelper.pushPage(connectionOverview2, null, "connection", 9, false);
                        return;
                    }
                    AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                            Localizer.getText("TALNOLOR_SERVER_ERROR_9") + " (" + requestConnections.getDataSize() + " " + requestConnections.getPageCount() + ")",
                            this, 1));
                    return;
                }
                // null means requestConnections already showed a dialog, or progress.isEnabled()
                // was true when the network failed.
                if (requestConnections == null) {
                    return;
                }
            }
            // Departures with an EZ server skip the TALNOLOR connection path and load directly.
            if (Talnolor.hasEzServer() && this.requestType == 20 && tripRequest.getType() == 1) {
                MergedItemList mergedItemList4 = new MergedItemList(tripRequest, null, channelFeedManager, null);
                new DepartureOverview(mergedItemList4, this.context).loadData(this.progress, tripRequest.getRequestTime(), this.context);
                return;
            }
        }
        // Reached only when no result page was pushed, for example for server type 1, several
        // requests, no request time, or a request that neither server branch takes.
        this.progress.reset();
        if (validUntil == null) {
            // Without a stored P2W reply, the sync text is shown as info when the request is not
            // stored in SyncController afterwards. Otherwise, including when no sync ran,
            // SyncController's page is pushed directly.
            if (stringBuffer != null && (tripRequest == null || !SyncController.hasRequest(tripRequest.getStartLocation().getName(), tripRequest.getTargetLocation().getName()))) {
                AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_INFO"), stringBuffer.toString(), new RequestCallback(this.context, this.context, this.sessionId, 9), 0));
            } else {
                AppHelper.pushPageWithKey(new SyncController(this.context), this.context, this.sessionId, 7);
            }
        } else {
            // With a P2W reply, the message quotes the latest validity time, and its OK leads to a
            // SyncController page. Two or more requests select the plural key CP2W_VALID_MSG_1P.
            String validText = " " + validUntil.toDisplayString() + " " + Localizer.getText("CP2W_VALID_MSG_2");
            String message = this.requests.size() > 1 ? Localizer.getText("CP2W_VALID_MSG_1P") + validText
                    : Localizer.getText("CP2W_VALID_MSG_1") + validText;
            AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_INFO"), message, new RequestCallback(new SyncController(this.context), this.context, this.sessionId, 7), 0));
        }
    }

    /**
     * Turns an offset string into now plus that offset in minutes. "30m" gives 30, "2h" gives 120,
     * "1d" gives 1440, and a string with none of these units gives 5. Only the text before the
     * unit is parsed, and a unit at index 0 is ignored.
     */
    public static TalnolorDateTime parseTimeOffset(String str) {
        TalnolorDateTime talnolorDateTime = new TalnolorDateTime();
        int indexOf = str.indexOf("m");
        int parseInt = indexOf > 0 ? Integer.parseInt(str.substring(0, indexOf)) : 5;
        indexOf = str.indexOf("h");
        // Units are checked in the order m, h, d, and a later match replaces the earlier value;
        // for "2h" the missing "m" first yields 5, then "h" yields 120.
        if (indexOf > 0) {
            parseInt = Integer.parseInt(str.substring(0, indexOf)) * 60;
        }
        indexOf = str.indexOf("d");
        if (indexOf > 0) {
            parseInt = (Integer.parseInt(str.substring(0, indexOf)) * 60) * 24;
        }
        // Minutes become milliseconds and are added to the current time; the result is not
        // rounded.
        talnolorDateTime.setMillis(talnolorDateTime.getMillis() + parseInt * 60 * 1000);
        return talnolorDateTime;
    }

    /**
     * Resolves start, then target and via for connections, or the first possible destination
     * otherwise. Returns true as soon as one step yields null, in which case progress is not
     * reset.
     */
    private boolean resolveLocations(TripRequest tripRequest) {
        this.progress.setSelection(3);
        // A missing or empty start name is left as it is and not resolved.
        if (!(tripRequest.getStartLocation() == null || tripRequest.getStartLocation().getName() == null || tripRequest.getStartLocation().getName().length() <= 0)) {
            Location2 start = resolveLocation(tripRequest.getStartLocation(), 1);
            if (start == null) {
                return true;
            }
            tripRequest.setStartLocation(start);
        }
        // Code 2 is used for the target, 7 for the via and 8 for the destination;
        // onLocationSelected and notifyForm use the same codes.
        if (tripRequest.getType() == 0) {
            Location2 target = resolveLocation(tripRequest.getTargetLocation(), 2);
            if (target == null) {
                return true;
            }
            tripRequest.setTargetLocation(target);
            if (tripRequest.getViaLocation() != null) {
                Location2 via = resolveLocation(tripRequest.getViaLocation(), 7);
                if (via == null) {
                    return true;
                }
                tripRequest.setViaLocation(via);
            }
        } else if (!(tripRequest.getPossibleDestinations() == null || tripRequest.getPossibleDestinations().length <= 0)) {
            Location2 destination = resolveLocation(tripRequest.getPossibleDestinations()[0], 8);
            if (destination == null) {
                return true;
            }
            // A departure form also turns the destination into a target whose name is the form's
            // summary text.
            if (this.context instanceof DepartureRequestForm) {
                tripRequest.setTargetLocation(new Location2(((DepartureRequestForm) this.context).buildSummary(destination.getName())));
            }
            // Written into the existing array in place, whereas onLocationSelected replaces the
            // array.
            tripRequest.getPossibleDestinations()[0] = destination;
        }
        this.progress.reset();
        return false;
    }

    /**
     * Callback from a location list screen. It saves the chosen station, writes it into the first
     * request by code (1 start, 2 target, 7 via, 8 sole destination), updates the form and starts
     * a new instance. An unknown code saves nothing but still restarts.
     */
    @Override
    public final void onLocationSelected(Location2 location2, int i) {
        TripRequest tripRequest = (TripRequest) this.requests.firstElement();
        if (i == 1) {
            StationStore.saveStation(location2);
            tripRequest.setStartLocation(location2);
        } else if (i == 2) {
            StationStore.saveStation(location2);
            tripRequest.setTargetLocation(location2);
        } else if (i == 7) {
            StationStore.saveStation(location2);
            tripRequest.setViaLocation(location2);
        } else if (i == 8) {
            StationStore.saveStation(location2);
            tripRequest.setPossibleDestinations(new Location2[]{location2});
            if (this.context instanceof DepartureRequestForm) {
                tripRequest.setTargetLocation(new Location2(((DepartureRequestForm) this.context).buildSummary(location2.getName())));
            }
        }
        notifyForm(location2, i);
        // The new instance runs the whole flow again on the same Vector, keeping retried.
        new ConnectionRequest(this.requests, this.context, this.requestType, this.spmode, this.retried);
    }

    /**
     * Always false.
     */
    @Override
    public final boolean confirm(int i, String str) {
        return false;
    }

    /**
     * Selection 1 pushes the starting panel back with this session key and code 9; every other
     * value does nothing.
     */
    @Override
    public final void onSelect(int i) {
        switch (i) {
            case 1:
                AppHelper.pushPageWithKey(this.context, null, this.sessionId, 9);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a usable location, or null when the flow must stop. Null comes back when AppHelper
     * yields null, a search fails, progress.isEnabled() is true, or the user must pick from a
     * list.
     */
    private Location2 resolveLocation(Location2 location2, int i) {
        boolean notify = true;
        // Remembers whether the input had type 98 before AppHelper replaces it; only such inputs
        // are saved and reported when no search follows.
        boolean z = location2.getType() == 98;
        Location2 resolveLocation = AppHelper.resolveLocation(location2, this.context, this.sessionId, this, i);
        if (resolveLocation == null) {
            return null;
        }
        // An active location is searched on the network, and only a single hit is used directly.
        if (resolveLocation.isActive()) {
            if (this.progress.isEnabled()) {
                return null;
            }
            Vector vector;
            try {
                vector = LocationListScreen.searchLocation(this.progress, resolveLocation);
            } catch (NetworkException e) {
                if (this.progress.isEnabled()) {
                    return null;
                }
                AppHelper.showScreen(e.buildErrorDialog(this, 1));
                return null;
            }
            if (this.progress.isEnabled()) {
                return null;
            }
            // Zero or several hits, for example three, open a list screen carrying this object and
            // code i; the user's pick returns through onLocationSelected.
            if (vector.size() != 1) {
                LocationListScreen locationListScreen = new LocationListScreen(resolveLocation, this, i, this.context, this.sessionId);
                locationListScreen.setResults(vector);
                AppHelper.pushPage(locationListScreen, null, this.sessionId, 9, false);
                return null;
            }
            resolveLocation = (Location2) vector.firstElement();
        } else {
            // An inactive result is returned as is, and is saved and reported only if the input
            // had type 98.
            notify = z;
        }
        // Search results and type 98 inputs are stored and passed to the form.
        if (notify) {
            StationStore.saveStation(resolveLocation);
            notifyForm(resolveLocation, i);
        }
        return resolveLocation;
    }

    /**
     * Maps request codes to each form's own slot numbers. Code 1 goes to slot 1 on
     * ConnectionRequestScreen and slot 2 on the departure and train-search forms; 2 and 7 go only
     * to ConnectionRequestScreen; 8 goes to slot 4 on DepartureRequestForm. ClassCastExceptions
     * are ignored.
     */
    private void notifyForm(Location2 location2, int i) {
        if (i == 1) {
            if (this.context instanceof ConnectionRequestScreen) {
                try {
                    ((ConnectionRequestScreen) this.context).onLocationSelected(location2, 1);
                } catch (ClassCastException e) {
                }
            } else if (this.context instanceof DepartureRequestForm) {
                try {
                    ((DepartureRequestForm) this.context).onLocationSelected(location2, 2);
                } catch (ClassCastException e2) {
                }
            } else if (this.context instanceof TrainSearchForm) {
                try {
                    ((TrainSearchForm) this.context).onLocationSelected(location2, 2);
                } catch (ClassCastException e3) {
                }
            }
        } else if (i == 2) {
            if (this.context instanceof ConnectionRequestScreen) {
                try {
                    ((ConnectionRequestScreen) this.context).onLocationSelected(location2, 2);
                } catch (ClassCastException e4) {
                }
            }
        } else if (i == 7) {
            if (this.context instanceof ConnectionRequestScreen) {
                try {
                    ((ConnectionRequestScreen) this.context).onLocationSelected(location2, 7);
                } catch (ClassCastException e5) {
                }
            }
        } else if (i == 8 && (this.context instanceof DepartureRequestForm)) {
            try {
                ((DepartureRequestForm) this.context).onLocationSelected(location2, 4);
            } catch (ClassCastException e6) {
            }
        }
    }

    /**
     * Builds the P2W URL for a connection (type 0) or departure (type 1) request; any other type
     * leaves it null. Both forms send the version, numbered config pairs, spmode and optional
     * requestType.
     */
    private UrlBuilder buildP2wUrl(TripRequest tripRequest) {
        int i;
        UrlBuilder urlBuilder = null;
        if (tripRequest.getType() == 0) {
            urlBuilder = new UrlBuilder((String) Talnolor.config.get("URL_P2W_SERVER"), (String) Talnolor.config.get("URL_P2W_DOCUMENT"));
            Talnolor.addAndroidVersion(urlBuilder);
            i = 0;
            // Same numbered-key scan as for TALNOLOR: stops at the first gap in URL_P2W_KEY_n.
            while (Talnolor.config.containsKey(new StringBuffer("URL_P2W_KEY_").append(i).toString())) {
                urlBuilder.addParam((String) Talnolor.config.get(new StringBuffer("URL_P2W_KEY_").append(i).toString()), (String) Talnolor.config.get(new StringBuffer("URL_P2W_VAL_").append(i).toString()));
                i++;
            }
            // An empty product string sends no product parameter.
            if (!tripRequest.getProducts().equals("")) {
                urlBuilder.addParam((String) Talnolor.config.get("URL_P2W_KEY_PROD"), tripRequest.getProducts());
            }
            // URL_P2W_KEY_OTH is optional, and requestType 0 is never sent; 20 is sent as "20".
            if (Talnolor.config.containsKey("URL_P2W_KEY_OTH") && this.requestType != 0) {
                urlBuilder.addParam((String) Talnolor.config.get("URL_P2W_KEY_OTH"), Integer.toString(this.requestType));
            }
            urlBuilder.addParam((String) Talnolor.config.get("URL_P2W_KEY_SPMO"), Integer.toString(this.spmode));
            urlBuilder.addParam((String) Talnolor.config.get("URL_P2W_KEY_BHF_START"), tripRequest.getStartLocation().getRef());
            urlBuilder.addParam((String) Talnolor.config.get("URL_P2W_KEY_BHF_ZIEL"), tripRequest.getTargetLocation().getRef());
            if (tripRequest.getViaLocation() != null) {
                urlBuilder.addParam((String) Talnolor.config.get("URL_P2W_KEY_BHF_VIA"), tripRequest.getViaLocation().getRef());
            }
            if (tripRequest.isBikeAllowed()) {
                urlBuilder.addParam((String) Talnolor.config.get("URL_P2W_KEY_BICYCLE"), (String) Talnolor.config.get("URL_P2W_VAL_BICYCLE"));
            }
        } else if (tripRequest.getType() == 1) {
            // Departures use the Abfahrtstafel server and its own numbered keys, but share the P2W
            // SPMO and OTH keys.
            urlBuilder = new UrlBuilder((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_SERVER"), (String) Talnolor.config.get("URL_ABFAHRTSTAFEL_DOCUMENT"));
            Talnolor.addAndroidVersion(urlBuilder);
            for (i = 0; Talnolor.config.containsKey(new StringBuffer("URL_ABFAHRTSTAFEL_KEY_").append(i).toString()); i++) {
                urlBuilder.addParam((String) Talnolor.config.get(new StringBuffer("URL_ABFAHRTSTAFEL_KEY_").append(i).toString()), (String) Talnolor.config.get(new StringBuffer("URL_ABFAHRTSTAFEL_VAL_").append(i).toString()));
            }
            urlBuilder.addParam((String) Talnolor.config.get("URL_P2W_KEY_SPMO"), Integer.toString(this.spmode));
            if (Talnolor.config.containsKey("URL_P2W_KEY_OTH") && this.requestType != 0) {
                urlBuilder.addParam((String) Talnolor.config.get("URL_P2W_KEY_OTH"), Integer.toString(this.requestType));
            }
            urlBuilder.addParam((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_STATION_KEY"), tripRequest.getStartLocation().getRef());
            // Products get a "1:" prefix, so "abc" is sent as "1:abc".
            if (!tripRequest.getProducts().equals("")) {
                urlBuilder.addParam((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_PRODUCTFILTER_KEY"), new StringBuffer("1:").append(tripRequest.getProducts()).toString());
            }
            // A numeric destination ref is wrapped, so "123" becomes "A=1@L=123"; a ref that fails
            // Integer.parseInt is sent unchanged.
            if (tripRequest.getPossibleDestinations() != null) {
                try {
                    Integer.parseInt(tripRequest.getPossibleDestinations()[0].getRef());
                    urlBuilder.addParam((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"), new StringBuffer("A=1@L=").append(tripRequest.getPossibleDestinations()[0].getRef()).toString());
                } catch (Exception e) {
                    urlBuilder.addParam((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_DIRECTIONFILTER_KEY"), tripRequest.getPossibleDestinations()[0].getRef());
                }
            }
            // The text filter is sent only when set.
            if (tripRequest.getTextFilter() != null) {
                urlBuilder.addParam((String) Talnolor.config.get("URL_ABFAHRTSTAFEL_TEXTFILTER_KEY"), tripRequest.getTextFilter());
            }
        }
        return urlBuilder;
    }

    /**
     * Stores a valid P2W reply under its start and target names. Departures use getTargetName()
     * and two extra flags; other types store nothing.
     */
    private static void addResultParams(TripRequest tripRequest, String str, TalnolorDateTime talnolorDateTime) {
        if (tripRequest.getType() == 0) {
            SyncController.putRequest(talnolorDateTime, tripRequest.getStartLocation().getName(), tripRequest.getTargetLocation().getName(), str);
        } else if (tripRequest.getType() == 1) {
            SyncController.putRequest(talnolorDateTime, tripRequest.getStartLocation().getName(), tripRequest.getTargetName(), str, true, false);
        }
    }

    /**
     * Adds the TALNOLOR query parameters. Stations, products, direction and time apply only
     * without a vn parameter; the SOT flag, numbered pairs, partial and cache flags, train context
     * and "start" apply in every case.
     */
    private static void addTalnolorParams(UrlBuilder urlBuilder, TripRequest tripRequest, TalnolorDateTime talnolorDateTime) {
        Location2 startLocation = tripRequest.getStartLocation();
        Location2 targetLocation = tripRequest.getTargetLocation();
        Location2 viaLocation = tripRequest.getViaLocation();
        String products = tripRequest.getProducts();
        String vnParameter = tripRequest.getVnParameter();
        if (vnParameter == null) {
            urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_BHF_START"), startLocation.getRef());
            urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_BHF_ZIEL"), targetLocation.getRef());
            if (viaLocation != null) {
                urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_BHF_VIA"), viaLocation.getRef());
            }
            if (!(products == null || products.equals(""))) {
                urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_PROD"), products);
            }
            // isDeparture picks the AB value, otherwise the AN value is sent under the same key.
            if (tripRequest.isDeparture()) {
                urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_TIMESEL"), (String) Talnolor.config.get("URL_TALNOLOR_VAL_AB"));
            } else {
                urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_TIMESEL"), (String) Talnolor.config.get("URL_TALNOLOR_VAL_AN"));
            }
            if (tripRequest.isBikeAllowed()) {
                urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_BICYCLE"), (String) Talnolor.config.get("URL_TALNOLOR_VAL_BICYCLE"));
            }
        }
        // The SOT flag is added whether or not a vn parameter is set.
        if (tripRequest.isSotRequest()) {
            urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_SOT"), (String) Talnolor.config.get("URL_TALNOLOR_VAL_SOT"));
        }
        if (vnParameter == null) {
            // Time is sent as zero-padded HH:MM with the hour taken mod 24, so an hhmm of 935
            // gives "09:35" and 2405 gives "00:05".
            int hhmm = Localizer.toHhmm(talnolorDateTime);
            StringBuffer stringBuffer = new StringBuffer();
            if ((hhmm / 100) % 24 < 10) {
                stringBuffer.append("0");
            }
            stringBuffer.append((hhmm / 100) % 24);
            stringBuffer.append(":");
            if (hhmm % 100 < 10) {
                stringBuffer.append("0");
            }
            stringBuffer.append(hhmm % 100);
            urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_TIME"), stringBuffer.toString());
            urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_DATE"), Localizer.formatDate(talnolorDateTime));
        }
        // A vn parameter replaces station, product, direction and time parameters with "VH" plus
        // the URL_TALNOLOR_REK_ pairs.
        if (vnParameter != null) {
            urlBuilder.addParam("VH", vnParameter);
            for (int i = 0; Talnolor.config.containsKey(new StringBuffer("URL_TALNOLOR_REK_KEY_").append(i).toString()); i++) {
                urlBuilder.addParam((String) Talnolor.config.get(new StringBuffer("URL_TALNOLOR_REK_KEY_").append(i).toString()), (String) Talnolor.config.get(new StringBuffer("URL_TALNOLOR_REK_VAL_").append(i).toString()));
            }
        }
        // The general numbered pairs follow in both cases, after the station or VH parameters.
        int i2 = 0;
        while (Talnolor.config.containsKey(new StringBuffer("URL_TALNOLOR_KEY_").append(i2).toString())) {
            urlBuilder.addParam((String) Talnolor.config.get(new StringBuffer("URL_TALNOLOR_KEY_").append(i2).toString()), (String) Talnolor.config.get(new StringBuffer("URL_TALNOLOR_VAL_").append(i2).toString()));
            i2++;
        }
        // Non-partial requests send "0" for both PRDEP and PRDEST; partial ones send neither.
        if (!tripRequest.isPartialResult()) {
            urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_PRDEP"), "0");
            urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_PRDEST"), "0");
        }
        // CARTOTAL "0" is sent only for requests that are not cacheable.
        if (!tripRequest.isCacheable()) {
            urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_CARTOTAL"), "0");
        }
        // trainNr -1 means no train context. Otherwise a "$"-separated context string is built;
        // train 42 with cycle 3 starts "O=5$A=12$B=42$C=3$".
        if (tripRequest.getTrainNr() != -1) {
            String trainParams = "O=5$A=12$B=" + tripRequest.getTrainNr() + "$";
            trainParams = String.valueOf(trainParams) + "C=" + tripRequest.getCycleNr() + "$";
            trainParams = String.valueOf(trainParams) + "D=" + tripRequest.getPoolUic() + "$";
            trainParams = String.valueOf(trainParams) + "E=" + tripRequest.getTrainLocation().getRef() + "$";
            int trainTime = Localizer.toHhmm(tripRequest.getTrainBaseTime());
            StringBuffer stringBuffer2 = new StringBuffer();
            if ((trainTime / 100) % 24 < 10) {
                stringBuffer2.append("0");
            }
            stringBuffer2.append((trainTime / 100) % 24);
            stringBuffer2.append(":");
            if (trainTime % 100 < 10) {
                stringBuffer2.append("0");
            }
            stringBuffer2.append(trainTime % 100);
            // The base time is padded like the query time, so 735 gives "F=00d07:35:00$"; the date
            // follows as the G field.
            trainParams = String.valueOf(trainParams) + "F=00d" + stringBuffer2.toString() + ":00$";
            urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_CTX"), String.valueOf(trainParams) + "G=" + Localizer.formatDate(tripRequest.getTrainBaseTime()) + "$");
        }
        // "start" = "1" is always the last parameter.
        urlBuilder.addParam("start", "1");
    }

    /**
     * Runs one TALNOLOR connection query, reporting step 4 and modes 1 to 3 to the listener.
     * Returns a reader only for replies the caller must handle; every other outcome returns null,
     * usually after an error dialog.
     */
    public static ResourceReader requestConnections(TextInputListener textInputListener, TripRequest tripRequest, BasePanel basePanel, String str, TalnolorDateTime talnolorDateTime) {
        // Error dialogs return to basePanel with this session key and code 9.
        RequestCallback requestCallback = new RequestCallback(basePanel, null, str, 9);
        textInputListener.setSelection(4);
        textInputListener.setMode(1);
        UrlBuilder urlBuilder = new UrlBuilder((String) Talnolor.config.get("URL_TALNOLOR_SERVER"), (String) Talnolor.config.get("URL_TALNOLOR_DOCUMENT"));
        Talnolor.addAndroidVersion(urlBuilder);
        addTalnolorParams(urlBuilder, tripRequest, talnolorDateTime);
        textInputListener.setMode(2);
        byte[] fetch;
        try {
            // A network failure shows a dialog only if the listener's isEnabled() is false; both
            // cases return null.
            fetch = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(urlBuilder.buildUrl()), textInputListener);
        } catch (NetworkException e) {
            if (textInputListener.isEnabled()) {
                return null;
            }
            AppHelper.showScreen(e.buildErrorDialog(requestCallback, 0));
            return null;
        }
        textInputListener.setMode(3);
        ResourceReader resourceReader;
        try {
            // Any throwable while parsing the bytes shows the SYNC_INVALID dialog.
            resourceReader = new ResourceReader(fetch);
        } catch (Throwable th) {
            AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_INVALID"), requestCallback, 0));
            return null;
        }
        // Replies are sorted in this order: page count 9360 gives error 8; data size 118 gives
        // SOT_ERROR_ plus the page count; (40, not 895) or (101, 890) gives error 1; data size 30
        // or page count 895 resets progress and is returned. (100, 8) without vn is returned
        // untouched, and anything else gives the generic error.
        if (resourceReader.getPageCount() == 9360) {
            AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("TALNOLOR_SERVER_ERROR_8") + " (" + resourceReader.getDataSize() + " " + resourceReader.getPageCount() + ")", requestCallback, 0));
            resourceReader = null;
        } else if (resourceReader.getDataSize() == 118) {
            AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("SOT_ERROR_" + resourceReader.getPageCount()) + " (" + resourceReader.getDataSize() + " " + resourceReader.getPageCount() + ")", requestCallback, 0));
            resourceReader = null;
        } else if ((resourceReader.getDataSize() == 40 && resourceReader.getPageCount() != 895) || (resourceReader.getDataSize() == 101 && resourceReader.getPageCount() == 890)) {
            AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("TALNOLOR_SERVER_ERROR_1") + " (" + resourceReader.getDataSize() + " " + resourceReader.getPageCount() + ")", requestCallback, 0));
            resourceReader = null;
        } else if (resourceReader.getDataSize() != 100 || resourceReader.getPageCount() != 8 || tripRequest.getVnParameter() != null) {
            if (resourceReader.getDataSize() == 30 || resourceReader.getPageCount() == 895) {
                textInputListener.reset();
            } else {
                AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                        Localizer.getText("TALNOLOR_SERVER_ERROR") + " (" + resourceReader.getDataSize() + " " + resourceReader.getPageCount() + ")", requestCallback, 0));
                resourceReader = null;
            }
        }
        return resourceReader;
    }

    /**
     * Silent variant of requestConnections: no progress steps and no dialogs, with version info
     * from AppHelper.addVersionInfo. Any network or parse failure returns null.
     */
    public static ResourceReader fetchCheckResult(ContextHolder contextHolder, ResponseListener responseListener, TripRequest tripRequest, TalnolorDateTime talnolorDateTime) {
        UrlBuilder urlBuilder = new UrlBuilder((String) Talnolor.config.get("URL_TALNOLOR_SERVER"), (String) Talnolor.config.get("URL_TALNOLOR_DOCUMENT"));
        AppHelper.addVersionInfo(contextHolder, urlBuilder);
        addTalnolorParams(urlBuilder, tripRequest, talnolorDateTime);
        byte[] fetch;
        try {
            fetch = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(urlBuilder.buildUrl()), responseListener);
            // The raw bytes reach the listener before parsing, so it sees them even when the reply
            // is rejected below.
            responseListener.onData(fetch);
        } catch (NetworkException e) {
            return null;
        }
        ResourceReader resourceReader;
        try {
            resourceReader = new ResourceReader(fetch);
        } catch (Throwable th) {
            th.printStackTrace();
            return null;
        }
        // Only data size 30, page count 895, or (100, 8) without vn is kept, with page count 9360
        // and (40, not 895) rejected first. Replies such as (101, 890) or data size 118 are
        // rejected because they match none of the kept cases.
        if (resourceReader.getPageCount() == 9360) {
            resourceReader = null;
        } else if (resourceReader.getDataSize() == 40 && resourceReader.getPageCount() != 895) {
            resourceReader = null;
        } else if ((resourceReader.getDataSize() != 100 || resourceReader.getPageCount() != 8 || tripRequest.getVnParameter() != null)
                && resourceReader.getDataSize() != 30 && resourceReader.getPageCount() != 895) {
            resourceReader = null;
        }
        return resourceReader;
    }

    /**
     * Builds departure board parameters: station name, sequence number, optional load value, and
     * scroll 1 for true or 2 for false. The numbered pairs and the optional SOT flag follow.
     */
    private static void addDepartureParams(UrlBuilder urlBuilder, String str, int i, String str2, boolean z, boolean z2) {
        urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_SNAM"), str);
        urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_SSEQ"), new StringBuffer().append(i).toString());
        // LOAD is sent only when a value is given and the key is configured.
        if (str2 != null && Talnolor.config.containsKey("URL_TALNOLOR_KEY_LOAD")) {
            urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_LOAD"), str2);
        }
        urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_SCROLL"), new StringBuffer().append(z ? 1 : 2).toString());
        int i2 = 0;
        while (Talnolor.config.containsKey(new StringBuffer("URL_TALNOLOR_KEY_").append(i2).toString())) {
            urlBuilder.addParam((String) Talnolor.config.get(new StringBuffer("URL_TALNOLOR_KEY_").append(i2).toString()), (String) Talnolor.config.get(new StringBuffer("URL_TALNOLOR_VAL_").append(i2).toString()));
            i2++;
        }
        if (z2) {
            urlBuilder.addParam((String) Talnolor.config.get("URL_TALNOLOR_KEY_SOT"), (String) Talnolor.config.get("URL_TALNOLOR_VAL_SOT"));
        }
    }

    /**
     * Runs one TALNOLOR departure query with the same progress steps as requestConnections. Its
     * error dialogs return to basePanel with code 9 and no session key.
     */
    public static ResourceReader requestDepartures(TextInputListener textInputListener, String str, int i, String str2, boolean z, BasePanel basePanel, boolean z2) {
        RequestCallback requestCallback = new RequestCallback(basePanel, null, 9);
        textInputListener.setSelection(4);
        textInputListener.setMode(1);
        UrlBuilder urlBuilder = new UrlBuilder((String) Talnolor.config.get("URL_TALNOLOR_SERVER"), (String) Talnolor.config.get("URL_TALNOLOR_DOCUMENT"));
        Talnolor.addAndroidVersion(urlBuilder);
        addDepartureParams(urlBuilder, str, i, str2, z, z2);
        textInputListener.setMode(2);
        byte[] fetch;
        try {
            fetch = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(urlBuilder.buildUrl()), textInputListener);
        } catch (NetworkException e) {
            if (textInputListener.isEnabled()) {
                return null;
            }
            AppHelper.showScreen(e.buildErrorDialog(requestCallback, 0));
            return null;
        }
        textInputListener.setMode(3);
        ResourceReader resourceReader;
        try {
            resourceReader = new ResourceReader(fetch);
        } catch (Throwable th) {
            AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("SYNC_INVALID"), requestCallback, 0));
            return null;
        }
        // Only data size 30 is kept, and page count 9360 rejects it first. Data size 40 always
        // gives error 1 here, including (40, 895), which requestConnections accepts; (101, 890)
        // gives error 1 too, and anything else gives the generic error.
        if (resourceReader.getPageCount() == 9360) {
            AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("TALNOLOR_SERVER_ERROR_8") + " (" + resourceReader.getDataSize() + " " + resourceReader.getPageCount() + ")", requestCallback, 0));
            resourceReader = null;
        } else if (resourceReader.getDataSize() != 40 && (resourceReader.getDataSize() != 101 || resourceReader.getPageCount() != 890)) {
            if (resourceReader.getDataSize() != 30) {
                AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                        Localizer.getText("TALNOLOR_SERVER_ERROR") + " (" + resourceReader.getDataSize() + " " + resourceReader.getPageCount() + ")", requestCallback, 0));
                resourceReader = null;
            } else {
                textInputListener.reset();
            }
        } else {
            AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("TALNOLOR_SERVER_ERROR_1") + " (" + resourceReader.getDataSize() + " " + resourceReader.getPageCount() + ")", requestCallback, 0));
            resourceReader = null;
        }
        return resourceReader;
    }
}
