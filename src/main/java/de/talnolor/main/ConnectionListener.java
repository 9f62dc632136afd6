package de.talnolor.main;

/**
 * This interface triggers methods to update elements which depend on the
 * current TripRequest.
 */
public interface ConnectionListener {
    
    /**
     * Clears all elements that depend on the current TripRequest.
     */
    public void clear();
    
    /**
     * Applies the given TripRequest.
     * 
     * @param request
     */
    public void applyRequest(TripRequest request);
}
