/*
 * Tests the site calibration screen, which groups a site device's sensors under well buttons.
 * writeAndReadBack types a unique value into the tagged row, then submits and confirms. It then
 * keeps advancing the main looper by a second, pressing refresh and rereading the row until the
 * value shown matches. The first test reads through ProximitySiteIp, then changes that static
 * field, so a later refresh rebuilds the wells from another device's layout. The second test does
 * not set ProximitySiteIp and expects the same write and read round trip.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ApplicationClass;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreenSiteCalibrationTest extends AppTestBase {
	/** Enters a new value into the shown sensor row, submits it and waits until a refresh reads it back. */
	private static void writeAndReadBack(Activity screen, String rowTag) {
		// Rows are found by tag rather than by position, because each refresh rebuilds the list.
		View row = screen.findViewById(R.id.sitecalibration_list).findViewWithTag(rowTag);
		// A value from 0 to 99999 taken from nanoTime makes it unlikely that a match comes from an
		// earlier write.
		String value = String.valueOf(System.nanoTime() % 100000);
		((EditText) row.findViewById(R.id.list_item_row_edit)).setText(value);
		screen.findViewById(R.id.sitecalibration_submit).performClick();
		// Submitting shows a confirm dialog; only its positive button sends the value.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> {
			// Idling a second lets delayed work posted since the last pass run before refresh is
			// pressed again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			screen.findViewById(R.id.sitecalibration_refresh).performClick();
			View shown = screen.findViewById(R.id.sitecalibration_list).findViewWithTag(rowTag);
			// The row is looked up again on each pass, because the refresh replaced the row view
			// found earlier.
			return value.equals(((TextView) shown.findViewById(R.id.list_item_row_value)).getText().toString());
		});
	}

	@Test
	public void theSiteDevicesSensorsAreReadPerWellAndAnEnteredValueIsWrittenAndReadBack() {
		login("admin", "admin123");
		ApplicationClass.ProximitySiteIp = "127.0.0.60:80";
		Activity screen = open(new Intent(app, ScreenSiteCalibration.class).putExtra("siteId", "101").putExtra("siteName", "Eagle 1H"));
		ViewGroup tabs = screen.findViewById(R.id.sitecalibration_tabs);
		// Tabs are filled when the device read completes; child 0 of the tabs is the row of well
		// buttons.
		waitFor(() -> tabs.getChildCount() > 0);
		ViewGroup wells = (ViewGroup) tabs.getChildAt(0);
		// The first device gives three wells, with SITE first.
		assertEquals(3, wells.getChildCount());
		assertEquals("SITE", ((TextView) wells.getChildAt(0)).getText().toString());

		// Choosing the well at index 2 hides the site-wide fields, and its list holds the row
		// written below.
		wells.getChildAt(2).performClick();
		assertEquals(View.GONE, screen.findViewById(R.id.sitecalibration_site_fields).getVisibility());
		writeAndReadBack(screen, "1:LT-1:lvl");

		// Another device now answers for the site: its SITE well has one sensor, well 1 two, and there is no well 2.
		ApplicationClass.ProximitySiteIp = "127.0.0.61:80";
		// performClick returns true when a click listener ran, so each pass presses refresh and
		// then checks whether the well row now shows the other device's two wells.
		waitFor(() -> screen.findViewById(R.id.sitecalibration_refresh).performClick() && ((ViewGroup) tabs.getChildAt(0)).getChildCount() == 2);
		ViewGroup now = (ViewGroup) tabs.getChildAt(0);
		now.getChildAt(0).performClick();
		// The list's child 0 holds the sensor rows: one for the SITE well here.
		assertEquals(1, ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.sitecalibration_list)).getChildAt(0)).getChildCount());
		now.getChildAt(1).performClick();
		// Well 1 on this device has two sensor rows.
		assertEquals(2, ((ViewGroup) ((ViewGroup) screen.findViewById(R.id.sitecalibration_list)).getChildAt(0)).getChildCount());
	}

	@Test
	public void awayFromAnySiteTheValueIsWrittenToTheServerItIsReadFrom() {
		login("admin", "admin123");
		Activity screen = open(new Intent(app, ScreenSiteCalibration.class).putExtra("siteId", "201").putExtra("siteName", "Hawk 1"));
		ViewGroup tabs = screen.findViewById(R.id.sitecalibration_tabs);
		waitFor(() -> tabs.getChildCount() > 0);
		writeAndReadBack(screen, "0:TT-1:temp");
	}
}
