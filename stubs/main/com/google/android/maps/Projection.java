/*
 * Stand-in for the maps add-on library (not served by any registry reached here; the map
 * service cannot be reached either). Only the members the app calls, doing plain work.
 */
package com.google.android.maps;

import android.graphics.Point;

/** Turns points on the earth into pixels of a MapView. */
public interface Projection {
	Point toPixels(GeoPoint in, Point out);
}
