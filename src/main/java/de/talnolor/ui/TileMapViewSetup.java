/*
 * Builds TileMapView's views on the UI thread and writes them straight into its fields: a frame
 * holding a vertical container, with the WebView above a full-width progress bar. Height 0 with
 * weight 1 lets the WebView take all height the bar leaves free. It installs ProgressChromeClient
 * so loading progress drives the bar, and turns on the WebView's built-in zoom controls.
 */
package de.talnolor.ui;

import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.launcher.TalnolorActivity;

class TileMapViewSetup implements Runnable {

	final TileMapView outer;
	
	TileMapViewSetup(TileMapView tmv){
		outer = tmv;
	}

	@Override
	public void run() {
        outer.frame = new FrameLayout(TalnolorActivity.activity);
        outer.container = new LinearLayout(TalnolorActivity.activity);
        outer.container.setOrientation(LinearLayout.VERTICAL);

        outer.webView = new WebView(TalnolorActivity.activity);
        outer.container.addView(outer.webView,
                new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0F));

        outer.progressBar = ViewFactory.createHorizontalProgressBar();
        outer.container.addView(outer.progressBar,
                new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                        LayoutParams.WRAP_CONTENT));

        outer.webView.setWebChromeClient(new ProgressChromeClient(outer));
        outer.frame.addView(outer.container, new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

        outer.webView.getSettings().setBuiltInZoomControls(true);
		
	}

}
