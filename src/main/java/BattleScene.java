import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleScene implements Config, KeyHandler, Layout {

    private byte cameraMode = (byte)0;
    public GameCanvas2 world;
    public MessageBox messageBox;
    public MessageBox[] itemRowBoxes;
    public MessageBox infoBox;
    private int mapId = 1;
    /**
     * Indices 0-5 name items, 6 prefixes a money amount and 8 is the goal notice.
     */
    public static String[] noticeLabels;
    public static String[] noticeTexts;
    /**
     * Runs parallel to noticeTexts: frames left for each notice, 62 when added.
     */
    public byte[] noticeTimers;
    /**
     * Sizes are in pixels scaled by scale / 64; at scale 64, unitSize is 50.
     */
    public static final int unitSize = (50 * scale) >> 6;
    /**
     * Walk speeds are 1/64-pixel values scaled the same way.
     */
    public static final int WALK_SPEED_X = (MathUtil.toFixed(6, 0) * scale) >> 6;
    public static final int WALK_SPEED_Y = (MathUtil.toFixed(4, 500) * scale) >> 6;
    /**
     * For a 240 × 320 view: topBarHeight 32, panelWidth 216, menuPanelHeight 264, columnInset 18
     * and PANEL_HEIGHT_TENTH 26.
     */
    public static final int topBarHeight = GameCanvas.viewHeight / 10;
    public static final int panelWidth = (GameCanvas.viewWidth * 9) / 10;
    public static final int menuPanelHeight = (GameCanvas.viewHeight - topBarHeight) * 11 / 12;
    public static final int columnInset = (panelWidth / 12);
    public static final int PANEL_HEIGHT_TENTH = (menuPanelHeight / 10);
    public static final int centerX = GameCanvas.offsetX + (GameCanvas.viewWidth >> 1);
    /**
     * centerY is the middle of the area below the top bar.
     */
    public static final int centerY = GameCanvas.offsetY + ((GameCanvas.viewHeight - topBarHeight) >> 1);
    public static final int NUMBER_BOX_HEIGHT = PANEL_HEIGHT_TENTH;
    public static final int NUMBER_BOX_WIDTH = 3 * NUMBER_BOX_HEIGHT;
    public static final int LEFT_COLUMN_INSET = columnInset;
    public static final int RIGHT_COLUMN_INSET = columnInset;
    public static final int CENTER_X = centerX;
    public static final int BOTTOM_Y = centerY + menuPanelHeight / 8;
    public static final int HALF_PANEL_WIDTH = (panelWidth >> 1);
    public static final int POPUP_CENTER_X = centerX;
    public static final int POPUP_CENTER_Y = centerY;
    public static final int screenWidth = GameCanvas.viewWidth;
    /**
     * lineHeight times a factor in 1/64 units.
     */
    public static final int DIALOG_HEIGHT = (DrawUtil.lineHeight * MathUtil.toFixed(2, 500)) >> 6;
    public static final int START_X = GameCanvas.offsetX;
    public static final int dialogTop = (GameCanvas.offsetY + GameCanvas.viewHeight) - DIALOG_HEIGHT;
    public static final int quarterWidth = GameCanvas.viewWidth / 4;
    public static final int topEdge = GameCanvas.offsetY + (GameCanvas.viewHeight / 10);
    public int currentRow = 0;
    public String[] textLines = null;
    public int afterTalkScreen = -1;
    public int afterTalkAction = -1;
    public int afterTalkMap = -1;
    public int spawnTileX;
    public int spawnTileY;
    private byte talkType = (byte)0;
    public Image portraitH;
    public Image portraitS;
    public Image portraitK;
    public Image portraitL;
    public Image portraitLR;
    public Image portraitF;
    public Image portraitD;
    private byte followerTimer = (byte)0;
    public byte talkPhase;
    public byte nextTalkPhase = -1;
    public byte portraitSide = 1;
    public Image portrait;
    public byte portraitReveal = 0;
    public byte followerPhase;
    public Sprite transferActor;
    public int previousMapId;
    public int viewTilesX;
    public int viewTilesY;
    public short[][] spawnGroups;
    private static int enemyCap = 0;
    private static int arenaCenterX = 0;
    private static int arenaHalfWidth = 0;
    private static int arenaTargetHalfWidth = 0;
    public boolean spawnOnRight = false;
    public ImageBank itemIcons;
    public ImageBank hudImages;
    private byte introState = (byte)0;
    public boolean rewardPending = false;
    public Sprite pendingTrigger;
    private byte lastTriggerFlags = (byte)0;
    public int npcTalkId;
    public boolean blocked = false;
    public int shake = 0;
    /**
     * The camera leads the player by a sixth of the view width in the direction it faces.
     */
    private static int cameraLead = GameCanvas.viewWidth / 6;
    private static byte focusFacing;
    private int inputX;
    private int inputY;
    public static int maxAttackers = 2;
    public static int attackerCount = 0;
    public static byte activeThrows = 0;
    private byte attackDelay;
    private static int animFrame = 0;
    private static int animLength = 10;
    private static int animStep = 1;
    public int animMode;
    public short hudOffset;
    public ImageBank panelParts;
    private Sprite enemy;
    private Sprite focusSprite;
    private int backgroundColor;
    private int knockdownMeter;
    private int timer;
    private int thrownCount;
    private ImageBank digitFont;
    private byte shopPage;
    private byte nextShopPage;
    private byte buyCount;
    private byte shopRow;
    private byte talkEntry;
    private byte hitsEnabled;
    private int specialPauseTimer;
    private byte walkCountdown;
    public byte enemyHitPause;
    public byte pressedButton;
    private byte guideTileX;
    private byte guideTileY;
    private short[] itemCounts;
    private short savedTileX;
    private short savedTileY;
    private byte missionId;
    private byte missionType;
    private byte missionDone;
    private byte hideGoalNotice;
    private byte targetKind;
    private byte goalCount;
    private byte goalProgress;
    private byte goalMap;
    private byte bossGuardChance;
    private byte shopLevel;
    private byte potionLevel;
    private byte boostLevel;
    private byte hintFlags;
    public byte[][] switchStates;
    /**
     * actionTable is indexed [kind][action][row]. The kind is the spriteId, except that kinds 1,
     * 3, 8, 11 and 12 share kind 2 in setAction, applyRoute and runActionScript. applyAttackHits
     * maps kinds 1, 3, 11 and 12 to 2, and kind 8 returns before reaching the table there. Row 0
     * is read by setAction, row 1 by applyRoute, row 2 by runActionScript and row 3 by
     * applyAttackHits. A missing row is null, and its reader just returns. Kinds built as new
     * int[0][][] have no actions at all, so any lookup into them throws.
     */
    public static final int[][][][] actionTable;
    /**
     * missionTable[id][0] is the mission header. [0] is the sequence the trigger sprite shows, [1]
     * is the entry in /OhterTalk.pak used by talkType 1, [2] is missionType and [3] is the
     * starting missionDone. Then come the fields for that type, a switch count, that many (map,
     * switch id, state) triples, and an optional guide tile X and Y. The optional row [1] holds
     * the flags read by applyMissionFlags. For example, mission 1 {1, -1, 8, 0, 41, 1, 1, 0, 1} is
     * type 8 with goalCount 41 and one triple (1, 0, 1).
     */
    public static final int[][][] missionTable;
    /**
     * Indexed by a trigger's flags & 0x3f. Each row lists the mission ids that trigger can start,
     * and nextMissionFor picks the smallest one after the current mission.
     */
    public static final int[][] missionsByTrigger;
    /**
     * switchIds[map] lists the switch ids of that map. The position of an id in its row is its
     * slot in switchStates and in the saved game, so reordering or inserting ids shifts the saved
     * switch bytes. There are 43 ids in all, stored in save slots 13 to 55.
     */
    public static final byte[][] switchIds;
    /**
     * For each map, the first and last walkable lane rows in tiles, inclusive; map 0 {6, 12} spans
     * 7 rows.
     */
    public static final int[][] laneBounds;
    /**
     * actionChains[spriteId][chain] lists the actions an enemy plays in turn. dataBytes[8] picks
     * the chain and dataBytes[9] is the step. A -1 means the next two values are the action and
     * the new AI state (dataBytes[5]). Kinds without an entry are null and must not use route flag
     * 256.
     */
    public static final int[][][] actionChains;
    /**
     * Nine slots around the hero. 0 is the hero's own spot, odd indices are the corners, 2 and 6
     * are above and below (height slotHeightTall), and 4 and 8 are right and left (width
     * slotWidthWide). Index 0 also uses the wide width, because 0 % 4 == 0.
     */
    public static final int[][] slotOffsets;
    /**
     * hpTable[dataBytes[18]][tier], where tier is 0 before mission 20, 1 before mission 51 and 2
     * after. Row 2 also gives the potion heal by potionLevel: 30, 50 or 100.
     */
    public static final int[][] hpTable;
    /**
     * costTable[upgrade][level - 1] gives the counts of items 3, 4 and 5 an upgrade costs. Upgrade
     * 0 is the potion and 1 is the boost.
     */
    public static final int[][][] costTable;
    /**
     * These values change at run time. Each throw takes the first non-zero entry and zeroes it,
     * and after the last one the array is refilled with (k × (5 + r) + 3) << 6, where r comes from
     * randomInt(-3, 3). With r = 0 this gives 192 and 512, the starting values.
     */
    public static final int[] throwSpeeds;

    // Static data tables used by the battle scripts and animations.
    static {
        int[][][][] group156 = new int[11][][][];
        int[][][] group157 = new int[26][][];
        int[][] rows158 = new int[4][];
        int[] cells159 = new int[5];
        cells159[0] = 108;
        rows158[0] = cells159;
        rows158[1] = new int[]{8};
        int[] cells160 = new int[2];
        cells160[0] = 768;
        rows158[2] = cells160;
        group157[0] = rows158;
        int[][] rows161 = new int[4][];
        rows161[0] = new int[]{83, WALK_SPEED_X, WALK_SPEED_Y, 1};
        rows161[1] = new int[]{8};
        int[] cells162 = new int[2];
        cells162[0] = 768;
        rows161[2] = cells162;
        group157[1] = rows161;
        int[][] rows163 = new int[4][];
        int[] cells164 = new int[4];
        cells164[0] = 84;
        cells164[3] = 2;
        rows163[0] = cells164;
        int[] cells165 = new int[2];
        cells165[0] = 10;
        rows163[1] = cells165;
        int[] cells166 = new int[2];
        cells166[0] = 768;
        rows163[2] = cells166;
        int[] cells167 = new int[6];
        cells167[0] = 524455;
        cells167[1] = 2;
        cells167[2] = 5;
        cells167[5] = 5;
        rows163[3] = cells167;
        group157[2] = rows163;
        int[][] rows168 = new int[4][];
        rows168[0] = new int[]{64, 3};
        int[] cells169 = new int[2];
        cells169[0] = 10;
        rows168[1] = cells169;
        rows168[2] = new int[0];
        int[] cells170 = new int[5];
        cells170[0] = 524323;
        cells170[1] = 3;
        cells170[2] = 10;
        cells170[4] = 5;
        rows168[3] = cells170;
        group157[3] = rows168;
        int[][] rows171 = new int[4][];
        rows171[0] = new int[]{64, 4};
        int[] cells172 = new int[2];
        cells172[0] = 10;
        rows171[1] = cells172;
        rows171[2] = new int[0];
        int[] cells173 = new int[6];
        cells173[0] = 524327;
        cells173[1] = 6;
        cells173[2] = 15;
        cells173[3] = Layout.scaled640;
        cells173[5] = 5;
        rows171[3] = cells173;
        group157[4] = rows171;
        int[][] rows174 = new int[4][];
        rows174[0] = new int[]{64, 5};
        int[] cells175 = new int[2];
        cells175[0] = 10;
        rows174[1] = cells175;
        int[] cells176 = new int[13];
        cells176[0] = 50333196;
        cells176[2] = Layout.scaled1280Alt;
        cells176[5] = 1;
        cells176[6] = Layout.scaled768Tall;
        cells176[9] = 2;
        cells176[10] = Layout.scaled384;
        rows174[2] = cells176;
        int[] cells177 = new int[7];
        cells177[0] = 524343;
        cells177[1] = 2;
        cells177[2] = 15;
        cells177[3] = Layout.scaled448;
        cells177[4] = Layout.scaled1152;
        cells177[6] = 5;
        rows174[3] = cells177;
        group157[5] = rows174;
        int[][] rows178 = new int[4][];
        rows178[0] = new int[]{64, 6};
        rows178[1] = new int[]{8};
        int[] cells179 = new int[11];
        cells179[0] = 768;
        cells179[2] = 16779011;
        cells179[3] = 5;
        cells179[4] = 32;
        cells179[6] = 83887620;
        cells179[7] = 1;
        cells179[8] = Layout.scaled8;
        cells179[10] = Layout.scaled1280Alt;
        rows178[2] = cells179;
        int[] cells180 = new int[7];
        cells180[0] = 524343;
        cells180[1] = 3;
        cells180[2] = 15;
        cells180[3] = Layout.scaled768Tall;
        cells180[4] = Layout.scaled960;
        cells180[6] = 5;
        rows178[3] = cells180;
        group157[6] = rows178;
        int[][] rows181 = new int[4][];
        int[] cells182 = new int[3];
        cells182[0] = 72;
        cells182[2] = 7;
        rows181[0] = cells182;
        rows181[1] = new int[]{10, 8};
        int[] cells183 = new int[16];
        cells183[0] = 768;
        cells183[2] = 83886340;
        cells183[3] = 32;
        cells183[7] = 50333192;
        cells183[9] = Layout.scaled768Tall;
        cells183[12] = 2;
        cells183[13] = Layout.scaled384;
        rows181[2] = cells183;
        int[] cells184 = new int[8];
        cells184[0] = 526647;
        cells184[1] = 3;
        cells184[2] = 30;
        cells184[3] = Layout.scaled768Alt;
        cells184[4] = Layout.scaled1280;
        cells184[6] = 6;
        cells184[7] = 5;
        rows181[3] = cells184;
        group157[7] = rows181;
        int[][] rows185 = new int[4][];
        rows185[0] = new int[]{64, 8};
        int[] cells186 = new int[2];
        cells186[0] = 10;
        rows185[1] = cells186;
        rows185[2] = new int[0];
        group157[8] = rows185;
        int[][] rows187 = new int[4][];
        rows187[0] = new int[]{64, 9};
        rows187[1] = new int[]{10, 10};
        rows187[2] = new int[0];
        int[] cells188 = new int[5];
        cells188[0] = 39;
        cells188[1] = 4;
        cells188[2] = 5;
        cells188[3] = Layout.scaled960;
        rows187[3] = cells188;
        group157[9] = rows187;
        int[][] rows189 = new int[4][];
        rows189[0] = new int[]{64, 11};
        int[] cells190 = new int[2];
        cells190[0] = 10;
        rows189[1] = cells190;
        rows189[2] = new int[0];
        int[] cells191 = new int[9];
        cells191[0] = 525623;
        cells191[1] = 4;
        cells191[2] = 180;
        cells191[3] = Layout.scaled960;
        cells191[4] = Layout.scaled960;
        cells191[6] = 6;
        cells191[7] = 135680;
        cells191[8] = 30;
        rows189[3] = cells191;
        group157[10] = rows189;
        int[][] rows192 = new int[4][];
        rows192[0] = new int[]{64, 13};
        rows192[1] = new int[]{10, 12};
        rows192[2] = new int[0];
        int[] cells193 = new int[5];
        cells193[0] = 291;
        cells193[1] = 4;
        cells193[2] = 5;
        cells193[4] = 18;
        rows192[3] = cells193;
        group157[11] = rows192;
        int[][] rows194 = new int[4][];
        rows194[0] = new int[]{64, 21};
        int[] cells195 = new int[2];
        cells195[0] = 10;
        rows194[1] = cells195;
        rows194[2] = new int[0];
        int[] cells196 = new int[16];
        cells196[0] = 533607;
        cells196[2] = 180;
        cells196[3] = Layout.scaled1920;
        cells196[5] = 4;
        cells196[6] = 1;
        cells196[7] = 23;
        cells196[8] = 2;
        cells196[9] = 3;
        cells196[10] = 3;
        cells196[11] = 3;
        cells196[12] = 11;
        cells196[13] = 3;
        cells196[14] = 204800;
        cells196[15] = 30;
        rows194[3] = cells196;
        group157[12] = rows194;
        int[][] rows197 = new int[4][];
        rows197[0] = new int[]{64, 14};
        rows197[1] = new int[]{10, 14};
        rows197[2] = new int[0];
        int[] cells198 = new int[13];
        cells198[0] = 8227;
        cells198[1] = 4;
        cells198[2] = 5;
        cells198[4] = 4;
        cells198[5] = 1;
        cells198[6] = 21;
        cells198[7] = 2;
        cells198[8] = 3;
        cells198[9] = 3;
        cells198[10] = 3;
        cells198[11] = 11;
        cells198[12] = 3;
        rows197[3] = cells198;
        group157[13] = rows197;
        int[][] rows199 = new int[4][];
        rows199[0] = new int[]{64, 27};
        int[] cells200 = new int[2];
        cells200[0] = 10;
        rows199[1] = cells200;
        rows199[2] = new int[0];
        int[] cells201 = new int[15];
        cells201[0] = 533539;
        cells201[1] = 6;
        cells201[2] = 180;
        cells201[4] = 4;
        cells201[5] = 1;
        cells201[6] = 22;
        cells201[7] = 2;
        cells201[8] = 3;
        cells201[9] = 3;
        cells201[10] = 3;
        cells201[11] = 11;
        cells201[12] = 3;
        cells201[13] = 133120;
        cells201[14] = 30;
        rows199[3] = cells201;
        group157[14] = rows199;
        int[][] rows202 = new int[4][];
        int[] cells203 = new int[3];
        cells203[0] = 72;
        cells203[2] = 15;
        rows202[0] = cells203;
        rows202[1] = new int[]{8};
        int[] cells204 = new int[7];
        cells204[0] = 768;
        cells204[2] = 16779268;
        cells204[3] = 100;
        cells204[4] = 100;
        rows202[2] = cells204;
        group157[15] = rows202;
        int[][] rows205 = new int[4][];
        rows205[0] = new int[]{64, 16};
        rows205[1] = new int[]{8};
        int[] cells206 = new int[2];
        cells206[0] = 768;
        rows205[2] = cells206;
        group157[16] = rows205;
        group157[17] = new int[0][];
        int[][] rows207 = new int[4][];
        rows207[0] = new int[]{96, Layout.scaled1152, 22};
        rows207[1] = new int[]{10, 19};
        rows207[2] = new int[]{768, 128, Config.SCRIPT_GRAVITY / 2};
        group157[18] = rows207;
        int[][] rows208 = new int[4][];
        int[] cells209 = new int[5];
        cells209[0] = 108;
        cells209[1] = Layout.scaled1600;
        cells209[4] = 23;
        rows208[0] = cells209;
        rows208[1] = new int[]{10, 21};
        rows208[2] = new int[]{768, 4};
        int[] cells210 = new int[6];
        cells210[0] = 295;
        cells210[1] = 2;
        cells210[2] = 30;
        cells210[3] = Layout.scaled1600;
        cells210[5] = 13;
        rows208[3] = cells210;
        group157[19] = rows208;
        int[][] rows211 = new int[4][];
        rows211[0] = new int[]{68, Layout.scaled640, 24};
        rows211[1] = new int[]{8};
        int[] cells212 = new int[5];
        cells212[0] = 768;
        cells212[2] = 16777476;
        cells212[3] = 32;
        cells212[4] = 8;
        rows211[2] = cells212;
        group157[20] = rows211;
        int[][] rows213 = new int[4][];
        rows213[0] = new int[]{68, Layout.scaled1280Alt, 26};
        rows213[1] = new int[]{10, 20};
        int[] cells214 = new int[2];
        cells214[0] = 768;
        rows213[2] = cells214;
        int[] cells215 = new int[7];
        cells215[0] = 375;
        cells215[1] = 2;
        cells215[2] = 80;
        cells215[3] = Layout.scaled1600;
        cells215[4] = Layout.scaled1152;
        cells215[6] = 14;
        rows213[3] = cells215;
        group157[21] = rows213;
        int[][] rows216 = new int[4][];
        rows216[0] = new int[]{64, 13};
        int[] cells217 = new int[2];
        cells217[0] = 10;
        rows216[1] = cells217;
        rows216[2] = new int[0];
        int[] cells218 = new int[6];
        cells218[0] = 524579;
        cells218[1] = 4;
        cells218[2] = 5;
        cells218[4] = 7;
        cells218[5] = 30;
        rows216[3] = cells218;
        group157[22] = rows216;
        int[][] rows219 = new int[4][];
        rows219[0] = new int[]{72, -Layout.scaled448, 28};
        int[] cells220 = new int[2];
        cells220[0] = 10;
        rows219[1] = cells220;
        int[] cells221 = new int[2];
        cells221[0] = 768;
        rows219[2] = cells221;
        group157[23] = rows219;
        int[][] rows222 = new int[4][];
        rows222[0] = new int[]{4192, Layout.scaled768Tall, Layout.scaled1280Alt, 17};
        rows222[1] = new int[]{8};
        int[] cells223 = new int[5];
        cells223[0] = 768;
        cells223[2] = 16777474;
        cells223[3] = 32;
        cells223[4] = 16;
        rows222[2] = cells223;
        group157[24] = rows222;
        int[][] rows224 = new int[4][];
        rows224[0] = new int[]{64, 29};
        int[] cells225 = new int[2];
        cells225[0] = 10;
        rows224[1] = cells225;
        int[] cells226 = new int[2];
        cells226[0] = 768;
        rows224[2] = cells226;
        group157[25] = rows224;
        group156[0] = group157;
        group156[1] = new int[0][][];
        int[][][] group227 = new int[40][][];
        int[][] rows228 = new int[4][];
        int[] cells229 = new int[4];
        cells229[0] = 84;
        rows228[0] = cells229;
        rows228[1] = new int[]{8};
        rows228[2] = new int[0];
        group227[0] = rows228;
        int[][] rows230 = new int[4][];
        rows230[0] = new int[]{64, 1};
        rows230[1] = new int[]{8};
        rows230[2] = new int[]{768, 1};
        group227[1] = rows230;
        int[][] rows231 = new int[4][];
        rows231[0] = new int[]{64, 2};
        rows231[1] = new int[]{266};
        rows231[2] = new int[0];
        int[] cells232 = new int[10];
        cells232[0] = 1048871;
        cells232[1] = 5;
        cells232[2] = 5;
        cells232[3] = Layout.scaled256;
        cells232[4] = 2;
        cells232[5] = 2;
        cells232[6] = 3;
        cells232[7] = 1;
        cells232[9] = 15;
        rows231[3] = cells232;
        group227[2] = rows231;
        int[][] rows233 = new int[4][];
        int[] cells234 = new int[3];
        cells234[0] = 72;
        cells234[2] = 3;
        rows233[0] = cells234;
        rows233[1] = new int[]{8};
        int[] cells235 = new int[7];
        cells235[0] = 768;
        cells235[1] = 256;
        cells235[2] = 16779268;
        rows233[2] = cells235;
        group227[3] = rows233;
        int[][] rows236 = new int[4][];
        rows236[0] = new int[]{64, 7};
        rows236[1] = new int[]{8};
        int[] cells237 = new int[2];
        cells237[0] = 768;
        rows236[2] = cells237;
        rows236[3] = new int[]{4407, 1, 5, 6, 180, Layout.scaled960, Layout.scaled960, 3, 6};
        group227[4] = rows236;
        int[][] rows238 = new int[4][];
        int[] cells239 = new int[5];
        cells239[0] = 4200;
        cells239[1] = Layout.scaled768;
        cells239[4] = 3;
        rows238[0] = cells239;
        int[] cells240 = new int[2];
        cells240[0] = 10;
        rows238[1] = cells240;
        int[] cells241 = new int[2];
        cells241[0] = 768;
        rows238[2] = cells241;
        group227[5] = rows238;
        int[][] rows242 = new int[4][];
        rows242[0] = new int[]{64, 3};
        rows242[1] = new int[]{10, 7};
        int[] cells243 = new int[2];
        cells243[0] = 768;
        rows242[2] = cells243;
        group227[6] = rows242;
        int[][] rows244 = new int[4][];
        rows244[0] = new int[]{64, 4};
        rows244[1] = new int[]{104, 1, 1};
        int[] cells245 = new int[5];
        cells245[0] = 768;
        cells245[2] = 16778498;
        cells245[4] = 8;
        rows244[2] = cells245;
        group227[7] = rows244;
        int[][] rows246 = new int[4][];
        rows246[0] = new int[]{64, 5};
        rows246[1] = new int[]{8};
        int[] cells247 = new int[5];
        cells247[0] = 768;
        cells247[2] = 67109122;
        cells247[3] = 32;
        cells247[4] = 9;
        rows246[2] = cells247;
        group227[8] = rows246;
        int[][] rows248 = new int[4][];
        rows248[0] = new int[]{4192, Layout.scaled768Alt * 2 / 3, Layout.scaled1280 * 2 / 3, 6};
        rows248[1] = new int[]{8};
        int[] cells249 = new int[5];
        cells249[0] = 768;
        cells249[2] = 16777474;
        cells249[3] = 32;
        cells249[4] = 10;
        rows248[2] = cells249;
        group227[9] = rows248;
        int[][] rows250 = new int[4][];
        rows250[0] = new int[]{64, 6};
        rows250[1] = new int[]{8};
        int[] cells251 = new int[2];
        cells251[0] = 768;
        rows250[2] = cells251;
        group227[10] = rows250;
        int[][] rows252 = new int[4][];
        rows252[0] = new int[]{64, 6};
        rows252[1] = new int[]{8};
        rows252[2] = new int[0];
        group227[11] = rows252;
        group227[12] = new int[0][];
        int[][] rows253 = new int[4][];
        int[] cells254 = new int[3];
        cells254[0] = 72;
        cells254[2] = 3;
        rows253[0] = cells254;
        int[] cells255 = new int[3];
        cells255[0] = 138;
        cells255[2] = 1;
        rows253[1] = cells255;
        rows253[2] = new int[]{768, 256};
        group227[13] = rows253;
        int[][] rows256 = new int[4][];
        rows256[0] = new int[]{64, 4};
        rows256[1] = new int[]{10, 15};
        rows256[2] = new int[]{768, 6, Layout.scaled256, Layout.scaled192};
        group227[14] = rows256;
        int[][] rows257 = new int[4][];
        rows257[0] = new int[]{64, 5};
        rows257[1] = new int[]{8};
        int[] cells258 = new int[7];
        cells258[0] = 768;
        cells258[2] = 16779268;
        cells258[6] = 10;
        rows257[2] = cells258;
        group227[15] = rows257;
        int[][] rows259 = new int[4][];
        rows259[0] = new int[]{64, 2};
        rows259[1] = new int[]{266};
        rows259[2] = new int[0];
        int[] cells260 = new int[6];
        cells260[0] = 295;
        cells260[1] = 4;
        cells260[2] = 5;
        cells260[3] = Layout.scaled256;
        cells260[5] = 15;
        rows259[3] = cells260;
        group227[16] = rows259;
        int[][] rows261 = new int[4][];
        int[] cells262 = new int[4];
        cells262[0] = 76;
        cells262[1] = Layout.scaled640;
        cells262[3] = 8;
        rows261[0] = cells262;
        rows261[1] = new int[]{8};
        rows261[2] = new int[]{768, 1};
        group227[17] = rows261;
        int[][] rows263 = new int[4][];
        rows263[0] = new int[]{64, 2};
        rows263[2] = new int[0];
        group227[18] = rows263;
        int[][] rows264 = new int[4][];
        rows264[0] = new int[]{64, 3};
        int[] cells265 = new int[2];
        cells265[0] = 72;
        rows264[1] = cells265;
        group227[19] = rows264;
        int[][] rows266 = new int[4][];
        rows266[0] = new int[]{64, 9};
        int[] cells267 = new int[3];
        cells267[0] = 138;
        rows266[1] = cells267;
        int[] cells268 = new int[2];
        cells268[0] = 768;
        rows266[2] = cells268;
        int[] cells269 = new int[6];
        cells269[0] = 65831;
        cells269[1] = 4;
        cells269[2] = 10;
        cells269[3] = Layout.scaled960;
        cells269[5] = 15;
        rows266[3] = cells269;
        group227[20] = rows266;
        int[][] rows270 = new int[4][];
        rows270[0] = new int[]{64, 10};
        rows270[1] = new int[]{8};
        int[] cells271 = new int[9];
        cells271[0] = 4407;
        cells271[1] = 1;
        cells271[2] = 5;
        cells271[3] = 6;
        cells271[4] = 180;
        cells271[5] = Layout.scaled1280Alt;
        cells271[6] = Layout.scaled1280Alt;
        cells271[8] = 6;
        rows270[3] = cells271;
        group227[21] = rows270;
        int[][] rows272 = new int[4][];
        rows272[0] = new int[]{64, 11};
        int[] cells273 = new int[3];
        cells273[0] = 138;
        cells273[2] = 1;
        rows272[1] = cells273;
        rows272[2] = new int[0];
        group227[22] = rows272;
        int[][] rows274 = new int[4][];
        rows274[0] = new int[]{64, 12};
        rows274[1] = new int[]{10, 10};
        rows274[2] = new int[]{768, 6, Layout.scaled256, Layout.scaled192};
        int[] cells275 = new int[9];
        cells275[0] = 20791;
        cells275[1] = 1;
        cells275[2] = 5;
        cells275[4] = 50;
        cells275[5] = Layout.scaled448;
        cells275[6] = Layout.scaled640;
        cells275[8] = 6;
        rows274[3] = cells275;
        group227[23] = rows274;
        int[][] rows276 = new int[4][];
        rows276[0] = new int[]{64, 13};
        rows276[1] = new int[]{266};
        int[] cells277 = new int[6];
        cells277[0] = 295;
        cells277[1] = 1;
        cells277[2] = 10;
        cells277[3] = Layout.scaled256;
        cells277[5] = 15;
        rows276[3] = cells277;
        group227[24] = rows276;
        int[][] rows278 = new int[4][];
        rows278[0] = new int[]{64, 14};
        rows278[1] = new int[]{266};
        int[] cells279 = new int[6];
        cells279[0] = 295;
        cells279[1] = 3;
        cells279[2] = 10;
        cells279[3] = Layout.scaled1280Alt;
        cells279[5] = 15;
        rows278[3] = cells279;
        group227[25] = rows278;
        int[][] rows280 = new int[4][];
        rows280[0] = new int[]{64, 7};
        rows280[1] = new int[]{266};
        int[] cells281 = new int[6];
        cells281[0] = 295;
        cells281[1] = 1;
        cells281[2] = 5;
        cells281[3] = Layout.scaled256;
        cells281[5] = 15;
        rows280[3] = cells281;
        group227[26] = rows280;
        int[][] rows282 = new int[4][];
        rows282[0] = new int[]{64, 3};
        rows282[1] = new int[]{10, 2};
        group227[27] = rows282;
        int[][] rows283 = new int[4][];
        rows283[0] = new int[]{64, 4};
        rows283[1] = new int[]{8};
        rows283[2] = new int[]{768, 1};
        group227[28] = rows283;
        int[][] rows284 = new int[4][];
        rows284[0] = new int[]{64, 8};
        rows284[1] = new int[]{266};
        int[] cells285 = new int[2];
        cells285[0] = 768;
        rows284[2] = cells285;
        group227[29] = rows284;
        int[][] rows286 = new int[4][];
        rows286[0] = new int[]{100, Layout.scaled256, Layout.scaled960, 9};
        rows286[1] = new int[]{266};
        int[] cells287 = new int[2];
        cells287[0] = 768;
        rows286[2] = cells287;
        int[] cells288 = new int[6];
        cells288[0] = 295;
        cells288[1] = 4;
        cells288[2] = 20;
        cells288[3] = Layout.scaled448;
        cells288[5] = 15;
        rows286[3] = cells288;
        group227[30] = rows286;
        int[][] rows289 = new int[4][];
        rows289[0] = new int[]{64, 10};
        int[] cells290 = new int[3];
        cells290[0] = 138;
        rows289[1] = cells290;
        int[] cells291 = new int[2];
        cells291[0] = 768;
        rows289[2] = cells291;
        group227[31] = rows289;
        int[][] rows292 = new int[4][];
        rows292[0] = new int[]{64, 11};
        rows292[1] = new int[]{8};
        int[] cells293 = new int[2];
        cells293[0] = 768;
        rows292[2] = cells293;
        int[] cells294 = new int[7];
        cells294[0] = 311;
        cells294[1] = 6;
        cells294[2] = 25;
        cells294[3] = Layout.scaled1280Alt;
        cells294[4] = Layout.scaled960;
        cells294[6] = 24;
        rows292[3] = cells294;
        group227[32] = rows292;
        int[][] rows295 = new int[4][];
        rows295[0] = new int[]{64, 12};
        rows295[1] = new int[]{266};
        int[] cells296 = new int[2];
        cells296[0] = 768;
        rows295[2] = cells296;
        int[] cells297 = new int[6];
        cells297[0] = 295;
        cells297[1] = 5;
        cells297[2] = 25;
        cells297[3] = Layout.scaled1600;
        cells297[5] = 15;
        rows295[3] = cells297;
        group227[33] = rows295;
        int[][] rows298 = new int[4][];
        rows298[0] = new int[]{64, 13};
        rows298[1] = new int[]{266};
        int[] cells299 = new int[2];
        cells299[0] = 768;
        rows298[2] = cells299;
        int[] cells300 = new int[6];
        cells300[0] = 295;
        cells300[1] = 3;
        cells300[2] = 15;
        cells300[3] = Layout.scaled448;
        cells300[5] = 15;
        rows298[3] = cells300;
        group227[34] = rows298;
        int[][] rows301 = new int[4][];
        int[] cells302 = new int[5];
        cells302[0] = 108;
        cells302[1] = Layout.scaled448;
        cells302[3] = Layout.scaled768Tall;
        cells302[4] = 14;
        rows301[0] = cells302;
        rows301[2] = new int[]{768, 128, Config.SCRIPT_GRAVITY / 5, 16779521, 36};
        group227[35] = rows301;
        int[][] rows303 = new int[4][];
        rows303[0] = new int[]{64, 15};
        int[] cells304 = new int[3];
        cells304[0] = 138;
        rows303[1] = cells304;
        rows303[2] = new int[]{768, 128, 7 * Config.SCRIPT_GRAVITY};
        int[] cells305 = new int[7];
        cells305[0] = 311;
        cells305[1] = 3;
        cells305[2] = 50;
        cells305[3] = Layout.scaled448;
        cells305[4] = Layout.scaled768Tall;
        cells305[6] = 24;
        rows303[3] = cells305;
        group227[36] = rows303;
        int[][] rows306 = new int[4][];
        rows306[0] = new int[]{64, 1};
        rows306[1] = new int[]{8};
        rows306[2] = new int[]{768, 1};
        group227[37] = rows306;
        int[][] rows307 = new int[4][];
        rows307[0] = new int[]{64, 8};
        rows307[1] = new int[]{266};
        int[] cells308 = new int[2];
        cells308[0] = 768;
        rows307[2] = cells308;
        group227[38] = rows307;
        int[][] rows309 = new int[4][];
        int[] cells310 = new int[3];
        cells310[0] = 68;
        cells310[1] = 1920;
        rows309[0] = cells310;
        rows309[1] = new int[]{8};
        int[] cells311 = new int[7];
        cells311[0] = 768;
        cells311[2] = 16779268;
        cells311[3] = 1;
        rows309[2] = cells311;
        group227[39] = rows309;
        group156[2] = group227;
        group156[3] = new int[0][][];
        int[][][] group312 = new int[1][][];
        int[][] rows313 = new int[4][];
        int[] cells314 = new int[2];
        cells314[0] = 64;
        rows313[0] = cells314;
        rows313[1] = new int[]{9};
        rows313[2] = new int[0];
        group312[0] = rows313;
        group156[4] = group312;
        int[][][] group315 = new int[9][][];
        int[][] rows316 = new int[4][];
        int[] cells317 = new int[2];
        cells317[0] = 64;
        rows316[0] = cells317;
        group315[0] = rows316;
        int[][] rows318 = new int[4][];
        rows318[0] = new int[]{64, 1};
        group315[1] = rows318;
        int[][] rows319 = new int[4][];
        rows319[0] = new int[]{68, Layout.scaled960, 2};
        rows319[2] = new int[]{768, 4};
        int[] cells320 = new int[7];
        cells320[0] = 65831;
        cells320[1] = 3;
        cells320[2] = 8;
        cells320[3] = Layout.scaled448;
        cells320[4] = 3;
        cells320[5] = 15;
        rows319[3] = cells320;
        group315[2] = rows319;
        int[][] rows321 = new int[4][];
        rows321[0] = new int[]{96, Layout.scaled640, 3};
        rows321[1] = new int[]{8};
        rows321[2] = new int[]{768, 128, Config.SCRIPT_GRAVITY / 3, 16777474, 32, 5};
        group315[3] = rows321;
        int[][] rows322 = new int[4][];
        rows322[0] = new int[]{96, Layout.scaled960, 4};
        rows322[1] = new int[]{8};
        rows322[2] = new int[]{768, 128, Config.SCRIPT_GRAVITY / 3, 16777474, 32, 5};
        group315[4] = rows322;
        int[][] rows323 = new int[4][];
        rows323[0] = new int[]{64, 5};
        group315[5] = rows323;
        int[][] rows324 = new int[4][];
        rows324[0] = new int[]{64, 5};
        rows324[2] = new int[0];
        group315[6] = rows324;
        int[][] rows325 = new int[4][];
        rows325[0] = new int[]{6208, Layout.scaled3200, 6};
        rows325[2] = new int[]{768, 4};
        int[] cells326 = new int[9];
        cells326[0] = 69943;
        cells326[1] = 1;
        cells326[2] = 5;
        cells326[3] = 1;
        cells326[4] = 180;
        cells326[5] = Layout.scaled768Tall;
        cells326[6] = Layout.scaled960;
        cells326[8] = 6;
        rows325[3] = cells326;
        group315[7] = rows325;
        int[][] rows327 = new int[4][];
        rows327[0] = new int[]{64, 7};
        rows327[1] = new int[]{10, 5};
        int[] cells328 = new int[2];
        cells328[0] = 768;
        rows327[2] = cells328;
        group315[8] = rows327;
        group156[7] = group315;
        int[][][] group329 = new int[4][][];
        int[][] rows330 = new int[4][];
        int[] cells331 = new int[2];
        cells331[0] = 64;
        rows330[0] = cells331;
        group329[0] = rows330;
        int[][] rows332 = new int[4][];
        rows332[0] = new int[]{96, Layout.scaled640, 1};
        rows332[2] = new int[]{768, 128, Config.SCRIPT_GRAVITY / 3, 16777474, 32, 2};
        int[] cells333 = new int[6];
        cells333[0] = 98599;
        cells333[1] = 3;
        cells333[2] = 5;
        cells333[3] = Layout.scaled448;
        cells333[5] = 15;
        rows332[3] = cells333;
        group329[1] = rows332;
        int[][] rows334 = new int[4][];
        rows334[0] = new int[]{64, 2};
        rows334[1] = new int[]{10, 3};
        group329[2] = rows334;
        int[][] rows335 = new int[4][];
        rows335[0] = new int[]{64, 3};
        group329[3] = rows335;
        group156[9] = group329;
        int[][][] group336 = new int[8][][];
        int[][] rows337 = new int[4][];
        int[] cells338 = new int[2];
        cells338[0] = 64;
        rows337[0] = cells338;
        rows337[1] = new int[]{8};
        int[] cells339 = new int[7];
        cells339[0] = 33079;
        cells339[1] = 1;
        cells339[2] = 5;
        cells339[3] = Layout.scaled448;
        cells339[4] = Layout.scaled448;
        cells339[6] = 15;
        rows337[3] = cells339;
        group336[0] = rows337;
        int[][] rows340 = new int[4][];
        rows340[0] = new int[]{64, 1};
        rows340[1] = new int[]{8};
        int[] cells341 = new int[7];
        cells341[0] = 33079;
        cells341[1] = 1;
        cells341[2] = 5;
        cells341[3] = Layout.scaled448;
        cells341[4] = Layout.scaled448;
        cells341[6] = 15;
        rows340[3] = cells341;
        group336[1] = rows340;
        int[][] rows342 = new int[4][];
        rows342[0] = new int[]{64, 2};
        rows342[1] = new int[]{8};
        group336[2] = rows342;
        int[][] rows343 = new int[4][];
        rows343[0] = new int[]{64, 3};
        rows343[1] = new int[]{8};
        int[] cells344 = new int[7];
        cells344[0] = 33079;
        cells344[1] = 1;
        cells344[2] = 15;
        cells344[3] = Layout.scaled448;
        cells344[4] = Layout.scaled448;
        cells344[6] = 24;
        rows343[3] = cells344;
        group336[3] = rows343;
        int[][] rows345 = new int[4][];
        rows345[0] = new int[]{64, 4};
        int[] cells346 = new int[7];
        cells346[0] = 33079;
        cells346[1] = 1;
        cells346[2] = 10;
        cells346[3] = Layout.scaled448;
        cells346[4] = Layout.scaled448;
        cells346[6] = 15;
        rows345[3] = cells346;
        group336[4] = rows345;
        int[][] rows347 = new int[4][];
        rows347[0] = new int[]{64, 5};
        rows347[1] = new int[]{8};
        int[] cells348 = new int[6];
        cells348[0] = 768;
        cells348[1] = 128;
        cells348[3] = 16777474;
        cells348[4] = 32;
        cells348[5] = 6;
        rows347[2] = cells348;
        int[] cells349 = new int[7];
        cells349[0] = 33079;
        cells349[1] = 1;
        cells349[2] = 10;
        cells349[3] = Layout.scaled448;
        cells349[4] = Layout.scaled448;
        cells349[6] = 15;
        rows347[3] = cells349;
        group336[5] = rows347;
        int[][] rows350 = new int[4][];
        rows350[0] = new int[]{64, 6};
        rows350[1] = new int[]{8};
        int[] cells351 = new int[7];
        cells351[0] = 33079;
        cells351[1] = 1;
        cells351[2] = 10;
        cells351[3] = Layout.scaled448;
        cells351[4] = Layout.scaled448;
        cells351[6] = 15;
        rows350[3] = cells351;
        group336[6] = rows350;
        int[][] rows352 = new int[4][];
        rows352[0] = new int[]{64, 7};
        rows352[1] = new int[]{10, 5};
        int[] cells353 = new int[7];
        cells353[0] = 33079;
        cells353[1] = 1;
        cells353[2] = 5;
        cells353[3] = Layout.scaled448;
        cells353[4] = Layout.scaled448;
        cells353[6] = 15;
        rows352[3] = cells353;
        group336[7] = rows352;
        group156[10] = group336;
        actionTable = group156;
        int[][][] group354 = new int[62][][];
        int[][] rows355 = new int[2][];
        int[] cells356 = new int[6];
        cells356[0] = 1;
        cells356[1] = -1;
        cells356[2] = 5;
        cells356[4] = 1;
        rows355[0] = cells356;
        rows355[1] = new int[]{1};
        group354[0] = rows355;
        int[][] rows357 = new int[2][];
        int[] cells358 = new int[9];
        cells358[0] = 1;
        cells358[1] = -1;
        cells358[2] = 8;
        cells358[4] = 41;
        cells358[5] = 1;
        cells358[6] = 1;
        cells358[8] = 1;
        rows357[0] = cells358;
        rows357[1] = new int[]{1};
        group354[1] = rows357;
        int[][] rows359 = new int[1][];
        int[] cells360 = new int[11];
        cells360[0] = 1;
        cells360[1] = -1;
        cells360[3] = 1;
        cells360[4] = 2;
        cells360[6] = 1;
        cells360[7] = 1;
        cells360[8] = 1;
        cells360[10] = 1;
        rows359[0] = cells360;
        group354[2] = rows359;
        int[][] rows361 = new int[1][];
        int[] cells362 = new int[7];
        cells362[0] = 2;
        cells362[1] = -1;
        cells362[3] = 1;
        cells362[5] = 36;
        cells362[6] = 6;
        rows361[0] = cells362;
        group354[3] = rows361;
        int[][] rows363 = new int[1][];
        int[] cells364 = new int[10];
        cells364[0] = 3;
        cells364[1] = -1;
        cells364[3] = 1;
        cells364[4] = 1;
        cells364[6] = 2;
        cells364[7] = 2;
        cells364[8] = 19;
        cells364[9] = 13;
        rows363[0] = cells364;
        group354[4] = rows363;
        int[][] rows365 = new int[2][];
        int[] cells366 = new int[8];
        cells366[0] = 1;
        cells366[1] = -1;
        cells366[2] = 9;
        cells366[4] = 1;
        cells366[6] = 2;
        cells366[7] = 1;
        rows365[0] = cells366;
        rows365[1] = new int[]{1};
        group354[5] = rows365;
        int[][] rows367 = new int[2][];
        int[] cells368 = new int[6];
        cells368[0] = 1;
        cells368[1] = -1;
        cells368[2] = 5;
        cells368[4] = 2;
        rows367[0] = cells368;
        rows367[1] = new int[]{1};
        group354[6] = rows367;
        int[][] rows369 = new int[1][];
        int[] cells370 = new int[10];
        cells370[0] = 1;
        cells370[1] = -1;
        cells370[3] = 1;
        cells370[4] = 1;
        cells370[5] = 2;
        cells370[6] = 3;
        cells370[7] = 2;
        cells370[8] = 67;
        cells370[9] = 13;
        rows369[0] = cells370;
        group354[7] = rows369;
        int[][] rows371 = new int[1][];
        int[] cells372 = new int[7];
        cells372[0] = 1;
        cells372[1] = -1;
        cells372[3] = 1;
        cells372[5] = 45;
        cells372[6] = 9;
        rows371[0] = cells372;
        group354[8] = rows371;
        int[][] rows373 = new int[2][];
        int[] cells374 = new int[6];
        cells374[0] = 1;
        cells374[1] = -1;
        cells374[2] = 7;
        cells374[4] = 3;
        rows373[0] = cells374;
        rows373[1] = new int[]{1};
        group354[9] = rows373;
        int[][] rows375 = new int[1][];
        int[] cells376 = new int[14];
        cells376[0] = 1;
        cells376[1] = -1;
        cells376[3] = 1;
        cells376[4] = 3;
        cells376[5] = 2;
        cells376[6] = 3;
        cells376[8] = 3;
        cells376[9] = 2;
        cells376[11] = 2;
        cells376[13] = 1;
        rows375[0] = cells376;
        group354[10] = rows375;
        int[][] rows377 = new int[1][];
        int[] cells378 = new int[10];
        cells378[0] = 3;
        cells378[1] = -1;
        cells378[3] = 1;
        cells378[4] = 1;
        cells378[6] = 4;
        cells378[7] = 2;
        cells378[9] = 11;
        rows377[0] = cells378;
        group354[11] = rows377;
        int[][] rows379 = new int[2][];
        int[] cells380 = new int[7];
        cells380[0] = 1;
        cells380[1] = -1;
        cells380[2] = 6;
        cells380[4] = 4;
        cells380[5] = 1;
        rows379[0] = cells380;
        rows379[1] = new int[]{1};
        group354[12] = rows379;
        int[][] rows381 = new int[2][];
        int[] cells382 = new int[7];
        cells382[0] = 1;
        cells382[1] = -1;
        cells382[2] = 6;
        cells382[4] = 4;
        cells382[5] = 5;
        rows381[0] = cells382;
        rows381[1] = new int[]{3};
        group354[13] = rows381;
        int[][] rows383 = new int[1][];
        int[] cells384 = new int[13];
        cells384[0] = 1;
        cells384[1] = -1;
        cells384[3] = 1;
        cells384[4] = 2;
        cells384[6] = 4;
        cells384[7] = 1;
        cells384[8] = 4;
        cells384[10] = 2;
        cells384[11] = 29;
        cells384[12] = 7;
        rows383[0] = cells384;
        group354[14] = rows383;
        int[][] rows385 = new int[1][];
        int[] cells386 = new int[8];
        cells386[0] = 3;
        cells386[1] = -1;
        cells386[3] = 1;
        cells386[4] = 1;
        cells386[5] = 4;
        cells386[7] = 1;
        rows385[0] = cells386;
        group354[15] = rows385;
        int[][] rows387 = new int[2][];
        int[] cells388 = new int[6];
        cells388[0] = 3;
        cells388[1] = -1;
        cells388[2] = 8;
        cells388[4] = 41;
        rows387[0] = cells388;
        rows387[1] = new int[]{1};
        group354[16] = rows387;
        int[][] rows389 = new int[1][];
        int[] cells390 = new int[10];
        cells390[0] = 1;
        cells390[1] = -1;
        cells390[3] = 1;
        cells390[4] = 1;
        cells390[6] = 8;
        cells390[7] = 2;
        cells390[8] = 11;
        cells390[9] = 13;
        rows389[0] = cells390;
        group354[17] = rows389;
        int[][] rows391 = new int[2][];
        int[] cells392 = new int[6];
        cells392[0] = 1;
        cells392[1] = -1;
        cells392[2] = 5;
        cells392[4] = 8;
        rows391[0] = cells392;
        rows391[1] = new int[]{1};
        group354[18] = rows391;
        int[][] rows393 = new int[1][];
        int[] cells394 = new int[11];
        cells394[0] = 1;
        cells394[1] = -1;
        cells394[3] = 1;
        cells394[4] = 2;
        cells394[6] = 8;
        cells394[7] = 1;
        cells394[8] = 8;
        cells394[10] = 1;
        rows393[0] = cells394;
        group354[19] = rows393;
        int[][] rows395 = new int[1][];
        int[] cells396 = new int[10];
        cells396[0] = 3;
        cells396[1] = -1;
        cells396[3] = 1;
        cells396[4] = 1;
        cells396[6] = 9;
        cells396[7] = 2;
        cells396[8] = 11;
        cells396[9] = 13;
        rows395[0] = cells396;
        group354[20] = rows395;
        int[][] rows397 = new int[2][];
        int[] cells398 = new int[6];
        cells398[0] = 1;
        cells398[1] = -1;
        cells398[2] = 5;
        cells398[4] = 9;
        rows397[0] = cells398;
        rows397[1] = new int[]{1};
        group354[21] = rows397;
        int[][] rows399 = new int[1][];
        int[] cells400 = new int[11];
        cells400[0] = 1;
        cells400[1] = -1;
        cells400[3] = 1;
        cells400[4] = 2;
        cells400[6] = 9;
        cells400[7] = 1;
        cells400[8] = 9;
        cells400[10] = 1;
        rows399[0] = cells400;
        group354[22] = rows399;
        int[][] rows401 = new int[2][];
        int[] cells402 = new int[6];
        cells402[0] = 3;
        cells402[1] = -1;
        cells402[2] = 8;
        cells402[4] = 41;
        rows401[0] = cells402;
        rows401[1] = new int[]{1};
        group354[23] = rows401;
        int[][] rows403 = new int[1][];
        int[] cells404 = new int[5];
        cells404[0] = 1;
        cells404[1] = -1;
        cells404[3] = 1;
        rows403[0] = cells404;
        group354[24] = rows403;
        int[][] rows405 = new int[1][];
        int[] cells406 = new int[10];
        cells406[0] = 3;
        cells406[1] = -1;
        cells406[3] = 1;
        cells406[4] = 1;
        cells406[6] = 11;
        cells406[7] = 2;
        cells406[8] = 19;
        cells406[9] = 13;
        rows405[0] = cells406;
        group354[25] = rows405;
        int[][] rows407 = new int[2][];
        int[] cells408 = new int[8];
        cells408[0] = 1;
        cells408[1] = -1;
        cells408[2] = 2;
        cells408[5] = 11;
        cells408[6] = 8;
        rows407[0] = cells408;
        rows407[1] = new int[]{1};
        group354[26] = rows407;
        int[][] rows409 = new int[1][];
        int[] cells410 = new int[11];
        cells410[0] = 3;
        cells410[1] = -1;
        cells410[3] = 1;
        cells410[4] = 2;
        cells410[6] = 11;
        cells410[7] = 1;
        cells410[8] = 11;
        cells410[10] = 1;
        rows409[0] = cells410;
        group354[27] = rows409;
        int[][] rows411 = new int[1][];
        int[] cells412 = new int[5];
        cells412[0] = 3;
        cells412[1] = -1;
        cells412[3] = 1;
        rows411[0] = cells412;
        group354[28] = rows411;
        int[][] rows413 = new int[2][];
        int[] cells414 = new int[6];
        cells414[0] = 3;
        cells414[1] = -1;
        cells414[2] = 8;
        cells414[4] = 41;
        rows413[0] = cells414;
        rows413[1] = new int[]{1};
        group354[29] = rows413;
        int[][] rows415 = new int[1][];
        int[] cells416 = new int[7];
        cells416[0] = 3;
        cells416[1] = -1;
        cells416[3] = 1;
        cells416[5] = 19;
        cells416[6] = 6;
        rows415[0] = cells416;
        group354[30] = rows415;
        int[][] rows417 = new int[2][];
        int[] cells418 = new int[12];
        cells418[0] = 3;
        cells418[1] = -1;
        cells418[2] = 4;
        cells418[4] = 10;
        cells418[5] = 5;
        cells418[6] = 1;
        cells418[8] = 10;
        cells418[9] = 2;
        cells418[11] = 11;
        rows417[0] = cells418;
        rows417[1] = new int[]{1};
        group354[31] = rows417;
        int[][] rows419 = new int[1][];
        int[] cells420 = new int[11];
        cells420[0] = 3;
        cells420[1] = -1;
        cells420[3] = 1;
        cells420[4] = 2;
        cells420[6] = 10;
        cells420[7] = 1;
        cells420[8] = 10;
        cells420[10] = 1;
        rows419[0] = cells420;
        group354[32] = rows419;
        int[][] rows421 = new int[1][];
        int[] cells422 = new int[11];
        cells422[0] = 1;
        cells422[1] = -1;
        cells422[3] = 1;
        cells422[4] = 2;
        cells422[6] = 6;
        cells422[7] = 2;
        cells422[8] = 6;
        cells422[9] = 7;
        cells422[10] = 2;
        rows421[0] = cells422;
        group354[33] = rows421;
        int[][] rows423 = new int[1][];
        int[] cells424 = new int[16];
        cells424[0] = 1;
        cells424[1] = -1;
        cells424[3] = 1;
        cells424[4] = 3;
        cells424[6] = 6;
        cells424[7] = 1;
        cells424[8] = 6;
        cells424[9] = 7;
        cells424[10] = 1;
        cells424[11] = 7;
        cells424[12] = 6;
        cells424[13] = 2;
        cells424[14] = 47;
        cells424[15] = 9;
        rows423[0] = cells424;
        group354[34] = rows423;
        int[][] rows425 = new int[2][];
        int[] cells426 = new int[9];
        cells426[0] = 1;
        cells426[1] = -1;
        cells426[2] = 8;
        cells426[4] = 41;
        cells426[5] = 1;
        cells426[6] = 6;
        rows425[0] = cells426;
        rows425[1] = new int[]{1};
        group354[35] = rows425;
        int[][] rows427 = new int[1][];
        int[] cells428 = new int[10];
        cells428[0] = 1;
        cells428[1] = -1;
        cells428[3] = 1;
        cells428[4] = 1;
        cells428[5] = 6;
        cells428[6] = 14;
        cells428[7] = 2;
        cells428[9] = 7;
        rows427[0] = cells428;
        group354[36] = rows427;
        int[][] rows429 = new int[1][];
        int[] cells430 = new int[11];
        cells430[0] = 1;
        cells430[1] = -1;
        cells430[3] = 1;
        cells430[4] = 2;
        cells430[5] = 6;
        cells430[6] = 14;
        cells430[7] = 1;
        cells430[8] = 6;
        cells430[10] = 1;
        rows429[0] = cells430;
        group354[37] = rows429;
        int[][] rows431 = new int[1][];
        int[] cells432 = new int[8];
        cells432[0] = 3;
        cells432[1] = -1;
        cells432[3] = 1;
        cells432[4] = 1;
        cells432[5] = 14;
        cells432[6] = 6;
        cells432[7] = 1;
        rows431[0] = cells432;
        group354[38] = rows431;
        int[][] rows433 = new int[2][];
        int[] cells434 = new int[12];
        cells434[0] = 3;
        cells434[1] = -1;
        cells434[2] = 6;
        cells434[4] = 12;
        cells434[5] = 2;
        cells434[6] = 1;
        cells434[8] = 12;
        cells434[9] = 2;
        cells434[10] = 11;
        cells434[11] = 13;
        rows433[0] = cells434;
        rows433[1] = new int[]{1};
        group354[39] = rows433;
        int[][] rows435 = new int[1][];
        int[] cells436 = new int[11];
        cells436[0] = 3;
        cells436[1] = -1;
        cells436[3] = 1;
        cells436[4] = 2;
        cells436[5] = 12;
        cells436[7] = 1;
        cells436[9] = 12;
        cells436[10] = 1;
        rows435[0] = cells436;
        group354[40] = rows435;
        int[][] rows437 = new int[1][];
        int[] cells438 = new int[7];
        cells438[0] = 3;
        cells438[1] = -1;
        cells438[3] = 1;
        cells438[5] = 19;
        cells438[6] = 7;
        rows437[0] = cells438;
        group354[41] = rows437;
        int[][] rows439 = new int[1][];
        int[] cells440 = new int[10];
        cells440[0] = 3;
        cells440[1] = -1;
        cells440[3] = 1;
        cells440[4] = 1;
        cells440[6] = 19;
        cells440[7] = 2;
        cells440[9] = 11;
        rows439[0] = cells440;
        group354[42] = rows439;
        int[][] rows441 = new int[2][];
        int[] cells442 = new int[9];
        cells442[0] = 1;
        cells442[1] = -1;
        cells442[2] = 8;
        cells442[4] = 41;
        cells442[5] = 1;
        cells442[7] = 19;
        cells442[8] = 1;
        rows441[0] = cells442;
        rows441[1] = new int[]{1};
        group354[43] = rows441;
        int[][] rows443 = new int[2][];
        int[] cells444 = new int[6];
        cells444[0] = 3;
        cells444[1] = -1;
        cells444[2] = 3;
        cells444[4] = 11;
        rows443[0] = cells444;
        rows443[1] = new int[]{1};
        group354[44] = rows443;
        int[][] rows445 = new int[2][];
        int[] cells446 = new int[9];
        cells446[0] = 3;
        cells446[1] = -1;
        cells446[2] = 8;
        cells446[4] = 41;
        cells446[5] = 1;
        cells446[6] = 19;
        cells446[8] = 1;
        rows445[0] = cells446;
        rows445[1] = new int[]{1};
        group354[45] = rows445;
        int[][] rows447 = new int[1][];
        int[] cells448 = new int[5];
        cells448[0] = 3;
        cells448[1] = -1;
        cells448[3] = 1;
        rows447[0] = cells448;
        group354[46] = rows447;
        int[][] rows449 = new int[2][];
        int[] cells450 = new int[16];
        cells450[0] = 3;
        cells450[1] = -1;
        cells450[2] = 2;
        cells450[4] = 20;
        cells450[5] = 16;
        cells450[6] = 1;
        cells450[7] = 2;
        cells450[9] = 17;
        cells450[10] = 2;
        cells450[11] = 17;
        cells450[12] = 16;
        cells450[13] = 2;
        cells450[14] = 19;
        cells450[15] = 13;
        rows449[0] = cells450;
        rows449[1] = new int[]{1};
        group354[47] = rows449;
        int[][] rows451 = new int[1][];
        int[] cells452 = new int[11];
        cells452[0] = 3;
        cells452[1] = -1;
        cells452[3] = 1;
        cells452[4] = 2;
        cells452[5] = 17;
        cells452[7] = 1;
        cells452[8] = 16;
        cells452[9] = 17;
        cells452[10] = 1;
        rows451[0] = cells452;
        group354[48] = rows451;
        int[][] rows453 = new int[2][];
        int[] cells454 = new int[6];
        cells454[0] = 3;
        cells454[1] = -1;
        cells454[2] = 8;
        cells454[4] = 41;
        rows453[0] = cells454;
        rows453[1] = new int[]{1};
        group354[49] = rows453;
        int[][] rows455 = new int[1][];
        int[] cells456 = new int[5];
        cells456[0] = 3;
        cells456[1] = -1;
        cells456[3] = 1;
        rows455[0] = cells456;
        group354[50] = rows455;
        int[][] rows457 = new int[2][];
        int[] cells458 = new int[15];
        cells458[0] = 3;
        cells458[1] = -1;
        cells458[2] = 4;
        cells458[4] = 15;
        cells458[5] = 5;
        cells458[6] = 2;
        cells458[8] = 13;
        cells458[9] = 2;
        cells458[10] = 13;
        cells458[11] = 15;
        cells458[12] = 2;
        cells458[14] = 8;
        rows457[0] = cells458;
        rows457[1] = new int[]{1};
        group354[51] = rows457;
        int[][] rows459 = new int[2][];
        int[] cells460 = new int[24];
        cells460[0] = 3;
        cells460[1] = -1;
        cells460[2] = 4;
        cells460[4] = 21;
        cells460[5] = 5;
        cells460[6] = 5;
        cells460[8] = 13;
        cells460[9] = 1;
        cells460[10] = 13;
        cells460[11] = 15;
        cells460[12] = 1;
        cells460[13] = 13;
        cells460[15] = 1;
        cells460[16] = 15;
        cells460[17] = 13;
        cells460[18] = 1;
        cells460[20] = 21;
        cells460[21] = 2;
        cells460[22] = 11;
        cells460[23] = 13;
        rows459[0] = cells460;
        rows459[1] = new int[]{1};
        group354[52] = rows459;
        int[][] rows461 = new int[2][];
        int[] cells462 = new int[15];
        cells462[0] = 3;
        cells462[1] = -1;
        cells462[2] = 4;
        cells462[4] = 20;
        cells462[5] = 5;
        cells462[6] = 2;
        cells462[7] = 21;
        cells462[9] = 1;
        cells462[11] = 20;
        cells462[12] = 2;
        cells462[14] = 11;
        rows461[0] = cells462;
        rows461[1] = new int[]{1};
        group354[53] = rows461;
        int[][] rows463 = new int[2][];
        int[] cells464 = new int[18];
        cells464[0] = 3;
        cells464[1] = -1;
        cells464[2] = 4;
        cells464[4] = 18;
        cells464[5] = 10;
        cells464[6] = 3;
        cells464[8] = 20;
        cells464[9] = 1;
        cells464[10] = 20;
        cells464[12] = 1;
        cells464[14] = 18;
        cells464[15] = 2;
        cells464[17] = 11;
        rows463[0] = cells464;
        rows463[1] = new int[]{1};
        group354[54] = rows463;
        int[][] rows465 = new int[1][];
        int[] cells466 = new int[13];
        cells466[0] = 3;
        cells466[1] = -1;
        cells466[3] = 1;
        cells466[4] = 2;
        cells466[5] = 18;
        cells466[7] = 1;
        cells466[9] = 18;
        cells466[10] = 1;
        cells466[11] = 36;
        cells466[12] = 6;
        rows465[0] = cells466;
        group354[55] = rows465;
        int[][] rows467 = new int[1][];
        int[] cells468 = new int[5];
        cells468[0] = 3;
        cells468[1] = -1;
        cells468[3] = 1;
        rows467[0] = cells468;
        group354[56] = rows467;
        int[][] rows469 = new int[1][];
        int[] cells470 = new int[5];
        cells470[0] = 3;
        cells470[1] = -1;
        cells470[3] = 1;
        rows469[0] = cells470;
        group354[57] = rows469;
        int[][] rows471 = new int[2][];
        int[] cells472 = new int[6];
        cells472[0] = 3;
        cells472[1] = -1;
        cells472[2] = 8;
        cells472[4] = 41;
        rows471[0] = cells472;
        rows471[1] = new int[]{1};
        group354[58] = rows471;
        int[][] rows473 = new int[1][];
        int[] cells474 = new int[10];
        cells474[0] = 3;
        cells474[1] = -1;
        cells474[3] = 1;
        cells474[4] = 1;
        cells474[6] = 5;
        cells474[7] = 2;
        cells474[8] = 41;
        cells474[9] = 11;
        rows473[0] = cells474;
        group354[59] = rows473;
        int[][] rows475 = new int[2][];
        int[] cells476 = new int[8];
        cells476[0] = 1;
        cells476[1] = -1;
        cells476[2] = 3;
        cells476[4] = 11;
        cells476[6] = 41;
        cells476[7] = 11;
        rows475[0] = cells476;
        rows475[1] = new int[]{1};
        group354[60] = rows475;
        int[][] rows477 = new int[1][];
        int[] cells478 = new int[7];
        cells478[0] = 1;
        cells478[1] = -1;
        cells478[3] = 1;
        cells478[5] = 41;
        cells478[6] = 11;
        rows477[0] = cells478;
        group354[61] = rows477;
        missionTable = group354;
        missionsByTrigger = new int[][]{new int[1], new int[1], new int[1], {3}, {4, 11, 15, 15, 20, 23, 39, 41, 51, 56, 58}, {5}, {8},
                {9}, {31, 38, 42, 47, 49}, {25, 28}, {16, 29, 57}, {12}, {18}, {21}, {26}, {33}, {34}, {35}, {43}, {60},
                {37}};
        byte[][] codeTable = new byte[22][];
        codeTable[0] = new byte[]{1, 6, 13, 2, 11, 17, 18, 4, 10, 19, 20, 5, 8, 9, 12, 21};
        codeTable[1] = new byte[1];
        byte[] codeRow478 = new byte[2];
        codeRow478[1] = 3;
        codeTable[2] = codeRow478;
        codeTable[3] = new byte[]{2};
        codeTable[4] = new byte[1];
        codeTable[5] = new byte[1];
        byte[] codeRow479 = new byte[3];
        codeRow479[1] = 7;
        codeRow479[2] = 14;
        codeTable[6] = codeRow479;
        codeTable[7] = new byte[]{6};
        codeTable[8] = new byte[1];
        codeTable[9] = new byte[1];
        codeTable[10] = new byte[1];
        codeTable[11] = new byte[1];
        codeTable[12] = new byte[1];
        byte[] codeRow480 = new byte[2];
        codeRow480[1] = 15;
        codeTable[13] = codeRow480;
        codeTable[14] = new byte[]{6};
        codeTable[15] = new byte[]{13};
        codeTable[16] = new byte[]{17};
        byte[] codeRow481 = new byte[2];
        codeRow481[0] = 16;
        codeTable[17] = codeRow481;
        byte[] codeRow482 = new byte[2];
        codeRow482[0] = 16;
        codeTable[18] = codeRow482;
        codeTable[19] = new byte[1];
        codeTable[20] = new byte[1];
        codeTable[21] = new byte[1];
        switchIds = codeTable;
        laneBounds = new int[][]{{6, 12}, {7, 9}, {7, 12}, {6, 13}, {4, 11}, {4, 10}, {7, 9}, {5, 10}, {3, 13}, {3, 13},
                {4, 10}, {7, 12}, {3, 13}, {7, 9}, {6, 13}, {6, 13}, {6, 13}, {7, 12}, {7, 12}, {4, 10}, {3, 13},
                {3, 13}};
        int[][][] group483 = new int[13][][];
        int[][] rows484 = new int[5][];
        int[] cells485 = new int[6];
        cells485[0] = 16;
        cells485[1] = 24;
        cells485[2] = 25;
        cells485[3] = -1;
        rows484[0] = cells485;
        int[] cells486 = new int[4];
        cells486[0] = 16;
        cells486[1] = -1;
        rows484[1] = cells486;
        int[] cells487 = new int[7];
        cells487[0] = 16;
        cells487[1] = 24;
        cells487[2] = 25;
        cells487[3] = 17;
        cells487[4] = -1;
        rows484[2] = cells487;
        rows484[3] = new int[0];
        rows484[4] = new int[0];
        group483[1] = rows484;
        int[][] rows488 = new int[1][];
        int[] cells489 = new int[4];
        cells489[0] = 2;
        cells489[1] = -1;
        rows488[0] = cells489;
        group483[2] = rows488;
        int[][] rows490 = new int[3][];
        int[] cells491 = new int[4];
        cells491[0] = 2;
        cells491[1] = -1;
        rows490[0] = cells491;
        int[] cells492 = new int[5];
        cells492[0] = 26;
        cells492[1] = 26;
        cells492[2] = -1;
        rows490[1] = cells492;
        int[] cells493 = new int[6];
        cells493[0] = 38;
        cells493[1] = 38;
        cells493[2] = 38;
        cells493[3] = -1;
        rows490[2] = cells493;
        group483[3] = rows490;
        int[][] rows494 = new int[1][];
        int[] cells495 = new int[4];
        cells495[0] = 2;
        cells495[1] = -1;
        rows494[0] = cells495;
        group483[8] = rows494;
        int[][] rows496 = new int[6][];
        int[] cells497 = new int[7];
        cells497[0] = 2;
        cells497[1] = 34;
        cells497[2] = 33;
        cells497[3] = 35;
        cells497[4] = -1;
        rows496[0] = cells497;
        int[] cells498 = new int[7];
        cells498[0] = 2;
        cells498[1] = 34;
        cells498[2] = 33;
        cells498[3] = 32;
        cells498[4] = -1;
        rows496[1] = cells498;
        int[] cells499 = new int[6];
        cells499[0] = 2;
        cells499[1] = 34;
        cells499[2] = 33;
        cells499[3] = -1;
        rows496[2] = cells499;
        int[] cells500 = new int[6];
        cells500[0] = 2;
        cells500[1] = 34;
        cells500[2] = 31;
        cells500[3] = -1;
        rows496[3] = cells500;
        int[] cells501 = new int[5];
        cells501[0] = 29;
        cells501[1] = 32;
        cells501[2] = -1;
        rows496[4] = cells501;
        int[] cells502 = new int[5];
        cells502[0] = 29;
        cells502[1] = 30;
        cells502[2] = -1;
        rows496[5] = cells502;
        group483[11] = rows496;
        int[][] rows503 = new int[6][];
        int[] cells504 = new int[7];
        cells504[0] = 2;
        cells504[1] = 34;
        cells504[2] = 33;
        cells504[3] = 35;
        cells504[4] = -1;
        rows503[0] = cells504;
        int[] cells505 = new int[7];
        cells505[0] = 2;
        cells505[1] = 34;
        cells505[2] = 33;
        cells505[3] = 32;
        cells505[4] = -1;
        rows503[1] = cells505;
        int[] cells506 = new int[6];
        cells506[0] = 2;
        cells506[1] = 34;
        cells506[2] = 33;
        cells506[3] = -1;
        rows503[2] = cells506;
        int[] cells507 = new int[5];
        cells507[0] = 2;
        cells507[1] = 31;
        cells507[2] = -1;
        rows503[3] = cells507;
        int[] cells508 = new int[5];
        cells508[0] = 29;
        cells508[1] = 32;
        cells508[2] = -1;
        rows503[4] = cells508;
        int[] cells509 = new int[5];
        cells509[0] = 29;
        cells509[1] = 30;
        cells509[2] = -1;
        rows503[5] = cells509;
        group483[12] = rows503;
        actionChains = group483;
        int[][] offsets = new int[9][];
        offsets[0] = new int[2];
        offsets[1] = new int[]{-Layout.slotWidth, -Layout.slotHeight};
        int[] cells511 = new int[2];
        cells511[1] = -(Layout.slotHeight + Layout.slotHeightTall >> 1);
        offsets[2] = cells511;
        offsets[3] = new int[]{Layout.slotWidth, -Layout.slotHeight};
        int[] cells512 = new int[2];
        cells512[0] = Layout.slotWidth + Layout.slotWidthWide >> 1;
        offsets[4] = cells512;
        offsets[5] = new int[]{Layout.slotWidth, Layout.slotHeight};
        int[] cells513 = new int[2];
        cells513[1] = Layout.slotHeight + Layout.slotHeightTall >> 1;
        offsets[6] = cells513;
        offsets[7] = new int[]{-Layout.slotWidth, Layout.slotHeight};
        int[] cells514 = new int[2];
        cells514[0] = -(Layout.slotWidth + Layout.slotWidthWide) >> 1;
        offsets[8] = cells514;
        slotOffsets = offsets;
        hpTable = new int[][]{{80, 120, 180}, {500, 800, 1200}, {30, 50, 100}};
        costTable = new int[][][]{{{5, 5, 3}, {15, 10, 5}}, {{3, 8, 5}, {11, 21, 15}}};
        throwSpeeds = new int[]{192, 512};
    }

    /**
     * Loading progress runs from 5 to 100 across the constructor and loadMap.
     */
    public BattleScene() {
        attackDelay = 0;
        animMode = 0;
        hudOffset = 0;
        backgroundColor = -16777216;
        knockdownMeter = 0;
        timer = 0;
        thrownCount = 0;
        shopPage = 0;
        nextShopPage = 0;
        buyCount = 1;
        shopRow = 0;
        talkEntry = 0;
        hitsEnabled = 1;
        specialPauseTimer = 0;
        walkCountdown = 0;
        enemyHitPause = 0;
        pressedButton = -1;
        guideTileX = -1;
        guideTileY = -1;
        itemCounts = new short[8];
        savedTileX = 0;
        savedTileY = 8;
        missionId = -1;
        missionType = 0;
        missionDone = 1;
        hideGoalNotice = 0;
        targetKind = 0;
        goalCount = 0;
        goalProgress = 0;
        goalMap = 0;
        bossGuardChance = 100;
        shopLevel = 0;
        potionLevel = 1;
        boostLevel = 1;
        hintFlags = 0;
        GameCanvas.startLoading();
        noticeLabels = new String[9];
        DrawUtil.loadTarget = 5;
        DrawUtil.openPack("/talk.pak");
        // Notice labels are talk entries 80-88. Indices 0-5 name items, 6 prefixes money, and 8 is
        // the goal notice.
        for (int i = 0; i < 9; i++) {
            noticeLabels[i] = DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", i + 80));
            DrawUtil.loadTarget += 5;
        }
        DrawUtil.loadTarget = 45;
        DrawUtil.closePack();
        world = new GameCanvas2();
        DrawUtil.loadTarget = 50;
        // resetSwitches must run before loadState, which writes into the arrays it creates.
        resetSwitches();
        loadState();
        noticeTexts = new String[0];
        noticeTimers = new byte[0];
        GameCanvas.queueScreen(3);
        loadImageBanks();
    }

    /**
     * Screen 0 enables the soft keys and item buttons; screens 4 and 5 turn off what their panels
     * cover.
     */
    private static void updateButtons() {
        switch (GameCanvas.currentScreen) {
            case 0:
                GameCanvas.buttons[4].enabled = true;
                GameCanvas.buttons[5].enabled = true;
                GameCanvas.buttons[6].enabled = true;
                GameCanvas.buttons[0].enabled = true;
                GameCanvas.buttons[1].enabled = true;
                GameCanvas.buttons[3].enabled = false;
                GameCanvas.buttons[2].enabled = false;
                break;
            case 4:
                GameCanvas.buttons[0].enabled = false;
                GameCanvas.buttons[2].enabled = true;
                GameCanvas.buttons[1].enabled = false;
                break;
            case 5:
                GameCanvas.buttons[4].enabled = false;
                GameCanvas.buttons[5].enabled = false;
                GameCanvas.buttons[6].enabled = false;
                GameCanvas.buttons[0].enabled = false;
                GameCanvas.buttons[1].enabled = false;
                GameCanvas.buttons[3].enabled = true;
                GameCanvas.buttons[2].enabled = true;
                break;
            default:
                return;
        }
    }

    public final void applySettings() {
        switch (GameCanvas.currentScreen) {
            case 0:
                if (missionId == 10) {
                    hitsEnabled = 1;
                }
                // Leaving the shop trims panelParts back to the two border frames, restores the
                // buttons and heals the player. It then opens a closing talk (talkType 7, entry
                // 99) that returns to screen 0.
                if (GameCanvas.previousScreen == 5) {
                    Image[] oldImages = panelParts.frames;
                    panelParts.frames = new Image[2];
                    System.arraycopy(oldImages, 0, panelParts.frames, 0, 2);
                    textLines = null;
                    currentRow = 0;
                    infoBox = null;
                    GameCanvas.resizeButtons(7);
                    shopPage = 0;
                    buyCount = 1;
                    shopRow = 0;
                    GameCanvas.showButtons = true;
                    talkType = 7;
                    npcTalkId = 99;
                    GameCanvas.queueScreen(1);
                    this.world.layers[3][0].dataShorts[0] = 100;
                    this.world.layers[3][0].dataShorts[2] = 100;
                } else if (GameCanvas.previousScreen == 4) {
                    // Leaving the item panel also drops its frames and rebuilds the buttons, which
                    // loads images from /main.pak.
                    Image[] oldImages = panelParts.frames;
                    panelParts.frames = new Image[2];
                    System.arraycopy(oldImages, 0, panelParts.frames, 0, 2);
                    GameCanvas.resetMenu();
                    DrawUtil.openPack("/main.pak");
                    buildButtons();
                    currentRow = 0;
                    infoBox.clear();
                    itemRowBoxes = new MessageBox[0];
                    DrawUtil.closePack();
                } else if (GameCanvas.previousScreen == 7) {
                    GameCanvas.resetMenu();
                    DrawUtil.openPack("/main.pak");
                    buildButtons();
                    DrawUtil.closePack();
                } else {
                    GameCanvas.showButtons = true;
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
                initDialogPanels();
                return;
            case 5:
                nextShopPage = 0;
                break;
            case 6:
                return;
            case 7:
                GameCanvas.clearButtons();
                GameCanvas.setupMenu(2, -1, -1);
                return;
            case 9:
                return;
            default:
                break;
        }
    }

    /**
     * Builds the message box for talkType. Talk types 8 and 9 and the shop box styles return
     * early. Only scripted talks read the header, preload portraits and spawn followers. After the
     * header come a line of portrait letters, one skipped line, a line of follower letters,
     * another skipped line, and then the dialogue.
     */
    private void startTalk() {
        currentRow = 0;
        int boxStyle = 0;
        switch (missionId) {
            case 5:
            case 44:
                introState = 1;
                break;
            default:
                break;
        }
        switch (talkType) {
            case 0:
                textLines = DrawUtil.split(DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", missionId)), '`');
                break;
            case 1:
                // talkType 1 reads /OhterTalk.pak at the entry stored in
                // missionTable[missionId][0][1].
                textLines = DrawUtil.split(DrawUtil.decodeText(DrawUtil.readEntry("/OhterTalk.pak", missionTable[missionId][0][1])), '`');
                break;
            case 2:
                textLines = DrawUtil.split(DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", talkEntry)), '`');
                boxStyle = 1;
                break;
            case 3:
                boxStyle = 2;
                break;
            case 4:
                textLines = DrawUtil.split(DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", talkEntry)), '`');
                break;
            case 5:
            case 6:
            case 7:
                textLines = DrawUtil.split(DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", npcTalkId)), '`');
                break;
            case 8:
                {
                    textLines = DrawUtil.split(DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", missionId)), '`');
                    this.messageBox = new MessageBox(0, GameCanvas.viewWidth, GameCanvas.viewHeight, -1, -16776961, -16777216, 0);
                    this.messageBox.speed = 256;
                    this.messageBox.setText(textLines[currentRow]);
                    this.messageBox.keyCodes = new int[] { 0, 0, 4100, 8448 };
                    return;
                }
            case 9:
                {
                    // Hint texts are talk entries 103 + talkEntry. The after-talk fields are reset
                    // so that closing returns to the previous screen.
                    textLines = DrawUtil.split(DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", 103 + talkEntry)), '`');
                    this.messageBox = new MessageBox(1, screenWidth - 10, DIALOG_HEIGHT, -1, -16776961, 0, 0);
                    this.messageBox.speed = 256;
                    DrawUtil.openPack("/main.pak");
                    portraitS = DrawUtil.loadImage(40);
                    DrawUtil.closePack();
                    showLine();
                    afterTalkScreen = -1;
                    afterTalkAction = -1;
                    afterTalkMap = -1;
                    return;
                }
            default:
                break;
        }
        if (boxStyle != 2) {
            textLines[currentRow].trim();
        }
        if (boxStyle == 0) {
            this.messageBox = new MessageBox(1, screenWidth - 10, DIALOG_HEIGHT, -1, -16776961, 0, 0);
            this.messageBox.speed = 256;
        } else {
            if (boxStyle == 1) {
                this.messageBox = new MessageBox(1, HALF_PANEL_WIDTH, 1, -1, -16776961, -16777216, 5);
                this.messageBox.speed = 256;
                this.messageBox.setText(textLines[currentRow]);
                return;
            }
            if (boxStyle == 2) {
                this.messageBox = new MessageBox(1, HALF_PANEL_WIDTH, 1, -1, -16776961, -16777216, 5);
                this.messageBox.speed = 256;
                this.messageBox.setText("abc");
                return;
            }
        }
        // script header: event id, argument, target; targets from 100 up carry a spawn tile
        afterTalkScreen = Integer.valueOf(textLines[currentRow++]);
        afterTalkAction = Integer.valueOf(textLines[currentRow++]);
        afterTalkMap = Integer.valueOf(textLines[currentRow++]);
        if (afterTalkMap >= 100) {
            spawnTileX = Integer.valueOf(textLines[currentRow++]);
            spawnTileY = Integer.valueOf(textLines[currentRow++]);
        }
        DrawUtil.openPack("/main.pak");
        // Each letter preloads one portrait from /main.pak; 'l' and 'r' share image 44.
        for (int i = 0; i < textLines[currentRow].length(); i++) {
            switch (textLines[currentRow].charAt(i)) {
                case 'D':
                    portraitD = DrawUtil.loadImage(54);
                    break;
                case 'F':
                    portraitF = DrawUtil.loadImage(45);
                    break;
                case 'H':
                    portraitH = DrawUtil.loadImage(41);
                    break;
                case 'K':
                    portraitK = DrawUtil.loadImage(42);
                    break;
                case 'L':
                    portraitL = DrawUtil.loadImage(43);
                    break;
                case 'S':
                    portraitS = DrawUtil.loadImage(40);
                    break;
                case 'l':
                case 'r':
                    portraitLR = DrawUtil.loadImage(44);
                    break;
                default:
                    break;
            }
        }
        DrawUtil.closePack();
        currentRow += 2;
        Sprite player = world.layers[3][0];
        for (int i = 0; i < textLines[currentRow].length(); i++) {
            switch (textLines[currentRow].charAt(i)) {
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
        currentRow += 2;
        showLine();
    }

    /**
     * Adds a follower copied from the template and starts the slide-in: talk phase 1 with
     * followerPhase 1, with the camera following it in mode 2. A leader facing 6 is turned to face
     * 2 first.
     */
    private void spawnFollower(Sprite leader, int templateIndex) {
        Sprite follower = world.templates[templateIndex].copy();
        if (leader.facing == 6) {
            leader.rotate(2);
        }
        switch (templateIndex) {
            case 17:
                follower.setPosition3d(leader.posX, leader.posY, 0);
                follower.rotate(2);
                break;
            case 19:
                follower.setPosition3d(leader.posX, leader.posY, 0);
                break;
            default:
                break;
        }
        followerTimer = 10;
        world.addToLayer(follower.layer, follower);
        nextTalkPhase = 1;
        followerPhase = 1;
        cameraMode = 2;
        focusSprite = follower;
    }

    /**
     * A speaker line is followed by its text line, hence the pre-increment. Portraits go on the
     * right (side 0); 'H' sets side 1 afterwards, which draws on the left.
     */
    private void showPortraitLine(Image image) {
        portraitSide = 0;
        portrait = image;
        talkPhase = 0;
        portraitReveal = 0;
        messageBox.setText(textLines[++currentRow]);
    }

    private void showLine() {
        // the first character of a line tells who speaks it
        switch (textLines[currentRow].charAt(0)) {
            case '5':
                {
                    portrait = null;
                    talkPhase = 2;
                    messageBox.width = screenWidth - 10;
                    messageBox.setText(textLines[++currentRow]);
                    return;
                }
            case 'B':
                {
                    portrait = null;
                    messageBox.width = screenWidth - 10;
                    talkPhase = 2;
                    messageBox.setText("\u767e\u59d3 \uff1a " + textLines[++currentRow]);
                    return;
                }
            case 'C':
                {
                    portrait = null;
                    talkPhase = 2;
                    messageBox.width = screenWidth - 10;
                    messageBox.setText("\u8f66\u592b \uff1a " + textLines[++currentRow]);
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
                    talkPhase = 2;
                    messageBox.width = screenWidth - 10;
                    messageBox.setText("\u5c0f\u8273 \uff1a" + textLines[++currentRow]);
                    return;
                }
            case 'H':
                showPortraitLine(portraitH);
                portraitSide = 1;
                return;
            case 'J':
                {
                    portrait = null;
                    talkPhase = 2;
                    messageBox.width = screenWidth - 10;
                    messageBox.setText("\u59dc\u4e09 \uff1a" + textLines[++currentRow]);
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
                    talkPhase = 2;
                    messageBox.width = screenWidth - 10;
                    messageBox.setText("\u8001\u5976\u5976 \uff1a " + textLines[++currentRow]);
                    return;
                }
            case 'S':
                showPortraitLine(portraitS);
                return;
            case 'Z':
                {
                    portrait = null;
                    talkPhase = 2;
                    messageBox.width = screenWidth - 10;
                    messageBox.setText("\u767d\u83b2\u6559\u4f17 \uff1a " + textLines[++currentRow]);
                    return;
                }
            case 'l':
                showPortraitLine(portraitLR);
                return;
            // A line with no known speaker code is itself the text, so currentRow is not advanced.
            default:
                portrait = null;
                talkPhase = 2;
                messageBox.setText(textLines[currentRow]);
                messageBox.width = screenWidth - 10;
                return;
        }
    }

    private void clearFollowers() {
        focusSprite = null;
        enemy = null;
        cameraMode = 0;
        attackerCount = 0;
        activeThrows = 0;
        attackDelay = 0;
    }

    private void loadMap(int targetMap) {
        short[][] mapObjects = world.loadMap(targetMap, GameCanvas.loading ? 50 : 0, 100);
        spawnGroups = new short[0][];
        // 1073741823 (2^30 - 1) means there is no arena. It is wide enough never to limit
        // movement, yet arenaCenterX plus it stays inside int range for centres below 2^30.
        // enemyCap 127 means there is no cap.
        arenaHalfWidth = 1073741823;
        arenaTargetHalfWidth = 1073741823;
        enemyCap = 127;
        clearFollowers();
        if (transferActor != null) {
            world.addToLayer(transferActor.layer, transferActor);
            world.addToLayer(transferActor.children[0].layer, transferActor.children[0]);
            setAction(transferActor, 0, 0);
            transferActor.dataShorts[3] = 0;
            // place the arriving actor at the door leading back to the previous map, else at the spawn tile
            for (int i = mapObjects.length - 1; i >= 0; i--) {
                if (mapObjects[i][0] == 5 && mapObjects[i][4] == canonicalType((byte) previousMapId)) {
                    // Positions are tile centres in 1/64-pixel units. Since + binds before <<,
                    // tile 3 with 16-px tiles gives (48 + 8) << 6 = 3584.
                    transferActor.setFixedPosition(mapObjects[i][1] * world.tileWidth + (world.tileWidth >> 1) << 6, mapObjects[i][2] * world.tileHeight + (world.tileHeight >> 1) << 6);
                    transferActor = null;
                    break;
                }
                if (i == 0) {
                    transferActor.setFixedPosition(spawnTileX * world.tileWidth + (world.tileWidth >> 1) << 6, spawnTileY * world.tileHeight + (world.tileHeight >> 1) << 6);
                    transferActor.parent = null;
                    transferActor = null;
                }
            }
            spawnTileX = -1;
            spawnTileY = -1;
        } else {
            // On a fresh start, a new hero is made from template 0 at the saved tile.
            Sprite hero = world.templates[0].copy();
            hero.setPosition(savedTileX * world.tileWidth + (hero.getWidth() >> 1), savedTileY * world.tileHeight + (hero.getHeight() >> 1));
            hero.layer = 3;
            world.addToLayer(hero.layer, hero);
            initStats(hero);
            hero.parent = null;
        }
        world.refresh();
        world.camera.setOffset(GameCanvas.offsetX, GameCanvas.offsetY);
        world.camera.setSize(GameCanvas.viewWidth, GameCanvas.viewHeight);
        // Half the view in tiles, plus one. A 240-px view with 16-px tiles gives 8, so prepare
        // gets a 17-tile window.
        viewTilesX = (GameCanvas.viewWidth >> 1) / world.tileWidth + 1;
        viewTilesY = (GameCanvas.viewHeight >> 1) / world.tileHeight + 1;
        world.prepare(mapObjects, (viewTilesX << 1) + 1, (viewTilesY << 1) + 1);
        spawnObjects(world.objectsAround(GameCanvas.viewWidth >> 1, GameCanvas.viewHeight >> 1, viewTilesX, viewTilesY));
        world.camera.scrollTo(world.layers[3][0].posX, world.layers[3][0].posY, 100, 100);
    }

    /**
     * Keeps the current player sprite so loadMap can re-add it at the matching door. Queueing
     * screen 3 makes applySettings call loadMap. A walk mission (type 1) completes when the map
     * changes.
     */
    private void changeMap(int newMapId) {
        transferActor = world.layers[3][0];
        previousMapId = this.mapId;
        this.mapId = newMapId;
        GameCanvas.queueScreenNow(3);
        if (missionType == 1) {
            walkCountdown = 0;
            missionDone = 1;
        }
    }

    /**
     * Only doors (sequence 5 and up) count. A door whose switch is 0 is closed, and one with bit 7
     * of extra set is never taken here. The door's switch is set to 1, and its extra is passed on
     * as the destination map.
     */
    private void checkExits(Sprite actor) {
        byte[] hits = world.findCollisions(actor, 0, world.layers[7], 0, -1, true, true);
        if (hits.length > 0) {
            for (int i = 0; i < hits.length; i++) {
                Sprite exit = world.layers[7][hits[i]];
                if (exit.sequence < 5) {
                    return;
                }
                int exitIndex = exit.extra & 0x3f;
                if (getSwitchState(exit) == 0) {
                    return;
                }
                if (exit.spriteId == 5 && exit.extra >> 7 == 0) {
                    boolean pressed = false;
                    // the exit is taken by pressing the key of its direction
                    switch (exit.facing) {
                        case 0:
                            if (GameCanvas.isKeyActive(4100)) {
                                pressed = true;
                            }
                            break;
                        case 2:
                            if (GameCanvas.isKeyActive(32832)) {
                                pressed = true;
                            }
                            break;
                        case 4:
                            if (GameCanvas.isKeyActive(8448)) {
                                pressed = true;
                            }
                            break;
                        case 6:
                            if (GameCanvas.isKeyActive(16400)) {
                                pressed = true;
                            }
                            break;
                        default:
                            break;
                    }
                    if (pressed) {
                        removeGuides();
                        setSwitchState(mapId, exitIndex, 1);
                        changeMap(exit.extra);
                    }
                }
            }
        }
    }

    private void removeGuides() {
        if (guideTileX == -1 && guideTileY == -1) {
            return;
        }
        for (int i = world.layers[7].length - 1; i >= 0; i--) {
            Sprite obj = world.layers[7][i];
            if (obj.sequence == 0) {
                world.removeSprite(obj.layer, obj);
                guideTileX = -1;
                guideTileY = -1;
            }
        }
    }

    private void updateObjects() {
        Sprite player = world.layers[3][0];
        for (int i = world.layers[7].length - 1; i >= 0; i--) {
            Sprite obj = world.layers[7][i];
            switch (obj.spriteId) {
                case 1:
                    break;
                case 5:
                    switch (obj.sequence) {
                        case 0:
                            {
                                // Only the guide arrow (sequence 0, extra 0) is driven here.
                                // Frames 0 and 2 point left and right, and frames 1 and 3 along
                                // the depth axis.
                                if (obj.extra != 0) {
                                    continue;
                                }
                                int guideX = guideTileX * world.tileWidth + (world.tileWidth >> 1);
                                int guideY = guideTileY * world.tileHeight + (world.tileHeight >> 1);
                                if (guideTileX != -1) {
                                    int dx = guideX - player.posX;
                                    int dy = guideY - player.posY;
                                    int cameraRight = world.camera.x + world.camera.width;
                                    short cameraLeft = world.camera.x;
                                    int rowY = (laneBounds[mapId][0] + laneBounds[mapId][1] >> 1) * world.tileWidth;
                                    // keep the guide arrow on screen, pointing towards the target tile
                                    if (dx > 0) {
                                        if (guideTileX * world.tileWidth - cameraRight > 0) {
                                            obj.setPosition(cameraRight - obj.getWidth(), rowY);
                                            if (obj.frameIndex != 2) {
                                                obj.setSequenceFrame(obj.sequence, 2);
                                            }
                                        } else {
                                            obj.setPosition(guideTileX * world.tileWidth + (world.tileWidth >> 1), rowY);
                                            if (dy > 0) {
                                                if (obj.frameIndex != 3) {
                                                    obj.setSequenceFrame(obj.sequence, 3);
                                                }
                                            } else if (obj.frameIndex != 1) {
                                                obj.setSequenceFrame(obj.sequence, 1);
                                            }
                                        }
                                    } else {
                                        if (guideTileX * world.tileWidth - cameraLeft < 0) {
                                            obj.setPosition(cameraLeft + obj.getWidth(), rowY);
                                            if (obj.frameIndex != 0) {
                                                obj.setSequenceFrame(obj.sequence, 0);
                                            }
                                        } else {
                                            obj.setPosition(guideTileX * world.tileWidth + (world.tileWidth >> 1), rowY);
                                            if (dy > 0) {
                                                if (obj.frameIndex != 3) {
                                                    obj.setSequenceFrame(obj.sequence, 3);
                                                }
                                            } else if (obj.frameIndex != 1) {
                                                obj.setSequenceFrame(obj.sequence, 1);
                                            }
                                        }
                                    }
                                    // The arrow hides once the player is within one tile along the
                                    // axis it points along, and while any enemy is alive.
                                    if (Math.abs(guideX - player.posX) < world.tileWidth && obj.frameIndex % 2 == 0
                                            || Math.abs(guideY - player.posY) < world.tileHeight && obj.frameIndex % 2 == 1) {
                                        obj.visible = false;
                                    } else {
                                        if (world.layers[5].length > 0) {
                                            obj.visible = false;
                                            continue;
                                        }
                                        if (!obj.visible && GameCanvas.currentScreen == 0 && GameCanvas.queuedScreen == -1) {
                                            obj.visible = true;
                                        }
                                    }
                                    byte heading = obj.frameIndex;
                                    // Bobs 2 pixels (128 in 1/64 units) one way for 5 frames and
                                    // back for 5; the counter wraps at 100.
                                    if (obj.counter % 10 < 5) {
                                        obj.moveBy(heading % 2 == 0 ? 128 : 0, heading % 2 == 1 ? 128 : 0);
                                    } else {
                                        obj.moveBy(heading % 2 == 0 ? -128 : 0, heading % 2 == 1 ? -128 : 0);
                                    }
                                    if (obj.counter == 100) {
                                        obj.counter = 0;
                                    }
                                    obj.counter++;
                                }
                                continue;
                            }
                        default:
                            obj.nextFrame();
                            continue;
                    }
                default:
                    obj.nextFrame();
                    break;
            }
        }
    }

    private void spawnObjects(short[][] objects) {
        for (int i = objects.length - 1; i >= 0; i--) {
            spawnMapObject(objects[i]);
        }
    }

    /** 按权重从 {@link #spawnGroups} 中抽取一组，并在视野左右两侧生成敌人。 */
    private void spawnWave() {
        if (spawnGroups.length == 0 && world.layers[5].length == 0) {
            arenaHalfWidth = 1073741823;
            arenaTargetHalfWidth = 1073741823;
            enemyCap = 127;
            clearFollowers();
            return;
        }

        int slot = 0;

        if (spawnGroups.length == 0)
            return;
        if (world.layers[5].length >= enemyCap)
            return;

        // Each group weighs count × waves left, so groups of (2 enemies, 3 waves) and (1, 2) weigh
        // 6 and 2, and the first is picked three times as often. A roll at or past the total keeps
        // slot 0.
        int total = 0;
        for (int k = 0; k <= spawnGroups.length - 1; k++) {
            total += spawnGroups[k][1] * spawnGroups[k][2];
        }

        int roll = DrawUtil.randomInt(0, total);
        int acc = 0;
        for (int k = 0; k <= spawnGroups.length - 1; k++) {
            acc += spawnGroups[k][1] * spawnGroups[k][2];
            if (roll < acc) {
                slot = k;
                break;
            }
        }

        short[] wave = spawnGroups[slot];
        if (wave[2] <= 0)
            return;

        for (int a = 0; a < wave[1]; a++) {
            Sprite spawn = world.templates[wave[4]].copy();
            // Kind 8 starts with a 1000-frame timer, and updateAi makes it run off when the timer
            // ends.
            if (spawn.spriteId == 8) {
                spawn.dataInts[8] = 1000;
            }

            // 交替在左右两侧生成，超出地图范围时换到另一侧
            spawnOnRight = !spawnOnRight;
            // The side is overridden only for this enemy; spawnOnRight keeps its toggled value.
            boolean onRight;
            if (spawnOnRight) {
                onRight = (world.camera.x + world.camera.width + spawn.getWidth() - spawn.minX) >= world.tilesWide ? !spawnOnRight : spawnOnRight;
            } else {
                onRight = (world.camera.x - spawn.getWidth() + spawn.minX) <= 0 ? !spawnOnRight : spawnOnRight;
            }
            int x = onRight ? (world.camera.x + world.camera.width + spawn.getWidth() - spawn.minX)
                    : (world.camera.x - spawn.getWidth() + spawn.minX);

            // For a lane of rows 6 to 12 the range is 7. Four lined-up enemies with 16-px tiles
            // then stand 0, 28, 56 and 84 px below the top row's centre.
            int range = laneBounds[mapId][1] - laneBounds[mapId][0] + 1;
            spawn.setFixedPosition3d(x << 6, DrawUtil.randomInt(laneBounds[mapId][0], laneBounds[mapId][1])
                    * world.tileHeight + (world.tileHeight >> 1) << 6, 0);
            world.addToLayer(spawn.layer, spawn);
            if (wave[3] == 1) {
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
                    spawn.setFixedPosition3d(x << 6, laneBounds[mapId][0] * world.tileHeight + (a * world.tileHeight * range / wave[1]) + (world.tileHeight >> 1) << 6, 0);
                }
            }
            initStats(spawn);

            if (world.layers[5].length >= enemyCap)
                break;
        }
        // A wave counts as used even if enemyCap stopped it early. The group is removed once its
        // count reaches 0.
        wave[2]--;
        if (wave[2] == 0) {
            spawnGroups = DrawUtil.resize(spawnGroups, slot, -1);
        }
    }

    /** 为编号恰好是下一个任务的精灵挂上任务标记。 */
    private void attachMissionMarker(Sprite sprite, int nextMission) {
        // A marker is only attached to the trigger of the very next mission. sprite.parent holds
        // the marker, which also stops a second marker being attached. The marker height is taken
        // from the template that matches the trigger kind.
        if (missionDone == 0)
            return;
        if (nextMission == missionId + 1 && sprite.parent == null) {
            Sprite marker = null;
            int headX = sprite.posX, headY = sprite.posY, headZ = 0;

            switch (sprite.dataBytes[0] & 0x3f) {
                case 8:
                {
                    marker = world.templates[22].copy();
                    sprite.parent = marker;
                    world.addToLayer(marker.layer, marker);
                    headX = sprite.posX + 3;
                    headZ = world.templates[20].getHeight();
                    break;
                }
                case 4:
                {
                    marker = world.templates[22].copy();
                    sprite.parent = marker;
                    world.addToLayer(marker.layer, marker);
                    headZ = world.templates[16].getHeight();
                    break;
                }
                case 9:
                {
                    marker = world.templates[22].copy();
                    sprite.parent = marker;
                    world.addToLayer(marker.layer, marker);
                    headZ = world.templates[21].getHeight();
                    break;
                }
                case 10:
                {
                    marker = world.templates[22].copy();
                    sprite.parent = marker;
                    world.addToLayer(marker.layer, marker);
                    headZ = world.templates[18].getHeight();
                    break;
                }
                default:
                    break;
            }
            if (marker != null) {
                marker.setPosition3d(headX, headY, headZ);
            }
        }
    }

    /** 对第 7 层的所有精灵尝试挂上任务标记。 */
    private void updateMissionMarkers() {
        for (int i = 0; i < world.layers[7].length; i++) {
            Sprite sprite = world.layers[7][i];
            if (missionDone == 0)
                break;
            attachMissionMarker(sprite, nextMissionFor(sprite.dataBytes[0]));
        }
    }

    /** 把派生类型映射回其基础类型。 */
    private static int canonicalType(byte type) {
        switch (type) {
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
            case 16:
                return 3;
            default:
                return type;
        }
    }

    /** 按当前曲集和编号把类型映射到实际使用的派生类型。 */
    private int remapType(byte type) {
        switch (mapId) {
            case 0:
                switch (type) {
                    case 1:
                    case 6:
                    case 13:
                        // On map 0 at mission 40, door type 1 becomes 6 and type 2 becomes 11.
                        // canonicalType turns both back, and loadMap uses that to find the door
                        // leading to the previous map.
                        return (missionId < 33) ? 1 : (missionId < 51) ? 6 : 13;
                    case 2:
                    case 11:
                    case 17:
                        return (missionId < 25) ? 2
                                : (missionId < 47) ? 11 : (missionId < 54) ? 17 : 18;
                    case 4:
                    case 10:
                    case 19:
                    case 20:
                        return (missionId < 31) ? 4 : (missionId < 42) ? 10 : (missionId < 53) ? 19 : 20;
                    case 8:
                    case 9:
                    case 12:
                        return (missionId < 20) ? type :
                                (missionId < 39) ? 9 : (missionId < 52) ? 12 : 21;
                    default:
                        return type;
                }
            case 1:
            case 6:
            case 13:
                switch (type) {
                    case 7:
                    case 14:
                    case 15:
                        return (missionId < 35) ? 7 : (missionId < 51) ? 14 : 15;
                    default:
                        return type;
                }
            case 2:
            case 11:
            case 17:
                switch (type) {
                    case 3:
                        return (missionId < 47) ? 3 : 16;
                    default:
                        return type;
                }
            case 7:
            case 14:
            case 15:
                switch (type) {
                    case 1:
                        return 6;
                    default:
                        return type;
                }
            default:
                return type;
        }
    }

    /**
     * 处理一条关卡事件：def[0] 为模板下标，def[1]、def[2] 为格子坐标，
     * def[3]、def[4] 为事件参数。同一格子已有对象时忽略。
     */
    private void spawnMapObject(short[] def) {
        Sprite seed = world.templates[def[0]];
        byte layer = seed.layer;
        Sprite[] bucket = world.layers[layer];

        switch (seed.spriteId) {
            case 5: {
                for (int i = bucket.length - 1; i >= 0; i--) {
                    if (bucket[i].tileCol == def[1] && bucket[i].tileRow == def[2]) {
                        return;
                    }
                }
                Sprite spawn;
                // Bit 7 of def[4] marks a mission trigger, whose low six bits pick its row of
                // missionsByTrigger. Without bit 7 the object is a door to map remapType(def[4]),
                // shown according to its switch.
                if ((def[4] & 0x80) != 0) {
                    spawn = seed.copy();
                    spawn.visible = true;
                    spawn.dataBytes[0] = (byte) def[4];
                    int nextMission = nextMissionFor(def[4]);
                    if (nextMission == -1) {
                        spawn.extra = -1;
                    } else {
                        spawn.extra = (byte) nextMissionFor(spawn.dataBytes[0]);
                        spawn.setSequence(missionTable[spawn.extra][0][0]);
                    }
                    spawn.setFixedPosition3d(def[1] * world.tileWidth + (world.tileWidth >> 1) << 6, def[2] * world.tileHeight + (world.tileHeight >> 1) << 6, 0);
                    spawn.visible = false;
                    attachMissionMarker(spawn, nextMission);
                } else {
                    spawn = seed.copy();
                    spawn.setFixedPosition3d(def[1] * world.tileWidth + (world.tileWidth >> 1) << 6, def[2] * world.tileHeight + (world.tileHeight >> 1) << 6, 0);
                    spawn.extra = (byte) remapType((byte) def[4]);
                    spawn.setSequence(5);
                    spawn.visible = false;
                    applySwitchState(spawn);
                }
                spawn.tileCol = (byte) def[1];
                spawn.tileRow = (byte) def[2];
                // def[3] values 0 to 3 give facings 4, 2, 0 and 6; checkExits matches each facing
                // with its direction key.
                switch (def[3]) {
                    case 0:
                        spawn.facing = 4;
                        break;
                    case 1:
                        spawn.facing = 2;
                        break;
                    case 2:
                        spawn.facing = 0;
                        break;
                    case 3:
                        spawn.facing = 6;
                        break;
                    default:
                        break;
                }
                world.addToLayer(spawn.layer, spawn);
                return;
            }
            case 8:
                // Kind 8 with def[3] == 1 is a static copy on layer 9. Otherwise it falls into the
                // default case and acts as an enemy spawn.
                if (def[3] == 1) {
                    for (int i = bucket.length - 1; i >= 0; i--) {
                        if (bucket[i].tileCol == def[1] && bucket[i].tileRow == def[2]) {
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
                if ((def[4] & 0x80) == 0) {
                    // 只记录刷怪参数，已设置时忽略
                    if (arenaHalfWidth != 1073741823)
                        return;
                    // Arena data: bits 4-5 give the half width in units of half the camera height,
                    // and the low four bits give the enemy cap. def[4] = 0x25 gives a half width
                    // of 2 × (height / 2) and a cap of 5. Later entries overwrite these until the
                    // camera starts narrowing the arena.
                    arenaTargetHalfWidth = (def[4] >> 4 & 0x3) * (world.camera.height >> 1);
                    enemyCap = def[4] & 0xf;
                    arenaCenterX = def[1] * world.tileWidth + (world.tileWidth >> 1);
                    return;
                }

                // def[3] == 3 places one enemy at the tile now. When the low seven bits of def[4]
                // are zero, kinds 3, 11 and 12 become the strong variant (dataBytes[18] = 1) and
                // face the other way.
                if (def[3] == 3) {
                    Sprite copy = seed.copy();
                    copy.setPosition3d(def[1] * world.tileWidth, def[2] * world.tileHeight, 0);
                    world.addToLayer(copy.layer, copy);
                    if ((def[4] & 0x7f) == 0) {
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
                    if (arenaHalfWidth != 1073741823)
                        return;
                    // 追加一组待生成的波次
                    spawnGroups = DrawUtil.resize(spawnGroups, spawnGroups.length, 1);
                    short[] wave = new short[6];
                    spawnGroups[spawnGroups.length - 1] = wave;
                    // A wave entry is built from def[4]. Bit 6 goes to wave[0], bits 4-5 plus one
                    // give the enemies per wave (1-4), bits 1-3 give the number of waves, and bit
                    // 0 lines them up. def[4] = 0xB5 gives 4 enemies, 2 waves, lined up.
                    wave[0] = (byte) (def[4] >> 6 & 1);
                    wave[1] = (byte) ((def[4] >> 4 & 3) + 1);
                    wave[2] = (byte) (def[4] >> 1 & 7);
                    wave[3] = (byte) (def[4] & 1);
                    wave[4] = def[0];
                    wave[5] = def[3];
                }
                world.markTile(def[1], def[2]);
                break;
            }
            case 13: {
                for (int i = bucket.length - 1; i >= 0; i--) {
                    if (bucket[i].tileCol == def[1] && bucket[i].tileRow == def[2]) {
                        return;
                    }
                }
                Sprite copy = seed.copy();
                copy.setFixedPosition3d(def[1] * world.tileWidth + (world.tileWidth >> 1) - 2 << 6, def[2] * world.tileHeight + (world.tileHeight >> 1) + 4 << 6, 0);
                copy.extra = (byte) def[4];
                copy.tileCol = (byte) def[1];
                copy.tileRow = (byte) def[2];
                // Kind 13 sits 2 px left of and 4 px below the tile centre, then moves one more
                // pixel left (-64).
                copy.moveBy(-64, 0);
                world.addToLayer(copy.layer, copy);
                copy.setSequenceFrame(0, copy.extra);
                if (!world.camera.locked) {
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
                    if (bucket[i].tileCol == def[1] && bucket[i].tileRow == def[2]) {
                        return;
                    }
                }
                Sprite copy = seed.copy();
                copy.extra = (byte) def[4];
                copy.tileCol = (byte) def[1];
                copy.tileRow = (byte) def[2];
                world.addToLayer(copy.layer, copy);
                copy.setSequenceFrame(copy.extra, 0);
                if (!world.camera.locked) {
                    copy.visible = false;
                }
                switch (copy.spriteId) {
                    case 14:
                        // Kind 14 floats at z 10 × 640, which is 100 px; kinds 16-21 stand one
                        // tile higher.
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
                    if (bucket[i].tileCol == def[1] && bucket[i].tileRow == def[2]) {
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

    /**
     * Other code refers to buttons by index. 0-3 are the soft keys, 4 the potion, 5 the antidote
     * and 6 the boost, as handleInput uses them, so the placing order here must stay.
     */
    private void buildButtons() {
        GameCanvas.clearButtons();

        Button leftSoft = new Button(Button.LEFT_SOFT, DrawUtil.loadImage(11));
        Button rightSoft = new Button(Button.RIGHT_SOFT, DrawUtil.loadImage(14));
        Button rightAlt = new Button(Button.RIGHT_ALT, DrawUtil.loadImage(12));
        Button leftAlt = new Button(Button.LEFT_ALT, DrawUtil.loadImage(13));

        GameCanvas.placeButton(leftSoft, leftSoft.image.getWidth(), leftSoft.image.getHeight(), GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth - 2, GameCanvas.viewHeight - 4, Graphics.LEFT | Graphics.BOTTOM);
        GameCanvas.placeButton(rightSoft, leftSoft.image.getWidth(), leftSoft.image.getHeight(), GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth - 2, GameCanvas.viewHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
        GameCanvas.placeButton(rightAlt, leftSoft.image.getWidth(), leftSoft.image.getHeight(), GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth - 2, GameCanvas.viewHeight - 4, Graphics.RIGHT | Graphics.BOTTOM);
        GameCanvas.placeButton(leftAlt, leftSoft.image.getWidth(), leftSoft.image.getHeight(), GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth - 2, GameCanvas.viewHeight - 4, Graphics.LEFT | Graphics.BOTTOM);

        rightAlt.enabled = false;
        leftAlt.enabled = false;

        Button potionButton = new Button(Button.PLAIN, DrawUtil.loadImage(15));
        Button antidoteButton = new Button(Button.PLAIN, DrawUtil.loadImage(17));
        Button boostButton = new Button(Button.PLAIN, DrawUtil.loadImage(16));

        int baseX = GameCanvas.offsetX + ((GameCanvas.viewWidth - hudImages.frameWidth(2)) >> 1);
        int baseY = GameCanvas.offsetY + GameCanvas.viewHeight - hudImages.frameHeight(2);

        // The three item buttons sit 19 px apart: antidote at +22, potion at +41 and boost at +60.
        GameCanvas.placeButton(potionButton, 15, 17, baseX + 22 + 19, hudOffset + baseY + 13, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.placeButton(antidoteButton, 15, 17, baseX + 22, hudOffset + baseY + 13, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        GameCanvas.placeButton(boostButton, 15, 17, baseX + 22 + 19 * 2, hudOffset + baseY + 13, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Frame indices are fixed by load order. digitFont 0-9 are digits and 10-11 two extra glyphs,
     * and itemIcons has 0-5. hudImages 0-5 come from images 21-26 and 6-11 from 48-53, then 12 is
     * image 10, 13 is image 33 and 14-16 are images 55-57. panelParts keeps only frames 0 and 1
     * here; the menus append more.
     */
    private void loadImageBanks() {
        digitFont = new ImageBank();
        itemIcons = new ImageBank();
        hudImages = new ImageBank();
        panelParts = new ImageBank();

        DrawUtil.openPack("/main.pak");

        for (int i = 0; i < 10; i++) {
            digitFont.addImage(DrawUtil.loadImage(i));
        }

        digitFont.addImage(DrawUtil.loadImage(37));
        digitFont.addImage(DrawUtil.loadImage(38));

        for (int i = 15; i < 21; i++) {
            itemIcons.addImage(DrawUtil.loadImage(i));
        }

        for (int i = 21; i < 27; i++) {
            hudImages.addImage(DrawUtil.loadImage(i));
        }

        for (int i = 48; i < 54; i++) {
            hudImages.addImage(DrawUtil.loadImage(i));
        }

        hudImages.addImage(DrawUtil.loadImage(10));
        hudImages.addImage(DrawUtil.loadImage(33));

        hudImages.addImage(DrawUtil.loadImage(55));
        hudImages.addImage(DrawUtil.loadImage(56));
        hudImages.addImage(DrawUtil.loadImage(57));

        panelParts.addImage(DrawUtil.loadImage(27));
        panelParts.addImage(DrawUtil.loadImage(28));

        // buildButtons loads from /main.pak and measures hudImages frame 2, so it must run after
        // the banks are filled and before the pack closes.
        buildButtons();

        DrawUtil.closePack();
    }

    /**
     * Adds panelParts frames 2-5 for the item panel; applySettings trims the bank back to two
     * frames when the panel closes.
     */
    private void initDialogPanels() {
        GameCanvas.startLoading();

        DrawUtil.loadTarget = 10;
        DrawUtil.openPack("/main.pak");
        for (int i = 29; i < 29 + 3; i++) {
            panelParts.addImage(DrawUtil.loadImage(i));
        }

        panelParts.addImage(DrawUtil.loadImage(39));

        DrawUtil.loadTarget = 20;

        Button[] menu = new Button[6];
        int[] layout = DrawUtil.layoutRows(menuPanelHeight, 8, 8, 1);

        int platformX = centerX - (panelWidth >> 1);
        int platformY = centerY - (menuPanelHeight >> 1);

        int menuX = platformX + (layout[1] << 1) - (layout[1] >> 1);
        int menuY = platformY + layout[0];

        DrawUtil.loadTarget = 50;

        for (int i = 0; i < menu.length; i++) {
            menu[i] = new Button(Button.PLAIN, itemIcons.frames[i]);
            GameCanvas.placeButton(menu[i], menu[i].image.getWidth(), menu[i].image.getHeight(),
                    menuX, menuY + ((layout[1] + layout[2]) * (i + 1)), 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        }

        DrawUtil.closePack();

        // Seven boxes are made from talk entries 89-95, but only the first six are drawn.
        itemRowBoxes = new MessageBox[7];
        DrawUtil.loadTarget = 70;

        for (int i = 0; i < itemRowBoxes.length; i++) {
            String text = DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", i + 89));
            itemRowBoxes[i] = new MessageBox(1,
                    screenWidth,
                    DIALOG_HEIGHT,
                    -1, 0xFF0000FF, 0, 5);

            itemRowBoxes[i].speed = 256;
            itemRowBoxes[i].setText(text);
        }

        {
            DrawUtil.loadTarget = 80;
            currentRow = 0;
            textLines = DrawUtil.split(DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", 96)), '`');
            int textTop = menuY + (layout[1] + layout[2]) * 6 + layout[1];
            int boxHeight = platformY + menuPanelHeight - textTop - (panelParts.frameHeight(0) << 1);
            infoBox = new MessageBox(0,
                    panelWidth - (panelParts.frameHeight(0) << 1) - 2, boxHeight, -1,
                    0xFF0000FF, 0, 0);
            infoBox.speed = 256;
            infoBox.setText(textLines[currentRow]);
            infoBox.keyCodes = new int[] { 0, 0, 16400, 32832 };
        }

        updateButtons();

        DrawUtil.loadTarget = 100;
    }

    /**
     * 按当前编号处理特殊的暂停演出。
     * introState 为 0 时直接返回 false。
     */
    private boolean updateIntro() {
        Sprite hero = world.layers[3][0];
        if (introState == 0) {
            return false;
        }

        switch (missionId) {
            case 5: {
                // Mission 5: while the hero's rounded tile row is below 9, it walks up at half
                // walking speed and the talk waits. Reaching row 9 ends the intro.
                if ((hero.posY + (world.tileHeight >> 1)) / world.tileHeight > 9) {
                    if (introState == 1) {
                        hero.velY = -WALK_SPEED_Y / 2;
                        hero.setSequence(1);
                        hero.nextFrame();
                        if (hero.children == null) {
                            attachShadow(hero);
                        }
                        applyVelocity(hero);
                        updateShadow(hero.children[0]);
                        introState = 2;
                        if (hero.facing != 6) {
                            hero.rotate(2);
                        }
                    } else if (introState == 2) {
                        hero.nextFrame();
                        applyVelocity(hero);
                        updateShadow(hero.children[0]);
                    }
                    return true;
                } else {
                    introState = 0;
                    setAction(hero, 0, 0);
                    return false;
                }
            }
            case 44: {
                introState = 0;
                Sprite objective = world.templates[11].copy();
                world.add(objective);
                objective.dataBytes[18] = 1;
                initStats(objective);
                objective.setPosition3d(world.camera.x, (laneBounds[mapId][0] + laneBounds[mapId][1] >> 1) * world.laneHeight, 0);
                // From here bosses can be hurt, and they guard only 30% of the time.
                bossGuardChance = 30;
                break;
            }
            default:
                break;
        }

        // Returning true keeps the talk screen waiting this frame.
        return true;
    }

    /**
     * Per-frame update
     */
    public final void handleInput() {
        if (GameCanvas.paused) {
            GameCanvas.queueScreen(7);
            GameCanvas.paused = false;
            return;
        }
        // Mission type 8 waits for a screen transition. A goalCount of 40 or more starts it once
        // and is then held at 39, so later frames only wait for transitionState to return to 0
        // before the mission completes. Mission 1 starts with goalCount 41.
        if (GameCanvas.currentScreen != 8 && GameCanvas.currentScreen != 1 && missionDone == 0 && missionType == 8) {
            if (goalCount >= 40) {
                GameCanvas.startTransition();
                goalCount = 39;
                return;
            }
            if (GameCanvas.transitionState == 0) {
                missionDone = 1;
                goalCount = 0;
                applyMissionFlags();
            }
            return;
        }
        // put the pressed button back in its place
        if (pressedButton != -1) {
            GameCanvas.buttons[pressedButton].x += 4;
            GameCanvas.buttons[pressedButton].y += 6;
            pressedButton = -1;
        }
        Sprite player = world.layers[3][0];
        switch (GameCanvas.currentScreen) {
            case 0:
                if (specialPauseTimer > 0) {
                    specialPauseTimer--;
                    return;
                }
                // check whether the goal is reached
                if (hudOffset == 0 && spawnGroups.length == 0 && world.layers[5].length == 0 && animMode == 0) {
                    // animMode 3 slides the HUD and item tray off screen over 20 frames once no
                    // waves or enemies remain. Mode 4 slides them back when enemies return.
                    // hudOffset is 65 when they are fully out.
                    animMode = 3;
                    animFrame = 1;
                    animLength = 20;
                    animStep = 1;
                } else if ((spawnGroups.length > 0 || world.layers[5].length > 0) && animMode == 0 && hudOffset != 0) {
                    animMode = 4;
                    animFrame = 1;
                    animLength = 20;
                    animStep = 1;
                }
                if (!blocked) {
                    if (GameCanvas.isKeyDown(1179648) || GameCanvas.isButtonTapped(1)) {
                        GameCanvas.queueScreen(7);
                        return;
                    }
                    if (GameCanvas.isKeyDown(65536) || GameCanvas.isButtonTapped(0)) {
                        GameCanvas.queueScreenNow(4);
                        return;
                    }
                    // The potion only works below 100 hp. It heals hpTable[2][potionLevel - 1],
                    // capped at 100, so at level 2 and 70 hp the player ends at 100, not 120.
                    if (pressedButton == -1 && GameCanvas.isKeyDown(1) || GameCanvas.isButtonTapped(4)) {
                        if (itemCounts[0] > 0 && player.dataShorts[0] < 100) {
                            player.dataShorts[0] += hpTable[2][potionLevel - 1];
                            itemCounts[0]--;
                            if (player.dataShorts[0] > 100) {
                                player.dataShorts[0] = 100;
                            }
                        }
                        // Every press moves the button by (-4, -6) whether or not an item was
                        // used; the start of the next frame moves it back.
                        pressedButton = 4;
                        GameCanvas.buttons[pressedButton].x -= 4;
                        GameCanvas.buttons[pressedButton].y -= 6;
                    } else if (pressedButton == -1 && GameCanvas.isKeyDown(1024) || GameCanvas.isButtonTapped(6)) {
                        // The boost sets dataBytes[4] for 300 frames, and updatePlayerSprite
                        // clears it when dataInts[4] runs out.
                        if (itemCounts[1] > 0) {
                            world.layers[3][0].dataBytes[4] = 1;
                            itemCounts[1]--;
                            world.layers[3][0].dataInts[4] = 300;
                        }
                        pressedButton = 6;
                        GameCanvas.buttons[pressedButton].x -= 4;
                        GameCanvas.buttons[pressedButton].y -= 6;
                    } else if (pressedButton == -1 && GameCanvas.isKeyDown(2048) || GameCanvas.isButtonTapped(5)) {
                        // The antidote is only used while poisoned (dataShorts[3] > 0).
                        if (itemCounts[2] > 0 && player.dataShorts[3] > 0) {
                            player.dataShorts[3] = 0;
                            itemCounts[2]--;
                        }
                        pressedButton = 5;
                        GameCanvas.buttons[pressedButton].x -= 4;
                        GameCanvas.buttons[pressedButton].y -= 6;
                    }
                }
                // Players move before enemies, and the camera follows both. spawnObjects runs
                // every frame around the camera centre, which is why spawnMapObject skips tiles
                // that already hold an object.
                updateEffects();
                updatePlayers();
                updateEnemies();
                updateCamera();
                updateProjectiles();
                updateShadows();
                updateAfterimages();
                updateNpcs();
                updateObjects();
                GameCanvas.setTranslation(world.camera.screenX - world.camera.anchorX,
                    world.camera.screenY - world.camera.anchorY);
                spawnObjects(world.areaAt(world.camera.getCenterX(), world.camera.getCenterY()));
                // New waves only spawn while the camera is in free mode 0.
                if (cameraMode == 0) {
                    spawnWave();
                    return;
                }
                break;
            case 1:
                updateNpcs();
                updateCamera();
                if (updateIntro()) {
                    return;
                }
                if (missionType != 6 && missionId != 14 && talkType != 9) {
                    player.setPosition3d(player.posX, player.posY, 0);
                    world.camera.tracking = true;
                    if (player.action != 0) {
                        setAction(player, 0, 0);
                    }
                }
                if (nextTalkPhase >= 0) {
                    talkPhase = nextTalkPhase;
                    nextTalkPhase = -1;
                }
                switch (talkPhase) {
                    case 0:
                        GameCanvas.showButtons = false;
                        // The reveal grows 0, 1, 3, 7 and then clamps at 10, so it takes four
                        // frames before the text phase starts.
                        if (portraitReveal < 10) {
                            portraitReveal += portraitReveal + 1;
                            if (portraitReveal >= 10) {
                                nextTalkPhase = 2;
                                portraitReveal = 10;
                                return;
                            }
                            break;
                        }
                        nextTalkPhase = 2;
                        return;
                    case 1:
                        // Followers slide in for 10 frames (phase 1) and out for 10 (phase 2).
                        // Template 19 moves diagonally and is removed on the way out; clearing
                        // layer 9 at the end drops the rest.
                        switch (followerPhase) {
                            case 1:
                                if (followerTimer > 0) {
                                    followerTimer--;
                                }
                                for (int index = world.layers[9].length - 1; index >= 0; index--) {
                                    Sprite sprite = world.layers[9][index];
                                    if (sprite.spriteId == 17) {
                                        sprite.moveBy(scaled256, 0);
                                    } else if (sprite.spriteId == 19) {
                                        sprite.moveBy(512 * Layout.scale >> 6, MathUtil.toFixed(0, 500));
                                    }
                                    if (followerTimer == 0) {
                                        sprite.rotate(2);
                                    }
                                }
                                if (followerTimer == 0) {
                                    nextTalkPhase = 0;
                                    return;
                                }
                                break;
                            case 2:
                                if (world.layers[9].length == 0) {
                                    followerTimer = 10;
                                }
                                if (followerTimer < 10) {
                                    followerTimer++;
                                }
                                GameCanvas.showButtons = true;
                                for (int index = world.layers[9].length - 1; index >= 0; index--) {
                                    Sprite sprite = world.layers[9][index];
                                    if (sprite.spriteId == 17) {
                                        sprite.moveBy(-scaled256, 0);
                                    } else if (sprite.spriteId == 19) {
                                        sprite.moveBy(-512 * Layout.scale >> 6, MathUtil.toFixed(0, -500));
                                        if (followerTimer == 10) {
                                            world.removeSprite(sprite);
                                        }
                                    }
                                }
                                if (missionId == 43) {
                                    followerTimer = 10;
                                    for (int index = world.layers[9].length - 1; index >= 0; index--) {
                                        Sprite sprite = world.layers[9][index];
                                        if (sprite.spriteId == 8 || sprite.spriteId == 19) {
                                            world.removeSprite(sprite);
                                        }
                                    }
                                }
                                if (followerTimer == 10) {
                                    world.layers[9] = new Sprite[0];
                                    followerPhase = 0;
                                    talkPhase = 0;
                                    closeMessage();
                                    cameraMode = 0;
                                    focusSprite = null;
                                    followerTimer = 0;
                                    if (missionId == 5) {
                                        setAction(player, 18, 0);
                                        blocked = true;
                                    }
                                    return;
                                }
                                break;
                            default:
                                return;
                        }
                        break;
                    case 2:
                        GameCanvas.showButtons = false;
                        // A line advances only after the box reports it is done and the key is
                        // active. After the last line, talks other than talkType 2 leave through
                        // follower phase 2, which ends in closeMessage.
                        if (messageBox != null && messageBox.update() && GameCanvas.isKeyActive(262176)) {
                            if (textLines != null && currentRow < textLines.length - 1) {
                                currentRow++;
                                showLine();
                                return;
                            }
                            if (talkType != 2) {
                                talkPhase = 1;
                                followerPhase = 2;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                GameCanvas.queueScreen(0);
                return;
            case 4:
                if (GameCanvas.isKeyDown(1179648) || GameCanvas.isButtonTapped(2)) {
                    GameCanvas.queueScreen(0);
                }
                infoBox.update();
                if (GameCanvas.isKeyDown(4100)) {
                    // The six info rows wrap both ways: up from 0 goes to 5.
                    currentRow = currentRow > 0 ? currentRow - 1 : 5;
                    infoBox.setText(textLines[currentRow]);
                }
                if (GameCanvas.isKeyDown(8448)) {
                    currentRow = currentRow < 5 ? currentRow + 1 : 0;
                    infoBox.setText(textLines[currentRow]);
                }
                // Buttons 7 to 12 are the six item rows made by initDialogPanels.
                for (int button = 7; button <= 12; button++) {
                    if (GameCanvas.isButtonTapped(button)) {
                        currentRow = button - 7;
                        infoBox.setText(textLines[currentRow]);
                    }
                }
                return;
            case 5:
                if (nextShopPage >= 0) {
                    shopPage = nextShopPage;
                    nextShopPage = -1;
                    openShopPage();
                }
                updateMenu();
                return;
            case 7:
                switch (GameCanvas.handleMenuInput()) {
                    case -2:
                        GameCanvas.queueScreen(0);
                        return;
                    case 1:
                        GameCanvas.goToScreen(2);
                        break;
                    default:
                        break;
                }
                return;
            case 8:
                world.layers[3][0].counter++;
                // The ending ignores the key for the first 50 frames.
                if (world.layers[3][0].counter > 50 && GameCanvas.isKeyActive(262176)) {
                    GameCanvas.goToScreen(2);
                }
                return;
            case 9:
                return;
            default:
                break;
        }
    }

    /**
     * What follows when a message is closed
     */
    private void closeMessage() {
        if (messageBox == null) {
            return;
        }
        if (cameraMode == 4 || cameraMode == 5) {
            cameraMode = 0;
        }
        if (missionId == 61) {
            currentRow = 0;
            textLines = null;
            messageBox = null;
            portraitLR = null;
            GameCanvas.queueScreenNow(8);
            GameCanvas.buttons[0].enabled = false;
            return;
        }
        // Missions 11, 17, 28, 30, 45 and 57 set rewardPending in startMission, and the reward is
        // granted here when their talk closes. Missions 17 and 30 give 3 of item 1 or item 2,
        // capped at 99, and open shop levels 1 and 2.
        if (rewardPending) {
            switch (missionId) {
                case 11:
                case 28:
                case 45:
                case 57:
                    talkType = 3;
                    noticeTexts = DrawUtil.resize(noticeTexts, noticeTexts.length, 1);
                    noticeTexts[noticeTexts.length - 1] = noticeLabels[8];
                    noticeTimers = DrawUtil.resize(noticeTimers, noticeTimers.length, 1);
                    noticeTimers[noticeTimers.length - 1] = 62;
                    break;
                case 17:
                    talkType = 3;
                    noticeTexts = DrawUtil.resize(noticeTexts, noticeTexts.length, 1);
                    noticeTexts[noticeTexts.length - 1] = noticeLabels[1];
                    noticeTimers = DrawUtil.resize(noticeTimers, noticeTimers.length, 1);
                    noticeTimers[noticeTimers.length - 1] = 62;
                    if (itemCounts[1] < 100) {
                        itemCounts[1] += 3;
                        if (itemCounts[1] > 99) {
                            itemCounts[1] = 99;
                        }
                    }
                    shopLevel = 1;
                    break;
                case 30:
                    talkType = 3;
                    noticeTexts = DrawUtil.resize(noticeTexts, noticeTexts.length, 1);
                    noticeTexts[noticeTexts.length - 1] = noticeLabels[2];
                    noticeTimers = DrawUtil.resize(noticeTimers, noticeTimers.length, 1);
                    noticeTimers[noticeTimers.length - 1] = 62;
                    if (itemCounts[2] < 100) {
                        itemCounts[2] += 3;
                        if (itemCounts[2] > 99) {
                            itemCounts[2] = 99;
                        }
                    }
                    shopLevel = 2;
                    break;
                default:
                    break;
            }
        }
        rewardPending = false;
        currentRow = 0;
        textLines = null;
        messageBox = null;
        if (GameCanvas.currentScreen == 5 && GameCanvas.menuMode != 0) {
            return;
        }
        // Closing the defeat hint (talkType 9, entry 5) refills hp and reloads the last save and
        // map.
        if (talkType == 9 && talkEntry == 5) {
            world.layers[3][0].dataShorts[0] = 100;
            loadState();
            GameCanvas.queueScreenNow(3);
            portraitS = null;
            return;
        }
        // afterTalkScreen -1 returns to the screen shown before the talk.
        GameCanvas.queueScreen(afterTalkScreen == -1 ? GameCanvas.previousScreen : afterTalkScreen);
        if (afterTalkAction != -1) {
            setAction(world.layers[3][0], afterTalkAction, 0);
        }
        if (afterTalkMap != -1) {
            // Targets of 100 and up had a spawn tile in the script header; the 100 is stripped to
            // get the map id.
            afterTalkMap = afterTalkMap >= 100 ? afterTalkMap - 100 : afterTalkMap;
            setAction(world.layers[3][0], 0, 0);
            changeMap(afterTalkMap);
        }
        portraitH = null;
        portraitS = null;
        portraitK = null;
        portraitL = null;
        portraitLR = null;
        portrait = null;
        portraitReveal = 0;
        if (talkType == 6) {
            GameCanvas.queueScreen(5);
        } else if (talkType == 7) {
            GameCanvas.queueScreen(0);
        }
    }

    private void resetSwitches() {
        switchStates = new byte[switchIds.length][];
        for (int group = 0; group < switchIds.length; group++) {
            switchStates[group] = new byte[switchIds[group].length];
        }
    }

    /**
     * Index of a switch id (0 when it is not found)
     */
    private static int indexOfSwitch(int group, int id) {
        byte[] ids = switchIds[group];
        int found = -1;
        for (int index = 0; index < ids.length; index++) {
            if (id == ids[index]) {
                found = index;
                break;
            }
        }
        // An unknown id falls on slot 0 of its group.
        if (found == -1) {
            return 0;
        }
        return found;
    }

    private int getSwitchState(Sprite sprite) {
        int map = this.mapId;
        int id = sprite.extra & 0x3f;
        return switchStates[map][indexOfSwitch(map, id)];
    }

    private void setSwitchState(int group, int id, int state) {
        switchStates[group][indexOfSwitch(group, id)] = (byte) state;
    }

    private void applySwitchState(Sprite sprite) {
        int map = this.mapId;
        int id = sprite.extra & 0x3f;
        byte state = switchStates[map][indexOfSwitch(map, id)];
        if (state == 0) {
            sprite.visible = false;
            return;
        }
        sprite.visible = true;
        // State 1 shows sequence 5 with mirror 1; state 2 shows sequence 6 with mirror 2.
        sprite.setSequenceFrame(state + 4, 0);
        sprite.mirror = (byte) (state == 1 ? 1 : 2);
    }

    /**
     * Reads the mission data
     */
    private void startMission(int id) {
        missionId = (byte) id;
        if (missionId == 11 || missionId == 17 || missionId == 28 || missionId == 30 || missionId == 45 || missionId == 57) {
            rewardPending = true;
        }
        int[] data = missionTable[id][0];
        int pos = 4;
        missionType = (byte) data[2];
        missionDone = (byte) data[3];
        switch (missionType) {
            case 1:
                walkCountdown = (byte) data[pos++];
                break;
            case 2:
                hideGoalNotice = (byte) data[pos++];
                goalMap = (byte) data[pos++];
                goalCount = (byte) data[pos++];
                goalProgress = 0;
                break;
            case 3:
                targetKind = (byte) data[pos++];
                break;
            case 4:
                goalMap = (byte) data[pos++];
                goalCount = (byte) data[pos++];
                goalProgress = 0;
                break;
            case 5:
                goalMap = (byte) data[pos++];
                break;
            case 6:
                goalMap = (byte) data[pos++];
                goalCount = (byte) data[pos++];
                goalProgress = 0;
                break;
            case 7:
                goalMap = (byte) data[pos++];
                break;
            case 8:
                goalCount = (byte) data[pos++];
                break;
            case 9:
                goalCount = 1;
                break;
            default:
                break;
        }
        // Switch triples are applied after the optional guide. Doors are then remapped for the new
        // progress and redrawn if a triple names them.
        int[][] switches = new int[data[pos++]][3];
        for (int index = 0; index < switches.length; index++) {
            switches[index][0] = data[pos++];
            switches[index][1] = data[pos++];
            switches[index][2] = data[pos++];
        }
        if (data.length > pos) {
            guideTileX = (byte) data[pos++];
            guideTileY = (byte) data[pos];
            Sprite marker = world.sharedSprites[5];
            world.addToLayer(marker.layer, marker);
            marker.visible = false;
        }
        for (int index = 0; index < switches.length; index++) {
            setSwitchState(switches[index][0], switches[index][1], switches[index][2]);
        }
        for (int index = world.layers[7].length - 1; index >= 0; index--) {
            Sprite sprite = world.layers[7][index];
            if (sprite.sequence >= 5) {
                sprite.extra = (byte) remapType(sprite.extra);
                for (int n = 0; n < switches.length; n++) {
                    if ((sprite.extra & 0x3f) == switches[n][1]) {
                        applySwitchState(sprite);
                        break;
                    }
                }
            }
        }
    }

    /**
     * The mission that follows next
     */
    private int nextMissionFor(int flags) {
        // Example: at mission 10, a trigger of kind 4 offers mission 11.
        int[] candidates = missionsByTrigger[flags & 0x3f];
        // Before any mission has started (-1), every trigger offers mission 0.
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
        removeGuides();
        talkType = 0;
        startMission(id);
        GameCanvas.queueScreen(1);
        updateMissionMarkers();
        setAction(world.layers[3][0], 0, 0);
    }

    /**
     * Starts the mission of the trigger found by checkTriggers, on the player's next idle frame.
     * The trigger's extra moves to its next mission (or -1) and its marker is removed. Facings 2
     * and 6 make the camera look ahead (modes 4 and 5). A kind-4 trigger also refills hp.
     */
    private boolean triggerPending() {
        if (pendingTrigger == null) {
            return false;
        }
        removeGuides();
        startMission(pendingTrigger.extra & 0x3f);
        GameCanvas.queueScreen(1);
        pendingTrigger.extra = (byte) nextMissionFor(pendingTrigger.dataBytes[0]);
        updateMissionMarkers();
        if (pendingTrigger.parent != null) {
            world.removeSprite(pendingTrigger.parent.layer, pendingTrigger.parent);
            pendingTrigger.parent = null;
        }
        if (pendingTrigger.extra != -1) {
            pendingTrigger.setSequence(missionTable[pendingTrigger.extra][0][0]);
        }
        if (pendingTrigger.facing == 2) {
            cameraMode = 4;
        } else if (pendingTrigger.facing == 6) {
            cameraMode = 5;
        }
        lastTriggerFlags = pendingTrigger.dataBytes[0];
        if ((lastTriggerFlags & 0x3f) == 4) {
            world.layers[3][0].dataShorts[0] = 100;
            for (int index = 0; index < world.layers[1].length; index++) {
                Sprite sprite = world.layers[1][index];
                if (sprite.spriteId == 16) {
                    updateFacing(sprite, 2, world.layers[3][0]);
                }
            }
        }
        setAction(world.layers[3][0], 0, 0);
        pendingTrigger = null;
        return true;
    }

    /**
     * Contact check with the event points
     */
    private int checkTriggers(Sprite sprite, boolean probeOnly, int range) {
        // Returns 5 if a trigger is already pending, and 3 when a sprite of kind 4, 8, 9 or 10
        // meets the running mission's trigger. Returns 4 for an NPC talk, where kinds 8, 9 and 10
        // set talkType and npcTalkId, and 2 otherwise. The per-frame probe may also set
        // pendingTrigger, but only the key-press path saves the game.
        byte[] hits = world.findCollisions(sprite, range, world.layers[7], 1, -1, probeOnly, false);
        if (hits.length > 0) {
            for (int index = hits.length - 1; index >= 0; index--) {
                if (pendingTrigger != null) {
                    return 5;
                }
                Sprite target = world.layers[7][hits[index]];
                byte flags = target.dataBytes[0];
                if (target.spriteId == 5 && (flags >> 7 & 1) != 0) {
                    if (missionDone == 1 && target.extra == missionId + 1) {
                        if (!probeOnly) {
                            saveState();
                        }
                        talkType = 0;
                        pendingTrigger = target;
                        return 2;
                    }
                    if (missionDone == 0 && target.dataBytes[0] == lastTriggerFlags) {
                        if (sprite.spriteId == 4 || sprite.spriteId == 8 || sprite.spriteId == 9 || sprite.spriteId == 10) {
                            for (int n = 0; n < world.layers[1].length; n++) {
                                Sprite other = world.layers[1][n];
                                if (other.spriteId == 16) {
                                    updateFacing(other, 2, world.layers[3][0]);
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
                                talkType = 5;
                                npcTalkId = 101;
                                break;
                            case 9:
                                talkType = 5;
                                npcTalkId = 100;
                                break;
                            case 10:
                                talkType = 6;
                                npcTalkId = 98;
                                break;
                            default:
                                break;
                        }
                        if (talkType == 5 || talkType == 6) {
                            pendingTrigger = null;
                            return 4;
                        }
                    }
                }
            }
        }
        return 2;
    }

    /**
     * Screen shake (from the top: total frames, amplitude, elapsed frames; the sign is the direction)
     */
    private void updateShake() {
        int sign = shake > 0 ? 1 : -1;
        shake = Math.abs(shake);
        // Example: 983552 = 15 << 16 | 2 << 8, which is 15 frames at amplitude 2. The shift on
        // even frames then runs 2, 1, 1, 1, … pixels, with odd frames at 0. The total frame count
        // must not be 0.
        int total = (shake & 0xff0000) >> 16;
        int frame = shake & 0xff;
        int amplitude = (shake & 0xff00) >> 8;
        int offset = amplitude * (total - frame) / total;
        int shift = frame % 2 == 0 ? offset : 0;
        world.camera.setOffset(GameCanvas.offsetX, GameCanvas.offsetY + shift * sign);
        if (frame == total) {
            shake = 0;
            return;
        }
        // Only the low byte grows, and it never carries, because the frame stops at the total.
        shake++;
        shake *= sign;
    }

    /**
     * Camera modes: 0 follows the player with a lead of viewWidth / 6 ahead of its facing, 1
     * frames a hit victim and holds enemy attacks through attackDelay, 2 frames a follower and 3
     * waits. 4 and 5 look ahead from a trigger facing right or left. Every target is clamped so
     * the camera stays inside the arena.
     */
    private void updateCamera() {
        ++timer;
        if (timer == Integer.MAX_VALUE) {
            timer = 0;
        }

        Sprite player = world.layers[3][0];
        int halfWidth = world.camera.width >> 1;
        int leftLimit = arenaCenterX - arenaHalfWidth + halfWidth;
        int rightLimit = arenaCenterX + arenaHalfWidth - halfWidth;
        // the direction is checked only after states 2 and 3
        boolean checkFacing = false;

        switch (cameraMode) {

            case 0: {
                world.camera.scrollTo(world.camera.getCenterX(), player.posY, 25, 25);
                // The arena narrows toward its target, but never to less than the player's
                // distance from its centre plus half the screen, so the player is never left
                // outside. Within 3 px it snaps to the target.
                if (arenaHalfWidth != arenaTargetHalfWidth) {
                    int targetX = Math.abs(arenaCenterX - player.posX) + world.camera.width / 2;
                    if (arenaTargetHalfWidth < targetX) {
                        arenaHalfWidth = arenaHalfWidth < targetX ? arenaHalfWidth : targetX;
                        if (Math.abs(arenaTargetHalfWidth - arenaHalfWidth) < 3) {
                            arenaHalfWidth = arenaTargetHalfWidth;
                        }
                    } else {
                        arenaHalfWidth = arenaTargetHalfWidth;
                    }
                }
                int alignedX = DrawUtil.clamp(
                    player.facing == 2 ?
                        player.posX + cameraLead : player.posX - cameraLead,
                    leftLimit, rightLimit);

                world.camera.scrollTo(alignedX, player.posY - (player.getHeight() >> 1),
                    25, 25);
                break;
            }

            case 1:
                attackDelay = 5;
                if (focusSprite.posX > player.posX) {
                    world.camera.scrollTo(
                        DrawUtil.clamp(focusSprite.posX,
                            leftLimit,
                            player.posX + (world.camera.width >> 1) - (player.getWidth() >> 1)),
                        focusSprite.posY,
                        25, 25);
                    focusFacing = 2;
                } else {
                    world.camera.scrollTo(
                        DrawUtil.clamp(focusSprite.posX,
                            player.posX + (player.getWidth() >> 1) - (world.camera.width >> 1),
                            rightLimit),
                        focusSprite.posY,
                        35, 35);
                    focusFacing = 6;
                }
                break;

            case 2:
                if (focusSprite.posX > player.posX) {
                    world.camera.scrollTo(
                        DrawUtil.clamp(focusSprite.posX,
                            leftLimit,
                            player.posX + (world.camera.width >> 1) - (player.getWidth() >> 1)),
                        focusSprite.posY,
                        25, 25);
                } else {
                    world.camera.scrollTo(
                        DrawUtil.clamp(focusSprite.posX,
                            player.posX + (player.getWidth() >> 1) - (world.camera.width >> 1),
                            rightLimit),
                        focusSprite.posY,
                        35, 35);
                }
                spawnObjects(world.areaAt(world.camera.getCenterX(), world.camera.getCenterY()));
                checkFacing = true;
                break;
            case 3:
                checkFacing = true;
                break;
            case 4:
                world.camera.scrollTo(
                    DrawUtil.clamp(player.posX - (player.getWidth() >> 1) + (world.camera.focusWidth >> 1),
                        leftLimit,
                        rightLimit),
                    player.posY - (player.getHeight() >> 1),
                    25, 25);
                spawnObjects(world.areaAt(world.camera.getCenterX(), world.camera.getCenterY()));
                break;
            case 5:
                world.camera.scrollTo(
                    DrawUtil.clamp(player.posX + (player.getWidth() >> 1) - (world.camera.focusWidth >> 1),
                        leftLimit,
                        rightLimit),
                    player.posY - (player.getHeight() >> 1),
                    25, 25);
                spawnObjects(world.areaAt(world.camera.getCenterX(), world.camera.getCenterY()));
                break;
        }

        // Modes 2 and 3 end when the player turns away from the focus or walks away from it.
        if (checkFacing && (player.facing != focusFacing || focusFacing == 2 && inputX > 0 ||
                focusFacing == 6 && inputX < 0)) {
            cameraMode = 0;
        }

        // Map 1 shakes all the time: a random shake every 50 frames, and otherwise a gentle one
        // (15 frames, amplitude 2).
        if (mapId == 1) {
            if (timer % 50 == 0) {
                shake = (DrawUtil.randomInt(4, 8) << 8) + (DrawUtil.randomInt(2, 8) << 16);
            } else if (shake == 0) {
                shake = 983552;
            }
        }

        if (shake != 0) updateShake();
    }

    private void updateEffects() {
        for (int index = world.layers[8].length - 1; index >= 0; --index) {
            updateEffect(world.layers[8][index]);
        }
    }

    private void updateEffect(Sprite unit) {

        switch (unit.spriteId) {

            case 4:

                switch (unit.sequence) {

                    case 0:
                    case 2:
                    case 3:
                    case 4:
                        if (unit.advanceFrame())
                        {
                            world.removeSprite(8, unit);
                        }
                        return;

                    // Sequence 1 is the marker from spawnChild. It follows its owner (children[0])
                    // and lives for counter frames, then unlinks itself from the owner's
                    // children[1].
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
                            world.removeSprite(unit.layer, unit);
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

    private void updatePlayers() {
        for (int index = world.layers[3].length - 1; index >= 0; --index) {
            updatePlayer(world.layers[3][index]);
        }
    }

    private void updatePlayer(Sprite unit) {
        // Each axis is -1, 0 or 1; opposite keys cancel.
        inputX = (GameCanvas.isKeyActive(16400) ? -1 : 0)
            + (GameCanvas.isKeyActive(32832) ? 1 : 0);
        inputY = (GameCanvas.isKeyActive(4100) ? -1 : 0)
            + (GameCanvas.isKeyActive(8448) ? 1 : 0);

        // A positive count is hit-stop shaking and a negative one an attacker freeze; the player
        // does nothing else meanwhile. Action 19 turns the background red during its freeze.
        if (unit.dataBytes[0] > 0) {
            --unit.dataBytes[0];
            oscillate(unit);
            return;

        } else if (unit.dataBytes[0] < 0) {
            if (unit.action == 19) {
                backgroundColor = 16711680;
            }
            ++unit.dataBytes[0];
            if (unit.dataBytes[0] == 0) {
                backgroundColor = 0;
            }
            return;
        }

        if (unit.children == null) {
            attachShadow(unit);
        }

        if (knockdownMeter > 0) {
            --knockdownMeter;
        }

        applyRoute(unit);
        updatePlayerSprite(unit);
        runActionScript(unit);
        applyAttackHits(unit);
        keepInsideBounds(unit);
        checkTriggers(unit, true, 0);

        // Each hint shows once, and the flags are saved. Bit 1 is poison, 2 low hp, 4 and 8 the
        // first throws by kinds 3 and 8, and 16 a full gauge; 31 means all have been shown. Only
        // one hint may start per frame.
        if (hintFlags == 31)
        {
            return;
        }

        if ((hintFlags & 2) == 0 && unit.dataShorts[0] < 50) {
            talkType = 0x9;
            talkEntry = 1;
            hintFlags |= 2;

            GameCanvas.queueScreen(1);

        } else if ((hintFlags & 1) == 0 && unit.dataShorts[3] > 0) {
            talkType = 0x9;
            talkEntry = 0;
            hintFlags |= 1;

            GameCanvas.queueScreen(1);

        } else if ((hintFlags & 16) == 0 && unit.dataShorts[1] == 100) {
            talkType = 0x9;
            talkEntry = 4;
            hintFlags |= 16;

            GameCanvas.queueScreen(1);
        }
    }

    private void updateEnemies() {
        for (int index = world.layers[5].length - 1; index >= 0; --index) {
            updateEnemy(world.layers[5][index]);
        }
    }

    private void initStats(Sprite unit) {
        // Example: missionId 25 with dataBytes[18] 0 gives tier 1 and 120 hp. dataShorts[0] is hp
        // and dataShorts[2] the trailing bar value.
        int tier = missionId < 20 ? 0 : missionId < 51 ? 1 : 2;

        switch (unit.spriteId) {

            case 0:
                unit.dataShorts[0] = 100;
                break;

            case 1:
                unit.dataShorts[2] = unit.dataShorts[0] = (short) hpTable[unit.dataBytes[18]][tier];
                break;

            case 2:
                unit.dataShorts[2] = unit.dataShorts[0] = (short) hpTable[unit.dataBytes[18]][tier];
                break;

            case 3:
                // A kind 3 spawned in line (dataBytes[10] == 1) gets 20 hp, unless it is the
                // strong variant.
                unit.dataShorts[2] = unit.dataShorts[0] = unit.dataBytes[10] == 1 ? 20 : (short) hpTable[unit.dataBytes[18]][tier];
                if (unit.dataBytes[18] == 1) unit.dataShorts[2] = unit.dataShorts[0] = (short) hpTable[unit.dataBytes[18]][tier];
                break;

            case 11:
                unit.dataShorts[0] = (short) hpTable[unit.dataBytes[18]][tier];
                unit.dataShorts[2] = (short) hpTable[unit.dataBytes[18]][tier];
                unit.dataBytes[16] = 0x1;
                break;

            case 12:
                unit.dataShorts[0] = (short) hpTable[unit.dataBytes[18]][tier];
                unit.dataShorts[2] = (short) hpTable[unit.dataBytes[18]][tier];
                unit.dataBytes[16] = 0x1;
                break;
        }

        // From mission 31 on, kinds 2, 11 and 12 can poison the player (see applyAttackHits).
        if (missionId > 30 && (unit.spriteId == 2 ||
            unit.spriteId == 11 || unit.spriteId == 12)) {
            unit.dataBytes[4] = 0x1;
        }
    }

    private void updateEnemy(Sprite unit) {
    
        // The shown bar value trails hp by a quarter of the gap per frame, at least 1, so a drop
        // from 100 to 60 shows 90, 83, 78 and so on.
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
            attachShadow(unit);
        }
        
        applyRoute(unit);
        updateAi(unit);
        runActionScript(unit);

        // After a player grab, enemy attacks do not land for enemyHitPause frames.
        if (enemyHitPause > 0) {
            --enemyHitPause;
        } else {
            applyAttackHits(unit);
        }
    }

    // Shakes along X while dataBytes[0] counts down.
    private static void oscillate(Sprite unit) {
        // The first frame saves the base X in dataInts[1]. X then flips 1 px to either side each
        // frame, and the base is restored when the count reaches 0.
        if (unit.dataBytes[1] == 0) {
            unit.dataInts[1] = unit.fixedX;
            unit.dataBytes[1] =  (byte) (unit.facing == 2 ? -1 : 1);
        }
        unit.setFixedPosition(unit.dataInts[1] + (unit.dataBytes[1] << 6), unit.fixedY);
        unit.dataBytes[1] *= -1;
        if (unit.dataBytes[0] == 0) {
            unit.dataBytes[1] = 0;
            unit.setFixedPosition(unit.dataInts[1], unit.fixedY);
            unit.dataInts[1] = 0;
        }
    }

    private void handleStateChange(Sprite actor) {
        // Any hit victim other than the player or kind 7 becomes the enemy shown in the HUD bar
        // for 30 frames.
        if (actor.spriteId != 0 && actor.spriteId != 7) {
            enemy = actor;
            enemy.counter = 30;
        }

        switch (actor.spriteId) {

            case 0: 
                return;

            case 1:
            case 2:
                if (actor.children[1] != null) {
                    actor.children[1].counter = 0;
                }
                // Kinds 1 and 2 give up their attacker slot when hit, then fall through with kind
                // 12 to drop a dart parent.
                if (actor.dataBytes[10] == 1) {
                    actor.dataBytes[10] = 0;
                    --attackerCount;
                }
            case 12:
                if (actor.parent != null) {
                    if (actor.parent.spriteId == 10) {
                        world.removeSprite(actor.parent);
                        actor.parent = null;
                    }
                }
                break;

            case 3:
                switch (actor.action) {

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

    /**
     * Row 3 of the action table. data[0] holds flags, and the values after it are read in the
     * order the flags are tested below, starting again for each victim. For example,
     * actionTable[2][2][3] = {1048871, 5, 5, scaled256, 2, 2, 3, 1, 0, 15}. Here 1048871 =
     * 0x100000 | 0x100 | 0x20 | 4 | 2 | 1, which gives 5 frames of hit-stop, 5 damage and push
     * speed scaled256. It then gives a hit effect chosen from the two (attacker kind, sequence)
     * pairs (2, 3) and (1, 0), and action 15 for the victim.
     */
    private void applyAttackHits(Sprite unit) {
        if (unit.spriteId == 8) {
            return;
        }

        int[][][] actions = actionTable[
            unit.spriteId == 1
            || unit.spriteId == 3
            || unit.spriteId == 11
            || unit.spriteId == 12
            ? 2 : unit.spriteId];
        int[] data = actions[unit.action][3];

        if (data == null) {
            return;
        }

        int pos = 0;
        // Extra target layers (flag 0x1000) come first: data[1] is their count and data[2..] are
        // the layers. Slot 0 is always the opposing side: layer 5 for the player and layer 3 for
        // everyone else.
        int[] targetLayers;
        // flag 0x1000: data[1] holds the number of extra target layers
        if (DrawUtil.hasFlag(data[0], 0x1000)) {
            pos += 2;
            targetLayers = new int[data[1] + 1];
            for (int i = 1; i <= targetLayers.length - 1; i++) {
                targetLayers[i] = data[pos++];
            }
        } else {
            targetLayers = new int[1];
        }

        targetLayers[0] = unit.spriteId == 0 ? 5 : 3;

        for (int n = 0; n <= targetLayers.length - 1; n++) {

            byte[] hits = unit.hitBox.ids[2] == 1 ? world.findCollisions(unit, 2, world.layers[targetLayers[n]], 1, -1, false, false) : null;

            int handled = 0;

            if (hits == null || hits.length <= 0) {
                continue;
            }

            for (int i = hits.length - 1; i >= 0; --i) {
                Sprite victim = world.layers[targetLayers[n]][hits[i]];

                if (blocked && victim.spriteId == 0) {
                    break;
                }

                if (cameraMode == 3 && victim.spriteId == 0) {
                    cameraMode = 0;
                }

                if (victim.spriteId == 0 && victim.dataBytes[6] > 0) {
                    continue;
                }
                if (victim.spriteId == 8 || victim.action == 39) {
                    return;
                }
                short oldHp = 0;

                // dataBytes[2] remembers which action last hit this victim, so one swing hits it
                // only once. The player's action 19 may hit again and keeps the victim as its
                // parent. Idle actions reset the field to -1.
                if (victim.dataBytes[2] == unit.action) {
                    if (unit.spriteId != 0 || unit.action != 19) {
                        continue;
                    }
                    unit.parent = victim;
                } else {
                    victim.dataBytes[2] = unit.action;
                }

                handleStateChange(victim);
                // Arguments start right after the layer list, or at data[1] when there is no list.
                int argPos = pos == 0 ? 1: pos;

                // With flag 0x4000, only non-player victims in sequence 0, 1, 2, 8 or 9 take the
                // hit.
                if (DrawUtil.hasFlag(data[0], 0x4000)
                    && !((
                        victim.sequence == 0 ||
                        victim.sequence == 1 ||
                        victim.sequence == 2 ||
                        victim.sequence == 8 ||
                        victim.sequence == 9)
                    && victim.spriteId != 0)) {
                    continue;
                }

                // A hit enemy goes to AI state 11 with a 5-frame stun before it chooses again; the
                // strong kind-3 variant gets no stun. The attacker opens its combo window
                // (dataBytes[3] = 1), which applyTimedAction reads.
                if (victim.layer == 5) {
                    unit.dataBytes[3] = 1;
                    victim.dataBytes[5] = 11;
                    victim.dataBytes[6] = 5;
                    if (victim.spriteId == 3 && victim.dataBytes[18] == 1) {
                        victim.dataBytes[6] = 0;
                    }
                }

                victim.velY = 0;

                byte victimAction = victim.action;
                byte victimFrame = 0;
                if (victim.dataBytes.length > 16 && victim.dataBytes[16] == 1) {
                    if (victimAction == 29) {
                        victimFrame = victim.frameIndex;
                    }
                }

                setAction(victim, 3, 0);

                if (DrawUtil.hasFlag(data[0], 0x10000) ?
                    unit.facing == victim.facing
                    : unit.posX > victim.posX ? victim.facing == 6 : victim.facing == 2) {
                    victim.rotate(2);
                }

                // Hit-stop: the attacker freezes for n frames (stored as a negative count) while
                // the victim shakes for n frames. updatePlayer and updateEnemy count both back to
                // 0.
                if (DrawUtil.hasFlag(data[0], 1)) {
                    unit.dataBytes[0] = (byte) -data[argPos];
                    victim.dataBytes[0] = (byte)  data[argPos++];
                }
                if (DrawUtil.hasFlag(data[0], 2)) {
                    if (victim.spriteId == 0) {
                        if (unit.dataBytes.length > 4 && unit.dataBytes[4] == 1) {
                            if (DrawUtil.randomInt(0, 3) == 0) {
                                victim.dataShorts[3] = 300;
                            }
                        }
                    }
                    oldHp = victim.dataShorts[0];
                    // While bossGuardChance is 100, a boss hit first halves the player's hp. The
                    // bosses themselves lose nothing, because their hp is put back right after.
                    // Mission 44's intro lowers the chance to 30.
                    if ((unit.spriteId == 11 || unit.spriteId == 12)
                        && bossGuardChance == 100
                        && victim.spriteId == 0) {
                        victim.dataShorts[0] >>= 1;
                    }
                    victim.dataShorts[0] -= data[argPos++];
                    if (victim.dataShorts[0] < 0) {
                        victim.dataShorts[0] = 0;
                    }
                    if (bossGuardChance == 100 && (victim.spriteId == 12 || victim.spriteId == 11)) {
                        victim.dataShorts[0] = oldHp;
                        victim.dataShorts[2] = oldHp;
                    }
                }
                if (DrawUtil.hasFlag(data[0], 0x4)) {
                    if (victim.spriteId != 0) {
                        victim.velX = data[argPos++];
                        // speed spread for the second and later targets
                        if (handled > 0 && victim.velX - 512 > 0) {
                            victim.velX += DrawUtil.randomInt(-(victim.velX - 512), victim.velX - 512);
                        }
                        if (DrawUtil.hasFlag(data[0], 0x10000)) {
                            victim.velX = unit.facing == 2 ? victim.velX : -victim.velX;
                        }
                        else {
                            victim.velX = unit.posX < victim.posX ? victim.velX : -victim.velX;
                        }
                        // Flag 0x800 scales the push by the depth gap: velX × (unitSize - |dy|) /
                        // unitSize, which is zero at |dy| == unitSize. Beyond 3 px the victim also
                        // moves in depth. With unitSize 50, dy 10 and velX 640, this gives velX
                        // 512 and velY 204.
                        if (DrawUtil.hasFlag(data[0], 0x800)) {
                            int dy = victim.posY - unit.posY;
                            victim.velX = (victim.velX * (unitSize + (dy > 0 ? -dy : dy))) / unitSize;
                            if (Math.abs(dy) > 3) {
                                victim.velY = 2 * Math.abs(victim.velX) * dy / unitSize;
                            }
                        }
                    } else {
                        victim.velX = data[argPos++];
                        victim.velX = DrawUtil.hasFlag(data[0], 0x10000)
                            ? unit.facing == 2 ? victim.velX : -victim.velX
                            : unit.posX < victim.posX ? victim.velX : -victim.velX;
                    }
                }

                if (DrawUtil.hasFlag(data[0], 0x8)) {
                    victim.velY = data[argPos++];
                }

                if (DrawUtil.hasFlag(data[0], 0x10)) {
                    victim.velZ = data[argPos++];
                    if (handled > 0 && victim.velZ - 512 > 0) {
                        victim.velZ += DrawUtil.randomInt(
                            -(victim.velZ - 512),
                            victim.velZ - 512);
                    }
                }

                if (DrawUtil.hasFlag(data[0], 0x20) && data[argPos] != -1) {
                    Sprite effect = world.templates[4].copy();
                    if (DrawUtil.hasFlag(data[0], 0x100000)) {
                        // pairs (attacker type, animation); without a match the last one is taken
                        int pairCount = data[argPos++];
                        boolean matched = false;

                        for (int c = 0; c < pairCount; ++c) {
                            if (data[argPos++] == unit.spriteId) {
                                effect.setSequence(data[argPos++]);
                                matched = true;
                            } else {
                                argPos++;
                            }
                        }
                        if (!matched) {
                            effect.setSequence(data[argPos - 1]);
                        }
                    } else {
                        effect.setSequence(data[argPos++]);
                    }
                    world.addToLayer(8, effect);
                    short[] hitPoint = computeOverlap(unit, 2, victim, 0);
                    effect.setFixedPosition3d(
                        hitPoint[0] << 6,
                        hitPoint[1] << 6,
                        hitPoint[2] << 6);
                }
                if (DrawUtil.hasFlag(data[0], 0x40)) {
                    cameraMode = 1;
                    focusSprite = victim;
                }
                if (DrawUtil.hasFlag(data[0], 0x80)) {
                    pushApart(unit, victim);
                }
                if (DrawUtil.hasFlag(data[0], 0x100)) {
                    setAction(victim, data[argPos++], 0);
                }
                if (DrawUtil.hasFlag(data[0], 0x2000)) {
                    // pairs (target type, action)
                    int pairCount = data[argPos++];
                    for (int c = 0; c < pairCount; ++c) {
                        if (data[argPos] != victim.spriteId) {
                            argPos += 2;
                        } else {
                            argPos++;
                            setAction(victim, data[argPos++], 0);
                        }
                    }
                }
                if (DrawUtil.hasFlag(data[0], 0x400)) {
                    shake = data[argPos++];
                }

                // A boss already guarding (action 29) stays in it at the same frame. A boss that
                // is idle or walking guards with a bossGuardChance percent chance: the damage is
                // undone and it plays action 29.
                if (victim.spriteId == 11 || victim.spriteId == 12) {
                    if (victimAction == 29) {
                        setAction(victim, 29, 0);
                        victim.frameIndex = victimFrame;
                        victim.dataBytes[9] = 0;
                        victim.velZ = 0;
                        cameraMode = 0;
                    } else if ((victimAction == 0 || victimAction == 1) && DrawUtil.randomInt(0, 100) < bossGuardChance) {
                        victim.dataShorts[0] = oldHp;
                        setAction(victim, 29, 0);
                        victim.dataBytes[8] = (byte) DrawUtil.randomInt(4, 5);
                        victim.dataBytes[9] = 0;
                        victim.velZ = 0;
                        cameraMode = 0;
                    }
                }

                // A non-player left at 0 hp after the hit reaction is flung away from the attacker
                // (velX ±640, velZ 832).
                if (victim.spriteId != 0 && victim.dataShorts[0] == 0 && victim.action == 3) {
                    setAction(victim, 6, 0);
                    victim.velX = unit.posX > victim.posX ? -640 : 640;
                    victim.velZ = 832;
                }
                if (victim.spriteId == 0) {
                    // Each hit on the player adds 50 to the knockdown meter, which drops by 1 per
                    // frame. Reaching 190 knocks the player down even with hp left, so four hits
                    // within 10 frames do it (200 - 10 = 190).
                    knockdownMeter += 50;
                    if (knockdownMeter >= 190) {
                        setAction(victim, 24, 0);
                        knockdownMeter = 0;
                        victim.dataBytes[0] = 0;
                        break;
                    } else if (victim.dataShorts[0] <= 0) {
                        setAction(victim, 24, 0);
                        knockdownMeter = 0;
                        victim.dataBytes[0] = 0;
                    }
                }
                if (unit.spriteId == 10) {
                    if (unit.sequence == 5 || unit.sequence == 6 || unit.sequence == 7) {
                        world.removeSprite(unit.children[0].layer, unit.children[0]);
                        unit.children[0] = null;
                        world.removeSprite(unit.layer, unit);
                    }
                }

                // The gauge gain reads data[argPos] without advancing, so it must be the last
                // value of the row. The gauge is capped at 100.
                if (DrawUtil.hasFlag(data[0], 0x80000)) {
                    if (unit.dataShorts[1] < 100) {
                        unit.dataShorts[1] += data[argPos];
                        if (unit.dataShorts[1] > 100) {
                            unit.dataShorts[1] = 100;
                        }
                    }
                }
                handled++;
            }
        }
    }

    private void spawnHitSpark(Sprite unit, int frame) {
        if (unit.frameIndex == frame) {
            Sprite effect = world.templates[4].copy();
            effect.setSequence(4);
            world.addToLayer(8, effect);
            if (effect.facing != unit.facing) {
                effect.rotate(2);
            }
            alignTo(effect, unit, 3, 3, 0);
        }
    }

    /**
     * dataBytes[5] is the AI state. 0 picks a slot, 1 asks for an attack slot, 2 closes in, 3
     * backs off for a while, 4 lines up a charge, 5 steps back when too close and 9 attacks. 10 is
     * busy with an action chain, 11 is stunned, 13 walks to the slot, 14 waits and 15 decides;
     * 17-19 and 21-22 are thrower states. Other fields: [10] holds an attacker slot, [11] is the
     * target slot, [12] the direction around the ring, [14] the current slot and [18] the strong
     * variant. dataInts[4] and [5] are the target point, [6] the attack timer and [7] a cooldown.
     */
    private void updateAi(Sprite actor) {
        final Sprite hero = world.layers[3][0];
        if (actor.parent == null) {
            actor.parent = hero;
        }
        final int xDiff = hero.posX - actor.posX;
        final int yDiff = hero.posY - actor.posY;
        final int rand = DrawUtil.randomInt(0, 199);
        switch (actor.spriteId) {
            case 8: {
                if (actor.dataInts[8] > 0) {
                    --actor.dataInts[8];
                    if (actor.dataInts[8] <= 0) {
                        actor.dataBytes[5] = 20;
                        setAction(actor, 28, 0);
                        // Kind 8 charges away from the hero.
                        actor.velX = (hero.posX > actor.posX) ? -scaledSpeed15 : scaledSpeed15;
                        actor.velY = 0;
                        if (actor.velX > 0 && actor.facing == 6
                        || actor.velX < 0 && actor.facing == 2) {
                            actor.rotate(2);
                        }
                    }
                }
                break;
            }
            case 11: {
                // Bosses use their special (action 31) every 200 frames, at frame 10 (kind 11) or
                // frame 20 (kind 12) of the cycle. If busy, the counter steps back so the special
                // is retried next frame.
                ++actor.dataInts[8];
                if (actor.dataInts[8] % 200 == 10) {
                    if (actor.action == 0 || actor.action == 1) {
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
                    if (actor.action == 0 || actor.action == 1) {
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
                if (actor.action == 0 || actor.action == 1) {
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
                    actor.dataInts[7] = ((actor.dataBytes[18] == 1) ? 10 : DrawUtil.randomInt(30, 80));
                    actor.dataBytes[5] = 18;
                    break;
                }
                actor.dataBytes[5] = 15;
                actor.dataBytes[11] = (byte) DrawUtil.randomInt(1, 8);
                actor.dataBytes[12] = (byte) DrawUtil.randomInt(0, 1);
                // Finds the slot that already contains the enemy; -1 when there is none.
                for (int index = 0; index < slotOffsets.length; ++index) {
                    if (isInsideRect(actor.posX, actor.posY, hero.posX + slotOffsets[index][0] - (((index % 4 == 0) ? slotWidthWide : slotWidth) >> 1), hero.posY + slotOffsets[index][1] - ((((index - 2) % 4 == 0) ? slotHeightTall : slotHeight) >> 1), hero.posX + slotOffsets[index][0] + (((index % 4 == 0) ? slotWidthWide : slotWidth) >> 1), hero.posY + slotOffsets[index][1] + ((((index - 2) % 4 == 0) ? slotHeightTall : slotHeight) >> 1))) {
                        actor.dataBytes[14] = (byte) index;
                        break;
                    }
                    if (index == slotOffsets.length - 1) {
                        actor.dataBytes[14] = -1;
                    }
                }
                // An enemy outside every slot picks a target slot in its quadrant and starts from
                // the slot next to it in the chosen direction. Slots 1-8 form a ring, so 8 and 1
                // are neighbours.
                if (actor.dataBytes[14] == -1) {
                    if (actor.posX >= hero.posX && actor.posY >= hero.posY) {
                        actor.dataBytes[11] = (byte) DrawUtil.randomInt(4, 6);
                        actor.dataBytes[14] = (byte) (actor.dataBytes[11] + ((actor.dataBytes[12] == 0) ? 1 : -1));
                    } else if (actor.posX >= hero.posX && actor.posY <= hero.posY) {
                        actor.dataBytes[11] = (byte) DrawUtil.randomInt(2, 4);
                        if (actor.dataBytes[11] == 1 && actor.dataBytes[12] == 1) {
                            actor.dataBytes[14] = 8;
                        } else {
                            actor.dataBytes[14] = (byte) (actor.dataBytes[11] + ((actor.dataBytes[12] == 0) ? 1 : -1));
                        }
                    } else if (actor.posX <= hero.posX && actor.posY <= hero.posY) {
                        actor.dataBytes[11] = (byte) DrawUtil.randomInt(1, 2);
                        if (actor.dataBytes[11] == 1 && actor.dataBytes[12] != 0) {
                            actor.dataBytes[14] = 8;
                        } else {
                            actor.dataBytes[14] = (byte) (actor.dataBytes[11] + ((actor.dataBytes[12] == 0) ? 1 : -1));
                        }
                    } else {
                        actor.dataBytes[11] = (byte) DrawUtil.randomInt(6, 8);
                        if (actor.dataBytes[11] == 8 && actor.dataBytes[12] == 0) {
                            actor.dataBytes[14] = 1;
                        } else {
                            actor.dataBytes[14] = (byte) (actor.dataBytes[11] + ((actor.dataBytes[12] == 0) ? 1 : -1));
                        }
                    }
                } else if (actor.dataBytes[14] == 0) {
                    actor.dataBytes[11] = (byte) DrawUtil.randomInt(1, 8);
                    actor.dataBytes[14] = (byte) (actor.dataBytes[11] + ((actor.dataBytes[12] == 0) ? 1 : -1));
                    actor.dataBytes[14] = ((actor.dataBytes[14] == 0) ? 8 : ((actor.dataBytes[14] == 9) ? 0 : actor.dataBytes[14]));
                    break;
                }
                break;
            }
            case 2: {
                --actor.dataInts[6];
                // The attack window lasts 40 frames. When it runs out with all slots taken, the
                // enemy yields its slot and waits 80 frames.
                if (actor.dataInts[6] <= 0 && attackerCount >= maxAttackers) {
                    --attackerCount;
                    actor.dataBytes[10] = 0;
                    actor.dataInts[6] = 0;
                    actor.dataBytes[5] = 0;
                    actor.dataInts[7] = 80;
                    break;
                }
                if (actor.spriteId == 1 && rand < 10 && Math.abs(xDiff) > scaled90) {
                    if (DrawUtil.randomInt(0, 10) < 2) {
                        actor.dataBytes[5] = 4;
                    }
                    break;
                }
                int alignCount = 0;
                if (Math.abs(xDiff) > scaled45) {
                    actor.velX = scaledSpeed2 * ((xDiff > 0) ? 1 : -1);
                    if (actor.action != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    actor.velX = 0;
                    ++alignCount;
                }
                if (Math.abs(yDiff) > scaled4) {
                    actor.velY = scaledSpeed2 * ((yDiff > 0) ? 1 : -1);
                    if (actor.action != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    actor.velY = 0;
                    ++alignCount;
                }
                if (alignCount == 2) {
                    if (Math.abs(xDiff) < ((actor.spriteId == 11) ? scaled15 : scaled35)) {
                        actor.dataBytes[5] = 5;
                        break;
                    }
                    actor.dataBytes[5] = 9;
                    setAction(actor, 0, 0);
                    actor.velX = 0;
                    actor.velY = 0;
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
                if (actor.action != 0) {
                    setAction(actor, 0, 0);
                }
                // 0 waits 30 frames; 1 moves one slot around the ring toward the target, wrapping
                // 8 → 1 and 1 → 8. After a wait (dataBytes[13] left at 1), the next decision is
                // always a move.
                int transType = DrawUtil.randomInt(0, 1);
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
                            if (actor.action != 0) {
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
            // Waits while the camera frames a hit or attackDelay runs. It then frees its attacker
            // slot, shows the warning marker for 6 frames and starts a chain picked by kind.
            case 9: {
                actor.dataInts[6] = 0;
                if (cameraMode == 1) {
                    break;
                }
                if (attackDelay > 0) {
                    --attackDelay;
                    break;
                }
                --attackerCount;
                actor.dataBytes[10] = 0;
                spawnChild(actor, 1, 6);
                switch (actor.spriteId) {
                    case 12:
                    case 11: {
                        actor.dataBytes[8] = (byte) DrawUtil.randomInt(0, 3);
                        setAction(actor, 2, 0);
                        actor.dataBytes[9] = 0;
                        actor.dataInts[7] = 30;
                        break;
                    }
                    case 1: {
                        setAction(actor, 16, 0);
                        actor.dataBytes[8] = (byte) DrawUtil.randomInt(0, 2);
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
                // Kind 3 keeps to a strip of the screen away from the hero: scaledBase176 to
                // scaledBase206 from the camera's left when the hero is to its left, otherwise 0
                // to scaledBase30. The strong variant moves twice as fast and forces an attack
                // every 20 frames.
                final int moveSpeed = (actor.dataBytes[18] == 1) ? 2 * scaledSpeed2 : scaledSpeed2;
                final int xStart = (hero.posX <= actor.posX) ? scaledBase176 : 0;
                final int xEnd = (hero.posX <= actor.posX) ? scaledBase206 : scaledBase30;
                int moveCount = 0;
                if (Math.abs(yDiff) > scaled4) {
                    actor.velY = moveSpeed * ((yDiff > 0) ? 1 : -1);
                    if (actor.action != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    ++moveCount;
                    actor.velY = 0;
                }
                final int xOffset = actor.posX - world.camera.x;
                if (xOffset < xStart || xOffset > xEnd) {
                    actor.velX = ((xOffset < xStart) ? moveSpeed : (-moveSpeed));
                    if (actor.action != 1) {
                        setAction(actor, 1, 0);
                    }
                    if (actor.posX + (actor.velX >> 6) > world.tilesWide || actor.posX + (actor.velX >> 6) < 0) {
                        moveCount = 2;
                    }
                } else {
                    ++moveCount;
                    actor.velX = 0;
                }
                if (moveCount == 2) {
                    if (cameraMode == 1) {
                        if (actor.action != 0) {
                            setAction(actor, 0, 0);
                        }
                        break;
                    } else if (attackDelay > 0) {
                        if (actor.action != 0) {
                            setAction(actor, 0, 0);
                        }
                        --attackDelay;
                        break;
                    } else {
                        actor.dataBytes[9] = (byte) ((DrawUtil.randomInt(0, 15) < 14) ? 0 : 1);
                        // Only one thrown object is allowed at a time; a second throw becomes a
                        // plain attack.
                        if (thrownCount >= 1 && actor.dataBytes[9] == 1) {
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
                                    actor.dataBytes[8] = (byte) DrawUtil.randomInt(0, 2);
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
                        actor.dataBytes[8] = (byte) DrawUtil.randomInt(0, 2);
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
                int alignCount = 0;
                if (Math.abs(yDiff) > scaled4) {
                    actor.velY = scaledSpeed2 * ((yDiff > 0) ? 1 : -1);
                    if (actor.action != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    ++alignCount;
                    actor.velY = 0;
                }
                if (Math.abs(xDiff) < scaled60 || Math.abs(xDiff) > scaled60Plus20) {
                    final int sign = (Math.abs(xDiff) < scaled60) ? ((xDiff > 0) ? -1 : 1) : ((xDiff > 0) ? 1 : -1);
                    actor.velX = scaledSpeed2 * sign;
                    if (actor.posX + (actor.velX >> 6) > world.tilesWide || actor.posX + (actor.velX >> 6) < 0) {
                        actor.dataBytes[5] = 0;
                    }
                    if (actor.action != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    ++alignCount;
                    actor.velX = 0;
                }
                if (alignCount == 2) {
                    if (cameraMode == 1) {
                        if (actor.action != 0) {
                            setAction(actor, 0, 0);
                        }
                    } else if (attackDelay <= 0) {
                        setAction(actor, 27, 0);
                        actor.dataBytes[8] = 0;
                        actor.dataBytes[9] = 0;
                        actor.dataBytes[5] = 10;
                    } else {
                        if (actor.action != 0) {
                            setAction(actor, 0, 0);
                        }
                        --attackDelay;
                    }
                    break;
                }
                break;
            }
            case 21: {
                final int xStart = (hero.posX <= actor.posX) ? scaledBase176 : 0;
                final int xEnd = (hero.posX <= actor.posX) ? scaledBase206 : scaledBase30;
                final int xDistance = actor.posX - world.camera.x;
                if (xDistance >= xStart && xDistance <= xEnd) {
                    actor.velX = 0;
                    actor.dataBytes[9] = 0;
                    if (thrownCount >= 2 && actor.dataBytes[9] == 1) {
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
                actor.velX = xDistance < xStart ? scaledSpeed2 : -scaledSpeed2;
                if (actor.action != 1) {
                    setAction(actor, 1, 0);
                }
                break;
            }
            case 22: {
                if (actor.action != 37) {
                    setAction(actor, 37, 0);
                    actor.rotate(2);
                    actor.velX = scaledSpeed15 * ((actor.facing == 2) ? 1 : -1);
                }
                break;
            }
            case 13: {
                // Picks a random point inside the current slot, then keeps it inside the map and
                // the lane band, half a body depth in from each edge.
                actor.dataInts[4] = DrawUtil.randomInt(hero.posX + slotOffsets[actor.dataBytes[14]][0] - (((actor.dataBytes[14] % 4 == 0) ? slotWidthWide : slotWidth) >> 1), hero.posX + slotOffsets[actor.dataBytes[14]][0] + (((actor.dataBytes[14] % 4 == 0) ? slotWidthWide : slotWidth) >> 1));
                actor.dataInts[5] = DrawUtil.randomInt(hero.posY + slotOffsets[actor.dataBytes[14]][1] - ((((actor.dataBytes[14] - 2) % 4 == 0) ? slotHeightTall : slotHeight) >> 1), hero.posY + slotOffsets[actor.dataBytes[14]][1] + ((((actor.dataBytes[14] - 2) % 4 == 0) ? slotHeightTall : slotHeight) >> 1));
                if (actor.dataInts[4] <= 0) {
                    actor.dataInts[4] = 1;
                } else if (actor.dataInts[4] >= world.tilesWide) {
                    actor.dataInts[4] = world.tilesWide - 1;
                }
                if (actor.dataInts[5] >= (1 + laneBounds[mapId][1]) * world.tileHeight - (actor.hitBox.getDepth(0) >> 1)) {
                    actor.dataInts[5] = (1 + laneBounds[mapId][1]) * world.tileHeight - (actor.hitBox.getDepth(0) >> 1) - 1;
                } else if (actor.dataInts[5] <= laneBounds[mapId][0] * world.tileHeight + (actor.hitBox.getDepth(0) >> 1)) {
                    actor.dataInts[5] = laneBounds[mapId][0] * world.tileHeight + (actor.hitBox.getDepth(0) >> 1) + 1;
                }
                final int targetDist = distance(actor.posX, actor.posY, actor.dataInts[4], actor.dataInts[5]);
                final int toTargetX = actor.dataInts[4] - actor.posX;
                final int toTargetY = actor.dataInts[5] - actor.posY;
                final int moveSpeed = (actor.spriteId == 11) ? scaledSpeed4 : scaledSpeed2;
                // Moves straight toward the point, splitting the speed by direction (velX = speed
                // × dx / distance). Within 15 px it decides again.
                if (targetDist > 15) {
                    if (Math.abs(toTargetX) > 10) {
                        actor.velX = moveSpeed * toTargetX / targetDist;
                    }
                    if (Math.abs(toTargetY) > 10) {
                        actor.velY = moveSpeed * toTargetY / targetDist;
                    }
                    if (actor.action != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    actor.dataBytes[5] = 15;
                }
                // Getting this close takes an attacker slot even past maxAttackers.
                if (distance(actor.posX, actor.posY, hero.posX, hero.posY) < scaled50 && actor.spriteId != 8) {
                    ++attackerCount;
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
                        if (DrawUtil.randomInt(0, 50) < 7) {
                            actor.dataBytes[5] = 3;
                            actor.dataBytes[6] = 80;
                            break;
                        }
                        if (DrawUtil.randomInt(0, 50) < 14) {
                            actor.dataBytes[5] = 2;
                            break;
                        }
                        if (distance(actor.posX, actor.posY, actor.dataInts[4], actor.dataInts[5]) < scaled90Alt) {
                            actor.dataBytes[5] = 2;
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (DrawUtil.randomInt(0, 50) < 5) {
                            actor.dataBytes[5] = 3;
                            actor.dataBytes[6] = 80;
                            break;
                        }
                        if (DrawUtil.randomInt(0, 50) < 14) {
                            actor.dataBytes[5] = 2;
                            break;
                        }
                        if (distance(actor.posX, actor.posY, actor.dataInts[4], actor.dataInts[5]) < scaled90Alt) {
                            actor.dataBytes[5] = 2;
                            break;
                        }
                        break;
                    }
                    case 2: {
                        if (distance(actor.posX, actor.posY, actor.dataInts[4], actor.dataInts[5]) < scaled90Alt) {
                            actor.dataBytes[5] = 1;
                            break;
                        }
                        if (attackerCount < 2) {
                            actor.dataBytes[5] = 1;
                            break;
                        }
                        break;
                    }
                    case 1: {
                        if (Math.abs(actor.posY - hero.posY) < scaled7 && Math.abs(actor.posX - hero.posX) > scaled90) {
                            if (DrawUtil.randomInt(0, 12) == 0) {
                                actor.dataBytes[5] = 4;
                            }
                            break;
                        }
                        if (DrawUtil.randomInt(0, 50) < 4) {
                            actor.dataBytes[5] = 3;
                            actor.dataBytes[6] = 120;
                            break;
                        }
                        if (distance(actor.posX, actor.posY, hero.posX, hero.posY) < scaled90Alt) {
                            actor.dataBytes[5] = 1;
                            break;
                        }
                        if (attackerCount < 2) {
                            actor.dataBytes[5] = 1;
                            break;
                        }
                        break;
                    }
                    // Kind 8 throws only when no other throw is active (activeThrows).
                    case 8: {
                        if (DrawUtil.randomInt(0, 50) == 0) {
                            if (activeThrows <= 0) {
                                actor.dataBytes[5] = 19;
                                ++activeThrows;
                                break;
                            }
                            actor.dataBytes[5] = 0;
                            break;
                        }
                        if (Math.abs(actor.posY - hero.posY) < scaled7 && Math.abs(actor.posX - hero.posX) > scaled90 && DrawUtil.randomInt(0, 3) == 0) {
                            if (activeThrows > 0) {
                                actor.dataBytes[5] = 0;
                                break;
                            }
                            actor.dataBytes[5] = 19;
                            ++activeThrows;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 3: {
                final int speed = (actor.spriteId == 11) ? scaledSpeed4 : scaledSpeed2;
                actor.dataBytes[6]--;
                if (actor.dataBytes[6] <= 0) {
                    actor.dataBytes[5] = 0;
                    break;
                }
                int alignCount = 0;
                if (Math.abs(yDiff) > scaled4) {
                    actor.velY = speed * ((yDiff > 0) ? 1 : -1);
                    if (actor.action != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    ++alignCount;
                    actor.velY = 0;
                }
                if (Math.abs(xDiff) < scaled90) {
                    actor.velX = speed * ((xDiff > 0) ? -1 : 1);
                    if (actor.posX + (actor.velX >> 6) > world.tilesWide || actor.posX + (actor.velX >> 6) < 0) {
                        actor.dataBytes[5] = 0;
                    }
                    if (actor.action != 1) {
                        setAction(actor, 1, 0);
                    }
                } else {
                    ++alignCount;
                    actor.velX = 0;
                }
                if (alignCount == 2) {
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
                    actor.dataInts[7] = DrawUtil.randomInt(30, 80);
                    actor.dataBytes[5] = 18;
                    break;
                }
                // Up to maxAttackers enemies attack at once, and up to twice that if the extra
                // ones are already within half of scaled90Alt. The rest wait 80 frames.
                if (attackerCount < maxAttackers) {
                    ++attackerCount;
                    actor.dataBytes[10] = 1;
                    actor.dataBytes[5] = 2;
                    actor.dataInts[6] = 40;
                    break;
                }
                if (attackerCount < maxAttackers * 2) {
                    if (distance(actor.posX, actor.posY, hero.posX, hero.posY) < scaled90Alt / 2) {
                        actor.dataBytes[10] = 1;
                        ++attackerCount;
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
                if (actor.spriteId == 1 && Math.abs(xDiff) > scaled90 && Math.abs(yDiff) < 5 && actor.action != 17) {
                    setAction(actor, 17, 0);
                    actor.dataBytes[5] = 10;
                    break;
                }
                if (Math.abs(yDiff) > scaled4) {
                    actor.velY = scaledSpeed2 * ((yDiff > 0) ? 1 : -1);
                    if (actor.action != 1) {
                        setAction(actor, 1, 0);
                    }
                    break;
                }
                actor.velY = 0;
                actor.dataBytes[5] = 2;
                if (rand < 5) {
                    actor.dataBytes[5] = 1;
                }
                break;
            }
            case 5: {
                final int speed = (actor.spriteId == 11) ? scaledSpeed4 : scaledSpeed2;
                if (Math.abs(xDiff) < ((actor.spriteId == 11) ? scaled20 : scaled45)) {
                    actor.velX = speed * ((xDiff > 0) ? -1 : 1);
                    if (actor.fixedX + actor.velX > world.tilesWide << 6 || actor.fixedX + actor.velX < 0) {
                        actor.dataBytes[5] = 9;
                    }
                    if (actor.action != 1) {
                        setAction(actor, 1, 0);
                    }
                    break;
                }
                actor.dataBytes[5] = 2;
                break;
            }
        }
        // Per-action handling of the animation the actor is currently playing
        switch (actor.action) {
            case 0: {
                actor.dataBytes[2] = -1;
                updateFacing(actor, 2, hero);
                break;
            }
            case 1: {
                updateFacing(actor, 2, hero);
                break;
            }
            case 2: {
                switch (actor.spriteId) {
                    case 2: {
                        spawnHitSpark(actor, 5);
                        break;
                    }
                    case 3: {
                        if ((hintFlags & 0x4) == 0x0) {
                            talkType = 9;
                            talkEntry = 2;
                            hintFlags |= 4;
                            GameCanvas.queueScreen(1);
                        }
                        if (actor.frameIndex < 11) {
                            // Kind 3 carries object 7 until frame 11, aligned to its hand each
                            // frame, then throws it (action 2). With an attacker slot it goes to
                            // state 22 afterwards.
                            if (actor.children[1] == null) {
                                final Sprite spawned = world.templates[7].copy();
                                if (actor.facing == 6) {
                                    spawned.rotate(2);
                                }
                                world.addToLayer(6, spawned);
                                spawned.children = new Sprite[2];
                                spawned.children[1] = actor;
                                setAction(spawned, 0, 0);
                                attachShadow(spawned);
                                actor.children[1] = spawned;
                                actor.dataBytes[5] = 10;
                                if (missionId > 30) {
                                    spawned.dataBytes[4] = 1;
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
                            if ((hintFlags & 0x8) == 0x0) {
                                talkType = 9;
                                talkEntry = 3;
                                hintFlags |= 8;
                                GameCanvas.queueScreen(1);
                            }
                            // Kind 8 creates object 9 on frame 0 and throws it forward at 320 on
                            // frame 11.
                            final Sprite spawned = world.templates[9].copy();
                            if (actor.facing == 6) {
                                spawned.rotate(2);
                            }
                            spawned.setFixedPosition3d(actor.posX + actor.hitBox.getX(3) - spawned.hitBox.getX(3) << 6, actor.fixedY, actor.posZ + actor.hitBox.getZ(3) - spawned.hitBox.getZ(3) << 6);
                            world.addToLayer(6, spawned);
                            spawned.children = new Sprite[2];
                            spawned.children[1] = actor;
                            setAction(spawned, 0, 0);
                            attachShadow(spawned);
                            actor.children[1] = spawned;
                            actor.dataBytes[5] = 10;
                        } else if (actor.frameIndex == 11) {
                            setAction(actor.children[1], 1, 0);
                            actor.children[1].velX = ((actor.facing == 2) ? 320 : -320);
                            actor.children[1] = null;
                        }
                        break;
                    }
                    case 11:
                    case 12: {
                        spawnHitSpark(actor, 2);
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
                // Frames 1, 5 and 9 give a small forward hop. The case then shares the recovery
                // timer with actions 18 and 21.
                if (actor.frameIndex < 10 && actor.frameIndex % 4 == 1) {
                    actor.velX = ((actor.facing == 2) ? 2 : -2) * scale >> 6 << 6;
                    actor.velZ = 64;
                }
            }
            case 18:
            case 21: {
                // dataBytes[19] is 30 after a grab. It counts down, then returns the enemy to idle
                // and state 0.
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
                if (cameraMode != 1) {
                    focusSprite = actor;
                    cameraMode = 1;
                }
                break;
            }
            case 7: {
                if (actor.frameIndex == 0) {
                    moveBy(actor, ((actor.facing == 2) ? 1 : -1) * 12 << 6, 0, 640);
                }
                break;
            }
            // The enemy stays down for 20 frames, and at frame 18 the camera releases it (mode 3).
            // A strong kind 3 that gets up off screen, or within two tiles of the hero, dashes
            // (action 39). At 10 with no hp left it switches to the blinking death action 11.
            case 10: {
                if (actor.dataInts[0] == 0) {
                    actor.dataInts[0] = 20;
                }
                if (actor.dataInts[0] == 18 && cameraMode == 1) {
                    cameraMode = 3;
                    focusSprite = null;
                }
                --actor.dataInts[0];
                if (actor.dataInts[0] == 0) {
                    if (actor.spriteId == 3) {
                        if (actor.dataBytes[18] == 1) {
                            if (actor.posX > world.camera.x + world.camera.width || actor.posX < world.camera.x || distance(hero.posX, hero.posY, actor.posX, actor.posY) < 2 * world.tileHeight) {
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
            // Blinks for up to 80 frames, shown while the count mod 5 is under 2. It is removed on
            // the first hidden frame below 50, which is the 31st frame.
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
                        removeDefeatedEnemy(actor);
                    }
                    break;
                }
                break;
            }
            case 17: {
                if (Math.abs(xDiff) < scaled70 && actor.children[1] == null) {
                    spawnChild(actor, 1, 30);
                }
                // The charge runs until it has passed the hero by scaled20Alt, then ends in action
                // 20.
                if (Math.abs(xDiff) >= scaled20Alt && ((actor.facing == 2) ? (actor.posX <= hero.posX) : (actor.posX >= hero.posX))) {
                    break;
                }
                if (actor.children[1] != null) {
                    actor.children[1].counter = 0;
                }
                setAction(actor, 20, 0);
                break;
            }
            case 26: {
                switch (actor.spriteId) {
                    case 3: {
                        if (actor.frameIndex < 4) {
                            if (actor.children[1] == null) {
                                final Sprite spawned = world.templates[7].copy();
                                if (actor.facing == 6) {
                                    spawned.rotate(2);
                                }
                                alignTo(spawned, actor, 3, 3, 1);
                                world.addToLayer(6, spawned);
                                spawned.children = new Sprite[2];
                                setAction(spawned, 0, 0);
                                attachShadow(spawned);
                                actor.children[1] = spawned;
                                actor.dataBytes[5] = 10;
                                Sprite dart = world.templates[10].copy();
                                world.addToLayer(6, dart);
                                dart.children = new Sprite[2];
                                dart.children[1] = spawned;
                                spawned.children[1] = dart;
                                alignTo(dart, spawned, 3, 4, 1);
                                ++thrownCount;
                            }
                            break;
                        }
                        // Frame 4 throws the dart with the next speed from throwSpeeds; the first
                        // speed uses action 3 and the second action 4.
                        if (actor.frameIndex == 4) {
                            setAction(actor.children[1], 3, 0);
                            for (int speedIndex = 0; speedIndex < throwSpeeds.length; ++speedIndex) {
                                if (throwSpeeds[speedIndex] != 0) {
                                    actor.children[1].velX = ((actor.children[1].facing == 2) ? throwSpeeds[speedIndex] : (-throwSpeeds[speedIndex]));
                                    throwSpeeds[speedIndex] = 0;
                                    setAction(actor.children[1], (speedIndex == 0) ? 3 : 4, 0);
                                    if (speedIndex == throwSpeeds.length - 1) {
                                        for (int k = 0; k < throwSpeeds.length; ++k) {
                                            throwSpeeds[k] = k * (5 + DrawUtil.randomInt(-3, 3)) + 3 << 6;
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
            case 28: {
                // Kind 8 is removed when it leaves the screen or the map, and counts toward the
                // mission.
                if (isOutsideVertical(actor, 0)) {
                    world.removeSprite(actor.children[0].layer, actor.children[0]);
                    actor.children[0] = null;
                    world.removeSprite(actor.layer, actor);
                    checkMissionProgress();
                    break;
                }
                if (actor.posX + (actor.velX >> 6) < 10 || actor.posX + (actor.velX >> 6) > world.tilesWide) {
                    world.removeSprite(actor.children[0].layer, actor.children[0]);
                    actor.children[0] = null;
                    world.removeSprite(actor.layer, actor);
                    checkMissionProgress();
                    break;
                }
                break;
            }
            case 30: {
                spawnHitSpark(actor, 3);
                break;
            }
            case 31: {
                switch (actor.spriteId) {
                    case 11: {
                        if (actor.frameIndex == 11) {
                            final Sprite spawned = world.templates[10].copy();
                            world.addToLayer(spawned.layer, spawned);
                            if (actor.facing == 6) {
                                spawned.rotate(2);
                            }
                            setAction(spawned, 3, 0);
                            alignTo(spawned, actor, 4, 3, 1);
                            break;
                        }
                        break;
                    }
                    case 12: {
                        if (actor.frameIndex == 11) {
                            final Sprite spawned = world.templates[10].copy();
                            world.addToLayer(spawned.layer, spawned);
                            if (actor.facing == 6) {
                                spawned.rotate(2);
                            }
                            actor.parent = spawned;
                            setAction(spawned, 4, 0);
                            alignTo(spawned, actor, 4, 3, 1);
                        }
                        if (actor.frameIndex >= 11 && (actor.frameIndex - 11) % 5 == 0) {
                            final Sprite spawned = world.templates[10].copy();
                            world.addToLayer(spawned.layer, spawned);
                            if (actor.parent.facing == 6) {
                                spawned.rotate(2);
                            }
                            setAction(spawned, 7, 0);
                            alignTo(spawned, actor.parent, 5, 5, 1);
                            final int sign = (spawned.facing == 2) ? 1 : -1;
                            spawned.velX = DrawUtil.randomInt(sign * 3, sign * 8) << 6;
                            spawned.velY = DrawUtil.randomInt(-3, 3) << 6;
                            spawned.velZ = 0;
                            attachShadow(spawned);
                        }
                        if (isLastFrame(actor)) {
                            world.removeSprite(actor.parent.layer, actor.parent);
                            actor.parent = null;
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 32: {
                // Boss dash: 18 frames, moving while more than 3 remain, then back to idle and
                // state 0.
                if (actor.dataBytes[15] == -1) {
                    actor.dataBytes[15] = 18;
                }
                --actor.dataBytes[15];
                if (actor.dataBytes[15] > 3) {
                    actor.velX = ((actor.facing == 2) ? scaled384Alt : -scaled384Alt);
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
                spawnHitSpark(actor, 10);
                break;
            }
            case 34: {
                spawnHitSpark(actor, 3);
                break;
            }
            case 35:
            case 36: {
                spawnAfterimage(actor, 2);
                break;
            }
            case 37: {
                if (isOutsideVertical(actor, 80)) {
                    world.removeSprite(actor.children[0].layer, actor.children[0]);
                    actor.children[0] = null;
                    world.removeSprite(actor.layer, actor);
                    checkMissionProgress();
                    break;
                }
                if (actor.posX <= world.tilesWide - 5 && actor.posX >= 5) {
                    break;
                }
                world.removeSprite(actor.children[0].layer, actor.children[0]);
                actor.children[0] = null;
                world.removeSprite(actor.layer, actor);
                checkMissionProgress();
                break;
            }
            case 38: {
                if (actor.frameIndex < 4) {
                    if (actor.children[1] == null) {
                        final Sprite spawned = world.templates[7].copy();
                        if (actor.facing == 6) {
                            spawned.rotate(2);
                        }
                        world.addToLayer(6, spawned);
                        spawned.children = new Sprite[2];
                        spawned.children[1] = actor;
                        setAction(spawned, 0, 0);
                        attachShadow(spawned);
                        actor.children[1] = spawned;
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
                        // After a throw, the strong kind 3 picks the lane direction back toward
                        // the lane centre, and on chain 2 moves 20 px that way.
                        actor.dataBytes[19] = (byte) ((actor.posY > laneBounds[mapId][0] * world.tileHeight + laneBounds[mapId][1] * world.tileHeight >> 1) ? -1 : 1);
                    }
                    if (actor.dataBytes[9] == 2 || actor.dataBytes[8] != 2) {
                        break;
                    }
                    moveBy(actor, 0, actor.dataBytes[19] * 20 << 6, 0);
                    clampToLevel(actor);
                    break;
                }
                break;
            }
            case 39: {
                spawnAfterimage(actor, 2);
                // The dash ends when speed drops under 320 (5 px per frame): the enemy turns to
                // the hero and throws again (action 38).
                if (Math.abs(actor.velX) < 320) {
                    updateFacing(actor, 2, hero);
                    setAction(actor, 38, 0);
                    actor.dataBytes[8] = 0;
                    actor.dataBytes[9] = 0;
                    actor.dataBytes[5] = 10;
                }
                break;
            }
        }
    }

    private void removeDefeatedEnemy(final Sprite unit) {
        byte spriteId = unit.spriteId;
        unit.visible = false;
        world.removeSprite(unit.children[0].layer, unit.children[0]);
        unit.children[0] = null;
        world.removeSprite(unit.layer, unit);
        // Random chance of an extra item entry, then a random amount added to slot 6
        int roll = DrawUtil.randomInt(1, 6);
        // A roll of 1 gives one of items 0-2, a roll of 2 one of items 3-5, and higher rolls give
        // nothing. Items at 100 or more are not increased.
        int itemIndex = (roll == 1) ? DrawUtil.randomInt(0, 2) : ((roll <= 2) ? DrawUtil.randomInt(3, 5) : (-1));
        if (itemIndex != -1 && itemCounts[itemIndex] < 100) {
            talkType = 3;
            noticeTexts = DrawUtil.resize(noticeTexts, noticeTexts.length, 1);
            noticeTexts[noticeTexts.length - 1] = noticeLabels[itemIndex];
            noticeTimers = DrawUtil.resize(noticeTimers, noticeTimers.length, 1);
            noticeTimers[noticeTimers.length - 1] = 62;
            ++itemCounts[itemIndex];
        }
        // Only a positive roll adds money and a notice.
        byte money = (byte)DrawUtil.randomInt(-10, 10);
        if (money > 0) {
            itemCounts[6] += money;
            noticeTexts = DrawUtil.resize(noticeTexts, noticeTexts.length, 1);
            noticeTexts[noticeTexts.length - 1] = noticeLabels[6] + money + "\u4e24";
            noticeTimers = DrawUtil.resize(noticeTimers, noticeTimers.length, 1);
            noticeTimers[noticeTimers.length - 1] = 62;
        }
        // Mission type 3 ends on defeating its target kind; mission 60 ends on either boss.
        if (missionType == 3 && missionDone == 0) {
            if (missionId == 60 && (spriteId == 12 || spriteId == 11)) {
                missionDone = 1;
                applyMissionFlags();
                return;
            }
            if (spriteId == targetKind) {
                missionDone = 1;
                applyMissionFlags();
                return;
            }
        }
        checkMissionProgress();
    }
    
    private void updateAfterimages() {
        for (int i = this.world.layers[4].length - 1; i >= 0; --i) {
            this.updateAfterimage(this.world.layers[4][i]);
        }
    }
    
    private void checkMissionProgress() {
        // Type 4 ends on the goalCount-th call, and type 5 when no waves or enemies are left. Type
        // 2 ends on the call after goalProgress reaches goalCount, so with goalCount 3 the fourth
        // call completes it.
        if (mapId == goalMap && missionDone == 0) {
            if (missionType == 4) {
                if (goalCount != ++goalProgress) {
                    return;
                }
                missionDone = 1;
            }
            else if (missionType == 5) {
                if (spawnGroups.length != 0 || world.layers[5].length != 0) {
                    return;
                }
                missionDone = 1;
            }
            else {
                if (missionType != 2) {
                    return;
                }
                if (goalCount > goalProgress) {
                    ++goalProgress;
                    return;
                }
                missionDone = 1;
                if (hideGoalNotice == 0) {
                    noticeTexts = DrawUtil.resize(noticeTexts, noticeTexts.length, 1);
                    noticeTexts[noticeTexts.length - 1] = noticeLabels[8];
                    noticeTimers = DrawUtil.resize(noticeTimers, noticeTimers.length, 1);
                    noticeTimers[noticeTimers.length - 1] = 62;
                }
            }
            applyMissionFlags();
        }
    }
    
    private void spawnAfterimage(final Sprite unit, final int duration) {
        final Sprite copy = unit.copy();
        // Lives for duration × 2 frames, blinking, one fixed unit above in y.
        copy.counter = (short)(duration << 1);
        copy.visible = false;
        --copy.fixedY;
        this.world.addToLayer(4, copy);
    }
    
    private void updateAfterimage(final Sprite unit) {
        // Layer 4 also holds shadows (kind 6), which this skips.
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
    
    private void updateNpcs() {
        for (int i = this.world.layers[1].length - 1; i >= 0; --i) {
            this.updateNpc(this.world.layers[1][i]);
        }
    }
    
    private void updateNpc(final Sprite unit) {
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
        if (world.camera.isOutside(unit)) {
            ++unit.counter;
            if (unit.counter > 50) {
                world.removeSprite(unit.layer, unit);
                return;
            }
        }
        else {
            unit.counter = 0;
        }
    }
    
    private void setNpcsVisible(final boolean visible) {
        for (int i = this.world.layers[1].length - 1; i >= 0; --i) {
            this.world.layers[1][i].visible = visible;
        }
    }
    
    private void updateProjectiles() {
        for (int i = this.world.layers[6].length - 1; i >= 0; --i) {
            this.updateProjectile(this.world.layers[6][i]);
        }
    }
    
    private void updateProjectile(final Sprite unit) {
        this.applyRoute(unit);
        final int startX = unit.posX + ((unit.facing == 2) ? unit.hitBox.getX(0) : (unit.hitBox.getX(0) + unit.hitBox.getWidth(0)));
        final int startY = unit.posY;
        final int startZ = unit.posZ;
        this.runActionScript(unit);
        // Action 7 draws a trail from where the front edge was before the script ran to where it
        // is after.
        if (unit.action == 7) {
            GameCanvas.addEffect(new int[] { 0, 5, startX, startY - startZ, unit.posX + ((unit.facing == 2) ? unit.hitBox.getX(0) : (unit.hitBox.getX(0) + unit.hitBox.getWidth(0))), unit.posY - unit.posZ, -1, -6841098 });
        }
        this.applyAttackHits(unit);
        this.updateBehavior(unit);
    }

    private void updateBehavior(final Sprite unit) {
        switch (unit.spriteId) {
            case 10: {
                switch (unit.action) {
                    case 2: {
                        if (BattleScene.isLastFrame(unit)) {
                            world.removeSprite(unit.layer, unit);
                            break;
                        }
                        break;
                    }
                    case 3: {
                        if (BattleScene.isLastFrame(unit)) {
                            world.removeSprite(unit.layer, unit);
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
                            world.removeSprite(unit.children[0].layer, unit.children[0]);
                            unit.children[0] = null;
                            world.removeSprite(unit.layer, unit);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            // Object 9 follows the thrower's hand box while held (action 0). Once flying (action
            // 2), it frees activeThrows once and marks dataInts[4] = 50. After action 3 it waits
            // 20 frames, blinks for 30 and is removed.
            case 9: {
                switch (unit.action) {
                    case 0: {
                        unit.setFixedPosition3d((unit.children[1].posX + unit.children[1].hitBox.getX(3) - unit.hitBox.getX(3)) << 6, unit.children[1].fixedY, (unit.children[1].posZ + unit.children[1].hitBox.getZ(3) - unit.hitBox.getZ(3)) << 6);
                        break;
                    }
                    case 2: {
                        if (isOutsideHorizontal(unit)) {
                            world.removeSprite(unit.children[0].layer, unit.children[0]);
                            unit.children[0] = null;
                            world.removeSprite(unit.layer, unit);
                        }
                        if (unit.dataInts[4] == 0) {
                            --activeThrows;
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
                            world.removeSprite(unit.children[0].layer, unit.children[0]);
                            unit.children[0] = null;
                            unit.children[1] = null;
                            world.removeSprite(unit.layer, unit);
                            break;
                        }
                        break;
                    }
                }
                break;
            }
            case 7: {
                switch (unit.action) {
                    case 0: {
                        break;
                    }
                    case 2:
                    case 7: {
                        if (isOutsideVertical(unit, 200)) {
                            world.removeSprite(unit.children[0].layer, unit.children[0]);
                            unit.children[0] = null;
                            world.removeSprite(unit.layer, unit);
                            break;
                        }
                        break;
                    }
                    case 3:
                    case 4: {
                        if (isOutsideHorizontal(unit)) {
                            world.removeSprite(unit.children[1].layer, unit.children[1]);
                            unit.children[1] = null;
                            world.removeSprite(unit.children[0].layer, unit.children[0]);
                            unit.children[0] = null;
                            world.removeSprite(unit.layer, unit);
                        }
                        else if (unit.children[1].spriteId == 10) {
                            this.alignTo(unit.children[1], unit, 3, 4, 0);
                        }
                        break;
                    }
                    // Object 7, once set down (action 5), waits 40 frames, then plays action 6 for
                    // 20 more before it is removed and thrownCount drops.
                    case 5: {
                        if (unit.children[1].spriteId == 10) {
                            this.alignTo(unit.children[1], unit, 3, 4, 0);
                            if (unit.children[1].action != 1) {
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
                            world.removeSprite(unit.children[0].layer, unit.children[0]);
                            unit.children[0] = null;
                            world.removeSprite(unit.layer, unit);
                            --thrownCount;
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

    // A route entry starts with a flag word; the values after it are read in the order the flags are tested
    private void applyRoute(final Sprite unit) {
        final boolean sharedRoute = unit.spriteId == 1 | unit.spriteId == 3 | unit.spriteId == 8 | unit.spriteId == 11 | unit.spriteId == 12;
        final int[] route = actionTable[sharedRoute ? 2 : unit.spriteId][unit.action][1];
        if (route == null) {
            return;
        }
        // route[0] flags: 3 tests for the end frame, where flag 2 means the sequence's last frame
        // and otherwise the next value is the end frame. 256 takes the next action from
        // actionChains, 4 reads the start frame and 128 reads a new AI state. When no switch
        // happens, 32 and 64 read a frame range, and 8 or 16 step forward or backward within it.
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
                final boolean fromActionChain = DrawUtil.hasFlag(route[0], 256);
                int nextAction = 0;
                if (fromActionChain) {
                    // At the end of a chain the unit stays on its end frame; returning here also
                    // skips the frame step.
                    if (unit.dataBytes[9] >= actionChains[unit.spriteId][unit.dataBytes[8]].length - 1) {
                        return;
                    }
                    ++unit.dataBytes[9];
                    nextAction = actionChains[unit.spriteId][unit.dataBytes[8]][unit.dataBytes[9]];
                    if (nextAction == -1) {
                        unit.dataBytes[9] += 1;
                        nextAction = actionChains[unit.spriteId][unit.dataBytes[8]][unit.dataBytes[9]];
                        ++unit.dataBytes[9];
                        unit.dataBytes[5] = (byte)actionChains[unit.spriteId][unit.dataBytes[8]][unit.dataBytes[9]];
                        ++unit.dataBytes[9];
                    }
                }
                else {
                    nextAction = route[cursor++];
                }
                this.setAction(unit, nextAction, DrawUtil.hasFlag(route[0], 4) ? route[cursor++] : 0);
                // Leaving any action closes the player's combo window.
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

    /**
     * Grabs with box 2 (hitBox.ids[2] == 2). An enemy behind the player stops the search, and one
     * facing the same way makes the player turn round first. Objects are only checked when no
     * enemy is touched.
     */
    private boolean attackNearby(final Sprite unit) {
        if (hitsEnabled == 0) {
            return false;
        }
        boolean hit = false;
        final byte[] enemyHits = (unit.hitBox.ids[2] == 2) ? world.findCollisions(unit, 2, this.world.layers[5], 2, -1, true, true) : new byte[0];
        if (enemyHits.length > 0) {
            for (int i = enemyHits.length - 1; i >= 0; --i) {
                final Sprite victim = this.world.layers[5][enemyHits[i]];
                if (unit.facing == victim.facing || ((unit.facing == 2) ? (victim.posX <= unit.posX) : (unit.posX <= victim.posX))) {
                    if (unit.facing != victim.facing) {
                        return hit;
                    }
                    unit.rotate(2);
                }
                if (victim.children[1] != null) {
                    victim.children[1].counter = 0;
                }
                // Each grab on the goal map counts for mission type 6.
                if (missionType == 6) {
                    if (mapId == goalMap) {
                        ++goalProgress;
                    }
                    if (goalCount == goalProgress) {
                        missionDone = 1;
                        applyMissionFlags();
                    }
                }
                victim.dataBytes[19] = 30;
                switch (victim.spriteId) {
                    case 1: {
                        // Kind 1 winding up (action 16) is countered, and kind 1 charging (action
                        // 17) is caught and stopped; its other actions cannot be grabbed. Kinds 2,
                        // 11 and 12 are thrown, with a white flash and the camera stopped.
                        if (victim.action == 16) {
                            backgroundColor = 16777215;
                            this.world.camera.tracking = false;
                            this.setAction(unit, 11, 0);
                            this.setAction(victim, 18, 5);
                            this.alignTo(unit, victim, 3, 3, 0);
                            break;
                        }
                        if (victim.action == 17) {
                            this.setAction(unit, 13, 0);
                            this.alignTo(victim, unit, 3, 3, 1);
                            final Sprite effect = this.world.templates[4].copy();
                            effect.setSequence(0);
                            this.world.addToLayer(8, effect);
                            this.alignTo(effect, unit, 3, 3, 1);
                            this.setAction(victim, 17, 0);
                            victim.velX = 0;
                            break;
                        }
                        continue;
                    }
                    case 2: {
                        backgroundColor = 16777215;
                        this.world.camera.tracking = false;
                        this.setAction(unit, 9, 0);
                        this.setAction(victim, 4, 0);
                        break;
                    }
                    case 11: {
                        backgroundColor = 16777215;
                        this.world.camera.tracking = false;
                        this.setAction(unit, 9, 0);
                        this.setAction(victim, 4, 0);
                        break;
                    }
                    case 12: {
                        backgroundColor = 16777215;
                        this.world.camera.tracking = false;
                        this.setAction(unit, 9, 0);
                        this.setAction(victim, 4, 0);
                        break;
                    }
                    default: {
                        continue;
                    }
                }
                this.pushApart(victim, unit);
                hit = true;
            }
            return hit;
        }
        final byte[] objectHits = (unit.hitBox.ids[2] == 2) ? world.findCollisions(unit, 2, this.world.layers[6], 1, -1, true, true) : new byte[0];
        if (objectHits.length > 0) {
            for (int j = objectHits.length - 1; j >= 0; --j) {
                final Sprite object = this.world.layers[6][objectHits[j]];
                switch (object.spriteId) {
                    case 7: {
                        if (unit.facing == object.facing || ((unit.facing == 2) ? (object.posX <= unit.posX) : (unit.posX <= object.posX))) {
                            if (unit.facing != object.facing) {
                                break;
                            }
                            unit.rotate(2);
                        }
                        unit.parent = object;
                        this.setAction(unit, 22, 0);
                        this.setAction(object, 7, 0);
                        hit = true;
                        break;
                    }
                    case 9: {
                        this.setAction(unit, 23, 0);
                        hit = true;
                        // Catching object 9 sets its thrower's timer to 1, so the thrower runs off
                        // next frame.
                        object.children[1].dataInts[8] = 1;
                        break;
                    }
                }
            }
        }
        return hit;
    }
    
    /**
     * Combo input: once a hit has landed (dataBytes[3] == 1), the key queues the next action,
     * which starts when the current one reaches the given frame.
     */
    private void applyTimedAction(final Sprite unit, final int action, final int key, final int frame) {
        if (unit.dataBytes[3] == 1 && GameCanvas.isKeyActive(key) && unit.frameIndex >= 0) {
            unit.queuedAction = (byte)action;
        }
        if (unit.frameIndex >= frame && unit.queuedAction == action) {
            unit.dataBytes[3] = 0;
            this.setAction(unit, unit.queuedAction, 0);
            unit.queuedAction = 0;
        }
    }

    private void updatePlayerSprite(Sprite sprite) {
        // dataBytes[6] is invulnerability time: the sprite blinks, and applyAttackHits skips it.
        if (sprite.dataBytes[6] > 0) {
            sprite.dataBytes[6]--;
            sprite.visible = !sprite.visible;
            if (sprite.dataBytes[6] == 0) {
                sprite.visible = true;
            }
        }
        // Poison lasts dataShorts[3] frames and takes 5 hp every 30 frames, never going below 1,
        // so 300 frames cost at most 50 hp.
        if (sprite.dataShorts[3] > 0) {
            sprite.dataShorts[3]--;
            if (sprite.dataShorts[3] % 30 == 0 && sprite.dataShorts[0] > 0) {
                sprite.dataShorts[0] -= 5;
                if (sprite.dataShorts[0] <= 0) {
                    sprite.dataShorts[0] = 1;
                }
            }
        }
        // The special needs a full gauge, the HUD in place and the player on the ground; it costs
        // 100.
        if (GameCanvas.isKeyDown(2) && sprite.dataShorts[1] >= 100 && hudOffset == 0 && sprite.posZ == 0) {
            setAction(sprite, 18, 0);
            sprite.dataShorts[1] -= 100;
        }
        if (sprite.dataInts[4] > 0) {
            sprite.dataInts[4]--;
            if (sprite.dataInts[4] <= 0) {
                sprite.dataBytes[4] = 0;
            }
        }
        switch (sprite.action) {
            case 0:
            case 1:
            case 8:
                if (blocked) {
                    break;
                }
                sprite.dataBytes[3] = 0;
                if (triggerPending()) {
                    return;
                }
                sprite.dataBytes[2] = -1;
                if (GameCanvas.isKeyActive(262176)) {
                    // On map 0 the attack key talks to triggers instead. Elsewhere it grabs if it
                    // can, otherwise attacks if on the ground.
                    if (mapId != 0) {
                        if (attackNearby(sprite)) {
                            enemyHitPause = 3;
                            break;
                        }
                        if (sprite.posZ <= 0) {
                            setAction(sprite, 2, 0);
                        }
                        break;
                    }
                    if (pendingTrigger == null && GameCanvas.currentScreen != 1 && GameCanvas.isKeyDown(262176)) {
                        // Result 3 replays the running mission's talk (talkType 1) and 4 opens an
                        // NPC talk; both refill hp.
                        int result = checkTriggers(sprite, false, 2);
                        if (result == 3) {
                            GameCanvas.queueScreen(1);
                            talkType = 1;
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
                if (blocked) {
                    return;
                }
                if (sprite.sequence == 1) {
                    updateFacing(sprite, 0, null);
                    sprite.velY = WALK_SPEED_Y * inputY;
                    sprite.velX = WALK_SPEED_X * inputX;
                    if (inputX == 0 && inputY == 0) {
                        setAction(sprite, 0, 0);
                        sprite.velZ = sprite.velX = sprite.velY = 0;
                    }
                }
                if (missionType == 1) {
                    --walkCountdown;
                    if (walkCountdown <= 0) {
                        missionDone = 1;
                    }
                }
                if (sprite.dataBytes[4] == 1) {
                    // Boost speed is base + boostLevel × base / 2, which is 1.5× at level 1 and
                    // 2.5× at level 3.
                    sprite.velY = WALK_SPEED_Y * inputY + (boostLevel * WALK_SPEED_Y * inputY >> 1);
                    sprite.velX = WALK_SPEED_X * inputX + (boostLevel * WALK_SPEED_X * inputX >> 1);
                }
                checkExits(sprite);
                return;
            }
            case 2: {
                applyTimedAction(sprite, 3, 262176, 3);
                if (sprite.frameIndex > 3 && sprite.dataBytes[3] == 0) {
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
                if (blocked) {
                    if (sprite.frameIndex == 20 && missionDone == 0 && missionType == 9) {
                        goalCount = 0;
                        missionDone = 1;
                        applyMissionFlags();
                        blocked = false;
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
                if (sprite.frameIndex == 1) {
                    world.camera.locked = true;
                    setNpcsVisible(true);
                    return;
                }
                break;
            }
            case 10: {
                return;
            }
            case 11: {
                if (sprite.frameIndex == 1) {
                    world.camera.locked = true;
                    setNpcsVisible(true);
                    sprite.dataBytes[0] = 5;
                    final Sprite effect = world.templates[4].copy();
                    effect.setSequence(2);
                    world.addToLayer(8, effect);
                    if (effect.facing == sprite.facing) {
                        effect.rotate(2);
                    }
                    effect.setFixedPosition3d(sprite.posX + sprite.hitBox.getX(3) << 6, sprite.fixedY, sprite.posZ + sprite.hitBox.getZ(3) << 6);
                    return;
                }
                break;
            }
            case 12: {
                return;
            }
            case 13: {
                if (sprite.frameIndex == 1) {
                    world.camera.locked = true;
                    setNpcsVisible(true);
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
                // The player stays down for 25 frames. With hp left they stand up with 30 frames
                // of blinking. Otherwise a type 7 mission on its goal map counts as won, or else
                // the defeat hint opens, and closing it reloads the save.
                if (sprite.dataInts[0] == 0) {
                    sprite.dataInts[0] = 25;
                }
                --sprite.dataInts[0];
                if (sprite.dataInts[0] == 0) {
                    if (sprite.dataShorts[0] > 0) {
                        setAction(sprite, 0, 0);
                        sprite.dataBytes[6] = 30;
                        return;
                    }
                    if (missionType == 7 && goalMap == mapId) {
                        missionDone = 1;
                        applyMissionFlags();
                        return;
                    }
                    talkType = 9;
                    talkEntry = 5;
                    GameCanvas.queueScreen(1);
                    return;
                }
                break;
            }
            case 18: {
                // The special runs the curtain (mode 2) and ends with a 20-frame pause, during
                // which render shows hudImages 12-16.
                if (animMode == 0) {
                    animFrame = 0;
                    animLength = 10;
                    animStep = 1;
                    animMode = 2;
                }
                if (isLastFrame(sprite)) {
                    backgroundColor = 0;
                    world.camera.locked = false;
                    setNpcsVisible(false);
                    specialPauseTimer = 20;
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
                    setNpcsVisible(true);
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
                    setNpcsVisible(true);
                    return;
                }
                break;
            }
            case 22: {
                if (sprite.frameIndex == 1) {
                    sprite.dataBytes[0] = 2;
                    final Sprite effect = world.templates[4].copy();
                    effect.setSequence(0);
                    world.addToLayer(8, effect);
                    effect.setFixedPosition3d(sprite.posX + sprite.hitBox.getX(3) << 6, sprite.fixedY, sprite.posZ + sprite.hitBox.getZ(3) << 6);
                    return;
                }
                break;
            }
        }
    }

    /**
     * Sets the action and applies row 0 of its table entry. Arguments follow entry[0] in the order
     * the flags are tested. For example, {83, WALK_SPEED_X, WALK_SPEED_Y, 1} has 83 = 64 | 16 | 2
     * | 1: the sprite faces the input, velX = inputX × WALK_SPEED_X, velY = inputY × WALK_SPEED_Y,
     * and sequence 1 starts at the given frame. Flags 4, 4096, 2 and 512 are alternative ways to
     * set velX; with none of them velX is kept. The action byte is set even when the entry is
     * null.
     */
    private void setAction(final Sprite sprite, int action, final int frame) {
        sprite.action = (byte)action;
        final int[] entry = actionTable[(sprite.spriteId == 1 || sprite.spriteId == 3 || sprite.spriteId == 8 || sprite.spriteId == 11 || sprite.spriteId == 12) ? 2 : sprite.spriteId][action][0];
        if (entry == null) {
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
            sprite.velX = ((sprite.facing == 2) ? 1 : -1) * entry[argIndex++];
        }
        else if (DrawUtil.hasFlag(flags, 4096)) {
            sprite.velX = ((sprite.facing == 2) ? -1 : 1) * entry[argIndex++];
        }
        else if (DrawUtil.hasFlag(flags, 2)) {
            sprite.velX = inputX * entry[argIndex++];
        }
        else if (DrawUtil.hasFlag(flags, 512)) {
            sprite.velX = ((world.layers[3][0].facing == 6) ? -1 : 1) * entry[argIndex++];
        }
        if (DrawUtil.hasFlag(flags, 8)) {
            sprite.velY = entry[argIndex++];
        }
        else if (DrawUtil.hasFlag(flags, 16)) {
            sprite.velY = inputY * entry[argIndex++];
        }
        if (DrawUtil.hasFlag(flags, 32)) {
            sprite.velZ = entry[argIndex++];
        }
        if (DrawUtil.hasFlag(flags, 64)) {
            sprite.setSequenceFrame(entry[argIndex], frame);
        }
        if (DrawUtil.hasFlag(flags, 2048)) {
            sprite.rotate(2);
        }
    }

    /**
     * Interprets row 2 of the action table. Each op word packs an operand count in its low byte,
     * so a failed condition can jump over its operands. Op 768 (movement) and op 1024 (jump to
     * another action's script) always carry on with the next op. A matched condition runs its
     * result and ends the script for this frame.
     */
    private void runActionScript(final Sprite sprite) {
        final int tableIndex = (sprite.spriteId == 1 || sprite.spriteId == 3 || sprite.spriteId == 8 || sprite.spriteId == 11 || sprite.spriteId == 12) ? 2 : sprite.spriteId;
        final int[][][] actionScripts = actionTable[tableIndex];
        int[] script = actionScripts[sprite.action][2];
        if (script == null) {
            return;
        }
        final int previousVelZ = sprite.velZ;
        int pos = 0;
        int moveFlags = 0;
        while (pos < script.length) {
            // bits 8-23: condition, bits 24-31: action when it holds, bits 0-7: operand count
            final int op = script[pos++];
            final int nextPos = pos + (op & 0xFF);
            int matched = 0;
            // Frame list: (op & 0xFF) / 4 groups, each a frame number and three more values.
            // Matching stops at the first group whose frame equals the current one, and pos then
            // points at that group's arguments.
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
                    // Matches on the frame the sprite stops rising or starts falling. It then
                    // applies the velocity, so moveFlags can hold the landed bit 32 for the ops
                    // after it.
                    matched = (previousVelZ > 0 && sprite.velZ <= 0) || (previousVelZ == 0 && sprite.velZ < 0) ? 1 : 0;
                    if (matched != 0) {
                        moveFlags = applyVelocity(sprite);
                        break;
                    }
                    break;
                }
                case 1536: {
                    int remaining = (op & 0xFF) / 4;
                    while ((matched = ((sprite.frameIndex == script[pos++]) ? 1 : 0)) == 0) {
                        pos += 3;
                        if (--remaining == 0) {
                            break;
                        }
                    }
                    break;
                }
                case 1792: {
                    if (sprite.frameIndex >= script[pos++]) {
                        matched = sprite.posZ == 0 ? 1 : 0;
                        pos++;
                    } else {
                        matched = 0;
                    }
                    break;
                }
                case 1280: {
                    matched = (((sprite.velZ >> 6) <= script[pos++]) ? 1 : 0);
                    break;
                }
                // Gravity is zeroed while the speed limits are compared and put back afterwards.
                // This lets a sprite resting at velZ == -GRAVITY pass the Z limit.
                case 2048: {
                    if (isLastFrame(sprite)) {
                        if (sprite.velZ == -Config.GRAVITY) {
                            sprite.velZ = 0;
                        }
                        matched = (((Math.abs(sprite.velX >> 6) <= script[pos++] && Math.abs(sprite.velY >> 6) <= script[pos++]) && Math.abs(sprite.velZ >> 6) <= script[pos++]) ? 1 : 0);
                        if (sprite.velZ == 0) {
                            sprite.velZ = -Config.GRAVITY;
                        }
                        break;
                    }
                    break;
                }
                case 768: {
                    // Operands are read in this order: a skip count (flag 8), a friction value
                    // (flag 2) and a gravity value (flag 128). Flag 256 stops X movement outside
                    // the arena. Without flag 1, landing slows both axes by scaled128; with flags
                    // 1 and 2, only X slows, by the given value; with flag 1 alone, there is no
                    // friction. Flag 4 turns gravity off. For example, {768, 128, SCRIPT_GRAVITY /
                    // 2} moves with half the script gravity.
                    final int moveOptions = script[pos++];
                    if (DrawUtil.hasFlag(moveOptions, 8)) {
                        int skipCount = script[pos++];
                        if (skipCount > 0) {
                            pos += skipCount;
                        }
                    }
                    if (DrawUtil.hasFlag(moveOptions, 256) && !isInsideHorizontal(sprite)) {
                        sprite.velX = 0;
                    }
                    if (sprite.spriteId != 7) {
                        sprite.velX = horizontalStep(sprite);
                        sprite.velY = verticalStep(sprite);
                    }
                    moveFlags = applyVelocity(sprite);
                    if ((moveFlags & 0x20) != 0) {
                        if (!DrawUtil.hasFlag(moveOptions, 1)) {
                            sprite.velX = decay(sprite.velX, Layout.scaled128);
                            sprite.velY = decay(sprite.velY, Layout.scaled128);
                        }
                        else if (DrawUtil.hasFlag(moveOptions, 2)) {
                            sprite.velX = decay(sprite.velX, script[pos++]);
                        }
                    }
                    if (!DrawUtil.hasFlag(moveOptions, 4)) {
                        sprite.velZ -= (DrawUtil.hasFlag(moveOptions, 128) ? script[pos++] : Config.GRAVITY);
                    }
                    if (sprite == world.layers[3][0]) {
                        clampToLevel(sprite);
                        continue;
                    }
                    continue;
                }
                case 1024: {
                    // jump to the script of another action
                    script = actionScripts[script[pos]][2];
                    pos = 0;
                    continue;
                }
            }
            if (matched == 0) {
                pos = nextPos;
            }
            else {
                // Results are chosen by the top byte. 0x01 is setAction, 0x02 is setAction at a
                // given frame, 0x03 is moveBy with X mirrored by facing, and 0x04 is a landing
                // that picks action 9 or 10. 0x05 sets velocities, and 0x06 is setAction plus a
                // new AI state.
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
                        // The sprite lands in action 9 when its vertical speed before this frame
                        // was at least scaled1280, otherwise in action 10.
                        if (script[pos] == 9) {
                            setAction(sprite, ((Math.abs(previousVelZ) >= Layout.scaled1280) ? 9 : 10), 0);
                        }
                        return;
                    }
                    case 100663296: {
                        setAction(sprite, script[pos++], 0);
                        sprite.dataBytes[5] = (byte)script[pos];
                        return;
                    }
                    case 83886080: {
                        sprite.velX = ((sprite.facing == 2) ? 1 : -1) * script[pos++] << 6;
                        sprite.velY = script[pos++];
                        sprite.velZ = script[pos];
                        return;
                    }
                    default:
                        break;
                }
                return;
            }
        }
    }

    // Moves value toward zero by amount without crossing it.
    private static int decay(final int value, final int amount) {
        // decay(300, 128) = 172; decay(100, 128) = 0.
        final int result = value + ((value > 0) ? -1 : 1) * amount;
        if ((value > 0 && result >= 0) || (value < 0 && result <= 0)) {
            return result;
        }
        return 0;
    }

    /**
     * Returns 32 when the sprite landed, or stood on the ground without rising. Z only integrates
     * while airborne or when launched upward, and velZ is cleared when the pixel height did not
     * change this step.
     */
    private static int applyVelocity(final Sprite sprite) {
        sprite.fixedX += sprite.velX;
        sprite.fixedY += sprite.velY;
        boolean landed = false;
        if (sprite.fixedZ > 0) {
            sprite.fixedZ += sprite.velZ;
            if (sprite.fixedZ <= 0) {
                sprite.fixedZ = 0;
                landed = true;
            }
        }
        else if (sprite.fixedZ == 0) {
            if (sprite.velZ > 0) {
                sprite.fixedZ += sprite.velZ;
            }
            else {
                landed = true;
            }
        }
        final short oldZ = sprite.posZ;
        sprite.posX = (short)MathUtil.fromFixed(sprite.fixedX);
        sprite.posY = (short)MathUtil.fromFixed(sprite.fixedY);
        sprite.posZ = (short)MathUtil.fromFixed(sprite.fixedZ);
        if (oldZ == sprite.posZ) {
            sprite.velZ = 0;
        }
        return landed ? 32 : 0;
    }

    /**
     * Same landing rules as applyVelocity, for a one-off offset.
     */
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
        sprite.posX = (short)MathUtil.fromFixed(sprite.fixedX);
        sprite.posY = (short)MathUtil.fromFixed(sprite.fixedY);
        sprite.posZ = (short)MathUtil.fromFixed(sprite.fixedZ);
        if (oldZ == sprite.posZ) {
            sprite.velZ = 0;
        }
        return landed ? 32 : 0;
    }

    // Keeps the sprite inside the level and within the strip around the camera.
    private void clampToLevel(final Sprite sprite) {
        final int right = arenaCenterX + arenaHalfWidth;
        final int left = arenaCenterX - arenaHalfWidth;
        final int maxX = (right > world.tilesWide) ? world.tilesWide : right;
        // The left edge never goes below 6 px.
        final int minX = (left > 6) ? left : 6;
        final int maxY = world.levelHeight - 5;
        if (sprite.posY > maxY) {
            sprite.setFixedPosition3d(sprite.fixedX, maxY << 6, sprite.fixedZ);
        }
        else if (sprite.posY < 4) {
            // 256 is 4 px in fixed units, the top limit.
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
        final int right = arenaCenterX + arenaHalfWidth;
        final int left = arenaCenterX - arenaHalfWidth;
        final int maxX = (right > world.tilesWide) ? world.tilesWide : right;
        final int minX = (left > 0) ? left : 0;
        return sprite.posX <= maxX && sprite.posX >= minX;
    }

    /**
     * Limits a step so it does not cross 0 or tilesWide and is never longer than asked. A sprite
     * already outside that is moving back in is not limited.
     */
    private int horizontalStep(final Sprite sprite) {
        int move = sprite.velX >> 6;
        if ((sprite.velX > 0 && sprite.posX <= 0) || (sprite.velX < 0 && sprite.posX >= world.tilesWide)) {
            return move << 6;
        }
        final int requested = move;
        if (move > 0) {
            if (sprite.posX + move > world.tilesWide) {
                move = world.tilesWide - sprite.posX;
            }
        }
        else if (sprite.posX + move < 0) {
            move = -sprite.posX;
        }
        if (Math.abs(move) > Math.abs(requested)) {
            move = requested;
        }
        return move << 6;
    }

    /**
     * The same rule as horizontalStep, for the lane band from the top lane row to below the last
     * one.
     */
    private int verticalStep(final Sprite sprite) {
        final int top = laneBounds[this.mapId][0] * world.laneHeight;
        final int bottom = (laneBounds[this.mapId][1] + 1) * world.laneHeight;
        int move = sprite.velY >> 6;
        if ((sprite.velY > 0 && sprite.posY <= top) || (sprite.velY < 0 && sprite.posY >= bottom)) {
            return move << 6;
        }
        final int requested = move;
        if (move > 0) {
            if (sprite.posY + move > bottom) {
                move = bottom - sprite.posY;
            }
        }
        else if (sprite.posY + move < top) {
            move = top - sprite.posY;
        }
        if (Math.abs(move) > Math.abs(requested)) {
            move = requested;
        }
        return move << 6;
    }

    /**
     * Mode 0 turns to face the input, mode 1 turns away from it, and mode 2 faces the target.
     */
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

    /**
     * Stops horizontal motion past a camera edge the sprite faces.
     */
    private void keepInsideBounds(final Sprite sprite) {
        if ((sprite.posX < world.camera.x && sprite.facing == 6) || (sprite.posX > world.camera.x + world.camera.width && sprite.facing == 2)) {
            sprite.velX = 0;
        }
    }

    /**
     * Puts a warning marker above the head; the tag is its lifetime in frames, read by
     * updateEffect. It is linked both ways: copy.children[0] is the owner, and the owner's
     * children[1] is the marker.
     */
    private final void spawnChild(final Sprite sprite, final int sequence, final int tag) {
        if (hitsEnabled == 0) {
            return;
        }
        final Sprite copy = world.templates[4].copy();
        copy.setSequence(sequence);
        copy.setFixedPosition3d(sprite.fixedX, sprite.fixedY, sprite.posZ + sprite.hitBox.getHeight(0) + copy.hitBox.getDepth(0) << 6);
        world.addToLayer(8, copy);
        copy.visible = false;
        copy.children = new Sprite[1];
        copy.children[0] = sprite;
        sprite.children[1] = copy;
        copy.counter = (byte)tag;
    }

    /**
     * children[0] is always the shadow and children[1] the held or linked sprite, so an array of
     * two is created when missing.
     */
    private final void attachShadow(final Sprite sprite) {
        final Sprite shadow = world.templates[6].copy();
        shadow.setFixedPosition3d(sprite.posX << 6, sprite.posY << 6, 0);
        world.addToLayer(4, shadow);
        if (sprite.children == null) {
            sprite.children = new Sprite[2];
        }
        shadow.children = new Sprite[1];
        sprite.children[0] = shadow;
        shadow.children[0] = sprite;
    }

    private static void updateShadow(final Sprite sprite) {
        if (sprite.spriteId != 6) {
            return;
        }
        if (sprite.children[0] != null) {
            sprite.setFixedPosition3d(sprite.children[0].fixedX, sprite.children[0].fixedY, 0);
            boolean airborne = sprite.children[0].posZ > 0;
            sprite.setSequenceFrame(0, airborne ? 1 : 0);
        }
    }

    private final void updateShadows() {
        for (int i = world.layers[4].length - 1; i >= 0; --i) {
            updateShadow(world.layers[4][i]);
        }
    }

    /**
     * 绘制上下两侧的电影黑边动画（演出效果）
     */
    private void drawCurtain(Graphics g) {
        // The bar height is 70 scaled pixels times the progress. Mode 2 closes from 0; mode 1
        // opens back and stops at the end.
        int barHeight = (70 * Layout.baseScale >> 6) * (animMode==2?animFrame:animLength - animFrame) / animLength;
        DrawUtil.fillBox(g, GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, barHeight, 0xFF000000);
        DrawUtil.fillBox(g, GameCanvas.offsetX, GameCanvas.offsetY + GameCanvas.viewHeight - barHeight, GameCanvas.viewWidth, barHeight, 0xFF000000);

        // 更新动画帧
        if (animFrame < animLength) {
            animFrame += animStep;
        } else {
            if (animMode == 1) {
                animMode = 0; // 停止动画
            }
        }
    }

    private void drawItemPanel(Graphics g) {
        if (panelParts != null) {
            drawPanel(g, panelParts, 2, 0, centerX , centerY , panelWidth, menuPanelHeight); // 外边框
            int[] grid = DrawUtil.layoutRows(menuPanelHeight, 8, 8, 1);
            int panelLeft = centerX - (panelWidth >> 1);
            int panelTop = centerY - (menuPanelHeight >> 1);
            int nx = panelLeft + (grid[1] << 1);
            int rowsTop = panelTop + grid[0];
            int hpx = panelLeft + panelWidth - (panelWidth >> 2);
            int px = (hpx + panelLeft + panelWidth >> 1) - 10;
            for (int i=0;i<6;i++) {
                drawPanel(g, panelParts, 1, 0, nx - (grid[1] >> 1), rowsTop + ((grid[1] + grid[2])*(i+1)), grid[1], grid[1]);
                itemRowBoxes[i].draw(g, nx + grid[1] + (grid[1]>>1), rowsTop  + ((grid[1] + grid[2])*(i+1)) - (DrawUtil.lineHeight >> 1));
                digitFont.drawAligned(g, 10, hpx, rowsTop + ((grid[1] + grid[2])*(i+1)), 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                DrawUtil.drawNumber(g, digitFont, '0', 1, String.valueOf(itemCounts[i]), px, rowsTop + ((grid[1] + grid[2])*(i+1)) - (digitFont.frameHeight(0) >> 1));
            }
            int textTop = rowsTop + ((grid[1] + grid[2])*6) + grid[1];
            DrawUtil.tileImage(g, panelParts.frames[0], panelLeft, textTop, panelWidth, panelParts.frameHeight(0), 0);
            infoBox.draw(g, panelLeft + panelParts.frameHeight(0) + 1, textTop + panelParts.frameHeight(0));
            panelParts.drawAligned(g, 5, panelLeft + (panelParts.frameWidth(5) >> 1) - 1, rowsTop + ((grid[1] + grid[2])*(currentRow+1)), 0, 0, 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }   

    private void drawStatusIcons(Graphics g) {
        // 定义图标索引
        final int ICON_TRAY = 2;      // 道具栏底板
        final int ICON_PLATE = 1;     // 软键底板

        // 计算各图标的绘制坐标

        // 道具栏底板：水平居中
        int trayX = GameCanvas.offsetX + (GameCanvas.viewWidth - hudImages.frameWidth(ICON_TRAY) >> 1);
        int trayY = GameCanvas.offsetY + GameCanvas.viewHeight - hudImages.frameHeight(ICON_TRAY);

        // 右侧软键底板：水平右对齐
        int rightPlateX = GameCanvas.offsetX + GameCanvas.viewWidth - hudImages.frameWidth(ICON_PLATE);
        int rightPlateY = GameCanvas.offsetY + GameCanvas.viewHeight - hudImages.frameHeight(ICON_PLATE);

        // 左侧软键底板：水平靠左对齐
        int leftPlateX = GameCanvas.offsetX;
        int leftPlateY = GameCanvas.offsetY + GameCanvas.viewHeight - hudImages.frameHeight(ICON_PLATE);

        // 任一可见按钮位于左侧时，绘制左侧图标
        if (GameCanvas.buttons[1].enabled && GameCanvas.buttons[1].x<60||
            GameCanvas.buttons[3].enabled && GameCanvas.buttons[3].x<40||
            GameCanvas.buttons[0].enabled && GameCanvas.buttons[0].x<40||
            GameCanvas.buttons[2].enabled && GameCanvas.buttons[2].x<40) {
            hudImages.drawFrame(g, ICON_PLATE, leftPlateX, leftPlateY, 0);
        }


        // 任一可见按钮位于右侧时，绘制镜像的右侧图标
        if (GameCanvas.buttons[1].enabled && GameCanvas.buttons[1].x>60 ||
            GameCanvas.buttons[3].enabled && GameCanvas.buttons[3].x>40 ||
            GameCanvas.buttons[0].enabled && GameCanvas.buttons[0].x>40 ||
            GameCanvas.buttons[2].enabled && GameCanvas.buttons[2].x>40 ) {
            hudImages.drawFrame(g, ICON_PLATE, rightPlateX, rightPlateY, 2);
        }

        if (GameCanvas.buttons[4].enabled) {
            hudImages.drawFrame(g, ICON_TRAY, trayX, trayY + hudOffset, 0);

        }
        if (!GameCanvas.showButtons) {
            GameCanvas.buttons[3].paint(g);
            GameCanvas.buttons[2].paint(g);
        }
    }

    private void updateSlide() {
        // Example, mode 3 over 20 frames: at frame 10, hudOffset is 32 and the previous value was
        // 65 × 9 / 20 = 29, so the item buttons move down 3 px.
        hudOffset = (short)(65 * (animMode==3?animFrame:animLength - animFrame) / animLength);
        // prevOffset falls outside 0..65 only on the first frame; mode 3 then applies the full
        // offset.
        short prevOffset = (short) (65 * (animMode==3?animFrame - animStep:animLength - animFrame + animStep) / animLength);
        if (prevOffset >= 0 && prevOffset <= 65) {
            GameCanvas.buttons[4].y += hudOffset - prevOffset;
            GameCanvas.buttons[6].y += hudOffset - prevOffset;
            GameCanvas.buttons[5].y += hudOffset - prevOffset;
        } else {
            if (animMode==3) { 
                GameCanvas.buttons[4].y += hudOffset;
                GameCanvas.buttons[6].y += hudOffset;
                GameCanvas.buttons[5].y += hudOffset;
            }
        }

        // 更新动画帧
        if (animFrame < animLength) {
            animFrame += animStep;
        } else {
            animMode = 0; // 停止动画
        }
    }

    private void drawPlayerHud(Graphics g) {
        hudImages.drawFrame(g, 0, GameCanvas.offsetX, GameCanvas.offsetY - hudOffset, 0);
        Sprite player = world.layers[3][0];
        // The hp bar is cut to hp percent of its width; the gauge (frame 4) fills from the bottom
        // in proportion to dataShorts[1].
        DrawUtil.drawImagePart(g, hudImages.frames[5], 0, 0, hudImages.frameWidth(5) * player.dataShorts[0] / 100, hudImages.frameHeight(5), GameCanvas.offsetX + 47, GameCanvas.offsetY - hudOffset + 7, 0);
        DrawUtil.drawImagePart(g, hudImages.frames[4], 0, hudImages.frameHeight(4) * (100 - player.dataShorts[1]) / 100, hudImages.frameWidth(4), hudImages.frameHeight(4) - hudImages.frameHeight(4) * (100 - player.dataShorts[1]) / 100, GameCanvas.offsetX + 31, GameCanvas.offsetY - hudOffset + 7 + hudImages.frameHeight(4) * (100 - player.dataShorts[1]) / 100, 0);
        if (player.dataShorts[1] >= 100) hudImages.drawFrame(g, 3, GameCanvas.offsetX + 40, GameCanvas.offsetY - hudOffset + 6, 0);
        DrawUtil.drawNumber(g, digitFont, '0', 2, String.valueOf(itemCounts[6]), GameCanvas.offsetX + 60, GameCanvas.offsetY - hudOffset + 16);
        if ( player.dataShorts[3]>0 && timer % 4 < 2) { // 闪烁的“中毒了”提示
            DrawUtil.drawText(g, "\u4e2d\u6bd2\u4e86!", GameCanvas.offsetX + 2, GameCanvas.offsetY + hudImages.frameHeight(0), 0xFF00FF00, 0, 0);
        }
    }

    /**
     * Page 0 saves the game. The first time (showButtons still true) it also adds panel frames 2-7
     * and the shop buttons. They are placed as buy potion, upgrade potion, buy boost, upgrade
     * boost, buy antidote, less, more, which updateMenu reads as buttons 7 to 13. Page 1 enables
     * 12 and 13, and page 2 shows the confirmation talk.
     */
    private void openShopPage() {
        switch(shopPage) {
            case 0:
                saveState();
                if (GameCanvas.showButtons) {
                    GameCanvas.showButtons = false;
                    DrawUtil.openPack("/main.pak");
                    // 图标映射
                    for (int i = 29; i < 32; i++) {
                        panelParts.addImage(DrawUtil.loadImage(i));
                    }
                    panelParts.addImage(DrawUtil.loadImage(39));
                    panelParts.addImage(DrawUtil.loadImage(46));
                    panelParts.addImage(DrawUtil.loadImage(47));

                    updateButtons();

                    // 菜单按钮布局
                    Button upgradePotion = new Button(Button.PLAIN, DrawUtil.loadImage(32));
                    Button upgradeBoost = new Button(Button.PLAIN, DrawUtil.loadImage(32));
                    Button decrease = new Button(Button.PLAIN, DrawUtil.loadImage(36));
                    Button increase = new Button(Button.PLAIN, DrawUtil.loadImage(36));
                    Button buyPotion = new Button(Button.PLAIN, itemIcons.frames[0]);
                    Button buyBoost = new Button(Button.PLAIN, itemIcons.frames[1]);
                    Button buyAntidote = new Button(Button.PLAIN, itemIcons.frames[2]);
                    DrawUtil.closePack();
                    int[] grid = DrawUtil.layoutRows(menuPanelHeight, 7, 8, 1);
                    int bx = centerX - (panelWidth >> 1);
                    int by = centerY - (menuPanelHeight >> 1);
                    int nx = bx + RIGHT_COLUMN_INSET + (grid[1] >> 1) + (panelWidth >> 1) + (grid[1] >> 3);
                    int ny = by +  grid[0] + (grid[1] >> 1);
                    GameCanvas.placeButton(buyPotion, buyPotion.image.getWidth(), buyPotion.image.getHeight(), nx, ny + ((grid[1] + grid[2])*1), 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                    GameCanvas.placeButton(upgradePotion, upgradePotion.image.getWidth(), upgradePotion.image.getHeight(), nx + 5, ny + ((grid[1] + grid[2])*2), 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                    GameCanvas.placeButton(buyBoost, buyBoost.image.getWidth(), buyBoost.image.getHeight(), nx, ny + ((grid[1] + grid[2])*3), 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                    GameCanvas.placeButton(upgradeBoost, upgradeBoost.image.getWidth(), upgradeBoost.image.getHeight(), nx + 5, ny + ((grid[1] + grid[2])*4), 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                    GameCanvas.placeButton(buyAntidote, buyAntidote.image.getWidth(), buyAntidote.image.getHeight(), nx, ny + ((grid[1] + grid[2])*5), 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                    GameCanvas.placeButton(decrease, decrease.image.getWidth(), decrease.image.getHeight(), CENTER_X - (NUMBER_BOX_WIDTH >> 2), BOTTOM_Y, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                    GameCanvas.placeButton(increase, increase.image.getWidth(), increase.image.getHeight(), CENTER_X + (NUMBER_BOX_WIDTH >> 2), BOTTOM_Y, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                    increase.transform = 2;
                    increase.enabled = false;
                    decrease.enabled = false;
                    currentRow = 0;
                }
                textLines = DrawUtil.split(DrawUtil.decodeText(DrawUtil.readEntry("/talk.pak", 97)), '`');
                infoBox = new MessageBox(1, panelWidth >> 1, DIALOG_HEIGHT, 0xFFFFFFFF, 0xFF0000FF, 0, 4);
                infoBox.speed = 256;
                infoBox.setText(textLines[shopRow]);
                GameCanvas.buttons[12].enabled = false;
                GameCanvas.buttons[13].enabled = false;
                break;
            case 1:
                GameCanvas.buttons[12].enabled=true;
                GameCanvas.buttons[13].enabled=true;
                break;
            case 2:
                talkType = 2;
                startTalk();
                break;
        }
    }

    private void drawShopPanel(Graphics g) {

        drawPanel(g, panelParts, 2, 0, centerX, centerY, panelWidth, menuPanelHeight ); // 外边框
            int bx = centerX - (panelWidth >> 1);
            int by = centerY - (menuPanelHeight >> 1);
            int h = NUMBER_BOX_HEIGHT;
            drawPanel(g, panelParts, 1, 0, centerX, centerY + (menuPanelHeight + h >> 1), NUMBER_BOX_WIDTH, h);
            int nx = centerX - (NUMBER_BOX_WIDTH >> 1) + panelParts.frameHeight(0);
            int ny = centerY + (menuPanelHeight + h >> 1) - (digitFont.frameHeight(11) >> 1);
            digitFont.drawFrameAt(g, 11, nx, ny);
            DrawUtil.drawNumberAligned(g, digitFont, '0', 3, String.valueOf(itemCounts[6]), centerX + digitFont.frameWidth(0), ny + (digitFont.frameHeight(0) >> 1), 0, 0, Graphics.HCENTER | Graphics.VCENTER);
            int[] grid = DrawUtil.layoutRows(menuPanelHeight, 7, 8, 1);
            int px = bx + LEFT_COLUMN_INSET + grid[1] + (centerX - (bx + LEFT_COLUMN_INSET + grid[1])) / 3;
            int nx2 = bx + (panelWidth >> 2);
            int ny2 = by + (grid[0] >> 1) + grid[1];
            int my = (ny2 + by) >> 1;
            g.setClip(bx + panelParts.frameHeight(0), by, panelWidth-(panelParts.frameHeight(0)<<1), ny2-by);
            g.setColor(0x430000);
            g.fillRect(bx, my, panelWidth, ny2-my);
            Sprite hero = world.templates[0];
            hero.setSequence(8);
            hero.paint(g, nx2, by + hero.getHeight() + panelParts.frameHeight(0));
            Sprite o2 = world.templates[18];
            o2.paint(g, nx2 + (panelWidth >>1), by + o2.getHeight() + panelParts.frameHeight(0));
            g.setClip(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight);
            DrawUtil.tileImage(g, panelParts.frames[0], bx + panelParts.frameHeight(0), ny2, panelWidth - (panelParts.frameHeight(0) << 1), panelParts.frameHeight(0), 0);
            for (int i=1;i<=6;i++) {
                drawPanel(g, panelParts, 1, 0, bx + LEFT_COLUMN_INSET + (grid[1]>>1), by + grid[0] + (grid[1]>>1) + ((grid[1] + grid[2])*i), grid[1], grid[1]);
                itemIcons.drawAligned(g, i-1, bx + LEFT_COLUMN_INSET + (grid[1]>>1), by + grid[0] + (grid[1]>>1) + ((grid[1] + grid[2])*i), 0, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
                digitFont.drawFrameAt(g, 10, px, by + grid[0] + (grid[1]>>1) + ((grid[1] + grid[2])*i) - digitFont.frameHeight(10));
                DrawUtil.drawNumber(g, digitFont, '0', 3, String.valueOf(itemCounts[i-1]), px + digitFont.frameWidth(10) + 5, by + grid[0] + (grid[1]>>1) + ((grid[1] + grid[2])*i) - digitFont.frameHeight(1));
            }
            panelParts.drawFrame(g, 3, centerX - (panelParts.frameWidth(3) >> 1), by, 0);
            panelParts.drawFrame(g, 3, centerX - (panelParts.frameWidth(3) >> 1), by + menuPanelHeight - panelParts.frameHeight(3), 1);
            DrawUtil.tileImage(g, panelParts.frames[0], centerX - (panelParts.frameHeight(0) >> 1), by + panelParts.frameHeight(3), panelParts.frameHeight(0), menuPanelHeight - (panelParts.frameHeight(3) << 1), 6);
            int nx3 = bx + RIGHT_COLUMN_INSET + (grid[1] >> 1) + (panelWidth >> 1);
            int ny3 = by + grid[0] + (grid[1] >> 1);
            int bw = grid[1] + grid[1] / 4 + 10;
            int bx3 = nx3 + (bw - grid[1] >> 1);
            // Rows open with shopLevel: 2 rows at level 0, 4 at level 1 and 5 at level 2.
            int rowCount =  shopLevel == 0 ? 2 : shopLevel == 1 ? 4 : 5;
            for (int i=1;i<=rowCount;i++) {
                drawPanel(g, panelParts, 1, 0, i%2 == 0 ? bx3 : nx3, ny3 + ((grid[1] + grid[2])*i), i%2 == 0 ? bw : grid[1], grid[1]);
                if (i%2 != 0) {
                    digitFont.drawFrameAt(g, 11, px + (panelWidth>>1) + panelWidth / 20, by + grid[0] + (grid[1]>>1) + ((grid[1] + grid[2])*i) - (digitFont.frameHeight(11) >> 1));
                    DrawUtil.drawNumber(g, digitFont, '0', 3, String.valueOf(i == 1 ? 12 : i == 3 ? 15 : 5), px + digitFont.frameWidth(10) + 5 + panelWidth / 20 + (panelWidth >> 1), by + grid[0] + (grid[1]>>1) + ((grid[1] + grid[2])*i) - (digitFont.frameHeight(1) >> 1));
                    if (i != 5) {
                        g.setColor(0xD40000);
                        g.drawRect(nx3 + (grid[1] >> 1) + 2, ny3 - (grid[1] >> 1) + ((grid[1] + grid[2])*i), 4, grid[1] -1);
                        g.setColor(0x6C0000);
                        g.drawRect(nx3 + (grid[1] >> 1) + 3, ny3 - (grid[1] >> 1) + ((grid[1] + grid[2])*i) + 1, 2, grid[1] - 3);
                        byte level = i == 1 ? this.potionLevel : this.boostLevel;
                        g.setColor(0xFFB400);
                        // Each level fills a third of the bar: level 2 with grid 22 fills 12 of 18
                        // px.
                        g.fillRect(nx3 + (grid[1] >> 1) + 4, ny3 - (grid[1] >> 1) + ((grid[1] + grid[2])*i) + 2 + ((grid[1] - 4)*(3-level)/3), 1, ((grid[1] - 4)*level/3));
                    }
                }
            }
            panelParts.drawAligned(g, 5, centerX + (panelParts.frameWidth(5) >> 1) - (panelParts.frameHeight(0) - 1), by + grid[0] + (grid[1] >> 1) + ((grid[1] + grid[2])*(shopRow+1)), 0, 0, 2, Graphics.HCENTER | Graphics.VCENTER);
            if (shopLevel == 0) {
                GameCanvas.buttons[9].enabled=false;
                GameCanvas.buttons[10].enabled=false;
                GameCanvas.buttons[11].enabled=false;
            } else if (shopLevel == 1) {
                GameCanvas.buttons[9].enabled=true;
                GameCanvas.buttons[10].enabled=true;
                GameCanvas.buttons[11].enabled=false;
            }  else {
                GameCanvas.buttons[9].enabled=true;
                GameCanvas.buttons[10].enabled=true;
                GameCanvas.buttons[11].enabled=true;
            }
        GameCanvas.drawButtons(g);    
        if (shopPage != 2) infoBox.draw(g, centerX + (((panelWidth >> 1) - DrawUtil.stringWidth(textLines[shopRow])) >> 1), centerY + ((menuPanelHeight >> 1) - DrawUtil.lineHeight - panelParts.frameHeight(0)));
        if (shopPage == 1) {
            drawPanel(g, panelParts, 1, 0, CENTER_X, BOTTOM_Y, NUMBER_BOX_WIDTH, NUMBER_BOX_HEIGHT);
            DrawUtil.drawNumberAligned(g, digitFont, '0', 3, String.valueOf(buyCount), CENTER_X, BOTTOM_Y, 0, 0, Graphics.HCENTER | Graphics.VCENTER);
        } else if (shopPage == 2) {
            if (messageBox != null) drawPanel(g, panelParts, 1, 0, centerX - (panelParts.frameWidth(1) >> 2), centerY - (panelParts.frameHeight(1)  >> 2), messageBox.width + (panelParts.frameWidth(1) << 1), messageBox.height + 1 + (panelParts.frameHeight(1) << 1));
        }
        GameCanvas.buttons[13].paint(g);
        GameCanvas.buttons[12].paint(g);          
    }

    /**
     * Example: the first potion upgrade (level 1) needs 5, 5 and 3 of items 3, 4 and 5, taken all
     * at once or not at all.
     */
    private boolean payCost(int level, int upgrade) {
        int row = level - 1;
        if (itemCounts[3] >= costTable[upgrade][row][0] && itemCounts[4] >= costTable[upgrade][row][1] && itemCounts[5] >= costTable[upgrade][row][2]) {
            itemCounts[3] -= costTable[upgrade][row][0];
            itemCounts[4] -= costTable[upgrade][row][1];
            itemCounts[5] -= costTable[upgrade][row][2];
            return true;
        }
        return false;
    }   

    /**
     * Even rows buy (page 1) and odd rows upgrade (page 2): row 1 is the potion and row 3 the
     * boost. At level 3 only the maxed text (0x45) is set, and the page stays.
     */
    private void updateChoice() {
        if (shopRow % 2 == 0) { // 选取种类
            nextShopPage = 1;
            return;
        } 
        if (shopRow == 1) {
            if (potionLevel == 3) {
                talkEntry = 0x45;
                return;
            }
        } else if (shopRow == 3) {
            if (boostLevel == 3) {
                talkEntry = 0x45;
                return;
            }
        }
        nextShopPage = 2;
        {
            talkType = 2;
            if (shopRow == 1) {
                if (potionLevel == 1) {
                    talkEntry = 0x3F;
                    return;
                } else {
                    talkEntry = 0x40;
                    return;
                }
            } else if (shopRow == 3) {
                if (boostLevel == 1) {
                    talkEntry = 0x41;
                    return;
                } else {
                    talkEntry = 0x42;
                    return;
                }
            }
        }
    }

    private void updateMenu() {
        switch(shopPage) {
        case 0:
            final int lastRow = shopLevel == 0 ? 1 : shopLevel == 1 ? 3 : 4;
            if (GameCanvas.isKeyDown(1179648) || GameCanvas.isButtonTapped(2)) {
                GameCanvas.queueScreen(0);
            }
            if (GameCanvas.isKeyDown(327712) || GameCanvas.isButtonTapped(3)) {
                updateChoice();
            }
            if (GameCanvas.isKeyDown(4100)) {
                shopRow = (byte) (shopRow > 0 ? shopRow - 1 : lastRow);
                infoBox.setText(textLines[shopRow]);
            }
            if (GameCanvas.isKeyDown(8448)) {
                shopRow = (byte) (shopRow < lastRow ? shopRow + 1 : 0);
                infoBox.setText(textLines[shopRow]);
            }
            for (int i=7;i<=10;i++) {
                if (GameCanvas.isButtonTapped(i)) {
                    if (shopRow != i - 7) {
                        shopRow = (byte)(i - 7);
                        infoBox.setText(textLines[shopRow]);
                    } else {
                        updateChoice();
                    }
                }
            }
            break;
        case 1:
            // Row 0 costs 12, row 2 costs 15 and row 4 costs 5, and the item bought is shopRow /
            // 2. Buying 3 from row 2 costs 45 and adds 3 to item 1.
            if (itemCounts[6] / (shopRow == 0 ? 12 : shopRow == 2 ? 15 : 5) == 0) {
                buyCount = 0;
            }
            if (GameCanvas.isKeyDown(1179648) || GameCanvas.isKeyDown(262176) || GameCanvas.isButtonTapped(3)) {
                nextShopPage = 0;
                // The total is capped at 99 items.
                if (itemCounts[shopRow/2] + buyCount >= 100) buyCount = (byte)(99-itemCounts[shopRow/2]);
                itemCounts[6] -= (shopRow == 0 ? 12 : shopRow == 2 ? 15 : 5)*buyCount;
                itemCounts[shopRow/2] += buyCount;
                buyCount = 0;
            }
            if (GameCanvas.isKeyDown(65536) || GameCanvas.isButtonTapped(2)) {
                nextShopPage = 0;
                buyCount = 0;
            }
            int maxCount = itemCounts[6] / (shopRow == 0 ? 12 : shopRow == 2 ? 15 : 5);
            if (maxCount > 99) { maxCount = 99; }
            // Left at 0 wraps to the most affordable count (at most 99); right past it wraps to 0.
            if (GameCanvas.isKeyDown(16400) || GameCanvas.isButtonTapped(12)) {
                if (buyCount > 0) {
                    buyCount--;
                } else {
                    buyCount = (byte)maxCount;
                }
            }
            if (GameCanvas.isKeyDown(32832) || GameCanvas.isButtonTapped(13)) {
                if (buyCount < maxCount) {
                    buyCount++;
                }else {
                    buyCount = 0;
                }
            }
            break;
        case 2:
            if (GameCanvas.isKeyDown(327712) || GameCanvas.isButtonTapped(3)) {
                // After a result text (0x43 failed, 0x44 done, 0x45 maxed), the next confirm
                // returns to the list.
                if (talkEntry == 0x43 || talkEntry == 0x45 || talkEntry == 0x44) {
                    nextShopPage = 0;
                    return;
                }
                if (shopRow == 1){
                    if (payCost(potionLevel, 0)) {
                        talkEntry = 0x44;
                        potionLevel = (byte)(potionLevel >= 3 ? 3 : ++potionLevel);
                    } else {
                        talkEntry = 0x43;
                    }
                } else {
                    if (payCost(boostLevel, 1)) {
                        talkEntry = 0x44;
                        boostLevel = (byte)(boostLevel >= 3 ? 3 : ++boostLevel);
                    } else {
                        talkEntry = 0x43;
                    }
                }
                startTalk();
                return;
            }
            if (GameCanvas.isKeyDown(1179648) || GameCanvas.isButtonTapped(2)) {
                nextShopPage = 0;
                return;
            }
        }
    }

    /**
     * Fills the box, tiles frame 0 along the edges, and draws the chosen corner frame into each
     * corner with transforms 0, 2, 1 and 3.
     */
    private static final void drawPanel(Graphics graphics, ImageBank bank, int frame, int color, int cx, int cy, int width, int height) {
        int left = cx - width / 2;
        int top = cy - height / 2;
        graphics.setColor(color);
        graphics.fillRect(left, top, width, height);
        int edgeWidth = width - 2 * bank.frameWidth(frame);
        int edgeHeight = height - 2 * bank.frameHeight(frame);
        DrawUtil.tileImage(graphics, bank.frames[0], left + bank.frameWidth(frame), top, edgeWidth, bank.frameHeight(0), 0);
        DrawUtil.tileImage(graphics, bank.frames[0], left + bank.frameWidth(frame), top + height - bank.frameHeight(0), edgeWidth, bank.frameHeight(0), 0);
        DrawUtil.tileImage(graphics, bank.frames[0], left, top + bank.frameHeight(frame), bank.frameHeight(0), edgeHeight, 6);
        DrawUtil.tileImage(graphics, bank.frames[0], left + width - bank.frameHeight(0), top + bank.frameHeight(frame), bank.frameHeight(0), edgeHeight, 6);
        bank.drawFrame(graphics, frame, left, top, 0);
        bank.drawFrame(graphics, frame, left + width - bank.frameWidth(frame), top, 2);
        bank.drawFrame(graphics, frame, left, top + height - bank.frameHeight(frame), 1);
        bank.drawFrame(graphics, frame, left + width - bank.frameWidth(frame), top + height - bank.frameHeight(frame), 3);
    }

    /**
     * Reveals an image as slices growing together. Each slice shows num/den of its height, and the
     * first slice also holds the remainder. A 60-px portrait in 6 slices at 3/10 shows 3 px of
     * each 10.
     */
    private static void drawTiledImage(Graphics graphics, Image image, int num, int den, int slices, int x, int y) {
        int sliceHeight = image.getHeight() / slices;
        int rem = image.getHeight() % slices;
        DrawUtil.drawImagePart(graphics, image, 0, 0, image.getWidth(), (sliceHeight + rem) * num / den, x, y);
        for (int i = 1; i < slices; i++) {
            DrawUtil.drawImagePart(graphics, image, 0, rem + sliceHeight * i, image.getWidth(), sliceHeight * num / den, x, y + rem + sliceHeight * i);
        }
    }

    public final void render(Graphics graphics) {
        // The ending screen starts its full-screen text on the first frame without a box.
        if (GameCanvas.currentScreen == 8) {
            if (messageBox != null) {
                messageBox.draw(graphics, GameCanvas.offsetX, GameCanvas.offsetY);
                return;
            }
            for (int i = 0; i < GameCanvas.buttons.length; i++) {
                GameCanvas.buttons[i].enabled = false;
            }
            talkType = 8;
            missionId = 62;
            int c = this.backgroundColor;
            graphics.setColor(0);
            graphics.fillRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight);
            graphics.setColor(16777215);
            this.backgroundColor = c;
            startTalk();
            world.layers[3][0].counter = 0;
            return;
        }
        graphics.setColor(this.backgroundColor);
        graphics.fillRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, GameCanvas.viewHeight);
        if (world.camera.letterbox > 0) {
            graphics.setColor(0);
            graphics.fillRect(GameCanvas.offsetX, GameCanvas.offsetY, GameCanvas.viewWidth, world.camera.letterbox);
        }
        world.drawWorld(graphics);
        GameCanvas.drawEffects(graphics);
        // The HUD bar shows the last enemy hit for 30 frames. Red marks the trailing value and the
        // image the real hp.
        if (enemy != null) {
            if (enemy.counter > 0) {
                int frame = 0;
                switch (enemy.spriteId) {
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
                int tier = missionId < 20 ? 0 : missionId < 51 ? 1 : 2;
                int total = hpTable[enemy.dataBytes[18]][tier];
                int py = GameCanvas.offsetY + 4;
                hudImages.drawAligned(graphics, 7, GameCanvas.offsetX, py + hudImages.frameHeight(frame) - hudImages.frameHeight(7) + 2, GameCanvas.viewWidth, GameCanvas.viewHeight, 0, Graphics.TOP | Graphics.RIGHT);
                int belowX = hudImages.frameWidth(6) * (total - enemy.dataShorts[0]) / total;
                int belowW = hudImages.frameWidth(6) * enemy.dataShorts[0] / total;
                int barH = hudImages.frameHeight(6);
                int barX = GameCanvas.offsetX + GameCanvas.viewWidth - hudImages.frameWidth(7) + belowX;
                int aboveX = GameCanvas.offsetX + GameCanvas.viewWidth - hudImages.frameWidth(7) + hudImages.frameWidth(6) * (total - enemy.dataShorts[2]) / total;
                int aboveY = py + hudImages.frameHeight(frame) - hudImages.frameHeight(7) + 5;
                int aboveW = hudImages.frameWidth(6) * enemy.dataShorts[2] / total;
                graphics.setColor(16711680);
                graphics.fillRect(aboveX, aboveY, aboveW, barH);
                DrawUtil.drawImagePart(graphics, hudImages.frames[6], belowX, 0, belowW, barH, barX, aboveY);
                hudImages.drawAligned(graphics, frame, GameCanvas.offsetX, py, GameCanvas.viewWidth, GameCanvas.viewHeight, 2, Graphics.TOP | Graphics.RIGHT);
                enemy.counter--;
                // blinking red cross over the portrait once the bar is empty
                if (enemy.dataShorts[2] <= 0 && enemy.counter % 4 == 0) {
                    int cx = GameCanvas.offsetX + GameCanvas.viewWidth - hudImages.frameWidth(frame);
                    int iconSize = (hudImages.frameWidth(frame) > hudImages.frameHeight(frame) ? hudImages.frameHeight(frame) : hudImages.frameWidth(frame)) * 10 / 11;
                    int x1 = DrawUtil.anchorCoord(iconSize, cx, hudImages.frameWidth(frame), Graphics.HCENTER | Graphics.VCENTER);
                    int y1 = DrawUtil.anchorCoord(iconSize, py, hudImages.frameHeight(frame), Graphics.HCENTER | Graphics.VCENTER);
                    DrawUtil.drawLine(graphics, x1, y1, x1 + iconSize, y1 + iconSize, 16711680);
                    DrawUtil.drawLine(graphics, x1 + 1, y1, x1 + iconSize, y1 + iconSize - 1, 16711680);
                    DrawUtil.drawLine(graphics, x1, y1 + 1, x1 + iconSize - 1, y1 + iconSize, 16711680);
                    DrawUtil.drawLine(graphics, x1 + iconSize, y1, x1, y1 + iconSize, 16711680);
                    DrawUtil.drawLine(graphics, x1 + iconSize - 1, y1, x1, y1 + iconSize - 1, 16711680);
                    DrawUtil.drawLine(graphics, x1 + iconSize, y1 + 1, x1 + 1, y1 + iconSize, 16711680);
                }
            } else {
                enemy = null;
            }
        }
        DrawUtil.setFontSize(8);
        // each message stays for its own number of frames, then is removed
        for (int i = BattleScene.noticeTexts.length - 1; i >= 0; i--) {
            DrawUtil.drawText(graphics, BattleScene.noticeTexts[i], 0xFFFFFF00, 0, GameCanvas.offsetX, BattleScene.topEdge + (1 + DrawUtil.lineHeight) * i + DrawUtil.lineHeight, GameCanvas.viewWidth, 0, 0, Graphics.TOP | Graphics.RIGHT);
            // Walking from the end lets an entry be removed without skipping the next one.
            if (noticeTimers[i] > 0) {
                noticeTimers[i]--;
            }
            if (noticeTimers[i] == 0) {
                BattleScene.noticeTexts = DrawUtil.resize(BattleScene.noticeTexts, i, -1);
                noticeTimers = DrawUtil.resize(noticeTimers, i, -1);
            }
        }
        switch (GameCanvas.currentScreen) {
            case 0:
                drawPlayerHud(graphics);
                break;
            case 1:
                drawPlayerHud(graphics);
                break;
            case 4:
                drawPlayerHud(graphics);
                drawItemPanel(graphics);
                break;
            case 5:
                drawShopPanel(graphics);
                break;
            default:
                break;
        }
        graphics.setColor(4205869);
        if (animMode == 1 || animMode == 2) {
            drawCurtain(graphics);
        } else if (animMode != 0) {
            updateSlide();
        }
        if (GameCanvas.menuItems != null) {
            GameCanvas.drawMenu(graphics);
        } else {
            drawStatusIcons(graphics);
        }
        if (messageBox != null && introState == 0) {
            switch (talkType) {
                case 0:
                case 5:
                case 6:
                case 7:
                case 9: {
                    int panelTop = BattleScene.dialogTop - (panelParts.frameHeight(0) << 1);
                    int textY = panelTop + panelParts.frameHeight(0) + 1;
                    int panelHeight = BattleScene.DIALOG_HEIGHT + (panelParts.frameHeight(0) << 1);
                    switch (talkPhase) {
                        case 0:
                            drawPanel(graphics, panelParts, 1, 0, BattleScene.START_X + (BattleScene.screenWidth >> 1), panelTop + (panelHeight >> 1), BattleScene.screenWidth, panelHeight);
                            if (portrait != null) {
                                int portraitY = GameCanvas.offsetY + GameCanvas.viewHeight - portrait.getHeight() - panelHeight;
                                if (portraitSide == 1) {
                                    drawTiledImage(graphics, portrait, portraitReveal, 10, 6, GameCanvas.offsetX, portraitY);
                                } else {
                                    drawTiledImage(graphics, portrait, portraitReveal, 10, 6, GameCanvas.offsetX + GameCanvas.viewWidth - portrait.getWidth(), portraitY);
                                }
                            }
                            break;
                        case 2:
                            drawPanel(graphics, panelParts, 1, 0, BattleScene.START_X + (BattleScene.screenWidth >> 1), panelTop + (panelHeight >> 1), BattleScene.screenWidth, panelHeight);
                            if (portrait != null) {
                                int portraitY = GameCanvas.offsetY + GameCanvas.viewHeight - portrait.getHeight() - panelHeight;
                                if (portraitSide == 1) {
                                    drawTiledImage(graphics, portrait, portraitReveal, 10, 6, GameCanvas.offsetX, portraitY);
                                    messageBox.draw(graphics, BattleScene.START_X + 5, textY);
                                } else {
                                    messageBox.draw(graphics, BattleScene.START_X + 5, textY);
                                    drawTiledImage(graphics, portrait, portraitReveal, 10, 6, GameCanvas.offsetX + GameCanvas.viewWidth - portrait.getWidth(), portraitY);
                                }
                            } else {
                                messageBox.draw(graphics, BattleScene.START_X + 5, textY);
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                case 2:
                    messageBox.draw(graphics, POPUP_CENTER_X - (messageBox.width >> 1), POPUP_CENTER_Y - (messageBox.height >> 1));
                    break;
                case 3:
                    messageBox.draw(graphics, POPUP_CENTER_X - (messageBox.width >> 1), POPUP_CENTER_Y - (messageBox.height >> 1));
                    break;
                case 8:
                    messageBox.draw(graphics, GameCanvas.offsetX, GameCanvas.offsetY);
                    break;
                default:
                    break;
            }
        }
        if (specialPauseTimer > 0) {
            int[] layout = DrawUtil.layoutRows(GameCanvas.viewWidth, 9, 8, 1);
            for (int i = 12; i < 17; i++) {
                // Image 12 + n shows once the pause timer is below 20 × (6 - n) / 6, that is 20,
                // 16, 13, 10 and 6, so the images appear one by one.
                if (specialPauseTimer < 20 * (6 - (i - 12)) / 6) {
                    hudImages.drawFrameAt(graphics, i, GameCanvas.offsetX + layout[0] + (layout[1] + layout[2] << 1) + (layout[1] + layout[2]) * (i - 12), GameCanvas.offsetY + 60);
                }
            }
        }
    }

    /**
     * Bit 1 chains straight into the next mission; bit 2 clears pending waves.
     */
    private void applyMissionFlags() {
        if (missionTable[missionId].length == 1) {
            return;
        }
        int[] flags = missionTable[missionId][1];
        if (DrawUtil.hasFlag(flags[0], 1)) {
            beginMission(missionId + 1);
        }
        if (DrawUtil.hasFlag(flags[0], 2)) {
            spawnGroups = new short[0][];
        }
    }

    private static boolean isInsideRect(int x, int y, int left, int top, int right, int bottom) {
        if (x > left && x < right && y > top && y < bottom) {
            return true;
        }
        return false;
    }

    private static int distance(int x1, int y1, int x2, int y2) {
        // Works in 1/64 units. The squared sum shifted left overflows past about 5792 px (2^25
        // before the shift).
        return MathUtil.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) << 6) >> 6;
    }

    private static boolean isLastFrame(Sprite sprite) {
        if (sprite.frameIndex == sprite.sequences[sprite.sequence].length - 1) {
            return true;
        }
        return false;
    }

    /**
     * If the second sprite's foot line is not above the first's, it moves to 2 px above it.
     */
    private void pushApart(Sprite first, Sprite second) {
        int push = (first.posY + first.hitBox.getY(0) + first.hitBox.getDepth(0))
                - (second.posY + second.hitBox.getY(0) + second.hitBox.getDepth(0));
        if (push <= 0) {
            moveBy(second, 0, push - 2 << 6, 0);
        }
    }

    /**
     * True when the box lies fully left or right of the camera by more than margin.
     */
    private boolean isOutsideVertical(Sprite sprite, int margin) {
        if (sprite.posX + (sprite.hitBox.getWidth(0) >> 1) < world.camera.x - margin
                || sprite.posX - (sprite.hitBox.getWidth(0) >> 1) > world.camera.x + world.camera.width + margin) {
            return true;
        }
        return false;
    }

    /**
     * True when the box lies fully off the map's left or right edge.
     */
    private boolean isOutsideHorizontal(Sprite sprite) {
        if (sprite.posX + (sprite.hitBox.getWidth(0) >> 1) <= 0
                || sprite.posX - (sprite.hitBox.getWidth(0) >> 1) >= world.tilesWide) {
            return true;
        }
        return false;
    }

    /**
     * Picks a random point in the overlap on each axis, or in the gap between the boxes where they
     * do not overlap.
     */
    private static short[] computeOverlap(Sprite first, int firstBox, Sprite second, int secondBox) {
        short[] result = new short[3];
        int firstX1 = first.posX + first.hitBox.getX(firstBox);
        int firstX2 = firstX1 + first.hitBox.getWidth(firstBox);
        int secondX1 = second.posX + second.hitBox.getX(secondBox);
        int secondX2 = secondX1 + second.hitBox.getWidth(secondBox);
        int firstY1 = first.posY + first.hitBox.getY(firstBox);
        int firstY2 = firstY1 + first.hitBox.getDepth(firstBox);
        int secondY1 = second.posY + second.hitBox.getY(secondBox);
        int secondY2 = secondY1 + second.hitBox.getDepth(secondBox);
        int firstZ1 = first.posZ + first.hitBox.getZ(firstBox);
        int firstZ2 = firstZ1 + first.hitBox.getHeight(firstBox);
        int secondZ1 = second.posZ + second.hitBox.getZ(secondBox);
        int secondZ2 = secondZ1 + second.hitBox.getHeight(secondBox);
        int lo;
        int hi;
        if (Math.max(firstX1, secondX1) < Math.min(firstX2, secondX2)) {
            lo = Math.max(firstX1, secondX1);
            hi = Math.min(firstX2, secondX2);
        } else {
            lo = Math.min(firstX2, secondX2);
            hi = Math.max(firstX1, secondX1);
        }
        result[0] = (short) DrawUtil.randomInt(lo, hi);
        if (Math.max(firstY1, secondY1) < Math.min(firstY2, secondY2)) {
            lo = Math.max(firstY1, secondY1);
            hi = Math.min(firstY2, secondY2);
        } else {
            lo = Math.min(firstY2, secondY2);
            hi = Math.max(firstY1, secondY1);
        }
        result[1] = (short) DrawUtil.randomInt(lo, hi);
        if (Math.max(firstZ1, secondZ1) < Math.min(firstZ2, secondZ2)) {
            lo = Math.max(firstZ1, secondZ1);
            hi = Math.min(firstZ2, secondZ2);
        } else {
            lo = Math.min(firstZ2, secondZ2);
            hi = Math.max(firstZ1, secondZ1);
        }
        result[2] = (short) DrawUtil.randomInt(lo, hi);
        return result;
    }

    /**
     * Puts target's box corner on source's box corner in X and Z; Y copies source's plus
     * depthOffset px.
     */
    private static void alignTo(Sprite target, Sprite source, int targetBox, int sourceBox, int depthOffset) {
        target.setFixedPosition3d(source.posX + source.hitBox.getX(sourceBox) - target.hitBox.getX(targetBox) << 6, source.fixedY + (depthOffset << 6), source.posZ + source.hitBox.getZ(sourceBox) - target.hitBox.getZ(targetBox) << 6);
    }

    /**
     * Save layout: shorts 0-7 are the item counts and 8-9 the tile. Bytes 0-12 are the mission and
     * shop fields, and bytes 13-55 are the 43 switches in switchIds order. loadState reads the
     * same slots and must change with this method.
     */
    private void saveState() {
        savedTileX = (short) (world.layers[3][0].posX / world.tileWidth);
        savedTileY = (short) (world.layers[3][0].posY / world.tileHeight);
        for (int i = 0; i < itemCounts.length; i++) {
            GameCanvas.setShortValue(i, itemCounts[i]);
        }
        GameCanvas.setShortValue(8, savedTileX);
        GameCanvas.setShortValue(9, savedTileY);
        GameCanvas.setGameByte(0, missionId);
        GameCanvas.setGameByte(1, missionType);
        GameCanvas.setGameByte(2, missionDone);
        GameCanvas.setGameByte(3, hideGoalNotice);
        GameCanvas.setGameByte(4, targetKind);
        GameCanvas.setGameByte(5, goalCount);
        GameCanvas.setGameByte(6, goalProgress);
        GameCanvas.setGameByte(7, goalMap);
        GameCanvas.setGameByte(8, bossGuardChance);
        GameCanvas.setGameByte(9, shopLevel);
        GameCanvas.setGameByte(10, potionLevel);
        GameCanvas.setGameByte(11, boostLevel);
        GameCanvas.setGameByte(12, hintFlags);
        int slot = 13;
        for (int j = 0; j < switchIds.length; j++) {
            for (int i = 0; i < switchIds[j].length; i++) {
                GameCanvas.setGameByte(slot, switchStates[j][i]);
                slot++;
            }
        }
        GameCanvas.saveData(1);
    }

    private void loadState() {
        for (int i = 0; i < itemCounts.length; i++) {
            itemCounts[i] = GameCanvas.getShortValue(i);
        }
        savedTileX = GameCanvas.getShortValue(8);
        savedTileY = GameCanvas.getShortValue(9);
        missionId = GameCanvas.getGameByte(0);
        missionType = GameCanvas.getGameByte(1);
        missionDone = GameCanvas.getGameByte(2);
        hideGoalNotice = GameCanvas.getGameByte(3);
        targetKind = GameCanvas.getGameByte(4);
        goalCount = GameCanvas.getGameByte(5);
        goalProgress = GameCanvas.getGameByte(6);
        goalMap = GameCanvas.getGameByte(7);
        bossGuardChance = GameCanvas.getGameByte(8);
        shopLevel = GameCanvas.getGameByte(9);
        potionLevel = GameCanvas.getGameByte(10);
        boostLevel = GameCanvas.getGameByte(11);
        hintFlags = GameCanvas.getGameByte(12);
        int slot = 13;
        for (int j = 0; j < switchIds.length; j++) {
            for (int i = 0; i < switchIds[j].length; i++) {
                switchStates[j][i] = GameCanvas.getGameByte(slot);
                slot++;
            }
        }
        // The map is chosen from progress: mission 3 and later start on map 0, earlier missions on
        // map 1.
        mapId = missionId >= 3 ? 0 : 1;
    }
}
