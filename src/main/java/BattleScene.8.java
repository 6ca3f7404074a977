public final class BattleScene implements Config, KeyHandler, Layout
{
   public GameCanvas2 world;
   private int currentSet = 1;
   public static String[] labels;
   public static String[] messages;
   public byte[] data;
    public static final int unitSize;
    public static final int FOOTER_HEIGHT;
    public static final int panelWidth;
    public static final int bottomLimit;
    public static final int rowHeight;
    public static final int COLUMN_WIDTH;
    public static final int centerY;
    public static final int BOTTOM_OFFSET;
    public static final int SCROLL_STEP;
    public static final int SCROLL_STEP_FAST;
    public static final int CENTER_X;
    public static final int BOTTOM_Y;
    public static final int HALF_HEIGHT;
    public static final int BODY_WIDTH;
    public static final int FONT_SIZE;
    public static final int START_X;
    public static final int quarterWidth;
    private byte pendingAction2 = 0;
   public short[][] blocks;
    public static byte alertCount;
   private int flashColor;
   private int activeCount2;
   private byte canSpawn;
   private short[] cellCounts;
   private byte currentId;
   private byte phase2;
   private byte phaseDone;
   private byte optionFlag;
   private byte expectedKind;
   private byte countdown;
   private byte fadeTarget;
   private byte targetSet;
   public static final int[][][][] actionTable;
    public static final int[][][] frameTable;

    private void resolveAction(final Sprite unit) {
        byte spriteId = unit.spriteId;
        unit.visible = false;
        world.removeSprite(unit.children[0].widthBits, unit.children[0]);
        unit.children[0] = null;
        world.removeSprite(unit.widthBits, unit);
        // Random chance of an extra item entry, then a random amount added to slot 6
        int roll = DrawUtil.randomInt(1, 6);
        int itemIndex = (roll == 1) ? DrawUtil.randomInt(0, 2) : ((roll <= 2) ? DrawUtil.randomInt(3, 5) : (-1));
        if (itemIndex != -1 && cellCounts[itemIndex] < 100) {
            pendingAction2 = 3;
            messages = DrawUtil.grow(messages, messages.length, 1);
            messages[messages.length - 1] = labels[itemIndex];
            data = DrawUtil.grow(data, data.length, 1);
            data[data.length - 1] = 62;
            ++cellCounts[itemIndex];
        }
        byte bonus = (byte)DrawUtil.randomInt(-10, 10);
        if (bonus > 0) {
            cellCounts[6] += bonus;
            messages = DrawUtil.grow(messages, messages.length, 1);
            messages[messages.length - 1] = String.valueOf(labels[6]) + bonus + "\u4e24";
            data = DrawUtil.grow(data, data.length, 1);
            data[data.length - 1] = 62;
        }
        if (phase2 == 3 && phaseDone == 0) {
            if (currentId == 60 && (spriteId == 12 || spriteId == 11)) {
                phaseDone = 1;
                applyStateFlags();
                return;
            }
            if (spriteId == expectedKind) {
                phaseDone = 1;
                applyStateFlags();
                return;
            }
        }
        checkTurnEnd();
    }
    
    private void tickFourth() {
        for (int i = this.world.layers[4].length - 1; i >= 0; --i) {
            this.tickUnit(this.world.layers[4][i]);
        }
    }
    
    private void checkTurnEnd() {
        if (currentSet == targetSet && phaseDone == 0) {
            if (phase2 == 4) {
                if (countdown != ++fadeTarget) {
                    return;
                }
                phaseDone = 1;
            }
            else if (phase2 == 5) {
                if (blocks.length != 0 || world.layers[5].length != 0) {
                    return;
                }
                phaseDone = 1;
            }
            else {
                if (phase2 != 2) {
                    return;
                }
                if (countdown > fadeTarget) {
                    ++fadeTarget;
                    return;
                }
                phaseDone = 1;
                if (optionFlag == 0) {
                    messages = DrawUtil.grow(messages, messages.length, 1);
                    messages[messages.length - 1] = labels[8];
                    data = DrawUtil.grow(data, data.length, 1);
                    data[data.length - 1] = 62;
                }
            }
            applyStateFlags();
        }
    }
    
    private void splitUnit(final Sprite unit, final int duration) {
        final Sprite copy = unit.copy();
        copy.counter = (short)(duration << 1);
        copy.visible = false;
        --copy.fixedY;
        this.world.addSprite(4, copy);
    }
    
    private void tickUnit(final Sprite unit) {
        if (unit.spriteId == 6) {
            return;
        }
        if (unit.counter > 0) {
            unit.visible = !unit.visible;
            --unit.counter;
            return;
        }
        this.world.removeSprite(4, unit);
    }
    
    private void tickFirstList() {
        for (int i = this.world.layers[1].length - 1; i >= 0; --i) {
            this.updateUnit(this.world.layers[1][i]);
        }
    }
    
    private void updateUnit(final Sprite unit) {
        switch (unit.spriteId) {
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21: {
                unit.nextFrame();
                break;
            }
            case 13: {
                unit.nextFrame();
                break;
            }
        }
        // Units that stay outside the view for too long are removed
        if (world.viewport.isOutside(unit)) {
            ++unit.counter;
            if (unit.counter > 50) {
                world.removeSprite(unit.widthBits, unit);
                return;
            }
        }
        else {
            unit.counter = 0;
        }
    }
    
    private void setGroupPaused(final boolean visible) {
        for (int i = this.world.layers[1].length - 1; i >= 0; --i) {
            final Sprite sprite = this.world.layers[1][i];
            sprite.visible = visible;
        }
    }
    
    private void tickLastList() {
        for (int i = this.world.layers[6].length - 1; i >= 0; --i) {
            this.renderUnit(this.world.layers[6][i]);
        }
    }
    
    private void renderUnit(final Sprite unit) {
        this.applyRoute(unit);
        final int startX = unit.posX + ((unit.rotation == 2) ? unit.hitBox.getX(0) : (unit.hitBox.getX(0) + unit.hitBox.getWidth(0)));
        final int startY = unit.posY;
        final int startZ = unit.posZ;
        this.drawShadow(unit);
        if (unit.offsetX == 7) {
            GameCanvas.addEffect(new int[] { 0, 5, startX, startY - startZ, unit.posX + ((unit.rotation == 2) ? unit.hitBox.getX(0) : (unit.hitBox.getX(0) + unit.hitBox.getWidth(0))), unit.posY - unit.posZ, -1, -6841098 });
        }
        this.spawnFromTable(unit);
        this.updateBehavior(unit);
    }

    private void updateBehavior(final Sprite unit) {
        Label_0600: {
            switch (unit.spriteId) {
                case 10: {
                    switch (unit.offsetX) {
                        case 2: {
                            if (BattleScene.isLastFrame(unit)) {
                                world.removeSprite(unit.widthBits, unit);
                                break;
                            }
                            break;
                        }
                        case 3: {
                            if (BattleScene.isLastFrame(unit)) {
                                world.removeSprite(unit.widthBits, unit);
                                break;
                            }
                            break;
                        }
                        case 5: {
                            ++unit.counter;
                            if (unit.counter > 30) {
                                this.setAction(unit, 6, 0);
                                break;
                            }
                            break;
                        }
                        case 6: {
                            if (BattleScene.isLastFrame(unit)) {
                                world.removeSprite(unit.children[0].widthBits, unit.children[0]);
                                unit.children[0] = null;
                                world.removeSprite(unit.widthBits, unit);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 9: {
                    switch (unit.offsetX) {
                        case 0: {
                            unit.setFixedPosition3d((unit.children[1].posX + unit.children[1].hitBox.getX(3) - unit.hitBox.getX(3)) << 6, unit.children[1].fixedY, (unit.children[1].posZ + unit.children[1].hitBox.getZ(3) - unit.hitBox.getZ(3)) << 6);
                            break;
                        }
                        case 2: {
                            if (isOutsideHorizontal(unit)) {
                                world.removeSprite(unit.children[0].widthBits, unit.children[0]);
                                unit.children[0] = null;
                                world.removeSprite(unit.widthBits, unit);
                            }
                            if (unit.dataInts[4] == 0) {
                                --alertCount;
                                unit.dataInts[4] = 50;
                                break;
                            }
                            break;
                        }
                        case 3: {
                            --unit.dataInts[4];
                            if (unit.dataInts[4] > 30) {
                                break;
                            }
                            // Blink during the last ticks before removal
                            unit.visible = (unit.dataInts[4] % 10 < 3);
                            if (unit.dataInts[4] == 0) {
                                world.removeSprite(unit.children[0].widthBits, unit.children[0]);
                                unit.children[0] = null;
                                if (unit.children[1] != null) {
                                    unit.children[1] = null;
                                }
                                world.removeSprite(unit.widthBits, unit);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
                case 7: {
                    switch (unit.offsetX) {
                        case 0: {
                            break Label_0600;
                        }
                        case 2:
                        case 7: {
                            if (isOutsideVertical(unit, 200)) {
                                world.removeSprite(unit.children[0].widthBits, unit.children[0]);
                                unit.children[0] = null;
                                world.removeSprite(unit.widthBits, unit);
                                break;
                            }
                            break;
                        }
                        case 3:
                        case 4: {
                            if (isOutsideHorizontal(unit)) {
                                world.removeSprite(unit.children[1].widthBits, unit.children[1]);
                                unit.children[1] = null;
                                world.removeSprite(unit.children[0].widthBits, unit.children[0]);
                                unit.children[0] = null;
                                world.removeSprite(unit.widthBits, unit);
                            }
                            else if (unit.children[1].spriteId == 10) {
                                this.alignTo(unit.children[1], unit, 3, 4, 0);
                            }
                            break;
                        }
                        case 5: {
                            if (unit.children[1].spriteId == 10) {
                                this.alignTo(unit.children[1], unit, 3, 4, 0);
                                if (unit.children[1].offsetX != 1) {
                                    this.setAction(unit.children[1], 1, 0);
                                }
                            }
                            if (unit.dataInts[4] == 0) {
                                unit.dataInts[4] = 40;
                                break;
                            }
                            if (--unit.dataInts[4] == 0) {
                                unit.dataInts[4] = 20;
                                this.setAction(unit, 6, 0);
                                break;
                            }
                            break;
                        }
                        case 6: {
                            --unit.dataInts[4];
                            if (unit.dataInts[4] == 0) {
                                if (unit.children[1] != null && unit.children[1].spriteId == 10) {
                                    this.setAction(unit.children[1], 2, 0);
                                    unit.children[1] = null;
                                }
                                world.removeSprite(unit.children[0].widthBits, unit.children[0]);
                                unit.children[0] = null;
                                world.removeSprite(unit.widthBits, unit);
                                --activeCount2;
                                break;
                            }
                            break;
                        }
                        case 8: {
                            if (unit.children[1].spriteId == 10) {
                                this.alignTo(unit.children[1], unit, 3, 4, 0);
                                break;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    // A route entry starts with a flag word; the values after it are read in the order the flags are tested
    private void applyRoute(final Sprite unit) {
        final boolean sharedRoute = unit.spriteId == 1 | unit.spriteId == 3 | unit.spriteId == 8 | unit.spriteId == 11 | unit.spriteId == 12;
        final int[] route = actionTable[sharedRoute ? 2 : unit.spriteId][unit.offsetX][1];
        if (route == null) {
            return;
        }
        int cursor = 0;
        int switched = 0;
        if (DrawUtil.hasFlag(route[cursor++], 3)) {
            final byte frame = unit.frameIndex;
            int endFrame;
            if (DrawUtil.hasFlag(route[0], 2)) {
                endFrame = unit.sequences[unit.sequence].length - 1;
            }
            else {
                endFrame = route[cursor++];
            }
            if (frame == endFrame) {
                switched = 1;
                final boolean fromFrameTable = DrawUtil.hasFlag(route[0], 256);
                int nextAction = 0;
                if (fromFrameTable) {
                    if (unit.dataBytes[9] >= frameTable[unit.spriteId][unit.dataBytes[8]].length - 1) {
                        return;
                    }
                    ++unit.dataBytes[9];
                    nextAction = frameTable[unit.spriteId][unit.dataBytes[8]][unit.dataBytes[9]];
                    if (nextAction == -1) {
                        unit.dataBytes[9] += 1;
                        nextAction = frameTable[unit.spriteId][unit.dataBytes[8]][unit.dataBytes[9]];
                        ++unit.dataBytes[9];
                        unit.dataBytes[5] = (byte)frameTable[unit.spriteId][unit.dataBytes[8]][unit.dataBytes[9]];
                        ++unit.dataBytes[9];
                    }
                }
                else {
                    nextAction = route[cursor++];
                }
                this.setAction(unit, nextAction, DrawUtil.hasFlag(route[0], 4) ? route[cursor++] : 0);
                if (unit.spriteId == 0) {
                    unit.dataBytes[3] = 0;
                }
                if (DrawUtil.hasFlag(route[0], 128)) {
                    unit.dataBytes[5] = (byte)route[cursor++];
                }
            }
        }
        if (switched == 0) {
            int startFrame = -1;
            int stopFrame = -1;
            if (DrawUtil.hasFlag(route[0], 32)) {
                startFrame = route[cursor++];
            }
            if (DrawUtil.hasFlag(route[0], 64)) {
                stopFrame = route[cursor];
            }
            if (DrawUtil.hasFlag(route[0], 8)) {
                unit.nextFrameBounded((startFrame < 0) ? 0 : startFrame, (stopFrame < 0) ? Integer.MAX_VALUE : stopFrame);
            }
            else if (DrawUtil.hasFlag(route[0], 16)) {
                unit.prevFrame((startFrame < 0) ? (unit.sequences[unit.sequence].length - 1) : startFrame, (stopFrame < 0) ? 0 : stopFrame);
            }
        }
    }

    private boolean attackNearby(final Sprite unit) {
        if (canSpawn == 0) {
            return false;
        }
        boolean hit = false;
        final byte[] enemyHits = (unit.hitBox.ids[2] == 2) ? world.findCollisions(unit, 2, this.world.layers[5], 2, -1, true, true) : new byte[0];
        if (enemyHits.length > 0) {
            for (int i = enemyHits.length - 1; i >= 0; --i) {
                final Sprite sprite = this.world.layers[5][enemyHits[i]];
                if (unit.rotation == sprite.rotation || ((unit.rotation == 2) ? (sprite.posX <= unit.posX) : (unit.posX <= sprite.posX))) {
                    if (unit.rotation != sprite.rotation) {
                        return hit;
                    }
                    unit.rotate(2);
                }
                if (sprite.children[1] != null) {
                    sprite.children[1].counter = 0;
                }
                if (phase2 == 6) {
                    if (currentSet == targetSet) {
                        ++fadeTarget;
                    }
                    if (countdown == fadeTarget) {
                        phaseDone = 1;
                        applyStateFlags();
                    }
                }
                sprite.dataBytes[19] = 30;
                switch (sprite.spriteId) {
                    case 1: {
                        if (sprite.offsetX == 16) {
                            flashColor = 16777215;
                            this.world.viewport.tracking = false;
                            this.setAction(unit, 11, 0);
                            this.setAction(sprite, 18, 5);
                            this.alignTo(unit, sprite, 3, 3, 0);
                            break;
                        }
                        if (sprite.offsetX == 17) {
                            this.setAction(unit, 13, 0);
                            this.alignTo(sprite, unit, 3, 3, 1);
                            final Sprite effect = this.world.prototypes[4].copy();
                            effect.setSequence(0);
                            this.world.addSprite(8, effect);
                            this.alignTo(effect, unit, 3, 3, 1);
                            this.setAction(sprite, 17, 0);
                            sprite.scratchI = 0;
                            break;
                        }
                        continue;
                    }
                    case 2: {
                        flashColor = 16777215;
                        this.world.viewport.tracking = false;
                        this.setAction(unit, 9, 0);
                        this.setAction(sprite, 4, 0);
                        break;
                    }
                    case 11: {
                        flashColor = 16777215;
                        this.world.viewport.tracking = false;
                        this.setAction(unit, 9, 0);
                        this.setAction(sprite, 4, 0);
                        break;
                    }
                    case 12: {
                        flashColor = 16777215;
                        this.world.viewport.tracking = false;
                        this.setAction(unit, 9, 0);
                        this.setAction(sprite, 4, 0);
                        break;
                    }
                    default: {
                        continue;
                    }
                }
                this.pushApart(sprite, unit);
                hit = true;
            }
            return hit;
        }
        final byte[] objectHits = (unit.hitBox.ids[2] == 2) ? world.findCollisions(unit, 2, this.world.layers[6], 1, -1, true, true) : new byte[0];
        if (objectHits.length > 0) {
            for (int j = objectHits.length - 1; j >= 0; --j) {
                final Sprite sprite2 = this.world.layers[6][objectHits[j]];
                switch (sprite2.spriteId) {
                    case 7: {
                        if (unit.rotation == sprite2.rotation || ((unit.rotation == 2) ? (sprite2.posX <= unit.posX) : (unit.posX <= sprite2.posX))) {
                            if (unit.rotation != sprite2.rotation) {
                                break;
                            }
                            unit.rotate(2);
                        }
                        unit.parent = sprite2;
                        this.setAction(unit, 22, 0);
                        this.setAction(sprite2, 7, 0);
                        hit = true;
                        break;
                    }
                    case 9: {
                        this.setAction(unit, 23, 0);
                        hit = true;
                        sprite2.children[1].dataInts[8] = 1;
                        break;
                    }
                }
            }
            return hit;
        }
        return hit;
    }
    
    private void applyTimedAction(final Sprite unit, final int action, final int key, final int frame) {
        if (unit.dataBytes[3] == 1 && GameCanvas.isKeyActive(key) && unit.frameIndex >= 0) {
            unit.offsetY = (byte)action;
        }
        if (unit.frameIndex >= frame && unit.offsetY == action) {
            unit.dataBytes[3] = 0;
            this.setAction(unit, unit.offsetY, 0);
            unit.offsetY = 0;
        }
    }
    
    static {
        unitSize = 50 * Layout.scale >> 6;
        FOOTER_HEIGHT = MathUtil.fraction(4, 500) * Layout.scale >> 6;
        panelWidth = GameCanvas.viewWidth * 9 / 10;
        bottomLimit = (GameCanvas.viewHeight - topBarHeight) * 11 / 12;
        rowHeight = panelWidth / 12;
        COLUMN_WIDTH = bottomLimit / 10;
        centerY = GameCanvas.offsetY + (GameCanvas.viewHeight - topBarHeight >> 1);
        BOTTOM_OFFSET = COLUMN_WIDTH;
        SCROLL_STEP = rowHeight;
        SCROLL_STEP_FAST = rowHeight;
        CENTER_X = LEFT_MARGIN;
        BOTTOM_Y = centerY + bottomLimit / 8;
        HALF_HEIGHT = panelWidth >> 1;
        BODY_WIDTH = LEFT_MARGIN;
        FONT_SIZE = DrawUtil.lineHeight * MathUtil.fraction(2, 500) >> 6;
        START_X = GameCanvas.offsetX;
        quarterWidth = GameCanvas.viewWidth / 4;
        BattleScene.alertCount = 0;
    }
}
