/*
 * Runs the app's home screen: it builds the location/weather and app engines, wires eight home
 * buttons plus test, Bluetooth, GPS and microphone buttons, and keeps button labels in step with
 * the values held by SettingsEngine. onCreate creates and links the engines before the base class
 * initialises, then lays out the buttons and asks for permissions. onResume refreshes weather and
 * labels, and onPause and onDestroy stop location, Bluetooth and speech. Date editing runs through
 * a list dialog and two picker dialogs that share the dateSettingAdapter, datePicker and
 * timePicker fields and write results back into SettingsEngine. A TextToSpeech engine is created
 * in onPostCreate and stored on the application object.
 */
package de.garderix.terratestapp;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TimePicker;

import de.garderix.terratestapp.data.Calibration;
import de.garderix.terratestapp.data.WeatherInfo;
import de.garderix.terratestapp.module.GarderixEngine;
import de.garderix.terratestapp.module.LocationAndWeatherEngine;
import de.garderix.terratestapp.module.SettingsEngine;
import de.garderix.terratestapp.module.GarderixAppEngine;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Serves as listener in four roles: plain view clicks go to onClick(View), rows of the date list
 * go to onItemClick, home button presses arrive through buttonPressed and getLinearLayout, and the
 * head-type confirmation buttons go to onClick(DialogInterface, int). lwEngine, mAppEngine,
 * garderixEngine, scannerIntf and gpsButton are not declared in this class, so they come from
 * AbstractActivity or its ancestors.
 */
public class MainActivity extends AbstractActivity implements View.OnClickListener, AdapterView.OnItemClickListener, HomeButtonRelativeLayoutInterface, DialogInterface.OnClickListener {
    private final static String TAG = "MainActivity";
    /**
     * The eight button wrappers start as null and are created on the first updateHomeButtonsLayout
     * call. Later calls re-initialise the same objects instead of creating new ones. Several
     * handlers check these fields for null before use, because callbacks can arrive before the
     * first layout pass.
     */
    private HomeButtonRelativeLayout weatherButtonLinearLayout = null;
    private HomeButtonRelativeLayout dateButtonLinearLayout = null;
    private HomeButtonRelativeLayout soundButtonLinearLayout = null;
    private HomeButtonRelativeLayout headTypeButtonLinearLayout = null;
    private HomeButtonRelativeLayout textButtonLinearLayout = null;
    private HomeButtonRelativeLayout reportsButtonLinearLayout = null;
    private HomeButtonRelativeLayout importButtonLinearLayout = null;
    private HomeButtonRelativeLayout otherButtonLinearLayout = null;

    /**
     * Set only by showDateDialog and cleared by that dialog's Close button. The picker callbacks
     * and onItemClick test it for null before pushing new values into the list.
     */
    private DateSettingAdapter dateSettingAdapter = null;

    /**
     * Kept in fields so the OK handlers of the picker dialogs can read the chosen values. Each one
     * points at the picker of the most recently opened dialog of its kind.
     */
    private DatePicker datePicker = null;
    private TimePicker timePicker = null;

    /**
     * Created once in onPostCreate and shut down in onDestroy. speechEnabled is written from the
     * thread started by SpeechListener and reset to false whenever a new engine is made.
     */
    private TextToSpeech tts;
    private boolean speechEnabled = false;




    /**
     * Bound to R.id.micButton in onCreate. Its clicks open VoiceActivity through onClick(View).
     */
    protected Button voiceButton;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate");
        // Both engines are built and linked before super.onCreate runs, so they already exist
        // while the base class's onCreate executes. The activity is passed twice, as context and
        // as listener; getWeatherInfo below is the callback it receives.
        lwEngine = new LocationAndWeatherEngine(this, this);
        mAppEngine = new GarderixAppEngine(this);

        mAppEngine.setLocationAndWeatherEngine(lwEngine);
        // The app engine is stored on the application object, so objects that do not hold a
        // reference to this activity can still reach it.
        GarderixApplication app = ((GarderixApplication)getApplicationContext());
        if(app != null){
            app.setGarderixAppEngine(mAppEngine);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // The home button layout is placed inside the main layout before initButtons and
        // updateHomeButtonsLayout run. Those methods find their views by id, and a lookup done
        // earlier would not find them.
        setContentBodyView(R.layout.layout_home_buttons);

        initButtons();

        updateHomeButtonsLayout();

        voiceButton = (Button) findViewById(R.id.micButton);

        voiceButton.setOnClickListener(this);



        // If any of the five permissions is missing, all five are requested together with request
        // code 0. The outcome of the request is not handled in this class.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {



            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.CALL_PHONE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.CAMERA,
                            Manifest.permission.ACCESS_COARSE_LOCATION,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, 0);

        }





    }



    @Override
    protected void onPause() {
        super.onPause();
        // Location updates are stopped only while they are running, and the GPS icon is switched
        // to its off state to match. onResume does not restart location, so the user has to press
        // the GPS button again.
        if (lwEngine.isLocationStarted()) {
            gpsButton.setBackgroundResource(R.drawable.ico_gps_off);
            lwEngine.stopLocation();
        }
    }

    /**
     * In automatic mode the stored date is overwritten with the current instant on every call, and
     * the auto icon is shown. In manual mode the stored date is shown unchanged. Either way the
     * text uses the device's short date format, so a home screen refreshed in auto mode always
     * pushes "now" into SettingsEngine.
     */
    private void updateHomeButtonDate() {
        Log.v(TAG, "updateHomeButtonDate");
        int iconID = R.drawable.ico_date;
        String dateStr = "";
        Calendar cal = Calendar.getInstance();
        if (mAppEngine.getSettingsEngine().isAutoDate()) {
            iconID = R.drawable.ico_date_auto;
            mAppEngine.getSettingsEngine().setDate(cal.getTime());
        } else {
            cal.setTime(mAppEngine.getSettingsEngine().getDate());
        }
        dateStr = DateFormat.getDateFormat(this).format(cal.getTime());
        dateButtonLinearLayout.setImageAndText(iconID, dateStr);
    }

    /**
     * Called from onCreate and again from each onResume. It first creates or re-initialises all
     * eight wrappers, then rewrites the date, sound, head-type and Bluetooth labels from the
     * current settings. The weather label is filled in separately by getWeatherInfo. Text, reports
     * and import labels are not touched here.
     */
    private void updateHomeButtonsLayout() {
        Log.v(TAG, "updateHomeButtonsLayout");
        if (weatherButtonLinearLayout == null) {
            weatherButtonLinearLayout = new HomeButtonRelativeLayout(this, this, R.id.weatherButtonLinearLayout);
        } else {
            weatherButtonLinearLayout.initHomeButtonView();
        }
        if (dateButtonLinearLayout == null) {
            dateButtonLinearLayout = new HomeButtonRelativeLayout(this, this, R.id.dateButtonLinearLayout);
        } else {
            dateButtonLinearLayout.initHomeButtonView();
        }
        if (soundButtonLinearLayout == null) {
            soundButtonLinearLayout = new HomeButtonRelativeLayout(this, this, R.id.soundButtonLinearLayout);
        } else {
            soundButtonLinearLayout.initHomeButtonView();
        }
        if (headTypeButtonLinearLayout == null) {
            headTypeButtonLinearLayout = new HomeButtonRelativeLayout(this, this, R.id.headTypeButtonLinearLayout);
        } else {
            headTypeButtonLinearLayout.initHomeButtonView();
        }
        if (textButtonLinearLayout == null) {
            textButtonLinearLayout = new HomeButtonRelativeLayout(this, this, R.id.textButtonLinearLayout);
        } else {
            textButtonLinearLayout.initHomeButtonView();
        }
        if(reportsButtonLinearLayout == null){
            reportsButtonLinearLayout = new HomeButtonRelativeLayout(this, this, R.id.reportsButtonLinearLayout);
        } else {
            reportsButtonLinearLayout.initHomeButtonView();
        }
        if( importButtonLinearLayout == null){
            importButtonLinearLayout = new HomeButtonRelativeLayout(this, this, R.id.importButtonLinearLayout);
        } else{
            importButtonLinearLayout.initHomeButtonView();
        }
        if(otherButtonLinearLayout == null){
            otherButtonLinearLayout = new HomeButtonRelativeLayout(this, this, R.id.otherButtonLinearLayout);
        } else {
            otherButtonLinearLayout.initHomeButtonView();
        }


        updateHomeButtonDate();

        SettingsEngine settEngine = mAppEngine.getSettingsEngine();

        // Any sound type other than PLAY_SOUND is labelled as voice.
        if (settEngine.getSoundType() == SettingsEngine.PLAY_SOUND) {
            String soundStr = getResources().getString(R.string.sound);
            soundButtonLinearLayout.setImageAndText(R.drawable.ico_sound, soundStr);
        } else {
            String soundStr = getResources().getString(R.string.voice);
            soundButtonLinearLayout.setImageAndText(R.drawable.ico_sound, soundStr);
        }


        // Any head type other than HEAD_TYPE_10KG gets the MFG 2.0 label. This includes
        // HEAD_TYPE_15KG, the value that the confirmation dialog switches to.
        if (settEngine.getHeadType() == SettingsEngine.HEAD_TYPE_10KG) {
            String headTypeStr = getResources().getString(R.string.impact_force_lfg10);
            headTypeButtonLinearLayout.setImageAndText(R.drawable.ico_kilos, headTypeStr);
        } else {
            String headTypeStr = getResources().getString(R.string.impact_force_mfg20);
            headTypeButtonLinearLayout.setImageAndText(R.drawable.ico_kilos, headTypeStr);
        }


        // Any Bluetooth type other than BT_CLASSIC is shown with the BLE text and the BLE icon.
        if(settEngine.getBTType() == SettingsEngine.BT_CLASSIC){
            String btStr = getResources().getString(R.string.bluetooth_version_classic);
            otherButtonLinearLayout.setImageAndText(R.drawable.ico_blu, btStr);
        } else {
            String btStr = getResources().getString(R.string.bluetooth_version_ble);
            otherButtonLinearLayout.setImageAndText(R.drawable.ico_ble, btStr);
        }
    }

    /**
     * Defers entirely to the base class; the override adds no behaviour.
     */
    @Override
    public void bluetoothDeviceConnectionResult(int status) {
        super.bluetoothDeviceConnectionResult(status);
    }

    @Override
    public void calibrationValue(Calibration calibration){
        super.calibrationValue(calibration);
    }

    @Override
    public void getWeatherInfo(WeatherInfo info) {
        Log.v(TAG, "getWeatherInfo: "+((info != null)?info:"null"));
        if (weatherButtonLinearLayout != null) {
            if (info != null) {
                weatherButtonLinearLayout.setImageAndText(info.getWeatherIcon(this), info.getWeather());
            } else {
                Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.ico_weather);
                String weatherStr = "N/A";
                weatherButtonLinearLayout.setImageAndText(icon, weatherStr);
            }
        } else {
            Log.e(TAG, "weatherButtonLinearLayout invalid");
        }
    }

    /**
     * Back closes the activity directly with finish(). The version check only writes a log line.
     */
    @Override
    public void onBackPressed() {
        Log.d(TAG, "in onBackPressed");
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            Log.v(TAG, "set background color white");
        }
        finish();
    }


    /**
     * Teardown runs in a fixed order: stop the scan, disconnect, stop Bluetooth, then drop the
     * engine from both this activity and the application so neither keeps it. The Bluetooth steps
     * run only when an engine exists. Speech is stopped and shut down if it was created, and
     * location is stopped whether or not it was running.
     */
    @Override
    protected void onDestroy() {
        Log.v(TAG, "onDestroy");

        if (garderixEngine != null) {


            scannerIntf.stopBluetoothScan();
            garderixEngine.disconnectBluetooth();
            garderixEngine.stopBluetooth();
            garderixEngine = null;
            GarderixApplication app = ((GarderixApplication) getApplicationContext());
            if (app != null) {
                app.setGarderixBlEngine(null);
            }
        }
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
        lwEngine.stopLocation();


        super.onDestroy();
    }

    /**
     * Bluetooth is restarted only if an engine exists. A weather refresh is requested, and its
     * result arrives later through getWeatherInfo. The buttons are then rebuilt so that settings
     * changed in other activities show on return; the existing wrappers are reused.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");


        if (garderixEngine != null) {
            garderixEngine.startBluetooth();
        }


        lwEngine.updateWeatherInfo();

        initButtons();
        updateHomeButtonsLayout();
    }



    private void showMeasurementActivity() {
        Log.v(TAG, "showMeasurementActivity");
        Intent intent = new Intent(this, MeasurementActivity.class);

        startActivity(intent);
    }

    private void showMeasurementDataListActivity() {
        Log.v(TAG, "showMeasurementDataListActivity");
        Intent intent = new Intent(this, MeasurementDataListActivity.class);
        startActivity(intent);

    }

    /**
     * Opens a list dialog whose rows come from a new DateSettingAdapter, seeded with the stored
     * auto flag and date. Row clicks are handled by onItemClick. The Close button clears the
     * adapter field and refreshes the home date. Closing with back or an outside touch skips that
     * handler, because the dialog is cancelable, so in that case the field stays set.
     */
    private void showDateDialog() {
        Log.v(TAG, "showDateDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_date_title));
        builder.setCancelable(true).setNegativeButton(getResources().getString(R.string.button_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                if (dateSettingAdapter != null) {
                    dateSettingAdapter = null;
                }
                updateHomeButtonDate();
            }
        });
        AlertDialog alertDialog = builder.create();
        // The adapter must exist before the list is bound below, and the picker dialogs update it
        // while this dialog stays open.
        dateSettingAdapter = new DateSettingAdapter(this, mAppEngine.getMyLocale());
        dateSettingAdapter.setAutomaticalDate(mAppEngine.getSettingsEngine().isAutoDate());
        Calendar cal = Calendar.getInstance();
        cal.setTime(mAppEngine.getSettingsEngine().getDate());
        dateSettingAdapter.setDate(cal.getTime());
        LayoutInflater layoutInflater = alertDialog.getLayoutInflater();
        LinearLayout dateSettingLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_date, null);
        ListView dateSettingListView;
        dateSettingListView = (ListView) dateSettingLayout.findViewById(R.id.dateSettingListView);
        dateSettingListView.setAdapter(dateSettingAdapter);
        dateSettingListView.setOnItemClickListener(this);
        alertDialog.setView(dateSettingLayout);
        alertDialog.show();
    }

    /**
     * The stored date is read once, when the dialog opens, and is both the picker's start value
     * and the base for the result. On OK, only year, month and day are replaced, so the time of
     * day is kept. For example, a stored 14:30 stays 14:30 on the newly picked day. If the stored
     * date is null, the time of day is taken from the moment OK is pressed.
     */
    private void showSetDateDialog() {
        Log.v(TAG, "showSetDateDialog");
        final Date date = mAppEngine.getSettingsEngine().getDate();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_set_date_title));
        builder.setCancelable(true).setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        }).setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                if (datePicker != null) {
                    int day = datePicker.getDayOfMonth();
                    int month = datePicker.getMonth();
                    int year = datePicker.getYear();
                    Log.v(TAG, "set date " + year + "-" + month + "-" + day);
                    Calendar cal = Calendar.getInstance();
                    if (date != null) {
                        cal.setTime(date);
                    }
                    // DatePicker months count from 0, like Calendar's, so the value passes
                    // straight through. Hour, minute, second and millisecond of the captured date
                    // are left unchanged.
                    cal.set(year, month, day);
                    mAppEngine.getSettingsEngine().setDate(cal.getTime());
                    // Pushing the value into the adapter lets the still-open date list show it
                    // without being rebuilt.
                    if (dateSettingAdapter != null) {
                        dateSettingAdapter.setDate(cal.getTime());
                        dateSettingAdapter.notifyDataSetChanged();
                    } else {
                        Log.e(TAG, "dateSettingAdapter invalid");
                    }
                } else {
                    Log.e(TAG, "datePicker invalid");
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        LayoutInflater layoutInflater = alertDialog.getLayoutInflater();
        LinearLayout dateSettingLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_set_date, null);

        datePicker = (DatePicker) dateSettingLayout.findViewById(R.id.setDateDatePicker);
        // With no stored date, the picker keeps its own default value.
        if (date != null) {
            // setCalendarViewShown exists only from Honeycomb on, which is why the call is guarded
            // by the version check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                datePicker.setCalendarViewShown(false);
            }
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        }
        alertDialog.setView(dateSettingLayout);
        alertDialog.show();
    }

    /**
     * Works like showSetDateDialog, but on OK only hour and minute are replaced. Seconds and
     * milliseconds come from the date captured when the dialog opened. For example, a stored
     * 09:05:40 becomes 17:20:40 after picking 17:20. A null stored date means the current day and
     * seconds are used instead.
     */
    private void showSetTimeDialog() {
        Log.v(TAG, "showSetTimeDialog");
        final Date date = mAppEngine.getSettingsEngine().getDate();
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.dialog_set_time_title));
        builder.setCancelable(true).setNegativeButton(getResources().getString(R.string.button_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
            }
        }).setPositiveButton(getResources().getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.cancel();
                if (timePicker != null) {
                    // The picker returns Integer values, which are unboxed here.
                    int hourOfDay = timePicker.getCurrentHour();
                    int minute = timePicker.getCurrentMinute();
                    Log.v(TAG, "set time " + hourOfDay + ":" + minute);
                    Calendar cal = Calendar.getInstance();
                    if (date != null) {
                        cal.setTime(date);
                    }
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);
                    mAppEngine.getSettingsEngine().setDate(cal.getTime());
                    if (dateSettingAdapter != null) {
                        dateSettingAdapter.setDate(cal.getTime());
                        dateSettingAdapter.notifyDataSetChanged();
                    } else {
                        Log.e(TAG, "dateSettingAdapter invalid");
                    }
                } else {
                    Log.e(TAG, "timePicker invalid");
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        LayoutInflater layoutInflater = alertDialog.getLayoutInflater();
        LinearLayout dateSettingLayout = (LinearLayout) layoutInflater.inflate(R.layout.layout_dialog_set_time, null);

        timePicker = (TimePicker) dateSettingLayout.findViewById(R.id.setTimetimePicker);
        if (date != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date);
            timePicker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
            timePicker.setCurrentMinute(cal.get(Calendar.MINUTE));
        }
        alertDialog.setView(dateSettingLayout);
        alertDialog.show();
    }

    /**
     * The test-button check is a separate if statement ahead of the else-if chain, so a
     * test-button click also passes through that chain and matches nothing there. A measurement
     * opens when Bluetooth checks out and the state is neither disconnected nor connecting.
     * Failing that, the debug simulation setting opens it anyway.
     */
    @Override
    public void onClick(View view) {
        Log.v(TAG, "onClick " + view.getId());
        if (view.getId() == R.id.testButton) {
            if(garderixEngine.checkBluetooth() && garderixEngine.getMeasurementState() != GarderixEngine.MEASUREMENT_STATE_DISCONNECTED && garderixEngine.getMeasurementState() != GarderixEngine.MEASUREMENT_STATE_CONNECTING) {
                showMeasurementActivity();
            } else if(mAppEngine.getSettingsEngine().isDebugSimulateMeasurement()){
                showMeasurementActivity();
            } else {
                Log.v(TAG, "no possible to take tests");
            }

        }

        if(view.getId() == R.id.bluetoothButton){
            // The button proceeds as long as at least one location permission is granted. When
            // both are denied, the permissions are requested again only if Android says to show a
            // rationale for both. Otherwise an explanation is shown, which is the path taken on
            // the very first request, since the rationale flags start as false.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)&&
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(this, permissions, 0);
                }
                else {
                    showPermissionExplanation(R.string.gps_permission_explanation);

                }
            }
            else {
                bluetoothButtonPressed();
            }
        }

        else if (view.getId() == R.id.weatherButtonLinearLayout) {
            Log.v(TAG, "weather button clicked");
        } else if (view.getId() == R.id.dateButtonLinearLayout) {
            // When this id arrives here it opens the measurement list. The same id arriving
            // through buttonPressed opens the date dialog instead.
            Log.v(TAG, "date button clicked");
            showMeasurementDataListActivity();
        } else if (view.getId() == R.id.gpsButton) {
            // Uses the same permission gate as the Bluetooth button.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION};
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                        ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    ActivityCompat.requestPermissions(this, permissions, 0);
                }
                else {
                    showPermissionExplanation(R.string.gps_permission_explanation);

                }
            }
            else {
                gpsButtonPressed();
            }
        } else if (view.getId() == R.id.headTypeButtonLinearLayout) {


        }


        else if(view.getId() == R.id.micButton){
            // The extra names this activity as the parent, so VoiceActivity can tell where it was
            // opened from.
            Intent intent = new Intent(this,VoiceActivity.class);
            intent.putExtra("parentActivity","MainActivity");
            startActivity(intent);


            Log.v(TAG,"no defined");

        }

    }

    /**
     * Row 0 flips between automatic and manual date. It resets the adapter's date to the current
     * time and refreshes the home label, which in auto mode also writes the current time into
     * settings. Rows 1 and 2 force manual mode before opening the date or time picker, so a picked
     * value is not overwritten on the next refresh. Other positions are ignored.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Log.v(TAG, "onItemClick " + i);
        if (dateSettingAdapter != null) {
            if (i == 0) {
                Log.v(TAG, "auto-manuel");
                mAppEngine.getSettingsEngine().setAutoDate(!mAppEngine.getSettingsEngine().isAutoDate());
                dateSettingAdapter.setAutomaticalDate(mAppEngine.getSettingsEngine().isAutoDate());
                Calendar cal = Calendar.getInstance();
                dateSettingAdapter.setDate(cal.getTime());
                dateSettingAdapter.notifyDataSetChanged();
                updateHomeButtonDate();
            } else if (i == 1) {
                Log.v(TAG, "set date");
                dateSettingAdapter.setAutomaticalDate(false);
                mAppEngine.getSettingsEngine().setAutoDate(false);
                dateSettingAdapter.notifyDataSetChanged();
                showSetDateDialog();
            } else if (i == 2) {
                Log.v(TAG, "set time");
                dateSettingAdapter.setAutomaticalDate(false);
                mAppEngine.getSettingsEngine().setAutoDate(false);
                dateSettingAdapter.notifyDataSetChanged();
                showSetTimeDialog();
            }
        } else {
            Log.e(TAG, "dateSettingAdapter invalid");
        }
    }

    /**
     * Lets each HomeButtonRelativeLayout find its container by id in the current view tree. The
     * result is null when the id is not present, and the cast fails when the view is not a
     * LinearLayout.
     */
    @Override
    public LinearLayout getLinearLayout(int id) {
        return (LinearLayout) findViewById(id);
    }

    /**
     * Handles presses forwarded by the home button wrappers. Weather only logs the temperature.
     * Sound swaps PLAY_SOUND and PLAY_VOICE, and any value other than PLAY_SOUND becomes
     * PLAY_SOUND. Text, reports and import delegate to other screens. Unknown ids fall through to
     * default and do nothing.
     */
    @Override
    public void buttonPressed(int id) {
        SettingsEngine settEngine = mAppEngine.getSettingsEngine();
        switch (id) {
            case R.id.weatherButtonLinearLayout:
                if (lwEngine.getWeatherInfo() != null) {
                    Log.v(TAG, "weatherInfo: " + lwEngine.getWeatherInfo().getTemperatureInString(getResources().getConfiguration().locale));
                }
                break;
            case R.id.dateButtonLinearLayout:
                showDateDialog();
                break;
            case R.id.soundButtonLinearLayout:
                Log.v(TAG, "soundButtonLinearLayout pressed");
                if (settEngine != null) {
                    if (settEngine.getSoundType() == SettingsEngine.PLAY_SOUND) {
                        settEngine.setSoundType(SettingsEngine.PLAY_VOICE);
                        if (soundButtonLinearLayout != null) {
                            String soundStr = getResources().getString(R.string.voice);
                            soundButtonLinearLayout.setImageAndText(R.drawable.ico_sound, soundStr);
                        } else {
                            Log.e(TAG, "headTypeButtonLinearLayout invalid");
                        }
                    } else {
                        settEngine.setSoundType(SettingsEngine.PLAY_SOUND);
                        if (soundButtonLinearLayout != null) {
                            String soundStr = getResources().getString(R.string.sound);
                            soundButtonLinearLayout.setImageAndText(R.drawable.ico_sound, soundStr);
                        } else {
                            Log.e(TAG, "headTypeButtonLinearLayout invalid");
                        }
                    }
                }
                break;
            case R.id.headTypeButtonLinearLayout:
                Log.v(TAG, "headTypeButton pressed");
                // The head type can change only when the preference "pref_dead_weight_config" is
                // true, and it defaults to false. The confirmation dialog cannot be dismissed by
                // back or an outside touch, so one of its buttons must be pressed. Both buttons
                // route to onClick(DialogInterface, int), and only YES acts. The spoken prompt is
                // added to the speech queue rather than replacing what is already queued.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                boolean isDeadWeightEnabled = prefs.getBoolean("pref_dead_weight_config", false);
                if (settEngine != null) {
                    if (isDeadWeightEnabled) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("ARE YOU SURE ?").setPositiveButton("YES", MainActivity.this).setNegativeButton("NO",MainActivity.this);
                        AlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();
                        tts.speak("are you sure?", TextToSpeech.QUEUE_ADD, null);


                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        // Informational dialog only. The null listener means Ok just dismisses it
                        // and leaves the setting unchanged.
                        builder.setMessage("Head type MFG 2.0 is not enabled").setPositiveButton("Ok", null);
                        AlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.show();


                    }
                }
                break;
            case R.id.textButtonLinearLayout:
                measurementProfileButtonPressed();
                break;


            case R.id.reportsButtonLinearLayout:
                showMeasurementDataListActivity();
                break;

            // Opens the import screen. This case needs no settings access.
            case R.id.importButtonLinearLayout:
                Intent importIntent = new Intent(this, ImportDataActivity.class);
                startActivity(importIntent);
                break;

            case R.id.otherButtonLinearLayout:
                Log.v(TAG, "otherButtonLinearLayout pressed");

                // the Bluetooth type may only be switched while no device is connected
                boolean noDeviceConnected = ((this.garderixEngine == null) || (!this.garderixEngine.isBluetoothConnected()));
                // While a device is connected the press is ignored: the setting and the label both
                // stay as they are. Any type other than BT_CLASSIC switches to BT_CLASSIC.
                if (noDeviceConnected) {
                    if (settEngine != null) {
                        if (settEngine.getBTType() == SettingsEngine.BT_CLASSIC) {
                            settEngine.setBTType(SettingsEngine.BT_BLE);
                            if (otherButtonLinearLayout != null) {
                                String btStr = getResources().getString(R.string.bluetooth_version_ble);
                                otherButtonLinearLayout.setImageAndText(R.drawable.ico_ble, btStr);
                            }
                            else {
                                Log.e(TAG, "otherButtonLinearLayout invalid");
                            }
                        }
                        else {
                            settEngine.setBTType(SettingsEngine.BT_CLASSIC);
                            if (otherButtonLinearLayout != null) {
                                String btStr = getResources().getString(R.string.bluetooth_version_classic);
                                otherButtonLinearLayout.setImageAndText(R.drawable.ico_blu, btStr);
                            }
                            else {
                                Log.e(TAG, "otherButtonLinearLayout invalid");
                            }
                        }
                    }
                }
                break;
            default:
                break;

        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState){


        // The engine is created once per activity instance and shared through the application.
        // Speech stays disabled until SpeechListener reports a usable language.
        if(tts== null){
            // SpeechListener reads tts from its own thread, which is why the field must already
            // hold this engine. The flag is reset so a fresh engine always starts disabled.
            tts = new TextToSpeech(this, new SpeechListener());
            speechEnabled = false;
            ((GarderixApplication)getApplicationContext()).setSpeech(tts);

        }

        super.onPostCreate(savedInstanceState);
    }





    /**
     * Only the positive button changes anything. HEAD_TYPE_10KG becomes HEAD_TYPE_15KG, and any
     * other value becomes HEAD_TYPE_10KG. The label is then chosen from the new value: 10KG shows
     * the LFG 1.0 text, anything else shows the MFG 2.0 text. NO simply dismisses the dialog.
     */
    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if(i == DialogInterface.BUTTON_POSITIVE){
            if(mAppEngine.getSettingsEngine().getHeadType() == SettingsEngine.HEAD_TYPE_10KG){
                mAppEngine.getSettingsEngine().setHeadType(SettingsEngine.HEAD_TYPE_15KG);
            } else{
                mAppEngine.getSettingsEngine().setHeadType(SettingsEngine.HEAD_TYPE_10KG);
            }
            if(headTypeButtonLinearLayout != null) {
                String headTypeString = getResources().getString(R.string.impact_force_lfg10);
                String headTypeMFGString = getResources().getString(R.string.impact_force_mfg20);
                if (mAppEngine.getSettingsEngine().getHeadType() == SettingsEngine.HEAD_TYPE_10KG) {

                    headTypeButtonLinearLayout.setImageAndText(R.drawable.ico_kilos, headTypeString);
                } else {

                    headTypeButtonLinearLayout.setImageAndText(R.drawable.ico_kilos, headTypeMFGString);
                }
            } else {

                Log.e(TAG, "headTypeButtonLinearLayout invalid");
            }

        }
    }

    /**
     * An inner class, not a static one, so it can reach this activity's tts and speechEnabled
     * fields.
     */
    class SpeechListener implements TextToSpeech.OnInitListener{
        @Override
        public void onInit(int status) {
            // Starts one new thread for each onInit call and leaves the callback thread free. The
            // captured status decides whether a language is attempted at all.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The TTS language is set on a separate thread. speechEnabled becomes true
                    // only when initialisation succeeded and English is available. Missing
                    // language data or an unsupported language leave it false.
                    if(status == TextToSpeech.SUCCESS){
                        int result = tts.setLanguage(Locale.ENGLISH);
                        if(result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED){
                            Log.e("TTS", "This Language is not supported");
                        } else{
                            speechEnabled = true;
                        }

                    }
                    else{
                        Log.e("TTS","Initilization Failed!");
                    }
                }
            }).start();
        }
    }




}
