/*
 * Shows where one measurement was taken on a satellite map. onCreate reads the latitude, longitude
 * and place name from the starting intent, then asks the map fragment for its map asynchronously.
 * Once onMapReady delivers the map, it enables the own-location layer if a location permission is
 * held. It then places a marker titled with the place and animates the camera to that point.
 */
package de.garderix.terratestapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MeasurementDataDetailMapActivity extends FragmentActivity implements
        GoogleMap.OnMyLocationButtonClickListener, OnMapReadyCallback {

    private static final String TAG = "MeasurementDataMapActivity";

    private GoogleMap googleMap;

    private LatLng measurementDataLatLng;
    private String place;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_measurement_data_detail_map);

        Intent intent = getIntent();

        // Missing extras default to 0, so an intent without coordinates puts the marker at
        // latitude 0, longitude 0.
        measurementDataLatLng = new LatLng(intent.getDoubleExtra("gps_latitude", 0), intent.getDoubleExtra("gps_longitude", 0));
        Log.v(TAG, "latLng: "+measurementDataLatLng.latitude + ";"+measurementDataLatLng.longitude);

        // Null when the extra is absent; it is used only as the marker title.
        place = intent.getStringExtra("measurement_place");
        initMeasurementDataDetailMap();
    }

    private void initMeasurementDataDetailMap() {
            Log.v(TAG, "initMeasurementDataDetailMap");

            // The map arrives later through onMapReady, which relies on measurementDataLatLng
            // having been set in onCreate before this call.
            if (googleMap == null) {
                ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.measurementDataMap)).getMapAsync(this);
            }
    }

    @Override
    public void onMapReady(final GoogleMap map) {
        // setMyLocationEnabled needs a location permission. Without either one, both are requested
        // and the own location stays off; the marker and camera move below need no permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},0);
        } else {
            map.setMyLocationEnabled(true);
        }

        map.setOnMyLocationButtonClickListener(this);

        map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);

        MarkerOptions positionMarker = new MarkerOptions();
        positionMarker.position(measurementDataLatLng);
        positionMarker.title(place);

        map.addMarker(positionMarker);
        // Zoom level 15, centred on the measurement point.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(measurementDataLatLng, 15));
    }

    @Override
    public boolean onMyLocationButtonClick() {
        // Returning false keeps the map's default behaviour of moving the camera to the user's
        // location.
        return false;
    }
}
