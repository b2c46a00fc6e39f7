package com.ralrifen.slib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import org.json.JSONObject;

/**
 * Cross-promotion sync: reads the sync map, lets StateManager pick the item by the map rules, and
 * opens the picked item's store page.
 */
public class SyncManager {

	/**
	 * Modes for PreloadSync; any value other than NTF_SYNC reads the syncI map.
	 */
	public static final int RG_SYNC		= 0;
	public static final int NTF_SYNC	= 1;

	private Context _context = null;
	private StateManager _StateManager = null;

	private String _SyncI_URL = null;
	private String _SyncP_URL = null;

	/**
	 * Set by the preload thread; null while no item is picked.
	 */
	private volatile JSONObject _syncItem = null;

	public SyncManager( Activity activity , Context context , StateManager state_manager ) {
		_context = context;
		_StateManager = state_manager;
	}

	public void SetSyncURLs( String syncI_URL , String syncP_URL ) {
		_SyncI_URL = syncI_URL;
		_SyncP_URL = syncP_URL;
	}

	/**
	 * The regular mode reads the syncI map, the notification mode the syncP map. The map is read
	 * and the item picked off the calling thread; the ready flag tells the result.
	 */
	public void PreloadSync( final int sync_mode ) {
		// When syncing is not allowed, the ready flag is left untouched rather than set to 0.
		if( !_StateManager.CanSync() ) { return; }
		final String map_url = ( NTF_SYNC == sync_mode ) ? _SyncP_URL : _SyncI_URL;

		// Reading a URL on the main thread would throw NetworkOnMainThreadException, hence the
		// worker thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String map_str = ReadMap( map_url );
				_syncItem = ( map_str == null ) ? null : _StateManager.GetSyncItem( map_str , sync_mode );
				// Ready is 1 only when an item was picked; a failed read and an empty pick both
				// give 0.
				Bridge.SetReady( _syncItem != null ? 1 : 0 );
			}
		}).start();
	}

	/**
	 * Returns null when the map can't be read.
	 */
	private String ReadMap( String map_url ) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader( new URL( map_url ).openStream() ));
			String line;
			while ((line = br.readLine()) != null) {
				// Lines are joined without separators, so the map must not depend on line breaks.
				text.append(line);
			}
			br.close();
		} catch ( Exception e ) {
			Bridge.SendEvent("Err_55 " + map_url + " " + e.getMessage(), 55);
			return null;
		}
		return text.toString();
	}

	public String GetAdditionalSyncInfo() {
		String str = null;
		// The text comes from StateManager's current package, not from the _syncItem JSON.
		if( _syncItem != null ) { str = Bridge.GetAdditionalSyncItemData( _StateManager.GetCurrentlySyncingItemPackage() ); }
		return str;
	}

	/**
	 * Opens the picked item's store page and counts the sync in the map log; the item is then
	 * spent until the next preload.
	 */
	public void LaunchSync() {
		// Nothing is opened or logged without a preloaded item.
		if( _syncItem == null ) { return; }
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + _StateManager.GetCurrentlySyncingItemPackage() ));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_context.startActivity(intent);
		} catch ( Exception e ) { Bridge.SendEvent("Err_56 " + e.getMessage(), 56); }
		// The sync is logged even when opening the store failed.
		_StateManager.RecordToMapLog();
		// Clearing the item and the ready flag forces a new preload before the next launch.
		_syncItem = null;
		Bridge.SetReady(0);
	}

	public void onPause() { }
	public void onResume() { }
	public void onDestroy() { }
}
