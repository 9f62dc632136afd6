/*
 * Collects a date and a time and merges them into one value. The constructor lays out a date
 * field, a time field and an accept row, plus a secondary block of two multi-line hint rows. Back
 * returns to the parent panel; OK on the accept row copies hour and minute from the time value
 * into the date value, adjusts its offset and then returns.
 */
package de.talnolor.main;

import de.talnolor.ui.ItemRow;
import de.talnolor.ui.AppHelper;

import java.util.Calendar;
import java.util.Vector;

public final class TicketDateTimeScreen extends de.talnolor.ui.InputPage implements de.talnolor.android.ui.SelectionListener {

    private final String ACCEPT_KEY = "ACCEPT";
    /**
     * Panel shown again on both back and accept; set once in the constructor.
     */
    private de.talnolor.android.ui.BasePanel parentScreen;
    private de.talnolor.ui.DateSearchField dateItem;
    private de.talnolor.ui.TimePickerScreen timeItem;

    public TicketDateTimeScreen(de.talnolor.android.ui.BasePanel parent) {
        super();
        parentScreen = parent;
        addItem(okCommand);
        addItem(backCommand);
        setListener(this);
        Vector vector = new Vector();
        dateItem = new de.talnolor.ui.DateSearchField(de.talnolor.ui.Localizer.getText("CAL_DATE"), "inputDate", "", "", "", this);
        timeItem = new de.talnolor.ui.TimePickerScreen(de.talnolor.ui.Localizer.getText("CAL_TIME"), "inputTime", "", "", "", this);
        vector.addElement(dateItem);
        vector.addElement(timeItem);
        ItemRow okButton = new ItemRow(new de.talnolor.ui.MultiImage("buttons", "WEITER"), de.talnolor.ui.Localizer.getText("ACCEPT"));
        okButton.setTag(ACCEPT_KEY);
        vector.addElement(okButton);
        ItemRow[] fill = new ItemRow[vector.size()];
        vector.copyInto(fill);
        // The accept row is at index 2 in fill (date 0, time 1, accept 2).
        this.showItemsAt(fill, 2);
        fill = new ItemRow[2];
        fill[0] = new ItemRow(new de.talnolor.ui.MultiImage(Talnolor.logoImage), de.talnolor.ui.Localizer.getText("CNF_TIMEZONE"));
        fill[0].setMultiLine(true);
        fill[0].setAlignments(new String[]{"B"});
        fill[1] = new ItemRow(de.talnolor.ui.Localizer.getText("TF_CHKTIME"));
        fill[1].setMultiLine(true);
        setItems2(fill);
    }

    @Override
    public void onSelected(de.talnolor.android.ui.Choice action, de.talnolor.android.ui.BasePanel choiceList) {
        if (action == backCommand) {
            AppHelper.pushPageDefault(parentScreen, parentScreen, 9);
        } else if (action == okCommand) {
            // OK on the date or time row does nothing; only the row tagged with ACCEPT_KEY commits
            // the values.
            if (getSelectedItem().getTag().equals(ACCEPT_KEY)) {
                TalnolorDateTime day = (TalnolorDateTime) dateItem.getValue();
                TalnolorDateTime time = (TalnolorDateTime) timeItem.getValue();
                // Only hour and minute come from the time value; the day and all other fields of
                // the date value stay as they are, and it is the date object that gets the offset
                // adjustment.
                day.setField(Calendar.HOUR_OF_DAY, time.getField(Calendar.HOUR_OF_DAY));
                day.setField(Calendar.MINUTE, time.getField(Calendar.MINUTE));
                TalnolorDateTime.adjustOffset(day);
                AppHelper.pushPageDefault(parentScreen, parentScreen, 9);
            }
        }
    }
}
