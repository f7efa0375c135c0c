package info.jaltadex.graphlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * This class draws barplot.  It has multiple data sets and each data set is drawn to separate color
 * Data can be inputed as double and output is scaled to maximum value
 */
public class GraphBar extends BaseGraph 
{
	public GraphBar(Context context, AttributeSet attrs, int defStyle) 
	{
		super(context, attrs, defStyle);

		setTitle("Graf BAR");
		display_x_tick_label = true;
		// onDraw draws the legend only when this equals LEGEND_ON.
		display_legend = LEGEND_ON;
	}
	
	public GraphBar(Context context, AttributeSet attrs) 
	{
		this(context, attrs, 0);
	}
	
    public GraphBar(Context context) 
    {
        this(context,null,0);
    }

    
    /** calculates plot range */
	private void getLimits(){
		// ymin starts at 0 and only decreases, so the bar baseline at 0 always stays in range.
		if(data!=null){
			xmin=0;
			xmax=data.getNumberOfRows(0);
			ymin=0;
			ymax=data.getSetMax();
			data.setActiveSet(0);
			int sets=data.getNumberOfSets();
			for(int s=0; s<sets; s++){
				data.setActiveSet(s);
				if(data.getNumberOfRows(s)>xmax)
					xmax=data.getNumberOfRows(s);
				if(data.getSetMin()<ymin)
					ymin=data.getSetMin();
				if(data.getSetMax()>ymax)
					ymax=data.getSetMax();
			}

			// Adds a tenth of the range as headroom; for example ymin 0 and ymax 50 gives ymax 55.
			double step=Math.abs((ymax-ymin))/10;
			ymax=ymax+step;
		}else{
			xmin=1;
			xmax=3;
			ymin=0;
			ymax=3;
		}

		setGraphLimits();
		// The initial X interval times Y interval is recorded only while zoom_0 is still 0.
		if(zoom_0==0)
			zoom_0=getXinterval()*getYinterval();
	}


	
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		// Compute limits from data when first called
		if(first_state==true){
			getLimits();
		}

		super.onDraw(canvas);
		
		paint.setStrokeWidth(0);
		int n=0;
		int sets=1;
		
		// check if data is assigned
		if(data!=null)
		{
			n=data.getNumberOfRows(0);
			sets=data.getNumberOfSets();
		}
		
		paint.setColor(GraphStyle.text[graph_style]);
		

		// Draw Y axis
		if(xmin<0 && xmax > 0)
			canvas.drawLine(transform.getX(0), y0/2, transform.getX(0), y0+getHeightGraph(), paint);
		else
			canvas.drawLine(x0, y0/2, x0, y0+getHeightGraph(), paint);
		
		// Draw X axis
		if(ymin<0 && ymax>0)
	        canvas.drawLine(x0/2, transform.getY(0), x0+getWidthGraph(), transform.getY(0), paint);
		else
			canvas.drawLine(x0/2, y0+getHeightGraph(), x0+getWidthGraph(), y0+getHeightGraph(), paint);
		
		paint.setStyle(Paint.Style.STROKE);
		
		//shift of ticks	    
		paint.setStrokeWidth(0);
		setTickY(0);

		// Draw Grid and axis
		if(data!=null)
		{
			drawGridY(canvas);
			drawYAxis(canvas);
		}
		
		// Set maximal width of line
		paint.setStrokeWidth(2);
		
		// Set style
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setStrokeWidth(0);
		
		// Draw bars. Every data set has separate color and they are drawn after each other
		for(int s=0;s<sets;s++){
			// Colors repeat every 5 sets.
			paint.setColor(GraphStyle.colors[graph_style][s%GraphStyle.NUM_GRAPH_COLORS]);
			if(data!=null) n=data.getNumberOfRows(s);
		    for (int i = 0; i < n; i++) 
		    {
		    	// For each X value   
		    	double v=data.getValue(s,i);
		    	// For example, with 2 sets, offst is 0.1 and bars fill 0.8 of a slot. Set 0 spans
		    	// i+0.1..i+0.5 and set 1 spans i+0.5..i+0.9.
		    	float offst=0.2f/sets; // temporary add offset in % from width
		    	float xs1=i+(s*1.0f)/sets*(1-2*offst);
		    	float xs2=i+((s+1.0f)/sets)*(1-2*offst);
		    	// Bars lying wholly left of or right of the view are skipped.
		    	if(transform.getX(xs2)<0 || transform.getX(xs1)>getWidth())
		    		continue;
		    	
		    	// draw bar
		    	if (v > 0) 
		        {
		    		canvas.drawRect(transform.getX(xs1+offst), transform.getY(v), transform.getX(xs2+offst), transform.getY(0), paint);
		        }
		        else
					canvas.drawRect(transform.getX(xs1+offst), transform.getY(0), transform.getX(xs2+offst), transform.getY(v), paint);
		    }
		}

		// Draw axis and labels
		if(data!=null)
		{
			drawGridX(canvas, GRAPH_BAR);
			drawXAxis(canvas, GRAPH_BAR);
		}
		
		// Draw legend
		if(display_legend==LEGEND_ON){
			drawLegend(canvas);
		}

	}


}
