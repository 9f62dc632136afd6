package de.talnolor.android;

import android.widget.Filter;

import de.talnolor.main.Location2;
import de.talnolor.ui.OfflinePlanManager;

import java.util.Vector;

class LocationFilter extends Filter {
	final LocationAdapter owner;

	LocationFilter(LocationAdapter owner) {
		super();
		this.owner = owner;
	}

	/**
	 * Invoked in a worker thread to filter the data according to the
	 * constraint.
	 * 
	 * @param constraint
	 *            The constraint used to filter the data
	 * @return the results of the filtering operation
	 */
	protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults;
        if (constraint != null)
        {            
        	// Runs on the filter's worker thread, searching with the typed text as the location
        	// name and the adapter's mode.
        	Vector items  = OfflinePlanManager.searchLocations(new Location2(constraint.toString()) ,owner.mode, false);
            filterResults = new FilterResults();
            filterResults.values = items;
            filterResults.count = items.size();
        }
        else
        	filterResults = new FilterResults();

        return filterResults;
	}

	/**
	 * Invoked in the UI thread to publish the filtering results in the user
	 * interface.
	 * 
	 * @param constraint
	 *            The constraint used to filter the data
	 * @param results
	 *            The results of the filtering operation
	 */
	protected void publishResults(CharSequence constraint, FilterResults results) {
		// Cleared before refilling; empty results call notifyDataSetInvalidated instead of
		// notifyDataSetChanged.
		owner.items.clear();
		if (results != null && results.count > 0) {
			Vector newvalues = (Vector) results.values;
			owner.items.addAll(newvalues);
			owner.notifyDataSetChanged();
		} else {
			owner.notifyDataSetInvalidated();
		}

	}
}
