/*
 * Drives the message center end to end. After logging in, it opens the list and waits for the
 * first row to load, then follows the new-message button to the compose screen. There an empty
 * send is refused with a toast, and a uniquely stamped text is sent and shows up as the newest
 * row. The rows helper reads the first child of the message_scroll view, so both screens must use
 * that id for their list. Every wait re-evaluates rows until the asynchronous load has added that
 * child.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScreenMessageCenterTest extends AppTestBase {
	/** The rows the screen lists, or null while none has been shown. */
	private static ViewGroup rows(Activity screen) {
		ViewGroup scroll = (ViewGroup) screen.findViewById(R.id.message_scroll);
		// Returning null rather than an empty group lets callers wait for the first load; once a
		// child exists, its own children are the message rows.
		return scroll.getChildCount() == 0 ? null : (ViewGroup) scroll.getChildAt(0);
	}

	@Test
	public void listsMessagesAndSendsANewOne() {
		login("admin", "admin123");
		Activity center = open(new Intent(app, ScreenMessageCenter.class));
		waitFor(() -> rows(center) != null);
		// The first row must hold some text, a comma, a dd-dd-dddd dd:dd stamp, a newline and a
		// body; (?s) lets the first .+ also run across line breaks.
		assertTrue(((TextView) rows(center).getChildAt(0)).getText().toString().matches("(?s).+, \\d\\d-\\d\\d-\\d{4} \\d\\d:\\d\\d\n.+"));
		assertEquals(View.GONE, center.findViewById(R.id.activity_progress).getVisibility());

		center.findViewById(R.id.new_message).performClick();
		Activity compose = openNext();
		assertTrue(compose instanceof ScreenNewMessage);
		waitFor(() -> rows(compose) != null);
		// Counting the rows before sending lets the later wait end only when a row has been added,
		// not on the rows already loaded.
		int before = rows(compose).getChildCount();

		compose.findViewById(R.id.new_message).performClick();
		assertEquals(app.getString(R.string.new_message_empty), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, compose.findViewById(R.id.activity_progress).getVisibility());

		// The nanoTime suffix makes the text unique, so the endsWith check can only match this
		// run's message.
		String text = "Pump 3 checked " + System.nanoTime();
		((EditText) compose.findViewById(R.id.message_text)).setText(text);
		compose.findViewById(R.id.new_message).performClick();
		waitFor(() -> rows(compose).getChildCount() > before);
		// The sent message is expected at index 0, so the list must be ordered newest first.
		assertTrue(((TextView) rows(compose).getChildAt(0)).getText().toString().endsWith("\n" + text));
		assertEquals(app.getString(R.string.common_menu_message_sent), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, compose.findViewById(R.id.activity_progress).getVisibility());
	}
}
