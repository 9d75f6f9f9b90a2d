/*
 * Holds one weather reading (temperature, humidity, a description and an icon code) filled through
 * plain setters and turned into display values. getWeatherIcon maps the icon code to a bundled
 * drawable and decodes it as a Bitmap, and getWeatherInfo joins the description with the
 * temperature formatted for a Locale.
 */
package de.garderix.terratestapp.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import de.garderix.terratestapp.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * This class represents the current weather
 */
public class WeatherInfo
{
    private static final String TAG = "WeatherInfo";

    /**
     * temperature
     */
    private double temperature;

    public double getTemperature() {
        return temperature;
    }

    public void setTemperature(double temperature) {
        this.temperature = temperature;
    }

    /**
     * humidity
     */
    private double humidity;

    public double getHumidity() {
        return humidity;
    }

    public void setHumidity(double humidity) {
        this.humidity = humidity;
    }

    /**
     * Current weather
     */
    private String weather;

    public String getWeather() {
        // Turns an unset description into an empty string, so callers that build text never see
        // "null".
        return weather != null ? weather : "";
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    /**
     * Current weather icon
     */
    private String weatherIcon;

    public void setWeatherIcon(String weatherIcon) {
        this.weatherIcon = weatherIcon;
    }

    /**
     * The substrings are checked in order and the first match wins, so a code holding both "01"
     * and "10" maps to weather_01d. A non-null code matching none of them also falls back to
     * weather_01d, and null is returned only when no icon code was set. Each call decodes a new
     * Bitmap.
     */
    public Bitmap getWeatherIcon(Context context) {
        Log.v(TAG, "getWeatherIcon");
        if (weatherIcon != null) {
            int id = R.drawable.weather_01d;
            if (weatherIcon.contains("01")) id = R.drawable.weather_01d;
            else if (weatherIcon.contains("02")) id = R.drawable.weather_02d;
            else if (weatherIcon.contains("03")) id = R.drawable.weather_03d;
            else if (weatherIcon.contains("04")) id = R.drawable.weather_04d;
            else if (weatherIcon.contains("05")) id = R.drawable.weather_05d;
            else if (weatherIcon.contains("06")) id = R.drawable.weather_06d;
            else if (weatherIcon.contains("07")) id = R.drawable.weather_07d;
            else if (weatherIcon.contains("08")) id = R.drawable.weather_08d;
            else if (weatherIcon.contains("09")) id = R.drawable.weather_09d;
            else if (weatherIcon.contains("10")) id = R.drawable.weather_10d;
            else if (weatherIcon.contains("11")) id = R.drawable.weather_11d;
            else if (weatherIcon.contains("13")) id = R.drawable.weather_13d;
            else if (weatherIcon.contains("50")) id = R.drawable.weather_50d;

            return BitmapFactory.decodeResource(context.getResources(), id);
        }
        return null;
    }

    public String getTemperatureInString(final Locale locale) {
        // A null locale falls back to English number formatting; for example 21.46 gives "21.5°C",
        // and the °C suffix is always appended without any conversion.
        Locale l = locale == null ? Locale.ENGLISH : locale;
        NumberFormat nf = NumberFormat.getInstance(l);
        nf.setMaximumFractionDigits(1);
        nf.setMinimumFractionDigits(1);
        return nf.format(getTemperature()) + "°C";
    }

    public String getWeatherInfo(final Locale locale) {
        // With no description set this starts from "", so the result begins with a space, for
        // example " 18.0°C".
        String info = getWeather();
        info += " " + getTemperatureInString(locale);
        return info;
    }

    @Override
    public String toString() {
        // Reads the fields directly, so an unset description appears here as "null" while
        // getWeather would return "".
        return "Weather: " + weather
                + "\nTemperature: " + temperature
                + "\nHumidity: " + humidity
                + "\nicon: " + weatherIcon + "\n\n";
    }
}
