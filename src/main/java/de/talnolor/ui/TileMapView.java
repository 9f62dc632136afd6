/*
 * Shows a location plan as a grid of image tiles in a WebView. The constructor builds the views on
 * the UI thread through TileMapViewSetup and rethrows error if it has been set. loadZoomLevel
 * builds requestUrl from the configured base URL and the location's lageplan template. When the
 * screen resumes, a background thread fetches that URL, reads the tile counts and tile URL
 * template from the properties reply, and posts an HTML table of tile images to the WebView. The
 * back choice returns to the parent panel.
 */
package de.talnolor.ui;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.android.ui.ViewScreen;
import de.talnolor.main.Talnolor;
import de.talnolor.main.Location2;
import de.talnolor.main.UrlBuilder;
import de.talnolor.main.StringUtils;
import de.talnolor.main.ValueListener;

import java.util.Hashtable;

public class TileMapView extends ViewScreen implements SelectionListener, ValueListener, Runnable {
    /**
     * Location name to lageplan template, shared by all isAvailable calls; loaded once and cleared
     * by isAvailable(null).
     */
    private static Hashtable mapCache = null;

    private String requestUrl;

    private String baseUrl;

    WebView webView = null;

    private Location2 request = null;

    private BasePanel parentView = null;

    private final Choice backCommand = new Choice(Localizer.getText("CMD_BACK"), Choice.BACK, 1);

    FrameLayout frame = null;

    LinearLayout container = null;

    ProgressBar progressBar = null;

    protected boolean finished = false;
    
    /**
     * Checked right after the UI setup; a non-null value aborts construction by being thrown
     * unchecked.
     */
    private Exception error = null;

    public TileMapView(Location2 location, BasePanel parent) {

        request = location;
        parentView = parent;
        addItem(backCommand);
        this.setListener(this);
        
        // Creates the frame, container, WebView and progress bar on the UI thread before the error
        // check below.
        TalnolorActivity.runOnUiThreadBlocking(new TileMapViewSetup(this));
        
        if (error != null){
        	throw TileMapView.<RuntimeException>rethrowUnchecked(error);
        }
        
    }

    @Override
    public View getView() {
        return frame;
    }
    
    /**
     * Returns true only when the texts, a request, the base URL and a template for the location
     * name all exist and any [ZOOM] placeholder can be filled. baseUrl keeps the bare base for the
     * tile URLs built later. Example: base B, template x[EBENE]y and zoom 2 give Bx2y.
     */
    public boolean loadZoomLevel(int zoom)
    {
        boolean rc = false;
        
        Hashtable zoomEbenen = Localizer.loadTexts("lageplan");
        
        if ((zoomEbenen != null) && (request != null))
        {
            Object ov = Talnolor.config.get("URL_BASE_LAGEPLAN");
            if (ov != null)
            {
                requestUrl = (String) ov;

                baseUrl = requestUrl;

                ov = zoomEbenen.get(request.getName());
                if (ov != null)
                {
                    requestUrl += applyTileLevel((String) ov, zoom);
                    // The [ZOOM] value always comes from config entry ZOOM1; the zoom argument
                    // only fills [EBENE].
                    requestUrl = applyZoom(requestUrl, 1);
                    
                    if (requestUrl != null)
                    {
                        rc = true;
                    }
                }
            }
        }
       
        return rc;
    }

    @Override
    public void onSelected(Choice ch, BasePanel p)
    {
        if (ch.equals(backCommand)) {
            AppHelper.pushPageDefault(parentView, this, 9);
        }
    }
    
    @Override
    protected void onResume()
    {
        new Thread(this).start();
    }


    /**
     * A nonzero Error or error entry, a fetch or parse failure, or a tile URL without [TILENUMBER]
     * ends the thread quietly and nothing is posted to the WebView. Tiles are numbered row by row
     * from 0: with X1=3 and Y1=2, the first row gets tiles 0 to 2 and the second 3 to 5.
     */
    @Override
    public void run() {
        try {
            byte[] b = HttpLoader.fetch(requestUrl, this);
            Hashtable ht = null;

            if (b != null) {
                ht = StringUtils.parseProperties(b);
                if (ht != null) {
                    Object errorCode = ht.get("Error");

                    if(errorCode == null) {
                        errorCode = ht.get("error");
                    }
                    if (errorCode != null && !errorCode.equals("0")) {
                        return;
                    }
                    
                    int currentTileIndex = 0;
                    int tiles_x = Integer.parseInt((String) ht.get("X1"));
                    int tiles_y = Integer.parseInt((String) ht.get("Y1"));
                    String tileUrl = (String) ht.get("TileUrl");
                    
                    // Tile paths are relative to the bare base URL; UrlBuilder appends the
                    // language keys.
                    tileUrl = UrlBuilder.appendLanguageKeys(baseUrl + tileUrl);

                    StringBuilder sb = new StringBuilder();

                    sb.append("<html><body><table border=\"0\" cellpadding=\"0\" cellspacing=\"0\">");
                    for (int i = 0; i < tiles_y; i++) {
                        sb.append("<tr>");
                        for (int j = 0; j < tiles_x; j++) {
                            sb.append("<td>");

                            int currentUrlPos = tileUrl.indexOf("[TILENUMBER]");

                            if (currentUrlPos < 0)
                                return;

                            String currentUrlLeftPart = tileUrl.substring(0, currentUrlPos);
                            String currentUrlRightPart = tileUrl.substring(currentUrlPos + "[TILENUMBER]".length());

                            String currentTileUrl = currentUrlLeftPart + (currentTileIndex) + currentUrlRightPart;
                            sb.append("<img src=\"" + currentTileUrl + "\" />");
                            sb.append("</td>");

                            currentTileIndex++;
                        }
                        sb.append("</tr>");
                    }
                    sb.append("</table></body></html>");


                    final String html = sb.toString();
                    // WebView methods must run on the UI thread, so the load is posted to the view
                    // instead of being made from this background thread.
                    webView.post(new Runnable() {
                        @Override
                        public void run() {
                            webView.loadData(html, "text/html", "UTF-8");
                            webView.requestFocus();
                        }
                    });
                }
            }
        } catch (Exception e) {
        }

       
    }

    /**
     * A null location clears the cache, so the next call reloads the texts.
     */
    public static boolean isAvailable(Location2 loc) {
        boolean rc = false;
        if (loc == null) {
            mapCache = null;
        } else {
            if (mapCache == null) {
                mapCache = Localizer.loadTexts("lageplan");
            }
            if ((mapCache != null) && (mapCache.get(loc.getName()) != null)) {
                rc = true;
            }
        }

        return rc;
    }
    
	@Override
	public void setIndex(int index){}

    /**
     * Replaces the first [ZOOM] (6 characters) with config entry ZOOM plus zoomIdx; returns null
     * when that entry is missing or empty, and the url unchanged when it has no placeholder.
     */
    private String applyZoom(String url, int zoomIdx) {
        String result = url;
        int pos = url.indexOf("[ZOOM]");
        if (pos != -1) {
            String zoom = (String) Talnolor.config.get("ZOOM" + zoomIdx);
            if ((zoom == null) || (zoom.length() == 0)) {
                System.out.println("Kein ZOOM" + zoomIdx + " definiert!");
                result = null;
            } else {
                result = url.substring(0, pos) + zoom + url.substring(pos + 6);
            }
        }
        return result;
    }
    
    /**
     * Replaces the first [EBENE] (7 characters) with the level number, so a[EBENE]b with level 3
     * gives a3b.
     */
    private String applyTileLevel(String url, int zoomIdx) {
        String result = url;
        int pos = url.indexOf("[EBENE]");
        if (pos != -1) {
		result = url.substring(0, pos) + zoomIdx + url.substring(pos + 7);
        }
        return result;
    }

	@Override
	public void setText(String text) {
		
	}

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast lets the
        // original exception through unchanged without a throws clause.
        throw (T) thrown;
    }

}
