package de.garderix.terratestapp.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CoordinateConversionTest {

    /**
     * 51.2 N 7.5 E is the worked example of the Python package utm (from_latlon gives
     * 395201.310 E 5673135.241 N in zone 32U); PROJ (cs2cs, +proj=utm +zone=32 +datum=WGS84) gives
     * the same to the millimetre.
     */
    @Test
    public void convertsPublishedPointToUTM() {
        CoordinateConversion conversion = new CoordinateConversion();

        assertEquals("32U 395201 5673135", conversion.latLon2UTM(51.2, 7.5));
        assertEquals(395201.310, conversion.getUTMEastingFromLatLong(51.2, 7.5), 0.001);
        assertEquals(5673135.241, conversion.getUTMNorthingFromLatLong(51.2, 7.5), 0.001);
    }
}
