/*
 * Posts a note for the site the device is attached to and reads it back. The site is attached
 * before login, and the menu then shows the leave-note row. The note screen loads the current
 * note, sends a unique new one and finishes, and reopening it shows that note in the edit field.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ApplicationClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScreenLeaveNoteTest extends AppTestBase {
	@Test
	public void theAttachedSitesNoteIsReadThenANewOneIsPostedAndReadBack() {
		ApplicationClass.setAttachedSiteId("101");
		ApplicationClass.setAttachedSiteName("Eagle 1H");
		Activity menu = login("admin", "admin123");
		View row = menu.findViewById(R.id.common_menu_leave_note);
		assertEquals(View.VISIBLE, row.getVisibility());

		row.performClick();
		Activity note = openNext();
		assertEquals("Eagle 1H", ((TextView) note.findViewById(R.id.site_name_text)).getText().toString());
		// Waits for the existing note to finish loading before typing the new one.
		waitFor(() -> note.findViewById(R.id.activity_progress).getVisibility() == View.GONE);
		// nanoTime makes the text unique, so the read-back cannot match an older note.
		String text = "Bring the gauge key " + System.nanoTime();
		((EditText) note.findViewById(R.id.leave_note_new_note)).setText(text);
		note.findViewById(R.id.leave_note_submit).performClick();
		waitFor(note::isFinishing);
		assertEquals(note.getString(R.string.leave_note_note_sent), ShadowToast.getTextOfLatestToast());

		row.performClick();
		EditText again = openNext().findViewById(R.id.leave_note_new_note);
		// The reopened screen fills its field asynchronously with the saved note.
		waitFor(() -> again.getText().toString().equals(text));
	}
}
