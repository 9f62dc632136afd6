/*
 * Builds a multi-choice alert dialog for switching station icons, the route net, the without-RT
 * option and each line group on or off. The constructor reads the current settings from
 * LiveMapManager into the checked array and passes that same array to the builder as the initial
 * ticks. It then attaches the choice, OK, abort and cancel listeners, which all read owner,
 * fixedOptionCount and checked from this object. The dialog is created once in the constructor and
 * is handed out by createDialog.
 */
package de.talnolor.android.livemap;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.ui.Localizer;

import java.util.Iterator;
import java.util.Vector;

/**
 * Dialog zur Filterung der Linienanzeige
 */
public class LineLiveFilterDialog extends BasePanel {
    BasePanel owner;
    /**
     * Number of leading option entries (three). Line group k sits at list index fixedOptionCount+k
     * and maps to bit k of the active mask.
     */
    int fixedOptionCount;
    private Dialog dialog;
    /**
     * Tick state per list entry, in the same order as items; FilterChoiceListener updates it and
     * FilterOkListener reads it.
     */
    boolean[] checked;

    public LineLiveFilterDialog(BasePanel owner) {
        this.owner = owner;
        Vector<String> show = new Vector<>();
        show.add(Localizer.getText("LINELIVEMAP_SHOWSTATIONS"));
        show.add(Localizer.getText("LINELIVEMAP_SHOWROUTENET"));
        show.add(Localizer.getText("LINELIVEMAP_SHOWWITHOUTRT"));
        fixedOptionCount = show.size();
        // Line groups are appended in lineIterator order; FilterOkListener relies on that same
        // order to map entries to mask bits.
        Iterator iter = LiveMapManager.getInstance().lineIterator();
        while (iter.hasNext()) {
            LineGroup lg = (LineGroup) iter.next();
            show.add(lg.getName());
        }
        String[] items = new String[show.size()];
        show.copyInto(items);
        checked = new boolean[show.size()];
        long mask = LiveMapManager.getInstance().getActiveLines();
        long cur = 1;
        // wir schauen, welche auf der maskierung gesetzt sind und bereiten die
        // dialogmaske entsprechend vor
        checked[0] = LiveMapManager.getInstance().isShowStations();
        checked[1] = LiveMapManager.getInstance().isShowLines();
        checked[2] = LiveMapManager.getInstance().isWithoutRt();
        // Bit k of the active mask ticks line entry k; e.g. mask 5 ticks the first and third line
        // groups.
        for (int i = fixedOptionCount; i < checked.length; i++) {
            checked[i] = (mask & cur) == cur;
            cur *= 2;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(
                TalnolorActivity.activity);
        builder
                .setMultiChoiceItems(items, checked,
                        new FilterChoiceListener(this))
                .setPositiveButton(Localizer.getText("CMD_OK"),
                        new FilterOkListener(this)).setNegativeButton(
                Localizer.getText("CMD_ABORT"),
                new FilterAbortListener(this)).setOnCancelListener(
                new FilterCancelListener(this));
        dialog = builder.create();
    }

    /**
     * Nichts.
     */
    @Override
    public View getView() {
        // Returns no view, because this panel is presented only through the dialog returned by
        // createDialog.
        return null;
    }

    /**
     * Create Dialog
     */
    @Override
    public Dialog createDialog() {
        return dialog;
    }

}
