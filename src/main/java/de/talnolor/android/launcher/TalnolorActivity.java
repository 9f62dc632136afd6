/*
 * Base Android activity for the app. It runs the lifecycle, sends key, trackball, menu and
 * configuration events to the Navigator's current page, and turns incoming intents into pages.
 * onStart stores the running instance in the static activity field, shutting down any older
 * instance, and then calls the subclass hook. onResume, while intentPending is set, calls
 * resolveIntent, which sorts geo, maps, shortcut, widget, push and request-extra intents into
 * parsing helpers and returns a page to push. The static helpers (resolveIntent,
 * runOnUiThreadBlocking, openDirections, isDebuggable) all read that static field, so they need an
 * instance that has gone through onStart.
 */
package de.talnolor.android.launcher;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.maps.MapActivity;

import de.talnolor.android.ActivityResultListener;
import de.talnolor.android.DeepLinkParser;
import de.talnolor.android.OrientationSensor;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Navigator;
import de.talnolor.android.ui.ViewScreen;
import de.talnolor.android.jerusalem.R;
import de.talnolor.android.livemap.LiveMapLoader;
import de.talnolor.main.ConnectionRequestScreen;
import de.talnolor.main.DepartureRequestForm;
import de.talnolor.main.FavoritesMenu;
import de.talnolor.main.Talnolor;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.Location2;
import de.talnolor.main.PushSubscriptionsScreen;
import de.talnolor.main.StationStore;
import de.talnolor.main.StringUtils;
import de.talnolor.main.TripRequest;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Constants;
import de.talnolor.ui.HomeScreen;
import de.talnolor.ui.InputPage;
import de.talnolor.ui.LocationTracker;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.StartScreen;
import de.talnolor.ui.WebBugTracker;

import java.util.Locale;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

abstract public class TalnolorActivity extends MapActivity {
    /**
     * Latest instance to pass through onStart; the static helpers below read it, so it must be set
     * before they run.
     */
    public static Activity activity = null;
    /**
     * When true, onResume hands the current intent to resolveIntent; onDestroy clears it.
     */
    public static boolean intentPending = false;

    /**
     * Set in onStart and onResume, and cleared in onPause and onStop, so other threads can see
     * whether the activity is in the foreground.
     */
    public volatile boolean started = false;
    /**
     * Set by onConfigurationChanged when the locale differs; onStart then shows StartScreen
     * instead of onStartApp, and onResume clears the flag again.
     */
    private volatile boolean localeChanged = false;
    public boolean active = true;
    private Navigator controller = null;
    private Locale locale;
    private int orientation;

    // ------------------------------------------------
    // Construction
    // ------------------------------------------------

    public Navigator getController() {
        // Created lazily on first request, so every later caller shares one Navigator per
        // instance.
        if (controller == null) {
            // first time through.  create me!
            controller = new Navigator();
        }
        return controller;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before any content view is set, so this happens right
        // after super.onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setProgressBarIndeterminate(true);


        // These microedition.* properties are filled for code that reads them through
        // System.getProperty; keepAlive=false turns off persistent HTTP connections for the JDK
        // URL stack.
        System.setProperty("microedition.platform", android.os.Build.MODEL);
        System.setProperty("microedition.pim.version", "1.0");
        System.setProperty("microedition.configuration", "1.1");
        System.setProperty("http.keepAlive", "false");
        // The starting locale and orientation are kept so onConfigurationChanged can tell a
        // language switch from a rotation.
        locale = getResources().getConfiguration().locale;
        orientation = getResources().getConfiguration().orientation;
    }

    /**
     * Reads the static activity's intent and returns a page to show, or null. It also clears or
     * removes the intent's data, action or extras so that a later resume does not handle the same
     * intent twice. A null intent or a null action gives null at once.
     */
    public static BasePanel resolveIntent() {
        BasePanel nextScreen = null;
        Intent data = activity.getIntent();
        if (data == null || data.getAction() == null) {
            return null;
        }

        String action = data.getAction();
        Uri uri = data.getData();
        if (uri != null) {
            // geo: URIs and maps.google.com links are parsed locally, and their data is cleared
            // afterwards; any other URI goes to DeepLinkParser, and its data is left in place.
            if (uri.getScheme().equals("geo")) {
                nextScreen = resolveGeoIntent(data);
                data.setData(null);
            } else if (uri.getHost().equals("maps.google.com")) {
                nextScreen = resolveMapsIntent(data);
                data.setData(null);
            } else {
                nextScreen = DeepLinkParser.parseUri(data.getData());
            }
        } else if (Intent.ACTION_CREATE_SHORTCUT.equals(action)) {
            // The result is set to cancelled first, so leaving the favorites menu without a choice
            // returns a cancelled shortcut request.
            Talnolor.instance.active = false;
            data.setAction(null);
            activity.setResult(RESULT_CANCELED);
            FavoritesMenu screen = new FavoritesMenu(-1, 2, null);
            nextScreen = screen;
        } else if (AppWidgetManager.ACTION_APPWIDGET_CONFIGURE.equals(action)) {
            Talnolor.instance.active = false;
            Bundle extras = data.getExtras();
            int appWidgetId = 0;
            if (extras != null) {
                // A missing id falls back to INVALID_APPWIDGET_ID; the id is put into the
                // cancelled result so the host can drop the widget if configuration is abandoned.
                appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            Intent result = new Intent();
            result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            activity.setResult(RESULT_CANCELED, result);
            data.setAction(null);
            // Below SDK 7 the favorites menu gets no callback; from SDK 7 on, WidgetConfigCallback
            // receives the chosen request and finishes the activity.
            if (AppHelper.getSdkVersion() < 7) {
                FavoritesMenu screen = new FavoritesMenu(-2, 2, null, null);
                nextScreen = screen;
            } else {
                Bundle extras1 = data.getExtras();
                WidgetConfigCallback callback = new WidgetConfigCallback(extras1);

                FavoritesMenu screen = new FavoritesMenu(-2, 2, null, callback);
                nextScreen = screen;
            }
        } else if ("de.talnolor.android.PUSH_NOTIFICATION".equals(action)) {
            String sid = data.getStringExtra("sid");
            Log.i("Talnolor Push", "subscription_id=" + sid +" messageCount=" + data.getStringExtra("messagenr"));
            Log.i("Talnolor Push", "start=" + data.getStringExtra("origin") +  "ziel=" + data.getStringExtra("destination"));

            PushSubscriptionsScreen screen = new PushSubscriptionsScreen(null);
            screen.refresh(sid);
            nextScreen = screen;
        } else {
            Bundle extras = data.getExtras();
            if (extras != null) {
                // source 2 builds a connection form and source 1 builds a departure form; any
                // other value leaves screen null.
                int source = extras.getInt("de.talnolor.android.source");
                String val = extras.getString("de.talnolor.android.requestdata");
                if (val != null) {
                    TripRequest request = new TripRequest(StringUtils.encodeText(val));
                    // The time extra defaults to true, so without it the request is reset to the
                    // current time.
                    if (data.getBooleanExtra("de.talnolor.android.time", true)) {
                        request.setRequestTime(new TalnolorDateTime());
                    }
                    // With search set, the form replaces the current page and the trip is opened
                    // here; nextScreen then stays null, so onResume pushes nothing more.
                    boolean search = data.getBooleanExtra("de.talnolor.android.search", false);
                    InputPage screen = null;
                    if (source == 2) {
                        screen = new ConnectionRequestScreen();
                        ((ConnectionRequestScreen) screen).applyConnection(request);
                        if (search) {
                            AppHelper.replacePage(screen, null, "connection", 12);
                            Talnolor.openTrip(request, screen);
                        }
                    } else if (source == 1) {
                        screen = new DepartureRequestForm(null);
                        ((DepartureRequestForm) screen).applyRequest(request);
                        ((DepartureRequestForm) screen).setJourneyFilter(request.getRequestTime());
                        if (search) {
                            AppHelper.replacePage(screen, null, "departure", 12);
                            Talnolor.openTrip(request, screen);
                        }
                    }

                    // The request extras are removed so that a later onResume with the same intent
                    // falls into the no-extras branch.
                    data.removeExtra("de.talnolor.android.source");
                    data.removeExtra("de.talnolor.android.requestdata");
                    data.removeExtra("de.talnolor.android.time");
                    data.removeExtra("de.talnolor.android.search");

                    if (!search) {
                        nextScreen = screen;
                    }
                } else {
                    // no request data, no actions
                    activity.setIntent(null);
                }
            } else {
                // no extras, no actions
                activity.setIntent(null);
            }
        }

        return nextScreen;
    }

    /**
     * Turns a maps address parameter into a location. If it holds a lat,lon pair, optionally
     * followed by a name in brackets, the result is a coordinate location that is stored as a
     * position; otherwise any non-blank text becomes a named location. Null or blank input gives
     * null, and so does a number that Float cannot parse.
     */
    private static Location2 parsePoint(String input, String defaultName) {
        String addrRegex = "(\\s*" + Pattern.quote("(") + "(.*)"
                + Pattern.quote(")") + ")?";
        // The groups are: 1 the latitude, 6 the separator, 7 the longitude, 12 the optional
        // bracket part, and 13 the name inside it. For example, "52.5,13.25(Zoo)" gives group 1
        // "52.5", group 7 "13.25" and group 13 "Zoo".
        String pointRegex = "((-)?(\\d){1,10}(\\.)?(\\d){0,10})(\\s*,\\s*)"
                + "((-)?(\\d){1,10}(\\.)?(\\d){0,10})" + addrRegex;
        Pattern p = Pattern.compile(pointRegex);

        Location2 loc = null;
        if (input != null) {
            Matcher m = p.matcher(input);

            // try to parse as coordinate pair
            if (!m.find() || m.group(1) == null || m.group(7) == null) {
                if (input.trim().length() > 0) {
                    String encoded = input.replace('+', ' ');
                    loc = new Location2(encoded);
                }
            } else {
                float f_lat = 0;
                float f_lon = 0;
                int i_lat = 0;
                int i_lon = 0;
                String name = null;
                try {
                    f_lat = Float.valueOf(m.group(1)).floatValue();
                    f_lon = Float.valueOf(m.group(7)).floatValue();
                    // Degrees are scaled to integer millionths: 52.5 becomes 52500000 and 13.25
                    // becomes 13250000.
                    i_lat = (int) (f_lat * 1E06);
                    i_lon = (int) (f_lon * 1E06);

                    TalnolorDateTime time = new TalnolorDateTime();
                    if (m.group(13) != null && m.group(13).trim().length() > 0) {
                        name = m.group(13);
                        //gmaps on android converts spaces into plus signs :(
                        name = name.replace('+', ' ');
                        // A name that StationStore knows, and whose type is not 3, is returned as
                        // the stored station; its coordinates are then not applied.
                        loc = StationStore.findStation(name);

                        if ((loc == null) || (loc.getType() == 3)) {
                            // unknown names and positions get the default name and the current time appended
                            name = name + defaultName + " " + Localizer.formatDateWeekday(time)
                                    + " " + Localizer.formatTime(time);
                        } else {
                            return loc;
                        }
                    }

                    if (name == null) {
                        name = defaultName + " " + Localizer.formatDateWeekday(time) + " "
                                + Localizer.formatTime(time);
                    }

                    // coordinate-based location id
                    String encoded = String.format("A=16@O=%s@X=%d@Y=%d", name, i_lon, i_lat);
                    loc = new Location2(name, encoded);
                } catch (NumberFormatException nfe) {
                    return null;
                }

                try {
                    loc.setX(i_lon);
                    loc.setY(i_lat);
                    loc.setType(3);
                    loc.setSelected(true);

                    // Abspeichern als Position
                    StationStore.saveStation(loc);
                } catch (NumberFormatException e) {
                }
            }
        }

        return loc;
    }

    /**
     * Builds a connection form from a maps.google.com link. saddr gives the start and daddr the
     * target; the q parameter is used as the target name when daddr gives nothing. Without any
     * target it returns null.
     */
    private static BasePanel resolveMapsIntent(Intent data) {
        Uri r = data.getData();

        String saddr = r.getQueryParameter("saddr");
        String daddr = r.getQueryParameter("daddr");

        Location2 sloc = parsePoint(saddr, Localizer.getText("NAVIGATION_START"));
        if (sloc == null) {
            // A missing or unparsable start becomes an empty location of type 98.
            sloc = new Location2();
            sloc.setType(98);
        }
        Location2 tloc = parsePoint(daddr, Localizer.getText("NAVIGATION_TARGET"));
        if (tloc == null) {
            String query = r.getQueryParameter("q");
            if (query != null) {
                //gmaps on android converts spaces into plus signs :(
                query = query.replace('+', ' ');
                tloc = new Location2(query);
            }
        }

        BasePanel nextScreen = null;
        if (tloc != null) {
            ConnectionRequestScreen screen = new ConnectionRequestScreen();
            // The field codes 1, 7 and 2 are passed to the form as given: start, then null, then
            // target.
            screen.onLocationSelected(sloc, 1);
            screen.onLocationSelected(null, 7);
            screen.onLocationSelected(tloc, 2);

            screen.setDepartureTime(new TalnolorDateTime());
            nextScreen = screen;
        }

        return nextScreen;
    }

    /**
     * Builds a connection form from a geo: URI with an empty type-98 start. The regex groups
     * follow parsePoint's layout for 1 to 11; group 13 is q or z and group 14 its value. For
     * example, "52.5,13.25?q=Zoo" gives a target named "Zoo".
     */
    private static BasePanel resolveGeoIntent(Intent data) {
        String cooRegex = "((-)?(\\d){1,10}(\\.)?(\\d){0,10})";
        String sepRegex = "(\\s*,\\s*)";
        String regex = cooRegex + sepRegex + cooRegex + "(\\?([qz])=(.*))?";
        Pattern p = Pattern.compile(regex);

        Uri r = data.getData();
        System.out.println(r.toString());
        // The scheme-specific part is everything after "geo:", including the query part.
        String coordinates = r.getSchemeSpecificPart();

        Location2 tloc = null;
        Matcher m = p.matcher(coordinates);
        if (!m.find() || m.group(1) == null || m.group(7) == null) {
            tloc = null;
        } else {
            float f_lon = 0;
            float f_lat = 0;
            int i_lon = 0;
            int i_lat = 0;
            String name = null;
            try {
                f_lat = Float.valueOf(m.group(1)).floatValue();
                f_lon = Float.valueOf(m.group(7)).floatValue();
                i_lat = (int) (f_lat * 1E06);
                i_lon = (int) (f_lon * 1E06);

                // With ?q= the query text alone names the target and the coordinates are not used;
                // with ?z= or no query, an unnamed coordinate target is built.
                if (m.group(13) != null && m.group(13).equals("q")) {
                    name = m.group(14);
                    // this is a named location

                    if (name != null) {
                        //gmaps on android converts spaces into plus signs :(
                        name = name.replace('+', ' ');
                        tloc = new Location2(name);
                    } else {
                        tloc = null;
                    }
                } else {
                    // this is an unnamed location
                    TalnolorDateTime time = new TalnolorDateTime();
                    name = Localizer.getText("NAVIGATION_TARGET") + " " + Localizer.formatDateWeekday(time) + " "
                            + Localizer.formatTime(time);

                    // coordinate-based location id
                    String id = String.format("A=16@O=%s@X=%d@Y=%d", name, i_lon, i_lat);
                    tloc = new Location2(name, id);
                    tloc.setX(i_lon);
                    tloc.setY(i_lat);
                    tloc.setType(3);
                    tloc.setSelected(true);
                    // Saved as a position, as parsePoint does: the form finds its field's point by name
                    StationStore.saveStation(tloc);
                }
            } catch (NumberFormatException nfe) {
            }
        }

        BasePanel nextScreen = null;
        if (tloc != null) {
            ConnectionRequestScreen screen = new ConnectionRequestScreen();
            Location2 sloc = new Location2();
            sloc.setType(98);
            screen.onLocationSelected(sloc, 1);
            screen.onLocationSelected(null, 7);
            screen.onLocationSelected(tloc, 2);

            screen.setDepartureTime(new TalnolorDateTime());
            nextScreen = screen;
        }

        return nextScreen;
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // The new intent replaces the stored one, because resolveIntent reads activity.getIntent()
        // and not the argument.
        setIntent(newIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        started = true;
        // Only one instance stays live: an older started instance is shut down and finished before
        // this one becomes the static activity.
        if (activity != null && activity != this) {
            ((TalnolorActivity) activity).shutdown();
        }
        activity = this;

        // activity is set before Constants.init and onStartApp, so code they call can already use
        // the static helpers.
        Constants.init(this);

        if (localeChanged) {
            AppHelper.pushPageWithKey(new StartScreen(), null, "start", 12);
        } else {
            try {
                // Any exception from the subclass start hook is swallowed, and the lifecycle goes
                // on.
                onStartApp();
            } catch (Exception e) {
            }
        }
    }

    protected abstract void onStartApp();

    @Override
    protected void onResume() {
        super.onResume();
        started = true;

        if (intentPending) {
            BasePanel intentScreen = resolveIntent();
            if (intentScreen != null) {
                // The page key is picked by page type; any other page type uses "intent".
                if (intentScreen instanceof DepartureRequestForm) {
                    AppHelper.pushPageWithKey(intentScreen, null, "departure", 12);
                } else if (intentScreen instanceof ConnectionRequestScreen) {
                    AppHelper.pushPageWithKey(intentScreen, null, "connection", 12);
                } else if (intentScreen instanceof PushSubscriptionsScreen) {
                    AppHelper.pushPageWithKey(intentScreen, null, "push", 12);
                } else if (intentScreen instanceof HomeScreen) {
                    AppHelper.pushPageWithKey(intentScreen, null, "home", 12);
                } else {
                    AppHelper.pushPageWithKey(intentScreen, null, "intent", 12);
                }
                // After a page has been pushed, the intent is dropped and the method returns, so
                // the current-page resume and the pending UI task below are skipped.
                Talnolor.activity.setIntent(null);
                return;
            }
        }

        if (localeChanged) {
            localeChanged = false;
        } else {
            // Unless a locale change has just reset the UI, the current page is resumed and any
            // task queued on the Navigator is run.
            BasePanel active = Navigator.forActivity(this).getCurrentPage();
            if (active != null && active instanceof BasePanel) {
                active.resume();
            }
            Navigator.forActivity(this).runPendingTaskOnUi();
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        started = false;

        BasePanel active = Navigator.forActivity(this).getCurrentPage();
        // Only ViewScreen pages take a pause call; other page types are left as they are.
        if (active != null && active instanceof ViewScreen) {
            ((ViewScreen) active).pause();
        }
        onPauseApp();

        // The orientation sensor is stopped on every pause; nothing in this class starts it again
        // on resume.
        OrientationSensor.getInstance().stopListening();
    }

    protected abstract void onPauseApp();

    @Override
    protected void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    protected void onDestroy() {
        intentPending = false;
        try {
            if (false) throw new StopException();
            // The navigator is first set to show no page, and only then is the subclass shutdown
            // hook called.
            Navigator.forActivity(this).showPage((BasePanel) null);
            onShutdown(true);
        } catch (StopException e) {
        }
        super.onDestroy();
    }

    /**
     * Releases shared services (location tracking, live map, the Navigator instance and, when
     * configured, web-bug tracking) and then finishes the activity unless it is already finishing.
     * onStart calls it on a replaced instance.
     */
    public final void shutdown() {
        active = true;
        LocationTracker.reset();
        LiveMapLoader.release();
        Navigator.clearInstance();

        // Tracking is stopped only when config WEBBUG_USE_GA is exactly "1".
        if (Talnolor.config.containsKey("WEBBUG_USE_GA") && Talnolor.config.get("WEBBUG_USE_GA").equals("1")) {
            WebBugTracker.stopTracking();
        }

        if (!isFinishing()) {
            finish();
        }
    }

    public final void resetState() {
    }

    protected abstract void onShutdown(boolean b);

    /**
     * Maps the two MIDlet keys to the package version name and the application label. Any other
     * name, or a failed package lookup, gives "".
     */
    public final String getManifestValue(String name) {
        String res = "";
        try {
            if ("MIDlet-Version".equals(name)) {
                res = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } else if ("MIDlet-Name".equals(name)) {
                PackageManager pm = getPackageManager();
                res = pm.getApplicationLabel(pm.getApplicationInfo(getPackageName(), 0)).toString();
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return res;
    }

    /**
     * Only URLs starting with "http" are sent to a viewer intent; the method returns false in
     * every case.
     */
    public final boolean openUrl(String url) {
        if (url.startsWith("http")) {
            Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(myIntent);
        }
        return false;
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    public static void noop() {
        // empty
    }

    // runs the task on the UI thread and waits up to 4 seconds for it to finish
    public static void runOnUiThreadBlocking(Runnable runnable) {
        // On the main thread the task runs directly, because waiting there would block the very
        // thread that must run the posted task.
        if (isMainThread()) {
            runnable.run();
        } else {
            RunOnUiTask _runnable = new RunOnUiTask(runnable);
            // The lock is taken before posting. RunOnUiTask.run can then only reach notify after
            // wait has released the monitor, so the wake-up cannot be missed. On timeout or
            // interrupt the method returns even if the task has not finished.
            synchronized (_runnable) {
                activity.runOnUiThread(_runnable);
                try {
                    _runnable.wait(4000);
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    public static boolean isDebuggable() {
        PackageManager pm = activity.getPackageManager();
        ApplicationInfo ai;
        try {
            ai = pm.getApplicationInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        // The result is true only when the FLAG_DEBUGGABLE bit is set; a failed lookup gives
        // false.
        return (((ai.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE)) ? true : false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (Navigator.forActivity(this).getCurrentPage() != null) {
            return Navigator.forActivity(this).getCurrentPage().onMenuItemSelected(item);
        } else {
            return false;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (Navigator.forActivity(this).getCurrentPage() != null) {
            Navigator.forActivity(this).getCurrentPage().populateMenu(menu);
        }
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is tracked only for tablet layouts; on other layouts the stored orientation
        // keeps its old value.
        if (newConfig.locale.equals(locale)) {
            if (newConfig.orientation != orientation && AppHelper.isTabletLayout()) {
                orientation = newConfig.orientation;
                // recreate navigation for the new orientation
                if (Navigator.forActivity(this).contentView != null) {
                    ((ViewGroup)Navigator.forActivity(this).contentView.findViewById(R.id.content_field)).removeAllViews();
                }
                Navigator.forActivity(this).contentView = null;
                Navigator.forActivity(this).navBarInitialized = false;
                Navigator.forActivity(this).updateTabs();
                if (AppHelper.getCurrentScreen() != null) {
                    AppHelper.showScreen(AppHelper.getCurrentScreen());
                } else {
                    AppHelper.pushPageDefault(AppHelper.getActivePage(false), null, 9);
                }
            }
            if (Navigator.forActivity(this).getCurrentPage() != null) {
                Navigator.forActivity(this).getCurrentPage().setConfiguration(newConfig);
            }
        } else {
            // A new locale loads the localized texts again, and sets the flag so the next onStart
            // shows StartScreen.
            locale = newConfig.locale;
            localeChanged = true;
            Localizer.loadDefaultLocale();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        BasePanel panel = Navigator.forActivity(this).getCurrentPage();
        if (panel != null) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                // Back is consumed only when the page's activateSelected returns true; otherwise
                // the page sees the key and the default back handling still runs.
                if (panel.activateSelected()) {
                    return true;
                }
            }
            // The phase code tells pages the event kind: 0 for key down, 1 for key multiple, 2 for
            // key up.
            panel.dispatchPhase(keyCode, 0);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        BasePanel panel = Navigator.forActivity(this).getCurrentPage();
        if (panel != null) {
            panel.dispatchPhase(keyCode, 1);
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        BasePanel panel = Navigator.forActivity(this).getCurrentPage();
        if (panel != null) {
            panel.dispatchPhase(keyCode, 2);
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onTrackballEvent(MotionEvent motionEvent) {
        BasePanel panel = Navigator.forActivity(this).getCurrentPage();
        if (panel != null) {
            panel.touch(motionEvent);
        }
        return super.onTrackballEvent(motionEvent);
    }

    /**
     * Formats a location for a maps URL. Null gives "", and type 2 gives just the name. Any other
     * type gives "lat,lon(name)", where the coordinates are left out if either is 0 and the
     * bracket part is left out for a blank name. For example, Y=52500000, X=13250000 and name "Zoo
     * (Ost)" give "52.5,13.25(Zoo  Ost )".
     */
    private static String describePoint(Location2 location) {
        if (location == null) {
            return "";
        } else if (location.getType() == 2) {
            return location.getName();
        } else {
            StringBuilder sb = new StringBuilder();
            if (location.getX() != 0 && location.getY() != 0) {
                sb.append(location.getY() / 1E06);
                sb.append(",");
                sb.append(location.getX() / 1E06);
            }
            if (location.getName() != null && location.getName().trim().length() > 0) {
                sb.append("(");
                // Brackets inside the name become spaces, so the output holds one bracket part and
                // parsePoint can read it back.
                sb.append(location.getName().replace("(", " ").replace(")", " "));
                sb.append(")");
            }
            return sb.toString();
        }
    }

    /**
     * Stores both endpoints as selected stations and opens a maps directions URL; walk adds
     * dirflg=w. walk is unboxed, so it must not be null.
     */
    public static void openDirections(Location2 start, Location2 destination, Boolean walk) {
        if (start != null) {
            start.setSelected(true);
            StationStore.saveStation(start);
        }

        if (destination != null) {
            destination.setSelected(true);
            StationStore.saveStation(destination);
        }

        Uri uri = android.net.Uri.parse(String.format("http://maps.google.com/maps?f=d&saddr=%s&daddr=%s%s", Uri.encode(describePoint(start)),
                Uri.encode(describePoint(destination)), walk.booleanValue() ? "&dirflg=w" : ""));
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, uri);
        activity.startActivity(intent);

    }

    /**
     * Created on the first addResultListener call; until then, results go to no listener.
     */
    private Vector resultListeners;

    // method called when a sub activity has answered
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultListeners == null) {
            return;
        }
        // Each registered listener gets every result, in the order it was added, whatever the
        // request code.
        for (int i = 0; i < resultListeners.size(); i++) {
            ((ActivityResultListener) resultListeners.elementAt(i)).onActivityResult(requestCode, resultCode, data);
        }
    }

    public void addResultListener(ActivityResultListener l) {
        if (resultListeners == null) {
            resultListeners = new Vector();
        }
        resultListeners.add(l);
    }

    public void removeResultListener(ActivityResultListener l) {
        if (resultListeners != null) {
            resultListeners.remove(l);
        }
    }

}
