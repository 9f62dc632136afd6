/*
 * Holds and shows the list of trains that a match request returns. startSearch receives tag names,
 * with closing tags written with a leading slash. It gathers one entry's name, direction, stops
 * and times into fields and an itemParams table, and the closing MatchResEntry turns them into an
 * ItemRow in results. results starts null and only cancel() assigns it, so cancel must run before
 * the first entry closes. onFinished then styles and shows the rows. Choosing a row opens a
 * TrainInfoScreen when the parent is a MatchMeScreen, and a ConnectionRequestScreen otherwise.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MultiImage;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

public class MatchResultScreen extends ContentScreen implements SelectionListener, SearchCallback {
    private BasePanel parentWindow;
    private Vector results = null;
    /**
     * Position in the XML: 0 outside stops, 1 inside PrevStop, 2 inside NextStop, 3 inside a Dep
     * of PrevStop, 4 inside an Arr of NextStop. Station and Time tags are read according to it.
     */
    private int stopState = 0;
    /**
     * Current match name
     */
    String matchName = null;
    /**
     * Parameters of match name
     */
    Hashtable itemParams = null;
    /**
     * Current visible prev station
     */
    String externalStationName = null;
    /**
     * Current visible next station
     */
    String nextStationName = null;
    /**
     * Current visible departure time
     */
    TalnolorDateTime departureTime = null;
    /**
     * Current visible arr time
     */
    TalnolorDateTime arrivalTime = null;
    /**
     * Direction of current train
     */
    String direction = null;

    public MatchResultScreen(BasePanel parentWindow) {
        this.parentWindow = parentWindow;
        addItem(backCommand);
        setListener(this);
        // The not-found row is shown first. With zero results onFinished shows nothing more, so
        // this row stays alongside the logo row.
        showCurrentItem(new ItemRow(Localizer.getText("OV_NOFOUND")));

        ItemRow logo;
        logo = new ItemRow(new MultiImage(Talnolor.logoImage), Localizer.getText("MATCH_VIEW"));
        showItem(logo);
        return;
    }

    @Override
    public void cancel() {
        // Resets results to an empty Vector; startSearch appends to it without a null check.
        results = new Vector();
    }

    @Override
    public boolean startSearch(String tag, Hashtable atts, boolean simple, String content) {
        // Each new entry starts a fresh itemParams table, so JHandle, Station and Time tags need a
        // MatchResEntry before them.
        if (tag.equals("MatchResEntry")) {
            direction = (String) atts.get("direction");
            matchName = (String) atts.get("name");
            // Departure and arrival are separate objects built from the same date attribute,
            // because applyTime later shifts and sets each of them on its own.
            departureTime = parseDay((String) atts.get("date"));
            arrivalTime = parseDay((String) atts.get("date"));
            itemParams = new Hashtable();
            itemParams.put("name", matchName);
            if (direction != null) {
                itemParams.put("direction", direction);
            }
        } else if (tag.equals("JHandle")) {
            // Each handle value is parsed to an Integer; a missing or non-numeric attribute throws
            // NumberFormatException out of startSearch.
            itemParams.put("tNr", new Integer(Integer.parseInt((String) atts.get("tNr"))));
            itemParams.put("puic", new Integer(Integer.parseInt((String) atts.get("puic"))));
            itemParams.put("cycle", new Integer(Integer.parseInt((String) atts.get("cycle"))));
            itemParams.put("ptimestamp", new Integer(Integer.parseInt((String) atts.get("ptimestamp"))));
        } else if (tag.equals("PrevStop")) {
            stopState = 1;
        } else if (tag.equals("NextStop")) {
            stopState = 2;
        } else if (tag.equals("/PrevStop")) {
            stopState = 0;
        } else if (tag.equals("/NextStop")) {
            stopState = 0;
        } else if (tag.equals("Station")) {
            // In PrevStop both the station name and its number are stored, the number under
            // PrevStop. In NextStop only the number is stored, under NextStop, while the name goes
            // to nextStationName for the row text.
            if (stopState == 1) {
                externalStationName = (String) atts.get("name");
                itemParams.put("externalStationName", externalStationName);
                itemParams.put("PrevStop", new Integer(Integer.parseInt((String) atts.get("externalStationNr"))));
            } else if (stopState == 2) {
                nextStationName = (String) atts.get("name");
                itemParams.put("NextStop", new Integer(Integer.parseInt((String) atts.get("externalStationNr"))));
            }
        } else if ((stopState == 1) && (tag.equals("Dep"))) {
            stopState = 3;
        } else if ((stopState == 3) && (tag.equals("/Dep"))) {
            stopState = 1;
        } else if ((stopState == 2) && (tag.equals("Arr"))) {
            stopState = 4;
        } else if ((stopState == 4) && (tag.equals("/Arr"))) {
            stopState = 2;
        } else if (tag.equals("Time")) {
            if (stopState == 3) {
                applyTime(departureTime, content);
                // Only the departure time enters itemParams, under date; both follow-up screens in
                // onSelected are built from it.
                itemParams.put("date", departureTime);
            } else if (stopState == 4) {
                applyTime(arrivalTime, content);
            }
        } else if (tag.equals("/MatchResEntry")) {
            if (matchName != null) {

                // Doppelte Leerzeichen in der Zugbezeichnung entfernen
                StringBuffer temp = new StringBuffer(matchName);
                int token;
                // Each pass deletes one character of the first double space, so three spaces
                // shrink to two and then to one: IC   5 ends as IC 5.
                while ((token = temp.toString().indexOf("  ")) != -1) {
                    temp.deleteCharAt(token);
                }
                String matchNameT = temp.toString();

                matchNameT = matchNameT.trim();

                if (direction != null) {
                    matchNameT += " " + Localizer.getText("TO") + " " + direction;
                }
                ItemRow item = new ItemRow(matchNameT);
                // The row text has two lines: departure time with the previous station, then
                // arrival time with the next station.
                item.setHtml(Localizer.getText("OV_HEAD_AB") + " " + Localizer.formatTime(departureTime) + " " + externalStationName + "\n" +
                        Localizer.getText("OV_HEAD_AN") + " " + Localizer.formatTime(arrivalTime) + " " + nextStationName);
                // The parameter table becomes the row value, which is how onSelected tells result
                // rows from the logo and not-found rows.
                item.setValue(itemParams);
                item.setLabel(matchNameT);
                results.addElement(item);
                return false;
            }
        }
        return false;
    }

    /**
     * Reads the first eight characters as a four-digit year, a two-digit month and a two-digit
     * day, and stores the month 0-based. Hour and minute keep the current clock values until
     * applyTime sets them. A null string leaves the object at the current time.
     */
    TalnolorDateTime parseDay(String s) {
        TalnolorDateTime d = new TalnolorDateTime();
        if (s != null) {
            int year = Integer.parseInt(s.substring(0, 4));
            int month = Integer.parseInt(s.substring(4, 6));
            int day = Integer.parseInt(s.substring(6, 8));
            d.setField(Calendar.YEAR, year);
            d.setField(Calendar.MONTH, month - 1);
            d.setField(Calendar.DAY_OF_MONTH, day);
        }
        return d;
    }

    /**
     * Expects the day offset at index 0-1, the hour at 3-4 and the minute at 6-7. For 01:05:30 the
     * date moves one day forward and the time becomes 05:30. The shift goes through getMillis and
     * setMillis first, so the following setField calls start from the shifted date; seconds are
     * left as they were.
     */
    void applyTime(TalnolorDateTime d, String s) {
        long dayDifference = Integer.parseInt(s.substring(0, 2));
        d.setMillis((dayDifference * 24 * 60 * 60 * 1000) + d.getMillis());
        int hour = Integer.parseInt(s.substring(3, 5));
        int minute = Integer.parseInt(s.substring(6, 8));
        d.setField(Calendar.HOUR_OF_DAY, hour);
        d.setField(Calendar.MINUTE, minute);
    }

    /**
     * Rows still in default style get list styles: the first gets TA_LIST_TOP and later ones
     * TA_LIST_MEMBER, with last recording the final one. That row is then restyled TA_LIST_LAST,
     * or TA_LIST_BUTTON when there is one result. With a single row last stays 0, so that row ends
     * as TA_LIST_BUTTON; three rows end as TOP, MEMBER, LAST.
     */
    @Override
    public void onFinished() {
        int last = 0;
        if (results.size() != 0) {
            boolean first = false;
            for (int i = 0; i < results.size(); i++) {
                ItemRow elem = (ItemRow) results.elementAt(i);
                if (elem.getStyle().equals("default") && !first) {
                    elem.setStyle("TA_LIST_TOP");
                    first = true;
                } else if (elem.getStyle().equals("default")) {
                    elem.setStyle("TA_LIST_MEMBER");
                    last = i;
                }
            }
            if (results.size() == 1) {
                ((ItemRow) results.elementAt(last)).setStyle("TA_LIST_BUTTON");
            } else {
                ((ItemRow) results.elementAt(last)).setStyle("TA_LIST_LAST");
            }

            ItemRow[] items = new ItemRow[results.size()];
            results.copyInto(items);
            showItems(items);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        return;
    }

    @Override
    public void onSelected(Choice command, BasePanel source) {
        if (command == backCommand) {
            AppHelper.pushPageDefault(parentWindow, parentWindow, 9);
        } else if (command == okCommand) {
            ItemRow sel = getSelectedItem();
            // Only rows that carry a Hashtable open a follow-up screen; the logo and not-found
            // rows are ignored.
            if ((sel == null) || !(sel.getValue() instanceof Hashtable)) {
                return;
            }
            if ((sel != null) && (parentWindow instanceof MatchMeScreen)) {
                Hashtable params = (Hashtable) sel.getValue();
                // The train is built from its name, the previous and next station numbers, the day
                // number and hhmm of the departure date, and the direction. The TrainInfoScreen is
                // set to stop 0 and its entry action is invoked directly.
                StaticTrain train = new StaticTrain((String) params.get("name"), (Integer) params.get("PrevStop"),
                        (Integer) params.get("NextStop"), Localizer.dateToDayNumber((TalnolorDateTime) params.get("date")),
                        Localizer.toHhmm((TalnolorDateTime) params.get("date")), (String) params.get("direction"));
                TrainInfoScreen tPanel = new TrainInfoScreen(train, null, this);
                tPanel.setStopIndex(0);
                tPanel.onSelected(tPanel.entryAction, tPanel);
            } else {
                Hashtable params = (Hashtable) sel.getValue();
                // The connection request starts at the previous station and uses the tNr, cycle
                // and puic values that came from JHandle.
                Location2 loc = new Location2((String) params.get("externalStationName"),
                        ((Integer) params.get("PrevStop")).intValue(), 0, 0);
                ConnectionRequestScreen cPanel = new ConnectionRequestScreen();
                TalnolorDateTime time = new TalnolorDateTime((TalnolorDateTime) params.get("date"));
                // A copy of the departure date moved forward by 24 hours (86400000 ms), so the
                // stored date itself is unchanged.
                time.setMillis(time.getMillis() + (24 * 60 * 60 * 1000));
                cPanel.setTrain(
                        ((Integer) params.get("tNr")).intValue(),
                        ((Integer) params.get("cycle")).intValue(),
                        ((Integer) params.get("puic")).intValue(),
                        (String) params.get("name"),
                        loc,
                        (TalnolorDateTime) params.get("date"),
                        time);
                AppHelper.pushPageWithKey(cPanel, null, "connection", 12);
            }
        }
    }
}
