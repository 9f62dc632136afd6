package de.talnolor.android.livemap;

import android.graphics.Bitmap;

import com.google.android.maps.GeoPoint;

import de.talnolor.main.Location2;

/**
 * Ein Icon auf der Karte.
 */
public class MapItem {
	
	protected int index;
	protected GeoPoint	point;
	protected final int category;
	protected Bitmap icon;
	protected String title;
	protected int style;
	protected int priority;
	// Referenz auf das Layout
	final BitmapLayout owner;
	
	// Ursprünglicher Ort, falls vorhanden
	protected Location2 location;
	protected int lineCode;
	
	/**
	 * Position, category, title and line code all come from loc; icon stays null. GeoPoint takes
	 * latitude first, so loc's y goes before x.
	 */
	public MapItem( BitmapLayout v, de.talnolor.main.Location2 loc ) {
		owner = v;
		index = -1;
		point = new GeoPoint(loc.getY(),loc.getX());
		location = loc;
		category = loc.getType();
		title = loc.getName();
		lineCode = loc.getNumericId();
	}
	
	/**
	 * 
	 * @param v BitmapLayout
	 * @param y  Breitengrad *1E6
	 * @param x  Laengengrad *1E6
	 * @param aMeansTr Kategorie
	 * @param b08Trmgp Icon
	 * @param ltCodTr Titel
	 */
	public MapItem( BitmapLayout v, int y, int x, int aMeansTr, Bitmap b08Trmgp, String ltCodTr ) {
		owner = v;
		index = -1;
		// y is latitude and x longitude, both in degrees times 1E6. For example, 52.5 degrees
		// becomes 52500000.
		point = new GeoPoint(y,x);
		category = aMeansTr;
		icon = b08Trmgp;
		title = ltCodTr;
	}
	
	public int getLongitudeE6() {
		return point.getLongitudeE6();
	}
	
	public int getLatitudeE6() {
		return point.getLatitudeE6();
	}
	
	/**
	 * If an original location was given, the same object comes back on every call. Otherwise a new
	 * one is built each time, carrying the line code only when it is non-zero.
	 */
	public Location2 createLocation() {
		if( location != null )
			return location;
		Location2 loc;
		if( lineCode != 0 )
			loc = new Location2(title,lineCode,point.getLongitudeE6(),point.getLatitudeE6());
		else
			loc = new Location2(title,point.getLongitudeE6(),point.getLatitudeE6());
		loc.setType(category);
		return loc;
	}
}
