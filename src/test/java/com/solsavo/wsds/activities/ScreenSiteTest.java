/*
 * Checks that the site screen for Eagle 2H lists two display rows, tubing pressure and oil tank
 * level, and draws a separate mini graph into each row's ImageView. Native graphics mode makes
 * Robolectric render real bitmaps, so bitmap can pull each row's image and sameAs can compare
 * their pixels.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenSiteTest extends AppTestBase {
	/**
	 * Takes the bitmap behind the view's drawable; the cast requires the graph rows to hold a
	 * BitmapDrawable.
	 */
	public static Bitmap bitmap(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void eachDisplayRowShowsItsOwnMiniGraph() {
		login("admin", "admin123");
		Activity site = open(new Intent(app, ScreenSite.class).putExtra("siteId", "102").putExtra("siteName", "Eagle 2H"));
		ViewGroup scroll = site.findViewById(R.id.site_scroll);
		// The wait checks both the scroll's container and at least one row, since the container
		// can exist before its rows are added.
		waitFor(() -> scroll.getChildCount() > 0 && ((ViewGroup) scroll.getChildAt(0)).getChildCount() > 0);
		ViewGroup rows = (ViewGroup) scroll.getChildAt(0);
		assertEquals(2, rows.getChildCount());
		assertEquals("Tubing pressure", ((TextView) rows.getChildAt(0).findViewById(R.id.list_item_row_text)).getText().toString());
		assertEquals("Oil tank level", ((TextView) rows.getChildAt(1).findViewById(R.id.list_item_row_text)).getText().toString());

		ImageView first = rows.getChildAt(0).findViewById(R.id.list_item_row_graph), second = rows.getChildAt(1).findViewById(R.id.list_item_row_graph);
		waitFor(() -> bitmap(first) != null && bitmap(second) != null);
		// Different pixels show that each row drew its own data rather than sharing one graph.
		assertFalse(bitmap(first).sameAs(bitmap(second)));
	}
}
