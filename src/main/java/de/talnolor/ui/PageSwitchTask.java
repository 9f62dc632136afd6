/*
 * Carries out one AppHelper.pushPage change on the UI thread. A null page means back with nothing
 * to show: outside the connection's stack it switches to that stack, and inside it asks whether to
 * quit. Otherwise the stack is updated through replacePage. When the page is new history or
 * belongs to the current key, that key becomes current, the page is shown and the tabs are
 * refreshed.
 */
package de.talnolor.ui;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.android.ui.Navigator;
import de.talnolor.android.livemap.MapScreen;
import de.talnolor.main.Talnolor;

import java.util.Stack;

final class PageSwitchTask
  implements Runnable
{
  final String key;
  final BasePanel page;
  final BasePanel targetPage;
  final int transition;
  final boolean addToHistory;

  PageSwitchTask(String key, BasePanel page, BasePanel targetPage, int transition, boolean bIsNew)
  {
    this.key = key;
    this.page = page;
    this.targetPage = targetPage;
    this.transition = transition;
    this.addToHistory = bIsNew;
  }

  @Override
  public void run() {
    // The fallback key is read when the task runs, not when it was posted.
    String pageKey = key != null ? key : AppHelper.currentKey;
    if (page == null)
    {
      if (!Talnolor.getConnectionName().equals(AppHelper.getCurrentKey()))
        AppHelper.postMessage(Talnolor.getConnectionName());
      else
        AppHelper.showScreen(new AlertDialogView(new QuitConfirmListener(this), Localizer.getText("ASK_QUIT"), 0, Localizer.getText("CMD_YES"), Localizer.getText("CMD_NO")));
    }
    else {
      // Clearing currentScreen makes getActivePage return stack pages again.
      AppHelper.currentScreen = null;
      AppHelper.replacePage(page, targetPage, pageKey, transition);
      // With addToHistory false and a key that is not current, only that key's stack is updated
      // and nothing is shown.
      if ((addToHistory) || (AppHelper.currentKey.equals(pageKey))) {
        AppHelper.currentKey = pageKey;
        // Map pages: other stacks first lose their map pages, then the page gets the entry below
        // it as parent, or null when it is alone.
        if (((page instanceof MapScreen)) || ((page instanceof MapViewHolder))) {
          AppHelper.trimInactiveStacks();
          Stack pageStack = (Stack)AppHelper.stackByKey.get(AppHelper.currentKey);
          BasePanel parentPage = null;
          if (pageStack.size() > 1) {
            parentPage = (BasePanel)pageStack.elementAt(pageStack.size() - 2);
          }
          if ((page instanceof MapScreen)) {
            ((MapScreen)page).setParentScreen(parentPage);
          }
          if ((page instanceof MapViewHolder)) {
            ((MapViewHolder)page).setParentView(parentPage);
          }
        }
        Navigator.forActivity(Talnolor.instance).showPage(page);
        Navigator.forActivity(Talnolor.instance).updateTabs();
      }
    }
  }
}
