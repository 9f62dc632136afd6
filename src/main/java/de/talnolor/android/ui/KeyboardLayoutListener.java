package de.talnolor.android.ui;

import android.graphics.Rect;
import android.view.View;

import de.talnolor.android.launcher.TalnolorActivity;

/**
 * Hides the navigation bar while the visible window frame is shorter than the root view,
 * e.g. while the soft keyboard is shown.
 */
class KeyboardLayoutListener
    implements android.view.ViewTreeObserver.OnGlobalLayoutListener
{

    KeyboardLayoutListener(Navigator navigator)
    {
        this.navigator = navigator;
    }

    @Override
    public void onGlobalLayout()
    {
        Rect rect = new Rect();
        TalnolorActivity.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        // The bar shows only when the visible frame reaches the bottom of the root view.
        navigator.navBar.setVisibility(rect.bottom >= navigator.navBar.getRootView().getBottom() ? View.VISIBLE : View.GONE);
    }

    final Navigator navigator;
}
