// Stand-in for the timetable servers, written for this app: the runs of the timetable on given days,
// shared by the board, journey-details, route and train-search services.
package de.talnolor.server;

import de.talnolor.server.Timetable.Call;
import de.talnolor.server.Timetable.Run;
import de.talnolor.server.Timetable.Station;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Trips {
    /** The pool (administration) number of every run of this timetable, the puic of a JHandle. */
    static final int POOL = 80;

    private static final DateTimeFormatter DOTTED = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    /** A run on one service day; its calls' times count from that day's midnight. */
    record Trip(Run run, LocalDate day) {
        /** Minutes since 1970-01-01 00:00 of the i-th call. */
        long at(int i) {
            return day.toEpochDay() * 1440 + run.calls().get(i).time();
        }

        /** The name the app keeps for the train and sends back: line name and run number. */
        String name() {
            return run.line().name() + " " + run.number();
        }

        /** The line name with the product keyword the app picks its icon by, e.g. "RE 7#re". */
        String product() {
            String name = run.line().name();
            int sp = name.indexOf(' ');
            return name + "#" + (sp < 0 ? name : name.substring(0, sp)).toLowerCase(Locale.ROOT);
        }

        String handle() {
            return "<JHandle tNr=\"" + run.number() + "\" cycle=\"" + day.toEpochDay() + "\" puic=\"" + POOL + "\"/>";
        }
    }

    private Trips() {
    }

    /** The trips of the service days from the day before to the day after, all calls' times given. */
    static List<Trip> around(Timetable data, LocalDate day) {
        List<Trip> trips = new ArrayList<>();
        for (int d = -1; d <= 1; d++) {
            for (Run r : data.runs) trips.add(new Trip(r, day.plusDays(d)));
        }
        return trips;
    }

    /** Index of the call at this station, -1 if the run does not stop there. */
    static int callAt(Run run, Station s) {
        List<Call> calls = run.calls();
        for (int i = 0; i < calls.size(); i++) {
            if (calls.get(i).station() == s) return i;
        }
        return -1;
    }

    /** True if the name the app sent is the trip's train name ("RE 7 12") or its line's name. */
    static boolean named(Trip t, String name) {
        String n = Locations.fold(name == null ? "" : name.replaceAll("#.*", ""));
        return n.equals(Locations.fold(t.name())) || n.equals(Locations.fold(t.run().line().name()));
    }

    /** A station by its ref (L=id), its number (a leading '#' allowed) or its name; null if unknown. */
    static Station station(Timetable data, String given) {
        if (given == null) return null;
        String s = given.trim();
        int l = s.indexOf("L=");
        if (l >= 0) s = s.substring(l + 2).replaceAll("@.*", "");
        if (s.startsWith("#")) s = s.substring(1);
        if (s.matches("\\d+")) return data.stations.get(Integer.parseInt(s));
        for (Station st : data.stations.values()) {
            if (Locations.fold(st.name()).equals(Locations.fold(s))) return st;
        }
        return null;
    }

    /** "DD.MM.YYYY" or "YYYY-MM-DD"; the fallback when missing or unreadable. */
    static LocalDate date(String text, LocalDate fallback) {
        try {
            return text.contains("-") ? LocalDate.parse(text.trim()) : LocalDate.parse(text.trim(), DOTTED);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** A date written as the request wrote its own: ISO when it used '-', else dotted. */
    static String date(LocalDate day, String asIn) {
        return asIn != null && asIn.contains("-") ? day.toString() : day.format(DOTTED);
    }

    /** "HH:MM" to minutes, the fallback when missing or unreadable. */
    static int minutes(String text, int fallback) {
        try {
            return Timetable.minutes(text);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** Minutes as "HH:MM" of the day (past midnight wraps). */
    static String time(long minutes) {
        long m = Math.floorMod(minutes, 1440);
        return String.format("%02d:%02d", m / 60, m % 60);
    }

    /** The realtime text of a call: "cancel", or minutes late as "+N". */
    static String delay(Call c) {
        return c.cancelled() ? "cancel" : "+" + c.delay();
    }

    /** True if product p of the line is on in the 0/1 mask (positions past its end count as on). */
    static boolean product(String mask, int p) {
        return mask == null || mask.length() <= p || mask.charAt(p) != '0';
    }

    static TimetableServer.Reply json(String text) {
        return new TimetableServer.Reply(200, "application/json; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static String attr(String name, Object value) {
        return " " + name + "=\"" + Locations.escape(String.valueOf(value)) + "\"";
    }
}
