// Stand-in for the timetable servers, written for this app: the stop list of one run (URL_TR_*),
// answered in the <St .../> XML that the app's TrainInfoScreen reads.
package de.talnolor.server;

import de.talnolor.server.Timetable.Call;
import de.talnolor.server.Timetable.Run;
import de.talnolor.server.TimetableServer.Reply;

import java.util.List;

/**
 * The run of line train that leaves station stid ("#id"; or the station named input) at date/time
 * (boardType dep), or arrives there then (arr), and passes station dirid after it (before it on
 * arr) if that is given. Answer: {@code <ResC><JourneyRes><JHandle tNr cycle puic/><Journey><St
 * evaId name arrTime depTime platform x y/>...</Journey></JourneyRes></ResC>}, times hh:mm, the
 * first stop without arrTime, the last without depTime; tNr is the run's number, cycle its service
 * day. No such run gives {@code <Err .../>}.
 */
final class JourneyStops {
    // Parameter names as config.properties sets them (URL_TR_*).
    static final String BOARDTYPE = "boardType", ARRIVAL = "arr", STATION_ID = "stid", STATION = "input",
            DIRECTION = "dirid", TRAIN = "train", TIME = "time", DATE = "date";

    private final Timetable data;

    JourneyStops(Timetable data) {
        this.data = data;
    }

    Reply stops(Request request) {
        int at = Connections.moment(request.param(DATE, ""), request.param(TIME, ""));
        boolean arrival = ARRIVAL.equals(request.param(BOARDTYPE));
        String station = request.param(STATION_ID, "").replace("#", ""), name = request.param(STATION, "");
        String train = request.param(TRAIN, ""), direction = request.param(DIRECTION, "");
        for (int day = Math.floorDiv(at, Connections.DAY) - 1; at != Connections.NEVER && day <= at / Connections.DAY; day++) {
            for (Run run : data.runs) {
                if (!run.line().name().equals(train)) continue;
                List<Call> calls = run.calls();
                for (int i = 0; i < calls.size(); i++) {
                    Call c = calls.get(i);
                    boolean here = String.valueOf(c.station().id()).equals(station) || c.station().name().equals(name);
                    if (here && day * Connections.DAY + c.time() == at && (arrival ? i > 0 : i < calls.size() - 1)
                            && passes(calls, direction, arrival ? 0 : i + 1, arrival ? i : calls.size())) {
                        return Reply.xml(answer(run, day));
                    }
                }
            }
        }
        return Reply.xml("<ResC><Err code=\"H9\" level=\"E\" text=\"no run of " + Locations.escape(train) + " at that time\"/></ResC>");
    }

    private static boolean passes(List<Call> calls, String station, int from, int to) {
        for (int i = from; i < to; i++) {
            if (String.valueOf(calls.get(i).station().id()).equals(station)) return true;
        }
        return station.isEmpty() || station.equals("0");
    }

    private static String answer(Run run, int day) {
        StringBuilder sb = new StringBuilder("<ResC><JourneyRes><JHandle tNr=\"").append(run.number())
                .append("\" cycle=\"").append(day).append("\" puic=\"1\"/>\n<Journey>\n");
        List<Call> calls = run.calls();
        for (int i = 0; i < calls.size(); i++) {
            Call c = calls.get(i);
            sb.append("<St evaId=\"").append(c.station().id()).append("\" name=\"").append(Locations.escape(c.station().name()))
                    .append('"');
            if (i > 0) sb.append(" arrTime=\"").append(time(c.time())).append('"');
            if (i < calls.size() - 1) sb.append(" depTime=\"").append(time(c.time())).append('"');
            if (!c.platform().isEmpty()) sb.append(" platform=\"").append(Locations.escape(c.platform())).append('"');
            sb.append(" x=\"").append(c.station().x()).append("\" y=\"").append(c.station().y()).append("\"/>\n");
        }
        return sb.append("</Journey></JourneyRes></ResC>").toString();
    }

    private static String time(int minutes) {
        return String.format("%02d:%02d", minutes / 60 % 24, minutes % 60);
    }
}
