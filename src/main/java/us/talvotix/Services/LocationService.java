/*
 * Each start runs one location cycle: drop the pending alarm, check system geolocation mode and
 * fine-location permission, pick GPS or else the network provider, and request a single fix. The
 * Rx chain runs the checks on a new thread and delivers to a subscriber on the main thread.
 * Completion, error and the one-minute timeout all end in stopSelf. onDestroy then unsubscribes
 * and clears the fields, so the next start builds a fresh chain.
 */
package us.talvotix.Services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.Subscriptions;

import us.talvotix.Controllers.QueueController.Errand;
import us.talvotix.Controllers.QueueController.QueueManager;
import us.talvotix.Database.Constants;
import us.talvotix.Database.LogModel;
import us.talvotix.Database.UserModel;

/**
 * Started service that asks for one location fix, stores it on the current user, queues a user
 * update, then stops itself. onDestroy broadcasts us.talvotix.GPS_UPDATE, which appears to drive
 * GPSUpdateScheduler to book the next run.
 */
@Keep
public class LocationService extends Service {

    /**
     * Non-null only while a cycle is running; onStartCommand tests it to avoid a second request,
     * and onDestroy resets it.
     */
    @Nullable private Subscriber<Location> locationSubscriber;
    @Nullable private Observable<Location> locationObservable;
    @Nullable private LocationManager locationManager;
    private final IBinder mBinder;

    @Keep
    public LocationService() {
        this.mBinder = new LocalBinder();
    }

    @Keep
    public class LocalBinder extends Binder {
        /**
         * Returns this instance, so a client bound in the same process can call the service
         * directly.
         */
        public LocationService getService() {
            return LocationService.this;
        }
    }

    @Keep
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Keep
    @Override
    public void onDestroy() {
        Log.d("TalvoTix_LOG", "LocationService.class -> service was finished");

        locationObservable = null;
        // Unsubscribing also cancels the one-minute timeout, so no late error reaches a destroyed
        // service.
        if (locationSubscriber != null) {
            locationSubscriber.unsubscribe();
        }
        locationSubscriber = null;

        // Sent on every destroy, whether the cycle got a fix, failed or timed out.
        sendBroadcast(new Intent("us.talvotix.GPS_UPDATE"));

        super.onDestroy();
    }

    @Keep
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("TalvoTix_LOG", "LocationService.class -> service was started");

        // The alarm that started this run is dropped, so no second start is due while this cycle
        // runs.
        GPSUpdateScheduler.cancelSchedule(this);

        // A start that arrives while a request is in flight only cancels the alarm; the running
        // cycle still stops the service when it ends.
        if( locationSubscriber == null){
            locationSubscriber = createSubscriber();
            locationObservable = createObservable();
            // Checks and the request run on a new thread; results are handled on the main thread,
            // where the user model is saved. Without a fix within a minute the cycle ends in error.
            locationObservable
                    .timeout(1, TimeUnit.MINUTES)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(locationSubscriber);
        }


        // START_STICKY asks the system to recreate the service if it is killed; a recreated
        // instance has null fields and starts a new cycle.
        return START_STICKY;
    }

    @NonNull
    @Keep
    private Subscriber<Location> createSubscriber(){
        return new Subscriber<Location>() {
            @Keep
            @Override
            public void onCompleted() {
                Log.d("TalvoTix_LOG", "LocationService.class -> subscriber -> onCompleted()");
                // Stopping leads to onDestroy, which sends the update broadcast.
                stopSelf();
            }

            @Keep
            @Override
            public void onError(Throwable e) {
                Log.e("TalvoTix_LOG", "LocationService.class -> subscriber -> onError -> " + e.getMessage());

                // Errors come from the checks in createObservable, a provider switched off, a
                // SecurityException or the timeout; each still stops the service, so onDestroy's
                // broadcast follows.
                stopSelf();
            }

            @SuppressWarnings("MissingPermission")
            @Keep
            @Override
            public void onNext(Location location) {
                if (location != null) {

                    LogModel.saveLog(LogModel.LEVEL.INFO, "LocationService.class", "update location");
                    Log.d("TalvoTix_LOG", "LocationService.class -> subscriber -> update location");

                    final UserModel userModel = UserModel.getCurrentUserModel();
                    // Coordinates are stored as decimal strings from String.valueOf, e.g. 52.52
                    // becomes "52.52".
                    userModel.setLatitude(String.valueOf(location.getLatitude()));
                    userModel.setLongitude(String.valueOf(location.getLongitude()));
                    userModel.save();
                    // Only the Errand's construction matters here; no reference to it is kept.
                    new Errand(QueueManager.CallType.UPDATE_USER, QueueManager.Action.DO_ALL);
                } else {
                    Log.d("TalvoTix_LOG", "LocationService.class -> subscriber -> location is null");
                }
            }
        };
    }

    @NonNull
    @Keep
    private Observable<Location> createObservable() {
        return Observable.create((Observable.OnSubscribe<Location>) subscriber -> {

            final UserModel userModel = UserModel.getCurrentUserModel();
            // Any mode other than SYSTEM ends the cycle with an error before a location is
            // requested.
            if (Constants.USE_GEOLOCATION.SYSTEM != userModel.getUseGeolocation()) {
                Log.e("TalvoTix_LOG", "LocationService.class -> error -> System is using a manual control");
                subscriber.onError(new Throwable("GPS don't use Constants.USE_GEOLOCATION.SYSTEM"));
                return;
            }

            // Below Lollipop the permission is not checked here; a SecurityException from the
            // request is still caught below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                int result = ContextCompat.checkSelfPermission(LocationService.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
                // if permission was denied then return
                if (PackageManager.PERMISSION_DENIED == result) {
                    Log.e("TalvoTix_LOG", "LocationService.class -> createObservable() -> PERMISSION_DENIED");
                    subscriber.onError(new Throwable("GPS requires ACCESS_FINE_LOCATION"));
                    return;
                }
            }

            // set location manager
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

            // check whether GPS feature is enabled
            String providerName = null;
            // GPS is preferred; the network provider is used only when GPS is off.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providerName = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providerName = LocationManager.NETWORK_PROVIDER;
            }

            // if GPS is disabled then send error and return
            if (TextUtils.isEmpty(providerName)) {
                Log.e("TalvoTix_LOG", "LocationService.class -> createObservable() - error GPS is disabled");
                subscriber.onError(new Throwable("GPS is disabled"));
            } else {

                try {

                    // send request for location
                    locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    Log.d("TalvoTix_LOG", "LocationService.class -> createObservable() - requestSingleUpdate - providerName " + providerName);
                    final LocationManager manager = locationManager;
                    // The listener gets the same subscriber, so its callbacks feed straight into
                    // the chain.
                    final LocationListener listener = new LocationListener(subscriber, manager);
                    // Unsubscribing, as onDestroy does, takes the listener off the manager.
                    subscriber.add(Subscriptions.create(() -> {
                        try {
                            manager.removeUpdates(listener);
                        } catch (SecurityException e) {}
                    }));
                    // The main looper is named because this code runs on the Rx new thread, which
                    // has no looper of its own.
                    manager.requestSingleUpdate(providerName, listener, getMainLooper());
                }catch (SecurityException e){
                    Log.e("TalvoTix_LOG", "LocationService.class -> SecurityException - e " + e.getMessage());
                    // Handing the exception on stops the service through onError.
                    subscriber.onError(e);
                }
            }
        });
    }

    @Keep
    private static final class LocationListener implements android.location.LocationListener {
        private final Subscriber<? super Location> subscriber;
        private final LocationManager locationManager;

        @Keep
        LocationListener(Subscriber<? super Location> subscriber, LocationManager locationManager) {
            this.subscriber = subscriber;
            this.locationManager = locationManager;
        }

        @SuppressWarnings("MissingPermission")
        @Keep
        @Override
        public void onLocationChanged(Location location) {
            // onNext comes before onCompleted, so the fix is saved before the service stops.
            subscriber.onNext(location);
            subscriber.onCompleted();
            try {
                // Removal after delivery; a SecurityException is ignored because the fix has
                // already been handed on.
                locationManager.removeUpdates(LocationListener.this);
            }catch (SecurityException e){}
        }

        @Keep
        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {}

        @SuppressWarnings("MissingPermission")
        @Keep
        @Override
        public void onProviderEnabled(String s) {
            try {
                // A provider switched back on gets a new single request; a null looper means the
                // calling thread's looper, here the main one the first request named.
                locationManager.requestSingleUpdate(s, LocationListener.this, null);
            }catch (SecurityException e) {}
        }

        @SuppressWarnings("MissingPermission")
        @Keep
        @Override
        public void onProviderDisabled(String s) {
            try {
                locationManager.removeUpdates(this);
            }catch (SecurityException e) {}

            Log.e("TalvoTix_LOG", "LocationService.class -> onProviderDisabled() -> provider " + s);
            // Turning the provider off during a request ends the cycle with an error, and so stops
            // the service.
            subscriber.onError(new Throwable("GPS is disabled manual"));
        }
    }
}
