package de.talnolor.android.livemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.maps.GeoPoint;

import de.talnolor.main.Talnolor;
import de.talnolor.main.Location2;
import de.talnolor.ui.MultiImage;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Single moving item on the map.
 *
 */
public class TrainMarker {
	/**
	 * Shared by all markers and never cleared here. In line mode it is keyed by label, otherwise
	 * by product id, plus "wort" for the greyed variant.
	 */
	private static Hashtable iconCache = new Hashtable ();
	
	private String lineId;
	private LineGroup segment;
	private long lastUpdate;
	private String subtitle = "";
	private String platform;
	private List entries = new LinkedList ();
	private String label;
	private String stationId;
	private GeoPoint position;
	private float bearing;
	private String departureText;
	private String arrivalText;
	private String extraText;
	private volatile boolean stopped = false;
	private int headingIndex;
	private String fallbackName;
	private int productId;
	private int lineType;
	private int productType;
	/**
	 * 0xffffff, which has no alpha, means no custom fill. In that case getIcon uses the product
	 * colour instead.
	 */
	private int colorFill = 0xffffff;
	private int colorStroke = 0xff000000;
	private boolean highlighted = false;
	
	/**
	 * Create new marker
	 * @param lineId idenifier for this marker
	 */
	public TrainMarker (String lineId) {
		this.lineId = lineId;
	}
	
	/**
	 * Obtain the coordinates of this item.
	 * 
	 * @param interpolate set to true, if the items position should be recalculated
	 * by interpolating between the queued track points for the current time.
	 * If set to false, simply return the last calculated position.
	 *   
	 * @return position of the item
	 */
	public GeoPoint interpolatePosition (boolean interpolate) {
		if (interpolate) {
			long now = System.currentTimeMillis ();
			TimedPosition previous = null;
			TimedPosition next = null;
			
			// Same lock as addTrackPoint, which may clear and refill the queue while this scan
			// runs.
			synchronized (entries) {
				// Entries are expected in ascending time. previous ends as the last point at or
				// before now, next as the first point after it.
				for (Iterator it = entries.iterator (); it.hasNext (); ) {
					next = (TimedPosition) it.next ();
					if (next.time <= now)
						previous = next;
					else if (next.time > now)
						break;
					// Clearing next here means that if every point is in the past, next stays null
					// and the position is kept.
					next = null;
				}
			}
			// Before the first point or after the last one, the last computed position is
			// returned. It is null if no interpolation has succeeded yet.
			if (previous == null || next == null)
				return position;
			
			// next.time > now >= previous.time, so the divisor is positive. long arithmetic keeps
			// ms times E6 deltas from overflowing. Example: lat 100 at t=0, 200 at t=1000, now 250
			// gives 100 + 250*100/1000 = 125.
			long lat = (previous.lat + ((now - previous.time) * (next.lat - previous.lat)) / (next.time - previous.time));
			long lon = (previous.lon + ((now - previous.time) * (next.lon - previous.lon)) / (next.time - previous.time));
			// atan2(dLon, dLat) gives 0 for due north and 90 for due east. The range is -180..180.
			bearing = (float) Math.toDegrees (Math.atan2 (next.lon - previous.lon, next.lat - previous.lat));
			// Stopped only when the point's flag is 0 and the interpolated longitude equals the
			// previous point's.
			if (previous.flag == 0 && lon == previous.lon) {
				stopped = true;
				// 11.25 degrees per step, 32 steps per circle. Index 0 gives 90, index 8 gives 0,
				// and index 12 gives -45, which becomes 315.
				bearing = 90.0f - 11.25f * headingIndex;
				if (bearing < 0.0f)
					bearing += 360.0f;
			}
			else
				stopped = false;
			// The station code comes from the last passed point, and getDisplayName looks it up.
			stationId = ""+previous.code;
			// The values lie between two int coordinates, so the cast back to E6 int keeps them.
			position = new GeoPoint ((int) lat, (int) lon);
		}
		return position;
	}
	
	/**
	 * Get the identifier of this item.  The value returned by this method is immutable.
	 * 
	 * @return identifier for this item
	 */
	public String getLineId () {
		return lineId;
	}
	
	/**
	 * Retrieve the current label of this item.
	 * {@link #setLabel(String)}.
	 *  
	 * @return current label of this item
	 */
	public String getLabel () {
		return label;
	}
	
	/**
	 * Alter the label of this item to your preferred value.
	 * 
	 * @param label new label value
	 */
	public void setLabel (String label) {
		this.label = label;
	}

	/**
	 * Obtain the current path segment of this item.
	 * 
	 * @return the current path segment of this item
	 * @see #setSegment(LineGroup)
	 */
	public LineGroup getSegment () {
		return segment;
	}

	/**
	 * Change the path segment of this item.
	 * 
	 * @param segment the new segment
	 */
	public void setSegment (LineGroup segment) {
		this.segment = segment;
	}

	/**
	 * Obtain the subtitle of this item.
	 * 
	 * @return item subtitle
	 */
	public String getSubtitle () {
		return subtitle;
	}

	/**
	 * Alter the subtitle of this item.
	 * 
	 * @param subtitle the new subtitle
	 */
	public void setSubtitle (String subtitle) {
		this.subtitle = subtitle;
	}
	
	/**
	 * Get the current platform of this item.
	 * 
	 * @return current platform;
	 * @see #setPlatform(String)
	 */
	public String getPlatform () {
		return platform;
	}
	
	/**
	 * Change the current platform of this item.
	 * 
	 * @param platform the new platform
	 */
	public void setPlatform (String platform) {
		this.platform = platform;
	}

	/**
	 * Get the id of the station this item passed last; set by interpolatePosition.
	 * 
	 * @return station id, or null before the first position
	 */
	public String getStationId () {
		return stationId;
	}

	/**
	 * Generate an icon for this item
	 * @return icon for this item
	 */
	public Bitmap getIcon () {
		Bitmap i = null;
		// Line mode caches by label alone. Product mode caches by product id and whether the
		// platform is empty.
		if (LiveMapManager.getInstance().isLiveMapLineMode ()) {
			if ((i = (Bitmap) iconCache.get (getLabel ())) == null) {
				MultiImage multi;
				try {
					multi = new MultiImage ("linelivemaptrainicons", getLabel ());
				}
				catch (Exception e) {
					// An unknown label falls back to the "REPLACE" icon, which is then cached
					// under that label.
					multi = new MultiImage ("linelivemaptrainicons", "REPLACE");
				}
				i = multi.createIcon ();
				iconCache.put (getLabel (), i);
			}
		}
		else {
			int product = getProductId ();
			// No platform, null or empty, selects the greyed, translucent variant.
			boolean special = getPlatform () == null || getPlatform ().length () == 0; 
			MultiImage multi;
			
			String key = ""+product;
			if (special)
				key += "wort";
			
			if ((i = (Bitmap) iconCache.get (key)) == null) {
				try {
					multi = new MultiImage ("products", LiveMapManager.getInstance ().getProductName (product), true);
				}
				catch (Exception e) {
					// Failing to build a product icon is rethrown unchecked, so it is never
					// cached.
					throw new RuntimeException (e);
				}
				// 38x38 canvas. The disc is inset 1px on each side (1..37) so it and its outline
				// fit inside.
				Bitmap tmp = Bitmap.createBitmap (38, 38, Bitmap.Config.ARGB_8888);
				Canvas tmpCanvas = new Canvas (tmp);
				Paint tmpPaint = new Paint ();
				tmpPaint.setFilterBitmap (true);
				Paint paint = new Paint ();
				paint.setAntiAlias (true);
				paint.setStyle (Paint.Style.FILL);
				int rgb = colorFill;
				if (colorFill == 0xffffff)
					rgb = LiveMapManager.getInstance ().getProductColor (product);
				if (special) {
					ColorMatrix matrix = new ColorMatrix ();
					matrix.setSaturation (0.0f);
					paint.setColorFilter (new ColorMatrixColorFilter (matrix));
					// Alpha is forced to 0x55, about 33% opaque. The colour filter above also
					// removes saturation.
					rgb = (rgb & 0xffffff) | 0x55000000;
				}
				paint.setColor (rgb);
				tmpCanvas.drawArc (new RectF (1, 1, 37, 37), 0, 360f, true, paint);
				paint.setStyle (Paint.Style.STROKE);
				if (special)
					paint.setColor (0x55000000);
				else
					paint.setColor (0xff000000);
				tmpCanvas.drawArc (new RectF (1, 1, 37, 37), 0, 360f, true, paint);
				Bitmap w = multi.createIcon ();
				// Centres the product icon. A 24px icon gets an offset of (38 - 24) / 2 = 7.
				tmpCanvas.drawBitmap (w, (38 - BitmapLayout.scaledWidth (w, tmpCanvas)) / 2, (38 - BitmapLayout.scaledHeight (w, tmpCanvas)) / 2, tmpPaint);
				// The cached disc keeps the fill colour of the first marker that built it. Later
				// markers with the same key reuse it.
				iconCache.put (key, tmp);
				i = tmp;
			}
		}
		return i;
	}

	/**
	 * Get current item bearing
	 * @return item bearing
	 */
	public float getBearing () {
		return bearing;
	}

	/**
	 * Set the heading index used for the bearing while the item is stopped
	 * @param packedHeading heading index
	 */
	public void setHeadingIndex (int packedHeading) {
		this.headingIndex = packedHeading;
	}

	/**
	 * Check if this item is currently stopped at a station
	 * 
	 * @return true if this item is stopped
	 */
	public boolean isOnRoute () {
		// Reflects the state set by the last interpolating call to interpolatePosition.
		return stopped;
	}

	/**
	 * Retrieve localized, human readable name of the current station,
	 * where this item is residing
	 *  
	 * @return station name, or the fallback name if no location is known
	 */
	public String getDisplayName () {
		Location2 loc = LiveMapManager.getInstance ().getLine (stationId);
		
		// When live maps are active, the location's name is shown, otherwise the raw station code.
		// fallbackName is used only when no location is found.
		return loc != null ? (Talnolor.isLiveMapsActive () ? loc.getName () : stationId) : fallbackName;
	}
	
	/**
	 * Append point to the animation queue
	 * 
	 * @param timestamp timestamp of the point; a newer timestamp clears the queue
	 * @param latitude lat (E6)
	 * @param longitude lon (E6)
	 * @param flag if non-zero, the item is never considered to be in a stopped state
	 * @param time time at which the item is at this point
	 * @param code current item location code
	 * @param extra extra information
	 */
	public void addTrackPoint (long timestamp, int latitude, int longitude, int flag, long time, int code, int extra) {
		synchronized (entries) {
			// A newer timestamp starts a new batch. An equal or older one appends to the current
			// batch in call order.
			if (lastUpdate < timestamp) {
				lastUpdate = timestamp;
				entries.clear ();
			} 
			TimedPosition next = new TimedPosition (this);
			next.lat = latitude;
			next.lon = longitude;
			next.flag = flag;
			next.code = code;
			next.extraCode = extra;
			next.time = time;
			entries.add (next);
		}
	}

	/**
	 * Alter the label of this item that contains departure time
	 * @param text text to set
	 */
	public void setDepartureText (String text) {
		departureText = text;
	}

	/**
	 * Retrieve the departure text
	 * @return departure text
	 */
	public String getDepartureText () {
		return departureText;
	}

	/**
	 * Alter the label of this item that contains arrival time
	 * @param text text to set
	 */
	public void setArrivalText (String text) {
		arrivalText = text;
	}
	
	/**
	 * Retrieve the arrival text
	 * @return arrival text
	 */
	public String getArrivalText () {
		return arrivalText;
	}
	
	/**
	 * Alter the additional text of this item
	 * @param text text to set
	 */
	public void setExtraText (String text) {
		extraText = text;
	}

	/**
	 * Retrieve the additional text
	 * @return extra text
	 */
	public String getExtraText () {
		return extraText;
	}

	/**
	 * Alter the fallback name value.  Shown only, if no location for the current
	 * station can be determined.
	 *  
	 * @param text text shown if no location can be determined
	 */
	public void setFallbackName (String text) {
		fallbackName = text;
	}
	
	/**
	 * Retrieve current fallback name
	 * @return current fallback name
	 */
	public String getFallbackName () {
		return fallbackName;
	}

	/**
	 * Set the product identifier of this item
	 * @param product product identifier
	 */
	public void setProductId (int product) {
		this.productId = product;
	}
	
	/**
	 * Get the product id of this item
	 * @return product identifier
	 */
	public int getProductId () {
		return productId;
	}

	/**
	 * Set line type of this item
	 * @param lineType new line type
	 */
	public void setLineType (int lineType) {
		this.lineType = lineType;
	}

	/**
	 * Retrieve the line type of this item
	 * @return line type
	 */
	public int getLineType () {
		return lineType;
	}

	/**
	 * Update current product type 
	 * @param type new product type
	 */
	public void setProductType(int type) {
		this.productType = type;
	}

	/**
	 * Retrieve the current product type
	 * @return current product type
	 */
	public int getProductType() {
		return productType;
	}

	/**
	 * Change the fill color of this item
	 * @param colorFill the new fill color
	 */
	public void setColorFill(int colorFill) {
		this.colorFill = colorFill;
	}

	/**
	 * Retrieve the current fill color
	 * @return current fill color
	 */
	public int getColorFill() {
		return colorFill;
	}

	/**
	 * Change the stroke color
	 * @param colorStroke new stroke color
	 */
	public void setColorStroke(int colorStroke) {
		this.colorStroke = colorStroke;
	}
	
	/**
	 * Retrieve the current stroke color
	 * @return current stroke color
	 */
	public int getColorStroke() {
		return colorStroke;
	}

	/**
	 * Check if this item is highlighted
	 * @return true if this item is highlighted
	 */
	public boolean isHighlighted() {
		return highlighted;
	}
	
	/**
	 * Set the highlighted status of this item
	 * @param highlight set to false to turn off the highlight status
	 */
	public void setHighlighted (boolean highlight) {
		this.highlighted = highlight;
	}
}
