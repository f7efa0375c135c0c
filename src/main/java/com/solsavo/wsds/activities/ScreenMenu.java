package com.solsavo.wsds.activities;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ActivityClass;
import com.solsavo.wsds.statics.CommonMenu;
import com.solsavo.wsds.statics.ErrorHandler;

/**
 * The menu screen hosts the common menu in the centre, wrapped in a scroll view, and hides its own
 * duplicate title.
 */
public class ScreenMenu extends ActivityClass {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hasCommonMenu = true;
		hasCommonTitle = true;
		isCommonMenuInCenter = true;

		setContentView(R.layout.screen_menu);

		ManageViews();
	}

	// ------------------------------------------------------
	// Utilities
	// ------------------------------------------------------

	private void ManageViews() {
		try {
			// As, we will force here to show common menu with title, it will
			// be better if we remove duplicate title on menu screen
			findViewById(R.id.activity_title_menu).setVisibility(View.GONE);

			// We need to wrap common menu here into scroll view, to ensure that menu
			// will not be gone if it reaches screen size
			ScrollView viewScroll = (ScrollView) findViewById(R.id.screen_menu_scroll);
			// A ScrollView accepts only one direct child, so this inflated menu must be its only
			// content; adding another child would throw into the catch.
			viewScroll.addView(CommonMenu.InflateCommonMenu(this));

			// Adjust text sizes of the inflated menu
			CommonMenu.FixTextSizes(this);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Our menu needs some special adjusting here, which needs to be done every
		// time Menu is restored
		try {
			// The left frame is stretched to full width because on this screen the menu is the
			// whole content.
			View viewLeft = findViewById(R.id.common_menu_left_frame);
			viewLeft.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;

			// The handler and home controls are hidden on the menu screen itself.
			findViewById(R.id.common_menu_handler_layout).setVisibility(View.GONE);
			findViewById(R.id.common_menu_home).setVisibility(View.GONE);
		} catch (Exception e) {
			ErrorHandler.PrintError(e);
		}
	}
}
