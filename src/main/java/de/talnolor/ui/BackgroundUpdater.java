/*
 * Applies the owning row's background resource to its item container on the UI thread, skipping a
 * null container or a zero resource.
 */
package de.talnolor.ui;

class BackgroundUpdater implements Runnable
{
    final TextRowView owner;

    BackgroundUpdater(TextRowView owner)
    {
        this.owner = owner;
    }

    @Override
    public void run()
    {
        if(owner.itemContainer != null)
            if(owner.background != 0)
                owner.itemContainer.setBackgroundResource(owner.background);
    }
}
