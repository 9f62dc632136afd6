/*
 * Runs offline searches for a TripRequest through the static OfflinePlanManager and exposes their
 * results without any display code. request.getType() chooses the kind of search: 2 is a train
 * search, 1 a station board, and anything else a connection search. Every method branches on that
 * same value. The load methods set the request time and run the search, while getResultCount and
 * createSectionList read whichever result OfflinePlanManager currently holds. Only connection
 * searches support paging, through hasEarlierResults and hasLaterResults.
 */
package de.talnolor.ui;

import de.talnolor.jni.HLibConnection;
import de.talnolor.jni.HLibConnectionResult;
import de.talnolor.jni.HLibStationBoardResult;
import de.talnolor.jni.HLibTrainSearch;
import de.talnolor.main.TalnolorDateTime;
import de.talnolor.main.TimedItemList;
import de.talnolor.main.TripRequest;

/**
 * Fuehrt einen Abruf aus und liefert die Rueckgabe/Resultate des Abfragekommandos.
 * Unabhaengig von der Darstellung
 *
 */
public class ResultRequester {

    /**
     * Shared by all methods; the load methods overwrite its request time.
     */
    private TripRequest request;
    
    /**
     * Merken der Requestsdaten
    * @param request
    */
    public ResultRequester(TripRequest request) {
    	this.request = request;
    }
    
    /**
     * Ob es davor (zurueck) noch Ergebnisse gibt
    * @return
    */
    public boolean hasEarlierResults() {
        // Train searches and station boards never report earlier results.
        if (request.getType() == 2 ||
            request.getType() == 1)
            return false;

        // The current count is read before the extended search runs, and only a larger count
        // counts as new: 5 available and 8 found gives true, while 5 found gives false.
        int available = OfflinePlanManager.getConnectionResult().getConnectionCount();
    	int found = OfflinePlanManager.searchEarlierConnections().getConnectionCount();
    	
    	if (found <= available)
    		return false;
    	return true;
    }
    
    /**
     * Ob es danach (vor) noch Ergebnisse gibt
    * @return
    */
    public boolean hasLaterResults() {
        if (request.getType() == 2 ||
            request.getType() == 1)
            return false;
        
        // Same comparison as for earlier results: true only if the later search returns more
        // connections than are currently available.
        int available = OfflinePlanManager.getConnectionResult().getConnectionCount();
    	int found = OfflinePlanManager.searchLaterConnections().getConnectionCount();
    	
    	if (found <= available)
    		return false;
    	return true;
    }
    
    /**
     * Anzahl der Ergebniszeilen
    * @return
    */
    public int getResultCount() {
        int result = 0;
        // A missing result gives 0; a station board is capped at 50 rows, so a board with 80
        // entries reports 50.
        if (request.getType() == 2) {
            HLibTrainSearch search = OfflinePlanManager.getTrainSearch();
            if (search != null)
                result = (int)search.getCount();
        }
        else if (request.getType() == 1) {
            HLibStationBoardResult board = OfflinePlanManager.getStationBoardResult();
            if (board != null)
                result = Math.min(board.getCount(), 50); // Limit to 50
        }
        else {
            HLibConnectionResult connectionResult = OfflinePlanManager.getConnectionResult();
            
            if (connectionResult != null)
                result = connectionResult.getConnectionCount();
        }
        return result;
    }
    
    /**
     * Listenobjekt zur Anzeige der Results
    * @param index
    * @return
    */
    public TimedItemList createSectionList(int index) {

        // Stays null when OfflinePlanManager holds no result of the requested kind.
        ConnectionSectionList result = null;
        if (request.getType() == 2) {
            HLibTrainSearch search = OfflinePlanManager.getTrainSearch();
            if (search  != null) {
                 // Train searches pass the request's update time, while station boards pass its
                 // request time.
                 result = new ConnectionSectionList(search, index, request.getUpdateTime());
            }
        }   
        else if (request.getType() == 1) {
            HLibStationBoardResult board = OfflinePlanManager.getStationBoardResult();
            if (board  != null) {
                 result = new ConnectionSectionList(board, index, request.getRequestTime());
            }
            
        }   
        else {
             HLibConnectionResult connection = OfflinePlanManager.getConnectionResult();
            
             if (connection != null) {
                 HLibConnection connect = connection.getConnection(index);
                 result = new ConnectionSectionList(connect, index);
                 // The native connection is disposed as soon as the section list has been built
                 // from it.
                 connect.dispose();
             }
            
        }
        return result;
     }
    
    /**
     * Returns true when the search yields at least one result, and false when the result is null
     * or empty.
     */
    public boolean loadResults(TalnolorDateTime time) {
        boolean end = false;
        
        request.setRequestTime(time);
    
        if (request.getType() == 2) {
            OfflinePlanManager.searchTrains(request);
            HLibTrainSearch search = OfflinePlanManager.getTrainSearch();
            if (search == null || search.getCount() <= 0)
                end = false;
            else
                end = true;
        }
        else if (request.getType() == 1) {
            OfflinePlanManager.searchStationBoardOffline(request);
            HLibStationBoardResult board = OfflinePlanManager.getStationBoardResult();
            if (board == null || board.getCount() <= 0)
                end = false;
            else
                end = true;
        }
        else {
            OfflinePlanManager.searchConnectionOffline(request);
            HLibConnectionResult con = OfflinePlanManager.getConnectionResult();
            if (con == null || con.getConnectionCount() <= 0)
                end = false;
            else
                end = true;
            
        }
        return end;
    }
    
    public boolean loadResultsWithFallback(TalnolorDateTime time, TalnolorDateTime altTime) {
        
        boolean end = false;

        // Departure requests search from time and all others from altTime; the rest matches
        // loadResults.
        if (request.isDeparture())
        	request.setRequestTime(time);
        else
        	request.setRequestTime(altTime);

        if (request.getType() == 2) {
            OfflinePlanManager.searchTrains(request);
            HLibTrainSearch search = OfflinePlanManager.getTrainSearch();
            if (search == null || search.getCount() <= 0)
                end = false;
            else
                end = true;
        }
        else if (request.getType() == 1) {
            OfflinePlanManager.searchStationBoardOffline(request);
            HLibStationBoardResult board = OfflinePlanManager.getStationBoardResult();
            if (board == null || board.getCount() <= 0)
                end = false;
            else
                end = true;
        }
        else {
            OfflinePlanManager.searchConnectionOffline(request);
            HLibConnectionResult con = OfflinePlanManager.getConnectionResult();
            if (con == null || con.getConnectionCount() <= 0)
                end = false;
            else
                end = true;
           
        }
        return end;
    }
}
