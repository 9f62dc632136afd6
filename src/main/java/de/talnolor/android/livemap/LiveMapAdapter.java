/*
 * List adapter that turns parallel arrays of names, descriptions and optional icon indices into
 * rows, built the same way for the closed and the drop-down view. Each row is a vertical pair of a
 * bold name and a description. When icon indices are given, the pair sits beside an icon cut from
 * the /map.png image. getCount limits rows to the shortest array, so buildRow only receives
 * positions that exist in every array.
 */
package de.talnolor.android.livemap;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BitmapHolder;
import de.talnolor.ui.MultiImage;

import java.io.IOException;

public class LiveMapAdapter extends BaseAdapter {
	/**
	 * Parallel arrays indexed by row position; iconIds may be null, and then rows carry no icon.
	 */
	String[] names = null;
	String[] descriptions = null;
	int[] iconIds = null;
	
	public LiveMapAdapter (String[] names, String[] descriptions) {
		this.names = names;
		this.descriptions = descriptions;
		this.iconIds = null;
	}

	public LiveMapAdapter (String[] names, String[] descriptions, int[] iconIds) {
		this.names = names;
		this.descriptions = descriptions;
		this.iconIds = iconIds;
	}

	/**
	 * With arrays of lengths 5, 4 and 6 the count is 4, which keeps every index used in buildRow
	 * within bounds.
	 */
	public int getCount() {
		return iconIds != null ? Math.min (iconIds.length, Math.min (names.length, descriptions.length)) :
			Math.min (names.length, descriptions.length);
	}

	/**
	 * Items and ids are the position itself; callers map it back to the arrays.
	 */
	public Object getItem(int i) {
		return i;
	}

	public long getItemId(int i) {
		return i;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		return buildRow (position, convertView, parent);
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return buildRow (position, convertView, parent);
	}

	/**
	 * convertView is never reused, so every call builds new views. layout holds the text pair;
	 * layout2 is what gets returned, either that pair or a horizontal row wrapping the icon and
	 * the pair.
	 */
	private View buildRow (int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		LinearLayout layout2 = layout = new LinearLayout (TalnolorActivity.activity);
		layout.setOrientation (LinearLayout.VERTICAL);
		TextView view = new TextView (TalnolorActivity.activity);
		if (names [position] != null)
			view.setText (names [position]);
		view.setTypeface (view.getTypeface (), Typeface.BOLD);
		layout.addView (view, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		view = new TextView (TalnolorActivity.activity);
		// A null description and the literal "---" both show as empty text.
		if (descriptions [position] != null && !descriptions [position].equals ("---"))
			view.setText (descriptions [position]);
		else
			view.setText ("");
		layout.addView (view, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		MultiImage icon = null;
		try {
			if (iconIds != null)
				icon = new MultiImage (BitmapHolder.load ("/map.png"), iconIds [position]);
		} catch (IOException ignored) {
			// If the image cannot be loaded, the row falls back to the text pair without an icon.
			return layout2;
		}
		if (icon != null) {
			layout2 = new LinearLayout (TalnolorActivity.activity);
			ImageView image = new ImageView (TalnolorActivity.activity);
			image.setImageBitmap (icon.createIcon ());
			layout2.setGravity (Gravity.CENTER_VERTICAL);
			layout2.addView (image, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layout2.addView (layout, new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		return layout2;
	}
}
