/*
 * Checks General.UserLoggedIn on reply JSON. A logged-in head with an accepted agreement, or no
 * head at all, returns true and starts nothing. An unaccepted agreement returns false, starts the
 * EULA screen set to continue to ScreenMenu, and finishes the menu. A loggedin of -1 returns
 * false, starts login and logs the user out.
 */
package com.solsavo.wsds.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.activities.ScreenEULA;
import com.solsavo.wsds.activities.ScreenLogin;
import com.solsavo.wsds.activities.ScreenMenu;
import com.solsavo.wsds.structures.User;

import org.json.JSONObject;
import org.junit.Test;

public class GeneralTest extends AppTestBase {
	@Test
	public void aReplyCountsAsLoggedInOpensTheEulaOrLogsOut() throws Exception {
		// Logging in first gives a current screen that the EULA case can finish.
		Activity menu = login("admin", "admin123");
		assertTrue(General.UserLoggedIn(new JSONObject("{\"head\":{\"loggedin\":\"1\",\"agreementresponse\":\"1\"},\"data\":{}}")));
		assertTrue(General.UserLoggedIn(new JSONObject("{\"data\":{}}")));
		assertNull(shadowOf(app).getNextStartedActivity());

		assertFalse(General.UserLoggedIn(new JSONObject("{\"head\":{\"loggedin\":\"1\",\"agreementresponse\":\"0\"}}")));
		assertEquals(ScreenEULA.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals(ScreenMenu.class, ScreenEULA.AfterAcceptClass);
		assertTrue(menu.isFinishing());

		assertFalse(General.UserLoggedIn(new JSONObject("{\"head\":{\"loggedin\":\"-1\",\"agreementresponse\":\"1\"}}")));
		assertEquals(ScreenLogin.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertFalse(User.isLoggedIn());
	}
}
