/*
 * Exports a journey: each launch call creates a new CalendarExport and hands it the journey and
 * the listener.
 */
package de.talnolor.ui;

import de.talnolor.android.CalendarExport;
import de.talnolor.main.IndexListener;
import de.talnolor.main.TimedItemList;

public class Dispatcher
{
   public void launch(TimedItemList journey, IndexListener listener) {
        final CalendarExport export = new CalendarExport();
        export.exportJourney(journey, listener);
    }
}
