/*
 * Lets a home tile fetch its container by id and report presses.
 */
package de.garderix.terratestapp;

import android.widget.LinearLayout;

public interface HomeButtonRelativeLayoutInterface {

    LinearLayout getLinearLayout(int id);

    void buttonPressed(int id);
}
