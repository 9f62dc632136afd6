/*
 * Wraps the Context passed at construction and returns it unchanged.
 */
package de.talnolor.ui;

import android.content.Context;

public class ContextHolder {
	
	Context context = null;
	
	public ContextHolder(Context ctx) {

		this.context = ctx;

	}

	public Context getContext() {
		return context;
	}

}
