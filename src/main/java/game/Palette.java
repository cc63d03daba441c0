package game;

import javax.microedition.lcdui.Graphics;

/**
 * Colour helpers for the match screen.
 */
public final class Palette {

    public static void setPaintColor(Graphics g, int rgb) {
        g.setColor(rgb & 0xFFFFFF);
    }

    // Mixes two colours channel by channel; t runs from 0 (rgbA) to 65536 (rgbB)
    public static int blend(int t, int rgbA, int rgbB) {
        if (t < 0) t = 0;
        else if (t > 65536) t = 65536;
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (rgbA >> shift) & 0xFF;
            int b = (rgbB >> shift) & 0xFF;
            result |= (a + (int) (((long) (b - a) * t) >> 16)) << shift;
        }
        return result;
    }
}
