/*
 * Dropdown adapter for station names kept as maps under the "Name.KEY" key, shown in a row layout
 * sized by ItemRow.leftAligned. The list given to the constructor is the one displayed, and
 * StationFilter rewrites it in place. A copy taken at construction stays the full source for later
 * searches.
 */
package de.talnolor.android;

import android.widget.Filter;
import android.widget.SimpleAdapter;

import de.talnolor.android.jerusalem.R;
import de.talnolor.main.Talnolor;
import de.talnolor.main.Location2;
import de.talnolor.main.StationStore;
import de.talnolor.ui.ItemRow;

import java.util.ArrayList;
import java.util.HashMap;

public class StationSuggestAdapter
		extends
		SimpleAdapter 
{
	ArrayList items; //shown and found items

	ArrayList allItems; //original items with all values

	//data for already found texts
	
	public static ArrayList createItems(String[] plainitems)
	{
		ArrayList items = new ArrayList();
		// A null array gives an empty list.
		if(plainitems!=null)
		{
			for(int i=0; i<plainitems.length; i++)
			{
				HashMap item = new HashMap();
				item.put("Name.KEY", plainitems[i]);
				items.add(item);
			}
		}
		
		return items;
	}
	
	public StationSuggestAdapter(ArrayList new_items)
	{
		super(
			Talnolor.instance,
			new_items,
			ItemRow.leftAligned() == 0 	//which layout?
				? R.layout.hacon_dropdown_item_small 		//small
				: ItemRow.leftAligned() == 2 		//big
						? R.layout.hacon_dropdown_item_large 
						: R.layout.hacon_dropdown_item_medium, //normal
			new String[] { "Name.KEY" },
			new int[] { R.id.hacon_simple_dropdown_item_1line }
			);
	
		items = new_items;
		// Shallow copy: it holds the same map objects, but later filtering of items leaves it
		// whole.
		allItems = (ArrayList) items.clone();
	}

	public Object getItem(int position)
	{
		HashMap rec = (HashMap) super.getItem(position);
		// Returns the name string, not the map.
		return (rec.get("Name.KEY"));
	}

	public Filter getFilter()
	{
		// A new filter is made on every call; it keeps no state of its own.
		return new StationFilter(this);
	}
	
	public Location2 getLocation(int position)
	{
	    // The station is looked up by its displayed name; positions past the shown list give null.
	    if(position<items.size())
	    {
	        String key = (String)(((HashMap)items.get(position)).get("Name.KEY"));
		    return StationStore.findStation(key);
	    }
		return null;
	}
}
