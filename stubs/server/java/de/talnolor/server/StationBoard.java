// Stand-in for the timetable servers, written for this app: the departure/arrival board and the
// train lookup by name, answered in the XML that the app's ConnectionLoader reads.
package de.talnolor.server;

import de.talnolor.server.Timetable.Call;
import de.talnolor.server.Timetable.Station;
import de.talnolor.server.TimetableServer.Reply;
import de.talnolor.server.Trips.Trip;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * board: the trains that leave (boardType=dep) or reach (arr) a station from a date and time on,
 * {@code <StationTable><Journey fpTime fpDate prod dir|targetLoc dirnr platform class hafasname
 * administration delay/>...</StationTable>}, in time order; the delay is "+N" minutes or "cancel".
 * Filters: productsFilter (0/1 mask by product), trainFilter (train or line name), dirInput/dirRef
 * (a station the train passes after, for arrivals before, this one), journeyTNr/journeyCycle (one
 * train, as a JHandle gave it). maxJourneys limits the list (default 20).
 * <p>
 * trainId: the train of that name (trainFilter) that leaves station input at or after time and
 * then passes dirInput (when given), as {@code <JHandle tNr cycle puic/>}.
 * <p>
 * Both answer {@code <Err code text/>} for an unknown station or train.
 */
final class StationBoard {
    private final Timetable data;

    StationBoard(Timetable data) {
        this.data = data;
    }

    /** One call of a trip at the asked station. */
    private record Entry(Trip trip, int call, long at) {}

    Reply board(Request q) {
        Station st = Trips.station(data, q.param("input"));
        if (st == null) return error("H890", "unknown station " + q.param("input"));
        boolean dep = !"arr".equals(q.param("boardType"));
        List<Entry> entries = entries(q, st, dep);
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<StationTable>\n");
        for (Entry e : entries.subList(0, Math.min(entries.size(), Math.max(1, q.intParam("maxJourneys", 20))))) {
            List<Call> calls = e.trip().run().calls();
            Call c = calls.get(e.call());
            Call end = calls.get(dep ? calls.size() - 1 : 0);
            sb.append("<Journey").append(Trips.attr("fpTime", Trips.time(e.at())))
                    .append(Trips.attr("fpDate", Trips.date(LocalDate.ofEpochDay(Math.floorDiv(e.at(), 1440)), q.param("date"))))
                    .append(Trips.attr("prod", e.trip().product()))
                    .append(Trips.attr(dep ? "dir" : "targetLoc", end.station().name()))
                    .append(Trips.attr("dirnr", end.station().id()))
                    .append(c.platform().isEmpty() ? "" : Trips.attr("platform", c.platform()))
                    .append(Trips.attr("class", 1 << e.trip().run().line().product()))
                    .append(Trips.attr("hafasname", e.trip().name()))
                    .append(Trips.attr("administration", Trips.POOL))
                    .append(Trips.attr("delay", Trips.delay(c))).append("/>\n");
        }
        return Reply.xml(sb.append("</StationTable>\n").toString());
    }

    Reply trainId(Request q) {
        Station st = Trips.station(data, q.param("input"));
        if (st == null) return error("H890", "unknown station " + q.param("input"));
        List<Entry> entries = entries(q, st, true);
        return entries.isEmpty() ? error("H9360", "no train " + q.param("trainFilter"))
                : Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResC>" + entries.get(0).trip().handle() + "</ResC>\n");
    }

    private List<Entry> entries(Request q, Station st, boolean dep) {
        LocalDate day = Trips.date(q.param("date", ""), LocalDate.now());
        long from = day.toEpochDay() * 1440 + Trips.minutes(q.param("time", ""), LocalTime.now().getHour() * 60 + LocalTime.now().getMinute());
        Station dir = Trips.station(data, q.param("dirInput", q.param("dirRef")));
        String train = q.param("trainFilter", "");
        int tnr = q.intParam("journeyTNr", -1);
        long cycle = q.intParam("journeyCycle", -1);
        List<Entry> entries = new ArrayList<>();
        for (Trip t : Trips.around(data, day)) {
            int i = Trips.callAt(t.run(), st);
            int last = t.run().calls().size() - 1;
            if (i < 0 || i == (dep ? last : 0) || t.at(i) < from) continue;
            if (!Trips.product(q.param("productsFilter"), t.run().line().product())) continue;
            if (!train.isEmpty() && !Trips.named(t, train)) continue;
            if (tnr >= 0 && (t.run().number() != tnr || cycle >= 0 && t.day().toEpochDay() != cycle)) continue;
            int d = dir == null ? -1 : Trips.callAt(t.run(), dir);
            if (dir != null && (d < 0 || (dep ? d < i : d > i))) continue;
            entries.add(new Entry(t, i, t.at(i)));
        }
        entries.sort(Comparator.comparingLong(Entry::at).thenComparing(e -> e.trip().run().line().name()));
        return entries;
    }

    static Reply error(String code, String text) {
        return Reply.xml("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResC><Err" + Trips.attr("code", code)
                + " level=\"E\"" + Trips.attr("text", text) + "/></ResC>\n");
    }
}
