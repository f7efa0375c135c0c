/*
 * Keeps the speciality and permit choices as shared checkbox views, loads their labels from a
 * server, and shows one list at a time in a dialog. GetSpecialitiesAndPermitsFromServer starts an
 * asynchronous request tagged get_specialities_and_permits. DownloaderResponse parses a reply with
 * that tag and rebuilds both static lists. Show places the chosen list's checkboxes in a scrolling
 * dialog, and when OK is pressed it tells the caller which list was edited. Checked states live in
 * the checkboxes themselves, so they carry over between dialogs until UncheckAllData clears them.
 */
package com.solsavo.wsds.objects;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.statics.Compatibility;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.SimpleCheckBox;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpecialitiesPermitsSelection
{
	/**
	 * Static, so every instance and every dialog share the same checkbox views and their checked
	 * states.
	 */
	public static ArrayList<SimpleCheckBox> Specialities = new ArrayList<SimpleCheckBox>();
	public static ArrayList<SimpleCheckBox> Permits = new ArrayList<SimpleCheckBox>();
	private AlertDialog listDialog;
	/**
	 * Static guard that keeps a second selection dialog from opening while one is showing, across
	 * all instances.
	 */
	private static boolean dialogIsVisible = false;
	
	public void GetSpecialitiesAndPermitsFromServer()
	{
		List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
		
		Downloader downloader = new Downloader();
    	downloader.GetURLResponse_Async("https://live.vendor.example/fetchspecialitiesandpermits.php", nameValuePairs, this, "get_specialities_and_permits");
	}
	
	public static void UncheckAllData()
	{
		try
		{
			for (int i = 0; i < Specialities.size(); i++)
				Specialities.get(i).setChecked(false);
			
			for (int i = 0; i < Permits.size(); i++)
				Permits.get(i).setChecked(false);
		}
		catch(Exception e){ ErrorHandler.PrintError(e); }
	}
	
	public void DownloaderResponse(String response, String Tag)
	{
		try
		{
			// A reply that contains the downloader error marker is ignored, and both lists stay as
			// they were.
			if (!response.contains("#!DOWNLOADER_ERROR!#"))
			{
				JSONObject jObj = new JSONObject(response);
				
				if (Tag.equals("get_specialities_and_permits"))
				{
					// Each list is cleared just before it is filled, so if the permits array is
					// missing, Specialities has already been rebuilt and Permits is left empty.
					Specialities.clear();
					JSONArray jsonArray = jObj.getJSONObject("data").getJSONArray("specialities");
					for (int i=0; i< jsonArray.length(); i++)
						Specialities.add(new SimpleCheckBox(ApplicationClass.context).Create(jsonArray.getString(i), false));
					
					Permits.clear();
					jsonArray = jObj.getJSONObject("data").getJSONArray("permits");
					for (int i=0; i< jsonArray.length(); i++)
						Permits.add(new SimpleCheckBox(ApplicationClass.context).Create(jsonArray.getString(i), false));
				}
			}
		}
		catch(Exception e){ ErrorHandler.PrintError(e); }
	}
	
	public void Show(final Object caller, final boolean showSpecialities)
    {
		if (!dialogIsVisible)
		{
			dialogIsVisible = true;
			
	    	// A failure while building the dialog resets the flag in the catch below, so later
	    	// calls to Show can still open it.
	    	try
	    	{
	    		ScrollView viewDialog = new ScrollView(ApplicationClass.context);	    		
	    		
	    		LinearLayout viewLayout = new LinearLayout(ApplicationClass.context);
	    		viewDialog.addView(viewLayout);
	    		viewLayout.setOrientation(LinearLayout.VERTICAL);
	    		
	    		ArrayList<SimpleCheckBox> showArray;
	    		if (showSpecialities) showArray = Specialities;
	    		else showArray = Permits;
	    		
	    		
	    		for (int i=0; i< showArray.size(); i++)
	    		{
	    			// A view can have only one parent, so each checkbox is taken out of the
	    			// previous dialog's layout first; on the first showing it has no parent, and
	    			// that exception is ignored.
	    			try{ ((ViewGroup) showArray.get(i).getParent()).removeView(showArray.get(i)); }catch(Exception e){}
	    			viewLayout.addView(showArray.get(i), new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    		}
	    		
	    		Button viewOK = new Button(ApplicationClass.context);
	    		viewLayout.addView(viewOK, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	    		viewOK.setText(R.string.answer_ok);
	    		Compatibility.setBackground(viewOK, ApplicationClass.context.getResources().getDrawable(R.drawable.button_round_blue));
	    			viewOK.setPadding(Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS);
	    			viewOK.setMinHeight(Metrics._48DIPS);
	    		
	    		viewOK.setOnClickListener(new View.OnClickListener() 
	    		{
	    			public void onClick(View v)
	    			{
	    				try { listDialog.dismiss(); }catch (Exception e) {}
	    				
	    				dialogIsVisible = false;
	    				
	    				try
	    				{
	    					// getDeclaredMethod finds only a method declared in the caller's own
	    					// class, not an inherited one, and passes it "Specialities" or
	    					// "Permits".
	    					caller.getClass().getDeclaredMethod("SpecialitiesPermitsSelectionResponse", String.class).invoke(caller, (showSpecialities ? "Specialities" : "Permits"));
	    				}
						catch(Exception e){ ErrorHandler.PrintError(e); }
	    			}
	    		});
	    		
	    		// Preparing and show the dialog
    			dialogIsVisible = true;
	    		listDialog = new AlertDialog.Builder(ApplicationClass.currentActivity).setView(viewDialog).setCancelable(true).create();
	    		listDialog.show();
	    		// Sized after show; the width is 80% of the shorter screen side, so 720x1280 gives
	    		// 576 px.
	    		listDialog.getWindow().setLayout((int) (Math.min(Metrics.screenWidth, Metrics.screenHeight) * 0.8), ViewGroup.LayoutParams.WRAP_CONTENT);
	    		
	    		listDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
	    		{
	    			@Override
	    			public void onCancel(DialogInterface dialog)
	    			{
	    				dialogIsVisible = false;
	    			}
	    		});

	    		// Both cancel and dismiss clear the flag, so closing with Back or a tap outside
	    		// the dialog does not block the next Show.
	    		listDialog.setOnDismissListener(new DialogInterface.OnDismissListener() 
	    		{
	    		
	    			@Override
	    			public void onDismiss(DialogInterface dialog) 
	    			{
	    				dialogIsVisible = false;
	    			}
	    		});
	    	}
	    	catch(Exception e){ ErrorHandler.PrintError(e); dialogIsVisible = false; }
		}
    }
}
