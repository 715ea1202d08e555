import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Play {

	@Test
	public void bootsToTheTitleWhoseFourEntriesUpAndDownWalkRound() {
		// The boot script ran (it sets the key) and the main script reached the title.
		assertEquals(0x5a, GameView.gameVars[100]);
		assertTrue(inside("runTitle"));
		// Entry 2 opens help: reached by down twice, and again by up three times (2, 1, 0, 3)
		// and down three times (0, 1, 2).
		press(DOWN, DOWN, FIRE);
		await("showHelp");
		press(SOFT_RIGHT);
		await("title", () -> !inside("showHelp"));
		press(UP, UP, UP, DOWN, DOWN, DOWN, FIRE);
		await("showHelp");
		press(SOFT_RIGHT);
		await("title", () -> !inside("showHelp"));
		assertFalse(inside("runSelectMenu"));
	}
}
