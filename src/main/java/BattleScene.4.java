/**
 * 关卡战斗场景。
 */
public final class BattleScene implements Config, KeyHandler, Layout {

	public GameCanvas2 world;
	public MessageBox player;
	/** 7 个对话文本框。 */
	public MessageBox[] enemies;
	public MessageBox boss;

	private int currentSet = 1;

	public static final int unitSize = (50 * scale) >> 6;
	public static final int HEADER_HEIGHT = (MathUtil.toFixed(6, 0) * scale) >> 6;
	public static final int FOOTER_HEIGHT = (MathUtil.toFixed(4, 500) * scale) >> 6;
	public static final int topBarHeight = GameCanvas.viewHeight / 10;
	public static final int panelWidth = GameCanvas.viewWidth * 9 / 10;
	public static final int bottomLimit = (GameCanvas.viewHeight - topBarHeight) * 11 / 12;
	public static final int rowHeight = panelWidth / 12;
	public static final int LEFT_MARGIN = GameCanvas.offsetX + (GameCanvas.viewWidth >> 1);
	public static final int centerY = GameCanvas.offsetY + ((GameCanvas.viewHeight - topBarHeight) >> 1);
	public static final int SCROLL_STEP = rowHeight;
	public static final int SCROLL_STEP_FAST = rowHeight;
	public static final int BODY_HEIGHT = centerY;
	public static final int screenWidth = GameCanvas.viewWidth;
	public static final int FONT_SIZE = DrawUtil.fontHeight * MathUtil.toFixed(2, 500) >> 6;

	public int currentRow = 0;
	public String[] currentLines = null;

	/** 待生成的敌人波次，每行 6 项。 */
	public short[][] blocks;

	private static int minScrollX = 0;

	private static int cameraX = 0;

	private static int cameraOffset = 0;

	private static int cameraTarget = 0;

	public boolean dirty = false;

	public ImageBank primaryButton;
	public ImageBank iconSprite;
	private byte pauseFlag = 0;
	public short bonus;
	public ImageBank cursor;
	private ImageBank digitFont;
	private byte currentId;
	private byte phaseDone;
	private byte chance;

	public static final int[][][] eventTable;

	public static final int[][] laneBounds;

	/** 按权重从 {@link #blocks} 中抽取一组，并在视野左右两侧生成敌人。 */
	private void spawnWave() {
		if (blocks.length == 0 && world.layers[5].length == 0) {
			cameraOffset = 1073741823;
			cameraTarget = 1073741823;
			minScrollX = 127;
			resetPending();
			return;
		}

		int slot = 0;

		if (blocks.length == 0)
			return;
		if (world.layers[5].length >= minScrollX)
			return;

		int total = 0;
		for (int k = 0; k <= blocks.length - 1; k++) {
			total += blocks[k][1] * blocks[k][2];
		}

		int roll = DrawUtil.randomInt(0, total);
		int acc = 0;
		for (int k = 0; k <= blocks.length - 1; k++) {
			acc += blocks[k][1] * blocks[k][2];
			if (roll < acc) {
				slot = k;
				break;
			}
		}

		short[] cell = blocks[slot];
		if (cell[2] <= 0)
			return;

		for (int a = 0; a < cell[1]; a++) {
			Sprite src = world.templates[cell[4]];
			Sprite spawn = src.copy();
			if (spawn.spriteId == 8) {
				spawn.dataInts[8] = 1000;
			}

			// 交替在左右两侧生成，超出地图范围时换到另一侧
			dirty = !dirty;
			boolean corner;
			if (dirty) {
				corner = (world.camera.x + world.camera.width + spawn.getWidth() - spawn.minX) >= world.mapWidth ? !dirty : dirty;
			} else {
				corner = (world.camera.x - spawn.getWidth() + spawn.minX) <= 0 ? !dirty : dirty;
			}
			int x = corner ? (world.camera.x + world.camera.width + spawn.getWidth() - spawn.minX)
					: (world.camera.x - spawn.getWidth() + spawn.minX);

			int range = laneBounds[currentSet][1] - laneBounds[currentSet][0] + 1;
			spawn.setFixedPosition3d(x << 6, DrawUtil.randomInt(laneBounds[currentSet][0], laneBounds[currentSet][1])
					* world.tileHeight + (world.tileHeight >> 1) << 6, 0);
			world.addToLayer(spawn.widthBits, spawn);
			if (cell[3] == 1) {
				boolean lined = true;
				switch (spawn.spriteId) {
					case 1: {
						spawn.dataBytes[5] = 10;
						setAction(spawn, 17, 0);
						spawn.dataBytes[17] = 1;
						break;
					}
					case 3: {
						spawn.dataBytes[5] = 21;
						spawn.dataBytes[10] = 1;
						break;
					}
					default:
						lined = false;
						break;
				}
				if (lined) {
					// 按序号在车道范围内均匀排开
					spawn.setFixedPosition3d(x << 6, (laneBounds[currentSet][0]) * world.tileHeight + (a * world.tileHeight * range / cell[1]) + (world.tileHeight >> 1) << 6, 0);
				}
			}
			initStats(spawn);

			if (world.layers[5].length >= minScrollX)
				break;
		}
		cell[2]--;
		if (cell[2] == 0) {
			blocks = DrawUtil.spliceRows(blocks, slot, -1);
		}
	}

	/** 为编号恰好是下一个的精灵挂上一个伴随精灵。 */
	private void attachCompanion(Sprite sprite, int cardId) {
		if (phaseDone == 0)
			return;
		if (cardId == currentId + 1 && sprite.parent == null) {
			Sprite companion = null;
			int headX = sprite.posX, headY = sprite.posY, scaleBits = 0;

			switch (sprite.dataBytes[0] & 0x3f) {
				case 8:
				{
					companion = world.templates[22].copy();
					sprite.parent = companion;
					world.addToLayer(companion.widthBits, companion);
					headX = sprite.posX + 3;
					scaleBits = world.templates[20].getHeight();
					break;
				}
				case 4:
				{
					companion = world.templates[22].copy();
					sprite.parent = companion;
					world.addToLayer(companion.widthBits, companion);
					scaleBits = world.templates[16].getHeight();
					break;
				}
				case 9:
				{
					companion = world.templates[22].copy();
					sprite.parent = companion;
					world.addToLayer(companion.widthBits, companion);
					scaleBits = world.templates[21].getHeight();
					break;
				}
				case 10:
				{
					companion = world.templates[22].copy();
					sprite.parent = companion;
					world.addToLayer(companion.widthBits, companion);
					scaleBits = world.templates[18].getHeight();
					break;
				}
				default:
					break;
			}
			if (companion != null) {
				companion.setPosition3d(headX, headY, scaleBits);
			}
		}
	}

	/** 对第 7 层的所有精灵尝试挂上伴随精灵。 */
	private void updateCompanions() {
		for (int i = 0; i < world.layers[7].length; i++) {
			Sprite sprite = world.layers[7][i];
			if (phaseDone == 0)
				break;
			int cardId = nextCardId(sprite.dataBytes[0]);
			attachCompanion(sprite, cardId);
		}
	}

	/** 把派生类型映射回其基础类型。 */
	private static int canonicalType(byte cardId) {
		switch (cardId) {
			case 6:
			case 13:
				return 1;
			case 17:
			case 11:
			case 18:
				return 2;
			case 19:
			case 10:
			case 20:
				return 4;
			case 12:
			case 9:
			case 21:
				return 8;
			case 14:
			case 15:
				return 7;
			default:
				return cardId;
		}
	}

	/** 按当前曲集和编号把类型映射到实际使用的派生类型。 */
	private int remapType(byte cardId) {
		switch (currentSet) {
			case 0:
				switch (cardId) {
					case 1:
					case 6:
					case 13:
						return (currentId < 33) ? 1 : (currentId < 51) ? 6 : 13;
					case 2:
					case 11:
					case 17:
						return (currentId < 25) ? 2
								: (currentId < 47) ? 11 : (currentId < 54) ? 17 : 18;
					case 4:
					case 10:
					case 19:
					case 20:
						return (currentId < 31) ? 4 : (currentId < 42) ? 10 : (currentId < 53) ? 19 : 20;
					case 8:
					case 9:
					case 12:
						return (currentId < 20) ? cardId :
								(currentId < 39) ? 9 : (currentId < 52) ? 12 : 21;
					default:
						return cardId;
				}
			case 1:
			case 6:
			case 13:
				switch (cardId) {
					case 7:
					case 14:
					case 15:
						return (currentId < 35) ? 7 : (currentId < 51) ? 14 : 15;
					default:
						return cardId;
				}
			case 2:
			case 11:
			case 17:
				switch (cardId) {
					case 3:
						return (currentId < 47) ? 3 : 16;
					default:
						return cardId;
				}
			case 7:
			case 14:
			case 15:
				switch (cardId) {
					case 1:
						return 6;
					default:
						return cardId;
				}
			default:
				return cardId;
		}
	}

	/**
	 * 处理一条关卡事件：def[0] 为模板下标，def[1]、def[2] 为格子坐标，
	 * def[3]、def[4] 为事件参数。同一格子已有对象时忽略。
	 */
	private void applyEvent(short[] def) {
		Sprite seed = world.templates[def[0]];
		byte layer = seed.widthBits;
		Sprite[] bucket = world.layers[layer];

		switch (seed.spriteId) {
			case 5: {
				for (int i = bucket.length - 1; i >= 0; i--) {
					if (bucket[i].anchorX == def[1] && bucket[i].anchorY == def[2]) {
						return;
					}
				}
				Sprite spawn;
				int a1 = (def[4] >> 7) & 0x1;
				if (a1 == 1) {
					spawn = seed.copy();
					spawn.visible = true;
					spawn.dataBytes[0] = (byte) def[4];
					int cardId = nextCardId(def[4]);
					if (cardId == -1) {
						spawn.extra = -1;
					} else {
						spawn.extra = (byte) nextCardId(spawn.dataBytes[0]);
						spawn.setSequence(eventTable[spawn.extra][0][0]);
					}
					spawn.setFixedPosition3d(def[1] * world.tileWidth + (world.tileWidth >> 1) << 6, def[2] * world.tileHeight + (world.tileHeight >> 1) << 6, 0);
					spawn.visible = false;
					attachCompanion(spawn, cardId);
				} else {
					spawn = seed.copy();
					spawn.setFixedPosition3d(def[1] * world.tileWidth + (world.tileWidth >> 1) << 6, def[2] * world.tileHeight + (world.tileHeight >> 1) << 6, 0);
					spawn.extra = (byte) def[4];
					spawn.extra = (byte) remapType(spawn.extra);
					spawn.setSequence(5);
					spawn.visible = false;
					applyProgress(spawn);
				}
				spawn.anchorX = (byte) def[1];
				spawn.anchorY = (byte) def[2];
				switch (def[3]) {
					case 0:
						spawn.rotation = 4;
						break;
					case 1:
						spawn.rotation = 2;
						break;
					case 2:
						spawn.rotation = 0;
						break;
					case 3:
						spawn.rotation = 6;
						break;
					default:
						break;
				}
				world.addToLayer(spawn.widthBits, spawn);
				return;
			}
			case 8:
				if (def[3] == 1) {
					for (int i = bucket.length - 1; i >= 0; i--) {
						if (bucket[i].anchorX == def[1] && bucket[i].anchorY == def[2]) {
							return;
						}
					}
					Sprite copy = seed.copy();
					copy.setFixedPosition3d(def[1] * world.tileWidth + (world.tileWidth >> 1) << 6, def[2] * world.tileHeight + (world.tileHeight >> 1) << 6, 0);
					world.addToLayer(9, copy);
					return;
				}
				// 其余情况按通用事件处理
			default: {
				byte share = (byte) ((def[4] >> 7) & 0x1);
				if (share == 0) {
					// 只记录刷怪参数，已设置时忽略
					if (cameraOffset != 1073741823)
						return;
					cameraTarget = (def[4] >> 4 & 0x3) * (world.camera.height >> 1);
					minScrollX = def[4] & 0xf;
					cameraX = def[1] * world.tileWidth + (world.tileWidth >> 1);
					return;
				}

				if (def[3] == 3) {
					Sprite copy = seed.copy();
					copy.setPosition3d(def[1] * world.tileWidth, def[2] * world.tileHeight, 0);
					world.addToLayer(copy.widthBits, copy);
					short low = (short) (def[4] & 0x7f);
					if (low == 0) {
						switch (copy.spriteId) {
							case 3:
								copy.dataBytes[18] = 1;
								copy.rotate(2);
								break;
							case 11:
							case 12:
								copy.rotate(2);
								copy.dataBytes[18] = 1;
								break;
							default:
								break;
						}
					}
					initStats(copy);
				} else {
					if (cameraOffset != 1073741823)
						return;
					// 追加一组待生成的波次
					blocks = DrawUtil.spliceRows(blocks, blocks.length, 1);
					blocks[blocks.length - 1] = new short[6];
					short[] slot = blocks[blocks.length - 1];
					slot[0] = (byte) (def[4] >> 6 & 1);
					slot[1] = (byte) ((def[4] >> 4 & 3) + 1);
					slot[2] = (byte) (def[4] >> 1 & 7);
					slot[3] = (byte) (def[4] & 1);
					slot[4] = def[0];
					slot[5] = def[3];
				}
				world.markTile(def[1], def[2]);
				break;
			}
			case 13: {
				for (int i = bucket.length - 1; i >= 0; i--) {
					if (bucket[i].anchorX == def[1] && bucket[i].anchorY == def[2]) {
						return;
					}
				}
				seed.copy();
				Sprite copy = seed.copy();
				copy.setFixedPosition3d(def[1] * world.tileWidth + (world.tileWidth >> 1) - 2 << 6, def[2] * world.tileHeight + (world.tileHeight >> 1) + 4 << 6, 0);
				copy.extra = (byte) def[4];
				copy.anchorX = (byte) def[1];
				copy.anchorY = (byte) def[2];
				copy.moveBy(-64, 0);
				world.addToLayer(copy.widthBits, copy);
				copy.setSequenceFrame(0, copy.extra);
				if (!world.camera.active) {
					copy.visible = false;
				}
				break;
			}
			case 14:
			case 15:
			case 16:
			case 18:
			case 20:
			case 21: {
				for (int i = bucket.length - 1; i >= 0; i--) {
					if (bucket[i].anchorX == def[1] && bucket[i].anchorY == def[2]) {
						return;
					}
				}
				Sprite copy = seed.copy();
				copy.extra = (byte) def[4];
				copy.anchorX = (byte) def[1];
				copy.anchorY = (byte) def[2];
				world.addToLayer(copy.widthBits, copy);
				copy.setSequenceFrame(copy.extra, 0);
				if (!world.camera.active) {
					copy.visible = false;
				}
				switch (copy.spriteId) {
					case 14:
						copy.setFixedPosition3d(def[1] * world.tileWidth + (world.tileWidth >> 1) << 6, def[2] * world.tileHeight + (world.tileHeight >> 1) + 2 << 6, 10 * 640);
						break;
					case 15:
						copy.setFixedPosition3d(def[1] * world.tileWidth + (world.tileWidth >> 1) << 6, def[2] * world.tileHeight + (world.tileHeight >> 1) + 2 << 6, 0);
						break;
					case 16:
					case 18:
					case 20:
					case 21:
						if (copy.spriteId == 16) {
							copy.rotate(2);
						}
						copy.setFixedPosition3d(def[1] * world.tileWidth + (world.tileWidth >> 1) << 6, def[2] * world.tileHeight + (world.tileHeight >> 1) + 2 - world.tileHeight << 6, 0);
						break;
					default:
						copy.setFixedPosition3d(def[1] * world.tileWidth + (world.tileWidth >> 1) << 6, def[2] * world.tileHeight + (world.tileHeight >> 1) << 6, 0);
						break;
				}
				break;
			}
			case 19: {
				for (int i = bucket.length - 1; i >= 0; i--) {
					if (bucket[i].anchorX == def[1] && bucket[i].anchorY == def[2]) {
						return;
					}
				}
				Sprite copy = seed.copy();
				copy.setFixedPosition3d(def[1] * world.tileWidth + (world.tileWidth >> 1) << 6, def[2] * world.tileHeight + (world.tileHeight >> 1) << 6, 0);
				world.addToLayer(9, copy);
				return;
			}
		}
	}

	private void buildButtons() {
		GameCanvas.clearSprites();

		Button btn0 = new Button(Button.LEFT_SOFT, DrawUtil.loadImage(11));
		Button btn1 = new Button(Button.RIGHT_SOFT, DrawUtil.loadImage(14));
		Button btn2 = new Button(Button.RIGHT_ALT, DrawUtil.loadImage(12));
		Button btn3 = new Button(Button.LEFT_ALT, DrawUtil.loadImage(13));

		GameCanvas.placeSprite(btn0, btn0.image.getWidth(), btn0.image.getHeight(), GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth - 2, GameCanvas.viewHeight - 4, 9 << 2);
		GameCanvas.placeSprite(btn1, btn0.image.getWidth(), btn0.image.getHeight(), GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth - 2, GameCanvas.viewHeight - 4, 10 << 2);
		GameCanvas.placeSprite(btn2, btn0.image.getWidth(), btn0.image.getHeight(), GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth - 2, GameCanvas.viewHeight - 4, 10 << 2);
		GameCanvas.placeSprite(btn3, btn0.image.getWidth(), btn0.image.getHeight(), GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth - 2, GameCanvas.viewHeight - 4, 9 << 2);

		btn2.visible = false;
		btn3.visible = false;

		Button reg0 = new Button(Button.PLAIN, DrawUtil.loadImage(15));
		Button reg1 = new Button(Button.PLAIN, DrawUtil.loadImage(17));
		Button reg2 = new Button(Button.PLAIN, DrawUtil.loadImage(16));

		int baseX = GameCanvas.offsetX + ((GameCanvas.viewWidth - iconSprite.getWidth(2)) >> 1);
		int baseY = GameCanvas.offsetY + GameCanvas.viewHeight - iconSprite.getHeight(2);

		GameCanvas.placeSprite(reg0, 15, 17, baseX + 22 + 19, bonus + baseY + 13, 0, 0, 3);
		GameCanvas.placeSprite(reg1, 15, 17, baseX + 22, bonus + baseY + 13, 0, 0, 3);
		GameCanvas.placeSprite(reg2, 15, 17, baseX + 22 + 19 * 2, bonus + baseY + 13, 0, 0, 3);
	}

	private void loadImageBanks() {
		digitFont = new ImageBank();
		primaryButton = new ImageBank();
		iconSprite = new ImageBank();
		cursor = new ImageBank();

		DrawUtil.openPack("/main.pak");

		for (int i = 0; i < 10; i++) {
			digitFont.add(DrawUtil.loadImage(i));
		}

		digitFont.add(DrawUtil.loadImage(37));
		digitFont.add(DrawUtil.loadImage(38));

		for (int i = 15; i < 21; i++) {
			primaryButton.add(DrawUtil.loadImage(i));
		}

		for (int i = 21; i < 27; i++) {
			iconSprite.add(DrawUtil.loadImage(i));
		}

		for (int i = 48; i < 54; i++) {
			iconSprite.add(DrawUtil.loadImage(i));
		}

		iconSprite.add(DrawUtil.loadImage(10));
		iconSprite.add(DrawUtil.loadImage(33));

		iconSprite.add(DrawUtil.loadImage(55));
		iconSprite.add(DrawUtil.loadImage(56));
		iconSprite.add(DrawUtil.loadImage(57));

		cursor.add(DrawUtil.loadImage(27));
		cursor.add(DrawUtil.loadImage(28));

		buildButtons();

		DrawUtil.closePack();
	}

	private void initDialogPanels() {
		GameCanvas.startLoading();

		DrawUtil.loadProgress = 10;
		DrawUtil.openPack("/main.pak");
		for (int i = 29; i < 29 + 3; i++) {
			cursor.add(DrawUtil.loadImage(i));
		}

		cursor.add(DrawUtil.loadImage(39));

		DrawUtil.loadProgress = 20;

		Button[] menu = new Button[6];
		int[] layout = DrawUtil.computeLayout(bottomLimit, 8, 8, 1);

		int platformX = LEFT_MARGIN - (panelWidth >> 1);
		int platformY = centerY - (bottomLimit >> 1);

		int menuX = platformX + (layout[1] << 1) - (layout[1] >> 1);
		int menuY = platformY + layout[0];

		DrawUtil.loadProgress = 50;

		for (int i = 0; i < menu.length; i++) {
			menu[i] = new Button(Button.PLAIN, primaryButton.images[i]);
			GameCanvas.placeSprite(menu[i], menu[i].image.getWidth(), menu[i].image.getHeight(),
					menuX, menuY + ((layout[1] + layout[2]) * (i + 1)), 0, 0, 3);
		}

		DrawUtil.closePack();

		enemies = new MessageBox[7];
		DrawUtil.loadProgress = 70;

		for (int y = 0; y < enemies.length; y++) {
			String result = DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", y + 94 - 5));
			enemies[y] = new MessageBox(1,
					screenWidth,
					FONT_SIZE,
					-1, 0xFF0000FF, 0, 5);

			enemies[y].textScale = 256;
			enemies[y].setText(result);
		}

		{
			DrawUtil.loadProgress = 80;
			currentRow = 0;
			currentLines = DrawUtil.split(DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", 96)), '`');
			int textTop = menuY + (layout[1] + layout[2]) * 6 + layout[1];
			int bossY = platformY + bottomLimit - textTop - (cursor.getHeight(0) << 1);
			boss = new MessageBox(0,
					panelWidth - (cursor.getHeight(0) << 1) - 2, bossY, -1,
					0xFF0000FF, 0, 0);
			boss.textScale = 256;
			boss.setText(currentLines[currentRow]);
			boss.flags = (new int[] { 0, 0, 16400, 32832 });
		}

		updateChapterFlags();

		DrawUtil.loadProgress = 100;
	}

	/**
	 * 按当前编号处理特殊的暂停演出。
	 * pauseFlag 为 0 时直接返回 false。
	 */
	private boolean updateIntro() {
		Sprite hero = world.layers[3][0];
		if (pauseFlag == 0) {
			return false;
		}

		switch (currentId) {
			case 5: {
				if ((hero.posY + (world.tileHeight >> 1)) / world.tileHeight > 9) {
					if (pauseFlag == 1) {
						hero.scratchJ = -FOOTER_HEIGHT / 2;
						hero.setSequence(1);
						hero.nextFrame();
						if (hero.children == null) {
							attachEffect(hero);
						}
						tickActor(hero);
						tickLinked(hero.children[0]);
						pauseFlag = 2;
						if (hero.rotation != 6) {
							hero.rotate(2);
						}
					} else if (pauseFlag == 2) {
						hero.nextFrame();
						tickActor(hero);
						tickLinked(hero.children[0]);
					}
					return true;
				} else {
					pauseFlag = 0;
					setAction(hero, 0, 0);
					return false;
				}
			}
			case 44: {
				pauseFlag = 0;
				Sprite objective = world.templates[11].copy();
				world.add(objective);
				objective.dataBytes[18] = 1;
				initStats(objective);
				objective.setPosition3d(world.camera.x, (laneBounds[currentSet][0] + laneBounds[currentSet][1] >> 1) * world.laneHeight, 0);
				chance = 30;
				break;
			}
			default:
				break;
		}

		return true;
	}

}
