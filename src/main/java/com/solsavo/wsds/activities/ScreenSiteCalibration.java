/*
 * Loads a site's calibration sensors from a server, shows one tab per well with a row per sensor,
 * and lets a non-guest user enter new values and send them back. onCreate resolves the site, wires
 * the controls in ManageViews, then calls RefreshList, whose async request returns through
 * DownloaderResponse with tag "read". That callback hands the JSON to CreateScreenFromJSON, which
 * merges it into the shared wells list, rebuilds the tab strip, and calls ShowTab, which fills the
 * list through CreateTabList. The queringServer flag is shared by all of these and keeps a second
 * read from starting while one is pending or while the submit dialog is open.
 */
package com.solsavo.wsds.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.services.NetworkStateReceiver;
import com.solsavo.wsds.statics.Compatibility;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.User;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the parsed wells, the selected tab index and the two yes/no flags, so that the submit
 * handler can read what the list rows and toggle buttons have written.
 */
public class ScreenSiteCalibration extends ActivityClass {

	private static final long REFRESH_TIME = 4000L;
	private static final String TABS_TAG = "#TABS#";
	private static final String LIST_TAG = "#LIST#";
	private String siteId, siteName;
	private ArrayList<WellObject> wells = new ArrayList<WellObject>();
	private boolean installComplete = false, confirm2 = false, firstTimeRequest = false;
	private int currentTab = 0, currentField = 0;
	private boolean queringServer = false;
	private Dialog dialogCS;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasCommonMenu = true;
		hasCommonTitle = true;
		setContentView(R.layout.screen_site_calibration);
		// Intent extras take priority; when they are absent, the application's working site is
		// used, and the result is written back so that the application-wide working site matches
		// this screen.
		siteId = getIntent().getStringExtra("siteId");
		siteName = getIntent().getStringExtra("siteName");
		if(siteId==null) siteId = ApplicationClass.getWorkingSiteId(false);
		if(siteName==null) siteName = ApplicationClass.getWorkingSiteName(false);
		ApplicationClass.WorkingSiteId = siteId;
		ApplicationClass.WorkingSiteName = siteName;
		ManageViews();
		firstTimeRequest = true;
		RefreshList();
	}

	/**
	 * Sends the "read" request, or does nothing when queringServer shows that a request or the
	 * submit dialog is still pending. The progress indicator is still shown whenever
	 * firstTimeRequest is set.
	 */
	private void RefreshList() {
		try {
			if(firstTimeRequest) General.ShowHideProgress(ScreenSiteCalibration.this, true);
			if(!queringServer) {
				List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters(); 
				nameValuePairs.add(new BasicNameValuePair("siteid",General.NullToEmpty(siteId)));
				// Set before the request starts, so a tap on refresh during the wait is ignored;
				// DownloaderResponse or the parse handler clears it.
				queringServer = true;
				// Chooses the endpoint. A non-empty proximity IP is used directly; otherwise a
				// fixed remote HTTPS host is used when the device is not attached to a site, and
				// port 8080 on the device itself is used when it is.
				if(!General.NullToEmpty(ApplicationClass.ProximitySiteIp).equals(""))
					new Downloader().GetURLResponse_Async("http://"+ApplicationClass.ProximitySiteIp+"/fetchcalibrationsensors.php", nameValuePairs, this, "read");
				else
					if(!ApplicationClass.isAttachedToSite())
						new Downloader().GetURLResponse_Async("https://live.sensorhub.example/proximity/fetchcalibrationsensors.php", nameValuePairs, this, "read");
					else new Downloader().GetURLResponse_Async("http://127.0.0.1:8080/fetchcalibrationsensors.php", nameValuePairs, this, "read");	
			}
		} catch(Exception e) { ErrorHandler.PrintError(e); General.ShowHideProgress(ScreenSiteCalibration.this, false); }
	}
	
	private void ManageViews() {
		try {
			findViewById(R.id.sitecalibration_back).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { finish(); } });
			(((EditText)findViewById(R.id.site_name_edit))).setText(General.NullToEmpty(siteName));
			(((EditText)findViewById(R.id.site_name_edit))).setEnabled(General.NullToEmpty(siteName).length()==0);
			(((EditText)findViewById(R.id.site_name_edit))).setFocusable(General.NullToEmpty(siteName).length()==0);
			(((TextView)findViewById(R.id.sitecalibration_datetime))).setText(DateFormat.getDateTimeInstance().format(new Date( )));
			findViewById(R.id.sitecalibration_options_box).setVisibility(User.isGuest() ? View.GONE : View.VISIBLE);
			
			// Each pair of buttons acts as a yes/no toggle: the chosen button turns blue and the
			// other grey, and the choice is stored in the site preferences as 1 or 0.
			findViewById(R.id.sitecalibration_install_complete_no).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					installComplete = false; 
					Compatibility.setBackgroundWithPaddings(findViewById(R.id.sitecalibration_install_complete_no), getResources().getDrawable(installComplete ? R.drawable.button_round_grey : R.drawable.button_round_blue));
					Compatibility.setBackgroundWithPaddings(findViewById(R.id.sitecalibration_install_complete_yes), getResources().getDrawable(installComplete ? R.drawable.button_round_blue : R.drawable.button_round_grey));
					getSharedPreferences(LocalFiles.SP_SITE, MODE_PRIVATE).edit().putInt("install_complete", installComplete ? 1 : 0).commit();
				} 
			});
			findViewById(R.id.sitecalibration_install_complete_yes).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					installComplete = true; 
					Compatibility.setBackgroundWithPaddings(findViewById(R.id.sitecalibration_install_complete_no), getResources().getDrawable(installComplete ? R.drawable.button_round_grey : R.drawable.button_round_blue));
					Compatibility.setBackgroundWithPaddings(findViewById(R.id.sitecalibration_install_complete_yes), getResources().getDrawable(installComplete ? R.drawable.button_round_blue : R.drawable.button_round_grey));
					getSharedPreferences(LocalFiles.SP_SITE, MODE_PRIVATE).edit().putInt("install_complete", installComplete ? 1 : 0).commit();
				} 
			});
			// Restores the saved choice by clicking the matching button. This must come after the
			// listeners are set, so that the click updates the field and the colours. A missing
			// key reads as 0, which selects "no".
			findViewById(getSharedPreferences(LocalFiles.SP_SITE, MODE_PRIVATE).getInt("install_complete", 0)==0 ? R.id.sitecalibration_install_complete_no : R.id.sitecalibration_install_complete_yes).performClick();

			findViewById(R.id.sitecalibration_confirm2_no).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					confirm2 = false; 
					Compatibility.setBackgroundWithPaddings(findViewById(R.id.sitecalibration_confirm2_no), getResources().getDrawable(confirm2 ? R.drawable.button_round_grey : R.drawable.button_round_blue));
					Compatibility.setBackgroundWithPaddings(findViewById(R.id.sitecalibration_confirm2_yes), getResources().getDrawable(confirm2 ? R.drawable.button_round_blue : R.drawable.button_round_grey));
					getSharedPreferences(LocalFiles.SP_SITE, MODE_PRIVATE).edit().putInt("confirm2", confirm2 ? 1 : 0).commit();
				} 
			});
			findViewById(R.id.sitecalibration_confirm2_yes).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					confirm2 = true; 
					Compatibility.setBackgroundWithPaddings(findViewById(R.id.sitecalibration_confirm2_no), getResources().getDrawable(confirm2 ? R.drawable.button_round_grey : R.drawable.button_round_blue));
					Compatibility.setBackgroundWithPaddings(findViewById(R.id.sitecalibration_confirm2_yes), getResources().getDrawable(confirm2 ? R.drawable.button_round_blue : R.drawable.button_round_grey));
					getSharedPreferences(LocalFiles.SP_SITE, MODE_PRIVATE).edit().putInt("confirm2", confirm2 ? 1 : 0).commit();
				} 
			});
			findViewById(getSharedPreferences(LocalFiles.SP_SITE, MODE_PRIVATE).getInt("confirm2", 0)==0 ? R.id.sitecalibration_confirm2_no : R.id.sitecalibration_confirm2_yes).performClick();
			findViewById(R.id.sitecalibration_refresh).setOnClickListener(new View.OnClickListener() { public void onClick(View v) { RefreshList(); } });
			findViewById(R.id.sitecalibration_submit).setVisibility(User.isGuest() ? View.GONE : View.VISIBLE);
			// Builds an HTML summary of the two flags and of every sensor on the current tab with
			// a non-empty userValue, then asks for confirmation. If no wells have loaded,
			// wells.get throws, and the catch below only logs the error, so no dialog opens.
			findViewById(R.id.sitecalibration_submit).setOnClickListener(new View.OnClickListener() { 
				public void onClick(View v) { 
					try {
						String msg = getString(R.string.pickupconfirm_message)+"<br>"+
									 "<font color=\"grey\">"+getString(R.string.sitecalibration_install_complete)+":</font> <b>"+(installComplete ? "YES" : "NO")+"</b><br>"+
									 "<font color=\"grey\">"+getString(R.string.sitecalibration_confirm2)+":</font> <b>"+(confirm2 ? "YES" : "NO")+"</b><br>"; 
						final ArrayList<SensorObject> userChanges = new ArrayList<SensorObject>();
						for(SensorObject sensor : wells.get(currentTab).sensors ) if(!sensor.userValue.equals("")) userChanges.add(sensor);
						for(SensorObject sensor : userChanges ) msg += "<font color=\"grey\">"+sensor.sensorLabel+":</font> <b>"+sensor.userValue+"</b><br>" ;
						TextView viewText = new TextView(ScreenSiteCalibration.this);
						viewText.setText(Html.fromHtml(msg));
						viewText.setPadding(Metrics._10DIPS, Metrics._10DIPS, Metrics._10DIPS, Metrics._10DIPS);
						AlertDialog sureDialog = new AlertDialog.Builder(ScreenSiteCalibration.this)
				        .setTitle(R.string.sitecalibration_title)
				        .setView(viewText)
				        .setPositiveButton(ApplicationClass.context.getString(R.string.answer_confirm), new DialogInterface.OnClickListener() {
				            public void onClick(DialogInterface dialog, int whichButton) {
				            	try { General.ShowHideProgress(ScreenSiteCalibration.this, true); } catch (Exception e) { }

								List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters(); 
								nameValuePairs.add(new BasicNameValuePair("siteid",General.NullToEmpty(siteId)));
								nameValuePairs.add(new BasicNameValuePair("sitename",((EditText)findViewById(R.id.site_name_edit)).getText().toString()));
								nameValuePairs.add(new BasicNameValuePair("command","calibrate"));
								nameValuePairs.add(new BasicNameValuePair("datetime",(((TextView)findViewById(R.id.sitecalibration_datetime))).getText().toString()));
								nameValuePairs.add(new BasicNameValuePair("installcomplete",installComplete ? "1" : "0"));
								nameValuePairs.add(new BasicNameValuePair("confirm2",confirm2 ? "1" : "0"));
								if(userChanges.size()>0) {
									// A single change is sent as one JSON object, and several are
									// sent as a JSON array. For two changes, entries is "[{...},
									// {...}]" and d is "1:::t:::p:::5###1:::t:::q:::7", in the
									// form well:::tag:::name:::value joined by ###.
									String entries = userChanges.size()>1 ? "[" : ""; String data = "";
									for(int s=0; s<userChanges.size(); s++) {
										entries += ( (s>0) ? ", " : "")+userChanges.get(s).toJSON();
										data += ( (s>0) ? "###" : "")+General.NullToEmpty(userChanges.get(s).well)+":::"+General.NullToEmpty(userChanges.get(s).tag)+":::"+userChanges.get(s).sensorName+":::"+userChanges.get(s).userValue;					
									}
									entries += userChanges.size()>1 ? "]" : "";
									nameValuePairs.add(new BasicNameValuePair("entries",entries));
									if(data.length()>0) nameValuePairs.add(new BasicNameValuePair("d",data));
								}
								nameValuePairs.add(new BasicNameValuePair("u","android"));
								nameValuePairs.add(new BasicNameValuePair("cmd","pcd"));
								// The values go where RefreshList reads them from.
								if(!General.NullToEmpty(ApplicationClass.ProximitySiteIp).equals(""))
									new Downloader().SendDataToServerWithoutResponse("http://"+ApplicationClass.ProximitySiteIp+"/fetchcalibrationsensors.php", nameValuePairs);
								else
									if(!ApplicationClass.isAttachedToSite())
										new Downloader().SendDataToServerWithoutResponse("https://live.sensorhub.example/proximity/fetchcalibrationsensors.php", nameValuePairs);
									else new Downloader().SendDataToServerWithoutResponse("http://127.0.0.1:8080/fetchcalibrationsensors.php", nameValuePairs);	
								dialog.dismiss(); 
								// No response is read after sending. Instead, one second later the
								// flag set when the dialog opened is cleared and a fresh read is
								// started, so the list shows what the server now holds.
								findViewById(R.id.activity_base).postDelayed(new Runnable() { public void run() { queringServer = false; RefreshList(); try { General.ShowHideProgress(ScreenSiteCalibration.this, false); } catch (Exception e) { } } }, 1000L);
				            }
				        })
				        .setNegativeButton(ApplicationClass.context.getString(R.string.answer_cancel), new DialogInterface.OnClickListener() {
				            // Clearing the flag here lets RefreshList work again after a cancel,
				            // because opening the dialog had set it.
				            public void onClick(DialogInterface dialog, int whichButton) {  dialog.dismiss(); queringServer = false; }
				        })
				        .setCancelable(false)
				        .create();
				        // Set once the dialog is showing, so refreshes are skipped until the user
				        // confirms or cancels.
				        sureDialog.show(); queringServer = true;
					} catch(Exception e) { ErrorHandler.PrintError(e); }
				} 
			});
			findViewById(R.id.sitecalibration_user_value_label).setVisibility(User.isGuest() ? View.GONE : View.VISIBLE);
			// The site-level fields belong only to the first tab.
			findViewById(R.id.sitecalibration_site_fields).setVisibility( (currentTab==0) ? View.VISIBLE : View.GONE);
		} catch(Exception e) { ErrorHandler.PrintError(e); }
			
	}
	

	/**
	 * Callback for the Downloader. An empty "read" response shows an error and closes the screen,
	 * and a response containing the downloader's error marker shows a network message. A
	 * successful read returns early, so the final progress hide is skipped and the parse handler
	 * hides the progress instead. Any other tag restores the default connection when a proximity
	 * site is set, and then refreshes.
	 */
	public void DownloaderResponse(String response, String Tag) {
		try {
			queringServer = false;
			findViewById(R.id.activity_progress).setVisibility(View.INVISIBLE);
			// Dismisses any dialog held in dialogCS, ignoring failures, and drops the reference.
			if(dialogCS!=null) { try { dialogCS.dismiss(); } catch (Exception e) { } }
			dialogCS = null;
			if( Tag.equals("read") && General.Trim(response).equals("") ) {
				General.MessageBox(getString(R.string.sitecalibration_error_title), getString(R.string.sitecalibration_error_message), this, true, new Runnable() { public void run() { finish(); } });
			} else {
				if(!response.contains("#!DOWNLOADER_ERROR!#")) {
					if(Tag.equals("read")) {
						CreateScreenFromJSON(response);
						return;
					} else {
						queringServer = false;
						if(!General.NullToEmpty(ApplicationClass.ProximitySiteId).equals("")) NetworkStateReceiver.SwitchConnectionTypeToDefault();
						try { General.ShowHideProgress(ScreenSiteCalibration.this, false); } catch (Exception e) { }
						RefreshList();
						return;
					}
				} else General.MessageBox(getString(R.string.network_error), getString(R.string.activate_valid_connection), this);
			}
		} catch(Exception e) { ErrorHandler.PrintError(e); try { General.ShowHideProgress(ScreenSiteCalibration.this, false); } catch (Exception e1) { } queringServer = false;	return;	}	
		try { General.ShowHideProgress(ScreenSiteCalibration.this, false); } catch (Exception e) { }
	}
	
	private void CreateScreenFromJSON(final String response) {
		
		// Its handleMessage is called directly rather than posted. A null message or null payload
		// only hides the progress. Otherwise it swaps in the new tab strip and reopens the
		// remembered tab, falling back to the first tab; for example, a currentTab of 3 with only
		// two wells shows tab 0.
		final Handler handlerParse = new Handler() {
		    public void handleMessage(Message msg) {
				queringServer = false;
		    	if(msg==null) { 
		    		try { General.ShowHideProgress(ScreenSiteCalibration.this, false); } catch (Exception e) { }
		    	} else if(msg.obj==null) {
		    		try { General.ShowHideProgress(ScreenSiteCalibration.this, false); } catch (Exception e) { }
		    	} else {
		    		try {
		    			LinearLayout viewTabs = (LinearLayout) msg.obj;
						LinearLayout viewTabsContainer = (LinearLayout)findViewById(R.id.sitecalibration_tabs);
						if(viewTabs!=null) {
			    			viewTabsContainer.removeAllViews();
			    			viewTabsContainer.addView(viewTabs, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						}
						if(currentTab>=0 && currentTab<viewTabs.getChildCount())
							ShowTab(viewTabs.getChildAt(currentTab));
						else if(viewTabs.getChildCount()>0) ShowTab(viewTabs.getChildAt(0));
		    		} catch (Exception e) { ErrorHandler.PrintError(e); }
		    		try { General.ShowHideProgress(ScreenSiteCalibration.this, false); } catch (Exception e) { }
		    	}
			}
		};		

		// run() is called directly instead of start(), so parsing, view building and the handler
		// call all execute on whichever thread called CreateScreenFromJSON.
		new Thread(new Runnable() {
            public void run() {
            	try {
		           	Collections.sort(wells, new WellComparator());
		           	WellObject well;
            		JSONObject jsonBase = new JSONObject(response);
            		// Expects data.sensorstocalibrate to be an object keyed by well id, where each
            		// value is an array of sensor objects. A missing key throws JSONException,
            		// which is handled by logging below.
            		JSONObject jsonWell = jsonBase.getJSONObject("data").getJSONObject("sensorstocalibrate");
            		for ( Iterator<String> iterWell = jsonWell.keys() ; iterWell.hasNext() ; ) {
            			String newKey = iterWell.next();
            			boolean wellExists = false; int wellIndex = 0;
            			for(wellIndex=0; wellIndex<wells.size(); wellIndex++)
            				if(wells.get(wellIndex).id.equals(newKey)) { wellExists = true; break; }
            			// A well whose id is already known keeps its object but is removed and
            			// re-added at the end, and its position is reassigned after the sort.
            			well = wellExists ?  wells.get(wellIndex) : new WellObject(); well.id = newKey;
                		JSONArray jsonWellSensors; 
                		try { jsonWellSensors = jsonWell.getJSONArray(well.id); } catch (Exception e) { jsonWellSensors = new JSONArray(); }
            			// Well id "0" stands for the site itself and is labelled "SITE".
            			well.text = (well.id).equals("0") ? "SITE" : well.id;
            			// Every well, existing or new, gets an array sized to this response.
            			well.sensors = new SensorObject[jsonWellSensors.length()];
            			for(int s=0; s<jsonWellSensors.length(); s++) {
                    		JSONObject jsonSensor = jsonWellSensors.getJSONObject(s);
                    		// Each sensor is a new object with an empty userValue, so values typed
                    		// before a refresh are not carried into the rebuilt list.
                    		SensorObject sensorObject = new SensorObject();
                    		sensorObject.well = well.id;
    						sensorObject.sensorName = jsonSensor.getString("sensorname");
    						sensorObject.sensorLabel = jsonSensor.getString("sensorlabel");
    						sensorObject.sensorUnits = jsonSensor.getString("sensorunits");
    						// served_value is preferred over currentvalue. If neither key exists,
    						// the fallback throws JSONException and the whole parse ends in the
    						// logging branch.
    						try { sensorObject.currentValue = jsonSensor.getString("served_value"); } catch (Exception e) { sensorObject.currentValue = jsonSensor.getString("currentvalue"); }
    						try { sensorObject.entries = jsonSensor.getInt("entries"); } catch (Exception e) { sensorObject.entries = 0; }
    						try { sensorObject.tag = jsonSensor.getString("tag"); } catch (Exception e) { sensorObject.tag = ""; }
    						// Builds a key of the form well:tag:name, for example "2::pressure"
    						// when there is no tag. It is used as the row's view tag.
    						sensorObject.key = sensorObject.well+":"+sensorObject.tag+":"+sensorObject.sensorName;
    						well.sensors[s] = sensorObject;
            			}
            			if(wellExists) wells.remove(wellIndex);
            			wells.add(well);
            		}
            		// A well that this response no longer lists is dropped.
            		for(Iterator<WellObject> iterOld = wells.iterator(); iterOld.hasNext(); ) if(!jsonWell.has(iterOld.next().id)) iterOld.remove();
            		// Sorts wells by label in descending order, so with numeric well ids "SITE"
            		// comes first (for example SITE, 3, 2, 1). Position is then the tab index,
            		// which is why tab 0 holds the site fields.
            		Collections.sort(wells, new WellComparator());
            		for(int w=0; w<wells.size(); w++) wells.get(w).position = w;
            		// Every tab gets weight 1 and zero width, so the tabs share the strip equally.
            		// A tab uses the selected background when its position equals currentTab.
            		final LinearLayout newTabs = new LinearLayout(ScreenSiteCalibration.this); newTabs.setOrientation(LinearLayout.HORIZONTAL); newTabs.setTag(TABS_TAG);
            		for(WellObject wellItem : wells) {
            			final TextView viewTab = new TextView(ScreenSiteCalibration.this);
            			newTabs.addView(viewTab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT));
            			((LinearLayout.LayoutParams)viewTab.getLayoutParams()).weight = 1f;
            			viewTab.setTextAppearance(getApplicationContext(), android.R.style.TextAppearance_Large);
            			viewTab.setText(wellItem.text);
            			viewTab.setTag(wellItem.position);
            			Compatibility.setBackground(viewTab, getResources().getDrawable(wellItem.position==currentTab ? R.drawable.tab_bg_selected : R.drawable.tab_bg_unselected));
            			viewTab.setPadding(Metrics._5DIPS,Metrics._5DIPS,Metrics._5DIPS,Metrics._5DIPS);
            			viewTab.setGravity(Gravity.CENTER);
            			viewTab.setTextColor(Color.WHITE);
            			viewTab.setOnClickListener(new View.OnClickListener() {
            				public void onClick(View v) {
            					// Clears the highlight from every tab, highlights the tapped tab,
            					// and then loads its list.
            					for(int i=0; i<newTabs.getChildCount(); i++) Compatibility.setBackgroundWithPaddings(newTabs.getChildAt(i), getResources().getDrawable(R.drawable.tab_bg_unselected));
            					Compatibility.setBackgroundWithPaddings(viewTab, getResources().getDrawable(R.drawable.tab_bg_selected));
            					ShowTab(v);
            				}
            			});
            		}
    				Message msg = new Message();
    				msg.obj = newTabs;
    				handlerParse.handleMessage(msg);
            	} catch (JSONException e) { 
            		ErrorHandler.PrintError(e);
            		// Log the raw response in 3500-character chunks
	 				for(int j=0; j<response.length(); j+=3500) {
						// For an 8000-character response, the chunks are 0–3500, 3500–7000 and
						// 7000–8000; the last chunk is clamped to the length.
						int to = ((j+3500)<response.length()) ? (j+3500) : response.length();
						String item = response.substring(j, to); if(item.length()>0) Log.e("JSON response", item);
 					}
            		handlerParse.handleMessage(null);
            	} catch(Exception e) { ErrorHandler.PrintError(e); handlerParse.handleMessage(null);  }
				// Cleared again so the flag is reset even on the error paths.
				queringServer = false;
            }
        }).run();
	}

	private void ShowTab(View viewTab) {
		try {
			// The tab index is taken from the view's place in its parent rather than from its tag.
			// Tabs are added in sorted order, so the two agree.
			currentTab = ((ViewGroup)viewTab.getParent()).indexOfChild(viewTab);
			findViewById(R.id.sitecalibration_site_fields).setVisibility( (currentTab==0) ? View.VISIBLE : View.GONE);
			LinearLayout viewListcontainer = (LinearLayout)findViewById(R.id.sitecalibration_list);
			viewListcontainer.removeAllViews();
			viewListcontainer.addView(CreateTabList());
		} catch(Exception e) { ErrorHandler.PrintError(e); }
	}
	
	/**
	 * Builds the rows for the well whose position equals currentTab, stopping at the first match.
	 * If no well matches, the list is empty.
	 */
	private LinearLayout CreateTabList() {
		final LinearLayout viewList = new LinearLayout(this); viewList.setOrientation(LinearLayout.VERTICAL); viewList.setTag(LIST_TAG);
		try {
			for(WellObject well : wells) {
				if(well.position == currentTab) {
					for(int s=0; s<well.sensors.length; s++) {
						final SensorObject sensor = well.sensors[s];
				        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						final View viewListRow = layoutInflater.inflate(R.layout.list_item_row_text_edit_text, null);
						viewList.addView(viewListRow, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						viewListRow.setTag(sensor.key);
						((TextView)viewListRow.findViewById(R.id.list_item_row_text)).setText(sensor.sensorLabel);
						((TextView)viewListRow.findViewById(R.id.list_item_row_text)).setTextColor(Color.parseColor( (well.sensors[s].entries==0) ? "#000000" : ((well.sensors[s].entries==1) ?  "#555555" : "#999999")  ));
						((EditText)viewListRow.findViewById(R.id.list_item_row_edit)).setText(sensor.userValue);
						((EditText)viewListRow.findViewById(R.id.list_item_row_edit)).setVisibility((User.isGuest() ? View.GONE : View.VISIBLE));
						((EditText)viewListRow.findViewById(R.id.list_item_row_edit)).addTextChangedListener(new TextWatcher() { 
							public void beforeTextChanged(CharSequence s, int start, int count, int after) { } 
							public void afterTextChanged(Editable s) { } 
							// Each keystroke is stored straight into the shared SensorObject,
							// which is where the submit handler collects the changes.
							public void onTextChanged(CharSequence s, int start, int before, int count) { sensor.userValue = s.toString(); } 
						});
						((TextView)viewListRow.findViewById(R.id.list_item_row_unit)).setText(well.sensors[s].sensorUnits);
						((TextView)viewListRow.findViewById(R.id.list_item_row_value)).setText(well.sensors[s].currentValue);
					}
					break;
				}
			}
		} catch(Exception e) { ErrorHandler.PrintError(e); }
		return viewList;
	}
	
	

	/**
	 * One tab's data. Its id is the JSON key, its text is the label used for sorting, and its
	 * position is the tab index after sorting.
	 */
	private class WellObject {
		public String id;
		public int position;
		public String text;
		public SensorObject[] sensors;
	}
	
	private class SensorObject {
		public String key, well, tag, sensorName, sensorLabel, sensorUnits, currentValue, userValue; public int entries;
		/**
		 * An empty userValue means "no change", and submit skips such sensors.
		 */
		public SensorObject() { userValue = ""; }
		/**
		 * Serialises the sensor by hand, with its fields in a fixed order, for the "entries"
		 * request parameter.
		 */
		public String toJSON() {
			String json = ""; 
			json = "{";
			json += "\"key\":"+JSONObject.quote(General.NullToEmpty(key));
			json += ", ";
			json += "\"well\":"+JSONObject.quote(General.NullToEmpty(well));
			json += ", ";
			json += "\"tag\":"+JSONObject.quote(General.NullToEmpty(tag));
			json += ", ";
			json += "\"sensorUnits\":"+JSONObject.quote(General.NullToEmpty(sensorUnits));
			json += ", ";
			json += "\"sensorName\":"+JSONObject.quote(General.NullToEmpty(sensorName));
			json += ", ";
			json += "\"sensorLabel\":"+JSONObject.quote(General.NullToEmpty(sensorLabel));
			json += ", ";
			json += "\"currentValue\":"+JSONObject.quote(General.NullToEmpty(currentValue));
			json += ", ";
			json += "\"userValue\":"+JSONObject.quote(General.NullToEmpty(userValue));
			json += ", ";
			// entries is written as a bare number, and every other field is a quoted and escaped
			// string, with null written as "".
			json += "\"entries\":"+String.valueOf(entries);
			json += " }";
			return json;
		}
	}

	/**
	 * Reverses the natural string order of the labels, giving descending sort order.
	 */
	private class WellComparator implements Comparator<WellObject> {
		public int compare(WellObject o1, WellObject o2) {
			return o2.text.compareTo(o1.text);
		}		
	}

}
