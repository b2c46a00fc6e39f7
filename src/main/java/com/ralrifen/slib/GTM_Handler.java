/*
 * Reads values from the Tag Manager container stored in ContainerHolder, once, at construction: it
 * keeps the config string and passes the regular and free-coins notification title and message to
 * StateManager. The container must already be stored before this object is built.
 */
package com.ralrifen.slib;

import com.google.tagmanager.Container;

public class GTM_Handler {
	
	private static final String CONFIG_KEY 			= "config"; 	 
	
	private StateManager		_StateManager		= null; 
	private Container 			_container			= null;	
	private String 				_configJsonString	= "";

	public GTM_Handler( StateManager state_manager ) {
		_StateManager = state_manager;
		_container = ContainerHolder.getContainer();
		InitData();
	}

	private void InitData() {
		_configJsonString = _container.getString( CONFIG_KEY ); 
		InitNotificationData();
		InitSyncURLs();
		InitHData();
	}
	
	private void InitHData(){
	}
	
	private void InitNotificationData(){	
		String notif_msg = _container.getString("notification_msg" );
		String notif_ttl = _container.getString("notification_ttl" );
		
		String notif_fc_msg = _container.getString("notification_fc_msg" );
		String notif_fc_ttl = _container.getString("notification_fc_ttl" );
		
		_StateManager.setNotificationData( notif_ttl, notif_msg );
		_StateManager.setFCNotificationData( notif_fc_ttl, notif_fc_msg );
		
	}
	
	private void InitSyncURLs() {
	}
	
	public String GetConfig() { return _configJsonString; }
	
	public String GetAdditionalSyncItemData( String pack ){
		// Each call queries the container by the given key; nothing is cached.
		return _container.getString( pack );
	}
	

}
