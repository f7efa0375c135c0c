package com.solsavo.wsds.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.openstreetmap.OpenStreetMapFragment;

/**
 * Screen containing OpenStreetMap fragment
 */
public class ScreenOpenStreetMap extends FragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Register this activity with the application
		ApplicationClass.ActivityOpened(this);

		setContentView(R.layout.screen_open_street_map);
		// A recreated screen gets its map fragment back from the saved state.
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction().add(R.id.map_container, new OpenStreetMapFragment()).commit();
	}

	// ------------------------------------------------------
	// Overrides
	// ------------------------------------------------------

	@Override
	protected void onPause() {
		// isFinishing separates closing from merely going to the background, so the activity stays
		// registered while paused.
		super.onPause();

		// Unregister this activity when it is being closed
		if (isFinishing())
			ApplicationClass.ActivityClosed(this);
	}

	@Override
	protected void onResume() {
		// This is set on every resume, so returning from another screen makes this the current
		// activity again.
		super.onResume();

		// Mark this activity as the current one
		ApplicationClass.currentActivity = this;
	}
}
