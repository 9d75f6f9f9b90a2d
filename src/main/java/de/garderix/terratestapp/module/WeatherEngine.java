/*
 * Fetches the current weather for a coordinate from a web service in the background and hands the
 * parsed WeatherInfo to a WeatherEngineInterface listener. getWeatherInfo builds the query
 * parameters and starts a WeatherRequestTask. The task appends them to the URL base taken from
 * shared preferences, posts the request, reads the body and parses it with JsonParserEngine.
 * onPostExecute then delivers the result on the UI thread, which is null when the request failed.
 */
package de.garderix.terratestapp.module;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import de.garderix.terratestapp.data.WeatherInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class WeatherEngine {
	private static final String TAG = "WeatherEngine";
	/**
	 * The base already ends with "&", so the parameters from getWeatherInfo append directly.
	 * units=metric makes the service report Celsius. It is the default of the setting
	 * pref_weather_service_url.
	 */
	private static final String webUrl = "https://api.openweathermap.org/data/2.5/weather?appid=YOUR_OPENWEATHERMAP_APP_ID&units=metric&";

	private static final String urlLat = "lat=";

	private static final String urlLon = "lon=";

	private WeatherEngineInterface weatherEngineInterface;

	/**
	 * Read at request time, so a changed URL setting applies to the next request.
	 */
	private SharedPreferences sharedPref;

	/**
	 * 
	 * @param weatherEngineInterface
	 */
	public WeatherEngine(WeatherEngineInterface weatherEngineInterface, Context context) {
		this.weatherEngineInterface = weatherEngineInterface;
		this.sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
	}

	/**
	 * pass the weather info to the listener
	 * 
	 * @param weatherInfo
	 */
	private void deliverWeatherInfo(WeatherInfo weatherInfo) {
		this.weatherEngineInterface.getWeatherInfo(weatherInfo);
	}

	/**
	 * get weather info from openweathermap.org
	 */
	public void getWeatherInfo(double latitude, double longitude, String language) {
		
		Log.v(TAG, "getWeatherInfo: " + latitude + "," + longitude + " - " + language);
		
		// Strips a region suffix from the locale: "de_DE" becomes "de", while "en" stays as it is.
		String[] languageParts = language.split("_");
		if (languageParts != null && languageParts.length > 1) {
			language = languageParts[0];
		}

		// Example: 52.5, 13.4, "de" gives "lat=52.5&lon=13.4&lang=de".
		String urlParams = "lat=" + Double.valueOf(latitude).toString() + "&lon="
				+ Double.valueOf(longitude).toString() + "&lang=" + language;    
		new WeatherRequestTask().execute(urlParams);
	}

	/**
	 * Inner Class for HTTP Request in a background thread with AsyncTask
	 * 
	 */
	private class WeatherRequestTask extends AsyncTask<String, Void, WeatherInfo> {

		/**
		 * do in background
		 */
		@Override
		protected WeatherInfo doInBackground(String... params) {
			if (params.length > 0) {
				Log.v(TAG, "object name: " + params[0]);
			}

			int BUFFER_SIZE = 1024;
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			HttpClient httpClient = new DefaultHttpClient();

			// The stored URL must end in a separator such as "&", because the parameters are
			// appended to it directly.
			String urlString = sharedPref.getString("pref_weather_service_url", webUrl);
			urlString += params[0];
			
			// the full url carries the app id, so only the parameters are logged
			Log.v(TAG, "open Url: " + params[0]);
			
			HttpPost httpPost = new HttpPost(urlString);
			HttpResponse httpResponse;
			try {
				httpResponse = httpClient.execute(httpPost);
				Log.v(TAG, "response: ");
				InputStream is = httpResponse.getEntity().getContent();

				if (is != null) {
					int length = 0;
					byte[] buffer = new byte[BUFFER_SIZE];

					// The body is copied in chunks of 1024 bytes until read returns no more data.
					while ((length = is.read(buffer)) > 0) {
						byteArrayOutputStream.write(buffer, 0, length);
					}
					Log.v(TAG, "content: " + byteArrayOutputStream.toString());
					is.close();
				}
			} catch (ClientProtocolException e) {
				// On failure the buffer is dropped, so the task returns null instead of parsing
				// partial content.
				byteArrayOutputStream = null;
			} catch (IOException e) {
				byteArrayOutputStream = null;
			}

			WeatherInfo weatherInfo = null;
			if (byteArrayOutputStream != null) {
				JsonParserEngine jsonParserEngine = new JsonParserEngine();
				
				weatherInfo = jsonParserEngine
						.parserWeatherInfo(byteArrayOutputStream.toString());

				Log.v(TAG, "weatherInfo: " + weatherInfo.toString());
			}
			return weatherInfo;
		}

		/**
		 * on post execute
		 */
		@Override
		protected void onPostExecute(WeatherInfo result) {
			Log.v(TAG, "onPostExecute " + result);
			// Runs on the UI thread; the listener is called even when the result is null.
			deliverWeatherInfo(result);

		}
	}
}
