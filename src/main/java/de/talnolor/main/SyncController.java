/*
 * Keeps a persistent list of saved connection requests and syncs them with a server. Each request
 * lives in four record-store caches keyed by "from->to": the main map holds "millis url", two maps
 * hold the endpoint names, and the dummy map marks names that are not resolvable stations. The
 * screen lists these entries, and the sync command runs runSync on the progress dialog's thread.
 * runSync asks fetchStatus for each key, and fetchStatus does two HTTP fetches and stores the
 * resulting relation. Each change to the stored requests updates the static lastModified stamp,
 * which restartTimer exposes.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.ui.RecordStoreCache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

// ///////////////////////////////////////////////////////////////
// //	*** SYNCH ***
// ///////////////////////////////////////////////////////////////
public class SyncController extends ContentScreen implements SelectionListener, RequestListener,
		Runnable {

	private static String syncKey = Localizer.getText("MYHAFAS_SYNC");
	private Choice syncCommand = new Choice(Localizer.getText("CMD_SYNC"),
			Choice.DEFAULT_ICON, 2);
	private Choice deleteCommand = new Choice(Localizer.getText("CMD_DELETE"),
			Talnolor.DELETE_ICON, 2);
	private Choice deleteAllCommand = new Choice(
			Localizer.getText("CMD_DELETEALL"), Choice.DEFAULT_ICON, 2);
	/**
	 * Set to the progress dialog created in onSelected; run() reads it, so it must be assigned
	 * before the dialog starts this runnable.
	 */
	private TextInputListener syncTask = null;
	/**
	 * Non-null only while the list is empty; onSelected compares the selected row against it by
	 * identity to open a new connection request.
	 */
	private ItemRow createConnItem = null;
	/**
	 * Millisecond time of the last change to any stored request, as returned by restartTimer; it
	 * stays 1 until the first change.
	 */
	private static long lastModified = 1;
	private BasePanel screen;

	/**
	 * Registers icons for two commands and adds all five commands with this as listener. It then
	 * builds the list, which drops unresolvable requests first, and finally shows a placeholder
	 * row and a logo row.
	 */
	public SyncController(BasePanel screen) {
		AppHelper.dispatchCommand(deleteAllCommand, new MultiImage("options",
				"DELETE"));
		AppHelper.dispatchCommand(syncCommand,
				new MultiImage("options", "REFRESH"));
		
		
		this.screen = screen;
		addItem(okCommand);
		addItem(backCommand);
		addItem(syncCommand);
		addItem(deleteCommand);
		addItem(deleteAllCommand);
		setListener(this);
		rebuildList();
		ItemRow temp2;
		ItemRow temp = new ItemRow(Localizer.getText("LIST_INIT"));
		showCurrentItem(temp);
		temp2 = new ItemRow(new MultiImage(Talnolor.logoImage),
				Localizer.getText("REQ_SYNC"));
		showItem(temp2);
	}

	// Tables //////////////////////////////////////////////////////
	private static RecordStoreCache requestMap() {
		return RecordStoreCache.open("hafasrequestmap");
	}

	private static RecordStoreCache requestMapFrom() {
		return RecordStoreCache.open("hafasrequestmapfrom");
	}

	private static RecordStoreCache requestMapTo() {
		return RecordStoreCache.open("hafasrequestmapto");
	}

	private static RecordStoreCache requestMapDummy() {
		return RecordStoreCache.open("hafasrequestmapdummy");
	}
	
	/**
	 * Keys are collected first and removed in a second loop, so the caches are not changed while
	 * their key enumeration is still running. A lookup that throws leaves delete false, so that
	 * request is removed too. Endpoints marked in the dummy map skip the station lookup and count
	 * as found.
	 */
	public void refreshView(){
		Vector vec = new Vector();
		Enumeration e = requestMap().keys();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			// requests whose stations can no longer be resolved are removed
			boolean delete = false;
			try {
				boolean found = true;
				if (requestMapDummy().getString(requestMapFrom().getString(key)) == null)
					found &= StationStore.findStation(requestMapFrom()
							.getString(key)) != null;
				if (requestMapDummy().getString(requestMapTo().getString(key)) == null)
					found &= StationStore.findStation(requestMapTo().getString(
							key)) != null;
				delete = found;
			} catch (Throwable T) {
			}
			if (!delete)
				vec.addElement(key);
		}
		e = vec.elements();
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			requestMap().remove(key);
			requestMapFrom().remove(key);
			requestMapTo().remove(key);
			requestMapDummy().remove(key);
			lastModified = new TalnolorDateTime().getMillis();
		}
	}
	
	/**
	 * Row styles depend on position, e.g. with three entries the styles are TOP, MEMBER, LAST, and
	 * with exactly one it is BUTTON. count also advances for values without a space, so such
	 * skipped entries still take up a position.
	 */
	private void rebuildList() {
		refreshView();
		Vector vec = new Vector();
		Enumeration e = requestMap().keys();
		int count = 0;
		while (e.hasMoreElements()) {
			String key = (String) e.nextElement();
			String val = requestMap().getString(key);
			int x = val.indexOf(' ');
			// Values are "millis url"; an entry without a space, or whose space is at index 0,
			// gets no row.
			if (x > 0) {
				String sStamp = val.substring(0, x);
				TalnolorDateTime stamp = new TalnolorDateTime();
				stamp.setMillis(Long.parseLong(sStamp));
				String text = stamp.toDisplayString() + ": ";

				ItemRow item = new ItemRow(text);
				item.setTag(key);
				item.setSubtitle(key);
				if (requestMap().size() == 1)
					item.setStyle("TA_LIST_BUTTON");
				else if (count == 0)
					item.setStyle("TA_LIST_TOP");
				else if (count == requestMap().size() - 1)
					item.setStyle("TA_LIST_LAST");
				else
					item.setStyle("TA_LIST_MEMBER");
				vec.addElement(item);
			}
			count++;

		}
		// An empty list shows a placeholder, a separator and the create-connection button; rows
		// tagged "no select" carry no request key.
		if (vec.size() == 0) {
			ItemRow item = new ItemRow(Localizer.getText("LIST_INIT"));
			item.setTag("no select");
			vec.addElement(item);

			ItemRow temp = new ItemRow("");
			temp.setTag("no select");
			temp.setStyle("TA_SEPARATOR");
			vec.addElement(temp);
			createConnItem = new ItemRow(Localizer.getText("CREATE_NEW_CONN"));
			createConnItem.setStyle("TA_BUTTON_TYPE2");
			vec.addElement(createConnItem);
		} else {
			createConnItem = null;
			
			// Info-Text
			ItemRow temp = new ItemRow(Localizer.getText("SYNC_KLICK"));
			temp.setStyle("TA_LIST_INFO");
			temp.setTag("no select");
			temp.setMultiLine(true);
			vec.addElement(temp);
		}
		ItemRow[] items = new ItemRow[vec.size()];
		vec.copyInto(items);
		showItems(items);
	}

	// Request
	static public void putRequest(TalnolorDateTime t, String from, String to,
			String sUrl, boolean station1, boolean station2) {
		String key = from + "->" + to;
		requestMap().put(key, t.getMillis() + " " + sUrl);
		requestMapFrom().put(key, from);
		requestMapTo().put(key, to);
		if (!station1)
			requestMapDummy().put(from, "dummy");
		else
			requestMapDummy().remove(from);
		if (!station2)
			requestMapDummy().put(to, "dummy");
		else
			requestMapDummy().remove(to);
		lastModified = new TalnolorDateTime().getMillis();
	}

	/**
	 * Treats both endpoints as real stations.
	 */
	static public void putRequest(TalnolorDateTime t, String from, String to,
			String sUrl) {
		putRequest(t, from, to, sUrl, true, true);
	}

	@Override
	public void onSelected(Choice c, BasePanel panel) {
		if (c == backCommand) {
			AppHelper.pushPageDefault(screen, null, 9);
			return;
		}

		// The create-connection row is checked before the generic ok branch, because ok otherwise
		// starts a sync.
		if (c == okCommand && getSelectedItem() == createConnItem) {
			AppHelper.pushPageWithKey(new ConnectionRequestScreen(), null, "connection",
					12);
			return;
		}

		if (c == syncCommand || c == okCommand) {
			// The dialog gets this both as listener and as runnable, and run() later drives the
			// sync through it.
			syncTask = new ProgressRequestDialog(Localizer
					.getText("SYNC_ASK_SYNC"), this, this,
					0);
			AppHelper.showScreen((ProgressRequestDialog) syncTask);
			return;
		}
		if (c == deleteCommand) {
			ItemRow selected = getSelectedItem();
			if ((selected != null) && (selected.getTag() != null)) {
				requestMap().remove(selected.getTag());
				requestMapFrom().remove(selected.getTag());
				requestMapTo().remove(selected.getTag());
				requestMapDummy().remove(selected.getTag());
				rebuildList();
				lastModified = new TalnolorDateTime().getMillis();
			}
		}
		if (c == deleteAllCommand) {
			requestMap().clear();
			requestMapFrom().clear();
			requestMapTo().clear();
			requestMapDummy().clear();
			rebuildList();
			lastModified = new TalnolorDateTime().getMillis();
		}
	}

	@Override
	public void run() {
		runSync(syncTask, screen, null, null);
	}

	/**
	 * Returns true only when the result text was written into sb. Every other exit returns false,
	 * and the result is either shown in a dialog or dropped on cancellation. With only == null
	 * every stored key is synced; otherwise only the key built from the trip's start and target
	 * names, if stored. Any network or other exception stops the whole loop after showing an error
	 * dialog.
	 */
	public static boolean runSync(TextInputListener syncTask, BasePanel screen,
			TripRequest only, StringBuffer sb) {
		// isEnabled() is checked before and after each progress step; a true result ends the sync
		// with no message.
		if (syncTask.isEnabled())
			return false;
		syncTask.setSelection(2);
		if (syncTask.isEnabled()) {
			return false;
		}
		// With an UPDATE_JAD config entry, a failed update check aborts the sync.
		if (Talnolor.config.containsKey("UPDATE_JAD")
				&& !Talnolor.checkJadUpdate(syncTask)) {
			return false;
		}

		String[] act;
		if (only == null) {
			act = new String[requestMap().size()];
			Enumeration e = requestMap().keys();
			int count = 0;
			while (e.hasMoreElements()) {
				act[count] = (String) e.nextElement();
				count++;
			}
		} else {
			String key = only.getStartLocation().getName() + "->"
					+ only.getTargetLocation().getName();
			if (requestMap().contains(key)) {
				act = new String[] { key };
			} else {
				act = new String[0];
			}
		}

		String list = "";

		int id = 7;
		String status = "";
		String errDetail = "";
		syncTask.setSelection(act.length);
		for (int i = 0; i < act.length; i++) {
			syncTask.setMode(i);
			String key = act[i];

			try {
				if (syncTask.isEnabled()) {
					return false;
				}
				errDetail = fetchStatus(key, syncTask);
			} catch (NetworkException ex) {
				if (syncTask.isEnabled()) {
					return false;
				}
				AppHelper.showScreen(ex.buildErrorDialog(new RequestCallback(screen,
						null, 9), 0));
				return false;
			} catch (Exception ex1) {
				if (syncTask.isEnabled()) {
					return false;
				}
				AppHelper.showScreen(new MessageDialog(Localizer
						.getText("CAP_ERROR"), ex1.toString(),
						new RequestCallback(screen, null,
								9),
						0));
				return false;
			}

			// An empty status is the cancellation result of fetchStatus.
			if (errDetail.length() == 0) {
				return false;
			}
			// the status string starts with the numeric result code
			int x = errDetail.indexOf(' ');
			if (x > 0) {
				id = Integer.parseInt(errDetail.substring(0, x));
				errDetail = errDetail.substring(x + 1);
			} else {
				id = 0;
			}
			boolean delete;
			// Codes 1 and 7 keep the request for a later sync. Every other code, including
			// success, removes it.
			if (id == 1) {
				status = Localizer.getText("CAP_INFO");
				delete = false;
			} else if (id == 7) {
				status = Localizer.getText("SYNC_CAP_NOT_READY");
				delete = false;
			} else if (id == 8) {
				status = Localizer.getText("SYNC_CAP_DOWNLOAD_ERROR");
				delete = true;
			} else if (id == 9) {
				status = Localizer.getText("SYNC_CAP_RMS_ERR");
				delete = true;
			} else if (id == 11) {
				status = Localizer.getText("SYNC_TOOMUCH_ERR");
				delete = true;
			} else if (id == 0) {
				status = Localizer.getText("SYNC_CAP_SUCCESS");
				String r1 = requestMapFrom().getString(key);
				String r2 = requestMapTo().getString(key);
				boolean backvisit = true;
				if (requestMapDummy().getString(r1) != null)
					backvisit &= false;
				if (requestMapDummy().getString(r2) != null)
					backvisit &= false;
				errDetail = "";
				delete = backvisit || true;
			} else if (id == 10) {
				status = Localizer.getText("SYNC_CAP_SRV_ERR");
				delete = true;
			} else {
				status = "Error Code " + id;
				delete = true;
			}
			if (delete) {
				requestMap().remove(key);
				requestMapFrom().remove(key);
				requestMapTo().remove(key);
				requestMapDummy().remove(key);
				lastModified = new TalnolorDateTime().getMillis();
			}
			list += key + ": " + status + " " + errDetail + "\n\n";
		}
		syncTask.reset();

		syncTask.reset();

		// After a full sync from the screen that leaves requests behind, the dialog returns to a
		// freshly built list instead of the old screen.
		if (only == null && sb == null && !requestMap().isEmpty()) {
			screen = new SyncController(screen);
		}

		// A single request reports just its status and detail; several get a summary header plus
		// one block per key.
		if (act.length == 1)
			errDetail = status + " " + errDetail;
		else
			errDetail = Localizer.getText("SYNC_CAP_SUMMARY") + "\n\n" + list;
		if (sb != null) {
			sb.setLength(0);
			sb.append(errDetail);
			return true;
		} else {
			int style = 0;
			AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_INFO"), errDetail,
					new RequestCallback(screen, null, 9), style));
			return false;
		}
	}

	/**
	 * @param key
	 * @param syncTask
	 * @return the result code followed by a space and the detail text, or an
	 *         empty string if the task was cancelled
	 */
	protected static String fetchStatus(String key, TextInputListener syncTask) throws NetworkException {
		int result = 7;
		int id = 0;
		String errDetail;
		String sUrl;
		boolean abort = false;
		String xml = requestMap().getString(key);
		errDetail = "";
		int x = xml.indexOf(' ');
		byte[] response = null;
		// The stored value has no URL part, so no fetch is attempted.
		if (x < 0) {
			id = 2;
			abort = true;
		}
		Hashtable prop = null;
		if (!abort) {
			syncTask.setSelection(3);
			sUrl = xml.substring(x + 1, xml.length());

			try {
				response = HttpLoader.fetch(sUrl, syncTask);
			} catch (OutOfMemoryError e) {
				String error = e.getMessage();
				syncTask.reset();
				return "11 " + error;
			}

			syncTask.setSelection(1);
			prop = StringUtils.parseProperties(response);
			if (prop == null) {
				errDetail = Localizer.getText("SYNC_NORESP");
				id = 3;
				abort = true;
			} else if (prop.containsKey("time")) {
				TalnolorDateTime d = ConnectionRequest.parseTimeOffset((String) prop
						.get("time"));
				errDetail = Localizer.getText("SYNC_NOTYET") + " "
						+ d.toDisplayString();
				requestMap().put(key, d.getMillis() + " " + sUrl);
				lastModified = new TalnolorDateTime().getMillis();
				id = 7;
				abort = true;
			} else if (prop.containsKey("error")) {
				int errorCode = Integer.parseInt(((String) prop.get("error"))
						.trim());
				if (errorCode != 0) {
					id = 10;
					errDetail = Localizer.getText("TALNOLOR_SERVER_ERROR_"
							+ errorCode);
					abort = true;
				} else {
					errDetail = "";
				}
			} else if (prop.containsKey("error") && prop.containsKey("url")) {
				errDetail = "";
			} else {
				errDetail = Localizer.getText("SYNC_INVALID");
				id = 4;
				abort = true;
			}
		}
		if (syncTask.isEnabled())
			return "";
		byte[] resp2 = null;
		if (!abort) {
			String sUrl2 = (String) prop.get("url");
			try {
				resp2 = HttpLoader.fetch(sUrl2, syncTask);
			} catch (OutOfMemoryError e) {
				String error = e.getMessage();
				syncTask.reset();
				return "11 " + error;
			}
			if (syncTask.isEnabled())
				return "";
			syncTask.setSelection(2);
			if (resp2 == null) {
				errDetail = Localizer.getText("SYNC_NODATA");
				abort = true;
				id = 6;
			}
		}

		// In the "time" case result keeps its initial 7, so the caller keeps the request.
		if (abort) {
			if (prop != null && prop.containsKey("time")) {
				String sUrl2 = xml.substring(x + 1, xml.length());
				TalnolorDateTime d = ConnectionRequest.parseTimeOffset((String) prop
						.get("time"));
				errDetail = Localizer.getText("SYNC_NOTYET") + " "
						+ d.toDisplayString();
				requestMap().put(key, d.getMillis() + " " + sUrl2);
				lastModified = new TalnolorDateTime().getMillis();
			} else {
				result = id;
			}
		} else {
			// Dummy endpoints become locations with id "-1" and type 99, and real ones are looked
			// up again in StationStore.
			Location2 l1;
			try {
				if (requestMapDummy().getString(
						requestMapFrom().getString(key)) == null) {
					l1 = StationStore.findStation(requestMapFrom()
							.getString(key));
				} else {
					l1 = new Location2(requestMapFrom().getString(key),
							"-1");
					l1.setType(99);
				}
				Location2 l2;
				if (requestMapDummy().getString(
						requestMapTo().getString(key)) == null) {
					l2 = StationStore.findStation(requestMapTo()
							.getString(key));
				} else {
					l2 = new Location2(requestMapTo().getString(key),
							"-1");
					l2.setType(99);
				}
				RelationList.saveRelation(l1, l2, resp2);
				result = id;
			} catch (Throwable T) {
				result = 9;
				errDetail = Localizer.getText("SYNC_CAP_RMS_ERR") + " "
						+ Localizer.getText("SYNC_TOOMUCH_ERR") + " "
						+ T.toString();
				T.printStackTrace();
			}
		}
		syncTask.reset();
		// The returned text always has the form "code detail", e.g. "0 " on success.
		errDetail = result + " " + errDetail;
		return errDetail;
	}

	/**
	 * Uses the same "from->to" key scheme as putRequest.
	 */
	static public boolean hasRequest(String from, String to) {
		String key = from + "->" + to;
		return requestMap().contains(key);
	}

	public static void removeRequest(Location2 r1, Location2 r2) {
		String key = r1.getName() + "->" + r2.getName();
		requestMap().remove(key);
		requestMapFrom().remove(key);
		requestMapTo().remove(key);
		requestMapDummy().remove(key);
		lastModified = new TalnolorDateTime().getMillis();
	}

	public static boolean containsRequest(Location2 r1, Location2 r2) {
		String key = r1.getName() + "->" + r2.getName();
		boolean result = requestMap().contains(key);
		return result;
	}

	/**
	 * Returns the stored time as display text, or an empty string when no request exists or the
	 * value has no space.
	 */
	static public String getRequestTime(String from, String to) {
		String key = from + "->" + to;
		String val = requestMap().getString(key);
		String rueckgabe;
		if (val == null)
			rueckgabe = "";
		else {
			int x = val.indexOf(' ');
			if (x > 0) {
				String sStamp = val.substring(0, x);
				TalnolorDateTime stamp = new TalnolorDateTime();
				stamp.setMillis(Long.parseLong(sStamp));
				rueckgabe = stamp.toDisplayString();
			} else {
				rueckgabe = "";
			}
		}
		return rueckgabe;
	}

	@Override
	public void onSelect(int code) {
		if (code == 0)
			AppHelper.pushPageDefault(this, this, 9);
		else if (code == 1) {
			AppHelper.pushPageDefault(screen, this, 9);
		}
	}

	public static long restartTimer() {
		return lastModified;
	}

	@Override
	public boolean confirm(int id, String errDetail) {
		return false;
	}
}
