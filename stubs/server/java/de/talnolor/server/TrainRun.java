// Stand-in for the timetable servers, written for this app: the stops of one train (journey
// details) and its route geometry, answered in the XML and JSON that the app's TrainInfoScreen reads.
package de.talnolor.server;

import de.talnolor.server.Timetable.Call;
import de.talnolor.server.Timetable.Run;
import de.talnolor.server.Timetable.Station;
import de.talnolor.server.TimetableServer.Reply;
import de.talnolor.server.Trips.Trip;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * details: the train is named by train (its name or line name), a station (input: name, or
 * inputId: "#id"), boardType (dep/arr) and the time it leaves (reaches) that station on date; for
 * departures it must pass dirInput afterwards, for arrivals before. The train of that name at the
 * station at that time, else the next one after it, is answered. Or the train is named by the link
 * a train search gave it, appended to the path ({@code /<run>/<yyyyMMdd>}). The answer:
 * {@code <ResC><Journey><JHandle tNr cycle puic/><St evaId name [arrTime adelay] [depTime ddelay]
 * platform x y/>...</Journey></ResC>}, times "HH:MM", delays "+N" or "cancel"; with sTID=1 the
 * JHandle alone.
 * <p>
 * route: the stops of the train whose number look_tid carries (as the app masks it,
 * "3f/f+tNr/2s/cycle+|f-s|/puic"; the path is the same every day) and the points of its path
 * between them, as
 * {@code {"stops":[{"pathIdx":n}...],"rgpoints":[{"x":..,"y":..}...]}}.
 */
final class TrainRun {
    static final String PATH = "/bin/traininfo.exe";
    static final DateTimeFormatter LINK_DAY = DateTimeFormatter.BASIC_ISO_DATE;
    /** Points of the path between two stops (the stops not counted). */
    private static final int BETWEEN = 3;

    private final Timetable data;

    TrainRun(Timetable data) {
        this.data = data;
    }

    /** The link the train search hands out for a trip, appended to the details' path. */
    static String link(Trip t) {
        return t.run().number() + "/" + t.day().format(LINK_DAY);
    }

    Reply details(Request q) {
        Trip trip = q.path.startsWith(PATH + "/") ? byLink(q.path.substring(PATH.length() + 1)) : byName(q);
        if (trip == null) return StationBoard.error("H9380", "no such train " + q.param("train", q.path));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResC><Journey>").append(trip.handle()).append('\n');
        List<Call> calls = trip.run().calls();
        for (int i = 0; "1".equals(q.param("sTI")) && i < calls.size(); i++) {
            Call c = calls.get(i);
            Station s = c.station();
            sb.append("<St").append(Trips.attr("evaId", s.id())).append(Trips.attr("name", s.name()));
            if (i > 0) sb.append(Trips.attr("arrTime", Trips.time(c.time()))).append(Trips.attr("adelay", Trips.delay(c)));
            if (i < calls.size() - 1) sb.append(Trips.attr("depTime", Trips.time(c.time()))).append(Trips.attr("ddelay", Trips.delay(c)));
            sb.append(Trips.attr("platform", c.platform())).append(Trips.attr("x", s.x())).append(Trips.attr("y", s.y())).append("/>\n");
        }
        return Reply.xml(sb.append("</Journey></ResC>\n").toString());
    }

    Reply route(Request q) {
        String[] p = q.param("look_tid", "").split("/");
        Run run = null;
        try {
            int tnr = Integer.parseInt(p[1]) - Integer.parseInt(p[0]) / 3;
            run = tnr >= 1 && tnr <= data.runs.size() && Integer.parseInt(p[4]) == Trips.POOL ? data.runs.get(tnr - 1) : null;
        } catch (RuntimeException ignored) {
        }
        if (run == null) return Trips.json("{\"error\":\"no such train\",\"stops\":[],\"rgpoints\":[]}");
        StringBuilder stops = new StringBuilder(), points = new StringBuilder();
        List<Call> calls = run.calls();
        for (int i = 0; i < calls.size(); i++) {
            Station s = calls.get(i).station(), next = i + 1 < calls.size() ? calls.get(i + 1).station() : null;
            stops.append(i > 0 ? "," : "").append("{\"pathIdx\":").append(i * (BETWEEN + 1)).append('}');
            for (int k = 0; k <= (next == null ? 0 : BETWEEN); k++) {
                int x = next == null ? s.x() : s.x() + (next.x() - s.x()) * k / (BETWEEN + 1);
                int y = next == null ? s.y() : s.y() + (next.y() - s.y()) * k / (BETWEEN + 1);
                points.append(points.length() > 0 ? "," : "").append("{\"x\":").append(x).append(",\"y\":").append(y).append('}');
            }
        }
        return Trips.json("{\"stops\":[" + stops + "],\"rgpoints\":[" + points + "]}");
    }

    private Trip byLink(String link) {
        String[] p = link.split("/");
        try {
            int n = Integer.parseInt(p[0]);
            return n >= 1 && n <= data.runs.size() ? new Trip(data.runs.get(n - 1), LocalDate.parse(p[1], LINK_DAY)) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Trip byName(Request q) {
        Station st = Trips.station(data, q.param("inputId", q.param("input")));
        Station other = Trips.station(data, q.param("dirInput"));
        LocalDate day = Trips.date(q.param("date", ""), LocalDate.now());
        long at = day.toEpochDay() * 1440 + Trips.minutes(q.param("time", ""), 0);
        boolean dep = !"arr".equals(q.param("boardType"));
        Trip best = null;
        long bestAt = Long.MAX_VALUE;
        for (Trip t : Trips.around(data, day)) {
            int i = st == null ? -1 : Trips.callAt(t.run(), st);
            int o = other == null ? -1 : Trips.callAt(t.run(), other);
            if (i < 0 || !Trips.named(t, q.param("train")) || t.at(i) < at || t.at(i) >= bestAt) continue;
            if (other != null && (o < 0 || (dep ? o < i : o > i))) continue;
            best = t;
            bestAt = t.at(i);
        }
        return best;
    }

}
