/*
 * Stand-in for the maps add-on library (not served by any registry reached here; the map
 * service cannot be reached either). Only the members the app calls, doing plain work.
 */
package com.google.android.maps;

/** Moves and zooms its MapView. */
public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void setCenter(GeoPoint point) {
		view.center = point;
		view.invalidate();
	}

	public int setZoom(int zoomLevel) {
		view.zoom = Math.max(1, Math.min(21, zoomLevel));
		view.invalidate();
		return view.zoom;
	}
}
