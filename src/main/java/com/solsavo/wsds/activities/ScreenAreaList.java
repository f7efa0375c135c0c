/*
 * Lists areas and, under each, its fields, built from a JSON reply requested when the screen is
 * created. onCreate clears the working site held in ApplicationClass, wires the search toggle and
 * starts an asynchronous request. DownloaderResponse takes the reply and either shows a network or
 * server message or, for a logged-in JSON reply, updates the title and runs ParsingThread.
 * ParseServerResponse turns data.areas into caption blocks with one row per field, with icons
 * fetched by ExtendedImageDownloader, and AfterParse puts the result into the scroll view and
 * hides the loader. Tapping a field opens it, and long-pressing a caption or row shows its
 * plain-text summary.
 */
package com.solsavo.wsds.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.objects.ExtendedImageDownloader;
import com.solsavo.wsds.objects.SearchDialog;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenAreaList extends ActivityClass {

	// Objects
    private ParsingThread parsingThread;
	
	// Handlers
    private Handler AfterParse = new Handler() {
        // Exceptions here are swallowed without logging. The loader is still hidden below.
        @Override
        public void handleMessage(Message msg) {

        	try {

	            // replacing server response with parsed result
	            ScrollView viewScroll = (ScrollView)findViewById(R.id.area_scroll);
	            // A ScrollView holds a single child, so the old content must be removed before the
	            // new container is added.
	            viewScroll.removeAllViews();
	            viewScroll.addView((View)msg.obj);

        	} catch (Exception e) {
        	}

        	// hiding progress loader
        	try { General.ShowHideProgress(ScreenAreaList.this, false); }
        	catch (Exception e) { }

        }
    };
	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// enabling common menu
		hasCommonMenu = true;
		hasCommonTitle = true;
		
		// setting activity layout
		setContentView(R.layout.screen_area_list);

		// showing progress loader
		General.ShowHideProgress(this, true);
		
		// resetting selected site
     	ApplicationClass.WorkingSiteId = null;
     	// The site selection is cleared here and again in onResume, so this list always starts
     	// with no site selected, including when the user returns to it.
     	ApplicationClass.WorkingSiteName = null;
     	ApplicationClass.WorkingSiteIp = null;
     	ApplicationClass.WorkingSiteCompany = null;

		// attaching objects to views
		ManageViews();
		
    	// requesting area list
    	List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
    	// The default request parameters are extended with showing=areas. The activity itself is
    	// passed as the receiver of the reply, under the tag "list".
    	nameValuePairs.add(new BasicNameValuePair("showing", "areas"));
    	Downloader downloader = new Downloader();
    	downloader.GetURLResponse_Async("https://live.example/fetchruns.php", nameValuePairs, this, "list");
		
	}

    @Override
    protected void onPause() {
        super.onPause();

		// destroying parsing thread if user exits this activity
		if (isFinishing()) parsingThread = null;
    }

	@Override
	protected void onResume() {

		// resetting selected site
     	ApplicationClass.WorkingSiteId = null;
     	ApplicationClass.WorkingSiteName = null;
     	ApplicationClass.WorkingSiteIp = null;
     	ApplicationClass.WorkingSiteCompany = null;
		
		// super.onResume runs only after the working site has been reset.
		super.onResume();
	}
	
	
    // Private and Public Methods
    private void ManageViews() {
    	// search over areas, fields and sites; a second tap closes it
    	findViewById(R.id.area_search).setOnClickListener(new View.OnClickListener() {
    		// Whether search_base is present is the only record of whether search is open. If it
    		// is present, it is removed from its parent; otherwise a new SearchDialog is built on
    		// activity_base.
    		public void onClick(View v) {
    			General.visualizeClickEvent(v);
    			View viewSearch = findViewById(R.id.search_base);
    			if (viewSearch != null) ((ViewGroup)viewSearch.getParent()).removeView(viewSearch);
    			else new SearchDialog(ScreenAreaList.this, (ViewGroup)findViewById(R.id.activity_base));
    		}
    	});
    }
	
    /**
     * Handles the reply text. The downloader marker means a network error, JSON goes on to the
     * login check and parsing, and any other text is shown as a server message. The loader is
     * hidden for every path except a JSON reply.
     */
    public void DownloaderResponse(String response, String Tag) {
    	try {

    		// A null response throws here and ends in the catch below, which logs it and hides the
    		// loader.
    		if (response.contains("#!DOWNLOADER_ERROR!#")) {
    			
    			// displaying network error
    			General.MessageBox(getString(R.string.network_error),getString(R.string.activate_valid_connection),this);
    			
    		} else {
    			
    			// verifying if response is JSON data or error from server
    			JSONObject jsonCheck = null;
    			// A failed parse leaves jsonCheck null, and that is what marks the reply as a
    			// plain-text server message.
    			try { jsonCheck = new JSONObject(response); } catch (Exception e) {}
    			
    			if (jsonCheck != null) {
    				
        			// verifying user login
        			if (General.UserLoggedIn(jsonCheck)) {
        		    	
	    	        	// updating action bar icon
        	        	ActivityTitle.UpdateCompanyTitleAndImageWithJSON(jsonCheck,this);        			
        				
        				// running parsing thread
        				parsingThread = new ParsingThread();
        				parsingThread.response = response;
        				// The call is synchronous, so AfterParse already has the result queued
        				// when this returns.
        				parsingThread.run();
        				
        			}
        			// The method returns before the hide at the end, so for a JSON reply the
        			// loader is hidden only by AfterParse, once a parse has run.
        			return;
        			
    			} else {
    				
    				// displaying error
    				General.MessageBox(getString(R.string.server_message), response, this, true);
    				
    			}

    		}
    		
    	} catch (Exception e) {
    		ErrorHandler.PrintError(e);
    		// The loader is hidden at once, since no parse result will follow.
    		try { General.ShowHideProgress(this, false); } catch (Exception e2) {}
    		return;
    	}

    	// Reached after the network-error message and after a plain-text server message.
    	try { General.ShowHideProgress(this, false); } catch (Exception e) {}
    	
    }

    /**
     * Any JSON error ends the parse, but the areas already added are kept, because the container
     * is created and returned outside the try. For example, if the third area lacks "icon", the
     * list shows the first two.
     */
    private ViewGroup ParseServerResponse(String response) {

    	// creating layout
    	LinearLayout viewScrollContainer = new LinearLayout(ApplicationClass.context);
    	viewScrollContainer.setOrientation(LinearLayout.VERTICAL);

    	try {

	    	// removing previous layout
	    	((ScrollView)findViewById(R.id.area_scroll)).removeAllViews();

	    	// parsing JSON
    		JSONObject jsonObject = new JSONObject(response);
    		// Expects the shape {"data":{"areas":[...]}}. A missing key throws and leaves an empty
    		// container.
    		JSONArray jsonArray = jsonObject.getJSONObject("data").getJSONArray("areas");

    		for (int i=0;i<jsonArray.length();i++) {

	    		JSONObject jsonArea = (JSONObject)jsonArray.get(i);
	    		final AreaObject areaObject = new AreaObject(
	    				jsonArea.getString("area"),
	    				jsonArea.getString("status"),
	    				jsonArea.getString("icon"),
	    				jsonArea.getString("areahtmlreport")
	    		);

	    		// creating area layout
		    	LinearLayout viewAreaContainer = new LinearLayout(ApplicationClass.context);
		    	viewScrollContainer.addView(viewAreaContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		    	viewAreaContainer.setOrientation(LinearLayout.VERTICAL);
		    	// Every area block uses this fixed light grey behind its caption and fields.
		    	viewAreaContainer.setBackgroundColor(Color.parseColor("#f0f0f0"));
		    	((LinearLayout.LayoutParams)viewAreaContainer.getLayoutParams()).bottomMargin = Metrics._5DIPS;

				// creating list view
				View viewListCaption = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_caption_text_graph, null);
				viewAreaContainer.addView(viewListCaption, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// area name
				((TextView)viewListCaption.findViewById(R.id.list_item_caption_text)).setText(areaObject.name);

				// icon
				ImageView viewListCaptionImage = ((ImageView)viewListCaption.findViewById(R.id.list_item_caption_graph));

				// Attaching Icon to ImageView
				ExtendedImageDownloader extendedImageDownloader = new ExtendedImageDownloader();
				extendedImageDownloader.DownloadImage(viewListCaptionImage,areaObject.icon,ExtendedImageDownloader.DownloadMethod.SECURE,true);

				// showing summary on long click
				viewListCaption.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View v) {

						General.visualizeClickEvent(v);

						// displaying summary
						General.MessageBox(getString(R.string.summary) + " " + areaObject.name, areaObject.summary, ScreenAreaList.this, true);

						// Returns false, so the long press is not consumed. The caption has no
						// click listener set here.
						return false;
					}
				});


	    	

	    		// creating field layout
		    	LinearLayout viewFieldContainer = new LinearLayout(ApplicationClass.context);
		    	viewAreaContainer.addView(viewFieldContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		    	viewFieldContainer.setOrientation(LinearLayout.VERTICAL);

	    		// Each area must carry a "fields" array. If it is missing, the loop stops and the
	    		// fields of this and any later areas are not shown.
	    		JSONArray jsonFields = jsonArea.getJSONArray("fields");
		    	for (int ii=0;ii<jsonFields.length();ii++) {

		    		JSONObject jsonField = (JSONObject)jsonFields.get(ii);
		    		final FieldObject fieldObject = new FieldObject(
		    				jsonField.getString("field"),
		    				jsonField.getString("production"),
		    				jsonField.getString("status"),
		    				jsonField.getString("statustext"),
		    				jsonField.getString("icon"),
		    				jsonField.getString("fieldhtmlreport")
		    		);


					// creating list view
					View viewListRow = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_row_text_graph, null);
					viewFieldContainer.addView(viewListRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

					// row colour
					viewListRow.setBackgroundColor(getResources().getColor(ii%2==0?R.color.wsds_list_row_even_bg:R.color.wsds_list_row_odd_bg));

					// field name
					((TextView)viewListRow.findViewById(R.id.list_item_row_text)).setText(fieldObject.name);
					((TextView)viewListRow.findViewById(R.id.list_item_row_text)).setTextColor(getResources().getColor(R.color.wsds_list_row_even_text));

					// icon
					ImageView viewListImage = ((ImageView)viewListRow.findViewById(R.id.list_item_row_graph));

					// Attaching Icon to ImageView
					ExtendedImageDownloader extendedImageDownloader2 = new ExtendedImageDownloader();
					extendedImageDownloader2.DownloadImage(viewListImage,fieldObject.icon,ExtendedImageDownloader.DownloadMethod.SECURE,true);

					// opening field
					viewListRow.setOnClickListener(new View.OnClickListener() {

						public void onClick(View v) {

							General.visualizeClickEvent(v);

							// stopping all image downloads
							ExtendedImageDownloader.StopAllDownloads();

							// loading next activity
							Intent intent = new Intent(ApplicationClass.context,ScreenField.class);
							// The field screen receives only the area and field names.
							intent.putExtra("area",areaObject.name);
							intent.putExtra("field",fieldObject.name);
							General.StartActivityWithTransition(ScreenAreaList.this, intent);
						}

					});

					// showing summary on long click
					viewListRow.setOnLongClickListener(new View.OnLongClickListener() {
						public boolean onLongClick(View v) {

							General.visualizeClickEvent(v);

							// displaying summary
							General.MessageBox(getString(R.string.summary) + " " + fieldObject.name, fieldObject.summary, ScreenAreaList.this, true);

							// Consumed, so the row's click does not open the field as well.
							return true;
						}
					});

		    	}

    		}

    	} catch (Exception e) {
    		ErrorHandler.PrintError(e);
    	}

	    return viewScrollContainer;

    }

    /**
     * Holds one area's JSON values. The listeners here read only name and summary, and icon feeds
     * the caption image.
     */
    public class AreaObject {
    	String name;
    	String status;
    	String icon;
    	String summary;
    	
    	/**
    	 * summary keeps only the text of the HTML report. For example, "<b>Ok</b> &amp; on"
    	 * becomes "Ok & on".
    	 */
    	public AreaObject(String name, String status, String icon, String summary) {
    		this.name = name;
    		this.status = status;
    		this.icon = icon;
    		this.summary = Html.fromHtml(summary).toString();
    	}
    }
    
    public class FieldObject {
    	String name;
    	String value;
    	String status;
    	String statusText;
    	String icon;
    	String summary;
    	
    	/**
    	 * value is taken from "production" and statusText from "statustext". summary is reduced to
    	 * plain text in the same way as in AreaObject.
    	 */
    	public FieldObject(String name, String value, String status, String statusText, String icon, String summary) {
    		this.name = name;
    		this.value = value;
    		this.status = status;
    		this.statusText = statusText;
    		this.icon = icon;
    		this.summary = Html.fromHtml(summary).toString();
    	}
    }

    
    // Threads
    private class ParsingThread extends Thread {
    	/**
    	 * Must be set before run(), since ParseServerResponse parses this string.
    	 */
    	public String response;
        public void run() {
			try {

				// creating thread result
				Message newMsg = new Message();
				
				// parsing data
				newMsg.obj = ParseServerResponse(response);
				
				// sending result to handler
        		AfterParse.sendMessage(newMsg);
				
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		}
    } 

}
