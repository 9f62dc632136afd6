/*
 * Sends queued log requests over HTTP in the background. log and addLogUrl put an entry into
 * OnlineLogQueue and call start3, which runs the one shared instance on a new thread. run creates
 * a Timer only when none is active, so calls made while a send cycle is pending add entries
 * without starting a second cycle. onSelect2 drains the queue, then either reschedules itself with
 * the next try number or cancels and clears the timer so a later start3 begins a new cycle.
 */
package de.talnolor.main;

import de.talnolor.ui.AppHelper;
import de.talnolor.ui.HttpLoader;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.ThreadedTimerTask;

import java.util.Timer;

public class OnlineLogSender implements SelectionListener, Runnable {
    private static OnlineLogSender instance = null;
    private Timer timer = null;
    private ThreadedTimerTask task = null;

    private OnlineLogSender() {
    }

    /**
     * Each field after the first is padded to two digits, so 7 becomes "07"; the weekday is
     * dateToDayNumber modulo 7 plus one, with 1 to 6 giving Mon to Sat and 7 giving Sun.
     */
    private static String formatTimestamp() {
        TalnolorDateTime d = new TalnolorDateTime();
        String s = "" + d.getField(1) + "-";
        int month = 1 + d.getField(2);
        s += (month < 10) ? "0" + month + "-" : month + "-";
        int day = d.getField(5);
        s += (day < 10) ? "0" + day : day;
        int wday = Localizer.dateToDayNumber(d) % 7 + 1;
        s += " " + ((wday == 1) ? "Mon" :
                ((wday == 2) ? "Tue" :
                        ((wday == 3) ? "Wed" :
                                ((wday == 4) ? "Thu" :
                                        ((wday == 5) ? "Fri" :
                                                ((wday == 6) ? "Sat" : "Sun")))))) + " ";
        int hour = d.getField(11);
        s += (hour < 10) ? "0" + hour + ":" : hour + ":";
        int min = d.getField(12);
        s += (min < 10) ? "0" + min + ":" : min + ":";
        int sec = d.getField(13);
        s += (sec < 10) ? "0" + sec : sec;
        return s;
    }

    public static void log(String s) {
        addLogUrl(null, s, 0);
    }

    public static void addLogUrl(String url, String params, int type) {
        // A null url marks an internal log line: it goes to HACONLOG_URL from the configuration
        // with a timestamp prefix and type 0, and if that key is unset the line is dropped.
        if (url == null) {
            url = (String) Talnolor.config.get("HACONLOG_URL");
            params = formatTimestamp() + " a " + params;
            type = 0;
        }
        if (url != null) {
            logLine("addLogUrl " + url + "?" + params);
            OnlineLogQueue.enqueue(url, params, type);
            start3();
        }
    }

    public static synchronized void start3() {
        if (instance == null) {
            instance = new OnlineLogSender();
        }
        new Thread(instance).start();
    }

    public void run() {
        synchronized (this) {
            if (timer == null) {
                timer = new Timer();
                task = new ThreadedTimerTask(this, 0, false);
                timer.schedule(task, 0);
            }
        }
    }

    // sends the queued log URLs; retries up to three times with a delay
    public void onSelect2(int num) {
        logLine("----execute try" + num);
        if (AppHelper.isOnline()) {
            OnlineLogUrl entry = null;
            entry = OnlineLogQueue.advance(null);
            while (entry != null) {
                String url = entry.getUrl();
                if (!entry.getParams().equals("")) {
                    url += "?" + entry.getParams();
                }
                try {
                    HttpLoader.fetch(url, new EmptyResponseListener());
                }
                catch (Exception ex) {
                    // Only types 1 and 2 report failures; log itself enqueues type 0 entries, so a
                    // failing log entry is not logged again in a loop.
                    if (entry.getType() == 1 || entry.getType() == 2) {
                        log("ERROR " + ex.getMessage() + " FOR " + entry.getUrl() + " - " + entry.getParams());
                    }
                    // The failed entry stays queued; skipFailed moves past the whole URL, so that
                    // URL's later entries keep their order and wait for the next try.
                    entry = OnlineLogQueue.skipFailed(entry);
                    continue;
                }
                if (entry.getType() == 2) {
                    log("SUCCESS FOR " + entry.getUrl() + " - " + entry.getParams());
                }
                entry = OnlineLogQueue.advance(entry);
            }
        }
        synchronized (this) {
            // advance(null) restarts at the first URL and here only tests whether anything is
            // left; with num 0, 1 and 2 there are at most three passes, 20 seconds apart.
            if (OnlineLogQueue.advance(null) != null && num + 1 < 3) {
                task = new ThreadedTimerTask(this, num + 1, false);
                timer.schedule(task, 20000);
            }
            else {
                timer.cancel();
                timer = null;
            }
        }
        logLine("--- executeend");
    }

    private static void logLine(String string) {
        // debug output is disabled
    }
}
