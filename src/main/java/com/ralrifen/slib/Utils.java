package com.ralrifen.slib;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * Returns null when the text is null, empty or not a JSON object.
	 */
	public static JSONObject ConvertStringToJSON( String json_str ){
		JSONObject ret = null;
		if( (json_str != null) && (!json_str.isEmpty()) ){
			try { ret = new JSONObject( json_str ); }
			catch (JSONException e) { ret = null; }
		}
		return ret;
	}

	/**
	 * Returns null when the key is missing.
	 */
	public static String GetJsonString( JSONObject json_obj , String key ){
		String ret = null;
		// A missing key gives null instead of propagating JSONException.
		try { ret = json_obj.getString( key ); }
		catch (JSONException e) { ret = null; }
		return ret;
	}

	/**
	 * Puts the value into the given object and returns that same object.
	 */
	public static JSONObject SetJsonString( JSONObject json_obj , String key , String value ){
		// A failed put is dropped, and the same object is still returned so calls can chain.
		try { json_obj.put( key , value ); }
		catch (JSONException e) { }
		return json_obj;
	}

	/**
	 * Like SetJsonString, for a long value; a failed put is ignored.
	 */
	public static JSONObject SetJsonLong( JSONObject json_obj , String key , long value ){
		try { json_obj.put( key , value ); }
		catch (JSONException e) { }
		return json_obj;
	}

	/**
	 * The HDICNF resource is kept in an encoding of the product's own, and no decoder ships with
	 * this library: the text is handed back unchanged.
	 */
	public static String Decode( String encoded_str ){
		return encoded_str;
	}
}
