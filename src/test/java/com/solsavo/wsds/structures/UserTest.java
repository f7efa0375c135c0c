/*
 * Saves a user name, password and two allowed sites, checks that the stored password is not the
 * plain text, then clears the fields so that app.onCreate must load them back from the "user"
 * preferences. isLoggedIn is false right after that load, true once type is 6 with the password
 * set, and false again when the password is emptied.
 */
package com.solsavo.wsds.structures;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.solsavo.wsds.AppTestBase;

import java.util.Arrays;

import org.junit.Test;

public class UserTest extends AppTestBase {
	@Test
	public void savedCredentialsAndSitesComeBackAtStartButOnlyAGuestIsLoggedInWithoutASession() {
		User.username = "guest";
		User.password = "guest 123";
		User.allowedSites.clear();
		User.allowedSites.addAll(Arrays.asList("101", "202"));
		User.SaveUserData(app);
		assertNotEquals("guest 123", app.getSharedPreferences("user", 0).getString("password", ""));

		User.username = User.password = "";
		User.allowedSites.clear();
		app.onCreate();
		assertEquals("guest", User.username);
		assertEquals("guest 123", User.password);
		assertEquals(Arrays.asList("101", "202"), User.allowedSites);
		assertFalse(User.isLoggedIn());
		User.type = 6;
		assertTrue(User.isLoggedIn());
		User.password = "";
		assertFalse(User.isLoggedIn());
	}
}
