/**
 * Stores a growable list of 3D boxes and tests pairs of them for overlap; each box is an id plus a
 * byte record holding signed x, y, z at indices 0 to 2 and unsigned extents at indices 3 to 5. add
 * grows the parallel arrays by one slot per call, copy deep-copies the records, and transform
 * rewrites x, y and the first two extents in place through DrawUtil.transformRect. intersects can
 * first require the two ids to share a bit, then shifts each box by its offset and compares the z
 * range before the planar rectangle.
 */
public final class HitBoxes {
    public int[] ids = new int[0];
    public int count = 0;
    public byte[][] boxData = new byte[0][];

    public final void add(int id, byte[] data) {
        this.ids = DrawUtil.resize(this.ids, this.count, 1);
        byte[][] old = this.boxData;
        // boxData is reallocated to exactly count + 1 slots, and the caller's data array is stored
        // by reference rather than cloned.
        this.boxData = new byte[this.count + 1][];
        System.arraycopy(old, 0, this.boxData, 0, this.count);
        this.ids[this.count] = id;
        this.boxData[this.count] = data;
        this.count++;
    }

    public final int getX(int i) {
        return this.boxData[i][0];
    }

    public final int getY(int i) {
        return this.boxData[i][1];
    }

    public final int getZ(int i) {
        return this.boxData[i][2];
    }

    public final int getWidth(int i) {
        // Extents are masked with 255 so a stored byte reads as 0 to 255 (byte -56 gives 200),
        // while positions stay signed, -128 to 127.
        return this.boxData[i][3] & 255;
    }

    public final int getDepth(int i) {
        return this.boxData[i][4] & 255;
    }

    public final int getHeight(int i) {
        return this.boxData[i][5] & 255;
    }

    public final HitBoxes copy() {
        HitBoxes copy = new HitBoxes();
        copy.ids = new int[this.count];
        System.arraycopy(this.ids, 0, copy.ids, 0, this.count);
        copy.boxData = new byte[this.count][];
        for (int i = this.count - 1; i >= 0; i--) {
            // Each record is cloned so that transforming the copy leaves this instance's bytes
            // untouched.
            copy.boxData[i] = new byte[this.boxData[i].length];
            System.arraycopy(this.boxData[i], 0, copy.boxData[i], 0, this.boxData[i].length);
        }
        copy.count = this.count;
        return copy;
    }

    public final void transform(int rot, int offX, int offY, boolean isHitBox) {
        for (int i = 0; i < this.count; i++) {
            // Offsets are shifted right by 6, dividing by 64 toward negative infinity, so 130
            // gives 2; z and the index-5 extent are never changed here.
            int[] result = DrawUtil.transformRect(this.boxData[i][0], this.boxData[i][1], this.boxData[i][3] & 255, this.boxData[i][4] & 255, offX >> 6, offY >> 6, rot, isHitBox);
            // Results are narrowed back to bytes, so values outside the byte range wrap.
            this.boxData[i][0] = (byte) result[0];
            this.boxData[i][1] = (byte) result[1];
            this.boxData[i][3] = (byte) result[2];
            this.boxData[i][4] = (byte) result[3];
        }
    }

    public static final boolean intersects(HitBoxes a, int idxA, int offAX, int offAY, int offAZ, HitBoxes b, int idxB, int offBX, int offBY, int offBZ, boolean checkId) {
        if (checkId) {
            // The ids act as bit masks: 0b0101 and 0b0010 share no bit, so the boxes never collide
            // wherever they are.
            if ((a.ids[idxA] & b.ids[idxB]) == 0) {
                return false;
            }
        }
        return intersectsAt(a, idxA, offAX, offAY, offAZ, b, idxB, offBX, offBY, offBZ);
    }

    private static boolean intersectsAt(HitBoxes a, int idxA, int offAX, int offAY, int offAZ, HitBoxes b, int idxB, int offBX, int offBY, int offBZ) {
        return overlapsBox3d(a.boxData[idxA][0] + offAX, a.boxData[idxA][1] + offAY, a.boxData[idxA][2] + offAZ, a.boxData[idxA][3] & 255, a.boxData[idxA][4] & 255, a.boxData[idxA][5] & 255, b.boxData[idxB][0] + offBX, b.boxData[idxB][1] + offBY, b.boxData[idxB][2] + offBZ, b.boxData[idxB][3] & 255, b.boxData[idxB][4] & 255, b.boxData[idxB][5] & 255);
    }

    private static boolean overlapsBox(int aX, int aY, int aW, int aH, int bX, int bY, int bW, int bH) {
        if (aW <= 0) return false;
        if (aH <= 0) return false;
        if (bW <= 0) return false;
        if (bH <= 0) return false;
        // Edges are half-open: a box at x 0 with extent 10 does not touch one at x 10.
        if (aX >= bX + bW) return false;
        if (bX >= aX + aW) return false;
        if (aY >= bY + bH) return false;
        if (bY >= aY + aH) return false;
        return true;
    }

    private static boolean overlapsBox3d(int aX, int aY, int aZ, int aW, int aH, int aD, int bX, int bY, int bZ, int bW, int bH, int bD) {
        // A zero z extent matches nothing, and the planar test runs only when the z ranges
        // overlap.
        if (aD <= 0) return false;
        if (bD <= 0) return false;
        if (aZ >= bZ + bD) return false;
        if (bZ >= aZ + aD) return false;
        return overlapsBox(aX, aY, aW, aH, bX, bY, bW, bH);
    }
}
