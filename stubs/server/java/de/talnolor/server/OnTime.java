// Stand-in for the timetable servers, written for this app: the "on time" page that the app's ontime
// tab shows in a WebView (config INFO_URL).
package de.talnolor.server;

import de.talnolor.server.Timetable.Line;
import de.talnolor.server.Timetable.Run;
import de.talnolor.server.TimetableServer.Reply;

import java.nio.charset.StandardCharsets;

/**
 * A page with the punctuality of each line on a service day, from the runs of trips.txt and the
 * delays of delays.txt: runs, runs less than {@link #LATE} minutes late, runs later, cancelled runs
 * and the share on time. {@code lang=de} gives German headings, anything else English.
 */
final class OnTime {
    static final int LATE = 5;

    private final Timetable data;

    OnTime(Timetable data) {
        this.data = data;
    }

    Reply page(Request request) {
        boolean de = request.param("lang", "").startsWith("de");
        StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>")
                .append(de ? "Pünktlichkeit" : "Punctuality").append("</title></head><body><table><tr><th>")
                .append(de ? "Linie</th><th>Fahrten</th><th>pünktlich</th><th>verspätet</th><th>ausgefallen"
                        : "Line</th><th>Runs</th><th>on time</th><th>late</th><th>cancelled")
                .append("</th><th>%</th></tr>");
        for (Line line : data.lines.values()) {
            int runs = 0, onTime = 0, late = 0, cancelled = 0;
            for (Run run : data.runs) {
                if (run.line() != line) continue;
                runs++;
                if (run.delay() != null && run.delay().cancelled()) cancelled++;
                else if (run.delay() != null && run.delay().minutes() >= LATE) late++;
                else onTime++;
            }
            html.append("<tr><td>").append(line.name()).append("</td><td>").append(runs).append("</td><td>")
                    .append(onTime).append("</td><td>").append(late).append("</td><td>").append(cancelled)
                    .append("</td><td>").append(runs == 0 ? 100 : 100 * onTime / runs).append("</td></tr>");
        }
        html.append("</table></body></html>");
        return new Reply(200, "text/html; charset=UTF-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }
}
