package com.ralrifen.slib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.google.tagmanager.Container;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the local ordered config (_LHCNF) and the persisted state object (_HCNF_LSH) in step with
 * the two container configs, and tracks download and install candidates. Every change to _HCNF_LSH
 * is followed by PushHCNF_LSH so the StateManager copy stays current.
 */
public class H_Handler {

	public static String HCNF_NAME="HCNF";
	private static String HDICNF_NAME="HDICNF";
	
	private static final String TAG_UNORDERED_SYNC = "unorderedSync";
	private static final String TAG_REWARD_UNLOCKED = "reward_unlocked";
	private static final String TAG_NUM_ISNCP="num_isncp";
	
	private static final String	TAG_PCKG = "pckg";
	private static final String	TAG_ITEMS_LABEL = "items";
	
	private static final String TAG_L_HCNF="hcnf";
	
	//CACHE
	private static final String	DWD_C_TAG = "dwd_c";
	private static final String	INST_C_TAG = "inst_c";
	private static final String	TAG_DWD_TS = "dwd_ts";
	
	//Asset Loaded C-tags
	private static final String TAG_ASSET_NAME = "asset_name";
	private static final String TAG_ASSET_URL = "asset_url";
	private static final String TAG_ASSET_SUCCESS = "asset_success";
	private static final String TAG_ASSET_REASON = "asset_reason";
	
	private Activity _activity = null;
	private StateManager _StateManager = null;
	
	private Context _context =null;
	private Container _container = null;
	
	private JSONObject _HCNF_LSH = null;
	private JSONArray _LHCNF = null; //LHCNF = Local H Config
	
	private JSONObject _HCNF=null;
	private JSONObject _HSNC=null;
	
	private int _is_HCNF_ready=0;
	
	private String _hcnf_key = null; //hcnf array key
	private String _hsnc_key = null; //hsnc array key
	
	private JSONArray _Actual_Installs = null;
	
	private JSONArray _UnorderedSyncArr = null;
	
	/**
	 * 1000*60*60*100 is 360,000,000 ms, computed in int arithmetic; it still fits in an int, so no
	 * overflow occurs before widening to long.
	 */
	private static final long CANDIDATE_EXPIRATION_INTERVAL = 1000*60*60*100;//100 hours
	/**
	 * 1000*60*60*24 is 86,400,000 ms, also within int range.
	 */
	private static final long DWD_EXPIRATION_INTERVAL = 1000*60*60*24;//24 hours;
	private static final int DEF_NUM_ISNCP = 2;


	/**
	 * Holds references only; the configs are not read until OnGTM_Ready, so the public getters
	 * return "" until then.
	 */
	public H_Handler (Activity activity,Context context,StateManager sm){
		
		this._activity = activity;
		this._StateManager = sm;
		this._context = context;
		

		this._hcnf_key = ((MainActivity)_activity).GetRString(HCNF_NAME);
		this._hsnc_key = "hsyncg";
		
		this._HCNF_LSH = sm.Get_HCNF_LSH();
		
		this._Actual_Installs = new JSONArray();
		this._UnorderedSyncArr = new JSONArray();
		
	}
	
	/**
	 * Must run after the container is available: InitH reads _container, and would fail on a null
	 * one.
	 */
	public void OnGTM_Ready() {
		this._container = ContainerHolder.getContainer();
		
		InitH();
	
	}
	
	private void InitDBR() {
		BroadcastReceiver br = new BroadcastReceiver(){

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				
				if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)){
					
					// A missing extra gives id 0, which matches no recorded download, so the event
					// is ignored.
					long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
					DownloadManager.Query query = new DownloadManager.Query();
					
					query.setFilterById(downloadId);
					DownloadManager mDownloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
					Cursor c = mDownloadManager.query(query);
					
					if (c.moveToFirst()){
						
						int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
						c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
						// Reading the record also removes it from dwd_c, so each download is
						// reported at most once. Completions for downloads this class never
						// recorded are skipped.
						JSONObject item_obj = GetDownloadRecord(downloadId);
						if (item_obj != null){
						
							String local_package_url = _StateManager.GetAsset(Utils.GetJsonString(item_obj, TAG_ASSET_NAME));
							String success = "false";
							String reason = "";
							// Any status other than successful or failed is reported as "false"
							// with an empty reason.
							if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)){
								
								success = "true";
							}else if (DownloadManager.STATUS_FAILED == c.getInt(columnIndex)){
								
								reason = "Reason: " + c.getString(c.getColumnIndex(DownloadManager.COLUMN_REASON));
								
							}
							
							OnDownloadComplete(item_obj, local_package_url, success, reason);
						}//item not null;
					}//c.moveToFirst
					c.close();
				}
			
			
				
			}

			
		};
	
		// The receiver is registered only once InitH succeeds, so completions that arrive before
		// that point are not reported to Unity.
		this._context.registerReceiver(br, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	
	}
	
	/**
	 * Returns null when dwd_c is absent or holds no entry for this id. Persists only when an entry
	 * was actually removed.
	 */
	protected JSONObject GetDownloadRecord(long downloadId) {
		JSONObject ret = null;
		JSONObject CNF_obj;
		boolean do_update = false;//is there a record in the dwd cache to remove?
		
		try {
			CNF_obj = _HCNF_LSH.getJSONObject(DWD_C_TAG);
			do_update = true;
		
		} catch (JSONException e) {
			return ret;
		}
		
		try {
			
			// Keys in dwd_c are download ids as decimal strings, matching what RecordDWD_Item
			// writes.
			ret = CNF_obj.getJSONObject(String.valueOf(downloadId));
			
			
		} catch (JSONException e) {
			do_update = false;
		}
			
		if (do_update){
			CNF_obj.remove(String.valueOf(downloadId));
			
			try {
				_HCNF_LSH.put(DWD_C_TAG,CNF_obj);
			} catch (JSONException e){
				
			}
			
			PushHCNF_LSH();
			
		}
		
		return ret;
	}

	protected void OnDownloadComplete(JSONObject item_obj,
			String local_package_url,String success, String reason) {
		JSONObject ucf_obj = new JSONObject();
		ucf_obj = Utils.SetJsonString(ucf_obj, TAG_ASSET_NAME, Utils.GetJsonString(item_obj, TAG_ASSET_NAME));
		ucf_obj = Utils.SetJsonString(ucf_obj, TAG_ASSET_URL, local_package_url);
		ucf_obj = Utils.SetJsonString(ucf_obj, TAG_ASSET_SUCCESS, success);
		ucf_obj = Utils.SetJsonString(ucf_obj, TAG_ASSET_REASON, reason);
		
		// The payload carries the asset name, local URL, "true"/"false" as strings, and a reason
		// that is filled only on failure.
		UnityPlayer.UnitySendMessage("SlibBridge", "OnAssetLoaded", ucf_obj.toString());
		
	}

	/**
	 * The step order matters. The local config must exist before statuses, reward flags and
	 * unordered syncs are computed, because each of those looks packages up in _LHCNF. The ready
	 * flag is set last, so getters never expose a half-built state.
	 */
	private void InitH() {
		InitGTM_Data();
		
		// ConvertStringToJSON may also yield null for text that does not parse, so this check
		// covers both empty and unparsable container values.
		if ((_HCNF != null) && (_HSNC!=null)){
		
			//1. Build the local HCNF and refresh install statuses
			ActualizeLocalHCNF();

			//2. Record the installed packages from the inst_c cache
			ActualizeInstallCandidates();
			//3. Drop obsolete download records
			ActualizeDWDR();
			
			//4. Find unordered syncs
			InitUnorderedSync();
		
			//5. Register the downloads
			InitDBR();
			
			
			//6. We are ready
			_is_HCNF_ready = 1;
			Bridge.SetHCNF_Ready(_is_HCNF_ready);
			
		}else {
			// If either config is missing, the object never becomes ready and no download receiver
			// is registered.
			Bridge.SendEvent("Err_48 ",48L);
		}
		
	}

	/**
	 * Collects sync items that are already installed but absent from _LHCNF. They are held until
	 * GetUnorderedSync hands them out once.
	 */
	private void InitUnorderedSync() {
		//1. Create and empty array
		JSONArray unordered_sync_arr = new JSONArray();
		
		JSONObject new_item;
		JSONArray items=null;
		
		try {
			
			items = _HSNC.getJSONArray(TAG_ITEMS_LABEL);
			
		} catch (JSONException e1) {
			Bridge.SendEvent("Err_53 ",53L);
			
			
			return;
		}
		
		//Search for syncs that are installed but not yet in the local config
		try {
			for (int i=0;i<items.length();i++){
				
				new_item = items.getJSONObject(i);
				
				String pckg = new_item.getString(TAG_PCKG);
				
				//check if isn't there already and it is actually installed
				if ( (!IsInLHCNF(pckg)) && (_StateManager.IsComponentInstalled(pckg))){
					//it is an unordered sync
					
					new_item = ActualizeInstallStatus(new_item,pckg);
					
					//Set the unordered sync flag
					Utils.SetJsonString(new_item, TAG_UNORDERED_SYNC, "true");
					
					//Set the reward status as unlocked
					Utils.SetJsonString(new_item, TAG_REWARD_UNLOCKED, "true");
					
					//and add it to the Unordered Sync Arr
					unordered_sync_arr.put(new_item);
					
				}
				
			}
		}catch (JSONException e){
			//not further actions required
			Bridge.SendEvent("Err_54 ",54L);
			// A parse failure midway discards partial results rather than reporting a subset.
			unordered_sync_arr = new JSONArray();
			
		}
		
		_UnorderedSyncArr = unordered_sync_arr;


		
	}

	/**
	 * When stored config is present, only constant items are appended. When it is absent,
	 * InitLHCNF builds it from scratch.
	 */
	private void ActualizeLocalHCNF() {
		//1. Load the local config, or create it
		
		try {
			_LHCNF = _HCNF_LSH.getJSONArray(TAG_L_HCNF);
		} catch (JSONException e) {
			Bridge.SendEvent("Notice_1200 " + e.getMessage(),1200L);
			
			// InitLHCNF also appends constant items, so in this path SetConstantItems runs twice.
			// The second run adds nothing, because PushToLHCNF skips packages already present.
			InitLHCNF();
		}
		
		//2. Sync elements
		SetConstantItems();
		
		//3. Statuses 
		ActualizeStatuses();
	
	}

	private void ActualizeStatuses() {
		//Foreach pckg, set status
		try {
			for (int i=0;i<_LHCNF.length();i++){
				
				JSONObject item = _LHCNF.getJSONObject(i);
				
				String pckg = item.getString(TAG_PCKG);
				
				ActualizeInstallStatus(item,pckg);
			}
		} catch (JSONException e) {
			Bridge.SendEvent("Err_50 ",50L);
		}
		
	}

	private void InitLHCNF() {
		//1. create new array
		_LHCNF = new JSONArray();
		
		//2. set first item
		SetFirstItem();
		
		//3. Set initial sync items
		SetInitialSyncItems();
		
		//4. Set last items
		SetConstantItems();
		
		try {
			_HCNF_LSH.put(TAG_L_HCNF, _LHCNF);
		} catch (JSONException e) {
			
		}

		PushHCNF_LSH();
		
	}

	private void SetConstantItems() {
		// No quota: every constant item lands; the loop stops at the end of the items array.
		PushToLHCNF(Integer.MAX_VALUE, _HCNF);
	}

	private void SetInitialSyncItems() {
		
		//Get the number of initial syncs from the container
		String NumOfInSyncP_Str = _container.getString(TAG_NUM_ISNCP);

		// Falls back to 2 when the container value is missing or not an integer.
		int NumOfInSyncP=DEF_NUM_ISNCP;
		
		try{
			NumOfInSyncP = Integer.parseInt(NumOfInSyncP_Str);
		}catch (Exception e){}
		
		PushToLHCNF(NumOfInSyncP,_HSNC);
		
	}

	/**
	 * Appends items not yet in _LHCNF, in source order, stopping after NumOfInSyncP additions.
	 * Duplicates inside the source are skipped as well, because each added item is visible to the
	 * next IsInLHCNF check. A quota of zero or less adds nothing.
	 */
	private void PushToLHCNF(int NumOfInSyncP, JSONObject CNF_Obj) {
		
		//Add elemnts from CNF_OBj to _LHCNf if not already there
		
		//How many were added. Used to stop our loop when
		//we run out of needed quota
		int added=0;
		JSONArray items=null;
		
		try {
			
			items = CNF_Obj.getJSONArray(TAG_ITEMS_LABEL);
			
		} catch (JSONException e1) {
			Bridge.SendEvent("Err_53 ",53L);
			
			
			return;
		}
		
		try {
			for (int i=0;(i<items.length()) && (added < NumOfInSyncP);i++){
				
				JSONObject item = items.getJSONObject(i);
				
				String pckg = item.getString(TAG_PCKG);
				
				if (!IsInLHCNF(pckg)){
					//we haven't seen it. Add it!!!
					
					_LHCNF.put(item);
					added++;
				}//if inHSNC
			}//foreach hsnc items
		}catch (JSONException e) {
			Bridge.SendEvent("Err_54 ",54L);
		}//exception list flist
		
	}

	/**
	 * Linear scan matching on the pckg field. A malformed entry stops the scan and reports false.
	 */
	private boolean IsInLHCNF(String pckg) {
		boolean ret = false;
		
		try {
			
			for (int i=0;i<_LHCNF.length();i++){
				
				JSONObject onItem = _LHCNF.getJSONObject(i);
				
				String onItemPckg = onItem.getString(TAG_PCKG);
				
				if (pckg.equals(onItemPckg)){
					
					ret = true;
					break;
				}
			}
		} catch (JSONException e) {
			Bridge.SendEvent("Err_54 ",54L);
		}
		
		return ret;
	}

	/**
	 * The own package always comes first in a new local config. It is looked up in the sync list,
	 * then in the main config, then in the decoded default resource. If none of these has it,
	 * nothing is added.
	 */
	private void SetFirstItem() {
		//Place the current pckg as the first item of the local config
		
		//get actual package name
		String current_pckg = _context.getPackageName();
		
		//check if it is in syncs
		JSONObject first = GetPckgItem(current_pckg, _HSNC);
		
		if (first == null) {
			//Where were no syncs! Check the HCNF instead
			first = GetPckgItem(current_pckg, _HCNF);
		}
		
		//Check if our packg is in _HCF or _HSNC
		if (first == null){
			//It isn't, we need to add the default item
			first = GetDefaultPckgItem();
		}
		
		
		if (first == null){
			
			Bridge.SendEvent("Notice_1300",1300L);
			
		}else{
		
			_LHCNF.put(first);
		}
		
	}

	private JSONObject GetDefaultPckgItem() {
		JSONObject ret = null;
		String item_str= ((MainActivity)_activity).GetRString(HDICNF_NAME);
		
		item_str = Utils.Decode(item_str);
		
		if ((item_str != null)&&(!item_str.isEmpty())){
			
			ret = Utils.ConvertStringToJSON(item_str);
		}
		
		return ret;
	}

	private JSONObject GetPckgItem(String current_pckg,JSONObject CNF_Obj) {
		
		JSONObject ret = null;
		
		JSONArray items_arr = null;
		JSONObject current_item = null;
		
		try {
			
			items_arr = CNF_Obj.getJSONArray(TAG_ITEMS_LABEL);
			
		} catch (JSONException e1) {
			Bridge.SendEvent("Err_53 ",53L);
			
			return ret;
		}
		
		
		try {
			for (int i =0;i<items_arr.length();i++){
				
				current_item = items_arr.getJSONObject(i);
				
				String pckg = current_item.getString(TAG_PCKG);
				
				if (current_pckg.equals(pckg)){
					ret = current_item;
					break;
				}
			}
		} catch (JSONException e) {
			Bridge.SendEvent("Err_54 ",54L);
			ret = null;
		}
		
		return ret;
	}

	/**
	 * Removes dwd_c entries older than 24 hours, or entries without a timestamp. Keys are
	 * collected first and removed afterwards, so the keys() iterator is never modified while in
	 * use.
	 */
	private void ActualizeDWDR() {
		/*Check the downloading candidates list for old entries and remove them
		 */
		
		List<String> to_remove = new ArrayList<String>();
		
		JSONObject dwdrs = new JSONObject();
		
		try {
			
			dwdrs = _HCNF_LSH.getJSONObject(DWD_C_TAG);
			
		} catch (JSONException e) {
			return;
		}
		
		Iterator<String> iter = dwdrs.keys();
		
		while (iter.hasNext()){
			
			String key = iter.next();
			
			JSONObject item = null;
			
			try {
				
				item = dwdrs.getJSONObject(key);
				
			} catch (JSONException e) {
				continue;
			}
			
			if (IsDWD_Obsolete(item)){
				
				to_remove.add(key);
				
				
			}
			
			
		}
		
		PurgeDWD(to_remove);
		PushHCNF_LSH();
		
	}

	/**
	 * The entries are removed from the same object held inside _HCNF_LSH, so the caller's push
	 * persists the change.
	 */
	private void PurgeDWD(List<String> to_remove) {
		
		JSONObject dwdrs = new JSONObject();
		
		try {
			
			dwdrs = _HCNF_LSH.getJSONObject(DWD_C_TAG);
			
		} catch (JSONException e) {
			return;
		}
		
		for (String pckg: to_remove){
			
			dwdrs.remove(pckg);
			
		}
	}

	/**
	 * A missing or non-numeric timestamp counts as obsolete.
	 */
	private boolean IsDWD_Obsolete(JSONObject item_obj) {
		boolean ret = true;
		long click_time=0;
		
		try {
			
			click_time = item_obj.getLong(TAG_DWD_TS);
			
		} catch (JSONException e) {
			return ret;
		}
		
		long current_time = System.currentTimeMillis();
		
		if ((current_time - click_time) > DWD_EXPIRATION_INTERVAL){
			
			ret = true;
			
		}else {
			
			ret = false;
			
		}
		
		return ret;
	}

	public int IsSyncSlotAvailable(){
		
		int ret = 0;

		JSONObject item = GetSyncItem();

		if (item != null) {

			ret = 1;

		}

		return ret;
	}

	
	
	/**
	 * Returns "[]" when there is nothing to report. The buffer is cleared after the first call, so
	 * each unordered sync is returned only once.
	 */
	public String GetUnorderedSync(String prev_id) {
		
		String ret = "[]";
		
		if (_UnorderedSyncArr.length() != 0){
			//We have an unordered sync that hasn't been reported yet
			//1. Populate the LHCNf with those values
			JSONObject item_obj;
			
			try{
			
				for (int i=0;i<_UnorderedSyncArr.length();i++){
					
					item_obj = _UnorderedSyncArr.getJSONObject(i);
					// Each item is inserted after every entry whose package equals prev_id. If no
					// entry matches, the item is dropped from _LHCNF but still returned.
					UpdateLocalHCNF(item_obj, prev_id);
				
				}
			}catch (JSONException e){
				
			}
			
			//2. Push the _LHCNf into the persistent store
			try {
				
				_HCNF_LSH.put(TAG_L_HCNF, this._LHCNF);
				
			} catch (JSONException e) {
			}
			
			PushHCNF_LSH();
			
			//3. Convert the installs into a JSONStringg
			ret = _UnorderedSyncArr.toString();
			
			//4. Clear the cache
			_UnorderedSyncArr = new JSONArray();
			
			
		
		}
		
		return ret;
		
	}
	
	/**
	 * Returns "" when every sync item is already in the local config.
	 */
	public String GetSyncSlot(String prev_id) {
		
		String ret = "";
		
		JSONObject item = GetSyncItem();
		
		if (item == null) {
			//we have no new items to sync
			Bridge.SendEvent("Notice_1201 ",53L);
		}else{
			//We have a new item. Update LHCNF and return it
			
			
			UpdateLocalHCNF(item, prev_id);
			
			try {
				
				_HCNF_LSH.put(TAG_L_HCNF, this._LHCNF);
				
			} catch (JSONException e) {
			}
			PushHCNF_LSH();
			
			ret = item.toString();
			
			
		}
		
		return ret;
	}

	/**
	 * The array is rebuilt rather than edited in place. If an exception occurs, the partially
	 * copied array still replaces _LHCNF, so entries after the bad one are lost.
	 */
	private void UpdateLocalHCNF(JSONObject new_item, String prev_id) {
		
		JSONArray new_arr = new JSONArray();
		JSONObject item;
		
		try {
			
			//put the new element after each element that has prev_id;
			for (int i=0;i<_LHCNF.length();i++){
				
				item = _LHCNF.getJSONObject(i);
				
				new_arr.put(item);
				
				String item_id = item.getString(TAG_PCKG);
				
				if (item_id.equals(prev_id)){
					
					new_arr.put(new_item);
				}
			}//foetach lhcnf items
			
		}catch (JSONException e){
			
			Bridge.SendEvent("Err_54 ",54L);
		}//except foreach lhbc items
		
		_LHCNF = new_arr;
		
	}

	/**
	 * Returns the first sync item whose package is not yet in _LHCNF, in config order.
	 */
	private JSONObject GetSyncItem() {
		JSONObject ret = null;
		JSONObject new_item;
		JSONArray items=null;
		
		try {
			
			items = _HSNC.getJSONArray(TAG_ITEMS_LABEL);
			
		} catch (JSONException e1) {
			
			Bridge.SendEvent("Err_53 ",53L);
			return ret;
		}
		
		try {
			
			for (int i=0;i<items.length();i++){
				
				new_item = items.getJSONObject(i);
				
				String pckg = new_item.getString(TAG_PCKG);
				
				if (!IsInLHCNF(pckg)){
					
					ret = new_item;
					break;
					
				}
			}
			
		}catch (JSONException e) {
			
			Bridge.SendEvent("Err_54 ", 54L);
			ret = null;
		}
		
		return ret;
	}

	public String GetAsset_URL(String asset_name){
		
		return GetAssetFromCache(asset_name);
		
	}
	
	
	public void CacheAsset(String asset_name,String asset_url) {
		ProcessCacheAsset(asset_name, asset_url);
		
	}

	@SuppressLint("NewApi")
	private void ProcessCacheAsset(String asset_name, String asset_url) {
		DownloadManager mgr = (DownloadManager)  this._context.getSystemService(Context.DOWNLOAD_SERVICE);
		
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(asset_url));
		
		//Type at which we can download packg
		request.setAllowedNetworkTypes( DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
		//Are we allowd over romaing
		request.setAllowedOverRoaming(false);
		//Visibility in the downloads UI
		request.setVisibleInDownloadsUi(false);
		//Visibility in notification barr
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
		}
		
		//Specify the file path
		request.setDestinationUri(Uri.parse(_StateManager.GetAssetPath(asset_name)));

		//Queue download with Android
		long id = mgr.enqueue(request);
		
		RecordDownload(id, asset_name);
	}

	/**
	 * Persists the id-to-asset mapping so the completion receiver can resolve the asset, even
	 * after a restart.
	 */
	private void RecordDownload(long id, String asset_name) {
		//get the json_obj
		JSONObject CNF_Obj;
		
		try {
			
			CNF_Obj = this._HCNF_LSH.getJSONObject(DWD_C_TAG);
			
		} catch (JSONException e) {
			CNF_Obj = new JSONObject();
		}
		
		CNF_Obj = RecordDWD_Item(CNF_Obj,id,asset_name);
		
		try {

			_HCNF_LSH.put(DWD_C_TAG, CNF_Obj);

		} catch (JSONException e){
			
		}
		
		PushHCNF_LSH();
		
	}

	private JSONObject RecordDWD_Item(JSONObject dwd_c_obj, long id,String asset_name) {
		JSONObject item = new JSONObject();
		
		try {
			item.put(TAG_ASSET_NAME, asset_name);
			// The timestamp drives the 24-hour expiry in IsDWD_Obsolete.
			item.put(TAG_DWD_TS,System.currentTimeMillis());
			dwd_c_obj.put(String.valueOf(id), item);

		} catch (JSONException e2) {

			Bridge.SendEvent("Err_53 " + e2.getMessage(),53L);
		}
		
		
		return dwd_c_obj;
	}

	private String GetAssetFromCache(String asset_name) {
		return this._StateManager.GetAsset(asset_name);
	}

	

	/**
	 * Any package that was clicked earlier and is now installed becomes a reward package and gets
	 * reward_unlocked set. That stays in memory until the next push of the local config.
	 */
	private void ActualizeInstallCandidates() {
		List<String> actual_installs = GetActualInstalls();
		
		for (String pckg : actual_installs){
		
			_Actual_Installs.put(pckg);
			AssignRewardUnlocked(pckg);
			
		}
		
	}

	private void AssignRewardUnlocked(String pckg) {
		try{
		
			for (int i=0;i<_LHCNF.length();i++){
				
				JSONObject item_obj = _LHCNF.getJSONObject(i);
				
				
				String item_pckg = item_obj.getString(TAG_PCKG);
				
				if (pckg.equals(item_pckg)){
					
					item_obj.put(TAG_REWARD_UNLOCKED, "true");
					return;
				}
			}
		}catch (JSONException e){
			
			Bridge.SendEvent("Err_54 ", 54L);
			
			
		}
	}

	public String GetActualInst(){
		
		String ret="";
		
		if (_is_HCNF_ready != 0){
			
			ret = _Actual_Installs.toString();
			
		}
		return ret;
		
	}

	/**
	 * Each inst_c key is either reported as installed or expired after 100 hours, and in both
	 * cases it is removed. Keys that are pending and still fresh remain.
	 */
	private List<String> GetActualInstalls(){
		
		List<String> ret = new ArrayList<String>();
		
		JSONObject candidates_obj = new JSONObject();
		//Check if the cache that we have saved is up to date
		
		List<String> to_remove = new ArrayList<String>();
		
		try{
			
			candidates_obj = _HCNF_LSH.getJSONObject(INST_C_TAG);
			
		}catch (JSONException e){
			
			return ret;
		}
		
		Iterator<String> iter = candidates_obj.keys();
		
		while (iter.hasNext()){
			String key = iter.next();
			
			if (_StateManager.IsComponentInstalled(key)){
				//This package is already installed!!!
				ret.add(key);
				to_remove.add(key);
			}else if (IsCandidateObsolete(candidates_obj,key)){
				
				to_remove.add(key);
			}
		}
		
		//Remove the found actual installs and obsolete candidates
		PurgeCandidates(to_remove);
		
		PushHCNF_LSH();
		
		return ret;
	}
	
	 
	private void PurgeCandidates(List<String> to_remove) {
		JSONObject candidates_obj = new JSONObject();
		try{
			
			candidates_obj = _HCNF_LSH.getJSONObject(INST_C_TAG);
			
		}catch (JSONException e){
			
			return;
		}
		
		for (String pckg : to_remove){
		
			candidates_obj.remove(pckg);
			
		}
		
	}

	/**
	 * Same rule as downloads: a missing or non-numeric click time counts as obsolete.
	 */
	private boolean IsCandidateObsolete(JSONObject candidates_obj,String key) {
		boolean ret = true;
		long click_time=0;
		
		try{
			click_time = candidates_obj.getLong(key);
			
		}catch(JSONException e){
			return ret;
		}
		long current_time = System.currentTimeMillis();
		
		if ((current_time - click_time) > CANDIDATE_EXPIRATION_INTERVAL){
			ret = true;
		}else{
			ret = false;
		}
		
		return ret;
	}

	
	public String GetHCNF(){
		
		String ret = "";
		
		if (_is_HCNF_ready != 0){
		
			ret = this._LHCNF.toString();
		}
		
		
		return ret;
		
	}
	
	public String GetGHCNF(){
		
		String ret = "";
		
		if (_is_HCNF_ready != 0){
		
			ret = this._StateManager.GetGHCNF();
		}
		
		return ret;
		
	}
	
	
	public void PushGHCNF(String data){
	
		if (_is_HCNF_ready != 0){
			
			this._StateManager.PushGHCNF(data);
		}
		
		
	}
	
	
	private void ActualizeHCNF() {
		//1. Get the actual first pckg of this call
		String actualFirstPckg = GetActualFirstPackage();
		
		//2. Make the actual hcnf config
		ProcessActualization(actualFirstPckg);
		
		
	}

	/**
	 * fp_init is written once on first call and then reused, so the first package stays fixed
	 * across runs.
	 */
	private String GetActualFirstPackage() {
		String ret = null;
		
		boolean need_to_update = false;
		//1. Get the first pckg in hcnf
		try {
		
			ret = this._HCNF_LSH.getString("fp_init");
			
		}catch (JSONException e){
			
			//2 no item in store. Use current pckg
			ret = this._context.getPackageName();
			
			need_to_update = true;
			
		}
		
		if (need_to_update) {
			
			this._HCNF_LSH = Utils.SetJsonString(this._HCNF_LSH,"fp_init",ret);
			
			PushHCNF_LSH();
		}
		
		return ret;
	}

	private void PushHCNF_LSH() {
		this._StateManager.PushHCNF(_HCNF_LSH);
	}

	private void ProcessActualization(String actualFirstPckg) {
		//1. get the pckgs from CNF
		JSONArray unorderedItems=null;
		JSONObject currItem = null;
		JSONArray reorderedItems = new JSONArray();
		
		boolean firstPlaceAssigned=false;
		
		try {
			
			unorderedItems = this._HCNF.getJSONArray(TAG_ITEMS_LABEL);
			
			
		} catch (JSONException e1) {
			
			// On any failure the items array in _HCNF is left unchanged; the reordered array is
			// written back only after the whole loop succeeds.
			Bridge.SendEvent("Err_49 ",49L);
			return;
		
		}
		
		try {
		
			for (int i=0;i<unorderedItems.length();i++){
				
				currItem = unorderedItems.getJSONObject(i);
				
				String pckg = currItem.getString(TAG_PCKG);
				//Check the status
				currItem = ActualizeInstallStatus(currItem,pckg);
				
				if (actualFirstPckg.equals(pckg)) {
					
					// JSONArray.put(index, value) pads any gap with nulls, so writing the matching
					// package at 0 and the others at i+1 (before it is seen) or i (after) keeps
					// every item in one slot. For items a,b,c with c first: a goes to 1, b to 2, c
					// to 0.
					reorderedItems.put(0, currItem);
					firstPlaceAssigned=true;
					
				}else if (!firstPlaceAssigned){
					
					// Until the first package is found, each item is shifted one slot right to
					// leave index 0 free for it.
					reorderedItems.put(i+1, currItem);
				}else{
					
					// Once the first package has taken index 0, later items keep their own index,
					// which fills the slot the first package left behind.
					reorderedItems.put(i, currItem);
				}
			}
		}catch (JSONException e) {
			Bridge.SendEvent("Err_50 ",50L);
			return;
		}
		
		
		try {
			this._HCNF.put(TAG_ITEMS_LABEL,reorderedItems);
			
		} catch (JSONException e){
			
			Bridge.SendEvent("Err_51 ",51L);
			return;
		}
		
		
		
	}

	/**
	 * Status is "own" for this app, "in" if installed, and "nin" otherwise. The item is changed in
	 * place and returned.
	 */
	private JSONObject ActualizeInstallStatus(JSONObject currItem,String pckg) {
		
		JSONObject ret=null;
		
		String current_pckg = _context.getPackageName();
		
		if (current_pckg.equals(pckg)){
			
			ret = Utils.SetJsonString(currItem, "status", "own");
			
		}else if (_StateManager.IsComponentInstalled(pckg)){
			
			ret = Utils.SetJsonString(currItem, "status", "in");
			
		}else{
			
			ret = Utils.SetJsonString(currItem, "status", "nin");
			
		}
		
		
		
		return ret;
	}

	private void InitGTM_Data() {
		
		//1. Get string values from GTM
		
		String gtm_hcnf = this._container.getString(this._hcnf_key);
		
		String gtm_hsnc = this._container.getString(this._hsnc_key);
		
		//2. Convert string values to JSON Objects

		if (	(gtm_hcnf.isEmpty()) //if the configuration is empty
				||(gtm_hsnc.isEmpty()) //or sync is empty
		)//dont do anything
		{
			Bridge.SendEvent("Err_47 ",47L);
			this._HCNF = null;
			this._HSNC = null;
		}else{
			
			this._HCNF = Utils.ConvertStringToJSON(gtm_hcnf);
			this._HSNC = Utils.ConvertStringToJSON(gtm_hsnc);
				
		}
		
		
	}
	
	public void LaunchPckg(String pckg){
		//Check if it is installed
		if (_StateManager.IsComponentInstalled(pckg)){//if already installed - launch it

			LaunchInstalledPckg(pckg);
		
		}else{//if not-installed, mark as candidate
				
			ProcessNotInstalledPckg(pckg);
			
		}
		
	}

	/**
	 * The candidate is recorded before the store opens, so the click time exists when the install
	 * is later detected.
	 */
	private void ProcessNotInstalledPckg(String pckg) {
		
		//1. Mark install candidate
		MarkInstallCandidate(pckg);
		
		//2. laucnh install
		LaunchInstall(pckg);
		
	}

	private void LaunchInstall(String pckg) {
		String url = "market://details?id=" + pckg;
		try
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			_context.startActivity(intent);
		}catch (Exception p)
		{
		
		}
		
		
	}

	private void MarkInstallCandidate(String pckg) {
		
		JSONObject inst_c_obj ;
		
		try {
			
			inst_c_obj = this._HCNF_LSH.getJSONObject(INST_C_TAG);
			
		
		} catch (JSONException e){
		
			inst_c_obj = new JSONObject();
			
		}
		
		// Clicking again overwrites the time, which restarts the 100-hour window.
		inst_c_obj = Utils.SetJsonLong(inst_c_obj, pckg, System.currentTimeMillis());
		
		try {
			
			this._HCNF_LSH.put(INST_C_TAG, inst_c_obj);
			
		}catch (JSONException e ){
			
			
		}
		
		PushHCNF_LSH();
		
		
		
	}

	private void LaunchInstalledPckg(String pckg) {
		try{
			// getLaunchIntentForPackage can return null for apps without a launcher activity; the
			// catch-all then swallows the failure.
			Intent LaunchIntent=_context.getPackageManager().getLaunchIntentForPackage(pckg);
			LaunchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			
			LaunchIntent.putExtra(MainActivity.H_EXTRA_INIT_MODE_LABEL, MainActivity.H_EXTRA_INIT_MODE_SLOT);
			
			_context.startActivity(LaunchIntent);
			
		
		}catch (Exception e) {
		
			
		}
		
	}
	

}
