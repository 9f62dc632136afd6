// Stand-in for the timetable servers, written for this app: the live map's vehicle positions and
// the stop chain of one vehicle, computed from the timetable and its delays at the request time.
package de.talnolor.server;

import de.talnolor.server.Timetable.Call;
import de.talnolor.server.Timetable.Run;
import de.talnolor.server.Timetable.Station;
import de.talnolor.server.TimetableServer.Reply;
import de.talnolor.server.Trips.Trip;

import java.time.Clock;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * trains: the vehicles running at the request time whose position lies in the box look_miny..
 * look_maxy (latitudes) and look_minx..look_maxx (longitudes, millionths of a degree; a missing
 * box takes all) and whose product bit (1 << product) is in look_productclass (missing: all), as
 * {@code {"look":{"trains":[{"trainid","name","lstopname","lstopno","pstopname","pstopno","pdep",
 * "pdepdate","delay","direction","prodclass","poly":[{"x","y","passproc","msec","extId_1","extId_2"}]}]}}}.
 * A vehicle runs from its departure at the first stop to its arrival at the last one it serves,
 * its times those of the timetable plus its delay; between two stops it moves along the straight
 * line. poly holds the stop it left last and the stops still ahead, msec their times in
 * milliseconds from the request time; pstop is the stop it left last (pdep its time there as the
 * timetable has it), lstop its last stop; trainid is "run/yyyyMMdd" of its service day.
 * <p>
 * route: the stops of the vehicle look_trainid names, as {@code {"stops":[{"x":lon,"y":lat}...]}}.
 */
public final class LiveMap {
    static final String PATH = "/bin/livemap.exe";
    /** The route: the location search's document with "y" (the app appends it to that path). */
    static final String ROUTE = "/bin/query.exe/dny";

    /** The server's clock; tests may set it to a time of day when vehicles run. */
    public static Clock clock = Clock.systemDefaultZone();

    private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("dd.MM.yy");

    private final Timetable data;

    LiveMap(Timetable data) {
        this.data = data;
    }

    Reply trains(Request q) {
        LocalDateTime now = LocalDateTime.now(clock);
        LocalDate today = now.toLocalDate();
        // Milliseconds since 1970-01-01 00:00 of local time, as Trip.at counts minutes.
        long nowMs = (today.toEpochDay() * 1440 + now.getHour() * 60 + now.getMinute()) * 60000L
                + now.getSecond() * 1000L + now.getNano() / 1000000;
        int classes = q.intParam("look_productclass", -1);
        StringBuilder sb = new StringBuilder();
        for (Trip t : Trips.around(data, today)) {
            List<Call> calls = t.run().calls();
            int last = last(t);
            int[] pos = position(t, nowMs);
            if (pos == null || (classes & (1 << t.run().line().product())) == 0) continue;
            int i = pos[0], x = pos[1], y = pos[2];
            Station from = calls.get(i).station(), to = calls.get(i + 1).station();
            if (x < q.intParam("look_minx", x) || x > q.intParam("look_maxx", x)
                    || y < q.intParam("look_miny", y) || y > q.intParam("look_maxy", y)) continue;
            // The heading while standing: steps of 11.25 degrees, index 0 east, 8 north.
            double bearing = Math.toDegrees(Math.atan2(to.x() - from.x(), to.y() - from.y()));
            int heading = Math.floorMod((int) Math.round((90 - bearing) / 11.25), 32);
            long dep = t.run().calls().get(i).time();
            sb.append(sb.length() > 0 ? "," : "").append("{\"trainid\":\"").append(TrainRun.link(t))
                    .append("\",\"name\":\"").append(t.run().line().name())
                    .append("\",\"lstopname\":\"").append(calls.get(last).station().name())
                    .append("\",\"lstopno\":").append(calls.get(last).station().id())
                    .append(",\"pstopname\":\"").append(from.name())
                    .append("\",\"pstopno\":").append(from.id())
                    .append(",\"pdep\":\"").append(Trips.time(dep))
                    .append("\",\"pdepdate\":\"").append(t.day().plusDays(dep / 1440).format(SHORT_DATE))
                    .append("\",\"delay\":\"").append(calls.get(i).delay())
                    .append("\",\"direction\":").append(heading)
                    .append(",\"prodclass\":").append(1 << t.run().line().product()).append(",\"poly\":[");
            for (int k = i; k <= last; k++) {
                Station s = calls.get(k).station();
                sb.append(k > i ? "," : "").append("{\"x\":").append(s.x()).append(",\"y\":").append(s.y())
                        .append(",\"passproc\":0,\"msec\":").append(at(t, k) - nowMs)
                        .append(",\"extId_1\":").append(s.id())
                        .append(",\"extId_2\":").append(k < last ? calls.get(k + 1).station().id() : 0).append('}');
            }
            sb.append("]}");
        }
        return Trips.json("{\"look\":{\"trains\":[" + sb + "]}}");
    }

    Reply route(Request q) {
        String[] p = q.param("look_trainid", "").split("/");
        Run run = null;
        try {
            int n = Integer.parseInt(p[0]);
            run = n >= 1 && n <= data.runs.size() ? data.runs.get(n - 1) : null;
        } catch (RuntimeException ignored) {
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; run != null && i < run.calls().size(); i++) {
            Station s = run.calls().get(i).station();
            sb.append(i > 0 ? "," : "").append("{\"x\":").append(s.x()).append(",\"y\":").append(s.y()).append('}');
        }
        return Trips.json("{\"stops\":[" + sb + "]}");
    }

    /**
     * Where the trip is at ms (milliseconds since 1970-01-01 00:00 local): {i, x, y}, i the stop it
     * left last; null before it leaves its first stop and from its arrival at the last one it serves.
     */
    static int[] position(Trip t, long ms) {
        int last = last(t), i = 0;
        if (last <= 0 || at(t, 0) > ms) return null;
        while (i < last && at(t, i + 1) <= ms) i++;
        if (i == last) return null;
        Station from = t.run().calls().get(i).station(), to = t.run().calls().get(i + 1).station();
        double part = (double) (ms - at(t, i)) / (at(t, i + 1) - at(t, i));
        return new int[] {i, from.x() + (int) ((to.x() - from.x()) * part), from.y() + (int) ((to.y() - from.y()) * part)};
    }

    /** Index of the last stop the trip serves (-1 if it serves none). */
    static int last(Trip t) {
        List<Call> calls = t.run().calls();
        int last = calls.size() - 1;
        while (last >= 0 && calls.get(last).cancelled()) last--;
        return last;
    }

    /** Milliseconds since 1970-01-01 00:00 (local) when the trip is at its i-th stop, delay included. */
    private static long at(Trip t, int i) {
        return (t.at(i) + t.run().calls().get(i).delay()) * 60000L;
    }
}
