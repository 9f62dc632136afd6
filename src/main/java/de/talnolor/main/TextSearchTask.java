/*
 * Sends a free-text search query to a server and turns its JSON reply into a trip request that
 * opens the matching input form. start shows a progress dialog that runs this Runnable; run builds
 * the URL, fetches the reply through that dialog, and reads the request type, date, time, mode and
 * locations. Connection (CON) and board (STB) requests lead to a form and Talnolor.openTrip. Any
 * other type, or any failure, shows an error dialog whose callback returns to the owner panel.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.InputPage;
import de.talnolor.ui.LocationTracker;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.ProgressRequestDialog;
import de.talnolor.ui.WebBugTracker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Fragt mittels HTTP-Request auf dem Server -Wortauswertung- ab und hat anschliessend
 * nichts anderes zu tun als beteiligte Objekte zu starten
 * evtl. eine Fehlermeldung auszugeben
**/
public class TextSearchTask implements Runnable
{
	/**
	 * Progress dialog passed to HttpLoader.fetch; set to null once run has shown an error dialog.
	 */
	private ProgressRequestDialog searchTask;
	private BasePanel owner;
	private String query;
	
	public TextSearchTask(BasePanel owner,String query)
	{
		this.owner = owner;
		this.query = query;
		
	}


	/** 
	 * Zeigt einen Fortschrittsdialog für die Suche an.
	**/
	public void start() 
	{
		WebBugTracker.sendWebBug(11);
		searchTask = new ProgressRequestDialog("", this, 
			new RequestCallback(owner, null, 9), 0);
		AppHelper.showScreen(searchTask);	
	}
	
	/**
	 * Startet ggf. die Suche im Hintergrund und liest anschliessend das Suchergenis
	 * ein und wertet es schliesslich auch gleich aus.
	 **/
	@Override
	public void run()
	{	
		try
		{
			UrlBuilder url = new UrlBuilder(
				(String)Talnolor.config.get("URL_TXTSEARCH_SERVER"),
				(String)Talnolor.config.get("URL_TXTSEARCH_DOCUMENT"));
			
			url.addParam((String)Talnolor.config.get("URL_TXTSEARCH_INPUT"), query);

			LocationTracker tracker = LocationTracker.getInstance();
			int xpos = tracker.getLongitude();
			int ypos = tracker.getLatitude();
			// The position is added only when both coordinates are non-zero, so a position with
			// either value exactly 0 is not sent.
			if (xpos != 0 && ypos != 0)
			{
				// GPS-Location mitsenden
				url.addParam((String)Talnolor.config.get("URL_TXTSEARCH_XPOS"), xpos+"");
				url.addParam((String)Talnolor.config.get("URL_TXTSEARCH_YPOS"), ypos+"");
			}
			
			byte[] data = HttpLoader.fetch(
				UrlBuilder.appendLanguageKeys(url.buildUrl(true)),
				searchTask,null,null,true);

			//Parse JSON	
			JSONObject jsTokenizer = (JSONObject) new JSONTokener(StringUtils.decodeUtf8(data)).nextValue();
			// Expected shape: requests[0] holds type, datetime[0] with date, time and mode, and
			// locations, where each entry is an array whose first object is used. A missing key or
			// element throws and ends in the generic error dialog.
			JSONObject jsonObj = jsTokenizer.optJSONArray("requests")
				.getJSONObject(0);
			
			String simpleRequestType = jsonObj.getString("type");
			
			JSONObject jsonDate = jsonObj.getJSONArray("datetime").getJSONObject(0);
			String simpleDate = jsonDate.getString("date");
			String simpleTime = jsonDate.getString("time");
			String simpleMode = jsonDate.getString("mode");
			
			JSONArray jsonLocations = jsonObj.getJSONArray("locations");			
			
			Location2[] locations = new Location2[jsonLocations.length()];
			for (int i=0; i<jsonLocations.length(); ++i)
			{
				JSONObject jsonLoc = jsonLocations.getJSONArray(i).getJSONObject(0);
				
				// A CURRENT_POSITION entry becomes an empty Location2 of type 98 and is not stored
				// in StationStore.
				if ("CURRENT_POSITION".equals(jsonLoc.optString("key")))
				{
					locations[i] = new Location2();
					locations[i].setType(98);
				}
				else
				{
					locations[i] = new Location2(jsonLoc.getString("value"), jsonLoc.getString("id"));
					locations[i].setX(jsonLoc.optInt("xcoord"));
					locations[i].setY(jsonLoc.optInt("ycoord"));
					
					// Server types 1 and 2 carry over unchanged and 4 becomes 3; any other value
					// leaves the type Location2 sets by default.
					switch (jsonLoc.optInt("type"))
					{
					  case 1: locations[i].setType(1);
						break;
					  case 2: locations[i].setType(2);
						break;
					  case 4: locations[i].setType(3);
						break;
					}
					
					StationStore.saveStation(locations[i]);
				}
			}
			
			// Dots in the date are turned into dashes before being joined with the time and
			// parsed.
			TalnolorDateTime requestDate = Localizer.parseDateTime(
				simpleDate.replace('.', '-') + " " + simpleTime);
			
			TripRequest tripRequest;
			
      // CON needs at least two locations (start and target) and uses a third as via. STB uses the
      // first as the station and an optional second as the only destination filter. In both cases
      // mode "DEP" means departure and any other mode means arrival.
      if ("CON".equals(simpleRequestType))
      {
        tripRequest = new TripRequest(locations[0], locations[1], requestDate);
        if (locations.length > 2)
          tripRequest.setViaLocation(locations[2]);
				tripRequest.setDeparture("DEP".equals(simpleMode));
			}
      else if ("STB".equals(simpleRequestType))
      {
        tripRequest = new TripRequest(locations[0], "", requestDate);
        if (locations.length > 1)
          tripRequest.setPossibleDestinations(new Location2[] {locations[1]});
				tripRequest.setDeparture("DEP".equals(simpleMode));
			}
      else if ("UNKNOWN".equals(simpleRequestType))
      {
        // Hinweis anzeigen: Nix gefunden
        AppHelper.showScreen(new MessageDialog(
          Localizer.getText("CAP_ERROR"), 
          Localizer.getText("LV_ERR_OUTPUTEMPTY"),
          new RequestCallback(owner, null, 9),
          0));
        
        searchTask = null;
        return;
        
      }
      else
      {
        // Hinweis anzeigen: Nicht verfügbar
        AppHelper.showScreen(new MessageDialog(
          Localizer.getText("CAP_ERROR"), 
          Localizer.getText("GPS_ST_NOT_AVAIL"),
          new RequestCallback(owner, null, 9),
          0));
        
        searchTask = null;
        return;
      }
			
			
			InputPage inputForm;
			// Type 0 opens the connection form; any other type opens the departure form.
			if (tripRequest.getType() == 0)
			{
				inputForm = new ConnectionRequestScreen();
				
				((ConnectionRequestScreen)inputForm).applyConnection(tripRequest);			
		    
				AppHelper.replacePage(inputForm, null, "connection", 12);
			  
			}
			else
			{
        inputForm = new DepartureRequestForm(null);
				
				((DepartureRequestForm)inputForm).applyRequest(tripRequest);
				((DepartureRequestForm)inputForm).setJourneyFilter(tripRequest.getRequestTime());
        
        AppHelper.replacePage(inputForm, null, "departure", 12);
			  
				// For boards the request is rebuilt from the filled form, so openTrip receives the
				// form's version and not the parsed one.
				tripRequest = ((DepartureRequestForm)inputForm).buildRequest();
				
			}
			
			Talnolor.openTrip(tripRequest, inputForm);
			
		}
		catch (NetworkException ne)
		{
			AppHelper.showScreen(ne.buildErrorDialog(
				new RequestCallback(owner, null, 9),
				0));
			
			searchTask = null;
		}
		catch (Exception ex)
		{
			AppHelper.showScreen(new MessageDialog(
				Localizer.getText("CAP_ERROR"), Localizer.getText("CAP_ERROR"),
				new RequestCallback(owner, null, 9),
				0));
			
			searchTask = null;
		}
				
	}
}
