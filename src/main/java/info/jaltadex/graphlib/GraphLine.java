/*
 * Draws data sets as a line chart that shares one Y axis across sets and places row i at X
 * position i+1. On the first draw getLimits fills the axis limits from forced values or from the
 * data. onDraw then picks a Y tick step, draws the axis lines, traces one reused Path per set
 * through the points near the visible area, and adds grids, labels and the legend.
 */
package info.jaltadex.graphlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Graf typu Line.
 * Jednotlive sety vc. osy Y sou stejne, osa X je indexovana 0..n-1;
 */
public class GraphLine extends BaseGraph {
	private Path path;

    /**
     * Ascending Y spans; onDraw takes the first one above the current span, divided by 20, as the
     * tick step.
     */
    private float y_rozsahy[]={0.1f, 0.2f, 0.5f,
                               1.f, 2.f, 5.f, 20.f, 40.f, 100.f, 200.f, 400.f, 1000.f,
                               2000.f, 4000.f, 10000.f, 20000.f, 40000.f, 100000.f, 200000.f, 400000.f,
                               1000000.f};
	
	
	public GraphLine(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTitle("Graf Line");
		display_x_tick_label=false;
		path=new Path();
	}
	public GraphLine(Context context) {
        this(context, null);
    }
    public GraphLine(Context context, AttributeSet attrs) {
    	this(context,attrs,0);
    }
    /**
     * Zjistuje aktualni rozsahy XY os
     */
    private void getLimits() {
    	int sets,s;
    	double lim,setvalue;
    	if(data!=null)
    	{
    		// Double.MAX_VALUE and Double.MIN_VALUE act as "not forced" markers; when X is not
    		// forced it runs from 1 to the row count of set 0.
    		if(xmax_force!=Double.MAX_VALUE) xmax=xmax_force;
    		else xmax=data.getNumberOfRows(0);
    		
    		if(xmin_force!=Double.MIN_VALUE) xmin=xmin_force;
    		else xmin=1.0;
    		data.setActiveSet(0);
    		ymin=data.getSetMin();
    		ymax=data.getSetMax();
    		sets=data.getNumberOfSets();
        	for(s=0;s<sets;s++)
        	{
        		data.setActiveSet(s);
        		setvalue=data.getSetMin();
        		if(setvalue<ymin) ymin=setvalue;
        		setvalue=data.getSetMax();
        		if(setvalue>ymax) ymax=setvalue;
        	}
        	
        	// Y is padded twice: data from 0 to 100 becomes -10..110 and then -22..122; with
        	// ymin_important 0 the minimum stays pinned and only the top grows, giving 0..121.
        	lim=Math.abs((ymax-ymin)/10.0);
        	ymin=ymin-lim;
        	ymax=ymax+lim;
        	if(ymin_important!=Float.MIN_VALUE)
        	{
        		ymin=ymin_important;
        	}
        	lim=Math.abs((ymax-ymin)/10.0);
        	if(ymin_important==Float.MIN_VALUE) ymin=ymin-lim;
        	ymax=ymax+lim;
    	}
    	else
    	{
    		xmin=-1.0;
    		xmax=1.0;
    		ymin=-1.0;
    		ymax=1.0;
    	}
    	setGraphLimits();
    	// zoom_0 is set only while it is 0.0, so it keeps the X-by-Y interval product from the
    	// first call.
    	if(zoom_0==0.0) zoom_0=getXinterval()*getYinterval();
	}
    
    @Override
	protected void onDraw(Canvas canvas) {
		int sets,s,i,k;//s setsnumber
    	int n;
		double xminx;
		boolean start_x;//current start set X
		double y,value_display_x;
		// Získání limitů
		if(first_state) getLimits();
		super.onDraw(canvas);
		paint.setStrokeWidth(0.f);
		// DATA sady
		// Vektor pro MoveTo a LineTo (začátek a konec čáry pro každý set)
		if(data!=null)
		{
			// Row count comes from set 0 here; each set is then drawn with its own row count.
			n=data.getNumberOfRows(0);
			sets=data.getNumberOfSets();
		}
		else
		{
			n=0;
			sets=0;
		}
		float rozsah=(float) (ymax-ymin);
		// Spans of 0.1 or less skip the table: a span of 0.06 gives 0.06/1.2/10 = 0.005.
		if(rozsah>0.1)
		{
			for(k=0;k<y_rozsahy.length;k++)
			{
				// Example: a span of 144 stops at 200, giving a tick of 10; a span above every
				// entry falls back to the last one.
				if(rozsah<y_rozsahy[k])
				{
					break;
				}
			}
			if(k==y_rozsahy.length) k--;
			setTickY(y_rozsahy[k]/20.f);
		}
		else setTickY(rozsah/1.2/10.);
		
		// OSA Y
		paint.setColor(GraphStyle.text[graph_style]);
		double start_y=getStartY();
		canvas.drawLine(x0,y0/2,x0,transform.getY((float)start_y), paint);
		// The X axis sits at Y zero when the range crosses zero, otherwise at the start value.
		if(ymin<0&&ymax>0)
		{
			canvas.drawLine(x0/2, transform.getY(0.0), x0+getWidthGraph(),transform.getY(0.0), paint);
		}
		else
		{//posunuti X-osy na minimum Y
			canvas.drawLine(x0/2, transform.getY((float)start_y), x0+getWidthGraph(),transform.getY((float)start_y), paint);
		}
		//cara
		path.reset();
		paint.setStrokeWidth(2.f);
		// With no data, sets is 0, so this loop never reads the null data.
		for(s=0;s<sets;s++)
		{
			paint.setColor(GraphStyle.colors[graph_style][s%GraphStyle.NUM_GRAPH_COLORS]);
			n=data.getNumberOfRows(s);
			path.reset();
			xminx=xmin+1.0;
			start_x=true;
			for(i=0;i<n;i++)
			{
				// The argument is i+1 for row i; a point is kept when its neighbours one unit away
				// reach into view, so a point just off screen is still joined and the line runs to
				// the edge.
				if(transform.getX(1.0+xminx-xmin)>0.0&&
				transform.getX(xminx-1.0-xmin)<getWidth())
				{//viditelne
					value_display_x=transform.getX(xminx-xmin);
					y=data.getValue(s,i); 
					if(start_x)
					{
						path.moveTo((float)value_display_x, transform.getY(y));
						start_x=false;
					}
					else path.lineTo((float)value_display_x, transform.getY(y));
					if(getDisplayMarkers()) displayMarker(canvas, xminx-xmin, y, s);
				}
				xminx+=1.0;
			}
			paint.setStrokeWidth(2.f);
			canvas.drawPath(path, paint);
		}
		paint.setStrokeWidth(0.f);
		if(data!=null)
		{
			drawGridY(canvas);
			drawGridX(canvas,GRAPH_LINEAR);
			drawYAxis(canvas);
			drawXAxis(canvas,GRAPH_LINEAR);
		}
		if(display_legend==LEGEND_ON) drawLegend(canvas);
	}
	
}
