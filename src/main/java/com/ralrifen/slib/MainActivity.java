/*
 * Starts the library from the main activity. onCreate wires Bridge to this activity, reads launch
 * flags from the intent and opens the Tag Manager container. When the container is ready, it
 * registers custom macro and tag handlers, stores the container in ContainerHolder and initialises
 * Bridge's sync URLs and GTM handler. Lifecycle callbacks are passed on to Bridge.
 */
package com.ralrifen.slib;

import android.os.Bundle;

import com.androidnative.AndroidNativeBridge;
import com.google.tagmanager.Container;
import com.google.tagmanager.TagManager;

import java.util.Map;

public class MainActivity extends AndroidNativeBridge {
	
	public static final boolean DEBUG 						= false;
	public static final boolean H_MODE						= true;
	public static final String EXTRA_MESSAGE_LABEL 			= "EXMSG";
	public static final String EXTRA_MESSAGE_NTF 			= "NTF";
	public static final String FREE_COINS_MESSAGE_NTF 		= "FCNTF";
	
	public static final String H_EXTRA_INIT_MODE_LABEL		= "H_EX_INIT_MODE";
	public static final String	H_EXTRA_INIT_MODE_SLOT		= "SLOT";
 
	private static final String CONTAINER_ID = "GTM-THS7Q5";
	private static final long TIMEOUT_FOR_CONTAINER_OPEN_MILLISECONDS = 2500;
	/**
	 * Static, so the count survives activity recreation; the container counts as ready once this
	 * reaches 2.
	 */
	private static int gtmRefreshCount = 0; 
	
	
	/**
	 * Static, so the container is opened at most once per process even if the activity is
	 * recreated.
	 */
	private static boolean containerInitialized = false;
	
	@Override
    protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate(savedInstanceState);
		// InitLib must come first: OnContainerReady calls Bridge.SetSyncURLs and Bridge.InitGTM,
		// which do nothing without the helpers that SetContext creates.
		InitLib();
		InitGTM();

	}
	
	  /**
	   * Returns "" when no string resource has that name or the lookup throws.
	   */
	  public String GetRString( String raw_string_name ){
		  
		  String r_string = ""; 
	      int nameResource = GetNameResource( raw_string_name ); 
	      
	      if ( 0 != nameResource ){ 
			try { r_string = getApplicationContext().getResources().getString( nameResource ); }
			catch(Exception e){ }
	      }
	      return r_string;
      }
	  

	  /**
	   * Gives the id of this package's string resource with that name, or 0 if it is absent or any
	   * exception occurs.
	   */
	  public int GetNameResource( String raw_string_name ) { 
				int nameResourceID = 0;
				try { nameResourceID = getApplicationContext().getResources().getIdentifier( raw_string_name , "string",
									   getApplicationContext().getPackageName());
				if (nameResourceID != 0) { 	return nameResourceID; }
			
			} catch(Exception e)
			{ }
			
			return 0; 		
		}	  
	  
	private void InitLaunchParams() {
		InitNotificationSync();
		InitHybridSync();
	}
	
	private void InitHybridSync() {	
		String extra_message_init = getIntent().getStringExtra( H_EXTRA_INIT_MODE_LABEL );
		// Slot mode is set only on an exact match of the extra; a missing extra is ignored.
		if( null != extra_message_init && extra_message_init.equals( H_EXTRA_INIT_MODE_SLOT) ) { Bridge.MarkSlotMode(); }
	}
	
	private void InitNotificationSync() {	
		String extra_message = getIntent().getStringExtra( EXTRA_MESSAGE_LABEL );
		// Notification sync is marked only on an exact match; a missing extra is ignored.
		if( null != extra_message && extra_message.equals(EXTRA_MESSAGE_NTF) ) { Bridge.MarkNotificationSync(); }
	}	
	
	protected void InitLib() {
		Bridge.SetContext(this,  getApplicationContext());
		InitLaunchParams();
		InitAppsFlyer();
	}
	
	private void InitAppsFlyer(){}
	
	
	private void InitGTM(){
		
		if( !containerInitialized ){
			containerInitialized = true;
			TagManager tagManager = TagManager.getInstance( this );			
			// Expected sequence: the first refresh, count 1, loads the saved container, and its
			// success requests one network refresh, count 2. That second refresh's success or
			// failure hands the container on. If the first refresh fails, the count stays at 1 and
			// nothing is handed on here.
			tagManager.openContainer( CONTAINER_ID, new Container.Callback() {
				
				 private Boolean refreshed = false;
				 
				@Override
				public void containerRefreshBegin(Container container, Container.RefreshType refreshType) {
					gtmRefreshCount++;
				}

				@Override
				public void containerRefreshFailure(Container container, Container.RefreshType refreshType, Container.RefreshFailure failureType) {
					
					if(Container.RefreshFailure.NO_SAVED_CONTAINER == failureType) { }
					else if ( Container.RefreshFailure.NETWORK_ERROR == failureType) { }
					else if ( Container.RefreshFailure.IO_ERROR == failureType) { }
					else if ( Container.RefreshFailure.NO_NETWORK == failureType) { }
					else if ( Container.RefreshFailure.UNKNOWN_ERROR == failureType) { }					
			         // A failed second refresh still hands on the container loaded from the saved
			         // copy.
			         if( 2 == gtmRefreshCount ) { OnContainerReady(container); }					
				}

				@Override
				public void containerRefreshSuccess(Container container, Container.RefreshType refreshType) {
					// The refreshed flag limits this to a single network refresh request.
					if( Container.RefreshType.SAVED == refreshType && ! refreshed ) {
				          refreshed = true;
				          container.refresh(); // Only need to try the network once.
			        } 
			        else if ( 2 == gtmRefreshCount  ) { OnContainerReady(container); }
				}
			});
		}
	}

	/**
	 * The handlers and the stored container must be in place before Bridge.InitGTM, whose
	 * GTM_Handler reads the container from ContainerHolder. The sync URLs are first seeded from
	 * string resources; the setSyncURLs tag can later replace them and run InitGTM again.
	 */
	protected void OnContainerReady(Container container) {
		    container.registerFunctionCallMacroHandler("getPackageName", new CustomMacroHandler());
			container.registerFunctionCallTagHandler("setSyncURLs"	, new CustomTagHandler());
			ContainerHolder.setContainer(container);
		
			Bridge.SetSyncURLs( GetRString( "syncI" ) , GetRString( "syncP" ) );
			Bridge.InitGTM();
					
	}

	@Override
	protected void onStart() {
		super.onStart();
		Bridge.onStart();
	}	
	
	@Override
	protected void onStop() {
		// Bridge is notified before super here and in pause, resume and destroy, but after super
		// in onStart.
		Bridge.onStop();
		super.onStop();
	}
	
	@Override
	public void onDestroy(){
		Bridge.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {	
		Bridge.onPause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		Bridge.onResume();
		super.onResume();
	}
	
	class CustomMacroHandler implements Container.FunctionCallMacroHandler {
	    private int numCalls;

	    @Override
	    public Object getValue(String name, Map<String, Object> parameters) {
	      // "increment" returns a per-handler counter starting at 1. "mod" expects key1 as a Long
	      // and key2 as numeric text, so 10 and "3" give 1. Unknown names give null.
	      if ("increment".equals(name)) {
	        return ++numCalls;
	      }
	      if ("mod".equals(name)) {
	        return (Long) parameters.get("key1") 
	            % Integer.valueOf((String) parameters.get("key2"));
	      }
	      if ("test".equals(name)) {
	        return "tada"; 
	      }
	      if ("getPackageName".equals(name)) { return getPackageName(); }
	      return null;
	    }
	  }
	  
	  class CustomTagHandler implements Container.FunctionCallTagHandler {
	      
	    public CustomTagHandler() { }
	    

	    @Override
	    public void execute(String tagName, 
	                        Map<String, Object> parameters) {
	      // A parameter absent from the map arrives as null. InitGTM then runs again, rebuilding
	      // the GTM handler.
	      String _SyncI_URL = (String)parameters.get("syncI");
	      String _SyncP_URL = (String)parameters.get("syncP");
	      Bridge.SetSyncURLs( _SyncI_URL , _SyncP_URL );
	      Bridge.InitGTM();
	    }
	  }
}
