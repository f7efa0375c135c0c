/*
 * Shows a read-only summary of a work report with photo thumbnails and sends it to the backend on
 * save. onCreate copies string extras into fields, and ManageViews writes them into labelled text
 * views, adds one thumbnail per non-empty image path and wires the save button. Save posts every
 * value plus an images_N parameter per path, tagged "send". DownloaderResponse shows the server's
 * message, and only a result of "1" closes the screen and returns home.
 */
package com.solsavo.wsds.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.User;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ScreenWorkOrderConfirm extends ActivityClass {

	private String siteId;
	private String siteName;
	private String companyName;
	private String unitNumber;
	private String workId;
	private String workName;
	private String operation;
	private String serverTime;
	/**
	 * A list of image file paths joined by the photo_delimiter string; ManageViews splits it.
	 */
	private String images = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        this.hasCommonMenu = true;
        this.hasCommonTitle = true;
        this.setContentView(R.layout.screen_work_order_confirm);
        
        // Each extra is read in its own try, so a failure on one still lets the others load; an
        // absent extra leaves its field null.
        try {
        	this.siteId = this.getIntent().getStringExtra("siteId");
        } catch (Exception e) {}
        try {
        	this.siteName = this.getIntent().getStringExtra("siteName");
        } catch (Exception e) {}
        try {
        	this.companyName = this.getIntent().getStringExtra("companyName");
        } catch (Exception e) {}
        try {
        	this.unitNumber = this.getIntent().getStringExtra("unitNumber");
        } catch (Exception e) {}
        try {
        	this.workId = this.getIntent().getStringExtra("workId");
        } catch (Exception e) {}
        try {
        	this.workName = this.getIntent().getStringExtra("workName");
        } catch (Exception e) {}
        try {
        	this.operation = this.getIntent().getStringExtra("operation");
        } catch (Exception e) {}
        try {
        	this.serverTime = this.getIntent().getStringExtra("serverTime");
        } catch (Exception e) {}
        try {
	        this.images = this.getIntent().getStringExtra("images");
        } catch (Exception e) {}

        ManageViews();
    }
    
    private void ManageViews() {
    	try {
    		ActivityTitle.UpdateCompanyTitleAndImage(User.companyName, User.companyId, this);
            ((TextView)findViewById(R.id.workorder_work_name)).setText(General.NullToEmpty(this.workName));
            ((TextView)findViewById(R.id.site_name_text)).setText(getString(R.string.workorder_site_name) + ": " + General.NullToEmpty(this.siteName));
            ((TextView)findViewById(R.id.workorder_user_name)).setText(getString(R.string.workorder_user_name) + ": " + User.firstName + " " + User.lastName);
            ((TextView)findViewById(R.id.workorder_company_name)).setText(getString(R.string.workorder_company_name) + ": " + General.NullToEmpty(this.companyName));
			((TextView)findViewById(R.id.workorder_unit)).setText(getString(R.string.workorder_unit) + ": " + General.NullToEmpty(this.unitNumber));
			((TextView)findViewById(R.id.workorder_operation)).setText(getString(R.string.workorder_operation) + ": " + General.NullToEmpty(this.operation));
            
			LinearLayout viewImages = (LinearLayout)findViewById(R.id.workorder_images_container);
			// String.split treats the delimiter as a regular expression; "a.jpg" and "b.jpg"
			// joined by it give two entries. The array is final so the save listener sends the
			// same paths that are displayed.
			final String[] arrImages = images.split(getString(R.string.photo_delimiter));
			for(int i = 0; i < arrImages.length; i++) {
				// Empty pieces, such as one produced by a leading delimiter, are skipped for
				// display, and the same test skips them in the upload.
				if (arrImages[i].length() > 0) {
					ImageView viewImage = new ImageView(ApplicationClass.context);
					viewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					viewImage.setImageURI(Uri.fromFile(new File(arrImages[i])));
					// Inserting at index 0 puts each new thumbnail first, so they appear in
					// reverse path order, each a square three times _30DIPS on a side.
					viewImages.addView(viewImage, 0, new LinearLayout.LayoutParams(Metrics._30DIPS * 3, Metrics._30DIPS * 3));
				}
			}

            findViewById(R.id.workorder_save_button).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
    				General.visualizeClickEvent(view);
                	// The progress stays visible until DownloaderResponse hides it on either
                	// outcome.
                	General.ShowHideProgress(ScreenWorkOrderConfirm.this, true);	// progress handled inside
			        List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
			        nameValuePairs.add(new BasicNameValuePair("siteid", General.NullToEmpty(siteId)));
			        nameValuePairs.add(new BasicNameValuePair("sitename", General.NullToEmpty(siteName)));
			        nameValuePairs.add(new BasicNameValuePair("userdata", General.NullToEmpty(User.firstName + " " + User.lastName)));
			        nameValuePairs.add(new BasicNameValuePair("companyname", General.NullToEmpty(companyName)));
			        nameValuePairs.add(new BasicNameValuePair("servertime", General.NullToEmpty(serverTime)));
			        nameValuePairs.add(new BasicNameValuePair("woid", General.NullToEmpty(workId)));
			        nameValuePairs.add(new BasicNameValuePair("workdescriprion", General.NullToEmpty(workName)));
			        nameValuePairs.add(new BasicNameValuePair("operation", General.NullToEmpty(operation)));
					for(int i = 0; i < arrImages.length; i++) {
						if (arrImages[i].length() > 0) {
				        	// The key uses the original index, so skipped entries leave gaps: the
				        	// paths "" and "a" send only images_1.
				        	nameValuePairs.add(new BasicNameValuePair("images_" + String.valueOf(i), General.NullToEmpty(arrImages[i])));
						}
					}
			        // The "send" tag comes back as the Tag argument of DownloaderResponse.
			        new Downloader().GetURLResponse_Async("https://backend.example/proximity/workreport.php", nameValuePairs, ScreenWorkOrderConfirm.this, "send");
                }
            });
    	} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
    }
	
    /**
     * Expects an object whose "data" holds a "message" and a "result"; the message is shown
     * whatever the result is.
     */
    public void DownloaderResponse(String response, String Tag) {
        try {
        	// A parse failure or missing key jumps to the catch, which hides the progress and
        	// tells the user to try again.
        	JSONObject jObj = new JSONObject(response);
	        Toast.makeText(ScreenWorkOrderConfirm.this, jObj.getJSONObject("data").getString("message"), Toast.LENGTH_LONG).show();
	        // Only the string "1" counts as success; any other result keeps the screen open so the
	        // user can save again.
	        if (jObj.getJSONObject("data").getString("result").equals("1")) {
	        	// The screen is finished before GoToHome, so it is not left on the back stack.
	        	finish();
	        	ApplicationClass.GoToHome();
	        }
	        General.ShowHideProgress(ScreenWorkOrderConfirm.this, false);
    	} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
			General.ShowHideProgress(ScreenWorkOrderConfirm.this, false);
			General.MessageBox(getString(R.string.network_error), getString(R.string.activate_valid_connection), this);
		}
    }
}
