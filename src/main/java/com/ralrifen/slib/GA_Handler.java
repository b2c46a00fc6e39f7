/*
 * Sends activity events and timings to Google Analytics through EasyTracker, but only while a
 * tracking flag is up: onStart raises it and onStop lowers it. Each event's category comes from
 * the launch count held in the shared StateManager. onStart also sends a launch event if
 * StateManager reports the launch as not yet marked, then marks it.
 */
package com.ralrifen.slib;

import android.app.Activity;
import android.content.Context;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class GA_Handler {

	
	private Activity _activity = null;
	private	StateManager _StateManager = null;
	private boolean _GA_Tracking = false;
	/**
	 * Set by the first timed event and never reset, so every timing counts from that first event.
	 */
	private long _startTime = 0; 
	
	public GA_Handler( Activity activity , Context context , StateManager state_manager  ) {

		_activity = activity;
		_StateManager = state_manager;  
	}
	public void onStart() {	
		EasyTracker.getInstance(_activity).activityStart(_activity);
		_GA_Tracking = true;
		// Must come after the flag is raised, because sendActivityEvent drops events while
		// tracking is off.
		MarkLaunch();
	}
	public void onPause() {	}
	public void onResume(){ } 
	protected void onStop() { 
		// Tracking is turned off before the tracker stops, so later events are dropped.
		StopGATracking(); 
		EasyTracker.getInstance(_activity).activityStop(_activity);
	}
	public void onDestroy(){ }
	

	private void StopGATracking(){ _GA_Tracking = false; }
	
	private void MarkLaunch() {		
		if( !_StateManager.IsLaunchMarked() ) { 
			sendActivityEvent( _StateManager.GetMarkLaunchString(), 1 );
			_StateManager.MarkLaunch();
		} 
	}
	
	/**
	 * For example, ("open", 3) on launch 2 of package p gives category "Launch No 2", action
	 * "open__p", label "3" and value 3, followed by a timing hit with the same category and label.
	 */
	public void sendActivityEvent( String event_name , long event_value ) {

		if( _GA_Tracking ){
			
			String event_action = SetH_Suffix( event_name );
		
			Tracker easyTracker = EasyTracker.getInstance(_activity);
			String event_category = GetLaunchCountLabel();
		    
		    easyTracker.send(MapBuilder.createEvent( event_category,
		    		event_action, // Event action (required)
		    		String.valueOf(event_value), // Event label
		    		event_value).build() ); // Event value	
		    
		    BenchmarkEvent( event_category , event_name , String.valueOf(event_value) );
		}
	}
	
	private String SetH_Suffix( String event_action ){
		return event_action + "__" + _activity.getPackageName();
	}
	
	private void BenchmarkEvent( String event_category , String event_name , String event_label  ){
		
		
		if( _GA_Tracking ){
			
			String event_action = SetH_Suffix(event_name);
			Tracker easyTracker = EasyTracker.getInstance(_activity);
			if( 0 == _startTime  ){ _startTime = System.currentTimeMillis(); }
			
			// The first timing ever sent reports 0 ms, because _startTime was only just set.
			long response_time = System.currentTimeMillis() - _startTime;
		    easyTracker.send( MapBuilder.createTiming(  event_category, // category (required)
		    		response_time,       // time (in millis, required)
		    		event_action,  // variable name
		    		event_label ).build() );
		}
	} 	
	
	private String GetLaunchCountLabel(){ 
		return "Launch No " + String.valueOf( _StateManager.GetLaunchCount());
	}
	
	
}
