/*
 * Drives the area overview from the menu. It checks two area cards, the field rows of the first
 * card and its caption graph, then the summary dialog that a long press opens for an area caption
 * and for a field row. The field row is pressed with raw touch events held past the long-press
 * timeout, so the real gesture is covered, including that lifting the finger does not also count
 * as a click.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreenAreaListTest extends AppTestBase {
	@Test
	public void overviewListsAreasWithFieldRowsIconsAndSummaries() {
		login("admin", "admin123").findViewById(R.id.common_menu_arealist).performClick();
		Activity list = openNext();
		ViewGroup scroll = list.findViewById(R.id.area_scroll);
		// Waits for both the scroll's container and its first card, because the list is built
		// asynchronously.
		waitFor(() -> scroll.getChildCount() > 0 && ((ViewGroup) scroll.getChildAt(0)).getChildCount() > 0);
		ViewGroup areas = (ViewGroup) scroll.getChildAt(0);
		assertEquals(2, areas.getChildCount());
		ViewGroup north = (ViewGroup) areas.getChildAt(0);
		assertEquals("North Basin", ((TextView) north.findViewById(R.id.list_item_caption_text)).getText().toString());
		// Each area card holds its caption at child 0 and the container of its field rows at child
		// 1.
		ViewGroup fields = (ViewGroup) north.getChildAt(1);
		assertEquals(2, fields.getChildCount());
		assertEquals("Eagle Field", ((TextView) fields.getChildAt(0).findViewById(R.id.list_item_row_text)).getText().toString());
		assertEquals("Hawk Field", ((TextView) fields.getChildAt(1).findViewById(R.id.list_item_row_text)).getText().toString());
		// The caption graph is drawn later; ScreenSiteTest.bitmap stays null until it exists.
		waitFor(() -> ScreenSiteTest.bitmap(north.findViewById(R.id.list_item_caption_graph)) != null);

		north.getChildAt(0).performLongClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog summary = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Summary: North Basin", shadowOf(summary).getTitle().toString());
		// The summary dialog's view is a single TextView whose text lists the counts.
		assertTrue(((TextView) shadowOf(summary).getView()).getText().toString().contains("Sites: 6"));

		// A finger held on a field row shows its summary and does not open the field as well.
		View eagle = fields.getChildAt(0);
		long down = SystemClock.uptimeMillis();
		eagle.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Idling the main looper for the long-press timeout plus 200 ms lets the pending
		// long-press callback run while the finger is still down.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
		eagle.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Summary: Eagle Field", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// No started activity means that releasing the finger did not fire a click that opens the
		// field.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
