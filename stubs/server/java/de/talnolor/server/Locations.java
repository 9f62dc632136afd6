// Stand-in for the timetable servers, written for this app: the location services, answered in the
// <MLc .../> XML that the app's LocationResponseParser reads.
package de.talnolor.server;

import de.talnolor.server.Timetable.Place;
import de.talnolor.server.Timetable.Station;
import de.talnolor.server.TimetableServer.Reply;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * search: the location search by name, id or ref (URL_LOCATION_*). The request is the body the app
 * posts, {@code <ReqC lang=".."><MLcReq><MLc n="name" t="ST|ADR|POI|ALLTYPE" [r="ref" | i="ref" x y]/>}.
 * <p>
 * nearby: stations (and POIs) around a point (URL_POI_*), parameters as named below.
 * <p>
 * Both answer {@code <ResC><MLcRes><MLc t n i x y [dist] [cat]/>...</MLcRes></ResC>}; with no hit the
 * list holds one {@code <Err code level text/>} instead.
 */
final class Locations {
    // Parameter names of the nearby search, as config.properties sets them (URL_POI_*).
    static final String X = "look_x", Y = "look_y", NUMBER = "look_maxno", STOPCLASS = "look_stopclass",
            LOC = "performLocating", TYPE = "look_pois", RADIUS = "look_maxdist";
    static final int MAX_HITS = 50;

    private static final Pattern ELEMENT = Pattern.compile("<(MLc|ReqC)\\b([^>]*)>");
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z_][\\w.-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");
    private static final Collator COLLATOR = Collator.getInstance(Locale.GERMAN);

    private final Timetable data;

    Locations(Timetable data) {
        this.data = data;
    }

    /**
     * One hit, sorted by rank (lower is better: the match rank of a name search, the distance in
     * metres of a nearby search), then kind (0 station, 1 address, 2 POI), then name.
     */
    private record Hit(int rank, int kind, String name, String xml) {}

    private static final Comparator<Hit> ORDER = Comparator.comparingInt(Hit::rank)
            .thenComparingInt(Hit::kind).thenComparing(Hit::name, COLLATOR);

    Reply search(Request request) {
        Map<String, String> req = null, head = new HashMap<>();
        Matcher m = ELEMENT.matcher(request.bodyText());
        while (m.find()) {
            if (m.group(1).equals("ReqC")) head = attributes(m.group(2));
            else if (req == null) req = attributes(m.group(2));
        }
        String lang = head.getOrDefault("lang", "de");
        if (req == null) return answer(lang, List.of(), "no <MLc .../> in the request");

        List<Hit> hits = new ArrayList<>();
        String ref = req.containsKey("r") ? req.get("r") : req.get("i");
        String name = req.getOrDefault("n", "").trim();
        if (ref != null && !ref.isBlank()) {
            Hit hit = resolve(ref, req);
            if (hit != null) hits.add(hit);
        } else if (name.matches("\\d+") && data.stations.containsKey(Integer.parseInt(name))) {
            hits.add(hit(0, data.stations.get(Integer.parseInt(name)), -1));
        } else {
            String query = fold(name.replaceAll("[?*]+$", ""));
            String type = req.getOrDefault("t", "ALLTYPE");
            if (!query.isEmpty()) {
                if (type.equals("ST") || !type.matches("ADR|POI")) {
                    for (Station s : data.stations.values()) {
                        int rank = rank(s.name(), query);
                        for (String alias : s.aliases()) rank = best(rank, rank(alias, query));
                        if (rank >= 0) hits.add(hit(rank, s, -1));
                    }
                }
                for (Place p : data.places) {
                    int rank = rank(p.name(), query);
                    if (rank >= 0 && (p.type().equals(type) || !type.matches("ST|ADR|POI"))) hits.add(hit(rank, p, -1));
                }
            }
        }
        hits.sort(ORDER);
        return answer(lang, hits, name.isEmpty() && ref == null ? "no name given"
                : "nothing found for \"" + (ref != null ? ref : name) + "\"");
    }

    Reply nearby(Request request) {
        int x = request.intParam(X, Integer.MIN_VALUE), y = request.intParam(Y, Integer.MIN_VALUE);
        if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) return answer("de", List.of(), "no " + X + "/" + Y + " given");
        int number = request.intParam(NUMBER, 30), radius = request.intParam(RADIUS, 0);
        int stopClass = request.intParam(STOPCLASS, 0), loc = request.intParam(LOC, 2);
        List<String> kinds = List.of(request.param(TYPE, "").split("\\|"));

        List<Hit> hits = new ArrayList<>();
        if ((loc & 2) != 0 || (loc & 4) == 0) {
            for (Station s : data.stations.values()) {
                if (stopClass == 0 || (s.productMask() & stopClass) != 0) {
                    hits.add(hit(0, s, Timetable.distance(x, y, s.x(), s.y())));
                }
            }
        }
        if ((loc & 4) != 0) {
            for (Place p : data.places) {
                if (p.type().equals("POI") && (kinds.contains("") || p.categories().stream().anyMatch(kinds::contains))) {
                    hits.add(hit(0, p, Timetable.distance(x, y, p.x(), p.y())));
                }
            }
        }
        hits.removeIf(h -> radius > 0 && h.rank() > radius);
        hits.sort(ORDER);
        if (hits.size() > Math.max(number, 1)) hits = hits.subList(0, Math.max(number, 1));
        return answer("de", hits, "no stop within " + (radius > 0 ? radius + " m" : "reach"));
    }

    /** A ref the app got from us (or made itself): a station by its L= id, a place by its name, else as it is. */
    private Hit resolve(String ref, Map<String, String> req) {
        Map<String, String> parts = new HashMap<>();
        for (String part : ref.split("@")) {
            int eq = part.indexOf('=');
            if (eq > 0) parts.put(part.substring(0, eq), part.substring(eq + 1));
        }
        String id = parts.getOrDefault("L", ref);
        if (id.matches("\\d+") && data.stations.containsKey(Integer.parseInt(id))) {
            return hit(0, data.stations.get(Integer.parseInt(id)), -1);
        }
        String name = parts.getOrDefault("O", req.getOrDefault("n", ""));
        for (Place p : data.places) {
            if (p.name().equals(name)) return hit(0, p, -1);
        }
        int x = number(req.getOrDefault("x", parts.get("X"))), y = number(req.getOrDefault("y", parts.get("Y")));
        if (name.isBlank()) return null;
        return new Hit(0, 1, name, element("ADR", name, ref, x, y, -1, null));
    }

    /** dist >= 0 (nearby search) goes into the answer and is the rank; -1 leaves it out. */
    private static Hit hit(int rank, Station s, int dist) {
        return new Hit(dist >= 0 ? dist : rank, 0, s.name(), element("ST", s.name(), s.ref(), s.x(), s.y(), dist, null));
    }

    private static Hit hit(int rank, Place p, int dist) {
        return new Hit(dist >= 0 ? dist : rank, p.type().equals("ADR") ? 1 : 2, p.name(),
                element(p.type(), p.name(), p.ref(), p.x(), p.y(), dist, String.join("|", p.categories())));
    }

    private static String element(String type, String name, String ref, int x, int y, int dist, String cat) {
        return "<MLc t=\"" + type + "\" n=\"" + escape(name) + "\" i=\"" + escape(ref) + "\" x=\"" + x + "\" y=\"" + y + "\""
                + (dist >= 0 ? " dist=\"" + dist + "\"" : "")
                + (cat != null && !cat.isEmpty() ? " cat=\"" + escape(cat) + "\"" : "") + "/>";
    }

    private static Reply answer(String lang, List<Hit> hits, String noHit) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ResC ver=\"1.1\" prod=\"talnolor-stand-in\" lang=\"")
                .append(escape(lang)).append("\">\n<MLcRes>\n");
        for (Hit h : hits.subList(0, Math.min(hits.size(), MAX_HITS))) sb.append(h.xml()).append('\n');
        if (hits.isEmpty()) sb.append("<Err code=\"K1\" level=\"E\" text=\"").append(escape(noHit)).append("\"/>\n");
        return Reply.xml(sb.append("</MLcRes>\n</ResC>\n").toString());
    }

    /**
     * 0 same name, 1 the name starts with the query, 2 each query word starts a word of the name,
     * 3 the name contains the query, -1 no match. Both sides folded (see fold).
     */
    static int rank(String name, String query) {
        String f = fold(name);
        if (f.equals(query)) return 0;
        if (f.startsWith(query)) return 1;
        boolean all = true;
        for (String q : query.split(" ")) {
            boolean found = false;
            for (String w : f.split(" ")) found |= w.startsWith(q);
            all &= found;
        }
        return all ? 2 : f.contains(query) ? 3 : -1;
    }

    private static int best(int a, int b) {
        return a < 0 ? b : b < 0 ? a : Math.min(a, b);
    }

    /** Lower case without accents, "ß" as "ss", "ä/ae" alike, punctuation as single spaces. */
    static String fold(String s) {
        String n = Normalizer.normalize(s.toLowerCase(Locale.GERMAN).replace("ß", "ss"), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "").replace("ae", "a").replace("oe", "o").replace("ue", "u");
        return n.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, String> attributes(String text) {
        Map<String, String> map = new HashMap<>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) map.put(m.group(1), unescape(m.group(2) != null ? m.group(2) : m.group(3)));
        return map;
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    static String unescape(String s) {
        Matcher m = Pattern.compile("&(#x[0-9a-fA-F]+|#\\d+|amp|lt|gt|quot|apos);").matcher(s);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String e = m.group(1);
            String c = switch (e) {
                case "amp" -> "&";
                case "lt" -> "<";
                case "gt" -> ">";
                case "quot" -> "\"";
                case "apos" -> "'";
                default -> new String(Character.toChars(e.startsWith("#x")
                        ? Integer.parseInt(e.substring(2), 16) : Integer.parseInt(e.substring(1))));
            };
            m.appendReplacement(sb, Matcher.quoteReplacement(c));
        }
        return m.appendTail(sb).toString();
    }
}
