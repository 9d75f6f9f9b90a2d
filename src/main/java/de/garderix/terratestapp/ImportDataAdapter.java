/*
 * Fills a list view with importable entries and tracks which file rows the user has ticked.
 * Entries of type 0 get a folder icon and no checkbox; other entries get a file icon, a creation
 * date and a checkbox. A checkbox click sets the item's selected flag and adjusts a running count,
 * and the registered callback is told to enable the import button while that count is above zero.
 * getSelectedFileArray later reads the ticked positions back from the flags.
 */
package de.garderix.terratestapp;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter to connect the list of importable files and the list view
 */
public class ImportDataAdapter extends ArrayAdapter<FileSelection> {

    /**
     * Backs getCount, getItem and getView; the super constructor gets no list, so the
     * ArrayAdapter's own storage stays empty and all row access goes through this list.
     */
    private List<FileSelection> fileList;
    private Context ctx;
    /**
     * Ticks minus unticks since the last reset; only this count decides whether the import button
     * is enabled.
     */
    private int numSelectedFile;
    private ImportDataAdapterCallback callback;

    public ImportDataAdapter(Context ctx, List<FileSelection> fileList) {
        super(ctx, R.layout.layout_import_data_list);
        this.ctx = ctx;
        this.fileList = fileList;
        numSelectedFile = 0;
    }

    /**
     * Must be set before the user clicks a checkbox, because the click listener calls the callback
     * without a null check.
     */
    public void setCallback(ImportDataAdapterCallback callback) {
        this.callback = callback;
    }

    /**
     * Refreshes the list and restarts the click count at zero; the items' selected flags are left
     * as they are.
     */
    public void notifyDataChanged() {
        super.notifyDataSetChanged();
        numSelectedFile = 0;
    }

    /**
     * Returns list indexes, not items: with three entries of which the first and third are
     * selected, the result is [0, 2].
     */
    public ArrayList<Integer> getSelectedFileArray() {
        ArrayList<Integer> selectedArray = new ArrayList<>();
        int i = 0;
        for (FileSelection item:fileList) {
            if (item.isSelected()) {
                selectedArray.add(i);
            }
            i++;
        }
        return selectedArray;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Reuses a recycled row when one is given; inflating needs ctx to be an Activity because
        // of the cast.
        if (convertView == null) {
            // inflate layout
            LayoutInflater inflater = ((Activity) ctx).getLayoutInflater();
            convertView = inflater.inflate(R.layout.layout_import_data_list, parent, false);
        }

        final FileSelection item = fileList.get(position);

        convertView.setTag(fileList.get(position));

        final TextView fileNameTextView = (TextView) convertView.findViewById(R.id.fileName1);
        final TextView fileCreateDateTextView = (TextView) convertView.findViewById(R.id.fileCreateDate);
        final ImageView fileTypeImageView   = (ImageView) convertView.findViewById(R.id.fileType1);
        final CheckBox selectCheckBox       = (CheckBox) convertView.findViewById(R.id.fileSelect1);

        selectCheckBox.setChecked(item.selected);
        if (selectCheckBox != null) {
            // The row position is stored on the checkbox on every bind and read back on click, so
            // a recycled checkbox updates the entry it now shows.
            selectCheckBox.setTag(position);
            selectCheckBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox)v;
                    if (checkBox.isChecked() == true) {
                        checkBox.setChecked(true);
                        int position = (Integer) v.getTag();
                        fileList.get(position).selected = true;
                        numSelectedFile ++;
                    } else {
                        checkBox.setChecked(false);
                        int position = (Integer) v.getTag();
                        fileList.get(position).selected = false;
                        numSelectedFile --;
                    }

                    if (numSelectedFile > 0) {
                        callback.enableImportButton(true);
                    } else {
                        callback.enableImportButton(false);
                    }
                }
            });
        }

        fileNameTextView.setText(item.getFilePath());
        // Type 0 rows cannot be selected, so their checkbox is hidden and their date cleared,
        // which also resets these views when a recycled file row is reused.
        if (item.getFileType() == 0) {
            fileTypeImageView.setImageResource(R.drawable.ico_import_folder);
            selectCheckBox.setVisibility(View.INVISIBLE);
            fileCreateDateTextView.setText("");
        } else {
            fileTypeImageView.setImageResource(R.drawable.ico_import_file);
            selectCheckBox.setVisibility(View.VISIBLE);
            fileCreateDateTextView.setText(item.getFileCreateDate());
        }

        return convertView;
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public FileSelection getItem(int position) {
        return fileList.get(position);
    }

    public interface ImportDataAdapterCallback {
        void enableImportButton(boolean enable);
    }
}
