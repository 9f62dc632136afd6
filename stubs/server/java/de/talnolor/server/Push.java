// Stand-in for the timetable servers, written for this app: the push service (delay alerts) that the
// app's android/PushSubscriptions calls, with the subscriptions kept in memory while the server runs.
package de.talnolor.server;

import de.talnolor.server.Timetable.Call;
import de.talnolor.server.Timetable.Run;
import de.talnolor.server.TimetableServer.Reply;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each call posts one JSON object and gets one back, {"resultCode":"OK",…} or {"resultCode":"ERROR"}.
 * <ul>
 * <li>token: {"userId","notifications":{"channels":{"PUSH_ANDROID":{"registrationId",…}}}} registers
 * the user's device; the other calls refuse a user that has none.</li>
 * <li>save: the subscription ({"subscription":{"userId","begin","connection":{"consections":[{c,nr,ss,st,…}],
 * "serviceDays":{"selected","begin","minDeviationInterval"}},…}}); one with an "id" of the user's is
 * replaced, else it gets a new id. Answer: "subscriptionId".</li>
 * <li>detail: {"userId"[,"subscriptionId"]}: the user's subscriptions (or that one) with their
 * "statusHistory": {"eventCount","rtEventHistory":[{"received"}]}.</li>
 * <li>delete: {"userId","subscriptionId"}: removes one of the user's subscriptions.</li>
 * </ul>
 * An event is a section's run that is at least minDeviationInterval minutes late (or cancelled) at its
 * departure station (delays.txt), on a selected day, sent "begin" minutes before the departure once
 * that time has come.
 */
final class Push {
    static final String PATH = "/bin/push.exe";

    private static final DateTimeFormatter RECEIVED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private final Timetable timetable;
    private final Map<String, String> tokens = new LinkedHashMap<>();
    private final Map<Integer, Map<String, Object>> subscriptions = new LinkedHashMap<>();
    private int nextId = 1;

    Push(Timetable timetable) {
        this.timetable = timetable;
    }

    synchronized Reply token(Request q) {
        Map<String, Object> req = Json.object(q.bodyText());
        Object id = Json.path(req, "notifications", "channels", "PUSH_ANDROID", "registrationId");
        String user = (String) req.get("userId");
        if (user == null || user.isEmpty() || id == null || id.toString().isEmpty()) return error();
        tokens.put(user, id.toString());
        return Trips.json("{\"resultCode\":\"OK\"}");
    }

    synchronized Reply save(Request q) {
        Map<String, Object> json = Json.object(q.bodyText());
        Object user = Json.path(json, "subscription", "userId");
        Object sections = Json.path(json, "subscription", "connection", "consections");
        if (!tokens.containsKey(user) || !(sections instanceof List) || ((List<?>) sections).isEmpty()) return error();
        int id;
        try {
            id = Integer.parseInt(String.valueOf(Json.path(json, "subscription", "id")));
            if (!mine(id, user)) return error();
        } catch (NumberFormatException e) {
            id = nextId++;
        }
        subscriptions.put(id, json);
        return Trips.json("{\"resultCode\":\"OK\",\"subscriptionId\":" + id + "}");
    }

    synchronized Reply detail(Request q) {
        Map<String, Object> req = Json.object(q.bodyText());
        Object user = req.get("userId");
        if (!tokens.containsKey(user)) return error();
        String only = req.containsKey("subscriptionId") ? String.valueOf(req.get("subscriptionId")) : null;
        StringBuilder sb = new StringBuilder("{\"resultCode\":\"OK\",\"subscriptions\":[");
        String sep = "";
        for (Map.Entry<Integer, Map<String, Object>> e : subscriptions.entrySet()) {
            if (!mine(e.getKey(), user) || only != null && !only.equals(String.valueOf(e.getKey()))) continue;
            List<String> events = events(e.getValue());
            sb.append(sep).append("{\"id\":").append(e.getKey()).append(",\"statusHistory\":{\"eventCount\":")
                    .append(events.size()).append(",\"rtEventHistory\":[");
            for (int i = 0; i < events.size(); i++) {
                sb.append(i == 0 ? "" : ",").append("{\"received\":\"").append(events.get(i)).append("\"}");
            }
            sb.append("]}}");
            sep = ",";
        }
        return Trips.json(sb.append("]}").toString());
    }

    synchronized Reply delete(Request q) {
        Map<String, Object> req = Json.object(q.bodyText());
        int id;
        try {
            id = Integer.parseInt(String.valueOf(req.get("subscriptionId")));
        } catch (NumberFormatException e) {
            return error();
        }
        if (!tokens.containsKey(req.get("userId")) || !mine(id, req.get("userId"))) return error();
        subscriptions.remove(id);
        return Trips.json("{\"resultCode\":\"OK\",\"subscriptionId\":" + id + "}");
    }

    private boolean mine(int id, Object user) {
        return subscriptions.containsKey(id) && user != null && user.equals(Json.path(subscriptions.get(id), "subscription", "userId"));
    }

    private static Reply error() {
        return Trips.json("{\"resultCode\":\"ERROR\"}");
    }

    /** The times the alerts of a subscription were sent, up to now. */
    private List<String> events(Map<String, Object> json) {
        List<String> events = new ArrayList<>();
        Object days = Json.path(json, "subscription", "connection", "serviceDays", "selected");
        Object begin = Json.path(json, "subscription", "connection", "serviceDays", "begin");
        Object sections = Json.path(json, "subscription", "connection", "consections");
        if (!(days instanceof String) || !(begin instanceof String) || !(sections instanceof List)) return events;
        int threshold = number(Json.path(json, "subscription", "connection", "serviceDays", "minDeviationInterval"));
        int lead = number(Json.path(json, "subscription", "begin"));
        LocalDateTime now = LocalDateTime.now();
        for (int d = 0; d < ((String) days).length(); d++) {
            if (((String) days).charAt(d) != '1') continue;
            LocalDate day = LocalDate.parse((String) begin).plusDays(d);
            for (Object s : (List<?>) sections) {
                Map<?, ?> section = (Map<?, ?>) s;
                LocalTime at = LocalTime.parse(String.valueOf(section.get("st")).substring(11, 16));
                LocalDateTime sent = day.atTime(at).minusMinutes(lead);
                if (!sent.isAfter(now) && late(section, at.getHour() * 60 + at.getMinute(), threshold)) {
                    events.add(sent.format(RECEIVED));
                }
            }
        }
        return events;
    }

    /** True if the section's run is cancelled, or at least threshold (and at least 1) minutes late, where it is boarded. */
    private boolean late(Map<?, ?> section, int minute, int threshold) {
        String train = (String.valueOf(section.get("c")) + section.get("nr")).replace(" ", "");
        for (Run run : timetable.runs) {
            if (!run.line().name().replace(" ", "").equals(train)) continue;
            for (Call c : run.calls()) {
                if (String.valueOf(c.station().id()).equals(String.valueOf(section.get("ss"))) && c.time() % 1440 == minute) {
                    return c.cancelled() || c.delay() > 0 && c.delay() >= threshold;
                }
            }
        }
        return false;
    }

    private static int number(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers and literals their text. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            try {
                Object v = new Json(text).value();
                return v instanceof Map ? (Map<String, Object>) v : new LinkedHashMap<>();
            } catch (RuntimeException e) {
                return new LinkedHashMap<>();
            }
        }

        static Object path(Object v, String... keys) {
            for (String k : keys) {
                v = v instanceof Map ? ((Map<?, ?>) v).get(k) : null;
            }
            return v;
        }

        private Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                while (skip() != '}') {
                    String k = (String) value();
                    skip();
                    i++; // ':'
                    m.put(k, value());
                    if (skip() == ',') i++;
                }
                i++;
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                while (skip() != ']') {
                    l.add(value());
                    if (skip() == ',') i++;
                }
                i++;
                return l;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char ch = s.charAt(i);
                    if (ch == '\\') {
                        ch = s.charAt(++i);
                        if (ch == 'u') {
                            ch = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                            i += 4;
                        } else if ("nrtbf".indexOf(ch) >= 0) {
                            ch = "\n\r\t\b\f".charAt("nrtbf".indexOf(ch));
                        }
                    }
                    sb.append(ch);
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && ",]} \n\r\t".indexOf(s.charAt(i)) < 0) i++;
            return s.substring(start, i);
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }
    }
}
