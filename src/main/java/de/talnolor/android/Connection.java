/*
 * Turns native timetable results into one displayable journey segment, built from a connection
 * section, a station board entry or a train search hit. Each constructor asks the library for the
 * train's full route through a handle, copies it into stops with loadStops and releases the
 * handle. It then sets startIndex and endIndex to the part of that route the segment covers. The
 * section constructor finds that part by matching the section's own stops against the route in
 * computeStopRange, and it splits the section's attributes into name, category, direction and
 * display strings. Platform, id and list accessors then read stops at those indices.
 */
package de.talnolor.android;

import de.talnolor.jni.HLibAttribute;
import de.talnolor.jni.HLibBasicStop;
import de.talnolor.jni.HLibConSection;
import de.talnolor.jni.HLibStationBoardResult;
import de.talnolor.jni.HLibTrain;
import de.talnolor.jni.HLibTrainHandle;
import de.talnolor.jni.HLibTrainSearch;
import de.talnolor.main.Location2;
import de.talnolor.main.TrainInfoScreen;
import de.talnolor.ui.ConnectionSectionList;

import java.util.ArrayList;
import java.util.Vector;

public class Connection {
    /**
     * connection section type:
     * 1 = foot path
     * 2 = train (multiple tracks)
     * 3 = full connection section
     */
    private int type;
    /**
     * Both stay -1 when no matching range was found. getFirstStopPlatform, getFirstStopId and
     * their last-stop counterparts index stops with them directly, so they need a found range.
     */
    private int startIndex = -1; //indices in stops
    private int endIndex = -1;
    private boolean reversed = false;
    private int changes;

    private String name;
    private String category;
    private String direction;
    private ConnectionStop firstStop;
    private ConnectionStop lastStop;
    private ArrayList attributes;
    private ArrayList stops; //type: ConnectionStop

    public Connection(HLibConSection section) {
        // The segment type comes from the section's attribute count, not from getType, which
        // computeStopRange uses as the number of section stops.
        switch (section.getAttributeCount()) {
            case 0:
                type = 1; //walk
                break;
            case 1:
                type = 3; //full connection
                break;
            case 2:
                type = 2; //stops
                break;
            default:
                type = 0; //undefined
                break;
        }

        firstStop = new ConnectionStop(section.getDepartureStop());
        lastStop = new ConnectionStop(section.getArrivalStop());
        changes = TalnolorConverter.convertTime(section.getDepartureTime());

        attributes = new ArrayList();
        addAttributes(section);

        stops = new ArrayList();
        computeStopRange(section);
    }

    /**
     * Builds a one-stop segment for a station board row. firstStop holds the board location and
     * time, and lastStop stays null, so the last-stop name and coordinates fall back to "---" and
     * null. The row's platform text goes into category and its station name into direction.
     */
    public Connection(HLibStationBoardResult hLibStationBoardResult, int index) {
        type = 2;

        firstStop = new ConnectionStop(hLibStationBoardResult.getLocation(index));

        //the complete flag of the board result decides whether arrival or departure is stored
        boolean complete = hLibStationBoardResult.isComplete();
        if (complete) { //:last stop: save arrival
            firstStop.setArrivalMinutes(TalnolorConverter.convertTime(hLibStationBoardResult.getTime(index)));
            firstStop.setArrivalMinutes(TalnolorConverter.convertTime(hLibStationBoardResult.getTime(index)));
        } else { //:first stop: save departure
            firstStop.setDepartureMinutes(TalnolorConverter.convertTime(hLibStationBoardResult.getTime(index)));
            firstStop.setDepartureMinutes(TalnolorConverter.convertTime(hLibStationBoardResult.getTime(index)));
        }
        changes = 0;

        attributes = new ArrayList();

        stops = new ArrayList();
        category = TalnolorConverter.convertString(hLibStationBoardResult.getPlatform(index));
        direction = TalnolorConverter.convertString(hLibStationBoardResult.getStationName(index));

        // The handle is released whether or not it was valid, and only after loadStops has read
        // the route through it.
        HLibTrainHandle ha = hLibStationBoardResult.getTrainHandle(index);
        if (ha.isValid()) {
            loadStops(ha);
        }
        ha.release();

        // Finds the board stop in the loaded route, comparing arrival time and track for a
        // complete board and departure time and platform otherwise. Start and end point at the
        // same route stop; both stay -1 when nothing matches or the handle was invalid.
        int i = 0;
        for(Object stop: stops) {
            if (firstStop.matchesStop((ConnectionStop) stop, !complete, complete)) {
                startIndex = i;
                endIndex = i;
                break;
            }
            ++i;
        }
    }

    /**
     * Covers a train's whole route: the range spans all loaded stops, and first and last stop are
     * the route's own objects. With no stops, endIndex is -1 and both ends are null. reversed is
     * only handed on to the stopover items built in getStartEntry.
     */
    public Connection(HLibTrainSearch rs, int index, boolean reversed) {
        type = 2;
        changes = 0;

        attributes = new ArrayList();

        stops = new ArrayList();
        category = TalnolorConverter.convertString(rs.getCategory(index));
        direction = TalnolorConverter.convertString(rs.getDirection(index));

        HLibTrainHandle ha = rs.getTrainHandle(index);
        if (ha.isValid()) {
            loadStops(ha);
        }
        ha.release();

        startIndex = 0;
        endIndex = stops.size() - 1;
        firstStop = stops.isEmpty() ? null : (ConnectionStop) stops.get(0);
        lastStop = stops.isEmpty() ? null : (ConnectionStop) stops.get(stops.size() - 1);
        this.reversed = reversed;
    }

    /**
     * Walks attribute kinds 0 to 5; for each kind, getStopOffset gives how many entries to read.
     * Each native attribute is disposed once its name and value are copied.
     */
    private void addAttributes(HLibConSection con) {
        int[] allAttributes = {0, 1, 2, 3, 4, 5};

        //add all attributes of this section:
        for (int j = 0; j < allAttributes.length; j++) {
            int ra = allAttributes[j];

            for (int i = 0; i < con.getStopOffset(ra); i++) {
                HLibAttribute nAtr = con.getAttribute(ra, i).getValue();
                String atrName = TalnolorConverter.convertString(nAtr.getName());
                String atrVal = TalnolorConverter.convertString(nAtr.getValue());

                addAttribute(ra, i, atrVal, atrName);
                nAtr.dispose();
            }
        }
    }

    /**
     * The entry at index 0 of kinds 3, 2 and 1 fills direction, name and category and is not
     * listed; every other entry becomes a display string.
     */
    public void addAttribute(int ra, int index, String atrVal, String atrName) {
        //compute fields for first attribute(s)
        if (index == 0) { //first attribute always displayed separately:
            if (ra == 3) { //first destination (might be empty)
                direction = atrName;
                return;
            } else if (ra == 2) { //first train number/type
                name = atrName;
                return;
            } else if (ra == 1) {
                category = atrName;
                return;
            }
        }

        // Entries with a null value or name are dropped; for value "A" and name "B" the stored
        // string is "A - B".
        if (atrVal != null && atrName != null) {
            String oStr = atrVal + " - " + atrName;
            attributes.add(oStr);
        }
    }

    public int getType() {
        return type;
    }

    public String getNameAt(int index) {
        return (String) attributes.get(index);
    }

    public int getAttributeCount() {
        return attributes.size();
    }

    public int getChanges() {
        return changes;
    }

    public String getDirection() {
        return direction;
    }

    /**
     * Returns the first stop's arrival value in the form built by TalnolorConverter.convertTime,
     * or -1 when unset; 0 only when there is no first stop.
     */
    public int getFirstStopDelay() {
        return (firstStop == null ? 0 : firstStop.getArrivalMinutes());
    }

    /**
     * Likewise returns the last stop's departure value, not its arrival.
     */
    public int getLastStopDelay() {
        return (lastStop == null ? 0 : lastStop.getDepartureMinutes());
    }

    public String getFirstStopName() {
        if (firstStop == null || firstStop.getLocation() == null) {
            return "---";
        }

        return firstStop.getLocation().getName();
    }

    public int[] getFirstStopCoordinates() {
        if (firstStop == null || firstStop.getLocation() == null) {
            return null;
        }

        return new int[]{firstStop.getLocation().getX(), firstStop.getLocation().getY()};
    }

    public String getLastStopName() {
        if (lastStop == null || lastStop.getLocation() == null) {
            return "---";
        }

        return lastStop.getLocation().getName();
    }

    public int[] getLastStopCoordinates() {
        if (lastStop == null || lastStop.getLocation() == null) {
            return null;
        }

        return new int[]{lastStop.getLocation().getX(), lastStop.getLocation().getY()};
    }

    /**
     * Reads the track of the range's first route stop, but the platform of its last one.
     */
    public String getFirstStopPlatform() {
        return ((ConnectionStop) stops.get(startIndex)).getTrack();
    }

    public String getLastStopPlatform() {
        return ((ConnectionStop) stops.get(endIndex)).getPlatform();
    }

    public int getFirstStopId() {
        return ((ConnectionStop) stops.get(startIndex)).getLocation().getNumericId();
    }

    public int getLastStopId() {
        return ((ConnectionStop) stops.get(endIndex)).getLocation().getNumericId();
    }

    public String getName() {
        return name;
    }

    /**
     * Falls back to the last stop's name when category is null or empty; for board rows, category
     * holds the platform text.
     */
    public String getDestinationName() {
        return (category == null || category.equals("") ? getLastStopName() : category);
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    /**
     * Appends one ConnectionStop per route stop and disposes each native stop after copying; the
     * wrapping train is released even when invalid.
     */
    private boolean loadStops(HLibTrainHandle ha) {
        HLibTrain tr = new HLibTrain(ha);

        if (tr.isValid()) {
            int rn = tr.getRouteStopCount();

            for (int i = 0; i < rn; i++) {
                HLibBasicStop stop = tr.getStop(i);
                ConnectionStop cs = new ConnectionStop(stop);
                stops.add(cs);
                stop.dispose();
            }
        }
        tr.release();

        return true;
    }

    /**
     * tries to find the first and end stop on stop-list
     */
    private void computeStopRange(HLibConSection con) {
        HLibTrainHandle tha = con.getTrainHandle();

        if (tha.isValid()) {
            loadStops(tha);
        }
        tha.release();

        boolean ok = false;
        // al is the number of stops in the section; with al of 0 or less no search happens and the
        // range stays -1.
        int al = con.getType();
        if (al > 0) {
            // k counts how many section stops in a row have matched consecutive route stops. sad
            // is section stop k, fetched lazily and disposed after each comparison.
            int k = 0;
            HLibBasicStop sad = null;
            for (int i = 0; i < stops.size(); i++) {
                if (sad == null) {
                    sad = con.getStop(k);
                }

                if (sad != null) {
                    ConnectionStop cs = new ConnectionStop(sad);
                    ConnectionStop ca = (ConnectionStop) stops.get(i);

                    // The first section stop is compared without departure data and the last
                    // without arrival data; a single-stop section is matched on the name alone.
                    ok = cs.matchesStop(ca, (k > 0), (k < al - 1));
                    if (ok) {
                        k += 1;

                        // Example: for three section stops matching route stops 4, 5 and 6,
                        // startIndex becomes 4 at the first match and endIndex 6 at the third,
                        // which ends the loop. A single-stop section sets both on its one match.
                        if (k == 1) startIndex = i;
                        if (k == al) {
                            endIndex = i;
                            break;
                        }
                    } else {
                        // A mismatch restarts from section stop 0 at the next route stop, so the
                        // section's stops must follow one another in the route; the current route
                        // stop is not retried as a start.
                        k = 0;
                        startIndex = endIndex = -1;
                    }

                    sad.dispose();
                    sad = null;
                }
            }
        }
    }

    /**
     * Builds one stopover item per route stop, not only those in the range, showing the track, or
     * the platform when the track is null or empty. The first and last stop ids passed with each
     * item need a found range.
     */
    public Vector getStartEntry(ConnectionSectionList csl, int connectionSectionIndex) {
        Vector result = new Vector();
        for (int i = 0; i < stops.size(); i++) {
            ConnectionStop cs = (ConnectionStop) stops.get(i);
            Location2 sl = cs.getLocation();
            String plat = cs.getTrack() == null || cs.getTrack().equals("") ? cs.getPlatform() : cs.getTrack();

            result.add(TrainInfoScreen.buildStopoverItem(sl.getNumericId(), sl.getName(), cs.getDepartureMinutes(), cs.getArrivalMinutes(), "", "", plat, "", "", getFirstStopId(), getLastStopId(), csl, connectionSectionIndex, reversed));
        }

        return result;
    }


    /**
     * Returns the X and Y of every route stop as two-element int arrays, again over the whole
     * route.
     */
    public Vector getEndEntry(ConnectionSectionList csl, int connectionSectionIndex) {
        Vector result = new Vector();

        for (int i = 0; i < stops.size(); i++) {
            ConnectionStop cs = (ConnectionStop) stops.get(i);
            Location2 sl = cs.getLocation();
            int[] coords = {sl.getX(), sl.getY()};
            result.add(coords);
        }

        return result;
    }
}
