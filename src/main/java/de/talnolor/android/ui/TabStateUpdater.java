/*
 * Sets the tab bar's checked states on the UI thread: the visible tab whose tag equals the current
 * key is checked and the rest are cleared, then the content view is redrawn. Navigator.updateTabs
 * posts this only once the tabs exist and the key is non-null, which the loop relies on.
 */
package de.talnolor.android.ui;

import de.talnolor.ui.AppHelper;

class TabStateUpdater implements Runnable
{

    TabStateUpdater(Navigator navigator)
    {
        this.navigator = navigator;
    }

    @Override
    public void run()
    {
        String currentKey = AppHelper.getCurrentKey();
        int checkedIndex = -1;
        for(int j = 0; j < navigator.tabs.length; j++)
        {
            // If several visible tabs match the key, each is checked and checkedIndex keeps the
            // last one.
            if(navigator.isVisibleOnScreen(navigator.tabs[j]) && currentKey.equals(navigator.tabs[j].getTag().toString()))
            {
                navigator.tabs[j].setChecked(true);
                checkedIndex = j;
            } else
            {
                navigator.tabs[j].setChecked(false);
            }
        }

        // the first tab is checked when no other tab matches the current key
        if(checkedIndex <= 0)
        {
            navigator.tabs[0].setChecked(true);
        } else
        {
            navigator.tabs[0].setChecked(false);
        }
        if(navigator.contentView != null)
        {
            navigator.contentView.invalidate();
        }
    }

    final Navigator navigator;
}
