import javax.microedition.lcdui.Graphics;

/**
 * A text box: the text is wrapped to the width, typed on at speed as the box is drawn, and shown a page of lines at a time.
 * Mode 1 keeps the last typed lines in view; modes 0 and 2 page with the keys of keyCodes[2] and keyCodes[3].
 */
public final class MessageBox {
    public int width;
    public int height;
    public int style;
    // characters typed per frame, 26.6 fixed point; at first the whole text at once
    public int speed = 1 << 16;
    public int[] keyCodes = { 0, 0, 4100, 8448 };
    private int mode;
    private int textColor;
    private int outlineColor;
    private int background;
    private int padding;
    private boolean fitHeight;
    private String text = "";
    private String[] lines = new String[0];
    private int typed;
    private int firstLine;

    public MessageBox(int mode, int width, int height, int textColor, int outlineColor, int background, int padding) {
        this.mode = mode;
        this.width = width;
        this.height = height;
        this.textColor = textColor;
        this.outlineColor = outlineColor;
        this.background = background;
        this.padding = padding;
        // a height of 1 asks for a box as high as its text
        this.fitHeight = height == 1;
    }

    public void setText(String s) {
        this.text = s;
        this.lines = new String[0];
        int maxWidth = this.width - 2 * this.padding;
        int start = 0;
        for (int i = 0; i <= s.length(); i++) {
            if (i == s.length() || s.charAt(i) == '\n' || (i > start && DrawUtil.stringWidth(s.substring(start, i + 1)) > maxWidth)) {
                this.lines = DrawUtil.resize(this.lines, this.lines.length, 1);
                this.lines[this.lines.length - 1] = s.substring(start, i);
                start = i < s.length() && s.charAt(i) == '\n' ? i + 1 : i;
            }
        }
        if (this.fitHeight) {
            this.height = this.lines.length * DrawUtil.lineHeight + 2 * this.padding;
        }
        this.typed = 0;
        this.firstLine = 0;
    }

    public void clear() {
        setText("");
    }

    private int pageLines() {
        return Math.max(1, (this.height - 2 * this.padding) / DrawUtil.lineHeight);
    }

    /**
     * Pages the text; true once the whole text is shown.
     */
    public boolean update() {
        int length = this.text.length() << 6;
        int lastPage = Math.max(0, this.lines.length - pageLines());
        if (this.mode == 1) {
            int shownLines = 0;
            for (int count = 0; shownLines < this.lines.length && count < this.typed >> 6; shownLines++) {
                count += this.lines[shownLines].length();
            }
            this.firstLine = Math.max(0, shownLines - pageLines());
        } else if (GameCanvas.isKeyDown(this.keyCodes[2])) {
            this.firstLine = Math.max(0, this.firstLine - pageLines());
        } else if (GameCanvas.isKeyDown(this.keyCodes[3])) {
            this.firstLine = Math.min(lastPage, this.firstLine + pageLines());
        }
        return this.typed == length && (this.mode == 1 || this.firstLine == lastPage);
    }

    public void draw(Graphics g, int x, int y) {
        this.typed = Math.min(this.text.length() << 6, this.typed + this.speed);
        if (this.background != 0) {
            DrawUtil.fillBox(g, x, y, this.width, this.height, this.background);
        }
        int left = this.typed >> 6;
        for (int i = 0; i < this.firstLine; i++) {
            left -= this.lines[i].length();
        }
        int shown = Math.min(this.lines.length - this.firstLine, pageLines());
        int top = DrawUtil.anchorCoord(shown * DrawUtil.lineHeight, y + this.padding, this.height - 2 * this.padding, this.style & 50);
        for (int i = 0; i < shown && left > 0; i++) {
            String line = this.lines[this.firstLine + i];
            DrawUtil.drawText(g, line.substring(0, Math.min(left, line.length())), this.textColor, this.outlineColor, x + this.padding, top + i * DrawUtil.lineHeight, this.width - 2 * this.padding, 0, 0, this.style & 13);
            left -= line.length();
        }
    }
}
