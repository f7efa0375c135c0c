/*
 * Draws data sets as an XY chart in which each row's X value comes from data.getXvalue and is
 * shared by all sets. getLimits pads the X range by a tenth on each side but leaves the Y data
 * range unpadded, though ymin_important can replace its minimum. onDraw chooses a Y tick, places
 * the Y axis at X zero when zero is in range, and draws each set as a path that splits wherever a
 * point falls well above or below the view.
 */
package info.jaltadex.graphlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Graf typu XY.
 * Jednotlive sety vc. osy X jsou ruzne,
 * osa X je stejna pro vsechny sady
 */
public class GraphXY extends BaseGraph {
	
	private Path path;
	private float y_rozsahy[]={0.1f, 0.2f, 0.5f,
            1.f, 2.f, 5.f, 20.f, 40.f, 100.f, 200.f, 400.f, 1000.f,
            2000.f, 4000.f, 10000.f, 20000.f, 40000.f, 100000.f, 200000.f, 400000.f,
            1000000.f};
	
	public GraphXY(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTitle("Graf XY");
		display_x_tick_label=false;
		path=new Path();
	}
	public GraphXY(Context context) {
        this(context, null);
    }
    public GraphXY(Context context, AttributeSet attrs) {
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
    		if(xmax_force!=Double.MAX_VALUE) xmax=xmax_force;
    		else xmax=data.getXmax();
    		if(xmin_force!=Double.MIN_VALUE) xmin=xmin_force;
    		else xmin=data.getXmin();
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
        	// Example: X data from 0 to 50 becomes -5 to 55.
        	lim=Math.abs((xmax-xmin)/10.0);
        	xmin=xmin-lim;
        	xmax=xmax+lim;
        	if(ymin_important!=Float.MIN_VALUE)
        	{
        		ymin=ymin_important;
        	}
    	}
    	else
    	{
    		xmin=-1.0;
    		xmax=1.0;
    		ymin=-1.0;
    		ymax=1.0;
    	}
    	setGraphLimits();
    	if(zoom_0==0.0) zoom_0=getXinterval()*getYinterval();
	}
	@Override
	protected void onDraw(Canvas canvas) {
		int sets,k;
    	int n;
		// Získání limitů
		if(first_state) getLimits();
		super.onDraw(canvas);
		paint.setStrokeWidth(0.f);
		// DATA sady
		// Vektor pro MoveTo a LineTo (začátek a konec čáry pro každý set)
		if(data!=null)
		{
			n=data.getNumberOfRows(0);
			sets=data.getNumberOfSets();
		}
		else
		{
			n=0;
			// sets is 1 here, but n of 0 makes the inner i<n test fail first, so the null data is
			// never read.
			sets=1;
		}
		float rozsah=(float) (ymax-ymin);
		if(rozsah>0.1)
		{
			for(k=0;k<y_rozsahy.length;k++)
			{
				if(rozsah<y_rozsahy[k])
				{
					break;
				}
			}
			if(k==y_rozsahy.length) k--;
			// This uses the same table as the line chart, but a span of 0.1 or less uses
			// span/1.2/4, so 0.06 gives 0.0125.
			setTickY(y_rozsahy[k]/20.f);
		}
		else setTickY(rozsah/1.2/4.);
		
		// OSA Y
		double start_y=getStartY();
		paint.setColor(GraphStyle.text[graph_style]);
		if(xmin<0&&xmax>0)
		{// kresli Y na nule X
			canvas.drawLine(transform.getX(0.0),y0/2,transform.getX(0.0),transform.getY((float)start_y), paint);
		} 
		else
		{// kresli Y vlevo
			canvas.drawLine(x0,y0/2,x0,transform.getY((float)start_y), paint);
		}
		if(ymin<0&&ymax>0)
		{
			canvas.drawLine(x0/2, transform.getY(0.0), x0+getWidthGraph(),transform.getY(0.0), paint);
		}
		else
		{//posunuti X-osy na minimum Y
			canvas.drawLine(x0/2, transform.getY((float)start_y), x0+getWidthGraph(),transform.getY((float)start_y), paint);
		}
		/**
		 * pro uzavreni cary: podminka celkove visible, nezavisle na horizontalne
		 */
		double lim_y=getYinterval()/10.0;
		// Converts a tenth of the Y interval into pixels, since getY(0)-getY(lim) equals y_scale
		// times lim; points further than that beyond the top or bottom break the line.
		lim_y=transform.getY(0.0)-transform.getY(lim_y);
		path.reset();
		paint.setStrokeWidth(2.f);
		for(int s=0;s<sets;s++)
		{
			paint.setColor(GraphStyle.colors[graph_style][s%GraphStyle.NUM_GRAPH_COLORS]);
			path.reset();
			boolean start_x=true;
			// Rows run up to the smaller of the row count of set 0 and the row count of this set.
			for(int i=0;i<n&&i<data.getNumberOfRows(s);i++)
			{
				double xminx = data.getXvalue(i);
				double y=data.getValue(s,i);
				double lim_x1=xminx;
				double lim_x2=xminx;
				// A point is kept when its next X is right of the left edge and its previous X is
				// left of the right edge; at either end its own X stands in for the missing
				// neighbour.
				if(i<n-1) lim_x1=data.getXvalue(i+1);
				if(i>0)  lim_x2=data.getXvalue(i-1);
				if(transform.getX(lim_x1)>0.0&&transform.getX(lim_x2)<getWidth())
				{//viditelne
					double y_transf=transform.getY(y);
					if(y_transf<-lim_y||y_transf>getHeight()+lim_y)
					{
						// An out-of-range point flushes the segment collected so far, so the line
						// never passes through it and the next in-range point starts a new
						// segment.
						if(!start_x)
						{
							canvas.drawPath(path, paint);
							path.reset();
							start_x=true;
						}
					}
					else
					{
						if(start_x)
						{
							path.moveTo(transform.getX(xminx), (float)y_transf);
							start_x=false;
						}
						else path.lineTo(transform.getX(xminx), (float)y_transf);
						if(getDisplayMarkers()) displayMarker(canvas, xminx, y, s);
					}
				}
			}
			// Draws the last open segment of the set; markers were placed only for in-range
			// points.
			canvas.drawPath(path, paint);
		}
		paint.setStrokeWidth(0.f);
		if(data!=null)
		{
			drawGridY(canvas);
			drawGridX(canvas,GRAPH_XY);
			drawYAxis(canvas);
			drawXAxis(canvas,GRAPH_XY);
		}
		if(display_legend==LEGEND_ON) drawLegend(canvas);
	}
}
