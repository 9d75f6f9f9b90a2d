package de.garderix.terratestapp;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Shows the calibration order GBT text in a TextView.
 */
public class CalibrationOrderGBTActivity extends AbstractActivity {
    private TextView gbtTitleTextView;

    private TextView gbtTextView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calibration_order_gbt);

        gbtTitleTextView = (TextView) findViewById(R.id.gbtTitleTextView);


        gbtTextView = (TextView) findViewById(R.id.gbtTextView);

        if(gbtTextView != null) {

            // The click handler runs inside an anonymous class, where "this" is the span, so the
            // activity is captured here.
            final Context context = this;

            // Span offsets below are character indices into this string, with the start inclusive
            // and the end exclusive. For example, 0 to 5 covers the five letters of "Lorem".
            SpannableString spanString = new SpannableString("Lorem ipsum dolor sit amet");

        /* Match "Lorem" and make it colored */
            spanString.setSpan(new ForegroundColorSpan(Color.RED), 0, 5, 0);

        /* Match "ipsum" and make it big */
            spanString.setSpan(new RelativeSizeSpan(1.5f), 6, 11, 0);

        /* Match "dolor" and make it clickable and launch a toast */
            spanString.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    Toast.makeText(context, "dolor", Toast.LENGTH_LONG).show();
                }
            }, 12, 17, 0);

        /* Match "sit" and make it strikethrough */
            spanString.setSpan(new StrikethroughSpan(), 18, 21, 0);

        /* Match "amet" and make it a big green url link */
            spanString.setSpan(new RelativeSizeSpan(2f), 22, 26, 0);
            // Several spans can share one range; here size, link and color all apply to characters
            // 22 to 26.
            spanString.setSpan(new URLSpan("http://www.spans.example"), 22, 26, 0);
            spanString.setSpan(new ForegroundColorSpan(Color.GREEN), 22, 26, 0);

        /* Allows for links to be handled */
            gbtTextView.setMovementMethod(LinkMovementMethod.getInstance());

        /* Bring it all together */
            gbtTextView.setText(spanString, TextView.BufferType.SPANNABLE);

            gbtTextView.setText(getResources().getString(R.string.calibration_order_gbt_text));
            // Lets the user scroll text that is taller than the view.
            gbtTextView.setMovementMethod(new ScrollingMovementMethod());
        }
    }
}
