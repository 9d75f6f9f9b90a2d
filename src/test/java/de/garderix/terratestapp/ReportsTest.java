/*
 * Drives the reports screens end to end under Robolectric with native graphics: the archive list,
 * one profile's measurements, the detail screen with its photo and chart, TTD and PDF mail,
 * deletion and the toasts shown when nothing is selected. setUp saves two profiles and three
 * measurements through the app engine and points the map preference at a local WeatherMapServer,
 * and tearDown stops that server. Each test then walks the screens the way a user would, building
 * every started activity from the Intent the previous one queued. pageTexts pulls the drawn text
 * out of the generated PDF so page contents can be checked.
 */
package de.garderix.terratestapp;

import static de.garderix.terratestapp.TestSupport.runUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.garderix.terratestapp.afreechart.MeasurementDataChartView;
import de.garderix.terratestapp.data.Calibration;
import de.garderix.terratestapp.data.Measurement;
import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.data.UserProfile;
import de.garderix.terratestapp.host.WeatherMapServer;
import de.garderix.terratestapp.module.GarderixAppEngine;
import de.garderix.terratestapp.module.GarderixBLEEngine;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TTFParser;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** J15 to J18: the archive of saved measurements, its detail and chart, TTD mail, PDF report, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportsTest {
    /**
     * Local map server whose URL goes into the preferences, so that the PDF reports fetch their
     * map image from it.
     */
    private WeatherMapServer server;
    private MainActivity main;
    private GarderixAppEngine engine;
    /**
     * Id of the first saved profile, which holds two of the three measurements; most tests open
     * this profile.
     */
    private int ulm;
    /**
     * ulm1 and ulm2 fall on the same day six minutes apart, so they differ only in the time
     * column; bonn belongs to the second profile.
     */
    private final Date ulm1 = date(2024, 5, 3, 10, 10), ulm2 = date(2024, 5, 3, 10, 16), bonn = date(2024, 5, 6, 14, 5);

    @Before
    public void setUp() throws Exception {
        // Started before the preferences are written, because its mapUrl() goes into them.
        server = new WeatherMapServer();
        // The company and name prefix every PDF page, and the e-mail is the recipient of the TTD
        // mail; commit() writes them at once, before MainActivity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("pref_map_service_url", server.mapUrl())
                .putString(UserProfile.PREF_COMPANY, "Erdbau Huber GmbH")
                .putString(UserProfile.PREF_FIRST_NAME, "Anna")
                .putString(UserProfile.PREF_LAST_NAME, "Huber")
                .putString(UserProfile.PREF_EMAIL, "anna@erdbau-huber.de")
                .commit();
        TestSupport.grantPermissions();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        engine = ((GarderixApplication) main.getApplication()).getGarderixAppEngine();
        // The second profile asks for no Evd or Ev2 (both 0).
        ulm = addProfile("Baustelle Ulm", 45, 120);
        int bonnSite = addProfile("Baustelle Bonn", 0, 0);
        // Mean settlement 0.450 gives the Evd 50.0 checked on the detail screen; the second
        // measurement's mean of 0.310 gives 72.6.
        addMeasurement(ulm, ulm1, 48.0, 9.0, 0.400, 0.450, 0.500);
        addMeasurement(ulm, ulm2, 48.0, 9.0, 0.300, 0.310, 0.320);
        addMeasurement(bonnSite, bonn, 50.7, 7.1, 0.600, 0.620, 0.640);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void archiveShowsProfilesMeasurementsDetailAndChart() {
        // The archive has one row per profile that has measurements.
        ListView archive = openArchive().findViewById(R.id.measurementDataListView);
        assertEquals(2, archive.getCount());
        assertEquals("Baustelle Bonn", rowText(archive, 0, android.R.id.text1));
        // The full timestamp is shown here; for the other profile only the date prefix is checked,
        // since it has two measurements.
        assertEquals(dateText(bonn) + " 14:05:00", rowText(archive, 0, android.R.id.text2));
        assertEquals("Baustelle Ulm", rowText(archive, 1, android.R.id.text1));
        assertTrue(rowText(archive, 1, android.R.id.text2).startsWith(dateText(ulm1) + " "));

        MeasurementDataActivity profile = openProfile(archive, 1);
        ListView list = profile.findViewById(R.id.measurementDataByProfileListView);
        assertEquals(2, list.getCount());
        // Rows run newest first: the 10:16 measurement (mean 0.310) is row 0, the 10:10 one (mean
        // 0.450) is row 1.
        assertEquals(dateText(ulm2), rowText(list, 0, R.id.measurementDataSelectDateTextView));
        assertEquals("10:16:00", rowText(list, 0, R.id.measurementDataSelectTimeTextView));
        // Evd falls as the mean settlement grows, as the two rows show: 50.0 × 0.450 / 0.310 ≈
        // 72.6.
        assertEquals("72.6 MN/m²", rowText(list, 0, R.id.measurementDataSelectResultTextView));
        assertEquals("50.0 MN/m²", rowText(list, 1, R.id.measurementDataSelectResultTextView));
        ImageView thumbnail = list.getChildAt(1).findViewById(R.id.measurementDataSelectImageView);
        // The thumbnail is loaded in the background, so the loop waits until the bitmap is set;
        // its width of 200 is that of the photo stored by addMeasurement.
        runUntil(() -> thumbnail.getDrawable() instanceof BitmapDrawable);
        assertEquals(200, ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth());

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        MeasurementDataDetailActivity detail = Robolectric.buildActivity(MeasurementDataDetailActivity.class,
                shadowOf(profile).getNextStartedActivity()).setup().get();
        View screen = detail.getWindow().getDecorView();
        assertEquals("Baustelle Ulm", text(screen, R.id.measurementDataDetailMeasurementPlaceTextView));
        assertEquals(dateText(ulm1) + " 10:10:00", text(screen, R.id.measurementDataDateTextView));
        assertEquals("clear sky, 21 °C", text(screen, R.id.measurementDataWeatherTextView));
        ListView rows = detail.findViewById(R.id.measurementDataDetailListView);
        List<String> texts = new ArrayList<>();
        // Eleven value rows; row 11 holds the chart button and is used further down.
        for (int i = 0; i < 11; i++) {
            View row = rows.getAdapter().getView(i, null, rows);
            texts.add(text(row, R.id.measurementDataDetailItemName) + ": " + text(row, R.id.measurementDataDetailItemValue));
        }
        // Worked values: mean (0.400 + 0.450 + 0.500) / 3 = 0.450; s/v is 0.450 over the speed 2.0
        // set on each drop, shown as 225.000; difference Evd is 50.0 − 45.0 = 5.0.
        assertEquals(List.of("Measurement S4: 0.400 mm", "Measurement S5: 0.450 mm", "Measurement S6: 0.500 mm",
                "Mean settlement: 0.450 mm", "s/v: 225.000 ms", "Evd: 50.0 MN/m²", "Required Evd: 45.0 MN/m²",
                "Difference Evd: 5.0 MN/m²", "Required Ev2: 120.0 MN/m²", "GPS position: 48°00.0000N;09°00.0000E",
                "UTM coordinates: 32U 500000 5316300"), texts);

        detail.findViewById(R.id.measurementDataPhotoImageButton).performClick();
        AlertDialog photo = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ImageView photoView = photo.findViewById(R.id.measurementDataPhotoImageView);
        // Height 150 matches the stored photo, so the dialog shows the full picture and not the
        // thumbnail.
        assertEquals(150, ((BitmapDrawable) photoView.getDrawable()).getBitmap().getHeight());

        rows.getAdapter().getView(11, null, rows).findViewById(R.id.showMeasurementDataGraphButton).performClick();
        MeasurementDataChartActivity chart = Robolectric.buildActivity(MeasurementDataChartActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        View chartView = ((ViewGroup) chart.findViewById(R.id.measurementDataChartRelativeLayout)).getChildAt(0);
        assertTrue(chartView instanceof MeasurementDataChartView);
        // The view is drawn into an offscreen bitmap so that its pixels can be counted.
        Bitmap drawn = Bitmap.createBitmap(chartView.getWidth(), chartView.getHeight(), Bitmap.Config.ARGB_8888);
        chartView.draw(new Canvas(drawn));
        // Three curve colours, as many as the drops; more than 50 pixels of each means a curve was
        // drawn and not just a legend mark.
        for (int colour : new int[] {Color.RED, Color.BLUE, Color.GREEN}) {
            assertTrue("curve " + Integer.toHexString(colour), countPixels(drawn, colour) > 50);
        }

        // the store's lists: every measurement, and one row a profile with a measurement of its own
        // (besides the row of the placeholder profile -1)
        assertEquals(3, engine.getSqliteEngine().getMeasurementData().size());
        // The do-while reads the first row before any moveToNext, so the cursor is taken to be on
        // its first row already; continue still reaches moveToNext in the loop condition.
        Cursor byProfile = engine.getSqliteEngine().getMeasurementListCursor();
        List<String> places = new ArrayList<>();
        do {
            int profileId = byProfile.getInt(byProfile.getColumnIndex("_profile_id"));
            if (profileId == -1) continue;
            // Column 0 holds the profile id as well.
            assertEquals(profileId, byProfile.getInt(0));
            places.add(byProfile.getString(byProfile.getColumnIndex("place")));
        } while (byProfile.moveToNext());
        assertEquals(List.of("Baustelle Bonn", "Baustelle Ulm"), places);
    }

    @Test
    public void rowViewReusedForAnotherMeasurementGetsNoLatePhotoOfTheFormerOne() {
        // Checks that a photo load finishing after its row view has been recycled does not
        // overwrite the new row's image.
        ListView list = openUlm().findViewById(R.id.measurementDataByProfileListView);
        List<Runnable> photoTasks = new ArrayList<>();
        // AsyncTasks are queued in photoTasks and not run, so that the order in which they
        // complete can be chosen.
        ShadowPausedAsyncTask.overrideExecutor(photoTasks::add);
        ListAdapter adapter = list.getAdapter();
        View row = adapter.getView(0, null, list);
        ImageView thumbnail = row.findViewById(R.id.measurementDataSelectImageView);
        // The drawable shown before any photo arrives; it must survive the late result of task 0.
        Drawable shown = thumbnail.getDrawable();
        adapter.getView(1, row, list); // scrolled: the row view now shows the other measurement
        photoTasks.get(0).run(); // the photo of the first measurement arrives late
        // Idling the main looper delivers the task's result to the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(shown, thumbnail.getDrawable());
        // Task 1 belongs to the measurement the row now shows, so its bitmap is applied.
        photoTasks.get(1).run();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void sendButtonMailsTheTtdFilesOfTheSelectedMeasurements() throws Exception {
        MeasurementDataActivity profile = openUlm();
        // Both measurements of the profile are selected, so two files are expected.
        select(profile.findViewById(R.id.measurementDataByProfileListView), 0, 1);
        profile.findViewById(R.id.sendOffenImageButton).performClick();
        // The mail goes out through a chooser; the real send Intent is its EXTRA_INTENT.
        Intent chooser = awaitStartedActivity(profile);

        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertArrayEquals(new String[] {"anna@erdbau-huber.de"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        ArrayList<Uri> files = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        File folder = new File(Environment.getExternalStorageDirectory(), "GARDERIX");
        for (Uri uri : files) {
            File ttd = new File(uri.getPath());
            assertEquals(folder, ttd.getParentFile());
            assertTrue(ttd.getName().endsWith(".TTD"));
            // Each TTD file has a fixed size of 512 bytes.
            assertEquals(512, ttd.length());
        }
        // Two distinct files, one per selected measurement.
        assertNotEquals(files.get(0), files.get(1));
    }

    @Test
    public void pdfButtonWritesOnePagePerMeasurementWithTheMapAndMailsIt() throws Exception {
        MeasurementDataActivity profile = openUlm();
        select(profile.findViewById(R.id.measurementDataByProfileListView), 0, 1);
        // The same two selections as the TTD mail, here turned into a single PDF.
        profile.findViewById(R.id.sendPDFImageButton).performClick();
        Intent chooser = awaitStartedActivity(profile);

        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        File pdf = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(Environment.getExternalStorageDirectory(), "GARDERIX"), pdf.getParentFile());
        byte[] bytes = Files.readAllBytes(pdf.toPath());
        String content = new String(bytes, StandardCharsets.ISO_8859_1);
        assertTrue(content.startsWith("%PDF"));
        // The negative lookahead counts page objects and skips the /Type /Pages tree node; one
        // page per selected measurement gives 2.
        assertEquals(2, count(content, "/Type /Page\\b(?!s)"));
        // the map image, asked at the size of its place on each page (drawn after photo and curves)
        assertEquals(2, count(content, "/Width 535\\s*/Height 202"));
        List<String> pages = pageTexts(bytes);
        assertEquals(2, pages.size());
        // Each page's text begins with the company and then the user's full name from setUp,
        // joined by pageTexts' separator.
        for (String page : pages) {
            assertTrue(page, page.startsWith("Erdbau Huber GmbH|Anna Huber|"));
        }
        // the Evd box on the map, in the order of selection
        assertTrue(pages.get(0), pages.get(0).contains("=72.6MN/m² (2024-05-03 10:16:00)"));
        // Rows were selected in the order 0 then 1, so the 72.6 measurement comes first and the
        // 50.0 one second.
        assertTrue(pages.get(1), pages.get(1).contains("=50.0MN/m² (2024-05-03 10:10:00)"));
    }

    @Test
    public void polishPdfIsMadeWithTheDejaVuSerifFontsAndMailed() throws Exception {
        // Language value "2" is the one that selects the DejaVu Serif fonts checked below;
        // updateSettings makes the engine read it.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString(SettingsActivity.PREF_LANGUAGE, "2").commit();
        engine.getSettingsEngine().updateSettings();
        MeasurementDataActivity profile = openUlm();
        select(profile.findViewById(R.id.measurementDataByProfileListView), 0);
        profile.findViewById(R.id.sendPDFImageButton).performClick();
        Intent mail = awaitStartedActivity(profile).getParcelableExtra(Intent.EXTRA_INTENT);
        byte[] bytes = Files.readAllBytes(new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).toPath());
        String content = new String(bytes, StandardCharsets.ISO_8859_1);
        // Both the regular and the bold font have to be embedded under these names.
        assertTrue(content.contains("/BaseFont /DejaVuSerif\n") && content.contains("/BaseFont /DejaVuSerif-Bold\n"));
        // the title's first line, Polish letters included, drawn with the glyphs of the bold font
        CmapLookup bold = new TTFParser().parse(main.getAssets().open("fonts/DejaVuSerif-Bold.ttf")).getUnicodeCmapLookup();
        StringBuilder glyphs = new StringBuilder();
        for (char c : "Dynamiczne badanie płytą obciążen".toCharArray()) {
            // The page text holds two bytes per glyph id, high byte first; pageTexts decodes each
            // byte as one ISO-8859-1 char, so each id is split the same way here.
            glyphs.append((char) (bold.getGlyphId(c) >> 8)).append((char) (bold.getGlyphId(c) & 0xFF));
        }
        // The surrounding separators make the title line one whole TJ string.
        assertTrue(pageTexts(bytes).get(0).contains("|" + glyphs + "|"));
    }

    @Test
    public void pdfThatCannotBeWrittenShowsTheFailureDialog() throws Exception {
        MeasurementDataActivity profile = openUlm();
        File folder = new File(Environment.getExternalStorageDirectory(), "GARDERIX");
        // Replaces the output folder with a plain file of the same name, so the PDF cannot be
        // written into it; delete() succeeds only if the folder exists and is empty.
        assertTrue(folder.delete() && folder.createNewFile());
        select(profile.findViewById(R.id.measurementDataByProfileListView), 0);
        profile.findViewById(R.id.sendPDFImageButton).performClick();
        // The PDF is built in the background, so the loop waits for the dialog.
        runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Failed to create PDF, check storage space on device",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // No chooser is started once writing has failed.
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesTheSelectedMeasurementsAfterConfirmation() {
        MeasurementDataActivity profile = openUlm();
        ListView list = profile.findViewById(R.id.measurementDataByProfileListView);
        // Row 0 is the newer measurement, so the older one must remain.
        select(list, 0);
        profile.findViewById(R.id.deleteMeasurementDataImageButton).performClick();
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(profile.getString(R.string.dialog_delete_measurement_data_message), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Deletion finishes asynchronously; the list is looked up again each time because its
        // content may be replaced.
        runUntil(() -> ((ListView) profile.findViewById(R.id.measurementDataByProfileListView)).getCount() == 1);
        // The store agrees with the screen: one measurement is left for the profile.
        assertEquals(1, engine.getMeasurementDataByMeasurementProfileIdCursor(ulm).getCount());
        ListView after = profile.findViewById(R.id.measurementDataByProfileListView);
        assertEquals(dateText(ulm1), rowText(after, 0, R.id.measurementDataSelectDateTextView));
    }

    @Test
    public void buttonsWithoutSelectionAskToChooseMeasurements() {
        MeasurementDataActivity profile = openUlm();
        int[] buttons = {R.id.sendOffenImageButton, R.id.sendPDFImageButton, R.id.sendPrintImageButton,
                R.id.deleteMeasurementDataImageButton};
        for (int button : buttons) {
            // Cleared first so that the toast read afterwards must come from this click.
            ShadowToast.reset();
            profile.findViewById(button).performClick();
            assertEquals(profile.getString(R.string.toast_choose_measurement_data), ShadowToast.getTextOfLatestToast());
        }
        // None of the buttons opens a dialog or starts an activity without a selection.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(profile).getNextStartedActivity());
    }

    private MeasurementDataListActivity openArchive() {
        // The reports tile on the home screen starts the archive activity, built here from the
        // queued Intent.
        TestSupport.tap(main.findViewById(R.id.reportsButtonLinearLayout));
        return Robolectric.buildActivity(MeasurementDataListActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
    }

    private static MeasurementDataActivity openProfile(ListView archive, int position) {
        // The list's context is the archive activity, whose shadow holds the Intent that opens the
        // profile.
        archive.performItemClick(archive.getChildAt(position), position, archive.getItemIdAtPosition(position));
        Intent intent = shadowOf((Activity) archive.getContext()).getNextStartedActivity();
        return Robolectric.buildActivity(MeasurementDataActivity.class, intent).setup().get();
    }

    /**
     * Row 1 of the archive is the profile in field ulm, because the other profile is listed first.
     */
    private MeasurementDataActivity openUlm() {
        return openProfile(openArchive().findViewById(R.id.measurementDataListView), 1);
    }

    /**
     * Clicks each row's checkbox; the positions must be laid-out children of the list, since
     * getChildAt returns null for rows off screen.
     */
    private static void select(ListView list, int... positions) {
        for (int position : positions) {
            list.getChildAt(position).findViewById(R.id.measurementDataSelectCheckBox).performClick();
        }
    }

    /**
     * peek waits without taking the Intent from the queue, then get takes it, so it is not read
     * twice.
     */
    private static Intent awaitStartedActivity(MeasurementDataActivity activity) {
        runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private static String rowText(ListView list, int position, int id) {
        return text(list.getChildAt(position), id);
    }

    /**
     * Works on any view tree, whether a list row, a detail row or a whole window.
     */
    private static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Formats with the activity's locale date format, the same one the screens use, so the check
     * holds in any locale.
     */
    private String dateText(Date date) {
        return android.text.format.DateFormat.getDateFormat(main).format(date);
    }

    /**
     * Counts non-overlapping matches.
     */
    private static int count(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        int n = 0;
        while (m.find()) n++;
        return n;
    }

    /** The text shown on each page: every deflated stream inflated, its hex strings decoded. */
    private static List<String> pageTexts(byte[] pdf) throws DataFormatException {
        List<String> pages = new ArrayList<>();
        // The lookbehind skips "endstream", so each match ends where a stream's data begins.
        Matcher stream = Pattern.compile("(?<!end)stream\r?\n").matcher(new String(pdf, StandardCharsets.ISO_8859_1));
        while (stream.find()) {
            // 0x78 is the usual first byte of a zlib header.
            if (pdf[stream.end()] != 0x78) continue; // not a zlib stream (the fonts' Unicode maps)
            Inflater inflater = new Inflater();
            // The input runs from the stream's start to the end of the file; the Inflater stops by
            // itself at the end of the zlib data.
            inflater.setInput(pdf, stream.end(), pdf.length - stream.end());
            ByteArrayOutputStream inflated = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // inflate returns 0 once the stream is finished, which ends the loop.
            for (int n; (n = inflater.inflate(buffer)) > 0; ) {
                inflated.write(buffer, 0, n);
            }
            StringBuilder text = new StringBuilder();
            // Only hex strings that close a TJ array are taken, which is how the page text is
            // written.
            Matcher hex = Pattern.compile("<([0-9A-F]*)>\\] TJ").matcher(inflated.toString(StandardCharsets.ISO_8859_1));
            while (hex.find()) {
                text.append(new String(HexFormat.of().parseHex(hex.group(1)), StandardCharsets.ISO_8859_1)).append('|');
            }
            if (text.length() > 0) pages.add(text.toString());
        }
        return pages;
    }

    /**
     * Exact ARGB match, so blended edge pixels of a curve are not counted.
     */
    private static int countPixels(Bitmap bitmap, int colour) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                if (bitmap.getPixel(x, y) == colour) n++;
            }
        }
        return n;
    }

    /**
     * month is 1-based here and Calendar's is 0-based, hence month − 1; clear() zeros the
     * milliseconds so that equal arguments give equal Dates, in the default time zone.
     */
    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, 0);
        return c.getTime();
    }

    private int addProfile(String place, double evd, double ev2) {
        MeasurementProfile profile = new MeasurementProfile();
        profile.setPlace(place);
        profile.setCustomer("Stadtwerke");
        profile.setPoint("P1");
        profile.setEvd(evd);
        profile.setEv2(ev2);
        // Saving a new profile gives it its id, which is read back next.
        engine.updateMeasurementProfile(profile);
        return profile.getId();
    }

    /** Built the way GarderixEngine builds and saves a measurement: three drops with curves, and a photo. */
    private void addMeasurement(int profileId, Date date, double lat, double lon, double... settlements) {
        Calibration calibration = new Calibration();
        calibration.setDeviceId("TT4000A04D2");
        calibration.setCalibrationFactor10KG(1.104);
        calibration.setCalibrationDate(date(2024, 1, 15, 0, 0));
        MeasurementData data = new MeasurementData();
        data.setDate(date);
        data.setHeadType(0);
        data.setCalibrationInfo(calibration);
        data.setSoftwareVersion(calibration.getSoftwareRelease());
        data.setWeather("clear sky, 21 °C");
        data.setGpsLatitude(lat);
        data.setGpsLongitude(lon);
        for (double settlement : settlements) {
            Measurement drop = new Measurement();
            drop.setSpeed(2.0);
            drop.setmValue(settlement);
            drop.setHeadType(0);
            float[] curve = new float[Measurement.GRAPH_VALUES_NUM];
            // Fills only the first 60 of the curve's GRAPH_VALUES_NUM points with a half sine that
            // peaks at settlement × 1000; the rest stay 0.
            for (int i = 0; i < 60; i++) {
                curve[i] = (float) (settlement * 1000 * Math.sin(Math.PI * i / 60));
            }
            drop.setChartValues(curve);
            data.addMeasurement(drop);
        }
        data.setMeasurementProfile(engine.getMeasurementProfileById(profileId));
        // A 200×150 photo; the thumbnail and photo dialog checks depend on these sizes.
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.YELLOW);
        // The BLE engine stores the bitmap and returns the name under which the measurement finds
        // its photo.
        data.setPhotoName(new GarderixBLEEngine(main, main, engine.getSettingsEngine(), engine).storeMeasurementDataBitmap(photo));
        engine.addMeasurementData(data);
    }
}
