/*
 * Callback that receives the weather lookup result, or null on failure.
 */
package de.garderix.terratestapp.module;

import de.garderix.terratestapp.data.WeatherInfo;

public interface WeatherEngineInterface {
	public void getWeatherInfo(WeatherInfo weatherInfo);
}
