package com.solsavo.wsds.objects;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenManualsList;
import com.solsavo.wsds.services.DownloadService;
import com.solsavo.wsds.statics.ErrorHandler;

/**
 * Shows a toast for the "result" extra: 1 ok, 2 error, 3 cancelled; other values show nothing.
 */
public class DownloadServiceReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		// get result status
		Bundle bundle = intent.getExtras();

		// if bundle exists
		if (bundle != null) {

			// get result code
			int resultCode = DownloadService.RESULT_ERROR;   // default is error
			try {
				// Bundle.getInt returns 0 for a missing key, so a broadcast without "result" shows
				// no toast; the default RESULT_ERROR applies only if getInt throws.
				resultCode = bundle.getInt("result");
			} catch (Exception e) {
			}

			// result code to message
			if (resultCode == DownloadService.RESULT_ERROR) {
				Toast.makeText(context, context.getString(R.string.download_service_result_error), Toast.LENGTH_LONG).show();
			} else if (resultCode == DownloadService.RESULT_CANCELED) {
				Toast.makeText(context, context.getString(R.string.download_service_result_cancelled), Toast.LENGTH_LONG).show();
			} else if (resultCode == DownloadService.RESULT_OK) {
				Toast.makeText(context, context.getString(R.string.download_service_result_ok), Toast.LENGTH_LONG).show();

				// refresh manuals list if it is the current screen
				if (ApplicationClass.currentActivity != null && ApplicationClass.currentActivity instanceof ScreenManualsList) {
					try {
						((ScreenManualsList)ApplicationClass.currentActivity).RemoteUpdateList();
					} catch (Exception e) {
						ErrorHandler.PrintError(e);
					}
				}
			}
		}
	}

}
