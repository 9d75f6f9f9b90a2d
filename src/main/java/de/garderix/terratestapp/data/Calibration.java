/*
 * Holds a device's calibration date and its 10 kg and 15 kg calibration factors on top of the
 * DeviceInfo fields. The factor getters floor the stored values to three decimals, while toString
 * prints the raw stored values. The date is formatted on request as yyyy-MM-dd.
 */
package de.garderix.terratestapp.data;

import android.util.Log;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Calibration extends DeviceInfo {

    private static final String TAG = "Calibration";

    private double calibrationFactor10KG;
    private double calibrationFactor15KG;

    private Date calibrationDate;

    public Date getCalibrationDate() {
        return calibrationDate;
    }

    /**
     * Returns an empty string when no date is set; a null locale falls back to English, and a new
     * SimpleDateFormat is created on each call.
     */
    public String getCalibrationDateInString(Locale locale) {
        String outPattern = "yyyy-MM-dd";
        String calibrationDateString = "";
        if (calibrationDate != null) {
            if (locale == null) {
                locale = Locale.ENGLISH;
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(outPattern, locale);
            calibrationDateString = dateFormat.format(calibrationDate);
            Log.v(TAG, "getCalibrationDateInString: " + calibrationDateString);
        }
        return calibrationDateString;
    }

    public void setCalibrationDate(Date calibrationDate) {
        this.calibrationDate = calibrationDate;
    }

    public double getCalibrationFactor10KG() {
        // BigDecimal.valueOf takes the double's decimal value and ROUND_FLOOR rounds down to 3
        // decimals, so 1.23456 gives 1.234, -1.2345 gives -1.235, and 1.015 gives 1.015.
        BigDecimal bDfactor = BigDecimal.valueOf(calibrationFactor10KG);
        bDfactor = bDfactor.setScale(3, BigDecimal.ROUND_FLOOR);
        return bDfactor.doubleValue();
    }

    public void setCalibrationFactor10KG(double calibrationFactor10KG) {
        this.calibrationFactor10KG = calibrationFactor10KG;
    }

    /**
     * Applies the same floor to three decimals as the 10 kg getter, e.g. 2.9999 gives 2.999.
     */
    public double getCalibrationFactor15KG() {
        BigDecimal bDfactor = BigDecimal.valueOf(calibrationFactor15KG);
        bDfactor = bDfactor.setScale(3, BigDecimal.ROUND_FLOOR);
        return bDfactor.doubleValue();
    }

    public void setCalibrationFactor15KG(double calibrationFactor15KG) {
        this.calibrationFactor15KG = calibrationFactor15KG;
    }

    @Override
    public String toString() {
        // Uses the raw fields, so unlike the getters the factors here can show more than three
        // decimals.
        String strResult = super.toString() + "CalibrationDate: " + calibrationDate + " CalibrationFactor10: " + calibrationFactor10KG + " CalibrationFactor15: " + calibrationFactor15KG;
        return strResult;
    }
}
