/*
 * Lets the user pick how a calibration order is shipped for pickup: with or without a transport
 * box, how many packagings, a repair-cost option, and a free-text notice. onCreate takes the
 * shared order from garderixEngine, marks it as pickup and builds the views. Each checked-change
 * event writes the choice into the order, keeps related buttons mutually exclusive and calls
 * updateViews. updateViews shows the next button only once a transport box choice and a packaging
 * are both set. The next button opens the summary screen, and an OK result from it closes this
 * screen with OK as well.
 */
package de.garderix.terratestapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.garderix.terratestapp.data.CalibrationOrder;
import de.garderix.terratestapp.module.GarderixDefinition;

public class CalibrationOrderSelectPickupShipmentActivity extends AbstractActivity implements RadioGroup.OnCheckedChangeListener {

    private static final String TAG = "CalibrationOrderSelectPickupShipmentActivity";

    /**
     * Order fetched from garderixEngine in onCreate; every selection made on this screen is
     * written into this object.
     */
    protected CalibrationOrder calibrationOrder;

    /**
     * Kept invisible until updateViews finds both a transport box choice and a packaging selected.
     */
    protected Button nextButton;
    private TextView selectPickupShipmentTextView;
    protected LinearLayout calibrationOrderSelectShipmentLinearLayout;
    private RadioButton withTransportBoxRadioButton;
    private RadioButton withoutTransportBoxRadioButton;
    protected RadioButton withoutPackagingRadioButton;
    protected RadioButton onePackagingRadioButton;
    protected RadioButton twoPackagingsRadioButton;

    protected TextView withoutPackagingCostTextView;
    protected TextView onePackagingCostTextView;
    protected TextView twoPackagingsCostTextView;

    private TextView withTransportBoxCostTextView;
    private TextView withoutTransportBoxCostTextView;

    private CheckBox reparationCostOfferOptionCheckBox;

    private Button calibrationOrderNoticeTextButton;

    /**
     * Request code for the summary screen, matched again in onActivityResult.
     */
    private static final int REQUEST_C_O_SUMMARY = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_order_select_shipment);

        calibrationOrder = garderixEngine.getCalibrationOrder();
        if (calibrationOrder == null) {
            Log.e(TAG, "calibrationOrder INVALID");
        }

        // Marks the order as pickup before the views are built; the self-shipment subclass
        // overwrites this after calling through here.
        calibrationOrder.setShipmentType(CalibrationOrder.SHIPMENT_PICKUP);

        initViews();

        setSelectShipmentTitle(this.getResources().getString(R.string.calibration_order_select_pickup_shipment_title));
    }

    protected void initViews() {
        Log.v(TAG, "initViews");

        nextButton = (Button) findViewById(R.id.nextButton);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
            // Hidden at start because nothing is selected yet; updateViews reveals it.
            nextButton.setVisibility(View.INVISIBLE);
        }

        calibrationOrderNoticeTextButton = (Button) findViewById(R.id.calibrationOrderNoticeTextButton);
        if (calibrationOrderNoticeTextButton != null) {
            calibrationOrderNoticeTextButton.setOnClickListener(this);
        }

        selectPickupShipmentTextView = (TextView) findViewById(R.id.calibrationOrderSelectPickupShipmentTextView);
        calibrationOrderSelectShipmentLinearLayout = (LinearLayout) findViewById(R.id.calibrationOrderSelectShipmentLinearLayout);

        // The transport box choices are inflated into this container; if it is absent, the
        // transport box fields stay null and checkTransportBoxValid counts that as satisfied.
        if (calibrationOrderSelectShipmentLinearLayout != null) {
            setCalibrationOrderSelectShipmentLinearLayout();
        }

        reparationCostOfferOptionCheckBox = (CheckBox) findViewById(R.id.calibrationReparationCostOfferOptionCheckBox);
        if (reparationCostOfferOptionCheckBox != null) {
            Log.v(TAG, "reparationCostOfferOptionCheckBox found");
            reparationCostOfferOptionCheckBox.setOnCheckedChangeListener(this);
        }

        // Cost labels show fixed amounts from GarderixDefinition, formatted by
        // getCostValueInString.
        withTransportBoxCostTextView = (TextView) findViewById(R.id.calibrationOrderSelectPickupShipmentWithTransportBoxCostTextVeiw);
        if (withTransportBoxCostTextView != null) {
            withTransportBoxCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_SELECT_PICKUP_SHIPMENT_WITH_TRANSPORT_BOX_COST));
        }

        withoutTransportBoxCostTextView = (TextView) findViewById(R.id.calibrationOrderSelectPickupShipmentWithoutTransportBoxCostTextView);
        if (withoutTransportBoxCostTextView != null) {
            withoutTransportBoxCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_SELECT_PICKUP_SHIPMENT_WITHOUT_TRANSPORT_BOX_COST));
        }
        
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

        // The packaging buttons report to this activity's onCheckedChanged, and that handler and
        // its helpers use them without null checks, so the layout has to provide all three.
        withoutPackagingRadioButton = (RadioButton) findViewById(R.id.calibrationOrderSelfShipmentWithoutPackagingRadioButton);
        if (withoutPackagingRadioButton != null) {
            withoutPackagingRadioButton.setOnCheckedChangeListener(this);
        } else {
            Log.e(TAG, "withoutPackagingRadioButton invalid");
        }

        onePackagingRadioButton = (RadioButton) findViewById(R.id.calibrationOrderSelectPickupShipmentOnePackagingRadioButton);
        if (onePackagingRadioButton != null) {
            onePackagingRadioButton.setOnCheckedChangeListener(this);
        } else {
            Log.e(TAG, "onePackagingRadioButton invalid");
        }

        twoPackagingsRadioButton = (RadioButton) findViewById(R.id.calibrationOrderSelectPickupShipmentTwoPackagingsRadioButton);
        if (twoPackagingsRadioButton != null) {
            twoPackagingsRadioButton.setOnCheckedChangeListener(this);
        } else {
            Log.e(TAG, "twoPackagingsRadioButton invalid");
        }

    }

    protected void setSelectShipmentTitle(String title) {
        Log.v(TAG, "setSelectShipmentTitle: " + title);
        if (selectPickupShipmentTextView != null) {
            selectPickupShipmentTextView.setText(title);
        }
    }

    /**
     * Inflates the transport box choice layout and appends it to the container. The subclass
     * overrides this to do nothing, which leaves both transport box fields null.
     */
    protected void setCalibrationOrderSelectShipmentLinearLayout() {
        Log.v(TAG, "setCalibrationOrderSelectShipmentLinearLayout");

        LayoutInflater inflater = LayoutInflater.from(this);
        View transportBoxView = null;

        transportBoxView = inflater.inflate(R.layout.layout_calibration_order_pickup_shipment, null);

        if (transportBoxView != null) {
            calibrationOrderSelectShipmentLinearLayout.addView(transportBoxView);
            withTransportBoxRadioButton = (RadioButton) transportBoxView.findViewById(R.id.calibrationOrderSelectPickupShipmentWithTransportBoxRadioButton);
            if (withTransportBoxRadioButton != null) {
                withTransportBoxRadioButton.setOnCheckedChangeListener(this);
            }

            withoutTransportBoxRadioButton = (RadioButton) transportBoxView.findViewById(R.id.calibrationOrderSelectPickupShipmentWithoutTransportBoxRadioButton);
            if (withoutTransportBoxRadioButton != null) {
                withoutTransportBoxRadioButton.setOnCheckedChangeListener(this);
            }
        } else {
            Log.e(TAG, "transportBoxView invalid");
        }

    }


    /**
     * Next opens the summary, the notice button opens the notice dialog, and any other view falls
     * back to the superclass handler.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.nextButton) {
            showCalibrationOrderSummaryActivity();
        }

        else if (v.getId() == R.id.calibrationOrderNoticeTextButton){
            showInputCalibrationOrderNoticeDialog();
        }

        else {
            super.onClick(v);
        }
    }

    /**
     * Shows a text prompt prefilled with the order's current notice; only the save button writes
     * the text back, and cancel leaves the order unchanged.
     */
    private void showInputCalibrationOrderNoticeDialog() {
        Log.v(TAG, "showInputCalibrationOrderNoticeDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getString(R.string.calibration_order_notice_text));

        final EditText input = new EditText(this);
        input.setText(calibrationOrder.getNotice());
        if (input.getText() != null) {
            // Puts the cursor after the existing notice so that typing appends to it.
            input.setSelection(input.getText().length());
        }
        builder.setView(input);

        builder.setView(input);

        // Set up the buttons
        builder.setNegativeButton(this.getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(this.getResources().getString(R.string.button_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String noticeText = input.getText().toString();
                Log.v(TAG, "noticeText: " + noticeText);
                calibrationOrder.setNotice(noticeText);
            }
        });

        AlertDialog dialog = builder.create();
        // Asks for the soft keyboard to open together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();
    }



    /**
     * One handler serves the packaging buttons, the transport box buttons and the repair checkbox.
     * Exclusivity is kept by hand: checking one button calls setChecked(false) on its siblings,
     * which re-enters this method with isChecked false and only runs updateViews. Example:
     * checking two packagings unchecks the other two and stores SHIPMENT_WITH_TWO_PACKAGINGS; the
     * next button then appears if a transport box choice is also set.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.v(TAG, "onCheckedChanged " + isChecked);
        // The repair-cost box counts when unticked too; the radio buttons only when checked.
        if (isChecked || buttonView.getId() == R.id.calibrationReparationCostOfferOptionCheckBox) {

            if (buttonView.getId() == R.id.calibrationOrderSelectPickupShipmentTwoPackagingsRadioButton) {
                Log.v(TAG, "twoPackagingsRadioButton checked");

                withoutPackagingRadioButton.setChecked(false);
                onePackagingRadioButton.setChecked(false);

                calibrationOrder.setPackagingType(CalibrationOrder.SHIPMENT_WITH_TWO_PACKAGINGS);
            }

            else if (buttonView.getId() == R.id.calibrationOrderSelfShipmentWithoutPackagingRadioButton) {
                Log.v(TAG, "calibrationOrderSelfShipmentWithoutPackagingRadio checked");

                twoPackagingsRadioButton.setChecked(false);
                onePackagingRadioButton.setChecked(false);

                calibrationOrder.setPackagingType(CalibrationOrder.SHIPMENT_WITHOUT_PACKAGING);
            }

            else if (buttonView.getId() == R.id.calibrationOrderSelectPickupShipmentOnePackagingRadioButton) {
                Log.v(TAG,"onePackagingRadioButton checked");

                twoPackagingsRadioButton.setChecked(false);
                withoutPackagingRadioButton.setChecked(false);

                calibrationOrder.setPackagingType(CalibrationOrder.SHIPMENT_WITH_ONE_PACKAGING);
            }


            else if (buttonView.getId() == R.id.calibrationOrderSelectPickupShipmentWithTransportBoxRadioButton) {
                Log.v(TAG, "withTransportBoxRadioButton checked");
                withoutTransportBoxRadioButton.setChecked(false);
                calibrationOrder.setShipmentPickupTransportBoxType(CalibrationOrder.SHIPMENT_PICKUP_WITH_TRANSPORT_BOX);
                // Changing the box choice changes which packaging options are offered and may
                // uncheck the one that becomes hidden.
                updatePackagingRadios();
            }

            else if (buttonView.getId() == R.id.calibrationOrderSelectPickupShipmentWithoutTransportBoxRadioButton) {
                Log.v(TAG, "withoutTransportBoxRadioButton checked");
                withTransportBoxRadioButton.setChecked(false);
                calibrationOrder.setShipmentPickupTransportBoxType(CalibrationOrder.SHIPMENT_PICKUP_WITHOUT_TRANSPORT_BOX);
                updatePackagingRadios();
            }

            else if (buttonView.getId() == R.id.calibrationReparationCostOfferOptionCheckBox) {
                Log.v(TAG, "calibrationReparationCostOfferOptionCheckBox clicked");

                // Looks the order up on the engine again instead of using the field, and creates
                // and registers a new one when none exists.
                CalibrationOrder calibrationOrder = garderixEngine.getCalibrationOrder();
                if (calibrationOrder == null) {
                    calibrationOrder = new CalibrationOrder();
                    garderixEngine.setCalibrationOrder(calibrationOrder);
              }

                // Reads the box's current state, so unticking stores false.
                calibrationOrder.setRepairCostLimit(buttonView.isChecked());
            }
            else {
                Log.v(TAG, "other button clicked");
                super.onCheckedChanged(buttonView, isChecked);
            }
        }

        // Runs for every event, including unchecks, so the next button always follows the current
        // state.
        updateViews();
    }


    /**
     * Required by RadioGroup.OnCheckedChangeListener; selections are handled in the CompoundButton
     * overload instead.
     */
    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
    }


    /**
     * With a transport box, the two-packaging option and its cost are hidden and unchecked.
     * Without a box, the one-packaging option and its cost are hidden and unchecked instead.
     * No-packaging stays visible in both cases. If neither box button is checked, nothing changes.
     */
    private void updatePackagingRadios() {
        Log.v(TAG, "updatePackagingRadios");

        if (withTransportBoxRadioButton.isChecked()) {
            twoPackagingsRadioButton.setVisibility(View.GONE);
            twoPackagingsRadioButton.setChecked(false);

            withoutPackagingRadioButton.setVisibility(View.VISIBLE);
            onePackagingRadioButton.setVisibility(View.VISIBLE);

            twoPackagingsCostTextView.setVisibility(View.GONE);
            onePackagingCostTextView.setVisibility(View.VISIBLE);
            withoutPackagingCostTextView.setVisibility(View.VISIBLE);

        } else if (withoutTransportBoxRadioButton.isChecked()) {
            onePackagingRadioButton.setVisibility(View.GONE);
            onePackagingRadioButton.setChecked(false);

            withoutPackagingRadioButton.setVisibility(View.VISIBLE);
            twoPackagingsRadioButton.setVisibility(View.VISIBLE);

            onePackagingCostTextView.setVisibility(View.GONE);
            twoPackagingsCostTextView.setVisibility(View.VISIBLE);
            withoutPackagingCostTextView.setVisibility(View.VISIBLE);
        }
    }



    private void updateViews() {
        Log.v(TAG, "updateViews");

        if (checkTransportBoxValid() && checkPackagingValid()) {
            nextButton.setVisibility(View.VISIBLE);
        }

        else {
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * True when either transport box button is checked. It is also true when those buttons were
     * never created, as in the self-shipment subclass, which asks for no box choice.
     */
    protected boolean checkTransportBoxValid() {
        Log.v(TAG, "checkTransportBoxValid");
        if (withTransportBoxRadioButton != null && withoutTransportBoxRadioButton != null) {
            return withTransportBoxRadioButton.isChecked() || withoutTransportBoxRadioButton.isChecked();
        }
        else {
            return true;
        }
    }

    /**
     * True if any packaging option is checked; updatePackagingRadios unchecks hidden ones, so a
     * hidden option cannot satisfy this.
     */
    protected boolean checkPackagingValid() {
        Log.v(TAG, "checkPackagingValid");

        return (withoutPackagingRadioButton.isChecked() ||
                onePackagingRadioButton.isChecked() ||
                twoPackagingsRadioButton.isChecked());
    }

    /**
     * Started for a result so that onActivityResult can react to how the summary ends.
     */
    private void showCalibrationOrderSummaryActivity() {
        Log.v(TAG, "showCalibrationOrderSummaryActivity");
        Intent i = new Intent(this, CalibrationOrderSummaryActivity.class);
        startActivityForResult(i, REQUEST_C_O_SUMMARY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG, "onActivityResult " + requestCode + " result: " + resultCode);

        // An OK from the summary is passed on to this screen's caller and this screen closes; any
        // other result leaves the user here to change the choices.
        if (requestCode == REQUEST_C_O_SUMMARY && resultCode ==  RESULT_OK) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();

        }
        super.onActivityResult(requestCode, resultCode, data);

    }
}
