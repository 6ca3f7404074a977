public final class BattleScene implements Config, KeyHandler, Layout {
    public GameCanvas2 world;
    private int currentSet = 1;
    public static final int FOOTER_HEIGHT = 50 * Layout.scaleFactor >> 6;
    public static final int HEADER_HEIGHT = MathUtil.fixed(6, 0) * Layout.scaleFactor >> 6;
    public static final int unitSize = MathUtil.fixed(4, 500) * Layout.scaleFactor >> 6;
    public static final int panelWidth = GameCanvas.screenWidth * 9 / 10;
    public static final int bottomLimit = (GameCanvas.screenHeight - BattleScene.BAR_HEIGHT) * 11 / 12;
    public static final int centerY = GameCanvas.topOffset + (GameCanvas.screenHeight - BattleScene.BAR_HEIGHT >> 1);
    public static final int BOTTOM_OFFSET = BattleScene.OFFSET_UNIT;
    public static final int ITEM_SPACING = 3 * BOTTOM_OFFSET;
    public static final int SCROLL_STEP = BattleScene.SCROLL_UNIT;
    public static final int SCROLL_STEP_FAST = BattleScene.SCROLL_UNIT;
    public static final int CENTER_X = BattleScene.BODY_UNIT;
    public static final int BOTTOM_Y = centerY + bottomLimit / 8;
    public static final int HALF_HEIGHT = panelWidth >> 1;
    public static final int BODY_WIDTH = BattleScene.BODY_UNIT;
    public static final int BODY_HEIGHT = centerY;
    public static final int screenWidth = GameCanvas.screenWidth;
    public static final int FONT_SIZE = DrawUtil.baseScale * MathUtil.fixed(2, 500) >> 6;
    public static final int quarterWidth = GameCanvas.screenWidth / 4;
    private byte pendingAction2 = 0;
    private static int cameraX = 0;
    private static int cameraOffset = 0;
    public Sprite menuBar;
    public boolean blocking = false;
    private int inputX;
    private int inputY;
    private static int animFrame = 0;
    private static int animLength = 10;
    private static int animStep = 1;
    public int animMode;
    public short bonus;
    private int flashColor;
    private byte resultCode;
    private byte canSpawn;
    private int flashTimer;
    private byte guardTimer;
    public byte cooldown;
    private byte phase2;
    private byte phaseDone;
    private byte countdown;
    private byte paramG;
    private byte boostLevel;
    public static final int[][][][] actionTable;
    public static final int[][] laneBounds;

    private void updatePlayerSprite(Sprite sprite) {
        if (sprite.flags[6] > 0) {
            sprite.flags[6]--;
            sprite.visible = !sprite.visible;
            if (sprite.flags[6] == 0) {
                sprite.visible = true;
            }
        }
        if (sprite.dataShorts[3] > 0) {
            sprite.dataShorts[3]--;
            if (sprite.dataShorts[3] % 30 == 0 && sprite.dataShorts[0] > 0) {
                sprite.dataShorts[0] -= 5;
                if (sprite.dataShorts[0] <= 0) {
                    sprite.dataShorts[0] = 1;
                }
            }
        }
        if (GameCanvas.isKeyDown(2) && sprite.dataShorts[1] >= 100 && Math.abs(bonus) == 0 && sprite.posZ == 0) {
            setAction(sprite, 18, 0);
            sprite.dataShorts[1] -= 100;
        }
        if (sprite.timers[4] > 0) {
            sprite.timers[4]--;
            if (sprite.timers[4] <= 0) {
                sprite.flags[4] = 0;
            }
        }
        switch (sprite.action) {
            case 0:
            case 1:
            case 8:
                if (blocking) {
                    break;
                }
                sprite.flags[3] = 0;
                if (commitPendingCard()) {
                    return;
                }
                sprite.flags[2] = -1;
                if (GameCanvas.isKeyActive(262176)) {
                    if (currentSet != 0) {
                        if (tryInteract(sprite)) {
                            cooldown = 3;
                            break;
                        }
                        if (sprite.posZ <= 0) {
                            setAction(sprite, 2, 0);
                        }
                        break;
                    }
                    if (menuBar == null && GameCanvas.currentScreen != 1 && GameCanvas.isKeyDown(262176)) {
                        int result;
                        if ((result = checkInteraction(sprite, false, 2)) == 3) {
                            GameCanvas.queueScreen(1);
                            pendingAction2 = 1;
                        } else {
                            if (result != 4) {
                                break;
                            }
                            GameCanvas.queueScreen(1);
                        }
                        world.layers[3][0].dataShorts[0] = 100;
                        world.layers[3][0].dataShorts[2] = 100;
                    }
                }
                break;
        }
        switch (sprite.action) {
            case 0: {
                if (inputX != 0 || inputY != 0) {
                    setAction(sprite, 1, 0);
                    updateFacing(sprite, 0, null);
                    return;
                }
                return;
            }
            case 1: {
                if (blocking) {
                    return;
                }
                if (sprite.cycleCount == 1) {
                    updateFacing(sprite, 0, null);
                    sprite.scratchJ = unitSize * inputY;
                    sprite.scratchI = HEADER_HEIGHT * inputX;
                    if (inputX == 0 && inputY == 0) {
                        setAction(sprite, 0, 0);
                        sprite.scratchK = (sprite.scratchI = (sprite.scratchJ = 0));
                    }
                }
                if (phase2 == 1) {
                    --guardTimer;
                    if (guardTimer <= 0) {
                        phaseDone = 1;
                    }
                }
                if (sprite.flags[4] == 1) {
                    sprite.scratchJ = unitSize * inputY + (boostLevel * unitSize * inputY >> 1);
                    sprite.scratchI = HEADER_HEIGHT * inputX + (boostLevel * HEADER_HEIGHT * inputX >> 1);
                }
                applyMotion(sprite);
                return;
            }
            case 2: {
                applyTimedAction(sprite, 3, 262176, 3);
                if (sprite.frame > 3 && sprite.flags[3] == 0) {
                    setAction(sprite, 0, 0);
                    return;
                }
                break;
            }
            case 3: {
                applyTimedAction(sprite, 4, 262176, 1);
                return;
            }
            case 4: {
                applyTimedAction(sprite, 5, 262176, 4);
                return;
            }
            case 5: {
                applyTimedAction(sprite, 6, 262176, 2);
                return;
            }
            case 6: {
                applyTimedAction(sprite, 7, 262176, 3);
                return;
            }
            case 7: {
                return;
            }
            case 8: {
                if (blocking) {
                    if (sprite.frame == 20 && phaseDone == 0 && phase2 == 9) {
                        countdown = 0;
                        phaseDone = 1;
                        applyStateFlags();
                        blocking = false;
                        return;
                    }
                    break;
                } else {
                    if (inputX != 0 || inputY != 0) {
                        setAction(sprite, 1, 0);
                        updateFacing(sprite, 0, null);
                        return;
                    }
                    break;
                }
            }
            case 9: {
                if (sprite.frame == 1) {
                    world.camera.locked = true;
                    setInputLocked(true);
                    return;
                }
                break;
            }
            case 10: {
                return;
            }
            case 11: {
                if (sprite.frame == 1) {
                    world.camera.locked = true;
                    setInputLocked(true);
                    sprite.flags[0] = 5;
                    final Sprite createFx = world.templates[4].copy();
                    createFx.setSequence(2);
                    world.addSprite(8, createFx);
                    if (createFx.facing == sprite.facing) {
                        createFx.rotate(2);
                    }
                    createFx.setFixedPosition3d(sprite.posX + sprite.hitBox.getX(3) << 6, sprite.fixedY, sprite.posZ + sprite.hitBox.getZ(3) << 6);
                    return;
                }
                break;
            }
            case 12: {
                return;
            }
            case 13: {
                if (sprite.frame == 1) {
                    world.camera.locked = true;
                    setInputLocked(true);
                    return;
                }
                break;
            }
            case 14: {
                return;
            }
            case 15: {
                return;
            }
            case 16:
            case 24: {
                if (sprite.timers[0] == 0) {
                    sprite.timers[0] = 25;
                }
                --sprite.timers[0];
                if (sprite.timers[0] == 0) {
                    if (sprite.dataShorts[0] > 0) {
                        setAction(sprite, 0, 0);
                        sprite.flags[6] = 30;
                        return;
                    }
                    if (phase2 == 7 && paramG == currentSet) {
                        phaseDone = 1;
                        applyStateFlags();
                        return;
                    }
                    pendingAction2 = 9;
                    resultCode = 5;
                    GameCanvas.queueScreen(1);
                    return;
                }
                break;
            }
            case 18: {
                if (animMode == 0) {
                    animFrame = 0;
                    animLength = 10;
                    animStep = 1;
                    animMode = 2;
                }
                if (isLastFrame(sprite)) {
                    flashColor = 0;
                    world.camera.locked = false;
                    setInputLocked(false);
                    flashTimer = 20;
                    return;
                }
                break;
            }
            case 19: {
                return;
            }
            case 20: {
                if (animMode == 2) {
                    animMode = 1;
                    animFrame = 0;
                    animLength = 10;
                    animStep = 1;
                    world.camera.locked = true;
                    setInputLocked(true);
                    return;
                }
                break;
            }
            case 21: {
                if (isLastFrame(sprite) && animMode == 2) {
                    animMode = 1;
                    animFrame = 0;
                    animLength = 10;
                    animStep = 1;
                    world.camera.locked = true;
                    setInputLocked(true);
                    return;
                }
                break;
            }
            case 22: {
                if (sprite.frame == 1) {
                    sprite.flags[0] = 2;
                    final Sprite createFx = world.templates[4].copy();
                    createFx.setSequence(0);
                    world.addSprite(8, createFx);
                    createFx.setFixedPosition3d(sprite.posX + sprite.hitBox.getX(3) << 6, sprite.fixedY, sprite.posZ + sprite.hitBox.getZ(3) << 6);
                    return;
                }
                break;
            }
        }
    }

    private void setAction(final Sprite sprite, int action, final int arg) {
        sprite.action = (byte)action;
        final int[] entry;
        if ((entry = actionTable[(sprite.spriteId == 1 || sprite.spriteId == 3 || sprite.spriteId == 8 || sprite.spriteId == 11 || sprite.spriteId == 12) ? 2 : sprite.spriteId][action][0]) == null) {
            return;
        }
        // entry[0] holds flags telling which of the following values are present
        final int flags = entry[0];
        int argIndex = 1;
        if (DrawUtil.hasFlag(flags, 1)) {
            updateFacing(sprite, 0, null);
        }
        if (DrawUtil.hasFlag(flags, 1024)) {
            updateFacing(sprite, 1, null);
        }
        if (DrawUtil.hasFlag(flags, 4)) {
            sprite.scratchI = ((sprite.facing == 2) ? 1 : -1) * entry[argIndex++];
        }
        else if (DrawUtil.hasFlag(flags, 4096)) {
            sprite.scratchI = ((sprite.facing == 2) ? -1 : 1) * entry[argIndex++];
        }
        else if (DrawUtil.hasFlag(flags, 2)) {
            sprite.scratchI = inputX * entry[argIndex++];
        }
        else if (DrawUtil.hasFlag(flags, 512)) {
            sprite.scratchI = ((world.layers[3][0].facing == 6) ? -1 : 1) * entry[argIndex++];
        }
        if (DrawUtil.hasFlag(flags, 8)) {
            sprite.scratchJ = entry[argIndex++];
        }
        else if (DrawUtil.hasFlag(flags, 16)) {
            sprite.scratchJ = inputY * entry[argIndex++];
        }
        if (DrawUtil.hasFlag(flags, 32)) {
            sprite.scratchK = entry[argIndex++];
        }
        if (DrawUtil.hasFlag(flags, 64)) {
            sprite.setSequenceFrame(entry[argIndex], arg);
        }
        if (DrawUtil.hasFlag(flags, 2048)) {
            sprite.rotate(2);
        }
    }

    private void runActionScript(final Sprite sprite) {
        final int tableIndex = (sprite.spriteId == 1 || sprite.spriteId == 3 || sprite.spriteId == 8 || sprite.spriteId == 11 || sprite.spriteId == 12) ? 2 : sprite.spriteId;
        final int[][][] actionScripts = actionTable[tableIndex];
        int[] script;
        if ((script = actionScripts[sprite.action][2]) == null) {
            return;
        }
        final int scratchK = sprite.scratchK;
        int pos = 0;
        int moveFlags = 0;
    scriptLoop:
        while (pos < script.length) {
            // bits 8-23: condition, bits 24-31: action when it holds, bits 0-7: operand count
            final int op = script[pos++];
            final int nextPos = pos + (op & 0xFF);
            int matched = 0;
            switch (op & 0xFFFF00) {
                case 256: {
                    matched = (((moveFlags & script[pos++]) != 0x0) ? 1 : 0);
                    break;
                }
                case 512: {
                    matched = (((moveFlags & script[pos++]) == 0x0) ? 1 : 0);
                    break;
                }
                case 2304: {
                    if ((matched = ((scratchK > 0 && sprite.scratchK <= 0) || (scratchK == 0 && sprite.scratchK < 0)) ? 1 : 0) != 0) {
                        moveFlags = applyVelocity(sprite);
                        break;
                    }
                    break;
                }
                case 1536: {
                    int remaining = (op & 0xFF) / 4;
                    while ((matched = ((sprite.frame == script[pos++]) ? 1 : 0)) == 0) {
                        pos += 3;
                        if (--remaining == 0) {
                            break;
                        }
                    }
                    break;
                }
                case 1792: {
                    matched = ((sprite.frame >= script[pos++]) ? (((sprite.posZ == 0) ? 1 : 0) + (++pos - pos)) : 0);
                    break;
                }
                case 1280: {
                    matched = (((sprite.scratchK >> 6) <= script[pos++]) ? 1 : 0);
                    break;
                }
                case 2048: {
                    if (isLastFrame(sprite)) {
                        if (sprite.scratchK == -Config.GRAVITY) {
                            sprite.scratchK = 0;
                        }
                        matched = (((Math.abs(sprite.scratchI >> 6) <= script[pos++] && Math.abs(sprite.scratchJ >> 6) <= script[pos++]) && Math.abs(sprite.scratchK >> 6) <= script[pos++]) ? 1 : 0);
                        if (sprite.scratchK == 0) {
                            sprite.scratchK = -Config.GRAVITY;
                        }
                        break;
                    }
                    break;
                }
                case 768: {
                    final int moveOptions = script[pos++];
                    int skipCount;
                    if (DrawUtil.hasFlag(moveOptions, 8) && (skipCount = script[pos++]) > 0) {
                        final int[] skipped = new int[skipCount];
                        for (int i = skipCount - 1; i >= 0; --i) {
                            skipped[i] = script[pos++];
                        }
                    }
                    if (DrawUtil.hasFlag(moveOptions, 256) && !isInsideHorizontal(sprite)) {
                        sprite.scratchI = 0;
                    }
                    if (sprite.spriteId != 7) {
                        sprite.scratchI = horizontalStep(sprite);
                        sprite.scratchJ = verticalStep(sprite);
                    }
                    if (((moveFlags = applyVelocity(sprite)) & 0x20) != 0x0) {
                        if (!DrawUtil.hasFlag(moveOptions, 1)) {
                            sprite.scratchI = decay(sprite.scratchI, Layout.scaled128);
                            sprite.scratchJ = decay(sprite.scratchJ, Layout.scaled128);
                        }
                        else if (DrawUtil.hasFlag(moveOptions, 2)) {
                            sprite.scratchI = decay(sprite.scratchI, script[pos++]);
                        }
                    }
                    if (!DrawUtil.hasFlag(moveOptions, 4)) {
                        sprite.scratchK -= (DrawUtil.hasFlag(moveOptions, 128) ? script[pos++] : Config.GRAVITY);
                    }
                    if (sprite == world.layers[3][0]) {
                        clampToLevel(sprite);
                        continue scriptLoop;
                    }
                    continue scriptLoop;
                }
                case 1024: {
                    // jump to the script of another action
                    script = actionScripts[script[pos]][2];
                    pos = 0;
                    continue scriptLoop;
                }
            }
            if (matched == 0) {
                pos = nextPos;
            }
            else {
                switch (op & 0xFF000000) {
                    case 33554432: {
                        setAction(sprite, script[pos], script[pos + 1]);
                        return;
                    }
                    case 16777216: {
                        setAction(sprite, script[pos], 0);
                        return;
                    }
                    case 50331648: {
                        moveBy(sprite, ((sprite.facing == 2) ? 1 : -1) * script[pos++], script[pos++], script[pos]);
                        if (sprite == world.layers[3][0]) {
                            clampToLevel(sprite);
                            return;
                        }
                        return;
                    }
                    case 67108864: {
                        if (script[pos] == 9) {
                            setAction(sprite, ((Math.abs(scratchK) >= Layout.scaled1280) ? 9 : 10), 0);
                        }
                        return;
                    }
                    case 100663296: {
                        setAction(sprite, script[pos++], 0);
                        sprite.flags[5] = (byte)script[pos];
                        return;
                    }
                    case 83886080: {
                        sprite.scratchI = ((sprite.facing == 2) ? 1 : -1) * script[pos++] << 6;
                        sprite.scratchJ = script[pos++];
                        sprite.scratchK = script[pos];
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
        }
    }

    // Moves value toward zero by step without crossing it.
    private static int decay(final int value, final int step) {
        final int result = value + ((value > 0) ? -1 : 1) * step;
        if ((value > 0 && result >= 0) || (value < 0 && result <= 0)) {
            return result;
        }
        return 0;
    }

    private static int applyVelocity(final Sprite sprite) {
        sprite.fixedX += sprite.scratchI;
        sprite.fixedY += sprite.scratchJ;
        boolean landed = false;
        if (sprite.fixedZ > 0) {
            sprite.fixedZ += sprite.scratchK;
            if (sprite.fixedZ <= 0) {
                sprite.fixedZ = 0;
                landed = true;
            }
        }
        else if (sprite.fixedZ == 0) {
            if (sprite.scratchK > 0) {
                sprite.fixedZ += sprite.scratchK;
            }
            else {
                landed = true;
            }
        }
        final short oldZ = sprite.posZ;
        sprite.posX = (short)MathUtil.toInt(sprite.fixedX);
        sprite.posY = (short)MathUtil.toInt(sprite.fixedY);
        sprite.posZ = (short)MathUtil.toInt(sprite.fixedZ);
        if (oldZ == sprite.posZ) {
            sprite.scratchK = 0;
        }
        return landed ? 32 : 0;
    }

    private static int moveBy(final Sprite sprite, final int dx, final int dy, final int dz) {
        sprite.fixedX += dx;
        sprite.fixedY += dy;
        boolean landed = false;
        if (sprite.fixedZ > 0) {
            sprite.fixedZ += dz;
            if (sprite.fixedZ <= 0) {
                sprite.fixedZ = 0;
                landed = true;
            }
        }
        else if (sprite.fixedZ == 0) {
            if (dz > 0) {
                sprite.fixedZ += dz;
            }
            else {
                landed = true;
            }
        }
        final short oldZ = sprite.posZ;
        sprite.posX = (short)MathUtil.toInt(sprite.fixedX);
        sprite.posY = (short)MathUtil.toInt(sprite.fixedY);
        sprite.posZ = (short)MathUtil.toInt(sprite.fixedZ);
        if (oldZ == sprite.posZ) {
            sprite.scratchK = 0;
        }
        return landed ? 32 : 0;
    }

    // Keeps the sprite inside the level and within the strip around the camera.
    private void clampToLevel(final Sprite sprite) {
        final int right = cameraX + cameraOffset;
        final int left = cameraX - cameraOffset;
        final int maxX = (right > world.levelWidth) ? world.levelWidth : right;
        final int minX = (left > 6) ? left : 6;
        final int maxY = world.levelHeight - 5;
        if (sprite.posY > maxY) {
            sprite.setFixedPosition3d(sprite.fixedX, maxY << 6, sprite.fixedZ);
        }
        else if (sprite.posY < 4) {
            sprite.setFixedPosition3d(sprite.fixedX, 256, sprite.fixedZ);
        }
        if (sprite.posX > maxX) {
            sprite.setFixedPosition3d(maxX << 6, sprite.fixedY, sprite.fixedZ);
        }
        else if (sprite.posX < minX) {
            sprite.setFixedPosition3d(minX << 6, sprite.fixedY, sprite.fixedZ);
        }
    }

    private boolean isInsideHorizontal(final Sprite sprite) {
        final int right = cameraX + cameraOffset;
        final int left = cameraX - cameraOffset;
        final int maxX = (right > world.levelWidth) ? world.levelWidth : right;
        final int minX = (left > 0) ? left : 0;
        return sprite.posX <= maxX && sprite.posX >= minX;
    }

    private int horizontalStep(final Sprite sprite) {
        int step = sprite.scratchI >> 6;
        if ((sprite.scratchI > 0 && sprite.posX <= 0) || (sprite.scratchI < 0 && sprite.posX >= world.levelWidth)) {
            return step << 6;
        }
        final int requested = step;
        if (step > 0) {
            if (sprite.posX + step > world.levelWidth) {
                step = world.levelWidth - sprite.posX;
            }
        }
        else if (sprite.posX + step < 0) {
            step = -sprite.posX;
        }
        if (Math.abs(step) > Math.abs(requested)) {
            step = requested;
        }
        return step << 6;
    }

    private int verticalStep(final Sprite sprite) {
        final int top = laneBounds[currentSet][0] * world.laneHeight;
        final int bottom = (laneBounds[currentSet][1] + 1) * world.laneHeight;
        int step = sprite.scratchJ >> 6;
        if ((sprite.scratchJ > 0 && sprite.posY <= top) || (sprite.scratchJ < 0 && sprite.posY >= bottom)) {
            return step << 6;
        }
        final int requested = step;
        if (step > 0) {
            if (sprite.posY + step > bottom) {
                step = bottom - sprite.posY;
            }
        }
        else if (sprite.posY + step < top) {
            step = top - sprite.posY;
        }
        if (Math.abs(step) > Math.abs(requested)) {
            step = requested;
        }
        return step << 6;
    }

    private boolean updateFacing(final Sprite sprite, final int mode, final Sprite target) {
        switch (mode) {
            case 0: {
                if (inputX != 0 && ((sprite.facing == 2 && inputX < 0) || (sprite.facing == 6 && inputX > 0))) {
                    sprite.rotate(2);
                    return true;
                }
                return false;
            }
            case 1: {
                if (inputX != 0 && ((sprite.facing == 6 && inputX < 0) || (sprite.facing == 2 && inputX > 0))) {
                    sprite.rotate(2);
                    return true;
                }
                return false;
            }
            case 2: {
                if ((sprite.posX > target.posX && sprite.facing == 2) || (sprite.posX < target.posX && sprite.facing == 6)) {
                    sprite.rotate(2);
                    return true;
                }
                return false;
            }
            default:
                return false;
        }
    }

    private void keepInsideBounds(final Sprite sprite) {
        if ((sprite.posX < world.camera.x && sprite.facing == 6) || (sprite.posX > world.camera.x + world.camera.width && sprite.facing == 2)) {
            sprite.scratchI = 0;
        }
    }

    private final void spawnChild(final Sprite sprite, final int sequence, final int tag) {
        if (canSpawn == 0) {
            return;
        }
        final Sprite copy;
        (copy = world.templates[4].copy()).setSequence(sequence);
        copy.setFixedPosition3d(sprite.fixedX, sprite.fixedY, sprite.posZ + sprite.hitBox.getHeight(0) + copy.hitBox.getDepth(0) << 6);
        world.addSprite(8, copy);
        copy.visible = false;
        copy.children = new Sprite[1];
        copy.children[0] = sprite;
        sprite.children[1] = copy;
        copy.counter = (byte)tag;
    }

    private final void attachEffect(final Sprite sprite) {
        final Sprite copy;
        (copy = world.templates[6].copy()).setFixedPosition3d(sprite.posX << 6, sprite.posY << 6, 0);
        world.addSprite(4, copy);
        if (sprite.children == null) {
            sprite.children = new Sprite[2];
        }
        copy.children = new Sprite[1];
        sprite.children[0] = copy;
        copy.children[0] = sprite;
    }

    private static void updateLinked(final Sprite sprite) {
        if (sprite.spriteId != 6) {
            return;
        }
        if (sprite.children[0] != null) {
            sprite.setFixedPosition3d(sprite.children[0].fixedX, sprite.children[0].fixedY, 0);
            boolean airborne = true;
            if (sprite.children[0].posZ <= 0) {
                airborne = false;
            }
            sprite.setSequenceFrame(0, airborne ? 1 : 0);
        }
    }

    private final void updateAllLinked() {
        for (int i = world.layers[4].length - 1; i >= 0; --i) {
            updateLinked(world.layers[4][i]);
        }
    }
}
