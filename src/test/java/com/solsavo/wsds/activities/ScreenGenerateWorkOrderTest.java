/*
 * Checks that a work order opened from the site menu is refused while its operation is empty, then
 * posted with the picked speciality and one photo. nearSite places the device at a site whose menu
 * opens the work-order screen. That screen loads five specialities into the shared
 * SpecialitiesPermitsSelection list, which is cleared first so the size wait tracks this load.
 * serverRecord then finds the posted order by its unique description.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.SpecialitiesPermitsSelection;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ScreenGenerateWorkOrderTest extends AppTestBase {
	@Test
	public void aWorkOrderWithPickedSpecialitiesAndAPhotoIsPostedOnceItsFieldsAreFilled() throws Exception {
		SpecialitiesPermitsSelection.Specialities.clear();
		nearSite("101", "Eagle 1H", "127.0.0.60:80", "102#f#Eagle 2H").findViewById(R.id.proximity_menu_generate_work_order).performClick();
		ScreenGenerateWorkOrder screen = (ScreenGenerateWorkOrder) openNext();
		waitFor(() -> SpecialitiesPermitsSelection.Specialities.size() == 5);
		screen.findViewById(R.id.workorder_specialities_selector).performClick();
		ViewGroup picker = (ViewGroup) ((ViewGroup) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
		// Two picker rows are toggled; afterwards the selector's text reads only "Welder".
		picker.getChildAt(2).performClick();
		picker.getChildAt(5).performClick();
		assertEquals("Welder", ((TextView) screen.findViewById(R.id.workorder_specialities_selector)).getText().toString());

		screen.findViewById(R.id.workorder_save_button).performClick();
		assertEquals(screen.getString(R.string.workorder_empty_operation_value), ShadowToast.getTextOfLatestToast());
		// nanoTime makes the description unique to this run, so the server lookup finds this order
		// and no other.
		String work = "Fence repair " + System.nanoTime();
		((EditText) screen.findViewById(R.id.workorder_operation)).setText("Maintenance");
		((EditText) screen.findViewById(R.id.work_name_edit)).setText(work);
		takePhoto(screen);
		screen.findViewById(R.id.workorder_save_button).performClick();
		// The screen finishes only after the post goes through, so this wait marks the end of
		// sending.
		waitFor(screen::isFinishing);

		JSONObject order = serverRecord("workorders", "description", work);
		assertEquals("101", order.getString("siteid"));
		assertEquals("Welder", order.getString("specialitiesrequired"));
		assertEquals(1, order.getJSONArray("images").length());
	}
}
