/*
 * Base for form inputs: each one supplies its Android view and can be attached to a ListPanel
 * model.
 */
package de.talnolor.android.ui;

import android.view.View;

public abstract class FormField
{
    private String label = "";
	private ListPanel model;

    public ListPanel getModel()
    {
        return model;
    }

    public void setModel(ListPanel screen)
    {
    	this.model = screen;
    }

    protected abstract View getView();
}
