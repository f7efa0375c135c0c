/*
 * Polls a server for new alarm rows, keeps them in the static alarms list (saved to shared
 * preferences), and raises a notification for each new row. onCreate loads the saved rows and
 * starts a background looper thread. Each start command becomes a message for ServiceHandler,
 * which interrupts any live worker and starts a new one. The worker asks for rows above the
 * highest stored id, appends them, notifies unless ScreenAlertsStatus is in front, saves, and
 * schedules the next refresh. ScheduleRefresh posts a delayed restart of the service on a static
 * Handler, and StopRefresh drops it.
 */
package com.solsavo.wsds.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenAlertsStatus;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Serializer;
import com.solsavo.wsds.structures.AlarmRow;
import com.solsavo.wsds.structures.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class AlarmsService extends IntentService {
	public static final String ACTION_REFRESH = "REFRESH";
	public static final String ACTION_DISMISS = "DISMISS";
	
	public static final String RESULT_OK = "OK";
	public static final String RESULT_ERROR = "ERROR";
	public static final String RESULT_CANCELED = "CANCELLED";

	private static final String TAG = "AlarmsService";
	/**
	 * Set in onCreate. Until then getInstance builds a new, unregistered object on each call and
	 * does not store it.
	 */
	private static AlarmsService instance;
	
	/**
	 * Shared by the worker thread, the save and load helpers and any screen that reads it. The
	 * worker appends to it, and ReadSavedAlarms replaces its whole contents.
	 */
	public static final ArrayList<AlarmRow> alarms = new ArrayList<AlarmRow>();
	/**
	 * When false, the worker sends no request and only schedules the next refresh, so polling
	 * keeps its rhythm.
	 */
	public static boolean ENABLED = true;
	
	/**
	 * Static and shared by all instances. ScheduleRefresh clears it before posting, so at most one
	 * refresh is pending.
	 */
	private static final Handler handlerSchedule = new Handler();
	/**
	 * In milliseconds, because postDelayed takes milliseconds and the logs divide by 1000. The
	 * "head" of each valid response can replace it.
	 */
	private long RefreshInterval = 720001L;	
	
	private AlarmsService.ServiceHandler mServiceHandler;
	private Looper mServiceLooper;
	
	/**
	 * The worker of the latest message. It is interrupted before being replaced, and its
	 * Thread.interrupted checks make it stop before saving or rescheduling.
	 */
	private Thread thread_request = null;
	
	public static AlarmsService getInstance() {
		return instance != null ? instance : new AlarmsService();
	}

	public AlarmsService() {
		super(TAG);
	}
	
	public void StopRefresh() {		
		handlerSchedule.removeCallbacksAndMessages(null);
	}

	public void ScheduleRefresh(long delay) {
		
		// Clearing first makes each call replace an earlier pending refresh instead of stacking a
		// second one.
		handlerSchedule.removeCallbacksAndMessages(null);
		
		handlerSchedule.postDelayed(new Runnable() {
			@Override
			public void run() {

				// A zero delay empties both the list and its saved copy, so the next query
				// computes last_id as 0 and sends i=0.
				if(delay == 0) {
					alarms.clear();
					SaveAlarms();
				}
												
				Intent intent = new Intent(getApplicationContext(), AlarmsService.class);
				intent.putExtra("todo", AlarmsService.ACTION_REFRESH); 
				intent.setAction(AlarmsService.ACTION_REFRESH);
				
				// The restart goes through onStartCommand, which queues a new message for
				// ServiceHandler.
				AlarmsService.this.startService(intent);
			}
		}, delay);
		
		Log.e(TAG, "Recheck scheduled in " + (delay / 1000) + " secs");
	}	
	
	public static void ReadSavedAlarms() {
		try {
			// The list is cleared even when nothing was saved or deserializing throws. In that
			// case it stays empty and the error is only printed.
			alarms.clear();
			
			// Reads the "alarms" key of the "alarms" preferences file, the same place SaveAlarms
			// writes to.
			ArrayList<AlarmRow> saved_alarms = (ArrayList<AlarmRow>) Serializer.StringToObject(ApplicationClass.context.getSharedPreferences("alarms", Context.MODE_PRIVATE).getString("alarms", null));
			if (saved_alarms != null) {
				// Sorts by secspassed ascending, then by siteid.
				Collections.sort(saved_alarms, new Comparator<AlarmRow>() {
					public int compare(AlarmRow o1, AlarmRow o2) {
						long result = (o1.secspassed - o2.secspassed);
						if (result == 0)
							result = o1.siteid.compareTo(o2.siteid);

						return (int) result;
					}
				});
				
				alarms.addAll(saved_alarms);
			}
			
		} catch (Exception e) { ErrorHandler.PrintError(e); }
	}
	
	public static void SaveAlarms() {
		try {	
			// Serializes the whole list and overwrites the previous copy. commit writes
			// synchronously on the calling thread.
			ApplicationClass.context.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().putString("alarms", Serializer.ObjectToString(alarms)).commit();
		} catch (Exception e) { ErrorHandler.PrintError(e); }
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		instance = this;
		// Loading before any message is handled lets the first worker compute last_id from the
		// persisted rows.
		ReadSavedAlarms();
		
		// A background looper, so handleMessage and the setup of each worker run off the main
		// thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();
 
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
		Log.e(TAG, "Service created");		
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Every start is forwarded to ServiceHandler. START_STICKY asks the system to recreate the
		// service if it is killed.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
		Log.e(TAG, "Start command received");	
		return START_STICKY;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Message msg = mServiceHandler.obtainMessage();
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);
		Log.e(TAG, "Intent handled");			
	}
	
	private final class ServiceHandler extends Handler {
	    public ServiceHandler(Looper looper) {
	        super(looper);
	    }

		@Override
		public void handleMessage(Message msg) {
			Log.e(TAG, "handleMessage called");		
			final NotificationManager notificationManager = (NotificationManager) AlarmsService.this.getSystemService(Context.NOTIFICATION_SERVICE);
			
			try { Looper.prepare(); } catch (Exception ex) {}
			
			// Interrupting a still-running worker keeps two queries from appending the same rows.
			if(AlarmsService.this.thread_request != null && !AlarmsService.this.thread_request.isInterrupted() && AlarmsService.this.thread_request.isAlive())
				try { AlarmsService.this.thread_request.interrupt(); } catch (Exception e) { }
			
			// The intent in msg is not read, so every message, whatever its action, runs the same
			// full refresh.
			AlarmsService.this.thread_request = new Thread(new Runnable() {				
				public void run() {
					try { Looper.prepare(); } catch (Exception ex) {}
					if(!AlarmsService.ENABLED) {
						ScheduleRefresh(RefreshInterval);
					} else if(!Thread.interrupted()) {
						
						Log.e(TAG, "Quering server");		
						
						try {
																		
							// Example: stored ids 4, 9 and 7 give last_id 9, sent as i=9. An empty
							// list sends 0.
							int last_id = 0;	
							for(AlarmRow alarm : AlarmsService.alarms)
								last_id = Math.max(last_id, alarm.id);
							
							// Used as the content intent of every notification below. Tapping one
							// opens ScreenAlertsStatus with ACTION_DISMISS.
							Intent exitIntent = new Intent(AlarmsService.this, ScreenAlertsStatus.class);
							exitIntent.putExtra("todo", AlarmsService.ACTION_DISMISS); 
							exitIntent.setAction(AlarmsService.ACTION_DISMISS);
		
							List<NameValuePair> params = Downloader.GetDefaultHttpRequestParameters();
							
							params.add(new BasicNameValuePair("i", "" + last_id));
							// Removes the first default "sid" parameter, so the one added next
							// carries the current session id, or an empty string when it is null.
							for(int i = 0; i < params.size(); i++)
								if(params.get(i).getName().equals("sid")) {
									params.remove(i);
									break;
								}
							
							params.add(new BasicNameValuePair("sid", General.NullToEmpty(User.sessionId)));					
							
							Log.e(TAG, "Request: https://portal.example/fetchalarms.php");					
							Log.e(TAG, "Session Id present: " + (General.NullToEmpty(User.sessionId).length() > 0));
							
							Downloader downloader = new Downloader();
							// Blocks this worker thread until the response arrives.
							String strOutput = downloader.GetURLResponse_Sync("https://portal.example/fetchalarms.php", params);
							
							if(!Thread.interrupted()) {							
								// On the downloader's error marker, nothing is parsed or saved,
								// and the query is retried after the current interval.
								if(strOutput.contains("#!DOWNLOADER_ERROR!#")) {
									Log.e(TAG, "Error tag received");
									ScheduleRefresh(RefreshInterval);
									return;
								}
								
								JSONObject jOutput = null;
								try {
									jOutput = new JSONObject(strOutput);						
								} catch(Exception exInternal) {
									
								}
								
								if(jOutput == null) {
									Log.e(TAG, "Invalid json response\n"+strOutput);
									ScheduleRefresh(RefreshInterval);
									return;
								}  
								
								// When the user is not logged in, the worker returns without
								// rescheduling, so polling stops until the service is started
								// again.
								if(!General.UserLoggedIn(jOutput)) {
									Log.e(TAG, "User is not logged in");	
									return;
								} 
								
								if(!Thread.interrupted()) {
									
									// Compares class names of the current activity. When
									// ScreenAlertsStatus is in front, no notification or sound is
									// raised, and that screen is refreshed after saving.
									boolean isRunning = ApplicationClass.currentActivity != null && ApplicationClass.currentActivity.getClass().toString().equals(ScreenAlertsStatus.class.toString());
									
									if(jOutput.has("data")) {										
										JSONArray jary = jOutput.getJSONArray("data");	
										// An interrupt stops the loop early. Rows added by then
										// stay in memory, but the check after the loop returns
										// before they are saved.
										for(int i = 0; i < jary.length() && !Thread.currentThread().isInterrupted(); i++) {
											AlarmRow alarm = new AlarmRow().createFromJSON(((JSONObject) jary.get(i)).getJSONObject("alarmrow"));
											AlarmsService.alarms.add(alarm);
											
											String content = "<small>" + General.NullToEmpty(alarm.fpadname) + " - " + General.NullToEmpty(alarm.fnamename) + " (" + alarm.secspassed + ")</small>";
											if(!isRunning) {
												// alarm.id is both the notification id and the
												// PendingIntent request code, so each alarm gets its
												// own entry and a repeated id replaces the earlier
												// one.
												NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(AlarmsService.this).setContentTitle(Html.fromHtml("<font color=\"red\">" + General.NullToEmpty(alarm.alarmmessage) + "</font>"))
														.setContentText(Html.fromHtml(content))
														.setSmallIcon(R.drawable.ic_launcher)
														.setContentIntent(PendingIntent.getActivity(AlarmsService.this, alarm.id, exitIntent, 0));
												
												notificationManager.notify(alarm.id, mBuilder.build());
											}											
										}	
										
										if(Thread.interrupted())
											return;
										
										Log.e(TAG, "Found " + jary.length() + " alarms");
										
										// One sound per batch, however many rows arrived.
										if(jary.length() > 0 && !isRunning)
											General.PlaySoundResource(R.raw.alarm_notification);
																			
									}else
										Log.e(TAG, "No new alarms");
									
									if(jOutput.has("head"))
										try {
											// The server gives the interval in seconds, hence the
											// multiplication by 1000. If the key is missing or
											// invalid, the old value stays.
											RefreshInterval = jOutput.getJSONObject("head").getLong("alarmsfetchintreval") * 1000;
											Log.e(TAG, "Refresh interval changed to " + (RefreshInterval / 1000) + " secs");
										} catch(Exception ex) { }
									
									// Floor on the interval. For example, a server value of 10
									// gives 10000 ms, which is raised to 30000.
									if(RefreshInterval < 30000) {
										RefreshInterval = 30000;
										Log.e(TAG, "Refresh interval changed to " + (RefreshInterval / 1000) + " secs");
									}									
								}else
									return;
								
							}else
								return;
							
							if(!Thread.interrupted()) {						
								// Saving after the append means the next last_id, even after a
								// restart, starts from the newest row.
								AlarmsService.SaveAlarms();
								
								if(ApplicationClass.currentActivity != null && ApplicationClass.currentActivity instanceof ScreenAlertsStatus)
									try {
										((ScreenAlertsStatus) ApplicationClass.currentActivity).RefreshList();
									} catch(Exception ex) {
										ErrorHandler.PrintError(ex);
									}
							}else
								return;

						} catch (Exception ex) { ErrorHandler.PrintError(ex); }
						
						// Also reached after a caught exception. With no current activity, no
						// further refresh is scheduled.
						if(ApplicationClass.currentActivity != null && !Thread.interrupted())
							ScheduleRefresh(RefreshInterval);
					}
				}
			}); 
			AlarmsService.this.thread_request.start();				
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
