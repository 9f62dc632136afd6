/*
 * Handles a tap on an auto-complete suggestion of a TextInputField, which it reaches through the
 * InitViewRunnable that created it. It resolves the tapped Location2 from whichever adapter type
 * is set. An active location opens a location list; any other location is stored in the field and
 * reported to the host.
 */
package de.talnolor.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import de.talnolor.android.LocationAdapter;
import de.talnolor.android.StationSuggestAdapter;
import de.talnolor.android.SuggestionAdapter;
import de.talnolor.main.Location2;
import de.talnolor.main.LocationListScreen;
import de.talnolor.main.LocationPickListener;
import de.talnolor.main.StationStore;

class SuggestionClickListener implements AdapterView.OnItemClickListener
{
	final InitViewRunnable owner;
    SuggestionClickListener( InitViewRunnable owner )
    {
		this.owner = owner;
    }

	@Override
	public void onItemClick(AdapterView av, View view, int index, long time) {
		Location2 loc = null;

		if (av != null)
		{
			if (av.getAdapter() instanceof LocationAdapter)
			{
				loc = ((Location2) ((LocationAdapter) av.getAdapter()).getItem(index));
			}
			else if (av.getAdapter() instanceof StationSuggestAdapter)
			{
				loc = ((StationSuggestAdapter) av.getAdapter()).getLocation(index);
			}
			else{
				// The suggestion adapter reloads its suggestions before the location at index is
				// read.
				if(av.getAdapter() instanceof SuggestionAdapter){

					SuggestionAdapter adapter = ((SuggestionAdapter) av.getAdapter());
					adapter.reloadSuggestions();
					loc = adapter.getLocation(index);

				}

			}
		}

		// A null location, or one with an empty name, is ignored.
		if (loc != null && loc.getName().length() > 0)
		{
			if (loc.isActive())
			{
				int max = 0;
				try
				{
					// The field's input id serves as the limit; if it is null or not a number, max
					// stays 0.
					max = Integer.parseInt (owner.owner.getLimit());
				}
				catch (Exception e)
				{

				}

				LocationListScreen lfS = new LocationListScreen(loc, owner.owner,
						max, owner.owner.host);
				AppHelper.pushPageDefault(lfS, null, 7);
			}
			else
			{
				// Locations of type 98 are not saved to the station store.
				if (loc.getType() != 98) {
					StationStore.saveStation(loc);
				}

				owner.owner.setValue(loc);
				if (owner.owner.host instanceof LocationPickListener)
				{
					int max = 0;
					try
					{
						max = Integer.parseInt (owner.owner.getLimit());
					}
					catch (Exception e)
					{
					}

					LocationPickListener lsl = (LocationPickListener) owner.owner.host;
					lsl.onLocationSelected(loc, max);
				}
				// A simulated Enter key-up lets onKey notify the host and move focus to the next
				// field.
				owner.owner.onKey(owner.owner.editor, KeyEvent.KEYCODE_ENTER, new KeyEvent(
						KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
			}
		}
	}
}
