/*
 * Gives callers static entry points into the library's helpers, so they never hold instances.
 * SetContext must run first: it builds one StateManager and shares it with the sync, analytics and
 * H_Handler helpers, and until then the forwarding methods do nothing or return their defaults.
 * The GTM handler is built later by InitGTM. The H_Handler queries also wait on a ready flag set
 * through SetHCNF_Ready. Lifecycle callbacks are passed on to the helpers that handle them.
 */
package com.ralrifen.slib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class Bridge {

	private static Context 			_context 					= null;
	private static Activity 		_activity 					= null;
	
	/**
	 * Ready flags are ints where 0 means not ready: _syncReady changes only through SetReady,
	 * _GTMReady only through InitGTM, and _HCNF_Ready only through SetHCNF_Ready.
	 */
	private static int				_syncReady					= 0;
	private static int				_GTMReady					= 0;
	private static int				_HCNF_Ready					= 0;			
	/**
	 * Holds SyncManager.NTF_SYNC after MarkNotificationSync; PreloadSync uses it once and then
	 * switches it to RG_SYNC.
	 */
	private static int				_isNotificationSync			= 0;
	private static int				_is_SlotMode				= 0;
	
	private static String 			_testString					= "";
	private static int				_counter					= 0;
	
	/**
	 * Created by SetContext, except _GTM_Handler, which stays null until InitGTM runs.
	 */
	private static	StateManager 	_StateManager 				= null;
	private static	SyncManager 	_syncManager 				= null;
	private static	AppRater 		_appRater 					= null;
	private static	GA_Handler 		_GA_Handler 				= null;
	private static  GTM_Handler		_GTM_Handler				= null;
	private static H_Handler		_H_Handler					= null;
	
	/**
	 * Each call builds a new set of helpers and replaces the earlier ones, along with any state
	 * they held. The StateManager built here is the single instance shared by the sync, analytics
	 * and H_Handler helpers.
	 */
	public static void SetContext( Activity activity , Context context ){
		
		_context = context;
		_activity = activity;
		
		_StateManager 	= new StateManager( activity );
		_syncManager 	= new SyncManager(activity, context , _StateManager );
		_appRater 		= new AppRater(activity, context );
		_GA_Handler 	= new GA_Handler( activity , context , _StateManager );
		_H_Handler		= new H_Handler( activity,context , _StateManager );
		
	}
	
	
	public static void SetSyncURLs( String _SyncI_URL , String _SyncP_URL ) {
		if( _syncManager != null ) { _syncManager.SetSyncURLs( _SyncI_URL , _SyncP_URL);}
	}
	
	public static void MarkNotificationSync(){ _isNotificationSync = SyncManager.NTF_SYNC; }
	public static void MarkSlotMode(){_is_SlotMode = 1;}
	
	public static int IsNotificationSync(){ return _isNotificationSync; }
	public static int Is_SlotMode(){return _is_SlotMode;}
	
	public static void SendEvent(String event , long optInfo ){
		if( _GA_Handler != null ){ _GA_Handler.sendActivityEvent(event, optInfo);  }
	}
	
	public static void SendAF_Event(String event , String optInfo  ){
	}
	
	public static void PreloadSync() {
		// The mode is captured before the reset, so a notification launch preloads in notification
		// mode only once. For example, after MarkNotificationSync the first call passes NTF_SYNC
		// and the second passes RG_SYNC; if the flag was never marked, 0 is passed.
		int sync_mode  = _isNotificationSync; 
		if(SyncManager.NTF_SYNC == _isNotificationSync){_isNotificationSync = SyncManager.RG_SYNC;}
		if( _syncManager != null ) { _syncManager.PreloadSync( sync_mode );}
	}
	
	public static String GetPackageName(){
		String str = "";
		if( _context != null ) { str = _context.getPackageName(); }
		return str;
	}
	
	public static String GetConfig() {
		String str = "";
		if( _GTM_Handler != null ) { str = _GTM_Handler.GetConfig(); }
		return str;
	}
	
	public static String GetAdditionalSyncInfo(){
		String str = "";		
		if(  _syncManager != null  ){ 
			// Calls GetAdditionalSyncInfo twice and maps a null result to the empty string.
			if( _syncManager.GetAdditionalSyncInfo() != null ){ str = _syncManager.GetAdditionalSyncInfo();	 }
		}
		return str;
	}
	
	public static int IsSyncReady(){
		return _syncReady;
	}
	
	public static int IsGTMReady(){
		return _GTMReady;
	}
	
	public static void LaunchSync() {
		if( _syncManager != null ) { _syncManager.LaunchSync(); }
	}
	
	public static void LaunchRater() {
		if( _appRater != null ) { _appRater.LaunchRater(); }
	}
	
	public static void onDestroy(){
		if( _StateManager != null ){ _StateManager.onDestroy(); }
		if( _syncManager != null ){ _syncManager.onDestroy(); }
	}
	
	public static void onStop(){
		if( _GA_Handler != null ){ _GA_Handler.onStop(); }
		if( _StateManager != null ){ _StateManager.onStop();}
	}
	
	public static void onPause() {
		if( _StateManager != null ){ _StateManager.onPause(); }
		if( _syncManager != null ){ _syncManager.onPause();  }
		if( _GA_Handler != null ){ _GA_Handler.onPause(); }
	}
	
	public static void onResume() {
		if( _StateManager != null ){ _StateManager.onResume(); }
		if( _syncManager != null ){ _syncManager.onResume();  }
		if( _GA_Handler != null ){ _GA_Handler.onResume(); }
	}
	
	public static void onStart(){
		if( _GA_Handler != null ){ _GA_Handler.onStart(); }
		if( _StateManager != null ){ _StateManager.onStart();}
	}
	
	
	public static Context GetContext(){ return _context; }
	public static Activity GetActivity(){ return _activity; }
 
	public static void SetReady( int ready ) { _syncReady = ready; }
	
	/**
	 * The first call posts an empty runnable to the UI thread and returns a fixed message. Later
	 * calls return the last value given to SetString, or "" if it was never called. _activity is
	 * dereferenced, so SetContext must have run.
	 */
	public static String ReturnString() { 
       String message = "";
       if( 0 == _counter) {
    	   _counter++;
    	   _activity.runOnUiThread(new Runnable() {
	    		@Override
	    		public void run () {}
	    	});
    	  message = "Launching webview";
       } else {
    	   message = _testString; 
       }
       
       return message;
	}
    
	public static int ReturnInt() { return 5;}
	
	public String ReturnInstanceString(){ return "Instance : Hello From Android Component"; }
	public int ReturnInstanceInt() { return 654 ;}
	
	public static void SetString( String str ){ _testString = str; }
	public static int IsHCNF_Ready(){ return _HCNF_Ready; }
	public static void SetHCNF_Ready( int _is_HCNF_ready ){ _HCNF_Ready = _is_HCNF_ready; }
	
	/**
	 * Every H_Handler query from here on needs both SetContext and a nonzero SetHCNF_Ready. Until
	 * then the string queries return "", GetUnorderedSync returns "[]", IsSyncSlotAvailable
	 * returns 0, and the void calls are skipped.
	 */
	public static String GetHCNF(){
		String str = "";
		if( null != _H_Handler && 0 != _HCNF_Ready ) { str = _H_Handler.GetHCNF(); } 
		return str;
	}
	
	public static String GetAsset_URL( String asset_name ){
		String str = "";
		if( null != _H_Handler && 0 != _HCNF_Ready ) { str = _H_Handler.GetAsset_URL( asset_name ); } 
		return str;
	}
	
    public static String GetSyncSlot( String sync_hash_key ){
    	String str = "";
		if( null != _H_Handler && 0 != _HCNF_Ready ) { str = _H_Handler.GetSyncSlot( sync_hash_key ); } 
		return str;
    }
    
    public static String GetUnorderedSync( String sync_hash_key ){
    	// The default here is the text of an empty JSON array, not an empty string.
    	String str = "[]";
		if( null != _H_Handler && 0 != _HCNF_Ready ) { str = _H_Handler.GetUnorderedSync( sync_hash_key ); } 
		return str;
    }
    
    public static int IsSyncSlotAvailable(){
    	int is_smth_avail = 0;
		if( null != _H_Handler && 0 != _HCNF_Ready ) { is_smth_avail = _H_Handler.IsSyncSlotAvailable(); } 
		return is_smth_avail;
    }
	
    public static void CacheAsset( String asset_name , String asset_url ){
    	if( null != _H_Handler && 0 != _HCNF_Ready ) { _H_Handler.CacheAsset( asset_name, asset_url );	}
    }
    
    public static String GetRewardPackages(){
    	String str = "";
		// The value comes from H_Handler.GetActualInst.
		if( null != _H_Handler && 0 != _HCNF_Ready ) { str = _H_Handler.GetActualInst(); } 
		return str;
    }
    
    public static void LaunchPckg( String pckg ){		    	
    	if( null != _H_Handler && 0 != _HCNF_Ready ) { _H_Handler.LaunchPckg( pckg ); }	
    }
    
    
    public static String GetGHCNF(){
		String str = "";
		if( null != _H_Handler && 0 != _HCNF_Ready ) { str = _H_Handler.GetGHCNF(); } 
		return str;    	
    }
    
    public static void PushGHCNF( String data ){
    	if( null != _H_Handler && 0 != _HCNF_Ready ) { _H_Handler.PushGHCNF( data ); } 
    }
    
    
    /**
     * Does nothing before SetContext. It builds the GTM handler, which reads the container already
     * stored in ContainerHolder, then notifies H_Handler, then raises the flag. A repeat call
     * rebuilds the handler and notifies again.
     */
    public static void InitGTM(){
		if( null != _StateManager  ) {
			_GTM_Handler = new GTM_Handler( _StateManager );
			if( null != _H_Handler ){ _H_Handler.OnGTM_Ready(); }
			_GTMReady = 1;
		}    	
    }
    

    
    public static String GetAdditionalSyncItemData( String pack ){
    	String str = "";
		// Gated on the GTM flag, not the HCNF flag; InitGTM sets that flag only together with
		// creating the handler.
		if( 0 != _GTMReady && null != _GTM_Handler ){ str = _GTM_Handler.GetAdditionalSyncItemData( pack ); }
		return str;
    }
    
    
    public static void ClickSphere() {
    	Log.i( "test", "ClickSphere");
    	// Only logs; GetGHCNF yields "" until HCNF is ready.
    	Log.i( "test", "ClickCube  - GetGHCNF " + GetGHCNF());
    }
    
    public static void ClickCube() {
    	Log.i( "test", "ClickCube");
    	Log.i( "test", "ClickCube  - IsHCNF_Ready " + IsHCNF_Ready() );
    	Log.i( "test", "ClickCube  - IsHCNF_Ready " + GetHCNF() );
    	Log.i( "test", "ClickCube caesars" );
    }
    
    public static void ClickCylindr() { 
    	Log.i( "test", "ClickCylindr");
    	Log.i( "test", "GetUnorderedSync");
    	// Logs "[]" until HCNF is ready.
    	Log.i( "test", GetUnorderedSync("com.royalcasinoapps.phraohsgoldslots") );
    	
    }


	
}
