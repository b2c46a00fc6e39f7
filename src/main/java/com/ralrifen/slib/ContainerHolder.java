package com.ralrifen.slib;

import com.google.tagmanager.Container;

/**
 * Keeps the container that MainActivity publishes once it is ready, for GTM_Handler and H_Handler
 * to read.
 */
public class ContainerHolder {

	/**
	 * Null until setContainer is called; readers must handle null.
	 */
	private static Container _container = null;

	public static Container getContainer() { return _container; }

	public static void setContainer( Container container ) { _container = container; }
}
