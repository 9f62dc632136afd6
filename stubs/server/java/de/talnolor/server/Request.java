// Stand-in for the timetable servers, written for this app: one request as the services see it.
package de.talnolor.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The path, the parameters and the raw body of a request. The app's HttpLoader moves everything
 * after '?' into a POST body, so parameters are read from the query string and from the body
 * ("a=b&c=d", whatever the Content-Type says; a body that starts with '<', '{' or '[' is a raw
 * document and gives no parameters). A name in both keeps the body's value. Values are
 * percent-decoded to bytes ('+' stays '+') and read as UTF-8, or as ISO-8859-1 where that fails.
 */
public final class Request {
    public final String path;
    public final Map<String, String> params = new LinkedHashMap<>();
    public final byte[] body;

    public Request(String path, String rawQuery, byte[] body) {
        this.path = path;
        this.body = body;
        addParams(rawQuery);
        String text = bodyText().trim();
        if (!text.isEmpty() && "<{[".indexOf(text.charAt(0)) < 0) addParams(text);
    }

    public String param(String name) {
        return params.get(name);
    }

    public String param(String name, String fallback) {
        String v = params.get(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    /** The parameter as a whole number; the fallback if it is missing or not a number. */
    public int intParam(String name, int fallback) {
        try {
            return Integer.parseInt(param(name, "").trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** The body as text: UTF-8, or ISO-8859-1 if it is no valid UTF-8. */
    public String bodyText() {
        return text(body);
    }

    private void addParams(String raw) {
        if (raw == null) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            params.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
    }

    /** Percent-decodes to bytes; a '%' not followed by two hex digits stays as it is. */
    static String decode(String s) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i++) {
            int hi = i + 2 < in.length ? Character.digit(in[i + 1], 16) : -1;
            int lo = i + 2 < in.length ? Character.digit(in[i + 2], 16) : -1;
            if (in[i] == '%' && hi >= 0 && lo >= 0) {
                out.write(hi * 16 + lo);
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return text(out.toByteArray());
    }

    static String text(byte[] data) {
        try {
            return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data)).toString();
        } catch (CharacterCodingException e) {
            return new String(data, StandardCharsets.ISO_8859_1);
        }
    }
}
