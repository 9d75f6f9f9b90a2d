/*
 * Connects the home screen to the MeasuringDevice host over classic Bluetooth and BLE: through the
 * device chooser, after a failed try, and by auto-connection; it also reads the device-info
 * dialog. setUp configures one device that each test switches on when it wants it found, and
 * tearDown switches it off. The pickDevice, assertConnected and waitForRetryDialog helpers poll
 * with runUntil, since discovery and connection results arrive asynchronously.
 */
package de.garderix.terratestapp;

import static de.garderix.terratestapp.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import de.garderix.terratestapp.host.MeasuringDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** J7 (classic), J8 (BLE) and J9 (device info) against the measuring device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectionTest {
    private static final String ADDRESS = "00:11:22:33:44:55";

    private MeasuringDevice device;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.grantPermissions();
        device = new MeasuringDevice(ADDRESS, "TT device");
        // The values set here reappear in the info dialog: month 11 shows as 2023-11-07, 4711 as
        // the number of drops and 77 as the battery percentage.
        device.setCalibrationDate(2023, 11, 7);
        device.setCalibrationFactors(1.015, 0.987);
        device.setHeadCode(0x15);
        device.setSerialNumber("SN1234567890");
        device.setCount(4711);
        device.setDeviceId("TT4000A04D2");
        device.setBattery(77);
    }

    @After
    public void tearDown() {
        device.switchOff();
    }

    @Test
    public void classicChooserConnectsDevice() {
        useBTType(0);
        device.switchOn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        pickDevice(activity, "Classic BT");
        assertConnected(activity);
    }

    @Test
    public void classicSilentDeviceGivesRetryThatConnects() {
        useBTType(0);
        // The device is still off when picked, so the attempt fails and the retry dialog appears;
        // the device is switched on before retrying.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        pickDevice(activity, "Classic BT");
        AlertDialog retry = waitForRetryDialog();
        device.switchOn();
        retry.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertConnected(activity);
    }

    @Test
    public void autoConnectionConnectsStoredDeviceAtOnce() {
        autoConnect(0);
    }

    @Test
    public void bleAutoConnectionConnectsStoredDeviceAtOnce() {
        autoConnect(1);
    }

    private void autoConnect(int type) {
        useBTType(type);
        // The stored address is the device's and auto-connection is switched on, so the home
        // screen connects to it without a pick in the chooser.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_auto_connection", true).putString("pref_bluetooth_device_address", ADDRESS).commit();
        device.switchOn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        activity.findViewById(R.id.bluetoothButton).performClick();
        assertConnected(activity);
    }

    @Test
    public void bleChooserConnectsAndDroppedLinkOffersRetry() {
        // No type is stored here, so the chooser comes up as BLE.
        device.switchOn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        pickDevice(activity, "BLE");
        assertConnected(activity);

        // Dropping the link after it was ready must bring the retry dialog and leave the start
        // button unclickable.
        device.dropLink();
        waitForRetryDialog();
        assertFalse(activity.findViewById(R.id.testButton).isClickable());
    }

    @Test
    public void batteryMenuItemShowsDeviceInfo() {
        useBTType(0);
        device.switchOn();

        assertEquals(Arrays.asList("Battery: 77 %", "Serial number: SN1234567890", "Software version: 12.34",
                "App version: 1.0", "Calibration date: 2023-11-07", "Calibration factors: 10 kg: 1.015, 15kg: 0.987",
                "Number of drops: 4711"), connectAndReadInfo("Classic BT"));
    }

    @Test
    public void bleCalibrationFrameGivesSameInfoAsClassic() {
        useBTType(0);
        device.switchOn();
        List<String> classic = connectAndReadInfo("Classic BT");

        // The same device is read again over BLE from a fresh home screen, and its lines must
        // match the classic ones one for one.
        useBTType(1);
        assertEquals(classic, connectAndReadInfo("BLE"));
    }

    private static void useBTType(int type) {
        // Writes the type straight into the shared preferences before the home screen reads it; 0
        // gives the classic chooser and 1 the BLE one.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt("pref_bluetooth", type).commit();
    }

    /** Bluetooth button, the chooser of that type lists the device, pick it. */
    private void pickDevice(MainActivity activity, String type) {
        activity.findViewById(R.id.bluetoothButton).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.bluetooth_select_device_dialog_title) + "\nType : " + type,
                shadowOf(chooser).getTitle().toString());
        ListView list = chooser.getListView();
        // The list is filled as devices are found, so the test waits for the single entry before
        // reading it.
        runUntil(() -> list.getAdapter().getCount() == 1);
        // Each row shows the device name and its address on two lines.
        assertEquals("TT device\n" + ADDRESS, ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        shadowOf(chooser).clickOnItem(0);
    }

    /** The start button turns green and clickable, and the battery item is offered in the menu. */
    private static void assertConnected(MainActivity activity) {
        View start = activity.findViewById(R.id.testButton);
        Toolbar actionBar = activity.findViewById(R.id.action_bar);
        // Both conditions are polled together because the connection result reaches the screen
        // asynchronously; the green background is checked only after that.
        runUntil(() -> start.isClickable() && actionBar.getMenu().findItem(R.id.menu_item_battery).isVisible());
        assertEquals(R.drawable.bg_btn_green, shadowOf(start.getBackground()).getCreatedFromResId());
    }

    private static AlertDialog waitForRetryDialog() {
        String title = RuntimeEnvironment.getApplication().getString(R.string.bluetooth_connection_failed_dialog_title);
        // The latest dialog may be null or an earlier one, such as the chooser, so the title is
        // checked as well.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Connects a new home screen through the chooser, opens the battery menu item's dialog, closes the screen. */
    private List<String> connectAndReadInfo(String type) {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        pickDevice(activity, type);
        assertConnected(activity);

        shadowOf(activity).clickMenuItem(R.id.menu_item_battery);
        ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row has a label in text1 and a value in text2, joined here as label, colon,
            // value.
            lines.add(((TextView) row.findViewById(android.R.id.text1)).getText() + ": "
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        // Destroying the screen lets a later call build a fresh home screen and connect again.
        controller.pause().stop().destroy();
        return lines;
    }
}
