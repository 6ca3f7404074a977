/**
 * The view of the game scene: a rectangle of the level, in world pixels, shown at a screen offset.
 */
public final class Camera {
    // world position of the view's left and top edges
    public short x;
    public int y;
    public int width;
    public int height;
    public int letterbox;
    // set by the scene (false at a grab, true at a talk); the view itself does not read it
    public boolean tracking = true;
    public boolean locked;
    public int focusWidth;
    // screen position of the view, and the world point drawn there
    public int screenX;
    public int screenY;
    public int anchorX;
    public int anchorY;
    // size of the level the view stays inside
    int levelWidth;
    int levelHeight;

    public int getCenterX() {
        return this.x + (this.width >> 1);
    }

    public int getCenterY() {
        return this.y + (this.height >> 1);
    }

    /**
     * Moves the centre of the view the given percentages of the way toward (x, y), inside the level.
     */
    public void scrollTo(int x, int y, int sx, int sy) {
        // sx and sy are percentages of the gap: 100 centres on the point, 25 moves a quarter of
        // the way. With the centre at 80 and x at 120, sx 25 moves the left edge by 10.
        int left = this.x + (x - getCenterX()) * sx / 100;
        int top = this.y + (y - getCenterY()) * sy / 100;
        // min comes before max, so in a level narrower than the view the limit goes negative and
        // the edge stays at 0.
        this.x = (short) Math.max(0, Math.min(left, this.levelWidth - this.width));
        this.y = Math.max(0, Math.min(top, this.levelHeight - this.height));
        this.anchorX = this.x;
        this.anchorY = this.y;
    }

    public void setOffset(int x, int y) {
        this.screenX = x;
        this.screenY = y;
    }

    public void setSize(int w, int h) {
        this.width = w;
        this.height = h;
        this.focusWidth = w;
    }

    public boolean isOutside(Sprite s) {
        // True only when the box lies wholly outside. posZ lifts the sprite on screen, so it is
        // taken off y.
        return s.posX + s.maxX < this.x || s.posX + s.minX > this.x + this.width
                || s.posY - s.posZ + s.maxY < this.y || s.posY - s.posZ + s.minY > this.y + this.height;
    }
}
