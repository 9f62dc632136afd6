/*
 * Click handler for the main tab that posts the "main" message through AppHelper on each click.
 */
package de.talnolor.android.ui;

import android.view.View;

import de.talnolor.ui.AppHelper;

class MainClickListener
    implements android.view.View.OnClickListener
{

    MainClickListener(Navigator navigator)
    {
        this.navigator = navigator;
    }

    @Override
    public void onClick(View view)
    {
        AppHelper.postMessage("main");
    }

    final Navigator navigator;
}
