/*
 * A screen for editing and saving one push subscription, held as JSON in subscriptionJson. The
 * constructor parses the stored JSON, reads the lead time and delay from it, and builds the list:
 * two pickers filled from configuration entries, a button that opens a RepeatSelector for
 * weekdays, and a save button. Choosing save starts a WaitPage with this object as Runnable. run()
 * then writes the picker values and a day mask into the JSON, sends it with
 * PushSubscriptions.subscribe and stores the result. subscriptionToJson and findNextTime are
 * static helpers that need no instance: one builds a new subscription from a TimedItemList, the
 * other finds the selected day nearest to now.
 */
package de.talnolor.main;

import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ChoiceBoxArea;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.WaitPage;
import de.talnolor.ui.WebBugTracker;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.android.PushSubscriptions;
import de.talnolor.android.launcher.TalnolorActivity;

import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Verwaltet die Eigenschaften eines Push-Abos.
 */
public final class PushSubscription extends ContentScreen 
	implements SelectionListener, RequestListener, Runnable {

	/**
	 * Opens the repeat selector. refreshView replaces its text with the chosen weekday names, or
	 * with the NEVER text when none is checked.
	 */
	private final ItemRow listButton = new ItemRow(new MultiImage("buttons", "LISTE"), 
			Localizer.getText("PUSH_REPEAT"));
	/**
	 * Starts saving. onSelected matches it by identity against the selected row.
	 */
	private final ItemRow aboButton = new ItemRow(new MultiImage("menu", "PUSH"), 
			Localizer.getText("PUSH_ABO"));
	
	// Schlüssel der Auswahllisten in der Konfiguration
	private final String vorKey = "VOR";
	/**
	 * Prefixes for numbered configuration keys: createPicker reads "DEL0", "DEL1", … and stops at
	 * the first missing index.
	 */
	private final String delKey = "DEL";
	private final String repeatKey = "REPEAT";
	
	/**
	 * Holds the WaitPage started for saving, so that run() can pass it to
	 * PushSubscriptions.subscribe.
	 */
	private TextInputListener currentRequest;
	
	/** Daten der jeweiligen Verbindung inkl. gewünschter Push-Parameter  */
	JSONObject subscriptionJson;
	
	private String channelName;
	private TripRequest request;
	private BasePanel parentView;
	String subscriptionTitle;    // Verbindungstitel
	
	private ChoiceBoxArea vorPicker;   // Auswahl für den Vorlauf
	private ChoiceBoxArea delayPicker; // Auswahl für die Verspätung
	private RepeatSelector repeatPicker;

	@SuppressWarnings("unchecked")
	public PushSubscription(String json, String channel, String title, TripRequest req, 
			BasePanel bp) {
		// These stay empty if parsing fails and are then still passed to the pickers as
		// preselected values.
		String start = "";
		String delayInterval = "";
		
		try {
			// De-serialize the subscription data stored in the database
			JSONTokener jt = new JSONTokener(json);
			subscriptionJson = (JSONObject) jt.nextValue();
			
			// The lead time is read from subscription.begin and the delay from
			// subscription.connection.serviceDays.minDeviationInterval. run() writes the picker
			// values back to the same fields, so a saved subscription reopens with its own
			// choices.
			JSONObject subscription = (JSONObject) subscriptionJson.get("subscription");
			start = (String) subscription.get("begin");
			delayInterval = (String) ((JSONObject) ((JSONObject) subscription.get("connection"))
					.get("serviceDays")).get("minDeviationInterval");
		}
		catch (JSONException e) {
			e.printStackTrace();
			// null marks unusable data; onSelected then shows PUSH_ERROR instead of starting the
			// save.
			subscriptionJson = null;
		}
		
		channelName = channel;
		request = req;
		parentView = bp;
		subscriptionTitle = title;
		
		// Elemente vorbereiten
		addItem(okCommand);
		addItem(backCommand);
		setListener(this);

		// Rows are added in display order: info, lead picker, info, delay picker, repeat button,
		// separator, save button. Rows tagged "no select" only carry text.
		Vector itemSet = new Vector();
		
		ItemRow temp = new ItemRow(Localizer.getText("PUSH_VORLAUF_INFO"));
		temp.setTag("no select");
		temp.setStyle("TA_INFOBOX_TOP");
		itemSet.addElement(temp);
		
		vorPicker = createPicker(Localizer.getText("PUSH_VORLAUF"), vorKey, start);
		vorPicker.setStyle("TA_INFOBOX_LAST");
		itemSet.addElement(vorPicker);
		
		temp = new ItemRow(Localizer.getText("PUSH_DELAY_INFO"));
		temp.setTag("no select");
		temp.setStyle("TA_INFOBOX_TOP");
		itemSet.addElement(temp);
		
		delayPicker = createPicker(Localizer.getText("PUSH_DELAY"), delKey,
				delayInterval);
		delayPicker.setStyle("TA_INFOBOX_LAST");
		itemSet.addElement(delayPicker);
		
		// The selector reads subscriptionJson in its own constructor, so it has to be created
		// after parsing. It is not part of this list; it is pushed as its own page when listButton
		// is chosen.
		repeatPicker = new RepeatSelector(this, Localizer.getText("PUSH_REPEAT"), 
				Localizer.getText("PUSH_REPEAT_INFO"), repeatKey, this);

		listButton.setStyle("TA_BUTTON_TYPE1");
		itemSet.addElement(listButton);
		
		temp = new ItemRow("");
		temp.setTag("no select");
		temp.setStyle("TA_SEPARATOR");
		itemSet.addElement(temp);
		
		aboButton.setStyle("TA_SHOW");
		itemSet.addElement(aboButton);

		// Liste füllen
		ItemRow[] itemListe = new ItemRow[itemSet.size()];
		itemSet.copyInto(itemListe);
		showItems(itemListe);
		
		// Bildleiste
		showItem(new ItemRow(new MultiImage(Talnolor.logoImage), Localizer.getText("PUSHSUBS_CAP")));

		if (com.google.android.c2dm.b.d(TalnolorActivity.activity).equals("") &&
				AppHelper.isPushEnabled()) {
			com.google.android.c2dm.b.a(TalnolorActivity.activity, (String) Talnolor.config.get("PUSH_MAIL"));
		}
	}
	
	@SuppressWarnings("unchecked")
	private ChoiceBoxArea createPicker(String title, String base, String defaultText) {
		Vector texts = new Vector();
		Vector ids = new Vector();
		
		for (int count=0; Talnolor.config.containsKey(base + count); count ++) {
			String val = (String) Talnolor.config.get(base + count);
			String[] parts = StringUtils.split(val, ":");
			if (parts == null || parts.length < 2) {
				continue;
			}
			
			texts.addElement(Localizer.getText(parts[1]));
			ids.addElement(parts[0]);
		}
		
		String[] textArr = new String[texts.size()];
		String[] idArr = new String[ids.size()];
		texts.copyInto(textArr);
		ids.copyInto(idArr);
		
		return new ChoiceBoxArea(title, base, textArr, idArr, defaultText, this);
	}
	
	@Override
	public void onSelected(Choice source, BasePanel bp) {
		if (source == backCommand) {
			AppHelper.pushPageDefault(parentView, this, 9);
		} else if (source == okCommand) {
			// OK acts on the highlighted row. Only listButton and aboButton react to it.
			ItemRow item = getSelectedItem();
			if (item == listButton) {
				AppHelper.pushPageDefault(repeatPicker, this, 7);
			} else if (item == aboButton) {
				// Das Abo auf dem Server speichern. Je nach Erfolg oder Misserfolg wird
				// zurück zur Liste der Abos gesprungen oder eine entsprechende Meldung
				// dargestellt.
				if (subscriptionJson != null) {
					// The actual saving happens in run(), which this page receives as its
					// Runnable.
					currentRequest = new WaitPage(null, null, "", true, "connection");
					((WaitPage)currentRequest).setPageController(this);
					((WaitPage)currentRequest).start("", this, this, true);
					
					WebBugTracker.sendWebBug(8);
					
				} else {
					AppHelper.showScreen(new MessageDialog(
							Localizer.getText("CAP_ERROR"), 
							Localizer.getText("PUSH_ERROR"),
							this, 0));
				}
			}
		}
	}
	
	/**
	 * Verknüpft die gewählten Wochentage mit den wählbaren Tagen des Gültigkeitszeitraums.
	 * 
	 * @param serialized gewählte Wochentage als 0/1-Maske
	 * @param selectable wählbare Tage als 0/1-Maske
	 * @param start erster Tag des Zeitraums
	 * @return die gewählten Tage als 0/1-Maske
	 */
	private String combineDays(String serialized, String selectable, String start) {
		// Returns a mask of the same length as selectable. Position count stands for day
		// start+count, and its weekday index is (count%7 + start%7) mod 7 within the 7-character
		// serialized mask. A position is '1' only if it is selectable and its weekday is chosen.
		// Example: start day number 15 gives weekday 1; selectable "1101" with serialized
		// "0100000" gives "1000".
		int weekday = Localizer.parseDate(start) % 7;
		String days = "";
		
		for (int count=0; count < selectable.length(); count++) {
			int day = (count % 7) + weekday;
			if (day >= 7) {
				day -= 7;
			}
			
			if (selectable.charAt(count) == '1' && serialized.charAt(day) == '1') {
				days = days + "1";
			} else {
				days = days + "0";
			}
		}
		return days;
	}
	
	/**
	 * Gibt den neuen Fahrtantritt entsprechend der gewählten Tage nach Änderung des Wiederholungsintervalls
	 */
	private String restartTimer() {
		// Builds the label stored with the subscription. It is the chosen weekday names, or the
		// weekday date of the first section's "st" when none is chosen, followed by ", " and the
		// time. The 'T' of the stored timestamp is replaced by a space before parsing. If reading
		// fails, the current time is used.
		String selected = repeatPicker.describeSelection(true);

		TalnolorDateTime time = new TalnolorDateTime();
		try {
			JSONArray consections = ((JSONObject) ((JSONObject) subscriptionJson.get("subscription"))
					.get("connection")).getJSONArray("consections");
			String temp = ((JSONObject) consections.get(0)).getString("st");
			time = Localizer.parseDateTime(temp.replace("T", " "));
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		
		return (selected.length() == 0 ? Localizer.formatDateWeekday(time) : selected) + ", " 
			+ Localizer.formatTime(time);
	}
	
	/**
	 * Erstellt den String für die Anfrage an die Push-Schnittstelle
	 * 
	 * @param bahnhofstafel Daten als TimedItemList
	 * @return das Abo als JSON-String
	 */
	@SuppressWarnings("unchecked")
	static public String subscriptionToJson(TimedItemList bahnhofstafel) {
		// Erst einmal die Templates
		Hashtable txts = Localizer.loadTexts("json");
		// Templates come from the "json" text set. Each template is parsed anew for every use, so
		// every section gets its own object.
		String subscriptionTemplate = (String) txts.get("SUBSCRIPTION");
		String connectionTemplate   = (String) txts.get("CONNECTION");
		String consectionTemplate   = (String) txts.get("CONNSECTION");
		
		String sb = "";
		try {
			JSONTokener jt = new JSONTokener(subscriptionTemplate);
			JSONObject subscriptionJson = (JSONObject) jt.nextValue();
			JSONObject subscription = subscriptionJson.getJSONObject("subscription");
			
			// TimedItemList zerlegen
			JSONArray consections = new JSONArray();
			for (int count=0; count < bahnhofstafel.getItemCount(); count++) {
				// Only items with state 2 become sections; all other items are skipped.
				if (bahnhofstafel.getItemState(count) != 2) {
					continue;
				}
				
				jt = new JSONTokener(consectionTemplate);
				JSONObject consection = (JSONObject) jt.nextValue();
				consection.put("c", bahnhofstafel.getItemName(count));
				
				String nr = bahnhofstafel.getSuffix(count);
				// Falls back to the trimmed text when the suffix is empty or null.
				if ("".equals(nr) || nr == null) {
					nr = bahnhofstafel.getTrimmedText(count);
				}
				consection.put("nr", nr);
				
				// Abfahrt
				consection.put("ss", bahnhofstafel.getWeight(count));
				consection.put("ssName", bahnhofstafel.getItemType(count));
				
				TalnolorDateTime time = Localizer.toDateTime(bahnhofstafel.getDay(),
						bahnhofstafel.getItemTime(count));
				// The timestamp is written as date, "T", hours:minutes and a fixed ":00" for
				// seconds, for example "…T08:15:00".
				consection.put("st", Localizer.formatDate(time, true) + "T" +
						Localizer.formatTime(time) + ":00");
				
				// Ziel
				consection.put("ds", bahnhofstafel.getPenalty(count));
				consection.put("dsName", bahnhofstafel.getItemCode(count));
				
				// Zeit der Ankunft am Ziel
				time = Localizer.toDateTime(bahnhofstafel.getDay(),
						bahnhofstafel.getArrivalTime(count));
				consection.put("dt", Localizer.formatDate(time, true) + "T" +
						Localizer.formatTime(time) + ":00");
				
				consections.put(consection);
			}
			
			jt = new JSONTokener(connectionTemplate);
			JSONObject connection = (JSONObject) jt.nextValue();
						
			subscription.put("connection", connection);
			connection.accumulate("consections", consections);
			
			JSONObject serviceDays = (JSONObject) connection.get("serviceDays");
			String selectable = bahnhofstafel.getServiceDays();
			serviceDays.put("selectable", selectable);
				
			char[] days = new char[selectable.length()];
			
			// Only the list's own day is marked: begin day number 100 with getDay 103 gives
			// calcDay 3, so selectable "1111111" becomes "0001000". If calcDay falls outside the
			// mask, every position is '0'.
			int beginDay = Localizer.parseDate(bahnhofstafel.getLabelFor(true));
			int calcDay = bahnhofstafel.getDay() - beginDay;
			
			// Diese Zeile sollte ein ausgewählter Tag sein
			for (int count=0; count < days.length; count ++) {
				days[count] = count == calcDay ? '1' : '0';
			}
			
			serviceDays.put("selected", new String(days));
			serviceDays.put("begin", bahnhofstafel.getLabelFor(true));
			serviceDays.put("end", bahnhofstafel.getLabelFor(false));
			
			// If a JSONException occurs, the empty string is returned.
			sb = subscriptionJson.toString();
		}
		catch (JSONException e) {
			e.printStackTrace();
		}

		return sb;
	}

	/**
	 * Zeigt die Wahl des Wiederholungstages an
	 */
	void refreshView() {
		// Called from onResume, so the button text updates after returning from the RepeatSelector
		// page.
		String val = repeatPicker.describeSelection(true);
		listButton.setDisplayText(val.length() == 0 ? Localizer.getText("NEVER") : repeatPicker.describeSelection(true));
		
		invalidateOnUiThread();
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshView();
	}

	@Override
	public void onSelect(int row) {
		// Index 0 shows this screen again, 1 returns to parentView and 2 opens the subscription
		// list. Any other value is ignored.
		switch (row) {
			case 0:
				AppHelper.pushPageDefault(PushSubscription.this, PushSubscription.this, 
						9);
				break;
			case 1:
				AppHelper.pushPageDefault(parentView, PushSubscription.this, 
						9);
				break;
			case 2:
				AppHelper.pushPageWithKey(new PushSubscriptionsScreen(PushSubscription.this), 
						null, "push", 7);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Ermittelt vom aktuellen Abo den nächstgelegenen Ausgabezeitpunkt.
	 * 
	 * @param json Das Abo als JSON-String
	 * @return die nächste Zeit als TalnolorDateTime
	 */
	public static TalnolorDateTime findNextTime(String json) {
		// Picks the selected day whose datetime, at the request's time of day, is closest to now
		// in either direction. Returns null on a JSON error. nextTime starts at millisecond 0, so
		// the first selected day replaces it. With no selected day the result stays at millisecond
		// 0. Example: begin day 200, mask "0110", time 0800 and now day 202 at noon. Day 201 is 28
		// hours away and day 202 is 4 hours away, so day 202 wins.
		String clean = PushSubscriptionsScreen.getJsonPayload(json);
		
		String selected = "";
		int start = 0;
		
		try {
			JSONObject serviceDays = (JSONObject) 
				((JSONObject) ((JSONObject) ((JSONObject) new JSONTokener(clean).nextValue())
					.get("subscription")).get("connection"))
				.get("serviceDays");
			
			selected = (String) serviceDays.get("selected");
			start = Localizer.parseDate((String) serviceDays.get("begin"));
		}
		catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
			
		TalnolorDateTime mainTime = new TalnolorDateTime();
		int time = Localizer.toHhmm(PushSubscriptionsScreen.getRequestParams(json).getRequestTime());
		
		TalnolorDateTime nextTime = new TalnolorDateTime();
		nextTime.setMillis(0);
		
		for (int count=0; count < selected.length(); count++) {
			TalnolorDateTime currTime = Localizer.toDateTime(count + start, time);
			if (selected.charAt(count) == '1' && (Math.abs(currTime.getMillis() - mainTime.getMillis()) < 
					Math.abs(nextTime.getMillis() - mainTime.getMillis()))) {
				nextTime = currTime;
			}
		}
		
		return nextTime;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void run() {
		// Die tatsächliche Anmeldeaktion. Stark vom Server abhängig.
		// Ansprechen des Servers, Speichern der ID und in Datenbank.

		String origID = AppHelper.getCurrentKey();
		// origID is taken before any change so the later page replacement uses the key that was
		// current when saving began. subscriptionJson is non-null here because onSelected starts
		// the wait page only in that case.
		try {
			JSONObject subscription = (JSONObject) subscriptionJson.get("subscription");
			subscription.put("userId", com.google.android.c2dm.b.d(TalnolorActivity.activity));
			
			JSONObject channels = (JSONObject) ((JSONObject) subscription.get("notification"))
				.get("channels");
			JSONObject curChannel = (JSONObject) channels.get("PUSH_ANDROID");
			curChannel.put("registrationId", com.google.android.c2dm.b.a(TalnolorActivity.activity));
			curChannel.put("packageName", TalnolorActivity.activity.getPackageName());

			// Vorlaufzeit übernehmen
			subscription.put("begin", vorPicker.getValue());
			
			JSONObject serviceDays = (JSONObject) ((JSONObject) subscription.get("connection"))
				.get("serviceDays");
			
			// Verspaetungswert übernehmen
			serviceDays.put("minDeviationInterval", delayPicker.getValue());
			
			// Wiederholungstag aus Verbindungsdaten ermitteln und eintragen
			if (repeatPicker.describeSelection(true).length() != 0) {
				// With false, describeSelection returns a 7-character 0/1 weekday mask in the
				// order of its options.
				String selected = repeatPicker.describeSelection(false);
				serviceDays.put("selected", combineDays(selected, (String) serviceDays.get("selectable"),
						(String) serviceDays.get("begin")));
			} else {
				serviceDays.put("selected", buildDayMask(request.getRequestTime(), 
						(String) serviceDays.get("selectable"), (String) serviceDays.get("begin")));
			}
				
			try {
				// Send the subscription to the push server
				String id = String.valueOf(PushSubscriptions.subscribe(
						TalnolorActivity.activity, currentRequest, subscriptionJson.toString()));
				// The id is written into the JSON before storing, so the stored copy contains it.
				subscription.put("id", id);
				
				// Store the subscription in the database
				PushSubscriptionsScreen.storeSubscription(
						id, subscriptionJson.toString(), channelName, 
						subscriptionTitle, request, restartTimer());
				
				// Replaces this screen with parentView, then opens the subscription list on top.
				AppHelper.replacePage(parentView, PushSubscription.this, origID, 
						9);
				AppHelper.pushPageWithKey(new PushSubscriptionsScreen(null), null, 
						"push", 7);
			}
			catch (PushException e) {
				// Server errors are shown to the user. Any other exception is printed and shown
				// as a general error message.
				String reason = e.getErrorText();
				// A PushException shows the server's error text. Any other exception falls through
				// to the generic PUSH_ERROR message below.
				AppHelper.showScreen(new MessageDialog(
						Localizer.getText("CAP_ERROR"),
						reason, this, 0));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			AppHelper.showScreen(new MessageDialog(
					Localizer.getText("CAP_ERROR"),
					Localizer.getText("PUSH_ERROR"), this, 0));
		}
	}
	
	/**
	 * Marks only the day of time relative to the start day. Begin day 100, time on day 102 and
	 * selectable length 5 give "00100". A day outside the range gives all zeros.
	 */
	private String buildDayMask(TalnolorDateTime time, String selectable, String start) {
		int baseDay = Localizer.parseDate(start);
		int calcDay = Localizer.dateToDayNumber(time) - baseDay;

		// Diese Zeile sollte ein ausgewählter Tag sein
		char[] days = new char[selectable.length()];
		for (int count=0; count < days.length; count ++) {
			days[count] = count == calcDay ? '1' : '0';
		}
		
		return new String(days);
	}

	@Override
	public boolean confirm(int reason, String s) {
		// Returns false for every reason and text.
		return false;
	}
}
