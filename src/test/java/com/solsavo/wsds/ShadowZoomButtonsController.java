/*
 * Under Robolectric, this shadow runs the framework's own ZoomButtonsController constructor on the
 * real object, with the owner view it was given, so the controller is built as fully as on a
 * device.
 */
package com.solsavo.wsds;

import android.view.View;
import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's part, as a device plays it: the zoom controller is built by the framework's own
 * constructor, so it has its controls. Robolectric's default shadow skips that constructor, and
 * the map's setup (OpenStreetMapFragment.onActivityCreated) then stops at setBuiltInZoomControls.
 * Registered for every Robolectric run in robolectric.properties.
 */
@Implements(ZoomButtonsController.class)
public class ShadowZoomButtonsController {
	@RealObject private ZoomButtonsController realObject;

	@Implementation
	protected void __constructor__(View owner) {
		Shadow.invokeConstructor(ZoomButtonsController.class, realObject, ClassParameter.from(View.class, owner));
	}
}
