/*
 * Runs when the GPS dialog is cancelled, including through AppHelper.dismissProgressDialog. It
 * stops the tracker, closes the dialog and re-pushes the requesting page with mode 9.
 */
package de.talnolor.ui;

import android.content.DialogInterface;

class GpsTaskCancelListener
  implements DialogInterface.OnCancelListener
{
  final GpsPositionTask task;

  GpsTaskCancelListener(GpsPositionTask tracker)
  {
    this.task = tracker;
  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    task.locator.stop();
    dialog.dismiss();
    AppHelper.pushPageWithKey(task.pageContext, task.pageContext, task.requestKey, 9);
  }
}
