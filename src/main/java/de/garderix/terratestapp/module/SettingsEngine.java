/*
 * Holds the app settings and keeps them in the default SharedPreferences. Bluetooth and GPS on/off
 * are memory-only runtime flags. The other values are loaded by updateSettings, which the
 * constructor runs and which can be called again to reload, and most setters write their value
 * back at once with commit. The language, USB name and debug flag are read from the preferences on
 * every get, so they follow changes made elsewhere without a reload. The date is kept as a string
 * in DATE_FORMAT, and getDate turns it into a Date unless auto date is on.
 */
package de.garderix.terratestapp.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class SettingsEngine {
    private static final String TAG ="SettingsEngine" ;

    // SettingsEngine flags, not saved in shared pref
    private boolean autoBluetoothConnect;
    private boolean bluetoothOn;
    private boolean gpsOn;

    // SettingsEngine flags, saved in shared pref
    public static final int HEAD_TYPE_10KG=0;
    public static final int HEAD_TYPE_15KG=1;
    public static final int HEAD_TYPE_15KG_DG=2;

    /**
     * Stored under pref_play_sound; a missing value reads as 0, PLAY_SOUND.
     */
    public static final int PLAY_SOUND=0;
    public static final int PLAY_VOICE=1;
    private boolean autoWeather;

    private boolean autoDate;
    private String date;

    /**
     * Every persisted value goes through this one preferences instance.
     */
    private final SharedPreferences sharedPref;

    private String bluetoothDeviceName;

    private String bluetoothDeviceAddress;
    private int headType;
    private int soundType;

    private int language;
    private String garderixUSBName;
    private int selectedMeasurementProfileId;

    private boolean debugSimulateMeasurement;
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm";
    public static final String DATE_DATE_FORMAT = "yyyy-MM-dd";
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String TIME_FORMAT = "HH:mm:ss";
    /**
     * These are the bluetooth type codes under pref_bluetooth; a missing key reads as BT_BLE.
     */
    public static final int BT_CLASSIC=0;
    public static final int BT_BLE=1;

    private int bluetoothType;

    private static final String PREF_AUTO_WEATHER = "pref_auto_weather";
    private static final String PREF_AUTO_DATE="pref_auto_date";
    private static final String PREF_SELECTED_MEASUREMENT_PROFILE_ID = "pref_selected_measurement_profile_id";
    private static final String PREF_HEAD_TYPE="pref_head_type";
    private static final String PREF_BLUETOOTH_CONFIG = "pref_bluetooth";
    private static final String PREF_PLAY_SOUND = "pref_play_sound";
    private static final String PREF_MANUAL_DATE = "pref_manual_date";


    public SettingsEngine(Context context) {


        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        updateSettings();
    }

    public void updateSettings() {
        Log.v(TAG,"updateSettings");

        // restore bluetooth
        autoBluetoothConnect = sharedPref.getBoolean("pref_auto_connection", false);
        bluetoothDeviceName = sharedPref.getString("pref_bluetooth_device_name", "");
        bluetoothDeviceAddress = sharedPref.getString("pref_bluetooth_device_address", "");

        // A missing key reads as PLAY_SOUND, which is 0.
        soundType = sharedPref.getInt(PREF_PLAY_SOUND, PLAY_SOUND);

        // restore head type
        headType = sharedPref.getInt(PREF_HEAD_TYPE, HEAD_TYPE_10KG);
        boolean deadWeight = sharedPref.getBoolean("pref_dead_weight_config", false);
        // Unless pref_dead_weight_config is true, the head type is forced back to HEAD_TYPE_10KG
        // and saved. For example, a stored 2 with the flag false becomes 0 in both memory and
        // preferences.
        if (deadWeight==false) {
            headType=HEAD_TYPE_10KG;
            setHeadType(headType);
        }

        // auto weather
        autoWeather = sharedPref.getBoolean(PREF_AUTO_WEATHER, true);

        // auto date
        autoDate = sharedPref.getBoolean(PREF_AUTO_DATE, true);

        // debug
        debugSimulateMeasurement = sharedPref.getBoolean("pref_debug_simulate_measurement", false);


        Log.v(TAG,"try set Language");
        // language
        try {
            // The language is stored as a numeric string and parsed here. If the key holds another
            // type, getString throws ClassCastException; the catch rewrites the key as "0" and
            // reads it again.
            setLanguage(Integer.valueOf(sharedPref.getString("pref_language", "0")));
        } catch (ClassCastException e) {
            Log.e(TAG,"exceoption: " + e.toString());

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("pref_language", "0");
            editor.commit();
            setLanguage(Integer.valueOf(sharedPref.getString("pref_language", "0")));
        }

        Log.v(TAG,"try get selected profie id");
        // selected profile id
        try {
            // A missing key gives -1. For a wrong-typed value the catch stores int 0, which later
            // loads read.
            selectedMeasurementProfileId = sharedPref.getInt(PREF_SELECTED_MEASUREMENT_PROFILE_ID, -1);
        } catch (ClassCastException e) {
            Log.e(TAG,"exception: " + e.toString());

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt(PREF_SELECTED_MEASUREMENT_PROFILE_ID, 0);
            editor.commit();
        }

        // read manual date from setting
        try {
            date = sharedPref.getString(PREF_MANUAL_DATE, "");
        } catch (ClassCastException e) {
            Log.e(TAG,"exceoption: " + e.toString());
            date = "";

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(PREF_MANUAL_DATE, "");
            editor.commit();
        }
        // An empty or wrong-typed manual date is replaced by the current time through setDate, so
        // the date string is filled after every load.
        if (date.equals("")) {
            Log.v(TAG,"set date default");
            setDate(Calendar.getInstance().getTime());
        }

        bluetoothType = sharedPref.getInt(PREF_BLUETOOTH_CONFIG, BT_BLE); // 0 Classic BT / 1 BLE
    }


    // flags from runtime
    public boolean isBluetoothOn() {
        return bluetoothOn;
    }
    public void setBluetoothOn(boolean bluetoothOn) {
        this.bluetoothOn = bluetoothOn;
    }

    public boolean isGpsOn() {
        return gpsOn;
    }

    public void setGpsOn(boolean gpsOn) {
        this.gpsOn = gpsOn;
    }


    // save to setting



    public boolean isAutoBluetoothConnect() {
        return autoBluetoothConnect;
    }
    public void setAutoBluetoothConnect(boolean autoBluetoothConnect) { this.autoBluetoothConnect = autoBluetoothConnect; }

    public String getBluetoothDeviceName() {
        return bluetoothDeviceName;
    }

    /**
     * Each saving setter updates the field first and then commits synchronously; the boolean
     * result of commit is not checked.
     */
    public void setBluetoothDeviceName(String bluetoothDeviceName) {
        this.bluetoothDeviceName = bluetoothDeviceName;
        // save to sharedPref
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("pref_bluetooth_device_name", bluetoothDeviceName);
        editor.commit();
    }

    public String getBluetoothDeviceAddress() {
        return bluetoothDeviceAddress;
    }

    public void setBluetoothDeviceAddress(String bluetoothDeviceAddress) {
        this.bluetoothDeviceAddress = bluetoothDeviceAddress;
        // save to sharedPref
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("pref_bluetooth_device_address", bluetoothDeviceAddress);
        editor.commit();
    }

    public int getHeadType() {
        return headType;
    }

    public void setHeadType(int headType) {
        this.headType = headType;
        // save to sharedPref
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PREF_HEAD_TYPE, headType);
        editor.commit();
    }

    public int getSoundType() {
        return soundType;
    }

    public void setSoundType(int soundType) {
        this.soundType = soundType;
        // save to sharedPref
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PREF_PLAY_SOUND, soundType);
        editor.commit();
    }

    public int getBTType() {
        return bluetoothType;
    }

    public void setBTType(int bluetoothType) {
        this.bluetoothType = bluetoothType;
        // save to sharedPref
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PREF_BLUETOOTH_CONFIG, this.bluetoothType);
        editor.commit();
    }

    public boolean isAutoWeather() {
        return autoWeather;
    }

    public void setAutoWeather(boolean autoWeather) {
        this.autoWeather = autoWeather;
        // save to sharedPref
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_AUTO_WEATHER, autoWeather);
        editor.commit();
    }

    public boolean isAutoDate() {
        return autoDate;
    }

    public void setAutoDate(boolean autoDate) {
        this.autoDate = autoDate;
        // save to sharedPref
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(PREF_AUTO_DATE, autoDate);
        editor.commit();
    }

    public int getLanguage() {
        // This reads the preference on each call and overwrites the field, so a value from
        // setLanguage lasts only until the next call. A non-numeric string makes Integer.valueOf
        // throw NumberFormatException.
        language=Integer.valueOf(sharedPref.getString("pref_language", "0"));
        return language;
    }

    public String getGarderixUSBName() {
        // This is read fresh on each call; an empty string means no entry was stored.
        garderixUSBName=sharedPref.getString("pref_usb_select", "");
        return garderixUSBName;
    }

    public void setLanguage(int language) {
        this.language = language;
    }

    public int getSelectedMeasurementProfileId() {
        return selectedMeasurementProfileId;
    }

    public void setSelectedMeasurementProfileId(int selectedMeasurementProfileId) {
        this.selectedMeasurementProfileId = selectedMeasurementProfileId;

        // save to sharedPref
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(PREF_SELECTED_MEASUREMENT_PROFILE_ID, selectedMeasurementProfileId);
        editor.commit();
    }



    public String getDateInString() {
        return date;
    }

    /**
     * This changes only memory, with no format check and no save. getDate parses the string in
     * manual mode.
     */
    public void setDateInString(String sDate) {

        date=sDate;
    }


    public Date getDate() {
        Date tDate;
        Log.v(TAG,"getDate: "+date);

        // In auto mode the current time is returned and the stored string is ignored.
        if (isAutoDate()) {
            Log.v(TAG,"auto date");
            tDate = Calendar.getInstance().getTime();
        }
        else {
            Log.v(TAG, "manual date");
            // Manual mode parses with minute precision, so seconds are always zero. A string that
            // does not match the pattern yields null, and callers must handle that.
            SimpleDateFormat format = new SimpleDateFormat(
                    DATE_FORMAT, Locale.ENGLISH);
            try {
                tDate = format.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
                tDate=null;
            }

        }
        return tDate;
    }

    public void setDate(Date newDate)
    {
        // The fixed English locale keeps the stored text independent of the device locale, so
        // getDate can parse it back with the same pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat(
                DATE_FORMAT, Locale.ENGLISH);
        date=dateFormat.format(newDate);
        Log.v(TAG,"setDate: "+date);

        // save to sharedPref
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_MANUAL_DATE, date);
        editor.commit();

    }

    public boolean isDebugSimulateMeasurement() {
        // This reads the preference on every call, so a changed debug switch takes effect without
        // updateSettings.
        debugSimulateMeasurement = sharedPref.getBoolean("pref_debug_simulate_measurement", false);
        return debugSimulateMeasurement;
    }

}
