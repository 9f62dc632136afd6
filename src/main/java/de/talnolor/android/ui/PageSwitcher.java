/*
 * Carries out, on the UI thread, the page change that Navigator.showPage requested. It retires the
 * current panel by hiding the keyboard, remembering its focused view, pausing it and dismissing
 * its dialog. It then brings up nextPage either as a dialog or as a view placed through the
 * navigator, starts any pending task, restores focus and finally makes nextPage current. All of
 * this state lives in the navigator, reached through the posted task.
 */
package de.talnolor.android.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.main.Talnolor;
import de.talnolor.ui.StartScreen;

class PageSwitcher implements Runnable
{
    final NavigatorLayoutTask task;

    PageSwitcher(NavigatorLayoutTask navigatorlayouttask)
    {
        task = navigatorlayouttask;
    }

    @Override
    public void run()
    {
        // The condition is checked again because another request may have arrived, or the switch
        // may already have run, since this was posted; a missing layout still forces a run.
        if(task.navigator.nextPage != task.navigator.currentPage || task.navigator.contentView == null)
        {
            if(task.navigator.currentPage != null && task.navigator.currentPage.getView() != null)
            {
                InputMethodManager inputmethodmanager = (InputMethodManager)TalnolorActivity.activity.getSystemService("input_method");
                if(inputmethodmanager != null)
                {
                    // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
                    inputmethodmanager.hideSoftInputFromWindow(task.navigator.currentPage.getView().getWindowToken(), 2);
                }
            }
            TalnolorActivity.activity.closeOptionsMenu();
            TalnolorActivity.activity.setProgressBarIndeterminateVisibility(true);
            if(task.navigator.currentPage != null && task.navigator.currentPage.getView() != null)
            {
                View view = task.navigator.currentPage.getView().findFocus();
                // The focused view is stored on the old panel so that focus can return there when
                // the panel is shown again.
                task.navigator.currentPage.setContentView(view);
            }
            BasePanel basepanel = task.navigator.nextPage;
            if(task.navigator.currentPage != null)
            {
                task.navigator.currentPage.pause();
            }
            if(basepanel != task.navigator.nextPage)
            {
                // A pause that requests another page would leave the switch half done, so the
                // switch fails loudly.
                throw new RuntimeException("setCurrent in hideNotify");
            }
            if(task.navigator.currentPage != null && task.navigator.currentPage.createDialog() != null)
            {
                // The old panel's dialog is dismissed before the new page appears.
                task.navigator.currentPage.createDialog().dismiss();
            }
            if(task.navigator.nextPage != null)
            {
                BasePanel basepanel1 = task.navigator.nextPage;
                // Resumed while the activity runs (else its onResume does it); "active" is off for
                // the shortcut and widget pickers, whose lists load on resume.
                if(Talnolor.instance.started)
                {
                    task.navigator.nextPage.resume();
                }
                if(basepanel1 != task.navigator.nextPage)
                {
                    throw new RuntimeException("setCurrent in showNotify");
                }
                // A panel with a dialog is shown as that dialog, and its view is never placed.
                if(task.navigator.nextPage.createDialog() != null)
                {
                    task.navigator.nextPage.createDialog().show();
                    if(Talnolor.instance.active && task.navigator.pendingTask != null)
                    {
                        (new Thread(task.navigator.pendingTask)).start();
                        task.navigator.pendingTask = null;
                    }
                    TalnolorActivity.activity.setProgressBarIndeterminateVisibility(false);
                } else
                if(task.navigator.nextPage.getView() != null)
                {
                    if(task.navigator.nextPage instanceof StartScreen)
                    {
                        // A StartScreen replaces the whole window. The nav-bar layout is dropped
                        // so that setContent rebuilds it later.
                        task.navigator.contentView = null;
                        task.navigator.navBarInitialized = false;
                        TalnolorActivity.activity.setContentView(task.navigator.nextPage.getView());
                    } else
                    {
                        task.navigator.setContent(task.navigator.nextPage.getView());
                    }
                    // The pending task starts only after the new view is in place.
                    if(Talnolor.instance.active && task.navigator.pendingTask != null)
                    {
                        (new Thread(task.navigator.pendingTask)).start();
                        task.navigator.pendingTask = null;
                    }
                    View view1 = task.navigator.nextPage.getContentView();
                    if(view1 != null)
                    {
                        // Focus goes to the remembered view if there is one; otherwise to the
                        // page, and for a ViewScreen also to its focus target.
                        task.navigator.nextPage.getView().clearFocus();
                        task.navigator.nextPage.getView().requestFocus();
                        view1.clearFocus();
                        view1.requestFocus();
                    } else
                    {
                        task.navigator.nextPage.getView().clearFocus();
                        task.navigator.nextPage.getView().requestFocus();
                        if(task.navigator.nextPage instanceof ViewScreen)
                        {
                        	ViewScreen viewpanel = (ViewScreen)task.navigator.nextPage;
                            task.navigator.nextPage.getView().requestFocus();
                            if(viewpanel.getFocusTarget() != null)
                            {
                                viewpanel.getFocusTarget().requestFocus();
                            }
                        }
                    }
                    TalnolorActivity.activity.setProgressBarIndeterminateVisibility(false);
                }
            }
            // This runs even when nextPage is null, which leaves no current page.
            task.navigator.currentPage = task.navigator.nextPage;
        }
    }
}
