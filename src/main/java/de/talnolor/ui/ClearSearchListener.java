/*
 * Empties the home screen's search field when its clear button is clicked.
 */
package de.talnolor.ui;

import android.view.View;

class ClearSearchListener implements View.OnClickListener
{
  final HomeScreen home;
  
  ClearSearchListener(HomeScreen home) {
    this.home = home;
  }
  
  @Override
  public void onClick(View view) {
    home.searchField.setText("");
  }
}
