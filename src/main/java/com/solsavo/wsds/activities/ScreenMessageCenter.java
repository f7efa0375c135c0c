package com.solsavo.wsds.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;

import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Requests the message list from the server on create, tagged "message_list", and handles the
 * reply in DownloaderResponse.
 */
public class ScreenMessageCenter extends ActivityClass {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasCommonMenu = true;
		hasCommonTitle = true;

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
			findViewById(R.id.new_message).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					General.visualizeClickEvent(v);
					General.StartActivityWithTransition(ScreenMessageCenter.this, new Intent(ApplicationClass.context, ScreenNewMessage.class));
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
		// A network-error marker is checked before any JSON parsing. Non-JSON text is shown to the
		// user as a server message. A JSON reply is parsed only if General.UserLoggedIn accepts
		// it, and then AfterParse hides the progress.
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
					// Ok, let's parse response
					if (General.UserLoggedIn(jsonObject)) {
						// The parse result goes through the AfterParse handler as the message
						// object.
						parsingThread = new ParsingThread();
						parsingThread.response = response;
						parsingThread.run();
					}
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
	 * Handler() with no Looper binds to the looper of the thread that constructs the activity, so
	 * handleMessage runs on that thread.
	 */
	private Handler AfterParse = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			ShowList(ScreenMessageCenter.this, (View) msg.obj);
		}
	};

	/** Puts the parsed list in the screen's message_scroll and hides the progress (ScreenNewMessage too). */
	static void ShowList(Activity activity, View viewList) {
		try {
			ScrollView viewScroll = (ScrollView) activity.findViewById(R.id.message_scroll);
			viewScroll.removeAllViews();
			viewScroll.addView(viewList);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
		General.ShowHideProgress(activity, false);
	}

	private class ParsingThread extends Thread {

		public String response;

		@Override
		public void run() {
			try {
				Message newMsg = new Message();
				newMsg.obj = ParseServerResponse(response);

				ScreenMessageCenter.this.AfterParse.sendMessage(newMsg);
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		}
	}

	// ------------------------------------------------------
	// Parsing utilities
	// ------------------------------------------------------

	static ViewGroup ParseServerResponse(String response) {
		// The container is built with the application context, not the activity.
		LinearLayout viewScrollContainer = new LinearLayout(ApplicationClass.context);
		viewScrollContainer.setOrientation(LinearLayout.VERTICAL);
		try {
			// data.messages: [{from, date, text}], one row each
			JSONArray jsonArray = new JSONObject(response).getJSONObject("data").getJSONArray("messages");
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonMessage = jsonArray.getJSONObject(i);
				TextView viewMessage = new TextView(ApplicationClass.context);
				viewMessage.setText(jsonMessage.getString("from") + ", " + jsonMessage.getString("date") + "\n" + jsonMessage.getString("text"));
				viewMessage.setTextColor(ApplicationClass.context.getResources().getColor(R.color.wsds_list_row_even_text));
				viewMessage.setBackgroundColor(ApplicationClass.context.getResources().getColor(i % 2 == 0 ? R.color.wsds_list_row_even_bg : R.color.wsds_list_row_odd_bg));
				viewScrollContainer.addView(viewMessage);
			}
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
		return viewScrollContainer;
	}
}
