/*
 * Checks the static helpers of DrawUtil and MathUtil one at a time: field splitting, array
 * resizing, random ranges, rectangle transforms against Sprite.rotationTable, pack entries, row
 * layout, anchoring and fixed-point maths. No test keeps state, so their order does not matter.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The helpers that the scripts, the packs and the sprites rest on. */
public class DrawUtilTest {

    @Test
    public void splitKeepsEmptyFieldsSoScriptLinesDoNotShift() {
        // The input has three separators and so gives four fields: the empty one between the two
        // backquotes and the empty one after the last backquote are both kept.
        assertArrayEquals(new String[] { "-1", "", "S", "" }, DrawUtil.split("-1``S`", '`'));
        // Input with no separator comes back as one whole field.
        assertArrayEquals(new String[] { "one line" }, DrawUtil.split("one line", '`'));
    }

    @Test
    public void resizeInsertsAndRemovesSlots() {
        // A positive count inserts zeroed slots at the index: 2 at index 1 turns {1,2,3} into
        // {1,0,0,2,3}.
        assertArrayEquals(new int[] { 1, 0, 0, 2, 3 }, DrawUtil.resize(new int[] { 1, 2, 3 }, 1, 2));
        // A negative count removes slots instead: -1 at index 1 drops the 2.
        assertArrayEquals(new int[] { 1, 3 }, DrawUtil.resize(new int[] { 1, 2, 3 }, 1, -1));
        assertArrayEquals(new String[] { "a" }, DrawUtil.resize(new String[] { "a", "b" }, 1, -1));
    }

    @Test
    public void randomIntIsInclusiveAndTakesEitherOrder() {
        boolean low = false, high = false;
        // Over 500 draws, the chance that one end of the seven values never comes is (6/7)^500, so
        // the low and high flags prove that both bounds are inclusive.
        for (int i = 0; i < 500; i++) {
            int r = DrawUtil.randomInt(0, 6);
            assertTrue(r >= 0 && r <= 6);
            low |= r == 0;
            high |= r == 6;
            // The bounds are given high first, and the result still lies in [-8, -3].
            int s = DrawUtil.randomInt(-3, -8);
            assertTrue(s >= -8 && s <= -3);
        }
        assertTrue(low && high);
    }

    @Test
    public void transformRectAgreesWithTheSpritesRotationTable() {
        // For each of the 64 pairs, transform a followed by transform b must equal the single
        // transform rotationTable[a][b], so the table is the composition table of transformRect.
        for (int a = 0; a < 8; a++) {
            for (int b = 0; b < 8; b++) {
                int[] once = DrawUtil.transformRect(3, -7, 5, 2, 1, 1, a, true);
                int[] twice = DrawUtil.transformRect(once[0], once[1], once[2], once[3], 1, 1, b, true);
                assertArrayEquals("transform " + a + " then " + b, DrawUtil.transformRect(3, -7, 5, 2, 1, 1, Sprite.rotationTable[a][b], true), twice);
            }
        }
        // With pivot (0,0), transform 2 moves x = 3, width 5 to -(3 + 5) = -8 and leaves y and the
        // size unchanged.
        assertArrayEquals("mirrored about the pivot", new int[] { -8, -7, 5, 2 }, DrawUtil.transformRect(3, -7, 5, 2, 0, 0, 2, true));
    }

    @Test
    public void readEntryGivesAPacksEntriesAndNullOutsideThem() {
        assertEquals("伤药", DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", 80)));
        // A negative index, an index past the pack's entries and a pack that is not there all give
        // null rather than throwing.
        assertNull(DrawUtil.readEntry("/talk.pak", -1));
        assertNull(DrawUtil.readEntry("/talk.pak", 1000));
        assertNull(DrawUtil.readEntry("/none.pak", 0));
    }

    @Test
    public void layoutRowsFillsTheTotalWithCentredCells() {
        int[] rows = DrawUtil.layoutRows(180, 8, 8, 1);
        // The layout holds 8 cells and the 7 gaps between them, so used is the width they take out
        // of 180.
        int used = 8 * rows[1] + 7 * rows[2];
        assertTrue(used <= 180 && used > 180 - 71);
        // rows[0] centres the cells, putting half of the leftover width before them.
        assertEquals((180 - used) / 2, rows[0]);
        // The cell size must be within 8 of eight times the gap.
        assertEquals(8 * rows[2], rows[1], 8);
    }

    @Test
    public void anchorsPlaceAtTheStartCentreOrEnd() {
        // The results fit start 10 for anchor 4, centre 10 + (100 - 20) / 2 = 50 for anchor 3, and
        // end 10 + 100 - 20 = 90 for anchor 40.
        assertEquals(10, DrawUtil.anchorCoord(20, 10, 100, 4));
        assertEquals(50, DrawUtil.anchorCoord(20, 10, 100, 3));
        assertEquals(90, DrawUtil.anchorCoord(20, 10, 100, 40));
    }

    @Test
    public void fixedPointValuesOfTheLayout() {
        assertEquals(44, MathUtil.toFixed(0, 700));
        assertEquals(288, MathUtil.toFixed(4, 500));
        // A negative input gives a negative result.
        assertEquals(-32, MathUtil.toFixed(0, -500));
        for (int d = 0; d < 300; d += 7) {
            // sqrt reads and returns values with six fraction bits: for d = 7, 49 << 6 = 3136
            // gives 448, and 448 >> 6 is 7.
            assertEquals(d, MathUtil.sqrt(d * d << 6) >> 6);
        }
        assertEquals(64, MathUtil.wave(16384));
    }
}
