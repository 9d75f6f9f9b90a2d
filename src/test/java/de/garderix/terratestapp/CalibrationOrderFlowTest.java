/*
 * Drives two calibration flows through the real screens. One opens the debug calibration reminder
 * from the settings and checks that declining starts nothing while accepting opens the order
 * selection. The other connects a classic Bluetooth device, then walks an order from the reminder
 * through selection, pickup address, shipment options and summary to the mail chooser, and checks
 * the kept order in the order list and the database. The helpers hand each started intent to the
 * next screen, feed results back by hand and idle the main looper after dialog buttons.
 */
package de.garderix.terratestapp;

import static de.garderix.terratestapp.TestSupport.clickPreference;
import static de.garderix.terratestapp.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import de.garderix.terratestapp.host.MeasuringDevice;
import de.garderix.terratestapp.module.GarderixEngine;
import de.garderix.terratestapp.module.SettingsEngine;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/** J23 calibration reminder from the settings, J22 calibration order from the reminder to the order list. */
@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class CalibrationOrderFlowTest {
    /**
     * Only the order test switches a device on; tearDown switches it off only when one was made.
     */
    private MeasuringDevice device;

    @After
    public void tearDown() {
        if (device != null) {
            device.switchOff();
        }
    }

    @Test
    public void debugReminderShowsDialogLeadingToOrder() {
        TestSupport.grantPermissions();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        AlertDialog reminder = openReminder(main);
        assertEquals(main.getString(R.string.calibration_deadline, 10),
                ((TextView) reminder.findViewById(R.id.calibrationReminderWarningText1TextView)).getText().toString());
        press(reminder, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(reminder.isShowing());
        // getNextStartedActivity removes the intent it returns, so after the declined dialog
        // nothing is queued, while the accepted one below queues the selection screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        press(openReminder(main), DialogInterface.BUTTON_POSITIVE);
        assertEquals(CalibrationOrderSelectActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void orderIsChosenSummedSentAndKept() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        TestSupport.grantPermissions();
        // The Bluetooth type is stored before the home screen is built, so the chooser opened by
        // the button lists classic devices.
        new SettingsEngine(RuntimeEnvironment.getApplication()).setBTType(SettingsEngine.BT_CLASSIC);
        device = new MeasuringDevice("00:11:22:33:44:55", "TT device");
        device.setDeviceId("TT4000A04D2");
        device.setBattery(77);
        device.switchOn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.bluetoothButton).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        GarderixEngine engine = ((GarderixApplication) main.getApplication()).getGarderixBlEngine();
        // Waits until the engine holds the battery value set on the device, so data has been read
        // from it before the order is made.
        runUntil(() -> engine.getBatteryValue() == 77);
        // The expected order number is today's day and month followed by the four characters that
        // end the device id set above.
        String orderNumber = new SimpleDateFormat("ddMM").format(new Date()) + "04D2";

        press(openReminder(main), DialogInterface.BUTTON_POSITIVE);
        CalibrationOrderSelectActivity select = next(CalibrationOrderSelectActivity.class);
        click(select, R.id.calibrationOrder10_15KGRadioButton, R.id.calibrationOrderPickupShipmentRadioButton,
                R.id.calibrationOrderPickupAddressButton);
        // Peeking keeps the address intent queued for next() below, while this copy is the key for
        // routing the address screen's result back to the selection screen.
        Intent addressIntent = shadowOf(select).peekNextStartedActivity();
        CalibrationOrderPickupShipmentUserProfileActivity address =
                next(CalibrationOrderPickupShipmentUserProfileActivity.class);
        SettingsTest.enterContact(address);
        address.finish();
        // receiveResult plays the part the framework would after finish(), delivering the entered
        // contact to the selection screen.
        shadowOf(select).receiveResult(addressIntent, shadowOf(address).getResultCode(), shadowOf(address).getResultIntent());
        ((DatePicker) select.findViewById(R.id.calibrationOrderPickupDateFromDatePicker)).updateDate(2027, 0, 20);
        select.findViewById(R.id.nextButton).performClick();

        CalibrationOrderSelectPickupShipmentActivity shipment = next(CalibrationOrderSelectPickupShipmentActivity.class);
        // The repair-cost offer box is clicked twice and so ends unticked; the last click opens
        // the notice dialog, whose view is a text field.
        click(shipment, R.id.calibrationOrderSelectPickupShipmentWithoutTransportBoxRadioButton,
                R.id.calibrationOrderSelectPickupShipmentTwoPackagingsRadioButton,
                R.id.calibrationReparationCostOfferOptionCheckBox, R.id.calibrationReparationCostOfferOptionCheckBox,
                R.id.calibrationOrderNoticeTextButton);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(notice).getView()).setText("Bitte bis Freitag");
        press(notice, DialogInterface.BUTTON_POSITIVE);
        shipment.findViewById(R.id.nextButton).performClick();

        // 350 (10-15 kg) + 56 (two packagings) + 155 (pickup without transport box), 19 % VAT
        CalibrationOrderSummaryActivity summary = next(CalibrationOrderSummaryActivity.class);
        assertEquals("155.00 €", text(summary, R.id.calibrationOrderShipmentCostTextView));
        assertEquals("561.00 €", text(summary, R.id.calibrationOrderSummaryCostTextView));
        // Worked numbers: 350 + 56 + 155 = 561, 19 % of 561 is 106.59, and 561 + 106.59 = 667.59.
        assertEquals("106.59 €", text(summary, R.id.calibrationOrderSummaryVATCostTextView));
        assertEquals("667.59 €", text(summary, R.id.calibrationOrderSummaryTotalCostTextView));

        summary.findViewById(R.id.calibrationOrderSummaryAgreementReadTextView).performClick();
        CalibrationOrderGBTActivity terms = next(CalibrationOrderGBTActivity.class);
        assertEquals(summary.getString(R.string.calibration_order_gbt_text), text(terms, R.id.gbtTextView));

        // Ticks the agreement box, then sends; the started intent is a chooser whose EXTRA_INTENT
        // carries the mail text checked next.
        click(summary, R.id.calibrationOrderSummaryAgreementCheckBox, R.id.calibrationOrderSummarySendButton);
        Intent chooser = shadowOf(summary).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(summary.getString(R.string.mail_co_text, orderNumber,
                summary.getString(R.string.calibration_order_10_15KG),
                summary.getString(R.string.calibration_order_shipment_with_two_packaging),
                summary.getString(R.string.calibration_order_pick_up), "561.00 €", "106.59 €", "667.59 €",
                "Bitte bis Freitag", "", // the repair-cost box was ticked and unticked
                "Bau GmbH", "Anna", "Berg", "Weg 1", "45127", "Essen", "0201 555"),
                mail.getStringExtra(Intent.EXTRA_TEXT));
        // Reports the chooser as finished with RESULT_OK; the list and database checks that follow
        // expect the order to be kept.
        shadowOf(summary).receiveResult(chooser, Activity.RESULT_OK, null);

        clickPreference(SettingsTest.openSettings(main), SettingsActivity.PREF_CALIBRATION_ORDERS);
        CalibrationOrderListActivity list = next(CalibrationOrderListActivity.class);
        ListView orders = (ListView) list.findViewById(R.id.calibrationOrderListView);
        // The adapter builds the first row directly; text1 holds the order number and text2 the
        // contact's first and last name.
        View row = orders.getAdapter().getView(0, null, orders);
        assertEquals(orderNumber, ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Anna Berg", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        orders.performItemClick(row, 0, orders.getAdapter().getItemId(0));
        Intent detail = shadowOf(list).getNextStartedActivity();
        // The detail intent carries the row's id, the same id used below to load the order from
        // the SQLite engine.
        assertEquals(orders.getAdapter().getItemId(0), detail.getLongExtra(CalibrationOrderListActivity.CALIBRATION_ORDER_ID, -1));
        de.garderix.terratestapp.data.CalibrationOrder stored = ((GarderixApplication) main.getApplication())
                .getGarderixAppEngine().getSqliteEngine().getCalibrationOrderById(orders.getAdapter().getItemId(0));
        assertEquals("2027-01-20 00:00", stored.getPickupDateInString(null));
        assertEquals(orderNumber, stored.getOrderNumber());
        assertEquals("0201 555", stored.getUserProfile().getTelephone());
        // Building the detail screen with that intent must not finish it at once.
        assertFalse(Robolectric.buildActivity(CalibrationOrderDetailActivity.class, detail).setup().get().isFinishing());
    }

    /** Settings' debug reminder item returns to the home screen, which shows the reminder dialog. */
    private static AlertDialog openReminder(MainActivity main) {
        SettingsActivity settings = SettingsTest.openSettings(main);
        clickPreference(settings, SettingsActivity.PREF_DEBUG_CALIBRATION_REMINDER);
        assertTrue(settings.isFinishing());
        // The finished settings screen's result code and intent are passed to the home screen as
        // its activity result, keyed by the intent settings was opened with.
        shadowOf(main).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(),
                shadowOf(settings).getResultIntent());
        AlertDialog reminder = ShadowAlertDialog.getLatestAlertDialog();
        // The title check makes sure the latest dialog is the reminder and not an earlier one.
        assertEquals(main.getString(R.string.calibration_reminder), shadowOf(reminder).getTitle());
        return reminder;
    }

    /** Starts the screen the app asked for. */
    private static <T extends Activity> T next(Class<T> type) {
        // Consumes the next started intent, whichever screen started it, and builds that screen
        // from it so the intent's extras reach the new activity.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Dialog buttons answer through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the posted click handling, so the dialog is dismissed and any screen it
        // starts is queued before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(Activity activity, int... ids) {
        // Clicks run in the given order, and an id given twice is clicked twice.
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
