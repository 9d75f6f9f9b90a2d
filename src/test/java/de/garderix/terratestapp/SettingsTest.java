/*
 * Drives the settings screens under Robolectric: the user profile and its weight toggle, the
 * auto-connect and simulation switches, the imprint dialog, the offer mail and the language choice
 * with its restart. It also checks that choosing a network from the USB-name preference first
 * turns wifi on and opens the wifi settings only after a delay. openSettings and enterContact are
 * package-visible helpers; German strings are read through a configuration context so they can be
 * compared with what the screens show.
 */
package de.garderix.terratestapp;

import static de.garderix.terratestapp.TestSupport.clickPreference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import de.garderix.terratestapp.data.UserProfile;
import de.garderix.terratestapp.module.SettingsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * J21: settings keep the user profile and the switches the app reads, switch the language, show the
 * imprint and start the offer mail.
 */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsTest {

    @Test
    public void userProfileIsKeptAndLanguageSwitchesToGerman() {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity settings = openSettings(main.get());

        // Opens the user profile screen from the settings, built from the queued Intent.
        clickPreference(settings, SettingsActivity.PREF_USER_PROFILE_SELECT);
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        enterContact(profile);
        // The toggle flips the stored boolean each time: on after the first click, off after the
        // second.
        clickPreference(profile, TogglePreference.PREF_WEIGHT);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(TogglePreference.PREF_WEIGHT, false));
        clickPreference(profile, TogglePreference.PREF_WEIGHT);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(TogglePreference.PREF_WEIGHT, true));
        profile.finish();

        // A fresh UserProfile reads the stored preferences, so this checks what enterContact
        // persisted.
        UserProfile user = new UserProfile(app);
        assertEquals("Bau GmbH|Anna Berg|Weg 1|45127|Essen|0201 555", String.join("|", user.getCompany(),
                user.getUserName(), user.getAddress(), user.getPostcode(), user.getCity(), user.getTelephone()));

        SettingsEngine engine = ((GarderixApplication) app).getGarderixAppEngine().getSettingsEngine();
        clickPreference(settings, SettingsActivity.PREF_AUTO_CONNECTION);
        clickPreference(settings, SettingsActivity.PREF_DEBUG_SIMULATE_MEASUREMENT);
        // Each click turns on a switch that starts off, and the engine reflects it at once.
        assertTrue(engine.isAutoBluetoothConnect() && engine.isDebugSimulateMeasurement());

        clickPreference(settings, SettingsActivity.PREF_IMPRINT);
        assertEquals(app.getString(R.string.about_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        clickPreference(settings, SettingsActivity.PREF_OFFER);
        // The offer mail goes out through a chooser holding the mail Intent.
        Intent mail = shadowOf(settings).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("Bau GmbH") && text.contains("Anna Berg") && text.contains("0201 555"));

        clickPreference(settings, SettingsActivity.PREF_LANGUAGE);
        AlertDialog languages = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(languages).clickOnItem(SettingsActivity.LANGUAGE_GERMAN);
        // The language change reaches the screen only once the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Picking a language finishes the settings screen and starts it again.
        assertTrue(settings.isFinishing());
        SettingsActivity restarted = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        assertEquals(german(app, R.string.language_german),
                restarted.findPreference(SettingsActivity.PREF_LANGUAGE).getSummary());

        // Resuming the home screen lets it pick up the new language.
        main.pause().resume();
        String sound = german(app, R.string.sound);
        // Ensures the German and English strings differ, so the tile check below really shows a
        // switch.
        assertNotEquals(app.createConfigurationContext(locale(app, Locale.ENGLISH)).getString(R.string.sound), sound);
        assertEquals(sound, AppStartTest.tileText(main.get(), R.id.soundButtonLinearLayout));
    }

    @Test
    public void wifiIsSwitchedOnBeforeTheNetworkChoiceOpens() {
        TestSupport.grantPermissions();
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        // Wifi starts off, so turning it on can be seen.
        wifi.setWifiEnabled(false);
        SettingsActivity settings = openSettings(Robolectric.buildActivity(MainActivity.class).setup().get());

        clickPreference(settings, SettingsActivity.PREF_USB_NAME);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs only what is due now, so the delayed start has not yet happened.
        ShadowLooper.idleMainLooper();
        assertTrue(wifi.isWifiEnabled());
        assertNull(shadowOf(settings).getNextStartedActivity()); // the screen is not held for the wait
        // Advancing the clock by 5 seconds releases the delayed start of the wifi settings screen.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        assertEquals(WifiSettingActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the settings from the home screen's menu. */
    static SettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_item_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /** Enters a valid contact on a profile screen, as its edit dialogs store it. */
    static void enterContact(PreferenceActivity screen) {
        // Each value is non-empty, and the postcode has five digits.
        String[][] entries = {{UserProfile.PREF_COMPANY, "Bau GmbH"}, {UserProfile.PREF_FIRST_NAME, "Anna"},
                {UserProfile.PREF_LAST_NAME, "Berg"}, {UserProfile.PREF_ADDRESS, "Weg 1"},
                {UserProfile.PREF_POSTCODE, "45127"}, {UserProfile.PREF_CITY, "Essen"},
                {UserProfile.PREF_TELEPHONE, "0201 555"}};
        for (String[] entry : entries) {
            ((EditTextPreference) screen.findPreference(entry[0])).setText(entry[1]);
        }
    }

    private static String german(Context context, int id) {
        // Reads a string in German without changing the application's own locale.
        return context.createConfigurationContext(locale(context, Locale.GERMAN)).getString(id);
    }

    private static Configuration locale(Context context, Locale locale) {
        // The configuration is copied, so the resources' own configuration stays unchanged.
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        return config;
    }
}
