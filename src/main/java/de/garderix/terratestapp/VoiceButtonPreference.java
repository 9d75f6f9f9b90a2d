/*
 * Preference that wires an ImageButton in its bound row view to a listener supplied from outside.
 * The listener is read each time the view is bound, so it must be set before binding to reach the
 * button.
 */
package de.garderix.terratestapp;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

public class VoiceButtonPreference extends Preference {

    private static final String TAG = "VoiceButtonPreference";
    private View.OnClickListener onClickListener;
    private ImageButton voiceAssistantButton;

    public VoiceButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.v(TAG, TAG);
    }

    public void setButtonOnClickListener(View.OnClickListener listener) {
        onClickListener = listener;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        voiceAssistantButton = (ImageButton) view.findViewById(R.id.VoiceAssitantUserProfilebutton);
        // Layouts without this button id are left as they are.
        if (voiceAssistantButton != null) {
            Log.v(TAG, "button found");
            voiceAssistantButton.setOnClickListener(onClickListener);

        }
    }
}
