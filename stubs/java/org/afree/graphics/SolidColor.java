// Stand-in for AFreeChart's SolidColor (org.afree.graphics.SolidColor): one ARGB colour.
package org.afree.graphics;

public class SolidColor {

    private final int color;

    public SolidColor(int argb) {
        this.color = argb;
    }

    public int getColor() {
        return color;
    }
}
