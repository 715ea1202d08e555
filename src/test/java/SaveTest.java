/*
 * Saves, loads and continues through the in-game menu and the title, and checks the single record
 * in the store "game". The record is one scene byte, one byte per bag item, then the 256 gameVars
 * as u16 LE, so the vars start right after the bag and the item count follows from the length. The
 * store is deleted before each test, and an error when there is none is ignored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class SaveTest extends Play {

	@Before
	public void noSave() throws Exception {
		try {
			RecordStore.deleteRecordStore("game");
		} catch (Exception none) {
		}
	}

	/** From the main screen: the menu's first entry, save, and back to the game. */
	static void save() {
		press(SOFT_LEFT);
		await("runMainMenu");
		screen.clear();
		press(FIRE);
		await("the save's message", () -> screen.saw("游戏已保存成功"));
		press(SOFT_RIGHT);
		await("the main screen", () -> !inside("runMainMenu"));
	}

	static byte[] record() throws Exception {
		RecordStore store = RecordStore.openRecordStore("game", false);
		// A second save must overwrite record 1, not add a record.
		assertEquals(1, store.getNumRecords());
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void theMenuOpensOnTheLeftSoftKeyWrapsAndShowsHelp() {
		newGame();
		press(SOFT_LEFT);
		await("runMainMenu");
		// Up wraps to quit and down back to save; up twice from save is help.
		press(UP, DOWN, FIRE);
		await("the save's message", () -> screen.saw("游戏已保存成功"));
		press(UP, UP, FIRE);
		await("showHelp");
		// The help screen draws the 176x208 title backdrop.
		assertTrue(screen.has("image 176x208"));
		press(SOFT_RIGHT);
		await("the menu", () -> !inside("showHelp"));
		assertTrue(inside("runMainMenu"));
		press(SOFT_RIGHT);
		await("the main screen", () -> !inside("runMainMenu"));
		assertTrue(inside("runSelectMenu"));
		quit();
		assertFalse(inside("runSelectMenu"));
		assertTrue(view.bagItems.isEmpty());
	}

	@Test
	public void saveWritesRecordOneAndASecondSaveOverwritesIt() throws Exception {
		newGame();
		save();
		byte[] record = record();
		assertEquals(1 + 1 + 512, record.length);
		assertEquals(1, record[0]);
		assertEquals(4, record[1]);
		// The record holds scene 1, then the knife, then mp 100 at byte 2 + 2 * 201.
		assertEquals(100, BJGame.toUnsignedShort(record[2 + 2 * MP], record[3 + 2 * MP]));
		press(FIRE);
		read("得到物品:椰子");
		save();
		record = record();
		assertEquals(1 + 2 + 512, record.length);
		assertEquals(1, record[2]);
		// The coconut shifts the vars one byte along, and mp is 90 after the explore's cost.
		assertEquals(90, BJGame.toUnsignedShort(record[3 + 2 * MP], record[4 + 2 * MP]));
		quit();
	}

	@Test
	public void loadBringsBackTheSavedSceneVarsAndBagAndRerunsTheGlobalScript() {
		newGame();
		save();
		press(FIRE);
		read("得到物品:椰子");
		press(RIGHT, FIRE, DOWN, FIRE);
		read("丛林里光线昏暗");
		// Blanking an item name shows that loading runs the global script again, and that script
		// defines the names.
		view.itemNames[1][0] = null;
		press(SOFT_LEFT);
		await("runMainMenu");
		// Down from save is load.
		press(DOWN, FIRE);
		read("你被海浪冲上了荒岛的");
		await("runSelectMenu");
		assertEquals(1, GameView.currentScene);
		assertEquals("沙滩", GameView.labels[9]);
		assertEquals(100, GameView.gameVars[MP]);
		assertEquals(Arrays.asList(4), view.bagItems);
		assertEquals("椰子", view.itemNames[1][0]);
		quit();
	}

	@Test
	public void continueWithNoSaveStartsANewGame() {
		// With no record, continue falls back to a new game.
		press(DOWN, FIRE);
		read("你被海浪冲上了荒岛的");
		assertEquals(Arrays.asList(4), view.bagItems);
		assertEquals(100, GameView.gameVars[HP]);
		await("runSelectMenu");
		quit();
	}

	@Test
	public void continueReadsABagOfSeveralItemsFromTheRecord() throws Exception {
		byte[] record = new byte[1 + 3 + 512];
		record[0] = 2;
		// The three bag bytes are coconut, vine and knife.
		record[1] = 1;
		record[2] = 3;
		record[3] = 4;
		record[4 + 2 * HP] = 77;
		// Mp reads as 0x2c + 1 * 256 = 300, and the scene byte 2 puts the game in the jungle.
		record[4 + 2 * MP] = (byte) 0x2c;
		record[5 + 2 * MP] = 1;
		RecordStore store = RecordStore.openRecordStore("game", true);
		store.addRecord(record, 0, record.length);
		store.closeRecordStore();
		press(DOWN, FIRE);
		read("丛林里光线昏暗");
		assertEquals(Arrays.asList(1, 3, 4), view.bagItems);
		assertEquals(77, GameView.gameVars[HP]);
		assertEquals(300, GameView.gameVars[MP]);
		assertEquals(2, GameView.currentScene);
		await("runSelectMenu");
		quit();
	}
}
