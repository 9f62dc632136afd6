/*
 * Cuts single icons out of a wide strip bitmap in which the icons sit side by side, each width
 * pixels wide and as tall as the strip. An icon's slice starts at x = width * index, and each
 * constructor checks that the slice ends inside the strip. Strips are loaded once and shared
 * through a static cache keyed by resource name. Named icons are turned into an index through a
 * text table, which is also cached, per strip name.
 */
package de.talnolor.ui;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BitmapHolder;

import java.lang.reflect.Field;
import java.util.Hashtable;

/**
 * Class to store and load images in an efficient way
 * 
 */
public final class MultiImage {

	/**
	 * Text tables keyed by the strip name without the "_small" suffix; each maps an icon name to
	 * its index, stored as a string.
	 */
	static Hashtable hashtableCache = null;

	/**
	 * Loaded strips keyed by resource name including any "_small" suffix, so both sizes of a strip
	 * can be cached side by side.
	 */
	static Hashtable bitmapCache = null;

	private BitmapHolder image;

	private int width;
	private int height;

	private int index;

	/**
	 * The delegate call checks with width 0, so the check that counts is the one below, after
	 * width is set to the strip height, which makes icons square.
	 */
	public MultiImage(BitmapHolder image, int index) {
		this(image, index, 0, 0, 0);
		width = this.image.getHeight();

		if ((this.index + 1) * width > this.image.getWidth()) {
			throw new RuntimeException("MultiImage: icon nr " + this.index
					+ " not in image");
		}
	}

	public MultiImage(BitmapHolder image, int index, int i1, int i2, int i3) {
		if (hashtableCache == null) {
			hashtableCache = new Hashtable();
		}

		if (bitmapCache == null) {
			bitmapCache = new Hashtable();
		}

		this.image = image;
		this.index = index;

		// If the field cannot be read, the medium density is kept and i1 is used.
		int densityDpi = DisplayMetrics.DENSITY_MEDIUM;
		try {
			Field density = DisplayMetrics.class.getField("densityDpi");
			densityDpi = density.getInt(TalnolorActivity.activity.getApplicationContext().getResources().getDisplayMetrics());
		} catch (Exception e) { }

		// i1 is the medium width, i2 the low one and i3 the high one; any other density value
		// falls back to i1.
		switch (densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			this.width = i2;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			this.width = i3;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
		default:
			this.width = i1;
			break;
		}
		
		if ((this.index + 1) * width > this.image.getWidth()) {
			throw new RuntimeException("MultiImage: icon nr " + this.index
					+ " not in image");
		}
		
		this.height = this.image.getHeight();
	}

	public MultiImage(String image, String name, int i1, boolean useIcons) {
		this(new ContextHolder(TalnolorActivity.activity), image, name, i1, useIcons);
	}

	public MultiImage(ContextHolder context, String image, String name,
			int i1, boolean useIcons) {
		String imageLoc = image;

		if (useIcons) {
			imageLoc = imageLoc + "_small";
		}

		if (hashtableCache == null) {
			hashtableCache = new Hashtable();
		}

		if (bitmapCache == null) {
			bitmapCache = new Hashtable();
		}

		this.image = (BitmapHolder) bitmapCache.get(imageLoc);

		if (this.image == null) {
			try {
				this.image = BitmapHolder.loadFromResources(context.getContext(), "/" + imageLoc + ".png");
				bitmapCache.put(imageLoc, this.image);
			} catch (Exception e) {
				// Bild nicht gefunden?
				throw new RuntimeException("MultiImage:" + imageLoc + "," + e.toString(), e);
			}
		}

		Hashtable icons = (Hashtable) hashtableCache.get(image);
		if (icons == null) {
			icons = Localizer.loadTexts(context, image);
			if (icons != null) {
				hashtableCache.put(image, icons);
			}
		}
		// An unknown name gives null, which parseInt rejects, and a missing table makes icons.get
		// fail; both surface as a RuntimeException naming the strip and the icon.
		try {
			index = Integer.parseInt((String) icons.get(name));
		} catch (RuntimeException e) {
			throw new RuntimeException("MultiImage:" + imageLoc + "," + name + "," + e.toString());
		}

		this.width = i1;
		this.height = this.image.getHeight();

		if ((this.index + 1) * this.width > this.image.getWidth()) {
			throw new RuntimeException("MultiImage:" + image + "," + name
					+ ", icon nr " + this.index + " not in image");
		}
	}

	/**
	 * Width 0 is passed on and then replaced by the strip height, so icons are square; e.g. a 24
	 * px high strip with index 3 needs to be at least 96 px wide.
	 */
	public MultiImage(String image, String name) {
		this(image, name, 0, false);

		this.width = this.image.getHeight();

		if ((this.index + 1) * width > this.image.getWidth()) {
			throw new RuntimeException("MultiImage:" + image + "," + name
					+ ", icon nr " + this.index + " not in image");
		}
	}

	public MultiImage(String s, String s1, boolean useIcons) {
		this(s, s1, 0, useIcons);

		this.width = this.image.getHeight();

		if ((this.index + 1) * width > this.image.getWidth()) {
			throw new RuntimeException("MultiImage:" + s + "," + s1
					+ ", icon nr " + this.index + " not in image");
		}
	}

	public MultiImage(ContextHolder context, String s, String s1, boolean useIcons) {
		this(context, s, s1, 0, useIcons);

		this.width = this.image.getHeight();

		if ((this.index + 1) * width > this.image.getWidth()) {
			throw new RuntimeException("MultiImage:" + s + "," + s1
					+ ", icon nr " + this.index + " not in image");
		}
	}

	/**
	 * Uses the whole bitmap as icon 0 at every density.
	 */
	public MultiImage(BitmapHolder bitmi) {
		this(bitmi, 0, bitmi.getWidth(), bitmi.getWidth(), bitmi.getWidth());
	}

	/**
	 * Create a bitmap by cutting it out from the global bitmap
	 * 
	 * @return Bitmap if an image is loaded, else null
	 */
	public Bitmap createIcon() {
		if (this.image == null) {
			return null;
		} else {
			// Example: width 16, index 2 and height 16 copy the 16 x 16 block that starts at x =
			// 32.
			return Bitmap.createBitmap(this.image.getBitmap2(), width * index, 0, width, height);
		}
	}
	
	public int getHeight() {
		return height;
	}
}
