/*
 * Stand-in for the maps add-on library (not served by any registry reached here; the map
 * service cannot be reached either). Only the members the app calls, doing plain work.
 */
package com.google.android.maps;

import android.app.Activity;

/** An Activity that may hold a MapView. */
public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
