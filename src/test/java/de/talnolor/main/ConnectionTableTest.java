/*
 * Builds a small binary result table in memory and checks what RouteSchedule and TrainRecord read
 * from it. table() lays out a little-endian fixed part (header, one record per connection, twenty
 * bytes per section, three stations, day-bit blocks, key-value pairs and an extension block) and
 * appends a pool of NUL-terminated strings, whose offsets str() hands out. The tests then check
 * that times of 2400 and more roll over to the next day, that the service-day bits select days,
 * and that section fields come back through the TrainRecord getters.
 */
package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talnolor.ui.Localizer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the connection overview and details rest on, read from result tables: times of 2400 and
 * more fall on the following days, the service-day bits say when a connection runs, and sections
 * with their stations and platforms come from the table.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTableTest {

    /**
     * The table's first day; day numbers in the tests are offsets from it.
     */
    static final int DAY = 17000;

    /** A section: dep hhmm, station, arr hhmm, station, type, line, platforms, one key and value. */
    record Section(int dep, int from, int arr, int to, int type, String line, String depPl, String arrPl, String key, String value) {}

    /** A connection running on the days whose bits the bytes from firstByte on hold. */
    record Connection(int firstByte, int[] bits, Section... sections) {}

    /** Stations A, B, C with ids 1, 2, 3; first and last day DAY and DAY + days. */
    static ResourceReader table(int days, Connection... cons) {
        // Strings are collected here and appended after the fixed part, which is end bytes long,
        // so the pool starts at the offset written at 36.
        ByteArrayOutputStream pool = new ByteArrayOutputStream();
        List<String> strings = new ArrayList<>();
        int legs = 0, bitBytes = 0;
        for (Connection c : cons) {
            legs += c.sections().length;
            // Each connection's day block takes a 6-byte head plus one byte per bits entry.
            bitBytes += 6 + c.bits().length;
        }
        // Example with one connection of one section and one bits byte: sec 86, stn 106, notes
        // 148, dayBlocks 150, kv 157, ext 169, end 217.
        int rec = 74, sec = rec + 12 * cons.length, stn = sec + 20 * legs, notes = stn + 42, dayBlocks = notes + 2;
        int kv = dayBlocks + bitBytes, ext = kv + 4 * (1 + 2 * legs), end = ext + 48;
        ByteBuffer b = ByteBuffer.allocate(end).order(ByteOrder.LITTLE_ENDIAN);
        // Header: connection count at 30, offsets of day blocks, end, stations, notes and
        // extension, and the first and last day at 40 and 42.
        b.putShort(0, (short) 6).putShort(30, (short) cons.length).putInt(32, dayBlocks).putInt(36, end)
                .putShort(40, (short) DAY).putShort(42, (short) (DAY + days)).putInt(54, stn).putInt(58, notes).putInt(70, ext);
        // Stations are 14 bytes each, "A", "B" and "C" with ids 1, 2 and 3; sections refer to them
        // by index 0 to 2.
        for (int k = 0; k < 3; k++) {
            b.putShort(stn + 14 * k, str("ABC".substring(k, k + 1), strings, pool)).putInt(stn + 14 * k + 2, k + 1);
        }
        // Entry 0 of the key-value area is a "---" pair, so section entries start at 1.
        b.putShort(kv, str("---", strings, pool)).putShort(kv + 2, str("---", strings, pool));
        int row = sec, block = dayBlocks, entry = 1;
        for (int i = 0; i < cons.length; i++) {
            Connection c = cons[i];
            // Record: day-block offset relative to dayBlocks, section offset relative to 74,
            // section count, then 1 and 125; the 125 is what getDuration returns in the last test.
            b.putShort(rec + 12 * i, (short) (block - dayBlocks)).putInt(rec + 12 * i + 2, row - 74)
                    .putShort(rec + 12 * i + 6, (short) c.sections().length).putShort(rec + 12 * i + 8, (short) 1)
                    .putShort(rec + 12 * i + 10, (short) 125);
            // Day block: index of the first bits byte at +2, byte count at +4, the bytes from +6.
            b.putShort(block + 2, (short) c.firstByte()).putShort(block + 4, (short) c.bits().length);
            for (int k = 0; k < c.bits().length; k++) b.put(block + 6 + k, (byte) c.bits()[k]);
            block += 6 + c.bits().length;
            for (Section s : c.sections()) {
                // Section: departure, from-station index, arrival, to-station index, type, string
                // offsets of line and platforms, and its key-value entry.
                b.putShort(row, (short) s.dep()).putShort(row + 2, (short) s.from()).putShort(row + 4, (short) s.arr())
                        .putShort(row + 6, (short) s.to()).putShort(row + 8, (short) s.type())
                        .putShort(row + 10, str(s.line(), strings, pool)).putShort(row + 12, str(s.depPl(), strings, pool))
                        .putShort(row + 14, str(s.arrPl(), strings, pool)).putShort(row + 16, (short) entry);
                // Each section owns two pairs, its key and value, then a "---" pair, so entry
                // steps by 2.
                b.putShort(kv + 4 * entry, str(s.key(), strings, pool)).putShort(kv + 4 * entry + 2, str(s.value(), strings, pool));
                b.putShort(kv + 4 * entry + 4, str("---", strings, pool)).putShort(kv + 4 * entry + 6, str("---", strings, pool));
                entry += 2;
                row += 20;
            }
        }
        // The extension block records the key-value area's offset at +36.
        b.putInt(ext, 48).putInt(ext + 4, 30).putShort(ext + 30, (short) 0xFFFF).putInt(ext + 36, kv);
        b.putShort(ext + 10, str("---", strings, pool)).putShort(ext + 18, str("---", strings, pool))
                .putShort(ext + 32, str("UTF-8", strings, pool)).putShort(ext + 34, str("---", strings, pool));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(b.array());
        out.writeBytes(pool.toByteArray());
        return new ResourceReader(out.toByteArray());
    }

    /**
     * Equal strings share one offset; a new one lands after the earlier ones' UTF-8 bytes plus one
     * NUL each, so the first four, "A", "B", "C" and "---", get 0, 2, 4 and 6.
     */
    private static short str(String s, List<String> strings, ByteArrayOutputStream pool) {
        int at = 0;
        for (String known : strings) {
            if (known.equals(s)) return (short) at;
            at += known.getBytes(StandardCharsets.UTF_8).length + 1;
        }
        strings.add(s);
        pool.writeBytes(s.getBytes(StandardCharsets.UTF_8));
        pool.write(0);
        return (short) at;
    }

    /**
     * A plain ride of type 2 on S 1 without platforms, keyed Direction C.
     */
    static Section ride(int dep, int from, int arr, int to) {
        return new Section(dep, from, arr, to, 2, "S 1", "---", "---", "Direction", "C");
    }

    @Test
    public void timesOf2400AndMoreFallOnTheFollowingDay() {
        // 00:05 to 00:30 on DAY + 1; 23:50 to 00:15 (2415) on DAY. The table keeps its connections
        // in the order of their departure's time of day.
        ResourceReader r = table(1, new Connection(0, new int[] {0x40}, ride(5, 0, 30, 1)),
                new Connection(0, new int[] {0x80}, ride(2350, 0, 2415, 1)));
        // The schedule is built with second arguments 1 and 3, and the loop demands the same
        // results from both.
        RouteSchedule departures = new RouteSchedule(r, 1), arrivals = new RouteSchedule(r, 3);
        departures.loadAround(null);
        arrivals.loadAround(null);
        for (RouteSchedule list : new RouteSchedule[] {departures, arrivals}) {
            // Sorted by real time: the 23:50 run on DAY comes before the 00:05 run on DAY + 1.
            TimedItemList late = list.getItem(0), early = list.getItem(1);
            assertEquals(2, list.getCount());
            assertEquals(DAY, late.getDay());
            assertEquals(DAY + 1, early.getDay());
            TalnolorDateTime arrival = Localizer.toDateTime(late.getDay(), late.getArrivalTime(0));
            assertEquals(DAY + 1, Localizer.dateToDayNumber(arrival));
            // Arrival 2415 on DAY turns into 00:15, hhmm 15, on DAY + 1.
            assertEquals(15, Localizer.toHhmm(arrival));
            assertTrue(arrival.getMillis() < Localizer.toDateTime(early.getDay(), early.getArrivalTime(0)).getMillis());
        }
    }

    @Test
    public void serviceDayBitsSayOnWhichDaysAConnectionRuns() {
        // Runs on DAY and DAY + 9 (bit 7 of byte 0, bit 6 of byte 1); the other on DAY + 9 only,
        // its bits starting at byte 1.
        ResourceReader r = table(9, new Connection(0, new int[] {0x80, 0x40}, ride(800, 0, 830, 1)),
                new Connection(1, new int[] {0x40}, ride(900, 1, 930, 2)));
        TrainRecord both = new TrainRecord(r, 0), late = new TrainRecord(r, 1);
        assertTrue(both.isActiveAt(0) && both.isActiveAt(9));
        // Day 16 lies past the table's last day, DAY + 9, as well as past the bits.
        assertFalse(both.isActiveAt(1) || both.isActiveAt(8) || both.isActiveAt(16));
        assertTrue(late.isActiveAt(9));
        assertFalse(late.isActiveAt(1) || late.isActiveAt(0));
        // One character per day from DAY to DAY + 9, ten in all.
        assertEquals("1000000001", both.getServiceDays());

        RouteSchedule list = new RouteSchedule(r, 1);
        list.loadAround(null);
        StringBuilder runs = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++) {
            runs.append(list.getItem(i).getDay() - DAY).append('/').append(list.getItem(i).getItemTime(0)).append(' ');
        }
        // Runs come by day and then time: connection 0 on days 0 and 9, then connection 1 on day
        // 9.
        assertEquals("0/800 9/800 9/900 ", runs.toString());
    }

    @Test
    public void sectionsStationsAndPlatformsComeFromTheTable() {
        // A 75-minute walk (115 as hmm) from A to B, then STR 1 from B to C.
        ResourceReader r = table(0, new Connection(0, new int[] {0x80},
                new Section(700, 0, 815, 1, 1, "", "---", "---", "Duration", "115"),
                new Section(820, 1, 845, 2, 2, "STR 1", "Gleis 3", "Pl. 4", "Direction", "C")));
        TrainRecord con = new TrainRecord(r, 0);
        assertEquals(2, con.getItemCount());
        // With one walk and one STR ride, the item count is 2 while the row count is 1.
        assertEquals(1, con.getRowCount());
        assertEquals(125, con.getDuration());
        assertEquals("A B B C", con.getItemType(0) + " " + con.getItemCode(0) + " " + con.getItemType(1) + " " + con.getItemCode(1));
        // These come back as the ids 2 and 3 of stations B and C.
        assertEquals("2 3", con.getWeight(1) + " " + con.getPenalty(1));
        // The section types come back: 1 for the walk, 2 for the ride.
        assertEquals("1 2", con.getItemState(0) + " " + con.getItemState(1));
        assertEquals("820 845", con.getItemTime(1) + " " + con.getArrivalTime(1));
        assertEquals(75, con.getSectionDuration(0));
        // "Gleis 3" and "Pl. 4" come back as "3" and "4"; the walk's "---" stays as it is.
        assertEquals("3 4", con.getItemKey(1) + " " + con.getPlaceholder(1));
        assertEquals("--- ---", con.getItemKey(0) + " " + con.getPlaceholder(0));
        // The item name is the line's first word, the display text the whole line, and the id the
        // Direction value.
        assertEquals("STR", con.getItemName(1));
        assertEquals("STR 1", con.getDisplayText(1));
        assertEquals("C", con.getItemId(1));
    }
}
