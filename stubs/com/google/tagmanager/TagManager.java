package com.google.tagmanager;

import android.content.Context;

/**
 * Stand-in for the tag manager SDK; its server can't be had here, so containers are read from the
 * app's assets (see Container).
 */
public class TagManager {

	private final Context context;

	private TagManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static TagManager getInstance(Context context) {
		return new TagManager(context);
	}

	/**
	 * Loads the saved container and reports it to the callback on the calling thread.
	 */
	public Container openContainer(String containerId, Container.Callback callback) {
		Container container = new Container(context, containerId, callback);
		// Never fetches from the network, unlike the SDK, which also refreshes.
		container.load(Container.RefreshType.SAVED);
		return container;
	}
}
