/*
 * Static conversions between the native library's wrapper types and the app's own date, time,
 * string and location types. toInt, convertTime and convertString release the native object they
 * are given, so callers must not use it afterwards. toText adds a null check in front of
 * convertString.
 */
package de.talnolor.android;

import de.talnolor.jni.HLibDate;
import de.talnolor.jni.HLibLocation;
import de.talnolor.jni.HLibString;
import de.talnolor.jni.HLibTime;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.Location2;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.OfflinePlanManager;

import java.util.Calendar;
import java.util.Vector;

public class TalnolorConverter {
	
	/**
	 * @param date object to convert
	 * @return day number
	 */
	public static int toInt(HLibDate date) {
		TalnolorDateTime hdt = new TalnolorDateTime();
		hdt.setField(Calendar.DAY_OF_MONTH, date.getDay());
		// Calendar months start at 0 and the library's at 1; toHLibDate adds the 1 back.
		hdt.setField(Calendar.MONTH, date.getMonth() - 1);
		hdt.setField(Calendar.YEAR, date.getYear());

		date.release();
		return Localizer.dateToDayNumber(hdt);
	}

	public static int convertTime(HLibTime time) {
		int res = -1;
		if (time != null) {
			// Packs days, hours and minutes into one number: 1 day at 08:15 gives 2400 + 815 =
			// 3215. A null time gives -1 and nothing is released.
			res = time.getHours() * 100 + time.getMinutes() + time.getDays()
					* 2400;

			time.release();
		}

		return res;
	}

    public static String convertString(HLibString str) {
        String name = str.getText(-2);
        str.release();
        return name;
    }

    public static String toText(HLibString str) {
        // Same as convertString, but a missing string (null, e.g. a connection without title)
        // gives null.
        return str == null ? null : convertString(str);
    }

    public static HLibString toHLibString(String s) {
        return new HLibString(s, -2);
    }

	public static HLibDate toHLibDate(TalnolorDateTime hDate) {

		// Packs the date as decimal digits DDMMYYYY for a four-digit year: day 5 of Calendar month
		// 2 gives 5030000 plus the year.
		long size = 1000000 * 
		hDate.getField(Calendar.DAY_OF_MONTH) +   
		10000* (hDate.getField(Calendar.MONTH)+1) + //calendar starts with 0
		hDate.getField(Calendar.YEAR);

		return new HLibDate(size);
	}

	public static HLibTime toHLibTime(TalnolorDateTime hTime) {
		return new HLibTime(Localizer.toHhmm(hTime) * 100);
	}

	/**
	 * @param location	only stations will be converted! 
	 * @return location
	 */
	public static HLibLocation toHLibLocation(Location2 location) {
		// Only type 1 locations have a native form, built from the numeric id; every other type
		// gives null.
		if (location.getType() == 1)
			return new HLibLocation(location.getNumericId());
		return null;
	}

	public static Location2 toLocation(HLibLocation stat) {
		Location2 loc = new Location2(TalnolorConverter.convertString(stat.getName()), (int)stat.getType(), (int)stat.getLongitude(), (int)stat.getLatitude());
		// The result is always marked type 1, whatever type the native location reports.
		loc.setType(1);
		return loc;
	}

	public static boolean isValid(HLibLocation autoCompleteLoc) {
		int type = (int)autoCompleteLoc.getType();
		// Searches type-1 locations by the native location's type number written as text. The
		// check passes only for a single hit whose name equals the native name.
		Location2 loc2 = new Location2(Integer.toString(type));
		loc2.setType(1);
		Vector locs = OfflinePlanManager.searchLocations(loc2, 1);
		if (locs.size() == 1) {
			Location2 resultLoc = (Location2) locs.firstElement();
			return resultLoc.getName().equals(TalnolorConverter.convertString(autoCompleteLoc.getName()));	
		}
		
		return false;
	}
}
