/*
 * Keeps the title bar that the app's screens share. It shows the company name and logo of the last
 * presented company and an attached-site label, and caches the name, id and logo in static fields
 * so a later screen can redraw the same title without fetching again. Each public apply or update
 * method looks up the views in the given activity, writes the title, copies the shown name into
 * ApplicationClass.WorkingSiteCompany and ends by calling UpdateAttachedSite. For user types 1 to
 * 3 the attached-site label opens a dialog that posts to a typed address on a worker thread. A
 * main-thread Handler then stores the returned site as both the working and the attached site.
 */
package com.solsavo.wsds.statics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenMenu;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.objects.ExtendedImageDownloader;
import com.solsavo.wsds.objects.ExtendedSSLSocketFactory;
import com.solsavo.wsds.structures.User;

import java.nio.charset.Charset;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class ActivityTitle
{
	/**
	 * Name last written to the title. ApplyLastCompanyData reuses it, and on ScreenMenu while
	 * attached it is replaced by the attached site's company.
	 */
	public static String lastCompanyName = "";
	/**
	 * Id of the last company. Only a non-empty value together with a non-null lastCompanyLogo
	 * makes ApplyLastCompanyData show the cached logo.
	 */
	public static String lastCompanyId = "";
	/**
	 * Set only when a logo download finishes, by reading back the drawable of viewCompanyLogo, so
	 * it stays null until the first download completes.
	 */
	public static Drawable lastCompanyLogo = null;
	/**
	 * Views of the activity most recently passed to getViews. They are static, so they keep
	 * pointing at that activity until the next call replaces them.
	 */
	private static ImageView viewCompanyLogo;
	private static TextView viewCompanyName;
	
	// ATTACHED 
	public static void UpdateAttachedSite()
	{
		try
		{
			// Looks the label up in ApplicationClass.currentActivity rather than in a passed
			// activity, so it acts on whichever screen is current. If that screen lacks the view,
			// the resulting exception ends up in the empty catch below.
			final TextView viewAttachedSite = (TextView)ApplicationClass.currentActivity.findViewById(R.id.activity_title_attached_site);
			if( !General.NullToEmpty(ApplicationClass.AttachedSiteName).equals("") )
			{
				viewAttachedSite.setText(ApplicationClass.context.getString(R.string.attached_site) + " " + ApplicationClass.AttachedSiteName);
				viewAttachedSite.setVisibility(View.VISIBLE);
			}
			else
			{
				viewAttachedSite.setVisibility(View.GONE);
			}
			
			// Any earlier listener is cleared first, so for users outside types 1 to 3 the label
			// stops being clickable even if an earlier call made it so.
			viewAttachedSite.setOnClickListener(null);
			
			// Only user types 1, 2 and 3 get the click handler that lets them change the attached
			// site's address.
			if( User.type == 1 || User.type == 2 || User.type == 3 )
			{
				Log.d("ATTACHED", ApplicationClass.AttachedSiteName + "\n" + ApplicationClass.AttachedSiteIp);
				Log.d("WORKING", ApplicationClass.WorkingSiteId + "\n" + ApplicationClass.WorkingSiteIp);
				
				viewAttachedSite.setOnClickListener(new View.OnClickListener() 
				{		
					@Override
					public void onClick(View v) 
					{
						try
						{
							// The current activity is captured once here. The error box and the
							// toasts shown after the network reply use this same context.
							final Context context = ApplicationClass.currentActivity;
							
							LinearLayout viewDialog = new LinearLayout(context);
							viewDialog.setOrientation(LinearLayout.VERTICAL);
							viewDialog.setPadding(Metrics._5DIPS,Metrics._5DIPS,Metrics._5DIPS,Metrics._5DIPS);
							
							TextView viewMessage = new TextView(context);
							viewDialog.addView(viewMessage,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
							// The "#SITE#" placeholder in both the message and the title strings
							// is replaced by the attached site name.
							viewMessage.setText(context.getString(R.string.attached_dialog_ip_message).replace("#SITE#", ApplicationClass.AttachedSiteName));
							
							final EditText viewIP = new EditText(context);
							viewDialog.addView(viewIP,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
							// Prefills the stored address. The text in this field is both the host
							// the request goes to and the address that is saved afterwards.
							viewIP.setText(ApplicationClass.getAttachedSiteIp());
							
							AlertDialog dialogAttach = new AlertDialog.Builder(ApplicationClass.currentActivity)
									.setCancelable(true)
									.setTitle(ApplicationClass.currentActivity.getString(R.string.attached_dialog_ip_title).replace("#SITE#", ApplicationClass.AttachedSiteName))
									.setView(viewDialog)
									.setNegativeButton(R.string.answer_cancel, new DialogInterface.OnClickListener() 
									{
										public void onClick(DialogInterface dialog, int whichButton) 
										{
											dialog.dismiss();
										}
									})
									.setPositiveButton(R.string.attached_dialog_ip_change, new DialogInterface.OnClickListener() 
									{
										public void onClick(final DialogInterface dialogA, int whichButton) 
										{
											// Created on the main thread while the button handler
											// runs, so the worker's message is handled on the main
											// thread, where dialogs and toasts may be shown.
											Handler handlerResponse = new Handler()
											{
												public void handleMessage(android.os.Message msg) 
												{
													super.handleMessage(msg);
													
													// msg.obj stays null when the request, the JSON
													// parse or any of the id, name or address reads
													// failed. A String[3] means the site answered with
													// both fields.
													if( msg.obj == null )
													{
														try
														{
															// On failure the user is asked whether to keep the
															// typed address anyway. Yes stores it together with
															// the previously attached site's id and name; No
															// only closes this box and stores nothing.
															AlertDialog dlgMessageBox = new AlertDialog.Builder(context).create();
															dlgMessageBox.setTitle(R.string.network_error);
															dlgMessageBox.setMessage(context.getString(R.string.attached_dialog_ip_error));
															dlgMessageBox.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.answer_yes), new DialogInterface.OnClickListener() 
															{
																public void onClick(final DialogInterface dialogError, int which) 
																{
																	Toast.makeText(context, R.string.attached_dialog_ip_changed, Toast.LENGTH_LONG).show();
																	
																	// The working values are set first and then passed
																	// through the setters, so the working and attached
																	// site end up identical. The address is whatever is
																	// in the edit field.
																	ApplicationClass.WorkingSiteId = General.NullToEmpty(ApplicationClass.AttachedSiteId);
																	ApplicationClass.WorkingSiteName = General.NullToEmpty(ApplicationClass.AttachedSiteName);
																	ApplicationClass.WorkingSiteIp = General.NullToEmpty(viewIP.getText().toString());
																	
																	ApplicationClass.setAttachedSiteId(ApplicationClass.WorkingSiteId);
																	ApplicationClass.setAttachedSiteName(ApplicationClass.WorkingSiteName);
																	ApplicationClass.setAttachedSiteIp(ApplicationClass.WorkingSiteIp);
																	
																	dialogError.dismiss();
																	dialogA.dismiss();
																}
															});
															dlgMessageBox.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(R.string.answer_no), new DialogInterface.OnClickListener() 
															{
																public void onClick(DialogInterface dialogError, int which) 
																{
																	dialogError.dismiss();
																}
															});
															dlgMessageBox.show();
														}
														catch(Exception ex)
														{
															ErrorHandler.PrintError(ex);
														}
													}
													else
													{
														Toast.makeText(context, R.string.attached_dialog_ip_changed, Toast.LENGTH_LONG).show();
														
														// Index 0 is the site id, 1 the site name and 2 the
														// address the user typed, in the order the worker
														// packs them.
														ApplicationClass.WorkingSiteId = General.NullToEmpty(((String[])msg.obj)[0]);
														ApplicationClass.WorkingSiteName = General.NullToEmpty(((String[])msg.obj)[1]);
														ApplicationClass.WorkingSiteIp = General.NullToEmpty(((String[])msg.obj)[2]);
														
														ApplicationClass.setAttachedSiteId(ApplicationClass.WorkingSiteId);
														ApplicationClass.setAttachedSiteName(ApplicationClass.WorkingSiteName);
														ApplicationClass.setAttachedSiteIp(ApplicationClass.WorkingSiteIp);
														
														dialogA.dismiss();
													}
												};
											};
											
											// The request runs off the main thread. The handler
											// always receives exactly one message, whose obj is
											// still null if anything below throws.
											new Thread(new Runnable() 
											{
												public void run() 
												{
													Message msg = new Message();
													msg.obj = null;
													try
													{
														List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
														
														HttpClient httpclient = ExtendedSSLSocketFactory.getNewHttpClient();
														HttpPost httppost = new HttpPost(Downloader.EncodeUrl("http://"+viewIP.getText().toString()+"/wsdsi_site.htm"));
														
														MultipartEntityBuilder builder = MultipartEntityBuilder.create();
														builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
														for( int index = 0 ; index < nameValuePairs.size() ; index++ )
															builder.addPart(nameValuePairs.get(index).getName(), new StringBody(nameValuePairs.get(index).getValue(),Charset.forName("UTF-8")));
														httppost.setEntity(builder.build());

														HttpResponse response = httpclient.execute(httppost);
														
												        HttpEntity response_entity = response.getEntity();
												        String strResponse = EntityUtils.toString(response_entity, HTTP.UTF_8);
												        
												        JSONObject jObj = null;
									        			String siteId = null, siteName = null, siteIp = null;
													    // Each read has its own empty catch. A body that is
													    // not JSON, or a missing "id" or "name" key, just
													    // leaves that value null instead of aborting.
													    try{ jObj = new JSONObject(strResponse); }catch(Exception e) {}
														if( jObj != null )
														{
															try{ siteId = jObj.getString("id"); }catch(Exception e){};
															try{ siteName = jObj.getString("name"); }catch(Exception e){};
															
															try{ siteIp = viewIP.getText().toString(); }catch(Exception e){};
															
															// The reply counts as success only when id, name and
															// address are all present. Otherwise msg.obj stays
															// null and the error path runs.
															if( siteId != null && siteName != null && siteIp != null )
																msg.obj = new String[] { siteId, siteName, siteIp };
														}
													}
													catch(Exception ex)
													{
														ErrorHandler.PrintError(ex);
													}
													handlerResponse.sendMessage(msg);
												};
											}).start();
										}
									})
									.create();
							
							dialogAttach.show();
						}
						catch(Exception ex)
						{
							ErrorHandler.PrintError(ex);
						}
					}
				});
			}
		}
		catch(Exception ex) 
		{
		}
	}
	
	// Attach views
	private static void getViews(Activity activity)
	{
		try
		{
			// Both views are found by id in the given activity. On a screen without them the
			// fields become null, and the callers' later setText throws into their catch.
			viewCompanyName = (TextView)activity.findViewById(R.id.activity_title_company);
			viewCompanyLogo = (ImageView)activity.findViewById(R.id.activity_title_company_icon);
		}
		catch(Exception ex) 
		{
		}
	}
	
	// Apply company name and logo of the last presented company
	public static void ApplyLastCompanyData(Activity activity)
	{
		try
		{
			getViews(activity);
			
			// While attached to a site, the menu screen always shows the attached site's company,
			// overwriting the cached name.
			if( activity instanceof ScreenMenu && ApplicationClass.isAttachedToSite() )
				lastCompanyName = ApplicationClass.AttachedSiteCompany;
			
			// Name
			viewCompanyName.setText(General.Trim(General.NullToEmpty(lastCompanyName)).length() > 0 ? lastCompanyName : activity.getString(R.string.default_title));
			
			// Logo
			if( lastCompanyId.length() > 0 && lastCompanyLogo != null )
			{
				// Reached only when both a company id and a downloaded drawable exist; otherwise
				// the logo view is hidden.
				viewCompanyLogo.setImageDrawable(lastCompanyLogo);
				viewCompanyLogo.setVisibility(View.VISIBLE);
			}
			else
			{
				viewCompanyLogo.setVisibility(View.GONE);
			}
			
			// Copies the text actually shown, so a blank name stores the default title string
			// rather than an empty one.
			ApplicationClass.WorkingSiteCompany = viewCompanyName.getText().toString();
			
			// Every title update ends by refreshing the attached-site label, so callers need not
			// call UpdateAttachedSite themselves.
			UpdateAttachedSite();
		}
		catch(Exception ex) 
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	// Update the company name and logo
	public static void UpdateCompanyTitleAndImageWithJSON(JSONObject json, Activity activity)
	{
		try
		{
			getViews(activity);
			
			// Company Name - by JSON or by current user
			String companyName = General.NullToEmpty(User.companyName);
			// The user's company name is the fallback. A null json, or a missing "data", "company"
			// or "dtitlos" key, leaves it in place.
			try
			{
				companyName = json.getJSONObject("data").getJSONObject("company").getString("dtitlos");
			}
			catch(Exception ex){}
			
			// Set the company name in the view
			lastCompanyName = companyName;
			// Unlike ApplyLastCompanyData this does not trim, so a name made only of spaces is
			// shown as it is.
			viewCompanyName.setText(companyName.length() > 0 ? companyName : activity.getString(R.string.default_title));
						
			// Company Logo ID - by JSON or by current user 
			String companyId = General.NullToEmpty(User.companyId);
			try
			{
				// Same fallback as for the name: data.company.id from the JSON overrides the
				// user's company id when present.
				companyId = json.getJSONObject("data").getJSONObject("company").getString("id");
			}
			catch(Exception ex){}
			lastCompanyId = companyId;
			
			// Set the logo image in the view
			if( companyId.length() > 0 )
			{
				// The download fills viewCompanyLogo. Its onFinishRunnable then reads the drawable
				// back into lastCompanyLogo so later screens can show the logo without
				// downloading. The URL is built by putting the id in place of "###".
				ExtendedImageDownloader eid = new ExtendedImageDownloader();
				eid.onFinishRunnable = new Runnable() {
					@Override
					public void run(){ ActivityTitle.lastCompanyLogo = viewCompanyLogo.getDrawable(); }
				};
				eid.DownloadImage(viewCompanyLogo, "https://live.vendor.example/media/companylogos/###.jpg".replace("###", companyId), ExtendedImageDownloader.DownloadMethod.NORMAL, false);
				// The view is made visible at once, before the download has finished.
				viewCompanyLogo.setVisibility(View.VISIBLE);
			}
			else
			{
				viewCompanyLogo.setVisibility(View.GONE);
			}
			
			ApplicationClass.WorkingSiteCompany = viewCompanyName.getText().toString();
			
			UpdateAttachedSite();
		}
		catch(Exception ex) 
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	// Update the company name and logo
	public static void UpdateCompanyTitleAndImage(String companyName, String companyId, Activity activity)
	{
		// Same steps as the JSON variant, but the name and id come straight from the arguments,
		// with null turned into an empty string.
		try
		{
			getViews(activity);
			
			// Company Name - from the given argument
			final String name = General.NullToEmpty(companyName);
			
			// Set the company name in the view
			lastCompanyName = name;
			viewCompanyName.setText(name.length() > 0 ? name : activity.getString(R.string.default_title));
						
			// Company Logo ID - from the given argument
			final String id = General.NullToEmpty(companyId);
			lastCompanyId = id;
			
			// Set the logo image in the view
			if( id.length() > 0 )
			{
				ExtendedImageDownloader eid = new ExtendedImageDownloader();
				eid.onFinishRunnable = new Runnable() {
					@Override
					public void run(){ ActivityTitle.lastCompanyLogo = viewCompanyLogo.getDrawable(); }
				};
				eid.DownloadImage(viewCompanyLogo, "https://live.vendor.example/media/companylogos/###.jpg".replace("###", id), ExtendedImageDownloader.DownloadMethod.NORMAL, false);
				viewCompanyLogo.setVisibility(View.VISIBLE);
			}
			else
			{
				viewCompanyLogo.setVisibility(View.GONE);
			}
			
			ApplicationClass.WorkingSiteCompany = viewCompanyName.getText().toString();
			
			UpdateAttachedSite();
		}
		catch(Exception ex) 
		{
			ErrorHandler.PrintError(ex);
		}
	}
}
