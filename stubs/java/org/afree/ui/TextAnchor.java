// Stand-in for AFreeChart's TextAnchor (org.afree.ui.TextAnchor): which point of a text sits at
// its anchor position.
package org.afree.ui;

public enum TextAnchor {
    /** the middle of the text */
    CENTER,
    /** the left end, half the ascent above the baseline */
    HALF_ASCENT_LEFT
}
