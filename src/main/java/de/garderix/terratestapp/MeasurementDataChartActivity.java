/*
 * Shows the chart for one measurement chosen by an id from the launching intent. The id is
 * resolved through mAppEngine, the place is shown in a text view and a chart view built from the
 * measurement is added to the layout; if no measurement is found, only an error is logged.
 */
package de.garderix.terratestapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.garderix.terratestapp.afreechart.MeasurementDataChartView;
import de.garderix.terratestapp.data.MeasurementData;

/**
 * Activity showing the measurement data chart
 */
public class MeasurementDataChartActivity extends AbstractActivity {

    private static final String TAG = "MeasurementDataGraphActivity";

    /**
     * Holds the same key string as the detail activity's constant, which is why the extra put
     * there can be read here.
     */
    public static final String MEASUREMENT_DATA_ID = "MEASUREMENT_DATA_ID";

    private MeasurementData measurementData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_measurement_data_graph);

        Intent intent = getIntent();
        // A missing extra yields -1, which goes to the lookup like any other id; a null result
        // leads to the error branch below.
        int measurementDataId = intent.getIntExtra(MEASUREMENT_DATA_ID, -1);
        Log.v(TAG, "MeasurementDataDetailActivity.MEASUREMENT_DATA_ID: " + measurementDataId);

        measurementData = mAppEngine.getMeasurementDataById(measurementDataId);
        if (measurementData != null) {

            /** show measurement place */
            TextView measurementDataGraphPlaceTextView = (TextView) findViewById(R.id.measurementDataGraphPlaceTextView);
            measurementDataGraphPlaceTextView.setText(measurementData.getMeasurementProfile().getPlace());

            RelativeLayout measurementDataChartRelativeLayout = (RelativeLayout) findViewById(R.id.measurementDataChartRelativeLayout);
            MeasurementDataChartView measurementDataChartView = new MeasurementDataChartView(this, measurementData, false);
            measurementDataChartRelativeLayout.addView(measurementDataChartView);
        }
        else {
            Log.e(TAG, "measurementData invalid");
        }
    }

}
