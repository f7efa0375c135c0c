/*
 * Shows the analysis entries of one work order, passed in as a serialized extra, as a list whose
 * rows use a portrait or landscape layout chosen by Metrics.isPortrait. onCreate reads the extra
 * and calls ManageViews, which sets the company title and attaches the adapter. The adapter and
 * getView both read the same curWorkOrder.Analysis list by position. A configuration change
 * refreshes the adapter so rows are rebuilt for the new orientation. Rows without an assigned
 * worker show an assign button that opens ScreenWorkersList with that entry under the key
 * "work_order_analysis".
 */
package com.solsavo.wsds.activities;

import android.content.Context;
import android.content.Intent;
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
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.User;
import com.solsavo.wsds.structures.WorkOrderAnalysisObject;
import com.solsavo.wsds.structures.WorkOrderObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

@SuppressWarnings("unused")
public class ScreenWorkOrderList extends ActivityClass {
	/**
	 * Set only from the "work_order" extra; it stays null if the extra is missing or is not a
	 * WorkOrderObject, and then ManageViews fails inside its try blocks and no list is shown.
	 */
	private WorkOrderObject curWorkOrder;
	/**
	 * Null until ManageViews succeeds, so onConfigurationChanged relies on its own catch before
	 * then.
	 */
	private WorkOrderListAdapter workOrderListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		try {
			hasCommonMenu = true;
			hasCommonTitle = true;
			setContentView(R.layout.screen_work_order_list);

			// Progress is turned off here because everything shown comes from the passed work
			// order and no request is started.
			General.ShowHideProgress(ScreenWorkOrderList.this, false);

			try {
				curWorkOrder = (WorkOrderObject) getIntent().getSerializableExtra("work_order");					
			} catch (Exception e) { }	

			ManageViews();
		} catch(Exception e) {
			Log.e("WorkOrderListActivity.onCreate", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// workOrderListAdapter is null when ManageViews failed, so any exception is ignored.
		// Refreshing makes getView re-inflate rows with the layout for the new orientation.
		try { workOrderListAdapter.notifyDataSetChanged(); } catch (Exception e) { }
	}
	
    private void ManageViews() {
		// Kept in its own try so that a missing company name or view does not stop the adapter
		// setup below.
		try { 
			((TextView) findViewById(R.id.activity_title_company)).setText(curWorkOrder.Properties.get("companyname"));
		} catch (Exception e) { }
    	try {
			ActivityTitle.UpdateCompanyTitleAndImage(curWorkOrder.Properties.get("companyname"), User.companyId, ScreenWorkOrderList.this);
			
			// The adapter is backed by curWorkOrder.Analysis, the same list getView indexes, so
			// positions line up.
			workOrderListAdapter = new WorkOrderListAdapter(ApplicationClass.context, 
					R.layout.work_order_list_item, curWorkOrder.Analysis);
			((ListView) findViewById(R.id.work_order_list_list)).setAdapter(workOrderListAdapter);
    	} catch (Exception e) {
			ErrorHandler.PrintError(e);    		
    	}
	}
	
    // WorkOrder's adapter for list view
    private class WorkOrderListAdapter extends ArrayAdapter<WorkOrderAnalysisObject>{    	
    	private SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

    	public WorkOrderListAdapter(Context context, int textViewResourceId, ArrayList<WorkOrderAnalysisObject> passedItems) {
    		super(context, textViewResourceId, passedItems);
    	}
    	
    	@Override
    	public View getView(int position, View contentView, ViewGroup parent) {
    		// A fresh row is inflated on every call and contentView is not reused, so after
    		// notifyDataSetChanged the rows always match the current orientation.
    		View view = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(Metrics.isPortrait ? 
    				R.layout.work_order_list_item : R.layout.work_order_list_item_landscape, null);
    		final WorkOrderAnalysisObject woao = curWorkOrder.Analysis.get(position);
    		
    		try {      	            	
	    		TextView viewDeadLine = (TextView) view.findViewById(R.id.work_order_list_item_deadline);
	    		// The deadline is taken as seconds and turned into milliseconds by appending
	    		// "000", so "90" becomes 90000 ms; a missing or non-numeric value makes parseLong
	    		// throw, and the catch below leaves the rest of the row unfilled.
	    		viewDeadLine.setText(dateFormat.format(new Date(Long.parseLong(woao.Properties.get("epochdeadline") + "000"))));     
	    		
	    		TextView viewSite = (TextView) view.findViewById(R.id.work_order_list_item_site);
	    		viewSite.setText(woao.Properties.get("sitename"));
	
	    		TextView viewJob = (TextView) view.findViewById(R.id.work_order_list_item_job);
	    		viewJob.setText(woao.Properties.get("description"));
	    		
	    		TextView viewWorker = (TextView) view.findViewById(R.id.work_order_list_item_worker);
	    		// A null value throws on trim; a value that is blank after trimming counts as
	    		// unassigned.
	    		String assignedTo = woao.Properties.get("p_actors_assignedto").trim();
	    		if (assignedTo.equals(""))
	    			viewWorker.setText(getString(R.string.work_alone_manager_not_assigned));
	    		else
	    			viewWorker.setText(assignedTo);
	    		
	    		TextView viewAssign = (TextView) view.findViewById(R.id.work_order_list_item_assign);
	    		// The assign button is visible only for unassigned entries, though its listener is
	    		// attached either way.
	    		viewAssign.setVisibility(assignedTo.equals("") ? View.VISIBLE : View.GONE);
	    		viewAssign.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						General.visualizeClickEvent(v);
						
						Intent intent = new Intent(ApplicationClass.context, ScreenWorkersList.class);
						// The key matches what ScreenWorkersList reads, and woao is final so each
						// listener keeps its own row's entry.
						intent.putExtra("work_order_analysis", woao);
						General.StartActivityWithTransition(ScreenWorkOrderList.this, intent);
					}
				});
    		} catch (Exception e) {
    			Log.e("WorkOrderListActivity.WorkOrderListAdapter.getView", e.toString() + 
    					" " + General.NullToEmpty(e.getMessage()) + "\nWorkOrderObject: " + woao.toString());
    		}    		

    		return view;
    	}    	
    }	
}
