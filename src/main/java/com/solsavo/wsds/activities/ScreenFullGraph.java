/*
 * Shows one site display's values as a full-screen line graph, one line per field. The graph data
 * comes either from a "data" extra given at launch, replayed two seconds after creation, or from a
 * server request made after the user picks a from/to period in the options menu. Both routes meet
 * in DownloaderResponse, which checks for the error marker and the login state, then has
 * ParsingThread build a LineGraphView with ParseServerResponse and post it to the AfterParse
 * handler. The handler puts the view into the graph container under a touch-swallowing overlay and
 * hides the progress indicator.
 */
package com.solsavo.wsds.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.GraphDataSet;
import com.solsavo.wsds.structures.GraphPoint;
import com.solsavo.wsds.structures.SiteDisplayObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

// ****************************************************************************************

public class ScreenFullGraph extends ActivityClass
{
	/**
	 * Taken from the launch intent, with the application's working site as fallback, and then
	 * written back as the working site.
	 */
	private String siteId;
	private String siteName;
	/**
	 * Comes from the intent; its Values supply the requested field names and its "name" property
	 * becomes the graph title. If it is null, RequestGraphData and ParseServerResponse fail inside
	 * their own catch blocks.
	 */
	private SiteDisplayObject curDisplay;
	private LineGraphView graphView;

	/**
	 * Period bounds kept as dd-MM-yyyy strings. onCreate replaces these defaults with intent
	 * extras, which may be null; the date dialog then fails on split and its catch logs the error
	 * instead of showing the dialog.
	 */
	private String fromDate = "";
	private String toDate = "";

	/**
	 * Overall axis limits across every series. Each ParseServerResponse call resets them to null
	 * and fills them again, and only the Y pair is used, to set the manual Y bounds.
	 */
	private Double totalMinX;
	private Double totalMaxX;
	private Double totalMinY;
	private Double totalMaxY;

	
	/**
	 * Series colours, chosen by series position modulo the table length, so positions past the end
	 * wrap around to the first entries.
	 */
	private static String[] ColorTable = {"#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#00FFFF", "#FF00FF",
										  "#C0C0C0", "#808080", "#800000", "#808000",
										  "#008000", "#800080", "#008080", "#000080", "#FF7F50", "#FFA07A",
										  "#00FF00", "#006400", "#66CDAA", "#8B008B"};
	
	/**
	 * Holds the last parser created by DownloaderResponse.
	 */
	private ParsingThread  parsingThread;

	// ****************************************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.screen_full_graph);	
		
		// Getting siteId and siteName from intent (launch command)
		this.siteId   = this.getIntent().getStringExtra("siteId");
		this.siteName = this.getIntent().getStringExtra("siteName");
		
		// Get current display from intent(launch command)
		this.curDisplay = (SiteDisplayObject)this.getIntent().getSerializableExtra("display");
		this.fromDate   = this.getIntent().getStringExtra("from_date");
		this.toDate 	= this.getIntent().getStringExtra("to_date");

		
		//In case siteId is missing (invalid intent sending), actually, this should never happen
		if (this.siteId == null)
		{
			this.siteId = ApplicationClass.getWorkingSiteId(false);
		}
		
		if (this.siteName == null)
		{
			this.siteName = ApplicationClass.getWorkingSiteName(false);
		}
		
		// Stores the resolved site in the application statics so other code reading the working
		// site sees this one.
		ApplicationClass.WorkingSiteId   = this.siteId;
		ApplicationClass.WorkingSiteName = this.siteName;
				
		// Sets the title from the "company" extra; any failure there is swallowed.
		this.ManageViews();
				
		// Shown until the AfterParse handler or an error path hides it again.
		General.ShowHideProgress(this, true);
		
		// A preloaded response skips the network. After 2000 ms it is passed to DownloaderResponse
		// with the "graph" tag, just as a downloaded reply would be, and any exception is dropped.
		// Without this extra, no data is requested until the user sets a time period.
		if (this.getIntent().getStringExtra("data") != null)
		{
			this.findViewById(R.id.activity_progress).postDelayed(new Runnable() 
			{
				public void run() 
				{
					try
					{
						ScreenFullGraph.this.DownloaderResponse(ScreenFullGraph.this.getIntent().getStringExtra("data"),"graph");
					} 
					catch (Exception ex)
					{
					}
				}
			}, 2000);
		}
	}

	// ****************************************************************************************
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
		// Item ids are Menu.FIRST and Menu.FIRST + 1, matching the cases in
		// onOptionsItemSelected.
		menu.add(Menu.FIRST, Menu.FIRST , 1, this.getString(R.string.sitedisplaydetails_set_time_period));
		menu.add(Menu.FIRST, Menu.FIRST + 1, 2, this.getString(R.string.sitedisplaydetails_setup_view));
		return super.onCreateOptionsMenu(menu);
    }

	// ****************************************************************************************
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
		switch (item.getItemId())
		{
			case Menu.FIRST:
				try
				{
					LayoutInflater factory = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					final View viewDialogBase = factory.inflate(R.layout.date_picker, null);
					
					// Dates are kept as dd-MM-yyyy
					String[] dateArr = this.fromDate.split("-");
					((DatePicker)viewDialogBase.findViewById(R.id.datepicker_from_picker)).updateDate(Integer.parseInt(dateArr[2]), Integer.parseInt(dateArr[1]) - 1, Integer.parseInt(dateArr[0]));
					
					// DatePicker months are zero-based, so a stored month of 03 becomes picker
					// month 2.
					dateArr = this.toDate.split("-");
					((DatePicker)viewDialogBase.findViewById(R.id.datepicker_to_picker)).updateDate(Integer.parseInt(dateArr[2]), Integer.parseInt(dateArr[1]) - 1, Integer.parseInt(dateArr[0]));
					
					// Not cancelable, so only the OK or Cancel buttons close the dialog.
					AlertDialog alertDialog = new AlertDialog.Builder(this)
					    .setTitle(this.getString(R.string.sitedisplaydetails_set_time_period))
					    .setView(viewDialogBase)
					    .setPositiveButton(this.getString(R.string.answer_ok), new DialogInterface.OnClickListener() 
					    {
							public void onClick(DialogInterface dialog, int whichButton) 
							{										
								try
								{
									DatePicker viewPicker = (DatePicker)viewDialogBase.findViewById(R.id.datepicker_from_picker);
									// Rebuilds dd-MM-yyyy with zero padding and adds one to the
									// zero-based month; picker month 0 with day 5 gives "05-01-"
									// followed by the four-digit year.
									String year  = String.format("%04d", viewPicker.getYear());
									String month = String.format("%02d", viewPicker.getMonth() + 1); 
									String day   = String.format("%02d", viewPicker.getDayOfMonth());							
									ScreenFullGraph.this.fromDate = day + "-" + month + "-" + year;

									viewPicker = (DatePicker)viewDialogBase.findViewById(R.id.datepicker_to_picker);
									year  = String.format("%04d", viewPicker.getYear());
									month = String.format("%02d", viewPicker.getMonth() + 1); 
									day   = String.format("%02d", viewPicker.getDayOfMonth());							
									ScreenFullGraph.this.toDate = day + "-" + month + "-" + year;
									
									// Both dates are sent exactly as picked, and a new request
									// starts with its own progress indicator.
									ScreenFullGraph.this.RequestGraphData();
									
									dialog.dismiss();								
								}
								catch (Exception ex)
								{
									Log.e("FullScreenGraphActivity.ManageViews.DatePicker", ex.toString() + " " + General.NullToEmpty(ex.getMessage()));
								}
							}
					    })
					    .setNegativeButton(this.getString(R.string.answer_cancel), new DialogInterface.OnClickListener() 
					    {
							public void onClick(DialogInterface dialog, int whichButton) 
							{
								//User clicked cancel; Do nothing.
								dialog.dismiss();
							}
					    })
					    .setCancelable(false)
					    .create();
					
					alertDialog.show();
				}
				catch (Exception ex2)
				{
					Log.e("FullScreenGraphActivity.ManageViews.DatePicker", ex2.toString() + " " + General.NullToEmpty(ex2.getMessage()));
				}

				// The event counts as handled even if the dialog could not be built.
				return true;

			// The second item is consumed without any action.
			case Menu.FIRST + 1:
				return true;
		}

		return super.onOptionsItemSelected( item );
    }
	
	// ****************************************************************************************

	private void RequestGraphData()
	{
		try
		{
			// A failure to show progress is ignored so that the request still goes out.
			General.ShowHideProgress(this, true);
		}
		catch (Exception ex)
		{			
		}
		
		try
		{
			// Builds a JSON-style array from the non-blank "whichvalue" properties, with commas
			// only after the first entry. Values "a", " " and "b" give ["a","b"], and no usable
			// values give [].
			String fields = "[";
			for (int i = 0; i < curDisplay.Values.size(); i++)
			{			
				if (curDisplay.Values.get(i).Properties.get("whichvalue").trim().length() > 0)
				{
					fields += ((fields.length() > 1) ? "," : "") + "\"" + curDisplay.Values.get(i).Properties.get("whichvalue") + "\"";
				}
			}
			
			fields += "]";		

			//Sending the data request to the server
			List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
			nameValuePairs.add(new BasicNameValuePair("siteid", this.siteId));
			nameValuePairs.add(new BasicNameValuePair("field", fields));
			nameValuePairs.add(new BasicNameValuePair("fromdate", this.fromDate));
			nameValuePairs.add(new BasicNameValuePair("todate", this.toDate));

			// Asynchronous request tagged "graph", the same tag used when onCreate replays a
			// preloaded response.
			new Downloader().GetURLResponse_Async("https://live.graphhost.example/fetch_graphdataar.php", nameValuePairs,this, "graph");
		}
		catch (Exception ex2)
		{
			// Covers failures before the request is sent, such as a null display, and hides the
			// progress again.
			Log.e("FullScreenGraphActivity.RequestGraphData", ex2.toString() + " " + General.NullToEmpty(ex2.getMessage()));
			
			try
			{
				General.ShowHideProgress(this, false);
			}
			catch (Exception ex)
			{			
			}
		}
	}

	// ****************************************************************************************

	private void ManageViews()
	{
		// Activity title
		try
		{
			((TextView)this.findViewById(R.id.activity_title)).setText(this.getIntent().getStringExtra("company"));
		} 
		catch (Exception ex)
		{
		}
	}

	// ****************************************************************************************

	public void DownloaderResponse(String response, String Tag)
	{
		// Server response arrived
		
		try
		{
			// Closing the progress icon

			this.findViewById(R.id.activity_progress).setVisibility(View.INVISIBLE);

			// Downloader failures arrive as a marker string instead of JSON. They show a network
			// message and then fall through to the progress hiding at the end.
			if (!response.contains("#!DOWNLOADER_ERROR!#"))
			{
				JSONObject jObject = new JSONObject(response);
				// Parsing runs only when General.UserLoggedIn accepts the reply. Either way the
				// return below skips the progress hiding at the end of this method.
				if (General.UserLoggedIn(jObject))
				{
					this.parsingThread = new ParsingThread();
					this.parsingThread.response = response;
					// Calling run() directly does the parse on the current thread; only the view
					// swap is delayed, through the handler's message queue.
					this.parsingThread.run();
				}

				return;
			}
			else
			{
				// ALERT!
				General.MessageBox(this.getString(R.string.network_error), this.getString(R.string.activate_valid_connection), this);
			}
		} 
		catch (Exception ex)
		{
			// Invalid JSON ends up here, and progress is hidden right away.
			ErrorHandler.PrintError(ex);

			try
			{
				General.ShowHideProgress(this, false);
			}
			catch (Exception ex2)
			{
			}

			return;
		}

		try
		{
			General.ShowHideProgress(this, false);
		}
		catch (Exception ex)
		{
		}
	}

	// ****************************************************************************************
	
    private Handler AfterParse = new Handler() 
    {
        @Override
        public void handleMessage(Message msg) 
        {
        	try
            {       		
       		 	FrameLayout viewGraphContainer = (FrameLayout)ScreenFullGraph.this.findViewById(R.id.display_graph_container);
       		 	// The old graph is removed first, so a null or failed result leaves the container
       		 	// empty.
       		 	viewGraphContainer.removeAllViews();
       		 	       			       		 	
       		 	// Returning here also skips the ShowHideProgress call below.
       		 	if (msg.obj == null)
       		 	{
       		 		return;
       		 	}
       		 	
       		 	viewGraphContainer.addView((View)msg.obj);
            	
            	// Transparent overlay that swallows all touches on the graph
             	View viewGraphOverlay = new View(ApplicationClass.context);
            	
            	viewGraphOverlay.setOnTouchListener(new View.OnTouchListener()
            	{
        			public boolean onTouch(View v, MotionEvent event)
        			{
        				// Returning true consumes every touch, so the graph underneath never
        				// receives one.
        				return true;
        			}
            	});
            	
            	viewGraphOverlay.setOnClickListener(new View.OnClickListener() 
            	{			
        			public void onClick(View v) 
        			{
        				//DO NOTHING :)
        			}
            	});	
            	
            	// Added after the graph, so it sits on top in the FrameLayout and gets touches
            	// first. Together with setEnabled(false) in ParseServerResponse, this keeps the
            	// graph static.
            	viewGraphContainer.addView(viewGraphOverlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));

            	viewGraphContainer.setVisibility(View.VISIBLE);
       		 	
            	ScreenFullGraph.this.findViewById(R.id.activity_progress).setVisibility(View.INVISIBLE);
            }
            catch (Exception ex)
            {
            	ErrorHandler.PrintError(ex);
            }
        	
        	try
        	{
        		General.ShowHideProgress(ScreenFullGraph.this, false);
        	}
        	catch (Exception ex2)      		
        	{
        	}        	
        }    
    };
    
	// ****************************************************************************************    

    private class ParsingThread extends Thread 
    {
    	public String response;

		@Override
        public void run() 
    	{
    		try
    		{
            Message newMsg = new Message();
            // ParseServerResponse catches its own errors and returns whatever it has built so far,
            // possibly a partial graph or null.
            newMsg.obj = ScreenFullGraph.this.ParseServerResponse(this.response);
            ScreenFullGraph.this.AfterParse.sendMessage(newMsg);
    		} 
    		catch (Exception ex)
    		{
    			ErrorHandler.PrintError(ex);
    		}
        }
    }
    
	// ****************************************************************************************

	/*
	 * This method parses the server's response to an element for adding to the layout
	 */
	
	@SuppressWarnings("deprecation")
	private LineGraphView ParseServerResponse(String response) 
	{
		// Stays null if parsing fails before construction. After construction, an exception
		// returns the graph built up to that point.
		LineGraphView graphView = null;
		
		try
		{
			String LabelsX = "";			
			int biggestLabel = 0;
			
			// Totals are instance state shared across calls, so they are cleared before each
			// parse.
			this.totalMaxX = null;
			this.totalMaxY = null;
			this.totalMinX = null;
			this.totalMinY = null;

			JSONObject jObject = new JSONObject(response);
			
			graphView = new LineGraphView(this, this.curDisplay.Properties.get("name"));
			
			graphView.getGraphViewStyle().setVerticalLabelsWidth(Metrics.ConvertDipToPixels(50));
			graphView.getGraphViewStyle().setTextSize(Metrics.TEXT_SIZE_SMALL * 0.7f);
						
			// Parsing dates for labels
			
			// Dates format goes here
			DateFormat df = new SimpleDateFormat(ApplicationClass.DateFormat);
			// Label dates use the application's configured pattern and time zone.
			df.setTimeZone(TimeZone.getTimeZone(ApplicationClass.TimeZone));  
			
			// Data sets to be used in the assembly of pointers
			ArrayList<GraphDataSet> DataSets = new ArrayList<GraphDataSet>();

			// Data series for server response (several data sets, pointers for several fields)
			JSONArray vDS = jObject.getJSONArray("dataobj");

			// Each "dataobj" entry is one line with a "field" name and a "data" array of [x, y]
			// pairs. Entries that are not objects are skipped, but colour still follows the index
			// f.
			for (int f = 0; f < vDS.length(); f++)
			{
				// Going through fields (lines on graph)
				
				JSONObject jo = null;
				try
				{
					jo = vDS.getJSONObject(f);
				}
				catch (Exception ex)
				{
					
				}					
				
				if (jo == null) 
				{
					continue;
				}
				
				GraphDataSet ds = new GraphDataSet();

				ds.points = new ArrayList<GraphPoint>();
				
				// Sized from this series' own point count.
				GraphView.GraphViewData[] data = new GraphView.GraphViewData[jo.getJSONArray("data").length()];

				// Data points (pointers)
				for (int d = 0; d < jo.getJSONArray("data").length(); d++)
				{
					GraphPoint gp = new GraphPoint();

					// X always comes from the first series at the same index, so every line shares
					// its timestamps. A series longer than the first throws here, and the outer
					// catch returns the graph built so far.
					Long longX  = vDS.getJSONObject(0).getJSONArray("data").getJSONArray(d).getLong(0); // Changing all X values according to the first line. to allow for automatic labeling
																										// Reducing long X to double X and keeping string X for labeling later on

					String stringX = String.valueOf(longX);
					
					// Getting the date label for the first series, every tenth point
					if ((f == 0) && ((d % 10) == 0))
					{
						// Seconds times 1000 gives milliseconds. Only indices 0, 10, 20 and so on
						// of the first series get labels, joined with "#" and split again before
						// setHorizontalLabels.
						Date date = new Date(longX * 1000);
						String dateX = df.format(date);		
						LabelsX += ((LabelsX.length() > 0) ? "#" : "") + dateX;
					}
					
					// Adding dot to X value						
					if (stringX.length() > 4)
					{
						// Putting a dot after the fourth digit scales X down, so 1234567890
						// becomes 1234.56789. Values with four or fewer digits stay as they are,
						// and values of equal length are all divided by the same power of ten.
						stringX = stringX.substring(0, 4) + "." + stringX.substring(4);
					}
					
					gp.x = Double.parseDouble(stringX);
										
					gp.y = jo.getJSONArray("data").getJSONArray(d).getDouble(1);
					ds.points.add(gp);
					
					data[d] = new GraphView.GraphViewData(gp.x, gp.y);
					
					//Setting limit for each data set
					
					if (ds.minX == null)
					{
						// Per-series limits start at the first point and widen with each later
						// point.
						ds.minX = gp.x;
					}
					else
					{
						ds.minX = (ds.minX < gp.x) ? ds.minX : gp.x;
					}
					
					if (ds.maxX == null)
					{
						ds.maxX = gp.x;
					}
					else
					{
						ds.maxX = (ds.maxX > gp.x) ? ds.maxX : gp.x;
					}
					
					if (ds.minY == null)
					{
						ds.minY = gp.y;
					}
					else
					{
						ds.minY = (ds.minY < gp.y) ? ds.minY : gp.y;
					}
					
					if (ds.maxY == null)
					{
						ds.maxY = gp.y;
					}
					else
					{
						ds.maxY = (ds.maxY > gp.y) ? ds.maxY : gp.y;
					}
				}

				// A series with no points gets limits of 0, and these zeros still feed into the
				// totals below.
				if (ds.minX == null)
				{
					ds.minX = (double)0;
				}
				
				if (ds.maxX == null)
				{
					ds.maxX = (double)0;
				}
				
				if (ds.minY == null)
				{
					ds.minY = (double)0;
				}
				
				if (ds.maxY == null)
				{
					ds.maxY = (double)0;
				}
				
				// Total data set limit
				if (this.totalMinX == null)
				{
					// Totals take the outermost per-series limits, starting from the first series
					// that is parsed.
					this.totalMinX = ds.minX;
				}
				else
				{
					this.totalMinX = (this.totalMinX < ds.minX) ? this.totalMinX : ds.minX;
				}
				
				if (this.totalMaxX == null)
				{
					this.totalMaxX = ds.maxX;
				}
				else
				{
					this.totalMaxX = (this.totalMaxX > ds.maxX) ? this.totalMaxX : ds.maxX;
				}
				
				if (this.totalMinY == null)
				{
					this.totalMinY = ds.minY;
				}
				else
				{
					this.totalMinY = (this.totalMinY < ds.minY) ? this.totalMinY : ds.minY;
				}
				
				if (this.totalMaxY == null)
				{
					this.totalMaxY = ds.maxY;
				}
				else
				{
					this.totalMaxY = (this.totalMaxY > ds.maxY) ? this.totalMaxY : ds.maxY;
				}
				
				DataSets.add(ds);
				
				// The legend name is the entry's "field" string, drawn with a line thickness of 1.
				graphView.addSeries(new GraphViewSeries(vDS.getJSONObject(f).getString("field"), 
														new GraphViewSeries.GraphViewSeriesStyle(Color.parseColor(ColorTable[f % ColorTable.length]), 1),													
														data));
				
				// Measured with a default Paint rather than the graph's text size. The widest name
				// times 2.5 sets the legend width.
				int labelWidth = (int)new Paint().measureText(vDS.getJSONObject(f).getString("field"));
				if (biggestLabel <  labelWidth)
				{
					biggestLabel = labelWidth;
				}
			}
			
			graphView.setScrollable(false);
			graphView.setScalable(false);

			graphView.setShowLegend(true);
			
			// Stretching the Y axis in order to show 5% space above and below the limits
			if ((this.totalMaxY != null) && (this.totalMinY != null))
			{
				// Adds 5% of the Y range as margin on each side: min 10 and max 30 give a range of
				// 20, so the bounds become 31 and 9.
				graphView.setManualYAxisBounds(this.totalMaxY + ((this.totalMaxY - this.totalMinY) * 0.05), this.totalMinY - ((this.totalMaxY - this.totalMinY) * 0.05));
			}
			
			graphView.setLegendAlign(GraphView.LegendAlign.TOP);
			graphView.setLegendWidth((int)(biggestLabel * 2.5));
			
			if (LabelsX.length() > 0)
			{
				// Labels exist only if the first series had points; otherwise the graph keeps its
				// own labels.
				graphView.setHorizontalLabels(LabelsX.split("#"));
			}
			// With scrolling and scaling off and the view disabled, the graph is for display only.
			graphView.setEnabled(false);
			
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);			
		}
		
		return graphView;
	}

	// ****************************************************************************************
	
}

// ****************************************************************************************
