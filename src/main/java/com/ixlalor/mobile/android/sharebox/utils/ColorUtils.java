/*
 * Derives stable display colors from strings and converts or darkens colors: color hashes a code
 * into a hue and passes it, with fixed saturation and brightness, to HSBtoColor, which builds an
 * opaque ARGB int.
 */
package com.ixlalor.mobile.android.sharebox.utils;

import android.graphics.Color;

public class ColorUtils {

    /**
     * The same code always yields the same color, e.g. "A" sums to 65 * 1000 = 65000, and 65000 %
     * 255 = 230, so the hue is about 0.902.
     */
    public static int color(final String code) {
        int codeValue = 0;
        for (int i = 0; i < code.length(); i++) {
            codeValue += code.charAt(i) * 1000;
        }
        final float hue = (codeValue % 255) / 255f;
        final float saturation = 0.5f;
        final float brightness = 0.6f;
        return HSBtoColor(hue, saturation, brightness);
    }

    public static float constrain(float val, float min, float max) {
        if (val < min) {
            return min;
        } else {
            if (val > max) {
                return max;
            } else {
                return val;
            }
        }
    }

    /**
     * Standard six-sector HSB conversion: the hue picks a sector i from 0 to 5, and f is the
     * position inside it. A hue of exactly 1 loses its integer part and becomes 0, so it maps to
     * red just like hue 0.
     */
    public static int HSBtoColor(float h, float s, float b) {
        float red = 0.0f;
        float green = 0.0f;
        float blue = 0.0f;

        h = ColorUtils.constrain(h, 0, 1);
        s = ColorUtils.constrain(s, 0, 1);
        b = ColorUtils.constrain(b, 0, 1);

        h -= (int) h; // clear integer part
        h *= 6;
        int i = (int) h;

        float f = h - (i);
        float x = b * (1 - s);
        float y = b * (1 - s * f);
        float z = b * (1 - s * (1 - f));

        switch (i) {
        case 0:
            red = b;
            green = z;
            blue = x;
            break;
        case 1:
            red = y;
            green = b;
            blue = x;
            break;
        case 2:
            red = x;
            green = b;
            blue = z;
            break;
        case 3:
            red = x;
            green = y;
            blue = b;
            break;
        case 4:
            red = z;
            green = x;
            blue = b;
            break;
        case 5:
            red = b;
            green = x;
            blue = y;
            break;
        }

        int cr = (int) (red * 255);
        int cg = (int) (green * 255);
        int cb = (int) (blue * 255);
        int a = 0xff;

        return (a << 24 | cr << 16 | cg << 8 | cb);
    }

    /**
     * Darken the given color
     * 
     * @param color
     *            Hexa int color
     * @return the theme darker color
     */
    public static int getThemeDarkerColor(final int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // Lowers the HSV value by 0.15, floored at 0, so black stays black.
        hsv[2] = (float) Math.max(0d, hsv[2] - 0.15d);
        return Color.HSVToColor(hsv);
    }
}
