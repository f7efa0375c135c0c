/*
 * Shows the user's companies with their work-order totals, fetched from the backend, and opens a
 * company's work orders when its row is tapped. onCreate turns on the progress indicator and
 * starts an asynchronous request tagged "list". Downloader later passes the body to
 * DownloaderResponse, which hides the progress, parses the JSON and builds one WorkOrderObject per
 * entry of data.usercompanies. A fresh WorkOrderListAdapter is then bound to the ListView. The
 * list and adapter are static, so every instance of this screen shares them, and each successful
 * response replaces both.
 */
package com.solsavo.wsds.activities;

import android.content.Context;
import android.content.Intent;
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
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.structures.WorkOrderObject;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenWorkAloneManager extends ActivityClass
{
	
	/**
	 * Static, so it is shared by every instance of this screen; DownloaderResponse swaps in a new
	 * list instead of clearing this one.
	 */
	private static ArrayList<WorkOrderObject> listContents = new ArrayList<WorkOrderObject>();
	/**
	 * Rebuilt around the new list on each parsed response.
	 */
	private static WorkOrderListAdapter workOrderListAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.hasCommonMenu = true;
		this.hasCommonTitle = true;
		this.setContentView(R.layout.screen_work_alone_manager);
		// progress handled from here
		General.ShowHideProgress(this, true);
		
		ManageViews();

		// Only the default parameters are sent; the "list" tag comes back as the Tag argument of
		// DownloaderResponse.
		List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
		new Downloader().GetURLResponse_Async("https://backend.example/fetchworkorders.php", nameValuePairs, this, "list");
	}
	
	private void ManageViews() {
	}
	
    /**
     * Callback for the request started in onCreate. Progress is hidden first so it clears on every
     * path: the error marker, a failed login check, a parse exception, or success.
     */
    public void DownloaderResponse(String response, String Tag) {
        try {	
        	General.ShowHideProgress(this, false);
	        // A body containing this marker means the request itself failed, so a network-error
	        // dialog is shown and the current list is left bound.
	        if (response.contains("#!DOWNLOADER_ERROR!#")) {
	        	General.MessageBox(getString(R.string.network_error), getString(R.string.activate_valid_connection), this);    	
	        } else {
	        	// The shared list is replaced before the login check, so an early return below
	        	// leaves it empty while the ListView keeps its old adapter.
	        	listContents = new ArrayList<WorkOrderObject>();
	        	JSONObject jsonObject = Downloader.parseJSONResponse(response, this);
	        	if (jsonObject == null || !General.UserLoggedIn(jsonObject)) {
	        		return;
	        	}
        		ActivityTitle.UpdateCompanyTitleAndImageWithJSON(jsonObject, this);
	        	JSONObject data = jsonObject.getJSONObject("data");
	        	JSONArray userCompanies = data.getJSONArray("usercompanies");
	        	// The array order is kept; three entries in usercompanies give three rows in that
	        	// order.
	        	for (int i = 0; i < userCompanies.length(); i++) {
		        	JSONObject jo = (JSONObject)userCompanies.get(i);
		        	WorkOrderObject woo = new WorkOrderObject().CreateFromJSON(jo);
		        	listContents.add(woo);
	        	}
	        	workOrderListAdapter = new WorkOrderListAdapter(ApplicationClass.context, R.layout.work_alone_manager_list_item, listContents);
	    		ListView viewList = (ListView)this.findViewById(R.id.work_alone_manager_list);
	    		viewList.setAdapter(workOrderListAdapter);
	        }
        } catch (Exception e) {
			// A missing "data" or "usercompanies" key, or an element that is not an object, ends
			// up here; the error is logged and nothing is bound.
			Log.e("SiteWorkListActivity.DownloaderResponse", e.toString() + " " + General.NullToEmpty(e.getMessage()));
        }
    }
	
	/**
	 * Binds each WorkOrderObject to a row showing companyname and workorders_total, and opens
	 * ScreenWorkOrderList for the tapped item.
	 */
	private class WorkOrderListAdapter extends ArrayAdapter<WorkOrderObject> {

		public WorkOrderListAdapter(Context context, int textViewResourceId, ArrayList<WorkOrderObject> passedItems) {
			super(context, textViewResourceId, passedItems);
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {
			// Recycled rows are reused, and a row is inflated only when the ListView supplies
			// none.
			if (contentView == null) {
				LayoutInflater vi = (LayoutInflater) ScreenWorkAloneManager.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				contentView = vi.inflate(R.layout.work_alone_manager_list_item, null);
			}

			// The row comes from this adapter's own items, not from listContents, which a later
			// screen's response may have replaced.
			final WorkOrderObject woo = getItem(position);
			try {
				TextView viewName = (TextView)contentView.findViewById(R.id.work_alone_manager_list_item_company);
				viewName.setText(woo.Properties.get("companyname"));
				TextView viewStatus = (TextView)contentView.findViewById(R.id.work_alone_manager_list_item_count);
				viewStatus.setText(woo.Properties.get("workorders_total"));
				// The listener is replaced on every bind, so a recycled row opens the item it now
				// shows rather than the one it showed before.
				contentView.setOnClickListener(new View.OnClickListener() {
		            @Override
		            public void onClick(View view) {
		            	General.visualizeClickEvent(view);
		            	Intent listIntent = new Intent(ApplicationClass.context, ScreenWorkOrderList.class);
		            	// The object goes into the Intent whole, so WorkOrderObject must satisfy
		            	// one of putExtra's Serializable or Parcelable overloads.
		            	listIntent.putExtra("work_order", woo);
		            	General.StartActivityWithTransition(ScreenWorkAloneManager.this, listIntent);
		            }
		        });
			} catch (Exception e) {
				Log.e("WorkAloneManagerActivity.WorkOrderListAdapter.getView", e.toString() + " " + General.NullToEmpty(e.getMessage()) + "\nWorkOrderObject: " + woo.toString());
			}
			// The view is returned even after a failed bind, so a recycled row can keep text from
			// its earlier item.
			return contentView;
		}
	}
}
