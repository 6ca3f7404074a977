/*
 * Continues saved games that Phone.saveProgress builds, which writes record 1 and returns to the
 * cover so that continue is offered. t1 saves mission 3 in the town with 30 coins and item 0 at 4,
 * and t2 shops from where t1 left the hero, so the tests depend on NAME_ASCENDING order. t3 makes
 * a new save with three exits open and walks through them and back.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Continue a saved game in the town, shop with the shop keeper, then walk through the later missions' exits. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGameTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void t1ContinueResumesTheSavedMissionMapAndItems() {
        // Short value 0 is set before saving, and it comes back as item 0's count.
        GameCanvas.setShortValue(0, 4);
        Phone.saveProgress(3, 1, 26, 6, 30, new int[0][]);
        Phone.continueGame();
        assertEquals(3, Phone.number("missionId"));
        assertEquals("the town", 0, Phone.number("mapId"));
        assertEquals(4, Phone.items()[0]);
        assertEquals(30, Phone.items()[6]);
        // posX divided by the tile width gives the saved tile column 26.
        assertEquals(26, Phone.hero().posX / Phone.world().tileWidth);
    }

    @Test
    public void t2ShopSellsUpgradesAndAnswersTooFewCoins() {
        // A short step right and fire start the shop keeper's talk; once it ends, the shop opens
        // as screen 5.
        Phone.hold(Phone.RIGHT, 70);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.currentScreen == 1);
        Phone.endTalk();
        Phone.waitFor(() -> GameCanvas.currentScreen == 5 && Phone.idle());
        short[] items = Phone.items();
        Phone.press(Phone.FIRE);
        while (Phone.number("buyCount") != 1) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        // One potion takes item 0 from 4 to 5 and the coins from 30 to 18, a price of 12.
        assertEquals("a potion bought", 5, items[0]);
        assertEquals(18, items[6]);
        // Three coins are below the price of 12, so the next buy leaves both counts unchanged.
        items[6] = 3;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("nothing bought with too few coins", 5, items[0]);
        assertEquals(3, items[6]);
        // Down moves to the upgrade. Without materials, the answer is talkEntry 0x43; with slots 3
        // to 5 at 20, it is 0x44 and potionLevel goes to 2.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("too few materials is answered", 0x43, Phone.number("talkEntry"));
        Phone.press(Phone.FIRE);
        items[3] = items[4] = items[5] = 20;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(0x44, Phone.number("talkEntry"));
        assertEquals("the upgrade", 2, Phone.number("potionLevel"));
        Phone.press(Phone.FIRE);
        // Right soft leaves the shop through a last talk, and endTalk returns the game to screen
        // 0.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentScreen == 1);
        Phone.endTalk();
        assertEquals(0, GameCanvas.currentScreen);
    }

    @Test
    public void t3BackFromMap16TheHeroStandsAtTheExitItTook() {
        // The three exits open the way from map 0 to 17, from 17 to 16 and from 16 back to 17.
        Phone.saveProgress(48, 1, 19, 12, 0, new int[][] { { 0, 17, 1 }, { 17, 16, 1 }, { 16, 17, 1 } });
        Phone.continueGame();
        Phone.waitFor(() -> {
            Phone.hold(Phone.DOWN, 400);
            return Phone.number("mapId") == 17;
        });
        Phone.waitFor(() -> {
            Phone.hold(Phone.RIGHT, 600);
            return Phone.number("mapId") == 16;
        });
        Phone.waitFor(() -> {
            // Above tile row 10 the hero walks down; otherwise it walks left to the exit back to
            // 17.
            Phone.hold(Phone.hero().posY / Phone.world().tileHeight < 10 ? Phone.DOWN : Phone.LEFT, 300);
            return Phone.number("mapId") == 17;
        });
        Phone.waitIdle();
        // Back on map 17, the hero stands at tile column 39.
        assertEquals("at the exit to map 16", 39, Phone.hero().posX / Phone.world().tileWidth);
    }
}
