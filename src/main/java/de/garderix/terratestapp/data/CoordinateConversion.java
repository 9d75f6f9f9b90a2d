package de.garderix.terratestapp.data;

/**
 * WGS84 latitude/longitude (degrees) to UTM (metres), by the Transverse Mercator series
 * (Snyder, Map Projections - A Working Manual, USGS 1987, p. 61).
 */
public class CoordinateConversion {

    private static final double A = 6378137.0;               // WGS84 semi-major axis
    private static final double F = 1 / 298.257223563;       // WGS84 flattening
    private static final double E2 = F * (2 - F);            // first eccentricity squared
    private static final double EP2 = E2 / (1 - E2);         // second eccentricity squared
    private static final double K0 = 0.9996;
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWXX"; // 8 degree bands from 80S, X reaches 84N

    /**
     * For example "32U 461344 5481745": zone, latitude band, easting and northing to the metre.
     */
    public String latLon2UTM(double latitude, double longitude) {
        double[] utm = toUTM(latitude, longitude);
        int band = Math.min(BANDS.length() - 1, Math.max(0, (int) Math.floor((latitude + 80) / 8)));
        return getZone(latitude, longitude) + "" + BANDS.charAt(band) + " " + Math.round(utm[0]) + " " + Math.round(utm[1]);
    }

    public double getUTMNorthingFromLatLong(double latitude, double longitude) {
        return toUTM(latitude, longitude)[1];
    }

    public double getUTMEastingFromLatLong(double latitude, double longitude) {
        return toUTM(latitude, longitude)[0];
    }

    /**
     * Six degree zones from 180W, with the exceptions for south-west Norway (32V) and Svalbard.
     */
    private static int getZone(double latitude, double longitude) {
        if (latitude >= 56 && latitude < 64 && longitude >= 3 && longitude < 12) return 32;
        if (latitude >= 72 && latitude < 84 && longitude >= 0 && longitude < 42)
            return longitude < 9 ? 31 : longitude < 21 ? 33 : longitude < 33 ? 35 : 37;
        return (int) Math.floor((longitude + 180) / 6) % 60 + 1;
    }

    /**
     * Returns {easting, northing}: false easting 500000 m, false northing 10000000 m south of the
     * equator.
     */
    private static double[] toUTM(double latitude, double longitude) {
        double phi = Math.toRadians(latitude);
        double lambda0 = Math.toRadians((getZone(latitude, longitude) - 1) * 6 - 180 + 3);
        double sin = Math.sin(phi), cos = Math.cos(phi), tan = Math.tan(phi);
        double e4 = E2 * E2, e6 = e4 * E2;

        double n = A / Math.sqrt(1 - E2 * sin * sin);
        double t = tan * tan;
        double c = EP2 * cos * cos;
        double a = cos * (Math.toRadians(longitude) - lambda0);
        // meridian arc length from the equator
        double m = A * ((1 - E2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * phi
                - (3 * E2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * phi)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * phi)
                - (35 * e6 / 3072) * Math.sin(6 * phi));

        double easting = K0 * n * (a + (1 - t + c) * Math.pow(a, 3) / 6
                + (5 - 18 * t + t * t + 72 * c - 58 * EP2) * Math.pow(a, 5) / 120) + 500000.0;
        double northing = K0 * (m + n * tan * (a * a / 2
                + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * EP2) * Math.pow(a, 6) / 720));
        if (latitude < 0) {
            northing += 10000000.0;
        }
        return new double[] { easting, northing };
    }
}
