package de.garderix.terratestapp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateSettingAdapter extends BaseAdapter {
    private static final String TAG = "DateSettingAdapter";
    private final LayoutInflater mInflater;
    protected Context context;
    private boolean automaticalDate;
    private Date date;
    protected Point size;

    private final Locale locale;

    public DateSettingAdapter(Context context, Locale locale) {
        // Cache the LayoutInflater to avoid asking for a new one each time.
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.locale = locale;
    }

    public boolean isAutomaticalDate() {
        return automaticalDate;
    }

    public void setAutomaticalDate(boolean automaticalDate) {
        this.automaticalDate = automaticalDate;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        Log.v(TAG, "setDate");
        this.date = date;
    }

    /**
     * This will be called when a new list item View is requested by the
     * ListView.
     *
     * @param position      Position within the List of the requested View: 0 automatic date, 1 date, 2 time.
     * @param convertView   unused, a new view is inflated each time
     * @param parentGroupView
     * @return the inflated row view
     */
    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parentGroupView) {
        View currentView = null;

        if (position == 0) {
            currentView = mInflater.inflate(R.layout.listview_item_date_checkbox, null);
        } else {
            currentView = mInflater.inflate(R.layout.listview_item_date_setting, null);
        }
        if (currentView != null) {
            TextView textView;

            if (position == 0) {
                CheckedTextView automaticalDateCheckedTextView = (CheckedTextView) currentView.findViewById(R.id.automaticalDateCheckedTextView);
                if (automaticalDateCheckedTextView != null) {
                    automaticalDateCheckedTextView.setChecked(automaticalDate);
                }
            } else if (position == 1) {

                textView = (TextView) currentView.findViewById(R.id.text1);
                if (textView != null) {
                    textView.setText(context.getResources().getString(R.string.setting_date));
                }
                if (date != null) {
                    textView = (TextView) currentView.findViewById(R.id.text2);
                    if (textView != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE dd MMM yyyy", locale);
                        textView.setText(dateFormat.format(date));
                    }
                }
            } else if (position == 2) {
                textView = (TextView) currentView.findViewById(R.id.text1);
                if (textView != null) {
                    textView.setText(context.getResources().getString(R.string.setting_time));
                }
                if (date != null) {
                    textView = (TextView) currentView.findViewById(R.id.text2);
                    if (textView != null) {
                        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm", locale);
                        textView.setText(dateFormat.format(date));
                    }
                }
            }
        } else {
            Log.e(TAG, "convertView invalid");
        }

        return currentView;
    }

    /**
     * The list always has three rows: automatic date, date and time.
     */
    @Override
    public int getCount() {
        return 3;
    }

    /**
     * Rows carry no data object.
     */
    @Override
    public Object getItem(int position) {
        return null;
    }

    /**
     * Rows have no distinct ids.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }
}
