/*
 * Screen that shows a web page or an HTML string under a title bar, with an optional refresh
 * button and a progress bar along the bottom. The constructor builds the whole view tree and wires
 * the helper clients. Content loads on the first onResume, and again through loadContent when
 * refresh is tapped. The back choice returns to the parent screen through the named stack, and
 * other menu choices go to a MainMenu helper.
 */
package de.talnolor.ui;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.talnolor.android.ViewFactory;
import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Choice;
import de.talnolor.android.ui.SelectionListener;
import de.talnolor.main.MainMenu;

public class WebPageView extends BasePanel implements SelectionListener {

    private FrameLayout container;
    private boolean firstLoad = true;
    private BasePanel parentView;
    /**
     * Also read by LinkWebViewClient to decide which links stay inside the view.
     */
    String url;
    /**
     * Used only when url is null or empty.
     */
    private String html;
    private WebView webView;
    ProgressBar progressBar;
    private Choice backButton = new Choice(Localizer.getText("CMD_BACK"), Choice.BACK, 1);
    private String stackName;
    private MainMenu eventHelper = new MainMenu();

    public WebPageView(BasePanel screen, String path, String caption, String key, boolean refreshButton) {
        parentView = screen;
        url = path;
        stackName = key;
        addItem(backButton);
        // eventHelper adds its own menu choices to this panel, and onSelected routes them back to
        // it.
        eventHelper.addItems(this);
        setListener(this);
        container = new FrameLayout(TalnolorActivity.activity);
        container.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        LinearLayout linearLayout = new LinearLayout(TalnolorActivity.activity);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout title = new LinearLayout(TalnolorActivity.activity);
        title.setOrientation(LinearLayout.HORIZONTAL);
        title.setBackgroundResource(R.drawable.title);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.setPadding(1, 0, 1, 0);
        TextView textView = new TextView(TalnolorActivity.activity);
        textView.setText(caption);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        textView.setTextColor(-1);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        // Zero width with weight 1 lets the caption take all the space the refresh button leaves.
        title.addView(textView, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
        if (refreshButton) {
            ImageButton refreshImage = new ImageButton(TalnolorActivity.activity);
            refreshImage.setImageBitmap(new MultiImage("options", "REFRESH").createIcon());
            refreshImage.getBackground().setColorFilter(-65536, PorterDuff.Mode.MULTIPLY);
            refreshImage.setOnClickListener(new RefreshClickListener(this));
            title.addView(refreshImage, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        }
        linearLayout.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0f));
        webView = new WebView(TalnolorActivity.activity);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        // Passing true clears disk files too, so pages are not served from an earlier cache.
        webView.clearCache(true);
        webView.setWebChromeClient(new WebPageProgressClient(this));
        webView.setWebViewClient(new LinkWebViewClient(this));
        linearLayout.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0));
        container.addView(linearLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        progressBar = ViewFactory.createHorizontalProgressBar();
        FrameLayout.LayoutParams frameLayoutparams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // Gravity 80 is Gravity.BOTTOM, so the bar overlays the bottom edge of the page.
        frameLayoutparams.gravity = 80;
        container.addView(progressBar, frameLayoutparams);
    }

    final void loadContent() {
        // The bar is reset and shown first because WebPageProgressClient hides it at 100. url wins
        // over html, and with both empty only the bar appears.
        progressBar.setProgress(0);
        progressBar.setVisibility(View.VISIBLE);
        if (url != null && url.length() > 0) {
            webView.loadUrl(url);
        } else if (html != null && html.length() > 0) {
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    public View getView() {
        return container;
    }

    protected void onResume() {
        super.onResume();
        // Loads only on the first resume, so returning to this screen keeps the current page
        // instead of reloading it.
        if (firstLoad) {
            firstLoad = false;
            loadContent();
        }
    }

    public void onSelected(Choice sel, BasePanel panel) {
        // Any choice other than back, including those added by eventHelper, goes to the menu
        // helper.
        if (sel == backButton) {
            AppHelper.pushPageWithKey(parentView, null, stackName, 7);
        } else {
            eventHelper.onMenuItem(sel);
        }
    }
}
