/*
 * Runs the settings page: it builds a styled list of option rows, reacts to the confirmed row by
 * opening choice dialogs, sub-pages or confirmation alerts, and writes the chosen values into
 * small named RecordStoreCache stores. onSelected is the one entry point for list and dialog
 * results, and tells them apart by which screen reported. onRefresh and onSelect receive the
 * numeric ids that were given to alert and message dialogs. Language change and the update check
 * happen in run(), which branches on updateMode and uses languageCode and downloadTask, so those
 * fields are set before the progress dialog is shown.
 */
package de.talnolor.main;

import de.talnolor.android.io.ConnectionException;
import de.talnolor.android.livemap.LiveMapLoader;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.ListDialog;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AlertDialogView;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.EmptyArea;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.LayoutManager;
import de.talnolor.ui.LocationFinderView;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MapViewHolder;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.OptionPanel;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.ui.RecordStoreCache;
import de.talnolor.ui.StartScreen;

import java.util.Enumeration;
import java.util.Vector;

public final class SettingsScreen extends ContentScreen implements SelectionListener, RequestListener,
		LocationPickListener, RefreshListener, Runnable {
	
	/**
	 * Language code picked in the language dialog. onSelected sets it and run() reads it to build
	 * the config key and the resource name.
	 */
	private String languageCode;

	/**
	 * Progress dialog of the running language or update job. run() drives its selection and mode
	 * and checks isEnabled() after each step.
	 */
	private ProgressRequestDialog downloadTask;

	/**
	 * Language codes taken from the comma-separated LANGS config value, kept in config order. The
	 * language dialog lists one display name per code in this same order.
	 */
	private Vector languages = new Vector();

	private final ItemRow
			langItem = new ItemRow(Localizer.getText("CNF_LANG")),
			timezoneItem = new ItemRow(Localizer.getText("CNF_TIMEZONE")),
			mapItem = new ItemRow(Localizer.getText("CNF_MAP")),
			awOnOffItem = new ItemRow(Localizer.getText("CNF_AW_ONOFF")),
			updateItem = new ItemRow(Localizer.getText("CNF_UPDATE")),
			tileStoreItem = new ItemRow(Localizer.getText("CNF_TILESTORE")),
			resetItem = new ItemRow(Localizer.getText("CNF_RESET")),
			gpsItem = new ItemRow(Localizer.getText("CNF_GPS")),
			homeLocItem = new ItemRow(Localizer.getText("CNF_HOMELOC")),
			downloadItem = new ItemRow(Localizer.getText("CNF_DOWNLOAD")),
			ticketProfileItem = new ItemRow(Localizer.getText("TICKET_ENTER_PROFILE")),
			fingerItem = new ItemRow(Localizer.getText("CNF_FINGER")),
			fontItem = new ItemRow(Localizer.getText("CNF_FONT")),
			pimItem = new ItemRow(Localizer.getText("CNF_PIMOFF"));

	/**
	 * Non-null only while the offset-input dialog is open. onSelected checks for it before
	 * anything else, so its OK and back commands are not taken for list-row commands.
	 */
	private OptionPanel currentDialog = null;
	private final ItemRow
			relCacheItem = new ItemRow(Localizer.getText("CNF_RELCACHE")),
			alwaysRtItem = new ItemRow(Localizer.getText("CNF_ALWAYSRT")),
			relDeleteItem = new ItemRow(Localizer.getText("CNF_RELDELETE"),
					Localizer.getText("CNF_RELDELETE_HELP")),
			syncItem = new ItemRow(Localizer.getText("REQ_SYNC"),
					Localizer.getText("REQ_SYNC_HELP")),
			progItem = new ItemRow(Localizer.getText("PROG_CNF_CAP"),
					Localizer.getText("PROG_CNF_HELP")),
			intItem = new ItemRow(Localizer.getText("INT_CNF_CAP"),
					Localizer.getText("INT_CNF_HELP")),
			infoItem = new ItemRow(Localizer.getText("REQ_INFO")),
			uberItem = new ItemRow(Localizer.getText("H_UBER")),
			fullscreenItem = new ItemRow(Localizer.getText("CNF_FSCR"));
	/**
	 * Placeholder dialogs with an empty title. Each is replaced by a new instance when its row is
	 * opened, and onSelected compares the reporting screen against the current instance.
	 */
	private ListDialog langChoice = new ListDialog("", 3);
	private ListDialog mapChoice = new ListDialog("", 3);
	private ListDialog fontChoice = new ListDialog("", 3);
	private ListDialog relCacheChoice = new ListDialog("",
			3);
	private ListDialog alwaysRtChoice = new ListDialog("",
			3);
	/**
	 * Picks the branch in run(): 3 means language change, and any other value (the update row sets
	 * 2) means the update check.
	 */
	private int updateMode=0;
	private final int menuState1 = 1, // Hauptmenue
			menuState2 = 2, // Integrationsmenue
			menuState3 = 3, // Programmierermenue
			menuState4 = 4,
			menuState5=5,menuState6=6,
			menuState7=7,menuState8=8;
	/**
	 * Stays null until the tile-store row is opened.
	 */
	private ListDialog tileChoice = null;
	
	private BasePanel parentScreen;
	
	private final int menuState9 = 1, // Hauptmenue
	menuState10 = 2, // Integrationsmenue
	menuState11 = 3, // Programmierermenue
	menuState12 = 4,
	menuState13=5;

	/**
	 * Menu currently shown. The back command uses it to choose between leaving the page (main
	 * menu) and rebuilding the main menu.
	 */
	private int menuMode = menuState9;

	public SettingsScreen(BasePanel aScreen) {
		parentScreen=aScreen;
		// Splits the LANGS config entry on commas. For a value such as "de,en" the vector holds
		// "de" then "en".
		String[] langs = StringUtils.split(
				(String) Talnolor.config.get("LANGS"), ",");
		for (int i = 0; i < langs.length; i++) {
			languages.addElement(langs[i]);
		}

		addItem(okCommand);
		addItem(backCommand);
		showItems(getController().defaultItems);
		setListener(this);

		// The main menu is built before the logo row is shown.
		buildMenu(menuState1);

		showItem(new ItemRow(new MultiImage(
				Talnolor.logoImage), Localizer
				.getText("CNF_CAP")));
	}

	/**
	 * Collects the rows for the requested menu, gives each a list style by its position, refreshes
	 * labels and shows them as an array. Rows are added only when menu is menuState1.
	 */
	private void buildMenu(int menu) {
		menuMode = menu;
		Vector<ItemRow> vCmdItem=new Vector();
		if (menu == menuState1) {// Hauptmenue
			// Sprache
			langItem.setDisplayText(Localizer.getText("CNF_LANG_CURRENT"));
			vCmdItem.addElement(langItem);

			// Ticketmodus
			if (Talnolor.hasTicketServer()) {
				ticketProfileItem.setDisplayText(Localizer.getText("TICKET_ENTER_PROFILE_HELP"));
				vCmdItem.addElement(ticketProfileItem);
			}
			vCmdItem.addElement(fontItem);
			
			//Datenauffrischen
			if(Talnolor.hasAbfahrtstafelServer() || Talnolor.hasP2wServer()){
				vCmdItem.addElement(syncItem);
			}
			//Relationen loschen
			if(Talnolor.hasAbfahrtstafelServer()  || Talnolor.hasP2wServer()){
				vCmdItem.addElement(relDeleteItem);
			}
			// Location
			if (Talnolor.hasAnyServer()
					&& (!Talnolor.config.containsKey("GIS_AVAIL")
							|| !((String) Talnolor.config.get("GIS_AVAIL")).equals("0")))
								vCmdItem.addElement(homeLocItem);

			resetItem.setDisplayText(Localizer.getText("CNF_RESET_HELP"));
			vCmdItem.addElement(resetItem);
			vCmdItem.addElement(infoItem);
		}
		// A single row gets only TA_LIST_TOP, because index 0 is tested first. With three rows the
		// styles are TOP, MEMBER, LAST.
		for (int i = 0; i < vCmdItem.size(); i++) {
			ItemRow itemTemp = (ItemRow) vCmdItem.elementAt(i);
			if (i == 0)
				itemTemp.setStyle("TA_LIST_TOP");
			else if (i == vCmdItem.size() - 1)
				itemTemp.setStyle("TA_LIST_LAST");
			else
				itemTemp.setStyle("TA_LIST_MEMBER");
		}
		// Labels are refreshed before the rows are shown, so each row displays the current stored
		// value.
		refreshLabels();

		ItemRow[] ret = new ItemRow[vCmdItem.size()];
		vCmdItem.copyInto(ret);

		showItems(ret);
	}

	@Override
	public void onSelected(Choice cmd, BasePanel screen) {
		Enumeration enum_;
		
		// Result of the offset dialog. Only OK stores the entered milliseconds, and either way the
		// dialog reference is cleared and this page is shown again.
		if(screen==currentDialog) {
			if (cmd == okCommand) {
				TalnolorDateTime.setPimOffset(currentDialog.getParams().getMillis());
			}
			currentDialog = null;
			AppHelper.pushPageDefault(this, this, 9);
			return;
		}
		
		// A list dialog reports a pick as NO_SELECTION with itself as the screen. The chosen
		// display name is matched back to its code through the LANG_NAME_ config entries. If no
		// name matches, nothing happens.
		if ((cmd == ListDialog.NO_SELECTION) && (screen == langChoice)) {
			String selectedLang = langChoice.getItem(langChoice
					.getSelectedIndex());
			enum_ = languages.elements();
			while (enum_.hasMoreElements()) {
				String lang = (String) enum_.nextElement();
				String langName = (String) Talnolor.config
						.get("LANG_NAME_" + lang);
				if (selectedLang.equals(langName)) {
					// Set before the dialog is shown, because run() reads updateMode and
					// languageCode.
					updateMode = 3;
					languageCode = lang;
					downloadTask = new ProgressRequestDialog(Localizer
							.getText("CNF_ASK_INET_LNG"), this,
							this, 0);
					AppHelper.showScreen(downloadTask);
					return;
				}
			}
		} else if ((cmd == ListDialog.NO_SELECTION) && (screen == mapChoice)) {
			// The list index is passed straight through as map type: 0 small, 1 medium, 2 large,
			// the same order the dialog was filled in.
			MapViewHolder.setMapType(mapChoice.getSelectedIndex());
			refreshLabels();
			AppHelper.pushPageDefault(this, this, 9);
		} else if ((cmd == ListDialog.NO_SELECTION) && (screen == fontChoice)) {
			// A font change goes to the start screen, not back to this page.
			ItemRow.innerLayout(fontChoice.getSelectedIndex());
			AppHelper.pushPageWithKey(new StartScreen(), null,
					"start", 12);
		}else if ((cmd == ListDialog.NO_SELECTION)
				&& (screen == relCacheChoice)) {
			// Index 0 is "on". Turning the cache off also clears all stored relations.
			if (relCacheChoice.getSelectedIndex() == 0) {
				setCacheEnabled(true);
			} else {
				setCacheEnabled(false);
				RelationList.clearAll();
			}
			refreshLabels();
			AppHelper.pushPageDefault(this, this, 9);
		} else if ((cmd == ListDialog.NO_SELECTION)
				&& (screen == alwaysRtChoice)) {
			if (alwaysRtChoice.getSelectedIndex() == 0) {
				setRealtimeEnabled(true);
			} else {
				setRealtimeEnabled(false);
			}
			refreshLabels();
			AppHelper.pushPageDefault(this, this, 9);
		} else if ((cmd == ListDialog.NO_SELECTION) && (screen == tileChoice)) {
			// The chosen tile-store size index is saved as a single byte and the map holder is
			// reset. Failures are ignored, and this page is shown again in either case.
			try {
				RecordStoreCache
					.open("tilecachesize").put(
						"tilecachesize",
						new byte[] { (byte) tileChoice.getSelectedIndex(), });
				MapViewHolder.reset();
			} catch (Exception e1) {
			}
			AppHelper.pushPageDefault(this, this, 9);
		} else if (cmd == backCommand) {
			// Back on this page leaves to the parent only from the main menu. From any other menu
			// it rebuilds the main menu. Back from a dialog just returns here.
			if(screen==this){
				if (menuMode == menuState1){
					AppHelper.pushPageDefault(parentScreen,this,9);
				}else{
					buildMenu(menuState1);
					AppHelper.pushPageDefault(this, this, 9);
				}
			}else {
				AppHelper.pushPageDefault(this, this, 9);
			}
		} else if (cmd == okCommand) {
			ItemRow selItem = getSelectedItem();
			if (selItem == langItem) {
				// Rebuilt each time from the languages vector, so list order follows the config
				// order used when matching the pick.
				langChoice = new ListDialog(Localizer.getText("CNF_LANG"),
						3);
				langChoice.addItem(backCommand);
				enum_ = languages.elements();
				while (enum_.hasMoreElements()) {
					String lang = (String) enum_.nextElement();
					String langName = (String) Talnolor.config.get("LANG_NAME_" + lang);
					langChoice.addItem(langName, null);
				}
				langChoice.setListener(this);
				AppHelper.showScreenNow(langChoice);
			} else if (selItem == timezoneItem) {
				AppHelper
						.pushPageDefault(new TicketDateTimeScreen(this), this, 7);
			} else if (selItem == pimItem) {
				// Zeit eingebe Dialog
				currentDialog = new OptionPanel(
						4,
						Localizer.getText("CNF_PIMOFF"),
						this,
						okCommand,
						backCommand);
				TalnolorDateTime talnolorDateParams= new TalnolorDateTime();
				talnolorDateParams.setMillis(TalnolorDateTime.getPimOffset());
				currentDialog.setParams(talnolorDateParams);
				currentDialog.addItem(okCommand);
				currentDialog.addItem(backCommand);
				currentDialog.setListener(this);
				AppHelper.showScreenNow(currentDialog);
			} else if (selItem == mapItem) {
				mapChoice = new ListDialog(Localizer.getText("CNF_MAP"),
						3);
				mapChoice.addItem(backCommand);
				mapChoice.addItem(Localizer.getText("CNF_SMALL"), null);
				mapChoice.addItem(Localizer.getText("CNF_MEDIUM"), null);
				mapChoice.addItem(Localizer.getText("CNF_LARGE"), null);
				mapChoice.setListener(this);

				// Preselects the stored map version, which lines up with the small/medium/large
				// entries.
				mapChoice.selectIndex(MapViewHolder.getVersion(), true);
				AppHelper.showScreenNow(mapChoice);
			} else if (selItem == homeLocItem) {
				AppHelper
						.pushPageDefault(
								new LocationFinderView(this, this,
										2, refreshView()),
								this,
								7);
			} else if (selItem == syncItem) {
				AppHelper.pushPageDefault(new SyncController(this), this, 7);
			} else if (selItem == relDeleteItem) {
				// Confirmation with id 5. A positive answer clears relations in onRefresh.
				AppHelper.showScreen(
						new AlertDialogView(
								this,
								Localizer.getText("CNF_RELDELETE") + "?",
								5));
			} else if (selItem == alwaysRtItem) {// alwaysRtItem
				alwaysRtChoice = new ListDialog(Localizer
						.getText("CNF_ALWAYSRT"), 3);
				alwaysRtChoice.addItem(backCommand);
				alwaysRtChoice.addItem(Localizer.getText("CNF_RT_ON"), null);
				alwaysRtChoice.addItem(Localizer.getText("CNF_RT_OFF"), null);
				alwaysRtChoice.setListener(this);

				// Index 0 is "on", index 1 is "off", matching the entries just added.
				int selOption = isRealtimeEnabled() ? 0 : 1;
				alwaysRtChoice.selectIndex( selOption, true);

				AppHelper.showScreenNow(alwaysRtChoice);
			} else if (selItem == relCacheItem) {// RelCacheItem
				relCacheChoice = new ListDialog(
						Localizer.getText("CNF_RELCACHE"),
						3);
				relCacheChoice.addItem(backCommand);
				relCacheChoice.addItem(Localizer.getText("CNF_CACHE_ON"), null);
				relCacheChoice
						.addItem(Localizer.getText("CNF_CACHE_OFF"), null);
				relCacheChoice.setListener(this);

				if (isCacheEnabled()) {
					relCacheChoice.selectIndex(0, true);
				} else {
					relCacheChoice.selectIndex(1, true);
				}
				AppHelper.showScreenNow(relCacheChoice);
			} else if (selItem == fontItem) {
				fontChoice = new ListDialog(Localizer.getText("CNF_FONT"),
						3);
				fontChoice.addItem(backCommand);
				fontChoice.addItem(Localizer.getText("FONT0"), null);
				fontChoice.addItem(Localizer.getText("FONT1"), null);
				fontChoice.addItem(Localizer.getText("FONT2"), null);
				fontChoice.setListener(this);
				// Preselects the current font value, the same number refreshLabels appends to
				// "FONT".
				fontChoice.selectIndex(ItemRow.leftAligned(), true);
				AppHelper.showScreenNow(fontChoice);
			} else if (selItem == resetItem) {
				// Confirmation with id 1. A positive answer runs resetApp through onRefresh.
				AppHelper
				.showScreen(new AlertDialogView(
						this,
						Localizer.getText("CNF_ASK_RESET"),
						1));
				return;
			} else if (selItem == updateItem) {
				// Marks the coming run() call as an update check.
				updateMode = 2;
				downloadTask = new ProgressRequestDialog(Localizer
						.getText("CNF_ASK_INET_UPD"), this, this, 0);
				AppHelper.showScreen(downloadTask);
				return;
			} else if (selItem == awOnOffItem) {
				// Toggles the ask flag and only relabels. No page change is needed.
				ProgressRequestDialog.setAskEnabled(!ProgressRequestDialog.isAskEnabled());
				refreshLabels();
				return;
			}else if (selItem == fullscreenItem) {
				// Stores the flipped value, then applies the newly read value so the screen and
				// the store agree.
				setFullscreen(!isFullscreen());
				Talnolor.applyFullscreen(isFullscreen());
				refreshLabels();
				return;
			} else if (selItem == gpsItem) {
				AppHelper.pushPageDefault(new EmptyArea(this,null,0,false),this,7);
			} else if (selItem == ticketProfileItem) {
				AppHelper.pushPageDefault(new TicketProfileScreen(null, this), this, 7);
			} else if (selItem == downloadItem) {
				// Statistics alert with id 4, which falls to the default branch in onRefresh. The
				// text joins the stored date, the size value, the upload size and their sum, each
				// through formatSize.
				AppHelper.showScreen(
						new AlertDialogView(this,Localizer.getText("CAP_STATISTIK") ,
								Localizer.getText("CNF_DOWNLOAD_TEXT1")+" "
								+ getDownloadDate() + " "
								+Localizer.getText("CNF_DOWNLOAD_TEXT2")+ " "
								+  formatSize(restartTimer()) + " "
								+Localizer.getText("CNF_DOWNLOAD_TEXT3")+ " "
								+  formatSize(getDownloadUpSize()) + " "
								+Localizer.getText("CNF_DOWNLOAD_TEXT4")+ " "
								+  formatSize((restartTimer()+getDownloadUpSize())) + " "
								+Localizer.getText("CNF_DOWNLOAD_TEXT5")
								,4));
			} else if (selItem ==tileStoreItem) {
					// The stored tile-store index defaults to 0 when the record is missing, empty
					// or unreadable.
					byte[] temp;
					byte checkCache=0;
					try {
						temp=RecordStoreCache.open("tilecachesize")
								.getBytes("tilecachesize");
						if(temp.length>0)checkCache=temp[0];
					} catch (Exception e) {
					}

					tileChoice = new ListDialog(Localizer
							.getText("CNF_TILESTORE"), 3,
							new String[] { Localizer.getText("CNF_SMALL"),
									Localizer.getText("CNF_MEDIUM"),
									Localizer.getText("CNF_LARGE")}, null);
					tileChoice.addItem(backCommand);
					// The explicit cast picks the SelectionListener overload of setListener.
					tileChoice.setListener((SelectionListener) this);
					tileChoice.selectIndex(checkCache, true);
					AppHelper.showScreenNow(tileChoice);
			} else if (selItem == progItem) {
				// Switches the menu mode and shows this page again with the rebuilt rows.
				buildMenu(menuState3);
				AppHelper.pushPageDefault(this,this,9);
			} else if (selItem == intItem) {
				buildMenu(menuState2);
				AppHelper.pushPageDefault(this,this,9);
			} else if (selItem==infoItem) {
				getController().showInfo();
			}
		}
	}

	@Override
	public void onRefresh(boolean ok, int state) {
		if(ok && state==1){
			resetApp();
		}else if(ok && state==5){
			RelationList.clearAll();
			AppHelper.pushPageDefault(this,this,9);
		}else if (ok && state==2) {
			try {
			// A failure to open the update URL is ignored, and the app shuts down anyway.
			Talnolor.tryOpenUrl(UrlBuilder.appendLanguageKeys(
					(String) Talnolor.config
					.get("UPDATE_URL")));
			}catch(ConnectionException e){};
			Talnolor.instance.shutdownApp();
		}else if(state==6){
			if (ok) {
				Talnolor.instance.shutdownApp();
			} else {
				AppHelper.pushPageWithKey(new StartScreen(), null,
						"start", 12);
			}
		}else{
			AppHelper.pushPageDefault(this, this, 9);
		}
	}

	/**
	 * Clears stored and loaded state: relation timer, log queue, every record store, layout and
	 * live-map loaders with their cached page, item layout and locale. It then restarts at the
	 * start screen.
	 */
	private void resetApp() {
		RelationList.restartTimer();
		OnlineLogQueue.reset();
		RecordStoreCache.deleteAll();
		LayoutManager.release();
		LiveMapLoader.release();
		AppHelper.stackByKey.remove("livemap");
		ItemRow.initLayout();
		Localizer.loadDefaultLocale();
		AppHelper.pushPageWithKey(new StartScreen(), null, "start",
				12);
	}

	@Override
	public void run() {
		// Dies tut das Runnable f. Downloads usw.
		if (updateMode==3){
			UrlBuilder.appendLanguageKeys((String) Talnolor.config
					.get("LANG_URL_" + languageCode));
			
			// Moves the progress dialog through its modes around the resource read.
			downloadTask.setSelection(4);
			downloadTask.setMode(1);
			byte[] localeData = Localizer.readResource("texte_"
					+ languageCode);
			downloadTask.setMode(2);
			downloadTask.setMode(3);

			try {// SPRACHE
				// A RuntimeException while storing the locale ends the job. When the progress
				// dialog still reports enabled it returns silently. Otherwise an error message
				// with id 2 is shown, which onSelect routes to the start screen.
				Localizer.storeLocale(localeData);
			} catch (RuntimeException re) {
				if (downloadTask.isEnabled()) {
					return;
				}
				AppHelper.showScreen(new MessageDialog(Localizer
						.getText("CAP_ERROR"), Localizer
						.getText("LV_ERR_OUTPUTEMPTY"), this,
						2));
				return;
			}
			downloadTask.reset();

			// With offline data, a restart is offered (id 6, handled in onRefresh). Without it,
			// the app goes straight to the start screen.
			if (Talnolor.useOfflineData()) {
				AppHelper.showScreen(new AlertDialogView(this, Localizer
						.getText("CNF_LANG"), Localizer
						.getText("CNF_LANG_RESTART"), 6, Localizer
						.getText("CMD_YES"), Localizer.getText("CMD_NO")));
			} else {
				AppHelper.pushPageWithKey(new StartScreen(), null, "start",
						12);
			}
		} else {//update
			
			downloadTask.setSelection(3);
			downloadTask.setMode(1);
			String versionTemp="";

			try {
				// The progress dialog receives values during the fetch. A network error is shown
				// as an error dialog with id 0 unless the progress dialog still reports enabled.
				versionTemp =Talnolor.fetchVersion((ValueListener) downloadTask);
			} catch (NetworkException e1) {
				if (downloadTask.isEnabled()) {
					return;
				}
				AppHelper.showScreen(e1.buildErrorDialog(this, 0));
				return;
			}
			downloadTask.setMode( 2);

			// The job also stops here without a message while the progress dialog reports enabled.
			if (downloadTask.isEnabled()) {
				return;
			}
			downloadTask.reset();
			// Null or empty means no version. An equal version shows an info message with id 0.
			// Anything else asks to update (id 2), and onRefresh then opens the update URL.
			if ((versionTemp == null)|| (versionTemp.equals(""))) {
				AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("UPD_NOVERSION"), this,0 ));
			} else { 
				if (versionTemp.equals(Talnolor.getAppVersion())) {
					AppHelper.showScreen( new MessageDialog(Localizer.getText("CAP_INFO"),Localizer.getText("UPD_OKVERSION")+ " ("+versionTemp +")", this, 0));
				} else {
					AppHelper.showScreen(new AlertDialogView(this,	Localizer.getText("UPD_ASK_UPDATE") + " ("+ Talnolor.getAppVersion()+"->"+Talnolor.getUpdateVersion() + ")",2));
				}
			}
		}
	}

	@Override
	public void onSelect(int id) {
		// Ids of message dialogs: 0 returns to this page, 1 to the parent screen, 2 to the start
		// screen. Other ids do nothing.
		switch (id) {
		case 0:
			AppHelper.pushPageDefault(this, this,
					9);
			break;
		case 1:
			AppHelper.pushPageDefault(parentScreen,this,9);
			break;
		 case 2:
				AppHelper.pushPageWithKey(new StartScreen(),null,"start", 12);
				break;
		default:
			break;
		}
		
	}

	/**
	 * Loads the stored home name from HomeInfo and looks it up. A name that is not found is
	 * overwritten with "-". A lookup exception leaves the stored value unchanged. Returns null
	 * when there is no stored name or no match.
	 */
	public static Location2 refreshView() {
		Location2 station = null;
		String tempermStr = null;
		RecordStoreCache prefsStore = RecordStoreCache.open("HomeInfo");
		tempermStr = prefsStore.getString("home");
		if (tempermStr != null) {
			try {
				station = StationStore.findStation(tempermStr);
				if (station == null) {
					 prefsStore.put("home", "-");
				}
			} catch (Exception e) {
				// "-" lassen
			}
		}
		return station;
	}
	/**
	 * Stored download size from DownloadInfo, or 0 when absent. A non-numeric value makes parseInt
	 * throw NumberFormatException.
	 */
	public static int restartTimer(){
		RecordStoreCache prefsStore = RecordStoreCache.open("DownloadInfo");
		String size = prefsStore.getString("size");	
		
		return (size!=null?Integer.parseInt(size):0);
	}
	/**
	 * Stored upload size from DownloadInfo, or 0 when absent. It has the same parsing rule as the
	 * download size.
	 */
	public static int getDownloadUpSize(){
		RecordStoreCache prefsStore = RecordStoreCache.open("DownloadInfo");
		String size = prefsStore.getString("upsize");	
		
		return (size!=null?Integer.parseInt(size):0);
	}
	/**
	 * Stored download date text, or an empty string when absent.
	 */
	public static String getDownloadDate(){
		RecordStoreCache prefsStore = RecordStoreCache.open("DownloadInfo");
		String size = prefsStore.getString("date");	
		
		return (size!=null?size:"");
	}
	/**
	 * Rewrites every row label from current stored or runtime values, then asks for a redraw on
	 * the UI thread.
	 */
	void refreshLabels() {
		awOnOffItem.setDisplayText(Localizer
				.getText(ProgressRequestDialog.isAskEnabled() ? "CNF_AW_ON"
						: "CNF_AW_OFF"));
		fullscreenItem.setDisplayText(Localizer
				.getText(isFullscreen() ? "CNF_AW_ON"
						: "CNF_AW_OFF"));
		int mapVersion = MapViewHolder.getVersion();
		// Map version 1 is medium, 2 is large, and any other value shows small.
		String mapVersionName = Localizer.getText("CNF_SMALL");
		if (mapVersion == 1)
			mapVersionName = Localizer.getText("CNF_MEDIUM");
		else if (mapVersion == 2)
			mapVersionName = Localizer.getText("CNF_LARGE");
		mapItem.setDisplayText(mapVersionName);
		alwaysRtItem.setDisplayText(Localizer.getText(isRealtimeEnabled() ? "CNF_RT_ON"
				: "CNF_RT_OFF"));
		String cacheState = isCacheEnabled() ? Localizer.getText("CNF_CACHE_ON")
				: Localizer.getText("CNF_CACHE_OFF");
		relCacheItem.setDisplayText(cacheState);

		fontItem.setDisplayText(Localizer.getText("FONT" + ItemRow.leftAligned()));
		
		fingerItem.setDisplayText(Localizer.getText("CNF_AW_ON"));
		// refreshView is called twice when a home is set, and each call repeats the store lookup.
		if ((refreshView() == null)) {
			homeLocItem.setDisplayText("-");
		} else {
			homeLocItem.setDisplayText(refreshView().getName());
		}
		// Shows the sum of download and upload sizes, for example 1000 + 536 = 1536 shown as "1.5
		// KByte".
		downloadItem.setDisplayText(formatSize((restartTimer()+getDownloadUpSize())));
		invalidateOnUiThread();
	}

	@Override
	public void onLocationSelected(Location2 loc,
			int type) {
		// A location not yet known is saved as home only for type 3. Otherwise a location of type
		// 98 reopens GPS input and returns before anything is stored, and any other unknown
		// location stores "-". A known location stores its name.
		RecordStoreCache prefsStore = RecordStoreCache.open("HomeInfo");
		Location2 station = StationStore.findStation(loc.getName());
		if (station == null) {
			if(type==3){
				StationStore.saveStation(loc);
				prefsStore.put("home", loc.getName());
				AppHelper.pushPageDefault(this, null, 9);
			}else{
				// GPS-Position: erneut anfordern
				if ((loc.getType() == 98)) {
					AppHelper.pushPageDefault(new GpsInputScreen(this, this, 3, EmptyArea.getGpsStatus(),
									true), null,
							7);
					return;
				} else {
				prefsStore.put("home", "-");
			}}
		} else {
			prefsStore.put("home", loc.getName());
		}
		// Only type 2 returns to this page here. Type 3 has already pushed it above.
		if(type==2){
			AppHelper.pushPageDefault(this,null,9);
		}
	}

	@Override
	public void onResume() {
		// Labels are re-read on every resume, so changes made on sub-pages show up.
		super.onResume();
		refreshLabels();
	}

	/**
	 * Stores "1" or "0" under CacheP2W/active.
	 */
	void setCacheEnabled(boolean enabled) {
		RecordStoreCache prefsStore = RecordStoreCache.open("CacheP2W");
		if (enabled) {
			prefsStore.put("active", "1");
		} else {
			prefsStore.put("active", "0");
		}
	}

	boolean isCacheEnabled() {
		RecordStoreCache prefsStore = RecordStoreCache.open("CacheP2W");
		String res = prefsStore.getString("active");
		// A missing value, or anything other than "0", counts as enabled.
		return (res == null) || !res.equals("0");
	}
	/**
	 * Stores "1" or "0" under RT/always, read by isRealtimeEnabled.
	 */
	public static void setRealtimeEnabled(boolean enabled) {
		RecordStoreCache prefsStore = RecordStoreCache.open("RT");
		if (enabled) {
			prefsStore.put("always", "1");
		} else {
			prefsStore.put("always", "0");
		}
	}

	public static boolean isRealtimeEnabled() {
		RecordStoreCache prefsStore = RecordStoreCache.open("RT");
		String res = prefsStore.getString("always");
		// The default is on: a missing value, or anything other than "0", enables realtime.
		return (res == null) || !res.equals("0");
	}

	/**
	 * Stores "1" or "0" under fullscreen/active.
	 */
	void setFullscreen(boolean enabled) {
		RecordStoreCache prefsStore = RecordStoreCache.open("fullscreen");
		if (enabled) {
			prefsStore.put("active", "1");
		} else {
			prefsStore.put("active", "0");
		}
	}

	/**
	 * Unlike the cache, a missing value counts as off; only "1" means full screen.
	 */
	boolean isFullscreen() {
		RecordStoreCache prefsStore = RecordStoreCache.open("fullscreen");
		String res = prefsStore.getString("active");
		return (res != null) && res.equals("1");
	}

	/**
	 * Uses integer math with one truncated decimal. 1536 gives 1, then 512*10/1024 = 5, so "1.5
	 * KByte". 3500000 gives 3, then 354272*10/1048576 = 3, so "3.3 MByte". Exactly 1024 is not
	 * greater than 1024 and stays "1024 Byte".
	 */
	public String formatSize(int size) {
		if (size > 1024 * 1024) {
			return (size / (1024 * 1024)) + "."
					+ ((size % (1024 * 1024) * 10 / (1024 * 1024))) + " MByte";
		} else if (size > 1024) {
			return (size / (1024)) + "."
			+ ((size % (1024) * 10 / (1024))) + " KByte";
		} else {
			return (size) + " Byte";
		}
	}

	@Override
	public boolean confirm(int kind, String key) {
		return false;
	}
	
}
