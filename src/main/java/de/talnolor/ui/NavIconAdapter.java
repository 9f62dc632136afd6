/*
 * Serves the home screen's nav buttons as grid cells, one per button, restyling each with a
 * transparent background, black text and a tinted icon. Convert views are ignored, so the same
 * button object is returned for a position every time.
 */
package de.talnolor.ui;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.talnolor.android.jerusalem.R;
import de.talnolor.main.Talnolor;

class NavIconAdapter extends BaseAdapter {
  final HomeScreen home;
  
  NavIconAdapter(HomeScreen home) {
    this.home = home;
  }
  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    Drawable[] icons = home.navButtons[position].getCompoundDrawables();
    home.navButtons[position].setBackgroundResource(R.color.transparent);
    home.navButtons[position].setTextColor(Talnolor.instance.getResources().getColor(R.color.black));
    // Index 1 of getCompoundDrawables is the top drawable; SRC_ATOP tints it with the home screen
    // icon color while keeping its shape.
    if ((icons.length >= 1) && (icons[1] != null)) {
      icons[1].setColorFilter(Talnolor.instance.getResources().getColor(R.color.homescreenicons), PorterDuff.Mode.SRC_ATOP);
    }
    return home.navButtons[position];
  }
  
  @Override
  public long getItemId(int i) {
    return i;
  }
  
  @Override
  public Object getItem(int position) {
    return null;
  }
  
  @Override
  public int getCount() {
    return home.navButtons.length;
  }
}
