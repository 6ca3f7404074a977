import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A list of images drawn by index.
 */
public final class ImageBank {
    public Image[] frames = new Image[0];

    public void addImage(Image img) {
        Image[] old = this.frames;
        this.frames = new Image[old.length + 1];
        System.arraycopy(old, 0, this.frames, 0, old.length);
        this.frames[old.length] = img;
    }

    public int frameWidth(int i) {
        return this.frames[i].getWidth();
    }

    public int frameHeight(int i) {
        return this.frames[i].getHeight();
    }

    /**
     * Draws frame i transformed by t with its top-left at (x, y).
     */
    public void drawFrame(Graphics g, int i, int x, int y, int t) {
        g.drawRegion(this.frames[i], 0, 0, frameWidth(i), frameHeight(i), t, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws frame i transformed by t, placed inside the rectangle by the anchor bits.
     */
    public void drawAligned(Graphics g, int i, int x, int y, int w, int h, int t, int anchor) {
        int fw = t < 4 ? frameWidth(i) : frameHeight(i);
        int fh = t < 4 ? frameHeight(i) : frameWidth(i);
        drawFrame(g, i, DrawUtil.anchorCoord(fw, x, w, anchor & 13), DrawUtil.anchorCoord(fh, y, h, anchor & 50), t);
    }

    public void drawFrameAt(Graphics g, int i, int x, int y) {
        drawFrame(g, i, x, y, 0);
    }
}
