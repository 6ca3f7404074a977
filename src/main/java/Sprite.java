import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int counter = 0;
    public byte action;
    public byte queuedAction;
    public ImageBank frameSet;
    public byte spriteId;
    public byte minX = 127;
    public byte minY = 127;
    public byte maxX = -128;
    public byte maxY = -128;
    public byte pivotX = 0;
    public byte pivotY = 0;
    public short posX = 0;
    public short posY = 0;
    public short posZ = 0;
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
    private HitBoxes[][] hitBoxSets = new HitBoxes[8][0];
    public byte[][] frameIds;
    private byte[] hitSetIndex;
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
    public static final byte[][] rotationTable;

    static {
        byte[][] rotTable = new byte[8][];

        byte[] r0 = new byte[8];
        r0[1] = 1;
        r0[2] = 2;
        r0[3] = 3;
        r0[4] = 4;
        r0[5] = 5;
        r0[6] = 6;
        r0[7] = 7;
        rotTable[0] = r0;

        byte[] r1 = new byte[8];
        r1[0] = 1;
        r1[2] = 3;
        r1[3] = 2;
        r1[4] = 5;
        r1[5] = 4;
        r1[6] = 7;
        r1[7] = 6;
        rotTable[1] = r1;

        byte[] r2 = new byte[8];
        r2[0] = 2;
        r2[1] = 3;
        r2[3] = 1;
        r2[4] = 6;
        r2[5] = 7;
        r2[6] = 4;
        r2[7] = 5;
        rotTable[2] = r2;

        byte[] r3 = new byte[8];
        r3[0] = 3;
        r3[1] = 2;
        r3[2] = 1;
        r3[4] = 7;
        r3[5] = 6;
        r3[6] = 5;
        r3[7] = 4;
        rotTable[3] = r3;

        byte[] r4 = new byte[8];
        r4[0] = 4;
        r4[1] = 6;
        r4[2] = 5;
        r4[3] = 7;
        r4[5] = 2;
        r4[6] = 1;
        r4[7] = 3;
        rotTable[4] = r4;

        byte[] r5 = new byte[8];
        r5[0] = 5;
        r5[1] = 7;
        r5[2] = 4;
        r5[3] = 6;
        r5[4] = 1;
        r5[5] = 3;
        r5[7] = 2;
        rotTable[5] = r5;

        byte[] r6 = new byte[8];
        r6[0] = 6;
        r6[1] = 4;
        r6[2] = 7;
        r6[3] = 5;
        r6[4] = 2;
        r6[6] = 3;
        r6[7] = 1;
        rotTable[6] = r6;

        byte[] r7 = new byte[8];
        r7[0] = 7;
        r7[1] = 5;
        r7[2] = 6;
        r7[3] = 4;
        r7[4] = 3;
        r7[5] = 1;
        r7[6] = 2;
        rotTable[7] = r7;
        rotationTable = rotTable;
    }

    private void loadImages(byte[] data, Image[] srcImages, short[] offsets) {
        int ptr = 0;
        int ptr2 = ptr + 1;
        int i = data[ptr] & 255;
        this.frameSet = new ImageBank();
        while (i > 0) {
            int arrIndex = data[ptr2] & 255;
            ptr2++;
            int from = data[ptr2] & 255;
            ptr2++;
            int length = data[ptr2] & 255;
            ptr2++;
            for (int i2 = 0; i2 < length; i2++) {
                this.frameSet.addImage(srcImages[offsets[arrIndex] + from + i2]);
            }
            i -= length;
        }
    }

    private void readData(byte[] data) {
        int ptr = 0;
        int ptr2 = ptr + 1;
        int i = data[ptr] & 255;
        // skip the image ranges already handled by loadImages
        while (i > 0) {
            ptr2 += 2;
            i -= data[ptr2] & 255;
            ptr2++;
        }
        int ptr3 = ptr2 + 1;
        int i2 = data[ptr2] & 255;
        this.frameIds = new byte[i2][];
        this.hitSetIndex = new byte[i2];
        this.offsetsX[0] = new byte[i2][];
        this.offsetsY[0] = new byte[i2][];
        this.rotations[0] = new byte[i2][];
        for (int i3 = 0; i3 < i2; i3++) {
            this.hitSetIndex[i3] = data[ptr3];
            ptr3++;
            int i4 = data[ptr3] & 255;
            ptr3++;
            this.frameIds[i3] = new byte[i4];
            this.offsetsX[0][i3] = new byte[i4];
            this.offsetsY[0][i3] = new byte[i4];
            this.rotations[0][i3] = new byte[i4];
            for (int i5 = 0; i5 < i4; i5++) {
                this.frameIds[i3][i5] = data[ptr3];
                ptr3++;
                this.offsetsX[0][i3][i5] = data[ptr3];
                ptr3++;
                this.offsetsY[0][i3][i5] = data[ptr3];
                ptr3++;
                this.rotations[0][i3][i5] = data[ptr3];
                ptr3++;
            }
        }
        int ptr4 = ptr3;
        int ptr5 = ptr4 + 1;
        int i6 = data[ptr4] & 255;
        this.sequences = new byte[i6][];
        for (int i7 = 0; i7 < i6; i7++) {
            byte b = data[ptr5];
            ptr5++;
            this.sequences[i7] = new byte[b];
            System.arraycopy(data, ptr5, this.sequences[i7], 0, b);
            ptr5 += b;
        }
        int ptr6 = ptr5;
        int ptr7 = ptr6 + 1;
        int i8 = data[ptr6] & 255;
        this.hitBoxSets[0] = new HitBoxes[i8];
        for (int i9 = 0; i9 < i8; i9++) {
            int ptr8 = ptr7 + 1;
            int boxCount = data[ptr7] & 255;
            ptr7 = ptr8;
            this.hitBoxSets[0][i9] = new HitBoxes();
            for (int i10 = 0; i10 < boxCount; i10++) {
                int i11 = DrawUtil.readInt(data, ptr7);
                ptr7 += 4;
                this.hitBoxSets[0][i9].add(i11, new byte[] {data[ptr7], data[ptr7 + 1], data[ptr7 + 2], data[ptr7 + 3], data[ptr7 + 4], data[ptr7 + 5]});
                ptr7 += 6;
            }
        }
        byte i12 = data[ptr7];
        ptr7++;
        for (int i13 = 1; i13 < 8; i13++) {
            if (DrawUtil.hasFlag(i12, 1 << i13)) {
                buildRotations(i13);
            }
        }
        applyFrame(0, 0, 0);
        this.heightBits = (byte) (data[ptr7] & 15);
        this.layer = (byte) ((data[ptr7] & 255) >>> 4);
        int ptr9 = ptr7 + 1;
        this.spriteId = (byte) (data[ptr9] & 255);
        int ptr10 = ptr9 + 1;
        int i14 = data[ptr10] & 255;
        this.dataBytes = new byte[i14];
        int ptr11 = ptr10 + 1;
        int i15 = data[ptr11] & 255;
        this.dataShorts = new short[i15];
        int ptr12 = ptr11 + 1;
        int i16 = data[ptr12] & 255;
        this.dataInts = new int[i16];
    }

    private final void buildRotations(int rot) {
        int count = this.offsetsX[0].length;
        this.offsetsX[rot] = new byte[count][];
        this.offsetsY[rot] = new byte[count][];
        this.rotations[rot] = new byte[count][];
        for (int i = 0; i < count; i++) {
            int count2 = this.offsetsX[0][i].length;
            this.offsetsX[rot][i] = new byte[count2];
            this.offsetsY[rot][i] = new byte[count2];
            this.rotations[rot][i] = new byte[count2];
            for (int j = 0; j < count2; j++) {
                this.rotations[rot][i][j] = rotationTable[this.rotations[0][i][j]][rot];
                int width;
                int imgH;
                if (this.rotations[0][i][j] < 4) {
                    width = this.frameSet.frameWidth(this.frameIds[i][j] & 255);
                    imgH = this.frameSet.frameHeight(this.frameIds[i][j] & 255);
                } else {
                    imgH = this.frameSet.frameWidth(this.frameIds[i][j] & 255);
                    width = this.frameSet.frameHeight(this.frameIds[i][j] & 255);
                }
                int[] rotOffsets = DrawUtil.transformRect(this.offsetsX[0][i][j], this.offsetsY[0][i][j], width, imgH, this.pivotX, this.pivotY, rot, true);
                this.offsetsX[rot][i][j] = (byte) rotOffsets[0];
                this.offsetsY[rot][i][j] = (byte) rotOffsets[1];
            }
        }
        int hbCount = this.hitBoxSets[0].length;
        this.hitBoxSets[rot] = new HitBoxes[hbCount];
        for (int i2 = 0; i2 < hbCount; i2++) {
            this.hitBoxSets[rot][i2] = this.hitBoxSets[0][i2].copy();
            this.hitBoxSets[rot][i2].transform(rot, this.pivotX, this.pivotY, true);
        }
    }

    public static final Sprite fromData(byte[] data, Image[] srcImages, short[] offsets) {
        Sprite result = new Sprite();
        result.loadImages(data, srcImages, offsets);
        result.readData(data);
        return result;
    }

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
        applySequence(seq, 0);
    }

    public final void setSequenceFrame(int seq, int frame) {
        applySequence(seq, frame);
    }

    public final void gotoLastFrame() {
        prevFrame(this.sequences[this.sequence].length - 1, 0);
    }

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
        if (this.frameIndex < this.sequences[this.sequence].length - 1) {
            applySequence(this.sequence, this.frameIndex + 1);
            return false;
        }
        return true;
    }

    public final void nextFrame() {
        nextFrameBounded(0, Integer.MAX_VALUE);
    }

    public final void nextFrameBounded(int fallback, int maxFrame) {
        int newFrame = this.frameIndex + 1;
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
        int prevId = this.sequences[this.sequence][this.frameIndex] & 255;
        byte previousOrientation = this.orientation;
        int id = this.sequences[seq][frame] & 255;
        this.sequence = (byte) seq;
        this.frameIndex = (byte) frame;
        this.orientation = (byte) rot;
        if (id == prevId) {
            if (this.orientation == previousOrientation) {
                return;
            }
        }
        this.hitBox = this.hitBoxSets[this.orientation][this.hitSetIndex[id]];
        int frameIdx = this.frameIds[id][0] & 255;
        this.minX = this.offsetsX[this.orientation][id][0];
        this.minY = this.offsetsY[this.orientation][id][0];
        if (this.rotations[this.orientation][id][0] < 4) {
            this.maxX = (byte) (this.minX + this.frameSet.frameWidth(frameIdx));
            this.maxY = (byte) (this.minY + this.frameSet.frameHeight(frameIdx));
        } else {
            this.maxX = (byte) (this.minX + this.frameSet.frameHeight(frameIdx));
            this.maxY = (byte) (this.minY + this.frameSet.frameWidth(frameIdx));
        }
        for (int j = this.frameIds[id].length - 1; j > 0; j--) {
            int frameIdx2 = this.frameIds[id][j] & 255;
            byte off2X = this.offsetsX[this.orientation][id][j];
            byte off2Y = this.offsetsY[this.orientation][id][j];
            byte bottomRight;
            byte topRight;
            if (this.rotations[this.orientation][id][j] < 4) {
                topRight = (byte) (off2X + this.frameSet.frameWidth(frameIdx2));
                bottomRight = (byte) (off2Y + this.frameSet.frameHeight(frameIdx2));
            } else {
                topRight = (byte) (off2X + this.frameSet.frameHeight(frameIdx2));
                bottomRight = (byte) (off2Y + this.frameSet.frameWidth(frameIdx2));
            }
            if (off2X < this.minX) {
                this.minX = off2X;
            }
            if (topRight > this.maxX) {
                this.maxX = topRight;
            }
            if (off2Y < this.minY) {
                this.minY = off2Y;
            }
            if (bottomRight > this.maxY) {
                this.maxY = bottomRight;
            }
        }
    }

    public final void moveBy(int dx, int dy) {
        this.fixedX += dx;
        this.fixedY += dy;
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
        setRotation(rotationTable[this.orientation][dir]);
        if (dir == 2) {
            this.facing = (byte) ((this.facing + 4) % 8);
        }
    }

    public final void paint(Graphics graphics, int offsetX, int offsetY) {
        if (!this.visible) {
            return;
        }
        int frameIdx = this.sequences[this.sequence][this.frameIndex] & 255;
        for (int i = this.frameIds[frameIdx].length - 1; i >= 0; i--) {
            this.frameSet.drawFrame(graphics, this.frameIds[frameIdx][i] & 255, this.posX + this.offsetsX[this.orientation][frameIdx][i] + offsetX, this.posY + this.offsetsY[this.orientation][frameIdx][i] + offsetY - this.posZ, this.rotations[this.orientation][frameIdx][i]);
        }
    }

    public static final boolean collides(Sprite a, int frameA, Sprite b, int frameB, boolean useZ) {
        return HitBoxes.intersects(a.hitBox, frameA, a.posX, a.posY, a.posZ, b.hitBox, frameB, b.posX, b.posY, b.posZ, useZ);
    }

    public final Sprite copy() {
        Sprite result = new Sprite();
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
