import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: runs the game's MIDlet in MicroEmulator without a window (once per test JVM) and presses its keys.
 */
final class Phone {
    /**
     * Key codes handed to keyPressed. The digit, star and pound keys use their character codes:
     * '0' is 48, '*' is 42 and '#' is 35.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_0 = 48, STAR = 42, POUND = 35;

    interface Condition {
        boolean holds();
    }

    static void start() {
        // The emulator runs once per JVM; all test classes share this one game.
        if (GameCanvas.instance == null) {
            System.setProperty("java.awt.headless", "true");
            // Loaded by the system class loader, the tests see the same static GameCanvas fields
            // as the running MIDlet.
            Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
            waitFor(() -> screen() instanceof CoverScreen && GameCanvas.currentScreen == 0 && idle());
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Wrapped unchecked, so the waits and the lambdas need no throws clause.
            throw new RuntimeException(e);
        }
    }

    /** No loading, no transition and no screen change waiting. */
    static boolean idle() {
        return !GameCanvas.loading && GameCanvas.transitionState == 0 && GameCanvas.queuedScreen < 0;
    }

    /** Waits up to 40 s for the condition; fails the test when it does not come. */
    static void waitFor(Condition c) {
        waitFor(40, c);
    }

    static void waitFor(int seconds, Condition c) {
        // Polls every 20 ms. The condition is checked before the deadline, so one that holds on
        // the last poll still passes. The seconds are multiplied as a long to avoid int overflow.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !c.holds(); sleep(20)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: screen " + GameCanvas.currentScreen + " of " + screen());
            }
        }
    }

    static void waitIdle() {
        waitFor(Phone::idle);
        sleep(150);
    }

    static void press(int key) {
        hold(key, 150);
    }

    /** Holds the key for as many game frames as ms takes at the game's pace, so that a slow machine walks as far. */
    static void hold(int key, int ms) {
        // A key sent while loading, in a transition or with a screen change queued could be lost.
        waitIdle();
        GameCanvas.instance.keyPressed(key);
        // At least 2 frames. For example, with a frameDelay of 50, hold(RIGHT, 1500) lasts 30
        // frames.
        frames(Math.max(2, ms / GameCanvas.frameDelay));
        GameCanvas.instance.keyReleased(key);
        // Two frames after release, so that the game sees the release before the next key.
        frames(2);
    }

    static void frames(int count) {
        int end = DrawUtil.frameCounter + count;
        waitFor(() -> DrawUtil.frameCounter >= end);
    }

    static Object screen() {
        return get(GameCanvas.class, null, "screen");
    }

    static Object get(Class<?> type, Object o, String name) {
        try {
            // The field must be declared on the given type itself; inherited fields are not found.
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            // Looks only in the runtime class of o, so a field declared in a superclass is not
            // found.
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of the running game scene. */
    static Object scene(String name) {
        // Only works while the screen is a BattleScene; otherwise the reflective read fails.
        return get(BattleScene.class, screen(), name);
    }

    static int number(String field) {
        return ((Number) scene(field)).intValue();
    }

    /** The item counts and the coins. */
    static short[] items() {
        // The game's own array: writes change the running game. Index 6 holds the coins.
        return (short[]) scene("itemCounts");
    }

    /** Attacks the target once, walking up to it first; walks on when there is none; ends a talk that comes. */
    static void attack(Sprite target) {
        Sprite hero = hero();
        if (GameCanvas.currentScreen != 0) {
            press(FIRE);
        } else if (target == null) {
            hold(RIGHT, 300);
        } else if (Math.abs(target.posY - hero.posY) > 4) {
            // Lines up vertically first, to within 4 px, then horizontally. The check treats
            // facing == 6 as the state that suits a target on the left.
            hold(target.posY < hero.posY ? UP : DOWN, 100);
        } else if (Math.abs(target.posX - hero.posX) > 26 || (target.posX < hero.posX) != (hero.facing == 6)) {
            hold(target.posX < hero.posX ? LEFT : RIGHT, 120);
        } else {
            press(FIRE);
        }
    }

    static GameCanvas2 world() {
        return ((BattleScene) screen()).world;
    }

    static Sprite hero() {
        return world().layers[3][0];
    }

    /**
     * Saves progress as the game does (record 1): mission, its stage, the hero's tile, coins and the exits open
     * ({map, exit, state} rows), then goes back to the cover so that its menu offers to continue.
     */
    static void saveProgress(int mission, int stage, int tileX, int tileY, int coins, int[][] exits) {
        GameCanvas.setGameByte(0, mission);
        GameCanvas.setGameByte(2, stage);
        GameCanvas.setShortValue(8, tileX);
        GameCanvas.setShortValue(9, tileY);
        GameCanvas.setShortValue(6, coins);
        for (int[] exit : exits) {
            // An exit's byte is 13, plus the lengths of all earlier maps' switchIds rows, plus the
            // exit's index in its own map's row. For example, with a 5-long row for map 0, exit
            // index 2 on map 1 is byte 13 + 5 + 2 = 20. The exit id must be in its map's row, or
            // the search runs past the row's end.
            int k = 13;
            for (int j = 0; j < exit[0]; j++) {
                k += BattleScene.switchIds[j].length;
            }
            for (int i = 0; BattleScene.switchIds[exit[0]][i] != exit[1]; i++) {
                k++;
            }
            GameCanvas.setGameByte(k, exit[2]);
        }
        GameCanvas.saveData(1);
        // Back to the cover, whose menu then offers to continue.
        GameCanvas.goToScreen(2);
        waitFor(() -> screen() instanceof CoverScreen && idle());
    }

    /** Continues the saved game from the title menu. */
    static void continueGame() {
        press(FIRE);
        waitFor(() -> GameCanvas.currentScreen == 1);
        if (selectedAction() != 4) {
            throw new AssertionError("continue is not offered first");
        }
        press(FIRE);
        waitFor(() -> screen() instanceof BattleScene && GameCanvas.currentScreen == 0 && idle());
    }

    /** Presses fire until the talk ends. */
    static void endTalk() {
        waitFor(() -> {
            if (GameCanvas.currentScreen == 1) {
                press(FIRE);
            }
            return GameCanvas.currentScreen != 1 && idle();
        });
    }

    /** The action id of the menu label now selected. */
    static int selectedAction() {
        for (int i = 0; i < 14; i++) {
            if (GameCanvas.buttons[i].enabled) {
                // The first enabled of the 14 buttons, with its id negated; -1 when none is
                // enabled.
                return -GameCanvas.buttons[i].id;
            }
        }
        return -1;
    }

    /** Moves the menu selection to the label of an action and picks it. */
    static void choose(int action) {
        // At most 6 steps right; fails when the action is not reached.
        for (int i = 0; i < 6 && selectedAction() != action; i++) {
            press(RIGHT);
        }
        if (selectedAction() != action) {
            throw new AssertionError("no menu item " + action);
        }
        press(FIRE);
    }
}
