/*
 * Renders line graphs of several data sets into a bitmap that becomes the view's background.
 * setGraphData finds each set's X and Y extremes and the extremes over all sets, stores the sets,
 * then calls DrawGraph at once. There is no onDraw override, so the picture changes only when new
 * data is set. X is scaled to the range shared by all sets, while Y is scaled per set, so each
 * line spans the full height on its own scale. Exceptions in either step are logged and swallowed.
 */
package com.solsavo.wsds.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.GraphDataSet;
import com.solsavo.wsds.structures.GraphPoint;

import java.util.ArrayList;

public class GraphView extends View
{
	private Context context;
	
	/**
	 * Indexed by data-set position, so these 20 entries give colours for sets 0 to 19.
	 */
	private static String[] ColorTable = new String[]{ "#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#00FFFF", "#FF00FF", "#C0C0C0", "#808080", "#800000", "#808000", "#008000", "#800080", "#008080", "#000080", "#FF7F50", "#FFA07A", "#8B4513", "#006400", "#66CDAA", "#8B008B" };
	
	/**
	 * Copied from the all-set extremes at the end of setGraphData; null until data has been set.
	 */
	private Double minVisibleY = null;
	private Double maxVisibleY = null;
	private Double minVisibleX = null;
	private Double maxVisibleX = null;
	
	/**
	 * Extremes over every point of every set, reset to null at the start of each setGraphData
	 * call.
	 */
	private Double minAllY = null;
	private Double maxAllY = null;
	private Double minAllX = null;
	private Double maxAllX = null;
	
	private long minDate;
	
	private int maxValueCount = 0;
	
	private ArrayList<GraphDataSet> DataSets = new ArrayList<GraphDataSet>();
	
	public GraphView(Context context)
	{
		super(context);
		InitializeView(context);
	}
	
	public GraphView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		InitializeView(context);
	}
	
	public GraphView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		InitializeView(context);
	}
	
	private void InitializeView(final Context context)
	{
		this.context = context;
	}
	
	public void setGraphData(final ArrayList<GraphDataSet> dataSets)
	{
		try
		{
			DataSets.clear();
			minAllX = maxAllX = minAllY = maxAllY = null;
			
			for(int d = 0; d < dataSets.size(); d++)
			{
				GraphDataSet ds = dataSets.get(d);
				
				for(int p = 0; p < ds.points.size(); p++)
				{
					GraphPoint gp = ds.points.get(p);
					
					// A null extreme means no point has been seen yet, so the first point seeds
					// it.
					if(ds.minX == null)
						ds.minX = gp.x;
					else
						ds.minX = Math.min(ds.minX, gp.x);
					
					if(ds.maxX == null)
						ds.maxX = gp.x;
					else
						ds.maxX = Math.max(ds.maxX, gp.x);
					
					if(ds.minY == null)
						ds.minY = gp.y;
					else
						ds.minY = Math.min(ds.minY, gp.y);
					
					if(ds.maxY == null)
						ds.maxY = gp.y;
					else
						ds.maxY = Math.max(ds.maxY, gp.y);
				}
				
				// A set with no points keeps null extremes, and the null checks keep it from
				// replacing an extreme found earlier.
				if(minAllX == null)
					minAllX = ds.minX;
				else if(ds.minX != null)
					minAllX = Math.min(minAllX, ds.minX);
				
				if(maxAllX == null)
					maxAllX = ds.maxX;
				else if(ds.maxX != null)
					maxAllX = Math.max(maxAllX, ds.maxX);
				
				if(minAllY == null)
					minAllY = ds.minY;
				else if(ds.minY != null)
					minAllY = Math.min(minAllY, ds.minY);
				
				if(maxAllY == null)
					maxAllY = ds.maxY;
				else if(ds.maxY != null)
					maxAllY = Math.max(maxAllY, ds.maxY);
				
				// Each set's visible Y range starts as its full range, and DrawGraph scales that
				// set's Y values by it.
				ds.minVisibleY = ds.minY;
				ds.maxVisibleY = ds.maxY;
				
				DataSets.add(ds);
			}
			
			minVisibleX = minAllX;
			maxVisibleX = maxAllX;
			minVisibleY = minAllY;
			maxVisibleY = maxAllY;
			
			DrawGraph();
		}
		catch(Exception e)
		{
			Log.e("GraphView.setGraphData",
				e.toString() + (e.getMessage() != null ? " " + e.getMessage() : ""));
		}
	}
	
	private void DrawGraph()
	{
		try
		{
			// Bitmap.createBitmap throws for a zero width or height, so the view must already be
			// measured when setGraphData runs; otherwise the exception is logged and nothing is
			// drawn.
			int w = this.getMeasuredWidth();
			int h = this.getMeasuredHeight();
			
			Paint p = new Paint();
			p.setStyle(Paint.Style.FILL);
			p.setColor(Color.WHITE);
			p.setTextSize(Metrics.TEXT_SIZE_DEFAULT);
			
			Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(b);
			
			for(int d = 0; d < DataSets.size(); d++)
			{
				GraphDataSet ds = DataSets.get(d);
				
				p.setColor(Color.parseColor(ColorTable[d]));
				
				double xo = 0;
				double yo = 0;
				
				for(int n = 0; n < ds.points.size(); n++)
				{
					GraphPoint gp = ds.points.get(n);
					
					double x;
					double y;
					
					// A zero X range puts every point at x = 1. Otherwise, for a range of 0 to 10
					// and w = 200, gp.x = 5 maps to x = 100.
					if((maxVisibleX - minVisibleX) == 0)
						x = 1;
					else
					{
						x = (((gp.x - minVisibleX) / (maxVisibleX - minVisibleX)) * w);
					}
					
					if((ds.maxVisibleY - ds.minVisibleY) == 0)
						y = 1;
					else
						y = (((gp.y - ds.minVisibleY) / (ds.maxVisibleY - ds.minVisibleY)) * h);
					
					// The first point is drawn as a zero-length line. Later points connect from
					// the previous point held in xo and yo. Subtracting from h puts the set's
					// smallest Y at the bottom edge.
					if(n == 0)
					{
						c.drawLine((float)x, (float)(h - y), (float)x, (float)(h - y), p);
					}
					else
						c.drawLine((float)xo, (float)(h - yo), (float)x, (float)(h - y), p);
					
					xo = x;
					yo = y;
					
					// The Y value of every fifth point is printed at the left edge, and the X
					// value of every tenth point is printed along the bottom edge.
					if(((n % 5) == 0))
						c.drawText(String.valueOf(gp.y), 0, (float)(h - y), p);
					if(((n % 10) == 0))
						c.drawText(String.valueOf(gp.x), (float)x, h, p);
				}
				
				// A full-height line in the set's colour, 10 px further right for each set: set 0
				// at x = 10, set 1 at x = 20.
				c.drawLine((d + 1) * 10, h, (d + 1) * 10, 0, p);
			}
			
			p.setColor(Color.WHITE);
			c.drawLine(0, h - 20, w, h - 20, p);
			
			this.setBackground(new BitmapDrawable(b));
		}
		catch(Exception e)
		{
			Log.e("GraphView.DrawGraph", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
	}
}
