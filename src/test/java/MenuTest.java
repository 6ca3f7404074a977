/*
 * Steps through the cover and main menu in one run of the game. Each test starts from the screen
 * the one before left, so the NAME_ASCENDING order is required. Phone.choose presses right until
 * the enabled button's action id matches, then presses fire.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Start, main menu, help, about, exit: in this order, in one run of the game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Test
    public void t1StartShowsTheCoverAfterTheStartUpScreenAndLoading() {
        // pendingText is set only once the start-up screen has run.
        assertNotNull("the start-up screen set the About text", GameCanvas.pendingText);
        assertTrue(Phone.screen() instanceof CoverScreen);
        int frame = DrawUtil.frameCounter;
        Phone.sleep(300);
        // The frame counter must rise within 300 ms, which shows the game loop is running.
        assertTrue("the loop runs", DrawUtil.frameCounter > frame);
    }

    @Test
    public void t2MainMenuCyclesItsItemsAndGoesBack() {
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> GameCanvas.currentScreen == 1);
        assertEquals("new game comes first without a save", 3, Phone.selectedAction());
        Phone.press(Phone.RIGHT);
        // Going right from 3 reaches 5, and two presses of left from 5 reach 2, which wraps past 3
        // to the last item.
        assertEquals(5, Phone.selectedAction());
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        assertEquals("left wraps to the last item", 2, Phone.selectedAction());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCanvas.currentScreen == 0);
    }

    @Test
    public void t3HelpShowsItsTextUntilBack() {
        Phone.press(Phone.FIRE);
        // Action 5 opens help as menuMode 1 with a dialog, and right soft closes it.
        Phone.choose(5);
        Phone.waitFor(() -> GameCanvas.menuMode == 1 && GameCanvas.dialog != null);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCanvas.menuMode == 0 && GameCanvas.dialog == null);
    }

    @Test
    public void t4AboutShowsItsTextUntilBack() {
        Phone.choose(6);
        Phone.waitFor(() -> GameCanvas.menuMode == 2 && GameCanvas.dialog != null);
        // The About dialog uses style 3.
        assertEquals(3, GameCanvas.dialog.style);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(() -> GameCanvas.menuMode == 0);
    }

    @Test
    public void t5ExitEndsTheProgram() {
        // Action 2 sets finished and ends the game, so this test must stay last.
        Phone.choose(2);
        Phone.waitFor(() -> GameCanvas.finished);
    }
}
