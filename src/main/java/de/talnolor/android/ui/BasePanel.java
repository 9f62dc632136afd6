package de.talnolor.android.ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.Talnolor;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Localizer;

import java.lang.reflect.Constructor;
import java.util.Vector;

/**
 * Diese Klasse stellt verschiedene Methoden zur Verfügung, die in Panels
 * benötigt werden.
 */
public abstract class BasePanel {
    /**
     * Der Selektionslistener.
     */
    private SelectionListener listener = null;

    /**
     * Eine Liste von allen Komensndos, die zu diesem Panel gehören.
     */
    private Vector items = new Vector();

    /**
     * Das Kommando, das von activateSelected() ausgeführt wird.
     */
    private Choice selectedItem = null;

    /**
     * Die Standard-Konfiguration.
     */
    protected Configuration configuration;

    private View contentView = null;

    /**
     * Erzeugt eine neues Panel.
     */
    public BasePanel() {
        TalnolorActivity.noop();
    }

    /**
     * Rebuilds the menu from scratch from all non-SPECIAL commands. Each item id is the command's
     * hashCode, and onMenuItemSelected matches on that id, so two commands with equal hashCodes
     * resolve to whichever comes first in the list.
     */
    public boolean populateMenu(Menu menu) {
        menu.clear();

        int regularItemCount = 0;
        for (int i = 0; i < items.size(); i++)
            if (((Choice) items.elementAt(i)).getType() != Choice.SPECIAL)
                regularItemCount++;

        for (int i = 0; i < items.size(); i++) {
            Choice c = (Choice) items.elementAt(i);
            if (c.getType() != Choice.SPECIAL) {

                MenuItem mi;
                mi = menu.add(0, c.hashCode(), c.getOrder(), c.getLabel());

                if (c.getIcon() != null) {
                    BitmapDrawable bitmapDrawable;
                    try {
                        // The BitmapDrawable(Resources, Bitmap) constructor is looked up by
                        // reflection so the icon is created with the app resources. If that lookup
                        // or call fails for any reason, the constructor without resources is used.
                        Constructor<BitmapDrawable> bitmapDrawableConstructor = BitmapDrawable.class.getConstructor(
                                new Class[]
                                        {Resources.class, Bitmap.class});
                        bitmapDrawable = bitmapDrawableConstructor.newInstance(Talnolor.instance.getResources(), c
                                .getIcon().createIcon());
                    } catch (Exception ignored) {
                        bitmapDrawable = new BitmapDrawable(c.getIcon().createIcon());
                    }
                    mi.setIcon(bitmapDrawable);
                }
            }
        }

        // Any item whose order is above this limit goes to the overflow submenu. The limit is 1000
        // with the menu bar enabled and 30 without it.
        int maxAllowedOrder = AppHelper.isMenuBarEnabled() ? 1000 : 30;

        // Überzählige Einträge in ein Untermenü verschieben
        Vector extraMenuItems = new Vector();
        int sz = menu.size();
        // The loop runs backwards so that removing an item does not shift the items still to be
        // visited. With more than six items, positions 5 and up are moved, so 8 items keep 0 to 4
        // in the menu and move 5 to 7.
        for (int i = sz - 1; i >= 0; i--) {
            MenuItem menuItem = menu.getItem(i);
            if (sz > 6 && i >= 5 || menuItem.getOrder() > maxAllowedOrder) {
                extraMenuItems.add(menuItem);
                menu.removeItem(menuItem.getItemId());
            }
        }
        if (!extraMenuItems.isEmpty()) {
            // The submenu takes an order one past the last remaining item, so it sorts last; on an
            // empty menu its order is 0. Only id, order and title are copied into it, so moved
            // items lose their icons.
            SubMenu extraMenu = menu.addSubMenu(0, 0,
                                                menu.size() > 0 ? menu.getItem(
                                                        menu.size() - 1).getOrder() + 1 : 0,
                                                Localizer.getText(
                                                        "MENU_EXT"));
            extraMenu.setIcon(android.R.drawable.ic_menu_more);
            for (int i = 0; i < extraMenuItems.size(); i++) {
                MenuItem menuItem = (MenuItem) extraMenuItems.get(i);
                extraMenu.add(0, menuItem.getItemId(),
                              menuItem.getOrder(), menuItem.getTitle());
            }
        }
        return true;
    }

    /**
     * Returns true only when a matching command is found and a listener is set. Without a
     * listener, nothing is called and the result is false.
     */
    public boolean onMenuItemSelected(MenuItem mi) {
        boolean processed = false;
        for (int i = 0; i < items.size(); i++) {
            Choice c = (Choice) items.elementAt(i);
            if (c.getType() != Choice.SPECIAL) {
                if (c.hashCode() == mi.getItemId()) {
                    if (listener != null) {
                        listener.onSelected(c, this);
                        processed = true;
                        break;
                    }
                }
            }
        }

        return processed;
    }

    /**
     * Führt das ausgewählte Kommando dieses Panels aus.
     */
    public boolean activateSelected() {
        boolean processed = false;
        // Does nothing and returns false unless both a selected command and a listener exist.
        if (selectedItem != null && listener != null) {
            listener.onSelected(selectedItem, this);
            processed = true;
        }
        return processed;
    }


    /**
     * Fügt der Liste der Kommandos ein neues Kommando hinzu. BACK, ABORT und
     * QUIT werden nur als ausgewähltes Kommando gemerkt.
     *
     * @param cmd Das neue Kommando.
     */
    public void addItem(Choice cmd) {
        // BACK, ABORT and QUIT only replace the selected command and are never listed. A later one
        // of these overrides an earlier DEFAULT selection.
        if (cmd.getType() == Choice.BACK || cmd.getType() == Choice.ABORT ||
            cmd.getType() == Choice.QUIT)
            selectedItem = cmd;
        else {
            // Only the first DEFAULT becomes selected, and only while nothing else is selected.
            if (cmd.getType() == Choice.DEFAULT && selectedItem == null)
                selectedItem = cmd;

            // OK commands are neither listed nor selected here. A command already in the list (by
            // equals) is not added twice.
            if (cmd.getType() != Choice.OK && !items.contains(cmd))
                items.addElement(cmd);
        }
    }

    /**
     * Entfernt ein Kommando.
     *
     * @param cmd command to be removed
     */
    public void removeItem(Choice cmd) {
        // Clears the selection only when the removed command is the same instance as the selected
        // one.
        if (selectedItem == cmd)
            selectedItem = null;
        items.removeElement(cmd);
    }

    /**
     * Löscht alle Kommandos
     */
    public void clearItems() {
        items.removeAllElements();
        // Clearing also drops the selected command, so activateSelected does nothing afterwards.
        selectedItem = null;
    }

    /**
     * Setzt den Selektionslistener für dieses Panel.
     *
     * @param l Der zu setzende Listener.
     */
    public void setListener(SelectionListener l) {
        listener = l;
    }

    /**
     * Liefert den Listener, der auf Nutzeraktivitäten dieses Panels reagiert.
     *
     * @return Der Listener.
     */
    public SelectionListener getListener() {
        return (listener);
    }

    /**
     * Liefert die aktuelle Breite des Panels.
     *
     * @return Breite des Panels.
     */
    public int getListWidth() {
        // Returns 0 while no view exists.
        return getView() != null ? getView().getWidth() : 0;
    }

    // Hooks, die von dispatchPhase() paarweise aufgerufen werden.
    protected void onStepOne(int p) {
    }

    protected void onStepTwo(int p) {
    }

    protected void onStepThree(int p) {
    }

    protected void onStepFour(int p) {
    }

    protected void onStepFive(int p) {
    }

    protected void onStepSix(int p) {
    }

    /**
     * Ruft für die gegebene Phase (0, 1 oder 2) die beiden zugehörigen Hooks auf.
     */
    public final void dispatchPhase(int runMode, int p) {
        // Phase 0 runs steps one and two, phase 1 runs three and four, and phase 2 runs five and
        // six; any other value runs nothing. The hooks receive runMode, not the phase.
        if (p == 0) {
            onStepOne(runMode);
            onStepTwo(runMode);
        } else if (p == 1) {
            onStepThree(runMode);
            onStepFour(runMode);
        } else if (p == 2) {
            onStepFive(runMode);
            onStepSix(runMode);
        }
    }

    protected void processTouch(MotionEvent evt) {
    }

    public final void touch(MotionEvent evt) {
        processTouch(evt);
    }

    /**
     * Liefer einen passenden Dialog für das Panel. Wenn kein Dialog gebraucht wird,
     * wird null geliefert
     *
     * @return Ein Dialog.
     */
    public Dialog createDialog() {
        return (null);
    }

    /**
     * Liefert alle Kommandos mit Typ SPECIAL.
     *
     * @return Alle Kommandos mit Typ SPECIAL.
     */
    public Vector getSpecialItems() {
        Vector specialItems = new Vector();
        for (int i = 0; i < items.size(); i++) {
            Choice c = (Choice) items.elementAt(i);
            if (c.getType() == Choice.SPECIAL)
                specialItems.add(c);
        }
        return specialItems;
    }

    /**
     * Setzt die gegebenen Konfigurationen in das Panel.
     *
     * @param conf Die zu setzenden Konfigurationen.
     */
    public void setConfiguration(Configuration conf) {
        configuration = conf;
    }

    public void setContentView(View view) {
        contentView = view;
    }

    public View getContentView() {
        return contentView;
    }

    public abstract View getView();

    protected void onResume() {
    }

    public void resume() {
        onResume();
    }

    protected void onPause() {
    }

    public void pause() {
        // The view gets a lost-focus event before the subclass's onPause runs. Without a view,
        // only onPause is called.
        if (getView() != null)
            getView().dispatchWindowFocusChanged(false);
        onPause();
    }
}
