import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends Play {

	@Test
	public void pauseAppHoldsTheFrameLoopsAndStartAppLetsThemRunOn() {
		midlet().pauseApp();
		press(FIRE);
		sleep(600);
		assertTrue(inside("runTitle"));
		assertEquals(0, GameView.gameVars[HP]);
		// The fire pressed while paused starts a new game once the MIDlet runs again.
		midlet().startApp();
		read("你被海浪冲上了荒岛的");
		assertEquals(100, GameView.gameVars[HP]);
	}
}
