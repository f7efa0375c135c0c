/*
 * Lets the user view and replace the note stored for one site. onCreate reads the site from the
 * intent, sets up the views and requests the existing note with the tag "read". The submit button
 * posts the edited text with the tag "post". DownloaderResponse uses the tag to either fill the
 * text box or confirm the post and close. A progress indicator is shown before each request and
 * hidden when a reply arrives.
 */
package com.solsavo.wsds.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.structures.User;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ScreenLeaveNote extends ActivityClass
{	
	private String siteId = null;
	private String siteName = null;

	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        hasCommonMenu = false;
        hasCommonTitle = true;
        isCommonMenuInCenter = false;
        setContentView(R.layout.screen_leave_note);
    	
        try
        {	
        	// Missing extras become empty strings, so the requests always carry a siteid
        	// parameter, possibly empty.
        	siteId = General.NullToEmpty(this.getIntent().getStringExtra("siteId")); 
    		siteName = General.NullToEmpty(this.getIntent().getStringExtra("siteName"));
    		ManageViews();
            
    		General.ShowHideProgress(ScreenLeaveNote.this, true);
    		List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters(); 
	        nameValuePairs.add(new BasicNameValuePair("siteid", siteId));
	        new Downloader().GetURLResponse_Async("https://live.workorders.example/fetchnote.php", nameValuePairs, this, "read");
        }
        catch (Exception e) { ErrorHandler.PrintError(e); }
    }
	 
    private void ManageViews()
    {
    	try
        { 
    		// This screen has no common menu, so the title bar's menu control is hidden.
    		findViewById(R.id.activity_title_menu).setVisibility(View.GONE);
    		((TextView)findViewById(R.id.site_name_text)).setText(General.NullToEmpty(siteName));
    		
    		findViewById(R.id.leave_note_submit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) 
				{
					try 
					{
						General.visualizeClickEvent(v);
						General.ShowHideProgress(ScreenLeaveNote.this, true);
						List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters(); 
		        	    nameValuePairs.add(new BasicNameValuePair("siteid", General.NullToEmpty(siteId)));
		        	    nameValuePairs.add(new BasicNameValuePair("note", ((EditText)findViewById(R.id.leave_note_new_note)).getText().toString()));
		        	    new Downloader().GetURLResponse_Async("https://live.workorders.example/postnote.php", nameValuePairs, ScreenLeaveNote.this, "post");
		        	    // Restarts the session timer on submit, as user activity.
		        	    User.SessionTimerRestart();
					}
					catch (Exception e2) { ErrorHandler.PrintError(e2); }
				} });
    		findViewById(R.id.leave_note_cancel).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { 
					General.visualizeClickEvent(v);
					ScreenLeaveNote.this.finish(); } });
    	}
    	catch (Exception e)
    	{
    		ErrorHandler.PrintError(e);
    	}
    }
  
    public void DownloaderResponse(String response, String Tag)
    {
    	try
    	{ 
    		General.ShowHideProgress(ScreenLeaveNote.this, false); 
    		// A network error shows a message and stops here, leaving the note text and the screen
    		// unchanged.
    		if (response.contains("#!DOWNLOADER_ERROR!#")) { General.MessageBox(getString(R.string.network_error), getString(R.string.activate_valid_connection), ScreenLeaveNote.this); try { General.ShowHideProgress(ScreenLeaveNote.this, false); } catch (Exception eProg) { } return; }
    		JSONObject jsonObject = Downloader.parseJSONResponse(response, this);
    		// A null parse result means the reply was not usable JSON for this screen, and nothing
    		// more is done.
    		if(jsonObject == null) { return; } 
    		
	        // The outcome is read from the nested data object; "1" means success for both the read
	        // and post requests.
	        if (jsonObject.getJSONObject("data").getString("result").equals("1"))
	        {
	            if(Tag.equals("read"))
	            {
		            try
		            {
		            	String note = jsonObject.getJSONObject("data").getString("note");
		            	// A stored note that is JSON null arrives here as the text "null" and is
		            	// shown as an empty box.
		            	if(note.equals("null")) { note = ""; }
		            	((EditText)findViewById(R.id.leave_note_new_note)).setText(note);
		            }
		            catch (Exception e) { ErrorHandler.PrintError(e); }
	            }
	            else { try { Toast.makeText(this, R.string.leave_note_note_sent, Toast.LENGTH_LONG).show(); } catch (Exception e1) { } finish(); }
	        }
	        else { try { Toast.makeText(this, jsonObject.getJSONObject("data").getString("message"), Toast.LENGTH_LONG).show(); } catch (Exception e1) { } }
    	}
    	catch (Exception e) { ErrorHandler.PrintError(e); }
    }
}
