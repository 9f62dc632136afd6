/*
 * Shows an alert dialog whose title, message and single OK button text all come from Localizer
 * keys.
 */
package de.talnolor.ui;

import android.app.AlertDialog;
import android.view.View;

import de.talnolor.android.launcher.TalnolorActivity;

final class AbbreviationsClickListener implements View.OnClickListener {

  @Override
  public void onClick(View view) {
    final AlertDialog.Builder dialog =
        new AlertDialog.Builder(TalnolorActivity.activity);
    dialog.setTitle(Localizer.getText("LFA_ABBREVIATIONS_TITLE"));
    dialog.setMessage(Localizer.getText("LFA_ABBREVIATIONS_MESSAGE"));
    // A null listener means OK just dismisses the dialog.
    dialog.setPositiveButton(Localizer.getText("CMD_OK"), null);
    dialog.create().show();
  }
}
