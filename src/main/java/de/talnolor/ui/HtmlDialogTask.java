/*
 * Builds the message dialog from the owner's state. It either loads the detail URL, with the
 * message appended as a query, or renders the message as inline HTML with an optional image
 * embedded as a base64 PNG. The WebView sits above a large progress bar in a vertical layout, and
 * the resulting AlertDialog is stored in owner.dialog without being shown. The close button and
 * the listener are registered on the owner before the views are built.
 */
package de.talnolor.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.text.TextUtils;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BitmapHolder;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class HtmlDialogTask implements Runnable {

	final SelectionListener command;
	final boolean showContinue;
	final DialogInterface.OnClickListener positiveListener;
	final DialogInterface.OnCancelListener cancelListener;

	final MessageDialog owner;

	HtmlDialogTask(MessageDialog owner, SelectionListener command, boolean showContinue, DialogInterface.OnClickListener positiveListener,
	        DialogInterface.OnCancelListener cancelListener) {
		super();
		this.owner = owner;
		this.command = command;
		this.showContinue = showContinue;
		this.positiveListener = positiveListener;
		this.cancelListener = cancelListener;
	}

	@Override
	public void run() {
		String title = owner.getTitle();
		String message = owner.getMessage();
		BitmapHolder buttonAction = owner.getButtonAction();
		String buttonActionURL = owner.getDetail();
		
		String htmlCode = owner.replaceLineBreaks(message);
		
		owner.addItem(owner.closeButton);

		owner.setListener(command);

		LinearLayout layout = new LinearLayout(TalnolorActivity.activity);
		layout.setOrientation(LinearLayout.VERTICAL);

		WebView webView = new WebView(TalnolorActivity.activity);
		
		if (buttonActionURL != null) {
			webView.getSettings().setJavaScriptEnabled(true);			
			// JavaScript is enabled only on this path. Example: a detail of "page.html" with the
			// message "a=1" loads "page.html?a=1"; an empty message leaves the URL bare.
			webView.loadUrl(buttonActionURL + (htmlCode.length() > 0 ? "?" + htmlCode : ""));
		}
		else {
			// The title is HTML-escaped, and a null title becomes an empty one; the message goes
			// in exactly as replaceLineBreaks returned it.
			String htmlTitle = title == null ? "" : TextUtils.htmlEncode(title);
			if (buttonAction == null)
				htmlCode = "<html><head><title>" + htmlTitle + "</title></head><body>" + htmlCode + "</body></html>";
			else {
				try {
					Bitmap bitmap = buttonAction.getBitmap2();
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value has no effect; the bytes become a data
					// URI centred below the text.
					bitmap.compress(CompressFormat.PNG, 100, bos);
					byte[] imageBytes = new byte[bos.size()];
					imageBytes = bos.toByteArray();
					bos.close();
					htmlCode = "<html><head><title>" + htmlTitle + "</title></head><body>" + htmlCode + "<div align=center><img src=\"data:image/png;base64," + StringUtils.base64Encode(imageBytes)  + "\" /></div></body></html>";
				}
				catch (IOException e) {
					// If the image cannot be written, the page falls back to text only.
					htmlCode = "<html><head><title>" + htmlTitle + "</title></head><body>" + htmlCode + "</body></html>";
				}
			}
	
			// Loaded with no base URL, as UTF-8 HTML.
			webView.loadDataWithBaseURL(null, htmlCode, "text/html", "UTF-8", null);
		}
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.addView(webView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1.0f));

		// Stored on the owner so that HtmlDialogClient can hide the progress bar when the page
		// finishes.
		owner.progressBar = ViewFactory.createLargeProgressBar();

		layout.addView(owner.progressBar, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		AlertDialog.Builder builder = new AlertDialog.Builder(TalnolorActivity.activity);

		// The only button is added as the negative button and calls positiveListener; its label is
		// CMD_CONTINUE when showContinue is set, otherwise CMD_BACK.
		builder.setNegativeButton(Localizer.getText(showContinue ? "CMD_CONTINUE" : "CMD_BACK"), positiveListener);
		owner.dialog = builder.setView(layout).create();
		owner.dialog.setTitle(title);
		owner.dialog.setOnCancelListener(cancelListener);

		webView.setWebViewClient(new HtmlDialogClient(owner));

		webView.requestFocus();

	}

}
