/*
 * Backs the archive list with one two-line row per MeasurementData in the given list. The first
 * line shows the place from the measurement profile, or "N/A" when there is none. The second line
 * shows the date and the time, formatted for the context and joined by one space. The activity
 * resolves taps through getMeasurementProfileIdByPosition, which reads the same list by position.
 */
package de.garderix.terratestapp;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.garderix.terratestapp.data.MeasurementData;

import java.util.ArrayList;

public class MeasurementDataListAdapter extends BaseAdapter {

    private static final String TAG = "MeasurementDataListAdapter";

    private final ArrayList<MeasurementData> measurementDataArrayList;
    protected Context context;

    public MeasurementDataListAdapter(final Context context, final ArrayList<MeasurementData> measurementDataArrayList) {
        this.context = context;
        this.measurementDataArrayList = measurementDataArrayList;

        Log.v(TAG, "cursor count: "+measurementDataArrayList.size());
    }

    @Override
    public int getCount() {
        return measurementDataArrayList.size();
    }

    /**
     * Returns the profile id of the entry at position, or -1 when that entry has no profile. The
     * position must lie between 0 and getCount()-1.
     */
    public int getMeasurementProfileIdByPosition(int position) {
        Log.v(TAG, "getMeasurementProfileIdByPosition "+position);

        if (measurementDataArrayList.get(position).getMeasurementProfile() != null) {
            return measurementDataArrayList.get(position).getMeasurementProfile().getId();
        }

        return -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            // Every row has the same type, so the platform two-line layout is inflated only for a
            // new view and reused afterwards.
            convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.two_line_list_item, parent, false);
        }

        MeasurementData measurementData = measurementDataArrayList.get(position);

        TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
        if (text1 != null) {
            if (measurementData.getMeasurementProfile() != null) {
                text1.setText(measurementData.getMeasurementProfile().getPlace());
            } else {
                text1.setText("N/A");
            }

            text1.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            Log.e(TAG, "text1 invalid");
        }

        TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
        if (text2 != null) {
            text2.setText(measurementData.getDateDateInString(context) + " " + measurementData.getDateTimeInString(context));
            text2.setTextColor(context.getResources().getColor(R.color.white));
        } else {
            Log.e(TAG, "text2 invalid");
        }

        return convertView;
    }

    @Override
    public Object getItem(int position) {
        // No row objects are exposed; callers read entries through
        // getMeasurementProfileIdByPosition instead.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }
}
