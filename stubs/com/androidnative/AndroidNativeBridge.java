package com.androidnative;

import android.app.Activity;

/**
 * Stand-in for the Unity plug-in's activity base, which can't be had here: a plain Activity.
 */
public class AndroidNativeBridge extends Activity {
}
