package de.talnolor.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.talnolor.main.Talnolor;

public class TalnolorStarter extends Activity {

	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		if ( getIntent() != null ) {
			onNewIntent( getIntent() );
		}
	}

	/**
	 * Hands the intent on to Talnolor, reusing its instance when it is on top; setFlags replaces any
	 * incoming flags. Finishing keeps this activity off the back stack.
	 */
	@Override
	public void onNewIntent( Intent intent ) {
		intent.setClass( this, Talnolor.class );
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP );
		startActivity( intent );
		finish();
	}

}
