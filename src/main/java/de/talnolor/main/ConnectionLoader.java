/*
 * Loads train connections or a departure/arrival board for a TripRequest from configured HTTP
 * servers and turns the XML replies into Journey objects. requestConnections runs up to two
 * requests in order: requestTid first finds the train number when only a train name is known, then
 * requestEzConnections fetches the board. Both feed XmlStreamParser with this object as its
 * SearchCallback, so startSearch is where parsed elements land: journeys, HIM messages, errors and
 * train handles. The journeys list, the result list, himMessages and serverError are shared
 * between these requests and the callbacks, and parseConnections runs the same parsing on bytes it
 * is given.
 */
package de.talnolor.main;

import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.Localizer;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class ConnectionLoader extends AbstractScreen implements SearchCallback
{
	/**
	 * List that parseJourney searches for an entry with the same train and time, to copy its title
	 * and details into each new Journey.
	 */
	private MergedItemList result;
	/**
	 * Journeys gathered by startSearch while parsing; set to null by an Err element or by a failed
	 * parse.
	 */
	private Vector journeys;
	/**
	 * Global HIM messages keyed by their header; created only when the first global message
	 * arrives.
	 */
	private Hashtable himMessages;
	private ContextHolder context;
	/**
	 * Set by an Err element in the reply; cleared just before each board parse so an earlier error
	 * does not carry over.
	 */
	private boolean serverError;

	public ConnectionLoader(ContextHolder context, TripRequest request)
	{
		super(request);
		this.context = context;
	}

	public MergedItemList requestConnections(ResponseListener listener)
	{
		// Stays null unless both requests succeed, so a null return means an error or a
		// cancellation that the listener has already been told about.
		MergedItemList result = null;

		TalnolorDateTime reqdt = request.getRequestTime();
		if (reqdt == null)
			reqdt = new TalnolorDateTime();

		// Must exist before parsing starts, because parseJourney calls findIndexAfter and
		// getConnection on it for every journey.
		this.result = new MergedItemList(request, null, null, null);
		listener.setSelection(3);
		// A true return from either request stops the chain; the board request runs only after any
		// train-number lookup has succeeded or was not needed.
		if (!requestTid(listener)) {
			listener.setMode(1);
			if (!requestEzConnections(reqdt, listener)) {
				listener.setMode(2);
				JourneySpan connections = new JourneySpan(request, journeys);
				this.result.setSecondary(connections);
				result = this.result;
				listener.reset();
			}
		}
		return result;
	}

	/**
	 * Does nothing and returns false unless a train name is set and the train number is still -1.
	 * It sends the name, start and target station, product filter, time and date to the TID
	 * server, then parses the reply, where a JHandle element sets the train number through
	 * startSearch. Returns true on a network error, a parse failure, or when the number is still
	 * -1 after parsing.
	 */
	private boolean requestTid(ResponseListener listener)
	{
		boolean error = false;
	
		if (request.getTrainName() != null && request.getTrainNr() == -1) {
			listener.setSelection(3);

			UrlBuilder url = new UrlBuilder((String)Talnolor.config.get("URL_TID_SERVER"),
				(String)Talnolor.config.get("URL_TID_DOCUMENT"));
			AppHelper.addVersionInfo(context, url);

			// Adds fixed key/value pairs URL_TID_KEY_0/URL_TID_VAL_0, _1, and so on, stopping at
			// the first index that has no value entry.
			for (int i = 0; Talnolor.config.containsKey("URL_TID_VAL_"+i); i++)
				url.addParam((String)Talnolor.config.get("URL_TID_KEY_"+i), 
					(String)Talnolor.config.get("URL_TID_VAL_"+i));

			url.addParam((String)Talnolor.config.get("URL_TID_KEY_STID"),
				""+request.getStartStationTrain());

			url.addParam((String)Talnolor.config.get("URL_TID_KEY_LOCF_STID"),
				""+request.getTargetStationTrain());

			// With no products chosen, a fixed all-ones filter string is sent in their place.
			if(!request.getProducts().equals(""))
				url.addParam((String)Talnolor.config.get("URL_TID_KEY_PRODF"),
					request.getProducts());
			else
				url.addParam((String)Talnolor.config.get("URL_TID_KEY_PRODF"),
					"11111111111111");

			url.addParam((String)Talnolor.config.get("URL_TID_KEY_TEXTF"),
				request.getTrainName());
					
			TalnolorDateTime dt = request.getTrainBaseTime();
			// Formats the hhmm value as HH:MM; for example 905 gives hour 9 and minute 5, so
			// "09:05". The %24 wraps an hour past 23 back to the start of the day.
			int time = Localizer.toHhmm(dt);					
			StringBuffer timeString = new StringBuffer();
			if (time/100%24 < 10)
				timeString.append("0");
			timeString.append((time/100)%24);
			timeString.append(":");
			if (time%100 < 10)
				timeString.append("0");
			timeString.append(time%100);

			url.addParam((String)Talnolor.config.get("URL_TID_KEY_TIME"),
				timeString.toString());
				
			url.addParam((String)Talnolor.config.get("URL_TID_KEY_DATE"),
				Localizer.formatDate(dt));
				
			listener.setMode(1);
			byte[] data;
			try {
				data = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(url.buildUrl()), listener);
			} catch (NetworkException e) {
				// The error is passed on only while the listener is not enabled; either way the
				// method reports failure.
				if (!listener.isEnabled())
					listener.onError(e);
				return true;
			}
			listener.setMode(2);
		
			XmlStreamParser xml = new XmlStreamParser(this);

			try {
				xml.parse(data);
			}
			catch (Exception e)
			{
				listener.onStatus(-1,e.getMessage());
				return true;
			}
			
			// JHandle in the reply is the only thing here that changes the train number, so -1
			// means the server did not identify the named train.
			if (request.getTrainNr() == -1) {
				listener.onStatus(-1,request.getTrainName()+" notfound");
				error=true;
			}
			else {
				listener.setMode(3);
				listener.reset();
			}
		}
		return error;
	}

	/**
	 * Startet einen HTTPLoader zum Laden von Connections und übergibt diese dem Listener.<br><br>
	 * Wenn diese Methode <code>true</code> zurückgibt, dann ist ein Fehler aufgetreten
	 * oder die Anfrage wurde abgebrochen. Im Fehlerfall wurde bereits
	 * der Listener mit der Fehlermeldung aufgerufen.
	 **/
	private boolean requestEzConnections(TalnolorDateTime reqdt, ResponseListener listener)
	{
		// Never set to true; every failure path returns true directly.
		boolean error = false;

		listener.setSelection(3);

		UrlBuilder url = new UrlBuilder((String)Talnolor.config.get("URL_EZ_SERVER"),
			(String)Talnolor.config.get("URL_EZ_DOCUMENT"));
		AppHelper.addVersionInfo(context, url);

		for (int i = 0; Talnolor.config.containsKey("URL_EZ_KEY_"+i); i++)
			url.addParam((String)Talnolor.config.get("URL_EZ_KEY_"+i),
				(String)Talnolor.config.get("URL_EZ_VAL_"+i));

		int time = Localizer.toHhmm(reqdt);
		StringBuffer timeString = new StringBuffer();
		if (time/100%24 < 10)
			timeString.append("0");
		timeString.append((time/100)%24);
		timeString.append(":");
		if (time%100 < 10)
			timeString.append("0");
		timeString.append(time%100);
		url.addParam((String)Talnolor.config.get("URL_EZ_KEY_TIME"),
			timeString.toString());

		// When a train number is known from requestTid and the journey-id key is configured, the
		// request asks for that one journey (id, cycle, pool value, same time) and drops
		// maxJourneys.
		if (request.getTrainNr() != -1 && Talnolor.config.get("URL_EZ_KEY_JOURNEY_ID") != null)
		{
			url.addParam((String)Talnolor.config.get("URL_EZ_KEY_JOURNEY_TIME"), timeString.toString());
			url.addParam((String)Talnolor.config.get("URL_EZ_KEY_JOURNEY_ID"), Integer.toString(request.getTrainNr()));
			url.addParam((String)Talnolor.config.get("URL_EZ_KEY_JOURNEY_CYCLE"), Integer.toString(request.getCycleNr()));
			url.addParam((String)Talnolor.config.get("URL_EZ_KEY_JOURNEY_PUIC"), Integer.toString(request.getPoolUic()));
			url.removeParam("maxJourneys");
		}

		url.addParam((String)Talnolor.config.get("URL_EZ_KEY_DATE"),
			Localizer.formatDate(reqdt));

		// The board-type value comes from URL_EZ_VAL_AB for departures and from URL_EZ_VAL_AN
		// otherwise.
		if (request.isDeparture()) {
			url.addParam((String)Talnolor.config.get("URL_EZ_KEY_BOARDTYPE"),
				(String)Talnolor.config.get("URL_EZ_VAL_AB"));
		}
		else {
			url.addParam((String)Talnolor.config.get("URL_EZ_KEY_BOARDTYPE"),
				(String)Talnolor.config.get("URL_EZ_VAL_AN"));
		}

		if (request.getStartLocation() != null && request.getStartLocation().getRef() != null)
			url.addParam((String)Talnolor.config.get("URL_EZ_KEY_STATION"),
				request.getStartLocation().getRef());

		if(!request.getProducts().equals(""))
			url.addParam((String)Talnolor.config.get("URL_EZ_KEY_PRODF"),
					request.getProducts());
		else
			url.addParam((String)Talnolor.config.get("URL_EZ_KEY_PRODF"),
					"11111111111111");

		if (request.getTextFilter() != null)
			url.addParam((String)Talnolor.config.get("URL_EZ_KEY_TEXTF"),
					request.getTextFilter());

		// Only the first possible destination is used. A ref that parses as an integer, such as
		// "8000105", is sent as a station id; if parsing throws for any reason, the raw ref is
		// sent under the triple-id key.
		if (request.getPossibleDestinations() != null)
		{
		  try
		  {
		    // Versuche normale stationID zu ermitteln
		    url.addParam((String)Talnolor.config.get("URL_EZ_KEY_LOCF_STID"),
            ""+Integer.parseInt(request.getPossibleDestinations()[0].getRef()));
		  }
		  catch (Exception e)
		  {
		    // TripleId
        url.addParam((String)Talnolor.config.get("URL_EZ_KEY_LOCF_TRIPLEID"),
            request.getPossibleDestinations()[0].getRef());
		  }
		}

    // A locked request sends disableEquivs=1 and ignoreMasts=1 as literal parameters, not through
    // the config keys.
    if (request.isLocked())
    {
      url.addParam("disableEquivs", "1");
      url.addParam("ignoreMasts", "1");
    }

		listener.setMode(1);

		byte[] data=null;

		try {
			data = HttpLoader.fetch(UrlBuilder.appendLanguageKeys(url.buildUrl()), listener);
			// The listener gets the raw bytes before they are parsed.
			listener.onData(data);
		}
		catch (NetworkException e) {
			if (!listener.isEnabled())
				listener.onError(e);
			return true;
		}

		listener.setMode(2);
		XmlStreamParser xml = new XmlStreamParser(this);
		serverError = false;
		try {
	         xml.parse(data);

		} catch (Exception e)
		{
			// On a parse failure the journeys are dropped and the listener gets a generic info
			// text, not the exception message.
			e.printStackTrace();
			journeys = null;
			listener.reset();
			listener.onStatus(-1,Localizer.getText("LINFO_INFO_MSG"));
			return true;
		}
		// An Err element does not throw; startSearch only sets this flag, so it is checked here
		// after the parse.
		if (serverError)
		{
			listener.reset();
			listener.onStatus(-1,Localizer.getText("LINFO_INFO_MSG"));
			return true;
		}
		listener.setMode(3);
		listener.reset();
		return error;
	}

	@Override
	public void cancel()
	{
		// Replaces the list with an empty one, so requestConnections can still build a JourneySpan
		// from it.
		journeys = new Vector();
	}

	/**
	* Called while parsing XML responses.  This implements the SearchCallback.
	*/
	@Override
	public boolean startSearch(String msgkey, Hashtable vars, boolean secondLevel, String fullString)
	{
		if (msgkey.equals("Journey"))
		{
			Journey connection = parseJourney(vars);
			if (connection != null)
				journeys.addElement(connection);
		}
		if (msgkey.equals("HIMMessage"))
		{
			parseHimMessage(vars);
		}
		if (msgkey.equals("Err"))
		{
			journeys = null;
			serverError = true;
			Enumeration keys = vars.elements();
			while (keys.hasMoreElements())
			{
				String key = (String)keys.nextElement();
				System.out.println(key);
			}
			return false;
		}
		if (msgkey.equals("JHandle"))
		{
			if (vars.get("cycle") != null && vars.get("puic") != null && vars.get("tNr") != null)
			{
				try
				{
          int cycle = Integer.parseInt((String)vars.get("cycle"));
          int puic = Integer.parseInt((String)vars.get("puic"));
          int trainno = Integer.parseInt((String)vars.get("tNr"));
          request.setTrainNumbers(trainno, cycle, puic);
				}
				catch (Exception e)
				{
					//Tue nichts.
				}
				
			}
		}
	    return false;
	}
	
	/**
	* Called when parsing XML responses.  This implements the SearchCallback.
	*/
	@Override
	public void onFinished()
	{
	}

	/**
	 * Erzeugt aus den von XmlStreamParser gelieferten Variablen ein Journey-Objekt.
	 **/
	public Journey parseJourney(Hashtable ts)
	{
		TalnolorDateTime dt = new TalnolorDateTime();
		String platform = "---";
		String newplatform = "---";
		String nonStopInfo = Localizer.getText("NO_VT_INFO");
		String startName = request.getStartLocation().getName();
		String target = "---";
		String trainname = null;
		String hafasname = null;
		String administration = null;
		String operator = null;
		int dirnrdep = 0;
		int dirnrarr = 0;
		int delay = Integer.MIN_VALUE;
		int time = 0;
		int date = Localizer.dateToDayNumber(dt);
		String delayreason = null;
		String depStation = null;
		boolean cancelled = false;
		String sIcon = null;
		String strConnecting = null;
		String trainCat = null;
		boolean isHprod = false;
		
		if (ts.get("fpTime") != null)
		{
			try
			{
			  String val = (String)ts.get("fpTime");
			  String[] tokens = StringUtils.split(val, ":");
				// fpTime "08:15" splits into "08" and "15"; their concatenation gives 815, the
				// hhmm form later compared with getItemTime(0).
				time = Integer.parseInt(tokens[0]+tokens[1]);
				dt.setField(Calendar.HOUR_OF_DAY, Integer.parseInt(tokens[0]));
				dt.setField(Calendar.MINUTE, Integer.parseInt(tokens[1]));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}

		if (ts.get("fpDate") != null)
		{
			try
			{
				date = Localizer.dateToDayNumber(Localizer.parseDateLoose((String)ts.get("fpDate")));
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return null;
			}
		}

		// e_delay takes priority over delay. If neither is present or the value is empty, delay
		// stays Integer.MIN_VALUE; the value "cancel" marks the journey cancelled and also leaves
		// delay unchanged.
		String d;
		if (ts.get("e_delay") != null)
			d = (String)ts.get("e_delay");
		else if (ts.get("delay") != null)
			d = (String)ts.get("delay");
		else
			d = null;
			
		trainCat = (String)ts.get("class");
		// Only the exact value "1" counts as high priority; the result is stored through
		// setSelected.
		isHprod = ts.get("highPriorityAttr")!=null?"1".equals(ts.get("highPriorityAttr")):false;
	  if (ts.get("hafasname") != null) hafasname = (String)ts.get("hafasname");
	  if (ts.get("administration") != null) administration = (String)ts.get("administration");
	  if (ts.get("operator") != null) operator = (String)ts.get("operator");

		if (d != null && d.length() != 0)
		{
			if (d.equals("cancel"))
				cancelled = true;
			else
				delay = StringUtils.parseOffset(d);
		}

		if (ts.get("newpl") != null) newplatform = (String)ts.get("newpl");
		if (ts.get("platform") != null) platform = (String)ts.get("platform");
		
		// dir is used only for departure boards; otherwise, or when dir is missing, targetLoc is
		// used if present.
		if (ts.get("dir") != null && request.isDeparture())
		{
			target = (String)ts.get("dir");
		}
		else if (ts.get("targetLoc") != null)
		{
			target = (String)ts.get("targetLoc");
		}

		// dirnr goes to the departure or arrival slot depending on the request direction; a value
		// that is not a number leaves both at 0.
		if (ts.get("dirnr") != null)
		{
			try
			{
				if (request.isDeparture())
					dirnrdep = Integer.parseInt((String)ts.get("dirnr"));
				else
					dirnrarr = Integer.parseInt((String)ts.get("dirnr"));
			}
			catch (Exception e)
			{
			}
		}
		
		if (ts.get("delayReason") != null) delayreason = (String)ts.get("delayReason");
		else delayreason = "---";

		if (ts.get("depStation") != null) depStation = (String)ts.get("depStation");
		else depStation = startName;

		if (ts.get("icon") != null)
			sIcon = (String)ts.get("icon");
		if (ts.get("connectingState") != null)
			strConnecting = (String)ts.get("connectingState");

		if (ts.get("prod") != null)
			trainname = (String)ts.get("prod");
		else
			trainname = "";

		if (journeys.size() == 0)
			result.isReachable(dt);

		String[] details = null;
		// Scans forward from the first entry after this journey's time. The first entry whose item
		// text matches the normalized train name and whose time equals the hhmm value supplies the
		// nonstop info and one detail name per item span.
		int idxstart = result.findIndexAfter(dt);
		int index = idxstart;
		boolean found = false;

		while (!found && index < result.size())
		{
			TimedItemList c = result.getConnection(index);
			if (c.getItemText(0).trim().equals(Journey.normalizeKey(trainname)) && c.getItemTime(0) == time)
			{
				// hier Überprüfung der relevanten Zusatzdaten
				nonStopInfo = c.getTitleText();
				details = new String[c.getItemSpan(0)];
				for (int i = 0; i < c.getItemSpan(0); i++)
					details[i] = c.getItemNameAt(0,i);
					
				found = true;
			}
			index++;
		}
		
		Journey newjourney = new Journey(depStation, target, trainname, platform,
				date, time, newplatform, delay, delayreason, nonStopInfo, details, trainCat, hafasname, sIcon,
				dirnrarr, dirnrdep, administration, operator, strConnecting, cancelled);
		newjourney.setSelected(isHprod);

		return newjourney;
	}

	/**
	 * Wertet eine HIM-Meldung aus. Globale Meldungen werden gesammelt,
	 * alle anderen an die zuletzt gelesene Fahrt angehängt.
	 **/
	public void parseHimMessage(Hashtable ts)
	{
		boolean global = false;
		String head = "";
		String lead = "";
		String dispo = "";

		for (Enumeration e = ts.keys(); e.hasMoreElements();)
		{
			String klasse = (String)e.nextElement();

			String value = (String)ts.get(klasse);
			if (klasse.equals("header"))
				head = value;
			else if (klasse.equals("lead"))
				lead = value;
			else if (klasse.equals("display"))
				dispo = value;
			else if (klasse.equals("global"))
				global = true;
		}

		StringBuffer strb = new StringBuffer();
		// The stored global text is HTML with the header in bold, a line break, and then the lead
		// text.
		strb.append("<b>").append(head).append("</b><br>").append(lead);

		String message = strb.toString();
		
		if (global)
		{
			if (himMessages == null)
				himMessages = new Hashtable();
			himMessages.put(head,message);
		}
		else if (journeys != null && journeys.size() >= 1)
		{
			Journey connection = (Journey)journeys.lastElement();
			String[] detailrow = new String[3];
			detailrow[0] = head;
			detailrow[1] = lead;
			detailrow[2] = dispo;
			connection.addDetailRow(detailrow);
		}
	}

	public Hashtable getHimMessages()
	{
		return himMessages;

	}

	/**
	 * Parses reply bytes it is given without any network request and wraps the resulting journeys
	 * in a JourneySpan. It replaces the shared result list first, so parseJourney matches against
	 * a fresh empty list. A parse failure sets journeys to null before the span is built.
	 */
	public MergedItemList parseConnections(TripRequest request, byte[] data)
	{
		result = new MergedItemList(request, null, null, null);
		XmlStreamParser xml = new XmlStreamParser(this);
		try {
			xml.parse(data);
		} catch (Exception e) {
			e.printStackTrace();
			journeys = null;
		}
		JourneySpan conspan = new JourneySpan(request, journeys);
		result.setSecondary(conspan);
    return result;
	}
}
