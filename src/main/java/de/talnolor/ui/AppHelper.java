/*
 * Keeps the app's page navigation state in static fields shared by the UI tasks. stackByKey maps a
 * key to a Stack of BasePanel pages, currentKey picks the active stack, and currentScreen holds a
 * screen shown outside the stacks. Page changes (pushPage, replacePage, postMessage, showScreen)
 * are posted as Runnables to the activity's UI thread, so they take effect only when that thread
 * runs them. resolveLocation turns a type-98 location into a GPS-based location, either at once
 * from LocationTracker or later through a GpsPositionTask whose listeners report to the caller's
 * LocationPickListener. The remaining methods cover connectivity, database file placement, request
 * parameters, config flags, geocoding and share intents.
 */
package de.talnolor.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.google.android.maps.GeoPoint;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.rms.RecordStore;
import de.talnolor.android.rms.RecordStoreNotFoundException;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.livemap.MapScreen;
import de.talnolor.main.Talnolor;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationMenuScreen;
import de.talnolor.main.LocationPickListener;
import de.talnolor.main.RelationList;
import de.talnolor.main.ScreenProvider;
import de.talnolor.main.UrlBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

public class AppHelper
{
  /**
   * Maps a key string to a java.util.Stack of BasePanel pages. The stack under currentKey is the
   * active history, and its top is the page shown. getActivePage and QuitConfirmListener peek that
   * stack without a null check, so an entry for currentKey must exist before they run.
   */
  public static HashMap stackByKey = new HashMap();
  /**
   * SetStartScreenTask sets this field and PageSwitchTask clears it to null before it shows a
   * stack page. While it is non-null, getActivePage(false) returns its screen instead of the stack
   * top.
   */
  public static ScreenProvider currentScreen;
  public static String currentKey = null;
  /**
   * Dialog for the running GPS lookup. GpsPositionTask creates it, and GpsLocationListener
   * dismisses it and checks it for null before it delivers a result.
   */
  public static ProgressDialog progressDialog;

  /**
   * PageSwitchTask does the work. A null sKey makes it use currentKey as read when it runs, and
   * bIsNew decides whether the page is shown even when sKey is not the current key.
   */
  public static void pushPage(BasePanel oView, BasePanel newContext, String sKey, int iMode, boolean bIsNew)
  {
    TalnolorActivity.activity.runOnUiThread(new PageSwitchTask(sKey, oView, newContext, iMode, bIsNew));
  }

  public static void pushPageDefault(BasePanel oView, BasePanel newContext, int iMode)
  {
    pushPage(oView, newContext, null, iMode, true);
  }

  public static void pushPageWithKey(BasePanel oView, BasePanel newContext, String sKey, int iMode)
  {
    pushPage(oView, newContext, sKey, iMode, true);
  }

  /**
   * With bStart true, or while no standalone screen is set, returns the top of the current key's
   * stack; peek() throws EmptyStackException if that stack is empty.
   */
  public static BasePanel getActivePage(boolean bStart)
  {
    if ((bStart) || (currentScreen == null))
    {
      Stack pageStack = (Stack)stackByKey.get(currentKey);
      BasePanel showPage = (BasePanel)pageStack.peek();
      return showPage;
    }
    return currentScreen.getScreen();
  }

  // Type 98 is resolved to the current GPS position, either at once or through a progress dialog
  public static Location2 resolveLocation(Location2 loc, BasePanel pageContext, String requestKey, LocationPickListener callback, int requestCode)
  {
    Location2 newLocation = null;
    if (loc.getType() == 98)
    {
      // A type-98 location with a ref is not resolved and yields null, as does the asynchronous
      // path below.
      if (loc.getRef() == null)
      {
        // When getGpsStatus() returns 0, the EmptyArea page is pushed under requestKey with mode 7
        // instead of locating.
        if (EmptyArea.getGpsStatus() == 0)
        {
          EmptyArea emptyView = new EmptyArea(pageContext, callback, requestCode, false);
          pushPageWithKey(emptyView, pageContext, requestKey, 7);
          return null;
        }
        LocationTracker locator = LocationTracker.getInstance();
        // These limits are set before hasFreshFix is asked: 60000 ms for the age and 1000 for the
        // accuracy target.
        locator.setMaxAge(60000L);
        locator.setTargetAccuracy(1000);
        if (locator.hasFreshFix())
        {
          String address = reverseGeocode(locator.getLatitude(), locator.getLongitude());
          // The ref string carries the geocoded name as O and the integer coordinates as X
          // (longitude) and Y (latitude). reverseGeocode divides these by 1000000, so latitude
          // 52520000 becomes 52.52 degrees. The result is also stored in
          // LocationMenuScreen.gpsLocation, and the tracker is stopped.
          newLocation = new Location2(address, "A=16@O=" + address + "@X=" + locator.getLongitude() + "@Y=" + locator.getLatitude());
          newLocation.setX(locator.getLongitude());
          newLocation.setY(locator.getLatitude());
          newLocation.setType(3);
          newLocation.setExtra(loc.getExtra());
          newLocation.setSelected(true);
          LocationMenuScreen.gpsLocation = newLocation;
          locator.stop();
        }
        else
        {
          // No fresh fix, so this call returns null. The result arrives later through
          // callback.onLocationSelected with the same requestCode.
          GpsPositionTask gpsTask = new GpsPositionTask(pageContext, locator, requestKey, loc, callback, requestCode);
          TalnolorActivity.activity.runOnUiThread(gpsTask);
        }
      }
    }
    else {
      newLocation = loc;
    }
    return newLocation;
  }

  public static Location2 resolveLocationDefault(Location2 loc, BasePanel pageContext, LocationPickListener callback, int requestCode)
  {
    // Reads the stack key now, at call time, rather than when a task runs.
    return resolveLocation(loc, pageContext, getCurrentKey(), callback, requestCode);
  }

  /**
   * Posts a ViewStackSwitcher for sKey. PageSwitchTask uses this to move to the connection's key
   * when back is pressed with no page.
   */
  public static void postMessage(String sKey)
  {
    TalnolorActivity.activity.runOnUiThread(new ViewStackSwitcher(sKey));
  }

  /**
   * When called on the UI thread, as PageSwitchTask does, runOnUiThread runs the StackUpdater at
   * once, so the stack is already updated when the caller's next line runs.
   */
  public static void replacePage(BasePanel oOldView, BasePanel oNewActivity, String sKey, int iMode)
  {
    TalnolorActivity.activity.runOnUiThread(new StackUpdater(sKey, oNewActivity, oOldView, iMode));
  }

  /**
   * For each stack other than the current key's, cuts the stack at its first MapScreen or
   * MapViewHolder, dropping that page and every page above it. For example, [list, map, detail]
   * becomes [list]. Stacks without such a page stay as they are.
   */
  static void trimInactiveStacks()
  {
    Iterator iter = stackByKey.entrySet().iterator();
    while (iter.hasNext()) {
      Map.Entry entry = (Map.Entry)iter.next();
      Stack stack = (Stack)entry.getValue();
      if (!((String)entry.getKey()).equals(currentKey)) {
        for (int j = 0; j < stack.size(); j++) {
          BasePanel comp = (BasePanel)stack.elementAt(j);
          if ((comp instanceof MapScreen) || ((comp instanceof MapViewHolder))) {
            // setSize(j) drops element j and all elements above it, so the scan stops here.
            stack.setSize(j);
            break;
          }
        }
      }
    }
  }

  public static void showScreen(ScreenProvider oView) {
    TalnolorActivity.activity.runOnUiThread(new SetStartScreenTask(oView));
  }

  /**
   * Same as showScreen, so the screen still appears only when the UI thread runs the posted task.
   */
  public static void showScreenNow(ScreenProvider oView) {
    showScreen(oView);
  }

  public static ScreenProvider getCurrentScreen() {
    return currentScreen;
  }

  public static String getCurrentKey() {
    return currentKey;
  }

  public static boolean isOnline() {
    return isOnline(TalnolorActivity.activity);
  }

  /**
   * True if any network reports isConnected(). A null context or a null ConnectivityManager also
   * gives true, so callers proceed as if online.
   */
  public static boolean isOnline(Context context)
  {
    if (context != null) {
      ConnectivityManager cm = (ConnectivityManager)context.getSystemService("connectivity");

      if (cm != null)
      {
        boolean isConnected = false;
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
          if ((info != null) && (info.isConnected())) {
            isConnected = true;
          }
        }
        return isConnected;
      }return true;
    }
    return true;
  }

  public static boolean isTestMode()
  {
    return false;
  }

  // Moves the database and its journal between internal and external storage
  public static void migrateDatabase()
  {
    FileInputStream iis = null;
    FileOutputStream out = null;
    String v1Database = "talnolor_android.db";
    File v1DatabasePath = TalnolorActivity.activity.getDatabasePath(v1Database);
    File v1DatabasePathDirectory = v1DatabasePath.getParentFile();
    v1DatabasePathDirectory.mkdirs();
    // The journal name comes out as "talnolor_android.db-journal".
    File v1DatabaseJournalPath = new File(v1DatabasePathDirectory, "talnolor_android.db" + "-journal");
    File v2DatabasePath = null;
    File v2DatabaseJournalPath = null;

    // The external paths are built only when the storage state is "mounted". Otherwise they stay
    // null and only the internal file is checked.
    if (Environment.getExternalStorageState().equals("mounted"))
    {
      File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + "data" + File.separator + TalnolorActivity.activity.getPackageName() + File.separator + "files");
      directory.mkdirs();

      v2DatabasePath = new File(directory, v1Database);
      v2DatabaseJournalPath = new File(directory, "talnolor_android.db" + "-journal");
    }

    // This flag picks the direction of the move. With it true, an internal database moves to
    // external storage; with it false, an external one moves back in. isTestMode() returns false,
    // so only the inward move can be chosen.
    boolean sdCardAvailable = isTestMode();
    boolean v1DbExists = v1DatabasePath.exists();
    boolean v2DbExists = v2DatabasePath != null ? v2DatabasePath.exists() : false;
    File src = null;
    File dst = null;
    File srcJournal = null;
    File dstJournal = null;
    if ((v1DbExists) && (sdCardAvailable)) {
      src = v1DatabasePath;
      dst = v2DatabasePath;
      srcJournal = v1DatabaseJournalPath;
      dstJournal = v2DatabaseJournalPath;
    }
    if ((v2DbExists) && (!sdCardAvailable)) {
      src = v2DatabasePath;
      dst = v1DatabasePath;
      srcJournal = v2DatabaseJournalPath;
      dstJournal = v1DatabaseJournalPath;
    }

    byte[] buf = new byte[2048];
    int len;
    try
    {
      // Copies the source in 2048-byte chunks and deletes it only after the loop ends without an
      // IOException. When no move applies but the flag is set and no external file exists, an
      // empty external file is created instead.
      if ((src != null) && (dst != null) && (src.exists()))
      {
        if (!dst.exists())
          dst.createNewFile();
        iis = new FileInputStream(src);
        out = new FileOutputStream(dst);
        while ((len = iis.read(buf)) >= 0) {
          out.write(buf, 0, len);
        }
        src.delete();
      }
      else if ((sdCardAvailable) && (!v2DbExists))
      {
        v2DatabasePath.createNewFile();
      }
    } catch (IOException e) {
      // A failed copy deletes the partial destination, so the source remains the only copy.
      if (dst != null)
        try {
          dst.delete(); } catch (Exception ignored) {
        }
      // storeFile points at the external file only if that file was the source, which still holds
      // the data; otherwise it is null.
      RecordStore.storeFile = src == v2DatabasePath ? v2DatabasePath : null;
      return;
    }
    finally {
      if (iis != null)
        try {
          iis.close();
        } catch (Exception ignored) {
        }
      if (out != null)
        try {
          out.close();
        } catch (Exception ignored) {
        }
    }

    // The journal is moved the same way, after the database. A journal failure returns early and
    // leaves storeFile unchanged.
    if ((srcJournal != null) && (dstJournal != null) && (srcJournal.exists()))
      try
      {
        if (!dstJournal.exists())
          dstJournal.createNewFile();
        iis = new FileInputStream(srcJournal);
        out = new FileOutputStream(dstJournal);
        while ((len = iis.read(buf)) >= 0)
          out.write(buf, 0, len);
        srcJournal.delete();
      } catch (IOException e) {
        try {
          dstJournal.delete(); } catch (Exception ignored) {
        }
        return;
      } finally {
        if (iis != null)
          try {
            iis.close();
          } catch (Exception ignored) {
          }
        if (out != null)
          try {
            out.close();
          } catch (Exception ignored) {
          }
      }

    // Reached only when both steps succeed or are skipped: the external file if the flag is set,
    // otherwise null.
    RecordStore.storeFile = sdCardAvailable ? v2DatabasePath : null;
  }

  public static BasePanel consumeIntentPage(BasePanel oInputPanel)
  {
    // Whenever an intent is present, its resolved page replaces the input, even when resolveIntent
    // returned null, so the result can be null. Clearing the intent afterwards means a later call
    // keeps its input unless resolveIntent returns a page.
    TalnolorActivity.intentPending = true;
    BasePanel oOutputPanel = TalnolorActivity.resolveIntent();

    if ((oOutputPanel != null) || (TalnolorActivity.activity.getIntent() != null)) {
      oInputPanel = oOutputPanel;
    }
    TalnolorActivity.activity.setIntent(null);
    return oInputPanel;
  }

  public static void showMessageOnUi(String message, boolean bLongDuration)
  {
    TalnolorActivity.activity.runOnUiThread(new ToastRunnable(message, bLongDuration));
  }

  public static void addVersionInfo(ContextHolder cont, UrlBuilder query)
  {
    try
    {
      // androidversion takes the package's versionName, or an empty value if the package lookup
      // fails.
      PackageInfo packageInfo = cont.getContext().getPackageManager().getPackageInfo(cont.getContext().getPackageName(), 0);

      query.addParam("androidversion", packageInfo.versionName);
    } catch (PackageManager.NameNotFoundException e) {
      query.addParam("androidversion", "");
    }
    addDeviceInfo(query);
  }

  public static void addDeviceInfo(UrlBuilder query)
  {
    // Device parameters are added only when the microedition.platform system property is set.
    // clientSystem joins "Android" with the SDK level, for example Android8.
    if (System.getProperty("microedition.platform") != null) {
      query.addParam("htype", System.getProperty("microedition.platform"));
      query.addParam("hcount", String.valueOf(RelationList.getLastIndex()));
      if (Talnolor.config.containsKey("CLIENTLAYOUT")) {
        query.addParam("clientLayout", (String)Talnolor.config.get("CLIENTLAYOUT"));
      }

      query.addParam("clientType", "ANDROID");
      query.addParam("clientDevice", System.getProperty("microedition.platform"));
      query.addParam("clientSystem", "Android" + getSdkVersion());
    }
  }

  public static int getSdkVersion()
  {
    // Reads Build.VERSION.SDK_INT by reflection and, if that fails, parses the string field SDK.
    // When neither can be read it returns -1, which makes isPushEnabled and isMenuBarEnabled
    // false.
    int version = -1;
    try {
      Field buildVersionField = Build.VERSION.class.getField("SDK_INT");
      version = buildVersionField.getInt(null);
    }
    catch (Exception ignored)
    {
    }if (version == -1) {
      version = -1;
      try {
        Field buildVersionField = Build.VERSION.class.getField("SDK");
        version = Integer.parseInt((String)buildVersionField.get(null));
      }
      catch (Exception ignored)
      {
      }
    }
    return version;
  }

  public static boolean isPushEnabled()
  {
    // Requires SDK level 8 or higher and the ENABLE_PUSH config entry set to "1".
    return (getSdkVersion() >= 8) && (Talnolor.config.containsKey("ENABLE_PUSH")) && (Talnolor.config.get("ENABLE_PUSH").equals("1"));
  }

  /**
   * True on large and extra large screens (tablets), where the navigation is rebuilt when the
   * orientation changes.
   */
  public static boolean isTabletLayout()
  {
    // The masked size constants grow with screen size, so the >= comparison also accepts the extra
    // large size.
    int size = TalnolorActivity.activity.getResources().getConfiguration().screenLayout
        & Configuration.SCREENLAYOUT_SIZE_MASK;
    return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }

  public static boolean isMenuBarEnabled()
  {
    // Requires an active app instance, an SDK level above 3, a loaded config and ENABLE_MENU_BAR
    // set to "1".
    if ((Talnolor.instance.active) && (getSdkVersion() > 3) && (Talnolor.config != null)) {
      return (Talnolor.config.containsKey("ENABLE_MENU_BAR")) && (Talnolor.config.get("ENABLE_MENU_BAR").equals("1"));
    }
    return false;
  }

  public static void dismissProgressDialog() {
    if ((progressDialog != null) && (progressDialog.isShowing())) {
      // cancel() rather than dismiss() so the cancel listener runs. For the GPS dialog that
      // listener is GpsTaskCancelListener, which stops the tracker and re-pushes the page.
      progressDialog.cancel();
    }
  }

  public static GeoPoint toGeoPoint(Location2 oLoc) {
    // GeoPoint takes latitude then longitude in microdegrees, so Y comes first.
    return new GeoPoint(oLoc.getY(), oLoc.getX());
  }

  public static String reverseGeocode(int latitude, int longitude) {
    TalnolorDateTime oDate = new TalnolorDateTime();
    // The fallback label is the ORTUNG text plus the current weekday, date and time. It is
    // returned when the lookup throws, which includes an empty result list. Once a result is read,
    // the label is replaced by "street number, town", which can be empty if the address has none
    // of these parts.
    String address = Localizer.getText("ORTUNG") + " " + Localizer.formatDateWeekday(oDate) + " " + Localizer.formatTime(oDate);
    try {
      Geocoder coder = new Geocoder(Talnolor.activity);
      List resultList = coder.getFromLocation(latitude / 1000000.0D, longitude / 1000000.0D, 1);
      Address resultAddr = (Address)resultList.get(0);
      address = "";
      if (resultAddr.getThoroughfare() != null)
        address = address + resultAddr.getThoroughfare();
      if (resultAddr.getSubThoroughfare() != null) {
        if (address.length() > 0) {
          address = address + " ";
        }
        address = address + resultAddr.getSubThoroughfare();
      }
      if (resultAddr.getLocality() != null) {
        if (address.length() > 0) {
          address = address + ", ";
        }
        address = address + resultAddr.getLocality();
      }
    } catch (Exception ignored) {
    }
    return address;
  }

  public static void dispatchCommand(Choice view, MultiImage command)
  {
    view.select(command);
  }

  public static RecordStore openDatabase(ContextHolder context, String database, boolean bCreate)
    throws RecordStoreNotFoundException
  {
    return RecordStore.open(context.getContext(), database, bCreate);
  }

  public static void shareText(String subject, String content)
  {
    Intent sendIntent = new Intent("android.intent.action.SEND");
    sendIntent.setType("text/plain");
    sendIntent.putExtra("android.intent.extra.SUBJECT", subject);
    sendIntent.putExtra("android.intent.extra.TEXT", content);
    TalnolorActivity.activity.startActivity(sendIntent);
  }

  public static void sendSms(String body)
  {
    Uri smsUri = Uri.parse("smsto:");
    Intent smsIntent = new Intent("android.intent.action.SENDTO", smsUri);
    smsIntent.putExtra("sms_body", body);
    TalnolorActivity.activity.startActivity(smsIntent);
  }
}
