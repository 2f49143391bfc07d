/*
 * Stand-in for the maps add-on library (not served by any registry reached here; the map
 * service cannot be reached either). Only the members the app calls, doing plain work.
 */
package com.google.android.maps;

import android.graphics.Canvas;

/** Something drawn over a MapView. */
public abstract class Overlay {
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}
}
