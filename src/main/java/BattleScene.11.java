import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene implements Config, KeyHandler, Layout {
    public GameCanvas2 world;
    public MessageBox player;
    public MessageBox[] enemies;
    public MessageBox boss;
    private int currentSet = 1;
    public static String[] messages;
    public byte[] data;
    public static final int unitSize = 50 * Layout.scale >> 6;
    public static final int FOOTER_HEIGHT = MathUtil.scaleBy(4, 500) * Layout.scale >> 6;
    public static final int topBarHeight = GameCanvas.viewHeight / 10;
    public static final int panelWidth = GameCanvas.viewWidth * 9 / 10;
    public static final int bottomLimit = (GameCanvas.viewHeight - (BattleScene.topBarHeight)) * 11 / 12;
    public static final int SCROLL_STEP_FAST = BattleScene.rowHeight;
    public static final int CENTER_X = BattleScene.LEFT_MARGIN;
    public static final int BODY_WIDTH = BattleScene.LEFT_MARGIN;
    public static final int BODY_HEIGHT = BattleScene.centerY;
    public static final int screenWidth = GameCanvas.viewWidth;
    public static final int FONT_SIZE = DrawUtil.lineHeight * MathUtil.scaleBy(2, 500) >> 6;
    public static final int START_X = GameCanvas.offsetX;
    public static final int rightEdge = GameCanvas.offsetY + GameCanvas.viewHeight - BattleScene.FONT_SIZE;
    public static final int quarterWidth = GameCanvas.viewWidth / 4;
    public static final int topEdge = GameCanvas.offsetY + GameCanvas.viewHeight / 10;
    public int currentRow = 0;
    private byte pendingAction2 = 0;
    public byte alignment;
    public byte direction = 1;
    public Image banner;
    public byte charge = 0;
    public short[][] blocks;
    public ImageBank iconSprite;
    private byte pauseFlag = 0;
    public int animMode;
    public ImageBank cursor;
    private Sprite actorA;
    private int flashColor;
    private int flashTimer;
    private short[] cellCounts;
    private short savedX;
    private short savedY;
    private byte currentId;
    private byte phase2;
    private byte phaseDone;
    private byte optionFlag;
    private byte expectedKind;
    private byte countdown;
    private byte fadeTarget;
    private byte paramG;
    private byte chance;
    private byte lastVolume;
    private byte choiceA;
    private byte boostLevel;
    private byte eventFlags;
    public byte[][] progress;
    public static final int[][][] eventTable;
    public static final byte[][] codeBytes;
    public static final int[][] curveTable;

    private static final void drawPanel(Graphics graphics, ImageBank bank, int frame, int color, int cx, int cy, int width, int height) {
        int left = cx - width / 2;
        int top = cy - height / 2;
        graphics.setColor(color);
        graphics.fillRect(left, top, width, height);
        int vw = width - 2 * bank.frameWidth(frame);
        int vh = height - 2 * bank.frameHeight(frame);
        DrawUtil.drawImageFlipped(graphics, bank.frames[0], left + bank.frameWidth(frame), top, vw, bank.frameHeight(0), 0);
        DrawUtil.drawImageFlipped(graphics, bank.frames[0], left + bank.frameWidth(frame), top + height - bank.frameHeight(0), vw, bank.frameHeight(0), 0);
        DrawUtil.drawImageFlipped(graphics, bank.frames[0], left, top + bank.frameHeight(frame), bank.frameHeight(0), vh, 6);
        DrawUtil.drawImageFlipped(graphics, bank.frames[0], left + width - bank.frameHeight(0), top + bank.frameHeight(frame), bank.frameHeight(0), vh, 6);
        bank.paintCorner(graphics, frame, left, top, 0);
        bank.paintCorner(graphics, frame, left + width - bank.frameWidth(frame), top, 2);
        bank.paintCorner(graphics, frame, left, top + height - bank.frameHeight(frame), 1);
        bank.paintCorner(graphics, frame, left + width - bank.frameWidth(frame), top + height - bank.frameHeight(frame), 3);
    }

    private static void drawTiledImage(Graphics graphics, Image image, int scale, int div, int tiles, int x, int y) {
        int h1 = image.getHeight() / tiles;
        int rem = image.getHeight() % tiles;
        DrawUtil.drawImagePart(graphics, image, 0, 0, image.getWidth(), (h1 + rem) * scale / div, x, y);
        for (int i = 1; i < tiles; i++) {
            DrawUtil.drawImagePart(graphics, image, 0, rem + h1 * i, image.getWidth(), h1 * scale / div, x, y + rem + h1 * i);
        }
    }

    public final void paint(Graphics graphics) {
        if (GameCanvas.currentScreen == 8) {
            if (player != null) {
                player.draw(graphics, GameCanvas.offsetX, GameCanvas.offsetY);
                return;
            }
            for (int i = 0; i < GameCanvas.sprites.length; i++) {
                GameCanvas.sprites[i].visible = false;
            }
            pendingAction2 = 8;
            currentId = 62;
            int c = this.flashColor;
            graphics.setColor(0);
            graphics.fillRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight);
            graphics.setColor(16777215);
            this.flashColor = c;
            updateSlide();
            world.actorGrid[3][0].counter = 0;
            return;
        }
        graphics.setColor(this.flashColor);
        graphics.fillRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight);
        if (world.hero.letterbox > 0) {
            graphics.setColor(0);
            graphics.fillRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, world.hero.letterbox);
        }
        world.drawWorld(graphics);
        GameCanvas.drawEffects(graphics);
        if (actorA != null) {
            if (actorA.counter > 0) {
                int frame = 0;
                switch (actorA.spriteId) {
                    case 1:
                        frame = 10;
                        break;
                    case 2:
                        frame = 8;
                        break;
                    case 3:
                        frame = 9;
                        break;
                    case 11:
                    case 12:
                        frame = 11;
                        break;
                    default:
                        break;
                }
                int s = currentId < 20 ? 0 : currentId < 51 ? 1 : 2;
                int total = curveTable[actorA.dataBytes[18]][s];
                int py = GameCanvas.offsetY + 4;
                iconSprite.drawFrame(graphics, 7, GameCanvas.offsetX, py + iconSprite.frameHeight(frame) - iconSprite.frameHeight(7) + 2, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, 24);
                int belowX = iconSprite.frameWidth(6) * (total - actorA.dataShorts[0]) / total;
                int belowW = iconSprite.frameWidth(6) * actorA.dataShorts[0] / total;
                int barH = iconSprite.frameHeight(6);
                int barX = GameCanvas.offsetX + GameCanvas.viewWidth - iconSprite.frameWidth(7) + belowX;
                int aboveX = GameCanvas.offsetX + GameCanvas.viewWidth - iconSprite.frameWidth(7) + iconSprite.frameWidth(6) * (total - actorA.dataShorts[2]) / total;
                int aboveY = py + iconSprite.frameHeight(frame) - iconSprite.frameHeight(7) + 5;
                int aboveW = iconSprite.frameWidth(6) * actorA.dataShorts[2] / total;
                int aboveH = barH;
                graphics.setColor(16711680);
                graphics.fillRect(aboveX, aboveY, aboveW, aboveH);
                DrawUtil.drawImagePart(graphics, iconSprite.frames[6], belowX, 0, belowW, barH, barX, aboveY);
                iconSprite.drawFrame(graphics, frame, GameCanvas.offsetX, py, GameCanvas.viewWidth, GameCanvas.viewHeight, 2, 24);
                actorA.counter--;
                // blinking red cross over the portrait once the bar is empty
                if (actorA.dataShorts[2] <= 0 && actorA.counter % 4 == 0) {
                    int cx = GameCanvas.offsetX + GameCanvas.viewWidth - iconSprite.frameWidth(frame);
                    int iconSize = (iconSprite.frameWidth(frame) > iconSprite.frameHeight(frame) ? iconSprite.frameHeight(frame) : iconSprite.frameWidth(frame)) * 10 / 11;
                    int x1 = DrawUtil.anchorCoord(iconSize, cx, iconSprite.frameWidth(frame), 3);
                    int y1 = DrawUtil.anchorCoord(iconSize, py, iconSprite.frameHeight(frame), 3);
                    DrawUtil.drawLine(graphics, x1, y1, x1 + iconSize, y1 + iconSize, 16711680);
                    DrawUtil.drawLine(graphics, x1 + 1, y1, x1 + iconSize, y1 + iconSize - 1, 16711680);
                    DrawUtil.drawLine(graphics, x1, y1 + 1, x1 + iconSize - 1, y1 + iconSize, 16711680);
                    DrawUtil.drawLine(graphics, x1 + iconSize, y1, x1, y1 + iconSize, 16711680);
                    DrawUtil.drawLine(graphics, x1 + iconSize - 1, y1, x1, y1 + iconSize - 1, 16711680);
                    DrawUtil.drawLine(graphics, x1 + iconSize, y1 + 1, x1 + 1, y1 + iconSize, 16711680);
                }
            } else {
                actorA = null;
            }
        }
        DrawUtil.setTextStyle(8);
        // each message stays for its own number of frames, then is removed
        for (int i = BattleScene.messages.length - 1; i >= 0; i--) {
            DrawUtil.drawText(graphics, BattleScene.messages[i], 65280-65536, 0, GameCanvas.offsetX, BattleScene.topEdge + (1 + DrawUtil.lineHeight) * i + DrawUtil.lineHeight, GameCanvas.viewWidth, 0, 0, 24);
            if (data[i] > 0) {
                data[i]--;
            }
            if (data[i] == 0) {
                BattleScene.messages = DrawUtil.removeAt(BattleScene.messages, i, -1);
                data = DrawUtil.removeAt(data, i, -1);
            }
        }
        switch (GameCanvas.currentScreen) {
            case 0:
                drawPoisonedStatus(graphics);
                break;
            case 1:
                drawPoisonedStatus(graphics);
                break;
            case 4:
                drawPoisonedStatus(graphics);
                drawOptionList(graphics);
                break;
            case 5:
                drawMainPanel(graphics);
                break;
            default:
                break;
        }
        graphics.setColor(4205869);
        if (animMode == 1 || animMode == 2) {
            drawCurtain(graphics);
        } else if (animMode != 0) {
            stepAnimation();
        }
        if (GameCanvas.menuItems != null) {
            GameCanvas.drawMenu(graphics);
        } else {
            drawStatusIcons(graphics);
        }
        if (player != null && pauseFlag == 0) {
            switch (pendingAction2) {
                case 0:
                case 5:
                case 6:
                case 7:
                case 9: {
                    int panelTop = BattleScene.rightEdge - (cursor.frameHeight(0) << 1);
                    int textY = panelTop + cursor.frameHeight(0) + 1;
                    int panelHeight = BattleScene.FONT_SIZE + (cursor.frameHeight(0) << 1);
                    switch (alignment) {
                        case 0:
                            drawPanel(graphics, cursor, 1, 0, BattleScene.START_X + (BattleScene.screenWidth >> 1), panelTop + (panelHeight >> 1), BattleScene.screenWidth, panelHeight);
                            if (banner != null) {
                                int by = GameCanvas.offsetY + GameCanvas.viewHeight - banner.getHeight() - panelHeight;
                                if (direction == 1) {
                                    drawTiledImage(graphics, banner, charge, 10, 6, GameCanvas.offsetX, by);
                                } else {
                                    drawTiledImage(graphics, banner, charge, 10, 6, GameCanvas.offsetX + GameCanvas.viewWidth - banner.getWidth(), by);
                                }
                            }
                            break;
                        case 2:
                            drawPanel(graphics, cursor, 1, 0, BattleScene.START_X + (BattleScene.screenWidth >> 1), panelTop + (panelHeight >> 1), BattleScene.screenWidth, panelHeight);
                            if (banner != null) {
                                int by = GameCanvas.offsetY + GameCanvas.viewHeight - banner.getHeight() - panelHeight;
                                if (direction == 1) {
                                    drawTiledImage(graphics, banner, charge, 10, 6, GameCanvas.offsetX, by);
                                    player.draw(graphics, BattleScene.START_X + 5, textY);
                                } else {
                                    player.draw(graphics, BattleScene.START_X + 5, textY);
                                    drawTiledImage(graphics, banner, charge, 10, 6, GameCanvas.offsetX + GameCanvas.viewWidth - banner.getWidth(), by);
                                }
                            } else {
                                player.draw(graphics, BattleScene.START_X + 5, textY);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 2:
                    player.draw(graphics, BODY_WIDTH - (player.width >> 1), BODY_HEIGHT - (player.height >> 1));
                    break;
                case 3:
                    player.draw(graphics, BODY_WIDTH - (player.width >> 1), BODY_HEIGHT - (player.height >> 1));
                    break;
                case 8:
                    player.draw(graphics, GameCanvas.offsetX, GameCanvas.offsetY);
                    break;
                default:
                    break;
            }
        }
        if (flashTimer > 0) {
            int[] layout = DrawUtil.layoutRow(GameCanvas.viewWidth, 9, 8, 1);
            for (int i = 12; i < 17; i++) {
                if (flashTimer < 20 * (6 - (i - 12)) / 6) {
                    iconSprite.drawFrameAt(graphics, i, GameCanvas.offsetX + layout[0] + (layout[1] + layout[2] << 1) + (layout[1] + layout[2]) * (i - 12), GameCanvas.offsetY + 60);
                }
            }
            return;
        }
    }

    private void applyStateFlags() {
        if (eventTable[currentId].length == 1) {
            return;
        }
        int[] flags = eventTable[currentId][1];
        if (DrawUtil.hasFlag(flags[0], 1)) {
            startCard(currentId + 1);
        }
        if (DrawUtil.hasFlag(flags[0], 2)) {
            blocks = new short[0][];
        }
    }

    private static boolean isInsideRect(int x, int y, int left, int top, int right, int bottom) {
        if (x > left && x < right && y > top && y < bottom) {
            return true;
        }
        return false;
    }

    private static int distance(int x1, int y1, int x2, int y2) {
        return MathUtil.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) << 6) >> 6;
    }

    private static boolean isLastFrame(Sprite sprite) {
        if (sprite.frameIndex == sprite.sequences[sprite.sequence].length - 1) {
            return true;
        }
        return false;
    }

    private void pushApart(Sprite first, Sprite second) {
        int push = (first.posY + first.hitBox.getY(0) + first.hitBox.getDepth(0))
                - (second.posY + second.hitBox.getY(0) + second.hitBox.getDepth(0));
        if (push <= 0) {
            moveBy(second, 0, push - 2 << 6, 0);
        }
    }

    private boolean isOutsideVertical(Sprite sprite, int width) {
        if (sprite.posX + (sprite.hitBox.getWidth(0) >> 1) < world.hero.mapX - width
                || sprite.posX - (sprite.hitBox.getWidth(0) >> 1) > world.hero.mapX + world.hero.width + width) {
            return true;
        }
        return false;
    }

    private boolean isOutsideHorizontal(Sprite sprite) {
        if (sprite.posX + (sprite.hitBox.getWidth(0) >> 1) <= 0
                || sprite.posX - (sprite.hitBox.getWidth(0) >> 1) >= world.worldWidth) {
            return true;
        }
        return false;
    }

    private static short[] computeOverlap(Sprite first, int firstBox, Sprite second, int secondBox) {
        short[] result = new short[3];
        int a1 = first.posX + first.hitBox.getX(firstBox);
        int a2 = a1 + first.hitBox.getWidth(firstBox);
        int b1 = second.posX + second.hitBox.getX(secondBox);
        int b2 = b1 + second.hitBox.getWidth(secondBox);
        int c1 = first.posY + first.hitBox.getY(firstBox);
        int c2 = c1 + first.hitBox.getDepth(firstBox);
        int d1 = second.posY + second.hitBox.getY(secondBox);
        int d2 = d1 + second.hitBox.getDepth(secondBox);
        int e1 = first.posZ + first.hitBox.getZ(firstBox);
        int e2 = e1 + first.hitBox.getHeight(firstBox);
        int f1 = second.posZ + second.hitBox.getZ(secondBox);
        int f2 = f1 + second.hitBox.getHeight(secondBox);
        int min1;
        int max1;
        if (Math.max(a1, b1) < Math.min(a2, b2)) {
            min1 = Math.max(a1, b1);
            max1 = Math.min(a2, b2);
        } else {
            min1 = Math.min(a2, b2);
            max1 = Math.max(a1, b1);
        }
        result[0] = (short) DrawUtil.randomBetween(min1, max1);
        if (Math.max(c1, d1) < Math.min(c2, d2)) {
            min1 = Math.max(c1, d1);
            max1 = Math.min(c2, d2);
        } else {
            min1 = Math.min(c2, d2);
            max1 = Math.max(c1, d1);
        }
        result[1] = (short) DrawUtil.randomBetween(min1, max1);
        if (Math.max(e1, f1) < Math.min(e2, f2)) {
            min1 = Math.max(e1, f1);
            max1 = Math.min(e2, f2);
        } else {
            min1 = Math.min(e2, f2);
            max1 = Math.max(e1, f1);
        }
        result[2] = (short) DrawUtil.randomBetween(min1, max1);
        return result;
    }

    private static void alignTo(Sprite target, Sprite source, int targetBox, int sourceBox, int depthOffset) {
        target.setFixedPosition3d(source.posX + source.hitBox.getX(sourceBox) - target.hitBox.getX(targetBox) << 6, source.fixedY + (depthOffset << 6), source.posZ + source.hitBox.getZ(sourceBox) - target.hitBox.getZ(targetBox) << 6);
    }

    private void saveState() {
        savedX = (short) (world.actorGrid[3][0].posX / world.tileWidth);
        savedY = (short) (world.actorGrid[3][0].posY / world.tileHeight);
        for (int i = 0; i < cellCounts.length; i++) {
            GameCanvas.setShortValue(i, cellCounts[i]);
        }
        GameCanvas.setShortValue(8, savedX);
        GameCanvas.setShortValue(9, savedY);
        GameCanvas.setMenuByte(0, currentId);
        GameCanvas.setMenuByte(1, phase2);
        GameCanvas.setMenuByte(2, phaseDone);
        GameCanvas.setMenuByte(3, optionFlag);
        GameCanvas.setMenuByte(4, expectedKind);
        GameCanvas.setMenuByte(5, countdown);
        GameCanvas.setMenuByte(6, fadeTarget);
        GameCanvas.setMenuByte(7, paramG);
        GameCanvas.setMenuByte(8, chance);
        GameCanvas.setMenuByte(9, lastVolume);
        GameCanvas.setMenuByte(10, choiceA);
        GameCanvas.setMenuByte(11, boostLevel);
        GameCanvas.setMenuByte(12, eventFlags);
        int k2 = 13;
        for (int j = 0; j < codeBytes.length; j++) {
            for (int i = 0; i < codeBytes[j].length; i++) {
                GameCanvas.setMenuByte(k2, progress[j][i]);
                k2++;
            }
        }
        GameCanvas.saveData(1);
    }

    private void loadState() {
        for (int i = 0; i < cellCounts.length; i++) {
            cellCounts[i] = GameCanvas.getShortValue(i);
        }
        savedX = GameCanvas.getShortValue(8);
        savedY = GameCanvas.getShortValue(9);
        currentId = GameCanvas.getMenuByte(0);
        phase2 = GameCanvas.getMenuByte(1);
        phaseDone = GameCanvas.getMenuByte(2);
        optionFlag = GameCanvas.getMenuByte(3);
        expectedKind = GameCanvas.getMenuByte(4);
        countdown = GameCanvas.getMenuByte(5);
        fadeTarget = GameCanvas.getMenuByte(6);
        paramG = GameCanvas.getMenuByte(7);
        chance = GameCanvas.getMenuByte(8);
        lastVolume = GameCanvas.getMenuByte(9);
        choiceA = GameCanvas.getMenuByte(10);
        boostLevel = GameCanvas.getMenuByte(11);
        eventFlags = GameCanvas.getMenuByte(12);
        int k2 = 13;
        for (int j = 0; j < codeBytes.length; j++) {
            for (int i = 0; i < codeBytes[j].length; i++) {
                progress[j][i] = GameCanvas.getMenuByte(k2);
                k2++;
            }
        }
        currentSet = currentId >= 3 ? 0 : 1;
    }
}
