/*
 * Handles the abort button: stops the tracker, closes the dialog and re-pushes the requesting page
 * under the request key with mode 9.
 */
package de.talnolor.ui;

import android.content.DialogInterface;

class GpsTaskAbortListener
  implements DialogInterface.OnClickListener
{
  final GpsPositionTask task;

  GpsTaskAbortListener(GpsPositionTask tracker)
  {
    this.task = tracker;
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    task.locator.stop();
    dialog.dismiss();
    AppHelper.pushPageWithKey(task.pageContext, task.pageContext, task.requestKey, 9);
  }
}
