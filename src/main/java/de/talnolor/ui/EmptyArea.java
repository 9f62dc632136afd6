/*
 * Provides a ContentScreen with no view of its own: the constructor ignores all its arguments,
 * getView returns null and getGpsStatus always returns 1.
 */
package de.talnolor.ui;

import android.view.View;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.main.LocationPickListener;

/**
 * Leeres Feld ohne eigene Ansicht
 *
 */
public class EmptyArea extends ContentScreen
{
	public EmptyArea(BasePanel panel, LocationPickListener listener, int reachableDistance, boolean fillColumn)
    {
    }

	public View getView() {
		return null; 
	}
	
	
    public static int getGpsStatus()
    {
        return 1;
    }
    
}
