package de.talnolor.main;

/**
 * Interface that has a single method.
 * Implementors can respond to the selection of a location and
 * do appropriate follow-up processing.
 *
 */
public interface LocationPickListener {

    /**
     * Handles the selection of a single location.
     *
     * @param location the selected location.
     * @param caller the identifier of the request that asked for the location.
     */
    public void onLocationSelected(Location2 location, int caller);
}
