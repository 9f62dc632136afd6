/*
 * Builds the main menu's entries into a panel and reacts when one of them is picked. addItems
 * decides which entries a panel gets from the menu-bar and live-maps flags, and it keeps that
 * panel. onMenuItem maps each picked Choice to a posted message, a pushed page or a dialog.
 * Quitting goes through a yes/no dialog whose answer comes back through onRefresh. addItems must
 * run before a "no" answer, because onRefresh reopens the panel that addItems stored.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.ui.AlertDialogView;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;
import de.talnolor.ui.OfflinePlanManager;

public class MainMenu implements RefreshListener {

    /**
     * Panel last filled by addItems; onRefresh pushes it again when quitting is declined, and it
     * stays null until addItems has run.
     */
    private BasePanel menu;

    /**
     * Menu entries, each with a localized label and its own number; onMenuItem compares the picked
     * choice against these fields with equals to decide what to do.
     */
    public final Choice titleItem = new Choice(Localizer.getText("CR_TITEL"), Choice.DEFAULT_TYPE, 31);
    public final Choice favoritesItem = new Choice(Localizer.getText("FAVORITEN"), Choice.DEFAULT_TYPE, 32);
    public final Choice historyItem = new Choice(Localizer.getText("HISTORY"), Choice.DEFAULT_TYPE, 33);
    public final Choice localItem = new Choice(Localizer.getText("REQ_LOCAL"), Choice.DEFAULT_TYPE, 34);
    public final Choice anabItem = new Choice(Localizer.getText("ANAB_TITLE"), Choice.DEFAULT_TYPE, 35);
    public final Choice newsItem = new Choice(Localizer.getText("NEWS_FEED_HM"), Choice.DEFAULT_TYPE, 36);
    public final Choice configItem = new Choice(Localizer.getText("REQ_CONF"), Choice.DEFAULT_TYPE, 37);
    public final Choice infoItem = new Choice(Localizer.getText("REQ_INFO"), Choice.DEFAULT_TYPE, 38);
    public final Choice quitItem = new Choice(Localizer.getText("CMD_QUIT"), Choice.DEFAULT_TYPE, 39);

    /**
     * The rows a screen shows before it has built its own list: none.
     */
    public final ItemRow[] defaultItems = new ItemRow[0];

    public void addItems(BasePanel bp) {
        // Navigation entries appear only when there is no menu bar and live maps are off;
        // otherwise only the configuration entry (when live maps are off) and the info entry
        // follow.
        if (!AppHelper.isMenuBarEnabled() && !Talnolor.isLiveMapsActive()) {
            AppHelper.dispatchCommand(favoritesItem, new MultiImage("options", "FAVORIT"));
            bp.addItem(titleItem);
            bp.addItem(favoritesItem);
            bp.addItem(historyItem);
            bp.addItem(localItem);
            bp.addItem(anabItem);
            // The news entry is added only when a feed list URL is configured.
            if (Talnolor.config.containsKey("RSS_CHANNEL_LIST_URL")) {
                bp.addItem(newsItem);
            }
        }

        // Images for configuration and info are dispatched even when live maps are active,
        // although configItem is then left off the panel.
        AppHelper.dispatchCommand(configItem, new MultiImage("options", "CONFIG"));
        AppHelper.dispatchCommand(infoItem, new MultiImage("options", "INFO"));
        if (!Talnolor.isLiveMapsActive()) {
            bp.addItem(configItem);
        }

        bp.addItem(infoItem);
        // Kept so onRefresh can reopen this panel after a declined quit.
        menu = bp;
    }

    /**
     * Tests the choice against each entry in turn; a choice that matches none of them does
     * nothing.
     */
    public void onMenuItem(Choice choice) {
        if (choice.equals(titleItem)) {
            AppHelper.postMessage("connection");
        } else if (choice.equals(configItem)) {
            SettingsScreen settingsScreen = new SettingsScreen(AppHelper.getActivePage(true));
            AppHelper.pushPageDefault(settingsScreen, null, 7);
        } else if (choice.equals(infoItem)) {
            showInfo();
        } else if (choice.equals(localItem)) {
            Location2 loc = new Location2();
            loc.setType(98);
            AppHelper.postMessage("location");
        } else if (choice.equals(anabItem)) {
            AppHelper.postMessage("departure");
        } else if (choice.equals(favoritesItem)) {
            // Favorites and history open the same FavoritesMenu page under the key "favorites",
            // differing only in the second constructor argument (2 versus 1).
            FavoritesMenu favMenu = new FavoritesMenu(0, 2, null);
            AppHelper.pushPageWithKey(favMenu, null, "favorites", 12);
        } else if (choice.equals(historyItem)) {
            FavoritesMenu historyMenu = new FavoritesMenu(0, 1, null);
            AppHelper.pushPageWithKey(historyMenu, null, "favorites", 12);
        } else if (choice.equals(newsItem)) {
            AppHelper.postMessage("news");
        } else if (choice.equals(quitItem)) {
            confirmQuit();
        }
    }

    public void confirmQuit() {
        // Passes this object as the listener, so the dialog's answer arrives in onRefresh.
        AlertDialogView dialog = new AlertDialogView(this, Localizer.getText("ASK_QUIT"), 0, Localizer.getText("CMD_YES"), Localizer.getText("CMD_NO"));
        AppHelper.showScreen(dialog);
    }

    /**
     * A true yes means quitting was confirmed and the app shuts down; otherwise the panel stored
     * by addItems is pushed again. The code argument is not used.
     */
    @Override
    public void onRefresh(boolean yes, int code) {
        if (yes) {
            Talnolor.instance.shutdownApp();
        } else {
            AppHelper.pushPageDefault(menu, null, 9);
        }
    }

    public void showInfo() {
        // Text layout: app name and version, a blank line, the optional configured description
        // with its own blank line, the about text, a blank line, then the offline plan info.
        String text = new StringBuilder()
                .append(Talnolor.instance.getManifestValue("MIDlet-Name"))
                .append(" ")
                .append(Talnolor.getAppVersion())
                .append("\n\n")
                .append(Talnolor.config.containsKey("APP_DESCRIPTION") ? ((String) Talnolor.config.get("APP_DESCRIPTION")) + "\n\n" : "")
                .append(Localizer.getText("TALNOLOR_INFO_ABOUT"))
                .append("\n\n")
                .append(OfflinePlanManager.getOfflineInfo())
                .toString();
        // The dialog's callback targets the page that was active when info was opened.
        MessageDialog md = new MessageDialog(Localizer.getText("REQ_INFO"), text, new RequestCallback(AppHelper.getActivePage(true), null, 9), 0);
        AppHelper.showScreen(md);
    }
}
