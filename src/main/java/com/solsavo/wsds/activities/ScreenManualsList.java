package com.solsavo.wsds.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.services.DownloadService;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;
import com.solsavo.wsds.structures.ManualObject;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * Lists the manuals found in the external manuals directory plus the manuals queued in
 * DownloadService, sorted by title. The list is rebuilt on create, on every resume and on
 * RemoteUpdateList.
 */
public class ScreenManualsList extends ActivityClass {

	// ------------------------------------------------------
	// List Adapter
	// ------------------------------------------------------

	private static Comparator<ManualObject> comparator = new Comparator<ManualObject>() {
		// Titles must not be null: compareToIgnoreCase would throw inside Collections.sort, and
		// UpdateList's catch would then skip the refresh.
		@Override
		public int compare(ManualObject o1, ManualObject o2) {
			// Manuals are sorted by their title, ignoring case
			return o1.title.compareToIgnoreCase(o2.title);
		}
	};

	private ManualsListAdapter listAdapter;
	/**
	 * The adapter is built over this same list, so UpdateList must clear and refill it in place
	 * rather than assign a new list.
	 */
	private ArrayList<ManualObject> listContents = new ArrayList<ManualObject>();

	// ------------------------------------------------------
	// Activity calls
	// ------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasCommonMenu = true;
		hasCommonTitle = true;

		setContentView(R.layout.screen_manuals_list);

		// Hide progress bar, as we are not interested in it anymore
		General.ShowHideProgress(this, false);

		// This must run before UpdateList, which calls listAdapter.notifyDataSetChanged; with a
		// null adapter that call throws into UpdateList's catch.
		ManageViews();

		UpdateList();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		UpdateList();
	}

	// ------------------------------------------------------
	// Utilities
	// ------------------------------------------------------

	private void ManageViews() {
		try {
			findViewById(R.id.manualslist_download_all).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The button is hidden at once so repeated taps don't start repeated syncs.
					// UpdateList shows it again while queued manuals are still missing from disk.
					v.setVisibility(View.GONE);
					new DownloadService().SyncManuals(true);
				}
			});

			// Create list and set adapter
			listAdapter = new ManualsListAdapter(ApplicationClass.context, R.layout.screen_manuals_list_list_item, listContents);
			((ListView) findViewById(R.id.manualslist_list)).setAdapter(listAdapter);

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Rebuilds listContents from the files on disk, then appends queued downloads whose id is not
	 * already listed. For example, "manual_12-Pump-Guide.pdf" gives id "12" and title
	 * "Pump-Guide.pdf".
	 */
	private void UpdateList() {
		try {
			// Clear all existing elements
			listContents.clear();

			// If something in Manauls Folder
			File folderManuals = new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY);

			// Get all downloaded manaual files
			// These can be with extensions *.pdf or *.pdf.downloading
			// which means, they are downloading manuals
			for (File child : folderManuals.listFiles(LocalFiles.MANUAL_FILES_FILTER)) {

				// Get file name
				String manualFilename = child.getName();

				// Split file name to reveleal information hidden there or in extension
				//
				// First, apply URL decoding, to recover string with normal characters
				// like spaces, braces and other before saving
				// This step is important when manual title contains special characters
				// or spaces
				String[] manualTitleArr = URLDecoder.decode(manualFilename, "UTF-8").split("-");

				// Manual id is hidden in prefix of the filename
				// We need just to remove prefix, and the result will be downlaod id
				String manualId = manualTitleArr[0].replace("manual_", "");

				// Join the remaining parts back into the title
				String manualTitle = "";
				// This rejoins the parts after the id with "-", putting back the dashes that split
				// removed. For example, "manual_7-A-B" splits into ["manual_7", "A", "B"] and
				// gives the title "A-B".
				for (int i = 1; i < manualTitleArr.length; i++) {
					manualTitle += (i > 1 ? "-" : "") + manualTitleArr[i];
				}

				// If there is no manual title, fill it with default one
				if (manualTitle.equals("")) {
					// A filename with no "-" leaves a single part, so the title is empty and falls
					// back to the localized label plus the id.
					manualTitle = getString(R.string.manualslist_operating_manual) + " " + manualId;
				}

				ManualObject manual = new ManualObject(manualId, manualFilename, manualTitle, null, 0, child.lastModified());
				// Partial files end in ".downloading", so this flag tells them apart from finished
				// manuals.
				manual.isDownloadingFlag = manualFilename.endsWith(".downloading");
				listContents.add(manual);
			}

			// ALSO, We will add currently downloading manuals
			boolean oneDownloadExist = false;
			// A queued manual is skipped when a file with the same id is already listed, whether
			// finished or partial, so each id appears only once.
			for (int d = 0; d < DownloadService.listManual.size(); d++) {

				ManualObject manualForDownload = DownloadService.listManual.get(d);

				// First, check if this manual is not in downloaded list
				boolean foundInDownloadedList = false;

				for (int s = 0; s < listContents.size(); s++) {
					ManualObject manualDownloaded = listContents.get(s);
					if (manualForDownload.id.equals(manualDownloaded.id)) {
						foundInDownloadedList = true;
						break;
					}
				}

				if (!foundInDownloadedList) {
					listContents.add(manualForDownload);
					// This is true only when some queued manual has no file yet. It drives whether
					// the download-all button is shown.
					if (!oneDownloadExist)
						oneDownloadExist = true;
				}
			}

			findViewById(R.id.manualslist_download_all).setVisibility(oneDownloadExist ? View.VISIBLE : View.GONE);

			// Sort list to show it by title
			Collections.sort(listContents, comparator);
			// Notify only after sorting, because the adapter reads listContents by position.
			listAdapter.notifyDataSetChanged();

			// Inform that there are no manuals, only if the list is empty
			findViewById(R.id.manualslist_no_manuals).setVisibility(listContents.size() == 0 ? View.VISIBLE : View.GONE);

		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	// ------------------------------------------------------
	// Remote utilities
	// ------------------------------------------------------

	public void RemoteUpdateList() {
		// This may be called off the UI thread. Posting to activity_base makes UpdateList touch
		// the views and listContents on the UI thread.
		try {
			// We need to update list from main UI thread
			findViewById(R.id.activity_base).post(new Runnable() {
				@Override
				public void run() {
					UpdateList();
				}
			});
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	// ------------------------------------------------------
	// Inner classes
	// ------------------------------------------------------

	private static class ViewHolder {
		TextView viewText;
		ImageView viewImage;
	}

	/**
	 * Binds each row's title and status icon. Rows are recycled, so everything that differs per
	 * row is reset on every bind.
	 */
	private class ManualsListAdapter extends ArrayAdapter<ManualObject> {

		private LayoutInflater layoutInflater;
		private int layoutResourceId;

		public ManualsListAdapter(Context context, int passedLayoutResourceId, ArrayList<ManualObject> passedItems) {
			super(context, passedLayoutResourceId, passedItems);
			// The inflater comes from the activity, while the adapter's base class receives the
			// application context.
			layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			layoutResourceId = passedLayoutResourceId;
		}

		@Override
		public View getView(int position, View contentView, ViewGroup parent) {

			// A recycled row already carries its holder in its tag; only a new row gets a fresh
			// holder.
			ViewHolder holder = null;

			// First, let's create holder
			if (contentView == null) {
				// New row, so create a new holder for its views
				holder = new ViewHolder();
			} else {
				// if view exists, simply get the holder
				holder = (ViewHolder) contentView.getTag();
			}

			// NOT, finally, let's adjust row view to the actual view
			// It looks to be a good idea to create view only if we need create it
			// Otherwise, it might mess a bit with native memory, as list might be
			// large enough (so no need to create every view again)
			if (contentView == null) {
				contentView = layoutInflater.inflate(layoutResourceId, parent, false);

				// Save the TextView reference in the
				// row_holder class
				holder.viewText = (TextView) contentView.findViewById(R.id.list_item_row_text);
				holder.viewImage = (ImageView) contentView.findViewById(R.id.list_item_row_image);

				// now that we have our holder defined, let's also store it inside our view
				// via the setTag method.
				contentView.setTag(holder);
			}

			// This reads the outer listContents directly, which is the same list the adapter was
			// built over.
			final ManualObject manual = ScreenManualsList.this.listContents.get(position);

			try {
				// First apply different background (depending on even/odd rows)
				// i need to do this on gettedView, instead of layout, due to previous layout (which might be created fro another row)
				contentView.setBackgroundColor(ScreenManualsList.this.getResources().getColor(position % 2 == 0 ? R.color.wsds_list_row_even_bg : R.color.wsds_list_row_odd_bg));

				// Fill in column texts
				holder.viewText.setText(manual.title);

				// Check file status and enable view according to that
				if (manual.isDownloaded()) {
					holder.viewImage.setVisibility(View.GONE);

					// Each branch sets or clears the click listener, because a recycled row keeps
					// the listener from its previous manual.
					contentView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							General.visualizeClickEvent(v);

							Intent intent = new Intent(ScreenManualsList.this, ScreenPDF.class);
							intent.putExtra(ScreenPDF.EXTRA_PDFFILENAME, LocalFiles.EXTERNAL_WSDS_DIRECTORY + "/" + manual.fileName);
							startActivity(intent);
						}
					});
				} else if (manual.isDownloading()) {
					holder.viewImage.setVisibility(View.VISIBLE);
					holder.viewImage.setImageResource(R.drawable.manual_downloading);
					// A manual that is still downloading gets no click action.
					contentView.setOnClickListener(null);
				} else {
					holder.viewImage.setVisibility(View.VISIBLE);
					holder.viewImage.setImageResource(R.drawable.manual_download);

					// This final copy lets the anonymous listener capture the holder.
					final ViewHolder holder1 = holder;
					contentView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							General.visualizeClickEvent(v);

							// Hide button to disable additional clikc on it
							holder1.viewImage.setVisibility(View.GONE);

							// Simulate getting response from server, containing information about file
							// and trigger system to download it, using normal procedure
							String autoResponse = ""
								+ "{ \"data\": { "

								+ "\"user_manuals\": [ "

								+ "{ \"cid\": \"auto response\", \"type\": \"\", \"companyname\": \"\", \"manuals\": [ "

								+ "{"

								+ " \"id\": \"" + manual.id + "\", \"title\": " + JSONObject.quote(manual.title) + ", \"type\": \"\", \"date_part\": \"" + manual.date + "\", \"isactive\": \"1\","
								+ " \"priority\": \"0\", \"p_company\": \"\", \"filesize\": \"0\", \"viewlink\": \"" + manual.url.replace("https://portal.example/", "") + "\" "

								+ "}"

								+ " ] }"

								+ " ]"

								+ " } }";

							// The hand-built JSON imitates the server's user_manuals reply for one
							// manual, so DownloadService takes its usual download path.
							// JSONObject.quote escapes the title, so quotes or backslashes in it
							// keep the JSON valid.
							new DownloadService().DownloaderResponse(autoResponse, "true");

							// Also, inform use - he started download
							Toast.makeText(ScreenManualsList.this, R.string.download_service_download_started, Toast.LENGTH_LONG).show();
						}
					});
				}
			} catch (Exception e) {
				ErrorHandler.PrintError(e);
			}

			return contentView;
		}
	}
}
