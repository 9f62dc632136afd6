package de.talnolor.main;

import java.util.Hashtable;

/**
 * Provides methods for a search to signal its process to
 * interested objects.
 * 
 */
public interface SearchCallback
{

    public void cancel();

    /**
     * parameters holds the search arguments; isFollowUp marks a search that continues an earlier
     * one.
     */
    public boolean startSearch(String prompt, Hashtable parameters,
            boolean isFollowUp, String from);

    public void onFinished();
}
