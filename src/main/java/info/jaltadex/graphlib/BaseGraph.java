/*
 * A custom Android View that holds the shared state for plotting a DataTable: visible data limits
 * (xmin..xmax, ymin..ymax), a GraphTransform that maps data coordinates to pixels, one shared
 * Paint and a colour-style index. onSizeChanged sets the pixel margins and an initial transform,
 * and setGraphLimits must be called after any change to the limits so the transform follows them.
 * One-finger drags pan by shifting the limits, pinches go through ScaleListener to zoom(), and a
 * third finger calls zoomReset. onDraw paints only the background and title. The protected helpers
 * draw grid, axis labels, legend and markers through the same paint and transform, and the grid
 * and Y-axis helpers read grid_step_y, so setTickY has to run before them.
 */
package info.jaltadex.graphlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class BaseGraph extends View  {
	/**
	 * Values stored in display_legend by displayLegend; setLegendPosition accepts the six position
	 * codes and turns any other value into LEGEND_TOP_LEFT.
	 */
	public static final int LEGEND_ON = 21;
	public static final int LEGEND_OFF = 22;
	public static final int LEGEND_TOP_LEFT = 31;
	public static final int LEGEND_TOP_RIGHT = 33;
	public static final int LEGEND_MIDDLE_LEFT = 41;
	public static final int LEGEND_MIDDLE_RIGHT = 43;
	public static final int LEGEND_BOTTOM_LEFT = 51;
	public static final int LEGEND_BOTTOM_RIGHT = 53;

	/**
	 * The XAXIS_DISPLAY modes are read by setXaxisDisplayMode; the GRAPH_ codes are the type
	 * argument of drawGridX and drawXAxis.
	 */
	public static final int XAXIS_DISPLAY_NUM = 0;
	public static final int XAXIS_DISPLAY_STR = 1;
	public static final int GRAPH_LINEAR = 1;
	public static final int GRAPH_XY = 2;
	public static final int GRAPH_BAR = 3;
	public static final int GRAPH_PIE = 4;

	private String label_graph;
	private String label_xaxis;

	private String label_yaxis;
	protected Paint paint;

	/**
	 * Spacing in data units between horizontal grid lines and Y labels, set by setTickY. It must
	 * be positive or the loops in drawGridY, drawYAxis and getStartY never advance.
	 */
	protected double grid_step_y;
	/**
	 * Pixel margins set in onSizeChanged; the plot area is inset by x0 on the left and right and
	 * by y0 on the top and bottom.
	 */
	protected float x0;
	protected float y0;

	protected GraphTransform transform;
	public DataTable data;
	/**
	 * The visible data range. Panning and zooming change it, and setGraphLimits copies it into the
	 * transform.
	 */
	protected double xmin;	protected double xmax;
	protected double ymin;
	protected double ymax;
	protected int graph_style;
	/**
	 * True at construction and after zoomReset, cleared at the end of every onDraw.
	 */
	protected boolean first_state = true;
	protected boolean display_x_tick_label;
	protected int display_legend;
	private boolean display_markers;
	private int legend_position;
	private double x_label_rotate;
	/**
	 * Float.MIN_VALUE, the smallest positive float, marks "not set"; resetYmin restores it.
	 */
	protected float ymin_important;
	/**
	 * zoomReset puts these back to Double.MIN_VALUE (smallest positive double) and
	 * Double.MAX_VALUE.
	 */
	public double xmin_force;
	public double xmax_force;
	private int x_axis_format;
	private int xaxis_num_values;
	protected int textSize;
	/**
	 * Offset in data units between the finger's current data position and the pan anchor, computed
	 * on each single-finger move.
	 */
	protected double x_translate;
	protected double y_translate;
	/**
	 * Data coordinates that were under the tracked finger when the pan anchor was last set.
	 */
	private double x_translate_start;
	private double y_translate_start;
	/**
	 * Reference area that zoom() divides by the new window area. addDataTable sets it to 0, and
	 * while it stays 0 the ratio is 0, so any step with negative a+b is refused.
	 */
	protected double zoom_0 = 0;

	private float mLastTouchX;
	private float mLastTouchY;
	
	private float firstTouchX;
    private float firstTouchY;
	
	/**
	 * Id, not index, of the pointer that drives panning; an index is looked up from it on each
	 * event.
	 */
	private int pointer1;

	private float width;

	private float height;
	private ScaleGestureDetector mScaleDetector	;

	public BaseGraph(Context context) {
		this(context, null, 0);
	}

	public BaseGraph(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The two shorter constructors delegate here. The paint keeps whatever colour, style and text
	 * size the last drawing method left on it, so each drawing method sets what it needs first.
	 */
	public BaseGraph(Context context, AttributeSet attrs, int defStyle){
		super(context, attrs, defStyle);

		paint = new Paint();
		paint.setAntiAlias(true);

		label_graph = "graf";
		label_xaxis = "x [-]";
		label_yaxis = "y [-]";

		transform = new GraphTransform();
		graph_style = 0;
		display_x_tick_label = false;
		display_legend = LEGEND_ON;
		display_markers = true;
		legend_position = LEGEND_TOP_LEFT;
		x_label_rotate = 0.0;
		ymin_important = Float.MIN_VALUE;
		xmin_force = Double.MIN_VALUE; 
		xmax_force = Double.MAX_VALUE; 
		x_axis_format  = 2;
		xaxis_num_values = 20;
		x_translate = 0.0;
		y_translate = 0.0;
		x_translate_start = 0.0;
		y_translate_start = 0.0;
		// The detector is fed from onTouchEvent and reports pinches to ScaleListener.
		mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
	}
	
	/**
	 * Takes the full size offered by each spec, whatever its mode.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h = MeasureSpec.getSize(heightMeasureSpec);

		setMeasuredDimension(w,h);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;

		// With these margins, textSize is (int)(40*2/3) = 26 px, and the plot area is w-100 by
		// h-80 px.
		x0 = 50;
		y0 = 40;
		textSize = (int)(y0*2.0 / 3.0);
		transform.setSize(w-2*x0, h-2*y0);
		// Arguments are in the same order setGraphLimits passes them (xmin, ymin, xmax, ymax), so
		// the first box spans x 5..10 and y -10..40 until limits are set.
		transform.setDimesions(5, -10, 10, 5+35);
		transform.setZero(x0, y0);
		transform.setScale();
	}

	/**
	 * Always returns true so the view keeps receiving the rest of the gesture. The scale detector
	 * sees every event before the pan logic.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		// Let the ScaleGestureDetector inspect all events.
		mScaleDetector.onTouchEvent(e);
		int pointerIndex1;

		final int action = MotionEventCompat.getActionMasked(e);

		int pointerCount = e.getPointerCount();
		switch (action) {
		case MotionEvent.ACTION_DOWN: {
			
			// Remember where we started (for dragging)
			pointer1 = e.getPointerId(0);
			pointerIndex1 = e.findPointerIndex(pointer1);
			firstTouchX = MotionEventCompat.getX(e,pointerIndex1);
			firstTouchY = MotionEventCompat.getY(e, pointerIndex1);
			
			mLastTouchX = firstTouchX;
			mLastTouchY = firstTouchY;
			
			// The anchor is stored in data coordinates, so the later subtraction in ACTION_MOVE
			// gives a data-unit shift.
			if(pointerCount == 1 ){
				x_translate_start = transform.getRealX(firstTouchX);
				y_translate_start = transform.getRealY(firstTouchY);
			}

			break;
		}

		case MotionEvent.ACTION_MOVE: {

			pointerIndex1 = e.findPointerIndex(pointer1);
			// Calculate the distance moved
			float x1 = MotionEventCompat.getX(e, pointerIndex1);
			float y1 = MotionEventCompat.getY(e, pointerIndex1);

			mLastTouchX = x1;
			mLastTouchY = y1;

			if(pointerCount == 1 ){
				// Shifting the limits by this difference puts the anchor point from ACTION_DOWN
				// back under the finger. The next move then measures only new motion; a lifted
				// finger sets the anchor again (ACTION_POINTER_UP).
				x_translate = transform.getRealX(mLastTouchX) - x_translate_start;
				y_translate = transform.getRealY(mLastTouchY) - y_translate_start;
				// Example: anchor at x = 3.0, finger now over x = 4.0 gives x_translate 1.0, and
				// limits 0..10 become -1..9, which brings 3.0 back under the finger.
				xmin = xmin - x_translate;
				xmax = xmax - x_translate;
				ymin = ymin - y_translate;
				ymax = ymax - y_translate;
				setGraphLimits();
				invalidate();
			}
			break;
		}

		case MotionEvent.ACTION_POINTER_DOWN : {

			// zoomReset clears flags and translations and redraws; it does not itself change
			// xmin..ymax.
			if(pointerCount == 3 ){
				zoomReset();

			}
			break;
		}

		case MotionEvent.ACTION_POINTER_UP: {

			// The index of the pointer leaving is packed into the action bits, not returned by
			// getActionMasked.
			final int pointerIndex = (e.getAction() &
					MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
			final int pointerId = e.getPointerId(pointerIndex);

			// When the tracked finger lifts, the other finger is taken as index 1 if the lifted
			// one was 0, otherwise index 0.
			if (pointerId == pointer1) {
				// This was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				mLastTouchX = e.getX(newPointerIndex);
				mLastTouchY = e.getY(newPointerIndex);
				pointer1 = e.getPointerId(newPointerIndex);
			}
			// The pan goes on from where the tracked finger is now, in the limits a pinch left.
			x_translate_start = transform.getRealX(e.getX(e.findPointerIndex(pointer1)));
			y_translate_start = transform.getRealY(e.getY(e.findPointerIndex(pointer1)));
			break;
		}


		}       
		return true;
	}

	/**
	 * Rebuilds the transform from the current view size and limits. Call it after changing
	 * xmin..ymax and before the next draw.
	 */
	public void setGraphLimits(){
		transform.setSize(width-2*x0, height-2*y0);
		transform.setDimesions(xmin, ymin, xmax, ymax);
		transform.setScale();
	}

	protected float getWidthGraph() {
		return transform.getWidth();
	}

	protected float getHeightGraph() {
		return transform.getHeight();
	}

	/**
	 * A null table keeps the current data but still requests a redraw; a new table also clears
	 * zoom_0.
	 */
	public void addDataTable(DataTable dt){
		if(dt != null){
			data = dt;		
			zoom_0 = 0;
		}
		invalidate();
	}

	protected double getXMin() {
		return transform.getXmin();
	}

	protected double getYMin() {
		return transform.getYmin();
	}

	/**
	 * The title is centred horizontally with its baseline at textSize*1.1, about 28.6 px for the
	 * default 26.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// draw background
		paint.setColor(GraphStyle.background[graph_style]);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0, 0, width, height, paint);

		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(GraphStyle.text[graph_style]);

		paint.setTextSize(textSize);
		float dlzka = paint.measureText(label_graph);
		float y = textSize * 1.1f;
		//Nadpis
		canvas.drawText(label_graph, (getWidth() / 2 - dlzka / 2), y, paint);
		first_state = false;
	}

	/**
	 * Lays entries out two per column: after an even index the next entry goes one 20 px row down,
	 * and after an odd index it starts a new column back at the top row, moved by nleg to the
	 * right for LEFT positions and to the left for RIGHT ones. The RIGHT positions read
	 * transform.getX(xmax), so the transform must already match the limits.
	 */
	protected void drawLegend(Canvas canvas){
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(0);
		int size = 20;
		// Vypisanie legendy
		paint.setTextSize(size);
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		int nleg = 0;
		float xl = 0;
		float yl = 0;
		int i;  
		// With no data, only the paint's style and colour are reset.
		if(data != null){

			int n = data.getNumberOfSets();

            // Find size of legend's text
			for(i=0;i<n;i++){
				data.setActiveSet(i);
				String leg = data.getSetLabel(i);
				nleg = Math.max(nleg, (int)paint.measureText(leg));
			}
			// Example: a longest label of 60 px and "ABC" measuring 30 px give nleg = 90; for a
			// LEFT position with n = 3, the backdrop is (3/2+1)*90 = 180 px wide.
			nleg = nleg + (int) paint.measureText("ABC");
			RectF l_rec = new RectF();
			if(legend_position == LEGEND_TOP_LEFT){
				xl = x0; yl = y0 + size; 
				l_rec.set(xl, yl-size, xl + (n/2 + 1)  * nleg, yl + 40);
			}
			if(legend_position == LEGEND_TOP_RIGHT){
				xl = transform.getX(xmax)-nleg/2; yl = y0 + size;
				nleg = (int) (nleg*1.1);
				l_rec.set(xl - (n/2 * nleg)  - size, yl-size, xl + nleg, yl + 40);
			}	
			if(legend_position == LEGEND_MIDDLE_LEFT){
				xl = x0; yl = transform.getY(0.5*(ymin+ymax)) - size;
				l_rec.set(xl, yl-size, xl + (n/2 + 1)  * nleg, yl + 40);
			}
			if(legend_position == LEGEND_MIDDLE_RIGHT){
				xl = transform.getX(xmax)-nleg/2; yl = transform.getY((ymin+ymax)/2) - size;
				nleg = (int) (nleg*1.1);
				l_rec.set(xl - (n/2 * nleg)  - size, yl-size, xl + nleg, yl + 40);
			}

			if(legend_position == LEGEND_BOTTOM_LEFT){
				xl = x0; yl = transform.getY(ymin) - size;
				l_rec.set(xl, yl-size, xl + (n/2 + 1)  * nleg, yl + 40);
			}
			if(legend_position == LEGEND_BOTTOM_RIGHT){
				xl = transform.getX(xmax)-nleg/2; yl = transform.getY(ymin) - size;
				nleg = (int) (nleg*1.1);
				l_rec.set(xl - (n/2 * nleg)  - size, yl-size, xl + nleg, yl + 40);
			}

			paint.setColor(GraphStyle.glass[graph_style]);
			canvas.drawRect(l_rec, paint);  	  
			for(i=0;i<n;i++){
				data.setActiveSet(i);
				String leg = data.getSetLabel(i);
				// Colours repeat every NUM_GRAPH_COLORS sets.
				paint.setColor(GraphStyle.colors[graph_style][i%GraphStyle.NUM_GRAPH_COLORS]);
				canvas.drawText(leg, xl, yl, paint);
				canvas.drawLine(xl, yl + 1, xl + (paint.measureText(leg)), yl + 1, paint);
				if(legend_position == LEGEND_TOP_LEFT){
					if(i%2 == 0) 
						yl = yl + size;
					else{
						yl = y0+size; xl = xl + nleg;
					}}
				if(legend_position == LEGEND_TOP_RIGHT){
					if(i%2 == 0) 
						yl = yl + size;
					else{
						yl = y0+size; xl = xl - nleg;
					}}
				if(legend_position == LEGEND_MIDDLE_LEFT){
					if(i%2 == 0) 
						yl = yl + size;
					else{
						yl = transform.getY(0.5*(ymin+ymax)) - size; xl = xl + nleg;
					}}
				if(legend_position == LEGEND_MIDDLE_RIGHT){
					if(i%2 == 0) 
						yl = yl + size;
					else{
						yl = transform.getY(0.5*(ymin+ymax)) - size; xl = xl - nleg;
					}}

				if(legend_position == LEGEND_BOTTOM_LEFT){
					if(i%2 == 0) 
						yl = yl + size;
					else{
						yl = transform.getY(ymin) - size; xl = xl + nleg;
					}}
				if(legend_position == LEGEND_BOTTOM_RIGHT){
					if(i%2 == 0) 
						yl = yl + size;
					else{
						yl = transform.getY(ymin) - size; xl = xl - nleg;
					}}
			}
		}
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(GraphStyle.foreground[graph_style]);
	}

	/**
	 * A step of 0 picks a step from ymax-ymin; any other value is used as given.
	 */
	protected void setTickY(double step){
		if(step==0){
			// The cast applies to the range before the division by 10, so this is integer
			// division. A range of 37.4 gives 3, any range below 10 gives 0 and then 0.5, and a
			// range below 1 gives 0.05.
			grid_step_y =(int)(ymax-ymin)/10;
			if(grid_step_y < 1){
				grid_step_y = 0.5;
			}
			if((ymax-ymin) < 1){
				grid_step_y = 0.05;
			}
		}else{
			grid_step_y = step;
		}
	}

	/**
	 * Draws dashed lines from getStartY up to ymax inclusive. The path effect is cleared
	 * afterwards so later strokes are solid.
	 */
	protected void drawGridY(Canvas canvas){
		double start1 = getStartY();
		paint.setColor(GraphStyle.foreground[graph_style]);
		paint.setStrokeWidth(0);
		paint.setPathEffect(new DashPathEffect(new float[] {16, 16}, 0));
		for(double y = start1; y<= ymax; y=y+grid_step_y){
			canvas.drawLine(x0, transform.getY(y), x0+getWidthGraph(), transform.getY(y), paint);
		}
		paint.setPathEffect(null);
	}

	/**
	 * Needs data to be non-null. For GRAPH_XY it draws lines at the x values of rows with xmin <=
	 * x < xmax whose row index is a multiple of the thinning step; other types draw at integer
	 * positions xstart..xstop. The thinning step is n/10+1 for GRAPH_LINEAR (25 visible rows gives
	 * every 3rd), n/xaxis_num_values+1 for XY, and 1 otherwise.
	 */
	protected void drawGridX(Canvas canvas, int type){
		paint.setColor(GraphStyle.foreground[graph_style]);
		paint.setStrokeWidth(0);
		int zobraz_kazde = 1;
		int step = 1;
		int n0 = data.getXSize(); // Get number of data for x-values
		int n = getXSize_currentView();
		paint.setPathEffect(new DashPathEffect(new float[] {16, 16}, 4));

		if(type == GRAPH_LINEAR){
			zobraz_kazde = n/10 + 1;
		}

		if(type == GRAPH_XY){
			zobraz_kazde = n/xaxis_num_values + 1;
			int xstart;
			// Both scans stop at the first row that fails the test, so they assume x values
			// ascending. xstart is the first row with x >= xmin, and xstop the first row after it
			// with x >= xmax.
			for(xstart=0; xstart<n0 && data.getXvalue(xstart)<xmin; xstart++){;}
			int xstop;
			for(xstop=xstart; xstop<n0 && data.getXvalue(xstop)<xmax; xstop++){;}
			for(int ix=xstart; ix<xstop; ix++){
				if((ix % zobraz_kazde) == 0)
					drawGridXCiaraXY(canvas,ix);
			}
		}else{
			int xstart;
			for(xstart=0; xstart<n0 && data.getXvalue(xstart)<xmin; xstart++){;}
			int xstop;
			for(xstop=xstart; xstop<n0 && data.getXvalue(xstop)<xmax; xstop++){;}

			double xi = 0;
			for(double x=xstart; x<=xstop; x=x+step, xi++){
				if((xi % zobraz_kazde) == 0)
					drawGridXCiaraLine(canvas,x);
			}
		}
		paint.setPathEffect(null);
	}

	/**
	 * Counts rows strictly inside (xmin, xmax), so rows sitting exactly on a limit are not
	 * counted.
	 */
	private int getXSize_currentView(){
		int xn = 0;
		int n = data.getXSize();
		for(int i=0; i<n; i++){
			if(data.getXvalue(i) > xmin && data.getXvalue(i)<xmax){
				xn++;
			}
		}
		return xn;
	}

	/**
	 * Vertical line from the top of the plot (ymax) down to 16 px above the view's bottom edge,
	 * where the tick labels sit.
	 */
	private void drawGridXCiaraXY(Canvas canvas,int i){
		double x = data.getXvalue(i);
		canvas.drawLine(transform.getX(x), transform.getY(ymax), transform.getX(x), height-16, paint);	
	}

	private void drawGridXCiaraLine(Canvas canvas,double x){
		canvas.drawLine(transform.getX(x), transform.getY(ymax), transform.getX(x), height-16, paint);	
	}


	/**
	 * Labels go 4 px from the left edge and 8 px below each grid line's y. The axis title is
	 * placed near the top of the view.
	 */
	protected void drawYAxis(Canvas canvas){
		int size = 16;
		paint.setTextSize(size);
		double start1 = getStartY();

		paint.setColor(GraphStyle.text[graph_style]);
		paint.setStrokeWidth(0);
		for(double y = start1; y<= ymax; y=y+grid_step_y){
			// Rounds to two decimals so float steps print cleanly: 0.30000000000000004 becomes
			// round(30.000000000000004)/100 = 0.3.
			double d = Math.round(y*100)/100.0;
			canvas.drawText(String.valueOf(d), 4, transform.getY(y)+8, paint );
		}

		canvas.drawText(label_yaxis, 4, size*1.5f, paint );
	}


	/**
	 * Bar labels are never thinned and are shifted by 0.5 to sit mid-bar. For bars, xstart steps
	 * back one row (if above 0) and xstop steps back one. The axis title goes on the y = 0 line
	 * when 0 lies strictly inside the range, otherwise on the lowest grid line.
	 */
	protected void drawXAxis(Canvas canvas, int type){
		int size = 16;
		paint.setTextSize(size);
		paint.setColor(GraphStyle.text[graph_style]);
		paint.setStrokeWidth(0);
		int n0 = data.getXSize(); // Get number of data for x-values
		int n = getXSize_currentView();
		float posun = 0;
		int zobraz_kazde = 1;
		double alfa = Math.toRadians(Math.abs(x_label_rotate));
		double step = 1;

		if(type == GRAPH_LINEAR){
			zobraz_kazde = n/10 + 1;
		}

		if(type == GRAPH_BAR){
			zobraz_kazde = 1;
			posun = 0.5f;

		}

		if(type == GRAPH_XY){
			zobraz_kazde = n/xaxis_num_values + 1;

			int xstart;
			for(xstart=0; xstart<n0 && data.getXvalue(xstart)<xmin; xstart++){;}
			int xstop;
			for(xstop=xstart; xstop<n0 && data.getXvalue(xstop)<xmax; xstop++){;}
			for(int ix=xstart; ix<xstop; ix++){
				if((ix % zobraz_kazde) == 0)
					drawXAxisValueXY(canvas,ix,alfa);
			}

			// When labels are thinned, row xstop-2, near the right end of the visible rows, is
			// labelled too, since the modulo test may have skipped it.
			if(zobraz_kazde>1){
				drawXAxisValueXY(canvas,xstop-2,alfa);
			}

		}else{
			int xstart;
			for(xstart=0; xstart<n0 && data.getXvalue(xstart)<xmin; xstart++){;}
			int xstop;
			for(xstop=xstart; xstop<n0 && data.getXvalue(xstop)<xmax; xstop++){;}
			if(type == GRAPH_BAR){
				if(xstart>0) xstart--;
				xstop--;
			}
			

			double xi = 0;
			for(double x=xstart; x<=xstop; x=x+step, xi++){
				// GraphLine draws row i at x = i+1, so the tick at x is row x-1's.
				if((xi % zobraz_kazde) == 0)
					drawXAxisValueLine(canvas,type == GRAPH_BAR ? (int)x : (int)x-1,posun+x,alfa);
			}
		}

		float dlzka = paint.measureText(label_xaxis);
		// Bar graphs get no x-axis title.
		if(type != GRAPH_BAR){
		float miny = transform.getY(getStartY());
		if (ymin < 0 && 0 < ymax) 
			miny = transform.getY(0);

		canvas.drawText(label_xaxis, width-1.2f*dlzka, miny-4, paint );
		}
	}

	/**
	 * The label is the row's tick string or its x value formatted by x_axis_format. A rotated
	 * label is turned about its x position at the view's bottom and shifted so its middle stays
	 * near the tick.
	 */
	private void drawXAxisValueXY(Canvas canvas,int n, double alfa){
		String label;
		double x = data.getXvalue(n);
		if(display_x_tick_label){
			label = data.getXtickValue(n);
		}else{
			label = data.getXvalueStr(n,x_axis_format);
		}

		if(x_label_rotate == 0.0){
			canvas.drawText(label, transform.getX(x)-paint.measureText(label)/2, height-8, paint );
		}else{
			canvas.save();
			canvas.rotate((float) x_label_rotate, transform.getX(x), height);
			float posun = paint.measureText(label);
			// Example for 60° and a 40 px label: p_x = 40*0.5/2 = 10 and p_y = 10*0.866 ≈ 8.66,
			// then p_x = 10*0.5 = 5.
			float p_x = (float) Math.abs(posun*Math.cos(alfa)/2);
			float p_y = (float) Math.abs(p_x*Math.sin(alfa));
			p_x = (float) (p_x*Math.cos(alfa));
			canvas.drawText(label, transform.getX(x)-p_x, height - p_y, paint );
			canvas.restore();
		}
	}

	/**
	 * Without tick strings the label is the double itself, so positions print as "3.0", or "3.5"
	 * for bars with their 0.5 shift.
	 */
	private void drawXAxisValueLine(Canvas canvas, int n, double x, double alfa){
		String label;
		if(display_x_tick_label){
			label = data.getXtickValue(n);
		}else{
			label = String.valueOf(x);
		}

		if(x_label_rotate == 0.0){
			canvas.drawText(label, transform.getX(x)-paint.measureText(label)/2, height-8, paint );
		}else{
			canvas.save();
			canvas.rotate((float) x_label_rotate, transform.getX(x), height);
			float posun = paint.measureText(label);
			float p_x = (float) Math.abs(posun*Math.cos(alfa)/2);
			float p_y = (float) Math.abs(p_x*Math.sin(alfa));
			p_x = (float) (p_x*Math.cos(alfa));
			canvas.drawText(label, transform.getX(x)-p_x, height - p_y, paint );
			canvas.restore();
		}
	}

	/**
	 * An unknown mode leaves the setting as it was. GraphBar instances always end with tick
	 * strings whatever mode is passed.
	 */
	public void setXaxisDisplayMode(final int mode){
		if(mode == XAXIS_DISPLAY_NUM){
			display_x_tick_label = false;
		}
		if(mode == XAXIS_DISPLAY_STR){
			display_x_tick_label = true;
		}
		if(this instanceof GraphBar)
			display_x_tick_label = true;
	}

	public void setTickXformat(int f){
		x_axis_format = f;
	}

	public void setStyle(int style){
		graph_style = style;
	}

	public int getStyle(){
		return graph_style;

	}
	/**
	 * Nastavi x-ovu os popisku
	 * @param l - String os popisku 
	 */
	public void setXlabel(String l) {
		label_xaxis = l;
	}

	/**
	 * Nastavi y-ovu os popisku
	 * @param l - String os popisku 
	 */
	public void setYlabel(String l) {
		label_yaxis = l;
	}

	/**
	 * 
	 * @param markers boolean [true / false]
	 */
	public void setDisplayMarkers(boolean markers){
		display_markers = markers;
	}

	/**
	 * Switches the legend on or off.
	 * @param dLegend
	 */
	public void displayLegend(boolean dLegend) {
		if(dLegend){
			display_legend = LEGEND_ON;
		}else{
			display_legend = LEGEND_OFF;
		}
	}


	/**
	 * Only stores and returns the flag; drawing code decides whether to use it.
	 */
	public boolean getDisplayMarkers() {
		return display_markers;
	}

	// Vykresli marker
	protected void displayMarker(Canvas canvas, double x, double y, int typ){
		// Shapes are centred on the data point mapped through the transform, 8 px across. The 1.5
		// stroke width stays on the paint afterwards, and the caller's paint style decides whether
		// circle and square are filled.
		float xx = transform.getX(x);
		float yy = transform.getY(y);

		int pad = 4; // Velkost markera

		paint.setStrokeWidth(1.5f);		
		switch (typ) {
		case 0: canvas.drawCircle(xx, yy, pad ,paint); break; // Kruh
		case 1: canvas.drawRect(xx - pad, yy - pad, xx + pad, yy + pad, paint ); break; // Stvorec
		case 2: canvas.drawLine(xx, yy-pad, xx + pad, yy + pad, paint); // trojuholnik so spicou hore
		canvas.drawLine(xx + pad, yy + pad, xx - pad, yy + pad, paint);
		canvas.drawLine(xx - pad, yy + pad, xx, yy-pad, paint);
		break;
		case 3: canvas.drawLine(xx - pad, yy - pad, xx + pad, yy - pad, paint); // trojuholnik so spicou dole
		canvas.drawLine(xx + pad, yy - pad, xx, yy + pad, paint);
		canvas.drawLine(xx,yy + pad, xx - pad, yy - pad, paint);
		break;
		case 4: canvas.drawLine(xx - pad, yy - pad, xx + pad, yy + pad, paint); //kriz
		canvas.drawLine(xx + pad, yy - pad, xx - pad, yy + pad, paint);
		break;
		default: canvas.drawCircle(xx, yy, pad ,paint); break;

		}


	}
	/**
	 * Invalid codes fall back to top-left rather than keeping the old position.
	 */
	public void setLegendPosition(int lp){
		if(lp == LEGEND_TOP_LEFT || lp == LEGEND_TOP_RIGHT ||
				lp == LEGEND_MIDDLE_LEFT || lp == LEGEND_MIDDLE_RIGHT ||
				lp == LEGEND_BOTTOM_LEFT || lp == LEGEND_BOTTOM_RIGHT
				){
			legend_position = lp;
		}else{
			legend_position = LEGEND_TOP_LEFT;
		}
	}


	/**
	 * For ymin <= 0 it steps down from 0 by grid_step_y until at or below ymin: ymin -7 with step
	 * 3 gives 0, -3, -6, -9, so -9. For ymin > 0 it subtracts fmod: ymin 7 with step 3 gives 7-1 =
	 * 6.
	 */
	protected double getStartY() {
		double sy = 0;
		if(ymin <=0){
			while(ymin<sy){
				sy = sy - grid_step_y;
			}
		}else{
			// fmod returns a remainder in (0, b] when ymin >= step, so an exact multiple such as 6
			// with step 3 leaves 3 and starts at 3.
			sy = ymin - fmod(ymin,grid_step_y);
		}
		return sy;
	}
	/**
	 * Works by repeated subtraction, so it is meant for positive a and b; with a < b it returns a
	 * unchanged.
	 */
	private double fmod(double a, double b){
		if(b>a){
			return a;
		}
		while(a>b){
			a = a - b;
		}
		return a;
	}

	public void setTitle(String title){
		label_graph = title;
	}

	public String getTitle(){
		return label_graph;
	}

	/**
	 * The angle is stored negated and handed to canvas.rotate, which turns clockwise for positive
	 * values, so a positive argument tilts labels counterclockwise. The getter returns the negated
	 * value.
	 */
	public void setXLabelRotate(double angle){
		x_label_rotate = -angle;
	}
	public double getXLabelRotate(){
		return x_label_rotate;
	}

	public void setYmin(float ym){
		ymin_important = ym;
	}

	/**
	 * Narrowed to float, so values beyond float range or precision are not kept exactly.
	 */
	public void setYmin(double ym) {
		ymin_important = (float)ym;
	}
	public void resetYmin(){
		ymin_important = Float.MIN_VALUE;
	}


	/**
	 * x_zoom and y_zoom are percentages of the current width and height trimmed from each side;
	 * negative values widen the window. Example: width 10 and x_zoom 5 give a = 0.5, so 0..10
	 * becomes 0.5..9.5.
	 */
	public void zoom(double x_zoom, double y_zoom){
		double a = x_zoom * (getXinterval()/100);
		double b = y_zoom * (getYinterval()/100);

		double zoom_akt=(Math.abs(xmin-xmax)+2*a ) * (Math.abs(ymin-ymax) + 2*b);
		zoom_akt = zoom_0/zoom_akt;

		double zoom = a+b; 
		// The step is refused when the ratio passes 200 while zooming in, or falls below 1 while
		// zooming out.
		if (((zoom_akt>200)&&(zoom>0))||((zoom_akt<1)&&(zoom<0))) return;

		xmin =  xmin+a; xmax =  xmax-a;
		ymin =  ymin+b; ymax =  ymax-b;
		setGraphLimits();
		invalidate();
	}
	public double getXmin(){
		return xmin;
	}
	public double getYmin(){
		return ymin;
	}
	public double getXmax(){
		return xmax;
	}
	public double getYmax(){
		return ymax;
	}
	public double getXinterval(){
		return Math.abs(xmin-xmax);
	}
	public double getYinterval(){
		return Math.abs(ymin-ymax);
	}

	/**
	 * Only flags and translations are reset here; the limits change only when other code acts on
	 * first_state.
	 */
	public void zoomReset() {
		first_state = true;
		xmin_force  = Double.MIN_VALUE ; 
		xmax_force  = Double.MAX_VALUE ;
		x_translate = 0.0;
		y_translate = 0.0;

		invalidate();

	}

	/**
	 * Converts pinch motion into zoom() calls with per-axis percentages.
	 */
	private class ScaleListener	extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		@Override
		@SuppressLint("NewApi")
		public boolean onScale(ScaleGestureDetector detector) {
			double x_zoom,y_zoom;
			// Per-axis spans exist only from Honeycomb. Each span change is made relative to the
			// current span and capped at interval/50. Example: span 300→330 gives 30/330*100 ≈
			// 9.09, and an interval of 100 caps it at 2.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				double ex = detector.getCurrentSpanX()-detector.getPreviousSpanX();
				double ey = detector.getCurrentSpanY()-detector.getPreviousSpanY();

				double x_zoom_0 = getXinterval()/50;
				double y_zoom_0 = getYinterval()/50;

				x_zoom = ex/detector.getCurrentSpanX()*100;
				y_zoom = ey/detector.getCurrentSpanY()*100;

				if(Math.abs(x_zoom)>x_zoom_0){
					if(ex>0){x_zoom = x_zoom_0;} else {x_zoom = -x_zoom_0;}
				}

				if(Math.abs(y_zoom)>y_zoom_0){
					if(ey>0){y_zoom = y_zoom_0;} else {y_zoom = -y_zoom_0;}
				}

			}else{
				// On older versions every scale event zooms in on both axes by interval/80.
				x_zoom = getXinterval()/80;
				y_zoom = getYinterval()/80;
			}

			zoom(x_zoom,y_zoom);
			return true;
		}

		/**
		 * Returning true lets the detector go on to deliver onScale events for this gesture.
		 */
		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {

		}
	}
}
