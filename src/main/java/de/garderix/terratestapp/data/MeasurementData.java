/*
 * Holds one soil-compaction test made of three drop measurements (Measurement objects) together
 * with its location, photo reference, device, head type, calibration and date data. It also turns
 * that data into display strings, PDF and UTM coordinate text, averaged result values, and a
 * fixed-size binary protocol. Setters fill the object, the getters derive values from it, and
 * createMeasurementDataProtocol packs it into bytes. Most derived values require the measurement
 * list to hold exactly measurementCount entries; otherwise they log an error and return 0. Head
 * type must be set before calibration info, because the stored factor and several labels depend on
 * it.
 */
package de.garderix.terratestapp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.util.Log;

import de.garderix.terratestapp.module.GarderixDefinition;
import de.garderix.terratestapp.module.GarderixEngine;
import de.garderix.terratestapp.module.SettingsEngine;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Plain mutable holder with no synchronization; the shared state is the measurement list, the date
 * fields and headType, which most derived values read.
 */
public class MeasurementData {

    private static final String TAG = "MeasurementData";

    /**
     * The averages, the maximum and the EVD result return 0 unless the list holds exactly this
     * many entries. addMeasurement refuses to grow the list past it, and the binary protocol has
     * room for exactly three graph blocks.
     */
    public static final int measurementCount = 3;                 //Anzahl der Messungen

    private int id;                                         //MeasurementId
    private int userProfileId;
    private double gpsLatitude;                                      //Ort
    private double gpsLongitude;                                      //Ort

    private Bitmap photo;                                   //Momentbild
    private String photoName;                               //Momentbild filename

    private String deviceId;
    private String weather;                                 //Wetteranfang

    private Date date;                                      //Messtart
    private Date calibrationDate;                           //Kalibrierdatum
    private String notice;                                  //Hinweis
    private String softwareVersion;
    private String resultMessage;
    /**
     * Compared with the SettingsEngine head-type constants. It decides the stored calibration
     * factor, the doubling of the EVD result, the product and label strings, and byte 14 of the
     * protocol.
     */
    private int headType;                                   //10kg/15kg
    private ArrayList<Measurement> measurements;             //Messung

    /**
     * Only setCalibrationFactor assigns it: 2.0 for the 15 kg head, 1.0 for the 10 kg head. It
     * stays 0 until then, and getEvdResult only logs it.
     */
    private double calibrationFactor;

    private MeasurementProfile measurementProfile;          //Zugehoeriges Messprofil

    private boolean selected;

    /**
     * Konstruktor
     * Startet mit einer leeren Messungsliste
     */
    public MeasurementData() {
        // Starting with an empty list means addMeasurement and the size checks work before any
        // setter is called.
        setMeasurements(new ArrayList<Measurement>());
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserProfileId() {
        return userProfileId;
    }

    public void setUserProfileId(int userProfileId) {
        this.userProfileId = userProfileId;
    }

    public double getGpsLatitude() {
        return gpsLatitude;
    }

    /**
     * Six fixed fraction digits with the locale's decimal sign: 48.1375 becomes "48.137500" in
     * English and "48,137500" in German. A null locale falls back to English.
     */
    public String getGpsLatitudeInString(Locale locale) {
        if (locale == null) {
            locale = Locale.ENGLISH;
        }
        NumberFormat numberFormat = NumberFormat.getInstance(locale);

        // Stays null only if NumberFormat.getInstance returns null.
        String result = null;
        if (numberFormat != null) {

            numberFormat.setMaximumFractionDigits(6);
            numberFormat.setMinimumFractionDigits(6);
            result = numberFormat.format(getGpsLatitude());
        }
        return result;
    }

    /**
     * Degrees and decimal minutes for the PDF report. For 48.1375 the degrees are 48 and the
     * fraction 0.1375 × 60 = 8.25 minutes, padded to two integer and four fraction digits, giving
     * "48°08.2500N".
     */
    public String getGpsLatitudeInPDFString(Locale locale) {
        if (locale == null) {
            locale = Locale.ENGLISH;
        }
        String result = null;
        String pattern = "%02d";
        NumberFormat numberFormat = NumberFormat.getInstance(locale);

        if (numberFormat != null) {
            double value = getGpsLatitude();
            // The cast drops the fraction toward zero, so 48.9 gives 48 and -48.9 gives -48.
            int val = (int) value;
            double f = value - val;

            numberFormat.setMaximumFractionDigits(4);
            numberFormat.setMinimumFractionDigits(4);
            numberFormat.setMaximumIntegerDigits(2);
            numberFormat.setMinimumIntegerDigits(2);

            // degrees, then minutes
            result = String.format(locale, pattern, val) + "\u00B0" + numberFormat.format(f * 60);

            // The hemisphere letter is chosen from the truncated degree value.
            if (val >= 0) {
                result += "N";
            } else {
                result += "S";
            }
        }
        return result;
    }

    public String getGpsLongitudeInString(Locale locale) {
        if (locale == null) {
            locale = Locale.ENGLISH;
        }
        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        String result = null;
        if (numberFormat != null) {

            numberFormat.setMaximumFractionDigits(6);
            numberFormat.setMinimumFractionDigits(6);

            result = numberFormat.format(getGpsLongitude());
        }
        return result;
    }

    /**
     * Same layout as the latitude variant with E or W. "%02d" is only a minimum width, so 11.575
     * gives "11°34.5000E" and 120.5 gives "120°30.0000E".
     */
    public String getGpsLongitudeInPDFString(Locale locale) {
        if (locale == null) {
            locale = Locale.ENGLISH;
        }
        String pattern = "%02d";
        String result = null;
        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        if (numberFormat != null) {
            double value = getGpsLongitude();
            int val = (int) value;
            double f = value - val;

            numberFormat.setMaximumFractionDigits(4);
            numberFormat.setMinimumFractionDigits(4);
            numberFormat.setMaximumIntegerDigits(2);
            numberFormat.setMinimumIntegerDigits(2);

            // degrees, then minutes
            result = String.format(locale, pattern, val) + "\u00B0" + numberFormat.format(f * 60);
            if (val >= 0) {
                result += "E";
            } else {
                result += "W";
            }
        }
        return result;
    }

    // to print in String
    public String getGpsLatLngInPDFString(Locale locale) {

        // Both coordinates are joined by ";". Without a valid fix the text is "N/A".
        if (isGpsValid()) {
            return getGpsLatitudeInPDFString(locale) + ";" + getGpsLongitudeInPDFString(locale);
        } else {
            return "N/A";
        }

    }

    /**
     * Fixed-width form for the protocol: two-digit degrees, minutes with four decimals, and no
     * degree sign. The absolute value is used and the sign becomes the letter. 48.1375 gives
     * "4808.2500N" and -33.5 gives "3330.0000S", both 10 characters, matching the 10 bytes
     * reserved for latitude.
     */
    public String getGpsLatitudeInTTD() {
        double value = getGpsLatitude();
        int val = (int) Math.abs(value);
        double f = Math.abs(value) - val;
        String pattern = "%02d";
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        numberFormat.setMaximumFractionDigits(4);
        numberFormat.setMinimumFractionDigits(4);
        numberFormat.setMaximumIntegerDigits(2);
        numberFormat.setMinimumIntegerDigits(2);
        String result = String.format(Locale.ENGLISH, pattern, val) + numberFormat.format(f * 60);
        if (value >= 0) {
            result += "N";
        } else {
            result += "S";
        }
        return result;
    }

    /**
     * Like the latitude form but with three-digit degrees, so 11.575 gives "01134.5000E", 11
     * characters, matching the 11 bytes reserved for longitude.
     */
    public String getGpsLongitudeInTTD() {
        double value = getGpsLongitude();
        int val = (int) Math.abs(value);
        double f = Math.abs(value) - val;
        String pattern = "%03d";
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.ENGLISH);
        numberFormat.setMaximumFractionDigits(4);
        numberFormat.setMinimumFractionDigits(4);
        numberFormat.setMaximumIntegerDigits(2);
        numberFormat.setMinimumIntegerDigits(2);
        String result = String.format(Locale.ENGLISH, pattern, val) + numberFormat.format(f * 60);
        if (value >= 0) {
            result += "E";
        } else {
            result += "W";
        }
        return result;
    }

    public void setGpsLatitude(double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public double getGpsLongitude() {
        return gpsLongitude;
    }

    public void setGpsLongitude(double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }


    /**
     * A coordinate of exactly 0 on either axis counts as no position. Both must be non-zero for
     * PDF, UTM and protocol output to use the coordinates.
     */
    public boolean isGpsValid() {
        return getGpsLatitude() != 0 && getGpsLongitude() != 0;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public void setPhotoName(String name) {
        Log.v(TAG, "setPhotoName: " + name);
        photoName = name;
    }

    public String getPhotoName() {
        // Returns "" instead of null, so the string concatenations in logging and toString never
        // print "null".
        return photoName != null ? photoName : "";
    }

    public String getPhotoBase64(Context context) {
        Log.d(TAG, "getPhotoBase64 " + getPhotoName());
        // Loads the bitmap again from storage by the stored file name through GarderixEngine; the
        // in-memory photo field is not used here.
        Bitmap b = GarderixEngine.getMeasurementDataBitmap(context, getPhotoName());

        return GarderixEngine.convertBitmapToBase64(b);
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public String getDeviceId() {
        return deviceId != null ? deviceId : "";
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public int getHeadType() {
        return headType;
    }

    public void setHeadType(int headType) {
        this.headType = headType;
    }

    public String getWeather() {
        return weather != null ? weather : "";
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    /**
     * Six plain (non-BCD) bytes: year modulo 100, month 1–12, day, hour 0–23, minute and second.
     * toPackedDateTime reads them in this order.
     */
    public byte[] getDateInTTD() {
        Log.v(TAG, "getDateInTTD");
        byte[] bytes = new byte[6];
        for (int i = 0; i < 6; i++) bytes[i] = 0;

        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, hence the +1 on the month.
        if (date != null) {
            Log.v(TAG, "date valid");
            c.setTime(date);
            int year = c.get(Calendar.YEAR) % 100;
            Log.v(TAG, "year : " + year);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);

            bytes[0] = (byte) year;
            bytes[1] = (byte) month;
            bytes[2] = (byte) day;
            bytes[3] = (byte) hour;
            bytes[4] = (byte) minute;
            bytes[5] = (byte) second;
        } else {
            Log.e(TAG, "date invalid");
            // Without a measurement date the current device time is used, so the packed time and
            // the file name derived from it change with every call.
            c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR) % 100;
            Log.v(TAG, "year : " + year);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);

            bytes[0] = (byte) year;
            bytes[1] = (byte) month;
            bytes[2] = (byte) day;
            bytes[3] = (byte) hour;
            bytes[4] = (byte) minute;
            bytes[5] = (byte) second;
        }

        return bytes;
    }

    public String getDateInString(Locale locale) {
        Log.v(TAG, "getDateInString");

        if (date != null) {
            SimpleDateFormat sdf;
            if (locale == null) {
                locale = Locale.ENGLISH;
            }
            // A fixed ISO-like pattern, the same one setDateInString parses first, so output from
            // this method can be read back.
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
            String result = sdf.format(date);

            Log.v(TAG, "getDateInString: " + result);

            return result;
        }
        return "";
    }


    public String getDateDateInString(Context context) {
        Log.v(TAG, "getDateDateInString");

        if (date != null) {
            // Uses the device's user-chosen date format, so the text differs between devices and
            // cannot be parsed back with setDateInString.
            java.text.DateFormat dateFormat = DateFormat.getDateFormat(context);
            String result = dateFormat.format(date);
            Log.v(TAG, "getDateDateInString: " + result);

            return result;
        }
        return "";
    }

    public String getDateTimeInString(Context context) {
        Log.v(TAG, "getDateTimeInString");

        if (date != null) {
            SimpleDateFormat sdf;
            // Time only, 24-hour clock, with the locale taken from the context's resource
            // configuration.
            sdf = new SimpleDateFormat("HH:mm:ss", context.getResources().getConfiguration().locale);
            String result = sdf.format(date);

            Log.v(TAG, "getDateTimeInString: " + result);
            return result;
        }
        return "";
    }

    public Date getDate() {
        return date;
    }

    public String getDateMilliString() {
        // Requires a non-null date; the value is milliseconds since the epoch in decimal.
        return Long.toString(date.getTime());
    }

    public void setDateInString(String str) {
        Log.v(TAG, "setDateInString: " + str);
        // Accepts "yyyy-MM-dd HH:mm:ss" first and "yyyy-MM-dd HH:mm" second. If both parses fail,
        // date ends up null.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

        try {
            date = sdf.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
            date = null;
        }
        // After a failed parse date is null, and the fallback without seconds runs.
        if (date == null) {// fallback for a format without seconds
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);

            try {
                date = sdf.parse(str);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        Log.v(TAG, "setDate: " + getDateInString(null));
    }

    public void setDate(Date date) {
        Log.v(TAG, "setDate");
        this.date = date;
    }

    public Date getCalibrationDate() {
        return calibrationDate;
    }

    public String getCalibrationDateTimeInString(Locale locale) {
        Log.v(TAG, "getCalibrationDateTimeInString");
        SimpleDateFormat sdf;
        if (calibrationDate != null) {
            if (locale == null) {
                locale = Locale.ENGLISH;
            }
            // Despite the method name, only the calendar date is printed (for example
            // "2023-05-17"), matching the format setCalibrationDateInString parses.
            sdf = new SimpleDateFormat("yyyy-MM-dd", locale);
            String result = sdf.format(calibrationDate);

            Log.v(TAG, "getCalibrationDateTimeInString: " + result);

            return result;
        } else {
            Log.e(TAG, "calibrationDate invalid");
            return "";
        }
    }

    public void setCalibrationDateInString(String str) {
        Log.v(TAG, "setCalibrationDateInString: " + str);
        // A null or empty string, or one that fails to parse, leaves the previous calibration date
        // unchanged instead of clearing it.
        if (str != null && str.length() > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);

            try {
                calibrationDate = sdf.parse(str);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        Log.v(TAG, "setCalibrationDateInString: " + getCalibrationDateTimeInString(null));
    }


    public void setCalibrationDate(Date calibrationDate) {
        this.calibrationDate = calibrationDate;
    }

    public ArrayList<Measurement> getMeasurements() {
        return measurements;
    }

    public void setMeasurements(ArrayList<Measurement> measurements) {
        this.measurements = measurements;
    }

    /**
     * An existing list is cleared in place, so a caller still holding the list from
     * getMeasurements sees it emptied.
     */
    public void initMeasurements() {
        if (measurements == null) {
            setMeasurements(new ArrayList<Measurement>());
        } else {
            measurements.clear();
        }
    }

    public void addMeasurement(Measurement m) {
        if (measurements == null) {
            setMeasurements(new ArrayList<Measurement>());
        }
        if (measurements != null) {
            // At most measurementCount entries are kept; later ones are dropped with only an error
            // log, so the first three added win.
            if (measurements.size() < measurementCount)
                measurements.add(m);
            else {
                Log.e(TAG, "max measurementCount overrided " + measurementCount);
            }
        }
    }

    public MeasurementProfile getMeasurementProfile() {
        return measurementProfile;
    }

    public void setMeasurementProfile(MeasurementProfile measurementProfile) {
        this.measurementProfile = measurementProfile;
    }

    /**
     * @return the calibrationFactor
     */
    public double getCalibrationFactor() {
        return calibrationFactor;
    }

    /**
     * The given factor is only logged; the stored factor depends on the head type.
     */
    public void setCalibrationFactor(double fct) {
        Log.v(TAG, "setCalibrationFactor " + fct);

        // The stored factor is 2.0 for a 15 kg head and 1.0 for a 10 kg head. Any other head type,
        // such as HEAD_TYPE_15KG_DG, keeps the previous value, so head type must be set first.
        if (getHeadType() == SettingsEngine.HEAD_TYPE_15KG) {
            this.calibrationFactor = 2.0f;
        } else if (getHeadType() == SettingsEngine.HEAD_TYPE_10KG) {
            this.calibrationFactor = 1.0f;
        }
    }

    /**
     * Packs the six date fields into one number, from the highest bits down: year + 20, then month
     * (4 bits), day (5), hour (5), minute (6), and seconds halved (5 bits, even-second
     * resolution). The bytes are the plain values of getDateInTTD.
     */
    private long toPackedDateTime(byte[] time) {
        // Worked example for 2023-05-17 14:30:46, whose bytes are {23,5,17,14,30,46}: 43, then
        // 688+5=693, 22176+17=22193, 710176+14=710190, 45452160+30=45452190, and 1454470080+23 =
        // 1454470103, which is 0x56B173D7.
        long res = time[0] + 20;
        res <<= 4;
        res += time[1];
        res <<= 5;
        res += time[2];
        res <<= 5;
        res += time[3];
        res <<= 6;
        res += time[4];
        res <<= 5;
        // The integer division drops odd seconds, so 46 and 47 both store 23.
        res += time[5] / 2;
        return res;
    }

    public double getMaxDepressionValue() {
        Log.v(TAG, "getMaxDepressionValue");
        double result = 0.0f;

        // With a list that is not exactly three long, the result is 0 rather than a partial
        // maximum.
        if (measurements == null || measurements.size() != measurementCount) {
            Log.e(TAG, "measurement data invalid");
            return 0.0f;
        }

        // Seeding with the first value means all-negative inputs still give the true maximum
        // instead of 0.
        result = measurements.get(0).getmValue();
        for (int i = 1; i < measurementCount; ++i) {
            Measurement m = measurements.get(i);
            if (result < m.getmValue()) {
                result = m.getmValue();
            }
        }
        return result;
    }

    public double getAverageDepressionValue() {
        Log.v(TAG, "getAverageDepressionValue");

        //Eindring-Werte mitteln
        double result = 0.0f;

        // Same guard as the maximum, so an incomplete test averages to 0.
        if (measurements == null || measurements.size() != measurementCount) {
            Log.e(TAG, "measurement data invalid");
            return 0.0f;
        }

        for (int i = 0; i < measurementCount; ++i) {
            Measurement m = measurements.get(i);
            result += m.getmValue();
        }
        result = result / measurementCount;

        // Rounds half up to three decimals. For 0.501, 0.502 and 0.502, the sum 1.505 / 3 =
        // 0.50166…, ×1000 = 501.67, rounded to 502, gives 0.502.
        result =
                (double) (Math.round(result * 1000)) / 1000; // 3 position behind floating point

        return result;
    }

    public String getAverageDepressionValueInString(Locale locale) {
        // The locale is passed straight to NumberFormat, with no English fallback as the GPS
        // formatters have.
        NumberFormat numberFormat = NumberFormat.getInstance(locale);

        numberFormat.setMaximumFractionDigits(3);
        numberFormat.setMinimumFractionDigits(3);
        return numberFormat.format(getAverageDepressionValue());
    }

    public String getSVValueInString(Locale locale) {
        NumberFormat numberFormat = NumberFormat.getInstance(locale);

        numberFormat.setMaximumFractionDigits(3);
        numberFormat.setMinimumFractionDigits(3);
        return numberFormat.format(getSVValue());
    }

    public double getSVValue() {
        // Average depression divided by average speed, times 1000. For example 0.502 / 0.25 × 1000
        // = 2008. It is not rounded here; the string form shows three decimals.
        return getAverageDepressionValue() / getAverageSpeedValue() * 1000;
    }

    public String getAverageSpeedValueInString(Locale locale) {
        NumberFormat numberFormat = NumberFormat.getInstance(locale);

        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        return numberFormat.format(getAverageSpeedValue());
    }

    public double getAverageSpeedValue() {
        Log.v(TAG, "getAverageSpeedValue");

        //Geschwindigkeiten mitteln
        double result = 0.0f;

        if (measurements == null || measurements.size() != measurementCount) {
            Log.e(TAG, "measurement data invalid");
            return 0.0f;
        }

        // Same shape as the depression average: the mean of the three speeds, rounded to three
        // decimals, and 0 for an incomplete list.
        for (int i = 0; i < measurementCount; ++i) {
            Measurement m = measurements.get(i);
            result += m.getSpeed();
        }
        result = result / measurementCount;
        result = (double) (Math.round(result * 1000)) / 1000; // 3 position behind floating point

        return result;
    }

    public String getLFGorMFG(MeasurementData measurementData) {
        // Reads the head type of the passed object, not of this one; only the 15 kg head maps to
        // "MFG 2.0", and every other type maps to "LFG 1.0".
        if (measurementData.headType == SettingsEngine.HEAD_TYPE_15KG) {
            return "MFG 2.0";
        } else {
            return "LFG 1.0";
        }
    }

    public String getEvdResultInString(Locale locale) {
        NumberFormat numberFormat = NumberFormat.getInstance(locale);

        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(1);
        return numberFormat.format(getEvdResult());
    }

    public String getEvdResultToPrint(Locale locale) {
        NumberFormat numberFormat = NumberFormat.getInstance(locale);

        numberFormat.setMaximumFractionDigits(1);
        numberFormat.setMinimumFractionDigits(1);
        // The result is prefixed with "E  = " (two spaces) and one decimal, for example "E  =
        // 45.3".
        return "E  = " + numberFormat.format(getEvdResult());
    }

    public String getVDMString(MeasurementData measurementData) {
        // Like getLFGorMFG, this reads the argument's head type; "vd,M" is returned only for the
        // 15 kg head.
        if (measurementData.headType == SettingsEngine.HEAD_TYPE_15KG) {
            return "vd,M";
        } else {
            return "vd";
        }
    }

    public double getEvdResult() {
        Log.v(TAG, "getEvdResult");
        double result = 0f;
        // An incomplete list gives 0, which isEVDValid and the difference methods then treat like
        // any other result.
        if (measurements == null || measurements.size() != measurementCount) {
            Log.e(TAG, "measurements invalid");
            return 0.0f;
        }

        double sMax = getAverageDepressionValue();
        Log.v(TAG, "calibrationFactor: " + calibrationFactor);
        Log.v(TAG, "sMax: " + sMax);

        // The constant is divided by the rounded average depression: with factor F and an average
        // of 0.5 the result is 2F, doubled to 4F for the 15 kg head. calibrationFactor does not
        // enter the value.
        result = GarderixDefinition.MEASUREMENT_EVD_FACTOR / sMax;
        if (getHeadType() == SettingsEngine.HEAD_TYPE_15KG) {//MFG2.0
            Log.v(TAG, "head 15kg");
            result = result * 2;
        }

        return result;
    }

    /**
     * set calibration info to measurement data
     *
     * @param calibration
     */
    public void setCalibrationInfo(Calibration calibration) {
        Log.v(TAG, "setCalibrationInfo");

        if (calibration != null) {
            // Only the 10 kg head takes the 10 kg calibration value; every other head type,
            // including HEAD_TYPE_15KG_DG, is given the 15 kg one.
            if (getHeadType() == SettingsEngine.HEAD_TYPE_10KG) {
                setCalibrationFactor(calibration.getCalibrationFactor10KG());
            } else {
                setCalibrationFactor(calibration.getCalibrationFactor15KG());
            }

            // Device id and calibration date are copied whatever the head type; both later feed
            // bytes 2–13 and 15–17 of the protocol.
            setDeviceId(calibration.getDeviceId());
            setCalibrationDate(calibration.getCalibrationDate());
        } else {
            Log.e(TAG, "calibration invalid");
        }
    }


    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getSoftwareVersion() {
        return softwareVersion != null ? softwareVersion : "";
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.softwareVersion = softwareVersion;
    }

    public String getNotice() {
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public String getResultMessage() {
        return resultMessage;
    }

    public void setResultMessage(String resultMessage) {
        this.resultMessage = resultMessage;
    }

    public boolean isEVDValid() {
        // A profile EVD of 0 or below counts as having no reference value.
        return (measurementProfile != null && measurementProfile.getEvd() > 0);
    }

    public double getDifferenzEVD() {
        if (measurementProfile != null) {
            // Result minus the profile's reference EVD. Without a usable reference the raw result
            // is returned, so the caller cannot tell the two cases apart without isEVDValid.
            if (measurementProfile.getEvd() > 0) {
                return getEvdResult() - measurementProfile.getEvd();
            } else {
                Log.e(TAG, "measurementProfile evd invalid");
                return getEvdResult();
            }
        } else {
            Log.e(TAG, "measurementProfile invalid");
            return getEvdResult();
        }
    }

    public String getDifferenzEVDInString(Locale locale) {
        Log.v(TAG, "getDifferenzEVDInString");
        if (measurementProfile != null) {
            // Unlike getDifferenzEVD, the string form returns "N/A" when there is no usable
            // reference, and one decimal otherwise.
            if (measurementProfile.getEvd() > 0) {
                double result = getEvdResult() - measurementProfile.getEvd();

                NumberFormat numberFormat = NumberFormat.getInstance(locale);
                numberFormat.setMaximumFractionDigits(1);
                numberFormat.setMinimumFractionDigits(1);
                return numberFormat.format(result);
            } else {
                Log.e(TAG, "measurementProfile evd invalid");
                return "N/A";
            }
        } else {
            Log.e(TAG, "measurementProfile invalid");
            return "N/A";
        }
    }

    public String getUTMInString() {
        // All three UTM methods delegate to a new CoordinateConversion each call and return "N/A"
        // under the same rule as isGpsValid.
        if (isGpsValid()) {
            CoordinateConversion instance = new CoordinateConversion();
            String utmCoord = instance.latLon2UTM(getGpsLatitude(), getGpsLongitude());

            return utmCoord;
        } else {
            return "N/A";
        }
    }

    public String getUTMNorthInString() {
        if (isGpsValid()) {
            CoordinateConversion instance = new CoordinateConversion();
            // Double.toString prints the full value, possibly in exponent form, with no rounding
            // or locale formatting.
            return Double.valueOf(instance.getUTMNorthingFromLatLong(getGpsLatitude(), getGpsLongitude())).toString();
        } else {
            return "N/A";
        }
    }

    public String getUTMEastingInString() {
        if (isGpsValid()) {
            CoordinateConversion instance = new CoordinateConversion();
            Double d = instance.getUTMEastingFromLatLong(getGpsLatitude(), getGpsLongitude());
            return d.toString();
        } else {
            return "N/A";
        }
    }

    /**
     * Writes the decimal digits of a value up to 255 as hex digits (BCD style).
     */
    private int convertDecToHex(int value) {
        // Writes the decimal digits as hex nibbles: 23 becomes 0x23 = 35 and 12 becomes 0x12 = 18.
        // The callers pass values of at most 99, so the result fits in one byte.
        if (value <= 255) {
            int h1 = value / 100;
            int h2_h3 = value % 100;
            int h2 = h2_h3 / 10;
            int h3 = h2_h3 % 10;

            int sum = h1 * 16 * 16 + h2 * 16 + h3;
            Log.v(TAG, "convertDecToHex: value: " + value + " to" + h1 + " " + h2 + " " + h3 + " sum:" + sum);
            return sum;
        }

        // Values above 255 are returned unchanged, not encoded.
        return value;
    }

    /**
     * Builds one 124-byte graph block. Bytes 0–119 hold the first 120 scaled chart values times
     * the factor. Bytes 120–121 hold speed × 10 and bytes 122–123 hold mValue × 1000, both
     * rounded to the nearest whole number: a speed of 0.36 gives 4, and an mValue of 1.009 gives 1009. The chart must have
     * at least 120 values.
     */
    private byte[] createMeasurementGraphBinaryData(Measurement m, float factor) {
        Log.v(TAG, "createMeasurementGraphBinaryData");
        // The 124-byte size matches the gaps the protocol leaves for each of the three blocks.
        byte bdata[] = new byte[124];

        float[] values = m.getScaledChartValues();

        for (int i = 0; i < 120; ++i) {
            // The cast keeps the low 8 bits of the truncated product; the factor chosen in
            // createMeasurementDataProtocol keeps the products within 0–255.
            bdata[i] = (byte) (values[i] * factor);
        }
        // speed x 10, 2 bytes
        double sValue = m.getSpeed();
        Log.v(TAG, "sValue: " + sValue);
        sValue *= 10;
        Log.v(TAG, "big " + (int) sValue);
        // convertInteger2Bytes yields two bytes, so values beyond 16 bits cannot be represented in
        // these fields.
        byte[] temp = GarderixEngine.convertInteger2Bytes(Math.round(sValue));
        bdata[120] = temp[0];
        bdata[121] = temp[1];


        // mValue x 1000, 2 bytes
        double mValue = m.getmValue();
        Log.v(TAG, "mValue: " + mValue);
        long big = Math.round(mValue * 1000.0);
        Log.v(TAG, "big " + big);

        temp = GarderixEngine.convertInteger2Bytes(big);

        Log.v(TAG, "value: " + (int) temp[0] + " " + (int) temp[1]);
        bdata[122] = temp[0];
        bdata[123] = temp[1];


        // Decodes the two bytes back only for the log line; the result is not used otherwise.
        int test = GarderixEngine.convert2BytesToInteger(temp[0], temp[1]);
        Log.v(TAG, "test return: " + test);

        return bdata;
    }

    public String generateTTDFileName() {
        // The name is the packed measurement time in upper-case hex with no extension, for example
        // "56B173D7" for 2023-05-17 14:30:46. Without a date it uses the current time.
        long t = toPackedDateTime(getDateInTTD());
        String strStartTime = String.format(Locale.ENGLISH, "%X", t);
        return strStartTime;
    }

    /**
     * Builds the 512 byte measurement protocol.
     */
    public byte[] createMeasurementDataProtocol() {
        Log.v(TAG, "createMeasurementDataProtocol");

        // All fields not written below stay 0. The buffer must be at least 508 bytes, since the
        // third graph block ends at byte 507.
        byte[] byteMessage = new byte[GarderixDefinition.TTD_FILE_BUFFER_LEN];
        for (int i = 0; i < GarderixDefinition.TTD_FILE_BUFFER_LEN; i++) {
            byteMessage[i] = 0;
        }

        //Software version
        Log.d(TAG, "softwareVersion " + softwareVersion);

        int sv = 0;
        try {
            // "2.15" gives 2 × 100 + 15 = 215 and "1.3.2" gives 103. A version without a dot, or
            // with non-numeric parts, gives 0.
            String[] s = softwareVersion.split("\\.");
            Log.d(TAG, "s " + s.length);
            if (s != null && s.length > 1) {
                Log.d(TAG, "s0: " + s[0]);
                Log.d(TAG, "s1: " + s[1]);
                int first = Integer.parseInt(s[0]);

                int second = Integer.parseInt(s[1]);
                sv = first * 100 + second;
            }
        } catch (NumberFormatException e) {
            Log.e(TAG, "softwareversion invalid convert to int: " + softwareVersion);
            sv = 0;
        }

        Log.d(TAG, "sv: " + sv);
        byte[] swTemp = GarderixEngine.convertInteger2Bytes(sv);
        byteMessage[0] = swTemp[0];
        byteMessage[1] = swTemp[1];

        // Device ID			    length=12
        Log.v(TAG, "device Id: " + getDeviceId());
        // Characters are cast straight to bytes from byte 2 onward. A 12-character id fills bytes
        // 2–13, and a shorter one leaves the rest 0.
        for (int i = 0; i < getDeviceId().length(); i++) {
            byteMessage[2 + i] = (byte) getDeviceId().toCharArray()[i];
        }

        // head type
        if (getHeadType() == SettingsEngine.HEAD_TYPE_10KG) // STD
        {
            // 0x0A is used for the 10 kg head and 0x14 for both 15 kg variants; any other head
            // type leaves byte 14 at 0.
            byteMessage[14] = (byte) 0x0A;
        } else if (getHeadType() == SettingsEngine.HEAD_TYPE_15KG) {
            byteMessage[14] = (byte) 0x14;
        } else if (getHeadType() == SettingsEngine.HEAD_TYPE_15KG_DG) {
            byteMessage[14] = (byte) 0x14;
        }

        // Calibration date	        length=3
        Log.v(TAG, "calibrationDate: " + getCalibrationDateTimeInString(null));
        Date calibrationDate = getCalibrationDate();
        if (calibrationDate != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(calibrationDate);
            int year = c.get(Calendar.YEAR) % 100;
            Log.v(TAG, "year : " + year);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);

            // BCD bytes: a calibration date of 2023-05-17 is stored as 0x23, 0x05, 0x17. Without a
            // date, bytes 15–17 stay 0.
            byteMessage[15] = (byte) convertDecToHex(year);
            byteMessage[16] = (byte) convertDecToHex(month);
            byteMessage[17] = (byte) convertDecToHex(day);
        } else {
            Log.e(TAG, "calibration date invalid");
        }

        // Notice		        length=1
        byte notice = (byte) 0x32;
        // Provisional value only; the chart-factor choice below always overwrites byte 18 with
        // 0x30 or 0x32.
        byteMessage[18] = notice;

        // Date and time		    length=7
        if (getDate() != null) {
            Log.v(TAG, "date valid");
            Calendar c = Calendar.getInstance();
            c.setTime(getDate());
            int year = c.get(Calendar.YEAR) % 100;
            Log.v(TAG, "year : " + year);
            int month = c.get(Calendar.MONTH) + 1;
            int day = c.get(Calendar.DAY_OF_MONTH);
            int hour = c.get(Calendar.HOUR_OF_DAY);
            int minute = c.get(Calendar.MINUTE);
            int second = c.get(Calendar.SECOND);
            int week = c.get(Calendar.DAY_OF_WEEK);

            // The measurement time is stored as BCD in the same way, so 14:30:46 becomes 0x14,
            // 0x30, 0x46.
            byteMessage[19] = (byte) convertDecToHex(year);
            byteMessage[20] = (byte) convertDecToHex(month);
            byteMessage[21] = (byte) convertDecToHex(day);
            byteMessage[22] = (byte) convertDecToHex(hour);
            byteMessage[23] = (byte) convertDecToHex(minute);
            byteMessage[24] = (byte) convertDecToHex(second);
            // Calendar counts Sunday as 1, so subtracting one stores Sunday as 0 through Saturday
            // as 6.
            byteMessage[25] = (byte) convertDecToHex(week - 1);   // weekday
        } else {
            Log.e(TAG, "date invalid");
        }


        // Location		            Length=21
        if (isGpsValid()) {
            // Latitude goes in bytes 26–35 and longitude in bytes 36–46; the TTD strings are
            // exactly 10 and 11 characters long.
            String latitude = getGpsLatitudeInTTD();
            Log.v(TAG, "latitude: " + latitude + " len: " + latitude.length());
            if (!latitude.equals("N/A")) {
                // ttd latitude 10 bytes
                for (int i = 0; i < 10; i++) {
                    if (i < latitude.length()) byteMessage[26 + i] = (byte) (latitude.charAt(i));
                }
            }
            String longitude = getGpsLongitudeInTTD();
            Log.v(TAG, "longitude: " + longitude + " len: " + longitude.length());

            if (!longitude.equals("N/A")) {
                // ttd longitude 11 bytes
                for (int i = 0; i < 11; i++) {
                    if (i < longitude.length()) byteMessage[36 + i] = (byte) (longitude.charAt(i));
                }
            }
        } else {
            // Without a valid fix, all 21 location bytes hold '-' instead of 0.
            for (int i = 0; i < 21; i++) {
                byte nd = (byte) '-';// no data
                byteMessage[26 + i] = nd;
            }
        }

        //get biggest measurement value
        float mmax = 0;
        for (int i = 0; i < measurementCount; i++) {
            Measurement measurement = this.measurements.get(i);
            if (measurement.getmValue() > mmax) {
                mmax = (float) measurement.getmValue();
            }
        }
        ArrayList<Measurement> mms = getMeasurements();

        //get biggest scaled chart value
        float[] scaledChartValues0 = mms.get(0).getScaledChartValues();
        float smax0 = -900;
        for (float v : scaledChartValues0) {
            if (v > smax0) smax0 = v;
        }
        float[] scaledChartValues1 = mms.get(1).getScaledChartValues();
        for (float v : scaledChartValues1) {
            if (v > smax0) smax0 = v;
        }
        float[] scaledChartValues2 = mms.get(2).getScaledChartValues();
        for (float v : scaledChartValues2) {
            if (v > smax0) smax0 = v;
        }

        // Factor 100 is used while the peak is at most 2.54, since 2.54 × 100 = 254 still fits in
        // 8 bits. Above that, factor 20 allows peaks up to 12.75 (× 20 = 255). Byte 18 records the
        // choice as 0x30 for 20 or 0x32 for 100.
        if (smax0 > 2.54) {//Factor 20
            mmax = 20;
            byteMessage[18] = (byte) 0x30;
        } else {//Factor 100
            mmax = 100;
            byteMessage[18] = (byte) 0x32;//2
        }

        // The blocks sit at offsets 47, 256 and 384, each 124 bytes long, so the first block ends
        // at byte 170.
        byte[] m1 = createMeasurementGraphBinaryData(mms.get(0), mmax);
        for (int i = 0; i < m1.length; i++) {
            byteMessage[47 + i] = m1[i];
        }

        byte[] m2 = createMeasurementGraphBinaryData(mms.get(1), mmax);
        for (int i = 0; i < m2.length; i++) {
            byteMessage[256 + i] = m2[i];
        }

        byte[] m3 = createMeasurementGraphBinaryData(mms.get(2), mmax);
        for (int i = 0; i < m3.length; i++) {
            byteMessage[384 + i] = m3[i];
        }

        byte header1 = (byte) 'T'; // Data type
        // The type marker sits at byte 171, just after the first graph block, so it must be
        // written after that block is copied.
        byteMessage[171] = header1;

        // Dumps only the header and first block, bytes 0–170, to the verbose log.
        for (int i = 0; i < 171; i++) {
            String s = String.format("%02X", byteMessage[i]);
            Log.v(TAG, Integer.toHexString(i) + ":\t" + s);
        }

        return byteMessage;
    }

    @Override
    public String toString() {
        // Reads measurements.size() directly, so it needs a non-null list, which the constructor
        // provides unless setMeasurements replaced it with null.
        String result = "MeasurementData toString: ";
        result += "id=" + getId();
        result += "\nSoftwareVersion=" + getSoftwareVersion();
        result += "\nGps=" + getGpsLatitude() + "," + getGpsLongitude();
        result += "\nPhoto=" + getPhotoName();
        result += "\nDeviceId=" + getDeviceId();
        result += "\nHeadType=" + getHeadType();
        result += "\nWeather=" + getWeather();
        result += "\nDate=" + getDateInString(null);
        result += "\nCalibrationFactor: " + getCalibrationFactor();

        for (int i = 0; i < measurements.size(); i++) {
            result += "\nMeasurement " + i + " M=" + measurements.get(i).getmValue() + "Speed=" + measurements.get(i).getSpeed();
        }

        result += "\nMeasurementProfile=" + getMeasurementProfile();

        // Shows the exact coordinate text written into the protocol, even when the fix is invalid.
        result += "\ngetGpsLatitudeInTTD= " + getGpsLatitudeInTTD();
        result += "\ngetGpsLongitudeInTTD= " + getGpsLongitudeInTTD();
        return result;
    }

}
