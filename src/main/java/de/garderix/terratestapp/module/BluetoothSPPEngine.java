/*
 * Runs one outgoing RFCOMM link and a separate device discovery. connect starts a ConnectThread
 * that blocks until the socket connects. On success, connected hands the socket to a
 * ConnectedThread, which reads in a loop and posts each chunk to the handler. A failed or lost
 * link sends a toast and falls back through start to the listen state. Writes run on the caller's
 * thread through writeOrThrow. mState and the two thread references are shared across threads and
 * guarded by the object's lock. Discovery results reach the callback through a receiver that is
 * registered on the first discovery call and stays registered until
 * cancelDiscoveryBluetoothDevices.
 */
package de.garderix.terratestapp.module;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

/**
 * Serial-port (SPP, RFCOMM) link to one device, in the shape of the Android Bluetooth chat
 * service. The handler gets what 1 state (arg1), 2 read (arg1 length, obj a copy of the bytes),
 * 3 write, 4 device name ("device_name") and 5 toast ("toast").
 */
public class BluetoothSPPEngine {
	private static final String TAG = "BluetoothSPPEngine";

	/**
	 * This is the standard Serial Port Profile service UUID, which the remote device must offer.
	 */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/**
	 * Sent as arg1 of message 1: NONE after stop, LISTEN after start or after a failed or lost
	 * link, CONNECTING while ConnectThread runs, CONNECTED once the ConnectedThread runs.
	 */
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	private final Context context;
	private final Handler mHandler;
	private final BluetoothSPPEngineInterface mCallback;
	private final BluetoothAdapter mAdapter;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState;
	/**
	 * Keeps repeated discovery calls from registering the receiver twice, and keeps cancel from
	 * unregistering a receiver that is not registered, which would throw IllegalArgumentException.
	 */
	private boolean receiverRegistered = false;

	public BluetoothSPPEngine(Context context, Handler handler, BluetoothSPPEngineInterface callback) {
		this.context = context;
		mHandler = handler;
		mCallback = callback;
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		mState = STATE_NONE;
	}

	/**
	 * A state message is posted on every call, even when the state does not change.
	 */
	private synchronized void setState(int state) {
		Log.v(TAG, "setState " + mState + " -> " + state);
		mState = state;
		mHandler.obtainMessage(1, state, -1).sendToTarget();
	}

	public synchronized int getState() {
		return mState;
	}

	/**
	 * Only outgoing links are made, so listening just marks the service as ready.
	 */
	public synchronized void start() {
		Log.v(TAG, "start");
		// Closing the old sockets first keeps two links from existing at once; the canceled flag
		// stops the old reader from reporting a lost link.
		cancelThreads();
		setState(STATE_LISTEN);
	}

	public synchronized void connect(String address) {
		Log.v(TAG, "connect to: " + address);
		cancelThreads();
		// getRemoteDevice throws IllegalArgumentException for a malformed address.
		mConnectThread = new ConnectThread(mAdapter.getRemoteDevice(address));
		mConnectThread.start();
		// connect still holds the lock here, so connected cannot run until it returns, and the
		// handler always gets CONNECTING before CONNECTED.
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		Log.v(TAG, "connected");
		// The ConnectThread is dropped without cancel, because its cancel would close the socket
		// the ConnectedThread now uses.
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket);
		mConnectedThread.start();

		// The device name message is queued before the CONNECTED state, so the handler learns the
		// name first.
		Message msg = mHandler.obtainMessage(4);
		Bundle bundle = new Bundle();
		bundle.putString("device_name", device.getName());
		msg.setData(bundle);
		mHandler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	public synchronized void stop() {
		Log.v(TAG, "stop");
		cancelThreads();
		setState(STATE_NONE);
	}

	public void disconnect() {
		stop();
	}

	/**
	 * This method is not synchronized itself; start, connect and stop call it while holding the
	 * lock.
	 */
	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Write failures are only logged.
	 */
	public void write(byte[] out) {
		try {
			writeOrThrow(out);
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	/**
	 * Writes at once on the calling thread and throws when there is no link or the write fails.
	 */
	public void writeOrThrow(byte[] out) throws IOException {
		ConnectedThread r;
		synchronized (this) {
			// The state and the thread reference are read together under the lock, and the write
			// runs outside it, so a slow write does not block state changes.
			if (mState != STATE_CONNECTED) {
				throw new IOException("not connected");
			}
			r = mConnectedThread;
		}
		r.write(out);
	}

	public boolean isBluetoothOn() {
		return mAdapter != null && mAdapter.isEnabled();
	}

	public Set<BluetoothDevice> getPairedBluetoothDevices() {
		return mAdapter.getBondedDevices();
	}

	public void discoveryBluetoothDevicesAsynchron() {
		Log.v(TAG, "discoveryBluetoothDevicesAsynchron");
		if (!receiverRegistered) {
			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
			context.registerReceiver(mReceiver, filter);
			receiverRegistered = true;
		}
		// A running discovery is restarted rather than left running, so each call begins a fresh
		// scan.
		if (mAdapter.isDiscovering()) {
			mAdapter.cancelDiscovery();
		}
		mAdapter.startDiscovery();
	}

	public void cancelDiscoveryBluetoothDevices() {
		Log.v(TAG, "cancelDiscoveryBluetoothDevices");
		mAdapter.cancelDiscovery();
		if (receiverRegistered) {
			context.unregisterReceiver(mReceiver);
			receiverRegistered = false;
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Without a handler argument, registerReceiver delivers broadcasts on the main thread,
			// so both callbacks run there.
			if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				mCallback.discoveryFound(device);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
				mCallback.discoveryDone();
			}
		}
	};

	private void sendToast(String text) {
		Message msg = mHandler.obtainMessage(5);
		Bundle bundle = new Bundle();
		bundle.putString("toast", text);
		msg.setData(bundle);
		mHandler.sendMessage(msg);
	}

	private void connectionFailed() {
		// start resets the threads and the state to LISTEN after the toast is queued, so the
		// handler sees the toast first.
		sendToast("Unable to connect device");
		start();
	}

	/**
	 * The callback runs on the handler's thread, before the listen state arrives there.
	 */
	private void connectionLost() {
		sendToast("Device connection was lost");
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mCallback.disconnected();
			}
		});
		start();
	}

	private class ConnectThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;

		ConnectThread(BluetoothDevice device) {
			mmDevice = device;
			BluetoothSocket tmp = null;
			try {
				tmp = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "create socket failed", e);
			}
			mmSocket = tmp;
		}

		public void run() {
			// Android advises stopping discovery before connecting, because a running discovery
			// slows the connection.
			mAdapter.cancelDiscovery();
			try {
				// This blocks until the link is up or an IOException ends the attempt.
				mmSocket.connect();
			} catch (IOException e) {
				Log.e(TAG, "connect failed", e);
				cancel();
				connectionFailed();
				return;
			}
			connected(mmSocket, mmDevice);
		}

		void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		/**
		 * Volatile because cancel sets it on another thread, while the reader checks it after its
		 * read ends.
		 */
		private volatile boolean canceled = false;

		ConnectedThread(BluetoothSocket socket) {
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "streams not available", e);
			}
			mmInStream = tmpIn;
			mmOutStream = tmpOut;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				int bytes;
				// -1 is the end of the stream: the link is gone.
				while ((bytes = mmInStream.read(buffer)) >= 0) {
					if (bytes > 0) {
						// The buffer is reused for every read, so each message gets its own copy;
						// otherwise a later read could overwrite bytes the handler has not
						// processed yet. Reads of zero bytes send nothing.
						mHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "read failed", e);
			}
			// cancel closes the socket, which ends the blocked read; the flag keeps that
			// deliberate close from being reported as a lost link.
			if (!canceled) {
				connectionLost();
			}
		}

		void write(byte[] buffer) throws IOException {
			mmOutStream.write(buffer);
			// The flush sends the bytes at once instead of leaving them in the stream's buffer.
			mmOutStream.flush();
			// Unlike a read message, obj here is the caller's own array, not a copy.
			mHandler.obtainMessage(3, -1, -1, buffer).sendToTarget();
		}

		void cancel() {
			// The flag is set before the close, so the reader that the close wakes already sees
			// it.
			canceled = true;
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}
}
