/*
 * Reuses the user profile preference screen but replaces its entries with the pickup and shipment
 * profile preferences. The activity always returns RESULT_OK to its caller when it closes.
 */
package de.garderix.terratestapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.util.Log;
import android.view.View;

public class CalibrationOrderPickupShipmentUserProfileActivity
        extends UserProfileActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener,
                   Preference.OnPreferenceClickListener, View.OnClickListener {

    private static final String TAG = "CalibrationOrderPickupShipmentUserProfileActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears the preferences the superclass added so that only the entries loaded from the
        // next resource are shown.
        getPreferenceScreen().removeAll();

        // Load the preferences from an XML resource
        addPreferencesFromResource(R.xml.preference_calibration_order_pickup_shipment_user_profile);
    }

    @Override
    public void finish() {
        Log.v(TAG, "finish");
        Intent intent=new Intent();
        // Set before super.finish so the result reaches the caller on every exit path, including
        // the back key.
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // Returning false reports the click as not handled, so default preference handling still
        // runs.
        return false;
    }

    @Override
    public void onClick(View v) {

    }
}
