/*
 * Gives one shared contacts accessor whose class is picked by the platform SDK version: below 5
 * the old-API subclass, otherwise the new one. The class is loaded by name, so neither subclass is
 * referenced directly.
 */
package de.talnolor.android;

import android.content.Context;

import de.talnolor.ui.AppHelper;

import java.util.ArrayList;

/**
 * base class to access the contacts without api-dependency
 */
public abstract class ContactAccessorBase {
	// indirectly create the accessor, gives api depended access
	private static ContactAccessorBase instance = null;

	public static ContactAccessorBase getInstance() {
		if (instance == null) {
			String classname;
			if (AppHelper.getSdkVersion() < 5) {
				classname = "de.talnolor.android.ContactAccessorOldApi";
			} else {
				classname = "de.talnolor.android.ContactAccessorNewApi";
			}

			// Any reflection failure, such as a missing class or no public no-argument
			// constructor, surfaces as an IllegalStateException. instance stays null, so the next
			// call tries again.
			try {
				instance = (ContactAccessorBase) Class.forName(classname).asSubclass(
						ContactAccessorBase.class).newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		return instance;
	}

	public abstract ArrayList getContacts(Context context);
}
