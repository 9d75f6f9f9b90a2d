/*
 * Converts between app data and JSON: it reads a weather service reply into a WeatherInfo and
 * flattens a user profile plus one measurement into a single JSON object. Parsing is an instance
 * method and fails soft, returning whatever fields were set before a JSONException stopped it.
 * Building is static, needs a Context to turn layer, soil type and soil group into text and to
 * obtain the photo and logo strings, and yields null when inputs are missing or building fails.
 * The key constants fix the field names that readers of the produced JSON see.
 */
package de.garderix.terratestapp.module;

import android.content.Context;
import android.util.Log;

import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.data.UserProfile;
import de.garderix.terratestapp.data.WeatherInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParserEngine {
    /**
     * Log tag used for the debug dump of the built JSON.
     */
    public static final String TAG = "JsonParserEngine";
    /**
     * Output keys written by createJSON; changing any string renames that field for every reader
     * of the produced JSON.
     */
    private static final String GARDERIX_TAG_WEATHER = "weather";
    private static final String GARDERIX_TAG_MANUFACTURER = "manufacturer";
    private static final String GARDERIX_TAG_CALIBRATION_FACTOR = "calibrationFactor";
    private static final String GARDERIX_TAG_TITLE = "title";
    private static final String GARDERIX_TAG_FIRST_NAME = "firstName";
    private static final String GARDERIX_TAG_LAST_NAME = "lastName";
    private static final String GARDERIX_TAG_POSITION = "position";
    private static final String GARDERIX_TAG_COMPANY = "company";
    private static final String GARDERIX_TAG_ADDRESS = "address";
    private static final String GARDERIX_TAG_POSTCODE = "postcode";
    private static final String GARDERIX_TAG_CITY = "city";
    private static final String GARDERIX_TAG_COUNTRY = "country";
    private static final String GARDERIX_TAG_TELEPHONE = "telephone";
    private static final String GARDERIX_TAG_FAX = "fax";
    private static final String GARDERIX_TAG_EMAIL = "email";
    private static final String GARDERIX_TAG_WEB = "web";
    private static final String GARDERIX_TAG_PLACE = "place";
    private static final String GARDERIX_TAG_CUSTOMER = "customer";
    private static final String GARDERIX_TAG_POINT = "point";
    private static final String GARDERIX_TAG_EVD = "evd";
    private static final String GARDERIX_TAG_EV2 = "ev2";
    private static final String GARDERIX_TAG_LAYER = "layer";
    private static final String GARDERIX_TAG_SOIL_TYPE = "soilType";
    private static final String GARDERIX_TAG_SOIL_GROUP = "soilGroup";
    private static final String GARDERIX_TAG_PHOTO = "photo";
    private static final String GARDERIX_TAG_LOGO_ICON = "logoIcon";
    /**
     * Public, unlike the other output keys, so code outside this class can refer to the result
     * message field by the same name.
     */
    public static final String GARDERIX_TAG_RESULT_MESSAGE = "resultMessage";

    // weather JSONArray
    private static final String TAG_WEATHER = "weather";
    /**
     * Keys read from each element of the reply's weather array.
     */
    private static final String TAG_ICON = "icon";
    private static final String TAG_DESCRIPTION = "description";

    // main JSONObject
    private static final String TAG_MAIN = "main";
    /**
     * Keys read as doubles from the reply's main object.
     */
    private static final String TAG_TEMP = "temp";
    private static final String TAG_HUMIDITY = "humidity";

    /**
     * Fills a fresh WeatherInfo from a weather reply; on any JSON error it returns the object as
     * far as it got, never null.
     */
    public WeatherInfo parserWeatherInfo(String jsonResponse) {
        WeatherInfo weatherInfo = new WeatherInfo();
        try {
            // Malformed text throws here, so an entirely unset WeatherInfo is returned.
            JSONObject jsonObj = new JSONObject(jsonResponse);

            // getJSONArray throws when the key is missing or not an array, which also skips
            // temperature and humidity below.
            JSONArray weatherObjArr = jsonObj.getJSONArray(TAG_WEATHER); //weather array
            if(weatherObjArr != null){
                // Every entry overwrites the same two fields, so with two entries the second one's
                // description and icon are kept.
                for (int i=0; i<weatherObjArr.length(); i++) {
                    JSONObject weatherObj = weatherObjArr.getJSONObject(i);
                    // A missing description or icon key throws and ends parsing at this entry.
                    weatherInfo.setWeather(weatherObj.getString(TAG_DESCRIPTION));
                    weatherInfo.setWeatherIcon(weatherObj.getString(TAG_ICON));
                }
            }
            // Read only after the weather array succeeded; a missing main object throws and leaves
            // temperature and humidity unset.
            JSONObject mainObj = jsonObj.getJSONObject(TAG_MAIN); //main JSONObj
            if(mainObj != null){
                // getDouble also accepts numeric strings, so "temp": "21.5" and "temp": 21.5 both
                // give 21.5.
                weatherInfo.setTemperature(mainObj.getDouble(TAG_TEMP));
                weatherInfo.setHumidity(mainObj.getDouble(TAG_HUMIDITY));
            }

        } catch (final JSONException e) {
            // The failure is only printed; callers cannot tell a partial result from a complete
            // one.
            e.printStackTrace();
        }
        return weatherInfo;
    }

    /**
     * Builds one flat JSON object from device, user and measurement fields and returns its text,
     * or null when an input is missing or a put fails.
     */
    public static String createJSON(Context context, UserProfile userProfile, MeasurementData measurementData) {
        String jsonString = null;
        // The measurement profile is required because its id and fields are read below; any null
        // here returns null without building anything.
        if (userProfile != null && measurementData != null && measurementData.getMeasurementProfile() != null) {
            try {
                JSONObject jsonObject = new JSONObject();
                MeasurementProfile measurementProfile= measurementData.getMeasurementProfile();
                // device information
                jsonObject.put(GARDERIX_TAG_MANUFACTURER, "Example Instruments Co");
                jsonObject.put(GARDERIX_TAG_CALIBRATION_FACTOR, measurementData.getCalibrationFactor());
                jsonObject.put(GARDERIX_TAG_WEATHER, measurementData.getWeather());

                // users information
                jsonObject.put(GARDERIX_TAG_TITLE, userProfile.getTitle());
                // With Android's JSONObject, putting a null value removes the key, so empty
                // profile fields are left out of the output rather than written as null.
                jsonObject.put(GARDERIX_TAG_FIRST_NAME, userProfile.getFirstName());
                jsonObject.put(GARDERIX_TAG_LAST_NAME, userProfile.getLastName());
                jsonObject.put(GARDERIX_TAG_POSITION, userProfile.getPosition());
                jsonObject.put(GARDERIX_TAG_COMPANY, userProfile.getCompany());
                jsonObject.put(GARDERIX_TAG_ADDRESS, userProfile.getAddress());
                jsonObject.put(GARDERIX_TAG_POSTCODE, userProfile.getPostcode());
                jsonObject.put(GARDERIX_TAG_CITY, userProfile.getCity());
                jsonObject.put(GARDERIX_TAG_COUNTRY, userProfile.getCountry());
                jsonObject.put(GARDERIX_TAG_TELEPHONE, userProfile.getTelephone());
                jsonObject.put(GARDERIX_TAG_FAX, userProfile.getFax());
                jsonObject.put(GARDERIX_TAG_EMAIL, userProfile.getEmail());
                jsonObject.put(GARDERIX_TAG_WEB, userProfile.getWeb());

                // result message
                jsonObject.put(GARDERIX_TAG_RESULT_MESSAGE, measurementData.getResultMessage());

                // measurement information
                if (measurementProfile.getId() == -1) { // default measurement profile
                    // Id -1 marks the default profile; placeholders keep every measurement key
                    // present, with empty strings and 0.0 for the two numeric fields.
                    jsonObject.put(GARDERIX_TAG_PLACE, "");
                    jsonObject.put(GARDERIX_TAG_CUSTOMER, "");
                    jsonObject.put(GARDERIX_TAG_POINT, "");
                    jsonObject.put(GARDERIX_TAG_EVD,0.0);
                    jsonObject.put(GARDERIX_TAG_EV2, 0.0);
                    jsonObject.put(GARDERIX_TAG_LAYER, "");
                    jsonObject.put(GARDERIX_TAG_SOIL_TYPE, "");
                    jsonObject.put(GARDERIX_TAG_SOIL_GROUP, "");
                }
                else {
                    jsonObject.put(GARDERIX_TAG_PLACE, measurementProfile.getPlace());
                    jsonObject.put(GARDERIX_TAG_CUSTOMER, measurementProfile.getCustomer());
                    jsonObject.put(GARDERIX_TAG_POINT, measurementProfile.getPoint());
                    // put with a double throws JSONException for NaN or infinite values, which
                    // makes the whole method return null.
                    jsonObject.put(GARDERIX_TAG_EVD, measurementProfile.getEvd());
                    jsonObject.put(GARDERIX_TAG_EV2, measurementProfile.getEv2());
                    // layer
                    jsonObject.put(GARDERIX_TAG_LAYER, measurementProfile.getLayerInString(context));
                    // soilType
                    jsonObject.put(GARDERIX_TAG_SOIL_TYPE, measurementProfile.getSoilTypeInString(context));
                    // soilGroup
                    jsonObject.put(GARDERIX_TAG_SOIL_GROUP, measurementProfile.getSoilGroupInString(context));
                }
                // Photo and logo are added for both profile kinds; both getters take the Context
                // passed in.
                jsonObject.put(GARDERIX_TAG_PHOTO, measurementData.getPhotoBase64(context));
                jsonObject.put(GARDERIX_TAG_LOGO_ICON, userProfile.getLogoBase64(context));

                // Logs the full document at debug level, including the photo and logo strings.
                Log.d(TAG, jsonObject.toString());

                jsonString = jsonObject.toString();
            } catch (JSONException e) {
                // jsonString stays null, so a failed build looks the same to callers as a missing
                // input.
                e.printStackTrace();
            }
        }
        return jsonString;
    }

}
