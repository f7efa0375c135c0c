/*
 * Tests the search dialog opened from the admin's area list. A query lists matching entries with
 * their ids, and tapping a result opens its screen. Typing key by key builds lowercase text and
 * narrows the results to one site. openSearch supplies the common start of login, area list and
 * search button.
 */
package com.solsavo.wsds.objects;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SearchDialogTest extends AppTestBase {
	@Test
	public void aSearchFindsAreasFieldsAndSitesAndAResultOpensItsScreen() {
		Activity areas = openSearch();
		EditText edit = areas.findViewById(R.id.search_edit);
		edit.setText("O");
		// Enter submits the text that was placed directly with setText.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		ListView list = areas.findViewById(R.id.search_list);
		// Results arrive asynchronously, so the list is polled until it has rows.
		waitFor(() -> list.getAdapter().getCount() > 0);

		List<String> found = new ArrayList<>();
		View[] rows = new View[list.getAdapter().getCount()];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = list.getAdapter().getView(i, null, list);
			// Each entry is the name, a space, then the id text; entries without an id leave a
			// trailing space, as in "North Basin ".
			found.add(((TextView) rows[i].findViewById(R.id.search_dialog_listitem_name)).getText() + " " + ((TextView) rows[i].findViewById(R.id.search_dialog_listitem_id)).getText());
		}
		// Only the last two entries, Falcon 1 and Falcon 2, carry ids (301 and 302).
		assertEquals("[North Basin , South Plains , Falcon Field , Falcon 1 301, Falcon 2 302]", found.toString());

		// rows[3] is Falcon 1 with id 301; opening it also makes 301 the working site.
		rows[3].performClick();
		Activity site = openNext();
		assertEquals("Falcon 1", ((TextView) site.findViewById(R.id.site_name_text)).getText().toString());
		assertEquals("301", ApplicationClass.WorkingSiteId);
		rows[1].performClick();
		// The opened screen fills field_scroll asynchronously with nested rows, hence the wait on
		// both levels.
		ViewGroup runs = openNext().findViewById(R.id.field_scroll);
		waitFor(() -> runs.getChildCount() > 0 && ((ViewGroup) runs.getChildAt(0)).getChildCount() > 0);
		assertEquals("Falcon Run 1", ((TextView) runs.findViewById(R.id.list_item_caption_text)).getText().toString());
	}

	@Test
	public void typingOnAKeyboardKeepsEveryKeyAndSearchesForTheWholeWord() {
		Activity areas = openSearch();
		EditText edit = areas.findViewById(R.id.search_edit);
		for (int key : new int[] { KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_L, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_SPACE, KeyEvent.KEYCODE_2 }) {
			edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
			edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
			// Waiting for the progress view to be gone after each key lets that search finish
			// before the next key, so no keystroke is lost.
			waitFor(() -> areas.findViewById(R.id.search_progress).getVisibility() == View.GONE);
		}
		// Key events carry no shift state, so the letters come out lowercase even though the site
		// is named "Falcon 2".
		assertEquals("falcon 2", edit.getText().toString());
		ListView list = areas.findViewById(R.id.search_list);
		// Only the site with id 302 is left.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("302", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.search_dialog_listitem_id)).getText().toString());
	}

	/** Logs in, opens the area list and its search dialog; returns the area list. */
	private Activity openSearch() {
		login("admin", "admin123").findViewById(R.id.common_menu_arealist).performClick();
		Activity areas = openNext();
		areas.findViewById(R.id.area_search).performClick();
		return areas;
	}
}
