/*
 * Tracks the device location through the Google Play services fused location provider and requests
 * weather for each new fix. The calls run in this order: startLocation builds and connects the
 * client, onConnected requests updates, and each onLocationChanged stores the location and calls
 * updateWeatherInfo. Weather results arrive through getWeatherInfo(WeatherInfo), which caches them
 * and forwards them to the activity callback. stopLocation disconnects the client and drops it, so
 * a later startLocation builds a new one.
 */
package de.garderix.terratestapp.module;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.garderix.terratestapp.AbstractActivity;
import de.garderix.terratestapp.data.WeatherInfo;

public class LocationAndWeatherEngine implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, WeatherEngineInterface {
    private static final String TAG ="LocationWeatherEngine" ;


    private GoogleApiClient locationClient;
    private Location currentLocation;
    private Context mContext;

    // LocationAndWeatherEngine callback interface
    private GarderixEngineInterface engineIntf;

    // weather engine
    private WeatherEngine weatherEngine=null;
    private WeatherInfo weatherInfo;

    public LocationAndWeatherEngine(Context context, AbstractActivity intfCallback) {
        // Passing this to the WeatherEngine lets it report results back to
        // getWeatherInfo(WeatherInfo).
        weatherEngine = new WeatherEngine(this, context);
        engineIntf=intfCallback;
        mContext=context;
        // No location exists yet at construction, so this call only logs an error.
        updateWeatherInfo();
    }

    public void updateWeatherInfo() {
        Log.v(TAG,"updateWeatherInfo");
        if (currentLocation!=null) {

            Resources r=mContext.getResources();

            Configuration c=r.getConfiguration();
            // Locale.toString gives language and country joined by an underscore, for example
            // en_US.
            String lang=c.locale.toString();
            weatherEngine.getWeatherInfo(currentLocation.getLatitude(), currentLocation.getLongitude(), lang);
        }
        else {
            Log.e(TAG,"can not get weather info as locatin is not defined");
        }
    }

    // weather engine

    public void getWeatherInfo(WeatherInfo weatherInfo) {
        // The result is cached so getWeatherInfo() can return the most recent one without a new
        // request.
        this.weatherInfo=weatherInfo;
        engineIntf.getWeatherInfo(weatherInfo);
    }

    // location engine
    public void onLocationChanged(Location location) {
        Log.v(TAG, "onLocationChanged " + location.getLatitude() + "-" + location.getLongitude());

        currentLocation = location;
        if (currentLocation!=null) {
            updateWeatherInfo();
        }
    }

    public Location getLocation() {
        return currentLocation;
    }

    public WeatherInfo getWeatherInfo() {
        return weatherInfo;
    }

    public void startLocation() {
        Log.v(TAG, "startLocation");

        // A client is built only when none exists, so repeated calls do not open a second
        // connection. connect() is asynchronous, and updates are requested later in onConnected.
        if (locationClient==null) {
            locationClient = new GoogleApiClient.Builder(mContext)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            locationClient.connect();


        }
    }

    public void stopLocation() {
        Log.v(TAG, "stopLocation");
        if (locationClient != null) {
            if (locationClient.isConnected()) {
                locationClient.disconnect();
            }
            // Clearing the field lets startLocation build a fresh client and makes
            // isLocationStarted report false.
            locationClient = null;
        }
    }

    /**
     * This returns true from startLocation until stopLocation, even while the client is still
     * connecting or after its connection has failed.
     */
    public boolean isLocationStarted() {
        if (locationClient != null)
            return true;
        else
            return false;
    }

    /**
     * A failure is only logged and the client is kept, so isLocationStarted stays true.
     */
    public void onConnectionFailed(ConnectionResult result) {
        Log.v(TAG, "onConnectionFailed " + result.toString());
    }

    public void onConnected(Bundle bundle) {
        Log.v(TAG, "onConnected");
        requestLocationUpdates();
    }

    public void onConnectionSuspended(int cause) {
        Log.v(TAG, "onConnectionSuspended");
    }

    private void requestLocationUpdates() {
        LocationRequest locationRequest = LocationRequest.create();
        // Updates are wanted every 10000 ms. The fastest interval of 1000 ms means fixes can
        // arrive once a second when other requests drive the provider.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(10000); // 10 s
        locationRequest.setFastestInterval(1000); // 1 s
        try {
            if (locationClient != null)
                LocationServices.FusedLocationApi.requestLocationUpdates(locationClient, locationRequest, this);
        } catch (SecurityException e) {
            Log.e(TAG, "requestLocationUpdates Security Exception");
            e.printStackTrace();
        }
    }

    /**
     * This only checks whether the GPS provider is enabled, independent of the fused client's
     * state.
     */
    public boolean checkGPS() {
        final LocationManager manager = (LocationManager) mContext.getSystemService( Context.LOCATION_SERVICE );
        if (manager.isProviderEnabled( LocationManager.GPS_PROVIDER )) {
            return true;
        }
        return false;
    }

}
