package de.talnolor.main;

/**
 * One queued log request as OnlineLogQueue hands it out: the service URL, its query parameters,
 * the log type (0 plain, 1 log failures, 2 log failures and successes) and the entry's index
 * within the URL's queue.
 */
public final class OnlineLogUrl {

    private final String url;
    private final String params;
    private final int type;
    private final int index;

    public OnlineLogUrl(String url, String params, int type, int index) {
        this.url = url;
        this.params = params;
        this.type = type;
        this.index = index;
    }

    public String getUrl() {
        return url;
    }

    public String getParams() {
        return params;
    }

    public int getType() {
        return type;
    }

    public int getIndex() {
        return index;
    }
}
