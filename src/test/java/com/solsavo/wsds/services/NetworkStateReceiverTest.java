/*
 * Tests how NetworkStateReceiver scans for site devices. A scan started from the menu's network
 * row, or by joining a site Wi-Fi network, leads to the proximity menu, whose picker lists the
 * sites found. Joining another network starts no scan, and repeated joins scan at most once a
 * minute. The helpers fake the system's Wi-Fi broadcast, set the receiver's private static scan
 * fields by reflection, and detect a scan by its toast. networkScanListener is a static hook that
 * counts finished scans.
 */
package com.solsavo.wsds.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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

import java.lang.reflect.Field;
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
		// The picker is the latest alert dialog; its view holds one TextView per site.
		ViewGroup rows = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < rows.getChildCount(); i++)
			names.add(((TextView) rows.getChildAt(i)).getText().toString());
		// Sorting with null uses natural order, so the result does not depend on the order in
		// which devices answered.
		names.sort(null);
		return names;
	}

	/** The device joins the Wi-Fi network named ssid, as the system broadcasts it. */
	private void joinWifi(String ssid) {
		// The SSID is set before the broadcast so that the receiver reads the new name when it
		// handles it.
		shadowOf(((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setSSID(ssid);
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
		// Running the main looper delivers the broadcast to registered receivers.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Scanning allowed (as 3 s after start) and the last scan long ago (other tests scan too). */
	private static void scanningAllowedSince(long lastBroadcastTime) throws Exception {
		// Both fields are static, so Field.set is given a null instance.
		for (String name : new String[] { "allowScanning", "lastBroadcastTime" }) {
			Field field = NetworkStateReceiver.class.getDeclaredField(name);
			field.setAccessible(true);
			// Passing 0 makes the last scan as old as possible, so the one-minute limit cannot
			// block the first scan.
			field.set(null, name.equals("allowScanning") ? (Object) true : lastBroadcastTime);
		}
	}

	/** Whether a scan started since the last call. */
	private static boolean scanStarted() {
		// showedToast reports any toast with that text since the last reset; resetting makes each
		// call see only new scans.
		boolean started = ShadowToast.showedToast("Scanning the network...");
		ShadowToast.reset();
		return started;
	}

	@Test
	public void aScanFromTheMenuFindsTheSiteDevicesAndOpensTheProximityMenu() {
		Activity menu = login("admin", "admin123");
		menu.findViewById(R.id.common_menu_network_scan).performClick();
		// One second and a tenth of virtual time lets the scan finish and start the proximity
		// menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

		assertTrue(openNext() instanceof ScreenProximityMenu);
		assertEquals(List.of("Eagle 1H", "Falcon 1", "Hawk 1"), pickedSites());
	}

	@Test
	public void joiningASiteWifiScansWithANotificationThatOpensTheProximityMenu() throws Exception {
		login("admin", "admin123");
		// Scanning must be allowed before the join, or the broadcast would start nothing.
		scanningAllowedSince(0);
		int[] finished = { 0 };
		NetworkStateReceiver.networkScanListener = () -> finished[0]++;
		joinWifi("wsds_eagle");
		// Once one scan has finished, its notification has been posted.
		waitFor(() -> finished[0] == 1);

		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.network_state_receiver_wsds_connection_message), shadowOf(notification).getContentTitle());
		// getSavedIntent gives the intent inside the PendingIntent, which is opened directly in
		// place of a tap.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ScreenProximityMenu.class.getName(), opens.getComponent().getClassName());
		open(opens);
		assertEquals(List.of("Eagle 1H", "Falcon 1", "Hawk 1"), pickedSites());
	}

	@Test
	public void onlyASiteWifiStartsAScanAndOnlyOnceAMinute() throws Exception {
		scanningAllowedSince(0);
		int[] finished = { 0 };
		NetworkStateReceiver.networkScanListener = () -> finished[0]++;
		joinWifi("office");
		// "office" shows no scanning toast, so no scan began.
		assertFalse(scanStarted());

		joinWifi("wsds_hawk");
		assertTrue(scanStarted());
		// Waiting for the first scan to finish ensures the next join is refused by the time limit,
		// not by a scan still running.
		waitFor(() -> finished[0] == 1);
		// The join falls within a minute of the last scan, so no scan starts.
		joinWifi("wsds_hawk");
		assertFalse(scanStarted());

		// Setting the last scan 61000 ms back puts it just past the one-minute limit, so the next
		// join scans again.
		scanningAllowedSince(System.currentTimeMillis() - 61000);
		joinWifi("wsds_hawk");
		assertTrue(scanStarted());
		waitFor(() -> finished[0] == 2);
	}
}
