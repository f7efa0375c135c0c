package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.structures.User;

import org.junit.Test;

public class ScreenLoginTest extends AppTestBase {
	@Test
	public void goodLoginReachesTheMenuWithTheUsersRows() {
		Activity menu = login("admin", "admin123");
		assertTrue(menu instanceof ScreenMenu);
		assertEquals("#", User.menuoptions.substring(0, 1));
		assertEquals(android.view.View.VISIBLE, menu.findViewById(R.id.common_menu_arealist).getVisibility());
	}
}
