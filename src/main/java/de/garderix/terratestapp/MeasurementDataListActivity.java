/*
 * Lists archived measurements and opens the detail screen for a tapped entry. On every resume it
 * reloads the archive from mAppEngine, logs each entry's place and date, and binds a fresh
 * MeasurementDataListAdapter. This way, entries changed elsewhere appear when the user returns. A
 * tap is mapped through the adapter to a measurement profile id, which is passed to
 * MeasurementDataActivity.
 */
package de.garderix.terratestapp;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import de.garderix.terratestapp.data.MeasurementData;

import java.util.ArrayList;

public class MeasurementDataListActivity extends AbstractActivity implements AdapterView.OnItemClickListener {

    private static final String TAG = "MeasurementDataListActivity";

    private MeasurementDataListAdapter measurementDataListAdapter;
    private ListView measurementDataListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_measurement_data_list);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Fetched on each resume rather than once in onCreate, so the list reflects the archive's
        // current state.
        ArrayList<MeasurementData> measurementDataArrayList = mAppEngine.getArchiveMeasurementData();

        if (measurementDataArrayList != null) {
            Log.v(TAG, "size " + measurementDataArrayList.size());

            for (int i = 0; i < measurementDataArrayList.size(); i++) {
                // Entries without a profile are logged as errors but still go into the adapter.
                if (measurementDataArrayList.get(i).getMeasurementProfile() != null) {
                    Log.v(TAG, "place "+measurementDataArrayList.get(i).getMeasurementProfile().getPlace());
                } else {
                    Log.e(TAG, "measurementProfile invalid");
                }

                Log.v(TAG, "date: " + measurementDataArrayList.get(i).getDateInString(getResources().getConfiguration().locale));
            }
        }

        measurementDataListAdapter = new MeasurementDataListAdapter(this, measurementDataArrayList);

        measurementDataListView = (ListView) findViewById(R.id.measurementDataListView);
        if (measurementDataListView != null) {
            Log.v(TAG, "measurementDataListView valid");
            measurementDataListView.setAdapter(measurementDataListAdapter);
            // The activity itself handles taps, through onItemClick.
            measurementDataListView.setOnItemClickListener(this);
        }
    }

    private void showMeasurementDataActivity(int measurementProfileId) {
        Log.v(TAG, "showMeasurementDataActivity "+measurementProfileId);

        Intent intent = new Intent(this, MeasurementDataActivity.class);

        Bundle bundle = new Bundle();
        // The key must match the one MeasurementDataActivity reads. An entry without a profile
        // sends -1.
        bundle.putInt("measurementProfileId", measurementProfileId);

        intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.v(TAG, "onItemClick " + position);

        // Only clicks coming from the measurement list are handled.
        if (parent.getId() == R.id.measurementDataListView) {
            if (measurementDataListAdapter != null) {
                showMeasurementDataActivity(measurementDataListAdapter.getMeasurementProfileIdByPosition(position));
            } else {
                Log.e(TAG, "measurementDataListAdapter invalid");
            }
        }
    }
}
