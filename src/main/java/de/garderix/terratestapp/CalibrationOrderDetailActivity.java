/*
 * Shows one calibration order, loaded from the SQLite engine by the id that the list screen puts
 * into the starting intent.
 */
package de.garderix.terratestapp;

import android.os.Bundle;
import android.util.Log;

import de.garderix.terratestapp.data.CalibrationOrder;

public class CalibrationOrderDetailActivity
        extends AbstractActivity {
    private static final String TAG = "CalibrationOrderDetailActivity";

    private CalibrationOrder calibrationOrder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration_order_detail);

        Log.v(TAG, "onCreate");

        // Falls back to -1 when the intent carries no id; the lookup result is then only logged as
        // valid or invalid and not otherwise used here.
        long calibrationOrderId = getIntent().getLongExtra(CalibrationOrderListActivity.CALIBRATION_ORDER_ID, -1);
        Log.v(TAG, "CalibrationOrderListActivity.CALIBRATION_ORDER_ID: " + calibrationOrderId);
        calibrationOrder = mAppEngine.getSqliteEngine().getCalibrationOrderById(calibrationOrderId);
        if(calibrationOrder != null) {
            Log.v(TAG, "calibrationOrder valid " + calibrationOrder.toString());
        } else {
            Log.e(TAG, "calibrationOrder invalid");
        }
    }
}
