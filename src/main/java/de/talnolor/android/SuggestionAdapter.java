package de.talnolor.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.jerusalem.R;
import de.talnolor.main.Talnolor;
import de.talnolor.main.Location2;
import de.talnolor.main.StationStore;
import de.talnolor.main.TextInputListener;
import de.talnolor.ui.ItemRow;
import de.talnolor.ui.MultiImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Timer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This adapter helps feeding in location data to the drop-down suggestion list
 * of the origin and destination autocomplete fields
 */
public class SuggestionAdapter extends BaseAdapter implements Filterable {
	private Context context;
	private LayoutInflater inflater;
	private boolean includeNearby = true;
	// If enabled, includes contacts in suggestions
	private boolean includeHistory = true;
	// If enabled, includes stored stations in suggestions
	private boolean includeFavourites = true;
	// If enabled, includes the current position in suggestions
	private boolean includeCurrent = true;

	/**
	 * List of items to display in the dropdown list
	 */
	ResultList items = new ResultList(this);
	/**
	 * Shared index of contact entries
	 */
	private static PrefixIndex sharedIndex = null;
	/**
	 * Search index of stored stations
	 */
	PrefixIndex index;
	/**
	 * Search index of contact entries, empty if contacts are disabled
	 */
	PrefixIndex currentIndex = null;

	/**
	 * fillResults replaces the content of this list under its own monitor. Readers should
	 * synchronize on it too.
	 */
	ResultList filteredItems = new ResultList(this);
	protected String filterText = "";
	/**
	 * Null allows every location type.
	 */
	int[] types;
	String sourceText, extraText, text;
	private long lastUpdateTime;
	private boolean lastOnlineState;
	private boolean showInfoButton = false;
	// If enabled, includes option to select a point on the map
	private boolean includeMapPoint = false;
	private int selectedIndex;
	private String query;
	// Icons for station types
	private Bitmap stationIcon, addressMapIcon, poiIcon, unknownIcon,
			addressIcon;
	private SelectionListener selectionListener;
	ResultList locationResults;
	private View.OnClickListener infoClickListener;
	Comparator comparator = new SuggestionComparator(this);
	private SuggestionFilter filter = new SuggestionFilter(this);
	/**
	 * Timer to schedule suggestions fetching through SearchTask
	 */
	Timer timer;
	/**
	 * Runnable to fetch search suggestions
	 */
	protected SearchTask suggestionLoader;

	/**
	 * Leaves out the map-point entry.
	 */
	public SuggestionAdapter(Context context, int types[]) {
		this(context, types, false);

	}

	/**
	 * The third argument controls the map-point entry (type 97). The current-position entry
	 * follows the includeCurrent field, which starts as true.
	 */
	public SuggestionAdapter(Context context, int types[],
			boolean includeCurrent) {
		this.context = context;
		this.includeMapPoint = includeCurrent;
		this.types = types;
		inflater = LayoutInflater.from(context);
		showInfoButton = "1".equals(Talnolor.config
				.get("ENABLE_SUGGESTION_LIST_HINT"));
		// Icons are loaded first because contact items built in rebuildIndex take addressIcon.
		// Types are set before updateResults filters by them.
		loadIcons();
		updateResults(false);
		rebuildIndex();

	}

	// Loads the icons for the location types
	private void loadIcons() {
		MultiImage roundLoc = new MultiImage("map", "STATION");
		stationIcon = roundLoc.createIcon();
		addressMapIcon = new MultiImage("map", "ADDRESS").createIcon();
		poiIcon = new MultiImage("map", "POI").createIcon();
		addressIcon = new MultiImage("map", "ADDRESS").createIcon();
		unknownIcon = new MultiImage("map", "UNKNOWN").createIcon();
	}

	// Rebuilds the search index of contacts
	private synchronized void rebuildIndex() {
		if (!includeHistory) {
			currentIndex = new PrefixIndex(this);
			return;
		}

		if (sharedIndex == null) {
			ContactAccessorBase accessor = ContactAccessorBase.getInstance();
			ArrayList<HashMap<String, String>> contacts;
			try {
				contacts = accessor.getContacts(context);
			} catch (SecurityException e) {
				sharedIndex = new PrefixIndex(this);
				return;
			}

			sharedIndex = new PrefixIndex(this);
			for (int i = 0, size = contacts.size(); i < size; i++) {
				HashMap<String, String> buffer = contacts.get(i);
				String title = buffer.get("n");
				// Note this is one string that contains address data
				String address = buffer.get("a");
				// Line breaks in the address become commas, e.g. "Main St\nTown" becomes "Main
				// St,Town".
				Location2 location = new Location2(
						address.replaceAll("[\\n\\r]", ","));
				location.setActive(true);
				ResultItem item = new ResultItem(this, title, address,
						addressIcon, location, 1);
				item.isFavorite = true;
				// Each lowercase word of the name is indexed, so "Anna Smith" is found by "anna"
				// or "smith".
				String[] keys = title.split("\\W");
				for (String word : keys) {
					String prefix = word.trim().toLowerCase();
					IndexEntry entry = new IndexEntry(this, prefix, item);
					sharedIndex.addGroup(entry);
				}
			}
		}
		currentIndex = sharedIndex;
	}

	/**
	 * Checks whether or not a location should be included in search results
	 * 
	 * @param loc
	 * @return TRUE if location is valid type in current filter setting
	 */
	boolean isLocationAllowed(Location2 loc) {
		return isTypeAllowed(loc.getType());
	}

	// Helper method for location type filter
	boolean isTypeAllowed(int type) {
		// Offline, only type 1 passes. Online, type 98 always passes, and other types must be
		// listed in types unless types is null.
		boolean ok = true;
		if (Talnolor.isRmsOfflineMode()) {
			ok = type == 1;
		} else if (type != 98 && types != null) {
			ok = false;
			for (int i = 0, size = types.length; i < size; i++) {
				if (type == types[i]) {
					ok = true;
				}
			}
		}
		return ok;
	}

	/**
	 * Fill filteredItems list with query results
	 */
	final synchronized void fillResults(Vector results, TextInputListener listener,
			String query) {

		// Results are built in a local list, so filteredItems changes in a single synchronized
		// step.
		ResultList currentResults = new ResultList(this);
		int matchPosition = 0;

		for (int i = 0, size = results.size(); i < size; i++) {
			// Once the listener is enabled, the method returns and the previous filteredItems stay
			// as they were.
			if (listener.isEnabled()) {
				return;
			}
			Location2 loc = (Location2) results.get(i);
			if (isLocationAllowed(loc)) {
				ResultItem item = new ResultItem(this, loc, 3);
				item.isStored = true;
				// matchPosition records the order in which results arrived.
				item.matchPosition = matchPosition++;
				currentResults.mergeAdd(item);
			}
		}

		// clearReferences stops the search under the same lock before it drops the lists.
		if (listener.isEnabled()) {
			return;
		}
		synchronized (filteredItems) {
			filteredItems.clear();
			filteredItems.addAll(currentResults);
			sourceText = query;
		}
	}

	/**
	 * Force a refresh of search results (clears and reload cache)
	 */
	public void refresh() {
		if (updateResults(false)) {
			filter.setSkipCache(true);
			filter.filter(this.filterText);
		}
	}

	// Updates search result caches
	private boolean updateResults(boolean ignoreCache) {
		// Caches are reused unless StationStore changed since the last build or ignoreCache is
		// set. The first call always builds, because index is null.
		if (index != null
				&& StationStore.isUpdatedSince(this.lastUpdateTime) == false
				&& ignoreCache == false)
			return false;
		index = new PrefixIndex(this);
		locationResults = new ResultList(this);
		if (includeFavourites) {
			Vector loc = StationStore.getStations(null);
			for (int i = 0, size = loc.size(); i < size; i++) {
				Location2 location = (Location2) loc.get(i);
				if (isLocationAllowed(location)) {
					String[] words = location.getName().split("\\W");
					for (String word : words) {
						String prefix = word.trim().toLowerCase();
						index.addItem(prefix, location, 0);
					}
					locationResults.addLocation(location,
							0);
				}

			}
			// Sorting happens before the fixed entries are inserted, so those stay on top.
			Collections.sort(locationResults, comparator);
		}

		if (includeMapPoint) {
			Location2 loc = new Location2();
			loc.setType(97);
			locationResults.insertLocation(0, loc, 0);
		}

		if (includeCurrent) {
			Location2 location = new Location2();
			location.setType(98);
			// Inserted at 0 after the map point, so the current position comes first and the map
			// point second.
			locationResults.insertLocation(0, location, 0);
		}

		lastUpdateTime = System.currentTimeMillis();
		return true;
	}

	@Override
	public Filter getFilter() {
		return filter;
	}

	/**
	 * Notifies adapter when online/offline status has changed
	 */
	public void updateOnlineState() {
		// The flag seen last starts as false, so the first call in offline mode rebuilds the
		// caches.
		if (Talnolor.isRmsOfflineMode() != this.lastOnlineState) {
			updateResults(true);
			this.lastOnlineState = Talnolor.isRmsOfflineMode();
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup main = null;
		ViewHolder holder = null;
		// Recycled rows carry their ViewHolder as tag, so the views are only looked up once.
		if (convertView != null) {
			main = (ViewGroup) convertView;
			holder = (ViewHolder) convertView.getTag();
		} else {
			main = (ViewGroup) inflater.inflate(
					R.layout.location_finder_result_simple_item, null);
			holder = new ViewHolder(this);
			holder.label = (TextView) main.findViewById(R.id.title);
			int res = R.dimen.medium;
			if (ItemRow.leftAligned() == 0) {
				res = R.dimen.small;
			} else if (ItemRow.leftAligned() == 2) {
				res = R.dimen.large;
			}
			// getDimension returns pixels and setTextSize expects sp, so the value is divided by
			// density. For example, 24 px at density 2.0 gives 12.
			float size = TalnolorActivity.activity.getResources().getDimension(
					res)
					/ TalnolorActivity.activity.getResources().getDisplayMetrics().density;
			holder.label.setTextSize(size);
			holder.icon = (ImageView) main.findViewById(R.id.icon);
			holder.badge = (ImageView) main.findViewById(R.id.info_button);
			if (showInfoButton) {
				holder.badge.setOnClickListener(this.infoClickListener);
			} else {
				holder.badge.setVisibility(View.GONE);
			}
			main.setTag(holder);
		}
		ResultItem item = (ResultItem) getItem(position);
		CharSequence label = highlightText(item.name);
		if (item.subtitle == null) {
			holder.label.setText(label);
		} else {
			SpannableStringBuilder buffer = new SpannableStringBuilder(label);
			buffer.append('\n');
			buffer.append(item.subtitle);
			holder.label.setText(buffer);
		}

		// The info badge shows only for primary items, and only when ENABLE_SUGGESTION_LIST_HINT
		// is "1".
		int visibility = item.primary ? View.VISIBLE : View.GONE;
		visibility = showInfoButton ? visibility : View.GONE;
		holder.badge.setVisibility(visibility);
		holder.icon.setImageBitmap(item.icon);
		return main;
	}

	// boldify the search text from a search result
	private CharSequence highlightText(String text) {
		// Every word of the name that starts with a query word gets that prefix in bold. For
		// example, "cen st" bolds "Cen" and "St" in "Central Station".
		if ((text == null) || (filterText == null)
				|| (filterText.trim().length() == 0)) {
			return text;
		}
		SpannableString content = new SpannableString(text);
		String lowerCaseTitle = text.toLowerCase();
		String lowerCaseQuery = filterText.toLowerCase();
		String[] words = lowerCaseQuery.split("\\W");
		int size = words.length;
		Pattern pattern = Pattern.compile("(\\w*)");
		Matcher matcher = pattern.matcher(lowerCaseTitle);
		while (matcher.find()) {
			// "\w*" also matches empty strings between words, so those are skipped.
			if (matcher.group().trim().length() > 0) {
				for (int i = 0; i < size; i++) {
					String seq = words[i];
					if (matcher.group().startsWith(seq)) {
						int start = matcher.start(0);
						int end = start + seq.length();
						StyleSpan bold = new StyleSpan(Typeface.BOLD);
						content.setSpan(bold, start, end, 0);
					}
				}
			}
		}
		return content;
	}

	@Override
	public Object getItem(int position) {
		// Positions past the end give null, and getLocation passes that on as null.
		return position >= items.size() ? null : items.get(position);

	}

	// Helper method to retrieve icon for a specific location type
	Bitmap iconFor(int type) {
		Bitmap icon = null;
		switch (type) {
		case 1:
			icon = stationIcon;
			break;
		case 2:
			icon = addressMapIcon;
			break;
		case 3:
			icon = poiIcon;
			break;
		default:
			icon = unknownIcon;
			break;
		}
		return icon;
	}

	/**
	 * Sets a click listener to run when the info button of an item is
	 * clicked.
	 * 
	 * @param clickListener
	 */
	public void setInfoClickListener(View.OnClickListener clickListener) {
		this.infoClickListener = clickListener;
	}

	public Location2 getLocation(int position) {
		ResultItem item = (ResultItem) getItem(position);
		return item != null ? item.location : null;
	}

	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	void setState(int idx) {
		if (idx != selectedIndex) {
			selectedIndex = idx;
			if (selectionListener != null) {
				selectionListener.onSelectionChanged(idx);
			}
		}
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	private void setQuery(String query) {
		this.query = query;
	}

	public String getQuery() {
		return query;
	}

	/**
	 * Forces to reload/refresh the suggestions
	 */
	public void reloadSuggestions() {
		if (suggestionLoader != null) {
			// This only swaps the running task's callback for one that does nothing when the task
			// finishes.
			suggestionLoader.setCallback(new EmptyLoadListener(this));
		}
	}

	/**
	 * Common filter method for result lists
	 */
	public ResultList filterGroups(ArrayList groups, String query) {
		// With a single group, matchPosition is where the query occurs in the name, or 100 if it
		// does not. For example, "main" gives 0 in "Mainz Hbf" and 11 in "Frankfurt (Main)".
		query = query.toLowerCase();
		int size = groups.size();
		if (size == 1) {
			ResultList list = (ResultList) groups.get(0);
			for (int i = 0, length = list.size(); i < length; i++) {
				ResultItem item = (ResultItem) list.get(i);
				String lowerCaseName = item.name.toLowerCase();
				int matchPosition = lowerCaseName.indexOf(query);
				if (matchPosition == -1) {
					matchPosition = 100;
				}
				item.matchPosition = matchPosition;
			}
			return list;
		}

		// An item is kept only if every other group holds the same location, and it takes the
		// smallest matchPosition found there.
		ResultList list = new ResultList(this);
		for (int i = 0; i < size; i++) {
			ResultList group = (ResultList) groups.get(i);
			int groupSize = group.size();
			for (int j = 0; j < groupSize; j++) {
				ResultItem item = (ResultItem) group.get(j);
				boolean matchAll = false;
				int matchPosition = 100;
				// all groups other than the current one are compared
				for (int k = 0; k < size; k++) {
					if (k == i) {
						continue;
					}
					ResultList otherGroup = (ResultList) groups.get(k);
					ResultItem otherItem = otherGroup
							.findByLocation(item.location);
					if (otherItem == null) {
						matchAll = false;
						matchPosition = 100;
						break;
					} else {
						matchPosition = Math.min(matchPosition,
								otherItem.matchPosition);
						matchAll = true;
					}
				}

				if (matchAll) {
					String lowerName = item.name.toLowerCase();
					int pos = lowerName.indexOf(query);
					item.matchPosition = matchPosition;
					list.mergeAdd(item);
				}
			}
		}

		return list;
	}

	public void setIncludeNearby(boolean includeNearby) {
		this.includeNearby = includeNearby;
	}

	public boolean isIncludeNearby() {
		return includeNearby;
	}

	/**
	 * Schedules a delayed reload of the suggestions, cancelling a pending one
	 */
	final void scheduleRefresh() {
		// Each call restarts a one-second delay, so loading starts one second after the last call.
		// Cancelling also ends the old timer's thread.
		if (timer != null) {
			timer.cancel();
		}
		timer = new Timer();
		timer.schedule(new SuggestionRefreshTask(this), 1000);
	}

	/**
	 * Fetches location suggestions unless in offline mode
	 * 
	 * @param forceLoad
	 */
	final void loadSuggestions(boolean forceLoad) {
		// Only one SearchTask runs at a time. A running one is made to restart when it finishes,
		// and only if forced or if the text changed.
		if (Talnolor.isRmsOfflineMode()) {
			return;
		} else if (suggestionLoader != null) {
			if (forceLoad
					|| !suggestionLoader.getQuery().equals(this.filterText)) {
				// re-start a new search
				suggestionLoader.setCallback(new ReloadLoadListener(this));
			}
		} else {
			suggestionLoader = new SearchTask(this, filterText);
			new Thread(suggestionLoader).start();
		}
	}

	public void forceLoad() {
		loadSuggestions(true);
	}

	@Override
	public boolean isEnabled(int position) {
		// This applies to every position. Rows are enabled only if the first item has a non-empty
		// name.
		return items.size() > 0 && ((ResultItem) items.get(0)).name.length() > 0;
	}

	public void setIncludeHistory(boolean includeHistory) {
		if (!(this.includeHistory == includeHistory)) {
			this.includeHistory = includeHistory;
			rebuildIndex();
		}
	}

	public void setIncludeFavourites(boolean include) {
		if (includeFavourites != include) {
			this.includeFavourites = include;
			updateResults(true);
		}
	}

	public void setIncludeCurrent(boolean includeMap) {
		if (this.includeCurrent != includeMap) {
			this.includeCurrent = includeMap;
			updateResults(true);
		}
	}

	/**
	 * Sets a fixed text for the suggestion list; a non-null text disables
	 * contacts and stored stations.
	 * 
	 * @param text
	 */
	public void setText(String text) {
		this.text = text;
		// disable more suggestions if auto text
		if (text != null) {
			// A null text leaves the contact and station settings as they are.
			this.setIncludeHistory(false);
			setIncludeFavourites(false);
		}
	}

	/**
	 * Returns the text set by setText; after a failed search this is the error message.
	 */
	public String getText() {
		return text;
	}

	/**
	 * Make sure to call this when you're done with the adapter to help the gc
	 * do its work
	 */
	public synchronized void clearReferences() {
		// A pending or running search must not fill the lists cleared below.
		if (timer != null) {
			timer.cancel();
		}
		reloadSuggestions();
		stationIcon = null;
		addressMapIcon = null;
		poiIcon = null;
		unknownIcon = null;
		addressIcon = null;
		inflater = null;
		context = null;
		items = null;
		locationResults = null;
		index = null;
		currentIndex = null;
		filteredItems = null;
		selectionListener = null;
		infoClickListener = null;
	}

}
