/*
 * Runs the game from a save made before the last missions, through the boss fight, to the ending
 * and back to the cover. t1 writes game byte 8 and a mission-59 save, walks down to map 5, then
 * attacks the layer-5 sprite with spriteId 12 until mission 60 starts, the boss loses hp, it hits
 * the hero, and mission 61 follows. t2 starts from the screen t1 left, which NAME_ASCENDING order
 * ensures.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** From a save before the last missions (the first boss beaten: byte 8 is 30), the boss fight, then the ending. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LastMissionTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    /**
     * Returns null until a sprite with id 12 is in layer 5, which is why the first wait checks for
     * null before it compares.
     */
    private static Sprite boss() {
        for (Sprite s : Phone.world().layers[5]) {
            if (s.spriteId == 12) {
                return s;
            }
        }
        return null;
    }

    private static void attackBoss() {
        // The hero's hp is refilled before each attack so that the long waits cannot end in a
        // knock-out.
        Phone.hero().dataShorts[0] = 100;
        Phone.attack(boss());
    }

    @Test
    public void t1BossShowsItsBarAttacksAndIsDefeated() {
        // The byte is set before saveProgress so that saveData(1) writes it with the rest of the
        // save.
        GameCanvas.setGameByte(8, 30);
        Phone.saveProgress(59, 1, 41, 12, 0, new int[][] { { 0, 5, 2 } });
        Phone.continueGame();
        Phone.waitFor(() -> {
            Phone.hold(Phone.DOWN, 400);
            return Phone.number("mapId") == 5;
        });
        Phone.waitFor(60, () -> {
            attackBoss();
            return Phone.number("missionId") == 60 && boss() != null && Phone.scene("enemy") == boss();
        });
        Sprite boss = boss();
        // The hp is read once, and the wait below compares against this value.
        int hp = boss.dataShorts[0];
        Phone.waitFor(60, () -> {
            attackBoss();
            return boss.dataShorts[0] < hp;
        });
        Phone.waitFor(60, () -> {
            // Fire closes any talk that opens while the test waits for the boss to hit the hero.
            if (GameCanvas.currentScreen != 0) {
                Phone.press(Phone.FIRE);
            }
            return Phone.hero().dataShorts[0] < 100;
        });
        // At 1 hp, the next hit defeats the boss and moves the game to mission 61.
        boss.dataShorts[0] = 1;
        Phone.waitFor(60, () -> {
            attackBoss();
            return Phone.number("missionId") == 61;
        });
    }

    @Test
    public void t2EndingTextThenAKeyReturnsToTheCover() {
        Phone.waitFor(() -> {
            // Fire goes through the remaining talk until the ending screen 8 is up and idle.
            if (GameCanvas.currentScreen == 1) {
                Phone.press(Phone.FIRE);
            }
            return GameCanvas.currentScreen == 8 && Phone.idle();
        });
        Phone.waitFor(() -> Phone.scene("messageBox") != null);
        // Sixty frames pass before the key, so that the key press does not fall inside the message
        // box's first frames.
        Phone.frames(60);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> Phone.screen() instanceof CoverScreen);
    }
}
