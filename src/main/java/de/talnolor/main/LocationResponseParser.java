/*
 * Builds XML location requests and turns XML replies into lists of Location2. parse runs
 * XmlStreamParser with this object as the callback, so each element reaches startSearch. "MLc"
 * elements become locations through toLocation and are deduplicated by name unless duplicates are
 * allowed. "Err" attribute values are printed. buildRequest and buildElement produce the request
 * side, escaping attribute values. parse resets all per-call state, so an instance can be reused
 * for successive parses but not for overlapping ones.
 */
package de.talnolor.main;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class LocationResponseParser implements SearchCallback {
    /**
     * Names already added during the current parse; only the keys matter.
     */
    private Hashtable seenIds;
    private Vector results;
    private boolean allowDuplicates =false;

    /**
     * Never returns null: on an exception, the stack trace is printed and whatever was collected
     * up to that point is returned.
     */
    public Vector parse(byte[] data, boolean allowDuplicates) {
        XmlStreamParser parser = new XmlStreamParser(this);
        results = new Vector();
        seenIds = new Hashtable();
        this.allowDuplicates = allowDuplicates;

        try {
            parser.parse(data);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return results;
    }

    @Override
    public void cancel() {
    }

    @Override
    public boolean startSearch(String elem, Hashtable attr, boolean end, String value) {
        if (elem.equals("MLc")) {
            Location2 loc = toLocation(attr);
            // Duplicates are detected by name; for example, a second "Central" entry is dropped
            // unless allowDuplicates is true.
            if (loc != null && (allowDuplicates || !seenIds.containsKey(loc.getName()))) {
                results.addElement(loc);
                seenIds.put(loc.getName(), "");
            }
        } else if (elem.equals("Err")) {
            for (Enumeration en = attr.elements(); en.hasMoreElements(); ) {
                String err = (String) en.nextElement();
                System.out.println(err);
            }
        }
        return false;
    }

    /**
     * Maps short attribute names onto a Location2 and returns null when the result lacks a
     * non-blank ref or name.
     */
    public static Location2 toLocation(Hashtable h) {
        Location2 loc = new Location2();

        for (Enumeration en = h.keys(); en.hasMoreElements(); ) {
            String key = (String) en.nextElement();
            String value = (String) h.get(key);

            if (key.equals("n")) {
                loc.setName(value);
            } else if (key.equals("i")) {
                // "i" gives an inactive reference and "r" an active one; active references are
                // resolved further by the list screen.
                loc.setRef(value);
                loc.setActive(false);
            } else if (key.equals("t")) {
                loc.setType(parseType(value));
            } else if (key.equals("r")) {
                loc.setActive(true);
                loc.setRef(value);
            } else if (key.equals("x")) {
                // Non-numeric coordinates become 0.
                try {
                    loc.setX(Integer.parseInt(value));
                } catch (NumberFormatException err) {
                    loc.setX(0);
                }
            } else if (key.equals("y")) {
                try {
                    loc.setY(Integer.parseInt(value));
                } catch (NumberFormatException err) {
                    loc.setY(0);
                }
            } else if (key.equals("o")) {
                loc.setAlias(value);
            } else if (key.equals("cat")) {
                // Categories are pipe-separated. Each is matched against config entries POI1, POI2
                // and onward until one is missing. Each entry must have exactly three
                // colon-separated fields, with the category found inside the second. The first
                // match sets the display text from the third field, and setting i ends the outer
                // loop as well.
                String[] cats = StringUtils.split(value, "|");
                for (int i = 0; i < cats.length; i++) {
                    for (int j = 1; Talnolor.config.containsKey("POI" + j); j++) {
                        String def = (String) Talnolor.config.get("POI" + j);
                        String[] defs = StringUtils.split(def, ":");
                        if (defs.length == 3 && defs[1].indexOf(cats[i]) != -1) {
                            // cats[i] -> defs[2]
                            loc.setDisplayText(defs[2]);
                            i = cats.length;
                            break;
                        }
                    }
                }
            } else if (key.equals("dist")) {
                // The distance is stored in the stationId field, which the list screen shows in
                // metres.
                loc.setStationId(Integer.parseInt(value));
            }
        }

        return !isValid(loc) ? null : loc;
    }

    /**
     * Reverse of typeName; unknown codes give 0.
     */
    public static int parseType(String type) {
        int ret = 0;
        if (type.equals("ADR"))
            ret = 2;
        else if (type.equals("POI"))
            ret = 3;
        else if (type.equals("ST"))
            ret = 1;

        return ret;
    }

    private static boolean isValid(Location2 loc) {
        if (loc == null || loc.getRef() == null || loc.getRef().trim().equals("")
                || loc.getName() == null || loc.getName().trim().equals(""))
            return false;
        return true;
    }

    @Override
    public void onFinished() {
    }

    public String buildRequest(Location2 input) {
        // The declared encoding follows Talnolor.useUtf8.
        String enc = Talnolor.useUtf8 ? "UTF-8" : "ISO-8859-1";
        String request = "<?xml version=\"1.0\" encoding=\"" + enc + "\" ?><ReqC ver=\"" +
                Talnolor.getAppVersion() + "\" prod=\"androidversion\" lang=\"<LANG2>\"><MLcReq>" +
                buildElement(input) + "</MLcReq></ReqC>";

        return UrlBuilder.appendLanguageKeys(request);
    }

    /**
     * A named location gets n and t attributes. An active ref adds r. An inactive ref adds i, x, y
     * and an optional o. With no ref, an extra value adds an f filter. For example, an active ref
     * "A&B" gives r="A&amp;B".
     */
    public static String buildElement(Location2 input) {
        String name = input.getName();
        int type = input.getType();
        String ref = input.getRef();
        String request = "<MLc ";

        if (name != null)
            request = "<MLc n=\"" + escapeAttribute(name) + "\" t=\"" + typeName(type) + "\" ";

        if (ref != null) {
            if (input.isActive())
                request += "r=\"" + escapeAttribute(ref) + "\" ";
            else {
                request += "i=\"" + escapeAttribute(ref) + "\" "
                        + "x=\"" + input.getX() + "\" "
                        + "y=\"" + input.getY() + "\" ";

                if (input.getAlias() != null)
                    request += "o=\"" + escapeAttribute(input.getAlias()) + "\" ";
            }
        } else if (input.getExtra() != null)
            request += "f=\"selectStationAttribute;" + escapeAttribute(input.getExtra()) + "\" ";

        return request + "/>";
    }

    /**
     * Replaces the five XML special characters with entities so that values stay inside their
     * quoted attributes.
     */
    private static String escapeAttribute(String value) {
        StringBuffer sb = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Types 1 to 3 map to ST, ADR and POI; any other value gives ALLTYPE.
     */
    public static String typeName(int type) {
        String ret = "ALLTYPE";
        switch (type) {
            case 1:
                ret = "ST";
                break;

            case 2:
                ret = "ADR";
                break;

            case 3:
                ret = "POI";
                break;
        }
        return ret;
    }
}
