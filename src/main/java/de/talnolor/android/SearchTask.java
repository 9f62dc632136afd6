/*
 * Runs one location search off the UI thread and pushes results and state into the
 * SuggestionAdapter. onLoaded fires only after both the search has finished and setCallback has
 * been called. setCallback sets the volatile finished flag, which isEnabled returns, so calling it
 * also makes run stop at its next check; finish sets done. Both flags are read and written under
 * the task's lock, so whichever of finish or setCallback runs second delivers onLoaded.
 */
package de.talnolor.android;

import de.talnolor.main.LocationListScreen;
import de.talnolor.main.Location2;
import de.talnolor.main.NetworkException;
import de.talnolor.main.TextInputListener;
import de.talnolor.ui.Localizer;

import java.util.Vector;

/**
 * Runnable performing a location search in the background and
 * reporting the results to the SuggestionAdapter.
**/
class SearchTask implements TextInputListener, Runnable {
    final SuggestionAdapter owner;
    private LoadCallback callback;

    private String query;
    private boolean done;
    private volatile boolean finished;

    private int lastState;

    public SearchTask(SuggestionAdapter owner, String query) {
        this.owner = owner;
        this.query = query;
    }

    @Override
    public void run() {
        // State 0 is set before the check. State 2 follows once the selected index has been saved
        // in lastState, which finish restores when it notifies.
        owner.setState(0);

        if (isEnabled()) {
            finish();
            return;
        }


        lastState = owner.getSelectedIndex();
        owner.setState(2);

        Vector results = null;
        String error = "";
        // State 1 marks a completed search and 3 a network failure. On failure the adapter gets
        // the text for key INET_ERR_ plus the error code, and an empty result vector.
        int state = 1;

        try {
            String name = getQuery();
            Location2 loc = new Location2(name);
            applyRequestParams(loc);

            // The task is passed as the TextInputListener; its listener methods below are empty
            // apart from isEnabled.
            results = LocationListScreen.searchLocation(this, loc);

            if(isEnabled()) { finish(); return; }
            owner.fillResults(results, this, query);

            if(isEnabled()) { finish(); return; }
            owner.setState(state);
            owner.getFilter().filter(owner.filterText);

            finish();

        } catch(NetworkException e) {
            if(isEnabled()) {
                finish();
            } else {
                String message = "INET_ERR_" + e.getErrorCode();
                error = Localizer.getText(message);

                owner.setText(error);
                owner.fillResults(new Vector(), this, query);

                state = 3;
                owner.setState(state);
                finish();
            }
        }
    }

    /**
     * A single allowed type narrows the request to that type; with no types or several types, none
     * is set.
     */
    private void applyRequestParams(Location2 loc) {
        if ((owner.types != null) && (owner.types.length == 1))
            loc.setType(owner.types[0]);

        if (owner.text != null)
            loc.setExtra(owner.text);
    }

    private void finish() {
        boolean notify;
        LoadCallback cb;
        synchronized (this) {
            done = true;
            notify = finished;
            cb = callback;
        }

        if (notify) {
            owner.setState(lastState);
            if (cb != null) {
                cb.onLoaded();
            }
        }
    }

    public void setCallback(LoadCallback callback) {
        boolean notify;
        synchronized (this) {
            this.callback = callback;
            finished = true;
            notify = done;
        }
        if (notify && callback != null) {
            callback.onLoaded();
        }
    }

    @Override
    public void setTitle(String text) { }
    @Override
    public void setText(String text) { }
    @Override
    public void setMode(int mode) { }
    @Override
    public void reset() { }
    @Override
    public void setSelection(int index) { }
    @Override
    public void setIndex(int length) { }
    @Override
    public boolean isEnabled() { return finished; }

    public String getQuery() { return query; }

}
