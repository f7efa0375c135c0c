package com.solsavo.wsds.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.objects.ExtendedImageDownloader;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.structures.SiteDisplayObject;
import com.solsavo.wsds.structures.SiteObject;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows one site's name and its list of displays fetched from the server. Each row has a mini
 * graph and opens the display screen.
 */
public class ScreenSite extends ActivityClass
{

	/* Declaration of private variables / structures */
	private String				siteId		= null;
	private String				siteName		= null;
	private SiteObject 			siteObject		= new SiteObject();
	private ParsingThread 		parsingThread	= null;
	
	/* Declaration of Handler(s) */
	private Handler AfterParse = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				ScrollView viewScroll = (ScrollView) findViewById(R.id.site_scroll);
				// A ScrollView holds a single direct child, so the old content must be removed
				// before the new list is added.
				viewScroll.removeAllViews();
				viewScroll.addView((View) msg.obj);
			}
			catch (Exception e) {}
			try
			{
				General.ShowHideProgress(ScreenSite.this, false);
			}
			catch (Exception e) {}
		}
	};
	
	/* (non-Javadoc)
	 * @see com.solsavo.wsds.objects.ActivityClass#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		/* Setup basic activity settings */
		hasCommonMenu = true;
		hasCommonTitle = true;
		setContentView(R.layout.screen_site);

		/* Fetch the site id from the extras */
		siteId = getIntent().getStringExtra("siteId");
		siteName = getIntent().getStringExtra("siteName");
		if(siteId == null)
			siteId = ApplicationClass.getWorkingSiteId(false);
		if(siteName == null)
			siteName = ApplicationClass.getWorkingSiteName(false);
		ApplicationClass.WorkingSiteId = siteId;
		ApplicationClass.WorkingSiteName = siteName;

		/* Manage views */
		ManageViews();

		/* Show the progress box */
		General.ShowHideProgress(this, true);

		/* Initialize parameters */
		List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
		// The same parameter list is passed to both requests below.
		nameValuePairs.add(new BasicNameValuePair("siteid", siteId));

		/* Get site data and displays from server */
		new Downloader().GetURLResponse_Async("https://portal.example/sitedata.php", nameValuePairs, this, "site_data");
		// Both requests are asynchronous and their replies may arrive in either order.
		// DownloaderResponse tells them apart by tag.
		new Downloader().GetURLResponse_Async("https://portal.example/fetchsitedisplays.php", nameValuePairs, this, "site_displays");
	}

	/* (non-Javadoc)
	 * @see com.solsavo.wsds.objects.ActivityClass#onPause()
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		/* When the activity was explicitly destroyed by the user */
		if (isFinishing())
		{
			/* Manage the parsing thread */
			parsingThread = null;
		}
	}
	
	/**
	 * Sets up the views as appropriate
	 */
	private void ManageViews()
	{
		try
		{
			/* Set up site data */
			((TextView) findViewById(R.id.site_name_text)).setText(siteName);		
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	/**
	 * Reply to the "site_data" and "site_displays" requests. Downloader calls it by name.
	 */
	public void DownloaderResponse(String response, String Tag)
	{
		try
		{
			/* Check if an error occured in the server */
			if (!response.contains("#!DOWNLOADER_ERROR!#"))
			{
				/* Parse the result into the json object */
				JSONObject jsonObject = Downloader.parseJSONResponse(response, this);
				if (jsonObject != null)
				{
					/* Validate that the user is still logged in */
					if (General.UserLoggedIn(jsonObject))
					{						
						if(Tag.equals("site_data"))
						{
							JSONObject jsonSiteData = jsonObject.getJSONObject("data").getJSONObject("sitedata");
							// Only the properties are replaced: the displays may have arrived first and must stay.
							siteObject.Properties = new SiteObject().CreateFromJSON(jsonSiteData).Properties;
							try
							{
								// A missing or empty value keeps the current id. A missing key
								// throws here and the empty catch keeps the old value too.
								if(!siteObject.Properties.get("siteid").equals(""))
									siteId = siteObject.Properties.get("siteid");
							}
							catch (Exception e) {}
							try
							{
								if(!siteObject.Properties.get("name").equals(""))
									siteName = siteObject.Properties.get("name");
							}
							catch (Exception e) {}
							ApplicationClass.WorkingSiteId = siteId;
							ApplicationClass.WorkingSiteName = siteName;
						}
						else
						{
							/* Update the site title */
							ActivityTitle.UpdateCompanyTitleAndImageWithJSON(jsonObject, this);

							/* Parse the server response */
							parsingThread = new ParsingThread();
							parsingThread.response = response;
							// run() parses on the calling thread. The built view still reaches the
							// screen through AfterParse.
							parsingThread.run();
						}
					}
				}
				// A successful reply returns here with the progress still shown. AfterParse hides
				// it once the displays are in place.
				return;
			}
			else
			{
				General.MessageBox(getString(R.string.network_error), getString(R.string.activate_valid_connection), this);
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
			try
			{
				General.ShowHideProgress(this, false);
			}
			catch (Exception ex) {}
			return;
		}
		
		try
		{
			General.ShowHideProgress(this, false);
		}
		catch (Exception e) {}
	}

	/**
	 * Parses the server response into a view group, which is returned.
	 * @param response The server response
	 * @return The view group which is returned
	 */
	private ViewGroup ParseServerResponse(String response)
	{
		/* Parse the response in order to build the objects */
		LinearLayout viewScrollContainer = new LinearLayout(ApplicationClass.context);
		viewScrollContainer.setOrientation(LinearLayout.VERTICAL);
		try
		{
			JSONArray arrDisplays = new JSONObject(response).getJSONObject("data").getJSONArray("displays");
			
			/* Build site displays */
			siteObject.GetDisplayDataFromJSON(arrDisplays);
			for(int d=0; d<siteObject.Displays.size(); d++)
			{
				final SiteDisplayObject displayObject = siteObject.Displays.get(d);
				
				/* Draw the view for the display object */
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View viewListRow = inflater.inflate(R.layout.list_item_row_text_graph_status, null);
				viewScrollContainer.addView(viewListRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
				// Rows alternate background by index: 0, 2, 4 use the even colour.
				viewListRow.setBackgroundColor(getResources().getColor(d % 2 == 0 ? R.color.wsds_list_row_even_bg : R.color.wsds_list_row_odd_bg));
				((TextView) viewListRow.findViewById(R.id.list_item_row_text)).setText(displayObject.Properties.get("mainlabel"));
				TextView viewValue = (TextView) viewListRow.findViewById(R.id.list_item_row_status);
				viewValue.setText(displayObject.Properties.get("mainvalue"));
				// Color.parseColor throws on an unrecognised colour string. The outer catch then
				// stops adding rows but keeps the rows already built.
				viewValue.setBackgroundColor(Color.parseColor(displayObject.Properties.get("colorbg")));
				viewValue.setTextColor(Color.parseColor(displayObject.Properties.get("colortext")));
				
				/* Download graph */
				ImageView viewGraph = (ImageView) viewListRow.findViewById(R.id.list_item_row_graph);
				final ExtendedImageDownloader eid = new ExtendedImageDownloader();
				eid.nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
				eid.nameValuePairs.add(new BasicNameValuePair("siteid", siteId));
				eid.nameValuePairs.add(new BasicNameValuePair("field", displayObject.Properties.get("field")));
				eid.nameValuePairs.add(new BasicNameValuePair("hours", "124"));
				eid.DownloadImage(viewGraph, "https://portal.example/siteminigraph.php", ExtendedImageDownloader.DownloadMethod.SECURE, true, false, 0, 0, true);
				
				/* Set row click action for displays */
				viewListRow.setOnClickListener(new OnClickListener()
				{
					public void onClick(View v)
					{
						General.visualizeClickEvent(v);
						
						/* Stop downloading any images */
						ExtendedImageDownloader.StopAllDownloads();
						
						/* Show the display screen */
						Intent intent = new Intent(ApplicationClass.context, ScreenDisplay.class);
						intent.putExtra("siteId", siteId);
						intent.putExtra("siteName", siteName);
						intent.putExtra("display", displayObject);
						// The full display list is passed alongside the tapped display.
						intent.putExtra("allDisplays", siteObject.Displays);
						General.StartActivityWithTransition(ScreenSite.this, intent);
					}
				});
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
		// A container is always returned, empty if parsing failed, so AfterParse always has a view
		// to place.
		return viewScrollContainer;
	}
	
	/**
	 * Inner class implementation for parsing procedure
	 */
	private class ParsingThread extends Thread
	{
		
		/* Declaration of variables */
		public String response = null;
		
		/* (non-Javadoc)
		 * @see java.lang.Thread#run()
		 */
		@Override
		public void run()
		{
			try
			{
				/* Parse the response in order to build the objects */
				Message newMsg = new Message();
				newMsg.obj = ParseServerResponse(response);
				AfterParse.sendMessage(newMsg);
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
		}
		
	}

}
