package de.garderix.terratestapp;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

/**
 * Shows each BluetoothDevice as one checkable row with its name on the first line and its address
 * on the second.
 */
public class BluetoothListAdapter extends ArrayAdapter<BluetoothDevice> {
    public BluetoothListAdapter(Context context, int resource) {
        super(context, resource);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        /**
         * The list passes null as the convertView when no view can be recycled; in that case we
         * need to inflate (create) the view manually. In other cases, we merely need to update the
         * existing view to reflect a different list item.
         */
        if (convertView == null) {
            final LayoutInflater inflater =(LayoutInflater) parent.getContext().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false resolves the layout params against the
            // list without adding the row; the list adds it itself.
            convertView = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent,
                    false);
        }

        /**
         * Retrieve (and cast) the boilerplate TextView from the layout we inflated or received.
         */
        CheckedTextView textView = (CheckedTextView) convertView;

        // Get the pre-existing text of this view.
        String preProvidedText = textView.getText().toString();

        // Get the device shown at this position.
        BluetoothDevice device = getItem(position);

        // Show the device name (or a placeholder if it has none) followed by its address.
        if (device != null) {
            // getName() can return null, so the placeholder string stands in for the name.
            if (device.getName() == null) {
                textView.setText(getContext().getResources().getString(R.string.text_unknown_device) + "\n" + device.getAddress());
            } else {
                textView.setText(device.getName() + "\n" + device.getAddress());
            }
        }
        // A null item leaves a recycled row showing whatever text it had before.
        return convertView;
    }
}
