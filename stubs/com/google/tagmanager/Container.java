package com.google.tagmanager;

import android.content.Context;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the tag manager's container. It is read from the asset tagmanager/ID.json:
 * "values" maps keys to values, "macros" maps keys to {"function": NAME, params...}, whose value is
 * what the macro handler registered under NAME returns, and "tags" lists {"function": NAME,
 * params...}, fired through the tag handlers after each network refresh. With no tag manager
 * server here, a network refresh reads the same asset again. Callbacks run on the calling thread.
 */
public class Container {

	public enum RefreshType { SAVED, NETWORK }

	public enum RefreshFailure { NO_SAVED_CONTAINER, IO_ERROR, NO_NETWORK, NETWORK_ERROR, UNKNOWN_ERROR }

	public interface Callback {
		void containerRefreshBegin(Container container, RefreshType refreshType);

		void containerRefreshSuccess(Container container, RefreshType refreshType);

		void containerRefreshFailure(Container container, RefreshType refreshType, RefreshFailure failureType);
	}

	public interface FunctionCallMacroHandler {
		Object getValue(String functionName, Map<String, Object> parameters);
	}

	public interface FunctionCallTagHandler {
		void execute(String functionName, Map<String, Object> parameters);
	}

	private final Context context;
	private final String containerId;
	private final Callback callback;
	private JSONObject resource = new JSONObject();
	private final Map<String, FunctionCallMacroHandler> macroHandlers = new HashMap<String, FunctionCallMacroHandler>();
	private final Map<String, FunctionCallTagHandler> tagHandlers = new HashMap<String, FunctionCallTagHandler>();

	Container(Context context, String containerId, Callback callback) {
		this.context = context;
		this.containerId = containerId;
		this.callback = callback;
	}

	void load(RefreshType refreshType) {
		callback.containerRefreshBegin(this, refreshType);
		try {
			InputStream in = context.getAssets().open("tagmanager/" + containerId + ".json");
			Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
			resource = new JSONObject(scanner.hasNext() ? scanner.next() : "");
			scanner.close();
		} catch (Exception e) {
			callback.containerRefreshFailure(this, refreshType, RefreshType.SAVED == refreshType
					? RefreshFailure.NO_SAVED_CONTAINER : RefreshFailure.IO_ERROR);
			return;
		}
		callback.containerRefreshSuccess(this, refreshType);
		if (RefreshType.NETWORK == refreshType) {
			fireTags();
		}
	}

	public void refresh() {
		// Runs synchronously, unlike the SDK, whose refresh is asynchronous.
		load(RefreshType.NETWORK);
	}

	/**
	 * A string value as it is, an object or array as its JSON text, a macro's value as text, and
	 * "" for a key the container does not hold.
	 */
	public String getString(String key) {
		JSONObject values = resource.optJSONObject("values");
		JSONObject macros = resource.optJSONObject("macros");
		Object value = values == null ? null : values.opt(key);
		JSONObject macro = macros == null ? null : macros.optJSONObject(key);
		if (value == null && macro != null) {
			String function = macro.optString("function");
			FunctionCallMacroHandler handler = macroHandlers.get(function);
			value = handler == null ? null : handler.getValue(function, parameters(macro));
		}
		return value == null ? "" : value.toString();
	}

	public void registerFunctionCallMacroHandler(String functionName, FunctionCallMacroHandler handler) {
		macroHandlers.put(functionName, handler);
	}

	public void registerFunctionCallTagHandler(String functionName, FunctionCallTagHandler handler) {
		tagHandlers.put(functionName, handler);
	}

	private void fireTags() {
		JSONArray tags = resource.optJSONArray("tags");
		for (int i = 0; tags != null && i < tags.length(); i++) {
			JSONObject tag = tags.optJSONObject(i);
			String function = tag == null ? "" : tag.optString("function");
			FunctionCallTagHandler handler = tagHandlers.get(function);
			if (handler != null) {
				handler.execute(function, parameters(tag));
			}
		}
	}

	private static Map<String, Object> parameters(JSONObject call) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		Iterator<String> keys = call.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (!"function".equals(key)) {
				try {
					// Nested values stay JSONObject or JSONArray, where the SDK passes maps and
					// lists.
					parameters.put(key, call.get(key));
				} catch (JSONException e) {
				}
			}
		}
		return parameters;
	}
}
