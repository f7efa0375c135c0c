/*
 * Checks two ActivityClass behaviours on a logged-in menu. Kiosk mode hides the fullscreen status
 * area and the action bar until it is turned off. While the device is attached to a site, an idle
 * menu logs the user out after five minutes, starts the login screen and finishes itself.
 */
package com.solsavo.wsds.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.activities.ScreenLogin;
import com.solsavo.wsds.structures.User;

import java.time.Duration;

import org.junit.Test;

public class ActivityClassTest extends AppTestBase {
	@Test
	public void kioskModeHidesTheBarsUntilDisabledAndFiveIdleMinutesWhileAttachedLogOut() {
		Activity menu = login("admin", "admin123");
		ActivityClass.enableKioskMode();
		assertTrue(ActivityClass.isKioskMode);
		// The mask keeps only the fullscreen bit, so other system UI flags that kiosk mode may set
		// do not affect the check.
		assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, menu.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
		assertFalse(menu.getActionBar().isShowing());
		ActivityClass.disableKioskMode();
		assertFalse(ActivityClass.isKioskMode);

		ApplicationClass.setAttachedSiteId("101");
		ApplicationClass.setAttachedSiteName("Eagle 1H");
		menu.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		// After four idle minutes no activity has started yet; one more minute reaches the
		// five-minute limit and starts the login screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(ScreenLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(User.isLoggedIn());
		assertTrue(menu.isFinishing());
	}
}
