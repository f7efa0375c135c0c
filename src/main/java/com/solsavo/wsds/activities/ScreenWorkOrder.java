/*
 * Collects site, company, user and unit for a work report, controls the work-alone countdown, and
 * leads to ScreenWorkOrderReport either with a selected work item or without one. onCreate reads
 * the site extras, and ManageViews fills the form from the static User, locking each field that
 * already has a value, then wires the buttons. Both continue paths first run validateFormData,
 * which stores the entered site, company and unit in fields. They then switch work-alone on if it
 * is off and start the report screen with those values. The selector path is asynchronous:
 * WorkListSelection reports back through WorkListSelectionResponse. Work-alone state is the shared
 * ApplicationClass.WorkAloneEnabled flag, and UpdateActivated reflects it on the toggle button.
 */
package com.solsavo.wsds.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.WorkListSelection;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.Compatibility;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.structures.User;

public class ScreenWorkOrder extends ActivityClass {

	/**
	 * Comes from the intent; the clear button sets it to null, and validateFormData overwrites it
	 * with the typed text.
	 */
	private String siteName;
	private String companyName;
	/**
	 * companyName and unitNumber are set only by a passing validateFormData, so they stay null
	 * until then; both are forwarded as extras.
	 */
	private String unitNumber;
	private String siteId;
	private String siteIp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        this.hasCommonMenu = true;
        this.hasCommonTitle = true;
        this.setContentView(R.layout.screen_work_order);
        
        // Absent extras leave these null; a null site name gives an empty, editable site field.
        siteId = this.getIntent().getStringExtra("siteId");
        siteName = this.getIntent().getStringExtra("siteName");
        siteIp = this.getIntent().getStringExtra("siteIp");

        ManageViews();
    }
    
    private void ManageViews() {
    	try {
    		ActivityTitle.UpdateCompanyTitleAndImage(User.companyName, User.companyId, this);
            final EditText viewSiteName = (EditText)findViewById(R.id.site_name_edit);
            viewSiteName.setText(General.NullToEmpty(this.siteName));
            // A site name supplied by the intent locks the field, and only the clear button
            // unlocks it.
            viewSiteName.setEnabled(General.NullToEmpty(this.siteName).length() == 0);
            
            ((EditText)findViewById(R.id.workorder_company_name)).setText(User.companyName);
            ((EditText)findViewById(R.id.workorder_company_name)).setEnabled(User.companyName.length() == 0);
            // trim keeps a missing first or last name from leaving stray spaces; if both are empty
            // the result is "" and the field stays editable.
            String fullName = (User.firstName + " " + User.lastName).trim();
            ((EditText)findViewById(R.id.workorder_user_name)).setText(fullName);
            ((EditText)findViewById(R.id.workorder_user_name)).setEnabled(fullName.length() == 0);
            ((EditText)findViewById(R.id.workorder_unit)).setText(User.unit);
            ((EditText)findViewById(R.id.workorder_unit)).setEnabled(User.unit.length() == 0);

            TextView viewTime = (TextView)findViewById(R.id.workorder_time_interval);
            // The countdown length in whole minutes: 900000 ms gives "15 minutes".
            viewTime.setText(ApplicationClass.COUNTDOWN_TIMER_INTERVAL / (1000L * 60L) + " " + getString(R.string.time_mins));
            // Clearing drops the intent's site name, so the next validation takes whatever the
            // user types.
            findViewById(R.id.site_name_clear).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	General.visualizeClickEvent(view);
                	ScreenWorkOrder.this.siteName = null;
                	viewSiteName.setText("");
                	viewSiteName.setEnabled(true);
                	viewSiteName.requestFocus();
                }
            });
            TextView viewActivated = (TextView)findViewById(R.id.workorder_button_activated);
            // Sets the label and colour before the listener is attached, so the button matches the
            // shared flag when the screen opens.
            UpdateActivated();
            viewActivated.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	try {
    	                // Switching off needs a yes in a dialog, while switching on happens at
    	                // once with a toast.
    	                if (ApplicationClass.WorkAloneEnabled) {
    	                	AlertDialog mainDialog = new AlertDialog.Builder(ScreenWorkOrder.this)
    			    		.setMessage(ScreenWorkOrder.this.getString(R.string.work_alone_stop_question))
    			    		.setPositiveButton(ScreenWorkOrder.this.getString(R.string.answer_yes), new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int whichButton) {
    			    				// The flag is cleared before the timer is stopped, and the
    			    				// label is refreshed last so it matches the new state.
    			    				ApplicationClass.WorkAloneEnabled = false;
    			    				ApplicationClass.StopCountdownTimer();
    			    		   		dialog.dismiss();
    			    		   		UpdateActivated();
    		                    }
    		                }).setNegativeButton(ApplicationClass.context.getString(R.string.answer_no), new DialogInterface.OnClickListener() {
    	                        public void onClick(DialogInterface dialog, int whichButton) {
    	        		    		dialog.dismiss();
    	                        }
    	                    }).setCancelable(false).create();
    	                	mainDialog.show();
    	                } else {
    	                	ApplicationClass.WorkAloneEnabled = true;
    	                	ApplicationClass.StartCountdownTimer();
    	                	Toast.makeText(ScreenWorkOrder.this, R.string.work_alone_timer_started, Toast.LENGTH_SHORT).show();
    	                	UpdateActivated();
    	                }
                	} catch (Exception e) {
				        Log.e("CommonMenu.MessageBox", e.toString() + " " + General.NullToEmpty(e.getMessage()));
                	}
                }
            });
            findViewById(R.id.workorder_button_checking).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	// Calls StartCountdownTimer without reading or changing WorkAloneEnabled or
                	// the button label.
                	ApplicationClass.StartCountdownTimer();
                	Toast.makeText(ScreenWorkOrder.this, R.string.work_alone_timer_reset, Toast.LENGTH_SHORT).show();
                }
            });
            findViewById(R.id.workorder_work_selector).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	try {
                		General.visualizeClickEvent(view);
                    	// Validation must pass first, because it fills companyName, which is
                    	// passed to the selection dialog below.
                    	if (validateFormData(view)) {
    	                	// The chosen work arrives later through WorkListSelectionResponse, not
    	                	// as a return value.
    	                	new WorkListSelection().Show(ScreenWorkOrder.this, ScreenWorkOrder.this.companyName, ScreenWorkOrder.this.siteId, ScreenWorkOrder.this.siteName);
                    	}
                	} catch (Exception ex) {
            			ErrorHandler.PrintError(ex);
            		}
                }
            });
            findViewById(R.id.workorder_continue_without_work_order).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                	try {
                		General.visualizeClickEvent(view);
                		if (validateFormData(view)) {
	                    	// performClick runs the toggle's enable branch, which sets the flag,
	                    	// starts the timer, shows the toast and updates the label; the flag is
	                    	// false here, so the confirmation dialog is never reached.
	                    	if (!ApplicationClass.WorkAloneEnabled) {
	                    		findViewById(R.id.workorder_button_activated).performClick();
	                    	}
					        // Carries no workId or workName extras, which sets this path apart
					        // from the one in WorkListSelectionResponse.
					        Intent reportIntent = new Intent(ApplicationClass.context, ScreenWorkOrderReport.class);
					        reportIntent.putExtra("siteId", siteId);
					        reportIntent.putExtra("siteIp", siteIp);
					        reportIntent.putExtra("siteName", siteName);
					        reportIntent.putExtra("companyName", companyName);
					        reportIntent.putExtra("unitNumber", unitNumber);
					        General.StartActivityWithTransition(ScreenWorkOrder.this, reportIntent);
                		}
                	} catch (Exception ex) {
            			ErrorHandler.PrintError(ex);
            		}
                }
            });
    	} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
    }
    
    /**
     * Checks site, company, user and unit in that order and stops at the first field that is empty
     * after trimming. It posts a toast for that field, moves focus to it and returns false; a site
     * of "   " fails at once without checking the rest. On success it stores site, company and
     * unit untrimmed, while the user name is checked but not stored. Any exception also returns
     * false.
     */
    private boolean validateFormData(final View view) {
    	try {
	    	String fieldSiteName = ((EditText)findViewById(R.id.site_name_edit)).getText().toString();
	        if (fieldSiteName.trim().length() == 0) {
	        	// The toast is posted to the clicked view's queue, so it appears after the current
	        	// click handling ends.
	        	view.post(new Runnable() { public void run() {
	            	Toast.makeText(ApplicationClass.context, R.string.workorder_empty_site_name, Toast.LENGTH_LONG).show();
	        	} });
	        	findViewById(R.id.site_name_edit).requestFocus();
	        	return false;
	        }
	        String fieldCompany = ((EditText)findViewById(R.id.workorder_company_name)).getText().toString();
	        if (fieldCompany.trim().length() == 0) {
	        	view.post(new Runnable() { public void run() {
	            	Toast.makeText(ApplicationClass.context, R.string.workorder_empty_company_name, Toast.LENGTH_LONG).show();
	        	} });
	        	findViewById(R.id.workorder_company_name).requestFocus();
	        	return false;
	        }
	        String fieldUser = ((EditText)findViewById(R.id.workorder_user_name)).getText().toString();
	        if (fieldUser.trim().length() == 0) {
	        	view.post(new Runnable() { public void run() {
	            	Toast.makeText(ApplicationClass.context, R.string.workorder_empty_user_name, Toast.LENGTH_LONG).show();
	        	} });
	        	findViewById(R.id.workorder_user_name).requestFocus();
	        	return false;
	        }
	        String fieldUnit = ((EditText)findViewById(R.id.workorder_unit)).getText().toString();
	        if (fieldUnit.trim().length() == 0) {
	        	view.post(new Runnable() { public void run() {
	            	Toast.makeText(ApplicationClass.context, R.string.workorder_empty_unit_number, Toast.LENGTH_LONG).show();
	        	} });
	        	findViewById(R.id.workorder_unit).requestFocus();
	        	return false;
	        }
	        // This is the only place companyName and unitNumber get values, which both report
	        // intents depend on.
	        siteName = fieldSiteName;
	        this.companyName = fieldCompany;
	        this.unitNumber = fieldUnit;
	        return true;
    	} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
        return false;
    }
    
    /**
     * Enabled shows the activated text on a red background, and disabled shows the not-activated
     * text on green.
     */
    private void UpdateActivated() {
        TextView viewActivated = (TextView)findViewById(R.id.workorder_button_activated);
        viewActivated.setText(getString(ApplicationClass.WorkAloneEnabled ? R.string.workorder_activated : R.string.workorder_not_activated));
		Compatibility.setBackgroundWithPaddings(viewActivated, getResources().getDrawable(ApplicationClass.WorkAloneEnabled ? R.drawable.button_round_red : R.drawable.button_round_green));
    }
	
    /**
     * Callback from WorkListSelection. An empty workName means nothing was picked, so only the
     * selector label is reset. Otherwise work-alone is switched on if needed and the report screen
     * opens with the work id and name added. It uses the companyName and unitNumber stored by the
     * validation that ran before the selector opened.
     */
    public void WorkListSelectionResponse(String workId, String workName, String workCompany, String workDeadline) {
    	try {
        	TextView viewSelector = (TextView)findViewById(R.id.workorder_work_selector);
        	if (workName.length() == 0) {
        		viewSelector.setText(getString(R.string.workorder_no_work_selected));
        	} else {
    	        if (!ApplicationClass.WorkAloneEnabled) {
    	            findViewById(R.id.workorder_button_activated).performClick();
    	        }
            	viewSelector.setText(workName);
		        Intent reportIntent = new Intent(ApplicationClass.context, ScreenWorkOrderReport.class);
		        reportIntent.putExtra("siteId", siteId);
		        reportIntent.putExtra("siteIp", siteIp);
		        reportIntent.putExtra("siteName", siteName);
		        reportIntent.putExtra("companyName", companyName);
		        reportIntent.putExtra("workId", workId);
		        reportIntent.putExtra("workName", workName);
		        reportIntent.putExtra("unitNumber", unitNumber);
		        General.StartActivityWithTransition(ScreenWorkOrder.this, reportIntent);
        	}
    	} catch (Exception ex) {
			ErrorHandler.PrintError(ex);
		}
	}
}
