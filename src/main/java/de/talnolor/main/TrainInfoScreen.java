/*
 * Shows the detail page for one train section of a timed item list: an info box with title,
 * direction, operator and attribute table, realtime message legends, and optionally the stopover
 * list, a map button and a list of run headers. restartTimer builds all of these rows, and
 * onResume and onSelect2 also schedule a Timer to fire at the next full minute. Choices on the
 * page set loadState and show a ProgressRequestDialog whose work ends in run(). There, 1 loads
 * stopovers and enters stopover mode, 2 loads stopovers and opens a map, and 3 fetches the train
 * handle and opens a connection request. Responses are read by an XmlStreamParser that calls
 * startSearch for each tag, and startSearch fills the shared stopItems and stopCoordinates vectors
 * through addStopFromTable. loadRealGraph joins a train-info request, a graph JSON request and a
 * fresh stopover load into a list of path points.
 */
package de.talnolor.main;

import android.graphics.Bitmap;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.android.ui.Navigator;
import de.talnolor.ui.ConnectionSectionList;
import de.talnolor.ui.Constants;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MapViewHolder;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.ui.TextRowView;
import de.talnolor.ui.ThreadedTimerTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TrainInfoScreen extends ContentScreen implements SelectionListener, RequestListener, SearchCallback, LocationPickListener, de.talnolor.main.SelectionListener, Runnable {
    /**
     * Service text pieces collected from the Text tags that startSearch sees; onFinished joins
     * them into serviceText, and cancel resets both to empty strings.
     */
    private String irregularServiceText;
    private String regularServiceText;
    /**
     * Holds the name of the service text element currently open, so a following Text tag knows
     * which of the two fields it fills.
     */
    private String serviceTextTag;
    /**
     * Cached id built by refreshView from the train handle; loadTrainInfo clears it before each
     * parse so the next id uses the new handle.
     */
    String realGraphId;
    /**
     * Chooses what run() does: 1 enters stopover mode, 2 opens the map, 3 opens a connection
     * request; it is set just before pendingRequest is shown.
     */
    private int loadState;
    private TimedItemList provider;
    /**
     * May be null; most branches treat a null context like a departure timetable.
     */
    private MergedItemList journeyContext;
    /**
     * Page that loadStopoversCached was called for; onSelect(2), the code given to its error
     * dialogs, returns to it.
     */
    private BasePanel returnView;
    /**
     * Rows made by buildStopoverItem, kept parallel to stopCoordinates: addStopFromTable appends
     * one entry to each per stop, so index i in both refers to the same stop.
     */
    private Vector stopItems;
    /**
     * One int[2] of x and y per stop, or null when the stop's coordinates did not parse.
     */
    public Vector stopCoordinates;
    /**
     * Station ids of the section's start and end, taken from provider.getWeight and getPenalty;
     * addStopFromTable compares each parsed stop against them.
     */
    private int originStopId;
    private int targetStopId;
    /**
     * Index of the section within provider that every provider call on this page uses.
     */
    private int stopIndex;
    /**
     * When set, provider is cast to TrainRecord and the train name comes from getRefTrainName;
     * stopover data is then not stored back into provider.
     */
    private boolean simpleMode;
    /**
     * Texts of the title card row; element 1 is rewritten to empty by the constructor and by
     * restartTimer.
     */
    private String titleAndEmpty[] = {
        Localizer.getText("TRAIN_INFO"), ""
    };
    private String alignments[] = {
        "BL", "BR"
    };
    /**
     * Set when the parser meets an Err tag; run() then drops the loaded stopovers and shows an
     * error.
     */
    private boolean hasError;
    /**
     * First HHMM value parseTime saw; later smaller values count as the next day.
     */
    private int firstTimeMinutes;
    /**
     * One-based position of the start stop within stopItems, or -1 until it is found during a
     * parse.
     */
    private int currentStopPosition;
    /**
     * Zero-based position of the stop before the end stop, or -1; only the first end-station match
     * after the start counts.
     */
    private int lastStopPosition;
    /**
     * One-shot timer that refreshes the page at the next minute boundary; onPause cancels it.
     */
    private Timer refreshTimer;
    /**
     * When true, restartTimer lists the stopover rows below the info box.
     */
    private boolean inStopoverMode;
    private final int modeEntry = 0;
    private final int modeExit = 1;
    /**
     * Entry and exit actions for stopover mode; onSelected also routes rows tagged "ein" and "aus"
     * to them.
     */
    public final Choice entryAction = new Choice(Localizer.getText("TRAIN_EIN"), Choice.ITEM, 5);
    private final Choice exitAction = new Choice(Localizer.getText("TRAIN_AUS"), Choice.ITEM, 5);
    private ItemRow backItem;
    /**
     * Extra HTML appended to the info box text; it only takes effect before the info box is first
     * built.
     */
    private String extraHtml;
    /**
     * Info box rows, built once by restartTimer and reused on every later rebuild.
     */
    private ItemRow infoBoxItems[];
    /**
     * Lets loadStopoversCached accept an empty or unparsable stop list without an error dialog.
     */
    private boolean allowEmpty;
    private boolean showMapButton;
    /**
     * Train handle values from the JHandle tag; -1 means not known, and refreshView needs all
     * three.
     */
    private int trainNumber;
    private int cycle;
    private int puic;
    /**
     * Timetable period read from the ResC tag's begin and end attributes.
     */
    private TalnolorDateTime timeTableBegin;
    private TalnolorDateTime timeTableEnd;
    private String serviceBits;
    private String serviceText;
    private static String headerRowsWithTimes[] = {
        "  " + StringUtils.join(new String[] {
            Localizer.getText("OV_HEAD_AB"), Localizer.getText("OV_HEAD_AN")
        }), " R00:00", "BR+00", "  ", "  "
    };
    /**
     * Alignment set given to a stop row whose departure, or whose arrival with no departure, is
     * cancelled.
     */
    private static String headerRowsCancelled[] = {
        "  " + Localizer.getText("OV_HEAD_AB"), " R00:00", "  " + Localizer.getText("RT_CANCEL_STOP"), "  ", "  "
    };
    /**
     * Default alignment of every stopover row until a cancellation replaces it.
     */
    private static String emptyRow[] = { "  " };
    /**
     * Page shown when the user goes back from this one.
     */
    private BasePanel parentView;
    /**
     * Single title card row with the logo and titleAndEmpty texts.
     */
    private ItemRow cardItems[];
    /**
     * Progress dialog of the running request; its isEnabled result decides whether network errors
     * get their own dialog.
     */
    private ProgressRequestDialog pendingRequest;
    private boolean noTrainInfo;

    /**
     * Stores the item list, context and parent page, sets the command icons and shows only the
     * title card; the real content is built later by restartTimer. When live maps are active, only
     * the back command is kept, the controller adds its own items and no map button is offered.
     */
    public TrainInfoScreen(TimedItemList itemList, MergedItemList context, BasePanel panel) {
        loadState = 0;
        provider = null;
        journeyContext = null;
        returnView = null;
        stopItems = null;
        stopCoordinates = null;
        originStopId = 0;
        targetStopId = 0;
        stopIndex = 0;
        simpleMode = false;
        hasError = false;
        firstTimeMinutes = -1;
        currentStopPosition = -1;
        lastStopPosition = -1;
        refreshTimer = null;
        inStopoverMode = false;
        backItem = Talnolor.createBackCommand();
        extraHtml = null;
        infoBoxItems = null;
        allowEmpty = false;
        showMapButton = true;
        trainNumber = -1;
        cycle = -1;
        puic = -1;
        timeTableBegin = null;
        timeTableEnd = null;
        // Attaches the expand and collapse icons to the entry and exit actions.
        de.talnolor.ui.AppHelper.dispatchCommand(entryAction, new MultiImage("options", "EXPAND"));
        de.talnolor.ui.AppHelper.dispatchCommand(exitAction, new MultiImage("options", "COLLAPSE"));
        provider = itemList;
        journeyContext = context;
        parentView = panel;
        addItem(okCommand);
        addItem(backCommand);
        setListener(this);
        showLogo = false;
        showButtons = false;
        cardItems = new ItemRow[1];
        cardItems[0] = new ItemRow(new MultiImage[] {
            new MultiImage(Talnolor.logoImage)
        }, titleAndEmpty, alignments);
        cardItems[0].setTextColor(Constants.TITLE_COLOR);
        titleAndEmpty[1] = "";
        // noTrainInfo is true only when a selection already exists at construction; restartTimer
        // then clears the title text on each rebuild.
        if (-1 >= getSelectedIndex()) {
            noTrainInfo = false;
            titleAndEmpty[1] = "";
        } else {
            noTrainInfo = true;
        }
        setItems2(cardItems);
        if (Talnolor.isLiveMapsActive()) {
            clearItems();
            addItem(backCommand);
            getController().addItems(this);
            showMapButton = false;
        }
    }

    /**
     * Rebuilds every row of the page from current state and shows it at the previously selected
     * position. It is synchronized so calls from the refresh timer and from UI callbacks cannot
     * interleave while the row list is built.
     */
    private synchronized void restartTimer() {
        // Uses the stopovers already stored in provider when it has them, so a page refresh does
        // not need a new request.
        if (Talnolor.hasTrServer() && inStopoverMode && provider.hasItems(stopIndex) && !simpleMode) {
            stopItems = provider.getStopovers(stopIndex);
            stopCoordinates = provider.getStops(stopIndex);
        }
        // Read before the rows are replaced so showItemsAt can keep the same selection.
        int selectedIndex = getSelectedIndex();
        Vector items = new Vector();
        // Becomes true at the first stop whose time is later than now; stops before it get the
        // train-style separator.
        boolean laterStopSeen = false;
        TalnolorDateTime now = new TalnolorDateTime();
        if (noTrainInfo) {
            titleAndEmpty[1] = "";
        }
        StringBuffer html = new StringBuffer();
        // The info box is built only once, so provider title, extraHtml and the attribute table
        // are read only on the first call.
        if (infoBoxItems == null) {
            String title;
            if (simpleMode) {
                title = ((TrainRecord)provider).getRefTrainName(stopIndex, 0);
            } else {
                String direction = provider.getItemId(stopIndex);
                String text = provider.getTrimmedText(stopIndex);
                String detail = provider.getDetail(stopIndex);
                // A text "A" with detail "B" gives the title "A / B"; without a detail the text
                // alone is used.
                title = detail == null ? text : text + " / " + detail;
                html.setLength(0);
                // "---" marks a missing direction, and the item code is used instead. Departure or
                // no context shows the TO label, arrival shows FROM.
                if (!direction.equals("---"))
                    html.append((journeyContext == null || journeyContext.getTimetable().isDeparture() ? Localizer.getText("TO") : Localizer.getText("FROM")) + " " + direction).append("<br><br>");
                else
                if (!provider.getItemCode(stopIndex).equals("---"))
                    html.append((journeyContext == null || journeyContext.getTimetable().isDeparture() ? Localizer.getText("TO") : Localizer.getText("FROM")) + " " + provider.getItemCode(stopIndex)).append("<br><br>");
                // A limit of -2 adds the cancellation notice to the info text.
                if (provider.getLimit() == -2)
                    html.append("<br>").append(Localizer.getText("RT_CANCEL")).append("<br><br>");
            }
            if (extraHtml != null)
                html.append(extraHtml);
            String operator = provider.getAlias(stopIndex);
            if (operator != null && "1".equals(Talnolor.config.get("SHOW_OPERATOR"))) {
                // Double spaces are removed one character at a time until none remain, so "A   B"
                // becomes "A B" and is then trimmed.
                StringBuffer operatorText = new StringBuffer(operator);
                // collapse runs of spaces
                do {
                    int pos = operatorText.toString().indexOf("  ");
                    if (pos != -1) {
                        operatorText.deleteCharAt(pos);
                    } else {
                        html.append(operatorText.toString().trim()).append("<br><br>");
                        break;
                    }
                } while (true);
            }
            if (!simpleMode) {
                // Each attribute string gives a two-character code at positions 0 and 1 and its
                // text from position 4, so every attribute needs at least four characters.
                int attributeCount = provider.getItemSpan(stopIndex);
                // Converts bitmap pixels to density-independent units for the HTML size; at
                // density 2.0 a 48 pixel icon is written as width 24.
                float scale = 1.0F / de.talnolor.android.launcher.TalnolorActivity.activity.getResources().getDisplayMetrics().density;
                String tableRows = "";
                for (int j = 0; j < attributeCount; j++) {
                    String attribute = provider.getItemNameAt(stopIndex, j);
                    // Without USE_ATTR_ICONS set to "1", the code letters are shown instead of an
                    // icon.
                    if (!Talnolor.config.containsKey("USE_ATTR_ICONS") || !Talnolor.config.get("USE_ATTR_ICONS").equals("1"))
                        tableRows = tableRows + "<tr><td valign=\"top\">" + attribute.substring(0, 2) + "</td>" + "<td valign=\"top\">-</td>" + "<td valign=\"top\">" + attribute.substring(4) + "</td>" + "</tr>";
                    else
                        try {
                            MultiImage icon;
                            // An unknown attribute code falls back to the UNKNOWN icon.
                            try {
                                icon = new MultiImage("attrib", attribute.substring(0, 2));
                            } catch (Exception exception) {
                                icon = new MultiImage("attrib", "UNKNOWN");
                            }
                            Bitmap bitmap = icon.createIcon();
                            // The icon is encoded as PNG and embedded as a base64 data URI, so the
                            // HTML needs no external image file.
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, stream);
                            byte png[] = new byte[stream.size()];
                            png = stream.toByteArray();
                            stream.close();
                            tableRows = tableRows + "<tr>" + "<td valign=\"top\">" + "<img src=\"data:image/png;base64," + StringUtils.base64Encode(png) + "\" width=\"" + (int)(scale * (float)bitmap.getWidth()) + "\" " + "height=\"" + (int)(scale * (float)bitmap.getHeight()) + "\"/>" + "</td>" + "<td valign=\"top\">-</td>" + "<td valign=\"top\">" + attribute.substring(4) + "</td>" + "</tr>";
                        }
                        catch (IOException ioexception) {
                            // If writing the PNG fails, the row keeps its text with an empty icon
                            // cell.
                            tableRows = tableRows + "<tr>" + "<td valign=\"top\">&nbsp;</td>" + "<td valign=\"top\">-</td>" + "<td valign=\"top\">" + attribute.substring(4) + "</td>" + "</tr>";
                        }
                }

                html.append("<table>" + tableRows + "</table>");
            }
            // If the product icon cannot be made, the title row is shown without an icon.
            MultiImage productIcons[] = null;
            try {
                productIcons = new MultiImage[] {
                    StringUtils.productSelector(provider, stopIndex)
                };
            }
            catch (Exception exception) { }
            // Splits the HTML into rows with phone numbers linked; these rows follow the title row
            // in infoBoxItems.
            Vector textItems = de.talnolor.ui.MessageDialog.linkPhoneNumbers(html.toString());
            // One extra slot holds the title row at index 0.
            infoBoxItems = new ItemRow[textItems.size() + 1];
            infoBoxItems[0] = new ItemRow(productIcons, new String[] {
                title
            }, new String[] {
                "BL"
            });
            // The "info" tag makes OK on the title row act like back in onSelected.
            infoBoxItems[0].setTag("info");
            for (int k = 0; k < textItems.size(); k++)
                infoBoxItems[k + 1] = (ItemRow)textItems.elementAt(k);

        }
        if (infoBoxItems != null) {
            // Styles depend on position: a single row gets TA_INFOBOX, and with three rows they
            // get TOP, MEMBER and LAST in that order.
            for (int k = 0; k < infoBoxItems.length; k++) {
                if (infoBoxItems.length == 1)
                    infoBoxItems[k].setStyle("TA_INFOBOX");
                else
                if (k == 0)
                    infoBoxItems[k].setStyle("TA_INFOBOX_TOP");
                else
                if (k == infoBoxItems.length - 1)
                    infoBoxItems[k].setStyle("TA_INFOBOX_LAST");
                else
                    infoBoxItems[k].setStyle("TA_INFOBOX_MEMBER");
                items.addElement(infoBoxItems[k]);
            }

            ItemRow separator = new ItemRow("");
            separator.setTag("no select");
            separator.setStyle("TA_SEPARATOR");
            items.addElement(separator);
        }
        // Offline results get a marked, unselectable notice row.
        if (journeyContext != null && journeyContext.isOffline()) {
            ItemRow offlineRow = new ItemRow("- " + Localizer.getText("OFFLINE") + " -");
            offlineRow.setMarked(true);
            offlineRow.setAlignments(new String[] {
                " L"
            });
            offlineRow.setTag("no select");
            offlineRow.setStyle("TA_SEPARATOR");
            items.addElement(offlineRow);
        }
        // Walks the message chain: level 0 gives the first message and each level gives the next,
        // until 0. A TrainRecord shows only messages whose section has this train's text.
        int level = provider.getItemLevel(0);
        String trainText = provider.getTrimmedText(stopIndex);
        for (; level != 0; level = provider.getItemLevel(level))
            if (!(provider instanceof TrainRecord) || trainText.equals(provider.getTrimmedText(((TrainRecord)provider).getReader().getMessageSection(level)))) {
                MultiImage legendIcon;
                try {
                    legendIcon = new MultiImage("rt", provider.getItemInfo(level));
                } catch (Exception exception) {
                    legendIcon = new MultiImage("rt", "UNKNOWN");
                }
                String symbol = provider.getItemSymbol(level);
                String reference = provider.getItemRef(level);
                // Messages with an empty symbol are not shown; the others get a legend row
                // followed by their reference text split into rows.
                if (symbol.length() != 0) {
                    ItemRow legendRow = new ItemRow(legendIcon, symbol);
                    legendRow.setFlag(1);
                    legendRow.setTag("no select");
                    legendRow.setStyle("FAV_LEGEND");
                    items.addElement(legendRow);
                    Vector referenceItems = de.talnolor.ui.MessageDialog.linkPhoneNumbers(reference.trim());
                    for (int j = 0; j < referenceItems.size(); j++) {
                        ItemRow referenceRow = (ItemRow)referenceItems.elementAt(j);
                        referenceRow.setStyle("FAV_LEGEND");
                        items.addElement(referenceRow);
                    }

                }
            }

        // Declared outside the loop because its final value, the number of stop rows shown,
        // becomes the map button's value; it stays 0 outside stopover mode.
        int stop;
        for (stop = 0; inStopoverMode && stopItems != null && stop < stopItems.size(); stop++) {
            ItemRow stopRow = (TextRowView)stopItems.elementAt(stop);
            // Element 2 of a row value is the departure time with delay, or the arrival time with
            // delay when there is no departure (see buildStopoverItem).
            if (!laterStopSeen && ((Vector)stopRow.getValue()).elementAt(2) != null && ((TalnolorDateTime)((Vector)stopRow.getValue()).elementAt(2)).getMinutes() > now.getMinutes())
                laterStopSeen = true;
            // The first stop hides its arrival column and the last hides its departure column,
            // since the train does not arrive at its first stop or leave its last.
            if (stop == 0) {
                stopRow.setStyle("TA_GROUP_DETAIL_TOP");
                ((TextRowView)stopRow).setSeparatorResource(!laterStopSeen ? de.talnolor.android.jerusalem.R.perl.START_TRAIN : de.talnolor.android.jerusalem.R.perl.START);
                String texts[] = ((TextRowView)stopRow).getTexts();
                texts[0] = "";
                ((TextRowView)stopRow).setTexts(texts);
            } else
            if (stop == stopItems.size() - 1) {
                stopRow.setStyle("TA_GROUP_DETAIL_LAST");
                ((TextRowView)stopRow).setSeparatorResource(!laterStopSeen ? de.talnolor.android.jerusalem.R.perl.TARGET_TRAIN : de.talnolor.android.jerusalem.R.perl.TARGET);
                String texts[] = ((TextRowView)stopRow).getTexts();
                texts[1] = "";
                ((TextRowView)stopRow).setTexts(texts);
            } else {
                stopRow.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
                // A middle stop counts as reached when its arrival time (element 6) is at or
                // before now and its departure time (element 2) is at or after now.
                if (((Vector)stopRow.getValue()).elementAt(2) != null && ((Vector)stopRow.getValue()).elementAt(6) != null && ((TalnolorDateTime)((Vector)stopRow.getValue()).elementAt(2)).getMinutes() >= now.getMinutes() && ((TalnolorDateTime)((Vector)stopRow.getValue()).elementAt(6)).getMinutes() <= now.getMinutes())
                    ((TextRowView)stopRow).setSeparatorResource(de.talnolor.android.jerusalem.R.perl.STOP_REACHED);
                else
                    ((TextRowView)stopRow).setSeparatorResource(!laterStopSeen ? de.talnolor.android.jerusalem.R.perl.STOP_TRAIN : de.talnolor.android.jerusalem.R.perl.STOP);
            }
            // With live maps active the stops cannot be selected.
            if (Talnolor.isLiveMapsActive())
                stopRow.setTag("no select");
            items.addElement(stopRow);
        }

        if (showMapButton && Talnolor.hasTrServer()) {
            ItemRow mapButton = new ItemRow(new MultiImage("buttons", "MAP"), Localizer.getText("DET_SHOW_MAP"));
            mapButton.setTag("showmap");
            mapButton.setValue(new Integer(stop));
            mapButton.setStyle("TA_BUTTON_TYPE2");
            items.addElement(mapButton);
        }
        // getBaseIndex gives the number of run headers; they are listed under a CAP_RUNS heading
        // and cannot be selected.
        if (provider.getBaseIndex() > 0) {
            ItemRow runsHeader = new ItemRow(Localizer.getText("CAP_RUNS"));
            runsHeader.setTag("no select");
            runsHeader.setStyle("TA_SEPARATOR");
            items.addElement(runsHeader);
            for (int j = 0; j < provider.getBaseIndex(); j++) {
                ItemRow runRow = new ItemRow(provider.getHeader(j));
                runRow.setAlignments(new String[] {
                    " L"
                });
                runRow.setTag("no select");
                runRow.setStyle("TA_SEPARATOR");
                items.addElement(runRow);
            }

        }
        ItemRow rows[] = new ItemRow[items.size()];
        items.copyInto(rows);
        showItemsAt(rows, selectedIndex);
    }

    /**
     * OK and back on the info row, and OK on any row without a known tag, go back to parentView.
     * The other tags start stopover loading, a message dialog, a station menu, or a background
     * request through pendingRequest, whose work ends in run(). Entry and exit switch stopover
     * mode, loading the stops first when provider has none.
     */
    @Override
    public void onSelected(Choice choice, BasePanel panel) {
        ItemRow item = getSelectedItem();
        if (choice == backCommand || choice == okCommand && item.getTag() != null && item.getTag().equals("info")) {
            de.talnolor.ui.AppHelper.pushPageDefault(parentView, this, 9);
            return;
        }
        if (choice == okCommand) {
            // Rows that MessageDialog.isSelectable accepts are not handled here.
            if (de.talnolor.ui.MessageDialog.isSelectable(item))
                return;
            if (item.getTag() != null && item.getTag().equals("ein"))
                onSelected(entryAction, panel);
            else
            if (item.getTag() != null && item.getTag().equals("aus"))
                onSelected(exitAction, panel);
            else
            if (item.getTag() != null && item.getTag().startsWith("him"))
                de.talnolor.ui.AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_INFO"), item.getText(), this, 0));
            else
            if (item.getTag() != null && item.getTag().startsWith("track")) {
                // Stop rows carry the station name in element 0 and the station id in element 1 of
                // their value.
                String name = (String)((Vector)item.getValue()).elementAt(0);
                int id = ((Integer)((Vector)item.getValue()).elementAt(1)).intValue();
                ((Integer)((Vector)item.getValue()).elementAt(4)).intValue();
                ((Integer)((Vector)item.getValue()).elementAt(5)).intValue();
                // A station not found in the store is replaced by a new location of type 1 with
                // the same name.
                Location2 location = StationStore.findStation(name);
                if (location == null) {
                    location = new Location2(name);
                    location.setType(1);
                }
                de.talnolor.ui.AppHelper.pushPageDefault(new LocationMenuScreen(location, item.getText(), id, this), this, 7);
            } else
            if (item.getTag() != null && item.getTag().equals("showmap")) {
                // The map needs stopovers and coordinates first, so the dialog's work runs run()
                // with loadState 2.
                pendingRequest = new ProgressRequestDialog(Localizer.getText("FOOTP_LOAD"), this, this, 0);
                loadState = 2;
                de.talnolor.ui.AppHelper.showScreen((ScreenProvider) pendingRequest);
            } else
            if (item.getTag() != null && item.getTag().equals("sot")) {
                pendingRequest = new ProgressRequestDialog(Localizer.getText("SOT_LOAD"), this, this, 0);
                loadState = 3;
                de.talnolor.ui.AppHelper.showScreen((ScreenProvider) pendingRequest);
            } else {
                de.talnolor.ui.AppHelper.pushPageDefault(parentView, this, 9);
                return;
            }
        } else
        if (choice == entryAction && provider != null) {
            loadState = 1;
            boolean isSectionList = provider instanceof ConnectionSectionList;
            // A ConnectionSectionList refreshes its own sections. Other providers without stored
            // stopovers, or in simple mode, load them through the dialog and run().
            if (isSectionList && !provider.hasItems(stopIndex))
                ((ConnectionSectionList)provider).updateSections();
            if (!isSectionList && (!provider.hasItems(stopIndex) || simpleMode)) {
                pendingRequest = new ProgressRequestDialog(Localizer.getText("CMD_STOPOVER_EIN"), this, this, 0);
                de.talnolor.ui.AppHelper.showScreen((ScreenProvider) pendingRequest);
            } else {
                inStopoverMode = true;
                // If this page is not on screen it is pushed, and its onResume rebuilds the rows;
                // otherwise the rows are rebuilt directly.
                if (Navigator.forActivity(Talnolor.instance).getCurrentPage() != this)
                    de.talnolor.ui.AppHelper.pushPageDefault(this, null, 7);
                else
                    restartTimer();
            }
        } else
        if (choice == exitAction) {
            inStopoverMode = false;
            restartTimer();
        }
    }

    /**
     * Runs the request chosen by loadState. Failures show an error dialog or reset provider, then
     * return.
     */
    @Override
    public void run() {
        if (loadState == 3) {
            // loadTrainInfo returns true on failure after it has reported the error; on success it
            // has set trainNumber, cycle and puic.
            if (loadTrainInfo(this, pendingRequest, stopIndex))
                return;
            TalnolorDateTime departure;
            TalnolorDateTime arrival;
            Location2 location;
            // A TrainRecord provides location and times directly. Otherwise the first stopover
            // gives the location and departure, and the last stopover's arrival (element 6) gives
            // the arrival.
            if (provider instanceof TrainRecord) {
                int path[] = provider.getPath(stopIndex);
                location = new Location2(provider.getItemType(stopIndex), provider.getWeight(stopIndex), path[0], path[1]);
                departure = Localizer.toDateTime(provider.getDay(), provider.getItemTime(stopIndex));
                arrival = Localizer.toDateTime(provider.getDay(), provider.getArrivalTime(stopIndex));
            } else {
                if (stopItems == null)
                    stopItems = loadStopovers(this, pendingRequest, stopIndex);
                if (stopItems == null) {
                    provider.reset();
                    return;
                }
                // A null first coordinate means the first stop's x and y did not parse, so no
                // location can be built.
                int coordinates[] = (int[])stopCoordinates.firstElement();
                if (coordinates == null) {
                    de.talnolor.ui.AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("STOPOVER_ERR"), this, 0));
                    return;
                }
                Vector firstData = (Vector)((ItemRow)stopItems.firstElement()).getValue();
                String name = (String)firstData.elementAt(0);
                int id = ((Integer)firstData.elementAt(1)).intValue();
                location = new Location2(name, id, coordinates[0], coordinates[1]);
                departure = (TalnolorDateTime)firstData.elementAt(2);
                Vector lastData = (Vector)((ItemRow)stopItems.lastElement()).getValue();
                arrival = (TalnolorDateTime)lastData.elementAt(6);
            }
            String trainName = provider.getDisplayText(stopIndex);
            if (simpleMode)
                trainName = ((TrainRecord)provider).getRefTrainName(stopIndex, 0);
            ConnectionRequestScreen requestScreen = new ConnectionRequestScreen();
            requestScreen.setTrain(trainNumber, cycle, puic, trainName, location, departure, arrival);
            de.talnolor.ui.AppHelper.pushPageWithKey(requestScreen, null, "connection", 12);
        } else
        if (loadState == 1 || loadState == 2) {
            stopItems = loadStopovers(this, pendingRequest, stopIndex);
            if (stopItems == null) {
                provider.reset();
                return;
            }
            // hasError comes from an Err tag in the response; the parsed stops are then dropped.
            if (hasError) {
                stopItems = null;
                provider.reset();
                de.talnolor.ui.AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("STOPOVER_ERR"), this, 0));
                return;
            }
            if (loadState == 1)
                inStopoverMode = true;
            // Stores the stops in provider so later rebuilds in restartTimer reuse them without a
            // new request.
            if (!simpleMode)
                provider.setSections(stopItems, stopCoordinates, stopIndex);
            if (loadState == 1) {
                de.talnolor.ui.AppHelper.pushPageDefault(this, null, 7);
            } else {
                // The map is centred on the first stop's coordinates and shows the section's path.
                Vector stops = provider.getStops(stopIndex);
                if (stops != null) {
                    String type = provider.getItemType(stopIndex);
                    int coordinates[] = (int[])stops.elementAt(0);
                    if (coordinates == null) {
                        de.talnolor.ui.AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("STOPOVER_ERR"), this, 0));
                        return;
                    }
                    Location2 mapLocation = new Location2(type, coordinates[0], coordinates[1]);
                    MapViewHolder mapView = new MapViewHolder(mapLocation, this);
                    mapView.showMapDetailed(journeyContext, provider, pendingRequest, stopIndex, true, false);
                    de.talnolor.ui.AppHelper.pushPageDefault(mapView, this, 7);
                } else {
                    System.out.println("Talnolor Log No data known");
                    de.talnolor.ui.AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("STOPOVER_ERR"), this, 0));
                    return;
                }
            }
        }
    }

    /**
     * Always fetches, since it passes no preloaded data and no cache.
     */
    public Vector loadStopovers(BasePanel panel, TextInputListener progress, int index) {
        return loadStopoversCached(panel, progress, index, null, null);
    }

    /**
     * Fetches and parses the stop list of one section. Preloaded bytes in data skip the request,
     * and a cache, when given, stores the raw response under the index as text, so index 3 is
     * stored under "3". It returns null when there is no TR server, on network failure, or on a
     * parse failure or empty list unless allowEmpty is set.
     */
    public Vector loadStopoversCached(BasePanel panel, TextInputListener progress, int index, byte data[], Hashtable cache) {
        if (!Talnolor.hasTrServer())
            return null;
        progress.setSelection(3);
        // Clears earlier results and records the index and page used by the parser callbacks and
        // by onSelect(2).
        stopItems = null;
        stopCoordinates = null;
        stopIndex = index;
        returnView = panel;
        byte response[] = data;
        if (data == null) {
            UrlBuilder request = buildTrainInfoRequest(index);
            progress.setMode(0);
            try {
                response = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(request.buildUrl()), progress, null, null, request.isUtf8Encoding());
                if (cache != null)
                    cache.put(index + "", response);
            }
            catch (NetworkException networkexception) {
                if (!progress.isEnabled())
                    de.talnolor.ui.AppHelper.showScreen(networkexception.buildErrorDialog(this, 2));
                return null;
            }
        } else {
            progress.setMode(0);
            // buildTrainInfoRequest sets the start and end ids when a request is made; preloaded
            // data needs them set here before parsing.
            originStopId = provider.getWeight(index);
            targetStopId = provider.getPenalty(index);
        }
        progress.setMode(1);
        XmlStreamParser parser = new XmlStreamParser(this);
        // Fresh vectors are needed before parsing because each St tag appends to them through
        // addStopFromTable.
        stopItems = new Vector();
        stopCoordinates = new Vector();
        try {
            parser.parse(response);
        }
        catch (Exception exception) {
            // A parse failure with allowEmpty set yields an empty list rather than null.
            if (!progress.isEnabled()) {
                if (!allowEmpty) {
                    provider.reset();
                    de.talnolor.ui.AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("STOPOVER_ERR"), this, 2));
                    return null;
                }
                return new Vector();
            }
            return null;
        }
        if (stopItems.size() == 0 && !allowEmpty) {
            provider.reset();
            de.talnolor.ui.AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("STOPOVER_ERR"), this, 2));
            return null;
        } else {
            progress.setMode(2);
            progress.reset();
            // The positions were already passed to provider during parsing; resetting them lets
            // the next parse match its start stop again.
            currentStopPosition = -1;
            lastStopPosition = -1;
            return stopItems;
        }
    }

    /**
     * Clears the service text collected so far.
     */
    @Override
    public void cancel() {
        regularServiceText = "";
        irregularServiceText = "";
        serviceTextTag = null;
    }

    @Override
    public boolean confirm(int id, String text) {
        return false;
    }

    /**
     * Joins the collected service texts: both empty gives null, one empty gives the other, and "A"
     * with "B" gives "A, B". Both fields must be non-null by now; cancel sets them to empty
     * strings.
     */
    @Override
    public void onFinished() {
        if (irregularServiceText.length() == 0 && regularServiceText.length() == 0)
            serviceText = null;
        else
        if (irregularServiceText.length() == 0)
            serviceText = regularServiceText;
        else
        if (regularServiceText.length() == 0)
            serviceText = irregularServiceText;
        else
            serviceText = regularServiceText + ", " + irregularServiceText;
    }

    /**
     * Parser callback for each tag with its attributes and text; every branch returns false.
     */
    @Override
    public boolean startSearch(String tag, Hashtable attributes, boolean empty, String text) {
        // Each St tag is one stop row of the stop list.
        if (tag.equals("St")) {
            addStopFromTable(attributes);
            return false;
        }
        if (tag.equals("JHandle")) {
            // The handle is read only when all three attributes are present; a number that fails
            // to parse ends the assignments at that point.
            if (attributes.get("cycle") != null && attributes.get("puic") != null && attributes.get("tNr") != null)
                try {
                    trainNumber = Integer.parseInt((String)attributes.get("tNr"));
                    cycle = Integer.parseInt((String)attributes.get("cycle"));
                    puic = Integer.parseInt((String)attributes.get("puic"));
                }
                catch (Exception exception) { }
        } else
        if (tag.equals("Attribute")) {
            try {
                // For a Journey the Attribute tag replaces a stop by code and text.
                if (provider instanceof Journey) {
                    ((Journey)provider).replaceStop((String)attributes.get("code"), (String)attributes.get("text"));
                    return false;
                }
            }
            catch (Exception exception) {
                return false;
            }
        } else
        if (tag.equals("ResC")) {
            // Dates are read from fixed positions: four-digit year, two-digit month lowered by
            // one, two-digit day. A parse failure ends the assignments at that point.
            if (attributes.get("timeTableBegin") != null && attributes.get("timeTableEnd") != null)
                try {
                    timeTableBegin = new TalnolorDateTime();
                    String begin = (String)attributes.get("timeTableBegin");
                    timeTableBegin.setField(1, Integer.parseInt(begin.substring(0, 4)));
                    timeTableBegin.setField(2, Integer.parseInt(begin.substring(4, 6)) - 1);
                    timeTableBegin.setField(5, Integer.parseInt(begin.substring(6, 8)));
                    timeTableEnd = new TalnolorDateTime();
                    String end = (String)attributes.get("timeTableEnd");
                    timeTableEnd.setField(1, Integer.parseInt(end.substring(0, 4)));
                    timeTableEnd.setField(2, Integer.parseInt(end.substring(4, 6)) - 1);
                    timeTableEnd.setField(5, Integer.parseInt(end.substring(6, 8)));
                }
                catch (Exception exception) { }
        } else
        if (tag.equals("ServiceBits"))
            serviceBits = text;
        else
        if (tag.equals("IrregularServiceText"))
            serviceTextTag = "IrregularServiceText";
        else
        if (tag.equals("RegularServiceText"))
            serviceTextTag = "RegularServiceText";
        else
        if (tag.equals("/IrregularServiceText"))
            serviceTextTag = null;
        else
        if (tag.equals("/RegularServiceText"))
            serviceTextTag = null;
        else
        if (tag.equals("Text") && serviceTextTag == "RegularServiceText")
            regularServiceText = text;
        else
        if (tag.equals("Text") && serviceTextTag == "IrregularServiceText")
            irregularServiceText = text;
        else
        if (tag.equals("Err")) {
            // Marks the response as failed and prints every attribute value of the Err tag.
            hasError = true;
            for (Enumeration enumeration = attributes.elements(); enumeration.hasMoreElements(); System.out.println((String)enumeration.nextElement()));
        }
        return false;
    }

    /**
     * Builds the row for one stop. Text columns: 0 arrival, 1 departure, 2 arrival delay, 3
     * departure delay, 4 platform. The value vector holds: 0 name, 1 station id, 2 departure or
     * else arrival time with delay, 3 all inputs joined by '|', 4 index, 5 arrival time, 6 arrival
     * time with delay or element 2, 7 delay in milliseconds, 8 departure time. Times are HHMM ints
     * and -1 means none.
     */
    public static ItemRow buildStopoverItem(int stationId, String name, int arrivalTime, int departureTime, String arrivalDelay, String departureDelay, String platform, String newPlatform, String info, int originId, int targetId, TimedItemList itemList, int index, boolean hideDate) {
        StringBuffer details = new StringBuffer();
        details.setLength(0);
        TextRowView row = new TextRowView(name);
        row.setAlignments(emptyRow);
        String texts[] = {
            "", "", "", "", "", ""
        };
        int colors[] = {
            Constants.DEFAULT_COLOR, Constants.DEFAULT_COLOR, Constants.DEFAULT_COLOR, Constants.DEFAULT_COLOR, Constants.DEFAULT_COLOR, Constants.DEFAULT_COLOR
        };
        int secondaryColors[] = {
            Constants.SECONDARY_COLOR, Constants.SECONDARY_COLOR, Constants.SECONDARY_COLOR, Constants.SECONDARY_COLOR, Constants.SECONDARY_COLOR, Constants.SECONDARY_COLOR
        };
        TalnolorDateTime time = null;
        if (departureTime != -1) {
            texts[1] = Localizer.formatTime(departureTime);
            Localizer.getText("OV_HEAD_AB");
            // The departure time moved by the parsed departure delay in minutes is the row's main
            // time.
            time = Localizer.toDateTime(itemList.getDay(), StringUtils.addMinutes(departureTime, StringUtils.identity(StringUtils.parseOffset(departureDelay))));
        } else {
            texts[1] = "-";
        }
        if (arrivalTime != -1) {
            texts[0] = Localizer.formatTime(arrivalTime);
            Localizer.getText("OV_HEAD_AN");
            // The arrival time is used only when there is no departure time.
            if (time == null)
                time = Localizer.toDateTime(itemList.getDay(), StringUtils.addMinutes(arrivalTime, StringUtils.identity(StringUtils.parseOffset(arrivalDelay))));
        } else {
            texts[0] = "-";
        }
        Vector data = new Vector();
        data.addElement(name);
        data.addElement(new Integer(stationId));
        data.addElement(time);
        // Joins every input with '|', such as "8000|X|1205|1207|..." for station 8000, name "X",
        // arrival 1205 and departure 1207.
        data.addElement(new StringBuffer().append(stationId).append('|').append(name).append('|').append(arrivalTime).append('|').append(departureTime).append('|').append(arrivalDelay).append('|').append(departureDelay).append('|').append(platform).append('|').append(newPlatform).append('|').append(info).append('|').append(originId).append('|').append(targetId).toString());
        data.addElement(new Integer(index));
        data.addElement(new Integer(arrivalTime));
        if (arrivalTime != -1)
            data.addElement(Localizer.toDateTime(itemList.getDay(), StringUtils.addMinutes(arrivalTime, StringUtils.identity(StringUtils.parseOffset(arrivalDelay)))));
        else
            data.addElement(time);
        // The arrival block runs after the departure block, so when both delays parse the arrival
        // delay wins: a departure delay of 3 and an arrival delay of 5 give 300000.
        int delayMillis = 0;
        String departureDelayText = "";
        int delay = StringUtils.identity(StringUtils.parseOffset(departureDelay));
        // 0x80000000 is Integer.MIN_VALUE; only other parsed delays, with a departure time
        // present, produce a delay text such as "+3" or "-2".
        if (delay != 0x80000000 && departureTime >= 0) {
            if (delay >= 0)
                departureDelayText = "+" + delay;
            else
                departureDelayText = "" + delay;
            texts[3] = StringUtils.formatOffset(departureTime, delay, false);
            colors[3] = StringUtils.delayColor(delay);
            secondaryColors[3] = StringUtils.delayColor(delay);
            delayMillis = 60000 * delay;
        } else
        if (departureTime != -1 && StringUtils.isCancel(departureDelay)) {
            row.setAlignments(headerRowsCancelled);
            departureDelayText = Localizer.getText("RT_CANCEL_STOP");
            row.setSubtitle(Localizer.getText("RT_CANCEL_STOP"));
        }
        String arrivalDelayText = "";
        delay = StringUtils.identity(StringUtils.parseOffset(arrivalDelay));
        if (delay != 0x80000000 && arrivalTime >= 0) {
            if (delay >= 0)
                arrivalDelayText = "+" + delay;
            else
                arrivalDelayText = "" + delay;
            texts[2] = StringUtils.formatOffset(arrivalTime, delay, false);
            colors[2] = StringUtils.delayColor(delay);
            secondaryColors[2] = StringUtils.delayColor(delay);
            delayMillis = 60000 * delay;
        } else
        if (arrivalTime != -1 && StringUtils.isCancel(arrivalDelay) && departureTime == -1) {
            row.setAlignments(headerRowsCancelled);
            arrivalDelayText = Localizer.getText("RT_CANCEL_STOP");
            row.setSubtitle(Localizer.getText("RT_CANCEL_STOP"));
        }
        data.addElement(new Integer(delayMillis));
        data.addElement(new Integer(departureTime));
        row.setValue(data);
        // Builds the detail HTML: the arrival label and time with the delay appended directly,
        // then the date unless hideDate, then the same for departure on a new line.
        if (arrivalTime >= 0) {
            details.append(Localizer.getText("OV_HEAD_AN")).append(" ").append(Localizer.formatTime(arrivalTime));
            if (!arrivalDelayText.equals(""))
                details.append(arrivalDelayText).append(" ");
            if (!hideDate)
                details.append(" ").append(Localizer.formatDateWeekday(Localizer.toDateTime(itemList.getDay(), arrivalTime)));
        }
        if (departureTime >= 0) {
            details.append("<br>");
            details.append(Localizer.getText("OV_HEAD_AB")).append(" ").append(Localizer.formatTime(departureTime));
            if (!departureDelayText.equals(""))
                details.append(departureDelayText).append(" ");
            if (!hideDate)
                details.append(" ").append(Localizer.formatDateWeekday(Localizer.toDateTime(itemList.getDay(), departureTime)));
        }
        String trackTag;
        // A changed platform takes priority and is highlighted. The tag always starts with
        // "track", which onSelected uses to open the station menu.
        if (!newPlatform.equals("") && !newPlatform.equals("---")) {
            trackTag = "track" + Localizer.getText("CAL_HEUTE") + " " + Localizer.getText("PLATF") + " " + newPlatform;
            details.append("<br>");
            details.append(Localizer.getText("CAL_HEUTE")).append(" ").append(Localizer.getText("PLATF")).append(" ").append(newPlatform);
            texts[4] = newPlatform;
            colors[4] = Constants.HIGHLIGHT_COLOR;
            secondaryColors[4] = Constants.HIGHLIGHT_COLOR;
        } else
        if (platform != null && !platform.equals("") && !platform.equals("---")) {
            trackTag = "track" + Localizer.getText("PLATF") + " " + platform;
            details.append("<br>");
            details.append(Localizer.getText("PLATF")).append(" ").append(platform);
            texts[4] = platform;
        } else {
            trackTag = "track";
        }
        row.setTextColors(colors);
        row.setTextSizes(secondaryColors);
        // The info text is added as its own line of the details.
        if (!info.equals("")) {
            details.append("<br>");
            details.append(info.trim());
            String bracketedInfo = "(" + info.trim() + ")";
        }
        row.setTag(trackTag);
        row.setHtml(details.toString().trim());
        row.setTexts(texts);
        row.setSeparatorResource(de.talnolor.android.jerusalem.R.perl.STOP);
        return row;
    }

    /**
     * Turns one St tag into a stopover row and its coordinates, then checks whether it is the
     * section's start or end stop. A non-numeric evaId drops the stop before anything is appended,
     * which keeps stopItems and stopCoordinates aligned.
     */
    public void addStopFromTable(Hashtable attributes) {
        int stationId = 0;
        String name = "";
        String arrivalTime = "";
        String arrivalDelay = "";
        String departureTime = "";
        String departureDelay = "";
        String platform = "";
        String newPlatform = "";
        String info = "";
        if (attributes.get("evaId") != null)
            try {
                stationId = Integer.parseInt((String)attributes.get("evaId"));
            }
            catch (Exception exception) {
                return;
            }
        if (attributes.get("name") != null)
            name = (String)attributes.get("name");
        if (attributes.get("arrTime") != null)
            arrivalTime = (String)attributes.get("arrTime");
        // adelay is preferred over arrDelay, and ddelay over depDelay.
        if (attributes.get("adelay") != null)
            arrivalDelay = (String)attributes.get("adelay");
        else
        if (attributes.get("arrDelay") != null)
            arrivalDelay = (String)attributes.get("arrDelay");
        if (attributes.get("depTime") != null)
            departureTime = (String)attributes.get("depTime");
        if (attributes.get("ddelay") != null)
            departureDelay = (String)attributes.get("ddelay");
        else
        if (attributes.get("depDelay") != null)
            departureDelay = (String)attributes.get("depDelay");
        if (attributes.get("platform") != null)
            platform = ((String)attributes.get("platform")).trim();
        if (attributes.get("newpl") != null)
            newPlatform = (String)attributes.get("newpl");
        if (attributes.get("realinfo") != null)
            info = (String)attributes.get("realinfo");
        // When only info is present the text starts with a space; buildStopoverItem trims it.
        if (attributes.get("info") != null)
            info = info + " " + (String)attributes.get("info");
        // Dates are hidden for context timetables of type 2 that have no request time.
        boolean hideDate = journeyContext != null && journeyContext.getTimetable().getType() == 2 && journeyContext.getTimetable().getRequestTime() == null;
        ItemRow item = buildStopoverItem(stationId, name, parseTime(arrivalTime), parseTime(departureTime), arrivalDelay, departureDelay, platform, newPlatform, info, originStopId, targetStopId, provider, stopIndex, hideDate);
        stopItems.addElement(item);
        int coordinates[] = new int[2];
        try {
            // Missing or non-numeric x or y makes parseInt throw NumberFormatException, so the
            // stop is stored with null coordinates.
            coordinates[0] = Integer.parseInt((String)attributes.get("x"));
            coordinates[1] = Integer.parseInt((String)attributes.get("y"));
        }
        catch (NumberFormatException numberformatexception) {
            coordinates = null;
        }
        stopCoordinates.addElement(coordinates);
        // The start stop is the station matching originStopId whose departure equals the section's
        // time; its one-based position goes to provider, so the third row gives 3.
        if (originStopId == stationId && parseTime(departureTime) == provider.getItemTime(stopIndex)) {
            provider.setFlag(stopItems.size(), stopIndex);
            currentStopPosition = stopItems.size();
        }
        // The end stop must follow the start. Once set, lastStopPosition is below size - 1 for
        // every later row, so only the first match counts: an end stop at row 6 gives 4.
        if (targetStopId == stationId && currentStopPosition != -1 && (lastStopPosition > stopItems.size() - 1 || lastStopPosition == -1)) {
            provider.setGap(stopItems.size() - 2, stopIndex);
            lastStopPosition = stopItems.size() - 2;
        }
    }

    /**
     * Converts "HH:MM" to an HHMM int, so "23:45" gives 2345. The first value parsed is the
     * baseline, and any smaller value gets 2400 added, so "00:10" after 23:45 gives 2410. Text
     * without a colon, including "", gives -1.
     */
    public int parseTime(String text) {
        if (text.indexOf(':') != -1) {
            int time = Integer.parseInt(text.substring(0, text.indexOf(':'))) * 100 + Integer.parseInt(text.substring(text.indexOf(':') + 1, text.length()));
            if (firstTimeMinutes == -1)
                firstTimeMinutes = time;
            // times earlier than the first parsed one belong to the next day
            if (firstTimeMinutes > time)
                return time + 2400;
            else
                return time;
        } else {
            return -1;
        }
    }

    /**
     * Rebuilds the page and replaces the refresh timer with one that fires at the next full
     * minute: 12.5 seconds into a minute the delay is 47500 ms.
     */
    @Override
    public void onSelect2(int id) {
        restartTimer();
        if (refreshTimer != null)
            refreshTimer.cancel();
        ThreadedTimerTask timerTask = new ThreadedTimerTask(this);
        refreshTimer = new Timer();
        refreshTimer.schedule(timerTask, 60000L - (new Date().getTime() % 60000L + 0L));
    }

    /**
     * Rebuilds the page on return and schedules the next refresh at the next full minute.
     */
    @Override
    public void onResume() {
        super.onResume();
        restartTimer();
        ThreadedTimerTask timerTask = new ThreadedTimerTask(this);
        refreshTimer = new Timer();
        refreshTimer.schedule(timerTask, 60000L - (new Date().getTime() % 60000L + 0L));
    }

    @Override
    public void onPause() {
        super.onPause();
        if (refreshTimer != null)
            refreshTimer.cancel();
    }

    public void setStopIndex(int index) {
        stopIndex = index;
    }

    public void setExtraHtml(String html) {
        extraHtml = html;
    }

    public void setSimpleMode(boolean flag) {
        simpleMode = flag;
    }

    /**
     * Only action 1 opens a map for the chosen location.
     */
    @Override
    public void onLocationSelected(Location2 location, int action) {
        if (action == 1)
            de.talnolor.ui.AppHelper.pushPageDefault(new MapViewHolder(location, this), this, 7);
    }

    public void setAllowEmpty(boolean flag) {
        allowEmpty = flag;
    }

    /**
     * Handles the codes given to this page's dialogs: 0 shows this page again, 1 returns to the
     * parent, and 2, used by the stopover error dialogs, returns to the page that requested the
     * stopovers.
     */
    @Override
    public void onSelect(int id) {
        switch (id) {
        case 0:
            de.talnolor.ui.AppHelper.pushPageDefault(this, null, 7);
            break;

        case 1:
            de.talnolor.ui.AppHelper.pushPageDefault(parentView, parentView, 9);
            break;

        case 2:
            de.talnolor.ui.AppHelper.pushPageDefault(returnView, null, 7);
            break;
        }
    }

    /**
     * Fetches the train handle using the stopover request with the sTI parameter replaced by
     * sTID=1. It returns true on any failure after showing an error dialog, and false once
     * trainNumber, cycle and puic are set.
     */
    public boolean loadTrainInfo(BasePanel panel, TextInputListener progress, int index) {
        byte response[];
        progress.setSelection(4);
        UrlBuilder request = buildTrainInfoRequest(index);
        request.removeParam("sTI");
        request.addParam("sTID", "1");
        progress.setMode(0);
        try {
            response = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(request.buildUrl()), progress);
        }
        catch (NetworkException networkexception) {
            if (progress.isEnabled())
                return true;
            de.talnolor.ui.AppHelper.showScreen(networkexception.buildErrorDialog(this, 0));
            return true;
        }
        progress.setMode(2);
        XmlStreamParser parser = new XmlStreamParser(this);
        // The handle is reset before parsing so a response without a JHandle tag is detected
        // below.
        trainNumber = -1;
        cycle = -1;
        puic = -1;
        realGraphId = null;
        try {
            parser.parse(response);
        }
        catch (Exception exception) {
            de.talnolor.ui.AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_ERROR"), exception.getMessage(), this, 0));
            exception.printStackTrace();
            return true;
        }
        if (trainNumber == -1) {
            String trainName = provider.getDisplayText(index);
            if (simpleMode)
                trainName = ((TrainRecord)provider).getRefTrainName(stopIndex, 0);
            de.talnolor.ui.AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(Localizer.getText("CAP_ERROR"), trainName + " notfound", this, 0));
            return true;
        }
        progress.setMode(3);
        progress.reset();
        return false;
    }

    /**
     * Builds the stopover request for a section. A Journey with ticket info uses the train-info
     * document and that ticket path; every other case uses the TR server with station, train name,
     * product filter, time and date parameters. It also sets originStopId and targetStopId, which
     * addStopFromTable needs while the response is parsed.
     */
    private UrlBuilder buildTrainInfoRequest(int index) {
        TalnolorDateTime time;
        // Departure requests, or search mode 1, query by the section's departure time. Other
        // requests use getArrivalTime.
        if (journeyContext == null || journeyContext.getTimetable().isDeparture() || journeyContext.getTimetable().getType() == 1)
            time = Localizer.toDateTime(provider.getDay(), provider.getItemTime(index));
        else
            time = Localizer.toDateTime(provider.getDay(), provider.getArrivalTime(index));
        UrlBuilder request;
        if (provider instanceof Journey) {
            String ticketInfo = ((Journey)provider).getTicketInfo();
            if (ticketInfo != null && ticketInfo.length() > 0) {
                request = new UrlBuilder((String)Talnolor.config.get("URL_TRAININFO_SERVER"), (String)Talnolor.config.get("URL_TRAININFO_DOCUMENT") + "/" + ticketInfo);
                Talnolor.addAndroidVersion(request);
                // Numbered parameters are read from config until the first missing index, so keys
                // 0, 1 and 2 give three parameters.
                for (int j = 0; Talnolor.config.containsKey("URL_TRAININFO_VAL_" + j); j++)
                    request.addParam((String)Talnolor.config.get("URL_TRAININFO_KEY_" + j), (String)Talnolor.config.get("URL_TRAININFO_VAL_" + j));

                TalnolorDateTime date = journeyContext.getTimetable().getRequestTime();
                if (date != null)
                    request.addParam((String)Talnolor.config.get("URL_TRAININFO_KEY_DATE"), Localizer.formatDate(date));
                request.setUtf8Encoding(true);
                return request;
            }
        }
        request = new UrlBuilder((String)Talnolor.config.get("URL_TR_SERVER"), (String)Talnolor.config.get("URL_TR_DOCUMENT"));
        Talnolor.addAndroidVersion(request);
        for (int j = 0; Talnolor.config.containsKey("URL_TR_VAL_" + j); j++)
            request.addParam((String)Talnolor.config.get("URL_TR_KEY_" + j), (String)Talnolor.config.get("URL_TR_VAL_" + j));

        if (journeyContext == null || journeyContext.getTimetable().isDeparture())
            request.addParam((String)Talnolor.config.get("URL_TR_KEY_BOARDTYPE"), (String)Talnolor.config.get("URL_TR_VAL_AB"));
        else
            request.addParam((String)Talnolor.config.get("URL_TR_KEY_BOARDTYPE"), (String)Talnolor.config.get("URL_TR_VAL_AN"));
        originStopId = provider.getWeight(index);
        targetStopId = provider.getPenalty(index);
        // A Journey queries by its start location name; other lists query by station id, prefixed
        // with "#", on the departure or arrival side.
        if (provider instanceof Journey)
            request.addParam((String)Talnolor.config.get("URL_TR_KEY_STATION"), journeyContext.getTimetable().getStartLocation().getName());
        else
        if (journeyContext == null || journeyContext.getTimetable().isDeparture())
            request.addParam((String)Talnolor.config.get("URL_TR_KEY_STID"), "#" + originStopId);
        else
            request.addParam((String)Talnolor.config.get("URL_TR_KEY_STID"), "#" + targetStopId);
        // The second station is sent only when it is known: for departures the end id if non-zero,
        // for arrivals the start id if non-zero.
        if (journeyContext != null && !journeyContext.getTimetable().isDeparture() || targetStopId == 0) {
            if (journeyContext != null && !journeyContext.getTimetable().isDeparture() && originStopId != 0)
                request.addParam((String)Talnolor.config.get("URL_TR_KEY_LOCF_STID"), "" + originStopId);
        } else {
            request.addParam((String)Talnolor.config.get("URL_TR_KEY_LOCF_STID"), "" + targetStopId);
        }
        String trainName = provider.getDisplayText(index);
        if (simpleMode)
            trainName = ((TrainRecord)provider).getRefTrainName(stopIndex, 0);
        request.addParam((String)Talnolor.config.get("URL_TR_KEY_TEXTF"), trainName);

        // The product filter comes from the first source that exists: the primary view, the reader
        // unless it shows "---", the timetable products, or else the default string.
        if (journeyContext != null && journeyContext.getPrimaryView() != null && !simpleMode)
            request.addParam((String)Talnolor.config.get("URL_TR_KEY_PRODF"), journeyContext.getPrimaryView().getEditor());
        else
        if (journeyContext != null && journeyContext.getReader() != null && !journeyContext.getReader().getEditor().equals("---") && !simpleMode)
            request.addParam((String)Talnolor.config.get("URL_TR_KEY_PRODF"), journeyContext.getReader().getEditor());
        else
        if (journeyContext != null && journeyContext.hasProducts() && !simpleMode)
            request.addParam((String)Talnolor.config.get("URL_TR_KEY_PRODF"), journeyContext.getTimetable().getProducts());
        else
            request.addParam((String)Talnolor.config.get("URL_TR_KEY_PRODF"), "11111111111111");
        // Hours are taken modulo 24 and both parts are padded to two digits, so a next-day value
        // of 2505 is sent as "01:05".
        int hhmm = Localizer.toHhmm(time);
        StringBuffer timeText = new StringBuffer();
        if (hhmm / 100 % 24 < 10)
            timeText.append("0");
        timeText.append(hhmm / 100 % 24);
        timeText.append(":");
        if (hhmm % 100 < 10)
            timeText.append("0");
        timeText.append(hhmm % 100);
        request.addParam((String)Talnolor.config.get("URL_TR_KEY_TIME"), timeText.toString());
        request.addParam((String)Talnolor.config.get("URL_TR_KEY_DATE"), Localizer.formatDate(time));
        return request;
    }

    /**
     * Returns the id that the graph request needs, or null while any handle value is missing. The
     * id is made once from two random numbers and the handle and then cached: with random values
     * 10 and 20, trainNumber 123, cycle 5 and puic 80 it is "30/133/40/15/80".
     */
    public String refreshView() {
        String id = null;
        if (trainNumber != -1 && puic != -1 && cycle != -1) {
            if (realGraphId == null) {
                int first = (int)(Math.random() * 333333D);
                int second = (int)(Math.random() * 499999D);
                StringBuffer idText = new StringBuffer();
                idText.append("" + first * 3);
                idText.append("/").append("" + (first + trainNumber));
                idText.append("/").append("" + second * 2);
                idText.append("/").append("" + (cycle + Math.abs(first - second)));
                idText.append("/").append("" + puic);
                realGraphId = idText.toString();
            }
            id = realGraphId;
        }
        return id;
    }

    /**
     * Returns path points for the section, or null when USE_REALGRAPH is not "1", when
     * loadTrainInfo fails, or on a network error. The stopovers are loaded through a separate
     * TrainInfoScreen so this page's stopItems stay unchanged, and findStopIndices runs before the
     * stop count is read because it removes stops without a time.
     */
    public Vector loadRealGraph(BasePanel panel, TextInputListener progress, int index) {
        Vector points = null;
        if (Talnolor.config.containsKey("USE_REALGRAPH") && Talnolor.config.get("USE_REALGRAPH").equals("1"))
            if (!loadTrainInfo(panel, progress, index)) {
                UrlBuilder request = buildRealGraphRequest(panel, progress, index);
                try {
                    byte response[] = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(request.buildUrl()), progress);
                    TrainInfoScreen stopoverScreen = new TrainInfoScreen(provider, journeyContext, panel);
                    stopoverScreen.setStopIndex(index);
                    Vector stops = stopoverScreen.loadStopovers(panel, progress, index);
                    int stopIndices[] = findStopIndices(stops, index);
                    String json = StringUtils.decodeUtf8(response);
                    points = parseRealGraphPoints(json, stopIndices, stops == null ? 0 : stops.size());
                }
                catch (NetworkException networkexception) {
                    if (!pendingRequest.isEnabled())
                        de.talnolor.ui.AppHelper.showScreen(networkexception.buildErrorDialog(this, 2));
                }
            } else {
                return null;
            }
        return points;
    }

    /**
     * Builds the graph request from config keys, with the id from refreshView as the train
     * parameter.
     */
    private UrlBuilder buildRealGraphRequest(BasePanel panel, TextInputListener progress, int index) {
        UrlBuilder request = new UrlBuilder((String)Talnolor.config.get("URL_RG_SERVER"), (String)Talnolor.config.get("URL_RG_DOCUMENT"));
        request.addParam((String)Talnolor.config.get("URL_RG_LOC_KEY"), (String)Talnolor.config.get("URL_RG_LOC_VAL"));
        request.addParam((String)Talnolor.config.get("URL_RG_TPL_KEY"), (String)Talnolor.config.get("URL_RG_TPL_VAL"));
        Object version = Talnolor.config.get("URL_RG_NV_RG");
        request.addParam((String)Talnolor.config.get("URL_RG_NV"), "" + version);
        request.addParam((String)Talnolor.config.get("URL_RG_TID"), refreshView());
        return request;
    }

    /**
     * Returns one int[3] of x, y and a stop flag per rgpoint, followed by an int[2] range of point
     * indices for the start and end stops, or null on any JSON error, including an empty stops
     * array. With stops at pathIdx 0, 4 and 9, ten points, stopCount 3 and stopIndices {0, 2},
     * points 0, 4 and 9 are flagged and the range is {0, 9}. Without matches the range spans every
     * point.
     */
    private Vector parseRealGraphPoints(String json, int stopIndices[], int stopCount) {
        Vector points = new Vector();
        int range[] = new int[2];
        try {
            JSONObject root = new JSONObject(json);
            JSONArray stops = root.getJSONArray("stops");
            JSONArray pathPoints = root.getJSONArray("rgpoints");
            stops.length();
            int pathIndex = stops.getJSONObject(0).getInt("pathIdx");
            int pointCount = pathPoints.length();
            range[0] = 0;
            range[1] = pointCount - 1;
            int stopNumber = 1;
            for (int pointIndex = 0; pointIndex < pointCount; pointIndex++) {
                int point[] = new int[3];
                JSONObject pathPoint = pathPoints.getJSONObject(pointIndex);
                point[0] = pathPoint.getInt("x");
                point[1] = pathPoint.getInt("y");
                // this point is the position of the next stop
                if (pathIndex == pointIndex && stopNumber <= stopCount) {
                    point[2] = 1;
                    if (stopNumber - 1 == stopIndices[0])
                        range[0] = pointIndex;
                    if (stopNumber - 1 == stopIndices[1])
                        range[1] = pointIndex;
                    try {
                        pathIndex = stops.getJSONObject(stopNumber).getInt("pathIdx");
                    }
                    catch (JSONException jsonexception) {
                        // After the last stop the next stop is looked for at the final point, but
                        // it is flagged only while stopNumber is still within stopCount.
                        pathIndex = pointCount - 1;
                    }
                    stopNumber++;
                }

                points.add(point);
            }

            points.add(range);
        }
        catch (JSONException jsonexception) {
            return null;
        }
        return points;
    }

    /**
     * Returns the positions of the start and end stops, or -1 for either one not found. Stops with
     * no time in element 2 are first removed from the given vector, so the positions and its size
     * refer to the filtered list.
     */
    private int[] findStopIndices(Vector stops, int index) {
        int result[] = {
            -1, -1
        };
        if (stops != null) {
            int originId = provider.getWeight(index);
            int originTime = provider.getItemTime(index) % 2400;
            int targetId = provider.getPenalty(index);
            provider.getItemType(index);
            for (Iterator iterator = stops.iterator(); iterator.hasNext();) {
                ItemRow item = (ItemRow)iterator.next();
                Vector data = (Vector)item.getValue();
                TalnolorDateTime time = (TalnolorDateTime)data.elementAt(2);
                if (time == null) {
                    iterator.remove();
                }
            }

            for (int j = 0; j < stops.size(); j++) {
                ItemRow item = (ItemRow)stops.get(j);
                Vector data = (Vector)item.getValue();
                int departureTime = ((Integer)data.elementAt(8)).intValue();
                int stationId = ((Integer)data.elementAt(1)).intValue();
                // Times are compared modulo 2400 so a next-day value matches: 2410 and 10 both
                // give 10. A departure of -1 never matches.
                if (stationId == originId && originTime == departureTime % 2400)
                    result[0] = j;
                // The end stop must be found after the start stop; a later match of either station
                // replaces the earlier one.
                if (stationId == targetId && result[0] != -1)
                    result[1] = j;
            }

        }
        return result;
    }

}
