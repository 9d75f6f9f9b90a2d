/*
 * Lists calibration orders from a database cursor and opens the detail screen for a tapped row.
 * The cursor is fetched once in onCreate and handed to a CalibrationOrderListAdapter. The adapter
 * reports each row's database id as the click id, and that id is forwarded through the intent
 * extra CALIBRATION_ORDER_ID. The detail screen reads the id back under the same key. The cursor
 * stays owned by the adapter until onDestroy releases it.
 */
package de.garderix.terratestapp;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class CalibrationOrderListActivity
        extends AbstractActivity
        implements AdapterView.OnItemClickListener {

    private static final String TAG = "CalibrationOrderListActivity";

    /**
     * Intent extra key shared with CalibrationOrderDetailActivity, which reads it with
     * getLongExtra.
     */
    public final static String CALIBRATION_ORDER_ID = "calibrationOrderId";
    private static final int REQUEST_SHOW_CALIBRATION_ORDER_DETAIL = 0;

    private CalibrationOrderListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calibration_order_list);

        Log.v(TAG, "onCreate");

        // May be null; the null check here only guards the log line, and the adapter receives the
        // cursor as is.
        Cursor calibrationOrderListCursor = mAppEngine.getSqliteEngine().getCalibrationOrderListCursor();
        if(calibrationOrderListCursor != null) {
            Log.v(TAG, "cursor size: " + calibrationOrderListCursor.getCount());
        }

        ListView listView = (ListView) findViewById(R.id.calibrationOrderListView);
        if (listView != null) {
            Log.v(TAG, "calibrationOrderListView valid");
            adapter = new CalibrationOrderListAdapter(this, calibrationOrderListCursor);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            // Closes the list's cursor.
            adapter.changeCursor(null);
        }
    }

    private void showCalibrationOrderDetailActivity(long id) {
        Log.v(TAG, "showCalibrationOrderDetailActivity " + id);
        Intent intent = new Intent(this, CalibrationOrderDetailActivity.class);
        Bundle bundle = new Bundle();
        long calibrationOrderId = id;
        // Stored with putLong, matching the getLongExtra call on the receiving side.
        bundle.putLong(CALIBRATION_ORDER_ID, (int) calibrationOrderId);
        intent.putExtras(bundle);
        startActivityForResult(intent, REQUEST_SHOW_CALIBRATION_ORDER_DETAIL);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.v(TAG, "onItemClick: " + position + " (" + id + ")");
        // Only clicks from the calibration order list open a detail screen; any other parent id is
        // ignored.
        switch(parent.getId()) {
            case R.id.calibrationOrderListView: {
                // Here id is the row's _id value from the adapter, not the list position.
                showCalibrationOrderDetailActivity(id);
                break;
            }
        }
    }
}
