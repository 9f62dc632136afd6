/*
 * A WebViewClient for the HTML message dialog. It passes each link the page tries to load to the
 * owner's request listener and opens the link with an ACTION_VIEW intent when there is no listener
 * or the listener declines. When the page finishes loading, it hides and drops the owner's
 * progress bar.
 */
package de.talnolor.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.talnolor.android.launcher.TalnolorActivity;

class HtmlDialogClient extends WebViewClient {

	final MessageDialog owner;

	HtmlDialogClient(MessageDialog owner) {
		super();
		this.owner = owner;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// links not handled by the dialog's listener are opened externally
		if (owner.requestListener == null || !owner.requestListener.confirm(owner.requestId, url))
			TalnolorActivity.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

		// Returning true stops the WebView from loading the URL itself.
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (owner.progressBar != null) {
			owner.progressBar.setVisibility(View.GONE);
			// Set to null so that later page completions skip the hiding step.
			owner.progressBar = null;
		}

		super.onPageFinished(view, url);
	}

}
