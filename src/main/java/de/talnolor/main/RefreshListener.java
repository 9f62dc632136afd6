package de.talnolor.main;

/**
 * Interface to notify a pending screen to refresh its current information.
 * 
 */
public interface RefreshListener {

    /**
     * Called when the pending screen is done; success and mode tell implementors whether and what
     * to refresh.
     */
    public void onRefresh(boolean success, int mode);
}
