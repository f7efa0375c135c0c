/*
 * Lists the runs of one area and field, and the sites within each run, using data fetched from the
 * server. onCreate clears the working site, shows progress and requests the runs asynchronously.
 * The Downloader calls DownloaderResponse, which checks for the error marker, parses the JSON and
 * checks login before handing the text to ParsingThread. ParsingThread builds the view tree with
 * ParseServerResponse and passes it to the AfterParse handler, which swaps the scroll content and
 * hides progress. A site row click opens ScreenSite, and a long press shows a summary dialog with
 * an optional map button. Both are blocked when the app is attached to a different site.
 */
package com.solsavo.wsds.activities;

import android.app.AlertDialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.objects.ExtendedImageDownloader;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.Compatibility;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.SiteObject;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenField extends ActivityClass {

	/**
	 * Read from the "area" and "field" extras, sent with the request; fieldName is also passed on
	 * to the map screen.
	 */
	private String areaName, fieldName;
	private ParsingThread parsingThread;

	protected void onCreate(Bundle savedInstanceState){
		hasCommonMenu = true;
		hasCommonTitle = true;
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_field);
		
		// Hidden again by AfterParse on success, or by DownloaderResponse on its error paths.
		General.ShowHideProgress(this, true);
		
		areaName = getIntent().getStringExtra("area");
		fieldName = getIntent().getStringExtra("field");
		// Cleared so no site stays selected while this list is shown. onResume repeats this when
		// the user returns from a site screen.
		ApplicationClass.WorkingSiteId = null;
		ApplicationClass.WorkingSiteName = null;
		ApplicationClass.WorkingSiteIp = null;
		ManageViews();
		
		List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
		nameValuePairs.add(new BasicNameValuePair("showing", "runs"));
		nameValuePairs.add(new BasicNameValuePair("area", areaName));
		nameValuePairs.add(new BasicNameValuePair("field", fieldName));
		// The reply is delivered to DownloaderResponse.
		new Downloader().GetURLResponse_Async("https://portal.example/fetchruns.php", nameValuePairs, this, "list");
	}
	@Override
	protected void onPause(){
		super.onPause();
		// The parser reference is dropped only when the activity is finishing, not on a plain
		// pause.
		if(isFinishing()){
			this.parsingThread = null;
		}
	}
	@Override
	protected void onResume(){
		ApplicationClass.WorkingSiteId = null;
		ApplicationClass.WorkingSiteName = null;
		ApplicationClass.WorkingSiteIp = null;
		super.onResume();
	}
	private void ManageViews(){
		
	}
	
	/**
	 * Receives the built container in msg.obj and replaces the scroll view's children with it.
	 * Each step catches its own exceptions, so progress is still hidden even if the swap fails.
	 */
	private Handler AfterParse = new Handler() {
		public void handleMessage(Message msg) {
			try{
				ScrollView viewScroll = ((ScrollView) findViewById(R.id.field_scroll));
				viewScroll.removeAllViews();
				viewScroll.addView((View) msg.obj);
			}
			catch(Exception ex){}
			try{
				General.ShowHideProgress(ScreenField.this, false);
			}
			catch(Exception ex){}
		};
	};
	
	public void DownloaderResponse(String response, String Tag){
		try{
			// Failures are detected through this marker text in the response, not through an
			// exception.
			if(response.contains("#!DOWNLOADER_ERROR!#")){
				General.MessageBox(getString(R.string.network_error), getString(R.string.activate_valid_connection), this);
			}
			else{
				JSONObject jsonObject = null;
				// A reply that is not JSON leaves jsonObject null, and the raw text is then shown
				// as a server message.
				try{
					jsonObject = new JSONObject(response);
				}
				catch(Exception ex){}
				if(jsonObject != null){
					// Both outcomes return here and skip the hide at the end. On the logged-in
					// path, AfterParse hides the progress.
					if(General.UserLoggedIn(jsonObject)){
						ActivityTitle.UpdateCompanyTitleAndImageWithJSON(jsonObject, this);
						parsingThread = new ParsingThread();
						parsingThread.response = response;
						// run() is called directly, so parsing executes on the calling thread, and
						// the result reaches the handler as a queued message.
						parsingThread.run();
					}
					return;
				}
				else{
					General.MessageBox(getString(R.string.server_message), response, this, true);
				}
			}
		}
		catch(Exception ex){
			ErrorHandler.PrintError(ex);
			try{
				General.ShowHideProgress(this, false);
			}
			catch(Exception eex){}
			return;
		}
		try{
			General.ShowHideProgress(this, false);
		}
		catch(Exception ex){}
	}
	/**
	 * Any JSON error is logged and the container built so far is returned. If the third run lacks
	 * "status", for example, the first two runs are still shown.
	 */
	private ViewGroup ParseServerResponse(String response){
		
		LinearLayout viewScrollContainer = new LinearLayout(ApplicationClass.context);
		viewScrollContainer.setOrientation(LinearLayout.VERTICAL);
		
		try{
			// Expected shape: data.rans is an array of runs, each with ran, status, icon,
			// runhtmlreport and a sites array.
			JSONObject jsonData = (new JSONObject(response)).getJSONObject("data");
			JSONArray jsonRuns = jsonData.getJSONArray("rans");
			for(int i = 0; i < jsonRuns.length(); i++){
				
				JSONObject jsonRun = (JSONObject) jsonRuns.get(i);
				final RunObject runObject = new RunObject(jsonRun.getString("ran"), jsonRun.getString("status"), jsonRun.getString("icon"), jsonRun.getString("runhtmlreport"));
				
				LinearLayout viewRunContainer = new LinearLayout(ApplicationClass.context);
				viewScrollContainer.addView(viewRunContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				viewRunContainer.setOrientation(LinearLayout.VERTICAL);
				viewRunContainer.setBackgroundColor(Color.parseColor("#55d7d7d7"));
				((LinearLayout.LayoutParams) viewRunContainer.getLayoutParams()).bottomMargin = Metrics._5DIPS;
				
				View viewListCaption = ((LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_caption_text_graph, null);
				viewRunContainer.addView(viewListCaption, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				((TextView) viewListCaption.findViewById(R.id.list_item_caption_text)).setText(runObject.name);
					ImageView viewListCaptionGraph = (ImageView) viewListCaption.findViewById(R.id.list_item_caption_graph);
					(new ExtendedImageDownloader()).DownloadImage(viewListCaptionGraph, runObject.icon, ExtendedImageDownloader.DownloadMethod.SECURE, true);
				viewListCaption.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						General.visualizeClickEvent(v);
						General.MessageBox(getString(R.string.summary) + " " + runObject.name, runObject.summary, ScreenField.this, true);
						// Returns false, so the long press is not reported as consumed.
						return false;
					}
				});
				
				LinearLayout viewSiteContainer = new LinearLayout(ApplicationClass.context);
				viewRunContainer.addView(viewSiteContainer, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				viewSiteContainer.setOrientation(LinearLayout.VERTICAL);
				
				JSONArray jsonSites = jsonRun.getJSONArray("sites");
				for(int siteIndex = 0; siteIndex < jsonSites.length(); siteIndex++){
					
					JSONObject jsonSite = (JSONObject) jsonSites.get(siteIndex);
					// Built from the listed keys, then given the whole site JSON through
					// CreateFromJSON.
					final SiteObject siteObject = new SiteObject(jsonSite.getString("id"), jsonSite.getString("name"), jsonSite.getString("production"), jsonSite.getString("status"), jsonSite.getString("statustext"), jsonSite.getString("sitehtmlreport"));
					siteObject.CreateFromJSON(jsonSite);
					
					View viewListRow = ((LayoutInflater) getSystemService(Service.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_row_text_value_status, null);
					viewSiteContainer.addView(viewListRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
					// Colours alternate within each run and restart at index 0 for the next run,
					// so the first row always gets the even colour.
					viewListRow.setBackgroundColor(getResources().getColor(siteIndex % 2 == 0 ? R.color.wsds_list_row_even_bg : R.color.wsds_list_row_odd_bg));
					((TextView) viewListRow.findViewById(R.id.list_item_row_text)).setText(siteObject.name);
					((TextView) viewListRow.findViewById(R.id.list_item_row_value)).setText(siteObject.value);
					TextView viewRowStatus = (TextView) viewListRow.findViewById(R.id.list_item_row_status);
					viewRowStatus.setText(siteObject.statusText);
					
					// A status that is not a number is logged and left at 0, so it shows green.
					// For example, "-1" gives yellow, "0" green and "2" red.
					int statusInt = 0;
					try{
						statusInt = Integer.parseInt(siteObject.status);
					}
					catch(Exception ex){
						ErrorHandler.PrintError(ex);
					}
					int statusResource;
					if(statusInt < 0)
						statusResource = R.drawable.status_box_yellow;
					else if(statusInt == 0)
						statusResource = R.drawable.status_box_green;
					else
						statusResource = R.drawable.status_box_red;
					Compatibility.setBackground(viewRowStatus, getResources().getDrawable(statusResource));
					
					viewListRow.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							General.visualizeClickEvent(v);
							// While attached to a site, only that site's row may open. Other rows
							// show the restriction message, with "###" replaced by the attached
							// site name.
							if(ApplicationClass.isAttachedToSite() && !General.NullToEmpty(ApplicationClass.AttachedSiteId).equals(siteObject.id)){
								General.MessageBox(getString(R.string.attached_site_restrictions_title), getString(R.string.attached_site_restrictions_message).replace("###", ApplicationClass.AttachedSiteName), ScreenField.this);
							}
							else{
								Intent intent = new Intent(ApplicationClass.context, ScreenSite.class);
								intent.putExtra("siteId", siteObject.id);
								intent.putExtra("siteName", siteObject.name);
								General.StartActivityWithTransition(ScreenField.this, intent);
							}
						}
					});
					
					
					viewListRow.setOnLongClickListener(new View.OnLongClickListener(){
						@Override
						public boolean onLongClick(View v) {
							try{
								General.visualizeClickEvent(v);
								
								if(ApplicationClass.isAttachedToSite() && !General.NullToEmpty(ApplicationClass.AttachedSiteId).equals(siteObject.id)){
									General.MessageBox(getString(R.string.attached_site_restrictions_title), getString(R.string.attached_site_restrictions_message).replace("###", ApplicationClass.AttachedSiteName), ScreenField.this);
								}
								else{
								
									LinearLayout viewDialog = new LinearLayout(ScreenField.this);
									viewDialog.setOrientation(LinearLayout.VERTICAL);
									viewDialog.setPadding(Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS);
									viewDialog.setGravity(Gravity.CENTER);
	
									TextView viewMessage = new TextView(ScreenField.this);
									viewMessage.setText(Html.fromHtml("<b>" + getString(R.string.summary) + " " + siteObject.name + "</b><br>" + siteObject.summary));
									viewDialog.addView(viewMessage, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
									
									TextView viewMap = new TextView(ScreenField.this);
									viewMap.setText(R.string.sitelist_view_map);
									// The map button is shown only when Properties holds a
									// non-empty "lat" value.
									viewMap.setVisibility(siteObject.Properties.containsKey("lat") && !General.NullToEmpty(siteObject.Properties.get("lat")).equals("") ? View.VISIBLE : View.GONE);
									viewMap.setMinimumHeight(Metrics._48DIPS);
									viewMap.setGravity(Gravity.CENTER);
									viewMap.setTextColor(Color.BLACK);
									viewMap.setBackgroundResource(R.drawable.button_round_grey);
									// The button is half the shorter screen side wide; a 720x1280
									// screen gives 360 pixels.
									viewDialog.addView(viewMap, new LinearLayout.LayoutParams(Math.min(Metrics.screenWidth, Metrics.screenHeight) / 2, LayoutParams.WRAP_CONTENT));
									viewMap.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											try{
												General.visualizeClickEvent(v);
												Intent intent = new Intent(ApplicationClass.context, ScreenOpenStreetMap.class);
												// The whole site object goes with the Intent,
												// together with the run name and field, for the map
												// screen.
												intent.putExtra("site", siteObject);
												intent.putExtra("run", runObject.name);
												intent.putExtra("field", fieldName);
												General.StartActivityWithTransition(ScreenField.this, intent);
											}
											catch(Exception ex){
												ErrorHandler.PrintError(ex);
											}
										};
									});
									
									new AlertDialog.Builder(ScreenField.this)
											.setView(viewDialog)
											.setPositiveButton(getString(R.string.answer_ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int whichButton) {
													dialog.dismiss();
												}
											}).setCancelable(false).create().show();
								
								}
							}
							catch(Exception ex){
								ErrorHandler.PrintError(ex);
							}
							// Returning true consumes the long press, so the row's click listener
							// does not also fire.
							return true;
						}
					});
					
				}
			}
		}
		catch(Exception ex){
			ErrorHandler.PrintError(ex);
		}
		
		return viewScrollContainer;
	}
	/**
	 * One run's values. The summary HTML is flattened to plain text when the object is built.
	 */
	public class RunObject{
		String name, status, icon, summary;
		public RunObject(String name, String status, String icon, String summary){
			this.name = name;
			this.status = status;
			this.icon = icon;
			this.summary = Html.fromHtml(summary).toString();
		}
	}
	
	/**
	 * Carries the response text into run(), which builds the views and posts them to AfterParse.
	 * The Handler was created with the activity, so the message is handled on the main thread.
	 */
	private class ParsingThread extends Thread{
		public String response;
		public void run(){
			try{
				Message newMsg = new Message();
				newMsg.obj = ParseServerResponse(response);
				AfterParse.sendMessage(newMsg);
			}
			catch(Exception ex){
				ErrorHandler.PrintError(ex);
			}
		}
	}
}
