// Stand-in for the timetable servers, written for this app: the one-field text search, which reads a
// journey or board request from free text and answers in the JSON the app's TextSearchTask reads.
package de.talnolor.server;

import de.talnolor.server.Timetable.Station;
import de.talnolor.server.TimetableServer.Reply;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * {@code ?input=<text>[&x=<lon>&y=<lat>]} (URL_TXTSEARCH_*; millionths of a degree). The text, in
 * English or German words, is one of
 * <pre>
 *   [from|von|ab] A (to|nach|bis) B [(via|über) C]          a connection (CON)
 *   (departures|abfahrt[en]) [from|at|in|von|ab] A [(to|nach|richtung|direction) B]   a board (STB)
 *   (arrivals|ankunft|ankünfte) [at|in|an] A                an arrival board (STB, ARR)
 * </pre>
 * each optionally followed by a time {@code (at|um|ab) 8[:15]} (departing) or
 * {@code (by|arrive by|an|ankunft) 8[:15]} (arriving), and with {@code today|heute} or
 * {@code tomorrow|morgen} anywhere. A name is the best match among the stations (and their other
 * names); "here"/"hier" is the station nearest to the position sent. Text not read or a name not
 * found gives type UNKNOWN.
 * <p>
 * Answer: {@code {"requests":[{"type":"CON|STB|UNKNOWN","datetime":[{"date":"YYYY-MM-DD",
 * "time":"HH:MM","mode":"DEP|ARR"}],"locations":[[{"value","id","xcoord","ycoord","type":1}],...]}]}}.
 */
final class TextSearch {
    static final String INPUT = "input", X = "x", Y = "y";

    private static final Pattern DAY = Pattern.compile("(?:^|\\s)(today|heute|tomorrow|morgen)(?=\\s|$)");
    private static final Pattern TIME = Pattern.compile(
            "\\s+(at|um|ab|by|arrive by|an|ankunft)\\s+(\\d{1,2})(?:[:.](\\d\\d))?(?:\\s*uhr)?$");
    private static final Pattern BOARD = Pattern.compile("^(departures?|abfahrten?|arrivals?|ankunft|ankünfte)\\s+"
            + "(?:(?:from|at|in|von|ab|an)\\s+)?(.+?)(?:\\s+(?:to|towards|direction|nach|richtung)\\s+(.+))?$");
    private static final Pattern CONNECTION = Pattern.compile(
            "^(?:(?:from|von|ab)\\s+)?(.+?)\\s+(?:to|nach|bis)\\s+(.+?)(?:\\s+(?:via|über|ueber)\\s+(.+))?$");

    private final Timetable data;

    TextSearch(Timetable data) {
        this.data = data;
    }

    Reply search(Request request) {
        String text = request.param(INPUT, "").trim().toLowerCase(Locale.GERMAN).replaceAll("\\s+", " ");
        int x = request.intParam(X, 0), y = request.intParam(Y, 0);
        LocalDateTime at = LocalDateTime.now().withSecond(0).withNano(0);
        Matcher day = DAY.matcher(text);
        if (day.find()) {
            at = at.plusDays(day.group(1).matches("tomorrow|morgen") ? 1 : 0);
            text = (text.substring(0, day.start()) + text.substring(day.end())).trim();
        }
        String mode = "DEP";
        Matcher time = TIME.matcher(text);
        if (time.find() && Integer.parseInt(time.group(2)) < 24) {
            mode = time.group(1).matches("at|um|ab") ? "DEP" : "ARR";
            at = at.withHour(Integer.parseInt(time.group(2))).withMinute(time.group(3) == null ? 0 : Integer.parseInt(time.group(3)));
            text = text.substring(0, time.start());
        }
        String type = "UNKNOWN";
        List<Station> stations = new ArrayList<>();
        Matcher m;
        if ((m = BOARD.matcher(text)).matches()) {
            type = "STB";
            mode = m.group(1).matches("arrivals?|ankunft|ankünfte") ? "ARR" : mode;
        } else if ((m = CONNECTION.matcher(text)).matches()) {
            type = "CON";
        }
        for (int i = type.equals("STB") ? 2 : 1; !type.equals("UNKNOWN") && i <= m.groupCount(); i++) {
            Station s = m.group(i) == null ? null : station(m.group(i), x, y);
            if (m.group(i) != null && s == null) type = "UNKNOWN";
            if (s != null) stations.add(s);
        }
        StringBuilder sb = new StringBuilder("{\"requests\":[{\"type\":\"").append(type)
                .append("\",\"datetime\":[{\"date\":\"").append(at.toLocalDate())
                .append(String.format("\",\"time\":\"%02d:%02d\",\"mode\":\"", at.getHour(), at.getMinute()))
                .append(mode).append("\"}],\"locations\":[");
        for (int i = 0; !type.equals("UNKNOWN") && i < stations.size(); i++) {
            Station s = stations.get(i);
            sb.append(i > 0 ? "," : "").append("[{\"value\":\"").append(s.name().replace("\"", "\\\""))
                    .append("\",\"id\":\"").append(s.ref().replace("\"", "\\\"")).append("\",\"xcoord\":").append(s.x())
                    .append(",\"ycoord\":").append(s.y()).append(",\"type\":1}]");
        }
        return new Reply(200, "application/json; charset=UTF-8", sb.append("]}]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The station the words name (best rank, then the first in the data), or for "here" the one nearest the position. */
    private Station station(String words, int x, int y) {
        Station best = null;
        int bestRank = Integer.MAX_VALUE;
        boolean here = words.matches("here|hier") && (x != 0 || y != 0);
        String query = Locations.fold(words);
        for (Station s : data.stations.values()) {
            int rank = here ? Timetable.distance(x, y, s.x(), s.y()) : Locations.rank(s.name(), query);
            for (String alias : here ? List.<String>of() : s.aliases()) {
                int r = Locations.rank(alias, query);
                rank = rank < 0 || r >= 0 && r < rank ? r : rank;
            }
            if (rank >= 0 && rank < bestRank) {
                best = s;
                bestRank = rank;
            }
        }
        return best;
    }
}
