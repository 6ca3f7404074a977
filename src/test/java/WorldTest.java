/*
 * Builds its own GameCanvas2 beside the running game and checks map loading, the window of object
 * records, collisions, camera limits, message boxes and the record store. load() builds the shared
 * world and records once; the record test changes it with prepare and markTile, and the camera
 * test sets each position it reads. has() matches a record by its second value.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the walks and the fights rest on: maps, the objects near the view, collisions, the camera, text boxes, saves. */
public class WorldTest {
    private static GameCanvas2 world;
    private static short[][] records;

    @BeforeClass
    public static void load() {
        Phone.start();
        world = new GameCanvas2();
        // loadMap returns the map's object records, which the tests find by their second value: 1,
        // 14, 16 and 39.
        records = world.loadMap(1, 50, 100);
        world.refresh();
        // The 176 by 220 view fixes the camera limits checked below.
        world.camera.setSize(176, 220);
    }

    private static boolean has(short[][] list, int col) {
        for (short[] r : list) {
            if (r[1] == col) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void loadMapGivesTheRecordsSizeAndTemplates() {
        assertEquals(640, world.tilesWide);
        assertEquals(224, world.levelHeight);
        assertTrue("the exit to the town", has(records, 39));
        assertEquals(0, world.templates[0].spriteId);
        assertEquals("the hero's layer", 3, world.templates[0].layer);
        assertEquals(5, world.sharedSprites[5].spriteId);
    }

    @Test
    public void recordsComeOnceAsTheirTilesEnterTheWindow() {
        world.prepare(records, 13, 15);
        // The first window around (88,110) holds record 1 but not 14 or 39, which lie further
        // right.
        short[][] first = world.objectsAround(88, 110, 6, 7);
        assertTrue(has(first, 1) && !has(first, 14) && !has(first, 39));
        // Asking again at the same place gives nothing, because each record comes only once.
        assertEquals(0, world.areaAt(88, 110).length);
        // At x = 320, records 14 and 16 enter, and record 1 does not come back.
        short[][] entered = world.areaAt(20 * 16, 110);
        assertTrue(has(entered, 14) && has(entered, 16) && !has(entered, 1));
        world.markTile(14, 8);
        // Moving the window back lets x = 320 enter again, and the tile marked with markTile keeps
        // 14 from coming back.
        world.areaAt(88, 110);
        assertFalse("used up", has(world.areaAt(20 * 16, 110), 14));
        assertTrue(has(world.areaAt(36 * 16, 110), 39));
    }

    @Test
    public void findCollisionsChecksIdsAndHeights() {
        Sprite a = world.templates[0].copy();
        Sprite b = world.templates[0].copy();
        Sprite far = world.templates[0].copy();
        a.setPosition3d(100, 100, 0);
        b.setPosition3d(104, 101, 0);
        far.setPosition3d(300, 100, 0);
        Sprite[] list = { a, b, far };
        // Only b, at index 1, is close enough to a; a itself and far, 200 px away, are not in the
        // result.
        assertArrayEquals(new byte[] { 1 }, world.findCollisions(a, 0, list, 0, -1, true, true));
        assertEquals("no shared id bit", 0, world.findCollisions(a, 0, list, 3, -1, true, true).length);
        // Raising b to height 90 ends the hit, unless the last flag turns heights off.
        b.setPosition3d(104, 101, 90);
        assertEquals(0, world.findCollisions(a, 0, list, 0, -1, true, true).length);
        assertEquals("heights ignored", 1, world.findCollisions(a, 0, list, 0, -1, true, false).length);
    }

    @Test
    public void theCameraStaysInsideTheLevel() {
        world.camera.scrollTo(-500, 0, 100, 100);
        assertEquals(0, world.camera.x);
        world.camera.scrollTo(5000, 5000, 100, 100);
        // The limits are 640 - 176 = 464 for x and 224 - 220 = 4 for y.
        assertEquals(640 - 176, world.camera.x);
        assertEquals(4, world.camera.y);
        world.camera.scrollTo(world.camera.getCenterX() - 100, 0, 25, 100);
        // Of the 100 px asked, the camera moves only 25, to 464 - 25 = 439.
        assertEquals(640 - 176 - 25, world.camera.x);
    }

    @Test
    public void textBoxesWrapFitAndPage() {
        DrawUtil.setFontSize(8);
        MessageBox fitted = new MessageBox(1, 60, 1, -1, 0, 0, 4);
        fitted.setText("白莲教众在镇外聚集，要小心。");
        // At font size 8, the sentence does not fit 60 px, so the box grows to at least two lines
        // plus 8.
        assertTrue("wrapped to more lines", fitted.height >= 2 * DrawUtil.lineHeight + 8);
        MessageBox paged = new MessageBox(0, 60, DrawUtil.lineHeight, -1, 0, 0, 0);
        paged.speed = 64;
        paged.setText("一二三四五六七八九十一二三四五六七八九十");
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(60, 20).getGraphics();
        // At speed 64, ten updates do not finish typing the twenty characters, and after 30 more
        // draws another page is still waiting.
        for (int i = 0; i < 10; i++) {
            assertFalse("still typing", paged.update());
            paged.draw(g, 0, 0);
        }
        for (int i = 0; i < 30; i++) {
            paged.draw(g, 0, 0);
        }
        assertFalse("more pages", paged.update());
        for (int i = 0; i < 20; i++) {
            // Holding keyCodes[3] for 20 updates pages through to the end, after which update
            // returns true.
            GameCanvas.keysDownFrame = paged.keyCodes[3];
            paged.update();
        }
        GameCanvas.keysDownFrame = 0;
        assertTrue("typed, and the last page shows the end", paged.update());
        paged.setText("一二三四五六七八九十一二三四五六七八九十");
        paged.draw(g, 0, 0);
        // setText starts the typing over, so update is false again.
        assertFalse("a new text starts over", paged.update());
    }

    @Test
    public void savesAreReadBackAndAbsentOnesAreNull() {
        // Record 7 is null until written, and the second write replaces the first.
        assertNull(DrawUtil.readRecord(7));
        DrawUtil.writeRecord(7, new byte[] { 1, 2 });
        DrawUtil.writeRecord(7, new byte[] { 3 });
        assertArrayEquals(new byte[] { 3 }, DrawUtil.readRecord(7));
    }
}
