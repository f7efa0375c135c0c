package com.solsavo.wsds;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.EditText;

import com.solsavo.wsds.activities.ScreenLogin;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.services.AlarmsService;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.structures.User;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Starts the app as a device would (an ANDROID_ID, a Wi-Fi address on 127.0.0.x so that a network
 * scan stays on this machine) with the app's static state as a fresh process has it. The stand-in
 * servers are started once per JVM by stubserver.StubServersListener.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected ApplicationClass app;

	@Before
	public void startApp() throws Exception {
		app = (ApplicationClass) RuntimeEnvironment.getApplication();
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.5"));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		User.username = User.password = User.sessionId = User.firstName = User.lastName = "";
		User.latitude = User.longtitude = User.status = User.companyId = User.companyName = User.menuoptions = User.unit = "";
		User.allowedSites.clear();
		User.type = 1;
		ApplicationClass.currentActivity = null;
		ApplicationClass.LoadedActivities.clear();
		ApplicationClass.WorkingSiteId = ApplicationClass.WorkingSiteName = ApplicationClass.WorkingSiteIp = ApplicationClass.WorkingSiteSites = ApplicationClass.WorkingSiteCompany = null;
		ApplicationClass.ProximitySiteId = ApplicationClass.ProximitySiteName = ApplicationClass.ProximitySiteIp = ApplicationClass.ProximitySiteSites = null;
		ApplicationClass.AttachedSiteId = ApplicationClass.AttachedSiteName = ApplicationClass.AttachedSiteIp = ApplicationClass.AttachedSiteSites = ApplicationClass.AttachedSiteCompany = null;
		ApplicationClass.WorkAloneEnabled = false;
		ActivityTitle.lastCompanyName = ActivityTitle.lastCompanyId = "";
		ActivityTitle.lastCompanyLogo = null;
		AlarmsService.alarms.clear();
		AlarmsService.ENABLED = true;
		ScreenLogin.allowAutoLogin = true;

		// The application was created before the device id was there; a device has one from the start.
		app.onCreate();
	}

	/** Runs what the main thread has been handed (replies, toasts, posts) until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out waiting");
	}

	/** The next activity the app started, opened as the system would open it. */
	protected Activity openNext() {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return open(next[0]);
	}

	protected static Activity open(Intent intent) {
		try {
			return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Logs in through the launcher screen and returns the screen it opens. */
	protected Activity login(String username, String password) {
		ScreenLogin screen = Robolectric.buildActivity(ScreenLogin.class).setup().get();
		((EditText) screen.findViewById(R.id.login_username)).setText(username);
		((EditText) screen.findViewById(R.id.login_password)).setText(password);
		screen.findViewById(R.id.login_button).performClick();
		Activity next = openNext();
		assertNotNull(next);
		return next;
	}
}
