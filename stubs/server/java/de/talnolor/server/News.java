// Stand-in for the timetable servers, written for this app: the news channels of news.txt, answered
// as the channel list that RssChannelListScreen reads and the RSS 2.0 feeds that RssChannel reads.
package de.talnolor.server;

import de.talnolor.server.TimetableServer.Reply;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntSupplier;

/**
 * list (RSS_CHANNEL_LIST_URL): {@code <newschannels><newschannel id link fixed/>...</newschannels>}, one
 * entry a channel, its link the absolute URL of its feed on this server.
 * <p>
 * feed ({@value #FEED}?{@value #CHANNEL}=id): {@code <rss version="2.0"><channel><title/><description/>
 * <item><title/><guid/><pubDate/><category/><description/></item>...</channel></rss>}, the items in the
 * order of news.txt, pubDate in RFC 1123 form; an unknown channel gets 404.
 */
final class News {
    static final String FEED = "/bin/news.exe/feed", CHANNEL = "channel";

    private record Item(LocalDateTime published, String guid, String category, String title, String text) {}

    private record Channel(String id, boolean fixed, String title, String description, List<Item> items) {}

    private final Map<String, Channel> channels = new LinkedHashMap<>();
    private final IntSupplier port;

    News(Path dir, IntSupplier port) throws IOException {
        this.port = port;
        Channel channel = null;
        for (String line : Files.readAllLines(dir.resolve("news.txt"), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            String[] f = line.trim().split("\\|", -1);
            if (f[0].startsWith("CHANNEL ")) {
                channel = new Channel(f[0].substring(8).trim(), f[1].equals("true"), f[2], f[3], new ArrayList<>());
                channels.put(channel.id(), channel);
            } else {
                if (channel == null || f.length < 5) throw new IOException("news.txt: item before CHANNEL or short: " + line);
                channel.items().add(new Item(LocalDateTime.parse(f[0].replace(' ', 'T')), f[1], f[2], f[3], f[4]));
            }
        }
    }

    Reply list(Request request) {
        String base = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port.getAsInt();
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<newschannels>\n");
        for (Channel c : channels.values()) {
            xml.append("<newschannel id=\"").append(esc(c.id())).append("\" link=\"")
                    .append(esc(base + FEED + "?" + CHANNEL + "=" + c.id())).append("\" fixed=\"").append(c.fixed())
                    .append("\"/>\n");
        }
        return Reply.xml(xml.append("</newschannels>\n").toString());
    }

    Reply feed(Request request) {
        Channel c = channels.get(request.param(CHANNEL, ""));
        if (c == null) return Reply.text(404, "no news channel \"" + request.param(CHANNEL, "") + "\"");
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        xml.append("<title>").append(esc(c.title())).append("</title>\n");
        xml.append("<description>").append(esc(c.description())).append("</description>\n");
        for (Item i : c.items()) {
            xml.append("<item>\n<title>").append(esc(i.title())).append("</title>\n");
            xml.append("<guid>").append(esc(i.guid())).append("</guid>\n");
            xml.append("<pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(i.published().atZone(ZoneId.systemDefault())))
                    .append("</pubDate>\n");
            xml.append("<category>").append(esc(i.category())).append("</category>\n");
            xml.append("<description>").append(esc(i.text())).append("</description>\n</item>\n");
        }
        return Reply.xml(xml.append("</channel>\n</rss>\n").toString());
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
