// Stand-in for the timetable servers, written for this app: writes connections as the binary result
// table that the app reads with main/ResourceReader, TrainRecord and RouteSchedule (layout taken
// from those readers).
package de.talnolor.server;

import de.talnolor.server.Connections.Journey;
import de.talnolor.server.Connections.Leg;
import de.talnolor.server.Connections.Point;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Little-endian; "str" is a u16 offset into the string pool (UTF-8, NUL-terminated). Layout:
 * <pre>
 * 0   u16 version 6          2,4 str start name, ref   6 u16 start type   8,12 i32 start x, y
 * 16,18 str target name, ref 20 u16 target type        22,26 i32 target x, y
 * 30  u16 connections        32 i32 service-day blocks 36 i32 string pool
 * 40,42 u16 first, last day number                     44 u16 day the result was made
 * 46  str summary            48 6 bytes short code     54 i32 stations   58 i32 section notes
 * 62  i32 polylines (0)      66 i32 flags (0)          70 i32 extension header
 * 74  per connection 12 bytes: u16 service-day block, i32 sections - 74, u16 sections,
 *     u16 changes, u16 duration hmm
 * section 20 bytes: u16 dep hhmm, u16 station, u16 arr hhmm, u16 station, u16 type (1 walk, 2 ride),
 *     str line, str dep platform, str arr platform, u16 key/value index, u16 notes
 * station 14 bytes: str name, i32 id, i32 x, i32 y
 * service-day block: str text, u16 first byte, u16 bytes, bitmap (bit 7 of byte 0 = first day)
 * key/value entry 4 bytes: str key, str value; a run ends with key "---"
 * extension header (48 bytes): i32 length, i32 result code, u16 seqnr, str ident, i32 detail (0),
 *     u16 result detail, str products, i32 messages (0), 2 bytes, str, str, u16 special (ffff),
 *     str encoding, str ld, i32 key/value table, 4 bytes, i32 connection attributes (0)
 * </pre>
 * Times are hhmm on the connection's service day, 2400 and more on the days after.
 */
final class ResultTable {
    private final Point start, target;
    /** A board's package: flags bit 1 (indexed), its products, text filter and direction (ext +18, +26, +28). */
    boolean board;
    String products = "---", textFilter = "---", direction = "---";
    private final ByteArrayOutputStream pool = new ByteArrayOutputStream();
    private final Map<String, Integer> strings = new HashMap<>();

    ResultTable(Point start, Point target) {
        this.start = start;
        this.target = target;
        str("");
        str("---");
    }

    byte[] write(List<Journey> page, int code, int detail, String ident, int seq, String ld) {
        int firstDay = page.stream().mapToInt(Journey::day).min().orElse(0);
        return write(page, firstDay, page.stream().mapToInt(Journey::day).max().orElse(0), "---", code, detail, ident, seq, ld);
    }

    /**
     * The connections of the days firstDay to lastDay (a relation's timetable): those alike in all
     * but their day (same rides, stations and times of day) become one record with a bit a day.
     */
    byte[] write(List<Journey> all, int firstDay, int lastDay, String summary, int code, int detail, String ident, int seq, String ld) {
        Map<List<Object>, List<Journey>> alike = new LinkedHashMap<>();
        for (Journey j : all) alike.computeIfAbsent(pattern(j), k -> new ArrayList<>()).add(j);
        List<Journey> page = new ArrayList<>();
        for (List<Journey> js : alike.values()) page.add(js.get(0));
        List<Point> stations = new ArrayList<>();
        List<String[]> kv = new ArrayList<>();
        kv.add(new String[] {"---", "---"});
        int legs = 0;
        for (Journey j : page) legs += j.legs().size();
        // The app's list keeps the connections in the order of their first departure's time of day.
        page.sort((a, b) -> Integer.compare(a.dep() - a.day() * Connections.DAY, b.dep() - b.day() * Connections.DAY));
        int bitmap = (lastDay - firstDay) / 8 + 1;

        int records = 74, sections = records + 12 * page.size(), stationTable = sections + 20 * legs;
        for (Journey j : page) {
            for (Leg l : j.legs()) {
                station(stations, l.from());
                station(stations, l.to());
            }
        }
        int notes = stationTable + 14 * stations.size(), days = notes + 2;
        int kvTable = days + page.size() * (6 + bitmap);
        // Key/value runs: the direction of a ride, the minutes of a walk.
        int[] kvIndex = new int[legs];
        int n = 0;
        for (Journey j : page) {
            for (Leg l : j.legs()) {
                kvIndex[n++] = kv.size();
                if (l.ride()) {
                    List<Timetable.Call> calls = l.trip().run().calls();
                    kv.add(new String[] {"Direction", calls.get(calls.size() - 1).station().name()});
                } else {
                    kv.add(new String[] {"Duration", String.valueOf(hmm(l.arr() - l.dep()))});
                }
                kv.add(new String[] {"---", "---"});
            }
        }
        int ext = kvTable + 4 * kv.size(), poolStart = ext + 48;

        ByteBuffer b = ByteBuffer.allocate(poolStart).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort(0, (short) 6);
        point(b, 2, start);
        point(b, 16, target);
        b.putShort(30, (short) page.size());
        b.putInt(32, days);
        b.putInt(36, poolStart);
        b.putShort(40, (short) firstDay);
        b.putShort(42, (short) lastDay);
        b.putShort(44, (short) firstDay);
        b.putShort(46, str(summary));
        b.putInt(54, stationTable);
        b.putInt(58, notes);
        b.putInt(66, board ? 2 : 0);
        b.putInt(70, ext);

        int row = sections;
        n = 0;
        for (int i = 0; i < page.size(); i++) {
            Journey j = page.get(i);
            int r = records + 12 * i, block = days + i * (6 + bitmap);
            b.putShort(r, (short) (block - days));
            b.putInt(r + 2, row - 74);
            b.putShort(r + 6, (short) j.legs().size());
            b.putShort(r + 8, (short) Math.max(0, j.rides() - 1));
            b.putShort(r + 10, (short) hmm(j.arr() - j.dep()));
            b.putShort(block, str("daily"));
            b.putShort(block + 2, (short) 0);
            b.putShort(block + 4, (short) bitmap);
            for (Journey day : alike.get(pattern(j))) {
                int bit = day.day() - firstDay;
                b.put(block + 6 + bit / 8, (byte) (b.get(block + 6 + bit / 8) | 0x80 >> (bit % 8)));
            }
            for (Leg l : j.legs()) {
                b.putShort(row, (short) Connections.hhmm(l.dep(), j.day()));
                b.putShort(row + 2, (short) stations.indexOf(l.from()));
                b.putShort(row + 4, (short) Connections.hhmm(l.arr(), j.day()));
                b.putShort(row + 6, (short) stations.indexOf(l.to()));
                b.putShort(row + 8, (short) (l.ride() ? 2 : 1));
                b.putShort(row + 10, str(l.ride() ? l.trip().run().line().name() : ""));
                b.putShort(row + 12, str(l.ride() ? platform(l.trip().call(l.fromCall()).platform()) : "---"));
                b.putShort(row + 14, l.ride() ? str(platform(l.trip().call(l.toCall()).platform())) : 0);
                b.putShort(row + 16, (short) kvIndex[n++]);
                b.putShort(row + 18, (short) 0);
                row += 20;
            }
        }
        for (int k = 0; k < stations.size(); k++) {
            Point p = stations.get(k);
            int at = stationTable + 14 * k;
            b.putShort(at, str(p.name()));
            b.putInt(at + 2, p.id());
            b.putInt(at + 6, p.x());
            b.putInt(at + 10, p.y());
        }
        for (int k = 0; k < kv.size(); k++) {
            b.putShort(kvTable + 4 * k, str(kv.get(k)[0]));
            b.putShort(kvTable + 4 * k + 2, str(kv.get(k)[1]));
        }
        b.putInt(ext, 48);
        b.putInt(ext + 4, code);
        b.putShort(ext + 8, (short) seq);
        b.putShort(ext + 10, str(ident));
        b.putShort(ext + 16, (short) detail);
        b.putShort(ext + 18, str(products));
        b.putShort(ext + 26, str(textFilter));
        b.putShort(ext + 28, str(direction));
        b.putShort(ext + 30, (short) 0xFFFF);
        b.putShort(ext + 32, str("UTF-8"));
        b.putShort(ext + 34, str(ld));
        b.putInt(ext + 36, kvTable);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(b.array());
        out.writeBytes(pool.toByteArray());
        return out.toByteArray();
    }

    /** A connection without its day: for each leg its times of day, places and ride. */
    private static List<Object> pattern(Journey j) {
        List<Object> p = new ArrayList<>();
        int day = j.day() * Connections.DAY;
        for (Leg l : j.legs()) {
            p.addAll(List.of(l.dep() - day, l.arr() - day, l.from(), l.to(), l.ride() ? l.trip().run() : "", l.fromCall(), l.toCall()));
        }
        return p;
    }

    private void point(ByteBuffer b, int at, Point p) {
        b.putShort(at, str(p == null ? "---" : p.name()));
        b.putShort(at + 2, str(p == null ? "---" : p.ref()));
        b.putShort(at + 4, (short) (p == null ? 0 : p.type()));
        b.putInt(at + 6, p == null ? 0 : p.x());
        b.putInt(at + 10, p == null ? 0 : p.y());
    }

    private static void station(List<Point> stations, Point p) {
        if (!stations.contains(p)) stations.add(p);
    }

    private static String platform(String p) {
        return p == null || p.isEmpty() ? "---" : p;
    }

    /** Minutes as hmm: 95 gives 135. */
    static int hmm(int minutes) {
        return minutes / 60 * 100 + minutes % 60;
    }

    /** The pool offset of a string, added on first use. */
    private short str(String s) {
        Integer at = strings.get(s);
        if (at == null) {
            at = pool.size();
            strings.put(s, at);
            pool.writeBytes(s.getBytes(StandardCharsets.UTF_8));
            pool.write(0);
        }
        return (short) (int) at;
    }
}
