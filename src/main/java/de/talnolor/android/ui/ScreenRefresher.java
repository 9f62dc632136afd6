package de.talnolor.android.ui;

/**
 * Invalidates the view of a screen; posted to the UI thread.
 */
class ScreenRefresher implements Runnable
{
    /**
     * Must run on the UI thread. getView() must be non-null.
     */
    final ViewScreen screen;

    ScreenRefresher(ViewScreen viewpanel)
    {
        screen = viewpanel;
    }

    @Override
    public void run()
    {
        screen.getView().invalidate();
    }
}
