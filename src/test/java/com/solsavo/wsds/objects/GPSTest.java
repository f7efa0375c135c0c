/*
 * Checks that without a location fix, tapping pickup on a driver's menu shows the GPS progress
 * dialog and starts nothing. A simulated GPS fix then stores the latitude in User, closes the
 * dialog and starts ScreenPVR.
 */
package com.solsavo.wsds.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenPVR;
import com.solsavo.wsds.structures.User;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GPSTest extends AppTestBase {
	@Test
	public void withoutAPositionPickupWaitsBehindTheGpsDialogAndAFixOpensIt() {
		Activity menu = login("driver", "driver123");
		menu.findViewById(R.id.common_menu_pickup).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.gps_progress_message), shadowOf(dialog).getTitle().toString());
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.9);
		fix.setLongitude(-102.1);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// A one-element array lets the lambda keep the started intent, because a captured local
		// must be effectively final.
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals(ScreenPVR.class.getName(), next[0].getComponent().getClassName());
		// The latitude is stored as text, so it is compared with the string "31.9".
		assertEquals("31.9", User.latitude);
		assertFalse(dialog.isShowing());
	}
}
