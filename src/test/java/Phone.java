import java.lang.reflect.Field;

import org.microemu.app.Headless;

/**
 * Test helper: runs the game's MIDlet in MicroEmulator without a window (once per test JVM) and presses its keys.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int KEY_0 = 48, STAR = 42, POUND = 35;

    interface Condition {
        boolean holds();
    }

    static void start() {
        if (GameCanvas.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
            waitFor(() -> screen() instanceof CoverScreen && GameCanvas.currentScreen == 0 && idle());
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** No loading, no transition and no screen change waiting. */
    static boolean idle() {
        return !GameCanvas.loading && GameCanvas.transitionState == 0 && GameCanvas.queuedScreen < 0;
    }

    /** Waits up to 20 s for the condition; fails the test when it does not come. */
    static void waitFor(Condition c) {
        waitFor(20, c);
    }

    static void waitFor(int seconds, Condition c) {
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

    static void hold(int key, int ms) {
        waitIdle();
        GameCanvas.instance.keyPressed(key);
        sleep(ms);
        GameCanvas.instance.keyReleased(key);
        sleep(150);
    }

    static Object screen() {
        return get(GameCanvas.class, null, "screen");
    }

    static Object get(Class<?> type, Object o, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Object o, String name, Object value) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(o, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A field of the running game scene. */
    static Object scene(String name) {
        return get(BattleScene.class, screen(), name);
    }

    static GameCanvas2 world() {
        return ((BattleScene) screen()).canvas;
    }

    static Sprite hero() {
        return world().layers[3][0];
    }

    /** The action id of the menu label now selected. */
    static int selectedAction() {
        for (int i = 0; i < 14; i++) {
            if (GameCanvas.sprites[i].enabled) {
                return -GameCanvas.sprites[i].id;
            }
        }
        return -1;
    }

    /** Moves the menu selection to the label of an action and picks it. */
    static void choose(int action) {
        for (int i = 0; i < 6 && selectedAction() != action; i++) {
            press(RIGHT);
        }
        if (selectedAction() != action) {
            throw new AssertionError("no menu item " + action);
        }
        press(FIRE);
    }
}
