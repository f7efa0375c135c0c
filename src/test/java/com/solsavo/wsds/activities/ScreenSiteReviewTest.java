/*
 * Runs a site review from Falcon 1's proximity menu. Once eight views are built, some answers are
 * changed back and forth, a reading and a comment are typed, and a photo is taken. The submitted
 * audit record must hold only the final answers, as id and value pairs, plus one image. Answer
 * views sit at the odd child indexes 1, 3, 5 and 7.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.EditText;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.structures.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ScreenSiteReviewTest extends AppTestBase {
	@Test
	public void nearASiteTheQuestionsShowAndTheChangedAnswersArePostedWithAPhoto() throws Exception {
		User.latitude = "46.9";
		User.longtitude = "-102.88";
		nearSite("301", "Falcon 1", "127.0.0.62:80", " ").findViewById(R.id.proximity_menu_review).performClick();
		ScreenSiteReview review = (ScreenSiteReview) openNext();
		ViewGroup questions = review.findViewById(R.id.questions_container);
		// Waiting on the count of eight covers the asynchronous load of the questions.
		waitFor(() -> questions.getChildCount() == 8);

		// The reviewer changes their mind: fence "Yes" then "No"; signs H2S and No smoking, then not H2S.
		ViewGroup fence = (ViewGroup) questions.getChildAt(1), signs = (ViewGroup) questions.getChildAt(3);
		// For the fence, child 0 and child 1 are the two choices; the last click wins, so the
		// posted value is No.
		fence.getChildAt(0).performClick();
		fence.getChildAt(1).performClick();
		// Only "No smoking" is posted, so a second click on a sign choice clears it while the
		// other choice stays.
		signs.getChildAt(0).performClick();
		signs.getChildAt(1).performClick();
		signs.getChildAt(0).performClick();
		// A unique reading lets the expected array tell this run's value from others.
		String reading = "12." + System.nanoTime() % 100000;
		((EditText) questions.getChildAt(5)).setText(reading);
		((EditText) questions.getChildAt(7)).setText("Gate chained");
		// The photo must be attached before submitting for the record to carry one image.
		takePhoto(review);
		review.findViewById(R.id.site_review_submit_button).performClick();
		waitFor(review::isFinishing);

		JSONObject report = serverRecord("audits", "sitename", "Falcon 1");
		JSONArray answers = new JSONArray(report.getString("answers"));
		String[] expected = { "Is the site fence intact?", "No", "Which signs are posted?", "No smoking", "Oil tank level reading (ft)", reading, "Comments", "Gate chained" };
		// expected holds the pairs in flattened form, with entry 2i the question id and 2i+1 its
		// value, for answers 0 to 3.
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[2 * i], answers.getJSONObject(i).getString("id"));
			assertEquals(expected[2 * i + 1], answers.getJSONObject(i).getString("value"));
		}
		assertEquals(1, report.getJSONArray("images").length());
	}
}
