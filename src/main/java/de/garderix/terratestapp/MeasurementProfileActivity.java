/*
 * Lets the user edit one measurement profile on a preference screen backed by the app's default
 * shared preferences. On creation the profile is fetched from the engine by the id in the
 * launching intent, and its fields are copied into the preference keys. The screen then edits
 * those keys, and each change refreshes the matching summary. On pause the keys are read back into
 * the profile and handed to the engine, so the keys are a scratch copy that is overwritten each
 * time the screen opens. The coded fields (layer, soil type, soil group) can open a text dialog
 * for a self-defined value, and a delete button removes the profile after confirmation.
 */
package de.garderix.terratestapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.module.GarderixAppEngine;

/**
 * Acts as its own listener for preference changes, registered only between onResume and onPause,
 * and for clicks on the delete and voice buttons inside the custom preferences.
 */
public class MeasurementProfileActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, View.OnClickListener {

    private static final String TAG = "MeasurementProfileActivity";

    /**
     * Keys shared by the XML screen and the default shared preferences; findPreference returns
     * null when the XML has no such key, which is why most lookups below are checked.
     */
    private static final String PREF_GPS_LATITUDE = "pref_measurement_profile_gps_latitude";
    private static final String PREF_GPS_LONGITUDE = "pref_measurement_profile_gps_longitude";

    private static final String PREF_PLACE = "pref_measurement_profile_place";
    private static final String PREF_CUSTOMER = "pref_measurement_profile_customer";
    private static final String PREF_POINT = "pref_measurement_profile_point";

    private static final String PREF_EVD = "pref_measurement_profile_evd";
    private static final String PREF_EV2 = "pref_measurement_profile_ev2";

    /**
     * Layer, soil type and soil group hold a numeric code written as a decimal string, which is
     * parsed with Integer.valueOf on the way back into the profile.
     */
    private static final String PREF_LAYER = "pref_measurement_profile_layer";
    private static final String PREF_SOIL_TYPE = "pref_measurement_profile_soil_type";
    private static final String PREF_SOIL_GROUP = "pref_measurement_profile_soil_group";

    private static final String PREF_VOICE = "pref_user_profile_mic_btn";
    private static final String PREF_DELETE = "pref_measurement_profile_delete";

    /**
     * Select which self-defined text the input dialog reads and writes; any value other than layer
     * or soil type is handled as soil group.
     */
    private static final int PARAMETER_TYPE_LAYER = 0;
    private static final int PARAMETER_TYPE_SOIL_TYPE = 1;
    private static final int PARAMETER_TYPE_SOIL_GROUP = 2;

    /**
     * Profile under edit; it is set to null after deletion so that later lifecycle calls leave it
     * alone.
     */
    private MeasurementProfile measurementProfile;
    /**
     * Engine that supplies the profile by id and receives its updates and deletion.
     */
    private GarderixAppEngine garderixAppEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ListView listview = getListView();
        listview.setBackgroundColor(getResources().getColor(R.color.activity_main_background_color));

        GarderixApplication garderixApplication = (GarderixApplication) getApplicationContext();
        if (garderixApplication != null) {
            garderixAppEngine = garderixApplication.getGarderixAppEngine();
            // A missing extra yields -1, so it takes the same branch as any negative id, and a
            // blank profile is edited instead.
            int currentMeasurementProfileId = getIntent().getIntExtra("measurementProfileId", -1);
            if (currentMeasurementProfileId >= 0) {
                measurementProfile = garderixAppEngine.getMeasurementProfileById(currentMeasurementProfileId);
            } else {
                Log.e(TAG, "measurement profile id invalid " + currentMeasurementProfileId);
                measurementProfile = new MeasurementProfile();
            }
        }

        // Must run before addPreferencesFromResource: the preferences take their values from
        // shared preferences when inflated, and the shared keys may still hold the values of the
        // last profile edited.
        initSharedPreferences();
        addPreferencesFromResource(R.xml.preference_measurement_profile);

        // Both custom preferences forward their button clicks to onClick, which tells them apart
        // by view id.
        ButtonPreference buttonPref = (ButtonPreference) findPreference(PREF_DELETE);
        if (buttonPref != null) {
            Log.v(TAG, "buttonPref valid");
            buttonPref.setButtonOnClickListener(this);
        }

        VoiceButtonPreference voiceButtonPreference = (VoiceButtonPreference) findPreference(PREF_VOICE);
        voiceButtonPreference.setButtonOnClickListener(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // Set up a listener whenever a key changes
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Summaries are refreshed here as well as in onSharedPreferenceChanged, because changes
        // made while the listener was unregistered, such as the copy written in onCreate, raise no
        // callback.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Preference placePref = this.findPreference(PREF_PLACE);
        if (placePref != null)
            placePref.setSummary(sharedPreferences.getString(PREF_PLACE, ""));

        Preference customerPref = this.findPreference(PREF_CUSTOMER);
        if (customerPref != null)
            customerPref.setSummary(sharedPreferences.getString(PREF_CUSTOMER, ""));

        Preference pointPref = this.findPreference(PREF_POINT);
        if (pointPref != null)
            pointPref.setSummary(sharedPreferences.getString(PREF_POINT, ""));

        Preference gpsLatitudePref = this.findPreference(PREF_GPS_LATITUDE);
        if (gpsLatitudePref != null)
            gpsLatitudePref.setSummary(sharedPreferences.getString(PREF_GPS_LATITUDE, ""));

        Preference gpsLongitudePref = this.findPreference(PREF_GPS_LONGITUDE);
        if (gpsLongitudePref != null)
            gpsLongitudePref.setSummary(sharedPreferences.getString(PREF_GPS_LONGITUDE, ""));

        Preference evdPref = this.findPreference(PREF_EVD);
        if (evdPref != null)
            evdPref.setSummary(sharedPreferences.getString(PREF_EVD, ""));

        Preference ev2Pref = this.findPreference(PREF_EV2);
        if (ev2Pref != null)
            ev2Pref.setSummary(sharedPreferences.getString(PREF_EV2, ""));

        // Coded fields take their summary text from the profile rather than from the stored code
        // string.
        Preference layerPref = this.findPreference(PREF_LAYER);
        if (layerPref != null) {
            layerPref.setSummary(measurementProfile.getLayerInString(this));
        }

        Preference soilTypePref = this.findPreference(PREF_SOIL_TYPE);
        if (soilTypePref != null) {
            soilTypePref.setSummary(measurementProfile.getSoilTypeInString(this));
        }

        Preference soilGroupPref = this.findPreference(PREF_SOIL_GROUP);
        if (soilGroupPref != null) {
            soilGroupPref.setSummary(measurementProfile.getSoilGroupInString(this));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        // Saving runs before the listener is removed and on every pause, including when the voice
        // screen is opened on top of this one.
        setMeasurementProfile();
        // Unregister the preference change listener
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.v(TAG, "onStop");
    }

    /**
     * Copies the edited preference values back into the profile and hands it to the engine.
     * Numeric fields are stored as strings and parsed here; a decimal comma counts as a point, and
     * a field that is empty or no number keeps the profile's previous value. A profile with no
     * place text is updated in memory but not passed to updateMeasurementProfile.
     */
    private void setMeasurementProfile() {
        Log.v(TAG, "setMeasurementProfile");
        // Skips everything once the profile has been deleted from the confirm dialog.
        if (measurementProfile != null) {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

            measurementProfile.setPlace(sharedPreferences.getString(PREF_PLACE, ""));
            measurementProfile.setCustomer(sharedPreferences.getString(PREF_CUSTOMER, ""));
            measurementProfile.setPoint(sharedPreferences.getString(PREF_POINT, ""));

            measurementProfile.setGpsLatitude(getDouble(sharedPreferences, PREF_GPS_LATITUDE, measurementProfile.getGpsLatitude()));
            measurementProfile.setGpsLongitude(getDouble(sharedPreferences, PREF_GPS_LONGITUDE, measurementProfile.getGpsLongitude()));

            measurementProfile.setEvd(getDouble(sharedPreferences, PREF_EVD, measurementProfile.getEvd()));
            measurementProfile.setEv2(getDouble(sharedPreferences, PREF_EV2, measurementProfile.getEv2()));

            // Coded fields fall back to "0" only when the key is absent from shared preferences.
            measurementProfile.setLayer(Integer.valueOf(sharedPreferences.getString(PREF_LAYER, "0")));
            measurementProfile.setSoilType(Integer.valueOf(sharedPreferences.getString(PREF_SOIL_TYPE, "0")));
            measurementProfile.setSoilGroup(Integer.valueOf(sharedPreferences.getString(PREF_SOIL_GROUP, "0")));

            Log.v(TAG, "measurementProfile: " + measurementProfile);
            if (measurementProfile.getPlace() != null && measurementProfile.getPlace().length() > 0) {
                garderixAppEngine.updateMeasurementProfile(measurementProfile);
            } else {
                Log.e(TAG, "measurementProfile invalid");
            }
        }
    }

    /**
     * Parses a decimal string and returns oldValue when it does not parse: "12,5" becomes "12.5"
     * and yields 12.5, while an absent key gives "", which Double.valueOf rejects, so oldValue
     * comes back.
     */
    private double getDouble(SharedPreferences sharedPreferences, String key, double oldValue) {
        try {
            return Double.valueOf(sharedPreferences.getString(key, "").replace(',', '.'));
        } catch (NumberFormatException e) {
            return oldValue;
        }
    }

    /**
     * Copies the profile into the shared keys, writing numbers and codes as strings because every
     * key is read back with getString; commit writes synchronously, so the values are in place
     * before the screen is inflated.
     */
    private void initSharedPreferences() {
        Log.v(TAG, "initSharedPreferences");
        if (measurementProfile != null) {
            Log.v(TAG, "measurementProfile: " + measurementProfile.toString());
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString(PREF_PLACE, measurementProfile.getPlace());
            editor.putString(PREF_CUSTOMER, measurementProfile.getCustomer());
            editor.putString(PREF_POINT, measurementProfile.getPoint());

            // Double.toString writes a dot decimal, e.g. 12.5 becomes "12.5", which getDouble
            // parses back unchanged.
            editor.putString(PREF_GPS_LATITUDE, Double.valueOf(measurementProfile.getGpsLatitude()).toString());
            editor.putString(PREF_GPS_LONGITUDE, Double.valueOf(measurementProfile.getGpsLongitude()).toString());

            editor.putString(PREF_EVD, Double.valueOf(measurementProfile.getEvd()).toString());
            editor.putString(PREF_EV2, Double.valueOf(measurementProfile.getEv2()).toString());

            Log.v(TAG, "layer: " + measurementProfile.getLayer());
            String layerCode = Integer.valueOf(measurementProfile.getLayer()).toString();
            Log.v(TAG, "layerCode: " + layerCode);

            editor.putString(PREF_LAYER, layerCode);
            editor.putString(PREF_SOIL_TYPE, Integer.valueOf(measurementProfile.getSoilType()).toString());
            editor.putString(PREF_SOIL_GROUP, Integer.valueOf(measurementProfile.getSoilGroup()).toString());

            editor.commit();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.v(TAG, "onSharedPreferenceChanged");
        // Text keys only mirror the new value into their summary; coded keys also push the new
        // code into the profile at once so that the self-define check and the summary text see the
        // new choice.
        if (key.equals(PREF_EVD)) {
            Preference pref = findPreference(PREF_EVD);
            pref.setSummary(sharedPreferences.getString(PREF_EVD, ""));
        } else if (key.equals(PREF_PLACE)) {
            Preference pref = findPreference(PREF_PLACE);
            pref.setSummary(sharedPreferences.getString(PREF_PLACE, ""));
        } else if (key.equals(PREF_CUSTOMER)) {
            Preference pref = findPreference(PREF_CUSTOMER);
            pref.setSummary(sharedPreferences.getString(PREF_CUSTOMER, ""));
        } else if (key.equals(PREF_POINT)) {
            Preference pref = findPreference(PREF_POINT);
            pref.setSummary(sharedPreferences.getString(PREF_POINT, ""));
        } else if (key.equals(PREF_GPS_LATITUDE)) {
            Preference pref = findPreference(PREF_GPS_LATITUDE);
            pref.setSummary(sharedPreferences.getString(PREF_GPS_LATITUDE, ""));
        } else if (key.equals(PREF_GPS_LONGITUDE)) {
            Preference pref = findPreference(PREF_GPS_LONGITUDE);
            pref.setSummary(sharedPreferences.getString(PREF_GPS_LONGITUDE, ""));
        } else if (key.equals(PREF_EVD)) {
            Preference pref = findPreference(PREF_EVD);
            pref.setSummary(sharedPreferences.getString(PREF_EVD, ""));
        } else if (key.equals(PREF_EV2)) {
            Preference pref = findPreference(PREF_EV2);
            pref.setSummary(sharedPreferences.getString(PREF_EV2, ""));
        } else if (key.equals(PREF_LAYER)) {
            Preference pref = findPreference(PREF_LAYER);
            // The code is stored in the profile before the check, because isLayerSelfDefine and
            // getLayerInString read the profile, not the shared value.
            measurementProfile.setLayer(Integer.valueOf(sharedPreferences.getString(PREF_LAYER, "0")));
            if (measurementProfile.isLayerSelfDefine()) {
                // For the self-defined code the summary is left to the dialog, which sets it on
                // either button.
                showInputTextFieldDialogWithParametertype(PARAMETER_TYPE_LAYER, pref);
            } else {
                pref.setSummary(measurementProfile.getLayerInString(this));
            }
        } else if (key.equals(PREF_SOIL_TYPE)) {
            Preference pref = findPreference(PREF_SOIL_TYPE);
            measurementProfile.setSoilType(Integer.valueOf(sharedPreferences.getString(PREF_SOIL_TYPE, "0")));
            if (measurementProfile.isSoilTypeSelfDefine()) {
                showInputTextFieldDialogWithParametertype(PARAMETER_TYPE_SOIL_TYPE, pref);
            } else {
                pref.setSummary(measurementProfile.getSoilTypeInString(this));
            }
        } else if (key.equals(PREF_SOIL_GROUP)) {
            Preference pref = findPreference(PREF_SOIL_GROUP);
            Log.v(TAG, "soil group: " + sharedPreferences.getString(PREF_SOIL_GROUP, "0"));
            measurementProfile.setSoilGroup(Integer.valueOf(sharedPreferences.getString(PREF_SOIL_GROUP, "0")));
            if (measurementProfile.isSoilGroupSelfDefine()) {
                showInputTextFieldDialogWithParametertype(PARAMETER_TYPE_SOIL_GROUP, pref);
            } else {
                pref.setSummary(measurementProfile.getSoilGroupInString(this));
            }
        }
    }

    @Override
    public void onClick(View v) {
        Log.v(TAG, "onClick");
        // Clicks are told apart by view id, and any other id is ignored.
        if (v.getId() == R.id.deleteUserProfilebutton) {
            Log.v(TAG, "delete user profile button clicked");
            showDeleteMeasurementProfileDialog();
        } else if (v.getId() == R.id.VoiceAssitantUserProfilebutton) {
            // voice button pressed
            Intent voiceIntent = new Intent(this, VoiceActivity.class);
            // Opening the voice screen pauses this one, so the edits made so far are saved first
            // by onPause.
            startActivity(voiceIntent);
        }
    }

    /**
     * Asks for confirmation; cancel, or back because the dialog is cancelable, only closes it,
     * while delete removes the profile from the engine and closes the screen.
     */
    private void showDeleteMeasurementProfileDialog() {
        Log.v(TAG, "showDeleteMeasurementProfileDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_delete_measurement_profile_title));
        builder.setMessage(getResources().getString(R.string.dialog_delete_measurement_profile_message))
                .setCancelable(true)
                .setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setPositiveButton(getResources().getString(R.string.button_delete), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Toast.makeText(MeasurementProfileActivity.this, "button pressed: delete measurement profile", Toast.LENGTH_SHORT).show();
                        
                        garderixAppEngine.deleteMeasurementProfileById(measurementProfile.getId());
                        // Cleared before finish so that the onPause that follows finds no profile
                        // and does not hand the deleted one back to updateMeasurementProfile.
                        measurementProfile = null;
                        
                        
                        MeasurementProfileActivity.this.finish();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Edits the free text for a self-defined layer, soil type or soil group, prefilled with the
     * text the profile already holds; type and pref are final so that the button listeners can use
     * them.
     */
    private void showInputTextFieldDialogWithParametertype(final int type, final Preference pref) {
        Log.v(TAG, "showInputTextFieldDialogWithParametertype " + type);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String dialogTitle = "";
        String dialogInputText = "";
        if (type == PARAMETER_TYPE_LAYER) {
            dialogTitle = getResources().getString(R.string.pref_measurement_profile_layer);
            dialogInputText = measurementProfile.getLayerSelfDefine();
        } else if (type == PARAMETER_TYPE_SOIL_TYPE) {
            dialogTitle = getResources().getString(R.string.pref_measurement_profile_soil_type);
            dialogInputText = measurementProfile.getSoilTypeSelfDefine();
        } else {
            dialogTitle = getResources().getString(R.string.pref_measurement_profile_soil_group);
            dialogInputText = measurementProfile.getSoilGroupSelfDefine();
        }
        Log.v(TAG, "dialog title: " + dialogTitle);
        Log.v(TAG, "dialog input text: " + dialogInputText);

        builder.setTitle(dialogTitle);
        final EditText input = new EditText(this);
        input.setText(dialogInputText);
        // Puts the cursor at the end of the prefilled text.
        if (input.getText() != null)
            input.setSelection(input.getText().length());

        builder.setView(input);
        builder.setView(input);
        // Cancel leaves the profile unchanged and puts its current self-defined text back into the
        // summary.
        builder.setNegativeButton(getResources().getString(R.string.button_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String dialogText = "";
                        if (type == PARAMETER_TYPE_LAYER)
                            dialogText = measurementProfile.getLayerSelfDefine();
                        else if (type == PARAMETER_TYPE_SOIL_TYPE)
                            dialogText = measurementProfile.getSoilTypeSelfDefine();
                        else
                            dialogText = measurementProfile.getSoilGroupSelfDefine();

                        pref.setSummary(dialogText);
                        dialog.dismiss();
                    }
                });
        builder.setPositiveButton(getResources().getString(R.string.button_save),
                new DialogInterface.OnClickListener() {
                    // Save changes the profile only in memory; the text reaches the engine when
                    // onPause runs setMeasurementProfile.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String text = input.getText().toString();
                        Log.v(TAG, "text: " + text);
                        if (type == PARAMETER_TYPE_LAYER)
                            measurementProfile.setLayerSelfDefine(text);
                        else if (type == PARAMETER_TYPE_SOIL_TYPE)
                            measurementProfile.setSoilTypeSelfDefine(text);
                        else
                            measurementProfile.setSoilGroupSelfDefine(text);

                        pref.setSummary(text);
                    }
                });
        AlertDialog alert = builder.create();
        // Asks for the soft keyboard as soon as the dialog appears, so typing can start at once.
        alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        alert.show();
    }
}
