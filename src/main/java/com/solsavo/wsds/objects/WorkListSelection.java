/*
 * Fetches a company's work orders for a site and lets the user pick one from a dialog. Show opens
 * a progress dialog and posts the request; the reply arrives in DownloaderResponse, which builds
 * the dialog with one titled block per company, each holding rows for its work orders. A text
 * field above the list hides rows whose text does not start with the typed text. Tapping a row
 * reflectively calls WorkListSelectionResponse on the object given to Show and closes the dialog.
 * Show must run first, because it sets caller and progressDialog, which the later steps read.
 */
package com.solsavo.wsds.objects;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.statics.Compatibility;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/** 
 * A simple dialog to select between workorders.
 * In order to get a callback from this dialog...
 * 
 * You can use the reflection technique existing in the code, if your class has a method defined like this: 
 *  
 *  	public void WorkListSelectionResponse(String workId, String workName, String workCompany, String dead_line){
 *  	...
 *  	}
 *  
 *  The 'caller' parameter should be 'this' or a handle to your class/fragment.
 *  You will get the workId, workName, workCompany and deadline back in the function's parameters.
 */
public class WorkListSelection {
	
	/**
	 * Created in Show and dismissed at the start of DownloaderResponse.
	 */
	private ProgressDialog progressDialog;
	/**
	 * Object whose WorkListSelectionResponse method receives the picked work order; set by each
	 * Show call.
	 */
	private Object caller = null;
	private AlertDialog workDialog;

	/**
	 * Rows built for the latest reply; the filter listener walks this list, so it is cleared
	 * before every rebuild.
	 */
	private ArrayList<TextView> workItems = new ArrayList<TextView>();
	/**
	 * Formats deadlines in the device's default time zone, e.g. 14-11-2023 22:13:20.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat ("dd-MM-yyyy HH:mm:ss");
	
	/**
	 * Null ids and names are sent as empty strings; the method returns at once and the list
	 * appears later in DownloaderResponse.
	 */
	public void Show(Object caller, String companyName, String siteId, String siteName) {
		this.caller = caller;
		
		try {
			// Showing progress dialog
			progressDialog = new ProgressDialog(ApplicationClass.currentActivity);
			progressDialog.setMessage(ApplicationClass.context.getString(R.string.please_wait));
			progressDialog.show();
			
			List<NameValuePair> nameValuePairs  = Downloader.GetDefaultHttpRequestParameters();
			nameValuePairs.add(new BasicNameValuePair("siteid", General.NullToEmpty(siteId)));
			nameValuePairs.add(new BasicNameValuePair("sitename", General.NullToEmpty(siteName)));
			nameValuePairs.add(new BasicNameValuePair("companyname", General.NullToEmpty(companyName)));
        	 
        	// Passes this object with the tag "initial"; DownloaderResponse has the matching
        	// (response, tag) signature and ignores the tag.
        	new Downloader().GetURLResponse_Async("https://api.fieldsvc.example/fetchworkorders.php", nameValuePairs, this, "initial");
		}
		catch (Exception e) {
			ErrorHandler.PrintError(e);
			// progressDialog may still be null if its creation threw, so the dismiss is wrapped to
			// keep the error from escaping.
			try {
				progressDialog.dismiss();
			}
			catch (Exception e0) {
			}
		}
	}
	
	/**
	 * Builds and shows the picker from the reply, or shows a network message when the reply
	 * carries the error marker; a reply missing data.usercompanies or any expected field is logged
	 * and no dialog appears.
	 */
	public void DownloaderResponse(String response, String Tag) {
		try {
			progressDialog.dismiss();
		}
		catch (Exception e1) {
		}

		try {
			if( !response.contains("#!DOWNLOADER_ERROR!#") ) {
		    	JSONObject jObj = new JSONObject(response);          	
		    	
		    	ViewGroup viewDialog = (ViewGroup)((LayoutInflater)ApplicationClass.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.work_list_selection, null);
		    	
		    	EditText viewEdit = (EditText)viewDialog.findViewById(R.id.work_list_selection_edit);
		    	viewEdit.addTextChangedListener(new TextWatcher() {
		    	    public void afterTextChanged(Editable s) {}

		    	    public void beforeTextChanged(CharSequence s, int start, 
		    	        int count, int after) {
		    	    }

		    	    public void onTextChanged(CharSequence s, int start, 
		    	        int before, int count) {
		    	    	try {
			    	    	for(int i = 0; i < workItems.size(); i++) {
			    	    		// A row shows when the trimmed query is empty or is a
			    	    		// case-insensitive prefix of the row text; " PUMP" shows "Pump
			    	    		// check" and hides "Check pump".
			    	    		workItems.get(i).setVisibility(s.toString().trim().length() == 0 || workItems.get(i).getText().toString().toLowerCase().startsWith(s.toString().toLowerCase().trim()) ? View.VISIBLE : View.GONE);
			    	    	}
			    	    }
		    			catch (Exception e) {
		    				ErrorHandler.PrintError(e);
		    			}
		    	    }
		    	});
		    	
		    	LinearLayout viewList = (LinearLayout)viewDialog.findViewById(R.id.work_list_selection_list);
		    	
		    	// Rows from an earlier reply belong to a discarded view, so they are dropped
		    	// before the new ones are added.
		    	workItems.clear();
		    	
		    	JSONArray jCArr = jObj.getJSONObject("data").getJSONArray("usercompanies");
		    	for(int c = 0; c < jCArr.length(); c++) {
		    		// Final because the click listeners below capture it.
		    		final String workCompany = jCArr.getJSONObject(c).getString("companyname");
		    	
			    	// Title creation and its behaviour
			    	LinearLayout viewCompany = new LinearLayout (ApplicationClass.context);
			    	viewList.addView(viewCompany, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					viewCompany.setOrientation(LinearLayout.VERTICAL);
					Compatibility.setBackground(viewCompany, ApplicationClass.context.getResources().getDrawable(R.drawable.list_item_caption));
					viewCompany.setPadding(Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS);
					((LinearLayout.LayoutParams)viewCompany.getLayoutParams()).bottomMargin = Metrics._5DIPS;
					TextView viewCompanyTitle = new TextView (ApplicationClass.context);
					viewCompany.addView(viewCompanyTitle, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					viewCompanyTitle.setGravity(Gravity.CENTER);
					viewCompanyTitle.setPadding(Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS);
					viewCompanyTitle.setTextColor(Color.BLACK);
					viewCompanyTitle.setText(workCompany);
						
					JSONArray jWArr = jCArr.getJSONObject(c).getJSONArray("workorders_analysis");
			    	for(int w = 0; w < jWArr.length(); w++) {
			    		final JSONObject jsonWork = jWArr.getJSONObject(w);
			    		final String workId = jsonWork.getString("id");
			    		final String workName = jsonWork.getString("description");
			    		// Deadline arrives in epoch seconds, possibly fractional
			    		String epochdl = jsonWork.getString("epochdeadline");
			    		if( epochdl.contains(".") )
			    			epochdl = epochdl.substring(0, epochdl.indexOf("."));
			    		// Appending "000" turns seconds into milliseconds as text: "1700000000.75"
			    		// becomes "1700000000" and then "1700000000000".
			    		epochdl += "000";
			    		final String workDeadline = dateFormat.format(new Date(Long.parseLong(epochdl)));
			    	
				    	TextView viewWork = new TextView (ApplicationClass.context);
				    	viewCompany.addView(viewWork, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				    	// Row colours alternate by index within each company, so each company
				    	// block starts on the even colour.
				    	viewWork.setBackgroundColor(ApplicationClass.context.getResources().getColor(w % 2 == 0 ? R.color.wsds_list_row_even_bg : R.color.wsds_list_row_odd_bg));
					    viewWork.setPadding(Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS);
						viewWork.setTextColor(Color.BLACK);
						// The name comes first in the displayed text, so the prefix filter
						// effectively matches names.
						viewWork.setText(Html.fromHtml("<b>" + workName + "</b><br/><small><font color=\"grey\">" + workDeadline + "</font></small>"));
						viewWork.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								General.visualizeClickEvent(v);
						        
						        try {
					        		// getDeclaredMethod only finds a method declared on the
					        		// caller's own class that takes four Strings, and invoke needs
					        		// it to be accessible; on failure the error is logged and the
					        		// dialog is still dismissed.
					        		caller.getClass().getDeclaredMethod("WorkListSelectionResponse", String.class, String.class, String.class, String.class).invoke(caller, workId, workName, workCompany, workDeadline);
						        }
								catch (Exception e) {
									ErrorHandler.PrintError(e);
								}
						        
						        try {
						        	workDialog.dismiss();
						        }
						        catch (Exception e0) {
						        }
							}
						});
						workItems.add(viewWork);
			    	}
		    	}
		        
				// A new dialog for each response: a shown dialog keeps the view it was first given.
				workDialog = new AlertDialog.Builder(ApplicationClass.currentActivity).setView(viewDialog).create();

		        workDialog.setOnShowListener(new DialogInterface.OnShowListener () {
					@Override
					public void onShow(DialogInterface dialog) {
				        // Width is 80% of the shorter screen side, e.g. 0.8 × 1080 = 864 on a
				        // 1080×1920 screen; the height is kept as the window already has it.
				        workDialog.getWindow().setLayout((int) (Math.min(Metrics.screenWidth, Metrics.screenHeight) * 0.8), workDialog.getWindow().getAttributes().height);
					}
				});
		        workDialog.show();
			} else {
				General.MessageBox(ApplicationClass.context.getString(R.string.network_error), ApplicationClass.context.getString(R.string.activate_valid_connection), ApplicationClass.currentActivity);
			}
		}
		catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

	}
}
