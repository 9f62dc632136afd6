// Stand-in for the timetable servers, written for this app: the small timetable the stand-in server
// answers from, loaded from the text files in stubs/server/data (each file describes its format).
package de.talnolor.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Timetable {

    /** A station; a class, not a record, since it and its lines refer to each other. */
    public static final class Station {
        private final int id, x, y;
        private final String name;
        private final List<String> aliases;
        private final List<Line> lines = new ArrayList<>();

        Station(int id, String name, int x, int y, List<String> aliases) {
            this.id = id; this.name = name; this.x = x; this.y = y; this.aliases = aliases;
        }

        public int id() { return id; }
        public String name() { return name; }
        public int x() { return x; }
        public int y() { return y; }
        public List<String> aliases() { return aliases; }
        /** The lines that stop here. */
        public List<Line> lines() { return lines; }

        /** Bits (1 << product) of the lines that stop here. */
        public int productMask() {
            int mask = 0;
            for (Line l : lines) mask |= 1 << l.product();
            return mask;
        }

        /** The ref the app keeps and sends back: A=1 (station), name, coordinates, L=id. */
        public String ref() {
            return "A=1@O=" + name + "@X=" + x + "@Y=" + y + "@L=" + id + "@";
        }

        @Override
        public String toString() { return name; }
    }

    /** A stop of a line: minutes after the line's first stop, platforms for runs along and back. */
    public record Stop(Station station, int minute, String platform, String platformBack) {}

    public static final class Line {
        private final String id, name, category;
        private final int product;
        private final List<Stop> stops = new ArrayList<>();

        Line(String id, String name, int product, String category) {
            this.id = id; this.name = name; this.product = product; this.category = category;
        }

        public String id() { return id; }
        /** The name the app shows, e.g. "S 1". */
        public String name() { return name; }
        /** Position in the app's product mask: 0 regional train, 1 S-Bahn, 2 tram, 3 bus. */
        public int product() { return product; }
        public String category() { return category; }
        public List<Stop> stops() { return stops; }

        @Override
        public String toString() { return name; }
    }

    /** Realtime state of a run from one station on: minutes late, or cancelled. */
    public record Delay(int minutes, boolean cancelled, Station from) {}

    /** One stop of a run: time in minutes after the service day's midnight (may pass 1440). */
    public record Call(Station station, int time, String platform, int delay, boolean cancelled) {}

    /** One trip of a line on a service day; forward runs along the stop list of lines.txt. */
    public record Run(int number, Line line, boolean forward, int departure, Delay delay) {
        public List<Call> calls() {
            List<Stop> stops = new ArrayList<>(line.stops());
            int last = stops.get(stops.size() - 1).minute();
            if (!forward) java.util.Collections.reverse(stops);
            List<Call> calls = new ArrayList<>();
            boolean late = false;
            for (Stop s : stops) {
                late |= delay != null && (delay.from() == null || delay.from() == s.station());
                calls.add(new Call(s.station(), departure + (forward ? s.minute() : last - s.minute()),
                        forward ? s.platform() : s.platformBack(),
                        late && !delay.cancelled() ? delay.minutes() : 0, late && delay.cancelled()));
            }
            return calls;
        }
    }

    /** A place that is not a station: type "ADR" or "POI". */
    public record Place(String type, String name, int x, int y, List<String> categories) {
        public String ref() {
            return "A=" + (type.equals("POI") ? 4 : 2) + "@O=" + name + "@X=" + x + "@Y=" + y + "@";
        }
    }

    public final Map<Integer, Station> stations = new LinkedHashMap<>();
    public final Map<String, Station> stationsByName = new LinkedHashMap<>();
    public final Map<String, Line> lines = new LinkedHashMap<>();
    public final List<Run> runs = new ArrayList<>();
    public final List<Place> places = new ArrayList<>();

    public static Timetable load(Path dir) throws IOException {
        Timetable t = new Timetable();
        for (String[] f : rows(dir.resolve("stations.txt"))) {
            Station s = new Station(Integer.parseInt(f[0]), f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    f.length > 4 ? Arrays.asList(f[4].split(";")) : List.of());
            t.stations.put(s.id(), s);
            t.stationsByName.put(s.name(), s);
        }
        Line line = null;
        for (String[] f : rows(dir.resolve("lines.txt"))) {
            if (f[0].startsWith("LINE ")) {
                line = new Line(f[0].substring(5).trim(), f[1], Integer.parseInt(f[2]), f[3]);
                t.lines.put(line.id(), line);
            } else {
                if (line == null) throw new IOException("lines.txt: stop before the first LINE");
                Station s = t.station(f[0]);
                String pl = f.length > 2 ? f[2] : "";
                line.stops().add(new Stop(s, Integer.parseInt(f[1]), pl, f.length > 3 ? f[3] : pl));
                if (!s.lines().contains(line)) s.lines().add(line);
            }
        }
        Map<String, Delay> delays = new LinkedHashMap<>();
        for (String[] f : rows(dir.resolve("delays.txt"))) {
            boolean cancel = f[3].equals("cancel");
            delays.put(f[0] + f[1] + minutes(f[2]), new Delay(cancel ? 0 : Integer.parseInt(f[3]), cancel,
                    f.length > 4 ? t.station(f[4]) : null));
        }
        for (String[] f : rows(dir.resolve("trips.txt"))) {
            Line l = t.lines.get(f[0]);
            if (l == null) throw new IOException("trips.txt: unknown line " + f[0]);
            for (int dep = minutes(f[2]); dep <= minutes(f[3]); dep += Integer.parseInt(f[4])) {
                t.runs.add(new Run(t.runs.size() + 1, l, f[1].equals(">"), dep, delays.remove(f[0] + f[1] + dep)));
            }
        }
        if (!delays.isEmpty()) throw new IOException("delays.txt: no such run " + delays.keySet());
        for (String[] f : rows(dir.resolve("places.txt"))) {
            t.places.add(new Place(f[0], f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]),
                    f.length > 4 ? Arrays.asList(f[4].split(",")) : List.of()));
        }
        return t;
    }

    public Station station(String name) throws IOException {
        Station s = stationsByName.get(name);
        if (s == null) throw new IOException("unknown station " + name);
        return s;
    }

    /** "HH:MM" to minutes after midnight. */
    public static int minutes(String hhmm) {
        String[] p = hhmm.trim().split(":");
        return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
    }

    /** Distance in metres between two points given in millionths of a degree. */
    public static int distance(int x1, int y1, int x2, int y2) {
        double la1 = Math.toRadians(y1 / 1e6), la2 = Math.toRadians(y2 / 1e6);
        double dla = la2 - la1, dlo = Math.toRadians((x2 - x1) / 1e6);
        double a = Math.pow(Math.sin(dla / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dlo / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
    }

    /** The '|'-separated fields of each line that is neither blank nor a '#' comment. */
    private static List<String[]> rows(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            rows.add(f);
        }
        return rows;
    }
}
