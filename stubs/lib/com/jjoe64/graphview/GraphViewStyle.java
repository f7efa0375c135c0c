package com.jjoe64.graphview;

/*
 * Stand-in for the GraphView 3.x chart library (com.jjoe64.graphview), which no reachable registry
 * serves: the text size and the width of the vertical label column that GraphView draws with.
 */
public class GraphViewStyle {
	int verticalLabelsWidth = 100;
	float textSize = 20f;

	public void setVerticalLabelsWidth(int verticalLabelsWidth) {
		this.verticalLabelsWidth = verticalLabelsWidth;
	}

	public void setTextSize(float textSize) {
		this.textSize = textSize;
	}
}
