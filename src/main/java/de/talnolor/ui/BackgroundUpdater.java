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
        // Nothing happens before a layout is registered, or when the background is 0.
        if(owner.layoutView != null)
            if(owner.background != 0)
                owner.layoutView.setBackgroundResource(owner.background);
    }
}
