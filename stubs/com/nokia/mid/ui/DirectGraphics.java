// Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only the pixel
// drawing that the game calls.
package com.nokia.mid.ui;

public interface DirectGraphics {

	/**
	 * Draws width by height pixels of the given format (only 4444, 16-bit ARGB) at x, y.
	 */
	void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
			int width, int height, int manipulation, int format);
}
