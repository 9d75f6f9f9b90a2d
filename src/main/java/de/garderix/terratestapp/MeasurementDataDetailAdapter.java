/*
 * Fills a fixed twelve-row detail list for one MeasurementData: rows 0 to 10 each show a label and
 * a formatted value, and row 11 holds a button. getItemViewType sorts positions into three row
 * layouts. getView inflates the matching layout only when no recycled view is passed in, then sets
 * text, colour and typeface by position. Values are formatted with the locale of the current
 * resource configuration. The button forwards its clicks to the listener given to the constructor.
 */
package de.garderix.terratestapp;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import de.garderix.terratestapp.data.MeasurementData;

public class MeasurementDataDetailAdapter extends BaseAdapter {

    private static final String TAG = "MeasurementDataDetailAdapter";

    private final LayoutInflater mInflater;

    /**
     * View type ids reported to the list. Every id must lie between 0 and getViewTypeCount()-1,
     * which is why TYPE_MAX_COUNT is the highest id plus one, giving 3.
     */
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_RESULT = 1;
    private static final int TYPE_BUTTON = 2;
    private static final int TYPE_MAX_COUNT = TYPE_BUTTON + 1;

    /**
     * Number of label-value rows, and also the position of the button row. getCount adds one for
     * the button, so 11 rows plus the button give 12.
     */
    private static final int ITEM_COUNT = 11;

    private final MeasurementData measurementData;
    protected Context context;
    protected Point size;

    /**
     * Receives clicks on the button row, passed on by the button's own listener.
     */
    private View.OnClickListener onClickListener;

    public MeasurementDataDetailAdapter(final Context context, final MeasurementData measurementData, View.OnClickListener onClickListener) {
        this.context = context;
        mInflater = LayoutInflater.from(context);

        this.measurementData = measurementData;

        this.onClickListener = onClickListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The type decides which layout a new row gets; positions 5 and 11 have their own layouts.
        int type = getItemViewType(position);
        Log.v(TAG, "item view type: " + type + " position: " + position);

        // Only a missing view is inflated. A recycled convertView already carries the layout for
        // this type, because the list only hands back views whose type matches getItemViewType for
        // the position.
        if (convertView == null) {
            switch (type) {
                case TYPE_ITEM:
                    convertView = mInflater.inflate(R.layout.listview_item_measurement_data_detail_item, null);
                    break;
                case TYPE_RESULT:
                    convertView = mInflater.inflate(R.layout.listview_item_measurement_data_detail_result, null);
                    break;
                case TYPE_BUTTON:
                    convertView = mInflater.inflate(R.layout.listview_item_measurement_data_detail_button, null);
                    break;
            }
        }

        if (convertView != null) {
            // Positions 0 to 10 look up the same name and value ids. A recycled item view may come
            // from any other item row, so the texts are written again on every call.
            if (position < ITEM_COUNT) {
                TextView nameTextView = (TextView) convertView.findViewById(R.id.measurementDataDetailItemName);
                TextView valueTextView = (TextView) convertView.findViewById(R.id.measurementDataDetailItemValue);
                valueTextView.setTextColor(context.getResources().getColor(R.color.white));

                if (nameTextView != null && valueTextView != null) {
                    // Positions 0 to 2 show the first three single measurements, labelled with
                    // position plus four: position 0 reads "S4" and position 2 reads "S6".
                    // getMeasurements() must hold at least three entries for these rows.
                    if (position >= 0 && position < 3) {
                        nameTextView.setText(context.getResources().getString(R.string.measurement) + " S" + (position + 4));
                        nameTextView.setTextColor(context.getResources().getColor(R.color.white));
                        valueTextView.setText(measurementData.getMeasurements().get(position).getmValueInString(context.getResources().getConfiguration().locale) + " "
                                + context.getResources().getString(R.string.measurement_depression_unit));
                    } else if (position == 3) {
                        nameTextView.setText(context.getResources().getString(R.string.mean_value));
                        nameTextView.setTextColor(context.getResources().getColor(R.color.white));
                        valueTextView.setText(measurementData.getAverageDepressionValueInString(context.getResources().getConfiguration().locale) + " "
                                + context.getResources().getString(R.string.measurement_depression_unit));
                    } else if (position == 4) {
                        nameTextView.setText(context.getResources().getString(R.string.measurement_sv_formula));
                        nameTextView.setTextColor(context.getResources().getColor(R.color.white));
                        valueTextView.setText(measurementData.getSVValueInString(context.getResources().getConfiguration().locale) + " " + context.getResources().getString(R.string.measurement_sv_unit));
                    } else if (position == 5) {
                        // Row 5 is the only TYPE_RESULT row. Its name and value are drawn in bold,
                        // and the name keeps the colour given by the result layout.
                        nameTextView.setText(context.getResources().getString(R.string.pref_measurement_profile_evd));
                        nameTextView.setTypeface(null, Typeface.BOLD);
                        valueTextView.setText(measurementData.getEvdResultInString(context.getResources().getConfiguration().locale) + " " + context.getResources().getString(R.string.measurement_result_unit));
                        valueTextView.setTypeface(null, Typeface.BOLD);
                    } else if (position == 6) {
                        nameTextView.setText(context.getResources().getString(R.string.pref_measurement_profile_claimed_evd) + " " + context.getResources().getString(R.string.pref_measurement_profile_claimed_evd1));
                        nameTextView.setTextColor(context.getResources().getColor(R.color.white));

                        // When the claimed EVD is not valid, the label is marked and the value is
                        // shown without the unit.
                        if (!measurementData.getMeasurementProfile().isEvdValid()) {
                            nameTextView.setTextColor(context.getResources().getColor(R.color.text_special_color));
                            valueTextView.setText(measurementData.getMeasurementProfile().getEvdInString(context.getResources().getConfiguration().locale));
                        } else {
                            valueTextView.setText(measurementData.getMeasurementProfile().getEvdInString(context.getResources().getConfiguration().locale)
                                    + " " + context.getResources().getString(R.string.measurement_result_unit));
                        }
                    } else if (position == 7) {
                        // When isEVDValid() holds, the difference is coloured by its sign: a
                        // negative value such as -2 shows red, while 0 or above shows green. When
                        // it does not hold, the value is always red and is printed without the
                        // unit.
                        nameTextView.setText(context.getResources().getString(R.string.difference_evd));

                        if (measurementData.isEVDValid()) {
                            if (measurementData.getDifferenzEVD() < 0) {
                                valueTextView.setTextColor(context.getResources().getColor(R.color.value_red));
                            } else {
                                valueTextView.setTextColor(context.getResources().getColor(R.color.value_green));
                            }

                            valueTextView.setText(measurementData.getDifferenzEVDInString(context.getResources().getConfiguration().locale)
                                    + " " + context.getResources().getString(R.string.measurement_result_unit));
                        } else {
                            valueTextView.setTextColor(context.getResources().getColor(R.color.value_red));
                            valueTextView.setText(measurementData.getDifferenzEVDInString(context.getResources().getConfiguration().locale));
                        }

                        nameTextView.setTextColor(context.getResources().getColor(R.color.white));
                    } else if (position == 8) {
                        nameTextView.setText(context.getResources().getString(R.string.pref_measurement_profile_ev2) + " " + context.getResources().getString(R.string.pref_measurement_profile_ev2_1));
                        nameTextView.setTextColor(context.getResources().getColor(R.color.white));

                        // Same rule as the claimed EVD row: an invalid EV2 turns the label to the
                        // special colour and drops the unit from the value.
                        if (!measurementData.getMeasurementProfile().isEv2Valid()) {
                            nameTextView.setTextColor(context.getResources().getColor(R.color.text_special_color));
                            valueTextView.setText(measurementData.getMeasurementProfile().getEv2InString(context.getResources().getConfiguration().locale));
                        } else {
                            valueTextView.setText(measurementData.getMeasurementProfile().getEv2InString(context.getResources().getConfiguration().locale)
                                    + " " + context.getResources().getString(R.string.measurement_result_unit));
                        }
                    } else if (position == 9) {
                        nameTextView.setText(context.getResources().getString(R.string.gps_position));

                        // Rows 9 and 10 mark only the label when the GPS position is not valid.
                        // The value text is shown either way.
                        if (!measurementData.isGpsValid()) {
                            nameTextView.setTextColor(context.getResources().getColor(R.color.text_special_color));
                        }

                        valueTextView.setText(measurementData.getGpsLatLngInPDFString(context.getResources().getConfiguration().locale));
                    } else if (position == 10) {
                        nameTextView.setText(context.getResources().getString(R.string.utm_coordinate));

                        if (!measurementData.isGpsValid()) {
                            nameTextView.setTextColor(context.getResources().getColor(R.color.text_special_color));
                        }

                        valueTextView.setText(measurementData.getUTMInString());
                    }
                }
            } else if (position == ITEM_COUNT) {
                // Position 11 is the only button row, so this view comes from the button layout.
                Button button = (Button) convertView.findViewById(R.id.showMeasurementDataGraphButton);
                button.setText(context.getResources().getString(R.string.title_settling_curve));

                if (button != null) {
                    // A new wrapper is set on each getView call and replaces the previous one. It
                    // forwards the click with the button as the view argument.
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onClickListener.onClick(v);
                        }
                    });

                    button.setVisibility(View.VISIBLE);
                }
            }
        }

        return convertView;
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 11 is a button and only position 5 is a result row. Every other position
        // is TYPE_ITEM.
        if (position == ITEM_COUNT) {
            return TYPE_BUTTON;
        } else if (position == 5) {
            return TYPE_RESULT;
        }

        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_MAX_COUNT;
    }

    /**
     * No row objects are exposed, because getView reads straight from measurementData.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, which stays stable because the set of rows is fixed.
        return position;
    }

    @Override
    public int getCount() {
        // Eleven value rows plus the button row.
        return ITEM_COUNT + 1;
    }
}
