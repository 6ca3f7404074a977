/*
 * Static helpers shared by the screens: resource packs read whole from the jar and indexed through
 * an offset table, one-record record stores for saved data, array splicing by which every list
 * here and in the scene grows or shrinks, rectangle transforms and anchoring, and drawing of
 * translucent boxes, outlined text and digit strings from an ImageBank. Two pieces of state tie
 * calls together: openPack must have loaded a pack before loadImage, and setFontSize must have set
 * the font before stringWidth or drawText.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Shared helpers: resource packs, the record store, text and drawing.
 * A pack is an indexed entry store: an int count, count + 1 int offsets from the start of the file, then the entries.
 */
public final class DrawUtil {

    public static MIDlet midlet;
    /**
     * Loading progress goal, written by GameCanvas2.loadMap as it reads templates and again when a
     * map is done.
     */
    public static int loadTarget;
    public static int frameCounter;
    /**
     * Default until setFontSize replaces it with the font's height; MessageBox spaces and pages
     * its lines by it.
     */
    public static int lineHeight = 12;
    private static Font font;
    /**
     * Bytes of the pack opened by openPack; null after closePack or when the resource was not
     * found.
     */
    private static byte[] pack;
    private static final Random random = new Random();

    public static void setFontSize(int size) {
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
        lineHeight = font.getHeight();
    }

    /**
     * Both ends are included and their order does not matter: randomInt(5, 2) gives lo 2 plus
     * nextInt(4), so 2 to 5.
     */
    public static int randomInt(int a, int b) {
        int lo = Math.min(a, b);
        return lo + random.nextInt(Math.abs(b - a) + 1);
    }

    public static boolean hasFlag(int v, int mask) {
        return (v & mask) != 0;
    }

    public static int clamp(int v, int lo, int hi) {
        if (v < lo) {
            return lo;
        }
        return v > hi ? hi : v;
    }

    public static int indexOffset(int v, int a, int b) {
        return clamp(v, a, b);
    }

    public static boolean contains(int px, int py, int x, int y, int w, int h) {
        // Half-open box: with x 10 and w 5, px 10 to 14 hit and 15 does not.
        return px >= x && px < x + w && py >= y && py < y + h;
    }

    public static int readInt(byte[] b, int off) {
        // Big-endian signed int; the first byte's sign bits are shifted out, so bytes 0, 0, 1, 2
        // read as 258.
        return (b[off] << 24) | ((b[off + 1] & 255) << 16) | ((b[off + 2] & 255) << 8) | (b[off + 3] & 255);
    }

    /**
     * Bytes last written for index, or null when nothing is stored.
     */
    public static byte[] readRecord(int index) {
        try {
            // Opening without create means an absent store throws a RecordStoreException, which
            // returns null below.
            RecordStore store = RecordStore.openRecordStore("save" + index, false);
            // Only record 1 is read; writeRecord keeps each store to that single record.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (RecordStoreException e) {
            return null;
        }
    }

    public static void writeRecord(int index, byte[] data) {
        RecordStore store = null;
        try {
            // Created on first write, so readRecord finds nothing before it.
            store = RecordStore.openRecordStore("save" + index, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (RecordStoreException e) {
        } finally {
            // Null when opening failed; write failures are swallowed and the caller is not told.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        }
    }

    private static byte[] readResource(String path) {
        try {
            InputStream in = DrawUtil.class.getResourceAsStream(path);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            // A read error gives null, the same as a missing resource.
            return null;
        }
    }

    public static void openPack(String path) {
        pack = readResource(path);
    }

    public static void closePack() {
        pack = null;
    }

    public static Image loadImage(int i) {
        // The count takes bytes 0 to 3, so entry i's offset is at 4 + 4i and the next offset, at 8
        // + 4i, marks its end; for i 2 these are bytes 12 and 16.
        int off = readInt(pack, 4 + 4 * i);
        return Image.createImage(pack, off, readInt(pack, 8 + 4 * i) - off);
    }

    /**
     * Raw bytes of entry i of the pack at path, whether or not a pack is open.
     */
    public static byte[] readEntry(String path, int i) {
        // The whole file is read on every call; a missing file or an index outside 0 to count - 1
        // gives null.
        byte[] data = readResource(path);
        if (data == null || i < 0 || i >= readInt(data, 0)) {
            return null;
        }
        int off = readInt(data, 4 + 4 * i);
        byte[] entry = new byte[readInt(data, 8 + 4 * i) - off];
        System.arraycopy(data, off, entry, 0, entry.length);
        return entry;
    }

    public static String decodeText(byte[] raw) {
        try {
            return new String(raw, "UTF-8");
        } catch (IOException e) {
            // Reached when UTF-8 is unsupported; the platform's default encoding is used instead.
            return new String(raw);
        }
    }

    public static String[] split(String s, char sep) {
        String[] parts = new String[0];
        int start = 0;
        // Grows the result one part per separator; adjacent separators yield empty parts, so
        // "a,,b" on ',' gives a, empty and b, and an empty string gives one empty part.
        for (int end = s.indexOf(sep); ; end = s.indexOf(sep, start)) {
            parts = resize(parts, parts.length, 1);
            parts[parts.length - 1] = s.substring(start, end < 0 ? s.length() : end);
            if (end < 0) {
                return parts;
            }
            start = end + 1;
        }
    }

    /**
     * Copies array a of the given length into result, with delta empty slots inserted at `at` (or -delta removed there).
     */
    static Object splice(Object a, Object result, int length, int at, int delta) {
        // The slots before at are kept in place.
        System.arraycopy(a, 0, result, 0, at);
        // The tail moves right by delta on insert or starts -delta further on removal: length 4,
        // at 1, delta 2 copies three elements to index 3; delta -1 copies a[2..3] to index 1.
        System.arraycopy(a, at - Math.min(delta, 0), result, at + Math.max(delta, 0), length - at + Math.min(delta, 0));
        return result;
    }

    public static int[][] resize(int[][] a, int at, int delta) {
        return (int[][]) splice(a, new int[a.length + delta][], a.length, at, delta);
    }

    public static int[] resize(int[] a, int at, int delta) {
        return (int[]) splice(a, new int[a.length + delta], a.length, at, delta);
    }

    public static String[] resize(String[] a, int at, int delta) {
        return (String[]) splice(a, new String[a.length + delta], a.length, at, delta);
    }

    public static byte[] resize(byte[] a, int at, int delta) {
        return (byte[]) splice(a, new byte[a.length + delta], a.length, at, delta);
    }

    public static short[][] resize(short[][] a, int at, int delta) {
        return (short[][]) splice(a, new short[a.length + delta][], a.length, at, delta);
    }

    /**
     * Applies MIDP transform t to the rectangle around the pivot; returns its new top-left and size.
     */
    public static int[] transformRect(int x, int y, int w, int h, int px, int py, int t, boolean flag) {
        // Edges are taken relative to the pivot so the transform turns and mirrors around it.
        int x1 = x - px;
        int y1 = y - py;
        int x2 = x1 + w;
        int y2 = y1 + h;
        // Transforms 4 to 7 swap the axes before any mirroring.
        if ((t & 4) != 0) {
            int swap = x1;
            x1 = y1;
            y1 = swap;
            swap = x2;
            x2 = y2;
            y2 = swap;
        }
        // after the swap, 5 and 7 mirror x, 6 and 7 mirror y (0..3: 2 and 3 mirror x, 1 and 3 mirror y)
        boolean mirrorX = t < 4 ? (t & 2) != 0 : (t & 1) != 0;
        boolean mirrorY = t < 4 ? (t & 1) != 0 : (t & 2) != 0;
        // Mirroring negates and swaps the edges: x1 2 and x2 5 mirrored give left -5, spanning -5
        // to -2 with width 3.
        int left = mirrorX ? -x2 : x1;
        int top = mirrorY ? -y2 : y1;
        return new int[] { px + left, py + top, Math.abs(x2 - x1), Math.abs(y2 - y1) };
    }

    public static int anchorCoord(int size, int start, int extent, int anchor) {
        // Callers mask one axis at a time (anchor & 13 horizontal, & 50 vertical), so this one
        // test serves both; right or bottom wins over centre, and no bit or left/top gives start.
        if ((anchor & (Graphics.RIGHT | Graphics.BOTTOM)) != 0) {
            return start + extent - size;
        }
        if ((anchor & (Graphics.HCENTER | Graphics.VCENTER)) != 0) {
            return start + (extent - size) / 2;
        }
        return start;
    }

    /**
     * {offset, cell, gap}: count cells and the gaps between them share total by their weights, centred.
     */
    public static int[] layoutRows(int total, int count, int cellWeight, int gapWeight) {
        // Example: total 100, three cells, weights 4 and 1: units 14, cell 28, gap 7, using 98, so
        // the offset is 1.
        int units = count * cellWeight + (count - 1) * gapWeight;
        int cell = total * cellWeight / units;
        int gap = total * gapWeight / units;
        return new int[] { (total - count * cell - (count - 1) * gap) / 2, cell, gap };
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h, int argb) {
        // Unsigned shift keeps the alpha byte in 0 to 255.
        int alpha = argb >>> 24;
        if (w <= 0 || h <= 0 || alpha == 0) {
            return;
        }
        // Opaque colours take the fast path; setColor ignores the alpha byte.
        if (alpha == 255) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
            return;
        }
        // The box is cut to the clip first, so the row buffer covers only the visible width.
        int left = Math.max(x, g.getClipX());
        int top = Math.max(y, g.getClipY());
        int width = Math.min(x + w, g.getClipX() + g.getClipWidth()) - left;
        int height = Math.min(y + h, g.getClipY() + g.getClipHeight()) - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] row = new int[width];
        for (int i = 0; i < width; i++) {
            row[i] = argb;
        }
        for (int j = 0; j < height; j++) {
            // One buffer row is blended per line with alpha processing on.
            g.drawRGB(row, 0, width, left, top + j, width, 1, true);
        }
    }

    public static void drawBox(Graphics g, int x, int y, int w, int h, int thickness, int argb) {
        g.setColor(argb);
        for (int i = 0; i < thickness; i++) {
            // Each pass draws one ring one pixel further in; drawRect covers w + 1 pixels, hence w
            // - 1.
            g.drawRect(x + i, y + i, w - 1 - 2 * i, h - 1 - 2 * i);
        }
    }

    /**
     * A ring through both points, centred between them.
     */
    public static void drawRing(Graphics g, int x1, int y1, int x2, int y2, int argb) {
        // The squared distance is put in fixed point, rooted and halved: points 0,0 and 6,8 give
        // 100 << 6, root 640, and 640 >> 7 is a radius of 5.
        int r = MathUtil.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1) << 6) >> 7;
        g.setColor(argb);
        g.drawArc((x1 + x2 >> 1) - r, (y1 + y2 >> 1) - r, r << 1, r << 1, 0, 360);
    }

    /**
     * Lines every a px across and every b px down the box between the two points (c unused).
     */
    public static void drawGrid(Graphics g, int x1, int y1, int x2, int y2, int a, int b, int c, int argb) {
        g.setColor(argb);
        // Steps a and b must be positive for these loops to end.
        for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x += a) {
            g.drawLine(x, y1, x, y2);
        }
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y += b) {
            g.drawLine(x1, y, x2, y);
        }
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int rgb) {
        g.setColor(rgb);
        g.drawLine(x1, y1, x2, y2);
    }

    /**
     * Tiles img, transformed by t, over the rectangle.
     */
    public static void tileImage(Graphics g, Image img, int x, int y, int w, int h, int t) {
        // For transforms 4 to 7 a tile's drawn width and height are swapped.
        int tw = t < 4 ? img.getWidth() : img.getHeight();
        int th = t < 4 ? img.getHeight() : img.getWidth();
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        // Tiles crossing the rectangle's edge are cut off here; the caller's clip is restored
        // afterwards.
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += th) {
            for (int tx = x; tx < x + w; tx += tw) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), t, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    public static void drawImagePart(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy) {
        drawImagePart(g, img, sx, sy, sw, sh, dx, dy, 0);
    }

    public static void drawImagePart(Graphics g, Image img, int sx, int sy, int sw, int sh, int dx, int dy, int t) {
        // Empty or negative source regions draw nothing.
        if (sw > 0 && sh > 0) {
            g.drawRegion(img, sx, sy, sw, sh, t, dx, dy, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static int stringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Text in the current font, placed in the rectangle by anchor, with an outline colour unless 0.
     */
    public static void drawText(Graphics g, String s, int color, int outline, int x, int y, int w, int h, int t, int anchor) {
        g.setFont(font);
        // With w and h of 0 the anchor is about the point itself: centring a 40 px string at x 100
        // starts it at 80.
        int tx = anchorCoord(font.stringWidth(s), x, w, anchor & 13);
        int ty = anchorCoord(lineHeight, y, h, anchor & 50);
        // The outline is the string drawn one pixel off in four directions, covered afterwards by
        // the text itself.
        if (outline != 0) {
            g.setColor(outline);
            g.drawString(s, tx - 1, ty, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, tx + 1, ty, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, tx, ty - 1, Graphics.TOP | Graphics.LEFT);
            g.drawString(s, tx, ty + 1, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
        g.drawString(s, tx, ty, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawText(Graphics g, String s, int x, int y, int color, int outline, int anchor) {
        drawText(g, s, color, outline, x, y, 0, 0, 0, anchor);
    }

    /**
     * Each character picks frame char - zero, so with zero '0' the string "42" draws frames 4 then
     * 2.
     */
    public static void drawNumber(Graphics g, ImageBank font, char zero, int spacing, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int frame = s.charAt(i) - zero;
            font.drawFrame(g, frame, x, y, 0);
            x += font.frameWidth(frame) + spacing;
        }
    }

    public static void drawNumberAligned(Graphics g, ImageBank font, char zero, int spacing, String s, int x, int y, int w, int h, int anchor) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            // The sum counts one spacing too many, which is taken off below; the height comes from
            // the first character's frame.
            width += font.frameWidth(s.charAt(i) - zero) + spacing;
        }
        drawNumber(g, font, zero, spacing, s, anchorCoord(width - spacing, x, w, anchor & 13), anchorCoord(font.frameHeight(s.charAt(0) - zero), y, h, anchor & 50));
    }
}
