/*
 * Here a plain View draws everything in one onDraw, whereas the library's GraphView is a
 * LinearLayout that holds its label and graph views.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.text.NumberFormat;
import java.util.ArrayList;

/*
 * Stand-in for the GraphView 3.x chart library (com.jjoe64.graphview), which no reachable registry
 * serves: a chart view that draws its title, Y labels from the manual bounds (or the data's range),
 * the given X labels spread evenly, a grid, every series over the X range of all data, and the
 * legend. It handles no touches.
 */
public abstract class GraphView extends View {

	public static class GraphViewData {
		final double valueX;
		final double valueY;

		public GraphViewData(double x, double y) {
			this.valueX = x;
			this.valueY = y;
		}
	}

	public enum LegendAlign { TOP, MIDDLE, BOTTOM }

	private final String title;
	private final GraphViewStyle style = new GraphViewStyle();
	private final ArrayList<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String[] horizontalLabels;
	private boolean showLegend;
	private LegendAlign legendAlign = LegendAlign.TOP;
	private float legendWidth = 120f;
	private Double manualMaxY;
	private Double manualMinY;

	protected GraphView(Context context, String title) {
		super(context);
		this.title = title;
	}

	/** Draws one series; points holds x,y pixel pairs in data order, paint its colour and thickness. */
	protected abstract void DrawSeries(Canvas canvas, float[] points, Paint paint);

	public GraphViewStyle getGraphViewStyle() {
		return style;
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
	}

	// The view neither scrolls nor scales: it draws the whole X range and handles no touches.
	public void setScrollable(boolean scrollable) {
	}

	public void setScalable(boolean scalable) {
	}

	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}

	public void setManualYAxisBounds(double max, double min) {
		manualMaxY = max;
		manualMinY = min;
	}

	public void setLegendAlign(LegendAlign legendAlign) {
		this.legendAlign = legendAlign;
	}

	public void setLegendWidth(float legendWidth) {
		this.legendWidth = legendWidth;
	}

	public void setHorizontalLabels(String[] horizontalLabels) {
		this.horizontalLabels = horizontalLabels;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textSize = style.textSize;
		float left = style.verticalLabelsWidth, right = getWidth() - textSize;
		float top = textSize * 2, bottom = getHeight() - textSize * 2;
		float width = right - left, height = bottom - top;
		paint.setTextSize(textSize);
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.FILL);

		// Range of all data; Y from the manual bounds when they were set
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				minX = Math.min(minX, d.valueX);
				maxX = Math.max(maxX, d.valueX);
				minY = Math.min(minY, d.valueY);
				maxY = Math.max(maxY, d.valueY);
			}
		}
		if (manualMaxY != null) {
			maxY = manualMaxY;
			minY = manualMinY;
		}
		if (minY > maxY) { minY = 0; maxY = 1; }
		if (minY == maxY) { minY -= 0.5; maxY += 0.5; }
		double diffX = (maxX > minX) ? maxX - minX : 1;

		// Title
		paint.setColor(Color.GRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		if (title != null) canvas.drawText(title, getWidth() / 2f, textSize * 1.2f, paint);

		// Y labels and horizontal grid lines
		int rows = Math.max(1, Math.min(10, (int) (height / (textSize * 3))));
		NumberFormat format = NumberFormat.getInstance();
		format.setMaximumFractionDigits(maxY - minY < 10 ? 2 : 0);
		paint.setTextAlign(Paint.Align.RIGHT);
		for (int i = 0; i <= rows; i++) {
			float y = top + height * i / rows;
			paint.setColor(Color.LTGRAY);
			canvas.drawLine(left, y, right, y, paint);
			paint.setColor(Color.GRAY);
			canvas.drawText(format.format(maxY - (maxY - minY) * i / rows), left - textSize / 4, y + textSize / 3, paint);
		}

		// X labels, spread evenly, and vertical grid lines
		if (horizontalLabels != null) {
			int n = horizontalLabels.length;
			for (int i = 0; i < n; i++) {
				float x = (n > 1) ? left + width * i / (n - 1) : left;
				paint.setColor(Color.LTGRAY);
				canvas.drawLine(x, top, x, bottom, paint);
				paint.setColor(Color.GRAY);
				paint.setTextAlign(i == 0 ? Paint.Align.LEFT : (i == n - 1 ? Paint.Align.RIGHT : Paint.Align.CENTER));
				canvas.drawText(horizontalLabels[i], x, bottom + textSize * 1.5f, paint);
			}
		}

		// Series
		canvas.save();
		canvas.clipRect(left, top, right, bottom);
		for (GraphViewSeries s : series) {
			float[] points = new float[s.values.length * 2];
			for (int i = 0; i < s.values.length; i++) {
				points[i * 2] = (float) (left + (s.values[i].valueX - minX) / diffX * width);
				points[i * 2 + 1] = (float) (bottom - (s.values[i].valueY - minY) / (maxY - minY) * height);
			}
			paint.setColor(s.style.color);
			paint.setStrokeWidth(s.style.thickness);
			DrawSeries(canvas, points, paint);
		}
		canvas.restore();

		// Legend: a colour swatch and the description of each series, at the right
		if (showLegend && !series.isEmpty()) {
			float row = textSize * 1.5f, boxHeight = row * series.size() + textSize / 2;
			float x = right - legendWidth - textSize / 2;
			float y = (legendAlign == LegendAlign.TOP) ? top + textSize / 2
					: (legendAlign == LegendAlign.BOTTOM) ? bottom - boxHeight - textSize / 2 : top + (height - boxHeight) / 2;
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(180, 100, 100, 100));
			canvas.drawRect(x, y, x + legendWidth, y + boxHeight, paint);
			paint.setTextAlign(Paint.Align.LEFT);
			for (int i = 0; i < series.size(); i++) {
				float rowTop = y + textSize / 2 + row * i;
				paint.setColor(series.get(i).style.color);
				canvas.drawRect(x + textSize / 2, rowTop, x + textSize * 1.5f, rowTop + textSize, paint);
				paint.setColor(Color.WHITE);
				canvas.drawText(series.get(i).description, x + textSize * 2, rowTop + textSize * 0.85f, paint);
			}
		}
	}
}
