package de.talnolor.android.livemap;

import com.google.android.maps.GeoPoint;

import de.talnolor.main.Location2;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Route path representation: start and end location, the points between them
 * and an accumulated distance.
 */
public class RoutePath {
	private Location2 start;
	private Location2 end;
	private long distance = 0;
	private List points = new LinkedList();
	
	/**
	 * Create new path
	 * @param start starting station
	 * @param end destination station
	 */
	public RoutePath (Location2 start, Location2 end) {
		this.start = start;
		this.end = end;
	}
	
	/**
	 * Append point to path
	 * @param lon longitude
	 * @param lat latitude
	 */
	public void addPoint (int lon, int lat) {
		// GeoPoint takes latitude first, so the arguments are swapped relative to this method's
		// lon, lat order. Points are kept in call order.
		points.add (new GeoPoint (lat, lon));
	}
	
	/**
	 * Add distance to path
	 * @param segment line group representing the distance to add
	 */
	public void addDistance (LineGroup segment) {
		// Distance only accumulates. The segment's mask value is added as it stands, and nothing
		// in this class resets it.
		distance += segment.getMask ();
	}
	
	/**
	 * Get the starting location
	 * @return starting location
	 */
	public Location2 getStart () {
		return start;
	}
	
	/** 
	 * Get the destination location
	 * @return destination location
	 */
	public Location2 getEnd () {
		return end;
	}
	
	/**
	 * Obtain an iterator for the points that form this path.
	 *  
	 * @return path segment points
	 */
	public Iterator pointIterator () {
		// The iterator runs over the internal list, so calling remove() on it changes this path.
		return points.iterator ();
	}

}
