/*
 * Shows the licence in a WebView and asks the user to accept or decline it. The remote page is
 * tried first, and when it finishes loading its HTML is passed through the HtmlViewer script
 * bridge and saved as the offline copy. If loading fails, or has not finished within 5 seconds,
 * the saved copy is shown instead, or the bundled asset if no copy exists. Accepting records the
 * version in preferences, posts it to the server and opens AfterAcceptClass with the incoming site
 * extras. The pageLoaded flag is shared by the WebView callbacks, the timer and LoadLocalPage.
 */
package com.solsavo.wsds.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;
import com.solsavo.wsds.structures.User;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ScreenEULA extends ActivityClass {

	/**
	 * Must be set before the user accepts, because AcceptClicked builds its Intent from this
	 * class.
	 */
	public static Class<? extends Activity> AfterAcceptClass = null;
	/**
	 * onPageFinished compares this with the remote address, so only the remote page is saved and a
	 * local fallback never overwrites the stored copy.
	 */
	private String activeURL;
	/**
	 * Set by onPageFinished or LoadLocalPage, and read by the timer task to decide whether a
	 * fallback is still needed.
	 */
	private boolean pageLoaded = false;
	/**
	 * Kept in a field so onDestroy can cancel the pending fallback task.
	 */
	private Timer timer;
	
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_eula);
		ManageViews();
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	private void ManageViews(){
		
		try{
			
			pageLoaded = false;
			
			WebView webview = (WebView) findViewById(R.id.eula_web);
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setSupportZoom(true);
			webview.getSettings().setLoadWithOverviewMode(true);
			webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
			webview.setScrollbarFadingEnabled(false);
			webview.getSettings().setUseWideViewPort(false);
			
			webview.getSettings().setJavaScriptEnabled(true);
			webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
			
			// Registered before the first load so the injected script can reach ViewSource.
			// LoadLocalPage removes it again before showing a file page.
			webview.addJavascriptInterface(new CustomJavaScriptInterface(), "HtmlViewer");
			
			webview.setWebViewClient(new WebViewClient(){
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl){
					super.onReceivedError(view, errorCode, description, failingUrl);
					// Any load error switches to the local copy. Because activeURL then holds a
					// file URL, the onPageFinished that follows does not save the page again.
					LoadLocalPage();
				}
				@Override
				public void onPageFinished(WebView view, String url){
					super.onPageFinished(view, url);
					// Hand the remote page's HTML to the JS interface so it is kept as the offline copy
					if(activeURL.equals("https://portal.example/eula_android.htm"))
						view.loadUrl("javascript:window.HtmlViewer.ViewSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
					try{
						General.ShowHideProgress(ScreenEULA.this, false);
					}
					catch(Exception ex){
						ErrorHandler.PrintError(ex);
					}
					// Also set for local pages, which stops the timer from reloading them.
					pageLoaded = true;
				}
			});
			
			// Assigned before loadUrl because onPageFinished reads it.
			activeURL = "https://portal.example/eula_android.htm";
			webview.loadUrl(activeURL);
			
			findViewById(R.id.eula_decline).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					General.visualizeClickEvent(v);
					ApplicationClass.ExitApplication();
				}
			});
			
			findViewById(R.id.eula_accept).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					General.visualizeClickEvent(v);
					AcceptClicked();
				}
			});
			
			// The timer thread only hands the fallback to the UI thread, which owns the WebView.
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run(){
					runOnUiThread(new Runnable() {
						@Override
						public void run(){
							if(!pageLoaded)
								LoadLocalPage();
						}
					});
				}
			}, 5000);

		}
		catch(Exception ex){
			Log.e("EULA.ManageViews", ex.toString() + " " + General.NullToEmpty(ex.getMessage()));
		}
	}
	private void LoadLocalPage(){
		try{
			// File.length() returns 0 for a missing file, so both a missing and an empty saved
			// copy fall back to the bundled asset.
			File extEULA = new File(LocalFiles.EXTERNAL_EULA);
			if(extEULA.length() > 0)
				activeURL = "file:///" + extEULA.getAbsolutePath();
			else
				activeURL = "file:///android_asset/eula.htm";
			WebView webview = (WebView) findViewById(R.id.eula_web);
			webview.removeJavascriptInterface("HtmlViewer");
			webview.loadUrl(activeURL);
			// Set at once, so the timer task sees the page as handled even before the file page
			// finishes.
			pageLoaded = true;
		}
		catch(Exception ex){
			ErrorHandler.PrintError(ex);
		}
	}
	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Cancelling stops the queued task from posting to the UI thread of an activity that has
		// been destroyed.
		if(timer != null)
			timer.cancel();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	/**
	 * Has the same effect as the decline listener set in ManageViews.
	 */
	public void ClickDecline(View v){
		ApplicationClass.ExitApplication();
	}
	
	public void AcceptClicked(){
		
		// The key joins "eula_" with the version, so version 3 stores "eula_3" = true. commit()
		// writes synchronously before the screen is left.
		getSharedPreferences("user", MODE_PRIVATE).edit().putBoolean("eula_" + String.valueOf(ApplicationClass.EULAVersion), true).commit();
		
		List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
		nameValuePairs.add(new BasicNameValuePair("eulaacceptedversion", String.valueOf(ApplicationClass.EULAVersion)));
		nameValuePairs.add(new BasicNameValuePair("username", User.username));
		nameValuePairs.add(new BasicNameValuePair("password", User.password));
		new Downloader().SendDataToServerWithoutResponse("https://portal.example/login.php", nameValuePairs);
		try{
			General.ShowHideProgress(this, true);
		}
		catch(Exception ex){}
		
		// The same list is extended after the first send, so the second request carries the
		// default parameters, version and credentials plus agreementresponse.
		nameValuePairs.add(new BasicNameValuePair("agreementresponse", "1"));
		new Downloader().SendDataToServerWithoutResponse("https://portal.example/agreementreponse.php", nameValuePairs);
		
		try{
			Intent newScreen = new Intent(ApplicationClass.context, AfterAcceptClass);
			// Only the site arrays that are present are copied, so the next screen gets the same
			// site lists this one received.
			if(getIntent() != null){
				if(getIntent().getStringArrayExtra("siteIds") != null)
					newScreen.putExtra("siteIds", getIntent().getStringArrayExtra("siteIds"));
				if(getIntent().getStringArrayExtra("siteIps") != null)
					newScreen.putExtra("siteIps", getIntent().getStringArrayExtra("siteIps"));
				if(getIntent().getStringArrayExtra("siteNames") != null)
					newScreen.putExtra("siteNames", getIntent().getStringArrayExtra("siteNames"));
				if(getIntent().getStringArrayExtra("siteSites") != null)
					newScreen.putExtra("siteSites", getIntent().getStringArrayExtra("siteSites"));
			}
			General.StartActivityWithTransition(this, newScreen);
			// Finishing removes the EULA from the back stack once the next screen has started.
			finish();
		}
		catch(Exception ex){
			ErrorHandler.PrintError(ex);
		}
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The back key is consumed, so the screen can only be left through accept or decline.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	return true;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }
	
	private class CustomJavaScriptInterface{
		// Stores the page source as the local EULA copy used when the server is unreachable
		public void ViewSource(String html){
			// Overwrites the stored copy each time the remote page finishes loading.
			LocalFiles.WriteToFile(new File(LocalFiles.EXTERNAL_EULA), html);
		}
	}
}
