/*
 * Supplies the BasePanel to display, so dialogs can be cast to this type and passed to
 * AppHelper.showScreen.
 */
package de.talnolor.main;

public interface ScreenProvider {

	public de.talnolor.android.ui.BasePanel getScreen();
	
}
