package de.talnolor.main;

import de.talnolor.ui.Localizer;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Aufbau der Daten der Verbindungssuche.
 */
public final class JourneySpan {
	/**
	 * One constructor sets sectionCalculator and the other sets sections. Every query branches on
	 * which of the two is present.
	 */
	private int startIndex = -1;
	private int endIndex = -1;
	/** Suchmaske */
	private TripRequest request;
	/** Die enthaltene Verbindung */
	public ResourceReader connection;
	/** Berechnungszeit der Daten */
	private TalnolorDateTime calcTime;
	/** Scheduler für einen bestimmten Teil */
	private RouteSchedule sectionCalculator;
	/** Zeit der ersten Tafel */
	private TalnolorDateTime firstTime;
	/** Zeit der letzten Tafel*/
	private TalnolorDateTime lastTime;
	/** Tatsächlicher Inhalt einer Verbindung */
	private Vector sections;

	/**
	 * Generiert anhand einer Suchmaske (Daten), der Verbindung und der früheren Ankunftszeit ein Bahnhofstafelsystem
	 * @param request die Suchmaske
	 * @param connection die Verbindung
	 * @param arrival die frühere Ankunftszeit
	 */
	public JourneySpan(TripRequest request, ResourceReader connection, TalnolorDateTime arrival) {
		this.request = request;

		this.connection = connection;
		
		// This stays at the current time if the index map has no readable SOT.CalcTime.
		calcTime = new TalnolorDateTime();
		
		Hashtable table = connection.getIndexMap();
		if (table != null && table.containsKey("SOT.CalcTime")) {
			try {
				calcTime = Localizer.parseDateTime((String) table.get("SOT.CalcTime"));
			} catch (Exception e) {
				//egal
			}
		}
		
		// The RouteSchedule mode depends on whether the request searches by departure.
		if (request.isDeparture()) {
			sectionCalculator = new RouteSchedule(this.connection, 1);
		} else {
			sectionCalculator = new RouteSchedule(this.connection, 3);
		}
		
		firstTime = sectionCalculator.earliestDeparture();
		// An earlier arrival time moves the first board time back.
		if (arrival != null && arrival.getMillis() < firstTime.getMillis()) {
			firstTime = arrival;
		}
		
		lastTime = sectionCalculator.latestDeparture();
	}

	/**
	 * Generiert anhand einer Suchmaske (Daten) und einer Verbindung als Vector (Verbindung) ein Bahnhofstafelsystem
	 * @param request die Suchmaske
	 * @param sections Verbindungen als Vector
	 */
	public JourneySpan(TripRequest request, Vector sections) {
		this.request = request;
		this.sections = sections;
		
		// These come from the first item of the first and last section. They stay null when there
		// are no sections.
		if (this.sections != null && this.sections.size() > 0) {
			firstTime = Localizer.toDateTime(
					((TimedItemList)this.sections.elementAt(0)).getDay(),
					((TimedItemList)this.sections.elementAt(0)).getItemTime(0));
			lastTime = Localizer.toDateTime(
					((TimedItemList)this.sections.elementAt(this.sections.size() - 1)).getDay(),
					((TimedItemList)this.sections.elementAt(this.sections.size() - 1)).getItemTime(0));
		}
	}
	
	/**
	 * Gibt die Zeit der ersten Tafel zurück
	 * @return die Zeit der ersten Tafel
	 */
	public TalnolorDateTime getStart() {
		return firstTime;
	}

	/**
	 * Gibt die Zeit der letzten Tafel zurück
	 * @return die Zeit der letzten Tafel
	 */
	public TalnolorDateTime getEnd() {
		return lastTime;
	}

	public TimedItemList getSection(int index) {
		if (sectionCalculator != null) {
			return sectionCalculator.getItem(index);
		}
		else {
			if (sections != null) {
				return (TimedItemList) sections.elementAt(index);
			} else {
				return null;
			}
		}
	}

	public int getRealtimeState() {
		int returnValue;

		if (sectionCalculator != null) {
			returnValue = sectionCalculator.warningLevel();
		} else {
			returnValue = 0;

			// This needs sections when there is no calculator. Only empty sections raise the
			// level, and it never goes down. The result is 1 for no total, 2 for a positive total
			// or limit 5, and 3 for limit -2.
			for (int loop = 0; loop < sections.size(); loop++) {
				TimedItemList current = (TimedItemList) sections.elementAt(loop);

				if (current.isEmpty()) {
					if (current.getTotal() <= 0 && returnValue < 1) {
						returnValue = 1;
					}

					if (current.getTotal() > 0 && returnValue < 2) {
						returnValue = 2;
					}

					if (current.getLimit() == 5 && returnValue < 2) {
						returnValue = 2;
					}

					if (current.getLimit() == -2 && returnValue < 3) {
						returnValue = 3;
					}
				}
			}
		}

		return returnValue;
	}

	public int getSectionCount() {
		if (sectionCalculator != null) {
			return sectionCalculator.getCount();
		} else {
			if (sections != null) {
				return sections.size();
			} else {
				return 0;
			}
		}
	}

	/**
	 * This works only for the constructor that builds a RouteSchedule.
	 */
	public synchronized boolean isWithin(TalnolorDateTime when) {
		return sectionCalculator.loadAround(when);
	}

	public TalnolorDateTime getCalcTime() {
		return calcTime;
	}
}
