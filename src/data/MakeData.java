import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Writes the game's data into the folder given as the first argument: the bundles /0, /1, /2, /3
 * and the picture /f0, as ImageBundle and GameView read them. The build runs it before compiling:
 * java src/data/MakeData.java target/classes
 *
 * A bundle is a u16 LE count N, N u16 LE offsets into the data block, N u16 LE sizes, then the
 * data block. Banks 1 to 3 and /f0 are XORed with KEY, which the boot script puts in gameVars[100].
 * Pictures are PNGs less their first 19 bytes, which the loader takes from bank 0's entry 0. The
 * art is a blank placeholder: flat colours, and sheets whose cells differ in colour.
 */
public class MakeData {

	static final int KEY = 0x5a;

	// Opcodes of ScriptRunner, named after what they do.
	static final int SET = 16, SUB = 18, SCENE = 22, VALUE = 23, MENU = 24,
			REDRAW = 25, KEY_PRESS = 32, KEY_RELEASE = 33, OVERLAY = 34, PICTURE = 40, MENU_ITEM = 41,
			TEXT = 42, ITEM = 43, TITLE = 47, LABEL = 69, NEW_GAME = 71, END = 73, FILL = 74,
			IMAGE = 75, CLEAR_MENU = 76, PLAY = 77, XOR_KEY = 78, CONTINUE = 79, SHOW = 97,
			FADE_IN = 115, FADE_OUT = 116, WAIT = 117, FIGHT = 118, ENEMY = 121, ITEM_DEF = 122;

	// gameVars slots that the scripts use.
	static final int MENU_RESULT = 0, SECOND_PICK = 1, EVENT_ON = 6, EVENT_COUNT = 7, SCENE_NOW = 9,
			TITLE_CHOICE = 10, BEACH_FINDS = 11, FIGHT_RESULT = 12, JUNGLE_STEP = 13, MP = 201;

	// Item ids.
	static final int COCONUT = 1, CLUB = 2, VINE = 3, KNIFE = 4, ROPE = 5, BARK_ARMOUR = 6;

	/** A script block: label count, u16 LE label offsets, then the code. */
	static class Script {
		final ByteArrayOutputStream code = new ByteArrayOutputStream();
		final int[] labels;
		final Map<String, Integer> marks = new HashMap<>();
		final Map<Integer, String> jumps = new HashMap<>();

		Script(int labelCount) {
			labels = new int[labelCount];
		}

		Script label(int n) {
			labels[n] = code.size();
			return this;
		}

		Script mark(String name) {
			marks.put(name, code.size());
			return this;
		}

		/** An Integer operand is a short (0x23, s16 LE), a String a text (byte length, UTF-16LE). */
		Script op(int opcode, Object... operands) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			for (Object x : operands) {
				if (x instanceof Integer) {
					int v = (Integer) x;
					o.write(0x23);
					o.write(v);
					o.write(v >> 8);
				} else {
					byte[] text = ((String) x).getBytes(StandardCharsets.UTF_16LE);
					o.write(text.length);
					o.write(text, 0, text.length);
				}
			}
			code.write(opcode);
			code.write(o.size());
			code.write(o.toByteArray(), 0, o.size());
			return this;
		}

		/** Opcode 3: jumps to the mark unless gameVars[var] op value holds. */
		Script unless(int var, char op, int value, String mark) {
			code.write(3);
			code.write(11);
			jumps.put(code.size(), mark);
			code.write(new byte[4], 0, 4);
			code.write(0x23);
			code.write(var);
			code.write(var >> 8);
			code.write(op);
			code.write(0x23);
			code.write(value);
			code.write(value >> 8);
			return this;
		}

		/** Opcode 11: goes to the mark. */
		Script go(String mark) {
			code.write(11);
			code.write(4);
			jumps.put(code.size(), mark);
			code.write(new byte[4], 0, 4);
			return this;
		}

		byte[] bytes() {
			byte[] c = code.toByteArray();
			for (Map.Entry<Integer, String> jump : jumps.entrySet()) {
				int target = marks.get(jump.getValue());
				for (int i = 0; i < 4; i++)
					c[jump.getKey() + i] = (byte) (target >> (8 * i));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(labels.length);
			for (int offset : labels) {
				out.write(offset);
				out.write(offset >> 8);
			}
			out.write(c, 0, c.length);
			return out.toByteArray();
		}
	}

	static byte[] header;

	/**
	 * A w by h PNG less its first 19 bytes, cut into cells of cw by ch filled row by row with the
	 * colours in turn.
	 */
	static byte[] png(int w, int h, int cw, int ch, int... colours) throws IOException {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		int n = 0;
		for (int y = 0; y < h; y += ch)
			for (int x = 0; x < w; x += cw) {
				g.setColor(new Color(colours[n++ % colours.length]));
				g.fillRect(x, y, cw, ch);
			}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		byte[] bytes = out.toByteArray();
		if (header == null)
			header = Arrays.copyOf(bytes, 19);
		else if (!Arrays.equals(header, Arrays.copyOf(bytes, 19)))
			throw new IOException("PNG header differs: every picture must be narrower than 256");
		return Arrays.copyOfRange(bytes, 19, bytes.length);
	}

	static byte[] flat(int w, int h, int colour) throws IOException {
		return png(w, h, w, h, colour);
	}

	static byte[] xor(byte[] data) {
		byte[] out = data.clone();
		for (int i = 0; i < out.length; i++)
			out[i] ^= KEY;
		return out;
	}

	static byte[] bundle(boolean scrambled, List<byte[]> entries) {
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int n = entries.size();
		out.write(n);
		out.write(n >> 8);
		for (byte[] e : entries) {
			out.write(data.size());
			out.write(data.size() >> 8);
			data.write(e, 0, e.length);
		}
		for (byte[] e : entries) {
			out.write(e.length);
			out.write(e.length >> 8);
		}
		byte[] block = data.toByteArray();
		if (block.length > 0xffff)
			throw new IllegalStateException("bundle data past 64 KiB");
		if (scrambled)
			block = xor(block);
		out.write(block, 0, block.length);
		return out.toByteArray();
	}

	/** Label 1 of every scene: a menu of places, then opcode 22 with the chosen scene. */
	static Script move(Script s) {
		return s.label(1)
				.unless(MP, '>', 0, "tired to move")
				.op(CLEAR_MENU, 0)
				.op(MENU_ITEM, 0, "沙滩", "荒岛一角的沙滩。")
				.op(MENU_ITEM, 0, "丛林", "岛中央茂密的丛林。")
				.op(MENU, 0, "")
				.unless(MENU_RESULT, '!', 255, "stay")
				.op(SUB, MP, 5)
				.unless(MENU_RESULT, '=', 0, "to the jungle")
				.op(SCENE, 1)
				.mark("to the jungle")
				.op(SCENE, 2)
				.mark("stay")
				.op(END)
				.mark("tired to move")
				.op(TEXT, 0, "精力不足，需要使用物品补充精力。")
				.op(END);
	}

	/** Label 2 of a scene: refused at mp 0, else costs 10 mp and goes on to the scene's find. */
	static Script explore(Script s) {
		return s.label(2)
				.unless(MP, '>', 0, "tired")
				.op(SUB, MP, 10)
				.go("explore")
				.mark("tired")
				.op(TEXT, 0, "精力不足，无法探索。")
				.op(END)
				.mark("explore");
	}

	/** Label 0 of a scene: fade, background and HUD, place name. */
	static Script enter(Script s, String place, int background) {
		return s.label(0)
				.op(FADE_IN, 0)
				.op(LABEL, 9, place)
				.op(PICTURE, background, 0, 0, 0)
				.op(FADE_OUT, 0);
	}

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		dir.mkdirs();

		Script boot = new Script(2)
				.label(0)
				.op(SET, 100, KEY)
				.op(XOR_KEY, 0)
				.op(END)
				.label(1)
				.op(SCENE, 1);

		Script main = new Script(1)
				.label(0)
				.op(FILL, 1)
				.op(IMAGE, 1, 64, 80)
				.op(SHOW)
				.op(WAIT, 1000)
				.mark("title")
				.op(TITLE, TITLE_CHOICE)
				.unless(TITLE_CHOICE, '=', 0, "not new")
				.op(NEW_GAME, 1)
				.op(PLAY)
				.go("title")
				.mark("not new")
				.unless(TITLE_CHOICE, '=', 1, "exit")
				.op(CONTINUE)
				.op(PLAY)
				.go("title")
				.mark("exit")
				.op(VALUE, 1);

		Script events = new Script(3)
				.label(0).op(REDRAW).op(OVERLAY).op(END)
				.label(1).op(KEY_PRESS).op(END)
				.label(2).op(KEY_RELEASE).op(END);

		Script global = new Script(4)
				.label(0)
				.op(ITEM_DEF, COCONUT, 1, 20, 30, "椰子", "恢复体力20，精力30。")
				.op(ITEM_DEF, CLUB, 2, 10, 0, "木棒", "武器，攻击力加10。")
				.op(ITEM_DEF, VINE, 3, 0, 0, "藤条", "可以和小刀组合成绳索。")
				.op(ITEM_DEF, KNIFE, 4, 5, 0, "小刀", "武器，攻击力加5，也可以用来组合。")
				.op(ITEM_DEF, ROPE, 0, 0, 0, "绳索", "特殊物品，可以在丛林里爬树。")
				.op(ITEM_DEF, BARK_ARMOUR, 2, 0, 5, "藤甲", "防具，防御力加5。")
				// enemy 0: attack, defence, bank-2 image, escape 1 in 2, hp
				.op(ENEMY, 0, 28, 10, 10, 2, 50)
				.op(END)
				.label(1)
				.op(SUB, EVENT_COUNT, 1)
				.unless(EVENT_COUNT, '=', 0, "still on")
				.op(SET, EVENT_ON, 0)
				.op(TEXT, 0, "巡逻队走远了，你松了一口气。")
				.mark("still on")
				.op(END)
				.label(2)
				.unless(MENU_RESULT, '=', ROPE, "cannot use")
				.unless(SCENE_NOW, '=', 2, "cannot use")
				.op(ITEM, ROPE, 0)
				.op(TEXT, 0, "你用绳索爬上大树，在树上找到了藤甲。")
				.op(ITEM, BARK_ARMOUR, 1)
				.op(END)
				.mark("cannot use")
				.op(TEXT, 0, "这里无法使用该物品。")
				.op(END)
				.label(3)
				.unless(MENU_RESULT, '=', VINE, "knife first")
				.unless(SECOND_PICK, '=', KNIFE, "no recipe")
				.go("combine")
				.mark("knife first")
				.unless(MENU_RESULT, '=', KNIFE, "no recipe")
				.unless(SECOND_PICK, '=', VINE, "no recipe")
				.mark("combine")
				.op(ITEM, VINE, 0)
				.op(ITEM, ROPE, 1)
				.op(END)
				.mark("no recipe")
				.op(TEXT, 0, "这两样东西无法组合。")
				.op(END);

		Script beach = explore(move(enter(new Script(3), "沙滩", 1)
				.op(TEXT, 0, "你被海浪冲上了荒岛的沙滩。")
				.op(END)))
				.unless(BEACH_FINDS, '=', 0, "vine")
				.op(SET, BEACH_FINDS, 1)
				.op(ITEM, COCONUT, 1)
				.op(END)
				.mark("vine")
				.op(SET, BEACH_FINDS, 0)
				.op(ITEM, VINE, 1)
				.op(END);

		Script jungle = explore(move(enter(new Script(3), "丛林", 2)
				.op(PICTURE, 0, 0, 40, 1)
				.op(TEXT, 0, "丛林里光线昏暗，似乎有人来过。")
				.op(END)))
				.unless(JUNGLE_STEP, '=', 0, "wolf")
				.op(SET, JUNGLE_STEP, 1)
				.op(SET, EVENT_ON, 1)
				.op(SET, EVENT_COUNT, 15)
				.op(TEXT, 0, "远处传来巡逻队的脚步声，快躲起来！")
				.op(END)
				.mark("wolf")
				.unless(JUNGLE_STEP, '=', 1, "fruit")
				.op(TEXT, 0, "一只野狼扑了过来！")
				.op(FIGHT, FIGHT_RESULT, 0)
				.unless(FIGHT_RESULT, '=', 8, "not won")
				.op(SET, JUNGLE_STEP, 2)
				.op(TEXT, 0, "你打败了野狼。")
				.op(ITEM, CLUB, 1)
				.op(END)
				.mark("not won")
				.unless(FIGHT_RESULT, '=', 6, "lost")
				.op(TEXT, 0, "你逃开了。")
				.op(END)
				.mark("lost")
				.op(TEXT, 0, "你被野狼打倒了……")
				.op(VALUE, 7)
				.mark("fruit")
				.op(ITEM, COCONUT, 1)
				.op(END);

		byte[] none = new byte[0];
		List<byte[]> bank1 = new ArrayList<>(Arrays.asList(
				main.bytes(),
				flat(48, 48, 0x3366cc), // 1 icon
				none,
				flat(176, 208, 0x204060), // 3 title backdrop
				none, none, none,
				events.bytes(),
				// 8 icon sheet: 20x20 cells, 5 across, row 0 plain, row 1 lit
				png(100, 40, 20, 20, 0x806040, 0x408060, 0x406080, 0x804060, 0x608040,
						0xffc080, 0x80ffc0, 0x80c0ff, 0xff80c0, 0xc0ff80),
				png(24, 12, 12, 12, 0x0000ff, 0xff0000), // 9 coin icon: blue mp, red hp
				flat(16, 16, 0xc08000), // 10 bag icon
				flat(176, 24, 0x402000), // 11 top bar
				flat(176, 44, 0x202020), // 12 footer
				// 13 sprite sheet: left half the four title rows, right half the same rows lit
				png(128, 128, 64, 16, 0x603030, 0xff8080, 0x306030, 0x80ff80, 0x303060, 0x8080ff,
						0x606030, 0xffff80, 0x404040, 0x404040),
				flat(176, 60, 0x305070), // 14 title picture
				flat(20, 20, 0x705030), // 15 item slot
				// 16 box image: 28x14 tabs, 4 across, row 0 current, row 1 other
				png(112, 28, 28, 14, 0xffe080, 0xe0ff80, 0x80e0ff, 0xff80e0, 0x806020, 0x608020,
						0x206080, 0x802060)));
		List<byte[]> bank2 = new ArrayList<>();
		for (int i = 0; i < 16; i++)
			bank2.add(none);
		bank2.set(1, flat(176, 140, 0xd0c080)); // beach
		bank2.set(2, flat(176, 140, 0x206020)); // jungle
		bank2.set(9, flat(16, 16, 0xffff00)); // hit effect
		bank2.set(10, flat(48, 48, 0x806060)); // enemy 0
		bank2.set(15, flat(48, 48, 0x6080c0)); // player

		write(dir, "1", bundle(true, bank1));
		write(dir, "2", bundle(true, bank2));
		write(dir, "3", bundle(true, Arrays.asList(global.bytes(), beach.bytes(), jungle.bytes())));
		write(dir, "f0", xor(flat(60, 80, 0xa0a0a0)));
		write(dir, "0", bundle(false, Arrays.asList(header, boot.bytes())));
	}

	static void write(File dir, String name, byte[] data) throws IOException {
		try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
			out.write(data);
		}
	}
}
