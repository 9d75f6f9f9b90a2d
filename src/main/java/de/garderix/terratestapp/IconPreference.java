/*
 * A preference row that shows a bitmap icon. The constructor loads the user profile icon through
 * GarderixEngine, and setIcon swaps it for another bitmap. onBindView copies the current bitmap
 * into the row's iconImageView each time the row view is bound.
 */
package de.garderix.terratestapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import de.garderix.terratestapp.module.GarderixEngine;

public class IconPreference extends Preference {
    private static final String TAG = "IconPreference";

    private Bitmap iconBitmap;

    private ImageView imageView;

    public IconPreference(Context context,
                          AttributeSet attrs) {
        super(context, attrs);
        iconBitmap = GarderixEngine.getUserProfileIconBitmap(getContext());
        if (iconBitmap != null)
            Log.v(TAG, "iconBitmap valid");
        else
            Log.e(TAG, "iconBitmap invalid");
    }
    public void setIcon(Bitmap bitmap) {
        iconBitmap = bitmap;
        // notifyChanged makes the preference rebind its view, so onBindView shows the new bitmap.
        notifyChanged();
    }
    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Log.v(TAG, "onBindView " + view.getId());

        if (view.getId() == R.id.deleteUserProfilebutton) {
            Log.v(TAG, "delete button");
        }

        imageView = (ImageView) view.findViewById(R.id.iconImageView);
        if (imageView != null) {
            Log.v(TAG, "imageView found");

            // A null bitmap clears any image previously set on this view instead of leaving it in
            // place.
            if (iconBitmap != null)
                imageView.setImageBitmap(iconBitmap);
            else
                imageView.setImageDrawable(null);
        } else {
            Log.e(TAG, "imageView invalid");
        }
    }
}
