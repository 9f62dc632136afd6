/*
 * Shows one section of a TrainRecord. A heading names the kind of section and its minutes,
 * followed by one row per route segment with an optional icon, label and note, a separator and,
 * when a location is known, a map row. onSelected opens a MapViewHolder overview, returns to
 * eventHandler, or shows the selected segment's label and note in a dialog.
 */
package de.talnolor.main;

import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.MapViewHolder;
import de.talnolor.ui.MultiImage;

import java.util.Hashtable;
import java.util.Vector;

public class RouteDetailScreen extends ContentScreen implements de.talnolor.android.ui.SelectionListener, RequestListener {

	private MergedItemList parentScreen;

	private de.talnolor.android.ui.BasePanel eventHandler;

	private Location2 locationData;

	private TrainRecord journeyData;

	private int journeyIndex;

	private de.talnolor.android.ui.Choice routeMapButton = new de.talnolor.android.ui.Choice(de.talnolor.ui.Localizer.getText("MAP_MAP"), de.talnolor.android.ui.Choice.STYLE, 1);

	private de.talnolor.android.ui.Choice routeDetailButton = new de.talnolor.android.ui.Choice(de.talnolor.ui.Localizer.getText("MAP_MAP"), de.talnolor.android.ui.Choice.STYLE, 2);

	private ItemRow showMapButton =
			new ItemRow(new MultiImage("buttons", "MAP"),
					de.talnolor.ui.Localizer.getText("DET_SHOW_MAP"));

	public RouteDetailScreen(final MergedItemList miList,
			TrainRecord journeyDeatils,
			int journeyPart,
			Location2 locationDeatils,
			de.talnolor.android.ui.BasePanel screenCaller) {
		parentScreen = miList;
		journeyData = journeyDeatils;
		locationData = locationDeatils;
		journeyIndex = journeyPart;
		eventHandler = screenCaller;

		// The map command is offered only when location data exists.
		if (locationDeatils != null) {
			addItem(routeMapButton);
			AppHelper.dispatchCommand(routeMapButton, new MultiImage(
					"options", "MAP"));
		}
		addItem(backCommand);
		setListener(this);

		StringBuffer sb = new StringBuffer();

		// State 1 with GIS routing code 0 or 1 is titled as a footpath and other codes as a route;
		// any other state is titled as a transfer.
		if (journeyDeatils.getItemState(journeyPart) == 1) {
			if ((journeyDeatils.getGisRoutingCode(journeyPart) == 0)
					|| (journeyDeatils.getGisRoutingCode(journeyPart) == 1)) {
				sb.append(de.talnolor.ui.Localizer.getText("DET_FUSSWEG"));
			}
			else {
				sb.append(de.talnolor.ui.Localizer.getText("DET_FAHRWEG"));
			}
		}
		else {
			sb.append(de.talnolor.ui.Localizer.getText("DET_UEBERG"));
		}
		
		int diff = journeyDeatils.getSectionDuration(journeyPart);
		// A negative duration omits the minutes, and exactly 1 uses the singular text.
		if (diff >= 0) {
			sb.append(" ");
			sb.append(diff);
			sb.append(" ");
			if (diff == 1) {
				sb.append(de.talnolor.ui.Localizer.getText("DET_1MIN"));
			}
			else {
				sb.append(de.talnolor.ui.Localizer.getText("DET_MIN"));
			}
		}

		showItem(new ItemRow(new MultiImage(Talnolor.logoImage),
				sb.toString()));

		de.talnolor.android.ui.BitmapHolder bimapHolder = null;
		// If the image cannot be loaded, the holder stays null and no segment gets an icon.
		try {
			bimapHolder = de.talnolor.android.ui.BitmapHolder.load("/map.png");
		}
		catch (Exception ex) {
		}
		// The map texts map stop names to icon index numbers in map.png; a non-numeric value
		// yields no icon.
		Hashtable ikones = de.talnolor.ui.Localizer.loadTexts("map");
		Vector routeSegments = new Vector();
		int routeSegmentsCount = journeyDeatils.getRouteSegmentCount(journeyPart);

		for (int i = 0; i < routeSegmentsCount; i++) {
			journeyDeatils.getStopName(journeyPart, i);
			MultiImage stopIcon = null;
			String mapSymbol = (String) ikones.get(journeyDeatils.getStopName(journeyPart, i));
			if ((mapSymbol != null) && (bimapHolder != null)) {
				try {
					stopIcon = new MultiImage(bimapHolder,
							Integer.parseInt(mapSymbol));
				}
				catch (NumberFormatException nfex) {
					stopIcon = null;
				}
			}
			String distacne = journeyDeatils.getStopLabel(journeyPart, i);
			// A label of " m" carries no distance and is shown as empty.
			if (distacne.equals(" m")) {
				distacne = "";
			}
			String remark = journeyDeatils.getStopNote(journeyPart, i);
			// Null, empty and "---" notes are all shown as blank.
			if ((remark == null)
					|| (remark.length() == 0)
					|| remark.equals("---")) {
				remark = "";
			}
			ItemRow row = new ItemRow(stopIcon, distacne, remark);

			// The first row is styled as top, the last as last and the others as members; a single
			// segment gets only the top style.
			if (i == 0) {
				row.setStyle("TA_GROUP_TOP");
			}
			else if (i == (routeSegmentsCount - 1)) {
				row.setStyle("TA_GROUP_LAST");
			}
			else {
				row.setStyle("TA_GROUP_MEMBER");
			}
			routeSegments.addElement(row);
		}

		ItemRow sepRow = new ItemRow("");
		sepRow.setTag("no select");
		sepRow.setStyle("TA_SEPARATOR");
		routeSegments.addElement(sepRow);
		if (locationDeatils != null) {
			showMapButton.setStyle("TA_NEXT");
			routeSegments.addElement(showMapButton);
		}

		ItemRow[] finalRows = new ItemRow[routeSegments.size()];
		routeSegments.copyInto(finalRows);
		showItems(finalRows);
	}

	@Override
	public void onSelected(de.talnolor.android.ui.Choice choice, de.talnolor.android.ui.BasePanel p) {
		// The map command, or ok on the map row, opens the overview with true; routeDetailButton
		// opens it with false.
		if (choice.equals(routeMapButton)
				|| (choice.equals(okCommand) && (getSelectedItem() == showMapButton))) {
			MapViewHolder mapViewWidget = new MapViewHolder(locationData, eventHandler);
			mapViewWidget.showMapOverview(parentScreen,
					journeyData,
					journeyIndex,
					this, true);
			AppHelper.pushPageDefault(mapViewWidget, this, 7);
		}
		else if (choice.equals(routeDetailButton)) {
			MapViewHolder mapViewWidget = new MapViewHolder(locationData, eventHandler);
			mapViewWidget.showMapOverview(parentScreen,
					journeyData,
					journeyIndex,
					this,
					false);
			AppHelper.pushPageDefault(mapViewWidget, this, 7);
		}
		else if (choice.equals(backCommand)) {
			AppHelper.pushPageDefault(eventHandler, this, 9);
		}
		else if (choice.equals(okCommand)) {
			// Ok on any other row uses the selected index as the segment index; a null or "---"
			// note shows the label alone.
			String tittel = journeyData.getStopLabel(journeyIndex, getSelectedIndex());
			String spez = journeyData.getStopNote(journeyIndex, getSelectedIndex());
			spez = (spez == null || spez.equals("---")) ? tittel : tittel + "\n\n" + spez;
			AppHelper.showScreen((ScreenProvider) new de.talnolor.ui.MessageDialog(de.talnolor.ui.Localizer.getText("CAP_INFO"),
					spez, this,
					0));
		}
	}

	@Override
	public void onSelect(int value) {
		// Value 0 redisplays this page, and value 1 returns to eventHandler.
		if (value == 0) {
			AppHelper.pushPageDefault(this, this, 9);
			return;
		}
		else if (value == 1) {
			AppHelper.pushPageDefault(eventHandler, this, 9);
		}
	}

	@Override
	public boolean confirm(int actionType, String answer) {
		return false;
	}

}
