// Stands in for a classic Bluetooth device near the phone (outside the app): paired with the phone,
// it answers the app's RFCOMM (SPP) link through Robolectric's Bluetooth socket shadow.
package de.garderix.terratestapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Robolectric hands out one RFCOMM socket for every device (createRfcommSocketToServiceRecord).
 * This host keeps that socket open while some switched-on device is free and closed otherwise
 * (the app's connect then fails), and gives each link the app connects to the free switched-on
 * device that was switched on last. Switch the Bluetooth adapter on before using a device.
 */
public abstract class RfcommDevice {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final List<RfcommDevice> switchedOn = new ArrayList<>();
    private static BluetoothSocket slot;
    private static boolean slotOpen;
    private static Thread watcher;
    private static Application owner;

    protected final BluetoothDevice device;
    private volatile BluetoothSocket link;

    /** Makes the device known to the phone as a paired (bonded) device; it starts switched off. */
    protected RfcommDevice(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        Set<BluetoothDevice> bonded = new HashSet<>();
        if (adapter.getBondedDevices() != null) {
            bonded.addAll(adapter.getBondedDevices());
        }
        bonded.add(device);
        shadowOf(adapter).setBondedDevices(bonded);
        synchronized (RfcommDevice.class) {
            attach();
            updateSlot(device);
        }
    }

    /** Starts the host for the running test, dropping what an earlier test left. */
    private static void attach() {
        if (owner != RuntimeEnvironment.getApplication()) {
            for (RfcommDevice d : switchedOn) {
                d.link = null;
            }
            switchedOn.clear();
            slot = null;
            owner = RuntimeEnvironment.getApplication();
            watcher = new Thread(RfcommDevice::watch, "rfcomm-host");
            watcher.setDaemon(true);
            watcher.start();
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** From now on the device answers a link the app opens. */
    public void switchOn() {
        synchronized (RfcommDevice.class) {
            attach();
            switchedOn.remove(this);
            switchedOn.add(this);
            updateSlot(device);
        }
    }

    /** Drops the link and answers no new one. */
    public void switchOff() {
        dropLink();
        synchronized (RfcommDevice.class) {
            switchedOn.remove(this);
            updateSlot(device);
        }
    }

    protected boolean isSwitchedOn() {
        synchronized (RfcommDevice.class) {
            return switchedOn.contains(this);
        }
    }

    /** Ends the current link the way a device out of range does: the app's read sees the end. */
    public void dropLink() {
        BluetoothSocket s = link;
        link = null;
        if (s != null) {
            try {
                shadowOf(s).getInputStreamFeeder().close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    /** Runs on the link's own thread until the link ends. */
    protected abstract void serve(Link link) throws IOException, InterruptedException;

    /** One RFCOMM link: the bytes the app writes in, the device's replies out. */
    protected final class Link {
        private final BluetoothSocket socket;

        Link(BluetoothSocket socket) {
            this.socket = socket;
        }

        /** Waits for bytes from the app; -1 once the app closed the link or the device dropped it. */
        public int read(byte[] buffer) throws IOException, InterruptedException {
            PipedInputStream in = shadowOf(socket).getOutputStreamSink();
            while (true) {
                int available = in.available();
                if (available > 0) {
                    int n = in.read(buffer, 0, Math.min(available, buffer.length));
                    synchronized (in) {
                        // wakes the app's write waiting for room in the pipe (it polls only every second)
                        in.notifyAll();
                    }
                    return n;
                }
                if (!socket.isConnected() || link != socket) {
                    return -1;
                }
                Thread.sleep(2);
            }
        }

        public void write(byte[] data) throws IOException {
            PipedOutputStream out = shadowOf(socket).getInputStreamFeeder();
            out.write(data);
            out.flush();
        }
    }

    private void startLink(final BluetoothSocket socket) {
        link = socket;
        Thread thread = new Thread(() -> {
            try {
                serve(new Link(socket));
            } catch (IOException | InterruptedException e) {
                // the link is gone
            } finally {
                try {
                    shadowOf(socket).getInputStreamFeeder().close();
                } catch (IOException e) {
                    // already closed
                }
                synchronized (RfcommDevice.class) {
                    if (link == socket) {
                        link = null;
                    }
                    if (owner == RuntimeEnvironment.getApplication()) {
                        updateSlot(device);
                    }
                }
            }
        }, "rfcomm-link " + device.getAddress());
        thread.setDaemon(true);
        thread.start();
    }

    private static RfcommDevice freeDevice() {
        for (int i = switchedOn.size() - 1; i >= 0; i--) {
            if (switchedOn.get(i).link == null) {
                return switchedOn.get(i);
            }
        }
        return null;
    }

    /** Keeps the shared socket open exactly while some switched-on device is free. */
    private static void updateSlot(BluetoothDevice any) {
        boolean answer = freeDevice() != null;
        if (slot != null && answer == slotOpen) {
            return;
        }
        try {
            if (slot == null || answer) {
                // the shadow then creates a fresh socket, the same for every device
                ShadowBluetoothDevice.reset();
                slot = any.createRfcommSocketToServiceRecord(SPP_UUID);
            }
            if (!answer) {
                shadowOf(slot).setConnectException(new IOException("no device answers"));
                slot.close();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        slotOpen = answer;
    }

    private static void watch() {
        while (true) {
            synchronized (RfcommDevice.class) {
                if (watcher != Thread.currentThread()) {
                    return;
                }
                if (slot != null && slotOpen && slot.isConnected()) {
                    BluetoothSocket socket = slot;
                    RfcommDevice d = freeDevice();
                    d.startLink(socket);
                    slot = null;
                    updateSlot(d.device);
                }
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
