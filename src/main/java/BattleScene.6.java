public final class BattleScene implements Config, KeyHandler, Layout {

    private byte menuState = 0;
    public GameCanvas2 world;
    public MessageBox player;
    private int currentSet = 1;

	public byte[] data;

	public static final int unitSize = 50 * Layout.scale >> 6;
    public static final int
		HEADER_HEIGHT = FixedMath.fromParts(6, 0)
			* Layout.scale
			>> 6,
		FOOTER_HEIGHT = FixedMath.fromParts(4, 500)
			* Layout.scale
			>> 6;

	public static final int
		topBarHeight = GameCanvas.viewHeight / 10,
		panelWidth = GameCanvas.viewWidth * 9 / 10,
		bottomLimit = (GameCanvas.viewHeight - topBarHeight) * 11 / 12,
		centerY = GameCanvas.offsetY + ((GameCanvas.viewHeight - topBarHeight) >> 1),
		BOTTOM_OFFSET = COLUMN_WIDTH,
      ITEM_SPACING = 3 * BOTTOM_OFFSET,
      SCROLL_STEP = rowHeight,
      SCROLL_STEP_FAST = rowHeight,

		BODY_WIDTH = LEFT_MARGIN,
		BODY_HEIGHT = centerY,

        quarterWidth = GameCanvas.viewWidth / 4,

        topEdge = GameCanvas.offsetY + GameCanvas.viewHeight / 10;

	public int
		extraAction = -1;

	private byte pendingAction2 = 0x00;
	private static int
		cameraX = 0,
		cameraOffset = 0,
		cameraTarget = 0;

	public boolean blocking = false;
	public int colorMask = 0;
	private static int stepOffset = GameCanvas.viewWidth / 6;

	private static byte pendingState;

	private int inputX, inputY;

	public static int activeCount = 0;

	private byte phase;
	private Unit actorA, actorB;

	private int flashColor, damageCounter, frameCounter;
	
	private byte resultCode;

	public byte cooldown;
	private byte currentId, chance, eventFlags;

	// Таблица действий: [тип][действие][3] — флаги в первом элементе, параметры следом.
	public static final int[][][][] actionTable;
	public static final int[][] curveTable;

	private void updatePlayer() {
		++frameCounter;
		if (frameCounter == Integer.MAX_VALUE) {
			frameCounter = 0;
		}

		Unit unit = world.layers[3][0];
		int halfWidth = world.camera.width >> 1;
		int leftLimit = cameraX - cameraOffset + halfWidth;
		int rightLimit = cameraX + cameraOffset - halfWidth;
		// направление проверяется только после состояний 2 и 3
		boolean checkFacing = false;

		switch (menuState) {

			case 0: {
				world.camera.scrollTo(world.camera.getX(), unit.posY, 25, 25);
				if (cameraOffset != cameraTarget) {
					int targetX = Math.abs(cameraX - unit.posX) + world.camera.width / 2;
					if (cameraTarget < targetX) {
						cameraOffset = cameraOffset < targetX ? cameraOffset : targetX;
						if (Math.abs(cameraTarget - cameraOffset) < 3) {
							cameraOffset = cameraTarget;
						}
					} else {
						cameraOffset = cameraTarget;
					}
				}
				int alignedX = MathUtil.clamp(
					unit.rotation == 2 ?
                        unit.posX + stepOffset : unit.posX - stepOffset,
					leftLimit, rightLimit);

				world.camera.scrollTo(alignedX, unit.posY - (unit.getHeight() >> 1),
                    25, 25);
                break;
			}

			case 1:
				phase = 5;
				if (actorB.posX > unit.posX) {
					world.camera.scrollTo(
						MathUtil.clamp(actorB.posX,
							leftLimit,
							unit.posX + (world.camera.width >> 1) - (unit.getWidth() >> 1)),
						actorB.posY,
                        25, 25);
					pendingState = 2;
				} else {
					world.camera.scrollTo(
						MathUtil.clamp(actorB.posX,
							unit.posX + (unit.getWidth() >> 1) - (world.camera.width >> 1),
							rightLimit),
						actorB.posY,
                        35, 35);
					pendingState = 6;
				}
				break;

			case 2:
				if (actorB.posX > unit.posX) {
					world.camera.scrollTo(
						MathUtil.clamp(actorB.posX,
							leftLimit,
							unit.posX + (world.camera.width >> 1) - (unit.getWidth() >> 1)),
						actorB.posY,
                        25, 25);
				} else {
					world.camera.scrollTo(
						MathUtil.clamp(actorB.posX,
							unit.posX + (unit.getWidth() >> 1) - (world.camera.width >> 1),
							rightLimit),
						actorB.posY,
                        35, 35);
				}
				enterArea(world.areaAt(world.camera.getX(), world.camera.getY()));
				checkFacing = true;
				break;
			case 3:
				checkFacing = true;
				break;
			case 4:
				world.camera.scrollTo(
					MathUtil.clamp(unit.posX - (unit.getWidth() >> 1) + (world.camera.focusWidth >> 1),
						leftLimit,
						rightLimit),
					unit.posY - (unit.getHeight() >> 1),
                    25, 25);
				enterArea(world.areaAt(world.camera.getX(), world.camera.getY()));
				break;
			case 5:
				world.camera.scrollTo(
					MathUtil.clamp(unit.posX + (unit.getWidth() >> 1) - (world.camera.focusWidth >> 1),
						leftLimit,
						rightLimit),
					unit.posY - (unit.getHeight() >> 1),
                    25, 25);
				enterArea(world.areaAt(world.camera.getX(), world.camera.getY()));
				break;
		}

		if (checkFacing && (unit.rotation != pendingState || pendingState == 2 && inputX > 0 ||
                pendingState == 6 && inputX < 0)) {
			menuState = 0;
		}

		if (currentSet == 1) {
			if (frameCounter % 50 == 0) {
				colorMask = (MathUtil.random(4, 8) << 8) + (MathUtil.random(2, 8) << 16);
			} else if (colorMask == 0) {
				colorMask = 983552;
			}
		}

        if (colorMask != 0) updateShake();
	}

	private void updateItems() {
		for (int index = world.layers[8].length - 1; index >= 0; --index) {
			updateItem(world.layers[8][index]);
		}
	}

	private void updateItem(Unit unit) {

		switch (unit.spriteId) {

			case 4:

				switch (unit.sequence) {

					case 0:
					case 2:
					case 3:
					case 4:
						if (unit.advanceFrame())
						{
                            world.removeFromLayer(8, unit);
                        }
						return;

					case 1:
						--unit.counter;
						if (!unit.visible) {
							unit.visible = true;
						}
						unit.setFixedPosition3d(
							unit.children[0].fixedX,
							unit.children[0].fixedY,
							unit.fixedZ);

						if (unit.counter <= 0) {
							unit.children[0].children[1] = null;
                            world.removeFromLayer(unit.widthBits, unit);
						}
						return;
				}

				return;

			case 22:
				unit.moveBy3d(0, 0, unit.counter % 10 < 5 ? 64 : -64);
				++unit.counter;
				if (unit.counter == 100)
				{
                    unit.counter = 0;
                }
				return;
		}
	}

	private void updateEnemies() {
		for (int index = world.layers[3].length - 1; index >= 0; --index) {
			updateEnemy(world.layers[3][index]);
		}
	}

	private void updateEnemy(Unit unit) {
        inputX = (GameCanvas.isKeyActive(16400) ? -1 : 0)
            + (GameCanvas.isKeyActive(32832) ? 1 : 0);
        inputY = (GameCanvas.isKeyActive(4100) ? -1 : 0)
            + (GameCanvas.isKeyActive(8448) ? 1 : 0);

		if (unit.dataBytes[0] > 0) {
			--unit.dataBytes[0];
			oscillate(unit);
			return;

		} else if (unit.dataBytes[0] < 0) {
			if (unit.offsetX == 19) {
				flashColor = 16711680;
			}
			++unit.dataBytes[0];
			if (unit.dataBytes[0] == 0) {
				flashColor = 0;
			}
			return;
		}

		if (unit.children == null) {
			attachEffect(unit);
		}

		if (damageCounter > 0) {
			--damageCounter;
		}

		applyRoute(unit);
		updateStatus(unit);
		updateTimers(unit);
		spawnFromTable(unit);
		updateCooldowns(unit);
        scanTargets(unit, true, 0);

        if (eventFlags == 31)
		{
            return;
        }

        if ((eventFlags & 2) == 0 && unit.dataShorts[0] < 50) {
			pendingAction2 = 0x9;
			resultCode = 1;
			eventFlags |= 2;

			GameCanvas.queueScreen(1);

		} else if ((eventFlags & 1) == 0 && unit.dataShorts[3] > 0) {
			pendingAction2 = 0x9;
			resultCode = 0;
			eventFlags |= 1;

			GameCanvas.queueScreen(1);

		} else if ((eventFlags & 16) == 0 && unit.dataShorts[1] == 100) {
			pendingAction2 = 0x9;
			resultCode = 4;
			eventFlags |= 16;

			GameCanvas.queueScreen(1);
		}
	}

	private void updateBullets() {
		for (int index = world.layers[5].length - 1; index >= 0; --index) {
			updateBullet(world.layers[5][index]);
		}
	}

	private void initStats(Unit unit) {
		int index = currentId < 20 ? 0 : currentId < 51 ? 1 : 2;

		switch (unit.spriteId) {

			case 0:
				unit.dataShorts[0] = 100;
				break;

			case 1:
				unit.dataShorts[2] = unit.dataShorts[0] = (short) curveTable[unit.dataBytes[18]][index];
				break;

			case 2:
				unit.dataShorts[2] = unit.dataShorts[0] = (short) curveTable[unit.dataBytes[18]][index];
				break;

			case 3:
				unit.dataShorts[2] = unit.dataShorts[0] = unit.dataBytes[10] == 1 ? 20 : (short) curveTable[unit.dataBytes[18]][index];
				if (unit.dataBytes[18] == 1) unit.dataShorts[2] = unit.dataShorts[0] = (short) curveTable[unit.dataBytes[18]][index];
				break;

			case 11:
				unit.dataShorts[0] = (short) curveTable[unit.dataBytes[18]][index];
				unit.dataShorts[2] = (short) curveTable[unit.dataBytes[18]][index];
				unit.dataBytes[16] = 0x1;
				break;

			case 12:
				unit.dataShorts[0] = (short) curveTable[unit.dataBytes[18]][index];
				unit.dataShorts[2] = (short) curveTable[unit.dataBytes[18]][index];
				unit.dataBytes[16] = 0x1;
				break;
		}

		if (currentId > 30 && (unit.spriteId == 2 ||
			unit.spriteId == 11 || unit.spriteId == 12)) {
			unit.dataBytes[4] = 0x1;
		}
	}

	private void updateBullet(Unit unit) {
	
		if (unit.dataShorts[2] != unit.dataShorts[0]) {
			int diff = unit.dataShorts[2] - unit.dataShorts[0];
			unit.dataShorts[2] -= diff / 4 < 1 ? 1 : diff /4;
		}
		if (unit.dataBytes[0] > 0) {
			--unit.dataBytes[0];
			oscillate(unit);
			return;
		} else if (unit.dataBytes[0] < 0) {
			++unit.dataBytes[0];
			return;
		}

		if (unit.children == null) {
			attachEffect(unit);
		}
        
		applyRoute(unit);
		updateAi(unit);
		updateTimers(unit);

		if (cooldown > 0) {
			--cooldown;
		} else {
			spawnFromTable(unit);
		}
	}

	// Дрожание по X, пока идёт отсчёт в dataBytes[0].
	private static void oscillate(Unit unit) {
		if (unit.dataBytes[1] == 0) {
			unit.dataInts[1] = unit.fixedX;
			unit.dataBytes[1] =  (byte) (unit.rotation == 2 ? -1 : 1);
		}
		unit.setFixedPosition(unit.dataInts[1] + (unit.dataBytes[1] << 6), unit.fixedY);
		unit.dataBytes[1] *= -1;
		if (unit.dataBytes[0] == 0) {
			unit.dataBytes[1] = 0;
			unit.setFixedPosition(unit.dataInts[1], unit.fixedY);
			unit.dataInts[1] = 0;
		}
	}

	private void handleStateChange(Unit actor) {
		if (actor.spriteId != 0 && actor.spriteId != 7) {
			actorA = actor;
			actorA.counter = 30;
		}

		switch (actor.spriteId) {

			case 0: 
				return;

			case 1:
			case 2:
				if (actor.children[1] != null) {
					actor.children[1].counter = 0;
				}
				if (actor.dataBytes[10] == 1) {
					actor.dataBytes[10] = 0;
					--activeCount;
				}
			case 12:
				if (actor.parent != null) {
					if (actor.parent.spriteId == 10) {
						world.remove(actor.parent);
						actor.parent = null;
					}
				}
				break;

			case 3:
				switch (actor.offsetX) {

					case 2:
					case 26:
					case 38:
						if (actor.children[1] != null) {
							setAction(actor.children[1], 8, 0);
							actor.children[1] = null;
						}
                        break;
                }
                
                break;
		}
    }

	private void spawnFromTable(Unit unit) {
		if (unit.spriteId == 8) {
			return;
		}

		int[][][] tbl = actionTable[
            unit.spriteId == 1
            || unit.spriteId == 3
            || unit.spriteId == 11
            || unit.spriteId == 12
            ? 2 : unit.spriteId];
		int tblIdx = unit.offsetX;
		int[] data;

		if ((data = tbl[tblIdx][3]) == null){
			return;
		}

		int pos = 0;
		int[] pos2;
		// флаг 0x1000: в data[1] число дополнительных слоёв целей
		if (MathUtil.hasFlag(data[0], 0x1000)) {
			pos++;
			pos++;
			pos2 = new int[data[1] + 1];
			for (int i = 1; i <= pos2.length - 1; i++) {
				pos2[i] = data[pos++];
			}
		} else {
			pos2 = new int[1];
		}

		pos2[0] = (unit.spriteId == 0 ? 5 : 3);

		for (int n = 0; n <= pos2.length - 1; n++) {

			byte[] rr = unit.hitBox.ids[2] == 1 ? world.findCollisions(unit, 2, world.layers[pos2[n]], 1, -1, false, false) : null;

            int total = 0;

            if (rr == null || rr.length <= 0) {
                continue;
            }

			for (int i = rr.length - 1; i >= 0; --i) {
				Unit temp = world.layers[pos2[n]][rr[i]];

				if (blocking && temp.spriteId == 0) {
					break;
				}

				if (menuState == 3 && temp.spriteId == 0) {
					menuState = 0;
				}

				if (temp.spriteId == 0 && temp.dataBytes[6] > 0) {
					continue;
				}
				if (temp.spriteId == 8 || temp.offsetX == 39) {
					return;
				}
				short oldHp = 0;

				if (temp.dataBytes[2] == unit.offsetX) {
					if (unit.spriteId != 0 || unit.offsetX != 19) {
						continue;
					}
					unit.parent = temp;
				} else {
					temp.dataBytes[2] = unit.offsetX;
				}

				handleStateChange(temp);
				int id = pos == 0 ? 1: pos;

				if (MathUtil.hasFlag(data[0], 0x4000)
					&& !((
						temp.sequence == 0 ||
						temp.sequence == 1 ||
						temp.sequence == 2 ||
                        temp.sequence == 8 ||
						temp.sequence == 9)
					&& temp.spriteId != 0)) {
					continue;
				}

				if (temp.widthBits == 5) {
					unit.dataBytes[3] = 1;
					temp.dataBytes[5] = 11;
					temp.dataBytes[6] = 5;
                    if (temp.spriteId == 3 && temp.dataBytes[18] == 1) {
	                    temp.dataBytes[6] = 0;
	                }
				}

				temp.scratchJ = 0;

				byte tbOffsetX = temp.offsetX;
				byte tbf = 0;
				if (temp.dataBytes.length > 16 && temp.dataBytes[16] == 1) {
					if (tbOffsetX == 29) {
						tbf = temp.frameIndex;
					}
				}

				setAction(temp, 3, 0);

				if (MathUtil.hasFlag(data[0], 0x10000) ?
					unit.rotation == temp.rotation
					: unit.posX > temp.posX ? temp.rotation == 6 : temp.rotation == 2) {
					temp.rotate(2);
				}

				if (MathUtil.hasFlag(data[0], 1)) {
					unit.dataBytes[0] = (byte) -data[id];
					temp.dataBytes[0] = (byte)  data[id++];
				}
				if (MathUtil.hasFlag(data[0], 2)) {
					if (temp.spriteId == 0) {
						if (unit.dataBytes.length > 4 && unit.dataBytes[4] == 1) {
							if (MathUtil.random(0, 3) == 0) {
								temp.dataShorts[3] = 300;
							}
						}
					}
					oldHp = temp.dataShorts[0];
					if ((unit.spriteId == 11 || unit.spriteId == 12)
						&& chance == 100
						&& temp.spriteId == 0) {
		                temp.dataShorts[0] >>= 1;
					}
					temp.dataShorts[0] -= data[id++];
					if (temp.dataShorts[0] < 0) {
						temp.dataShorts[0] = 0;
					}
					if (chance == 100 && (temp.spriteId == 12 || temp.spriteId == 11)) {
						temp.dataShorts[0] = oldHp;
						temp.dataShorts[2] = oldHp;
					}
				}
				if (MathUtil.hasFlag(data[0], 0x4)) {
					if (temp.spriteId != 0) {
						temp.scratchI = data[id++];
						// разброс скорости для второй и следующих целей
						if (total > 0 && temp.scratchI - 512 > 0) {
							temp.scratchI += MathUtil.random(-(temp.scratchI - 512), temp.scratchI - 512);
						}
						if (MathUtil.hasFlag(data[0], 0x10000)) {
							temp.scratchI = unit.rotation == 2 ? temp.scratchI : -temp.scratchI;
						}
						else {
							temp.scratchI = unit.posX < temp.posX ? temp.scratchI : -temp.scratchI;
						}
						if (MathUtil.hasFlag(data[0], 0x800)) {
							int velYSign = temp.posY - unit.posY;
							temp.scratchI = (temp.scratchI * (unitSize + (velYSign > 0 ? -velYSign : velYSign))) / unitSize;
							if (Math.abs(velYSign) > 3) {
								temp.scratchJ = 2 * Math.abs(temp.scratchI) * velYSign / unitSize;
							}
						}
					} else {
						temp.scratchI = data[id++];
						temp.scratchI = MathUtil.hasFlag(data[0], 0x10000)
							? unit.rotation == 2 ? temp.scratchI : -temp.scratchI
							: unit.posX < temp.posX ? temp.scratchI : -temp.scratchI;
					}
				}

				if (MathUtil.hasFlag(data[0], 0x8)) {
					temp.scratchJ = data[id++];
				}

				if (MathUtil.hasFlag(data[0], 0x10)) {
					temp.scratchK = data[id++];
					if (total > 0 && temp.scratchK - 512 > 0) {
						temp.scratchK += MathUtil.random(
							-(temp.scratchK - 512),
							temp.scratchK - 512);
					}
				}

				if (MathUtil.hasFlag(data[0], 0x20) && data[id] != -1) {
					Unit newest = world.templates[4].copy();
                    if (MathUtil.hasFlag(data[0], 0x100000)) {
						// пары (тип атакующего, анимация); без совпадения берётся последняя
						int occursSize = data[id++];
						boolean occurs = false;

						for (int c = 0; c < occursSize; ++c) {
							if (data[id++] == unit.spriteId) {
								newest.setSequence(data[id++]);
								occurs = true;
							} else {
								id++;
							}
						}
						if (!occurs) {
							newest.setSequence(data[id - 1]);
						}
                    } else {
                        newest.setSequence(data[id++]);
                    }
					world.addToLayer(8, newest);
					short[] temp2 = computeOverlap(unit, 2, temp, 0);
					newest.setFixedPosition3d(
						temp2[0] << 6,
						temp2[1] << 6,
						temp2[2] << 6);
				}
				if (MathUtil.hasFlag(data[0], 0x40)) {
					menuState = 1;
					actorB = temp;
				}
				if (MathUtil.hasFlag(data[0], 0x80)) {
					pushApart(unit, temp);
				}
				if (MathUtil.hasFlag(data[0], 0x100)) {
					setAction(temp, data[id++], 0);
				}
				if (MathUtil.hasFlag(data[0], 0x2000)) {
					// пары (тип цели, действие)
					int pairCount = data[id++];
					for (int c = 0; c < pairCount; ++c) {
						if (data[id] != temp.spriteId) {
							id += 2;
						} else {
							id++;
							setAction(temp, data[id++], 0);
						}
					}
				}
				if (MathUtil.hasFlag(data[0], 0x400)) {
					colorMask = data[id++];
				}

				if (temp.spriteId == 11 || temp.spriteId == 12) {
					if (tbOffsetX == 29) {
						setAction(temp, 29, 0);
						temp.frameIndex = tbf;
						temp.dataBytes[9] = 0;
						temp.scratchK = 0;
						menuState = 0;
					} else if ((tbOffsetX == 0 || tbOffsetX == 1) && MathUtil.random(0, 100) < chance) {
						temp.dataShorts[0] = oldHp;
						setAction(temp, 29, 0);
						temp.dataBytes[8] = (byte) MathUtil.random(4, 5);
						temp.dataBytes[9] = 0;
						temp.scratchK = 0;
						menuState = 0;
					}
				}

				if (temp.spriteId != 0 && temp.dataShorts[0] == 0 && temp.offsetX == 3) {
					setAction(temp, 6, 0);
					temp.scratchI = unit.posX > temp.posX ? -640 : 640;
					temp.scratchK = 832;
				}
				if (temp.spriteId == 0) {
					damageCounter += 50;
					if (damageCounter >= 190) {
						setAction(temp, 24, 0);
						damageCounter = 0;
						temp.dataBytes[0] = 0;
						break;
					} else if (temp.dataShorts[0] <= 0) {
						setAction(temp, 24, 0);
						damageCounter = 0;
						temp.dataBytes[0] = 0;
					}
				}
				if (unit.spriteId == 10) {
					if (unit.sequence == 5 || unit.sequence == 6 || unit.sequence == 7) {
						world.removeFromLayer(unit.children[0].widthBits, unit.children[0]);
						unit.children[0] = null;
                        world.removeFromLayer(unit.widthBits, unit);
					}
				}

				if (MathUtil.hasFlag(data[0], 0x80000)) {
					if (unit.dataShorts[1] < 100) {
						unit.dataShorts[1] += data[id];
						if (unit.dataShorts[1] > 100) {
							unit.dataShorts[1] = 100;
						}
					}
				}
				total++;
			}
		}
	}

	private void spawnChild(Unit unit, int data) {
		if (unit.frameIndex == data) {
            Unit sbullet = world.templates[4].copy();
            sbullet.setSequence(4);
            world.addToLayer(8, sbullet);
            if (sbullet.rotation != unit.rotation) {
                sbullet.rotate(2);
            }
            alignTo(sbullet, unit, 3, 3, 0);
        }
    }

}
