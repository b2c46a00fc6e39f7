/*
 * Opens the store's details page for this app's own package, so the user can rate it, by starting
 * a view intent from the stored context; any failure is caught and logged.
 */
package com.ralrifen.slib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class AppRater {
	
	private Context _Context = null;
	
	public AppRater( Activity _activity, Context context ) {
		_Context= context;
	}
	
	public void LaunchRater(){
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _Context.getPackageName() ));
	        // NEW_TASK lets the start succeed when the stored context is the application context
	        // rather than an activity.
	        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        _Context.startActivity(intent);
		} catch ( Exception e ) { Log.i( "test" , "LaunchRater - Exception " + e.getMessage() ); }
	}
}
