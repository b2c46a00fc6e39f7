/*
 * Keeps an Android app's persistent state for a companion library. Launch counts, first-launch
 * time, rate and sync flags, game progress values and notification text live in a per-package
 * SharedPreferences store. A sync log, a notification log and two config files live as JSON or raw
 * text under a fixed external-storage directory. The constructor does all setup in order: it
 * counts the launch, checks storage, loads the logs and computes the sync and rate flags once for
 * the life of the instance. GetSyncItem then picks the current item from a JSON map, which the
 * GetCurrentlySyncingItem accessors and RecordToMapLog read afterwards.
 */
package com.ralrifen.slib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateManager {	
	private Activity _Context;
	private SharedPreferences  _Prefs;
	/**
	 * Shared editor that several methods replace with a fresh one and others reuse; a commit
	 * writes every pending put made through the editor held at that moment.
	 */
	private SharedPreferences.Editor _Editor;
	/**
	 * Parsed with the dd/MM/yyyy pattern in GetSyncCondition; sync is not allowed before this
	 * point.
	 */
	private String _SyncPoint;
	/**
	 * Sync thresholds; at zero, the launch and day conditions in GetSyncCondition hold on any
	 * launch.
	 */
	private long _SyncLaunches;
	private long _SyncDays;
	private long _DaysUntilPrompt;
	/**
	 * Rate thresholds; with 0 days and 3 launches, GetRateCondition turns true from the third
	 * launch.
	 */
	private long _LaunchesUntilPrompt;
	private static String _PrefsName = null;
	private boolean _CanSync;
	private boolean _CanRate;
	private SampleAlarmReceiver _alarm = null;
	public boolean _IsTerminating = false;
	public boolean _IsInBackground = false;
	public boolean _ExtStorage = false;
	
	private String _MapLogFileName = null;
	private String _NotificationsLogFileName = null;	
	/**
	 * Stays null when external storage is not writable, which makes GetCurrentItemSyncState return
	 * -1.
	 */
	private JSONObject _MapLogObj = null;
	private JSONObject _NotificationLogObj = new JSONObject();
	/**
	 * Set by GetSyncItem and read by the GetCurrentlySyncingItem accessors and RecordToMapLog;
	 * null when no item qualified.
	 */
	public JSONObject _CurrentlySyncingItem = null;
	
	// Notification Strings
	public static final String SHARED_NTF_TTL_KEY = "notification_ttl";
	public static final String SHARED_NTF_MSG_KEY = "notification_msg";
	public static final String SHARED_NTF_FC_TTL_KEY = "notification_fc_ttl"; 
	public static final String SHARED_NTF_FC_MSG_KEY = "notification_fc_msg";
	public static final String SHARED_DEF_TTL_FC_MSG = "Your Free Coins are Avaliable";
	public static final String SHARED_DEF_TTL_MSG = "Your Free Coins are Avaliable";
	public static final String SHARED_DEF_NTF_MSG = "Claim them Now!";
	public static final String SHARED_DEF_NTF_FC_MSG = "Claim them Now!";
	
	private static final String TAG_INCNT = "incnt";
	private static final String TAG_REP = "rep";
	private static final String TAG_PACK = "pack";
	private static final String TAG_ITEMS = "items";
	private static final String TAG_H_FBD = "h_fbd";
	public static final String TAG_NAME = "name";
	public static final String TAG_ICON = "icn";
	public static final String TAG_KEYW = "keyw";
	
	private String _HCNF_FileName = null;
	private String _GHCNF_FileName = null;
	private JSONObject _HCNF_LSH = new JSONObject();
	private String _GHCNF_Data = "";
	
	
	public StateManager(Activity  context)
	{		
		_Context = context;
    	_SyncPoint = "04/02/2013";
    	_SyncLaunches = 0;
    	_SyncDays = 0;
       	_DaysUntilPrompt = 0;
    	_LaunchesUntilPrompt = 3;
    	
    	_MapLogFileName = "config.json";
    	_NotificationsLogFileName = "ncl.json";
    	_HCNF_FileName = "htcn.json";
    	_GHCNF_FileName = "ghtnc.json";
    	_alarm = new SampleAlarmReceiver();
		// Create shared preferences
    	_PrefsName = context.getApplicationContext().getPackageName()+"_slib";
    	// The file name is derived from the host package, so each app gets its own store. The
    	// field is static, so the latest instance sets it.
    	_Prefs =_Context.getSharedPreferences(_PrefsName, Context.MODE_PRIVATE);            	
        _Editor = _Prefs.edit();
        
        // Both updates go through the one editor created in UpdateLaunchCount, so the single
        // commit below writes the count and first-launch time together.
        UpdateLaunchCount();
        UpdateFirstLaunchDate();
        _Editor.commit();

        // Must run before InitSyncLog and HandleNotifications, because file reads and PushToFile
        // only act when this flag is true.
        _ExtStorage = IsExtStorageAccessible();
        InitSyncLog();
        HandleNotifications();
        // Both flags are computed once here from the just-committed counts, so later launches
        // counted elsewhere do not change them on this instance.
        _CanSync = GetSyncCondition();
        _CanRate = GetRateCondition();
	}	
	
	/**
	 * Returns true only the first time it runs for this preferences store, and sets the flag
	 * immediately so later calls return false.
	 */
	private boolean IsNeedToInitNTF()
	{
		if(!_Prefs.getBoolean("ntf_init", false))
		{
			_Editor = _Prefs.edit(); 
	        _Editor.putBoolean("ntf_init", true);	    
			_Editor.commit();			
			return true;
		}
		return false;
	}
	
	/**
	 * Runs MarkNotification once per preferences store, on the first construction.
	 */
	private void HandleNotifications()
	{
		if(IsNeedToInitNTF())
		{
			MarkNotification();
		}
	}
	
	/**
	 * Adds this app's package name with value "0" to the notification log and writes the whole log
	 * to disk; the write is skipped without external storage.
	 */
	private void MarkNotification()
	{
		try {
			_NotificationLogObj.put(_Context.getPackageName(), "0");
		} catch (JSONException e) {
			Bridge.SendEvent("Err_28 "+ e.getMessage(),28);
		}		
		PushToFile(_NotificationLogObj, _NotificationsLogFileName);
	}
	
	/**
	 * Cancelling before setting leaves at most one pending alarm from this receiver, even when
	 * onPause runs repeatedly.
	 */
	private void InitAlarm()
	{		
		_alarm.cancelAlarm(_Context);
		_alarm.setAlarm(_Context);
	}
	
	/**
	 * Only MEDIA_MOUNTED counts as writable; a read-only mount sends event 10 and any other state
	 * sends event 11.
	 */
	private boolean IsExtStorageAccessible()
	{
		boolean mExternalStorageWriteable = false;
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {			
			mExternalStorageWriteable = true;

		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {			
			mExternalStorageWriteable = false;
			Bridge.SendEvent("Err_10",10);
		} 
		else {			
			mExternalStorageWriteable = false;
			Bridge.SendEvent("Err_11",11);
		}
		return mExternalStorageWriteable;
	}
	
	/**
	 * Creates each directory and its .nomedia marker only when the directory is missing. It then
	 * loads the three JSON logs and the raw config text. Without external storage, nothing is read
	 * and the fields keep their initial values.
	 */
	private void InitSyncLog()
	{
		if(_ExtStorage)
		{			
			if(NoDir(GetLogDirPath()))
			{
				MakeDir(GetLogDirPath());
				MakeNoMediaFile(GetLogDirPath());
			}		
		
			if(NoDir(GetAssetsDirPath()))
			{
				MakeDir(GetAssetsDirPath());
				MakeNoMediaFile(GetAssetsDirPath());
			}
			_MapLogObj = ReadLog(_MapLogFileName);
			_NotificationLogObj = ReadLog(_NotificationsLogFileName);
			_HCNF_LSH = ReadLog(_HCNF_FileName);
			_GHCNF_Data = ReadRawLog(_GHCNF_FileName);
		}
	}
	
	public String GetAsset(String asset_name)
	{
		String path = null;
		if(asset_name !=null)
		{			
			if(IsAssetExists(asset_name))
			{
				path = GetAssetPath(asset_name);
			}
				
		}		
		return path;
	}
	
	public String GetAssetPath(String asset_name)
	{
		return "file://" + Environment.getExternalStorageDirectory().getAbsolutePath() + GetAssetFilePath(asset_name);
	}
	
	private boolean IsAssetExists(String asset_name)
	{
		boolean isExist = false;
		try
		{
			File file = new File(Environment.getExternalStorageDirectory() +  GetAssetFilePath(asset_name));
			isExist = file.exists();  
		}
		catch ( Exception e ) 
		{
			Bridge.SendEvent("Err_38 "+e.getMessage(), 38);
		}
		return isExist;
	}
	
	private String GetAssetFilePath(String asset_name)
	{
		return GetAssetsDirPath() +  File.separator + asset_name;
	}
		
	/**
	 * Creates an empty .nomedia file in the directory, which the Android media scanner treats as a
	 * sign to skip that directory.
	 */
	private void MakeNoMediaFile(String dir_path)
	{	
		File file = null,dir = null;
		try {
			dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + dir_path);					
			file = new File(dir,".nomedia");
		} 
		catch ( Exception e ) 
		{
			Bridge.SendEvent("Err_36 "+e.getMessage(), 36);
		}
		
		try
		{
			if(!file.exists())
			{
				try {							   
							file.createNewFile();
				    } catch (IOException ex) {
				    	Bridge.SendEvent("Err_12 "+ex.getMessage(), 12);
				    }
			}
		}
		catch ( Exception e ) 
		{
			Bridge.SendEvent("Err_37 "+e.getMessage(), 37);
		}
	}
	
	private void MakeDir(String dir_path)
	{
		try 
        { 
    		File myFilesDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+ dir_path);	
            myFilesDir.mkdirs(); 
        } 
		catch ( Exception e ) 
		{		
			Bridge.SendEvent("Err_35 "+e.getMessage(), 35);
		}
	}
	
	/**
	 * Returns true when the path is missing, is not a directory, or the check throws.
	 */
	private boolean NoDir(String dir_path)
	{
		boolean no_dir = true;
		try
		{
			File dir = new File(Environment.getExternalStorageDirectory() +  dir_path);
			if(dir.exists() && dir.isDirectory()) no_dir = false;			
		}
		catch(Exception e)
		{
			Bridge.SendEvent("Err_39 "+e.getMessage(), 39);
		}
		return no_dir;
	}
	
	/**
	 * Reads the file again on each call and refreshes the cached text; returns an empty string if
	 * the file does not exist.
	 */
	public String GetGHCNF()
	{
		_GHCNF_Data = ReadRawLog(_GHCNF_FileName);
		return _GHCNF_Data;
	}
	
	public JSONObject Get_HCNF_LSH()
	{
		return _HCNF_LSH;
	}
	
	public String GetAssetsDirPath()
	{
		return 
			File.separator + "Android" +
			File.separator + "data" + 
			File.separator + "com.proactive.shr"+
			File.separator + "files";
	}
	
	private String GetLogDirPath()
	{
		return 
			File.separator + "Android" +
			File.separator + "data" + 
			File.separator + "com.proactive"+
			File.separator + "files";
	}
	
	/**
	 * True when the user has not opted out, enough launches have been counted and enough days have
	 * passed since the first launch. For example, with the current thresholds, launch_count 3 and
	 * no "dontrate" flag make it true.
	 */
	private boolean GetRateCondition()
	{
		boolean canRate = false;
		if( !(_Prefs.getBoolean("dontrate", false)) && 
			_Prefs.getLong("launch_count", 0) >= _LaunchesUntilPrompt &&			
			System.currentTimeMillis() >= _Prefs.getLong("date_firstlaunch", 0) +
			(_DaysUntilPrompt * 24 * 60 * 60 * 1000))
			canRate = true;
		return canRate;

	}
	
	
	private void UpdateFirstLaunchDate()
	{
       	// Stores the current time only when no first-launch time exists yet, so the value is kept
       	// from the very first launch onward.
       	if( _Editor != null)
    	{
	        long date_firstLaunch = _Prefs.getLong("date_firstlaunch", 0);
	        if (date_firstLaunch == 0) {
	            date_firstLaunch = System.currentTimeMillis();
	            _Editor.putLong("date_firstlaunch", date_firstLaunch);	            
	        }
    	}		
	}

	public void setNotificationData(String notificationTitle, String notificationMessage) {
		// Null arguments leave the stored value unchanged, so either the title or the message can
		// be updated alone.
		if( _Prefs != null)
		{
			_Editor = _Prefs.edit();
			if (notificationMessage != null)
				_Editor.putString(SHARED_NTF_MSG_KEY, notificationMessage);
			if (notificationTitle != null)
				_Editor.putString(SHARED_NTF_TTL_KEY, notificationTitle);
			_Editor.commit();
		}
	}	
	
	public void setFCNotificationData(String notifFreeCoinsTitle, String notifFreeCoinsMessage) {
		if( _Prefs != null)
		{
			_Editor = _Prefs.edit();
			if (notifFreeCoinsMessage != null)
				_Editor.putString(SHARED_NTF_FC_MSG_KEY, notifFreeCoinsMessage);
			if (notifFreeCoinsTitle != null)
				_Editor.putString(SHARED_NTF_FC_TTL_KEY, notifFreeCoinsTitle);
			_Editor.commit();
		}		
	}	
		
	/**
	 * Only stages the incremented count on a fresh editor; the constructor commits it. The count
	 * starts from 0, so the first launch stores 1.
	 */
	private void UpdateLaunchCount()
	{
    	_Editor = _Prefs.edit();
		long launch_count = _Prefs.getLong("launch_count", 0) + 1;
    	_Editor.putLong("launch_count", launch_count);    	    	    
	
	}
	
	/**
	 * The sync point is parsed each call. Sync needs no "dontsync" flag, the current time at or
	 * past that point, and the launch and day thresholds met.
	 */
	private boolean  GetSyncCondition()
	{
		boolean canSync = false;
		if(!_Prefs.getBoolean("dontsync",false))
		{
        	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        	Date syncDate = sdf.parse( _SyncPoint , new ParsePosition(0));
        	if(
        		   System.currentTimeMillis() >= syncDate.getTime() &&
        		   _Prefs.getLong("launch_count", 0) >= _SyncLaunches &&
        		   System.currentTimeMillis() >= 
        		   _Prefs.getLong("date_firstlaunch", 0) + (_SyncDays * 24 * 60 * 60 * 1000)
        	  )        	    	
        	{
        		canSync = true;        	
        	}
		}
		return canSync;
	}
	
	/**
	 * Marks the app as backgrounded and re-arms the alarm while it is not in front.
	 */
	public void onPause() 
	{
		_IsInBackground = true;
		InitAlarm();
	}	
	
	/**
	 * Cancels the alarm armed in onPause and clears both flags set by onPause and onStop.
	 */
	public void onResume()
	{
		CancelAlarm();		
		_IsInBackground = false;
		_IsTerminating = false;		
	}
	
	private void CancelAlarm()
	{
		_alarm.cancelAlarm(_Context);		
	}
	
	public void onStop() 
	{
		_IsTerminating = true;
	}
	
	public void onDestroy() 
	{

	}

	public void onStart() 
	{
	}

	public boolean CanSync() {
		return _CanSync;
	}

	public boolean CanRate() {
		return _CanRate;
	}
	
	/**
	 * Reuses whichever editor is held at the time, so it also commits any puts still pending on
	 * that editor.
	 */
	public void DontAskToRateAgain()
	{
		if(_Editor != null)
		{
			_Editor.putBoolean("dontrate", true);
			_Editor.commit();
		}
	}
	
	public boolean IsFirstLaunch()
	{
		// The constructor has already counted the current launch, so a stored count of 1 means
		// this is the first launch.
		return (1 == _Prefs.getLong("launch_count", 1)); 		
	}
	
	public void StoreGameSessionID(String id)
	{
		if(_Editor != null)
		{
			_Editor.putString("gamesessid", id);
			_Editor.commit();
		}
	}
	
	public String GetGameSession()
	{		
		// Falls back to a fixed session string when none has been stored.
		return _Prefs.getString("gamesessid", "tlosk31id5iyfvdgksor3ddd");		
	}
	
	public int GetCurrentGameLevel()
	{
		return _Prefs.getInt("current_game_level", 1);		
	}	

	public int GetCurrentGameStep()
	{
		return _Prefs.getInt("current_game_step", 1);		
	}
	
	public int GetTotalGameSteps()
	{
		return _Prefs.getInt("total_game_steps", 5);		
	}	
	
	public void IncrementGameStep()
	{
		if(_Editor != null)
		{
			// Reads the committed value and adds one; a missing value counts as 1, so the first
			// call stores 2.
			int current_game_step  = _Prefs.getInt("current_game_step", 1) + 1;
			_Editor.putInt("current_game_step", current_game_step);
			_Editor.commit();
		}		
	}

	public void ResetGameStep()
	{
		if(_Editor != null)
		{
			_Editor.putInt("current_game_step", 1);
			_Editor.commit();
		}		
	}
	
	public int GetGameBonusCoins()
	{
		return _Prefs.getInt("game_bonus_coins", 1500);		
	}
	
	public int GetGameCreditFactor()
	{
		return _Prefs.getInt("game_credit_factor", 40000);		
	}	
	
	public void UpdateGameCreditsFactor(int  value)
	{
		if(_Editor != null)
		{
			_Editor.putInt("game_credit_factor", value);
			_Editor.commit();
		}		
	}
	
	
	/** Disables the delayed sync. */
	public void SetNoDelayedSync()
	{
		// Only changes the in-memory flag; a new StateManager computes it again from preferences.
		_CanSync = false;
	}

	/** The shortcut is added on the first launch only. */
	public boolean IsTimeToAddShortcut() {
		return IsFirstLaunch();
	}
	
	/**
	 * The sync launch counter defaults to 1, so this is true until IncrementSyncLaunch has
	 * committed once.
	 */
	public boolean IsFirstSync()
	{
		return (1 == _Prefs.getInt("sync_launch_count", 1)); 		
	}	
	public void IncrementSyncLaunch()
	{
		if(_Editor != null)
		{
			int sync_launch_count  = _Prefs.getInt("sync_launch_count", 1) + 1;
			_Editor.putInt("sync_launch_count", sync_launch_count);
			_Editor.commit();
		}		
	}
	
	public int GetSyncLaunchCount()
	{
		return _Prefs.getInt("sync_launch_count", 1);
	}
	
	public long GetLaunchCount()
	{
		return _Prefs.getLong("launch_count", 1);
	}
	/**
	 * The key includes the current launch count, so each launch has its own mark. For example,
	 * launch_count 4 checks "Launch_no_4".
	 */
	public boolean IsLaunchMarked()
	{
		long launch_no = _Prefs.getLong("launch_count", 1);
		String launchNoString = "Launch_no_"+String.valueOf(launch_no);
        return _Prefs.getBoolean(launchNoString, false);
	}
	
	public void MarkLaunch()
	{
		if(_Editor != null)
		{
			long launch_no = _Prefs.getLong("launch_count", 1);
			String launchNoString = "Launch_no_"+String.valueOf(launch_no);
			_Editor.putBoolean(launchNoString, true);
			_Editor.commit();
		}
	}
	
	public String GetMarkLaunchString()
	{
		long launch_no = _Prefs.getLong("launch_count", 1);
		String launchNoString = "Launch_no_"+String.valueOf(launch_no);
		return launchNoString;
	}
	
	/**
	 * Parses the map string, runs the private selection and returns the item it picked, or null
	 * when parsing fails or no item qualifies.
	 */
	public JSONObject GetSyncItem(String map_str, int sync_mode)
	{
		JSONObject _Map = Utils.ConvertStringToJSON(map_str);
		if(_Map != null)
		{
			GetSyncItem(_Map, sync_mode);
			return _CurrentlySyncingItem;
		}
		return null;
	}
	
	/**
	 * Scans items in array order and stops at the first allowed one, so earlier entries take
	 * priority. When none qualifies it sends event 34 and leaves the current item null.
	 */
	private void GetSyncItem(JSONObject _Map, int sync_mode)
	{
		_CurrentlySyncingItem = null;
		
		try
		{
			// Extracting map items	    	 			
			JSONArray map_config_items = _Map.getJSONArray(TAG_ITEMS);

			for(int i = 0 ; i< map_config_items.length() ; i++)
			{
				JSONObject item = map_config_items.getJSONObject(i);
				if(IsSyncAllowedForItem(item,i,map_config_items,sync_mode))
				{
					_CurrentlySyncingItem = item;
					return;
				}
			}	
			Bridge.SendEvent("Err_34",34);
			return;
		}
		catch (JSONException ex) 
		{
			Bridge.SendEvent("Err_14 "+ex.getMessage(),14);
			_CurrentlySyncingItem = null;
		}	
	}
	
	/**
	 * Checks run in order: an item whose package is already installed is skipped, then hidden
	 * items, then items at their repetition limit. In notification mode, items not flagged for
	 * notifications are also skipped.
	 */
	private boolean IsSyncAllowedForItem(JSONObject item, int location, JSONArray array, int sync_mode)
	{
		String package_name;
		
		try {
			package_name = item.getString(TAG_PACK);
			if(IsComponentInstalled(package_name))
			{
				return false;
			}
		} catch (JSONException ex) {
			Bridge.SendEvent("Err_15 "+ex.getMessage(),15);
			return false;
		}
		
		if(!IsAllowedForH_Mode(item)) return false;
		if(IsSyncLimitReached( item, location, array)) return false;
		
		if(SyncManager.NTF_SYNC == sync_mode)
		{
			if(IsNotAllowedForNTF(item)) return false;
		}
		return true;
	}
	
	/**
	 * A missing or non-"true" h_fbd value lets the item through; only "true", ignoring case, hides
	 * it.
	 */
	private boolean IsAllowedForH_Mode(JSONObject item)
	{
		String hidden_for_mode = null;
		try 
		{
			hidden_for_mode = item.getString(TAG_H_FBD);			
		} 
		catch (JSONException ex) 
		{
			Bridge.SendEvent("Err_46 "+ex.getMessage(),46);
		}
		if(hidden_for_mode == null) return true;
		else if (hidden_for_mode.equalsIgnoreCase("true")) return false;
		return true;
	}
	
	/**
	 * Returns true, meaning blocked, unless incnt is "true" ignoring case, so a missing value
	 * blocks the item in notification mode.
	 */
	private boolean IsNotAllowedForNTF(JSONObject item)
	{
		String map_in_notifications = null;
		try 
		{
			map_in_notifications = item.getString(TAG_INCNT);			
		} 
		catch (JSONException ex) 
		{
			Bridge.SendEvent("Err_46 "+ex.getMessage(),46);
		}
		if(map_in_notifications == null) return true;
		else if (map_in_notifications.equalsIgnoreCase("true")) return false;
		return true;
	}
	
	
	/**
	 * Returns the item's keyw value, or an empty string if it has none.
	 */
	private String GetItemId(JSONObject item)
	{
		String itemId ="";
		try 
		{
			itemId = item.getString(TAG_KEYW);
		} 
		catch (JSONException ex) 
		{
			Bridge.SendEvent("Err_16 "+ex.getMessage(),16);
		}
	
		return itemId;
	}

	/**
	 * getPackageInfo throws NameNotFoundException for a package not on the device, which is the
	 * only case returned as false.
	 */
	public boolean IsComponentInstalled(String packageName)
	{
		PackageManager pm = _Context.getPackageManager();
		boolean installed = false;
		try {
		       pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
		       installed = true;
		} catch (PackageManager.NameNotFoundException e) {
		       installed = false;
		}
		return installed;
	}
	
	/**
	 * Returns the "id" query parameter of the given URI string, or whatever Uri.getQueryParameter
	 * yields when it is absent.
	 */
	private String ParsePackagename(String strUri)
	{
		Uri uri = Uri.parse(strUri);
		String res = uri.getQueryParameter("id");
		return res;
	}
	
	/**
	 * An item without a keyw counts as limited. Otherwise it is limited when its logged count
	 * reaches the summed limit. For example, a count of 3 against a limit of 3 blocks it.
	 */
	private boolean IsSyncLimitReached(JSONObject item, int location, JSONArray array)
	{
		int	current_item_sync_state;
		try {
			current_item_sync_state = GetCurrentItemSyncState(item.getString(TAG_KEYW));
		} catch (JSONException ex) {
			Bridge.SendEvent("Err_18 "+ex.getMessage(),18);
			return true;
		}

		int item_limit = GetComplexItemLimit(item, location, array);

		if(current_item_sync_state >= item_limit)
			return true;
		return false;
	}
	
	/**
	 * Sums rep over every entry from index 0 through location that shares this item's keyw. For
	 * example, items A rep 2, B rep 1, A rep 3 give 5 for the A at index 2. Any read error returns
	 * -1.
	 */
	private int GetComplexItemLimit(JSONObject item, int location, JSONArray array)
	{
		int limit = 0;
		String item_id = null;
		try 
		{
			 item_id = item.getString(TAG_KEYW);
		} 
		catch (JSONException ex) 
		{
			Bridge.SendEvent("Err_19 "+ex.getMessage(),19);
			return -1;
		}
		// we start from the beginning to the item location
		for(int k = 0 ; k<= location ; k++)
		{
			JSONObject item_k;
			
			try {
				item_k = array.getJSONObject(k);	
			} 
			catch (JSONException ex) 
			{
				Bridge.SendEvent("Err_20 "+ex.getMessage(),20);
				return -1;
			}
			
			String id_k;
			
			try {
				id_k = item_k.getString(TAG_KEYW);	
				
			} 
			catch (JSONException ex) 
			{
				Bridge.SendEvent("Err_21 "+ex.getMessage(),21);
				return -1;
			}
			
			if(item_id.equals(id_k))
			{
				try {
					limit += item_k.getInt(TAG_REP);	
				} 
				catch (JSONException ex) 
				{
					Bridge.SendEvent("Err_22 "+ex.getMessage(),22);
					return -1;
				}
			}			
		}		
		
		return limit;		
	}
	
	/**
	 * Returns -1 when no log is loaded, otherwise the logged count for the id.
	 */
	private int GetCurrentItemSyncState(String item_id)
	{
		int item_sync_state = -1;
		if(_MapLogObj != null)		
			item_sync_state = ParseItemLogState(item_id);
		return item_sync_state;
	}	
	
	/**
	 * An id not yet in the log throws inside getInt and yields 0, after sending event 23.
	 */
	private int ParseItemLogState(String item_id)
	{
		int item_log_state = 0;		
		try {
			item_log_state = _MapLogObj.getInt(item_id);
		} catch (JSONException ex) {
			Bridge.SendEvent("Err_23 "+ex.getMessage(),23);
		}
		
		return item_log_state;
	}
	
	/**
	 * Returns an empty string when the file is missing. Lines are joined without their line
	 * breaks, and a read failure also returns an empty string after events 24 and 25.
	 */
	private String ReadRawLog(String filename)
	{
		String content = "";
		File file = null,dir = null;

		try
		{
			dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + GetLogDirPath());					
			file = new File(dir,filename);
			if(!file.exists()) return content;
		}
		catch(Exception e)
		{
			Bridge.SendEvent("Err_40 "+e.getMessage(),40);
		}
		
		StringBuilder text = new StringBuilder();

		try {
		    BufferedReader br = new BufferedReader(new FileReader(file));
		    String line;

		    while ((line = br.readLine()) != null) {
		        text.append(line);		        
		    }
		    br.close();
		}
		catch (IOException e) {
			Bridge.SendEvent("Err_24 "+e.getMessage(),24);
			text = null;
		}
		if(text == null)
		{
			Bridge.SendEvent("Err_25",25);
		} 
		else content = text.toString();	
		return content;
	}
	
	/**
	 * Returns an empty object when the file is missing, unreadable or not valid JSON, so callers
	 * always get an object. Lines are joined before parsing.
	 */
	private JSONObject ReadLog(String filename) 
	{
		JSONObject mapLog = new JSONObject();
		File file = null,dir = null;

		try
		{
			dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + GetLogDirPath());					
			file = new File(dir,filename);
			if(!file.exists()) return mapLog;
		}
		catch(Exception e)
		{
			Bridge.SendEvent("Err_40 "+e.getMessage(),40);
		}
		
		StringBuilder text = new StringBuilder();

		try {
		    BufferedReader br = new BufferedReader(new FileReader(file));
		    String line;

		    while ((line = br.readLine()) != null) {
		        text.append(line);		        
		    }
		    br.close();
		}
		catch (IOException e) {
			Bridge.SendEvent("Err_24 "+e.getMessage(),24);
			text = null;
		}
		if(text == null)
		{
			Bridge.SendEvent("Err_25",25);
		} 
		else
		{			
			try 
			{
				mapLog = new JSONObject(text.toString());					
			}
			catch (JSONException ex) 
			{
				mapLog  = new JSONObject();
				Bridge.SendEvent("Err_26 "+ex.getMessage(),26);
			}		
		}	
		return mapLog;	
	}	
	
	/**
	 * Increments the current item's count in the map log, starting from 0 when the id is not yet
	 * logged, so its first record stores 1. It then writes the whole log to disk.
	 */
	public void RecordToMapLog()
	{
		int item_sync_record = 0;
		if(_MapLogObj == null) _MapLogObj = new JSONObject();
		
		try {
			item_sync_record = _MapLogObj.getInt(GetCurrentlySyncingItemId());
		} catch (JSONException ex) {						
			Bridge.SendEvent("Err_27 "+ex.getMessage(),27);
		}
		
		try {
			_MapLogObj.put(GetCurrentlySyncingItemId(), ++item_sync_record);
		} catch (JSONException ex) {
			Bridge.SendEvent("Err_28 "+ex.getMessage(),28);
		}
		
		PushToFile(_MapLogObj, _MapLogFileName);
	   
	}

	/**
	 * Writes the given object to its file; Get_HCNF_LSH keeps returning the object read at
	 * startup.
	 */
	public void PushHCNF(JSONObject hcnf_lsh) {		
		PushToFile(hcnf_lsh, _HCNF_FileName);
	}
	
	/**
	 * Updates the cached text before writing, so GetGHCNF callers see the new data even when the
	 * write is skipped for lack of external storage.
	 */
	public void PushGHCNF(String data) {		
		_GHCNF_Data  = data;
		PushRawDataToFile(data, _GHCNF_FileName);
	}
	
	/**
	 * Does nothing without writable external storage. FileWriter without append replaces the
	 * file's whole content with the given text.
	 */
	private void PushRawDataToFile(String data, String filename) {		
		if(_ExtStorage)
		{
			File file = null,dir = null;
			
			try
			{
				dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + GetLogDirPath());					
				file = new File(dir,filename);
			}
			catch(Exception e)
			{
				Bridge.SendEvent("Err_41 "+e.getMessage(),41);
			}
			
			try
			{
				if (!file.exists())
				{
					try {							   
						 file.createNewFile();
					    } catch (IOException ex) {
					    	Bridge.SendEvent("Err_29 "+ex.getMessage(),29);
					}
				}
			}
			catch(Exception e)
			{
				Bridge.SendEvent("Err_42 "+e.getMessage(),42);
			}
			
			BufferedWriter output = null;
			try {						
					output = new BufferedWriter(new FileWriter(file));
				} catch (IOException e) {
					Bridge.SendEvent("Err_30 "+e.getMessage(),30);
					return;
				}
			try {						
					output.write(data);
				} catch (IOException e) {
					Bridge.SendEvent("Err_31 "+e.getMessage(),31);
				}
			try {						
					output.close();
			    } catch (IOException e) {
			    	Bridge.SendEvent("Err_32 "+e.getMessage(),32);
			    }			
			
		}
	}

	
	
	
	/**
	 * Same write path as PushRawDataToFile, but it serialises the object with toString, so each
	 * call replaces the file with the full current JSON.
	 */
	private void PushToFile(JSONObject _Map, String filename) {		
		if(_ExtStorage)
		{
			File file = null,dir = null;
			
			try
			{
				dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + GetLogDirPath());					
				file = new File(dir,filename);
			}
			catch(Exception e)
			{
				Bridge.SendEvent("Err_41 "+e.getMessage(),41);
			}
			
			try
			{
				if (!file.exists())
				{
					try {							   
						 file.createNewFile();
					    } catch (IOException ex) {
					    	Bridge.SendEvent("Err_29 "+ex.getMessage(),29);
					}
				}
			}
			catch(Exception e)
			{
				Bridge.SendEvent("Err_42 "+e.getMessage(),42);
			}
			
			BufferedWriter output = null;
			try {						
					output = new BufferedWriter(new FileWriter(file));
				} catch (IOException e) {
					Bridge.SendEvent("Err_30 "+e.getMessage(),30);
					return;
				}
			try {						
					output.write(_Map.toString());
				} catch (IOException e) {
					Bridge.SendEvent("Err_31 "+e.getMessage(),31);
				}
			try {						
					output.close();
			    } catch (IOException e) {
			    	Bridge.SendEvent("Err_32 "+e.getMessage(),32);
			    }			
			
		}
	}

	/**
	 * Returns null, after sending event 33, when no item is selected or the selected item has no
	 * keyw.
	 */
	public String GetCurrentlySyncingItemId() 
	{
		String item_id = null;
		if(_CurrentlySyncingItem == null)
		{			
			Bridge.SendEvent("Err_33.0 ",33);
			return item_id;
		}
		try 
		{
			item_id = _CurrentlySyncingItem.getString(TAG_KEYW);		
		} catch (JSONException ex) 
		{
			Bridge.SendEvent("Err_33 "+ex.getMessage(),33);
		}
		return item_id;
	}

	public String GetCurrentlySyncingItemPackage() {
		String item_pack = null;
		if(_CurrentlySyncingItem == null)
		{			
			Bridge.SendEvent("Err_33.0 ",33);
			return item_pack;
		}
		try 
		{
			item_pack = _CurrentlySyncingItem.getString(TAG_PACK);		
		} catch (JSONException ex) 
		{
			Bridge.SendEvent("Err_33 "+ex.getMessage(),33);
		}
		return item_pack;
	}
	
	/**
	 * Returns the selected item's icn value, or null when no item is selected or the field is
	 * missing.
	 */
	public String GetCurrentlySyncingItemURL() {
		String url = null;
		if(_CurrentlySyncingItem == null)
		{			
			Bridge.SendEvent("Err_42.0 ",42);
			return url;
		}
		try 
		{
			url = _CurrentlySyncingItem.getString(TAG_ICON);		
		} catch (JSONException ex) 
		{
			Bridge.SendEvent("Err_42 "+ex.getMessage(),42);
		}
		return url;
	}
	
	/**
	 * Returns the selected item's name value, or null when no item is selected or the field is
	 * missing.
	 */
	public String GetCurrentlySyncingItemName() {
		String name = null;
		if(_CurrentlySyncingItem == null)
		{			
			Bridge.SendEvent("Err_43.0 ",43);
			return name;
		}
		try 
		{
			name = _CurrentlySyncingItem.getString(TAG_NAME);		
		} catch (JSONException ex) 
		{
			Bridge.SendEvent("Err_43 "+ex.getMessage(),43);
		}
		return name;
	}
}
