/*
 * Shows the connections of a trip search as a selectable list. It builds every row from the
 * MergedItemList in connections and turns menu commands and row taps into follow-up actions.
 * rebuildList assembles the rows, and buildConnectionItems fills in each connection's columns and
 * child rows. Network actions first store their inputs in pendingAction, selectedTime,
 * selectedLeg, passedFlags and detailScreen, then open a progress page that is handed this screen;
 * run() later branches on pendingAction and reads those fields. A one-shot Timer, rearmed by
 * onSelect2, moves the highlight to the next connection that has not departed.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.BitmapHolder;
import de.talnolor.android.ui.Choice;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Constants;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.InfoBox;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.OfflinePlanManager;
import de.talnolor.ui.ProductSegmentRow;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.ui.RecordStoreCache;
import de.talnolor.ui.ShortcutScreen;
import de.talnolor.ui.ThreadedTimerTask;
import de.talnolor.ui.WaitPage;
import de.talnolor.ui.WebBugTracker;

import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

/**
 * Serves as listener for the dialogs, progress pages, export menu and timer task it creates,
 * passing itself as the callback so that their results come back through run, onSelect, onSelect2,
 * onIndexChanged, onRefresh and onSelected.
 */
public class ConnectionOverview
  extends ContentScreen
  implements de.talnolor.android.ui.SelectionListener, RequestListener, RefreshListener, IndexListener, SelectionListener, Runnable
{
  /**
   * When false, the product column stays empty in both the header row and the connection rows;
   * buildConnectionItems also forces it to false once the header row is wider than the list.
   */
  private boolean showExtraInfo = false;
  /**
   * While true, every connection row gets a middle child row with product icons and change stops,
   * which guarantees that buildConnectionItems finds at least one child to give the bottom style.
   */
  private boolean compactMode = true;
  /**
   * When true, each connection also gets a ProductSegmentRow sized against the longest travel time
   * in the list.
   */
  private boolean showIntermediate = false;
  /**
   * Set to 0 through 5 in the constructor; run() compares pendingAction against ACTION_SIXTH (5,
   * written by requestRealtimeInfo) and against the literals 1 to 4 for the other actions.
   */
  private final int ACTION_NONE;
  private final int ACTION_SECOND;
  private final int ACTION_THIRD;
  private final int ACTION_FOURTH;
  private final int ACTION_FIFTH;
  private final int ACTION_SIXTH;
  
  /**
   * Chooses the branch of run(): 1 loads earlier connections, 2 loads later ones, 3 refreshes
   * realtime data, 4 syncs, 5 requests alternatives for one leg. Every writer sets it before
   * showing the progress page that leads to run().
   */
  private int pendingAction;
  MergedItemList connections;
  /**
   * Handed in through requestRealtime and forwarded to ConnectionDetailPage.fetchStopovers; the
   * realtime menu command passes back whatever array an earlier call left here.
   */
  private boolean[] passedFlags;
  /**
   * Holds a WaitPage for earlier/later loads and a ProgressRequestDialog for realtime, sync and
   * alternatives; run() steps its selection and mode values and resets it when a branch finishes
   * without error.
   */
  private TextInputListener progress;
  private Choice favoriteCommand;
  private Choice wapCommand;
  private Choice runsCommand;
  public Choice echtzeitCommand;
  private Choice tickerCommand;
  private Choice exportCommand;
  private Choice backConCommand;
  private Choice favoriteAddCommand;
  private Choice favoriteToggleCommand;
  private Choice shortcutCommand;
  /**
   * A fresh Timer is created in onResume and onSelect2, and onPause cancels it; it stays null
   * until the first of those runs.
   */
  private Timer refreshTimer6;
  private String[] headerLabels;
  private String[] itemLabels;
  private String[] detailLabels;
  private String[] separatorLabels;
  private String[] shortLabels;
  private String[] directionLabels;
  /**
   * Start of the realtime query window; when null, the realtime branch of run() derives it from
   * the listed connections.
   */
  private TalnolorDateTime selectedTime;
  /**
   * Leg that a realtime or alternatives request concerns; run() finds it again in the new result
   * by comparing raw checksums.
   */
  private TimedItemList selectedLeg;
  
  private ConnectionDetailPage detailScreen;
  
  BasePanel display;
  
  /**
   * Texts loaded under the "rt" key; addFootpathItem parses the "UNKNOWN" entry as an integer icon
   * index.
   */
  private Hashtable urlParams;
  
  private TripRequest currentSearch;
  
  private volatile boolean refreshing;
  /**
   * Set to 0 after loading earlier connections locally and to 1 after loading later ones; the
   * realtime branch of run() uses it to decide which end of the list the query window covers.
   */
  private int direction;
  /**
   * Created on first need in rebuildList and reused by later rebuilds so the same page object
   * stays in the list; restartTimer hands it out.
   */
  private WaitPage offlineAction;
  private MultiImage stateIcon;
  private ItemRow favoriteItem;
  private BitmapHolder realtimeIcon;
  /**
   * Time taken at each rebuild and refresh; refreshView compares connection departures against it.
   */
  TalnolorDateTime currentMarker;
  private ItemRow[] listItems;
  /**
   * Set by run() when a realtime result for a non-stored list no longer contains the selected leg;
   * rebuildList then offers the update button and the creation-date hint.
   */
  private boolean hasAlternative;
  
  /**
   * Creates the commands and the fixed label arrays, then adds commands according to the request
   * and server setup. Until requestConnection or rebuildList replaces the list, it shows a single
   * placeholder row and a not-found row. If an icon fails to load, its field is left null.
   */
  public ConnectionOverview(MergedItemList listData, BasePanel parent)
  {
    ACTION_NONE = 0;
    ACTION_SECOND = 1;
    ACTION_THIRD = 2;
    ACTION_FOURTH = 3;
    ACTION_FIFTH = 4;
    ACTION_SIXTH = 5;
    
    favoriteCommand = new Choice(Localizer.getText("CMD_FAVORITE"), Talnolor.commandType, 7);
    wapCommand = new Choice(Localizer.getText("CMD_WAP"), Talnolor.commandType, 5);
    runsCommand = new Choice(Localizer.getText("CMD_RUNS"), Talnolor.commandType, 9);
    echtzeitCommand = new Choice(Localizer.getText("CMD_ECHTINF"), Choice.ITEM, 4);
    tickerCommand = new Choice("Ticker", Choice.ITEM, 10);
    exportCommand = new Choice(Localizer.getText("EXPORT"), Talnolor.commandType, 6);
    backConCommand = new Choice(Localizer.getText("CMD_CR_BACKCON"), Choice.ITEM, 9);
    favoriteAddCommand = new Choice(Localizer.getText("CMD_FAVORITE"), Choice.ITEM, 10);
    favoriteToggleCommand = new Choice(Localizer.getText("CMD_FAVORITE"), Choice.ITEM, 10);
    shortcutCommand = new Choice(Localizer.getText("CMD_SHORTCUT"), Choice.ITEM, 11);
    
    refreshTimer6 = null;
    
    // Header texts for the seven columns: departure, departure delay, arrival, arrival delay,
    // changes, duration, products. Index 6 is blanked by buildConnectionItems whenever extra info
    // is off.
    headerLabels = new String[] { Localizer.getText("OV_HEAD_AB"), "", Localizer.getText("OV_HEAD_AN"), "", Localizer.getText("OV_HEAD_UM"), Localizer.getText("OV_HEAD_DAUER"), Localizer.getText("OV_HEAD_PROD") };
    
    // One layout entry per column in the same seven-column order; each connection row is built
    // with these, while the header row uses detailLabels.
    itemLabels = new String[] { "BR00:00", " L" + StringUtils.formatDelay(-1, -1, true), "BR00:00", " L" + StringUtils.formatDelay(-1, -1, true), "BR" + StringUtils.longest(new String[] { "00x", Localizer.getText("OV_HEAD_UM") }), "BR100:00", "  " };
    
    detailLabels = new String[] { "BL00:00", " L" + StringUtils.formatDelay(-1, -1, true), "BL00:00", " L" + StringUtils.formatDelay(-1, -1, true), "BR00x", "BR100:00", "  " };
    
    // Two-column layout for the start and end rows that buildConnectionItems adds in skipItem mode
    // (name on the left, minutes on the right).
    separatorLabels = new String[] { " L", " R99 " + Localizer.getText("OV_MIN") };
    
    // Texts of the placeholder row; the second entry is cleared again on every rebuild.
    shortLabels = new String[] { Localizer.getText("OV_SHORT"), "" };
    
    directionLabels = new String[] { "BL", "BR" };
    
    selectedTime = null;
    selectedLeg = null;
    
    urlParams = null;
    currentSearch = null;
    refreshing = false;
    direction = 0;
    offlineAction = null;
    stateIcon = null;
    favoriteItem = null;
    hasAlternative = false;
    
    AppHelper.dispatchCommand(backConCommand, new MultiImage("options", "RETURN"));
    AppHelper.dispatchCommand(favoriteAddCommand, new MultiImage("options", "FAVORIT"));
    AppHelper.dispatchCommand(echtzeitCommand, new MultiImage("options", "REALTIME"));
    AppHelper.dispatchCommand(shortcutCommand, new MultiImage("options", "SHORTPLANNER"));
    
    display = parent;
    
    connections = listData;
    
    addItem(okCommand);
    addItem(backCommand);
    
    // These four commands are added only when the request has no custom start name; rebuildList
    // uses the same test to decide whether the info box gets the favourite toggle.
    if (connections.getTimetable().getCustomStartName() == null) {
      addItem(favoriteCommand);
      addItem(favoriteAddCommand);
      addItem(backConCommand);
      addItem(shortcutCommand);
    }
    
    if (!Talnolor.isRmsOfflineMode())
      if ((!Talnolor.hasRealtimeServer()) && (Talnolor.hasTalnolorServer())) {}
    // Ticket purchase needs a ticket server and is not offered for SOT requests.
    if ((Talnolor.hasTicketServer()) && (!connections.getTimetable().isSotRequest())) {
      addItem(wapCommand);
    }
    
    addItem(runsCommand);
    
    // Export is offered only when the platform reports a PIM API version through this system
    // property.
    if (System.getProperty("microedition.pim.version") != null) {
      addItem(exportCommand);
    }
    
    setListener(this);
    
    showLogo = false;
    showButtons = false;
    
    // Marks the screen as loading while online and a primary view exists, so a result is still
    // expected.
    if ((!isOffline()) && (connections.getPrimaryView() != null)) {
      loadingFlag = true;
    }
    realtimeIcon = null;
    try {
      // If the icon cannot be loaded, realtimeIcon stays null and the exception is dropped.
      realtimeIcon = BitmapHolder.load("/rt.png");
    } catch (Exception irgnored) {}
    urlParams = Localizer.loadTexts("rt");
    
    // Placeholder list with one hint-coloured row built from the app icon and shortLabels, shown
    // until the first rebuild.
    listItems = new ItemRow[1];
    MultiImage[] images = { new MultiImage(Talnolor.appIcon) };
    listItems[0] = new ItemRow(images, shortLabels, directionLabels);
    listItems[0].setTextColor(Constants.TEXT_COLOR_HINT);
    shortLabels[1] = "";
    
    setItems2(listItems);
    
    ItemRow row = new ItemRow(Localizer.getText("OV_NOFOUND"));
    showCurrentItem(row);
    
    try
    {
      stateIcon = new MultiImage(BitmapHolder.load("/s.png"));
    }
    catch (Exception igonred) {
      stateIcon = null;
    }
  }
  
  /**
   * Rebuilds the list and then selects the connection whose position findIndexAfter returns for
   * the marker, counting only connection rows.
   */
  public void requestConnection(TalnolorDateTime marker)
  {
    rebuildList();
    
    int n = connections.findIndexAfter(marker);
    selectConnection(n);
  }
  
  /**
   * Converts a connection number n into a list index by counting rows tagged "con". For example,
   * with rows [info, info, before, con, con] and n = 1, the first loop stops at index 3 and one
   * step of the second loop moves to index 4. If fewer connection rows exist, i ends at
   * getItemCount().
   */
  private void selectConnection(int n)
  {
    int i = 0;
    
    // Moves i to the first row whose tag is null or "con"; info rows tagged "no select" and the
    // "before" row are passed over.
    for (i = 0; (i < getItemCount()) && (getItem(i).getTag() != null) && (!getItem(i).getTag().equals("con")); i++) {}
    
    for (int j = 0; j < n; j++) {
      // Each pass steps past the current connection row and then skips child-less info rows until
      // the next "con" row.
      for (i++; (i < getItemCount()) && (!getItem(i).getTag().equals("con")); i++) {}
    }
    
    selectItem(i);
  }
  
  /**
   * Rebuilds the whole row list from connections in display order: info box, SOT position,
   * footpath, offline page, earlier button, connections, later button, sync buttons, empty notice
   * and hints. It is synchronized because both run() and onSelected call it.
   */
  final synchronized void rebuildList()
  {
    // The previous index is reused as is, so after rows are added or removed the selection points
    // at the same position, not the same row.
    int selectedIndex = getSelectedIndex();
    
    Vector items = new Vector();
    
    currentMarker = new TalnolorDateTime();
    
    shortLabels[1] = "";
    
    StringBuffer buffer = new StringBuffer();
    
    TripRequest request = connections.getTimetable();
    
    // The start/target info box appears only when both locations are set and the start is not the
    // "-DummyStart-" placeholder.
    if ((!request.getStartLocation().isEmpty()) && (!request.getTargetLocation().isEmpty()) && (!request.getStartLocation().getName().equals("-DummyStart-"))) {
      favoriteItem = new ItemRow("");
      if (FavoritesMenu.isMarked(connections.getTimetable())) {
        favoriteItem.setRightImage(new MultiImage("buttons", "FAV"));
      } else {
        favoriteItem.setRightImage(new MultiImage("buttons", "FAV_OFF"));
      }
      
      ItemRow row2 = new ItemRow("");
      row2.setRightImage(new MultiImage("buttons", "UNKNOWN"));
      
      ItemRow row3 = new ItemRow("");
      row3.setRightImage(new MultiImage("buttons", "UNKNOWN"));
      
      InfoBox infoBox;
      // Without a custom start name the box gets favouriteItem and the favourite toggle command;
      // with one it gets two neutral rows and no command.
      if (request.getCustomStartName() == null) {
        infoBox = new InfoBox(new ItemRow[] { new ItemRow(Localizer.getText("CR_START")), new ItemRow(Localizer.getText("CR_ZIEL")), favoriteItem }, new ItemRow[] { new ItemRow(request.getCustomStartName() == null ? request.getStartLocation().getName() : request.getCustomStartName()), new ItemRow(request.getTargetLocation().getName()), row2 }, favoriteToggleCommand, this);
      } else {
        infoBox = new InfoBox(new ItemRow[] { new ItemRow(Localizer.getText("CR_START")), new ItemRow(Localizer.getText("CR_ZIEL")), row2 }, new ItemRow[] { new ItemRow(request.getCustomStartName() == null ? request.getStartLocation().getName() : request.getCustomStartName()), new ItemRow(request.getTargetLocation().getName()), row3 }, null, this);
      }
      
      infoBox.setStyle("TA_INFOBOX");
      infoBox.setTag("no select");
      items.addElement(infoBox);
      
      ItemRow row;
      // Rows tagged "no select" are skipped by selectConnection; offline lists get a visible
      // marker text here and online lists get an empty spacer.
      if (connections.isOffline()) {
        row = new ItemRow("- " + Localizer.getText("OFFLINE") + " -");
      } else {
        row = new ItemRow("");
      }
      row.setMultiLine(true);
      row.setAlignments(new String[] { " L" });
      row.setTag("no select");
      row.setStyle("TA_LIST_INFO");
      items.addElement(row);
    }
    boolean unknownFlag = false;
    boolean sotFlag = false;
    // SOT requests get a heading and, when a calculation time exists, that time plus a position
    // line chosen from the reader's index map.
    if (request.isSotRequest()) {
      ItemRow row = new ItemRow(Localizer.getText("SOT_HEAD"));
      row.setAlignments(new String[] { " L" });
      row.setTag("no select");
      row.setStyle("TA_LIST_INFO");
      items.addElement(row);
      
      TalnolorDateTime time = connections.getSotCalcTime();
      if (time != null) {
        row = new ItemRow(Localizer.getText("SOT_CALCTIME") + ": " + Localizer.formatDateWeekday(time) + " " + Localizer.formatTime(time));
        row.setAlignments(new String[] { " L" });
        row.setTag("no select");
        row.setStyle("TA_LIST_INFO");
        items.addElement(row);
        
        // The "SOT.sotMode" value selects the position text. IN_TRAIN also sets sotFlag and
        // AT_DESTINATION sets unknownFlag; both are passed to buildConnectionItems.
        Hashtable table = connections.getReader().getIndexMap();
        if ((table != null) && (table.containsKey("SOT.sotMode"))) {
          if ("IN_TRAIN".equals(table.get("SOT.sotMode"))) {
            row = new ItemRow(Localizer.getText("SOT_POS"));
            row.setAlignments(new String[] { " L" });
            row.setTag("no select");
            row.setStyle("TA_LIST_INFO");
            items.addElement(row);
            
            row = new ItemRow(Localizer.formatText("SOT_IN_TRAIN", new String[] { StringUtils.formatTrainName((String)table.get("SOT.TrainName")), (String)table.get("SOT.PreviousLoc"), (String)table.get("SOT.NextLoc") }));
            row.setAlignments(new String[] { "BL" });
            row.setTag("no select");
            row.setStyle("TA_LIST_INFO");
            items.addElement(row);
            
            sotFlag = true;
          }
          else if ("AT_CHANGE_STOP".equals(table.get("SOT.sotMode"))) {
            row = new ItemRow(Localizer.getText("SOT_POS"));
            row.setAlignments(new String[] { " L" });
            row.setTag("no select");
            row.setStyle("TA_LIST_INFO");
            items.addElement(row);
            
            String text = Localizer.formatText("SOT_AT_CHANGE_STOP", new String[] { (String)table.get("SOT.CurrentLoc") });
            // At a change stop, the optional "SOT.FPLoc" entry is appended after a slash, for
            // example "... CurrentLoc/FPLoc".
            if (table.containsKey("SOT.FPLoc")) {
              text = text + "/" + (String)table.get("SOT.FPLoc");
            }
            row = new ItemRow(text);
            row.setAlignments(new String[] { "BL" });
            row.setTag("no select");
            row.setStyle("TA_LIST_INFO");
            items.addElement(row);
          }
          else if ("AT_PASSED_STOP".equals(table.get("SOT.sotMode"))) {
            row = new ItemRow(Localizer.getText("SOT_POS"));
            row.setAlignments(new String[] { " L" });
            row.setTag("no select");
            row.setStyle("TA_LIST_INFO");
            items.addElement(row);
            
            row = new ItemRow(Localizer.formatText("SOT_AT_PASSED_STOP", new String[] { (String)table.get("SOT.CurrentLoc"), StringUtils.formatTrainName((String)table.get("SOT.TrainName")) }));
            row.setAlignments(new String[] { "BL" });
            row.setTag("no select");
            row.setStyle("TA_LIST_INFO");
            items.addElement(row);
          }
          else if ("AT_DESTINATION".equals(table.get("SOT.sotMode"))) {
            row = new ItemRow(Localizer.getText("SOT_POS"));
            row.setAlignments(new String[] { " L" });
            row.setTag("no select");
            row.setStyle("TA_LIST_INFO");
            items.addElement(row);
            
            row = new ItemRow(Localizer.formatText("SOT_AT_DESTINATION", new String[] { (String)table.get("SOT.CurrentLoc") }));
            row.setAlignments(new String[] { "BL" });
            row.setTag("no select");
            row.setStyle("TA_LIST_INFO");
            items.addElement(row);
            
            unknownFlag = true;
          }
        }
        
        row = new ItemRow("");
        row.setMultiLine(true);
        row.setAlignments(new String[] { " L" });
        row.setTag("no select");
        row.setStyle("TA_LIST_INFO");
        items.addElement(row);
      }
    }
    
    // The footpath row, if any, sits above the connections so that it is not counted among the
    // "con" rows.
    addFootpathItem(items);
    
    Vector removeItem = new Vector();
    Vector keepItem = new Vector();
    
    boolean skipItem = false;
    
    // For each connection, records the name of the first and last item with state 2, falling back
    // to the first item's type and the last item's code when no such item exists. The two lists
    // are index-aligned with connections and later label the start and end rows.
    for (int i = 0; i < connections.size(); i++) {
      TimedItemList data = connections.getConnection(i);
      
      String startLoc = data.getItemType(0);
      for (int k = 0; k < data.getItemCount(); k++) {
        if (data.getItemState(k) == 2) {
          startLoc = data.getItemType(k);
          break;
        }
      }
      
      String endLoc = data.getItemCode(data.getItemCount() - 1);
      for (int k = data.getItemCount() - 1; k >= 0; k--) {
        if (data.getItemState(k) == 2) {
          endLoc = data.getItemCode(k);
          break;
        }
      }
      
      removeItem.addElement(startLoc);
      keepItem.addElement(endLoc);
      
      // If any connection starts or ends somewhere other than the requested locations, skipItem
      // turns on the extra start and end rows for every connection.
      if ((!startLoc.equals(connections.getTimetable().getStartLocation().getName())) || (!endLoc.equals(connections.getTimetable().getTargetLocation().getName()))) {
        skipItem = true;
      }
    }
    
    if (request.getCustomStartName() != null) {
      skipItem = true;
    }
    
    // When nothing has been loaded yet (no primary view, nothing stored, no cache), the reusable
    // wait page is shown in the list.
    if ((connections.getPrimaryView() == null) && (!connections.isStored()) && (!connections.hasCache()))
    {
      if (offlineAction == null) {
        offlineAction = new WaitPage(null, null, "", "connection");
      }
      offlineAction.setPageController(this);
      offlineAction.setTag("no select");
      items.addElement(offlineAction);
      
      if ((!connections.isOffline()) && 
        (!request.isSotRequest())) {
        // The offline search button appears only for online, non-SOT requests that relation data
        // or an offline plan can answer.
        if ((RelationList.isValidFor(request, null)) || (OfflinePlanManager.isOfflineRequestPossible(request))) {
          ItemRow row = new ItemRow("");
          row.setMultiLine(true);
          row.setAlignments(new String[] { " L" });
          row.setTag("no select");
          row.setStyle("TA_LIST_INFO");
          items.addElement(row);
          
          row = new ItemRow(Localizer.getText("OFFLINE"));
          row.setIcon(new MultiImage("buttons", "CARD"));
          row.setTag("offline");
          row.setMarked(false);
          row.setDrawBottomLine(false);
          row.setStyle("TA_BUTTON_TYPE2");
          row.setFillWidth(true);
          items.addElement(row);
        }
      }
    }
    
    // The earlier button needs at least one connection, a non-SOT request and no custom start
    // name.
    if ((!connections.getTimetable().isSotRequest()) && (connections.size() != 0))
    {
      if (connections.getTimetable().getCustomStartName() == null)
      {
        ItemRow row = new ItemRow(new MultiImage("buttons", "EALIER"), Localizer.getText("CON_BEFORE"));
        row.setTag("before");
        row.setStyle("TA_UP_DOWN");
        items.addElement(row);
      }
    }
    
    int corrConnWaitIndex = -1;
    
    // Scans only the leading run of TrainRecord entries and stops at the first other type; if
    // several match "CORR_CON-0", the last one wins.
    for (int k = 0; k < connections.size(); k++) {
      TimedItemList data = connections.getConnection(k);
      
      if ((data instanceof TrainRecord)) {
        String s = ((TrainRecord)data).getConnectionId();
        if ("CORR_CON-0".equals(s)) {
          corrConnWaitIndex = k;
        }
      } else {
        break;
      }
    }
    buildConnectionItems(true, items, corrConnWaitIndex, unknownFlag, removeItem, keepItem, skipItem, sotFlag);
    
    // The later button is hidden when the list is empty, when the request carries a Vn parameter
    // or when a custom start name is set.
    if ((connections.size() != 0) && (request.getVnParameter() == null) && (request.getCustomStartName() == null)) {
      ItemRow row = new ItemRow(new MultiImage("buttons", "LATER"), Localizer.getText("CON_AFTER"));
      row.setTag("after");
      row.setStyle("TA_UP_DOWN");
      items.addElement(row);
    }
    
    // With a P2W server, a refreshable stored request that neither relation data nor an offline
    // plan can answer gets the P2W call button; otherwise a refreshable request with an
    // alternative or an unstored primary view gets the update button. Both rows carry the "p2w"
    // tag.
    if ((!connections.getTimetable().isSotRequest()) && (Talnolor.hasP2wServer()))
    {
      if ((request.isRefreshable()) && (!RelationList.isValidFor(request, null)) && (connections.isStored()) && (!OfflinePlanManager.isOfflineRequestPossible(request)))
      {
        ItemRow row = new ItemRow("");
        row.setTag("no select");
        row.setStyle("TA_SEPARATOR");
        items.addElement(row);
        row = new ItemRow(new MultiImage("buttons", "OTHERS"), Localizer.getText("CALL_P2W"));
        row.setTag("p2w");
        row.setStyle("TA_BUTTON_TYPE2");
        items.addElement(row);
      }
      else if ((request.isRefreshable()) && ((hasAlternative) || ((!connections.isStored()) && (connections.getPrimaryView() != null))))
      {
        ItemRow row = new ItemRow("");
        row.setTag("no select");
        row.setStyle("TA_SEPARATOR");
        items.addElement(row);
        row = new ItemRow(new MultiImage("buttons", "OTHERS"), Localizer.getText("CALL_P2W_UPDATE"));
        row.setTag("p2w");
        row.setStyle("TA_BUTTON_TYPE2");
        items.addElement(row);
      }
    }
    
    // With no connections, commands that need a selected connection are taken off the menu.
    if (connections.size() == 0) {
      removeItem(wapCommand);
      removeItem(favoriteCommand);
      removeItem(echtzeitCommand);
      removeItem(runsCommand);
      removeItem(exportCommand);
    }
    
    // The not-found row appears only when a result exists but is empty; for offline lists with a
    // primary view, that view's message follows on a new line.
    if (((connections.getPrimaryView() != null) || (connections.isStored()) || (connections.hasCache())) && (connections.size() == 0))
    {
      ItemRow row = new ItemRow(Localizer.getText("OV_NOFOUND") + (connections.isOffline() ? (connections.getPrimaryView() != null ? "\n" + connections.getPrimaryView().getMessage() : "") : ""));
      row.setStyle("TA_EMPTY");
      items.addElement(row);
    }
    
    if (connections.size() != 0) {
      ItemRow capHint = new ItemRow(Localizer.getText("CAP_HINT"));
      capHint.setAlignments(new String[] { "BL" });
      capHint.setTag("no select");
      capHint.setStyle("TA_LIST_INFO");
      items.addElement(capHint);
      
      if (request.isSotRequest()) {
        ItemRow row = new ItemRow(Localizer.getText("SOT_HINT_OV"));
        row.setAlignments(new String[] { " L" });
        row.setTag("no select");
        row.setStyle("TA_LIST_INFO");
        items.addElement(row);
      }
      
      // The creation-date hint reads the primary view's count as a day number and formats it as a
      // weekday date.
      if ((hasAlternative) || ((connections.getPrimaryView() != null) && (!connections.isStored()))) {
        if (hasAlternative) {}
        
        TalnolorDateTime record = Localizer.dayNumberToDate(connections.getPrimaryView().getCount());
        
        ItemRow row = new ItemRow(Localizer.formatText("OFFLINECREATIONDATE", new String[] { Localizer.formatDateWeekday(record) }));
        row.setAlignments(new String[] { " L" });
        row.setTag("no select");
        row.setStyle("TA_LIST_INFO");
        items.addElement(row);
      }
      
      ItemRow row = new ItemRow(Localizer.getText("NO_GUARANTIE"));
      row.setAlignments(new String[] { " L" });
      row.setTag("no select");
      row.setStyle("TA_LIST_INFO");
      items.addElement(row);
    }
    
    ItemRow[] rows = new ItemRow[items.size()];
    items.copyInto(rows);
    
    // Shows the new rows at the old index, then lets refreshView highlight the next departure.
    showItemsAt(rows, selectedIndex);
    refreshView();
    
    // Re-reads the favourite state because favouriteItem was created before the list was shown and
    // the state may have changed in the meantime.
    if (favoriteItem != null) {
      if (FavoritesMenu.isMarked(connections.getTimetable())) {
        favoriteItem.setRightImage(new MultiImage("buttons", "FAV"));
      } else {
        favoriteItem.setRightImage(new MultiImage("buttons", "FAV_OFF"));
      }
    }
  }
  
  /** Highlights the first connection that has not departed yet. */
  public void refreshView()
  {
    // Clears the mark of each connection row in list order until it finds the first one whose
    // departure (day plus item time 0) is not earlier than currentMarker. It marks that row as
    // next, requests a redraw and stops; rows after the match keep their old marks.
    currentMarker = new TalnolorDateTime();
    
    for (int i = 0; i < getItemCount(); i++) {
      ItemRow row = getItem(i);
      
      if ((row.getValue() != null) && ((row.getValue() instanceof TimedItemList))) {
        row.setMarkedByIndex(-1);
        
        TimedItemList data = (TimedItemList)row.getValue();
        TalnolorDateTime time = Localizer.toDateTime(data.getDay(), data.getItemTime(0));
        
        if (time.getMillis() >= currentMarker.getMillis()) {
          row.setMarkedByIndex(Constants.HIGHLIGHT_NEXT);
          invalidateOnUiThread();
          return;
        }
      }
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
    
    // Refreshes the highlight and favourite icon on return to the screen, then arms a fresh
    // one-shot timer.
    refreshing = true;
    
    refreshView();
    
    if (favoriteItem != null) {
      if (FavoritesMenu.isMarked(connections.getTimetable())) {
        favoriteItem.setRightImage(new MultiImage("buttons", "FAV"));
      } else {
        favoriteItem.setRightImage(new MultiImage("buttons", "FAV_OFF"));
      }
    }
    
    ThreadedTimerTask task = new ThreadedTimerTask(this);
    
    // fires at the start of the next full minute
    refreshTimer6 = new Timer();
    // Example: at 12:34:45.200 the remainder is 45200 ms, so the task runs after 14800 ms.
    refreshTimer6.schedule(task, 60000L - new Date().getTime() % 60000L);
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // Cancelling the timer drops its pending task; onResume and onSelect2 create a new Timer each
    // time instead of reusing this one.
    if (refreshTimer6 != null) {
      refreshTimer6.cancel();
    }
  }
  
  @Override
  public void onSelected(Choice cmd, BasePanel caller)
  {
    // Only connection and footpath rows carry a value, so itemData is null for buttons and info
    // rows, and commands that need a connection check it first.
    ItemRow row = getSelectedItem();
    TimedItemList itemData;
    if ((row != null) && (row.getValue() != null)) {
      itemData = (TimedItemList)row.getValue();
    } else {
      itemData = null;
    }
    
    // Export goes through JourneyExporter, which reports back to this screen; onIndexChanged shows
    // the resulting message.
    if ((cmd == exportCommand) && (itemData != null)) {
      JourneyExporter exporter = new JourneyExporter(itemData);
      exporter.showExportMenu(this, this);
    }
    else if (cmd == backCommand) {
      // Back returns to the panel passed in as parent.
      AppHelper.pushPageDefault(display, null, 9);
    }
    else if (cmd == shortcutCommand) {
      TripRequest request = connections.getTimetable();
      // Shortcut label text, e.g. "A -> B" for start A and target B.
      String verbindung = request.getStartLocation().getName() + " -> " + request.getTargetLocation().getName();
      ShortcutScreen screen = new ShortcutScreen(2, request, verbindung, this);
      AppHelper.pushPageDefault(screen, this, 7);
    }
    else if (cmd == favoriteToggleCommand) {
      // Toggles the favourite mark on the request, updates the star icon at once and shows a short
      // confirmation.
      String message;
      if (FavoritesMenu.isMarked(connections.getTimetable())) {
        FavoritesMenu.setFavorite(connections.getTimetable(), false);
        favoriteItem.setRightImage(new MultiImage("buttons", "FAV_OFF"));
        
        message = Localizer.getText("FAV_OFF");
      } else {
        FavoritesMenu.setFavorite(connections.getTimetable(), true);
        favoriteItem.setRightImage(new MultiImage("buttons", "FAV"));
        
        message = Localizer.getText("FAV_ON");
      }
      
      AppHelper.showMessageOnUi(message, false);
    }
    else if (cmd == favoriteAddCommand) {
      // Marks the request as favourite and opens the favourites page under the "favorites" key.
      FavoritesMenu.setFavorite(connections.getTimetable(), true);
      
      FavoritesMenu menu = new FavoritesMenu(0, 2, null);
      AppHelper.pushPageWithKey(menu, null, "favorites", 12);
    }
    else if ((cmd == favoriteCommand) && (itemData != null)) {
      TalnolorDateTime marker;
      // Stores the selected connection's time on the request before saving it: departure of the
      // first item for departure searches, arrival of the last item otherwise.
      if (connections.getTimetable().isDeparture()) {
        marker = Localizer.toDateTime(itemData.getDay(), itemData.getItemTime(0));
      } else
        marker = Localizer.toDateTime(itemData.getDay(), itemData.getArrivalTime(itemData.getItemCount() - 1));
      connections.getTimetable().setRequestTime(marker);
      FavoritesMenu.setFavorite(connections.getTimetable(), true);
      
      FavoritesMenu menu = new FavoritesMenu(0, 2, null);
      AppHelper.pushPageWithKey(menu, null, "favorites", 12);
    }
    else if (cmd == backConCommand) {
      // Hands the current target and then the current start to a new request screen, in that order
      // and with slots 1 and 4.
      ConnectionRequestScreen screen = new ConnectionRequestScreen();
      
      screen.onLocationSelected(connections.getTimetable().getTargetLocation(), 1);
      screen.onLocationSelected(connections.getTimetable().getStartLocation(), 4);
    }
    else if ((cmd == runsCommand) && (itemData != null)) {
      // Shows the selected connection's service days in a message dialog that returns to this
      // screen (id 0).
      MessageDialog dialog = new MessageDialog(Localizer.getText("CAP_RUNS"), itemData.getServiceDays(), this, 0);
      AppHelper.showScreen(dialog);
    }
    else if (cmd == okCommand) {
      // Online, it stores action 1 and starts a WaitPage that leads to run(); offline with a
      // cache, it runs an OfflineSearchTask with the same code 1; otherwise it loads earlier data
      // from the local list.
      if ((row != null) && ("before".equals(row.getTag()))) {
        if (!connections.isOffline()) {
          pendingAction = 1;
          progress = new WaitPage(null, null, "", true, "connection");
          ((WaitPage)progress).setPageController(this);
          ((WaitPage)progress).start(Localizer.getText("CP2W_ASK_INET"), this, this, true);
        }
        else if (connections.hasCache()) {
          new OfflineSearchTask(this).execute(new Integer[] { Integer.valueOf(1) });
        } else {
          // direction 0 makes a later realtime query cover the first connections, which is where
          // the newly loaded earlier ones sit.
          direction = 0;
          if (!connections.loadEarlier()) {
            StringBuffer message = new StringBuffer();
            message.append(Localizer.getText("OV_NOFOUND"));
            message.append("\n\n");
            message.append(connections.getPrimaryView().getMessage());
            
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), message.toString(), this, 0));
          }
          else {
            rebuildList();
            // After loading earlier connections, the selection moves to the first one.
            selectConnection(0);
          }
        }
        
      } else if ((row != null) && ("after".equals(row.getTag()))) {
        // Mirrors the earlier branch with code 2, direction 1 and selection of the last connection
        // after loading.
        if (!connections.isOffline()) {
          pendingAction = 2;
          progress = new WaitPage(null, null, "", true, "connection");
          ((WaitPage)progress).setPageController(this);
          ((WaitPage)progress).start(Localizer.getText("CP2W_ASK_INET"), this, this, true);
        }
        else if (connections.hasCache()) {
          new OfflineSearchTask(this).execute(new Integer[] { Integer.valueOf(2) });
        }
        else {
          direction = 1;
          if (!connections.loadLater()) {
            StringBuffer message = new StringBuffer();
            message.append(Localizer.getText("OV_NOFOUND"));
            message.append("\n\n");
            message.append(connections.getPrimaryView().getMessage());
            
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), message.toString(), this, 0));
          }
          else {
            rebuildList();
            selectConnection(connections.size() - 1);
          }
        }
      }
      else if ((row != null) && ("sync".equals(row.getTag()))) {
        // The "sync" row starts action 4 through a ProgressRequestDialog instead of a WaitPage.
        pendingAction = 4;
        progress = new ProgressRequestDialog(Localizer.getText("CP2W_ASK_INET"), this, this, 0);
        AppHelper.showScreen((ProgressRequestDialog)progress);
      }
      else if ((offlineAction != null) && (row != null) && ("offline".equals(row.getTag())))
      {
        TripRequest request = connections.getTimetable();
        
        // Runs the offline search in the wait page that rebuildList placed in the list.
        offlineAction.start(new SearchRunnable(this, request));
      }
      else if ((row != null) && ("p2w".equals(row.getTag()))) {
        // Saves the request as favourite, switches it to server type 1, deletes stored relations
        // between the same locations and sends a new connection request.
        TripRequest request = connections.getTimetable();
        FavoritesMenu.setFavorite(request, true);
        request.setServerType(1);
        RelationList.deleteMatchingRelations(request.getStartLocation(), request.getTargetLocation(), (TalnolorDateTime)null);
        new ConnectionRequest(request, display, 20);
      }
      else if (itemData != null) {
        // A plain tap on a connection or footpath row opens its detail page.
        AppHelper.pushPageDefault(new ConnectionDetailPage(itemData, connections, this), this, 7);
      }
    }
    else if ((cmd == wapCommand) && (itemData != null)) {
      // Reads the value from the selected row again; it is the same object as itemData.
      openTicketUrl((TimedItemList)getSelectedItem().getValue(), this);
    }
    else if (cmd == echtzeitCommand) {
      // SOT requests with a Vn parameter ask for alternatives to the "CORR_CON-0" connection,
      // using the same leading-TrainRecord scan as rebuildList. SOT requests without one open the
      // trip instead, and other requests refresh realtime data for the whole list.
      if (connections.getTimetable().isSotRequest()) {
        if (connections.getTimetable().getVnParameter() != null) {
          TimedItemList corrConnection = null;
          
          for (int i = 0; i < connections.size(); i++) {
            TimedItemList data = connections.getConnection(i);
            
            if ((data instanceof TrainRecord)) {
              String session = ((TrainRecord)data).getConnectionId();
              if ("CORR_CON-0".equals(session)) {
                corrConnection = data;
              }
            } else {
              break;
            }
          }
          
          if (corrConnection != null) {
            requestRealtimeInfo(corrConnection, null);
          }
          return;
        }
        Talnolor.openTrip(connections.getTimetable(), display);
      } else {
        requestRealtime(null, null, passedFlags, null);
      }
    }
  }
  
  /**
   * Stores the inputs for run() branch 3 and then shows the progress dialog; a null marker lets
   * run() derive the query window from the list.
   */
  void requestRealtime(TalnolorDateTime marker, TimedItemList data, boolean[] passed, ConnectionDetailPage detail)
  {
    pendingAction = 3;
    selectedTime = marker;
    selectedLeg = data;
    passedFlags = passed;
    detailScreen = detail;
    
    progress = new ProgressRequestDialog(Localizer.getText("RT_ASK_INET"), this, this, 0);
    
    AppHelper.showScreen((ProgressRequestDialog)progress);
  }
  
  /**
   * Adds a footpath row when the list has one. The label is the footpath text plus the first
   * section's duration when that is not negative, e.g. 1 gives the one-minute text and 7 gives " 7
   * " followed by the minutes text. The row is tagged "iv" and carries the footpath data as its
   * value.
   */
  public void addFootpathItem(Vector items)
  {
    TimedItemList data = connections.getFootpath();
    if (data != null) {
      String footpath = Localizer.getText("OV_FUSSWEG");
      int time = data.getSectionDuration(0);
      if (time >= 0) {
        footpath = footpath + " " + time + " ";
        if (time == 1) {
          footpath = footpath + Localizer.getText("DET_1MIN");
        } else {
          footpath = footpath + Localizer.getText("DET_MIN");
        }
      }
      
      ItemRow row = new ItemRow(footpath);
      row.setBackgroundColor(Constants.COLOR_FOOTPATH);
      row.setTag("iv");
      row.setStyle("TA_LIST_MEMBER");
      row.setValue(data);
      
      if (connections.getReader() != null) {
        try {
          // A missing or non-numeric "UNKNOWN" entry throws here and the row stays without an
          // icon.
          int rtStatus = Integer.parseInt((String)urlParams.get("UNKNOWN"));
          
          row.setIcon(new MultiImage(realtimeIcon, rtStatus));
        }
        catch (Exception localException) {}
      }
      
      items.addElement(row);
    }
  }
  
  @Override
  public void onSelect2(int n)
  {
    refreshView();
    
    if (refreshTimer6 != null) {
      refreshTimer6.cancel();
    }
    
    ThreadedTimerTask task = new ThreadedTimerTask(this);
    
    refreshTimer6 = new Timer();
    refreshTimer6.schedule(task, 60000L - new Date().getTime() % 60000L);
  }
  
  /**
   * Builds the ticket URL from config entries and the connection's ticket sections, then opens a
   * TicketProfileScreen with it. Nothing happens when the connection reports no ticket sections.
   */
  public void openTicketUrl(TimedItemList data, BasePanel caller)
  {
    UrlBuilder uri = new UrlBuilder((String)Talnolor.config.get("URL_TICKET_SERVER"), (String)Talnolor.config.get("URL_TICKET_DOCUMENT"));
    
    Talnolor.addAndroidVersion(uri);
    
    // Adds the numbered key/value pairs until the first missing value key; with URL_TICKET_VAL_0
    // and _1 present and _2 absent, two pairs are added.
    for (int i = 0; Talnolor.config.containsKey("URL_TICKET_VAL_" + i); i++) {
      uri.addParam((String)Talnolor.config.get("URL_TICKET_KEY_" + i), (String)Talnolor.config.get("URL_TICKET_VAL_" + i));
    }
    
    int[] stops = data.getTicketSections();
    if (stops != null) {
      // stops[0] is the first ticket section and supplies the start value and departure time;
      // stops[1] is the last and supplies the destination value.
      uri.addParam((String)Talnolor.config.get("URL_TICKET_START"), "" + data.getWeight(stops[0]));
      uri.addParam((String)Talnolor.config.get("URL_TICKET_ZIEL"), "" + data.getPenalty(stops[1]));
      uri.addParam((String)Talnolor.config.get("URL_TICKET_TIME"), Localizer.formatCompact(Localizer.toDateTime(data.getDay(), data.getItemTime(stops[0]))));
      
      // The encoded section string from buildTicketParams is appended as the last parameter,
      // followed by a trailing "&".
      String url = UrlBuilder.appendLanguageKeys(uri.buildUrl()) + (String)Talnolor.config.get("URL_TICKET_VHIN") + "=" + UrlBuilder.encodeDefault(buildTicketParams(data, true)) + "&";
      
      new TicketProfileScreen(url, caller).restartTimer();
    }
  }
  
  @Override
  public void run()
  {
    // Set to 1 when the matched leg reports alternative state 2, which keeps the realtime branch
    // from opening its detail page.
    int flags = 0;
    
    // Branch for requestRealtimeInfo: asks for alternatives to selectedLeg with a copy of the
    // request made through toBytes, so the listed request itself is not changed.
    if (pendingAction == ACTION_SIXTH)
    {
      TripRequest oldRequest = connections.getTimetable();
      
      TripRequest request = new TripRequest(oldRequest.toBytes());
      request.setForAlternatives(true);
      request.setStorable(false);
      
      // The context stays ambiguous unless this is an SOT request whose leg is a TrainRecord with
      // an id other than "CORR_CON-0".
      boolean ambiguous = true;
      if ((oldRequest.isSotRequest()) && ((selectedLeg instanceof TrainRecord))) {
        String session = ((TrainRecord)selectedLeg).getConnectionId();
        
        if ("CORR_CON-0".equals(session)) {
          ambiguous = true;
        } else {
          ambiguous = false;
        }
      }
      
      String params = buildTicketParams(selectedLeg, true);
      request.setConnectionContext(params, ambiguous);
      
      ContentScreen showScreen;
      if (detailScreen != null) {
        showScreen = detailScreen;
      } else
        showScreen = this;
      ResourceReader rr = ConnectionRequest.requestConnections(progress, request, showScreen, "connection", null);
      
      // This reader result (data size 100 with page count 8) is reported as a server error,
      // showing both numbers; the dialog id 2 returns to detailScreen.
      if ((rr != null) && (rr.getDataSize() == 100) && (rr.getPageCount() == 8)) {
        MessageDialog dialog = new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("TALNOLOR_SERVER_ERROR") + " (" + rr.getDataSize() + " " + rr.getPageCount() + ")", this, 2);
        
        AppHelper.showScreen(dialog);
      } else if (rr != null) {
        // Saves the raw result and the request bytes in the "alternatives" record store before
        // showing the new overview.
        RecordStoreCache rs = RecordStoreCache.open("alternatives");
        rs.put("hafasplan", rr.getData());
        rs.put("rp", request.toBytes());
        
        JourneySpan span = new JourneySpan(oldRequest, rr, null);
        MergedItemList list = new MergedItemList(request, span, null, null);
        
        // The alternatives appear in a new ConnectionOverview on a merged list built from the
        // result, positioned at the start of the result span.
        ConnectionOverview dialog = new ConnectionOverview(list, display);
        
        list.isReachable(span.getStart());
        dialog.requestConnection(span.getStart());
        
        AppHelper.pushPage(dialog, display, "connection", 7, false);
        AppHelper.showMessageOnUi(Localizer.getText("SOT_TOAST"), true);
      }
    } else if (pendingAction == 3) {
      // Realtime branch: queries the current request again, loads pages until the wanted time
      // range is covered, replaces the secondary data and shows a summary.
      progress.setSelection(4);
      
      // True for unstored lists with a primary view; in that case a missing leg in the result
      // marks an alternative instead of falling back to the old leg.
      boolean unknownFlag = (!connections.isStored()) && (connections.getPrimaryView() != null);
      
      TalnolorDateTime toTime = null;
      
      // Without a given time, the window covers one end of the list. With 25 connections,
      // direction 1 uses indexes 15 to 24, and direction 0 uses 0 to 10.
      if (selectedTime == null) {
        int firstIndex;
        int lastIndex;
        if (direction == 1) {
          firstIndex = Math.max(0, connections.size() - 10);
          lastIndex = connections.size() - 1;
        } else {
          lastIndex = Math.min(10, connections.size() - 1);
          firstIndex = 0;
        }
        // Departure searches query from the first departure up to the last one; arrival searches
        // query from the last arrival back to the first one, which is why the two indexes swap
        // roles.
        if (connections.getTimetable().isDeparture()) {
          TimedItemList data = connections.getConnection(firstIndex);
          selectedTime = Localizer.toDateTime(data.getDay(), data.getItemTime(0));
          
          data = connections.getConnection(lastIndex);
          toTime = Localizer.toDateTime(data.getDay(), data.getItemTime(0));
        }
        else {
          TimedItemList data = connections.getConnection(firstIndex);
          toTime = Localizer.toDateTime(data.getDay(), data.getArrivalTime(data.getItemCount() - 1));
          
          data = connections.getConnection(lastIndex);
          selectedTime = Localizer.toDateTime(data.getDay(), data.getArrivalTime(data.getItemCount() - 1));
        }
      }
      
      ContentScreen showScreen;
      if (detailScreen != null) {
        showScreen = detailScreen;
      } else
        showScreen = this;
      ResourceReader rr = ConnectionRequest.requestConnections(progress, connections.getTimetable(), showScreen, "connection", selectedTime);
      
      if (rr != null)
      {
        progress.setMode(1);
        
        TripRequest request = connections.getTimetable();
        JourneySpan span = new JourneySpan(request, rr, selectedTime);
        TimedItemList selectedData = null;
        
        // keep loading until the requested time range is covered
        while ((toTime != null) && (((request.isDeparture()) && (span.getEnd().getMillis() < toTime.getMillis())) || ((!request.isDeparture()) && (span.getStart().getMillis() > toTime.getMillis()))))
        {
          // Each page continues from the previous reader's ident and sequence number; "---" from
          // getLd() is passed on as null. A failed request leaves the method without resetting the
          // progress page.
          String stop = rr.getLd();
          if (stop.equals("---")) {
            stop = null;
          }
          
          rr = ConnectionRequest.requestDepartures(progress, rr.getIdent(), rr.getSeqNr(), stop, connections.getTimetable().isDeparture(), showScreen, connections.getTimetable().isSotRequest());
          if (rr == null) {
            return;
          }
          span = new JourneySpan(request, rr, selectedTime);
        }
        
        span.isWithin(selectedTime);
        
        // Finds selectedLeg among the new sections by raw checksum; any exception, for example a
        // section that is not a TrainRecord, ends the method.
        if (selectedLeg != null) {
          try {
            for (int i = 0; i < span.getSectionCount(); i++) {
              TimedItemList data = (TimedItemList)span.getSection(i);
              
              if (((TrainRecord)data).getRawChecksum().equals(selectedLeg.getRawChecksum())) {
                if (((TrainRecord)data).getAlternativeState() == 2) {
                  flags = 1;
                } else {
                  selectedData = data;
                }
                
                break;
              }
            }
          }
          catch (Exception ex) {
            return;
          }
        }
        
        StringBuffer info = new StringBuffer();
        
        info.append("<br>");
        
        // If nothing matched and no alternative flag was set, the old leg itself is shown in the
        // detail page.
        if ((unknownFlag) && (selectedData == null) && (selectedLeg != null)) {
          hasAlternative = true;
        } else if ((selectedData == null) && (selectedLeg != null) && (flags == 0)) {
          selectedData = selectedLeg;
        }
        
        // The new span becomes the list's secondary data and is marked unsynced before the list is
        // rebuilt.
        connections.setSecondary(span);
        connections.setSynced(false);
        connections.isReachable(selectedTime);
        progress.setMode(2);
        
        rebuildList();
        selectConnection(0);
        progress.setMode(3);
        
        ContentScreen returnScreen;
        int returnScreenId;
        // When a leg is to be shown, a fresh detail page fetches its stopovers and may finish the
        // flow itself; otherwise the summary returns to this overview (id 0) instead of the detail
        // page (id 2).
        if (selectedData != null) {
          detailScreen = new ConnectionDetailPage(selectedData, connections, this);
          ConnectionDetailPage page = detailScreen;
          // When fetchStopovers returns true, this method stops and shows no summary.
          if (detailScreen.fetchStopovers(this, progress, passedFlags)) {
            return;
          }
          returnScreenId = 2;
          returnScreen = page;
        }
        else {
          returnScreenId = 0;
          returnScreen = this;
        }
        
        // The summary starts with the text for the span's realtime state and whether the reader
        // has HIM messages.
        info.append(Localizer.getText("RT_MSG_" + span.getRealtimeState())).append(", ");
        info.append(rr.hasHimMessages() ? Localizer.getText("RT_HIM_1") : Localizer.getText("RT_HIM_0")).append("<br><br>");
        
        boolean disabled = false;
        // Each message adds its description in bold and its short name, unless the short name is
        // "---"; any message at all shows the summary as a dialog rather than as a toast.
        for (Enumeration msg = rr.getMessages(); msg.hasMoreElements();) {
          int nr = ((Integer)msg.nextElement()).intValue();
          
          disabled = true;
          info.append("<b>").append(rr.getDescriptionAt(nr)).append("</b><br>");
          String msgInfo = rr.getShortNameAt(nr);
          if (!msgInfo.equals("---")) {
            info.append(msgInfo).append("<br>");
          }
          info.append("<br>");
        }
        
        progress.reset();
        
        if (disabled) {
          MessageDialog dlg = new MessageDialog(Localizer.getText("RT_GEFINFO"), info.toString(), this, returnScreenId);
          
          AppHelper.showScreen(dlg);
        } else {
          AppHelper.pushPageWithKey(returnScreen, this, "connection", 7);
          AppHelper.showMessageOnUi(info.toString(), true);
        }
      }
      
      // Reached after a finished query and also when the first request returned null.
      WebBugTracker.sendWebBug(3);
    }
    else if (pendingAction == 1) {
      // Earlier connections: with a P2W server, it syncs first and attaches a channel feed when
      // relation data covers the first departure. It then fetches the page before the current one
      // and rebuilds the list.
      progress.setSelection(5);
      
      TimedItemList data = connections.getConnection(0);
      TalnolorDateTime beginDate = Localizer.toDateTime(data.getDay(), data.getItemTime(0));
      
      if (Talnolor.hasP2wServer()) {
        // A failed sync ends the action without fetching departures.
        if (!SyncController.runSync(progress, this, connections.getTimetable(), new StringBuffer())) {
          return;
        }
        progress.setMode(1);
        TripRequest request = connections.getTimetable();
        
        if (SyncController.hasRequest(request.getStartLocation().getName(), request.getTargetLocation().getName()))
        {
          String startTime = SyncController.getRequestTime(request.getStartLocation().getName(), request.getTargetLocation().getName());
          
          String myinfo = Localizer.getText("CONN_REQ_HINT_P2W_1") + " " + startTime + " " + Localizer.getText("CONN_REQ_HINT_P2W_2");
          
          progress.setTitle(myinfo);
        }
        // If the feed cannot be created, an error dialog with id 1 sends the user back to the
        // parent panel.
        if (RelationList.isValidFor(request, beginDate)) {
          ChannelFeedManager feed;
          try {
            feed = new ChannelFeedManager(request);
          }
          catch (Throwable t) {
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), t.getMessage(), this, 1));
            
            return;
          }
          connections.setFeed(feed);
        }
      }
      progress.setMode(2);
      
      String stop = connections.getReader().getLd();
      if (stop.equals("---")) {
        stop = null;
      }
      // The fifth argument is false here for earlier data and true in the later branch; the
      // realtime branch passes isDeparture() in the same place.
      ResourceReader rr = ConnectionRequest.requestDepartures(progress, connections.getReader().getIdent(), connections.getReader().getSeqNr(), stop, false, this, connections.getTimetable().isSotRequest());
      
      if (rr != null) {
        progress.setMode(3);
        JourneySpan span = new JourneySpan(connections.getTimetable(), rr, null);
        connections.setSecondary(span);
        connections.isReachable(beginDate);
        progress.setMode(4);
        
        rebuildList();
        selectConnection(0);
        progress.reset();
        // After the rebuild, this screen is pushed again under the "connection" key.
        AppHelper.pushPage(this, null, "connection", 9, false);
      }
    }
    else if (pendingAction == 2) {
      // Later connections: same steps as the earlier branch, except that the progress mode changes
      // after the hint and the selection ends on the last connection.
      progress.setSelection(5);
      
      TimedItemList data = connections.getConnection(0);
      TalnolorDateTime beginDate = Localizer.toDateTime(data.getDay(), data.getItemTime(0));
      
      if (Talnolor.hasP2wServer()) {
        new SyncController(display);
        if (!SyncController.runSync(progress, this, connections.getTimetable(), new StringBuffer())) {
          return;
        }
        TripRequest request = connections.getTimetable();
        
        if (SyncController.hasRequest(request.getStartLocation().getName(), request.getTargetLocation().getName()))
        {
          String startTime = SyncController.getRequestTime(request.getStartLocation().getName(), request.getTargetLocation().getName());
          
          String myinfo = Localizer.getText("CONN_REQ_HINT_P2W_1") + " " + startTime + " " + Localizer.getText("CONN_REQ_HINT_P2W_2");
          
          progress.setTitle(myinfo);
        }
        
        progress.setMode(1);
        if (RelationList.isValidFor(request, beginDate)) {
          ChannelFeedManager feed;
          try {
            feed = new ChannelFeedManager(request);
          }
          catch (Throwable t) {
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), t.getMessage(), this, 1));
            
            return;
          }
          connections.setFeed(feed);
        }
      }
      progress.setMode(2);
      
      String stop = connections.getReader().getLd();
      if (stop.equals("---")) {
        stop = null;
      }
      ResourceReader rr = ConnectionRequest.requestDepartures(progress, connections.getReader().getIdent(), connections.getReader().getSeqNr(), stop, true, this, connections.getTimetable().isSotRequest());
      
      if (rr != null) {
        progress.setMode(3);
        
        JourneySpan span = new JourneySpan(connections.getTimetable(), rr, null);
        connections.setSecondary(span);
        connections.isReachable(beginDate);
        
        progress.setMode(4);
        
        rebuildList();
        selectConnection(connections.size() - 1);
        progress.reset();
        AppHelper.pushPage(this, null, "connection", 9, false);
      }
    }
    else if (pendingAction == 4)
    {
      // Sync: records the first and last times of the listed connections, as departures or
      // arrivals depending on the search type, then runs a sync on the request switched to server
      // type 1.
      progress.setSelection(1);
      
      TalnolorDateTime firstDate;
      TalnolorDateTime lastDate;
      if (connections.getTimetable().isDeparture()) {
        TimedItemList data = connections.getConnection(0);
        firstDate = Localizer.toDateTime(data.getDay(), data.getItemTime(0));
        
        data = connections.getConnection(connections.size() - 1);
        lastDate = Localizer.toDateTime(data.getDay(), data.getItemTime(0));
      }
      else {
        TimedItemList data = connections.getConnection(0);
        firstDate = Localizer.toDateTime(data.getDay(), data.getArrivalTime(data.getItemCount() - 1));
        
        data = connections.getConnection(connections.size() - 1);
        lastDate = Localizer.toDateTime(data.getDay(), data.getArrivalTime(data.getItemCount() - 1));
      }
      
      SyncController controller = new SyncController(this);
      StringBuffer msg = new StringBuffer();
      TripRequest request = connections.getTimetable();
      request.setServerType(1);
      boolean result = SyncController.runSync(progress, this, request, msg);
      
      if (result)
      {
        // Only when relation data covers selectedTime does the list get a feed, the synced mark
        // and the stored time range.
        if (RelationList.isValidFor(connections.getTimetable(), selectedTime)) {
          ChannelFeedManager feed;
          try {
            feed = new ChannelFeedManager(connections.getTimetable());
          }
          catch (Throwable t) {
            AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), t.getMessage(), this, 1));
            
            return;
          }
          connections.setFeed(feed);
          connections.setSynced(true);
          connections.setRange(firstDate, lastDate);
        }
        
        // After a successful sync, the list is rebuilt and the last connection selected, and the
        // sync messages collected in msg are shown.
        rebuildList();
        selectConnection(connections.size() - 1);
        
        MessageDialog d = new MessageDialog(Localizer.getText("CAP_INFO"), msg.toString(), this, 0);
        
        AppHelper.showScreen(d);
      } else {
        return;
      }
    }
  }
  
  /**
   * Maps result codes to a message: -1 not saved, 1 saved, 2 time-zone notice, any other code a
   * PIM error. Every dialog returns to this screen.
   */
  @Override
  public void onIndexChanged(int nodeIndex)
  {
    MessageDialog result;
    
    if (nodeIndex == -1) {
      result = new MessageDialog(Localizer.getText("CAP_INFO"), Localizer.getText("CAL_NOSAVED"), this, 0);
    }
    else if (nodeIndex == 1) {
      result = new MessageDialog(Localizer.getText("CAP_INFO"), Localizer.getText("CAL_SAVED"), this, 0);
    }
    else if (nodeIndex == 2) {
      result = new MessageDialog(Localizer.getText("CAP_INFO"), Localizer.getText("CAL_TIMEZONE"), this, 0);
    }
    else
    {
      result = new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("CAL_PIM_FEHLER"), this, 0);
    }
    
    AppHelper.showScreen(result);
  }
  
  /** Encodes the sections of a connection as "type$from$to$dep$arr$[train]" entries separated by "§". */
  private String buildTicketParams(TimedItemList data, boolean startOnly)
  {
    // Builds the section string for ticket requests. When the start or target location is not of
    // type 1, the first or last state-2 section sets the start or end index and the range of
    // sections that count as travelled.
    String param = "";
    
    int startIdx = 0;
    int startStop = 0;
    
    // startIdx takes the weight of the first state-2 item and startStop its position; if no such
    // item exists, both stay 0.
    if (connections.getTimetable().getStartLocation().getType() != 1) {
      for (int i = 0; i < data.getItemCount(); i++)
        if (data.getItemState(i) == 2) {
          startIdx = data.getWeight(i);
          startStop = i;
          break;
        }
    }
    int endIdx = 0;
    int endStop = data.getItemCount() - 1;
    
    // endIdx takes the penalty of the last state-2 item; endStop otherwise stays at the last
    // index.
    if (connections.getTimetable().getTargetLocation().getType() != 1) {
      for (int i = data.getItemCount() - 1; i >= 0; i--)
        if (data.getItemState(i) == 2) {
          endIdx = data.getPenalty(i);
          endStop = i;
          break;
        }
    }
    int i = 0;
    for (; i < data.getItemCount(); i++) {
      // State 1 inside the travelled range is written as "W$". Outside it, a state-1 section is
      // written as "G@F$" only when startOnly is false and it is the first or last section of a
      // non-type-1 location; other state-1 sections and unknown states are skipped.
      switch (data.getItemState(i)) {
      case 1: 
        if ((i >= startStop) && (i <= endStop)) {
          param = param + "W$";
          break;
        }
        if ((!startOnly) && ((i == 0) || (i == data.getItemCount() - 1) || ((i >= startStop) && (i <= endStop))))
        {
          if ((i == 0) && (connections.getTimetable().getStartLocation().getType() != 1)) {
            param = param + "G@F$";
            break;
          }
          if ((i == data.getItemCount() - 1) && (connections.getTimetable().getTargetLocation().getType() != 1)) {
            param = param + "G@F$";
          }
          break;
        }
        continue;
      case 2: 
        param = param + "T$";
        break;
      case 3: 
        param = param + "TF$";
        break;
      default: 
        continue;
      }
      
      // The first and last entries use the location's numeric id in place of the section value
      // when the location is not of type 1, so the string runs from the requested place to the
      // requested place.
      if ((i == 0) && (connections.getTimetable().getStartLocation().getType() != 1)) {
        param = param + connections.getTimetable().getStartLocation().getNumericId() + "$";
        param = param + startIdx + "$";
      } else if ((i == data.getItemCount() - 1) && (connections.getTimetable().getTargetLocation().getType() != 1)) {
        param = param + endIdx + "$";
        param = param + connections.getTimetable().getTargetLocation().getNumericId() + "$";
      }
      else
      {
        param = param + data.getWeight(i) + "$";
        param = param + data.getPenalty(i) + "$";
      }
      
      param = param + Localizer.formatCompact(Localizer.toDateTime(data.getDay(), data.getItemTime(i))) + "$";
      
      param = param + Localizer.formatCompact(Localizer.toDateTime(data.getDay(), data.getArrivalTime(i))) + "$";
      
      if (data.getItemState(i) == 2) {
        param = param + data.getDisplayText(i);
      }
      
      // The separator depends only on the position. Example: sections [1, 2, 1] with startOnly
      // true and both locations not of type 1 give "T$w$p$dep$arr$name§", because the skipped last
      // section leaves the trailing separator.
      if (i != data.getItemCount() - 1) {
        param = param + "§";
      }
    }
    
    return param;
  }
  
  /**
   * true opens the trip of currentSearch; false opens a ticket profile for its URL.
   */
  @Override
  public void onRefresh(boolean dump, int id)
  {
    if (dump) {
      Talnolor.openTrip(currentSearch, this);
    }
    else {
      AppHelper.pushPageDefault(new TicketProfileScreen(currentSearch.getUrl(), this), this, 7);
    }
  }
  
  /**
   * Returns the wait page that rebuildList created for the not-yet-loaded state, or null before
   * one was needed.
   */
  public WaitPage restartTimer()
  {
    return offlineAction;
  }
  
  /**
   * True when the listed connections come from offline data.
   */
  public boolean isOffline()
  {
    return connections.isOffline();
  }
  
  /**
   * Handles the return ids that dialogs built here carry: 0 shows this overview, 1 the parent
   * panel and 2 the current detail page; other ids do nothing.
   */
  @Override
  public void onSelect(int id)
  {
    switch (id) {
    case 0: 
      AppHelper.pushPageDefault(this, this, 9);
      break;
    case 1: 
      AppHelper.pushPageDefault(display, this, 9);
      break;
    case 2: 
      AppHelper.pushPageDefault(detailScreen, this, 7);
      break;
    default: 
      break;
    }
  }
  
  /**
   * Stores the leg and detail page for the alternatives branch of run() (pendingAction 5,
   * ACTION_SIXTH) and shows the progress dialog.
   */
  public void requestRealtimeInfo(TimedItemList data, ConnectionDetailPage detail)
  {
    pendingAction = 5;
    selectedLeg = data;
    detailScreen = detail;
    
    progress = new ProgressRequestDialog(Localizer.getText("RT_ASK_INET"), this, this, 0);
    
    AppHelper.showScreen((ProgressRequestDialog)progress);
  }
  
  /**
   * Appends the day headings, one column header, and one expandable "con" row per connection, each
   * with child rows for stops, start/end, realtime notes and messages. The connection at
   * corrConnWaitIndex is drawn first, under the original-connection heading, and skipped at its
   * own position. The return value is always false.
   */
  private boolean buildConnectionItems(boolean toItemList, Vector item, int corrConnWaitIndex, boolean unknownFlag, Vector startLabel, Vector keepItem, boolean skipItem, boolean sotFlag) {
    boolean inserted = false;
    
    TripRequest myRequest = connections.getTimetable();
    
    // longest travel time in minutes (durations are encoded as hhmm)
    int i = 0;
    for (int k = 0; k < connections.size(); k++) {
      int duration = connections.getConnection(k).getDuration();
      // Example: duration 135 is read as 1 h 35 min and gives 95 minutes.
      int newDuration = duration / 100 * 60 + duration % 100;
      if (i < newDuration) {
        i = newDuration;
      }
    }
    
    boolean headline = false;
    
    int refHeadline = 0;
    // k = -1 is an extra pass that renders the original connection first; it is skipped when the
    // Vn parameter is null or when corrConnWaitIndex is -1.
    for (int k = -1; k < connections.size(); k++) {
      if (k != corrConnWaitIndex)
      {
        int j = k;
        
        if (k == -1) {
          if (myRequest.getVnParameter() == null) {
            continue;
          }
          
          String text = Localizer.getText("SOT_ORIGINAL_SOLL");
          if (!myRequest.isPlanned()) {
            text = Localizer.getText("SOT_ORIGINAL_IST");
          }
          ItemRow row = new ItemRow(text);
          row.setAlignments(new String[] { "BL" });
          row.setTag("no select");
          row.setStyle("TA_LIST_INFO");
          item.addElement(row);
          
          j = corrConnWaitIndex;
        }
        
        Vector childItems = new Vector();
        int[] childColors = { Constants.COLOR_DEFAULT, Constants.COLOR_DEFAULT, Constants.COLOR_DEFAULT, Constants.COLOR_DEFAULT, Constants.COLOR_DEFAULT, Constants.COLOR_DEFAULT };
        
        TimedItemList data = connections.getConnection(j);
        ItemRow dayInfo;
        // refHeadline starts at 0, so the first connection always gets a day heading, and each
        // later change of day adds another.
        if (refHeadline != data.getDay()) {
          refHeadline = data.getDay();
          
          dayInfo = new ItemRow(Localizer.formatDateWeekday(Localizer.dayNumberToDate(refHeadline)));
          dayInfo.setTag("no select");
          dayInfo.setStyle("TA_LIST_INFO");
          dayInfo.setTextColors(new int[] { Constants.COLOR_DAY });
          item.addElement(dayInfo);
        }
        // The column header appears once, before the first connection row; if it is too wide or
        // extra info is off, the product header is cleared for the whole list.
        if (!headline) {
          dayInfo = new ItemRow(null, headerLabels, detailLabels);
          dayInfo.setTag("no select");
          dayInfo.setStyle("TA_LIST_INFO");
          if ((dayInfo.getPreferredWidth() > getListWidth()) || (!this.showExtraInfo)) {
            this.showExtraInfo = false;
            headerLabels[6] = "";
          }
          item.addElement(dayInfo);
          headline = true;
        }
        
        String[] row = new String[7];
        
        // Delays are shown only for connections where isEmpty() is true and a state-2 item exists;
        // Integer.MIN_VALUE marks that no delay was found.
        int fpIndex = 0;
        for (; fpIndex < data.getItemCount(); fpIndex++) {
          if (data.getItemState(fpIndex) == 2)
            break;
        }
        int changedAt = Integer.MIN_VALUE;
        if ((data.isEmpty()) && (fpIndex < data.getItemCount())) {
          int realtime = ((TrainRecord)data).getRealtimeTime(fpIndex, true);
          if (realtime >= 0) {
            changedAt = StringUtils.normalizeDelay(StringUtils.computeDelay(realtime, data.getItemTime(fpIndex)));
          }
        }
        
        row[0] = Localizer.formatTime(data.getItemTime(0));
        if (changedAt != Integer.MIN_VALUE) {
          row[1] = StringUtils.formatDelay(data.getItemTime(fpIndex), changedAt, false);
          
          childColors[1] = StringUtils.delayColor(changedAt);
        } else {
          row[1] = "";
        }
        
        // For a custom start with the IN_TRAIN position, the departure and its delay are left
        // blank.
        if ((myRequest.getCustomStartName() != null) && 
          (sotFlag))
        {
          row[0] = "";
          row[1] = "";
        }
        
        // Same lookup as above, from the end: the last state-2 item supplies the arrival delay,
        // while the arrival time itself comes from the last item.
        for (fpIndex = data.getItemCount() - 1; (fpIndex >= 0) && (data.getItemState(fpIndex) != 2); fpIndex--) {}
        changedAt = Integer.MIN_VALUE;
        if ((data.isEmpty()) && (fpIndex >= 0)) {
          int realtime = ((TrainRecord)data).getRealtimeTime(fpIndex, false);
          if (realtime >= 0)
            changedAt = StringUtils.normalizeDelay(StringUtils.computeDelay(realtime, data.getArrivalTime(fpIndex)));
        }
        row[2] = Localizer.formatTime(data.getArrivalTime(data.getItemCount() - 1));
        if (changedAt != Integer.MIN_VALUE) {
          row[3] = StringUtils.formatDelay(data.getArrivalTime(fpIndex), changedAt, false);
          
          childColors[3] = StringUtils.delayColor(changedAt);
        } else {
          row[3] = "";
        }
        // The change count shows as "Nx", e.g. "2x", or "-" when there are no changes.
        if (data.getRowCount() != 0) {
          row[4] = (data.getRowCount() + "x");
        } else
          row[4] = "-";
        row[5] = Localizer.formatTime(data.getDuration(), true);
        if ((this.showExtraInfo) && (!compactMode)) {
          row[6] = data.getProducts();
        } else
          row[6] = "";
        ItemRow dayInfo2 = new ItemRow(null, row, itemLabels);
        dayInfo2.setFlag(1);
        dayInfo2.setTextColors(childColors);
        
        if (compactMode) {
          int changeNextStop = -1;
          int changeLastStop = -1;
          
          Vector additionalStops = new Vector();
          Vector directionSign = new Vector();
          Vector images = new Vector();
          Vector nextTrain = new Vector();
          for (int t = 0; t < data.getItemCount(); t++)
          {
            // Only state-2 items, plus a state-1 item at the very start or end, add an icon and a
            // text to the middle row.
            if ((data.getItemState(t) == 2) || ((data.getItemState(t) == 1) && ((t == 0) || (t == data.getItemCount() - 1))))
            {
              if (data.getItemState(t) == 1) {
                if (t == 0) {
                  // leading walks that are all hidden are skipped
                  boolean hidestart = true;
                  int days = 0;
                  for (int tt = 0; (tt < data.getItemCount()) && (data.getItemState(tt) == 1); tt++) {
                    if (!data.isHidden(tt)) {
                      hidestart = false;
                    }
                    days += data.getSectionDuration(tt);
                  }
                  
                  if (hidestart) {
                    continue;
                  }
                  // The duration sum of the leading state-1 run is kept as minutes for the start
                  // row; changeLastStop does the same for the trailing run.
                  changeNextStop = days;
                } else {
                  boolean hideend = true;
                  int days = 0;
                  for (int tt = data.getItemCount() - 1; (tt >= 0) && (data.getItemState(tt) == 1); tt--) {
                    if (!data.isHidden(tt)) {
                      hideend = false;
                    }
                    days += data.getSectionDuration(tt);
                  }
                  
                  if (hideend) {
                    continue;
                  }
                  changeLastStop = days;
                }
              }
              
              try
              {
                MultiImage image = StringUtils.productIcon(data, t, true);
                images.addElement(image);
              } catch (Exception ex) {
                // If any product icon fails, all icons and their positions are dropped and the
                // loop stops, while the texts collected so far remain.
                images = new Vector();
                nextTrain = new Vector();
                break;
              }
              
              // Records at which text position each icon starts, so that setImages can place icons
              // next to the matching text.
              nextTrain.addElement(new Integer(additionalStops.size()));
              if (data.getItemState(t) == 2) {
                String station = data.getDisplayText(t);
                String remark = data.getItemId(t);
                if (remark != null) {
                  station = station + " / " + remark;
                }
                additionalStops.addElement(station);
                directionSign.addElement(" L");
              } else if ((data.getItemState(t) == 1) && (t == data.getItemCount() - 1)) {
                additionalStops.addElement("");
                directionSign.addElement(" L");
              } else if ((data.getItemState(t) == 1) && (t == 0)) {
                // A leading state-1 section shows the departure time of the first state-2 item; if
                // there is none, it adds an icon but no text.
                int trainIndex;
                for (trainIndex = 0; (trainIndex < data.getItemCount()) && 
                  (data.getItemState(trainIndex) != 2); trainIndex++) {}
                
                if (trainIndex < data.getItemCount()) {
                  additionalStops.addElement(Localizer.formatTime(data.getItemTime(trainIndex)));
                  
                  directionSign.addElement(" L");
                }
              }
            }
          }
          String[] childTextsArray = new String[additionalStops.size()];
          additionalStops.copyInto(childTextsArray);
          
          String[] childAlignmentArray = new String[directionSign.size()];
          directionSign.copyInto(childAlignmentArray);
          
          ItemRow dayInfo3 = new ItemRow(null, childTextsArray, childAlignmentArray);
          
          dayInfo3.setStyle("TA_CONNECTION_MIDDLE");
          
          int[] additionalStopsArray = new int[nextTrain.size()];
          for (int e = 0; e < nextTrain.size(); e++) {
            additionalStopsArray[e] = ((Integer)nextTrain.elementAt(e)).intValue();
          }
          
          MultiImage[] imageArray = new MultiImage[images.size()];
          images.copyInto(imageArray);
          
          dayInfo3.setImages(imageArray, null, additionalStopsArray);
          
          dayInfo3.setMultiLine(true);
          childItems.addElement(dayInfo3);
          
          // In skipItem mode, start and end rows show the actual first and last stops from
          // rebuildList; in SOT in-train mode the start row becomes a continue-journey note with
          // the arrival and delay at the first item.
          if (skipItem)
          {
            if ((myRequest.getCustomStartName() != null) && 
              (sotFlag)) {
              ItemRow sotInfo = new ItemRow(null, new String[] { Localizer.getText("SOT_CONTINUEJOURNEY"), data.getDisplayText(0) }, new String[] { "  ", " B" });
              
              sotInfo.setMultiLine(true);
              sotInfo.setStyle("TA_CONNECTION_MIDDLE");
              
              childItems.addElement(sotInfo);
              
              int[] colorsArray = { Constants.COLOR_SOT, Constants.COLOR_SOT };
              String[] textsArray = new String[2];
              textsArray[0] = data.getItemCode(0);
              textsArray[0] = (textsArray[0] + " - " + Localizer.getText("ARRIVAL") + " ");
              textsArray[0] += Localizer.formatTime(data.getArrivalTime(0));
              
              // A negative raw value means no realtime data; then no delay text or delay colour is
              // set.
              int delay = ((TrainRecord)data).getRealtimeTime(0, false);
              if (delay >= 0) {
                delay = StringUtils.normalizeDelay(StringUtils.computeDelay(delay, data.getArrivalTime(0)));
              }
              
              textsArray[1] = "";
              if (delay >= 0) {
                textsArray[1] = StringUtils.formatDelay(data.getItemTime(0), delay, false);
                
                colorsArray[1] = StringUtils.delayColor(delay);
              }
              
              ItemRow dayInfo4 = new ItemRow(null, textsArray, new String[] { "  ", "  " });
              
              dayInfo4.setMultiLine(true);
              dayInfo4.setTextColors(colorsArray);
              dayInfo4.setStyle("TA_CONNECTION_MIDDLE");
              
              childItems.addElement(dayInfo4);
            } else {
              // The start row uses the name recorded for this connection; when leading state-1
              // minutes exist, they appear with the first item's product icon.
              String[] textsArray = { (String)startLabel.elementAt(j), "" };
              if (changeNextStop >= 0) {
                textsArray[1] = (changeNextStop + " " + Localizer.getText("OV_MIN"));
              }
              
              ItemRow dayInfo5 = new ItemRow(null, textsArray, separatorLabels);
              
              dayInfo5.setMultiLine(true);
              if (textsArray[1].length() != 0) {
                try {
                  dayInfo5.setImages(new MultiImage[] { StringUtils.productIcon(data, 0, true) }, null, new int[] { 1 });
                }
                catch (Exception localException1) {}
              }
              dayInfo5.setStyle("TA_CONNECTION_MIDDLE");
              
              childItems.addElement(dayInfo5);
            }
            
            // The end row is left out only for a custom-start SOT connection in in-train mode that
            // has a single item.
            if (!((myRequest.getCustomStartName() != null) && (sotFlag) && (data.getItemCount() == 1))) {
              String[] textsArray = { (String)keepItem.elementAt(j), "" };
              if (changeLastStop >= 0) {
                textsArray[1] = (changeLastStop + " " + Localizer.getText("OV_MIN"));
              }
              
              ItemRow dayInfo6 = new ItemRow(null, textsArray, separatorLabels);
              
              dayInfo6.setMultiLine(true);
              if (textsArray[1].length() != 0) {
                try {
                  dayInfo6.setImages(new MultiImage[] { StringUtils.productIcon(data, data.getItemCount() - 1, true) }, null, new int[] { 1 });
                }
                catch (Exception localException2) {}
              }
              dayInfo6.setStyle("TA_CONNECTION_MIDDLE");
              
              childItems.addElement(dayInfo6);
            }
          }
        }
        
        // Receives the longest travel time in minutes so the segment row can be drawn to the same
        // scale for all connections.
        if (showIntermediate) {
          ItemRow dayInfo3 = new ProductSegmentRow(data, i);
          dayInfo3.setStyle("TA_CONNECTION_MIDDLE");
          childItems.addElement(dayInfo3);
        }
        
        // Realtime notes need a reader and a connection where isEmpty() is true: alternative state
        // 2 or 1 adds a has-alternative or is-alternative row, and limit -2, a reference train or
        // limit 5 adds a status row.
        if (connections.getReader() != null) {
          String key = "UNKNOWN";
          
          if (data.isEmpty()) {
            int value = ((TrainRecord)data).getAlternativeState();
            
            String label = null;
            
            if (value == 2) {
              label = Localizer.getText("RT_HASALT");
              
              key = "hasalt";
            } else if (value == 1) {
              label = Localizer.getText("RT_ISALT");
              
              key = "isalt";
            }
            
            if (label != null) {
              ItemRow dayInfo3 = new ItemRow(new MultiImage("rt", key), label);
              
              dayInfo3.setMultiLine(true);
              dayInfo3.setAlignments(new String[] { " L" });
              dayInfo3.setStyle("TA_CONNECTION_MIDDLE");
              
              childItems.addElement(dayInfo3);
              
              label = null;
            }
            
            if (((TrainRecord)data).getLimit() == -2) {
              if (((TrainRecord)data).hasReferenceTrain()) {
                label = Localizer.getText("HAS_RTINFO");
                key = "cancel";
              } else {
                label = Localizer.getText("RT_CANCEL");
                key = "cancel";
              }
            }
            else if (((TrainRecord)data).hasReferenceTrain()) {
              label = Localizer.getText("HAS_RTINFO");
              key = "cancel";
            } else if (((TrainRecord)data).getLimit() == 5)
            {
              label = Localizer.getText("HAS_RTINFO");
              key = "tolate";
            }
            if (label != null) {
              ItemRow rtRow = new ItemRow(new MultiImage("rt", key), label);
              
              rtRow.setMultiLine(true);
              rtRow.setAlignments(new String[] { " L" });
              rtRow.setStyle("TA_CONNECTION_MIDDLE");
              childItems.addElement(rtRow);
            }
            
            // Messages form a chain: it starts at getItemLevel(0), each entry's level points to
            // the next and 0 ends it. Entries with the same trimmed text and info key are shown
            // once.
            if (((TrainRecord)data).hasMessages()) {
              Hashtable rtCodes = new Hashtable();
              
              int ref = data.getItemLevel(0);
              
              while (ref != 0) {
                if (!rtCodes.containsKey(data.getItemRef(ref).trim() + data.getItemInfo(ref))) {
                  try {
                    String resource = data.getItemInfo(ref);
                    MultiImage icon = new MultiImage("rt", resource);
                    
                    ItemRow dayInfo3 = new ItemRow(icon, data.getItemRef(ref).trim());
                    
                    dayInfo3.setAlignments(new String[] { " L" });
                    dayInfo3.setMultiLine(true);
                    dayInfo3.setStyle("TA_CONNECTION_MIDDLE");
                    
                    childItems.addElement(dayInfo3);
                    
                    rtCodes.put(data.getItemRef(ref).trim() + data.getItemInfo(ref), "");
                  }
                  catch (Exception localException3) {}
                }
                
                ref = data.getItemLevel(ref);
              }
            }
          }
        }
        
        ItemRow[] childArray = new ItemRow[childItems.size()];
        childItems.copyInto(childArray);
        
        // The last child gets the bottom style; this needs at least one child, which the compact
        // middle row provides.
        childArray[(childArray.length - 1)].setStyle("TA_CONNECTION_BOTTOM");
        
        dayInfo2.setChildren(childArray);
        dayInfo2.setValue(data);
        
        dayInfo2.setTag("con");
        dayInfo2.setStyle("TA_CONNECTION_TOP");
        if (toItemList) {
          item.addElement(dayInfo2);
        }
        // Right after the first row added in this method (the original connection), the
        // alternatives heading and, when needed, an after-arrival or no-alternatives note are
        // inserted once.
        if ((corrConnWaitIndex != -1) && (!inserted) && (myRequest.getVnParameter() != null)) {
          inserted = true;
          ItemRow infoRow = new ItemRow("");
          infoRow.setMultiLine(true);
          infoRow.setAlignments(new String[] { " L" });
          infoRow.setTag("no select");
          infoRow.setStyle("TA_LIST_INFO");
          item.addElement(infoRow);
          
          infoRow = new ItemRow(Localizer.getText("SOT_ALTERNATIVES"));
          infoRow.setAlignments(new String[] { "BL" });
          infoRow.setTag("no select");
          infoRow.setStyle("TA_LIST_INFO");
          item.addElement(infoRow);
          
          String s;
          if (unknownFlag) {
            s = Localizer.getText("SOT_AFTER");
            infoRow = new ItemRow(s);
            infoRow.setAlignments(new String[] { " L" });
            infoRow.setTag("no select");
            infoRow.setStyle("TA_LIST_INFO");
            item.addElement(infoRow);
          } else if (connections.size() == 1) {
            s = Localizer.getText("SOT_NO_ALTERNATIVES");
            infoRow = new ItemRow(s);
            infoRow.setAlignments(new String[] { " L" });
            infoRow.setTag("no select");
            infoRow.setStyle("TA_LIST_INFO");
            item.addElement(infoRow);
          }
        }
      }
    }
    return false;
  }
  
  /**
   * Always answers false, so no confirmation is accepted.
   */
  @Override
  public boolean confirm(int nodeIndex, String amount)
  {
    return false;
  }
}
