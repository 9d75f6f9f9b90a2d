/*
 * Drives MainActivity's home screen under Robolectric: each test builds a fresh activity, taps
 * tiles or menu items, answers the dialogs that appear, and then checks both the tile's text and
 * what SettingsEngine or the default shared preferences hold. The helpers tap, clickRow and click
 * all idle the main looper after acting, so handlers posted by a click have run before the next
 * dialog is fetched with ShadowAlertDialog.getLatestAlertDialog(). Only the latest dialog can be
 * reached that way, so the steps must follow the order in which the app opens its dialogs.
 * MeasurementProfileTest reuses tap, which is why it is package-visible.
 */
package de.garderix.terratestapp;

import static de.garderix.terratestapp.AppStartTest.tileText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TimePicker;

import de.garderix.terratestapp.host.MeasuringDevice;
import de.garderix.terratestapp.module.SettingsEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Calendar;

/** J2 to J5 and J10: the home screen's tiles and its hotline menu item. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    /** Taps a tile the way a finger does: HomeButtonRelativeLayout reacts to touch, not to clicks. */
    static void tap(MainActivity activity, int tileId) {
        TestSupport.tap(activity.findViewById(tileId));
        // Idling runs the work the touch posted, such as showing a dialog, so it has happened
        // before the caller looks for it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds a new SettingsEngine on the application context on each call; the tests use it to
     * read the stored settings after a tile has changed them.
     */
    static SettingsEngine settings() {
        return new SettingsEngine(RuntimeEnvironment.getApplication());
    }

    private static void clickRow(AlertDialog dialog, int row) {
        ListView list = dialog.findViewById(R.id.dateSettingListView);
        // Clicks by position only: the row view passed is null and the id is 0, so the dialog's
        // item listener sees just the index.
        list.performItemClick(null, row, 0);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Presses one of the dialog's standard buttons, such as DialogInterface.BUTTON_POSITIVE, then
     * idles so the button's handler and any dialog it opens have run.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void appStartsWhenTheStoredManualDateIsNoText() {
        // Stores the manual date as a long under the key that the app writes as text (see
        // dateTileSetsManualDateAndTime); start-up must cope with the wrong type, and the tile
        // then shows today's date.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putLong("pref_manual_date", 1615366000000L).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(new java.util.Date()),
                tileText(activity, R.id.dateButtonLinearLayout));
    }

    @Test
    public void dateTileSetsManualDateAndTime() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        java.text.DateFormat tileFormat = android.text.format.DateFormat.getDateFormat(activity);

        tap(activity, R.id.dateButtonLinearLayout);
        AlertDialog dateDialog = ShadowAlertDialog.getLatestAlertDialog();
        // Row 0 switches between automatic and manual date: here it leaves auto date, and the
        // second pass below taps it again to return to today. Row 1 opens the date picker and row
        // 2 the time picker, each fetched as the latest dialog right after its row is clicked.
        clickRow(dateDialog, 0);
        clickRow(dateDialog, 1);
        AlertDialog setDate = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) setDate.findViewById(R.id.setDateDatePicker)).updateDate(2021, Calendar.MARCH, 10);
        click(setDate, DialogInterface.BUTTON_POSITIVE);
        clickRow(dateDialog, 2);
        AlertDialog setTime = ShadowAlertDialog.getLatestAlertDialog();
        TimePicker timePicker = setTime.findViewById(R.id.setTimetimePicker);
        timePicker.setCurrentHour(9);
        timePicker.setCurrentMinute(26);
        click(setTime, DialogInterface.BUTTON_POSITIVE);
        // The outer date dialog stays open while the pickers come and go; even when it is left
        // with the negative button, the assertions below find the chosen date and time applied.
        click(dateDialog, DialogInterface.BUTTON_NEGATIVE);

        Calendar manual = Calendar.getInstance();
        // set() keeps the current seconds and milliseconds, but the tile's date-only format shows
        // just the day, so 2021-03-10 09:26 gives the same text whatever those are.
        manual.set(2021, Calendar.MARCH, 10, 9, 26);
        assertEquals(tileFormat.format(manual.getTime()), tileText(activity, R.id.dateButtonLinearLayout));
        // The manual date is stored as text in the form year-month-day hour:minute, unlike the
        // long that the first test plants.
        assertEquals("2021-03-10 09:26", PreferenceManager.getDefaultSharedPreferences(activity)
                .getString("pref_manual_date", ""));
        assertFalse(settings().isAutoDate());

        tap(activity, R.id.dateButtonLinearLayout);
        dateDialog = ShadowAlertDialog.getLatestAlertDialog();
        clickRow(dateDialog, 0);
        click(dateDialog, DialogInterface.BUTTON_NEGATIVE);
        // After returning to auto date, the tile shows today's date again in the same format.
        assertEquals(tileFormat.format(new java.util.Date()), tileText(activity, R.id.dateButtonLinearLayout));
    }

    @Test
    public void soundTileSwitchesSoundAndVoice() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Each tap flips the state: from the default sound to voice, then back to sound; the label
        // and SettingsEngine.getSoundType change together.
        tap(activity, R.id.soundButtonLinearLayout);
        assertEquals(activity.getString(R.string.voice), tileText(activity, R.id.soundButtonLinearLayout));
        assertEquals(SettingsEngine.PLAY_VOICE, settings().getSoundType());

        tap(activity, R.id.soundButtonLinearLayout);
        assertEquals(activity.getString(R.string.sound), tileText(activity, R.id.soundButtonLinearLayout));
        assertEquals(SettingsEngine.PLAY_SOUND, settings().getSoundType());
    }

    @Test
    public void headTileNeedsDeadWeightSwitchAndConfirmation() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = main.get();

        // Without pref_dead_weight_config, the tap only shows a message that the MFG 2.0 head is
        // not enabled.
        tap(activity, R.id.headTypeButtonLinearLayout);
        assertEquals("Head type MFG 2.0 is not enabled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Written straight into the default shared preferences; the next tap reads it without
        // restarting the activity.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_dead_weight_config", true).commit();
        tap(activity, R.id.headTypeButtonLinearLayout);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ARE YOU SURE ?", shadowOf(confirm).getMessage());
        // The confirmation is also spoken, in lower case, through the last TextToSpeech instance.
        assertEquals("are you sure?", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
        // Negative keeps LFG 1.0 (HEAD_TYPE_10KG); below, a tap followed by the positive button
        // selects MFG 2.0, which is stored as HEAD_TYPE_15KG.
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.impact_force_lfg10), tileText(activity, R.id.headTypeButtonLinearLayout));
        assertEquals(SettingsEngine.HEAD_TYPE_10KG, settings().getHeadType());

        tap(activity, R.id.headTypeButtonLinearLayout);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.impact_force_mfg20), tileText(activity, R.id.headTypeButtonLinearLayout));
        assertEquals(SettingsEngine.HEAD_TYPE_15KG, settings().getHeadType());

        // the switch goes off in the user profile: back on the home screen the head is LFG 1.0 again
        UserProfileActivity profile = Robolectric.setupActivity(UserProfileActivity.class);
        // The switch sits inside the preference's row view, so the test builds that view from the
        // profile screen's list and clicks switch1 directly.
        View row = profile.findPreference(TogglePreference.PREF_WEIGHT).getView(null, profile.getListView());
        row.findViewById(R.id.switch1).performClick();
        // Pausing and resuming mimics coming back from the profile screen; the check after it
        // shows the head reverted to LFG 1.0.
        main.pause().resume();
        assertEquals(activity.getString(R.string.impact_force_lfg10), tileText(activity, R.id.headTypeButtonLinearLayout));
    }

    @Test
    public void otherTileSwitchesBluetoothTypeOnlyWithoutConnection() {
        // Set before the activity is built, so it starts with Bluetooth on and the permissions
        // granted.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.grantPermissions();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The tile's icon; the resource its drawable was created from shows which Bluetooth type
        // is active.
        ImageView icon = activity.findViewById(R.id.otherButtonLinearLayout).findViewById(R.id.homeButtonImageView);

        // Without a connection, each tap toggles between classic and BLE, and the label, icon and
        // stored type change together.
        tap(activity, R.id.otherButtonLinearLayout);
        assertEquals(activity.getString(R.string.bluetooth_version_classic), tileText(activity, R.id.otherButtonLinearLayout));
        assertEquals(R.drawable.ico_blu, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(SettingsEngine.BT_CLASSIC, settings().getBTType());

        tap(activity, R.id.otherButtonLinearLayout);
        assertEquals(activity.getString(R.string.bluetooth_version_ble), tileText(activity, R.id.otherButtonLinearLayout));
        assertEquals(R.drawable.ico_ble, shadowOf(icon.getDrawable()).getCreatedFromResId());
        assertEquals(SettingsEngine.BT_BLE, settings().getBTType());

        // A MeasuringDevice from the test host package; switching it off in finally keeps it from
        // running into later tests even when an assertion fails.
        MeasuringDevice device = new MeasuringDevice("00:11:22:33:44:66", "TT device");
        device.switchOn();
        try {
            activity.findViewById(R.id.bluetoothButton).performClick();
            AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
            // Waits for the device to appear in the chooser before its first item is clicked.
            TestSupport.runUntil(() -> chooser.getListView().getAdapter().getCount() > 0);
            shadowOf(chooser).clickOnItem(0);
            // The connection comes up asynchronously; the tile check below only means something
            // once isBluetoothConnected is true.
            TestSupport.runUntil(() -> ((GarderixApplication) activity.getApplication()).getGarderixBlEngine().isBluetoothConnected());

            // With a connection, the tap changes nothing: the tile and the stored type both stay
            // BLE.
            tap(activity, R.id.otherButtonLinearLayout);
            assertEquals(activity.getString(R.string.bluetooth_version_ble), tileText(activity, R.id.otherButtonLinearLayout));
            assertEquals(SettingsEngine.BT_BLE, settings().getBTType());
        } finally {
            device.switchOff();
        }
    }

    @Test
    public void hotlineAsksThenCallsOrExplainsThePermission() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String number = activity.getString(R.string.hotline_number);
        shadowOf(activity).clearNextStartedActivities(); // the permission request at start

        // First pass without CALL_PHONE: the question names the hotline number, and confirming
        // shows the permission explanation instead of starting a call.
        shadowOf(activity).clickMenuItem(R.id.menu_item_hotline);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(ask).getMessage().toString().contains(number));
        click(ask, DialogInterface.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.call_permission_explanation),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // No activity was started, so no call intent went out.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once CALL_PHONE is granted, the same steps start an ACTION_CALL intent whose data is
        // "tel:" followed by the number string.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        shadowOf(activity).clickMenuItem(R.id.menu_item_hotline);
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:" + number, call.getData().toString());
    }
}
