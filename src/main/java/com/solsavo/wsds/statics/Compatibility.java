/*
 * Wraps Android calls whose form depends on the running API level, choosing the newer call when
 * Build.VERSION.SDK_INT allows and the older one otherwise. Most wrappers swallow any exception,
 * so callers never see one.
 */
package com.solsavo.wsds.statics;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.os.StrictMode;
import android.view.View;

@SuppressLint("NewApi")
public class Compatibility 
{
	public static final int AndroidAPIVersion = Build.VERSION.SDK_INT;
	
	// BACKGROUND
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable drawable)
	{
		try{
			// setBackground exists from API 16. Older levels use the deprecated
			// setBackgroundDrawable, which has the same effect.
			if( AndroidAPIVersion >= 16 )
				view.setBackground(drawable);
			else
				view.setBackgroundDrawable(drawable);
		}catch(Exception ex){}
	}
	
	// BACKGROUND keeping paddings
	public static void setBackgroundWithPaddings(View view, Drawable drawable)
	{
		try{
			int left,top,right,bottom;
			// Setting a background can replace the view's padding with the drawable's own, so the
			// four values are saved first and restored afterwards.
			left = view.getPaddingLeft();
			right = view.getPaddingRight();
			top = view.getPaddingTop();
			bottom = view.getPaddingBottom();
			
			setBackground(view, drawable);
			
			view.setPadding(left, top, right, bottom);
		}catch(Exception ex){}
	}
	
	// HARDWARE ACCELARATION
	public static void UseHardwareAccelaration(View view, boolean use)
	{
		// Layer types do not exist below API 11, so the call does nothing there.
		if( AndroidAPIVersion >= 11 )
		{
			view.setLayerType(use ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
		}
	}
	
	// ALLOW NETWORKING ON MAIN THREAD
	public static void AllowNetworkOnMainThread()
	{
		try
		{
			Class.forName("android.os.AsyncTask");			
		}
		catch(Exception ex){}
		
		try
		{
			// A permit-all thread policy turns off StrictMode checks, including the one for
			// network access, for the calling thread only.
			if( AndroidAPIVersion >= 9 )
			  StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
			  .permitAll().build());
		}
		catch(Exception ex){}
		
		try
		{
			// Gives the calling thread a Looper. If the thread already has one, the exception this
			// throws is caught and ignored.
			Looper.prepare();
		}
		catch(Exception ex){}
	}
	
	// START ASYNCTASK - if it's api level >= 11 use executeOnExecutor on the thread pool
	// Returns false when the task could not be started (not a task, or already run).
	@SuppressWarnings("unchecked")
	public static boolean StartAsyncTask(Object task, Object[] params)
	{
		try
		{
			// From API 11 the thread pool executor is used, so tasks can run in parallel instead
			// of one at a time.
			if( AndroidAPIVersion >= 11 )
				((AsyncTask<Object, Void, Void>)task).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,params);
			else
				((AsyncTask<Object, Void, Void>)task).execute(params);
			return true;
		}
		catch(Exception ex){ return false; }
	}
}
