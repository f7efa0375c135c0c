/*
 * Covers the proximity menu when one site is found and when several are. With one site, nearSite
 * opens the menu, and its labels must show the site, user and company. A worklog post for entering
 * that site's proximity must appear. Each action button must start its screen with the site's id
 * and name, and the site-data button must pass the site IP as an http URL. With several sites, the
 * menu first offers a picker, and the chosen entry is copied into the static ApplicationClass
 * working-site fields.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.structures.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreenProximityMenuTest extends AppTestBase {
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void oneSiteFoundShowsItsDetailsLogsTheVisitAndOpensItsSixActions() {
		// String.valueOf turns a missing record into "null", so the later comparison works even
		// when no earlier visit exists.
		String lastVisit = String.valueOf(serverRecord("worklog", "operation", "entered proximity of 201"));
		Activity menu = nearSite("201", "Hawk 1", "127.0.0.61:80", "202#f#Hawk 2");
		assertEquals("Site name: Hawk 1", text(menu, R.id.proximity_menu_sitename));
		assertEquals("Site IP: 127.0.0.61:80", text(menu, R.id.proximity_menu_siteip));
		assertEquals("User name: admin", text(menu, R.id.proximity_menu_username));
		assertEquals("Company: Northwind Oil", text(menu, R.id.proximity_menu_company));
		// The wait ends only when the latest proximity record differs from the one read before
		// opening, which shows this visit posted a new one.
		waitFor(() -> !String.valueOf(serverRecord("worklog", "operation", "entered proximity of 201")).equals(lastVisit));

		User.latitude = "47.712";
		User.longtitude = "-103.4012";
		// buttons and screens are parallel arrays, so the button at index i must start the screen
		// at index i; the five pairs and the site-data button make the six actions.
		int[] buttons = { R.id.proximity_menu_review, R.id.proximity_menu_pvr, R.id.proximity_menu_work_order, R.id.proximity_menu_generate_work_order, R.id.proximity_menu_leave_note };
		Class<?>[] screens = { ScreenSiteReview.class, ScreenPVR.class, ScreenPreJobHazard.class, ScreenGenerateWorkOrder.class, ScreenLeaveNote.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			// getNextStartedActivity removes the intent it returns, so each pass sees only the
			// intent from its own click.
			Intent next = shadowOf(app).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			assertEquals("201", next.getStringExtra("siteId"));
			assertEquals("Hawk 1", next.getStringExtra("siteName"));
		}
		menu.findViewById(R.id.proximity_menu_view_site_data).performClick();
		assertEquals("http://127.0.0.61:80", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
	}

	@Test
	public void severalSitesFoundAreOfferedAndThePickedOneBecomesTheSite() {
		login("admin", "admin123");
		// The four arrays are parallel by index; the second site has an empty pad-site string.
		Activity menu = open(new Intent(app, ScreenProximityMenu.class).putExtra("siteIds", new String[] { "101", "301" }).putExtra("siteNames", new String[] { "Eagle 1H", "Falcon 1" })
				.putExtra("siteIps", new String[] { "127.0.0.60:80", "127.0.0.62:80" }).putExtra("siteSites", new String[] { "102#f#Eagle 2H", "" }));
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// The picker's view is the list of sites; row 0 is Eagle 1H and row 1 is Falcon 1.
		ViewGroup rows = (ViewGroup) shadowOf(picker).getView();
		assertEquals("Eagle 1H", ((TextView) rows.getChildAt(0)).getText().toString());
		rows.getChildAt(1).performClick();

		// Picking a row closes the picker.
		assertFalse(picker.isShowing());
		assertEquals("Site name: Falcon 1", text(menu, R.id.proximity_menu_sitename));
		assertEquals("Site IP: 127.0.0.62:80", text(menu, R.id.proximity_menu_siteip));
		assertEquals("301", ApplicationClass.WorkingSiteId);
		assertEquals("127.0.0.62:80", ApplicationClass.WorkingSiteIp);
		// The working-site fields take the picked entry's values, including its empty pad sites.
		assertEquals("", ApplicationClass.WorkingSiteSites);
	}
}
