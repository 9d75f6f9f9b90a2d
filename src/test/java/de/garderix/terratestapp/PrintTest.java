/*
 * Robolectric tests of printing stored measurements over Bluetooth to a simulated 58 mm printer.
 * openReports seeds two measurements of one profile, walks from the home screen through the
 * archive list to that profile's measurements, selects one or both rows and presses print;
 * pickInChooser then chooses a device in the dialog that opens. printed polls the bytes the
 * printer has received, decoded as ISO-8859-1 text, and assertPrinted checks one measurement's
 * slice of those bytes, finding its curve through the GS v 0 raster headers. tearDown switches the
 * printer off and waits until the engine reports the link gone, since the engine outlives a single
 * test.
 */
package de.garderix.terratestapp;

import static de.garderix.terratestapp.TestSupport.runUntil;
import static de.garderix.terratestapp.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import de.garderix.terratestapp.data.Measurement;
import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.host.BluetoothPrinter;
import de.garderix.terratestapp.host.MeasuringDevice;
import de.garderix.terratestapp.module.GarderixAppEngine;
import de.garderix.terratestapp.module.GarderixEngine;
import de.garderix.terratestapp.module.SettingsEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** J19: selected measurements printed on the 58 mm printer, as text and curve raster. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintTest {
    /**
     * Each test switches it on itself; tearDown switches it off.
     */
    private BluetoothPrinter printer;
    private MainActivity main;
    /**
     * date2 is 3,600,000 ms (one hour) after date1, so it is listed first.
     */
    private final Date date1 = new Date(1718000000000L);
    private final Date date2 = new Date(1718003600000L);

    @Before
    public void setUp() {
        TestSupport.grantPermissions();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Created switched off; each test switches it on when it wants the printer reachable.
        printer = new BluetoothPrinter("66:55:44:33:22:11", "Printer 58");
    }

    /** Ends the printer link while this test still runs, so the app's answer to it does not reach the next test. */
    @After
    public void tearDown() {
        printer.switchOff();
        // The engine can be null when a test never created one, and then there is no link to wait
        // for.
        GarderixEngine engine = ((GarderixApplication) RuntimeEnvironment.getApplication()).getGarderixBlEngine();
        if (engine != null) {
            runUntil(() -> !engine.isBluetoothConnected());
        }
    }

    @Test
    public void printsTextAndCurveOfEachSelectedMeasurement() {
        printer.switchOn();
        openReports(true);

        pickInChooser(printer.getDevice());
        runUntil(() -> printed(1));
        // Both printouts must be complete before the bytes are split by measurement.
        runUntil(() -> printed(2));

        // rows are listed newest first, so the later measurement is printed first
        byte[] bytes = printer.getReceivedBytes();
        // The header text begins every printout, so its second occurrence is where the second
        // measurement's bytes start; a char index is a byte index in ISO-8859-1.
        int second = received().indexOf("GARDERIX", received().indexOf("GARDERIX") + 1);
        // Rows 4 to 6 are the seeded values with speeds 0.9, 1.0 and 1.1, printed to two decimals.
        assertPrinted(bytes, 0, second, date2, "E  = 37.4", "  4:       0.612        0.90",
                "  5:       0.600        1.00", "  6:       0.590        1.10");
        assertPrinted(bytes, second, bytes.length, date1, "E  = 55.6", "  4:       0.412        1.20",
                "  5:       0.405        1.30", "  6:       0.398        1.40");
    }

    @Test
    public void printWithDeviceConnectedFirstDisconnectsIt() {
        // Classic Bluetooth is chosen before the home screen is built, for the measuring device's
        // link.
        new SettingsEngine(RuntimeEnvironment.getApplication()).setBTType(SettingsEngine.BT_CLASSIC);
        MeasuringDevice device = new MeasuringDevice("00:11:22:33:44:55", "TT device");
        device.switchOn();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bluetoothButton).performClick();
        pickInChooser(device.getDevice());
        // The button's background switches to the on icon once the device link is up.
        runUntil(() -> shadowOf(main.findViewById(R.id.bluetoothButton).getBackground()).getCreatedFromResId()
                == R.drawable.ico_blue_on);
        // the host links the next connect to the device switched on last
        printer.switchOn();
        MeasurementDataActivity reports = openReports(false);

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Printing with the device linked first asks to disconnect it; confirming and idling the
        // main looper lets the disconnect run before the printer is chosen.
        assertEquals(reports.getString(R.string.print_disconnect_device_msg), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        pickInChooser(printer.getDevice());
        runUntil(() -> printed(1));
        // Only row 0, the newest measurement, was selected, so its Evd is the one printed.
        assertTrue(received().contains("E  = 37.4"));
    }

    @Test
    public void printerKeptFromAnEarlierScreenPrintsOnceConnectedAgain() throws InterruptedException {
        printer.switchOn();
        MeasurementDataActivity reports = openReports(false);
        pickInChooser(printer.getDevice());
        runUntil(() -> printed(1));
        Thread.sleep(200); // the print's closing link test has run
        printer.switchOff();
        // Waits until the engine has seen the printer go away before a new screen tries again.
        GarderixEngine engine = ((GarderixApplication) reports.getApplication()).getGarderixBlEngine();
        runUntil(() -> !engine.isBluetoothConnected());

        printer.switchOn();
        // A new reports screen built from the same intent, as if reopened later; only row 0 is
        // selected this time.
        MeasurementDataActivity again = Robolectric.buildActivity(MeasurementDataActivity.class, reports.getIntent()).setup().get();
        ListView rows = again.findViewById(R.id.measurementDataByProfileListView);
        runUntil(() -> rows.getChildCount() == 2);
        rows.getChildAt(0).findViewById(R.id.measurementDataSelectCheckBox).performClick();
        again.findViewById(R.id.sendPrintImageButton).performClick();
        pickInChooser(printer.getDevice());
        // printed(2) counts over everything received, so the first print and this one together
        // make two printouts.
        runUntil(() -> printed(2));
    }

    @Test
    public void printerLostWhileTwoMeasurementsWaitTellsEachFailureWithoutCrash() throws InterruptedException {
        // Collects uncaught exceptions from any thread instead of ending the run; the previous
        // handler is put back in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            printer.switchOn();
            MeasurementDataActivity reports = openReports(true);
            pickInChooser(printer.getDevice());
            runUntil(() -> ((GarderixApplication) reports.getApplication()).getGarderixBlEngine().isBluetoothConnected());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the link check starts the print
            // The printer goes away with two measurements waiting, and each must end in its own
            // failure toast.
            printer.switchOff();
            String failed = reports.getString(R.string.bluetooth_connection_failed_dialog_title);
            runUntil(() -> ShadowToast.showedToast(failed));
            // Clears the toasts so the second wait only passes on a new one.
            ShadowToast.reset();
            runUntil(() -> ShadowToast.showedToast(failed));
            Thread.sleep(200); // the clean-up after the second failure runs on its timer thread
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /** Seeds the archive, then reports tile -> profile -> its measurements, selects them, print button. */
    private MeasurementDataActivity openReports(boolean both) {
        // Reuses a home screen a test has already built, e.g. the one linked to the measuring
        // device.
        if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        GarderixAppEngine engine = ((GarderixApplication) main.getApplication()).getGarderixAppEngine();
        MeasurementProfile profile = new MeasurementProfile();
        profile.setPlace("North site");
        profile.setCustomer("Acme");
        profile.setPoint("P1");
        engine.updateMeasurementProfile(profile);
        engine.addMeasurementData(measurementData(profile, date1, 1.2, 0.412, 0.405, 0.398));
        engine.addMeasurementData(measurementData(profile, date2, 0.9, 0.612, 0.600, 0.590));

        tap(main.findViewById(R.id.reportsButtonLinearLayout));
        MeasurementDataListActivity list = Robolectric.buildActivity(MeasurementDataListActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView archive = list.findViewById(R.id.measurementDataListView);
        // The first archive entry is the profile seeded above.
        archive.performItemClick(archive.getChildAt(0), 0, 0);
        Intent intent = shadowOf(list).getNextStartedActivity();
        MeasurementDataActivity reports = Robolectric.buildActivity(MeasurementDataActivity.class, intent).setup().get();
        ListView rows = reports.findViewById(R.id.measurementDataByProfileListView);
        runUntil(() -> rows.getChildCount() == 2);
        // With both, rows 0 and 1 are selected; otherwise only row 0, which holds the newer date2
        // measurement.
        for (int i = 0; i < (both ? 2 : 1); i++) {
            rows.getChildAt(i).findViewById(R.id.measurementDataSelectCheckBox).performClick();
        }
        reports.findViewById(R.id.sendPrintImageButton).performClick();
        return reports;
    }

    private static MeasurementData measurementData(MeasurementProfile profile, Date date, double speed, double... values) {
        MeasurementData data = new MeasurementData();
        data.setMeasurementProfile(profile);
        data.setDate(date);
        data.setDeviceId("TT400002600");
        data.setGpsLatitude(52.52);
        data.setGpsLongitude(13.405);
        data.setWeather("Sunny");
        for (int i = 0; i < 3; i++) {
            Measurement m = new Measurement();
            m.setmValue(values[i]);
            // The three speeds are speed, speed + 0.1 and speed + 0.2, e.g. 1.2, 1.3 and 1.4.
            m.setSpeed(speed + i * 0.1);
            float[] curve = new float[Measurement.GRAPH_VALUES_NUM];
            for (int j = 0; j < curve.length; j++) {
                // A half sine over the first 61 points: 0 at j = 0, the full value at j = 30, back
                // to about 0 at j = 60, and held there for the rest of the curve.
                curve[j] = (float) (values[i] * Math.sin(Math.PI * Math.min(j, 60) / 60.0));
            }
            m.setChartValues(curve);
            data.addMeasurement(m);
        }
        return data;
    }

    /** The chooser lists the paired devices; picks one, then the engine connects 6 s later. */
    private static void pickInChooser(BluetoothDevice device) {
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = chooser.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are matched by device equality; the click passes no view, only the position.
            if (device.equals(list.getAdapter().getItem(i))) {
                list.performItemClick(null, i, i);
                return;
            }
        }
        // Fails when the device is not among the listed entries.
        throw new AssertionError("not in chooser: " + device.getName());
    }

    /** One measurement's print in bytes [from, to): place, date, readings, Evd as text, then its curve. */
    private static void assertPrinted(byte[] bytes, int from, int to, Date date, String evd, String... readings) {
        // ISO-8859-1 turns each byte into one char, so text offsets match the byte range.
        String text = new String(bytes, from, to - from, StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("North site"));
        assertTrue(text.contains(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(date)));
        assertTrue(text.contains(evd));
        for (String reading : readings) {
            assertTrue(reading, text.contains(reading));
        }
        assertTrue(rasterDots(bytes, from, to) > 0);
        assertEquals(384, rasterRows(bytes, from, to)); // the square curve image stays square
    }

    /** True once the printer has the whole printout of this many measurements (each ends in four line feeds). */
    private boolean printed(int measurements) {
        String text = received();
        // A limit of -1 keeps trailing empty parts, so n occurrences of "Tested by" always give n
        // + 1 parts, e.g. three for two printouts; the last one must also be followed by the
        // closing line feeds.
        return text.split("Tested by", -1).length == measurements + 1
                && text.substring(text.lastIndexOf("Tested by")).contains("\n\r\n\r\n\r\n\r");
    }

    private String received() {
        return new String(printer.getReceivedBytes(), StandardCharsets.ISO_8859_1);
    }

    /** Dot rows of the GS v 0 rasters (384 dots wide) in bytes [from, to). */
    private static int rasterRows(byte[] b, int from, int to) {
        int rows = 0;
        // i + 8 <= to keeps the 8-byte header inside the range before it is read.
        for (int i = from; i + 8 <= to; i++) {
            if (b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30 && b[i + 3] == 0) {
                // The row count is little-endian in header bytes 6 and 7, e.g. 0x80 and 0x01 give
                // 384.
                int n = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
                rows += n;
                // Skips the rest of the header and 48 bytes per row; the loop's i++ supplies the
                // eighth header byte.
                i += 7 + 384 / 8 * n;
            }
        }
        return rows;
    }

    /** Black dots of the GS v 0 rasters in bytes [from, to); every raster must be 384 dots wide. */
    private static int rasterDots(byte[] b, int from, int to) {
        int dots = 0;
        for (int i = from; i + 8 <= to; i++) {
            if (b[i] == 0x1D && b[i + 1] == 0x76 && b[i + 2] == 0x30 && b[i + 3] == 0) {
                // Width is in bytes, little-endian in header bytes 4 and 5, and must be 48, i.e.
                // 384 dots.
                int width = (b[i + 4] & 0xFF) | (b[i + 5] & 0xFF) << 8;
                int rows = (b[i + 6] & 0xFF) | (b[i + 7] & 0xFF) << 8;
                assertEquals(384 / 8, width);
                for (int k = i + 8; k < i + 8 + width * rows; k++) {
                    // Each set bit is one black dot.
                    dots += Integer.bitCount(b[k] & 0xFF);
                }
                // Jumps past this raster's data so its bytes are not mistaken for another header.
                i += 7 + width * rows;
            }
        }
        return dots;
    }
}
