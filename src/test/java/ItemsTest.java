/*
 * Works the four tabs of the item screen, opened from the third icon (use, equip, combine,
 * special), and the stats screen. Each test starts a new game with only the knife in the bag, and
 * afterwards backs out with the right soft key and quits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ItemsTest extends Play {

	@Before
	public void aNewGame() {
		newGame();
	}

	@After
	public void backToTheTitle() {
		press(SOFT_RIGHT);
		quit();
	}

	/** Puts an item in the bag as finding it would, without the message. */
	static void give(int item) {
		view.bagItems.addElement(new Integer(item));
		// The count of item n lives in gameVars[20 + n]; using the coconut sets gameVars[21] back
		// to 0.
		GameView.gameVars[20 + item] = 1;
	}

	/** Opens the items (the third icon) on tab 1, then moves right to the given tab. */
	static void items(int tab) {
		press(RIGHT, RIGHT, FIRE);
		await("ItemMenu.run");
		for (int i = 1; i < tab; i++)
			press(RIGHT);
	}

	@Test
	public void tabOneUsesAnItemUpToTheCapAndAnEmptyTabSaysSo() {
		press(FIRE);
		read("得到物品:椰子");
		GameView.gameVars[HP] = 50;
		items(1);
		press(FIRE);
		read("体力增加了：20");
		// Hp is 50 + 20 = 70; mp was 90 after the explore, and adding 30 is capped at 100.
		assertEquals(70, GameView.gameVars[HP]);
		assertEquals(100, GameView.gameVars[MP]);
		assertEquals(0, GameView.gameVars[21]);
		assertEquals(Arrays.asList(4), view.bagItems);
		await("the empty tab's text", () -> screen.saw("没有该类物品"));
	}

	@Test
	public void tabTwoEquipsAndTheOneWornBeforeComesBack() {
		give(2);
		give(6);
		items(2);
		press(FIRE);
		read("你装备了：小刀");
		assertEquals(4, GameView.gameVars[WEAPON]);
		assertEquals(Arrays.asList(2, 6), view.bagItems);
		// Equipping the club puts the worn knife back at the end of the bag.
		press(FIRE);
		read("你装备了：木棒");
		assertEquals(2, GameView.gameVars[WEAPON]);
		assertEquals(Arrays.asList(6, 4), view.bagItems);
		press(FIRE);
		read("你装备了：藤甲");
		assertEquals(6, GameView.gameVars[ARMOUR]);
		assertEquals(Arrays.asList(4), view.bagItems);
	}

	@Test
	public void afterEquippingIntoAnEmptySlotTheNextFindIsShown() {
		items(2);
		press(FIRE);
		read("你装备了：小刀");
		press(SOFT_RIGHT, LEFT, LEFT, FIRE);
		read("得到物品:椰子");
	}

	@Test
	public void tabThreeCombinesTheRecipePairAndNoOther() {
		give(3);
		items(3);
		// Knife and knife: no recipe.
		press(FIRE);
		read("你选择了小刀");
		read("请再选择另一个物品用");
		// Picking the knife a second time matches neither the vine-knife nor the knife-vine order
		// in the global script's third label.
		press(FIRE);
		read("你选择了小刀");
		read("这两样东西无法组合。");
		assertEquals(Arrays.asList(4, 3), view.bagItems);
		// Knife and vine: a rope, the vine used up.
		press(FIRE);
		read("你选择了小刀");
		read("请再选择另一个物品用");
		press(DOWN, FIRE);
		read("你选择了藤条");
		read("得到物品:绳索");
		// The vine is removed and the rope added, but the knife stays.
		assertEquals(Arrays.asList(4, 5), view.bagItems);
	}

	@Test
	public void tabFourUsesTheSpecialItemOnlyInTheJungle() {
		give(5);
		items(4);
		press(FIRE);
		read("这里无法使用该物品。");
		assertTrue(view.bagItems.contains(5));
		// Back out, go left to move, and pick the jungle; the global script's second label needs
		// scene 2 as well as the rope.
		press(SOFT_RIGHT, LEFT, FIRE, DOWN, FIRE);
		read("丛林里光线昏暗");
		press(LEFT);
		items(4);
		press(FIRE);
		read("你用绳索爬上大树");
		read("得到物品:藤甲");
		assertEquals(Arrays.asList(4, 6), view.bagItems);
	}

	@Test
	public void statsShowHpMpAttackDefenceAndWhatIsWorn() {
		GameView.gameVars[HP] = 64;
		press(LEFT, FIRE);
		await("showStats");
		// With nothing worn, attack is 30 and defence 20; the club adds 10 and the armour 5, which
		// gives the 40 and 25 checked below.
		assertTrue(screen.has("64") && screen.has("100") && screen.has("30") && screen.has("20"));
		assertTrue(screen.has("无"));
		give(2);
		give(6);
		// The bag is knife, club, armour, so down picks the club; after it is worn, down picks the
		// armour.
		press(SOFT_RIGHT, LEFT, FIRE, RIGHT, DOWN, FIRE);
		read("你装备了：木棒");
		press(DOWN, FIRE);
		read("你装备了：藤甲");
		press(SOFT_RIGHT, RIGHT);
		screen.clear();
		press(FIRE);
		await("showStats");
		assertTrue(screen.has("40") && screen.has("25") && screen.has("木棒") && screen.has("藤甲"));
	}
}
