/*
 * Runs a MIDP game on a single Canvas. handleInput is the frame loop: it snapshots key and pointer
 * input, builds the screen named by nextScreen, hands queued sub-screen ids to it, lets it update,
 * then repaints synchronously and sleeps out the frame delay. Two groups of saved variables live
 * in static arrays and go to and from records through Data streams in a fixed int, short, byte,
 * string order. While loading is true, a second thread in run animates a progress bar toward
 * DrawUtil.loadTarget, and the loop drops input and screen updates. A cover-then-uncover overlay,
 * advanced once per paint, hides screen switches; buttons, a grouped menu and timed effects share
 * the same static state.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Core game loop and shared state holder.
 */
public final class GameCanvas extends Canvas implements KeyHandler, Runnable {

    /**
     * Size of the centred play view; sizeChanged caps it at 208 by 220 and derives offsetX and
     * offsetY so the view sits in the middle of the canvas.
     */
    public static int viewWidth = 208;
    public static int viewHeight = 220;
    public static int offsetX = 0;
    public static int offsetY = 0;
    /**
     * Largest canvas size reported so far; sizeChanged only ever grows these.
     */
    public static int canvasWidth;
    public static int canvasHeight;

    /**
     * Target frame length in milliseconds for the main loop and the loading thread; every screen
     * switch restores it to 66, about 15 frames per second.
     */
    public static int frameDelay = 66;
    /**
     * Set when a screen id without a case is requested; the main loop exits at its next check.
     */
    public static boolean finished = false;
    public static boolean paused = false;
    public static boolean busy = false;
    /**
     * Per-group sizes of the saved variable tables, indexed by group 0 or 1. Each count must equal
     * the length of the matching array below, because resetGroup, loadData and saveData loop up to
     * the count.
     */
    public static final byte[] intCounts = { 1, 1 };
    public static final byte[] shortCounts = { 0, 10 };
    public static final byte[] byteCounts = { 3, 56 };
    public static final byte[] stringCounts = { 0, 0 };
    /**
     * Group 0 is reached through the private int and byte accessors: loadSaves increments its int
     * 0 once per run, and its byte 2 chooses the record used for group 1.
     */
    private static int[][] intValues = { new int[1], new int[1] };
    /**
     * Group 1 holds the shorts and bytes that screens read and write through getShortValue,
     * getGameByte and their setters.
     */
    public static short[][] shortValues = { new short[0], new short[10] };
    private static byte[][] byteValues = { new byte[3], new byte[56] };
    public static String[][] stringValues = { new String[0], new String[0] };

    /**
     * Raw input bits filled by the event callbacks between frames; snapshotInput copies them into
     * the per-frame fields the game reads.
     */
    private static int keysHeld = 0;
    private static int keysPressed = 0;
    private static int keysReleased = 0;
    private static boolean dragged = false;
    private static int pointerX;
    private static int pointerY;
    private static int prevKeysHeld = 0;
    /**
     * Bits pressed since the previous snapshot, so a press released before the frame runs still
     * registers once.
     */
    public static int keysDownFrame = 0;
    public static int pointerXFrame;
    public static int pointerYFrame;

    /**
     * Set by the constructor; startLoading and redraw go through it, so the canvas must exist
     * before they are called.
     */
    public static GameCanvas instance;
    /**
     * Active screen object; it is replaced only by the main loop.
     */
    private static KeyHandler screen = null;
    /**
     * Screen to build on the next loop pass, or -1 when none is pending; starting at 1 makes
     * Assets the first screen.
     */
    private static int nextScreen = 1;
    /**
     * Sub-screen id passed to the current screen through applySettings, or -1 when none is
     * pending; it starts at 0, so the first screen also receives applySettings.
     */
    public static int queuedScreen;
    public static int currentScreen;
    public static int previousScreen;
    /**
     * Stays true until the first screen other than 1 is built, and that is when the saves are
     * loaded.
     */
    public static boolean firstFrame = true;
    public static int alphaLevels;
    // Transition state machine:
    // state 2 covers the view, state 1 uncovers it, state 0 is idle.
    private static final byte[] transitionDurations = { 8, 10, 10, 8, 8, 16, 16 };
    /**
     * transitionIndex chooses the overlay style drawn in paint (0 to 6); -1 turns transitions off.
     */
    public static int transitionState = 0;
    private static int transitionIndex = 1;
    /**
     * Evaluated once at class load from the starting index. With 1 it is false, and only a
     * starting index of -2 makes each transition pick a random style.
     */
    private static boolean useRandom = transitionIndex == -2;
    /**
     * Frames per phase, taken from transitionDurations; transitionProgress counts from 0 up to it.
     */
    private static byte transitionLength;
    private static byte transitionProgress;
    /**
     * ARGB overlay colour; style 3 keeps only the RGB part and computes its own alpha.
     */
    public static int transitionColor = 0xFF000000;
    public static boolean loading = false;
    /**
     * Percentage shown by the loading bar, eased toward DrawUtil.loadTarget by run.
     */
    private static int loadProgress = 0;
    public static Button[] buttons = new Button[0];
    public static boolean showButtons = true;
    /**
     * Indexed by menu group, each entry is the item value that opens that group, or -1 when no
     * item opens it. Its length sets how many groups menuItems has.
     */
    private static byte[] menuTargets = { -1, 7, -1 };
    /**
     * For each group, the item ids in display order; item id i is also the index of its picture
     * button in buttons.
     */
    public static byte[][] menuItems;
    private static byte menuRoot;
    public static String pendingText;
    public static MessageBox dialog = null;
    /**
     * The selected group and the position within it; homeGroup and homeIndex are set alongside
     * them in setupMenu.
     */
    private static byte selGroup;
    private static byte selIndex;
    private static byte homeGroup;
    private static byte homeIndex;
    /**
     * Mode 0 shows the item carousel, and modes 1 and 2 show a MessageBox. pendingMenuMode is
     * applied on the next handleMenuInput call, and -1 means no change.
     */
    public static byte menuMode;
    public static byte pendingMenuMode;
    /**
     * Set when a menu action changes group 0; the group is saved when the menu is left.
     */
    private static boolean menuDirty = false;
    public static int menuX;
    public static int menuY;
    private static int timerOffset = 0;
    private static int highlightColor = 0xFFFFE200;
    private static int frameBudget = 9600;
    /**
     * Extra gap between the arrows and the item picture, recomputed every menu frame so the arrows
     * pulse.
     */
    private static int menuSpacing;
    /**
     * Offset added to every effect coordinate in drawEffects.
     */
    private static int translateX;
    private static int translateY;
    /**
     * Each effect is an int array holding its type, remaining frames, two points as x, y, x, y,
     * and one extra argument.
     */
    private static int[][] effects = new int[0][];

    /**
     * Resets all stored variables for one group.
     */ 
    public static void resetGroup(int group) {
        // Everything is zeroed first and then the group's non-zero defaults are applied; group 0
        // has none, so it stays all zero.
        for (int i = 0; i < intCounts[group]; ++i) {
            intValues[group][i] = 0;
        }
        for (int i = 0; i < shortCounts[group]; ++i) {
            shortValues[group][i] = 0;
        }
        for (int i = 0; i < byteCounts[group]; ++i) {
            byteValues[group][i] = 0;
        }
        for (int i = 0; i < stringCounts[group]; ++i) {
            stringValues[group][i] = "";
        }
        switch (group) {
            case 1: {
                // Group 1 defaults; game byte 0 starts at -1, the value initMenuItems treats as
                // the state without the extra leading item.
                setShortValueAt(1, 8, 0);
                setShortValueAt(1, 9, 8);
                setByteValueAt(1, 0, -1);
                setByteValueAt(1, 2, 1);
                setByteValueAt(1, 8, 100);
                setByteValueAt(1, 10, 1);
                setByteValueAt(1, 11, 1);
                break;
            }
        }
    }

    /**
     * Restores one saved group; returns false when nothing could be read.
     */ 
    private static boolean loadData(int group) {
        // Group 0 uses record 0. Group 1 uses record 1 shifted by DrawUtil.indexOffset of group
        // 0's byte 2, so group 0 must be loaded first, as loadSaves does.
        int record = group;
        if (group == 1) {
            record += DrawUtil.indexOffset(getByteValue(2), 0, 0);
        }
        // A null record means nothing is stored yet; this is reported as false so the caller can
        // fall back to defaults.
        byte[] data = DrawUtil.readRecord(record);
        if (data == null) {
            return false;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Fields must be read in the same order and counts that saveData wrote them. A record
            // shorter than the counts ends in an EOFException and false, possibly after some
            // values were already overwritten.
            for (int i = 0; i < intCounts[group]; ++i) {
                intValues[group][i] = in.readInt();
            }
            for (int i = 0; i < shortCounts[group]; ++i) {
                shortValues[group][i] = in.readShort();
            }
            for (int i = 0; i < byteCounts[group]; ++i) {
                byteValues[group][i] = in.readByte();
            }
            for (int i = 0; i < stringCounts[group]; ++i) {
                stringValues[group][i] = in.readUTF();
                stringValues[group][i] = "";
            }
            in.close();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Writes one group to the same record number loadData reads it from. The layout is all ints,
     * then shorts, then bytes, then UTF strings, each loop bounded by the group's count.
     */
    public static void saveData(int group) {
        int record = group;
        if (group == 1) {
            record += DrawUtil.indexOffset(getByteValue(2), 0, 0);
        }
        ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(arrayOut);
        try {
            for (int i = 0; i < intCounts[group]; ++i) {
                out.writeInt(intValues[group][i]);
            }
            for (int i = 0; i < shortCounts[group]; ++i) {
                out.writeShort(shortValues[group][i]);
            }
            for (int i = 0; i < byteCounts[group]; ++i) {
                out.writeByte(byteValues[group][i]);
            }
            for (int i = 0; i < stringCounts[group]; ++i) {
                out.writeUTF(stringValues[group][i]);
            }
            out.close();
            byte[] data = arrayOut.toByteArray();
            arrayOut.close();
            // Reached only when every write succeeded; on an IOException nothing is stored and the
            // error is dropped.
            DrawUtil.writeRecord(record, data);
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Both setters narrow with a cast, so out-of-range values wrap: storing 200 into a byte gives
     * -56.
     */
    private static void setShortValueAt(int group, int index, int value) {
        shortValues[group][index] = (short)value;
    }

    private static void setByteValueAt(int group, int index, int value) {
        byteValues[group][index] = (byte)value;
    }

    /**
     * The unsuffixed int and byte accessors address group 0; the public short and game-byte
     * accessors below address group 1.
     */
    private static int getIntValue(int index) {
        return intValues[0][index];
    }

    private static void setIntValue(int index, int value) {
        intValues[0][index] = value;
    }

    private static byte getByteValue(int index) {
        return byteValues[0][index];
    }

    private static void setByteValue(int index, int value) {
        byteValues[0][index] = (byte)value;
    }

    public static short getShortValue(int index) {
        return shortValues[1][index];
    }

    public static void setShortValue(int index, int value) {
        shortValues[1][index] = (short)value;
    }

    public static byte getGameByte(int index) {
        return byteValues[1][index];
    }

    public static void setGameByte(int index, int value) {
        byteValues[1][index] = (byte)value;
    }

    /**
     * Converts raw key codes into bit flags used by the engine.
     */ 
    private static final int mapKeyToFlag(int keyCode) {
        // Each key code becomes one bit so that several keys fit in one int. Some bits are shared
        // by several codes: -5, -20 and 20 all give 262144. The digits 48 to 57 take bits 1 to
        // 512, and any unlisted code returns Integer.MIN_VALUE, so all unlisted keys share the
        // sign bit.
        switch (keyCode) {
            case -50: {
                return 4194304;
            }
            case -31: {
                return 67108864;
            }
            case -30:
            case -9: {
                return 33554432;
            }
            case -23:
            case 23: {
                return 8388608;
            }
            case -22:
            case -7:
            case 22: {
                return 131072;
            }
            case -21:
            case -6:
            case 21: {
                return 65536;
            }
            case -20:
            case -5:
            case 20: {
                return 262144;
            }
            case -12: {
                return 16777216;
            }
            case -11: {
                return 1048576;
            }
            case -10:
            case 10: {
                return 524288;
            }
            case -8: {
                // 69206016 is 67108864 | 2097152, so this code sets the bit of code -31 plus a bit
                // of its own.
                return 69206016;
            }
            case -4:
            case 5: {
                return 32768;
            }
            case -3:
            case 2: {
                return 16384;
            }
            case -2:
            case 6: {
                return 8192;
            }
            case -1:
            case 1: {
                return 4096;
            }
            case 35: {
                return 1024;
            }
            case 42: {
                return 2048;
            }
            case 48: {
                return 1;
            }
            case 49: {
                return 2;
            }
            case 50: {
                return 4;
            }
            case 51: {
                return 8;
            }
            case 52: {
                return 16;
            }
            case 53: {
                return 32;
            }
            case 54: {
                return 64;
            }
            case 55: {
                return 128;
            }
            case 56: {
                return 256;
            }
            case 57: {
                return 512;
            }
        }
        return Integer.MIN_VALUE;
    }

    public final void keyPressed(int keyCode) {
        // Sets both the per-frame pressed bit and the held bit; keyReleased clears only the held
        // bit, so a quick press is still seen at the next snapshot.
        int flag = mapKeyToFlag(keyCode);
        keysPressed |= flag;
        keysHeld |= flag;
    }

    public final void keyReleased(int keyCode) {
        int flag = mapKeyToFlag(keyCode);
        keysReleased |= flag;
        keysHeld &= ~flag;
    }

    public final void pointerPressed(int x, int y) {
        // The pointer uses bit 0x8000000, which no key returns, so a touch behaves like a key that
        // hitTest checks.
        keysPressed |= 0x8000000;
        keysHeld |= 0x8000000;
        dragged = false;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerReleased(int x, int y) {
        keysReleased |= 0x8000000;
        keysHeld &= ~0x8000000;
        dragged = false;
        pointerX = x;
        pointerY = y;
    }

    public final void pointerDragged(int x, int y) {
        // Dragging only moves the position and sets no pressed bit, so it cannot tap a button.
        dragged = true;
        pointerX = x;
        pointerY = y;
    }

    /**
     * Snapshot pressed input once per frame.
     */ 
    private static final void snapshotInput() {
        // The game reads these through isKeyDown and its siblings. Clearing keysPressed after the
        // copy means each press is seen in exactly one frame.
        keysDownFrame = keysPressed;
        prevKeysHeld = keysHeld;
        pointerXFrame = pointerX;
        pointerYFrame = pointerY;
        keysPressed = 0;
        keysReleased = 0;
    }

    /**
     * Drops all input, including keys still physically down, so they stay ignored until pressed
     * again.
     */
    private static final void resetInput() {
        keysPressed = 0;
        keysHeld = 0;
        keysReleased = 0;
        dragged = false;
        keysDownFrame = 0;
        prevKeysHeld = 0;
    }

    public static final boolean isKeyDown(int key) {
        return (keysDownFrame & key) != 0;
    }

    public static final boolean isKeyHeld(int key) {
        return (prevKeysHeld & key) != 0;
    }

    /**
     * True when the key was pressed this frame or held at the snapshot.
     */
    public static final boolean isKeyActive(int key) {
        return ((keysDownFrame | prevKeysHeld) & key) != 0;
    }

    /**
     * Requires a pointer press in this frame and tests the position captured at the snapshot, not
     * the live one.
     */
    private static boolean hitTest(int x, int y, int w, int h) {
        return isKeyDown(0x8000000) && DrawUtil.contains(pointerXFrame, pointerYFrame, x, y, w, h);
    }

    public GameCanvas() {
        instance = this;
    }

    public final void applySettings() {
    }

    public final void render(Graphics g) {
    }

    private static void loadSaves() {
        // Runs only before the first non-Assets screen. Starting the loading thread blocks input
        // and screen updates until progress reaches 100, which needs DrawUtil.loadTarget to be
        // raised to 100 afterwards.
        if (firstFrame) {
            startLoading();
            DrawUtil.loadTarget += 2;
            if (!loadData(0)) {
                resetGroup(0);
            }
            // Group 0's int 0 goes up by one on each run and is saved straight away.
            setIntValue(0, 1 + getIntValue(0));
            saveData(0);
            DrawUtil.loadTarget += 2;
            // A missing or unreadable group 1 is reset to its defaults and written, so the next
            // run finds a record.
            if (!loadData(1)) {
                resetGroup(1);
                saveData(1);
            }
            DrawUtil.loadTarget += 2;
        }
    }

    public final synchronized void sizeChanged(int width, int height) {
        // Example: a 240 by 320 canvas gives a 208 by 220 view, with offsetX (240-208)>>1 = 16 and
        // offsetY (320-220)>>1 = 50.
        canvasWidth = Math.max(canvasWidth, width);
        canvasHeight = Math.max(canvasHeight, height);
        viewWidth = Math.min(canvasWidth, 208);
        viewHeight = Math.min(canvasHeight, 220);
        offsetX = canvasWidth - viewWidth >> 1;
        offsetY = canvasHeight - viewHeight >> 1;
    }

    private static void setPaused(boolean flag) {
        if (paused == flag) {
            return;
        }
        // Unpausing drops stale input so keys from before the pause do not fire.
        if (!flag) {
            resetInput();
        }
        paused = flag;
    }

    public static final void fillView(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(offsetX, offsetY, viewWidth, viewHeight);
    }

    private static void clipView(Graphics g) {
        g.setClip(offsetX, offsetY, viewWidth, viewHeight);
    }

    /**
     * Main loop for transitions, screen switching, and frame timing.
     */ 
    public final void handleInput() {
        // The canvas is made current and full screen before it is measured, since getWidth and
        // getHeight depend on full screen mode.
        Display.getDisplay(DrawUtil.midlet).setCurrent(this);
        setFullScreenMode(true);
        alphaLevels = Display.getDisplay(DrawUtil.midlet).numAlphaLevels();
        sizeChanged(getWidth(), getHeight());
        try {
            while (!finished) {
                long frameStart = System.currentTimeMillis();
                // Input is sampled only when no transition or loading is running; otherwise it is
                // discarded so presses made during them do not carry over.
                if (transitionState == 0 && !loading) {
                    snapshotInput();
                }
                else {
                    resetInput();
                }
                // Screens are switched and updated only when the view is not being covered and
                // nothing is loading. A switch started by goToScreen waits for the cover phase to
                // end and happens on the first pass after paint turns state 2 into state 1, while
                // the view is fully covered.
                if (transitionState != 2 && !loading) {
                    if (nextScreen >= 0) {
                        // The old screen's menu and buttons are torn down, and the default font
                        // and frame delay restored, before the new screen is built.
                        screen = null;
                        resetMenu();
                        DrawUtil.setFontSize(8);
                        frameDelay = 66;
                        if (nextScreen != 1) {
                            loadSaves();
                        }
                        currentScreen = -1;
                        switch (nextScreen) {
                            case 1: {
                                screen = new Assets();
                                break;
                            }
                            case 2: {
                                screen = new CoverScreen();
                                break;
                            }
                            case 6: {
                                screen = new BattleScene();
                                break;
                            }
                            // Any id without a case, including the 0 sent by menu action 2, ends
                            // the game: the loop flag is set, a cover transition starts, and the
                            // method returns at once.
                            default: {
                                finished = true;
                                beginTransition(2);
                                return;
                            }
                        }
                        if (nextScreen != 1) {
                            firstFrame = false;
                        }
                        nextScreen = -1;
                    }
                    // The sub-screen id is applied before the screen runs, with previousScreen
                    // keeping the old one; right after a fresh build previousScreen becomes -1.
                    if (queuedScreen >= 0) {
                        previousScreen = currentScreen;
                        currentScreen = queuedScreen;
                        queuedScreen = -1;
                        screen.applySettings();
                    }
                    screen.handleInput();
                }
                // The frame is painted synchronously on this thread, after the update.
                redraw();
                ++DrawUtil.frameCounter;
                long elapsed = System.currentTimeMillis() - frameStart;
                // Sleeps whatever remains of frameDelay; a frame that took longer only yields, so
                // slow frames are not made up.
                if (elapsed < frameDelay) {
                    Thread.sleep(frameDelay - elapsed);
                    continue;
                }
                Thread.yield();
            }
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    public static final void startTransition() {
        beginTransition(2);
    }

    private static final void beginTransition(int mode) {
        // With transitionIndex -1 no overlay is drawn and the state goes straight to idle.
        // Otherwise progress restarts at 0 and the length comes from the chosen style; style 1
        // takes 10 frames per phase.
        if (transitionIndex == -1) {
            transitionState = 0;
            return;
        }
        transitionState = mode;
        transitionProgress = 0;
        if (useRandom) {
            transitionIndex = DrawUtil.randomInt(0, 6);
        }
        transitionLength = transitionDurations[transitionIndex];
    }

    public static final void goToScreen(int screenId) {
        // Builds screenId with sub-screen 0, behind a cover transition.
        scheduleScreen(screenId, 0);
    }

    private static void setNextScreen(int screenId, int queued) {
        nextScreen = screenId;
        queuedScreen = queued;
    }

    private static void scheduleScreen(int screen, int queued) {
        setNextScreen(screen, queued);
        startTransition();
    }

    /**
     * Changes only the sub-screen, which the loop applies on its next pass without a transition;
     * queueScreenNow does the same behind a transition.
     */
    public static final void queueScreen(int screen) {
        queuedScreen = screen;
    }

    public static final void queueScreenNow(int screen) {
        queuedScreen = screen;
        startTransition();
    }

    public static void startLoading() {
        // Resets the bar and starts a new run thread. Callers then raise DrawUtil.loadTarget in
        // steps, and loading stays true until progress reaches 100.
        DrawUtil.loadTarget = 0;
        loadProgress = 0;
        loading = true;
        new Thread(instance).start();
        redraw();
    }

    /**
     * Paints a frame now. The loop and the loading thread take turns: MicroEmulator's repaint fails when two threads ask at once.
     */
    private static synchronized void redraw() {
        instance.repaint();
        instance.serviceRepaints();
    }

    private static void drawLoading(Graphics g) {
        // The bar spans 80% of the view, starts 10% in from the left and sits 30 pixels above the
        // view's bottom. The fill is inset 2 pixels on each side, so at 100% it is barW - 4 wide.
        int barW = viewWidth * 8 / 10;
        int barX = offsetX + viewWidth / 10;
        int barY = offsetY + viewHeight - 30;
        DrawUtil.drawBox(g, barX, barY, barW, 8, 1, 0xFF0000FF);
        DrawUtil.fillBox(g, barX + 2, barY + 2, barW * loadProgress / 100 - 4, 4, 0xFF4C82CB);
    }

    public final void run() {
        long frameStart = System.currentTimeMillis();
        while (loadProgress < 100) {
            // Progress moves a quarter of the remaining distance each tick, at least 1, and never
            // passes the target. Example: with target 40, starting from 0, the steps are 10, 7, 5,
            // 4 and so on, until progress sits at 40 and waits for the target to rise.
            loadProgress += Math.max(1, DrawUtil.loadTarget - loadProgress >> 2);
            if (loadProgress > DrawUtil.loadTarget) {
                loadProgress = DrawUtil.loadTarget;
            }
            redraw();
            try {
                long elapsed = System.currentTimeMillis() - frameStart;
                // Keeps the bar near the frame rate and always sleeps at least 1 ms so the main
                // thread gets time.
                Thread.sleep(Math.max(1L, frameDelay - elapsed));
            }
            catch (InterruptedException e) {
            }
            frameStart = System.currentTimeMillis();
        }
        // Clearing the flag lets the main loop resume input and screen updates.
        loading = false;
    }

    /**
     * Full frame paint flow: borders, active scene, buttons, transition overlay.
     */ 
    public final void paint(Graphics g) {
        // The letterbox around the view is cleared to black, then drawing is clipped to the view
        // so screens cannot draw outside it.
        g.setClip(0, 0, canvasWidth, canvasHeight);
        g.setColor(0xFF000000);
        int top = 0;
        if (viewHeight < canvasHeight) {
            top = canvasHeight - viewHeight >> 1;
            g.fillRect(0, 0, canvasWidth, top);
            g.fillRect(0, viewHeight + top, canvasWidth, canvasHeight - viewHeight - top);
        }
        if (viewWidth < canvasWidth) {
            int left = canvasWidth - viewWidth >> 1;
            g.fillRect(0, top, left, viewHeight);
            g.fillRect(left + viewWidth, top, canvasWidth - viewWidth - left, viewHeight);
        }
        clipView(g);
        // While loading, only the bar is drawn, and the transition does not advance.
        if (loading) {
            drawLoading(g);
            return;
        }
        if (screen != null) {
            screen.render(g);
        }
        if (showButtons) {
            drawButtons(g);
        }
        // Each style scales with how far the current phase has gone: progress while covering
        // (state 2), and length minus progress while uncovering (state 1).
        if (transitionState != 0) {
            switch (transitionIndex) {
                case 0: {
                    // Style 0 fills a centred square in each 16-pixel cell. Example: with length
                    // 8, covering at progress 4 gives shown = 8, a square inset 4 pixels in each
                    // cell; at progress 8 the cells are full.
                    int shown = 16 * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress) / transitionLength;
                    for (int y = viewHeight / 16; y >= 0; --y) {
                        for (int x = viewWidth / 16; x >= 0; --x) {
                            DrawUtil.fillBox(g, offsetX + x * 16 + (16 - shown) / 2, offsetY + y * 16 + (16 - shown) / 2, shown, shown, transitionColor);
                        }
                    }
                    break;
                }
                case 1: {
                    // Style 1 closes two bars from the top and bottom. At full progress h =
                    // (220+1)*L/(2L) = 110, so the two bars cover 220; the +1 closes odd heights
                    // too, since 221 gives 111 per bar.
                    int h = (viewHeight + 1) * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress) / (transitionLength << 1);
                    DrawUtil.fillBox(g, offsetX, offsetY, viewWidth, h, transitionColor);
                    DrawUtil.fillBox(g, offsetX, offsetY + viewHeight - h, viewWidth, h, transitionColor);
                    break;
                }
                case 2: {
                    int w = (viewWidth + 1) * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress) / (transitionLength << 1);
                    DrawUtil.fillBox(g, offsetX, offsetY, w, viewHeight, transitionColor);
                    DrawUtil.fillBox(g, offsetX + viewWidth - w, offsetY, w, viewHeight, transitionColor);
                    break;
                }
                case 3: {
                    // Style 3 fades: alpha is 255*phase/length placed in the top byte and combined
                    // with the colour's RGB. Example: length 8 at progress 4 gives alpha 127.
                    DrawUtil.fillBox(g, offsetX, offsetY, viewWidth, viewHeight, (255 * (transitionState == 2 ? transitionProgress : transitionLength - transitionProgress) / transitionLength << 24) | transitionColor & 0xFFFFFF);
                    break;
                }
                case 4: {
                    int rx;
                    int ry;
                    if (transitionState == 1) {
                        // Style 4 grows or shrinks a centred ellipse up to 1.5 times the view
                        // size, which is large enough to reach the corners.
                        rx = viewWidth * 3 * (transitionLength - transitionProgress) / (transitionLength << 1);
                        ry = viewHeight * 3 * (transitionLength - transitionProgress) / (transitionLength << 1);
                    } else {
                        rx = viewWidth * 3 * transitionProgress / (transitionLength << 1);
                        ry = viewHeight * 3 * transitionProgress / (transitionLength << 1);
                    }
                    g.setColor(transitionColor);
                    g.fillArc(offsetX + (viewWidth - rx >> 1), offsetY + (viewHeight - ry >> 1), rx, ry, 0, 360);
                    break;
                }
                case 5: {
                    // Style 5 splits the view into strips viewHeight/10 pixels tall, adding one
                    // more when that leaves a remainder. Strip i starts i frames later and grows
                    // over length minus parts frames, so the length must exceed parts. Example:
                    // height 220 and length 16, strip 2 at progress 8 gives 22*(8-2)/6 = 22, fully
                    // covered.
                    int parts = 10;
                    int partSize = viewHeight / parts;
                    if (partSize * parts < viewHeight) {
                        ++parts;
                    }
                    for (int i = 0; i <= parts; ++i) {
                        int offset = partSize * (transitionProgress - i) / (transitionLength - parts);
                        // Uncovering fills the strip below the offset, so the covered part shrinks
                        // from the top; covering fills offset pixels from the top of the strip.
                        if (transitionState == 1) {
                            int fullY = i * partSize;
                            DrawUtil.fillBox(g, offsetX, offsetY + offset + fullY, viewWidth, partSize - offset, transitionColor);
                            continue;
                        }
                        int fullY = i * partSize;
                        DrawUtil.fillBox(g, offsetX, offsetY + fullY, viewWidth, offset, transitionColor);
                    }
                    break;
                }
                case 6: {
                    // Style 6 is style 5 turned sideways, with vertical strips across the width.
                    int parts = 10;
                    int partSize = viewWidth / parts;
                    if (partSize * parts < viewWidth) {
                        ++parts;
                    }
                    for (int i = 0; i <= parts; ++i) {
                        int offset = partSize * (transitionProgress - i) / (transitionLength - parts);
                        if (transitionState == 1) {
                            int fullX = i * partSize;
                            DrawUtil.fillBox(g, offsetX + offset + fullX, offsetY, partSize - offset, viewHeight, transitionColor);
                            continue;
                        }
                        int fullX = i * partSize;
                        DrawUtil.fillBox(g, offsetX + fullX, offsetY, offset, viewHeight, transitionColor);
                    }
                    break;
                }
                default: {
                    transitionState = 0;
                }
            }
            // A phase ends on the paint where progress has reached the length: covering then
            // restarts as uncovering, and uncovering returns to idle.
            if (transitionProgress >= transitionLength) {
                if (transitionState == 2) {
                    beginTransition(1);
                    return;
                } else {
                    transitionState = 0;
                    return;
                }
            } else {
                ++transitionProgress;
                if (transitionProgress > transitionLength) {
                    transitionProgress = transitionLength;
                    return;
                }
            }
        }
    }

    public final void hideNotify() {
        // Marks the game as paused when the canvas is hidden.
        setPaused(true);
    }

    /**
     * Discards input so keys held while the canvas was hidden do not register.
     */
    public final void showNotify() {
        resetInput();
    }

    private static void addButton(Button button) {
        // Grows the array by one and puts the button last; the reverse scans below meet later
        // buttons first.
        int index = buttons.length;
        buttons = Button.resize(buttons, index, 1);
        buttons[index] = button;
    }

    /**
     * Sizes the button, positions it within the given area according to the anchor, then appends
     * it.
     */
    public static final void placeButton(Button button, int width, int height, int areaX, int areaY, int areaWidth, int areaHeight, int anchor) {
        button.setSize(width, height);
        button.setBounds(areaX, areaY, areaWidth, areaHeight, anchor);

        addButton(button);
    }

    public static final void clearButtons() {
        buttons = new Button[0];
    }

    public static final void resizeButtons(int count) {
        buttons = Button.resize(buttons, count, count - buttons.length);
    }

    /**
     * Returns the highest-indexed button with this id, or null when there is none.
     */
    private static Button getButtonById(int id) {
        int index = findButtonIndex(id);
        if (index < 0) {
            return null;
        }
        return buttons[index];
    }

    private static int findButtonIndex(int id) {
        for (int i = buttons.length - 1; i >= 0; --i) {
            if (buttons[i].id == id) {
                return i;
            }
        }
        return -1;
    }

    private static void disableButtons() {
        for (int i = buttons.length - 1; i >= 0; --i) {
            buttons[i].enabled = false;
        }
    }

    /**
     * Scans from the last button down and returns the first enabled one hit this frame, or -1.
     */
    private static int findTopTappedIndex() {
        for (int i = buttons.length - 1; i >= 0; --i) {
            if (isButtonTapped(i)) {
                return i;
            }
        }
        return -1;
    }

    public static final boolean isButtonTapped(int index) {
        return isTapped(buttons[index]);
    }

    /**
     * A disabled button never counts as tapped.
     */
    private static boolean isTapped(Button button) {
        return button.enabled && hitTest(button.x, button.y, button.width, button.height);
    }

    private static boolean hasTappedButton(int id) {
        for (int i = buttons.length - 1; i >= 0; --i) {
            if (buttons[i].id == id && isButtonTapped(i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Paints from the last button to the first.
     */
    public static final void drawButtons(Graphics g) {
        for (int i = buttons.length - 1; i >= 0; --i) {
            buttons[i].paint(g);
        }
    }

    /**
     * Builds the menu buttons in a fixed order that later code reaches by index: item pictures 0
     * to 13 (ids 0 to -13), then the previous arrow, next arrow, picture -17, SELECT and BACK.
     * buttons must therefore be empty on entry, as resetMenu leaves it. When progressTo >
     * progressFrom it also reports progress: from 0 to 100 the target rises by 5, 30 and 30, then
     * jumps to 100.
     */
    public static void setupMenu(int root, int progressFrom, int progressTo) {
        int loadDelta = progressTo - progressFrom;
        boolean trackProgress = loadDelta > 0;
        if (trackProgress) {
            if (progressFrom == 0) {
                startLoading();
            }
            DrawUtil.loadTarget += 5 * loadDelta / 100;
        }
        // The menu is centred horizontally, 90% of the way down the view.
        menuX = offsetX + (viewWidth >> 1);
        menuY = offsetY + viewHeight * 9 / 10;
        pendingMenuMode = 0;
        menuRoot = (byte)root;
        selGroup = menuRoot;
        selIndex = 0;
        homeGroup = menuRoot;
        homeIndex = 0;
        if (trackProgress) {
            DrawUtil.loadTarget += 30 * loadDelta / 100;
        }
        DrawUtil.openPack("/menu.pak");
        // Images 0 to 17 are read from the pack in order, and the pack is closed before any of
        // them is used.
        Image[] images = new Image[18];
        for (int i = 0; i < images.length; ++i) {
            images[i] = DrawUtil.loadImage(i);
        }
        DrawUtil.closePack();
        if (trackProgress) {
            DrawUtil.loadTarget += 30 * loadDelta / 100;
        }
        DrawUtil.setFontSize(8);
        int pictureW = images[17].getWidth();
        int pictureH = images[17].getHeight();
        // All item pictures are stacked at the same spot with the size of image 17, so only the
        // enabled one is seen and can be tapped.
        for (int i = 0; i < 14; ++i) {
            placeButton(new Button(-i, images[i]), pictureW, pictureH, menuX, menuY, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        }
        Image arrowImage = images[16];
        int arrowW = arrowImage.getWidth();
        int arrowH = arrowImage.getHeight();
        // Item picture 3 has the same bounds as every item, so it serves as the reference for
        // placing the arrows on either side.
        Button label = buttons[3];
        Button previousArrow = new Button(Button.PREVIOUS, arrowImage);
        placeButton(previousArrow, arrowW, arrowH, label.x, label.y, 0, label.height, Graphics.RIGHT | Graphics.VCENTER);
        Button nextArrow = new Button(Button.NEXT, arrowImage);
        nextArrow.transform = 2;
        placeButton(nextArrow, arrowW, arrowH, label.x + label.width, label.y, 0, label.height, Graphics.LEFT | Graphics.VCENTER);
        placeButton(new Button(-17, images[17]), 0, 0, menuX, menuY, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        int softW = images[14].getWidth();
        int softH = images[14].getHeight();
        // SELECT and BACK sit in the bottom-left and bottom-right corners of the view.
        placeButton(new Button(Button.SELECT, images[14]), softW, softH, offsetX, offsetY, viewWidth, viewHeight, Graphics.LEFT | Graphics.BOTTOM);
        placeButton(new Button(Button.BACK, images[15]), softW, softH, offsetX, offsetY, viewWidth, viewHeight, Graphics.RIGHT | Graphics.BOTTOM);
        // One slot per entry in menuTargets; only the groups that initMenuItems fills are
        // non-null.
        menuItems = new byte[menuTargets.length][];
        initMenuItems();
        if (trackProgress) {
            DrawUtil.loadTarget = progressTo;
        }
    }

    public static void resetMenu() {
        menuItems = null;
        clearButtons();
    }

    private static void initMenuItems() {
        // The item lists depend on menuRoot. With root 0, game byte 0 at its default of -1 leaves
        // item 4 out. Item 0, as used in group 2, acts as a back entry in handleMenuInput.
        switch (menuRoot) {
            case 0: {
                menuItems[0] = getGameByte(0) == -1 ? new byte[]{3, 5, 6, 2} : new byte[]{4, 3, 5, 6, 2};
                break;
            }
            case 2: {
                menuItems[2] = new byte[]{0, 5, 6, 1};
                break;
            }
        }
    }

    private static void handleMenuAction(int actionId) {
        // Actions 8 to 11 store 1, 2, 3 and 0 in group 0's byte 0, and actions 12 and 13 store 1
        // and 0 in its byte 1 (13 minus the id). Each marks the menu dirty and rebuilds the item
        // lists.
        switch (actionId) {
            default: {
                return;
            }
            // Screen 0 has no case in the main loop, so this ends the game.
            case 2: {
                goToScreen(0);
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                setByteValue(0, 1);
                menuDirty = true;
                initMenuItems();
                return;
            }
            case 9: {
                setByteValue(0, 2);
                menuDirty = true;
                initMenuItems();
                return;
            }
            case 10: {
                setByteValue(0, 3);
                menuDirty = true;
                initMenuItems();
                return;
            }
            case 11: {
                setByteValue(0, 0);
                menuDirty = true;
                initMenuItems();
                return;
            }
            case 12:
            case 13: {
                setByteValue(1, 13 - actionId);
                menuDirty = true;
                initMenuItems();
                return;
            }
            // Actions 5 and 6 open dialog modes 1 and 2 behind a transition.
            case 5: {
                startTransition();
                pendingMenuMode = 1;
                return;
            }
            case 6: {
                startTransition();
                pendingMenuMode = 2;
            }
        }
    }

    private static final void updateMenuVisibility(boolean select, boolean back, boolean items) {
        // Disables every button, then enables only the ones wanted; the item button is found by
        // index because an item id equals its index. This relies on setupMenu having placed
        // SELECT, BACK, the arrows and -17, since getButtonById returns null otherwise.
        disableButtons();
        getButtonById(Button.SELECT).enabled = select;
        getButtonById(Button.BACK).enabled = back;
        if (items) {
            buttons[menuItems[selGroup][selIndex]].enabled = true;
            getButtonById(Button.PREVIOUS).enabled = true;
            getButtonById(Button.NEXT).enabled = true;
            getButtonById(-17).enabled = true;
        }
    }

    /**
     * Handles menu navigation and menu-side actions.
     * Returns the chosen action id, -2 when leaving the root group, or -1 otherwise.
     */ 
    public static int handleMenuInput() {
        // A pending mode is applied once, on the first call after it is set, and replaces any open
        // dialog.
        if (pendingMenuMode >= 0) {
            menuMode = pendingMenuMode;
            pendingMenuMode = -1;
            dialog = null;
            switch (menuMode) {
                case 0: {
                    updateMenuVisibility(true, true, true);
                    break;
                }
                case 1: {
                    updateMenuVisibility(false, true, false);
                    // The dialog leaves room at the bottom for the BACK button; its text is entry
                    // 18 of menu.pak.
                    dialog = new MessageBox(0, viewWidth, viewHeight - 1 - getButtonById(Button.BACK).height, -1, 0xFF000000, 0, 0);
                    dialog.setText(DrawUtil.decodeText(DrawUtil.readEntry("/menu.pak", 18)));
                    break;
                }
                case 2: {
                    updateMenuVisibility(false, true, false);
                    dialog = new MessageBox(2, viewWidth, viewHeight - 1 - getButtonById(Button.BACK).height, -1, 0xFF000000, 0xFF000000, 0);
                    dialog.setText(pendingText);
                    dialog.style = 3;
                    break;
                }
            }
        }
        switch (menuMode) {
            case 0: {
                // The arrow gap pulses with the frame counter through MathUtil.wave.
                menuSpacing = 2 + (MathUtil.wave(DrawUtil.frameCounter << 10) * 2 >> 6);
                Button label = buttons[3];
                // The arrows are the fifth- and fourth-last buttons as setupMenu places them;
                // buttons placed after the menu would shift these positions.
                Button previousArrow = buttons[buttons.length - 5];
                Button nextArrow = buttons[buttons.length - 4];
                previousArrow.x = (short)(label.x - previousArrow.width - menuSpacing);
                nextArrow.x = (short)(label.x + label.width + menuSpacing);
                int topIndex = findTopTappedIndex();
                // A tapped button with an id of 0 or below, such as the item picture or -17, is
                // treated as SELECT.
                byte topId = topIndex >= 0 ? buttons[topIndex].id : Button.NONE;
                if (topId <= 0) {
                    topId = Button.SELECT;
                }
                // Back fires on key mask 1179648 (the bits 131072 and 1048576), a BACK tap, or
                // confirming item 0. Leaving first saves group 0 if an action changed it.
                if (isKeyDown(1179648) || topId == Button.BACK || menuItems[selGroup][selIndex] == 0 && (isKeyDown(327712) || topId == Button.SELECT)) {
                    if (menuDirty) {
                        menuDirty = false;
                        saveData(0);
                    }
                    if (selGroup == menuRoot) {
                        // -2 tells the caller that the menu was left from its root group.
                        return -2;
                    }
                    boolean selected = false;
                    for (int groupIndex = 0; groupIndex < menuItems.length; ++groupIndex) {
                        if (menuItems[groupIndex] != null) {
                            for (int itemIndex = 0; itemIndex < menuItems[groupIndex].length; ++itemIndex) {
                                // Go back to the item that opened the current group.
                                if (menuItems[groupIndex][itemIndex] == menuTargets[selGroup]) {
                                    selGroup = (byte)groupIndex;
                                    selIndex = (byte)itemIndex;
                                    selected = true;
                                    break;
                                }
                            }
                            if (selected) {
                                pendingMenuMode = 0;
                                break;
                            }
                        }
                    }
                } else if (isKeyDown(32832) || topId == Button.NEXT) {
                    // Mask 32832 covers codes -4, 5 and 54, and mask 16400 below covers -3, 2 and
                    // 52. Both directions wrap: with 4 items, next from index 3 goes to 0 and
                    // previous from 0 goes to 3.
                    selIndex = (byte)(selIndex + 1);
                    if (selIndex >= menuItems[selGroup].length) {
                        selIndex = 0;
                    }
                    pendingMenuMode = 0;
                } else if (isKeyDown(16400) || topId == Button.PREVIOUS) {
                    selIndex = (byte)(selIndex - 1);
                    if (selIndex < 0) {
                        selIndex = (byte)(menuItems[selGroup].length - 1);
                    }
                    pendingMenuMode = 0;
                } else if (isKeyDown(327712) || topId == Button.SELECT) {
                    // Confirming either descends into a group whose target equals the selected
                    // item, starting at its first item, or runs the item as an action and returns
                    // its id; -1 is returned after a descent.
                    boolean movedDown = false;
                    for (int groupIndex = 0; groupIndex < menuTargets.length; ++groupIndex) {
                        // Open the group whose target is the selected item.
                        if (menuItems[selGroup][selIndex] != menuTargets[groupIndex] || menuItems[groupIndex] == null) continue;
                        selGroup = (byte)groupIndex;
                        selIndex = 0;
                        movedDown = true;
                        break;
                    }
                    pendingMenuMode = 0;
                    byte actionId = -1;
                    if (!movedDown) {
                        actionId = menuItems[selGroup][selIndex];
                        handleMenuAction(actionId);
                    }
                    return actionId;
                }
                return -1;
            }
            case 1: 
            case 2: {
                // Dialog modes only wait for back, which returns to the carousel behind a
                // transition.
                dialog.update();
                if (isKeyDown(1179648) || hasTappedButton(Button.BACK)) {
                    startTransition();
                    pendingMenuMode = 0;
                } 
                return -1;
            }
        }
        return -1;
    }

    public static void drawMenu(Graphics g) {
        // Only the dialog modes paint here; in mode 0 the menu is the buttons that paint draws.
        switch (menuMode) {
            case 1:
            case 2: {
                fillView(g, 0xFF000000);
                dialog.draw(g, offsetX, offsetY);
                return;
            }
        }
    }

    public static void setTranslation(int x, int y) {
        // Applies to effects drawn from then on.
        translateX = x;
        translateY = y;
    }

    public static void addEffect(int[] effect) {
        // The new effect goes last and the array grows by one.
        int index = effects.length;
        effects = DrawUtil.resize(effects, index, 1);
        effects[index] = effect;
    }

    public static void drawEffects(Graphics g) {
        // Runs from the end so that removing an entry does not shift those still to be visited. An
        // effect is drawn on each call while its life is positive and removed on the call after it
        // reaches 0, so a life of 3 draws three frames.
        for (int index = effects.length - 1; index >= 0; --index) {
            int[] effect = effects[index];
            if (effect[1] <= 0) {

                // Effect life is used up: remove it from the array.
                effects = DrawUtil.resize(effects, index, -1);
                continue;
            }
            // Type 0 draws a ring and type 1 a grid between the two translated points, with
            // effect[6] as the last argument; any other type draws nothing but still ages.
            switch (effect[0]) {
                case 0: {
                    DrawUtil.drawRing(g, translateX + effect[2], translateY + effect[3], translateX + effect[4], translateY + effect[5], effect[6]);
                    break;
                }
                case 1: {
                    DrawUtil.drawGrid(g, translateX + effect[2], translateY + effect[3], translateX + effect[4], translateY + effect[5], 6, 12, 9, effect[6]);
                    break;
                }
            }
            // Decrease effect life every frame.
            --effect[1];
        }
    }
}
