/*
 * Opens the title's third entry, the intro, and checks from the intro lines drawn that down and up
 * scroll it.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpTest extends Play {

	/**
	 * Clears the record and waits for a fresh frame before looking for the line.
	 */
	static boolean shows(int line) {
		screen.clear();
		sleep(150);
		return screen.saw(GameStrings.introText[line]);
	}

	@Test
	public void introScrollsWithDownAndUpAndTheRightSoftKeyGoesBack() {
		press(DOWN, DOWN, FIRE);
		await("showHelp");
		assertTrue(shows(0));
		assertFalse(shows(6));
		press(DOWN);
		assertTrue(shows(6));
		assertFalse(shows(0));
		press(UP);
		assertTrue(shows(0));
		press(SOFT_RIGHT);
		await("title", () -> !inside("showHelp"));
		assertTrue(inside("runTitle"));
	}
}
