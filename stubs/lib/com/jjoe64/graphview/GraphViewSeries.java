package com.jjoe64.graphview;

/*
 * Stand-in for the GraphView 3.x chart library (com.jjoe64.graphview), which no reachable registry
 * serves: one data series, with the description shown in the legend and its line colour and thickness.
 */
public class GraphViewSeries {
	final String description;
	final GraphViewSeriesStyle style;
	final GraphView.GraphViewData[] values;

	public GraphViewSeries(String description, GraphViewSeriesStyle style, GraphView.GraphViewData[] values) {
		this.description = description;
		this.style = style;
		this.values = values;
	}

	public static class GraphViewSeriesStyle {
		final int color;
		final int thickness;

		public GraphViewSeriesStyle(int color, int thickness) {
			this.color = color;
			this.thickness = thickness;
		}
	}
}
