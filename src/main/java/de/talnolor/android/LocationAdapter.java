/*
 * Dropdown adapter for location suggestions. Its LocationFilter fills the items vector with
 * locations found for the typed text in the given search mode, and getView shows each location's
 * name in a reused or newly inflated text row.
 */
package de.talnolor.android;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.jerusalem.R;
import de.talnolor.main.Location2;
import de.talnolor.ui.ItemRow;

import java.util.Vector;

/**
 * shows the names of the found locations in dropdown items
 */
public class LocationAdapter extends BaseAdapter implements Filterable {
    /**
     * Holds Location2 objects; LocationFilter.publishResults clears and refills it.
     */
    Vector items = new Vector();

    private Filter filter = new LocationFilter(this);

    /**
     * Search mode that the filter hands to OfflinePlanManager.searchLocations.
     */
    int mode;

    public LocationAdapter(int gotomode) {
        mode = gotomode;
    }

    public Filter getFilter() {
        return filter;
    }

    public int getCount() {
        return items.size();
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = null;

        if (convertView != null) {
            view = (TextView) convertView;
        } else {
            LayoutInflater layoutInflater = TalnolorActivity.activity.getLayoutInflater();
            view = (TextView) layoutInflater.inflate(getItemLayout(), null);
        }
        String name = ((Location2) getItem(position)).getName();
        view.setText(name);
        return view;
    }
    private int getItemLayout() {
        // ItemRow.leftAligned selects the row size: 0 small, 2 large, any other value medium.
        return ItemRow.leftAligned() == 0   //which layout?
                ? R.layout.hacon_dropdown_item_small       //small
                : ItemRow.leftAligned() == 2      //big
                ? R.layout.hacon_dropdown_item_large
                : R.layout.hacon_dropdown_item_medium; //normal
    }

    public Object getItem(int position) {
        // Positions past the end give null rather than an exception.
        return position < items.size() ? items.get(position) : null;
    }
}
