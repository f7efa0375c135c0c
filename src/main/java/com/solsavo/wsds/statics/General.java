/*
 * Static helpers for an Android app: text cleanup, modal message dialogs, short sound playback, a
 * brief tap highlight, soft-keyboard control, touch-blocking progress indicators, checks on a
 * server JSON "head" object, lookup of activity classes by name, system-sound muting and file
 * writing. NullToEmpty and EmptyToNull both delegate to Trim, which removes every character
 * outside printable ASCII but keeps spaces. Sound, keyboard and login helpers read
 * ApplicationClass.context or ApplicationClass.currentActivity, so those must be set first. Almost
 * every method catches its own exceptions and either logs them through ErrorHandler.PrintError or
 * drops them, so callers see no exception.
 */
package com.solsavo.wsds.statics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenAlertsStatus;
import com.solsavo.wsds.activities.ScreenAreaList;
import com.solsavo.wsds.activities.ScreenDisplay;
import com.solsavo.wsds.activities.ScreenDownloadServiceNotification;
import com.solsavo.wsds.activities.ScreenEULA;
import com.solsavo.wsds.activities.ScreenField;
import com.solsavo.wsds.activities.ScreenFullGraph;
import com.solsavo.wsds.activities.ScreenGenerateWorkOrder;
import com.solsavo.wsds.activities.ScreenHome;
import com.solsavo.wsds.activities.ScreenLogin;
import com.solsavo.wsds.activities.ScreenManualsList;
import com.solsavo.wsds.activities.ScreenMenu;
import com.solsavo.wsds.activities.ScreenPDF;
import com.solsavo.wsds.activities.ScreenPVR;
import com.solsavo.wsds.activities.ScreenPreJobHazard;
import com.solsavo.wsds.activities.ScreenProximityMenu;
import com.solsavo.wsds.activities.ScreenSite;
import com.solsavo.wsds.activities.ScreenSiteCalibration;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.structures.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class General
{
	public static final boolean Debug = true;
	
	/**
	 * Turns null, or the literal word "null" in any case, into ""; anything else goes through
	 * Trim.
	 */
	public static String NullToEmpty(String inputed)
	{
		// The "null" test runs before Trim, so " null" is not matched and comes back as " null",
		// while " a\tb" comes back as " ab".
		return (inputed == null) ? "" : (inputed.equalsIgnoreCase("null")) ? "" : Trim(inputed);
	}
	
	/**
	 * Returns null when Trim leaves nothing, e.g. "\n" gives null. A run of spaces survives Trim,
	 * so "  " is returned unchanged rather than as null. Null input also gives null, because Trim
	 * returns null for it.
	 */
	public static String EmptyToNull(String inputed)
	{
		return (inputed != null && Trim(inputed).equals("")) ? null : Trim(inputed);
	}
	
	/**
	 * Plain-text message with no callback.
	 */
	public static void MessageBox(String title, String message, Activity activity)
	{
		MessageBox(title, message, activity, false);
	}
	
	public static void MessageBox(String title, String message, Activity activity, boolean useHtmlText)
	{
		MessageBox(title, message, activity, useHtmlText, null);
	}
	
	/**
	 * Shows a dialog with one OK button and a TextView body, parsed as HTML when useHtmlText is
	 * set. It is not cancelable, so back or an outside tap cannot close it; only OK does. onOK
	 * runs after the dismiss, and any exception it throws is dropped.
	 */
	public static void MessageBox(String title, String message, Activity activity, boolean useHtmlText, final Runnable onOK)
	{
		try
		{
			TextView viewText = new TextView(activity);
			viewText.setText(useHtmlText ? Html.fromHtml(message) : message);
			
			new AlertDialog.Builder(activity).setTitle(title).setView(viewText).setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					dialog.dismiss();

					if(onOK != null)
					{
						try
						{
							onOK.run();
						}
						catch(Exception ex)
						{
							;
						}
					}
				}
			}).setCancelable(false).create().show();
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	/**
	 * Shared by both PlaySound methods, so each player frees itself when playback finishes. A
	 * player that never reaches completion is not released by this listener.
	 */
	private static MediaPlayer.OnCompletionListener releaseMediaPlayer = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			mp.release();
		}
	};

	public static void PlaySoundResource(int resourceID)
	{
		try
		{
			// MediaPlayer.create returns null when the resource cannot be prepared; the
			// NullPointerException on the next line then lands in the catch and is logged.
			MediaPlayer mp = MediaPlayer.create(ApplicationClass.context, resourceID);
			mp.setOnCompletionListener(releaseMediaPlayer);
			mp.start();
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	public static void PlaySoundFile(File fileSound)
	{
		try
		{
			MediaPlayer mp = MediaPlayer.create(ApplicationClass.context, Uri.fromFile(fileSound));
			mp.setOnCompletionListener(releaseMediaPlayer);
			mp.start();
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	/**
	 * Flashes a translucent highlight: orange on API 10 or lower, blue otherwise. The view's
	 * background and padding are saved, the highlight is painted, and a runnable posted to the
	 * view's queue puts both back. The highlight therefore lasts only until the queue reaches that
	 * runnable.
	 */
	public static void visualizeClickEvent(final View view)
	{
		try
		{
			final Drawable previousBackground = view.getBackground();
			final int previousPaddingTop = view.getPaddingTop();
			final int previousPaddingBottom = view.getPaddingBottom();
			final int previousPaddingLeft = view.getPaddingLeft();
			final int previousPaddingRight = view.getPaddingRight();

			// Removes the current drawable so the plain colour below fully replaces it.
			view.setBackgroundResource(0);
			view.setBackgroundColor(Color.parseColor((Compatibility.AndroidAPIVersion <= 10) ? "#55FEAA0C" : "#550092f4"));
			view.invalidate();

			view.post(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						view.invalidate();
						
						// A view that had no background gets a transparent colour, not a null
						// background.
						if(previousBackground == null)
						{
							view.setBackgroundColor(0);
						}
						else
						{
							Compatibility.setBackground(view, previousBackground);
						}
						
						// Swapping background drawables can change a view's padding, so the saved
						// padding is reapplied after the background is restored.
						view.setPadding(previousPaddingLeft, previousPaddingTop, previousPaddingRight, previousPaddingBottom);
						
						view.invalidate();
					}
					catch(Exception ex)
					{
						Log.e("General.visualizeClickEvent", ex.toString() + " " + NullToEmpty(ex.getMessage()));
					}
				}
			});
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	/**
	 * Toggles the keyboard, so calling this while the keyboard is already showing can hide it.
	 */
	public static void ShowKeyboard()
	{
		((InputMethodManager)ApplicationClass.context.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
	}
	
	/**
	 * Needs the EditText to be attached to a window, because the hide request goes to that
	 * window's token.
	 */
	public static void HideKeyboard(EditText editText)
	{
		((InputMethodManager)ApplicationClass.context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}
	
	/**
	 * Shows or hides the progress view with the given id inside a dialog. Each step has its own
	 * try, so a missing progress view still lets the touch flag change.
	 */
	public static void DialogShowHideProgress(Dialog dialog, int progressId, boolean visible)
	{
		try
		{
			dialog.findViewById(progressId).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		catch(Exception ex)
		{
			;
		}
		
		// Block touches on the dialog while the progress is visible
		if(visible)
		{
			try
			{
				// FLAG_NOT_TOUCHABLE stops the dialog window from receiving touch events until the
				// flag is cleared on hide.
				dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
			catch(Exception ex)
			{
				;
			}
		}
		else
		{
			try
			{
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
			catch(Exception ex)
			{
				;
			}
		}
	}
	
	/**
	 * Toggles R.id.activity_progress and manages a tagged overlay on the root view. Any existing
	 * overlay is removed first, so repeated calls with true still leave at most one. If the
	 * activity has no activity_progress view, getRootView throws, the error is logged, and no
	 * overlay is added.
	 */
	public static void ShowHideProgress(final Activity activity, final boolean visible)
	{
		try
		{
			activity.findViewById(R.id.activity_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		catch(Exception ex)
		{
			;
		}
		
		try
		{
			ViewGroup viewRoot = (ViewGroup)activity.findViewById(R.id.activity_progress).getRootView();
			View viewConsumer = viewRoot.findViewWithTag("#ACTIVITY_PROGRESS_CONSUMER#");
			
			if(viewConsumer != null)
			{
				((ViewGroup)viewConsumer.getParent()).removeView(viewConsumer);
			}
			
			// Full-screen overlay that swallows all touches while the progress is shown
			if(visible)
			{
				viewConsumer = new View(activity);
				viewConsumer.setTag("#ACTIVITY_PROGRESS_CONSUMER#");
				viewRoot.addView(viewConsumer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				// Raises the overlay above its siblings so it sits on top of the content and
				// receives touches first.
				viewConsumer.bringToFront();
				viewConsumer.setOnTouchListener(new View.OnTouchListener()
				{
					@Override
					public boolean onTouch(View v, MotionEvent event)
					{
						// Returning true consumes every touch, so nothing underneath reacts.
						return true;
					}
				});
			}
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	/**
	 * Only calls startActivity; a failure such as an unresolvable intent is logged rather than
	 * thrown.
	 */
	public static void StartActivityWithTransition(Context contextCaller, Intent intent)
	{
		try
		{
			contextCaller.startActivity(intent);
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}
	
	/**
	 * Removes every character outside printable ASCII (0x20 to 0x7E) anywhere in the string,
	 * including tabs, newlines and non-ASCII letters. Spaces are kept, so leading and trailing
	 * spaces are not removed. For null input the NullPointerException is caught and null is
	 * returned.
	 */
	public static String Trim(String inputed)
	{
		String result = null;
		
		try
		{
			result = inputed.replaceAll("[^\\p{Print}]", "");
		}
		catch(Exception ex)
		{
			;
		}
		
		return result;
	}
	
	/**
	 * Returns false and redirects when the head says the user is logged out or has not accepted
	 * the agreement; otherwise it returns true.
	 */
	public static boolean UserLoggedIn(JSONObject json)
	{
		boolean result = false;
		
		try
		{
			// "-1" triggers a logout. A missing "head" or "loggedin" key throws JSONException,
			// which is caught, and the check is skipped.
			if(json.getJSONObject("head").getString("loggedin").equals("-1"))
			{
				User.DoLogout();
				
				return result;
			}
		}
		catch(Exception ex)
		{
			;
		}

		try
		{
			// Any value other than "1" sends the user to ScreenEULA. A JSON without
			// "agreementresponse", such as {"head":{"loggedin":"1"}}, throws here, is caught, and
			// ends with true.
			if(!json.getJSONObject("head").getString("agreementresponse").equals("1"))
			{
				// Records the current activity class so ScreenEULA knows where to go after
				// acceptance. If currentActivity is null, the exception is swallowed and the
				// method returns true.
				ScreenEULA.AfterAcceptClass = (Class<? extends Activity>)ApplicationClass.currentActivity.getClass();
				
				ApplicationClass.currentActivity.startActivity(new Intent(ApplicationClass.context, ScreenEULA.class));
				ApplicationClass.currentActivity.finish();
				
				return result;
			}
		}
		catch(Exception ex)
		{
			;
		}
		
		return true;
	}
	
	/**
	 * Matches exact, case-sensitive keys, which callers must spell as written here, e.g.
	 * "ScreenAlterStatus" for ScreenAlertsStatus. Null or unknown names return null.
	 */
	public static Class getActivityClassByName(String activityName)
	{
		Class activityClass = null;
		
		if(activityName == null)
		{
			return activityClass;
		}
		else if(activityName.equals("ScreenProximityMenu"))
		{
			activityClass = ScreenProximityMenu.class;
		}
		else if(activityName.equals("ScreenAlterStatus"))
		{
			activityClass = ScreenAlertsStatus.class;
		}
		else if(activityName.equals("ScreenAreaList"))
		{
			activityClass = ScreenAreaList.class;
		}
		else if(activityName.equals("ScreenDisplay"))
		{
			activityClass = ScreenDisplay.class;
		}
		else if(activityName.equals("ScreenDownloadServiceNotification"))
		{
			activityClass = ScreenDownloadServiceNotification.class;
		}
		else if(activityName.equals("ScreenEULA"))
		{
			activityClass = ScreenEULA.class;
		}
		else if(activityName.equals("ScreenLogin"))
		{
			activityClass = ScreenLogin.class;
		}
		else if(activityName.equals("ScreenField"))
		{
			activityClass = ScreenField.class;
		}
		else if(activityName.equals("ScreenFullGraph"))
		{
			activityClass = ScreenFullGraph.class;
		}
		else if(activityName.equals("ScreenGenerateWorkOrder"))
		{
			activityClass = ScreenGenerateWorkOrder.class;
		}
		else if(activityName.equals("ScreenHome"))
		{
			activityClass = ScreenHome.class;
		}
		else if(activityName.equals("ScreenManualsList"))
		{
			activityClass = ScreenManualsList.class;
		}
		else if(activityName.equals("ScreenMenu"))
		{
			activityClass = ScreenMenu.class;
		}
		else if(activityName.equals("ScreenPDF"))
		{
			activityClass = ScreenPDF.class;
		}
		else if(activityName.equals("ScreenPreJobHazard"))
		{
			activityClass = ScreenPreJobHazard.class;
		}
		else if(activityName.equals("ScreenPVR"))
		{
			activityClass = ScreenPVR.class;
		}
		else if(activityName.equals("ScreenSite"))
		{
			activityClass = ScreenSite.class;
		}
		else if(activityName.equals("ScreenSiteCalibration"))
		{
			activityClass = ScreenSiteCalibration.class;
		}

		return activityClass;
	}
	
	/**
	 * Mutes only STREAM_SYSTEM; UnmuteSounds reverses it on the same stream.
	 */
	public static void MuteSounds(Context context)
	{
		try
		{
			((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, true);
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}

	public static void UnmuteSounds(Context context)
	{
		try
		{
			((AudioManager)context.getSystemService(Context.AUDIO_SERVICE)).setStreamMute(AudioManager.STREAM_SYSTEM, false);
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
	}

	/**
	 * Overwrites the file using the platform default charset. Returns false when opening, writing
	 * or closing (which flushes the buffered data) throws.
	 */
	public static boolean WriteStringToFile(File file, String data)
	{
		boolean everythingOK = true;
		
		OutputStreamWriter outputStreamWriter = null;

		try
		{
			outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
			outputStreamWriter.write(data);
		}
		catch(Exception ex)
		{
			ErrorHandler.PrintError(ex);
			
			everythingOK = false;
		}
		finally
		{
			// The writer is null when opening the FileOutputStream throws, and then there is
			// nothing to close.
			if(outputStreamWriter != null)
			{
				try
				{
					outputStreamWriter.close();
				}
				catch(Exception ex)
				{
					everythingOK = false;
				}
			}
		}
		
		return everythingOK;
	}
}
