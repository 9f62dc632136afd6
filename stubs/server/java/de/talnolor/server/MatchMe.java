// Stand-in for the timetable servers, written for this app: which train a GPS trace was recorded
// on, found from where the timetable's trips were at the times of the trace.
package de.talnolor.server;

import de.talnolor.server.Timetable.Call;
import de.talnolor.server.Timetable.Station;
import de.talnolor.server.TimetableServer.Reply;
import de.talnolor.server.Trips.Trip;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * match: the body is the app's request, {@code <ReqC ..><MatchReq [searchString="name"]><TracePoint
 * x='' y='' deviation='' timeStart='HH:MM' dateStart='yyyyMMdd' timeStop='' dateStop=''/>...
 * </MatchReq></ReqC>}, x/y in millionths of a degree, deviation in metres. A trip matches if at
 * the timeStop of every point it is on its way (placed as on the live map, LiveMap.position) within
 * the point's deviation plus NEAR of it, and, with a searchString, bears that name (train or
 * line). Without points the trips of that name on their way at the server's clock match. The
 * matches, the least mean distance first, at most MAX:
 * {@code <ResC><MatchRes><MatchResEntry name direction date="yyyyMMdd"><JHandle tNr puic cycle
 * ptimestamp/><PrevStop><Station name externalStationNr/><Dep><Time>DDdHH:MM:SS</Time></Dep>
 * </PrevStop><NextStop><Station name externalStationNr/><Arr><Time>..</Time></Arr></NextStop>
 * </MatchResEntry>...</MatchRes></ResC>}: direction the last stop, date the service day, the JHandle
 * as the journey details give it (ptimestamp the departure at the first stop, minutes after the
 * service day's midnight), PrevStop and NextStop the stops around the trip at the last point, with
 * the timetable's times, DD days after the service day.
 */
final class MatchMe {
    static final String PATH = "/bin/matchme.exe";
    /** Metres a trip may lie off a point beyond the point's deviation. */
    static final int NEAR = 500;
    static final int MAX = 10;

    private static final Pattern POINT = Pattern.compile("<TracePoint\\b([^>]*)>");
    private static final Pattern REQUEST = Pattern.compile("<MatchReq\\b([^>]*)>");

    private record Point(int x, int y, int deviation, long ms) {}

    private record Match(Trip trip, int[] at, double distance) {}

    private final Timetable data;

    MatchMe(Timetable data) {
        this.data = data;
    }

    Reply match(Request q) {
        String body = q.bodyText();
        Matcher m = REQUEST.matcher(body);
        String name = m.find() ? Locations.attributes(m.group(1)).get("searchString") : null;
        List<Point> trace = new ArrayList<>();
        for (m = POINT.matcher(body); m.find(); ) {
            Map<String, String> a = Locations.attributes(m.group(1));
            try {
                LocalDate day = LocalDate.parse(a.get("dateStop"), DateTimeFormatter.BASIC_ISO_DATE);
                trace.add(new Point(Integer.parseInt(a.get("x")), Integer.parseInt(a.get("y")),
                        Integer.parseInt(a.getOrDefault("deviation", "0")),
                        (day.toEpochDay() * 1440 + Timetable.minutes(a.get("timeStop"))) * 60000L));
            } catch (RuntimeException ignored) { // a point without place or time tells nothing
            }
        }
        LocalDateTime now = LocalDateTime.now(LiveMap.clock);
        long last = trace.isEmpty() ? (now.toLocalDate().toEpochDay() * 1440 + now.getHour() * 60 + now.getMinute()) * 60000L
                : trace.get(trace.size() - 1).ms();
        List<Match> matches = new ArrayList<>();
        for (Trip t : trace.isEmpty() && name == null ? List.<Trip>of() : Trips.around(data, LocalDate.ofEpochDay(last / 86400000L))) {
            if (name != null && !name.isBlank() && !Trips.named(t, name)) continue;
            double sum = 0;
            for (Point p : trace) {
                int[] at = LiveMap.position(t, p.ms());
                int d = at == null ? Integer.MAX_VALUE : Timetable.distance(p.x(), p.y(), at[1], at[2]);
                if (d > (long) p.deviation() + NEAR) {
                    sum = -1;
                    break;
                }
                sum += d;
            }
            int[] at = LiveMap.position(t, last);
            if (sum >= 0 && at != null) matches.add(new Match(t, at, sum / Math.max(1, trace.size())));
        }
        matches.sort(Comparator.comparingDouble(Match::distance));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResC><MatchRes>\n");
        for (Match x : matches.subList(0, Math.min(MAX, matches.size()))) {
            Trip t = x.trip();
            List<Call> calls = t.run().calls();
            Call prev = calls.get(x.at()[0]), next = calls.get(x.at()[0] + 1);
            sb.append("<MatchResEntry").append(Trips.attr("name", t.name()))
                    .append(Trips.attr("direction", calls.get(LiveMap.last(t)).station().name()))
                    .append(Trips.attr("date", t.day().format(DateTimeFormatter.BASIC_ISO_DATE))).append('>')
                    .append("<JHandle").append(Trips.attr("tNr", t.run().number())).append(Trips.attr("puic", Trips.POOL))
                    .append(Trips.attr("cycle", t.day().toEpochDay())).append(Trips.attr("ptimestamp", calls.get(0).time())).append("/>")
                    .append("<PrevStop>").append(station(prev.station())).append("<Dep>").append(time(prev)).append("</Dep></PrevStop>")
                    .append("<NextStop>").append(station(next.station())).append("<Arr>").append(time(next)).append("</Arr></NextStop>")
                    .append("</MatchResEntry>\n");
        }
        return Reply.xml(sb.append("</MatchRes></ResC>\n").toString());
    }

    private static String station(Station s) {
        return "<Station" + Trips.attr("name", s.name()) + Trips.attr("externalStationNr", s.id()) + "/>";
    }

    private static String time(Call c) {
        return String.format("<Time>%02dd%s:00</Time>", c.time() / 1440, Trips.time(c.time()));
    }
}
