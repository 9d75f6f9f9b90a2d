/*
 * Holds the data of one measurement profile in mutable fields, which are set and read through
 * plain accessors, and no setter checks its input. Layer, soil type and soil group are stored as
 * int codes from the public constants. Each of the three has a free-text field, and its *InString
 * method returns that text when the code is the self-define value and the text is not null. Those
 * methods turn codes into localized strings through the given Context, and any code outside the
 * named cases falls to the value_0 string. The two numeric values are formatted with one decimal
 * for a Locale, and a value of zero or below is shown as "N/A".
 */
package de.garderix.terratestapp.data;

import android.content.Context;

import de.garderix.terratestapp.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * This class represents the profile. A profile contains all information needed for a measurement.
 */
public class MeasurementProfile
{
    /** The profile id **/
    private int id;

    /** Name of the construction place **/
    private String place;

    /** Name of the customer **/
    private String customer;

    /** Name of the construction point**/
    private String point;

    /** GPS coordinates of the measurement place**/
    private double gpsLatitude;
    /**
     * Both coordinates are plain doubles with no range check, and a profile whose coordinates were
     * never set reads 0.0 for both.
     */
    private double gpsLongitude;

    /** EVD- and EV2-Value **/
    private double evd;
    /**
     * Like evd, a value of 0.0 or below counts as not measured: isEv2Valid returns false and
     * getEv2InString yields "N/A".
     */
    private double ev2;

    /** Self defined layer **/
    private String layerSelfDefine;

    /**
     * Building layer during the measurement
     */
    public static final int MEASUREMENT_PROFILE_LAYER_0 = 0;
    public static final int MEASUREMENT_PROFILE_LAYER_1 = 1;
    public static final int MEASUREMENT_PROFILE_LAYER_2 = 2;
    public static final int MEASUREMENT_PROFILE_LAYER_3 = 3;
    public static final int MEASUREMENT_PROFILE_LAYER_4 = 4;
    /**
     * The self-define code is the last layer code, 5, and when it is chosen layerSelfDefine
     * supplies the displayed text.
     */
    public static final int MEASUREMENT_PROFILE_LAYER_SELF_DEFINE = 5;
    /**
     * Holds a MEASUREMENT_PROFILE_LAYER_* code only by convention, since setLayer accepts any int
     * and getLayerInString treats unknown values like code 0.
     */
    private int layer;

    /** Self defined soil type **/
    private String soilTypeSelfDefine;

    /**
     * Soil type of the measurement place
     */
    public static final int MEASUREMENT_PROFILE_SOIL_TYPE_0 = 0;
    public static final int MEASUREMENT_PROFILE_SOIL_TYPE_1 = 1;
    public static final int MEASUREMENT_PROFILE_SOIL_TYPE_2 = 2;
    public static final int MEASUREMENT_PROFILE_SOIL_TYPE_3 = 3;
    /**
     * Soil type has one code fewer than layer and soil group, so its self-define value is 4, not
     * 5, and codes from the three families must not be mixed.
     */
    public static final int MEASUREMENT_PROFILE_SOIL_TYPE_SELF_DEFINE = 4;
    private int soilType;

    /** Self defined soil group **/
    private String soilGroupSelfDefine;

    /**
     * Soil group of the measurement place
     */
    public static final int MEASUREMENT_PROFILE_SOIL_GROUP_0 = 0;
    public static final int MEASUREMENT_PROFILE_SOIL_GROUP_1 = 1;
    public static final int MEASUREMENT_PROFILE_SOIL_GROUP_2 = 2;
    public static final int MEASUREMENT_PROFILE_SOIL_GROUP_3 = 3;
    public static final int MEASUREMENT_PROFILE_SOIL_GROUP_4 = 4;
    public static final int MEASUREMENT_PROFILE_SOIL_GROUP_SELF_DEFINE = 5;
    /**
     * Same scheme as layer: any int is accepted, and unknown values display like code 0.
     */
    private int soilGroup;

    /** Whether the profile is selected **/
    private boolean selected;

    /** Returns the id of the profile.
     *
     * */
    public int getId() {
        return id;
    }

    public void setId(final int id) {
        this.id = id;
    }

    /** Returns the place of the measurement profile
     *
     * */
    public String getPlace() {
        return place;
    }

    public void setPlace(final String place) {
        this.place = place;
    }

    /** Returns the customer of the measurement profile
     *
     * */
    public String getCustomer() {
        return customer;
    }

    public void setCustomer(final String customer) {
        this.customer = customer;
    }

    /** Returns the point of the measurement profile
     *
     * */
    public String getPoint() {
        return point;
    }

    public void setPoint(final String point) {
        this.point = point;
    }

    /** Returns the latitude of the measurement profile
     *
     * */
    public double getGpsLatitude() {
        return gpsLatitude;
    }

    public void setGpsLatitude(final double gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    /** Returns the longitude of the measurement profile
     *
     * */
    public double getGpsLongitude() {
        return gpsLongitude;
    }

    public void setGpsLongitude(final double gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    /** Returns the EVD-Value of the measurement profile
     *
     * */
    public double getEvd() {
        return evd;
    }

    public void setEvd(final double evd) {
        this.evd = evd;
    }

    public double getEv2() {
        return ev2;
    }

    public void setEv2(final double ev2) {
        this.ev2 = ev2;
    }

    /** Returns the layer of the measurement profile
     *
     * */
    public int getLayer() {
        return layer;
    }

    /**
     * Only code 5 counts, so a layerSelfDefine text set while another code is active is ignored
     * here and by getLayerInString.
     */
    public boolean isLayerSelfDefine() {
        return getLayer() == MEASUREMENT_PROFILE_LAYER_SELF_DEFINE;
    }

    /**
     * Example: layer 3 returns the layer_value_3 resource, layer 5 with layerSelfDefine "Fill"
     * returns "Fill", and layer 5 with null text returns the shared self-define resource. Layer 0,
     * -1 or 9 all return layer_value_0, because code 0 has no case of its own and is handled by
     * default.
     */
    public String getLayerInString(final Context context) {
        switch (getLayer()) {
            case MEASUREMENT_PROFILE_LAYER_1:
                return context.getResources().getString(R.string.profile_measurement_profile_layer_value_1);
            case MEASUREMENT_PROFILE_LAYER_2:
                return context.getResources().getString(R.string.profile_measurement_profile_layer_value_2);
            case MEASUREMENT_PROFILE_LAYER_3:
                return context.getResources().getString(R.string.profile_measurement_profile_layer_value_3);
            case MEASUREMENT_PROFILE_LAYER_4:
                return context.getResources().getString(R.string.profile_measurement_profile_layer_value_4);
            case MEASUREMENT_PROFILE_LAYER_SELF_DEFINE:
                // An empty string is not null, so it is returned as is rather than replaced by the
                // resource text.
                if (getLayerSelfDefine() != null) return getLayerSelfDefine();
                else return context.getResources().getString(R.string.profile_measurement_profile_self_define);
            default:
                return context.getResources().getString(R.string.profile_measurement_profile_layer_value_0);
        }
    }

    public void setLayer(final int layer) {
        this.layer = layer;
    }

    /** Returns the soil type of the measurement profile
     *
     * */
    public int getSoilType() {
        return soilType;
    }

    public boolean isSoilTypeSelfDefine() {
        return getSoilType() == MEASUREMENT_PROFILE_SOIL_TYPE_SELF_DEFINE;
    }

    /**
     * Follows the same resolution scheme as getLayerInString, with 4 as the self-define code and
     * value_0 for code 0 and any unknown code.
     */
    public String getSoilTypeInString(final Context context) {
        // Reads the field directly rather than through getSoilType, and both give the same value
        // here.
        switch (soilType) {
            case MEASUREMENT_PROFILE_SOIL_TYPE_1:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_type_value_1);
            case MEASUREMENT_PROFILE_SOIL_TYPE_2:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_type_value_2);
            case MEASUREMENT_PROFILE_SOIL_TYPE_3:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_type_value_3);
            case MEASUREMENT_PROFILE_SOIL_TYPE_SELF_DEFINE:
                if (getSoilTypeSelfDefine() != null) return getSoilTypeSelfDefine();
                else return context.getResources().getString(R.string.profile_measurement_profile_self_define);
            default:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_type_value_0);
        }
    }

    public void setSoilType(final int soilType) {
        this.soilType = soilType;
    }

    /** Returns the soil group of the measurement profile
     *
     * */
    public int getSoilGroup() {
        return soilGroup;
    }

    public boolean isSoilGroupSelfDefine() {
        return getSoilGroup() == MEASUREMENT_PROFILE_SOIL_GROUP_SELF_DEFINE;
    }

    /**
     * Resolves soil group codes 1 to 4 to their own resources, code 5 to the self-define text or
     * its fallback, and anything else to value_0.
     */
    public String getSoilGroupInString(final Context context) {
        switch (getSoilGroup()) {
            case MEASUREMENT_PROFILE_SOIL_GROUP_1:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_group_value_1);
            case MEASUREMENT_PROFILE_SOIL_GROUP_2:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_group_value_2);
            case MEASUREMENT_PROFILE_SOIL_GROUP_3:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_group_value_3);
            case MEASUREMENT_PROFILE_SOIL_GROUP_4:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_group_value_4);
            case MEASUREMENT_PROFILE_SOIL_GROUP_SELF_DEFINE:
                if (getSoilGroupSelfDefine() != null) return getSoilGroupSelfDefine();
                else return context.getResources().getString(R.string.profile_measurement_profile_self_define);
            default:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_group_value_0);
        }
    }

    /**
     * Selects by the same codes as getSoilGroupInString but returns the second set of resources,
     * whose names end in 1 (value_01, value_11 and so on). The self-define branch and its fallback
     * are the same in both methods.
     */
    public String getSoilGroupInString2(final Context context) {
        switch (getSoilGroup()) {
            case MEASUREMENT_PROFILE_SOIL_GROUP_1:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_group_value_11);
            case MEASUREMENT_PROFILE_SOIL_GROUP_2:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_group_value_21);
            case MEASUREMENT_PROFILE_SOIL_GROUP_3:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_group_value_31);
            case MEASUREMENT_PROFILE_SOIL_GROUP_4:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_group_value_41);
            case MEASUREMENT_PROFILE_SOIL_GROUP_SELF_DEFINE:
                if (getSoilGroupSelfDefine() != null) return getSoilGroupSelfDefine();
                else return context.getResources().getString(R.string.profile_measurement_profile_self_define);
            default:
                return context.getResources().getString(R.string.profile_measurement_profile_soil_group_value_01);
        }
    }

    public void setSoilGroup(final int soilGroup) {
        this.soilGroup = soilGroup;
    }

    /** Returns, whether the measurement profile is selected
     *
     * */
    public boolean isSelected() {
        // Plain flag, which no other method in this class reads.
        return selected;
    }

    public void setSelected(final boolean selected) {
        this.selected = selected;
    }

    @Override
    public String toString() {
        // Debug dump of the stored codes and raw doubles; layer, soil type and soil group appear
        // as ints, not resolved strings, and the self-define texts and the selected flag are left
        // out.
        return "MeasurementProfile: "
                + "\nId: " + getId()
                + "\nPlace" + getPlace()
                + "\nCustomer: " + getCustomer()
                + "\nPoint: " + getPoint()
                + "\nGpsLatitude: " + getGpsLatitude()
                + "\nGpsLongitude: " + getGpsLongitude()
                + "\nEvd: " + getEvd()
                + "\nEv2: " + getEv2()
                + "\nLayer: " + getLayer()
                + "\nSoilType: " + getSoilType()
                + "\nSoilGroup: " + getSoilGroup();

    }

    /**
     * Example: evd 12.345 gives "12,3" with Locale.GERMANY and "12.3" with Locale.US, and 7 gives
     * "7.0" because the minimum of one fraction digit pads it. Values of zero or below return the
     * fixed text "N/A", which is not localized.
     */
    public String getEvdInString(final Locale locale) {
        if (getEvd() > 0.0) {
            NumberFormat nf = NumberFormat.getInstance(locale);
            nf.setMaximumFractionDigits(1);
            nf.setMinimumFractionDigits(1);
            return nf.format(getEvd());
        }
        else return "N/A";
    }

    /**
     * Uses the same > 0.0 test as getEvdInString, so the value is shown as a number exactly when
     * this returns true; NaN also fails the test.
     */
    public boolean isEvdValid() { return getEvd() > 0.0; }

    /**
     * Applies the formatting of getEvdInString to ev2.
     */
    public String getEv2InString(final Locale locale) {
        if (getEv2() > 0.0) {
            NumberFormat nf = NumberFormat.getInstance(locale);
            nf.setMaximumFractionDigits(1);
            nf.setMinimumFractionDigits(1);
            return nf.format(getEv2());
        }
        else return "N/A";
    }

    public boolean isEv2Valid() { return getEv2() > 0.0; }

    /**
     * May be null, so display code should go through getLayerInString, which falls back to a
     * resource string.
     */
    public String getLayerSelfDefine() {
        return layerSelfDefine;
    }

    public void setLayerSelfDefine(final String layerSelfDefine) {
        this.layerSelfDefine = layerSelfDefine;
    }

    public String getSoilTypeSelfDefine() {
        return soilTypeSelfDefine;
    }

    public void setSoilTypeSelfDefine(final String soilTypeSelfDefine) {
        this.soilTypeSelfDefine = soilTypeSelfDefine;
    }

    /**
     * May be null; the soil group *InString methods then show the shared self-define resource
     * instead.
     */
    public String getSoilGroupSelfDefine() {
        return soilGroupSelfDefine;
    }

    public void setSoilGroupSelfDefine(final String soilGroupSelfDefine) {
        this.soilGroupSelfDefine = soilGroupSelfDefine;
    }
}
