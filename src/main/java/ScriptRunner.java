/**
 * Interprets a byte-coded script and returns a small result code for each run. loadCode splits a
 * block into a label table and a code area kept in fixed buffers, and execute runs from one label
 * until a stop opcode, the end of the code or a failed call. Each instruction is an opcode byte,
 * an operand length byte and that many operand bytes. execute moves pc past the operands first and
 * points readPos at them, so readString, readShortValue, readInt and readByte consume operands
 * while jumps and calls simply overwrite pc. Most opcodes read or change state on BJGame.gameView,
 * and loadCode must run before execute, which loadAndExecute does in order.
 */
public class ScriptRunner {
    /**
     * Offset in code of the next instruction; execute sets it from a label offset and jumps and
     * calls overwrite it.
     */
    private int pc = 0;
    /**
     * Number of valid bytes in code after loadCode; execute stops once pc reaches it, and reset
     * sets it to 0 until the next load.
     */
    private int codeEnd = 0;
    /**
     * Cursor within the operands of the current instruction; every read helper starts here and
     * advances it, and execute resets it for each instruction.
     */
    private int readPos = 0;
    /**
     * Return addresses for opcode 12, allowing at most 16 nested calls; stackDepth counts the used
     * entries.
     */
    private int[] callStack = new int[16];
    private int stackDepth = 0;

    private int labelCount = 0;
    /**
     * Start offsets into code for each label, filled by loadCode; only the first labelCount
     * entries are valid, and the array is replaced when a block declares more than it holds.
     */
    private short[] labelOffsets = new short[64];

    private int scriptId;
    /**
     * Fixed-size buffer chosen by the constructor; loadCode copies into it and never resizes it,
     * so a code part longer than codeSize makes arraycopy throw.
     */
    private byte[] code;

    /**
     * The only write to this flag in this class is release setting it to false.
     */
    public boolean running = false;

    // ================================================================
    // Lifecycle methods

    public ScriptRunner(int scriptId, int codeSize) {
        this.scriptId = scriptId;
        this.code = new byte[codeSize];
        for (int i = 0; i < codeSize; i++) {
            this.code[i] = 0;
        }
    }

    /**
     * Clears the run position, the call stack and codeEnd but keeps the label table and code
     * bytes; until loadCode sets codeEnd again, an execute ends after its first instruction.
     */
    public void reset() {
        pc = 0;
        codeEnd = 0;
        stackDepth = 0;
    }

    public void release() {
        running = false;
        if (code != null) {
            code = null;
        }
    }

    // ================================================================
    // Loading and execution

    public void loadCode(byte[] data, int offset, int length) {
        // A block is one label count byte (0 to 255), two bytes per label offset, then the code.
        // The array is replaced only when too small, so stale entries past labelCount can remain,
        // but every lookup checks labelCount first.
        labelCount = data[offset] & 0xff;
        if (labelCount > labelOffsets.length) {
            labelOffsets = new short[labelCount];
        }
        int cursor = offset + 1;

        for (int i = 0; i < labelCount; i++) {
            // Offsets above 0x7FFF turn negative in the short cast; execute rejects them with -2,
            // and a call to one ends the run.
            labelOffsets[i] = (short) BJGame.toUnsignedShort(data[cursor + i * 2], data[cursor + i * 2 + 1]);
        }

        int headerSize = labelCount * 2;
        int codeStart = cursor + headerSize;
        // Example: length 20 with 3 labels gives a 6-byte header, code starting 7 bytes after
        // offset, and 20 - 7 = 13 code bytes.
        int codeLen = length - (1 + headerSize);

        System.arraycopy(data, codeStart, this.code, 0, codeLen);
        // codeEnd counts only the copied bytes, so anything left in the buffer from an earlier,
        // longer load lies beyond it and is never run.
        codeEnd = codeLen;
    }

    /**
     * Returns -2 for an unknown label or a negative offset; otherwise 0, unless opcode 22 set 5 or
     * opcode 23 set its operand.
     */
    public int execute(int label) {
        long startTime = 0L;
        int result = 0;
        boolean done = false;

        if (label < 0 || label >= this.labelCount) {
            return -2;
        }

        this.pc = this.labelOffsets[label];
        if (this.pc < 0) {
            return -2;
        }

        // Each run starts with an empty call stack, so return addresses left by an earlier run
        // that stopped inside a call are dropped.
        stackDepth = 0;

        while (!done) {
            // Example: 10 06 23 05 00 23 2A 00 is opcode 16 with six operand bytes; readPos points
            // at 23 05 00, pc moves 8 bytes on, and the run stores 42 in gameVars[5].
            int op = this.code[this.pc++] & 0xFF;
            int params = this.code[this.pc] & 0xFF;
            this.pc++;
            this.readPos = this.pc;
            // Because pc moves before the switch, an opcode that reads fewer operand bytes still
            // continues at the next instruction, and unknown opcodes fall to default and are
            // skipped whole.
            this.pc += params;

            switch (op) {
            // Opcodes 0 and 1 read one operand and discard it.
            case 0:
                readString();
                break;
            case 1:
                readShortValue(); // 0x01
                break;
            case 2:
                // Return to caller, or stop when not inside a call
                if (stackDepth > 0) {
                    stackDepth--;
                    this.pc = callStack[stackDepth];
                } else {
                    done = true;
                }
                break;
            case 3:
            case 6: { // 0x06
                // The operands are a 4-byte absolute target, a variable number, a condition byte
                // and a value. The jump happens only for variable numbers 0 to 255 when compareVar
                // returns nonzero; otherwise execution falls through.
                int target = readInt();
                short val1 = readShortValue();
                byte cond = readByte();
                short val2 = readShortValue();
                if (val1 >= 0 && val1 < 256) {
                    if (BJGame.gameView.compareVar(val1, cond, val2) != 0) {
                        this.pc = target;
                    }
                }
                break;
            }
            case 11: // GOTO
                // Targets are absolute offsets into code, not relative to this instruction; a
                // target at or past codeEnd ends the run at the check after the switch.
                this.pc = readInt();
                break;
            case 12: { // CALL_SUB - Push return address and jump to label
                short labelIdx = readShortValue();
                // An unknown label, a negative label offset or a 17th nested call ends the whole run
                // and keeps the current result.
                if (!inRange(labelIdx, labelCount) || labelOffsets[labelIdx] < 0
                        || stackDepth >= callStack.length) {
                    // Unknown label, negative offset or stack overflow
                    done = true;
                    break;
                }
                // Save return address (current pc) to call stack
                callStack[stackDepth] = this.pc;
                stackDepth++;
                this.pc = labelOffsets[labelIdx];
                break;
            }
            case 16: { // 0x10 - assign
                short s0 = readShortValue();
                short s1 = readShortValue();
                // An out-of-range variable number skips the write here and in the other arithmetic
                // opcodes, while the operands are still consumed.
                if (inRange(s0, BJGame.gameView.gameVars.length))
                    BJGame.gameView.gameVars[s0] = s1;
                break;
            }
            case 17: { // 0x11 - add
                short s0 = readShortValue();
                short s1 = readShortValue();
                if (inRange(s0, BJGame.gameView.gameVars.length))
                    BJGame.gameView.gameVars[s0] += s1;
                break;
            }
            case 18: { // 0x12 - subtract, clamped at zero
                short b0 = readShortValue();
                short s2 = readShortValue();
                if (inRange(b0, BJGame.gameView.gameVars.length)) {
                    // Example: a variable holding 3 minus 5 gives -2, which is then raised to 0.
                    BJGame.gameView.gameVars[b0] -= s2;
                    if (BJGame.gameView.gameVars[b0] < 0)
                        BJGame.gameView.gameVars[b0] = 0;
                }
                break;
            }
            case 19: { // 0x13 - multiply
                short s0 = readShortValue();
                short s1 = readShortValue();
                if (inRange(s0, BJGame.gameView.gameVars.length))
                    BJGame.gameView.gameVars[s0] *= s1;
                break;
            }
            case 20: { // 0x14 - divide; a zero divisor leaves the variable as it is
                short s0 = readShortValue();
                short s1 = readShortValue();
                if (inRange(s0, BJGame.gameView.gameVars.length) && s1 != 0)
                    BJGame.gameView.gameVars[s0] /= s1;
                break;
            }
            case 21: { // 0x15
                short s1 = readShortValue();
                short s2 = readShortValue();
                if (inRange(s1, BJGame.gameView.gameVars.length))
                    BJGame.gameView.gameVars[s1] = BJGame.gameView.randomByte(s2);
                break;
            }
            case 22: { // set the scene and stop the script
                short s = readShortValue();
                // The cast keeps only the low byte, so an operand of 200 stores -56.
                BJGame.gameView.currentScene = (byte) s;
                // The run returns 5 here whatever the scene operand was.
                result = 5;
                done = true;
                break;
            }
            case 23: {
                // The operand itself becomes the result, so an operand not starting with 0x23
                // returns 0.
                result = readShortValue();
                done = true;
                break;
            }
            case 24: { // 0x18
                short b0 = readShortValue();
                StringBuffer sbt = readString();
                // A string whose length byte is above 0xFA comes back null, and the menu call is
                // skipped.
                if (sbt != null) {
                    BJGame.gameView.showMenu(b0, sbt.toString());
                    sbt = null;
                }
                break;
            }
            case 25: // 0x19
                BJGame.gameView.redraw();
                break;
            case 32: // 0x20
                BJGame.gameView.processKey();
                break;
            case 33: // 0x21
                BJGame.gameView.onMenuState();
                break;
            case 34: // 0x22
                BJGame.gameView.clearScreen();
                break;
            case 40: { // 0x28
                short nImage = readShortValue();
                short unused = readShortValue();
                short y = readShortValue();
                short mode = readShortValue();
                BJGame.gameView.showPicture(nImage, unused, y, mode);
                break;
            }
            case 41: {
                short b0 = readShortValue();
                StringBuffer sb0 = readString();
                // If either string is null, no call is made at all, not even with the other
                // string.
                if (sb0 == null)
                    break;

                StringBuffer sb1 = readString();
                if (sb1 == null)
                    break;

                BJGame.gameView.addMenuItem(b0, sb0.toString(), sb1.toString());
                sb0 = null;
                sb1 = null;
                break;
            }
            case 42: {
                short x = readShortValue();
                StringBuffer sb0 = readString();
                if (sb0 == null)
                    break;
                BJGame.gameView.drawWrappedText(x, sb0.toString());
                sb0 = null;
                break;
            }
            case 43: { // 0x2b
                short b0 = readShortValue();
                short s1 = readShortValue();
                BJGame.gameView.updateItem(b0, s1);
                break;
            }
            case 44: { // 0x2c
                short b0 = readShortValue();
                StringBuffer sb1 = readString();
                if (sb1 == null)
                    break;

                StringBuffer sb2 = readString();
                if (sb2 == null)
                    break;

                BJGame.gameView.setItemName(b0, sb1.toString(), sb2.toString());
                sb1 = null;
                sb2 = null;
                break;
            }
            case 45: {
                short s = readShortValue();
                StringBuffer sb = readString();
                if (sb == null)
                    break;

                BJGame.gameView.runItemMenu(s, sb.toString(), 0);
                break;
            }
            case 47: {
                short resultVar = readShortValue();
                BJGame.gameView.runTitle(resultVar);
                break;
            }
            // These opcodes only consume their operands and change nothing; flow is unaffected
            // because pc has already moved past them.
            case 54: // 0x36
                readShortValue();
                break;
            case 56: // 0x38
                readShortValue();
                readShortValue();
                break;
            case 57: // 0x39
                readShortValue();
                readShortValue();
                readShortValue();
                break;
            case 64: // 0x40
                readShortValue();
                readShortValue();
                break;
            case 65: // 0x41
                readShortValue();
                readShortValue();
                readShortValue();
                readShortValue();
                readShortValue();
                break;
            case 66: // 0x42
                readShortValue();
                readShortValue();
                break;
            case 67: // 0x43
                readShortValue();
                readShortValue();
                break;
            case 68: // 0x44
                readShortValue();
                break;
            case 69: {
                short b0 = readShortValue();
                StringBuffer sb1 = readString();
                if (sb1 == null)
                    break;

                // The text is stored only for indexes within labels; a null string skips the
                // store.
                if (inRange(b0, BJGame.gameView.labels.length))
                    BJGame.gameView.labels[b0] = sb1.toString();
                sb1 = null;
                break;
            }
            case 70: { // 0 starts the timer, otherwise stores elapsed time
                short b0 = readShortValue();

                // startTime is local and starts at 0 on every execute call. Elapsed times are
                // therefore meaningful only after a start in the same run. Index 0 always means
                // start, so gameVars[0] never receives a time.
                if (b0 == 0) {
                    startTime = System.currentTimeMillis();
                } else {
                    long currentTime = System.currentTimeMillis();
                    if (inRange(b0, BJGame.gameView.gameVars.length))
                        BJGame.gameView.gameVars[b0] = (int) (currentTime - startTime);
                }
                break;
            }
            case 71: { // 0x47
                short slot = readShortValue();
                BJGame.gameView.newGame(slot);
                break;
            }
            case 72: // 0x48
                readShortValue();
                readShortValue();
                readShortValue();
                break;
            case 73:
                // Stops with whatever result an earlier opcode set, or 0 if none did.
                done = true;
                break;
            case 74: { // 0x4A
                short type = readShortValue();
                BJGame.gameView.fillScreen(type);
                break;
            }
            case 75: { // 0x4B
                short s0 = readShortValue();
                short s1 = readShortValue();
                short s2 = readShortValue();
                BJGame.gameView.drawFramedImage(s0, s1, s2);
                break;
            }
            case 76: { // 0x4C
                short b0 = readShortValue();
                BJGame.gameView.clearMenu(b0);
                break;
            }
            case 77: { // 0x4D
                BJGame.gameView.runSelectMenu();
                break;
            }
            case 78: {// 0x4E
                short unused = readShortValue();
                BJGame.gameView.updateXorKey(unused);
                break;
            }
            case 79: { // 0x4F
                BJGame.gameView.startGameFlow();
                break;
            }
            case 80: { // 0x50
                readShortValue();
                break;
            }
            case 81: { // 0x51
                readShortValue();
                readShortValue();
                break;
            }
            case 82: { // 0x52
                readShortValue();
                readShortValue();
                readString();
                break;
            }
            case 83: { // 0x53
                readShortValue();
                readShortValue();
                readShortValue();
                break;
            }
            case 84: // 0x54
                readShortValue();
                break;
            case 85: { // 0x55
                readShortValue();
                break;
            }
            case 96: // 0x60
                BJGame.gameView.drawHud();
                break;
            case 97:
                BJGame.gameView.frameWait(0);
                break;
            case 98:
                BJGame.gameView.resetKeys();
                break;

            case 113: { // 0x71
                readShortValue();
                readShortValue();
                break;
            }
            case 114: { // 0x72
                readShortValue();
                readShortValue();
                readShortValue();
                break;
            }
            case 115: { // 0x73
                short unused = readShortValue();
                BJGame.gameView.fadeIn(unused);
                break;
            }
            case 116: { // 0x74
                short unused = readShortValue();
                BJGame.gameView.fadeOut(unused);
                break;
            }
            case 117: { // 0x75
                short mills = readShortValue();
                BJGame.gameView.waitWhileRunning(mills);
                break;
            }
            case 118: { // 0x76
                short resultVar = readShortValue();
                short nEnemy = readShortValue();
                BJGame.gameView.startFight(resultVar, nEnemy);
                break;
            }
            case 119: { // 0x77
                readShortValue();
                readShortValue();
                break;
            }
            case 120: { // 0x78
                readShortValue();
                readShortValue();
                readShortValue();
                readShortValue();
                readShortValue();
                readShortValue();
                break;
            }
            case 121: { // 0x79 - store an enemy's five stats
                short nEnemy = readShortValue();
                short attack = readShortValue();
                short defence = readShortValue();
                short image = readShortValue();
                short escapeDivisor = readShortValue();
                short hp = readShortValue();
                // Only the outer index is checked; each row holds the five operands at indexes 0
                // to 4 in the order they are read.
                if (inRange(nEnemy, BJGame.gameView.enemyStats.length)) {
                    BJGame.gameView.enemyStats[nEnemy][0] = attack;
                    BJGame.gameView.enemyStats[nEnemy][1] = defence;
                    BJGame.gameView.enemyStats[nEnemy][2] = image;
                    BJGame.gameView.enemyStats[nEnemy][3] = escapeDivisor;
                    BJGame.gameView.enemyStats[nEnemy][4] = hp;
                }
                break;
            }
            case 122: { // 0x7a - store an item's type and two stats, then its name and description
                short nItem = readShortValue();
                short type = readShortValue();
                short stat1 = readShortValue();
                short stat2 = readShortValue();
                if (inRange(nItem, BJGame.gameView.itemStats.length)) {
                    BJGame.gameView.itemStats[nItem][0] = type;
                    BJGame.gameView.itemStats[nItem][1] = stat1;
                    BJGame.gameView.itemStats[nItem][2] = stat2;
                }
                // The two strings are read even when nItem is out of range of itemStats, and
                // setItemName receives nItem as read.
                StringBuffer sb1 = readString();
                if (sb1 == null)
                    break;

                StringBuffer sb2 = readString();
                if (sb2 == null)
                    break;

                BJGame.gameView.setItemName(nItem, sb1.toString(), sb2.toString());
                sb1 = null;
                sb2 = null;
                break;

            }
            default:
                break;
            }

            // This check follows every instruction, including jumps, so reaching or passing
            // codeEnd ends the run with the current result, even without a stop opcode.
            if (pc >= codeEnd) {
                done = true;
            }
        }
        return result;
    }

    private static boolean inRange(int index, int length) {
        // True only when 0 <= index < length; operands from 0x8000 up arrive negative and fail it.
        return index >= 0 && index < length;
    }

    public StringBuffer readString() {
        StringBuffer sb = new StringBuffer();

        // The length byte counts bytes, not characters; above 0xFA the method returns null and
        // leaves readPos unchanged. Example: 04 41 00 42 00 gives "AB" and moves readPos 5 bytes.
        int len = code[readPos] & 0xFF;
        if (len > 0xFA) {
            return null;
        }
        readPos++;
        // Characters are stored as little-endian UTF-16 pairs
        for (int i = 0; i < len; i += 2) {
            char ch = (char) (code[readPos + i] & 0xFF | (code[(readPos + i + 1)] & 0xFF) << 8);
            sb.append(ch);
        }
        readPos += len;
        return sb;
    }

    /**
     * An operand starting with 0x23 is followed by a little-endian 16-bit value and takes 3 bytes;
     * bytes 23 10 27 give 0x2710 = 10000. Values from 0x8000 up come back negative. An operand
     * starting with 0x40 or 0x21 always yields 0 and ends with the next 0x40 or 0x21. Any other
     * first byte yields 0 and leaves readPos unchanged.
     */
    public short readShortValue() {
        byte[] arr = new byte[0x100];
        int oriPos = readPos;
        short s = 0;
        int x = code[oriPos] & 0xff;
        if (x == 0x40 || x == 0x21) { // var string
            arr[0] = code[oriPos];
            int i = 1;
            for (int j = oriPos + 1; j < oriPos + 0x100; j++, i++) {
                arr[i] = code[j];
                if (arr[i] == 0x40 || arr[i] == 0x21)
                    break;
            }
            arr[i] = 0x00; // mark as eos
            // Example: 40 41 42 40 stops with i at 3, so readPos moves 4 bytes, past the closing
            // byte.
            readPos = readPos + i + 1;
        } else if (x == 0x23) { // anything starts with 0x23 is int
            s = (short) ((code[oriPos + 1] & 0xff) + (code[oriPos + 2] & 0xff) * 256);
            readPos = readPos + 3;
        }
        return s;
    }

    public int readInt() {
        // Little-endian over four bytes: 10 00 00 00 gives 16, and a top byte of 0x80 or more
        // yields a negative int.
        int ret = (code[readPos] & 0xff) + (code[readPos + 1] & 0xff) * 256 + (code[readPos + 2] & 0xff) * 256 * 256
                + (code[readPos + 3] & 0xff) * 256 * 256 * 256;
        readPos += 4;
        return ret;
    }

    public byte readByte() {
        // The byte stays signed, so 0xFF reaches compareVar as -1.
        byte ret = code[readPos];
        readPos++;
        return ret;
    }

    // ================================================================
    // ScriptRunner convenience methods

    /**
     * Load data, reset state, and execute.
     */
    public int loadAndExecute(byte[] data, int offset, int length, int label) {
        // reset must come before loadCode, since reset zeroes codeEnd and calling it afterwards
        // would end every run after one instruction.
        reset();
        loadCode(data, offset, length);
        return execute(label);
    }

    /**
     * Restart: load the code of the current scene and execute it from label 0.
     */
    public int restart() {
        // No reset is called here; execute sets pc and clears the call stack itself, and codeEnd
        // stays as the last load left it.
        BJGame.gameView.loadScene();
        // Returns -2 when no label is loaded.
        return execute(0);
    }
}
