// Stand-in for the timetable servers, written for this app: the deferred ("P2W") order of a
// relation's or a station's timetable, its poll and its download. A relation's package is the
// connection search's (Connections) over the days it covers, written as the binary result table
// (ResultTable).
package de.talnolor.server;

import de.talnolor.server.Connections.Journey;
import de.talnolor.server.Connections.Leg;
import de.talnolor.server.Connections.Point;
import de.talnolor.server.Connections.Query;
import de.talnolor.server.Timetable.Run;
import de.talnolor.server.Timetable.Station;
import de.talnolor.server.TimetableServer.Reply;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * order (URL_P2W_*): the timetable from S to Z (via V) on the products of prod, for {@link #DAYS}
 * days from the order's day: every connection leaving on each of them. Answers in properties text
 * {@code time=<minutes>m} (when the package is ready), {@code url=<poll url>} and {@code starttext=<text>}
 * (the text of starttext.txt, which the app shows once at its next start); {@code error=5}
 * when a place is unknown, {@code error=1} when no connection runs. A package takes a minute to make
 * for each started {@link #PER_MINUTE} connections a day.
 * <p>
 * status ({@code id}): {@code time=<minutes left>m} while the package is being made, then
 * {@code error=0} and {@code url=<download url>}; {@code error=2} for an unknown order.
 * <p>
 * data ({@code id}): the package, a result table whose header names the days it covers (u16 at 40
 * and 42), start and destination, and whose records carry a bit for each day they run on.
 */
public final class Deferred {
    static final String PATH = "/bin/p2w.exe", BOARD = PATH + "/board", STATUS = PATH + "/status", DATA = PATH + "/data";
    static final int DAYS = 7, PER_MINUTE = 50;
    private static final LocalDate DAY_ZERO = LocalDate.of(1979, 12, 31);

    /** The server's clock; tests may move it on to when an order is ready. */
    public static Clock clock = Clock.systemDefaultZone();

    private record Order(byte[] data, Instant ready) {}

    private final Timetable data;
    private final Connections connections;
    private final Supplier<String> base;
    private final String startText;
    private final Map<Integer, Order> orders = new ConcurrentHashMap<>();

    Deferred(Timetable data, Connections connections, Supplier<String> base, Path dir) throws IOException {
        this.data = data;
        this.connections = connections;
        this.base = base;
        this.startText = Files.readAllLines(dir.resolve("starttext.txt"), StandardCharsets.UTF_8).stream()
                .filter(line -> !line.isBlank() && !line.startsWith("#")).findFirst().orElse("");
    }

    Reply order(Request request) {
        Point from = connections.point(request.param(Connections.START));
        Point to = connections.point(request.param(Connections.DEST));
        if (from == null || to == null) return Reply.text(200, "error=5\nerrortext=unknown place\n");
        Query q = new Query(connections, from, to, connections.point(request.param(Connections.VIA)),
                request.param(Connections.PROD, ""), false);
        List<Journey> all = new ArrayList<>();
        int first = today();
        for (int day = first; day < first + DAYS; day++) {
            all.addAll(q.after(day * Connections.DAY, Integer.MAX_VALUE, (day + 1) * Connections.DAY - 1));
        }
        return deliver(new ResultTable(from, to), all, first, from.name() + " - " + to.name());
    }

    /**
     * board (URL_ABFAHRTSTAFEL_*): the departures of station input for {@link #DAYS} days, each a
     * ride to the run's last stop; productsFilter "1:<mask>", dirInput (a station the run calls at
     * later) and trainFilter (a line's name) keep some of them. Answers as order does.
     */
    Reply board(Request request) {
        Station st = Trips.station(data, request.param("input"));
        if (st == null) return Reply.text(200, "error=5\nerrortext=unknown station\n");
        String products = request.param("productsFilter", "").replaceFirst("^1:", "");
        Station dir = Trips.station(data, request.param("dirInput"));
        String text = request.param("trainFilter", "");
        List<Journey> all = new ArrayList<>();
        int first = today();
        for (int day = first; day < first + DAYS; day++) {
            for (Run run : data.runs) {
                int i = Trips.callAt(run, st), last = run.calls().size() - 1;
                if (i < 0 || i == last || !Trips.product(products, run.line().product())
                        || dir != null && Trips.callAt(run, dir) <= i
                        || !text.isEmpty() && !Trips.named(new Trips.Trip(run, DAY_ZERO.plusDays(day)), text)) continue;
                Connections.Trip trip = new Connections.Trip(run, day);
                all.add(new Journey(List.of(new Leg(connections.point("" + st.id()),
                        connections.point("" + run.calls().get(last).station().id()), trip.time(i), trip.time(last), trip, i, last))));
            }
        }
        ResultTable table = new ResultTable(connections.point("" + st.id()), null);
        table.board = true;
        table.products = products.isEmpty() ? "---" : products;
        table.textFilter = text.isEmpty() ? "---" : text;
        table.direction = request.param("dirInput", "---");
        return deliver(table, all, first, st.name());
    }

    /** Day number of the server's today, counted as the app counts days (1980-01-01 is 1). */
    private static int today() {
        return (int) ChronoUnit.DAYS.between(DAY_ZERO, LocalDate.now(clock));
    }

    /** Keeps the package of these connections (days from first on) as an order; the order's answer. */
    private synchronized Reply deliver(ResultTable table, List<Journey> all, int first, String name) {
        if (all.isEmpty()) return Reply.text(200, "error=1\nerrortext=no connections\n");
        Instant now = clock.instant();
        byte[] data = table.write(all, first, first + DAYS - 1, name + ", " + DAYS + " days", 30, 0, "", 0, "---");
        int minutes = (all.size() / DAYS + PER_MINUTE - 1) / PER_MINUTE;
        int id = orders.size() + 1;
        orders.put(id, new Order(data, now.plus(minutes, ChronoUnit.MINUTES)));
        return Reply.text(200, "time=" + minutes + "m\nurl=" + base.get() + STATUS + "?id=" + id + "\nstarttext=" + startText + "\n");
    }

    Reply status(Request request) {
        Order o = orders.get(request.intParam("id", -1));
        if (o == null) return Reply.text(200, "error=2\nerrortext=no such order\n");
        long left = clock.instant().until(o.ready(), ChronoUnit.SECONDS);
        if (left > 0) return Reply.text(200, "time=" + (left + 59) / 60 + "m\n");
        return Reply.text(200, "error=0\nurl=" + base.get() + DATA + "?id=" + request.param("id") + "\n");
    }

    Reply data(Request request) {
        Order o = orders.get(request.intParam("id", -1));
        if (o == null) return Reply.text(404, "no such order");
        return new Reply(200, "application/octet-stream", o.data());
    }
}
