/*
 * Models a calibration order: which calibration is ordered, how the device is packaged and
 * shipped, an optional notice, a pickup date, an order number and the customer profile. Prices
 * come from GarderixDefinition constants. calculateSum adds a base price chosen by order type plus
 * packaging and shipment surcharges, calculateVAT multiplies that sum by the VAT rate, and
 * calculateTotalSum adds the two. The WithCurrency methods format these results with two decimals
 * in the given locale and append a euro sign. Pickup dates are parsed from and formatted to
 * "yyyy-MM-dd HH:mm" strings.
 */
package de.garderix.terratestapp.data;

import android.util.Log;

import de.garderix.terratestapp.module.GarderixDefinition;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CalibrationOrder {

    private static final String TAG = "CalibrationOrder";

    /**
     * Values for packagingType; calculateSum adds a surcharge for each of them.
     */
    public static final int SHIPMENT_WITHOUT_PACKAGING = 0;
    public static final int SHIPMENT_WITH_ONE_PACKAGING = 1;
    public static final int SHIPMENT_WITH_TWO_PACKAGINGS = 2;

    /**
     * Values for shipmentType; they share the numbers 0 and 1 with the other constant groups, so
     * the field they are stored in decides their meaning.
     */
    public static final int SHIPMENT_PICKUP = 0;
    public static final int SHIPMENT_SELF = 1;

    /**
     * Values for calibrationOrderType; calculateSum treats any value other than
     * CALIBRATION_ORDER_10KG as the 10/15 kg order.
     */
    public static final int CALIBRATION_ORDER_10KG = 0;
    public static final int CALIBRATION_ORDER_10_15KG = 1;

    /**
     * Values for shipmentPickupTransportBoxType, which calculateSum reads only when shipmentType
     * is SHIPMENT_PICKUP.
     */
    public static final int SHIPMENT_PICKUP_WITH_TRANSPORT_BOX = 0;
    public static final int SHIPMENT_PICKUP_WITHOUT_TRANSPORT_BOX = 1;

    private Date pickupDate;

    private String notice;

    private int shipmentType;

    private int packagingType;

    private int shipmentPickupTransportBoxType;

    private boolean repairCostLimit;

    private int calibrationOrderType;

    private int id;

    private String orderNumber;

    private UserProfile userProfile;

    public String getNotice() {
        // An unset notice reads as an empty string, which toString also relies on.
        if (notice == null) {
            return "";
        }
        return notice;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public int getShipmentType() {
        return shipmentType;
    }

    public void setShipmentType(int shipmentType) {
        this.shipmentType = shipmentType;
    }

    public int getPackagingType() {
        return packagingType;
    }

    public void setPackagingType(int packagingType) {
        this.packagingType = packagingType;
    }

    public int getShipmentPickupTransportBoxType() {
        return shipmentPickupTransportBoxType;
    }

    public void setShipmentPickupTransportBoxType(int shipmentPickupTransportBoxType) {
        this.shipmentPickupTransportBoxType = shipmentPickupTransportBoxType;
    }

    public boolean isRepairCostLimit() {
        return repairCostLimit;
    }

    public void setRepairCostLimit(boolean repairCostLimit) {
        this.repairCostLimit = repairCostLimit;
    }

    public int getCalibrationOrderType() {
        return calibrationOrderType;
    }

    public void setCalibrationOrderType(int calibrationOrderType) {
        this.calibrationOrderType = calibrationOrderType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Builds the number from the current day and month plus the last four characters of deviceId;
     * a null id or one of four or fewer characters leaves orderNumber unchanged.
     */
    public void setOrderNumberWithDeviceId(String deviceId) {
        if (deviceId != null && deviceId.length() > 4){
            // <Tag><Tag><SN>
            // <Tag> ...day
            // <Tag> ...month
            // <SN> ...last four characters of the device id

            String serialNumber = deviceId.substring((deviceId.length() - 4));

            Calendar calendar = Calendar.getInstance();

            int day = calendar.get(Calendar.DAY_OF_MONTH);
            Log.v(TAG, "day " + day);

            // Calendar.MONTH counts from 0, hence the increment below; e.g. day 5 with MONTH 2 and
            // an id ending in "1234" gives "05031234".
            int month = calendar.get(Calendar.MONTH);
            Log.v(TAG, "month " + month);

            month++;

            // %02d pads day and month to two digits, so the number always starts with four digits
            // followed by the four id characters.
            orderNumber = String.format("%02d%02d%s", day, month, serialNumber);
            Log.v(TAG, "orderNumber: " + orderNumber);
        }
    }

    public void setOrderNumber(String orderNumber) {
        this.orderNumber = orderNumber;
    }

    /**
     * The total is sum times (1 + VAT), shown with exactly two decimals and the locale's
     * separators, e.g. 12.5 becomes "12.50" in English and "12,50" in German, followed by a space
     * and the euro sign.
     */
    public String getTotalSumWithCurrency(Locale locale) {
        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        String total = numberFormat.format(calculateTotalSum());
        total = total + " " + "\u20AC";
        return total;
    }

    public double calculateTotalSum() {
        // calculateSum runs twice, once here and once inside calculateVAT, so both parts reflect
        // the current field values.
        double total = 0.0f;
        total += calculateSum();
        total += calculateVAT();
        return total;
    }

    public String getVATWithCurrency(Locale locale) {
        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        String vat = numberFormat.format(calculateVAT());
        vat = vat + " " + "\u20AC";
        return vat;
    }

    /**
     * VAT is computed from calculateSum on each call rather than stored, so it follows any later
     * change to the order fields.
     */
    public double calculateVAT() {
        double vat = 0.0f;
        vat = calculateSum();
        vat = vat * GarderixDefinition.VAT;
        return vat;
    }

    public String getSumWithCurrency(Locale locale) {
        NumberFormat numberFormat = NumberFormat.getInstance(locale);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
        String sum = numberFormat.format(calculateSum());
        sum = sum + " " + "\u20AC";
        return sum;
    }

    public double calculateSum() {
        double sum =0.0f;
        // The base price depends only on whether the order type equals CALIBRATION_ORDER_10KG.
        if (getCalibrationOrderType() == CALIBRATION_ORDER_10KG) {
            sum = GarderixDefinition.CALIBRATION_ORDER_10KG_COST;
        } else {
            sum = GarderixDefinition.CALIBRATION_ORDER_10_15KG_COST;
        }
        // Packaging values outside 0 to 2 add no surcharge.
        if (getPackagingType() == SHIPMENT_WITHOUT_PACKAGING) { // ohne: 0,00 Euro, ein: 28,00 Euro, zwei: 56,00 Euro
            sum += GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_WITHOUT_PACKAGING_COST;
        } else if (getPackagingType() == SHIPMENT_WITH_ONE_PACKAGING) {
            sum += GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_ONE_PACKAGING_FOR_TRANSPORT_BOX_COST;
        } else if (getPackagingType() == SHIPMENT_WITH_TWO_PACKAGINGS) {
            sum += GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_TWO_PACKAGINGS_FOR_DEVICE_COST;
        }
        // Self shipment adds nothing; pickup adds 195 with transport box and 155 without; any other
        // value adds nothing.
        if (getShipmentType() == CalibrationOrder.SHIPMENT_SELF) {      // 0,00 Euro
            sum += GarderixDefinition.CALIBRATION_ORDER_SELF_SHIPMENT_COST;
        } else if (getShipmentType() == CalibrationOrder.SHIPMENT_PICKUP && getShipmentPickupTransportBoxType() == SHIPMENT_PICKUP_WITH_TRANSPORT_BOX) {
            sum += GarderixDefinition.CALIBRATION_ORDER_SELECT_PICKUP_SHIPMENT_WITH_TRANSPORT_BOX_COST; // 195,00 Euro
        } else if (getShipmentType() == CalibrationOrder.SHIPMENT_PICKUP) {
            sum += GarderixDefinition.CALIBRATION_ORDER_SELECT_PICKUP_SHIPMENT_WITHOUT_TRANSPORT_BOX_COST; // 155,00 Euro
        }

        return sum;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    public void setUserProfile(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    public Date getPickupDate() {
        return pickupDate;
    }

    /**
     * Returns an empty string when no pickup date is set; a null locale falls back to English.
     */
    public String getPickupDateInString(Locale locale) {
        Log.v(TAG, "getDateInString");
        String pickupDateString = "";
        if (pickupDate != null) {
            String outPattern = "yyyy-MM-dd HH:mm";

            if (locale ==null) {
                locale = Locale.ENGLISH;
            }
            SimpleDateFormat dateFormat = new SimpleDateFormat(outPattern, locale);
            pickupDateString = dateFormat.format(pickupDate);
            Log.v(TAG, "getDateInString: " + pickupDateString);
        }
        return pickupDateString;
    }

    /**
     * Null or empty input leaves pickupDate unchanged, and on a ParseException the stack trace is
     * printed and the earlier date is kept. Parsing uses the same pattern that
     * getPickupDateInString writes, so its output can be read back.
     */
    public void setPickupDateInString(String pickupDate) {
        if (pickupDate != null && pickupDate.length() > 0) {
            SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.ENGLISH);
            try {
                this.pickupDate = parser.parse(pickupDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Passing null selects the English locale for the logged text.
        Log.v(TAG, "setPickupDateInString: " + getPickupDateInString(null));
    }

    public void setPickupDate(Date pickupDate) {
        this.pickupDate = pickupDate;
    }

    @Override
    public String toString() {
        return "CalibrationOrder toString: \n" +
                "CalibrationOrderType: " + getCalibrationOrderType() + "\n" +
                "PackagingType: " + getPackagingType() + "\n" +
                "ShipmentType: " + getShipmentType() + "\n" +
                "TransportBoxType: " + getShipmentPickupTransportBoxType() + "\n" +
                "RepairCostLimit: " + isRepairCostLimit() + "\n" +
                "Notice: " + getNotice();
    }
}
