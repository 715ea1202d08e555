// Stand-in for the Nokia UI API's DirectUtils, which no registry serves: hands out a
// DirectGraphics that widens each 4444 ARGB pixel to 8888 and draws it as an RGB image, so alpha
// blends over what is already drawn (the emulator's drawRGB stores alpha instead of blending).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
					int x, int y, int width, int height, int manipulation, int format) {
				int[] argb = new int[width * height];
				for (int row = 0; row < height; row++) {
					for (int col = 0; col < width; col++) {
						int p = pixels[offset + row * scanlength + col];
						int a = transparency ? (p >> 12) & 0xf : 0xf;
						argb[row * width + col] = (a * 0x11) << 24 | ((p >> 8) & 0xf) * 0x11 << 16
								| ((p >> 4) & 0xf) * 0x11 << 8 | (p & 0xf) * 0x11;
					}
				}
				g.drawImage(Image.createRGBImage(argb, width, height, true), x, y,
						Graphics.TOP | Graphics.LEFT);
			}
		};
	}
}
