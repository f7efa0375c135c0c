/*
 * Keeps process-wide state in static fields: device and locale details filled in onCreate, the
 * activity in front, a tracked list of open activities, and working, proximity and attached site
 * details, with the attached ones mirrored in the "site" shared preferences. Activities report
 * themselves through ActivityOpened and ActivityClosed. The list they build drives the navigation
 * resets in GoToHome and GoToLogin, and ExitApplication runs if the list is still empty two
 * seconds after a close. A 15-minute CountDownTimer shows a non-cancelable emergency box in the
 * current activity during its last two minutes and posts start and expiry notices to the server.
 * Helpers that read context need onCreate to have run, and the navigation and dialog helpers need
 * currentActivity set.
 */
package com.solsavo.wsds.objects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenLogin;
import com.solsavo.wsds.activities.ScreenMenu;
import com.solsavo.wsds.services.NetworkStateReceiver;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.User;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApplicationClass extends Application {

	/** constants */
	public static final String DEBUG_BUILD_VERSION = "31";
    /**
     * Set to the Application itself in onCreate, so static helpers use an app-lifetime context for
     * resources and shared preferences; it is null until then.
     */
    public static Context context;

	/** information on user's device */
	public static String VersionInt = "";
	/**
	 * Holds the package versionName, while VersionInt holds the numeric versionCode.
	 */
	public static String VersionCode = "";
	public static String UniqueDeviceId = "";
	public static String LanguageCode = "";
	public static String DateFormat = "";
	/**
	 * Holds "GMT" followed by a signed four-digit offset, e.g. "GMT+0200" for a device two hours
	 * east of UTC.
	 */
	public static String TimeZone = "";
	public static int EULAVersion = 0;

	/** currently opened activity */
	public static Activity currentActivity = null;

	/** sites */
	public static String WorkingSiteId = null;
	public static String WorkingSiteName = null;
	public static String WorkingSiteIp = null;
	public static String WorkingSiteSites = null;
	public static String WorkingSiteCompany = null;
	/**
	 * Proximity fields live only in memory; isProximityToSite treats a null or empty
	 * ProximitySiteIp as not near a site.
	 */
	public static String ProximitySiteId = null;
	public static String ProximitySiteName = null;
	public static String ProximitySiteIp = null;
	public static String ProximitySiteSites = null;
	/**
	 * Attached fields cache the "site" shared preferences: the setAttached methods write both, and
	 * each getAttached call overwrites the field with the stored value.
	 */
	public static String AttachedSiteId = null;
	public static String AttachedSiteName = null;
	public static String AttachedSiteIp = null;
	public static String AttachedSiteSites = null;
	public static String AttachedSiteCompany = null;

	public static boolean WorkAloneEnabled = false;

	/**
	 * Created lazily by StartCountdownTimer and set back to null by StopCountdownTimer, so the
	 * next start builds a new one.
	 */
	private static CountDownTimer countDownTimer = null;
	/**
	 * The box built by showEmergencyBox; reset to null by its buttons or by a tick that finds it
	 * no longer showing.
	 */
	private static AlertDialog emergencyDialog = null;
	/** Set by the box's dismiss button, so ticks do not reopen it until the countdown starts again. */
	private static boolean emergencyDismissed = false;
	/**
	 * 1000*60*15 = 900000 ms; each tick overwrites it with the remaining time, which is sent to
	 * the server as "timerleft" in milliseconds.
	 */
	public static long emergencyTimeLeft = 1000L * 60L * 15L;   // 15 minutes initial count down by default
	/**
	 * With one-second ticks, a tick reporting 119500 ms gives 119 seconds and opens the box, while
	 * 120400 ms gives 120 and does not.
	 */
	private static final int COUNTDOWN_TIMER_NOTIFY_SECS = 120;  // notify when fewer than 120 seconds are left
	/**
	 * The full countdown length (900000 ms) handed to CountDownTimer, separate from its 1000 ms
	 * tick interval.
	 */
	public static final long COUNTDOWN_TIMER_INTERVAL = 1000L * 60L * 15L;
    /**
     * Checks only the IP field, so a proximity site with an id or name but no IP counts as absent.
     */
    public static boolean isProximityToSite(){
        if(General.NullToEmpty(ApplicationClass.ProximitySiteIp).equals(""))
            return false;
        return true;
    }
    /**
     * Goes through getAttachedSiteId, which rereads shared preferences and refreshes
     * AttachedSiteId as a side effect.
     */
    public static boolean isAttachedToSite(){
        if(General.NullToEmpty(getAttachedSiteId()).equals(""))
            return false;
        return true;
    }

	/** Called when the application is first created. */
	@Override
	public void onCreate() {
		super.onCreate();

		// Set before every other step, since LocalFiles, User and the site getters all read it.
		context = this;

		// Set up default values
		try {
			// Each lookup has its own try, so a failure leaves only that one field empty;
			// ActivityOpened later checks these fields for emptiness.
			VersionInt = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
		} catch (Exception e) {
		}
		try {
			VersionCode = String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (Exception e) {
		}

		try {
			// ANDROID_ID from the secure settings provider.
			UniqueDeviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}

		try {
			LanguageCode = getResources().getConfiguration().locale.getLanguage();
		} catch (Exception e) {
		}

		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat();
			DateFormat = dateFormat.toLocalizedPattern();
		} catch (Exception e) {
		}

		try {
		    // The calendar zone does not affect the output: the Date is an instant, and the "Z"
		    // pattern formats it in the formatter's default zone, so the offset is the device's
		    // own.
		    Calendar cal = Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"), Locale.getDefault());
		    Date currentLocalTime = cal.getTime();
		    DateFormat date = new SimpleDateFormat("Z");
		    TimeZone = "GMT" + date.format(currentLocalTime);
		} catch (Exception e) {
		}
		// END Set up default values

		// Set some default directory
		try {
			LocalFiles.SetFilesDirectory(context);
		} catch (Exception e) {
		}

		// Delete incomplete downloaded files
		LocalFiles.DeleteIncompleteDownloads();

		// Load key values
		try {
			// Errors while loading stored user data are ignored, so startup continues without it.
			User.LoadUserData(context);
		} catch (Exception e) {
		}

		// Set current network to default
		NetworkStateReceiver.SwitchConnectionTypeToDefault();

		// Trigger queue file request
		new Downloader().StartQueueRequest();
	}

	/**
	 * Called as each activity opens: makes it current, records it once in LoadedActivities,
	 * refreshes display metrics, sets default metrics only while TEXT_SIZE_DEFAULT is still 0, and
	 * builds a GPS object for it; any exception is only logged through ErrorHandler.
	 */
	public static void ActivityOpened(Activity activity) {
		try {
			// Load key values
			if (	VersionInt.length() == 0
					|| VersionCode.length() == 0
					|| UniqueDeviceId.length() == 0
					|| LanguageCode.length() == 0
					|| DateFormat.length() == 0
					|| TimeZone.length() == 0) {
				// Reached when any of the six device fields is still empty.
				new ApplicationClass();
			}

			// Set current activity variable as this activity
			ApplicationClass.currentActivity = activity;

			// An identity check on the instance, so reopening the same activity object adds no
			// duplicate.
			if (!LoadedActivities.contains(activity)) {
				LoadedActivities.add(activity);
			}

			// Get new display metrics
			Metrics.getDisplayMetrics(activity);

			// Set default metrics
			if (Metrics.TEXT_SIZE_DEFAULT==0F) {
				Metrics.setDefaultMetrics(activity);
			}

            // initialize gps
            new GPS(activity);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	public static final ArrayList<Activity> LoadedActivities = new ArrayList<Activity>();
	/**
	 * Removes every tracked activity of the closing one's class, not only that instance, walking
	 * backwards so removals do not shift unvisited indexes. Two seconds later it checks the list
	 * again and calls ExitApplication if it is empty, so an activity registered within those two
	 * seconds keeps the app running.
	 */
	public static void ActivityClosed(Activity activity) {
		try {
			for (int i=LoadedActivities.size() - 1; i >=0 ; i --) {

				if (LoadedActivities.get(i) == null) {
					LoadedActivities.remove(i);
					continue;
				}

				Activity newAct = LoadedActivities.get(i);
				if (newAct == null) {
					LoadedActivities.remove(i);
					continue;
				}

				if (newAct.getClass().equals(activity.getClass())) {
					LoadedActivities.remove(i);
				}
			}

			// Schedule timer to check how many activities left in 2 seconds
			Timer checkTimer = new Timer();
			// The task runs on the java.util.Timer background thread rather than the UI thread,
			// and its exceptions are swallowed.
			TimerTask checkTask = new TimerTask() {
				@Override
				public void run() {
					try {
						if (LoadedActivities.size() == 0) {
							// Exit application when no activities remain
							ExitApplication();
						}
					} catch (Exception e) {
					}
				}
			};
			checkTimer.schedule(checkTask, 2 * 1000L);
		} catch (Exception e) {
			Log.e("ActivityClosed", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
	}


	/**
	 * Compares string forms, so passing a Class such as ScreenMenu.class matches its instances
	 * because both sides render through Class.toString as "class" plus the full name; an empty
	 * list gives false.
	 */
	public static boolean ActivityIsLoaded(Object activityClass) {
		boolean status = false;

		for (int i=0; i < LoadedActivities.size(); i ++) {
			if (LoadedActivities.get(i) != null && LoadedActivities.get(i).getClass().toString().equals(activityClass.toString())) {
				status = true;
				break;
			}
		}

		return status;
	}

	/**
	 * Finishes each tracked activity whose class matches by the same string comparison; entries
	 * are dropped here only when null or when finish throws.
	 */
	public static void CloseActivity(Object activityClass) {
		for (int i=LoadedActivities.size() - 1; i >=0 ; i --) {

			if (LoadedActivities.get(i) == null) {
				LoadedActivities.remove(i);
				continue;
			}

			Activity newAct = LoadedActivities.get(i);
			if (newAct == null) {
				LoadedActivities.remove(i);
				continue;
			}

			if (newAct.getClass().toString().equals(activityClass.toString())) {
				try {
					newAct.finish();
				} catch (Exception e) {
					LoadedActivities.remove(i);
				}
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Recomputes metrics against the current activity after rotation or another configuration
		// change.
		Metrics.getDisplayMetrics(currentActivity);
	}

	/**
	 * Finishes all tracked activities from the top down and empties the list before starting
	 * ScreenMenu; currentActivity must still be set, since it is both the intent's context and the
	 * starter.
	 */
	public static void GoToHome() {
		for (int i=ApplicationClass.LoadedActivities.size() - 1; i >= 0; i--) {
			try{
				ApplicationClass.LoadedActivities.get(i).finish();
			} catch (Exception e) {
			}
		}
		ApplicationClass.LoadedActivities.clear();

		Intent intent = new Intent(ApplicationClass.currentActivity, ScreenMenu.class);
		// FLAG_ACTIVITY_CLEAR_TASK exists only from Honeycomb on, so older devices get only
		// CLEAR_TOP and NEW_TASK.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ApplicationClass.currentActivity.startActivity(intent);
	}

	/**
	 * Same reset as GoToHome, but it lands on ScreenLogin with auto-login turned off, so the user
	 * must sign in again.
	 */
	public static void GoToLogin() {
		for (int i=ApplicationClass.LoadedActivities.size() - 1; i >= 0; i--) {
			try{
				ApplicationClass.LoadedActivities.get(i).finish();
			} catch (Exception e) {
			}
		}
		ApplicationClass.LoadedActivities.clear();

		ScreenLogin.allowAutoLogin = false;

		Intent intent = new Intent(ApplicationClass.currentActivity, ScreenLogin.class);
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
		} else {
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ApplicationClass.currentActivity.startActivity(intent);
	}

	/**
	 * User data is saved first because System.exit(0) at the end ends the process with no further
	 * callbacks; auto-login is re-enabled, and activities, GPS and the session timer are stopped
	 * before that.
	 */
	public static void ExitApplication() {
		// Save user data to load it later
		User.SaveUserData(context);

		// Allow auto-login on next start
		ScreenLogin.allowAutoLogin = true;

		// Close each activity by sending them to back
		for (int i=0; i < ApplicationClass.LoadedActivities.size(); i ++) {
			try {
				// Finishes each activity and moves its task back; a failure on one entry is
				// skipped so the rest still close.
				Activity act = ApplicationClass.LoadedActivities.get(i);
				act.finish();
				act.moveTaskToBack(true);
			} catch (Exception e) {
			}
		}

		// Stop GPS
		StopGPS();

		// Reset current activity to null
		ApplicationClass.currentActivity = null;

		// Cancel session time out timer
		User.SessionTimeOutTimer.cancel();

		// Exit completely from system
		try {System.exit(0);} catch(Exception e) {}
	}

	public static void StartGPS() {
		// Builds a GPS object with the application context, unlike ActivityOpened, which passes
		// the activity.
		new GPS(context);
	}

	private static void StopGPS() {
		GPS.TerminateGPS();
	}

	/**
	 * Builds the timer but does not start it. Each one-second tick stores the remaining time,
	 * opens the emergency box below 120 seconds unless it was dismissed or is already showing, and
	 * otherwise keeps an open box's text and color current. On finish it writes the exhausted
	 * message and sends alert type 2.
	 */
	private static void CreateCountDownTimer() {
		try {
			// create timer
			countDownTimer = new CountDownTimer(COUNTDOWN_TIMER_INTERVAL, 1000) {

				@Override
				public void onTick(long millisUntilFinished) {
					try {
						emergencyTimeLeft = millisUntilFinished;
						int secondsLeft = (int)(emergencyTimeLeft / 1000L);

						// if time almost up
						if(secondsLeft < COUNTDOWN_TIMER_NOTIFY_SECS && !emergencyDismissed && (emergencyDialog == null || !emergencyDialog.isShowing())) {
							showEmergencyBox();
						}

						// if emergency dialog showing, ticks
						else if(emergencyDialog != null) {
							if (!emergencyDialog.isShowing()) {
								// A box closed elsewhere is forgotten here, which lets the first
								// branch reopen it on a later tick while below the threshold.
								emergencyDialog = null;
							} else {
								// set text
								TextView viewTimeLeft = (TextView) emergencyDialog.findViewById(R.id.emergency_time_left);
								viewTimeLeft.setText(context.getString(R.string.emergency_time_left).replace("###", String.valueOf(secondsLeft)));

								// set color
								viewTimeLeft.setTextColor(secondsLeft < COUNTDOWN_TIMER_NOTIFY_SECS ? Color.RED : Color.GRAY);
							}
						}
					} catch (Exception e) {
						Log.e("ApplicationClass.CreateAndStartCountDownTimer", e.toString() + " " + General.NullToEmpty(e.getMessage()));
					}
				}

				@Override
				public void onFinish() {
					// set text on emergency box
					try {
						// When no box exists this throws and is swallowed, so the server notice
						// below is still sent.
						TextView viewTimeLeft = (TextView) emergencyDialog.findViewById(R.id.emergency_time_left);
						viewTimeLeft.setText(context.getString(R.string.emergency_time_exhuasted));
					} catch (Exception e) {
					}

					// notify server
					ApplicationClass.NotifyForEmergency(2);
				}
			};
		} catch (Exception e) {
			Log.e("ApplicationClass.CreateAndStartCountDownTimer", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
	}

	/**
	 * Cancelling before start restarts from the full 15 minutes even if the timer is running.
	 * Clearing emergencyDismissed lets the box appear again near the end, and a type 0 start
	 * notice follows.
	 */
	public static void StartCountdownTimer() {
		// if no countdown timer set
		if (countDownTimer == null) {
			CreateCountDownTimer();
		}

		// start timer
		emergencyDismissed = false;
		try {
			countDownTimer.cancel();
			countDownTimer.start();
		} catch (Exception e) {
		}

		// notify server
		try {
			NotifyForEmergency(0);  // 0 means countdown timer started
		} catch (Exception e) {
		}
	}

	/**
	 * Cancels the timer without closing any emergency box that is showing; nulling the field makes
	 * the next StartCountdownTimer build a fresh timer.
	 */
	public static void StopCountdownTimer() {
		// if timer exist, cancel it
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}

		// reset timer
		countDownTimer = null;
	}

	/**
	 * Needs currentActivity for inflation and as the dialog's owner; any failure, such as having
	 * no current activity, is logged and no box is shown.
	 */
	public static void showEmergencyBox() {
		try {
			// set view
            LayoutInflater inflate = (LayoutInflater) currentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout viewDialogBase = (LinearLayout) inflate.inflate(R.layout.emergency_box, null);


			// set events
			viewDialogBase.findViewById(R.id.emergency_everything_ok).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dismiss dialog
					try{emergencyDialog.dismiss();} catch(Exception e){}
					try{emergencyDialog = null;} catch(Exception e){}

					// now attempt to restart timer
					ApplicationClass.StartCountdownTimer();
				}
			});
			// This button only closes the box and sets emergencyDismissed, so ticks stop reopening
			// it while the countdown still runs on to onFinish.
			viewDialogBase.findViewById(R.id.emergency_exit).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dismiss dialog
					try{emergencyDialog.dismiss();} catch(Exception e){}
					try{emergencyDialog = null;} catch(Exception e){}
					emergencyDismissed = true;
				}
			});

			// set text
			TextView viewTimeLeft = (TextView) (viewDialogBase.findViewById(R.id.emergency_time_left));
			// The "###" placeholder in the string resource becomes the whole seconds left, e.g.
			// 95000 ms shows 95.
			viewTimeLeft.setText(context.getString(R.string.emergency_time_left).replace("###", String.valueOf((int)(emergencyTimeLeft / 1000L))));

			// show dialog, not cancelable
			emergencyDialog = new AlertDialog.Builder(currentActivity)
					.setView(viewDialogBase)
					.setCancelable(false)
					.create();
			emergencyDialog.show();
		} catch (Exception e) {
			Log.e("ApplicationClass.showEmergencyBox", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
	}

	/**
	 * Type 0 is the silent start notice carrying only the site id and name; any positive type
	 * plays the emergency sound and adds "alert" with the type and "timerleft" in milliseconds.
	 * The site comes from getWorkingSiteId(true) precedence, the post expects no reply, and
	 * failures are only logged.
	 */
	private static void NotifyForEmergency(int emergencyType) {
		try {
			// play sound
			if (emergencyType > 0) {  // 0 means countdown timer started - sound not required
				General.PlaySoundResource(R.raw.emergency);
			}

			// deliver notification to server
			List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();

			nameValuePairs.add(new BasicNameValuePair("siteid", General.NullToEmpty(getWorkingSiteId(true))));
			nameValuePairs.add(new BasicNameValuePair("sitename", General.NullToEmpty(getWorkingSiteName(true))));

			if (emergencyType > 0) {
				nameValuePairs.add(new BasicNameValuePair("alert", String.valueOf(emergencyType)));
				nameValuePairs.add(new BasicNameValuePair("timerleft", String.valueOf(emergencyTimeLeft)));
			}

			new Downloader().SendDataToServerWithoutResponse("https://service.example/postworklog.php", nameValuePairs);
		} catch (Exception e) {
			Log.e("ApplicationClass.workorder_emergency", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
	}

    // working site (if requested and set), otherwise proximity site, otherwise attached site
    public static String getWorkingSiteId(boolean checkCurrentWorking) {
        // Passing false skips WorkingSiteId. With WorkingSiteId "" and ProximitySiteId "7" the
        // result is "7". If both are empty, the cached AttachedSiteId is returned as is, possibly
        // null, without rereading preferences.
        return (!General.NullToEmpty(ApplicationClass.WorkingSiteId).equals("") && checkCurrentWorking) ? ApplicationClass.WorkingSiteId : (!General.NullToEmpty(ApplicationClass.ProximitySiteId).equals("") ? ApplicationClass.ProximitySiteId : ApplicationClass.AttachedSiteId);
    }
    /**
     * These repeat the same precedence one field at a time, so an id and a name can come from
     * different sites when only some fields of a site are set.
     */
    public static String getWorkingSiteName(boolean checkCurrentWorking) {
        return (!General.NullToEmpty(ApplicationClass.WorkingSiteName).equals("") && checkCurrentWorking) ? ApplicationClass.WorkingSiteName : (!General.NullToEmpty(ApplicationClass.ProximitySiteName).equals("") ? ApplicationClass.ProximitySiteName : ApplicationClass.AttachedSiteName);
    }
    public static String getWorkingSiteIp(boolean checkCurrentWorking) {
        return (!General.NullToEmpty(ApplicationClass.WorkingSiteIp).equals("") && checkCurrentWorking) ? ApplicationClass.WorkingSiteIp : (!General.NullToEmpty(ApplicationClass.ProximitySiteIp).equals("") ? ApplicationClass.ProximitySiteIp : ApplicationClass.AttachedSiteIp);
    }
    public static String getWorkingSiteSites(boolean checkCurrentWorking) {
        return (!General.NullToEmpty(ApplicationClass.WorkingSiteSites).equals("") && checkCurrentWorking) ? ApplicationClass.WorkingSiteSites : (!General.NullToEmpty(ApplicationClass.ProximitySiteSites).equals("") ? ApplicationClass.ProximitySiteSites : ApplicationClass.AttachedSiteSites);
    }

    public static String getAttachedSiteId() {
        // Returns the value stored in the private "site" preferences and also overwrites the
        // cached field with it.
        return ApplicationClass.AttachedSiteId = General.EmptyToNull(context.getSharedPreferences("site", Context.MODE_PRIVATE).getString ("attached_site_id", null));
    }
    public static String getAttachedSiteName(){
        return ApplicationClass.AttachedSiteName = General.EmptyToNull(context.getSharedPreferences("site", Context.MODE_PRIVATE).getString ("attached_site_name", null));
    }
    public static String getAttachedSiteIp(){
        return ApplicationClass.AttachedSiteIp = General.EmptyToNull(context.getSharedPreferences("site", Context.MODE_PRIVATE).getString ("attached_site_ip", null));
    }
    public static String getAttachedSiteCompany(){
        return ApplicationClass.AttachedSiteCompany = General.EmptyToNull(context.getSharedPreferences("site", Context.MODE_PRIVATE).getString ("attached_site_company", null));
    }
    public static void setAttachedSiteId(String data){
        // Updates the field, then writes the value to preferences through NullToEmpty; commit
        // writes synchronously on the calling thread.
        ApplicationClass.AttachedSiteId = data;
        context.getSharedPreferences("site", Context.MODE_PRIVATE).edit().putString("attached_site_id", General.NullToEmpty(data)).commit();
    }
    public static void setAttachedSiteName(String data){
        ApplicationClass.AttachedSiteName = data;
        context.getSharedPreferences("site", Context.MODE_PRIVATE).edit().putString("attached_site_name", General.NullToEmpty(data)).commit();
    }
    public static void setAttachedSiteIp(String data){
        ApplicationClass.AttachedSiteIp = data;
        context.getSharedPreferences("site", Context.MODE_PRIVATE).edit().putString("attached_site_ip", General.NullToEmpty(data)).commit();
    }
    public static void setAttachedSiteCompany(String data){
        ApplicationClass.AttachedSiteCompany = data;
        context.getSharedPreferences("site", Context.MODE_PRIVATE).edit().putString("attached_site_company", General.NullToEmpty(data)).commit();
    }

    /**
     * Keeps the current window's screen on while the device is attached to a site and clears the
     * flag otherwise; does nothing without a current activity.
     */
    public static void ManageScreenBacklight() {
        try {
            if (ApplicationClass.currentActivity != null) {
                Window window = ApplicationClass.currentActivity.getWindow();
                if(isAttachedToSite())
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                else
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } catch (Exception e) {
            ErrorHandler.PrintError(e);
        }
    }

}
