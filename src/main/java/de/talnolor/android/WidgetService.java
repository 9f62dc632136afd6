/*
 * Refreshes home-screen widgets on a background intent service: each widget's saved trip request
 * is read, its rows are loaded from a short-lived cache, an online request or an offline feed, and
 * the results are drawn as RemoteViews rows. updateWidgets drives the loop, sets currentWidgetId
 * for each widget and then calls loadDepartures or loadConnections followed by fillDepartures or
 * fillConnections. The service is itself the ResponseListener for network loads, so onData caches
 * raw results under whatever widget id is current. needsOnlineStamp carries a successful online
 * fetch out of the loaders so the shared "lastonline" time is written once after the loop, and the
 * soonest row time decides the next scheduled refresh.
 */
package de.talnolor.android;

import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Constants;
import de.talnolor.ui.ContextHolder;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.RecordStoreCache;
import de.talnolor.ui.WebBugTracker;
import de.talnolor.android.jerusalem.R;
import de.talnolor.main.ChannelFeedManager;
import de.talnolor.main.ConnectionLoader;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.Talnolor;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.Journey;
import de.talnolor.main.JourneySpan;
import de.talnolor.main.MergedItemList;
import de.talnolor.main.NetworkException;
import de.talnolor.main.ResourceReader;
import de.talnolor.main.ResponseListener;
import de.talnolor.main.StringUtils;
import de.talnolor.main.TimedItemList;
import de.talnolor.main.TrainRecord;
import de.talnolor.main.TripRequest;

import java.util.Calendar;

public class WidgetService extends IntentService implements ResponseListener {
    /**
     * Widget being processed; onData uses it as the cache key, so it must be set before any load
     * for that widget starts.
     */
    private int currentWidgetId;
    /**
     * Set by a loader after a successful online fetch and cleared once the "lastonline" preference
     * has been written.
     */
    private boolean needsOnlineStamp;

    public WidgetService() {
        super("Widget");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null array from the intent means every widget instance of the provider is refreshed.
        updateWidgets(intent.getIntArrayExtra("widget.appwidgetid"));
    }

    private void updateWidgets(int[] appWidgetId) {
        // initialize common modules
        Talnolor.loadConfig(new ContextHolder(this));
        if (!Localizer.isLoaded()) {
            Localizer.loadLocale(new ContextHolder(this));
        }
        Constants.init(this);
        TalnolorDateTime.initOffsets();

        final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        if (appWidgetId == null) {
            // Without explicit ids, every widget currently placed for TalnolorWidgetProvider is
            // updated.
            appWidgetId = appWidgetManager.getAppWidgetIds(new ComponentName(WidgetService.this,
                    TalnolorWidgetProvider.class));
        }

        try {
            RecordStoreCache rs = RecordStoreCache.open(new ContextHolder(this), "widgetdata");
            // Stays Long.MAX_VALUE when no widget produced a list; otherwise it holds the earliest
            // refresh time over all widgets.
            long nextUpdate = Long.MAX_VALUE;

            for (int i = 0; i < appWidgetId.length; i++) {
                currentWidgetId = appWidgetId[i];

                TripRequest req;
                try {
                    // Each widget's request is stored in "widgetdata" under its id; a widget with
                    // missing or unreadable data is skipped without touching its views.
                    req = new TripRequest(rs.getBytes(String.valueOf(currentWidgetId)));
                } catch (Exception e) {
                    continue;
                }

                // request type 1: departure board, type 0: connection
                int layout = R.layout.widget;
                // Type 1 gets the departure-board layout, and every other type gets the connection
                // layout.
                if (req.getType() != 1) {
                    layout = R.layout.widget_connection;
                }
                RemoteViews views = new RemoteViews(getPackageName(), layout);
                // The spinner is pushed to the widget at once, so it stays visible while the
                // network load below runs; the loop end switches it back.
                views.setViewVisibility(R.id.widget_top_update, View.INVISIBLE);
                views.setViewVisibility(R.id.widget_top_refresh, View.GONE);
                views.setViewVisibility(R.id.widget_top_progress, View.VISIBLE);
                appWidgetManager.updateAppWidget(currentWidgetId, views);

                Intent appIntent = new Intent(Intent.ACTION_MAIN);
                appIntent.setClass(this, Talnolor.class);
                Bundle extras = new Bundle();
                // The source extra tells the app which screen to open (1 for a board, 2 for a
                // connection), and the request is passed as a query string for a new search.
                if (req.getType() == 1) {
                    extras.putInt("de.talnolor.android.source", 1);
                } else {
                    extras.putInt("de.talnolor.android.source", 2);
                }
                extras.putString("de.talnolor.android.requestdata", req.toQueryString());
                extras.putBoolean("de.talnolor.android.time", true);
                extras.putBoolean("de.talnolor.android.search", true);
                appIntent.putExtras(extras);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                appIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

                // Using the widget id as request code keeps one PendingIntent per widget, and
                // FLAG_CANCEL_CURRENT replaces older extras with this request.
                views.setOnClickPendingIntent(R.id.widget_member_layout,
                        PendingIntent.getActivity(this, currentWidgetId, appIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                // Tapping the header sends "widget.online" to the provider with this widget's id,
                // separate from tapping the rows, which opens the app.
                Intent updateIntent = new Intent("widget.online");
                updateIntent.setClass(this, TalnolorWidgetProvider.class);
                updateIntent.putExtra("widget.appwidgetid", currentWidgetId);
                views.setOnClickPendingIntent(R.id.widget_top_layout,
                        PendingIntent.getBroadcast(this, currentWidgetId,
                        updateIntent, PendingIntent.FLAG_CANCEL_CURRENT));

                TalnolorDateTime dt = new TalnolorDateTime();
                // The request is stamped with the current time so both loaders and the cached data
                // refer to the same moment as dt.
                req.setRequestTime(dt);

                MergedItemList mil = null;
                try {
                    if (req.getType() == 1) {
                        mil = loadDepartures(req, dt, views);

                    } else {
                        mil = loadConnections(req, dt, views);

                    }

                    if (req.getType() == 1) {
                        views.setTextViewText(R.id.widget_top_location, req.getStartLocation().getName());
                    }


                    // A connection header shows start and target on two lines; a board shows only
                    // the start.
                    if (req.getType() == 0) {
                        views.setTextViewText(R.id.widget_top_location, req.getStartLocation().getName() +
                                "\n" + req.getTargetLocation().getName());
                    }

                    if (mil != null && mil.size() >= 0) {
                        // Clearing the row container first means the host drops the previous
                        // update's rows before the new ones are appended.
                        views.removeAllViews(R.id.widget_member_layout);

                        if (req.getType() == 1) {
                            fillDepartures(views, mil);
                        }

                        if (req.getType() == 0) {
                            fillConnections(views, mil);
                        }
                    }

                    if (mil != null) {
                        // Each widget's own next due time can only pull the shared refresh
                        // earlier, never later.
                        nextUpdate = Math.min(nextUpdate, nextRefreshTime(mil));
                    }
                } catch (Exception e) {
                    Log.w("WIDGET LOG", "exc.");
                    e.printStackTrace();
                }

                views.setViewVisibility(R.id.widget_top_progress, View.GONE);
                views.setViewVisibility(R.id.widget_top_update, View.VISIBLE);
                views.setViewVisibility(R.id.widget_top_refresh, View.VISIBLE);
                appWidgetManager.updateAppWidget(currentWidgetId, views);
            }

            // update online-stamp
            long time = getSharedPreferences("prefer", 0).getLong("lastonline",
                    0);
            // The stamp is moved five minutes ahead and cut down to a whole minute, for example
            // 12:03:30 becomes 12:08:00. It is rewritten after an online fetch or once that window
            // has passed.
            time = (time + 300000L) / 60000 * 60000;
            if (needsOnlineStamp || time < System.currentTimeMillis()) {
                SharedPreferences.Editor edit = getSharedPreferences("prefer", 0).edit();
                edit.putLong("lastonline", System.currentTimeMillis());
                edit.commit();
                needsOnlineStamp = false;
            }

            // schedule refresh
            TalnolorWidgetProvider.scheduleUpdate(this, nextUpdate);
        } catch (Exception e) {
            Log.e("WIDGET LOG", "genereller fehler beim widget-update");
            e.printStackTrace();
        }
    }

    /**
     * Finds the first entry after now and returns one minute past its hhmm time today. If that
     * moment has already passed, the same time tomorrow is used.
     */
    private long nextRefreshTime(MergedItemList mil) {
        TalnolorDateTime dt = new TalnolorDateTime();
        int idx = mil.findIndexAfter(dt);
        TimedItemList til = mil.getConnection(idx);
        int time = til.getItemTime(0);
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, time / 100);
        // Splitting hhmm: 1435 gives hour 14 and minute 35, so the refresh is set to 14:36:00.000.
        next.set(Calendar.MINUTE, time % 100);
        next.add(Calendar.MINUTE, 1);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // For example, an entry at 0005 checked at 23:55 gives 00:06 today, which is past, so the
        // result moves to 00:06 tomorrow.
        if (next.getTimeInMillis() < System.currentTimeMillis()) {
            next.add(Calendar.DATE, 1);
            return next.getTimeInMillis();
        } else {
            return next.getTimeInMillis();
        }
    }

    /**
     * Returns the board list for the current widget. Cached rows are used only within five minutes
     * of the last online stamp and only if enough rows lie ahead of now; otherwise a network fetch
     * is tried, and the offline feed is the last fallback. The header text becomes either
     * "OFFLINE" or the fetch time.
     */
    private MergedItemList loadDepartures(TripRequest req, TalnolorDateTime dt, RemoteViews views) {
        int index = -1;
        MergedItemList mil = null;
        long time = getSharedPreferences("prefer", 0).getLong("lastonline",
                0);
        time = (time + 300000L) / 60000 * 60000;
        final ConnectionLoader cl = new ConnectionLoader(new ContextHolder(this), req);
        final RecordStoreCache rs = RecordStoreCache.open(new ContextHolder(this), "widgetentries");
        // Raw results saved by onData during an earlier fetch are read back by the same widget id.
        byte[] b = rs.getBytes(String.valueOf(currentWidgetId));
        if (b != null && System.currentTimeMillis() < time) {
            mil = cl.parseConnections(req, b);
            if (mil != null) {
                index = mil.findIndexAfter(dt);
                // An empty cached list is treated as unusable, forcing a new fetch.
                if (mil.size() == 0) {
                    index = -1;
                } else if (index == 0) {
                    // verify this is really the first entry, the actual index may be out of range
                    index = -1;
                    int date = Localizer.dateToDayNumber(dt);
                    int time2 = Localizer.toHhmm(dt);
                    TimedItemList start = mil.getConnection(0);
                    int startDate = start.getDay();
                    // Index 0 is accepted only if the first cached entry is on a later day, or on
                    // today at or after the current hhmm; otherwise the cache may not cover the
                    // present, so it is discarded.
                    if (startDate > date
                            || (startDate == date
                            && start.getItemTime(0) >= time2)) {
                        /* assume, that first element in mil is really first,
                         * but set index to zero for fetching further results
                         */
                        index = 0;
                    }
                }
            }
        }

        boolean fetchDone = false;
        // Fetching happens when the cache is unusable or can't fill the rows. For example, with 5
        // rows, index 3 and 8 entries, 3 + 5 >= 8 triggers a fetch, while 9 entries would not.
        // When index is not -1, mil has already been set by the cache path.
        if ((index == -1 ||
                index + getResources().getInteger(R.maxWidgetLines.DEFAULT)
                        >= mil.size())) {
            if (AppHelper.isOnline(this)) {
                // The old cache entry is removed before requesting, so onData stores only the new
                // result under this id.
                rs.remove(String.valueOf(currentWidgetId));
                mil = cl.requestConnections(this);
                fetchDone = true;

                // A tracking hit is sent only when the fetched list reports secondary data.
                if (mil != null && mil.hasSecondary()) {
                    WebBugTracker.startTracking(this);
                    WebBugTracker.sendWebBugFor(this, 2);
                    WebBugTracker.stopTracking();
                }
            }
        }
        // Used when there is no list or it has no secondary data, including when the device was
        // offline and no usable cache existed.
        if (mil == null || !mil.hasSecondary()) {
            // else try offline feed
            rs.remove(String.valueOf(currentWidgetId));
            try {
                mil = new MergedItemList(req, null, null, null);
                ChannelFeedManager cfm = new ChannelFeedManager(new ContextHolder(this), req);
                mil.setFeed(cfm);
                cfm.loadSource(dt);
                views.setTextViewText(R.id.widget_top_update, Localizer
                        .getText("OFFLINE"));
            } catch (Throwable e) {
                Log.e("WIDGET LOG", "excpetion in offline widget "
                        + currentWidgetId);
                // Returning null makes updateWidgets skip drawing rows and refresh scheduling for
                // this widget.
                mil = null;
            }
        } else if (fetchDone) {
            // correctly updated online, update stamp after commit
            needsOnlineStamp = true;
            views.setTextViewText(R.id.widget_top_update, Localizer
                    .formatTime(dt));
        }

        return mil;
    }

    /**
     * Returns the connection list for the current widget using the same cache, fetch and offline
     * order as loadDepartures. Here cached bytes are parsed into a JourneySpan, and the offline
     * branch also runs when the fetch didn't give enough rows ahead.
     */
    private MergedItemList loadConnections(TripRequest req, TalnolorDateTime dt, RemoteViews views) {
        final long timeStart = System.currentTimeMillis();
        MergedItemList mil = null;
        ResourceReader rr = null;
        int index = -1;
        long time = getSharedPreferences("prefer", 0).getLong("lastonline",
                0);
        time = (time + 300000L) / 60000 * 60000;
        final RecordStoreCache rs = RecordStoreCache.open(new ContextHolder(this), "widgetentries");
        byte[] b = rs.getBytes(String.valueOf(currentWidgetId));
        // The cache counts only within the five-minute window after the last online stamp; parse
        // errors below fall back to index -1.
        if (b != null && System.currentTimeMillis() < time) {
            try {
                rr = new ResourceReader(b);
                JourneySpan js = new JourneySpan(req, rr, dt);
                js.isWithin(dt);
                mil = new MergedItemList(req, js, null, null);
                index = mil.findIndexAfter(dt);
                // Same check as for boards: index 0 stands only if the first entry is not earlier
                // than now by day and hhmm.
                if (index == 0) {
                    // verify this is really the first entry, the actual index may be out of range
                    index = -1;
                    int date = Localizer.dateToDayNumber(dt);
                    int time2 = Localizer.toHhmm(dt);
                    TimedItemList start = mil.getConnection(0);
                    int startDate = start.getDay();
                    if (startDate > date
                            || (startDate == date
                            && start.getItemTime(0) >= time2)) {
                        /* assume, that first element in mil is really first,
                         * but set index to zero for fetching further results
                         */
                        index = 0;
                    }
                }
            } catch (Exception e) {
                index = -1;
            }
        }

        boolean fetchDone = false;
        // This uses > rather than >=, so with 4 rows, index 3 and 7 entries the cache is enough,
        // since 3 + 4 = 7 is not greater than 7.
        if ((index == -1 || index + getResources().getInteger(R.maxWidgetConLines.DEFAULT) > mil.size()) && AppHelper.isOnline(this)) {
            rs.remove(String.valueOf(currentWidgetId));
            // The fetch result is returned directly as a reader. The service is passed as
            // listener, which lets onData cache the raw bytes under the current widget.
            rr = ConnectionRequest.fetchCheckResult(new ContextHolder(this), this, req, dt);
            if (rr != null) {
                JourneySpan js = new JourneySpan(req, rr, dt);
                js.isWithin(dt);
                mil = new MergedItemList(req, js, null, null);
                fetchDone = true;
                needsOnlineStamp = true;
                WebBugTracker.startTracking(this);
                WebBugTracker.sendWebBugFor(this, 1);
                // After a fetch, index 0 is assumed for the new list, so the check below then
                // depends only on its size.
                index = 0;
                WebBugTracker.stopTracking();
            }
        }

        // A null reader (offline with no cache, or a failed fetch), an unusable index, or too few
        // rows switches to the offline feed, which replaces any list built above.
        if (rr == null
                || index == -1
                || index + getResources().getInteger(R.maxWidgetConLines.DEFAULT) > mil.size()) {
            rs.remove(String.valueOf(currentWidgetId));
            // else try offline feed
            try {
                ChannelFeedManager cfm = new ChannelFeedManager(new ContextHolder(this), req);
                cfm.loadSource(dt);
                mil = new MergedItemList(req, null, cfm, null);
                views.setTextViewText(R.id.widget_top_update, Localizer
                        .getText("OFFLINE"));
            } catch (Throwable e) {
                Log.e("WIDGET LOG", "excpetion in offline widget "
                        + currentWidgetId);
            }
        } else if (fetchDone) {
            // update online-stamp, info scheduled for commit
            views.setTextViewText(R.id.widget_top_update, Localizer
                    .formatTime(dt));
        }
        return mil;
    }


    /**
     * Draws up to maxWidgetLines board rows, skipping entries already in the past, then pads with
     * blank rows so the widget always shows exactly that many. Row layouts alternate even and odd,
     * and the final slot uses a "last" variant.
     */
    private void fillDepartures(RemoteViews views, MergedItemList mil) {
        int maxLines = getResources().getInteger(R.maxWidgetLines.DEFAULT);
        int total = mil.size();
        int count = Math.min(total, maxLines);
        int ctr = 0;
        int index = -1;
        boolean isDeparture = mil.getTimetable().isDeparture();
        TalnolorDateTime dt = new TalnolorDateTime();
        // Now is expressed in minutes since midnight so it can be compared with entry times
        // converted the same way.
        int nowTime = dt.getField(Calendar.HOUR_OF_DAY) * 60
                + dt.getField(Calendar.MINUTE);
        int nowDay = Localizer.dateToDayNumber(dt);
        // Both bounds are needed because skipped past entries use up indices without raising ctr.
        while (ctr < count && index < total - 1) {
            index++;
            TimedItemList til = mil.getConnection(index);
            int time = til.getItemTime(0);
            int day = til.getDay();
            // Converts hhmm to minutes, for example 1435 becomes 14 * 60 + 35 = 875.
            time = time / 100 * 60 + time % 100;
            // account for delayed first entry when sorting and showing
            if (til.isEmpty()) {
                Journey rec = (Journey) til;
                int clocktime = rec.getClockTime(0, true);
                if (clocktime >= 0) {
                    int delay = StringUtils.identity(StringUtils.minutesBetween(clocktime,
                            til.getItemTime(0)));
                    // A negative difference is clamped to zero, so a row is hidden later only when
                    // it runs late, never earlier.
                    delay = Math.max(0, delay);
                    time = time + delay;
                }
            }
            if (day < nowDay) {
                continue;
            } else if (day == nowDay && time < nowTime) {
                /* skip elements that have been in the past
                 * while fetching departures (for many boards, this will be not 0) */
                continue;
            }

            ctr++;
            boolean even = (ctr % 2 == 0);
            int layoutId;
            if (isDeparture) {
                layoutId = even ? R.layout.widget_entry_dep_even
                        : R.layout.widget_entry_dep_odd;
                // The final slot gets the "last" variant only when ctr reaches maxLines, so a list
                // shorter than maxLines gets it from the padding loop below instead.
                if (ctr == maxLines) {
                    layoutId = even ? R.layout.widget_entry_dep_even_last
                            : R.layout.widget_entry_dep_odd_last;
                }
            } else {
                layoutId = even ? R.layout.widget_entry_arr_even
                        : R.layout.widget_entry_arr_odd;
                if (ctr == maxLines) {
                    layoutId = even ? R.layout.widget_entry_arr_even_last
                            : R.layout.widget_entry_arr_odd_last;
                }
            }
            RemoteViews entry = new RemoteViews(getPackageName(), layoutId);
            try {
                MultiImage[] images = new MultiImage[]{StringUtils.createPrimaryIconObjects(
                        new ContextHolder(this), til, 0, true)};
                entry.setImageViewBitmap(R.id.widget_line_icon,
                        images[0].createIcon());
                entry.setTextViewText(R.id.widget_name, til.getTrimmedText(0));
                String prefix = isDeparture ? Localizer.getText("TO")
                        : Localizer.getText("FROM");
                String name = til.getItemId(0);
                // The direction falls back from item id to item code; "---" counts as missing, and
                // a row with neither shows no direction.
                if (name == null || name.equals("---")) {
                    name = til.getItemCode(0);
                }
                if (name == null || name.equals("---")) {
                    entry.setTextViewText(R.id.widget_direction, "");
                } else {
                    entry.setTextViewText(R.id.widget_direction, new String(prefix
                            + " " + name).trim());
                }
                int startDelay = Integer.MIN_VALUE;
                int clockTime;
                if (til.isEmpty()) {
                    Journey rec = (Journey) til;
                    clockTime = rec.getClockTime(0, true);
                    if (clockTime >= 0) {
                        int scheduledDepart = StringUtils.identity(
                                StringUtils.minutesBetween(
                                        clockTime,
                                        til.getItemTime(0)));
                        startDelay = scheduledDepart;
                    }
                }
                // Integer.MIN_VALUE means no real-time time exists, which leaves the delay empty;
                // a known value is signed, for example "+3" or "-1", and colored by delayStyle.
                if (startDelay != Integer.MIN_VALUE) {
                    if (startDelay >= 0) {
                        entry.setTextViewText(R.id.widget_delay, "+"
                                + startDelay);
                    } else {
                        entry.setTextViewText(R.id.widget_delay, ""
                                + startDelay);
                    }
                    entry.setTextColor(R.id.widget_delay, StringUtils
                            .delayStyle(startDelay, true));
                } else {
                    entry.setTextViewText(R.id.widget_delay, "");
                }
                int tt = til.getItemTime(0);
                String head = mil.getTimetable().isDeparture() ? Localizer
                        .getText("OV_HEAD_AB") : Localizer.getText("OV_HEAD_AN");
                // Hours are taken modulo 24, so 2505 is shown as 01:05.
                entry.setTextViewText(R.id.widget_update, String.format("%s %02d:%02d", head, tt / 100 % 24, tt % 100));
            } catch (Exception e) {
                e.printStackTrace();
            }
            views.addView(R.id.widget_member_layout, entry);
        }

        // The padding rows hide the icon and clear all texts, keeping the widget height fixed and
        // the even and odd alternation going.
        while (ctr < maxLines) {
            ctr++;
            boolean even = (ctr % 2 == 0);
            int layoutId;
            if (isDeparture) {
                layoutId = even ? R.layout.widget_entry_dep_even
                        : R.layout.widget_entry_dep_odd;
                if (ctr == maxLines) {
                    layoutId = even ? R.layout.widget_entry_dep_even_last
                            : R.layout.widget_entry_dep_odd_last;
                }
            } else {
                layoutId = even ? R.layout.widget_entry_arr_even
                        : R.layout.widget_entry_arr_odd;
                if (ctr == maxLines) {
                    layoutId = even ? R.layout.widget_entry_arr_even_last
                            : R.layout.widget_entry_arr_odd_last;
                }
            }
            RemoteViews entry = new RemoteViews(getPackageName(), layoutId);
            entry.setViewVisibility(R.id.widget_line_icon, View.GONE);
            entry.setTextViewText(R.id.widget_name, "");
            entry.setTextViewText(R.id.widget_delay, "");
            entry.setTextViewText(R.id.widget_update, "");
            entry.setTextViewText(R.id.widget_direction, "");
            views.addView(R.id.widget_member_layout, entry);
        }
    }

    /**
     * Draws up to maxWidgetConLines connection rows, skipping past ones like fillDepartures but
     * without padding. Each row shows section icons, the first train's name and platform, a
     * real-time status, the start delay and start and end times.
     */
    private void fillConnections(RemoteViews views, MergedItemList mil) {
        int maxLines = getResources().getInteger(R.maxWidgetConLines.DEFAULT);
        int total = mil.size();
        int count = Math.min(total, maxLines);
        int ctr = 0, index = -1;
        TalnolorDateTime dt = new TalnolorDateTime();
        int nowTime = dt.getField(Calendar.HOUR_OF_DAY) * 60
                + dt.getField(Calendar.MINUTE);
        int nowDay = Localizer.dateToDayNumber(dt);

        while (ctr < count && index < total - 1) {
            index++;
            TimedItemList til = mil.getConnection(index);
            int time = til.getItemTime(0);
            int day = til.getDay();
            time = time / 100 * 60 + time % 100;
            // account for delayed first entry when sorting and showing
            if (til.isEmpty()) {
                TrainRecord rec = (TrainRecord) til;
                int clocktime = rec.getRealtimeTime(0, true);
                if (clocktime >= 0) {
                    int delay = StringUtils.identity(StringUtils.minutesBetween(clocktime,
                            til.getItemTime(0)));
                    delay = Math.max(0, delay);
                    time = time + delay;
                }
            }
            if (day < nowDay) {
                continue;
            } else if (day == nowDay && time < nowTime) {
                /* skip elements that have been in the past
                 * while fetching departures (for many boards, this will be not 0) */
                continue;
            }

            ctr++;
            RemoteViews entry = new RemoteViews(getPackageName(),
                    R.layout.widget_entry_conn);
            try {
                {
                    // state of the last shown section, 2 marks a train section
                    int lastState = 0;
                    boolean isFirst = true;
                    for (int i = 0; i < til.getItemCount(); i++) {
                        if (lastState == 2 || lastState == 0 || til.getItemState(i) == 2) {
                            lastState = til.getItemState(i);
                            RemoteViews img = new RemoteViews(getPackageName(), R.layout.widget_entry_conn_elem);
                            MultiImage[] images = new MultiImage[]{StringUtils.createPrimaryIconObjects(new ContextHolder(this), til, i, true)};
                            img.setImageViewBitmap(R.id.widget_line_icon, images[0].createIcon());
                            if (til.getItemState(i) == 2) {
                                // Only the first state-2 section is labeled and sets the platform.
                                if (isFirst) {
                                    isFirst = false;
                                    String text = til.getTrimmedText(i);
                                    img.setTextViewText(R.id.widget_train_name, text);
                                    if (!til.getItemKey(i).equals("---")) {
                                        entry.setTextViewText(R.id.widget_gleis, Localizer.getText("PLATF") + " " + til.getItemKey(i));
                                    }
                                    // A real-time platform other than "---" overrides the
                                    // scheduled one set just above.
                                    if (til.isEmpty() && !til.getRealtimePlatform(i, true).equals("---")) {
                                        entry.setTextViewText(R.id.widget_gleis, Localizer.getText("PLATF") + " " + til.getRealtimePlatform(i, true));
                                    }
                                }
                            } else {
                                img.setTextViewText(R.id.widget_train_name, "");
                            }
                            entry.addView(R.id.widget_conn_list, img);
                        }
                    }
                }

                int cancelled = til.getLimit();
                String rtText = null, rtIcon = null;
                // The branch order decides which text wins: -2 combined with a reference train
                // gives HAS_RTINFO before either condition alone is checked.
                if (cancelled == -2
                        && ((TrainRecord) til).hasReferenceTrain()) {
                    rtText = Localizer.getText("HAS_RTINFO");
                    rtIcon = "cancel";
                } else if (((TrainRecord) til).hasReferenceTrain()) {
                    rtText = Localizer.getText("RT_HASALT");
                    rtIcon = "cancel";
                } else if (cancelled == -2) {
                    rtText = Localizer.getText("RT_CANCEL");
                    rtIcon = "cancel";
                } else if (cancelled == 5) {
                    rtText = Localizer.getText("RT_DELAY");
                    rtIcon = "tolate";
                }
                if (rtText != null) {
                    MultiImage img = new MultiImage("rt", rtIcon);
                    entry.setTextViewText(R.id.widget_rt_text, rtText);
                    entry.setImageViewBitmap(R.id.widget_rt_icon, img.createIcon());
                    entry.setViewVisibility(R.id.widget_rt_icon, View.VISIBLE);
                } else {
                    entry.setViewVisibility(R.id.widget_rt_icon, View.GONE);
                }

                int startDelay = Integer.MIN_VALUE;
                if (til.isEmpty()) {
                    int which = 0;
                    // The start delay is taken from the first state-2 section; if there is none,
                    // the delay stays empty.
                    for (; which < til.getItemCount()
                            && til.getItemState(which) != 2; which++) {
                        ;
                    }
                    if (which < til.getItemCount()) {
                        TrainRecord rec = (TrainRecord) til;
                        int clockTime = rec.getRealtimeTime(which, true);
                        if (clockTime >= 0) {
                            int scheduledDepart = StringUtils.identity(
                                    StringUtils.minutesBetween(
                                            clockTime,
                                            til.getItemTime(which)));
                            startDelay = scheduledDepart;
                        }
                    }
                }
                if (startDelay != Integer.MIN_VALUE) {
                    if (startDelay >= 0) {
                        entry.setTextViewText(R.id.widget_start_delay, "+"
                                + startDelay);
                    } else {
                        entry.setTextViewText(R.id.widget_start_delay, ""
                                + startDelay);
                    }
                    entry.setTextColor(R.id.widget_start_delay, StringUtils
                            .delayStyle(startDelay, true));
                } else {
                    entry.setTextViewText(R.id.widget_start_delay, "");
                }
                int tt = til.getItemTime(0);
                entry.setTextViewText(R.id.widget_start_time, String.format(
                        "%02d:%02d", tt / 100 % 24, tt % 100));
                // The end time is the arrival time of the last section and wraps hours at 24 like
                // the start time.
                tt = til.getArrivalTime(til.getItemCount() - 1);
                entry.setTextViewText(R.id.widget_end_time, String.format(
                        "%02d:%02d", tt / 100 % 24, tt % 100));
            } catch (Exception e) {
                e.printStackTrace();
            }
            views.addView(R.id.widget_member_layout, entry);
        }
    }

    /**
     * These ResponseListener callbacks do nothing here, because the widget has no screen to show
     * progress or errors on; only onData stores anything.
     */
    @Override
    public void onError(NetworkException e) {
    }

    @Override
    public void setText(String str) {
    }

    @Override
    public void setIndex(int index) {
    }

    @Override
    public void setTitle(String text) {
    }

    @Override
    public boolean isEnabled() {
        // Reports false to whoever queries this listener.
        return false;
    }

    @Override
    public void setSelection(int row) {
    }

    @Override
    public void setMode(int mode) {
    }

    @Override
    public void reset() {
    }

    @Override
    public void onData(byte[] result) {
        // Saves the raw network result in "widgetentries" under the current widget, so a later
        // update within five minutes can reuse it; null results leave the cache as it is.
        if (result != null) {
            final RecordStoreCache rs = RecordStoreCache.open(new ContextHolder(this), "widgetentries");
            rs.put(String.valueOf(currentWidgetId), result);
        }
    }

    @Override
    public void onStatus(int statusCode, String text) {
    }



}
