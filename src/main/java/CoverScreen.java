/*
 * Runs the cover screen as two states chosen by GameCanvas.currentScreen: state 0 shows the title
 * art with a blinking prompt, and state 1 shows a menu over it. The constructor loads the art.
 * applySettings, handleInput and render each branch on the same state, and queued screen changes
 * move between the two.
 */
import javax.microedition.lcdui.Graphics;

public final class CoverScreen implements KeyHandler {
    public ImageBank imageBank;

    public CoverScreen() {
        // The pack must stay open while loadImage reads images 0 to 2. Render draws 0 and 1 as the
        // background and 2 as the prompt.
        DrawUtil.openPack("/cover.pak");
        this.imageBank = new ImageBank();
        for (int i = 0; i < 3; i++) {
            this.imageBank.addImage(DrawUtil.loadImage(i));
        }
        DrawUtil.closePack();
        GameCanvas.setupMenu(0, GameCanvas.firstFrame ? DrawUtil.loadTarget : 0, 100);
    }

    public final void applySettings() {
        boolean showButtons;
        // Any other state returns early and leaves showButtons unchanged.
        switch (GameCanvas.currentScreen) {
            case 0:
                showButtons = false;
                break;
            case 1:
                showButtons = true;
                break;
            default:
                return;
        }
        GameCanvas.showButtons = showButtons;
    }

    public final void handleInput() {
        switch (GameCanvas.currentScreen) {
            case 0:
                if (GameCanvas.isKeyDown(-1)) {
                    GameCanvas.queueScreen(1);
                }
                break;
            case 1:
                // Result -2 goes back to state 0. Result 3 calls resetGroup(1) and saveData(1)
                // before switching to screen 6, and 4 switches directly. Other results are
                // ignored.
                switch (GameCanvas.handleMenuInput()) {
                    case -2:
                        GameCanvas.queueScreen(0);
                        return;
                    case 3:
                        GameCanvas.resetGroup(1);
                        GameCanvas.saveData(1);
                        GameCanvas.goToScreen(6);
                        break;
                    case 4:
                        GameCanvas.goToScreen(6);
                        break;
                }
        }
    }

    public final void render(Graphics g) {
        // 0x19 has bits 0, 3 and 4 set, so the art is redrawn under the menu only in those modes.
        // For menuMode 3, 8 & 0x19 = 8 draws it; for menuMode 1, 2 & 0x19 = 0 skips it.
        boolean drawBackground = GameCanvas.currentScreen == 0 || (GameCanvas.currentScreen == 1 && (1 << GameCanvas.menuMode & 0x19) != 0);
        if (drawBackground) {
            GameCanvas.fillView(g, -1);
            this.imageBank.drawAligned(g, 0, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, Graphics.HCENTER | Graphics.VCENTER);
            this.imageBank.drawAligned(g, 1, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, Graphics.HCENTER | Graphics.BOTTOM);
        }
        switch (GameCanvas.currentScreen) {
            case 0:
                // blinking prompt: visible 7 of every 10 ticks
                if (DrawUtil.frameCounter % 10 < 7) {
                    this.imageBank.drawAligned(g, 2, GameCanvas.menuX, GameCanvas.menuY, 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                }
                return;

            case 1:
                GameCanvas.drawMenu(g);
                return;
        }
    }
}
