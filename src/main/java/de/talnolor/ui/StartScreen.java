/*
 * Start and loading screen that launches the app's startup or a trip request. When the screen
 * resumes, it queues itself once with the Navigator as a pending task. Its run method then re-runs
 * itself on a new thread, and that second call either starts the app or shows the trip, unless
 * autoStart skips the extra thread. setProgress drives the progress bar while that work runs.
 * onRefresh reacts to the outcome of a version update (callback 0) or a data update (callback 1).
 */
package de.talnolor.ui;

import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talnolor.android.io.ConnectionException;
import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.BitmapHolder;
import de.talnolor.android.ui.Navigator;
import de.talnolor.android.ui.TextStyle;
import de.talnolor.android.ui.ViewScreen;
import de.talnolor.main.ConnectionRequest;
import de.talnolor.main.Talnolor;
import de.talnolor.main.RefreshListener;
import de.talnolor.main.TripRequest;
import de.talnolor.main.UrlBuilder;

public final class StartScreen extends ViewScreen
                               implements RefreshListener, Runnable
{
   /* Private member fields */
   private BitmapHolder primaryAction = null;
   private BitmapHolder secondaryAction = null;

   private boolean loading = false;

   int startCount = 0;
   int errorCount = 0;

   private final int paddingDp = 86;
   private final int maxHeight = 275;
   private final boolean cancelable = false;

   private View view = null;
   private int progress;
   private ProgressBar progressBar = null;
   private volatile boolean running = false;
   private boolean autoStart = false;
   private int resourceId;

   private TripRequest query;
   private BasePanel parent;

    public StartScreen(TripRequest q, BasePanel p)
    {
        // resourceId is the default text style's size plus one.
        resourceId = TextStyle.create(
                TextStyle.createDefault().getFamily(),
                0,
                0).getTextSize() + 1;

        query = q;
        parent = p;

        // Without a query, this shows the startup layout; with one, it shows the loading layout
        // with the localized wait message.
        if (query == null) {
            view = TalnolorActivity.activity.getLayoutInflater().inflate(R.layout.talnolor_start, null);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_start);
        } else {
            view = TalnolorActivity.activity.getLayoutInflater().inflate(R.layout.talnolor_load, null);
            progressBar = (ProgressBar) view.findViewById(R.id.progress_load);
            TextView loadText = (TextView) view.findViewById(R.id.text_load);
            loadText.setText(Localizer.getText("AW_MOMENT"));
        }
    }
    
   /**
    * Constructor for autostart
    */
   public StartScreen(TripRequest _query, BasePanel _parent, boolean _autoStart)
   {
      super();

      this.query = _query;
      this.parent = _parent;
      this.autoStart = _autoStart;
   }
   
   public StartScreen()
   {
      // A start screen with neither query nor parent, so run always ends in Talnolor.startup.
      this(null, null);
   }
   
   @Override
   public void onResume()
   {
      this.progress = 0;
      super.onResume();
      // running is only ever set to true, so each instance queues itself with the Navigator at
      // most once, however often it resumes.
      synchronized (this)
      {
         if (running == false)
         {
            this.running = true;
            Navigator.forActivity(Talnolor.instance).setPendingTask(this);
         }
      }
   }


   /*--------------------------------------------------------------------------
    * Startet die App, beim ersten Aufruf in einem eigenen Thread
    *------------------------------------------------------------------------*/
   @Override
   public void run()
   {
      // Autostart => App direkt starten
      if (autoStart == true)
      {
         // Autostart runs the trip request directly on the calling thread, with no second thread.
         Talnolor.showTrip(this, this.query, this.parent);
      }
      // Erster Aufruf => in eigenem Thread erneut ausführen
      else if (this.loading == false)
      {
         // loading is set before the thread starts, so the thread's call of run takes the last
         // branch. For example, the first call with loading false sets it true and spawns the
         // thread; that thread sees true, resets it and starts the app.
         this.loading = true;
         new Thread(this).start();
      }
      // Aufruf im Thread => App starten
      else
      {
         this.loading = false;
         // A trip is shown only when both query and parent are set; otherwise the full startup
         // runs.
         if (this.query != null && this.parent != null)
         {
            Talnolor.showTrip(this, this.query, this.parent);
         }
         else
         {
            Talnolor.startup(this);
         }
      }
   }
   
   
   /**
    * The start screen offers no way to cancel, so this stays false and startup runs to its end.
    */
   public boolean isCancelled()
   {
      return cancelable;
   }


   /*--------------------------------------------------------------------------
    * Setzt den Wert der Fortschrittsanzeige
    *------------------------------------------------------------------------*/
   public void setProgress(int percent)
   {
      // The value is stored even without a progress bar, and onResume resets it to 0.
      this.progress = percent;
      if (progressBar!=null)
         progressBar.setProgress(percent);
   }
    
   
   /*--------------------------------------------------------------------------
    * Aktionen, die nach der Aktualisierung ausgeführt werden sollen
    *------------------------------------------------------------------------*/
   @Override
   public void onRefresh(boolean ok, int refreshCallBack)
   {
      // Prüfe ausgeführte Aktion
      if (ok == true)
      {
         // Callback 0 after a successful version update opens the update URL with language keys
         // appended, clears the asked version and shuts the app down. Callback values other than 0
         // and 1 are ignored in both branches.
         if (refreshCallBack == 0)
         {
            // Versions Update wurde erfolgreich durchgeführt => TALNOLOR neu starten
            try
            {
               // A ConnectionException is ignored. The update version is cleared and the app restarts
               // either way.
               String url = (String)Talnolor.config.get("UPDATE_URL");
               url = UrlBuilder.appendLanguageKeys(url);
               Talnolor.tryOpenUrl(url);
            } catch (ConnectionException e)	{ }
            Talnolor.setUpdateVersionAsked("");
            // Runs even when opening the URL failed, because the ConnectionException is swallowed
            // just above.
            Talnolor.instance.shutdownApp();
         }
         else if (refreshCallBack == 1)
         {
            // Dataupdate ausgeführt
            AppHelper.pushPageWithKey(new StartScreen(query, this.parent), null, "start", 12);
         }
      }
      else
      {
         if (refreshCallBack == 0)
         {
            // Neue Version konnte nicht geprüft werden => Startscreen neu laden
            Talnolor.setUpdateVersionAsked("");
            // The new screen has no query, so it shows the startup layout and runs the full
            // startup again.
            AppHelper.pushPageWithKey(new StartScreen(), null, "start", 12);
         }
         else if (refreshCallBack == 1)
         {
            // Dataupdate konnte nicht durchgeführt werden => Anfrage ausführen
            new ConnectionRequest(this.query, this.parent, 20);
         }
      }
   }
   
   
   /*--------------------------------------------------------------------------
    * Aufbau zurückgeben
    *------------------------------------------------------------------------*/
   @Override
   public View getView()
   {
      return view;
   }
}
