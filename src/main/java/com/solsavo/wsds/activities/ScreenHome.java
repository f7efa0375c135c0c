/*
 * Shows the home screen for the current working site and starts the manual site entry flow.
 * onCreate copies the working site from ApplicationClass into the fields and writes it back, then
 * ManageViews sets the company title, shows or hides the site banner and wires the manual-input
 * button.
 */
package com.solsavo.wsds.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.structures.User;

public class ScreenHome extends ActivityClass
{
	private String siteId = null;
	private String siteName = null;

	@Override 
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        hasCommonMenu = true;
        hasCommonTitle = true;
        setContentView(R.layout.screen_home); 
        // Both fields start null, so they always take the app's working site here.
        if(siteId == null) { siteId = ApplicationClass.getWorkingSiteId(false); }
        if(siteName == null) { siteName = ApplicationClass.getWorkingSiteName(false); }
        ApplicationClass.WorkingSiteId = siteId;
        ApplicationClass.WorkingSiteName = siteName;
        ManageViews();
    }
	 
    private void ManageViews()
    {
    	try
        {  
    		ActivityTitle.UpdateCompanyTitleAndImage(User.companyName, User.companyId, this);
    		
    		// The banner appears only when a site name is known; "###" in its string resource is
    		// replaced by that name.
    		if(!General.NullToEmpty(siteName).equals("")) 
    		{ 
    			((TextView)findViewById(R.id.home_working_site)).setText(getString(R.string.home_working_site).replace("###", siteName)); 
    			findViewById(R.id.home_working_site).setVisibility(View.VISIBLE); 
    		} 
    		else { findViewById(R.id.home_working_site).setVisibility(View.GONE); }
    		
    		findViewById(R.id.home_manual_site_input).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{ 
						try 
						{
							// Users of type 4 go to ScreenWorkOrder and all others to ScreenPVR;
							// only the company name is passed, so the next screen falls back to
							// its own site lookup.
							Class c = User.type == 4 ? ScreenWorkOrder.class : ScreenPVR.class;
							Intent intent = new Intent(ApplicationClass.context, c);
							intent.putExtra("companyName", User.companyName);
							General.StartActivityWithTransition(ScreenHome.this, intent);
						}
						catch (Exception e) { ErrorHandler.PrintError(e); }
				} });
    	}
    	catch (Exception e)
        {
    		ErrorHandler.PrintError(e);
         }
    }
}
