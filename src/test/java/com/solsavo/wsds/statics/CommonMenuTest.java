/*
 * Tests CommonMenu rows. Each user type logs in and sees its own subset of the eight rows in ROWS.
 * The home row on ScreenHome leads to ScreenMenu, which hides home. Logout asks for confirmation,
 * clears the saved username and auto-login, and returns to an empty login screen that does not log
 * in again. A second test checks that a menu options string enables rows by whole entries, in any
 * case.
 */
package com.solsavo.wsds.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenHome;
import com.solsavo.wsds.activities.ScreenLogin;
import com.solsavo.wsds.activities.ScreenMenu;
import com.solsavo.wsds.structures.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class CommonMenuTest extends AppTestBase {
	/**
	 * The order matches the characters of the strings given to assertRows.
	 */
	private static final int[] ROWS = { R.id.common_menu_arealist, R.id.common_menu_alerts_status, R.id.common_menu_pickup, R.id.common_menu_emergency,
		R.id.common_menu_do_work, R.id.common_menu_operating_manuals, R.id.common_menu_network_scan, R.id.common_menu_logout };

	/**
	 * shown has one character per ROWS entry, '1' visible and anything else gone; for example
	 * "00100101" shows only pickup, operating manuals and logout.
	 */
	private static void assertRows(String shown, View menu) {
		for (int i = 0; i < ROWS.length; i++)
			assertEquals("row " + i + " of " + shown, shown.charAt(i) == '1' ? View.VISIBLE : View.GONE, menu.findViewById(ROWS[i]).getVisibility());
	}

	@Test
	public void eachUserTypeSeesItsRowsAndHomeAndLogoutWithConfirmLeadBackToMenuAndLogin() {
		// Each entry is username, password and that user's expected row string.
		String[][] users = { { "admin", "admin123", "11111111" }, { "worker", "worker123", "00001101" }, { "driver", "driver123", "00100101" }, { "guest", "guest123", "00001001" } };
		for (String[] user : users) {
			ScreenLogin.allowAutoLogin = false; // the last user's saved credentials would log in first
			assertRows(user[2], login(user[0], user[1]).getWindow().getDecorView());
		}

		Activity home = open(new Intent(app, ScreenHome.class));
		home.findViewById(R.id.common_menu_home).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenMenu.class.getName(), next.getComponent().getClassName());
		Activity menu = open(next);
		assertEquals(View.GONE, menu.findViewById(R.id.common_menu_home).getVisibility());

		menu.findViewById(R.id.common_menu_logout).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.logout_message), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Activity login = openNext();
		assertTrue(login instanceof ScreenLogin);
		// Logout clears the stored username, so both the field and the "user" preference are
		// empty.
		assertEquals("", ((EditText) login.findViewById(R.id.login_username)).getText().toString());
		assertEquals("", app.getSharedPreferences("user", 0).getString("username", ""));
		assertFalse(User.isLoggedIn() || ScreenLogin.allowAutoLogin);
		waitFor(() -> true);
		// No further activity starts after the login screen, which shows auto-login stayed off.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void menuOptionsMatchWholeEntriesInAnyCase() {
		// A bare Activity gives InflateCommonMenu a context without any app screen around it.
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		User.type = 2;
		User.menuoptions = "#overview#Alarms list#PVR#Logout#";
		// "10000001" shows only the first and last rows, so just two of the four #-separated
		// entries enable a row.
		assertRows("10000001", CommonMenu.InflateCommonMenu(screen));
	}
}
