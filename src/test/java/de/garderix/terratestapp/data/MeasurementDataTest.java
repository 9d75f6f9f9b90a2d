/*
 * Checks two rules of measurement data. A fourth drop is not added after three. The location bytes
 * of the protocol hold unsigned degrees and minutes with an S or W letter.
 */
package de.garderix.terratestapp.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/** Rules the results and the TTD files rest on: three drops make the result, the location slots of the protocol. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementDataTest {

    @Test
    public void aFourthDropIsNotAddedAndTheResultStays() {
        // The count of 3 shows the 0.900 drop was rejected, and the result stays 50.0.
        MeasurementData data = withDrops(0.400, 0.450, 0.500, 0.900);
        assertEquals(3, data.getMeasurements().size());
        assertEquals(50.0, data.getEvdResult(), 1e-9);
    }

    @Test
    public void southernAndWesternPositionsKeepUnsignedDegreesAndMinutes() {
        MeasurementData data = withDrops(0.400, 0.450, 0.500);
        data.setGpsLatitude(-33.5);
        data.setGpsLongitude(-70.25);
        // -33.5 is 33 degrees and 30.0000 minutes, so "3330.0000S". -70.25 is 70 degrees and
        // 15.0000 minutes, padded to "07015.0000W".
        assertEquals("3330.0000S07015.0000W", location(data));
        // Values between -1 and 0 have 0 whole degrees, so the hemisphere letter is all that
        // records the sign.
        data.setGpsLatitude(-0.5);
        data.setGpsLongitude(-0.25);
        assertEquals("0030.0000S00015.0000W", location(data));
    }

    private static String location(MeasurementData data) {
        // 21 bytes from offset 26: 10 for the latitude with its letter, then 11 for the longitude
        // with its letter.
        return new String(data.createMeasurementDataProtocol(), 26, 21, StandardCharsets.US_ASCII);
    }

    private static MeasurementData withDrops(double... settlements) {
        MeasurementData data = new MeasurementData();
        data.setDate(new Date());
        data.setSoftwareVersion("13.01");
        for (double settlement : settlements) {
            Measurement drop = new Measurement();
            drop.setmValue(settlement);
            drop.setSpeed(2.0);
            drop.setChartValues(new float[Measurement.GRAPH_VALUES_NUM]);
            data.addMeasurement(drop);
        }
        return data;
    }
}
