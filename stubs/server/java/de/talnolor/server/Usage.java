// Stand-in for the timetable servers, written for this app: the receivers of the app's usage hits
// (WebBugTracker) and log lines (OnlineLogSender), which record what they got.
package de.talnolor.server;

import de.talnolor.server.TimetableServer.Reply;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * webBug: a GET with the event ({@code e}) and the app version ({@code v}), recorded as "e v".
 * log: the log line is the raw body of the request, recorded as it came. Both answer "OK".
 */
public final class Usage {
    public final List<String> hits = new CopyOnWriteArrayList<>();
    public final List<String> lines = new CopyOnWriteArrayList<>();

    Reply webBug(Request request) {
        hits.add(request.param("e", "") + " " + request.param("v", ""));
        return Reply.text(200, "OK");
    }

    Reply log(Request request) {
        lines.add(request.bodyText());
        return Reply.text(200, "OK");
    }
}
