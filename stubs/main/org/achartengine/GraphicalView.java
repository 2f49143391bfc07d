/*
 * Stand-in for the AChartEngine charting library (not served by any registry reached here):
 * only the members the app calls, drawing a real line chart.
 */
package org.achartengine;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * A line chart: each series as a line in its renderer's colour and width (filled below where
 * set), clipped to the renderer's range, inside its margins, over its background, grid and labels.
 */
public class GraphicalView extends View {
	private final XYMultipleSeriesDataset dataset;
	private final XYMultipleSeriesRenderer renderer;
	private final Paint paint = new Paint();
	private float touchX, touchY;

	public GraphicalView(Context context, XYMultipleSeriesDataset dataset, XYMultipleSeriesRenderer renderer) {
		super(context);
		this.dataset = dataset;
		this.renderer = renderer;
	}

	/** The chart coordinates (x, y) of the last touch. */
	public double[] toRealPoint(int scale) {
		// The scale argument is ignored here and every touch is mapped with one x and y range,
		// whereas AChartEngine uses it to choose which y-axis range to map with.
		int[] m = renderer.getMargins();
		float left = m[1], right = getWidth() - m[3], top = m[0], bottom = getHeight() - m[2];
		double minX = renderer.getXAxisMin(), maxX = renderer.getXAxisMax();
		double minY = renderer.getYAxisMin(), maxY = renderer.getYAxisMax();
		return new double[] { minX + (touchX - left) * (maxX - minX) / (right - left),
				minY + (bottom - touchY) * (maxY - minY) / (bottom - top) };
	}

	/**
	 * Only the touch position is recorded; AChartEngine's view also pans and zooms on touch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		touchX = event.getX();
		touchY = event.getY();
		return super.dispatchTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// No chart title, axis titles or legend are drawn here, unlike AChartEngine's line chart.
		int[] m = renderer.getMargins();
		float left = m[1], right = getWidth() - m[3], top = m[0], bottom = getHeight() - m[2];
		double minX = renderer.getXAxisMin(), maxX = renderer.getXAxisMax();
		double minY = renderer.getYAxisMin(), maxY = renderer.getYAxisMax();
		if (right <= left || bottom <= top || maxX <= minX || maxY <= minY) return;
		float sx = (float) ((right - left) / (maxX - minX)), sy = (float) ((bottom - top) / (maxY - minY));

		paint.setAntiAlias(renderer.antialiasing);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawColor(renderer.marginsColor);
		if (renderer.applyBackgroundColor) {
			paint.setColor(renderer.backgroundColor);
			canvas.drawRect(left, top, right, bottom, paint);
		}
		paint.setStrokeWidth(1);
		paint.setTextSize(renderer.labelsTextSize);
		for (int i = 0; i <= renderer.xLabels; i++) {
			float x = left + (right - left) * i / renderer.xLabels;
			if (renderer.showGrid) {
				paint.setColor(renderer.gridColor);
				canvas.drawLine(x, top, x, bottom, paint);
			}
			if (renderer.showLabels && i < renderer.xLabels) {
				paint.setColor(renderer.xLabelsColor);
				canvas.drawText(label(minX + (maxX - minX) * i / renderer.xLabels), x + 2, Math.min(bottom, getHeight()) - 2, paint);
			}
		}
		for (int i = 0; i <= renderer.yLabels; i++) {
			float y = bottom - (bottom - top) * i / renderer.yLabels;
			if (renderer.showGrid) {
				paint.setColor(renderer.gridColor);
				canvas.drawLine(left, y, right, y, paint);
			}
			if (renderer.showLabels && i > 0 && i < renderer.yLabels) {
				paint.setColor(renderer.yLabelsColor);
				canvas.drawText(label(minY + (maxY - minY) * i / renderer.yLabels), left + 2, y - 2, paint);
			}
		}
		if (renderer.showAxes) {
			paint.setColor(renderer.labelsColor);
			canvas.drawLine(left, top, left, bottom, paint);
			canvas.drawLine(left, bottom, right, bottom, paint);
		}

		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		int n = Math.min(dataset.getSeriesCount(), renderer.getSeriesRendererCount());
		for (int s = 0; s < n; s++) {
			XYSeries series = dataset.getSeriesAt(s);
			XYSeriesRenderer r = renderer.getSeriesRendererAt(s);
			if (series == null || r == null) continue;
			Path line = new Path();
			float firstX = 0, lastX = 0;
			int count;
			synchronized (series) {
				count = series.getItemCount();
				for (int i = 0; i < count; i++) {
					float x = left + (float) (series.getX(i) - minX) * sx;
					float y = bottom - (float) (series.getY(i) - minY) * sy;
					if (i == 0) {
						line.moveTo(x, y);
						firstX = x;
					} else {
						line.lineTo(x, y);
					}
					lastX = x;
				}
			}
			if (count == 0) continue;
			if (r.isFillBelowLine() && count > 1) {
				Path fill = new Path(line);
				fill.lineTo(lastX, bottom);
				fill.lineTo(firstX, bottom);
				fill.close();
				paint.setStyle(Paint.Style.FILL);
				paint.setColor(r.getFillBelowLineColor());
				canvas.drawPath(fill, paint);
			}
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(r.getColor());
			paint.setStrokeWidth(r.getLineWidth());
			canvas.drawPath(line, paint);
		}
		canvas.restore();
		paint.setStyle(Paint.Style.FILL);
	}

	private static String label(double v) {
		return Math.abs(v) >= 100 || v == Math.rint(v) ? String.valueOf(Math.round(v)) : String.format("%.2f", v);
	}
}
