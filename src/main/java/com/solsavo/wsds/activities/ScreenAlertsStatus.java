/*
 * Shows the saved alarms grouped by site: each site is a clickable card, and each alarm row opens
 * its display and carries an acknowledge button. onCreate sets the layout, shows the loader and
 * finds the list view. onResume builds the list only when it is empty, then asks AlarmsService for
 * an immediate refresh and clears all notifications. RefreshList builds the whole view tree
 * through ParseServerResponse, and the AfterParse handler swaps it into the list and hides the
 * loader. Acknowledging a row marks the shared AlarmRow, restyles its button and saves the alarms.
 */
package com.solsavo.wsds.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.dialogs.ACKDialog;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.services.AlarmsService;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.AlarmRow;

public class ScreenAlertsStatus extends ActivityClass {

	// objects
	private ParsingThread parsingThread;

	// views
	private LinearLayout viewList;

	// thread handlers
	private Handler AfterParse = new Handler() {
		// Receives the view built by ParseServerResponse in msg.obj. The list is emptied before
		// the add, so a rebuild replaces the content instead of appending to it, and a failed add
		// leaves the list empty.
		@Override
		public void handleMessage(Message msg) {
			try {
				// replacing list content with parsed result
				viewList.removeAllViews();
				viewList.addView((View)msg.obj, 0);
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}

			// hiding progress loader
			try { General.ShowHideProgress(ScreenAlertsStatus.this, false); }
			catch (Exception e) { }
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// enabling common menu
		hasCommonMenu = true;
		hasCommonTitle = true;

		// setting activity layout
		setContentView(R.layout.screen_alerts_status);

		// showing progress loader
		General.ShowHideProgress(this, true);

		// attaching objects to views
		ManageViews();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// refreshing list if it is empty
		if (viewList != null) {
			// Only an empty list triggers a build. On the first resume, viewList was found in
			// onCreate and has no children yet, so the list is built; later resumes keep the list
			// already shown.
			if (viewList.getChildCount() == 0) RefreshList();
		}

		// scheduling alarms refresh
		AlarmsService.getInstance().ScheduleRefresh(0);

		// clearing notifications
		try {
			((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		} catch (Exception e) {}
  	}

	@Override
	protected void onPause() {
		super.onPause();

		// destroying parsing thread if user exits this activity
		if (isFinishing()) parsingThread = null;
   	}


	// Private and Public Methods
	private void ManageViews() {
		try {

			// If the id is not in the layout, viewList stays null and onResume skips the refresh.
			viewList = (LinearLayout)findViewById(R.id.alertsstatus_scroll_list);

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}


	public void RefreshList() {
		try {
			// running parsing thread
			parsingThread = new ParsingThread();
			// run() is called directly, so parsing executes on the calling thread before
			// RefreshList returns. The finished view still reaches the list through AfterParse's
			// message queue, so it appears on a later pass of the loop.
			parsingThread.run();
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	private ViewGroup ParseServerResponse() {
		try {

			// creating layout
			LinearLayout layout = new LinearLayout(ApplicationClass.context);
			layout.setOrientation(LinearLayout.VERTICAL);
			// Only the top gets padding, which spaces the first site card from the screen edge.
			layout.setPadding(0,Metrics._10DIPS,0,0);

			// counting rows
			boolean isEven = true;
			// lastSiteId holds the site of the previous alarm, and a change starts a new card.
			// Grouping only joins consecutive rows, so if alarms with the same siteid are not
			// adjacent, that site gets several cards.
			String lastSiteId = "";
			LinearLayout viewSiteContainer = new LinearLayout(ApplicationClass.context);

			// reading saved alarms from memory
			AlarmsService.ReadSavedAlarms();

			// parsing alarms one by one
			for (int i=0;i<AlarmsService.alarms.size();i++) {

				// row even/odd toggle
				if (isEven) isEven = false; else isEven = true;

				// creating row object
				final AlarmRow alarmRow = AlarmsService.alarms.get(i);

				// checking site
				if (!lastSiteId.equals(alarmRow.siteid)) {

					// A new site restarts the stripes. The toggle above has already run, so this
					// forces each site's first row to the even colour; rows 1, 2 and 3 of a site
					// get even, odd, even.
					isEven = true;

					// creating dom structure
					viewSiteContainer = new LinearLayout(ApplicationClass.context);
					// The container is added to its parent before it is styled, so getLayoutParams
					// below returns these LinearLayout params, which the bottom-margin cast relies
					// on.
					layout.addView(viewSiteContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					viewSiteContainer.setOrientation(LinearLayout.VERTICAL);
					viewSiteContainer.setBackgroundResource(R.drawable.activity_screen_title_bg);
					viewSiteContainer.setPadding(Metrics._5DIPS,Metrics._5DIPS,Metrics._5DIPS,Metrics._5DIPS);
					((LinearLayout.LayoutParams)viewSiteContainer.getLayoutParams()).bottomMargin = Metrics._5DIPS;
					// The listener captures the alarm that opened this card, and its siteid and
					// fnamename stand for the whole card.
					viewSiteContainer.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {

							General.visualizeClickEvent(view);

							// loading next activity
							Intent intent = new Intent(ApplicationClass.context,ScreenSite.class);
							intent.putExtra("siteId",alarmRow.siteid);
							intent.putExtra("siteName",alarmRow.fnamename);
							General.StartActivityWithTransition(ScreenAlertsStatus.this, intent);

						}
					});

					// crating text view
					TextView viewSite = new TextView(ApplicationClass.context);
					viewSiteContainer.addView(viewSite, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
					viewSite.setPadding(Metrics._5DIPS,Metrics._5DIPS,Metrics._5DIPS,Metrics._5DIPS);
					viewSite.setMinimumHeight(Metrics._40DIPS);
					viewSite.setGravity(Gravity.CENTER_VERTICAL);
					viewSite.setTextColor(Color.BLACK);
					viewSite.setTypeface(Typeface.DEFAULT_BOLD);
					viewSite.setText(alarmRow.fnamename);

				}
				// Updated after every row, so the next alarm is compared with this one's site.
				lastSiteId = alarmRow.siteid;

				// creating row layout
				View viewAlertRow = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_item_alarm_row, null);
				// Each row goes into the current site's container, below that site's name.
				viewSiteContainer.addView(viewAlertRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

				// row colour
				viewAlertRow.setBackgroundColor(getResources().getColor(isEven?R.color.wsds_list_row_even_bg:R.color.wsds_list_row_odd_bg));

				// alarm message
				((TextView)viewAlertRow.findViewById(R.id.list_item_row_text)).setText(alarmRow.alarmmessage);

				// time
				((TextView)viewAlertRow.findViewById(R.id.list_item_row_status)).setText(""+alarmRow.falarmtime);

				// opening display
				viewAlertRow.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						General.visualizeClickEvent(v);

						// loading next activity
						Intent intent = new Intent(ApplicationClass.context,ScreenDisplay.class);
						intent.putExtra("siteId",alarmRow.siteid);
						intent.putExtra("siteName",alarmRow.fnamename);
						intent.putExtra("displayField",alarmRow.sensor);
						General.StartActivityWithTransition(ScreenAlertsStatus.this, intent);

					}

				});

				// ack button
				final Button viewAck = (Button)viewAlertRow.findViewById(R.id.list_item_row_ack);
				// Acknowledged rows get a green button and no click listener, so they cannot be
				// acknowledged again.
				if (alarmRow.acknowledged) {
					viewAck.setBackgroundResource(R.drawable.button_round_green);
					viewAck.setText(R.string.alertsstatus_acked);
				}
				else {
					viewAck.setBackgroundResource(R.drawable.button_round_red);
					viewAck.setText(R.string.alertsstatus_ack);
					// setting ack button click event
					viewAck.setOnClickListener(new View.OnClickListener() {
						public void onClick(View view) {

							General.visualizeClickEvent(view);

							// creating dialog class
							ACKDialog dialogACK = new ACKDialog(ScreenAlertsStatus.this);
							// alarmRow is the object held in AlarmsService.alarms. Changing it
							// here means SaveAlarms stores the acknowledgement, and a later
							// rebuild shows the row green.
							dialogACK.dialogEvents = new ACKDialog.DialogEvents() {
								@Override
								public void Acknowledged() {
									alarmRow.acknowledged = true;
									viewAck.setBackgroundResource(R.drawable.button_round_green);
									viewAck.setText(R.string.alertsstatus_acked);

									// saving alarms in memory
									AlarmsService.SaveAlarms();
								}
							};

							// displaying ACK dialog
							dialogACK.Show(alarmRow.siteid,alarmRow.sensor);

						}
					});
				}

			}

			return layout;

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
			// The null travels in the message, and AfterParse's catch handles it.
			return null;
		}
	}


    // Threads
    private class ParsingThread extends Thread {
        /**
         * Wraps the built view in a Message so the list is only changed from the handler.
         */
        public void run() {
			try {

				// creating thread result
				Message newMsg = new Message();

				// parsing data
				newMsg.obj = ParseServerResponse();

				// sending result to handler
        		AfterParse.sendMessage(newMsg);

			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}
		}
    }

}
