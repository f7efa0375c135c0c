/*
 * Shows a pre-job hazard questionnaire for a site and posts the answers back to the server.
 * onCreate takes the site from the intent or the working site, wires the views in ManageViews and
 * requests the questions. DownloaderResponse receives the reply under the tag "get_questions".
 * ParseServerResponse then groups the questions into PageObjects and builds a scrolling view for
 * each, and the AfterParse handler installs the adapter and enables the buttons. Each answer
 * widget writes straight into its PreJobHazardQuestion.answer, so the submit handler only walks
 * the pages to check and serialize the answers before posting them under the tag "post_data",
 * whose reply decides the next screen.
 */
package com.solsavo.wsds.activities;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.objects.ExtendedImageDownloader;
import com.solsavo.wsds.objects.ExtendedVideoView;
import com.solsavo.wsds.statics.ActivityTitle;
import com.solsavo.wsds.statics.Compatibility;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.LocalFiles;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.PreJobHazardQuestion;
import com.solsavo.wsds.structures.PreJobHazardQuestion.QUESTION_TYPE;
import com.solsavo.wsds.structures.User;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ScreenPreJobHazard extends ActivityClass {
	
	/**
	 * One swipeable page: either a header page whose title fills the view, or a page holding
	 * consecutive questions. Its viewgroup is built once during parsing and reused by the adapter
	 * each time the page is shown.
	 */
	public class PageObject
	{
		public ArrayList<PreJobHazardQuestion> questions = new ArrayList<PreJobHazardQuestion>(); 
		public String title;
		/**
		 * A header page gets no questions; the next ordinary question opens a new page instead.
		 */
		public boolean isHeader;
		/**
		 * Set to the list position when the page is created, and set again in instantiateItem.
		 */
		public int index;
		/**
		 * Only set on header pages; onConfigurationChanged resizes it to the new visible page
		 * height.
		 */
		public TextView viewMainCaption;
		public ViewGroup viewgroup;
	}
	
	/**
	 * Rebuilt by ParseServerResponse and read by the adapter, the submit handler and
	 * onConfigurationChanged.
	 */
	private	ArrayList<PageObject>	pages = new ArrayList<PageObject>();
	private	ViewPager	viewPager;
	private	String		siteId, siteName;
	private	ParsingThread	parsingThread;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);
        hasCommonMenu = true;
        hasCommonTitle = true;
        
        setContentView(R.layout.screen_pre_job_hazard);
        
        // Intent extras take priority; each missing one falls back separately to the application's
        // working site.
        siteId = getIntent().getStringExtra("siteId");
        siteName = getIntent().getStringExtra("siteName");
        
        if (siteId == null)
        	siteId = ApplicationClass.getWorkingSiteId(false);
	    if (siteName == null)
	    	siteName = ApplicationClass.getWorkingSiteName(false);
        
	    // first initialize the activity children views
	    ManageViews();
	    
	    // now build and pass the http request
        General.ShowHideProgress(this, true);
		// Null site, name or credential values become empty strings before being sent. The reply
		// arrives in DownloaderResponse with the tag "get_questions".
		List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
		nameValuePairs.add(new BasicNameValuePair("siteid", General.NullToEmpty(siteId)));
		nameValuePairs.add(new BasicNameValuePair("sitename", General.NullToEmpty(siteName)));
		nameValuePairs.add(new BasicNameValuePair("username", General.NullToEmpty(User.username)));
		nameValuePairs.add(new BasicNameValuePair("password", General.NullToEmpty(User.password)));
	    new Downloader().GetURLResponse_Async("https://server.example/fetchpjha.php", nameValuePairs, this, "get_questions");
    }

    @Override
	public void onConfigurationChanged( Configuration newConfig )
	{
		// Rezise the elements 
		super.onConfigurationChanged(newConfig);

		// The base view's height is captured now, before the layout reflects the new
		// configuration, so the runnable can tell when the relayout has happened.
		try
		{
			final View viewBase = findViewById(R.id.activity_base);
			final int viewBaseHeight = viewBase.getMeasuredHeight();
			
			final Handler handlerMetrics = new Handler();
		    final Runnable runnableMetrics = new Runnable()
		    {
		        public void run()
		        {
		        	try
		        	{
		        		// Removing any queued copy first means at most one instance is pending
		        		// before it possibly reposts itself.
		        		handlerMetrics.removeCallbacks(this);
		        		
		        		if (viewBase.getMeasuredHeight() == viewBaseHeight)
		        			// in case the activity is not yet updated with the new configuration, try again
		        			handlerMetrics.post(this);
		        		else
		        		{
		        			// Header captions are resized by the same rule used when they were
		        			// built, the pager height minus the tab strip height; for example a
		        			// 1000px pager with a 60px strip gives a 940px caption.
		        			for (int i = 0; i < pages.size(); i++)
		        				if (pages.get(i).viewMainCaption != null)
		        				{
		        					((LinearLayout.LayoutParams)pages.get(i).viewMainCaption.getLayoutParams()).height = viewPager.getMeasuredHeight() - findViewById(R.id.pagertabstrip).getMeasuredHeight();
		        					pages.get(i).viewMainCaption.requestLayout();
		        				}
		        		}
		        	}
		        	catch (Exception e) {}
		        	
		        } // run
		    }; // runnableMetrics
		    
		    handlerMetrics.post(runnableMetrics);
		}
		catch (Exception e) { ErrorHandler.PrintError(e); }
	} // public void onConfigurationChanged(Configuration newConfig) 
    
	/**
	 * Runs ParseServerResponse on the response field, which must be set before run, then posts a
	 * message to AfterParse so that adapter setup happens in the handler.
	 */
	private class ParsingThread extends Thread
    {
    	public String response;
    	
    	@Override
    	public void run()
    	{
    		try
    		{
    			Message newMsg = new Message();
    			
    			// parse the questions and build the page views
				ScreenPreJobHazard.this.ParseServerResponse(response);
				
				// notify the activity
				newMsg.obj = System.currentTimeMillis();				
				// The message carries only a timestamp, which AfterParse never reads; the delivery
				// itself is the signal.
				AfterParse.sendMessage(newMsg);
    		}
    		catch ( Exception e ) { ErrorHandler.PrintError(e); }
    	} // run
    } // private class ParsingThread extends Thread 
    
    @SuppressWarnings("deprecation")
	private void ManageViews()
    {
    	try
    	{  
    		// A limit of 100 keeps up to 100 pages on each side attached. Since every page view is
    		// prebuilt, detaching one would only remove it from the pager, not lose its answers.
    		viewPager = (ViewPager) findViewById(R.id.viewpager);
    		// set the maximum cached pages
    		viewPager.setOffscreenPageLimit(100);
    		
    		// the page rotation effect needs api level 11 (3.0)
    		if (Build.VERSION.SDK_INT >= 11)
    			viewPager.setPageTransformer(true, new ViewPager.PageTransformer() {
        			// Rotates each page about the Y axis in proportion to its offset: a page one
        			// full width to the right (position 1) turns -30 degrees, and the centered
        			// page stays at 0.
        			@TargetApi(11)
        			@SuppressLint("NewApi")
        			public void transformPage(View view, float position) { view.setRotationY(position * -30); }
        		});
        		
			((PagerTabStrip)findViewById(R.id.pagertabstrip)).setTextColor(Color.WHITE);
    		
    		// set on-click listener to the cancel button
    		findViewById(R.id.cancel_button).setEnabled(false);
    		// Both buttons stay disabled until AfterParse installs the adapter, so nothing can be
    		// submitted or cancelled before the pages exist.
    		findViewById(R.id.cancel_button).setOnClickListener(new View.OnClickListener()
			{
				public void onClick( View v ) { ScreenPreJobHazard.this.finish(); }
			});
    		
    		// set on-click listener to the submit button
    		findViewById(R.id.submit_button).setEnabled(false);
        	findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener()
    		{
    			// Walks every question in page order. The first required question whose answer is
    			// empty or only whitespace shows a toast and stops the submit, and nothing is
    			// sent.
    			public void onClick( View v )
    			{
    				try
					{
    					General.visualizeClickEvent(v);
    					
    					// The array is built by hand, and each answer becomes a one-key object
    					// from question text to answer, e.g. [{ "Wear gloves?" : "Yes" } , { "Tool
    					// used" : "2" } ].
    					String jsonAnwsers = "[";
    					
    					// check validation info and formulate the json string object
    					for (int pageIndex = 0; pageIndex < pages.size(); pageIndex++)
    					{
    						PageObject curPage = pages.get(pageIndex);
    						for (int questionIndex = 0; questionIndex < curPage.questions.size(); questionIndex++)
        					{
    							PreJobHazardQuestion curQuestion = curPage.questions.get(questionIndex); 
    							if (curQuestion.isRequired && General.NullToEmpty(curQuestion.answer).trim().equals(""))
    							{
    								Toast.makeText(ScreenPreJobHazard.this, getString(R.string.pre_job_hazard_answer_required), Toast.LENGTH_LONG).show();
    								return;
    							}
    							
    							// A comma goes before every answer but the first, so pages without
    							// questions leave no stray comma.
    							if (!jsonAnwsers.equals("["))
    								jsonAnwsers += ", ";
    							
    							// JSONObject.quote adds the surrounding quotes and escapes
    							// characters such as quotes and backslashes, so any question text
    							// or answer keeps the array valid.
    							jsonAnwsers += "{ " + JSONObject.quote(String.valueOf(curQuestion.text)) + " : " + JSONObject.quote(String.valueOf(curQuestion.answer)) + " } "; 
        					}
    					}
						jsonAnwsers += "]";
						
						Log.i("Pre-Job Hazard Assesment", "jsonAnwsers: " + jsonAnwsers);
						
						// The answers go in the "filling" parameter along with the site and the
						// device model. The reply returns to DownloaderResponse under "post_data".
						List<NameValuePair> nameValuePairs = Downloader.GetDefaultHttpRequestParameters();
						nameValuePairs.add(new BasicNameValuePair("siteid", General.NullToEmpty(siteId)));
						nameValuePairs.add(new BasicNameValuePair("sitename", General.NullToEmpty(siteName)));
						nameValuePairs.add(new BasicNameValuePair("filling", jsonAnwsers));
						nameValuePairs.add(new BasicNameValuePair("devicetype", Build.MODEL));
						new Downloader().GetURLResponse_Async("https://server.example/proximity/pjhareport.php", 
        						  nameValuePairs, ScreenPreJobHazard.this, "post_data");
					}
    				catch ( Exception e ) { ErrorHandler.PrintError(e); }
    			}
    		});
    	}
    	catch (Exception e) { ErrorHandler.PrintError(e); }
    }
    
    /**
     * Runs once parsing has filled pages. The new adapter makes the pager call instantiateItem for
     * the prebuilt views, and only then are cancel and submit enabled. The progress indicator
     * shown in onCreate is hidden even when installing the adapter fails.
     */
    private Handler AfterParse = new Handler()
    {
  	   @Override
  	   public void handleMessage(Message msg)
  	   {
  		   try
  		   {
  			   viewPager.setAdapter(new ViewPagerAdapter());
  			   findViewById(R.id.cancel_button).setEnabled(true);
          	   findViewById(R.id.submit_button).setEnabled(true);
  		   }
  		   catch (Exception e) { ErrorHandler.PrintError(e); }
  		   
  		   // hide the progress dialog
  		   try { General.ShowHideProgress(ScreenPreJobHazard.this, false); }
  		   catch (Exception e) {}
  	   } // handleMessage(Message msg)
     }; // AfterParse
    
    /**
     * Serves the views already built in ParseServerResponse and creates none itself. It must be
     * installed only after pages is complete, since getCount reads the list's size.
     */
    public class ViewPagerAdapter extends PagerAdapter
    {
    	private	boolean	captionFixRunned = false;
    	
    	public ViewPagerAdapter()
    	{
    		captionFixRunned = false;
    	}
    	
        @Override
        public int getCount() { return pages.size(); }	

        /**
         * instantiateItem returns the page view itself as the key, so an identity comparison is
         * enough.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) { return view == (View)object; }

        @Override
        public CharSequence getPageTitle(int position) { return pages.get(position).title; }
        
        /**
         * Only detaches the view while the PageObject keeps it. Showing the same position again
         * re-adds the same view with its entered answers.
         */
        @Override
        public void destroyItem(ViewGroup pager, int position, Object view)
        { ((ViewPager)pager).removeView((View)view); }
        
        @Override
        public Object instantiateItem(ViewGroup pager, int position)
        {
        	// The prebuilt viewgroup is attached as it is. On failure an empty View is returned so
        	// that the pager still gets a key.
        	try
    		{
    			PageObject curPage = pages.get(position);
    			curPage.index = position;
    			
    			viewPager.addView(curPage.viewgroup, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    			
    			// return the page view as the ui visual
    			return curPage.viewgroup;
    		}
    		catch (Exception e) { ErrorHandler.PrintError(e); return new View(ScreenPreJobHazard.this); }
        }
    }
    
    /**
     * Callback for both requests made by this screen, told apart by tag. A response containing the
     * downloader's error marker shows a network message. Otherwise the JSON must parse and show
     * the user as logged in, or the method returns silently.
     */
    public void DownloaderResponse(String response, String tag)
    {
    	try
    	{
    		if (response.contains("#!DOWNLOADER_ERROR!#"))
    			General.MessageBox(	getString(R.string.network_error),
    								getString(R.string.activate_valid_connection),
    								ScreenPreJobHazard.this);
    		else
    		{
    			JSONObject jsonObject = Downloader.parseJSONResponse(response, ScreenPreJobHazard.this);
    			if (jsonObject == null || !General.UserLoggedIn(jsonObject))
    				return;
    			
    			if (tag.equals("get_questions"))
    			{
    				// The company title and image are refreshed from the same reply before its
    				// questions are parsed.
    				ActivityTitle.UpdateCompanyTitleAndImageWithJSON(jsonObject, this);
    				
    				// parse the pre job hazard questions
    				parsingThread = new ParsingThread(); parsingThread.response = response; parsingThread.run();
    			} 
    			else if (tag.equals("post_data"))
    			{
    				// The server's message is shown whatever the result; only the result "1"
    				// leaves this screen.
    				Toast.makeText(this, jsonObject.getJSONObject("data").getString("message"), Toast.LENGTH_LONG).show();
    				if (jsonObject.getJSONObject("data").getString("result").equals("1"))
    				{
    					try
    					{
    						Class<?> newScreenClass;
    						// User types up to 4 go on to the work order screen and type 5 to the
    						// PVR screen, in both cases only when a site id is known, otherwise
    						// home. Any other type returns without navigating or finishing, so the
    						// form stays open.
    						if (User.type <= 4)
    							newScreenClass = General.NullToEmpty(siteId).equals("") ? ScreenHome.class : ScreenWorkOrder.class;
    						else if (User.type == 5)
    							newScreenClass = General.NullToEmpty(siteId).equals("") ? ScreenHome.class : ScreenPVR.class;
    						else
    							return;
							
							// The site and company are passed on so that the next screen opens for
							// the same site.
							Intent intent = new Intent(ApplicationClass.context, newScreenClass);
							intent.putExtra("siteId", siteId);
							intent.putExtra("siteName", siteName);
							intent.putExtra("companyName", User.companyName);
		    				General.StartActivityWithTransition(this, intent);
    					}
    					catch (Exception e) { ErrorHandler.PrintError(e); }

    					// now kill this screen
    					finish();
    				}
    			}
    			// Returning here skips the progress hiding at the end, so that code runs only
    			// after the network-error branch; for "get_questions" the indicator is hidden by
    			// AfterParse.
    			return;
    		}
    	}
    	catch ( Exception e )
    	{
    		// An exception in either branch is logged, and the indicator is hidden before
    		// returning.
    		ErrorHandler.PrintError(e);
    		
    		// hide the progress dialog
    		try { General.ShowHideProgress(ScreenPreJobHazard.this, false); }
    		catch (Exception ee) {}
    		return;
    	}
    	
    	// hide the progress dialog
		try { General.ShowHideProgress(ScreenPreJobHazard.this, false); }
		catch (Exception ee) {}
    }
    
    /**
     * Turns data.pjha_questions into pages, then builds one scrolling view per page. A MAIN_HEADER
     * or PAGE_HEADER item closes the current page and opens a new one titled with its text. Other
     * items join the current page unless there is none or it is a header page, in which case a
     * page named "Page " plus its index is opened. For example MAIN_HEADER "Intro", EDIT_LINE a,
     * PAGE_HEADER "Tools", RADIO b, CHECKBOX c gives three pages: "Intro", "Page 1" with a, and
     * "Tools" with b and c.
     */
    private	void ParseServerResponse(String response)
    {
    	try
		{
    		// Clearing first means a repeated parse replaces the pages instead of appending to
    		// them.
    		pages.clear();
			
			PageObject curPage = null;
			
			JSONObject jsonObj = new JSONObject(response).getJSONObject("data");
			JSONArray jsonArray = jsonObj.getJSONArray("pjha_questions");
			for (int i = 0; i < jsonArray.length(); i += 1)
			{
				JSONObject jsonQuestion = (JSONObject)jsonArray.get(i);
				
				PreJobHazardQuestion question = new PreJobHazardQuestion().CreateFromJSON(jsonQuestion);
				
				switch (question.type)
				{
					case MAIN_HEADER:
						// new page
						if (curPage != null)
							pages.add(curPage);
						curPage = new PageObject();
						// The index is the position this page will get once added, because the
						// previous page was added just before.
						curPage.index = pages.size();
						curPage.title = question.text;
						curPage.isHeader = true;
						break;
					case PAGE_HEADER:
						// new page
						if (curPage != null)
							pages.add(curPage);
						curPage = new PageObject();
						curPage.index = pages.size();
						curPage.title = question.text;
						curPage.isHeader = false;
						break;
					default:
						if (curPage == null || curPage.isHeader)
						{
							// new page
							if (curPage != null)
								pages.add(curPage);
							curPage = new PageObject();
							curPage.index = pages.size();
							// Because the index counts earlier pages, an untitled page at the very
							// start is named "Page 0".
							curPage.title = "Page " + String.valueOf(curPage.index);
							curPage.isHeader = false;
						}
						curPage.questions.add(question);
						break;
				}
			}
			
			// keep the last page as well
			if (curPage != null)
				pages.add(curPage);
			
			// for each page, construct the view children
			for (int i = 0; i < pages.size(); i++)
			{
				// Each page is a ScrollView around a vertical LinearLayout, so a long question
				// list scrolls inside the page while the pager handles horizontal swipes.
				ScrollView viewQuestionsScroll = new ScrollView(ApplicationClass.context);
				final LinearLayout viewQuestionsContainer = new LinearLayout(ApplicationClass.context); // parent layout object
				viewQuestionsContainer.setOrientation(LinearLayout.VERTICAL);
				viewQuestionsScroll.addView(viewQuestionsContainer);
				
				PageObject page = pages.get(i);
				
    			// This per-page try means a failing question, such as a manualId that is not an
    			// integer, logs the error and stops building the rest of that page. The partly
    			// built view is still assigned below, and later pages are still built.
    			try
    			{
    				if (page.isHeader)
    				{
    					final TextView viewText = new TextView(ScreenPreJobHazard.this);
    					viewText.setText(page.title);
    					Metrics.setTextSize(viewText, Metrics.TEXT_SIZE_LARGE);
    					viewText.setTextColor(Color.WHITE);
    					viewText.setGravity(Gravity.CENTER);
    					viewText.setPadding(Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS, Metrics._5DIPS);
    					// The caption is sized to the pager's current height minus the tab strip,
    					// so it fills the visible page; onConfigurationChanged applies this rule
    					// again after rotation.
    					viewQuestionsContainer.addView(viewText, new LayoutParams(LayoutParams.FILL_PARENT, 
    																			  viewPager.getMeasuredHeight() - findViewById(R.id.pagertabstrip).getMeasuredHeight()));
						page.viewMainCaption = viewText;
    				}
    				else
    				{
    					for (int q = 0; q < page.questions.size(); q++)
    					{
    						final PreJobHazardQuestion question = page.questions.get(q);
    						
        					// Each question gets a horizontal row for its label and, when it has a
        					// manual, a PDF icon. Any separate answer widget goes below that row
        					// in the page container.
        					final LinearLayout viewQuestionHeaderContainer = new LinearLayout(ApplicationClass.context);
        					viewQuestionHeaderContainer.setOrientation(LinearLayout.HORIZONTAL);
        					viewQuestionHeaderContainer.setGravity(Gravity.CENTER_VERTICAL);
        					viewQuestionsContainer.addView(viewQuestionHeaderContainer);
        					
        					ImageView viewManual = null;
        					// A manualId above zero means the question has a manual; parseInt
        					// throws on a non-numeric id, and the page's catch handles it.
        					if (Integer.parseInt(question.manualId) > 0)
        					{
        						viewManual = new ImageView(ScreenPreJobHazard.this);
        						viewManual.setImageResource(R.drawable.file_pdf);
        						
        						viewManual.setOnClickListener(new View.OnClickListener()
    							{
    								public void onClick( View v )
    								{
    									// Show the Manual form
    									Intent intent = new Intent( ScreenPreJobHazard.this, ScreenPDF.class );
    									// Manuals are stored as "manual_" + id + "-" + the encoded title
    									try
    									{
    										// The last matching file in the listing wins, and
    										// files still ending in ".downloading" are skipped. If
    										// none match, or the listing fails and is logged,
    										// ScreenPDF still starts, without the file name extra.
    										for (File child : new File(LocalFiles.EXTERNAL_WSDS_DIRECTORY).listFiles(LocalFiles.MANUAL_FILES_FILTER))
    											if (child.getName().startsWith("manual_" + question.manualId + "-") && !child.getName().endsWith(".downloading"))
    												intent.putExtra( ScreenPDF.EXTRA_PDFFILENAME, child.getPath() );
    									}
    									catch (Exception ex)
    									{
    										ErrorHandler.PrintError(ex);
    									}
    									startActivity( intent );
										
    								}
    							});
        					}
        					
        					// A single-line checkbox question puts the checkbox itself in the
        					// header row with the question as its text, so it needs no separate
        					// widget below.
        					if (question.type == QUESTION_TYPE.CHECKBOX_ONE_LINE)
        					{
        						final CheckBox viewCheck = new CheckBox(ScreenPreJobHazard.this);
        						viewCheck.setText(question.text);
        						viewCheck.setTextColor(question.isRequired ? Color.WHITE : Color.GRAY);
        						// A width of 0 with weight 1 lets the label take all the row space
        						// left after the manual icon.
        						viewQuestionHeaderContainer.addView(viewCheck, new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        						((LinearLayout.LayoutParams)viewCheck.getLayoutParams()).weight = 1;
        						viewCheck.requestLayout();
        						
        						viewCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
								{
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
									{
										// Each toggle overwrites the answer with "Yes" or "No".
										question.answer = (isChecked ? "Yes" : "No");
									}
								});
        						
        						if (Integer.parseInt(question.manualId) > 0 && viewManual != null)
    								viewQuestionHeaderContainer.addView(viewManual, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        					}
        					else
        					{
    							final TextView viewText = new TextView(ScreenPreJobHazard.this);
    							viewText.setText(question.text);
    							Metrics.setTextSize(viewText, Metrics.TEXT_SIZE_MEDIUM);
    							viewText.setTextColor(question.isRequired ? Color.WHITE : Color.GRAY);
    							// Questions with a manual also get the PDF drawable at the right
    							// of their label.
    							if (Integer.parseInt(question.manualId) > 0)
    								viewText.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.file_pdf), null);
    							
    							viewQuestionHeaderContainer.addView(viewText, new LayoutParams(0, LayoutParams.WRAP_CONTENT));
        						((LinearLayout.LayoutParams)viewText.getLayoutParams()).weight = 1;
        						viewText.requestLayout();
        						
        						if (Integer.parseInt(question.manualId) > 0 && viewManual != null)
    								viewQuestionHeaderContainer.addView(viewManual, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        						
        						if (question.type == QUESTION_TYPE.EDIT_LINE)
        						{
        							final EditText viewEdit = new EditText(ScreenPreJobHazard.this);
        							Compatibility.setBackground(viewEdit, getResources().getDrawable(R.drawable.box_black_white_stroke));
        							viewEdit.setTextColor(Color.WHITE);
        							viewEdit.setLines(1);
        							viewEdit.setPadding(Metrics.ConvertDipToPixels(10), Metrics.ConvertDipToPixels(10),
        												Metrics.ConvertDipToPixels(10), Metrics.ConvertDipToPixels(10));
        							viewEdit.setGravity(Gravity.LEFT | Gravity.TOP);
        							viewQuestionsContainer.addView(viewEdit, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        							LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)viewEdit.getLayoutParams();
        							llp.bottomMargin = Metrics.ConvertDipToPixels(20);
        							viewEdit.setLayoutParams(llp);
        							
        							// Every keystroke copies the whole text into the answer, so
        							// the answer matches what is shown.
        							viewEdit.addTextChangedListener(new TextWatcher()
    								{
    									public void afterTextChanged(Editable s) {}
    									public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    									public void onTextChanged(CharSequence s, int start, int before, int count)
    									{
    										question.answer = General.NullToEmpty(s.toString());
    									}
    								});
        						}
        						else if (question.type == QUESTION_TYPE.RADIO)
        						{
        							final RadioGroup viewLayout = new RadioGroup(ScreenPreJobHazard.this);
        							viewLayout.setOrientation(RadioGroup.VERTICAL);
        							viewQuestionsContainer.addView(viewLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        							LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)viewLayout.getLayoutParams();
        							llp.bottomMargin = Metrics.ConvertDipToPixels(20);
        							viewLayout.setLayoutParams(llp);
        							
        							// Options come as one semicolon-separated string, and the
        							// answer stores the chosen option's index; for example
        							// "Low;Medium;High" with High selected gives "2".
        							final String[] optionArray = question.options.split(";");
        							for (int o = 0; o < optionArray.length; o++)
        							{
        								final RadioButton viewRadio = new RadioButton(ScreenPreJobHazard.this);
        								viewRadio.setText(optionArray[o]);
        								viewRadio.setTextColor(Color.WHITE);
										final int radioIndex = o;
										viewLayout.addView(viewRadio, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
	
										viewRadio.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
  										{
  											public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  											{
  												// Only the newly checked button writes. The
  												// RadioGroup unchecks the others, whose callbacks
  												// get false and are ignored.
  												if (isChecked)
  													question.answer = String.valueOf(radioIndex);
  											}
  										});
        							}
        						}
        						else if (question.type == QUESTION_TYPE.CHECKBOX)
        						{
        							final LinearLayout viewLayout = new LinearLayout(ScreenPreJobHazard.this);
        							viewLayout.setOrientation(RadioGroup.HORIZONTAL);
        							viewQuestionsContainer.addView(viewLayout, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        							LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)viewLayout.getLayoutParams();
        							llp.bottomMargin = Metrics.ConvertDipToPixels(20);
        							viewLayout.setLayoutParams(llp);
        							
        							// The answer collects every checked option wrapped in # marks.
        							// For example, with "Hat;Boots;Gloves", checking Hat then
        							// Gloves gives "#Hat##Gloves#", and unchecking Hat leaves
        							// "#Gloves#".
        							final String[] optionArray = question.options.split(";");
        							for (int o = 0; o < optionArray.length; o++)
        							{            								
        								final CheckBox viewCheck = new CheckBox(ScreenPreJobHazard.this);
        								viewCheck.setText(optionArray[o]);
        								viewCheck.setTextColor(Color.WHITE);
        								viewLayout.addView(viewCheck, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        								LinearLayout.LayoutParams llp2 = (LinearLayout.LayoutParams)viewCheck.getLayoutParams();
										// A width of 0 with equal weights splits the row evenly
										// between the options.
										llp2.width = 0;
										llp2.weight = 1;
										viewCheck.setLayoutParams(llp2);
										final int optionIndex = o;
        								viewCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        								{
        									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        									{
        										if (isChecked)
        										{
        											// The contains check keeps an option from being
        											// added twice.
        											if (!question.answer.contains("#" + optionArray[optionIndex] + "#"))
        												question.answer += "#" + optionArray[optionIndex] + "#";
        										}
												else
													question.answer = question.answer.replace("#" + optionArray[optionIndex] + "#", "");
        									}
        								});
        							}
        						}
        						else if (question.type == QUESTION_TYPE.EDIT_AREA)
        						{
        							// Same as the single-line field, but three lines tall, and it
        							// also writes the full text into the answer on every change.
        							final EditText viewEdit = new EditText(ScreenPreJobHazard.this);
        							Compatibility.setBackground(viewEdit, getResources().getDrawable(R.drawable.box_black_white_stroke));
        							viewEdit.setTextColor(Color.WHITE);
        							viewEdit.setLines(3);
        							viewEdit.setPadding(Metrics.ConvertDipToPixels(10), Metrics.ConvertDipToPixels(10),
        												Metrics.ConvertDipToPixels(10), Metrics.ConvertDipToPixels(10));
        							viewEdit.setGravity(Gravity.LEFT | Gravity.TOP);
        							viewQuestionsContainer.addView(viewEdit, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        							LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams)viewEdit.getLayoutParams();
        							llp.bottomMargin = Metrics.ConvertDipToPixels(20);
        							viewEdit.setLayoutParams(llp);

        							viewEdit.addTextChangedListener(new TextWatcher()
    								{
    									public void afterTextChanged(Editable s) {}
    									public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    									public void onTextChanged(CharSequence s, int start, int before, int count)
    									{
    										question.answer = General.NullToEmpty(s.toString());
    									}
    								});
        						}
        					}
        					
        					// The media type is chosen by the link's endpoint: a link naming
        					// image.php becomes an image downloaded into place, and one naming
        					// video.php a video view four times Metrics._50DIPS tall. Any other
        					// link is ignored.
        					if (!(General.NullToEmpty(question.mediaLink).equals("")))
        					{
        						if (question.mediaLink.contains("image.php"))
        						{
        							final ImageView viewImage = new ImageView(ScreenPreJobHazard.this);
            						viewImage.setScaleType(ScaleType.FIT_CENTER);
        							viewQuestionsContainer.addView(viewImage, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        							new ExtendedImageDownloader().DownloadImage(viewImage, question.mediaLink,
        																		ExtendedImageDownloader.DownloadMethod.NORMAL, false, true);
        						}
        						else if (question.mediaLink.contains("video.php"))
        						{
        							final ExtendedVideoView viewVideo = new ExtendedVideoView(ScreenPreJobHazard.this);
        							viewVideo.setVideoURI(Uri.parse(question.mediaLink));
        							
        							viewVideo.setOnErrorListener(new MediaPlayer.OnErrorListener()
    								{
    									public boolean onError(MediaPlayer mp, int what, int extra)
    									{
    										// in case of any error, just hide the media
    										viewQuestionsContainer.removeView(viewVideo);
    										// Returning true marks the error as handled once the
    										// view has removed itself, so a failed video leaves no
    										// empty space on the page.
    										return true;
    									}
    								});

        							viewQuestionsContainer.addView(viewVideo, new LayoutParams(LayoutParams.FILL_PARENT, 4 * Metrics._50DIPS));
        						}
        					}
    					}//for each question
    				}//if (page.isHeader)
    			}
    			catch (Exception e) { ErrorHandler.PrintError(e); }
    			
    			// add the newly created page view
    			page.viewgroup = viewQuestionsScroll;
			}//for each page	
		}
    	catch ( Exception e1 ) { ErrorHandler.PrintError(e1); }
    }
}// ScreenPreJobHazard class
