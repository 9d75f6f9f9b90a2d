/*
 * Edits the user's profile on a preference screen and stores a picked image as the profile logo.
 * onCreate loads the screen and wires up the logo row, the delete button and the dead-weight
 * switch. Between onResume and onPause the activity listens for preference changes, so each text
 * field's summary follows its stored value. A logo pick runs from onPreferenceClick through the
 * image picker to onActivityResult, which writes the PNG. The delete button removes that file.
 * Both logo paths use the file path from UserProfile.getLogoFileNameInstance and refresh the row
 * through showLogo.
 */
package de.garderix.terratestapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;

import de.garderix.terratestapp.data.UserProfile;
import de.garderix.terratestapp.module.GarderixEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * User profile screen built from R.xml.preference_user_profile: the contact fields that
 * UserProfile reads, the logo and the dead-weight switch. A subclass swaps the screen after
 * onCreate, so every later lookup of a preference is null-checked.
 */
@SuppressWarnings("deprecation")
public class UserProfileActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener,
        Preference.OnPreferenceClickListener, View.OnClickListener {
    private static final String TAG = "UserProfileActivity";

    public static final String PREF_LOGO = "pref_user_profile_logo";
    public static final String PREF_LOGO_DELETE = "pref_user_profile_logo_delete";

    /**
     * onActivityResult matches this code to recognise the logo pick; results that come back under
     * any other request code are ignored.
     */
    private static final int REQUEST_PICK_LOGO = 1;

    /**
     * The text fields; each shows its value as summary.
     */
    private static final String[] PREF_TEXTS = {
            UserProfile.PREF_TITLE, UserProfile.PREF_FIRST_NAME, UserProfile.PREF_LAST_NAME,
            UserProfile.PREF_POSITION, UserProfile.PREF_COMPANY, UserProfile.PREF_ADDRESS,
            UserProfile.PREF_POSTCODE, UserProfile.PREF_CITY, UserProfile.PREF_COUNTRY,
            UserProfile.PREF_TELEPHONE, UserProfile.PREF_FAX, UserProfile.PREF_EMAIL, UserProfile.PREF_WEB };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every findPreference call below, and in the later callbacks, looks up keys on the screen
        // loaded here.
        addPreferencesFromResource(R.xml.preference_user_profile);

        Preference logoPref = findPreference(PREF_LOGO);
        if (logoPref != null) {
            logoPref.setOnPreferenceClickListener(this);
        }

        // The XML must declare this key as a ButtonPreference, or this cast throws
        // ClassCastException.
        ButtonPreference deletePref = (ButtonPreference) findPreference(PREF_LOGO_DELETE);
        if (deletePref != null) {
            deletePref.setButtonOnClickListener(this);
        }

        // A flip of the switch itself does not pass TogglePreference.setChecked, so the switch's listener stores the value.
        TogglePreference deadWeightPref = (TogglePreference) findPreference(TogglePreference.PREF_WEIGHT);
        if (deadWeightPref != null) {
            deadWeightPref.setPreferenceChangeClickListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    Log.v(TAG, "dead weight " + isChecked);
                    // commit writes the value before updateSettings runs on the next line, so the
                    // settings re-read already sees the new switch state.
                    PreferenceManager.getDefaultSharedPreferences(UserProfileActivity.this).edit()
                            .putBoolean(TogglePreference.PREF_WEIGHT, isChecked).commit();
                    // the app's SettingsEngine keeps the head type in memory, so it reads it again
                    ((GarderixApplication) getApplicationContext()).getGarderixAppEngine().getSettingsEngine().updateSettings();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
        // Changes made while the screen is paused are not delivered here, so the loop below
        // refreshes every text summary each time the screen comes back.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        for (String key : PREF_TEXTS) {
            Preference pref = findPreference(key);
            if (pref != null) {
                // A key that was never set shows an empty summary instead of null.
                pref.setSummary(sharedPreferences.getString(key, ""));
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.v(TAG, "onPause");
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.v(TAG, "onSharedPreferenceChanged " + key);
        Preference pref = findPreference(key);
        // Only the text keys are handled, because getString on a key that holds a boolean, such as
        // the dead-weight switch, throws ClassCastException.
        if (pref != null && Arrays.asList(PREF_TEXTS).contains(key)) {
            pref.setSummary(sharedPreferences.getString(key, ""));
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        Log.v(TAG, "onPreferenceClick: " + preference.getKey());
        // Only the logo row consumes the click; returning false for any other row leaves it to the
        // default preference handling.
        if (PREF_LOGO.equals(preference.getKey())) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            // The picker's answer comes back to onActivityResult under REQUEST_PICK_LOGO.
            startActivityForResult(intent, REQUEST_PICK_LOGO);
            return true;
        }
        return false;
    }

    /**
     * The logo delete button.
     */
    @Override
    public void onClick(View v) {
        Log.v(TAG, "onClick");
        // Only the delete button's id triggers an action; clicks from any other view do nothing.
        if (v.getId() == R.id.deleteUserProfilebutton) {
            // The boolean result of delete is ignored, so a logo file that does not exist still
            // ends with the icon cleared.
            new File(UserProfile.getLogoFileNameInstance(this)).delete();
            showLogo(null);
        }
    }

    /**
     * Stores the picked image, scaled to at most 1000 pixels wide, as the logo PNG.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.v(TAG, "onActivityResult " + requestCode + " result: " + resultCode);
        // A cancelled pick, or a result without a content URI, leaves the stored logo untouched.
        if (requestCode == REQUEST_PICK_LOGO && resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                InputStream in = getContentResolver().openInputStream(data.getData());
                Bitmap bitmap = GarderixEngine.scaleBitmap(BitmapFactory.decodeStream(in));
                in.close();
                // A null bitmap means the picked content gave no usable image, and no file is
                // written.
                if (bitmap != null) {
                    // This overwrites any earlier logo at the same path, and FileOutputStream
                    // needs the images folder to exist already.
                    FileOutputStream out = new FileOutputStream(UserProfile.getLogoFileNameInstance(this));
                    // For PNG, which is lossless, Android ignores the quality value of 100.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    showLogo(bitmap);
                } else {
                    Log.e(TAG, "picked image invalid");
                }
            } catch (IOException e) {
                Log.e(TAG, "store logo failed: " + e.toString());
            }
        }
    }

    private void showLogo(Bitmap bitmap) {
        // The XML must declare the logo key as an IconPreference for this cast to succeed; the
        // bitmap, or null from the delete button, is passed to setIcon unchanged.
        IconPreference logoPref = (IconPreference) findPreference(PREF_LOGO);
        if (logoPref != null) {
            logoPref.setIcon(bitmap);
            // rebinds the rows, so the icon row shows the new bitmap
            getListView().invalidateViews();
        }
    }
}
