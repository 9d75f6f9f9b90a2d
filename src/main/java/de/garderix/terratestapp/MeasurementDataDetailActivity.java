/*
 * Shows one measurement in detail: place, weather, date and time, a photo and a list built by
 * MeasurementDataDetailAdapter. onCreate resolves the id from the intent, and initView fills the
 * views only when a measurement was found. Button taps reach onClick and list rows reach
 * onItemClick; both can open the chart screen, passing the measurement id under the shared key.
 * The voice button's listener is attached in onStart and removed in onStop, so the button responds
 * only between those two calls.
 */
package de.garderix.terratestapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.module.GarderixEngine;

/**
 * Activity showing measurement data and evaluation point details
 */
public class MeasurementDataDetailActivity extends AbstractActivity
        implements AdapterView.OnItemClickListener {

    private static final String TAG = "MeasurementDataDetailActivity";

    public static final String MEASUREMENT_DATA_ID = "MEASUREMENT_DATA_ID";

    private MeasurementData measurementData;

    private ListView measurementDataDetailListView;

    private TextView measurementDataDetailMeasurementPlaceTextView;

    private ImageButton measurementDataPhotoImageButton;
    private TextView measurementDataWeatherTextView, measurementDataDateTextView;

    ImageButton voiceButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measurement_data_detail);

        Intent intent = getIntent();
        // Without the extra the id is -1; measurementData stays null when the lookup finds nothing
        // or mAppEngine is null, and initView then only logs.
        int measurementDataId = intent.getIntExtra(MEASUREMENT_DATA_ID, -1);
        Log.v(TAG, "MeasurementDataDetailActivity.MEASUREMENT_DATA_ID: " + measurementDataId);
        // Looked up here because onStart, which runs after onCreate returns, attaches its
        // listener.
        voiceButton = (ImageButton) findViewById(R.id.test_data_mic_btn);
        if (mAppEngine != null) {
            measurementData = mAppEngine.getMeasurementDataById(measurementDataId);
            Log.v(TAG, "measurementData Log"+measurementData);
        }

        initView();
    }
    protected void onStart() {
        super.onStart();
        // Passing this compiles only because the activity is a View.OnClickListener, so taps land
        // in onClick below.
        voiceButton.setOnClickListener(this);
    }
    protected void onStop() {
        super.onStop();
        // Removing the listener drops the button's reference to this activity while stopped;
        // onStart sets it again.
        voiceButton.setOnClickListener(null);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume");
    }

    private void initView() {
        if (measurementData != null) {
            /** init list view */
            measurementDataDetailListView = (ListView) findViewById(R.id.measurementDataDetailListView);
            if (measurementDataDetailListView != null) {
                MeasurementDataDetailAdapter measurementDataDetailAdapter = new MeasurementDataDetailAdapter(this, measurementData, this);
                measurementDataDetailListView.setAdapter(measurementDataDetailAdapter);
                // Row clicks are wired only here, inside the non-null branch, so onItemClick can
                // use measurementData without a check.
                measurementDataDetailListView.setOnItemClickListener(this);
            }
            else {
                Log.e(TAG, "measurementDataDetailListView invalid");
            }

            /** measurement place */
            measurementDataDetailMeasurementPlaceTextView = (TextView) findViewById(R.id.measurementDataDetailMeasurementPlaceTextView);
            if (measurementDataDetailMeasurementPlaceTextView != null) {
                // A measurement without a profile leaves the place text at its layout default.
                if (measurementData.getMeasurementProfile() != null) {
                    measurementDataDetailMeasurementPlaceTextView.setText(measurementData.getMeasurementProfile().getPlace());
                }
                else {
                    Log.e(TAG, "measurement profile invald");
                }
            }

            /** measurement weather */
            measurementDataWeatherTextView = (TextView) findViewById(R.id.measurementDataWeatherTextView);
            if (measurementDataWeatherTextView != null) {
                measurementDataWeatherTextView.setText(measurementData.getWeather());
            }

            /** measurement date/ time */
            measurementDataDateTextView = (TextView) findViewById(R.id.measurementDataDateTextView);
            if (measurementDataDateTextView != null) {
                // Date and time are formatted separately with this activity as context and joined
                // by one space.
                measurementDataDateTextView.setText(measurementData.getDateDateInString(this) + " " + measurementData.getDateTimeInString(this));
            }

            /** measurement photo */
            measurementDataPhotoImageButton = (ImageButton) findViewById(R.id.measurementDataPhotoImageButton);
            if (measurementDataPhotoImageButton != null) {

                // The photo is read and decoded on the main thread here, unlike the list adapter,
                // which loads it in the background.
                Bitmap photoBmp = GarderixEngine.getMeasurementDataBitmap(this, measurementData.getPhotoName());

                if (photoBmp != null) {
                    measurementDataPhotoImageButton.setImageBitmap(photoBmp);
                    // The click handler is set only when a bitmap loaded, so the enlarged photo
                    // dialog opens only for measurements that have a photo.
                    measurementDataPhotoImageButton.setOnClickListener(this);
                }
                else {
                    Log.e(TAG, "measurement photo invalid");
                }
            }
        }
        else {
            Log.e(TAG, "measurementData invalid");
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.v(TAG, "onItemClick " + position);
        // Positions are fixed row indexes of the detail list: 9 only checks and logs the GPS
        // state, 11 opens the chart screen, and every other row does nothing.
        if (position == 9) {
            /** show measurement data map */
            if (measurementData.isGpsValid()) {
                Log.e(TAG,"don't show map in the final version");
            }
            else {
                Log.e(TAG, "gps invalid");
            }
        }
        else if (position == 11) {
            /** show measurement data graph*/
            showMeasurementDataGraphActivity();
        }
    }

    @Override
    public void onClick(View v) {
        Log.v(TAG, "onClick");

        // One handler serves all three buttons, told apart by view id; super.onClick runs
        // afterwards for every click, including the ids matched here.
        switch (v.getId()) {
            case R.id.measurementDataPhotoImageButton:
                /** show measurement data detail photo view */
                showMeasurementDataPhotoDialog();
                break;

            case R.id.showMeasurementDataGraphButton:
                /** show measurement data detail chart view */
                showMeasurementDataGraphActivity();
                break;
            case R.id.test_data_mic_btn:
                showVoiceAssistant();
                break;
        }
        super.onClick(v);
    }

    private void showVoiceAssistant(){
        Intent voiceIntent = new Intent(this, VoiceActivity.class);
        // Adds the caller's class name as a string extra under parentActivity.
        voiceIntent.putExtra("parentActivity", "MeasurementDataDetailActivity");
        this.startActivity(voiceIntent);
    }

    private void showMeasurementDataGraphActivity() {
        Log.v(TAG, "showMeasurementDataGraphActivity");
        Intent measurementDataGraphIntent = new Intent(this, MeasurementDataChartActivity.class);
        Bundle bundle = new Bundle();
        // Uses this class's key constant, whose value equals the one MeasurementDataChartActivity
        // reads, so the chart screen finds the same id.
        bundle.putInt(MEASUREMENT_DATA_ID, measurementData.getId());
        measurementDataGraphIntent.putExtras(bundle);
        startActivity(measurementDataGraphIntent);
    }

    private void showMeasurementDataDetailMapActivity() {
        // Packs the coordinates and place name under plain string keys; getMeasurementProfile must
        // not return null here.
        Intent measurementDataDetailMapIntent = new Intent(this, MeasurementDataDetailMapActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("gps_latitude", measurementData.getGpsLatitude());
        bundle.putDouble("gps_longitude", measurementData.getGpsLongitude());
        bundle.putString("measurement_place", measurementData.getMeasurementProfile().getPlace());
        measurementDataDetailMapIntent.putExtras(bundle);
        startActivity(measurementDataDetailMapIntent);
    }

    private void showMeasurementDataPhotoDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View photoDialogLayout = inflater.inflate(R.layout.layout_dialog_imageview, null);

        ImageView measurementDataPhotoImageView = (ImageView) photoDialogLayout.findViewById(R.id.measurementDataPhotoImageView);
        if (measurementDataPhotoImageView != null) {

            // Reloads the bitmap from storage each time the dialog opens, rather than reusing the
            // one shown on the button.
            Bitmap photoBmp = GarderixEngine.getMeasurementDataBitmap(this, measurementData.getPhotoName());

            if (photoBmp != null) {
                measurementDataPhotoImageView.setImageBitmap(photoBmp);
            }
            else {
                Log.e(TAG, "measurement photo invalid");
            }
        }

        alertDialogBuilder.setView(photoDialogLayout);

        // The close button's listener is empty; pressing an AlertDialog button dismisses the
        // dialog by itself.
        alertDialogBuilder.setNeutralButton(this.getResources().getString(R.string.button_close),
        new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });

        alertDialogBuilder.show();
    }
}
