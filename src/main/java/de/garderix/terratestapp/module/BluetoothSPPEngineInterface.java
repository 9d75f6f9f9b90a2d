/*
 * Callbacks reporting each discovered Bluetooth device, the end of discovery, and a dropped
 * connection.
 */
package de.garderix.terratestapp.module;

import android.bluetooth.BluetoothDevice;

public interface BluetoothSPPEngineInterface {
    void discoveryFound(BluetoothDevice device);
    void discoveryDone();
    void disconnected();
}
