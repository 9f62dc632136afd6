/*
 * Mirrors a WebPageView's loading progress, 0 to 100, on its progress bar and hides the bar at
 * 100. loadContent shows it again.
 */
package de.talnolor.ui;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class WebPageProgressClient extends WebChromeClient {

    final WebPageView owner;

    WebPageProgressClient(WebPageView panel) {
        this.owner = panel;
    }

    public void onProgressChanged(WebView view, int progress) {
        super.onProgressChanged(view, progress);
        owner.progressBar.setProgress(progress);
        if (progress == 100) {
            owner.progressBar.setVisibility(View.GONE);
        }
    }
}
