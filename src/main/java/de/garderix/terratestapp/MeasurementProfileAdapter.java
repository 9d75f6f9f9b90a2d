/*
 * Fills a list with one row per measurement profile, showing its place and coloring the row of the
 * engine's selected profile blue and the others black. The selected id is read once in the
 * constructor, so a later change of selection shows only in a new adapter. Tapping a row or its
 * edit button hands that row's profile to the MeasurementProfileAdapterInterface given at
 * construction, which decides what happens next.
 */
package de.garderix.terratestapp;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import de.garderix.terratestapp.data.MeasurementProfile;
import de.garderix.terratestapp.module.GarderixAppEngine;

import java.util.ArrayList;

public class MeasurementProfileAdapter extends BaseAdapter {

    private static final String TAG = "MeasurementProfileAdapter";
   
    private final LayoutInflater mInflater;
    /**
     * The caller's list, held directly; getCount and getView read it on each call.
     */
    private final ArrayList<MeasurementProfile> measurementProfiles;
    private final MeasurementProfileAdapterInterface measurementProfileAdapterInterface;
    /**
     * Id of the engine's selected profile at construction, or -1 when the engine is missing.
     */
    private int selectedMeasurementProfileId;

    protected Point size;
    protected Context context;

    public MeasurementProfileAdapter(Context context, MeasurementProfileAdapterInterface measurementProfileAdapterInterface, ArrayList<MeasurementProfile> measurementProfiles) {
        this.context = context;
        this.measurementProfileAdapterInterface = measurementProfileAdapterInterface;
        mInflater = LayoutInflater.from(context);
        this.measurementProfiles = measurementProfiles;
        GarderixApplication garderixApplication = (GarderixApplication) context.getApplicationContext();
        if (garderixApplication != null) {
            GarderixAppEngine appEngine = garderixApplication.getGarderixAppEngine();
            if (appEngine != null) {
                selectedMeasurementProfileId = appEngine.getSelectedMeasurementProfileId();
            } else {
                Log.e(TAG, "garderixEngine invalid");
                selectedMeasurementProfileId = -1;
            }
        }
    }

    @Override
    public int getCount() {
        return measurementProfiles.size();
    }

    @Override
    public Object getItem(int position) {
        return measurementProfiles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so a new one is inflated only when no old view is offered.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.layout_select_measurement_profile, null);
            convertView.setClickable(true);
        }
        final MeasurementProfile measurementProfile = measurementProfiles.get(position);
        if (measurementProfile != null) {
            TextView profileNameTextView = (TextView) convertView.findViewById(R.id.measurementProfileNameTextView);
            if (profileNameTextView != null) {
                profileNameTextView.setText(measurementProfile.getPlace());
                // Both colors are set on every call because a recycled row may still carry the
                // blue of an earlier profile.
                if (measurementProfile.getId() == selectedMeasurementProfileId) {
                    Log.v(TAG, "set selected measurement profile in color");
                    profileNameTextView.setTextColor(Color.BLUE);
                } else {
                    profileNameTextView.setTextColor(Color.BLACK);
                }
            }
            ImageButton measurementProfileEditImageButton = (ImageButton) convertView.findViewById(R.id.measurementProfileEditImageButton);
            if (measurementProfileEditImageButton != null) {
                // Listeners are attached anew on each call, so a recycled row reports its current
                // profile rather than the one it first showed.
                measurementProfileEditImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.v(TAG, "onClick: " + v);
                        measurementProfileAdapterInterface.editMeasurementProfile(measurementProfile);
                    }
                });
            }
        }
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "onClick list item");
                measurementProfileAdapterInterface.selectMeasurementProfile(measurementProfile);
            }
        });
        return convertView;
    }
}
