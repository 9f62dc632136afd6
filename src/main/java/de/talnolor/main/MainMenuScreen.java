/*
 * Builds the application's main menu from a fixed set of rows plus rows for the servers that are
 * available, and reacts to the chosen row. onSelected either posts a named message, pushes a
 * follow-up screen or shows a dialog; the quit command opens a confirmation whose answer is
 * handled in onRefresh. Choosing the local search row opens a LocationFinderView whose result
 * comes back through onLocationSelected and leads to a LocationMenuScreen.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AlertDialogView;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.LocationFinderView;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.OfflinePlanManager;

import java.util.Vector;

/**
 *  Haupt-Menue-Screen
 */
public class MainMenuScreen extends ContentScreen implements SelectionListener, LocationPickListener, RefreshListener
{
   private final Choice quitCommand2 = new Choice(Localizer.getText("CMD_QUIT"), Choice.TYPE_EXIT, 1);
   private final ItemRow connectionButton = menuButton("CR_TITEL", "VERB");
   private final ItemRow departureButton = menuButton("ANAB_TITLE", "ANAB");
   private final ItemRow favoritesButton = menuButton("FAVORITEN", "FAV");
   private final ItemRow pushButton = menuButton("PUSH_TITLE", "PUSH");
   private final ItemRow localButton = menuButton("REQ_LOCAL", "LOC");
   private final ItemRow syncButton = menuButton("REQ_SYNC", "SYNC");
   private final ItemRow settingsButton = menuButton("REQ_CONF", "SET");
   private final ItemRow infoButton = menuButton("REQ_INFO", "HELP");
   private final ItemRow homeButton = menuButton("REQ_HOME", "HOME");
   private final ItemRow plansButton = menuButton("PLANS", "NET");

   /**
    * The help text is looked up under the title key with "_HELP" appended, e.g. "REQ_SYNC" and
    * "REQ_SYNC_HELP", with the icon taken from the "menu" image set.
    */
   static final ItemRow menuButton(String titleKey, String iconName)
   {
      return new ItemRow(new MultiImage("menu", iconName), Localizer.getText(titleKey), Localizer.getText(titleKey + "_HELP"));
   }

   public MainMenuScreen()
   {
      // Items are cleared before the OK and quit commands are added, so the screen's commands are
      // only these two.
      this.clearItems();
      this.addItem(this.okCommand);
      this.addItem(this.quitCommand2);
      this.setListener(this);
      // Connection, favorites, push, plans, settings and info rows are added in every case; the
      // other rows depend on which servers are available.
      Vector vec = new Vector();
      vec.addElement(this.connectionButton);
      vec.addElement(this.favoritesButton);
      vec.addElement(this.pushButton);
      if (Talnolor.hasLocationServer())
      {
         vec.addElement(this.localButton);
      }

      if (Talnolor.hasAnyServer())
      {
         vec.addElement(this.homeButton);
      }

      if (Talnolor.hasAbfahrtstafelServer() || Talnolor.hasEzServer())
      {
         vec.addElement(this.departureButton);
      }

      vec.addElement(this.plansButton);
      if (Talnolor.hasAbfahrtstafelServer() || Talnolor.hasP2wServer())
      {
         vec.addElement(this.syncButton);
      }

      vec.addElement(this.settingsButton);
      vec.addElement(this.infoButton);

      ItemRow cmd;
      // Style follows the position: with no optional rows the six entries give connection
      // TA_LIST_TOP, favorites, push, plans and settings TA_LIST_MEMBER, and info TA_LIST_LAST.
      for(int i = 0; i < vec.size(); ++i)
      {
         if (vec.size() == 1)
         {
            cmd = (ItemRow)vec.elementAt(i);
            cmd.setStyle("TA_LIST_BUTTON");
         }
         else if (i == 0)
         {
            cmd = (ItemRow)vec.elementAt(i);
            cmd.setStyle("TA_LIST_TOP");
         }
         else if (i == vec.size() - 1)
         {
            cmd = (ItemRow)vec.elementAt(i);
            cmd.setStyle("TA_LIST_LAST");
         }
         else
         {
            cmd = (ItemRow)vec.elementAt(i);
            cmd.setStyle("TA_LIST_MEMBER");
         }
      }

      ItemRow[] commands = new ItemRow[vec.size()];
      vec.copyInto(commands);
      this.showItems(commands);
      // The title row with the logo is shown separately from the button list.
      cmd = new ItemRow(new MultiImage(Talnolor.logoImage), Localizer.getText("REQ_TITLE"));
      this.showItem(cmd);
      // The image is cleared only after the row has been handed to showItem.
      cmd.setIcon((MultiImage)null);
   }

   @Override
   public void onSelected(Choice cmd, BasePanel screen)
   {
      // The quit command only asks for confirmation; onRefresh shuts the app down on ack and shows
      // this menu again otherwise.
      if (cmd == this.quitCommand2)
      {
         AppHelper.showScreen(new AlertDialogView(this, Localizer.getText("ASK_QUIT"), 0));
      }
      else if (cmd == this.okCommand)
      {
         ItemRow selected = this.getSelectedItem();
         if (selected != null)
         {
            if (selected == this.syncButton)
            {
               AppHelper.pushPageDefault(new SyncController(this), this, 7);
            }
            else if (selected == this.connectionButton)
            {
               // Connection, push and departure are opened by posting a named message instead of
               // building a screen here.
               AppHelper.postMessage("connection");
            }
            else if (selected == this.pushButton)
            {
               AppHelper.postMessage("push");
            }
            else if (selected == this.localButton)
            {
               LocationFinderView lf = new LocationFinderView(this, this, 0, (Location2)null);
               AppHelper.pushPageDefault(lf, this, 7);
            }
            else if (selected == this.settingsButton)
            {
               // The settings screen receives the currently active page and is pushed without a
               // parent.
               AppHelper.pushPageDefault(new SettingsScreen(AppHelper.getActivePage(true)), (BasePanel)null, 7);
            }
            else if (selected == this.homeButton)
            {
               new ConnectionRequestScreen().useHomeAsStart();
            }
            else if (selected == this.infoButton)
            {
               // The text joins name and version, then APP_DESCRIPTION when configured, then
               // offline plan info when offline data is used, then the about text, separated by
               // blank lines.
               MessageDialog infoDialog = new MessageDialog(Localizer.getText("REQ_INFO"), Talnolor.instance.getManifestValue("MIDlet-Name") + " " + Talnolor.getAppVersion() + "\n\n" + (Talnolor.config.containsKey("APP_DESCRIPTION") ? (String)Talnolor.config.get("APP_DESCRIPTION") + "\n\n" : "") + (Talnolor.useOfflineData() ? "\n" + OfflinePlanManager.getOfflineInfo() + "\n" : "") + Localizer.getText("TALNOLOR_INFO_ABOUT"), new RequestCallback(this, this, 9), 0);
               AppHelper.showScreen(infoDialog);
            }
            else if (selected == this.favoritesButton)
            {
               FavoritesMenu favoritesMenu = new FavoritesMenu(0, 2, null);
               AppHelper.pushPageWithKey(favoritesMenu, null, "favorites", 12);
            }
            else if (selected == this.departureButton)
            {
               AppHelper.postMessage("departure");
            }
         }
      }

   }

   @Override
   public void onLocationSelected(Location2 location, int index)
   {
      // Acts only when the local search row is still selected, and pushes the menu only when the
      // location resolves to a non-null stop; the finder becomes that menu's parent, so going back
      // from it returns to the finder.
      if (this.getSelectedItem().equals(this.localButton))
      {
         LocationFinderView lf = new LocationFinderView(this, this, 0, location);
         Location2 stop = AppHelper.resolveLocationDefault(location, lf, this, 0);
         if (stop != null)
         {
            LocationMenuScreen locationMenuScreen = new LocationMenuScreen(stop, lf);
            AppHelper.pushPageDefault(locationMenuScreen, this, 7);
         }
      }

   }

   @Override
   public void onRefresh(boolean ack, int mode)
   {
      if (ack)
      {
         Talnolor.instance.shutdownApp();
      }
      else
      {
         AppHelper.pushPageDefault(this, this, 9);
      }

   }
}
