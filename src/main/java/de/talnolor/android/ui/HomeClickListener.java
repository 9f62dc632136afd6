/*
 * Click handler for the home tab: each click posts the "home" message through AppHelper and
 * changes no other state.
 */
package de.talnolor.android.ui;

import android.view.View;

import de.talnolor.ui.AppHelper;

class HomeClickListener
    implements android.view.View.OnClickListener
{

    HomeClickListener(Navigator navigator)
    {
        this.navigator = navigator;
    }

    @Override
    public void onClick(View view)
    {
        AppHelper.postMessage("home");
    }

    final Navigator navigator;
}
