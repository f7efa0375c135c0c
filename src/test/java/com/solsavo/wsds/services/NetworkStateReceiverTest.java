package com.solsavo.wsds.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenProximityMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

public class NetworkStateReceiverTest extends AppTestBase {
	/** The site names the proximity menu's picker lists. */
	private static List<String> pickedSites() {
		ViewGroup rows = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++)
			names.add(((TextView) rows.getChildAt(i)).getText().toString());
		names.sort(null);
		return names;
	}

	@Test
	public void aScanFromTheMenuFindsTheSiteDevicesAndOpensTheProximityMenu() {
		Activity menu = login("admin", "admin123");
		menu.findViewById(R.id.common_menu_network_scan).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

		assertTrue(openNext() instanceof ScreenProximityMenu);
		assertEquals(List.of("Eagle 1H", "Falcon 1", "Hawk 1"), pickedSites());
		assertEquals("3 sites found", ShadowToast.getTextOfLatestToast());
	}
}
