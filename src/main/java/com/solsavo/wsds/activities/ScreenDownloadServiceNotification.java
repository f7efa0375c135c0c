/*
 * Asks the user whether to cancel the download whose notification opened this screen, and closes
 * once the question is answered, dismissed or cancelled. Yes stores the notification id in
 * DownloadService.cancelDownloadId and removes that notification; No only closes. The screen sets
 * no layout of its own and shows only the dialog.
 */
package com.solsavo.wsds.activities;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.services.DownloadService;
import com.solsavo.wsds.statics.ErrorHandler;

public class ScreenDownloadServiceNotification extends ActivityClass {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// disabling common menu
		hasCommonMenu = false;
		// Both flags are off because the screen shows only the dialog.
		hasCommonTitle = false;
		
		// notification_id defaults to 0 when the intent lacks it, and that 0 is what Yes would
		// then store and cancel.
		try {

			// making copy of notification ID
			final int notificationId = getIntent().getIntExtra("notification_id", 0);
			
	        // preparing dialog
	        AlertDialog dialogCancel = new AlertDialog.Builder(this)
	        .setMessage(getString(R.string.download_service_cancel_question))
	        .setPositiveButton(getString(R.string.answer_yes), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	            	// The id goes into a static field of DownloadService. The same id names the
	            	// notification, so the notification is removed in the same step.
	            	DownloadService.cancelDownloadId = notificationId;
	    			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(notificationId);
	            	// The activity is finished before the dialog is dismissed, and the dismiss
	            	// listener then calls finish again inside a try.
	            	finish();
	            	dialog.dismiss();
	            }
	        })
	        .setNegativeButton(getString(R.string.answer_no), new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                finish();
	            	dialog.dismiss();
	            }
	        })
	        .create();
	        // The listeners below are attached after show(), and they still run when the dialog
	        // later closes.
	        dialogCancel.show();
	        
	        // closing activity when dialog is dismissed
	        dialogCancel.setOnDismissListener(new DialogInterface.OnDismissListener() {
				// Runs however the dialog closes, whether by Yes, No or cancel, so the activity
				// never stays open without its dialog.
				public void onDismiss(DialogInterface dialog) {
					try { finish(); } catch (Exception e) { }
				}
			});
	        
  	        // if user cancels dialog response is negative
	        dialogCancel.setOnCancelListener(new DialogInterface.OnCancelListener() {
				// Back or an outside tap counts as No: the activity closes and no id is stored.
				public void onCancel(DialogInterface dialog) {
					try { finish(); } catch (Exception e) { }
				}
			});

		} catch (Exception e) {
			// If building the dialog fails, the error is logged and the screen is closed at once.
			ErrorHandler.PrintError(e);
			finish();
		}
		
	}

}
