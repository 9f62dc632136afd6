/*
 * Runs on the UI thread and shows the owner row's icon view with its icon resource, or hides it
 * when the resource is zero.
 */
package de.talnolor.ui;

import android.view.View;

class IconVisibilityUpdater implements Runnable
{
    final TextRowView owner;

    IconVisibilityUpdater(TextRowView owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        // iconView stays null until createView builds it, and createView applies the same
        // show-or-hide rule itself.
        if(owner.iconView != null)
            if(owner.iconResource != 0)
            {
                owner.iconView.setBackgroundResource(owner.iconResource);
                owner.iconView.setVisibility(View.VISIBLE);
            }
            else
                owner.iconView.setVisibility(View.GONE);
    }
}
