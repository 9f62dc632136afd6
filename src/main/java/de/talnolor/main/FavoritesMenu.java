/*
 * Keeps a persistent list of remembered trip searches (favorites) and shows it as a selectable,
 * sortable page. Each record lives in the "favoritenlist1" store under a key joined from the start
 * and target names, and its value joins eleven fields. Counters and settings live in
 * "relsettings". The static methods are the storage API that other screens call: store, update,
 * mark, find, remove. The instance builds the visible rows on a background thread through run()
 * and reacts to menu choices. Every write bumps the shared lastChange timestamp, and onResume
 * compares it with lastRefresh to decide whether to rebuild.
 */
package de.talnolor.main;

import de.talnolor.ui.AlertDialogView;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.InputPage;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.OfflinePlanManager;
import de.talnolor.ui.RecordStoreCache;
import de.talnolor.ui.ShortcutScreen;
import de.talnolor.ui.WebBugTracker;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.ListPanel;
import de.talnolor.android.ui.SelectionListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The instance acts as the listener for its own menu choices, as a dialog result target through
 * onRefresh, onSelect and confirm, and as the Runnable whose run() does the slow store work chosen
 * by loadMode.
 */
public class FavoritesMenu extends InputPage implements SelectionListener,
		RequestListener, RefreshListener, Runnable {

	/**
	 * Shared by all instances and raised to the current time on every store write. It starts at 1,
	 * so a fresh screen with lastRefresh 0 always sees 0 < 1 and loads on its first onResume.
	 */
	private static long lastChange = 1;
	/**
	 * Selects the job run() performs: 1 deletes selectedEntry, 2 deletes everything, 3 rebuilds
	 * the list, 4 shows creation info.
	 */
	private int loadMode;
	/**
	 * The full row set built by buildList. filter() always starts again from this array, so
	 * filtering never loses rows.
	 */
	private ItemRow[] items = null;
	/**
	 * Set by addEntry when any shown entry has a pending sync request; buildList then puts
	 * syncItem at the top.
	 */
	boolean hasMore;

	/**
	 * Stays true until buildList finishes, and onRefresh sets it again. While it is true, item
	 * actions in onSelected are ignored, so a placeholder row cannot be acted on.
	 */
	private boolean initialLoad = true;
	/**
	 * Record key handed from the delete or info choice to the background run(), which clears it
	 * once that job is done.
	 */
	private String selectedEntry = null;
	/**
	 * Values that the loadMode switch in run() tests by number.
	 */
	private final int idleState = 1;
	private final int loadingState = 2;
	private final int errorState = 3;
	private final int doneState = 4;
	/**
	 * Passed on when this screen returns to the input page through pushPageDefault.
	 */
	private BasePanel handler = null;
	/**
	 * Mode -1 picks an entry for a shortcut, and -2 hands the picked request to callback. Both
	 * hide the edit commands and add a hint row. In openCombined, 0 takes all entries, 1 only
	 * connections and 2 only departure entries; in buildList, 2 shows only departure entries.
	 */
	private int mode = 0;
	/**
	 * 1 shows the history caption and empty text; 2 shows only starred entries plus a link row to
	 * the history list.
	 */
	private int listKind = 0;
	private Choice timeCmd = new Choice(Localizer.getText("CMD_TIME"),
			Choice.DEFAULT_TYPE, 4);
	private Choice startCmd = new Choice(Localizer.getText("CMD_START"),
			Choice.DEFAULT_TYPE, 5);
	private Choice destCmd = new Choice(Localizer.getText("CMD_DEST"),
			Choice.DEFAULT_TYPE, 6);
	private Choice deleteCmd = new Choice(Localizer.getText("CMD_DELETE"),
			Talnolor.ITEM_TYPE, 8);
	private Choice deleteAllCmd = new Choice(Localizer.getText("CMD_DELETEALL"),
			Choice.DEFAULT_TYPE, 10);
	private Choice backconCmd = new Choice(Localizer.getText("CMD_CR_BACKCON"),
			Choice.DEFAULT_TYPE, 1);
	private Choice downloadCmd = new Choice(Localizer.getText("CMD_DOWNLOADFAV"),
			Choice.DEFAULT_TYPE, 2);
	private Choice p2wCmd = new Choice(Localizer.getText("CALL_P2W"),
			Talnolor.ITEM_TYPE, 3);
	private Choice updateAllCmd = new Choice(
			Localizer.getText("CMD_CR_UPDATEALL"), Choice.DEFAULT_TYPE, 4);
	protected final Choice markFavCmd = new Choice(
			Localizer.getText("CMD_MARKFAV"), Talnolor.ITEM_TYPE, 0);
	private Choice infoCmd = new Choice(
			Localizer.getText("CMD_ERSTELLUNGSINFO"), Talnolor.ITEM_TYPE, 11);

	/**
	 * A fixed row reused on every rebuild. buildList adds it only when hasMore is set, and
	 * onSelected recognises it by identity.
	 */
	private ItemRow syncItem = new ItemRow(
			Localizer.getText("REQ_SYNC_MULTIPLE"));

	/**
	 * A fixed row, added by buildList only for listKind 2 outside the shortcut modes. Choosing it
	 * opens a new list with listKind 1 that uses this screen as its handler.
	 */
	private ItemRow historyItem = new ItemRow(
			Localizer.getText("HISTORY"));
	/**
	 * Timestamp mit Zeitpunkt des letzten Updates dieser Screen-Instanz
	 */
	private long lastRefresh = 0;
	/**
	 * Only mode -2 needs it; run() shows a hint dialog instead of loading when it is null in that
	 * mode.
	 */
	private ConnectionListener callback;

	/**
	 * Konstruktor
	 */
	public FavoritesMenu(int mode, int listKind, BasePanel handler,
			ConnectionListener callback) {
		super();
		// speichert den Listener für die Kurzbefehle
		this.callback = callback;

		AppHelper.dispatchCommand(
				deleteAllCmd, new MultiImage("options", "DELETE"));
		// speichert den handler, der den Anfragezustand überwacht
		this.handler = handler;

		this.mode = mode;

		this.listKind = listKind;

		// getSortMode returns SORT_BY_TIME without reading "relsettings", so each new instance
		// starts sorted by time.
		sortOrder = getSortMode();

		// The shortcut pickers start with an empty list and get neither the delete, star and
		// delete-all commands nor the P2W command.
		if (mode == -1 || mode == -2) {
			clearItems();
		}

		addItem(backCommand);
		addItem(okCommand);

		if (!((this.mode == -1) || (this.mode == -2))) {
			addItem(deleteCmd);
			addItem(markFavCmd);
			addItem(deleteAllCmd);
			if (Talnolor.hasP2wServer()) {
				addItem(p2wCmd);
			}
		}

		setListener(this);

		// The waiting text and the logo caption are shown until the background build replaces
		// them.
		showItem(new ItemRow(Localizer.getText("AW_MOMENT")));
		// Überschrift
		String caption = (this.listKind == 1) ? Localizer.getText("HISTORY")
				: Localizer.getText("FAVORITEN");
		ItemRow item = new ItemRow(
				new MultiImage(Talnolor.logoImage), caption);
		item.setMultiLine(true);
		item.setAlignments(new String[] { "B" });
		showItem(item);

	}

	/**
	 * Konstruktor ohne callback
	 */
	public FavoritesMenu(int mode, int listKind, BasePanel handler) {
		this(mode, listKind, handler, null);
	}

	/**
	 * Rückkehr auf die Seite
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Wenn sich was geändert hat, muss die Liste komplett neu aufgebaut
		// werden
		if (lastRefresh < latestChange()) {
			// The old rows are dropped before the rebuild, so the user never acts on stale keys.
			// loadMode 3 makes run() call buildList on a new thread.
			items = new ItemRow[0];
			showItems(items);
			loadMode = errorState;
			new Thread(this).start();
		}
	}

	/**
	 * The newest of three sources: favorites writes, relation file changes and sync changes. A
	 * change in any of them makes onResume rebuild.
	 */
	private static synchronized long latestChange() {
		return Math.max(Math.max(restartTimer(),
				RelationList.getLastModified()), SyncController
				.restartTimer());
	}

	public static synchronized long restartTimer() {
		return lastChange;
	}

	/**
	 * auf Kommandos reagieren
	 */
	@Override
	public void onSelected(Choice aChoice, BasePanel aPanel) {
		if (aChoice == backCommand) {
			// While filter text is typed and the sort order is not by time, Back first clears the
			// filter; only an empty field leaves the page.
			if (refreshView().length() > 0 && sortOrder != 0) {
				// alle Filter löschen
				deleteBeforeCaret(Integer.MAX_VALUE);
				setCaretPosition(Integer.MAX_VALUE);

			} else {
				if (mode == -1) {
					// cancel
					ShortcutScreen.restartTimer();
				} else if (mode == -2) {
					// cancel
					callback.clear();
				} else {
					// InputScreen wieder aktivieren
					AppHelper.pushPageDefault(this.handler, this, 9);
				}
			}
		} else if (aChoice == cmdInputClear && sortOrder != 0) {
			filter(refreshView());
		} else if (aChoice == deleteAllCmd) {
			// Alle Favoriten wirklich löschen?
			AppHelper.showScreen(new AlertDialogView(this,
					Localizer.getText("RL_ASK_DELETEALL"), 2));
		} else if (aChoice == timeCmd) {
			setSortOrder(0);
			AppHelper.pushPageDefault(new FavoritesMenu(mode,
					listKind, handler), this, 9);
		} else if (aChoice == startCmd) {
			setSortOrder(1);
			AppHelper.pushPageDefault(new FavoritesMenu(mode,
					listKind, handler), this, 9);
		} else if (aChoice == destCmd) {
			setSortOrder(2);
			AppHelper.pushPageDefault(new FavoritesMenu(mode,
					listKind, handler), this, 9);
		} else if (aChoice == downloadCmd) {

			// Both the download command and the sync row open a SyncController with this screen as
			// its parent.
			AppHelper.pushPageDefault(new SyncController(this), this, 7);

		} else if (aChoice != focusCommand && aChoice != cmdInputDone
				&& aChoice != cmdInputClear && !initialLoad) {

			// The choices above this block work without a selected row. The ones below need the
			// selected row and are blocked until the first build has finished.
			ItemRow currentItem = getSelectedItem();

			if (aChoice == okCommand && currentItem == null) {
				AppHelper.showScreen(new MessageDialog(
						Localizer.getText("CAP_ERROR"), Localizer
								.getText("RL_NOREL"), this, 1));
			} else if (currentItem == null) {
				// empty list
			} else if (aChoice == okCommand
					&& historyItem == currentItem) {

				// push history screen
				AppHelper.pushPageWithKey(new FavoritesMenu(mode, 1,
						this), this, "favorites", 7);

			} else if (aChoice == okCommand && syncItem == currentItem) {
				// Sync all current favorites
				AppHelper.pushPageDefault(new SyncController(this), this, 7);
			} else {
				// OK on a normal row runs the entry itself. The later checks for the other
				// commands still run but cannot match okCommand.
				if (aChoice == okCommand) {

					String selectedKey = currentItem.getTag();

					// Rows without a tag are skipped, but rows tagged "no select", such as hints
					// and legend entries, get past this check.
					if (selectedKey == null) {
						return;
					}

					if (mode == -1) {
						// Kurzbefehl hinzufügen
						int mType = 1;
						// Departure-board entries give shortcut type 1, connections type 2.
						if (!hasTime(selectedKey)) {
							mType = 2;
						}

						// The stored names are plain strings; resolveStation swaps each one for
						// the StationStore entry with the same name, or flags it active when none
						// exists.
						TripRequest mRequest = parseFavorite(selectedKey);

						Location2 sLoc = mRequest
								.getStartLocation();
						// Stationsname mit Referenz ersetzen
						sLoc = resolveStation(sLoc);
						mRequest.setStartLocation(sLoc);

						// Only connection requests (type 0) have a real target location; a
						// departure request keeps its direction text unresolved.
						if (mRequest.getType() == 0) {
							sLoc = mRequest.getTargetLocation();
							sLoc = resolveStation(sLoc);
							mRequest.setTargetLocation(sLoc);
						}

						AppHelper
								.pushPageDefault(new ShortcutScreen(
										mType, mRequest, "", this,
										mode), this, 7);

					} else if (mode == -2) {

						TripRequest mRequest = parseFavorite(selectedKey);

						Location2 sLoc = mRequest
								.getStartLocation();
						// Stationsname mit Referenz ersetzen
						sLoc = resolveStation(sLoc);
						mRequest.setStartLocation(sLoc);

						if (mRequest.getType() == 0) {
							sLoc = mRequest.getTargetLocation();
							sLoc = resolveStation(sLoc);
							mRequest.setTargetLocation(sLoc);
						}

						callback.applyRequest(mRequest);

					} else {
						/*
						 * hier greift die normale Aufruffunktion von
						 * markierten Stationen oder Verbindungen
						 */
						openConnection(selectedKey, false);
					}
				}
				// P2W is refused for placeholder rows; openConnection also refuses requests that
				// are not refreshable.
				if (aChoice == p2wCmd) {
					String selectedKey = currentItem.getTag();
					if (selectedKey != null
							&& !"no select".equals(selectedKey)) {
						openConnection(selectedKey, true);
					}
				} else if (aChoice == updateAllCmd) {
					// Aktualisiert den Bestand aller gespeicherten
					// Verbindungen
					openCombined();
				} else if (aChoice == backconCmd) {
					// invertiert eine Verbindung

					// setze Start/Ziel umgekehrt
					TripRequest mRequest = parseFavorite(currentItem
							.getTag());
					// Swapping turns a stored A to B request into B to A before it fills a new
					// connection form. The stored record is left unchanged.
					Location2 mLocStart = mRequest.getStartLocation();
					Location2 mLocDest = mRequest.getTargetLocation();
					mRequest.setTargetLocation(mLocStart);
					mRequest.setStartLocation(mLocDest);

					// zeige die Instanz der Anfragemaske
					ConnectionRequestScreen mRequestScreen = new ConnectionRequestScreen();
					mRequestScreen.applyConnection(mRequest);
					AppHelper
							.pushPageWithKey(mRequestScreen, null,
									"connection", 12);
				} else if (aChoice == deleteCmd) {
					// Lösche diesen Eintrag

					selectedEntry = currentItem.getTag();
					// Message 1 in the dialog comes back through onRefresh as a single delete of
					// selectedEntry. The key is split again only to show start and target in the
					// question.
					if (selectedEntry != null
							&& !"no select".equals(selectedEntry)) {
						String[] keys = StringUtils
								.split(currentItem.getTag());
						AppHelper
								.showScreen(new AlertDialogView(
										this,
										Localizer
												.getText("RL_ASK_DELETE1")
												+ keys[0]
												+ " -> "
												+ keys[1]
												+ Localizer
														.getText("RL_ASK_DELETE2"),
										1));
					}

				} else if (aChoice == infoCmd) {
					// Erstellungsinfo dieses Eintrags anzeigen
					loadMode = doneState;

					// loadMode is set to 4 before the thread starts, so run() shows the info for
					// this key while the waiting page is visible.
					selectedEntry = currentItem.getTag();
					ListPanel crInfoPage = new ListPanel(Localizer
							.getText("RL_REL"));
					crInfoPage.addTextEntry(Localizer.getText("AW_MOMENT"));
					AppHelper
							.pushPageDefault(crInfoPage, this, 7);
					new Thread(this).start();
				} else if (aChoice == markFavCmd) {
					// Stern gedrückt
					String selectedKey = currentItem.getTag();

					// The star toggles field 6 directly in the stored record and keeps the
					// "fixfav" counter in step, plus one on marking and minus one on unmarking.
					if (selectedKey != null
							&& !"no select".equals(selectedKey)) {
						RecordStoreCache store = RecordStoreCache
								.open("favoritenlist1");
						String aRecordBlob = store
								.getString(selectedKey);

						String[] keys = StringUtils.split(aRecordBlob);

						// Records with six or fewer fields are padded to eleven empty fields with
						// field 6 set to "0" before the toggle. For example, a six-field record
						// becomes eleven fields and is then marked "1", raising the counter by
						// one.
						if (keys.length <= 6) {
							String[] backup = keys;
							keys = new String[11]; // Todo: Make it known from
													// the context.
							for (int i = 0; i < keys.length; i++) {
								keys[i] = "";
							}
							for (int i = 0; i < backup.length; i++) {
								keys[i] = backup[i];
							}
							keys[6] = "0";
						}

						if (keys[6].equals("1")) {
							currentItem.setRightImage(new MultiImage(
									"buttons", "FAV_OFF"));
							keys[6] = "0";
							setFixedCount(getFixedCount() - 1);
						} else {
							currentItem.setRightImage(new MultiImage(
									"buttons", "FAV"));
							keys[6] = "1";
							setFixedCount(getFixedCount() + 1);
						}
						// The row icon is already swapped above, so the page is only repainted
						// instead of rebuilt; lastChange still makes other instances reload on
						// resume.
						store.put(selectedKey, StringUtils.join(keys));
						lastChange = new TalnolorDateTime().getMillis();
						invalidateOnUiThread();
					}
				}
			}
		}
	}

	/**
	 * Erstelle die liste von views
	 */
	private void buildList() {

		// Speicher für die Einträge
		Vector<ItemRow> commonStore = new Vector<ItemRow>();
		Vector<ItemRow> recurringStore = new Vector<ItemRow>();

		/*
		 * erstelle die Tabelle und fülle sie
		 */
		lastRefresh = latestChange();
		// Taken before the store is read, so any write that happens later, including the removals
		// in the loop below, leaves lastRefresh older and causes another rebuild on the next
		// resume.
		hasMore = false;

		// Entries are placed into their sorted position as they are read, so the store order does
		// not matter.
		RecordStoreCache store = RecordStoreCache.open("favoritenlist1");
		for (Enumeration e = store.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();

			// A record lacking field 1, or missing entirely, is deleted instead of shown. Mode 2 (the
			// departure form's list) shows only the departure-board entries, gathered apart.
			if (getField(key, 1) != null) {
				addEntry(mode == 2 && hasTime(key) ? recurringStore : commonStore, key);
			} else {
				// Removal goes through removeFavorite so that a starred broken record also lowers
				// the "fixfav" counter.
				removeFavorite(key);
			}
		}

		if (mode == 2) {
			commonStore = recurringStore;
		}

		if (mode == 0) {
			for (int i = 0; i < recurringStore.size(); i++) {

				ItemRow currentEntry = recurringStore
						.elementAt(i);

				if (sortOrder == SORT_BY_NAME) {
					commonStore.addElement(currentEntry);
				} else if (sortOrder == SORT_BY_LOCATION) {

					int pos = commonStore.size() - 1;
					for (; pos >= 0; pos--) {
						ItemRow entryNamed = commonStore
								.elementAt(pos);

						if (currentEntry.getSubtitle().equals(
								entryNamed.getSubtitle())) {

							if (currentEntry.getTag() != null
									&& !currentEntry.getTag().equals(
											"no select")) {
								commonStore.insertElementAt(
										currentEntry,
										pos + 1);
							}
							break;
						}
					}

					if (pos < 0) {
						insertSorted(
								commonStore, currentEntry);
					}
				}
			}
		}
		// Rows from insertSorted all carry TA_LIST_MEMBER; here only the ends are restyled, or the
		// single row becomes a stand-alone button.
		if (commonStore.size() > 0) {
			if (commonStore.size() == 1) {
				((ItemRow) commonStore.elementAt(0))
						.setStyle("TA_LIST_BUTTON");
			} else {
				((ItemRow) commonStore.elementAt(0))
						.setStyle("TA_LIST_TOP");
				((ItemRow) commonStore.elementAt(commonStore
						.size() - 1))
						.setStyle("TA_LIST_LAST");
			}

		}

		// The sync row is inserted after the end styling, so it keeps its own TA_NEXT style and is
		// not counted as the list's first entry.
		if (hasMore) {
			syncItem.setStyle("TA_NEXT");
			syncItem.setSubtitle(null);
			commonStore.insertElementAt(syncItem, 0);
		}

		// Der Vector ist leer, bitte füllen
		if (commonStore.isEmpty()) {
			String text = (listKind == 1 ? Localizer
					.getText("HISTORY_DESCR_ADD") : Localizer
					.getText("FAV_DESCR_ADD"));
			ItemRow item = new ItemRow(text);
			item.setMultiLine(true);
			item.setTag("no select");
			commonStore.addElement(item);
		}

		// Beschreibung für die Kurzbefehl-Auswahl
		if ((mode == -1) || (mode == -2)) {
			String text = Localizer.getText("SHF_DESCR");

			ItemRow item = new ItemRow(text);
			item.setTag("no select");
			commonStore.insertElementAt(item, 0);
		}

		// The separator and history link are added after the entries but before the legend, which
		// is always the tail of the list.
		if (listKind == 2) {
			// trennelement
			ItemRow item = new ItemRow("");
			item.setTag("no select");
			item.setStyle("TA_SEPARATOR");
			commonStore.addElement(item);
			if (mode != -1 && mode != -2) {
				// button to history
				historyItem.setStyle("TA_NEXT");
				historyItem.setSubtitle(null);
				commonStore.addElement(historyItem);
			}
		}

		// LEGENDE

		ItemRow separator = new ItemRow("");
		separator.setTag("no select");
		separator.setStyle("TA_SEPARATOR");
		commonStore.addElement(separator);

		String sMess = Localizer.getText("LEGEND") + ":";
		ItemRow fEntry = new ItemRow(sMess);
		fEntry.setTag("no select");
		fEntry.setStyle("FAV_LEGEND_TOP");
		commonStore.addElement(fEntry);

		// The card and sync legend rows only appear when those icons can occur, and never on the
		// departure-only list of mode 2.
		if (mode != 2) {

			if (Talnolor.useOfflineData() || Talnolor.hasP2wServer()) {
				ItemRow cardItem = new ItemRow(new MultiImage(
						"buttons", "CARD"),
						Localizer.getText("FAV_DESCR_CARD"));
				cardItem.setMultiLine(true);
				cardItem.setTag("no select");
				cardItem.setStyle("FAV_LEGEND");
				cardItem.setAlignments(new String[] { " " });
				cardItem.setSubtitle(null);
				commonStore.addElement(cardItem);
			}

			if (Talnolor.hasP2wServer()) {
				ItemRow refreshItem = new ItemRow(new MultiImage(
						"buttons", "SYNC"),
						Localizer.getText("FAV_DESCR_SYNC"));
				refreshItem.setMultiLine(true);
				refreshItem.setTag("no select");
				refreshItem.setStyle("FAV_LEGEND");
				refreshItem.setAlignments(new String[] { " " });
				refreshItem.setSubtitle(null);
				commonStore.addElement(refreshItem);
			}
		}

		ItemRow starItem = new ItemRow(new MultiImage("buttons",
				"FAV"), Localizer.getText("FAV_DESCR_MARK_ON"));
		starItem.setMultiLine(true);
		starItem.setTag("no select");
		starItem.setStyle("FAV_LEGEND_LAST");
		starItem.setAlignments(new String[] { " " });
		starItem.setSubtitle(null);
		commonStore.addElement(starItem);

		// The finished rows are kept in items for filter() and also shown. The LIST_INIT row then
		// replaces the waiting text.
		items = new ItemRow[commonStore.size()];
		commonStore.copyInto(items);

		// Für die Darstellung wird die Liste schonmal übergeben
		showItems(items);
		showItem(new ItemRow(Localizer.getText("LIST_INIT")));

		// buildList runs on a worker thread, so the repaint is posted to the UI thread. Clearing
		// initialLoad unlocks the item commands.
		initialLoad = false;
		invalidateOnUiThread();
	}

	// Einen Favoriten in den Vector einfügen
	private void addEntry(Vector<ItemRow> vector, String currentKey) {

		ItemRow aRow = null;
		String name0 = "";
		boolean syncElement = false;
		// The key holds [start, target]. name0 is the first part of the sort key: the start name
		// when sorting by location, otherwise the target.
		String[] p4listBK = StringUtils.split(currentKey);
		name0 = (sortOrder == SORT_BY_LOCATION) ? p4listBK[0] : p4listBK[1];

		// Departure entries show the start name with the direction text below. The time line is
		// added only outside the starred view, from field 9.
		if (hasTime(currentKey)) {
			aRow = new ItemRow(null, new String[] { p4listBK[0], "" },
					new String[] { "BL", "BR" });

			// Zeitpunkt für Ankunft/Abfahrt setzen
			String sMess = p4listBK[1];

			if (listKind != 2) {
				String tField = getField(currentKey, 9);
				if (tField != null) {
					long tStamp = Long.parseLong(tField);
					TalnolorDateTime cTime = new TalnolorDateTime();
					cTime.setMillis(tStamp);
					sMess = sMess
							+ "\n"
							+ Localizer
									.formatDateWeekday(cTime)
							+ ", "
							+ Localizer.formatTime(cTime);
				}
			}

			aRow.setHtml(sMess);

			// Sortierschlüssel setzen
			if (sortOrder == SORT_BY_LOCATION) {
				// With start "A" and target "B", location sorting gives "A B" and name sorting
				// gives "B A". When sorting by time no subtitle is set here.
				aRow.setSubtitle(name0 + " " + p4listBK[1]);
			} else if (sortOrder == SORT_BY_NAME) {
				aRow.setSubtitle(name0 + " " + p4listBK[0]);
			}

		} else {
			// Connection rows show FROM/TO labels next to both names. Field 7 set to "1" prefixes
			// the stored time with ARRIVAL; any other value prefixes it with DEPARTURE.
			aRow = new ItemRow(null, new String[] {
					Localizer.getText("FROM") + "\n"
							+ Localizer.getText("TO"),
					p4listBK[0] + "\n" + p4listBK[1], "" },
					new String[] { " L", "BL", "BR" });

			// Zeitpunkt für Ankunft/Abfahrt setzen

			String sMess = "";

			if (listKind != 2) {
				String tField = getField(currentKey, 9);
				if (tField != null) {
					long tStamp = Long.parseLong(tField);
					TalnolorDateTime cTime = new TalnolorDateTime();
					cTime.setMillis(tStamp);
					sMess = Localizer.formatDateWeekday(cTime) + ", "
							+ Localizer.formatTime(cTime);
					tField = getField(currentKey, 7);
					if (tField != null && tField.equals("1")) {
						sMess = Localizer.getText("ARRIVAL") + " "
								+ sMess;
					} else {
						sMess = Localizer.getText("DEPARTURE") + " "
								+ sMess;
					}
				}
			}

			if (sMess.length() > 0) {
				aRow.setHtml(sMess);
			}

			// Sortierschlüssel setzen
			if (sortOrder == SORT_BY_LOCATION) {
				// Same sort keys as for departure rows but without the space, for example "AB" or
				// "BA".
				aRow.setSubtitle(name0 + p4listBK[1]);
			} else if (sortOrder == SORT_BY_NAME) {
				aRow.setSubtitle(name0 + p4listBK[0]);
			}
		}

		TripRequest aRequest = parseFavorite(currentKey);

		// if request is privileged or assuming OFFLINE_MODE is possible
		if (RelationList.isValidFor(aRequest, null)
				|| OfflinePlanManager.isOfflineRequestPossible(aRequest)) {
			aRow.setIcon(new MultiImage("buttons", "CARD"));
		} else {
			aRow.setIcon(new MultiImage("buttons", "UNKNOWN"));
		}

		// A pending sync request takes precedence over the card or unknown icon and counts towards
		// hasMore.
		if (SyncController.hasRequest(p4listBK[0], p4listBK[1])) {
			aRow.setIcon(new MultiImage("buttons", "SYNC"));
			syncElement = true;
		}

		// gefüllter/leerer stern (bei Markierung "Merken" in
		// Verbindungssuche)
		String wField = getField(currentKey, 6);
		boolean filledStar = false;

		// Only the exact value "1" fills the star; an empty or missing field 6 shows the empty
		// star.
		if (wField != null && (wField.equals("1"))) {
			aRow.setRightImage(new MultiImage("buttons", "FAV"));
			filledStar = true;
		} else {
			aRow.setRightImage(new MultiImage("buttons",
					"FAV_OFF"));
		}

		aRow.addChoice(markFavCmd);

		aRow.setTag(currentKey);

		// In the starred view (listKind 2) unstarred entries are built but not added, so they also
		// never set hasMore.
		if (filledStar || listKind != 2) {
			if (syncElement) {
				hasMore = true;
			}
			insertSorted(vector, aRow);

		}

	}

	/**
	 * Binary search for the first position where isBefore is true, which needs the vector to
	 * already be in isBefore order.
	 */
	private void insertSorted(Vector<ItemRow> vector, ItemRow item) {

		int lo = 0;
		int hi = vector.size();
		// binäre Suche nach der Einfügeposition
		while (lo != hi) {
			// For example, with times [300, 200, 100] and a new 250, pivot 1 (200) gives hi 1 and
			// pivot 0 (300) gives lo 1, so 250 goes at index 1.
			int pivot = (lo + hi) / 2;

			if (!isBefore(vector.elementAt(pivot), item)) {
				lo = pivot + 1;
			} else {
				hi = pivot;
			}
		}

		// Every inserted row gets the member style; buildList later restyles the first and last
		// rows.
		item.setStyle("TA_LIST_MEMBER");
		vector.insertElementAt(item, lo);
	}

	// Returns true if newItem has to be placed before pivot
	private boolean isBefore(ItemRow pivot, ItemRow newItem) {

		// Stays true, so the new item goes first, unless the branch below proves that the pivot
		// sorts at or before it.
		boolean result = true;

		if (sortOrder == SORT_BY_NAME
				|| sortOrder == SORT_BY_LOCATION) {

			String siblingKey = pivot.getTag();
			String siblingSortKey = pivot.getSubtitle();
			String siblingSecondary = "";
			if ((siblingKey != null && !siblingKey.equals("no select"))) {
				String[] keys = StringUtils.split(siblingKey);
				siblingSecondary = (sortOrder == SORT_BY_LOCATION ? keys[1]
						: keys[0]);
			}
			String newKey = newItem.getTag();
			String newSortKey = newItem.getSubtitle();
			String newSecondary = "";
			if ((newKey != null && !newKey.equals("no select"))) {
				String[] keys = StringUtils.split(newKey);
				newSecondary = (sortOrder == SORT_BY_LOCATION ? keys[1]
						: keys[0]);
			}

			// Ascending by subtitle, ignoring case. Only exactly equal subtitles are compared by
			// the secondary name, and equal secondaries put the new item after the existing one.
			if (StringUtils.compareIgnoreCase(siblingSortKey, newSortKey) <= 0
					&& (!siblingSortKey.equals(newSortKey) || StringUtils
							.compareIgnoreCase(siblingSecondary,
									newSecondary) <= 0)) {

				result = false;
			}

		} else {

			// markierte Verbindungen zuerst
			if (listKind == 0) {
				// In the favorites list (listKind 0) starred entries come before all unstarred
				// ones. Here any field 6 value other than "0" counts as starred.
				String wField0 = getField(pivot.getTag(), 6);
				String wField1 = getField(newItem.getTag(), 6);
				boolean pivotMarked = wField0 != null
						&& !wField0.equals("0");
				boolean newMarked = wField1 != null
						&& !wField1.equals("0");

				if (!pivotMarked && newMarked) {
					return true;
				}
				if (pivotMarked && !newMarked) {
					return false;
				}
			}
			// Date Sort (Default)
			long pivotTime = Long.parseLong(getField(pivot.getTag(), 0));
			// Field 0 is the store or update time in milliseconds, so a newer entry sorts before
			// an older one.
			long newTime = Long.parseLong(getField(newItem.getTag(), 0));

			result = pivotTime < newTime;

		}
		return result;

	}

	/**
	 * speichert eine Verbindung als Favorit und setzt die Markierung
	 */
	public synchronized static void setFavorite(TripRequest aFavorite,
			boolean markedValue) {
		// Type 2 requests are never stored; setFavorite, storeFavorite and updateFavorite all skip
		// them.
		if (aFavorite.getType() != 2) {
			// erstelle den key für den eintrag welcher gesucht wird
			String key = makeKey(aFavorite.getStartLocation(),
					aFavorite.getTargetLocation());

			// entferne erstmal den bisherigen Eintrag
			removeFavorite(key);

			// und als favorit speichern
			storeFavorite(aFavorite);

			// schalte das Feld im Record auf gewünschte Variante
			RecordStoreCache store = RecordStoreCache.open("favoritenlist1");
			// Removing first lets storeFavorite write a fresh record, so the mark is applied to a
			// new eleven-field value.
			String currentValue = store.getString(key);
			String[] parts = StringUtils.split(currentValue);
			parts[6] = markedValue ? "1" : "0";
			// removeFavorite already lowered the counter if the old record was starred. For
			// example, with "fixfav" at 3, re-marking a starred entry goes 3 to 2 to 3, and
			// unmarking it leaves 2.
			if (markedValue) {
				WebBugTracker.sendWebBug(5);
				setFixedCount(getFixedCount() + 1);
			}
			store.put(key, StringUtils.join(parts));
			lastChange = new TalnolorDateTime().getMillis();
		}

	}

	/**
	 * speichere den Eintrag in dem Store unter dem Key
	 */
	public synchronized static void storeFavorite(
			TripRequest aFavorite) {
		// A starred record that already exists is only refreshed through updateFavorite, keeping
		// its mark. Any other existing record is replaced.
		if (aFavorite.getType() != 2) {
			// bekomme den aktuellen store der Favoriten
			RecordStoreCache store = RecordStoreCache.open("favoritenlist1");

			// leere Liste: ältesten Zeitpunkt initialisieren
			if (store.size() == 0) {
				// With an empty store, the current time becomes the age threshold that dropExpired
				// uses.
				setOldest(new TalnolorDateTime().getMillis());
			}

			String key = makeKey(aFavorite.getStartLocation(),
					aFavorite.getTargetLocation());

			if (store.contains(key)) {
				// Wenn Favorit Markiert ist: Update
				String markee = getField(key, 6);
				if (markee != null && markee.equals("1")) {
					updateFavorite(aFavorite);
					return;
				}
				// Favorit wird sowieso neu angelegt.
				removeFavorite(key);
			}

			// wird maximale Merkanzahl + Anzahl der Stern-Verbindungen
			// erreicht, dann lösche solange den ältesten Eintrag, bis
			// die Anzahl darunter liegt
			try {
				// The limit is MAX_FAV plus the number of starred entries, so stars do not use up
				// the normal capacity. Any exception, such as a missing or non-numeric MAX_FAV,
				// ends the pruning and the entry is stored anyway.
				while (Integer.parseInt((String) Talnolor.config
						.get("MAX_FAV"))
						+ getFixedCount() <= store.size()) {
					dropExpired();
				}
			} catch (Exception e) {
			}

			// Field layout: 0 store time, 1 products, 2 destinations, 3 text filter, 4 via name, 5
			// "1" for departure type, 6 star, 7 "1" for arrival, 8 empty, 9 request time, 10 bike.
			String[] keys = new String[11];

			keys[0] = String.valueOf(new TalnolorDateTime().getMillis());
			keys[1] = aFavorite.getProducts();
			if (aFavorite.getPossibleDestinations() != null
					&& aFavorite.getPossibleDestinations().length != 0) {
				Location2[] temp = aFavorite
						.getPossibleDestinations();
				String[] refs = new String[temp.length];
				for (int i = 0; i < refs.length; i++) {
					// Each destination is written as ref#name and the destinations are joined with
					// "&", for example "r1#North&r2#South". parseFavorite splits them the same
					// way.
					refs[i] = StringUtils
							.join(new String[] {
									aFavorite
											.getPossibleDestinations()[i]
											.getRef(),
									aFavorite
											.getPossibleDestinations()[i]
											.getName() }, "#");
				}
				keys[2] = StringUtils.join(refs, "&");
			} else {
				keys[2] = "";
			}
			keys[3] = aFavorite.getTextFilter() != null ? aFavorite
					.getTextFilter() : "";
			keys[4] = aFavorite.getViaLocation() != null ? aFavorite
					.getViaLocation().getName() : "";
			// Field 5 tells the two record kinds apart; hasTime and parseFavorite both test
			// whether it is empty.
			keys[5] = aFavorite.getType() == 1 ? "1" : "";
			keys[6] = "0";
			keys[7] = aFavorite.isDeparture() ? "0" : "1";
			keys[8] = "";

			TalnolorDateTime reqTime = new TalnolorDateTime();
			// With no request time set, the current time is stored, so field 9 is always present
			// in a new record.
			keys[9] = String.valueOf((aFavorite.getRequestTime() != null ? aFavorite
					.getRequestTime() : reqTime).getMillis());

			keys[10] = aFavorite.isBikeAllowed() ? "1" : "0";

			store.put(key, StringUtils.join(keys));
			lastChange = new TalnolorDateTime().getMillis();
		}
	}

	/**
	 * liefert alle markierten Favoriten als TripRequest
	 */
	public static TripRequest[] getFavorites() {
		// Only connection and departure types are returned, with the same star test as isBefore:
		// any value other than "0".
		RecordStoreCache store = RecordStoreCache.open("favoritenlist1");
		Vector<TripRequest> marked = new Vector<TripRequest>();

		for (Enumeration keys = store.keys(); keys.hasMoreElements();) {
			String mKey = (String) keys.nextElement();
			TripRequest mReq = parseFavorite(mKey);
			if (mReq != null
					&& (mReq.getType() == 0 || mReq.getType() == 1)) {
				String wField0 = getField(mKey, 6);
				boolean markNow = (wField0 != null && !wField0
						.equals("0"));
				if (markNow) {
					marked.addElement(mReq);
				}
			}
		}

		// wandeln in ein TripRequest-Array um
		TripRequest[] favs = new TripRequest[marked.size()];
		marked.copyInto(favs);
		return favs;
	}

	/**
	 * aktualisiert den Eintrag, wenn die Verbindung erneut gesucht wurde, nur
	 * wenn Eintrag bereits vorhanden ist: Zeitstempel[0], Richtung und
	 * Anfragezeit
	 */
	public synchronized static void updateFavorite(
			TripRequest aFavorite) {
		// erstelle den key für den eintrag
		String key = makeKey(aFavorite.getStartLocation(),
				aFavorite.getTargetLocation());

		// Only updates when the stored record parses to a request with the same hash key, so an
		// entry with the same names but other settings is left unchanged.
		if (key != null
				&& aFavorite
						.getHashKey()
						.equals(
								FavoritesMenu
										.parseFavorite(key)
										.getHashKey())) {

			boolean isDep = aFavorite.isDeparture();

			RecordStoreCache store = RecordStoreCache.open("favoritenlist1");
			String currentValue = store.getString(key);
			String[] parts = StringUtils.split(currentValue);

			parts[0] = String.valueOf(new TalnolorDateTime()
					.getMillis());

			parts[7] = isDep ? "0" : "1";

			// write request time if set, otherwise now
			TalnolorDateTime reqTime = new TalnolorDateTime();
			if (aFavorite.getRequestTime() != null) {

				reqTime = aFavorite.getRequestTime();
			}
			// Older records with ten or fewer fields keep their length and get no request time.
			if (parts.length > 9) {
				parts[9] = String.valueOf(reqTime.getMillis());
			}

			store.put(key, StringUtils.join(parts));
			lastChange = new TalnolorDateTime().getMillis();
		}
	}

	/**
	 * Gibt die Anzahl der fest markierten Verbindungen zurück
	 */
	public synchronized static int getFixedCount() {
		// A counter of starred entries kept apart from the records; a missing value counts as 0.
		RecordStoreCache store = RecordStoreCache.open("relsettings");
		return (store.getString("fixfav") != null) ? Integer
				.parseInt(store.getString("fixfav")) : 0;
	}

	/**
	 * Setzt die Anzahl der fest markierten Verbindungen
	 */
	private synchronized static void setFixedCount(int newValue) {
		RecordStoreCache store = RecordStoreCache
				.open("relsettings");
		store.put("fixfav", String.valueOf(newValue));
		lastChange = new TalnolorDateTime().getMillis();
	}

	/**
	 * Gibt an, wie die Liste zurzeit sortiert ist
	 */
	private static final int SORT_BY_TIME = 0;
	/**
	 * Values 1 and 2 match the numbers that onSelected passes to setSortOrder for the start and
	 * target commands.
	 */
	private static final int SORT_BY_LOCATION = 1;
	private static final int SORT_BY_NAME = 2;
	/**
	 * Read by addEntry, isBefore, filter and the Back handling; the constructor sets it from
	 * getSortMode.
	 */
	private int sortOrder;

	private synchronized int getSortMode() {
		return SORT_BY_TIME;
	}

	/**
	 * Setzt die Sortierreihenfolge
	 */
	private static synchronized void setSortOrder(int newOrder) {
		// Stored in "relsettings" and bumps lastChange so that open lists reload.
		RecordStoreCache store = RecordStoreCache.open("relsettings");
		store.put("sortorder", String.valueOf(newOrder));
		lastChange = new TalnolorDateTime().getMillis();
	}

	/**
	 * Ermittelt, welches Element das älteste ist
	 */
	private synchronized static long getOldest() {
		RecordStoreCache store = RecordStoreCache.open("relsettings");
		// The age threshold for dropExpired; it defaults to 0 when never set.
		return (store.getString("oldestFav") != null) ? Long
				.parseLong(store.getString("oldestFav")) : 0;
	}

	/**
	 * Setze das Element, welches das älteste ist
	 */
	private synchronized static void setOldest(long newOldest) {
		RecordStoreCache store = RecordStoreCache.open("relsettings");
		store.put("oldestFav", String.valueOf(newOldest));
		lastChange = new TalnolorDateTime().getMillis();
	}

	/** Filtert die Liste nach dem Suchtext */
	private void filter(String searchEntry) {

		// Suche nach Einträgen, die dem Suchstring besonders ähnlich sind

		Vector<ItemRow> newView = new Vector<ItemRow>();

		// Vector, in dem die weniger intensiv passenden Einträge gehalten werden
		Vector<ItemRow> storeView = new Vector<ItemRow>();
		// Tokens are used for the looser second match, where every token must occur somewhere in
		// the subtitle.
		String[] tokens = StringUtils.split(searchEntry, " ");

		for (int i = 0; i < items.length; i++) {

			ItemRow currentItem = items[i];

			// Rows without a subtitle, such as the legend and hints, are never filtered out; the
			// sync row stays first and the others go after the matches.
			if (currentItem.getSubtitle() == null) {
				if (currentItem == syncItem) {
					newView.addElement(currentItem);
				} else {
					storeView.addElement(currentItem);
				}
			} else {

				// An empty search keeps every row with a subtitle. Otherwise rows whose subtitle
				// starts with the text come before rows that contain all the tokens. For example,
				// "HAMBURG BERLIN" is a prefix match for "ham" but only a token match for "ber".
				if (searchEntry.length() == 0) {
					newView.addElement(currentItem);
				} else if (currentItem.getSubtitle().toUpperCase()
						.startsWith(searchEntry.toUpperCase())) {
					newView.addElement(currentItem);
				} else {

					boolean found = true;
					// test, ob alle tokens in dem String vorkommen
					for (int j = 0; j < tokens.length; j++) {
						if (currentItem.getSubtitle()
								.toUpperCase().indexOf(
										tokens[j].toUpperCase()) == -1)
							found = false;
					}
					if (found) {
						storeView.addElement(currentItem);
					}
				}
			}

		}

		// The looser matches and the rows without a subtitle are appended after the strong
		// matches, in their original order.
		for (int i0 = 0; i0 < storeView.size(); i0++) {
			newView.addElement(storeView.elementAt(i0));
		}

		ItemRow[] view = new ItemRow[newView.size()];
		newView.copyInto(view);

		showItems(view);
		selectItem(0);
	}

	/**
	 * löscht einen Favoriten
	 */
	private static synchronized void removeFavorite(String key) {

		// Keeps "fixfav" equal to the number of starred records; every deletion path calls this
		// method.
		String wField = getField(key, 6);
		if (wField != null && (wField.equals("1"))) {

			setFixedCount(getFixedCount() - 1);
		}

		RecordStoreCache store0 = RecordStoreCache.open("favoritenlist1");
		store0.remove(key);
		lastChange = new TalnolorDateTime().getMillis();
	}

	/**
	 * Abfrage, ob die Verbindung gespeichert und markiert ist
	 */
	public synchronized static boolean isMarked(TripRequest request) {
		boolean result = false;

		// erstelle den key für den eintrag
		String key = makeKey(request.getStartLocation(),
				request.getTargetLocation());

		RecordStoreCache store = RecordStoreCache.open("favoritenlist1");

		// The names alone are not enough: the stored request must also have the same hash key as
		// the one asked about.
		if (store.contains(key)
				&& parseFavorite(key).getHashKey().equals(
						request.getHashKey())) {
			String wField = getField(key, 6);
			if (wField != null && (wField.equals("1"))) {
				result = true;
			}
		}

		return result;
	}

	/**
	 * Abfrage, ob die Station in einem markierten Favoriten vorkommt
	 */
	public synchronized static boolean isStationFavorite(
			Location2 station) {
		boolean result = false;
		RecordStoreCache store = RecordStoreCache.open("favoritenlist1");
		if (store.isEmpty()) {
			return result;
		}
		for (Enumeration keys = store.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();

			String[] names = StringUtils.split(key);
			// Matches the name against either end of the key; only starred records count.
			if ((names[0] != null && names[0]
					.equals(station.getName()))
					|| ((names[1] != null) && names[1]
							.equals(station.getName()))) {

				// Wenn ja, dann prüfe, ob es ein Favorit ist
				String wField0 = getField(key, 6);
				if (wField0 != null && (wField0.equals("1"))) {
					result = true;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * entferne alle Verbindungen an einer vorgegebenen Station
	 */
	public synchronized static void removeForStation(
			Location2 station) {
		RecordStoreCache store = RecordStoreCache.open("favoritenlist1");

		for (Enumeration keys = store.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			String[] names = StringUtils.split(key);
			// Removes both starred and unstarred records, through removeFavorite so the counter
			// stays right.
			if ((names[0] != null && names[0]
					.equals(station.getName()))
					|| ((names[1] != null) && names[1]
							.equals(station.getName()))) {
				removeFavorite(key);
			}
		}
	}

	/**
	 * liefert den gespeicherten Favoriten zu Start und Ziel oder null
	 */
	public synchronized static TripRequest findFavorite(
			Location2 startLocation, Location2 targetLocation) {
		// erstelle den key für den eintrag
		String key = makeKey(startLocation, targetLocation);
		RecordStoreCache store = RecordStoreCache.open("favoritenlist1");
		// Returns null when no record exists for the start and target names.
		return !store.contains(key) ? null : parseFavorite(key);
	}

	/**
	 * parse the favorite stored under the key
	 * 
	 * @param key
	 * @return the stored request
	 */
	private synchronized static TripRequest parseFavorite(String key) {
		TalnolorDateTime requestTime = null;
		// Field 9 becomes the request time; without it the request carries a null time.
		String timeString = getField(key, 9);
		if (timeString != null) {
			long requestMillis = Long.parseLong(timeString);
			requestTime = new TalnolorDateTime();
			requestTime.setMillis(requestMillis);
		}

		TripRequest result = null;
		String[] parts = StringUtils.split(key);

		// An empty field 5 means a connection: start, target and optional via come from the key
		// and fields. Otherwise it is a departure request whose second key part is used as text
		// rather than a location.
		if (getField(key, 5).length() == 0) {

			result = new TripRequest(new Location2(parts[0]),
					new Location2(parts[1]), requestTime);
			String via = getField(key, 4);
			if (getField(key, 4).length() != 0) {
				result.setViaLocation(new Location2(via));
			}
			result.setProducts(getField(key, 1));
			String tRead = getField(key, 10);

			if (tRead != null && (tRead.equals("1"))) {
				result.setBikeAllowed(true);
			}

		} else {
			result = new TripRequest(new Location2(parts[0]),
					parts[1], requestTime);
			result.setTextFilter(getField(key, 3));
			result.setType(1);

			String values = getField(key, 2);
			if (values != null) {
				if (values.length() != 0) {
					String[] splitted0 = StringUtils.split(
							values, "&");
					// Stations
					if (splitted0 != null && splitted0.length != 0) {
						Location2[] possibleDest = new Location2[splitted0.length];

						for (int j = 0; j < splitted0.length; j++) {
							// Each ref#name part becomes a location with that ref; the name is set
							// only when both halves are present.
							String[] splitted1 = StringUtils.split(
									splitted0[j], "#");
							Location2 aLoc = new Location2();
							aLoc.setRef(splitted1[0]);
							if (splitted1.length == 2) {
								aLoc.setName(splitted1[1]);
							}
							possibleDest[j] = aLoc;
						}

						result.setPossibleDestinations(possibleDest);
					}
				}
			}
			result.setProducts(getField(key, 1));
		}
		// Only field 7 set to "1" makes an arrival request; missing or other values give a
		// departure.
		String wField0 = getField(key, 7);
		boolean isDep = true;
		if (wField0 != null && (wField0.equals("1"))) {
			isDep = false;
		}

		result.setDeparture(isDep);

		return result;
	}

	/**
	 * Resolves Locations by matching them with StationStore
	 * 
	 * @param request the request whose locations are resolved
	 */
	public static void resolveStations(TripRequest request) {
		// Each location is swapped for the StationStore match by name. Unmatched ones stay and are
		// flagged active.
		Location2 loc = StationStore.findStation(request
				.getStartLocation().getName());

		if (loc == null) {
			// Unknown Loc
			request.getStartLocation().setActive(true);
		} else {
			request.setStartLocation(loc);
		}

		// Departure requests only resolve the start; connections also resolve the target and the
		// optional via.
		if (request.getType() == 0) {
			loc = StationStore.findStation(request
					.getTargetLocation().getName());

			if (loc == null) {
				// Unknown Loc
				request.getTargetLocation().setActive(true);
			} else {
				request.setTargetLocation(loc);
			}
			if (request.getViaLocation() != null) {

				loc = StationStore.findStation(request
						.getViaLocation().getName());
				if (loc == null) {
					// Unknown Loc
					request.getViaLocation().setActive(true);
				} else {
					request.setViaLocation(loc);
				}
			}
		}
	}

	private static Location2 resolveStation(Location2 loc) {
		// The single-location form used by the shortcut pickers: it returns the match, or the
		// original location flagged active.
		Location2 found = StationStore.findStation(loc.getName());
		if (found == null) {
			// Unknown Loc
			loc.setActive(true);
			return loc;
		}
		return found;
	}

	private void openConnection(String selectedKey, boolean isP2W) {

		TripRequest aFavorite = parseFavorite(selectedKey);

		// P2W is only offered for refreshable requests; otherwise an error dialog is shown and
		// nothing is opened.
		if (isP2W && !aFavorite.isRefreshable()) {
			AppHelper.showScreen(new MessageDialog(
					Localizer.getText("CAP_ERROR"), Localizer
							.getText("P2W_NOT_POSSIBLE"), this, 0));
			return;
		}

		resolveStations(aFavorite);

		// log opening marked connection
		if (!isP2W && "1".equals(getField(selectedKey, 6))) {
			// Opening a starred entry normally is counted once; P2W openings are not counted.
			WebBugTracker.sendWebBug(6);
		}

		// Normal openings fill the matching form, connection or departure. In the starred view the
		// form replaces the current page and the search starts at once for now, and connections
		// are forced to departure.
		if (aFavorite.getType() == 0) {
			if (!isP2W) {
				ConnectionRequestScreen mRequestScreen = new ConnectionRequestScreen();
				if (listKind == 2) {
					aFavorite.setRequestTime(new TalnolorDateTime());
					aFavorite.setDeparture(true);

					mRequestScreen.applyConnection(aFavorite);
					AppHelper
							.replacePage(
									mRequestScreen,
									null,
									"connection",
									12);
					Talnolor.openTrip(aFavorite, mRequestScreen);
					return;
				}
				mRequestScreen.applyConnection(aFavorite);
				AppHelper
						.pushPageWithKey(
								mRequestScreen,
								null,
								"connection",
								12);
				return;
			}
		} else if (!isP2W) {
			DepartureRequestForm mRequestScreen = new DepartureRequestForm(
					null);

			if (listKind == 2) {
				aFavorite.setRequestTime(new TalnolorDateTime());

				mRequestScreen.applyRequest(aFavorite);
				AppHelper
						.replacePage(
								mRequestScreen,
								null,
								"departure",
								12);
				Talnolor.openTrip(aFavorite, mRequestScreen);
				return;
			}
			mRequestScreen.applyRequest(aFavorite);
			AppHelper
					.pushPageWithKey(
							mRequestScreen,
							null,
							"departure",
							12);
			return;
		}

		// Only P2W openings get here: stored relations and the sync request for the pair are
		// removed before the trip is opened with server type 1.
		if (isP2W) {
			// gespeicherte Relation und Sync-Eintrag entfernen
			RelationList.deleteMatchingRelations(aFavorite
					.getStartLocation(), aFavorite
					.getTargetLocation(), null);
			SyncController.removeRequest(aFavorite
					.getStartLocation(), aFavorite
					.getTargetLocation());
			aFavorite.setServerType(1);
		}
		// Results of the P2W search are reported back to this screen.
		Talnolor.openTrip(aFavorite, this);
	}

	/**
	 * erstelle den key aus den beiden locations
	 */
	private synchronized static String makeKey(Location2 location0,
			Location2 location1) {
		// The store key is just the two names joined, so two requests with equal names share one
		// record.
		String[] keyList = new String[] { location0.getName(),
				location1.getName() };

		return StringUtils.join(keyList);
	}

	/**
	 * bekomme bestimmte felder aus einem key
	 */
	private synchronized static String getField(String key,
			int index) {
		RecordStoreCache store0 = RecordStoreCache.open("favoritenlist1");
		String aRecordBlob = store0.getString(key);

		String[] keys = StringUtils.split(aRecordBlob);
		// Gives null when the record cannot be split or has no field at that index, which callers
		// treat as not set.
		return keys != null && index < keys.length ? keys[index] : null;
	}

	/**
	 * lösche alle Favoriten
	 */
	private void clearAll() {
		RecordStoreCache store = RecordStoreCache.open("favoritenlist1");
		for (Enumeration e = store.keys(); e.hasMoreElements();) {
			removeFavorite((String) e.nextElement());
		}
		// Each removeFavorite already lowered the counter; setting it to 0 afterwards covers any
		// drift.
		setFixedCount(0);
	}

	/**
	 * Antwort auf die Löschabfragen
	 */
	@Override
	public void onRefresh(boolean goon, int message) {

		if (goon) {

			// message: 1 = Eintrag löschen, 2 = alle löschen
			switch (message) {
			// Message 1 comes from the single-delete question and 2 from delete-all; both reuse
			// the message as loadMode and rebuild in the background.
			case 1:
			case 2:
				loadMode = message;
				// The list is emptied and locked before the thread starts, so no stale row can be
				// chosen during the delete.
				initialLoad = true;
				showItem(new ItemRow(Localizer.getText("AW_MOMENT")));
				showItems(null);
				invalidateOnUiThread();
				AppHelper.pushPageDefault(this, this, 9);
				new Thread(this).start();
				break;
			default:
				break;
			}
		} else {
			// On cancel the page is shown again without any change.
			AppHelper.pushPageDefault(this, this, 9);
		}
	}

	/**
	 * Zeigt die Information zu der aktuellen Relation an
	 */
	private void showRelationInfo(String selectedEntry0) {
		// ohne Eintrag keine Info
		if (selectedEntry0 != null && selectedEntry0.length() != 0) {

			TripRequest aRequest = parseFavorite(selectedEntry0);

			String infotext = "";

			try {
				// Any failure while loading or reading the relation file shows the "no plan" error
				// instead. The size line uses integer division, so 5000 bytes shows as 4KB.
				byte[] buffer = RelationList.loadRelationBytes(
						aRequest.getStartLocation(), aRequest
								.getTargetLocation(), null);

				ResourceReader resource = new ResourceReader(buffer);

				String startName = aRequest.getStartLocation()
						.getName();
				String destName = aRequest.getTargetLocation()
						.getName();

				infotext += startName
						+ (aRequest.getType() == 0 ? " -> "
								: " ") + destName + "\n" + "\n";

				// Name der Relation
				infotext += resource.getSummary().replace('\n', ' ');
				infotext += "\n\n";

				// Erstelllungsdatum
				int gDate = resource.getCount();
				infotext += Localizer.getText("RL_INFO_ERST.AM") + "\n";
				infotext += Localizer.formatDate(Localizer
						.dayNumberToDate(gDate))
						+ "\n\n";

				infotext += Localizer.getText("RL_INFO_PLANKEN") + "\n";
				infotext += resource.getShortCode() + "\n\n";

				// File Größe
				infotext += buffer.length / 1024 + "KB\n\n";

				// Anzahl der Verbindungen
				infotext += Localizer.getText("RL_INFO_ANZVERB") + "\n";
				infotext += resource.getEntryCount();

				AppHelper
						.showScreen(new MessageDialog(
								Localizer
										.getText("CAP_INFO"),
								infotext, this,
								0));
			} catch (Throwable t) {
				AppHelper.showScreen(new MessageDialog(
						Localizer.getText("CAP_ERROR"), Localizer
								.getText("RL_NOPLAN"), this,
						0));
			}
		}
	}

	@Override
	public void run() {
		// In mode -2 without a callback nothing is loaded; only a hint dialog is shown.
		if (mode == -2 && callback == null) {
			// Error

			AppHelper.showScreen(new MessageDialog(Localizer
					.getText("CAP_HINT"), Localizer
					.getText("WIDGET_OLDVERSION"), this,
					2));

		} else {

			switch (loadMode) {
			case 1: // doDelete
				// A single delete also removes the stored relations for the pair before the
				// favorite itself, then rebuilds the list.
				if (selectedEntry != null) {
					TripRequest tRequest = parseFavorite(selectedEntry);
					RelationList.deleteMatchingRelations(
							tRequest.getStartLocation(), tRequest
									.getTargetLocation(), null);
					removeFavorite(selectedEntry);
					selectedEntry = null;
					buildList();
				}
				break;
			case 2: // clearAll
				clearAll();
				buildList();
				break;
			case 3: // doLoad
				buildList();
				break;
			case 4: // Erstellungsinfo
				showRelationInfo(selectedEntry);
				selectedEntry = null;
				break;
			default:
				break;
			}
		}
	}

	/**
	 * true, wenn der Eintrag in Feld 5 gesetzt ist
	 */
	private static synchronized boolean hasTime(String acKey) {
		// True for departure-type records. For a key without a record, getField returns null and
		// length() is called on it.
		return getField(acKey, 5).length() != 0;
	}

	/**
	 * drop unmarked favourites which are too old
	 */
	private static synchronized void dropExpired() {
		RecordStoreCache lStore = RecordStoreCache.open("favoritenlist1");
		// Removes each unstarred record whose time is at or before the stored threshold, then
		// moves the threshold to the oldest unstarred record left. For example, with threshold
		// 1000 and records at 1500 and 2000, the first call removes none and sets 1500, and the
		// next call removes 1500.
		long maxAge = getOldest();
		long oldest = new TalnolorDateTime().getMillis();

		if (lStore.isEmpty()) {
			setOldest(oldest);
			return;
		}

		for (Enumeration keys = lStore.keys(); keys.hasMoreElements();) {

			String key = (String) keys.nextElement();

			String wField0 = getField(key, 6);
			if (wField0 == null || (!wField0.equals("1"))) {
				long lastTime0 = Long
						.parseLong(getField(key, 0));

				// Starred records are never removed here and never lower the threshold.
				if (!(maxAge < lastTime0)) {
					removeFavorite(key);
				} else if (oldest > lastTime0) {
					oldest = lastTime0;
				}
			}
		}

		// With no unstarred records left, the threshold becomes the current time.
		setOldest(oldest);
	}

	/**
	 * returns true if the station occurs in any stored favorite
	 */
	public static synchronized boolean containsStation(Location2 station) {
		RecordStoreCache store = RecordStoreCache.open("favoritenlist1");
		// Unlike isStationFavorite, any stored record counts, starred or not.
		for (Enumeration e = store.keys(); e.hasMoreElements();) {
			String keys[] = StringUtils.split((String) e.nextElement());
			if ((keys[0] != null && keys[0].equals(station.getName()))
					|| (keys[1] != null && keys[1].equals(station
							.getName()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sends a combined Request for History Sync
	 */
	private void openCombined() {
		Vector<TripRequest> requests = new Vector<TripRequest>();

		RecordStoreCache store = RecordStoreCache.open("favoritenlist1");

		if (!store.isEmpty()) {
			for (Enumeration e = store.keys(); e.hasMoreElements();) {

				String nextKey = (String) e.nextElement();
				TripRequest nextTrip = parseFavorite(nextKey);

				// The mode decides which record types join the combined request; each chosen
				// request gets its names resolved like in resolveStations.
				if (mode == 0
						|| (mode == 1 && nextTrip.getType() == 0)
						|| (mode == 2 && nextTrip.getType() == 1)) {

					Location2 tLoc = nextTrip.getStartLocation();
					// Stationsname mit Referenz ersetzen
					tLoc = StationStore.findStation(tLoc.getName());
					if (tLoc == null) {
						// Unknown Loc
						nextTrip.getStartLocation().setActive(
								true);
					} else {
						nextTrip.setStartLocation(tLoc);
					}

					tLoc = nextTrip.getTargetLocation();
					tLoc = StationStore.findStation(tLoc.getName());
					if (tLoc == null) {
						// Unknown Loc
						nextTrip.getTargetLocation()
								.setActive(true);
					} else {
						nextTrip.setTargetLocation(tLoc);
					}

					if (nextTrip.getViaLocation() != null) {
						tLoc = nextTrip.getViaLocation();
						tLoc = StationStore.findStation(tLoc
								.getName());
						if (tLoc == null) {
							// Unknown Loc
							nextTrip.getViaLocation().setActive(
									true);
						} else {
							nextTrip.setViaLocation(tLoc);
						}
					}

					requests.addElement(nextTrip);

				}
			}
		}

		new de.talnolor.main.ConnectionRequest(requests, this, -20, 1);

	}

	/**
	 * reagiert auf die Auswahl in einem Dialog
	 */
	@Override
	public void onSelect(int command) {
		// 0 shows this page again, 1 opens an empty connection form, and 2 shuts the application
		// down.
		switch (command) {
		case 0:
			AppHelper.pushPageDefault(this, this, 9);
			break;
		case 1:
			AppHelper.pushPageWithKey(
					new ConnectionRequestScreen(), null,
					"connection", 12);
			break;
		case 2:
			Talnolor.instance.onShutdown(true);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean confirm(int command, String aReason) {
		// Always refuses the confirmation, whatever the command.
		return false;
	}

}
