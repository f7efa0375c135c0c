/*
 * Runs a site audit form. onCreate picks the site id, name and IP from the intent extras, falling
 * back to the application's working site, then requests the question list. parseQuestionsResponse
 * turns the reply into one label plus one input view per question, all inside the questions
 * container. The inputs hold their own answers: EditText text, or a tag on the radio group or
 * checkbox row that change listeners keep up to date. On submit, the container's children are
 * walked in order to build a JSON answer string, which is posted with the cached photo paths.
 * DownloaderResponse handles both replies, dispatching on the tag each request passes.
 */
package com.solsavo.wsds.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.Compatibility;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.User;

import java.io.File;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenSiteReview extends ActivityClass {
	
	public static boolean FirstRun = true;
	
	/**
	 * Resolved once in onCreate. siteId and siteName go into both the question request and the
	 * answer request.
	 */
	private String siteId,siteName,siteIp;
	private Dialog dialogCS;

	@SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasCommonMenu = true;
		hasCommonTitle = true;
        setContentView(R.layout.screen_site_review);

        //get intent params
        siteId = getIntent().getStringExtra("siteId");
		siteName = getIntent().getStringExtra("siteName");
		siteIp = getIntent().getStringExtra("siteIp");
		// Intent extras take precedence and only missing ones fall back to the working site. The
		// result is written back to the shared static fields, so later reads of the working site
		// see the site this screen is using.
		if(siteId==null) siteId = ApplicationClass.getWorkingSiteId(false);
		if(siteName==null) siteName = ApplicationClass.getWorkingSiteName(false);
		if(siteIp==null) siteIp = ApplicationClass.getWorkingSiteIp(false);
		ApplicationClass.WorkingSiteId = siteId;
		ApplicationClass.WorkingSiteName = siteName;
		ApplicationClass.WorkingSiteIp = siteIp;

		//set data
		ManageViews();
		
		//get data
		General.ShowHideProgress(this,true);
		List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
		nameValuePairs.add(new BasicNameValuePair("siteid",General.NullToEmpty(siteId)));
		nameValuePairs.add(new BasicNameValuePair("sitename",General.NullToEmpty(siteName)));
		//If a proximity site is set
		if(!General.NullToEmpty(ApplicationClass.ProximitySiteIp).equals(""))
		{
			// The "questions" tag routes the reply to parseQuestionsResponse in
			// DownloaderResponse.
			new Downloader().GetURLResponse_Async("https://service.example/proximity/auditquestions.php", nameValuePairs, this, "questions");
		}
		else new Downloader().GetURLResponse_Async("https://service.example/proximity/auditquestions.php", nameValuePairs, this, "questions");
    }
	
	/**
	 * Fills the company title and the site name field. The name field is editable only when no
	 * site name is known, so a name can be typed for an unnamed site. Also attaches the camera,
	 * cancel and submit handlers. Any exception is only logged, which leaves whatever was already
	 * wired in place.
	 */
	private void ManageViews()
	{
		try 
		{
			ActivityTitle.UpdateCompanyTitleAndImage(User.companyName,User.companyId,this);
			//---------------------------Site Review Screen---------------------------//
			((EditText)findViewById(R.id.site_name_edit)).setText(General.NullToEmpty(siteName));
			((EditText)findViewById(R.id.site_name_edit)).setEnabled(General.NullToEmpty(siteName).length()==0);
			// Request code 1888 is the value onActivityResult checks before it treats the result
			// as a photo.
			findViewById(R.id.add_photo_add_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					General.visualizeClickEvent(v);
					Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					startActivityForResult(cameraIntent, 1888);
				}
			});
			// At submit, any photo-container child whose tag equals this string is skipped, so a
			// view carrying it is never sent as an image.
			findViewById(R.id.add_photo_add_button).setTag(getString(R.string.add_photo_tag));
			findViewById(R.id.site_review_cancel_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			findViewById(R.id.site_review_submit_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					General.visualizeClickEvent(v);
					
					//REQUIRED VALIDATIONS
					String fieldSiteName = ((EditText) findViewById(R.id.site_name_edit)).getText().toString();
					// The name is trimmed before the check, so a name of only spaces is rejected
					// as empty.
					if (fieldSiteName.trim().length()==0) {
						Toast.makeText(ApplicationClass.context, R.string.workorder_empty_site_name, Toast.LENGTH_LONG).show();
						findViewById(R.id.site_name_edit).requestFocus();
						return;
					}
					
					//GATHER ALL ANSWERS
					String jsonAnwsers = "[";
					// The JSON is assembled by hand from the views' order. Each tagged question
					// TextView opens an object with its id, and the input view that follows closes
					// it with a value. For example, a line-text answer "abc" to "Q1" followed by a
					// radio choice "Yes" for "Q2" gives [{ "id" : "Q1", "value" : "abc" } ,{ "id"
					// : "Q2", "value" : "Yes" } ]. The "id" is the question text, because that is
					// what the label's tag holds.
					LinearLayout viewQuestionsContainer = (LinearLayout) findViewById(R.id.questions_container);
					LinearLayout viewPhotosContainer = (LinearLayout) findViewById(R.id.add_photo_container);
					
					//---collect questions answers
					for (int i=0; i<viewQuestionsContainer.getChildCount(); i++){
						View view = viewQuestionsContainer.getChildAt(i);
						// The classes are compared for exact equality rather than with instanceof.
						// So an EditText is not caught by the TextView branch, and a RadioGroup,
						// which extends LinearLayout, is not caught by the checkbox branch.
						if (view.getClass().equals(TextView.class) && view.getTag() != null)
							jsonAnwsers +="{ \"id\" : " + JSONObject.quote(String.valueOf(view.getTag())) + ", ";
						else if (view.getClass().equals(EditText.class))
							jsonAnwsers +="\"value\" : " + JSONObject.quote(((EditText)view).getText().toString()) + " } " + 
									(i<viewQuestionsContainer.getChildCount()-1?",":"");
						else if (view.getClass().equals(RadioGroup.class))
							jsonAnwsers +="\"value\" : " + JSONObject.quote(String.valueOf(view.getTag())) + " } " +
							(i<viewQuestionsContainer.getChildCount()-1?",":"");
						else if (view.getClass().equals(LinearLayout.class) && view.getTag() != null) //checkboxes
							jsonAnwsers +="\"value\" : " + JSONObject.quote(String.valueOf(view.getTag())) + " } " +
							(i<viewQuestionsContainer.getChildCount()-1?",":"");
					}
					jsonAnwsers += "]";
					Log.i("Site Review","jsonAnwsers: " + jsonAnwsers);
					
					//get photos
					View curImage;
					// Any failure to show the progress indicator is ignored, so the submission
					// still goes ahead.
					try {
						General.ShowHideProgress(ScreenSiteReview.this,true);
					} catch (Exception ex) {}
					List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
					nameValuePairs.add(new BasicNameValuePair("siteid",General.NullToEmpty(siteId)));
					nameValuePairs.add(new BasicNameValuePair("sitename",fieldSiteName));
					nameValuePairs.add(new BasicNameValuePair("answers",jsonAnwsers));
					// Each parameter name uses the child index, so skipped children leave gaps.
					// For example, photos at indexes 1 and 3 are sent as images_1 and images_3.
					// Each value is the cached file path stored in the view's tag by
					// onActivityResult.
					for (int i=0; i<viewPhotosContainer.getChildCount();i++)
					{
						curImage = viewPhotosContainer.getChildAt(i); 
						if(curImage.getTag()==null || curImage.getTag().equals(getString(R.string.add_photo_tag))) continue;
						nameValuePairs.add(new BasicNameValuePair("images_" + String.valueOf(i), curImage.getTag().toString()));
					}
					// The "answers" tag sends the reply to the result branch of
					// DownloaderResponse.
					new Downloader().GetURLResponse_Async("https://service.example/proximity/auditreport.php", nameValuePairs, ScreenSiteReview.this, "answers");
				}
			});
		} catch (Exception ex1) {
			ErrorHandler.PrintError(ex1);
		}
	}
	
	/**
	 * Expects a JSON array of objects with "id", "q" and "type", and an optional "options" string.
	 * Views are appended in question order: a numbered label, then the input for that type. An
	 * unknown type gets only the label. On any exception the loop stops, questions already added
	 * stay on screen, the progress indicator is hidden and false is returned.
	 */
	@SuppressWarnings("deprecation")
	private boolean parseQuestionsResponse(String response)
	{
		try
		{
			LinearLayout viewQuestionsContainer = (LinearLayout) findViewById(R.id.questions_container);
			JSONArray jsonArray = new JSONArray(response);
			for (int i = 0; i < jsonArray.length(); i++)
			{
				//Prepare for the loop (every question must have an id)
				((JSONObject) jsonArray.get(i)).getString("id");
				String questionText = ((JSONObject) jsonArray.get(i)).getString("q");
				String questionType = ((JSONObject) jsonArray.get(i)).getString("type");
				// When "options" is missing the string stays empty. "".split(";") yields one empty
				// element, so a radio or checkbox question without options gets a single blank
				// choice.
				String questionOptions = "";
				try { questionOptions = ((JSONObject) jsonArray.get(i)).getString("options");
				} catch (Exception ex) {}

				TextView viewText = new TextView(this);
				viewText.setText(String.valueOf(i+1) + ". " + questionText);
				Metrics.setTextSize(viewText, Metrics.TEXT_SIZE_MEDIUM);
				viewText.setTextColor(Color.WHITE);
				// The question text, not the server id, is kept as the tag. Submit sends this tag
				// as the answer's "id".
				viewText.setTag(questionText);
				viewQuestionsContainer.addView(viewText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
				
				// Line text and area text differ only in the number of visible lines, one versus
				// three.
				if (questionType.equalsIgnoreCase("linetext"))
				{
					EditText viewEdit = new EditText(this);
					Compatibility.setBackground(viewEdit,getResources().getDrawable(R.drawable.box_black_white_stroke));
					viewEdit.setTextColor(Color.WHITE);
					viewEdit.setTag(questionText);
					viewEdit.setLines(1);viewEdit.setPadding(Metrics.ConvertDipToPixels(10),Metrics.ConvertDipToPixels(10),Metrics.ConvertDipToPixels(10),Metrics.ConvertDipToPixels(10));
					viewEdit.setGravity(Gravity.TOP|Gravity.LEFT);
					viewQuestionsContainer.addView(viewEdit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
					// The layout params are read back after addView so the 20dp bottom margin can
					// be set on the object the container actually uses.
					LinearLayout.LayoutParams llp = (LayoutParams) viewEdit.getLayoutParams();
					llp.bottomMargin = Metrics.ConvertDipToPixels(20);
					viewEdit.setLayoutParams(llp);
				}
				else if (questionType.equalsIgnoreCase("radio"))
				{
					// The group's tag starts as "", so an unanswered radio question submits an
					// empty value. The per-button tags of question|index are not read by the
					// submit code.
					RadioGroup viewLayout = new RadioGroup(this);
					viewLayout.setOrientation(LinearLayout.HORIZONTAL);
					viewQuestionsContainer.addView(viewLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
					LinearLayout.LayoutParams llp = (LayoutParams) viewLayout.getLayoutParams();
					llp.bottomMargin = Metrics.ConvertDipToPixels(20);
					viewLayout.setLayoutParams(llp);
					viewLayout.setTag("");
					// Options are separated by semicolons. For example, "Yes;No;N/A" gives three
					// buttons.
					String[] optionArray = questionOptions.split(";");
					for (int o=0; o<optionArray.length; o++)
					{
						RadioButton viewRadio = new RadioButton(this);
						viewRadio.setText(optionArray[o]);
						viewRadio.setTextColor(Color.WHITE);
						viewRadio.setTag(questionText + "|" + String.valueOf(o));
						// The initial width of 10 is replaced by a width of 0 and a weight of 1,
						// so all options share the row equally.
						viewLayout.addView(viewRadio, new LinearLayout.LayoutParams(10,LayoutParams.WRAP_CONTENT));
						LinearLayout.LayoutParams llp1 = (LayoutParams) viewRadio.getLayoutParams();
						llp1.width = 0;
						llp1.weight = 1.0f;
						viewRadio.setLayoutParams(llp1);
						viewRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								// Only the check event writes the tag. The RadioGroup unchecks the
								// previous button itself, so the group's tag always holds the
								// latest choice's text.
								if (isChecked) ((View) buttonView.getParent()).setTag(buttonView.getText());
							}
						});
					}
				}
				else if (questionType.equalsIgnoreCase("checkboxes"))
				{
					// The row's tag holds the checked option texts joined by semicolons, in the
					// order they were checked. Submit sends that string as the value.
					LinearLayout viewLayout = new LinearLayout(this);
					viewLayout.setOrientation(LinearLayout.HORIZONTAL);
					viewQuestionsContainer.addView(viewLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
					LinearLayout.LayoutParams llp = (LayoutParams) viewLayout.getLayoutParams();
					llp.bottomMargin = Metrics.ConvertDipToPixels(20);
					viewLayout.setLayoutParams(llp);
					viewLayout.setTag("");
					String[] optionArray = questionOptions.split(";");
					for (int o=0; o<optionArray.length; o++)
					{
						CheckBox viewCheck = new CheckBox(this);
						viewCheck.setText(optionArray[o]);
						viewCheck.setTextColor(Color.WHITE);
						viewCheck.setTag(questionText + "|" + String.valueOf(o));
						viewLayout.addView(viewCheck, new LinearLayout.LayoutParams(10,LayoutParams.WRAP_CONTENT));
						LinearLayout.LayoutParams llp1 = (LayoutParams) viewCheck.getLayoutParams();
						llp1.width = 0;
						llp1.weight = 1.0f;
						viewCheck.setLayoutParams(llp1);
						viewCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
								View viewParent = (View) buttonView.getParent();
								// A null tag is treated as empty, so the first check starts a
								// fresh list.
								String tagParent = General.NullToEmpty(viewParent.getTag()==null?"":viewParent.getTag().toString());
								// An unchecked option leaves the tag, for example "A;B" gives "B".
								if (!isChecked) { viewParent.setTag((";" + tagParent + ";").replace(";" + buttonView.getText() + ";", ";").replaceAll("^;|;$", "")); return; }
								// Texts already found in the tag are not appended again. Whole
								// options are compared, so "Gas" is still added beside "Gas detector".
								if ((";" + tagParent + ";").contains(";" + buttonView.getText() + ";")) return;
								// The separator is added only when the list is not empty. Checking
								// A and then B gives "A" and then "A;B".
								viewParent.setTag(tagParent + (tagParent.length()>0?";":"") + buttonView.getText());
							}
						});
					}
				}
				else if (questionType.equalsIgnoreCase("areatext"))
				{
					EditText viewEdit = new EditText(this);
					Compatibility.setBackground(viewEdit,getResources().getDrawable(R.drawable.box_black_white_stroke));
					viewEdit.setTextColor(Color.WHITE);
					viewEdit.setTag(questionText);
					viewEdit.setLines(3);viewEdit.setPadding(Metrics.ConvertDipToPixels(10),Metrics.ConvertDipToPixels(10),Metrics.ConvertDipToPixels(10),Metrics.ConvertDipToPixels(10));
					viewEdit.setGravity(Gravity.TOP|Gravity.LEFT);
					viewQuestionsContainer.addView(viewEdit, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));
					LinearLayout.LayoutParams llp = (LayoutParams) viewEdit.getLayoutParams();
					llp.bottomMargin = Metrics.ConvertDipToPixels(20);
					viewEdit.setLayoutParams(llp);
				}
			}
			// The indicator is hidden only after every question view is built.
			General.ShowHideProgress(ScreenSiteReview.this,false);
			return true;
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
			General.ShowHideProgress(ScreenSiteReview.this,false);
			return false;
		}
	}
	
	/**
	 * First dismisses and clears any open dialog. A reply containing the downloader's error marker
	 * shows a network message. Otherwise the reply is routed by tag. Any exception is logged, and
	 * the progress indicator is hidden at the end on the paths that reach it.
	 */
	public void DownloaderResponse(String response, String Tag)
	{
		try
		{
			try {if (dialogCS!=null) dialogCS.dismiss();} catch (Exception ex) {}
			dialogCS = null;

			if (response.contains("#!DOWNLOADER_ERROR!#"))
			{
				General.MessageBox(getString(R.string.network_error), getString(R.string.activate_valid_connection), this);
				try {General.ShowHideProgress(ScreenSiteReview.this,false);} catch (Exception ex) {}
				return;
			}
			else
			{
				if (Tag.equals("questions"))
				{
					parseQuestionsResponse(response);
				}
				else if (Tag.equals("answers"))
				{
					// A null result ends handling here, with no toast and no change to the screen.
					JSONObject jsonObject = Downloader.parseJSONResponse(response, this);
					if (jsonObject == null)
					{
						return;
					}
					
					// The server's message is shown whatever the result. Only "data.result" equal
					// to "1" closes the screen; any other value keeps the form so it can be sent
					// again. Missing keys throw and are logged by the catch.
					Toast.makeText(this, jsonObject.getJSONObject("data").getString("message"), Toast.LENGTH_LONG).show();
					
					if (jsonObject.getJSONObject("data").getString("result").equals("1")) finish();
				}
			}
		}
		catch (Exception ex)
		{
			ErrorHandler.PrintError(ex);
		}
		General.ShowHideProgress(ScreenSiteReview.this,false);
	}
	
	/**
	 * Handles only request 1888 with RESULT_OK. The camera's "data" extra bitmap is saved to the
	 * cache and shown as a square thumbnail two _25DIPS wide in the photo container. If saving
	 * fails, no thumbnail is added, so nothing is submitted for that photo.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1888 && resultCode == RESULT_OK)
		{
			try 
			{
				@SuppressWarnings("deprecation")
				final Bitmap photo = (Bitmap) data.getExtras().get("data");
				if (photo!=null)
				{
					final File newImage = LocalFiles.SaveBitmapToCache(photo);
					if(newImage==null) return;
					final ImageView viewImage = new ImageView(ApplicationClass.context);
					viewImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
					viewImage.setImageBitmap(photo);
					// The saved file's path is kept as the tag. The submit loop sends this tag as
					// the image parameter.
					viewImage.setTag(newImage.toString());
					((LinearLayout) findViewById(R.id.add_photo_container)).addView(viewImage,
							new LinearLayout.LayoutParams(Metrics._25DIPS*2,Metrics._25DIPS*2));
					viewImage.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							General.visualizeClickEvent(v);
							ImageView viewPreview = new ImageView(ScreenSiteReview.this);
							viewPreview.setScaleType(ImageView.ScaleType.FIT_CENTER);
							viewPreview.setImageBitmap(photo);
							// Tapping a thumbnail opens a preview. "Delete" removes the cached
							// file and the thumbnail, so that photo is no longer submitted.
							final AlertDialog alertDialog = new AlertDialog.Builder(ScreenSiteReview.this)
							.setView(viewPreview)
							.setPositiveButton(getString(R.string.answer_ok), new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
						            dialog.dismiss();
						        }
							}).setNegativeButton(getString(R.string.answer_delete), new DialogInterface.OnClickListener() {
						        public void onClick(DialogInterface dialog, int whichButton) {
						        	try
						        	{
						        		newImage.delete();
						        		((LinearLayout) findViewById(R.id.add_photo_container))
										.removeView(viewImage);
										dialog.dismiss();
						        	}catch(Exception ex){}
						        }
							}).create();
							alertDialog.show();
						}
					});
				}
			}catch(Exception e){Log.e("SiteReviewActivity.onActivityResult",e.toString() + " " + General.NullToEmpty(e.getMessage()));}
		}
	}

}
