/*
 * Lists the localized names stored for a location in a hashtable and opens the site plan whose
 * number the user selects. The constructor reads keys of the form name_index_key, where key is the
 * localized CNF_LANG_KEY2 text and index counts up from 0, and tags each row with its index.
 * onSelected parses that tag and asks a MapViewHolder to load the plan, then shows the plan or a
 * hint dialog.
 */
package de.talnolor.main;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.ContentScreen;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MapViewHolder;
import de.talnolor.ui.MessageDialog;
import de.talnolor.ui.MultiImage;

import java.util.Hashtable;
import java.util.Vector;

/**
 * A screen listing the localized entries stored for a location; the selected
 * entry's site plan is opened.
 *
 */
public class LanguageChooserForm
        extends ContentScreen
        implements SelectionListener {
    private BasePanel screen;
    private Location2 location;

    /**
     * groups maps the built keys to display names; screen is the page the back command returns to.
     */
    public LanguageChooserForm(Location2 location, Hashtable groups,
            BasePanel screen) {
        this.screen = screen;
        addItem(okCommand);
        addItem(backCommand);
        setListener(this);
        this.location = location;

        showItem(new ItemRow(new MultiImage(Talnolor.logoImage),
                Localizer.getText("CMD_CHOOSE")
                ));
        Vector names = new Vector();
        int index = 0;
        // Counting stops at the first missing index. For location "Foo" with entries for 0 and 1,
        // the keys Foo_0_<key> and Foo_1_<key> give two rows, and entries after a gap are never
        // listed.
        while (true) {
            String languageName = (String) groups.get(location.getName() +
                    "_" + index + "_" +
                    Localizer.getText("CNF_LANG_KEY2"));
            if (languageName == null) {
                break;
            }
            ItemRow row = new ItemRow(languageName);
            // The row keeps its index as its key (its label is the level's name). onSelected parses
            // the selected row's key as the plan number.
            row.setTag("" + index);
            names.addElement(row);
            index++;
        }
        ItemRow[] rows = new ItemRow[names.size()];
        names.copyInto(rows);
        showItems(rows);
    }

    @Override
    public void onSelected(Choice cmd, BasePanel caller) {
        if (cmd == backCommand) {
            AppHelper.pushPageDefault(screen, null, 9);
        } else if (cmd == okCommand) {
            ItemRow selection = getSelectedItem();
            MapViewHolder viewer = new MapViewHolder(location, this);
            // If the plan fails to load, the list stays open and a hint dialog is shown, answered
            // through a RequestCallback with code 9.
            boolean sucess = viewer.loadLageplan(
                    Integer.parseInt(selection.getTag()));
            if (sucess) {
                AppHelper.pushPageDefault(viewer, null,
                        7);
            } else {
                RequestCallback callback = new RequestCallback(this, null,
                        9);
                AppHelper.showScreen((ScreenProvider) new MessageDialog(
                        Localizer.getText("CAP_HINT"),
                        Localizer.getText("LAGEPLAN_NOT_AVAIL"), callback, 0));
            }
        }
    }
}
