/*
 * Represents one connection as a single-item TimedItemList, and its overrides map the list
 * accessors onto fixed fields whatever index is passed: for example, getItemType returns the
 * departure stop, getItemCode the arrival stop and getItemTime the transport type. Intermediate
 * stops are exposed through getItemSpan and getItemNameAt. Detail rows added by addDetailRow are
 * addressed from index 1. A delay of Integer.MIN_VALUE means unknown, and getTotal, getLimit and
 * getClockTime each turn it into a special value.
 */
package de.talnolor.main;

import java.util.Vector;

// /////////////////////////////////////////////////////////////////////////////////
// ////////////////////////////////////////////////////
// Klasse Journey
// /////////////////////////////////////////////////////////////
// /////////////////////////////////////////////////////////////////////////////////

/**
 * Eine einzelne Verbindung mit Halten, Zeiten, Zwischenhalten und
 * Detailzeilen.
 */
public class Journey extends TimedItemList {
	private String departureStop;
	private String arrivalStop;
	private int changes;
	private int duration;
	private TalnolorDateTime startTime;
	private TalnolorDateTime endTime;
	private String departureId;
	private String arrivalId;
	private int transportType;
	private String lineLabel;
	private int delayMinutes;

	private int transferCount;

	private boolean selected;

	private String trainNumber;
	private String bookingInfo;
	private String remark;

	private String routeText;
	private String[] stops; // Zwischenhalte
	private String productName;

	private String notes;

	private boolean cancelled;

	// Flags als Hex-String
	private String hexFlags;

	private Vector extraRows;

	private String platform = null;

	private String summary = null;

	public Journey(String departureStop, String arrivalStop, String depId,
			String arrId, int dayOffset, int transportType, String lineLabel,
			int delay, String trainNumber, String productName,
			String[] stops, String bookingInfo,
			String remark, String platform, int changes,
			int duration, String geoCourse, String notes,
			String betrieb2, boolean cancelled) {
		// Overwritten by the delay argument below, so a caller passes Integer.MIN_VALUE to mean
		// the delay is unknown.
		delayMinutes = Integer.MIN_VALUE;
		summary = null;
		// Not assigned anywhere else in this class; getArrivalTime returns it unchanged.
		transferCount = -1;
		selected = false;

		this.departureStop = departureStop;
		this.arrivalStop = arrivalStop;
		this.changes = changes;
		this.duration = duration;
		this.departureId = depId;
		this.arrivalId = arrId;
		// dayOffset is inherited from TimedItemList rather than declared here.
		this.dayOffset = dayOffset;
		this.transportType = transportType;
		this.lineLabel = lineLabel;
		this.delayMinutes = delay;
		this.trainNumber = trainNumber;
		this.productName = productName;
		this.stops = stops;
		this.bookingInfo = bookingInfo;
		this.remark = remark;
		this.platform = platform;
		this.routeText = geoCourse;
		this.notes = notes;
		this.summary = betrieb2;

		this.cancelled = cancelled;
	}

	public String getSummary2() {
		return summary;
	}

	@Override
	public String getTitleText() {
		return productName;
	}

	@Override
	public int getItemTime(int index) {
		return transportType;
	}

	@Override
	public int getItemState(int index) {
		return 2;
	}

	@Override
	public String getItemId(int index) {
		// Returns the arrival stop by way of getItemCode(0).
		return getItemCode(0);
	}

	@Override
	public String getRemark(int index) {
		return bookingInfo;
	}

	@Override
	public String getDisplayText(int index) {
		// A null remark falls back to the superclass text.
		return remark == null ? super.getDisplayText(index) : remark;
	}

	@Override
	public int getItemSpan(int index) {
		// The span is the number of intermediate stops, or 0 when none were given; getItemNameAt
		// picks from them by its second index.
		return stops == null ? 0 : stops.length;
	}

	@Override
	public String getItemNameAt(int index, int index2) {
		return stops[index2];
	}

	@Override
	public String getItemKey(int index) {
		return arrivalId;
	}

	@Override
	public String getItemType(int index) {
		return departureStop;
	}

	@Override
	public int getWeight(int index) {
		return changes;
	}

	@Override
	public String getItemCode(int index) {
		return arrivalStop;
	}

	@Override
	public int getPenalty(int index) {
		return duration;
	}

	@Override
	public String getItemName(int index) {
		return parseKeyword(departureId);
	}

	@Override
	public String getItemText(int index) {
		return normalizeKey(departureId);
	}

	@Override
	public int getItemCount() {
		return 1;
	}

	@Override
	public boolean isEmpty() {
		return true;
	}

	@Override
	public int getTotal() {
		// An unknown delay gives -1 and negative delays are clamped, so -3 gives 0 and 7 gives 7.
		return delayMinutes == Integer.MIN_VALUE ? -1 : Math.max(0, delayMinutes);
	}

	@Override
	public String getNullLabel() {
		return trainNumber;
	}

	@Override
	public int getLimit() {
		// The checks run in order, so a cancelled connection gives -2 whatever its delay;
		// otherwise a positive delay gives 5, unknown gives -3, negative gives -4 and zero gives
		// 0.
		return cancelled ? -2
				: delayMinutes > 0 ? 5
						: (delayMinutes == Integer.MIN_VALUE ? -3
								: (delayMinutes < 0 ? -4
										: 0));
	}

	@Override
	public String getRealtimePlatform(int index, boolean prefix) {
		return lineLabel;
	}

	@Override
	public int getItemLevel(int index) {
		// With two detail rows, index 0 gives 1, index 1 gives 2 and index 2 gives 0.
		if (extraRows == null || extraRows.size() == 0 || index == extraRows.size()) return 0;
		return index + 1;
	}

	public void addDetailRow(String[] rowInfo) {
		if (extraRows == null)
			extraRows = new Vector();
		// Each row is read as [0] for the URL and symbol, [1] for the ref and [2] for the info.
		extraRows.addElement(rowInfo);
	}

	@Override
	public String getItemUrl(int index) {
		// The index is 1-based, so index 1 reads the first detail row.
		return ((String[]) extraRows.elementAt(index - 1))[0];
	}

	@Override
	public String getItemSymbol(int index) {
		return getItemUrl(index);
	}

	@Override
	public String getItemRef(int index) {
		return ((String[]) extraRows.elementAt(index - 1))[1];
	}

	@Override
	public String getItemInfo(int index) {
		return ((String[]) extraRows.elementAt(index - 1))[2];
	}

	@Override
	public String getItemValue(int index) {
		return platform;
	}

	@Override
	public String getAlias(int index) {
		return notes;
	}

	public void setSelected(boolean b) { selected = b; }
	public boolean isSelected() { return selected; }

	/** Ersetzt einen Halt, der mit matchText beginnt; sonst wird "matchText - replacement" angehaengt. */
	public void replaceStop(String matchText, String replacement) {
		if (stops == null) stops = new String[0];
		// For example, stops ["Bonn Hbf"] with ("Bonn", "Bonn Gl 3") become ["Bonn Gl 3"], while
		// ("Koeln", "x") appends "Koeln - x"; an empty matchText replaces the first stop.
		for (int i = 0; i < stops.length; ++i)
			if (stops[i].startsWith(matchText)) {
				stops[i] = replacement;
				return;
			}

		String[] newStops = new String[stops.length + 1];
		for (int i = 0; i < stops.length; ++i) newStops[i] = stops[i];
		newStops[stops.length] = matchText + " - " + replacement;
		stops = newStops;
	}

	@Override
	public String getServiceDays() {
		// jede Hex-Ziffer wird zu vier Bits
		char[] chars = new char[hexFlags.length() * 4];
		// Each hex digit is expanded to four bits, most significant first, so "A3" becomes
		// "10100011". The string is then cut to the number of days between the two labels, plus
		// one, as computed by Localizer.parseDate.
		for (int i = 0; i < hexFlags.length(); ++i) {
			String bitString = Integer.toBinaryString(Integer.parseInt(String.valueOf(hexFlags.charAt(i)), 16));
			while (bitString.length() < 4) bitString = "0" + bitString;
			for (int j = 3; j >= 0; --j) chars[i * 4 + j] = bitString.charAt(j);
		}
		String bitString = new String(chars);
		return bitString.substring(0, de.talnolor.ui.Localizer.parseDate(getLabelFor(false))
				- de.talnolor.ui.Localizer.parseDate(getLabelFor(true)) + 1);
	}

	@Override
	public String getLabelFor(boolean forDeparture) {
		return forDeparture ? de.talnolor.ui.Localizer.formatDate(startTime, true) : de.talnolor.ui.Localizer.formatDate(endTime, true);
	}

	@Override
	public int getArrivalTime(int index) {
		return transferCount;
	}

	public int getClockTime(int index, boolean forDeparture) {
		// Neither the index nor forDeparture is used, and an unknown delay gives -1.
		if (delayMinutes == Integer.MIN_VALUE) return -1;
		// The value is read as HHMM and the delay is added in minutes: 1455 plus 10 is 905
		// minutes, which gives 1505. Nothing wraps past midnight, so 2355 plus 10 gives 2405.
		int minutes = (getItemTime(0) / 100 * 60 + getItemTime(0) % 100 + delayMinutes);
		return minutes / 60 * 100 + minutes % 60;
	}

	public void setTicketInfo(String info) {
		ticketInfo = info;
	}

	public String getTicketInfo() {
		return ticketInfo;
	}

	private String ticketInfo;

}
