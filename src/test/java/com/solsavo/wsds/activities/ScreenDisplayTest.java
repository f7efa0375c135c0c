/*
 * Tests the display screen, which shows one measured value of a site as a line graph, and the
 * full-graph screen opened from it. openDisplay logs in if needed, opens the site screen directly
 * by intent, taps a display row and waits until the graph container's first child is a
 * LineGraphView. Because graph returns null for anything else, waits can detect a redraw by
 * comparing object identity. setFromDate fills the latest date dialog and returns the date in the
 * dd-MM-yyyy form that the screens pass on. The tests cover the date range and an added series,
 * the range offered for a display opened by field, set-point changes, and the full graph's own
 * range.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.jjoe64.graphview.LineGraphView;
import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.structures.User;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreenDisplayTest extends AppTestBase {
	/** Logs in, opens the site's screen as its field row would, taps a display row and waits for the graph. */
	private Activity openDisplay(String siteId, int row) {
		// Login is skipped when a test calls this a second time, as the set-point test does.
		if (!User.isLoggedIn()) login("admin", "admin123");
		ViewGroup scroll = open(new Intent(app, ScreenSite.class).putExtra("siteId", siteId).putExtra("siteName", "Site " + siteId)).findViewById(R.id.site_scroll);
		// The row count must exceed the row index, so that getChildAt(row) below exists.
		waitFor(() -> scroll.getChildCount() > 0 && ((ViewGroup) scroll.getChildAt(0)).getChildCount() > row);
		((ViewGroup) scroll.getChildAt(0)).getChildAt(row).performClick();
		Activity display = openNext();
		waitFor(() -> graph(display) != null);
		return display;
	}

	private static View graph(Activity screen) {
		View first = ((ViewGroup) screen.findViewById(R.id.display_graph_container)).getChildAt(0);
		// Anything else at index 0 counts as no graph yet.
		return first instanceof LineGraphView ? first : null;
	}

	/** Sets the from date of the latest date dialog some days back and confirms it; returns that date as dd-MM-yyyy. */
	private static String setFromDate(int daysBack) {
		Calendar day = Calendar.getInstance();
		// Calendar.add rolls the month and year over. For example, 2 days back from the 1st lands
		// in the previous month.
		day.add(Calendar.DAY_OF_MONTH, -daysBack);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.datepicker_from_picker)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// This is the same format the screens put in "from_date" and that the picker assertions
		// rebuild.
		return new SimpleDateFormat("dd-MM-yyyy").format(day.getTime());
	}

	@Test
	public void aDisplayShowsTheGraphOfAChosenDateRangeWithAnAdditionalDisplay() throws Exception {
		Activity display = openDisplay("101", 1);
		assertEquals("Casing pressure", ((TextView) display.findViewById(R.id.display_name)).getText().toString());

		View before = graph(display);
		display.findViewById(R.id.display_set_time_range).performClick();
		String from = setFromDate(2);
		// A new graph object, not merely a non-null one, shows that the screen redrew for the new
		// range.
		waitFor(() -> graph(display) != null && graph(display) != before);

		View previous = graph(display);
		display.findViewById(R.id.display_additional_displays).performClick();
		ViewGroup box = (ViewGroup) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
		// The first checkbox of the additional-displays dialog sits at child 0, then 0, then 1,
		// then 0 of the dialog's box, so this path follows that layout.
		CheckBox level = (CheckBox) ((ViewGroup) ((ViewGroup) ((ViewGroup) box.getChildAt(0)).getChildAt(0)).getChildAt(1)).getChildAt(0);
		assertEquals("Oil tank level", level.getText().toString());
		level.setChecked(true);
		// The box's child 1 confirms the choice.
		box.getChildAt(1).performClick();
		waitFor(() -> graph(display) != null && graph(display) != previous);

		((ViewGroup) display.findViewById(R.id.display_graph_container)).getChildAt(1).performClick();
		// Clicking the container's second child starts the full graph. Its intent carries the
		// range and the series as JSON.
		Intent full = shadowOf(app).getNextStartedActivity();
		assertEquals(from, full.getStringExtra("from_date"));
		JSONArray series = new JSONObject(full.getStringExtra("data")).getJSONArray("dataobj");
		// There are two series: the display's own and the added "lvl".
		assertEquals(2, series.length());
		assertEquals("lvl", series.getJSONObject(1).getString("field"));
		// The readings go 48 hours back: all 49 lie in a range that starts two days ago.
		assertEquals(49, series.getJSONObject(0).getJSONArray("data").length());
	}

	@Test
	public void aDisplayOpenedByItsFieldAsAnAlarmRowOpensItOffersTheDateRangeOfItsGraph() {
		login("admin", "admin123");
		Activity display = open(new Intent(app, ScreenDisplay.class).putExtra("siteId", "101").putExtra("siteName", "Eagle 1H").putExtra("displayField", "cp"));
		waitFor(() -> graph(display) != null);
		display.findViewById(R.id.display_set_time_range).performClick();
		DatePicker to = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.datepicker_to_picker);
		// The "to" picker defaults to today. DatePicker months are zero-based, hence the +1.
		assertEquals(new SimpleDateFormat("dd-MM-yyyy").format(Calendar.getInstance().getTime()), String.format("%02d-%02d-%04d", to.getDayOfMonth(), to.getMonth() + 1, to.getYear()));
	}

	@Test
	public void aSetPointChangeIsRefusedWithoutNewValueOrDeadbandAndShowsNextTime() {
		Activity display = openDisplay("102", 0);
		// "Active" chosen in a dialog that is then cancelled does not carry over to the next one.
		display.findViewById(R.id.display_ual1).performClick();
		Dialog cancelled = ShadowAlertDialog.getLatestAlertDialog();
		cancelled.findViewById(R.id.change_alarm_point_state).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		cancelled.findViewById(R.id.change_alarm_point_cancel).performClick();
		display.findViewById(R.id.display_ual1).performClick();
		Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The new dialog shows the state as disabled again.
		assertEquals(display.getString(R.string.change_alarm_state_disabled), ((TextView) dialog.findViewById(R.id.change_alarm_point_state)).getText().toString());
		View confirm = dialog.findViewById(R.id.change_alarm_point_confirm);
		confirm.performClick();
		assertEquals(display.getString(R.string.change_alarm_fill_new_value), ShadowToast.getTextOfLatestToast());

		// This gives a value from 150 to 1149 that changes between runs, so the final check cannot
		// pass on a value saved by an earlier run.
		String value = String.valueOf(150 + System.currentTimeMillis() % 1000);
		((EditText) dialog.findViewById(R.id.change_alarm_point_new_value_edit)).setText(value);
		((EditText) dialog.findViewById(R.id.change_alarm_point_deadband_edit)).setText("");
		confirm.performClick();
		assertEquals(display.getString(R.string.change_alarm_fill_deadband), ShadowToast.getTextOfLatestToast());

		((EditText) dialog.findViewById(R.id.change_alarm_point_deadband_edit)).setText("3");
		confirm.performClick();
		// The toast ends with "(disabled)" because the cancelled dialog's "Active" choice did not
		// carry over.
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(" set to " + value + " (disabled)"));

		// A freshly opened display reads the stored value back.
		display = openDisplay("102", 0);
		assertTrue(((TextView) display.findViewById(R.id.display_ual1)).getText().toString().endsWith(": " + value));
	}

	@Test
	public void theFullGraphOpensFromTheDisplayGraphAndTakesItsOwnDateRange() {
		Activity display = openDisplay("101", 0);
		((ViewGroup) display.findViewById(R.id.display_graph_container)).getChildAt(1).performClick();
		Activity full = openNext();
		// Idles two seconds so the full screen can draw its first graph before it is captured.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		View first = graph(full);
		assertTrue(first != null);

		// Menu item 1 opens the full screen's date range dialog.
		shadowOf(full).clickMenuItem(1);
		String from = setFromDate(3);
		waitFor(() -> graph(full) != null && graph(full) != first);

		shadowOf(full).clickMenuItem(1);
		DatePicker picker = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.datepicker_from_picker);
		// Reopening the dialog shows the chosen from date, so the full screen keeps a range of its
		// own.
		assertEquals(from, String.format("%02d-%02d-%04d", picker.getDayOfMonth(), picker.getMonth() + 1, picker.getYear()));
	}
}
