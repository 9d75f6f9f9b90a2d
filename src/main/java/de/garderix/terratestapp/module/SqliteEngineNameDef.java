/*
 * Holds the SQLite table and column names for four tables: measurement data, user profile,
 * measurement profile and calibration order. Code that builds SQL can refer to each name through
 * one constant. The constants are only unique within a table: "id", "gps_longitude" and several
 * profile fields are spelled the same in more than one table. Each constant's prefix shows which
 * table it belongs to.
 */
package de.garderix.terratestapp.module;

/**
 * This class holds only static string constants and needs no instance.
 */
public class SqliteEngineNameDef {
    // table for measurement data
    public static final String TABLE_MEASUREMENT_DATA = "measurement_data";
    /**
     * "id" is also the key column name in the other three tables, so a query joining them has to
     * qualify it with the table name.
     */
    public static final String TABLE_MEASUREMENT_DATA_ID = "id";
    public static final String TABLE_MEASUREMENT_DATA_USER_PROFILE_ID = "user_profile_id";
    public static final String TABLE_MEASUREMENT_DATA_MEASUREMENT_PROFILE_ID = "measurement_profile_id";
    public static final String TABLE_MEASUREMENT_DATA_DEVICE_ID = "device_id";
    public static final String TABLE_MEASUREMENT_DATA_SOFTWARE_VERSION = "software_version";
    public static final String TABLE_MEASUREMENT_DATA_DATE = "date";
    /**
     * This uses the same column spelling as the GPS columns of the measurement profile table.
     */
    public static final String TABLE_MEASUREMENT_DATA_GPS_LONGITUDE = "gps_longitude";
    public static final String TABLE_MEASUREMENT_DATA_GPS_LATITUDE = "gps_latitude";
    public static final String TABLE_MEASUREMENT_DATA_WEATHER = "weather";
    public static final String TABLE_MEASUREMENT_DATA_RESULT_MESSAGE = "result_message";
    /**
     * The depression, speed and curve columns each come in a group of three, numbered 1 to 3,
     * giving nine columns in all.
     */
    public static final String TABLE_MEASUREMENT_DATA_DEPRESSION_1 = "depression_1";
    public static final String TABLE_MEASUREMENT_DATA_DEPRESSION_2 = "depression_2";
    public static final String TABLE_MEASUREMENT_DATA_DEPRESSION_3 = "depression_3";
    public static final String TABLE_MEASUREMENT_DATA_SPEED_1 = "speed_1";
    public static final String TABLE_MEASUREMENT_DATA_SPEED_2 = "speed_2";
    public static final String TABLE_MEASUREMENT_DATA_SPEED_3 = "speed_3";
    public static final String TABLE_MEASUREMENT_DATA_CURVE_1 = "curve_1";
    public static final String TABLE_MEASUREMENT_DATA_CURVE_2 = "curve_2";
    public static final String TABLE_MEASUREMENT_DATA_CURVE_3 = "curve_3";
    public static final String TABLE_MEASUREMENT_DATA_PHOTO = "photo";
    /**
     * The calibration factor and calibration date are separate columns of the same row.
     */
    public static final String TABLE_MEASUREMENT_DATA_CALIBRATION_FACTOR = "calibration_factor";
    public static final String TABLE_MEASUREMENT_DATA_CALIBRATION_DATE = "calibration_date";
    public static final String TABLE_MEASUREMENT_DATA_HEAD_TYPE = "head_type";


    // table for user profile
    public static final String TABLE_USER_PROFILE = "user_profile";
    public static final String TABLE_USER_PROFILE_ID = "id";
    public static final String TABLE_USER_PROFILE_TITLE = "title";
    public static final String TABLE_USER_PROFILE_FIRST_NAME = "first_name";
    public static final String TABLE_USER_PROFILE_LAST_NAME = "last_name";
    public static final String TABLE_USER_PROFILE_POSITION = "position";
    public static final String TABLE_USER_PROFILE_COMPANY = "company";
    public static final String TABLE_USER_PROFILE_ADDRESS = "address";
    public static final String TABLE_USER_PROFILE_COUNTRY = "country";
    public static final String TABLE_USER_PROFILE_POSTCODE = "postcode";
    public static final String TABLE_USER_PROFILE_CITY = "city";
    public static final String TABLE_USER_PROFILE_TELEPHONE = "telephone";
    public static final String TABLE_USER_PROFILE_FAX = "fax";
    public static final String TABLE_USER_PROFILE_EMAIL = "email";
    public static final String TABLE_USER_PROFILE_WEB = "web";
    /**
     * The logo column is the last user profile column defined here.
     */
    public static final String TABLE_USER_PROFILE_LOGO = "logo";


    // table for measurement profile
    public static final String TABLE_MEASUREMENT_PROFILE = "measurement_profile";
    public static final String TABLE_MEASUREMENT_PROFILE_ID = "id";
    public static final String TABLE_MEASUREMENT_PROFILE_CUSTOMER = "customer";
    public static final String TABLE_MEASUREMENT_PROFILE_PLACE = "place";
    public static final String TABLE_MEASUREMENT_PROFILE_POINT = "point";
    public static final String TABLE_MEASUREMENT_PROFILE_LAYER = "layer";
    public static final String TABLE_MEASUREMENT_PROFILE_SOIL_GROUP = "soil_group";
    public static final String TABLE_MEASUREMENT_PROFILE_SOIL_TYPE = "soil_type";
    public static final String TABLE_MEASUREMENT_PROFILE_EV2 = "ev2";
    public static final String TABLE_MEASUREMENT_PROFILE_LAYER_SELF_DEFINE = "layer_self_define";
    public static final String TABLE_MEASUREMENT_PROFILE_SOIL_GROUP_SELF_DEFINE = "soil_group_self_define";
    public static final String TABLE_MEASUREMENT_PROFILE_SOIL_TYPE_SELF_DEFINE = "soil_type_self_define";
    /**
     * The table holds both ev2 and evd columns, each under its own name.
     */
    public static final String TABLE_MEASUREMENT_PROFILE_EVD = "evd";
    public static final String TABLE_MEASUREMENT_PROFILE_GPS_LONGITUDE = "gps_longitude";
    public static final String TABLE_MEASUREMENT_PROFILE_GPS_LATITUDE = "gps_latitude";


    // table for calibration order
    public static final String T_CALIBRATION_ORDER_TABLE = "calibration_order";
    public static final String T_CO_ID = "id";
    public static final String T_CO_ORDER_NUMBER = "order_number";
    /**
     * These columns reuse the user profile spellings, such as company and first_name, while
     * belonging to the calibration order table.
     */
    public static final String T_CO_USER_PROFILE_COMPANY = "company";
    public static final String T_CO_USER_PROFILE_FIRST_NAME = "first_name";
    public static final String T_CO_USER_PROFILE_LAST_NAME = "last_name";
    public static final String T_CO_USER_PROFILE_ADDRESS = "address";
    public static final String T_CO_USER_PROFILE_COUNTRY = "country";
    public static final String T_CO_USER_PROFILE_POSTCODE = "postcode";
    public static final String T_CO_USER_PROFILE_CITY = "city";
    public static final String T_CO_USER_PROFILE_TELEPHONE = "telephone";

    /**
     * The columns from here to the end describe the order itself and have no counterpart in the
     * other tables.
     */
    public static final String T_CO_TYPE = "type";
    public static final String T_CO_SHIPMENT = "shipment";
    public static final String T_CO_PACKAGING = "packaging";
    public static final String T_CO_TRANSPORT_BOX = "transport_box";
    public static final String T_CO_PICKUP_DATE = "pickup_date";
    public static final String T_CO_REPAIR_COST_LIMIT = "repair_cost_limit";
    /**
     * The notice column is the last name defined for the calibration order table.
     */
    public static final String T_CO_NOTICE = "notice";
}
