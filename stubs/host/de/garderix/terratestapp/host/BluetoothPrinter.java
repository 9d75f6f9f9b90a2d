// Stands in for the 58 mm Bluetooth thermal printer: a paired device that accepts the app's RFCOMM
// link and keeps every byte it receives (text and ESC/POS commands) instead of printing it.
package de.garderix.terratestapp.host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** Paired on creation; switchOn() lets it accept the link. */
public class BluetoothPrinter extends RfcommDevice {
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    public BluetoothPrinter(String address, String name) {
        super(address, name);
    }

    /** Every byte received so far, over all links. */
    public synchronized byte[] getReceivedBytes() {
        return received.toByteArray();
    }

    @Override
    protected void serve(Link link) throws IOException, InterruptedException {
        byte[] buffer = new byte[1024];
        int n;
        while ((n = link.read(buffer)) >= 0) {
            synchronized (this) {
                received.write(buffer, 0, n);
            }
        }
    }
}
