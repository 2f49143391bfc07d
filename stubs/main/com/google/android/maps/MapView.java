/*
 * Stand-in for the maps add-on library (not served by any registry reached here; the map
 * service cannot be reached either). Only the members the app calls, doing plain work.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A plain map view: no tiles can be fetched, so it shows a plain ground with a grid and the
 * centre's coordinates, and draws its overlays about its centre at the current zoom.
 */
public class MapView extends View {
	GeoPoint center = new GeoPoint(0, 0);
	int zoom = 1;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private boolean satellite;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public void setSatellite(boolean on) {
		satellite = on;
		invalidate();
	}

	/** Pixels per microdegree at the current zoom: 256 pixels span the world at zoom 0. */
	private double scale() {
		return 256.0 * Math.pow(2, zoom) / 360e6;
	}

	public Projection getProjection() {
		return new Projection() {
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) out = new Point();
				out.x = getWidth() / 2 + (int) Math.round((in.getLongitudeE6() - center.getLongitudeE6()) * scale());
				out.y = getHeight() / 2 - (int) Math.round((in.getLatitudeE6() - center.getLatitudeE6()) * scale());
				return out;
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(satellite ? Color.rgb(60, 80, 60) : Color.rgb(230, 228, 220));
		paint.setColor(satellite ? Color.rgb(90, 110, 90) : Color.rgb(200, 198, 190));
		for (int x = getWidth() / 2 % 64; x < getWidth(); x += 64) canvas.drawLine(x, 0, x, getHeight(), paint);
		for (int y = getHeight() / 2 % 64; y < getHeight(); y += 64) canvas.drawLine(0, y, getWidth(), y, paint);
		paint.setColor(satellite ? Color.WHITE : Color.BLACK);
		paint.setTextSize(16);
		canvas.drawText(String.format("%.6f, %.6f  zoom %d", center.getLatitudeE6() / 1e6,
				center.getLongitudeE6() / 1e6, zoom), 8, getHeight() - 8, paint);
		for (Overlay o : overlays) {
			o.draw(canvas, this, true);
			o.draw(canvas, this, false);
		}
	}
}
