/*
 * Contract for a scanner that checks Bluetooth state and starts, stops or extends a device scan.
 */
package de.garderix.terratestapp.module;

public interface BluetoothScannerIntf {
    boolean checkBluetoothOn();
    void startBluetoothScan();
    void stopBluetoothScan();
    void scanMoreDevices();
}
