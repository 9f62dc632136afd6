// Stand-in for the timetable servers, written for this app: the train search by number, answered in
// the JSON that the app's SuggestionParser reads.
package de.talnolor.server;

import de.talnolor.server.Timetable.Call;
import de.talnolor.server.Timetable.Station;
import de.talnolor.server.TimetableServer.Reply;
import de.talnolor.server.Trips.Trip;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * trainname: a train number (the run number, alone or after its line name, "12" or "RE 7 12") or a
 * line name ("RE 7"); date (default today), time (trains that leave their first stop then or later;
 * default the whole day), stationId (trains that stop there), uic (country codes; the trains of
 * this timetable run in {@link Trips#POOL}). The answer: {@code {"suggestions":[{"value" "dep" "arr"
 * "depDate" "depTime" "vt" "trainLink" "administration"}...]}}, by departure; {"error":"NoResultsFound"}
 * when nothing matches, {"error":"ResultTooComplex"} past {@link #MAX} trains.
 */
final class TrainSearch {
    static final int MAX = 30;

    private final Timetable data;

    TrainSearch(Timetable data) {
        this.data = data;
    }

    Reply search(Request q) {
        String name = q.param("trainname", "").trim();
        LocalDate day = Trips.date(q.param("date", ""), LocalDate.now());
        int from = Trips.minutes(q.param("time", ""), 0);
        Station at = Trips.station(data, q.param("stationId"));
        boolean country = q.param("uic", "").isEmpty() || List.of(q.param("uic").split(",")).contains(String.valueOf(Trips.POOL));
        List<Trip> found = new ArrayList<>();
        for (int n = 0; country && !name.isEmpty() && n < data.runs.size(); n++) {
            Trip t = new Trip(data.runs.get(n), day);
            boolean number = name.equals(String.valueOf(t.run().number()));
            if ((number || Trips.named(t, name)) && t.at(0) >= day.toEpochDay() * 1440 + from
                    && (q.param("stationId", "").isEmpty() || at != null && Trips.callAt(t.run(), at) >= 0)) {
                found.add(t);
            }
        }
        if (found.isEmpty()) return Trips.json("{\"error\":\"NoResultsFound\"}");
        if (found.size() > MAX) return Trips.json("{\"error\":\"ResultTooComplex\"}");
        found.sort(Comparator.comparingLong(t -> t.at(0)));
        StringBuilder sb = new StringBuilder("{\"suggestions\":[");
        for (Trip t : found) {
            List<Call> calls = t.run().calls();
            sb.append(sb.charAt(sb.length() - 1) == '[' ? "" : ",")
                    .append("{\"value\":\"").append(t.name()).append('#').append(t.product().replaceAll(".*#", ""))
                    .append("\",\"dep\":\"").append(calls.get(0).station().name())
                    .append("\",\"arr\":\"").append(calls.get(calls.size() - 1).station().name())
                    .append("\",\"depDate\":\"").append(Trips.date(t.day(), q.param("date")))
                    .append("\",\"depTime\":\"").append(Trips.time(t.at(0)))
                    .append("\",\"vt\":\"").append(t.run().line().category()).append(", daily")
                    .append("\",\"trainLink\":\"").append(TrainRun.link(t))
                    .append("\",\"administration\":\"").append(Trips.POOL).append("\"}");
        }
        return Trips.json(sb.append("]}").toString());
    }

}
