/*
 * Runs the import path end to end: a WifiCardServer serves a TemporaryFolder as the device's Wi-Fi
 * card, its URL goes into pref_wifi_card_url, and the shadowed WifiManager offers the device's
 * network and one other in its scan results. openImport seeds a measurement profile, taps the home
 * screen's import tile and builds ImportDataActivity from the intent MainActivity started. Tests
 * then wait with runUntil for the list to fill, tick rows, press Import, choose the profile and
 * read the summary dialog. Rows are found by the names currently shown, so names, row and click
 * all depend on the list's laid-out children. setUp runs before each test and tearDown stops the
 * server after it.
 */
package de.garderix.terratestapp;

import static de.garderix.terratestapp.TestSupport.runUntil;
import static de.garderix.terratestapp.TestSupport.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import de.garderix.terratestapp.data.Measurement;
import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.host.WifiCardServer;
import de.garderix.terratestapp.module.GarderixAppEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** J20: .TTD files from the device's Wi-Fi card into the archive; the device's network chosen in settings. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    /**
     * The device's network name, used both in the scan results and as pref_usb_select so the
     * import screen knows which network to join.
     */
    private static final String SSID = "TT-4000-WIFI";

    /**
     * A fresh folder per test that acts as the card's root; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    private WifiCardServer server;
    private WifiManager wifi;
    private MainActivity main;
    /**
     * Two measurement times 3,600,000 ms (one hour) apart, giving two different .TTD file names.
     */
    private final Date date1 = new Date(1718000000000L);
    private final Date date2 = new Date(1718003600000L);

    @Before
    public void setUp() throws Exception {
        TestSupport.grantPermissions();
        wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        // One open network with the device's SSID and one WPA2 network named Office; the RSSI and
        // frequency values are given but not checked.
        shadowOf(wifi).setScanResults(Arrays.asList(ShadowScanResult.newInstance(SSID, "02:00:00:00:00:01", "", -40, 2412),
                ShadowScanResult.newInstance("Office", "02:00:00:00:00:02", "[WPA2-PSK]", -60, 2437)));
        server = new WifiCardServer(card.getRoot());
        // Tells the app where to read the card: the server started on the folder above.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_wifi_card_url", server.url()).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void importsTickedFilesIntoChosenProfile() throws Exception {
        writeCard();
        ImportDataActivity importer = openImport(true);
        // the app joins the device's network, then lists the card
        runUntil(() -> names(importer).size() == 4);
        // The last network enabled must be the device's; WifiConfiguration keeps the SSID in
        // quotes, so they are stripped before comparing.
        assertEquals(SSID, shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).SSID
                .replace("\"", ""));
        assertEquals(importer.getString(R.string.msg_usb_connected), ((TextView) importer.findViewById(R.id.usbapname)).getText());
        // Four entries at the root: "/", the subfolder and the two files; only membership is
        // checked, not order.
        assertTrue(names(importer).containsAll(Arrays.asList("/", "sub/", ttdName(date1), ttdName(date2))));

        // Opening sub/ lists "/" and OLD.TTD; "/" leads back to the root and its four entries.
        click(importer, "sub/");
        runUntil(() -> names(importer).equals(Arrays.asList("/", "OLD.TTD")));
        click(importer, "/");
        runUntil(() -> names(importer).size() == 4);

        // Summary for a first import: import_msg_1 with 2 and import_msg_4 with 2, joined by a
        // newline and one space.
        assertEquals(importer.getString(R.string.import_msg_1, 2) + "\n " + importer.getString(R.string.import_msg_4, 2),
                importBoth(importer));
        // Exactly the two files' rows end up under the chosen profile; the loop tells them apart
        // by date, because either may come first.
        Cursor rows = engine().getMeasurementDataByMeasurementProfileIdCursor(profile.getId());
        assertEquals(2, rows.getCount());
        do {
            MeasurementData m = engine().getMeasurementDataById(rows.getInt(rows.getColumnIndex("_id")));
            boolean first = m.getDate().equals(date1);
            assertTrue(first || m.getDate().equals(date2));
            // The first file was written with values 0.375, 0.4375 and 0.5 and base speed 1.5, the
            // second with 1.009, 1.812 and 0.75 and base speed 2.0 (see writeCard).
            assertEquals(first ? 0.375 : 1.009, m.getMeasurements().get(0).getmValue(), 1e-9);
            // the curve's peak, stored as an unsigned byte (43 of 50, 181 of 181)
            assertEquals(first ? 0.43 : 1.812, m.getMeasurements().get(1).getChartValues()[30], 1e-3);
            assertEquals(first ? 0.5 : 0.75, m.getMeasurements().get(2).getmValue(), 1e-9);
            // measurement() gives each item speed − 0.5 + i × 0.5, so item 1 keeps the base speed:
            // 1.5 for the first file and 2.0 for the second.
            assertEquals(first ? 1.5 : 2.0, m.getMeasurements().get(1).getSpeed(), 1e-9);
            // The GPS values come from the file; the place comes from the profile picked in the
            // import dialog.
            assertEquals(52.52, m.getGpsLatitude(), 1e-6);
            assertEquals(13.405, m.getGpsLongitude(), 1e-6);
            assertEquals("North site", m.getMeasurementProfile().getPlace());
        } while (rows.moveToNext());
    }

    @Test
    public void secondImportOfSameFilesAddsNothing() throws Exception {
        // the phone is already on the device's network
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(SSID);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        writeCard();
        ImportDataActivity importer = openImport(true);
        runUntil(() -> names(importer).size() == 4);
        importBoth(importer);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // OK reads the card again: the list comes back with nothing ticked
        runUntil(() -> names(importer).size() == 4 && !((CheckBox) row(importer, ttdName(date1))
                .findViewById(R.id.fileSelect1)).isChecked());

        // A second import finds both files already stored: import_msg_2 with 2 takes the place of
        // import_msg_4, and the row count stays at 2.
        assertEquals(importer.getString(R.string.import_msg_1, 2) + "\n " + importer.getString(R.string.import_msg_2, 2),
                importBoth(importer));
        assertEquals(2, engine().getMeasurementDataByMeasurementProfileIdCursor(profile.getId()).getCount());
    }

    @Test
    public void listStaysAsShownWhileTheNextFolderLoads() throws Exception {
        writeCard();
        ImportDataActivity importer = openImport(true);
        runUntil(() -> names(importer).size() == 4);
        // Between hold and release the list is checked while the load of sub/ is still pending: it
        // still has the root's four entries, and after release it shows sub/'s contents.
        server.hold();
        click(importer, "sub/");
        runUntil(server::holding);
        assertEquals(4, ((ListView) importer.findViewById(R.id.importDataLV)).getAdapter().getCount());
        server.release();
        runUntil(() -> names(importer).equals(Arrays.asList("/", "OLD.TTD")));
    }

    @Test
    public void leavingEnablesTheOtherSavedNetworksAgain() {
        // A saved network other than the device's; leaving the import screen must enable it again.
        WifiConfiguration office = new WifiConfiguration();
        office.SSID = "\"Office\"";
        int officeId = wifi.addNetwork(office);
        ImportDataActivity importer = openImport(true);
        runUntil(() -> names(importer).contains("/"));
        // Destroying the import activity is what brings the other saved networks back.
        importing.destroy();
        assertTrue(shadowOf(wifi).isNetworkEnabled(officeId));
        // enabled without disabling every other network
        assertEquals(Pair.create(officeId, false), shadowOf(wifi).getLastEnabledNetwork());
    }

    @Test
    public void enablingWifiWaitsWithoutBlockingTheScreen() {
        // With Wi-Fi off, the import screen asks to turn it on; the positive button must return
        // quickly.
        wifi.setWifiEnabled(false);
        ImportDataActivity importer = openImport(true);
        long start = System.nanoTime();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Five seconds (5_000_000_000 ns) bound the button handler and the looper idle together,
        // and the list must still fill afterwards.
        assertTrue(System.nanoTime() - start < 5_000_000_000L);
        runUntil(() -> names(importer).contains("/"));
    }

    @Test
    public void fileThatFailsToParseIsReportedAsFailed() throws Exception {
        // 512 zero bytes under a .TTD name: the list shows the file, but the import cannot parse
        // it.
        Files.write(new File(card.getRoot(), "BAD.TTD").toPath(), new byte[512]);
        ImportDataActivity importer = openImport(true);
        runUntil(() -> names(importer).contains("BAD.TTD"));
        String summary = importFiles(importer, "BAD.TTD");
        assertEquals("File Import Failed", ShadowToast.getTextOfLatestToast());
        // Summary for a failed import: import_msg_1 with 1 and import_msg_3 with 1, joined by a
        // newline and two spaces; nothing is stored under the profile.
        assertEquals(importer.getString(R.string.import_msg_1, 1) + "\n  " + importer.getString(R.string.import_msg_3, 1), summary);
        assertEquals(0, engine().getMeasurementDataByMeasurementProfileIdCursor(profile.getId()).getCount());
    }

    @Test
    public void withoutNetworkSettingsOpenAndStoreTheChosenOne() {
        // Without pref_usb_select, the screen asks the user to configure a network, and OK starts
        // SettingsActivity with the intent captured below.
        ImportDataActivity importer = openImport(false);
        assertEquals(importer.getString(R.string.msg_usb_config) + "\n" + importer.getString(R.string.msg_usb_select),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(importer).getNextStartedActivity()).setup().get();

        ListView items = settings.getListView();
        // Finds the pref_usb_select row by its key and clicks it at its list position, which
        // starts WifiSettingActivity.
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            Object item = items.getAdapter().getItem(i);
            if (item instanceof Preference && "pref_usb_select".equals(((Preference) item).getKey())) {
                items.performItemClick(null, i, i);
            }
        }
        Intent chooserIntent = shadowOf(settings).getNextStartedActivity();
        WifiSettingActivity chooser = Robolectric.buildActivity(WifiSettingActivity.class, chooserIntent).setup().get();
        ListView networks = chooser.findViewById(R.id.wifissids);
        // Waits until both scanned networks are listed, then picks the device's SSID; choosing it
        // finishes the chooser.
        runUntil(() -> networks.getAdapter().getCount() == 2);
        for (int i = 0; i < 2; i++) {
            if (SSID.equals(networks.getAdapter().getItem(i))) {
                networks.performItemClick(null, i, i);
            }
        }
        assertTrue(chooser.isFinishing());
        // The chooser's result code and intent are handed to settings explicitly, as
        // onActivityResult would receive them.
        shadowOf(settings).receiveResult(chooserIntent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());

        // The chosen SSID is both stored and shown as the preference's summary.
        assertEquals(SSID, PreferenceManager.getDefaultSharedPreferences(settings).getString("pref_usb_select", ""));
        assertEquals(SSID, settings.findPreference("pref_usb_select").getSummary());
    }

    /**
     * Set by openImport: the profile the imports go into, and the controller later used to destroy
     * ImportDataActivity.
     */
    private MeasurementProfile profile;
    private ActivityController<ImportDataActivity> importing;

    /** Seeds a profile, then the import tile; with a network name set, the device's network. */
    private ImportDataActivity openImport(boolean networkSet) {
        // Only with networkSet is the device's SSID stored; without it, the import screen shows
        // the configure dialog instead.
        if (networkSet) {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString("pref_usb_select", SSID).commit();
        }
        // A fresh MainActivity on each call; engine() reads through it, so openImport must run
        // before engine() is used.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        profile = new MeasurementProfile();
        profile.setPlace("North site");
        profile.setCustomer("Acme");
        profile.setPoint("P1");
        // Stores the new profile; its id is later used to query the imported rows.
        engine().updateMeasurementProfile(profile);
        tap(main.findViewById(R.id.importButtonLinearLayout));
        // Built from the intent the tile started, so anything MainActivity put into it reaches the
        // import screen.
        importing = Robolectric.buildActivity(ImportDataActivity.class, shadowOf(main).getNextStartedActivity());
        return importing.setup().get();
    }

    private GarderixAppEngine engine() {
        return ((GarderixApplication) main.getApplication()).getGarderixAppEngine();
    }

    /** The card: two .TTD files written by the app's own TTD writer, and a subfolder. */
    private void writeCard() throws Exception {
        // The files come from MeasurementData.createMeasurementDataProtocol, so the importer reads
        // the same format the app writes.
        Files.write(new File(card.getRoot(), ttdName(date1)).toPath(), measurement(date1, 1.5, 0.375, 0.4375, 0.5)
                .createMeasurementDataProtocol());
        Files.write(new File(card.getRoot(), ttdName(date2)).toPath(), measurement(date2, 2.0, 1.009, 1.812, 0.75)
                .createMeasurementDataProtocol());
        // The subfolder holds one 512-byte file of zeros named OLD.TTD, listed only when sub/ is
        // opened.
        Files.write(card.newFolder("sub").toPath().resolve("OLD.TTD"), new byte[512]);
    }

    private static String ttdName(Date date) {
        // The name comes from generateTTDFileName on a measurement with this date; all the other
        // arguments are 1.
        return measurement(date, 1, 1, 1, 1).generateTTDFileName() + ".TTD";
    }

    /**
     * values needs at least three entries, one per measurement; any beyond the third are ignored.
     */
    private static MeasurementData measurement(Date date, double speed, double... values) {
        MeasurementData data = new MeasurementData();
        data.setDate(date);
        data.setDeviceId("TT400002600");
        data.setSoftwareVersion("2.15");
        data.setGpsLatitude(52.52);
        data.setGpsLongitude(13.405);
        for (int i = 0; i < 3; i++) {
            Measurement m = new Measurement();
            m.setmValue(values[i]);
            // With a base speed of 1.5, the three measurements get 1.0, 1.5 and 2.0.
            m.setSpeed(speed - 0.5 + i * 0.5);
            float[] curve = new float[Measurement.GRAPH_VALUES_NUM];
            for (int j = 0; j < curve.length; j++) {
                // A half sine: 0 at index 0, peak 1.0 at index 30, back to about 0 at index 60 and
                // held there for higher indexes; index 30 is the point the import test reads.
                curve[j] = (float) Math.sin(Math.PI * Math.min(j, 60) / 60.0);
            }
            m.setChartValues(curve);
            data.addMeasurement(m);
        }
        return data;
    }

    /** The entries of the import list as shown. */
    private static List<String> names(ImportDataActivity importer) {
        // Reads the list's child rows, not its adapter, so only rows currently laid out count.
        ListView list = importer.findViewById(R.id.importDataLV);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.fileName1)).getText().toString());
        }
        return names;
    }

    private static View row(ImportDataActivity importer, String name) {
        // For a name not shown, indexOf gives −1 and getChildAt(−1) returns null.
        return ((ListView) importer.findViewById(R.id.importDataLV)).getChildAt(names(importer).indexOf(name));
    }

    private static void click(ImportDataActivity importer, String name) {
        // Clicks at the row's position and passes the row view along as well.
        int i = names(importer).indexOf(name);
        ((ListView) importer.findViewById(R.id.importDataLV)).performItemClick(row(importer, name), i, i);
    }

    /** Ticks both .TTD files of the root, Import, picks the profile; returns the summary's text. */
    private String importBoth(ImportDataActivity importer) {
        return importFiles(importer, ttdName(date1), ttdName(date2));
    }

    /** Ticks these files of the list, Import, picks the profile; returns the summary's text. */
    private String importFiles(ImportDataActivity importer, String... names) {
        // Ticks each named row's checkbox; the Import button must then be enabled.
        for (String name : names) {
            row(importer, name).findViewById(R.id.fileSelect1).performClick();
        }
        assertTrue(importer.findViewById(R.id.importfliebutton).isEnabled());
        importer.findViewById(R.id.importfliebutton).performClick();
        // Import opens a profile chooser; runUntil waits for its single row, the profile
        // openImport created.
        AlertDialog profiles = ShadowAlertDialog.getLatestAlertDialog();
        runUntil(() -> profiles.getListView().getChildCount() == 1);
        profiles.getListView().getChildAt(0).performClick();
        // After the pick, the summary dialog takes over from the chooser as the latest dialog, and
        // its message is returned.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != profiles);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}
