/*
 * Collects a work order report for one site, made of the operation text typed by the user plus any
 * photos taken with the camera, and forwards both with the site and work details to
 * ScreenWorkOrderConfirm. onCreate copies string extras into fields, and ManageViews wires the
 * add-photo and save buttons. Camera results come back through onActivityResult, which saves each
 * bitmap to a cache file and adds a thumbnail to the photo container, tagged with that file's
 * path. On save those tags are joined into one delimited string, so the container's children are
 * the only record of which photos belong to the report.
 */
package com.solsavo.wsds.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.User;

import java.io.File;

@SuppressWarnings("unused")
public class ScreenWorkOrderReport extends ActivityClass {
	// Passed parameters
	private String siteId;				// work site id
	/**
	 * Filled once in onCreate from string extras of the same names; each is null when its extra is
	 * absent, and only siteName, workName and workId pass through NullToEmpty before use.
	 */
	private String siteName;			// work site name
	private String siteIp;				// work site ip address
	private String companyName;			// company name
	private String unitNumber;			// unit number
	private String workId;				// work id
	private String workName;			// work name
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		hasCommonMenu = true;
		hasCommonTitle = true;
		setContentView(R.layout.screen_work_order_report);
		
		// Retrieve passed parameters
		try { siteId = getIntent().getStringExtra("siteId"); } catch (Exception e) { }
		try { siteName = getIntent().getStringExtra("siteName"); } catch (Exception e) { }
		try { siteIp = getIntent().getStringExtra("siteIp"); } catch (Exception e) { }
		try { companyName = getIntent().getStringExtra("companyName"); } catch (Exception e) { }
		try { unitNumber = getIntent().getStringExtra("unitNumber"); } catch (Exception e) { }
		try { workId = getIntent().getStringExtra("workId"); } catch (Exception e) { }
		try { workName = getIntent().getStringExtra("workName"); } catch (Exception e) { }

		ManageViews();		
	}

	@SuppressWarnings("deprecation")
	private void ManageViews() {
		try {
			// The title uses the logged-in user's company, not the passed companyName.
			ActivityTitle.UpdateCompanyTitleAndImage(User.companyName, User.companyId, ScreenWorkOrderReport.this);
		
			((TextView) findViewById(R.id.site_name_text)).setText(General.NullToEmpty(siteName));
			((TextView) findViewById(R.id.workorder_work_name)).setText(General.NullToEmpty(workName));
		
			findViewById(R.id.add_photo_add_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					General.visualizeClickEvent(v);
			    	Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			    	// The request code 1888 must match the check in onActivityResult, or the
			    	// captured photo is ignored.
			    	startActivityForResult(cameraIntent, 1888);
				}
			});
			// This tag marks the add button so that the save loop can tell it apart from photo
			// thumbnails.
			findViewById(R.id.add_photo_add_button).setTag(getString(R.string.add_photo_tag));
	
			findViewById(R.id.workorder_save_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						General.visualizeClickEvent(v);
						String fieldOperation = ((EditText) findViewById(R.id.workorder_operation)).getText().toString();
						// Text made only of whitespace counts as empty and shows the warning
						// instead of continuing.
						if (fieldOperation.trim().length() != 0) {				
							// Invoke ScreenWorkOrderConfirm
							Intent intent = new Intent(ApplicationClass.context, ScreenWorkOrderConfirm.class);
							
							// Save work order operation
							intent.putExtra("siteId", siteId);
							intent.putExtra("siteIp", siteIp);
							intent.putExtra("siteName", siteName);
							intent.putExtra("companyName", companyName);
							intent.putExtra("workId", General.NullToEmpty(workId));
							intent.putExtra("workName", General.NullToEmpty(workName));
							intent.putExtra("unitNumber", unitNumber);
							intent.putExtra("operation", fieldOperation);
							// The server time is fetched at the moment of saving and passed along
							// with the other details.
							intent.putExtra("serverTime", Downloader.getServerTime(siteIp));
				
							// Retrieve all work order images
							String images = "";
							LinearLayout viewImages = (LinearLayout) findViewById(R.id.add_photo_container);
							for (int i = 0; i < viewImages.getChildCount(); i++) {
								View curImage = viewImages.getChildAt(i);
								// Children with no tag, or with the add-button tag, are skipped,
								// and each thumbnail's tag is its cache file path; with two
								// thumbnails tagged A and B the result is A, then the photo
								// delimiter, then B, with no delimiter before the first.
								if (curImage.getTag() != null && !curImage.getTag().equals(getString(R.string.add_photo_tag)))
									images += (images.length() > 0 ? getString(R.string.photo_delimiter) : "") +
													curImage.getTag().toString();						
							}
							intent.putExtra("images", images);
				
							// Originate next activity with transition animation
							General.StartActivityWithTransition(ScreenWorkOrderReport.this, intent);
						} else {
							Toast.makeText(ApplicationClass.context, 
									R.string.workorder_empty_operation_value, 
									Toast.LENGTH_LONG).show();
							// Focus moves to the operation field after the empty-operation
							// warning.
							findViewById(R.id.workorder_operation).requestFocus();
						}
					} catch (Exception e) {
						ErrorHandler.PrintError(e);
					}
				}			
			});
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	// Handle photo visualization and add
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled captures and other request codes fall through with nothing added.
		if (requestCode == 1888 && resultCode == RESULT_OK) {
			try {
				// Without an output URI the camera app returns only a small bitmap in the "data"
				// extra, and that bitmap is what gets saved and displayed.
				final Bitmap photo = (Bitmap) data.getExtras().get("data");
				if (photo != null) {
					// Save photo to cache and retrieve its file identifier
					final File newImage = LocalFiles.SaveBitmapToCache(photo);
	
					// If saving to the cache fails, no thumbnail is added, so the photo is left
					// out of the report.
					if (newImage != null) {
						final ImageView viewImage = new ImageView(ApplicationClass.context);
						viewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
						viewImage.setImageBitmap(photo);
						viewImage.setTag(newImage.toString());
		
						final LinearLayout layout = (LinearLayout) findViewById(R.id.add_photo_container);
						// Thumbnails are square, twice Metrics._30DIPS on each side.
						layout.addView(viewImage, 
								new LinearLayout.LayoutParams(Metrics._30DIPS * 2, Metrics._30DIPS * 2));
						
						// Show picture in a dialog if clicked and allow image deletion
						viewImage.setOnClickListener(new View.OnClickListener() {				
							@Override
							public void onClick(View v) {
								General.visualizeClickEvent(v);
								
								// Initialize and set image for preview
								ImageView viewPreview = new ImageView(ScreenWorkOrderReport.this);
								// The preview and dialog are built on the activity rather than the
								// application context, because a dialog window needs an activity.
								viewPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
								viewPreview.setImageBitmap(photo);
								
								// Create AlertDialog with image preview and buttons
								AlertDialog alertDialog = new AlertDialog.Builder(ScreenWorkOrderReport.this)
									.setView(viewPreview)
									.setPositiveButton(getString(R.string.answer_ok), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											dialog.dismiss();
										}
									})
									.setNegativeButton(getString(R.string.answer_delete), new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											// The file is deleted and the thumbnail is removed
											// from the container, which drops its path from the
											// next save; any failure here is swallowed.
											try {
												// Delete image file and remove it from view layout
												newImage.delete();
												((LinearLayout) findViewById(R.id.add_photo_container)).removeView(viewImage);
												dialog.dismiss();
											} catch (Exception e) { }
										}
									})
								    .create();
							    alertDialog.show();
							}
						});
					}
				}
			} catch (Exception e) {
				Log.e("WorkOrderActivity.onActivityResult", e.toString() + " " + General.NullToEmpty(e.getMessage()));
			}
		}
	}	
}
