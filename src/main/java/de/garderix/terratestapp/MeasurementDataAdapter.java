/*
 * Binds rows from a measurement-data cursor to selectable list items and keeps the ids the user
 * has ticked. For each row, bindView turns the cursor row into a MeasurementData, and updateView
 * fills date, time and result, starts a background photo load and wires the checkbox. The id list
 * lives in the adapter rather than in the row views, so checkbox state is restored from it
 * whenever a recycled view is bound to another row. Each check change is reported through
 * MeasurementDataAdapterInterface: selected while at least one id is held, unselected when none
 * is.
 */
package de.garderix.terratestapp;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import de.garderix.terratestapp.data.MeasurementData;
import de.garderix.terratestapp.module.SqliteEngine;
import de.garderix.terratestapp.module.GarderixEngine;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Adapter for content in MeasurementDataSelectActivity
 * MeasurementDataSelectActivity to connect measurement data and the list view
 */
public class MeasurementDataAdapter extends CursorAdapter {

    private static final String TAG = "MeasurementDataAdapter";

    /**
     * Ids of ticked rows, kept free of duplicates by the add path; it outlives every row view and
     * is what the checkboxes are restored from.
     */
    private final ArrayList<Integer> selectedMeasurementData;
    private final MeasurementDataAdapterInterface measurementDataAdapterInterface;

    protected Context context;

    public MeasurementDataAdapter(Context context, Cursor cursor,
                                  MeasurementDataAdapterInterface measurementDataAdapterInterface,
                                  ArrayList<MeasurementData> measurementData) {
        // The third argument turns on auto-requery, so the cursor is requeried when its content
        // changes.
        super(context, cursor, true);
        this.context = context;
        this.measurementDataAdapterInterface = measurementDataAdapterInterface;
        this.selectedMeasurementData = new ArrayList<Integer>();
    }

    /**
     * Each view lookup is null-checked, so a layout missing one of the views only logs an error
     * and the other fields are still filled.
     */
    private void updateView(View view, MeasurementData measurementData) {
        Log.v(TAG, "updateView");
        TextView measurementDataSelectDateTextView = (TextView) view.findViewById(R.id.measurementDataSelectDateTextView);
        if (measurementDataSelectDateTextView != null) {
            String dateText = measurementData.getDateDateInString(context);
            measurementDataSelectDateTextView.setText(dateText);
        }
        else {
            Log.e(TAG, "measurementDataSelectDateTextView invalid");
        }

        TextView measurementDataSelectTimeTextView = (TextView) view.findViewById(R.id.measurementDataSelectTimeTextView);
        if (measurementDataSelectTimeTextView != null) {
            String timeText = measurementData.getDateTimeInString(context);
            measurementDataSelectTimeTextView.setText(timeText);
        }
        else {
            Log.e(TAG, "measurementDataSelectTimeTextView invalid");
        }

        TextView measurementDataSelectResultTextView = (TextView) view.findViewById(R.id.measurementDataSelectResultTextView);
        if (measurementDataSelectResultTextView != null) {
            // The result number is formatted for the current configuration locale and followed by
            // the unit string from resources.
            Locale locale = context.getResources().getConfiguration().locale;
            String result = measurementData.getEvdResultInString(locale) + " " + context.getResources().getString(R.string.measurement_result_unit);
            measurementDataSelectResultTextView.setText(result);
        }
        else {
            Log.e(TAG, "measurementDataSelectResultTextView invalid");
        }

        /** load photo asynchron */
        ImageView measurementDataSelectImageView = (ImageView) view.findViewById(R.id.measurementDataSelectImageView);
        if (measurementDataSelectImageView != null) {
            getPhotoAsynchron(measurementData, measurementDataSelectImageView);
        }

        CheckBox measurementDataSelectCheckBox = (CheckBox) view.findViewById(R.id.measurementDataSelectCheckBox);
        if (measurementDataSelectCheckBox != null) {
            // The tag carries the row's id to the listener and is rewritten on every bind, so a
            // recycled checkbox reports the row it now shows.
            measurementDataSelectCheckBox.setTag(measurementData.getId());
            // The new listener replaces the one left from the view's previous row, and it is
            // attached before the check-state correction below, so that correction also goes
            // through it.
            measurementDataSelectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    Log.v(TAG, "onCheckedChanged: " + isChecked);

                    // Acts only when the button's id is the select checkbox's id; any other id
                    // falls through the switch untouched.
                    switch(checkBox.getId()) {
                        case R.id.measurementDataSelectCheckBox:
                            Integer measurementDataId = (Integer)checkBox.getTag();
                            Log.v(TAG, "check box: " + measurementDataId);
                            Log.v(TAG, "selectedMeasurementData count: " + selectedMeasurementData.size());
                            if (isChecked) {
                                Log.v(TAG, "add to selected arraylist " + measurementDataId);
                                /** add the id into arraylist only if it has not been there */
                                boolean found = false;
                                // Scans the list so that a repeated check event, for example from
                                // the correction below, does not add the same id twice.
                                for (int x=0; x<selectedMeasurementData.size(); x++) {
                                    if (selectedMeasurementData.get(x).equals(measurementDataId)) {
                                        found = true;
                                    }
                                }
                                if (!found) {
                                    selectedMeasurementData.add(measurementDataId);
                                }

                            }
                            else {
                                Log.v(TAG, "remove from selected arraylist " + measurementDataId);
                                // The argument is an Integer, so this is remove(Object) and
                                // deletes by value: with [5, 2], unticking id 2 leaves [5],
                                // whereas an int would have removed by index.
                                selectedMeasurementData.remove(measurementDataId);
                            }
                            Log.v(TAG, "selectedMeasurementData count: " + selectedMeasurementData.size());

                            for (int i=0; i<selectedMeasurementData.size(); i++) {
                                Log.v(TAG, "selectedMeasurementData " + selectedMeasurementData.get(i));
                            }

                            // Reported on every check change, so the listener can receive selected
                            // several times in a row while ids are added.
                            if (selectedMeasurementData.size() > 0) {
                                /** at least one measurement data is selected */
                                measurementDataAdapterInterface.measurementDataSelected();
                            }
                            else {
                                measurementDataAdapterInterface.measurementDataUnselected();
                            }

                            break;
                    }
                }
            });

            /** fix the display of checked check box */
            if (measurementDataSelectCheckBox.isChecked()) {
                /** checked check box shall stay check check box */
                boolean isSelected = false;
                // A checked box whose id is not in the list gets unchecked; this happens when a
                // view recycled from a ticked row is bound to an unticked one.
                for (int i=0; i<selectedMeasurementData.size(); i++) {
                    Log.v(TAG, "measurementData Id: " + measurementData.getId());
                    Log.v(TAG, "selectedMeasurementData id: " + selectedMeasurementData.get(i));
                    if (selectedMeasurementData.get(i) == measurementData.getId()) {
                        /** meaurementData id match the id stored in the selected array */
                        isSelected = true;
                        break;
                    }
                }
                if (!isSelected) {
                    /** measurementData is previously selected but not now unselected */
                    measurementDataSelectCheckBox.setChecked(false);
                }
            }
            else {
                /** unchecked check box could be fixed as check box according to selected array list */
                boolean isSelected = false;
                // An unchecked box whose id is in the list gets checked, so after binding the box
                // matches the list; the resulting check event re-enters the listener, where the
                // duplicate scan leaves the list unchanged.
                for (int i=0; i<selectedMeasurementData.size(); i++) {
                    Log.v(TAG, "measurementData Id: " + measurementData.getId());
                    Log.v(TAG, "selectedMeasurementData id: " + selectedMeasurementData.get(i));
                    if (selectedMeasurementData.get(i) == measurementData.getId()) {
                        /** meaurementData id match the id stored in the selected array */
                        isSelected = true;
                        break;
                    }
                }
                if (isSelected) {
                    /** measurementData is already selected so keep it as checked*/
                    measurementDataSelectCheckBox.setChecked(true);
                }
            }
        }
        else {
            Log.e(TAG, "measurementDataSelectCheckBox invalid");
        }
    }

    /**
     * Starts a new load on every bind; each task tags the image view with itself, so earlier loads
     * for the same view discard their results.
     */
    public void getPhotoAsynchron(MeasurementData measurementData, ImageView imageView) {
        Log.v(TAG, "getPhotoAsynchron");
        new GetPhotoImageTask(imageView).execute(measurementData);
    }

    /**
     * This routine for getting measurement data photo
     */
    private class GetPhotoImageTask extends AsyncTask<MeasurementData, Void, Bitmap> {

        /**
         * The target view is captured at bind time; the result is set on this view when the task
         * finishes, unless the view has since been bound to another row and so to a later task.
         */
        private final ImageView imageView;

        public GetPhotoImageTask(ImageView imageView) {
            this.imageView = imageView;
            imageView.setTag(this);
        }

        @Override
        // Loads the photo bitmap, run in the task thread
        protected Bitmap doInBackground(MeasurementData... params) {
            Log.v(TAG, "doInBackground");
            // Only the first argument is used; getPhotoAsynchron passes exactly one.
            MeasurementData measurementData = params[0];

            String photoName = measurementData.getPhotoName();

            // Runs off the main thread, so reading and decoding the photo do not block list
            // scrolling; a null result is handled in onPostExecute.
            return GarderixEngine.getMeasurementDataBitmap(context, photoName);
        }

        @Override
        // Once the image is loaded, associates it to the imageView
        protected void onPostExecute(Bitmap bitmap) {
            Log.v(TAG, "onPostExecute");
            if (imageView.getTag() != this) {
                return;
            }
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
            else {
                /** measurement data photo invalid */
                Log.e(TAG, "measurementData photo invalid");
                // A missing or unreadable photo falls back to the launcher icon, which also
                // replaces any bitmap left from the view's previous row.
                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_launcher);
                imageView.setImageDrawable(drawable);
            }
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Log.v(TAG, "bindView");
        if (view != null) {
            // Builds the data object from the cursor's current row, which CursorAdapter has
            // already moved to the bound position.
            MeasurementData measurementData = SqliteEngine.createMeasurementData(context, cursor, true);
            updateView(view, measurementData);
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Only inflates the row layout with the parent's context; bindView fills it in later.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_measurement_data_select, parent, false);
    }

    /**
     * Returns the adapter's own list, not a copy, so changes made by the caller alter the
     * selection that checkboxes are restored from.
     */
    public ArrayList<Integer> getSelectedMeasurementData() {
        return selectedMeasurementData;
    }

    public int getMeasurementDataIdByPosition(int position) {
        Log.v(TAG, "getMeasurementDataIdByPosition " + position);
        // Resolves the id from the adapter's current cursor, so the position must be valid for
        // that cursor.
        return SqliteEngine.getMeasurementDataIdByPosition(getCursor(), position);
    }

}
