/*
 * Checks that the home screen shows the working site only when a proximity site is set. It also
 * checks that manual site input opens the work-order screen for one user and ScreenPVR for
 * another.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ApplicationClass;

import org.junit.Test;

public class ScreenHomeTest extends AppTestBase {
	@Test
	public void homeShowsTheWorkingSiteAndManualInputOpensTheWorkOrderOrThePickup() {
		login("worker", "worker123");
		Activity home = open(new Intent(app, ScreenHome.class));
		assertEquals(View.GONE, home.findViewById(R.id.home_working_site).getVisibility());
		home.findViewById(R.id.home_manual_site_input).performClick();
		assertEquals(ScreenWorkOrder.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		ScreenLogin.allowAutoLogin = false; // the worker's saved credentials would log in first
		login("driver", "driver123");
		// Setting the proximity site before home opens makes the working-site line visible and
		// names the site.
		ApplicationClass.ProximitySiteId = "301";
		ApplicationClass.ProximitySiteName = "Falcon 1";
		home = open(new Intent(app, ScreenHome.class));
		assertEquals(View.VISIBLE, home.findViewById(R.id.home_working_site).getVisibility());
		assertTrue(((TextView) home.findViewById(R.id.home_working_site)).getText().toString().contains("Falcon 1"));
		home.findViewById(R.id.home_manual_site_input).performClick();
		assertEquals(ScreenPVR.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
