package de.garderix.terratestapp.module;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.MeasurementProfile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * App-wide facade, built once by MainActivity and kept in GarderixApplication. It holds the one
 * SqliteEngine and the one SettingsEngine, and the LocationAndWeatherEngine handed to it; most
 * members pass on to them under the same name.
 */
public class GarderixAppEngine {
    private static final String TAG = "GarderixAppEngine";

    private final Context context;
    private final SqliteEngine sqliteEngine;
    private final SettingsEngine settingsEngine;
    private LocationAndWeatherEngine locationAndWeatherEngine;
    private Locale myLocale;

    public GarderixAppEngine(Context context) {
        Log.v(TAG, "GarderixAppEngine created");
        // The engine outlives the activity that builds it.
        this.context = context.getApplicationContext();
        sqliteEngine = new SqliteEngine(this.context);
        settingsEngine = new SettingsEngine(this.context);
        // Photos, map image and logo (filesDir/images) and the TTD and PDF files (GARDERIX) are
        // written with FileOutputStream, which does not create folders.
        new File(this.context.getFilesDir(), GarderixDefinition.IMAGE_STORE_DIRECTORY).mkdirs();
        new File(Environment.getExternalStorageDirectory(), GarderixDefinition.GARDERIX_OPEN_DIR).mkdirs();
    }

    public SettingsEngine getSettingsEngine() {
        return settingsEngine;
    }

    public SqliteEngine getSqliteEngine() {
        return sqliteEngine;
    }

    public LocationAndWeatherEngine getLocationAndWeatherEngine() {
        return locationAndWeatherEngine;
    }

    public void setLocationAndWeatherEngine(LocationAndWeatherEngine locationAndWeatherEngine) {
        this.locationAndWeatherEngine = locationAndWeatherEngine;
    }

    /**
     * Makes the language chosen in the settings (0 English, 1 German, 2 Polish, 3 Russian) the
     * default locale and the locale of the app's resources.
     */
    @SuppressWarnings("deprecation")
    public void updateLocale() {
        int language = settingsEngine.getLanguage();
        Log.v(TAG, "updateLocale " + language);
        switch (language) {
            case 1:
                myLocale = new Locale(GarderixDefinition.LANGUAGE_GERMAN);
                break;
            case 2:
                myLocale = new Locale(GarderixDefinition.LANGUAGE_POLISH);
                break;
            case 3:
                myLocale = new Locale(GarderixDefinition.LANGUAGE_RUSSIAN);
                break;
            default:
                myLocale = new Locale(GarderixDefinition.LANGUAGE_ENGLISH);
        }
        Locale.setDefault(myLocale);
        Resources resources = context.getResources();
        Configuration config = new Configuration(resources.getConfiguration());
        config.locale = myLocale;
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    public Locale getMyLocale() {
        if (myLocale != null) {
            return myLocale;
        }
        return Locale.getDefault();
    }

    public int getSelectedMeasurementProfileId() {
        return settingsEngine.getSelectedMeasurementProfileId();
    }

    public MeasurementProfile getMeasurementProfileById(int id) {
        return sqliteEngine.getMeasurementProfileById(id);
    }

    public ArrayList<MeasurementProfile> getMeasurementProfiles() {
        return sqliteEngine.getMeasurementProfiles();
    }

    /**
     * A new profile (id 0) is inserted and gets its row id, so saving it again changes that row.
     */
    public void updateMeasurementProfile(MeasurementProfile measurementProfile) {
        if (measurementProfile.getId() <= 0) {
            measurementProfile.setId(sqliteEngine.addMeasurementProfile(measurementProfile));
        } else {
            sqliteEngine.changeMeasurementProfile(measurementProfile);
        }
    }

    public void deleteMeasurementProfileById(int id) {
        sqliteEngine.deleteMeasurementProfileById(id);
    }

    public MeasurementData getMeasurementDataById(int id) {
        return sqliteEngine.getMeasurementDataById(id);
    }

    public Cursor getMeasurementDataByMeasurementProfileIdCursor(int measurementProfileId) {
        return sqliteEngine.getMeasurementDataByMeasurementProfileIdCursor(measurementProfileId);
    }

    public ArrayList<MeasurementData> getArchiveMeasurementData() {
        return sqliteEngine.getArchiveMeasurementData();
    }

    public void addMeasurementData(MeasurementData measurementData) {
        sqliteEngine.addMeasurementData(measurementData);
    }

    public boolean checkMeasurementDataExist(MeasurementData measurementData) {
        return sqliteEngine.checkMeasurementDataExist(measurementData);
    }

    public int deleteMeasurementDataById(int id) {
        return sqliteEngine.deleteMeasurementDataById(id);
    }

    /**
     * Writes the TTD protocol of each measurement into the GARDERIX folder of the external storage
     * and returns the files' absolute paths, in list order; an entry whose file could not be
     * written stays null.
     */
    public String[] sendOffen(Context context, ArrayList<MeasurementData> measurementDatas) {
        Log.v(TAG, "sendOffen " + measurementDatas.size());
        String[] fileNames = new String[measurementDatas.size()];
        File dir = new File(Environment.getExternalStorageDirectory(), GarderixDefinition.GARDERIX_OPEN_DIR);
        for (int i = 0; i < measurementDatas.size(); i++) {
            MeasurementData md = measurementDatas.get(i);
            File file = new File(dir, md.generateTTDFileName() + GarderixDefinition.TTD_FILE_EXTENSION);
            try {
                FileOutputStream out = new FileOutputStream(file);
                out.write(md.createMeasurementDataProtocol());
                out.close();
                fileNames[i] = file.getAbsolutePath();
            } catch (IOException e) {
                Log.e(TAG, "write " + file + " failed: " + e.toString());
            }
        }
        return fileNames;
    }

    /**
     * Returns the PDF's path, or null when it could not be made.
     */
    public String createAndSendPDF(ArrayList<MeasurementData> measurementDatas) {
        Log.v(TAG, "createAndSendPDF");
        // A new PDFEngine each time, since it reads the user profile when it is built.
        return new PDFEngine(context).createPDF(measurementDatas);
    }
}
