/*
 * Keeps a point in time as milliseconds and, on demand, as seven fields, converting between the
 * two with its own arithmetic that counts from 1968 and treats every fourth year as a leap year.
 * setField writes a field and marks the milliseconds stale, and getMillis rebuilds them. setMillis
 * marks the fields stale. The constructors that read the clock or a Date add the static offset,
 * which initOffsets sets to the zone offset and adjustOffset extends by a server correction, so
 * stored values read as local wall time. parseDate and formatRelative convert to and from text.
 */
package de.talnolor.main;

import de.talnolor.ui.Localizer;
import de.talnolor.ui.RecordStoreCache;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TalnolorDateTime {
    private long theMillis;
    /**
     * Slots: 0 day of month, 1 month (0-based), 2 year, 3 hour, 4 minute, 5 second, 6 millisecond.
     */
    private int[] fields = null;
    /**
     * True when fields were derived by updateFields, false once setField has written a value of
     * its own.
     */
    private boolean fieldsDirty = false;
    private boolean fieldsSet = false;
    /**
     * False after setField: theMillis must be rebuilt from fields before it is used.
     */
    private boolean valid = true;
    /**
     * Days before each month in a common year; March, for example, starts after 31 + 28 = 59 days.
     */
    private static final int[] DAYS_BEFORE_MONTH = {
            0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334
    };
    private static long pimOffset = 0; // Offset von Kal.

    private static long offset = 0; // Offset lokaler Zeit/Systemzeit
    private static long zoneOffset = 0;

    /**
     * Erzeugt neues TalnolorDateTime-Objekt
     */
    public TalnolorDateTime() {
        theMillis = System.currentTimeMillis() + offset;
        return;
    }

    /**
     * Kopie
     */
    public TalnolorDateTime(TalnolorDateTime hraw) {
        // Reads through getMillis, so field changes still pending in the source are included.
        theMillis = hraw.getMillis();
        return;
    }

    /**
     * Umwandlung
     */
    public TalnolorDateTime(Date traw) {
        theMillis = traw.getTime() + offset;
        return;
    }

    /**
     * Negative values are clamped to 0. totalDays counts days from the start of 1968, beginning at
     * 1. For theMillis 0 it is (731*1440 + 1440)/1440 = 732; the loop removes 366 and 365, which
     * leaves day 1 of year offset 2, giving day 1, month 0, year 1970.
     */
    private void updateFields() {
        if (fields == null) {
            fields = new int[7];
        }
        if (theMillis < 0) {
            theMillis = 0;
        }
        int minutes = (int) (theMillis / (long) (60 * 1000));
        int nDays = (2 * 365) + 1; // Tage vom 1.1.1968 bis 1.1.1970
        int totalDays = ((nDays * 24 * 60) + minutes + (24 * 60)) / (24 * 60);
        int years = 366;
        int year = 0;
        while (totalDays > years) {
            year++;
            totalDays -= years;
            if (((year % 4) == 0)) {
                years = 366;
            } else {
                years = 365;
            }
        }
        boolean leap = false;
        // In a leap year, day 60 and later move back one to fit the common-year table. Day 60, 29
        // February, becomes 59, lands in month 1 and is restored below, giving 60 - 31 = 29.
        if (((year % 4) == 0) && (totalDays >= 60)) {
            leap = true;
            totalDays--;
        }
        int month = 11;
        while (month > 0) {
            if (DAYS_BEFORE_MONTH[month] >= totalDays) {
                month--;
            } else {
                break;
            }
        }
        if (leap) {
            if (totalDays == 59) {
                totalDays++;
            }
        }
        int days = totalDays - DAYS_BEFORE_MONTH[month];
        year += 1968;
        fields[2] = year;
        fields[1] = month + 1 - 1;
        fields[0] = days;

        int hour = (minutes % (24 * 60)) / 60;
        int minute = minutes % 60;
        int second = (int) (theMillis % (long) (60 * 1000)) / (1000);
        int millisecond = (int) (theMillis % 1000);
        fields[3] = hour;
        fields[4] = minute;
        fields[5] = second;
        fields[6] = millisecond;
        fieldsDirty = true;
        fieldsSet = true;
        return;
    }

    /**
     * Inverse of updateFields. (year + 3) / 4 counts the leap years from 1968 up to the given
     * year, and the 731 days before 1970 are removed. Fields that are out of range simply add up:
     * day 32 of month 0 in 1970 gives 32 + 730 + 1 - 1 - 731 = 31 days, which is day 1 of month 1.
     */
    private void updateMillis() {
        int days = fields[0];
        int month = fields[1] + 1;
        int year = fields[2];
        if (year < 1970) {
            year = 1970;
        }
        year -= 1968;
        days += (year * 365) + ((year + 3) / 4);
        days += DAYS_BEFORE_MONTH[month - 1];
        if ((month > 2) && ((year % 4) == 0)) {
            days += 1;
        }
        days--; // Tag des Monats beginnt bei 1
        days -= (2 * 365) + 1; // Tage vom 1.1.1968 bis 1.1.1970
        long minutes = (long) days * 24 * 60;
        minutes += (fields[3] * 60) + fields[4];
        theMillis = minutes * (60 * 1000);
        theMillis += (fields[5] * 1000) + fields[6];
        valid = true;
        return;
    }

    /**
     * Feldindex ermitteln
     */
    private int fieldIndex(int n) {
        // Maps the java.util.Calendar constants YEAR (1), MONTH (2), DAY_OF_MONTH (5), HOUR_OF_DAY
        // (11), MINUTE (12), SECOND (13) and MILLISECOND (14) to slots.
        if (n == 1) {
            return 2;
        }
        if (n == 2) {
            return 1;
        }
        if (n == 5) {
            return 0;
        }
        if (n == 11) {
            return 3;
        }
        if (n == 12) {
            return 4;
        }
        if (n == 13) {
            return 5;
        }
        if (n == 14) {
            return 6;
        }
        // Unbekanntes Feld
        return 6;
    }

    /**
     * Feld setzen
     */
    public void setField(int n, int v) {
        // Fields are derived from the current value first, so the fields not written keep their
        // values; the new value is stored raw until getMillis or getField combines the fields.
        int idx = fieldIndex(n);
        if (!fieldsSet) {
            updateFields();
        }
        fields[idx] = v;
        fieldsDirty = false;
        fieldsSet = true;
        valid = false;
        return;
    }

    /**
     * Feld auslesen
     */
    public int getField(int n) {
        // A value from setField is normalised by a round trip, so after setting day 32 in January
        // this returns 1.
        int idx = fieldIndex(n);
        if (fieldsSet && !fieldsDirty) {
            updateMillis();
            updateFields();
        } else {
            if (!fieldsSet) {
                updateFields();
            }
        }
        return fields[idx];

    }

    public long getMillis() {
        if (!valid) {
            updateMillis();
        }
        return theMillis;
    }

    public int getMinutes() {
        int value = (int) (getMillis() / 60000);
        return value;
    }

    /**
     * Zeit setzen
     */
    public void setMillis(long millis) {
        // The value is replaced outright; field values written by setField and not yet combined
        // are discarded.
        theMillis = millis;

        // Fields für neue Zeit ungültig machen.
        fieldsDirty = false;
        fieldsSet = false;
        valid = true;
        return;
    }

    public final String toDisplayString() {
        return formatRelative(false);
    }

    /**
     * Formatiert relativ zur aktuellen Zeit.
     */
    public final String formatRelative(boolean now) {
        // Within the next 55 minutes the text rounds up to whole minutes, from 55 to 240 minutes
        // ahead it rounds to hours, and up to an hour ago it says now. Any other time gets a day
        // word or a date plus the clock time.
        TalnolorDateTime curTime = new TalnolorDateTime();
        long millis = curTime.getMillis();

        String format = new String();
        if (millis <= this.getMillis() && this.getMillis() < millis + (55 * 60 * 1000)) {
            // Rounds up: 90 seconds ahead gives (90000 + 59999) / 60000 = 2 minutes.
            long mins = (this.getMillis() - millis + (60 * 1000) - 1) / (60 * 1000);
            if (mins == 1) {
                format = Localizer.getText("TIM_IN_CA") + " " + mins + " " + Localizer.getText("TIM_1MIN");
            } else {
                format = Localizer.getText("TIM_IN_CA") + " " + mins + " " + Localizer.getText("TIM_MIN");
            }
            if (now) {
                format = Localizer.getText("TIM_NOW");
            }
        } else if (millis + (55 * 60 * 1000) <= this.getMillis() &&
                this.getMillis() < millis + (240 * 60 * 1000)) {
            // Subtracting 30 minutes first rounds to the nearest hour: 100 minutes ahead gives 70
            // / 60 = 1, plus 1, so 2 hours.
            long hours = ((this.getMillis() - (millis + 30 * 60 * 1000)) / (1000 * 3600)) + 1;
            format = Localizer.getText("TIM_IN_CA") + " " + hours;
            if (hours == 1) {
                format += " " + Localizer.getText("TIM_1STD");
            } else {
                format += " " + Localizer.getText("TIM_STD");
            }
            if (now) {
                format = Localizer.getText("TIM_NOW");
            }
        } else if (millis >= this.getMillis() && millis < this.getMillis() + 60 * 60 * 1000) {
            format = Localizer.getText("TIM_NOW");
        } else {
            // curTime itself is cut to midnight; millis was read before this, so the comparisons
            // above keep the unmodified time.
            TalnolorDateTime today = curTime;
            today.setField(Calendar.HOUR_OF_DAY, 0);
            today.setField(Calendar.MINUTE, 0);
            today.setField(Calendar.SECOND, 0);
            today.setField(Calendar.MILLISECOND, 0);
            long millis2 = today.getMillis();

            if (millis2 <= this.getMillis() && this.getMillis() < millis2 + (24 * 60 * 60 * 1000)) {
                format += Localizer.getText("CAL_HEUTE");
            } else if ((millis2 - (24 * 60 * 60 * 1000) <= this.getMillis()) && (this.getMillis() < (millis2))) {
                format += Localizer.getText("CAL_GESTERN");
            } else if ((millis2 + (24 * 60 * 60 * 1000) <= this.getMillis()) && (this.getMillis() < (millis2 + (2 * 24 * 60 * 60 * 1000)))) {
                format += Localizer.getText("CAL_MORGEN");
            } else {
                format += Localizer.formatDate(this);
            }

            format += " ";
            format += Localizer.formatTime(this);
        }
        return format;
    }

    /**
     * Systemzeit mit Serverzeit abgleichen
     */
    public static void adjustOffset(TalnolorDateTime serverTime) {
        // Zeitzonen beachten
        long serverTotal = serverTime.getMillis() - zoneOffset;
        // The difference is rounded to half hours, with halves going away from zero. +40 minutes
        // gives (40 + 15) / 30 = 1, so 30 minutes; -50 minutes gives -65 / 30, which truncates to
        // -2, so -60 minutes.
        long local = System.currentTimeMillis();
        long delta = serverTotal - local;
        long quants = 0;
        if (delta < 0) {
            quants = (delta - (15 * 60 * 1000)) / (30 * 60 * 1000);
        } else {
            quants = (delta + (15 * 60 * 1000)) / (30 * 60 * 1000);
        }
        long maskedDelta = quants * 30 * 60 * 1000;

        // Plausibilitätsprüfung: Differenz auf weniger als 24h begrenzen
        if (maskedDelta >= 60 * 60 * 24 * 1000) {
            // The result stays a multiple of 30 minutes: at most 23.5 hours either way.
            maskedDelta = 60 * 60 * 24 * 1000 - (30 * 60 * 1000);
        }
        if (maskedDelta <= -1 * 60 * 60 * 24 * 1000) {
            maskedDelta = (-1 * 60 * 60 * 24 * 1000) + (30 * 60 * 1000);
        }

        // The store keeps only the rounded correction; the live offset adds the zone offset to it.
        RecordStoreCache rs = RecordStoreCache.open("MyCalendar");
        rs.put("offset", String.valueOf(maskedDelta));

        offset = zoneOffset + maskedDelta;
        return;
    }

    public static void initOffsets() {
        // The zone offset is taken for the current date and hour and minute, era 1 being AD in
        // java.util.GregorianCalendar, so the daylight saving in force now is included.
        Calendar cal = Calendar.getInstance();
        TimeZone timezone = TimeZone.getDefault();

        int millisMS = cal.get(Calendar.HOUR_OF_DAY) * 60 * 60 * 1000;
        millisMS += cal.get(Calendar.MINUTE) * 60 * 1000;

        zoneOffset = timezone.getOffset(1, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.DAY_OF_WEEK), millisMS);
        offset = zoneOffset;
        return;
    }

    /**
     * Datum parsen
     */
    public static long parseDate(String dateRaw) {
        // Expects an optional prefix ending in a comma, then day, English three-letter month, year
        // and hours:minutes:seconds, separated by single spaces; anything after a space following
        // the seconds is ignored. Returns -1 for null or empty input, a missing separator, an
        // unknown month or any exception.
        try {
            if ((dateRaw == null) || (dateRaw.length() == 0)) {
                return -1;
            }
            // All seven fields are overwritten below, so the current clock does not affect the
            // result, and field order does not matter until getMillis combines them.
            TalnolorDateTime time = new TalnolorDateTime();
            int start = dateRaw.indexOf(',');
            if (start != -1) {
                start++;
            } else {
                start = 0;
            }
            while (start + 1 < dateRaw.length()) {
                if (dateRaw.charAt(start) != ' ') {
                    break;
                }
                start++;
            }
            int end = dateRaw.indexOf(' ', start);
            if (end == -1) {
                return -1;
            }
            int date = Integer.parseInt(dateRaw.substring(start, end));
            time.setField(Calendar.DAY_OF_MONTH, date);
            start = end + 1;
            end = dateRaw.indexOf(' ', start);
            if (end == -1) {
                return -1;
            }
            String month = dateRaw.substring(start, end);
            if (month.equals("Jan")) {
                time.setField(Calendar.MONTH, 0);
            } else if (month.equals("Feb")) {
                time.setField(Calendar.MONTH, 1);
            } else if (month.equals("Mar")) {
                time.setField(Calendar.MONTH, 2);
            } else if (month.equals("Apr")) {
                time.setField(Calendar.MONTH, 3);
            } else if (month.equals("May")) {
                time.setField(Calendar.MONTH, 4);
            } else if (month.equals("Jun")) {
                time.setField(Calendar.MONTH, 5);
            } else if (month.equals("Jul")) {
                time.setField(Calendar.MONTH, 6);
            } else if (month.equals("Aug")) {
                time.setField(Calendar.MONTH, 7);
            } else if (month.equals("Sep")) {
                time.setField(Calendar.MONTH, 8);
            } else if (month.equals("Oct")) {
                time.setField(Calendar.MONTH, 9);
            } else if (month.equals("Nov")) {
                time.setField(Calendar.MONTH, 10);
            } else if (month.equals("Dec")) {
                time.setField(Calendar.MONTH, 11);
            } else {
                return -1;
            }
            start = end + 1;
            end = dateRaw.indexOf(' ', start);
            if (end == -1) {
                return -1;
            }
            int year = Integer.parseInt(dateRaw.substring(start, end));
            time.setField(Calendar.YEAR, year);
            start = end + 1;
            end = dateRaw.indexOf(':', start);
            if (end == -1) {
                return -1;
            }
            int hour = Integer.parseInt(dateRaw.substring(start, end));
            time.setField(Calendar.HOUR_OF_DAY, hour);
            start = end + 1;
            end = dateRaw.indexOf(':', start);
            if (end == -1) {
                return -1;
            }
            int minute = Integer.parseInt(dateRaw.substring(start, end));
            time.setField(Calendar.MINUTE, minute);
            start = end + 1;
            end = dateRaw.indexOf(' ', start);
            if (end == -1) {
                end = dateRaw.length();
            }
            int second = Integer.parseInt(dateRaw.substring(start, end));
            time.setField(Calendar.SECOND, second);
            time.setField(Calendar.MILLISECOND, 0);
            return time.getMillis();
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Persists the value under pimoffset in MyCalendar; getPimOffset returns only the value held
     * in memory.
     */
    public static void setPimOffset(long timeDiff) {
        pimOffset = timeDiff;
        RecordStoreCache rs = RecordStoreCache.open("MyCalendar");
        rs.put("pimoffset", String.valueOf(pimOffset));

        return;
    }

    public static long getPimOffset() {
        return pimOffset;
    }

}
