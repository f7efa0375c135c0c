/*
 * Builds and runs a slide-in side menu that is added on top of each activity's content view, shows
 * only the items allowed by User.type, User.menuoptions and whether a site is attached, and
 * launches screens or toggles modes when items are tapped. ImplementSideMenu inflates the menu
 * through InflateCommonMenu (width, item visibility, listeners), parks it off-screen to the left,
 * then sizes its text with FixTextSizes. ToggleMenu and isVisible work on
 * ApplicationClass.currentActivity and slide the menu by animating its left margin between
 * -menuWidth and 0. The site review, pickup and work order screens go through ShowMenuActivity,
 * which may first hold a GPS dialog and keep the request in pendingData until HideGPSDialog or a
 * retry opens the screen.
 */
package com.solsavo.wsds.statics;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solsavo.wsds.R;
import com.solsavo.wsds.activities.ScreenAlertsStatus;
import com.solsavo.wsds.activities.ScreenAreaList;
import com.solsavo.wsds.activities.ScreenGenerateWorkOrder;
import com.solsavo.wsds.activities.ScreenLeaveNote;
import com.solsavo.wsds.activities.ScreenManualsList;
import com.solsavo.wsds.activities.ScreenMenu;
import com.solsavo.wsds.activities.ScreenPVR;
import com.solsavo.wsds.activities.ScreenPreJobHazard;
import com.solsavo.wsds.activities.ScreenSiteReview;
import com.solsavo.wsds.activities.ScreenWebBrowser;
import com.solsavo.wsds.activities.ScreenWorkAloneManager;
import com.solsavo.wsds.activities.ScreenWorkOrder;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.services.AlarmsService;
import com.solsavo.wsds.services.NetworkStateReceiver;
import com.solsavo.wsds.services.NetworkStateReceiver.NetworkScanListener;
import com.solsavo.wsds.structures.User;

import java.io.File;
import java.util.ArrayList;

@SuppressWarnings("deprecation")
public class CommonMenu
{
	private static final String LEFT_MENU_OVERLAY_TAG = "#LEFT_MENU_OVERLAY_TAG#";

	/**
	 * Set true when a slide starts and false when it ends; ToggleMenu ignores calls while it is
	 * true so two slides never overlap.
	 */
	private static boolean animating = false;
	/**
	 * Width of the menu panel in pixels and the magnitude of its hidden left margin; recomputed by
	 * CalculateMenuWidth before each inflate and toggle.
	 */
	public static int menuWidth = 0;

	/**
	 * Text sizes in pixels cached after the first measurement, 0 meaning not yet measured;
	 * ScreenMenu gets its own value because its measurement halves the width in landscape.
	 */
	private static float optimalTextSizeForScreenMenu = 0;
	private static float optimalTextSizeForSideMenu = 0;

	/**
	 * Counts runs of the measuring runnable; reset at the start of each FixTextSizes call and
	 * capped at 20.
	 */
	private static int errorsFixTextSizes = 0;
	
	/**
	 * The same toggle is bound to the menu, company icon and app icon title views; if one of them
	 * is missing, the resulting exception is logged and the listeners after it are not set.
	 */
	public static void setMenuAction(final Activity activity)
	{
		try
		{
			activity.findViewById(R.id.activity_title_menu).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);
					ToggleMenu();
				}
			});

			activity.findViewById(R.id.activity_title_company_icon).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);
					ToggleMenu();
				}
			});

			activity.findViewById(R.id.activity_title_wsds_icon).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);
					ToggleMenu();
				}
			});
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	public static void ImplementSideMenu(final Activity activity)
	{
		try
		{
			// A menu left from an earlier call is removed first, so calling this again (for
			// example on each resume) never stacks two menus.
			View viewMenu = activity.findViewById(R.id.common_menu_base);

			if (viewMenu != null)
			{
				((ViewGroup) viewMenu.getParent()).removeView(viewMenu);
			}

			((ViewGroup) activity.getWindow().getDecorView().findViewById(android.R.id.content)).addView(InflateCommonMenu(activity));

			// Looked up again because the old reference, if any, was the removed view.
			viewMenu = activity.findViewById(R.id.common_menu_base);

			// In a RelativeLayout, bringToFront moves the menu to the end of the child list so it
			// is drawn above the activity's own views.
			if (viewMenu.getParent() instanceof RelativeLayout)
			{
				viewMenu.bringToFront();
			}

			// Starts collapsed: with a margin of -menuWidth and a width of menuWidth (set in
			// InflateCommonMenu) the panel sits entirely left of the screen.
			View viewLeftFrame = viewMenu.findViewById(R.id.common_menu_left_frame);
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewLeftFrame.getLayoutParams();
			lp.leftMargin = -menuWidth;
			viewLeftFrame.setLayoutParams(lp);

			animating = false;
			
			// Sizing runs after the menu is attached, because the measurement below needs the
			// items to have been laid out.
			FixTextSizes(activity);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}
	
	public static void CalculateMenuWidth()
	{
		// Example: Metrics 1080 by 1920 gives min 1080, times 0.7 = 756 px, so the panel keeps the
		// same width in both orientations.
		menuWidth = (int) (Math.min(Metrics.screenWidth, Metrics.screenHeight) * 0.7f);
	}

	/**
	 * Picks one text size that lets the widest single-line item fit and applies it to every item;
	 * once a size is cached it is applied directly, otherwise it is measured on a posted runnable
	 * after layout.
	 */
	static public void FixTextSizes(final Activity activity)
	{
		try
		{
			errorsFixTextSizes = 0;

			final boolean isForScreenMenu = activity instanceof ScreenMenu;

			if ((isForScreenMenu && optimalTextSizeForScreenMenu > 0) || (!isForScreenMenu && optimalTextSizeForSideMenu > 0) ) 
			{
				ApplyOptimalTextSize(activity);
			}
			else
			{
				// The overlay covers the items while the reference text is resized at trial sizes;
				// ApplyOptimalTextSize hides it again after the last item.
				activity.findViewById(R.id.common_menu_left_frame_overlay).setVisibility(View.VISIBLE);

				final ViewGroup viewContainer = (ViewGroup) activity.findViewById(R.id.common_menu_layout);

				viewContainer.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{
							// After 20 runs the runnable stops re-posting and no size is applied
							// or cached, so the next FixTextSizes call measures again.
							if (++errorsFixTextSizes > 20)
							{
								return; // Infinite posting protection
							}

							ArrayList<TextView> listTexts = new ArrayList<TextView>();

							float maxTextWidth = 0;
							String maxTextString = "";
							int indexMeasuredWidth = -1;
							float textWidth;

							int indexItem = 0;
							// Each child is expected to be a ViewGroup with the icon at index 0
							// and the text at index 1; a child that is not breaks the loop and
							// later items are not looked at.
							while (indexItem < viewContainer.getChildCount())
							{
								try
								{
									ViewGroup viewItem = (ViewGroup) viewContainer.getChildAt(indexItem);
									TextView viewText = (TextView) viewItem.getChildAt(1);

									listTexts.add(viewText);

									// Items whose text holds markup or a line break are left out
									// of the width search; Html.fromHtml turns the work-alone
									// item's <br> into a newline, so that two-line item never
									// decides the size.
									if (!viewText.getText().toString().contains("<") && !viewText.getText().toString().contains("\n"))
									{
										// Remembers the last item that has been laid out; its
										// measured width stands for the width every item gets, and
										// a 0 width means layout has not run yet.
										if (viewText.getMeasuredWidth() > 0)
										{
											indexMeasuredWidth = indexItem;
										}

										// Measured with the view's current paint, so the widest
										// string is picked at whatever size the items have now.
										textWidth = viewText.getPaint().measureText(viewText.getText().toString());

										if (maxTextWidth < textWidth)
										{
											maxTextWidth = textWidth;
											maxTextString = viewText.getText().toString();
										}
									}
								}
								catch (Exception e)
								{
									break;
								}

								++indexItem;
							}

							// Nothing measured yet means layout is still pending, so the else
							// branch posts this runnable again.
							if (indexMeasuredWidth >= 0 && maxTextWidth > 0 && listTexts.size() > 0)
							{
								TextView viewMeasure = listTexts.get(indexMeasuredWidth);
								// Only ScreenMenu in landscape counts half the item width; the
								// side menu always uses the full width.
								float orientationFactor = isForScreenMenu ? (Metrics.isPortrait ? 1.0f : 0.5f) : 1.0f; 
								
								// Example: measured 756 px with 20 px padding on each side gives
								// 716 px in portrait; ScreenMenu in landscape gives 378 - 40 = 338
								// px.
								int availableWidth = ((int) (viewMeasure.getMeasuredWidth() * orientationFactor)) - viewMeasure.getPaddingLeft() - viewMeasure.getPaddingRight();

								// Counts down 1 px at a time from 70 until the widest text plus
								// 20% fits; the loop ends at 5, so the result is never below 5.
								// Example: text 900 px wide at size 70 and 716 px available needs
								// width at most 596.7, about 12.86 px per size unit, giving 46.
								float optimalSize = 70;
								// Set on the reference view only so its paint measures at the
								// trial size; ApplyOptimalTextSize overwrites it with the final
								// size.
								viewMeasure.setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalSize);

								while (optimalSize > 5)
								{
									int scaledTextWidth = (int) (1.2 * viewMeasure.getPaint().measureText(maxTextString));

									if (scaledTextWidth <= availableWidth)
									{
										break;
									}
									else
									{
										--optimalSize;
										viewMeasure.setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalSize);
									}
								}

								if (isForScreenMenu)
								{
									optimalTextSizeForScreenMenu = optimalSize;
								}
								else
								{
									optimalTextSizeForSideMenu = optimalSize;
								}

								ApplyOptimalTextSize(activity);
							}
							else
							{
								// A 0 delay still waits for the next pass of the message queue,
								// giving layout a chance to run first.
								viewContainer.postDelayed(this, 0);
							}

						}
						catch (Exception e)
						{
							ErrorHandler.PrintError(e);
						}
					}
				}, 0);

			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}

	}

	/**
	 * Sets every item's text to the cached size for this kind of activity and makes each icon a
	 * square of the same number of pixels, so icon and text scale together.
	 */
	private static void ApplyOptimalTextSize(final Activity activity)
	{
		try
		{
			float sizeToSet = (activity instanceof ScreenMenu) ? optimalTextSizeForScreenMenu : optimalTextSizeForSideMenu;

			ViewGroup viewContainer = (ViewGroup) activity.findViewById(R.id.common_menu_layout);

			int indexItem = 0;
			while (indexItem < viewContainer.getChildCount())
			{
				try
				{
					ViewGroup viewItem = (ViewGroup) viewContainer.getChildAt(indexItem);

					ImageView viewImage = (ImageView) viewItem.getChildAt(0);
					TextView viewText = (TextView) viewItem.getChildAt(1);

					// The overlay is hidden only when the loop reaches the last child; if a cast
					// fails earlier the loop breaks with the overlay still shown.
					boolean hideOverlay = (indexItem == viewContainer.getChildCount() - 1);
					
					viewText.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeToSet);

					ViewGroup.LayoutParams lp = viewImage.getLayoutParams();
					lp.height = (int) sizeToSet;
					lp.width = lp.height;
					viewImage.setLayoutParams(lp);

					if (hideOverlay)
					{
						activity.findViewById(R.id.common_menu_left_frame_overlay).setVisibility(View.GONE);
					}
				}
				catch (Exception e)
				{
					break;
				}

				++indexItem;
			}
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	public static void ToggleMenu()
	{
		try
		{
			// Also ignored when the current activity shows the menu centered; if the current
			// activity is not an ActivityClass the cast throws and the exception is logged.
			if (animating || ((ActivityClass)ApplicationClass.currentActivity).isCommonMenuInCenter)
			{
				return;
			}

			// Recomputed so the margin range matches the current Metrics values, for example after
			// a rotation.
			CalculateMenuWidth();

			final View viewLeftFrame = ApplicationClass.currentActivity.findViewById(R.id.common_menu_left_frame);

			final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewLeftFrame.getLayoutParams();
			// Any margin above -menuWidth counts as open, so a partly open panel is closed by the
			// next toggle.
			final boolean isVisible = lp.leftMargin > -menuWidth;

			Animation animation = new Animation()
			{
				@Override
				protected void applyTransformation(float interpolatedTime, Transformation t)
				{
					// Closing always runs from 0 to -menuWidth and opening from -menuWidth to 0;
					// example with menuWidth 756, halfway through closing gives -378, though the
					// decelerate curve puts that point before half the 500 ms.
					if(isVisible)
					{
						lp.leftMargin = (int) (-menuWidth * (interpolatedTime));
					}
					else
					{
						lp.leftMargin = (int) (-menuWidth * (1 - interpolatedTime));
					}

					viewLeftFrame.setLayoutParams(lp);
				}
			};

			animation.setDuration(500);
			animation.setAnimationListener(new AnimationListener()
			{
				@Override
				public void onAnimationStart(Animation animation)
				{
					animating = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation)
				{
					animating = false;
				}
			});

			animation.setInterpolator(new DecelerateInterpolator());

			// Cancels any slide still attached to the frame before starting the new one.
			viewLeftFrame.clearAnimation();
			viewLeftFrame.startAnimation(animation);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Open means the margin is exactly 0, so a panel in mid-slide reports false; any exception,
	 * such as no current activity or menu, also yields false.
	 */
	public static boolean isVisible()
	{
		boolean visible = false;
		try
		{
			final View viewLeftFrame = ApplicationClass.currentActivity.findViewById(R.id.common_menu_left_frame);
			final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) viewLeftFrame.getLayoutParams();
			visible = lp.leftMargin == 0;
		}
		catch (Exception e) {}

		return visible;
	}

	public static ViewGroup InflateCommonMenu(Activity activity)
	{
		// Inflated without a parent; ImplementSideMenu attaches the returned root to the content
		// view.
		ViewGroup viewMenuBase = (ViewGroup)  ((LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.activity_common_menu, null);

		CalculateMenuWidth();

		// The panel width must match menuWidth so the hidden margin of -menuWidth moves it fully
		// off-screen.
		viewMenuBase.findViewById(R.id.common_menu_left_frame).getLayoutParams().width = menuWidth;

		// Visibility is set before listeners; both work on this detached tree, not on the
		// activity.
		UpdateMenuItems(viewMenuBase, activity);
		SetMenuItemsActions(viewMenuBase, activity);

		return viewMenuBase;
	}

	/**
	 * An empty option is always allowed; otherwise the check is a case-insensitive search for the
	 * option wrapped in '#', e.g. menuoptions "#Logout#Alarms#" allows "alarms" but not "Alarm".
	 */
	private static boolean isInMenuOptions(String option)
	{
		return option.equals("") ? true : User.menuoptions.toLowerCase().contains("#" + option.toLowerCase() + "#");
	}

	/**
	 * Recomputes labels and visibility from the current user and site state; it is run again after
	 * attaching or detaching so items that depend on the site update in place.
	 */
	public static void UpdateMenuItems(ViewGroup viewMenuBase, final Activity activity)
	{
		try
		{
			((TextView)viewMenuBase.findViewById(R.id.common_menu_app_version)).setText(activity.getString(R.string.app_version) + " " + ApplicationClass.VersionCode + "." + ApplicationClass.DEBUG_BUILD_VERSION);

			((TextView)viewMenuBase.findViewById(R.id.common_menu_attach_to_site_text)).setText(ApplicationClass.isAttachedToSite() ? R.string.common_menu_dettach_from_site : R.string.common_menu_attach_to_site);
			((TextView)viewMenuBase.findViewById(R.id.common_menu_calibration_text)).setText(User.type <= 3 ? R.string.common_menu_calibration : R.string.common_menu_view_site_data);

			// Every item is hidden first so a repeated call reflects only the current state and
			// nothing stays visible from an earlier one.
			viewMenuBase.findViewById(R.id.common_menu_home).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_view_site_data).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_arealist).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_alerts_status).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_review).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_pickup).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_calibration).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_leave_note).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_emergency).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_assign_work_order).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_generate_work_order).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_do_work).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_work_alone).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_attach_to_site).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_operating_manuals).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_network_scan).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_profile).setVisibility(View.GONE); // Disabled
			viewMenuBase.findViewById(R.id.common_menu_settings).setVisibility(View.GONE);

			viewMenuBase.findViewById(R.id.common_menu_logout).setVisibility(View.GONE);
			viewMenuBase.findViewById(R.id.common_menu_exit).setVisibility(View.GONE);
			
			// Home is the only item shown for every user type and option set.
			viewMenuBase.findViewById(R.id.common_menu_home).setVisibility(View.VISIBLE);

			if (isInMenuOptions("Logout"))
			{
				viewMenuBase.findViewById(R.id.common_menu_logout).setVisibility(View.VISIBLE);
			}
			
			// Leaving a note needs an attached site.
			viewMenuBase.findViewById(R.id.common_menu_leave_note).setVisibility(ApplicationClass.isAttachedToSite() ? View.VISIBLE : View.GONE);

			// Types 1 to 3 get the wide set of items; the switch below adds items for types 4 to
			// 6.
			if ((User.type == 1) || (User.type == 2) || (User.type == 3))
			{
				viewMenuBase.findViewById(R.id.common_menu_view_site_data).setVisibility((General.NullToEmpty(ApplicationClass.AttachedSiteIp).equals("") && !General.NullToEmpty(ApplicationClass.WorkingSiteIp).equals("")) || !General.NullToEmpty(ApplicationClass.AttachedSiteIp).equals("") ? View.VISIBLE : View.GONE);

				if (isInMenuOptions("Overview"))
					viewMenuBase.findViewById(R.id.common_menu_arealist).setVisibility(View.VISIBLE);

				// Alarms and network scan are offered only when no site is attached, while
				// calibration below is offered only when one is.
				if (isInMenuOptions("Alarms"))
					viewMenuBase.findViewById(R.id.common_menu_alerts_status).setVisibility(ApplicationClass.isAttachedToSite() ? View.GONE : View.VISIBLE);

				if (isInMenuOptions("PVR- Truck Outs"))
					viewMenuBase.findViewById(R.id.common_menu_pickup).setVisibility(View.VISIBLE);
				
				viewMenuBase.findViewById(R.id.common_menu_calibration).setVisibility(ApplicationClass.isAttachedToSite() ? View.VISIBLE : View.GONE);

				if (isInMenuOptions("Emergency"))
					viewMenuBase.findViewById(R.id.common_menu_emergency).setVisibility(View.VISIBLE);

				if (isInMenuOptions("Work on site"))
					viewMenuBase.findViewById(R.id.common_menu_do_work).setVisibility(View.VISIBLE);

				if (isInMenuOptions("Operating manuals"))
					viewMenuBase.findViewById(R.id.common_menu_operating_manuals).setVisibility(View.VISIBLE);

				if (isInMenuOptions("Network scan"))
					viewMenuBase.findViewById(R.id.common_menu_network_scan).setVisibility(ApplicationClass.isAttachedToSite() ? View.GONE : View.VISIBLE);
			}

			// Types 1 to 3 have no case here and type 7 adds nothing, so a type 7 user sees only
			// the items set before this switch.
			switch (User.type)
			{
				case 4:
					if (isInMenuOptions("Operating manuals"))
					{
						viewMenuBase.findViewById(R.id.common_menu_operating_manuals).setVisibility(View.VISIBLE);
					}
					if (isInMenuOptions("Work on site"))
					{
						viewMenuBase.findViewById(R.id.common_menu_do_work).setVisibility(View.VISIBLE);
					}
					break;
				case 5:
					if (isInMenuOptions("PVR- Truck Outs"))
					{
						viewMenuBase.findViewById(R.id.common_menu_pickup).setVisibility(View.VISIBLE);
					}
					if (isInMenuOptions("Operating manuals"))
					{
						viewMenuBase.findViewById(R.id.common_menu_operating_manuals).setVisibility(View.VISIBLE);
					}
					break;
				case 6:
					viewMenuBase.findViewById(R.id.common_menu_calibration).setVisibility(ApplicationClass.isAttachedToSite() ? View.VISIBLE : View.GONE);
					if (isInMenuOptions("Work on site"))
					{
						viewMenuBase.findViewById(R.id.common_menu_do_work).setVisibility(View.VISIBLE);
					}
					break;
				case 7:
					break;
			}

			final ImageView viewWorkAloneToggleIcon = (ImageView)viewMenuBase.findViewById(R.id.common_menu_work_alone_icon);
			final TextView viewWorkAloneToggleStatus = (TextView)viewMenuBase.findViewById(R.id.common_menu_work_alone_text);

			// Icon and hint follow WorkAloneEnabled: when enabled the hint says long tap to stop,
			// otherwise tap to start; the listeners in SetMenuItemsActions swap them the same way.
			viewWorkAloneToggleIcon.setImageResource(ApplicationClass.WorkAloneEnabled ? R.drawable.common_menu_workalone_off : R.drawable.common_menu_workalone_on);
			viewWorkAloneToggleStatus.setText(Html.fromHtml(activity.getString(R.string.common_menu_work_alone) + "<br><small>" + activity.getString(ApplicationClass.WorkAloneEnabled ? R.string.common_menu_long_tap_to_stop : R.string.common_menu_tap_to_start) + "</small>"));
			
			try
			{
				((TextView) viewMenuBase.findViewById(R.id.common_menu_alerts_status_caption)).setTextColor(!AlarmsService.ENABLED ? 0xFF000000 : 0xFFFFFFFF);
			}
			catch (Exception e)
			{
				ErrorHandler.PrintError(e);
			}
			
			// The logout item gets its background drawable only when no site is attached; passing
			// null removes it.
			Compatibility.setBackgroundWithPaddings(viewMenuBase.findViewById(R.id.common_menu_logout), !ApplicationClass.isAttachedToSite() ? activity.getResources().getDrawable(R.drawable.common_menu_item) : null);
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Shared with NetworkStateReceiver during a network scan so the receiver and the scan listener
	 * can dismiss it.
	 */
	static ProgressDialog progressDialog;

	public static void SetMenuItemsActions(final ViewGroup viewMenuBase, final Activity activity)
	{
		try
		{
			ApplicationClass.getWorkingSiteId(true);
			ApplicationClass.getWorkingSiteName(true);

			// The area beside the open panel closes the menu on touch down and consumes that
			// touch; when the menu is closed the touch passes to the views below.
			viewMenuBase.findViewById(R.id.common_menu_right_frame).setOnTouchListener(new OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
				{
					if (event != null && event.getAction() == MotionEvent.ACTION_DOWN)
					{
						if (isVisible())
						{
							ToggleMenu();
							return true;
						}
					}
					return false;
				}
			});

			viewMenuBase.findViewById(R.id.common_menu_home).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);
					ApplicationClass.GoToHome();
				}
			});

			viewMenuBase.findViewById(R.id.common_menu_view_site_data).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);
					try
					{
						// The working site IP is used only when no site is attached and that IP is
						// non-empty; otherwise the attached IP is used.
						String siteIp = (!ApplicationClass.isAttachedToSite() && !General.NullToEmpty(ApplicationClass.WorkingSiteIp).equals("")) ? ApplicationClass.WorkingSiteIp : ApplicationClass.AttachedSiteIp;

						Intent intent = new Intent(ApplicationClass.context, ScreenWebBrowser.class);
						intent.putExtra("url", "http://" + siteIp);
						General.StartActivityWithTransition(activity, intent);
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
					// Items are tapped while the menu is open, so this toggle slides it closed
					// after the screen is started.
					ToggleMenu();
				}
			});

			viewMenuBase.findViewById(R.id.common_menu_arealist).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					try
					{
						General.StartActivityWithTransition(activity, new Intent(ApplicationClass.context, ScreenAreaList.class));
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
					ToggleMenu();
				}
			});

			viewMenuBase.findViewById(R.id.common_menu_settings).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					ToggleMenu();
				}
			});

			viewMenuBase.findViewById(R.id.common_menu_alerts_status).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					try
					{
						Intent intent = new Intent(ApplicationClass.context, ScreenAlertsStatus.class);
						General.StartActivityWithTransition(activity, intent);
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
					ToggleMenu();
				}
			});
			
			// Long press switches alarms on or off and returns true so the normal click does not
			// also open the alarms screen.
			viewMenuBase.findViewById(R.id.common_menu_alerts_status).setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					General.visualizeClickEvent(v);

					AlarmsService.ENABLED = !AlarmsService.ENABLED;

					Toast.makeText(ApplicationClass.context, AlarmsService.ENABLED ? R.string.alarm_service_enabled : R.string.alarm_service_disabled, Toast.LENGTH_SHORT).show();

					try
					{
						((TextView)viewMenuBase.findViewById(R.id.common_menu_alerts_status_caption)).setTextColor(!AlarmsService.ENABLED ? 0xFF000000 : 0xFFFFFFFF);
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
					return true;
				}
			});
			
			viewMenuBase.findViewById(R.id.common_menu_review).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					ShowSiteReviewActivity(activity, User.companyName);
					ToggleMenu();
				}
			});

			viewMenuBase.findViewById(R.id.common_menu_pickup).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					ShowPickupActivity(activity, User.companyName);
					ToggleMenu();
				}
			});	

			viewMenuBase.findViewById(R.id.common_menu_do_work).setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);
					try
					{                     
						Intent intent = new Intent(ApplicationClass.context, ScreenPreJobHazard.class);
						intent.putExtra("siteId", General.NullToEmpty(ApplicationClass.getWorkingSiteId(true)));
						intent.putExtra("siteName", General.NullToEmpty(ApplicationClass.getWorkingSiteName(true)));
						intent.putExtra("companyName", General.NullToEmpty(User.companyName));
						General.StartActivityWithTransition(activity, intent);

					}    
					catch (Exception e) 
					{
						ErrorHandler.PrintError(e);
					}
					ToggleMenu();

				}
			});	
			
			// Unlike the other items, this one leaves the menu open after starting the note
			// screen.
			viewMenuBase.findViewById(R.id.common_menu_leave_note).setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);
					
					try
					{                     
						Intent intent = new Intent(ApplicationClass.context, ScreenLeaveNote.class);
						intent.putExtra("siteId", ApplicationClass.getAttachedSiteId());
						intent.putExtra("siteName", ApplicationClass.getAttachedSiteName());
						General.StartActivityWithTransition(activity, intent);
					}    
					catch (Exception e) 
					{
						ErrorHandler.PrintError(e);
					}
				}
			});	
			
			viewMenuBase.findViewById(R.id.common_menu_emergency).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					ApplicationClass.showEmergencyBox();
					ToggleMenu();
				}
			});	

			viewMenuBase.findViewById(R.id.common_menu_assign_work_order).setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);
					General.StartActivityWithTransition(activity, new Intent(ApplicationClass.context, ScreenWorkAloneManager.class));
					ToggleMenu();
				}
			});		

			final View viewWorkAloneToggle = viewMenuBase.findViewById(R.id.common_menu_work_alone);
			final ImageView viewWorkAloneToggleIcon = (ImageView)viewMenuBase.findViewById(R.id.common_menu_work_alone_icon);
			final TextView viewWorkAloneToggleStatus = (TextView)viewMenuBase.findViewById(R.id.common_menu_work_alone_text);

			// A tap only starts the timer; when it is already running a tap does nothing, so
			// stopping needs the long press and confirmation below.
			viewWorkAloneToggle.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if (!ApplicationClass.WorkAloneEnabled)
					{
						General.visualizeClickEvent(v);
						
						ApplicationClass.WorkAloneEnabled = true;
						ApplicationClass.StartCountdownTimer();
						Toast.makeText(activity, R.string.work_alone_timer_started, Toast.LENGTH_SHORT).show();

						viewWorkAloneToggleIcon.setImageResource(R.drawable.common_menu_workalone_off);
						viewWorkAloneToggleStatus.setText(Html.fromHtml(activity.getString(R.string.common_menu_work_alone) + "<br><small>" + activity.getString(R.string.common_menu_long_tap_to_stop) + "</small>"));

						ToggleMenu();
					}
				}
			});

			// Returns false in both states; if the platform then delivers a click, the click
			// listener does nothing because WorkAloneEnabled stays true until Yes is chosen.
			viewWorkAloneToggle.setOnLongClickListener(new OnLongClickListener()
			{
				@Override
				public boolean onLongClick(View v)
				{
					if (ApplicationClass.WorkAloneEnabled)
					{
						try
						{
							// Not cancelable, so the dialog closes only through Yes or No.
							new AlertDialog.Builder(ApplicationClass.currentActivity)
							.setMessage(ApplicationClass.context.getString(R.string.work_alone_stop_question))
							.setPositiveButton(ApplicationClass.context.getString(R.string.answer_yes), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									ApplicationClass.WorkAloneEnabled = false;
									ApplicationClass.StopCountdownTimer();

									viewWorkAloneToggleIcon.setImageResource(R.drawable.common_menu_workalone_on);
									viewWorkAloneToggleStatus.setText(Html.fromHtml(activity.getString(R.string.common_menu_work_alone) + "<br><small>" + activity.getString(R.string.common_menu_tap_to_start) + "</small>"));
									dialog.dismiss();
								}
							}).setNegativeButton(ApplicationClass.context.getString(R.string.answer_no), new DialogInterface.OnClickListener() 
							{
								public void onClick(DialogInterface dialog, int whichButton)
								{
									dialog.dismiss();
								}
							}).setCancelable(false).create().show();
						}
						catch (Exception e)
						{
							Log.e("CommonMenu.MessageBox", e.toString() + " " + General.NullToEmpty(e.getMessage()));
						}

						// Closes the menu as soon as the dialog is shown, before the user answers.
						ToggleMenu();
					}
					return false;
				}
			});

			viewMenuBase.findViewById(R.id.common_menu_calibration).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);
					try
					{
						Intent intent = new Intent(ApplicationClass.context, ScreenWebBrowser.class);
						intent.putExtra("url", "http://" + ApplicationClass.AttachedSiteIp);
						General.StartActivityWithTransition(activity, intent);
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
					ToggleMenu();
				}
			});

			viewMenuBase.findViewById(R.id.common_menu_attach_to_site).setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					try
					{
						// Title and message are chosen by the current state: detach names the
						// attached site, attach names the working site.
						new AlertDialog.Builder(activity).setTitle(activity.getString(ApplicationClass.isAttachedToSite() ? R.string.common_menu_dettach_from_site : R.string.common_menu_attach_to_site)).setMessage(ApplicationClass.isAttachedToSite() ? activity.getString(R.string.common_menu_dettach_to_site_message) + " " + General.NullToEmpty(ApplicationClass.AttachedSiteName) : activity.getString(R.string.common_menu_attach_to_site_message) + " " + General.NullToEmpty(ApplicationClass.WorkingSiteName)).setPositiveButton(activity.getString(R.string.answer_yes), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								try
								{
									// The marker file exists only while a site is attached; it is
									// written on attach and deleted on detach.
									File fileHandShake = new File(LocalFiles.PROXIMITY_DIRECTORY + "wsdsi_site.htm");

									if (ApplicationClass.isAttachedToSite())
									{
										// Detaching clears id, name and IP only, and also leaves
										// kiosk mode if it was on.
										ApplicationClass.setAttachedSiteId("");
										ApplicationClass.setAttachedSiteName("");
										ApplicationClass.setAttachedSiteIp("");

										Toast.makeText(activity,activity.getString(R.string.common_menu_device_dettached), Toast.LENGTH_SHORT).show();

										if (fileHandShake.exists())
										{
											fileHandShake.delete();
										}
										
										if (ActivityClass.isKioskMode)
										{
											ActivityClass.disableKioskMode();
										}
									}
									else
									{
										// Attaching copies all four working site fields, then
										// writes the id and name as a small JSON object to the
										// marker file.
										ApplicationClass.setAttachedSiteId(General.NullToEmpty(ApplicationClass.WorkingSiteId));
										ApplicationClass.setAttachedSiteName(General.NullToEmpty(ApplicationClass.WorkingSiteName));
										ApplicationClass.setAttachedSiteIp(General.NullToEmpty(ApplicationClass.WorkingSiteIp));
										ApplicationClass.setAttachedSiteCompany(General.NullToEmpty(ApplicationClass.WorkingSiteCompany));

										LocalFiles.WriteToFile(fileHandShake, "{ \"id\":\"" + General.NullToEmpty(ApplicationClass.WorkingSiteId) + "\", \"name\":\"" + General.NullToEmpty(ApplicationClass.WorkingSiteName) + "\" } "  );

										Toast.makeText(activity,activity.getString(R.string.common_menu_device_attached) + "\n( " + fileHandShake.toString() + ")", Toast.LENGTH_LONG).show();
									}

									// After either branch the title, backlight and session timer
									// are refreshed, and the menu items are rebuilt so
									// attach-dependent items appear or disappear.
									ActivityTitle.UpdateAttachedSite();

									ApplicationClass.ManageScreenBacklight();
									User.SessionTimerRestart();

									UpdateMenuItems(viewMenuBase, activity);
								}
								catch (Exception e)
								{
									ErrorHandler.PrintError(e);
								}
							}
						}).setNegativeButton(activity.getString(R.string.answer_cancel), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								dialog.dismiss();

							}
						}).create().show();
					}
					catch (Exception e)
					{
						ErrorHandler.PrintError(e);
					}
					// Runs right after the dialog is shown, so the menu closes before the user
					// answers.
					ToggleMenu();
				}
			});

			viewMenuBase.findViewById(R.id.common_menu_operating_manuals).setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					try
					{
						General.StartActivityWithTransition(activity, new Intent(ApplicationClass.context, ScreenManualsList.class));
					}
					catch (Exception e) 
					{
						ErrorHandler.PrintError(e);
					}
					ToggleMenu();
				}
			});

			viewMenuBase.findViewById(R.id.common_menu_network_scan).setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(final View v)
				{
					General.visualizeClickEvent(v);

					try
					{         
						// The dialog is shown at once; the receiver is set up 100 ms later and the
						// scan starts 1000 ms after that, on the tapped view's queue.
						progressDialog = new ProgressDialog(activity);
						progressDialog.setMessage(activity.getString(R.string.please_wait));
						progressDialog.show();

						v.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								final NetworkStateReceiver nsr = new NetworkStateReceiver();
								// The static fields are set before ScanNetwork runs so that scan
								// uses this dialog, shows no notification and calls this listener
								// when it finishes.
								NetworkStateReceiver.progressDialog = progressDialog;
								NetworkStateReceiver.showNotification = false;
								NetworkStateReceiver.networkScanListener = new NetworkScanListener()
								{
									@Override
									public void NetworkScanningFinished()
									{
										try
										{
											progressDialog.dismiss();
										}
										catch (Exception e) {}                      
									}
								};

								v.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										nsr.ScanNetwork(ApplicationClass.context);
									}
								}, 1000);
							}
						}, 100);
					}
					catch (Exception e) {}

					// Exceptions while starting the scan are dropped and the menu closes either
					// way.
					ToggleMenu();
				}
			});

			viewMenuBase.findViewById(R.id.common_menu_generate_work_order).setOnClickListener(new OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					try
					{                     
						Intent intent = new Intent(ApplicationClass.context, ScreenGenerateWorkOrder.class);
						intent.putExtra("siteId", General.NullToEmpty(ApplicationClass.getWorkingSiteId(true)));
						intent.putExtra("siteName", General.NullToEmpty(ApplicationClass.getWorkingSiteName(true)));
						intent.putExtra("companyName", General.NullToEmpty(User.companyName));
						General.StartActivityWithTransition(activity, intent);

					}    
					catch (Exception e) 
					{
						ErrorHandler.PrintError(e);
					}
					ToggleMenu();

				}
			});		

			viewMenuBase.findViewById(R.id.common_menu_logout).setOnClickListener(new OnClickListener() 
			{				
				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					User.Logout(activity);
					ToggleMenu();
				}
			});	

			viewMenuBase.findViewById(R.id.common_menu_exit).setOnClickListener(new OnClickListener()
			{	

				@Override
				public void onClick(View v)
				{
					General.visualizeClickEvent(v);

					ApplicationClass.ExitApplication();
				}
			});	

		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * Response text and tag are not read; every call just shows the message-sent toast on the
	 * current activity.
	 */
	public static void DownloaderResponse(String response, String Tag)
	{
		try
		{
			Toast.makeText(ApplicationClass.currentActivity, R.string.common_menu_message_sent, Toast.LENGTH_SHORT).show();
		}
		catch (Exception e)
		{
			ErrorHandler.PrintError(e);
		}
	}

	/**
	 * The three Show methods differ only in the target they pass to ShowMenuActivity.
	 */
	public static void ShowSiteReviewActivity(Activity callerActivity, String companyName) 
	{
		ShowMenuActivity(ActivityToShow.SITE_REVIEW, callerActivity, companyName);
	}

	public static void ShowPickupActivity(Activity callerActivity, String companyName) 
	{
		ShowMenuActivity(ActivityToShow.PICK_UP, callerActivity, companyName);
	}

	public static void ShowWorkOrderActivity(Activity callerActivity, String companyName) 
	{
		ShowMenuActivity(ActivityToShow.WORK_ORDER, callerActivity, companyName);
	}

    /**
     * Mapped to a screen class by getOpenClassFromActivity.
     */
    static enum ActivityToShow
    {
        SITE_REVIEW,
        PICK_UP,
        WORK_ORDER
    }

	
	/**
	 * Set while the GPS dialog is showing and cleared by each button, each path of
	 * ShowMenuActivity and HideGPSDialog.
	 */
	static AlertDialog gpsDialog;

	/**
	 * Snapshot of a request held back by the GPS dialog, so HideGPSDialog can open the screen
	 * later without the original caller's arguments.
	 */
	static class PendingData
	{
		ActivityToShow activityToShow;
		Activity callerActivity;
		String siteId;
		String siteName;
		String companyName;

		private PendingData() {}
	}
	
	static PendingData pendingData = null;
	
	/**
	 * Opens the chosen screen at once when a site is attached or the user has both coordinates;
	 * otherwise shows the GPS dialog and keeps the request in pendingData.
	 */
	public static void ShowMenuActivity(final ActivityToShow activityToShow, final Activity callerActivity, final String companyName)
	{
		try
		{
			Class<? extends Activity> openClass = getOpenClassFromActivity(activityToShow);

			pendingData = new PendingData();
			
			pendingData.activityToShow = activityToShow;
			pendingData.callerActivity = callerActivity;
			// The snapshot passes User.type <= 3 to the site getters, while the intent built below
			// always passes true.
			pendingData.siteId = ApplicationClass.getWorkingSiteId(User.type <= 3);
			pendingData.siteName = ApplicationClass.getWorkingSiteName(User.type <= 3);
			pendingData.companyName = companyName;

			if (!ApplicationClass.isAttachedToSite() && (User.latitude.equals("") || User.longtitude.equals("")))
			{
				ProgressBar pb =  new ProgressBar(callerActivity);
				
				LinearLayout viewLayout = new LinearLayout(callerActivity);
				viewLayout.setOrientation(LinearLayout.HORIZONTAL);
				viewLayout.setGravity(Gravity.CENTER);
				viewLayout.addView(pb, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				
				gpsDialog = new AlertDialog.Builder(callerActivity)
				.setTitle(callerActivity.getString(R.string.gps_progress_message))
				.setMessage( callerActivity.getString(R.string.gps_enable_gps) + "\n\n" + callerActivity.getString(R.string.gps_try_gps))
				.setView(viewLayout)
				.setPositiveButton(callerActivity.getString(R.string.gps_retry_gps), new DialogInterface.OnClickListener()
				{
					// Retry starts GPS, waits 2 s and then 1 s more, then calls this method again
					// to recheck coordinates; state is cleared right away, so HideGPSDialog does
					// nothing during the wait.
					public void onClick(final DialogInterface dialog, int whichButton) 
					{
						ApplicationClass.StartGPS();
						
						new Handler().postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								dialog.dismiss();
								
								new Handler().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										ShowMenuActivity(activityToShow, callerActivity, companyName);
									}
								}, 1000);
							}
						}, 2000);
						
						gpsDialog = null;
						pendingData = null;
					}
				}).setNeutralButton(callerActivity.getString(R.string.gps_open_gps), new DialogInterface.OnClickListener()
				{
					// Opens the system location settings; the request is dropped, so the screen
					// must be chosen again later.
					public void onClick(DialogInterface dialog, int whichButton)
					{
						Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
						General.StartActivityWithTransition(callerActivity, intent);
						
						gpsDialog = null;
						pendingData = null;
					}
				}).setNegativeButton(callerActivity.getString(R.string.answer_cancel), new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						dialog.dismiss(); 
						
						gpsDialog = null;
						pendingData = null;
					}
				}).setCancelable(false).create();

				gpsDialog.show(); 
			}
			else
			{
				gpsDialog = null;
				
				Intent intent = new Intent(ApplicationClass.context, openClass);

				// Only non-null extras are added; unlike HideGPSDialog, this path also passes
				// siteSites.
				if (ApplicationClass.getWorkingSiteId(true) != null)
				{
					intent.putExtra("siteId", ApplicationClass.getWorkingSiteId(true));
				}

				if (ApplicationClass.getWorkingSiteName(true) != null)
				{
					intent.putExtra("siteName", ApplicationClass.getWorkingSiteName(true));
				}

				if (ApplicationClass.getWorkingSiteSites(true) != null)
				{
					intent.putExtra("siteSites", ApplicationClass.getWorkingSiteSites(true));
				}

				if (companyName != null)
				{
					intent.putExtra("companyName", companyName);
				}

				General.StartActivityWithTransition(callerActivity, intent);

				pendingData = null;
			}
		}
		catch (Exception e)
		{
			// On any failure both fields are cleared so HideGPSDialog does not act on a request
			// that failed.
			Log.e("CommonMenu.ShowPickupOrWorkOrder", e.toString() + " " + General.NullToEmpty(e.getMessage()));
			gpsDialog = null;
			pendingData = null;
		}
	}

	/**
	 * Any value other than SITE_REVIEW and PICK_UP, including null, maps to ScreenWorkOrder, so
	 * the result is never null.
	 */
	private static Class<? extends Activity> getOpenClassFromActivity(final ActivityToShow activityToShow)
	{
		Class<? extends Activity> openClass = null;
		
		try
		{
			openClass = activityToShow == ActivityToShow.SITE_REVIEW ? ScreenSiteReview.class : (activityToShow == ActivityToShow.PICK_UP ? ScreenPVR.class : ScreenWorkOrder.class);
		}
		catch (Exception e) {}
		
		return openClass;
	}
	
	/**
	 * When a GPS dialog is pending, dismisses it and opens the held screen with the snapshot's
	 * site id, name and company; in every case both fields end up null, so a second call does
	 * nothing.
	 */
	public static void HideGPSDialog()
	{
		if (gpsDialog != null && pendingData != null)
		{
			try
			{
				gpsDialog.dismiss();
				
				// The snapshot carries no siteSites, so a screen opened here gets only the three
				// extras below.
				Class<? extends Activity> openClass = getOpenClassFromActivity(pendingData.activityToShow);
				
				if (openClass != null)
				{
					gpsDialog = null;
					
					Intent intent = new Intent(ApplicationClass.context, openClass);

					if (pendingData.siteId != null)
					{
						intent.putExtra("siteId", pendingData.siteId);
					}

					if (pendingData.siteName != null)
					{
						intent.putExtra("siteName", pendingData.siteName);
					}

					if (pendingData.companyName != null)
					{
						intent.putExtra("companyName", pendingData.companyName);
					}

					General.StartActivityWithTransition(pendingData.callerActivity, intent);
				}
			}
			catch (Exception e)
			{
				Log.e("CommonMenu.HideGPSDialog", e.toString() + " " + General.NullToEmpty(e.getMessage()));
			}
			
			pendingData = null;
			gpsDialog = null;
		}
		else
		{
			gpsDialog = null;
			pendingData = null;
		}
	}

	
	public static enum MenuButtons
	{
		HOME,
		BACK,
		WORK_ORDER,
		EMERGENCY,
		SET_DATE,
		SETUP_VIEW,
		REVIEW,
		PICKUP,
		WORK_ALONE_MANAGER,
		WORK_ALONE_TOGGLE
	}

}
