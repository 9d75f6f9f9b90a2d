package de.garderix.terratestapp.module;

import android.bluetooth.BluetoothDevice;

import de.garderix.terratestapp.data.Calibration;
import de.garderix.terratestapp.data.Measurement;
import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.WeatherInfo;

/**
 * GarderixEngineInterface
 */
public interface GarderixEngineInterface {

	/**
	 * call this method to inform that a paired device is auto connected
	 * 
	 * @param bluetoothDevice
	 */
	public void autoBluetoothConnect(BluetoothDevice bluetoothDevice);

	/**
	 * call this method to inform that a bluetooth device connection is done
	 * 
	 * @param result
	 */
	public void bluetoothDeviceConnectionResult(int result);

	/**
	 * call this method to inform battery value
	 * 
	 * @param percent
	 */
	public void batteryValue(int percent);

	/**
	 * call this method to inform calibration value
	 * 
	 * @param calibration
	 */
	public void calibrationValue(Calibration calibration);

	/**
	 * measurement value
	 * 
	 * @param measurement
	 */
	public void measurementValue(Measurement measurement);

	/**
	 * measurement end and value
	 * 
	 * @param measurementData
	 */
	public void measurementDone(MeasurementData measurementData);

	/**
	 * measurement ready
	 */
	public void measurementReady();

	/**
	 * asynchronous saving of measurement data done
	 */
	public void saveMeasurementDataAsyncDone();

	/**
	 * weather info result
	 * 
	 * @param weatherInfo
	 */
	public void getWeatherInfo(WeatherInfo weatherInfo);
}
