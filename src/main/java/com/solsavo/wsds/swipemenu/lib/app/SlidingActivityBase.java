package com.solsavo.wsds.swipemenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.solsavo.wsds.swipemenu.lib.SlidingMenu;

/**
 *  Base of an activity that includes the sliding menu.
 *  
 *  Life cycle : 
 *  -----------------------------------------------------------------------
 *  setBehindContentView(res) or setBehindContentView(view) : The view will be placed as sliding menu's menu
 *  showContent() : Display the content view.
 *  showMenu() : Display the menu view.
 */
public interface SlidingActivityBase {
	
	/**
	 * Set the behind view (menu) content from a layout resource. Better use this.
	 * The resource will be inflated, adding all top-level views to the screen.
	 * 
	 * @param id
	 *            Resource ID to be inflated.
	 */
	public void setBehindContentView(int id);

	/**
	 * Set the behind view content from a view. It will be used as the <b>behind content[Menu]</b> of SlidingMenu.
	 * 
	 * @param v The behind content[menu] for the SlidingMenu.
	 * @param params
	 *            layout params for the content view. Cannot be null.
	 */
	public void setBehindContentView(View v, ViewGroup.LayoutParams params);
	
	/**
	 * Set the behind view content from a view. It will be used as the <b>behind content[Menu]</b> of SlidingMenu.
	 * 
	 * @param v The behind content[Menu] for the SlidingMenu.
	 */
	public void setBehindContentView(View v);
	

    /**
     * Returns the sliding menu
     * 
     * @return The sliding menu
     */
	public SlidingMenu getSlidingMenu();

    /**
     * Toggle the sliding menu. If it is open, it will be closed, and vice versa.
     */
	public void toggle();

    /**
     * Show the content view
     */
	public void showContent();

    /**
     *  Show the sliding menu
     */
	public void showMenu();

    /**
     * Open the secondary (right) menu
     */
	public void showSecondaryMenu();

    /**
     * Enable the slidingActionBar
     */
	public void setSlidingActionBarEnabled(boolean b);

}
