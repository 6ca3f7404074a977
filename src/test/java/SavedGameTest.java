import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 7 and 14: continue a saved game in the town, then shop with the shop keeper. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedGameTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void t1Job7ContinueResumesTheSavedMissionMapAndItems() {
        GameCanvas.setShortValue(0, 4);
        Phone.saveProgress(3, 1, 26, 6, 30, new int[0][]);
        Phone.continueGame();
        assertEquals(3, Phone.number("actTimer"));
        assertEquals("the town", 0, Phone.number("step"));
        assertEquals(4, Phone.items()[0]);
        assertEquals(30, Phone.items()[6]);
        assertEquals(26, Phone.hero().posX / Phone.world().tileWidth);
    }

    @Test
    public void t2Job14ShopSellsUpgradesAndAnswersTooFewCoins() {
        Phone.hold(Phone.RIGHT, 70);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.currentScreen == 1);
        Phone.endTalk();
        Phone.waitFor(() -> GameCanvas.currentScreen == 5 && Phone.idle());
        short[] items = Phone.items();
        Phone.press(Phone.FIRE);
        while (Phone.number("attackIndex") != 1) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
        assertEquals("a potion bought", 5, items[0]);
        assertEquals(18, items[6]);
        items[6] = 3;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        assertEquals("nothing bought with too few coins", 5, items[0]);
        assertEquals(3, items[6]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("too few materials is answered", 0x43, Phone.number("bossState"));
        Phone.press(Phone.FIRE);
        items[3] = items[4] = items[5] = 20;
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals(0x44, Phone.number("bossState"));
        assertEquals("the upgrade", 2, Phone.number("landingTimer"));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentScreen == 1);
        Phone.endTalk();
        assertEquals(0, GameCanvas.currentScreen);
    }
}
