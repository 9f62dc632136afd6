/*
 * Runs the resolver's resolveAll off the UI thread behind a progress dialog and commits the trip
 * only when it reports that nothing stopped it.
 */
package de.talnolor.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import de.talnolor.android.launcher.TalnolorActivity;

class ResolveAsyncTask extends AsyncTask<Void, Void, Boolean> {

	final StationResolver owner;

	private ProgressDialog progress;

	ResolveAsyncTask(StationResolver base) {
		super();
		owner = base;
	}

	protected Boolean resolve(Void...arg0) {
		return owner.resolveAll();
	}

	protected void finish(Boolean b) {
		progress.dismiss();
		// True means a choice screen was pushed; resolving then goes on from the user's pick
		// instead.
		if (!b) {
			owner.commit();
		}
		super.onPostExecute(b);
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progress = ProgressDialog.show(TalnolorActivity.activity, "",
                Localizer.getText("CORE_PROGRESS_STATIONS"));
	}

	@Override
	protected void onPostExecute(Boolean b) {
		finish(b);
	}

	@Override
	protected Boolean doInBackground(Void... arg0) {
		return resolve(arg0);
	}
}
