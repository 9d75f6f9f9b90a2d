// Stands in for the measuring device (the dynamic plate load tester): answers the app's commands
// over classic Bluetooth (RFCOMM/SPP) and over BLE (GATT serial service), per shared/PLAN.md.
package de.garderix.terratestapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import de.garderix.terratestapp.module.GarderixBLEEngine;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device is paired on creation and switched off. Set its values, then switchOn(): it answers
 * an RFCOMM link and advertises over BLE (a scan result for the app's ScanCallback; connectGatt
 * then reaches its serial service). Commands: W -> '!', k -> 64-byte calibration frame (over BLE
 * with 3 filler bytes at 27-29), T5 -> battery byte, f or 1 -> 'Q' until the next drop is ready,
 * then 'F' + 1019-byte drop frame, 2 -> nothing. A drop becomes ready at the poll after the one
 * that first asked for it. Each drop sent raises the counter by one.
 */
public class MeasuringDevice extends RfcommDevice {
    /** Notifications carry at most 20 bytes (default ATT MTU). */
    private static final int NOTIFICATION_SIZE = 20;

    private int year = 2024;
    private int month = 3;
    private int day = 15;
    private double factor10KG = 1.104;
    private double factor15KG = 1.0;
    private int headCode = 0x10;
    private String serialNumber = "TT0000012345";
    private long count = 1000;
    private String deviceId = "TT4000B0515";
    private int battery = 85;
    private final List<double[]> drops = new ArrayList<>();
    private final List<float[]> curves = new ArrayList<>();

    private boolean afterT = false;
    private boolean dropAsked = false;

    private BluetoothGatt gatt;
    private volatile boolean notifying = false;

    public MeasuringDevice(String address, String name) {
        super(address, name);
        shadowOf(device).setGattConnectionInterceptor(this::gattConnection);
    }

    public synchronized void setCalibrationDate(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

    /** Factors for the 10 kg and 15 kg weights, sent in thousandths. */
    public synchronized void setCalibrationFactors(double factor10KG, double factor15KG) {
        this.factor10KG = factor10KG;
        this.factor15KG = factor15KG;
    }

    /** 0x10 LFG 10 kg, 0x15 MFG 15 kg, 0x20. */
    public synchronized void setHeadCode(int headCode) {
        this.headCode = headCode;
    }

    /** 12 characters. */
    public synchronized void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public synchronized void setCount(long count) {
        this.count = count;
    }

    /** 11 characters; the last four are the software release in hex hundredths ("0515" = 13.01). */
    public synchronized void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /** Percent, 0-100. */
    public synchronized void setBattery(int battery) {
        this.battery = battery;
    }

    /**
     * Queues a drop: speed (e.g. 107.1), settlement in mm (e.g. 0.450) and up to 120 curve samples
     * in mm.
     */
    public synchronized void addDrop(double speed, double settlement, float[] curve) {
        drops.add(new double[] {speed, settlement});
        curves.add(curve);
    }

    public synchronized long getCount() {
        return count;
    }

    @Override
    public void switchOn() {
        super.switchOn();
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        if (scanner != null) {
            ScanResult result = new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos());
            // kept for scans started later, and given to the scans running now
            shadowOf(scanner).addScanResult(result);
            for (ScanCallback callback : shadowOf(scanner).getScanCallbacks()) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    @Override
    public void dropLink() {
        super.dropLink();
        BluetoothGatt g = gatt;
        if (g != null) {
            shadowOf(g).notifyDisconnection(device.getAddress());
        }
    }

    @Override
    protected void serve(Link link) throws IOException, InterruptedException {
        byte[] buffer = new byte[256];
        int n;
        while ((n = link.read(buffer)) >= 0) {
            for (int i = 0; i < n; i++) {
                byte[] reply = answer(buffer[i], false);
                if (reply != null) {
                    link.write(reply);
                }
            }
        }
    }

    /** Reply to one command byte, or null. */
    private synchronized byte[] answer(byte b, boolean ble) {
        if (afterT) {
            afterT = false;
            if (b == '5') {
                return new byte[] {(byte) battery};
            }
        }
        switch (b) {
            case 'W':
                return new byte[] {'!'};
            case 'k':
                return ble ? bleCalibrationFrame() : calibrationFrame();
            case 'T':
                afterT = true;
                return null;
            case 'f':
            case '1':
                if (drops.isEmpty() || !dropAsked) {
                    dropAsked = !drops.isEmpty();
                    return new byte[] {'Q'};
                }
                dropAsked = false;
                return dropFrame(drops.remove(0), curves.remove(0));
            default:
                return null;
        }
    }

    private byte[] calibrationFrame() {
        byte[] k = new byte[64];
        k[24] = (byte) day;
        k[25] = (byte) month;
        k[26] = (byte) (year % 100);
        put16(k, 27, Math.round(factor10KG * 1000));
        put16(k, 29, Math.round(factor15KG * 1000));
        k[31] = (byte) headCode;
        putText(k, 32, serialNumber, 12);
        put32(k, 44, count);
        putText(k, 48, deviceId, 11);
        return k;
    }

    private byte[] bleCalibrationFrame() {
        byte[] k = calibrationFrame();
        byte[] b = new byte[64];
        System.arraycopy(k, 0, b, 0, 27);
        // bytes 27-29 are filler
        System.arraycopy(k, 27, b, 30, 34);
        return b;
    }

    private byte[] dropFrame(double[] drop, float[] curve) {
        count++;
        byte[] f = new byte[1 + 1019];
        f[0] = 'F';
        put16(f, 1, Math.round(drop[0] * 10));
        put16(f, 3, Math.round(drop[1] * 1000));
        f[5] = (byte) headCode;
        putText(f, 6, serialNumber, 12);
        put32(f, 18, count);
        for (int i = 0; i < Math.min(120, curve.length); i++) {
            put16(f, 22 + 8 * i, Math.round(curve[i] * 1000.0));
        }
        return f;
    }

    private static void put16(byte[] a, int at, long v) {
        a[at] = (byte) (v >> 8);
        a[at + 1] = (byte) v;
    }

    private static void put32(byte[] a, int at, long v) {
        for (int i = 0; i < 4; i++) {
            a[at + i] = (byte) (v >> (24 - 8 * i));
        }
    }

    private static void putText(byte[] a, int at, String s, int len) {
        for (int i = 0; i < len; i++) {
            a[at + i] = (byte) (i < s.length() ? s.charAt(i) : ' ');
        }
    }

    /** The app called connectGatt on this device. */
    private void gattConnection(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        Handler main = new Handler(Looper.getMainLooper());
        if (!isSwitchedOn()) {
            // no answer: the attempt ends with an error (133, GATT_ERROR)
            main.post(() -> app.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED));
            return;
        }
        BluetoothGattService service = new BluetoothGattService(GarderixBLEEngine.SERIAL_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rx = new BluetoothGattCharacteristic(GarderixBLEEngine.SERIAL_RX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(GarderixBLEEngine.SERIAL_TX_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        tx.addDescriptor(new BluetoothGattDescriptor(GarderixBLEEngine.CLIENT_CHARACTERISTIC_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(rx);
        service.addCharacteristic(tx);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(tx);
        notifying = false;
        // the device's side of the link: it sees the app's writes, then the app's callback gets them
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    gatt = null;
                }
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, descriptor, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                byte[] command = characteristic.getValue().clone();
                app.onCharacteristicWrite(g, characteristic, status);
                for (byte b : command) {
                    byte[] reply = answer(b, true);
                    if (reply != null && notifying) {
                        for (int at = 0; at < reply.length; at += NOTIFICATION_SIZE) {
                            byte[] chunk = Arrays.copyOfRange(reply, at, Math.min(reply.length, at + NOTIFICATION_SIZE));
                            tx.setValue(chunk);
                            app.onCharacteristicChanged(g, tx, chunk);
                        }
                    }
                }
            }
        });
        gatt = newGatt;
        main.post(() -> shadowGatt.notifyConnection(device.getAddress()));
    }
}
