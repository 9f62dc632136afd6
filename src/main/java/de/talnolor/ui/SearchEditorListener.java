/*
 * Starts a text search with the home search field's untrimmed text on any editor action, unless
 * the text is blank. It returns true so the action counts as handled.
 */
package de.talnolor.ui;

import android.view.KeyEvent;
import android.widget.TextView;

import de.talnolor.main.TextSearchTask;

class SearchEditorListener implements TextView.OnEditorActionListener {
  final HomeScreen home;
  
  SearchEditorListener(HomeScreen home) {
    this.home = home;
  }
  
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    if (home.searchField.getText().toString().trim().length() > 0) {
      new TextSearchTask(home, home.searchField.getText().toString()).start();
    }
    return true;
  }
}
