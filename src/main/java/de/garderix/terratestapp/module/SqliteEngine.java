/*
 * Keeps the app's local SQLite store of measurement profiles, measurement runs and calibration
 * orders, and turns rows back into MeasurementData, MeasurementProfile and CalibrationOrder
 * objects. The constructor opens one writable connection into the shared database field, and the
 * query and write methods go through it. SQLiteOpenHelper calls onCreate on a fresh file and
 * onUpgrade when DATABASE_VERSION rises. Read queries rename clashing columns to fixed aliases, so
 * createMeasurementData and createMeasurementProfile can read a row coming from any of several
 * queries. Methods that return a Cursor hand it over open and already on its first row, and the
 * caller closes it.
 */
package de.garderix.terratestapp.module;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import de.garderix.terratestapp.data.CalibrationOrder;
import de.garderix.terratestapp.data.Measurement;
import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.data.UserProfile;

import java.util.ArrayList;

/**
 * Extends SQLiteOpenHelper so that the first getWritableDatabase call creates or upgrades
 * garderix.db before any query here runs.
 */
public class SqliteEngine extends SQLiteOpenHelper {
    private static final String TAG = "SqliteEngine";

    /**
     * On devices that already hold the file, raising this number makes SQLiteOpenHelper call
     * onUpgrade. onUpgrade here ignores the old and new numbers and only checks for the
     * result_message column.
     */
    private static final int DATABASE_VERSION = 5;
    private static final String DATABASE_NAME = "garderix.db";

    /**
     * These aliases give the run's id and GPS columns, and the profile's id, names that differ
     * from the profile table's plain id, gps_latitude and gps_longitude. A joined row then holds
     * each value once under a fixed name. createMeasurementData, createMeasurementProfile and the
     * two ByPosition helpers read by these names, so every query that feeds them must use the same
     * aliases.
     */
    private static final String TABLE_PREFIX_MEASUREMENT_DATA_ID = "_data_id";
    private static final String TABLE_PREFIX_MEASUREMENT_DATA_GPS_LATITUDE = "_data_gps_latitude";
    private static final String TABLE_PREFIX_MEASUREMENT_DATA_GPS_LONGITUDE = "_data_gps_longitude";
    private static final String TABLE_PREFIX_MEASUREMENT_PROFILE_ID = "_profile_id";

    /**
     * Handed to each UserProfile that getCalibrationOrderById builds.
     */
    private final Context context;

    /**
     * The one connection opened by openDB. Each public query checks it for null and logs an error
     * instead of running when it is missing.
     */
    private SQLiteDatabase database;

    /**
     * The database opens at once, so onCreate or onUpgrade runs inside this constructor on first
     * use or after a version change.
     */
    public SqliteEngine(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        Log.v(TAG, "SqliteEngine created");
        this.context = context;
        openDB();
    }

    public void openDB() {
        Log.v(TAG, "openDB");
        database = getWritableDatabase();
    }

    /**
     * Closes the helper's connection, but the database field keeps pointing at it. openDB must run
     * again before any other method here is used.
     */
    public void closeDB() {
        close();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The profile table is created first because its creation also inserts the -1 "Undefined"
        // row, which runs without a profile point at. The measurement_data table created here
        // already has result_message, so onUpgrade's check has nothing to add on a fresh file.
        Log.v(TAG, "onCreate");
        createMeasurementProfileTable(db);
        createMeasurementDataTable(db);
        createCalibrationOrderTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The version numbers are not consulted. The upgrade adds result_message only when it is
        // absent and changes nothing else, so it works from any older version and adds nothing on
        // a repeat run.
        updateMeasurementDataTable(db);
        Log.v(TAG, "onUpgrade");
    }

    private void createMeasurementProfileTable(SQLiteDatabase db) {
        String sql = "create TABLE measurement_profile ( id integer primary key autoincrement, place TEXT, customer TEXT, point TEXT, gps_latitude REAL, gps_longitude REAL, evd REAL, ev2 REAL, layer integer, layer_self_define TEXT, soil_type integer, soil_type_self_define TEXT, soil_group integer, soil_group_self_define TEXT);";
        Log.v(TAG, "createMeasurementProfileTable sql: " + sql);
        if (db != null) {
            db.execSQL(sql);

            createDefaultMeasurementProfile(db);
        } else {
            Log.e(TAG, "database invalid");
        }
    }

    private void createDefaultMeasurementProfile(SQLiteDatabase db) {
        Log.v(TAG, "createDefaultMeasurementProfile");
        // The values are quoted text, but the REAL and integer column affinities store them as
        // numbers. Id -1 is the placeholder profile: addMeasurementData writes -1 when a run has
        // no profile. getMeasurementProfilesCursor's id>0 filter keeps this row out of the profile
        // list, while getMeasurementProfileById still finds it.
        String sql = "insert into measurement_profile (id, place, customer, point, gps_latitude, gps_longitude, evd, ev2, layer, soil_type, soil_group) values ('-1', 'Undefined', 'Undefined', 'Undefined', '0.0', '0.0', '0', '0', '0', '0', '0');";
        Log.v(TAG, "createMeasurementProfileTable sql: " + sql);
        if (db != null) {
            db.execSQL(sql);
        } else {
            Log.e(TAG, "database invalid");
        }
    }

    private void createMeasurementDataTable(SQLiteDatabase db) {
        // Each of the three runs fills a depression, speed and curve column group. curve_n holds
        // that run's chart values as semicolon-terminated text written by addMeasurementData.
        String sql = "create TABLE measurement_data ( id integer primary key autoincrement, measurement_profile_id integer, gps_latitude REAL, gps_longitude REAL, photo TEXT, weather TEXT, date TEXT, head_type integer, calibration_factor REAL, device_id TEXT, depression_1 REAL, speed_1 REAL, curve_1 TEXT, depression_2 REAL, speed_2 REAL, curve_2 TEXT, depression_3 REAL, speed_3 REAL, curve_3 TEXT, software_version TEXT, calibration_date TEXT, result_message TEXT);";
        Log.v(TAG, "createMeasurementDataTable sql: " + sql);
        if (db != null) {
            db.execSQL(sql);
        } else {
            Log.e(TAG, "database invalid");
        }
    }

    private void createCalibrationOrderTable(SQLiteDatabase db) {
        // The contact details are stored in the order row itself, not by reference to a profile.
        // repair_cost_limit holds 0 or 1.
        String sql = "create TABLE calibration_order ( id integer primary key autoincrement, order_number TEXT, type integer, shipment integer, packaging integer, transport_box integer, repair_cost_limit integer, notice TEXT, pickup_date TEXT, first_name TEXT, last_name TEXT, company TEXT, address TEXT, postcode TEXT, city TEXT, country TEXT, telephone TEXT);";
        Log.v(TAG, "createCalibrationOrderTable " + sql);
        if (db != null) {
            db.execSQL(sql);
        } else {
            Log.e(TAG, "database invalid");
        }
    }

    public boolean checkMeasurementDataExist(MeasurementData measurementData) {
        Log.v(TAG, "checkMeasurementDataExist");

        // A run counts as already stored when some row has the same profile id (-1 without a
        // profile) and the same date text. The date comes from the same getDateInString(null) call
        // that addMeasurementData stores, so both sides are formatted alike. No other field is
        // compared.
        String sql = "select * "+
                " from measurement_data as a "+
                " where a.measurement_profile_id = '"+(measurementData.getMeasurementProfile() != null ? measurementData.getMeasurementProfile().getId(): -1)+"'"+
                " and a.date = '"+measurementData.getDateInString(null)+"';";
        Log.v(TAG, "sql: " + sql);

        // With no database the method reports false, the same as when no row matches.
        if (database != null) {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }

    public void addMeasurementData(MeasurementData measurementData) {
        Log.v(TAG, "addMeasurementData");
        // Exactly three measurements are required, one for each depression/speed/curve column
        // group. Any other count, or a null object or list, logs an error and writes nothing.
        if (measurementData != null && measurementData.getMeasurements() != null && measurementData.getMeasurements().size() == 3) {
            Log.v(TAG, "measurementData: " + measurementData.toString());

            Measurement measurement1 = measurementData.getMeasurements().get(0);
            Measurement measurement2 = measurementData.getMeasurements().get(1);
            Measurement measurement3 = measurementData.getMeasurements().get(2);
            // Each chart value is written followed by ';', so {1.5f, 2.0f} becomes "1.5;2.0;".
            // createMeasurementData splits on ';', and String.split drops the trailing empty
            // piece, which gives back exactly the two values.
            String measurementChartValues1 = "";
            for (float f : measurement1.getChartValues()) {
                measurementChartValues1 += String.valueOf(f) + ";";
            }
            String measurementChartValues2 = "";
            for (float f : measurement2.getChartValues()) {
                measurementChartValues2 += String.valueOf(f) + ";";
            }
            String measurementChartValues3 = "";
            for (float f : measurement3.getChartValues()) {
                measurementChartValues3 += String.valueOf(f) + ";";
            }

            // The profile id falls back to -1, the "Undefined" row from
            // createDefaultMeasurementProfile. Numbers are written as quoted text and stored as
            // numbers by column affinity. sqlEscapeString adds the surrounding quotes itself, so
            // the fields it wraps get no extra quote marks here.
            String sql = "insert into measurement_data (measurement_profile_id, gps_latitude, gps_longitude, photo, weather, date, head_type, calibration_factor, device_id, depression_1, speed_1, curve_1, depression_2, speed_2, curve_2, depression_3, speed_3, curve_3, software_version, calibration_date, result_message) values(" +
                    "'" + (measurementData.getMeasurementProfile() != null ? measurementData.getMeasurementProfile().getId(): -1) + "', " +
                    "'" + measurementData.getGpsLatitude() + "', " +
                    "'" + measurementData.getGpsLongitude() + "', " +
                    DatabaseUtils.sqlEscapeString(String.valueOf(measurementData.getPhotoName())) + ", " +
                    DatabaseUtils.sqlEscapeString(String.valueOf(measurementData.getWeather())) + ", " +
                    "'" + measurementData.getDateInString(null) + "', " +
                    "'" + measurementData.getHeadType() + "', " +
                    "'" + measurementData.getCalibrationFactor() + "', " +
                    DatabaseUtils.sqlEscapeString(String.valueOf(measurementData.getDeviceId())) + ", " +
                    "'" + measurement1.getmValue() + "', " +
                    "'" + measurement1.getSpeed() + "', " +
                    "'" + measurementChartValues1 + "', " +
                    "'" + measurement2.getmValue() + "', " +
                    "'" + measurement2.getSpeed() + "', " +
                    "'" + measurementChartValues2 + "', " +
                    "'" + measurement3.getmValue() + "', " +
                    "'" + measurement3.getSpeed() + "', " +
                    "'" + measurementChartValues3 + "', " +
                    DatabaseUtils.sqlEscapeString(String.valueOf(measurementData.getSoftwareVersion())) + ", " +
                    "'" + measurementData.getCalibrationDateTimeInString(null) + "', " +
                    DatabaseUtils.sqlEscapeString(String.valueOf(measurementData.getResultMessage())) + ");";
            Log.v(TAG, "sql: " + sql);
            if (database != null) {
                database.execSQL(sql);
            } else {
                Log.e(TAG, "database invalid");
            }
        } else {
            Log.e(TAG, "measurement data invalid");
        }
    }

    public int deleteMeasurementDataById(int id) {
        Log.v(TAG, "deleteMeasurementDataById: " + id);
        // id is an int, so the concatenated text is a plain integer literal. The method returns 0
        // whether or not a row was removed and whether or not the database was open.
        String sql = "delete from measurement_data where id=" + id;
        Log.v(TAG, "sql: " + sql);
        if (database != null) {
            database.execSQL(sql);
        } else {
            Log.e(TAG, "database invalid");
        }
        return 0;
    }

    public ArrayList<MeasurementData> getMeasurementData() {
        Log.v(TAG, "getMeasurementData");
        ArrayList<MeasurementData> measurementDatas = new ArrayList<>();

        // Every run is read without joining profiles, so createMeasurementData gets false and the
        // returned objects carry no MeasurementProfile. _id is the column name Android's
        // CursorAdapter requires; _data_id carries the same id under the name
        // createMeasurementData reads.
        String sql = "select a.id as _id, " +
                "a.id as " + TABLE_PREFIX_MEASUREMENT_DATA_ID + ", " +
                "a.measurement_profile_id, " +
                "a.gps_latitude as " + TABLE_PREFIX_MEASUREMENT_DATA_GPS_LATITUDE + ", " +
                "a.gps_longitude as " + TABLE_PREFIX_MEASUREMENT_DATA_GPS_LONGITUDE + ", " +
                "a.photo, " +
                "a.weather, " +
                "a.date, " +
                "a.head_type, " +
                "a.calibration_factor, " +
                "a.device_id, " +
                "a.depression_1, " +
                "a.speed_1, " +
                "a.curve_1, " +
                "a.depression_2, " +
                "a.speed_2, " +
                "a.curve_2, " +
                "a.depression_3, " +
                "a.speed_3, " +
                "a.curve_3, " +
                "a.software_version, " +
                "a.calibration_date, " +
                "a.result_message" +
                " from measurement_data as a;";
        Log.v(TAG, "sql: " + sql);
        if (database != null) {
            Cursor cursor = database.rawQuery(sql, null);
            // On an empty table moveToFirst returns false, so the do-while is skipped and the list
            // stays empty.
            if (cursor.moveToFirst()) {
                do {
                    Log.v(TAG, "measurementData id: " + cursor.getInt(cursor.getColumnIndex(TABLE_PREFIX_MEASUREMENT_DATA_ID)));
                    Log.v(TAG, "measurementData profile_id: " + cursor.getInt(cursor.getColumnIndex("measurement_profile_id")));
                    measurementDatas.add(createMeasurementData(context, cursor, false));
                } while (cursor.moveToNext());
            }
            cursor.close();
        } else {
            Log.e(TAG, "database invalid");
        }
        return measurementDatas;
    }

    public MeasurementData getMeasurementDataById(int id) {
        Log.v(TAG, "getMeasurementDataById " + id);
        MeasurementData measurementData = null;
        // The run is joined with its profile. Only a's GPS columns are aliased, so the plain
        // gps_latitude and gps_longitude names in the row belong to b, and those are what
        // createMeasurementProfile reads. The WHERE clause uses the _profile_id result alias,
        // which SQLite resolves to b.id. A run whose profile row no longer exists matches nothing,
        // and the method returns null, as it does for an unknown id or a missing database.
        String sql = "select a.id as _id, " +
                "a.id as " + TABLE_PREFIX_MEASUREMENT_DATA_ID + ", " +
                "a.measurement_profile_id, " +
                "a.gps_latitude as " + TABLE_PREFIX_MEASUREMENT_DATA_GPS_LATITUDE + ", " +
                "a.gps_longitude as " + TABLE_PREFIX_MEASUREMENT_DATA_GPS_LONGITUDE + ", " +
                "a.photo, " +
                "a.weather, " +
                "a.date, " +
                "a.head_type, " +
                "a.calibration_factor, " +
                "a.device_id, " +
                "a.depression_1, " +
                "a.speed_1, " +
                "a.curve_1, " +
                "a.depression_2, " +
                "a.speed_2, " +
                "a.curve_2, " +
                "a.depression_3, " +
                "a.speed_3, " +
                "a.curve_3, " +
                "a.software_version, " +
                "a.calibration_date, " +
                "a.result_message, " +
                "b.id as " + TABLE_PREFIX_MEASUREMENT_PROFILE_ID + ", " +
                "b.place, " +
                "b.customer, " +
                "b.point, " +
                "b.gps_latitude, " +
                "b.gps_longitude, " +
                "b.evd, " +
                "b.ev2, " +
                "b.layer, " +
                "b.layer_self_define, " +
                "b.soil_type, " +
                "b.soil_type_self_define, " +
                "b.soil_group, " +
                "b.soil_group_self_define" +
                " from measurement_data as a, measurement_profile as b "+
                " where a.measurement_profile_id= " + TABLE_PREFIX_MEASUREMENT_PROFILE_ID + " and a.id=" + id + ";";
        Log.v(TAG, "sql: " + sql);
        if (database != null) {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                measurementData = createMeasurementData(context, cursor, true);
            }
            cursor.close();
        } else {
            Log.e(TAG, "database invalid");
        }
        return measurementData;
    }

    /**
     * Rebuilds a MeasurementData from the current cursor row without moving the cursor. The row
     * must carry the _data_id and data GPS aliases plus the plain run columns. When
     * withMeasurementProfile is true, it must also hold the profile columns under the names
     * createMeasurementProfile reads. The three curve strings become Measurement objects added in
     * the order 1, 2, 3, matching the list order that addMeasurementData writes.
     */
    public static MeasurementData createMeasurementData(final Context context, Cursor cursor, boolean withMeasurementProfile) {
        Log.v(TAG, "createMeasurementData");
        MeasurementData measurementData = new MeasurementData();
        Log.v(TAG, "column id index: " + cursor.getColumnIndex(TABLE_PREFIX_MEASUREMENT_DATA_ID));
        measurementData.setId(cursor.getInt(cursor.getColumnIndex(TABLE_PREFIX_MEASUREMENT_DATA_ID)));
        measurementData.setGpsLatitude(cursor.getDouble(cursor.getColumnIndex(TABLE_PREFIX_MEASUREMENT_DATA_GPS_LATITUDE)));
        measurementData.setGpsLongitude(cursor.getDouble(cursor.getColumnIndex(TABLE_PREFIX_MEASUREMENT_DATA_GPS_LONGITUDE)));
        measurementData.setDateInString(cursor.getString(cursor.getColumnIndex("date")));
        measurementData.setWeather(cursor.getString(cursor.getColumnIndex("weather")));
        measurementData.setPhotoName(cursor.getString(cursor.getColumnIndex("photo")));
        measurementData.setHeadType(cursor.getInt(cursor.getColumnIndex("head_type")));
        measurementData.setCalibrationFactor(cursor.getDouble(cursor.getColumnIndex("calibration_factor")));
        measurementData.setDeviceId(cursor.getString(cursor.getColumnIndex("device_id")));
        Measurement measurement1 = new Measurement();
        measurement1.setmValue(cursor.getDouble(cursor.getColumnIndex("depression_1")));
        measurement1.setSpeed(cursor.getDouble(cursor.getColumnIndex("speed_1")));
        // split(";") turns "1.5;2.0;" into two pieces. A curve stored as an empty string splits
        // into one empty piece, and Float.parseFloat rejects that with a NumberFormatException.
        String[] k1Values = cursor.getString(cursor.getColumnIndex("curve_1")).split(";");
        int k1ValuesLength = k1Values.length;
        float[] measurementValues1 = new float[k1ValuesLength];
        for (int i = 0; i < k1ValuesLength; i++) {
            measurementValues1[i] = Float.parseFloat(k1Values[i]);
        }
        measurement1.setChartValues(measurementValues1);
        measurementData.addMeasurement(measurement1);
        Measurement measurement2 = new Measurement();
        measurement2.setmValue(cursor.getDouble(cursor.getColumnIndex("depression_2")));
        measurement2.setSpeed(cursor.getDouble(cursor.getColumnIndex("speed_2")));
        String[] k2Values = cursor.getString(cursor.getColumnIndex("curve_2")).split(";");
        int k2ValuesLength = k2Values.length;
        float[] measurementValues2 = new float[k2ValuesLength];
        for (int i = 0; i < k2ValuesLength; i++) {
            measurementValues2[i] = Float.parseFloat(k2Values[i]);
        }
        measurement2.setChartValues(measurementValues2);
        measurementData.addMeasurement(measurement2);
        Measurement measurement3 = new Measurement();
        measurement3.setmValue(cursor.getDouble(cursor.getColumnIndex("depression_3")));
        measurement3.setSpeed(cursor.getDouble(cursor.getColumnIndex("speed_3")));
        String[] k3Values = cursor.getString(cursor.getColumnIndex("curve_3")).split(";");
        int k3ValuesLength = k3Values.length;
        float[] measurementValues3 = new float[k3ValuesLength];
        for (int i = 0; i < k3ValuesLength; i++) {
            measurementValues3[i] = Float.parseFloat(k3Values[i]);
        }
        measurement3.setChartValues(measurementValues3);
        measurementData.addMeasurement(measurement3);
        measurementData.setSoftwareVersion(cursor.getString(cursor.getColumnIndex("software_version")));
        measurementData.setCalibrationDateInString(cursor.getString(cursor.getColumnIndex("calibration_date")));
        measurementData.setResultMessage(cursor.getString(cursor.getColumnIndex("result_message")));
        // Callers that did not join the profile pass false. getArchiveMeasurementData then
        // attaches the profile itself with a separate lookup.
        if (withMeasurementProfile) {
            MeasurementProfile measurementProfile = createMeasurementProfile(cursor);
            if (measurementProfile != null) {
                Log.v(TAG, "measurementProfile: " + measurementProfile.toString());
                measurementData.setMeasurementProfile(measurementProfile);
            } else {
                Log.e(TAG, "measurementProfile invalid");
            }
        } else {
            Log.v(TAG, "no measurement profile");
        }
        Log.v(TAG, "measurementData: " + measurementData.toString());
        return measurementData;
    }

    private void updateMeasurementDataTable(SQLiteDatabase db) {
        // LIMIT 1 keeps the probe small. The cursor reports the column names even when the table
        // is empty, so getColumnIndex returns -1 exactly when the column is absent.
        Cursor cursor = db.rawQuery("SELECT * FROM measurement_data limit 1", null);
        if (cursor.getColumnIndex("result_message") == -1) {
            String sql = "ALTER TABLE measurement_data ADD COLUMN result_message TEXT";
            Log.v(TAG, "updateMeasurementDataTable sql: " + sql);
            if (db != null) {
                db.execSQL(sql);
            } else {
                Log.e(TAG, "database invalid");
            }
        }
        cursor.close();
    }

    public void changeUserProfile(UserProfile userProfile) {
        String sql = "update user_profile set " +
                "title='" + userProfile.getTitle() + "', " +
                "first_name='" + userProfile.getFirstName() + "', " +
                "last_name='" + userProfile.getLastName() + "', " +
                "position='" + userProfile.getPosition() + "', " +
                "company='" + userProfile.getCompany() + "', " +
                "address='" + userProfile.getAddress() + "', " +
                "postcode='" + userProfile.getPostcode() + "', " +
                "city='" + userProfile.getCity() + "', " +
                "country='" + userProfile.getCountry() + "', " +
                "telephone='" + userProfile.getTelephone() + "', " +
                "fax='" + userProfile.getFax() + "', " +
                "email='" + userProfile.getEmail() + "', " +
                "web='" + userProfile.getWeb() + "', " +
                "logo='" + userProfile.getLogo() + "';";
        Log.v(TAG, "addUserProfile sql: " + sql);
    }

    /**
     * The profile's own id is ignored. AUTOINCREMENT assigns a new one, which is returned (0 when
     * there is no database). Each self-defined text is stored only when its flag is set, and an
     * empty string is stored otherwise.
     */
    public int addMeasurementProfile(MeasurementProfile measurementProfile) {
        Log.v(TAG, "addMeasurementProfile: " + measurementProfile.getId());
        String sql = "insert into measurement_profile (" +
                "place, " +
                "customer, " +
                "point, " +
                "gps_latitude, " +
                "gps_longitude, " +
                "evd, " +
                "ev2, " +
                "layer, " +
                "layer_self_define, " +
                "soil_type, " +
                "soil_type_self_define, " +
                "soil_group, " +
                "soil_group_self_define" +
                ") values (" +
                android.database.DatabaseUtils.sqlEscapeString(measurementProfile.getPlace()) + ", " +
                android.database.DatabaseUtils.sqlEscapeString(measurementProfile.getCustomer()) + ", " +
                android.database.DatabaseUtils.sqlEscapeString(measurementProfile.getPoint()) + ", " +
                "'" + measurementProfile.getGpsLatitude() + "', " +
                "'" + measurementProfile.getGpsLongitude() + "', " +
                "'" + measurementProfile.getEvd() + "', " +
                "'" + measurementProfile.getEv2() + "', " +
                "'" + measurementProfile.getLayer() + "', " +
                (measurementProfile.isLayerSelfDefine() ?
                        android.database.DatabaseUtils.sqlEscapeString(java.util.Objects.toString(measurementProfile.getLayerSelfDefine(), "")) :
                                android.database.DatabaseUtils.sqlEscapeString("")) + ", " +
                "'" + measurementProfile.getSoilType() + "', " +
                (measurementProfile.isSoilTypeSelfDefine() ?
                        android.database.DatabaseUtils.sqlEscapeString(java.util.Objects.toString(measurementProfile.getSoilTypeSelfDefine(), "")) :
                                android.database.DatabaseUtils.sqlEscapeString("")) + ", " +
                "'" + measurementProfile.getSoilGroup() + "', " +
                (measurementProfile.isSoilGroupSelfDefine() ?
                        android.database.DatabaseUtils.sqlEscapeString(java.util.Objects.toString(measurementProfile.getSoilGroupSelfDefine(), "")) :
                                android.database.DatabaseUtils.sqlEscapeString("")) + ");";
        Log.v(TAG, "sql: " + sql);
        if (database != null) {
            // executeInsert runs on the writing connection and returns the new row id.
            SQLiteStatement statement = database.compileStatement(sql);
            // executeInsert returns the row id as a long. It is narrowed to int to match the int
            // ids used everywhere else in this class, and the statement is closed before
            // returning.
            int id = (int) statement.executeInsert();
            statement.close();
            return id;
        } else {
            Log.e(TAG, "database invalid");
        }
        return 0;
    }

    public ArrayList<MeasurementProfile> getMeasurementProfiles() {
        Log.v(TAG, "getMeasurementProfiles");
        ArrayList<MeasurementProfile> measurementProfileList = new ArrayList<>();
        // The cursor comes from getMeasurementProfilesCursor, so the -1 placeholder is already
        // filtered out. If the database is missing or no profile exists, the list comes back
        // empty.
        Cursor cursor = getMeasurementProfilesCursor();
        MeasurementProfile measurementProfile;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Log.v(TAG, "measurement: " + cursor.getInt(cursor.getColumnIndex(TABLE_PREFIX_MEASUREMENT_PROFILE_ID)));
                measurementProfile = createMeasurementProfile(cursor);
                measurementProfileList.add(measurementProfile);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return measurementProfileList;
    }

    public Cursor getMeasurementProfilesCursor() {
        Cursor cursor = null;
        Log.v(TAG, "getMeasurementProfilesCursor");
        // _id serves list adapters, and _profile_id is the name from which
        // createMeasurementProfile and getMeasurementProfileIdByPosition read the id. The id>0
        // condition hides the -1 placeholder. The open cursor goes to the caller, who must close
        // it; null means there is no database.
        String sql = "select id as _id, " +
                "id as _profile_id, " +
                "place, " +
                "customer, " +
                "point, " +
                "gps_latitude, " +
                "gps_longitude, " +
                "evd, " +
                "ev2, " +
                "layer, " +
                "layer_self_define, " +
                "soil_type, " +
                "soil_type_self_define, " +
                "soil_group, " +
                "soil_group_self_define" +
                " from measurement_profile where id>0;";
        Log.v(TAG, "sql: " + sql);
        if (database != null) {
            cursor = database.rawQuery(sql, null);
            // position the cursor on the first row
            if (cursor.moveToFirst()) {
            }
            return cursor;
        }
        return null;
    }

    /**
     * Reads the profile from the current row without moving the cursor. The id comes from the
     * _profile_id alias, and the GPS values from the plain gps_latitude and gps_longitude names.
     * In joined queries those plain names belong to the profile, because the run's own GPS columns
     * are aliased.
     */
    private static MeasurementProfile createMeasurementProfile(Cursor cursor) {
        Log.v(TAG, "createMeasurementProfile");
        MeasurementProfile measurementProfile = new MeasurementProfile();
        measurementProfile.setId(cursor.getInt(cursor.getColumnIndex(TABLE_PREFIX_MEASUREMENT_PROFILE_ID)));
        measurementProfile.setPlace(cursor.getString(cursor.getColumnIndex("place")));
        measurementProfile.setCustomer(cursor.getString(cursor.getColumnIndex("customer")));
        measurementProfile.setPoint(cursor.getString(cursor.getColumnIndex("point")));
        measurementProfile.setGpsLatitude(cursor.getDouble(cursor.getColumnIndex("gps_latitude")));
        measurementProfile.setGpsLongitude(cursor.getDouble(cursor.getColumnIndex("gps_longitude")));
        measurementProfile.setEvd(cursor.getDouble(cursor.getColumnIndex("evd")));
        measurementProfile.setEv2(cursor.getDouble(cursor.getColumnIndex("ev2")));
        measurementProfile.setLayer(cursor.getInt(cursor.getColumnIndex("layer")));
        measurementProfile.setLayerSelfDefine(cursor.getString(cursor.getColumnIndex("layer_self_define")));
        measurementProfile.setSoilType(cursor.getInt(cursor.getColumnIndex("soil_type")));
        measurementProfile.setSoilTypeSelfDefine(cursor.getString(cursor.getColumnIndex("soil_type_self_define")));
        measurementProfile.setSoilGroup(cursor.getInt(cursor.getColumnIndex("soil_group")));
        measurementProfile.setSoilGroupSelfDefine(cursor.getString(cursor.getColumnIndex("soil_group_self_define")));
        Log.v(TAG, "measurementProfile: " + measurementProfile.toString());
        return measurementProfile;
    }

    public MeasurementProfile getMeasurementProfileById(int id) {
        Log.v(TAG, "getMeasurementProfileById " + id);
        MeasurementProfile measurementProfile = null;
        // No id>0 filter applies here, so id -1 returns the "Undefined" placeholder profile.
        String sql = "select id as _profile_id, "+
                "place, "+
                "customer, "+
                "point, "+
                "gps_latitude, "+
                "gps_longitude, "+
                "evd, "+
                "ev2, "+
                "layer, "+
                "layer_self_define, "+
                "soil_type, "+
                "soil_type_self_define, "+
                "soil_group, "+
                "soil_group_self_define "+
                "from measurement_profile where id="+ id +";";
        Log.v(TAG, "sql: " + sql);
        if (database != null) {
            Cursor cursor = database.rawQuery(sql, null);
            // id is the primary key, so at most one row exists. moveToLast either lands on it or
            // fails, and in that case null is returned.
            if (cursor.moveToLast()) {
                measurementProfile = createMeasurementProfile(cursor);
            }
            cursor.close();
        } else {
            Log.e(TAG, "database invalid");
        }
        return measurementProfile;
    }

    /**
     * Matches on the profile's id. Unlike addMeasurementProfile, it writes the self-defined texts
     * whatever their flags say; a text never set (null) is written as an empty string.
     */
    public void changeMeasurementProfile(MeasurementProfile measurementProfile) {
        Log.v(TAG, "changeMeasurementProfile: " + measurementProfile.getId());
        // The quoted id is matched against the integer primary key through column affinity. An id
        // with no row makes the update change nothing, and no error is raised.
        String sql = "update measurement_profile set " +
                "place=" + android.database.DatabaseUtils.sqlEscapeString(measurementProfile.getPlace()) + ", " +
                "customer=" + android.database.DatabaseUtils.sqlEscapeString(measurementProfile.getCustomer()) + ", " +
                "point=" + android.database.DatabaseUtils.sqlEscapeString(measurementProfile.getPoint()) + ", " +
                "gps_latitude='" + measurementProfile.getGpsLatitude() + "', " +
                "gps_longitude='" + measurementProfile.getGpsLongitude() + "', " +
                "evd='" + measurementProfile.getEvd() + "', " +
                "ev2='" + measurementProfile.getEv2() + "', " +
                "layer='" + measurementProfile.getLayer() + "', " +
                "layer_self_define=" + android.database.DatabaseUtils.sqlEscapeString(java.util.Objects.toString(measurementProfile.getLayerSelfDefine(), "")) + ", " +
                "soil_type='" + measurementProfile.getSoilType() + "', " +
                "soil_type_self_define=" + android.database.DatabaseUtils.sqlEscapeString(java.util.Objects.toString(measurementProfile.getSoilTypeSelfDefine(), "")) + ", " +
                "soil_group='" + measurementProfile.getSoilGroup() + "', " +
                "soil_group_self_define=" + android.database.DatabaseUtils.sqlEscapeString(java.util.Objects.toString(measurementProfile.getSoilGroupSelfDefine(), "")) +
                " where id='" + measurementProfile.getId() + "';";
        Log.v(TAG, "sql: " + sql);
        if (database != null) {
            database.execSQL(sql);
        } else {
            Log.e(TAG, "database invalid");
        }
    }

    public void deleteMeasurementProfileById(int id) {
        Log.v(TAG, "deleteMeasurementProfileById: " + id);
        // Only the profile row is removed. measurement_data rows keep their
        // measurement_profile_id, so getMeasurementDataById's join no longer matches them and
        // returns null for them.
        String sql = "delete from measurement_profile where id=" + id + ";";
        Log.v(TAG, "sql: " + sql);
        if (database != null) {
            database.execSQL(sql);
        } else {
            Log.e(TAG, "database invalid");
        }
    }

    public Cursor getMeasurementListCursor() {
        Log.v(TAG, "getMeasurementListCursor");
        // Here _id is the run's measurement_profile_id, while _profile_id is the profile's id and
        // _data_id a run id. WHERE and GROUP BY use the _profile_id result alias, which SQLite
        // resolves to a.id. A run pairs with its own profile, and the -1 row meets the second
        // condition for every run, so it forms a group whenever any run exists. Grouping leaves
        // one row per profile id, sorted by descending date text.
        String sql = "select b.measurement_profile_id as _id, " +
                "a.id as " + TABLE_PREFIX_MEASUREMENT_PROFILE_ID + ", " +
                "place, " +
                "b.id as " + TABLE_PREFIX_MEASUREMENT_DATA_ID + ", " +
                "b.date from measurement_data as b, measurement_profile as a where (measurement_profile_id= " + TABLE_PREFIX_MEASUREMENT_PROFILE_ID + " or " + TABLE_PREFIX_MEASUREMENT_PROFILE_ID + "=-1) " +
                " group by " + TABLE_PREFIX_MEASUREMENT_PROFILE_ID + " order by b.date desc";
        Log.v(TAG, "sql: " + sql);
        if (database != null) {
            Cursor cursor = database.rawQuery(sql, null);
            // position the cursor on the first row
            if (cursor.moveToFirst()) {
            }
            return cursor;
        } else {
            Log.e(TAG, "database invalid");
        }
        return null;
    }

    public ArrayList<MeasurementData> getArchiveMeasurementData() {
        Log.v(TAG, "getArchiveMeasurementData");
        ArrayList<MeasurementData> measurementDatas = new ArrayList<>();

        // Grouping by measurement_profile_id yields one row per profile id, including the -1 group
        // for runs without a profile. The rows are sorted by descending date text.
        String sql = "select a.id as _id, " +
                "a.id as " + TABLE_PREFIX_MEASUREMENT_DATA_ID + ", " +
                "a.measurement_profile_id, " +
                "a.gps_latitude as " + TABLE_PREFIX_MEASUREMENT_DATA_GPS_LATITUDE + ", " +
                "a.gps_longitude as " + TABLE_PREFIX_MEASUREMENT_DATA_GPS_LONGITUDE + ", " +
                "a.photo, " +
                "a.weather, " +
                "a.date, " +
                "a.head_type, " +
                "a.calibration_factor, " +
                "a.device_id, " +
                "a.depression_1, " +
                "a.speed_1, " +
                "a.curve_1, " +
                "a.depression_2, " +
                "a.speed_2, " +
                "a.curve_2, " +
                "a.depression_3, " +
                "a.speed_3, " +
                "a.curve_3, " +
                "a.software_version, " +
                "a.calibration_date, " +
                "a.result_message" +
                " from measurement_data as a" +
                " group by measurement_profile_id" +
                " order by date desc;";
        Log.v(TAG, "sql: " + sql);
        if (database != null) {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                do {
                    Log.v(TAG, "measurementData id: " + cursor.getInt(cursor.getColumnIndex(TABLE_PREFIX_MEASUREMENT_DATA_ID)));
                    Log.v(TAG, "measurementData profile_id: " + cursor.getInt(cursor.getColumnIndex("measurement_profile_id")));
                    MeasurementData measurementData = createMeasurementData(context, cursor, false);
                    // Each row triggers its own profile lookup while the outer cursor stays open.
                    // getMeasurementProfileById also finds the -1 row, so runs without a profile
                    // get the "Undefined" profile attached. A null lookup only logs an error, and
                    // the run is still added.
                    MeasurementProfile measurementProfile = getMeasurementProfileById(cursor.getInt(cursor.getColumnIndex("measurement_profile_id")));
                    if (measurementProfile != null) {
                        measurementData.setMeasurementProfile(measurementProfile);
                    } else {
                        Log.e(TAG, "measurement profile invalid");
                    }
                    measurementDatas.add(measurementData);
                } while (cursor.moveToNext());
                // This branch returns early, so it closes the cursor itself. The close after the
                // if covers the empty-result path.
                cursor.close();
                return measurementDatas;
            }
            cursor.close();
        } else {
            Log.e(TAG, "database invalid");
        }
        return measurementDatas;
    }

    public Cursor getMeasurementDataByMeasurementProfileIdCursor(int measurementProfileId) {
        Log.v(TAG, "getMeasurementDataByMeasurementProfileIdCursor " + measurementProfileId);
        Cursor cursor = null;
        // Same join as getMeasurementDataById, limited to one profile and ordered by descending
        // date text. The _data_id alias is written without AS, which SQLite accepts. The profile
        // id is compared as quoted text, and column affinity matches it against the integer
        // column. Null is returned only when there is no database.
        String sql = "select a.id as _id, " +
                "a.id " + TABLE_PREFIX_MEASUREMENT_DATA_ID + ", " +
                "a.measurement_profile_id, " +
                "a.gps_latitude as " + TABLE_PREFIX_MEASUREMENT_DATA_GPS_LATITUDE + ", " +
                "a.gps_longitude as " + TABLE_PREFIX_MEASUREMENT_DATA_GPS_LONGITUDE + ", " +
                "a.photo, " +
                "a.weather, " +
                "a.date, " +
                "a.head_type, " +
                "a.calibration_factor, " +
                "a.device_id, " +
                "a.depression_1, " +
                "a.speed_1, " +
                "a.curve_1, " +
                "a.depression_2, " +
                "a.speed_2, " +
                "a.curve_2, " +
                "a.depression_3, " +
                "a.speed_3, " +
                "a.curve_3, " +
                "a.software_version, " +
                "a.calibration_date, " +
                "a.result_message, " +
                "b.id as " + TABLE_PREFIX_MEASUREMENT_PROFILE_ID + ", " +
                "b.id, " +
                "b.place, " +
                "b.customer, " +
                "b.point, " +
                "b.gps_latitude, " +
                "b.gps_longitude, " +
                "b.evd, " +
                "b.ev2, " +
                "b.layer, " +
                "b.layer_self_define, " +
                "b.soil_type, " +
                "b.soil_type_self_define, " +
                "b.soil_group, " +
                "b.soil_group_self_define" +
                " from measurement_data as a, measurement_profile as b" +
                " where a.measurement_profile_id= " + TABLE_PREFIX_MEASUREMENT_PROFILE_ID + " and a.measurement_profile_id=" + "'" + measurementProfileId + "'" +
                " order by date desc;";
        Log.v(TAG, "sql: " + sql);
        if (database != null) {
            cursor = database.rawQuery(sql, null);
            Log.v(TAG, "row count: " + cursor.getCount());
            // position the cursor on the first row
            if (cursor.moveToFirst()) {
            }
        } else {
            Log.e(TAG, "database invalid");
        }
        return cursor;
    }

    public static int getMeasurementDataIdByPosition(Cursor cursor, int position) {
        // Walks from the first row, counting, until index position and returns that row's
        // _data_id; for position 2 it moves forward twice and reads the third row. It returns -1
        // for a null cursor or a position not below the row count. A negative position walks to
        // the end without a match and also returns -1. The cursor is left moved.
        Log.v(TAG, "getMeasurementDataIdByPosition: " + position);
        if (cursor != null && position < cursor.getCount()) {
            cursor.moveToFirst();
            for (int i = 0; !cursor.isAfterLast(); i++) {
                if (position == i) {
                    return cursor.getInt(cursor.getColumnIndex(TABLE_PREFIX_MEASUREMENT_DATA_ID));
                }
                cursor.moveToNext();
            }
        }
        return -1;
    }

    public static int getMeasurementProfileIdByPosition(Cursor cursor, int position) {
        // Same walk as getMeasurementDataIdByPosition but reading _profile_id, so the cursor must
        // come from a query with that alias, such as getMeasurementProfilesCursor or
        // getMeasurementListCursor.
        Log.v(TAG, "getMeasurementProfileIdByPosition: " + position);
        if (cursor != null && position < cursor.getCount()) {
            cursor.moveToFirst();
            for (int i = 0; !cursor.isAfterLast(); i++) {
                if (position == i) {
                    return cursor.getInt(cursor.getColumnIndex(TABLE_PREFIX_MEASUREMENT_PROFILE_ID));
                }
                cursor.moveToNext();
            }
        }
        return -1;
    }

    public void addCalibrationOrder(CalibrationOrder calibrationOrder) {
        Log.v(TAG, "addCalibrationOrder");
        // The order and its user profile must both be non-null, because their getters are called
        // directly. The repair cost limit flag is stored as 1 or 0, which getCalibrationOrderById
        // turns back into a boolean. The contact fields are copied from the order's UserProfile
        // into the row, so later edits to that profile do not reach stored orders.
        String sql = "insert into calibration_order ("
                + "order_number, "
                + "type, "
                + "shipment, "
                + "packaging, "
                + "transport_box, "
                + "repair_cost_limit, "
                + "notice, "
                + "pickup_date, "
                + "first_name, "
                + "last_name, "
                + "company, "
                + "address, "
                + "postcode, "
                + "city, "
                + "country, "
                + "telephone"
                + ") values(" +
                DatabaseUtils.sqlEscapeString(String.valueOf(calibrationOrder.getOrderNumber())) + ", " +
                "'" + calibrationOrder.getCalibrationOrderType() + "', " +
                "'" + calibrationOrder.getShipmentType() + "', " +
                "'" + calibrationOrder.getPackagingType() + "', " +
                "'" + calibrationOrder.getShipmentPickupTransportBoxType() + "', " +
                "'" + (calibrationOrder.isRepairCostLimit() ? 1 : 0) + "', " +
                DatabaseUtils.sqlEscapeString(String.valueOf(calibrationOrder.getNotice())) + ", " +
                DatabaseUtils.sqlEscapeString(String.valueOf(calibrationOrder.getPickupDateInString(null))) + ", " +

                DatabaseUtils.sqlEscapeString(String.valueOf(calibrationOrder.getUserProfile().getFirstName())) + ", " +
                DatabaseUtils.sqlEscapeString(String.valueOf(calibrationOrder.getUserProfile().getLastName())) + ", " +
                DatabaseUtils.sqlEscapeString(String.valueOf(calibrationOrder.getUserProfile().getCompany())) + ", " +
                DatabaseUtils.sqlEscapeString(String.valueOf(calibrationOrder.getUserProfile().getAddress())) + ", " +
                DatabaseUtils.sqlEscapeString(String.valueOf(calibrationOrder.getUserProfile().getPostcode())) + ", " +
                DatabaseUtils.sqlEscapeString(String.valueOf(calibrationOrder.getUserProfile().getCity())) + ", " +
                DatabaseUtils.sqlEscapeString(String.valueOf(calibrationOrder.getUserProfile().getCountry())) + ", " +
                DatabaseUtils.sqlEscapeString(String.valueOf(calibrationOrder.getUserProfile().getTelephone())) + ");";
        Log.v(TAG, "sql: " + sql);
        if (database != null) {
            database.execSQL(sql);
        } else {
            Log.e(TAG, "database invalid");
        }
    }

    public Cursor getCalibrationOrderListCursor() {
        Log.v(TAG, "getCalibrationOrderListCursor");
        // Ordering by the AUTOINCREMENT id lists orders in insertion order. The cursor is returned
        // open on its first row, or null when there is no database.
        String sql = "select id as _id, " +
                "id, " +
                "order_number, " +
                "type, " +
                "shipment, " +
                "packaging, " +
                "transport_box, " +
                "repair_cost_limit, " +
                "notice, " +
                "pickup_date, " +
                "first_name, " +
                "last_name, " +
                "company, " +
                "address, " +
                "postcode, " +
                "city, " +
                "country, " +
                "telephone " +
                "from calibration_order " +
                "order by id";
        Log.v(TAG, "sql: " + sql);
        Cursor cursor = null;
        if (database != null) {
            cursor = database.rawQuery(sql, null);
            // position the cursor on the first row
            if (cursor.moveToFirst()) {
            }
            return cursor;
        } else {
            return null;
        }
    }

    public CalibrationOrder getCalibrationOrderById(long id) {
        Log.v(TAG, "getCalibrationOrderById: " + id);
        // Returns null when there is no database or no row has this id.
        String sql = "select id as _id, " +
                "id, " +
                "order_number, " +
                "type, " +
                "shipment, " +
                "packaging, " +
                "transport_box, " +
                "repair_cost_limit, " +
                "notice, " +
                "pickup_date, " +
                "first_name, " +
                "last_name, " +
                "company, " +
                "address, " +
                "postcode, " +
                "city, " +
                "country, " +
                "telephone" +
                " from calibration_order "+
                "where id=" + id;
        Log.v(TAG, "sql: " + sql);
        CalibrationOrder calibrationOrder = null;
        if (database != null) {
            Cursor cursor = database.rawQuery(sql, null);
            if (cursor.moveToFirst()) {
                calibrationOrder = new CalibrationOrder();
                calibrationOrder.setId(cursor.getInt(cursor.getColumnIndex("id")));
                calibrationOrder.setOrderNumber(cursor.getString(cursor.getColumnIndex("order_number")));
                calibrationOrder.setCalibrationOrderType(cursor.getInt(cursor.getColumnIndex("type")));
                calibrationOrder.setShipmentType(cursor.getInt(cursor.getColumnIndex("shipment")));
                calibrationOrder.setPackagingType(cursor.getInt(cursor.getColumnIndex("packaging")));
                calibrationOrder.setShipmentPickupTransportBoxType(cursor.getInt(cursor.getColumnIndex("transport_box")));
                // Only a stored 1 reads as true; any other value gives false.
                calibrationOrder.setRepairCostLimit(cursor.getInt(cursor.getColumnIndex("repair_cost_limit")) == 1 ? true : false);
                calibrationOrder.setNotice(cursor.getString(cursor.getColumnIndex("notice")));
                calibrationOrder.setPickupDateInString(cursor.getString(cursor.getColumnIndex("pickup_date")));

                // The contact columns fill a new UserProfile built with the stored context. Fields
                // the order table lacks, such as title or email, are left as that constructor sets
                // them.
                UserProfile userProfile = new UserProfile(context);
                userProfile.setFirstName(cursor.getString(cursor.getColumnIndex("first_name")));
                userProfile.setLastName(cursor.getString(cursor.getColumnIndex("last_name")));
                userProfile.setCompany(cursor.getString(cursor.getColumnIndex("company")));
                userProfile.setAddress(cursor.getString(cursor.getColumnIndex("address")));
                userProfile.setPostcode(cursor.getString(cursor.getColumnIndex("postcode")));
                userProfile.setCity(cursor.getString(cursor.getColumnIndex("city")));
                userProfile.setCountry(cursor.getString(cursor.getColumnIndex("country")));
                userProfile.setTelephone(cursor.getString(cursor.getColumnIndex("telephone")));
                calibrationOrder.setUserProfile(userProfile);
            }
            cursor.close();
        }
        return calibrationOrder;
    }
}
