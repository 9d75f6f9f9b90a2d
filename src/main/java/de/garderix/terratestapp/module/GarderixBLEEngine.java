package de.garderix.terratestapp.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.UUID;

/**
 * GarderixBLEEngine: the device over Bluetooth Low Energy. Commands are written to the RX
 * characteristic of the serial service, replies come as notifications of the TX characteristic.
 * All GATT events are handled on the main thread.
 */
public class GarderixBLEEngine extends GarderixEngine {
	private static final String TAG = "GarderixBLEEngine";

	public static final UUID SERIAL_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID SERIAL_RX_CHARACTERISTIC_UUID = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID SERIAL_TX_CHARACTERISTIC_UUID = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
	public static final UUID CLIENT_CHARACTERISTIC_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private BluetoothGatt bluetoothGatt;
	private BluetoothGattCharacteristic rxCharacteristic;

	public GarderixBLEEngine(Context context, GarderixEngineInterface garderixEngineInterface,
			SettingsEngine settingsEngine, GarderixAppEngine garderixAppEngine) {
		super(context, garderixEngineInterface, settingsEngine, garderixAppEngine);

		// As the classic engine: connects at once to the device whose address connectBluetooth
		// saved last. A BLE device need not be paired, so it is taken by its address.
		String address = mSettingsEngine.getBluetoothDeviceAddress();
		if (mSettingsEngine.isAutoBluetoothConnect() && checkBluetooth()
				&& BluetoothAdapter.checkBluetoothAddress(address)) {
			Log.v(TAG, "bluetooth device stored, auto connect");
			BluetoothDevice btDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			garderixEngineInterface.autoBluetoothConnect(btDevice);
			connectBluetooth(btDevice);
		}
	}

	/**
	 * GATT links are made per connect, so there is nothing to start.
	 */
	@Override
	public void startBluetooth() {
		Log.v(TAG, "startBluetooth");
	}

	@Override
	public void stopBluetooth() {
		Log.v(TAG, "stopBluetooth");
		stopSendPing();
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
		}
	}

	@Override
	public boolean isBluetoothConnected() {
		return checkBluetooth() && measurementState != MEASUREMENT_STATE_DISCONNECTED;
	}

	@Override
	public void connectBluetooth(BluetoothDevice bluetoothDevice) {
		Log.v(TAG, "connectBluetooth " + bluetoothDevice.getAddress());
		mSettingsEngine.setBluetoothDeviceName(bluetoothDevice.getName());
		mSettingsEngine.setBluetoothDeviceAddress(bluetoothDevice.getAddress());

		// Set before connecting, so a disconnect before the link is ready counts as a failed
		// attempt (-1), not a dropped link.
		measurementState = MEASUREMENT_STATE_CONNECTING;
		bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
	}

	@Override
	public void disconnectBluetooth() {
		Log.v(TAG, "disconnectBluetooth");
		// Reset before disconnect so the resulting disconnect reports nothing.
		measurementState = MEASUREMENT_STATE_DISCONNECTED;
		if (bluetoothGatt != null) {
			bluetoothGatt.disconnect();
		}
	}

	@Override
	public boolean checkBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		return adapter != null && adapter.isEnabled();
	}

	private void write(String command) {
		if (bluetoothGatt == null || rxCharacteristic == null) {
			return;
		}
		rxCharacteristic.setValue(command.getBytes());
		bluetoothGatt.writeCharacteristic(rxCharacteristic);
	}

	@Override
	protected void sendRequest1() {
		Log.v(TAG, "sendRequest1");
		mRequest = M_REQUEST_1;
		write("1");
	}

	@Override
	protected void sendRequest2() {
		Log.v(TAG, "sendRequest2");
		mRequest = M_REQUEST_2;
		write("2");
	}

	@Override
	protected void sendKeepAlive() {
		Log.v(TAG, "sendKeepAlive, measurementState: " + measurementState);
		mRequest = M_REQUEST_W;
		write("W");
	}

	@Override
	protected void sendRequestK() {
		Log.v(TAG, "sendRequestK, measurementState: " + measurementState);
		if (measurementState == MEASUREMENT_STATE_IDLE) {
			write("k");
			mRequest = M_REQUEST_k;
		}
	}

	@Override
	protected void sendRequestT5() {
		Log.v(TAG, "sendRequestT5, measurementState: " + measurementState);
		mRequest = M_REQUEST_T5;
		write("T5");
	}

	@Override
	protected void sendRequestf() {
		Log.v(TAG, "sendRequestf, measurementState: " + measurementState);
		if (measurementState == MEASUREMENT_STATE_MEASURE) {
			write("f");
			mRequest = M_REQUEST_F;
		}
	}

	@Override
	protected void sendRequestF() {
		sendRequestf();
	}

	private void gattConnected(BluetoothGatt gatt) {
		Log.v(TAG, "gatt connected");
		gatt.discoverServices();
	}

	/**
	 * A disconnect during the attempt gives -1, a dropped link clears the device data and gives
	 * -2, as in the classic engine.
	 */
	private void gattDisconnected(BluetoothGatt gatt) {
		Log.v(TAG, "gatt disconnected");
		gatt.close();
		bluetoothGatt = null;
		rxCharacteristic = null;
		if (measurementState == MEASUREMENT_STATE_CONNECTING) {
			measurementState = MEASUREMENT_STATE_DISCONNECTED;
			garderixEngineInterface.bluetoothDeviceConnectionResult(-1);
		} else if (measurementState != MEASUREMENT_STATE_DISCONNECTED) {
			Log.e(TAG, "bt disconnected");
			calibration = null;
			batteryValue = BATTERY_VALUE_INVALID;
			measurementState = MEASUREMENT_STATE_DISCONNECTED;
			garderixEngineInterface.bluetoothDeviceConnectionResult(-2);
		}
	}

	/**
	 * Without the serial service the link is dropped, which ends the attempt with -1.
	 */
	private void servicesDiscovered(BluetoothGatt gatt) {
		BluetoothGattService service = gatt.getService(SERIAL_SERVICE_UUID);
		if (service == null) {
			Log.e(TAG, "serial service not found");
			gatt.disconnect();
			return;
		}
		rxCharacteristic = service.getCharacteristic(SERIAL_RX_CHARACTERISTIC_UUID);
		BluetoothGattCharacteristic tx = service.getCharacteristic(SERIAL_TX_CHARACTERISTIC_UUID);
		gatt.setCharacteristicNotification(tx, true);
		BluetoothGattDescriptor descriptor = tx.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_UUID);
		descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		gatt.writeDescriptor(descriptor);
	}

	/**
	 * Notifications are on: the link is ready.
	 */
	private void notificationsEnabled() {
		Log.v(TAG, "notifications enabled");
		measurementState = MEASUREMENT_STATE_IDLE;
		// send keep Alive ping
		startSendPing();
		garderixEngineInterface.bluetoothDeviceConnectionResult(0);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(final BluetoothGatt gatt, int status, final int newState) {
			Log.v(TAG, "onConnectionStateChange status " + status + " state " + newState);
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					if (newState == BluetoothProfile.STATE_CONNECTED) {
						gattConnected(gatt);
					} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
						gattDisconnected(gatt);
					}
				}
			});
		}

		@Override
		public void onServicesDiscovered(final BluetoothGatt gatt, int status) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					servicesDiscovered(gatt);
				}
			});
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					notificationsEnabled();
				}
			});
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// copied here: the characteristic's value changes with the next notification
			final byte[] data = characteristic.getValue().clone();
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					bluetoothMessageRead(data, data.length);
				}
			});
		}
	};
}
