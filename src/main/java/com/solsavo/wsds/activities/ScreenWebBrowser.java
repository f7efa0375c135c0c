/*
 * Shows the page named by the "url" intent extra in an HTML5WebView created inside the activity
 * layout. JavaScript and zoom are on, caching is off, and the cache, history and form data are
 * cleared before loading. Back first hides a custom view if one is shown, then steps back in page
 * history, and only then closes the screen.
 */
package com.solsavo.wsds.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.views.HTML5WebView;

public class ScreenWebBrowser extends ActivityClass {

	private String url;
	private HTML5WebView viewWeb;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        hasCommonMenu = true;
		hasCommonTitle = true;
        setContentView(R.layout.screen_webbrowser);
        
        //Intent values
        url = getIntent().getStringExtra("url");
        // Without a URL the screen closes before the web view is created.
        if(url==null) {finish();return;}
        findViewById(R.id.activity_title_attached_site).setVisibility(View.GONE);
        viewWeb = new HTML5WebView(this, (ViewGroup)findViewById(R.id.activity_layout));
        viewWeb.getSettings().setJavaScriptEnabled(true);
        viewWeb.getSettings().setSupportZoom(true);
        viewWeb.getSettings().setUseWideViewPort(false);
        viewWeb.getSettings().setBuiltInZoomControls(true);
        viewWeb.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        // With no-cache mode and the clearing calls below, each page load is fetched fresh, with
        // no earlier history or form entries.
        viewWeb.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A scale of 0 leaves the initial zoom to the web view's default.
        viewWeb.setInitialScale(0);
        viewWeb.clearCache(true);
        viewWeb.clearHistory();
        viewWeb.clearFormData();
        viewWeb.loadUrl(url);
    }
    
    @Override
    public void onBackPressed() {
        if (viewWeb.inCustomView()) {
            viewWeb.hideCustomView();
        } else if (viewWeb.canGoBack()) {
            viewWeb.goBack();
        } else {
            super.onBackPressed();
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The attached-site title element is hidden again on every resume, not only at creation.
    	findViewById(R.id.activity_title_attached_site).setVisibility(View.GONE);
    }
    
}
