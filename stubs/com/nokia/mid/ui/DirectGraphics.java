package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the phone's direct pixel drawing: draws 16-bit 4444 ARGB pixels onto the Graphics
 * it was made from, through MIDP 2.0 drawRGB. Only format 4444 without manipulation is used.
 */
public class DirectGraphics {

    private final Graphics graphics;

    public DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Without transparency every pixel is drawn opaque; with it, the 4-bit alpha is kept.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format) {
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = transparency ? (p >> 12) & 15 : 15;
                rgb[row * width + col] = (a * 17 << 24) | (((p >> 8) & 15) * 17 << 16)
                        | (((p >> 4) & 15) * 17 << 8) | ((p & 15) * 17);
            }
        }
        graphics.drawRGB(rgb, 0, width, x, y, width, height, transparency);
    }
}
