/*
 * Checks the net, VAT and total of calibration orders picked up by courier, for both weight types,
 * against sums built from the price constants. Each weight is combined with its box choice and the
 * packaging that choice allows.
 */
package de.garderix.terratestapp.data;

import static org.junit.Assert.assertEquals;

import de.garderix.terratestapp.module.GarderixDefinition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Order sums for both weights with pickup with and without transport box, against the price list. */
@RunWith(RobolectricTestRunner.class)
public class CalibrationOrderTest {

    @Test
    public void pickupSumsFollowThePriceList() {
        // Indexed by the order type, so this only holds while CALIBRATION_ORDER_10KG is 0 and
        // CALIBRATION_ORDER_10_15KG is 1.
        double[] weightCosts = {GarderixDefinition.CALIBRATION_ORDER_10KG_COST, GarderixDefinition.CALIBRATION_ORDER_10_15KG_COST};
        for (int type : new int[] {CalibrationOrder.CALIBRATION_ORDER_10KG, CalibrationOrder.CALIBRATION_ORDER_10_15KG}) {
            // with the box one packaging may be chosen, without it two (as the pickup screen offers)
            check(type, CalibrationOrder.SHIPMENT_PICKUP_WITH_TRANSPORT_BOX, CalibrationOrder.SHIPMENT_WITH_ONE_PACKAGING,
                    weightCosts[type] + GarderixDefinition.CALIBRATION_ORDER_SELECT_PICKUP_SHIPMENT_WITH_TRANSPORT_BOX_COST
                            + GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_ONE_PACKAGING_FOR_TRANSPORT_BOX_COST);
            check(type, CalibrationOrder.SHIPMENT_PICKUP_WITHOUT_TRANSPORT_BOX, CalibrationOrder.SHIPMENT_WITH_TWO_PACKAGINGS,
                    weightCosts[type] + GarderixDefinition.CALIBRATION_ORDER_SELECT_PICKUP_SHIPMENT_WITHOUT_TRANSPORT_BOX_COST
                            + GarderixDefinition.CALIBRATION_ORDER_SELECT_SHIPMENT_TWO_PACKAGINGS_FOR_DEVICE_COST);
        }
    }

    private static void check(int type, int box, int packaging, double net) {
        CalibrationOrder order = new CalibrationOrder();
        order.setCalibrationOrderType(type);
        order.setShipmentType(CalibrationOrder.SHIPMENT_PICKUP);
        order.setShipmentPickupTransportBoxType(box);
        order.setPackagingType(packaging);
        String what = "type " + type + " box " + box;
        assertEquals(what, net, order.calculateSum(), 1e-9);
        // VAT is a fraction of the net: at a rate of 0.19, a net of 100 gives 19 VAT and a total
        // of 119.
        assertEquals(what, net * GarderixDefinition.VAT, order.calculateVAT(), 1e-9);
        assertEquals(what, net * (1 + GarderixDefinition.VAT), order.calculateTotalSum(), 1e-9);
    }
}
