package de.talnolor.ui;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.talnolor.android.launcher.TalnolorActivity;

/**
 * Web client of a row in web mode (ItemRow.webUrl). As in LinkWebViewClient, a link stays in the
 * row only when its part before '?' equals that of the row's URL; every other link goes to an
 * external viewer.
 */
class ItemWebViewClient extends WebViewClient {

    final ItemRow owner;

    ItemWebViewClient(ItemRow row) {
        this.owner = row;
    }

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean external = true;
        String own = owner.webUrl;
        int lastIdx1 = own == null ? -1 : own.indexOf('?');
        int lastIdx2 = url.indexOf('?');
        if (lastIdx1 > 0 && lastIdx2 > 0 && own.substring(0, lastIdx1).equals(url.substring(0, lastIdx2))) {
            external = false;
        }
        if (external) {
            TalnolorActivity.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        return external;
    }
}
