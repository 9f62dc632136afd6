/*
 * Shows a departure or arrival board for one station as a scrollable list and reacts to the menu
 * commands and row taps on it. The constructor registers commands and, in live-map mode, builds
 * the direction headers and the date field. rebuildList turns the MergedItemList model into
 * ItemRows, while updateConnections rewrites only the time columns of rows already shown. A
 * one-shot Timer, armed in onResume and onSelect2, aims at the next minute boundary so countdown
 * labels stay current. Reloading goes through run and loadData, which swap in a new model and
 * rebuild.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.BitmapHolder;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.android.livemap.LiveMapManager;
import de.talnolor.android.livemap.MapScreen;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.Constants;
import de.talnolor.ui.DateTimePanel;
import de.talnolor.ui.InfoBox;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.LocationFinderView;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.ui.ShortcutScreen;
import de.talnolor.ui.TextRowView;
import de.talnolor.ui.ThreadedTimerTask;
import de.talnolor.ui.WaitPage;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Acts as its own listener for menu choices, request progress, location picks and responses; run()
 * is the entry point for a reload.
 */
public class DepartureOverview extends ContentScreen implements SelectionListener, RequestListener, LocationPickListener, ResponseListener, de.talnolor.main.SelectionListener, Runnable {

    /**
     * Layout flags handed to each TextRowView built for an entry row; static, so all instances
     * share them.
     */
    private static String[] layoutFlags = new String[] {"BL", " L"};

    /**
     * Static, so the chosen level carries over to later screens: 3 shows clock times, 2 shows a
     * countdown for entries within 90 minutes.
     */
    private static int detailLevel = 3;

    /**
     * Target of the forwarded TextInputListener calls; set by loadData and by the real-time
     * command, and cleared after a successful load or a location pick.
     */
    private TextInputListener progressListener;

    private BasePanel view;

    /**
     * Replaced by loadData when a load succeeds; each rebuild reads from the current one.
     */
    private MergedItemList model;

    /**
     * Page that onSelect code 2 returns to; set by loadData from its view argument.
     */
    private BasePanel returnTarget = null;

    private Choice favoriteCommand = new Choice(Localizer.getText("CMD_FAVORITE"), Choice.TYPE_DEFAULT, 10);

    private Choice runsCommand = new Choice(Localizer.getText("CMD_RUNS"), Talnolor.TYPE_SPECIAL, 9);

    private Choice echtinfCommand = new Choice(Localizer.getText("CMD_ECHTINF"), Choice.TYPE_DEFAULT, 7);

    private Choice fahrplanCommand = new Choice(Localizer.getText("CMD_FAHRPLAN"), Choice.TYPE_DEFAULT, 8);

    private Choice infoCommand = new Choice(Localizer.getText("CAP_INFO"), Choice.TYPE_DEFAULT, 11);

    /**
     * onSelected flips detailLevel between 2 and 3 when this command is chosen.
     */
    private Choice detailToggleCommand = new Choice(Localizer.getText("CAP_INFO"), Choice.TYPE_DEFAULT, 11);

    private Choice trainCommand = new Choice(Localizer.getText("TRAIN_EIN"), Talnolor.TYPE_SPECIAL, 5);

    private Choice shortcutCommand = new Choice(Localizer.getText("CMD_SHORTCUT"), Choice.TYPE_DEFAULT, 10);

    public Choice selectStationCommand = new Choice(Localizer.getText("SELECT_STATION"), Choice.TYPE_HEADER, 12);

    /**
     * Bound to the arrival header as its side-row command; onSelected treats it as the switch to
     * arrivals.
     */
    private Choice emptyCommand = new Choice("", Choice.TYPE_HEADER, 1);

    /**
     * One-shot timer aimed at the next minute boundary; replaced on each re-arm and cancelled in
     * onPause.
     */
    private Timer refreshTimer3 = null;

    /**
     * Index 0 holds the board title chosen in the constructor; index 1 is cleared on each rebuild.
     */
    private String[] titleLabels = new String[] {Localizer.getText("OV_SHORT"), ""};

    private String[] columnLabels = new String[] {"BL00:00", "B ZUGNAMEN", " R"};

    /**
     * Column captions for the entry list, worded for departures or arrivals when the constructor
     * runs.
     */
    private String[] overviewHeaders = null;

    private ItemRow[] groupItems;

    /**
     * Time that run passes to loadData; set by the real-time command and by the earlier and later
     * rows.
     */
    private TalnolorDateTime selectedTime = null;

    /**
     * Wait page shown while the model has no data source yet; created once and reused by later
     * rebuilds.
     */
    private WaitPage departureItem = null;

    /**
     * Live-map mode only: the departure and arrival headers form a two-way switch for the request
     * direction.
     */
    private ItemRow departureHeader;

    private ItemRow arrivalHeader;

    private Choice favoriteToggleCommand = new Choice(Localizer.getText("CMD_FAVORITE"), Choice.TYPE_DEFAULT, 10);

    /**
     * Star button inside the info box; recreated by each rebuild that shows the box, and its icon
     * follows the favorite state.
     */
    private ItemRow favoriteButton = null;

    private BitmapHolder reachableIcon = null;

    /**
     * Maps summary codes, plus the YES and NO legend keys, to icon indexes in reachableIcon; both
     * fields are null if loading failed.
     */
    private Hashtable reachableCodes = null;

    /**
     * Enables the reachability legend; set in loadData and not reset by any code in this class.
     */
    private boolean ezJourneyAvailable = false;

    /**
     * Only created in live-map mode; the direction switches, the date command and the station pick
     * read the request time from it.
     */
    private DateTimePanel dateField;

    /**
     * Moment of the last rebuild; onResume compares its minute with the current one to decide
     * whether labels are stale.
     */
    TalnolorDateTime timeSpec;

    public DepartureOverview(MergedItemList model, BasePanel view) {
        AppHelper.dispatchCommand(favoriteCommand, new MultiImage("options", "FAVORIT"));
        AppHelper.dispatchCommand(echtinfCommand, new MultiImage("options", "REFRESH"));
        AppHelper.dispatchCommand(infoCommand, new MultiImage("options", "PLANINFO"));
        AppHelper.dispatchCommand(shortcutCommand, new MultiImage("options", "SHORTTIMETABLE"));

        this.view = view;

        // A null model is replaced by an empty board with no location; the flag makes the
        // constructor build the list at its end, after the live-map widgets exist, so they appear
        // in it.
        boolean emptyModel = false;
        if (model == null) {
            emptyModel = true;
            model = new MergedItemList(
                    LiveMapManager.getInstance().createDepartureBoard((Location2) null),
                    null,
                    null,
                    null);
        }
        this.model = model;

        // Captions follow the request direction: departure or arrival time, direction, and
        // platform.
        overviewHeaders = new String[] {
                this.model.getTimetable().isDeparture() ?
                        Localizer.getText("OV_HEAD_AB") : Localizer.getText("OV_HEAD_AN"),
                this.model.getTimetable().isDeparture() ?
                        Localizer.getText("OV_HEAD_DIR") : Localizer.getText("OV_HEAD_ANDIR"),
                Localizer.getText("PLATF")};

        addItem(okCommand);
        addItem(backCommand);
        // The favorite command is left out when the screen was opened from a LocationMenuScreen.
        if (!(view instanceof LocationMenuScreen)) {
            addItem(favoriteCommand);
        }
        addItem(shortcutCommand);

        // Runs needs the departure-board server, train info needs the train server, and real-time
        // refresh is offered only when the model holds no cache.
        if (Talnolor.hasAbfahrtstafelServer()) {
            addItem(runsCommand);
        }
        if (Talnolor.hasTrServer()) {
            addItem(trainCommand);
        }
        if (!this.model.hasCache()) {
            addItem(echtinfCommand);
        }
        this.setListener(this);

        showLogo = false;
        showButtons = false;

        // An empty model marks the screen as loading.
        if (!isLoaded()) {
            loadingFlag = true;
        }

        // If either resource fails to load, both are nulled, which turns off the reachability
        // icons and the legend together.
        try {
            reachableIcon = BitmapHolder.load("/reachable.png");
            reachableCodes = Localizer.loadTexts("reachable");
        }
        catch (Exception e) {
            reachableIcon = null;
            reachableCodes = null;
        }

        titleLabels[0] = this.model.getTimetable().isDeparture() ?
                Localizer.getText("AN_AB_ABFAHRTEN") : Localizer.getText("AN_AB_ANKUNFT");
        // A single group row carrying the logo and the board title.
        groupItems = new ItemRow[1];
        groupItems[0] = new ItemRow(new MultiImage(Talnolor.logoImage), titleLabels[0]);
        setItems2(groupItems);

        // Placeholder row until rebuildList replaces the items.
        showCurrentItem(new ItemRow(Localizer.getText("OV_NOFOUND")));

        // In live-map mode the menu is cleared and only back is added again before the controller
        // adds its own items.
        if (Talnolor.isLiveMapsActive()) {
            this.clearItems();
            addItem(backCommand);

            getController().addItems(this);

            // Create input screen
            departureHeader = new ItemRow(Localizer.getText("DEPARTURE"));
            departureHeader.setAlignments(new String[]{"BC"});
            arrivalHeader = new ItemRow(Localizer.getText("ARRIVAL"));
            arrivalHeader.setAlignments(new String[]{"BC"});
            updateHeaderStyles();
            // The arrival header sits beside the departure header; picking it fires emptyCommand.
            departureHeader.setSideRows(new ItemRow[]{arrivalHeader}, new Choice[]{emptyCommand}, true, this);
            String longestNames = StringUtils.longestString(new String[]{Localizer.getText("LOC_STATION"), Localizer.getText("AN_AB_DIRECTION")});
            dateField = new DateTimePanel(Localizer.getText("CAL_TIMEDATE"), "inputDate", "", true, "", "", this);
            // The date field starts at the request time of the model.
            dateField.setValue((Object) model.getTimetable().getRequestTime());
            dateField.setAlignments(new String[]{"BL" + longestNames + " ", "  "});
            dateField.setStyle("TA_DATE_TIME");
            dateField.setArrowsVisible(false);
        }
        if (emptyModel) {
            rebuildList();
        }
    }


    /**
     * Rebuilds first so the index from findIndexAfter refers to the fresh list, then selects that
     * row.
     */
    public void loadTime(TalnolorDateTime target) {
        rebuildList();
        int index = model.findIndexAfter(target);
        selectItem(index);
    }

    /**
     * Builds the whole list from scratch in a fixed top-to-bottom order: live-map header, location
     * box, separator, wait page, real-time and earlier buttons, day-grouped entries, later button,
     * other-server offer, empty notice, legend and no-station notice. The old selection index is
     * reapplied, not the old row, so a changed list may select a different row. Synchronized with
     * updateConnections, which edits the rows built here.
     */
    private synchronized void rebuildList() {
        int selection = getSelectedIndex();
        Vector basket = new Vector();

        // Stamps the rebuild time for the minute check in onResume.
        timeSpec = new TalnolorDateTime();

        titleLabels[1] = "";

        if (departureHeader != null) {
            basket.addElement(departureHeader);
        }

        int groupCount = model.size();
        TripRequest request = model.getTimetable();
        boolean departures = request.isDeparture();
        ItemRow item4;

        // The location box is shown only when the start location is not active.
        if (!request.getStartLocation().isActive()) {

            favoriteButton = new ItemRow("");
            if (FavoritesMenu.isMarked(request)) {
                favoriteButton.setIcon(new MultiImage("buttons", "FAV"));
            }
            else {
                favoriteButton.setIcon(new MultiImage("buttons", "FAV_OFF"));
            }

            ItemRow infoTarget = new ItemRow("");
            if (request.getTargetLocation() != null
                    && request.getTargetLocation().getName() != null) {
                infoTarget = new ItemRow(request.getTargetLocation().getName());
            }

            // Live-map mode shows the station as a box tagged station, which leads to the station
            // picker, followed by the date field; otherwise a box with start, target and the
            // favorite star is shown.
            if (Talnolor.isLiveMapsActive()) {
                String station = "";
                if (request.getStartLocation() != null &&
                        request.getStartLocation().getName() != null) {
                    station = request.getStartLocation().getName();
                }

                InfoBox searchStation = new InfoBox(new ItemRow[]{
                    new ItemRow(Localizer.getText("LOC_STATION"), station)}, null, null, null);
                searchStation.setStyle("TA_INFOBOX");
                searchStation.setTag("station");
                searchStation.setShowEmpty(false);
                basket.addElement(searchStation);
                basket.addElement(dateField);
            }
            else {
                InfoBox infoBox = new InfoBox(
                        new ItemRow[]{
                                new ItemRow(request.getStartLocation().getName()),
                                favoriteButton},
                        new ItemRow[]{infoTarget,
                                new ItemRow(new MultiImage("buttons", "UNKNOWN"), "")},
                        favoriteToggleCommand, this);
                infoBox.setStyle("TA_INFOBOX");
                infoBox.setTag("no select");
                basket.addElement(infoBox);
            }
        }

        // The separator row carries the offline notice when the model is offline, else it is
        // blank.
        if (model.isOffline()) {
            item4 = new ItemRow("- " + Localizer.getText("OFFLINE") + " -");
        }
        else {
            item4 = new ItemRow("");
        }
        item4.setMultiLine(true);
        item4.setAlignments(new String[]{" L"});
        item4.setTag("no select");
        item4.setStyle("TA_SEPARATOR");
        basket.addElement(item4);

        // The wait page appears only while there is no primary view, no secondary source and no
        // cache.
        if (model.getPrimaryView() == null && !model.hasSecondary() && !model.hasCache()) {
            if (departureItem == null) {
                departureItem = new WaitPage(null, null, "", "departure");
            }
            departureItem.setPageController(this);
            departureItem.setTag("no select");
            basket.addElement(departureItem);
        }

        // Echtabfahrtszeit
        if (groupCount > 0 && !model.hasCache()) {
            // Row tagged rt; onSelected treats OK on it like the real-time command.
            ItemRow item3 = new ItemRow(new MultiImage("buttons", "WEITER"), Localizer.getText("CMD_ECHTINF"));
            item3.setTag("rt");
            item3.setStyle("TA_BUTTON_TYPE1");
            basket.addElement(item3);
        }

        // The earlier button needs entries and neither a secondary source nor a cache.
        if (!model.hasSecondary() && groupCount > 0 && !model.hasCache()) {
            ItemRow item1 = new ItemRow(new MultiImage("buttons", "EALIER"),
                    Localizer.getText("ANAB_BEFORE"));
            item1.setTag("before");
            item1.setStyle("TA_UP_DOWN");
            basket.addElement(item1);
        }

        // Counts entry rows since the last day header; drives the TOP, MEMBER, LAST and ALONE
        // styles and the alternating flag passed to setStyle.
        int fghell = 0;
        ItemRow caption = null;
        // Starts at 0, so no day header precedes the first entry when its day offset is 0; each
        // change of day offset adds one header.
        int lastDayOffset = 0;
        for (int i = 0; i < groupCount; i++) {
            TimedItemList item = model.getConnection(i);

            if (lastDayOffset != item.getDay()) {
                lastDayOffset = item.getDay();
                ItemRow day = new ItemRow(Localizer.formatDate(Localizer.dayNumberToDate(lastDayOffset)));
                day.setTag("no select");
                day.setStyle("TA_ANAB_INFO");
                day.setTextColors(new int[] {Constants.HEADING});
                // Before a new day header the previous row is restyled as the end of its group:
                // ALONE if it was the only row, else LAST. Its flag is recomputed from fghell
                // minus one, the count at which it was first styled; with three rows fghell is 3,
                // and 2 % 2 == 0 gives true, as before.
                if (basket.size() > 0 && i > 0) {
                    if (fghell == 1) {
                        ((ItemRow) basket.elementAt(basket.size() - 1)).setStyle(
                                departures ? "TA_ANAB_DEP_ALONE" : "TA_ANAB_ARR_ALONE", (--fghell % 2) == 0);
                    }
                    else {
                        ((ItemRow) basket.elementAt(basket.size() - 1)).setStyle(
                                departures ? "TA_ANAB_DEP_LAST" : "TA_ANAB_ARR_LAST", (--fghell % 2) == 0);
                    }
                }
                basket.addElement(day);
                fghell = 0;
            }
            // The column caption is added once, before the first entry and after its day header if
            // there is one.
            if (caption == null) {
                caption = new ItemRow(null, overviewHeaders, columnLabels);
                caption.setImages(new MultiImage[] {new MultiImage("products", "empty")}, null, new int[] {1});
                caption.setTag("no select");
                caption.setStyle("TA_ANAB_CAPTION");
                basket.addElement(caption);
            }

            // A failing product lookup leaves productIcons null instead of aborting the rebuild.
            MultiImage[] productIcons = null;
            try {
                productIcons = new MultiImage[] {StringUtils.productSelector(item, 0)};
            } catch (Exception e) {
            }
            String itemId = item.getItemId(0);
            String itemType = item.getTrimmedText(0);
            String time = Localizer.formatTime(item.getItemTime(0));
            boolean cancel = false;
            StringBuffer toolTip = new StringBuffer();
            // Six text slots per row: 0 holds the scheduled time, 1 the real-time offset, 4 the
            // platform; the other slots stay null.
            int[] textColors = new int[]{Constants.DEFAULT_COLOR,
                                                Constants.DEFAULT_COLOR, Constants.DEFAULT_COLOR,
                                                Constants.DEFAULT_COLOR, Constants.DEFAULT_COLOR,
                                                Constants.DEFAULT_COLOR};
            int[] textSizes = new int[]{Constants.DEFAULT_SIZE,
                                               Constants.DEFAULT_SIZE, Constants.DEFAULT_SIZE,
                                               Constants.DEFAULT_SIZE, Constants.DEFAULT_SIZE,
                                               Constants.DEFAULT_SIZE};
            String[] texts = {null, null, null, null, null, null};
            texts[0] = time;
            // Column 1 defaults to HIGHLIGHT; the same constant fills both the color and the size
            // arrays.
            textColors[1] = Constants.HIGHLIGHT;
            textSizes[1] = Constants.HIGHLIGHT;
            toolTip.append(model.getTimetable().isDeparture()
                           ? Localizer.getText("OV_HEAD_AB") : Localizer.getText("OV_HEAD_AN")).append(" ").append(time);
            // When isEmpty() is true the entry is read as a Journey; a negative clock time means
            // no real-time value is known.
            if (item.isEmpty()) {
                Journey journey = (Journey) item;
                int clock = journey.getClockTime(0, true);
                if (clock >= 0) {
                    // The delay is the minute difference between the clock time and the scheduled
                    // time; delayStyle picks late or early styling for column 1, and the tooltip
                    // shows it signed, e.g. +3 or -2.
                    int delay = StringUtils.identity(StringUtils.minutesBetween(clock, item.getItemTime(0)));

                    if (StringUtils.delayStyle(delay, true) == Constants.DELAY_LATE) {
                        textColors[1] = Constants.DELAY_LATE;
                        textSizes[1] = Constants.DELAY_LATE;
                    }
                    else if (StringUtils.delayStyle(delay, true) == Constants.DELAY_EARLY) {
                        textColors[1] = Constants.DELAY_EARLY;
                        textSizes[1] = Constants.DELAY_EARLY;
                    }
                    clock = item.getItemTime(0);
                    if (delay < 0) {
                        toolTip.append(" ").append(delay).append("  ");
                    }
                    else {
                        toolTip.append(" +").append(delay).append("  ");
                    }
                    texts[1] = StringUtils.formatOffset(clock, delay, false);
                }
                // A limit of -2 marks the entry as cancelled, which adds a cancellation child row
                // below it.
                if (item.getLimit() == -2) {
                    cancel = true;
                }
            }

            Localizer.getText("FROM");
            if (!model.getTimetable().isDeparture())
                Localizer.getText("TO");

            if (item.getItemType(0).length() != 0
                && !item.getItemType(0).equals(model.getTimetable().getStartLocation().getName())) {
            }
            toolTip.append(" ").append(item.getItemType(0)).append("<br>");

            Vector treeItems = new Vector();
            if (cancel) {
                ItemRow ifailed = new ItemRow(Localizer.getText("RT_CANCEL"));
                ifailed.setTextColors(new int[] {Constants.DELAY_LATE});
                ifailed.setMultiLine(true);
                ifailed.setAlignments(new String[] {" L"});
                ifailed.setStyle("TA_EMPTY");
                treeItems.addElement(ifailed);
            }

            // reachableCodes maps a summary code to an icon index. The value must parse as a
            // decimal int. Only server entries (Journey) have a summary; offline entries have none.
            if (reachableIcon != null && reachableCodes != null && item instanceof Journey
                && ((Journey) item).getSummary2() != null
                && reachableCodes.get(((Journey) item).getSummary2()) != null) {
                ItemRow jr = (new ItemRow(
                        new MultiImage(reachableIcon,
                                Integer.parseInt((String) reachableCodes.get(
                        ((Journey) item).getSummary2())),
                        21, 21, 42),
                        ""));
                jr.setMultiLine(true);
                jr.setAlignments(new String[] {" L"});
                jr.setStyle("TA_EMPTY");
                treeItems.addElement(jr);
            }

            // Walks a chain of info entries: getItemLevel(0) gives the first index and each
            // getItemLevel(index) the next, ending at 0. Each becomes a child row with an rt icon;
            // entries whose row cannot be built are skipped.
            if (item.isEmpty()) {
                for (int icon = item.getItemLevel(0); icon != 0; icon = item.getItemLevel(icon)) {
                    String fl2 = item.getItemInfo(icon);
                    try {
                        ItemRow jr = (new ItemRow(new MultiImage("rt", fl2),
                                item.getItemUrl(icon)));
                        jr.setMultiLine(true);
                        jr.setAlignments(new String[] {" L"});
                        jr.setStyle("TA_EMPTY");
                        treeItems.addElement(jr);
                    }
                    catch (Exception ignored) {
                    }
                }
            }

            // A real-time platform other than "---" wins over the scheduled one; it is shown in
            // column 4 in the late color and labelled for today in the tooltip.
            if (item.isEmpty() && !item.getRealtimePlatform(0, true).equals("---")) {
                texts[4] = item.getRealtimePlatform(0, true).trim();
                textColors[4] = Constants.DELAY_LATE;
                textSizes[4] = Constants.DELAY_LATE;
                toolTip.append(Localizer.getText("CAL_HEUTE") + " "
                               + Localizer.getText("PLATF") + " " + item.getRealtimePlatform(0, true).trim()).
                        append("<br>");
            }
            else if (!item.getItemKey(0).equals("---")) {
                texts[4] = item.getItemKey(0);
                toolTip.append(Localizer.getText("PLATF") + " " + item.getItemKey(0)).append("<br>");
            }
            // The null label is added to the tooltip unless it is absent or "---".
            if (item.getNullLabel() != null && !item.getNullLabel().equals("---")) {
                toolTip.append(item.getNullLabel()).append("<br>");
            }
            String operator = item.getAlias(0);
            String alias="";
            // Operator text is shown only when the SHOW_OPERATOR setting is "1".
            if (operator!=null && "1".equals(Talnolor.config.get("SHOW_OPERATOR")))
                {
                    StringBuffer stringBuffer=new StringBuffer(operator);
                    int index;
                    // collapse runs of spaces
                    while ((index=stringBuffer.toString().indexOf("  "))!=-1)
                        {
                            // Each pass removes one character of the first double space, so "A
                            // B" becomes "A  B" and then "A B".
                            stringBuffer.deleteCharAt(index);
                        }
                    alias=stringBuffer.toString().trim();
                        toolTip.append("<br>").append(stringBuffer.toString().trim()).append( "<br>");
                }

            // The row's visible texts are line name and operator; the tooltip HTML carries time,
            // delay, direction and platform.
            ItemRow row = new TextRowView(productIcons, new String[] {itemType, alias}, layoutFlags);
            row.setHtml(String.valueOf(toolTip));

            // Subtitle prefix: TO for departures, FROM for arrivals.
            String label = Localizer.getText("TO");
            if (!model.getTimetable().isDeparture()) {
                label = Localizer.getText("FROM");
            }

            // The row label falls back to the item code when the id is "---". If both are "---",
            // no label is set. It goes below the line name: setLabel would replace the name.
            if (!itemId.equals("---")) {
                row.setSubtitle(label + " " + itemId);
            }
            else if (!item.getItemCode(0).equals("---")) {
                row.setSubtitle(label + " " + item.getItemCode(0));
            }
            // Style by position in the day group: ALONE for a lone final row, TOP for a group's
            // first row, LAST for the final row, MEMBER otherwise. A TOP or MEMBER row that ends
            // up last in its day is restyled when the next day header appears.
            if (fghell == 0 && i == groupCount - 1) {
                row.setStyle(departures ? "TA_ANAB_DEP_ALONE" : "TA_ANAB_ARR_ALONE", (fghell % 2) == 0);
            }
            else if (fghell == 0) {
                row.setStyle(departures ? "TA_ANAB_DEP_TOP" : "TA_ANAB_ARR_TOP", (fghell % 2) == 0);
            }
            else if (i == groupCount - 1) {
                row.setStyle(departures ? "TA_ANAB_DEP_LAST" : "TA_ANAB_ARR_LAST", (fghell % 2) == 0);
            }
            else {
                row.setStyle(departures ? "TA_ANAB_DEP_MEMBER" : "TA_ANAB_ARR_MEMBER", (fghell % 2) == 0);
            }
            // Tag con and the entry as value let updateConnections and onSelected find the entry
            // behind the row.
            row.setFlag(1);
            row.setTag("con");
            row.setHtml(String.valueOf(toolTip));
            row.setValue(item);
            if (treeItems.size() != 0) {
                ItemRow[] subitems = new ItemRow[treeItems.size()];
                treeItems.copyInto(subitems);
                row.setChildren(subitems);
            }
            ((TextRowView) row).setTextColors(textColors);
            ((TextRowView) row).setTextSizes(textSizes);
            ((TextRowView) row).setTexts(texts);
            basket.addElement(row);
            fghell++;
        }

        // The later button needs entries and either a secondary source without a primary view, or
        // a loaded model.
        if (model.hasSecondary() && model.getPrimaryView() == null
            || isLoaded()) {
            if (groupCount != 0) {
                ItemRow item2 = new ItemRow(new MultiImage("buttons", "LATER"), model.getTimetable().isDeparture()
                                                                                ? Localizer.getText("AB_AFTER")
                                                                                : Localizer.getText("AN_AFTER"));
                item2.setTag("after");
                item2.setStyle("TA_UP_DOWN");
                basket.addElement(item2);
            }
        }

        // With a departure-board server, a secondary source and no valid relation list, a
        // refreshable request gets a button to ask the other server; otherwise a note says this is
        // not possible.
        if (Talnolor.hasAbfahrtstafelServer() && request.isRefreshable()
            && !RelationList.isValidFor(request, null) && model.hasSecondary()) {
            ItemRow iector = new ItemRow("");
            iector.setTag("no select");
            iector.setStyle("TA_SEPARATOR");
            basket.addElement(iector);

            iector = new ItemRow(new MultiImage("buttons", "OTHERS"), Localizer.getText("CALL_P2W"));
            iector.setTag("p2w");
            iector.setStyle("TA_BUTTON_TYPE2");
            basket.addElement(iector);
        }
        else if (Talnolor.hasAbfahrtstafelServer() &&
                 !RelationList.isValidFor(request, null) && model.hasSecondary()) {
            ItemRow iector = new ItemRow("");
            iector.setTag("no select");
            iector.setStyle("TA_SEPARATOR");
            basket.addElement(iector);

            iector = new ItemRow(Localizer.getText("P2W_NOT_POSSIBLE"));
            iector.setTag("no select");
            iector.setStyle("FAV_LEGEND");
            basket.addElement(iector);
        }

        // Shown when a data source exists but delivered no entries.
        if ((model.getPrimaryView() != null || model.hasSecondary() || model.hasCache())
            && model.size() == 0) {
            ItemRow item5 = new ItemRow(Localizer.getText("OV_NOFOUND"));
            item5.setStyle("TA_EMPTY");
            basket.addElement(item5);
        }

        // The legend needs ezJourneyAvailable plus the icon and code table; the table must hold
        // YES and NO entries that parse as decimal ints.
        if (ezJourneyAvailable && reachableIcon != null && reachableCodes != null) {
            ItemRow rt = new ItemRow("");
            rt.setTag("no select");
            rt.setStyle("TA_SEPARATOR");
            basket.addElement(rt);

            // Legende
            rt = new ItemRow(new MultiImage(reachableIcon,
                    Integer.parseInt((String) reachableCodes.get("YES")), 21, 21, 42),
                    Localizer.getText("LEGEND_GREEN"));

            rt.setStyle("FAV_LEGEND");
            rt.setTag("no select");
            rt.setAlignments(new String[] {" L"});
            basket.addElement(rt);

            rt = new ItemRow(new MultiImage(reachableIcon,
                    Integer.parseInt((String) reachableCodes.get("NO")), 21, 21, 42),
                    Localizer.getText("LEGEND_RED"));
            rt.setStyle("FAV_LEGEND");
            rt.setTag("no select");
            rt.setAlignments(new String[] {" L"});
            basket.addElement(rt);
        }

        // In live-map mode a notice asks for a station while none is chosen.
        if (Talnolor.isLiveMapsActive() && !hasStation()) {
            ItemRow item6 = new ItemRow(Localizer.getText("NO_STATION_SELECTED"));
            item6.setStyle("TA_EMPTY");
            basket.addElement(item6);
        }

        // The basket becomes the list at the old selection index, then refreshLabels recomputes
        // the time columns of the new rows.
        ItemRow[] itemArray = new ItemRow[basket.size()];
        basket.copyInto(itemArray);
        showItemsAt(itemArray, selection);
        refreshView();
        refreshLabels();

        if (favoriteButton != null) {
            if (FavoritesMenu.isMarked(model.getTimetable())) {
                favoriteButton.setIcon(new MultiImage("buttons", "FAV"));
            }
            else {
                favoriteButton.setIcon(new MultiImage("buttons", "FAV_OFF"));
            }
        }

    }

    /**
     * True once the model holds departures.
     */
    private boolean isLoaded() {
        return model.size() > 0;
    }

    public void refreshView() {
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes only when no rebuild has happened yet or the minute has changed since the last
        // one.
        if (timeSpec == null || timeSpec.getMinutes() != new TalnolorDateTime().getMinutes()) {
            refreshView();
            updateConnections();
            invalidateOnUiThread();
        }
        TimerTask tt = new ThreadedTimerTask(this);
        refreshTimer3 = new Timer();
        // Delay to the next full minute: if the clock is 42,500 ms into a minute, 60000 - 42500 =
        // 17,500 ms.
        refreshTimer3.schedule(tt, 60000L - (new Date().getTime() % 60000L));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cancelling drops the pending tick; onResume arms a new timer.
        if (refreshTimer3 != null) {
            refreshTimer3.cancel();
        }
    }

    @Override
    public void onSelected(Choice command, BasePanel sender) {
        ItemRow item = getSelectedItem();
        TimedItemList entry = null;
        if (item != null && item.getValue() != null &&
            item.getValue() instanceof TimedItemList) {
            entry = (TimedItemList) item.getValue();
        }
        if (command == backCommand) {
            AppHelper.pushPageDefault(view, this, 9);
        }
        else if (command == shortcutCommand) {
            TripRequest request = model.getTimetable();
            // The shortcut title is "start - target", or just the start when there is no target.
            String title = request.getStartLocation().getName() +
                           (request.getTargetLocation() != null ? " - " + request.getTargetLocation().getName() : "");
            AppHelper.pushPageDefault(new ShortcutScreen(1, request, title, this), this, 7);
        }

        else if (command == favoriteCommand) {
            // Marks the request as favorite before opening the favorites menu.
            FavoritesMenu.setFavorite(model.getTimetable(), true);
            AppHelper.pushPageWithKey(new FavoritesMenu(0, 2, null), null, "favorites", 12);
        }
        else if (command == runsCommand) {
            if (entry != null) {
                AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_RUNS"),
                        entry.getTitleText(), this, 0));
            }
        }
        else if (command == favoriteToggleCommand) {
            String message;
            // Flips the favorite state, updates the star and reports the new state.
            if (FavoritesMenu.isMarked(model.getTimetable())) {
                FavoritesMenu.setFavorite(model.getTimetable(), false);
                favoriteButton.setIcon(new MultiImage("buttons", "FAV_OFF"));
                message = Localizer.getText("FAV_OFF");
            }
            else {
                FavoritesMenu.setFavorite(model.getTimetable(), true);
                favoriteButton.setIcon(new MultiImage("buttons", "FAV"));
                message = Localizer.getText("FAV_ON");
            }
            AppHelper.showMessageOnUi(message, false);
        }
        else if (command == echtinfCommand ||
                 (command == okCommand && item != null && item.getTag() != null &&
                  item.getTag().equals("rt"))) {
            // Real-time refresh reloads at the request time, or now when the request has none; the
            // progress dialog gets this screen as both of its listeners.
            selectedTime = model.getTimetable().getRequestTime();
            if (selectedTime == null) {
                selectedTime = new TalnolorDateTime();
            }
            progressListener = new ProgressRequestDialog(Localizer.getText("CMD_ECHTINF"), this, this, 0);
            AppHelper.showScreen((ProgressRequestDialog) progressListener);
        }
        else if (command == fahrplanCommand) {
            rebuildList();
        } else if (command == detailToggleCommand) {
            // Flips between clock times (3) and countdown (2), then recomputes the time labels.
            detailLevel = (detailLevel == 2 ? 3 : 2);
            refreshView();
            refreshLabels();
        }
        else if (command == trainCommand) {
            if (entry != null) {

                TrainInfoScreen trainInfo = new TrainInfoScreen(entry, model, this);
                // The row's badge is passed on as the stop index.
                trainInfo.setStopIndex(item.getBadge());
                trainInfo.onSelected(trainInfo.entryAction, trainInfo);
            }
        }
        else if (command == infoCommand) {
            if (model.getTimetable().getTargetLocation() != null) {
                if (model.getTimetable().getTargetLocation().getName() != null) {
                    AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("AN_AB_ABFAHRTEN"),
                            model.getTimetable().getTargetLocation().getName(), this, 0));
                }
            }
        }
        else if (command == okCommand) {
            if (item != null && item.getTag() != null
                && item.getTag().equals("before")) {
                // With a secondary source, earlier entries come from a new request at the first
                // entry's time with routeFlag true; otherwise the model loads earlier entries
                // itself and the list is rebuilt with the top row selected.
                if (model.hasSecondary()) {
                    TimedItemList head = model.getConnection(0);

                    selectedTime = Localizer.toDateTime(head.getDay(), head.getItemTime(0));
                    TripRequest request = model.getTimetable();
                    request.setRequestTime(selectedTime);
                    request.setRouteFlag(true);
                    Talnolor.openTrip(request, view);
                }
                else {
                    model.loadEarlier();
                    TimedItemList head = model.getConnection(0);
                    selectedTime = Localizer.toDateTime(head.getDay(), head.getItemTime(0));
                    model.isReachable(selectedTime);
                    selectItem(0);
                    rebuildList();
                }
            }
            else if (item != null && item.getTag() != null
                     && item.getTag().equals("after")) {
                // The later row is added only when the list is non-empty, so last is at least 0.
                // With a secondary source or a cache, a new request starts at the last entry's
                // time with routeFlag false; otherwise the list is rebuilt in place.
                int last = model.size() - 1;
                TimedItemList tail = model.getConnection(last);
                selectedTime = Localizer.toDateTime(tail.getDay(), tail.getItemTime(0));
                if (model.hasSecondary() || model.hasCache()) {
                    TripRequest request = model.getTimetable();
                    request.setRequestTime(selectedTime);
                    request.setRouteFlag(false);
                    Talnolor.openTrip(request, view);
                }
                else {
                    model.isReachable(selectedTime);
                    selectItem(0);
                    rebuildList();
                }
            }
            else if (item != null && item.getTag() != null
                     && item.getTag().equals("p2w")) {
                // Marks the request as favorite and sends it again with server type 1.
                TripRequest request = model.getTimetable();
                FavoritesMenu.setFavorite(request, true);
                request.setServerType(1);
                new ConnectionRequest(request, view, 20);
            }
            else if (entry != null) {
                TrainInfoScreen trainInfo = new TrainInfoScreen(entry, model, this);
                trainInfo.setStopIndex(item.getBadge());
                if (entry instanceof Journey && ((Journey) entry).isSelected()) {
                    trainInfo.onSelected(trainInfo.entryAction, trainInfo);
                }
                else {
                    trainInfo.onSelected(trainInfo.entryAction, trainInfo);
                }
            }
            else if (item == departureHeader) {
                // Switches the request to departures with a placeholder target and the date
                // field's time, then opens the board if a station is set, else only highlights the
                // header.
                model.getTimetable().
                        setTargetLocation(new Location2(Localizer.getText("AN_AB_ABFAHRTEN") + ":"));
                model.getTimetable().setDeparture(true);
                model.getTimetable().setRequestTime((TalnolorDateTime) dateField.getValue());
                if (hasStation()) {
                    Talnolor.openTrip(model.getTimetable(), view);
                }
                else {
                    updateHeaderStyles();
                }
            }
            else if (item != null && "station".equals(item.getTag())) {
                // The station row leads to the station picker.
                onSelected(selectStationCommand, this);
            }
        }
        else if (command == emptyCommand) {
            // Arrival switch, the mirror of the departure header branch.
            model.getTimetable().
                    setTargetLocation(new Location2(Localizer.getText("AN_AB_ANKUNFT") + ":"));
            model.getTimetable().setDeparture(false);
            model.getTimetable().setRequestTime((TalnolorDateTime) dateField.getValue());
            if (hasStation()) {
                Talnolor.openTrip(model.getTimetable(), view);
            }
            else {
                updateHeaderStyles();
            }
        }
        else if (command == DateTimePanel.blankCommand) {
            // A date change stores the new time and reopens the board only when a station is set.
            model.getTimetable().setRequestTime((TalnolorDateTime) dateField.getValue());
            if (hasStation()) {
                Talnolor.openTrip(model.getTimetable(), view);
            }
        }
        //select station
        else if (command == selectStationCommand
                 && (view == null || !(view instanceof MapScreen))) {
            // The picker is not opened when the view is a MapScreen; closeView is told whether the
            // sender is one.
            LocationFinderView finder = new LocationFinderView(Localizer.getText("SL_CHOOSESTATION"),
                    this, this, 1, null, new int[] {1});
            finder.closeView(sender instanceof MapScreen);
            AppHelper.pushPageDefault(finder, null, 7);
        }
    }

    /**
     * Recomputes countdown labels when detailLevel is 2, cancels any pending timer and schedules a
     * new one-shot task for the next minute boundary.
     */
    @Override
    public void onSelect2(int command) {
        refreshView();
        if (detailLevel == 2) {
            updateConnections();
        }
        if (refreshTimer3 != null) {
            refreshTimer3.cancel();
        }
        TimerTask tt = new ThreadedTimerTask(this);
        refreshTimer3 = new Timer();
        refreshTimer3.schedule(tt, 60000L - (new Date().getTime() % 60000L));
    }

    /**
     * Requests connections for the current request through ConnectionLoader; when the result is
     * null, model, list and progressListener stay as they were.
     */
    public void loadData(TextInputListener listener, TalnolorDateTime time, BasePanel view) {
        returnTarget = view;
        progressListener = listener;

        ConnectionLoader loader = new ConnectionLoader(new ContextHolder(Talnolor.instance), model.getTimetable());
        MergedItemList loaded = loader.requestConnections(this);
        if (loaded != null) {
            model = loaded;
            // Ez journeys need a train number other than -1 and the EZ key in the config.
            if (model.getTimetable().getTrainNr() != -1 &&
                Talnolor.config.get("URL_EZ_KEY_JOURNEY_ID") != null) {
                ezJourneyAvailable = true;
            }
            // On success the list is rebuilt before progressListener is cleared. HIM messages, if any,
            // are joined with blank lines into one dialog. Otherwise the page itself is pushed.
            selectItem(0);
            rebuildList();
            progressListener = null;
            Hashtable msgs = loader.getHimMessages();
            if (msgs != null) {
                String msg = "";
                // Hashtable enumeration has no defined order, so the messages may appear in any
                // order.
                for (Enumeration e = msgs.elements(); e.hasMoreElements();) {
                    msg += (String) e.nextElement() + "\n\n";
                }
                AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("RT_GEFINFO"),
                        msg, this, 0));
            }
            else {
                AppHelper.pushPage(this, null, "departure", 9, false);
            }
        }
    }

    /**
     * Reloads the departures for the selected time.
     */
    @Override
    public void run() {
        // Reads selectedTime and progressListener as set beforehand, so both must be assigned
        // before this runs.
        loadData(progressListener, selectedTime, this);
    }

    /**
     * Returns the wait page from the last rebuild that needed one, or null if none did.
     */
    public WaitPage restartTimer() {
        return departureItem;
    }

    @Override
    public void onSelect(int param) {
        // 0 pushes this screen again, 1 returns to the view, 2 to returnTarget; other codes are
        // ignored.
        switch (param) {
            case 0:
                AppHelper.pushPageDefault(this, null, 7);
                break;
            case 1:
                AppHelper.pushPageDefault(view, this, 9);
                break;
            case 2:
                AppHelper.pushPageDefault(returnTarget, null, 9);
                break;
            default:
                break;
        }
    }

    @Override
    public boolean confirm(int param, String value) {
        // Always declines.
        return false;
    }

    /**
     * These TextInputListener methods forward to progressListener, so they need it set. loadData and
     * onLocationSelected reset it to null.
     */
    @Override
    public void setTitle(String title) {
        progressListener.setTitle(title);

    }

    @Override
    public boolean isEnabled() {
        return progressListener.isEnabled();
    }

    @Override
    public void setSelection(int param) {
        progressListener.setSelection(param);
    }

    @Override
    public void setMode(int param) {
        progressListener.setMode(param);
    }

    @Override
    public void reset() {
        progressListener.reset();
    }

    @Override
    public void setText(String text) {
        progressListener.setText(text);
    }

    @Override
    public void setIndex(int param) {
        progressListener.setIndex(param);
    }

    @Override
    public void onStatus(int param, String message) {
        // Only status -1 opens an error dialog, passing code 2; other statuses are ignored.
        if (param == -1) {
            AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                    message, this, 2));
        }
        else if (param == -1) {
            AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                    Localizer.getText("LINFO_INFO_MSG"), this, model.size() > 0
                                                               ? 0 : 1));
        }
    }

    @Override
    public void onError(NetworkException error) {
        // The exception builds its own error dialog, with code 1.
        AppHelper.showScreen(error.buildErrorDialog(this, 1));
    }

    public void onData(byte[] data) {}

    /**
     * Minutes from now until the entry plus its real-time delay: with getMinutes values 615 for
     * the entry and 600 for now and a delay of 3, the result is 18. A null entry gives 0, and a
     * negative result means the entry lies in the past.
     */
    public static int computeDelay(TimedItemList item) {
        if (item == null) {
            return 0;
        }

        int minutes = Localizer.toDateTime(item.getDay(), item.getItemTime(0)).getMinutes();
        minutes -= (new TalnolorDateTime()).getMinutes();

        if (item.isEmpty()) {
            Journey journey = (Journey) item;
            int clock = journey.getClockTime(0, true);
            if (clock >= 0) {
                minutes += StringUtils.identity(StringUtils.minutesBetween(clock, item.getItemTime(0)));
            }
        }
        return minutes;
    }

    private void refreshLabels() {
        updateConnections();
    }

    /**
     * Rewrites only the time columns of con rows and leaves the rest of the list as built. A con
     * row with a null value ends the pass early, skipping later rows and the invalidate.
     */
    private synchronized void updateConnections() {
        for (int cellIndex = 0; cellIndex < getItemCount(); ++cellIndex) {
            ItemRow item = getItem(cellIndex);
            if (item.getTag() != null && item.getTag().equals("con") && item instanceof TextRowView) {
                TimedItemList data = (TimedItemList) item.getValue();
                if (data == null) {
                    return;
                }
                TextRowView row = (TextRowView) item;
                String[] texts = row.getTexts();
                int ofs = computeDelay(data);
                // An ofs of 120 shows the clock time even at level 2; an ofs of 12 shows ST_IN
                // with "12'", and -4 shows ST_VOR with "4'".
                if (detailLevel == 3 || ofs > 90 || ofs < -90) {
                    texts[0] = Localizer.formatTime(data.getItemTime(0));
                    texts[1] = "";

                    if (data.isEmpty()) {
                        Journey journey = (Journey) data;
                        int clock = journey.getClockTime(0, true);
                        if (clock >= 0) {
                            // ofs is reused for the real-time offset only to format column 1.
                            ofs = StringUtils.identity(StringUtils.minutesBetween(clock, data.getItemTime(0)));
                            texts[1] = StringUtils.formatOffset(data.getItemTime(0), ofs, false);
                        }
                    }
                }
                else {
                    if (ofs < 0) {
                        texts[0] = Localizer.formatText("ST_VOR", new String[] {(Math.abs(ofs)) + "'"});
                    }
                    else {
                        texts[0] = Localizer.formatText("ST_IN", new String[] {ofs + "'"});
                    }
                    texts[1] = "";
                }
                row.setTexts(texts);
            }
        }
        invalidateOnUiThread();
    }

    @Override
    public void onLocationSelected(Location2 param, int rc) {
        // Only result code 1 is handled: it sets the start location and time and opens the board
        // for it.
        if (rc == 1) {
            model.getTimetable().setStartLocation(param);
            model.getTimetable().setRequestTime((TalnolorDateTime) dateField.getValue());
            progressListener = null;

            // Load Abfahrtstafel
            Talnolor.openTrip(model.getTimetable(), view);
        }
    }

    /**
     * A station counts as chosen when the start location has a non-empty name; the start location
     * itself must be non-null.
     */
    private boolean hasStation() {
        Location2 location = model.getTimetable().getStartLocation();
        return location.getName() != null && location.getName().length() > 0;
    }

    /**
     * Marks the active direction header; both headers exist only in live-map mode.
     */
    private void updateHeaderStyles() {
        boolean departure = model.getTimetable().isDeparture();
        departureHeader.setStyle(departure ? "TA_DT_AB_ACT" : "TA_DT_AB");
        arrivalHeader.setStyle(!departure ? "TA_DT_AN_ACT" : "TA_DT_AN");
    }
}
