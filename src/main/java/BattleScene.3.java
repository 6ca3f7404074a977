import javax.microedition.lcdui.Image;

public final class BattleScene implements Config, KeyHandler, Layout {
	private byte companionMode = 0;
	public World world;
	public TextBox textBox;
	public TextBox[] textBoxes;
	public TextBox menuBox;
	private int mapId = 1;
	public static String[] loadingTexts;
	public static String[] messages;
	public byte[] eventFlags;
	public static final int BASE_STEP = 50 * Layout.SCALE >> 6;
	public static final int FAST_SPEED = FixedPoint.make(6, 0) * Layout.SCALE >> 6;
	public static final int NORMAL_SPEED = FixedPoint.make(4, 500) * Layout.SCALE >> 6;
	public static final int TOP_MARGIN = Engine.screenHeight / 10;
	public static final int PANEL_WIDTH = Engine.screenWidth * 9 / 10;
	public static final int PANEL_HEIGHT = (Engine.screenHeight - TOP_MARGIN) * 11 / 12;
	public static final int CELL_SIZE = PANEL_WIDTH / 12;
	public static final int CELL_HEIGHT = CELL_SIZE;
	public static final int CELL_PADDING = ROW_PADDING;
	public static final int PANEL_HALF_WIDTH = PANEL_WIDTH >> 1;
	public static final int DIALOG_WIDTH = Engine.screenWidth;
	public static final int DIALOG_HEIGHT = Resources.fontHeight * FixedPoint.make(2, 500) >> 6;
	public static final int DIALOG_X = Engine.offsetX;
	public static final int DIALOG_Y = Engine.offsetY + Engine.screenHeight / 10;
	public int lineIndex = 0;
	public String[] lines = null;
	public int eventId = -1;
	public int eventArg = -1;
	public int eventTarget = -1;
	public int spawnTileX;
	public int spawnTileY;
	private byte talkSource = 0;
	public Image portraitH;
	public Image portraitS;
	public Image portraitK;
	public Image portraitL;
	public Image portraitLR;
	public Image portraitF;
	public Image portraitD;
	private byte spawnDelay = 0;
	public byte portraitMode;
	public byte followerState = -1;
	public byte portraitAlign = 1;
	public Image portrait;
	public byte portraitFrame = 0;
	public byte followerMode;
	public Actor transferActor;
	public int previousMapId;
	public int viewTilesX;
	public int viewTilesY;
	public short[][] spawnedObjects;
	private static int cacheMarker = 0;
	private static int cachedX = 0;
	private static int cachedY = 0;
	private byte talkFlag = 0;
	public int talkIndex;
	public static int eventTimer = 0;
	public static byte eventStep = 0;
	private byte escortStep;
	public int actionValue;
	public short actionTime;
	public ImageSet imageSet;
	private Actor escort;
	private Actor companion;
	private int fadeColor;
	private int fadeLevel;
	private int fadeSpeed;
	private int fadeDelay;
	private byte menuIndex;
	private byte pauseIndex;
	private byte menuPage;
	private byte menuScroll;
	private byte chapter;
	private byte chapterStarted;
	private int elapsed;
	private byte routeStep;
	public byte selection;
	public byte selectedItem;
	private byte guideTileX;
	private byte guideTileY;
	private short[] history;
	private short startTileX;
	private short startTileY;
	private byte talkId;
	private byte routeMode;
	private byte routeDirection;
	private byte questStep;
	private byte itemCount;
	private byte keyCount;
	private byte goldCount;
	private byte rescued;
	private byte health;
	private byte damageTaken;
	private byte soundOn;
	private byte vibrationOn;
	private byte cheatMode;
	public static final int[][][] otherTalkTable;
	public static final int[][] mapRowRanges;

	public BattleScene() {
		int[][] exitOffsets = new int[10][];
		int[] offset1 = new int[2];
		offset1[0] = Engine.screenWidth - 15 << 6;
		exitOffsets[0] = offset1;
		int[] offset2 = new int[2];
		offset2[0] = -1600;
		exitOffsets[1] = offset2;
		exitOffsets[2] = new int[0];
		int[] offset3 = new int[2];
		offset3[0] = Engine.screenWidth - 15 << 6;
		exitOffsets[3] = offset3;
		exitOffsets[4] = new int[]{Engine.screenWidth + 25 << 6, Engine.screenHeight << 6};
		int[] offset4 = new int[2];
		offset4[0] = -1280;
		exitOffsets[5] = offset4;
		int[] offset5 = new int[2];
		offset5[0] = Engine.screenWidth - 15 << 6;
		exitOffsets[6] = offset5;
		int[] offset6 = new int[2];
		offset6[0] = -1600;
		exitOffsets[7] = offset6;
		exitOffsets[8] = new int[]{Engine.screenWidth + 25 << 6, Engine.screenHeight << 6};
		int[] offset7 = new int[2];
		offset7[0] = -1600;
		exitOffsets[9] = offset7;
		escortStep = 0;
		actionValue = 0;
		actionTime = 0;
		fadeColor = -16777216;
		fadeLevel = 0;
		fadeSpeed = 0;
		fadeDelay = 0;
		menuIndex = 0;
		pauseIndex = 0;
		menuPage = 1;
		menuScroll = 0;
		chapter = 0;
		chapterStarted = 1;
		elapsed = 0;
		routeStep = 0;
		selection = 0;
		selectedItem = -1;
		guideTileX = -1;
		guideTileY = -1;
		history = new short[8];
		startTileX = 0;
		startTileY = 8;
		talkId = -1;
		routeMode = 0;
		routeDirection = 1;
		questStep = 0;
		itemCount = 0;
		keyCount = 0;
		goldCount = 0;
		rescued = 0;
		health = 100;
		damageTaken = 0;
		soundOn = 1;
		vibrationOn = 1;
		cheatMode = 0;
		Engine.init();
		loadingTexts = new String[9];
		Resources.progress = 5;
		Resources.open("/talk.pak");
		for (int i = 0; i < 9; i++) {
			loadingTexts[i] = Resources.toText(Resources.read("/talk.pak", i + 80));
			Resources.progress += 5;
		}
		Resources.progress = 45;
		Resources.close();
		world = new World();
		Resources.progress = 50;
		loadTalkData();
		loadSettings();
		messages = new String[0];
		eventFlags = new byte[0];
		Engine.setMode(3);
		initMenu();
	}

	private static void updateButtons() {
		switch (Engine.state) {
			case 0:
				Engine.buttons[4].visible = true;
				Engine.buttons[5].visible = true;
				Engine.buttons[6].visible = true;
				Engine.buttons[0].visible = true;
				Engine.buttons[1].visible = true;
				Engine.buttons[3].visible = false;
				Engine.buttons[2].visible = false;
				break;
			case 4:
				Engine.buttons[0].visible = false;
				Engine.buttons[2].visible = true;
				Engine.buttons[1].visible = false;
				break;
			case 5:
				Engine.buttons[4].visible = false;
				Engine.buttons[5].visible = false;
				Engine.buttons[6].visible = false;
				Engine.buttons[0].visible = false;
				Engine.buttons[1].visible = false;
				Engine.buttons[3].visible = true;
				Engine.buttons[2].visible = true;
				break;
			default:
				return;
		}
	}

	public final void onStateEnter() {
		switch (Engine.state) {
			case 0:
				if (talkId == 10) {
					chapterStarted = 1;
				}
				if (Engine.previousState == 5) {
					Image[] oldImages = imageSet.images;
					imageSet.images = new Image[2];
					System.arraycopy(oldImages, 0, imageSet.images, 0, 2);
					lines = null;
					lineIndex = 0;
					menuBox = null;
					Engine.setMenu(7);
					menuIndex = 0;
					menuPage = 1;
					menuScroll = 0;
					Engine.dirty = true;
					talkSource = 7;
					talkIndex = 99;
					Engine.setMode(1);
					this.world.layers[3][0].stats[0] = 100;
					this.world.layers[3][0].stats[2] = 100;
				} else if (Engine.previousState == 4) {
					Image[] oldImages = imageSet.images;
					imageSet.images = new Image[2];
					System.arraycopy(oldImages, 0, imageSet.images, 0, 2);
					Engine.releaseImages();
					Resources.open("/main.pak");
					loadMainResources();
					lineIndex = 0;
					menuBox.clear();
					textBoxes = new TextBox[0];
					Resources.close();
				} else if (Engine.previousState == 7) {
					Engine.releaseImages();
					Resources.open("/main.pak");
					loadMainResources();
					Resources.close();
				} else {
					if (Engine.previousState == 1) {}
					Engine.dirty = true;
				}
				updateButtons();
				return;
			case 1:
				startTalk();
				return;
			case 3:
				loadMap(mapId);
				return;
			case 4:
				resumeGame();
				return;
			case 5:
				pauseIndex = 0;
				break;
			case 6:
				return;
			case 7:
				Engine.reset();
				Engine.showScreen(2, -1, -1);
				return;
			case 9:
				return;
			default:
				break;
		}
	}

	private void startTalk() {
		lineIndex = 0;
		int boxStyle = 0;
		switch (talkId) {
			case 5:
			case 44:
				talkFlag = 1;
				break;
			default:
				break;
		}
		switch (talkSource) {
			case 0:
				lines = Resources.split(Resources.toText(Resources.read("/talk.pak", talkId)), '`');
				break;
			case 1:
				lines = Resources.split(Resources.toText(Resources.read("/OhterTalk.pak", otherTalkTable[talkId][0][1])), '`');
				break;
			case 2:
				lines = Resources.split(Resources.toText(Resources.read("/talk.pak", chapter)), '`');
				boxStyle = 1;
				break;
			case 3:
				boxStyle = 2;
				break;
			case 4:
				lines = Resources.split(Resources.toText(Resources.read("/talk.pak", chapter)), '`');
				break;
			case 5:
			case 6:
			case 7:
				lines = Resources.split(Resources.toText(Resources.read("/talk.pak", talkIndex)), '`');
				break;
			case 8:
				{
					lines = Resources.split(Resources.toText(Resources.read("/talk.pak", talkId)), '`');
					this.textBox = new TextBox(0, Engine.screenWidth, Engine.screenHeight, -1, -16776961, -16777216, 0);
					this.textBox.speed = 256;
					this.textBox.setText(lines[lineIndex]);
					int[] keys = new int[4];
					keys[2] = 4100;
					keys[3] = 8448;
					this.textBox.keyCodes = keys;
					return;
				}
			case 9:
				{
					lines = Resources.split(Resources.toText(Resources.read("/talk.pak", 103 + chapter)), '`');
					this.textBox = new TextBox(1, DIALOG_WIDTH - 10, DIALOG_HEIGHT, -1, -16776961, 0, 0);
					this.textBox.speed = 256;
					Resources.open("/main.pak");
					portraitS = Resources.loadImage(40);
					Resources.close();
					showLine();
					eventId = -1;
					eventArg = -1;
					eventTarget = -1;
					return;
				}
			default:
				break;
		}
		lines[lineIndex].trim();
		if (boxStyle == 0) {
			this.textBox = new TextBox(1, DIALOG_WIDTH - 10, DIALOG_HEIGHT, -1, -16776961, 0, 0);
			this.textBox.speed = 256;
		} else {
			if (boxStyle == 1) {
				this.textBox = new TextBox(1, PANEL_HALF_WIDTH, 1, -1, -16776961, -16777216, 5);
				this.textBox.speed = 256;
				this.textBox.setText(lines[lineIndex]);
				return;
			}
			if (boxStyle == 2) {
				this.textBox = new TextBox(1, PANEL_HALF_WIDTH, 1, -1, -16776961, -16777216, 5);
				this.textBox.speed = 256;
				this.textBox.setText("abc");
				return;
			}
		}
		// script header: event id, argument, target; targets from 100 up carry a spawn tile
		eventId = Integer.valueOf(lines[lineIndex++]);
		eventArg = Integer.valueOf(lines[lineIndex++]);
		eventTarget = Integer.valueOf(lines[lineIndex++]);
		if (eventTarget >= 100) {
			spawnTileX = Integer.valueOf(lines[lineIndex++]);
			spawnTileY = Integer.valueOf(lines[lineIndex++]);
		}
		Resources.open("/main.pak");
		for (int i = 0; i < lines[lineIndex].length(); i++) {
			switch (lines[lineIndex].charAt(i)) {
				case 'D':
					portraitD = Resources.loadImage(54);
					break;
				case 'F':
					portraitF = Resources.loadImage(45);
					break;
				case 'H':
					portraitH = Resources.loadImage(41);
					break;
				case 'K':
					portraitK = Resources.loadImage(42);
					break;
				case 'L':
					portraitL = Resources.loadImage(43);
					break;
				case 'S':
					portraitS = Resources.loadImage(40);
					break;
				case 'l':
				case 'r':
					portraitLR = Resources.loadImage(44);
					break;
				default:
					break;
			}
		}
		Resources.close();
		lineIndex += 2;
		Actor player = world.layers[3][0];
		for (int i = 0; i < lines[lineIndex].length(); i++) {
			switch (lines[lineIndex].charAt(i)) {
				case 'K':
					spawnFollower(player, 19);
					break;
				case 'S':
					spawnFollower(player, 17);
					break;
				default:
					continue;
			}
		}
		lineIndex += 2;
		showLine();
	}

	private void spawnFollower(Actor leader, int templateIndex) {
		Actor follower = world.templates[templateIndex].copy();
		if (leader.direction == 6) {
			leader.setDirection(2);
		}
		switch (templateIndex) {
			case 17:
				follower.setPosition(leader.x, leader.y, 0);
				follower.setDirection(2);
				break;
			case 19:
				follower.setPosition(leader.x, leader.y, 0);
				break;
			default:
				break;
		}
		spawnDelay = 10;
		world.add(follower.layer, follower);
		followerState = 1;
		followerMode = 1;
		companionMode = 2;
		companion = follower;
	}

	private void showPortraitLine(Image image) {
		portraitAlign = 0;
		portrait = image;
		portraitMode = 0;
		portraitFrame = 0;
		String text = lines[++lineIndex];
		textBox.setText(text);
	}

	private void showLine() {
		// the first character of a line tells who speaks it
		switch (lines[lineIndex].charAt(0)) {
			case '5':
				{
					portrait = null;
					portraitMode = 2;
					textBox.width = DIALOG_WIDTH - 10;
					String text = lines[++lineIndex];
					textBox.setText(text);
					return;
				}
			case 'B':
				{
					portrait = null;
					textBox.width = DIALOG_WIDTH - 10;
					portraitMode = 2;
					String text = new StringBuffer("\u767e\u59d3 \uff1a ").append(lines[++lineIndex]).toString();
					textBox.setText(text);
					return;
				}
			case 'C':
				{
					portrait = null;
					portraitMode = 2;
					String text = new StringBuffer("\u8f66\u592b \uff1a ").append(lines[++lineIndex]).toString();
					textBox.width = DIALOG_WIDTH - 10;
					textBox.setText(text);
					return;
				}
			case 'D':
				showPortraitLine(portraitD);
				return;
			case 'F':
				showPortraitLine(portraitF);
				return;
			case 'G':
				{
					portrait = null;
					portraitMode = 2;
					String text = new StringBuffer("\u5c0f\u8273 \uff1a").append(lines[++lineIndex]).toString();
					textBox.width = DIALOG_WIDTH - 10;
					textBox.setText(text);
					return;
				}
			case 'H':
				showPortraitLine(portraitH);
				portraitAlign = 1;
				return;
			case 'J':
				{
					portrait = null;
					portraitMode = 2;
					String text = new StringBuffer("\u59dc\u4e09 \uff1a").append(lines[++lineIndex]).toString();
					textBox.width = DIALOG_WIDTH - 10;
					textBox.setText(text);
					return;
				}
			case 'K':
				showPortraitLine(portraitK);
				return;
			case 'L':
				showPortraitLine(portraitL);
				return;
			case 'M':
				{
					portrait = null;
					portraitMode = 2;
					String text = new StringBuffer("\u8001\u5976\u5976 \uff1a ").append(lines[++lineIndex]).toString();
					textBox.width = DIALOG_WIDTH - 10;
					textBox.setText(text);
					return;
				}
			case 'S':
				showPortraitLine(portraitS);
				return;
			case 'Z':
				{
					portrait = null;
					portraitMode = 2;
					String text = new StringBuffer("\u767d\u83b2\u6559\u4f17 \uff1a ").append(lines[++lineIndex]).toString();
					textBox.width = DIALOG_WIDTH - 10;
					textBox.setText(text);
					return;
				}
			case 'l':
				showPortraitLine(portraitLR);
				return;
			default:
				portrait = null;
				portraitMode = 2;
				textBox.setText(lines[lineIndex]);
				textBox.width = DIALOG_WIDTH - 10;
				return;
		}
	}

	private void clearFollowers() {
		companion = null;
		escort = null;
		companionMode = 0;
		eventTimer = 0;
		eventStep = 0;
		escortStep = 0;
	}

	private void loadMap(int targetMap) {
		short[][] mapObjects = world.loadMap(targetMap, Engine.hardMode ? 50 : 0, 100);
		spawnedObjects = null;
		spawnedObjects = new short[0][];
		cachedX = 1073741823;
		cachedY = 1073741823;
		cacheMarker = 127;
		clearFollowers();
		if (transferActor != null) {
			world.add(transferActor.layer, transferActor);
			world.add(transferActor.children[0].layer, transferActor.children[0]);
			resetActor(transferActor, 0, 0);
			transferActor.stats[3] = 0;
			// place the arriving actor at the door leading back to the previous map, else at the spawn tile
			for (int i = mapObjects.length - 1; i >= 0; i--) {
				if (mapObjects[i][0] == 5 && mapObjects[i][4] == doorIdFor((byte) previousMapId)) {
					transferActor.setFixedPosition(mapObjects[i][1] * world.tileWidth + (world.tileWidth >> 1) << 6, mapObjects[i][2] * world.tileHeight + (world.tileHeight >> 1) << 6);
					transferActor = null;
					break;
				}
				if (i == 0) {
					transferActor.setFixedPosition(spawnTileX * world.tileWidth + (world.tileWidth >> 1) << 6, spawnTileY * world.tileHeight + (world.tileHeight >> 1) << 6);
					transferActor.target = null;
					transferActor = null;
				}
			}
			spawnTileX = -1;
			spawnTileY = -1;
		} else {
			Actor hero = world.templates[0].copy();
			hero.place(startTileX * world.tileWidth + (hero.getWidth() >> 1), startTileY * world.tileHeight + (hero.getHeight() >> 1));
			hero.layer = 3;
			world.add(hero.layer, hero);
			setupPlayer(hero);
			hero.target = null;
		}
		world.refresh();
		world.camera.setOffset(Engine.offsetX, Engine.offsetY);
		world.camera.setSize(Engine.screenWidth, Engine.screenHeight);
		viewTilesX = (Engine.screenWidth >> 1) / world.tileWidth + 1;
		viewTilesY = (Engine.screenHeight >> 1) / world.tileHeight + 1;
		world.prepare(mapObjects, (viewTilesX << 1) + 1, (viewTilesY << 1) + 1);
		spawnObjects(world.objectsAround(Engine.screenWidth >> 1, Engine.screenHeight >> 1, viewTilesX, viewTilesY));
		world.camera.centerOn(world.layers[3][0].x, world.layers[3][0].y, 100, 100);
	}

	private void changeMap(int newMapId) {
		transferActor = world.layers[3][0];
		previousMapId = this.mapId;
		this.mapId = newMapId;
		Engine.setState(3);
		if (routeMode == 1) {
			routeStep = 0;
			routeDirection = 1;
		}
	}

	private void checkExits(Actor actor) {
		byte[] hits;
		if ((hits = world.collide(actor, 0, world.layers[7], 0, -1, true, true)).length > 0) {
			for (int i = 0; i < hits.length; i++) {
				Actor exit;
				if ((exit = world.layers[7][hits[i]]).state < 5) {
					return;
				}
				int exitIndex = exit.flags & 0x3f;
				if (exitAllowed(exit) == 0) {
					return;
				}
				if (exit.type == 5 && exit.flags >> 7 == 0) {
					boolean pressed = false;
					// the exit is taken by pressing the key of its direction
					switch (exit.direction) {
						case 0:
							if (Engine.isKeyPressed(4100)) {
								pressed = true;
							}
							break;
						case 2:
							if (Engine.isKeyPressed(32832)) {
								pressed = true;
							}
							break;
						case 4:
							if (Engine.isKeyPressed(8448)) {
								pressed = true;
							}
							break;
						case 6:
							if (Engine.isKeyPressed(16400)) {
								pressed = true;
							}
							break;
						default:
							break;
					}
					if (pressed) {
						removeGuides();
						recordExit(mapId, exitIndex, 1);
						changeMap((int) exit.flags);
					}
				}
			}
			return;
		}
	}

	private void removeGuides() {
		if (guideTileX == -1 && guideTileY == -1) {
			return;
		}
		for (int i = world.layers[7].length - 1; i >= 0; i--) {
			Actor obj;
			if ((obj = world.layers[7][i]).state == 0) {
				world.remove(obj.layer, obj);
				guideTileX = -1;
				guideTileY = -1;
			}
		}
	}

	private void updateObjects() {
		Actor player = world.layers[3][0];
		for (int i = world.layers[7].length - 1; i >= 0; i--) {
			Actor obj;
			switch ((obj = world.layers[7][i]).type) {
				case 1:
					break;
				case 5:
					switch (obj.state) {
						case 0:
							{
								if (obj.flags != 0) {
									continue;
								}
								int guideX = guideTileX * world.tileWidth + (world.tileWidth >> 1);
								int guideY = guideTileY * world.tileHeight + (world.tileHeight >> 1);
								if (guideTileX != -1) {
									int dx = guideTileX * world.tileWidth + (world.tileWidth >> 1) - player.x;
									int dy = guideTileY * world.tileHeight + (world.tileHeight >> 1) - player.y;
									int cameraRight = world.camera.x + world.camera.width;
									short cameraLeft = world.camera.x;
									int rowY = (mapRowRanges[mapId][0] + mapRowRanges[mapId][1] >> 1) * world.tileWidth;
									// keep the guide arrow on screen, pointing towards the target tile
									if (dx > 0) {
										if (guideTileX * world.tileWidth - cameraRight > 0) {
											obj.place(cameraRight - obj.getWidth(), rowY);
											if (obj.heading != 2) {
												obj.setAnimation(obj.state, 2);
											}
										} else {
											obj.place(guideTileX * world.tileWidth + (world.tileWidth >> 1), rowY);
											if (dy > 0) {
												if (obj.heading != 3) {
													obj.setAnimation(obj.state, 3);
												}
											} else if (obj.heading != 1) {
												obj.setAnimation(obj.state, 1);
											}
										}
									} else {
										if (guideTileX * world.tileWidth - cameraLeft < 0) {
											obj.place(cameraLeft + obj.getWidth(), rowY);
											if (obj.heading != 0) {
												obj.setAnimation(obj.state, 0);
											}
										} else {
											obj.place(guideTileX * world.tileWidth + (world.tileWidth >> 1), rowY);
											if (dy > 0) {
												if (obj.heading != 3) {
													obj.setAnimation(obj.state, 3);
												}
											} else if (obj.heading != 1) {
												obj.setAnimation(obj.state, 1);
											}
										}
									}
									if (Math.abs(guideX - player.x) < world.tileWidth && obj.heading % 2 == 0
											|| Math.abs(guideY - player.y) < world.tileHeight && obj.heading % 2 == 1) {
										obj.visible = false;
									} else {
										if (world.layers[5].length > 0) {
											obj.visible = false;
											continue;
										}
										if (!obj.visible && Engine.state == 0 && Engine.pendingState == -1) {
											obj.visible = true;
										}
									}
									byte heading = obj.heading;
									if (obj.counter % 10 < 5) {
										obj.offset(heading % 2 == 0 ? 128 : 0, heading % 2 == 1 ? 128 : 0);
									} else {
										obj.offset(heading % 2 == 0 ? -128 : 0, heading % 2 == 1 ? -128 : 0);
									}
									if (obj.counter == 100) {
										obj.counter = 0;
									}
									obj.counter++;
								}
								continue;
							}
						default:
							obj.update();
							continue;
					}
				default:
					obj.update();
					break;
			}
		}
	}

	private void spawnObjects(short[][] objects) {
		for (int i = objects.length - 1; i >= 0; i--) {
			spawnObject(objects[i]);
		}
	}
}
