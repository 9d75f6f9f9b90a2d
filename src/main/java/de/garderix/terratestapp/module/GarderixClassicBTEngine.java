/*
 * Adapts a Bluetooth serial transport (BluetoothSPPEngine, or BluetoothPrinterEngine in printer
 * mode) to the GarderixEngine measurement logic. Transport events arrive as Handler messages in
 * BluetoothMessageHandler. That handler maps state changes onto measurementState and forwards
 * received bytes to bluetoothMessageRead. Connection outcomes go to the GarderixEngineInterface as
 * codes 0 (connected), -1 (connect attempt failed) and -2 (connection lost). Outgoing device
 * requests are short ASCII commands written through the transport, each recording in mRequest
 * which reply is expected. The transport is created in the constructors and re-created lazily by
 * startBluetooth, which also starts it when it is idle.
 */
package de.garderix.terratestapp.module;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import de.garderix.terratestapp.AbstractActivity;

import java.io.IOException;
import java.util.Set;

/**
 * GarderixClassicBTEngine
 */
public class GarderixClassicBTEngine extends GarderixEngine implements
		BluetoothSPPEngineInterface, BluetoothScannerIntf {
	private static final String TAG = "GarderixClassicBTEngine";

	private BluetoothSPPEngine bluetoothEngine = null;

	/**
	 * Handles transport events on the thread whose Looper it was created on and routes each back
	 * into this engine.
	 */
	private static BluetoothMessageHandler bluetoothMessageHandler;

	/**
	 * Boxed flag that stays false until the five-argument constructor assigns it, so the delegated
	 * constructor always runs with false.
	 */
	private Boolean isPrinter = false;

	/**
	 * The listener seen as an activity, so discovered devices can be added to its list;
	 * garderixEngineInterface must be an AbstractActivity or the cast throws ClassCastException.
	 */
	private AbstractActivity mActivity;

	/**
	 * public constructor
	 * 
	 * @param context
	 * @param garderixEngineInterface
	 * @param settingsEngine
	 * @param garderixAppEngine 
	 */
	public GarderixClassicBTEngine(Context context,
			GarderixEngineInterface garderixEngineInterface, SettingsEngine settingsEngine, GarderixAppEngine garderixAppEngine) {
		super(context, garderixEngineInterface, settingsEngine, garderixAppEngine);
		super.setIsPrinter(isPrinter);
		mActivity = (AbstractActivity) garderixEngineInterface;
		bluetoothMessageHandler = new BluetoothMessageHandler(this);

		if (isPrinter) {
			bluetoothEngine = new BluetoothPrinterEngine(context,
					bluetoothMessageHandler, this);
		} else {
			bluetoothEngine = new BluetoothSPPEngine(context,
					bluetoothMessageHandler, this);
		}

		// Auto-connect looks for the address saved by an earlier connectBluetooth among the paired
		// devices and connects to each match; getPairedBluetoothDevices starts the transport
		// first.
		if (mSettingsEngine.isAutoBluetoothConnect()) {
			Set<BluetoothDevice> pairedBTDevices = getPairedBluetoothDevices();

			if (pairedBTDevices != null && pairedBTDevices.size() > 0) {
				for (BluetoothDevice btDevice : pairedBTDevices) {
					if (btDevice.getAddress().equals(
							mSettingsEngine.getBluetoothDeviceAddress())) {
						Log.v(TAG, "bluetooth device found, auto connect");
						garderixEngineInterface.autoBluetoothConnect(btDevice);
						connectBluetooth(btDevice);
					}
				}
			}
		}
	}

	/**
	 * public constructor
	 * 
	 * @param context
	 * @param garderixEngineInterface
	 * @param settingsEngine
	 * @param garderixAppEngine
	 * @param isPrinter
	 */
	public GarderixClassicBTEngine(Context context,
			GarderixEngineInterface garderixEngineInterface, SettingsEngine settingsEngine, GarderixAppEngine garderixAppEngine,
			Boolean isPrinter) {
		this(context, garderixEngineInterface, settingsEngine, garderixAppEngine);
		// this(...) has already run with isPrinter false, including any auto-connect, so the flag
		// and base-class setting are only corrected afterwards.
		this.isPrinter = isPrinter;
		super.setIsPrinter(isPrinter);
		// The delegated constructor built the transport before isPrinter was set.
		if (isPrinter) {
			bluetoothEngine = new BluetoothPrinterEngine(context,
					bluetoothMessageHandler, this);
		}
	}

	/**
	 * check bluetooth state
	 */
	@Override
	public boolean checkBluetooth() {
		return bluetoothEngine != null ? bluetoothEngine.isBluetoothOn() : false;
	}

	@Override
	public boolean isBluetoothConnected() {
		boolean bluetoothConnected = false;
		// In printer mode the transport's own state decides; otherwise the answer follows
		// measurementState, which the state callbacks and disconnectBluetooth keep up to date.
		if (bluetoothEngine.isBluetoothOn()) {
			if (isPrinter) {
				bluetoothConnected = bluetoothEngine.getState() == BluetoothSPPEngine.STATE_CONNECTED;
			} else {
				bluetoothConnected = measurementState != MEASUREMENT_STATE_DISCONNECTED;
			}
		}

		return bluetoothConnected;
	}

	@Override
	public boolean getIsPrinter() {
		return isPrinter;
	}

	/**
	 * Called on STATE_CONNECTED; moving to idle is what later lets sendRequestK write, and the
	 * listener is told 0.
	 */
	protected void bluetoothStateConnected() {
		measurementState = MEASUREMENT_STATE_IDLE;
		// send keep Alive ping
		startSendPing();
		garderixEngineInterface.bluetoothDeviceConnectionResult(0);
	}

	/**
	 * Only a pending connect attempt counts as a failure (-1) here; in any other state a switch to
	 * listening changes nothing.
	 */
	protected void bluetoothStateListen() {
		if (measurementState == MEASUREMENT_STATE_CONNECTING) {
			measurementState = MEASUREMENT_STATE_DISCONNECTED;
			garderixEngineInterface.bluetoothDeviceConnectionResult(-1);
		}
	}

	/**
	 * A pending connect reports -1, an established link clears cached calibration and battery and
	 * reports -2, and an already disconnected state does nothing, so repeated STATE_NONE messages
	 * report only once.
	 */
	protected void bluetoothStateNone() {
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

	@Override
	public Set<BluetoothDevice> getPairedBluetoothDevices() {
		// The transport is started first so the paired-device query runs against a live service.
		startBluetooth();
		return bluetoothEngine.getPairedBluetoothDevices();
	}

	@Override
	public void discoveryBluetoothDevicesAsynchron() {

		bluetoothEngine.discoveryBluetoothDevicesAsynchron();

	}

	@Override
	public void discoveryDone() {
		Log.v(TAG, "discoveryDone");
	}

	@Override
	public void discoveryFound(BluetoothDevice bluetoothDevice) {
		Log.v(TAG, "discoveryFound");
		// Each found device goes straight into the activity's list.
		mActivity.addDiscoveredBluetoothDevice(bluetoothDevice);
	}

	@Override
	public void disconnected() {
		// Transport callback: clears the cached battery and calibration values and reports -2, but
		// leaves measurementState untouched.
		Log.v(TAG, "disconnected");
		batteryValue = BATTERY_VALUE_INVALID;
		calibration = null;
		garderixEngineInterface.bluetoothDeviceConnectionResult(-2);

	}

	/**
	 * start bluetooth scan
	 */
	@Override
	public void startBluetoothScan() {
		// get all paired devices
		Set<BluetoothDevice> pairedDevices = getPairedBluetoothDevices();
		// Paired devices are reported through discoveryFound, so the activity list fills without a
		// radio scan; scanMoreDevices starts the real discovery.
		if (pairedDevices != null && pairedDevices.size() > 0) {
			// report each paired device as discovered
			for (BluetoothDevice pairedDevice : pairedDevices) {
				discoveryFound(pairedDevice);
			}
		}
	}

	/**
	 * start bluetooth
	 */
	@Override
	public void startBluetooth() {
		Log.v(TAG, "startBluetooth");
		// The transport type is chosen by the current isPrinter value at creation time.
		if (bluetoothEngine == null) {
			if (isPrinter) {
				bluetoothEngine = new BluetoothPrinterEngine(context,
						bluetoothMessageHandler, this);
			} else {
				bluetoothEngine = new BluetoothSPPEngine(context,
						bluetoothMessageHandler, this);
			}

			if (bluetoothEngine.getState() == BluetoothSPPEngine.STATE_NONE) {
				// start Bluetooth Service
				bluetoothEngine.start();
			}
		} else if (bluetoothEngine.getState() == BluetoothSPPEngine.STATE_NONE) {
			// restart inactive Bluetooth Service
			bluetoothEngine.start();
		}
	}

	/**
	 * check whether bluetooth is connecting
	 */
	public boolean isBluetoothConnecting() {
		return bluetoothEngine.getState() == BluetoothSPPEngine.STATE_CONNECTING;
	}

	/**
	 * stop bluetooth
	 */
	@Override
	public void stopBluetooth() {
		Log.v(TAG, "stopBluetooth");
		// The keep-alive ping is stopped before the transport so no more pings go out once it is
		// shut down.
		stopSendPing();
		if (bluetoothEngine != null) {
			bluetoothEngine.stop();
		}
	}

	@Override
	public void scanMoreDevices() {
		discoveryBluetoothDevicesAsynchron();
	}

	/**
	 * stop bluetooth scan
	 */
	@Override
	public void stopBluetoothScan() {
		if (bluetoothEngine != null) {
			bluetoothEngine.cancelDiscoveryBluetoothDevices();
		}
	}

	/**
	 * check whether bluetooth is on
	 */
	@Override
	public boolean checkBluetoothOn() {
		return bluetoothEngine != null ? bluetoothEngine.isBluetoothOn() : false;
	}

	/**
	 * connect bluetooth
	 */
	@Override
	public void connectBluetooth(BluetoothDevice bluetoothDevice) {
		Log.v(TAG, "connectBluetooth " + bluetoothDevice.getAddress());
		// The address saved here is what the constructor's auto-connect matches against later.
		mSettingsEngine.setBluetoothDeviceName(bluetoothDevice.getName());
		mSettingsEngine.setBluetoothDeviceAddress(bluetoothDevice.getAddress());

		// CONNECTING is set before connect so that a failing state message reports -1 rather than
		// -2.
		measurementState = MEASUREMENT_STATE_CONNECTING;
		bluetoothEngine.connect(bluetoothDevice.getAddress());
	}

	/**
	 * disconnect Bluetooth
	 */
	@Override
	public void disconnectBluetooth() {
		Log.v(TAG, "disconnectBluetooth");
		// DISCONNECTED is set first so the STATE_NONE that follows is ignored by
		// bluetoothStateNone and no -2 is reported.
		measurementState = MEASUREMENT_STATE_DISCONNECTED;
		bluetoothEngine.disconnect();
	}

	/**
	 * send Request 1
	 */
	@Override
	protected void sendRequest1() {
		Log.v(TAG, "sendRequest1");
		// mRequest tells the reply parsing which answer to expect; getBytes uses the platform
		// default charset, giving one byte for these ASCII commands.
		mRequest = M_REQUEST_1;
		bluetoothEngine.write("1".getBytes());
	}

	/**
	 * send Request 2
	 */
	@Override
	protected void sendRequest2() {
		Log.v(TAG, "sendRequest2");
		mRequest = M_REQUEST_2;
		bluetoothEngine.write("2".getBytes());
	}

	/**
	 * send KeepAlive ping
	 */
	@Override
	protected void sendKeepAlive() {
		Log.v(TAG, "sendKeepAlive");

		// Printers never receive keep-alive pings.
		if (bluetoothEngine == null || isPrinter)
			return;

		Log.v(TAG, "measurementState: " + measurementState);
		mRequest = M_REQUEST_W;
		Log.v(TAG, "send W");
		bluetoothEngine.write("W".getBytes());
	}

	/**
	 * send T5 request
	 */
	@Override
	protected void sendRequestT5() {
		Log.v(TAG, "sendRequestT5");
		if (bluetoothEngine == null) {
			return;
		}

		Log.v(TAG, "measurementState: " + measurementState);
		Log.v(TAG, "send T5");
		mRequest = M_REQUEST_T5;
		bluetoothEngine.write("T5".getBytes());
	}

	/**
	 * send f request while measuring
	 */
	@Override
	protected void sendRequestF() {
		Log.v(TAG, "sendRequestF");
		if (bluetoothEngine == null) {
			return;
		}
		Log.v(TAG, "measurementState: " + measurementState);
		// The lowercase "f" is only sent during a running measurement.
		if (measurementState == MEASUREMENT_STATE_MEASURE) {
			Log.v(TAG, "send F");
			bluetoothEngine.write("f".getBytes());
			mRequest = M_REQUEST_F;
		}
	}

	/**
	 * send k request when connected
	 */
	@Override
	protected void sendRequestK() {
		Log.v(TAG, "sendRequestK");
		if (bluetoothEngine == null) {
			return;
		}
		Log.v(TAG, "measurementState: " + measurementState);
		// "k" is only sent when connected and idle, not while connecting or measuring.
		if (measurementState == MEASUREMENT_STATE_IDLE) {
			Log.v(TAG, "send k");
			bluetoothEngine.write("k".getBytes());
			mRequest = M_REQUEST_k;
		}
	}

	/**
	 * send f request while measuring
	 */
	@Override
	protected void sendRequestf() {
		Log.v(TAG, "sendRequestF");
		if (bluetoothEngine == null) {
			return;
		}
		Log.v(TAG, "measurementState: " + measurementState);
		if (measurementState == MEASUREMENT_STATE_MEASURE) {
			Log.v(TAG, "send F");
			bluetoothEngine.write("f".getBytes());
			mRequest = M_REQUEST_F;
		}
	}

	/**
	 * send text data to the printer
	 * 
	 * @param data
	 */
	public void sendDataToPrinter(String data) {
		Log.v(TAG, "sendDataToPrinter");
		if (bluetoothEngine == null) {
			return;
		}

		Log.v(TAG, "Printing: " + data);
		// Text is encoded with the platform default charset before writing.
		bluetoothEngine.write(data.getBytes());
	}

	/**
	 * send raw bytes to the printer
	 * 
	 * @param data
	 */
	public void sendRawDataToPrinter(byte[] data) {
		Log.v(TAG, "sendRawDataToPrinter");
		if (bluetoothEngine == null) {
			return;
		}

		Log.v(TAG, "Printing: " + data);
		bluetoothEngine.write(data);
	}

	/**
	 * test the printer connection with the given data
	 * 
	 * @param data
	 * @throws IOException
	 */
	public void testPrinterConnection(String data) throws IOException {
		Log.v(TAG, "testPrinterConnection");
		if (bluetoothEngine == null) {
			return;
		}

		Log.v(TAG, "Printing: " + data);
		// Unlike write, writeOrThrow passes an IOException on to the caller, which makes the call
		// usable as a connection test.
		bluetoothEngine.writeOrThrow(data.getBytes());
	}

	/**
	 * Handler & handler methods
	 */
	private static final class BluetoothMessageHandler extends Handler {
		private final GarderixClassicBTEngine garderixEngine;

		/**
		 * constructor of BluetoothMessageHandler
		 * 
		 * @param garderixEngine
		 */
		public BluetoothMessageHandler(GarderixClassicBTEngine garderixEngine) {
			this.garderixEngine = garderixEngine;
		}

		/**
		 * handleMessage
		 */
		@Override
		public void handleMessage(Message msg) {
			// Message codes: 1 state change, 2 data read, 3 write done, 4 connected device name, 5
			// toast text.
			switch (msg.what) {
			case 1:
				// state change
				Log.v(TAG, "MESSAGE_STATE_CHANGE: " + msg.arg1);
				switch (msg.arg1) {
				case BluetoothSPPEngine.STATE_CONNECTED:
					garderixEngine.bluetoothStateConnected();
					break;
				case BluetoothSPPEngine.STATE_CONNECTING:
					// Nothing to do
					break;
				case BluetoothSPPEngine.STATE_LISTEN:
					garderixEngine.bluetoothStateListen();
					break;
				case BluetoothSPPEngine.STATE_NONE:
					garderixEngine.bluetoothStateNone();
					break;
				}
				break;
			case 3:
				// write: nothing to do
				break;
			case 2:
				// read
				if (msg.arg1 > 0) {
					byte[] buffer = (byte[]) msg.obj;
					garderixEngine.bluetoothMessageRead(buffer, msg.arg1);
				} else {
					Log.e(TAG, "message length <= 0 (type: " + msg.arg1);
				}
				break;
			case 4:
				// device name
				Toast.makeText(
						garderixEngine.context,
						"Connected to "
								+ msg.getData().getString(
										"device_name"),
						Toast.LENGTH_SHORT).show();
				break;
			case 5:
				// toast
				Toast.makeText(
						garderixEngine.context,
						msg.getData().getString("toast"),
						Toast.LENGTH_SHORT).show();
				break;
			}
		}
	}

}
