package de.talnolor.main;

import android.content.Context;

import de.talnolor.android.PushSubscriptions;
import de.talnolor.ui.ContextHolder;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.ui.AppHelper;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.Colors;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.android.ui.Navigator;
import de.talnolor.ui.WaitPage;
import de.talnolor.ui.RecordStoreCache;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored data lives in the "push" record store. IDLIST is a comma-separated list of ids, and
 * per-id keys look like "<id>.JSON" and "<id>.RP".
 */
public final class PushSubscriptionsScreen extends ContentScreen implements SelectionListener, RequestListener, Runnable {
	/**
	 * This is static so that a refresh requested while another screen is shown runs at the next
	 * onResume().
	 */
	private static boolean refreshPending = false;
	private TextInputListener progress;
	private Choice editCommand = new Choice(Localizer.getText("EDIT"), Talnolor.itemCommandType, 8);
	private Choice deleteCommand = new Choice(Localizer.getText("CMD_DELETE"), Talnolor.itemCommandType, 9);
	private Choice deleteAllCommand = new Choice(Localizer.getText("CMD_DELETEALL"), Choice.TYPE_DEFAULT, 9);
	private Choice refreshCommand = new Choice(Localizer.getText("CMD_CR_UPDATE"), Choice.TYPE_DEFAULT, 7);
	/**
	 * The third column holds the count of new events. Only that column is highlighted.
	 */
	int[] defaultColors = {Colors.NORMAL, Colors.NORMAL, Colors.NORMAL};
	int[] highlightColors = {Colors.NORMAL, Colors.NORMAL, Colors.HIGHLIGHT};
	/**
	 * run() tests the literals 1 and 2, not the action fields, so the values must stay in step.
	 */
	private int action = -1;
	private final int actionRefresh;
	private final int actionDelete;
	private final int actionDeleteAll;
	private String subscriptionId;
	private BasePanel parent;

	public PushSubscriptionsScreen(BasePanel parent) {
		actionRefresh = 0;
		actionDelete = 1;
		actionDeleteAll = 2;
		subscriptionId = "";
		this.parent = parent;
		addItem(okCommand);
		addItem(backCommand);
		addItem(editCommand);
		addItem(deleteCommand);
		addItem(deleteAllCommand);
		AppHelper.dispatchCommand(deleteAllCommand, new MultiImage("options", "DELETE"));
		AppHelper.dispatchCommand(refreshCommand, new MultiImage("options", "REFRESH"));
		setListener(this);
		showItem(new ItemRow(new MultiImage(Talnolor.logoImage), Localizer.getText("PUSH_TITLE")));
		showItems(new ItemRow[] {new ItemRow(Localizer.getText("NO_ABOS"))});
	}

	/**
	 * Marks the list as outdated and reloads it at once if it is the screen on display.
	 */
	public static void requestRefresh(String message) {
		refreshPending = true;
		// Failures while finding the current screen are ignored. The pending flag still triggers
		// the reload later.
		try {
			BasePanel current = Navigator.forActivity(Talnolor.instance).getCurrentPage();
			if (current instanceof PushSubscriptionsScreen) {
				((PushSubscriptionsScreen) current).refresh("");
			}
		} catch (Exception e) {
		}
	}

	private void fillList() {
		RecordStoreCache rs = RecordStoreCache.open("push");
		String idList = rs.getString("IDLIST");
		String[] ids;
		if (idList != null && !idList.equals("")) {
			ids = StringUtils.split(idList, ",");
		} else {
			ids = new String[0];
		}
		Vector list = new Vector();
		for (int i = 0; i < ids.length; i++) {
			TripRequest params = new TripRequest(rs.getBytes(ids[i] + ".RP"));
			String countNew = rs.getString(ids[i] + ".COUNT_NEW");
			ItemRow ir = new ItemRow(null,
					new String[]{Localizer.getText("FROM") + "\n" + Localizer.getText("TO"),
					params.getStartLocation().getName() + "\n" + params.getTargetLocation().getName(), countNew},
					new String[]{" L", "BL", "BR"});
			try {
				// A missing or non-numeric count keeps the default colors.
				if (Integer.parseInt(countNew) > 0) {
					ir.setTextColors(highlightColors);
				}
			} catch (Exception e) {
			}
			ir.setTag(ids[i]);
			ir.setStyle("TA_GROUP_MEMBER");
			ir.setSubtitle(rs.getString(ids[i] + ".ADDINFO"));
			list.addElement(ir);
		}
		// The refresh command is offered only when at least one subscription is listed.
		if (list.size() == 1) {
			((ItemRow) list.elementAt(0)).setStyle("TA_GROUP");
			addItem(refreshCommand);
		} else if (list.size() > 0) {
			((ItemRow) list.elementAt(0)).setStyle("TA_GROUP_TOP");
			((ItemRow) list.elementAt(list.size() - 1)).setStyle("TA_GROUP_LAST");
			addItem(refreshCommand);
		}
		ItemRow[] rows = new ItemRow[list.size()];
		list.copyInto(rows);
		showItems(rows);
	}

	@Override
	public void onSelected(Choice c, BasePanel panel) {
		ItemRow selected = getSelectedItem();
		if (c == backCommand) {
			AppHelper.pushPageDefault(parent, this, 9);
		} else if (c == okCommand) {
			AppHelper.pushPageDefault(new PushDetailScreen(selected.getTag(), this), this, 9);
		} else if (c == editCommand) {
			// Keys are the subscription ids, which are numeric.
			showConnection(Integer.parseInt(selected.getTag()), this);
		} else if (c == deleteCommand) {
			deleteSubscription(selected.getTag());
		} else if (c == deleteAllCommand) {
			action = 2;
			progress = new WaitPage(null, null, "", true, "push");
			((WaitPage) progress).setPageController(this);
			((WaitPage) progress).start(Localizer.getText(""), this, this, true);
		} else if (c == refreshCommand) {
			refresh("");
		}
	}

	public static void markRead(String id, String timestamp) {
		RecordStoreCache rs = RecordStoreCache.open("push");
		rs.put(id + ".TIMESTAMP", timestamp);
		rs.put(id + ".COUNT_NEW", "0");
	}

	public static void showConnection(int id, BasePanel previous) {
		RecordStoreCache rs = RecordStoreCache.open("push");
		AppHelper.pushPageDefault(new PushSubscription(rs.getString(id + ".JSON"), rs.getString(id + ".CHECKSUM"),
				rs.getString(id + ".VTAGETEXT"), new TripRequest(rs.getBytes(id + ".RP")), previous), null, 7);
	}

	public void deleteSubscription(String id) {
		action = 1;
		subscriptionId = id;
		progress = new WaitPage(null, null, "", true, "push");
		((WaitPage) progress).setPageController(this);
		((WaitPage) progress).start(Localizer.getText(""), this, this, true);
	}

	public void refresh(String id) {
		// Clearing the flag first stops onResume() from starting a second refresh.
		refreshPending = false;
		subscriptionId = id;
		action = 0;
		progress = new WaitPage(null, null, "", true, "push");
		((WaitPage) progress).setPageController(this);
		((WaitPage) progress).start(Localizer.getText(""), this, this, true);
	}

	public static String findIdByChecksum(String checksum) {
		RecordStoreCache rs = RecordStoreCache.open("push");
		String idList = rs.getString("IDLIST");
		if (idList != null && !idList.equals("")) {
			String[] ids = StringUtils.split(idList, ",");
			for (int i = 0; i < ids.length; i++) {
				if (rs.getString(ids[i] + ".CHECKSUM").equals(checksum)) {
					return ids[i];
				}
			}
			return null;
		}
		return null;
	}

	public static String getEventJson(String id) {
		return RecordStoreCache.open("push").getString(id + ".EVENTJSON");
	}

	public static TripRequest getRequestParams(String id) {
		return loadRequestParams(Talnolor.instance, id);
	}

	public static TripRequest loadRequestParams(Context context, String id) {
		byte[] data = RecordStoreCache.open(new ContextHolder(context), "push").getBytes(id + ".RP");
		return data != null ? new TripRequest(data) : null;
	}

	public static String getAddInfo(String id) {
		return RecordStoreCache.open("push").getString(id + ".ADDINFO");
	}

	@Override
	public void onResume() {
		super.onResume();
		if (refreshPending) {
			refresh("");
		} else {
			fillList();
		}
	}

	public static String getJsonPayload(String id) {
		return RecordStoreCache.open("push").getString(id + ".JSON");
	}

	public static void storeSubscription(String id, String json, String checksum, String vtageText, TripRequest params, String addInfo) {
		RecordStoreCache rs = RecordStoreCache.open("push");
		// The id is put at the head of IDLIST first, so a new id becomes listed.
		moveToFront(rs, id);
		rs.put(id + ".JSON", json);
		rs.put(id + ".CHECKSUM", checksum);
		rs.put(id + ".RP", params.toBytes());
		rs.put(id + ".ADDINFO", addInfo);
		rs.put(id + ".VTAGETEXT", vtageText);
		// The read state is initialised only once. Storing an existing subscription again keeps
		// its timestamp and unread count.
		if (rs.getString(id + ".TIMESTAMP") == null) {
			rs.put(id + ".TIMESTAMP", "0");
		}
		if (rs.getString(id + ".COUNT_NEW") == null) {
			rs.put(id + ".COUNT_NEW", "0");
		}
	}

	/**
	 * Stores the event history of every locally known subscription in the
	 * response and returns the ids of those subscriptions.
	 */
	public static Vector readSubscriptions(JSONObject response) throws JSONException {
		RecordStoreCache rs = RecordStoreCache.open("push");
		Vector ids = new Vector();
		JSONArray subscriptions = (JSONArray) response.get("subscriptions");
		for (int i = 0; i < subscriptions.length(); i++) {
			// Ids are added as Integer, so callers must look them up with Integer values.
			int id = ((JSONObject) subscriptions.get(i)).getInt("id");
			// Subscriptions that are not in the local IDLIST are ignored completely.
			if (hasSubscription(new ContextHolder(Talnolor.instance), "" + id)) {
				ids.addElement(id);
				JSONObject status = ((JSONObject) subscriptions.get(i)).getJSONObject("statusHistory");
				JSONArray events = status.getJSONArray("rtEventHistory");
				rs.put(id + ".EVENTJSON", events.toString(1));
				int eventCount = status.getInt("eventCount");
				try {
					long lastRead = Long.parseLong(rs.getString(id + ".TIMESTAMP"));
					// A timestamp of 0 means never read, so every event counts as new.
					if (lastRead != 0L) {
						// count only the events received after the last read
						int newCount = 0;
						for (int k = 0; k < events.length(); k++) {
							// The "T" between date and time is replaced by a space before parsing.
							if (lastRead < Localizer.parseDateTime(events.getJSONObject(k).getString("received")
									.replace("T", " ")).getMillis()) {
								newCount++;
							}
						}
						rs.put(id + ".COUNT_NEW", "" + newCount);
						// This skips the put of the full event count below.
						continue;
					}
					rs.put(id + ".COUNT_NEW", "" + eventCount);
				} catch (Exception e) {
					// A missing timestamp or a date that can't be parsed falls back to the
					// server's event count.
					rs.put(id + ".COUNT_NEW", "" + eventCount);
					e.printStackTrace();
				}
			}
		}
		return ids;
	}

	public static void removeSubscription(String id) {
		RecordStoreCache rs = RecordStoreCache.open("push");
		// Commas are added around the list so that only whole ids match. For example, removing 3
		// from "12,3,45" gives ",12,45,", then "12 45" after the trim, then "12,45". Removing the
		// only id leaves "".
		rs.put("IDLIST", ("," + rs.getString("IDLIST") + ",").replace("," + id + ",", ",").replace(",", " ").trim()
				.replace(" ", ","));
		rs.remove(id + ".JSON");
		rs.remove(id + ".CHECKSUM");
		rs.remove(id + ".RP");
		rs.remove(id + ".ADDINFO");
		rs.remove(id + ".VTAGETEXT");
		rs.remove(id + ".EVENTJSON");
		rs.remove(id + ".TIMESTAMP");
		rs.remove(id + ".COUNT_NEW");
	}

	/**
	 * Puts the id at the head of the stored id list.
	 */
	private static void moveToFront(RecordStoreCache rs, String id) {
		String[] ids = StringUtils.split(rs.getString("IDLIST"), ",");
		// For an empty list, IDLIST becomes just the id.
		if (ids != null && ids.length != 0 && ids[0].length() != 0) {
			Vector list = new Vector();
			for (int i = 0; i < ids.length; i++) {
				if (!ids[i].equals(id)) {
					list.addElement(ids[i]);
				}
			}
			list.insertElementAt(id, 0);
			for (int i = 1; i < list.size(); i++) {
				// id is reused as the accumulator. For example, "5,3,7" with id 3 becomes "3,5,7",
				// and any duplicate of the id is dropped.
				id = id + "," + (String) list.elementAt(i);
			}
		}
		rs.put("IDLIST", id);
	}

	public static boolean hasSubscription(ContextHolder storageContext, String id) {
		String idList = RecordStoreCache.open(storageContext, "push").getString("IDLIST");
		// Commas are added around the list so that "1" doesn't match inside "11,21".
		return idList != null && ("," + idList + ",").contains("," + id + ",");
	}

	@Override
	public void onSelect(int id) {
		switch (id) {
			// Error dialogs use result 0, which shows this screen again. Result 1 returns to the
			// parent.
			case 0:
				AppHelper.pushPageDefault(this, this, 9);
				break;
			case 1:
				AppHelper.pushPageDefault(parent, this, 9);
				break;
			default:
				break;
		}
	}

	@Override
	public void run() {
		if (action == 1) {
			int id = Integer.parseInt(subscriptionId);
			try {
				PushSubscriptions.unsubscribe(Talnolor.instance, progress, id);
			} catch (PushException e) {
				// Ignorable errors still count as deleted, and the refresh continues. Other errors
				// stop run() before the list is fetched again.
				if (!e.isIgnorable()) {
					AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), e.getErrorText(), this, 0));
					return;
				}
			}
			// This is cleared so that the fetch below is a full refresh with syncing.
			subscriptionId = "";
		} else if (action == 2) {
			String idList = RecordStoreCache.open("push").getString("IDLIST");
			if (idList != null && !"".equals(idList)) {
				String[] ids = StringUtils.split(idList, ",");
				for (int i = 0; i < ids.length; i++) {
					int id = Integer.parseInt(ids[i]);
					try {
						PushSubscriptions.unsubscribe(Talnolor.instance, progress, id);
					} catch (PushException e) {
						if (!e.isIgnorable()) {
							AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), e.getErrorText(), this, 0));
							return;
						}
					}
				}
			}
			subscriptionId = "";
		}
		// A refresh (action 0) comes straight here.
		try {
			Vector serverIds = readSubscriptions(PushSubscriptions.getSubscriptionDetails(Talnolor.instance, progress, subscriptionId));
			String[] ids = StringUtils.split(RecordStoreCache.open("push").getString("IDLIST"), ",");
			// A missing or empty IDLIST is treated as no ids.
			if (ids == null || ids.length == 0 || ids[0].length() == 0) {
				ids = new String[0];
			}
			// Syncing with the server list happens only on a full refresh, not when a single id is
			// fetched.
			if (subscriptionId.equals("")) {
				// drop local subscriptions the server no longer knows
				for (int i = 0; i < ids.length; i++) {
					// ids was read before any removals, so each removal works from the original
					// list.
					if (!serverIds.contains(Integer.parseInt(ids[i]))) {
						removeSubscription(ids[i]);
					}
				}
				// delete server subscriptions that are not stored locally
				for (int i = 0; i < serverIds.size(); i++) {
					int serverId = (Integer) serverIds.elementAt(i);
					boolean known = false;
					for (int k = 0; k < ids.length; k++) {
						if (serverId == Integer.parseInt(ids[k])) {
							known = true;
						}
					}
					if (!known) {
						PushSubscriptions.unsubscribe(Talnolor.instance, progress, serverId);
					}
				}
			}
			boolean found;
			if (!subscriptionId.equals("")) {
				found = false;
				for (int k = 0; k < ids.length; k++) {
					if (subscriptionId.equals(ids[k])) {
						found = true;
					}
				}
			} else {
				found = false;
			}
			// The detail screen opens only for a single-id refresh whose id is still listed
			// locally. Otherwise a new list screen replaces this one.
			if (!found) {
				AppHelper.pushPageWithKey(new PushSubscriptionsScreen(parent), null, "push", 12);
			} else {
				AppHelper.pushPageWithKey(new PushDetailScreen(subscriptionId, new PushSubscriptionsScreen(parent)), null, "push", 12);
			}
		} catch (PushException e) {
			AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), e.getErrorText(), this, 0));
		} catch (JSONException e) {
			AppHelper.showScreen(new MessageDialog(Localizer.getText("CAP_ERROR"), Localizer.getText("PUSH_ERROR"), this, 0));
		}
	}

	@Override
	public boolean confirm(int id, String input) {
		return false;
	}
}
