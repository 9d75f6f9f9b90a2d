/*
 * A settings entry whose layout holds a button with the id deleteUserProfilebutton. The click
 * listener is only stored by the setter and is attached to that button each time the entry's view
 * is bound.
 */
package de.garderix.terratestapp;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;

public class ButtonPreference extends Preference {
    private static final String TAG = "ButtonPreference";

    private Button button;

    private View.OnClickListener onClickListener;

    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.v(TAG, "ButtonPreference");
    }

    /**
     * Only stores the listener; it reaches the button at the next onBindView, so call this before
     * the preference is shown or rebound.
     */
    public void setButtonOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        Log.v(TAG, "onBindView " + view.getId());
        if(view.getId() == R.id.deleteUserProfilebutton) {
            Log.v(TAG, "delete button");
        }
        // Found on every bind because list rows can be recycled. If no view with this id exists in
        // the layout, an error is logged and no listener is attached.
        button = (Button) view.findViewById(R.id.deleteUserProfilebutton);
        if(button != null) {
            Log.v(TAG, "button found");
            button.setOnClickListener(onClickListener);
        } else {
            Log.e(TAG, "button invalid");
        }
    }
}
