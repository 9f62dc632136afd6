/*
 * Handles a menu choice only when its source is the navigator's current page and isSamePage holds.
 * The screen's controller sees every such choice; then the title command posts the connection
 * name, and every other choice goes on to the next listener.
 */
package de.talnolor.ui;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.Navigator;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.Talnolor;

class CommandForwarder implements SelectionListener
{
	final ContentScreen target;
	final SelectionListener next;
	CommandForwarder (ContentScreen target, SelectionListener next)
	{
		this.target = target;
		this.next = next;
	}

	@Override
    public void onSelected(Choice c, BasePanel source)
	{
		// Both checks ask the navigator for Talnolor.instance, so a choice from a panel that is no
		// longer on top is dropped here.
		if(source == Navigator.forActivity(Talnolor.instance).getCurrentPage()
				&& Navigator.forActivity(Talnolor.instance).isSamePage())
        {
			target.controller.onMenuItem(c);

			if(c.equals(target.titleCommand)) {
				AppHelper.postMessage(Talnolor.getConnectionName());
			} else {
				next.onSelected(c, source);
			}

        }
	}
}
