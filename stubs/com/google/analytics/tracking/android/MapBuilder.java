/*
 * Keys are plain names like "category", unlike the SDK's builder, which uses its own field keys.
 */
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the analytics SDK's hit builder: gathers a hit's fields in order.
 */
public class MapBuilder {

	private final Map<String, String> fields = new LinkedHashMap<String, String>();

	private MapBuilder set(String key, Object value) {
		fields.put(key, String.valueOf(value));
		return this;
	}

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("type", "event").set("category", category).set("action", action)
				.set("label", label).set("value", value);
	}

	public static MapBuilder createTiming(String category, Long intervalInMilliseconds, String name, String label) {
		return new MapBuilder().set("type", "timing").set("category", category)
				.set("time", intervalInMilliseconds).set("name", name).set("label", label);
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(fields);
	}
}
