// Stand-in for the timetable servers, written for this app: the connection search over the timetable
// of stubs/server/data (earliest arrival with changes and walks), paging to earlier and later
// connections, and the geometry of a walk in a result. Results go out as the binary result table
// the app's ResourceReader reads (ResultTable).
package de.talnolor.server;

import de.talnolor.server.Timetable.Call;
import de.talnolor.server.Timetable.Run;
import de.talnolor.server.Timetable.Station;
import de.talnolor.server.TimetableServer.Reply;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * search (URL_TALNOLOR_*): a new search from S to Z (via V) at date/time, departing or arriving
 * (timesel), on the products of prod; or, with ident, ld and scroll (1 later, 2 earlier), the page
 * before or after the one the session values name. A page holds up to {@link #PAGE} connections
 * that no other connection beats (none leaves later and arrives earlier). The session goes out in
 * the result: ident holds the search, ld the departures of the first and last connection of the
 * page, seqnr counts the pages.
 * <p>
 * footpath (URL_FW_*): the path of section element of the connection with that checksum in the page
 * of ident/ld, as {@code <segment .../>} and {@code <koord x y/>} points.
 * <p>
 * Times are minutes counted from midnight before day number 1 (1980-01-01), as the app counts days.
 */
final class Connections {
    // Parameter names as config.properties sets them (URL_TALNOLOR_*, URL_FW_*).
    static final String START = "S", DEST = "Z", VIA = "V", PROD = "prod", TIMESEL = "timesel", ARRIVE = "arrive",
            TIME = "time", DATE = "date", IDENT = "ident", SEQNR = "seqnr", LD = "ld", SCROLL = "scroll",
            ELEMENT = "element", CHECKSUM = "checksum";
    static final int PAGE = 5;
    /** Minutes to change from one run to another at a station. */
    static final int CHANGE = 2;
    /** Metres walked between stations, and from a place to a station or back. */
    static final int TRANSFER_WALK = 1000, ACCESS_WALK = 1500;
    static final int METRES_A_MINUTE = 70;
    static final int DAY = 1440, NEVER = Integer.MAX_VALUE;
    private static final LocalDate DAY_ZERO = LocalDate.of(1979, 12, 31);

    /** A station or a place: type 1 station, 2 address, 3 POI (the app's location types). */
    record Point(String name, int id, int x, int y, int type, String ref) {}

    /** A run on a service day. */
    record Trip(Run run, int day) {
        Call call(int i) { return run.calls().get(i); }
        int time(int i) { return day * DAY + call(i).time(); }
    }

    /** A ride from call i to call i + 1 of a trip. */
    private record Hop(Trip trip, int i, int from, int to, int dep, int arr) {}

    /** A leg: a ride on trip from call fromCall to toCall, or (trip null) a walk. */
    record Leg(Point from, Point to, int dep, int arr, Trip trip, int fromCall, int toCall) {
        boolean ride() { return trip != null; }
    }

    record Journey(List<Leg> legs) {
        int dep() { return legs.get(0).dep(); }
        int arr() { return legs.get(legs.size() - 1).arr(); }
        int rides() { return (int) legs.stream().filter(Leg::ride).count(); }
        /** The day the connection runs on: the day of its first departure. */
        int day() { return Math.floorDiv(dep(), DAY); }
    }

    private final Timetable data;
    private final List<Station> stations;
    private final Map<Integer, Integer> index = new HashMap<>();

    Connections(Timetable data) {
        this.data = data;
        this.stations = new ArrayList<>(data.stations.values());
        for (int i = 0; i < stations.size(); i++) index.put(stations.get(i).id(), i);
    }

    Reply search(Request request) {
        String ident = request.param(IDENT);
        Query q;
        int seq = 0;
        List<Journey> page;
        if (ident != null) {
            q = Query.parse(this, ident);
            int[] ld = window(request.param(LD, ""));
            if (q == null || ld == null) return table(null, List.of(), 100, 8, "", 0, "---");
            seq = request.intParam(SEQNR, 0) + 1;
            page = request.intParam(SCROLL, 1) == 2 ? q.before(ld[0], false) : q.after(ld[1] + 1, PAGE, NEVER);
        } else {
            int t = moment(request.param(DATE, ""), request.param(TIME, ""));
            q = new Query(this, point(request.param(START)), point(request.param(DEST)), point(request.param(VIA)),
                    request.param(PROD, ""), ARRIVE.equals(request.param(TIMESEL)));
            if (q.from == null || q.to == null || t == NEVER) return table(q, List.of(), 100, 8, "", 0, "---");
            page = q.arrive ? q.before(t, true) : q.after(t, PAGE, NEVER);
        }
        if (page.isEmpty()) return table(q, page, 40, 0, q.ident(), seq, "---");
        return table(q, page, 30, 0, q.ident(), seq, page.get(0).dep() + "," + page.get(page.size() - 1).dep());
    }

    Reply footpath(Request request) {
        Query q = Query.parse(this, request.param(IDENT, ""));
        int[] ld = window(request.param(LD, ""));
        int element = request.intParam(ELEMENT, -1);
        if (q != null && ld != null) {
            for (Journey j : q.after(ld[0], Integer.MAX_VALUE, ld[1])) {
                if (checksum(j).equals(request.param(CHECKSUM)) && element >= 0 && element < j.legs().size()) {
                    return Reply.xml(path(j.legs().get(element)));
                }
            }
        }
        return Reply.xml("<ResC><Err code=\"F1\" level=\"E\" text=\"no such walk\"/></ResC>");
    }

    /** A walk drawn as a straight line of points from its start to its end. */
    private static String path(Leg leg) {
        int n = Math.max(2, Timetable.distance(leg.from().x(), leg.from().y(), leg.to().x(), leg.to().y()) / 100 + 1);
        StringBuilder sb = new StringBuilder("<ResC><Footpath><segment icon=\"fuss\" text1=\"")
                .append(Locations.escape(leg.to().name())).append("\" text2=\"").append(leg.arr() - leg.dep())
                .append(" min\" startIdx=\"0\" endIdx=\"").append(n - 1).append("\"/>");
        for (int i = 0; i < n; i++) {
            sb.append("<koord x=\"").append(leg.from().x() + (leg.to().x() - leg.from().x()) * i / (n - 1))
                    .append("\" y=\"").append(leg.from().y() + (leg.to().y() - leg.from().y()) * i / (n - 1)).append("\"/>");
        }
        return sb.append("</Footpath></ResC>").toString();
    }

    private Reply table(Query q, List<Journey> page, int code, int detail, String ident, int seq, String ld) {
        return new Reply(200, "application/octet-stream", new ResultTable(q == null ? null : q.from, q == null ? null : q.to)
                .write(page, code, detail, ident, seq, ld));
    }

    /** "first,last" departures of a page. */
    private static int[] window(String ld) {
        String[] p = ld.split(",");
        try {
            return p.length == 2 ? new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Date (dd.mm.yyyy or yyyy-mm-dd) and time (hh:mm) as minutes since day zero; NEVER if unreadable. */
    static int moment(String date, String time) {
        try {
            LocalDate d = date.contains("-") ? LocalDate.parse(date)
                    : LocalDate.parse(date, DateTimeFormatter.ofPattern("d.M.yyyy"));
            return (int) ChronoUnit.DAYS.between(DAY_ZERO, d) * DAY + Timetable.minutes(time);
        } catch (RuntimeException e) {
            return NEVER;
        }
    }

    /** The place a ref names: a station by L= or a number, else a point by X=, Y= and O=; null if none. */
    Point point(String ref) {
        if (ref == null || ref.isBlank()) return null;
        Map<String, String> f = new HashMap<>();
        for (String part : ref.split("@")) {
            int eq = part.indexOf('=');
            if (eq > 0) f.put(part.substring(0, eq), part.substring(eq + 1));
        }
        String id = ref.matches("\\d+") ? ref : f.get("L");
        Station s = id != null && id.matches("\\d+") ? data.stations.get(Integer.parseInt(id)) : null;
        if (s != null) return new Point(s.name(), s.id(), s.x(), s.y(), 1, s.ref());
        try {
            int type = "2".equals(f.get("A")) ? 2 : 3;
            return new Point(f.getOrDefault("O", ""), 0, Integer.parseInt(f.get("X")), Integer.parseInt(f.get("Y")), type, ref);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private Point point(int station) {
        Station s = stations.get(station);
        return new Point(s.name(), s.id(), s.x(), s.y(), 1, s.ref());
    }

    static int walk(Point a, Point b) {
        return Math.max(1, (Timetable.distance(a.x(), a.y(), b.x(), b.y()) + METRES_A_MINUTE - 1) / METRES_A_MINUTE);
    }

    /** One search: its places, products and direction, with the rides of the days around a time. */
    static final class Query {
        final Connections c;
        final Point from, to, via;
        final String products;
        final boolean arrive;
        private int firstDay = NEVER;
        private List<Hop> hops = List.of();

        Query(Connections c, Point from, Point to, Point via, String products, boolean arrive) {
            this.c = c; this.from = from; this.to = to; this.via = via; this.products = products; this.arrive = arrive;
        }

        /** The search as the session ident carries it: refs and products, '|'-separated. */
        String ident() {
            return String.join("|", from.ref(), to.ref(), via == null ? "" : via.ref(), products, arrive ? "a" : "d");
        }

        static Query parse(Connections c, String ident) {
            String[] f = ident.split("\\|", -1);
            if (f.length != 5) return null;
            Query q = new Query(c, c.point(f[0]), c.point(f[1]), c.point(f[2]), f[3], f[4].equals("a"));
            return q.from == null || q.to == null ? null : q;
        }

        /** Up to count connections leaving from t to until, in time order. */
        List<Journey> after(int t, int count, int until) {
            List<Journey> out = new ArrayList<>();
            Journey cur = earliest(t);
            while (cur != null && out.size() < count && cur.dep() <= until) {
                if (cur.rides() == 0) {
                    // A walk can start at any time: once it is the fastest way, it is the only one.
                    out.add(cur);
                    break;
                }
                Journey next = earliest(cur.dep() + 1);
                if (next == null || next.arr() > cur.arr()) out.add(cur);
                cur = next;
            }
            return out;
        }

        /** The last PAGE connections that arrive by t (or leave before t), looking back up to a day. */
        List<Journey> before(int t, boolean arriving) {
            List<Journey> out = new ArrayList<>();
            for (int back = 180; back <= DAY && out.size() < PAGE; back *= 2) {
                out = after(t - back, Integer.MAX_VALUE, t);
                out.removeIf(j -> arriving ? j.arr() > t : j.dep() >= t);
            }
            return new ArrayList<>(out.subList(Math.max(0, out.size() - PAGE), out.size()));
        }

        /** The connection that arrives first when leaving at t or later; null if none within the days searched. */
        Journey earliest(int t) {
            if (via == null) return earliest(from, to, t);
            Journey first = earliest(from, via, t);
            Journey second = first == null ? null : earliest(via, to, first.arr());
            if (second == null) return null;
            List<Leg> legs = new ArrayList<>(first.legs());
            legs.addAll(second.legs());
            return new Journey(legs);
        }

        /** Earliest arrival by scanning the rides in order of departure (connection scan). */
        private Journey earliest(Point o, Point d, int t) {
            prepare(Math.floorDiv(t, DAY));
            int n = c.stations.size();
            int[] arr = new int[n], ready = new int[n], prev = new int[n];
            Leg[] how = new Leg[n];
            Arrays.fill(arr, NEVER);
            Arrays.fill(ready, NEVER);
            Integer os = o.type() == 1 ? c.index.get(o.id()) : null, ds = d.type() == 1 ? c.index.get(d.id()) : null;
            Journey best = null;
            if (Timetable.distance(o.x(), o.y(), d.x(), d.y()) <= (o.type() == 1 && d.type() == 1 ? TRANSFER_WALK : ACCESS_WALK)) {
                best = new Journey(List.of(new Leg(o, d, t, t + walk(o, d), null, 0, 0)));
            }
            if (os != null) {
                arr[os] = ready[os] = t;
                prev[os] = -1;
                walks(os, t, arr, ready, prev, how);
            }
            for (int s = 0; s < n && os == null; s++) {
                Point p = c.point(s);
                if (Timetable.distance(o.x(), o.y(), p.x(), p.y()) <= ACCESS_WALK) {
                    arr[s] = ready[s] = t + walk(o, p);
                    prev[s] = -1;
                    how[s] = new Leg(o, p, t, arr[s], null, 0, 0);
                }
            }
            // The stations from which the destination is reached: itself, or those within a walk of a place.
            Map<Integer, Integer> last = new LinkedHashMap<>();
            for (int s = 0; s < n; s++) {
                Point p = c.point(s);
                if (ds != null ? s == ds : Timetable.distance(p.x(), p.y(), d.x(), d.y()) <= ACCESS_WALK) {
                    last.put(s, ds != null ? 0 : walk(p, d));
                }
            }
            best = better(best, last, d, ds == null, arr, prev, how);
            Map<Trip, Hop> boarded = new HashMap<>();
            for (int h = firstHop(t); h < hops.size(); h++) {
                Hop hop = hops.get(h);
                if (best != null && hop.dep() >= best.arr()) break;
                Hop in = boarded.get(hop.trip());
                if (in == null) {
                    if (ready[hop.from()] > hop.dep()) continue;
                    boarded.put(hop.trip(), in = hop);
                }
                if (hop.arr() >= arr[hop.to()]) continue;
                arr[hop.to()] = hop.arr();
                ready[hop.to()] = hop.arr() + CHANGE;
                prev[hop.to()] = in.from();
                how[hop.to()] = new Leg(c.point(in.from()), c.point(hop.to()), in.dep(), hop.arr(), hop.trip(), in.i(), hop.i() + 1);
                walks(hop.to(), hop.arr(), arr, ready, prev, how);
                best = better(best, last, d, ds == null, arr, prev, how);
            }
            return best;
        }

        /** The best so far, or the way through one of the last stations if it arrives earlier. */
        private Journey better(Journey best, Map<Integer, Integer> last, Point d, boolean walkOn, int[] arr, int[] prev, Leg[] how) {
            for (Map.Entry<Integer, Integer> e : last.entrySet()) {
                int s = e.getKey();
                if (arr[s] != NEVER && how[s] != null && (best == null || arr[s] + e.getValue() < best.arr())) {
                    best = trace(s, d, walkOn, arr, prev, how);
                }
            }
            return best;
        }

        /** The legs back from station s to the origin, and the last walk to d when d is a place. */
        private Journey trace(int s, Point d, boolean walkOn, int[] arr, int[] prev, Leg[] how) {
            List<Leg> legs = new ArrayList<>();
            if (walkOn) legs.add(new Leg(c.point(s), d, arr[s], arr[s] + walk(c.point(s), d), null, 0, 0));
            for (int r = s; how[r] != null; r = prev[r]) {
                legs.add(0, how[r]);
                if (prev[r] < 0) break;
            }
            // Walks that follow each other become one; a first walk ends when the first ride leaves.
            for (int i = legs.size() - 1; i > 0; i--) {
                Leg a = legs.get(i - 1), b = legs.get(i);
                if (!a.ride() && !b.ride()) {
                    legs.set(i - 1, new Leg(a.from(), b.to(), a.dep(), a.dep() + walk(a.from(), b.to()), null, 0, 0));
                    legs.remove(i);
                }
            }
            if (legs.size() > 1 && !legs.get(0).ride()) {
                Leg w = legs.get(0);
                int start = legs.get(1).dep();
                legs.set(0, new Leg(w.from(), w.to(), start - (w.arr() - w.dep()), start, null, 0, 0));
            }
            return new Journey(legs);
        }

        /** Walks from station s, reached at time t, to the stations around it. */
        private void walks(int s, int t, int[] arr, int[] ready, int[] prev, Leg[] how) {
            Point p = c.point(s);
            for (int r = 0; r < arr.length; r++) {
                Point q = c.point(r);
                if (r == s || Timetable.distance(p.x(), p.y(), q.x(), q.y()) > TRANSFER_WALK) continue;
                int at = t + walk(p, q);
                if (at < arr[r]) {
                    arr[r] = ready[r] = at;
                    prev[r] = s;
                    how[r] = new Leg(p, q, t, at, null, 0, 0);
                }
            }
        }

        /** The rides of the day before the day of t up to the day after, on the products asked for (all without a mask). */
        private void prepare(int day) {
            if (day - 1 >= firstDay && day + 1 <= firstDay + 3) return;
            firstDay = day - 1;
            List<Hop> list = new ArrayList<>();
            for (int k = firstDay; k <= firstDay + 3; k++) {
                for (Run run : c.data.runs) {
                    int product = run.line().product();
                    if (!products.isEmpty() && (product >= products.length() || products.charAt(product) == '0')) continue;
                    Trip trip = new Trip(run, k);
                    List<Call> calls = run.calls();
                    for (int i = 0; i + 1 < calls.size(); i++) {
                        list.add(new Hop(trip, i, c.index.get(calls.get(i).station().id()),
                                c.index.get(calls.get(i + 1).station().id()), trip.time(i), trip.time(i + 1)));
                    }
                }
            }
            list.sort(Comparator.comparingInt(Hop::dep));
            hops = list;
        }

        private int firstHop(int t) {
            int lo = 0, hi = hops.size();
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (hops.get(mid).dep() < t) lo = mid + 1;
                else hi = mid;
            }
            return lo;
        }
    }

    /** hhmm of an absolute time on a service day: 2615 is 02:15 on the day after. */
    static int hhmm(int t, int day) {
        int m = t - day * DAY;
        return m / 60 * 100 + m % 60;
    }

    /**
     * The app's checksum of a connection (TimedItemList.getChecksum(0)) without its "_3" version:
     * the times, station ids and names of its rides folded into 32 bits.
     */
    static String checksum(Journey j) {
        long merge = 0;
        int day = j.day();
        for (Leg l : j.legs()) {
            if (!l.ride()) continue;
            int t = hhmm(l.dep(), day), q = hhmm(l.arr(), day);
            merge += 60 * (t / 100) + t % 100 + day * 60 * 24;
            int m = 60 * (q / 100) + q % 100 + day * 60 * 24;
            merge = ((merge & 0xFFFFL) << 16) + ((merge & 0xFFFF0000L) >> 16) + m;
            merge = ((merge & 0xFFL) << 8) + ((merge & 0xFF000000L) >> 8) + ((merge & 0xFF0000L) << 8) + ((merge & 0xFF00L) >> 8);
            merge += l.from().id() + l.to().id();
            int z = 1;
            for (char ch : l.trip().run().line().name().toCharArray()) {
                if (ch != ' ') merge += z++ * ch;
            }
        }
        return String.format("%08X", (int) (merge & 0xFFFFFFFFL));
    }
}
