package de.garderix.terratestapp.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.util.Log;

import de.garderix.terratestapp.AbstractActivity;

/**
 * Scans for BLE devices and hands each one found to the activity's device chooser.
 */
public class BluetoothBLEScanner implements BluetoothScannerIntf {
	private static final String TAG = "BluetoothBLEScanner";

	private final AbstractActivity activity;
	private final BluetoothAdapter bluetoothAdapter;

	public BluetoothBLEScanner(AbstractActivity activity) {
		this.activity = activity;
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	private final ScanCallback scanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			Log.v(TAG, "onScanResult " + result.getDevice().getAddress());
			// the chooser's list adapter is touched, so on the UI thread
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.addDiscoveredBluetoothDevice(result.getDevice());
				}
			});
		}
	};

	@Override
	public boolean checkBluetoothOn() {
		return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
	}

	@Override
	public void startBluetoothScan() {
		Log.v(TAG, "startBluetoothScan");
		BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
		if (scanner != null) {
			scanner.startScan(scanCallback);
		}
	}

	@Override
	public void stopBluetoothScan() {
		Log.v(TAG, "stopBluetoothScan");
		BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();
		if (scanner != null) {
			scanner.stopScan(scanCallback);
		}
	}

	/**
	 * Starts the scan afresh; devices already listed are not added twice.
	 */
	@Override
	public void scanMoreDevices() {
		stopBluetoothScan();
		startBluetoothScan();
	}
}
