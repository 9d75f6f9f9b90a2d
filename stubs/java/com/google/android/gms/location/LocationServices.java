// Stand-in for Play services' LocationServices (com.google.android.gms.location.LocationServices):
// the fused provider hands on to Android's GPS provider through the client's LocationManager.
package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

public final class LocationServices {

    /** Token for GoogleApiClient.Builder.addApi. */
    public static final Object API = new Object();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }

    public static final class FusedLocationProviderApi {

        private FusedLocationProviderApi() {
        }

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            client.requestGpsUpdates(request.getInterval(), new android.location.LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    listener.onLocationChanged(location);
                }
            });
        }
    }
}
