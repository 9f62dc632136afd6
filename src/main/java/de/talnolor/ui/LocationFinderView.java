/*
 * Search page for picking a location. Typing filters a SuggestionAdapter shown in a list. The
 * nearby and map buttons feed into onLocationSelected, which by mode opens a list, starts
 * matching, saves the station or loads a live map. Menu choices arrive in onSelected. Edit, delete
 * and purge first show confirmation dialogs, and their answers come back through onRefresh with
 * code 1 (delete), 2 (purge) or 3 (rename); afterwards the results are refreshed and this page is
 * shown again. The station field must hold the affected location before edit or delete runs. Small
 * helper listener classes keep a reference to this page and use its package-private fields.
 */
package de.talnolor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talnolor.android.ActivityResultListener;
import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.livemap.LiveMapException;
import de.talnolor.android.livemap.LiveMapLoader;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.ListPanel;
import de.talnolor.android.ui.PasswordField;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.FavoritesMenu;
import de.talnolor.main.Talnolor;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationListScreen;
import de.talnolor.main.LocationPickListener;
import de.talnolor.main.MatchMeScreen;
import de.talnolor.main.RefreshListener;
import de.talnolor.main.RelationList;
import de.talnolor.main.RequestListener;
import de.talnolor.main.ScreenProvider;
import de.talnolor.main.StationStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Search page with live suggestions, buttons for nearby, map and voice search, and commands to
 * add, edit and delete stored stations. Picked locations go to pickListener together with the back
 * mode.
 */
public class LocationFinderView extends InputPage implements SelectionListener, ActivityResultListener, RequestListener, LocationPickListener, RefreshListener {
    /**
     * Static, so one handler is shared by every instance and set on each adapter as its info
     * handler.
     */
    public static View.OnClickListener infoClickListener = new AbbreviationsClickListener();
    private LocationPickListener pickListener = null;
    /**
     * A null value allows every type, as isAllowed shows.
     */
    private int[] allowedTypes = null;
    /**
     * This command is only put in the menu when a location server exists. Selecting it opens a
     * LocationInputDialog for adding a station.
     */
    private final Choice addStationCommand = new Choice(Localizer.getText("SE_TITLE"), Choice.STYLE_PRIMARY, 4);
    final Choice deleteCommand = new Choice(Localizer.getText("CMD_DELETE"), Talnolor.STYLE_ACCENT, 5);
    final Choice editCommand = new Choice(Localizer.getText("CMD_EDIT"), Talnolor.STYLE_ACCENT, 6);
    // Asks before all stored places go (onRefresh code 2).
    private final Choice purgeCommand = new Choice(Localizer.getText("CMD_DELETEALL"), Choice.SCREEN, 10);
    private final Choice cancelCommand = new Choice(Localizer.getText("CMD_ABORT"), Choice.STYLE_SECONDARY, 2);
    /**
     * The location that edit, delete and rename act on. startEditStation, confirmDelete,
     * validateEdit and onRefresh all dereference it, so it must be set before those commands are
     * chosen.
     */
    Location2 station = null;
    /**
     * Set by setSearchText. NearbyClickListener passes it as the extra of its type 98 location.
     */
    String searchText = null;
    /**
     * The rename dialog built in startEditStation. onSelected compares a sender with it to tell
     * its ok and cancel apart from this page's own commands.
     */
    private ListPanel editDialog;
    private View.OnClickListener searchClick;
    private View.OnClickListener nearbyClick;
    private View.OnClickListener mapClick;
    private View.OnClickListener voiceClick;
    private de.talnolor.android.SelectionListener resultListener;
    protected AdapterView.OnItemLongClickListener itemLongClickListener;
    private TextWatcher textWatcher;
    private TextView.OnEditorActionListener editorActionListener;
    private AdapterView.OnItemClickListener itemClickListener = new ResultClickListener(this);
    /**
     * Back mode from the constructor. It is passed to pickListener with each saved location and
     * chooses the title in startSelectStation.
     */
    private int mode;
    /**
     * Panel shown on back and when onSelect receives code 1. It is also the panel handed to the
     * live map loader.
     */
    private BasePanel parentPanel;
    private ImageButton locationButton;
    private ImageButton mapButton;
    private ImageButton searchButton;
    private ImageButton voiceButton;
    ProgressBar progressBar;
    EditText inputView;
    TextView messageView2;
    ListView resultList;
    de.talnolor.android.SuggestionAdapter resultAdapter;

    /**
     * Creates a new instance of LocationFinderView
     */
    public LocationFinderView(String fieldTitle, BasePanel nextScreen,
            LocationPickListener listener, int backMode,
            Location2 loc, int[] allowedTypes, boolean showAreas, boolean showPOIs) {
        // The helper listeners are built first because the widgets below are wired to them.
        itemLongClickListener = new ResultLongClickListener(this);
        resultListener = new StatusUpdateListener(this);
        searchClick = new SearchButtonClickListener(this);
        nearbyClick = new NearbyClickListener(this);
        mapClick = new MapClickListener(this);
        voiceClick = new VoiceSearchClickListener(this);
        textWatcher = new FilterTextWatcher(this);
        editorActionListener = new SearchEditorActionListener(this);
        this.pickListener = listener;
        this.mode = backMode;
        parentPanel = nextScreen;
        this.allowedTypes = allowedTypes;
        // add menu entries
        this.addItem(backCommand);
        this.addItem(okCommand);

        // An absent GIS_AVAIL counts as available. Only the exact string "0" switches adding off.
        if (Talnolor.hasLocationServer() && (!Talnolor.config.containsKey("GIS_AVAIL")
                  || !((String) Talnolor.config.get("GIS_AVAIL")).equals("0"))) {
            this.addItem(addStationCommand);
            AppHelper.dispatchCommand(
                addStationCommand, new MultiImage("options", "ADDSTATION"));
        }

        this.addItem(deleteCommand);
        this.addItem(editCommand);
        this.addItem(purgeCommand);
        // This page receives its own menu selections in onSelected.
        setListener(this);

        rootLayout = (LinearLayout) LayoutInflater.from(TalnolorActivity.activity).inflate(R.layout.location_finder_activity, null);
        locationButton = (ImageButton) rootLayout.findViewById(R.id.stations_nearby_button);
        locationButton.setImageBitmap(new MultiImage("menu", "POI").createIcon());
        locationButton.setOnClickListener(nearbyClick);
        // Nearby is shown only when type 1 is allowed and a POI server exists.
        locationButton.setVisibility(this.isAllowed(1) && Talnolor.hasPoiServer() ? View.VISIBLE : View.GONE);

        mapButton = (ImageButton) rootLayout.findViewById(R.id.stations_from_map_button);
        mapButton.setImageBitmap(new MultiImage("buttons", "MAP").createIcon());
        // Without LOCATION_LAT1 in the config, the map button is hidden and gets no click handler.
        if (Talnolor.config.containsKey("LOCATION_LAT1")) {
            mapButton.setOnClickListener(mapClick);
        }
        else {
            mapButton.setVisibility(View.GONE);
        }

        searchButton = (ImageButton) rootLayout.findViewById(R.id.search_button);
        searchButton.setOnClickListener(searchClick);

        voiceButton = (ImageButton) rootLayout.findViewById(R.id.stations_voice_search);
        voiceButton.setImageResource(R.drawable.ic_btn_speak_now);
        // Looks for any activity that handles speech recognition. With none, the button stays
        // hidden and gets no handler.
        List<ResolveInfo> activities = TalnolorActivity.activity.getPackageManager().queryIntentActivities(
                new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0);
        voiceButton.setVisibility(activities.isEmpty() ? View.GONE : View.VISIBLE);
        // A config value of "0" hides the button even when recognition is available.
        if ("0".equals(Talnolor.config.get("ENABLE_SPEECH_SEARCH"))) {
            voiceButton.setVisibility(View.GONE);
        }
        if (!activities.isEmpty()) {
            voiceButton.setOnClickListener(voiceClick);
        }

        progressBar = (ProgressBar) rootLayout.findViewById(R.id.activity_indicator);
        inputView = (EditText) rootLayout.findViewById(R.id.input_view);
        // The hint reads, for example, "<input help>: <fieldTitle>".
        inputView.setHint(Localizer.getText("SL_INPUT_INIT_HELP") + ": " + fieldTitle);
        inputView.addTextChangedListener(textWatcher);
        inputView.setOnEditorActionListener(editorActionListener);

        messageView2 = (TextView) rootLayout.findViewById(R.id.message);
        applyTextSize(messageView2);

        resultList = (ListView) rootLayout.findViewById(R.id.result_list);
        resultList.setOnItemClickListener(itemClickListener);
        resultList.setOnItemLongClickListener(itemLongClickListener);
        resultAdapter = new de.talnolor.android.SuggestionAdapter(TalnolorActivity.activity, allowedTypes, showPOIs);
        resultAdapter.setInfoClickListener(infoClickListener);
        resultAdapter.setSelectionListener(resultListener);
        resultList.setAdapter(resultAdapter);
        // The explicit search button is shown only when the adapter does not include nearby
        // entries.
        searchButton.setVisibility(resultAdapter.isIncludeNearby() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With an empty field, filtering runs again with no text so the list is repopulated. Typed
        // text keeps the current results.
        if (inputView.getText().toString().trim().length() == 0) {
            resultAdapter.getFilter().filter("");
        }
        inputView.requestFocus();
        InputMethodManager imm = (InputMethodManager) TalnolorActivity.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Hiding the keyboard and then force-showing it brings it up for the focused input
            // field each time the page resumes.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        InputMethodManager imm = (InputMethodManager) TalnolorActivity.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            // Closes the keyboard so it does not stay open over the next page.
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
    }

    /**
     * Same as the full constructor, with showPOIs set to false.
     */
    public LocationFinderView(String fieldTitle, BasePanel nextScreen,
            LocationPickListener listener, int backMode,
            Location2 loc, int[] allowedTypes, boolean showAreas) {
        this(fieldTitle, nextScreen, listener, backMode, loc, allowedTypes, showAreas, false);
    }

    /**
     * Defaults showAreas to true.
     */
    public LocationFinderView(String fieldTitle, BasePanel nextScreen,
            LocationPickListener listener, int backMode,
            Location2 loc, int[] allowedTypes) {
        this(fieldTitle, nextScreen, listener, backMode, loc, allowedTypes, true);
    }

    /**
     * Allows every location type.
     */
    public LocationFinderView(String fieldTitle, BasePanel nextScreen,
            LocationPickListener listener, int backMode,
            Location2 loc) {
        this(fieldTitle, nextScreen, listener, backMode, loc, null, true);
    }

    /**
     * Uses the localized choose-station title and allows every type.
     */
    public LocationFinderView(BasePanel nextScreen, LocationPickListener listener, int backMode,
            Location2 loc) {
        this(Localizer.getText("SL_CHOOSESTATION"), nextScreen, listener, backMode, loc, null, true);
    }

    /**
     * Uses the localized choose-station title with the given type filter.
     */
    public LocationFinderView(BasePanel nextScreen, LocationPickListener listener, int backMode,
            Location2 loc, int[] allowedTypes) {
        this(Localizer.getText("SL_CHOOSESTATION"), nextScreen, listener, backMode, loc, allowedTypes, true);
    }

    /**
     * Returns true for any type when allowedTypes is null, and otherwise only when the type
     * appears in the array, so an empty array allows nothing. For example, with {1, 2},
     * isAllowed(1) is true and isAllowed(3) is false.
     */
    boolean isAllowed(int type) {
        boolean allowed = true;
        if (this.allowedTypes != null) {
            allowed = false;
            for (int aType : this.allowedTypes) {
                if (type == aType) {
                    allowed = true;
                    break;
                }
            }
        }
        return allowed;
    }

    /**
     * Reloads the suggestions after stored stations change, and does nothing if the adapter is not
     * built.
     */
    private void refreshResults() {
        if (resultAdapter != null) {
            resultAdapter.refresh();
        }
    }

    private void applyTextSize(TextView tv) {
        // A leftAligned() value of 0 picks the small size, 2 picks the large size, and any other
        // value picks medium.
        int sizeId = ItemRow.leftAligned() == 0 ? R.dimen.small : ItemRow.leftAligned() == 2 ? R.dimen.large : R.dimen.medium;
        // the ids refer to dimension resources, so resolve them to pixel sizes
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, TalnolorActivity.activity.getResources().getDimension(sizeId));
    }

    /**
     * Dispatches choices from this page and from editDialog. Back counts only when this page sends
     * it, and ok and cancel only when editDialog sends them, so this page's own ok choice does
     * nothing here.
     */
    @Override
    public void onSelected(Choice choice, BasePanel sender)
    {
        if (choice == backCommand && sender == this) {
            AppHelper.pushPageDefault(parentPanel, this, 9);
        }
        else {
            if (choice == addStationCommand) {
                startSelectStation();
            }
            else if (choice == editCommand) {
                startEditStation();
            }
            else if (choice == okCommand && sender == editDialog) {
                validateEdit();
            }
            else if (choice == deleteCommand) {
                confirmDelete();
            }
            else if (choice == purgeCommand) {
                AppHelper.showScreen(new AlertDialogView(this, Localizer.getText("SL_ASK_DELETEALL"), 2));
            }
            else if (choice == cancelCommand && sender == editDialog) {
                AppHelper.pushPageDefault(this, this, 9);
            }
        }
    }

    private void startEditStation() {
        editDialog = new ListPanel(null);
        // The rename field is prefilled with the station's current name.
        PasswordField edName = new PasswordField(Localizer.getText("SE_INPUT_STATION"), station.getName(), 50, 4);

        editDialog.addEntry(edName);
        // cancelCommand and okCommand are the same objects this page uses, which is why onSelected
        // checks the sender.
        editDialog.addItem(cancelCommand);
        editDialog.addItem(okCommand);

        editDialog.setListener(this);
        // A station that is used in a relation or is a favourite first gets a warning. That
        // warning is built with this page and code 2, and onSelect opens editDialog for code 2.
        if (RelationList.hasRelationWith(station) || FavoritesMenu.containsStation(station)) {
            ScreenProvider pop = new MessageDialog(Localizer.getText("CAP_WARN"),
                      Localizer.getText("SL_EDIT_WARN1") + Localizer.getText("SL_EDIT_WARN2"),
                      this,
                      2);
            AppHelper.showScreen(pop);
        }
        else {
            AppHelper.pushPageDefault(editDialog, this, 7);
        }
    }

    private void startSelectStation() {
        String title = "";

        // Mode 3 takes the SE_TITLE_S text, modes 2, 4 and 6 take SE_TITLE_T, and any other mode
        // gets an empty title.
        if (mode == 3) {
            title = Localizer.getText("SE_TITLE_S");
        }
        else if (mode == 4 || mode == 6 || mode == 2) {
            title = Localizer.getText("SE_TITLE_T");
        }

        // The dialog starts with the text typed here and reports to this page with request id 1.
        // onLocationSelected turns mode 1 into saveStation.
        AppHelper.pushPageDefault(
            new LocationInputDialog(
                title, this.getInputText(), this, 1, this, this.allowedTypes, true),
            this, 7
        );
    }

    private void confirmDelete() {
        ScreenProvider pop;

        // For a station in a relation or among favourites, the delete question adds a dependency
        // warning. Answer code 1 returns to onRefresh, which deletes the station when confirmed.
        if (RelationList.hasRelationWith(station) || FavoritesMenu.containsStation(station)) {
            pop = new AlertDialogView(this, Localizer.getText("SL_ASK_DELETE1") + station.getName() +
                            Localizer.getText("SL_ASK_DELETE2") + " " + Localizer.getText("SL_ASK_DELETEDEP"),
                      1);
        }
        else {
            pop = new AlertDialogView(this, Localizer.getText("SL_ASK_DELETE1") + station.getName() +
                            Localizer.getText("SL_ASK_DELETE2"),
                      1);
        }

        AppHelper.showScreen(pop);
    }

    /**
     * Checks the new name in order. An unchanged name returns to this page and an empty name gets
     * a warning. A name already stored gets a warning too. Any other name leads to a confirmation
     * with code 3, which onRefresh completes.
     */
    private void validateEdit() {
        PasswordField edName = (PasswordField) editDialog.getEntry(0);
        String newName = edName.getText();

        // For example, keeping "Main St" as "Main St" goes straight back and stores nothing.
        if (newName.equals(station.getName())) {
            AppHelper.pushPageDefault(this, this, 9);
        }
        else if (newName == null || newName.length() == 0) {
            ScreenProvider pop = new MessageDialog(Localizer.getText("CAP_WARN"),
                      Localizer.getText("SE_ERR_INPUTEMPTY"),
                      this,
                      2);
            AppHelper.showScreen(pop);
        }
        else {
            ScreenProvider pop;
            if (StationStore.hasStation(newName)) {
                pop = new MessageDialog(Localizer.getText("CAP_WARN"),
                          Localizer.getText("SL_EDIT_NAME_WARN1") + newName +
                                    Localizer.getText("SL_EDIT_NAME_WARN2"),
                          this,
                          2);
            }
            else {
                // If the station is in a relation, the edit warning is appended to the rename
                // question.
                if (RelationList.hasRelationWith(station)) {
                    pop = new AlertDialogView(this, Localizer.getText("SL_ASK_DELETE1") + station.getName() +
                                    Localizer.getText("SL_ASK_EDIT1") + newName + Localizer.getText("SL_ASK_EDIT2") +
                                    Localizer.getText("SL_EDIT_WARN1"),
                              3);
                }
                else {
                    pop = new AlertDialogView(this, Localizer.getText("SL_ASK_DELETE1") + station.getName() +
                                    Localizer.getText("SL_ASK_EDIT1") + newName + Localizer.getText("SL_ASK_EDIT2"),
                              3);
                }
            }
            AppHelper.showScreen(pop);
        }
    }

    @Override
    public void onRefresh(boolean done, int entry) {
        if (done) {
            switch (entry) {
                case 1:
                    StationStore.deleteStation(station);
                    break;
                case 2:
                    StationStore.purgeStations();
                    break;
                case 3:
                    // Reads the new name again from editDialog, so the dialog must still hold the
                    // text that validateEdit checked.
                    PasswordField edName = (PasswordField) editDialog.getEntry(0);
                    String newName = edName.getText();

                    // The stored entry is renamed from the old name to the new one, and then the
                    // original station object is deleted.
                    StationStore.renameStation(station.getName(), newName);
                    StationStore.deleteStation(station);
                    break;
            }
            refreshResults();
        }
        AppHelper.pushPageDefault(this, this, 9);
    }

    @Override
    public void onLocationSelected(Location2 loc, int mode) {
        if (mode == 0) {
            AppHelper.pushPageDefault(
                new LocationListScreen(loc, this, 1, this, 2, ""),
                this, 7);
        }
        else if (mode == 3) {
            WebBugTracker.sendWebBug(10);
            new MatchMeScreen(this).startMatch(true, this);
        }
        else if (mode == 1) {
            saveStation(loc);
        }
        else if (mode == 2) {
            try {
                AppHelper.pushPageDefault(
                    LiveMapLoader.load(parentPanel, this, 1),
                    this, 7);
            }
            catch (LiveMapException lme) {
                // The error dialog reports to this page with code 0, which onSelect turns into
                // showing this page again.
                AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"),
                        Localizer.getText("MAP_ERR_ERRCODE") + ": " + lme.getMessage(),
                        this, 0));
            }
        }
    }

    @Override
    public void onSelect(int param) {
        switch (param) {
            case 0:
                AppHelper.pushPageDefault(this, this, 9);
                break;
            case 1:
                AppHelper.pushPageDefault(parentPanel, this, 9);
                break;
            case 2:
                AppHelper.pushPageDefault(editDialog, this, 7);
                break;
        }
    }

    /**
     * Stores loc only when it is not active, is not type 98 and its name is not stored yet. An
     * active loc opens a list and returns without telling pickListener. Every other loc, stored or
     * not, goes to pickListener with this page's mode.
     */
    protected void saveStation(Location2 loc) {
        // Type 98 is the type NearbyClickListener gives its search location, so such a location is
        // never stored. A name that is already stored is not saved again but is still passed on.
        if (!loc.isActive() && loc.getType() != 98 &&
                  !StationStore.hasStation(loc.getName())) {
            StationStore.saveStation(loc);
        }
        else if (loc.isActive()) {
            AppHelper.pushPageDefault(
                new LocationListScreen(loc, this, 1, this),
                this, 7);
            return;
        }

        pickListener.onLocationSelected(loc, mode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Removes itself first, so each registration handles a single result.
        Talnolor.instance.removeResultListener(this);
        // Request 99699 with RESULT_OK carries the speech results. The first result, the
        // recognizer's best match, goes into the field, and the text watcher then filters the
        // suggestions.
        if (requestCode == 99699 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (!matches.isEmpty()) {
                inputView.setText(matches.get(0));
            }
        }
    }

    @Override
    public void setText(String s) {
        super.setText(s);
        SetInputTextRunnable setText = new SetInputTextRunnable(this, s);
        TalnolorActivity.activity.runOnUiThread(setText);
    }

    /**
     * Returns the text typed into the input field.
     */
    String getInputText() {
        return inputView.getText().toString();
    }

    /**
     * Non-null text hides the map button, and null leaves its visibility unchanged. The adapter
     * gets the text either way.
     */
    public void setSearchText(String text) {
        this.searchText = text;
        if (text != null) {
            mapButton.setVisibility(View.GONE);
        }
        resultAdapter.setText(text);
    }

    /**
     * Reduces the page to a plain picker. The menu keeps only back, long-click actions and the
     * nearby and map buttons go away, and the adapter drops nearby and history entries.
     * includeCurrent is passed straight to setIncludeCurrent.
     */
    public void closeView(boolean includeCurrent) {
        this.clearItems();
        this.addItem(ContentScreen.backCommand);
        this.getController().addItems(this);

        resultList.setOnItemLongClickListener(null);
        locationButton.setVisibility(View.GONE);
        mapButton.setVisibility(View.GONE);
        resultAdapter.setIncludeNearby(false);
        resultAdapter.setIncludeHistory(false);
        resultAdapter.setIncludeCurrent(includeCurrent);
    }

    @Override
    public boolean confirm(int confirmCode, String param) {
        return false;
    }
}
