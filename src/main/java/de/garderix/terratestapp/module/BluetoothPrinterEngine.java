package de.garderix.terratestapp.module;

import android.content.Context;
import android.os.Handler;

/**
 * The serial-port link used for the 58 mm printer. The printer takes the bytes as they are sent,
 * so the plain SPP link serves it unchanged.
 */
public class BluetoothPrinterEngine extends BluetoothSPPEngine {

	public BluetoothPrinterEngine(Context context, Handler handler, BluetoothSPPEngineInterface callback) {
		super(context, handler, callback);
	}
}
