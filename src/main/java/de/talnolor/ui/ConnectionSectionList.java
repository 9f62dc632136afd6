/*
 * Turns one search result into the row interface of TimedItemList, with each row backed by one
 * Connection object in sections. The result can be a connection from a connection search, one
 * departure from a station board, or one train from a train search. Each of the three constructors
 * fills the time fields and sections from its source. The station-board and train-search
 * constructors then call loadTrain, which builds the per-stop info texts and attaches train
 * attributes to their single section. The getters index sections by row and mostly delegate to
 * Connection. Several of them return "---", 0 or null for sections whose type is not 2, and
 * updateSections passes only type-2 sections on to the display.
 */
package de.talnolor.ui;

import android.util.Log;

import de.talnolor.android.Connection;
import de.talnolor.android.TalnolorConverter;
import de.talnolor.jni.HLibBasicStop;
import de.talnolor.jni.HLibConSection;
import de.talnolor.jni.HLibConnection;
import de.talnolor.jni.HLibStationBoardResult;
import de.talnolor.jni.HLibString;
import de.talnolor.jni.HLibTrain;
import de.talnolor.jni.HLibTrainHandle;
import de.talnolor.jni.HLibTrainSearch;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TimedItemList;

import java.util.ArrayList;

public class ConnectionSectionList extends TimedItemList
{

	/**
	 * Raw list of Connection objects, one per row; every getter casts its elements to Connection,
	 * so nothing else may be added.
	 */
	ArrayList sections;

	/**
	 * Set only by the connection constructor, from the connection's duration, and returned by
	 * getDuration; the other two constructors leave it at 0 because the station-board one assigns
	 * a local variable of the same name.
	 */
	private int startTime;
	private int endTime;
	private String name;
	private int index;
	/**
	 * Time reported for row 0 by getItemTime instead of that section's own first-stop delay.
	 */
	private int lastTime;
	/**
	 * Only the connection constructor sets this, so getRowCount returns 0 for station-board and
	 * train-search lists.
	 */
	private int changeCount;
	/**
	 * Stays null unless loadTrain finds a valid train; getHeader and getBaseIndex check for null.
	 */
	private String[] infoTexts;


	/**
	 * Baut eine Liste von Verbindungsabschnitten aus einem Verbindungsobjekt
	 * auf
	 * 
	 * @param connection
	 *            Verbindungsobjekt
	 * @param index
	 *            Nummer der Verbindung in der Verbindungsliste
	 */

	public ConnectionSectionList(HLibConnection connection, int index)
	{
		this.index = index;
		dayOffset = TalnolorConverter.toInt(connection.getDate());
		// Math.max clamps a negative converted duration to 0.
		startTime = Math.max(0, TalnolorConverter.convertTime(connection.getDuration()));
		changeCount = (int) connection.getChangeCount();
		endTime = TalnolorConverter.convertTime(connection.getArrivalTime());
		lastTime = TalnolorConverter.convertTime(connection.getDepartureTime());

		loadTitle(connection);
		loadSections(connection);
	}



	/**
	 * Baut eine Liste von Verbindungsabschnitten aus einem Fahrtplansobjekt auf
	 * 
	 * @param result
	 *            Fahrtplanobjekt
	 * @param index
	 *            Nummer des Zuges in der Zugliste
	 * @param stationBoardRequest 
	 */
	public ConnectionSectionList(HLibStationBoardResult result, int index, TalnolorDateTime stationBoardRequest)
	{
		this.index = index;
		// Integer division by 2400 adds whole days to the date's day number: a converted time of
		// 2530 adds 1 day, while 1430 adds 0.
		int startTime = TalnolorConverter.convertTime(result.getTime(index));
		dayOffset = Localizer.dateToDayNumber(stationBoardRequest)+startTime/2400;
		this.lastTime = startTime;
		this.endTime = startTime;
		this.name = "";
		sections = new ArrayList();
		sections.add(new Connection(result, index));
		// loadTrain needs sections.get(0) to exist for addAttribute, and needs name already set
		// for the route-hint check, so both assignments come first.
		loadTrain(result.getTrainHandle(index));
	}

	/**
	 * Baut eine Liste von Verbindungsabschnitten aus einem Zugsuchobjekt auf
	 * 
	 * @param search
	 *            Zugsuchobjekt
	 * @param index
	 *            Nummer des Zuges in der Zugfundliste
	 */
	public ConnectionSectionList(HLibTrainSearch search, int index, TalnolorDateTime trainSearchRequest)
	{
		this.index = index;
		this.name = TalnolorConverter.toText(search.getTrainName(index));
		sections = new ArrayList();
		// The last argument is true only when no request time was given.
		sections.add(new Connection(search, index, trainSearchRequest == null));
		lastTime = ((Connection)sections.get(0)).getFirstStopDelay();
		endTime = lastTime;
		
		// Without a request time, dayOffset is not assigned here.
		if (trainSearchRequest != null) {
			int nday = Localizer.dateToDayNumber(trainSearchRequest);
			dayOffset = nday+endTime/2400;    
		}
		loadTrain(search.getTrainHandle(index));
	}

	private void loadTrain(HLibTrainHandle hTrain)
	{
		// An invalid handle loads nothing and leaves infoTexts null, but the handle is still
		// released at the end.
		if (hTrain.isValid())
		{
			HLibTrain train = new HLibTrain(hTrain);

			if (train.isValid())
			{
				StringBuilder cancelledStops;
				infoTexts = new String[train.getStopCount()];

				// One-element arrays act as out-parameters for getInfoTextRange and
				// getAttributeRange and are reused by both loops.
				int[] indexfrom = new int[1];
				int[] indexto = new int[1];

				for (int i = 0; i < infoTexts.length; i++)
				{
					// A fresh builder for each entry, so one entry's prefix never carries into the
					// next.
					cancelledStops = new StringBuilder();

					if (train.getInfoTextRange(i, indexfrom, indexto))
					{
						HLibBasicStop f = train.getStop(indexfrom[0]);
						HLibBasicStop t = train.getStop(indexto[0]);
						// A stop prefix is added only when both ends of the range are cancelled
						// and the range is not the whole route. With 10 route stops, range 0..9
						// gets no prefix, while a cancelled range 3..5 gives "A --> B: ".
						if (f.isCancelled() && t.isCancelled()
								&& (indexfrom[0] != 0 || indexto[0] != train.getRouteStopCount()-1))
						{
							cancelledStops.append(TalnolorConverter.toLocation(f.getLocation()).getName());

							// A one-stop range gives just "A: " with no arrow.
							if (indexfrom[0] != indexto[0])
							{
								cancelledStops.append(" --> ");
								cancelledStops.append(TalnolorConverter.toLocation(t.getLocation()).getName());
							}
							cancelledStops.append(": ");
						}
					}

					HLibString s = train.getStringAt(i);

					// If the string is invalid, the entry keeps only the prefix and may be empty.
					if (s.isValid())
						cancelledStops.append(TalnolorConverter.toText(s));

					infoTexts[i] = cancelledStops.toString();
				}
			
				int directions =train.getAttributeCount();
				
				for (int i=0; i<directions; i++) {
				    
				    HLibString dir = train.getAttributeCode(i);
				    HLibString category = train.getAttributeText(i);
				    
				    // An attribute missing either its code or its text is skipped and never
				    // reaches addAttribute.
				    if (dir.isValid() && category.isValid()) {
				        StringBuilder attributeExtra = new StringBuilder();
				        attributeExtra.append(TalnolorConverter.toText(category));
				        
				        HLibString routehint = train.getRouteHint(i);
				        
				        if (routehint.isValid() && !routehint.isEmpty()) {
				            String r = TalnolorConverter.toText(routehint);
				            // The route hint is appended only when it differs from the list title.
				            if (!r.equals(this.getTitleText())) {
				                attributeExtra.append(", ");
				                attributeExtra.append(r);   
				            }
				        }
				        
				        if (train.getAttributeRange(i,  indexfrom,  indexto)) {
				            // A -1 at one end takes the other end's value, so from -1 with to 4
				            // becomes the single stop 4..4. If both ends are -1, the check below
				            // skips the range.
				            if (indexfrom[0] == -1)
				                indexfrom[0] = indexto[0];
				            if (indexto[0] == -1)
				                indexto[0] = indexfrom[0];
				            
				            // As with info texts, a range covering the whole route adds no stop
				            // names.
				            if (indexfrom[0] != -1 && indexto[0] != -1 && !(indexfrom[0] == 0 && indexto[0] == train.getRouteStopCount()-1)) {
				                HLibBasicStop f = train.getStop(indexfrom[0]);
		                        HLibBasicStop t = train.getStop(indexto[0]);
		                        if (f.isCancelled() && t.isCancelled()) {
				                    attributeExtra.append(", ");
		                            attributeExtra.append(TalnolorConverter.toLocation(f.getLocation()).getName());
		            
				                    if (indexfrom[0] != indexto[0])
		                            {
				                        attributeExtra.append(" --> ");
					                    attributeExtra.append(TalnolorConverter.toLocation(t.getLocation()).getName());
		                            }
		                        }
				            }
				        }
				        
				        ((Connection)sections.get(0)).addAttribute(0, i, TalnolorConverter.toText(dir), attributeExtra.toString());
				    }
				}
			}
			// Released even when the train itself was not valid.
			train.release();
		}
		hTrain.release();
	}

	/**
	 * Uebertraegt die Zugabschnitte der Liste in die Anzeige
	 */
	public void updateSections()
	{
		// Only type-2 sections go to setSections; the row index i is passed along unchanged.
		for (int i = 0; i < sections.size(); i++)
		{
			Connection c = (Connection) sections.get(i);

			if (c.getType() == 2)
			{
				setSections(c.getStartEntry(this, i), c.getEndEntry(this, i), i);

				// Schraffierungsgrenzen setzen
				if (c.getStartIndex() != -1 && c.getEndIndex() != -1)
				{
					// The hatching bounds lie one inside the section's indices: start 2 and end 7
					// give setFlag(3) and setGap(6).
					setFlag(c.getStartIndex() + 1, i);
					setGap(c.getEndIndex() - 1, i);
				}
			}
		}
	}

	/**
	 * Gibt die Liste der Verbindungsabschnitte aus dem Erbindungsobjekt aus
	 * und fuegt sie in den Hilfspuffer ein
	 * @param connection
	 */
	private void loadSections(HLibConnection connection)
	{

		// Replaces the list; null sections are logged and skipped, so there can be fewer rows than
		// getSectionCount.
		sections = new ArrayList();
		for (int i = 0; i < connection.getSectionCount(); i++)
		{
			HLibConSection section = connection.getSection(i);

			if (section == null)
			{
				Log.e(getClass().getSimpleName(), "Why is this null here?");
			}
			else
			{
				sections.add(new Connection(section));
				// Each native section is disposed once its Connection has been constructed.
				section.dispose();
			}
		}
	}

	/**
	 * Extrahiert den Verbindungstitel und fuegt ihn in den Hilfspuffer ein
	 * @param connection
	 */
	private void loadTitle(HLibConnection connection)
	{
		// A null title becomes "", so getTitleText does not return null for connection lists.
		String temp = TalnolorConverter.toText(connection.getTitle());

		if (temp != null)
		{
			name = temp;
		}
		else
		{
			name = "";
		}
	}

	@Override
	public int getItemCount()
	{
		return sections.size();
	}
	
	@Override
	public String getItemName(int i)
	{
		
		// Type-2 rows use the Connection's name, falling back to parseKeyword of the trimmed text;
		// other types show an empty name.
		Connection con = (Connection)sections.get(i);
		if (con.getType()==2) {
			String name = con.getName();
			if (name != null)
				return name; 
			return parseKeyword(getTrimmedText(i));
		}
		else
			return "";
	}

	@Override
	public String getItemKey(int i)
	{
		Connection c = (Connection) sections.get(i);

		if (c.getType() == 2)
		{
		    // A missing or empty departure platform is shown as "---", as are rows of other types.
		    String platform = c.getFirstStopPlatform();
		    
		    if (platform == null || platform.equals(""))
		        return "---";
		    return platform;
		}
		else
		{
			return "---";
		}
	}


	@Override
	public String getItemType(int i)
	{
		return ((Connection) sections.get(i)).getFirstStopName();
	}

	@Override
	public String getItemCode(int i)
	{
		return ((Connection) sections.get(i)).getLastStopName();
	}

	@Override
	public String getItemText(int i)
	{
		// Pads with spaces at the first space until the text is 8 characters long: "S 5" becomes
		// "S" plus six spaces plus "5". Text without a space is returned unchanged.
		StringBuffer buf = new StringBuffer(((Connection) sections.get(i)).getDirection());
		
		// Trainname
		int pos = buf.indexOf(" ");
		if (pos != -1)
		{
			while (buf.length() < 8)
				buf.insert(pos, " ");
		}
		return buf.toString();
	}

	@Override
	public int getItemState(int i)
	{
		// The row state is the Connection type; 2 is the value the other getters treat as a full
		// section.
		return ((Connection) sections.get(i)).getType();
	}

	@Override
	public String getTitleText()
	{
		return name;
	}

	@Override
	public String getItemNameAt(int identifier, int position) {
		return ((Connection)sections.get(identifier)).getNameAt(position);
	}

	

	@Override
	public int getArrivalTime(int i)
	{
		// The last row takes the overall arrival time from the source rather than its section's
		// last-stop delay.
		if (i == getItemCount() - 1)
			return endTime;
		return ((Connection) sections.get(i)).getLastStopDelay();
	}

	@Override
	public int getDuration()
	{
		return startTime;
	}

	@Override
	public String getPlaceholder(int i)
	{
		Connection c = (Connection) sections.get(i);

		if (c.getType() == 2)
		{
			// A missing or empty arrival platform is shown as "---".
			String pl = c.getLastStopPlatform();
			if (pl == null || pl.equals(""))
				return "---";
			return pl;
		}
		else
		{
			return "---";
		}
	}

	@Override
	public int getPenalty(int i)
	{
		Connection c = (Connection) sections.get(i);

		if (c.getType() == 2)
		{
			return c.getLastStopId();
		}
		else
		{
			return 0;
		}
	}

	@Override
	public int getSectionDuration(int i)
	{
		return ((Connection) sections.get(i)).getChanges();
	}

	@Override
	public int getRowCount()
	{
		// Returns the change count from the connection constructor, otherwise 0.
		return changeCount;
	}

	public String getHeader(int i)
	{
		// Returns "" when no train info was loaded.
		return infoTexts != null ? infoTexts[i] : "";
	}

	public boolean isEmpty()
	{
		return false;
	}

	public int getWeight(int i)
	{
		Connection c = (Connection) sections.get(i);

		if (c.getType() == 2)
		{
			return c.getFirstStopId();
		}

		return 0;
	}

	public int getItemTime(int i)
	{
		// Row 0 uses lastTime, which the constructors set from the departure time or the
		// first-stop delay.
		if (i == 0)
		    return lastTime;
		return ((Connection) sections.get(i)).getFirstStopDelay();
	}

	public String getItemId(int i)
	{
		Connection c = (Connection) sections.get(i);
		// Non-type-2 rows have no destination and return null.
		return c.getType() == 2 ? c.getDestinationName() : null;
	}

	public int getItemSpan(int i)
	{
		return ((Connection) sections.get(i)).getAttributeCount();
	}

	public String getItemInfo(int i)
	{
		return null;
	}

	public String getItemUrl(int i)
	{
		return null;
	}

	public String getItemSymbol(int i)
	{
		return getItemUrl(i);
	}
	
	public String getItemRef(int i) {
		return null;
	}

	public int getItemLevel(int i)
	{
		return 0;
	}

	public String getItemValue(int i)
	{
		return null;
	}

	public String getRealtimePlatform(int i, boolean shortForm)
	{
		return null;
	}

	public int getLimit()
	{
		return 0;
	}

	public int getTotal()
	{
		return 0;
	}

	public int getBaseIndex()
	{
		// Number of info texts, or 0 when no train was loaded.
		return infoTexts != null ? infoTexts.length : 0;
	}

	public int[] getPath(int i)
	{
		return ((Connection) sections.get(i)).getFirstStopCoordinates();
	}

	public int[] getRange(int i)
	{
		return ((Connection) sections.get(i)).getLastStopCoordinates();
	}
}
