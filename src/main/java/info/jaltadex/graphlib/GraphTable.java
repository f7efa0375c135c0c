/*
 * Shows the data as a text table instead of a plot: a first column of X values or X tick labels,
 * then one column per set with values from getValueStr(i, j, 2). onMeasure fixes the text size and
 * derives the row height and view height from the row count; with no X data it assumes 10 rows and
 * adds four placeholder sets if there are none. onDraw fills the background, computes column edges
 * from header widths, then draws the header, cells and grid lines; with null data it draws a cross
 * instead.
 */
package info.jaltadex.graphlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * Table.
 */
public class GraphTable extends BaseGraph {
	private float cell_text_size;
	private float row_size;
	private int number_rows;
	
	private Paint paint_table,paint_table_header;
	private String x_col_label;
	
	public GraphTable(Context context) {
		this(context, null);
	}
		
	public GraphTable(Context context, AttributeSet attrs) {
    	this(context,attrs,0);
    }
	
	public GraphTable(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTitle("Graf Table");
		display_x_tick_label=false;
		paint_table=new Paint();
		paint_table_header=new Paint();
		display_legend=LEGEND_OFF;
        x_col_label="x";
        data=new DataTable();
	}
	@Override
	protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
	    super.onMeasure(widthMeasureSpec,heightMeasureSpec);
	    int w=View.MeasureSpec.getSize(widthMeasureSpec);
	    int h=View.MeasureSpec.getSize(heightMeasureSpec);
	    // With textSize 20 the cell text is 16 and a row is 22.4; for 10 rows the height is
	    // (int)(12*22.4)+20 = 288, since two extra rows are added to the data rows.
	    textSize=20;
	    cell_text_size=0.8f*textSize;
	    row_size=1.4f*cell_text_size;
	    if(data.getXSize()>0)	number_rows=data.getNumberOfRows(0);
	    else 
	    {//minimum
	    	number_rows=10;
	    	if(data.getNumberOfSets()==0)
	    	{
				// The spaces in these placeholder labels widen their columns, because column width
				// comes from the header label alone.
				data.addDataSet("   y1   ");
				data.addDataSet("   y2   ");
				data.addDataSet("   y3   ");
				data.addDataSet("   y4   ");
	    	}
	    }
	    h=(int)((number_rows+2)*row_size)+textSize;
	    setMeasuredDimension(w,h);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int i,n,j;
		int cell_margin;
		paint_table.setStrokeWidth(0.f);
		paint_table.setColor(GraphStyle.shadow[graph_style]);
		paint_table_header.setStrokeWidth(0.f);
		paint_table_header.setColor(GraphStyle.text[graph_style]);
		paint_table_header.setTypeface(Typeface.DEFAULT_BOLD);
		paint_table_header.setTextSize(cell_text_size);
		paint_table_header.setColor(GraphStyle.colors[graph_style][0]);
		paint.setColor(GraphStyle.background[graph_style]);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(0.f, 0.f, getWidth(), getHeight(), paint);
		super.onDraw(canvas);
		paint.setStrokeWidth(0.f);
		paint.setStyle(Paint.Style.STROKE);
		// The text size must be set here, before get_width_first_col measures text with this
		// paint.
		paint.setTextSize(cell_text_size);
		paint.setColor(GraphStyle.text_invert[graph_style]);
		if(data!=null) 
		{
			number_rows=data.getNumberOfRows(0);
			// This matches onMeasure, which reserves 10 rows when there are no X values.
			if(data.getXSize()==0)	number_rows=10;
			cell_margin=12/2;
			float y_row=this.y0+row_size;
			n=data.getNumberOfSets();
			int margin=12;
			//Find length
			float x_col_label_len=get_width_first_col(x_col_label);
			x_col_label_len=x_col_label_len+margin;
			
			//X label
			canvas.drawText(x_col_label, 24, y_row-cell_margin, paint_table_header);
			canvas.drawLine(18, this.y0, 18, this.y0+(number_rows+1)*row_size, paint_table);
			String x_lab;
			for(i=0;i<number_rows;i++)
			{
				if(display_x_tick_label) x_lab=data.getXtickValue(i);
				else x_lab=data.getXvalueStr(i);
				canvas.drawText(x_lab, 24, row_size*(i+1)+y_row-cell_margin, paint);
			}
			String setname;
			// Entry i is the left text edge of set column i, and entry n is the right border.
			// Example: the widest X text of 30 gives x_col_label_len 42 and entry 0 of 54; a set
			// label 40 wide puts the next edge at 106.
			float[] title_widths=new float[n+1];
			title_widths[0]=margin+x_col_label_len;
			for(i=0;i<n;i++)
			{
				data.setActiveSet(i);
				setname=data.getSetLabel();
				title_widths[i+1]=title_widths[i]+paint_table_header.measureText(setname)+margin;
			}
			canvas.drawLine(18, this.y0, title_widths[n]+cell_margin, this.y0, paint_table);
			for(i=0;i<n;i++)
			{
				data.setActiveSet(i);
				setname=data.getSetLabel();
				canvas.drawText(setname, margin+title_widths[i], y_row-cell_margin, paint_table_header);
				canvas.drawLine(cell_margin+title_widths[i], this.y0, cell_margin+title_widths[i], this.y0+(number_rows+1)*row_size, paint_table);
				for(j=0;j<number_rows;j++)
				{
					// Row lines span the whole table, so they are drawn only while handling the
					// first set.
					if(i==0) canvas.drawLine(18, y_row+row_size*j, title_widths[n]+cell_margin, y_row+row_size*j, paint_table);
					String v=data.getValueStr(i, j, 2);
					canvas.drawText(v, margin+title_widths[i], row_size*(j+1)+y_row-cell_margin, paint);
				}
					
			}
			
			canvas.drawLine(18, y_row+row_size*number_rows, title_widths[n]+cell_margin, y_row+row_size*number_rows, paint_table);
			canvas.drawLine(cell_margin+title_widths[n], this.y0, cell_margin+title_widths[n], this.y0+(number_rows+1)*row_size, paint_table);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(0.f);
		}
		else
		{
			paint_table.setColor(GraphStyle.shadow[graph_style]);
			canvas.drawLine(0.f, 0.f, getWidth(), getHeight(), paint_table);
			canvas.drawLine(getWidth(), 0.f, 0.f, getHeight(), paint_table);
		}
	}
	
	/**
	 * Returns the widest text width among the X header and the X entries for the rows of set 0,
	 * measured with the shared paint; the caller adds the margin.
	 */
	private float get_width_first_col(String x_col_label) {
		int i,nr;
		String x_lab;
		float xlab_len;
		float x_label_len=paint.measureText(x_col_label);
		nr=data.getNumberOfRows(0);
		for(i=0;i<nr;i++)
		{
			if(display_x_tick_label) x_lab=data.getXtickValue(i);
			else x_lab=String.valueOf(data.getXvalue(i));
			xlab_len=paint.measureText(x_lab);
			if(xlab_len>x_label_len) x_label_len=xlab_len;
		}
		return x_label_len;
	}
	public void setXvaluesTitle(String title)
	{
		x_col_label=title;
	}
	
}
