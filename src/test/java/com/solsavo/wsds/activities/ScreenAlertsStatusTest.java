/*
 * Exercises the alarm polling service and the alerts status screen for a logged-in session. Each
 * test logs in, builds the service and runs one poll through loginAndPoll. poll clears the
 * "alarms" preferences first, so waitFor can treat the return of the "alarms" key as the end of
 * the poll. rows reads the alerts list by walking the cards of the scroll list and skipping each
 * card's title. The tests check the notifications, acknowledgement from the list and from the
 * display screen, and that a repeated poll adds nothing.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.services.AlarmsService;
import com.solsavo.wsds.structures.AlarmRow;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreenAlertsStatusTest extends AppTestBase {
	/**
	 * The menu activity returned by login. openAlerts clicks its alerts row, so loginAndPoll must
	 * run before openAlerts.
	 */
	private Activity menu;
	private ServiceController<AlarmsService> service;

	/** Logs in and runs one poll of the alarms service, as the system runs a started service. */
	private void loginAndPoll() {
		menu = login("admin", "admin123");
		// Only create() is called here. Every later poll issues its own startCommand on this same
		// service instance.
		service = Robolectric.buildService(AlarmsService.class).create();
		poll();
	}

	/** One start command; the poll has ended when it saves the alarms. */
	private void poll() {
		// Clearing must come first: otherwise the key left by an earlier poll would satisfy the
		// wait at once.
		app.getSharedPreferences("alarms", Context.MODE_PRIVATE).edit().clear().commit();
		service.startCommand(0, 1);
		waitFor(() -> app.getSharedPreferences("alarms", Context.MODE_PRIVATE).contains("alarms"));
	}

	/** The alarm rows of the alerts list, card after card. */
	private static List<View> rows(Activity alerts) {
		List<View> rows = new ArrayList<>();
		// The scroll list's single child holds the cards, and each card's child 0 is its title, so
		// the inner loop starts at 1. For two cards with 3 and 2 children, the result has 2 + 1 =
		// 3 rows.
		ViewGroup cards = (ViewGroup) ((ViewGroup) alerts.findViewById(R.id.alertsstatus_scroll_list)).getChildAt(0);
		for (int c = 0; c < cards.getChildCount(); c++)
			for (int r = 1; r < ((ViewGroup) cards.getChildAt(c)).getChildCount(); r++)
				rows.add(((ViewGroup) cards.getChildAt(c)).getChildAt(r));
		return rows;
	}

	private Activity openAlerts() {
		menu.findViewById(R.id.common_menu_alerts_status).performClick();
		Activity alerts = openNext();
		// The list fills asynchronously, so the wait is for its first card.
		waitFor(() -> ((ViewGroup) alerts.findViewById(R.id.alertsstatus_scroll_list)).getChildCount() > 0);
		return alerts;
	}

	@Test
	public void theServicePollsNotifiesAndTheAlertsListShowsTheAlarmsUntilPollingIsSwitchedOff() {
		loginAndPoll();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> posted = shadowOf(notifications).getAllNotifications();
		// One poll of four alarms gives four notifications.
		assertEquals(4, posted.size());
		boolean newest = false;
		// The |= keeps the flag true once any notification carries the title, whatever the posting
		// order.
		for (Notification one : posted) newest |= shadowOf(one).getContentTitle().toString().equals("Oil tank level high");
		assertTrue(newest);

		Activity alerts = openAlerts();
		assertEquals(4, rows(alerts).size());
		assertEquals("Oil tank level high", text(rows(alerts).get(0), R.id.list_item_row_text));
		// The card holding the newest alarm is titled with its site, Falcon 2, not its field.
		assertEquals("Falcon 2", ((TextView) ((ViewGroup) rows(alerts).get(0).getParent()).getChildAt(0)).getText().toString());
		// Opening the alerts list has removed the posted notifications.
		assertEquals(0, shadowOf(notifications).size());

		// performLongClick returns true only when a long-click handler consumed the press. Here
		// that handler switches polling off and shows the toast checked below.
		assertTrue(menu.findViewById(R.id.common_menu_alerts_status).performLongClick());
		assertFalse(AlarmsService.ENABLED);
		assertEquals(app.getString(R.string.alarm_service_disabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anAlarmIsAcknowledgedFromTheAlertsListAndFromItsDisplay() {
		loginAndPoll();
		List<View> unacked = new ArrayList<>();
		for (View row : rows(openAlerts()))
			if (text(row, R.id.list_item_row_ack).equals(app.getString(R.string.alertsstatus_ack))) unacked.add(row);

		// The first row still showing the unacknowledged label is acknowledged from the list; the
		// test needs at least two such rows.
		unacked.get(0).findViewById(R.id.list_item_row_ack).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The same row view is watched, so the list updates the row in place rather than
		// rebuilding it.
		waitFor(() -> text(unacked.get(0), R.id.list_item_row_ack).equals(app.getString(R.string.alertsstatus_acked)));

		unacked.get(1).performClick();
		Activity display = openNext();
		waitFor(() -> text(display.findViewById(android.R.id.content), R.id.display_name).length() > 0);
		// Reset so that the wait below cannot match a toast shown before the display's
		// acknowledgement.
		ShadowToast.reset();
		display.findViewById(R.id.display_awk).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// String.valueOf turns a missing toast text into "null", so the wait does not throw before
		// any toast appears.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("1 alarm acknowledged"));

		unacked.get(1).performClick();
		Activity again = openNext();
		waitFor(() -> text(again.findViewById(android.R.id.content), R.id.display_name).length() > 0);
		// Reopening the acknowledged alarm's display shows its acknowledge button disabled.
		assertFalse(again.findViewById(R.id.display_awk).isEnabled());
	}

	@Test
	public void aPollAsksOnlyForAlarmsNewerThanTheNewestItHolds() {
		loginAndPoll();
		// A newer alarm that arrived after the others sits at the end of the list, where the service appends it.
		AlarmRow newest = AlarmsService.alarms.remove(0);
		AlarmsService.alarms.add(newest);
		poll();
		// The size stays at 4, so the second poll appended nothing, even though the newest row now
		// sits at the end.
		assertEquals(4, AlarmsService.alarms.size());
	}
}
