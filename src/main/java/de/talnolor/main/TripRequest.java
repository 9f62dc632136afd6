/*
 * Holds the parameters of one trip search: start, target, optional via and possible destinations,
 * time, direction, products and train-search details. toQueryString writes them as
 * newline-separated key=value lines, toBytes encodes that text, and the byte[] constructor reads
 * it back through StringUtils.parseProperties, so writer and reader must keep the same keys. The
 * bcomplete flag gates a second block of fields; when it is 0 only the locations, time and flags
 * are carried. getHashKey derives a short key from the locations and the options that tell two
 * searches apart.
 */
package de.talnolor.main;

import java.util.Hashtable;
import java.util.Vector;

public class TripRequest {
    private Location2 startLocation;
    private Location2 targetLocation;
    private Location2[] possibleDestinations;
    private Location2 viaLocation;
	/**
	 * 0 when the target is a full location and 1 when only a target name is known, as set by the
	 * two location constructors; getTargetName, getHashKey and isRefreshable branch on it.
	 */
	private int type;
    private String products = "";
    private TalnolorDateTime requestTime;
    /**
     * New requests start complete, so toQueryString writes the full block unless
     * setComplete(false) is called.
     */
    private boolean complete = true;
	private boolean locked = false;
	private boolean marked = false;
    private String remarks = null;
    private int trainNr = -1;
    private int cycleNr = -1;
    private int poolUic = -1;
    private String trainName = null;
    private int startStationTrain = 0;
    private int targetStationTrain = 0;
    private Location2 trainLocation = null;
    private TalnolorDateTime trainBaseTime = null;
    private Location2[] trainLocations = null;
    private boolean departure = true;
    /**
     * Read from configuration for every new instance, so a missing or non-numeric DEF_SERVER_TYPE
     * makes construction throw a NumberFormatException.
     */
    private int serverType = Integer.parseInt((String)Talnolor.config.get("DEF_SERVER_TYPE"));
    private boolean routeFlag = false;
    private boolean partialResult = true;
    private boolean cacheable = true;
	private boolean bikeAllowed = false;
	private boolean sotRequest = false;
    private String checksum = null;
    private String vnParameter = null;
    private boolean vnNachfahrplan = true;
    private String textFilter;
	private TalnolorDateTime updateTime;
	private boolean updated = false;
	private boolean online = true;

    private String extraInfo1 = null;
    private String extraInfo2 = null;

    /**
     * A zero-length array is stored as null, so the getter and the serializer see a single "no
     * destinations" value.
     */
    public void setPossibleDestinations(Location2[] possibleDestinations) {
        if (possibleDestinations == null || possibleDestinations.length != 0)
            this.possibleDestinations = possibleDestinations;
    	else
    		this.possibleDestinations = null;
    }

    /**
     * An empty filter is stored as null, so toQueryString leaves out the textFilter line.
     */
    public void setTextFilter(String textFilter) {
        if (textFilter == null || !textFilter.equals(""))
            this.textFilter = textFilter;
    	else
    		this.textFilter = null;
    }

    /**
     * Wraps the bare target name in a new location; getTargetName returns that name only for this
     * type 1 request.
     */
    public TripRequest(Location2 startLocation, String targetName, TalnolorDateTime requestTime) {
        this.type = 1;
        this.startLocation = startLocation;
        this.targetLocation = new Location2(targetName);
        this.requestTime = requestTime;
    }

    public TripRequest(Location2 startLocation, Location2 targetLocation, TalnolorDateTime requestTime) {
        this.type = 0;
        this.requestTime = requestTime;
        this.startLocation = startLocation;
        this.targetLocation = targetLocation;
    }
    
    /**
     * Rebuilds a request from toBytes output. An absent bdepart or bvnnachfahrplan means false
     * here, although a newly built request defaults both to true. bcomplete must be present, and
     * when it is not 0, type, serverType, iTrainNr, iCycleNr and iPoolUic must be too, or
     * Integer.parseInt throws.
     */
    public TripRequest(byte[] bytes) {
    	Hashtable ht = StringUtils.parseProperties(bytes);
    	this.startLocation = Location2.parse((String)ht.get("startLocationName"), (String)ht.get("startLocation"));
    	this.targetLocation = Location2.parse((String)ht.get("targetLocationName"), (String)ht.get("targetLocation"));
    	
    	// requestTime holds the millisecond value written by toQueryString; without the key the
    	// time stays null.
    	if (ht.containsKey("requestTime")) {
    		this.requestTime = new TalnolorDateTime();
    		this.requestTime.setMillis(Long.parseLong((String)ht.get("requestTime")));
    	}
    	else this.requestTime = null;
    	
    	if (!ht.containsKey("bdepart") || Integer.parseInt((String)ht.get("bdepart")) == 0) this.departure = false;
    	if (!ht.containsKey("bvnnachfahrplan") || Integer.parseInt((String)ht.get("bvnnachfahrplan")) == 0) this.vnNachfahrplan = false;
		if (ht.containsKey("bbike") && Integer.parseInt((String)ht.get("bbike")) == 1) this.bikeAllowed = true;
		if (ht.containsKey("sotrequest") && Integer.parseInt((String)ht.get("sotrequest")) == 1) this.sotRequest = true;
    	
    	if (Integer.parseInt((String)ht.get("bcomplete")) == 0) this.complete = false;
    	else {
    		this.vnParameter = (String)ht.get("vnparameter");
    		if (ht.containsKey("viaLocation")) this.viaLocation = Location2.parse((String)ht.get("viaLocationName"), (String)ht.get("viaLocation"));
    		this.products = (String)ht.get("productsField");
    		this.type = Integer.parseInt((String)ht.get("type"));
    		
    		// Destinations are read by consecutive index from 0 and stop at the first missing
    		// index; an empty result becomes null, as in setPossibleDestinations.
    		Vector v = new Vector();
    		while (ht.containsKey("possibleDestinations" + v.size())) v.addElement(Location2.parse((String)ht.get("possibleDestinations" + v.size() + "Name"), (String)ht.get("possibleDestinations" + v.size())));
			if (v.size() > 0) {
				this.possibleDestinations = new Location2[v.size()];
				v.copyInto(this.possibleDestinations);
			}
			else this.possibleDestinations = null;
			
    		if (ht.containsKey("textFilter")) this.textFilter = (String)ht.get("textFilter");
    		else this.textFilter = null;

			this.serverType = Integer.parseInt((String)ht.get("serverType"));
		   
    		this.trainNr = Integer.parseInt((String)ht.get("iTrainNr"));
    		this.cycleNr = Integer.parseInt((String)ht.get("iCycleNr"));
    		this.poolUic = Integer.parseInt((String)ht.get("iPoolUic"));

    		// The train search is restored only when both its name and start station are present,
    		// matching the writer, which emits the four train keys only for a named train with a
    		// nonzero start station; baseTimeTrainSearch and iTargetStationTrain are then
    		// required.
    		if (ht.containsKey("sTrain") && ht.containsKey("iStartStationTrain")) {
    			this.trainName = (String)ht.get("sTrain");
    			this.trainBaseTime = new TalnolorDateTime();
    			this.trainBaseTime.setMillis(Long.parseLong((String)ht.get("baseTimeTrainSearch")));
    			this.startStationTrain = Integer.parseInt((String)ht.get("iStartStationTrain"));
    			this.targetStationTrain = Integer.parseInt((String)ht.get("iTargetStationTrain"));
    		}
    		
    		if (ht.containsKey("checksum")) this.checksum = (String)ht.get("checksum");
    	}
    }
    
    /**
     * Builds one "key=value\n" line per field, writing boolean flags as 1 or 0, e.g. "bdepart=1\n"
     * for a departure search. Fields after bcomplete are written only for complete requests, and
     * the requestTime, vnparameter, viaLocation, textFilter and checksum lines are left out when
     * their value is null.
     */
    public String toQueryString() {
    	StringBuffer buf = new StringBuffer();
    	
    	buf.append("startLocationName=").append(startLocation.getName()).append("\n");
    	buf.append("startLocation=").append(startLocation.toKey()).append("\n");
    	buf.append("targetLocationName=").append(targetLocation.getName()).append("\n");
    	buf.append("targetLocation=").append(targetLocation.toKey()).append("\n");
    	if (requestTime != null) buf.append("requestTime=").append("" + requestTime.getMillis()).append("\n");
    	
    	buf.append("bdepart=").append(departure ? "1" : "0").append("\n");
    	buf.append("bvnnachfahrplan=").append(vnNachfahrplan ? "1" : "0").append("\n");
    	if (vnParameter != null) buf.append("vnparameter=").append(getVnParameter()).append("\n");
		buf.append("bbike=").append(bikeAllowed ? "1" : "0").append("\n");
		buf.append("sotrequest=").append(sotRequest ? "1" : "0").append("\n");

    	buf.append("bcomplete=").append(complete ? "1" : "0").append("\n");
    	
    	if (complete) {
    		if (viaLocation != null) {
    			buf.append("viaLocationName=").append(viaLocation.getName()).append("\n");
    			buf.append("viaLocation=").append(viaLocation.toKey()).append("\n");
    		}
    		buf.append("productsField=").append(products).append("\n");
    		buf.append("type=").append("" + type).append("\n");
    		
    		if (possibleDestinations != null) for (int i = 0; i < possibleDestinations.length; i++) {
    			buf.append("possibleDestinations" + i + "Name=").append(possibleDestinations[i].getName()).append("\n");
    			buf.append("possibleDestinations" + i + "=").append(possibleDestinations[i].toKey()).append("\n");
    		}
    		if(textFilter != null) {
    			buf.append("textFilter=").append(textFilter).append("\n");
    		}
    		
    		buf.append("serverType=").append(serverType).append("\n");

    		buf.append("iTrainNr=").append("" + trainNr).append("\n");
    		buf.append("iCycleNr=").append("" + cycleNr).append("\n");
    		buf.append("iPoolUic=").append("" + poolUic).append("\n");
    		
    		// trainBaseTime must be set whenever this block runs, because its millis are written
    		// unconditionally.
    		if (trainName != null && startStationTrain != 0) {
    			buf.append("sTrain=").append(trainName).append("\n");
    			buf.append("baseTimeTrainSearch=").append("" + trainBaseTime.getMillis()).append("\n");
    			buf.append("iStartStationTrain=").append("" + startStationTrain).append("\n");
    			buf.append("iTargetStationTrain=").append("" + targetStationTrain).append("\n");
    		}
    	}
    	
    	if (checksum != null) buf.append("checksum=").append(checksum).append("\n");
    	
    	return buf.toString();
    }
    
    public byte[] toBytes() {
    	String s = toQueryString();
    	return StringUtils.encodeText(s);
    }

	public void setViaLocation(Location2 viaLocation) {
		this.viaLocation = viaLocation;
	}
	
	public void setStartLocation(Location2 startLocation) {
		this.startLocation = startLocation;
	}
	
	public void setTargetLocation(Location2 targetLocation) {
		this.targetLocation = targetLocation;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Null is stored as "", so getHashKey and the serializer always get a string.
	 */
	public void setProducts(String products) {
		if (products != null) this.products = products;
		else this.products = "";
	}
	
	public void setComplete(boolean complete) {
		this.complete = complete;
	}
	
	public boolean isComplete() {
		return complete;
	}
	
	public Location2 getStartLocation() {
        return startLocation;
    }
    
    public Location2 getTargetLocation() {
        return this.targetLocation;
    }

    public Location2[] getPossibleDestinations() {
        return this.possibleDestinations;
    }

    public String getTextFilter() {
        return this.textFilter;
    }

    /**
     * A name is returned only for type 1 requests; type 0 requests yield null.
     */
    public String getTargetName() {
        return type == 1 ? targetLocation.getName() : null;
    }

    public Location2 getViaLocation() {
        return viaLocation;
    }
    
    public String getProducts() {
        return products;
    }
    
    public TalnolorDateTime getRequestTime() {
        return requestTime;
    }
    
    /**
     * Concatenates the start and target names and, for type 0 only, the via name, the products
     * string (or a fixed run of '1' characters when it is empty) and "b" when bikes are allowed;
     * the result is the hex form of String.hashCode. For a type 1 request from "A" to "B" the
     * string is "AB", whose hash 2081 gives "821".
     */
    public String getHashKey() {
    	String hashKey = startLocation.getName() + targetLocation.getName();
    	if (this.type == 0) {
    		if (viaLocation != null) hashKey += viaLocation.getName();
    		if (products.equals("")) hashKey += "11111111111111"; else hashKey += products;
    		if (isBikeAllowed()) hashKey += "b"; 
    	}
    	return Integer.toHexString(hashKey.hashCode());
    }
    
    public int getType() {
        return type;
    }
    
    public void setRequestTime(TalnolorDateTime requestTime) {
        this.requestTime = requestTime;
    }
    
    public void setServerType(int serverType) {
        this.serverType = serverType;
    }

    public int getServerType() {
        return serverType;
    }

    public String getCustomStartName() {
    	return remarks;
    }
    
    /**
     * Sets the fields that toQueryString writes as the train-search block; a startStation of 0
     * keeps that block out of the output.
     */
    public void setTrainSearch(String trainName, TalnolorDateTime baseTime, int startStation, int targetStation) {
    	this.trainName = trainName;
    	this.trainBaseTime = baseTime;
    	this.startStationTrain = startStation;
    	this.targetStationTrain = targetStation;
    }

    public String getTrainName() {
    	return trainName;
    }

    public int getStartStationTrain() {
    	return startStationTrain;
    }

    public int getTargetStationTrain() {
    	return targetStationTrain;
    }

    /**
     * These three numbers are written in every complete request and stay at -1 until set.
     */
    public void setTrainNumbers(int trainNr, int cycleNr, int poolUic) {
    	this.trainNr = trainNr;
    	this.cycleNr = cycleNr;
    	this.poolUic = poolUic;    
    }

    /**
     * Sets the train numbers through setTrainNumbers, plus the name, location and base time; the
     * start and target station indices are left as they were.
     */
    public void setTrainDetails(int trainNr, int cycleNr, int poolUic, String trainName, Location2 trainLocation, TalnolorDateTime trainBaseTime) {
        setTrainNumbers(trainNr, cycleNr, poolUic);
        this.trainLocation = trainLocation;
        this.trainName = trainName;
        this.trainBaseTime = trainBaseTime;
    }

    /**
     * Sets the train name used by the train-search block together with the list of locations
     * returned by getTrainLocations.
     */
    public void setTrainSearchLocations(String trainName, Location2[] trainLocations) {
    	this.trainName = trainName;
    	this.trainLocations = trainLocations;
    }

    public int getTrainNr() {
    	return trainNr;
    }

    public int getCycleNr() {
    	return cycleNr;
    }

    public int getPoolUic() {
    	return poolUic;
    }

    public void setDeparture(boolean departure) {
        this.departure = departure;
    }

    public boolean isDeparture() {
        return departure;
    }
    
	/**
	 * The flag set here is the one isOfflineRequested reports.
	 */
	public void setFlagM(boolean b) {
		this.marked = b;
	}
	
	public boolean isOfflineRequested() {
		return marked;
	}
	
	public void setOnline(boolean online) {
		this.online = online;
	}
	
	/**
	 * No favorite record is attached to a request, so there is none.
	 */
	public String getFavorite() {
		return null;
	}
	
	/**
	 * A request carries no URL of its own.
	 */
	public String getUrl() {
		return null;
	}
	
	public void setRouteFlag(boolean routeFlag) {
		this.routeFlag = routeFlag;
	}

	public boolean isBikeAllowed() {
		return bikeAllowed;
	}
	
	public void setBikeAllowed(boolean bikeAllowed) {
		this.bikeAllowed = bikeAllowed;
	}
	
	public void setSotRequest(boolean b) {
		sotRequest = b;
	}
	
	public boolean isSotRequest() {
		return sotRequest;
	}
	
	
	public void setConnectionContext(String vnParameter, boolean vnNachfahrplan) {
		this.vnParameter = vnParameter;
		this.vnNachfahrplan = vnNachfahrplan;
	}
	
	public String getVnParameter() {
		return vnParameter;
	}
	
	public boolean isPlanned() {
		return vnNachfahrplan;
	}
	
	/**
	 * Neither the stored bytes nor any parser carry a reference id, so there is none.
	 */
	public String getReferenceId() {
		return null;
	}
	
	/**
	 * No request is linked to another one, so there is none.
	 */
	public TripRequest getLinkedRequest() {
		return null;
	}
	
	/**
	 * Nothing marks a request as a correction request, so it never is one.
	 */
	public boolean isCorrection() {
		return false;
	}
	
	public Location2 getTrainLocation() {
		return trainLocation;
	}
	
	public TalnolorDateTime getTrainBaseTime() {
		return trainBaseTime;
	}

	public boolean isLocked() {
		return locked;
	}

	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}
	
	public Location2[] getTrainLocations() {
		return trainLocations;
	}

	public boolean isPartialResult() {
		return partialResult;
	}
	
	/**
	 * A request for alternatives asks for the full result, not a partial one.
	 */
	public void setForAlternatives(boolean forAlternatives) {
		this.partialResult = !forAlternatives;
	}
	
	public boolean isCacheable() {
		return cacheable;
	}
	
	/**
	 * The storable flag becomes the value that isCacheable returns.
	 */
	public void setStorable(boolean storable) {
		this.cacheable = storable;
	}

	public void setUpdateTime(TalnolorDateTime updateTime) {
		this.updateTime = updateTime;
	}

	public TalnolorDateTime getUpdateTime() {
		return updateTime;
	}

	/**
	 * Nothing marks a request as outdated, so none needs an update.
	 */
	public boolean needsUpdate() {
		return false;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	public void setExtraInfo1(String extraInfo1) {
		this.extraInfo1 = extraInfo1;
	}

	public String getExtraInfo1() {
		return this.extraInfo1;
	}

	public void setExtraInfo2(String extraInfo2) {
		this.extraInfo2 = extraInfo2;
	}

	public String getExtraInfo2() {
		return this.extraInfo2;
	}
	/**
	 * A request is refreshable unless bikes are allowed or it is an arrival search with a type 1
	 * target; for example an arrival search to a named target gives false, and a departure search
	 * without bikes gives true.
	 */
	public boolean isRefreshable() {
		return (isDeparture() || getType() != 1) && !isBikeAllowed();
	}
}
