/*
 * Forwards a click from a home grid button to the navigator view found by the button's tag minus
 * its last character, the "2" HomeScreen appended. If no such view exists, nothing happens.
 */
package de.talnolor.ui;

import android.view.View;

import de.talnolor.android.ui.Navigator;
import de.talnolor.main.Talnolor;

class NavBarClickListener implements View.OnClickListener
{
  final HomeScreen home;
  
  NavBarClickListener(HomeScreen home) {
    this.home = home;
  }
  
  @Override
  public void onClick(View v) {
    String tag = (String)v.getTag();
    tag = tag.substring(0, tag.length() - 1);
    View button = Navigator.forActivity(Talnolor.instance).contentView.findViewWithTag(tag);
    if (button != null) {
      button.performClick();
    }
  }
}
