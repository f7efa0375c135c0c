/*
 * Tests the login screen. A good login opens the menu with rows that depend on the user, and empty
 * fields or a wrong password keep the screen open. Saved credentials log in by themselves. A user
 * who has not accepted the EULA declines, which exits the app, or accepts and reaches the menu.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.structures.User;

import java.security.Permission;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreenLoginTest extends AppTestBase {
	@Test
	public void goodLoginReachesTheMenuWithTheUsersRows() {
		Activity menu = login("supervisor", "super123");
		assertTrue(menu instanceof ScreenMenu);
		assertEquals(View.VISIBLE, menu.findViewById(R.id.common_menu_arealist).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.common_menu_operating_manuals).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.common_menu_pickup).getVisibility());
		assertEquals("Northwind Oil", ((android.widget.TextView) menu.findViewById(R.id.activity_title_company)).getText().toString());
	}

	@Test
	public void wrongPasswordOrEmptyFieldsAreRefusedAndTheScreenStays() {
		ScreenLogin screen = Robolectric.buildActivity(ScreenLogin.class).setup().get();
		screen.findViewById(R.id.login_button).performClick();
		assertEquals(screen.getString(R.string.login_empty_fields), ShadowToast.getTextOfLatestToast());

		((EditText) screen.findViewById(R.id.login_username)).setText("admin");
		((EditText) screen.findViewById(R.id.login_password)).setText("wrong");
		screen.findViewById(R.id.login_button).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains(screen.getString(R.string.login_failed)));
		assertNull(shadowOf(app).getNextStartedActivity());
		// The screen neither finishes nor leaves a user logged in after a refused login.
		assertFalse(screen.isFinishing() || User.isLoggedIn());
	}

	@Test
	public void savedCredentialsLogInByThemselves() {
		User.username = "supervisor";
		User.password = "super123";
		// The credentials are saved to storage and then cleared in memory; app.onCreate reloads
		// them as at a real start.
		User.SaveUserData(app);
		User.username = User.password = "";
		app.onCreate();

		Robolectric.buildActivity(ScreenLogin.class).setup();
		assertTrue(openNext() instanceof ScreenMenu);
		assertTrue(User.isLoggedIn());
	}

	@Test
	public void aUserWhoHasNotAcceptedTheEulaAcceptsItAndGoesOnOrDeclinesAndTheAppExits() {
		Activity eula = login("engineer", "engin123");
		assertTrue(eula instanceof ScreenEULA);
		assertEquals(ScreenMenu.class, ScreenEULA.AfterAcceptClass);

		final int[] exits = {0};
		// The SecurityManager turns System.exit into a counted SecurityException so the test
		// process survives. checkPermission is overridden to allow every other action.
		System.setSecurityManager(new SecurityManager() {
			@Override public void checkPermission(Permission permission) {}
			@Override public void checkExit(int status) { exits[0]++; throw new SecurityException("exit"); }
		});
		try {
			eula.findViewById(R.id.eula_decline).performClick();
		} finally {
			// Removed in finally so that later tests run without it.
			System.setSecurityManager(null);
		}
		assertEquals(1, exits[0]);

		ScreenLogin.allowAutoLogin = false; // the saved credentials would log in a second time
		eula = login("engineer", "engin123");
		eula.findViewById(R.id.eula_accept).performClick();
		assertTrue(openNext() instanceof ScreenMenu);
		// Logging in again now goes straight to the menu; waitFor repeats the login until it does.
		waitFor(() -> login("engineer", "engin123") instanceof ScreenMenu);
	}
}
