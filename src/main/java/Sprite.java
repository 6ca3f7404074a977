/*
 * Builds a multi-part animated sprite from a packed byte array. The array holds image ranges,
 * frames made of positioned and rotated parts, sequences of frame ids, hitbox sets and flags for
 * extra precomputed orientations. fromData must run loadImages before readData, because
 * buildRotations measures parts through frameSet. Every frame change goes through applyFrame,
 * which picks the hitbox set and recomputes the bounding box for the current orientation. Position
 * is kept both as fixed-point ints and as short pixel values. copy shares the loaded tables
 * between instances.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int counter = 0;
    public byte action;
    public byte queuedAction;
    public ImageBank frameSet;
    public byte spriteId;
    /**
     * These start at the extremes of the byte range and are overwritten by the first applyFrame.
     */
    public byte minX = 127;
    public byte minY = 127;
    public byte maxX = -128;
    public byte maxY = -128;
    public byte pivotX = 0;
    public byte pivotY = 0;
    public short posX = 0;
    public short posY = 0;
    public short posZ = 0;
    /**
     * Starting at -1 ensures the first applyFrame call, orientation 0, never takes its early
     * return.
     */
    public byte orientation = -1;
    public boolean visible = true;
    public byte layer;
    public byte extra;
    public byte heightBits;
    public short tileCol;
    public short tileRow;
    public Sprite[] children = null;
    public Sprite parent = null;
    public HitBoxes hitBox;
    /**
     * Indexed by orientation, then by set. Only orientation 0 and the orientations flagged in the
     * data are filled; the rest stay empty arrays.
     */
    private HitBoxes[][] hitBoxSets = new HitBoxes[8][0];
    public byte[][] frameIds;
    private byte[] hitSetIndex;
    /**
     * Per orientation, then [frame][part]. Only row 0 comes from the data; rows 1 to 7 are built
     * by buildRotations.
     */
    public byte[][][] offsetsX = new byte[8][][];
    public byte[][][] offsetsY = new byte[8][][];
    public byte[][][] rotations = new byte[8][][];
    public byte[][] sequences = new byte[0][];
    public byte sequence = 0;
    public byte frameIndex = 0;
    public byte[] dataBytes;
    public short[] dataShorts;
    public int[] dataInts;
    public int velX;
    public int velY;
    public int velZ;
    public short facing = 2;
    public byte mirror = 0;
    public int fixedX;
    public int fixedY;
    public int fixedZ;
    // rotationTable[current][applied] gives the resulting orientation
    public static final byte[][] rotationTable = {
        { 0, 1, 2, 3, 4, 5, 6, 7 },
        { 1, 0, 3, 2, 5, 4, 7, 6 },
        { 2, 3, 0, 1, 6, 7, 4, 5 },
        { 3, 2, 1, 0, 7, 6, 5, 4 },
        { 4, 6, 5, 7, 0, 2, 1, 3 },
        { 5, 7, 4, 6, 1, 3, 0, 2 },
        { 6, 4, 7, 5, 2, 0, 3, 1 },
        { 7, 5, 6, 4, 3, 1, 2, 0 }
    };

    private void loadImages(byte[] data, Image[] srcImages, short[] offsets) {
        int pos = 1;
        // data[0] is the total image count, followed by triples of array index, start and length.
        // For example, offsets[2] = 10 with start 3 and length 2 appends srcImages[13] and
        // srcImages[14]. The loop stops once the lengths add up to at least data[0].
        int remaining = data[0] & 255;
        this.frameSet = new ImageBank();
        while (remaining > 0) {
            int arrIndex = data[pos] & 255;
            pos++;
            int from = data[pos] & 255;
            pos++;
            int length = data[pos] & 255;
            pos++;
            for (int j = 0; j < length; j++) {
                this.frameSet.addImage(srcImages[offsets[arrIndex] + from + j]);
            }
            remaining -= length;
        }
    }

    private void readData(byte[] data) {
        int pos = 1;
        int remaining = data[0] & 255;
        // skip the image ranges already handled by loadImages
        while (remaining > 0) {
            // Skips the index and start bytes so the next byte read is the range length.
            pos += 2;
            remaining -= data[pos] & 255;
            pos++;
        }
        // Each frame record is a hit-set index, a part count, then four bytes per part: image id,
        // x offset, y offset and rotation. All of these are stored as orientation 0.
        int frameCount = data[pos] & 255;
        pos++;
        this.frameIds = new byte[frameCount][];
        this.hitSetIndex = new byte[frameCount];
        this.offsetsX[0] = new byte[frameCount][];
        this.offsetsY[0] = new byte[frameCount][];
        this.rotations[0] = new byte[frameCount][];
        for (int frame = 0; frame < frameCount; frame++) {
            this.hitSetIndex[frame] = data[pos];
            pos++;
            int partCount = data[pos] & 255;
            pos++;
            this.frameIds[frame] = new byte[partCount];
            this.offsetsX[0][frame] = new byte[partCount];
            this.offsetsY[0][frame] = new byte[partCount];
            this.rotations[0][frame] = new byte[partCount];
            for (int part = 0; part < partCount; part++) {
                this.frameIds[frame][part] = data[pos];
                pos++;
                this.offsetsX[0][frame][part] = data[pos];
                pos++;
                this.offsetsY[0][frame][part] = data[pos];
                pos++;
                this.rotations[0][frame][part] = data[pos];
                pos++;
            }
        }
        int sequenceCount = data[pos] & 255;
        pos++;
        this.sequences = new byte[sequenceCount][];
        for (int seq = 0; seq < sequenceCount; seq++) {
            // The length is read as a signed byte, so each sequence holds at most 127 frame ids.
            byte length = data[pos];
            pos++;
            this.sequences[seq] = new byte[length];
            System.arraycopy(data, pos, this.sequences[seq], 0, length);
            pos += length;
        }
        int setCount = data[pos] & 255;
        pos++;
        this.hitBoxSets[0] = new HitBoxes[setCount];
        for (int set = 0; set < setCount; set++) {
            int boxCount = data[pos] & 255;
            pos++;
            this.hitBoxSets[0][set] = new HitBoxes();
            for (int box = 0; box < boxCount; box++) {
                // Each box is a 4-byte id read by readInt followed by six raw bytes, so the record
                // is 10 bytes long.
                int boxId = DrawUtil.readInt(data, pos);
                pos += 4;
                this.hitBoxSets[0][set].add(boxId, new byte[] {data[pos], data[pos + 1], data[pos + 2], data[pos + 3], data[pos + 4], data[pos + 5]});
                pos += 6;
            }
        }
        byte rotationFlags = data[pos];
        pos++;
        // Bit n builds orientation n for n from 1 to 7. Bit 0 is not checked because orientation 0
        // is the loaded data. For example, flags 0x06 build orientations 1 and 2.
        for (int rot = 1; rot < 8; rot++) {
            if (DrawUtil.hasFlag(rotationFlags, 1 << rot)) {
                buildRotations(rot);
            }
        }
        // This sets orientation 0, hitBox and the bounds from the first frame of sequence 0, so
        // sequence 0 must have at least one entry.
        applyFrame(0, 0, 0);
        // The low nibble is heightBits and the high nibble is layer; byte 0x35 gives heightBits 5
        // and layer 3.
        this.heightBits = (byte) (data[pos] & 15);
        this.layer = (byte) ((data[pos] & 255) >>> 4);
        pos++;
        this.spriteId = (byte) (data[pos] & 255);
        pos++;
        // Only the counts are stored. The arrays start zeroed and their contents are not read from
        // data.
        int byteCount = data[pos] & 255;
        this.dataBytes = new byte[byteCount];
        pos++;
        int shortCount = data[pos] & 255;
        this.dataShorts = new short[shortCount];
        pos++;
        int intCount = data[pos] & 255;
        this.dataInts = new int[intCount];
    }

    private final void buildRotations(int rot) {
        int frameCount = this.offsetsX[0].length;
        this.offsetsX[rot] = new byte[frameCount][];
        this.offsetsY[rot] = new byte[frameCount][];
        this.rotations[rot] = new byte[frameCount][];
        for (int i = 0; i < frameCount; i++) {
            int partCount = this.offsetsX[0][i].length;
            this.offsetsX[rot][i] = new byte[partCount];
            this.offsetsY[rot][i] = new byte[partCount];
            this.rotations[rot][i] = new byte[partCount];
            for (int j = 0; j < partCount; j++) {
                // The part's new rotation is its base rotation composed with rot through
                // rotationTable.
                this.rotations[rot][i][j] = rotationTable[this.rotations[0][i][j]][rot];
                int partWidth;
                int partHeight;
                // Rotations 4 to 7 draw the image with width and height swapped, so the part's
                // on-screen size swaps too.
                if (this.rotations[0][i][j] < 4) {
                    partWidth = this.frameSet.frameWidth(this.frameIds[i][j] & 255);
                    partHeight = this.frameSet.frameHeight(this.frameIds[i][j] & 255);
                } else {
                    partHeight = this.frameSet.frameWidth(this.frameIds[i][j] & 255);
                    partWidth = this.frameSet.frameHeight(this.frameIds[i][j] & 255);
                }
                // The offset rectangle is transformed about the pivot. For a sprite fresh from
                // readData, pivotX and pivotY are still 0. The results are truncated to bytes.
                int[] rotOffsets = DrawUtil.transformRect(this.offsetsX[0][i][j], this.offsetsY[0][i][j], partWidth, partHeight, this.pivotX, this.pivotY, rot, true);
                this.offsetsX[rot][i][j] = (byte) rotOffsets[0];
                this.offsetsY[rot][i][j] = (byte) rotOffsets[1];
            }
        }
        int setCount = this.hitBoxSets[0].length;
        this.hitBoxSets[rot] = new HitBoxes[setCount];
        for (int set = 0; set < setCount; set++) {
            // The sets are copied before transforming, so the orientation 0 sets stay untouched.
            this.hitBoxSets[rot][set] = this.hitBoxSets[0][set].copy();
            this.hitBoxSets[rot][set].transform(rot, this.pivotX, this.pivotY, true);
        }
    }

    /**
     * loadImages fills frameSet first; readData needs it to measure parts when building rotations.
     */
    public static final Sprite fromData(byte[] data, Image[] srcImages, short[] offsets) {
        Sprite result = new Sprite();
        result.loadImages(data, srcImages, offsets);
        result.readData(data);
        return result;
    }

    /**
     * A positive delta inserts that many null slots at insertAt; a negative delta removes -delta
     * entries starting there. For example, length 5, insertAt 2, delta 3 gives length 8 with slots
     * 2 to 4 null and the old entries 2 to 4 at 5 to 7.
     */
    public static final Sprite[] resize(Sprite[] original, int insertAt, int delta) {
        int origLen = original.length;
        Sprite[] result = new Sprite[origLen + delta];
        System.arraycopy(original, 0, result, 0, insertAt);
        if (delta > 0) {
            System.arraycopy(original, insertAt, result, insertAt + delta, origLen - insertAt);
        } else {
            System.arraycopy(original, insertAt - delta, result, insertAt, origLen + delta - insertAt);
        }

        return result;
    }

    public final void setSequence(int seq) {
        // Both setters keep the current orientation and go through applyFrame.
        applySequence(seq, 0);
    }

    public final void setSequenceFrame(int seq, int frame) {
        applySequence(seq, frame);
    }

    public final void gotoLastFrame() {
        // This steps back one frame. It reaches the last frame of the current sequence only by
        // wrapping from frame 0.
        prevFrame(this.sequences[this.sequence].length - 1, 0);
    }

    /**
     * The fallback replaces the new index when it drops below minFrame or below 0. For example,
     * frameIndex 2 with minFrame 2 yields 1 < 2, so the fallback is used.
     */
    public final void prevFrame(int fallback, int minFrame) {
        int newFrame = this.frameIndex - 1;
        if (newFrame < minFrame) {
            newFrame = (byte) fallback;
        }
        if (newFrame < 0) {
            newFrame = (byte) fallback;
        }
        applySequence(this.sequence, newFrame);
    }

    public final boolean advanceFrame() {
        // Returns true without changing anything when already on the last frame; otherwise it
        // advances and returns false.
        if (this.frameIndex < this.sequences[this.sequence].length - 1) {
            applySequence(this.sequence, this.frameIndex + 1);
            return false;
        }
        return true;
    }

    public final void nextFrame() {
        // With no upper bound this wraps to frame 0 after the last frame.
        nextFrameBounded(0, Integer.MAX_VALUE);
    }

    public final void nextFrameBounded(int fallback, int maxFrame) {
        int newFrame = this.frameIndex + 1;
        // For example, frameIndex 4 with maxFrame 4 gives 5 > 4, so the fallback is used. Reaching
        // the sequence length also falls back.
        if (newFrame > maxFrame) {
            newFrame = (byte) fallback;
        }
        if (newFrame >= this.sequences[this.sequence].length) {
            newFrame = (byte) fallback;
        }
        applySequence(this.sequence, newFrame);
    }

    private void applySequence(int seq, int frame) {
        applyFrame(seq, frame, this.orientation);
    }

    private void applyFrame(int seq, int frame, int rot) {
        // The previous frame id must be read before the fields below change. rot must be 0 or an
        // orientation built by buildRotations.
        int prevId = this.sequences[this.sequence][this.frameIndex] & 255;
        byte previousOrientation = this.orientation;
        int id = this.sequences[seq][frame] & 255;
        this.sequence = (byte) seq;
        this.frameIndex = (byte) frame;
        this.orientation = (byte) rot;
        // When the frame id and orientation are both unchanged, the sequence and index still
        // update, but the hitbox and bounds are kept.
        if (id == prevId) {
            if (this.orientation == previousOrientation) {
                return;
            }
        }
        this.hitBox = this.hitBoxSets[this.orientation][this.hitSetIndex[id]];
        int imageIdx = this.frameIds[id][0] & 255;
        // The bounds start from part 0, then widen over the remaining parts. Sums wrap at the byte
        // range, so parts must stay within -128 to 127.
        this.minX = this.offsetsX[this.orientation][id][0];
        this.minY = this.offsetsY[this.orientation][id][0];
        if (this.rotations[this.orientation][id][0] < 4) {
            this.maxX = (byte) (this.minX + this.frameSet.frameWidth(imageIdx));
            this.maxY = (byte) (this.minY + this.frameSet.frameHeight(imageIdx));
        } else {
            this.maxX = (byte) (this.minX + this.frameSet.frameHeight(imageIdx));
            this.maxY = (byte) (this.minY + this.frameSet.frameWidth(imageIdx));
        }
        for (int j = this.frameIds[id].length - 1; j > 0; j--) {
            int partImage = this.frameIds[id][j] & 255;
            byte partX = this.offsetsX[this.orientation][id][j];
            byte partY = this.offsetsY[this.orientation][id][j];
            byte partBottom;
            byte partRight;
            if (this.rotations[this.orientation][id][j] < 4) {
                partRight = (byte) (partX + this.frameSet.frameWidth(partImage));
                partBottom = (byte) (partY + this.frameSet.frameHeight(partImage));
            } else {
                partRight = (byte) (partX + this.frameSet.frameHeight(partImage));
                partBottom = (byte) (partY + this.frameSet.frameWidth(partImage));
            }
            if (partX < this.minX) {
                this.minX = partX;
            }
            if (partRight > this.maxX) {
                this.maxX = partRight;
            }
            if (partY < this.minY) {
                this.minY = partY;
            }
            if (partBottom > this.maxY) {
                this.maxY = partBottom;
            }
        }
    }

    public final void moveBy(int dx, int dy) {
        this.fixedX += dx;
        this.fixedY += dy;
        // fixedX and fixedY accumulate the motion, and the short positions are re-derived from
        // them each time.
        this.posX = (short) MathUtil.fromFixed(this.fixedX);
        this.posY = (short) MathUtil.fromFixed(this.fixedY);
    }

    public final void moveBy3d(int dx, int dy, int dz) {
        this.fixedX += dx;
        this.fixedY += dy;
        this.fixedZ += dz;
        this.posX = (short) MathUtil.fromFixed(this.fixedX);
        this.posY = (short) MathUtil.fromFixed(this.fixedY);
        this.posZ = (short) MathUtil.fromFixed(this.fixedZ);
    }

    public final void setFixedPosition(int x, int y) {
        this.fixedX = x;
        this.fixedY = y;
        this.posX = (short) MathUtil.fromFixed(this.fixedX);
        this.posY = (short) MathUtil.fromFixed(this.fixedY);
    }

    public final void setFixedPosition3d(int x, int y, int z) {
        this.fixedX = x;
        this.fixedY = y;
        this.fixedZ = z;
        this.posX = (short) MathUtil.fromFixed(this.fixedX);
        this.posY = (short) MathUtil.fromFixed(this.fixedY);
        this.posZ = (short) MathUtil.fromFixed(this.fixedZ);
    }

    public final void setPosition(int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
        // Pixel values become fixed point by shifting left 6: x = 10 gives fixedX = 640.
        this.fixedX = x << 6;
        this.fixedY = y << 6;
    }

    public final void setPosition3d(int x, int y, int z) {
        this.posX = (short) x;
        this.posY = (short) y;
        this.posZ = (short) z;
        this.fixedX = x << 6;
        this.fixedY = y << 6;
        this.fixedZ = z << 6;
    }

    public final int getHeight() {
        // Both sizes come from the bounds of the current frame set by applyFrame.
        return this.maxY - this.minY;
    }

    public final int getWidth() {
        return this.maxX - this.minX;
    }

    private void setRotation(int rot) {
        if (rot == this.orientation) {
            return;
        }
        applyFrame(this.sequence, this.frameIndex, rot);
    }

    public final void rotate(int dir) {
        // dir composes with the current orientation through rotationTable. Only dir 2 also turns
        // facing by half of its 8 steps; for example, facing 6 becomes (6 + 4) % 8 = 2.
        setRotation(rotationTable[this.orientation][dir]);
        if (dir == 2) {
            this.facing = (byte) ((this.facing + 4) % 8);
        }
    }

    public final void paint(Graphics graphics, int dx, int dy) {
        if (!this.visible) {
            return;
        }
        int id = this.sequences[this.sequence][this.frameIndex] & 255;
        // Parts are drawn from last to first, so part 0 ends up on top. posZ is subtracted from y,
        // so a greater height draws the sprite higher.
        for (int i = this.frameIds[id].length - 1; i >= 0; i--) {
            this.frameSet.drawFrame(graphics, this.frameIds[id][i] & 255, this.posX + this.offsetsX[this.orientation][id][i] + dx, this.posY + this.offsetsY[this.orientation][id][i] + dy - this.posZ, this.rotations[this.orientation][id][i]);
        }
    }

    public static final boolean collides(Sprite a, int boxA, Sprite b, int boxB, boolean useZ) {
        // The check uses each sprite's current hitBox and integer positions.
        return HitBoxes.intersects(a.hitBox, boxA, a.posX, a.posY, a.posZ, b.hitBox, boxB, b.posX, b.posY, b.posZ, useZ);
    }

    public final Sprite copy() {
        Sprite result = new Sprite();
        // Frame images, hitbox sets, frame tables and sequences are shared by reference, while the
        // three data arrays are duplicated. Fields not assigned here, such as velocities, counter,
        // children and parent, keep the new instance's defaults.
        result.frameSet = this.frameSet;
        result.spriteId = this.spriteId;
        result.minX = this.minX;
        result.minY = this.minY;
        result.maxX = this.maxX;
        result.maxY = this.maxY;
        result.pivotX = this.pivotX;
        result.pivotY = this.pivotY;
        result.posX = this.posX;
        result.posY = this.posY;
        result.posZ = this.posZ;
        result.fixedX = this.fixedX;
        result.fixedY = this.fixedY;
        result.fixedZ = this.fixedZ;
        result.layer = this.layer;
        result.heightBits = this.heightBits;
        result.visible = this.visible;
        result.orientation = this.orientation;
        if (this.dataBytes != null) {
            result.dataBytes = new byte[this.dataBytes.length];
            System.arraycopy(this.dataBytes, 0, result.dataBytes, 0, this.dataBytes.length);
        }
        if (this.dataShorts != null) {
            result.dataShorts = new short[this.dataShorts.length];
            System.arraycopy(this.dataShorts, 0, result.dataShorts, 0, this.dataShorts.length);
        }
        if (this.dataInts != null) {
            result.dataInts = new int[this.dataInts.length];
            System.arraycopy(this.dataInts, 0, result.dataInts, 0, this.dataInts.length);
        }
        result.hitBoxSets = this.hitBoxSets;
        result.hitBox = this.hitBox;
        result.frameIds = this.frameIds;
        result.hitSetIndex = this.hitSetIndex;
        result.offsetsX = this.offsetsX;
        result.offsetsY = this.offsetsY;
        result.rotations = this.rotations;
        result.sequences = this.sequences;
        result.sequence = this.sequence;
        result.frameIndex = this.frameIndex;
        result.facing = this.facing;
        result.mirror = this.mirror;
        return result;
    }
}
