/*
 * Passes every edit of a text field to the filter of the screen's result adapter, so the result
 * list narrows as the user types; only onTextChanged does anything.
 */
package de.talnolor.ui;

import android.text.Editable;
import android.text.TextWatcher;

class FilterTextWatcher implements TextWatcher {

  final LocationFinderView screen;

  FilterTextWatcher(LocationFinderView screen) {
    this.screen = screen;
  }

  @Override
  public void afterTextChanged(Editable s) {
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
    // resultAdapter must be set whenever text changes, or this call throws.
    screen.resultAdapter.getFilter().filter(s.toString());
  }
}
