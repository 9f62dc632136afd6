/*
 * Runs an earlier-or-later connection load off the UI thread while a progress dialog names the
 * trip. onPreExecute builds and shows the dialog, doInBackground loads through
 * controller.connections and then calls controller.rebuildList, and onPostExecute hides the dialog
 * again. The back button only sets the cancelled flag, so a running load still finishes, but the
 * list is not rebuilt.
 */
package de.talnolor.main;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import de.talnolor.android.launcher.TalnolorActivity;
import de.talnolor.ui.Localizer;

class OfflineSearchTask extends AsyncTask<Integer, Void, Void> implements DialogInterface.OnClickListener
{
  final ConnectionOverview controller;
  private boolean cancelled;
  private ProgressDialog progressDialog;

  OfflineSearchTask( ConnectionOverview overview )
  {
    this.controller = overview;
  }

  @Override
  protected Void doInBackground(Integer... option_)
  {
    // Option 1 prepends earlier connections and 2 appends later ones; any other value skips
    // loading and only rebuilds.
    if ( option_[0] == 1 )
    {
      controller.connections.loadEarlier();
    }
    else if ( option_[0] == 2 )
    {
      controller.connections.loadLater();
    }

    // rebuild the list unless the user pressed the back button
    if ( !cancelled )
    {
      controller.rebuildList();
    }

    return null;
  }

  @Override
  protected void onPostExecute(Void result)
  {
    this.dismissProgress( result );
  }

  protected void dismissProgress(Void v)
  {
    progressDialog.hide();

    super.onPostExecute( v );
  }

  @Override
  protected void onPreExecute()
  {
    super.onPreExecute();

    TripRequest trip = controller.connections.getTimetable();
    String description,
    template = Localizer.getText( "CORE_PROGRESS_CONNECTIONS" ) + ":\n",
    glue = " - ";

    // Without a custom start name, the start location's name is used, giving "label:\nStart -
    // Target".
    if ( trip.getCustomStartName() == null )
    {
      description = (template + trip.getStartLocation().getName() + glue + trip.getTargetLocation().getName());
    }
    else
    {
      description = (template + trip.getCustomStartName() + glue + trip.getTargetLocation().getName());
    }

    progressDialog = new ProgressDialog( TalnolorActivity.activity );
    progressDialog.setMessage( description );
    progressDialog.setTitle( Localizer.getText( "OFFLINE_SEARCH" ) );
    progressDialog.setButton( DialogInterface.BUTTON_POSITIVE, Localizer.getText( "CMD_BACK" ), this );
    progressDialog.show();
  }

  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // Disabling the button blocks further presses; the flag is checked only after the load
    // returns.
    cancelled = true;
    progressDialog.getButton( DialogInterface.BUTTON_POSITIVE ).setEnabled( false );
  }
}
