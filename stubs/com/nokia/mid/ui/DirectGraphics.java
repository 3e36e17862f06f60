/*
 * Stand-in for the phone maker's DirectGraphics (see DirectUtils): flipped image drawing and
 * ARGB polygon fills, done with MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /** Draws the whole image mirrored: 0x2000 flips it horizontally, 0x4000 vertically. */
    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean h = (manipulation & FLIP_HORIZONTAL) != 0, v = (manipulation & FLIP_VERTICAL) != 0;
        // MIDP transforms: 2 mirrors, 1 mirrors and rotates 180 (a vertical flip), 3 rotates 180.
        int transform = h ? (v ? 3 : 2) : (v ? 1 : 0);
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    /** Fills the polygon in argb; a partly transparent colour is blended through an RGB image. */
    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE;
        for (int i = 0; i < n; i++) {
            minX = Math.min(minX, xs[xOff + i]);
            maxX = Math.max(maxX, xs[xOff + i]);
            minY = Math.min(minY, ys[yOff + i]);
            maxY = Math.max(maxY, ys[yOff + i]);
        }
        int w = maxX - minX, h = maxY - minY;
        if (w <= 0 || h <= 0) return;
        int[] rgb = new int[w * h];
        for (int py = 0; py < h; py++)
            for (int px = 0; px < w; px++)
                if (inside(xs, xOff, ys, yOff, n, minX + px + 0.5, minY + py + 0.5)) rgb[py * w + px] = argb;
        g.drawRGB(rgb, 0, w, minX, minY, w, h, true);
    }

    private static boolean inside(int[] xs, int xOff, int[] ys, int yOff, int n, double x, double y) {
        boolean in = false;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            double xi = xs[xOff + i], yi = ys[yOff + i], xj = xs[xOff + j], yj = ys[yOff + j];
            if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) in = !in;
        }
        return in;
    }
}
