/*
 * Robolectric tests that drive whole measuring runs against a simulated Bluetooth measuring
 * device: a home screen is started with a Bluetooth type and a profile claiming Evd 60, the device
 * is picked in the chooser, the measurement screen opens, and six drops are fed before results,
 * speech, step sounds, the photo, saving and mailing are checked. The helpers must run in order
 * (startMain, then connectAndOpen or open, then measure, then takePhoto), because each reads the
 * main, activity or controller fields set by the one before. The media player's data source
 * transform records every played sound asset in sounds, so the steps can be compared as a list of
 * paths.
 */
package de.garderix.terratestapp;

import static de.garderix.terratestapp.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.host.MeasuringDevice;
import de.garderix.terratestapp.host.MediaStoreProvider;
import de.garderix.terratestapp.host.WeatherMapServer;
import de.garderix.terratestapp.module.GarderixAppEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** J12-J14: measurement runs with the device stand-in, the photo, saving and sending. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementTest {
    /**
     * The application every screen and engine in these tests shares, and its default preferences,
     * which the tests write before a screen reads them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /** The step sounds handed to the media player, as asset paths. */
    private final List<String> sounds = new ArrayList<>();
    /**
     * Switched on in setUp and off in tearDown; measure feeds its drops.
     */
    private MeasuringDevice device;
    private MainActivity main;
    /**
     * Kept so takePhoto can pause and resume the measurement screen around the camera result.
     */
    private ActivityController<MeasurementActivity> controller;
    private MeasurementActivity activity;

    @Before
    public void setUp() {
        // The adapter reports itself on before any screen is built.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.grantPermissions();
        device = new MeasuringDevice("00:11:22:33:44:55", "TT device");
        device.switchOn();
        // Each file descriptor handed to a media player is mapped to the asset whose bytes it
        // holds at that offset, and that name is both recorded in sounds and returned as the data
        // source key.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String name = assetAt(fd, offset);
            sounds.add(name);
            return name;
        });
        // Every sound lasts 300 ms with no preparation delay, so a step sound ends quickly and the
        // next can follow within a runUntil wait.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
    }

    @After
    public void tearDown() {
        device.switchOff();
        // Clears the transform so later test classes do not resolve sounds through assetAt.
        DataSource.reset();
    }

    @Test
    public void classicRunShowsValuesPlaysStepsSpeaksAndRepeats() {
        // With pref_play_sound 1 the steps play from audios/en, as asserted below; the BLE test
        // leaves it unset and hears audios/sounds.
        prefs.edit().putInt("pref_play_sound", 1).apply();
        startMain(0);
        connectAndOpen();
        measure();
        assertEquals("0.412 mm", text(R.id.measurement1TextView));
        assertEquals("0.398 mm", text(R.id.measurement2TextView));
        assertEquals("0.430 mm", text(R.id.measurement3TextView));
        // Evd 22.5 / 0.413 = 54.48, shown as 54.5; the difference to the profile's 60 is 54.5 - 60
        // = -5.5, shown in red because it falls short.
        assertEquals("54.5", text(R.id.measurementResultTextView));
        assertEquals("-5.5", text(R.id.measurementResultDifferenceTextView));
        assertEquals(app.getColor(R.color.value_red), color(R.id.measurementResultDifferenceTextView));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        runUntil(() -> shadowOf(tts).getSpokenTextList().size() == 3);
        // The spoken text is the completion message, the whole-number part of 54.5, then the unit.
        assertEquals(Arrays.asList(app.getString(R.string.test_complete), "54", "meganewton"), shadowOf(tts).getSpokenTextList());
        // One sound for each of the seven steps, in order.
        assertEquals(steps("en", 1, 2, 3, 4, 5, 6, 7), sounds);

        // After a finished run this button repeats: the result is hidden, the test button turns
        // back to STOP, and the new run plays step 1 again.
        activity.findViewById(R.id.gpsButton).performClick(); // repeat
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.measurementResultTextView).getVisibility());
        assertEquals("STOP", text(R.id.testButton));
        runUntil(() -> visible(R.id.prepareMeasurement1TextView));
        assertEquals("audios/en/1.mp3", sounds.get(sounds.size() - 1));
    }

    @Test
    public void bleRunStopsStartsAgainAndDoublesEvdForMfg20() {
        // Head type 1 doubles Evd: 2 x 54.48 = 108.96, shown as 109.0; the difference 109.0 - 60 =
        // 49.0 is green because it beats the claim.
        prefs.edit().putInt("pref_head_type", 1).putBoolean("pref_dead_weight_config", true).apply();
        startMain(1);
        connectAndOpen();
        runUntil(() -> visible(R.id.prepareMeasurement1TextView));
        View button = activity.findViewById(R.id.testButton);
        // Stopping while the first preparing drop is awaited leaves step 1 as the only sound of
        // that run.
        button.performClick(); // stop while measuring
        assertEquals("START", text(R.id.testButton));
        button.performClick(); // a new run
        assertEquals("STOP", text(R.id.testButton));
        measure();
        assertEquals("109.0", text(R.id.measurementResultTextView));
        assertEquals("49.0", text(R.id.measurementResultDifferenceTextView));
        assertEquals(app.getColor(R.color.value_green), color(R.id.measurementResultDifferenceTextView));
        assertEquals(steps("sounds", 1, 1, 2, 3, 4, 5, 6, 7), sounds); // the stopped run, then the new one
    }

    @Test
    public void simulatedMeasurementShowsItsValues() {
        startMain(1);
        // Only the engine is needed here; the chooser is left open and no link is made, so the
        // results come from the simulated values.
        main.findViewById(R.id.bluetoothButton).performClick(); // the engine exists, no device chosen
        prefs.edit().putBoolean("pref_debug_simulate_measurement", true).apply();
        open();
        assertEquals("12.098 mm", text(R.id.measurement1TextView));
        assertEquals("10.333 mm", text(R.id.measurement2TextView));
        assertEquals("11.967 mm", text(R.id.measurement3TextView));
        // mean (12.098 + 10.3331 + 11.967) / 3 = 11.466; 22.5 / 11.466 = 1.96
        assertEquals("2.0", text(R.id.measurementResultTextView));
    }

    /**
     * The measuring frames carry speed x10 = 1062, 1075, 1081 and settlement x1000 = 412, 398, 430:
     * mean s = 1.240 / 3 = 0.413 mm, mean v = 321.8 / 3 = 107.267, s/v = 0.413 / 107.267 x 1000 = 3.850 ms,
     * Evd = 22.5 / 0.413 = 54.48 (LFG 10) and twice that, 108.96, for MFG 20; the profile claims 60.
     */
    @Test
    public void runValuesForBothHeadTypes() {
        startMain(0);
        connectAndOpen();
        measure();
        assertEquals("Mean s = 0.413mm", text(R.id.averageDepressionTextView));
        assertEquals("s/v = 3.850 ms", text(R.id.averageSpeedTextView));
        assertEquals("54.5", text(R.id.measurementResultTextView));

        ((GarderixApplication) app).getGarderixAppEngine().getSettingsEngine().setHeadType(1);
        activity.findViewById(R.id.gpsButton).performClick(); // repeat
        measure();
        assertEquals("Mean s = 0.413mm", text(R.id.averageDepressionTextView));
        assertEquals("s/v = 3.850 ms", text(R.id.averageSpeedTextView));
        assertEquals("109.0", text(R.id.measurementResultTextView));
    }

    @Test
    public void photoIsRotatedByExifAndShownOnTheButton() throws IOException {
        startMain(0);
        connectAndOpen();
        measure();
        takePhoto();
        Bitmap shown = ((BitmapDrawable) ((ImageButton) activity.findViewById(R.id.photoImageButton)).getDrawable()).getBitmap();
        // 2000x1500 turned a quarter clockwise: portrait 3:4 (legacy graphics keep the steps in the description)
        assertEquals(4.0 / 3, (double) shown.getHeight() / shown.getWidth(), 0.02);
        // 2000 x 1500 halved to 1000 x 750 before the quarter turn.
        assertTrue(shadowOf(shown).getDescription().contains("scaled to 1000 x 750"));
        assertTrue(shadowOf(shown).getDescription().contains("rotate 90.0"));
    }

    @Test
    public void saveStoresTheMeasurementAndSendMailsItsTtdFile() throws IOException {
        // A local weather server answering for the same coordinates as the location below, with
        // clear sky at 21.46 °C.
        WeatherMapServer server = new WeatherMapServer(new WeatherMapServer.Place(48.137, 11.575, "clear sky", "01d", 21.46, 40));
        prefs.edit().putString("pref_weather_service_url", server.weatherUrl())
                .putString("pref_user_profile_email", "site@example.com").apply();
        LocationManager locationManager = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        startMain(0);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.137);
        fix.setLongitude(11.575);
        // Delivering this location makes the home screen ask the server above, and its weather
        // tile shows the description.
        shadowOf(locationManager).simulateLocation(fix);
        runUntil(() -> AppStartTest.tileText(main, R.id.weatherButtonLinearLayout).equals("clear sky"));
        // The server is stopped once the tile shows the weather, so the save below cannot fetch it
        // again.
        server.stop();
        connectAndOpen();
        measure();
        takePhoto();

        // In a finished run the test button saves; it stays disabled until the save is done and
        // then reads SEND.
        activity.findViewById(R.id.testButton).performClick(); // save
        runUntil(() -> activity.findViewById(R.id.testButton).isEnabled());
        assertEquals(app.getString(R.string.toast_info_measurement_data_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("SEND", text(R.id.testButton));
        List<MeasurementData> rows = ((GarderixApplication) app).getGarderixAppEngine().getArchiveMeasurementData();
        assertEquals(1, rows.size());
        MeasurementData row = rows.get(0);
        assertEquals("Site A", row.getMeasurementProfile().getPlace());
        assertEquals(48.137, row.getGpsLatitude(), 1e-9);
        assertEquals(11.575, row.getGpsLongitude(), 1e-9);
        // 21.46 °C rounded to one decimal gives 21.5.
        assertEquals("clear sky 21.5°C", row.getWeather());
        assertEquals("2024-03-15", row.getCalibrationDateTimeInString(null));
        assertEquals("TT4000B0515", row.getDeviceId());
        // The photo is stored under files/images as PNG; 750 wide by 1000 high is the 1000 x 750
        // scaled picture after the quarter turn.
        Bitmap photo = BitmapFactory.decodeFile(new File(app.getFilesDir(), "images/" + row.getPhotoName() + ".png").getPath());
        assertEquals(750, photo.getWidth());
        assertEquals(1000, photo.getHeight());

        activity.findViewById(R.id.testButton).performClick(); // send
        // Sending starts a chooser wrapping a multi-file send to the profile address with one .TTD
        // attachment of 512 bytes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(Arrays.asList("site@example.com"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, files.size());
        assertTrue(files.get(0).getPath().endsWith(".TTD"));
        assertEquals(512, new File(files.get(0).getPath()).length());
    }

    /** Starts the home screen with the Bluetooth type (0 classic, 1 BLE) and a selected profile claiming Evd 60. */
    private void startMain(int btType) {
        // Written before MainActivity is built, so the Bluetooth type is in place when the screen
        // sets up.
        prefs.edit().putInt("pref_bluetooth", btType).apply();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GarderixAppEngine appEngine = ((GarderixApplication) app).getGarderixAppEngine();
        MeasurementProfile profile = new MeasurementProfile();
        profile.setPlace("Site A");
        profile.setCustomer("Customer");
        profile.setPoint("P1");
        profile.setEvd(60);
        // The profile is stored before its id is read for the selection.
        appEngine.updateMeasurementProfile(profile);
        appEngine.getSettingsEngine().setSelectedMeasurementProfileId(profile.getId());
    }

    /** Bluetooth button, pick the device in the chooser, wait for the link, then the start button. */
    private void connectAndOpen() {
        main.findViewById(R.id.bluetoothButton).performClick();
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The device list fills in asynchronously; waits until it has at least one entry before
        // picking the first.
        runUntil(() -> chooser.getListView().getAdapter().getCount() > 0);
        shadowOf(chooser).clickOnItem(0);
        // A battery value of zero or more means the link is up and the device has answered.
        runUntil(() -> ((GarderixApplication) app).getGarderixBlEngine().getBatteryValue() >= 0);
        open();
    }

    /** The start button opens the measurement screen; the speech service answers that English is there. */
    private void open() {
        main.findViewById(R.id.testButton).performClick();
        // The intent MainActivity started builds the measurement screen, as it would be launched
        // on a device.
        controller = Robolectric.buildActivity(MeasurementActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        activity = controller.get();
        // English is made available and the speech engine's init is answered with success by hand,
        // so the screen can speak.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    }

    /** Once the run has started by itself: three preparing drops and three measuring drops (speed, settlement mm). */
    private void measure() {
        runUntil(() -> visible(R.id.prepareMeasurement1TextView));
        // Three preparing drops first; only the three measuring drops enter the results: (0.412 +
        // 0.398 + 0.430) / 3 = 0.413 mm.
        for (int i = 0; i < 3; i++) {
            device.addDrop(100.0, 0.600, new float[120]);
        }
        device.addDrop(106.2, 0.412, new float[120]);
        device.addDrop(107.5, 0.398, new float[120]);
        device.addDrop(108.1, 0.430, new float[120]);
        runUntil(() -> visible(R.id.measurementResultTextView));
    }

    /** Photo button; the camera writes a 2000x1500 JPEG tagged "rotate 90" where the intent asks. */
    private void takePhoto() throws IOException {
        // Maps the output Uri of the capture intent to a real file the test can write.
        MediaStoreProvider mediaStore = MediaStoreProvider.install();
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.CameraActivity";
        // Registers an activity for image capture, so the photo button finds a camera to start.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        activity.findViewById(R.id.photoImageButton).performClick();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Bitmap picture = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        File output = mediaStore.fileOf(request.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        try (FileOutputStream out = new FileOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The EXIF orientation says rotate 90, which the app must apply when loading the picture.
        ExifInterface exif = new ExifInterface(output.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Pausing, delivering the result and resuming follows the screen's lifecycle when
        // returning from the camera.
        controller.pause();
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
        controller.resume();
    }

    /**
     * Expected sound paths, e.g. steps("en", 1, 2) gives audios/en/1.mp3 and audios/en/2.mp3.
     */
    private static List<String> steps(String folder, int... numbers) {
        List<String> names = new ArrayList<>();
        for (int n : numbers) {
            names.add("audios/" + folder + "/" + n + ".mp3");
        }
        return names;
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int color(int id) {
        return ((TextView) activity.findViewById(id)).getCurrentTextColor();
    }

    /** Which asset file the descriptor (into the app's package) holds at offset, told by its bytes. */
    private static String assetAt(FileDescriptor fd, long offset) {
        // Reads, for each file under every subfolder of src/main/assets/audios, as many bytes as
        // that file holds from the descriptor at offset and returns the first file whose bytes
        // match; with no match it returns "unknown".
        try {
            FileChannel apk = new FileInputStream(fd).getChannel();
            for (File dir : new File("src/main/assets/audios").listFiles()) {
                for (File file : dir.listFiles()) {
                    ByteBuffer bytes = ByteBuffer.allocate((int) file.length());
                    apk.read(bytes, offset);
                    if (Arrays.equals(Files.readAllBytes(file.toPath()), bytes.array())) {
                        return "audios/" + dir.getName() + "/" + file.getName();
                    }
                }
            }
            return "unknown";
        } catch (IOException e) {
            // A read error fails the test instead of being recorded as a sound.
            throw new AssertionError(e);
        }
    }
}
