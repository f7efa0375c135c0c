/*
 * Base class for the app's Robolectric tests. Before each test it sets the device identity and
 * Wi-Fi address, puts the app's static state back to its starting values and creates the
 * application again. The helpers drive the app as a user would. waitFor lets background replies
 * land on the main thread; openNext and open turn started intents into live activities; login,
 * nearSite and takePhoto build on these, and serverRecord reads what the servers stored.
 */
package com.solsavo.wsds;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solsavo.wsds.activities.ScreenLogin;
import com.solsavo.wsds.activities.ScreenProximityMenu;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.services.AlarmsService;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.structures.User;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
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

		// The app keeps its state in static fields, which outlive a single test, so each one is
		// set back here before onCreate runs again.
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
		// With the User fields empty, ScreenLogin has nothing to log in with on its own, so tests
		// log in by tapping.
		ScreenLogin.allowAutoLogin = true;

		// The application was created before the device id was there; a device has one from the start.
		app.onCreate();
	}

	/** Runs what the main thread has been handed (replies, toasts, posts) until the condition holds. */
	protected static void waitFor(BooleanSupplier condition) {
		// Each round idles the main looper, then sleeps 20 ms so Downloader threads can finish.
		// After 20 seconds (about 1000 rounds) the test fails.
		long end = System.currentTimeMillis() + 20000;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
		} while (System.currentTimeMillis() < end);
		throw new AssertionError("timed out waiting");
	}

	/** The text of the TextView id inside view. */
	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The next activity the app started, opened as the system would open it. */
	protected Activity openNext() {
		Intent[] next = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so each call sees a newer start;
		// the array carries that intent out of the lambda.
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
		return open(next[0]);
	}

	protected static Activity open(Intent intent) {
		try {
			// setup() takes the activity through create, start, resume and visible, as a launch
			// would.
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
		// The tap posts on a background thread; openNext then waits until the reply has started
		// the next screen.
		screen.findViewById(R.id.login_button).performClick();
		Activity next = openNext();
		assertNotNull(next);
		return next;
	}

	/** Logs in as admin and opens the proximity menu as a network scan that found this one site does. */
	protected Activity nearSite(String id, String name, String ip, String padSites) {
		login("admin", "admin123");
		// Each site extra is a one-element array, matching the four arrays ScreenLogin passes on.
		return open(new Intent(app, ScreenProximityMenu.class).putExtra("siteIds", new String[] { id }).putExtra("siteNames", new String[] { name })
				.putExtra("siteIps", new String[] { ip }).putExtra("siteSites", new String[] { padSites }));
	}

	/** Taps the screen's add-photo button and hands it the camera's thumbnail. */
	protected static void takePhoto(Activity screen) {
		screen.findViewById(R.id.add_photo_add_button).performClick();
		// Answers the camera intent the button started with an 8-by-8 bitmap under "data", the
		// form of a camera thumbnail result.
		shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
	}

	/** The stand-in server's last stored record in list whose key has this value, or null. */
	protected static JSONObject serverRecord(String list, String key, String value) {
		try {
			// Store is loaded through the system class loader, where the servers run. The test's
			// own loader would give a separate Store with its own fields.
			Class<?> store = ClassLoader.getSystemClassLoader().loadClass("stubserver.Store");
			Field db = store.getDeclaredField("db");
			db.setAccessible(true);
			JSONArray records;
			// db is copied as text while the Store class's monitor is held, and parsed afterwards.
			synchronized (store) { records = new JSONObject(String.valueOf(db.get(null))).optJSONArray(list); }
			// The search runs from the end, so the newest matching record wins; a missing list
			// gives null.
			for (int i = records == null ? -1 : records.length() - 1; i >= 0; i--)
				if (records.getJSONObject(i).optString(key).equals(value))
					return records.getJSONObject(i);
			return null;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
