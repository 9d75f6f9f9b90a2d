package de.garderix.terratestapp.module;

/**
 * Configuration settings and constants
 * 
 */
public class GarderixDefinition {
	// temperature unit
	public static final String TEMPERATURE_UNIT = "°C";

	// degree unit
	public static final String DEGREE_UNIT = "°";

	// json file external name
	public static final String JSON_FILE_EXTENSION = ".json";

	// pdf file external name
	public static final String PDF_FILE_EXTENSION = ".pdf";

	// png external name
	public static final String IMAGE_EXTENSION_NAME = ".png";

	// mp3 external name
	public static final String MUSIC_FILE_EXTENSION = ".mp3";

	// store image direcoty
	public static final String IMAGE_STORE_DIRECTORY = "images";

	// font directoy
	public static final String FONT_STORE_DIRECTORY = "fonts";

	// audio direcoty
	public static final String MUSIC_STORE_DIRECTORY = "audios";

	// store measurement protocol direcoty
	public static final String MEASUREMENT_PROTOCOL_STORE_DIRECTORY = "measurements";

	// language
	public static final String LANGUAGE_ENGLISH = "en";
	public static final String LANGUAGE_GERMAN = "de";
	public static final String LANGUAGE_RUSSIAN = "ru";
	public static final String LANGUAGE_POLISH = "pl";

	// currency
	public static final String CURRENCY_EURO = " €";

	// vat
	public static final double VAT = 0.19;// 19%

	// calibration order cost
	public static final double CALIBRATION_ORDER_SELF_SHIPMENT_COST = 0.0;// €

	/**
	 * At the 0.19 VAT rate, the tax on this tier is 175.0 × 0.19 = 33.25.
	 */
	public static final double CALIBRATION_ORDER_10KG_COST = 175.0;// €

	/**
	 * Twice the 10 kg tier.
	 */
	public static final double CALIBRATION_ORDER_10_15KG_COST = 350.0;// €

	public static final double CALIBRATION_ORDER_SELECT_PICKUP_SHIPMENT_WITH_TRANSPORT_BOX_COST = 195.0;// €

	public static final double CALIBRATION_ORDER_SELECT_PICKUP_SHIPMENT_WITHOUT_TRANSPORT_BOX_COST = 155.0;// €

	public static final double CALIBRATION_ORDER_SELECT_SHIPMENT_ONE_PACKAGING_FOR_TRANSPORT_BOX_COST = 28.0;// €

	/**
	 * Twice the single-packaging price of 28.0.
	 */
	public static final double CALIBRATION_ORDER_SELECT_SHIPMENT_TWO_PACKAGINGS_FOR_DEVICE_COST = 56.0;// €

	public static final double CALIBRATION_ORDER_SELECT_SHIPMENT_WITHOUT_PACKAGING_COST = 0.0;// €

	// file Buffer length
	public static final int TTD_FILE_BUFFER_LEN = 512;

	public static final String TTD_FILENAME = "ttd_dummy";

	public static final String TTD_FILE_EXTENSION = ".TTD";

	// invalid value
	public static final String INVALID_VALUE = "N/A";

	// garderix calibration date time format
	public static final String GARDERIX_DEVICE_CALIBRATION_DATE_FORMAT = "yy-MM-dd";

	public static final float MEASUREMENT_TIME_INTERVAL = 0.2f;

	public static final double MEASUREMENT_EVD_FACTOR = 22.5;

	public static final String CAPTURE_PHOTO_TEMP_PATH = "/tmp";

	// garderix directory
	public static final String GARDERIX_OPEN_DIR = "/GARDERIX/";

	// Log filename
	public static final String GARDERIX_LOGFILE_NAME = "garderix_logfile.log";

	// bluetooth device

	// measurement ping interval time in ms
	public static final int MEASUREMENT_PING_INTERVAL_IN_MILLISECOND = 500;

	// keep alive ping interval time in ms
	public static final int KEEP_ALIVE_PING_INTERVAL_IN_MILLISECOND = 5000;

	// measurement start concurrent time in ms
	public static final int START_MEASUREMENT_TIME_IN_MILLISECOND = 4000;

	// measure block time in ms
	public static final int BLOCK_MEASUREMENT_TIME_IN_MILLISECOND = 2000;

	public static final int PHOTO_MAX_SIZE = 1000;

	/**
	 * Values 0 to 3 order the reminders from 30 days ahead down to the due day.
	 */
	public static final int CALIBRATION_REMINDER_30_DAYS = 0;
	public static final int CALIBRATION_REMINDER_3_DAYS = 1;
	public static final int CALIBRATION_REMINDER_1_DAY = 2;
	public static final int CALIBRATION_REMINDER_0_DAY = 3;
	
	public static final String USER_PROFILE_ICON = "user_profile_icon.png";
	
	/**
	 * JPEG quality on the 0 to 100 scale.
	 */
	public static final int GARDERIX_PHOTO_JPEG_QUALITY = 80;
}
