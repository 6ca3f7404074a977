import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The world of the game scene: sprite templates, the current map with its object records, the sprite layers and the camera.
 * Its data is /world.pak: entry 0 holds the image and template counts, then come the images, the templates
 * (Sprite.fromData format, images counted from the first image) and one entry per map: cols, rows (u8),
 * the record count (u16) and the records, five shorts each, then its picture: a count (u8) of rectangles
 * col, row, cols, rows, red, green, blue (u8), drawn in order.
 */
public final class GameCanvas2 {
    /**
     * There are ten layers. Layer 4 is drawn under everything and layer 8 over everything; the
     * rest are merged and sorted by posY.
     */
    public Sprite[][] layers = new Sprite[10][0];
    public Sprite[] templates;
    public Sprite[] sharedSprites = new Sprite[6];
    public Camera camera = new Camera();
    public int tileWidth = 16;
    public int tileHeight = 16;
    public int laneHeight = 16;
    public int tilesWide;
    public int levelHeight;
    private byte[] picture = new byte[0];
    private short[][] records = new short[0][];
    private boolean[] consumed = new boolean[0];
    private int windowCols;
    private int windowRows;
    private int windowCol;
    private int windowRow;

    public void addToLayer(int layer, Sprite s) {
        // Appends at the end; every add copies the layer.
        this.layers[layer] = Sprite.resize(this.layers[layer], this.layers[layer].length, 1);
        this.layers[layer][this.layers[layer].length - 1] = s;
    }

    public void add(Sprite s) {
        addToLayer(s.layer, s);
    }

    public void removeSprite(int layer, Sprite s) {
        // The search runs from the end, so only the last occurrence goes. An absent sprite leaves
        // the layer unchanged.
        for (int i = this.layers[layer].length - 1; i >= 0; i--) {
            if (this.layers[layer][i] == s) {
                this.layers[layer] = Sprite.resize(this.layers[layer], i, -1);
                return;
            }
        }
    }

    public void removeSprite(Sprite s) {
        removeSprite(s.layer, s);
    }

    /**
     * Indexes in list of the sprites whose box boxB meets box boxA of s, at most limit of them (-1: all).
     * checkId: the boxes must share an id bit; useZ: compare heights too, else both stand at the height of s.
     */
    public byte[] findCollisions(Sprite s, int boxA, Sprite[] list, int boxB, int limit, boolean checkId, boolean useZ) {
        byte[] hits = new byte[0];
        // A limit of -1 never equals a length, so it means no limit.
        for (int i = 0; i < list.length && hits.length != limit; i++) {
            Sprite other = list[i];
            // s is never its own hit. A box index beyond either sprite's count is skipped rather
            // than read.
            if (other != s && boxA < s.hitBox.count && boxB < other.hitBox.count
                    && HitBoxes.intersects(s.hitBox, boxA, s.posX, s.posY, s.posZ, other.hitBox, boxB, other.posX, other.posY, useZ ? other.posZ : s.posZ, checkId)) {
                hits = DrawUtil.resize(hits, hits.length, 1);
                hits[hits.length - 1] = (byte) i;
            }
        }
        return hits;
    }

    /**
     * Loads map `map` (and the templates, the first time); moves the loading bar from progressFrom to progressTo.
     */
    public short[][] loadMap(int map, int progressFrom, int progressTo) {
        // A start of 0 marks the first stage of a load and brings up the loading screen.
        if (progressFrom == 0) {
            GameCanvas.startLoading();
        }
        DrawUtil.openPack("/world.pak");
        byte[] header = DrawUtil.readEntry("/world.pak", 0);
        // Templates and their images load only once; later maps reuse them.
        if (this.templates == null) {
            // Counts are unsigned bytes, 0..255.
            Image[] images = new Image[header[0] & 255];
            for (int i = 0; i < images.length; i++) {
                images[i] = DrawUtil.loadImage(1 + i);
            }
            this.templates = new Sprite[header[1] & 255];
            for (int i = 0; i < this.templates.length; i++) {
                this.templates[i] = Sprite.fromData(DrawUtil.readEntry("/world.pak", 1 + images.length + i), images, new short[1]);
                // Templates fill the first half of the range: 0 to 100 over 10 templates gives 20
                // at i 4. The bar then jumps to progressTo at the end.
                DrawUtil.loadTarget = progressFrom + (progressTo - progressFrom) * i / this.templates.length / 2;
            }
            // Needs at least six templates.
            this.sharedSprites[5] = this.templates[5].copy();
        }
        // The pack is closed before the map is read, because readEntry reads the file on its own.
        DrawUtil.closePack();
        // Map entries follow entry 0, the images and the templates.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(DrawUtil.readEntry("/world.pak", 1 + (header[0] & 255) + (header[1] & 255) + map)));
        short[][] mapRecords;
        try {
            // tilesWide and levelHeight hold pixels: tile counts times the tile size.
            this.tilesWide = in.readUnsignedByte() * this.tileWidth;
            this.levelHeight = in.readUnsignedByte() * this.tileHeight;
            mapRecords = new short[in.readUnsignedShort()][5];
            for (int i = 0; i < mapRecords.length; i++) {
                for (int j = 0; j < 5; j++) {
                    mapRecords[i][j] = in.readShort();
                }
            }
            // Seven bytes per rectangle.
            this.picture = new byte[7 * in.readUnsignedByte()];
            in.readFully(this.picture);
        } catch (IOException e) {
            // A short entry gives no records; fields already read keep their new values.
            mapRecords = new short[0][];
        }
        // Every load empties all layers.
        this.layers = new Sprite[10][0];
        DrawUtil.loadTarget = progressTo;
        return mapRecords;
    }

    /**
     * A new view of the loaded level.
     */
    public void refresh() {
        // A fresh view takes its bounds from the last loadMap, so it must come after it.
        this.camera = new Camera();
        this.camera.levelWidth = this.tilesWide;
        this.camera.levelHeight = this.levelHeight;
    }

    /**
     * Keeps the map's records; objects are handed out from a window of cols x rows tiles around the view.
     */
    public void prepare(short[][] records, int cols, int rows) {
        this.records = records;
        this.consumed = new boolean[records.length];
        // The window reaches cols / 2 tiles on each side of its centre: 11 gives 5.
        this.windowCols = cols >> 1;
        this.windowRows = rows >> 1;
    }

    private boolean inWindow(short[] record, int col, int row, int tx, int ty) {
        // record[1] and record[2] are the column and row. Both limits are inclusive.
        return Math.abs(record[1] - col) <= tx && Math.abs(record[2] - row) <= ty;
    }

    /**
     * The records within tx x ty tiles of (x, y); the window starts there.
     */
    public short[][] objectsAround(int x, int y, int tx, int ty) {
        this.windowCol = x / this.tileWidth;
        this.windowRow = y / this.tileHeight;
        short[][] found = new short[0][];
        for (int i = 0; i < this.records.length; i++) {
            // Consumed records are never handed out again.
            if (!this.consumed[i] && inWindow(this.records[i], this.windowCol, this.windowRow, tx, ty)) {
                found = DrawUtil.resize(found, found.length, 1);
                found[found.length - 1] = this.records[i];
            }
        }
        return found;
    }

    /**
     * Moves the window to (x, y) and returns the records that came into it.
     */
    public short[][] areaAt(int x, int y) {
        // The old window is kept before objectsAround moves it.
        int oldCol = this.windowCol;
        int oldRow = this.windowRow;
        short[][] found = objectsAround(x, y, this.windowCols, this.windowRows);
        short[][] entered = new short[0][];
        for (int i = 0; i < found.length; i++) {
            // Only records outside the old window count as entering, so those seen last time are
            // not handed out twice. A record that leaves and comes back is handed out again unless
            // marked.
            if (!inWindow(found[i], oldCol, oldRow, this.windowCols, this.windowRows)) {
                entered = DrawUtil.resize(entered, entered.length, 1);
                entered[entered.length - 1] = found[i];
            }
        }
        return entered;
    }

    /**
     * The records at that tile are used up and not handed out again.
     */
    public void markTile(int col, int row) {
        for (int i = 0; i < this.records.length; i++) {
            // Every record on that tile is marked.
            if (this.records[i][1] == col && this.records[i][2] == row) {
                this.consumed[i] = true;
            }
        }
    }

    /**
     * The map's picture, then the sprites by depth, shadows below and effects on top.
     */
    public void drawWorld(Graphics g) {
        int dx = this.camera.screenX - this.camera.x;
        int dy = this.camera.screenY - this.camera.y;
        for (int i = 0; i < this.picture.length; i += 7) {
            g.setColor((this.picture[i + 4] & 255) << 16 | (this.picture[i + 5] & 255) << 8 | (this.picture[i + 6] & 255));
            // Rectangles are in tiles; they are turned into pixels and moved by the camera.
            g.fillRect(dx + (this.picture[i] & 255) * this.tileWidth, dy + (this.picture[i + 1] & 255) * this.tileHeight, (this.picture[i + 2] & 255) * this.tileWidth, (this.picture[i + 3] & 255) * this.tileHeight);
        }
        for (int i = 0; i < this.layers[4].length; i++) {
            this.layers[4][i].paint(g, dx, dy);
        }
        Sprite[] sorted = new Sprite[0];
        for (int layer = 0; layer < 10; layer++) {
            for (int i = 0; layer != 4 && layer != 8 && i < this.layers[layer].length; i++) {
                Sprite s = this.layers[layer][i];
                int at = sorted.length;
                // A sprite goes after every sprite with an equal or smaller posY. Ties keep
                // layer-then-adding order, and a larger posY draws later, in front.
                while (at > 0 && sorted[at - 1].posY > s.posY) {
                    at--;
                }
                sorted = Sprite.resize(sorted, at, 1);
                sorted[at] = s;
            }
        }
        for (int i = 0; i < sorted.length; i++) {
            sorted[i].paint(g, dx, dy);
        }
        for (int i = 0; i < this.layers[8].length; i++) {
            this.layers[8][i].paint(g, dx, dy);
        }
    }
}
