/*
 * Reacts to Wi-Fi connection broadcasts by scanning the device's local subnet for sites and then
 * showing the results. The results appear either as a notification that opens the proximity menu
 * (or the login screen first) or by starting that screen directly. onReceive only scans when the
 * SSID has the site prefix, the one-minute throttle has passed and allowScanning is set.
 * ScanNetwork derives the subnet prefix from the Wi-Fi address and hands it, this receiver and the
 * method name "ScanningCompleted" to ProximityScanTask. The static flags are shared by every
 * instance and by outside callers, and the static helpers switch between Wi-Fi and mobile data,
 * turning automatic scanning off and back on.
 */
package com.solsavo.wsds.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenLogin;
import com.solsavo.wsds.activities.ScreenProximityMenu;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.ProximityScanTask;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.structures.User;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NetworkStateReceiver extends BroadcastReceiver
{

	private static final String TAG = "NETWORK_STATE_RECEIVER";
	
    /**
     * Set by onReceive; ScanningCompleted swaps it for the current activity when it is null or the
     * application context.
     */
    private Context context;
    
    /**
     * Only networks whose SSID begins with this prefix trigger an automatic scan.
     */
    private static  final String VALID_WIFI_SSID_PREFIX = "wsds_";
    
	/**
	 * Handed to the scan task when set by a caller, and dismissed and cleared in
	 * ScanningCompleted.
	 */
	public static ProgressDialog progressDialog;
	
	/**
	 * Told when a scan completes, and also told at once when ScanNetwork is called while a scan is
	 * already running.
	 */
	public static NetworkScanListener  networkScanListener = null;
	
	/**
	 * True sends results to a notification, false opens the proximity screen directly; onReceive
	 * always sets it back to true.
	 */
	public static boolean showNotification = true;
	
	/**
	 * Loaded from the "sites" preferences at scan start; a result of exactly this one site gets a
	 * notification without sound.
	 */
	public static String last_site_id = "";
	
	public interface NetworkScanListener
	{
		public void NetworkScanningFinished();
	}
	
	/**
	 * Blocks overlapping scans; it becomes true only once a subnet is derived and the task is
	 * started, and is cleared by ScanningCompleted or on an exception.
	 */
	private static boolean scanning = false; 
	/**
	 * Start time of the last scan, checked by onReceive against a 60000 ms gap.
	 */
	private static long lastBroadcastTime = 0;
	/**
	 * Only raises the task's stop flag; scanning stays true until ScanningCompleted runs.
	 */
	public void StopScanning()
	{
		ProximityScanTask.StopScanning = true;
	}
	public void ScanNetwork(Context context)
	{
		try 
		{
			if (!scanning)
			{
				// Looper.prepare throws on a thread that already has a looper, so the error is
				// ignored and either kind of thread works.
				try{    Looper.prepare();   } catch (Exception e) { }
				
				try
				{
					NetworkStateReceiver.last_site_id = ApplicationClass.context.getSharedPreferences("sites", Context.MODE_PRIVATE).getString("site_id", "");
				}
				catch (Exception e)
				{
					ErrorHandler.PrintError(e);
				}
				
				Toast.makeText(context, R.string.network_state_receiver_scanning_network, Toast.LENGTH_SHORT).show();
				
				WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
				// The int address is turned into dotted form, for example 192.168.1.37.
				int ip = wifiInfo.getIpAddress();
				String curAddress = Formatter.formatIpAddress(ip);
				Log.i(TAG, "Client IP Address: " + General.NullToEmpty(curAddress));
				if (General.NullToEmpty(curAddress).length() > 0)
				{
					String[] ipArray = curAddress.split("\\.");
					if (ipArray.length == 4)
					{
						lastBroadcastTime = System.currentTimeMillis();
						String serverIp = ipArray[0] + "." + ipArray[1] + "." + ipArray[2] + ".";
						scanning = true;
						 new ProximityScanTask().Initialize(this, serverIp, progressDialog, "ScanningCompleted");
					}
				}
			}
			else
			{
				// A scan is already running
				try
				{
					// A null listener throws here, and that is ignored.
					networkScanListener.NetworkScanningFinished();
				}
				catch (Exception e2)
				{
				}
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
			scanning = false;
		}
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// Scans with the notification when a Wi-Fi network of a site is joined, at most once a
			// minute.
			NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// getSSID returns the name wrapped in quotes, which are stripped so the prefix check
			// can match.
			String ssid = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"", "");
			// allowScanning starts false, so no automatic scan happens until
			// SwitchConnectionTypeToDefault's timer or a failed switch sets it; a missing
			// NetworkInfo throws and is caught below.
			if (allowScanning && networkInfo.getType() == ConnectivityManager.TYPE_WIFI && networkInfo.isConnected() && ssid.startsWith(VALID_WIFI_SSID_PREFIX) && System.currentTimeMillis() - lastBroadcastTime > 60000)
			{
				this.context = context;
				showNotification = true;
				ScanNetwork(context);
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	public void ScanningCompleted(Object foundSitesObject)
	{
		// Both flags are reset before anything else, so a new scan can start even if showing the
		// results fails.
		ProximityScanTask.StopScanning = true;
		scanning = false;
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		try
		{
			if (networkScanListener != null)
				networkScanListener.NetworkScanningFinished();
			// Prefer the foreground activity over the application context, falling back to the
			// application context when there is none.
			if (this.context == null || (this.context != null &&  this.context.equals(ApplicationClass.context)))
				this.context =  ApplicationClass.currentActivity;
			if (this.context == null)
				this.context = ApplicationClass.context;
			
			// Each entry holds id, name, IP and site at indexes 0 to 3; a list of another type
			// throws and is caught below.
			ArrayList<String[]> foundSites = (ArrayList<String[]>)foundSitesObject;
			if (foundSites.size() == 0)
			{
				Toast.makeText(context, "No sites found", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(context, foundSites.size() + " sites found", Toast.LENGTH_LONG).show();
				
				final String[] siteIds = new String[foundSites.size()];
				final String[] siteNames = new String[foundSites.size()];
				final String[] siteIps = new String[foundSites.size()];
				final String[] siteSites = new String[foundSites.size()];
				
				for (int i = 0; i < foundSites.size(); i++)
				{
					siteIds[i] = foundSites.get(i)[0]; 
					siteNames[i] = foundSites.get(i)[1]; 
					siteIps[i] = foundSites.get(i)[2]; 
					siteSites[i] = foundSites.get(i)[3]; 
				}
				// This empties the caller's list after its values have been copied into the
				// arrays.
				foundSites.clear();
				
				// Example: one site whose id equals last_site_id gives false; two sites, or one
				// different site, give true.
				final  boolean allow_sound =   ( siteIds.length == 1 && siteIds[0].equals(NetworkStateReceiver.last_site_id)) ?  false : true;

				// Logged-out users are sent to the login screen, and the intent also names the
				// screen to open after login.
				final Intent intentProx = new Intent(context,User.isLoggedIn() ? ScreenProximityMenu.class : ScreenLogin.class);
				intentProx.putExtra("after_login_class", "ScreenProximityMenu");
				intentProx.putExtra("siteIds", siteIds);
				intentProx.putExtra("siteIps", siteIps);
				intentProx.putExtra("siteNames", siteNames);
				intentProx.putExtra("siteSites", siteSites);
				
				if (!User.isLoggedIn())
				{
					ScreenLogin.allowAutoLogin = true;
					// FLAG_ACTIVITY_CLEAR_TASK only exists from API 11, so older devices get just
					// NEW_TASK and CLEAR_TOP.
					if (android.os.Build.VERSION.SDK_INT >= 11)
						intentProx.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					else
						intentProx.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				if (showNotification)
				{
					// Request code 0 with FLAG_UPDATE_CURRENT makes each new result replace the
					// extras of the earlier pending intent.
					PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentProx, PendingIntent.FLAG_UPDATE_CURRENT);

					// Build notification
					NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
					        .setSmallIcon(R.drawable.ic_launcher)
					        .setContentTitle(context.getString(R.string.network_state_receiver_wsds_connection_message))
					        .setContentText(context.getString(R.string.network_state_receiver_wsds_connection_title));
					builder.setContentIntent(pIntent);
					builder.setAutoCancel(true);
					
					NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
					builder.setStyle(inboxStyle);

					// Issue the notification
					final Notification notification = builder.build();
					

				     notification.defaults |= Notification.DEFAULT_LIGHTS;
				     // Plain assignment replaces any flags the builder set with auto-cancel alone.
				     notification.flags = Notification.FLAG_AUTO_CANCEL;
				     if (allow_sound)
				     	notification.sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.wsds_xylophone);
				     
					NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					// The fixed id R.string.app_name makes each scan result replace the previous
					// notification.
					notificationManager.notify(R.string.app_name, notification);
					
					/* Turn on the screen*/
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					// The wake lock turns the screen on and is released after 5000 ms by a timer
					// that also cancels itself.
					final PowerManager.WakeLock mWakelock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "GCM_PUSH");
					mWakelock.acquire();

					final Timer timer = new Timer();
					final TimerTask task = new TimerTask() {
						@Override
						public void run() { mWakelock.release(); timer.cancel(); }
					};
					timer.schedule(task, 5000);
				}
				else
				{
					// Without a notification, the screen opens over the current activity; with no
					// activity it opens after 3000 ms from the stored context, unless the
					// proximity menu is already open.
					if (ApplicationClass.currentActivity != null)
						General.StartActivityWithTransition(ApplicationClass.currentActivity, intentProx);
					else if (!ScreenProximityMenu.is_opened)
					{
						intentProx.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						
						// A Handler needs a looper on the current thread.
						try		{	Looper.prepare();	}		catch (Exception ee)	{	}
						
						 new Handler().postDelayed(new Runnable() 
						 {
						    @Override
						    public void run() 
						    {
						    	General.StartActivityWithTransition(context, intentProx);
						    }
						 }, 3000);
					}
				}
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}		
	}
	public enum CONNECTION_TYPE
	{
		WIFI,
		MOBILE,
		NONE
	};
	/**
	 * Reads ApplicationClass.context and returns NONE when neither network reports CONNECTED.
	 */
	public static CONNECTION_TYPE GetConnectionType()
    {
		CONNECTION_TYPE conType = CONNECTION_TYPE.NONE; 
    	try
    	{
            ConnectivityManager conMan = (ConnectivityManager) ApplicationClass.context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Mobile is checked first, so it wins when both are connected. Any exception gives
            // NONE.
            NetworkInfo.State mobile = conMan.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).getState();
            NetworkInfo.State wifi = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState();
            if(mobile == NetworkInfo.State.CONNECTED)  
                conType = CONNECTION_TYPE.MOBILE;
            else if (wifi == NetworkInfo.State.CONNECTED)
            	 conType = CONNECTION_TYPE.WIFI;
    	}
    	catch (Exception e)
    	{
    		ErrorHandler.PrintError(e);
    		conType = CONNECTION_TYPE.NONE;
    	}
        return conType;
    }
	private static boolean allowScanning = false;
    /**
     * Automatic scanning is turned off first and stays off after a successful call; only a failure
     * turns it back on. The network changes only when the current type differs from the one
     * requested.
     */
    public static void SwitchToConnectionType(boolean switchTo3G) 
    {
    	allowScanning = false;
    	try
    	{
	    	CONNECTION_TYPE currentType = GetConnectionType();
	    	ConnectivityManager cm = (ConnectivityManager)ApplicationClass.context.getSystemService(Context.CONNECTIVITY_SERVICE); 
	    	if (switchTo3G && currentType != CONNECTION_TYPE.MOBILE)
	    	{
	    		DisableWIFI();
	    		cm.setNetworkPreference(ConnectivityManager.TYPE_MOBILE);
	    		Toast.makeText(ApplicationClass.context, R.string.network_state_receiver_switching_to_mobile, Toast.LENGTH_LONG).show();
	    	}
	    	else if (!switchTo3G && currentType != CONNECTION_TYPE.WIFI)
	    	{
	    		EnableWIFI();
	    		cm.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
	    		Toast.makeText(ApplicationClass.context, R.string.network_state_receiver_switching_to_wifi, Toast.LENGTH_LONG).show();
	    	}
    	}
    	catch (Exception e)
    	{
    		ErrorHandler.PrintError(e);
    		allowScanning = true;
    	}
    }
    /**
     * Always enables Wi-Fi and prefers it, and allows scanning again only after 3000 ms, so
     * broadcasts arriving before then are ignored by onReceive.
     */
    public static void SwitchConnectionTypeToDefault() 
    {
    	EnableWIFI();
    	try
    	{
	    	ConnectivityManager cm = (ConnectivityManager)ApplicationClass.context.getSystemService(Context.CONNECTIVITY_SERVICE); 
	    	cm.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
    	}
    	catch (Exception e)
    	{
    		ErrorHandler.PrintError(e);
    	}
    	
    	final Timer timer = new Timer();
    	timer.schedule(new TimerTask() {
			public void run() 	    {
	    			allowScanning = true;
	    			timer.cancel();
	    	}
	    	},
    	3000);	
    	
    }
    /**
     * Calls setWifiEnabled only when Wi-Fi is currently off.
     */
    public static void EnableWIFI()
    {
    	WifiManager wifiManager = (WifiManager)ApplicationClass.context.getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled())
			wifiManager.setWifiEnabled(true);    	
    }
    /**
     * Calls setWifiEnabled only when Wi-Fi is currently on.
     */
    public static void DisableWIFI()
    {
    	WifiManager wifiManager = (WifiManager)ApplicationClass.context.getSystemService(Context.WIFI_SERVICE);
		if (wifiManager.isWifiEnabled())
			wifiManager.setWifiEnabled(false);    	
    }
    /**
     * The system creates broadcast receivers through a public no-argument constructor.
     */
    public NetworkStateReceiver() 
    {
    }
}
