/*
 * Runs a script-driven role-playing game on a full-screen Nokia canvas. The constructor builds a
 * back buffer, four script runners, four image banks and the menus, and run() on the canvas's own
 * thread loads assets and then keeps executing mainScript entry 0 until it returns non-zero.
 * paint, keyPressed and keyReleased only forward to eventScript entries 0, 1 and 2, while
 * processKey turns the stored keyCode into static key flags. The blocking screens (title, help,
 * menus, item catalogs, battle) draw into backBuffer, call frameWait once per frame, then read and
 * clear those flags. Game state lives in the static gameVars array, shared by scripts, menus,
 * battles and the save record, with item counts at 20 + id and hp, mp, weapon and armour at 200 to
 * 203.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable for the thread built in its constructor, so run() and every
 * blocking loop it reaches execute on that thread, while paint and the key callbacks arrive on the
 * system's event thread and only touch shared flags and fields.
 */
public class GameView extends FullCanvas
        implements Runnable {
    /**
     * Game phase: -1 until a game starts, 1 after newGame or startGameFlow, 2 after initGameStart.
     * initBanks acts only at -1, and runSelectMenu proceeds only when entered at 1 and calls
     * initGameStart while it is 1, which switches it to 2, so the global script starts once per
     * entry or reload.
     */
    private static int phase = -1;
    private BJGame game;
    /**
     * Created in the constructor and started once, by the first startThread call.
     */
    private volatile Thread thread;
    /**
     * Pause flag: false makes waitWhileRunning, and so every frameWait, sleep in 100 ms steps
     * until startThread sets it true again.
     */
    private boolean running;
    // 随机对象，生成随机数
    private static Random random;
    /**
     * Milliseconds slept after each repaint by the menu and battle loops; at 40 a screen advances
     * at most about 25 frames per second.
     */
    private static int frameDelay = 40;
    /**
     * Values for softkeyLayout; drawLeftText, drawRightText, isConfirmPressed and isBackPressed
     * handle only the first two, mirroring which soft key confirms and which goes back and on
     * which corner their labels sit.
     */
    private static int LAYOUT_LEFT = 0;
    private static int LAYOUT_RIGHT = 1;
    private static int LAYOUT_OTHER = 2;
    // 软键布局
    private static int softkeyLayout = LAYOUT_LEFT;
    // 屏幕宽度|高度
    public static int screenWidth = 176;
    /**
     * The back buffer and lineBuffer are sized from these two values in the constructor, so they
     * must hold their final values before a GameView is built.
     */
    public static int screenHeight = 208;
    // 单元宽度|高度
    public static int cellWidth = 8;
    public static int cellHeight = 8;
    // 网格列数|行数
    public static int gridCols = 4;
    public static int gridRows = 4;
    /**
     * Colour runMainMenu picks per row while drawing: red for the selected entry, black for the
     * others.
     */
    public static int textColor = 0;
    public static int whiteColor = 0xffffff;
    // 各按键是否被按下
    public static boolean keyUp = false;
    /**
     * These five flags and the two soft-key flags are set by processKey or mapGameAction, cleared
     * all together by resetKeys and processKey, and cleared one by one by the loops that act on
     * them, so each press is consumed once.
     */
    public static boolean keyDown = false;
    public static boolean keyLeft = false;
    public static boolean keyRight = false;
    public static boolean keyFire = false;
    // 左右软键是否被按下
    public static boolean softLeft = false;
    public static boolean softRight = false;
    // 地图标签的文字
    public StringBuffer mapLabel = new StringBuffer("map:");
    // 头部字节
    private static byte[] header = new byte[19];
    /**
     * drawHud draws entry 9 at the top left beside the coin icon.
     */
    public static String[] labels = new String[10];
    /**
     * Shared game variables, saved as 16-bit values. Indexes Java code uses: 0 and 1 for menu
     * picks (255 after back), 6 and 7 for the bag icon and its number, 9 for the current scene, 20
     * + id for item counts, 100 as the XOR key source, 101 in runTitle, and 200 to 203 for hp, mp,
     * weapon and armour.
     */
    public static int[] gameVars = new int[256];
    /**
     * Written as the first byte of the save record, restored by loadGame, and used by loadScene as
     * the bank 3 entry to load into sceneScript.
     */
    public static byte currentScene = 0;
    /**
     * Colour fed to fillLineBuffer by fadeIn and fadeOut: runTitle sets 0 for black and 4095
     * (0xfff) for white, and drawFramedImage sets 4095 so the next fade uses white.
     */
    private short fadeLevel = 0;
    /**
     * 1 only while fadeIn or fadeOut runs; drawPixelRegion, and so clearScreen, draws nothing at
     * any other time.
     */
    private byte fadeActive = 0;
    private DirectGraphics directGraphics;
    /**
     * All drawing goes to this off-screen image through backGraphics; drawBuffer copies it onto
     * the Graphics that paint stored.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    // paint 时传入的 Graphics
    public Graphics paintGraphics = null;
    // 最后按下的键值
    public int keyCode;
    /**
     * -1 while waitForFrame spins, 0 after resetKeys or when onMenuState or advanceState release a
     * wait, 1 after processKey; showHelp scrolls only while it is 1.
     */
    private int waitState = -1;
    /**
     * Key handshake: processKey sets 1 for any recognised key, advanceState then moves 1 to 2 and
     * onMenuState moves 1 to 3, and whichever of the two runs second sets waitState to 0.
     */
    private int menuState = 0;
    // 异或密钥，取自 gameVars[100]
    private static byte xorKey = 0;
    // 四个资源包
    public static ImageBundle[] banks = new ImageBundle[4];
    /**
     * eventScript serves paint and key events, mainScript the top-level loop in loadAssets,
     * globalScript bank 3 entry 0 with its entries 0 to 3 called from Java, and sceneScript either
     * the boot script from bank 0 or the current scene from bank 3.
     */
    public static ScriptRunner sceneScript;
    public static ScriptRunner mainScript;
    public static ScriptRunner eventScript;
    public static ScriptRunner globalScript;
    // 临时Image
    private static Image tempImage = null;
    // 背景图片
    private static Image bgImage = null;
    private static Image titleImage = null;
    private static Image itemSlotImage = null;
    private static Image spriteSheet = null;
    private static Image animImage = null;
    private static Image iconImage;
    private static Image iconSheet;
    private static Image coinIcon;
    private static Image bagIcon;
    private static Image panelImage;
    // 底框
    private static Image footerImage;
    private static Image boxImage;
    private static Image enemyImage;
    private static Image playerImage;
    /**
     * Side of spriteSheet in pixels; drawSelectionBox shows its 64-pixel top-left quarter as the
     * title menu.
     */
    private static int sheetSize = 128;
    /**
     * Exposed through getTextMargin and getTopMargin, which place ItemMenu's rows, arrows and
     * counts; showStats also indents its columns by textMargin.
     */
    private static int textMargin = 24;
    private static int topMargin = 32;
    // 体力、精力在 gameVars 中的下标
    private static int hpIndex = 200;
    private static int mpIndex = 201;
    // 装备武器、防具下标
    private static int weaponIndex = 202;
    private static int armorIndex = 203;
    // 敌人各项数值，当前敌人，敌人血量
    public static int[][] enemyStats = new int[10][5];
    /**
     * -1 until startFight sets it; the attack, escape and damage code all index enemyStats with
     * it, and enemyStats has ten rows, so the nEnemy passed to startFight must be 0..9.
     */
    public static int currentEnemy = -1;
    public static int enemyHp = 0;
    // 用于半透明绘制的一行像素
    private static short[] lineBuffer = null;
    public static int flagValue = 0;
    public static String[] unusedNames = new String[10];
    // 道具名称和描述
    public String[][] itemNames = new String[50][2];
    public int[][] itemStats = new int[50][3];
    // 为 1 时获得物品会提示
    private static int collectFlag = 1;
    // 背包物品及分类列表
    public Vector bagItems = new Vector();
    /**
     * Filtered views of bagItems, rebuilt by refreshItemLists before each item screen; each feeds
     * one catalog of runEquipmentItems, with weapons also listed by useBattleItem and materials by
     * runItemMenu.
     */
    public Vector weapons = new Vector();
    public Vector armors = new Vector();
    public Vector consumables = new Vector();
    public Vector materials = new Vector();
    /**
     * One menu of each kind per index 0..3, the range addMenuItem, clearMenu and showMenu accept;
     * each keeps its own cursor and scroll between runs, so reopening a menu returns to the last
     * position.
     */
    public TextMenu[] textMenus = new TextMenu[4];
    public ItemMenu[] itemMenus = new ItemMenu[4];
    public int pendingCount = 0;
    public int unusedFlag = 0;
    public static int bufferSize = 4096;
    public static int extraBytes = 18;
    public static int unusedLimit = 2;
    /**
     * Sized 4096 + 18 - 1 = 4113 bytes.
     */
    public static byte buffer[] = new byte[bufferSize + extraBytes - 1];
    // 菜单的选项和滚动偏移等
    public String optionLabels[] = null;
    public int scrollOffset = 0;
    public int selectedIndex = 0;
    public int loadStep = 0;
    public int lastKey = 0;
    public int lastResult = -1;
    public String lastMessage = null;
    public String pendingMessage = null;
    
    // 生成随机数
    public static byte randomByte(int n) {
        // The shift pair clears the sign bit, so the remainder is 0..n-1; for example a nextInt()
        // of -5 becomes 0x7FFFFFFB before the modulo. n must be positive, and n above 128 can give
        // results that wrap negative in the byte cast.
        return (byte) ((random.nextInt() << 1 >>> 1) % n);
    }
    
    /**
     * Builds every long-lived object before any drawing: the back buffer with a small system font,
     * the one-row pixel buffer, the four script runners, and one image bank, text menu and item
     * menu per index 0..3.
     */
    public GameView(BJGame game) {
        this.thread = null;
        this.game = game;
        random = new Random();
        // Seeded from the clock so escape rolls differ from session to session.
        random.setSeed(System.currentTimeMillis());
        backBuffer = Image.createImage(GameView.screenWidth, GameView.screenHeight);
        backGraphics = backBuffer.getGraphics();
        backGraphics.setFont(Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_PLAIN, Font.SIZE_SMALL));
        lineBuffer = new short[GameView.screenWidth];
        fadeActive = 0;
        GameView.sceneScript = new ScriptRunner(2, 3072);
        GameView.mainScript = new ScriptRunner(2, 300);
        GameView.eventScript = new ScriptRunner(2, 64);
        GameView.globalScript = new ScriptRunner(2, 5120);
        for (int i = 0; i < 4; i++) {
            GameView.banks[i] = new ImageBundle(i);
            this.textMenus[i] = new TextMenu();
            this.itemMenus[i] = new ItemMenu();
        }
        System.out.println("xxxxxxxxx");
        this.running = true;
        // Only created here; startThread starts it the first time, and the loops it runs depend on
        // running being true.
        this.thread = new Thread(this);
    }
    
    /**
     * loadAssets returns only when mainScript entry 0 returns non-zero, after which runApp hands
     * off to game.exitGame, so this thread carries the whole session.
     */
    public final void run() {
        this.loadAssets();
        this.runApp();
    }
    
    /**
     * The Thread built in the constructor is started by the first call only; a later call, from
     * startApp after pauseApp, lets the frame loops run on.
     */
    public synchronized void startThread() {
        this.running = true;
        if (!BJGame.started)
            this.thread.start();
    }
    
    /**
     * Only clears the flag; loops keep going until their next frameWait, which then blocks in
     * waitWhileRunning until startThread is called.
     */
    public synchronized void stopThread() {
        this.running = false;
    }
    
    /**
     * Draws nothing itself: it stores g so that drawBuffer and drawPixelRegion, which draw through
     * paintGraphics, have a target while eventScript entry 0 runs; before the first paint,
     * paintGraphics is null.
     */
    protected void paint(Graphics g) {
        this.paintGraphics = g;
        GameView.eventScript.execute(0);
    }
    
    /**
     * Clears every key flag and releases any waitForFrame by setting waitState to 0; loops call it
     * before they start waiting so an earlier press is not taken as input.
     */
    public void resetKeys() {
        this.waitState = 0;
        GameView.keyRight = false;
        GameView.keyLeft = false;
        GameView.keyDown = false;
        GameView.keyUp = false;
        GameView.keyFire = false;
        GameView.softRight = false;
        GameView.softLeft = false;
    }
    
    /**
     * keyCode is stored first because eventScript entry 1 runs at once and processKey and
     * mapGameAction read that field.
     */
    public void keyPressed(int key) {
        this.keyCode = key;
        GameView.eventScript.execute(1);
    }
    
    /**
     * The released key is not recorded; eventScript entry 2 runs with keyCode still holding the
     * last pressed key.
     */
    public void keyReleased(int key) {
        GameView.eventScript.execute(2);
    }
    
    public void redraw() {
        this.drawBuffer();
    }
    
    /**
     * Second half of the handshake kept in menuState: at 2, after advanceState, it releases the
     * wait by setting waitState to 0; at 1 it moves to 3 so a later advanceState releases it
     * instead.
     */
    public void onMenuState() {
        if (this.menuState == 2) {
            this.waitState = 0;
        } else if (this.menuState == 1) {
            this.menuState = 3;
        }
    }
    
    /**
     * Turns keyCode into exactly one flag: all flags are cleared first, codes -6, -7 and -20 set
     * softLeft, softRight and keyFire, and any other code goes through mapGameAction. waitState
     * becomes 1 whatever the key, but menuState becomes 1 only when a flag was set.
     */
    public void processKey() {
        this.waitState = 1;
        GameView.keyRight = false;
        GameView.keyLeft = false;
        GameView.keyDown = false;
        GameView.keyUp = false;
        GameView.keyFire = false;
        GameView.softRight = false;
        GameView.softLeft = false;
        if (this.keyCode == -6) {
            GameView.softLeft = true;
            this.menuState = 1;
        } else if (this.keyCode == -7) {
            GameView.softRight = true;
            this.menuState = 1;
        } else if (this.keyCode == -20) {
            GameView.keyFire = true;
            this.menuState = 1;
        } else {
            this.mapGameAction();
        }
    }
    
    /**
     * Uses the canvas's game-action mapping for the direction and fire keys; codes that map to no
     * action set no flag and leave menuState as it was.
     */
    public void mapGameAction() {
        switch (this.getGameAction(this.keyCode)) {
            case Canvas.LEFT:
                GameView.keyLeft = true;
                this.menuState = 1;
                break;
            case Canvas.RIGHT:
                GameView.keyRight = true;
                this.menuState = 1;
                break;
            case Canvas.UP:
                GameView.keyUp = true;
                this.menuState = 1;
                break;
            case Canvas.DOWN:
                GameView.keyDown = true;
                this.menuState = 1;
                break;
            case Canvas.FIRE:
                GameView.keyFire = true;
                this.menuState = 1;
                break;
            default:
                break;
        }
    }
    
    /**
     * Copies the whole back buffer to the screen Graphics stored by paint, top-left at the origin.
     */
    public void drawBuffer() {
        this.paintGraphics.drawImage(this.backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * repaint plus serviceRepaints blocks until the pending paint, and so eventScript entry 0, has
     * run; only then does it sleep, waiting longer if stopThread paused the game. One call is
     * therefore one frame of whichever loop makes it.
     */
    public void frameWait(int mills) {
        this.repaint();
        this.serviceRepaints();
        this.waitWhileRunning(mills);
    }
    
    /**
     * Fills every entry of lineBuffer with one pixel in the 4444 ARGB layout that drawPixels is
     * given elsewhere. color supplies the low 12 bits and alpha the top 4 bits, which that layout
     * reads as alpha, so alpha must stay within 0..15. Example:
     * fillLineBuffer(0xfff, 8) stores 0x8fff, white at about half opacity, and fillLineBuffer(0,
     * 15) stores 0xf000, opaque black.
     */
    public void fillLineBuffer(int color, int alpha) {
        for (int i = 0; i < GameView.screenWidth; i++)
            this.lineBuffer[i] = (short) ((alpha << 12)
                    + (color & 0xfff));
    }
    
    /**
     * Blends lineBuffer over the screen Graphics rather than the back buffer, one drawPixels row
     * at a time with scan length width and 4444 pixel format; width must not exceed screenWidth,
     * the buffer's length. Does nothing outside a fade.
     */
    public void drawPixelRegion(int x, int y, int width, int height) {
        if (this.fadeActive == 0)
            return;
        this.directGraphics = DirectUtils
                .getDirectGraphics(this.paintGraphics);
        for (int row = 0; row < height; row++) {
            this.directGraphics.drawPixels(
                    this.lineBuffer,
                    true,
                    0,
                    width,
                    x, row + y, width,
                    1, 0, 4444);
        }
    }
    
    /**
     * Draws into the back buffer with top-left anchoring in the given colour; the fifth argument
     * is not read.
     */
    public void drawColoredText(String string, int x, int y, int color, int unused) {
        this.backGraphics.setColor(color);
        this.backGraphics.drawString(
                string,
                x,
                y,
                Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Reads the resource one byte at a time into memory and returns the bytes, or null when an
     * IOException occurs.
     */
    public byte[] loadResource(String filename) {
        try {
            InputStream inputstream = this.getClass().getResourceAsStream(
                    filename);
            ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
            int i;
            while ((i = inputstream.read()) != -1) {
                outputstream.write(i);
            }
            byte[] bytes = outputstream.toByteArray();
            inputstream.close();
            outputstream.close();
            inputstream = null;
            outputstream = null;
            return bytes;
        } catch (IOException ioexception) {
            return null;
        }
    }
    
    /**
     * Splits the text into 10-character lines shown two per page, waiting for fire, left soft or
     * down between pages. Empty text, or text of 150 characters or more (10 times the 15 lines that
     * pos can start, its 16th slot ending the last), draws nothing. nPage is not read. Example: 25
     * characters gives pos 0, 10, 20, 25, so page one shows [0,10) and [10,20) and page two shows
     * [20,25) alone, because pos[3] is not below 25.
     */
    public void drawWrappedText(int nPage, String string) {
        int count = string.toCharArray().length;
        int pos[] = new int[] {0, count, count, count, count, count, count, count, count, count, count, count, count, count,
                count, count};
        int lineLength = 10;
        if (count != 0 && count < lineLength * (pos.length - 1)) {
            int page = 1;
            for (int i = 0; i < count; i++) {
                if (i >= lineLength * page) {
                    pos[page] = i;
                    page++;
                }
            }
            // Each pass shows lines i1 and i1 + 1 and waits for a key before the next pair, so
            // three lines mean two waits.
            for (int i1 = 0; i1 < page; i1 += 2) {
                this.resetKeys();
                // y is the footer's height: the box is drawn at screenHeight - 44, with text 4 and
                // 18 pixels below its top and the bobbing arrow 30 pixels below it.
                int y = 44;
                int j2 = 0;
                boolean flag = false;
                while (!flag) {
                    this.backGraphics.drawImage(
                            footerImage,
                            0,
                            GameView.screenHeight - y,
                            Graphics.TOP | Graphics.LEFT);
                    this.backGraphics.setColor(0xffffff);
                    this.backGraphics.drawSubstring(string, pos[i1], pos[i1 + 1] - pos[i1], 30, GameView.screenHeight - y
                            + 4, Graphics.TOP | Graphics.LEFT);
                    // The second line is drawn only when it starts before the end of the text, so
                    // an odd last page shows one line.
                    if (pos[i1 + 1] < count) {
                        this.backGraphics.drawSubstring(string, pos[i1 + 1], pos[i1 + 2] - pos[i1 + 1], 30,
                                GameView.screenHeight - y + 4 + 14, Graphics.TOP | Graphics.LEFT);
                    }
                    this.drawScrollArrow((GameView.screenWidth >> 1) - 12,
                            GameView.screenHeight - y + 30 + j2, 1);
                    // j2 alternates 0 and 2, so the arrow moves two pixels down and back on every
                    // other frame.
                    j2 += 2;
                    if (j2 >= 4)
                        j2 = 0;
                    this.frameWait(frameDelay);
                    // Only fire, the left soft key or down advances; other flags are left for the
                    // next page's resetKeys to clear.
                    if (GameView.keyFire || GameView.softLeft || GameView.keyDown) {
                        GameView.keyDown = GameView.softLeft = GameView.keyFire = false;
                        flag = true;
                    }
                }
            }
            return;
        }
    }
    
    /**
     * Draws a green 14-pixel strip with white text at the top of the back buffer, shows it for one
     * frame, then blocks in waitForFrame until resetKeys, processKey, onMenuState or advanceState
     * moves waitState off -1.
     */
    public void showMessage(String string) {
        this.backGraphics.setColor(0, 255, 0);
        this.backGraphics.fillRect(0, 0, GameView.screenWidth, 14);
        this.backGraphics.setColor(0xff, 0xff, 0xff);
        this.backGraphics.drawString(string, 0,
                0, Graphics.TOP | Graphics.LEFT);
        this.frameWait(frameDelay);
        this.waitForFrame();
    }
    
    /**
     * Any colour other than 0 fills the back buffer white.
     */
    public void fillScreen(int color) {
        if (color == 0)
            this.backGraphics.setColor(0);
        else
            this.backGraphics.setColor(0xffffff);
        this.backGraphics.fillRect(0, 0, GameView.screenWidth,
                GameView.screenHeight);
    }
    
    /**
     * Covers the whole screen with the current fade row, and only while a fade is active.
     */
    public void clearScreen() {
        this.drawPixelRegion(0, 0, GameView.screenWidth,
                GameView.screenHeight);
    }
    
    /**
     * Sets fadeLevel to white for the next fade, draws image nImage of bank 1 into the back buffer
     * at x, y, then drops the reference at once to free memory.
     */
    public void drawFramedImage(int nImage, int x, int y) {
    
        this.fadeLevel = 4095;
        GameView.tempImage = GameView.banks[1].loadImage(nImage);
        this.backGraphics.drawImage(GameView.tempImage, x, y,
                Graphics.TOP | Graphics.LEFT);
        GameView.tempImage = null;
        System.gc();
    }
    
    /**
     * Draws a six-row triangle in one colour from the xs offsets and ws widths: type 0 widens
     * downward and points up, 1 narrows downward and points down, and 2 and 3 use the same tables
     * as columns to point left and right. Example: type 0 row 5 runs from x to x + 7. Other types
     * draw nothing.
     */
    public void drawArrowIcon(int x, int y, int arrowType, int color) {
        int arrayLength = 6;
        this.backGraphics.setColor(color);
        int xs[];
        int ws[];
        if (arrowType == 0) {
            xs = new int[] {3, 3, 2, 1, 1, 0};
            ws = new int[] {1, 1, 3, 5, 5, 7};
            for (int i = arrayLength - 1; i >= 0; i--) {
                this.backGraphics.drawLine(x + xs[i], y + i, x + xs[i]
                        + ws[i], y + i);
            }
        } else if (arrowType == 1) {
            xs = new int[] {0, 1, 1, 2, 3, 3};
            ws = new int[] {7, 5, 5, 3, 1, 1};
            for (int i = arrayLength - 1; i >= 0; i--) {
                this.backGraphics.drawLine(x + xs[i], y + i, x + xs[i]
                        + ws[i], y + i);
            }
        } else if (arrowType == 2) {
            xs = new int[] {3, 3, 2, 1, 1, 0};
            ws = new int[] {1, 1, 3, 5, 5, 7};
            for (int i = 0; i < arrayLength; i++) {
                this.backGraphics.drawLine(x + i, y + xs[i], x + i, y + xs[i]
                        + ws[i]);
            }
        } else if (arrowType == 3) {
            xs = new int[] {0, 1, 1, 2, 3, 3};
            ws = new int[] {7, 5, 5, 3, 1, 1};
            for (int i = 0; i < arrayLength; i++) {
                this.backGraphics.drawLine(x + i, y + xs[i], x + i, y + xs[i]
                        + ws[i]);
            }
        }
    }
    
    /**
     * Draws a five-row red-orange triangle, then three single lines in pink, pale violet and dark
     * red along its edges. Types 0 and 1 point up and down, 2 and 3 left and right; the menus use
     * 3 as the row pointer and 0 and 1 as scroll hints. Other types draw nothing.
     */
    public void drawScrollArrow(int x, int y, int arrowType) {
        int xs[];
        int ws[];
        if (arrowType == 0) {
            this.backGraphics.setColor(0xff, 0x33, 0x00);
            xs = new int[] {4, 3, 2, 1, 0};
            ws = new int[] {0, 2, 4, 6, 8};
            int rowCount = 5;
            for (int i = 0; i < rowCount; i++) {
                this.backGraphics.drawLine(x + xs[i], y + i, x + xs[i]
                        + ws[i], y + i);
            }
            this.backGraphics.setColor(0xff, 0x99, 0x99);
            this.backGraphics.drawLine(x, y + 4, x + 4, y);
            this.backGraphics.setColor(0xff, 0xcc, 0xff);
            this.backGraphics.drawLine(x + 2, y + 3, x + 4, y + 1);
            this.backGraphics.setColor(0x99, 0x00, 0x00);
            this.backGraphics.drawLine(x + 5, y + 1, x + 9, y + 4);
        } else if (arrowType == 1) {
            this.backGraphics.setColor(0xff, 0x33, 0x00);
            xs = new int[] {0, 1, 2, 3, 4};
            ws = new int[] {8, 6, 4, 2, 0};
            int rowCount = 5;
            for (int i = 0; i < rowCount; i++) {
                this.backGraphics.drawLine(x + xs[i], y + i, x + xs[i]
                        + ws[i], y + i);
            }
            this.backGraphics.setColor(0xff, 0x99, 0x99);
            this.backGraphics.drawLine(x, y, x + 4, y + 4);
            this.backGraphics.setColor(0xff, 0xcc, 0xff);
            this.backGraphics.drawLine(x + 2, y + 1, x + 4, y + 3);
            this.backGraphics.setColor(0x99, 0x00, 0x00);
            this.backGraphics.drawLine(x + 8, y, x + 5, y + 3);
        } else if (arrowType == 2) {
            this.backGraphics.setColor(0xff, 0x33, 0x00);
            xs = new int[] {4, 3, 2, 1, 0};
            ws = new int[] {0, 2, 4, 6, 8};
            int rowCount = 5;
            for (int i = 0; i < rowCount; i++) {
                this.backGraphics.drawLine(x + i, y + xs[i], x + i, y + xs[i]
                        + ws[i]);
            }
            this.backGraphics.setColor(0xff, 0x99, 0x99);
            this.backGraphics.drawLine(x, y + 4, x + 4, y);
            this.backGraphics.setColor(0xff, 0xcc, 0xff);
            this.backGraphics.drawLine(x + 1, y + 4, x + 3, y + 2);
            this.backGraphics.setColor(0x99, 0x00, 0x00);
            this.backGraphics.drawLine(x + 1, y + 5, x + 4, y + 8);
        } else if (arrowType == 3) {
            this.backGraphics.setColor(0xff, 0x33, 0x00);
            xs = new int[] {0, 1, 2, 3, 4};
            ws = new int[] {8, 6, 4, 2, 0};
            int rowCount = 5;
            for (int i = 0; i < rowCount; i++) {
                this.backGraphics.drawLine(x + i, y + xs[i], x + i, y + xs[i]
                        + ws[i]);
            }
            this.backGraphics.setColor(0xff, 0x99, 0x99);
            this.backGraphics.drawLine(x, y, x + 4, y + 4);
            this.backGraphics.setColor(0xff, 0xcc, 0xff);
            this.backGraphics.drawLine(x + 1, y + 2, x + 3, y + 4);
            this.backGraphics.setColor(0x99, 0x00, 0x00);
            this.backGraphics.drawLine(x, y + 8, x + 3, y + 5);
        }
    }
    
    /**
     * Blends one uniform tint, white at alpha 10, over every row of the region in the back buffer;
     * it rewrites lineBuffer first, and width is limited to screenWidth.
     */
    public void drawGradient(int x, int y, int width, int height) {
        this.fillLineBuffer(0xfff, 10);
        this.directGraphics = DirectUtils
                .getDirectGraphics(this.backGraphics);
        for (int h = 0; h < height; h++)
            this.directGraphics
                    .drawPixels(
                            this.lineBuffer,
                            true,
                            0,
                            width,
                            x,
                            y + h,
                            width,
                            1,
                            0, 4444);
    }
    
    /**
     * Only tempImage, spriteSheet and selection are read. It draws the backdrop, the top-left
     * 64x64 tile of spriteSheet at (60, 140), then the 64x16 strip of the selected row from the
     * sheet's right half. Example: selection 2 clips to (60, 172, 64, 16) and draws the sheet at
     * (-4, 140), showing sheet pixels x 64..127, y 32..47.
     */
    public void drawSelectionBox(int unused, int unused2, int unused3, int unused4, int popAnimState, int selection) {
        this.backGraphics.drawImage(GameView.tempImage, 0, 0,
                Graphics.TOP | Graphics.LEFT);
        this.drawClippedImage(
                GameView.spriteSheet,
                60,
                140,
                GameView.sheetSize >> 1,
                GameView.sheetSize >> 1,
                0, 0);
        this.drawClippedImage(
                GameView.spriteSheet,
                60,
                140
                        + 16 * selection,
                64,
                16, 1, selection);
    }
    
    /**
     * tempImage holds the backdrop used by drawSelectionBox and showHelp(0) for the whole loop.
     * The four entries wrap within 0..3. Entry 2 opens help and stays here; entries 0, 1 and 3 are
     * stored in gameVars[resultVar].
     */
    public void runTitle(int resultVar) {
        // Loads banks 1 to 3 only the first time, while phase is still -1.
        this.initBanks();
        int popAnimState = 0;
        int selection = 0;
        int x = 28;
        int y = 111;
        int width = 98;
        int height = 111;
        GameView.tempImage = this.getImage(1, 3);
        // fadeIn ramps the fade alpha up with a black colour and fadeOut ramps it back down, with
        // the first menu frame drawn into the back buffer in between.
        this.fadeLevel = 0;
        this.fadeIn(0);
        this.drawSelectionBox(x, y, width, height, popAnimState,
                selection);
        this.fadeOut(0);
        boolean b = false;
        while (!b) {
            this.drawSelectionBox(
                    x,
                    y,
                    width,
                    height,
                    popAnimState,
                    selection);
            this.frameWait(frameDelay);
            popAnimState += 2;
            if (popAnimState >= 4)
                popAnimState = 0;
            // 如果按下向左或向上
            if (GameView.keyLeft || GameView.keyUp) {
                GameView.keyUp = GameView.keyLeft = false;
                selection--;
                if (selection < 0)
                    selection = 3;
            } else if (GameView.keyRight || GameView.keyDown) {
                GameView.keyDown = GameView.keyRight = false;
                selection++;
                if (selection >= 4)
                    selection = 0;
            } else if (GameView.keyFire || GameView.softLeft) {
                GameView.softLeft = GameView.keyFire = false;
                // Help returns here with the same selection and reuses tempImage as its backdrop,
                // which is why fromMainMenu is 0.
                if (selection == 2) {
                    this.showHelp(0);
                } else if (selection == 0 || selection == 1 || selection == 3) {
                    GameView.gameVars[resultVar] = selection;
                    b = true;
                }
            }
        }
        this.fadeLevel = 0;
        // Choosing entry 3 sets a white fade and frees the scene and global scripts and banks 2
        // and 3 before the final fadeIn.
        if (selection == 3) {
            this.fadeLevel = 4095;
            GameView.sceneScript.release();
            GameView.globalScript.release();
            GameView.banks[2].release();
            GameView.banks[3].release();
        }
        this.fadeIn(0);
        // A gameVars[101] of -1 or less forces the stored result to 3 whatever was picked.
        if (GameView.gameVars[101] <= -1)
            GameView.gameVars[resultVar] = 3;
        // The backdrop is dropped only after the loop, since help draws it while the title menu is
        // open.
        GameView.tempImage = null;
        System.gc();
    }
    
    /**
     * fromMainMenu 1 loads its own backdrop and drops it on exit; 0 reuses tempImage from
     * runTitle. Six lines of introText show from scroll, kept in 0..length - 6, so 10 lines allow
     * scroll 0..4; the arrows turn from grey to red when a move is possible. Only the right soft
     * key leaves.
     */
    public void showHelp(int fromMainMenu) {
        if (fromMainMenu == 1)
            GameView.tempImage = this.getImage(1, 3);
        int x = 24;
        int y = 64;
        int scroll = 0;
        int lineCount = 6;
        boolean b = false;
        while (!b) {
            // 背景
            this.backGraphics.drawImage(GameView.tempImage, 0, 0,
                    Graphics.TOP | Graphics.LEFT);
            this.drawGradient(x, y, 128, 128);
            this.backGraphics.setColor(0xe00000);
            this.backGraphics.drawString("游戏帮助", x + 40,
                    y + 2, Graphics.TOP | Graphics.LEFT);
            this.backGraphics.drawString("返回", x + 127, y
                    + 127, Graphics.BOTTOM | Graphics.RIGHT);
            for (int i = 0; i < lineCount; i++) {
                this.backGraphics.setColor(0);
                this.backGraphics.drawString(GameStrings.introText[i + scroll], x + 4, y
                        + i * 16 + 14 + 4, Graphics.TOP | Graphics.LEFT);
            }
            int k1 = 0xc0c0c0;
            if (scroll > 0)
                k1 = 0xff0000;
            this.drawArrowIcon(x + 51, y + 118, 0, k1);
            k1 = 0xc0c0c0;
            if (scroll < GameStrings.introText.length - lineCount)
                k1 = 0xff0000;
            this.drawArrowIcon(x + 68, y + 118, 1, k1);
            this.frameWait(frameDelay);
            if (GameView.softRight) {
                GameView.softRight = false;
                b = true;
            }
            // 上键
            if (GameView.keyUp && this.waitState == 1) {
                // Up and down act only while waitState is 1, which processKey sets; advanceState
                // then steps the menuState handshake so a pending wait can be released.
                this.advanceState();
                if (scroll > 0)
                    scroll--;
            } else if (GameView.keyDown && this.waitState == 1) {
                this.advanceState();
                if (scroll < GameStrings.introText.length - lineCount)
                    scroll++;
            }
        }
        if (fromMainMenu == 1)
            GameView.tempImage = null;
    }
    
    /**
     * Empties the list only; counts in gameVars[20 + id] keep their values.
     */
    public void clearBag() {
        this.bagItems.removeAllElements();
    }
    
    /**
     * nScene is not read. The order matters: all 256 vars are cleared first, then hp and mp are
     * set to 100, then item 4 is given without a message. A result of 5 from bank 0's script
     * restarts sceneScript.
     */
    public void newGame(int nScene) {
        GameView.phase = 1;
        for (int i = 0; i < 256; i++)
            GameView.gameVars[i] = 0;
        GameView.gameVars[GameView.hpIndex] = 100;
        GameView.gameVars[GameView.mpIndex] = 100;
        GameView.collectFlag = 0;
        this.updateItem(4, 1);
        if (this.runBootScript(1) == 5)
            GameView.sceneScript.restart();
    }
    
    /**
     * First half of the handshake kept in menuState: 1 moves to 2 so a later onMenuState releases
     * the wait, and 3, set by onMenuState, releases it at once.
     */
    public void advanceState() {
        if (this.menuState == 1)
            this.menuState = 2;
        else if (this.menuState == 3)
            this.waitState = 0;
    }
    
    /**
     * Loads, without running it, the bank 3 entry numbered by currentScene into sceneScript after
     * a reset; scene 3, for example, reads bytes 6 and 7 of offsets and of sizes.
     */
    public void loadScene() {
        byte nScene = GameView.currentScene;
        GameView.gameVars[9] = GameView.currentScene;
        int offset = BJGame.toUnsignedShort(GameView.banks[3].offsets[nScene * 2],
                GameView.banks[3].offsets[nScene * 2 + 1]);
        int size = BJGame.toUnsignedShort(GameView.banks[3].sizes[nScene * 2],
                GameView.banks[3].sizes[nScene * 2 + 1]);
        GameView.sceneScript.reset();
        GameView.sceneScript.loadCode(GameView.banks[3].resourceData, offset, size);
    }
    
    /**
     * Reloads bank 3 entry 0 into globalScript after a reset on each call, then runs its entry 0
     * and returns the script's result; initGameStart treats 1 as leaving the game.
     */
    public int runGlobalScript() {
        int nScene = 0;
        int offset = BJGame.toUnsignedShort(GameView.banks[3].offsets[nScene * 2],
                GameView.banks[3].offsets[nScene * 2 + 1]);
        int size = BJGame.toUnsignedShort(GameView.banks[3].sizes[nScene * 2],
                GameView.banks[3].sizes[nScene * 2 + 1]);
        GameView.globalScript.reset();
        GameView.globalScript.loadCode(GameView.banks[3].resourceData, offset, size);
        return GameView.globalScript.execute(0);
    }
    
    /**
     * Pause menu. Returns 0 when the right soft key backs out, 1 for entry 3, which ends
     * runSelectMenu, and 2 after entry 1 empties the bag and loads the save or starts a new game.
     * Entry 0 saves and stays; entry 2 opens help with its own backdrop.
     */
    public int runMainMenu() {
        int x = 24;
        int y = 40;
        int msgIndex = -1;
        int msgTimer = 0;
        int result = 0;
        int selected = 0;
        boolean done = false;
        while (!done) {
            this.drawFrame(0, 0, GameView.screenWidth,
                    GameView.screenHeight);
            for (int k1 = 0; k1 < GameStrings.mainMenu.length; k1++) {
                if (k1 == selected)
                    GameView.textColor = 0xff0000;
                else
                    GameView.textColor = 0;
                this.backGraphics.setColor(GameView.textColor);
                this.backGraphics
                        .drawString(
                                GameStrings.mainMenu[k1],
                                x + 18 + 24,
                                y + 30 + k1 * 18, Graphics.TOP | Graphics.LEFT);
            }
            this.drawLeftText("选择", 0);
            this.drawRightText("返回", 0);
            // The pointer arrow sits 2 pixels below the top of its row's text, which starts at y +
            // 30 and steps 18 pixels per row.
            this.drawScrollArrow(x + 30, y + 32 + selected * 18, 3);
            // 绘制存档或读档的结果
            if (msgIndex != -1) {
                this.backGraphics.setColor(102, 51, 0);
                this.backGraphics.drawString(GameStrings.saveMessages[msgIndex],
                        x + 22, y + 12, Graphics.TOP | Graphics.LEFT);
                // The save result stays on screen for 10 frames, at least 400 ms at the 40 ms
                // delay, before msgIndex clears it.
                msgTimer++;
                if (msgTimer >= 10) {
                    msgTimer = 0;
                    msgIndex = -1;
                }
            }
            this.frameWait(frameDelay);
            // 功能焦点移动位置
            if (GameView.softLeft || GameView.keyFire) {
                GameView.softLeft = GameView.keyFire = false;
                switch (selected) {
                    case 0:
                        if (this.saveGame()) {
                            msgIndex = 0;
                        } else {
                            msgIndex = 1;
                        }
                        msgTimer = 0;
                        break;
                    case 1:
                        // loadGame appends to bagItems, so the bag is emptied before
                        // startGameFlow.
                        this.clearBag();
                        this.startGameFlow();
                        done = true;
                        result = 2;
                        break;
                    case 2:
                        this.showHelp(1);
                        break;
                    case 3:
                        done = true;
                        result = 1;
                        break;
                }
            } else if (GameView.softRight) {
                GameView.softRight = false;
                done = true;
            } else if (GameView.keyUp) {
                GameView.keyUp = false;
                selected--;
                if (selected < 0)
                    selected = GameStrings.mainMenu.length - 1;
            } else if (GameView.keyDown) {
                GameView.keyDown = false;
                selected++;
                if (selected >= GameStrings.mainMenu.length)
                    selected = 0;
            }
        }
        return result;
    }
    
    /**
     * Runs entry 1 of the global script already loaded, without reloading it, so runGlobalScript
     * must have run first.
     */
    public int runTimedEvent() {
        return GameView.globalScript.execute(1);
    }
    
    /**
     * Decodes a fresh image on each call from the given bank; callers keep or drop the reference
     * themselves.
     */
    public Image getImage(int nImgBank, int nImgIndex) {
        return GameView.banks[nImgBank].decodeImage(nImgIndex, 19);
    }
    
    /**
     * Sets phase 2 before running the global script so runSelectMenu does not call this again; a
     * result of 1 empties the bag and drops the loaded images before returning.
     */
    public int initGameStart() {
        GameView.phase = 2;
        int result = this.runGlobalScript();
        if (result == 1) {
            this.bagItems.removeAllElements();
            GameView.bagIcon = null;
            GameView.coinIcon = null;
            GameView.boxImage = null;
            GameView.iconSheet = null;
            GameView.iconImage = null;
            GameView.bgImage = null;
            GameView.animImage = null;
            System.gc();
        }
        return result;
    }
    
    /**
     * Draws whichever of background (at y 24), panel and footer are loaded; the coin tile, the mp
     * value from gameVars[201] in red and labels[9] appear only once coinIcon is loaded.
     */
    public void drawHud() {
        if (GameView.bgImage != null)
            this.backGraphics.drawImage(
                    GameView.bgImage,
                    0,
                    24,
                    Graphics.TOP | Graphics.LEFT);
        if (GameView.panelImage != null)
            this.backGraphics.drawImage(
                    GameView.panelImage,
                    0,
                    0,
                    Graphics.TOP | Graphics.LEFT);
        if (GameView.footerImage != null)
            this.backGraphics.drawImage(
                    GameView.footerImage,
                    0,
                    GameView.screenHeight - 44,
                    Graphics.TOP | Graphics.LEFT);
        if (GameView.coinIcon != null) {
            this.drawClippedImage(
                    GameView.coinIcon,
                    110,
                    4,
                    12,
                    12,
                    0, 0);
            this.drawColoredText(
                    Integer.toString(GameView.gameVars[GameView.mpIndex]),
                    124,
                    5,
                    0xff0000,
                    0xffffff);
            this.backGraphics.setColor(0xff, 0xff, 0xff);
            this.backGraphics.drawString(GameView.labels[9], 8, 4,
                    Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * Images load only when this is entered with phase 1. An nEvent of 5 carries over between
     * passes, while any other value is cleared. 5 runs sceneScript.restart() and its result is
     * checked, and 7 or 1 ends the loop.
     */
    public void runSelectMenu() {
        this.resetKeys();
        if (GameView.phase != 1)
            return;
        // Five interface images from bank 1, released again at the end of this method.
        GameView.iconImage = this.getImage(1, 1);
        GameView.iconSheet = this.getImage(1, 8);
        GameView.coinIcon = this.getImage(1, 9);
        GameView.boxImage = this.getImage(1, 16);
        GameView.bagIcon = this.getImage(1, 10);
        int nEvent = 0;
        this.resetKeys();
        // Column of iconSheet for each of the four slots; row 1 of a column is its highlighted
        // form, drawn over row 0 for the selected slot.
        int menuIcons[] = new int[] {0, 1, 2, 4};
        int menuTimer = 0;
        int menuDir = 0;
        boolean done = false;
        while (!done) {
            // phase is 1 on entry and again after the pause menu reloads a game, so the global
            // script starts then; initGameStart moves it to 2 otherwise.
            if (GameView.phase == 1) {
                nEvent = this.initGameStart();
                if (nEvent == 1)
                    return;
            }
            if (nEvent != 5)
                nEvent = 0;
            this.drawHud();
            if (GameView.gameVars[6] == 1) {
                this.backGraphics.drawImage(
                        GameView.bagIcon,
                        60,
                        0,
                        Graphics.TOP | Graphics.LEFT);
                this.backGraphics.setColor(0xff, 0xff, 0xff);
                this.backGraphics.drawString(
                        Integer.toString(GameView.gameVars[7]),
                        60 + 16, 0,
                        Graphics.TOP | Graphics.LEFT);
            }
            // Slots sit 36 pixels apart from x 20, at 20, 56, 92 and 128, 24 pixels above the
            // bottom of the screen.
            for (int i = 0; i < 4; i++) {
                this.drawClippedImage(
                        GameView.iconSheet,
                        20 + i * 36,
                        screenHeight - 24,
                        20, 20, menuIcons[i],
                        0);
                if (i == menuDir) {
                    this.drawClippedImage(
                            GameView.iconSheet,
                            20 + i * 36,
                            screenHeight - 24,
                            20, 20, menuIcons[i],
                            1);
                }
            }
            this.frameWait(frameDelay);
            // When gameVars[6] is 1, globalScript entry 1 runs every fifth frame.
            if (GameView.gameVars[6] == 1) {
                menuTimer++;
                if (menuTimer >= 5) {
                    menuTimer = 0;
                    nEvent = this.runTimedEvent();
                    if (nEvent != 0)
                        this.resetKeys();
                }
            }
            if (GameView.softLeft) {
                GameView.softLeft = false;
                // Only a result of 1 ends the loop; 2 leaves phase at 1, so the next pass starts
                // the global script afresh for the reloaded game.
                if (this.runMainMenu() == 1) {
                    done = true;
                }
            } else if (GameView.keyLeft) {
                GameView.keyLeft = false;
                menuDir--;
                if (menuDir < 0)
                    menuDir = 3;
            } else if (GameView.keyRight) {
                GameView.keyRight = false;
                menuDir++;
                if (menuDir >= 4)
                    menuDir = 0;
            } else if (GameView.keyFire) {
                GameView.keyFire = false;
                // Slot 0 runs scene entry 2, slot 1 scene entry 1, slot 2 the item catalogs and
                // slot 3 the stats screen.
                switch (menuDir) {
                    case 0:
                        nEvent = GameView.sceneScript.execute(2);
                        break;
                    case 1:
                        nEvent = GameView.sceneScript.execute(1);
                        break;
                    case 2:
                        nEvent = this.runEquipmentItems();
                        break;
                    case 3:
                        nEvent = this.showStats();
                        break;
                }
            }
            // 5 re-runs the scene, and the result of that restart is then checked for 7 or 1.
            if (nEvent == 5)
                nEvent = GameView.sceneScript.restart();
            if (nEvent == 7) {
                done = true;
            } else if (nEvent == 1) {
                done = true;
            }
        }
        // Frees the bag list and the images loaded above, plus any background or animation image
        // shown during play.
        this.bagItems.removeAllElements();
        GameView.bagIcon = null;
        GameView.coinIcon = null;
        GameView.iconSheet = null;
        GameView.iconImage = null;
        GameView.boxImage = null;
        GameView.bgImage = null;
        GameView.animImage = null;
        System.gc();
    }
    
    /**
     * Fills with a light tan, then draws two dark orange borders 2 pixels apart; decrementing
     * width and height puts the outer lines on the last pixel. Example: width 176 puts the outer
     * right edge at x 175 and the inner at 173.
     */
    public void drawFrame(int x, int y,
            int width, int height) {
        this.backGraphics.setColor(0xff, 0xcc, 0x88);
        this.backGraphics.fillRect(x, y, width, height);
        this.backGraphics.setColor(0xc6, 0x5a, 0x00);
        width--;
        height--;
    
        this.backGraphics.drawLine(x, y, x + width, y);
        this.backGraphics.drawLine(x + 2, y + 2, x + width - 2, y + 2);
        this.backGraphics.drawLine(x, y + height, x + width, y + height);
        this.backGraphics.drawLine(x + 2, y + height - 2, x + width - 2, y + height - 2);
        this.backGraphics.drawLine(x, y, x, y + height);
        this.backGraphics.drawLine(x + 2, y + 2, x + 2, y + height - 2);
        this.backGraphics.drawLine(x + width, y, x + width, y + height);
        this.backGraphics.drawLine(x + width - 2, y + 2, x + width - 2, y
                + height - 2);
    }
    
    /**
     * Sets phase 1 first so runSelectMenu restarts the global script either way; returns true only
     * when a save was loaded, otherwise starts a new game and returns false.
     */
    public boolean startGameFlow() {
        GameView.phase = 1;
        boolean success = this.loadGame();
        if (!success) {
            this.newGame(1);
            return false;
        }
        return success;
    }
    
    /**
     * Reached only after loadAssets' loop ends; hands control to game.exitGame.
     */
    public void runApp() {
        game.exitGame();
    }
    
    public void loadAssets() {
        // Bank 0 loads first since both the 19-byte header copy and the boot script read its data.
        GameView.banks[0].loadAll();
        // 保存头部的字节
        System.arraycopy(GameView.banks[0].resourceData, 0, GameView.header, 0, 19);
    
        // Boot script label 0 runs before the event and main scripts are loaded.
        this.runBootScript(0);
        // Paint and key events are forwarded to eventScript, so its code is loaded here, before the
        // loop below starts driving repaints.
        byte[] data = GameView.banks[1].readImageData(7, 0);
        GameView.eventScript.reset();
        GameView.eventScript.loadCode(data, 0, data.length);
        data = GameView.banks[1].readImageData(0, 0);
        GameView.mainScript.reset();
        GameView.mainScript.loadCode(data, 0, data.length);
    
        // These five images stay loaded for the whole session; drawHud checks them for null, but
        // other screens draw them directly, so they must stay loaded.
        GameView.titleImage = GameView.banks[1].loadImage(14);
        GameView.itemSlotImage = GameView.banks[1].loadImage(15);
        GameView.spriteSheet = GameView.banks[1].loadImage(13);
        GameView.panelImage = GameView.banks[1].loadImage(11);
        GameView.footerImage = GameView.banks[1].loadImage(12);
        int result = 0;
        // Runs mainScript entry 0 about every 50 ms plus repaint time until it returns non-zero.
        // When this method returns, run() calls runApp, which exits the game, so all play happens
        // inside this loop.
        while (result == 0) {
            result = GameView.mainScript.execute(0);
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException interruptedexception) {
                ;
            }
        }
    }
    
    /**
     * nScene is not read. Sets the key decryptData and encryptData use, keeping the low 8 bits of
     * gameVars[100]; for example 300 becomes 44.
     */
    public void updateXorKey(int nScene) {
        GameView.xorKey = (byte) GameView.gameVars[100];
    }
    
    /**
     * offsets and sizes store each entry as two bytes at 2n and 2n + 1; this uses entry 1 of bank
     * 0. loadScene picks its entry by currentScene, also copied into gameVars[9], and
     * runGlobalScript uses entry 0 of bank 3.
     */
    public int runBootScript(int label) {
        int offset = BJGame.toUnsignedShort(GameView.banks[0].offsets[2],
                GameView.banks[0].offsets[3]);
        int size = BJGame.toUnsignedShort(GameView.banks[0].sizes[2],
                GameView.banks[0].sizes[3]);
        return GameView.sceneScript.loadAndExecute(GameView.banks[0].resourceData, offset, size,
                label);
    
    }
    
    /**
     * Marks a wait with -1 and polls every 2 ms until another call changes waitState;
     * interruptions are ignored.
     */
    public void waitForFrame() {
        this.waitState = -1;
        while (this.waitState == -1) {
            try {
                Thread.sleep(2L);
            } catch (Exception exception) {
                ;
            }
        }
    }
    
    /**
     * While paused, polls every 100 ms; then sleeps mills once. An interrupt ends a sleep early
     * but raises nothing.
     */
    public void waitWhileRunning(long mills) {
        while (!this.running) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException _ex) {
                ;
            }
        }
        try {
            Thread.sleep(mills);
        } catch (InterruptedException _ex) {
            ;
        }
    }
    
    /**
     * Shows one cell of a sheet laid out in imgW x imgH cells: clips to the cell at destX, destY
     * and offsets the whole image so cell (rectX, rectY) lands there. Example: coinIcon tile 1 at
     * (110, 4) draws the image at x 98, showing pixels 12..23. The clip is then reset to the full
     * screen for later drawing.
     */
    public void drawClippedImage(Image buffer, int destX, int destY, int imgW, int imgH,
            int rectX, int rectY) {
        this.backGraphics.setClip(destX, destY, imgW, imgH);
        this.backGraphics.drawImage(
                buffer,
                destX - imgW * rectX,
                destY - imgH * rectY,
                Graphics.TOP | Graphics.LEFT);
        this.backGraphics.setClip(0, 0, GameView.screenWidth,
                GameView.screenHeight);
    }
    
    // 解密读取Image文件
    public Image loadPictureImage(int sceneIndex) {
        // 读取"/f"+编号
        StringBuffer key = new StringBuffer("/f");
        // Resources are named /f followed by the decimal index, so index 12 reads /f12; the XOR
        // uses the key set by updateXorKey.
        key.append(sceneIndex);
        byte[] buffer = this.loadResource(key.toString());
        // 异或解密，并在前面补上头部字节
        byte[] buffer2 = this.encryptData(buffer, 19);
        buffer = null;
        key = null;
        Image image = null;
        try {
            // Any exception from createImage leaves image null, so the caller gets null when the
            // bytes do not form an image.
            image = Image.createImage(buffer2, 0, buffer2.length);
        } catch (Exception exception) {
            ;
        }
        buffer2 = null;
        System.gc();
        return image;
    }
    
    // 以小端序写入两个字节
    public void writeShort(byte[] buffer, int offset, int value) {
        // Example: 300 stores 0x2C then 0x01, and -1 stores 0xFF then 0xFF; bits above the low 16
        // are dropped.
        buffer[offset] = (byte) (value & 0xff);
        buffer[offset + 1] = (byte) (value >> 8 & 0xff);
    }
    
    /**
     * Record layout: byte 0 is currentScene, then one byte per bag item, then the 256 gameVars as
     * little-endian 16-bit pairs. Example: with 3 bag items the record is 1 + 3 + 512 = 516 bytes
     * and the vars start at offset 4. Item ids are cut to 8 bits and each var to its low 16 bits.
     */
    public boolean saveGame() {
        // 长度为 1 + 背包物品数 + 256*2
        byte[] buffer = new byte[1 + bagItems.size() + 256 * 2];
        int bufptr = 0;
        buffer[bufptr++] = GameView.currentScene;
        for (int i = 0; i < this.bagItems.size(); i++) {
            // bufptr is already 1 after the scene byte, so item i goes at offset 1 + i.
            buffer[bufptr + i] = (byte) ((Integer) this.bagItems
                    .elementAt(i)).intValue();
        }
        // 静态gameVars写入buffer中
        for (int i = 0; i < 256; i++) {
    
            // Vars start right after the last item byte, two bytes each.
            this.writeShort(
                    buffer,
                    (1 + bagItems.size())
                            + (i * 2),
                    GameView.gameVars[i]);
        }
        boolean flag = true;
        try {
            // 打开名字为game的Record,若无则创建并打开
            RecordStore store = RecordStore.openRecordStore(
                    "game", true);
            try {
                // 覆盖一个存储记录
                store.setRecord(1, buffer, 0, buffer.length);
            } catch (InvalidRecordIDException e) {
                // A store without record 1 makes setRecord throw InvalidRecordIDException, so
                // addRecord creates it; in a fresh store the first record ID is 1, the one
                // loadGame reads.
                try {
                    // 添加一个新的存储记录
                    store.addRecord(buffer, 0, buffer.length);
                } catch (Exception exception) {
                    flag = false;
                }
            } catch (Exception exception) {
                // Any other failure of setRecord marks the save as failed, but the store is still
                // closed below.
                flag = false;
            }
            store.closeRecordStore();
        } catch (Exception exception1) {
            flag = false;
            System.out.println("save db error");
        }
        return flag;
    }
    
    /**
     * Reverses saveGame's layout, inferring the bag size from the record length: 516 bytes gives
     * 516 - 512 - 1 = 3 items, and the vars start at 516 - 512 = 4. Items are appended without
     * clearing bagItems, so a caller that reloads must empty the bag first, as runMainMenu does.
     * Returns false when the store has no record 1, which sends startGameFlow on to newGame.
     */
    public boolean loadGame() {
        // 读取的byte缓冲
        byte[] buffer;
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(
                    "game", true);
            buffer = store.getRecord(1);
            store.closeRecordStore();
            store = null;
        } catch (Exception exception1) {
            try {
                // store is null if opening failed, and the exception that close then raises is
                // caught here as well.
                store.closeRecordStore();
            } catch (Exception exception) {
            }
            return false;
        }
        int bufptr = 0;
        GameView.currentScene = buffer[bufptr++];
        int nBagItem = buffer.length - 512 - 1;
        for (int i = 0; i < nBagItem; i++) {
            byte nItem = buffer[bufptr + i];
            // Masking makes ids 128..255 come back positive, matching what saveGame cut to a byte.
            this.bagItems.addElement(new Integer(nItem & 0xff));
        }
        int varsStart = buffer.length - 256 * 2;
        for (int i = 0; i < 256; i++) {
    
            // Casting to short maps 32768..65535 to negatives, so 65535 becomes -1.
            GameView.gameVars[i] = (short) BJGame.toUnsignedShort(
                    buffer[varsStart + (2 * i)], buffer[varsStart + (i * 2 + 1)]);
        }
        buffer = null;
        GameView.sceneScript.restart();
        return true;
    }
    
    /**
     * The argument is not read. Ramps the fade alpha down by 4 per frame through 15, 11, 7, 3 and
     * a clamped 0, five frames of frameWait(1), with fadeActive set only meanwhile.
     */
    public void fadeOut(int unused) {
        int j = 15;
        this.fadeActive = 1;
        boolean flag = false;
        while (!flag) {
            if (j <= 0) {
                flag = true;
                j = 0;
            }
            this.fillLineBuffer(this.fadeLevel, j);
            this.frameWait(1);
            j -= 4;
        }
        this.fadeActive = 0;
    }
    
    /**
     * The argument is not read. Ramps the fade alpha up through 0, 4, 8, 12 and a clamped 15, five
     * frames of frameWait(1).
     */
    public void fadeIn(int unused) {
        int j = 0;
        this.fadeActive = 1;
        boolean b = false;
        while (!b) {
            if (j >= 15) {
                b = true;
                j = 15;
            }
            this.fillLineBuffer(this.fadeLevel, j);
            this.frameWait(1);
            j += 4;
        }
        this.fadeActive = 0;
    }
    
    // 用异或密钥就地解密，前 offset 字节填入头部字节
    public void decryptData(byte[] buffer, int offset) {
        // XOR is its own inverse, so applying this twice to the same bytes restores them; with
        // offset 0, as initBanks passes, every byte is changed in place and the header is not
        // copied.
        if (offset > 0)
            System.arraycopy(GameView.header, 0, buffer, 0, offset);
        for (int i = offset; i < buffer.length; i++) {
            buffer[i] ^= GameView.xorKey;
        }
    }
    
    // 复制并异或，前 offset 字节填入头部字节
    public byte[] encryptData(byte[] buffer, int offset) {
        // The result is offset bytes longer: 1000 input bytes with offset 19 give 1019, header at
        // 0..18 and XORed data from 19. It applies the same XOR as decryptData but into a new
        // array.
        byte[] local_buf = new byte[buffer.length + offset];
        if (offset > 0) {
            System.arraycopy(GameView.header, 0, local_buf, 0, offset);
        }
        byte xorKey = GameView.xorKey;
        for (int i = 0; i < buffer.length; i++)
            local_buf[i + offset] = (byte) (buffer[i] ^ xorKey);
        return local_buf;
    }
    
    // 按运算符（>、<、=、!）比较变量，满足时返回0
    public short compareVar(int index, byte op, short value) {
        // -2 is returned for a false comparison and for any other op. Example: gameVars[5] = 3
        // with op 62 and value 2 returns 0.
        short result = -2;
        if (op == 62) {
            if (GameView.gameVars[index] > value)
                result = 0;
        } else if (op == 60) {
            if (GameView.gameVars[index] < value)
                result = 0;
        } else if (op == 61) {
            if (GameView.gameVars[index] == value)
                result = 0;
        } else if (op == 33) {
            if (GameView.gameVars[index] != value)
                result = 0;
        }
        return result;
    }
    
    /**
     * Label for the confirm soft key, drawn in the bottom-left corner under LAYOUT_LEFT and the
     * bottom-right under LAYOUT_RIGHT; drawRightText mirrors it for the back key.
     */
    public void drawLeftText(String text, int color) {
        this.backGraphics.setColor(color);
        if (GameView.softkeyLayout == GameView.LAYOUT_LEFT)
            this.backGraphics.drawString(text, 0,
                    GameView.screenHeight - 1,
                    Graphics.BOTTOM | Graphics.LEFT);
        else if (GameView.softkeyLayout == GameView.LAYOUT_RIGHT)
            this.backGraphics.drawString(
                    text,
                    GameView.screenWidth - 1,
                    GameView.screenHeight - 1,
                    Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    public void drawRightText(String text, int color) {
        this.backGraphics.setColor(color);
        if (GameView.softkeyLayout == GameView.LAYOUT_LEFT)
            this.backGraphics.drawString(text, GameView.screenWidth - 1,
                    GameView.screenHeight - 1,
                    Graphics.BOTTOM | Graphics.RIGHT);
        else if (GameView.softkeyLayout == GameView.LAYOUT_RIGHT)
            this.backGraphics.drawString(
                    text,
                    0,
                    GameView.screenHeight - 1,
                    Graphics.BOTTOM | Graphics.LEFT);
    }
    
    /**
     * Consumes the flags it reports; under LAYOUT_RIGHT the right soft key confirms instead of the
     * left, and fire confirms in both layouts.
     */
    public boolean isConfirmPressed() {
        if (GameView.softkeyLayout == GameView.LAYOUT_LEFT) {
            if (GameView.softLeft || GameView.keyFire) {
                GameView.keyFire = false;
                GameView.softLeft = false;
                return true;
            }
        } else if (GameView.softkeyLayout == GameView.LAYOUT_RIGHT) {
            if (GameView.softRight || GameView.keyFire) {
                GameView.keyFire = false;
                GameView.softRight = false;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Back is whichever soft key isConfirmPressed does not use; its flag is cleared when this
     * returns true.
     */
    public boolean isBackPressed() {
        if (GameView.softkeyLayout == GameView.LAYOUT_LEFT) {
            if (GameView.softRight) {
                GameView.softRight = false;
                return true;
            }
        } else if (GameView.softkeyLayout == GameView.LAYOUT_RIGHT) {
            if (GameView.softLeft) {
                GameView.softLeft = false;
                return true;
            }
        }
        return false;
    }
    
    /**
     * alpha is not read; the footer is drawn 44 pixels above the bottom.
     */
    public void drawFooter(int alpha) {
        this.backGraphics.drawImage(GameView.footerImage,
                0, GameView.screenHeight - 44,
                Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Draws the background at y 24, then unless alpha is -1 blends the current lineBuffer over its
     * 140 rows, 24..163; callers fill lineBuffer first. Every value other than -1 behaves the
     * same.
     */
    public void drawBackground(int alpha) {
        this.backGraphics.drawImage(GameView.bgImage, 0, 24,
                Graphics.TOP | Graphics.LEFT);
        if (alpha == -1)
            return;
        this.directGraphics = DirectUtils
                .getDirectGraphics(this.backGraphics);
        for (int h = 0; h < 140; h++)
            this.directGraphics.drawPixels(
                    this.lineBuffer,
                    true,
                    0,
                    GameView.screenWidth,
                    0,
                    24 + h,
                    GameView.screenWidth,
                    1, 0, 4444);
    }
    
    /**
     * Shows entry index of menu type's values as up to three 10-character lines in the footer, 14
     * pixels apart. pos collects line starts: 25 characters give pos 10 and 20 with breaks 2,
     * drawing [0,10), [10,20) and [20,25). With more than two breaks only the first line is drawn.
     */
    public void drawMenuLine(int type, int index) {
        String string = (String) this.textMenus[type].values.elementAt(index);
        int count = string.toCharArray().length;
        if (count == 0)
            return;
        int pos[] = new int[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0
        };
        int lineLength = 10;
        int breaks = 0;
        for (int i = 0; i < count; i++) {
            if (i >= lineLength * (breaks + 1)) {
                pos[breaks++] = i;
            }
        }
        int y = GameView.screenHeight - 44 + 4;
        this.backGraphics.setColor(0xff, 0xff, 0xff);
        if (breaks == 0) {
            this.backGraphics.drawSubstring(string, 0, count, 4, y,
                    Graphics.TOP | Graphics.LEFT);
        } else
            this.backGraphics.drawSubstring(string, 0, pos[0], 4, y, Graphics.TOP
                    | Graphics.LEFT);
        if (breaks == 1) {
            y += 14;
            this.backGraphics.drawSubstring(string, pos[0], count - pos[0], 4,
                    y, Graphics.TOP | Graphics.LEFT);
        } else if (breaks == 2) {
            if (pos[0] > 0 && pos[0] < count) {
                y += 14;
                this.backGraphics.drawSubstring(string, pos[0], pos[1] - pos[0], 4,
                        y, Graphics.TOP | Graphics.LEFT);
            }
            if (pos[1] > 0 && pos[1] < count) {
                y += 14;
                this.backGraphics.drawSubstring(string, pos[1], count - pos[1], 4,
                        y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * Same footer layout and line rules as drawMenuLine, applied to the description text of item
     * nItem.
     */
    public void drawItemDescription(int nItem) {
        String s = this.itemNames[nItem][1];
        int count = s.toCharArray().length;
        if (count == 0)
            return;
        int pos[] = new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        int lineLength = 10;
        int breaks = 0;
        for (int i = 0; i < count; i++) {
            if (i >= lineLength * (breaks + 1)) {
                pos[breaks++] = i;
            }
        }
        int y = GameView.screenHeight - 44 + 4;
        this.backGraphics.setColor(0xff, 0xff, 0xff);
        if (breaks == 0) {
            this.backGraphics.drawSubstring(s, 0, count, 4, y,
                    Graphics.TOP | Graphics.LEFT);
        } else
            this.backGraphics.drawSubstring(s, 0, pos[0], 4, y, Graphics.TOP
                    | Graphics.LEFT);
        if (breaks == 1) {
            y += 14;
            this.backGraphics.drawSubstring(s, pos[0], count - pos[0], 4,
                    y, Graphics.TOP | Graphics.LEFT);
        } else if (breaks == 2) {
            if (pos[0] > 0 && pos[0] < count) {
                y += 14;
                this.backGraphics.drawSubstring(s, pos[0], pos[1] - pos[0], 4,
                        y, Graphics.TOP | Graphics.LEFT);
            }
            if (pos[1] > 0 && pos[1] < count) {
                y += 14;
                this.backGraphics.drawSubstring(s, pos[1], count - pos[1], 4,
                        y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
    
    /**
     * mode 0 swaps in a bank-2 background and redraws the HUD. 1 slides animImage in from the
     * right at screenWidth + 1 - coordX, which is x 177, 157 and 137 at width 176, over three
     * frames. Other values draw nothing. The old image is dropped before loading so two are never
     * held at once.
     */
    public void showPicture(int nImgIndex, int unused, int y, int mode) {
        // Mode 2 and any value other than 0 or 1 draw nothing.
        if (mode != 2) {
            if (mode == 0) {
                if (GameView.bgImage != null) {
                    GameView.bgImage = null;
                    System.gc();
                }
                // Background images come from bank 2, and the HUD is redrawn over the new image at
                // once.
                GameView.bgImage = this.getImage(2, nImgIndex);
                this.drawHud();
            } else if (mode == 1) {
                if (GameView.animImage != null) {
                    GameView.animImage = null;
                    System.gc();
                }
                // The sliding image comes from the XOR-encoded /f resources instead of a bank, so
                // xorKey must be set first.
                GameView.animImage = this.loadPictureImage(nImgIndex);
                int coordX = 0;
                boolean b = false;
                while (!b) {
                    // Each frame redraws background, panel and footer before the sliding image, so
                    // the previous position is covered.
                    this.backGraphics.drawImage(
                            GameView.bgImage,
                            0,
                            24,
                            Graphics.TOP | Graphics.LEFT);
                    this.backGraphics.drawImage(
                            GameView.panelImage,
                            0,
                            0,
                            Graphics.TOP | Graphics.LEFT);
                    this.backGraphics.drawImage(
                            GameView.footerImage,
                            0,
                            GameView.screenHeight - 32,
                            Graphics.TOP | Graphics.LEFT);
                    this.backGraphics.drawImage(
                            GameView.animImage,
                            GameView.screenWidth + 1 - coordX,
                            y + 2,
                            Graphics.TOP | Graphics.LEFT);
                    this.drawFooter(0x40);
                    this.frameWait(frameDelay);
                    coordX += 20;
                    // coordX values 0, 20 and 40 are drawn; 60 ends the slide and the image is
                    // dropped.
                    if (coordX >= 60)
                        b = true;
                }
                GameView.animImage = null;
                System.gc();
                return;
            }
        }
    }
    
    /**
     * labels and values stay parallel: run lists the labels and drawMenuLine shows the value of
     * the highlighted entry. A type outside 0..3 only prints an error.
     */
    public void addMenuItem(int type, String left, String right) {
        if (type >= 0 && type < 4) {
            this.textMenus[type].labels.addElement(left);
            this.textMenus[type].values.addElement(right);
        } else {
            System.out.println("error");
        }
    }
    
    public void clearMenu(int type) {
        if (type >= 0 && type < 4)
            this.textMenus[type].reset();
        else
            System.out.println("error");
    }
    
    /**
     * type doubles as the gameVars slot run writes the pick to, so menu 2's choice lands in
     * gameVars[2]; out of range returns 0 without showing anything.
     */
    public int showMenu(int type, String title) {
        if (type >= 0 && type < 4) {
            return this.textMenus[type].run(type, title);
        }
        System.out.println("error");
        return 0;
    }
    
    /**
     * op 0 takes one away, any other op adds one, with counts at gameVars[20 + nItem] and each id
     * held once in bagItems. Removing from a count of 1 leaves 0 and drops the id; removing an
     * absent item does nothing. Adding a new item appends it with count 1 and then sets
     * collectFlag back to 1. The message blocks until a key.
     */
    public void updateItem(int nItem, int op) {
        for (int i = 0; i < this.bagItems.size(); i++) {
            if (((Integer) this.bagItems.elementAt(i)).intValue() == nItem) {
                if (op == 0) {
                    GameView.gameVars[20 + nItem]--;
                    if (GameView.gameVars[20 + nItem] <= 0) {
                        GameView.gameVars[20 + nItem] = 0;
                        this.bagItems.removeElementAt(i);
                    }
                } else {
                    GameView.gameVars[20 + nItem]++;
                    // collectFlag is not reset on this path; a caller that sets it to 0 re-arms
                    // it, as the equip branch does.
                    if (GameView.collectFlag == 1) {
                        StringBuffer name = new StringBuffer("得到物品:");
                        name.append(this.itemNames[nItem][0]);
                        this.drawWrappedText(2, name.toString());
                        name = null;
                    }
                }
                return;
            }
        }
        if (op == 0)
            return;
        this.bagItems.addElement(new Integer(nItem));
        GameView.gameVars[20 + nItem] = 1;
        if (GameView.collectFlag == 1) {
            StringBuffer name = new StringBuffer("得到物品:");
            name.append(this.itemNames[nItem][0]);
            this.drawWrappedText(2, name.toString());
            name = null;
        }
        GameView.collectFlag = 1;
    }
    
    /**
     * Row nItem of itemNames: [0] is the name shown in lists and messages, [1] the description
     * drawn by drawItemDescription.
     */
    public void setItemName(int nItem, String name, String desc) {
        this.itemNames[nItem][0] = name;
        this.itemNames[nItem][1] = desc;
    }
    
    /**
     * Loads banks 2, 1 and 3 only while phase is -1, then decodes bank 3's scripts in place with
     * the current key. The XOR undoes itself if repeated, so it must be applied once to freshly
     * loaded data.
     */
    public void initBanks() {
        if (GameView.phase != -1)
            return;
        GameView.banks[2].loadAll();
        GameView.banks[1].loadAll();
        GameView.banks[3].loadAll();
        this.decryptData(GameView.banks[3].resourceData, 0);
        this.resetKeys();
    }
    
    /**
     * Battle HUD: background without overlay, panel and footer, enemy hp beside coin tile 1 at the
     * left, player hp beside the same tile at the right, and three action icons from iconSheet
     * columns 3, 2 and 1 at x 48, 80 and 112. -1 highlights none.
     */
    public void drawStatus(int selected) {
        this.drawBackground(-1);
        this.backGraphics.drawImage(
                GameView.panelImage,
                0,
                0,
                Graphics.TOP | Graphics.LEFT);
        this.backGraphics.drawImage(
                GameView.footerImage,
                0,
                GameView.screenHeight - 44,
                Graphics.TOP | Graphics.LEFT);
        this.backGraphics.setColor(0xffffff);
        // 绘制敌方生命值
        this.drawClippedImage(
                GameView.coinIcon,
                32,
                4,
                12, 12, 1, 0);
        this.backGraphics.drawString(
                Integer.toString(GameView.enemyHp),
                50,
                5,
                Graphics.TOP | Graphics.LEFT);
        this.drawClippedImage(
                GameView.coinIcon,
                110,
                4,
                12, 12, 1, 0);
        this.backGraphics.drawString(
                Integer.toString(GameView.gameVars[GameView.hpIndex]),
                124,
                5,
                Graphics.TOP | Graphics.LEFT);
        int[] battleIcons = new int[] {3, 2, 1};
        for (int i = 0; i < 3; i++) {
            int aX = 48 + i * 32;
            this.drawClippedImage(
                    GameView.iconSheet,
                    aX,
                    screenHeight - 24,
                    20, 20, battleIcons[i],
                    0);
    
            if (i == selected) {
                this.drawClippedImage(
                        GameView.iconSheet,
                        aX,
                        screenHeight - 24,
                        20, 20, battleIcons[i],
                        1);
            }
        }
    }
    
    /**
     * selected wraps within 0..2. Index 1 opens useBattleItem and stays here unless an item was
     * used; 0 and 2 return at once.
     */
    public int runBattleMenu() {
        int selected = 0;
        boolean done = false;
        while (!done) {
            this.drawStatus(selected);
            this.backGraphics
                    .drawImage(
                            GameView.enemyImage,
                            0,
                            20,
                            Graphics.TOP | Graphics.LEFT);
            this.backGraphics
                    .drawImage(
                            GameView.playerImage,
                            GameView.screenWidth - 48,
                            GameView.screenHeight - 44 - 48,
                            Graphics.TOP | Graphics.LEFT);
            this.frameWait(frameDelay);
            if (GameView.keyLeft) {
                GameView.keyLeft = false;
                selected--;
                if (selected < 0) {
                    selected = 2;
                }
            } else if (GameView.keyRight) {
                GameView.keyRight = false;
                selected++;
                if (selected >= 3) {
                    selected = 0;
                }
            } else if (GameView.softLeft || GameView.keyFire) {
                GameView.softLeft = GameView.keyFire = false;
                if (selected == 1) {
                    // useBattleItem returns 1 after using an item, which ends this menu with
                    // selected 1.
                    done = this.useBattleItem() != 0;
                } else {
                    done = true;
                }
            }
        }
        return selected;
    }
    
    /**
     * choice is the index chosen in runBattleMenu: 0 attacks and 2 tries to escape. Index 1 only
     * returns here after an item was used, so result stays 0. Unless the enemy was beaten (8) or
     * the escape worked (6), the enemy strikes back, so an item or a failed escape costs the turn.
     */
    public int runEncounter(int choice) {
        int result = 0;
        switch (choice) {
            case 0:
                result = runPlayerAttack();
                break;
            case 2:
                result = this.tryEscape();
                break;
        }
        if (result != 8 && result != 6) {
            return this.runEnemyAttack();
        } else {
            return result;
        }
    }
    
    /**
     * The effect image flies up-left 16 and 10 pixels per frame from (112, 128); it is drawn at
     * offsetX 0 to 112, eight frames, until offsetX reaches 128 and passes screenWidth - 60, 116.
     */
    public int runPlayerAttack() {
        int nResult = 0;
        Image fxImg = this.getImage(2, 9);
        int stepX = 16;
        int stepY = 10;
        int offsetY = 0;
        int offsetX = 0;
        boolean done = false;
        while (!done) {
            this.drawStatus(-1);
            this.backGraphics
                    .drawImage(
                            GameView.enemyImage,
                            0,
                            20,
                            Graphics.TOP | Graphics.LEFT);
            this.backGraphics.drawImage(
                    GameView.playerImage,
                    GameView.screenWidth - 48,
                    GameView.screenHeight - 44 - 48,
                    Graphics.TOP | Graphics.LEFT);
            this.backGraphics.drawImage(
                    fxImg,
                    GameView.screenWidth - 64 - offsetX,
                    GameView.screenHeight - 80 - offsetY,
                    Graphics.TOP | Graphics.LEFT);
            this.frameWait(frameDelay);
            offsetY += stepY;
            offsetX += stepX;
            if (offsetX > GameView.screenWidth - 60)
                done = true;
        }
        // Attack is 30 plus the equipped weapon's itemStats[..][1]; damage is that minus enemy
        // defence, at least 1. Example: weapon bonus 10 and defence 25 give 15.
        int playerAtk = 30;
        int playerDef = 20;
        int weapon = GameView.gameVars[GameView.weaponIndex];
        int armor = GameView.gameVars[GameView.armorIndex];
        int weaponBonus = 0;
        int armorBonus = 0;
        if (weapon > 0)
            weaponBonus = this.itemStats[weapon][1];
        if (armor > 0)
            armorBonus = this.itemStats[armor][2];
        playerAtk += weaponBonus;
        playerDef += armorBonus;
        int damage = playerAtk - GameView.enemyStats[currentEnemy][1];
        if (damage <= 0)
            damage = 1;
        StringBuffer dmgText = new StringBuffer("-");
        dmgText.append(damage);
        int textStep = 2;
        int bounceStep = 8;
        int textOffsetY = 20;
        int viewBounce = 0;
        done = false;
        // Hit reaction: the enemy jolts left 8 pixels per frame, drawn at 0, -8, -16 and -24,
        // while the damage text rises 2 pixels a frame from y 20 and is drawn only down to 16,
        // three frames.
        while (!done) {
            drawStatus(-1);
            backGraphics.drawImage(GameView.enemyImage, viewBounce, 20, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawImage(GameView.playerImage, screenWidth - 48, screenHeight - 44 - 48, Graphics.TOP | Graphics.LEFT);
            if (textOffsetY >= 16)
                drawColoredText(dmgText.toString(), 12, textOffsetY, 0xff0000, 0xffffff);
            frameWait(frameDelay);
            viewBounce -= bounceStep;
            if (viewBounce < -24)
                done = true;
            textOffsetY -= textStep;
        }
        // Enemy hp is lowered after the animation and clamped at 0.
        enemyHp -= damage;
        if (enemyHp <= 0) {
            enemyHp = 0;
        }
        int backOffset = 8;
        int viewPos = -24;
        done = false;
        // Recovery slides the enemy back from -24 to 0 in four frames.
        while (!done) {
            drawStatus(-1);
            backGraphics.drawImage(GameView.enemyImage, viewPos, 20, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawImage(GameView.playerImage, screenWidth - 48, screenHeight - 44 - 48, Graphics.TOP | Graphics.LEFT);
            frameWait(frameDelay);
            viewPos += backOffset;
            if (viewPos > 0)
                done = true;
        }
        fxImg = null;
        if (GameView.enemyHp <= 0) {
            GameView.enemyHp = 0;
            nResult = 8;
        }
        return nResult;
    }
    
    /**
     * Lists the weapons catalog through item menu 0, writing the pick to gameVars[0]. On use it
     * takes one from the bag and adds the item's [1] to hp and [2] to mp, each capped at 100,
     * returning 1; back or a category change returns 0, so the battle menu stays open.
     */
    public int useBattleItem() {
        int nResult = 0;
        this.backGraphics.drawImage(
                GameView.panelImage,
                0,
                0,
                Graphics.TOP | Graphics.LEFT);
        this.drawClippedImage(
                GameView.boxImage,
                cellWidth + 2,
                2,
                28,
                14, 0, 0);
        this.drawClippedImage(
                GameView.coinIcon,
                110,
                4,
                12, 12, 1, 0);
        this.backGraphics.setColor(0xff, 0xff, 0xff);
        this.backGraphics.drawString(
                Integer.toString(GameView.gameVars[GameView.hpIndex]),
                124,
                5,
                Graphics.TOP | Graphics.LEFT);
        this.refreshItemLists();
        // 99 means use was pressed on a non-empty list.
        if (this.itemMenus[0].run(0, "", 0, this.weapons) == 99) {
            int nItem = GameView.gameVars[0];
            // 删除道具
            this.updateItem(nItem, 0);
            int nRestore = this.itemStats[nItem][1];
            int mrestore = this.itemStats[nItem][2];
            GameView.gameVars[GameView.hpIndex] += nRestore;
            GameView.gameVars[GameView.mpIndex] += mrestore;
            if (GameView.gameVars[GameView.hpIndex] >= 100)
                GameView.gameVars[GameView.hpIndex] = 100;
            if (GameView.gameVars[GameView.mpIndex] >= 100)
                GameView.gameVars[GameView.mpIndex] = 100;
    
            nResult = 1;
        }
        return nResult;
    }
    
    /**
     * Escapes when randomByte of the enemy's divisor is 0, one chance in divisor: 1 always escapes
     * and 3 about one time in three. A failure shows a message and waits for a key.
     */
    public int tryEscape() {
        int nResult = 0;
        if (GameView.randomByte(GameView.enemyStats[GameView.currentEnemy][3]) == 0)
            return 6;
        // 逃跑没有成功
        this.drawWrappedText(0, "逃跑没有成功！");
        return nResult;
    }
    
    /**
     * The effect image flies down-right from (0, 16) by 16 and 10 pixels per frame for eight
     * frames.
     */
    public int runEnemyAttack() {
        int nResult = 0;
        Image fxImg = this.getImage(2, 9);
        int stepX = 16;
        int stepY = 10;
        int offsetY = 16;
        int offsetX = 0;
        boolean done = false;
        while (!done) {
            this.drawStatus(-1);
            this.backGraphics.drawImage(
                    GameView.enemyImage,
                    0,
                    20,
                    Graphics.TOP | Graphics.LEFT);
            this.backGraphics.drawImage(
                    GameView.playerImage,
                    GameView.screenWidth - 48,
                    GameView.screenHeight - 44 - 48,
                    Graphics.TOP | Graphics.LEFT);
            this.backGraphics.drawImage(
                    fxImg,
                    offsetX,
                    offsetY,
                    Graphics.TOP | Graphics.LEFT);
            this.frameWait(frameDelay);
            offsetY += stepY;
            offsetX += stepX;
            if (offsetX > GameView.screenWidth - 60)
                done = true;
        }
        int playerAtk = 30;
        int playerDef = 20;
        int weapon = GameView.gameVars[GameView.weaponIndex];
        int armor = GameView.gameVars[GameView.armorIndex];
        int weaponBonus = 0;
        int armorBonus = 0;
        if (weapon > 0)
            weaponBonus = this.itemStats[weapon][1];
        if (armor > 0)
            armorBonus = this.itemStats[armor][2];
        playerAtk += weaponBonus;
        // Damage is enemy attack minus 20 plus the armour's itemStats[..][2], at least 1. Example:
        // attack 40 and armour 5 give 15.
        int damage = GameView.enemyStats[currentEnemy][0] - (playerDef + armorBonus);
        if (damage <= 0)
            damage = 1;
        StringBuffer dmgText = new StringBuffer("-");
        dmgText.append(damage);
        int textStep = 2;
        int bounceStep = 8;
        int textOffsetY = screenHeight - 32 - 48;
        int viewBounce = 0;
        done = false;
        // The player image jolts right 8 pixels per frame while the damage number rises from y 128
        // beside it.
        while (!done) {
            drawStatus(-1);
            backGraphics.drawImage(GameView.enemyImage, 0, 20, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawImage(GameView.playerImage, screenWidth - 48 - viewBounce, screenHeight - 44 - 48, Graphics.TOP | Graphics.LEFT);
            if (textOffsetY >= 16)
                drawColoredText(dmgText.toString(), screenWidth - 48 + 20, textOffsetY, 0xff0000, 0xffffff);
            frameWait(frameDelay);
            viewBounce -= bounceStep;
            if (viewBounce < -24)
                done = true;
            textOffsetY -= textStep;
        }
        int backOffset = 8;
        int viewPos = -24;
        done = false;
        while (!done) {
            drawStatus(-1);
            backGraphics.drawImage(GameView.enemyImage, 0, 20, Graphics.TOP | Graphics.LEFT);
            backGraphics.drawImage(GameView.playerImage, screenWidth - 48 - viewPos, screenHeight - 44 - 48, Graphics.TOP | Graphics.LEFT);
            frameWait(frameDelay);
            viewPos += backOffset;
            if (viewPos > 0)
                done = true;
        }
        fxImg = null;
        // Hp at 0 or below is clamped to 0 and reported as 7.
        GameView.gameVars[GameView.hpIndex] -= damage;
        if (GameView.gameVars[GameView.hpIndex] <= 0) {
            GameView.gameVars[GameView.hpIndex] = 0;
            nResult = 7;
        }
        return nResult;
    }
    
    /**
     * The result goes to gameVars[resultVar]: 6 means escaped, 7 means the player has 0 hp, and
     * 8 means the enemy was beaten. The loop below repeats until one of these occurs. enemyStats
     * rows hold attack, defence, a bank-2 image index, an escape divisor and starting hp, in that
     * order.
     */
    public void startFight(int resultVar, int nEnemy) {
        int returnPhase = 0;
        boolean done = false;
        GameView.currentEnemy = nEnemy;
        GameView.enemyImage = this.getImage(2,
                GameView.enemyStats[currentEnemy][2]);
        GameView.playerImage = this.getImage(2, 15);
        GameView.enemyHp = GameView.enemyStats[currentEnemy][4];
        this.fillLineBuffer(0xfff, 8);
        int offsetY = 0;
        done = false;
        // Entrance: over four frames the enemy slides from x -48 to 0 and the player from
        // screenWidth to screenWidth - 48, the spots the battle loops draw them at.
        while (!done) {
            // -1 makes drawBackground skip the overlay.
            this.drawBackground(-1);
            this.backGraphics.drawImage(
                    GameView.footerImage,
                    0,
                    GameView.screenHeight - 44,
                    Graphics.TOP | Graphics.LEFT);
            this.backGraphics
                    .drawImage(
                            GameView.enemyImage,
                            offsetY - 48,
                            20,
                            Graphics.TOP | Graphics.LEFT);
            this.backGraphics.drawImage(
                    GameView.playerImage,
                    GameView.screenWidth - offsetY,
                    GameView.screenHeight - 44 - 48,
                    Graphics.TOP | Graphics.LEFT);
            this.frameWait(frameDelay);
            offsetY += 16;
            if (offsetY > 48)
                done = true;
        }
        done = false;
        while (!done) {
            // Each round is one menu choice and its resolution; a result of 0 loops back to the
            // menu.
            switch (this.runEncounter(this.runBattleMenu())) {
                case 6: // 逃跑成功
                    returnPhase = 6;
                    done = true;
                    break;
                case 7: // 玩家体力耗尽
                    returnPhase = 7;
                    done = true;
                    break;
                case 8: // 敌人被击败
                    returnPhase = 8;
                    done = true;
                    break;
            }
        }
        GameView.gameVars[resultVar] = returnPhase;
        GameView.enemyImage = null;
        GameView.playerImage = null;
    }
    
    /*
     * 按类型刷新道具表：
     * 1、2、3、0 各入一个列表，4 同时加入类型2与类型3的列表
     */
    public void refreshItemLists() {
        this.weapons.removeAllElements();
        this.armors.removeAllElements();
        this.consumables.removeAllElements();
        this.materials.removeAllElements();
        for (int i = 0; i < 4; i++) {
            // Every item menu's cursor returns to the top, since its list may have shrunk since
            // the last run.
            this.itemMenus[i].reset();
        }
        for (int j = 0; j < this.bagItems.size(); j++) {
            int nItem = ((Integer) this.bagItems.elementAt(j)).intValue();
            // Types outside 0..4 put the id in no list, so it never appears in a catalog.
            int nType = this.itemStats[nItem][0];
            if (nType == 1)
                this.weapons.addElement(new Integer(nItem));
            else if (nType == 2)
                this.armors.addElement(new Integer(nItem));
            else if (nType == 3)
                this.consumables.addElement(new Integer(nItem));
            else if (nType == 0)
                this.materials.addElement(new Integer(nItem));
            else if (nType == 4) {
                this.armors.addElement(new Integer(nItem));
                this.consumables.addElement(new Integer(nItem));
            }
        }
    }
    
    /**
     * Always lists materials; type only chooses which menu instance keeps its cursor. Use runs
     * globalScript entry 2.
     */
    public int runItemMenu(int nEvent, String nPrompt, int type) {
        this.refreshItemLists();
        int nResult = 0;
        int result = this.itemMenus[type].run(nEvent, nPrompt, 0, this.materials);
        if (result == 99) {
            nResult = GameView.globalScript.execute(2);
        }
        return nResult;
    }
    
    /**
     * Four catalog tabs share one loop: 0 uses weapons, 1 armors, 2 consumables, 3 materials. Left
     * and right (results 1 and 2) cycle the catalogs 0 to 3 or 1, 1 to 0 or 2, 2 to 1 or 3, 3 to 2
     * or 0; back (0) leaves, and a non-zero script result also leaves and is returned.
     */
    public int runEquipmentItems() {
        int nResult = 0;
        this.refreshItemLists();
        int nItem = 0;
        boolean done = false;
        int selected = 0;
        int nCatalog = 0;
        while (!done) {
            this.backGraphics.drawImage(
                    GameView.panelImage,
                    0,
                    0,
                    Graphics.TOP | Graphics.LEFT);
            // Tab j sits at x 20 + 36j; the current tab uses row 0 of boxImage, the rest row 1.
            for (int j = 0; j < 4; j++) {
                if (j == nCatalog)
                    this.drawClippedImage(
                            GameView.boxImage,
                            cellWidth * 2 + 4 + 9 * 4 * j,
                            2,
                            28,
                            14, j,
                            0);
                else {
                    this.drawClippedImage(
                            GameView.boxImage,
                            cellWidth * 2 + 4 + 9 * 4 * j,
                            2,
                            28,
                            14, j,
                            1);
                }
            }
            if (nCatalog == 0) {
                selected = this.itemMenus[nCatalog].run(0, "", 0,
                        this.weapons);
                if (selected == 0)
                    done = true;
                else if (selected == 1)
                    nCatalog = 3;
                else if (selected == 2)
                    nCatalog = 1;
                else if (selected == 99) {
                    // Use in catalog 0 restores hp and mp like useBattleItem, capped at 100, and
                    // reports the hp gain if positive, otherwise the mp gain.
                    nItem = GameView.gameVars[0];
                    updateItem(nItem, 0);
                    int hitpoints = itemStats[nItem][1];
                    int manapoints = itemStats[nItem][2];
                    GameView.gameVars[GameView.hpIndex] += hitpoints;
                    GameView.gameVars[GameView.mpIndex] += manapoints;
                    if (GameView.gameVars[GameView.hpIndex] >= 100)
                        GameView.gameVars[GameView.hpIndex] = 100;
                    if (GameView.gameVars[GameView.mpIndex] >= 100)
                        GameView.gameVars[GameView.mpIndex] = 100;
                    if (hitpoints > 0)
                        this.drawWrappedText(0, "体力增加了：" + hitpoints);
                    else if (manapoints > 0)
                        this.drawWrappedText(0, "精力增加了：" + manapoints);
                    this.refreshItemLists();
                }
            } else if (nCatalog == 1) {
                selected = this.itemMenus[nCatalog].run(0, "", 0,
                        this.armors);
                if (selected == 0)
                    done = true;
                else if (selected == 1)
                    nCatalog = 0;
                else if (selected == 2)
                    nCatalog = 2;
                else if (selected == 99) {
                    // The item being equipped leaves the bag, and the previously equipped one
                    // returns without a message; the message is re-armed afterwards.
                    // itemStats[..][1] > 0 marks a weapon; otherwise [2] > 0 marks armour.
                    GameView.collectFlag = 0;
                    nItem = GameView.gameVars[0];
                    this.updateItem(nItem, 0);
                    int attackBonus = this.itemStats[nItem][1];
                    int defenceBonus = this.itemStats[nItem][2];
                    if (attackBonus > 0) {
                        int prevWeapon = GameView.gameVars[GameView.weaponIndex];
                        if (prevWeapon > 0)
                            this.updateItem(prevWeapon, 1);
                        GameView.gameVars[GameView.weaponIndex] = nItem;
                    } else if (defenceBonus > 0) {
                        int prevArmor = GameView.gameVars[GameView.armorIndex];
                        if (prevArmor > 0)
                            this.updateItem(prevArmor, 1);
                        GameView.gameVars[GameView.armorIndex] = nItem;
                    }
                    GameView.collectFlag = 1;
                    this.drawWrappedText(0, "你装备了：" + this.itemNames[nItem][0]);
                    this.refreshItemLists();
                }
            } else if (nCatalog == 2) {
                selected = this.itemMenus[nCatalog]
                        .run(0, "", 0, this.consumables);
                if (selected == 0) {
                    done = true;
                } else if (selected == 1) {
                    nCatalog = 1;
                } else if (selected == 2) {
                    nCatalog = 3;
                } else if (selected == 99) {
                    // Combining takes two picks: the first id lands in gameVars[0] and the second
                    // in gameVars[1], then globalScript entry 3 runs. 255 in either var means back
                    // was pressed.
                    this.drawWrappedText(0, "你选择了" + this.itemNames[gameVars[0]][0]);
                    this.drawWrappedText(0, "请再选择另一个物品用于组合");
                    selected = this.itemMenus[nCatalog].run(1, "", 0,
                            this.consumables);
                    if (selected == 0)
                        done = true;
                    else if (selected == 1)
                        nCatalog = 1;
                    else if (selected == 2)
                        nCatalog = 3;
                    else if (selected == 99) {
                        this.drawWrappedText(0, "你选择了" + this.itemNames[gameVars[1]][0]);
                        nResult = GameView.globalScript.execute(3); // 组合两个物品
                        // The lists are rebuilt only when neither pick holds 255.
                        if (gameVars[1] != 255 && gameVars[0] != 255) {
                            this.refreshItemLists();
                        }
                    }
                }
            } else if (nCatalog == 3) {
                selected = this.itemMenus[nCatalog].run(0, "", 0,
                        this.materials);
                if (selected == 0)
                    done = true;
                else if (selected == 1)
                    nCatalog = 2;
                else if (selected == 2)
                    nCatalog = 0;
                else if (selected == 99) {
                    // Materials run global entry 2 with the pick in gameVars[0], then the lists
                    // are rebuilt.
                    nResult = GameView.globalScript.execute(2);
                    this.refreshItemLists();
                }
            }
            if (nResult != 0)
                done = true;
        }
        return nResult;
    }
    
    /**
     * Draws once over a tinted background: hp and mp, attack as 30 plus the weapon bonus, defence
     * as 20 plus the armour bonus, and the equipped names or 无 when none. It then only waits for
     * back and always returns 0.
     */
    public int showStats() {
        int nResult = 0;
        this.fillLineBuffer(0xfff, 8);
        this.drawBackground(63);
        this.drawFooter(64);
        int y = 60;
        this.backGraphics.setColor(255, 255, 0);
        int x = GameView.textMargin;
        int gap = 0;
        // Labels 1 to 6 form a grid: two per row on the first two rows, then one per row, with
        // values at x 38 and 94 plus the margin.
        this.backGraphics.drawString(GameStrings.statusLabels[1], 8 + x, y, Graphics.TOP | Graphics.LEFT);
        this.backGraphics.drawString(GameStrings.statusLabels[2], 64 + x, y, Graphics.TOP | Graphics.LEFT);
        y += 14 + gap;
        this.backGraphics.drawString(GameStrings.statusLabels[3], 8 + x, y, Graphics.TOP | Graphics.LEFT);
        this.backGraphics.drawString(GameStrings.statusLabels[4], 64 + x, y, Graphics.TOP | Graphics.LEFT);
        y += 14 + gap;
        this.backGraphics.drawString(GameStrings.statusLabels[5], 8 + x, y, Graphics.TOP | Graphics.LEFT);
        y += 14 + gap;
        this.backGraphics.drawString(GameStrings.statusLabels[6], 8 + x, y, Graphics.TOP | Graphics.LEFT);
        y += 14 + gap;
        int valueY = 60;
        this.backGraphics.setColor(255, 0, 0);
        this.backGraphics.drawString(Integer.toString(GameView.gameVars[GameView.hpIndex]), 38 + x, valueY,
                Graphics.TOP | Graphics.LEFT);
        this.backGraphics.drawString(Integer.toString(GameView.gameVars[GameView.mpIndex]), 94 + x, valueY,
                Graphics.TOP | Graphics.LEFT);
        valueY += 14 + gap;
        int playerAtk = 30;
        int playerDef = 20;
        int weapon = GameView.gameVars[GameView.weaponIndex];
        int armor = GameView.gameVars[GameView.armorIndex];
        int weaponBonus = 0;
        int armorBonus = 0;
        if (weapon > 0)
            weaponBonus = this.itemStats[weapon][1];
        if (armor > 0)
            armorBonus = this.itemStats[armor][2];
        this.backGraphics.drawString(Integer.toString(weaponBonus + playerAtk), 38 + x, valueY,
                Graphics.TOP | Graphics.LEFT);
        this.backGraphics.drawString(Integer.toString(armorBonus + playerDef), 94 + x, valueY,
                Graphics.TOP | Graphics.LEFT);
        valueY += 14 + gap;
        if (weapon > 0) {
            this.backGraphics.drawString(this.itemNames[weapon][0], 38 + x, valueY, Graphics.TOP | Graphics.LEFT);
        } else {
            this.backGraphics.drawString("无", 38 + x, valueY, Graphics.TOP | Graphics.LEFT);
        }
        valueY += 14 + gap;
        if (armor > 0) {
            this.backGraphics.drawString(this.itemNames[armor][0], 38 + x, valueY, Graphics.TOP | Graphics.LEFT);
        } else {
            this.backGraphics.drawString("无", 38 + x, valueY, Graphics.TOP | Graphics.LEFT);
        }
        this.backGraphics.setColor(0xffff00);
        this.backGraphics.drawString("返回", GameView.screenWidth - 2, GameView.screenHeight - 2,
                Graphics.BOTTOM | Graphics.RIGHT);
        this.backGraphics.drawString(GameStrings.statusLabels[0], 8, GameView.screenHeight - 40,
                Graphics.TOP | Graphics.LEFT);
        boolean done = false;
        // Confirm and direction presses are not read here; only the back key leaves.
        while (!done) {
            this.frameWait(frameDelay);
            if (this.isBackPressed())
                done = true;
        }
        return nResult;
    }
    
    /**
     * Gives the inner menu classes the back buffer's Graphics.
     */
    public static Graphics graphicsOf(GameView theView) {
        return theView.backGraphics;
    }
    
    /**
     * Accessors the inner menus use for the frame delay and the item list margins.
     */
    public static int getFrameDelay() {
        return frameDelay;
    }
    
    public static int getTextMargin() {
        return textMargin;
    }
    
    public static int getTopMargin() {
        return topMargin;
    }
    
    /**
     * Scrolling text menu of label/value pairs filled by addMenuItem. Four rows are visible:
     * scroll is the first shown index and cursor the row 0..3, so the pick is scroll + cursor.
     */
    public class TextMenu {
        private final GameView view;
        public Vector labels;
        public Vector values;
        public int cursor;
        public int scroll;
        public String title;
        
        TextMenu() {
            super();
            this.view = GameView.this;
            this.labels = new Vector();
            this.values = new Vector();
            this.cursor = 0;
            this.scroll = 0;
            this.title = null;
            reset();
        }
        
        /**
         * Also empties both lists, unlike ItemMenu.reset, which keeps no lists.
         */
        public void reset() {
            this.cursor = 0;
            this.scroll = 0;
            this.title = null;
            this.labels.removeAllElements();
            this.values.removeAllElements();
        }
        
        /**
         * nItem selects both which menu's values drawMenuLine reads and the gameVars slot for the
         * result: back stores 255, resets the position and returns 0; confirm stores scroll +
         * cursor and returns 1, keeping the position for the next run.
         */
        public int run(int nItem, String nPrompt) {
            int result = 1;
            String nLabel = null;
            int displayY = 0;
            int offsetS = 0;
            int offsetM = 0;
            boolean showS = false;
            boolean showM = false;
            // showS marks rows above the window (up arrow, type 0), showM rows below (down arrow,
            // type 1).
            if (this.scroll > 0)
                showS = true;
            if (this.scroll + 4 < this.labels.size())
                showM = true;
            this.view.fillLineBuffer(0xfff, 8);
            boolean done = false;
            while (!done) {
                this.view.drawBackground(63);
                this.view.drawFooter(64);
                graphicsOf(this.view).setColor(0xffffff);
                graphicsOf(this.view).drawString(
                        nPrompt,
                        4,
                        GameView.screenHeight - 44 + 4,
                        Graphics.TOP | Graphics.LEFT);
                for (int row = 0; row < 4; row++) {
                    if (row + this.scroll >= this.labels.size())
                        break;
                    nLabel = (String) this.labels.elementAt(row + this.scroll);
                    if (row == this.cursor) {
                        // 选中项的箭头
                        this.view.drawScrollArrow(
                                10 + 30,
                                50 + 14 * row, 3);
                        this.view.drawColoredText(
                                nLabel,
                                48,
                                48 + 14 * row,
                                0xff0000,
                                0xffffff);
                    } else {
                        graphicsOf(this.view).setColor(0);
                        graphicsOf(this.view).drawString(
                                nLabel,
                                48,
                                48 + 14
                                        * row,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                // 绘制选中项的说明
                this.view.drawMenuLine(nItem, this.cursor + this.scroll);
                this.view.drawLeftText("选择", 0xffff000);
                this.view.drawRightText("返回", 0xffff00);
                if (this.labels.size() > 4) {
                    displayY = 64;
                    if (showM == true) {
                        // Arrows sit at x 138: the down arrow at y 96 and, when both show, the up
                        // arrow 10 pixels higher; offsetS and offsetM nudge them 4 pixels on a
                        // move and return by 2 per frame.
                        this.view.drawScrollArrow(10 + 128, 32 + displayY + offsetS, 1);
                        displayY = displayY - 10;
                    }
                    if (showS == true) {
                        this.view.drawScrollArrow(10 + 128, 32 + displayY + offsetM, 0);
                    }
                }
                this.view.frameWait(GameView.getFrameDelay());
                if (offsetM < 0)
                    offsetM = offsetM + 2;
                if (offsetS > 0) {
                    offsetS = offsetS - 2;
                }
                if (this.view.isBackPressed()) {
                    result = 0;
                    done = true;
                    this.cursor = 0;
                    this.scroll = 0;
                } else if (this.view.isConfirmPressed()) {
                    done = true;
                } else if (GameView.keyUp) {
                    GameView.keyUp = false;
                    offsetM = -4;
                    this.cursor--;
                    if (this.cursor < 0) {
                        this.cursor = 0;
                        if (this.scroll > 0)
                            this.scroll--;
                    }
                } else if (GameView.keyDown) {
                    GameView.keyDown = false;
                    offsetS = 4;
                    this.cursor++;
                    // On the bottom row the window scrolls instead, if rows remain; otherwise the
                    // cursor stops at the last entry. Example: 6 labels, cursor 3, scroll 0 give
                    // cursor 3, scroll 1 and pick 4.
                    if (this.cursor >= 4) {
                        this.cursor = 3;
                        if (this.scroll + 4 < this.labels.size())
                            this.scroll++;
                    } else if (this.cursor >= this.labels.size() - 1) {
                        this.cursor = this.labels.size() - 1;
                    }
                }
                // Recomputed every frame after the move so the arrows match the new window.
                showM = false;
                showS = false;
                if (this.scroll > 0)
                    showS = true;
                if (this.scroll + 4 < this.labels.size())
                    showM = true;
            }
            if (result == 0) {
                GameView.gameVars[nItem] = 0xff;
            } else
                GameView.gameVars[nItem] = this.cursor + this.scroll;
            return result;
        }
    }
    
    /**
     * Like TextMenu, but rows come from the id Vector passed to run, each showing its name, its
     * count from gameVars[20 + id] and, for the selected row, its description. Results: 0 back, 1
     * and 2 for left and right, 99 for use.
     */
    public class ItemMenu { // 道具菜单
        private final GameView view;
        public int cursor;
        public int scroll;
        
        ItemMenu() {
            super();
            this.view = GameView.this;
            this.cursor = 0;
            this.scroll = 0;
        }
        
        public void reset() {
            this.cursor = 0;
            this.scroll = 0;
        }
        
        /**
         * nItem is the gameVars slot for the pick: 255 after back, the chosen id after use,
         * untouched after 1 or 2. An empty list shows a notice and ignores use.
         */
        public int run(int nItem, String nPrompt, int unused, Vector nArchive) {
            String nMessage = "没有该类物品";
            int result = 1;
            int displayY = 0;
            int offsetS = 0;
            int offsetM = 0;
            boolean showS = false;
            boolean showM = false;
            if (this.scroll > 0)
                showS = true;
            if (this.scroll + 4 < nArchive.size())
                showM = true;
            this.view.fillLineBuffer(0xfff, 8);
            boolean done = false;
            while (!done) {
                this.view.drawBackground(63);
                this.view.drawFooter(64);
                if (nArchive.size() == 0) {
                    graphicsOf(this.view).setColor(0xffffff);
                    graphicsOf(this.view).drawString(
                            nMessage,
                            4,
                            GameView.screenHeight - 44 + 4,
                            Graphics.TOP | Graphics.LEFT);
                }
                for (int row = 0; row < 4; row++) {
                    if (row + this.scroll >= nArchive.size())
                        break;
                    int nItemIndex = ((Integer) nArchive.elementAt(row + this.scroll)).intValue();
                    int count = GameView.gameVars[20 + nItemIndex];
                    if (row == this.cursor) {
                        // 选中项的箭头
                        this.view.drawScrollArrow(
                                getTextMargin() + 8,
                                getTopMargin()
                                        + 6 + 14 * row + 24,
                                3);
                        this.view.drawColoredText(
                                this.view.itemNames[nItemIndex][0],
                                getTextMargin() + 4 * 4,
                                getTopMargin()
                                        + 2 * 2 + 14 * row + 24,
                                0xff0000,
                                0xffffff);
                        this.view.drawColoredText(
                                Integer.toString(count),
                                getTextMargin() + 62 + 24,
                                getTopMargin()
                                        + 2 * 2 + 14 * row + 24,
                                0xff0000,
                                0xffffff);
                        // 绘制道具描述
                        this.view.drawItemDescription(nItemIndex);
                    } else {
                        // 绘制道具名称
                        graphicsOf(this.view).setColor(0);
                        graphicsOf(this.view).drawString(
                                this.view.itemNames[nItemIndex][0],
                                getTextMargin() + 4 * 4,
                                getTopMargin()
                                        + 2 * 2 + 14 * row + 24,
                                Graphics.TOP | Graphics.LEFT);
                        // 绘制道具数量
                        graphicsOf(this.view).drawString(
                                Integer.toString(count),
                                getTextMargin() + 62 + 24,
                                getTopMargin()
                                        + 2 * 2 + 14 * row + 24,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
                graphicsOf(this.view).setColor(0xffff00);
                if (nArchive.size() > 0)
                    // 绘制底框文字“使用”
                    graphicsOf(this.view).drawString(
                            "使用",
                            4,
                            GameView.screenHeight - 2,
                            Graphics.BOTTOM | Graphics.LEFT);
                // 绘制底框文字“返回”
                graphicsOf(this.view).drawString(
                        "返回",
                        GameView.screenWidth - 2,
                        GameView.screenHeight - 2,
                        Graphics.BOTTOM | Graphics.RIGHT);
                if (nArchive.size() > 4) {
                    displayY = 74;
                    if (showM == true) {
                        this.view.drawScrollArrow(
                                114 + getTextMargin(),
                                getTopMargin() + displayY + offsetS, 1);
                        displayY = displayY - 10;
                    }
                    if (showS == true) {
                        this.view.drawScrollArrow(
                                114 + getTextMargin(),
                                getTopMargin() + displayY + offsetM, 0);
                    }
                }
                this.view.frameWait(getFrameDelay());
                if (offsetM < 0)
                    offsetM = offsetM + 2;
                if (offsetS > 0) {
                    offsetS = offsetS - 2;
                }
                // Checked apart from the chain below, so a fire or direction flag from the same
                // frame overrides result 0.
                if (GameView.softRight) {
                    GameView.softRight = false;
                    result = 0;
                    done = true;
                    this.cursor = 0;
                    this.scroll = 0;
                }
                if (!GameView.keyFire && !GameView.softLeft) {
                    if (GameView.keyLeft) {
                        GameView.keyLeft = false;
                        result = 1; // 切换到上一类别
                        done = true;
                    } else if (GameView.keyRight) {
                        GameView.keyRight = false;
                        result = 2; // 切换到下一类别
                        done = true;
                    } else if (GameView.keyUp) {
                        GameView.keyUp = false;
                        offsetM = -4;
                        this.cursor--;
                        if (this.cursor < 0) {
                            this.cursor = 0;
                            if (this.scroll > 0)
                                this.scroll--;
                        }
                    } else if (GameView.keyDown) {
                        GameView.keyDown = false;
                        offsetS = 4;
                        this.cursor++;
                        if (this.cursor >= 4) {
                            this.cursor = 3;
                            if (this.scroll + 4 < nArchive.size())
                                this.scroll++;
                        } else if (this.cursor >= nArchive.size() - 1) {
                            this.cursor = nArchive.size() - 1;
                        }
                    }
                } else {
                    // With an empty list the press is consumed and the loop continues.
                    GameView.softLeft = GameView.keyFire = false;
                    if (nArchive.size() > 0) {
                        result = 99;
                        done = true;
                    }
                }
                showM = false;
                showS = false;
                if (this.scroll > 0)
                    showS = true;
                if (this.scroll + 4 < nArchive.size())
                    showM = true;
            }
            if (result == 0) {
                GameView.gameVars[nItem] = 0xff;
            } else if (result == 99) { // 使用物品
                // The id is read at scroll + cursor, the row highlighted when use was pressed.
                Integer nodePtr = (Integer) nArchive.elementAt(this.cursor
                        + this.scroll);
                GameView.gameVars[nItem] = nodePtr.intValue();
            }
            return result;
        }
    }
    
}
