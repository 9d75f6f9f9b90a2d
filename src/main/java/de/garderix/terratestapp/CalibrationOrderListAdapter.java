/*
 * Binds each row of the calibration order cursor to a two-line list item. newView only inflates
 * the layout. bindView fills the first line with the order number and the second with the first
 * and last name joined by one space. CursorAdapter reuses views, so bindView must set every field
 * on each call.
 */
package de.garderix.terratestapp;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CalibrationOrderListAdapter extends CursorAdapter {
    private static final String TAG = "CalibrationOrderListAdapter";

    private final LayoutInflater inflater;

    public CalibrationOrderListAdapter(Context context, Cursor cursor) {
        // The true flag asks CursorAdapter to requery automatically when the cursor's content
        // changes.
        super(context, cursor, true);
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public long getItemId(int position) {
        Log.v(TAG, "getItemId: " + position);
        // CursorAdapter takes this from the cursor's _id column, so that column must be present in
        // the query.
        return super.getItemId(position);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Log.v(TAG, "bindView");
        if(view != null) {
            TextView text1 = (TextView) view.findViewById(android.R.id.text1);
            if(text1 != null) {
                text1.setText(cursor.getString(cursor.getColumnIndex("order_number")));
                // The colour is set on every bind, so a recycled view never keeps a previous
                // style.
                text1.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                Log.e(TAG, "text1 invalid");
            }
            TextView text2 = (TextView) view.findViewById(android.R.id.text2);
            if(text2 != null) {
                // Both name columns are read from the current row and joined with a single space
                // between them.
                text2.setText(
                        cursor.getString(cursor.getColumnIndex("first_name")) +
                        " " +
                        cursor.getString(cursor.getColumnIndex("last_name")));
                text2.setTextColor(context.getResources().getColor(R.color.white));
            } else {
                Log.e(TAG, "text2 invalid");
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        Log.v(TAG, "newView");
        View view = inflater.inflate(android.R.layout.two_line_list_item, parent, false);
        return view;
    }
}
