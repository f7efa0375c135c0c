/*
 * Shows a non-cancelable confirmation dialog for acknowledging one sensor on one site, and handles
 * the server's reply. Confirming adds siteid, sensorname and action=acknowledge to the default
 * request parameters and posts them asynchronously. It then shows the progress view inside the
 * dialog. DownloaderResponse receives the reply tagged "acknowledge" and shows the server message
 * as a toast. When data.result is "1", it turns the acknowledge button green, hides the dialog
 * progress and notifies DialogEvents. Both paths share dialogThis, so the reply only touches the
 * dialog while Show's instance is still referenced.
 */
package com.solsavo.wsds.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ACKDialog {
	/**
	 * Dialog built by Show; it is set to null on cancel or when building fails, so later code
	 * null-checks it before touching its progress view.
	 */
	private Dialog dialogThis;
	private Activity activity;
	/**
	 * Optional listener assigned by the caller; it is notified only on a successful acknowledge,
	 * and a null value skips the notification.
	 */
	public DialogEvents dialogEvents;
	
	public ACKDialog(Activity activ){	activity = activ;	}
	
	/**
	 * Returns the shown dialog, or null when building or showing threw.
	 */
	public Dialog Show(final String siteId, final String field){	
		try{
			dialogThis = new AlertDialog.Builder(activity)
					.setMessage(R.string.display_awk_message)
					.setPositiveButton(R.string.answer_confirm, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							try{
								List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters(); 
								  
								nameValuePairs.add(new BasicNameValuePair("siteid", siteId));
								nameValuePairs.add(new BasicNameValuePair("sensorname", field));
								nameValuePairs.add(new BasicNameValuePair("action", "acknowledge"));
								
								// Passes this instance and the tag "acknowledge", which
								// DownloaderResponse compares against to pick the branch.
								new Downloader().GetURLResponse_Async("https://api.sitemonitor.example/recorduseraction.php", nameValuePairs, ACKDialog.this, "acknowledge");
								
								General.DialogShowHideProgress(dialogThis, R.id.dialog_progress, true);
							}
							catch(Exception ex){	ErrorHandler.PrintError(ex);	}
						}
					})
					.setNegativeButton(R.string.answer_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.dismiss();
							try{
								dialogThis.dismiss();
							}
							catch(Exception ex){		}
							// Clearing the reference makes a late reply skip hiding the progress
							// on a dialog that is already gone.
							dialogThis = null;
						}
					})
					.setCancelable(false)
					.create();
			dialogThis.show();
			
		} catch(Exception ex){	
			ErrorHandler.PrintError(ex);
			try{
				dialogThis.dismiss();
			}
			catch(Exception e){		}
			dialogThis = null;
		}

		return dialogThis;
	}
	
	//Asynchronous response of the downloader method
	public void DownloaderResponse(String response, String Tag){
		try{
			General.ShowHideProgress(activity, false);
		} catch(Exception ex){	}
		
		try{
			
			// A reply containing the error marker is not parsed; it only opens the network error
			// message box.
			if(!response.contains("#!DOWNLOADER_ERROR!#")){
				JSONObject jsonObject = Downloader.parseJSONResponse(response, activity);
				
				// A failed parse or a logged-out session ends silently at the return below.
				if(jsonObject != null && General.UserLoggedIn(jsonObject)){
					if(Tag.equals("acknowledge")){
						
						try{
							Toast.makeText(activity, jsonObject.getJSONObject("data").getString("message"), Toast.LENGTH_LONG).show();
						} catch(Exception ex){		}
						
						// Expects a shape like {"data":{"result":"1","message":"..."}}; a missing
						// data or result key throws and lands in the outer catch, which prints the
						// error.
						if(jsonObject.getJSONObject("data").getString("result").equals("1")){
							if(Tag.equals("acknowledge")){
								// The current activity may not contain the acknowledge button,
								// hence the null check before recoloring it.
								if(activity.findViewById(R.id.display_awk) != null)
									activity.findViewById(R.id.display_awk).setBackgroundResource(R.drawable.button_round_green);
							}
							if(dialogThis != null)
								General.DialogShowHideProgress(dialogThis, R.id.dialog_progress, false);
							if(dialogEvents != null)
								dialogEvents.Acknowledged();
						}
					}
				}
				// Returning here skips the trailing progress hide; the progress was already hidden
				// at the top.
				return;
			} else {
				General.MessageBox(activity.getString(R.string.network_error), activity.getString(R.string.activate_valid_connection), activity);
			}
			
		} catch(Exception ex){	
			ErrorHandler.PrintError(ex);
			try{
				General.ShowHideProgress(activity, false);
			} catch(Exception e){		}
			return;
		}
		try{
			General.ShowHideProgress(activity, false);
		} catch(Exception ex){		}
	}
	
	
	
	public interface DialogEvents{
		public void Acknowledged();
	}
}
