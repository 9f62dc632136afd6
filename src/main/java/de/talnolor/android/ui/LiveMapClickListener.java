/*
 * Click handler for the live-map tab: it sends web bug 9 only when "livemap" is not already the
 * current key, then always posts the "livemap" message.
 */
package de.talnolor.android.ui;

import android.view.View;

import de.talnolor.ui.AppHelper;
import de.talnolor.ui.WebBugTracker;

class LiveMapClickListener
    implements android.view.View.OnClickListener
{

    LiveMapClickListener(Navigator navigator)
    {
        this.navigator = navigator;
    }

    @Override
    public void onClick(View view)
    {
        if(!"livemap".equals(AppHelper.getCurrentKey()))
        {
            WebBugTracker.sendWebBug(9);
        }
        AppHelper.postMessage("livemap");
    }

    final Navigator navigator;
}
