import javax.microedition.lcdui.Image;

public final class BattleScene implements Scene, Renderable, Layout {
    private byte eventMode = 0;
    public World world;
    public TextWindow messageBox;
    public TextWindow helpBox;
    private int chapter = 1;
    public static String[] itemTexts;
    public static String[] noticeTexts;
    public byte[] noticeTypes;
    public static final int WALK_SPEED = 50 * Layout.scale >> 6;
    public static final int DASH_SPEED = MathUtil.toFixed(6, 0) * Layout.scale >> 6;
    public static final int RUN_SPEED = MathUtil.toFixed(4, 500) * Layout.scale >> 6;
    public static final int TOP_MARGIN = GameCanvas.viewHeight / 10;
    public static final int PANEL_WIDTH = GameCanvas.viewWidth * 9 / 10;
    public static final int PANEL_HEIGHT = (GameCanvas.viewHeight - TOP_MARGIN) * 11 / 12;
    public static final int COLUMN_WIDTH = PANEL_WIDTH / 12;
    public static final int ROW_HEIGHT = PANEL_HEIGHT / 10;
    public static final int PANEL_CENTER_Y = GameCanvas.screenY + (GameCanvas.viewHeight - TOP_MARGIN >> 1);
    public static final int LINE_HEIGHT = ROW_HEIGHT;
    public static final int BLOCK_HEIGHT = 3 * LINE_HEIGHT;
    public static final int CELL_WIDTH = COLUMN_WIDTH;
    public static final int CELL_HEIGHT = COLUMN_WIDTH;
    public static final int TEXT_X = BattleScene.PANEL_X;
    public static final int HALF_PANEL_WIDTH = PANEL_WIDTH >> 1;
    public static final int ICON_X = BattleScene.PANEL_X;
    public static final int TEXT_Y = PANEL_CENTER_Y;
    public static final int BAR_HEIGHT = DrawUtil.lineHeight * MathUtil.toFixed(2, 500) >> 6;
    public static final int BAR_X = GameCanvas.screenX;
    public static final int BAR_Y = GameCanvas.screenY + GameCanvas.viewHeight - BAR_HEIGHT;
    public static final int QUARTER_WIDTH = GameCanvas.viewWidth / 4;
    public static final int HEADER_Y = GameCanvas.screenY + GameCanvas.viewHeight / 10;
    public int lineIndex = 0;
    public String[] lines = null;
    public int nextState = -1;
    public int nextAction = -1;
    public int nextEvent = -1;
    private byte eventType = 0;
    public Image portraitImage;
    public Image backgroundImage;
    public Image overlayImage;
    public Image frameImage;
    public Image pictureImage;
    private byte scrollStep = 0;
    public byte phase;
    public byte nextPhase = -1;
    public Image iconImage;
    public byte fadeStep = 0;
    public byte subPhase;
    public short[][] pathData;
    public boolean rewardPending = false;
    public Sprite pendingTrigger;
    private byte lastTriggerFlags = 0;
    public int resultCode;
    public boolean inputLocked = false;
    public int shakeState = 0;
    private static int effectType = 0;
    private static int effectDuration = 10;
    private static int effectStep = 1;
    public int clearState;
    public short targetCount;
    private Sprite focusSprite;
    private byte menuPage;
    private byte nextMenuPage;
    private byte eventStep;
    private int waitFrames;
    private byte targetId;
    public byte pressedButton;
    private byte markerX;
    private byte markerY;
    private short[] itemCounts;
    private byte missionId;
    private byte missionType;
    private byte missionStage;
    private byte targetKind;
    private byte areaId;
    private byte timeLimit;
    private byte progress;
    private byte requiredCount;
    private byte rewardType;
    private byte potionLevel;
    public byte[][] switchStates;
    public static final int[][][] MISSIONS;
    public static final int[][] FOLLOW_UPS;
    public static final byte[][] SWITCH_IDS;
    public static final int[][] ITEM_EFFECTS;

    /**
     * 毎フレームの更新
     */
    public final void update() {
        if (GameCanvas.pauseRequested) {
            GameCanvas.changeState(7);
            GameCanvas.pauseRequested = false;
            return;
        }
        if (GameCanvas.state != 8 && GameCanvas.state != 1 && missionStage == 0 && missionType == 8) {
            if (timeLimit >= 40) {
                GameCanvas.alert();
                timeLimit = 39;
                return;
            }
            if (GameCanvas.transition == 0) {
                missionStage = 1;
                timeLimit = 0;
                onTimeUp();
            }
            return;
        }
        // 押されたボタンを元の位置に戻す
        if (pressedButton != -1) {
            GameCanvas.buttons[pressedButton].offsetX += 4;
            GameCanvas.buttons[pressedButton].offsetY += 6;
            pressedButton = -1;
        }
        Sprite player = world.layers[3][0];
        switch (GameCanvas.state) {
            case 0:
                if (waitFrames > 0) {
                    waitFrames--;
                    return;
                }
                // 目標の達成状況を判定
                if (targetCount == 0 && pathData.length == 0 && world.layers[5].length == 0 && clearState == 0) {
                    clearState = 3;
                    effectType = 1;
                    effectDuration = 20;
                    effectStep = 1;
                } else if ((pathData.length > 0 || world.layers[5].length > 0) && clearState == 0 && targetCount != 0) {
                    clearState = 4;
                    effectType = 1;
                    effectDuration = 20;
                    effectStep = 1;
                }
                if (!inputLocked) {
                    if (GameCanvas.isKeyPressed(1179648) || GameCanvas.isButtonTapped(1)) {
                        GameCanvas.changeState(7);
                        return;
                    }
                    if (GameCanvas.isKeyPressed(65536) || GameCanvas.isButtonTapped(0)) {
                        GameCanvas.openMenu(4);
                        return;
                    }
                    if (pressedButton == -1 && GameCanvas.isKeyPressed(1) || GameCanvas.isButtonTapped(4)) {
                        if (itemCounts[0] > 0 && player.stats[0] < 100) {
                            player.stats[0] += ITEM_EFFECTS[2][potionLevel - 1];
                            itemCounts[0]--;
                            if (player.stats[0] > 100) {
                                player.stats[0] = 100;
                            }
                        }
                        pressedButton = 4;
                        GameCanvas.buttons[pressedButton].offsetX -= 4;
                        GameCanvas.buttons[pressedButton].offsetY -= 6;
                    } else if (pressedButton == -1 && GameCanvas.isKeyPressed(1024) || GameCanvas.isButtonTapped(6)) {
                        if (itemCounts[1] > 0) {
                            world.layers[3][0].flags[4] = 1;
                            itemCounts[1]--;
                            world.layers[3][0].timers[4] = 300;
                        }
                        pressedButton = 6;
                        GameCanvas.buttons[pressedButton].offsetX -= 4;
                        GameCanvas.buttons[pressedButton].offsetY -= 6;
                    } else if (pressedButton == -1 && GameCanvas.isKeyPressed(2048) || GameCanvas.isButtonTapped(5)) {
                        if (itemCounts[2] > 0 && player.stats[3] > 0) {
                            player.stats[3] = 0;
                            itemCounts[2]--;
                        }
                        pressedButton = 5;
                        GameCanvas.buttons[pressedButton].offsetX -= 4;
                        GameCanvas.buttons[pressedButton].offsetY -= 6;
                    }
                }
                updateItems();
                updateEnemies();
                updateBullets();
                updatePlayer();
                tickLastList();
                updateAllLinked();
                tickFourth();
                tickFirstList();
                moveNpcs();
                GameCanvas.setTranslation(world.camera.posX - world.camera.anchorX,
                    world.camera.posY - world.camera.anchorY);
                enterMap(world.areaAt(world.camera.getCenterX(), world.camera.getCenterY()));
                if (eventMode == 0) {
                    runScript();
                    return;
                }
                break;
            case 1:
                tickFirstList();
                updatePlayer();
                if (isBusy()) {
                    return;
                }
                if (missionType != 6 && missionId != 14 && eventType != 9) {
                    player.setPosition(player.x, player.y, 0);
                    world.camera.tracking = true;
                    if (player.action != 0) {
                        setAction(player, 0, 0);
                    }
                }
                if (nextPhase >= 0) {
                    phase = nextPhase;
                    nextPhase = -1;
                }
                switch (phase) {
                    case 0:
                        GameCanvas.showHud = false;
                        if (fadeStep < 10) {
                            fadeStep += fadeStep + 1;
                            if (fadeStep >= 10) {
                                nextPhase = 2;
                                fadeStep = 10;
                                return;
                            }
                            break;
                        }
                        nextPhase = 2;
                        return;
                    case 1:
                        switch (subPhase) {
                            case 1:
                                if (scrollStep > 0) {
                                    scrollStep--;
                                }
                                for (int index = world.layers[9].length - 1; index >= 0; index--) {
                                    Sprite sprite = world.layers[9][index];
                                    if (sprite.kind == 17) {
                                        sprite.move(256 * Layout.scale >> 6, 0);
                                    } else if (sprite.kind == 19) {
                                        sprite.move(512 * Layout.scale >> 6, MathUtil.toFixed(0, 500));
                                    }
                                    if (scrollStep == 0) {
                                        sprite.setState(2);
                                    }
                                }
                                if (scrollStep == 0) {
                                    nextPhase = 0;
                                    return;
                                }
                                break;
                            case 2:
                                if (world.layers[9].length == 0) {
                                    scrollStep = 10;
                                }
                                if (scrollStep < 10) {
                                    scrollStep++;
                                }
                                GameCanvas.showHud = true;
                                for (int index = world.layers[9].length - 1; index >= 0; index--) {
                                    Sprite sprite = world.layers[9][index];
                                    if (sprite.kind == 17) {
                                        sprite.move(-256 * Layout.scale >> 6, 0);
                                    } else if (sprite.kind == 19) {
                                        sprite.move(-512 * Layout.scale >> 6, MathUtil.toFixed(0, -500));
                                        if (scrollStep == 10) {
                                            world.removeSprite(sprite);
                                        }
                                    }
                                }
                                if (missionId == 43) {
                                    scrollStep = 10;
                                    for (int index = world.layers[9].length - 1; index >= 0; index--) {
                                        Sprite sprite = world.layers[9][index];
                                        if (sprite.kind == 8 || sprite.kind == 19) {
                                            world.removeSprite(sprite);
                                        }
                                    }
                                }
                                if (scrollStep == 10) {
                                    world.layers[9] = new Sprite[0];
                                    subPhase = 0;
                                    phase = 0;
                                    closeMessage();
                                    eventMode = 0;
                                    focusSprite = null;
                                    scrollStep = 0;
                                    if (missionId == 5) {
                                        setAction(player, 18, 0);
                                        inputLocked = true;
                                    }
                                    return;
                                }
                                break;
                            default:
                                return;
                        }
                        break;
                    case 2:
                        GameCanvas.showHud = false;
                        if (messageBox != null && messageBox.update() && GameCanvas.isKeyActive(262176)) {
                            if (lineIndex < lines.length - 1) {
                                lineIndex++;
                                showSpeaker();
                                return;
                            }
                            if (eventType != 2) {
                                phase = 1;
                                subPhase = 2;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                GameCanvas.changeState(0);
                return;
            case 4:
                if (GameCanvas.isKeyPressed(1179648) || GameCanvas.isButtonTapped(2)) {
                    GameCanvas.changeState(0);
                }
                helpBox.update();
                if (GameCanvas.isKeyPressed(4100)) {
                    lineIndex = lineIndex > 0 ? lineIndex - 1 : 5;
                    helpBox.setText(lines[lineIndex]);
                }
                if (GameCanvas.isKeyPressed(8448)) {
                    lineIndex = lineIndex < 5 ? lineIndex + 1 : 0;
                    helpBox.setText(lines[lineIndex]);
                }
                for (int button = 7; button <= 12; button++) {
                    if (GameCanvas.isButtonTapped(button)) {
                        lineIndex = button - 7;
                        helpBox.setText(lines[lineIndex]);
                    }
                }
                return;
            case 5:
                if (nextMenuPage >= 0) {
                    menuPage = nextMenuPage;
                    nextMenuPage = -1;
                    openMenuPage();
                }
                updateMenu();
                return;
            case 7:
                switch (GameCanvas.getChoice()) {
                    case -2:
                        GameCanvas.changeState(0);
                        return;
                    case 1:
                        GameCanvas.finish(2);
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                world.layers[3][0].counter++;
                if (world.layers[3][0].counter > 50 && GameCanvas.isKeyActive(262176)) {
                    GameCanvas.finish(2);
                }
                return;
            case 9:
                return;
            default:
                break;
        }
    }

    /**
     * メッセージを閉じた後の処理
     */
    private void closeMessage() {
        if (messageBox == null) {
            return;
        }
        if (eventMode == 4 || eventMode == 5) {
            eventMode = 0;
        }
        if (missionId == 61) {
            lineIndex = 0;
            lines = null;
            messageBox = null;
            pictureImage = null;
            GameCanvas.openMenu(8);
            GameCanvas.buttons[0].enabled = false;
            return;
        }
        if (rewardPending) {
            switch (missionId) {
                case 11:
                case 28:
                case 45:
                case 57:
                    eventType = 3;
                    noticeTexts = DrawUtil.grow(noticeTexts, noticeTexts.length, 1);
                    noticeTexts[noticeTexts.length - 1] = itemTexts[8];
                    noticeTypes = DrawUtil.growBytes(noticeTypes, noticeTypes.length, 1);
                    noticeTypes[noticeTypes.length - 1] = 62;
                    break;
                case 17:
                    eventType = 3;
                    noticeTexts = DrawUtil.grow(noticeTexts, noticeTexts.length, 1);
                    noticeTexts[noticeTexts.length - 1] = itemTexts[1];
                    noticeTypes = DrawUtil.growBytes(noticeTypes, noticeTypes.length, 1);
                    noticeTypes[noticeTypes.length - 1] = 62;
                    if (itemCounts[1] < 100) {
                        itemCounts[1] += 3;
                        if (itemCounts[1] > 99) {
                            itemCounts[1] = 99;
                        }
                    }
                    rewardType = 1;
                    break;
                case 30:
                    eventType = 3;
                    noticeTexts = DrawUtil.grow(noticeTexts, noticeTexts.length, 1);
                    noticeTexts[noticeTexts.length - 1] = itemTexts[2];
                    noticeTypes = DrawUtil.growBytes(noticeTypes, noticeTypes.length, 1);
                    noticeTypes[noticeTypes.length - 1] = 62;
                    if (itemCounts[2] < 100) {
                        itemCounts[2] += 3;
                        if (itemCounts[2] > 99) {
                            itemCounts[2] = 99;
                        }
                    }
                    rewardType = 2;
                    break;
                default:
                    break;
            }
        }
        rewardPending = false;
        lineIndex = 0;
        lines = null;
        messageBox = null;
        if (GameCanvas.state == 5 && GameCanvas.subState != 0) {
            return;
        }
        if (eventType == 9 && eventStep == 5) {
            world.layers[3][0].stats[0] = 100;
            respawn();
            GameCanvas.openMenu(3);
            backgroundImage = null;
            return;
        }
        GameCanvas.changeState(nextState == -1 ? GameCanvas.previousState : nextState);
        if (nextAction != -1) {
            setAction(world.layers[3][0], nextAction, 0);
        }
        if (nextEvent != -1) {
            nextEvent = nextEvent >= 100 ? nextEvent - 100 : nextEvent;
            setAction(world.layers[3][0], 0, 0);
            runEvent(nextEvent);
        }
        portraitImage = null;
        backgroundImage = null;
        overlayImage = null;
        frameImage = null;
        pictureImage = null;
        iconImage = null;
        fadeStep = 0;
        if (eventType == 6) {
            GameCanvas.changeState(5);
        } else if (eventType == 7) {
            GameCanvas.changeState(0);
        }
    }

    private void resetSwitches() {
        switchStates = new byte[SWITCH_IDS.length][];
        for (int group = 0; group < SWITCH_IDS.length; group++) {
            switchStates[group] = new byte[SWITCH_IDS[group].length];
        }
    }

    /**
     * スイッチ番号の位置を返す（見つからなければ0）
     */
    private static int indexOfSwitch(int group, int id) {
        byte[] ids = SWITCH_IDS[group];
        int found = -1;
        for (int index = 0; index < ids.length; index++) {
            if (id == ids[index]) {
                found = index;
                break;
            }
        }
        if (found == -1) {
            return 0;
        }
        return found;
    }

    private int getSwitchState(Sprite sprite) {
        int chapter = this.chapter;
        int id = sprite.eventId & 0x3f;
        return switchStates[chapter][indexOfSwitch(chapter, id)];
    }

    private void setSwitchState(int group, int id, int state) {
        int index = indexOfSwitch(group, id);
        switchStates[group][index] = (byte) state;
    }

    private void applySwitchState(Sprite sprite) {
        int chapter = this.chapter;
        int id = sprite.eventId & 0x3f;
        byte state = switchStates[chapter][indexOfSwitch(chapter, id)];
        if (state == 0) {
            sprite.visible = false;
            return;
        }
        sprite.visible = true;
        sprite.setAnimation(state + 4, 0);
        sprite.variant = (byte) (state == 1 ? 1 : 2);
    }

    /**
     * ミッションデータの読み込み
     */
    private void startMission(int id) {
        missionId = (byte) id;
        if (missionId == 11 || missionId == 17 || missionId == 28 || missionId == 30 || missionId == 45 || missionId == 57) {
            rewardPending = true;
        }
        int[] data = MISSIONS[id][0];
        int pos = 4;
        missionType = (byte) data[2];
        missionStage = (byte) data[3];
        switch (missionType) {
            case 1:
                targetId = (byte) data[pos++];
                break;
            case 2:
                targetKind = (byte) data[pos++];
                requiredCount = (byte) data[pos++];
                timeLimit = (byte) data[pos++];
                progress = 0;
                break;
            case 3:
                areaId = (byte) data[pos++];
                break;
            case 4:
                requiredCount = (byte) data[pos++];
                timeLimit = (byte) data[pos++];
                progress = 0;
                break;
            case 5:
                requiredCount = (byte) data[pos++];
                break;
            case 6:
                requiredCount = (byte) data[pos++];
                timeLimit = (byte) data[pos++];
                progress = 0;
                break;
            case 7:
                requiredCount = (byte) data[pos++];
                break;
            case 8:
                timeLimit = (byte) data[pos++];
                break;
            case 9:
                timeLimit = 1;
                break;
            default:
                break;
        }
        int[][] switches = new int[data[pos++]][3];
        for (int index = 0; index < switches.length; index++) {
            switches[index][0] = data[pos++];
            switches[index][1] = data[pos++];
            switches[index][2] = data[pos++];
        }
        if (data.length > pos) {
            markerX = (byte) data[pos++];
            markerY = (byte) data[pos];
            Sprite marker = world.sharedSprites[5];
            world.addToLayer(marker.layer, marker);
            marker.visible = false;
        }
        for (int index = 0; index < switches.length; index++) {
            setSwitchState(switches[index][0], switches[index][1], switches[index][2]);
        }
        for (int index = world.layers[7].length - 1; index >= 0; index--) {
            Sprite sprite = world.layers[7][index];
            if (sprite.level >= 5) {
                sprite.eventId = (byte) decodeId(sprite.eventId);
                for (int n = 0; n < switches.length; n++) {
                    if ((sprite.eventId & 0x3f) == switches[n][1]) {
                        applySwitchState(sprite);
                        break;
                    }
                }
            }
        }
    }

    /**
     * 次に続くミッション番号
     */
    private int nextMissionFor(int flags) {
        int[] candidates = FOLLOW_UPS[flags & 0x3f];
        if (missionId == -1) {
            return 0;
        }
        int nearest = 100;
        int result = -1;
        for (int index = 0; index < candidates.length; index++) {
            if (candidates[index] - missionId > 0 && candidates[index] - missionId < nearest) {
                nearest = candidates[index] - missionId;
                result = candidates[index];
            }
        }
        return result;
    }

    private void beginMission(int id) {
        resetMission();
        eventType = 0;
        startMission(id);
        GameCanvas.changeState(1);
        showBriefing();
        setAction(world.layers[3][0], 0, 0);
    }

    private boolean triggerPending() {
        if (pendingTrigger == null) {
            return false;
        }
        resetMission();
        startMission(pendingTrigger.eventId & 0x3f);
        GameCanvas.changeState(1);
        pendingTrigger.eventId = (byte) nextMissionFor(pendingTrigger.flags[0]);
        showBriefing();
        if (pendingTrigger.attached != null) {
            world.removeFromLayer(pendingTrigger.attached.layer, pendingTrigger.attached);
            pendingTrigger.attached = null;
        }
        if (pendingTrigger.eventId != -1) {
            pendingTrigger.setup(MISSIONS[pendingTrigger.eventId][0][0]);
        }
        if (pendingTrigger.behavior == 2) {
            eventMode = 4;
        } else if (pendingTrigger.behavior == 6) {
            eventMode = 5;
        }
        lastTriggerFlags = pendingTrigger.flags[0];
        if ((lastTriggerFlags & 0x3f) == 4) {
            world.layers[3][0].stats[0] = 100;
            for (int index = 0; index < world.layers[1].length; index++) {
                Sprite sprite = world.layers[1][index];
                if (sprite.kind == 16) {
                    interact(sprite, 2, world.layers[3][0]);
                }
            }
        }
        setAction(world.layers[3][0], 0, 0);
        pendingTrigger = null;
        return true;
    }

    /**
     * イベント発生地点との接触判定
     */
    private int checkTriggers(Sprite sprite, boolean probeOnly, int range) {
        byte[] hits = world.collide(sprite, range, world.layers[7], 1, -1, probeOnly, false);
        if (hits.length > 0) {
            for (int index = hits.length - 1; index >= 0; index--) {
                if (pendingTrigger != null) {
                    return 5;
                }
                Sprite target = world.layers[7][hits[index]];
                byte flags = target.flags[0];
                if (target.kind == 5 && (flags >> 7 & 1) != 0) {
                    if (missionStage == 1 && target.eventId == missionId + 1) {
                        if (!probeOnly) {
                            markTrigger();
                        }
                        eventType = 0;
                        pendingTrigger = target;
                        return 2;
                    }
                    if (missionStage == 0 && target.flags[0] == lastTriggerFlags) {
                        if (sprite.kind == 4 || sprite.kind == 8 || sprite.kind == 9 || sprite.kind == 10) {
                            for (int n = 0; n < world.layers[1].length; n++) {
                                Sprite other = world.layers[1][n];
                                if (other.kind == 16) {
                                    interact(other, 2, world.layers[3][0]);
                                    break;
                                }
                            }
                            return 3;
                        }
                    } else if ((flags & 0x3f) == 8 || (flags & 0x3f) == 9 || (flags & 0x3f) == 10) {
                        if (probeOnly) {
                            return 2;
                        }
                        switch (flags & 0x3f) {
                            case 8:
                                eventType = 5;
                                resultCode = 101;
                                break;
                            case 9:
                                eventType = 5;
                                resultCode = 100;
                                break;
                            case 10:
                                eventType = 6;
                                resultCode = 98;
                                break;
                            default:
                                break;
                        }
                        if (eventType == 5 || eventType == 6) {
                            pendingTrigger = null;
                            return 4;
                        }
                    }
                }
            }
            return 2;
        }
        return 2;
    }

    /**
     * 画面揺れ（上位から総フレーム・振幅・経過フレーム、符号が向き）
     */
    private void updateShake() {
        int sign = shakeState > 0 ? 1 : -1;
        shakeState = Math.abs(shakeState);
        int total = (shakeState & 0xff0000) >> 16;
        int frame = shakeState & 0xff;
        int amplitude = (shakeState & 0xff00) >> 8;
        int offset = amplitude * (total - frame) / total;
        int shift = frame % 2 == 0 ? offset : 0;
        world.camera.moveTo(GameCanvas.screenX, GameCanvas.screenY + shift * sign);
        if (frame == total) {
            shakeState = 0;
            return;
        }
        shakeState++;
        shakeState *= sign;
    }
}
