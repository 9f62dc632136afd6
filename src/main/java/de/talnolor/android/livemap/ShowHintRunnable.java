/*
 * Shows a message dialog with the CAP_HINT title and the LIVEMAP_FIRST_HINT text, whose callback
 * is built on the owning map screen with code 9.
 */
package de.talnolor.android.livemap;

import de.talnolor.main.RequestCallback;
import de.talnolor.main.ScreenProvider;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.MessageDialog;

class ShowHintRunnable implements Runnable {
	final MapScreen owner;

	ShowHintRunnable(MapScreen owner) {
		this.owner = owner;
	}

	public void run() {
		AppHelper.showScreen ((ScreenProvider) new MessageDialog (Localizer.getText ("CAP_HINT"),
				Localizer.getText ("LIVEMAP_FIRST_HINT"), new RequestCallback (owner, null, 0x9), 0));
	}
}
