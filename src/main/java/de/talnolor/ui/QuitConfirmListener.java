package de.talnolor.ui;

import de.talnolor.android.ui.BasePanel;
import de.talnolor.main.Talnolor;
import de.talnolor.main.RefreshListener;

import java.util.Stack;

class QuitConfirmListener
  implements RefreshListener
{
  final PageSwitchTask task;

  QuitConfirmListener(PageSwitchTask pageSwitchTask)
  {
    this.task = pageSwitchTask;
  }

  /**
   * Yes quits the app (shutdownApp). No re-pushes the top of the active stack with mode 9 and no target
   * page.
   */
  @Override
  public void onRefresh(boolean yesNo, int concurrentId)
  {
    if (yesNo)
      Talnolor.instance.shutdownApp();
    else
      AppHelper.pushPageDefault((BasePanel)((Stack)AppHelper.stackByKey.get(AppHelper.currentKey)).peek(), null, 9);
  }
}
