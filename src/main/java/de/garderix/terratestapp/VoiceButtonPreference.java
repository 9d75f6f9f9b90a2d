package de.garderix.terratestapp;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

/**
 * Preference row holding an image button. The listener is attached on every bind, so a listener
 * set after binding takes effect only on the next bind.
 */
public class VoiceButtonPreference extends Preference {

    private static final String TAG = "VoiceButtonPreference";
    private View.OnClickListener onClickListener;
    private ImageButton voice_assitant_btn;

    public VoiceButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        Log.v(TAG, TAG);
    }

    public void setButtonOnClickListener(View.OnClickListener requiredListener) {
        onClickListener = requiredListener;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        voice_assitant_btn = (ImageButton) view.findViewById(R.id.VoiceAssitantUserProfilebutton);
        if (voice_assitant_btn != null) {
            Log.v(TAG, "button found");
            voice_assitant_btn.setOnClickListener(onClickListener);

        }
    }
}
