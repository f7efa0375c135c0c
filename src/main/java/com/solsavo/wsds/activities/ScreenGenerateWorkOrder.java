/*
 * Builds and submits a work order for a site, then closes when the server accepts it. onCreate
 * picks the site from the launching intent or the app's working site, resets the shared
 * specialities and permits selection, and requests those lists from the server before ManageViews
 * wires the form. The selectors, deadline picker and camera each store their results in view text
 * or view tags. The save handler reads those back, validates the fields and posts everything
 * asynchronously. DownloaderResponse then dismisses the progress dialog and decides whether to
 * finish. Photos taken with the camera become tagged thumbnails in a container whose tags supply
 * the image entries of the request.
 */
package com.solsavo.wsds.activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.objects.SpecialitiesPermitsSelection;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.User;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ScreenGenerateWorkOrder extends ActivityClass
{		
	/**
	 * Created by the save handler and dismissed in DownloaderResponse or when saving throws, so it
	 * stays null until the first save attempt.
	 */
	private ProgressDialog progressDialog = null;
	private Dialog dialogCS = null;
	private String siteId = null;
	private String siteName = null;
	private String companyName = null;
	private String siteIp = null;
	 
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        hasCommonMenu = true;
        hasCommonTitle = true;
        setContentView(R.layout.screen_generate_work_order);
          
        // Each extra is read on its own, so a failure on one still lets the others load; a missing
        // extra leaves the field null.
        try { siteId = this.getIntent().getStringExtra("siteId"); } catch (Exception e) { }
        try { siteName = this.getIntent().getStringExtra("siteName"); } catch (Exception e) { }
        try { companyName = this.getIntent().getStringExtra("companyName"); } catch (Exception e) { }
        // Falls back to the app-wide working site only when the intent carried none, then writes
        // the result back so the global site matches this screen.
        if(siteId == null) { siteId = ApplicationClass.getWorkingSiteId(false); }
        if(siteName == null) { siteName = ApplicationClass.getWorkingSiteName(false); }
        ApplicationClass.WorkingSiteId = siteId;
        ApplicationClass.WorkingSiteName = siteName;
        // Clears the shared checked state and asks the server for fresh lists, so a previous
        // order's choices never carry over.
        SpecialitiesPermitsSelection.UncheckAllData();
        new SpecialitiesPermitsSelection().GetSpecialitiesAndPermitsFromServer();
         
        ManageViews();
    }
	 
    private void ManageViews()
    {
    	try
        { 
    		ActivityTitle.UpdateCompanyTitleAndImage(User.companyName, User.companyId, this);
    		
    		((EditText)findViewById(R.id.site_name_edit)).setText(General.NullToEmpty(siteName));
    		((EditText)findViewById(R.id.site_name_edit)).setEnabled(General.NullToEmpty(siteName).length() == 0);
    		((EditText)findViewById(R.id.site_name_edit)).setFocusable(General.NullToEmpty(siteName).length() == 0);
            		
    		findViewById(R.id.workorder_specialities_selector).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					General.visualizeClickEvent(v);
					new SpecialitiesPermitsSelection().Show(ScreenGenerateWorkOrder.this, true); } });
    		findViewById(R.id.workorder_permits_selector).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					General.visualizeClickEvent(v);
					new SpecialitiesPermitsSelection().Show(ScreenGenerateWorkOrder.this, false); } });
    		
    		// The tag holds the chosen deadline as "year#month#day" with a 1-based month; the
    		// empty tag set next means no deadline has been picked yet.
    		final TextView viewDeadline = (TextView)findViewById(R.id.workorder_deadline_selector);
    		viewDeadline.setTag("");
    		viewDeadline.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) { 
					General.visualizeClickEvent(v);
					try
        			{
						int curYear = 0;
						int curMonth = 0;
						int curDay = 0;
						
						// Reopening the picker starts from the stored deadline; a tag that does
						// not split into exactly three parts keeps curYear at 0, and the picker
						// then opens on today.
						if(viewDeadline.getTag().toString().length() > 0)
						{
							String[] arrTag = viewDeadline.getTag().toString().split("#");
							if(arrTag.length == 3)
							{
								curYear = Integer.valueOf(arrTag[0]);
								// The tag keeps the month 1-based, but DatePickerDialog expects
								// 0-based months, so stored 3 becomes picker month 2.
								curMonth = Integer.valueOf(arrTag[1]) - 1;
								curDay = Integer.valueOf(arrTag[2]);
							}
						}
						if(curYear == 0) 
						{	
							Calendar c = Calendar.getInstance(); 
							curYear = c.get(Calendar.YEAR);
				            curMonth = c.get(Calendar.MONTH);
				            curDay = c.get(Calendar.DAY_OF_MONTH);
						}
				          
				        DatePickerDialog.OnDateSetListener pickerListener = new DatePickerDialog.OnDateSetListener() 
				        {
							@Override
							public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) 
							{
								try
			        			{
									// Converts the picker's 0-based month to the 1-based form the
									// tag and the display string use; picker month 2 is stored as
									// 3.
									selectedMonth = selectedMonth + 1;
					                viewDeadline.setTag(String.valueOf(selectedYear) + "#" + String.valueOf(selectedMonth) + "#" + String.valueOf(selectedDay));
					                String selectedDate = String.valueOf(selectedDay) + "/" + String.valueOf(selectedMonth) + "/" + String.valueOf(selectedYear);
					                // Re-formats the chosen date in the device's locale date
					                // format; if parsing fails, the plain day/month/year string
					                // built above is shown instead.
					                try
		    						{
		    				            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		    				            Date date = sdf.parse(selectedDate);
		    				            DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(ApplicationClass.context);
		    				            selectedDate = dateFormat.format(date);  
		    						}
		            				catch (Exception eDate) { }
					                viewDeadline.setText(ScreenGenerateWorkOrder.this.getString(R.string.workorder_deadline) + " (" + selectedDate + ")");
			        			}
			        			catch (Exception e1) { ErrorHandler.PrintError(e1); }
							}
				        };  
				          
				        DatePickerDialog datePicker = new DatePickerDialog(ScreenGenerateWorkOrder.this, pickerListener, curYear, curMonth, curDay);
				        datePicker.show();
        			}
        			catch (Exception e) { ErrorHandler.PrintError(e); }
				} });
    		
    		findViewById(R.id.add_photo_add_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					General.visualizeClickEvent(v);
					// Request code 1888 must match the check in onActivityResult, which adds the
					// captured photo.
					Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(cameraIntent, 1888); } });
    		// This marker tag lets the save loop tell the add button apart from photo thumbnails.
    		findViewById(R.id.add_photo_add_button).setTag(getString(R.string.add_photo_tag));
    		
    		findViewById(R.id.workorder_save_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {  
					try
        			{
						General.visualizeClickEvent(v);
            			
	        			// Site name, operation and work name are checked in that order; the first
	        			// empty or whitespace-only field shows a toast, takes focus and stops the
	        			// save.
	        			String fieldSiteName = ((EditText)ScreenGenerateWorkOrder.this.findViewById(R.id.site_name_edit)).getText().toString();
	        			if(fieldSiteName.trim().length() == 0) {
	        				Toast.makeText(ApplicationClass.context, R.string.workorder_empty_site_name, Toast.LENGTH_LONG).show();
	        				ScreenGenerateWorkOrder.this.findViewById(R.id.site_name_edit).requestFocus();
	        			}
	        			else { siteName = fieldSiteName;
	        			String fieldOperation = ((EditText)ScreenGenerateWorkOrder.this.findViewById(R.id.workorder_operation)).getText().toString();
	        			if(fieldOperation.trim().length() == 0) {
	        				Toast.makeText(ApplicationClass.context, R.string.workorder_empty_operation_value, Toast.LENGTH_LONG).show();
	        				ScreenGenerateWorkOrder.this.findViewById(R.id.workorder_operation).requestFocus();
	        			}
	        			else { 
	        			String fieldWorkName = ((EditText)ScreenGenerateWorkOrder.this.findViewById(R.id.work_name_edit)).getText().toString();
	        			if(fieldWorkName.trim().length() == 0) {
	        				Toast.makeText(ApplicationClass.context, R.string.workorder_empty_work_name, Toast.LENGTH_LONG).show();
	        				ScreenGenerateWorkOrder.this.findViewById(R.id.work_name_edit).requestFocus();
	        			}
	        			else { 
	        			// Selector text holds the checked items joined by newlines; removing the
	        			// placeholder text sends an empty string when nothing is selected.
	        			String fieldSpecialities = ((TextView)ScreenGenerateWorkOrder.this.findViewById(R.id.workorder_specialities_selector)).getText().toString().replace(ScreenGenerateWorkOrder.this.getString(R.string.workorder_no_specialities_selected), "");
	        			String fieldPermits = ((TextView)ScreenGenerateWorkOrder.this.findViewById(R.id.workorder_permits_selector)).getText().toString().replace(ScreenGenerateWorkOrder.this.getString(R.string.workorder_no_permits_selected), "");
	        			// Sends the raw tag, for example "2030#3#15", or an empty string when no
	        			// deadline was picked.
	        			String fieldDeadline = General.NullToEmpty(ScreenGenerateWorkOrder.this.findViewById(R.id.workorder_deadline_selector).getTag().toString());
	        			
	        			// Shown on ApplicationClass.currentActivity and kept open until the reply
	        			// arrives or saving throws.
	        			progressDialog = new ProgressDialog(ApplicationClass.currentActivity);
	                    progressDialog.setMessage(ApplicationClass.context.getString(R.string.please_wait));
	                    progressDialog.show();
	        	        List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
	        	        nameValuePairs.add(new BasicNameValuePair("siteid", General.NullToEmpty(siteId)));
	        	        nameValuePairs.add(new BasicNameValuePair("sitename", General.NullToEmpty(fieldSiteName)));
	        	        nameValuePairs.add(new BasicNameValuePair("companyname", General.NullToEmpty(companyName)));
	        	        nameValuePairs.add(new BasicNameValuePair("workdescriprion", General.NullToEmpty(fieldWorkName)));
	        	        nameValuePairs.add(new BasicNameValuePair("operation", General.NullToEmpty(fieldOperation)));
	        	        nameValuePairs.add(new BasicNameValuePair("specialitiesrequired", fieldSpecialities));
	        	        nameValuePairs.add(new BasicNameValuePair("permitsrequired", fieldPermits));
	        	        nameValuePairs.add(new BasicNameValuePair("deadline", General.NullToEmpty(fieldDeadline)));
	        	        
	        	        // Each photo thumbnail's tag holds its cached file path.
	        	        LinearLayout viewImages = (LinearLayout)findViewById(R.id.add_photo_container);
	        	        for(int i = 0; i < viewImages.getChildCount(); i++)
	        	        {
	        	        	View curImage = viewImages.getChildAt(i);
	        	        	// Skips children with no tag or the add-photo marker tag. Keys use the
	        	        	// child's position, so with the button first the photos become
	        	        	// images_1, images_2 and so on.
	        	        	if(curImage.getTag() == null || curImage.getTag().equals(getString(R.string.add_photo_tag))) { continue; }
	        	        	nameValuePairs.add(new BasicNameValuePair("images_" + String.valueOf(i), curImage.getTag().toString()));
	        	        }
	        	        
	        	        if(!General.NullToEmpty(ApplicationClass.ProximitySiteIp).equals("")) 
	                    {
	        	        	// Posts with the tag "send"; the reply is handled in
	        	        	// DownloaderResponse.
	        	        	new Downloader().GetURLResponse_Async ("https://live.workorders.example/postworkorder.php",  nameValuePairs, ScreenGenerateWorkOrder.this, "send");
	                    }
	        	        else { new Downloader().GetURLResponse_Async ("https://live.workorders.example/postworkorder.php",  nameValuePairs, ScreenGenerateWorkOrder.this, "send"); } }
	        			}}} catch (Exception e) { ErrorHandler.PrintError(e); try { progressDialog.dismiss(); } catch (Exception e1) { } }
				} });
    	}
    	catch (Exception e)
        { 
    		ErrorHandler.PrintError(e);
        }
    }
    
    public void DownloaderResponse(String response, String Tag)
    {
    	// Dismissing first means the spinner closes on every reply, including errors; the try
    	// absorbs a null or already-closed dialog.
    	try { progressDialog.dismiss(); } catch (Exception e) { }
    	try 
    	{ 
    		if(dialogCS != null) { try { dialogCS.dismiss(); } catch (Exception e) { } }
    		dialogCS = null;
    		// A downloader error marker in the response means no usable reply; the screen finishes
    		// once the message box is acknowledged.
    		if(response.contains("#!DOWNLOADER_ERROR!#")) 
    		{ 
    			General.MessageBox(getString(R.string.network_error), getString(R.string.connection_problem_request_queued), ScreenGenerateWorkOrder.this, false, new Runnable() {
					@Override
					public void run() {
						ScreenGenerateWorkOrder.this.finish(); } });
    		}
    		else 
    		{
    			JSONObject jObj = new JSONObject(response);
    			// The server message is always shown, but the screen closes only when
    			// General.UserLoggedIn accepts the reply and result is "1"; otherwise the form
    			// stays open for another attempt.
    			Toast.makeText(ScreenGenerateWorkOrder.this, jObj.getString("message"), Toast.LENGTH_LONG).show(); 
    			if(General.UserLoggedIn(jObj))
    			{
    				if(jObj.getString("result").equals("1")) { ScreenGenerateWorkOrder.this.finish(); }
    			}
    		}
    	}
		catch (Exception e1) 
		{
			ErrorHandler.PrintError(e1);
		}
        
    }
    
    /**
     * Called with "Specialities" or "Permits", matched case-insensitively, after the shared
     * selection changes. It rebuilds that selector's text from the checked items, one per line, or
     * shows the placeholder when none are checked. Any other tag changes nothing.
     */
    public void SpecialitiesPermitsSelectionResponse(String arrayTag)
    {
    	try
    	{
	    	String newText = "";
	    	if(arrayTag.equalsIgnoreCase("Specialities")) 
	    	{ 
	    		TextView viewSpecialities = (TextView)findViewById(R.id.workorder_specialities_selector);
	    		for(int i = 0; i < SpecialitiesPermitsSelection.Specialities.size(); i++) { if(SpecialitiesPermitsSelection.Specialities.get(i).isChecked()) { newText = newText + (newText.length() > 0 ? "\n" : "") + SpecialitiesPermitsSelection.Specialities.get(i).getText(); } }
	    		if(newText.length() == 0) { newText = getString(R.string.workorder_no_specialities_selected); }
	    		viewSpecialities.setText(newText);
	    		return;
	    	}
	    	
	    	if(arrayTag.equalsIgnoreCase("Permits")) 
	    	{ 
	    		TextView viewPermits = (TextView)findViewById(R.id.workorder_permits_selector);
	    		for(int i = 0; i < SpecialitiesPermitsSelection.Permits.size(); i++) { if(SpecialitiesPermitsSelection.Permits.get(i).isChecked()) { newText = newText + (newText.length() > 0 ? "\n" : "") + SpecialitiesPermitsSelection.Permits.get(i).getText(); } }
	    		if(newText.length() == 0) { newText = getString(R.string.workorder_no_permits_selected); }
	    		viewPermits.setText(newText);
	    		return;
	    	}
    	}
		catch (Exception e) { ErrorHandler.PrintError(e); }
    }
      
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {  
    	// Only handles successful captures started by the add-photo button; a cancelled capture
    	// adds nothing.
    	if(requestCode == 1888 && resultCode == RESULT_OK)   
        {  
            try
            {
            	// The camera returns a thumbnail bitmap in the "data" extra; a missing extra
            	// throws and is only logged.
            	final Bitmap photo = (Bitmap)data.getExtras().get("data");

    			if(photo != null)
    			{
    				// The bitmap is saved to a cache file first, and the thumbnail is added only
    				// when that succeeds, so every thumbnail tag points at a real file path.
    				final File newImage = LocalFiles.SaveBitmapToCache(photo);
    				
    				if(newImage != null)
    				{
    					final ImageView viewImage = new ImageView(ApplicationClass.context);
    					viewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
    					viewImage.setImageBitmap(photo);
    					// The file path in the tag is what the save handler sends as an image
    					// entry.
    					viewImage.setTag(newImage.toString());
    					((LinearLayout)findViewById(R.id.add_photo_container)).addView(viewImage, new LinearLayout.LayoutParams(Metrics._30DIPS * 2, Metrics._30DIPS * 2));
    					
    					// Tapping a thumbnail opens a full preview. Delete removes both the cached
    					// file and the thumbnail, so that photo is no longer sent.
    					viewImage.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) 
							{ 
								General.visualizeClickEvent(v);
		                    	
		                    	ImageView viewPreview = new ImageView(ScreenGenerateWorkOrder.this);
		                    	viewPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
		                    	viewPreview.setImageBitmap(photo);
		                    	
		                    	AlertDialog alertDialog = new AlertDialog.Builder(ScreenGenerateWorkOrder.this).setView(viewPreview).setPositiveButton(ScreenGenerateWorkOrder.this.getString(R.string.answer_ok), new DialogInterface.OnClickListener() 
		                    	{
		                            public void onClick(DialogInterface dialog, int whichButton) { dialog.dismiss(); }
		                        })
		                         .setNegativeButton(ScreenGenerateWorkOrder.this.getString(R.string.answer_delete), new DialogInterface.OnClickListener() 
		                         {
		                             public void onClick(DialogInterface dialog, int whichButton) 
		                             {
		                             	try
		                 				{
		                 					newImage.delete();
		                 					((LinearLayout)findViewById(R.id.add_photo_container)).removeView(viewImage);
		        		                	dialog.dismiss();
		                 				}
		                 				catch (Exception e) { }
		                             }
		                         })
			                     .create();
			                  alertDialog.show();
							} });
    				}
    			}   
	    	}
            catch (Exception e) 
            { 
            	Log.e("WorkOrderActivity.onActivityResult", e.toString() + " " + General.NullToEmpty(e.getMessage()));
            }
        }
    } 
}
