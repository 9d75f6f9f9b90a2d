/*
 * Shows the cost summary of the calibration order held by the engine, and lets the user send it
 * once the agreement box is ticked. onCreate reads the order, resets costSum and wires the views.
 * initCostTextView then fills each line item, adds its price to costSum, and shows net, VAT and
 * total. A send click with the box ticked calls sendCalibrationOrderMail. When the result for
 * REQUEST_EMAIL_CALIBRATION_ORDER arrives, the order is flagged as sent, stored through the SQLite
 * engine and confirmed in a dialog. Back returns RESULT_OK only after that flag is set.
 */
package de.garderix.terratestapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import de.garderix.terratestapp.data.CalibrationOrder;
import de.garderix.terratestapp.module.GarderixDefinition;

public class CalibrationOrderSummaryActivity extends AbstractActivity {

    private static final String TAG = "CalibrationOrderSummaryActivity";

    private TextView typeTextView;
    private TextView typeCostTextView;

    private TextView packagingTypeTextView;
    private TextView packagingTypeCostTextView;

    private TextView shipmentTextView;
    private TextView shipmentCostTextView;

    private TextView costTextView;
    private TextView vatCostTextView;
    private TextView totalCostTextView;

    private CalibrationOrder calibrationOrder;
    /**
     * Running net price of the shown items; initCostTextView only adds to it, so it must be zero
     * before that method runs.
     */
    private double costSum;

    private Button sendButton;
    private TextView agreementReadTextView;
    private CheckBox agreementCheckBox;

    /**
     * Set in onActivityResult; it blocks a second send and decides which result code is handed
     * back on Back.
     */
    private boolean sentCalibrationOrderViaEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_order_summary);

        calibrationOrder = garderixEngine.getCalibrationOrder();
        // A null order is only logged; initCostTextView then skips every field, so all views keep
        // their layout text.
        if (calibrationOrder == null)
            Log.e(TAG, "calibrationOrder INVALID");
        Log.v(TAG, "calibrationOrder: " + calibrationOrder);

        // Start at zero because initCostTextView builds the sum purely by addition.
        costSum = 0;

        sendButton = (Button) findViewById(R.id.calibrationOrderSummarySendButton);
        // Listeners are attached only when the view exists in the layout; the activity itself
        // handles clicks and check changes through the overridden onClick and onCheckedChanged
        // below.
        if (sendButton != null) {
            sendButton.setOnClickListener(this);
        }
        agreementCheckBox = (CheckBox) findViewById(R.id.calibrationOrderSummaryAgreementCheckBox);
        if (agreementCheckBox != null) {
            agreementCheckBox.setOnCheckedChangeListener(this);
        }

        agreementReadTextView = (TextView) findViewById(R.id.calibrationOrderSummaryAgreementReadTextView);
        if (agreementReadTextView != null) {
            agreementReadTextView.setOnClickListener(this);
        }

        typeTextView = (TextView) findViewById(R.id.calibrationOrderTypeTextView);
        packagingTypeTextView = (TextView) findViewById(R.id.calibrationOrderPackagingTypeTextView);
        shipmentTextView = (TextView) findViewById(R.id.calibrationOrderShipmentTextView);

        typeCostTextView = (TextView) findViewById(R.id.calibrationOrderTypeCostTextView);
        packagingTypeCostTextView = (TextView) findViewById(R.id.calibrationOrderPackagingTypeCostTextView);
        shipmentCostTextView = (TextView) findViewById(R.id.calibrationOrderShipmentCostTextView);

        costTextView = (TextView) findViewById(R.id.calibrationOrderSummaryCostTextView);
        vatCostTextView = (TextView) findViewById(R.id.calibrationOrderSummaryVATCostTextView);
        totalCostTextView = (TextView) findViewById(R.id.calibrationOrderSummaryTotalCostTextView);

        // Must run after all the findViewById calls above, since it writes into these text views.
        initCostTextView();
    }

    private void initCostTextView() {
        Log.v(TAG, "initCostTextView");

        // Each of the three groups (type, packaging, shipment) contributes at most one price; a
        // packaging or shipment value that matches no branch adds nothing and leaves its views
        // untouched.
        if (calibrationOrder != null) {
            // Any order type other than the 10 kg one is shown and billed as the 10 to 15 kg type.
            if (calibrationOrder.getCalibrationOrderType() == CalibrationOrder.CALIBRATION_ORDER_10KG) {
                typeTextView.setText(getResources().getString(R.string.calibration_order_10KG));
                typeCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_10KG_COST));
                costSum = costSum + GarderixDefinition.CALIBRATION_ORDER_10KG_COST;
            } else {
                typeTextView.setText(getResources().getString(R.string.calibration_order_10_15KG));
                typeCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_10_15KG_COST));
                costSum = costSum + GarderixDefinition.CALIBRATION_ORDER_10_15KG_COST;
            }
            if (calibrationOrder.getPackagingType() == CalibrationOrder.SHIPMENT_WITHOUT_PACKAGING) {
                packagingTypeTextView.setText(getResources().getString(R.string.calibration_order_shipment_without_packaging));
                packagingTypeCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_WITHOUT_PACKAGING_COST));
                costSum = costSum + GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_WITHOUT_PACKAGING_COST;
            } else if (calibrationOrder.getPackagingType() == CalibrationOrder.SHIPMENT_WITH_ONE_PACKAGING) {
                packagingTypeTextView.setText(getResources().getString(R.string.calibration_order_shipment_with_one_packaging));
                packagingTypeCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_ONE_PACKAGING_FOR_TRANSPORT_BOX_COST));
                costSum = costSum + GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_ONE_PACKAGING_FOR_TRANSPORT_BOX_COST;
            } else if (calibrationOrder.getPackagingType() == CalibrationOrder.SHIPMENT_WITH_TWO_PACKAGINGS) {
                packagingTypeTextView.setText(getResources().getString(R.string.calibration_order_shipment_with_two_packaging));
                packagingTypeCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_TWO_PACKAGINGS_FOR_DEVICE_COST));
                costSum = costSum + GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_TWO_PACKAGINGS_FOR_DEVICE_COST;
            }

            // Self shipment adds no cost; INVISIBLE hides the row but keeps its space in the
            // layout.
            if (calibrationOrder.getShipmentType() == CalibrationOrder.SHIPMENT_SELF) {
                shipmentTextView.setVisibility((View.INVISIBLE));
                shipmentCostTextView.setVisibility((View.INVISIBLE));
            } else if (calibrationOrder.getShipmentType() == CalibrationOrder.SHIPMENT_PICKUP && calibrationOrder.getShipmentPickupTransportBoxType() == CalibrationOrder.SHIPMENT_PICKUP_WITH_TRANSPORT_BOX) {
                shipmentTextView.setText(getResources().getString(R.string.calibration_order_select_pickup_shipment_with_transport_box));
                shipmentCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_SELECT_PICKUP_SHIPMENT_WITH_TRANSPORT_BOX_COST));
                costSum = costSum + GarderixDefinition.CALIBRATION_ORDER_SELECT_PICKUP_SHIPMENT_WITH_TRANSPORT_BOX_COST;
            } else if (calibrationOrder.getShipmentType() == CalibrationOrder.SHIPMENT_PICKUP) {
                shipmentTextView.setText(getResources().getString(R.string.calibration_order_select_pickup_shipment_without_transport_box));
                shipmentCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_SELECT_PICKUP_SHIPMENT_WITHOUT_TRANSPORT_BOX_COST));
                costSum = costSum + GarderixDefinition.CALIBRATION_ORDER_SELECT_PICKUP_SHIPMENT_WITHOUT_TRANSPORT_BOX_COST;
            }

            // Example: with a type price of 100, packaging 10 and pickup 20, costSum is 130; the
            // VAT field shows 130 × VAT and the total field shows 130 × 1.19 = 154.7, each passed
            // through getCostValueInString for display.
            costTextView.setText(getCostValueInString(costSum));
            vatCostTextView.setText(getCostValueInString(costSum * GarderixDefinition.VAT));
            totalCostTextView.setText(getCostValueInString(costSum * 1.19));
        }
    }

    @Override
    public void onClick(View view) {
        Log.v(TAG, "onClick");
        // Views with other ids fall through to the parent's onClick.
        if (view.getId() == R.id.calibrationOrderSummarySendButton) {
            Log.v(TAG, "send button");


            // Sending needs the agreement box ticked; otherwise the click is only logged and the
            // user sees no message.
            if (agreementCheckBox.isChecked()) {
                // Once a send has been recorded in onActivityResult, further clicks only log a
                // warning instead of mailing the order again.
                if (!sentCalibrationOrderViaEmail) {
                    sendCalibrationOrderMail(calibrationOrder);
                } else {
                    Log.w(TAG, "mail is sent");
                }
            } else {
                Log.v(TAG, "agreementCheckBox not checked");
            }
        } else if (view.getId() == R.id.calibrationOrderSummaryAgreementReadTextView) {
            Log.v(TAG, "read agreement");
            // Opens the agreement text screen; the checkbox state is left as it is.
            showCalibrationOrderGBTActivity();
        } else {
            super.onClick(view);
        }
    }

    private void showCalibrationOrderGBTActivity() {
        Log.v(TAG, "showCalibrationOrderGBTActivity");
        Intent calibrationOrderGBTActivity = new Intent(this, CalibrationOrderGBTActivity.class);
        startActivity(calibrationOrderGBTActivity);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.v(TAG, "onCheckedChanged " + isChecked);

        // The agreement box needs no handling here because its state is read directly on each send
        // click.
        if (buttonView.getId() == R.id.calibrationOrderSummaryAgreementCheckBox) {
            Log.v(TAG, "calibrationOrderSummaryAgreementCheckBox changed");
        } else {
            super.onCheckedChanged(buttonView, isChecked);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult " + requestCode + " result: " + resultCode);

        // This request code alone counts as sent, whatever resultCode comes back; the order is
        // then saved and the confirmation dialog shown, and the super call still runs for every
        // request.
        if (requestCode == REQUEST_EMAIL_CALIBRATION_ORDER) {
            sentCalibrationOrderViaEmail = true;
            mAppEngine.getSqliteEngine().addCalibrationOrder(calibrationOrder);
            showCalibrationOrderDoneDialog();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        Log.v(TAG, "onBackPressed");

        Intent returnIntent = new Intent();
        // setResult must come before super.onBackPressed, which finishes the activity; the caller
        // gets RESULT_OK only after the order was sent, otherwise RESULT_CANCELED, with an empty
        // intent either way.
        if (sentCalibrationOrderViaEmail)
            setResult(Activity.RESULT_OK, returnIntent);
        else
            setResult(Activity.RESULT_CANCELED, returnIntent);
        super.onBackPressed();
    }

    private void showCalibrationOrderDoneDialog() {

        Log.v(TAG, "showCalibrationOrderDoneDialog");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.calibration_orders));
        // The order number is filled into the format string; because the dialog is not cancelable,
        // only the close button dismisses it.
        builder.setMessage(String.format(getResources().getString(R.string.calibration_order_done_text),
                calibrationOrder.getOrderNumber()))
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }
}
