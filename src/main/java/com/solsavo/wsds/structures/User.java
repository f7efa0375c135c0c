/*
 * Holds the signed-in user's session as static fields shared across the app, and saves and
 * restores the username, the password (via Crypto) and the allowed sites in the "user" shared
 * preferences. LoadUserData restores the saved values, and SaveUserData writes them back through
 * SaveUserCredentials. A five-minute CountDownTimer is restarted by SessionTimerRestart only while
 * the app is attached to a site; when it expires it calls DoLogout, as does confirming the Logout
 * dialog. DoLogout clears fields, stored preferences and manual files, stops alarm refresh, then
 * returns to login.
 */
package com.solsavo.wsds.structures;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.util.Log;

import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenLogin;
import com.solsavo.wsds.activities.ScreenMenu;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.services.AlarmsService;
import com.solsavo.wsds.services.NetworkStateReceiver;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.Crypto;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;

import java.io.File;
import java.util.ArrayList;

public class User
{
	/**
	 * An empty string means unset, and isLoggedIn and ClearUserData test and reset against ""
	 * rather than null.
	 */
	public static String username = "";
	public static String password = "";
	public static String sessionId = "";
	public static String firstName = "";
	public static String lastName = "";
	public static String latitude = "";
	public static String longtitude = "";
	public static String status = "";
	public static String companyId = "";
	public static String companyName = "";
	public static String menuoptions = "";
	/**
	 * The reference is final, so loading and logging out clear and refill this same list in place.
	 */
	public static final ArrayList<String> allowedSites = new ArrayList<String>();
	public static String unit = "";
	/**
	 * isGuest treats type 6 as a guest, and ClearUserData resets the type to 1.
	 */
	public static int type = 1;
	
	/**
	 * Verifies the User credentials exist. If empty, User is not Logged In.
	 */
	public static boolean isLoggedIn()
	{
		// Example: username "a", password "b", type 6 and sessionId "" gives true; with type 1 it
		// gives false until a session id is set.
		return 	(!User.username.equals("") &&
				 !User.password.equals("") &&
				 (User.type == 6 || (User.type != 6 && !User.sessionId.equals(""))));
	}
	
	public static boolean isGuest()
	{
		return User.type == 6;
	}
	
	/**
	 * Called to get the class of the initial Activity to show
	 * User after Login attempt.
	 * @return Class of Home Screen
	 */
	public static Class homeClass()
	{
		return ScreenMenu.class;
	}
	
	/**
	 * Session timer that logs the user out when it expires
	 */
	public static CountDownTimer SessionTimeOutTimer = new CountDownTimer(300000, 1000)
	{
		public void onTick(long untilFinished){}
		public void onFinish()
		{
			// Skips logout when no activity is tracked or the login screen is already showing.
			if (ApplicationClass.currentActivity != null && !(ApplicationClass.currentActivity instanceof ScreenLogin))
			{
				User.DoLogout();
			}
		}
	};

	public static void SessionTimerRestart()
	{
		// Cancels first so that each restart runs a full five minutes from now; if the app is not
		// attached to a site, the timer stays stopped.
		User.SessionTimeOutTimer.cancel();
		if(ApplicationClass.isAttachedToSite())
			User.SessionTimeOutTimer.start();
	}

	/**
	 * Load User's data from device memory.
	 */
	public static void LoadUserData(Context context)
	{
		try
		{
			SharedPreferences UserAccount = context.getSharedPreferences("user", Context.MODE_PRIVATE);
			User.username = UserAccount.getString("username", "");
			// The stored value is the Crypto.Encrypt output written by SaveUserCredentials, so it
			// is decrypted back here.
			User.password = Crypto.Decrypt(UserAccount.getString("password", ""));

			// A missing key gives "", which splits into one empty element, so the list then holds
			// a single "" entry.
			String [] strAllowedSites = UserAccount.getString("allowedsites", "").split(",");
			// Cleared first so that repeated loads replace the list instead of appending to it.
			allowedSites.clear();
			for(int i=0; i<strAllowedSites.length; i++)
			{
				allowedSites.add(strAllowedSites[i]);
			}
		}
		catch(Exception e)
		{
			// Any failure is only logged, and fields set before it keep their new values.
			Log.e("User.LoadUserData", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
	}

	/**
	 * Save User data to device persistent memory storage.
	 */
	public static void SaveUserData(Context context)
	{
		try
		{
			SaveUserCredentials(context);

			String strAllowedSites = "";
			for(int i=0; i<allowedSites.size(); i++)
			{
				// Joins with commas, so ["s1","s2"] becomes "s1,s2", the form that LoadUserData
				// splits.
				strAllowedSites += (i==0?"":",") + allowedSites.get(i);
			}
			context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("allowedsites", strAllowedSites).commit();
		}
		catch(Exception e)
		{
			Log.e("User.SaveUserData", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
	}

	/**
	 * Save only the credentials to memory
	 */
	public static void SaveUserCredentials(Context context)
	{
		try
		{
			context.getSharedPreferences("user", Context.MODE_PRIVATE)
					.edit()
					.putString("username", User.username)
					.putString("password", Crypto.Encrypt(User.password))
					.commit();
		}
		catch(Exception e)
		{
			Log.e("User.SaveUserCredentials", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
	}

	/**
	 * Verify if the user accepted the EULA.
	 */
	public static boolean acceptedEULA(Context context)
	{
		// The key carries the EULA version, so version 3 reads "eula_3" and a newer version reads
		// false until that key is stored.
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("eula_" + String.valueOf(ApplicationClass.EULAVersion), false);
	}

	/**
	 * Logout Dialog
	 */
	public static void Logout(final Activity activity)
	{
		try
		{
			// Not cancelable, so only Yes or No closes the dialog; Yes logs out through DoLogout.
			new AlertDialog.Builder(activity)
					.setTitle(activity.getString(R.string.logout_title))
					.setMessage(activity.getString(R.string.logout_message))
					.setPositiveButton(activity.getString(R.string.answer_yes),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
							User.DoLogout();
						}
					}
			)
					.setNegativeButton(activity.getString(R.string.answer_no),
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							dialog.dismiss();
						}
					}
			)
					.setCancelable(false)
					.create()
					.show();
		}
		catch(Exception e)
		{
			Log.e("User.Logout", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
	}

	public static void DoLogout()
	{
		try
		{
			// State is cleared before refresh stops and the login screen opens; an exception skips
			// the remaining steps and goes to ErrorHandler.
			ClearUserData();
			AlarmsService.getInstance().StopRefresh();
			ApplicationClass.GoToLogin();
		}
		catch(Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Resets the User data and clears the stored preferences and manual files
	 */
	private static void ClearUserData()
	{
		User.username = "";
		User.password = "";
		User.sessionId = "";
		User.firstName = "";
		User.lastName = "";
		User.latitude = "";
		User.longtitude = "";
		User.status = "";
		User.companyId = "";
		User.companyName = "";
		User.menuoptions = "";
		User.allowedSites.clear();
		User.unit = "";
		User.type = 1;

		try
		{
			// Each store is cleared in its own try, so one failure does not stop the rest;
			// clearing "user" also drops the eula_ flags that acceptedEULA reads.
			ApplicationClass.context.getSharedPreferences("user", Context.MODE_PRIVATE)
					.edit()
					.clear()
					.commit();
		}
		catch(Exception e) { ErrorHandler.PrintError(e); }

		try
		{
			ApplicationClass.context.getSharedPreferences("alarms", Context.MODE_PRIVATE)
					.edit()
					.clear()
					.commit();
			// Empties the in-memory alarm list along with the stored one.
			AlarmsService.alarms.clear();
		}
		catch(Exception e) { ErrorHandler.PrintError(e); }

		try
		{
			ApplicationClass.context.getSharedPreferences("sites", Context.MODE_PRIVATE)
					.edit()
					.clear()
					.commit();
		}
		catch(Exception e) { ErrorHandler.PrintError(e); }

		try
		{
			File folderManuals = new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY);
			// listFiles returns null when the folder is missing or unreadable, hence the check
			// below.
			File[] files = folderManuals.listFiles(LocalFiles.MANUAL_FILES_FILTER);
			if(files != null)
			{
				int total = files.length;
				for(int i = total - 1; i >= 0; i--)
				{
					try
					{
						// Each delete has its own try, so one failure does not stop the others.
						files[i].delete();
					}
					catch(Exception e)
					{
						ErrorHandler.PrintError(e);
					}
				}
			}
		}
		catch(Exception e)
		{
			ErrorHandler.PrintError(e);
		}

		// Resets the cached company title and logo so the next user does not see the previous one.
		ActivityTitle.lastCompanyName = "";
		ActivityTitle.lastCompanyId = "";
		ActivityTitle.lastCompanyLogo = null;

		// Stops the session timer so it cannot fire another logout after this one.
		try { User.SessionTimeOutTimer.cancel(); } catch(Exception e) { ErrorHandler.PrintError(e); }
		NetworkStateReceiver.last_site_id = "";
	}
}
