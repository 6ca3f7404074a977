/*
 * Plays one new game from the cover through its first talk, fights, a knock-out, items, two
 * missions and a map change, ending at the pause menu. Each test takes the screen, map and hero
 * that the test before left, so NAME_ASCENDING order is needed. attackNearest hands the closest
 * layer-5 sprite to Phone.attack, which makes one walk or fire step per call, and waitFor repeats
 * it until its condition holds. Values such as dataShorts[0], read here as hp, and scene fields
 * are written directly to reach states quickly.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One new game: its first talk, walking, fights, a knock-out, items, missions and exits, the pause menu; in this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    private static void attackNearest() {
        Sprite target = null;
        Sprite hero = Phone.hero();
        for (Sprite s : Phone.world().layers[5]) {
            // The distance is |dx| + |dy|; the strict < keeps the earlier sprite on a tie. An
            // empty layer leaves target null, and Phone.attack then walks right.
            if (target == null || Math.abs(s.posX - hero.posX) + Math.abs(s.posY - hero.posY) < Math.abs(target.posX - hero.posX) + Math.abs(target.posY - hero.posY)) {
                target = s;
            }
        }
        Phone.attack(target);
    }

    @Test
    public void t1NewGameSavesProgressAndPlaysTheFirstTalk() {
        Phone.press(Phone.FIRE);
        // Action 3 starts a new game.
        Phone.choose(3);
        Phone.waitFor(() -> Phone.screen() instanceof BattleScene && GameCanvas.currentScreen == 1 && Phone.idle());
        // Record 1 is also where Phone.saveProgress writes.
        assertNotNull("progress was saved", DrawUtil.readRecord(1));
        assertEquals(0, Phone.number("missionId"));
        assertEquals("the first map", 1, Phone.number("mapId"));
        assertNotNull(Phone.scene("messageBox"));
    }

    @Test
    public void t2TalkShowsThePortraitAndFireEndsIt() {
        Phone.waitFor(() -> Phone.scene("portrait") != null);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.currentScreen == 0);
        assertNull(Phone.scene("messageBox"));
        assertTrue("the HUD's soft buttons", GameCanvas.buttons[0].enabled && GameCanvas.buttons[1].enabled);
        // state 3, as a closed talk leaves it after missions 11, 17, 28, 30, 45 and 57, needs no text lines
        Phone.set(Phone.screen(), "talkType", (byte) 3);
        // Queuing screen 1 with talkType 3 reopens a talk, which endTalk then closes.
        GameCanvas.queueScreen(1);
        Phone.waitFor(() -> GameCanvas.currentScreen == 1 && Phone.scene("messageBox") != null);
        Phone.endTalk();
    }

    @Test
    public void t3HeroWalksAndTheViewFollows() {
        int x = Phone.hero().posX;
        // Holding right for 1500 ms of frames must move the hero more than 30 px and scroll the
        // camera off 0.
        Phone.hold(Phone.RIGHT, 1500);
        assertTrue(Phone.hero().posX > x + 30);
        assertTrue(Phone.world().camera.x > 0);
    }

    @Test
    public void t4EnemiesComeFightAndLeaveWhenDefeated() {
        // The hero keeps attacking, or walking right while there is no target, until an enemy is
        // in layer 5.
        Phone.waitFor(() -> {
            attackNearest();
            return Phone.world().layers[5].length > 0;
        });
        // Keys are compared by reference, so each sprite instance keeps the hp it had when first
        // seen.
        Map<Sprite, Short> hp = new IdentityHashMap<>();
        // A one-slot array lets the lambda pass its result out.
        Sprite[] hurt = new Sprite[1];
        Phone.waitFor(60, () -> {
            Phone.hero().dataShorts[0] = 100;
            for (Sprite s : Phone.world().layers[5]) {
                // putIfAbsent keeps the first-seen hp, so a later drop below it marks that sprite
                // as hurt.
                hp.putIfAbsent(s, s.dataShorts[0]);
                if (s.dataShorts[0] < hp.get(s)) {
                    hurt[0] = s;
                }
            }
            if (hurt[0] == null) {
                attackNearest();
            }
            return hurt[0] != null;
        });
        Phone.waitFor(60, () -> {
            if (GameCanvas.currentScreen != 0) {
                Phone.press(Phone.FIRE);
            }
            return Phone.hero().dataShorts[0] < 100;
        });
        // At 1 hp, the next hit defeats that enemy.
        hurt[0].dataShorts[0] = 1;
        Phone.waitFor(60, () -> {
            Phone.hero().dataShorts[0] = 100;
            Phone.attack(hurt[0]);
            // A defeated enemy is removed from layer 5.
            return !Arrays.asList(Phone.world().layers[5]).contains(hurt[0]);
        });
    }

    @Test
    public void t5KnockedOutHeroGetsTheScreenAndStartsAgain() {
        // At 1 hp, the hero falls to the next enemy hit.
        Phone.hero().dataShorts[0] = 1;
        Phone.waitFor(60, () -> {
            // The knock-out shows as screen 1 with talkType 9 and talkEntry 5. Other talks are
            // closed with fire, and with no enemy near the hero walks right to meet one.
            boolean knockedOut = GameCanvas.currentScreen == 1 && Phone.number("talkType") == 9 && Phone.number("talkEntry") == 5;
            if (GameCanvas.currentScreen == 1 && !knockedOut) {
                Phone.press(Phone.FIRE);
            } else if (GameCanvas.currentScreen == 0 && Phone.world().layers[5].length == 0) {
                Phone.hold(Phone.RIGHT, 300);
            }
            return knockedOut;
        });
        Phone.waitFor(() -> {
            Phone.press(Phone.FIRE);
            // Fire moves on until the hero is back at 100 hp in mission 0.
            return GameCanvas.currentScreen == 0 && Phone.hero().dataShorts[0] == 100 && Phone.number("missionId") == 0;
        });
    }

    @Test
    public void t6ItemsAreUsedWithTheirKeysAndShownWithTheLeftSoftKey() {
        short[] items = Phone.items();
        // Each of the first three item counts is set to 2, so each use below must leave 1.
        items[0] = items[1] = items[2] = 2;
        Sprite hero = Phone.hero();
        hero.dataShorts[0] = 50;
        // Key 0 uses item 0, which takes one from its count and raises hp above 50.
        Phone.press(Phone.KEY_0);
        assertEquals(1, items[0]);
        assertTrue(hero.dataShorts[0] > 50);
        // Pound uses item 1, which sets dataBytes[4] to 1.
        Phone.press(Phone.POUND);
        assertEquals(1, items[1]);
        assertEquals("power boost", 1, hero.dataBytes[4]);
        // A non-zero dataShorts[3] leads the game to set hintFlags bit 0; fire closes any talk on
        // the way.
        hero.dataShorts[3] = 300;
        Phone.waitFor(() -> {
            if (GameCanvas.currentScreen == 1) {
                Phone.press(Phone.FIRE);
            }
            return GameCanvas.currentScreen == 0 && (Phone.number("hintFlags") & 1) != 0;
        });
        Phone.frames(8);
        Phone.waitFor(() -> {
            if (GameCanvas.currentScreen == 1) {
                Phone.press(Phone.FIRE);
            }
            return GameCanvas.currentScreen == 0 && Phone.idle();
        });
        // Star uses item 2, which sets dataShorts[3] back to 0.
        Phone.press(Phone.STAR);
        assertEquals(1, items[2]);
        assertEquals("poison cured", 0, hero.dataShorts[3]);
        // Left soft opens screen 4, where down moves currentRow to 1 and right soft goes back.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentScreen == 4 && Phone.idle());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.number("currentRow"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentScreen == 0);
    }

    @Test
    public void t7MissionsCompleteAndTheExitLeadsToTheNextMap() {
        Phone.waitFor(120, () -> {
            for (Sprite s : Phone.world().layers[5]) {
                // Capping every enemy at 1 hp lets each hit defeat one until mission 2 is reached.
                s.dataShorts[0] = (short) Math.min(s.dataShorts[0], 1);
            }
            Phone.hero().dataShorts[0] = 100;
            attackNearest();
            return Phone.number("missionId") == 2 && GameCanvas.currentScreen == 0;
        });
        Phone.waitFor(() -> {
            Phone.hold(Phone.RIGHT, 600);
            return Phone.number("mapId") == 0;
        });
        // After the map change, the hero starts near the left edge, below x 40.
        Phone.waitFor(() -> GameCanvas.currentScreen == 0 && Phone.hero().posX < 40);
    }

    @Test
    public void t8PauseMenuResumesHelpsAndQuits() {
        // Right soft opens pause screen 7. Action 0 resumes, 5 opens help and 1 quits to the
        // cover.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentScreen == 7 && GameCanvas.menuItems != null);
        Phone.choose(0);
        Phone.waitFor(() -> GameCanvas.currentScreen == 0);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentScreen == 7);
        Phone.choose(5);
        Phone.waitFor(() -> GameCanvas.menuMode == 1);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCanvas.menuMode == 0);
        Phone.choose(1);
        Phone.waitFor(() -> Phone.screen() instanceof CoverScreen);
    }
}
