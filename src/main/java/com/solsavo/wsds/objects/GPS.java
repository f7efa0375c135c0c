/*
 * Keeps the user's latitude and longitude, as strings in User's static fields, updated from the
 * best enabled location provider. Constructing an instance seeds the fields from that provider's
 * last known fix, registers a listener for updates every 2 s or 2 m, then stops every earlier
 * instance so that only the newest stays in the static list. Each fix also calls
 * CommonMenu.HideGPSDialog, and TerminateGPS stops all listeners and empties the list.
 */
package com.solsavo.wsds.objects;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.solsavo.wsds.statics.CommonMenu;
import com.solsavo.wsds.statics.ErrorHandler;
import com.solsavo.wsds.statics.General;
import com.solsavo.wsds.structures.User;

import java.util.ArrayList;

public class GPS {
  /**
   * After any constructor returns this holds just the newest instance.
   */
  private static ArrayList<GPS> instances = new ArrayList<GPS>();
  private LocationListener locationListener;
  private boolean isGPSRunning = false;
  private Context context;

  public GPS(final Context context) {
    try {
      this.context = context;
      // No listener exists yet at this point, so this only resets the running flag.
      StopGPS();

      locationListener = null;
      locationListener = new LocationListener() {

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

        @Override
        public void onLocationChanged(Location location) {
          try {
            // Coordinates are stored as decimal strings, so readers of User must parse them back.
            User.latitude = General.NullToEmpty(String.valueOf(location.getLatitude()));
          } catch (Exception ex) {

          }
          try {
            User.longtitude = General.NullToEmpty(String.valueOf(location.getLongitude()));
          } catch (Exception ex) {

          }
          Log.d("GPS", "Point:" + General.NullToEmpty(User.latitude) + ", " + General.NullToEmpty(User.longtitude));
          CommonMenu.HideGPSDialog();
        }
      };
      StartGPS();
    } catch (Exception ex) {
      Log.e("GPS.constructor", ex.toString() + " " + General.NullToEmpty(ex.getMessage()));
    }

    // Older instances are stopped only after the new listener is registered, and this runs even if
    // setup above failed, so a failed instance still replaces the earlier ones.
    for (int i = 0; i < instances.size(); i++) {
      instances.get(i).StopGPS();
    }
    instances.clear();
    instances.add(this);
  }

  private void StopGPS() {
    try {
      LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      locationManager.removeUpdates(locationListener);
    } catch (Exception ex) {

    }
    // Dropping the listener means this instance cannot be restarted; a new GPS object is needed.
    locationListener = null;
    isGPSRunning = false;
  }

  public static void TerminateGPS() {
    for (int i = 0; i < instances.size(); i++) {
      instances.get(i).StopGPS();
    }
    instances.clear();
  }

  private void StartGPS() {
    if (!isGPSRunning) {
      try {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // Asks for a fine-accuracy, low-power provider; with enabled providers only, none
        // available gives null, and the failing calls below are caught, leaving isGPSRunning
        // false.
        Criteria crta = new Criteria();
        crta.setAccuracy(Criteria.ACCURACY_FINE);
        crta.setAltitudeRequired(false);
        crta.setBearingRequired(false);
        crta.setCostAllowed(true);
        crta.setPowerRequirement(Criteria.POWER_LOW);
        String provider = locationManager.getBestProvider(crta, true);
        Log.d("GPS", "Provider:" + provider);

        try {
          // Seeding from the last fix gives coordinates before the first live update arrives.
          Location location = locationManager.getLastKnownLocation(provider);
          if(location != null){
            try {
              User.latitude = General.NullToEmpty(String.valueOf(location.getLatitude()));
            } catch (Exception ex) {

            }
            try {
              User.longtitude = General.NullToEmpty(String.valueOf(location.getLongitude()));
            } catch (Exception ex) {

            }
            Log.d("GPS", "Point:" + General.NullToEmpty(User.latitude) + ", " + General.NullToEmpty(User.longtitude));
            CommonMenu.HideGPSDialog();
          }
        } catch (Exception ex) {
          ErrorHandler.PrintError(ex);
        }

        // Updates at most every 2000 ms and only after at least 2 m of movement, delivered on the
        // calling thread's Looper.
        locationManager.requestLocationUpdates(provider, 2000, 2, locationListener);
        isGPSRunning = true;
        Log.d("GPS", "Service started");
      } catch (Exception ex) {
        Log.e("GPS.StartGPS", ex.toString() + " " + General.NullToEmpty(ex.getMessage()));
        isGPSRunning = false;
      }
    }
  }
}
