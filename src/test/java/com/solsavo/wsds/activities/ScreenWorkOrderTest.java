/*
 * Covers the worker's work order screen, reached from home's manual site input. The tests cover
 * the work-alone countdown that raises an emergency box and sends an alert, dismissing that box,
 * picking and reporting a work order with a photo, and a confirm screen whose post gets no usable
 * reply. Time moves by idling the main looper in whole minutes. nextWorkLog waits for the worker's
 * next worklog record and checks that its id is one above the last, so each step must post exactly
 * one log. WorkAloneEnabled and the countdown are static ApplicationClass state, and tests that
 * leave the countdown running stop it at their end.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.structures.User;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreenWorkOrderTest extends AppTestBase {
	/** A worker's work order screen, from home's manual site input (home as the questionnaire opens it when no site is set). */
	private Activity openWorkOrder() {
		login("worker", "worker123");
		Activity home = open(new Intent(app, ScreenHome.class).putExtra("siteId", "").putExtra("siteName", "").putExtra("companyName", User.companyName));
		home.findViewById(R.id.home_manual_site_input).performClick();
		Activity order = openNext();
		assertTrue(order instanceof ScreenWorkOrder);
		return order;
	}

	/** Waits for the stand-in to record the worker's next work log post, the one post that follows last. */
	private static JSONObject nextWorkLog(JSONObject last) {
		// The one-element array lets the lambda store the record it found, so it can be returned
		// after the wait.
		JSONObject[] next = new JSONObject[1];
		// With no earlier record, any worklog by worker ends the wait; otherwise the id must have
		// changed.
		waitFor(() -> (next[0] = serverRecord("worklog", "by", "worker")) != null && (last == null || !next[0].optString("id").equals(last.optString("id"))));
		if (last != null)
			assertEquals(last.optInt("id") + 1, next[0].optInt("id"));
		return next[0];
	}

	private static void idle(int minutes) {
		// Advances the main looper's clock, running every delayed task due within the span, such
		// as countdown ticks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes));
	}

	@Test
	public void workAloneCountsDownToTheEmergencyBoxUntilStopped() {
		Activity order = openWorkOrder();
		TextView activated = order.findViewById(R.id.workorder_button_activated);
		JSONObject log = serverRecord("worklog", "by", "worker");
		activated.performClick();
		assertEquals(order.getString(R.string.workorder_activated), activated.getText().toString());
		// Activating work alone posts one worklog.
		log = nextWorkLog(log);

		// Ten minutes in, checking in resets the timer, shows a toast and posts a log.
		idle(10);
		order.findViewById(R.id.workorder_button_checking).performClick();
		assertEquals(order.getString(R.string.work_alone_timer_reset), ShadowToast.getTextOfLatestToast());
		log = nextWorkLog(log);
		// Twelve minutes after the reset no box is shown; two minutes later, at fourteen, the box
		// is up with under two minutes left.
		idle(12);
		assertNull(ShadowDialog.getLatestDialog());
		idle(2);
		Dialog box = ShadowDialog.getLatestDialog();
		TextView left = box.findViewById(R.id.emergency_time_left);
		// All non-digits are removed and the rest is read as seconds, so a text such as 1:35 would
		// read as 135.
		int seconds = Integer.parseInt(left.getText().toString().replaceAll("\\D", ""));
		assertTrue(box.isShowing() && seconds > 0 && seconds < 120);
		// Two more minutes, sixteen after the reset, use up the time: the text changes and a log
		// with alert 2 is posted.
		idle(2);
		assertEquals(order.getString(R.string.emergency_time_exhuasted), left.getText().toString());
		log = nextWorkLog(log);
		assertEquals("2", log.optString("alert"));

		// "Everything OK" closes the box and posts a log with an empty alert.
		box.findViewById(R.id.emergency_everything_ok).performClick();
		assertFalse(box.isShowing());
		assertEquals("", nextWorkLog(log).optString("alert"));
		// Pressing activated again asks for confirmation, and confirming turns work alone off.
		activated.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Sixteen minutes is past the fourteen at which the box appeared above, so a countdown
		// still running would have shown it again.
		idle(16);
		assertFalse(ApplicationClass.WorkAloneEnabled);
		assertEquals(order.getString(R.string.workorder_not_activated), activated.getText().toString());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aDismissedEmergencyBoxStaysClosedAndTheAlertIsStillSent() {
		Activity order = openWorkOrder();
		JSONObject log = serverRecord("worklog", "by", "worker");
		order.findViewById(R.id.workorder_button_activated).performClick();
		log = nextWorkLog(log);
		// Fourteen minutes after activation, with no check-in, the emergency box appears.
		idle(14);
		Dialog box = ShadowDialog.getLatestDialog();
		// Exit closes the box; a minute later no new dialog has replaced it, and the alert 2 log
		// is still posted.
		box.findViewById(R.id.emergency_exit).performClick();
		idle(1);
		assertSame(box, ShadowDialog.getLatestDialog());
		assertFalse(box.isShowing());
		assertEquals("2", nextWorkLog(log).optString("alert"));
		// Stops the static countdown so it does not carry into later tests.
		ApplicationClass.StopCountdownTimer();
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPickedWorkOrderIsReportedAndSentWithAPhoto() throws Exception {
		Activity order = openWorkOrder();
		order.findViewById(R.id.workorder_work_selector).performClick();
		// With no site name, the selector only shows a toast.
		waitFor(() -> order.getString(R.string.workorder_empty_site_name).equals(ShadowToast.getTextOfLatestToast()));
		((EditText) order.findViewById(R.id.site_name_edit)).setText("Eagle 1H");
		order.findViewById(R.id.workorder_work_selector).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.work_list_selection_list) != null);
		// The selection list's child 0 is one company's group: its child 0 is the company name and
		// child 1 is the first work order.
		ViewGroup company = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.work_list_selection_list)).getChildAt(0);
		assertEquals("Bluerock Services", ((TextView) company.getChildAt(0)).getText().toString());
		company.getChildAt(1).performClick();
		Activity report = openNext();
		assertTrue(report instanceof ScreenWorkOrderReport);
		// Picking a work order turns work alone on.
		assertTrue(ApplicationClass.WorkAloneEnabled);

		takePhoto(report);
		String operation = "Belt replaced " + System.nanoTime();
		((EditText) report.findViewById(R.id.workorder_operation)).setText(operation);
		report.findViewById(R.id.workorder_save_button).performClick();
		Activity confirm = openNext();
		// The confirm screen shows the one photo taken on the report screen.
		assertEquals(1, ((ViewGroup) confirm.findViewById(R.id.workorder_images_container)).getChildCount());
		confirm.findViewById(R.id.workorder_save_button).performClick();
		// The unique operation text identifies this run's work report.
		waitFor(() -> serverRecord("workreports", "operation", operation) != null);
		JSONObject sent = serverRecord("workreports", "operation", operation);
		assertEquals("1", sent.getString("woid"));
		assertEquals("Eagle 1H", sent.getString("sitename"));
		assertEquals(1, sent.getJSONArray("images").length());
		// After sending, the menu screen opens.
		assertTrue(openNext() instanceof ScreenMenu);
		ApplicationClass.StopCountdownTimer();
	}

	@Test
	public void aReportTheServerAnswersWithoutAResultLeavesTheConfirmScreenUsable() {
		login("worker", "worker123");
		Activity confirm = open(new Intent(app, ScreenWorkOrderConfirm.class).putExtra("siteName", "Eagle 1H").putExtra("operation", "Belt replaced").putExtra("images", ""));
		// The server no longer knows this session and password, and its reply holds no message or result.
		User.sessionId = User.password = "ended";
		// Saving with the ended session gets a reply with no message or result.
		confirm.findViewById(R.id.workorder_save_button).performClick();
		// The progress view no longer being visible shows the screen was handed back for use; the
		// network error dialog is then checked as the only feedback.
		waitFor(() -> confirm.findViewById(R.id.activity_progress).getVisibility() != View.VISIBLE);
		assertEquals(confirm.getString(R.string.network_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}
}
