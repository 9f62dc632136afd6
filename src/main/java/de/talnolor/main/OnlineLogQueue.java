package de.talnolor.main;

import de.talnolor.ui.RecordStoreCache;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Entries are persisted in "LoggingQueue" under key (index, url) with value (params, type). Each
 * URL holds consecutive indices from firstIds to lastIds. urlIds gives each URL an order number
 * used to step through the services.
 */
public class OnlineLogQueue {

    private static Hashtable urlIds = null;
    private static Hashtable firstIds = null;
    private static Hashtable lastIds = null;
    private static int idCounter = 0;
    private static int nextIndex = 0;

    /**
     * Rebuilds the tables from stored keys only once per process or after reset. Order numbers
     * follow record store enumeration order, so the service order can differ after a restart.
     */
    private static void initQueues() {
        if (urlIds == null) {
            urlIds = new Hashtable();
            firstIds = new Hashtable();
            lastIds = new Hashtable();
            RecordStoreCache rs = RecordStoreCache.open("LoggingQueue");
            Enumeration e = rs.keys();
            String key;
            int pos;
            String url;
            int id;
            while (e.hasMoreElements()) {
                key = (String) e.nextElement();
                String[] keyParts = StringUtils.split(key);
                url = keyParts[1];
                id = Integer.parseInt(keyParts[0]);
                if (firstIds.containsKey(url)) {
                    pos = ((Integer) firstIds.get(url)).intValue();
                    int last = ((Integer) lastIds.get(url)).intValue();
                    // den kleinsten und größten Index pro URL merken
                    if (id < pos) {
                        firstIds.put(url, new Integer(id));
                    }
                    else
                    if (id > last) {
                        lastIds.put(url, new Integer(id));
                    }
                }
                else {
                    idCounter += 1;
                    urlIds.put(url, new Integer(idCounter));
                    firstIds.put(url, new Integer(id));
                    lastIds.put(url, new Integer(id));
                }
            }
            nextIndex = 0;
        }
    }

    public synchronized static void enqueue(String url, String params, int type) {
        initQueues();
        if (url == null) {
            throw new IllegalArgumentException("URL is null");
        }
        if (params == null) {
            params = "";
        }
        else {
            params = params.trim();
        }
        // A URL with no pending entries restarts at index 1; otherwise the new index follows its
        // last one.
        int entrynum = 1;
        if (firstIds.containsKey(url)) {
            entrynum = ((Integer) lastIds.get(url)).intValue() + 1;
        }
        else {
            // neue URL - in beide Hashes übertragen
            idCounter += 1;
            urlIds.put(url, new Integer(idCounter));
            firstIds.put(url, new Integer(1));
        }
        lastIds.put(url, new Integer(entrynum));

        // Index, URL
        String key = StringUtils.join(new String[] {entrynum + "", url});
        // Parameter, Typ
        String val = StringUtils.join(new String[] {params, type + ""});

        RecordStoreCache rs = RecordStoreCache.open("LoggingQueue");
        rs.put(key, val);

        // Trimming starts once last - first exceeds 50, e.g. first 1 and last 52. Indices 1..25
        // are then removed and first becomes 26.
        int limit = 50; // ab wie vielen Einträgen eine URL gekürzt wird
        int rest = 25; // wie viele Einträge dabei gelöscht werden
        int pos = ((Integer) firstIds.get(url)).intValue();
        int last = ((Integer) lastIds.get(url)).intValue();
        if (last - pos > limit) {
            for (int i = pos; i < pos + rest; i++) {
                key = StringUtils.join(new String[] {i + "", url});
                RecordStoreCache.open("LoggingQueue").remove(key);
            }
            pos += rest;
            firstIds.put(url, new Integer(pos));
            // This re-enters enqueue through log; the static lock is reentrant and firstIds is
            // already updated.
            OnlineLogSender.log("ERROR: ---- Service:\"" + url + "\" not reachable, 25 entries deleted ----");
        }
    }

    /**
     * liefert den nächsten noch auszuführenden Eintrag;
     * falls preURL null ist, wird der erste Eintrag des ersten Systems geliefert,
     * sonst wird preURL zuvor aus der Queue entfernt
     * @param preURL zuletzt ausgeführter Eintrag
     * @return nächster, noch auszuführender Eintrag oder null
     */
    public synchronized static OnlineLogUrl advance(OnlineLogUrl preURL) {
        // preURL is expected to be the first entry of its URL. The scan continues from nextIndex,
        // so the same URL keeps being served until it is empty.
        initQueues();
        if (preURL != null) {
            // zunächst den gerade ausgeführten Eintrag löschen
            String url = preURL.getUrl();
            int index = preURL.getIndex();
            String key = StringUtils.join(new String[] {index + "", url});
            RecordStoreCache rs = RecordStoreCache.open("LoggingQueue");
            rs.remove(key);
            int num = index + 1;
            // Past the last index the URL is dropped from all three tables, so a later enqueue
            // gives it a new order number.
            if (num > ((Integer) lastIds.get(url)).intValue()) {
                // Die URL mit dieser ID hat keine weiteren Einträge
                urlIds.remove(url);
                firstIds.remove(url);
                lastIds.remove(url);
            }
            else {
                // fwd firstId
                firstIds.put(url, new Integer(num));
            }
        }
        else {
            // start over
            nextIndex = 0;
        }
        return findNext();
    }

    /**
     * Does not initialise the tables; it returns null if they were never loaded. The failed URL
     * must still be in urlIds.
     */
    public synchronized static OnlineLogUrl skipFailed(OnlineLogUrl failedURL) {
        if (failedURL == null) {
            throw new IllegalArgumentException("OnlineLogURL is null");
        }
        OnlineLogUrl next;
        if (urlIds == null) {
            next = null;
        }
        else {
            String url = failedURL.getUrl();
            int cntID = ((Integer) urlIds.get(url)).intValue();
            // Skips past the failed URL's order number; null is returned when no later URL exists.
            nextIndex = cntID + 1;
            next = findNext();
        }
        return next;
    }

    /**
     * sucht nach dem nächsten Eintrag beginnend ab dem nextIndex
     * dazu wird ein Hash über die Urls mit den Ids gesucht
     * @return nächster derzeit auszuführender Eintrag oder null
     */
    private static OnlineLogUrl findNext() {
        OnlineLogUrl next = null;

        // find Key with ID next (greater or equal start)
        String foundURL = null;
        // The smallest order number at or above nextIndex wins, so Hashtable order does not
        // matter.
        int foundID = Integer.MAX_VALUE;
        Enumeration e = urlIds.keys();
        while (e.hasMoreElements()) {
            String url = (String) e.nextElement();
            int cntID = ((Integer) urlIds.get(url)).intValue();
            // niedrigste ID ab nextIndex finden
            if (foundID > cntID && cntID >= nextIndex) {
                foundID = cntID;
                foundURL = url;
            }
        }

        if (foundURL != null) {
            nextIndex = foundID;
            int firstID = ((Integer) firstIds.get(foundURL)).intValue();
            String key = StringUtils.join(new String[] {firstID + "", foundURL});
            RecordStoreCache rs = RecordStoreCache.open("LoggingQueue");
            String[] val = StringUtils.split(rs.getString(key));
            String params = val[0];
            int type = Integer.parseInt(val[1]);
            next = new OnlineLogUrl(foundURL, params, type, firstID);
        }
        return next;
    }

    public synchronized static void reset() {
        urlIds = null;
        firstIds = null;
        lastIds = null;
        idCounter = 0;
        nextIndex = 0;
        RecordStoreCache.delete("LoggingQueue");
    }

}
