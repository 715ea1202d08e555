// Stand-in for the Nokia UI API's FullCanvas, which no registry serves: a Canvas that asks for
// full-screen mode, so the soft keys (-6 and -7) reach keyPressed instead of a command bar.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
