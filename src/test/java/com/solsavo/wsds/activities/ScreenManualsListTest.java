/*
 * Tests operating manuals. Coming to a site syncs the manual list with the server, and tapping a
 * row starts the download service. A finished download opens as a PDF from the list and from a
 * hazard question. A download cancelled from its notification leaves no file, and the app still
 * starts when its storage folder cannot be made. startService only records the service, so
 * runDownloadService builds and starts it. Holding the server() lock keeps the download from
 * progressing while the test checks the notification or cancels, which fixes the order of events.
 */
package com.solsavo.wsds.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.solsavo.wsds.AppTestBase;
import com.solsavo.wsds.R;
import com.solsavo.wsds.services.DownloadService;
import com.solsavo.wsds.statics.LocalFiles;
import com.solsavo.wsds.structures.ManualObject;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

public class ScreenManualsListTest extends AppTestBase {
	@Before
	public void deviceWithStorage() {
		// LocalFiles.SetFilesDirectory (Application.onCreate) made the WSDSI directory, the same for every test: empty it.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Deletes the files that match the manual filter, so no manual from an earlier test is
		// already on disk.
		for (File manual : new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY).listFiles(LocalFiles.MANUAL_FILES_FILTER))
			manual.delete();
	}

	@Test
	public void aSyncedManualDownloadsWithItsNotificationAndOpensFromTheListAndItsHazardQuestion() throws Exception {
		ScreenManualsList list = manualsList();
		row(list, "Pump Jack Operation").performClick();
		assertEquals(app.getString(R.string.download_service_download_started), ShadowToast.getTextOfLatestToast());
		// The service starts while the lock is held, so its download waits until the notification
		// has been seen.
		synchronized (server()) {
			runDownloadService();
			waitFor(() -> notifications().getAllNotifications().size() == 1);
		}
		// This wait runs after the lock is released, when the download can finish.
		waitFor(() -> resultToast(R.string.download_service_result_ok));

		// The file name is "manual_", then the id, "-" and the title with spaces turned into '+',
		// as the cancel test's name shows too.
		File manual = new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY, "manual_1-Pump+Jack+Operation");
		assertTrue(LocalFiles.ReadFileContents(manual).startsWith("%PDF"));
		View row = row(list, "Pump Jack Operation");
		// The downloaded row hides its image.
		assertEquals(View.GONE, row.findViewById(R.id.list_item_row_image).getVisibility());
		row.performClick();
		ScreenPDF pdf = (ScreenPDF) openNext();
		assertEquals(manual, new File(pdf.getIntent().getStringExtra(ScreenPDF.EXTRA_PDFFILENAME)));
		assertFalse(pdf.isFinishing());

		// J19: the hazard question about this manual (om_id 1) opens the downloaded file.
		list.findViewById(R.id.common_menu_do_work).performClick();
		Activity hazard = openNext();
		ArrayList<View> question = new ArrayList<View>();
		// findViewsWithText appends matches to the list, and the lambda returns true once at least
		// one exists.
		waitFor(() -> { hazard.getWindow().getDecorView().findViewsWithText(question, "pump jack operating manual", View.FIND_VIEWS_WITH_TEXT); return !question.isEmpty(); });
		((ViewGroup) question.get(0).getParent()).getChildAt(1).performClick();
		assertEquals(manual, new File(openNext().getIntent().getStringExtra(ScreenPDF.EXTRA_PDFFILENAME)));
	}

	@Test
	public void aDownloadCancelledFromItsNotificationEndsCancelled() throws Exception {
		ScreenManualsList list = manualsList();
		row(list, "Separator Maintenance").performClick();
		synchronized (server()) {
			runDownloadService();
			waitFor(() -> notifications().getAllNotifications().size() == 1);
			// Opens the activity that the notification's content intent names; its dialog's
			// positive button confirms the cancel.
			Activity cancel = open(shadowOf(notifications().getAllNotifications().get(0).contentIntent).getSavedIntent());
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			waitFor(cancel::isFinishing);
		}
		waitFor(() -> resultToast(R.string.download_service_result_cancelled));
		assertFalse(new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY, "manual_2-Separator+Maintenance").exists());
	}

	@Test
	public void theAppStartsWhenItsStorageFolderCannotBeMade() throws Exception {
		File folder = new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY), kept = new File(folder.getPath() + ".kept");
		// Renames the real folder and puts a plain file in its place, so the folder cannot be
		// created.
		assertTrue(folder.renameTo(kept) && folder.createNewFile());
		try {
			app.onCreate(); // clears incomplete downloads, and skips the folder that is not there
		} finally {
			// Restores the folder even if onCreate throws, so later tests find it.
			assertTrue(folder.delete() && kept.renameTo(folder));
		}
	}

	/** Comes to a site, whose menu syncs the manuals with the server, and opens the manuals list from the menu row. */
	private ScreenManualsList manualsList() {
		Activity site = nearSite("101", "Eagle 1H", "127.0.0.60", "");
		// The wait is for the found-files toast with "###" replaced by 3, meaning three manuals
		// were synced.
		waitFor(() -> ShadowToast.showedToast(app.getString(R.string.download_service_files_found).replace("###", "3")));
		site.findViewById(R.id.common_menu_operating_manuals).performClick();
		ScreenManualsList list = (ScreenManualsList) openNext();
		// The download-all button is visible while some manuals are not on the device.
		assertEquals(View.VISIBLE, list.findViewById(R.id.manualslist_download_all).getVisibility());
		return list;
	}

	private static View row(ScreenManualsList list, String title) {
		ListView rows = list.findViewById(R.id.manualslist_list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			if (((ManualObject) rows.getAdapter().getItem(i)).title.equals(title))
				return rows.getAdapter().getView(i, null, rows);
		throw new AssertionError("no row " + title);
	}

	/** Runs the DownloadService the app started (startService only recorded it). */
	private void runDownloadService() {
		Intent started = shadowOf(app).getNextStartedService();
		// Skips other services in the recorded queue until it reaches the DownloadService start.
		while (!started.getComponent().getClassName().equals(DownloadService.class.getName()))
			started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(DownloadService.class, started).create().startCommand(0, 1);
	}

	/** The stand-in server answers while it holds this lock: holding it keeps a download from starting. */
	private static Object server() throws Exception {
		return ClassLoader.getSystemClassLoader().loadClass("stubserver.Store");
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/** The download's result as DownloadServiceReceiver shows it (DownloadService's own toast is short). */
	private static boolean resultToast(int text) {
		return ShadowToast.getLatestToast().getDuration() == Toast.LENGTH_LONG && ShadowToast.getTextOfLatestToast().equals(RuntimeEnvironment.getApplication().getString(text));
	}
}
