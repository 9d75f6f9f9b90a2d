// Stand-in for AFreeChart's NumberAxis (org.afree.chart.axis.NumberAxis): a numeric axis whose
// range follows the data, with "nice" ticks (1, 2 or 5 times a power of ten).
package org.afree.chart.axis;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.text.NumberFormat;

import org.afree.graphics.geom.Font;
import org.afree.ui.RectangleInsets;

public class NumberAxis {

    /**
     * Tick marks here stick out 4 pixels, while the library axis default for the outside tick mark
     * length is 2.
     */
    private static final float TICK_MARK_LENGTH = 4f;
    private static final float LABEL_GAP = 4f;
    /** about one tick per this many pixels */
    private static final float TICK_SPACING = 80f;

    private final String label;
    private final Font labelFont = new Font("SansSerif", 0, 12);
    private final Font tickLabelFont = new Font("SansSerif", 0, 10);
    private double lowerMargin = 0.05;
    private double upperMargin = 0.05;
    private boolean axisLineVisible = true;
    private boolean tickMarksVisible = true;
    private boolean tickLabelsVisible = true;
    private RectangleInsets tickLabelInsets = new RectangleInsets(2, 4, 2, 4);
    private double lower = 0.0;
    private double upper = 1.0;

    public NumberAxis(String label) {
        this.label = label;
    }

    /** Empty space after the data, as a fraction of the data range. */
    public void setUpperMargin(double margin) {
        upperMargin = margin;
    }

    public void setAxisLineVisible(boolean visible) {
        axisLineVisible = visible;
    }

    public void setTickMarksVisible(boolean visible) {
        tickMarksVisible = visible;
    }

    public void setTickLabelsVisible(boolean visible) {
        tickLabelsVisible = visible;
    }

    public void setTickLabelInsets(RectangleInsets insets) {
        tickLabelInsets = insets;
    }

    /** Shows min..max plus the margins. */
    public void autoRange(double min, double max) {
        if (max <= min) {
            min -= 0.5;
            max += 0.5;
        }
        double length = max - min;
        lower = min - length * lowerMargin;
        upper = max + length * upperMargin;
    }

    /** The pixel position of value on an axis drawn from pixel from (lower end) to pixel to (upper end). */
    public float toScreen(double value, float from, float to) {
        return (float) (from + (value - lower) / (upper - lower) * (to - from));
    }

    private double tickUnit(float length) {
        double raw = (upper - lower) / Math.max(2f, length / TICK_SPACING);
        double magnitude = Math.pow(10, Math.floor(Math.log10(raw)));
        double n = raw / magnitude;
        return (n <= 1 ? 1 : n <= 2 ? 2 : n <= 5 ? 5 : 10) * magnitude;
    }

    /** The tick values on an axis length pixels long. */
    public double[] ticks(float length) {
        double unit = tickUnit(length);
        long first = (long) Math.ceil(lower / unit);
        long last = (long) Math.floor(upper / unit);
        double[] ticks = new double[(int) Math.max(0, last - first + 1)];
        for (int i = 0; i < ticks.length; i++) {
            ticks[i] = (first + i) * unit;
        }
        return ticks;
    }

    private NumberFormat tickFormat(float length) {
        NumberFormat format = NumberFormat.getNumberInstance();
        int digits = (int) Math.max(0, -Math.floor(Math.log10(tickUnit(length))));
        format.setMinimumFractionDigits(digits);
        format.setMaximumFractionDigits(digits);
        return format;
    }

    private static float textHeight(Paint paint) {
        return paint.descent() - paint.ascent();
    }

    /** Pixels the axis takes beside a data area: below it when horizontal, left of it when vertical. */
    public float space(boolean vertical, float length) {
        float space = tickMarksVisible ? TICK_MARK_LENGTH : 0f;
        if (tickLabelsVisible) {
            Paint paint = tickLabelFont.createPaint();
            if (vertical) {
                NumberFormat format = tickFormat(length);
                float width = 0f;
                for (double tick : ticks(length)) {
                    width = Math.max(width, paint.measureText(format.format(tick)));
                }
                space += (float) (tickLabelInsets.getLeft() + width + tickLabelInsets.getRight());
            } else {
                space += (float) (tickLabelInsets.getTop() + textHeight(paint) + tickLabelInsets.getBottom());
            }
        }
        if (label != null && label.length() > 0) {
            space += LABEL_GAP + textHeight(labelFont.createPaint());
        }
        return space;
    }

    /** Draws the axis along the bottom (horizontal) or left (vertical) edge of dataArea. */
    public void draw(Canvas canvas, RectF dataArea, boolean vertical) {
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setColor(Color.GRAY);
        if (axisLineVisible) {
            if (vertical) {
                canvas.drawLine(dataArea.left, dataArea.top, dataArea.left, dataArea.bottom, line);
            } else {
                canvas.drawLine(dataArea.left, dataArea.bottom, dataArea.right, dataArea.bottom, line);
            }
        }
        float length = vertical ? dataArea.height() : dataArea.width();
        float tick = tickMarksVisible ? TICK_MARK_LENGTH : 0f;
        Paint text = tickLabelFont.createPaint();
        text.setColor(Color.DKGRAY);
        text.setTextAlign(vertical ? Paint.Align.RIGHT : Paint.Align.CENTER);
        NumberFormat format = tickFormat(length);
        for (double value : ticks(length)) {
            if (vertical) {
                float y = toScreen(value, dataArea.bottom, dataArea.top);
                if (tickMarksVisible) {
                    canvas.drawLine(dataArea.left - tick, y, dataArea.left, y, line);
                }
                if (tickLabelsVisible) {
                    canvas.drawText(format.format(value), dataArea.left - tick - (float) tickLabelInsets.getRight(),
                            y - (text.ascent() + text.descent()) / 2, text);
                }
            } else {
                float x = toScreen(value, dataArea.left, dataArea.right);
                if (tickMarksVisible) {
                    canvas.drawLine(x, dataArea.bottom, x, dataArea.bottom + tick, line);
                }
                if (tickLabelsVisible) {
                    canvas.drawText(format.format(value), x,
                            dataArea.bottom + tick + (float) tickLabelInsets.getTop() - text.ascent(), text);
                }
            }
        }
        if (label != null && label.length() > 0) {
            Paint paint = labelFont.createPaint();
            paint.setColor(Color.BLACK);
            paint.setTextAlign(Paint.Align.CENTER);
            float outer = space(vertical, length);
            if (vertical) {
                float x = dataArea.left - outer - paint.ascent();
                canvas.save();
                canvas.rotate(-90f, x, dataArea.centerY());
                canvas.drawText(label, x, dataArea.centerY(), paint);
                canvas.restore();
            } else {
                canvas.drawText(label, dataArea.centerX(), dataArea.bottom + outer - paint.descent(), paint);
            }
        }
    }
}
