/*
 * Stand-in for the AChartEngine charting library (not served by any registry reached here):
 * only the members the app calls, drawing a real line chart.
 */
package org.achartengine.model;

import java.util.ArrayList;

/** A list of (x, y) points, drawn in the order they were added. */
public class XYSeries {
	private final ArrayList<double[]> points = new ArrayList<double[]>();

	public XYSeries(String title) {
	}

	public synchronized void add(double x, double y) {
		points.add(new double[] { x, y });
	}

	public synchronized void clear() {
		points.clear();
	}

	public synchronized double getX(int index) {
		return points.get(index)[0];
	}

	public synchronized double getY(int index) {
		return points.get(index)[1];
	}

	public synchronized int getItemCount() {
		return points.size();
	}
}
