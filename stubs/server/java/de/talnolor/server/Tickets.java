// Stand-in for the timetable servers, written for this app: the ticket service, answered in the
// properties text that the app's TicketProfileScreen reads.
package de.talnolor.server;

import de.talnolor.server.Timetable.Station;
import de.talnolor.server.TimetableServer.Reply;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The ticket link (URL_TICKET_*): the journey's first and last station ids, its departure
 * (YYYYMMDDHHMM), the sections ("T$from$to$dep$arr$train" entries joined by '§'), the class and the
 * numbered travellers (reduction.n, traveller.n = E|K|B). Answers {@code url=<shop page>} with the
 * journey in the shop's parameters, or {@code error=5} (a station unknown) / {@code error=9} (start
 * and destination the same) with {@code errortext}.
 */
final class Tickets {
    // Parameter names, as config.properties sets them (URL_TICKET_*).
    static final String START = "S", DEST = "Z", TIME = "date", SECTIONS = "sections", CLASS = "class",
            REDUCTION = "reduction", TRAVELLER = "traveller", USER = "user";

    private final Timetable data;
    private final Supplier<String> base;

    Tickets(Timetable data, Supplier<String> base) {
        this.data = data;
        this.base = base;
    }

    Reply link(Request request) {
        Station from = data.stations.get(request.intParam(START, -1));
        Station to = data.stations.get(request.intParam(DEST, -1));
        if (from == null || to == null) {
            return Reply.text(200, "error=5\nerrortext=unknown station " + request.param(from == null ? START : DEST) + "\n");
        }
        if (from == to) return Reply.text(200, "error=9\nerrortext=" + from.name() + "\n");
        List<String> travellers = new ArrayList<>();
        for (int n = 1; request.param(TRAVELLER + "." + n) != null; n++) {
            travellers.add(request.param(TRAVELLER + "." + n) + request.param(REDUCTION + "." + n, "0"));
        }
        List<String> trains = new ArrayList<>();
        for (String section : request.param(SECTIONS, "").split("§")) {
            String[] f = section.split("\\$", -1);
            if (f[0].equals("T") && f.length > 5 && !f[5].isEmpty()) trains.add(f[5]);
        }
        String url = base.get() + "/shop/ticket?from=" + enc(from.name()) + "&to=" + enc(to.name())
                + "&dep=" + request.param(TIME, "") + "&class=" + request.param(CLASS, "2")
                + "&travellers=" + String.join(",", travellers) + "&trains=" + enc(String.join(",", trains))
                + (request.param(USER, "").isEmpty() ? "" : "&user=" + enc(request.param(USER)));
        return Reply.text(200, "url=" + url + "\n");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
