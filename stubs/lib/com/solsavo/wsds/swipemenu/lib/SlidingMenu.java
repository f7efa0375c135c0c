package com.solsavo.wsds.swipemenu.lib;

import android.content.Context;
import android.view.View;

/*
 * Stand-in for the sliding menu view of the swipe-menu library the app carried in this package,
 * whose source is missing: SlidingActivityBase names the type and calls none of its members.
 */
public class SlidingMenu extends View {

	public SlidingMenu(Context context) {
		super(context);
	}
}
