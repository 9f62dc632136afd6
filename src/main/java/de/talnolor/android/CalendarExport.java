/*
 * Turns a timed item list into a calendar event and hands it to the platform calendar app through
 * an Intent, reporting the outcome as a number to an IndexListener. exportJourney stores the list
 * and listener in fields so that onSelected can rerun the same export later. The listener receives
 * 0 for a null list or when no activity handles the intent, and -1 for a list of one item in state
 * 1. After a successful start it receives 1 when begin and end share one zone offset, and 2 when
 * the offsets differ.
 */
package de.talnolor.android;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.CalendarContract;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.Talnolor;
import de.talnolor.main.IndexListener;
import de.talnolor.main.TimedItemList;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Localizer;

import java.util.TimeZone;

public class CalendarExport implements SelectionListener {
    /**
     * Kept from the last exportJourney call so onSelected can repeat it; both stay null until
     * exportJourney has run once.
     */
    private TimedItemList journey;
    private IndexListener callback;

    @SuppressLint("NewApi")
    public void exportJourney(TimedItemList journey, IndexListener callback) {

        this.journey = journey;
        this.callback = callback;

        if (journey == null) {
            callback.onIndexChanged(0);
            return;

        } else if (journey.getItemCount() == 1 && journey.getItemState(0) == 1) {
            callback.onIndexChanged(-1);
            return;
        }

        // begin is the list's day combined with the first item's time, in epoch milliseconds.
        long begin = Localizer.toDateTime(journey.getDay(), journey.getItemTime(0)).getMillis();
        // The end time comes from getArrivalTime of the last item, the same value printed as its
        // arrival time below.
        long end   = Localizer.toDateTime(journey.getDay(), journey.getArrivalTime(journey.getItemCount() - 1)).getMillis();

        // Both instants are shifted back by the default zone's offset at that instant, and each
        // offset is kept for the comparison after the intent is sent. E.g. at an offset of
        // 3,600,000 ms both values drop by one hour; if the two instants fall on different sides
        // of a daylight-saving change, the offsets differ and the listener gets 2 instead of 1.
        TimeZone timezone = TimeZone.getDefault();
        long beginOffset = timezone.getOffset(begin);
        begin -= beginOffset;
        long endOffset = timezone.getOffset(end);
        end -= endOffset;

        // construct strings

        String description = "";

        // Each item adds a numbered block: a heading line, an optional "-> id" line, a departure
        // line and an arrival line. Blocks are separated by a blank line, with none after the
        // last; the item at index 0 is headed "1)" followed by a tab.
        for(int i = 0; i < journey.getItemCount(); i++) {
            int state = journey.getItemState(i);

            // States 3, 1 and 4 print the localized DET_FUSSWEG text and never an id line. Every
            // other state prints the trimmed text, plus its id when that is neither null nor
            // "---".
            if ((state == 3) ||
                    (state == 1) || (state == 4)) {
                description += (i + 1) + ")\t" + Localizer.getText("DET_FUSSWEG") + "\n";
            } else {
                description += (i + 1) + ")\t" + journey.getTrimmedText(i) + "\n";

                String id = journey.getItemId(i);
                if ((id != null) && !(id.equals("---"))) {
                    description += "-> " + journey.getItemId(i) + "\n";
                }
            }

            description +=  "\t" + Localizer.getText("OV_HEAD_AB") + " " + Localizer.formatTime(journey.getItemTime(i)) + " " + journey.getItemType(i);
            // The key, and on the arrival line the placeholder, is appended after a comma only
            // when it differs from "---".
            description += !journey.getItemKey(i).equals("---") ? ", " + journey.getItemKey(i) : "";
            description += "\n";
            description += "\t" + Localizer.getText("OV_HEAD_AN") + " " + Localizer.formatTime(journey.getArrivalTime(i)) + " " + journey.getItemCode(i);
            description += !journey.getPlaceholder(i).equals("---") ? ", " + journey.getPlaceholder(i) : "";
            description += "\n";

            if (i != journey.getItemCount() - 1)
                description += "\n";
        }

        // The event location is the first item's type, the same value that opens the title. The
        // title also carries the last item's code, the row count and the formatted duration.
        String where = journey.getItemType(0);
        String titel =  Localizer.getText("CAL_FAHRT") + " " + Localizer.getText("FROM") + " " + journey.getItemType(0) + " " +
                Localizer.getText("TO") + " " + journey.getItemCode(journey.getItemCount() - 1) + "; " + Localizer.getText("OV_HEAD_UM") + ": " + journey.getRowCount() + "x; " +
                Localizer.getText("OV_HEAD_DAUER") + ": " + Localizer.formatTime(journey.getDuration());

        // put data into intent

        Intent calIntent;

        try {
            // From SDK level 14 an ACTION_INSERT intent on CalendarContract.Events is used; below
            // that, ACTION_EDIT with the event MIME type. Both get the same extras.
            if (AppHelper.getSdkVersion() >= 14) {
                calIntent = new Intent(Intent.ACTION_INSERT);
                calIntent.setData(CalendarContract.Events.CONTENT_URI);
            } else {
                calIntent = new Intent(Intent.ACTION_EDIT);
                calIntent.setType("vnd.android.cursor.item/event");
            }

            calIntent.putExtra("beginTime", begin).putExtra("endTime", end)
                .putExtra("title", titel).putExtra("description", description)
                .putExtra("eventLocation", where);

            // startActivity throws ActivityNotFoundException when nothing handles the intent,
            // which ends in the catch and reports 0. Codes 1 and 2 are sent only after the start
            // returns.
            Talnolor.instance.startActivity(calIntent);

            if (beginOffset == endOffset) {
                callback.onIndexChanged(1);
            } else {
                callback.onIndexChanged(2);
            }

        } catch (ActivityNotFoundException e) {
            callback.onIndexChanged(0); // no calendar app available
        }
    }

    @Override
    public void onSelected(Choice choice, BasePanel panel) {
        // Reruns the export with the stored list and listener, so each selection repeats the last
        // exportJourney call.
        exportJourney(journey, callback);
    }
}
