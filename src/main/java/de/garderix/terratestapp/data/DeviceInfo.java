/*
 * Holds basic device data (head type, serial number, a count and the device id) and derives a
 * software release string from the device id; Calibration and Measurement extend it.
 */
package de.garderix.terratestapp.data;

public class DeviceInfo {

    /**
     * Values for headType; a new object starts as HEAD_TYPE_10KG.
     */
    public static final int HEAD_TYPE_10KG = 0;
    public static final int HEAD_TYPE_15KG = 1;
    public static final int HEAD_TYPE_15KG_MGF = 2;

    private int headType = HEAD_TYPE_10KG;

    private String serialNumber;

    private long mCount;

    private String deviceId;

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public long getmCount() {
        return mCount;
    }

    public void setmCount(long mCount) {
        this.mCount = mCount;
    }

    public int getHeadType() {
        return headType;
    }

    public void setHeadType(int headType) {
        this.headType = headType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Only an 11-character id is used: its last four characters are read as hexadecimal and
     * divided by 100, so "01F4" gives 500 and then "5.0". Other lengths give an empty string, and
     * non-hex characters make Long.parseLong throw NumberFormatException.
     */
    public String getSoftwareRelease() {
        String release = "";
        if (deviceId != null && deviceId.length() == 11) {
            Long versionCode = Long.parseLong(deviceId.substring(7), 16);
            Double doubleRelease = Double.valueOf(versionCode / 100.0d);

            release = doubleRelease.toString();
        }
        return release;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        String strResult = "HeadType: " + headType + "\n" +
                "SN: " + serialNumber + "\n" +
                "Count: " + mCount +"\n" +
                "DeviceId: " + deviceId + "\n" +
                "Release: " + getSoftwareRelease() + "\n";
        return strResult;
    }
}
