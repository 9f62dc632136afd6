/*
 * Builds a form for asking for the departures or arrivals at one station, and turns its inputs
 * into a TripRequest that is handed to Talnolor.openTrip. The product filter lives in a separate
 * ProductFilterScreen. After each change to it, the form copies three values back: directionValue
 * from its restartTimer, textValue from getRequestProducts and currentSummary from toString.
 * buildRequest and buildSummary read those copies. restartTimer is the central refresh:
 * onSelected, onResume and the reset actions call it after input changes, and it recomputes the
 * search state, the visible reset rows, the stored station and which commands are offered. Picked
 * locations come back through onLocationSelected, product choices come back through onRefresh, and
 * applyRequest fills the whole form from an existing request.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Constants;
import de.talnolor.ui.DateTimePanel;
import de.talnolor.ui.ExpandableArea;
import de.talnolor.ui.InputPage;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.OfflinePlanManager;
import de.talnolor.ui.RecordStoreCache;
import de.talnolor.ui.TextInputField;
import de.talnolor.ui.WebBugTracker;

import java.util.Vector;

/**
 * Screen to enter a departure request. Currently: a combination of multiple
 * ItemRows. Talnolor.openTrip is called by this Screen when a search
 * is started.
 */
public final class DepartureRequestForm extends InputPage implements SelectionListener, LocationPickListener,
        RefreshListener {

    /**
     * Search states computed by restartTimer. When the search row is confirmed, onSelected blocks
     * the search only in STATE_EMPTY, where it shows an incomplete-input dialog instead.
     */
    private static int STATE_READY = 1;

    private static int STATE_INCOMPLETE = 2;

    private static int STATE_EMPTY = 3;

    /**
     * Set by restartTimer and read when the search row is confirmed.
     */
    private int state;

    /**
     * Offered as a command only in STATE_READY. Before searching again it deletes cached relations
     * with the same start and target.
     */
    private Choice refreshButton = new Choice(Localizer.getText("CMD_CR_UPDATE"), Choice.TYPE_BUTTON, 5);

    private ItemRow searchButton = new ItemRow(Localizer.getText("CR_SEARCH"));

    private ItemRow listButton = new ItemRow(Localizer.getText("CR_PROD"));

    private TextInputField directionField = new TextInputField(Localizer.getText("AN_AB_DIRECTION"), "dirItem", "",
            3, 0, this);

    private TextInputField textField = new TextInputField(Localizer.getText("AN_AB_TEXT"), "texItem", "",
            0, 100, this);

    private ItemRow resetDirectionButton = new ItemRow(new MultiImage("buttons", "DELETE"),
            Localizer.getText("AN_AB_RESET_DIRECTION"));

    private ItemRow resetProductsButton = new ItemRow(new MultiImage("buttons", "DELETE"),
            Localizer.getText("AN_AB_RESET_PRODUCTS"));

    private ItemRow nowButton = new ItemRow(new MultiImage("buttons", "JETZT"), Localizer
            .getText("TIM_NOW"));

    private ItemRow othersButton = new ItemRow(new MultiImage("buttons", "OTHERS"), Localizer
            .getText("REQ_TITLE"));

    private ItemRow favoritesButton = new ItemRow(new MultiImage("menu", "FAV"),
            Localizer.getText("FAVORITEN"));

    private ItemRow timeTypeButton = new ItemRow(new MultiImage[] { //
                    new MultiImage("buttons", "UNKNOWN") //
            }, new String[] { //
                    Localizer.getText("DEPARTURE"), " | ", Localizer.getText("ARRIVAL") //
            }, new String[] { "BR", "  ", "BL" });
    /**
     * Text and background colours for timeTypeButton: restartTimer applies enabledIcons in
     * departure mode and disabledIcons in arrival mode.
     */
    private int[] enabledIcons = new int[] { Constants.ICON_ON, Constants.ICON_ON, Constants.ICON_OFF };

    private int[] disabledIcons = new int[] { Constants.ICON_OFF, Constants.ICON_ON, Constants.ICON_ON };

    /**
     * Created in the constructor. It is added as a command only in STATE_READY while
     * SettingsScreen.isRealtimeEnabled() is true, and it starts a search with setFlagM(true).
     */
    private Choice offlineButton;

    /**
     * Starts at the construction time and supplies the date panel's first display text;
     * setJourneyFilter replaces it and writes it into the date panel.
     */
    private TalnolorDateTime journeyFilter = null;

    /**
     * While collapsed, buildRequest ignores the product choice, the text filter and the direction
     * and falls back to the configured ANAB_DEF products, and buildSummary uses defaultSummary.
     */
    private ExpandableArea optionsGroup;

    /**
     * Copied from productFilterScreen.restartTimer(). It is handed back to applySelection before
     * the filter screen is opened, so that screen reopens with the current choice.
     */
    private String directionValue = "";

    /**
     * Product string from productFilterScreen.getRequestProducts(), passed to
     * TripRequest.setProducts while the options are expanded.
     */
    private String textValue = "";

    /**
     * currentSummary is the filter screen's text for the current choice. defaultSummary is fixed
     * in the constructor after the ANAB_DEF default is applied, and restartTimer shows the product
     * reset row only while the two differ.
     */
    private String currentSummary = "";

    private String defaultSummary = "";

    private int pendingCount = 0;

    private final int initialMode;

    /**
     * Page the back command returns to.
     */
    private BasePanel owner;

    private ProductFilterScreen productFilterScreen;

    private TextInputField stationField;

    private DateTimePanel dateField;

    public DepartureRequestForm(BasePanel parent) {
        initialMode = 0;
        offlineButton = new Choice(Localizer.getText("CR_SEARCH_OFFLINE"), Choice.TYPE_BUTTON, 3);
        AppHelper.dispatchCommand(refreshButton, new MultiImage("options", "REFRESH"));
        AppHelper.dispatchCommand(offlineButton, new MultiImage("options", "OFFLINE"));
        journeyFilter = new TalnolorDateTime();
        owner = parent;
        addItem(okCommand);
        addItem(backCommand);
        setListener(this);
        // Setup sub panels.
        productFilterScreen = new ProductFilterScreen(this, 0, false);
        productFilterScreen.applySelection("");
        if (Talnolor.config.containsKey("ANAB_DEF")) {
            productFilterScreen.restoreSelection(0, (String) Talnolor.config
                    .get("ANAB_DEF"));
        }
        directionValue = productFilterScreen.restartTimer();
        currentSummary = defaultSummary = productFilterScreen.toString();
        textValue = productFilterScreen.getRequestProducts();
        showItem(new ItemRow(new MultiImage(Talnolor.logoImage), Localizer.getText(
                "ANAB_TITLE")));
        Vector items = new Vector();
        stationField = new TextInputField(Localizer.getText("LOC_STATION") + "  ",
                "locItem", "", 3, 0, this);
        stationField.setInputId("1");
        stationField.setStyle("TA_ANAB_DEP");
        stationField.setProducts(new int[] { 1 });
        // Try getting the input from saved place.
        String station = RecordStoreCache.open("AbfahrtRequest").getString("station");
        if (station != null) {
            if (StationStore.findStation(station) != null) {
                stationField.setValue(StationStore.findStation(station));
            }
        }
        directionField.setInputId("3");
        directionField.setProducts(new int[] { 1 });
        // The station, direction, text and date rows are all aligned on the longer of the station
        // and direction labels, so their value columns line up.
        String longest = StringUtils.longestString(new String[] { Localizer.getText(
                "LOC_STATION"), Localizer.getText("AN_AB_DIRECTION") });
        stationField.setAlignments(new String[] { "BL" + longest + " ", "  " });
        textField.setAlignments(new String[] { "BL" + longest + " ", "  " });
        directionField.setAlignments(new String[] { "BL" + longest + " ", "  " });
        items.addElement(stationField);
        dateField = new DateTimePanel(Localizer.getText("CAL_TIMEDATE"), "inputDate", "", true, "", "",
                this);
        dateField.setDisplayValue(Localizer.formatDateWeekday(journeyFilter));
        dateField.setAlignments(new String[] { "BL" + longest + " ", "  " });
        dateField.setStyle("TA_DATE_TIME");
        items.addElement(dateField);
        timeTypeButton.setStyle("TA_DATE_TIME_ANAB");
        searchButton.setStyle("TA_SHOW");
        items.addElement(searchButton);
        ItemRow none = new ItemRow("");
        none.setTag("no select");
        none.setStyle("TA_SEPARATOR");
        items.addElement(none);
        // The option rows go into the expandable area and are also added to the page list right
        // after it.
        Vector expand = new Vector();
        expand.addElement(listButton);
        expand.addElement(resetProductsButton);
        expand.addElement(directionField);
        expand.addElement(resetDirectionButton);
        optionsGroup = new ExpandableArea(false, expand);
        items.addElement(optionsGroup);
        items.addElement(listButton);
        items.addElement(resetProductsButton);
        items.addElement(directionField);
        items.addElement(resetDirectionButton);
        if (!AppHelper.isMenuBarEnabled()) {
            favoritesButton.setStyle("TA_BUTTON_TYPE2");
            favoritesButton.setFlag(1);
            items.addElement(favoritesButton);
        }
        ItemRow[] array = new ItemRow[items.size()];
        items.copyInto(array);
        showItems(array);
        selectItemFor(stationField);
        searchButton.setStyle("TA_SHOW");
        // Leaves the form with the default product filter, an empty direction and an empty text
        // filter.
        clearInputs();
    }

    /**
     * Recomputes everything that depends on the current inputs. The search button's side rows are
     * cleared first and re-added only in STATE_READY.
     */
    public void restartTimer() {
        searchButton.setSideRows(null, null, false, this);
        if (optionsGroup.isExpanded()) {
            // Show reset button of ANAB depending on user input.
            if (directionField.getText() != null && directionField.getText().length() > 0
                    || !"".equals(directionField.getValue())) {
                resetDirectionButton.setVisible(true);
            }
            else if ("".equals(directionField.getValue())) {
                if ((directionField.getText() == null) || directionField.getText().length() == 0) {
                    resetDirectionButton.setVisible(false);
                }
            }
            resetProductsButton.setVisible(!defaultSummary.equals(currentSummary));
            // The direction row is styled as the last member of the group unless the reset row
            // follows it.
            directionField.setStyle(//
                    resetDirectionButton.isVisible() ? "TA_EXPANDABLE_MEMBER"
                            : "TA_EXPANDABLE_LAST"//
            );
            onPrepare();

            searchButton.setStyle("TA_SHOW");
        }
        listButton.setIcon(new MultiImage("buttons", "LISTE"));

        listButton.setSubtitle(currentSummary);
        // Only stations that StationStore recognises are saved, so typed text that matches no
        // station never replaces the stored one.
        RecordStoreCache store = RecordStoreCache.open("AbfahrtRequest");
        if (StationStore.findStation((String) stationField.getValue()) != null) {
            store.put("station", (String) stationField.getValue());
        }
        // Without a station there is nothing to search, so both search commands are withdrawn.
        if ((stationField.getValue() == null) || (((String) stationField.getValue()).length() == 0)) {
            state = STATE_EMPTY;
            removeItem(refreshButton);
            removeItem(offlineButton);
        }
        else {
            TripRequest tripReq = buildRequest();
            // The condition reduces to two cases: a known station for which
            // RelationList.isValidFor accepts the request, or a request that OfflinePlanManager
            // can serve offline.
            if (StationStore.findStation((String) stationField.getValue()) != null
                    && (StationStore.findStation((String) stationField.getValue()) == null
                    || RelationList.isValidFor(tripReq, null)) || OfflinePlanManager.isOfflineRequestPossible(tripReq)) {
                state = STATE_READY;
                ItemRow card = new ItemRow("");
                card.setIcon(new MultiImage("buttons", "CARD"));
                card.setStyle("TA_SHOW_RIGHT");
                // In STATE_READY the search row gets a card icon on one side and the offline
                // choice on the other.
                searchButton.setSideRows(new ItemRow[] { card }, new Choice[] { offlineButton }, false, this);
                searchButton.setStyle("TA_SHOW_LEFT");
                addItem(refreshButton);
                // The offline command is offered only while the realtime setting is on.
                if (SettingsScreen.isRealtimeEnabled()) {
                    addItem(offlineButton);
                }
            } else {
                state = STATE_INCOMPLETE;
                searchButton.setStyle("TA_SHOW");
                removeItem(offlineButton);
                removeItem(refreshButton);
            }
        }
        // Colours the departure/arrival toggle to match the mode held by the date panel.
        if (dateField.isDeparture()) {
            timeTypeButton.setTextColors(enabledIcons);
            timeTypeButton.setBackColors(enabledIcons);
        } else {
            timeTypeButton.setTextColors(disabledIcons);
            timeTypeButton.setBackColors(disabledIcons);
        }
        // Repaints once all rows and commands have been updated.
        invalidateOnUiThread();
    }

    /**
     * Assembles a TripRequest. A station that StationStore does not find becomes a new active
     * Location2 of type 1 that carries only the typed name. The summary text, the date panel value
     * and the departure/arrival flag come from the form.
     */
    public TripRequest buildRequest() {
        Location2 loc = StationStore.findStation((String) stationField.getValue());
        if (loc == null) {
            loc = new Location2((String) stationField.getValue());
            loc.setActive(true);
            loc.setType(1);
        }
        TripRequest req = new TripRequest(loc, getSummaryText(), (TalnolorDateTime) dateField.getValue());
        // The options count only while the area is expanded. While it is collapsed, the request
        // gets the ANAB_DEF products if they are configured, and no direction or text filter.
        if (optionsGroup.isExpanded()) {
            req.setProducts(textValue);
            req.setTextFilter((String) textField.getValue());
            // A non-empty direction becomes the single possible destination. It is looked up like
            // the station, and created the same way if it is unknown.
            if ((directionField.getValue() != null) && (((String) directionField.getValue()).length() != 0)) {
                Location2 loc2 = StationStore.findStation((String) directionField.getValue());
                if (loc2 == null) {
                    loc2 = new Location2((String) directionField.getValue());
                    loc2.setActive(true);
                    loc2.setType(1);
                }
                req.setPossibleDestinations(new Location2[] { loc2 });
            }
        } else if (Talnolor.config.containsKey("ANAB_DEF")) {
            req.setProducts((String) Talnolor.config.get("ANAB_DEF"));
        }
        req.setDeparture(dateField.isDeparture());
        return req;
    }

    @Override
    public void onSelected(Choice cmd, BasePanel caller) {
        ItemRow item = getSelectedItem();
        boolean isEditMode = (cmd == cmdInputDone);
        if (cmd.equals(backCommand)) {
            AppHelper.pushPageDefault(owner, this, 9);
        } else if (isEditMode || (cmd == okCommand && item == optionsGroup)) {
            // Finishing text input in any row except the date panel resets the date to now before
            // the state is recomputed.
            if (isEditMode) {
                if (item != dateField) {
                    dateField.setValue((Object) new TalnolorDateTime());
                }
            }
            restartTimer();
        }
        else if (cmd == cmdInputAlt) {
            restartTimer();
        } else if (cmd.equals(okCommand)) {
            if (item == searchButton) {
                // Only STATE_EMPTY shows the incomplete-input dialog, which is answered through a
                // RequestCallback with code 7; any other state starts the search.
                if (state == STATE_EMPTY) {
                    AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CR_TITEL"), Localizer
                            .getText("CR_UNVOLLST"), new RequestCallback(this, null,
                            7), 0));
                } else {
                    WebBugTracker.sendWebBug(2);
                    Talnolor.openTrip(buildRequest(), this);
                }
            } else if (item == resetDirectionButton) {
                directionField.setValue((Object) null);
                restartTimer();
            } else if (item == listButton) {
                // Hands the current product choice back to the filter screen so it opens with that
                // choice; the result arrives in onRefresh.
                productFilterScreen.applySelection(directionValue);
                AppHelper.pushPageDefault(productFilterScreen, this, 7);
            } else if (item == resetProductsButton) {
                // resetDirection restores the default product filter; it does not touch the
                // direction field.
                resetDirection();
                restartTimer();
            } else if (item == nowButton) {
                setJourneyFilter(new TalnolorDateTime());
            } else if (item == othersButton) {
                AppHelper.postMessage(Talnolor.getConnectionName());
            } else if (item == favoritesButton) {
                AppHelper.pushPageWithKey(new FavoritesMenu(2, 2, null), null,
                        "favorites", 12);
            } else if (item == timeTypeButton) {
                dateField.setDeparture(!dateField.isDeparture());
                restartTimer();
            }
        } else {
            // The offline command sends the same request as the search row, marked with
            // setFlagM(true).
            if (cmd == offlineButton) {
                TripRequest req = buildRequest();
                req.setFlagM(true);
                Talnolor.openTrip(req, this);
            } else if (cmd.equals(refreshButton)) {
                // Delete cached relations that have the same start
                // and target locations before searching again.
                TripRequest req = buildRequest();
                RelationList.deleteMatchingRelations(req.getStartLocation(), req.getTargetLocation(),
                        (TalnolorDateTime) null);
                WebBugTracker.sendWebBug(2);
                // A second buildRequest builds the request that is actually sent; the first one
                // only supplied the start and target for the deletion.
                Talnolor.openTrip(buildRequest(), this);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        restartTimer();
    }

    @Override
    public void onRefresh(boolean stateOK, int mode) {
        // Only a confirmed result in mode 0 adopts the filter screen's new product choice; the
        // form is shown again either way.
        if (stateOK && mode == 0) {
            directionValue = productFilterScreen.restartTimer();
            textValue = productFilterScreen.getRequestProducts();
            currentSummary = productFilterScreen.toString();
            listButton.setSubtitle(currentSummary);
        }
        AppHelper.pushPageDefault(this, this, 9);
    }

    @Override
    public void onLocationSelected(Location2 loc, int id) {
        // Ids 1 and 3 set the station or direction field, reset the date to now and show this page
        // again, and id 1 also moves the selection to the search row. Ids 2 and 4 only set the
        // value.
        if (id == 1) {
            dateField.setValue((Object) new TalnolorDateTime());
            stationField.setValue(loc);
            selectItemFor(searchButton);
            AppHelper.pushPageWithKey(this, null, "departure", 12);
        } else if (id == 3) {
            dateField.setValue((Object) new TalnolorDateTime());
            directionField.setValue(loc);
            AppHelper.pushPageDefault(this, this, 9);
        } else if (id == 2) {
            stationField.setValue(loc);
        } else if (id == 4) {
            directionField.setValue(loc);
        }
    }

    private String getSummaryText() {
        return buildSummary((String) directionField.getValue());
    }

    /**
     * Builds the request's summary text. It starts with a departure or arrival prefix. While the
     * options are expanded it adds the product summary, the given direction and the text filter;
     * while they are collapsed it adds defaultSummary instead. For example, departures with
     * currentSummary "Bus", direction "Main St" and an empty text filter give "<departures text>:
     * Bus, <direction label> Main St".
     */
    public String buildSummary(String direction) {
        StringBuffer buffer = new StringBuffer();
        buffer.append((dateField.isDeparture() ? Localizer.getText("AN_AB_ABFAHRTEN") : Localizer
                .getText("AN_AB_ANKUNFT"))
                + ": ");

        if (optionsGroup.isExpanded()) {
            if (currentSummary.length() > 0) {
                buffer.append(currentSummary);
            }
            if ((direction != null) && (direction.length() != 0)) {
                // The prefix is already in the buffer, so this check and the one for the text
                // filter always pass, and each added part is preceded by ", ".
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(Localizer.getText("AN_AB_DIRECTION"));
                buffer.append(' ');
                buffer.append(direction);
            }
            if ((textField.getValue() != null) && (((String) textField.getValue()).length() != 0)) {
                if (buffer.length() > 0) {
                    buffer.append(", ");
                }
                buffer.append(Localizer.getText("MAP_TEXT"));
                buffer.append(' ');
                buffer.append((String) textField.getValue());
            }
        } else if (defaultSummary.length() > 0) {
            buffer.append(defaultSummary);
        }
        return buffer.toString();
    }

    /**
     * Called at the end of the constructor, so the form starts with default products, no direction
     * and an empty text filter.
     */
    private void clearInputs() {
        resetDirection();
        directionField.setValue((Object) null);
        textField.setValue((Object) "");
    }

    /**
     * Resets the product filter to the configured ANAB_DEF default, or to an empty selection if
     * there is none, and copies the filter screen's values back into the form.
     */
    private void resetDirection() {
        productFilterScreen.applySelection("");
        if (Talnolor.config.containsKey("ANAB_DEF")) {
            productFilterScreen.restoreSelection(0, (String) Talnolor.config
                    .get("ANAB_DEF"));
        }
        directionValue = productFilterScreen.restartTimer();
        currentSummary = productFilterScreen.toString();
        textValue = productFilterScreen.getRequestProducts();
        listButton.setSubtitle(currentSummary);
    }

    /**
     * Stores the date as journeyFilter, shows it in the date panel and moves the selection to the
     * search row.
     */
    public void setJourneyFilter(TalnolorDateTime newFilter) {
        journeyFilter = newFilter;
        dateField.setValue((Object) journeyFilter);
        selectItemFor(searchButton);
    }

    /**
     * Fills the form from an existing request and expands the options only if something differs
     * from the defaults.
     */
    public void applyRequest(TripRequest request) {
        stationField.setValue(request.getStartLocation());
        String filter = request.getProducts();
        productFilterScreen.applySelection("");

        boolean expand = false;
        // A product filter that differs from ANAB_DEF is restored and expands the options. Without
        // a configured default, a filter is restored only if it contains '0'. In every other case
        // the default, if one exists, is applied.
        if (filter != null && Talnolor.config.containsKey("ANAB_DEF")
                && !filter.equals((String) Talnolor.config.get("ANAB_DEF"))) {
            productFilterScreen.restoreSelection(0, filter);
            expand = true;
        }

        else if (Talnolor.config.containsKey("ANAB_DEF") == false && filter != null && filter.indexOf('0') != -1) {
            productFilterScreen.restoreSelection(0, filter);
            expand = true;
        }

        //no filter in the request
        else {
            if (Talnolor.config.containsKey("ANAB_DEF")) {
                productFilterScreen.restoreSelection(0, (String) Talnolor.config
                        .get("ANAB_DEF"));
            }
        }
        directionValue = productFilterScreen.restartTimer();
        textValue = productFilterScreen.getRequestProducts();
        currentSummary = productFilterScreen.toString();
        // restoring the possible destination in the destination field
        if (request.getPossibleDestinations() == null
                || request.getPossibleDestinations()[0] == null
                || request.getPossibleDestinations()[0].getName() == null) {
            this.directionField.setValue((Object) null);
        } else {
            this.directionField.setValue(request.getPossibleDestinations()[0]);
            expand = true;
        }
        // sets a possible text field filter
        if (request.getTextFilter() != null) {
            this.textField.setValue((Object) request.getTextFilter());
            expand = true;
        }
        // Expanded unconditionally here and collapsed again just below, so the area ends up
        // expanded exactly when expand is true.
        optionsGroup.setExpanded(true);

        // collapse the options again if nothing differs from the defaults
        if (expand == false) {
            optionsGroup.setExpanded(false);
        }
        dateField.setDeparture(request.isDeparture());
        // A request without a time keeps the date panel's current value.
        if (request.getRequestTime() != null) {
            dateField.setValue((Object) request.getRequestTime());
        }
        selectItemFor(searchButton);

    }
}
