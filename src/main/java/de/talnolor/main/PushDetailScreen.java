package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MultiImage;

import java.util.Vector;

import org.json.JSONArray;

/**
 * Shows one stored push subscription: its origin and destination, the additional info and the
 * delay events the server reported for it (stored by PushSubscriptionsScreen.readSubscriptions).
 * Opening the screen marks the events as read.
 */
public final class PushDetailScreen extends ContentScreen implements SelectionListener {
	private BasePanel parent;

	public PushDetailScreen(String id, BasePanel parent) {
		this.parent = parent;
		addItem(backCommand);
		setListener(this);
		showItem(new ItemRow(new MultiImage(Talnolor.logoImage), Localizer.getText("PUSH_TITLE")));

		Vector list = new Vector();
		TripRequest params = PushSubscriptionsScreen.getRequestParams(id);
		if (params != null) {
			ItemRow ir = new ItemRow(null,
					new String[]{Localizer.getText("FROM") + "\n" + Localizer.getText("TO"),
					params.getStartLocation().getName() + "\n" + params.getTargetLocation().getName()},
					new String[]{" L", "BL"});
			ir.setTag("no select");
			list.addElement(ir);
		}
		String addInfo = PushSubscriptionsScreen.getAddInfo(id);
		if (addInfo != null && addInfo.length() != 0) {
			ItemRow ir = new ItemRow(addInfo);
			ir.setTag("no select");
			list.addElement(ir);
		}
		// One row per event, with the time it was received ("YYYY-MM-DDTHH:MM[:SS]").
		String events = PushSubscriptionsScreen.getEventJson(id);
		if (events != null) {
			try {
				JSONArray array = new JSONArray(events);
				for (int i = 0; i < array.length(); i++) {
					try {
						TalnolorDateTime received = Localizer.parseDateTime(array.getJSONObject(i)
								.getString("received").replace("T", " "));
						ItemRow ir = new ItemRow(Localizer.formatDateWeekday(received) + " "
								+ Localizer.formatTime(received));
						ir.setStyle("TA_GROUP_MEMBER");
						list.addElement(ir);
					} catch (Exception e) {
						// An unreadable event is left out; the others are still shown.
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				// Unreadable events are left out, as in readSubscriptions.
				e.printStackTrace();
			}
		}
		ItemRow[] rows = new ItemRow[list.size()];
		list.copyInto(rows);
		showItems(rows);

		PushSubscriptionsScreen.markRead(id, String.valueOf(System.currentTimeMillis()));
	}

	@Override
	public void onSelected(Choice c, BasePanel panel) {
		if (c == backCommand) {
			AppHelper.pushPageDefault(parent, this, 9);
		}
	}
}
