/*
 * Filters a StationSuggestAdapter's full station list by the typed text and puts the result into
 * the adapter's shown list. Matching ignores case. Names starting with the whole text come first
 * in list order, together with empty names, which always pass. Names containing every
 * space-separated word somewhere follow after them.
 */
package de.talnolor.android;

import android.widget.Filter;

import de.talnolor.main.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

class StationFilter extends Filter
{
	final StationSuggestAdapter owner;
	
	StationFilter(StationSuggestAdapter owner) {
		super();
		this.owner = owner;
	}

	protected FilterResults performFiltering(CharSequence constraint)
	{
		FilterResults filterResults;
    	// A null constraint yields empty results, which publishResults turns into a cleared,
    	// invalidated list.
    	if (constraint != null)
        {
			ArrayList allItems = owner.allItems;
    		ArrayList wmatches = new ArrayList();
        	String cstrlow = constraint.toString().toLowerCase();
        	String[] words = StringUtils.split(cstrlow, " ");
	        Vector ematches = new Vector(); //items containing all words, appended after prefix matches
  
	        for (int i = 0; i < allItems.size();i++)
	        {
	        	boolean matches = true;
        		HashMap eItem = (HashMap)allItems.get(i);
	        	String eName = (String)eItem.get("Name.KEY");

	        	String elow = eName.toLowerCase();
	        	if (elow.length()==0)
	        	{
	        		wmatches.add(allItems.get(i));
	        	}
	        	else
	        	{
		        	if(elow.startsWith(cstrlow))
		        	{
		        		wmatches.add(allItems.get(i));		        		
		        	}
		        	else 
	        		{		        		
		        		// Example: for "main st", "Main Street" is a prefix match, while "Street
		        		// Main" only passes the word test and lands after all prefix matches.
		        		for (int j=0;j<words.length;j++)
		        	    	if (elow.indexOf(words[j]) == -1)
		        	    		matches = false;	
		        		
		        		if (matches)   
		        			ematches.addElement(allItems.get(i));
	        		}
	        	}
        	}

	        for(int i=0;i<ematches.size();i++)
	        {
	        	wmatches.add(ematches.elementAt(i));
	        }
      
        	filterResults = new FilterResults();
    		filterResults.values = wmatches;
    		filterResults.count = wmatches.size();

        }
        else
        	filterResults = new FilterResults();

        return filterResults;
    }

    protected void publishResults(CharSequence contraint,
        FilterResults results)
    {
    	// items is the list object the adapter was built with, so clearing and refilling it
    	// changes what the dropdown shows.
    	owner.items.clear();
    	if(results != null && results.count > 0)
        {
    		ArrayList newvalues = (ArrayList)results.values;
    		owner.items.addAll(newvalues);
            owner.notifyDataSetChanged();
        }
        else
        {
        	owner.notifyDataSetInvalidated();
        }

    }
}
