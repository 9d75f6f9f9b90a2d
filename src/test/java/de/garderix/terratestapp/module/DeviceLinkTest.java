package de.garderix.terratestapp.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import static de.garderix.terratestapp.TestSupport.runUntil;

import de.garderix.terratestapp.MainActivity;
import de.garderix.terratestapp.data.Calibration;
import de.garderix.terratestapp.host.MeasuringDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

/**
 * Both transports against the device stand-in: connect, calibration frame, battery.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceLinkTest {
    private MainActivity activity;
    private SettingsEngine settings;
    private MeasuringDevice device;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settings = new SettingsEngine(activity);
        device = new MeasuringDevice("00:11:22:33:44:55", "TT device");
        device.setCalibrationDate(2023, 11, 7);
        device.setCalibrationFactors(1.104, 0.875);
        device.setHeadCode(0x15);
        device.setSerialNumber("SN1234567890");
        device.setCount(4711);
        device.setDeviceId("TT4000A04D2");
        device.setBattery(77);
        device.switchOn();
    }

    @After
    public void tearDown() {
        device.switchOff();
    }

    @Test
    public void classicLinkReadsCalibrationAndBattery() throws Exception {
        settings.setBTType(SettingsEngine.BT_CLASSIC);
        GarderixEngine engine = new GarderixClassicBTEngine(activity, activity, settings, null);
        engine.connectBluetooth(device.getDevice());
        checkDevice(engine);
    }

    @Test
    public void bleLinkReadsCalibrationAndBattery() throws Exception {
        settings.setBTType(SettingsEngine.BT_BLE);
        GarderixEngine engine = new GarderixBLEEngine(activity, activity, settings, null);
        engine.connectBluetooth(device.getDevice());
        checkDevice(engine);
    }

    private void checkDevice(GarderixEngine engine) throws InterruptedException {
        runUntil(() -> engine.getBatteryValue() == 77);
        assertEquals(GarderixEngine.MEASUREMENT_STATE_CONNECTED, engine.getMeasurementState());
        Calibration calibration = engine.getCalibration();
        assertEquals("SN1234567890", calibration.getSerialNumber());
        assertEquals(1.104, calibration.getCalibrationFactor10KG(), 1e-9);
        assertEquals(0.875, calibration.getCalibrationFactor15KG(), 1e-9);
        assertEquals(1, calibration.getHeadType());
        assertEquals(4711, calibration.getmCount());
        assertEquals("12.34", calibration.getSoftwareRelease());
        Calendar date = Calendar.getInstance();
        date.setTime(calibration.getCalibrationDate());
        assertEquals(2023, date.get(Calendar.YEAR));
        assertEquals(Calendar.NOVEMBER, date.get(Calendar.MONTH));
        assertEquals(7, date.get(Calendar.DAY_OF_MONTH));
        assertEquals("TT device", settings.getBluetoothDeviceName());
        assertEquals("00:11:22:33:44:55", settings.getBluetoothDeviceAddress());
    }
}
