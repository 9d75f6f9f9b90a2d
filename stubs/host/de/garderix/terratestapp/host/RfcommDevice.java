// Stands in for a classic Bluetooth device near the phone (outside the app): paired with the phone,
// it answers the app's RFCOMM (SPP) link through Robolectric's Bluetooth socket shadow.
package de.garderix.terratestapp.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Each RFCOMM socket the app asks for goes to the device with that address (the Radio shadow,
 * named in robolectric.properties). The socket connects while that device is switched on and has
 * no link yet; otherwise the app's connect fails. Switch the Bluetooth adapter on before using a
 * device.
 */
public abstract class RfcommDevice {
    private static final Map<String, RfcommDevice> switchedOn = new HashMap<>();
    /** Sockets handed to the app and not connected yet, with the device they lead to. */
    private static final Map<BluetoothSocket, RfcommDevice> pending = new HashMap<>();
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
    }

    /** Starts the host for the running test, dropping what an earlier test left. */
    private static void attach() {
        if (owner != RuntimeEnvironment.getApplication()) {
            for (RfcommDevice d : switchedOn.values()) {
                d.link = null;
            }
            switchedOn.clear();
            pending.clear();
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
            switchedOn.put(device.getAddress(), this);
        }
    }

    /** Drops the link and answers no new one. */
    public void switchOff() {
        dropLink();
        synchronized (RfcommDevice.class) {
            switchedOn.remove(device.getAddress(), this);
        }
    }

    protected boolean isSwitchedOn() {
        synchronized (RfcommDevice.class) {
            return switchedOn.get(device.getAddress()) == this;
        }
    }

    /** Ends the current link the way a device out of range does: the app's read sees the end. */
    public void dropLink() {
        BluetoothSocket s = link;
        link = null;
        if (s != null) {
            closeFeeder(s);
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

    private static void closeFeeder(BluetoothSocket socket) {
        try {
            shadowOf(socket).getInputStreamFeeder().close();
        } catch (IOException e) {
            // already closed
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
                closeFeeder(socket);
                if (link == socket) {
                    link = null;
                }
            }
        }, "rfcomm-link " + device.getAddress());
        thread.setDaemon(true);
        thread.start();
    }

    /** The socket for the app's link to the address: open while that device is free, else closed. */
    private static synchronized BluetoothSocket socketFor(String address) throws IOException {
        attach();
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        RfcommDevice d = switchedOn.get(address);
        if (d != null && d.link == null) {
            pending.put(socket, d);
        } else {
            shadowOf(socket).setConnectException(new IOException("no device answers"));
            socket.close();
        }
        return socket;
    }

    /** Starts the device's side of each socket the app has connected. */
    private static void watch() {
        while (true) {
            synchronized (RfcommDevice.class) {
                if (watcher != Thread.currentThread()) {
                    return;
                }
                for (Iterator<Map.Entry<BluetoothSocket, RfcommDevice>> it = pending.entrySet().iterator(); it.hasNext();) {
                    Map.Entry<BluetoothSocket, RfcommDevice> entry = it.next();
                    if (entry.getKey().isConnected()) {
                        it.remove();
                        RfcommDevice d = entry.getValue();
                        if (d.isSwitchedOn() && d.link == null) {
                            d.startLink(entry.getKey());
                        } else {
                            closeFeeder(entry.getKey());
                        }
                    }
                }
            }
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** The phone's radio: hands each RFCOMM socket to the device at the socket's address. */
    @Implements(BluetoothDevice.class)
    public static class Radio extends ShadowBluetoothDevice {
        @RealObject private BluetoothDevice realDevice;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return socketFor(realDevice.getAddress());
        }
    }
}
