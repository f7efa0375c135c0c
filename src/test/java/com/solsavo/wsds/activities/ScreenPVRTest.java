/*
 * Exercises the pickup screen opened from a site's proximity menu. It covers choosing among pad
 * sites, refusing a negative gauge reading, posting under a German locale, keeping a typed
 * quantity, and hiding the chooser when a site has none. pickupAt sets a GPS fix on the static
 * User fields before nearSite opens the menu. post fills both gauges, saves, confirms the dialog
 * and waits for the screen to finish. Each post uses a before reading with a nanoTime suffix, so
 * serverRecord can find exactly that pickup by its before value.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.structures.User;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreenPVRTest extends AppTestBase {
	/** Opens the pickup from the proximity menu of that site (the phone has a GPS fix). */
	private ScreenPVR pickupAt(String id, String name, String ip, String padSites) {
		// Coordinates are stored as strings on static User fields and must be in place before the
		// proximity menu's pickup button is pressed.
		User.latitude = "47.6";
		User.longtitude = "-103.2";
		nearSite(id, name, ip, padSites).findViewById(R.id.proximity_menu_pvr).performClick();
		// The cast fails at once if the menu started any screen other than ScreenPVR.
		return (ScreenPVR) openNext();
	}

	/** Enters the gauges, saves, confirms; the reading before identifies the post. */
	private static String post(ScreenPVR pvr, String before) {
		((EditText) pvr.findViewById(R.id.pickup_gaugeboard_before)).setText(before);
		((EditText) pvr.findViewById(R.id.pickup_gaugeboard_after)).setText("10");
		pvr.findViewById(R.id.pickup_save_button).performClick();
		// The save shows a confirm dialog, and only its positive button sends the pickup.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(pvr::isFinishing);
		// Parsing and reprinting normalizes the reading to how the record is matched: for example,
		// "20.4500" becomes "20.45".
		return String.valueOf(Double.parseDouble(before));
	}

	@Test
	public void aPickupAtASiteWithPadSitesRefusesABadGaugeAndPostsThePickedPadSite() throws Exception {
		// The pad-site string lists id and name pairs joined by #f# and separated by #d#; this
		// test then expects name Eagle 3H to post as id 103.
		ScreenPVR pvr = pickupAt("101", "Eagle 1H", "127.0.0.60:80", "102#f#Eagle 2H#d#103#f#Eagle 3H");
		TextView padSite = pvr.findViewById(R.id.pickup_site_spinner);
		// The chooser starts on the first pad site.
		assertEquals("Eagle 2H", padSite.getText().toString());
		padSite.performClick();
		// The chooser opens a dialog whose content holds a list; row 1 is the second pad site.
		ViewGroup rows = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		rows.getChildAt(1).performClick();
		assertEquals("Eagle 3H", padSite.getText().toString());

		((EditText) pvr.findViewById(R.id.pickup_gaugeboard_before)).setText("-1");
		// A negative before reading is refused with a toast, and the screen stays open for the
		// later post.
		pvr.findViewById(R.id.pickup_save_button).performClick();
		assertEquals(pvr.getString(R.string.pickup_no_valid_value), ShadowToast.getTextOfLatestToast());

		// nanoTime % 100000 adds up to five digits after the point, so this reading is unlikely to
		// match an earlier run's record.
		String before = post(pvr, "20." + System.nanoTime() % 100000);
		// The record holds the picked pad site's id, 103, not its shown name.
		assertEquals("103", serverRecord("pickups", "before", before).getString("padsite"));
	}

	@Test
	@Config(qualifiers = "de-rDE")
	public void onADeviceThatWritesDecimalCommasTheReadingsGiveAQuantityThatPosts() throws Exception {
		// Under the de-rDE qualifier the device writes decimal commas, while the test types
		// points; the post must still go through and carry a quantity.
		String before = post(pickupAt("301", "Falcon 1", "127.0.0.62:80", " "), "12." + System.nanoTime() % 100000);
		// The quantity must be before minus after; the 0.006 tolerance admits rounding to two
		// decimals, e.g. before 12.34567 posting about 2.35.
		assertEquals(Double.parseDouble(before) - 10, serverRecord("pickups", "before", before).getDouble("quantity"), 0.006);
	}

	@Test
	public void aQuantityTypedAfterTheReadingsIsConfirmedAndPostedAsTyped() throws Exception {
		ScreenPVR pvr = pickupAt("301", "Falcon 1", "127.0.0.62:80", " ");
		String before = "20." + System.nanoTime() % 100000;
		((EditText) pvr.findViewById(R.id.pickup_gaugeboard_before)).setText(before);
		((EditText) pvr.findViewById(R.id.pickup_gaugeboard_after)).setText("10");
		EditText quantity = pvr.findViewById(R.id.pickup_gaugeboard_quantity);
		// A hand-typed quantity must win over the gauge difference, which would be about 10.x
		// here.
		quantity.setText("9.5");
		pvr.findViewById(R.id.pickup_save_button).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog's view is a TextView that states the quantity it is about to post.
		assertTrue(((TextView) shadowOf(confirm).getView()).getText().toString().contains("9.5 m3"));
		assertEquals("9.5", quantity.getText().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(pvr::isFinishing);
		assertEquals("9.5", serverRecord("pickups", "before", String.valueOf(Double.parseDouble(before))).getString("quantity"));
	}

	@Test
	public void aSiteWithoutPadSitesHasNoChooserAndPostsNone() throws Exception {
		// A pad-site string of one space counts as no pad sites: the chooser is gone and the
		// record's padsite is empty.
		ScreenPVR pvr = pickupAt("301", "Falcon 1", "127.0.0.62:80", " ");
		assertEquals(View.GONE, pvr.findViewById(R.id.pickup_site_spinner).getVisibility());
		String before = post(pvr, "30." + System.nanoTime() % 100000);
		assertEquals("", serverRecord("pickups", "before", before).getString("padsite"));
	}
}
