/*
 * Holds one place used as a request endpoint: its name, a reference string, a numeric type,
 * coordinates and several flags. The constructors that take coordinates build the reference
 * themselves, and the station variant also writes an "L=" id that getNumericId later parses back
 * out. toKey and parse turn a location into a section-sign separated string and back, and setType
 * renames the location for types 97 and 98. Two locations are equal when their names are equal.
 */
package de.talnolor.main;

import de.talnolor.ui.Localizer;

import java.util.Vector;

/**
 * This class represents a Location i.e. address, poi, station, current
 * position (98) or current trip (97).
 *
 */
public class Location2 {

    /**
     * The array index is the type number, so setTypeByName and getTypeName cover only types 0 to
     * 3. getTypeName on any other type, such as 97 or 98, reads past the end of the array and
     * throws.
     */
    public static final String[] TYPE_NAMES = { "LOC_ALLTYPE", "LOC_STATION", "LOC_ADDRESS", "LOC_POI" };

    private String name = null;

    private int stationId;

    private String alias = null;

    private String displayText = null;

    private String ref = null;

    private int type = 0;

    private boolean active = false;

    private String extraInfo = null;

    private int x = 0;

    private int y = 0;

    private int count = 0;

    private Vector tags = new Vector();
    
    private int rank;

    private String extra = null;

    private boolean selected = false;

    public Location2() {}

    public Location2(String name) {
        this.name = name;
    }

    /**
     * The reference carries the name and the coordinates; the type stays 0.
     */
    public Location2(String name, int x, int y) {
        this.ref = "A=16@O=" + name + "@X=" + x
                + "@Y=" + y;
        this.name = name;
        this.x = x;
        this.y = y;
    }
    
    /**
     * The station id goes only into the reference, not into the stationId field; getNumericId
     * reads it back from there. The type is set to 1.
     */
    public Location2(String name, int stationId, int x, int y) {
        this.ref = "A=1@O=" + name + "@L=" + stationId
                + "@X=" + x
                + "@Y=" + y;
        this.name = name;
        this.x = x;
        this.y = y;
        type = 1;
    }    

    public Location2(String name, String ref) {
        this.name = name;
        this.ref = ref;
    }

    public String getRef() {
        return ref;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * A location without a name, or with an empty one, is empty.
     */
    public boolean isEmpty() {
        return name == null || name.length() == 0;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public String getAlias() {
        return alias;
    }

    public int getType() {
        return type;
    }

    /**
     * Types 98 and 97 replace the name with a localized placeholder, so for those types any name
     * set earlier is overwritten.
     */
    public void setType(int type) {
        this.type = type;
        if (98 == type) {
            this.name = "<<< " + Localizer.getText("LOC_CURRENT") + " >>>";
        }
        if (97 == type) {
            this.name = "<<< " + Localizer.getText("CURRENT_TRIP") + " >>>";
        }
    }

    public boolean isActive() {
        return this.active;
    }

    public void setDisplayText(String displayText) {
        this.displayText = displayText;
    }

    public String getDisplayText() {
        return this.displayText;
    }

    public void setStationId(int stationId) {
        this.stationId = stationId;
    }

    public int getStationId() {
        return this.stationId;
    }

    public void setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
    }

    public String getExtraInfo() {
        return this.extraInfo;
    }

    /**
     * Sets the active flag for this location.
     * @param active
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Sets the type whose name key matches the given one.
     * @param type name key of the type
     */
    public void setTypeByName(String type) {
        // A key that matches no entry leaves the type unchanged.
        for (int i = 0; i < TYPE_NAMES.length; i++) {
            if (TYPE_NAMES[i].equals(type)) {
                setType(i);
            }

        }
    }

    /**
     * Returns the name key of the current type of this location.
     */
    public String getTypeName() {
        return TYPE_NAMES[getType()];
    }

    @Override
    public boolean equals(Object obj) {        
        // Only the names are compared; the reference, type and coordinates play no part.
        return obj instanceof Location2 ?
                getName().equals(((Location2) obj).getName()) : false;
    }

     @Override
     public String toString() {
        return this.name;
    }
     
     public int getX() {
         return x;
     }
     
     public void setX(int x){
         this.x = x;
     }
     
     public int getY() {
         return y;     
     }
     
     public void setY(int y){
         this.y = y;     
     }     

    /**
     * Joins ref, type, x and y with a section sign. For example, ref R with type 1 at (5, 7) gives
     * "R§1§5§7".
     */
    public String toKey() {
        return StringUtils.join(new String[] {getRef(), String.valueOf(getType()), 
                String.valueOf(getX()), String.valueOf(getY()) }, "\u00a7");
    }

    /**
     * Reads the parts in the order toKey writes them, with text as the name. A null source yields
     * null, and x and y are set only when there are more than three parts.
     */
    public static Location2 parse(String text, String source) {
        Location2 location = null;
        if (source != null) {
            String[] parts = StringUtils.split(source, "\n\u00a7");
            if (parts.length > 0) {
                location = new Location2(text);
                location.setRef(parts[0]);
                location.setType(Integer.parseInt(parts[1]));
                if (parts.length > 3) {
                    location.setX(Integer.parseInt(parts[2]));
                    location.setY(Integer.parseInt(parts[3]));
                }
            }
        }
        return location;
    }

    /**
     * Specifies whether this location has been selected.
     * @param select
     */
    public void setSelected(boolean select) {
        this.selected = select;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Parses the numeric station id from the reference, either directly or
     * from its "L=" part.
     */
    public int getNumericId() {
        // A plain numeric ref is taken as it is. Otherwise the digits after the first "L=" are
        // read, so "O=X@L=123@X=5" gives 123.
        int endPos = 2;
        int stationId = 0;
        if (ref != null) {
            try {
                stationId = Integer.parseInt(ref);
            } catch (NumberFormatException nex) {
                try {
                    String id = ref.substring(ref.indexOf("L="));
                    while (endPos < id.length()
                            && Character.isDigit(id.charAt(endPos))) {
                        ++endPos;
                    }
                    // If "L=" is missing or no digits follow it, the parse throws, the exception
                    // is caught and 0 is returned. A null ref also gives 0.
                    stationId = Integer.parseInt(id.substring(2, endPos));
                } catch (Exception ex) {
                    // no id available
                }
            }
        }
        return stationId;
    }

	public void setRank(int rank) {
		this.rank = rank;
	}

	public int getRank() {
		return rank;
	}

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getExtra() {
        return extra;
    }

	
}
