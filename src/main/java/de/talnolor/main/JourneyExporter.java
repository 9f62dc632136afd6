/*
 * Offers an export menu for a TimedItemList. showExportMenu records the window and the parent
 * listener and shows a list dialog, and onSelected then routes the chosen entry to a Dispatcher
 * for the calendar, to SMS or to text sharing. The texts come from getCalendarText and
 * buildDetailText. showExportMenu must run before onSelected, which reads menu and window.
 */
package de.talnolor.main;

import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Dispatcher;

/**
 * Exportmenue fuer eine Verbindung: Kalender, SMS oder E-Mail.
 */
public class JourneyExporter implements de.talnolor.android.ui.SelectionListener {

	private de.talnolor.android.ui.ListDialog menu;
	private TimedItemList journey;
	private de.talnolor.android.ui.BasePanel window;
	private IndexListener parentScreen;

	public JourneyExporter(TimedItemList journey) {
		this.journey = journey;
	}

	public void showExportMenu(de.talnolor.android.ui.BasePanel window, IndexListener parent) {
		this.window = window;
		this.parentScreen = parent;

		String listTitle = de.talnolor.ui.Localizer.getText("EXPORT");
		// The back choice is added as a command, so the list indices 0, 1 and 2 are calendar, SMS
		// and e-mail, as onSelected expects.
		menu = new de.talnolor.android.ui.ListDialog(listTitle, 3);
		menu.addItem(de.talnolor.ui.ContentScreen.backCommand);
		menu.addItem(de.talnolor.ui.Localizer.getText("CMD_SAVE_CALEN"), null);
		menu.addItem(de.talnolor.ui.Localizer.getText("CMD_SMS"), null);
		menu.addItem(de.talnolor.ui.Localizer.getText("CMD_EMAIL"), null);
		menu.setListener(this);

		AppHelper.showScreenNow(menu);
	}

	/** Titel fuer den Export */
	public String getCalendarText() {
		// The summary runs from the first item's getItemType to the last item's getItemCode,
		// followed by getRowCount as the number of changes and the formatted duration.
		return de.talnolor.ui.Localizer.getText("CAL_FAHRT") + " " + de.talnolor.ui.Localizer.getText("FROM") + " " + journey.getItemType(0) + " "
				+ de.talnolor.ui.Localizer.getText("TO") + " " + journey.getItemCode(journey.getItemCount() - 1) + "; " + de.talnolor.ui.Localizer.getText("OV_HEAD_UM") + ": "
				+ journey.getRowCount() + "x; " + de.talnolor.ui.Localizer.getText("OV_HEAD_DAUER") + ": "
				+ de.talnolor.ui.Localizer.formatTime(journey.getDuration());
	}

	/** kompletter Verbindungsdetail-Export */
	public String buildDetailText() {
		String output = "";
		for (int i = 0; i < journey.getItemCount(); i++) {
			int type = journey.getItemState(i);
			// Items in states 1, 3 or 4 print a footpath line instead of their text; the others
			// print their text and, unless it is null or "---", a "-> " id line.
			if (type == 3 || type == 1 || type == 4)
				output += (i + 1) + ")\t" + de.talnolor.ui.Localizer.getText("DET_FUSSWEG") + "\n";
			else {
				output += (i + 1) + ")\t" + journey.getTrimmedText(i) + "\n";
				if (journey.getItemId(i) != null && !journey.getItemId(i).equals("---"))
					output += "-> " + journey.getItemId(i) + "\n";
			}
			output += "\t" + de.talnolor.ui.Localizer.getText("OV_HEAD_AB") + " " + de.talnolor.ui.Localizer.formatTime(journey.getItemTime(i)) + " "
					+ journey.getItemType(i);
			// "---" marks an absent value, and such values are left out of the departure and
			// arrival lines.
			if (!journey.getItemKey(i).equals("---"))
				output += ", " + journey.getItemKey(i);
			output += "\n";
			output += "\t" + de.talnolor.ui.Localizer.getText("OV_HEAD_AN") + " " + de.talnolor.ui.Localizer.formatTime(journey.getArrivalTime(i)) + " "
					+ journey.getItemCode(i);
			if (!journey.getPlaceholder(i).equals("---"))
				output += ", " + journey.getPlaceholder(i);
			output += "\n";
			// A blank line separates the legs, with none after the last.
			if (i != journey.getItemCount() - 1)
				output += "\n";
		}
		return output;
	}

	@Override
	public void onSelected(de.talnolor.android.ui.Choice choice, de.talnolor.android.ui.BasePanel p) {
		if (choice == de.talnolor.ui.ContentScreen.backCommand) {
			AppHelper.pushPageDefault(window, window, 9);
		} else if (choice == de.talnolor.android.ui.ListDialog.NO_SELECTION) {
			int selectedOption = menu.getSelectedIndex();

			if (selectedOption == 0) {
				// Kalender
				Dispatcher dispatcher = new Dispatcher();
				dispatcher.launch(journey, parentScreen);
				// The calendar path returns without navigating back, leaving the next page to the
				// Dispatcher.
				return;
			} else if (selectedOption == 1) {
				// SMS
				AppHelper.sendSms(buildDetailText());
				AppHelper.pushPageDefault(window, window, 9);
			} else if (selectedOption == 2) {
				// eMail
				AppHelper.shareText(getCalendarText(), buildDetailText());
				AppHelper.pushPageDefault(window, window, 9);
			}

		}


	}
}
