package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/*
 * Stand-in for the GraphView 3.x chart library (com.jjoe64.graphview), which no reachable registry
 * serves: the graph that joins each series' points with straight lines.
 */
public class LineGraphView extends GraphView {

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	@Override
	protected void DrawSeries(Canvas canvas, float[] points, Paint paint) {
		Path path = new Path();
		for (int i = 0; i + 1 < points.length; i += 2) {
			if (i == 0) path.moveTo(points[i], points[i + 1]);
			else path.lineTo(points[i], points[i + 1]);
		}
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint);
	}
}
