/*
 * Fetches the workers available for one work order analysis and lists them. onCreate reads the
 * analysis passed from ScreenWorkOrderList, shows progress and starts an asynchronous request
 * carrying the analysis id as "woid", handing over the activity and the tag "list".
 * DownloaderResponse then hides progress, parses the reply and builds the adapter. The adapter and
 * getView share listContents, and rows are inflated in a portrait or landscape layout chosen by
 * Metrics.isPortrait. Tapping a row only plays the click effect.
 */
package com.solsavo.wsds.activities;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.WorkOrderAnalysisObject;
import com.solsavo.wsds.structures.WorkerObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ScreenWorkersList extends ActivityClass {
	/**
	 * Null when the extra is missing; reading its id in onCreate then throws, so the request is
	 * never sent and progress stays visible.
	 */
	private WorkOrderAnalysisObject curWorkOrderAnalysis;			// current work order analysis to asign workers to
	/**
	 * Replaced with a new list each time a response is handled; getView indexes it directly.
	 */
	private ArrayList<WorkerObject> listContents;					// list of available workers

	/**
	 * Stays null until a successful response, so onConfigurationChanged relies on its catch before
	 * then.
	 */
	private WorkerListAdapter workerListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		try {
			hasCommonMenu = true;
			hasCommonTitle = true;
			setContentView(R.layout.screen_workers_list);
    	
			General.ShowHideProgress(ScreenWorkersList.this, true);
    	
			// Retrieve the work order analysis to assign workers to
			try {
				curWorkOrderAnalysis = (WorkOrderAnalysisObject) getIntent().getSerializableExtra("work_order_analysis");					
			} catch (Exception e) { }	
    	
			ManageViews();
    	
			// Built on the default request parameters, so the worker request carries the analysis
			// id as one extra field.
			List <NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
			nameValuePairs.add(new BasicNameValuePair("woid", curWorkOrderAnalysis.Properties.get("id")));
    	
			(new Downloader()).GetURLResponse_Async("https://live.server.example/fetchavailableworkers.php", 
					nameValuePairs, ScreenWorkersList.this, "list");
		} catch(Exception e) {
			Log.e("WorkOrderListActivity.onCreate", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try { workerListAdapter.notifyDataSetChanged(); } catch (Exception e) { }
	}
	
	private void ManageViews() {
	}
	
	
	@SuppressWarnings("deprecation")
	public void DownloaderResponse(String response, String Tag) {
		try {
			// Progress is hidden first so that it goes away on the error path as well as on
			// success.
			General.ShowHideProgress(ScreenWorkersList.this, false);
						
			// A reply containing this marker is treated as a network failure, and only a message
			// box is shown.
			if (response.contains("#!DOWNLOADER_ERROR!#")) {
				General.MessageBox(getString(R.string.network_error), 
						getString(R.string.activate_valid_connection), ScreenWorkersList.this);
			} else {
				listContents = new ArrayList<WorkerObject>();
				JSONObject jsonObject = Downloader.parseJSONResponse(response, this);

				// If parsed JSON object was created properly extract the necessary data
				if (jsonObject != null) {
					// Nothing is listed when parsing returns null or General.UserLoggedIn rejects
					// the reply.
					if (General.UserLoggedIn(jsonObject)) {
						ActivityTitle.UpdateCompanyTitleAndImageWithJSON(jsonObject, ScreenWorkersList.this);
						
						// Workers are read from data.people; a missing key throws a JSONException,
						// which is caught below, and no adapter is set.
						JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("people");
						
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject jo = (JSONObject) jsonArray.get(i);

			    			// Create new WorkerObject from the current person entry
			    			WorkerObject wo = (new WorkerObject()).CreateFromJSON(jo);
			    			listContents.add(wo);
						}

						// The adapter is built over listContents, the same list getView reads, so
						// positions match.
						workerListAdapter = new WorkerListAdapter(ApplicationClass.context, 
								R.layout.workers_list_item, listContents);
						((ListView) findViewById(R.id.workers_list_list)).setAdapter(workerListAdapter);
					}
				}
			}
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}	
	
    // Workers adapter for list view
    private class WorkerListAdapter extends ArrayAdapter<WorkerObject>{    	
    	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    	public WorkerListAdapter(Context context, int textViewResourceId, ArrayList<WorkerObject> passedItems) {
    		super(context, textViewResourceId, passedItems);
    	}
    	
    	@Override
    	public View getView(int position, View contentView, ViewGroup parent) {
    		// A new row is inflated on each call and contentView is ignored, so a configuration
    		// change followed by notifyDataSetChanged picks up the right layout.
    		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(Metrics.isPortrait ? 
    				R.layout.workers_list_item : R.layout.workers_list_item_landscape, null);
    		final WorkerObject worker = listContents.get(position);
    		
    		try {      	            	
	    		TextView viewFirst = (TextView) view.findViewById(R.id.workers_list_item_first);
	    		viewFirst.setText(worker.Properties.get("firstname"));     
	    		 
	    		TextView viewLast = (TextView) view.findViewById(R.id.workers_list_item_last);
	    		viewLast.setText(worker.Properties.get("lastname"));
	    		
	    		TextView viewEmail = (TextView) view.findViewById(R.id.workers_list_item_email);
	    		viewEmail.setText(worker.Properties.get("email"));
	    		
	    		TextView viewCell = (TextView) view.findViewById(R.id.workers_list_item_cellphone);
	    		viewCell.setText(worker.Properties.get("cellphone"));
	
	    		TextView viewAssignment = (TextView) view.findViewById(R.id.workers_list_item_lastassignment);
	    		viewAssignment.setText(worker.Properties.get("lastassignment"));
	    		
	    		view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						General.visualizeClickEvent(v);
					}
				});
    		} catch (Exception e) {
    			Log.e("WorkersListActivity.WorkerListAdapter.getView", e.toString() + 
    					" " + General.NullToEmpty(e.getMessage()) + "\nWorkerObject: " + worker.toString());
    		}    		

    		return view;
    	}    	
    }	
}
