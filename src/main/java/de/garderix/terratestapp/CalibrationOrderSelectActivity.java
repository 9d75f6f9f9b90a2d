/*
 * Runs the calibration order step where the user picks a weight class, a shipping mode and, for
 * pickup, an address and a pickup date. Every change to these inputs, and each resume, goes
 * through updateViews, which rebuilds the pickup panel and shows the next button only when
 * isInputValid passes. Pressing next writes the choices into the calibration order held by
 * garderixEngine and opens a shipment screen for result. A RESULT_OK from that screen closes this
 * one, while a RESULT_OK from the address screen re-reads the profile and refreshes the views.
 */
package de.garderix.terratestapp;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import de.garderix.terratestapp.data.Calibration;
import de.garderix.terratestapp.data.CalibrationOrder;
import de.garderix.terratestapp.data.UserProfile;
import de.garderix.terratestapp.module.GarderixDefinition;

import java.util.GregorianCalendar;

/**
 * Click and CompoundButton change events are handled here for the views this class knows, and any
 * other id is passed to the AbstractActivity handlers.
 */
public class CalibrationOrderSelectActivity extends AbstractActivity implements RadioGroup.OnCheckedChangeListener{

    private static final String TAG = "CalibrationOrderSelectActivity";

    private TextView calibrationOrder10KGCostTextView;
    private TextView calibrationOrder10_15KGCostTextView;
    private RadioButton calibrationOrder10KGRadioButton;
    private RadioButton calibrationOrder10_15KGRadioButton;
    private RadioGroup calibrationOrderShipmentRadioGroup;
    private LinearLayout calibrationOrderPickupShipmentInfoLinearLayout;
    private Button calibrationOrderPickupAddressButton;
    private DatePicker calibrationOrderPickupDateFromDatePicker;
    private Button nextButton;

    /**
     * Stays null until the address screen returns RESULT_OK with a valid profile, and pickup mode
     * cannot pass isInputValid while it is null.
     */
    private UserProfile calibrationOrderPickupUserProfile;

    /**
     * The two request codes let onActivityResult tell the address screen's result from the
     * shipment screen's result.
     */
    private static final int REQUEST_PICKUP_ADDRESS = 1;
    private static final int REQUEST_SELECT_SHIPMENT = 2;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration_order_select);

        calibrationOrder10KGCostTextView = (TextView) findViewById(R.id.calibrationOrder10KGCostTextView);
        if (calibrationOrder10KGCostTextView != null) {
            // The cost text is written once at creation and is not refreshed later in this class.
            calibrationOrder10KGCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_10KG_COST));
        }
        calibrationOrder10_15KGCostTextView = (TextView) findViewById(R.id.calibrationOrder10_15KGCostTextView);
        if (calibrationOrder10_15KGCostTextView != null) {
            calibrationOrder10_15KGCostTextView.setText(getCostValueInString(GarderixDefinition.CALIBRATION_ORDER_10_15KG_COST));
        }

        nextButton = (Button)findViewById(R.id.nextButton);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        calibrationOrderShipmentRadioGroup = (RadioGroup) findViewById(R.id.calibrationOrderShipmentRadioGroup);
        if (calibrationOrderShipmentRadioGroup != null) {
            calibrationOrderShipmentRadioGroup.setOnCheckedChangeListener(this);
        }

        // The weight buttons get both a change listener and a click listener, but only
        // onCheckedChanged acts on them; the click branch just logs.
        calibrationOrder10KGRadioButton = (RadioButton) findViewById(R.id.calibrationOrder10KGRadioButton);
        if (calibrationOrder10KGRadioButton != null) {
            calibrationOrder10KGRadioButton.setOnCheckedChangeListener(this);
            calibrationOrder10KGRadioButton.setOnClickListener(this);
        } else {
            Log.e(TAG,"calibrationOrder10KGRadioButton invalid");
        }

        calibrationOrder10_15KGRadioButton = (RadioButton) findViewById(R.id.calibrationOrder10_15KGRadioButton);
        if (calibrationOrder10_15KGRadioButton != null) {
            calibrationOrder10_15KGRadioButton.setOnCheckedChangeListener(this);
            calibrationOrder10_15KGRadioButton.setOnClickListener(this);
        } else {
            Log.e(TAG,"calibrationOrder10_15KGRadioButton invalid");
        }

        // The address button and date picker are not looked up here because they only exist inside
        // the panel that insertCalibrationOrderPickupShipmentInfoView inflates into this layout.
        calibrationOrderPickupShipmentInfoLinearLayout = (LinearLayout)findViewById(R.id.calibrationOrderPickupShipmentInfoLinearLayout);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // onActivityResult runs before onResume, so after the address screen returns, updateViews
        // runs once from there and again here.
        updateViews();
    }

    @Override
    public void onClick(View v) {
        Log.v(TAG,"onClick");
        int id = v.getId();
        if (id == R.id.nextButton) {
            showCalibrationOrderSelectShipmentActivity();
        }else if (id == R.id.calibrationOrderPickupAddressButton) {
                // The address button is created inside the inflated pickup panel, and each rebuild
                // of that panel attaches this listener to the new button.
                showCalibrationOrderPickupShipmentUserProfileActivity();
        }else if (id == R.id.calibrationOrder10KGRadioButton) {
            Log.v(TAG,"calibrationOrder10KGRadioButton");
        }else if (id == R.id.calibrationOrder10_15KGRadioButton) {
            Log.v(TAG,"calibrationOrder10_15KGRadioButton");
        } else {
            super.onClick(v);
        }
    }

    private void setCalibrationOrderPickupShipmentViewsVisible(boolean visible) {
        if (visible) {
            insertCalibrationOrderPickupShipmentInfoView();
        }else{
            removeCalibrationOrderPickupShipmentInfoView();
        }
    }

    /**
     * This expects onCreate to have found the shipment group, both weight buttons and the next
     * button. None of them is null-checked here or in isInputValid.
     */
    private void updateViews() {
        // Every call rebuilds the pickup panel, so a fresh address button and date picker replace
        // the previous ones each time this runs; the new picker takes over the chosen date.
        if (calibrationOrderShipmentRadioGroup.getCheckedRadioButtonId() == R.id.calibrationOrderPickupShipmentRadioButton) {
            setCalibrationOrderPickupShipmentViewsVisible(true);
        } else {
            setCalibrationOrderPickupShipmentViewsVisible(false);
        }

        if (isInputValid()) {
            // INVISIBLE rather than GONE keeps the button's space in the layout, so the screen
            // does not shift as the input becomes valid or invalid.
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true only if a shipment mode and a weight are both chosen, and pickup mode also
     * needs a stored pickup profile. For example, pickup with 10 kg checked and no address yet
     * returns false, and the same choices after a valid address return true.
     */
    private boolean isInputValid() {
        Log.v(TAG,"isInputValid " + calibrationOrderShipmentRadioGroup.isSelected());
        Log.v(TAG,"10kg " + calibrationOrder10KGRadioButton.isChecked());
        Log.v(TAG,"10 15 kg " + calibrationOrder10_15KGRadioButton.isChecked());
        if ((calibrationOrderShipmentRadioGroup.getCheckedRadioButtonId() == R.id.calibrationOrderSelfShipmentRadioButton) ||
                (calibrationOrderShipmentRadioGroup.getCheckedRadioButtonId() == R.id.calibrationOrderPickupShipmentRadioButton)) {
            if (calibrationOrder10KGRadioButton.isChecked() || calibrationOrder10_15KGRadioButton.isChecked()) {
                if (calibrationOrderShipmentRadioGroup.getCheckedRadioButtonId() == R.id.calibrationOrderPickupShipmentRadioButton) {
                    if (calibrationOrderPickupUserProfile != null) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    private void insertCalibrationOrderPickupShipmentInfoView() {
        Log.v(TAG,"insertCalibrationOrderPickupShipmentInfoView");
        // The old picker is captured before removal because removeAllViews detaches it, while this
        // field still refers to it and can supply the date the user last chose.
        DatePicker previousDatePicker = calibrationOrderPickupDateFromDatePicker;
        removeCalibrationOrderPickupShipmentInfoView();
        if (calibrationOrderPickupShipmentInfoLinearLayout != null) {
            // The panel is inflated without a parent and only attached by the addView call at the
            // end of this block.
            View pickupInfoView = LayoutInflater.from(this).inflate(R.layout.layout_calibration_order_pickup_shipment_info, null);
            if (pickupInfoView != null) {
                calibrationOrderPickupAddressButton = (Button) pickupInfoView.findViewById(R.id.calibrationOrderPickupAddressButton);
                if (calibrationOrderPickupAddressButton != null) {
                    calibrationOrderPickupAddressButton.setOnClickListener(this);
                }
                calibrationOrderPickupDateFromDatePicker = (DatePicker) pickupInfoView.findViewById(R.id.calibrationOrderPickupDateFromDatePicker);
                // setCalendarViewShown exists only from API level 11, so older devices skip the
                // call and keep the picker's default look.
                if ((calibrationOrderPickupDateFromDatePicker != null) && (Build.VERSION.SDK_INT >= 11)) {
                    calibrationOrderPickupDateFromDatePicker.setCalendarViewShown(false);
                }
                // Because the field keeps pointing at the detached picker while self shipment is
                // selected, switching back to pickup restores the date that was chosen before.
                if ((calibrationOrderPickupDateFromDatePicker != null) && (previousDatePicker != null)) {
                    calibrationOrderPickupDateFromDatePicker.updateDate(previousDatePicker.getYear(),
                            previousDatePicker.getMonth(), previousDatePicker.getDayOfMonth());
                }
                calibrationOrderPickupShipmentInfoLinearLayout.addView(pickupInfoView);
            } else {
                Log.e(TAG, "pickupInfoView invalid");
            }
        } else {
            Log.e(TAG,"calibrationOrderPickupShipmentInfoLinearLayout invalid");
        }
    }

    private void removeCalibrationOrderPickupShipmentInfoView() {
        Log.v(TAG,"removeCalibrationOrderPickupShipmentInfoView");
        if (calibrationOrderPickupShipmentInfoLinearLayout != null) {
            // This clears every child of the container, not just the pickup panel, so the
            // container is meant to hold only that panel.
            calibrationOrderPickupShipmentInfoLinearLayout.removeAllViews();
        } else {
            Log.e(TAG,"calibrationOrderPickupShipmentInfoLinearLayout invalid");
        }
    }

    private void showCalibrationOrderPickupShipmentUserProfileActivity() {
        Log.v(TAG,"showCalibrationOrderPickupShipmentUserProfileActivity");
        Intent intent = new Intent(this, CalibrationOrderPickupShipmentUserProfileActivity.class);
        startActivityForResult(intent,REQUEST_PICKUP_ADDRESS);
    }

    private void showCalibrationOrderSelectShipmentActivity() {
        Log.v(TAG,"showCalibrationOrderSelectShipmentActivity");

        // The order lives in garderixEngine, so it is reused across visits to this screen and
        // created only the first time.
        CalibrationOrder calibrationOrder = garderixEngine.getCalibrationOrder();
        if (calibrationOrder == null) {
            calibrationOrder = new CalibrationOrder();
            garderixEngine.setCalibrationOrder(calibrationOrder);
        }

        // order type 0: up to 10 kg, 1: 10 to 15 kg
        if (calibrationOrder10KGRadioButton.isChecked()) {
            calibrationOrder.setCalibrationOrderType(CalibrationOrder.CALIBRATION_ORDER_10KG);
        } else if (calibrationOrder10_15KGRadioButton.isChecked()) {
            calibrationOrder.setCalibrationOrderType(CalibrationOrder.CALIBRATION_ORDER_10_15KG);
        }

        Calibration calibration = garderixEngine.getCalibration();
        if (calibration != null) {
            // Without a calibration the order number is not set from a device id, and the order
            // continues without it.
            calibrationOrder.setOrderNumberWithDeviceId(calibration.getDeviceId());
        } else {
            Log.e(TAG,"calibration invalid, not connected to device, or device doesn't contain calibration info");
            Log.v(TAG,"no debug mode, no test mail");
        }

        // In self shipment this value is overwritten below by a fresh UserProfile, so it only
        // lasts for pickup orders.
        calibrationOrder.setUserProfile(calibrationOrderPickupUserProfile);

        if (calibrationOrderShipmentRadioGroup.getCheckedRadioButtonId() == R.id.calibrationOrderPickupShipmentRadioButton) {
            Log.v(TAG,"pickup shipment radio button checked");
            // DatePicker and GregorianCalendar both count months from 0, so picking 5 March gives
            // month 2 on both sides and the stored Date is midnight local time that day. The
            // picker is not null-checked, since in pickup mode updateViews has already inflated
            // it.
            calibrationOrder.setPickupDate(new GregorianCalendar(calibrationOrderPickupDateFromDatePicker.getYear(),
                    calibrationOrderPickupDateFromDatePicker.getMonth(), calibrationOrderPickupDateFromDatePicker.getDayOfMonth()).getTime());
            Intent intent = new Intent(this, CalibrationOrderSelectPickupShipmentActivity.class);
            startActivityForResult(intent,REQUEST_SELECT_SHIPMENT);
        } else {
            Log.v(TAG,"self shipment radio button checked");
            // The self-shipment profile is built anew from this context rather than taken from the
            // pickup address screen.
            UserProfile selfShipmentUserProfile = new UserProfile(this);
            calibrationOrder.setUserProfile(selfShipmentUserProfile);
            Intent intent = new Intent(this, CalibrationOrderSelectSelfShipmentActivity.class);
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            startActivityForResult(intent,REQUEST_SELECT_SHIPMENT);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        Log.v(TAG,"onCheckedChanged " + isChecked);
        // The two weight buttons are kept exclusive here: checking one unchecks the other. That
        // unchecking fires this method again with isChecked false for the other button, so
        // switching weights runs updateViews twice.
        if (buttonView.getId() == R.id.calibrationOrder10KGRadioButton) {
            Log.v(TAG,"calibrationOrder10KGRadioButton changed");
            if (isChecked) {
                calibrationOrder10_15KGRadioButton.setChecked(false);
            }
        } else if (buttonView.getId() == R.id.calibrationOrder10_15KGRadioButton) {
            Log.v(TAG,"calibrationOrder10_15KGRadioButton changed");
            if (isChecked) {
                calibrationOrder10KGRadioButton.setChecked(false);
            }
        } else {
            super.onCheckedChanged(buttonView, isChecked);
        }
        // This runs for every change, including unchecks and ids passed to the base class, so the
        // panel and next button always reflect the current state.
        updateViews();
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        Log.v(TAG,"onCheckedChanged radiogroup " + checkedId);
        if (checkedId == R.id.calibrationOrderSelfShipmentRadioButton) {
            Log.v(TAG,"calibrationOrderSelfShipmentRadioButton checked");
        } else if (checkedId == R.id.calibrationOrderPickupShipmentRadioButton) {
            Log.v(TAG,"calibrationOrderPickupShipmentRadioButton checked");
        }
        // Switching between self and pickup mode inserts or removes the pickup panel through
        // updateViews.
        updateViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v(TAG,"onActivityResult " + requestCode + " result: " + resultCode);
        if (requestCode == REQUEST_PICKUP_ADDRESS) {
            // A cancelled address screen leaves the previous pickup profile as it was, while an OK
            // with an invalid profile clears it so pickup can no longer pass validation.
            if (resultCode == RESULT_OK) {
                UserProfile profile = new UserProfile(this);
                if (profile.isUserProfileValid()) {
                    calibrationOrderPickupUserProfile = profile;
                } else {
                    calibrationOrderPickupUserProfile = null;
                }
                updateViews();
            }
        } else if (requestCode == REQUEST_SELECT_SHIPMENT) {
            if (resultCode == RESULT_OK) {
                // Only a successful shipment screen ends this step; any other result keeps this
                // screen open with its choices.
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
