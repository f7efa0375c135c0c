/*
 * Base activity for the app's screens. On create it registers with ApplicationClass, goes
 * fullscreen when attached to or near a site, and restarts the session timer, which key and touch
 * events restart as well. Each setContentView variant then installs a swallow-all click listener
 * and wires the common menu and title from flags a subclass sets beforehand. onResume marks the
 * activity as current, refreshes menu, title and backlight, and finishes any non-login screen once
 * the user is logged out. Static kiosk mode hides the system bars on the last created activity and
 * polls every 100 ms to pull this task back to front.
 */
package com.solsavo.wsds.objects;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenLogin;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.CommonMenu;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.structures.User;
import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.CommandCapture;

public class ActivityClass extends Activity {
	/**
	 * Last created instance; the static kiosk methods act on its window and runnable, so while it
	 * is still null enableKioskMode only sets the flag and returns.
	 */
	private static ActivityClass thisStatic;
	public static boolean isKioskMode = false;
	/**
	 * Shared static handler, so disableKioskMode can remove the callback that enableKioskMode
	 * posted.
	 */
	private static final Handler kioskHandler = new Handler();
	
	/**
	 * These flags must be set before setContentView, because setActions reads them at that moment.
	 */
	public boolean isCommonMenuInCenter = false;
	public boolean hasCommonMenu = false;
	public boolean hasCommonTitle = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		thisStatic = this;

		if(ApplicationClass.isAttachedToSite() || ApplicationClass.isProximityToSite()){
			// Window features must be requested before content is added; this runs in onCreate
			// ahead of a subclass's setContentView.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		
		ApplicationClass.ActivityOpened(this);

		User.SessionTimerRestart();
	}
	
	@Override
	public void setContentView(View view){
		super.setContentView(view);
		setActions();
	}
	
	@Override
	public void setContentView(int layoutResID){
		super.setContentView(layoutResID);
		setActions();
	}
	
	@Override
    public void setContentView(View view, ViewGroup.LayoutParams params){
        super.setContentView(view, params);
        setActions();
    }

	@Override
	protected void onPause() {
		super.onPause();
		// Deregisters only when the activity is really finishing, not on an ordinary pause.
		if(isFinishing()){
			ApplicationClass.ActivityClosed(this);
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		
		//Set current activity on resume
		ApplicationClass.currentActivity = this;
		
		if(hasCommonMenu && !isCommonMenuInCenter){
			//Keep menu always in the same place, attached to the current activity
			CommonMenu.ImplementSideMenu(this);
		} else if(hasCommonMenu){
			//Adapt menu to the page shown
			CommonMenu.UpdateMenuItems((ViewGroup)findViewById(R.id.common_menu_base), this);
		}
		
		ActivityTitle.UpdateAttachedSite();

		ApplicationClass.ManageScreenBacklight();
		
		// The login screen is exempt, otherwise it would be closed while the user is still logged
		// out.
		if(!User.isLoggedIn() && !getClass().equals(ScreenLogin.class)){
			finish();
		}
	}
	
	//Capture Android buttons to deal with menu and other
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		User.SessionTimerRestart();
        boolean isConsumed = false;
        // The menu key is consumed even when there is no side menu to toggle.
        if (keyCode == KeyEvent.KEYCODE_MENU){
        	if(hasCommonMenu && !isCommonMenuInCenter){
        		CommonMenu.ToggleMenu();
        	}
        	isConsumed = true;
        }
        else if(keyCode == KeyEvent.KEYCODE_HOME){
            isConsumed = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && hasCommonMenu && !isCommonMenuInCenter && CommonMenu.isVisible()){
        	CommonMenu.ToggleMenu();
        	isConsumed = true;	
        }
        
        if(isConsumed){
        	return isConsumed;
        } else {
        	return super.onKeyUp(keyCode, event);
        }
        
    }

	@Override
    public boolean onTouchEvent(MotionEvent event) {
		User.SessionTimerRestart();
		return super.onTouchEvent(event);
    }
	
	//Post the window check through a handler to allow for other changes to take place
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {          
	    super.onWindowFocusChanged(hasFocus);
	    if(!hasFocus) {
	    	// Close the recents screen if it took the focus
	    	windowCloseHandler.postDelayed(windowCloserRunnable, 0);
	    }
	}
	
	//Handler and runnable for closing the recents screen
	private Handler windowCloseHandler = new Handler();
	private Runnable windowCloserRunnable = new Runnable() {
	    public void run() {
	        android.app.ActivityManager am = (android.app.ActivityManager)getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
			// Checks whether the top task's activity is the system recents screen; sending the
			// toggle intent then closes it.
			ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
			if(cn != null && cn.getClassName().equals("com.android.systemui.recent.RecentsActivity"))
	    		  toggleRecents();
	    }
	};
	
	//Toggle the recents screen
    private void toggleRecents() {
        @SuppressWarnings("deprecation")
		Intent closeRecents = new Intent("com.android.systemui.recent.action.TOGGLE_RECENTS");
        closeRecents.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ComponentName recents = new ComponentName("com.android.systemui", "com.android.systemui.recent.RecentsActivity");
        closeRecents.setComponent(recents);
        startActivity(closeRecents);
    }
    
    private void setActions(){
    	try{
			    // The empty listener makes the content root clickable, so taps that no child
			    // handles stop here.
			    getWindow().getDecorView().findViewById(android.R.id.content).setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						//Capture all onclick to avoid touching underlaying layouts
					}
			    });
			    
		    	if(hasCommonMenu){
		    		CommonMenu.setMenuAction(this);
		    		if(!isCommonMenuInCenter){
		    			CommonMenu.ImplementSideMenu(this);
		    		}
		    	}
		    	
		    	if(hasCommonTitle){
		    		ActivityTitle.ApplyLastCompanyData(this);
		    	}
    	} catch(Exception ex){
    		ErrorHandler.PrintError(ex);
    	}
    }
	
	@SuppressLint("InlinedApi")
	public static void enableKioskMode(){
		// The flag is set first so kioskRunnable keeps rescheduling itself, even if no activity
		// window is available yet.
		isKioskMode = true;

		View viewDecor;
		try{
			viewDecor = thisStatic.getWindow().getDecorView();
		} catch(Exception ex){	return;	}
		
		try{
			   // KitKat and later also request immersive mode; Jelly Bean uses the same flags
			   // without it; Ice Cream Sandwich only hides navigation; older versions change no
			   // bars, but polling still starts.
			   if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
		            // for new api versions.
		            viewDecor.setSystemUiVisibility(
							View.SYSTEM_UI_FLAG_LAYOUT_STABLE // 0x00000100
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 0x00000200
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 0x00000400: layout behind statusbar
							| View.SYSTEM_UI_FLAG_IMMERSIVE // 0x00000800
		                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide statusbar        0x00000004
					);
			    	if(thisStatic.getActionBar() != null)
			    		thisStatic.getActionBar().hide();
		        } 
		        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		        	viewDecor.setSystemUiVisibility(
		        			View.SYSTEM_UI_FLAG_LAYOUT_STABLE // 0x00000100
		        			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION // 0x00000200
		        			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN // 0x00000400: layout behind statusbar
		                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide statusbar        0x00000004
		            );
			    	if(thisStatic.getActionBar() != null)
			    		thisStatic.getActionBar().hide();
		        }
		        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
		        	viewDecor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
		        }
		        
		        
		        // Starts the polling loop that keeps this task in front.
		        kioskHandler.post(thisStatic.kioskRunnable);
			} catch(Exception ex){
				ErrorHandler.PrintError(ex);
			}
	}
	
	public static void disableKioskMode(){
		// A runnable already queued also stops, because it checks this flag before doing anything.
		isKioskMode = false;
		
		try{
			kioskHandler.removeCallbacks(thisStatic.kioskRunnable);
		} catch(Exception ex){
			ErrorHandler.PrintError(ex);
		}
		
		//Restore statusbar - navigation - actionbar
		try{
			// With root available, the system UI service is restarted through a root shell to
			// bring the bars back.
			if(RootTools.isRootAvailable()){
				RootTools.getShell(true).add(
						new CommandCapture(0, "am startservice -n com.android.systemui/.SystemUIService"));
			}
		} catch(Exception ex){
			ErrorHandler.PrintError(ex);
		}
	}
	
    private Runnable kioskRunnable = new Runnable() {
	    public void run() {
	    	// Returning here does not reschedule, which ends the loop.
	    	if(!isKioskMode) return;
	    	
	    	try{
		        android.app.ActivityManager am = (android.app.ActivityManager)ApplicationClass.context.getSystemService(Context.ACTIVITY_SERVICE);
				ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
				// When another package's activity is on top, this activity's task is moved back to
				// the front.
				if(cn != null && !cn.getPackageName().equals(getPackageName())){
					am.moveTaskToFront(getTaskId(), 0);
				}
	    	} catch(Exception ex){	ErrorHandler.PrintError(ex);	}
	    	
	    	//Code run again 10 times per second
			kioskHandler.postDelayed(this, 100);
	    }
	};
}
