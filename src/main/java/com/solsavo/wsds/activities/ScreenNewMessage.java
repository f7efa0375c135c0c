package com.solsavo.wsds.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.CommonMenu;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Uses the message-center layout, endpoint and "message_list" tag. It sets none of the common menu
 * or title flags and does no login check before parsing.
 */
public class ScreenNewMessage extends ActivityClass {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.screen_message_center);

		// Manage buttons and additional stuff
		ManageViews();

		// Show the progress layout, only while we are connecting to server
		General.ShowHideProgress(this, true);

		// Then, let's prepare to contact server

		// Prepare parameters
		List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();

		// Ok, let's now connect with server to get some response
		new Downloader().GetURLResponse_Async("https://live.portal.example/messages.php", nameValuePairs, this, "message_list");
	}

	// ------------------------------------------------------
	// Utilities
	// ------------------------------------------------------

	private void ManageViews() {
		try {
			findViewById(R.id.message_text).setVisibility(View.VISIBLE);
			findViewById(R.id.new_message).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					General.visualizeClickEvent(v);
					String message = ((EditText) findViewById(R.id.message_text)).getText().toString();
					if (message.trim().length() == 0) {
						Toast.makeText(ScreenNewMessage.this, R.string.new_message_empty, Toast.LENGTH_LONG).show();
						return;
					}
					General.ShowHideProgress(ScreenNewMessage.this, true);
					List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
					nameValuePairs.add(new BasicNameValuePair("message", message));
					new Downloader().GetURLResponse_Async("https://live.portal.example/messages.php", nameValuePairs, ScreenNewMessage.this, "message_send");
				}
			});
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	// ------------------------------------------------------
	// Interface events
	// ------------------------------------------------------

	public void DownloaderResponse(String response, String Tag) {
		try {
			// Reset progress, so we can show it again
			findViewById(R.id.activity_progress).setVisibility(View.INVISIBLE);

			// First, check for possible network error
			if (response.contains("#!DOWNLOADER_ERROR!#")) {
				General.MessageBox(getString(R.string.network_error), getString(R.string.activate_valid_connection), this);
			} else {
				// Then Check for possible errors on server
				JSONObject jsonObject = null;
				try {
					// If parsing fails, jsonObject stays null, and the raw response is shown in a
					// message box below.
					jsonObject = new JSONObject(response);
				} catch (Exception e) {
					// No need, just to be sure, this is json response
				}

				if (jsonObject != null) {
					if (Tag.equals("message_send") && jsonObject.getJSONObject("data").getString("result").equals("1")) {
						CommonMenu.DownloaderResponse(response, Tag);
						((EditText) findViewById(R.id.message_text)).setText("");
					}
					// Ok, let's parse response
					parsingThread = new ParsingThread();
					// Any JSON reply is parsed, then AfterParse hides the progress.
					parsingThread.response = response;
					parsingThread.run();
					// After a valid response AfterParse hides the progress
					return;
				}

				// Reached only for replies that are not valid JSON.
				General.MessageBox(getString(R.string.server_message), response, this, true);
			}
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}

		// Reached after network errors, non-JSON replies and exceptions, but never after a JSON
		// reply. A failure here is ignored.
		try {
			General.ShowHideProgress(this, false);
		} catch (Exception e) {
			// Not critical
		}
	}

	// ------------------------------------------------------
	// Threads
	// ------------------------------------------------------

	private ParsingThread parsingThread;
	/**
	 * Handler() with no Looper binds to the looper of the thread that constructs the activity.
	 */
	private Handler AfterParse = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ScreenMessageCenter.ShowList(ScreenNewMessage.this, (View) msg.obj);
		}
	};

	private class ParsingThread extends Thread {

		public String response;

		@Override
		public void run() {
			try {
				Message newMsg = new Message();
				newMsg.obj = ParseServerResponse(response);

				ScreenNewMessage.this.AfterParse.sendMessage(newMsg);
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		}
	}

	// ------------------------------------------------------
	// Parsing utilities
	// ------------------------------------------------------

	private ViewGroup ParseServerResponse(String response) {
		// Same list as the message center
		return ScreenMessageCenter.ParseServerResponse(response);
	}
}
