/*
 * Background step of Navigator.showPage that posts a PageSwitcher for the same navigator to the UI
 * thread.
 */
package de.talnolor.android.ui;

import de.talnolor.android.launcher.TalnolorActivity;

class NavigatorLayoutTask implements Runnable
{
    final Navigator navigator;

    NavigatorLayoutTask(Navigator navigator)
    {
        this.navigator = navigator;
    }

    @Override
    public void run()
    {
        TalnolorActivity.activity.runOnUiThread(new PageSwitcher(this));
    }
}
