/*
 * Stand-in for the AChartEngine charting library (not served by any registry reached here):
 * only the members the app calls, drawing a real line chart.
 */
package org.achartengine.renderer;

import android.graphics.Color;
import android.graphics.Paint.Align;

import java.util.ArrayList;

/** How the whole chart is drawn: series renderers, range, margins, colours, grid and labels. */
public class XYMultipleSeriesRenderer {
	private final ArrayList<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private double[] range = { 0, 10, 0, 10 };
	private int[] margins = { 20, 30, 10, 20 }; // top, left, bottom, right
	public int backgroundColor = Color.BLACK, marginsColor = Color.BLACK, gridColor = Color.GRAY;
	public int labelsColor = Color.LTGRAY, xLabelsColor = Color.LTGRAY, yLabelsColor = Color.LTGRAY;
	public boolean applyBackgroundColor, showGrid, showLabels = true, showAxes = true, antialiasing = true;
	public float labelsTextSize = 10;
	public int xLabels = 5, yLabels = 5;

	public void addSeriesRenderer(int index, XYSeriesRenderer renderer) {
		renderers.add(index, renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	public void setRange(double[] range) {
		this.range = range.clone();
	}

	public double getXAxisMin() {
		return range[0];
	}

	public double getXAxisMax() {
		return range[1];
	}

	public double getYAxisMin() {
		return range[2];
	}

	public double getYAxisMax() {
		return range[3];
	}

	public int[] getMargins() {
		return margins;
	}

	public void setMargins(int[] margins) {
		this.margins = margins;
	}

	public void setMarginsColor(int color) {
		marginsColor = color;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;
	}

	public void setApplyBackgroundColor(boolean apply) {
		applyBackgroundColor = apply;
	}

	public void setGridColor(int color) {
		gridColor = color;
	}

	public void setShowGrid(boolean show) {
		showGrid = show;
	}

	public void setLabelsColor(int color) {
		labelsColor = color;
	}

	public void setXLabelsColor(int color) {
		xLabelsColor = color;
	}

	/**
	 * The scale argument is ignored and one colour serves every y-axis, where AChartEngine keeps a
	 * label colour per scale.
	 */
	public void setYLabelsColor(int scale, int color) {
		yLabelsColor = color;
	}

	public void setLabelsTextSize(float size) {
		labelsTextSize = size;
	}

	/**
	 * This and the other empty setters have no effect here; in AChartEngine they set title sizes,
	 * the legend, label alignment, point size, panning, zoom and clicks.
	 */
	public void setAxisTitleTextSize(float size) {
	}

	public void setChartTitleTextSize(float size) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setXLabels(int count) {
		xLabels = count;
	}

	public void setYLabels(int count) {
		yLabels = count;
	}

	public void setXLabelsAlign(Align align) {
	}

	public void setYLabelsAlign(Align align) {
	}

	public void setShowAxes(boolean show) {
		showAxes = show;
	}

	public void setShowLabels(boolean show) {
		showLabels = show;
	}

	public void setPointSize(float size) {
	}

	public void setPanEnabled(boolean x, boolean y) {
	}

	public void setZoomEnabled(boolean x, boolean y) {
	}

	public void setClickEnabled(boolean enabled) {
	}

	public void setAntialiasing(boolean on) {
		antialiasing = on;
	}
}
