import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/** The script machine's rules, on blocks written here byte by byte (gameVars 150 up are free). */
public class ScriptRunnerTest extends Play {

	static final int V = 150;

	/** A short operand: 0x23, then s16 LE. */
	static int[] s(int v) {
		return new int[] {0x23, v & 0xff, (v >> 8) & 0xff};
	}

	/** An instruction: opcode, operand length, operands (shorts, bytes and texts as given). */
	static byte[] op(int opcode, Object... operands) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (Object x : operands) {
			if (x instanceof int[])
				for (int b : (int[]) x)
					o.write(b);
			else if (x instanceof String)
				for (char c : ((String) x).toCharArray()) {
					o.write(c);
					o.write(c >> 8);
				}
			else
				o.write((Integer) x);
		}
		ByteArrayOutputStream i = new ByteArrayOutputStream();
		i.write(opcode);
		i.write(o.size());
		i.write(o.toByteArray(), 0, o.size());
		return i.toByteArray();
	}

	/** Opcode 3 (or 6): jump to target unless gameVars[var] op value holds. */
	static byte[] unless(int opcode, int target, int var, char op, int value) {
		return op(opcode, new int[] {target, 0, 0, 0}, s(var), (int) op, s(value));
	}

	/** A block: label count, label offsets into the code, the code. */
	static ScriptRunner load(int[] labels, byte[]... code) {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(labels.length);
		for (int l : labels) {
			b.write(l);
			b.write(l >> 8);
		}
		for (byte[] c : code)
			b.write(c, 0, c.length);
		ScriptRunner runner = new ScriptRunner(0, 256);
		runner.loadCode(b.toByteArray(), 0, b.size());
		return runner;
	}

	@Test
	public void labelsPickTheEntryAndOpcode23GivesTheValue() {
		byte[] value = op(23, s(7));
		byte[] text = op(69, s(8), 4, "木棒");
		ScriptRunner runner = load(new int[] {0, value.length}, value, text, op(73));
		assertEquals(7, runner.execute(0));
		assertEquals(0, runner.execute(1));
		assertEquals("木棒", GameView.labels[8]);
		assertEquals(-2, runner.execute(2));
		assertEquals(-2, runner.execute(-1));
	}

	@Test
	public void aVariableOperandIsSkippedWithItsClosingByte() {
		// 69: labels[@v@] = 椰子, where a variable operand reads as 0.
		load(new int[] {0}, op(69, new int[] {0x40, 'v', 0x40}, 4, "椰子"), op(73)).execute(0);
		assertEquals("椰子", GameView.labels[0]);
	}

	@Test
	public void conditionalJumpsAreTakenWhenTheTestFails() {
		for (int opcode : new int[] {3, 6}) {
			// 0: unless var = 5 goto 16; 11: return 1; 16: return 2
			ScriptRunner runner = load(new int[] {0}, unless(opcode, 16, V, '=', 5), op(23, s(1)),
					op(23, s(2)));
			GameView.gameVars[V] = 5;
			assertEquals(1, runner.execute(0));
			GameView.gameVars[V] = 6;
			assertEquals(2, runner.execute(0));
		}
		GameView.gameVars[V] = 6;
		assertEquals(1, load(new int[] {0}, unless(3, 16, V, '!', 5), op(23, s(1)), op(23, s(2))).execute(0));
		assertEquals(1, load(new int[] {0}, unless(3, 16, V, '>', 5), op(23, s(1)), op(23, s(2))).execute(0));
		assertEquals(2, load(new int[] {0}, unless(3, 16, V, '<', 5), op(23, s(1)), op(23, s(2))).execute(0));
		// A first operand outside 0..255 never jumps.
		assertEquals(1, load(new int[] {0}, unless(3, 16, 300, '=', 5), op(23, s(1)), op(23, s(2))).execute(0));
	}

	@Test
	public void callRunsALabelAndReturnsAfterTheCall() {
		byte[] call = op(12, s(1));
		byte[] add = op(17, s(V), s(1));
		byte[] end = op(73);
		int sub = call.length + add.length + end.length;
		ScriptRunner runner = load(new int[] {0, sub}, call, add, end, op(16, s(V), s(10)), op(2),
				op(23, s(9)));
		assertEquals(0, runner.execute(0));
		assertEquals(11, GameView.gameVars[V]);
		// A return with no call pending ends the run.
		assertEquals(0, runner.execute(1));
		assertEquals(10, GameView.gameVars[V]);
		// A call to an unknown label ends the run too.
		assertEquals(0, load(new int[] {0}, op(12, s(5)), op(23, s(9))).execute(0));
	}

	@Test
	public void arithmeticAndTheClampedSubtraction() {
		// 4 * 3 / 5 = 2, and a division by 0 leaves it so; 3 - 5 stops at 0.
		ScriptRunner runner = load(new int[] {0}, op(16, s(V), s(4)), op(19, s(V), s(3)), op(20, s(V), s(5)),
				op(16, s(V + 1), s(3)), op(18, s(V + 1), s(5)), op(20, s(V), s(0)), op(73));
		runner.execute(0);
		assertEquals(2, GameView.gameVars[V]);
		assertEquals(0, GameView.gameVars[V + 1]);
	}
}
