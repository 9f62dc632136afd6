/*
 * Mirrors the WebView's page load progress into TileMapView's progress bar and removes the bar
 * from the container once loading reaches 100.
 */
package de.talnolor.ui;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient{
	
	final TileMapView outer;
	
	ProgressChromeClient(TileMapView tmv){
		outer = tmv;
	}
	
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        outer.progressBar.setProgress(newProgress);
        if (newProgress == 100) {
            outer.container.removeView(outer.progressBar);
        }
    }
};
