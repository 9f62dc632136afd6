/*
 * Controls which panel fills the activity and keeps the tab bar in step with it. showPage records
 * the requested panel and starts a thread that posts a PageSwitcher to the UI thread. The switcher
 * pauses the old panel, resumes the new one and calls setContent, which builds the nav-bar layout
 * on first use and swaps the panel's view into its content area. The tab bar is set up once per
 * layout in initNavBar, and its checked states are refreshed through updateTabs. currentPage,
 * nextPage, pendingTask, contentView and navBarInitialized are shared with the switcher, the tab
 * updater and the pending-task runner.
 */
package de.talnolor.android.ui;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import de.talnolor.android.jerusalem.R;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.Talnolor;
import de.talnolor.ui.AppHelper;
import de.talnolor.ui.Localizer;

public final class Navigator
{
    private static Navigator instance = null;
    ViewGroup navBar;
    ToggleButton tabs[];
    /**
     * The panel now on screen; PageSwitcher sets it at the end of a switch.
     */
    BasePanel currentPage = null;
    /**
     * The panel last requested by showPage; it can run ahead of currentPage until the switcher
     * runs.
     */
    BasePanel nextPage = null;
    /**
     * Started once on a new thread, only while the app is active, and then cleared.
     */
    Runnable pendingTask = null;
    public View contentView = null;
    /**
     * PageSwitcher resets this when a StartScreen takes the whole window, so the bar is built
     * again.
     */
    public boolean navBarInitialized = false;
    
    public static Navigator forActivity(TalnolorActivity activity)
    {
        return activity.getController();
    }

    public void showPage(BasePanel screen)
    {
        // A repeat request for the same pending panel is dropped unless no layout exists yet.
        if(screen != nextPage || contentView == null)
        {
            nextPage = screen;
            // The request hops through a background thread, which only posts the switch back to
            // the UI thread.
            new Thread(new NavigatorLayoutTask(this)).start();
        }
    }

    void setContent(View view)
    {
    	// Without the menu bar, the panel's view becomes the whole window.
    	if (AppHelper.isMenuBarEnabled()) {
	        if(contentView == null)
	        {
	            LayoutInflater layoutinflater = TalnolorActivity.activity.getLayoutInflater();
	            contentView = (LinearLayout)layoutinflater.inflate(R.layout.nav_bar, null);
	            navBar = (ViewGroup)contentView.findViewById(R.id.navBar);
	            // Hides the bar while the keyboard shrinks the visible frame.
	            navBar.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardLayoutListener(this));
	            if(navBar instanceof HorizontalScrollView)
	            {
	                ((HorizontalScrollView)navBar).setFillViewport(true);
	            }
	            navBar.setScrollContainer(false);
	            TalnolorActivity.activity.setContentView(contentView);
	        }
	        if(!navBarInitialized)
	        {
	            initNavBar();
	        }
	        LinearLayout linearlayout = (LinearLayout)contentView.findViewById(R.id.content_field);
	        linearlayout.removeAllViews();
	        // A view can have only one parent, so its old parent is emptied before the view is
	        // added here.
	        if(view.getParent() != null)
	        {
	            ((ViewGroup)view.getParent()).removeAllViews();
	        }
	        linearlayout.addView(view);
	        linearlayout.postInvalidate();
    	} else {
    		contentView = view;
    		TalnolorActivity.activity.setContentView(view);
    	}
    }

    /**
     * Localizes the tab buttons, attaches their click handlers and sizes them to fit the screen.
     */
    private void initNavBar()
    {
        if(!navBarInitialized)
        {
            navBarInitialized = true;
            ViewGroup viewgroup = navBar;
            // When the bar wraps a layout, for example inside a scroll view, the tabs are the
            // children of that first child.
            if(navBar.getChildCount() > 0)
            {
                viewgroup = (ViewGroup)navBar.getChildAt(0);
            }
            int childCount = viewgroup.getChildCount();
            tabs = new ToggleButton[childCount];
            for(int j = 0; j < childCount; j++)
            {
                // Every child must be a ToggleButton with a non-null tag; otherwise the cast or
                // the equals call throws.
                tabs[j] = (ToggleButton)viewgroup.getChildAt(j);
                // The current on and off texts serve as Localizer keys.
                tabs[j].setTextOn(Localizer.getText(tabs[j].getTextOn().toString()));
                tabs[j].setTextOff(Localizer.getText(tabs[j].getTextOff().toString()));
                if(tabs[j].getTag().equals("connection"))
                {
                    tabs[j].setOnClickListener(new ConnectionClickListener(this));
                } else
                if(tabs[j].getTag().equals("location"))
                {
                    tabs[j].setOnClickListener(new LocationClickListener(this));
                } else
                if(tabs[j].getTag().equals("departure"))
                {
                    tabs[j].setOnClickListener(new DepartureClickListener(this));
                } else
                if(tabs[j].getTag().equals("favorites"))
                {
                    tabs[j].setOnClickListener(new FavoritesClickListener(this));
                } else
                if(tabs[j].getTag().equals("push"))
                {
                	if (AppHelper.isPushEnabled())
                		tabs[j].setOnClickListener(new PushClickListener(this));
                	else
                		tabs[j].setVisibility(View.GONE);
                } else
                if(tabs[j].getTag().equals("news"))
                {
                    tabs[j].setOnClickListener(new NewsClickListener(this));
                } else
                if(tabs[j].getTag().equals("tickets"))
                {
                    tabs[j].setOnClickListener(new TicketsClickListener(this));
                } else
                if(tabs[j].getTag().equals("livemap"))
                {
                    tabs[j].setOnClickListener(new LiveMapClickListener(this));
                } else
                if(tabs[j].getTag().equals("home"))
                {
                    tabs[j].setOnClickListener(new HomeClickListener(this));
                } else
                if(tabs[j].getTag().equals("ontime"))
                {
                    tabs[j].setOnClickListener(new OnTimeClickListener(this));
                } else
                if(tabs[j].getTag().equals("main"))
                {
                    tabs[j].setOnClickListener(new MainClickListener(this));
                }
            }

            Paint paint = new Paint();
            int maxTabs = Integer.MAX_VALUE;
            try
            {
                // Without this resource, maxTabs stays Integer.MAX_VALUE: there is no width cap
                // and no tab is hidden.
                maxTabs = TalnolorActivity.activity.getResources().getInteger(R.maxTabs.DEFAULT);
            }
            catch(Resources.NotFoundException ignored) { }
            int tabWidth = 0;
            for(int i = 0; i < tabs.length; i++)
            {
                if(i < maxTabs)
                {
                    paint.set(tabs[i].getPaint());
                    // The width is the widest on or off text among the first maxTabs tabs.
                    tabWidth = Math.max(Math.max(tabWidth, (int)paint.measureText(tabs[i].getTextOn().toString())), (int)paint.measureText(tabs[i].getTextOff().toString()));
                }
            }

            if(maxTabs < Integer.MAX_VALUE)
            {
                DisplayMetrics displaymetrics = TalnolorActivity.activity.getResources().getDisplayMetrics();
                // Example: a widest text of 90 px on a 480x800 screen with maxTabs 4 gives min(90,
                // 480/4) - 2 = 88.
                tabWidth = Math.min(tabWidth, Math.min(displaymetrics.widthPixels, displaymetrics.heightPixels) / maxTabs) - 2;
            }
            for(int j = 0; j < tabs.length; j++)
            {
                tabs[j].setMinimumWidth(tabWidth);
                if(j >= maxTabs)
                {
                    // Tabs past the limit are hidden, but they keep their listeners and still take
                    // part in tab-state updates.
                    tabs[j].setVisibility(View.GONE);
                }
            }

            updateTabs();
        }
    }

    public void updateTabs()
    {
        // Nothing is posted until the tab bar exists and a current key is known; TabStateUpdater
        // relies on both.
        if(AppHelper.getCurrentKey() != null && tabs != null)
        {
            TalnolorActivity.activity.runOnUiThread(new TabStateUpdater(this));
        }
    }

    public BasePanel getCurrentPage()
    {
        return currentPage;
    }

    public void setPendingTask(Runnable runnable)
    {
        pendingTask = runnable;
    }

    public void runPendingTaskOnUi()
    {
        // The runner is posted to the UI thread, and the task itself then runs on a new thread.
        TalnolorActivity.activity.runOnUiThread(new PendingTaskRunner(this));
    }

    public boolean isSamePage()
    {
        // A reference comparison: true when no switch is pending.
        return currentPage == nextPage;
    }

    public static void clearInstance()
    {
        instance = null;
    }

    final boolean isVisibleOnScreen(View view)
    {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        Rect rect1 = new Rect();
        navBar.getGlobalVisibleRect(rect1);
        // Only a non-visible view falls back to the on-screen rect overlap test.
        return view.getVisibility() == View.VISIBLE || rect.intersect(rect1);
    }
}
