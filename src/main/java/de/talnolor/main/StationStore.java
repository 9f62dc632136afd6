/*
 * Keeps station definitions in a record-store cache keyed by station name, plus a second store
 * that maps alias names to those keys. The constructor seeds the station store from localized text
 * when it is empty. The static methods open both stores by name on each call to look up, add,
 * delete, purge, rename or list stations. Deleting a station also clears its relations, favorites,
 * map request and every alias that points at its name. Each change stamps a shared timestamp that
 * callers poll through isUpdatedSince.
 */
package de.talnolor.main;

import de.talnolor.ui.Localizer;
import de.talnolor.ui.MapViewHolder;
import de.talnolor.ui.RecordStoreCache;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Storage of known stations, backed by record stores
 */
public class StationStore {

    /** Name of store containing all stations */
    private final static String STORE_RECORDSTORE_LIST = "bhflist",
            STORE_RECORDSTORE_ALIAS = "bhfalias";
    
    /**
     * Time in milliseconds of the last change made through this class, shared by all instances; it
     * starts at 0, so isUpdatedSince with any non-negative time is false until the first change.
     */
    private static long lastUpdate = 0;
    
    private RecordStoreCache stations;
    
    public StationStore() {
        stations = RecordStoreCache.open(STORE_RECORDSTORE_LIST);
        // Seeding only an empty store means entries saved or deleted later are not overwritten by
        // the defaults when another instance is constructed.
        if (stations.isEmpty()) {
        	loadStations();
        }
    }
    
    /**
     * Parses the text as one station per line: the characters before the first '§' form the key
     * and the rest up to the newline form the value. For example "AµB§x§y\n" stores key "A" with
     * value "x\ny" and maps alias "B" to "A". A line with no '§' leaves the key empty and is
     * dropped.
     */
    private void loadStations() {
    	String defStr = Localizer.loadText("station");
    	if (defStr != null) {
    		Hashtable ht = new Hashtable();
    		String key = "";
    		StringBuffer buf = new StringBuffer(50);
    		for (int i = 0; i < defStr.length(); i++) {
    			char c = defStr.charAt(i);
    			// Only the first '§' of a line closes the key; later ones stay in the buffer and
    			// become line breaks in the value.
    			if ((c == '§' && key.equals(""))) {
    				key = buf.toString().trim();
    				buf.setLength(0);
    			}
    			else if (c == '\n') {
    				String value = buf.toString().trim().replace('§', '\n');
    				buf.setLength(0);
    				
    				if (key.length() > 0 && value.length() > 0) {
    					// Text after 'µ' in the key is an alias name; it is stored in the alias
    					// store pointing at the part before it, which becomes the real key.
    					int alias = key.indexOf('µ');
    					if (alias != -1) {
    						String s = key.substring(alias+1);
    						key = key.substring(0, alias);
    						RecordStoreCache.open(STORE_RECORDSTORE_ALIAS).put(s, key);
    					}
    					ht.put(key, value);
    				}
    				// Resetting the key lets the next line start a fresh key.
    				key = "";
    			}
    			else {
    				buf.append(c);
    			}
    			
    		}
    		
    		stations.populate(ht);
    	}
    	// The timestamp is stamped even when no text was found.
    	markUpdated();
    }
    
    /**
     * Find a station in the store
     * 
     * @param name the name of the station to search for
     * @return the station
     */
    public static Location2 findStation(String name) {
    	
        RecordStoreCache stations = RecordStoreCache.open(STORE_RECORDSTORE_LIST);

        // The name is tried as a direct key first; on a miss the alias store maps it to the real
        // key, and the original name, not the resolved one, is passed to the parser.
        String key = stations.getString(name);
        if (key == null) {
        	RecordStoreCache alias = RecordStoreCache.open(STORE_RECORDSTORE_ALIAS);
        	String s = alias.getString(name);
        	if (s != null)
        		key = stations.getString(s);
        }
        
        return Location2.parse(name, key);
    }
    
    /**
     * Add a station to the store
     */
    public static void saveStation(Location2 l) {
        RecordStoreCache stations = RecordStoreCache.open(STORE_RECORDSTORE_LIST);
    	RecordStoreCache alias = RecordStoreCache.open(STORE_RECORDSTORE_ALIAS);

        // An alias carried by the location is recorded first, pointing at its name; then, if the
        // name itself is a known alias, the location takes the name it points to, so the entry
        // lands under the real key.
        String s = l.getAlias();
        if (s != null)
        	alias.put(s, l.getName());
        
        s = alias.getString(l.getName());
        if (s != null) {
        	l.setName(s);
        }

		// A missing or unparsable MAX_TMPLOC leaves max at 0, which turns off the ring of
		// temporary locations.
		int max = 0;
		try { max = Integer.parseInt((String)Talnolor.config.get("MAX_TMPLOC")); }
		catch (Exception e) {}

		// Selected stations fill a ring of max slots in the "temploc" store, using the stored
		// counter modulo max as the slot. With max 3 and counter "2", slot "2" is used, its
		// previous station is deleted unless it is a favorite, and the counter becomes "0".
		if (max > 0 && l.isSelected()) {
			RecordStoreCache tempLoc = RecordStoreCache.open("temploc");

			s = tempLoc.getString("counter");
			int nr = ((s != null ? Integer.parseInt(s) : 0)) % max;
			s = tempLoc.getString("" + nr);

			if (s != null) {
				Location2 old = StationStore.findStation(s);
				if (old != null) {
					if (!FavoritesMenu.isStationFavorite(old)) StationStore.deleteStation(old);
				}
			}

			tempLoc.put("" + nr, l.getName());

			++nr;
			tempLoc.put("counter", "" + (nr % max));
		}        
        
        // Writing the entry after the eviction means that if the evicted station has this same
        // name, it is written back rather than lost.
        stations.put(l.getName(), l.toKey());
        markUpdated();
    
    }

    /**
     * Remove a station from the store
     */
	public static void deleteStation(Location2 l) {
        RecordStoreCache stations = RecordStoreCache.open(STORE_RECORDSTORE_LIST);
        RecordStoreCache alias = RecordStoreCache.open(STORE_RECORDSTORE_ALIAS);

        // Dependents of the station are cleared before its own entry goes, and every alias whose
        // target equals its name is removed.
        RelationList.deleteRelationsFor(l);
        FavoritesMenu.removeForStation(l);
        MapViewHolder.setRequest(l);

        Enumeration en = alias.keys();
        while (en.hasMoreElements()) {
        	String key = (String)en.nextElement();
        	if (alias.getString(key).equals(l.getName()))
        		alias.remove(key);
        }
        
		stations.remove(l.getName());
		markUpdated();
    }

    /**
     * Remove ALL stations from the store
     */
    public static void purgeStations() {
        RecordStoreCache stations = RecordStoreCache.open(STORE_RECORDSTORE_LIST);
        RecordStoreCache alias = RecordStoreCache.open(STORE_RECORDSTORE_ALIAS);

        Enumeration en = stations.keys();
        while (en.hasMoreElements()) {
        	String key = (String)en.nextElement();
        	Location2 l = Location2.parse(key, stations.getString(key));

        	// Runs the same clean-up as deleteStation for each stored station, deleting relations
        	// only when one exists.
        	if (RelationList.hasRelationWith(l))
        		RelationList.deleteRelationsFor(l);
        	FavoritesMenu.removeForStation(l);
            MapViewHolder.setRequest(l);
        	
            Enumeration en2 = alias.keys();
            while (en2.hasMoreElements()) {
            	String key2 = (String)en2.nextElement();
            	if (alias.getString(key2).equals(l.getName()))
            		alias.remove(key2);
            }
            
    		stations.remove(l.getName());
        }
        markUpdated();
    }

	/**
	 * Store a station's entry under a new name; the old entry is kept
	 * 
	 * @param oldName the old station key
	 * @param newName the new station key
	 */
	public static void renameStation(String oldName, String newName) {
        RecordStoreCache stations = RecordStoreCache.open(STORE_RECORDSTORE_LIST);
        
        stations.put(newName, stations.getString(oldName));
        markUpdated();
	}
	
	public static boolean hasStation(String key) {
    	RecordStoreCache stations = RecordStoreCache.open(STORE_RECORDSTORE_LIST);
		return stations.getString(key) != null;
	}
	
	/**
	 * Strictly greater, so a change stamped in the same millisecond as time does not count.
	 */
	public static boolean isUpdatedSince(long time) {
		return lastUpdate > time;
	}

	private static void markUpdated() {
		lastUpdate = System.currentTimeMillis();
	}
    /**
     * A null types array turns off filtering; otherwise a station is kept when its type equals any
     * listed value. Any Throwable while reading leaves the result null.
     */
    public static String[] getStationNames(int[] types) {
    	String[] names = null;
		try {
            Vector v = new Vector();
            RecordStoreCache stations = RecordStoreCache.open(STORE_RECORDSTORE_LIST);

            Enumeration en = stations.keys();
            while (en.hasMoreElements()) {
            	String key = (String)en.nextElement();
            	Location2 loc = Location2.parse(key, stations.getString(key));
            	
            	if (types != null) {
            		boolean ok = false;
            		for (int i = 0; i < types.length; i++) 
            			if (loc.getType() == types[i])
            				ok = true;
            		if (!ok) continue;
            	}
            	
            	v.add(loc.getName());
            }
	        
	        names = new String[v.size()];
			try { v.copyInto(names); }
			catch (Throwable t) {}
		}
	    catch (Throwable t) {
		}
	    return names;
    }
    
    /**
     * Uses the same filter as getStationNames but returns the parsed locations; on a failure it
     * returns whatever it had collected so far instead of null.
     */
    public static Vector getStations(int[] types) {
        Vector v = new Vector();
    	try {
            RecordStoreCache stations = RecordStoreCache.open(STORE_RECORDSTORE_LIST);

            Enumeration en = stations.keys();
            while (en.hasMoreElements()) {
            	String key = (String)en.nextElement();
            	Location2 loc = Location2.parse(key, stations.getString(key));
            	
            	if (types != null) {
            		boolean ok = false;
            		for (int i = 0; i < types.length; i++) 
            			if (loc.getType() == types[i])
            				ok = true;
            		if (!ok) continue;
            	}
            	
            	v.add(loc);
            }
	    }
	    catch (Throwable t) {
		}
	    return v;
    }
}
