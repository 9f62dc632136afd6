/*
 * Builds a home-screen shortcut for a TripRequest. The constructor shows a name field, two
 * checkboxes that start checked and an OK row. When OK is chosen, onSelected builds an intent that
 * reopens this activity, carrying the source, the request's query string and both checkbox states.
 * It then wraps that intent in an INSTALL_SHORTCUT intent with the name and an icon picked by
 * source. Depending on resultMode, that intent is either returned as the activity result,
 * finishing the activity, or broadcast to the launcher before going back to the parent page.
 */
package de.talnolor.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.Talnolor;
import de.talnolor.main.RequestCallback;
import de.talnolor.main.ScreenProvider;
import de.talnolor.main.TripRequest;

import java.util.Vector;

public class ShortcutScreen extends InputPage
                            implements SelectionListener
{
   /* Member fields */
   private final int             resultMode;
   private TripRequest       query;
   private String           shortcutName;
   private BasePanel      parent;
   private CheckBoxRow      timeOption;
   private CheckBoxRow      searchOption;
   private final int             source;


   public ShortcutScreen(int source, TripRequest query, String caption, BasePanel parent)
   { this(source, query, caption, parent, 0); }
   

   public ShortcutScreen(int source, TripRequest query, String caption, BasePanel parent, int resultMode)
   {
      super();
      this.resultMode = resultMode;
      this.query = query;
      this.shortcutName = caption;
      this.parent = parent;
      this.source = source;
      setBackEnabled(true);

      // A null or empty caption is replaced with the localized default name, so the input field
      // never opens blank.
      if(shortcutName == null || shortcutName.equals(""))
         shortcutName = Localizer.getText("SHE_DEFAULT");
      /* Die beiden Kommandos hinzufügen */
      this.addItem(okCommand);
      this.addItem(backCommand);
      setListener(this);

      // Rows are collected here and handed over in one showItems call at the end; the title row
      // goes in separately through showItem.
      Vector  items = new Vector();
      /* Titelzeile mit TALNOLOR-Logo */
      String title = Localizer.getText("SHE_TITLE");

      showItem(new ItemRow(new MultiImage(Talnolor.logoImage), title));

      /* Eingabezeile für den Namen der Verknüpfung */
      String hint = Localizer.getText("SHE_CAPTION");
      // Limits the name to 50 characters and reports input events to this screen as its
      // SelectionListener.
      TextInputField shortcutNameField = new TextInputField(
                  hint,                       // Titel
                  "name",             // Name des Eingabefeldes
                  shortcutName,   // bei Wiederanzeige belegen
                  0,     // Eingabetyp
                  50,                     // Maximale Zeichenanzahl
                  this);                  // SelectionListener

      shortcutNameField.setStyle("TA_SHORTCUT_INPUT");
      items.addElement(shortcutNameField);


      // Erzeugt eine Checkbox Time
      timeOption = new CheckBoxRow(Localizer.getText("SHE_TIME"), "time", "1");
      timeOption.setStyle("TA_SHORTCUTS");
      timeOption.setChecked(true);
      items.addElement(timeOption);

      // Erzeugt eine Checkbox Search
      searchOption = new CheckBoxRow(Localizer.getText("SHE_SEARCH"), "search", "1");
      searchOption.setStyle("TA_SHORTCUTS");
      searchOption.setChecked(true);
      items.addElement(searchOption);

      /* Eingabezeile für OK Button */
      ItemRow row = new ItemRow(Localizer.getText("CMD_VERIFY"));

      row.setTag("ok");
      row.setStyle("TA_NEXT");
      items.addElement(row);

      ItemRow rows[] = new ItemRow[items.size()];
      items.copyInto(rows);
      showItems(rows);
   }


   /*--------------------------------------------------------------------------
    * Action performed by a click
    *------------------------------------------------------------------------*/
   @Override
   public void onSelected(Choice source, BasePanel screen)
   {
      ItemRow selected = this.getSelectedItem();

      if (source == backCommand)
      {
         // back to parent
         AppHelper.pushPageDefault(parent, this, 9);
      }
      else if ((source == okCommand) && (selected.getTag().equals("ok")))
      {
         // get all required Parameters
         String requestData = this.query.toQueryString();
         // Newlines become spaces before trimming, so a name of only spaces and line breaks ends
         // up empty and gets the error dialog instead of a shortcut.
         this.shortcutName = ((String)this.getItem(0).getValue()).replace('\n',' ').trim();

         if( this.shortcutName.length() == 0) // Namedn leer
         {
            AppHelper.showScreen((ScreenProvider) new MessageDialog(Localizer.getText("CAP_ERROR"),
                  Localizer.getText("SHE_ERR_INPUTEMPTY"),
                  new RequestCallback(this, this, 9), 0));
         }
         else
         {
            // get TalnolorActivity context and create an intent
            final TalnolorActivity context = (TalnolorActivity) TalnolorActivity.activity;

            Intent shortcutIntent;

            // resultMode also decides the action of the launched intent: MAIN for the result path,
            // VIEW for the broadcast path.
            if(this.resultMode == Activity.RESULT_OK)
               shortcutIntent = new Intent(Intent.ACTION_MAIN);
            else
               shortcutIntent = new Intent(Intent.ACTION_VIEW);

            // Targets the running activity's own class, so tapping the shortcut reopens this app
            // with the extras below.
            shortcutIntent.setClass(context, context.getClass());

            final Bundle bundle = new Bundle();
            bundle.putInt("de.talnolor.android.source", this.source);
            bundle.putString("de.talnolor.android.requestdata", requestData);
            // Each flag is true only when element 1 of the row's value array equals "1", the value
            // string the checkbox was created with.
            bundle.putBoolean("de.talnolor.android.time", ((String[])this.timeOption.getValue())[1].equals("1"));
            bundle.putBoolean("de.talnolor.android.search", ((String[])this.searchOption.getValue())[1].equals("1"));
            shortcutIntent.putExtras(bundle);

            // NEW_TASK lets the launcher start the activity from outside the app, CLEAR_TOP
            // removes activities above an existing instance, and EXCLUDE_FROM_RECENTS keeps the
            // shortcut launch out of the recent-apps list.
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

            // setup intent that should be sent to launcher
            final Intent installer = new Intent();
            installer.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            installer.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
            installer.putExtra(Intent.EXTRA_SHORTCUT_NAME, this.shortcutName);

            // set the icon fitting to the selected shortcut type
            switch(this.source)
            {
                // Icon by source: 1 gives the station icon, 2 the connection icon, and any other
                // value, such as 0, the default app icon.
                case 1:
                   installer.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_station));
                   break;
                case 2:
                   installer.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.icon_connection));
                   break;
                default:
                   installer.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(context, R.drawable.icon));
            }

            // On this path the installer intent is handed back as the activity's result, and
            // finish closes the screen, so it is never broadcast.
            if (this.resultMode == Activity.RESULT_OK)
            {
               // send back a result intent
               context.setResult(Activity.RESULT_OK, installer);
               context.finish();
            }
            else
            {
               // send a broadcast intent to the launcher
               installer.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
               context.sendBroadcast(installer);
               // After the broadcast, returns to the parent page the same way the back command
               // does.
               AppHelper.pushPageDefault(parent, this, 9);
            }
         }
      }
   }

   /*--------------------------------------------------------------------------------------------
    * Finishes the activity without a result
    *------------------------------------------------------------------------------------------*/
   public static void restartTimer()
   {
      // Marks the result as cancelled before finishing, so a caller waiting for a result receives
      // no shortcut intent.
      Talnolor.activity.setResult(Activity.RESULT_CANCELED);
      Talnolor.activity.finish();
   }
}
