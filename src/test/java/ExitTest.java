import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class ExitTest extends Play {

	@Test
	public void theExitEntryEndsTheMidletByItself() throws Exception {
		assertTrue(inside("run"));
		// The title's last entry, reached by up from the first.
		press(UP, FIRE);
		await("the game thread's end", () -> !inside("run"));
		// exitGame called destroyApp, which stopped the frame loops, before notifyDestroyed.
		Field running = GameView.class.getDeclaredField("running");
		running.setAccessible(true);
		assertFalse(running.getBoolean(view));
	}
}
