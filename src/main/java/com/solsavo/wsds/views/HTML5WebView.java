/*
 * Shows web pages and supports a page's full-screen view. The chrome client swaps views:
 * onShowCustomView moves the page's view into a holder and hides the web view, and hideCustomView,
 * called by the page or by the owner, reverses that and tells the page. customView and
 * customViewCallback are always set and cleared together, and inCustomView reports whether a
 * full-screen view is up.
 */
package com.solsavo.wsds.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A WebView that adds itself to the given container, together with a hidden holder in which a
 * page's full-screen view (an HTML5 video) is shown in place of the web view. Links open in this
 * view.
 */
public class HTML5WebView extends WebView
{
	private FrameLayout customViewContainer;
	private View customView;
	private WebChromeClient.CustomViewCallback customViewCallback;
	
	public HTML5WebView(Context context, ViewGroup container)
	{
		super(context);
		
		customViewContainer = new FrameLayout(context);
		customViewContainer.setVisibility(View.GONE);
		// The holder is added before the web view and both fill the container; since the holder
		// starts hidden, only one of them is visible at any time.
		container.addView(customViewContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		container.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		// The default WebViewClient loads every link in this view instead of a browser.
		setWebViewClient(new WebViewClient());
		setWebChromeClient(new WebChromeClient()
		{
			@Override
			public void onShowCustomView(View view, CustomViewCallback callback)
			{
				// A second full-screen request first closes the one already showing, so that page
				// is told before it is replaced.
				if(customView != null) hideCustomView();
				
				customView = view;
				customViewCallback = callback;
				customViewContainer.addView(view);
				customViewContainer.setVisibility(View.VISIBLE);
				HTML5WebView.this.setVisibility(View.GONE);
			}
			
			@Override
			public void onHideCustomView()
			{
				hideCustomView();
			}
		});
	}
	
	public boolean inCustomView()
	{
		return customView != null;
	}
	
	public void hideCustomView()
	{
		// Does nothing when no full-screen view is up, so the owner may call it at any time.
		if(customView == null) return;
		
		setVisibility(View.VISIBLE);
		customViewContainer.setVisibility(View.GONE);
		customViewContainer.removeView(customView);
		customView = null;
		// Until this call the page treats its view as still shown.
		customViewCallback.onCustomViewHidden();
	}
}
