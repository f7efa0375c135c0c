/*
 * Shows the menu for a site the device is near and records which site is current. onCreate reads
 * four parallel string arrays from the intent extras. With several sites it waits for the user to
 * pick one in a dialog. With one site it takes index 0. With no arrays it reuses the
 * ApplicationClass proximity values. The chosen site is copied into the ApplicationClass proximity
 * and working fields, this screen's fields, NetworkStateReceiver and the "site_id" preference,
 * then the labels are refreshed and a work log post is sent. ManageViews wires buttons that open
 * other screens with the current site's values.
 */
package com.solsavo.wsds.activities;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.services.DownloadService;
import com.solsavo.wsds.services.NetworkStateReceiver;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.CommonMenu;
import com.solsavo.wsds.statics.Compatibility;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.User;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ScreenProximityMenu extends ActivityClass
{
	
	/* Declaration of basic / core variables */
	public static boolean							is_opened 				= false;
	/**
	 * When true, onCreate asks DownloadService to sync manuals; this class only reads it.
	 */
	public static boolean							FirstRun 				= true;
	
	/* Declaration of alert dialog boxes */
	private AlertDialog								dialogSites			    = null;

	/* Declaration of site variables */
	private String									siteId					= null;
	private String									siteName				= null;
	/**
	 * The labels read ApplicationClass.ProximitySiteIp instead, but this copy is what the work
	 * order and leave note screens receive.
	 */
	private String                                  siteIp                  = null;
	private String                                  siteSites               = null;
	
	/* (non-Javadoc)
	 * @see com.solsavo.wsds.objects.ActivityClass#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		try
		{
			
			/* Setup basic activity settings */
			hasCommonMenu = true;
			hasCommonTitle = true;
			// The layout must be set before UpdateSiteData and ManageViews look up their
			// TextViews, or findViewById gives null and the resulting exception is only logged.
			setContentView(R.layout.screen_proximity_menu);
			
			/* Fetch the site data from the extras */
			String[] arrSiteId = null;
			String[] arrSiteName = null;
			String[] arrSiteIp = null;
			String[] arrSiteSites = null;
			try
			{
				// Each extra is read in its own try, so a failed cast leaves only that array null
				// and the other extras are still read.
				arrSiteId = (String[]) getIntent().getSerializableExtra("siteIds");
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
			try
			{
				arrSiteName = (String[]) getIntent().getSerializableExtra("siteNames");
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
			try
			{
				arrSiteIp = (String[]) getIntent().getSerializableExtra("siteIps");
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
			try
			{
				arrSiteSites = (String[]) getIntent().getSerializableExtra("siteSites");
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}

			/* Update site info */
			if(arrSiteId != null)
			{
				// More than one id opens the chooser. An empty array falls to the else branch,
				// where index 0 throws and the outer catch logs it, so ManageViews and the manuals
				// sync are skipped.
				if(arrSiteId.length > 1)
				{
					LinearLayout viewLayout = new LinearLayout(this);
					viewLayout.setOrientation(LinearLayout.VERTICAL);
					// The name, IP and sites arrays must be at least as long as arrSiteId; a
					// shorter or null one throws inside the loop and the outer catch skips the
					// rest of onCreate.
					for(int i=0; i<arrSiteId.length; i++)
					{
						TextView viewSite = new TextView(this);
						viewLayout.addView(viewSite, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
						viewSite.setText(arrSiteName[i]);
						viewSite.setTag(arrSiteId[i] + "|" + arrSiteIp[i] + "|" + arrSiteSites[i]);
						Compatibility.setBackground(viewSite, getResources().getDrawable(R.drawable.button_round_grey));
						viewSite.setGravity(Gravity.CENTER);
						viewSite.setPadding(Metrics._10DIPS, Metrics._10DIPS, Metrics._10DIPS, Metrics._10DIPS);
						viewSite.setMinHeight(Metrics._40DIPS);
						viewSite.setTextColor(Color.BLACK);
						viewSite.setOnClickListener(new OnClickListener()
						{
							public void onClick(View v)
							{
								// The pattern is escaped because a bare "|" is regex alternation
								// and would split between every character. The limit -1 keeps
								// trailing empty fields, such as an empty sites value.
								ApplicationClass.ProximitySiteId = General.Trim(v.getTag().toString()).split("\\|", -1)[0];
								ApplicationClass.ProximitySiteIp = General.Trim(v.getTag().toString()).split("\\|", -1)[1];
								ApplicationClass.ProximitySiteSites = General.Trim(v.getTag().toString()).split("\\|", -1)[2];
								ApplicationClass.ProximitySiteName = ((TextView) v).getText().toString();
								ApplicationClass.WorkingSiteId = ApplicationClass.ProximitySiteId;
								ApplicationClass.WorkingSiteIp = ApplicationClass.ProximitySiteIp;
								ApplicationClass.WorkingSiteName = ApplicationClass.ProximitySiteName;
								ApplicationClass.WorkingSiteSites = ApplicationClass.ProximitySiteSites;
								// The button handlers in ManageViews read these fields when
								// clicked, so updating them here makes every button act on the
								// chosen site.
								siteId = ApplicationClass.ProximitySiteId;
								siteName = ApplicationClass.ProximitySiteName;
								siteIp = ApplicationClass.ProximitySiteIp;
								siteSites = ApplicationClass.ProximitySiteSites;
								NetworkStateReceiver.last_site_id = siteId;
								try
								{
									// commit writes synchronously; its boolean result is ignored
									// and an exception is only logged, so selection goes on even
									// if saving fails.
									ApplicationClass.context.getSharedPreferences(LocalFiles.SP_SITES, Context.MODE_PRIVATE).edit().putString("site_id", siteId).commit();
								}
								catch (Exception e)
								{
									ErrorHandler.PrintError(e);
								}
								// dialogSites is assigned after this loop, but rows can only be
								// clicked once the dialog is shown, so it is set by then.
								dialogSites.dismiss();
								UpdateSiteData();
								NotifyServerAboutProximityConnection();
							}
						});
					}
					
					// Because the dialog is not cancelable, back cannot close it; only a site row
					// or the dismiss button can, and dismiss also finishes the activity.
					dialogSites = new Builder(this)
					.setTitle(R.string.proximity_menu_multiple_sites_found)
					.setMessage(R.string.proximity_menu_multiple_sites_message)
					.setView(viewLayout)
					.setNegativeButton(R.string.answer_dismiss, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							finish();
						}
					})
					.setCancelable(false)
					.create();
					dialogSites.show();
				    // Applied after show(). The width is 80% of the shorter screen side, e.g. 720
				    // x 1280 gives (int)(720 * 0.8) = 576 pixels, and the height wraps the rows.
				    dialogSites.getWindow().setLayout((int)(Math.min(Metrics.screenWidth, Metrics.screenHeight) * 0.8), LayoutParams.WRAP_CONTENT);
				}
				else
				{
					// With exactly one site no dialog is shown, and index 0 is applied at once, in
					// the same order as the click handler.
					ApplicationClass.ProximitySiteId = arrSiteId[0];
					ApplicationClass.ProximitySiteIp = arrSiteIp[0];
					ApplicationClass.ProximitySiteName = arrSiteName[0];
					ApplicationClass.ProximitySiteSites = arrSiteSites[0];
					ApplicationClass.WorkingSiteId = ApplicationClass.ProximitySiteId;
					ApplicationClass.WorkingSiteIp = ApplicationClass.ProximitySiteIp;
					ApplicationClass.WorkingSiteName = ApplicationClass.ProximitySiteName;
					ApplicationClass.WorkingSiteSites = ApplicationClass.ProximitySiteSites;
					siteId = ApplicationClass.ProximitySiteId;
					siteName = ApplicationClass.ProximitySiteName;
					siteIp = ApplicationClass.ProximitySiteIp;
					siteSites = ApplicationClass.ProximitySiteSites;
					NetworkStateReceiver.last_site_id = siteId;
					try
					{
						ApplicationClass.context.getSharedPreferences(LocalFiles.SP_SITES, Context.MODE_PRIVATE).edit().putString("site_id", siteId).commit();
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
					UpdateSiteData();
					NotifyServerAboutProximityConnection();
				}
			}
			else
			{
				// Without extras the proximity values already held by ApplicationClass become
				// current; if they are null, the labels show empty text and a null "site_id" is
				// passed to putString, which SharedPreferences treats as a removal.
				siteId = ApplicationClass.ProximitySiteId;
				siteName = ApplicationClass.ProximitySiteName;
				siteIp = ApplicationClass.ProximitySiteIp;
				siteSites = ApplicationClass.ProximitySiteSites;
				NetworkStateReceiver.last_site_id = siteId;
				try
				{
					ApplicationClass.context.getSharedPreferences(LocalFiles.SP_SITES, Context.MODE_PRIVATE).edit().putString("site_id", siteId).commit();
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError(e);
				}
				ApplicationClass.WorkingSiteId = ApplicationClass.ProximitySiteId;
				ApplicationClass.WorkingSiteIp = ApplicationClass.ProximitySiteIp;
				ApplicationClass.WorkingSiteName = ApplicationClass.ProximitySiteName;
				ApplicationClass.WorkingSiteSites = ApplicationClass.ProximitySiteSites;
				UpdateSiteData();
				NotifyServerAboutProximityConnection();
			}

			/* Save site data to application */
			ApplicationClass.WorkingSiteId = siteId;
			ApplicationClass.WorkingSiteName = siteName;
			ApplicationClass.WorkingSiteIp = siteIp;
			ApplicationClass.WorkingSiteSites = siteSites;

			/* Manage views */
			ManageViews();


			/* Download latest manuals data */
			if(FirstRun)
				new DownloadService().SyncManuals(false);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.solsavo.wsds.objects.ActivityClass#onPause()
	 */
	@Override
	protected void onPause()
	{
		// is_opened is cleared only when isFinishing() is true, so a screen that is merely covered
		// by another activity still counts as opened.
		super.onPause();
		
		/* When the activity was explicitly destroyed by the user */
		if (isFinishing())
			is_opened = false;
	}
	
	/* (non-Javadoc)
	 * @see com.solsavo.wsds.objects.ActivityClass#onResume()
	 */
	@Override
	protected void onResume()
	{
		super.onResume();
		// Set again on every resume, including a return from the screens this menu starts.
		is_opened = true;
	}
	
	/**
	 * Notifies the server about the connection with the selected site.
	 */
	private void NotifyServerAboutProximityConnection()
	{
		try
		{
			// Starts from the default request parameters and adds the site. A siteId of "12" sends
			// the operation "entered proximity of 12"; a null id is sent as an empty string.
			List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
			nameValuePairs.add(new BasicNameValuePair("siteid", General.NullToEmpty(siteId)));
			nameValuePairs.add(new BasicNameValuePair("operation", "entered proximity of " + General.NullToEmpty(siteId)));
			// The reply comes back through DownloaderResponse with the tag "post".
			new Downloader().GetURLResponse_Async("https://portal.example/postworklog.php", nameValuePairs, this, "post");
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Updates the site data based on the selected site id
	 */
	private void UpdateSiteData()
	{
		// Shows the name from this screen's field but the IP from
		// ApplicationClass.ProximitySiteIp; every path in onCreate sets both before calling here.
		try
		{
			((TextView) findViewById(R.id.proximity_menu_sitename)).setText(getString(R.string.proximity_menu_site_name) + ": " + General.NullToEmpty(siteName));
			((TextView) findViewById(R.id.proximity_menu_siteip)).setText(getString(R.string.proximity_menu_site_ip) + ": " + General.NullToEmpty(ApplicationClass.ProximitySiteIp));
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Sets up the views as appropriate.
	 */
	private void ManageViews()
	{
		// Repeats the two labels UpdateSiteData sets and adds the user details. The listeners read
		// the site fields when clicked, not when they are attached.
		try
		{
			/* Update the site title */
			ActivityTitle.UpdateCompanyTitleAndImage(User.companyName, User.companyId, this);
			
			/* Update site data */
			((TextView) findViewById(R.id.proximity_menu_sitename)).setText(getString(R.string.proximity_menu_site_name) + ": " + General.NullToEmpty(siteName));
			((TextView) findViewById(R.id.proximity_menu_siteip)).setText(getString(R.string.proximity_menu_site_ip) + ": " + General.NullToEmpty(ApplicationClass.ProximitySiteIp));
			((TextView) findViewById(R.id.proximity_menu_username)).setText(getString(R.string.proximity_menu_user_name) + ": " + User.username);
			((TextView) findViewById(R.id.proximity_menu_firstname)).setText(getString(R.string.proximity_menu_first_name) + ": " + User.firstName);
			((TextView) findViewById(R.id.proximity_menu_lastname)).setText(getString(R.string.proximity_menu_last_name) + ": " + User.lastName);
			((TextView) findViewById(R.id.proximity_menu_company)).setText(getString(R.string.proximity_menu_company_name) + ": " + User.companyName);
			
			/* Site data click event */
			findViewById(R.id.proximity_menu_view_site_data).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					try
					{
						String siteIpAddress = (General.NullToEmpty(ApplicationClass.AttachedSiteIp).equals("") && !General.NullToEmpty(ApplicationClass.WorkingSiteIp).equals("")) ? ApplicationClass.WorkingSiteIp : ApplicationClass.AttachedSiteIp;
						Intent intent = new Intent(ApplicationClass.context, ScreenWebBrowser.class);
						intent.putExtra("url", "http://" + siteIpAddress);
						General.StartActivityWithTransition(ScreenProximityMenu.this, intent);
					}
					catch(Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
			});
			
			/* Site review click event */
			findViewById(R.id.proximity_menu_review).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);
					CommonMenu.ShowSiteReviewActivity(ScreenProximityMenu.this, User.companyName);
				}
			});
			
			/* PVR click event */
			findViewById(R.id.proximity_menu_pvr).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);
					CommonMenu.ShowPickupActivity(ScreenProximityMenu.this, User.companyName);
				}
			});
			
			/* Pre-job hazard analysis button click event */
			findViewById(R.id.proximity_menu_work_order).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					try
					{
						/* Show the next screen */
						Intent intent = new Intent(ApplicationClass.context, ScreenPreJobHazard.class);
						// The hazard screen gets the id and name only; the two handlers below also
						// pass siteIp.
						intent.putExtra("siteId", siteId);
						intent.putExtra("siteName", siteName);
						intent.putExtra("companyName", General.NullToEmpty(User.companyName));
						General.StartActivityWithTransition(ScreenProximityMenu.this, intent);
					}
					catch(Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
			});
			
			/* Generate work order button click event */
			findViewById(R.id.proximity_menu_generate_work_order).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					try
					{
						/* Show the next screen */
						Intent intent = new Intent(ApplicationClass.context, ScreenGenerateWorkOrder.class);
						intent.putExtra("siteId", siteId);
						intent.putExtra("siteName", siteName);
						intent.putExtra("siteIp", siteIp);
						intent.putExtra("companyName", General.NullToEmpty(User.companyName));
						General.StartActivityWithTransition(ScreenProximityMenu.this, intent);
					}
					catch(Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
			});
			
			/* Leave note button click event */
			findViewById(R.id.proximity_menu_leave_note).setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);
					
					try
					{
						/* Show the next screen */
						Intent intent = new Intent(ApplicationClass.context, ScreenLeaveNote.class);
						intent.putExtra("siteId", siteId);
						intent.putExtra("siteName", siteName);
						intent.putExtra("siteIp", siteIp);
						General.StartActivityWithTransition(ScreenProximityMenu.this, intent);
					}
					catch(Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
			});
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Reply to the work log post. Downloader calls it by name.
	 */
	public void DownloaderResponse(String response, String Tag)
	{
		// Ignores the response and tag and only hides the progress indicator; it is the target for
		// the work log post sent with the tag "post".
		General.ShowHideProgress(this, false);
	}

}
