package de.talnolor.main;

import de.talnolor.ui.AppHelper;
import de.talnolor.ui.CheckBoxRow;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;

import java.util.Vector;

import org.json.JSONObject;

/**
 * Dialog für die Auswahl der Wiederholungstage
 */
final class RepeatSelector extends ContentScreen 
	implements SelectionListener {
	
	/** Das PushVerbindungsObjekt */
	final PushSubscription pushSub;
	
	private Vector optionItems = new Vector();
	private BasePanel parentView; // Ansicht, zu der zurückgekehrt wird
	/**
	 * These stay empty, and the day numbers stay 0, if the JSON cannot be read.
	 */
	private String selectableDays = "";
	private String selectedDays = "";
	private int beginningDay; // erster Tag im angegebenen Zeitraum (im DayNr-Format)
	private int endDay; // letzter Tag im angegebenen Zeitraum (im DayNr-Format)

	/**
	 * Erzeugt einen Dialog zur Eingabe der Tage, an denen eine Verbindung für Push-Nachrichten 
	 * registriert werden kann.
	 * 
	 * @param pushSubscription Definiert Push-Verbindung
	 * @param title Text der Titelleiste
	 * @param text Erklärungstext
	 * @param prefix Schlüssel der Auswahlliste in der Konfiguration
	 * @param callback Der BasePanel, zu dem zurückgekehrt wird.
	 */
	public RepeatSelector(PushSubscription pushSubscription, String title, String text, 
			String prefix, BasePanel callback) {
		pushSub = pushSubscription;
		addItem(okCommand);
		addItem(backCommand);
		
		setListener(this);
		parentView = callback;
		showItem(new ItemRow(new MultiImage(Talnolor.logoImage), title));

		// Aus dem JSON alle relevanten Daten entnehmen: ausgewählte und wählbare Tage, Begin und 
		// Ende des Gültigkeitszeitraums
		try {
			JSONObject serviceDays = (JSONObject) ((JSONObject) ((JSONObject) 
				pushSubscription.subscriptionJson.get("subscription"))
					.get("connection")).get("serviceDays");
			
			selectedDays = (String) serviceDays.get("selected");
			selectableDays = (String) serviceDays.get("selectable");
			beginningDay = Localizer.parseDate((String) serviceDays.get("begin"));
			endDay = Localizer.parseDate((String) serviceDays.get("end"));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		Vector itemSet = new Vector();
		
		// Text mit Erklärungen usw.
		Vector values = MessageDialog.linkPhoneNumbers(Localizer.formatText(text, new String[] {
				Localizer.formatDateWeekday(Localizer.dayNumberToDate(beginningDay)), 
				Localizer.formatDateWeekday(Localizer.dayNumberToDate(endDay)),
				pushSubscription.subscriptionTitle
		}));

		for (int count = 0; count < values.size(); count++) {
			ItemRow currItem = (ItemRow) values.elementAt(count);
			currItem.setTag("no select");
			currItem.setStyle("FAV_LEGEND");
			itemSet.addElement(currItem);
		}

		// Both arrays are indexed by weekday. The config entry at index n is paired with weekday
		// index n, so there can be at most seven entries.
		int[] limits = dayCounts();
		boolean[] selected = dayFlags();
		
		// Liste mit den Auswahlmöglichkeiten erzeugen
		for (int count = 0; Talnolor.config.containsKey(prefix + count); count ++) {
			String[] temp = StringUtils.split((String) Talnolor.config.get(prefix + count), ":");
			if (temp == null || temp.length < 2) {
				continue;
			}
			
			CheckBoxRow pt = new CheckBoxRow(Localizer.getText("EVERY") + " " 
					+ Localizer.getText(temp[1]) + " (" + limits[count] + ")", 
					prefix, temp[1]);

			// Deaktivieren, wenn kein passender Tag mehr verfügbar ist
			if (limits[count] == 0) {
				pt.setEnabled(false);
			}
			
			pt.setStyle("TA_POIS");
			optionItems.addElement(pt);
			
			pt.setChecked(selected[count]);
			itemSet.addElement(pt);
		}

		ItemRow[] itemListe = new ItemRow[itemSet.size()];
		itemSet.copyInto(itemListe);
		showItems(itemListe);
	}
	
	/**
	 * Ermittelt die bereits ausgewählten Tage und gibt die entsprechende Maske
	 * zurück
	 * 
	 * @return true/false-Array
	 */
	private boolean[] dayFlags() {
		boolean[] retVal = new boolean[] {
			false, false, false, false, false, false, false	
		};
		
		// If exactly one day is selected, it was a single-day subscription, so no weekday is
		// preset.
		if (selectedDays.replaceAll("0", "").length() == 1) {
			// Genau ein gewählter Tag: keine Wochentage vorbelegen
		} else {
			for (int outer = 0; outer < selectedDays.length(); outer = outer + 7) {
				for (int inner = 0; (inner < 7) && ((inner + outer) < selectedDays.length()); inner ++) {
					// Position outer + inner is day beginningDay + outer + inner. Its weekday
					// index is the begin weekday plus inner, wrapped at 7. For example, 4 + 5
					// gives 2.
					int currDay = (beginningDay % 7) + inner;
					if (currDay >= 7) {
						currDay -= 7;
					}
					
					if (selectedDays.charAt(outer + inner) == '1') {
						retVal[currDay] = true;
					}	
				}
			}
		}
		
		return retVal;
	}
	
	/**
	 * Ermittelt, wie oft der jeweilige Wochentag ab heute unter den wählbaren Tagen vorkommt.
	 * 
	 * @return Anzahl der wählbaren Tage je Wochentag
	 */
	private int[] dayCounts() {
		int[] temp = new int[] {
			0, 0, 0, 0, 0, 0, 0	
		};
		
		int today = Localizer.dateToDayNumber(new TalnolorDateTime());
		
		for (int outer = 0; outer < selectableDays.length(); outer = outer + 7) {
			for (int inner = 0; (inner < 7) && (outer + inner < selectableDays.length()); inner ++) {
				int currDay = (beginningDay % 7) + inner;
				if (currDay >= 7) {
					currDay -= 7;
				}
				
				// Only days from today on are counted. For example, with begin 100 and today 103,
				// positions 0 to 2 are skipped.
				if ((selectableDays.charAt(outer + inner) == '1') && (outer + inner >= today - beginningDay)) {
					temp[currDay]++;
				}
			}
		}
		
		return temp;
	}

	@Override
	public void onSelected(Choice source, BasePanel bp) {
		if (source == backCommand) {
			AppHelper.pushPageDefault(parentView, null, 0);
		}
	}
	
	/**
	 * An option counts as checked only when its value is a two-element String array whose second
	 * element is "1". Text mode joins the localized first elements with ", ". Otherwise a
	 * seven-character mask is returned, marked at each option's position. The result is "" when
	 * there are no options.
	 */
	public String describeSelection(boolean text) {
		String retVal = "";

		if (optionItems != null && optionItems.size() != 0) {
			char[] temp = new char[] { '0', '0', '0', '0', '0', '0', '0' };
			
			for (int count = 0; count < optionItems.size(); count ++) {
				ItemRow checkbox = (ItemRow) optionItems.elementAt(count);
				
				if ((checkbox.getValue() != null) && (checkbox.getValue() instanceof String[]) 
						&& (((String[]) checkbox.getValue()).length == 2) && 
						((String[]) checkbox.getValue())[1].equals("1")) {
					if (text) {
						retVal += (retVal.length() == 0 ? "" : ", ") + 
							Localizer.getText(((String[]) checkbox.getValue())[0]);
					} else {
						temp[count] = '1';
					}
				}
			}
			
			if (!text) {
				retVal = new String(temp);
			}
		}
		
		return retVal;
	}
}
