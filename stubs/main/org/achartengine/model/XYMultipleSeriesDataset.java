/*
 * Stand-in for the AChartEngine charting library (not served by any registry reached here):
 * only the members the app calls, drawing a real line chart.
 */
package org.achartengine.model;

import java.util.ArrayList;

/** The series of one chart; series i is drawn with renderer i. */
public class XYMultipleSeriesDataset {
	private final ArrayList<XYSeries> series = new ArrayList<XYSeries>();

	public void addSeries(int index, XYSeries s) {
		series.add(index, s);
	}

	public int getSeriesCount() {
		return series.size();
	}

	public XYSeries getSeriesAt(int index) {
		return series.get(index);
	}
}
