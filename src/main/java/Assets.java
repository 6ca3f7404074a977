import javax.microedition.lcdui.Graphics;

/**
 * Screen 1, the start-up screen: sets the About text, shows the game's name a moment, then goes on to the cover.
 */
public final class Assets implements KeyHandler {
    private int frames;

    public Assets() {
        GameCanvas.pendingText = "\u52a8\u4f5c\u5192\u9669\u6e38\u620f\n\n\u7248\u672c 1.0";
    }

    public final void applySettings() {
    }

    public final void handleInput() {
        if (++this.frames == 20) {
            GameCanvas.goToScreen(2);
        }
    }

    public final void render(Graphics g) {
        GameCanvas.fillView(g, -1);
        DrawUtil.drawText(g, "\u52a8\u4f5c\u5192\u9669\u6e38\u620f", 0xFF000000, 0, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 3);
    }
}
