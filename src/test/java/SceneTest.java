/*
 * Checks the opening scene, exploring, and moving between the beach and the jungle, as the scene
 * scripts run them; each test ends by quitting to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class SceneTest extends Play {

	@After
	public void backToTheTitle() {
		quit();
	}

	@Test
	public void newGameEntersTheBeachWithFullHpAndMpAndTheKnife() {
		press(FIRE);
		await("the beach's text", () -> screen.saw("你被海浪冲上了荒岛的"));
		// The starting knife is given without a find message.
		assertFalse(screen.saw("得到物品"));
		assertTrue(screen.has("image 176x140"));
		read("你被海浪冲上了荒岛的");
		assertEquals(100, GameView.gameVars[HP]);
		assertEquals(100, GameView.gameVars[MP]);
		assertEquals(Arrays.asList(4), view.bagItems);
		assertEquals(1, GameView.currentScene);
		assertEquals("沙滩", GameView.labels[9]);
		// Left and right walk round the four icons: 0, 3 (stats), 0, 1 (move).
		await("runSelectMenu");
		press(LEFT, FIRE);
		await("showStats");
		press(SOFT_RIGHT, RIGHT, RIGHT, FIRE);
		await("TextMenu.run");
		press(SOFT_RIGHT);
	}

	@Test
	public void exploreFindsItemsForMpAndAtMpZeroRefuses() {
		newGame();
		press(FIRE);
		read("得到物品:椰子");
		press(FIRE);
		read("得到物品:藤条");
		// Finds alternate between coconut and vine, and two explores at 10 mp each leave 80.
		assertEquals(80, GameView.gameVars[MP]);
		assertEquals(Arrays.asList(4, 1, 3), view.bagItems);
		GameView.gameVars[MP] = 0;
		// At mp 0 the script refuses before it subtracts, so mp and the bag stay the same.
		press(FIRE);
		read("精力不足，无法探索。");
		assertEquals(0, GameView.gameVars[MP]);
		assertEquals(Arrays.asList(4, 1, 3), view.bagItems);
	}

	@Test
	public void moveOffersThePlacesAndBackCancels() {
		newGame();
		press(RIGHT, FIRE);
		await("the beach's line", () -> screen.saw("荒岛一角的沙滩。"));
		// Cancelling leaves the scene and mp unchanged, since the 5 mp cost comes after the check
		// for a cancelled menu.
		press(SOFT_RIGHT);
		await("the main screen", () -> !inside("TextMenu.run"));
		assertEquals(1, GameView.currentScene);
		assertEquals(100, GameView.gameVars[MP]);
		press(FIRE, DOWN);
		await("the jungle's line", () -> screen.saw("岛中央茂密的丛林。"));
		press(FIRE);
		// The jungle: its background, then its picture slides in.
		await("the jungle's text", () -> screen.saw("丛林里光线昏暗"));
		assertTrue(screen.has("image 176x140"));
		// The 60x80 picture is the separate /f0 file.
		assertTrue(screen.has("image 60x80"));
		read("丛林里光线昏暗");
		assertEquals(2, GameView.currentScene);
		assertEquals(2, GameView.gameVars[9]);
		assertEquals("丛林", GameView.labels[9]);
		// The move cost 5 mp.
		assertEquals(95, GameView.gameVars[MP]);
	}
}
