/*
 * Opens the site-data browser from the menu with WorkingSiteIp set and checks that it loads that
 * IP as an http URL. Back must then step to the previous page while the WebView has history, and
 * close the screen once it does not. The WebView is taken as the last child of the activity
 * layout.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ApplicationClass;

import org.junit.Test;

public class ScreenWebBrowserTest extends AppTestBase {
	@Test
	public void theWorkingSitesPageOpensAndBackStepsThroughItsHistoryThenCloses() {
		ApplicationClass.WorkingSiteIp = "127.0.0.60:80";
		Activity menu = login("admin", "admin123");
		menu.findViewById(R.id.common_menu_view_site_data).performClick();
		Activity browser = openNext();
		ViewGroup layout = browser.findViewById(R.id.activity_layout);
		WebView web = (WebView) layout.getChildAt(layout.getChildCount() - 1);
		assertEquals("http://127.0.0.60:80", shadowOf(web).getLastLoadedUrl());

		// Two history entries make the first back press go back in the WebView instead of closing
		// the screen.
		shadowOf(web).pushEntryToHistory("http://127.0.0.60:80");
		shadowOf(web).pushEntryToHistory("http://127.0.0.60:80/page2");
		browser.onBackPressed();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertFalse(browser.isFinishing());
		// The second press closes the screen rather than going back again.
		browser.onBackPressed();
		assertTrue(browser.isFinishing());
	}
}
