/*
 * Click handler for the on-time tab: it pushes a web page for the configured INFO_URL with
 * language keys appended, titled with localized text and keyed "ontime", passing the active page
 * and current key, then sends web bug 4.
 */
package de.talnolor.android.ui;

import android.view.View;

import de.talnolor.main.Talnolor;
import de.talnolor.main.UrlBuilder;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Localizer;
import de.talnolor.ui.WebBugTracker;
import de.talnolor.ui.WebPageView;

class OnTimeClickListener
    implements android.view.View.OnClickListener
{

    OnTimeClickListener(Navigator navigator)
    {
        this.navigator = navigator;
    }

    @Override
    public void onClick(View view)
    {
        BasePanel basepanel = AppHelper.getActivePage(true);
        AppHelper.pushPageWithKey(new WebPageView(basepanel, UrlBuilder.appendLanguageKeys(Talnolor.config.get("INFO_URL").toString()), Localizer.getText("LINELIVEMAP_ONTIME"), AppHelper.getCurrentKey(), false), null, "ontime", 12);
        WebBugTracker.sendWebBug(4);
    }

    final Navigator navigator;
}
