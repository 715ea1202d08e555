/*
 * Entry point that builds one shared GameView in the constructor, shows it and starts its thread
 * in startApp, and stops the thread on pause or destroy; exitGame stops it and then ends the
 * MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class BJGame
extends MIDlet
{
	static boolean started = false;

	private static boolean enabled = true;

	//画面显示设备类
	public static GameView gameView = null;

	public BJGame() {
		started = false;
			    
		gameView = new GameView(this);
	}

	public void startApp() {
		Display disp = Display.getDisplay(this);
    	disp.setCurrent(gameView); //设置当前屏幕显示
		gameView.startThread(); //启动主显示界面
		started = true;
	}

	public void pauseApp() {
		gameView.stopThread();
	}

	public void destroyApp(boolean unconditional) {
		gameView.stopThread();
	}

	public void exitGame()
	{
		destroyApp(true);
		notifyDestroyed();
	}
	
	//转换无符号的 SHORT 变量（低字节在前）
	public static int toUnsignedShort(byte lo, byte hi) {
		// Joins two bytes, low byte first: lo 0x34 and hi 0x12 give 0x1234, which is 4660.
		return ((hi & 0xFF) << 8) | (lo & 0xFF);
	}
	
}
