/*
 * Obtains one location fix and saves it. startGetLocation picks the best enabled provider matching
 * fixed criteria, requests a single update, then at once feeds the provider's last known location
 * to the listener. Whichever fix arrives first goes to setLocation, which stores it in the static
 * location field and persists latitude and longitude to the current UserModel; the listener then
 * unregisters itself.
 */
package us.talvotix.Utils;

import android.app.Activity;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import us.talvotix.Database.UserModel;

/**
 * CoordinateGetter gets only the current users coordinates. If called, will get getting coordinates and then stop to update the coordinates.
 */
public class CoordinateGetter {
    /**
     * Shared across all instances and null until the first fix; setLocation overwrites it on each
     * fix.
     */
    public static Location location;
    private final MMLocationListener mmLocationListener;
    private LocationManager locationManager;
    private String providerName;

    public CoordinateGetter(Activity activity) {
        // Without an activity, the location service comes from the app-wide system context.
        if (activity != null)
            locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        else
            locationManager = (LocationManager) TalvoTixSystem.getInstance().getSystemContext().getSystemService(Context.LOCATION_SERVICE);

        mmLocationListener = new MMLocationListener();
        providerName = null;
    }

    @SuppressWarnings("MissingPermission")
    public boolean startGetLocation() {
        boolean result = true;
        // getBestProvider loosens these requirements when no enabled provider meets them, so the
        // chosen provider may lack speed or fine accuracy.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setSpeedRequired(true);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(false);


        // Null when no provider is enabled, which makes the method return false.
        String providerName = locationManager.getBestProvider(criteria, true); //true - only enabled providers are returned
        if (providerName != null) {
            try {
                // A null Looper delivers the callback on the calling thread's Looper, so the
                // caller needs one.
                locationManager.requestSingleUpdate(providerName, mmLocationListener, null);
                // Uses a cached fix immediately if one exists. onLocationChanged then saves it and
                // removes updates, which also cancels the pending single request.
                mmLocationListener.onProviderEnabled(providerName);
            } catch (SecurityException e) {
                // Thrown when location permission is not granted.
                result = false;
                e.printStackTrace();
            }
        } else {
            result = false;
        }

        // True means a request was placed, not that a fix has been obtained.
        return result;
    }


    private void removeUpdates() {
        try {
            locationManager.removeUpdates(mmLocationListener);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    private class MMLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {
            setLocation(location);

            removeUpdates();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {
            try {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null) {
                    onLocationChanged(location);
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Disabling the provider ends listening without storing any fix.
            removeUpdates();
        }
    }

    /**
     * newLocation must be non-null, since its coordinates are read at once; they are stored on the
     * user as strings.
     */
    public static void setLocation(Location newLocation) {
        location = newLocation;

        UserModel userModel = UserModel.getCurrentUserModel();
        userModel.setLatitude(String.valueOf(newLocation.getLatitude()));
        userModel.setLongitude(String.valueOf(newLocation.getLongitude()));
        userModel.save();
    }
}
