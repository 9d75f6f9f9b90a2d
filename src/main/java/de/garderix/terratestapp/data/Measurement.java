/*
 * Holds one measurement's curve of 120 chart values plus a speed and mValue, on top of the
 * DeviceInfo fields. The raw curve is stored as set, and getScaledChartValues stretches it so its
 * highest point equals mValue for charting. The string getters format speed and mValue for display
 * in a given locale.
 */
package de.garderix.terratestapp.data;

import android.util.Log;

import java.text.NumberFormat;
import java.util.Locale;

public class Measurement extends DeviceInfo {

    /**
     * The fixed length of the curve; the array, the copy in setChartValues and the scaled output
     * all use it.
     */
    public static final int GRAPH_VALUES_NUM = 120;

    private static final String TAG = "Measurement";

    private final float[] chartValues = new float[GRAPH_VALUES_NUM];
    private double speed;
    private double mValue;

    public Measurement() {
        for (int i =0; i < GRAPH_VALUES_NUM; i++) {
            // Every entry starts at 48.0f until setChartValues overwrites it.
            chartValues[i] = 48.0f;
        }
    }

    /**
     * Copies the first 120 entries into the existing array; a shorter input throws
     * ArrayIndexOutOfBoundsException, and a longer one is cut off.
     */
    public void setChartValues(float[] values) {
        for (int i = 0; i < GRAPH_VALUES_NUM; i++) {
            chartValues[i] = values[i];
        }
    }

    /**
     * Returns the entry with its sign flipped, e.g. 12.0 gives -12.0.
     */
    public float getChartValues(int i) {
        return (-1)*chartValues[i];
    }

    /**
     * Returns the internal array itself, so changes made by the caller alter this measurement's
     * curve.
     */
    public float[] getChartValues() {
        return chartValues;
    }

    /**
     * Finds the largest entry, starting from 0, and multiplies every entry by mValue divided by
     * it, so the peak becomes mValue. E.g. a peak of 64 and mValue 32 give a scale of 0.5, turning
     * 64 into 32 and 12 into 6. A new array is returned and the stored curve is left unchanged.
     */
    public float[] getScaledChartValues() {
        float[] scaledValues = new float[GRAPH_VALUES_NUM];
        float highest = 0.0f;
        int len = chartValues.length;
        for (int i = 0; i < len; i++) {
            if (chartValues[i] > highest) highest = chartValues[i];
        }

        float scale = (float)(mValue) / highest;
        for (int i = 0; i < len; i++) {
            scaledValues[i] = chartValues[i] * scale;
        }

        return scaledValues;
    }

    /**
     * Overwrites all 120 entries with a fixed curve that starts at zero and stays zero from index
     * 68 to the end.
     */
    private void initDummyGraphValue() {
        chartValues[0] = 0.0f;
        chartValues[1] = 0.0f;
        chartValues[2] = 0.0f;
        chartValues[3] = 1.0f;
        chartValues[4] = 2.0f;
        chartValues[5] = 4.0f;
        chartValues[6] = 7.0f;
        chartValues[7] = 9.0f;
        chartValues[8] = 12.0f;
        chartValues[9] = 17.0f;
        chartValues[10] = 21.0f;
        chartValues[11] = 26.0f;
        chartValues[12] = 32.0f;
        chartValues[13] = 37.0f;
        chartValues[14] = 40.0f;
        chartValues[15] = 43.0f;
        chartValues[16] = 44.0f;
        chartValues[17] = 45.0f;
        chartValues[18] = 46.0f;
        chartValues[19] = 46.0f;
        chartValues[20] = 47.0f;
        chartValues[21] = 48.0f;
        chartValues[22] = 50.0f;
        chartValues[23] = 51.0f;
        chartValues[24] = 53.0f;
        chartValues[25] = 56.0f;
        chartValues[26] = 58.0f;
        chartValues[27] = 59.0f;
        chartValues[28] = 60.0f;
        chartValues[29] = 61.0f;
        chartValues[30] = 62.0f;
        chartValues[31] = 62.0f;
        chartValues[32] = 64.0f;
        chartValues[33] = 63.0f;
        chartValues[34] = 63.0f;
        chartValues[35] = 62.0f;
        chartValues[36] = 62.0f;
        chartValues[37] = 62.0f;
        chartValues[38] = 61.0f;
        chartValues[39] = 61.0f;
        chartValues[40] = 61.0f;
        chartValues[41] = 60.0f;
        chartValues[42] = 60.0f;
        chartValues[43] = 59.0f;
        chartValues[44] = 58.0f;
        chartValues[45] = 57.0f;
        chartValues[46] = 55.0f;
        chartValues[47] = 54.0f;
        chartValues[48] = 52.0f;
        chartValues[49] = 51.0f;
        chartValues[50] = 49.0f;
        chartValues[51] = 48.0f;
        chartValues[52] = 46.0f;
        chartValues[53] = 45.0f;
        chartValues[54] = 44.0f;
        chartValues[55] = 42.0f;
        chartValues[56] = 41.0f;
        chartValues[57] = 40.0f;
        chartValues[58] = 37.0f;
        chartValues[59] = 34.0f;
        chartValues[60] = 31.0f;
        chartValues[61] = 27.0f;
        chartValues[62] = 22.0f;
        chartValues[63] = 19.0f;
        chartValues[64] = 15.0f;
        chartValues[65] = 10.0f;
        chartValues[66] = 6.0f;
        chartValues[67] = 3.0f;
        chartValues[68] = 0.0f;
        chartValues[69] = 0.0f;
        chartValues[70] = 0.0f;

        for (int i =71; i < GRAPH_VALUES_NUM; i++)
            chartValues[i] = 0f;
    }

    public double getmValue() {
        return mValue;
    }

    /**
     * Formats mValue with exactly three decimals in the locale, e.g. 1.5 gives "1.500" in English.
     */
    public String getmValueInString(Locale locale) {

        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        numberFormat.setMaximumFractionDigits(3);
        numberFormat.setMinimumFractionDigits(3);
        String valueString = numberFormat.format(getmValue());

        return valueString;
    }

    public void setmValue(double mValue) {
        Log.v(TAG, "setmValue: " + mValue);
        this.mValue = mValue;
    }

    /**
     * Formats speed with exactly two decimals in the locale, e.g. 3 gives "3.00" in English.
     */
    public String getSpeedInString(Locale locale) {

        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        String valueString = numberFormat.format(getSpeed());

        return valueString;
    }

    public double getSpeed() {
        return speed;
    }

    public void setSpeed(double speed) {
        this.speed = speed;
    }

    @Override
    public String toString() {
        // Appends speed labelled Vmax and mValue labelled Smax after the DeviceInfo text.
        String strResult = super.toString() + "Vmax: " + speed + "\n"
                + "Smax: " + mValue + "\n";
        return strResult;
    }
}
