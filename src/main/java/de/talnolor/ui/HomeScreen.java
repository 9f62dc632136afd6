/*
 * Home panel with a title row, a search box with clear and voice buttons, a grid of navigation
 * buttons and a list of favorites ordered by distance to the current position. onResume rebuilds
 * the whole layout and then requests a location fix. NearbyStopsUpdater receives the fix, sorts
 * the favorites with computeDistance and posts NearbyResultsUpdater to fill the list. The helper
 * listeners read the package-visible view fields, so buildLayout must run before any of them
 * fires.
 */
package de.talnolor.ui;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import de.talnolor.android.ActivityResultListener;
import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.Talnolor;
import de.talnolor.main.Location2;
import de.talnolor.main.MainMenu;
import de.talnolor.main.StationStore;
import de.talnolor.main.TextSearchTask;
import de.talnolor.main.TripRequest;

import java.util.ArrayList;

public class HomeScreen extends BasePanel implements SelectionListener, ActivityResultListener {
  private BasePanel parentView;
  private final Choice backCommand = new Choice(Localizer.getText("CMD_BACK"), Choice.BACK, 1);
  private final MainMenu dispatcher = new MainMenu();
  private ViewGroup rootView;
  EditText searchField;
  ToggleButton[] navButtons;
  View progressBar;
  ListView favoritesList;
  private TextView favoritesTitle;
  TextView emptyText;
  
  
  /**
   * The back choice is added before the dispatcher's menu items, and the panel handles its own
   * selections in onSelected.
   */
  public HomeScreen(BasePanel base_1) {
    parentView = base_1;
    addItem(backCommand);
    dispatcher.addItems(this);
    setListener(this);
  }
  
  

  private void buildLayout() {
    // Text typed before a rebuild is carried over into the new search field.
    String searchString = "";
    if (searchField != null)
      searchString = searchField.getText().toString();
    // The root layout is created once and reused; later rebuilds only empty it, so getView keeps
    // returning the same object.
    if (rootView == null) {
      rootView = new LinearLayout(TalnolorActivity.activity);
      rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
      ((LinearLayout)rootView).setOrientation(LinearLayout.VERTICAL);
      rootView.setBackgroundColor(Constants.BACKGROUND_COLOR);
      if (rootView.getBackground() instanceof BitmapDrawable)
        ((BitmapDrawable)rootView.getBackground()).setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
    }
    else {
      rootView.removeAllViews();
    }
    
    ItemRow title = new ItemRow(new MultiImage(Talnolor.logoImage), Localizer.getText("HOME_TAB"));
    title.setStyle("TITLE");
    rootView.addView(title.createView(0), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    // The home content is nested inside a generic content section placed under the title row.
    LinearLayout section = (LinearLayout)TalnolorActivity.activity.getLayoutInflater().inflate(R.layout.content_view, null);
    LinearLayout content = (LinearLayout)TalnolorActivity.activity.getLayoutInflater().inflate(R.layout.home_screen, null);
    section.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    rootView.addView(section, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
    searchField = (EditText)rootView.findViewById(R.id.edittextSearch);
    searchField.setText(searchString);
    searchField.setOnEditorActionListener(new SearchEditorListener(this));
    ((ImageView)rootView.findViewById(R.id.buttonDel)).setOnClickListener(new ClearSearchListener(this));
    ((ImageButton)rootView.findViewById(R.id.buttonMic)).setOnClickListener(new VoiceSearchListener(this));
    progressBar = rootView.findViewById(R.id.progressbarFavorites);
    favoritesList = (ListView)rootView.findViewById(R.id.listviewFavorites);
    favoritesList.setSelector(R.color.transparent);
    favoritesList.setOnItemClickListener(new FavoriteItemClickListener(this));
    favoritesTitle = (TextView)rootView.findViewById(R.id.textviewFavorites);
    favoritesTitle.setText(Localizer.getText("FAVORITEN"));
    // Text size follows ItemRow.leftAligned: 0 small, 2 large, anything else medium. The pixel
    // dimension is divided by density because setTextSize takes scaled pixels; e.g. 24 px at
    // density 2.0 becomes 12.
    int tf2;
    if (ItemRow.leftAligned() == 0)
      tf2 = R.dimen.small;
    else if (ItemRow.leftAligned() == 2)
      tf2 = R.dimen.large;
    else tf2 = R.dimen.medium;
    favoritesTitle.setTextSize(TalnolorActivity.activity.getResources().getDimension(tf2) / TalnolorActivity.activity.getResources().getDisplayMetrics().density);
    favoritesTitle.setTypeface(Typeface.DEFAULT_BOLD);
    emptyText = (TextView)rootView.findViewById(R.id.textviewFavoritesEmpty);
    emptyText.setText(Localizer.getText("FAV_DESCR_ADD"));
    emptyText.setTextSize(TalnolorActivity.activity.getResources().getDimension(tf2) / TalnolorActivity.activity.getResources().getDisplayMetrics().density);
    
    // The nav bar is built last because it looks up the icon grid inside rootView.
    buildNavBar();
  }
  

  private void buildNavBar() {
    LinearLayout navSection = (LinearLayout)TalnolorActivity.activity.getLayoutInflater().inflate(R.layout.nav_bar, null);
    ViewGroup navBar = (ViewGroup)navSection.findViewById(R.id.navBar);
    // If the nav bar wraps its buttons in one more group, that inner group is used.
    if (navBar.getChildCount() > 0)
      navBar = (ViewGroup)navBar.getChildAt(0);
    navButtons = new ToggleButton[navBar.getChildCount()];
    for (int i = 0; i < navButtons.length; i++) {
      navButtons[i] = (ToggleButton)navBar.getChildAt(i);
      navButtons[i].setText(Localizer.getText(navButtons[i].getTextOn().toString()));
      navButtons[i].setTextOn(Localizer.getText(navButtons[i].getTextOn().toString()));
      navButtons[i].setTextOff(Localizer.getText(navButtons[i].getTextOff().toString()));
      navButtons[i].setChecked(true);
      // A "2" is appended to each tag, and NavBarClickListener strips that last character to find
      // the navigator button with the original tag.
      navButtons[i].setTag(navButtons[i].getTag() + "2");
      navButtons[i].setOnClickListener(new NavBarClickListener(this));
    }
    // Measuring before removal gives each button a measured width. The buttons are then detached
    // so the grid adapter can host them.
    navBar.measure(1000, 1000);
    navBar.removeAllViews();
    
    Paint p = new Paint();
    int w = 0;
    // The widest button plus 4 dp sets one shared width; e.g. widths 80 and 96 at density 2.0 give
    // 96 + 8 = 104 px for every button and grid column.
    for (int i = 0; i < navButtons.length; i++) {
      p.set(navButtons[i].getPaint());
      w = Math.max(w, navButtons[i].getMeasuredWidth());
    }
    w += (int)(4.0F * TalnolorActivity.activity.getResources().getDisplayMetrics().density);
    for (int i = 0; i < navButtons.length; i++) {
      // AbsListView params are used because the buttons become GridView children.
      navButtons[i].setLayoutParams(new AbsListView.LayoutParams(w, AbsListView.LayoutParams.WRAP_CONTENT));
    }
    GridView icons = (GridView)rootView.findViewById(R.id.gridviewIcons);
    icons.setColumnWidth(w);
    icons.setAdapter(new NavIconAdapter(this));
  }
  
  private void startFavoritesLoad() {
    // The list and the empty text stay hidden while the fix is pending; NearbyResultsUpdater later
    // shows one of them.
    favoritesList.setVisibility(View.GONE);
    emptyText.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);
    
    LocationTracker loc = LocationTracker.getInstance();
    loc.setMaxAge(60000L);
    loc.setTargetAccuracy(1000);
    loc.requestFix(10000L, 1000, 60000L, new NearbyStopsUpdater(this, loc));
  }
  
  /**
   * Returns the squared coordinate distance between the request's start and the given position,
   * which serves only for ordering. E.g. a start at (10, 20) and a position with lon 13, lat 24
   * give 9 + 16 = 25. A missing start, a station without a reference after the name lookup, or
   * coordinates (0, 0) give Double.MAX_VALUE, so such favorites sort last.
   */
  double computeDistance(TripRequest tripreq, int lon, int lat) {
    Location2 loc = tripreq.getStartLocation();
    if (loc == null) {
      return Double.MAX_VALUE;
    }
    if (loc.getRef() == null) {
      loc = StationStore.findStation(loc.getName());
    }
    if (loc == null || loc.getRef() == null) {
      return Double.MAX_VALUE;
    }
    int ref_1 = loc.getX();
    int ref_2 = loc.getY();
    if ((ref_1 == 0) && (ref_2 == 0)) {
      return Double.MAX_VALUE;
    }
    // Casting to double before multiplying keeps large coordinate differences from overflowing
    // int.
    return (double)(lat - ref_2) * (lat - ref_2) + (double)(lon - ref_1) * (lon - ref_1);
  }
  
  @Override
  protected void onResume() {
    // The layout is rebuilt before the load starts, since startFavoritesLoad uses views created
    // there.
    buildLayout();
    startFavoritesLoad();
    
    super.onResume();
  }
  
  @Override
  public View getView() {
    return rootView;
  }
  
  @Override
  public void onSelected(Choice choice, BasePanel base_1) {
    // Back returns to the parent panel; every other choice goes to the main menu dispatcher.
    if (choice == backCommand) {
      AppHelper.pushPageDefault(parentView, this, 9);
    } else {
      dispatcher.onMenuItem(choice);
    }
  }
  
  @Override
  protected void onPause() {
    LocationTracker.getInstance().stop();
    // The tracker is stopped, so no fix will arrive to hide the bar; it is hidden here on the UI
    // thread instead.
    TalnolorActivity.activity.runOnUiThread(new HideProgressRunnable(this));
    super.onPause();
  }
  
  @Override
  public void onActivityResult(int reqCode, int resultCode, Intent intent) {
    // The listener removes itself on any result, whatever the request code.
    Talnolor.instance.removeResultListener(this);
    // A result code of -1 is Activity.RESULT_OK. The extra holds the speech recognizer's matches,
    // and the first match is used. A blank match fills the field without starting a search.
    if ((reqCode == 99698) && (resultCode == -1)) {
      ArrayList<String> matches = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
      if (!matches.isEmpty()) {
        searchField.setText(matches.get(0));
        if (searchField.getText().toString().trim().length() > 0) {
          new TextSearchTask(this, searchField.getText().toString()).start();
        }
      }
    }
  }
}
