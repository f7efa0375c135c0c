/*
 * Walks the pre-job hazard form opened by the menu's do-work button. Once submit is enabled, two
 * answers are ticked and submit is refused because a required answer is missing. Then the last
 * answer is ticked, and the post leads to the home screen. find searches the view tree depth first
 * for a TextView with exactly the given text, so checkboxes and radio buttons are reached by their
 * labels without ids.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class ScreenPreJobHazardTest extends AppTestBase {
	@Test
	public void aMissingRequiredAnswerIsRefusedThenTheAnswersArePosted() throws Exception {
		Activity menu = login("admin", "admin123");
		menu.findViewById(R.id.common_menu_do_work).performClick();
		Activity screen = openNext();
		assertTrue(screen instanceof ScreenPreJobHazard);
		// An enabled submit button is the sign that the form has loaded.
		waitFor(() -> screen.findViewById(R.id.submit_button).isEnabled());
		// The form ends with a title page, which holds no questions.
		assertEquals(4, ((android.support.v4.view.ViewPager) screen.findViewById(R.id.viewpager)).getAdapter().getCount());

		// The text lookups below search only under the pager.
		View pager = screen.findViewById(R.id.viewpager);
		((CompoundButton) find(pager, "Gloves")).setChecked(true);
		((CompoundButton) find(pager, "I have read the pump jack operating manual")).setChecked(true);
		screen.findViewById(R.id.submit_button).performClick();
		assertEquals(screen.getString(R.string.pre_job_hazard_answer_required), ShadowToast.getTextOfLatestToast());

		((CompoundButton) find(pager, "No")).setChecked(true);
		// find returns the first "No" in depth-first order, so a second question with a No answer
		// earlier in the tree would get that tick instead.
		screen.findViewById(R.id.submit_button).performClick();
		Activity next = openNext();
		// The toast beginning with "Hazard assessment" confirms the post.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Hazard assessment"));
		assertTrue(next instanceof ScreenHome);
		assertTrue(screen.isFinishing());
		// Five answers, with no empty entry after the last one for the title page at the end.
		assertEquals(5, new JSONArray(serverRecord("pjhareports", "siteid", "").getString("filling")).length());
	}

	/** The view under root whose text is the given one. */
	static View find(View root, String text) {
		// CompoundButton extends TextView, so checkboxes and radio buttons match on their labels;
		// the root is tested before its children.
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text))
			return root;
		// The instanceof test in the loop condition keeps leaf views from being cast; children are
		// searched in order, and the first hit is returned.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = find(((ViewGroup) root).getChildAt(i), text);
			if (found != null)
				return found;
		}
		// With no match, the result is null, and a caller's setChecked then throws
		// NullPointerException.
		return null;
	}
}
