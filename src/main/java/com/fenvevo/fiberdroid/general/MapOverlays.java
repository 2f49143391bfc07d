package com.fenvevo.fiberdroid.general;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

/** The pins shown on the map of the test location: each item's pin stands on its point. */
public class MapOverlays extends Overlay {

	private final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
	private final Drawable marker;

	public MapOverlays(Drawable defaultMarker, Context context) {
		marker = defaultMarker;
	}

	public void addOverlay(OverlayItem overlay) {
		items.add(overlay);
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow) return;
		Point p = new Point();
		int w = marker.getIntrinsicWidth() / 2;
		int h = marker.getIntrinsicHeight();
		for (OverlayItem item : items) {
			mapView.getProjection().toPixels(item.getPoint(), p);
			// The pin's bottom centre marks the point.
			marker.setBounds(p.x - w, p.y - h, p.x + w, p.y);
			marker.draw(canvas);
		}
	}
}
