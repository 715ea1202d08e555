/*
 * Plays the jungle's wolf fight by keys and checks hit points and the result in gameVars[12],
 * which the jungle script reads: 8 gives the club, 6 is an escape, and any other value ends play.
 * Each test starts a new game on the beach and quits to the title afterwards. The escape test
 * first fixes GameView's static random.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FightTest extends Play {

	@Before
	public void aNewGame() {
		newGame();
	}

	@After
	public void backToTheTitle() {
		quit();
	}

	/** From the beach's first icon: the jungle, its first find (the patrol) over, then the wolf. */
	static void toTheWolf() {
		press(RIGHT, FIRE, DOWN, FIRE);
		read("丛林里光线昏暗");
		// The cursor is still on the move icon, so left reaches explore; this first jungle find
		// sets gameVars[6] to 1 and gameVars[7] to 15, and the global script counts gameVars[7]
		// down to end the patrol.
		press(LEFT, FIRE);
		read("远处传来巡逻队的脚步");
		read("巡逻队走远了，你松了");
		press(FIRE);
		read("一只野狼扑了过来！");
	}

	/** Picks a fight choice (0 attack, 1 item, 2 escape) when the fight menu is up. */
	static void choose(int choice) {
		await("runBattleMenu");
		for (int i = 0; i < choice; i++)
			press(RIGHT);
		press(FIRE);
	}

	/** The next random number, which escaping divides by enemyStats[..][3]. */
	static void nextRandom(final int n) throws Exception {
		Field random = GameView.class.getDeclaredField("random");
		random.setAccessible(true);
		// Only nextInt() is overridden, so it returns n on every call.
		random.set(null, new Random() {
			public int nextInt() {
				return n;
			}
		});
	}

	@Test
	public void aTimedEventCountsDownOnTheBagIconAndEndsByItself() {
		press(RIGHT, FIRE, DOWN, FIRE);
		read("丛林里光线昏暗");
		press(LEFT, FIRE);
		read("远处传来巡逻队的脚步");
		assertEquals(1, GameView.gameVars[6]);
		await("the count on the bag icon", () -> screen.has("5") && screen.has("image 16x16"));
		read("巡逻队走远了，你松了");
		assertEquals(0, GameView.gameVars[6]);
		assertEquals(0, GameView.gameVars[7]);
	}

	@Test
	public void attacksBeatTheWolfAndTheSceneAnswersTheWin() {
		toTheWolf();
		choose(0);
		// 30 - defence 10 for the wolf; 28 - 20 for the player.
		await("the wolf's hp", () -> GameView.enemyHp == 30);
		await("the player's hp", () -> GameView.gameVars[HP] == 92);
		// The wolf's hp goes 50, 30, 10, 0, and it strikes back only after the first two blows, so
		// the player ends at 100 - 8 - 8 = 84.
		choose(0);
		choose(0);
		read("你打败了野狼。");
		read("得到物品:木棒");
		assertEquals(8, GameView.gameVars[12]);
		assertEquals(0, GameView.enemyHp);
		assertEquals(84, GameView.gameVars[HP]);
		assertTrue(view.bagItems.contains(2));
	}

	@Test
	public void anItemCostsTheTurnAndEscapeWorksOneTimeInTheDivisor() throws Exception {
		press(FIRE);
		read("得到物品:椰子");
		toTheWolf();
		GameView.gameVars[HP] = 50;
		choose(1);
		await("ItemMenu.run");
		press(FIRE);
		// 50 + 20, then the wolf's blow of 8.
		await("the player's hp", () -> GameView.gameVars[HP] == 62);
		assertFalse(view.bagItems.contains(1));
		// The wolf's divisor is 2: 1 fails to escape and costs a blow (62 to 54), while 0 escapes.
		nextRandom(1);
		choose(2);
		read("逃跑没有成功！");
		await("the player's hp", () -> GameView.gameVars[HP] == 54);
		nextRandom(0);
		choose(2);
		read("你逃开了。");
		assertEquals(6, GameView.gameVars[12]);
		assertEquals(50, GameView.enemyHp);
	}

	@Test
	public void losingEndsPlayAndContinueBringsBackTheLastSave() {
		press(SOFT_LEFT);
		await("runMainMenu");
		press(FIRE);
		await("the save", () -> screen.saw("游戏已保存成功"));
		press(SOFT_RIGHT);
		toTheWolf();
		// Five hp is below the wolf's blow of 8, so the first exchange loses the fight,
		// gameVars[12] is 7, and play ends.
		GameView.gameVars[HP] = 5;
		choose(0);
		read("你被野狼打倒了");
		await("runTitle");
		assertEquals(7, GameView.gameVars[12]);
		// Continue loads the save made at the start of this test, back on the beach at 100 hp.
		press(DOWN, FIRE);
		read("你被海浪冲上了荒岛的");
		assertEquals(1, GameView.currentScene);
		assertEquals(100, GameView.gameVars[HP]);
		await("runSelectMenu");
	}
}
