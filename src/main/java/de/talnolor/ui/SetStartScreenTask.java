/*
 * Shows a standalone screen on the UI thread and records it in AppHelper.currentScreen.
 * getActivePage then returns that screen until a PageSwitchTask clears the field.
 */
package de.talnolor.ui;

import de.talnolor.android.ui.Navigator;
import de.talnolor.main.Talnolor;
import de.talnolor.main.ScreenProvider;

final class SetStartScreenTask
  implements Runnable
{
  final ScreenProvider screen;

  SetStartScreenTask(ScreenProvider screen)
  {
    this.screen = screen;
  }

  @Override
  public void run() {
    AppHelper.currentScreen = this.screen;
    Navigator.forActivity(Talnolor.instance).showPage(AppHelper.currentScreen.getScreen());
  }
}
