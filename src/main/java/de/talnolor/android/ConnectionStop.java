/*
 * Holds one stop of a route: a converted location, platform and track strings, and two times in
 * the form of TalnolorConverter.convertTime, with -1 meaning no time. matchesStop compares two
 * such stops, and Connection uses it to find board or section stops inside a train's loaded route.
 */
package de.talnolor.android;

import de.talnolor.jni.HLibBasicStop;
import de.talnolor.jni.HLibLocation;
import de.talnolor.main.Location2;

public class ConnectionStop 
{
    private int departureMinutes = -1;
    private int arrivalMinutes = -1;
    private Location2 location;

    private String platform;
    private String track;
    
    /**
     * Copies everything out of the native stop; only the location wrapper is disposed here, so the
     * stop itself stays with the caller. Station name 0 becomes platform and 1 becomes track. Time
     * slot 0 or 1 is read only when flag 0 or 1 is set, into departure and arrival.
     */
    public ConnectionStop(HLibBasicStop stop)
    {
        HLibLocation loc = stop.getLocation();
        location = TalnolorConverter.toLocation(loc);
        loc.dispose();
    
        platform = TalnolorConverter.convertString(stop.getStationName(0));
        track = TalnolorConverter.convertString(stop.getStationName(1));

        if(stop.hasFlag(0))
            departureMinutes = TalnolorConverter.convertTime(stop.getArrivalTime(0));
        if(stop.hasFlag(1))
            arrivalMinutes = TalnolorConverter.convertTime(stop.getArrivalTime(1));
    }

    /**
     * Used for a bare location with no times. Its empty strings and -1 times make matchesStop skip
     * platform and track checks and match only stops lacking the compared time.
     */
    public ConnectionStop(HLibLocation loc) {
        location = TalnolorConverter.toLocation(loc);
        this.platform = "";
        this.track = "";
        departureMinutes = -1;
        arrivalMinutes = -1;
    }
    
    public Location2 getLocation()
    {
    	return location;
    }
    
    public String getPlatform()
    {
    	return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getTrack()
    {
    	return track;
    }

    public void setTrack(String track) {
        this.track = track;
    }
    
	public int getDepartureMinutes() {
		return departureMinutes;
	}

    public void setDepartureMinutes(int departureMinutes) {
        this.departureMinutes = departureMinutes;
    }

    public int getArrivalMinutes() {
		return arrivalMinutes;
	}

    public void setArrivalMinutes(int arrivalMinutes) {
        this.arrivalMinutes = arrivalMinutes;
    }

    /**
     * true if this stop has the same Name, does the platform match - depending on which flag is given - , does basetime and delay match - flag again
     * it can deal with null and empty String
     * @param stopInMatch
     * @param depTime True if departure times and platform should match
     * @param arrTime True if arrival times and tracks should match
     * @return true if the stops match
     */
    public boolean matchesStop(ConnectionStop stopInMatch, boolean depTime, boolean arrTime) {
        boolean result = true;

        // Both locations must be present. Names are compared through String.valueOf, so two null
        // names count as equal.
        result = result && (stopInMatch.getLocation() != null && getLocation() != null);
        result = result && (!result || (String.valueOf(stopInMatch.getLocation().getName()).equals(String.valueOf(getLocation().getName()))));

        if (depTime) {
            // Times are compared modulo 2400, dropping the day part: 3215 (one day, 08:15) matches
            // 815. An absent time, -1, only matches another -1.
            result = result && (!result || (stopInMatch.getDepartureMinutes() % 2400) == (getDepartureMinutes() % 2400));

            String pm = (stopInMatch.getPlatform() == null || (stopInMatch.getPlatform().length() == 0) ? "" : stopInMatch.getPlatform());
            String mp = (this.getPlatform() == null || (this.getPlatform().length() == 0) ? "" : this.getPlatform());

            // Platforms only have to agree when both are non-empty; a missing platform on either
            // side never breaks a match.
            if ((pm.length() > 0) && (mp.length() > 0)) {
                result = result && (!result || pm.equals(mp));
            }
        }

        if (arrTime) {
            result = result && (!result || (stopInMatch.getArrivalMinutes() % 2400) == (getArrivalMinutes() % 2400));

            String tm = (stopInMatch.getTrack() == null || (stopInMatch.getTrack().length() == 0) ? "" : stopInMatch.getTrack());
            String mt = (this.getTrack() == null || (this.getTrack().length() == 0) ? "" : this.getTrack());

            if ((tm.length() > 0) && (mt.length() > 0)) {
                result = result && (!result || tm.equals(mt));
            }
        }

        return result;
    }
}
