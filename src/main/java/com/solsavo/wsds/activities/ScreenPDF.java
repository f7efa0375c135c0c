package com.solsavo.wsds.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.joanzapata.pdfview.PDFView;
import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ApplicationClass;

import java.io.File;

/**
 * Shows the PDF at the path passed in EXTRA_PDFFILENAME and closes with a toast when the file
 * can't be shown.
 */
public class ScreenPDF extends Activity {

	public final static String EXTRA_PDFFILENAME = "pdf";

	private File filePDF;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Register this activity with the application
		ApplicationClass.ActivityOpened(this);

		setContentView(R.layout.screen_pdf);

		// Get file name from extras and check that the file is not empty
		try {
			// A missing extra makes new File(null) throw NullPointerException. A missing or empty
			// file has length 0. Both cases end with the same toast and finish.
			filePDF = new File(getIntent().getStringExtra(EXTRA_PDFFILENAME));
			if (filePDF.length() <= 0) {
				Toast.makeText(ScreenPDF.this, R.string.pdf_invalid_file, Toast.LENGTH_LONG).show();
				finish();
				return;
			}
		} catch (Exception ex) {
			Toast.makeText(ScreenPDF.this, R.string.pdf_invalid_file, Toast.LENGTH_LONG).show();
			finish();
			return;
		}

		// Now, prepare PDFView to display PDF file
		PDFView pdfView = (PDFView) findViewById(R.id.pdfview);
		pdfView.fromFile(filePDF)
				.defaultPage(1)
				.showMinimap(false)
				.enableSwipe(true)
				.load();
	}

	@Override
	protected void onResume() {
		// This is set on every resume, so returning from another screen makes this the current
		// activity again.
		super.onResume();

		// Mark this activity as the current one
		ApplicationClass.currentActivity = this;
	}

	@Override
	protected void onPause() {
		// The activity is unregistered only when it is finishing, not on every pause.
		super.onPause();

		// Unregister this activity when it is being closed
		if (isFinishing())
			ApplicationClass.ActivityClosed(this);
	}
}
