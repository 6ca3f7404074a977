import javax.microedition.lcdui.Graphics;

/**
 * A screen driven by GameCanvas: settings on entering a state, input every frame, and painting.
 */
public interface KeyHandler {
    void applySettings();

    void handleInput();

    void render(Graphics g);
}
