/*
 * Shows one site display: its current value and colors, four alarm limits, an acknowledge button,
 * and a line graph of its history over a chosen date range, optionally joined by other displays of
 * the same site. The display either arrives in the intent or is fetched by field name through a
 * "site_display" request, after which ManageViews fills the screen and RequestGraphData asks for
 * the series. Every server reply comes back through DownloaderResponse, which routes it by tag:
 * acknowledge and changepoint replies show a toast, site_display selects the display, and any
 * other tag is parsed into a LineGraphView and handed to the AfterParse handler. The date range,
 * the chosen extra displays and the last raw graph response live in shared fields and are passed
 * on when the graph is tapped to open the full-screen view.
 */
package com.solsavo.wsds.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.LineGraphView;
import com.solsavo.wsds.R;
import com.solsavo.wsds.dialogs.ACKDialog;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.Compatibility;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.GraphDataSet;
import com.solsavo.wsds.structures.GraphPoint;
import com.solsavo.wsds.structures.SiteDisplayObject;
import com.solsavo.wsds.structures.SiteObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenDisplay extends ActivityClass {
	/**
	 * Site whose display is shown; taken from the intent, else from the application's working
	 * site, and sent as siteid with every request.
	 */
	private String siteId;
	private String siteName;
	/**
	 * Alarm state chosen in the set-point dialog and sent as "active" or "disabled"; reset to
	 * false each time that dialog opens.
	 */
	private boolean alarmState = false;
	
	/**
	 * Both dates are dd-MM-yyyy strings, set in onCreate and changed by the date dialog.
	 */
	private String fromDate = "", toDate = "";
	private TextView viewMessage;
	
	/**
	 * The display being shown. Null until the intent supplies it or the site_display reply yields
	 * a display whose field matches displayField; most methods dereference it without a check,
	 * relying on that order.
	 */
	private SiteDisplayObject curDisplay;
	
	/**
	 * One reference per dialog kind; opening a new date or alarm dialog dismisses the old one
	 * first, and DownloaderResponse uses these references to hide a dialog's progress spinner.
	 */
	private Dialog dateDialog = null, alarmDialog = null, awkDialog = null;
	
	/**
	 * Field name looked up in the site_display reply when no display object came with the intent.
	 */
	private String displayField;
	
	/**
	 * Series colors, picked by series index modulo the table's 20 entries, so the 21st series
	 * reuses the first color.
	 */
	private static String[] ColorTable = new String[] {
		"#FF0000", "#00FF00", "#0000FF", "#FFFF00", "#00FFFF", "#FF00FF",
		"#C0C0C0", "#808080", "#800000", "#808000", "#008000", "#800080",
		"#008080", "#000080", "#FF7F50", "#FFA07A", "#00FF00", "#006400",
		"#66CDAA", "#8B008B"
	};

	
	/**
	 * Kept after parsing because the graph overlay reads its response field to pass the raw data
	 * to the full-screen graph.
	 */
	private ParsingThread parsingThread;
	/**
	 * Wraps ParseServerResponse and posts the resulting graph, or null, to AfterParse, which makes
	 * all the view changes.
	 */
	private class ParsingThread extends Thread {
		public String response;
		
		@Override
		public void run() {
			try {
				Message newMsg = new Message();
				newMsg.obj = ParseServerResponse(response);
				AfterParse.sendMessage(newMsg);
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		}
	};
	
	/**
	 * Bounds over every series of the most recent parse, reset to null at the start of
	 * ParseServerResponse; the Y pair sets the padded axis.
	 */
	private Double totalMinX = null, totalMaxX = null, totalMinY = null, totalMaxY = null;
	/**
	 * Receives the parsed graph. It clears the container except the additional-displays button,
	 * then puts the graph at index 0 and a full-size overlay at index 1 whose tap opens the full
	 * graph screen.
	 */
	private Handler AfterParse = new Handler() {
		public void handleMessage(Message msg) {
			try {
				FrameLayout viewGraphContainer = (FrameLayout) findViewById(R.id.display_graph_container);
				// Walk backwards so removeViewAt does not shift the indexes still to be visited.
				for (int j=viewGraphContainer.getChildCount()-1; j>=0; j--) {
					if (viewGraphContainer.getChildAt(j).getId() != R.id.display_additional_displays) viewGraphContainer.removeViewAt(j);
				}
				try { viewMessage.setVisibility(View.GONE); } catch (Exception e) { }
				// A null graph means parsing failed before the view existed; returning here leaves
				// the container holding only the button.
				if(msg.obj == null) return;
				
				// The graph goes to index 0 and the overlay to index 1, on top of it.
				viewGraphContainer.addView((View)(msg.obj),0);
				
				// The overlay is added above the graph, so a tap anywhere on the graph area lands
				// on this listener.
				View viewGraphOverlay = new View(ApplicationClass.context);
				viewGraphOverlay.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						try {
							General.visualizeClickEvent(v);

							Intent fullGraph = new Intent(ApplicationClass.context, ScreenFullGraph.class);
							fullGraph.putExtra("siteId", siteId);
							fullGraph.putExtra("siteName", siteName);
							fullGraph.putExtra("display", curDisplay);
							fullGraph.putExtra("from_date", fromDate);
							fullGraph.putExtra("to_date", toDate);
							fullGraph.putExtra("data", parsingThread.response);
							
							General.StartActivityWithTransition(ScreenDisplay.this, fullGraph);
						} catch (Exception e) {
							ErrorHandler.PrintError(e);
						}
					}
				});
				viewGraphContainer.addView(viewGraphOverlay,1,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				
				viewGraphContainer.setVisibility(View.VISIBLE);
				findViewById(R.id.activity_progress).setVisibility(View.INVISIBLE);
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
			try {
				General.ShowHideProgress(ScreenDisplay.this, false);
			} catch (Exception e) { }
		}
    };
    
    
    /**
     * coDisplays are the extra displays ticked to plot with curDisplay; allDisplays are the
     * candidates from the intent minus curDisplay. The picker's check boxes map to allDisplays by
     * index.
     */
    private ArrayList<SiteDisplayObject> coDisplays = new ArrayList<SiteDisplayObject>(), allDisplays = new ArrayList<SiteDisplayObject>();
    
	
	/**
	 * Resolves the site and display, sets a default range, then either fetches the site's displays
	 * when only a field name was given, or fills the views and requests graph data at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasCommonMenu = true;
		hasCommonTitle = true;
		
		setContentView(R.layout.screen_display);

		//get site id
		siteId = getIntent().getStringExtra("siteId");
		siteName = getIntent().getStringExtra("siteName");

		curDisplay = null;
		try { curDisplay = (SiteDisplayObject)getIntent().getSerializableExtra("display"); } catch (Exception e) { }
		// An absent extra yields null, replaced by an empty list below; a failed cast is swallowed
		// and keeps the field's initial empty list.
		try { allDisplays = (ArrayList<SiteDisplayObject>)getIntent().getSerializableExtra("allDisplays"); } catch (Exception e) { }
		
		if (siteId == null) siteId = ApplicationClass.getWorkingSiteId(false);
		if (siteName == null) siteName = ApplicationClass.getWorkingSiteName(false);
		
		if (allDisplays == null) allDisplays = new ArrayList<SiteDisplayObject>();
		if (coDisplays == null) coDisplays = new ArrayList<SiteDisplayObject>();

		// The shown display is removed so it is not offered again as an additional display.
		if (curDisplay != null && allDisplays.contains(curDisplay)) allDisplays.remove(curDisplay);
		
		// Records this site as the application's working site, the same values read as fallbacks
		// just above.
		ApplicationClass.WorkingSiteId = siteId;
		ApplicationClass.WorkingSiteName = siteName;

		// Default range is the last 24 hours (86,400,000 ms, which fits in an int), for a display
		// given here and for one fetched by its field alike. Both ends use dd-MM-yyyy, the format
		// ShowDateTimeDialog splits on "-".
		Date d = new Date(System.currentTimeMillis() - 24 * 3600 * 1000);
		Calendar c = Calendar.getInstance();

		SimpleDateFormat df1 = new SimpleDateFormat("dd-MM-yyyy");
		fromDate = df1.format(d);
		toDate = df1.format(c.getTime());
		
		if (curDisplay == null) {
			// Without a site no request can be built; the screen stays empty and the progress
			// indicator is not shown.
			if (siteId == null) return;
			displayField = null;

			try { displayField = General.NullToEmpty(getIntent().getStringExtra("displayField")); } catch (Exception e) {}
			if (displayField == null) return;

			// Asks for all displays of the site; the reply arrives in DownloaderResponse with tag
			// site_display, which picks the one whose field equals displayField.
			List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
			nameValuePairs.add(new BasicNameValuePair("siteid", siteId));
			new Downloader().GetURLResponse_Async("https://monitor.example/fetchsitedisplays.php", nameValuePairs, this, "site_display");			
		} else {
			
			ManageViews();

			RequestGraphData();
		}

		
		// Shown in both branches; hidden when AfterParse finishes or when a reply or request
		// fails.
		General.ShowHideProgress(ScreenDisplay.this, true);
	}


	/**
	 * Sends the graph request tagged "graph". With main whichvalue "t1" and extras "t2" and "t3"
	 * labelled "Tank 2" and "Tank 3", field is ["t1","t2","t3"] and additional_displays is "Tank
	 * 2,Tank 3".
	 */
	private void RequestGraphData() {
		try { General.ShowHideProgress(ScreenDisplay.this, true); } catch (Exception e) { }
		try {
			String fields = "[";
			// A blank main whichvalue is left out of the list. An empty Values list throws here,
			// and the catch hides the progress indicator without sending.
			if (curDisplay.Values.get(0).Properties.get("whichvalue").trim().length() > 0) {
				fields += "\"" + curDisplay.Values.get(0).Properties.get("whichvalue") + "\"";
			}
			for (int j=0; j<coDisplays.size(); j++) fields += ",\"" + coDisplays.get(j).Values.get(0).Properties.get("whichvalue") + "\"";
			fields += "]";

			String addDisplays = "";

			// Labels joined with commas, with no separator before the first.
			for (int j=0; j<coDisplays.size(); j++) addDisplays += (j == 0 ? "" : ",") + coDisplays.get(j).Properties.get("mainlabel");
			
			
            List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
            nameValuePairs.add(new BasicNameValuePair("siteid", siteId));
            nameValuePairs.add(new BasicNameValuePair("field", fields));
            nameValuePairs.add(new BasicNameValuePair("fromdate", fromDate));
            nameValuePairs.add(new BasicNameValuePair("todate", toDate));
            nameValuePairs.add(new BasicNameValuePair("additional_displays", addDisplays));
            nameValuePairs.add(new BasicNameValuePair("command", "array"));
            new Downloader().GetURLResponse_Async("https://monitor.example/fetch_graphdataar.php", nameValuePairs, this, "graph");   
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			try { General.ShowHideProgress(ScreenDisplay.this, false); } catch (Exception e1) { }
		}
	}

	
	/**
	 * Fills the header, value and alarm-limit views from curDisplay's properties and wires every
	 * button; the label, value and color reads are each guarded so a missing one only skips that
	 * view.
	 */
	private void ManageViews() {
		try { ((TextView)(findViewById(R.id.site_name_text))).setText(General.NullToEmpty(siteName)); } catch (Exception e) { ErrorHandler.PrintError(e); }
		try {			
			try { ((TextView)(findViewById(R.id.display_name))).setText(General.NullToEmpty(curDisplay.Properties.get("mainlabel"))); } catch (Exception e) { ErrorHandler.PrintError(e); }
			
			TextView viewValue = (TextView)(findViewById(R.id.display_value));
			try { viewValue.setText(curDisplay.Properties.get("mainvalue")); } catch (Exception e) { ErrorHandler.PrintError(e); }
			// Color.parseColor throws on a missing or malformed color; the guard logs it and the
			// view keeps its layout color.
			try { viewValue.setBackgroundColor(Color.parseColor(curDisplay.Properties.get("colorbg"))); } catch (Exception e) { ErrorHandler.PrintError(e); }
			try { viewValue.setTextColor(Color.parseColor(curDisplay.Properties.get("colortext"))); } catch (Exception e) { ErrorHandler.PrintError(e); }
			
			// Each limit shows as "label: value", with "-" for an empty value;
			// ShowAlarmPointChangerDialog later recovers the value by splitting this text on ": ".
			String value = General.NullToEmpty(curDisplay.Properties.get("ual1"));
			((TextView)(findViewById(R.id.display_ual1))).setText(getText(R.string.display_ual1) + ": " + (value.equals("") ? "-" : value));
			((TextView)(findViewById(R.id.display_ual1))).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowAlarmPointChangerDialog(v, "ual1");
				}
			});
			
			value = General.NullToEmpty(curDisplay.Properties.get("lal1"));
			((TextView)(findViewById(R.id.display_lal1))).setText(getText(R.string.display_lal1) + ": " + (value.equals("") ? "-" : value));
			((TextView)(findViewById(R.id.display_lal1))).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowAlarmPointChangerDialog(v, "lal1");
				}
			});

			value = General.NullToEmpty(curDisplay.Properties.get("ual2"));
			((TextView)(findViewById(R.id.display_ual2))).setText(getText(R.string.display_ual2) + ": " + (value.equals("") ? "-" : value));
			((TextView)(findViewById(R.id.display_ual2))).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowAlarmPointChangerDialog(v, "ual2");
				}
			});

			value = General.NullToEmpty(curDisplay.Properties.get("lal2"));
			((TextView)(findViewById(R.id.display_lal2))).setText(getText(R.string.display_lal2) + ": " + (value.equals("") ? "-" : value));
			((TextView)(findViewById(R.id.display_lal2))).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowAlarmPointChangerDialog(v, "lal2");
				}
			});
			
			((TextView)(findViewById(R.id.display_set_time_range))).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowDateTimeDialog();
				}
			});
			
			// alertlevel "0" gives a green, disabled button; any other value gives a red, enabled
			// one.
			try { findViewById(R.id.display_awk).setBackgroundResource(curDisplay.Properties.get("alertlevel").equals("0") ? R.drawable.button_round_green : R.drawable.button_round_red); } catch (Exception e) { ErrorHandler.PrintError(e); }
			try { findViewById(R.id.display_awk).setEnabled(!curDisplay.Properties.get("alertlevel").equals("0")); } catch (Exception e) { ErrorHandler.PrintError(e); }
			((TextView)(findViewById(R.id.display_awk))).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The returned dialog is kept so DownloaderResponse can hide its progress
					// spinner when the reply arrives.
					awkDialog = new ACKDialog(ScreenDisplay.this).Show(siteId, curDisplay.Properties.get("field"));
				}
			});

			// The picker is offered only when other displays exist.
			findViewById(R.id.display_additional_displays).setVisibility(allDisplays.size() > 0 ? View.VISIBLE : View.GONE);
			findViewById(R.id.display_additional_displays).setOnClickListener(new View.OnClickListener() { public void onClick(View v) {

				// Builds a scrollable list with one row per entry of allDisplays, in the same
				// order, each a check box plus a color swatch, with an OK button below.
				final Dialog dialogDisplays = new Dialog(ScreenDisplay.this);
				
				LinearLayout viewDialog = new LinearLayout(ScreenDisplay.this);
				viewDialog.setOrientation(LinearLayout.VERTICAL);
				Compatibility.setBackground(viewDialog, getResources().getDrawable(R.drawable.list_item_caption));

				
				ScrollView viewScroll = new ScrollView(ScreenDisplay.this);
				// Height 0 with weight 1 lets the scroll view take the space left above the OK
				// button.
				viewDialog.addView(viewScroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
				((LinearLayout.LayoutParams)viewScroll.getLayoutParams()).weight = 1;
				final ArrayList<CheckBox> checks = new ArrayList<CheckBox>();
				LinearLayout viewContainer = new LinearLayout(ScreenDisplay.this);
				viewScroll.addView(viewContainer);
				viewContainer.setOrientation(LinearLayout.VERTICAL);

				
				for (int j=0; j<allDisplays.size(); j++) {
					LinearLayout viewRow = new LinearLayout(ScreenDisplay.this);
					viewContainer.addView(viewRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					viewRow.setOrientation(LinearLayout.HORIZONTAL);
	    			viewRow.setTag(allDisplays.get(j));
	    			
					viewRow.setGravity(Gravity.CENTER);
	    			
	    			viewRow.setPadding(Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS);
					viewRow.setBackgroundColor(getResources().getColor(j % 2 == 0 ? R.color.wsds_list_row_even_bg : R.color.wsds_list_row_odd_bg));
	    			
					CheckBox viewCheck = new CheckBox(ScreenDisplay.this);
					// Weights 0.9 and 0.1 split each row between label and swatch.
					viewRow.addView(viewCheck,new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
	    			((LinearLayout.LayoutParams)(viewCheck.getLayoutParams())).weight = 0.9f;
					viewCheck.setText(allDisplays.get(j).Properties.get("mainlabel"));
	    			// Ticked when the display is already among coDisplays, so reopening shows the
	    			// current choice.
	    			viewCheck.setChecked(coDisplays.contains(allDisplays.get(j)));
					viewCheck.setTextColor(getResources().getColor(j % 2 == 0 ? R.color.wsds_list_row_even_text : R.color.wsds_list_row_odd_text));
					
					checks.add(viewCheck);

					View viewStatus = new View(ScreenDisplay.this);
					viewRow.addView(viewStatus,new LinearLayout.LayoutParams(0, Metrics._40DIPS));
	    			((LinearLayout.LayoutParams)(viewStatus.getLayoutParams())).weight = 0.1f;
	    			
	    			viewStatus.setBackgroundColor(Color.parseColor(allDisplays.get(j).Properties.get("colorbg")));
	    		}
	    		
				TextView viewOK = new TextView(ScreenDisplay.this);
				viewDialog.addView(viewOK, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				viewOK.setText(R.string.answer_ok);
				viewOK.setGravity(Gravity.CENTER);
				viewOK.setMinHeight(Metrics._48DIPS);
				viewOK.setPadding(Metrics._10DIPS, Metrics._10DIPS, Metrics._10DIPS, Metrics._10DIPS);
				Compatibility.setBackground(viewOK, getResources().getDrawable(R.drawable.button_blue));
				viewOK.setTextColor(Color.WHITE);
				
				viewOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialogDisplays.dismiss();

						// coDisplays is rebuilt from scratch: check box j corresponds to
						// allDisplays entry j, so the list keeps allDisplays order before the
						// graph is requested again.
						coDisplays.clear();
						
						for (int j=0; j<checks.size(); j++) {
							if (!checks.get(j).isChecked()) continue;
							
							coDisplays.add(allDisplays.get(j));
						}
						
						RequestGraphData();
					}
				});
				
				dialogDisplays.setContentView(viewDialog);
				
				//show
				dialogDisplays.show();

				//size
				dialogDisplays.getWindow().getAttributes().width = (int) (0.7f * Math.min(Metrics.screenWidth, Metrics.screenHeight));
				// Set after show(): 70% wide and 90% high of the shorter screen side, so a
				// 1080-pixel short side gives 756 by 972 pixels.
				dialogDisplays.getWindow().getAttributes().height = (int) (0.9f * Math.min(Metrics.screenWidth, Metrics.screenHeight));
			}});
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}
	

	/**
	 * Opens a non-cancelable dialog with two date pickers preset from fromDate and toDate; OK
	 * writes both back as dd-MM-yyyy and requests the graph again, Cancel only closes it.
	 */
	private void ShowDateTimeDialog() {
		try {
			if (dateDialog != null) {
				try { dateDialog.dismiss(); } catch (Exception e) { }
				dateDialog = null;
			}

			final View viewDialogBase = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.date_picker, null);
			// Splitting dd-MM-yyyy on "-" gives day, month, year; DatePicker months count from 0,
			// so a stored month of 03 becomes 2. A string in another format throws and the dialog
			// is not shown.
			String[] dateArr = fromDate.split("-");
			((DatePicker)viewDialogBase.findViewById(R.id.datepicker_from_picker)).updateDate(Integer.parseInt(dateArr[2]), Integer.parseInt(dateArr[1]) - 1, Integer.parseInt(dateArr[0]));
			dateArr = toDate.split("-");
			((DatePicker)viewDialogBase.findViewById(R.id.datepicker_to_picker)).updateDate(Integer.parseInt(dateArr[2]), Integer.parseInt(dateArr[1]) - 1, Integer.parseInt(dateArr[0]));

			dateDialog = new AlertDialog.Builder(ScreenDisplay.this)
			.setTitle(getString(R.string.sitedisplaydetails_set_time_period))
			.setView(viewDialogBase)
			.setPositiveButton(getString(R.string.answer_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							DatePicker viewPicker = (DatePicker) viewDialogBase.findViewById(R.id.datepicker_from_picker);

							// Zero padding keeps the stored format: picker month 0 and day 7
							// become "01" and "07".
							String year = String.format("%04d", viewPicker.getYear());
							String month = String.format("%02d", viewPicker.getMonth() + 1);
							String day = String.format("%02d", viewPicker.getDayOfMonth());
							fromDate = day + "-" + month + "-" + year;

							viewPicker = (DatePicker) viewDialogBase.findViewById(R.id.datepicker_to_picker);

							year = String.format("%04d", viewPicker.getYear());
							month = String.format("%02d", viewPicker.getMonth() + 1);
							day = String.format("%02d", viewPicker.getDayOfMonth());
							toDate = day + "-" + month + "-" + year;
							
							RequestGraphData();
							
							try { dateDialog.dismiss(); } catch (Exception e) { }
							dateDialog = null;
						} catch (Exception e) {
							ErrorHandler.PrintError(e);
						}
					}
				})
			.setNegativeButton(getString(R.string.answer_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try { dateDialog.dismiss(); } catch (Exception e) { }
						dateDialog = null;
					}
				})
			.setCancelable(false)
			.create();
			dateDialog.show();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Opens the set-point dialog for one limit (ual1, lal1, ual2 or lal2), prefilled with the
	 * current value and deadband; confirm sends a changepoint request whose reply is handled in
	 * DownloaderResponse.
	 */
	private void ShowAlarmPointChangerDialog(View v, final String alarmName) {
		try {
			General.visualizeClickEvent(v);
			if (alarmDialog != null) {
				try { alarmDialog.dismiss(); } catch (Exception e) { }
				alarmDialog = null;
			}

			// Takes the text after ": " as set by ManageViews, so "label: 25.5" gives "25.5" and
			// an empty limit gives "-"; this needs the label string itself to contain no ": ".
			final String oldValue = ((TextView)v).getText().toString().split(": ")[1];

			final ViewGroup viewDialog = (ViewGroup) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.screen_change_alarm_point, null);
			((TextView)viewDialog.findViewById(R.id.change_alarm_point_old_value_text)).setText(alarmName.toUpperCase() + getString(R.string.change_alarm_set_point));
			((EditText)viewDialog.findViewById(R.id.change_alarm_point_old_value_edit)).setText(oldValue);
			((EditText)viewDialog.findViewById(R.id.change_alarm_point_deadband_edit)).setText(General.NullToEmpty(curDisplay.Properties.get("deadband")));
			
			// The spinner starts hidden and is shown only once a changepoint request is sent.
			viewDialog.findViewById(R.id.dialog_progress).setVisibility(View.GONE);
			
			final TextView viewState = ((TextView)viewDialog.findViewById(R.id.change_alarm_point_state));			
			// Each dialog's state button starts as the layout's "Disabled", and so does the state sent.
			alarmState = false;
			// Tapping the state button asks Active or Disabled and updates the text, the green or
			// red background and alarmState together.
			viewState.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						new AlertDialog.Builder(ScreenDisplay.this)
						.setMessage(R.string.change_alarm_set_alarm_state)
						.setPositiveButton(R.string.change_alarm_state_active,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										try {
											alarmState = true;
											viewState.setText(alarmState ? R.string.change_alarm_state_active : R.string.change_alarm_state_disabled);
											Compatibility.setBackgroundWithPaddings(viewState, getResources().getDrawable(alarmState ? R.drawable.button_round_green : R.drawable.button_round_red));
									        dialog.dismiss();
										} catch (Exception e) {
											ErrorHandler.PrintError(e);
										}
								}
							})
							.setNegativeButton(R.string.change_alarm_state_disabled,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										try {
											alarmState = false;
											viewState.setText(alarmState ? R.string.change_alarm_state_active : R.string.change_alarm_state_disabled);
											Compatibility.setBackgroundWithPaddings(viewState, getResources().getDrawable(alarmState ? R.drawable.button_round_green : R.drawable.button_round_red));
											dialog.dismiss();
										} catch (Exception e) {
											ErrorHandler.PrintError(e);
										}
								}
							})
							.setCancelable(false)
							.create()
							.show();
					} catch ( Exception e) {
						ErrorHandler.PrintError(e);
					}
				}
			});

			viewDialog.findViewById(R.id.change_alarm_point_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					General.visualizeClickEvent(v);

					try { alarmDialog.dismiss(); } catch (Exception e) { }
					alarmDialog = null;
				}
			});
			viewDialog.findViewById(R.id.change_alarm_point_confirm).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						General.visualizeClickEvent(v);

						String newValue = ((EditText)viewDialog.findViewById(R.id.change_alarm_point_new_value_edit)).getText().toString();
						String newDeadband = ((EditText)viewDialog.findViewById(R.id.change_alarm_point_deadband_edit)).getText().toString();
						
						// Both fields must be non-empty; the first empty one is reported by toast
						// and nothing is sent.
						if (General.NullToEmpty(newValue).equals("")) Toast.makeText(ScreenDisplay.this, R.string.change_alarm_fill_new_value, Toast.LENGTH_LONG).show();
						else if (General.NullToEmpty(newDeadband).equals("")) Toast.makeText(ScreenDisplay.this, R.string.change_alarm_fill_deadband, Toast.LENGTH_LONG).show();
						else {
				            // oldval carries the value parsed from the limit view, possibly "-",
				            // and active is sent as the word "active" or "disabled".
				            List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
				            nameValuePairs.add(new BasicNameValuePair("siteid", siteId));
				            nameValuePairs.add(new BasicNameValuePair("sensorname", curDisplay.Properties.get("field")));
				            nameValuePairs.add(new BasicNameValuePair("alarmname", alarmName));
				            nameValuePairs.add(new BasicNameValuePair("oldval", oldValue));
				            nameValuePairs.add(new BasicNameValuePair("newval", newValue));
				            nameValuePairs.add(new BasicNameValuePair("deadband", newDeadband));
				            nameValuePairs.add(new BasicNameValuePair("active", alarmState ? "active" : "disabled"));
				            nameValuePairs.add(new BasicNameValuePair("action", "changepoint"));
				    		new Downloader().GetURLResponse_Async("https://monitor.example/recorduseraction.php", nameValuePairs, ScreenDisplay.this, "changepoint");
				    		// The spinner stays until DownloaderResponse hides it; nothing here
				    		// closes the dialog after sending.
				    		General.DialogShowHideProgress(alarmDialog, R.id.dialog_progress, true);
						}
					} catch (Exception e1) {
						ErrorHandler.PrintError(e1);
					}
				}
			});
			
			// Non-cancelable, so back and outside taps do not close it; its own cancel button
			// does.
			alarmDialog = new AlertDialog.Builder(ScreenDisplay.this).setView(viewDialog).setCancelable(false).create();
			alarmDialog.show();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}	
	

	/**
	 * Drops the reference to the last graph response once the activity is finishing.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (isFinishing()) parsingThread = null;
	}
	
	/**
	 * First hides any open dialog's spinner, then stops on a downloader error marker, an
	 * unparsable reply or a logged-out user before routing by Tag.
	 */
	public void DownloaderResponse(String response, String Tag) {

		JSONObject jsonObject;
		try {
			if (alarmDialog != null) General.DialogShowHideProgress(alarmDialog, R.id.dialog_progress, false);
			if (dateDialog != null) General.DialogShowHideProgress(dateDialog, R.id.dialog_progress, false);
			if (awkDialog != null) {
				General.DialogShowHideProgress(awkDialog, R.id.dialog_progress, false);
				// An open acknowledge dialog also hides the screen's spinner here.
				try { General.ShowHideProgress(ScreenDisplay.this, false); } catch (Exception e) { }
			}

			if (response.contains("#!DOWNLOADER_ERROR!#")) {
				//error in downloading
				General.MessageBox(getString(R.string.network_error), getString(R.string.activate_valid_connection), this);
				try { General.ShowHideProgress(this, false); } catch (Exception e) { }
				return;
			}

			jsonObject = Downloader.parseJSONResponse(response, this);
			// A null parse result or a logged-out user ends handling with no further change made
			// here.
			if (jsonObject == null) return;			if (General.UserLoggedIn(jsonObject) == false) return;
			
			if (Tag.equals("acknowledge") || Tag.equals("changepoint")) {
				try { Toast.makeText(this, jsonObject.getJSONObject("data").getString("message"), Toast.LENGTH_LONG).show(); } catch (Exception e) { }
				// result "1" means success; for acknowledge the button turns green. A missing data
				// or result key throws into the catch, which hides the screen spinner.
				if (jsonObject.getJSONObject("data").getString("result").equals("1")) {
					if (Tag.equals("acknowledge")) Compatibility.setBackgroundWithPaddings(findViewById(R.id.display_awk), getResources().getDrawable(R.drawable.button_round_green));
					if (alarmDialog != null) General.DialogShowHideProgress(alarmDialog, R.id.dialog_progress, false);
					if (dateDialog != null) General.DialogShowHideProgress(dateDialog, R.id.dialog_progress, false);
					if (awkDialog != null) General.DialogShowHideProgress(awkDialog, R.id.dialog_progress, false);
				}
				
				return;
			}

			// Only data replies, site_display and graph, reach the title update.
			ActivityTitle.UpdateCompanyTitleAndImageWithJSON(jsonObject, this);
			
			if (Tag.equals("site_display")) {
				JSONArray arrDisplays = jsonObject.getJSONObject("data").getJSONArray("displays");
				SiteObject siteObject = new SiteObject().GetDisplayDataFromJSON(arrDisplays);
				
            	for (int j=0; j<siteObject.Displays.size(); j++) {
            		// The first display whose field equals displayField is taken; a display
            		// lacking a field property throws and ends the search in the catch.
            		if (siteObject.Displays.get(j).Properties.get("field").equals(displayField)) {
            			curDisplay = siteObject.Displays.get(j);
            			break;
            		}
            	}
            	
            	// No match closes the screen, as there is no display to show.
            	if (curDisplay == null) {
            		finish();
            		
            		return;
            	}

				ManageViews();
				RequestGraphData();

				return;
			}
			
			// Any tag other than those above is treated as graph data. run() is called directly,
			// so parsing runs on this thread and the graph is applied when AfterParse later
			// handles the message.
			parsingThread = new ParsingThread();
			parsingThread.response = response;
			parsingThread.run();
			return;
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			try { General.ShowHideProgress(this, false); } catch (Exception e2) { }
		}
	}
	

	/**
	 * Turns a reply holding a dataobj array of {field, data:[[seconds, value], ...]} into a
	 * LineGraphView with one series per entry, a legend, x labels and a padded Y range. Returns
	 * null only if parsing fails before the view is created; a later failure returns the partly
	 * built view.
	 */
	private LineGraphView ParseServerResponse(String response) {
		LineGraphView graphView = null;
		
		try {
			String LabelsX = "";
			int biggestLabel = 0;

			totalMaxX = null;
			totalMaxY = null;
			totalMinX = null;
			totalMinY = null;

			JSONObject jsonObject = new JSONObject(response);
			
			graphView = new LineGraphView(ScreenDisplay.this, curDisplay.Properties.get("name"));
	        graphView.getGraphViewStyle().setVerticalLabelsWidth(Metrics.ConvertDipToPixels(50));
	        graphView.getGraphViewStyle().setTextSize(Metrics.TEXT_SIZE_SMALL * 0.7f);

			DateFormat format = new SimpleDateFormat(ApplicationClass.DateFormat);
			format.setTimeZone(TimeZone.getTimeZone(ApplicationClass.TimeZone));

			ArrayList<GraphDataSet> DataSets = new ArrayList<GraphDataSet>();
			
			JSONArray dataObj = jsonObject.getJSONArray("dataobj");
			for (int j=0; j<dataObj.length(); j++) {
				GraphView.GraphViewData[] data;

				JSONObject jo = null;

				try { jo = dataObj.getJSONObject(j); } catch (Exception e) { }
				
				if (jo == null) continue;
				
				GraphDataSet ds = new GraphDataSet();
				ds.points = new ArrayList<GraphPoint>();

				data = new GraphView.GraphViewData[jo.getJSONArray("data").length()];
				
				for (int jj=0; jj<jo.getJSONArray("data").length(); jj++) {
				
					GraphPoint gp = new GraphPoint();
					
					// X values for every series come from the first series at the same index, so
					// all series share its timestamps; a series with more points than the first
					// throws at the first missing index.
					Long longX = dataObj.getJSONObject(0).getJSONArray("data").getJSONArray(jj).getLong(0);
					String stringX = String.valueOf(longX);
					
					// Every tenth point of the first series becomes an x label, joined with "#"
					// and split later; 25 points give labels for indexes 0, 10 and 20.
					if (j == 0 && jj % 10 == 0) {
						// Timestamps are in seconds, multiplied by 1000 as a long for Date.
						Date date = new Date(longX * 1000l);
						
						String dateX = format.format(date);
						LabelsX += (LabelsX.length() > 0 ? "#" : "") + dateX;
					}
					
					// put a decimal point after the first four digits of the timestamp
					if (stringX.length() > 4)
						stringX = stringX.substring(0,4) + "." + stringX.substring(4);
	
					// For a ten-digit value this divides by a million: 9876543210 becomes
					// 9876.543210. The scale depends on digit count, so values keep their order
					// only while all have the same number of digits.
					gp.x = Double.parseDouble(stringX);
					gp.y = jo.getJSONArray("data").getJSONArray(jj).getDouble(1);

					ds.points.add(gp);
					
					data[jj] = new GraphView.GraphViewData(gp.x, gp.y);

					// Running minimum and maximum per series, seeded by its first point.
					if (ds.minX == null) ds.minX = gp.x;
					else ds.minX = ds.minX < gp.x ? ds.minX : gp.x;
					
					if (ds.maxX == null) ds.maxX = gp.x;
					else ds.maxX = ds.maxX > gp.x ? ds.maxX : gp.x;
					
					if (ds.minY == null) ds.minY = gp.y;
					else ds.minY = ds.minY < gp.y ? ds.minY : gp.y;
					
					if (ds.maxY == null) ds.maxY = gp.y;
					else ds.maxY = ds.maxY > gp.y ? ds.maxY : gp.y;
				}
				
				// A series with no points gets bounds of 0 so the totals below stay defined.
				if (ds.minX == null) ds.minX = (double) 0;
				if (ds.maxX == null) ds.maxX = (double) 0;
				if (ds.minY == null) ds.minY = (double) 0;
				if (ds.maxY == null) ds.maxY = (double) 0;
				
				if (totalMinX == null) totalMinX = ds.minX;
				else totalMinX = totalMinX < ds.minX ? totalMinX : ds.minX;

				if (totalMaxX == null) totalMaxX = ds.maxX;
				else totalMaxX = totalMaxX > ds.maxX ? totalMaxX : ds.maxX;

				if (totalMinY == null) totalMinY = ds.minY;
				else totalMinY = totalMinY < ds.minY ? totalMinY : ds.minY;

				if (totalMaxY == null) totalMaxY = ds.maxY;
				else totalMaxY = totalMaxY > ds.maxY ? totalMaxY : ds.maxY;

				DataSets.add(ds);
				
				// Series named by its field, drawn with thickness 1 in the color at index j modulo
				// the table size.
				graphView.addSeries(new GraphViewSeries(dataObj.getJSONObject(j).getString("field"), new GraphViewSeries.GraphViewSeriesStyle(Color.parseColor(ColorTable[j % ColorTable.length]), 1), data));
				
				// Widest field name measured with a default Paint; the legend is made 2.5 times
				// that width.
				int labelWidth = (int) (new Paint().measureText((dataObj.getJSONObject(j).getString("field"))));
				if (biggestLabel < labelWidth) biggestLabel = labelWidth;
			}

			graphView.setScrollable(false);
			graphView.setScalable(false);
	        graphView.setShowLegend(true);
			// Pads the Y axis by 5% of the range at each end: min 10 and max 30 give bounds 31 and
			// 9, while equal min and max give no padding. The totals are null only when no series
			// was added.
			if (totalMaxY != null &&  totalMinY != null) graphView.setManualYAxisBounds(totalMaxY + (totalMaxY - totalMinY) * 0.05,totalMinY - (totalMaxY - totalMinY) * 0.05);
			graphView.setLegendAlign(GraphView.LegendAlign.TOP);
			graphView.setLegendWidth((int) (biggestLabel * 2.5));
			
			if (LabelsX.length() > 0) graphView.setHorizontalLabels(LabelsX.split("#"));
			graphView.setEnabled(false);
			
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
		return graphView;
	}
}
