/*
 * Stand-in for the maps add-on library (not served by any registry reached here; the map
 * service cannot be reached either). Only the members the app calls, doing plain work.
 */
package com.google.android.maps;

/** A point on the earth in microdegrees. */
public class GeoPoint {
	private final int latitudeE6;
	private final int longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}

	public int getLatitudeE6() {
		return latitudeE6;
	}

	public int getLongitudeE6() {
		return longitudeE6;
	}
}
