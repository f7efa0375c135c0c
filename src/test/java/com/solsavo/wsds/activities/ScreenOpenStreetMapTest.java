/*
 * Checks the map screen in two ways. Reached from the field screen, it must end with one marker
 * per site of the run plus three other overlays. It gets there via a long press on a site row and
 * the second entry of the dialog that follows. Opened with no session, it must show the server's
 * message dialog and leave an alpha animation on the wait container. After being recreated, it
 * must hold a single map in its container. Markers are gathered inside the wait by scanning the
 * map's overlays for itemized icon overlays, because the sites arrive asynchronously.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class ScreenOpenStreetMapTest extends AppTestBase {
	@Test
	public void theMapOfARunShowsAMarkerForEachOfItsSites() {
		login("admin", "admin123");
		// The field screen opens for one area and field; the ScreenFieldTest helpers give the site
		// rows of run 0, and the third row, index 2, is long-pressed.
		ViewGroup sites = ScreenFieldTest.siteRows(ScreenFieldTest.runs(open(new Intent(app, ScreenField.class).putExtra("area", "North Basin").putExtra("field", "Eagle Field"))), 0);
		// The long press opens a dialog, and the click on its view's second child is what must
		// start the map screen.
		sites.getChildAt(2).performLongClick();
		((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(1).performClick();
		// The MapView is expected two levels below map_container: the container's child 0, then
		// that child's child 0.
		MapView map = (MapView) ((ViewGroup) ((ViewGroup) openNext().findViewById(R.id.map_container)).getChildAt(0)).getChildAt(0);

		// Titles can accumulate across passes, but any pass that adds one also ends the wait, so
		// no title is counted twice.
		List<String> markers = new ArrayList<>();
		waitFor(() -> {
			for (Overlay overlay : map.getOverlays())
				if (overlay instanceof ItemizedIconOverlay)
					for (int i = 0; i < ((ItemizedIconOverlay<?>) overlay).size(); i++)
						markers.add(((OverlayItem) ((ItemizedIconOverlay<?>) overlay).getItem(i)).getTitle());
			return !markers.isEmpty();
		});
		// Titles come out in overlay order; a missing, extra or reordered site changes this
		// string.
		assertEquals("[Eagle 1H, Eagle 2H, Eagle 3H]", markers.toString());
		// The setup ran to its end: the markers beside the location, scale-bar and rotation overlays.
		assertEquals(4, map.getOverlays().size());
	}

	@Test
	public void aReplyWithoutSitesIsShownAndEndsTheWaitAndTheRecreatedScreenHoldsOneMap() {
		// No session: the server's reply carries no data.sites.
		ActivityController<ScreenOpenStreetMap> screen = Robolectric.buildActivity(ScreenOpenStreetMap.class, new Intent(app, ScreenOpenStreetMap.class).putExtra("field", "Eagle Field")).setup();
		// The screen was built and set up with only a field extra and no login; the wait ends when
		// the server message dialog appears.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(app.getString(R.string.server_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The test takes an AlphaAnimation on the wait container as the sign that the reply ended
		// the wait.
		assertTrue(screen.get().findViewById(R.id.map_wait_container).getAnimation() instanceof AlphaAnimation);

		// recreate destroys and rebuilds the activity; exactly one child afterwards means the
		// rebuilt screen did not add a second map to the container.
		screen.recreate();
		assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.map_container)).getChildCount());
	}
}
