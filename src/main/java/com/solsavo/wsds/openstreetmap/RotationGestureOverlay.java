/*
 * Rotates an osmdroid map with a two-finger twist. Every touch event with exactly two pointers
 * measures the angle of the line between them, and a move turns the map by the change since the
 * previous event. lastAngle carries that angle from one event to the next.
 */
package com.solsavo.wsds.openstreetmap;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * While enabled, turns the map as two fingers on it turn. Draws nothing, and leaves the touches
 * to the other overlays and the map as well.
 */
public class RotationGestureOverlay extends Overlay
{
	private MapView mMapView;
	private float lastAngle;
	
	public RotationGestureOverlay(Context context, MapView mapView)
	{
		super(context);
		mMapView = mapView;
	}
	
	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow)
	{
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, MapView mapView)
	{
		if(isEnabled() && event.getPointerCount() == 2)
		{
			// Worked example: fingers at (0,0) and (100,100) give 45°. If the second finger moves
			// to (0,100), the angle is 90° and the map turns by 45°.
			float angle = (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0), event.getX(1) - event.getX(0)));
			
			// The first event with two fingers only records their angle.
			if(event.getActionMasked() == MotionEvent.ACTION_MOVE) mMapView.setMapOrientation(mMapView.getMapOrientation() + angle - lastAngle);
			lastAngle = angle;
		}
		
		// Returning false leaves the event to the map and the other overlays.
		return false;
	}
}
