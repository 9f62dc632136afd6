/*
 * Shows one connection as a scrollable list of rows and handles every menu command and row
 * selection on it. onResume calls restartTimer, which rebuilds the whole list: buildHimMap groups
 * the connection's messages, then addStopRows appends departure, train, stopover and arrival rows
 * for each section in order, and the block after it adds buttons and hints. The builders share
 * state in fields: startReached carries from one section to the next, firstGroupIndex tracks where
 * replacement rows are inserted, and stopsExpanded decides which sections list their stopovers.
 * Slow work is split into steps: a handler stores a STEP_* value in pendingStep and shows a
 * ProgressRequestDialog built with this page, and run() then carries out the stored step. A
 * one-shot Timer rebuilds the list again at the start of the next full minute.
 */
package de.talnolor.main;

import android.graphics.Bitmap;

import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AlertDialogView;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ConnectionSectionList;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.Constants;
import de.talnolor.ui.InfoBox;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MapViewHolder;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.ui.TextRowView;
import de.talnolor.ui.ThreadedTimerTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

public class ConnectionDetailPage extends ContentScreen implements SelectionListener,
    RequestListener, RefreshListener, IndexListener, de.talnolor.main.SelectionListener,
    LocationPickListener, Runnable {

  /**
   * Page returned to on back and on dialog choice 1; the realtime and ticket paths cast it to
   * ConnectionOverview, so those paths need it to be that type.
   */
  private BasePanel overviewPage;

  /**
   * Selects the job run() performs; every path sets it to one of the STEP_* constants below before
   * run() executes.
   */
  private int pendingStep;
  private static final int STEP_P2W_REQUEST = 1;
  private static final int STEP_STOPOVERS = 2;
  private static final int STEP_FW_REQUEST = 3;
  private static final int STEP_MAP = 4;

  /**
   * Dialog for the step in progress; the loaders report progress to it, and openSelectedDetail
   * calls run() directly instead of opening a second dialog while it is set.
   */
  private TextInputListener progressDialog;

  private boolean ready = true;

  /**
   * Not added to the menu here; okCommand on a "dep", "arr" or "track" row forwards to it in
   * onSelected.
   */
  private Choice detailCommand = new Choice(Localizer
      .getText("DET_LOCATION"), Talnolor.defaultType, 8);

  private Choice wapCommand = new Choice(Localizer.getText("CMD_WAP"),
      Choice.actionType, 5);

  private Choice runsCommand = new Choice(Localizer.getText("CMD_RUNS"),
      Choice.actionType, 9);

  private Choice realtimeCommand = new Choice(Localizer
      .getText("CMD_ECHTINF"), Choice.actionType, 4);

  private Choice exportCommand = new Choice(Localizer
      .getText("EXPORT"), Choice.actionType, 6);

  /**
   * The stopover pair shares priority 7; addStopRows attaches one of the two to each train row,
   * depending on that section's stopsExpanded flag.
   */
  private Choice stopoverInCommand = new Choice(Localizer
      .getText("CMD_STOPOVER_EIN"), Choice.actionType, 7);

  private Choice stopoverOutCommand = new Choice(Localizer
      .getText("CMD_STOPOVER_AUS"), Choice.actionType, 7);

  /**
   * restartTimer keeps at most one of expand-all and collapse-all in the menu, depending on
   * whether any section in state 2 is still collapsed.
   */
  private Choice expandAllCommand = new Choice(Localizer
      .getText("CMD_ALLSTOPOVER_EIN"), Choice.actionType, 11);

  private Choice collapseAllCommand = new Choice(Localizer
      .getText("CMD_ALLSTOPOVER_AUS"), Choice.actionType, 11);

  private Choice trainInfoCommand = new Choice(Localizer
      .getText("TRAIN_EIN"), Talnolor.defaultType, 8);

  private Choice backConnectionCommand = new Choice(Localizer
      .getText("CMD_CR_BACKCON"), Choice.actionType, 10);

  private Choice mapCommand = new Choice(Localizer
      .getText("DET_SHOW_MAP"), Choice.actionType, 10);

  private Choice favoriteCommand = new Choice(Localizer
      .getText("CMD_FAVORITE"), Choice.actionType, 10);

  /**
   * Bound to the header InfoBox and not to the menu; selecting it flips the favorite state in
   * place.
   */
  private Choice favoriteToggleCommand = new Choice(Localizer
      .getText("CMD_FAVORITE"), Choice.actionType, 10);

  /**
   * One-shot timer for the minute-aligned refresh; onPause cancels it, and onResume and onSelect2
   * create a new one because a cancelled Timer cannot schedule again.
   */
  private Timer refreshTimer5 = null;

  /**
   * Shown when a dialog reports choice 2 to onSelect.
   */
  private ScreenProvider parentScreen = null;

  private Hashtable extraData = null;

  /**
   * The second cell is cleared again before each rebuild, so the placeholder row never keeps text
   * from an earlier build.
   */
  private String[] shortHeader = new String[] {
      Localizer.getText("DET_SHORT"), "" };

  private String[] columnAlignBoth = new String[] { "BL", "BR" };

  /**
   * The first column's width comes from the longer of the two localized headings plus two spaces,
   * so both headings fit in one width.
   */
  private String[] headerLabels = new String[] {
      "  "
          + StringUtils.longestString(new String[] { Localizer
          .getText("OV_HEAD_AB"), Localizer.getText("OV_HEAD_AN") }),
      " R00:00", "  ", "  " };

  private String[] headerLabelsWithOperator = new String[] {
      "  "
          + StringUtils.longestString(new String[] { Localizer
          .getText("OV_HEAD_AB"), Localizer.getText("OV_HEAD_AN") }),
      " R00:00", "BR+00", "  " };

  private String[] alignLeftBoth = new String[] { " L", "  " };

  private String[] alignLeftOnly = new String[] { " L" };

  /**
   * One-row placeholder holding only the logo; it is shown from the constructor until the first
   * restartTimer replaces it.
   */
  private ItemRow[] sections;

  /**
   * Set after the sync step succeeds so that the re-entry into openSelectedDetail goes on to the
   * footpath and does not sync again; openSelectedDetail clears it once past that check.
   */
  private boolean pendingFootpath = false;

  /**
   * Set after any footpath fetch, whether it succeeded or failed, so the next openSelectedDetail
   * call opens the detail instead of fetching again; cleared when the detail opens.
   */
  private boolean footpathSkipped = false;

  /**
   * Forces the map view in openSelectedDetail; onSelected sets it just before calling that method,
   * and each rebuild clears it.
   */
  private boolean topSelected = false;

  /**
   * Within one rebuild, flips to true at the first row whose time is at or after the current
   * minute and stays true for every later section, because addStopRows is called in section order;
   * rows before that point use the *_TRAIN separator variants.
   */
  private boolean startReached = false;

  /**
   * Many paths cast this to TrainRecord without a type check, so they need a TrainRecord to run.
   */
  private TimedItemList connection;

  private MergedItemList session;

  /**
   * One flag per section, indexed like the connection's sections; fetchStopovers replaces the
   * whole array with the one it is given.
   */
  private boolean[] stopsExpanded;

  /**
   * Enabled only when the config key USE_ATTR_ICONS is exactly "1"; attribIcons is created at the
   * same time, so it stays null when this is false.
   */
  private boolean useAttribIcons = false;

  /**
   * Insert position for replacement rows near the top of the list; advanced with every inserted row.
   */
  int firstGroupIndex = 0;

  /**
   * Legend rows built from attribIcons on the first rebuild that found any attributes; later
   * rebuilds reuse these rows and do not rebuild them.
   */
  private Vector favoriteLegend = null;
  /**
   * Maps a section index written as a decimal string, or "glob", to a Vector of message rows;
   * replaced on every rebuild.
   */
  private Hashtable himByGroup = null;
  /**
   * Maps an Integer section index to one info row; built once in the constructor, so rebuilds
   * reuse and restyle the same row objects.
   */
  private Hashtable infoByIndex = null;
  /**
   * Maps each two-character attribute code to its description text, filled by addStopRows; used
   * only to build the legend.
   */
  private Hashtable attribIcons = null;

  /**
   * Header cell whose icon shows the favorite state; the toggle handler changes its icon directly,
   * so the header updates without a rebuild.
   */
  private ItemRow favoriteLegendButtons;

  /**
   * Sets the command icons and picks menu items from the request and the config, then shows only
   * the logo row; the full list first appears when onResume calls restartTimer.
   */
  public ConnectionDetailPage(TimedItemList ds, MergedItemList mds,
      BasePanel listener) {
    AppHelper.dispatchCommand(backConnectionCommand, new MultiImage("options",
        "RETURN"));
    AppHelper.dispatchCommand(favoriteCommand, new MultiImage("options",
        "FAVORIT"));
    AppHelper.dispatchCommand(realtimeCommand, new MultiImage("options",
        "REALTIME"));
    AppHelper.dispatchCommand(expandAllCommand, new MultiImage("options",
        "EXPAND"));
    AppHelper.dispatchCommand(collapseAllCommand, new MultiImage("options",
        "COLLAPSE"));
    AppHelper.dispatchCommand(exportCommand, new MultiImage("options",
        "CALENDAR"));
    AppHelper.dispatchCommand(runsCommand, new MultiImage("options",
        "SERVICE"));
    overviewPage = listener;
    connection = ds;
    session = mds;

    addItem(okCommand);
    addItem(backCommand);

    // Train info for SOT requests on a TrainRecord is allowed only for the connection with id
    // "CORR_CON-0", unless the timetable has a reference id; offline mode disables it in every
    // case. Example: SOT, id "CORR_CON-1", no reference id gives false, so no train-info item is
    // added.
    boolean sres = true;
    if (session.getTimetable().isSotRequest() && (connection instanceof TrainRecord)) {
      sres = "CORR_CON-0".equals(((TrainRecord) connection).getConnectionId());
      if (session.getTimetable().getReferenceId() != null) {
        sres = true;
      }
    }
    if (Talnolor.isRmsOfflineMode()) {
      sres = false;
    }
    if (sres && Talnolor.hasTrServer()) {
      addItem(trainInfoCommand);
    }
    // Back-connection and favorite are offered only when the timetable has no reference id.
    if (session.getTimetable().getReferenceId() == null) {
      addItem(backConnectionCommand);
      addItem(favoriteCommand);
    }
    addItem(runsCommand);
    // Export is added only when the microedition.pim.version system property is set, the property
    // through which a PIM API reports itself.
    if (System.getProperty("microedition.pim.version") != null) {
      addItem(exportCommand);
    }

    // containsKey runs before get, so a missing key never reaches the equals call on a null value.
    if (Talnolor.config.containsKey("USE_ATTR_ICONS")
        && Talnolor.config.get("USE_ATTR_ICONS").equals("1")) {
      useAttribIcons = true;
      attribIcons = new Hashtable();
    }

    setListener(this);

    showLogo = false;
    showButtons = false;

    // One flag per section, all collapsed at the start; a section only expands through the
    // stopover commands.
    stopsExpanded = new boolean[connection.getItemCount()];
    for (int i = 0; i < connection.getItemCount(); i++) {
      stopsExpanded[i] = false;
    }

    sections = new ItemRow[1];
    MultiImage[] bqs = new MultiImage[1];
    bqs[0] = new MultiImage(Talnolor.logoImage);
    sections[0] = new ItemRow(bqs, shortHeader, columnAlignBoth);
    sections[0].setTextColor(Constants.SPACING_DEFAULT);
    shortHeader[1] = "";
    setItems2(sections);

    // Built once here; restartTimer only reads infoByIndex through addStopRows.
    buildInfoMap();
  }

  /**
   * Rebuilds all rows and the dynamic menu items from the connection. It is synchronized so that
   * rebuilds never interleave, because they share startReached, firstGroupIndex, favoriteLegend
   * and stopsExpanded.
   */
  private synchronized void restartTimer() {
    // Must run first: addStopRows and the global-message block below both read the himByGroup it
    // builds.
    buildHimMap();
    boolean updateOk = true;
    // A connection with a single section that is not in state 2 loses the realtime, runs, export
    // and WAP items, and updateOk=false later suppresses the ticket button and the no-ticket hint.
    if (connection.getItemCount() == 1 &&
        connection.getItemState(0) != 2) {
      updateOk = false;

      removeItem(wapCommand);
      removeItem(realtimeCommand);
      removeItem(runsCommand);
      removeItem(exportCommand);
    }

    if (Talnolor.hasTrServer() || connection.hasStopovers()) {
      // The loop stops at the first collapsed section in state 2 and shows expand-all there; if
      // none is found, collapse-all is shown. Example: flags {true,false} with both sections in
      // state 2 stop at index 1 and add expandAllCommand.
      boolean allexpanded = true;
      for (int i = 0; allexpanded && (i < stopsExpanded.length); i++) {
        if (!stopsExpanded[i] && connection.getItemState(i) == 2) {
          allexpanded = false;

          addItem(expandAllCommand);
          removeItem(collapseAllCommand);
        }
      }
      if (allexpanded) {
        removeItem(expandAllCommand);
        addItem(collapseAllCommand);
      }
    }
    topSelected = false;

    // Selection is kept by index, so the same position is selected after the rebuild even if
    // inserted rows such as replacement notices shift the contents.
    int selTmp = getSelectedIndex();
    Vector tmpS = new Vector();

    // Taken once, so every row in this rebuild is compared against the same minute.
    TalnolorDateTime now = new TalnolorDateTime();

    shortHeader[1] = "";
    startReached = false;

    // Recreated on each rebuild with an icon matching the stored favorite state; the header below
    // uses it only when there is no reference id.
    favoriteLegendButtons = new ItemRow("");
    if (FavoritesMenu.isMarked(session.getTimetable())) {
      favoriteLegendButtons.setIcon(new MultiImage("buttons", "FAV"));
    } else {
      favoriteLegendButtons.setIcon(new MultiImage("buttons", "FAV_OFF"));
    }

    ItemRow emptyRT = new ItemRow("");
    emptyRT.setIcon(new MultiImage("buttons", "UNKNOWN"));
    ItemRow emptyTime = new ItemRow("");
    emptyTime.setIcon(new MultiImage("buttons", "UNKNOWN"));

    InfoBox headRow = null;
    // Without a reference id the third header cell is the favorite button and the box fires
    // favoriteToggleCommand; otherwise both third cells are "unknown" placeholders and the box has
    // no command.
    if(session.getTimetable().getReferenceId() == null) {
      headRow = new InfoBox(new ItemRow[] {
        new ItemRow(Localizer.getText("CAL_DATE")),
        new ItemRow(Localizer.getText("OV_HEAD_DAUER")),
        favoriteLegendButtons
      }, new ItemRow[] {
        new ItemRow(Localizer.formatDate(Localizer.dayNumberToDate(connection.getDay()))),
        new ItemRow(Localizer.formatTime(connection.getDuration(), true)),
        emptyRT
      }, favoriteToggleCommand, this);
    } else {
      headRow = new InfoBox(new ItemRow[] {
          new ItemRow(Localizer.getText("CAL_DATE")),
          new ItemRow(Localizer.getText("OV_HEAD_DAUER")),
          emptyRT
        }, new ItemRow[] {
          new ItemRow(Localizer.formatDate(Localizer.dayNumberToDate(connection.getDay()))),
          new ItemRow(Localizer.formatTime(connection.getDuration(), true)),
          emptyTime
        }, null, this);
    }
    headRow.setStyle("TA_INFOBOX");
    // "no select" marks rows that show information only.
    headRow.setTag("no select");
    tmpS.addElement(headRow);

    // Points just below the header, so replacement rows inserted by addStopRows appear above all
    // section rows, in the order they are found, because each insert advances the index.
    firstGroupIndex = tmpS.size();

    ItemRow rt;
    if (session.isOffline()) {
      rt = new ItemRow("- " + Localizer.getText("OFFLINE") + " -");
    } else {
      rt = new ItemRow("");
    }
    rt.setMultiLine(true);
    rt.setAlignments(new String[] {
        " L"
    });
    rt.setTag("no select");
    rt.setStyle("TA_SEPARATOR");
    tmpS.addElement(rt);

    if (session.getTimetable().isSotRequest()) {
      rt = new ItemRow(Localizer.getText("SOT_HEAD"));
      rt.setAlignments(new String[] {
          " L"
      });
      rt.setTag("no select");
      rt.setStyle("TA_LIST_INFO");
      tmpS.addElement(rt);

      rt = new ItemRow("");
      rt.setTag("no select");
      rt.setStyle("TA_SEPARATOR");
      tmpS.addElement(rt);
    }

    // One separator row object is appended at several places in the list; changing it changes
    // every place it appears.
    ItemRow dummyRT = new ItemRow("");
    dummyRT.setTag("no select");
    dummyRT.setStyle("TA_SEPARATOR");
    // Sections are added strictly in order, which startReached and previousStop in addStopRows
    // rely on.
    for (int i = 0; i < connection.getItemCount(); i++) {
      addStopRows(tmpS, i, now);
    }

    // The push button appears only online and only for requests with neither a linked request nor
    // a reference id; its label and tag depend on whether a subscription already exists for the
    // connection's checksum.
    if (AppHelper.isPushEnabled()) {
      if (session.getTimetable().getLinkedRequest() == null
          && session.getTimetable().getReferenceId() == null && !session.isOffline()) {
        ItemRow pr;
        if (PushSubscriptionsScreen.findIdByChecksum(connection.getChecksum(1)) != null) {
          pr = new ItemRow(new MultiImage("menu", "PUSH"), Localizer
              .getText("PUSH_SHOW"));
          pr.setTag("showpush");
        } else {
          pr = new ItemRow(new MultiImage("menu", "PUSH"), Localizer
              .getText("PUSH_ABO"));
          pr.setTag("pushabo");
        }
        pr.setStyle("TA_BUTTON_TYPE1");
        tmpS.addElement(dummyRT);
        tmpS.addElement(pr);
      }
    }

    if (Talnolor.config.containsKey("URL_PRICE_SERVER")) {
      ItemRow pr = new ItemRow(new MultiImage("buttons", "LISTE"),
          Localizer.getText("PRICE_INFO"));
      pr.setStyle("TA_BUTTON_TYPE1");
      pr.setTag("price");
      tmpS.addElement(pr);
    }

    // Messages with no section go here, after the push and price buttons and not under a train
    // row.
    Vector pv = (Vector) himByGroup.get("glob");
    if (pv != null) {
      tmpS.addElement(dummyRT);
      for (int j = 0; j < pv.size(); j++) {
        ItemRow ir = (ItemRow) pv.elementAt(j);
        ir.setStyle("TA_HIM");
        tmpS.addElement(ir);
      }
    }

    // generate map view
    tmpS.addElement(dummyRT);
    String[] mapLabel = new String[] {Localizer.getText("DET_SHOW_MAP")};
    MultiImage[] mapIcon = new MultiImage[] {new MultiImage("buttons", "MAP")};
    ItemRow mapRt = new ItemRow(mapIcon, mapLabel, columnAlignBoth);
    mapRt.setTag("showmap");
    // The value -1 is never read as a section, because onSelected handles the "showmap" tag before
    // it reads any row value.
    mapRt.setValue(new Integer(-1));
    mapRt.setStyle("TA_BUTTON_TYPE2");
    tmpS.addElement(mapRt);

    boolean wapTmp = false;

    // generate WAP hint
    if (updateOk && Talnolor.hasTicketServer()) {
      TripRequest rs = session.getTimetable();
      if (!rs.isSotRequest()
          || ((rs.getLinkedRequest() == null) && (rs.getReferenceId() == null))
          || (rs.isCorrection() && "CORR_CON-0".equals(((TrainRecord) connection)
          .getConnectionId()) && (rs.getReferenceId() == null))) {
        wapTmp = true;
        ItemRow pr = new ItemRow(new MultiImage("buttons", "WEITER"),
            Localizer.getText("CMD_WAP"));
        pr.setStyle("TA_BUTTON_TYPE1");
        pr.setTag("ticket");
        tmpS.addElement(pr);
      }
    }

    // legend of the attribute icons, built once as HTML with inline PNG images
    if (favoriteLegend == null && attribIcons != null
        && attribIcons.size() != 0) {
      String li = "";
      float density = 
          1 / TalnolorActivity.activity.getResources().getDisplayMetrics().density;
      for (Enumeration e = attribIcons.keys(); e.hasMoreElements();) {
        String key = (String) e.nextElement();
        try {
          MultiImage mi;
          try {
            mi = new MultiImage("attrib", key);
          } catch (Exception ex) {
            mi = new MultiImage("attrib", "UNKNOWN");
          }
          Bitmap bmp = mi.createIcon();
          ByteArrayOutputStream bos = new ByteArrayOutputStream();
          bmp.compress(Bitmap.CompressFormat.PNG, 100, bos);
          byte[] pngByArr = new byte[bos.size()];
          pngByArr = bos.toByteArray();
          bos.close();

          String imgStr = StringUtils.base64Encode(pngByArr);
          li += "<img src=\"data:image/png;base64," + imgStr + "\" width=\"" +
              ((int) (bmp.getWidth() * density)) + "\" height=\"" +
              ((int) (bmp.getHeight() * density)) + "\"/>" +
              attribIcons.get(key) +
              "<br>";
        } catch (IOException ioex) {
          // fall back to a text-only entry
          li += "-" + attribIcons.get(key) + "<br>";
        }
      }
      // Turns the HTML into the Vector of rows appended below the separator.
      favoriteLegend = MessageDialog.linkPhoneNumbers(li);
    }

    if (favoriteLegend != null) {
      tmpS.addElement(dummyRT);
      for (int i = 0; i < favoriteLegend.size(); i++) {
        ItemRow ir = (ItemRow) favoriteLegend.elementAt(i);
        ir.setTag("no select");
        ir.setStyle("FAV_LEGEND");
        ir.setMultiLine(true);
        tmpS.addElement(ir);
      }
    }
    // generate general hints
    rt = new ItemRow(Localizer.getText("CAP_HINT"));
    rt.setAlignments(new String[] {
        "BL"
    });
    rt.setTag("no select");
    rt.setStyle("TA_LIST_INFO");
    tmpS.addElement(rt);

    // In SOT mode the ticket hint is left out only for a correction on "CORR_CON-0"; the no-ticket
    // hint appears when a ticket server exists and updateOk holds but the WAP button was not
    // added.
    if (session.getTimetable().isSotRequest()) {
      // generate short info for sot
      boolean sres = true;
      if (connection instanceof TrainRecord) {
        sres = !session.getTimetable().isCorrection()
            || !"CORR_CON-0".equals(((TrainRecord) connection).getConnectionId());
      }
      if (sres) {
        rt = new ItemRow(Localizer.getText("SOT_HINT_TICKET"));
        rt.setAlignments(new String[] {
            " L"
        });
        rt.setTag("no select");
        rt.setStyle("TA_LIST_INFO");
        tmpS.addElement(rt);
      }

      if (updateOk && Talnolor.hasTicketServer() && !wapTmp) {
        rt = new ItemRow(Localizer.getText("SOT_NO_TICKET"));
        rt.setAlignments(new String[] {
            " L"
        });
        rt.setTag("no select");
        rt.setStyle("TA_LIST_INFO");
        tmpS.addElement(rt);
      }
    }
    // Only for an offline view that is not stored; the view's count is read as a day number and
    // shown as the creation date.
    if (session.getPrimaryView() != null && !session.isStored()) {
      String text = null;

      TalnolorDateTime date = Localizer.dayNumberToDate(session.getPrimaryView()
          .getCount());

      text = Localizer.formatText("OFFLINECREATIONDATE", new String[] {
        Localizer.formatDate(date)
      });

      rt = new ItemRow(text);
      rt.setAlignments(new String[] {
          " L"
      });
      rt.setTag("no select");
      rt.setStyle("TA_LIST_INFO");
      tmpS.addElement(rt);
    }
    rt = new ItemRow(Localizer.getText("NO_GUARANTIE"));
    rt.setAlignments(new String[] {
        " L"
    });
    rt.setTag("no select");
    rt.setStyle("TA_LIST_INFO");
    tmpS.addElement(rt);

    ItemRow[] rtl = new ItemRow[tmpS.size()];
    tmpS.copyInto(rtl);
    // Replaces the whole list and restores the saved index.
    showItemsAt(rtl, selTmp);
  }

  /**
   * Groups the HIM messages by section index in "himByGroup"; messages without a section go to "glob".
   */
  private void buildHimMap() {
    // Messages form a chain: the walk starts at getItemLevel(0), each step follows getItemLevel of
    // the current message, and it ends when the result is 0. A message goes under "glob" when the
    // reader marks it global or reports section -1, otherwise under its section number as a
    // string. Each row's HTML is the bold title, and then the body unless the body is the "---"
    // marker.
    himByGroup = new Hashtable();
    StringBuffer b = new StringBuffer();
    for (int curHim = connection.getItemLevel(0); curHim != 0; curHim = connection
        .getItemLevel(curHim)) {
      MultiImage mi;
      try {
        mi = new MultiImage("rt", connection.getItemInfo(curHim));
      } catch (Exception ex) {
        mi = new MultiImage("rt", "UNKNOWN");
      }
      String txt = connection.getItemSymbol(curHim);
      String gs = "glob";
      if (!((TrainRecord) connection).getReader().isGlobalMessage(curHim)
          && (((TrainRecord) connection).getReader().getMessageSection(curHim) != -1)) {
        gs = "" + ((TrainRecord) connection).getReader().getMessageSection(curHim);
      }
      ItemRow him = new ItemRow(mi, txt);
      him.setFlag(1);
      him.setTag("him");
      // The buffer is reused for every message, so it is emptied before each one; setHtml takes a
      // finished String, so the reuse does not change earlier rows.
      b.setLength(0);
      b.append("<b>").append(txt).append("</b><br><br>");
      String htm = connection.getItemRef(curHim);
      if (!htm.equals("---")) {
        b.append(htm);
      }
      him.setHtml(b.toString());

      // A Vector is created on the first message of a key; later messages with the same key are
      // appended in chain order.
      Vector pv = (Vector) himByGroup.get(gs);
      if (pv == null) {
        pv = new Vector();
      }
      pv.addElement(him);
      himByGroup.put(gs, pv);
    }
  }

  /**
   * Only a TrainRecord has attributes. For each section, the values "InfoText.0", "InfoText.1", …
   * are joined with "<br>" until the first missing number, so a gap ends the scan: with .0 and .2
   * present, only .0 is used. Sections with no text get no entry.
   */
  private void buildInfoMap() {
    infoByIndex = new Hashtable();
    if (!(connection instanceof TrainRecord)) {
      return;
    }
    for (int d = 0; d < connection.getItemCount(); d++) {
      StringBuffer b = new StringBuffer();

      Hashtable urs = ((TrainRecord) connection).getAttributes(d);
      if (urs != null) {
        int i0 = 0;
        while (urs.get("InfoText." + i0) != null) {
          b.append(urs.get("InfoText." + i0) + "<br>");
          i0++;
        }
      }
      if (b.length() != 0) {
        ItemRow ir = MessageDialog.linkifyFirst(b.toString());
        ir.setStyle("TA_HIM_LAST");
        ir.setImages(new MultiImage[] {
          new MultiImage("buttons", "INFO")
        }, null, new int[] {
          0
        });
        infoByIndex.put(new Integer(d), ir);
      }
    }
  }

  /**
   * generate and add stop table rows for the given stop 
   * @param tmpS
   * @param stop
   * @param now
   */
  public void addStopRows(Vector tmpS, int stop, TalnolorDateTime now) {

    // The state picks the rows: 2 builds departure, train and optional stopover rows, plus an
    // arrival row on the last section; 1, 3 and 4 build a merged transfer or walk block; any other
    // state adds nothing.
    int stopType = connection.getItemState(stop);
    MultiImage[] productIcon = null;
    // If no product icon can be built, the row is shown without one; later code checks for null
    // before reading it.
    try {
      productIcon = new MultiImage[] {StringUtils.productSelector(connection,
          stop)};
    } catch (Exception ex) {
      productIcon = null;
    }

    // Finds the nearest earlier section that is not hidden, or -1 when none exists. Example: for
    // stop 3 with section 2 hidden and section 1 visible, previousStop is 1.
    int previousStop = stop - 1;
    for (; previousStop >= 0; previousStop--) {
      if (!connection.isHidden(previousStop)) {
        break;
      }
    }
    if (previousStop < 0) {
      previousStop = -1;
    }

    if (stopType == 2) {
      boolean cancel = false;
      // Platforms get the localized platform prefix unless they are the "---" marker, which stays
      // as is and later means no platform.
      String pAr = connection.getItemKey(stop);
      if (!pAr.equals("---")) {
        pAr = Localizer.getText("PLATF") + " " + pAr;
      }
      String pAb = connection.getPlaceholder(stop);
      if (!pAb.equals("---")) {
        pAb = Localizer.getText("PLATF") + " " + pAb;
      }
      // Integer.MIN_VALUE stands for "no realtime offset known" and is checked before any delay is
      // shown.
      int delAr = Integer.MIN_VALUE;
      int delAb = Integer.MIN_VALUE;

      // Realtime is read only when isEmpty() is true: the offset at this stop is taken from its
      // realtime time against getItemTime, and the offset at the previous section from its
      // realtime time against getArrivalTime. Negative realtime times leave the offsets unknown.
      if (connection.isEmpty()) {
        int ti = ((TrainRecord) connection).getRealtimeTime(stop, true);
        if (ti >= 0) {
          delAr = (StringUtils.toMinutes(StringUtils.timeBetween(ti,
              connection.getItemTime(stop))));
        }
        if (stop != 0) {
          ti = ((TrainRecord) connection).getRealtimeTime(stop - 1, false);
          if (ti >= 0) {
            delAb = (StringUtils.toMinutes(StringUtils.timeBetween(ti,
                connection.getArrivalTime(stop - 1))));
          }
        }

        // A realtime platform replaces the planned label and gets the localized "today" prefix.
        String tmp = connection.getRealtimePlatform(stop, true);
        if (!tmp.equals("---")) {
          pAr = Localizer.getText("CAL_HEUTE") + " "
              + Localizer.getText("PLATF") + " " + tmp;
        }
        tmp = connection.getRealtimePlatform(stop, false);
        if (!tmp.equals("---")) {
          pAb = Localizer.getText("CAL_HEUTE") + " "
              + Localizer.getText("PLATF") + " " + tmp;
        }
        // The section is treated as cancelled when the realtime section equals this stop and the
        // limit is -2; this hides the offset in the popup and adds the cancel notice to the train
        // row.
        if ((((TrainRecord) connection).getRealtimeSection() == stop)
            && (connection.getLimit() == -2)) {
          cancel = true;
        }
      }

      connection.getItemId(stop);
      StringBuffer fw = new StringBuffer();

      // Six columns: 0 is the arrival time at the previous visible section, 1 is this departure
      // time, 2 and 3 are the offsets at the previous section and here, and 4 and 5 are the
      // platforms at the previous section and here.
      String[] nr = new String[] { "", "", "", "", "", "" };
      String[] au = new String[] {
          " R00:00", " R00:00",
          " R" + StringUtils.formatOffset(-1, -1, true),
          " R" + StringUtils.formatOffset(-1, -1, true), " R", " R" };
      int[] colNr = new int[] { Constants.TEXT_COLOR_DEFAULT,
          Constants.TEXT_COLOR_DEFAULT, Constants.TEXT_COLOR_DEFAULT,
          Constants.TEXT_COLOR_DEFAULT, Constants.TEXT_COLOR_DEFAULT,
          Constants.TEXT_COLOR_DEFAULT };
      int[] sizeNr = new int[] { Constants.TEXT_SIZE_DEFAULT,
          Constants.TEXT_SIZE_DEFAULT, Constants.TEXT_SIZE_DEFAULT,
          Constants.TEXT_SIZE_DEFAULT, Constants.TEXT_SIZE_DEFAULT,
          Constants.TEXT_SIZE_DEFAULT };

      nr[0] = previousStop == -1 ? "" : Localizer.formatTime(connection
          .getArrivalTime(previousStop));
      nr[1] = Localizer.formatTime(connection.getItemTime(stop));
      TextRowView tr = new TextRowView(connection.getItemType(stop));

      // Compares the departure time shifted by the realtime offset with now; the first row at or
      // after now switches the separators to their plain variants for the rest of the build.
      if (!startReached && Localizer.toDateTime(connection.getDay(),
          StringUtils.addMinutes(connection.getItemTime(stop), delAr)).
          getMinutes() >= now.getMinutes()) {
        startReached = true;
      }

      // Only section 0 gets the top style and START separator; later sections get the member style
      // and CHANGE separator.
      if (stop == 0) {
        tr.setStyle("TA_GROUP_DETAIL_TOP");

        tr.setSeparatorResource(startReached ? R.perl.START
            : R.perl.START_TRAIN);
      } else {
        tr.setStyle("TA_GROUP_DETAIL_MEMBER");

        tr.setSeparatorResource(startReached ? R.perl.CHANGE
            : R.perl.CHANGE_TRAIN);
      }
      // Marks the change as reached when now lies between the previous arrival and this departure,
      // each shifted by its realtime offset.
      if ((stop != 0)
          && (Localizer.toDateTime(
          connection.getDay(), StringUtils.addMinutes(connection
              .getArrivalTime(previousStop), delAb)).getMinutes()
              <= now.getMinutes())
          && (Localizer.toDateTime(
          connection.getDay(), StringUtils.addMinutes(connection
              .getItemTime(stop), delAr)).getMinutes()
              >= now.getMinutes())) {
        tr.setSeparatorResource(R.perl.CHANGE_REACHED);
      }

      // Offsets are shown only when the connection's reader is the same object as the session's
      // reader.
      if ((connection instanceof TrainRecord)
          && (((TrainRecord) connection).getReader() == session
          .getReader())) {
        if (delAb != Integer.MIN_VALUE) {
          if (stop != 0) {
            nr[2] = (StringUtils.formatOffset(connection.getArrivalTime(stop - 1), delAb,
                false));
          }
        }
        if (delAr != Integer.MIN_VALUE) {
          nr[3] = (StringUtils
              .formatOffset(connection.getItemTime(stop), delAr, false));
        }
        // delayColor supplies both the color and the size entry for each offset column.
        colNr[2] = StringUtils.delayColor(delAb);
        sizeNr[2] = StringUtils.delayColor(delAb);
        colNr[3] = StringUtils.delayColor(delAr);
        sizeNr[3] = StringUtils.delayColor(delAr);
      }

      // The previous section's platform column prefers a realtime platform, highlighted, over the
      // planned one.
      if (stop != 0) {
        if (connection.isEmpty()
            && !connection.getRealtimePlatform(previousStop, false).equals("---")) {
          nr[4] = connection.getRealtimePlatform(previousStop, false).trim();
          colNr[4] = Constants.TEXT_HIGHLIGHT;
          sizeNr[4] = Constants.TEXT_HIGHLIGHT;
        } else if (!connection.getPlaceholder(previousStop).equals("---")) {
          nr[4] = connection.getPlaceholder(previousStop).trim();
        }
      }

      if (connection.isEmpty()
          && !connection.getRealtimePlatform(stop, true).equals("---")) {
        nr[5] = connection.getRealtimePlatform(stop, true).trim();
        colNr[5] = Constants.TEXT_HIGHLIGHT;
        sizeNr[5] = Constants.TEXT_HIGHLIGHT;
      } else if (!connection.getItemKey(stop).equals("---")) {
        nr[5] = connection.getItemKey(stop).trim();
      }

      tr.setTextColors(colNr);
      tr.setTextSizes(sizeNr);

      tr.setTag("dep");

      // Popup text is the departure time, a signed offset unless the section is cancelled, the
      // date and the platform. Example: offset 3 gives "10:00 +3 ", and offset -2 gives "10:00 -2
      // ".
      fw.setLength(0);
      fw.append(Localizer.formatTime(connection.getItemTime(stop)))
          .append(" ");
      if (delAr != Integer.MIN_VALUE && !cancel) {
        if (delAr >= 0) {
          fw.append("+").append(delAr).append(" ");
        } else {
          fw.append("").append(delAr).append(" ");
        }
      }
      fw.append(Localizer.formatDate(Localizer.toDateTime(
          connection.getDay(), connection.getItemTime(stop))));

      if (!pAr.equals("---")) {
        fw.append("<br><br>").append(pAr);
      }

      // refreshView() adds nothing in this class; its result is appended to both popup texts.
      tr.setHtml(fw.append(refreshView()).toString());
      tr.setValue(new Integer(stop));
      tr.setTexts(nr);

      if (stop > 0 && session.getTimetable().isSotRequest()
          && (connection instanceof TrainRecord)) {
      }

      tmpS.addElement(tr);

      // train row
      String to = connection.getItemId(stop);
      String trc = connection.getDisplayText(stop);

      StringBuffer sb = new StringBuffer();
      sb.append("<b>").append(trc);
      sb.append("</b><br><br>");
      if (!to.equals("---")) {
        sb.append(Localizer.getText("TO") + " " + to)
            .append("<br><br>");
      }
      if (cancel) {
        sb.append("<b>").append(Localizer.getText("RT_CANCEL"))
            .append("<br><br>");
      }
      int attr = connection.getItemSpan(stop);
      String atts = "";
      Vector atl = new Vector();
      // Each attribute string is a two-character code followed by its description; for example
      // "ABtext" gives the code "AB" and the line "text". With icons on, codes that have no image
      // are skipped without error, and attribIcons records code and description for the legend.
      for (int i = 0; i < attr; i++) {
        String cs = connection.getItemNameAt(stop, i);
        atts += cs.substring(0, 2) + " ";
        if (useAttribIcons) {
          try {
            atl.addElement(new MultiImage("attrib", cs.substring(0, 2)));
            attribIcons.put(cs.substring(0, 2), cs.substring(2));
          } catch (Exception ex) {

          }
        }
        sb.append(cs.substring(2) + "<br>");
      }
      String[] ptl = new String[2];
      ptl[0] = trc;
      String pi = connection.getDetail(stop);
      String operator = connection.getAlias(stop);
      String pi2s = null;
      // The operator is shown only when the config SHOW_OPERATOR is "1". Double spaces are removed
      // one character at a time until none remain, then the text is trimmed; "A  B   C" becomes "A
      // B C".
      if ((operator != null) && "1".equals(Talnolor.config.get("SHOW_OPERATOR"))) {
        pi2s = operator;

        // cut any double whitespaces
        StringBuffer sb2 = new StringBuffer(pi2s);
        int idx = 0;
        while((idx = sb2.toString().indexOf("  ")) != -1){
          sb2.deleteCharAt(idx);
        }
        pi2s = sb2.toString();

        pi2s = pi2s.trim();
      }
      // A product detail, if any, follows the display text after " / " in the first column.
      if (pi != null) {
        ptl[0] += " / " + pi;
      }
      ptl[1] = "";

      TextRowView pt = new TextRowView(productIcon, ptl, alignLeftBoth);
      pt.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");

      pt.setSeparatorResource(startReached ? R.perl.LINE
          : R.perl.LINE_TRAIN);

      pt.setTag("info");

      MultiImage stopOverIcon = null;
      // The stopover icon and its command appear only with a train-info server or local stopovers;
      // the icon and the in/out command follow the section's flag.
      if (Talnolor.hasTrServer()
          || ((connection instanceof TrainRecord) && ((TrainRecord) connection).hasLocalStopovers())) {
        if (stopsExpanded[stop]) {
          stopOverIcon = new MultiImage("buttons", "STOPS_ON");
          pt.addChoice(stopoverOutCommand);
        } else {
          stopsExpanded[stop] = false;
          stopOverIcon = new MultiImage("buttons", "STOPS_OFF");
          pt.addChoice(stopoverInCommand);
        }
      }

      pt.setHtml(sb.toString());
      pt.setValue(new Integer(stop));

      // With a destination, the subtitle is "TO destination" and, when icons are off, the
      // attribute codes go to the second column; without one, the codes become the subtitle when
      // icons are off.
      String val = "";
      to = connection.getItemId(stop);
      if (!to.equals("---")) {
        val = Localizer.getText("TO") + " " + to;
        if (!useAttribIcons)
          ptl[1] = atts;
      } else {
        if (!useAttribIcons)
          val = atts;
      }

      if (val.length() != 0) {
        pt.setSubtitle(val);
      }
      // Append operator subtext
      if (pi2s != null && "1".equals(Talnolor.config.get("SHOW_OPERATOR"))) {
        pt.setSubtitle(val + "\n" + pi2s);
      }

      pt.setEndIcons(new MultiImage[] {
        stopOverIcon
      });

      // With attribute icons, the images are the product icon marked 0 followed by each attribute
      // icon marked 1; the end icons are set again after setImages.
      if (useAttribIcons && (atl.size() != 0)) {
        MultiImage[] ra = new MultiImage[atl.size() + 1];
        int[] ri = new int[atl.size() + 1];
        ra[0] = productIcon == null ? null : productIcon[0];
        ri[0] = 0;
        for (int i = 1; i <= atl.size(); i++) {
          ra[i] = (MultiImage) atl.elementAt(i - 1);
          ri[i] = 1;
        }
        pt.setImages(ra, null, ri);
        pt.setEndIcons(new MultiImage[] {
          stopOverIcon
        });
      }

      // Messages attached to the train row
      int sk = 0;
      if (connection.getItemState(0) == 4) {
        sk = -1;
      }

      Vector sl = new Vector();
      // A limit of 5 at the matched section adds the TOLATE notice; a limit of -2 adds the cancel
      // notice; both are children of the train row.
      if ((connection.getLimit() == 5)
          && (connection instanceof TrainRecord)
          && (((TrainRecord) connection).getRealtimeSection()
          + sk == stop)) {
        ItemRow rer = new ItemRow(
            new MultiImage("rt", "tolate"), Localizer
                .getText("TOLATE"));
        rer.setMarked(true);
        rer.setMultiLine(true);
        rer.setAlignments(alignLeftOnly);
        rer.setStyle("TA_EMPTY"); //$NON-NLS-1$
        sl.addElement(rer);
      }

      if ((connection.getLimit() == -2)
          && (connection instanceof TrainRecord)
          && (((TrainRecord) connection).getRealtimeSection()
          + sk == stop)) {
        ItemRow rer = new ItemRow(
            new MultiImage("rt", "cancel"), Localizer
                .getText("RT_CANCEL"));
        rer.setMarked(true);
        rer.setMultiLine(true);
        rer.setAlignments(alignLeftOnly);
        rer.setStyle("TA_EMPTY"); //$NON-NLS-1$
        sl.addElement(rer);
      }

      // For each replacement train, continuing until getRefTrainName returns null, a selectable
      // "replace" row is inserted near the top of the list and a notice child is added under this
      // train row.
      for (int si = 0; (connection instanceof TrainRecord)
          && (((TrainRecord) connection).getRefTrainName(stop, si) != null); si++) {
        String replacement = ((TrainRecord) connection).getRefTrainName(stop, si);
        String[] rep = new String[] {
            trc,
            replacement,
            ((TrainRecord) connection).getReplacementFrom(
                stop, si),
            ((TrainRecord) connection).getReplacementTo(
                stop, si) };
        String rept = Localizer.formatText("REPLACE", rep);

        ItemRow rer = new ItemRow(rept);
        rer.setHtml(rept);
        rer.setStyle("TA_LIST_BUTTON");
        rer.setMultiLine(true);
        rer.setTag("replace");
        rer.setValue(new Integer(stop));
        rer.setAlignments(alignLeftOnly);
        tmpS.insertElementAt(rer, firstGroupIndex);
        firstGroupIndex++;

        ItemRow sml = new ItemRow(Localizer
            .getText("REPLACE_TRAIN")
            + " " + replacement);
        sml.setMarked(true);
        sml.setMultiLine(true);
        sml.setAlignments(alignLeftOnly);
        sml.setStyle("TA_EMPTY");
        sml.setAlignments(alignLeftOnly);
        sl.addElement(sml);
      }

      // Section messages from buildHimMap are restyled as marked children of this train row.
      Vector subSections = (Vector) himByGroup.get("" + stop);
      if (subSections != null) {
        for (int j = 0; j < subSections.size(); j++) {
          ItemRow ir = (ItemRow) subSections.elementAt(j);
          ir.setAlignments(alignLeftOnly);
          ir.setMultiLine(true);
          ir.setMarked(true);
          ir.setStyle("TA_EMPTY");
          sl.addElement(ir);
        }
      }

      // Add personal stop msg
      if (infoByIndex != null
          && (infoByIndex.get(new Integer(stop)) != null)) {
        ItemRow msg = (ItemRow) infoByIndex.get(new Integer(stop));
        msg.setMultiLine(true);
        msg.setAlignments(alignLeftOnly);
        msg.setStyle("TA_EMPTY");
        sl.addElement(msg);
      }

      // A section note, if present, becomes the last child under the train row.
      String tt = connection.getNote(stop);
      if (tt != null) {
        ItemRow him = new ItemRow(new MultiImage("rt", "info"), tt);
        him.setStyle("TA_EMPTY");
        him.setMultiLine(true);
        him.setAlignments(alignLeftOnly);
        sl.addElement(him);
      }

      ItemRow[] items = new ItemRow[sl.size()];
      sl.copyInto(items);

      pt.setChildren(items);

      tmpS.addElement(pt);

      // Stopovers are listed only when the section is expanded and there is either a non-empty
      // stopover list or local stopover data.
      if ((stopsExpanded[stop])
          && (((connection.getStopovers(stop) != null)
          && (connection.getStopovers(stop).size() != 0)) || ((connection instanceof TrainRecord) && ((TrainRecord) connection)
          .hasLocalStopovers()))) {

        Vector stopovers = null;
        int vecPos = 0;
        int vecEndPos = 0;

        // A ConnectionSectionList, and the fallback case, read an inclusive start and end range
        // from a shared vector; local stopovers use the section's own vector from 0 to size-1. A
        // start of -1 means nothing to list.
        if (connection instanceof ConnectionSectionList) {
          stopovers = connection.getStopovers(stop);
          vecPos = connection.getStopoverStart(stop);
          vecEndPos = connection.getStopoverEnd(stop);
        } else if ((connection instanceof TrainRecord)
            && ((TrainRecord) connection).hasLocalStopovers()) {
          stopovers = ((TrainRecord) connection).getSubstopVector(stop);
          vecEndPos = stopovers.size() - 1;
          vecPos = 0;
        } else {
          stopovers = connection.getStopovers(stop);
          vecPos = connection.getStopoverStart(stop);
          vecEndPos = connection.getStopoverEnd(stop);
        }

        if (stopovers != null) {
          for (; (vecPos != -1) && (vecPos <= vecEndPos); vecPos++) {
            TextRowView wtr = (TextRowView) stopovers.elementAt(vecPos);
            wtr.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
            // Each stopover row's value is a Vector whose elements 2 and 6 are dates; element 2
            // can set startReached, and the row is marked reached when element 2 is at or after
            // now and element 6 at or before now.
            if (!startReached && ((Vector) wtr.getValue()).elementAt(2) != null
                    && ((((TalnolorDateTime) ((Vector) wtr.getValue()).elementAt(2))).getMinutes() >= now.getMinutes())) {
              startReached = true;
            }
            wtr.setSeparatorResource(startReached ? R.perl.STOP
                : R.perl.STOP_TRAIN);

            if (((Vector) wtr.getValue()).elementAt(2) != null
                    && ((Vector) wtr.getValue()).elementAt(6) != null
                    && (((TalnolorDateTime) ((Vector) wtr.getValue()).elementAt(2)).getMinutes() >= now.getMinutes())
                    && (((TalnolorDateTime) ((Vector) wtr.getValue()).elementAt(6)).getMinutes() <= now.getMinutes())) {
              wtr.setSeparatorResource(R.perl.STOP_REACHED);
            }

            tmpS.addElement(wtr);
          }
        }

      } else {
        // A section that is expanded but has no stopovers gets an error row in their place.
        if (stopsExpanded[stop]) {

          String error = Localizer.getText("STOPOVER_ERR");
          TextRowView ewtr = new TextRowView(error);
          ewtr.setStyle("TA_GROUP_DETAIL_MEMBER", (stop % 2 == 0));

          ewtr.setSeparatorResource(startReached ? R.perl.LINE
              : R.perl.LINE_TRAIN);
          ewtr.setTag("no select");

          tmpS.addElement(ewtr);
        }
      }

      // The last section also gets the destination row, built like the departure row but from
      // arrival data, with its offset in column 2 and its platform in column 4.
      if (stop == connection.getItemCount() - 1) {
        // The last row shows the destination
        nr = new String[] { "", "", "", "", "", "" };

        colNr = new int[] { Constants.TEXT_COLOR_DEFAULT,
            Constants.TEXT_COLOR_DEFAULT, Constants.TEXT_COLOR_DEFAULT,
            Constants.TEXT_COLOR_DEFAULT, Constants.TEXT_COLOR_DEFAULT,
            Constants.TEXT_COLOR_DEFAULT };
        sizeNr = new int[] { Constants.TEXT_SIZE_DEFAULT,
            Constants.TEXT_SIZE_DEFAULT, Constants.TEXT_SIZE_DEFAULT,
            Constants.TEXT_SIZE_DEFAULT, Constants.TEXT_SIZE_DEFAULT,
            Constants.TEXT_SIZE_DEFAULT };

        nr[0] = Localizer.formatTime(connection.getArrivalTime(stop));
        tr = new TextRowView(connection.getItemCode(stop));

        int dl = Integer.MIN_VALUE;
        if (connection.isEmpty()) {
          int ti = ((TrainRecord) connection).getRealtimeTime(stop, false);
          if (ti >= 0) {
            dl = (StringUtils.toMinutes(StringUtils.timeBetween(ti, connection
                .getArrivalTime(stop))));
          }
        }

        if (!startReached && Localizer.toDateTime(connection.getDay(),
            connection.getArrivalTime(stop)).getMinutes() >= now.getMinutes()) {
          startReached = true;
        }

        tr.setStyle("TA_GROUP_DETAIL_LAST", (stop % 2 == 0));
        tr.setSeparatorResource(startReached ? R.perl.TARGET
            : R.perl.TARGET_TRAIN);

        if ((connection instanceof TrainRecord)
            && (((TrainRecord) connection).getReader() == session
            .getReader())) {
          if (dl != Integer.MIN_VALUE) {
            nr[2] = (StringUtils.formatOffset(connection.getArrivalTime(stop), dl,
                false));
          }
          colNr[2] = StringUtils.delayColor(dl);
          sizeNr[2] = StringUtils.delayColor(dl);
        }

        if (connection.isEmpty()
            && !connection.getRealtimePlatform(stop, false).equals("---")) {
          nr[4] = connection.getRealtimePlatform(stop, false).trim();
          colNr[4] = Constants.TEXT_HIGHLIGHT;
          sizeNr[4] = Constants.TEXT_HIGHLIGHT;
        } else if (!connection.getPlaceholder(stop).equals("---")) {
          nr[4] = connection.getPlaceholder(stop).trim();
        }

        tr.setTextColors(colNr);
        tr.setTextSizes(sizeNr);

        tr.setTag("arr");

        // The buffer can be reused because the train row's setHtml already received a String built
        // from it.
        sb.setLength(0);
        sb.append(Localizer.formatTime(connection.getArrivalTime(stop)))
            .append(" ");
        if (dl != Integer.MIN_VALUE && !cancel) {
          if (dl >= 0) {
            sb.append("+").append(dl).append(" ");
          } else {
            sb.append("").append(dl).append(" ");
          }
        }
        sb.append(Localizer.formatDate(Localizer.toDateTime(
            connection.getDay(), connection.getArrivalTime(stop))));

        if (!pAb.equals("---")) {
          sb.append("<br><br>").append(pAb);
        }
        tr.setHtml(sb.append(refreshView()).toString());
        tr.setValue(new Integer(stop));

        tr.setTexts(nr);

        tmpS.addElement(tr);
      }

    } else if ((stopType == 3)
        || (stopType == 1)
        || (stopType == 4)) {

      // Hidden sections add nothing here; they are shown inside the block of a neighbouring
      // section.
      if (connection.isHidden(stop)) {
        return;
      }

      // timeMax sums the durations over the merged range i1..i2, and i1 and i2 bound the rows that
      // follow.
      int timeMax = connection.getSectionDuration(stop);
      int i1 = stop;
      int i2 = stop;

      Hashtable atts = (connection instanceof TrainRecord) ? ((TrainRecord) connection)
          .getAttributes(stop) : null;

      if ((stopType == 1)
          && ((atts == null) || !atts.containsKey("GisRoutingType"))) {
        // Walking segment that is no GIS walking segment: merge it with the adjacent walking segments
        if ((connection.getRouteSegmentCount(stop) == 0) && (stop != 0)
            && (stop != connection.getItemCount() - 1)) {
          int tStop = stop - 1;
          while ((tStop >= 0)
              && (connection.getItemState(tStop) == 1)
              && (connection.isHidden(tStop))) {
            tStop--;
          }
          if ((tStop >= 0) && (connection.getItemState(tStop) == 1)) {
            // shown together with the preceding walking segment
            return;
          }
          i1 = tStop + 1;
          for (tStop = stop + 1; (tStop < connection.getItemCount())
              && (connection.getItemState(tStop) == 1); tStop++) {
            if ((connection.getRouteSegmentCount(tStop) > 0)
                || (tStop == 0)
                || (tStop == connection.getItemCount() - 1)) {
              return;
            }
            timeMax += connection.getSectionDuration(tStop);
            i2 = tStop;
          }
        } else {
          // take all preceding walking segments
          int tStop = stop - 1;
          int delta = 0;
          while ((tStop >= 0)
              && (connection.getItemState(tStop) == 1)) {
            if ((connection.getRouteSegmentCount(tStop) > 0)
                || (tStop == 0) || (tStop == connection.getItemCount() - 1)) {
              i1 = tStop + 1;
              delta = 0;
              break;
            }
            delta += connection.getSectionDuration(tStop);
            i1 = tStop;
            tStop--;
          }

          tStop = stop + 1;
          timeMax += delta;
          while ((tStop < connection.getItemCount())
              && (connection.getItemState(tStop) == 1)) {
            if ((connection.getRouteSegmentCount(tStop) > 0)
                || (tStop == 0) || (tStop == connection.getItemCount() - 1)) {
              i2 = tStop - 1;
              break;
            }
            timeMax += connection.getSectionDuration(tStop);
            i2 = tStop;
            tStop++;
          }
        }
      }

      StringBuffer sb = new StringBuffer();

      // Label: a GIS route whose type is not "FOOT" uses DET_FAHRWEG, other walking uses
      // DET_FUSSWEG, and states 3 and 4 use DET_UEBERG.
      if (stopType == 1) {
        if ((atts != null) && atts.containsKey("GisRoutingType")
                && !((String) atts.get("GisRoutingType")).equals("FOOT")) {
          sb.append(Localizer.getText("DET_FAHRWEG"));
        } else {
          sb.append(Localizer.getText("DET_FUSSWEG"));
        }
      } else {
        sb.append(Localizer.getText("DET_UEBERG"));
      }

      // A negative total leaves out the duration; 1 uses the singular unit text. Example: 5 gives
      // " 5 " plus DET_MIN.
      if (timeMax >= 0) {
        sb.append(" ").append(timeMax).append(" ");
        if (timeMax == 1) {
          sb.append(Localizer.getText("DET_1MIN"));
        } else {
          sb.append(Localizer.getText("DET_MIN"));
        }
      }
      // The short label, taken before the HTML-only part is added, becomes the first column of the
      // block row.
      String smal = sb.toString();

      sb.append("<br><br>");

      int attr = connection.getItemSpan(stop);
      String atts2 = "";
      for (int i = 0; i < attr; i++) {
        String cs = connection.getItemNameAt(stop, i);
        atts2 += cs.substring(0, 2) + " ";
        sb.append("<b>" + cs.substring(0, 2) + "</b>"
            + cs.substring(2) + "<br>");
      }

      if (!startReached && Localizer.toDateTime(connection.getDay(),
          connection.getItemTime(stop)).getMinutes() >= now.getMinutes()) {
        startReached = true;
      }

      String[] ptl = new String[2];
      ptl[0] = "";
      String[] nr = new String[] { "", "", "", "", "", "" };

      String[] au = new String[] {
          " R00:00", " R00:00",
          " R" + StringUtils.formatOffset(-1, -1, true),
          " R" + StringUtils.formatOffset(-1, -1, true), " R", " R" };
      int[] colNr = new int[] { Constants.TEXT_COLOR_DEFAULT,
          Constants.TEXT_COLOR_DEFAULT, Constants.TEXT_COLOR_DEFAULT,
          Constants.TEXT_COLOR_DEFAULT, Constants.TEXT_COLOR_DEFAULT,
          Constants.TEXT_COLOR_DEFAULT };
      int[] sizeNr = new int[] { Constants.TEXT_SIZE_DEFAULT,
          Constants.TEXT_SIZE_DEFAULT, Constants.TEXT_SIZE_DEFAULT,
          Constants.TEXT_SIZE_DEFAULT, Constants.TEXT_SIZE_DEFAULT,
          Constants.TEXT_SIZE_DEFAULT };

      nr[0] = i1 == 0 ? "" : Localizer.formatTime(connection.getArrivalTime(
          previousStop));
      // State 4 blocks show no departure time, in the departure row or in its popup.
      if (stopType != 4) {
        ptl[0] = Localizer.formatTime(connection.getItemTime(i1));
        nr[1] = Localizer.formatTime(connection.getItemTime(i1));
      }

      ptl[1] = connection.getItemType(i1);
      if (i1 != 0) {
        // The offset column uses the realtime arrival at the previous visible section, and only
        // when realtime is active and the readers match.
        if (connection.isEmpty()
            && (connection instanceof TrainRecord)
            && (((TrainRecord) connection).getReader() == session
            .getReader())) {
          int ti = ((TrainRecord) connection).getRealtimeTime(previousStop, false);
          if (ti >= 0) {
            ti = (StringUtils.toMinutes(StringUtils.timeBetween(ti, connection
                .getArrivalTime(previousStop))));
            nr[2] = (StringUtils.formatOffset(connection
                .getArrivalTime(previousStop), ti, false));
          }
          colNr[2] = StringUtils.delayColor(ti);
          sizeNr[2] = StringUtils.delayColor(ti);
        }
      }
      TextRowView tr = new TextRowView(connection.getItemType(i1));
      tr.setTag("dep");
      tr.setMarked(true);

      if (i1 == 0) {
        tr.setStyle("TA_GROUP_DETAIL_TOP");
        tr.setSeparatorResource(startReached ? R.perl.START
            : R.perl.START_TRAIN);
      } else {
        tr.setStyle("TA_GROUP_DETAIL_MEMBER");
        tr.setSeparatorResource(startReached ? R.perl.CHANGE
            : R.perl.CHANGE_TRAIN);
      }

      if ((i1 != 0)
          && (Localizer.toDateTime(
          connection.getDay(), connection.getArrivalTime(previousStop)).getMinutes() <= now
          .getMinutes())
          && (Localizer.toDateTime(
          connection.getDay(), connection.getItemTime(i1)).getMinutes() >= now
          .getMinutes())) {
        tr.setSeparatorResource(R.perl.CHANGE_REACHED);
      }

      // Popup text is the start time of i1 and the date of i2's departure time.
      tr.setHtml(ptl[0] + " "
          + Localizer.formatDate(Localizer.toDateTime(
          connection.getDay(), connection.getItemTime(i2))));

      tr.setValue(new Integer(i1));

      tr.setTexts(nr);
      tr.setTextColors(colNr);
      tr.setTextSizes(sizeNr);

      tmpS.addElement(tr);

      ptl[0] = smal;
      ptl[1] = "";

      TextRowView pt = new TextRowView(productIcon, ptl,
          alignLeftBoth);
      pt.setTag("info");

      pt.setHtml(sb.toString());

      pt.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
      pt.setSeparatorResource(startReached ? R.perl.LINE
          : R.perl.LINE_TRAIN);

      // The value is the section this block was built for; onSelected and openSelectedDetail read
      // it to find the section, and the map command opens its map.
      pt.setValue(new Integer(stop));
      pt.setFlag(1);

      String[] subTexts = new String[] { atts2 };
      // Each block row offers the map command; if the icon cannot be loaded, the row keeps no map
      // command.
      try {
        pt.setIcon(new MultiImage("buttons", "MAP"));
        pt.addChoice(mapCommand);
      } catch (Exception ex) {
      }

      if (i1 > 0 && session.getTimetable().isSotRequest()
          && (connection instanceof TrainRecord)) {
      }
      tmpS.addElement(pt);

      // An arrival row is added only when the block reaches the last section and its end name
      // differs from its start name.
      if ((i2 == connection.getItemCount() - 1)
          && !connection.getItemType(i1).equals(connection.getItemCode(i2))) {

        String[] ptl2 = new String[2];
        ptl2[0] = "";

        String[] nr2 = new String[] { "", "", "", "", "", "" };

        if (stopType != 4) {
          ptl2[0] = Localizer.formatTime(connection.getArrivalTime(i2));
          nr2[0] = Localizer.formatTime(connection.getArrivalTime(i2));
        }

        ptl2[1] = connection.getItemCode(i2);

        tr = new TextRowView(connection.getItemCode(i2));

        if (!startReached && Localizer.toDateTime(connection.getDay(),
            connection.getArrivalTime(i2)).getMinutes() >= now.getMinutes()) {
          startReached = true;
        }

        tr.setTag("arr");
        tr.setStyle("TA_GROUP_DETAIL_LAST", (stop % 2 == 0));
        tr.setSeparatorResource(startReached ? R.perl.TARGET
            : R.perl.TARGET_TRAIN);

        sb.setLength(0);
        sb.append(ptl2[0]).append(" ");
        tr.setHtml(sb.append(
            Localizer.formatDate(Localizer.toDateTime(
                connection.getDay(), connection.getArrivalTime(i2)))).toString());
        tr.setValue(new Integer(i2));

        tr.setTexts(nr2);
        tmpS.addElement(tr);
      } else {
        pt.setStyle("TA_GROUP_DETAIL_MEMBER_ODD");
      }
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // Rebuilds first, so the list is current before the timer starts.
    restartTimer();

    // refresh at the start of the next minute
    ThreadedTimerTask tmr5 = new ThreadedTimerTask(this);
    refreshTimer5 = new Timer();
    // The delay runs to the next full minute. Example: 20,500 ms past a minute gives 60,000 -
    // 20,500 = 39,500 ms. schedule with a delay runs the task once.
    refreshTimer5.schedule(tmr5, 60000L - new Date().getTime() % 60000L);
  }

  @Override
  public void onPause() {
    super.onPause();

    if (refreshTimer5 != null) {
      // Cancelling ends the timer thread; onResume creates a new Timer.
      refreshTimer5.cancel();
    }
  }

  @Override
  public void onSelected(Choice source, BasePanel src) {
    // Read before the dispatch, so every branch that uses a row works on the row selected when the
    // command came in.
    ItemRow selected = getSelectedItem();
    if (source == backCommand) {
      AppHelper.pushPageDefault(overviewPage, this, 9);
    } else if (source == favoriteToggleCommand) {
      String msg = null;
      TalnolorDateTime originalDate;
      TalnolorDateTime tempDate;

      // Adding a favorite saves it with the request time set to the connection's first departure,
      // for a departure search, or its last arrival, and then restores the original time; removing
      // it leaves the time alone.
      if (FavoritesMenu.isMarked(session.getTimetable())) {
        // Remove connection from favorites
        FavoritesMenu.setFavorite(session.getTimetable(), false);
        
        favoriteLegendButtons.setIcon(new MultiImage("buttons", "FAV_OFF"));
        msg = Localizer.getText("FAV_OFF");
      } else {
        // Add connection to favorites
        originalDate = session.getTimetable().getRequestTime();
        tempDate = session.getTimetable().isDeparture() ? Localizer.toDateTime(connection.getDay(),
          connection.getItemTime(0)) : Localizer.toDateTime(connection.getDay(), connection
          .getArrivalTime(connection.getItemCount() - 1));
   
        session.getTimetable().setRequestTime(tempDate);
        FavoritesMenu.setFavorite(session.getTimetable(), true);
        
        favoriteLegendButtons.setIcon(new MultiImage("buttons", "FAV"));
        msg = Localizer.getText("FAV_ON");
        session.getTimetable().setRequestTime(originalDate); 
      }
      AppHelper.showMessageOnUi(msg, false);
      
    } else if (source == detailCommand) {
      // Message rows are ignored. "track" rows carry a Vector with the name at 0, the type at 1,
      // the index at 4 and the stop at 5; "dep" and "arr" rows carry an Integer section index,
      // where "arr" uses the penalty type, the item code name and the arrival time, and "dep"
      // passes -1.
      if (!selected.getTag().equals("him")) {
        String stopName;
        int type;
        int stop;
        int index;

        if (selected.getTag().startsWith("track")) {
          stopName = (String) ((Vector) selected.getValue()).elementAt(0);
          type = ((Integer) ((Vector) selected.getValue()).elementAt(1))
              .intValue();
          index = ((Integer) ((Vector) selected.getValue()).elementAt(4))
              .intValue();
          stop = ((Integer) ((Vector) selected.getValue()).elementAt(5))
              .intValue();

        } else {
          index = ((Integer) selected.getValue()).intValue();
          type = connection.getWeight(index);
          stopName = connection.getItemType(index);
          if (selected.getTag().equals("arr")) {
            type = connection.getPenalty(index);
            stopName = connection.getItemCode(index);
            stop = connection.getArrivalTime(index);
          } else {
            stop = -1;
          }
        }

        // Stations not found in the store become a new Location2 with type 1.
        Location2 l = StationStore.findStation(stopName);
        if (l == null) {
          l = new Location2(stopName);
          l.setType(1);
        }

        AppHelper.pushPageDefault(new LocationMenuScreen(l, selected
            .getText(), type, this, connection, index, stop),
            this, 7);
      }
    } else if (source == favoriteCommand) {
      TalnolorDateTime tempDate;
      // Unlike the toggle, this sets the request time and does not restore it before opening the
      // favorites list.
      tempDate = session.getTimetable().isDeparture() ? Localizer.toDateTime(connection.getDay(),
          connection.getItemTime(0)) : Localizer.toDateTime(connection.getDay(), connection
          .getArrivalTime(connection.getItemCount() - 1));

      session.getTimetable().setRequestTime(tempDate);
      FavoritesMenu.setFavorite(session.getTimetable(), true);
      FavoritesMenu favList = new FavoritesMenu(0, 2,
          null);
      AppHelper.pushPageWithKey(favList, null, "favorites",
          12);
    } else if (source == realtimeCommand
        || (source == okCommand && selected.getTag().equals("rt"))) {
      // SOT with a reference id triggers the overview's own realtime command, SOT without one
      // opens the ticket URL, and other requests ask the overview for realtime at the first
      // departure or last arrival. Any exception in that request ends the action with no message.
      if (session.getTimetable().isSotRequest()) {
        if (session.getTimetable().getReferenceId() != null) {
          ConnectionOverview cov = (ConnectionOverview) overviewPage;
          cov.onSelected(cov.echtzeitCommand, cov);
        } else {
          ConnectionOverview cov = (ConnectionOverview) overviewPage;
          cov.openTicketUrl(connection, (BasePanel) this);
        }
      } else {

        try {
          TalnolorDateTime tempDt;
          if (session.getTimetable().isDeparture()) // departure search
          {
            tempDt = Localizer.toDateTime(connection.getDay(), connection.getItemTime(0));
          } else // arrival search
          {
            tempDt = Localizer.toDateTime(connection.getDay(), connection
                .getArrivalTime(connection.getItemCount() - 1));
          }

          ConnectionOverview cov = (ConnectionOverview) overviewPage;
          // Calls reset() on the connection before it is passed to requestRealtime.
          connection.reset();

          cov.requestRealtime(tempDt, connection,
              stopsExpanded, this);
        } catch (Exception e) {
        }
      }

    } else if (source == runsCommand) {
      AppHelper.showScreen(new MessageDialog(Localizer
          .getText("CAP_RUNS"), connection.getServiceDays(), this,
          0));

    } else if (source == backConnectionCommand) {
      ConnectionRequestScreen crs = new ConnectionRequestScreen();
      // The request screen receives the current target first with 1, then the current start with
      // 4.
      crs.onLocationSelected(session.getTimetable().getTargetLocation(), 1);
      crs.onLocationSelected(session.getTimetable().getStartLocation(), 4);
    } else if (source == wapCommand
        || (source == okCommand && selected.getTag().equals("ticket"))) {
      boolean freeFare = false;
      // For SOT, only a correction on "CORR_CON-0" opens the ticket URL directly; other SOT
      // connections first show a continue/abort dialog. Non-SOT requests open the URL at once.
      if (session.getTimetable().isSotRequest()) {
        if (connection instanceof TrainRecord) {
          if (session.getTimetable().isCorrection()
              && "CORR_CON-0".equals(((TrainRecord) connection).getConnectionId())) {
            freeFare = true;
          }
        }
        if (freeFare) {
          ConnectionOverview cov = (ConnectionOverview) overviewPage;
          cov.openTicketUrl(connection, (BasePanel) this);
        } else {
          AppHelper
              .showScreen(new AlertDialogView(
                  this,
                  Localizer.getText("SOT_TICKET_FROM_SOT"),
                  0,
                  Localizer.getText("CMD_CONTINUE"), Localizer
                  .getText("CMD_ABORT")));
        }
      } else {
        ConnectionOverview cov = (ConnectionOverview) overviewPage;
        cov.openTicketUrl(connection, (BasePanel) this);
      }

    } else if (source == okCommand && selected.getTag().equals("sot")) {
      ConnectionOverview cov = (ConnectionOverview) overviewPage;
      cov.openTicketUrl(connection, (BasePanel) this);
    } else if (source == exportCommand) {
      if (connection != null) {
        JourneyExporter je = new JourneyExporter(connection);
        je.showExportMenu(this, this);
      }
    } else if (source == stopoverInCommand) {
      int stop = ((Integer) selected.getValue()).intValue();
      // Marks the section expanded first. If stopovers are not loaded, a section list updates
      // itself, local stopovers only need a rebuild, offline mode goes through the realtime
      // command, and online mode starts the STEP_STOPOVERS job behind a progress dialog.
      stopsExpanded[stop] = true;

      if (!connection.hasStopovers()) {
        if (connection instanceof ConnectionSectionList) {
          ((ConnectionSectionList) connection).updateSections();
          restartTimer();
        } else if (((TrainRecord) connection).hasLocalStopovers()) {
          restartTimer();
        } else {

          if (session.isOffline()) {
            onSelected(realtimeCommand, src);
          } else {
            pendingStep = STEP_STOPOVERS;
            progressDialog = new ProgressRequestDialog(Localizer
                .getText("CMD_STOPOVER_UPD"), this, this,
                0);
            AppHelper.showScreen((ProgressRequestDialog) progressDialog);
          }
        }
      } else {
        restartTimer();
      }

    } else if (source == expandAllCommand) {
      // Same steps as the single-section case, but every flag is set first.
      for (int n = 0; n < stopsExpanded.length; n++) {
        stopsExpanded[n] = true;
      }

      if (!connection.hasStopovers()) {
        if (connection instanceof ConnectionSectionList) {
          ((ConnectionSectionList) connection).updateSections();
          restartTimer();
        } else if (((TrainRecord) connection).hasLocalStopovers()) {
          restartTimer();
        } else {

          if (session.isOffline()) {
            onSelected(realtimeCommand, src);
          } else {
            pendingStep = STEP_STOPOVERS;
            progressDialog = new ProgressRequestDialog(Localizer
                .getText("CMD_STOPOVER_UPD"), this, this,
                0);
            AppHelper.showScreen((ProgressRequestDialog) progressDialog);
          }
        }
      } else {
        restartTimer();
      }
    } else if (source == stopoverOutCommand) {
      stopsExpanded[((Integer) selected.getValue()).intValue()] = false;
      restartTimer();

    } else if (source == collapseAllCommand) {
      for (int n = 0; n < stopsExpanded.length; n++) {
        stopsExpanded[n] = false;
      }

      restartTimer();
    } else if (source == trainInfoCommand) {
      if (connection != null) {
        // Scans upward from the selection for the nearest row whose value is an Integer; rows with
        // another value type throw and are skipped. An index out of range, or a section not in
        // state 2, sets -1 and shows the no-train-info message. Example: a stopover row with a
        // Vector value moves up to its train row.
        int selIndex = getSelectedIndex();

        // look for the nearest row at or above the selection that is tagged with a section index
        boolean found = false;
        while ((!found) && (selIndex >= 0)) {
          try {
            int selRow = ((Integer) getItem(selIndex).getValue())
                .intValue();

            if ((selRow < 0) || (selRow >= connection.getItemCount())
                || (connection.getItemState(selRow) != 2)) {
              selIndex = -1;
            }
            found = true;
          } catch (Exception ex) {
            selIndex--;
          }
        }

        if (selIndex != -1) {
          TrainInfoScreen jdfx = new TrainInfoScreen(connection, session, this);
          jdfx.setStopIndex(((Integer) getItem(selIndex).getValue())
              .intValue());
          jdfx.onSelected(jdfx.entryAction, jdfx);
        } else {
          AppHelper.showScreen(new MessageDialog(Localizer
              .getText("CAP_INFO"), Localizer
              .getText("NO_TRAININFO"), this,
              0));
        }
      }

    } else if (source == okCommand || source == mapCommand) {
      // The confirm key and the map command are dispatched on the selected row's tag; rows with no
      // tag listed here fall through to the value-based case at the end.
      if (selected.getTag().equals("ein")) {
        // the stopover icon was selected
        onSelected(stopoverInCommand, this);
      } else if (selected.getTag().equals("aus")) {
        onSelected(stopoverOutCommand, this);
      } else if (selected.getTag().equals("him")) {
        AppHelper.showScreen(new MessageDialog(Localizer
            .getText("RT_HIMINFO"), selected.getText(), this,
            0));
      } else if (selected.getTag().equals("replace")) {
        // A replacement row opens train info in simple mode, with the replacement text as extra
        // HTML.
        int tagStop = ((Integer) selected.getValue()).intValue();
        TrainInfoScreen jdfx = new TrainInfoScreen(connection, session, this);
        jdfx.setStopIndex(tagStop);
        jdfx.setExtraHtml(selected.getText());
        jdfx.setSimpleMode(true);

        jdfx.onSelected(jdfx.entryAction, jdfx);
      } else if (selected.getTag().startsWith("track")
          || selected.getTag().equals("dep")
          || selected.getTag().equals("arr")) {
        onSelected(detailCommand, src);

      } else if (selected.getTag().equals("price")) {
        // The price URL uses the config server and document, then URL_PRICE_KEY_i/URL_PRICE_VAL_i
        // pairs numbered from 0 up to the first missing one, the reader's sequence number and
        // ident, and then the connection id or, without one, the raw checksum up to its first '_'.
        if (Talnolor.config.containsKey("URL_PRICE_SERVER") && session.getReader() != null) {
          UrlBuilder ub = new UrlBuilder((String) Talnolor.config
              .get("URL_PRICE_SERVER"), (String) Talnolor.config
              .get("URL_PRICE_DOCUMENT"));

          for (int i = 0; Talnolor.config.containsKey("URL_PRICE_KEY_"
              + i); i++) {
            ub.addParam((String) Talnolor.config.get("URL_PRICE_KEY_"
                + i), (String) Talnolor.config
                .get("URL_PRICE_VAL_" + i));
          }

          ub.addParam((String) Talnolor.config.get("URL_PRICE_SEQNR"), ""
              + session.getReader().getSeqNr());

          ub.addParam((String) Talnolor.config.get("URL_PRICE_IDENT"),
              session.getReader().getIdent());

          String tix = ((TrainRecord) connection).getConnectionId();
          if (tix != null) {
            ub.addParam((String) Talnolor.config.get("URL_PRICE_ID"),
                tix);
          } else {
            String ccs = ((TrainRecord) connection)
                .getRawChecksum();
            String resv = ccs.substring(0, ccs.indexOf('_'));
            String packH = ccs.substring(ccs.indexOf('_') + 1);

            ub.addParam((String) Talnolor.config.get("URL_PRICE_CHECKSUM"),
                resv);
          }

          Talnolor.addAndroidVersion(ub);

          AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_INFO"), "", UrlBuilder
              .appendLanguageKeys(ub.buildUrl()), this,
              0));
        } else {
          AppHelper.showScreen(new MessageDialog(Localizer
              .getText("CAP_ERROR"), Localizer.getText("PRICE_ERROR"), this,
              0));
        }
      } else if (selected.getTag().equals("pushabo")) {
        // The request is copied through toBytes so that setting departure mode, time and checksum
        // for the subscription leaves the session's request unchanged.
        TripRequest tr = new TripRequest(session.getTimetable().toBytes());
        tr.setDeparture(true);
        TalnolorDateTime dt = Localizer.toDateTime(connection.getDay(),
            connection.getItemTime(0));
        tr.setRequestTime(dt);
        tr.setChecksum(connection.getChecksum(1));
        AppHelper.pushPageDefault(new PushSubscription(PushSubscription
            .subscriptionToJson(connection), connection.getChecksum(1),
            connection.getServiceDays(), tr, this),
            this, 7);

      } else if (selected.getTag().equals("showpush")) {
        // An existing subscription opens its detail; if its id can no longer be found, the
        // subscription page opens with the session's request itself.
        String id = PushSubscriptionsScreen.findIdByChecksum(connection
            .getChecksum(1));
        if (id != null) {
          PushDetailScreen pes = new PushDetailScreen(id, new PushSubscriptionsScreen(null));
          AppHelper.pushPageWithKey(pes,
              null, "push", 7);
        } else {
          AppHelper.pushPageDefault(new PushSubscription(PushSubscription
              .subscriptionToJson(connection), connection.getChecksum(1),
              connection.getServiceDays(), session.getTimetable(), this), this,
              7);
        }
      } else if (selected.getTag().equals("showmap")) {
        // The map loads behind a progress dialog; run() carries out STEP_MAP.
        progressDialog = new ProgressRequestDialog(Localizer
            .getText("FOOTP_LOAD"), this, this,
            0);
        pendingStep = STEP_MAP;
        AppHelper.showScreen((ProgressRequestDialog) progressDialog);
      } else {
        int stopType = -1;
        // Any other tagged row carries an Integer section index. State 2 "info" or "top" rows open
        // train info; state 1 rows, or state 3 and 4 rows through the map command, open the detail
        // with topSelected set; all other rows show their text in a dialog.
        int tag = ((Integer) selected.getValue()).intValue();
        stopType = connection.getItemState(tag);
        if (stopType == 2
            && (selected.getTag().equals("info") || selected.getTag().equals("top"))) {
          TrainInfoScreen jdfx = new TrainInfoScreen(connection, session,
              this);
          jdfx.setStopIndex(tag);
          jdfx.onSelected(jdfx.entryAction, jdfx);
        } else if (stopType == 1
            || ((stopType == 4 || stopType == 3) && (source == mapCommand))) {
          topSelected = false;
          // Clearing the dialog makes openSelectedDetail show a new one if it has to load first.
          progressDialog = null;
          topSelected = true;
          openSelectedDetail();
        } else {
          AppHelper.showScreen(new MessageDialog(Localizer
              .getText("DET_FOOTPATH"), selected
              .getText(), this, 0));
        }
      }
    }
  }

  private void openSelectedDetail() {
    // Finds the location (request start for section 0, request target for the last section,
    // otherwise a type-1 location from getRange) and then opens the map or the route detail.
    // Loading steps set pendingStep and show a new dialog, or call run() directly when a dialog
    // already exists; run() calls this method again with pendingFootpath or footpathSkipped set,
    // so each loading step happens at most once per selection.
    ItemRow selected = getSelectedItem();

    int tag = ((Integer) selected.getValue()).intValue();

    Location2 l = null;
    if (tag == 0) {
      l = session.getTimetable().getStartLocation();
    } else if (tag == connection.getItemCount() - 1) {
      l = session.getTimetable().getTargetLocation();
    } else {
      int[] lonLat = connection.getRange(tag);
      l = new Location2(connection.getItemCode(tag), lonLat[0], lonLat[1]);
      l.setType(1);
    }

    // Start or target locations, or any single-section connection, take the sync-and-footpath
    // path; intermediate type-1 locations go to the last branch without loading.
    if ((l != null)
        && ((l.getType() != 1) || (connection
        .getItemCount() == 1))) {

      // Syncing runs only once (pendingFootpath), only without a primary view, and only when a
      // sync server exists and SyncController holds a request for this start and target pair.
      if (!pendingFootpath && session.getPrimaryView() == null
          && Talnolor.hasP2wServer()
          && SyncController.containsRequest(session.getTimetable().getStartLocation(), session
          .getTimetable().getTargetLocation())) {
        pendingStep = STEP_P2W_REQUEST;
        if (progressDialog == null) {
          progressDialog = new ProgressRequestDialog(Localizer
              .getText("FOOTP_LOAD"), this, this,
              0);
          AppHelper.showScreen((ProgressRequestDialog) progressDialog);
        } else {
          run();
        }
      } else {
        pendingFootpath = false;
        boolean first = (tag == 0);
        // findMatching may return another TrainRecord for the first or last section; the section
        // index then moves to its first or last section.
        TrainRecord sectionTR = session.findMatching(
            (TrainRecord) connection, first);

        if (sectionTR == null) {
          sectionTR = (TrainRecord) connection;
        } else {
          if (first) {
            tag = 0;
          } else {
            tag = sectionTR.getItemCount() - 1;
          }
        }

        // With a footpath server and no route segments yet, the footpath is fetched through
        // STEP_FW_REQUEST before the detail is opened.
        if (!footpathSkipped && sectionTR.getRouteSegmentCount(tag) == 0
            && Talnolor.hasFwServer()) {
          // the footpath has to be loaded first
          pendingStep = STEP_FW_REQUEST;
          if (progressDialog == null) {
            progressDialog = new ProgressRequestDialog(Localizer
                .getText("FOOTP_LOAD"), this, this,
                0);
            AppHelper.showScreen((ProgressRequestDialog) progressDialog);
          } else {
            run();
          }
        } else {
          footpathSkipped = false;
          RouteDetailScreen jdfx = null;
          if (sectionTR.getRouteSegmentCount(tag) > 0) {
            jdfx = new RouteDetailScreen(
                session, sectionTR, tag, l, this);
          }
          // The map opens for "top" rows, when topSelected is set, or for "info" rows without
          // route data; it embeds the route detail only when route data exists and the section's
          // priority is above 0.
          if (selected.getTag().equals("top") || topSelected
              || (selected.getTag().equals("info") && (jdfx == null))) {
            MapViewHolder mles = new MapViewHolder(l, this);

            if ((jdfx != null) && (sectionTR.getPriority(tag) > 0)) {
              mles.showMapOverview(session, sectionTR, tag, jdfx,
                  false);
              AppHelper.pushPageDefault(mles, this, 7);
            } else {
              mles
                  .showMapOverview(session, sectionTR, tag,
                      null, false);
              AppHelper.pushPageDefault(mles, this, 7);

            }
          } else if (selected.getTag().equals("info")) {
            AppHelper.pushPageDefault(jdfx, this, 7);
          }
        }
      }
    } else {
      // Intermediate type-1 locations open route detail or a map from the data already loaded,
      // without fetching anything.
      if (connection.getRouteSegmentCount(tag) > 0) {
        RouteDetailScreen jdfx = new RouteDetailScreen(session,
            (TrainRecord) connection, tag, l, this);
        if (selected.getTag().equals("top") || topSelected) {
          MapViewHolder mles = new MapViewHolder(l, this);
          mles.showMapOverview(session, (TrainRecord) connection,
              tag, jdfx, false);

          AppHelper.pushPageDefault(mles, this, 7);
        } else if (selected.getTag().equals("info")) {
          AppHelper.pushPageDefault(jdfx, this, 7);
        }
      } else {
        MapViewHolder mles = new MapViewHolder(l, this);
        mles.showMapOverview(session, connection, tag, null, false);

        AppHelper.pushPageDefault(mles, this, 7);
      }
    }
  }

  @Override
  public void onSelect2(int tag) {

    // Rebuilds, then replaces the minute timer with a new one set to the next full minute, as
    // onResume does.
    restartTimer();

    if (refreshTimer5 != null) {
      refreshTimer5.cancel();
    }

    ThreadedTimerTask tmr5 = new ThreadedTimerTask(this);
    refreshTimer5 = new Timer();
    refreshTimer5.schedule(tmr5, 60000L - new Date().getTime() % 60000L);
  }

  @Override
  public void onLocationSelected(Location2 l, int type) {
  }

  @Override
  public void run() {
    // Runs the job stored in pendingStep; a value matching no branch does nothing.
    if (pendingStep == STEP_P2W_REQUEST) {
      StringBuffer sb = new StringBuffer();
      // On a successful sync, a ChannelFeedManager is attached to the session only when the
      // relation list is valid for the first departure; if it cannot be created, an error dialog
      // shows the message and the detail is not opened.
      if (SyncController.runSync(progressDialog, this,
          session.getTimetable(), sb)) {

        TalnolorDateTime startsAt = Localizer.toDateTime(connection
            .getDay(), connection.getItemTime(0));

        if (RelationList.isValidFor(session.getTimetable(), startsAt)) {
          ChannelFeedManager mes = null;
          try {
            mes = new ChannelFeedManager(session.getTimetable());
          } catch (final Throwable t) {
            AppHelper.showScreen(
                new MessageDialog(Localizer
                    .getText("CAP_ERROR"), t
                    .getMessage(), this,
                    1));
            return;
          }

          session.setFeed(mes);
        }

        pendingFootpath = true;
        openSelectedDetail();
      }
    } else if (pendingStep == STEP_FW_REQUEST) {
      // Fetches the route of the selected section and stores it on success; footpathSkipped is set
      // either way, so the re-entry opens the detail without fetching again.
      int tag = ((Integer) getSelectedItem().getValue()).intValue();
      RouteSegmentLoader rEF = new RouteSegmentLoader();
      if (rEF.fetchDocument(session, (TrainRecord) connection,
          tag, progressDialog)) {
        ((TrainRecord) connection).setSegment(rEF, tag);
        footpathSkipped = true;
        openSelectedDetail();

      } else {
        footpathSkipped = true;
        openSelectedDetail();
      }

    } else if (pendingStep == STEP_STOPOVERS) {
      // fetchStopovers returns true only when loading failed; on success the list is rebuilt and
      // this page is pushed again.
      if (!fetchStopovers(this,
          progressDialog, stopsExpanded)) {
        restartTimer();
        AppHelper.pushPageDefault(this, this, 9);
      }

    } else if (pendingStep == STEP_MAP) {
      // The dialog is given 3 before the three stages and modes 1 and 2 after the first two, the
      // same pattern fetchStopovers follows with its section count.
      progressDialog.setSelection(3);

      // load missing footpaths at the start and the end of the connection
      if (connection.getItemState(0) == 1
          && ((TrainRecord) connection).getPriority(0) == 0
          && Talnolor.hasFwServer()) {
        RouteSegmentLoader rEF0 = new RouteSegmentLoader();
        if (rEF0.fetchDocument(session,
            (TrainRecord) connection, 0,
            progressDialog)) {
          ((TrainRecord) connection).setSegment(rEF0, 0);
        }
      }
      progressDialog.setMode(1);

      int ei = connection.getItemCount() - 1;
      if (connection.getItemState(ei) == 1
          && ((TrainRecord) connection).getPriority(ei) == 0
          && Talnolor.hasFwServer()) {
        RouteSegmentLoader rEF1 = new RouteSegmentLoader();
        if (rEF1.fetchDocument(session,
            (TrainRecord) connection, ei,
            progressDialog)) {
          ((TrainRecord) connection).setSegment(rEF1, ei);
        }
      }
      progressDialog.setMode(2);

      // The map is centred on the first point of section 0's path.
      String gsn = connection.getItemType(0);
      int[] pll = connection.getPath(0);
      Location2 pl = new Location2(gsn, pll[0], pll[1]);

      MapViewHolder mles = new MapViewHolder(pl, this);
      mles.showMapDetailed(session, connection, progressDialog,
          -1, false, true);

      progressDialog.reset();
      AppHelper.pushPageDefault(mles, this, 7);
    }
  }

  public boolean fetchStopovers(final BasePanel caller,
      final TextInputListener listener, boolean[] flags) {
    // Loads stopovers for every state-2 section that has no items yet, unless the connection is a
    // TrainRecord with local stopovers. Progress is set to the train count plus one, and the mode
    // is set to the number of sections loaded so far after each index. The first failure resets
    // the connection, collapses all sections and returns true without taking the flags; otherwise
    // stopsExpanded becomes the given flags and false is returned.
    boolean result = false;

    if (!(connection instanceof TrainRecord)
        || !((TrainRecord) connection).hasLocalStopovers()) {
      listener.setSelection(connection.getTrainCount() + 1);

      TrainInfoScreen jdfx = new TrainInfoScreen(connection, session,
          this);
      jdfx.setAllowEmpty(true);
      int counter = 0;
      for (int i = 0; i < connection.getItemCount(); i++) {
        if (connection.getItemState(i) == 2 && !connection.hasItems(i)) {
          counter++;

          // A null list means loading failed and ends the whole operation.
          Vector stops = jdfx.loadStopovers(caller, listener, i);

          if (stops == null) {
            // loading failed: collapse all sections
            connection.reset();
            for (int n = 0; n < connection.getItemCount(); n++) {
              stopsExpanded[n] = false;
            }
            return true;
          }
          connection.setSections(stops, jdfx.stopCoordinates, i);
        }
        listener.setMode(counter);
      }
      listener.reset();
    }
    stopsExpanded = flags;

    return result;
  }

  public String refreshView() {
    // Hook whose result is appended to the departure and arrival popup texts; it adds nothing
    // here.
    return "";
  }

  /**
   * Shows the result of the calendar export.
   *
   * @param result 1 if saved, 2 if the time zone is wrong, -1 if cancelled, otherwise an error
   */
  @Override
  public void onIndexChanged(int result) {

    // A cancelled export shows its own message and returns early, so the result mapping below
    // never sees -1.
    if (result == -1) {
      AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_INFO"),
          Localizer.getText("CAL_NOSAVED"), this, 0));
      return;
    }
    // 1 shows the saved message and 2 the time-zone message; any other value shows the PIM error
    // message.
    AppHelper
        .showScreen(result == 1 ? (ScreenProvider) new MessageDialog(
            Localizer.getText("CAP_INFO"), Localizer.getText("CAL_SAVED"), this,
            0)
            : ((result == 2) ? (ScreenProvider) new MessageDialog(
            Localizer.getText("CAP_INFO"), Localizer.getText("CAL_TIMEZONE"), this,
            0)
            : (ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
            Localizer.getText("CAL_PIM_FEHLER"), this,
            0)));
  }

  /**
   * Handles the choice made in a dialog opened by this page.
   *
   * @param selectValue the selected option
   */
  @Override
  public void onSelect(int selectValue) {
    switch (selectValue) {
      // Choice 0 pushes this page again, for example after a loading failure.
      case 0:
        AppHelper.pushPageDefault(this, this, 9);
        break;
      case 1:
        AppHelper.pushPageDefault(overviewPage, this, 9);
        break;
      case 2:
        AppHelper
            .showScreen(parentScreen);
        break;
      case 3:
        // A copy of the request is searched as a departure from the connection's first departure,
        // with its checksum set to the connection checksum.
        TripRequest tr = new TripRequest(session.getTimetable().toBytes());
        tr.setDeparture(true);
        TalnolorDateTime dt = Localizer.toDateTime(connection.getDay(),
            connection.getItemTime(0));

        tr.setRequestTime(dt);
        tr.setChecksum(connection.getChecksum(1));
        PushSubscription ps = new PushSubscription(
            PushSubscription.subscriptionToJson(connection),
            connection.getChecksum(1), connection.getServiceDays(), tr, this);
        AppHelper.pushPageDefault(ps, this, 7);

        break;
      default:
        break;
    }
  }

  @Override
  public void onRefresh(boolean success, int mode) {
    // On success the session's own request is changed in place to a non-SOT search at the first
    // departure, loaded into a new request screen that replaces the current page, and started; on
    // failure this page is shown again.
    if (success) {
      TripRequest trip = session.getTimetable();
      trip.setSotRequest(false);

      TalnolorDateTime dt = Localizer.toDateTime(connection.getDay(),
          connection.getItemTime(0));

      trip.setRequestTime(dt);

      ConnectionRequestScreen crs = new ConnectionRequestScreen();
      crs.applyConnection(trip);

      AppHelper.replacePage(crs, null, "connection", 12);
      Talnolor.openTrip(trip, crs);
    } else {
      AppHelper.pushPageDefault(this, this, 9);

    }
  }

  @Override
  public boolean confirm(int reqCode, String name) {
    // Returns false for every request code and name.
    return false;
  }
}
