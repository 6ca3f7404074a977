import javax.microedition.lcdui.Image;

public final class BattleScene implements Config, KeyHandler, Layout {
    public static final int[][] LANE_BOUNDS;
    public static final int[] sLaneSpeeds;
    public static final int[][] DIRECTION_OFFSETS;
    private byte menuState = 0;
    public GameCanvas2 world;
    public MessageBox grid;
    private int currentSet = 1;
    public static final int unitSize = 50 * scale >> 6;
    public static final int HEADER_HEIGHT = MathUtil.scaleTo(6, 0) * scale >> 6;
    public static final int topBarHeight = GameCanvas.viewHeight / 10;
    public static final int panelWidth = (GameCanvas.viewWidth * 9) / 10;
    public static final int bottomLimit = (GameCanvas.viewHeight - topBarHeight) * 11 / 12;
    public static final int rowHeight = panelWidth / 12;
    public static final int centerY = GameCanvas.offsetY + (GameCanvas.viewHeight - topBarHeight >> 1);
    public static final int SCROLL_STEP = rowHeight;
    public static final int SCROLL_STEP_FAST = rowHeight;
    public static final int CENTER_X = BattleScene.LEFT_MARGIN;
    public static final int BOTTOM_Y = centerY + (bottomLimit / 8);
    public static final int BODY_HEIGHT = centerY;
    public static final int FONT_SIZE = DrawUtil.zoom * MathUtil.scaleTo(2, (500)) >> 6;
    public static final int rightEdge = GameCanvas.offsetY + GameCanvas.viewHeight - FONT_SIZE;
    public static final int quarterWidth = GameCanvas.viewWidth / 4;
    public static final int topEdge = GameCanvas.offsetY + GameCanvas.viewHeight / 10;
    public int currentRow = 0;
    public String[] currentLines = null;
    public int targetX = -1;
    public int targetY = -1;
    public int extraAction = -1;
    public int count;
    private byte pendingAction2 = 0;
    public Image background;
    public static int level = 2;
    public static int activeCount = 0;
    public static byte alertCount = 0;
    private byte phase;
    private Sprite actorB;
    private int activeCount2;
    private byte resultCode;
    private byte currentId;
    private byte eventFlags;

    private void updateAi(Sprite actor) {
        final Sprite hero = world.units[3][0];
        if (actor.parent == null) {
            actor.parent = hero;
        }
        final int xDiff = hero.posX - actor.posX;
        final int yDiff = hero.posY - actor.posY;
        final int rand = DrawUtil.randomInRange(0, (200) - (1));
        switch (actor.spriteId) {
            case 8: {
                if (actor.dataInts[8] > 0) {
                    --actor.dataInts[8];
                    if (actor.dataInts[8] <= 0) {
                        actor.dataBytes[5] = 20;
                        setAction(actor, 28, 0);
                        actor.scratchI = (hero.posX > actor.posX) ? (-CHARGE_SPEED) : CHARGE_SPEED;
                        actor.scratchJ = 0;
                        if (actor.scratchI > 0 && actor.rotation == 6
                        || actor.scratchI < 0 && actor.rotation == 2) {
                            actor.rotate(2);
                        }
                    }
                }
                break;
            }
            case 11: {
                ++actor.dataInts[8];
                if (actor.dataInts[8] % 200 == 10) {
                    if (actor.offsetX == 0 || actor.offsetX == 1) {
                        actor.dataBytes[5] = 10;
                        setAction(actor, 31, 0);
                    } else {
                        --actor.dataInts[8];
                    }
                }
                break;
            }
            case 12: {
                ++actor.dataInts[8];
                if (actor.dataInts[8] % 200 == 20) {
                    if (actor.offsetX == 0 || actor.offsetX == 1) {
                        actor.dataBytes[5] = 10;
                        setAction(actor, 31, 0);
                    } else {
                        --actor.dataInts[8];
                    }
                    break;
                }
                break;
            }
        }
        switch (actor.dataBytes[5]) {
            case 11: {
                if (actor.offsetX == 0 || actor.offsetX == 1) {
                    --actor.dataBytes[6];
                    if (actor.dataBytes[6] <= 0) {
                        actor.dataBytes[6] = 0;
                        actor.dataBytes[5] = 1;
                        if (actor.spriteId == 3 && actor.dataBytes[18] == 1) {
                            actor.dataBytes[5] = 17;
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            case 0: {
                if (actor.spriteId == 3) {
                    actor.dataInts[7] = ((actor.dataBytes[18] == 1) ? 10 : DrawUtil.randomInRange((30), (80)));
                    actor.dataBytes[5] = 18;
                    break;
                }
                actor.dataBytes[5] = 15;
                actor.dataBytes[11] = (byte) DrawUtil.randomInRange((1), (8));
                actor.dataBytes[12] = (byte) DrawUtil.randomInRange((0), (1));
                for (int index = 0; index < DIRECTION_OFFSETS.length; ++index) {
                    if (isInsideRect(actor.posX, actor.posY, hero.posX + DIRECTION_OFFSETS[index][0] - (((index % 4 == 0) ? SLOT_WIDTH_WIDE : SLOT_WIDTH) >> 1), hero.posY + DIRECTION_OFFSETS[index][1] - ((((index - 2) % 4 == 0) ? SLOT_HEIGHT_TALL : SLOT_HEIGHT) >> 1), hero.posX + DIRECTION_OFFSETS[index][0] + (((index % 4 == 0) ? SLOT_WIDTH_WIDE : SLOT_WIDTH) >> 1), hero.posY + DIRECTION_OFFSETS[index][1] + ((((index - 2) % 4 == 0) ? SLOT_HEIGHT_TALL : SLOT_HEIGHT) >> 1))) {
                        actor.dataBytes[14] = (byte) index;
                        break;
                    }
                    if (index == DIRECTION_OFFSETS.length - 1) {
                        actor.dataBytes[14] = -1;
                    }
                }
                if (actor.dataBytes[14] == -1) {
                    if (actor.posX >= hero.posX && actor.posY >= hero.posY) {
                        actor.dataBytes[11] = (byte) DrawUtil.randomInRange((4), (6));
                        actor.dataBytes[14] = (byte) (actor.dataBytes[11] + ((actor.dataBytes[12] == 0) ? 1 : -1));
                    } else if (actor.posX >= hero.posX && actor.posY <= hero.posY) {
                        actor.dataBytes[11] = (byte) DrawUtil.randomInRange((2), (4));
                        if (actor.dataBytes[11] == 1 && actor.dataBytes[12] == 1) {
                            actor.dataBytes[14] = 8;
                        } else {
                            actor.dataBytes[14] = (byte) (actor.dataBytes[11] + ((actor.dataBytes[12] == 0) ? 1 : -1));
                        }
                    } else if (actor.posX <= hero.posX && actor.posY <= hero.posY) {
                        actor.dataBytes[11] = (byte) DrawUtil.randomInRange((1), (2));
                        if (actor.dataBytes[11] == 1 && actor.dataBytes[12] != 0) {
                            actor.dataBytes[14] = 8;
                        } else {
                            actor.dataBytes[14] = (byte) (actor.dataBytes[11] + ((actor.dataBytes[12] == 0) ? 1 : -1));
                        }
                    } else {
                        actor.dataBytes[11] = (byte) DrawUtil.randomInRange((6), (8));
                        if (actor.dataBytes[11] == 8 && actor.dataBytes[12] == 0) {
                            actor.dataBytes[14] = 1;
                        } else {
                            actor.dataBytes[14] = (byte) (actor.dataBytes[11] + ((actor.dataBytes[12] == 0) ? 1 : -1));
                        }
                    }
                } else if (actor.dataBytes[14] == 0) {
                    actor.dataBytes[11] = (byte) DrawUtil.randomInRange((1), (8));
                    actor.dataBytes[14] = (byte) (actor.dataBytes[11] + ((actor.dataBytes[12] == 0) ? 1 : -1));
                    actor.dataBytes[14] = ((actor.dataBytes[14] == 0) ? 8 : ((actor.dataBytes[14] == 9) ? 0 : actor.dataBytes[14]));
                    break;
                }
                break;
            }
            case 2: {
                --actor.dataInts[6];
                if (actor.dataInts[6] <= 0 && activeCount >= level) {
                    --activeCount;
                    actor.dataBytes[10] = 0;
                    actor.dataInts[6] = 0;
                    actor.dataBytes[5] = 0;
                    actor.dataInts[7] = 80;
                    break;
                }
                if (actor.spriteId == 1 && rand < 10 && Math.abs(xDiff) > FAR_RANGE_X) {
                    if (DrawUtil.randomInRange(0, 10) < 2) {
                        actor.dataBytes[5] = 4;
                    }
                    break;
                }
                int alignCount = 0;
                if (Math.abs(xDiff) > MELEE_RANGE_X) {
                    actor.scratchI = sRandomParams2 * ((xDiff > 0) ? 1 : -1);
                    if (actor.offsetX != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    actor.scratchI = 0;
                    ++alignCount;
                }
                if (Math.abs(yDiff) > ALIGN_RANGE_Y) {
                    actor.scratchJ = sRandomParams2 * ((yDiff > 0) ? 1 : -1);
                    if (actor.offsetX != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    actor.scratchJ = 0;
                    ++alignCount;
                }
                if (alignCount == 2) {
                    if (Math.abs(xDiff) < ((actor.spriteId == 11) ? ATTACK_RANGE_X_FAST : ATTACK_RANGE_X)) {
                        actor.dataBytes[5] = 5;
                        break;
                    }
                    actor.dataBytes[5] = 9;
                    setAction(actor, 0, 0);
                    actor.scratchI = 0;
                    actor.scratchJ = 0;
                }
                break;
            }
            case 14: {
                if (actor.dataBytes[13] > 1) {
                    --actor.dataBytes[13];
                    break;
                }
                actor.dataBytes[5] = 15;
                break;
            }
            case 15: {
                if (actor.offsetX != 0) {
                    setAction(actor, 0, 0);
                }
                int transType = DrawUtil.randomInRange((0), (1));
                if (actor.dataBytes[13] == 1) {
                    actor.dataBytes[13] = 0;
                    transType = 1;
                }
                switch (transType) {
                    case 0: {
                        actor.dataBytes[5] = 14;
                        actor.dataBytes[13] = 30;
                        break;
                    }
                    case 1: {
                        if (actor.dataBytes[14] == actor.dataBytes[11]) {
                            if (actor.offsetX != 0) {
                                setAction(actor, 0, 0);
                            }
                            actor.dataBytes[5] = 0;
                            actor.dataBytes[14] = 0;
                            break;
                        }
                        actor.dataBytes[14] = (byte) ((actor.dataBytes[12] == 0) ? ((actor.dataBytes[14] == 8) ? 1 : ++actor.dataBytes[14]) : ((actor.dataBytes[14] == 1) ? 8 : --actor.dataBytes[14]));
                        actor.dataBytes[5] = 13;
                        break;
                    }
                    case 2: {
                        actor.dataBytes[5] = 0;
                        break;
                    }
                }
                break;
            }
            case 9: {
                actor.dataInts[6] = 0;
                if (menuState == 1) {
                    break;
                }
                if (phase > 0) {
                    --phase;
                    break;
                }
                --activeCount;
                actor.dataBytes[10] = 0;
                spawnChild(actor, 1, 6);
                switch (actor.spriteId) {
                    case 12:
                    case 11: {
                        actor.dataBytes[8] = (byte) DrawUtil.randomInRange((0), (3));
                        setAction(actor, 2, 0);
                        actor.dataBytes[9] = 0;
                        actor.dataInts[7] = 30;
                        break;
                    }
                    case 1: {
                        setAction(actor, 16, 0);
                        actor.dataBytes[8] = (byte) DrawUtil.randomInRange((0), (2));
                        actor.dataBytes[9] = 0;
                        actor.dataInts[7] = 150;
                        break;
                    }
                    case 2: {
                        setAction(actor, 2, 0);
                        actor.dataBytes[8] = 0;
                        actor.dataBytes[9] = 0;
                        actor.dataInts[7] = 75;
                        break;
                    }
                }
                actor.dataBytes[5] = 10;
                break;
            }
            case 16: {
                switch (actor.dataBytes[10]) {
                    case 0: {
                        actor.dataBytes[5] = 17;
                        break;
                    }
                    case 1: {
                        actor.dataBytes[5] = 17;
                        break;
                    }
                }
                break;
            }
            case 17: {
                final int moveSpeed = (actor.dataBytes[18] == 1) ? 2 * sRandomParams2 : sRandomParams2;
                final int xStart = (hero.posX <= actor.posX) ? RIGHT_SLOT_MIN : 0;
                final int xEnd = (hero.posX <= actor.posX) ? RIGHT_SLOT_MAX : LEFT_SLOT_MAX;
                int moveCount = 0;
                if (Math.abs(yDiff) > ALIGN_RANGE_Y) {
                    actor.scratchJ = moveSpeed * ((yDiff > 0) ? 1 : -1);
                    if (actor.offsetX != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    ++moveCount;
                    actor.scratchJ = 0;
                }
                final int xOffset = actor.posX - world.player.posX;
                if (xOffset < xStart || xOffset > xEnd) {
                    actor.scratchI = ((xOffset < xStart) ? moveSpeed : (-moveSpeed));
                    if (actor.offsetX != 1) {
                        setAction(actor, 1, 0);
                    }
                    if (actor.posX + (actor.scratchI >> 6) > world.tilesWide || actor.posX + (actor.scratchI >> 6) < 0) {
                        moveCount = 2;
                    }
                } else {
                    ++moveCount;
                    actor.scratchI = 0;
                }
                if (moveCount == 2) {
                    if (menuState == 1) {
                        if (actor.offsetX != 0) {
                            setAction(actor, 0, 0);
                        }
                        break;
                    } else if (phase > 0) {
                        if (actor.offsetX != 0) {
                            setAction(actor, 0, 0);
                        }
                        --phase;
                        break;
                    } else {
                        actor.dataBytes[9] = (byte) ((DrawUtil.randomInRange(0, 15) < 14) ? 0 : 1);
                        if (activeCount2 >= 1 && actor.dataBytes[9] == 1) {
                            actor.dataBytes[9] = 0;
                        }
                        switch (actor.dataBytes[18]) {
                            case 0: {
                                if (actor.dataBytes[9] == 0) {
                                    setAction(actor, 2, 0);
                                    actor.dataBytes[8] = 0;
                                    break;
                                }
                                if (actor.dataBytes[9] == 1) {
                                    setAction(actor, 26, 0);
                                    actor.dataBytes[8] = 1;
                                    break;
                                }
                                break;
                            }
                            case 1: {
                                setAction(actor, 38, 0);
                                if (actor.dataBytes[9] == 0) {
                                    actor.dataBytes[8] = (byte) DrawUtil.randomInRange((0), (2));
                                    break;
                                }
                                if (actor.dataBytes[9] == 1) {
                                    setAction(actor, 26, 0);
                                    actor.dataBytes[8] = 1;
                                    break;
                                }
                                break;
                            }
                        }
                        actor.dataBytes[9] = 0;
                        actor.dataBytes[5] = 10;
                    }
                }
                if (actor.dataBytes[18] == 1) {
                    if (actor.dataInts[6] <= 0) {
                        actor.dataInts[6] = 20;
                    }
                    --actor.dataInts[6];
                    if (actor.dataInts[6] <= 0) {
                        setAction(actor, 38, 0);
                        actor.dataBytes[8] = (byte) DrawUtil.randomInRange((0), (2));
                        actor.dataBytes[9] = 0;
                        actor.dataBytes[5] = 10;
                        break;
                    }
                    break;
                }
                break;
            }
            case 18: {
                if (actor.dataInts[7] > 0) {
                    --actor.dataInts[7];
                    break;
                }
                actor.dataBytes[5] = 17;
                break;
            }
            case 19: {
                int aState = 0;
                if (Math.abs(yDiff) > ALIGN_RANGE_Y) {
                    actor.scratchJ = sRandomParams2 * ((yDiff > 0) ? 1 : -1);
                    if (actor.offsetX != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    ++aState;
                    actor.scratchJ = 0;
                }
                if (Math.abs(xDiff) < SHOOT_RANGE_MIN || Math.abs(xDiff) > SHOOT_RANGE_MAX) {
                    int speedUp = sRandomParams2;
                    final int direction = (Math.abs(xDiff) < SHOOT_RANGE_MIN) ? ((xDiff > 0) ? -1 : 1) : ((xDiff > 0) ? 1 : -1);
                    actor.scratchI = speedUp * direction;
                    if (actor.posX + (actor.scratchI >> 6) > world.tilesWide || actor.posX + (actor.scratchI >> 6) < 0) {
                        actor.dataBytes[5] = 0;
                    }
                    if (actor.offsetX != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    ++aState;
                    actor.scratchI = 0;
                }
                if (aState == 2) {
                    if (menuState == 1) {
                        if (actor.offsetX != 0) {
                            setAction(actor, 0, 0);
                        }
                    } else if (phase <= 0) {
                        setAction(actor, 27, 0);
                        actor.dataBytes[8] = 0;
                        actor.dataBytes[9] = 0;
                        actor.dataBytes[5] = 10;
                    } else {
                        if (actor.offsetX != 0) {
                            setAction(actor, 0, 0);
                        }
                        --phase;
                    }
                    break;
                }
                break;
            }
            case 21: {
                final int xStart2 = (hero.posX <= actor.posX) ? RIGHT_SLOT_MIN : 0;
                final int xEnd2 = (hero.posX <= actor.posX) ? RIGHT_SLOT_MAX : LEFT_SLOT_MAX;
                final int xDistance = actor.posX - world.player.posX;
                if (xDistance >= xStart2 && xDistance <= xEnd2) {
                    actor.scratchI = 0;
                    actor.dataBytes[9] = 0;
                    if (activeCount2 >= 2 && actor.dataBytes[9] == 1) {
                        actor.dataBytes[9] = 0;
                    }
                    if (actor.dataBytes[9] == 0) {
                        setAction(actor, 2, 0);
                        actor.dataBytes[8] = 0;
                    } else if (actor.dataBytes[9] == 1) {
                        setAction(actor, 26, 0);
                        actor.dataBytes[8] = 1;
                    }
                    actor.dataBytes[9] = 0;
                    break;
                }
                actor.scratchI = ((xDistance < xStart2) ? sRandomParams2 : (-sRandomParams2));
                if (actor.offsetX != 1) {
                    setAction(actor, 1, 0);
                }
                if (actor.posX + (actor.scratchI >> 6) <= world.tilesWide) {}
                break;
            }
            case 22: {
                if (actor.offsetX != 37) {
                    setAction(actor, 37, 0);
                    actor.rotate(2);
                    actor.scratchI = CHARGE_SPEED * ((actor.rotation == 2) ? 1 : -1);
                }
                break;
            }
            case 13: {
                actor.dataInts[4] = DrawUtil.randomInRange(hero.posX + DIRECTION_OFFSETS[actor.dataBytes[14]][0] - (((actor.dataBytes[14] % 4 == 0) ? SLOT_WIDTH_WIDE : SLOT_WIDTH) >> 1), hero.posX + DIRECTION_OFFSETS[actor.dataBytes[14]][0] + (((actor.dataBytes[14] % 4 == 0) ? SLOT_WIDTH_WIDE : SLOT_WIDTH) >> 1));
                actor.dataInts[5] = DrawUtil.randomInRange(hero.posY + DIRECTION_OFFSETS[actor.dataBytes[14]][1] - ((((actor.dataBytes[14] - 2) % 4 == 0) ? SLOT_HEIGHT_TALL : SLOT_HEIGHT) >> 1), hero.posY + DIRECTION_OFFSETS[actor.dataBytes[14]][1] + ((((actor.dataBytes[14] - 2) % 4 == 0) ? SLOT_HEIGHT_TALL : SLOT_HEIGHT) >> 1));
                if (actor.dataInts[4] <= 0) {
                    actor.dataInts[4] = 1;
                } else if (actor.dataInts[4] >= world.tilesWide) {
                    actor.dataInts[4] = world.tilesWide - 1;
                }
                if (actor.dataInts[5] >= (1 + LANE_BOUNDS[currentSet][1]) * world.tileHeight - (actor.hitBox.getDepth(0) >> 1)) {
                    actor.dataInts[5] = (1 + LANE_BOUNDS[currentSet][1]) * world.tileHeight - (actor.hitBox.getDepth(0) >> 1) - 1;
                } else if (actor.dataInts[5] <= LANE_BOUNDS[currentSet][0] * world.tileHeight + (actor.hitBox.getDepth(0) >> 1)) {
                    actor.dataInts[5] = LANE_BOUNDS[currentSet][0] * world.tileHeight + (actor.hitBox.getDepth(0) >> 1) + 1;
                }
                final int dis2 = distance(actor.posX, actor.posY, actor.dataInts[4], actor.dataInts[5]);
                final int xDiff2 = actor.dataInts[4] - actor.posX;
                final int yDiff2 = actor.dataInts[5] - actor.posY;
                final int moveSpeed = (actor.spriteId == 11) ? sRandomParams4 : sRandomParams2;
                if (dis2 > 15) {
                    if (Math.abs(xDiff2) > 10) {
                        actor.scratchI = moveSpeed * xDiff2 / dis2;
                    }
                    if (Math.abs(yDiff2) > 10) {
                        actor.scratchJ = moveSpeed * yDiff2 / dis2;
                    }
                    if (actor.offsetX != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    actor.dataBytes[5] = 15;
                }
                if (distance(actor.posX, actor.posY, hero.posX, hero.posY) < ENGAGE_RANGE && actor.spriteId != 8) {
                    ++activeCount;
                    actor.dataBytes[10] = 1;
                    actor.dataBytes[5] = 2;
                    actor.dataInts[6] = 40;
                }
                if (actor.dataInts[7] > 0) {
                    --actor.dataInts[7];
                    break;
                }
                switch (actor.spriteId) {
                    case 11: {
                        if (DrawUtil.randomInRange(0, 50) < 7) {
                            actor.dataBytes[5] = 3;
                            actor.dataBytes[6] = 80;
                            break;
                        }
                        if (DrawUtil.randomInRange(0, 50) < 14) {
                            actor.dataBytes[5] = 2;
                            break;
                        }
                        if (distance(actor.posX, actor.posY, actor.dataInts[4], actor.dataInts[5]) < CLOSE_RANGE) {
                            actor.dataBytes[5] = 2;
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (DrawUtil.randomInRange(0, 50) < 5) {
                            actor.dataBytes[5] = 3;
                            actor.dataBytes[6] = 80;
                            break;
                        }
                        if (DrawUtil.randomInRange(0, 50) < 14) {
                            actor.dataBytes[5] = 2;
                            break;
                        }
                        if (distance(actor.posX, actor.posY, actor.dataInts[4], actor.dataInts[5]) < CLOSE_RANGE) {
                            actor.dataBytes[5] = 2;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (distance(actor.posX, actor.posY, actor.dataInts[4], actor.dataInts[5]) < CLOSE_RANGE) {
                            actor.dataBytes[5] = 1;
                            break;
                        }
                        if (activeCount < 2) {
                            actor.dataBytes[5] = 1;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (Math.abs(actor.posY - hero.posY) < LINE_RANGE_Y && Math.abs(actor.posX - hero.posX) > FAR_RANGE_X) {
                            if (DrawUtil.randomInRange(0, 12) == 0) {
                                actor.dataBytes[5] = 4;
                            }
                            break;
                        }
                        if (DrawUtil.randomInRange(0, 50) < 4) {
                            actor.dataBytes[5] = 3;
                            actor.dataBytes[6] = 120;
                            break;
                        }
                        if (distance(actor.posX, actor.posY, hero.posX, hero.posY) < CLOSE_RANGE) {
                            actor.dataBytes[5] = 1;
                            break;
                        }
                        if (activeCount < 2) {
                            actor.dataBytes[5] = 1;
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (DrawUtil.randomInRange(0, 50) == 0) {
                            if (alertCount <= 0) {
                                actor.dataBytes[5] = 19;
                                ++alertCount;
                                break;
                            }
                            actor.dataBytes[5] = 0;
                            break;
                        }
                        if (Math.abs(actor.posY - hero.posY) < LINE_RANGE_Y && Math.abs(actor.posX - hero.posX) > FAR_RANGE_X && DrawUtil.randomInRange(0, 3) == 0) {
                            if (alertCount > 0) {
                                actor.dataBytes[5] = 0;
                                break;
                            }
                            actor.dataBytes[5] = 19;
                            ++alertCount;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                final int randSpeed = (actor.spriteId == 11) ? sRandomParams4 : sRandomParams2;
                actor.dataBytes[6]--;
                if (actor.dataBytes[6] <= 0) {
                    actor.dataBytes[5] = 0;
                    break;
                }
                int stateS = 0;
                if (Math.abs(yDiff) > ALIGN_RANGE_Y) {
                    actor.scratchJ = randSpeed * ((yDiff > 0) ? 1 : -1);
                    if (actor.offsetX != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    ++stateS;
                    actor.scratchJ = 0;
                }
                if (Math.abs(xDiff) < FAR_RANGE_X) {
                    actor.scratchI = randSpeed * ((xDiff > 0) ? -1 : 1);
                    if (actor.posX + (actor.scratchI >> 6) > world.tilesWide || actor.posX + (actor.scratchI >> 6) < 0) {
                        actor.dataBytes[5] = 0;
                    }
                    if (actor.offsetX != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    ++stateS;
                    actor.scratchI = 0;
                }
                if (stateS == 2) {
                    switch (actor.spriteId) {
                        case 1: {
                            setAction(actor, 17, 0);
                            break;
                        }
                        case 11:
                        case 12: {
                            setAction(actor, 32, 0);
                            actor.dataBytes[15] = 20;
                            break;
                        }
                    }
                    actor.dataBytes[5] = 10;
                    break;
                }
                break;
            }
            case 1: {
                if (actor.spriteId == 3) {
                    actor.dataInts[7] = DrawUtil.randomInRange((30), (80));
                    actor.dataBytes[5] = 18;
                    break;
                }
                if (activeCount < level) {
                    ++activeCount;
                    actor.dataBytes[10] = 1;
                    actor.dataBytes[5] = 2;
                    actor.dataInts[6] = 40;
                    break;
                }
                if (activeCount < level * 2) {
                    if (distance(actor.posX, actor.posY, hero.posX, hero.posY) < CLOSE_RANGE / 2) {
                        actor.dataBytes[10] = 1;
                        ++activeCount;
                        actor.dataBytes[5] = 2;
                        actor.dataInts[6] = 40;
                    } else {
                        actor.dataInts[7] = 80;
                        actor.dataBytes[5] = 0;
                    }
                    break;
                }
                actor.dataInts[7] = 80;
                actor.dataBytes[5] = 0;
                break;
            }
            case 4: {
                if (actor.spriteId == 1 && Math.abs(xDiff) > FAR_RANGE_X && Math.abs(yDiff) < 5 && actor.offsetX != 17) {
                    setAction(actor, 17, 0);
                    actor.dataBytes[5] = 10;
                    break;
                }
                if (Math.abs(yDiff) > ALIGN_RANGE_Y) {
                    actor.scratchJ = sRandomParams2 * ((yDiff > 0) ? 1 : -1);
                    if (actor.offsetX != 1) {
                        setAction(actor, 1, 0);
                    }
                    break;
                }
                actor.scratchJ = 0;
                actor.dataBytes[5] = 2;
                if (rand < 5) {
                    actor.dataBytes[5] = 1;
                }
                break;
            }
            case 5: {
                final int disx3 = (actor.spriteId == 11) ? sRandomParams4 : sRandomParams2;
                if (Math.abs(xDiff) < ((actor.spriteId == 11) ? MELEE_RANGE_X_FAST : MELEE_RANGE_X)) {
                    actor.scratchI = disx3 * ((xDiff > 0) ? -1 : 1);
                    if (actor.fixedX + actor.scratchI > world.tilesWide << 6 || actor.fixedX + actor.scratchI < 0) {
                        actor.dataBytes[5] = 9;
                    }
                    if (actor.offsetX != 1) {
                        setAction(actor, 1, 0);
                    }
                    break;
                }
                actor.dataBytes[5] = 2;
                break;
            }
        }
        // Per-action handling of the animation the actor is currently playing
        switch (actor.offsetX) {
            case 0: {
                actor.dataBytes[2] = -1;
                checkFacing(actor, 2, hero);
                break;
            }
            case 1: {
                checkFacing(actor, 2, hero);
                break;
            }
            case 2: {
                switch (actor.spriteId) {
                    case 2: {
                        attackHit(actor, 5);
                        break;
                    }
                    case 3: {
                        if ((eventFlags & 0x4) == 0x0) {
                            pendingAction2 = 9;
                            resultCode = 2;
                            eventFlags |= 4;
                            GameCanvas.queueScreen(1);
                        }
                        if (actor.frameIndex < 11) {
                            if (actor.children[1] == null) {
                                final Sprite son = world.templates[7].copy();
                                if (actor.rotation == 6) {
                                    son.rotate(2);
                                }
                                world.insertAt(6, son);
                                son.children = new Sprite[2];
                                son.children[1] = actor;
                                setAction(son, 0, 0);
                                attachEffect(son);
                                actor.children[1] = son;
                                actor.dataBytes[5] = 10;
                                if (currentId > 30) {
                                    son.dataBytes[4] = 1;
                                }
                            }
                            alignTo(actor.children[1], actor, 3, 3, 1);
                            if (actor.frameIndex == 5) {
                                actor.children[1].nextFrame();
                            }
                            break;
                        }
                        if (actor.frameIndex == 11) {
                            setAction(actor.children[1], 2, 0);
                            actor.children[1].children[1] = null;
                            actor.children[1] = null;
                            if (actor.dataBytes[10] == 1) {
                                actor.dataBytes[5] = 22;
                            }
                        }
                        break;
                    }
                    case 8: {
                        if (actor.frameIndex == 0) {
                            if ((eventFlags & 0x8) == 0x0) {
                                pendingAction2 = 9;
                                resultCode = 3;
                                eventFlags |= 8;
                                GameCanvas.queueScreen(1);
                            }
                            final Sprite son = world.templates[9].copy();
                            if (actor.rotation == 6) {
                                son.rotate(2);
                            }
                            son.setFixedPosition3d(actor.posX + actor.hitBox.getX(3) - son.hitBox.getX(3) << 6, actor.fixedY, actor.posZ + actor.hitBox.getZ(3) - son.hitBox.getZ(3) << 6);
                            world.insertAt(6, son);
                            son.children = new Sprite[2];
                            son.children[1] = actor;
                            setAction(son, 0, 0);
                            attachEffect(son);
                            actor.children[1] = son;
                            actor.dataBytes[5] = 10;
                        } else if (actor.frameIndex == 11) {
                            setAction(actor.children[1], 1, 0);
                            actor.children[1].scratchI = ((actor.rotation == 2) ? 320 : -320);
                            actor.children[1] = null;
                        }
                        break;
                    }
                    case 11:
                    case 12: {
                        attackHit(actor, 2);
                        break;
                    }
                }
                break;
            }
            case 3: {
                if (actor.spriteId == 3 && actor.dataBytes[18] == 1 && isLastFrame(actor)) {
                    setAction(actor, 39, 0);
                }
                break;
            }
            case 4: {
                if (actor.frameIndex < 10 && actor.frameIndex % 4 == 1) {
                    actor.scratchI = ((actor.rotation == 2) ? 2 : -2) * scale >> 6 << 6;
                    actor.scratchK = 64;
                }
            }
            case 18:
            case 21: {
                if (actor.dataBytes[19] > 0) {
                    --actor.dataBytes[19];
                    if (actor.dataBytes[19] <= 0) {
                        setAction(actor, 0, 0);
                        actor.dataBytes[5] = 0;
                    }
                }
                break;
            }
            case 6: {
                if (menuState != 1) {
                    actorB = actor;
                    menuState = 1;
                }
                break;
            }
            case 7: {
                if (actor.frameIndex == 0) {
                    moveBy(actor, ((actor.rotation == 2) ? 1 : -1) * 12 << 6, 0, 640);
                }
                break;
            }
            case 9: {
                break;
            }
            case 10: {
                if (actor.dataInts[0] == 0) {
                    actor.dataInts[0] = 20;
                }
                if (actor.dataInts[0] == 18 && menuState == 1) {
                    menuState = 3;
                    actorB = null;
                }
                --actor.dataInts[0];
                if (actor.dataInts[0] == 0) {
                    if (actor.spriteId == 3) {
                        if (actor.dataBytes[18] == 1) {
                            if (actor.posX > world.player.posX + world.player.width || actor.posX < world.player.posX || distance(hero.posX, hero.posY, actor.posX, actor.posY) < 2 * world.tileHeight) {
                                setAction(actor, 39, 0);
                            } else {
                                setAction(actor, 0, 0);
                            }
                        } else {
                            setAction(actor, 0, 0);
                        }
                    } else {
                        setAction(actor, 0, 0);
                    }
                }
                if (actor.dataInts[0] != 10 || actor.dataShorts[0] > 0) {
                    break;
                }
                actor.dataInts[0] = 0;
                setAction(actor, 11, 0);
                break;
            }
            case 22: {
                if (actor.dataShorts[0] > 0) {
                    break;
                }
                if (actor.frameIndex < 10) {
                    break;
                }
                if (actor.frameIndex > 15) {
                    actor.gotoLastFrame();
                }
            }
            case 11: {
                if (actor.dataInts[0] == 0) {
                    actor.dataInts[0] = 80;
                }
                --actor.dataInts[0];
                if (actor.dataInts[0] % 5 < 2) {
                    actor.visible = true;
                    break;
                }
                if (actor.dataInts[0] % 5 >= 2) {
                    actor.visible = false;
                    if (actor.dataInts[0] < 50) {
                        resolveAction(actor);
                    }
                    break;
                }
                break;
            }
            case 17: {
                if (Math.abs(xDiff) < GRAB_RANGE && actor.children[1] == null) {
                    spawnChild(actor, 1, 30);
                }
                if (Math.abs(xDiff) >= RUSH_RANGE && ((actor.rotation == 2) ? (actor.posX <= hero.posX) : (actor.posX >= hero.posX))) {
                    break;
                }
                if (actor.children[1] != null) {
                    actor.children[1].state = 0;
                }
                setAction(actor, 20, 0);
                break;
            }
            case 24: {
                break;
            }
            case 26: {
                switch (actor.spriteId) {
                    case 3: {
                        if (actor.frameIndex < 4) {
                            if (actor.children[1] == null) {
                                final Sprite son = world.templates[7].copy();
                                if (actor.rotation == 6) {
                                    son.rotate(2);
                                }
                                alignTo(son, actor, 3, 3, 1);
                                world.insertAt(6, son);
                                son.children = new Sprite[2];
                                setAction(son, 0, 0);
                                attachEffect(son);
                                actor.children[1] = son;
                                actor.dataBytes[5] = 10;
                                Sprite dart = world.templates[10].copy();
                                world.insertAt(6, dart);
                                dart.children = new Sprite[2];
                                dart.children[1] = son;
                                son.children[1] = dart;
                                alignTo(dart, son, 3, 4, 1);
                                ++activeCount2;
                            }
                            break;
                        }
                        if (actor.frameIndex == 4) {
                            setAction(actor.children[1], 3, 0);
                            for (int speedIndex = 0; speedIndex < sLaneSpeeds.length; ++speedIndex) {
                                if (sLaneSpeeds[speedIndex] != 0) {
                                    actor.children[1].scratchI = ((actor.children[1].rotation == 2) ? sLaneSpeeds[speedIndex] : (-sLaneSpeeds[speedIndex]));
                                    sLaneSpeeds[speedIndex] = 0;
                                    setAction(actor.children[1], (speedIndex == 0) ? 3 : 4, 0);
                                    if (speedIndex == sLaneSpeeds.length - 1) {
                                        for (int n2 = 0; n2 < sLaneSpeeds.length; ++n2) {
                                            sLaneSpeeds[n2] = n2 * (5 + DrawUtil.randomInRange((-3), (3))) + 3 << 6;
                                        }
                                    }
                                    break;
                                }
                            }
                            actor.children[1] = null;
                            if (actor.dataBytes[10] == 1) {
                                actor.dataBytes[5] = 22;
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 27: {
                break;
            }
            case 28: {
                if (isOutsideVertical(actor, 0)) {
                    world.removeAt(actor.children[0].widthBits, actor.children[0]);
                    actor.children[0] = null;
                    world.removeAt(actor.widthBits, actor);
                    checkTurnEnd();
                    break;
                }
                if (actor.posX + (actor.scratchI >> 6) < 10 || actor.posX + (actor.scratchI >> 6) > world.tilesWide) {
                    world.removeAt(actor.children[0].widthBits, actor.children[0]);
                    actor.children[0] = null;
                    world.removeAt(actor.widthBits, actor);
                    checkTurnEnd();
                    break;
                }
                break;
            }
            case 30: {
                attackHit(actor, 3);
                break;
            }
            case 31: {
                switch (actor.spriteId) {
                    case 11: {
                        if (actor.frameIndex == 11) {
                            final Sprite son = world.templates[10].copy();
                            world.insertAt(son.widthBits, son);
                            if (actor.rotation == 6) {
                                son.rotate(2);
                            }
                            setAction(son, 3, 0);
                            alignTo(son, actor, 4, 3, 1);
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (actor.frameIndex == 11) {
                            final Sprite son = world.templates[10].copy();
                            world.insertAt(son.widthBits, son);
                            if (actor.rotation == 6) {
                                son.rotate(2);
                            }
                            actor.parent = son;
                            setAction(son, 4, 0);
                            alignTo(son, actor, 4, 3, 1);
                        }
                        if (actor.frameIndex >= 11 && (actor.frameIndex - 11) % 5 == 0) {
                            final Sprite son = world.templates[10].copy();
                            world.insertAt(son.widthBits, son);
                            if (actor.parent.rotation == 6) {
                                son.rotate(2);
                            }
                            setAction(son, 7, 0);
                            alignTo(son, actor.parent, 5, 5, 1);
                            final int directionN = (son.rotation == 2) ? 1 : -1;
                            son.scratchI = DrawUtil.randomInRange(directionN * 3, directionN * 8) << 6;
                            son.scratchJ = DrawUtil.randomInRange((-3), (3)) << 6;
                            son.scratchK = 0;
                            attachEffect(son);
                        }
                        if (isLastFrame(actor)) {
                            world.removeAt(actor.parent.widthBits, actor.parent);
                            actor.parent = null;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 32: {
                if (actor.dataBytes[15] == -1) {
                    actor.dataBytes[15] = 18;
                }
                --actor.dataBytes[15];
                if (actor.dataBytes[15] > 3) {
                    actor.scratchI = ((actor.rotation == 2) ? DASH_SPEED : -DASH_SPEED);
                }
                if (actor.dataBytes[15] == 0) {
                    setAction(actor, 0, 0);
                    actor.dataBytes[15] = -1;
                    actor.dataBytes[5] = 0;
                    break;
                }
                break;
            }
            case 33: {
                attackHit(actor, 10);
                break;
            }
            case 34: {
                attackHit(actor, 3);
                break;
            }
            case 35:
            case 36: {
                splitUnit(actor, 2);
                break;
            }
            case 37: {
                if (isOutsideVertical(actor, 80)) {
                    world.removeAt(actor.children[0].widthBits, actor.children[0]);
                    actor.children[0] = null;
                    world.removeAt(actor.widthBits, actor);
                    checkTurnEnd();
                    break;
                }
                if (actor.posX <= world.tilesWide - 5 && actor.posX >= 5) {
                    break;
                }
                world.removeAt(actor.children[0].widthBits, actor.children[0]);
                actor.children[0] = null;
                world.removeAt(actor.widthBits, actor);
                checkTurnEnd();
                break;
            }
            case 38: {
                if (actor.frameIndex < 4) {
                    if (actor.children[1] == null) {
                        final Sprite son = world.templates[7].copy();
                        if (actor.rotation == 6) {
                            son.rotate(2);
                        }
                        world.insertAt(6, son);
                        son.children = new Sprite[2];
                        son.children[1] = actor;
                        setAction(son, 0, 0);
                        attachEffect(son);
                        actor.children[1] = son;
                        actor.dataBytes[5] = 10;
                    }
                    alignTo(actor.children[1], actor, 3, 3, 1);
                    if (actor.frameIndex == 5) {
                        actor.children[1].nextFrame();
                    }
                } else if (actor.frameIndex == 4) {
                    setAction(actor.children[1], 2, 0);
                    actor.children[1].children[1] = null;
                    actor.children[1] = null;
                }
                if (isLastFrame(actor)) {
                    if (actor.dataBytes[9] == 0) {
                        actor.dataBytes[19] = (byte) ((actor.posY > LANE_BOUNDS[currentSet][0] * world.tileHeight + LANE_BOUNDS[currentSet][1] * world.tileHeight >> 1) ? -1 : 1);
                    }
                    if (actor.dataBytes[9] == 2 || actor.dataBytes[8] != 2) {
                        break;
                    }
                    moveBy(actor, 0, actor.dataBytes[19] * 20 << 6, 0);
                    resetActor(actor);
                    break;
                }
                break;
            }
            case 39: {
                splitUnit(actor, 2);
                if (Math.abs(actor.scratchI) < Math.abs(320)) {
                    checkFacing(actor, 2, hero);
                    setAction(actor, 38, 0);
                    actor.dataBytes[8] = 0;
                    actor.dataBytes[9] = 0;
                    actor.dataBytes[5] = 10;
                }
                break;
            }
        }
    }
}
