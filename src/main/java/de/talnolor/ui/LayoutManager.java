/*
 * Maps style names to Android resource ids and applies them to an ItemRow. The lazily created
 * singleton reads the public static int fields of four generated resource classes (drawable,
 * color, divider, vdivider) once, by reflection, into tables keyed by field name. applyLayout
 * looks a style name up in those tables, scans four further resource classes by field name on
 * every call, and pushes the ids it finds into the row. A name that is not found yields id 0, or
 * the default text color, rather than an exception.
 */
package de.talnolor.ui;

import android.util.Log;

import de.talnolor.android.jerusalem.R;

import java.lang.reflect.Field;
import java.util.Hashtable;

public class LayoutManager {

	/**
	 * Created on the first getInstance call and then kept, together with its tables, for every
	 * later caller.
	 */
	private static LayoutManager instance = null;
	
	/**
	 * Field name to resource id, built once in the constructor from R.drawable; also holds the
	 * styleName_ODD variants that getDrawableId prefers.
	 */
	Hashtable drawables;
	Hashtable textColors;
	Hashtable bottomDividers;
	Hashtable sideDividers;
	
	/**
	 * Each of the four tables is filled in its own try block, so a reflection failure while
	 * loading one class only logs and leaves that table partly or wholly filled while the others
	 * still load; getInt(null) works because resource fields are static.
	 */
	private LayoutManager(){

		drawables = new Hashtable();
		Field[] flds = de.talnolor.android.R.drawable.class.getFields();
		try{
			for(int i=0; i<flds.length; i++){
				// The id is boxed because the raw Hashtable holds objects only.
				drawables.put(flds[i].getName(), new Integer(flds[i].getInt(null)));
			}
		}catch(Exception e){
			Log.e("LayoutManager", "kann Hintergrund nicht initialisieren", e);
		}

		textColors = new Hashtable();
		flds = de.talnolor.android.R.color.class.getFields();
		try{
			for(int i=0; i<flds.length; i++){
				textColors.put(flds[i].getName(), new Integer(flds[i].getInt(null)));
			}
		}catch(Exception e){
			Log.e("LayoutManager", "kann Textfarbe nicht initialisieren", e);
		}

		bottomDividers = new Hashtable();
		flds = de.talnolor.android.R.divider.class.getFields();
		try{
			for(int i=0; i<flds.length; i++){
				bottomDividers.put(flds[i].getName(), new Integer(flds[i].getInt(null)));
			}
		}catch(Exception e){
			Log.e("LayoutManager", "kann unteren Trenner nicht initialisieren", e);
		}

		sideDividers = new Hashtable();
		flds = de.talnolor.android.R.vdivider.class.getFields();
		try{
			for(int i=0; i<flds.length; i++){
				sideDividers.put(flds[i].getName(), new Integer(flds[i].getInt(null)));
			}
		}catch(Exception e){
			Log.e("LayoutManager", "kann seitlichen Trenner nicht initialisieren", e);
		}

	}

	/**
	 * Lazily creates the instance on first call; later calls return the same object with the
	 * tables already loaded.
	 */
	public static LayoutManager getInstance(){

		if(instance == null){
			instance = new LayoutManager();
		}

		return instance;
	}
	
	public static void release(){
	}
	
	/**
	 * Tries styleName + "_ODD" first when oddDifferentiated is set, and falls back to the plain
	 * name when that entry is missing or holds 0. Example: style ROW with the flag set and only
	 * ROW defined gives the id of ROW; with neither defined the result is 0.
	 */
	public int getDrawableId(String styleName, boolean oddDifferentiated){
		Integer dr = null;
		int resourceId = 0;
		if(oddDifferentiated){
			dr = (Integer) drawables.get(styleName + "_ODD");
			if(dr != null) resourceId = dr.intValue();
		}
		if(resourceId == 0){
			dr = (Integer) drawables.get(styleName);
			if(dr != null) resourceId = dr.intValue();
		}
		return resourceId;
	}

	private int getTextColor(String styleName){
		Integer dr = (Integer) textColors.get(styleName);
		// The fallback comes from the imported R class, not from the de.talnolor.android.R classes
		// the tables were built from.
		return (dr != null)? dr.intValue(): R.color.TA_DEF;
	}
	
	/**
	 * Returns 0 when the style has no bottom divider entry; getSideDivider below does the same for
	 * side dividers.
	 */
	private int getBottomDivider(String styleName){
		Integer dr = (Integer) bottomDividers.get(styleName);
		return (dr != null)? dr.intValue(): 0;
	}
	
	private int getSideDivider(String styleName){
		Integer dr = (Integer) sideDividers.get(styleName);
		return (dr != null)? dr.intValue(): 0;
	}
	
	/**
	 * Resolves the four table-based ids first, then, for each of four resource classes, scans its
	 * fields for one named exactly styleName and hands its value to the matching row setter. The
	 * break stops at the first match, and when no field matches that setter is not called, so the
	 * row keeps its earlier value. Each scan has its own try, so a failure in one class does not
	 * skip the others.
	 */
	public void applyLayout(ItemRow zeile, String styleName, boolean oddDifferentiated){

		final int drawableId = getDrawableId(styleName, oddDifferentiated);
		
		final int textColor = getTextColor(styleName);
		
		final int bottomDivider = getBottomDivider(styleName);
		
		final int sideDivider = getSideDivider(styleName);
		
		try{
			// These classes are scanned by reflection on every call instead of being cached in a
			// table like the four above.
			Field[] flds = de.talnolor.android.R.fillContent.class.getFields();
			for(int i=0; i<flds.length; i++){
				if(flds[i].getName().equals(styleName)){
					zeile.setFillContent(flds[i].getInt(null));
					break;
				}
			}
		}catch(Exception e){
			Log.e("LayoutManager.setLayout", "kann Ausrichtung nicht setzen <" + styleName + "> ", e);
		}
		
		try{
			Field[] flds = de.talnolor.android.R.gravityLeft.class.getFields();
			for(int i=0; i<flds.length; i++){
				if(flds[i].getName().equals(styleName)){
					zeile.setGravityLeft(flds[i].getInt(null));
					break;
				}
			}
		}catch(Exception e){
			Log.e("LayoutManager.setLayout", "kann Ausrichtung nicht setzen <" + styleName + "> ", e);
		}
		
		try{
			Field[] flds = de.talnolor.android.R.alignVertical.class.getFields();
			for(int i=0; i<flds.length; i++){
				if(flds[i].getName().equals(styleName)){
					zeile.setAlignVertical(flds[i].getInt(null));
					break;
				}
			}
		}catch(Exception e){
			Log.e("LayoutManager.setLayout", "kann Ausrichtung nicht setzen <" + styleName + "> ", e);
		}
		
		try{
			Field[] flds = de.talnolor.android.R.alignText.class.getFields();
			for(int i=0; i<flds.length; i++){
				if(flds[i].getName().equals(styleName)){
					zeile.setAlignText(flds[i].getInt(null));
					break;
				}
			}
		}catch(Exception e){
			Log.e("LayoutManager.setLayout", "kann Ausrichtung nicht setzen <" + styleName + "> ", e);
		}
		
		// Applied last and unconditionally, so an unknown style still sets 0, or the default
		// color, on the row; the bottom divider id goes to setIconResource.
		zeile.setBackground(drawableId);
		
		zeile.setTextColorId(textColor);
		
		zeile.setIconResource(bottomDivider);

		zeile.setSideDivider(sideDivider);

	}

}
