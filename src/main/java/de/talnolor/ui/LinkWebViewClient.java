/*
 * Web view client for a WebPageView. It replaces a failed page with a small error page showing the
 * failure description, and hands links that leave the page's base address to an external viewer.
 */
package de.talnolor.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.talnolor.android.launcher.TalnolorActivity;

class LinkWebViewClient extends WebViewClient {

    final WebPageView owner;

    LinkWebViewClient(WebPageView panel) {
        this.owner = panel;
    }

    /**
     * Stopping and clearing are best effort, and their failures are swallowed so that the error
     * page still loads.
     */
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        try {
            view.stopLoading();
        } catch (Exception e) {
        }
        try {
            view.clearView();
        } catch (Exception e2) {
        }
        view.loadDataWithBaseURL(null, "<html><head><title>" + Localizer.getText("CAP_ERROR") + "</title></head><body>"
                + description + "</body></html>", "text/html", "UTF-8", null);
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps the WebView from loading the URL itself. The base address is the
        // text before the first '?'. Example: page a/p?x=1 and link a/p?y=2 share base a/p and
        // stay inside. A link with no '?', or with '?' at index 0, always goes out.
        boolean internal = false;
        int lastIdx1 = owner.url.indexOf('?');
        int lastIdx2 = url.indexOf('?');
        // links leaving the page's base address are opened externally
        if (lastIdx1 <= 0 || lastIdx2 <= 0 || !owner.url.substring(0, lastIdx1).equals(url.substring(0, lastIdx2))) {
            Intent irSend = new Intent("android.intent.action.VIEW", Uri.parse(url));
            TalnolorActivity.activity.startActivity(irSend);
            internal = true;
        }
        return internal;
    }
}
