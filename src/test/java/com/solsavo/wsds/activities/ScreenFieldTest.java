/*
 * Tests the field screen, which lists a field's runs as cards whose site rows carry a coloured
 * status. runs waits for the cards and siteRows picks a card's rows container; both are
 * package-visible static helpers for other tests. The first test reaches a field from the area
 * list, then checks the colour rules, a site summary and its map button. The second attaches the
 * device to a site and checks that only that site opens.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ApplicationClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreenFieldTest extends AppTestBase {
	/** The run cards of the field once they are shown. */
	static ViewGroup runs(Activity field) {
		ViewGroup scroll = field.findViewById(R.id.field_scroll);
		waitFor(() -> scroll.getChildCount() > 0 && ((ViewGroup) scroll.getChildAt(0)).getChildCount() > 0);
		return (ViewGroup) scroll.getChildAt(0);
	}

	static ViewGroup siteRows(ViewGroup runs, int run) {
		// A run card's child 1 is the container of its site rows; child 0 is its caption.
		return (ViewGroup) ((ViewGroup) runs.getChildAt(run)).getChildAt(1);
	}

	private static int colour(Drawable box) {
		// Casts to GradientDrawable and compares the default colour of its colour list, so status
		// boxes and reference drawables are compared the same way.
		return ((GradientDrawable) box).getColor().getDefaultColor();
	}

	@Test
	public void aFieldRowShowsRunsWithColouredSiteRowsASummaryAndTheMapButton() {
		login("admin", "admin123").findViewById(R.id.common_menu_arealist).performClick();
		ViewGroup areas = openNext().findViewById(R.id.area_scroll);
		waitFor(() -> areas.getChildCount() > 0 && ((ViewGroup) areas.getChildAt(0)).getChildCount() > 0);
		((ViewGroup) ((ViewGroup) ((ViewGroup) areas.getChildAt(0)).getChildAt(0)).getChildAt(1)).getChildAt(0).performClick();
		ViewGroup runs = runs(openNext());
		assertEquals(2, runs.getChildCount());
		assertEquals("Eagle Run A", ((TextView) runs.getChildAt(0).findViewById(R.id.list_item_caption_text)).getText().toString());
		assertEquals(3, siteRows(runs, 0).getChildCount());
		int red = colour(app.getDrawable(R.drawable.status_box_red)), green = colour(app.getDrawable(R.drawable.status_box_green)), yellow = colour(app.getDrawable(R.drawable.status_box_yellow));
		for (int run = 0; run < 2; run++)
			for (int i = 0; i < siteRows(runs, run).getChildCount(); i++) {
				TextView status = siteRows(runs, run).getChildAt(i).findViewById(R.id.list_item_row_status);
				String text = status.getText().toString();
				// "Alarm" must be red, "OK" green and any other status yellow. The status text is
				// the assertion message, so a failure names the status.
				assertEquals(text, text.equals("Alarm") ? red : text.equals("OK") ? green : yellow, colour(status.getBackground()));
			}
		assertEquals("No communication", ((TextView) siteRows(runs, 1).getChildAt(0).findViewById(R.id.list_item_row_status)).getText().toString());

		siteRows(runs, 0).getChildAt(1).performLongClick();
		// The summary dialog's custom view has its text at child 0 and the map button at child 1.
		ViewGroup dialog = (ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertTrue(((TextView) dialog.getChildAt(0)).getText().toString().startsWith("Summary: Eagle 2H"));
		dialog.getChildAt(1).performClick();
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals(ScreenOpenStreetMap.class.getName(), map.getComponent().getClassName());
		assertEquals("Eagle Run A", map.getStringExtra("run"));
		assertEquals("Eagle Field", map.getStringExtra("field"));
	}

	@Test
	public void aDeviceAttachedToASiteOpensOnlyThatSite() {
		login("admin", "admin123");
		// With the device attached to a site, the other sites' rows refuse to open.
		ApplicationClass.setAttachedSiteId("102");
		ApplicationClass.setAttachedSiteName("Eagle 2H");
		ViewGroup sites = siteRows(runs(open(new Intent(app, ScreenField.class).putExtra("area", "North Basin").putExtra("field", "Eagle Field"))), 0);

		sites.getChildAt(0).performClick();
		AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Attached device", shadowOf(refused).getTitle().toString());
		assertTrue(((TextView) shadowOf(refused).getView()).getText().toString().contains("Eagle 2H"));
		sites.getChildAt(0).performLongClick();
		assertEquals("Attached device", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// A long press on a refused site shows a new refusal dialog rather than the earlier one.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() != refused);
		// Neither the tap nor the long press started an activity.
		assertEquals(null, shadowOf(app).getNextStartedActivity());

		// The second row is the attached site itself, and it opens normally.
		sites.getChildAt(1).performClick();
		Activity site = openNext();
		assertEquals("Eagle 2H", ((TextView) site.findViewById(R.id.site_name_text)).getText().toString());
	}
}
