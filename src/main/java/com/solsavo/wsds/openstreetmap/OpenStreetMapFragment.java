/*
 * Shows sites from the server as labelled markers on an osmdroid map inside a fragment.
 * onCreateView builds the map view, shows the activity's wait container and requests the site
 * list, forwarding optional run and field intent extras; onActivityCreated adds location, scale
 * bar and rotation overlays and restores zoom and scroll from the preferences that onPause writes.
 * DownloaderResponse parses data.sites into SiteObject entries, CreateMarkers places them plus the
 * user's position and zooms to fit them, and the wait container is then faded out. An options item
 * starts a network scan and fades the container in until the scan listener reports the end.
 * onPause and onResume use mPrefs and mMapView, which are set in the two creation callbacks.
 */
package com.solsavo.wsds.openstreetmap;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import com.solsavo.wsds.R;
import com.solsavo.wsds.objects.ApplicationClass;
import com.solsavo.wsds.objects.Downloader;
import com.solsavo.wsds.services.NetworkStateReceiver;
import com.solsavo.wsds.statics.Compatibility;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.statics.Metrics;
import com.solsavo.wsds.structures.SiteObject;
import com.solsavo.wsds.structures.User;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.ResourceProxy;
import org.osmdroid.tileprovider.tilesource.ITileSource;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.util.CloudmadeUtil;
import org.osmdroid.util.BoundingBoxE6;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.util.ResourceProxyImpl;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;
import org.osmdroid.views.overlay.ScaleBarOverlay;
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

public class OpenStreetMapFragment extends Fragment implements OpenStreetMapConstants {

	/**
	 * Shared by the map view and the marker overlay.
	 */
	private ResourceProxy mResourceProxy;
	private MapView mMapView;
	private SharedPreferences mPrefs;

	private MyLocationNewOverlay mLocationOverlay;
	private RotationGestureOverlay mRotationGestureOverlay;
	private ScaleBarOverlay mScaleBarOverlay;
	
	/**
	 * Replaced with a new list on every good reply; CreateMarkers reads it.
	 */
	private ArrayList<SiteObject> listContents = new ArrayList<SiteObject>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try {
			mResourceProxy = new ResourceProxyImpl(ApplicationClass.context);
			
			// 256 is the tile size in pixels.
			mMapView = new MapView(ApplicationClass.context, 256, mResourceProxy);
			mMapView.setUseSafeCanvas(true);
			Compatibility.UseHardwareAccelaration(mMapView, false);
			
			// The wait container belongs to the activity layout, not to this fragment's view. It
			// is faded out when the site reply has been handled.
			getActivity().findViewById(R.id.map_wait_container).setVisibility(View.VISIBLE);
			
			List<NameValuePair> nameValuePairs  = Downloader.GetDefaultHttpRequestParameters();

			// Each extra is forwarded only when the launching intent has it.
			if(getActivity().getIntent() != null && getActivity().getIntent().getStringExtra("run") != null)
				nameValuePairs.add(new BasicNameValuePair("run", getActivity().getIntent().getStringExtra("run")));
        	if(getActivity().getIntent() != null && getActivity().getIntent().getStringExtra("field") != null)
        	    nameValuePairs.add(new BasicNameValuePair("field", getActivity().getIntent().getStringExtra("field")));
        	 
        	// The reply is passed to DownloaderResponse with the tag "list".
        	new Downloader().GetURLResponse_Async("https://api.fieldsvc.example/fetchsites.php", nameValuePairs, this, "list");
		}
		catch(Exception e) {
			Log.e("OpenStreetMapFragment.onCreateView", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
		
		return mMapView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		try {
			final Context context = this.getActivity();
	
			final DisplayMetrics dm = context.getResources().getDisplayMetrics();
			
			// Same preference file that onPause writes to.
			mPrefs = context.getSharedPreferences("org.andnav.osm.prefs", Context.MODE_PRIVATE);
			
			// A Cloudmade key is fetched only when none has been loaded yet.
			if (CloudmadeUtil.getCloudmadeKey().length() == 0)
				CloudmadeUtil.retrieveCloudmadeKey(context.getApplicationContext());
			
			// My Location
			mLocationOverlay = new MyLocationNewOverlay(context, new GpsMyLocationProvider(context), mMapView);

			// On screen scale control
			mScaleBarOverlay = new ScaleBarOverlay(context);
			mScaleBarOverlay.setCentred(true);
			// Offset of half the screen width across and 10 pixels down.
			mScaleBarOverlay.setScaleBarOffset(dm.widthPixels / 2, 10);

			// Support for map rotation
			mRotationGestureOverlay = new RotationGestureOverlay(context, mMapView);
			// Added to the map but disabled, so rotation gestures have no effect until it is
			// enabled.
			mRotationGestureOverlay.setEnabled(false);
			
			mMapView.setBuiltInZoomControls(true);
			mMapView.setMultiTouchControls(true);
	
			mMapView.getOverlays().add(this.mLocationOverlay);
			mMapView.getOverlays().add(this.mScaleBarOverlay);
			mMapView.getOverlays().add(this.mRotationGestureOverlay);

			// On first run there are no saved values, so zoom 10 and scroll 0,0 are used.
			mMapView.getController().setZoom(mPrefs.getInt("zoomLevel", 10));

			
			mMapView.scrollTo(mPrefs.getInt("scrollX", 0), mPrefs.getInt("scrollY", 0));
			
			// Switched on here regardless of the saved flag; onResume switches it on again only
			// when showLocation was saved as true.
			mLocationOverlay.enableMyLocation();
			
			setHasOptionsMenu(true);
		}
		catch(Exception e) {
			Log.e("OpenStreetMapFragment.onActivityCreated", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
	}

	@Override
	public void onPause() {
		try {
			// Saves tile source, pixel scroll, zoom and the location flag, writing them at once
			// with commit, then stops location updates while paused.
			final SharedPreferences.Editor edit = mPrefs.edit();
			edit.putString("tilesource", mMapView.getTileProvider().getTileSource().name());
			edit.putInt("scrollX", mMapView.getScrollX());
			edit.putInt("scrollY", mMapView.getScrollY());
			edit.putInt("zoomLevel", mMapView.getZoomLevel());
			edit.putBoolean("showLocation", this.mLocationOverlay.isMyLocationEnabled());
			edit.commit();
	
			this.mLocationOverlay.disableMyLocation();
		}
		catch(Exception e) {
			Log.e("OpenStreetMapFragment.onPause", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		try {
			// An unknown saved name makes getTileSource throw IllegalArgumentException, which is
			// ignored so the current tile source stays.
			final String tileSourceName = mPrefs.getString("tilesource", TileSourceFactory.DEFAULT_TILE_SOURCE.name());
			
			try {
				final ITileSource tileSource = TileSourceFactory.getTileSource(tileSourceName);
				mMapView.setTileSource(tileSource);
			} catch (final IllegalArgumentException e) {
			}
	
			if (mPrefs.getBoolean("showLocation", false))
				this.mLocationOverlay.enableMyLocation();
		}
		catch(Exception e) {
			Log.e("OpenStreetMapFragment.onResume", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
	}

	// Start a fragment as a different view on top of this one
	protected void startSampleFragment(Fragment f) {
		FragmentManager fm = getFragmentManager();
		// Hides this fragment, adds f over the activity content under the tag "SampleFragment",
		// and records the change on the back stack so Back returns here.
		fm.beginTransaction().hide(this).add(android.R.id.content, f, "SampleFragment").addToBackStack(null).commit();
	}

	/**
	 * On the error marker shows a network message; on a parse failure shows the raw reply; in
	 * every branch the wait container is faded out.
	 */
	public void DownloaderResponse(String response, String Tag) {
		try {
			if( !response.contains("#!DOWNLOADER_ERROR!#") ) {
		    	listContents = new ArrayList<SiteObject>();
		    	
	    		JSONObject jObj = new JSONObject(response);
	    		JSONArray jsonArray = jObj.getJSONObject("data").getJSONArray("sites");
 	    		
				for(int i = 0; i < jsonArray.length(); i++) {
					// A single element that cannot be read sends the whole reply to the catch
					// block, so no markers are drawn.
					listContents.add(new SiteObject().CreateFromJSON((JSONObject)jsonArray.get(i)));
			    }
				
				CreateMarkers();
				
				// Posting with zero delay queues the fade to run after this handler returns, once
				// the markers are on the map.
				getActivity().findViewById(R.id.map_wait_container).postDelayed(new Runnable() {
				    public void run() {
				    	ShowHideProgress(false);
				    }
				}, 0);
			} else {
				General.MessageBox(getString(R.string.network_error), getString(R.string.activate_valid_connection), getActivity());
				ShowHideProgress(false);
			}
		}
		catch(Exception e) {
			Log.e("OpenStreetMapFragment.DownloaderResponse", e.toString() + " " + General.NullToEmpty(e.getMessage()));
			// A reply that is not JSON or has no data.sites is shown as the server's message.
			General.MessageBox(ApplicationClass.context.getString(R.string.server_message), response, getActivity(), true);
			ShowHideProgress(false);
		}
	}

	/**
	 * Builds two parallel lists, markers and markersSiteObject, so a tap index on the overlay maps
	 * to its site; the user's position, when known, is index 0 and pairs with null.
	 */
	private void CreateMarkers() {
		try {
			if(listContents == null || listContents.size() == 0)
				return;

			List<OverlayItem> markers = new ArrayList<OverlayItem>();
			
			final ArrayList<SiteObject> markersSiteObject = new ArrayList<SiteObject>();
			
			try {
				// If the stored user coordinates are missing or not numeric, both this marker and
				// its null entry are skipped, so the two lists stay the same length.
				OverlayItem markerMe = new OverlayItem("Current Position", "lat: " + User.latitude + " - long: " + User.longtitude, new GeoPoint(Double.parseDouble(User.latitude), Double.parseDouble(User.longtitude)));
				markerMe.setMarker(getResources().getDrawable(R.drawable.map_marker));
				markers.add(markerMe);
				
				markersSiteObject.add(null);
			}
			catch(Exception e) {
			}
			
			if(markers.size() > 0) {
			}

			// Bounds start inverted so the first valid site sets both minimum and maximum; sites
			// at (10,20) and (12,18) give lat 10..12 and lon 18..20.
			double minLat = 90.0;
			double maxLat = -90.0;
			double minLon = 180.0;
			double maxLon = -180.0;

			for(int index = 0; index < listContents.size(); index++) {
				SiteObject curSite = listContents.get(index);

				try {
					// A site with a missing or non-numeric lat or lon is logged and skipped before
					// either list is touched, which keeps the indices aligned; the user's position
					// never widens these bounds.
					final double curLat = Double.parseDouble(curSite.Properties.get("lat"));
					final double curLon = Double.parseDouble(curSite.Properties.get("lon"));

					if(minLat > curLat) minLat = curLat;
					if(maxLat < curLat) maxLat = curLat;
					if(minLon > curLon) minLon = curLon;
					if(maxLon < curLon) maxLon = curLon;
					
					// Title is the site name; the snippet holds id, field and ran on separate
					// lines.
					OverlayItem markerItem = new OverlayItem(curSite.Properties.get("name"), curSite.Properties.get("id") + "\n" + curSite.Properties.get("field") + "\n" + curSite.Properties.get("ran"), new GeoPoint(curLat, curLon));
					markerItem.setMarker(writeOnDrawable(R.drawable.map_marker, curSite.Properties.get("name")));
					markers.add(markerItem);
					
					markersSiteObject.add(curSite);
				}
				catch(Exception e) {
					Log.e("OpenStreetMapFragment.CreateMarkers", e.toString() + " " + General.NullToEmpty(e.getMessage()) + "\nSite: " + curSite.Properties);
				}
			}

			// Overlay holding all markers
					ItemizedIconOverlay<OverlayItem> markersOverlay = new ItemizedIconOverlay<OverlayItem>(markers, new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {
						@Override
					public boolean onItemSingleTapUp(final int index, final OverlayItem item) {
							// index is a position in markers, which lines up with
							// markersSiteObject.
							markersSiteObject.get(index);
	
					return true;
					}
					@Override
					public boolean onItemLongPress(final int index, final OverlayItem item) {
					return true; // We 'handled' this event.
				}
			}, mResourceProxy);

			
			// Each good reply adds another overlay on top of any already on the map.
			this.mMapView.getOverlays().add(markersOverlay);

			// BoundingBoxE6 takes north, east, south, west in that order.
			mMapView.zoomToBoundingBox(new BoundingBoxE6(maxLat, maxLon, minLat, minLon));
		}
		catch(Exception e) {
			Log.e("OpenStreetMapFragment.CreateMarkers", e.toString() + " " + General.NullToEmpty(e.getMessage()));
		}
	}

	private void ShowHideProgress(boolean show) {
		try {
			// Fades from alpha 0 to 1 when showing and from 1 to 0 when hiding, over three
			// seconds; the view's visibility itself is not changed.
			AlphaAnimation alpha = new AlphaAnimation(show ? 0.0F : 1.0F, !show ? 0.0F : 1.0F);
			alpha.setDuration(3000);
			alpha.setRepeatCount(0); // Repeat animation 0 times
			alpha.setFillAfter(true); // Keep the visibility state after the end of the animation
			getActivity().findViewById(R.id.map_wait_container).startAnimation(alpha);
		}
		catch(Exception e) {
		}
	}
	
	/**
	 * Returns the marker image with the text drawn across its top, black at four 2-pixel offsets
	 * and white at +1,+1 for an outline; the canvas widens to the text width plus 2 when that
	 * exceeds the marker, e.g. a 40-pixel marker and 90-pixel text give a 92-pixel canvas with the
	 * marker at x=26 and the text at x=1.
	 */
	private BitmapDrawable writeOnDrawable(int drawableId, String text){

		// Decoded resource bitmaps are not mutable, so a mutable ARGB copy is made.
		Bitmap bm = BitmapFactory.decodeResource(getResources(), drawableId).copy(Bitmap.Config.ARGB_8888, true);

		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(Metrics.TEXT_SIZE_DEFAULT);
		
		int textWidth = (int) paint.measureText(text);
		
		Bitmap bitmap = Bitmap.createBitmap(Math.max(bm.getWidth(), textWidth + 2), bm.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawBitmap(bm, (canvas.getWidth() - bm.getWidth()) / 2, 0, paint);
		
		// Text shadow
		canvas.drawText(text, (canvas.getWidth() - textWidth) / 2, Metrics.TEXT_SIZE_DEFAULT, paint);
		canvas.drawText(text, (canvas.getWidth() - textWidth) / 2 + 2, Metrics.TEXT_SIZE_DEFAULT, paint);
		canvas.drawText(text, (canvas.getWidth() - textWidth) / 2, Metrics.TEXT_SIZE_DEFAULT + 2, paint);
		canvas.drawText(text, (canvas.getWidth() - textWidth) / 2 + 2, Metrics.TEXT_SIZE_DEFAULT + 2, paint);
		
		paint.setColor(Color.WHITE);
		canvas.drawText(text, (canvas.getWidth() - textWidth) / 2 + 1, Metrics.TEXT_SIZE_DEFAULT + 1, paint);

		return new BitmapDrawable(bitmap);

	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// 1000 is the id given to the scan item in onCreateOptionsMenu.
		if (item.getItemId() == 1000) {
			
			ShowHideProgress(true);

			final NetworkStateReceiver nsr = new NetworkStateReceiver();
			// The listener is a static field, so each press replaces the previous one; it fades
			// the wait container out when the scan ends.
			NetworkStateReceiver.networkScanListener = new NetworkStateReceiver.NetworkScanListener () {
				@Override
				public void NetworkScanningFinished() {
					ShowHideProgress(false);
				}
			};
            // Posting to the map view runs the scan on a later pass of the UI queue, after this
            // handler has returned.
            mMapView.post(new Runnable() { 
                public void run() { 
                	nsr.ScanNetwork(ApplicationClass.context);
                } 
            });
			
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only reached because onActivityCreated called setHasOptionsMenu(true).
		menu.add(0, 1000, Menu.CATEGORY_SECONDARY, R.string.side_menu_scan_network);
		
		super.onCreateOptionsMenu(menu, inflater);
	}
}
