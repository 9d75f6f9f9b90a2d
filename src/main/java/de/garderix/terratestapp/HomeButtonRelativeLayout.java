/*
 * Builds one home screen tile inside a container that the host supplies through
 * HomeButtonRelativeLayoutInterface, not inside this view itself. initHomeButtonView asks
 * updateButtonLayout to clear that container, inflate layout_home_button into it and attach a
 * touch listener. It then picks the icon and label from the container id. The listener grays the
 * background on press and restores it when the finger leaves or lifts. It reports buttonPressed
 * with the id only when the finger lifts inside the container. setImageAndText can later replace
 * the icon and label.
 */
package de.garderix.terratestapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class HomeButtonRelativeLayout extends RelativeLayout {
    private static final String TAG = "HomeButtonRelativeLayout";

    protected Context context;
    private final HomeButtonRelativeLayoutInterface homeButtonRelativeLayoutInterface;
    private final LayoutInflater mInflater;

    private final int layoutId;

    private ImageView imageView;
    private TextView textView;

    private RelativeLayout backgroundLayout;
    private Rect rect;

    /**
     * Both constructors assign the final fields before calling initHomeButtonView, which reads
     * layoutId, mInflater and the interface.
     */
    public HomeButtonRelativeLayout(Context context, HomeButtonRelativeLayoutInterface homeButtonRelativeLayoutInterface, AttributeSet attrs, int layoutId) {
        super(context, attrs);
        this.context = context;
        this.layoutId = layoutId;
        mInflater = LayoutInflater.from(context);
        this.homeButtonRelativeLayoutInterface = homeButtonRelativeLayoutInterface;
        initHomeButtonView();
    }

    public HomeButtonRelativeLayout(Context context, HomeButtonRelativeLayoutInterface homeButtonRelativeLayoutInterface, int layoutId) {
        super(context);
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.homeButtonRelativeLayoutInterface = homeButtonRelativeLayoutInterface;
        this.layoutId = layoutId;
        initHomeButtonView();
    }

    public void initHomeButtonView() {
        // The host must return a container for layoutId; with none, layout is null and the lookups
        // below fail.
        RelativeLayout layout = updateButtonLayout(layoutId);

        backgroundLayout = (RelativeLayout) layout.findViewById(R.id.homeButtonLayout);
        if (backgroundLayout != null) {
            // The normal background color is set here, and buttonUp restores it after each press.
            backgroundLayout.setBackgroundColor(getResources().getColor(R.color.activity_main_background_color));
            backgroundLayout.invalidate();
        }

        // Ids without a matching branch keep the image from the inflated layout.
        imageView = (ImageView) layout.findViewById(R.id.homeButtonImageView);
        if (imageView != null) {
            if (layoutId == R.id.weatherButtonLinearLayout) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ico_weather_auto));
            } else if (layoutId == R.id.dateButtonLinearLayout) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ico_date));
            } else if (layoutId == R.id.soundButtonLinearLayout) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ico_sound));
            } else if (layoutId == R.id.headTypeButtonLinearLayout) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ico_kilos));
            } else if (layoutId == R.id.textButtonLinearLayout) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ico_measure_place));
            } else if (layoutId == R.id.reportsButtonLinearLayout) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ico_archive));
            } else if (layoutId == R.id.importButtonLinearLayout) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ico_import));
            } else if (layoutId == R.id.otherButtonLinearLayout) {
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ico_measure_place));
            }
        }

        textView = (TextView) layout.findViewById(R.id.homeButtonTextView);
        if (textView != null) {
            // Weather, date and head type tiles start with an empty label; the others get a string
            // resource. setText depends on textView, which is assigned just above.
            if (layoutId == R.id.weatherButtonLinearLayout) {
                setText("");
            } else if (layoutId == R.id.dateButtonLinearLayout) {
                setText("");
            } else if (layoutId == R.id.soundButtonLinearLayout) {
                setText(context.getResources().getString(R.string.voice));
            } else if (layoutId == R.id.headTypeButtonLinearLayout) {
                setText("");
            } else if (layoutId == R.id.textButtonLinearLayout) {
                setText(context.getResources().getString(R.string.profile));
            } else if (layoutId == R.id.reportsButtonLinearLayout) {
                setText(context.getResources().getString(R.string.measurement_data_list));
            } else if (layoutId == R.id.importButtonLinearLayout) {
                setText(context.getResources().getString(R.string.import_data_list));
            } else if (layoutId == R.id.otherButtonLinearLayout) {
                setText(context.getResources().getString(R.string.bluetooth_version_classic));
            }
        }
    }

    /**
     * Both overloads leave the icon untouched when imageView is missing, but still update the
     * label.
     */
    public void setImageAndText(int imageResource, String text) {
        if (imageView != null) {
            imageView.setImageDrawable(getResources().getDrawable(imageResource));
        }
        setText(text);
    }

    public void setImageAndText(Bitmap bitmap, String text) {
        if (imageView != null) {
            // A null bitmap clears the current icon instead of keeping the old one.
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageDrawable(null);
        }
        setText(text);
    }

    /**
     * text must not be null, since its length is read below.
     */
    private void setText(String text) {
        if (textView != null) {
            textView.setText(text);
            Log.v(TAG, "set Home Button text " + text);
            textView.setLines(1);

            // Long texts scroll as a marquee instead of wrapping
            if (text.length() > 11) {
                int smallSize = (int) context.getResources().getDimension(R.dimen.home_button_text_font_small_size);
                int normalSize = (int) context.getResources().getDimension(R.dimen.home_button_text_font_size);
                Log.v(TAG, "small font size: " + context.getResources().getDimension(R.dimen.home_button_text_font_small_size));

                // A marquee scrolls only while its view is selected, hence setSelected(true).
                // Example: an 11 character label is left as plain text, while a 12 character label
                // scrolls.
                textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                textView.setSelected(true);
                textView.setSingleLine(true);
            }
        }

    }

    private RelativeLayout updateButtonLayout(final int layoutId) {
        RelativeLayout layout = null;
        LinearLayout linearLayout = homeButtonRelativeLayoutInterface.getLinearLayout(layoutId);
        if (linearLayout != null) {
            // Clearing first means a second initHomeButtonView replaces the tile instead of
            // stacking another one.
            linearLayout.removeAllViews();
            layout = (RelativeLayout) mInflater.inflate(R.layout.layout_home_button, null);
            if (layout != null) {
                // MATCH_PARENT makes the inflated tile fill the whole container.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                layout.setLayoutParams(params);
                linearLayout.addView(layout);


                // The listener sits on the container, so touches anywhere on it drive the tile.
                linearLayout.setOnTouchListener(new OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                Log.v(TAG, "isClickable: " + isClickable());
                                Log.v(TAG, "button is Clickable()");
                                buttonDown();
                                // rect holds the view's bounds at press time in the parent's
                                // coordinates; later MOVE and UP events are checked against it.
                                rect = new Rect(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
                                break;

                            case MotionEvent.ACTION_MOVE:
                                // getX and getY are relative to the view, so adding getLeft and
                                // getTop moves them into rect's coordinates. Example: a view at
                                // left 100, top 50, sized 200 by 80 gives rect 100,50 to 300,130;
                                // a move to local x 210 maps to 310, which is outside, so the
                                // press color is dropped.
                                if (!rect.contains(v.getLeft() + (int) event.getX(), v.getTop()
                                        + (int) event.getY())) {
                                    // Leaving only restores the color; moving back inside does not
                                    // gray it again, since buttonDown runs only on ACTION_DOWN.
                                    buttonUp();
                                }
                                break;

                            case MotionEvent.ACTION_UP:
                                // The color is restored first; a lift outside the press rect then
                                // fires no press.
                                buttonUp();
                                // Finger was lifted
                                if (rect.contains(v.getLeft() + (int) event.getX(), v.getTop()
                                        + (int) event.getY())) {
                                    Log.v(TAG, "buttonPressed");
                                    homeButtonRelativeLayoutInterface.buttonPressed(layoutId);
                                }
                                break;

                            case MotionEvent.ACTION_CANCEL:
                                buttonUp();
                                break;

                            default:
                                break;
                        }
                        // Returning true consumes the gesture, which is what lets the MOVE and UP
                        // events after DOWN reach this listener.
                        return true;
                    }
                });
            }
        }
        return layout;
    }

    private void buttonDown() {
        Log.v(TAG, "buttonDown");
        if (backgroundLayout != null) {
            Log.v(TAG, "setColorFilter");
            // The gray background plus the click sound mark the press until buttonUp runs.
            backgroundLayout.setBackgroundColor(getResources().getColor(R.color.gray));
            backgroundLayout.invalidate();

            backgroundLayout.playSoundEffect(SoundEffectConstants.CLICK);
        } else {
            Log.e(TAG, "backgroundLayou invalid");
        }
    }

    private void buttonUp() {
        Log.v(TAG, "buttonUp");
        if (backgroundLayout != null) {
            Log.v(TAG, "clearColorFilter");
            backgroundLayout.setBackgroundColor(getResources().getColor(R.color.activity_main_background_color));
            backgroundLayout.invalidate();
        } else {
            Log.e(TAG, "backgroundLayou invalid");
        }
    }
}
