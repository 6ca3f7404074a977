import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tappable image of GameCanvas.buttons: the menu labels, the soft keys and the game's buttons.
 */
public final class Button {
    // menu controls: select, back, previous item, next item, and nothing hit
    public static final byte SELECT = 1;
    public static final byte BACK = 2;
    public static final byte PREVIOUS = 3;
    public static final byte NEXT = 4;
    public static final byte NONE = 5;
    // the game scene's buttons, addressed by their index in GameCanvas.buttons
    public static final byte PLAIN = 6;
    public static final byte LEFT_SOFT = 7;
    public static final byte RIGHT_SOFT = 8;
    public static final byte RIGHT_ALT = 9;
    public static final byte LEFT_ALT = 10;

    public byte id;
    public Image image;
    public short x;
    public short y;
    public int width;
    public int height;
    public boolean enabled = true;
    public int transform;

    public Button(int id, Image image) {
        this.id = (byte) id;
        this.image = image;
    }

    /**
     * Sets the size of the hit box.
     */
    public void setSize(int w, int h) {
        // setBounds reads width and height, so the size has to be set before the box is placed.
        this.width = w;
        this.height = h;
    }

    /**
     * Places the hit box inside the rectangle by the anchor bits.
     */
    public void setBounds(int rx, int ry, int rw, int rh, int anchor) {
        // 13 keeps the horizontal anchor bits (HCENTER 1, LEFT 4, RIGHT 8) and 50 the vertical
        // ones (VCENTER 2, TOP 16, BOTTOM 32), so each axis is placed by its own bits only.
        this.x = (short) DrawUtil.anchorCoord(this.width, rx, rw, anchor & 13);
        this.y = (short) DrawUtil.anchorCoord(this.height, ry, rh, anchor & 50);
    }

    /**
     * Draws the image centred in the hit box.
     */
    public void paint(Graphics g) {
        // A disabled button is not drawn; the image is centred on the hit box whatever its own
        // size.
        if (this.enabled) {
            g.drawRegion(this.image, 0, 0, this.image.getWidth(), this.image.getHeight(), this.transform, this.x + (this.width >> 1), this.y + (this.height >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public static Button[] resize(Button[] a, int at, int delta) {
        // A positive delta inserts null slots at `at`; a negative one removes -delta entries from
        // there.
        return (Button[]) DrawUtil.splice(a, new Button[a.length + delta], a.length, at, delta);
    }
}
