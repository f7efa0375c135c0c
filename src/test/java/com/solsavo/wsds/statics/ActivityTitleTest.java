/*
 * Tests site attachment through the common menu and the title. Confirming the attach row attaches
 * the working site and shows the leave-note row and the attached-site title. Tapping the title
 * opens a dialog that changes the device address; the attached name then follows the device at the
 * new address. Tapping the attach row again and confirming detaches and hides both.
 */
package com.solsavo.wsds.statics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ApplicationClass;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ActivityTitleTest extends AppTestBase {
	@Test
	public void theMenuRowAttachesTheWorkingSiteTheTitleChangesItsIpAndTheRowDetaches() throws Exception {
		Activity menu = login("admin", "admin123");
		// The working site must be set before the tap, because attaching takes its id, name and
		// address.
		ApplicationClass.WorkingSiteId = "101";
		ApplicationClass.WorkingSiteName = "Eagle 1H";
		ApplicationClass.WorkingSiteIp = "127.0.0.60:80";
		View attach = menu.findViewById(R.id.common_menu_attach_to_site);
		attach.performClick();
		// Attaching runs only after the confirmation's positive button.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Attaching completes asynchronously, so the test waits for isAttachedToSite.
		waitFor(ApplicationClass::isAttachedToSite);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(menu.getString(R.string.common_menu_device_attached)));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.common_menu_leave_note).getVisibility());
		TextView title = menu.findViewById(R.id.activity_title_attached_site);
		assertEquals(menu.getString(R.string.attached_site) + " Eagle 1H", title.getText().toString());

		title.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Child 1 of the dialog's view is the address field, prefilled with the attached address.
		EditText ip = (EditText) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(1);
		assertEquals("127.0.0.60:80", ip.getText().toString());
		ip.setText("127.0.0.61:80");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The device answers only after the main thread has run the tap: the request must not run on it.
		synchronized (ClassLoader.getSystemClassLoader().loadClass("stubserver.Store")) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor(() -> "127.0.0.61:80".equals(ApplicationClass.getAttachedSiteIp()));
		assertEquals(menu.getString(R.string.attached_dialog_ip_changed), ShadowToast.getTextOfLatestToast());
		assertEquals("Hawk 1", ApplicationClass.getAttachedSiteName());

		// The same row toggles: tapped while attached and confirmed, it detaches.
		attach.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !ApplicationClass.isAttachedToSite());
		assertEquals(menu.getString(R.string.common_menu_device_dettached), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, menu.findViewById(R.id.common_menu_leave_note).getVisibility());
		// Detaching hides the title as well as the leave-note row.
		assertEquals(View.GONE, title.getVisibility());
	}
}
