/*
 * Self-shipment variant of the pickup screen: it reuses the parent's setup, marks the order as
 * SHIPMENT_SELF and skips the transport box choice, so the next button depends only on a packaging
 * choice. super.onCreate runs first with the overridden hook. The layout is then set again, and
 * the cost labels and initViews are bound to the new view hierarchy.
 */
package de.garderix.terratestapp;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import de.garderix.terratestapp.data.CalibrationOrder;
import de.garderix.terratestapp.module.GarderixDefinition;

public class CalibrationOrderSelectSelfShipmentActivity extends CalibrationOrderSelectPickupShipmentActivity {

    private static final String TAG = "CalibrationOrderSelectSelfShipmentActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the hierarchy built by super.onCreate, so views found there are no longer on
        // screen; the lookups below and initViews bind to the new one.
        setContentView(R.layout.activity_calibration_order_select_shipment);

        // Overwrites the pickup type set by super.onCreate.
        calibrationOrder.setShipmentType(CalibrationOrder.SHIPMENT_SELF);


        setSelectShipmentTitle(this.getResources().getString(R.string.calibration_order_select_self_shipment_title));

        withoutPackagingCostTextView = (TextView) findViewById(R.id.calibrationOrderSelfShipmentWithoutPackagingCostTextView);
        if (withoutPackagingCostTextView != null) {
            withoutPackagingCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_WITHOUT_PACKAGING_COST));

        }

        onePackagingCostTextView = (TextView) findViewById(R.id.calibrationOrderSelectShipmentOnePackagingCostTextView);
        if (onePackagingCostTextView != null) {
            onePackagingCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_ONE_PACKAGING_FOR_TRANSPORT_BOX_COST));
        }

        twoPackagingsCostTextView = (TextView) findViewById(R.id.calibrationOrderSelectShipmentTwoPackagingsCostTextView);
        if (twoPackagingsCostTextView != null) {
            twoPackagingsCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_TWO_PACKAGINGS_FOR_DEVICE_COST));
        }

        initViews();
    }

    // Self shipment has no transport box selection.
    @Override
    protected void setCalibrationOrderSelectShipmentLinearLayout() {
        // Leaving the transport box fields null makes checkTransportBoxValid return true.
        Log.v(TAG, "setCalibrationOrderSelectShipmentLinearLayout");
    }
}
