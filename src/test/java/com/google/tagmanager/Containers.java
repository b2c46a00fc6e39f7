package com.google.tagmanager;

/** A test's own container values, over a container's. */
public class Containers {

	public static Container with(final Container container, final String key, final String value) {
		// Only getString is overridden: the given key wins, and other keys fall through to the
		// wrapped container.
		return new Container(null, null, null) {
			@Override
			public String getString(String k) {
				return key.equals(k) ? value : container.getString(k);
			}
		};
	}
}
