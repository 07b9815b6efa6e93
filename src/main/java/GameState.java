/*
 * Runs the whole game on one full-screen MIDP canvas. A thread started in the constructor loops
 * about every 80 ms: it handles input for the current top-level screen, advances logic in
 * updateLogic, then repaints synchronously. The static field state picks the top-level screen
 * (splash, sound prompt, intro, main menu, play, pause, loading). During play, scene picks
 * gameplay, the in-game menu, dialog, credits, game over or the iris transition. Key events arrive
 * on the UI thread and become bit flags in lastKey and heldKeys, which isPressed consumes once per
 * press. Most state is static and shared with the sprite, map and loader classes, so changeState,
 * initScene and enterState must run in the orders used here to keep images, pools and flags
 * consistent.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * The canvas is its own Runnable, driving the frame loop, and its own CommandListener for the
 * name-entry form that enterState(8) shows.
 */
public final class GameState extends Canvas implements Runnable, CommandListener {

    /**
     * Top-level screen read by run, updateLogic and paint: 0 splash, 1 sound prompt, 2 intro, 3
     * main menu, 4 play, 6 paused, 7 loading. Any other value falls through each switch without
     * doing anything.
     */
    private static int state;
    /**
     * Main-menu page while state is 3. It is written only at the end of setMenuState, so the
     * page's images and text are ready before run or paint read the new value.
     */
    private static int subState;
    /**
     * Sub-screen while state is 4: 0 play, 2 in-game menu, 3 credits, 4 game over, 6 iris, 7
     * dialog, 8 name entry. enterState sets it last, and resetSceneFlags forces it back to 0.
     */
    private static int scene;
    /**
     * Page of the in-game menu while scene is 2. enterSubMenu sets it after loading that page's
     * images or help text.
     */
    private static int menuCode;
    /**
     * Chapter number. It is the row of gridTable and indexes stageCleared, BuildSprite.extraData
     * and Marker.exitData, so it must stay within those tables.
     */
    public static int stage = 0;
    /**
     * Map within the current chapter, used as the column of gridTable. An exit marker with target
     * -1 resets it to 0 and moves to the next chapter.
     */
    public static int stageIndex = 0;
    // map id for each stage / sub scene
    private static short[][] gridTable = {{0, 1, 2, 3}, {4, 5, 6, 7}, {8, 9, 10, 11}, {12, 13, 14, 15}};
    private static short[] tipMapIds = {0, -1, -1, -1};
    /**
     * Only ever set to false in the code here: when a save is loaded from the continue page.
     */
    public static boolean gameOver = false;
    /**
     * Lives left. loseLife lowers it only while it is zero or more, and checkGameOver ends the run
     * only once it is below zero and the player is inactive.
     */
    public static int lives = 3;

    /**
     * Guards the first-time stat setup in initScene(4), so stats survive from map to map.
     * resetGame clears it for a new game, and loading a save sets it so the loaded stats are kept.
     */
    private static boolean initialized;
    static ImageUtil imageTool = new ImageUtil();
    static PlayerCharacter player = new PlayerCharacter();
    /**
     * Enemy pool of 30 slots. initScene(4) replaces every element with a fresh Enemy on each map
     * load; spawnEnemy fills free slots found by findFreeSlot.
     */
    static Enemy[] monsterArr = new Enemy[30];
    static Npc[] npcArr = new Npc[2];
    static BuildSprite[] buildArr = new BuildSprite[15];
    static Pickup[] pickupArr = new Pickup[20];
    /**
     * Projectile pool, refilled with fresh objects on each map load like the other pools.
     */
    static Bullet[] missileArr = new Bullet[5];
    /**
     * A single exit-marker slot, so the exit loop in updateGame can place at most one marker at a
     * time.
     */
    static Marker[] exitArr = new Marker[1];
    /**
     * Timer pool drawn in the depth-sorted sprite pass under type code 8.
     */
    static Timer[] popupArr = new Timer[20];
    static TrapData[] hazards = new TrapData[0];
    static GameMap mapObj = new GameMap();
    private static SoundManager soundManager = new SoundManager();
    private OverlayInput inputObj = new OverlayInput(this);
    static HintPanel hintObj = new HintPanel();
    private static LightningEffect fxLayer = new LightningEffect();

    /**
     * Bit of the most recent key press. isPressed clears it only when the asked bit matches
     * exactly, so one press is honoured by the first check that asks for it; keyReleased also
     * clears it.
     */
    private static int lastKey;
    /**
     * OR of the bits of all keys now held; keyPressed sets a bit and keyReleased clears it.
     */
    private static int heldKeys;
    /**
     * Collects every pressed bit. Only the intro screen clears it.
     */
    private static int pressedKeys;
    private static int menuCursor;
    public static int camX;
    public static int camY;
    /**
     * Default layout width. The constructor replaces it with the canvas width after going full
     * screen.
     */
    public static int screenW = 240;
    /**
     * Layout height, pinned to 320 by the constructor whatever the real canvas height.
     */
    public static int screenH = 320;
    /**
     * Camera movement this frame. updateCamera resets it to 0 whenever it clamps the camera, and
     * updateGame adds its size to the enemy trigger look-ahead.
     */
    public static int camDelta;
    /**
     * Loop condition of run. Clearing it ends the thread, which then calls exitApp.
     */
    private static boolean runFlag;
    public static Font fnt = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Timestamp reset by initScene and by enterState(3) and (4). updateCredits compares against it
     * to enforce a 10 s minimum.
     */
    private static long lastTime;
    private static int frameCounter;
    private static int stageCounter;
    /**
     * Screen shake: shakeOn marks it running, shakeDx is the signed 2 px step, shakeCount counts
     * frames left, and shakeSave holds camY to restore.
     */
    private static boolean shakeOn;
    private static int shakeDx;
    private static int shakeCount;
    private static int shakeSave;
    /**
     * Loading progress on a 0..200 scale. updateLogic advances it by loadStep per frame;
     * paintLoading turns it into the bar width.
     */
    private static int loadPct;
    /**
     * Per-frame progress increment. It grows by 2 each frame once the loader thread has finished,
     * and resets to 10 after a load.
     */
    private static int loadStep = 10;
    /**
     * Chapter tip read by loadTipInfo, shown with the typewriter effect before the first map
     * loads.
     */
    private static String tipStr;
    /**
     * Byte offsets into the tip data resource, one per chapter.
     */
    private static int[] tipOffsets;
    /**
     * Which tipTexts entry the loading bar shows; tipTime counts frames to the next random pick.
     */
    private static int tipIndex;
    private static int tipTime;
    private static String[] tipTexts = {"\u5347\u7ea7\u4ee5\u540e#\u952e\u53ef\u4ee5\u67e5\u770b\u80cc\u5305",
            "\u63095\u952e\u653b\u51fb", "\u6309\u4e24\u6b214\u952e\u5411\u5de6\u8dd1",
            "\u6309\u4e24\u6b216\u952e\u5411\u53f3\u8dd1",
            "\u5728\u8dd1\u52a8\u4e2d\u63095\u952e\u4e3a\u8dd1\u52a8\u653b\u51fb",
            "\u63091\u548c3\u952e\u7528\u9053\u5177\u52a0\u8840\u548c\u6012\u6c14", "0\u952e:\u4eba\u7269\u8df3\u8dc3"};
    private static String helpStr;
    private static String aboutStr = "关于信息\n运行商：示例工作室\n客户电话：000-00000000\n邮箱地址：support@mail.example";

    /**
     * Byte offsets into the shared string resource, filled by loadOtherStrings.
     */
    private static int[] otherOffsets = new int[3];

    /**
     * Horizontal range the camera may scroll in. It is one pathPoints segment while enemies
     * remain, or the whole map once the area is clear; inCameraBounds checks moves against it.
     */
    public static int camMin = 0;
    public static int camMax = 0;
    /**
     * Cache of the ground band that inGround fills on every call.
     */
    private static int groundTop = 0;
    private static int groundBottom = 0;
    /**
     * Set by updateCamera once the area is clear; paintGame then draws the animated forward
     * banner.
     */
    private static boolean showForward;
    private static Image forwardImage = null;
    private static Image[] loadImages = new Image[3];
    private static Image[] sceneImages = new Image[3];
    private static Image[] roleImages = new Image[12];

    // camera segment bounds per map
    private static final int[][] pathPoints = {{0, 300, 900}, {0, 300, 900}, {0, 300, 900}, {0, 500, 1100},
            {0, 300, 900}, {0, 300, 900}, {0, 300, 900}, {0, 500, 1100}, {0, 300, 800}, {0, 300, 800},
            {0, 300, 800}, {0, 300, 800}, {0, 300, 800}, {0, 300, 800}, {0, 300, 800}, {0, 800}};
    // per slot: [0] state (-1 free, 0 running), [1] mode, [2] remaining, [3] enemy record, [4] enemy slot
    private static int[][] waveSlots = new int[20][5];
    /**
     * One flag per enemy record in Enemy.enemyData, set to 1 when the record has been claimed by a
     * wave slot, so each record can start at most one wave per map.
     */
    private static int[] enemySpawned;
    /**
     * Active enemies counted at the end of each gameplay update; camera unlocking and exits wait
     * for it to reach zero.
     */
    private static int aliveCount = 0;
    /**
     * Enemies created this map, counted by spawnEnemy and compared with enemyCount before exits
     * appear.
     */
    private static int spawnedCount = 0;
    /**
     * Number of enemy records, set from the size of enemySpawned in initScene(4).
     */
    private static int enemyCount;
    /**
     * Parallel arrays for the depth sort in paintSprites: sortIds holds the pool index, sortIndex
     * the sprite type code, and sortKey the depth (posY) to sort by.
     */
    private static int[] sortIds = new int[50];
    private static int[] sortIndex = new int[50];
    private static int[] sortKey = new int[50];
    /**
     * drawCount counts entries while filling and then drives the sort; drawEnd keeps the total for
     * the draw pass.
     */
    private static int drawCount;
    private static int drawEnd;
    private static Image[] statusImages = new Image[14];
    private static Image killImage;
    private static Image[] dialogImages = new Image[1];
    /**
     * Credit scroll: credH is the total text height, credStart the starting y, credY2 the current
     * y, and credSpd the pixels scrolled per frame.
     */
    private static int credH;
    private static int credStart;
    private static int credY2;
    private static int credSpd = 4;
    /**
     * Wrapped lines of the ending story text; dropped after the credits to free memory.
     */
    private static String[] dialogLines;
    static Image numImage;
    private static Image[] shopImages = new Image[9];
    private int itemCursor = 0;
    /**
     * Music volume from 0 to 120 in steps of 20, so there are seven levels; 0 also means music
     * off.
     */
    static int volume = 0;
    private static Image[] otherImages = new Image[5];
    private static Image[] mainImages = new Image[21];
    private static Image[] introImages = new Image[4];
    private static Image[] buttonImages = new Image[2];
    private static Image[] gameMenuImages = new Image[7];
    private static Image spare = null;
    private static String[] helpLines = null;
    private int helpIdx = 0;
    private int helpPageCount;
    private static String[] aboutLines = null;
    private static Image[] headImages = new Image[12];
    private static Image[] bagHeadImages = new Image[6];
    private static Image nameImage = null;
    // source regions in the name image, one per enemy type
    private static int[][] nameRects = {{0, 40, 52, 13}, {0, 92, 39, 13}, {0, 14, 52, 13}, {0, 118, 39, 13},
            {0, 131, 39, 13}, {0, 105, 38, 13}, {0, 0, 25, 13}, {0, 53, 25, 13}, {0, 79, 25, 13},
            {0, 66, 25, 13}, {0, 144, 39, 13}, {0, 27, 52, 13}};

    private SplashScreen splash = new SplashScreen();

    private static Command okCmd;
    private static Command backCmd;
    private static TextField nameField;
    private static Form nameForm;
    private static String nameStr;
    /**
     * Scratch list used only while rebuilding rankNameArr in commandAction; it is emptied right
     * after.
     */
    private static Vector nameList = new Vector();
    /**
     * Ranking names, indexed through the odd entries of rankScoreArr rather than by rank position.
     */
    static String[] rankNameArr;
    // pairs of (score, name index)
    static int[] rankScoreArr = {0, 0, 0, 1, 0, 2, 0, 3, 0, 4};

    /**
     * Choice on the sound prompt: 0 starts with music, 1 without. It is also passed to
     * SoundManager.stop when leaving through the portal prompt.
     */
    private int startCursor = 0;
    /**
     * Rows are {x, y, w, h} regions in otherImages[2]; rows 2 and 3 are idle buttons, 0 and 1
     * their highlighted forms.
     */
    private int[][] buttonRects = {{0, 0, 13, 12}, {14, 1, 12, 11}, {26, 0, 13, 12}, {40, 1, 12, 11}};
    /**
     * Offsets cycled one entry per frame by phaseCnt while state is 2.
     */
    private int[] bobTable;
    private int phaseCnt;
    /**
     * Loading-screen mode: 0 types the chapter tip, 1 shows the progress bar. drawTypewriterText
     * switches it to 1 once the typed text stops growing.
     */
    private static int menuPhase = 0;
    /**
     * Text typed on the previous frame; drawTypewriterText compares lengths with it to detect that
     * typing has finished.
     */
    private static String lastDialogText = "";
    /**
     * Bag cursor over a 5 x 4 grid of 20 items; bagOpen freezes enemy updates while the bag is
     * shown.
     */
    private static int bagCursor;
    private static boolean bagOpen;
    /**
     * Count held of each item, from 0 to 9, indexed like itemPrices and itemTextArr.
     */
    private static int[] itemCounts = new int[20];
    /**
     * Shop feedback: shopMsgOn shows shopMsg for up to 10 frames, counted by shopMsgTimer.
     */
    private static boolean shopMsgOn;
    private static String shopMsg = "";
    private static int shopMsgTimer = 0;
    /**
     * Price of each item, also used as the stat amount it restores: adjustStat receives
     * itemPrices[i] when item i is used.
     */
    private static int[] itemPrices = {10, 20, 30, 40, 50, 70, 90, 10, 20, 30, 40, 50, 70, 90, 10, 20, 30, 50, 70, 90};
    /**
     * Name and effect text per item. Indices 0..6 feed stat kind 2, 7..13 kind 1, and 14..19 kind
     * 0, matching how the bag and the quick-use keys pick a kind.
     */
    private static String[][] itemTextArr = {{"\u8d64\u94dc\u51e4\u7fbd", " \u7ecf\u9a8c\u503c+10"},
            {"\u84dd\u7389\u8776", " \u7ecf\u9a8c\u503c+20"},
            {"\u4e94\u8272\u6c34\u6676", " \u7ecf\u9a8c\u503c+30"},
            {"\u9e21\u8840\u77f3", " \u7ecf\u9a8c\u503c+40"}, {"\u795e\u9f99\u6beb", " \u7ecf\u9a8c\u503c+50"},
            {"\u591c\u660e\u73e0", " \u7ecf\u9a8c\u503c+70"},
            {"\u6768\u5bb6\u67aa\u8c31", " \u7ecf\u9a8c\u503c+90"},
            {"\u7d2b\u51dd\u67aa", " \u6012\u6c14\u503c+10"}, {"\u91d1\u9b44\u67aa", " \u6012\u6c14\u503c+20"},
            {"\u7384\u94c1\u67aa", " \u6012\u6c14\u503c+30"},
            {"\u4e94\u6b65\u86c7\u80c6", " \u6012\u6c14\u503c+40"},
            {"\u7f57\u6c49\u795e\u7b26", " \u6012\u6c14\u503c+50"},
            {"\u5de8\u7075\u9f9f\u58f3", " \u6012\u6c14\u503c+70"},
            {"\u900d\u9065\u795e\u6247", " \u6012\u6c14\u503c+90"}, {"\u56de\u8840\u4e38", " \u8840\u503c+10"},
            {"\u4e94\u82b1\u8089", " \u8840\u503c+20"}, {"\u8089\u5305\u5b50", " \u8840\u503c+30"},
            {"\u5f3a\u751f\u4e38", " \u8840\u503c+50"}, {"\u91ce\u7075\u829d", " \u8840\u503c+70"},
            {"\u8fd8\u9b42\u6db2", " \u8840\u503c+90"}};
    /**
     * Frame counter behind blink. Callers increment it after drawing, and blink wraps it at 6.
     */
    private static int blinkCounter;
    static int[] grid5 = new int[5];
    /**
     * Entries filled in the ranking. Below 5, a new name is appended; at 5, it can only replace
     * the lowest score.
     */
    static int rankCount;
    /**
     * Result of the last OverlayInput.loadGame; play starts only when it is true.
     */
    private boolean loadOk;
    /**
     * Start and current x of six menu strips. Even entries start off screen left at -70 and move
     * right; odd ones start at screenW and move left. Each stops at 85.
     */
    private int[] menuOffsetsTarget;
    private int[] menuOffsetsCur;
    /**
     * Slide speed of the menu strips. It grows by 2 a frame and wraps from over 25 back to 10.
     */
    private int bounce;
    /**
     * True once any menu strip has reached 85. Menu input and the cursor arrows wait for it.
     */
    private boolean menuDone;
    /**
     * Rows of {x, y, dy} for 20 drifting clouds. Clouds move by dy each painted frame and
     * wrapClouds sends those above -screenH back to screenH.
     */
    private int[][] cloudPos;
    /**
     * Title image y. It starts one image height above the screen and drops 40 px a frame to 0.
     */
    private int titleY;
    /**
     * cloudX and cloudDx give the x wobble of the left and right menu arrows; cloudPat picks one
     * of them each frame through cloudIdxB, so each pose shows for two frames.
     */
    private int[] cloudX;
    private int[] cloudDx;
    private int[] cloudPat;
    private int cloudIdxB;
    private static boolean vibrate = true;
    private int helpRowCount;
    /**
     * Cursor on the start submenu, kept in 0..3 by the input code.
     */
    private int menuSel;
    private String[] pageItems;
    /**
     * Which of the three role descriptions is shown. roleLines holds its wrapped text, six rows
     * per page, pageCount pages.
     */
    private int roleCursor;
    private int pageCursor;
    private String[] roleLines;
    private int roleRowCount;
    private int pageCount;
    /**
     * Stage picked on the select screen, from 0 up to stage, the highest reached.
     */
    private static int selStage = 0;
    /**
     * Top-left corners of the four stage cells; paintStageSelect adds 12 to x and 90 to y.
     */
    private int[][] stageSlots;
    /**
     * Frame counters for the heal and rage popups. Using an item sets one to 1, it climbs each
     * frame, and it returns to 0 after 20; the text shows while it is above 1.
     */
    private int hintCursor;
    private int hintCursor2;
    /**
     * Edge-flash strip built once on first use; fadeW is the shrinking visible width and fadeFull
     * the strip width, 20 px.
     */
    private static Image fadeImage = null;
    /**
     * Set to start the red edge flash; paintEdgeFade clears it when the flash ends.
     */
    static boolean hitFlash = false;
    private static int fadeW = 20;
    private static int fadeFull = 20;
    /**
     * Shows the pressed form of the left soft button; keyReleased clears it.
     */
    private boolean pressFlag;
    /**
     * Pool index of the enemy whose portrait and name the HUD shows, taken from the last enemy
     * flagged justHit; -1 before any hit.
     */
    private int monsterTarget;
    /**
     * Frames left to draw the target's health bar; paintHud decrements it per frame drawn.
     */
    int targetBarTimer;
    /**
     * Combo count seen on the previous HUD frame; a change triggers the combo flash.
     */
    private int buildCount;
    /**
     * Alternates 0 and 1 while the combo count changes, drawing the flash image then the
     * highlighted digits.
     */
    private int flashPhase;
    /**
     * Slide distance of the game-over panels, 0 to 170 in steps of 8.
     */
    private int slideTo;
    /**
     * Frames spent at the smallest iris radius; scene 6 moves on once it exceeds 5.
     */
    private int idleCount;
    private int spareCount;
    /**
     * State to return to after a pause, saved by hideNotify.
     */
    private static int pausedState;
    /**
     * Per chapter, -1 once its elite has been beaten, which stops further enemy spawning in
     * updateGame.
     */
    private static int[] stageCleared = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Next exit record to place. It returns to 0 after each pass, so a freed marker slot is
     * refilled.
     */
    private static int exitIndex;
    /**
     * Frames counted on a cleared boss map. checkStageClear waits until it reaches 50 before
     * ending the chapter.
     */
    private static int spawnCount = 0;
    /**
     * Ensures the chapter's opening talk triggers once per map. switchScene and resetGame set it
     * back to 0.
     */
    private static int clearFlag = 0;
    /**
     * Next building record to place on this map. It only moves forward, so each building is
     * created once per map load.
     */
    private static byte towerIndex;
    /**
     * NPC record cursor. It restarts at 0 after each pass, so free NPC slots are refilled every
     * frame.
     */
    private static byte pickStep;
    /**
     * Index into Startup.dialogs of the talk to show next; enterState(7) reads it.
     */
    private static int talkIndex;
    /**
     * Dialog text not yet shown; nextDialogSegment takes one form-feed separated segment off its
     * front.
     */
    private static String dialogRest = "";
    private static String dialogText;
    /**
     * Typewriter state: linesPerPage rows per page, pageIndex the page shown, lineIndex the line
     * being typed, charCount characters shown on it.
     */
    private static int linesPerPage;
    private static int pageIndex;
    private static int lineIndex = 0;
    private static int charCount = 0;
    /**
     * Set once the current page is fully typed; the next fire press turns the page or moves to the
     * next segment.
     */
    private static boolean dialogDone;
    /**
     * Lines in dialogBuf. Zero tells drawTypewriterText to split the text again.
     */
    private static int lineCnt;
    /**
     * Wrapped lines of the current segment, at most 20.
     */
    private static String[] dialogBuf = new String[20];
    /**
     * Portrait index parsed from the segment's first two digits. 0 puts the portrait on the left,
     * any other value on the right.
     */
    private static int headIndex = -1;
    /**
     * Reset on each map start and in resetSceneFlags.
     */
    private static boolean stageBegun;
    /**
     * Set when a shop NPC is in reach. Fire then opens the shop unless the bag is open.
     */
    static boolean dialogOpen;
    /**
     * canBossTalk lets a boss map start its talk; canTalk gates the opening talk. Dialog input is
     * ignored while both are false.
     */
    static boolean canBossTalk = true;
    static boolean canTalk = true;
    static boolean shopOpen;
    /**
     * fadeIn runs the fade-in overlay in paint, with alpha falling 25 per frame from 255.
     */
    private static boolean fading;
    private static boolean fadeIn;
    private static int alpha = 255;
    /**
     * Iris transition: waveH is the hole radius, waveLeft and waveTop the top-left of the square
     * around it.
     */
    private int waveH;
    private int waveLeft;
    private int waveTop;
    /**
     * Frame of the forward banner animation, cycling through HintPanel.animFrames.
     */
    private int bannerIndex;
    /**
     * Second step of the exit page: false asks to quit; true shows the game-channel screen.
     */
    private static boolean exitPrompt;

    static {
        String[] enemyNames = {"\u864e\u76ae", "\u548c\u5c1a", "\u9547\u5173\u897f", "\u5c0f\u5175", "\u5c0f\u5175",
                "\u58eb\u5175", "\u548c\u5c1a", "\u9524\u5b50", "\u5415\u65b9", "\u65b9\u814a", "\u5c0f\u5175", "boss"};
    }

    /**
     * Sets up per-canvas animation tables, goes full screen, loads the ranking, registers the
     * canvas with Sprite, enters the splash state and starts the game thread.
     */
    public GameState() {
        bobTable = new int[]{0, 0, 1, 1, 1, 2, 2, 1, 3, 3, 2, 2, 3, 3, 2, 2, 3, 3, 2, 2, 1, 1, 0, 0, 0};
        phaseCnt = 0;
        loadOk = true;
        // screenW here is still its initial value, since it is read from the canvas only further
        // down.
        menuOffsetsTarget = new int[]{-70, screenW, -70, screenW, -70, screenW};
        menuOffsetsCur = new int[]{-70, screenW, -70, screenW, -70, screenW};
        bounce = 4;
        menuDone = false;
        cloudPos = new int[20][3];
        titleY = 0;
        cloudX = new int[]{0, 5, 10};
        cloudDx = new int[]{10, 5, 0};
        cloudPat = new int[]{0, 0, 1, 1, 2, 2};
        cloudIdxB = 0;
        pageItems = new String[0];
        roleCursor = 0;
        pageCursor = 0;
        stageSlots = new int[][]{{0, 24}, {113, 24}, {0, 118}, {113, 118}};
        hintCursor = 0;
        hintCursor2 = 0;
        monsterTarget = -1;
        targetBarTimer = 0;
        buildCount = 0;
        flashPhase = 0;
        slideTo = 0;
        idleCount = 0;
        spareCount = 0;
        waveH = 120;
        waveLeft = 0;
        waveTop = 40;
        bannerIndex = 0;
        // Full-screen mode is set before getWidth is read, so the width read below is the
        // full-screen canvas width.
        setFullScreenMode(true);
        OverlayInput.loadRanking();
        Sprite.stage = this;
        // changeState(0) runs initScene(0), which loads the number and menu images, so they are
        // present before the loop starts drawing.
        changeState(0);
        System.out.println("<start thread>");
        runFlag = true;
        // The loop in run starts here, before the screen size and text below are set; the first
        // frames may use the defaults.
        new Thread(this).start();
        screenW = getWidth();
        screenH = 320;
        Startup.loadTexts();
        hintObj.init();
    }

    /**
     * Reads the tip for the current chapter. The index resource holds an entry count and then one
     * byte offset per entry. The data resource holds UTF strings; the method skips to the
     * chapter's offset and reads one. Each read logs its I/O error and carries on, so tipStr keeps
     * its old value if the data read fails.
     */
    private static void loadTipInfo() {
        try {
            DataInputStream indexStream = new DataInputStream(
                    Runtime.getRuntime().getClass().getResourceAsStream("/res/data/TIP_INFO_SKIP"));
            tipOffsets = new int[indexStream.readInt()];
            for (int i = 0; i < tipOffsets.length; i++) {
                tipOffsets[i] = indexStream.readInt();
            }
            indexStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            DataInputStream dataStream = new DataInputStream(
                    Runtime.getRuntime().getClass().getResourceAsStream("/res/data/TIP_INFO"));
            // Skips straight to this chapter's string; the offset must match the data layout
            // exactly.
            dataStream.skip(tipOffsets[stage]);
            tipStr = dataStream.readUTF();
            dataStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads one string from the shared string resource, using the same offset-index layout as
     * loadTipInfo. Index 1 fills helpStr and 2 replaces aboutStr. Index 0 is read but not kept.
     */
    private static void loadOtherStrings(int index) {
        try {
            DataInputStream indexStream = new DataInputStream(
                    Runtime.getRuntime().getClass().getResourceAsStream("/res/data/otherStrSkip"));
            otherOffsets = new int[indexStream.readInt()];
            for (int i = 0; i < otherOffsets.length; i++) {
                otherOffsets[i] = indexStream.readInt();
                System.out.println("otherSkip[i] = " + otherOffsets[i]);
            }
            indexStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        int which = index;
        try {
            DataInputStream dataStream = new DataInputStream(
                    Runtime.getRuntime().getClass().getResourceAsStream("/res/data/otherStrData"));
            dataStream.skip(otherOffsets[which]);
            // Each case reads exactly one UTF string at the chosen offset; which selects where it
            // goes.
            switch (which) {
                case 0:
                    dataStream.readUTF();
                    break;
                case 1:
                    helpStr = null;
                    helpStr = dataStream.readUTF();
                    break;
                case 2:
                    aboutStr = null;
                    aboutStr = dataStream.readUTF();
                    System.out.println("GAME_ABOUT = " + aboutStr);
                    break;
                default:
                    break;
            }
            dataStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches the top-level screen. Play (4) is loaded on a LoaderThread while the loading screen
     * (7) shows; updateLogic calls initScene once loading is done. Every other state is set up at
     * once by initScene. Any exception is logged and the call returns normally.
     */
    public static void changeState(int newState) {
        try {
            System.out.println("<change state:" + newState + ">");
            switch (newState) {
                case 4:
                    // A second request for play while a load is running is dropped, so only one
                    // loader thread runs at a time.
                    if (LoaderThread.loading) {
                        return;
                    }
                    LoaderThread loader = new LoaderThread();
                    LoaderThread.targetState = newState;
                    LoaderThread.loading = true;
                    new Thread(loader).start();
                    // The loading screen shows while the loader works; updateLogic moves on to
                    // LoaderThread.targetState when it finishes.
                    state = 7;
                    // tipMapIds holds 0 for stage 0 and -1 elsewhere. Map ids are never negative,
                    // so the stage tip is shown only before map 0. Every other load goes straight
                    // to the progress bar.
                    if (gridTable[stage][stageIndex] == tipMapIds[stage]) {
                        loadTipInfo();
                        menuPhase = 0;
                        lastDialogText = "";
                        dialogText = tipStr;
                    } else {
                        menuPhase = 1;
                    }
                    // Loads the bar images for both loading modes.
                    loadLoadImages();
                    break;
                default:
                    initScene(newState);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets state first and then loads what that screen needs. Play (4) rebuilds every per-map pool
     * and counter so no sprite survives from the last map.
     */
    private static void initScene(int sceneId) {
        lastTime = System.currentTimeMillis();
        state = sceneId;
        switch (sceneId) {
            // Screens 0 and 1 load the same assets; only screen 0 guards the number image load
            // with its own try.
            case 0:
                try {
                    numImage = ImageUtil.loadImage("/Num.png");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadOtherImages();
                loadMainMenuImages();
                loadIntroImages();
                loadButtonImages();
                break;
            case 1:
                loadOtherImages();
                loadMainMenuImages();
                loadIntroImages();
                loadButtonImages();
                numImage = ImageUtil.loadImage("/Num.png");
                break;
            case 2:
                break;
            case 3:
                // Drops the intro images before the main menu loads.
                for (int idx = 0; idx < introImages.length; idx++) {
                    if (introImages[idx] != null) {
                        introImages[idx] = null;
                    }
                }
                resetSceneFlags();
                loadMainMenuImages();
                menuCursor = 0;
                break;
            case 4: {
                menuCursor = 0;
                System.out.println("initscene  ===================");
                towerIndex = 0;
                pickStep = 0;
                exitIndex = 0;
                stageBegun = false;
                dialogOpen = false;
                canBossTalk = false;
                canTalk = false;
                shopOpen = false;
                camX = 0;
                camY = 0;
                // Each enemy record takes Enemy.count entries in the flat Enemy.enemyData table,
                // so this gives the record count; for example 90 entries of 10 make 9 records.
                enemySpawned = new int[Enemy.enemyData.length / Enemy.count];
                enemyCount = enemySpawned.length;
                spawnedCount = 0;
                System.out.println("enemyTotal = " + enemyCount);
                // -1 in every column frees every wave slot and clears its enemy-slot link, which
                // spawning checks with a negative test.
                for (int row = 0; row < waveSlots.length; row++) {
                    for (int col = 0; col < waveSlots[row].length; col++) {
                        waveSlots[row][col] = -1;
                    }
                }
                // Base stats are applied only on the first map of a new game; later maps keep the
                // player's progress.
                if (!initialized) {
                    initialized = true;
                    player.setMaxHealth(400);
                    player.setHealth(player.getMaxHealth());
                    player.setMaxMana(200);
                    player.experienceThreshold = 200;
                    player.setMana(0);
                    player.setMaxAttack(10);
                    System.out.println("getattack = " + player.getMaxAttack());
                    player.setMaxDefense(200);
                    player.setDefense(0);
                    player.setGold(0);
                    player.experience = 0;
                    player.stageKills = 0;
                    player.upgradeCount = 0;
                    player.level = 0;
                }
                // Every map starts with the player airborne and walking in from off screen at x
                // -28, depth 235; updateGameInput ends the walk-in 30 px past camMin.
                player.airborne = true;
                player.comboDelay = 350;
                player.placeAt(0, 0, 0, -28, 0, 235, 1);
                player.walkingIn = true;
                // Fresh objects in every pool drop all sprites of the previous map; findFreeSlot
                // sees them as free only if a new object starts with state -1.
                for (int it = 0; it < monsterArr.length; it++) {
                    monsterArr[it] = new Enemy();
                }
                for (int it = 0; it < missileArr.length; it++) {
                    missileArr[it] = new Bullet();
                }
                for (int it = 0; it < npcArr.length; it++) {
                    npcArr[it] = new Npc();
                }
                for (int it = 0; it < buildArr.length; it++) {
                    buildArr[it] = new BuildSprite();
                }
                for (int it = 0; it < pickupArr.length; it++) {
                    pickupArr[it] = new Pickup();
                }
                for (int it = 0; it < npcArr.length; it++) {
                    npcArr[it] = new Npc();
                }
                for (int it = 0; it < exitArr.length; it++) {
                    exitArr[it] = new Marker();
                }
                for (int it = 0; it < popupArr.length; it++) {
                    popupArr[it] = new Timer();
                }
                // A 60-unit TimerTask is started only when the chapter number is 4.
                if (stage == 4) {
                    TimerTask.start(60);
                }
                spawnCount = 0;
                // Asks for garbage collection after discarding the previous map's objects.
                System.gc();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Prepares a main-menu page and then sets subState, so run and paint only see the page once
     * its data is ready. Pages 0, 8, 9 and 12 reseed the clouds, and page 0 also replays the title
     * and menu slide-in.
     */
    private void setMenuState(int menuState) {
        int mState = menuState;
        System.out.println("mState       =" + mState);
        switch (mState) {
            case 0:
                loadMainMenuImages();
                // The title starts exactly its own height above the screen; updateLogic drops it
                // 40 px a frame.
                titleY = -mainImages[16].getHeight();
                for (int i = 0; i < cloudPos.length; i++) {
                    // Each cloud gets a random x, a y up to one screen below the bottom, and an
                    // upward speed of 10 to 19 px per frame.
                    cloudPos[i][0] = ImageUtil.randomInt(screenW);
                    cloudPos[i][1] = screenH + ImageUtil.randomInt(screenH);
                    cloudPos[i][2] = -(ImageUtil.randomInt(10) + 10);
                }
                menuDone = false;
                // Copying the start offsets back puts every strip off screen again so the slide-in
                // replays.
                System.arraycopy(menuOffsetsTarget, 0, menuOffsetsCur, 0, menuOffsetsCur.length);
                break;
            case 4:
                loadOtherStrings(1);
                helpRowCount = 7;
                helpIdx = 0;
                // Help text is wrapped 55 px narrower than the screen. Pages round up: 15 lines at
                // 7 rows give 15/7 = 2, plus 1, so 3 pages.
                helpLines = wrapText(helpStr, fnt, screenW - 55);
                if (helpLines.length % helpRowCount == 0) {
                    helpPageCount = helpLines.length / helpRowCount;
                    break;
                }
                helpPageCount = helpLines.length / helpRowCount + 1;
                break;
            case 5:
                // The about text is wrapped each time the page opens; paintAbout draws every line
                // with no paging.
                aboutLines = wrapText(aboutStr, fnt, screenW - 55);
                break;
            case 7:
                menuDone = false;
                System.arraycopy(menuOffsetsTarget, 0, menuOffsetsCur, 0, menuOffsetsCur.length);
                break;
            case 8:
                for (int i = 0; i < cloudPos.length; i++) {
                    cloudPos[i][0] = ImageUtil.randomInt(screenW);
                    cloudPos[i][1] = screenH + ImageUtil.randomInt(screenH);
                    cloudPos[i][2] = -(ImageUtil.randomInt(10) + 10);
                }
                break;
            case 9:
                for (int i = 0; i < cloudPos.length; i++) {
                    cloudPos[i][0] = ImageUtil.randomInt(screenW);
                    cloudPos[i][1] = screenH + ImageUtil.randomInt(screenH);
                    cloudPos[i][2] = -(ImageUtil.randomInt(10) + 10);
                }
                // The continue dialog image is loaded only if this page did not load it before.
                if (mainImages[20] == null) {
                    mainImages[20] = ImageUtil.loadImage("/mainmenu/M20.png");
                }
                break;
            case 11:
                // Frees the Actor data before loading the role images to keep memory down.
                Actor.unloadData();
                loadRoleImages();
                roleRowCount = 6;
                pageCursor = 0;
                // Wrapping uses the description of the role under roleCursor. With 6 rows per
                // page, 12 lines make exactly 2 pages and 13 make 3.
                roleLines = wrapText(pageItems[roleCursor], fnt, screenW - 80);
                if (roleLines.length % roleRowCount == 0) {
                    pageCount = roleLines.length / roleRowCount;
                    break;
                }
                pageCount = roleLines.length / roleRowCount + 1;
                break;
            case 12:
                for (int i = 0; i < cloudPos.length; i++) {
                    cloudPos[i][0] = ImageUtil.randomInt(screenW);
                    cloudPos[i][1] = screenH + ImageUtil.randomInt(screenH);
                    cloudPos[i][2] = -(ImageUtil.randomInt(10) + 10);
                }
                // Clears every stageCleared flag so no chapter starts marked as cleared.
                for (int i = 0; i < stageCleared.length; i++) {
                    stageCleared[i] = 0;
                }
                loadSceneImages();
                break;
            default:
                break;
        }
        subState = menuState;
    }

    /**
     * Enters a play sub-screen and sets scene last. Credits (3) set up the ending text, game over
     * (4) resets the run, 6 moves to the next chapter, 7 opens the current talk, and 8 shows the
     * name-entry form.
     */
    private static void enterState(int stateId) {
        switch (stateId) {
            case 3: {
                // spawnCounter only records how far setup got, for the error message.
                int spawnCounter = 0;
                try {
                    spawnCounter = 1;
                    // Reaching the credits pins stage to 3 and selStage to 6.
                    stage = 3;
                    selStage = 6;
                    loadOtherStrings(2);
                    spawnCounter = 2;
                    loadOtherStrings(0);
                    Font fontLocal = fnt;
                    lastTime = System.currentTimeMillis();
                    String storyText = "\u96cd\u7199\u4e09\u5e74\u5317\u4f10\uff0c\u6768\u4e1a\u7387\u519b\u653b\u5e94\u3001\u6714\u7b49\u5dde\uff0c\u5ef6\u662d\u4e3a\u5148\u950b\uff0c\u65f6\u5e74\u4e8c\u5341\u4e5d\u5c81\uff0c\u6218\u6714\u5dde\u57ce\u4e0b\uff0c\u6d41\u77e2\u7a7f\u81c2\uff0c\u6218\u6597\u6108\u52c7\uff0c\u7ec8\u4e8e\u653b\u4e0b\u6714\u5dde\u3002\u5176\u7236\u6b7b\uff0c\u4fbf\u62c5\u8d1f\u8d77\u6cb3\u5317\u5ef6\u8fb9\u7684\u6297\u8fbd\u91cd\u4efb\u3002\u96cd\u7199\u5317\u4f10\u4e4b\u540e\uff0c\u5ef6\u662d\u5728\u666f\u5dde\uff08\u4eca\u6cb3\u5317\u666f\u53bf\uff09\u3001\u4fdd\u5dde\uff08\u4eca\u6cb3\u5317\u5b89\u65b0\u53bf\uff09\u7b49\u5730\u62b5\u5fa1\u8fbd\u519b\u4fb5\u6270\uff0c\u6b7b\u540e\u966a\u846c\u4e8e\u6c38\u5b89\u53bf\uff08\u4eca\u6cb3\u5357\u5de9\u4e49\u5b8b\u82f1\u5b97\u6c38\u539a\u9675\uff09\u3002";
                    dialogLines = wrapText(storyText, fontLocal, screenW - 20);
                    // Credits start 20 px above the bottom. Each line takes two font heights and
                    // three blank lines are added; for example 12 lines at a 14 px font give 28 *
                    // 15 = 420 px to scroll.
                    credY2 = credStart = screenH - 20;
                    credH = (fontLocal.getHeight() << 1) * (dialogLines.length + 3);
                    break;
                } catch (Exception ex) {
                    System.out.println("aaaindexaaa = " + spawnCounter);
                    break;
                }
            }
            case 4:
                // Game over resets the run's flags here; updateGameOver returns to the menu after
                // the slide animation.
                resetGame();
                lastTime = System.currentTimeMillis();
                break;
            case 6:
                // Next chapter: kills and map index restart, and both stage and the stage-select
                // cursor move up one.
                player.stageKills = 0;
                stageIndex = 0;
                stage++;
                selStage++;
                break;
            case 7:
                // Opens the talk chosen by talkIndex, which updateGame set when it raised
                // Enemy.talkPending.
                showDialog(0, Startup.dialogs[talkIndex]);
                break;
            case 8: {
                for (int i = 0; i < stageCleared.length; i++) {
                    stageCleared[i] = 0;
                }
                // The name field takes at most 3 characters of any kind.
                nameField = new TextField("", "", 3, TextField.ANY);
                nameForm = new Form("\u8bf7\u8f93\u5165\u59d3\u540d");
                okCmd = new Command("\u786e\u5b9a", Command.OK, 0);
                backCmd = new Command("\u8fd4\u56de", Command.BACK, 1);
                nameForm.addCommand(okCmd);
                nameForm.addCommand(backCmd);
                // The form reports to the canvas held by MyMIDlet, which this class serves through
                // commandAction.
                nameForm.setCommandListener(MyMIDlet.canvas);
                nameForm.append(nameField);
                // The form replaces the canvas on screen until commandAction puts the canvas back.
                Display.getDisplay(MyMIDlet.instance).setCurrent(nameForm);
                break;
            }
            default:
                break;
        }
        scene = stateId;
    }

    /**
     * Handles the name-entry form. OK adds the name and gold as a ranking entry, sorts and saves
     * the table, and returns to the main menu; Back returns without saving. Both restore the
     * canvas, since the form was made current in place of it.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable.equals(nameForm)) {
            if (command == okCmd) {
                char[] name = new char[nameField.size()];
                nameField.getChars(name);
                nameStr = new String(name).trim();
                // With four or fewer entries, the name is appended. The list is rebuilt from the
                // old names plus the new one, and the gold goes into score slot rankCount * 2; for
                // example rankCount 2 writes rankScoreArr[4].
                if (rankCount <= 4) {
                    if (rankNameArr != null) {
                        for (int idx = 0; idx < rankNameArr.length; idx++) {
                            if (!rankNameArr[idx].equals(null)) {
                                nameList.addElement(rankNameArr[idx]);
                            }
                        }
                    }
                    nameList.addElement(nameStr);
                    rankNameArr = new String[nameList.size()];
                    nameList.copyInto(rankNameArr);
                    nameList.removeAllElements();
                    rankScoreArr[rankCount << 1] = player.gold;
                    rankCount++;
                } else if (rankScoreArr[8] < player.gold) {
                    rankNameArr[rankScoreArr[9]] = nameStr;
                    rankScoreArr[8] = player.gold;
                }
                // Sorting before saving keeps the stored table in descending score order, which
                // paintRanking relies on.
                sortRanks(rankScoreArr);
                OverlayInput.saveRanking();
                setMenuState(0);
                changeState(3);
                Display.getDisplay(MyMIDlet.instance).setCurrent(MyMIDlet.canvas);
            }
            if (command == backCmd) {
                setMenuState(0);
                changeState(3);
                Display.getDisplay(MyMIDlet.instance).setCurrent(MyMIDlet.canvas);
            }
        }
    }

    /**
     * Opens an in-game menu page after loading what it needs: the role images, the volume images,
     * or the help text at 13 rows per page. Each image is loaded only if its slot is empty.
     */
    private void enterSubMenu(int subMenu) {
        switch (subMenu) {
            case 1: {
                loadRoleImages();
                break;
            }
            case 3:
                if (mainImages[9] == null) {
                    mainImages[9] = ImageUtil.loadImage("/mainmenu/M9.png");
                }
                if (mainImages[11] == null) {
                    mainImages[11] = ImageUtil.loadImage("/mainmenu/M11.png");
                }
                if (mainImages[10] == null) {
                    mainImages[10] = ImageUtil.loadImage("/mainmenu/M10.png");
                }
                break;
            case 4:
                if (mainImages[0] == null) {
                    mainImages[0] = ImageUtil.loadImage("/mainmenu/M0.png");
                }
                helpRowCount = 13;
                helpIdx = 0;
                loadOtherStrings(1);
                // The in-game help wraps 5 px wider than the main-menu help and shows 13 rows, so
                // its page count differs from the main-menu version.
                helpLines = wrapText(helpStr, fnt, screenW - 50);
                if (helpLines.length % helpRowCount == 0) {
                    helpPageCount = helpLines.length / helpRowCount;
                    break;
                }
                helpPageCount = helpLines.length / helpRowCount + 1;
                break;
            default:
                break;
        }
        menuCode = subMenu;
    }

    /**
     * Draws the loading screen. Phase 0 types the chapter tip over an image. Phase 1 draws the
     * progress bar, the loading title and a random tip whose colour fades. Errors are logged so a
     * bad frame does not end the loop.
     */
    private void paintLoading(Graphics g) {
        try {
            g.setFont(fnt);
            g.setColor(13154400);
            if (menuPhase == 0) {
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                g.drawImage(mainImages[18], 0, 0, 20);
                // The tip is typed two rows at a time via drawTypewriterText, which switches
                // menuPhase to 1 when typing stops.
                drawTypewriterText(g, dialogText, 18, 14, 12, screenW - 25, 1, 0, 16773120);
                return;
            }
            if (menuPhase == 1) {
                // Bar width is the image width times loadPct over 200. For a 200 px image and
                // loadPct 100, 200 * 1000 / 200 = 1000, times 100 / 1000 gives 100 px, half the
                // bar.
                int barWidth = ImageUtil.imageWidth(loadImages[0]) * 1000 / 200 * loadPct / 1000;
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                int barX = (screenW - loadImages[0].getWidth()) / 2;
                int barHeight = loadImages[0].getHeight();
                g.drawImage(loadImages[0], barX, 280, 20);
                // The filled part is the same-height region of the second image, cropped to
                // barWidth.
                ImageUtil.drawRegionFlip(g, 0, 0, barWidth, barHeight, barX, 280, 0, loadImages[1]);
                loadImages[0].getWidth();
                g.setClip(0, 0, screenW, screenH);
                g.drawImage(loadImages[2], screenW >> 1, 20, 17);
                // Every 21 frames a random tip is picked and its colour fade restarts from white.
                if (++tipTime > 20) {
                    tipTime = 0;
                    tipIndex = ImageUtil.randomInt(tipTexts.length);
                }
                int colorIdx = tipTime;
                int colorMax = 20;
                int colorVal = colorIdx;
                // fades the tip colour from white towards cyan
                g.setColor(colorVal == 0 ? 16777215
                        : colorVal == colorMax ? 65535
                        : (colorVal * -16711680 / colorMax & 0xff0000) + 16711680
                        | (colorVal * 0 / colorMax & 0xff00) + 65280
                        | colorVal * 0 / colorMax + 255);
                g.drawString(tipTexts[tipIndex], screenW >> 1, 100, 17);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Leaves the pause screen on any key, restoring the saved state. Music track 0 restarts if its
     * playing flag is set. A game paused in scene 5 goes back to scene 0. Held keys are cleared so
     * no direction stays stuck after resuming.
     */
    private static void updatePause() {
        if (anyKeyPressed()) {
            state = pausedState;
            if (SoundManager.playing[0]) {
                SoundManager.play(0);
            }
            if (state == 4 && scene == 5) {
                enterState(0);
            }
            heldKeys = 0;
        }
    }

    /**
     * Routes input during play by scene. In scene 0, shop, bag, walk-in, walk-off and talk each
     * take over the controls before normal combat input. Scene 2 drives the in-game menu pages;
     * scenes 3 and 6 wait to return to the menu. isPressed consumes the press, so of several
     * checks only the first one that matches acts.
     */
    private void updateGameInput() {
        switch (scene) {
            case 0: {
                // Each popup counter climbs once per frame after an item use and stops at 0 after
                // 20 frames.
                if (hintCursor > 0) {
                    hintCursor++;
                    if (hintCursor > 20) {
                        hintCursor = 0;
                    }
                }
                if (hintCursor2 > 0) {
                    hintCursor2++;
                    if (hintCursor2 > 20) {
                        hintCursor2 = 0;
                    }
                }
                // Key 1 uses the first stocked item from 14 to 19, always the lowest-numbered one
                // held, and restores stat kind 0 by its price.
                if (isPressed(64)) {
                    for (int i = 0; i < itemCounts.length; i++) {
                        if (i > 13 && itemCounts[i] > 0) {
                            itemCounts[i]--;
                            player.adjustStat(0, itemPrices[i]);
                            hintCursor = 1;
                            break;
                        }
                    }
                }
                // Key 3 uses the first stocked item from 7 to 13 and restores stat kind 1.
                if (isPressed(128)) {
                    for (int i = 0; i < itemCounts.length; i++) {
                        if (i <= 13 && i > 6 && itemCounts[i] > 0) {
                            itemCounts[i]--;
                            player.adjustStat(1, itemPrices[i]);
                            hintCursor2 = 1;
                            break;
                        }
                    }
                }
                // The # key opens the bag and stuns every active enemy for 20; enemy updates also
                // stop while the bag is open.
                if (isPressed(2048)) {
                    bagOpen = true;
                    for (int i = 0; i < monsterArr.length; i++) {
                        if (monsterArr[i].isActive()) {
                            monsterArr[i].stun(20);
                        }
                    }
                }
                if (dialogOpen && !bagOpen && isPressed(16)) {
                    shopOpen = true;
                    dialogOpen = false;
                }
                // Bag grid is 5 wide and 4 tall. Left and right stop at 0 and 19; up and down move
                // by 5 and are undone if they would leave the grid, so cell 2 up stays at 2.
                if (bagOpen) {
                    if (isPressed(4)) {
                        bagCursor = bagCursor != 0 ? bagCursor - 1 : 0;
                    } else if (isPressed(8)) {
                        bagCursor = bagCursor != 19 ? bagCursor + 1 : 19;
                    } else if (isPressed(1)) {
                        if ((bagCursor -= 5) < 0) {
                            bagCursor += 5;
                        }
                    } else if (isPressed(2)) {
                        if ((bagCursor += 5) > 19) {
                            bagCursor -= 5;
                        }
                    } else if (!isPressed(16) && !isPressed(4096)) {
                        if (isPressed(8192)) {
                            bagOpen = false;
                        }
                    } else if (itemCounts[bagCursor] > 0) {
                        itemCounts[bagCursor]--;
                        int kind;
                        if (bagCursor <= 6) {
                            kind = 2;
                        } else if (bagCursor <= 13 && bagCursor > 6) {
                            kind = 1;
                        } else {
                            kind = 0;
                        }
                        player.adjustStat(kind, itemPrices[bagCursor]);
                    }
                } else if (shopOpen) {
                    // The shop cursor moves like the bag cursor on the same 5 by 4 grid.
                    if (isPressed(4)) {
                        itemCursor = itemCursor != 0 ? itemCursor - 1 : 0;
                    } else if (isPressed(8)) {
                        itemCursor = itemCursor != 19 ? itemCursor + 1 : 19;
                    } else if (isPressed(1)) {
                        itemCursor -= 5;
                        if (itemCursor < 0) {
                            itemCursor += 5;
                        }
                    } else if (isPressed(2)) {
                        itemCursor += 5;
                        if (itemCursor > 19) {
                            itemCursor -= 5;
                        }
                    } else if (!isPressed(16) && !isPressed(4096)) {
                        if (isPressed(8192)) {
                            shopMsgOn = false;
                            shopOpen = false;
                            shopMsgTimer = 0;
                        }
                    } else if (player.getGold() - itemPrices[itemCursor] < 0) {
                        shopMsgOn = true;
                        shopMsgTimer = 0;
                        shopMsg = "\u91d1\u94b1\u4e0d\u8db3\uff01";
                    } else if (itemCounts[itemCursor] < 9) {
                        shopMsgOn = true;
                        shopMsgTimer = 0;
                        shopMsg = "\u60a8\u5df2\u7ecf\u4e70\u8fc7" + (itemCounts[itemCursor] + 1) + "\u6b21\u4e86\uff01";
                        itemCounts[itemCursor]++;
                        player.setGold(player.getGold() - itemPrices[itemCursor]);
                    } else if (itemCounts[itemCursor] == 9 || itemCounts[bagCursor] == 9) {
                        shopMsgOn = true;
                        shopMsg = "\u4f60\u7684\u80cc\u5305\u8be5\u7269\u54c1\u5df2\u6ee1\uff01";
                    }
                } else if (player.walkingIn) {
                    player.setFacing(1, true);
                    player.setVelocity(4, 0, 0);
                    player.queueAction(1);
                    if (player.posX > camMin + 30) {
                        player.walkingIn = false;
                    }
                } else if (player.walkingOff) {
                    // walk the player to the screen centre, then play the exit animation
                    int anim = 1;
                    int dir = 1;
                    int dx = 0;
                    int dz = 0;
                    int targetX = screenW >> 1;
                    int targetDepth = GameMap.getGroundTop() + (GameMap.getGroundHeight() >> 1);
                    // Step 0 moves 2 per frame towards the screen centre and the middle of the
                    // ground band until both are within 10 px; step 1 then plays action 13 facing
                    // right.
                    if (player.exitStep == 0) {
                        if (Math.abs(player.posY - targetDepth) <= 10 && Math.abs(player.posX - camX - targetX) <= 10) {
                            player.exitStep++;
                        } else {
                            dir = player.posX - camX - targetX > 0 ? 0 : 1;
                            dx = 2;
                            anim = 1;
                            dz = player.posY - targetDepth > 0 ? -2 : 2;
                        }
                    } else if (player.exitStep == 1) {
                        dir = 1;
                        anim = 13;
                    }
                    player.setFacing(dir, true);
                    player.setVelocity(dx, 0, dz);
                    player.queueAction(anim);
                } else if (!Enemy.talkPending) {
                    switch (player.actionIndex) {
                        case 0:
                            player.handleIdleInput();
                            break;
                        case 1:
                            // While walking, only one direction applies, checked in the order up,
                            // down, left, right; with none held the player returns to action 0.
                            if (isHeld(1)) {
                                player.setVelocity(0, 0, -7);
                            } else if (isHeld(2)) {
                                player.setVelocity(0, 0, 7);
                            } else if (isHeld(4)) {
                                player.setVelocity(-7, 0, 0);
                                player.setFacing(0, true);
                            } else if (isHeld(8)) {
                                player.setVelocity(7, 0, 0);
                                player.setFacing(1, true);
                            } else {
                                player.changeAction(0);
                            }
                            if (isPressed(16) && !player.airborne) {
                                player.changeAction(6);
                            }
                            break;
                        case 6:
                            // Each combo stage advances only if fire comes while comboWindow is
                            // open, and the window is closed at once so one press queues one
                            // stage.
                            if (isPressed(16) && player.comboWindow > 0) {
                                player.comboWindow = 0;
                                player.queueAction(7);
                            }
                            break;
                        case 7:
                            if (isPressed(16) && player.comboWindow > 0) {
                                player.comboWindow = 0;
                                player.queueAction(8);
                            }
                            break;
                        case 8:
                            if (isPressed(16) && player.comboWindow > 0) {
                                player.comboWindow = 0;
                                player.queueAction(9);
                            }
                            break;
                        case 10:
                            player.handleRunInput();
                            break;
                        case 17:
                            if (isPressed(16)) {
                                player.changeAction(18);
                            }
                            break;
                        default:
                            break;
                    }
                }
                // The left soft key opens the in-game menu on its first page.
                if (isPressed(4096)) {
                    enterState(2);
                    enterSubMenu(0);
                }
                return;
            }
            case 1:
                return;
            case 2:
                switch (menuCode) {
                    case 0:
                        // Up or left moves the cursor up and right or down moves it down, wrapping
                        // over the five entries 0 to 4.
                        if (!isPressed(1) && !isPressed(4)) {
                            if (!isPressed(2) && !isPressed(8)) {
                                if (!isPressed(16) && !isPressed(4096)) {
                                    if (isPressed(8192)) {
                                        enterState(0);
                                    }
                                    return;
                                }
                                switch (menuCursor) {
                                    case 0:
                                        enterState(0);
                                        break;
                                    case 1:
                                        enterSubMenu(1);
                                        break;
                                    case 2:
                                        enterSubMenu(3);
                                        break;
                                    case 3:
                                        enterSubMenu(4);
                                        break;
                                    // Entry 4 saves the game before asking whether to quit the
                                    // mission.
                                    case 4:
                                        OverlayInput.saveGame();
                                        enterSubMenu(6);
                                        return;
                                    default:
                                        return;
                                }
                                return;
                            }
                            menuCursor = menuCursor < 4 ? menuCursor + 1 : 0;
                            return;
                        }
                        menuCursor = menuCursor > 0 ? menuCursor - 1 : 4;
                        return;
                    case 1:
                        if (isPressed(8192)) {
                            enterSubMenu(0);
                        }
                        return;
                    case 2:
                    case 5:
                        return;
                    case 3:
                        updateVolume();
                        return;
                    case 4:
                        updateHelpScroll();
                        return;
                    case 6:
                        // Confirming the quit page clears play flags and returns to the main menu;
                        // the right soft key returns to the menu list.
                        if (!isPressed(16) && !isPressed(4096)) {
                            if (isPressed(8192)) {
                                enterSubMenu(0);
                            }
                            return;
                        }
                        resetSceneFlags();
                        setMenuState(0);
                        changeState(3);
                        return;
                    default:
                        return;
                }
            case 3:
                // The right soft key leaves the credits early and drops the wrapped ending text.
                if (isPressed(8192)) {
                    setMenuState(0);
                    changeState(3);
                    dialogLines = null;
                    System.gc();
                }
                return;
            case 4:
                return;
            case 6:
                // Waits six frames at the smallest iris radius, then opens stage select.
                if (idleCount > 5) {
                    setMenuState(12);
                    changeState(3);
                }
                return;
            case 7:
                updateDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Advances one frame of play. In scene 0 it starts talks, spawns enemies by wave, places
     * buildings and NPCs, updates every live sprite and the camera, opens exits once the area is
     * clear and handles stage changes. The other scenes run their own animations.
     */
    private void updateGame() {
        switch (scene) {
            case 0: {
                // A pending talk waits 20 frames before the dialog opens, and both talk flags
                // close so it is not raised again.
                if (Enemy.talkPending && ++Enemy.talkTimer >= 20) {
                    canTalk = false;
                    canBossTalk = false;
                    enterState(7);
                    Enemy.talkPending = false;
                    Enemy.talkTimer = 0;
                }
                // On each chapter's first map, the opening talk triggers once while the camera is
                // within one screen of the start; the talk index is stage * 2.
                if (stage == 0 && stageIndex == 0) {
                    if (camX <= screenW && canTalk && clearFlag == 0) {
                        clearFlag = 1;
                        Enemy.talkPending = true;
                        canTalk = false;
                        talkIndex = 0;
                    }
                } else if (stage == 1 && stageIndex == 0) {
                    if (camX <= screenW && canTalk && clearFlag == 0) {
                        clearFlag = 1;
                        Enemy.talkPending = true;
                        canTalk = false;
                        talkIndex = 2;
                    }
                } else if (stage == 2 && stageIndex == 0) {
                    if (camX <= screenW && canTalk && clearFlag == 0) {
                        clearFlag = 1;
                        Enemy.talkPending = true;
                        canTalk = false;
                        talkIndex = 4;
                    }
                } else if (stage == 3 && stageIndex == 0 && camX <= screenW && canTalk && clearFlag == 0) {
                    clearFlag = 1;
                    Enemy.talkPending = true;
                    canTalk = false;
                    talkIndex = 6;
                }
                // On each boss map the talk index is stage * 2 + 1, raised while canBossTalk is
                // set. Beating the elite marks the chapter with -1, which stops spawning.
                if (stage == 0 && stageIndex == 3) {
                    if (canBossTalk) {
                        Enemy.talkPending = true;
                        talkIndex = 1;
                    }
                    if (Enemy.eliteKilled) {
                        stageCleared[stage] = -1;
                        Enemy.eliteKilled = false;
                    }
                } else if (stage == 1 && stageIndex == 3) {
                    if (canBossTalk) {
                        Enemy.talkPending = true;
                        talkIndex = 3;
                    }
                    if (Enemy.eliteKilled) {
                        stageCleared[stage] = -1;
                        Enemy.eliteKilled = false;
                    }
                } else if (stage == 2 && stageIndex == 3) {
                    if (canBossTalk) {
                        Enemy.talkPending = true;
                        talkIndex = 5;
                    }
                    if (Enemy.eliteKilled) {
                        stageCleared[stage] = -1;
                        Enemy.eliteKilled = false;
                    }
                } else if (stage == 3 && stageIndex == 3) {
                    if (canBossTalk) {
                        Enemy.talkPending = true;
                        talkIndex = 7;
                    }
                    if (Enemy.eliteKilled) {
                        stageCleared[stage] = -1;
                        Enemy.eliteKilled = false;
                    }
                }
                try {
                    if (stageCleared[stage] != -1) {
                        outer:
                        for (int rec = 0; rec < Enemy.enemyData.length / Enemy.count; rec++) {
                            if (camX + screenW + Math.abs(camDelta) >= Enemy.enemyData[rec * Enemy.count + 9] && !fadeIn
                                    && enemySpawned[rec] == 0) {
                                // A record already held by any wave slot is skipped so it cannot
                                // start twice.
                                for (int s = 0; s < waveSlots.length; s++) {
                                    if (waveSlots[s][3] == rec) {
                                        continue outer;
                                    }
                                }
                                // A due record claims the first free slot, copying wave mode
                                // (field 2) and enemy count (field 3). If no slot is free it stays
                                // unspawned and is tried again next frame.
                                for (int s = 0; s < waveSlots.length; s++) {
                                    if (waveSlots[s][0] == -1) {
                                        enemySpawned[rec] = 1;
                                        waveSlots[s][3] = rec;
                                        waveSlots[s][1] = Enemy.enemyData[rec * Enemy.count + 2];
                                        waveSlots[s][2] = Enemy.enemyData[rec * Enemy.count + 3];
                                        waveSlots[s][0] = 0;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    for (int s = 0; s < waveSlots.length; s++) {
                        if (stageCleared[stage] != -1 && waveSlots[s][0] == 0) {
                            switch (waveSlots[s][1]) {
                                // Mode 1 keeps one enemy alive at a time, spawning the next when
                                // the last dies, until the count runs out. The slot is freed on
                                // the pass after the count reaches zero.
                                case 1:
                                    if (waveSlots[s][2] > 0) {
                                        if (waveSlots[s][4] < 0) {
                                            int slot;
                                            if ((slot = findFreeSlot(monsterArr)) >= 0) {
                                                waveSlots[s][4] = slot;
                                                spawnEnemy(slot, waveSlots[s][3]);
                                                waveSlots[s][2]--;
                                            }
                                            break;
                                        }
                                        int slot;
                                        if (!monsterArr[waveSlots[s][4]].isActive() && (slot = findFreeSlot(monsterArr)) >= 0) {
                                            waveSlots[s][4] = slot;
                                            spawnEnemy(slot, waveSlots[s][3]);
                                            waveSlots[s][2]--;
                                        }
                                        break;
                                    }
                                    waveSlots[s][0] = -1;
                                    waveSlots[s][4] = -1;
                                    break;
                                // Mode 2 counts down only on its first spawn and then replaces its
                                // enemy whenever it dies. Nothing here returns its slot to -1, so
                                // it keeps running until the chapter is marked cleared.
                                case 2: {
                                    if (waveSlots[s][4] < 0) {
                                        int slot;
                                        if ((slot = findFreeSlot(monsterArr)) >= 0) {
                                            waveSlots[s][4] = slot;
                                            spawnEnemy(slot, waveSlots[s][3]);
                                            waveSlots[s][2]--;
                                        }
                                        break;
                                    }
                                    int slot;
                                    if (!monsterArr[waveSlots[s][4]].isActive() && (slot = findFreeSlot(monsterArr)) >= 0) {
                                        waveSlots[s][4] = slot;
                                        spawnEnemy(slot, waveSlots[s][3]);
                                    }
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Collisions are resolved before the map and the player advance this frame.
                CollisionChecker.checkCollisions(this);
                GameMap.tickFrame();
                player.updateFrame();
                if (stage != -1) {
                    // Building records are 6 values each: x, y, z, type, one field not read here,
                    // and an extra value.
                    int buildTotal = BuildSprite.extraData[stage][stageIndex].length / 6;
                    if (towerIndex < buildTotal) {
                        do {
                            int type = BuildSprite.extraData[stage][stageIndex][towerIndex * 6 + 3];
                            int slot;
                            // A full building pool stops placement; towerIndex keeps its place so
                            // the rest follow on later frames.
                            if ((slot = findFreeSlot(buildArr)) == -1) {
                                break;
                            }
                            int bx = BuildSprite.extraData[stage][stageIndex][towerIndex * 6];
                            int by = BuildSprite.extraData[stage][stageIndex][towerIndex * 6 + 1];
                            int bz = BuildSprite.extraData[stage][stageIndex][towerIndex * 6 + 2];
                            int extra = BuildSprite.extraData[stage][stageIndex][towerIndex * 6 + 5];
                            buildArr[slot].init(slot, type, extra, 0, bx, by, bz, 4);
                            System.out.println("createbuild  succes");
                        } while (++towerIndex < buildTotal);
                    }
                }
                short mapId = gridTable[stage][stageIndex];
                // slotMap gives -1 for maps without NPCs. Other maps name a row of spawnRows
                // holding 4 values per NPC: type, x, y, z.
                if (Npc.slotMap[mapId] != -1) {
                    int npcTotal = Npc.spawnRows[Npc.slotMap[mapId]].length / 4;
                    if (pickStep < npcTotal) {
                        do {
                            int slot;
                            if ((slot = findFreeSlot(npcArr)) != -1) {
                                int type = Npc.spawnRows[Npc.slotMap[mapId]][pickStep << 2];
                                int nx = Npc.spawnRows[Npc.slotMap[mapId]][(pickStep << 2) + 1];
                                int ny = Npc.spawnRows[Npc.slotMap[mapId]][(pickStep << 2) + 2];
                                int nz = Npc.spawnRows[Npc.slotMap[mapId]][(pickStep << 2) + 3];
                                npcArr[slot].init(slot, type, 0, nx, ny, nz);
                            }
                        } while (++pickStep < npcTotal);
                        // The NPC cursor restarts every pass, so every frame any free NPC slot is
                        // refilled from the map's rows.
                        pickStep = 0;
                    }
                }
                // Enemies are frozen while the bag is open; every other pool keeps updating.
                if (!bagOpen) {
                    for (int i = 0; i < monsterArr.length; i++) {
                        if (monsterArr[i].isActive()) {
                            monsterArr[i].update();
                        }
                    }
                }
                for (int i = 0; i < npcArr.length; i++) {
                    if (npcArr[i].isActive()) {
                        npcArr[i].update();
                    }
                }
                for (int i = 0; i < missileArr.length; i++) {
                    if (missileArr[i].isActive()) {
                        missileArr[i].update();
                    }
                }
                for (int i = 0; i < pickupArr.length; i++) {
                    if (pickupArr[i].isActive()) {
                        pickupArr[i].update();
                    }
                }
                for (int i = 0; i < popupArr.length; i++) {
                    if (popupArr[i].isActive()) {
                        popupArr[i].update();
                    }
                }
                int alive = 0;
                for (int i = 0; i < monsterArr.length; i++) {
                    if (monsterArr[i].isActive()) {
                        alive++;
                    }
                }
                aliveCount = alive;
                Actor.updateView();
                updateCamera(player.velocity);
                // Exits appear only once no enemy is alive, no wave is running and as many enemies
                // have spawned as there are records.
                if (aliveCount <= 0 && !hasActiveWaves() && spawnedCount >= enemyCount) {
                    // Exit records are 5 values each, taken from the table chosen by the chapter
                    // and the current GameMap.maptype.
                    int[] exits = Marker.exitData[stage][Marker.exitOrder[stage][GameMap.maptype]];
                    int exitTotal = exits.length / 5;
                    if (exitIndex < exitTotal) {
                        do {
                            int slot;
                            if ((slot = findFreeSlot(exitArr)) != -1) {
                                int e0 = Marker.exitData[stage][Marker.exitOrder[stage][GameMap.maptype]][exitIndex * 5];
                                int e1 = Marker.exitData[stage][Marker.exitOrder[stage][GameMap.maptype]][exitIndex * 5 + 1];
                                int e2 = Marker.exitData[stage][Marker.exitOrder[stage][GameMap.maptype]][exitIndex * 5 + 2];
                                int e3 = Marker.exitData[stage][Marker.exitOrder[stage][GameMap.maptype]][exitIndex * 5 + 3];
                                int e4 = Marker.exitData[stage][Marker.exitOrder[stage][GameMap.maptype]][exitIndex * 5 + 4];
                                exitArr[slot].activate(e0, e1, e2, e3, e4);
                            }
                        } while (++exitIndex < exitTotal);
                        // exitIndex returns to 0 after each pass, so while the map stays clear any
                        // free marker slot is refilled every frame.
                        exitIndex = 0;
                    }
                }
                checkStageClear();
                for (int i = 0; i < exitArr.length; i++) {
                    // A touched exit moves to its target map, or to the next chapter's first map
                    // when the target is -1. switchScene then loads the map.
                    if (exitArr[i].isTouched()) {
                        if ((stageIndex = exitArr[i].targetMap) == -1) {
                            stageIndex = 0;
                            stage++;
                        }
                        switchScene(3);
                        exitArr[i].reset();
                    }
                }
                updateShake();
                // The shake runs after the camera update so its offset is applied to this frame's
                // camera y.
                checkGameOver();
                hintObj.update();
                return;
            }
            case 1:
                return;
            case 2:
                return;
            case 3:
                updateCredits();
                return;
            case 4:
                updateGameOver();
                return;
            case 6:
                updateIris();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current play sub-screen. Scene 0 layers the map, depth-sorted sprites, effects,
     * HUD, forward banner, shop or bag, edge flash, hint and item popups. Credits, game over, iris
     * and dialog each have their own drawing. Gameplay drawing errors are logged and the frame
     * ends early.
     */
    private void paintGame(Graphics g) {
        switch (scene) {
            case 0: {
                try {
                    mapObj.draw(g);
                    paintSprites(g);
                    if (player.showKill && killImage != null) {
                        g.setClip(0, 0, screenW, screenH);
                        g.drawImage(killImage, screenW >> 1, screenH >> 1, 3);
                    }
                    fxLayer.draw(g);
                    g.setClip(0, 0, screenW, screenH);
                    paintHud(g);
                    if (showForward) {
                        bannerIndex++;
                        if (bannerIndex >= HintPanel.animFrames.length) {
                            bannerIndex = 0;
                        }
                        int frame = HintPanel.animFrames[bannerIndex][0] - 1;
                        ImageUtil.drawRegionFlip(g, HintPanel.frameRects[frame][0], HintPanel.frameRects[frame][1],
                                HintPanel.frameRects[frame][2], HintPanel.frameRects[frame][3],
                                screenW - ImageUtil.imageWidth(forwardImage), 100, 0, forwardImage);
                    }
                    if (shopOpen) {
                        g.setFont(fnt);
                        g.setClip(0, 0, screenW, screenH);
                        g.drawImage(shopImages[0], screenW >> 1, screenH >> 1, 3);
                        g.drawImage(shopImages[4], 46, 80, 20);
                        g.drawImage(shopImages[1], 49, 83, 20);
                        // Shop cells are 31 by 29 px from (45, 79); item 7 is column 2, row 1, so
                        // the cursor goes to (107, 108).
                        g.drawImage(shopImages[2], 45 + itemCursor % 5 * 31, 79 + itemCursor / 5 * 29, 20);
                        ImageUtil.drawNumber(g, "" + player.getGold(), 7, 10, 172, 234, shopImages[8], true);
                        g.setClip(0, 0, screenW, screenH);
                        for (int i = 0; i < itemTextArr[itemCursor].length; i++) {
                            if (i == 0) {
                                g.setColor(0);
                            }
                            g.drawString(itemTextArr[itemCursor][i], 44 + i * 70, 194, 20);
                        }
                        g.drawString("\u4ef7\u683c:" + itemPrices[itemCursor], 119, 211, 20);
                        // The shop message counts one frame per paint and hides after 10.
                        if (shopMsgOn) {
                            if (++shopMsgTimer > 10) {
                                shopMsgTimer = 0;
                                shopMsgOn = false;
                            } else {
                                g.setColor(0);
                                g.fillRect(screenW - 150 >> 1, 98, 150, 30);
                                g.setColor(16711680);
                                g.drawString(shopMsg, screenW >> 1, 100, 17);
                            }
                        }
                    } else if (bagOpen) {
                        paintBag(g);
                    }
                    paintEdgeFade(g);
                    if (!shopOpen && !bagOpen) {
                        hintObj.paint(g);
                    }
                    if (hintCursor > 1) {
                        g.setClip(0, 0, screenW, screenH);
                        g.setColor(16711680);
                        g.drawString("\u52a0\u8840", player.posX - camX - player.width / 2,
                                player.offsetY + player.posY - player.height - camY - fnt.getHeight(), 20);
                    }
                    if (hintCursor2 > 1) {
                        g.setClip(0, 0, screenW, screenH);
                        g.setColor(16711680);
                        g.drawString("\u52a0\u6012\u6c14", player.posX - camX - player.width / 2,
                                player.offsetY + player.posY - player.height - camY - fnt.getHeight(), 20);
                    }
                    break;
                } catch (Exception e) {
                    System.out.println("gameDefaultDraw error =" + e);
                    return;
                }
            }
            case 1:
                hintObj.paint(g);
                return;
            case 2:
                switch (menuCode) {
                    case 0:
                        paintGameMenu(g);
                        break;
                    case 1:
                        paintRoleStatus(g);
                        break;
                    case 2:
                    case 5:
                        break;
                    case 3:
                        paintVolume(g);
                        break;
                    case 4:
                        paintKeyHelp(g);
                        break;
                    case 6:
                        g.drawImage(gameMenuImages[6], 39, 75, 20);
                        g.setClip(0, 0, screenW, screenH);
                        g.setFont(fnt);
                        g.setColor(16777215);
                        g.drawString("\u7ed3\u675f\u5f53\u524d\u4efb\u52a1?", screenW >> 1, 120, 17);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                paintCredits(g);
                return;
            case 4:
                // The game-over image is loaded lazily on first draw; the same image is drawn
                // twice, at slideTo and at screenH - slideTo, with transform 0 and 2.
                if (introImages[3] == null) {
                    introImages[3] = ImageUtil.loadImage("/intro/3.png");
                }
                g.setColor(0);
                ImageUtil.drawRegionFlip(g, 0, 0, introImages[3].getWidth(), introImages[3].getHeight(), 0, slideTo, 0,
                        introImages[3]);
                g.setClip(0, 0, screenW, screenH);
                g.setColor(0);
                ImageUtil.drawRegionFlip(g, 0, 0, introImages[3].getWidth(), introImages[3].getHeight(), 0,
                        screenH - slideTo, 2, introImages[3]);
                g.setClip(0, 0, screenW, screenH);
                g.setColor(16711680);
                g.setFont(fnt);
                g.drawString("\u6e38\u620f\u7ed3\u675f", screenW >> 1, screenH >> 1, 17);
                return;
            case 6:
                // The iris is a square of side 2r at (waveLeft, waveTop); four black rects fill
                // the rest. With r 120 at (0, 40) the square spans y 40 to 280 and its centre
                // stays at (120, 160) as the radius shrinks.
                g.drawRGB(irisMask(waveH), 0, waveH << 1, waveLeft, waveTop, waveH << 1, waveH << 1, true);
                g.setColor(0);
                g.fillRect(0, 0, screenW, waveTop);
                g.fillRect(0, 0, waveLeft, screenH);
                g.fillRect(0, waveTop + (waveH << 1), screenW, screenH);
                g.fillRect(waveLeft + (waveH << 1), 0, screenW, screenH);
                return;
            case 7:
                g.setFont(fnt);
                g.setClip(0, 0, screenW, screenH);
                // Portrait 0 is the left-hand speaker, with text from x 49; others are drawn at
                // the right edge over a box drawn with transform 1, with text from x 16.
                if (headIndex == 0) {
                    g.drawImage(dialogImages[0], screenW >> 1, screenH - ImageUtil.imageHeight(dialogImages[0]), 17);
                    drawTypewriterText(g, dialogText, 49, 268, 2, screenW - 50, 0, 0, 16773120);
                    g.drawImage(bagHeadImages[0], 0, 258, 20);
                    return;
                }
                ImageUtil.drawRegionFlip(g, 0, 0, dialogImages[0].getWidth(), dialogImages[0].getHeight(), 0,
                        screenH - ImageUtil.imageHeight(dialogImages[0]), 1, dialogImages[0]);
                drawTypewriterText(g, dialogText, 16, 268, 2, screenW - 50, 0, 0, 16773120);
                if (headIndex != 0) {
                    g.drawImage(bagHeadImages[headIndex], screenW - bagHeadImages[headIndex].getWidth(), 258, 20);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the bag over the shop background, with each item's count in its grid cell, the cursor
     * and the chosen item's name and effect.
     */
    private static void paintBag(Graphics g) {
        g.setFont(fnt);
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(shopImages[3], screenW >> 1, screenH >> 1, 3);
        g.drawImage(shopImages[4], 46, 80, 20);
        g.drawImage(shopImages[1], 49, 83, 20);
        g.drawImage(shopImages[6], 40, 199, 20);
        ImageUtil.drawNumber(g, "" + player.getGold(), 7, 10, 172, 234, shopImages[8], true);
        for (int i = 0; i < itemCounts.length; i++) {
            g.setClip(0, 0, screenW, screenH);
            ImageUtil.drawNumber(g, "" + itemCounts[i], 6, 7, 50 + i % 5 * 31 + 15, 98 + i / 5 * 29, shopImages[5],
                    false);
        }
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(shopImages[2], 45 + bagCursor % 5 * 31, 79 + bagCursor / 5 * 29, 20);
        for (int i = 0; i < itemTextArr[bagCursor].length; i++) {
            g.setColor(16777215);
            g.drawString(itemTextArr[bagCursor][i], 45 + i * 67, 205, 20);
        }
    }

    /**
     * True for three frames and false for three, as blinkCounter runs 0 to 5. Callers advance the
     * counter after drawing.
     */
    private static boolean blink(int unused) {
        if (blinkCounter >= 6) {
            blinkCounter = 0;
        }
        if (blinkCounter / 3 % 2 == 0) {
            return true;
        }
        return false;
    }

    /**
     * Selection sort of (score, index) pairs into descending score order, moving both halves of a
     * pair together. For example {5,0, 9,1} becomes {9,1, 5,0}. Equal scores keep their order
     * because only a strictly higher score is chosen.
     */
    private static void sortRanks(int[] ranks) {
        int count = ranks.length / 2;
        for (int i = 0; i < count - 1; i++) {
            int best = i;
            for (int j = i + 1; j < count; j++) {
                if (ranks[j << 1] > ranks[best << 1]) {
                    best = j;
                }
            }
            if (best > i) {
                int score = ranks[i << 1];
                int id = ranks[(i << 1) + 1];
                ranks[i << 1] = ranks[best << 1];
                ranks[(i << 1) + 1] = ranks[(best << 1) + 1];
                ranks[best << 1] = score;
                ranks[(best << 1) + 1] = id;
            }
        }
    }

    /**
     * Clouds move up; once one is a full screen above the top it restarts at the bottom edge,
     * keeping its x and speed.
     */
    private void wrapClouds() {
        for (int i = 0; i < cloudPos.length; i++) {
            if (cloudPos[i][1] <= -screenH) {
                cloudPos[i][1] = screenH;
            }
        }
    }

    /**
     * Draws one page of main-menu help over the cloud background. The row offset is helpIdx times
     * helpRowCount, and rows past the end are skipped.
     */
    private void paintHelp(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        g.drawImage(mainImages[17], 0, 229, 20);
        for (int i = 0; i < cloudPos.length; i++) {
            cloudPos[i][1] += cloudPos[i][2];
            g.drawImage(mainImages[14], cloudPos[i][0], cloudPos[i][1], 20);
        }
        g.drawImage(mainImages[9], screenW >> 1, 67, 17);
        g.drawImage(mainImages[8], screenW >> 1, 59, 17);
        g.drawImage(mainImages[12], 204, 76, 17);
        g.setFont(fnt);
        for (int i = 0; i < helpRowCount; i++) {
            if (i + helpIdx * helpRowCount <= helpLines.length - 1) {
                g.setColor(16777215);
                g.drawString(helpLines[i + helpIdx * helpRowCount], 40, 80 + i * 20, 20);
            }
        }
        // The scroll marker moves 1500 / (lines - 1) px per page; for 31 lines that is 50 px.
        g.drawImage(mainImages[13], 199, 90 + helpIdx * (1500 / (helpLines.length - 1)), 20);
    }

    private void paintAbout(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        g.drawImage(mainImages[17], 0, 229, 20);
        for (int i = 0; i < cloudPos.length; i++) {
            cloudPos[i][1] += cloudPos[i][2];
            g.drawImage(mainImages[14], cloudPos[i][0], cloudPos[i][1], 20);
        }
        g.setFont(fnt);
        g.setColor(16777215);
        for (int i = 0; i < aboutLines.length; i++) {
            g.drawString(aboutLines[i], screenW >> 1, 85 + i * fnt.getHeight(), 17);
        }
        paintSoftKeys(g, 2);
    }

    /**
     * Draws the continue-from-save page and both soft buttons.
     */
    private void paintContinue(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        g.drawImage(mainImages[17], 0, 229, 20);
        for (int i = 0; i < cloudPos.length; i++) {
            cloudPos[i][1] += cloudPos[i][2];
            g.drawImage(mainImages[14], cloudPos[i][0], cloudPos[i][1], 20);
        }
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(mainImages[20], screenW >> 1, 77, 17);
        g.setFont(fnt);
        g.setColor(16283648);
        g.drawString("\u662f\u5426\u7ee7\u7eed\u4e0a\u4e00\u6b21?", screenW >> 1, 103, 17);
        paintSoftKeys(g, 0);
    }

    /**
     * Draws the start submenu: title, four-plus strips cut from five-row images, the selected one
     * from the highlight image, and wobbling arrows round the cursor once the slide is done.
     */
    private void paintStartMenu(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        g.drawImage(mainImages[17], 0, 229, 20);
        for (int i = 0; i < cloudPos.length; i++) {
            cloudPos[i][1] += cloudPos[i][2];
            g.drawImage(mainImages[14], cloudPos[i][0], cloudPos[i][1], 20);
        }
        g.drawImage(mainImages[16], (screenW - mainImages[16].getWidth()) / 2, titleY, 20);
        g.drawImage(mainImages[15], 40, 25, 20);
        if (menuDone) {
            for (int i = 0; i <= 4; i++) {
                if (menuSel == i) {
                    ImageUtil.drawRegionFlip(g, 0, 0, mainImages[0].getWidth(), mainImages[0].getHeight(),
                            64 + cloudX[cloudPat[cloudIdxB]], 53 + i * 50, 0, mainImages[0]);
                    ImageUtil.drawRegionFlip(g, 0, 0, mainImages[0].getWidth(), mainImages[0].getHeight(),
                            159 + cloudDx[cloudPat[cloudIdxB]], 53 + i * 50, 1, mainImages[0]);
                }
            }
        }
        cloudIdxB++;
        if (cloudIdxB > cloudPat.length - 1) {
            cloudIdxB = 0;
        }
        for (int i = 0; i < 5; i++) {
            if (menuSel == i) {
                ImageUtil.drawRegionFlip(g, 0, i * mainImages[3].getHeight() / 5, mainImages[3].getWidth(),
                        mainImages[3].getHeight() / 5, menuOffsetsCur[i], 50 + i * 50, 0, mainImages[3]);
            } else {
                ImageUtil.drawRegionFlip(g, 0, i * mainImages[4].getHeight() / 5, mainImages[4].getWidth(),
                        mainImages[4].getHeight() / 5, menuOffsetsCur[i], 50 + i * 50, 0, mainImages[4]);
            }
        }
        paintSoftKeys(g, 1);
    }

    /**
     * Draws the ranking table. Row i shows the name at rankNameArr[rankScoreArr[2i+1]] and the
     * score rankScoreArr[2i], so row order follows the sorted pairs.
     */
    private void paintRanking(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        g.drawImage(mainImages[17], 0, 229, 20);
        for (int i = 0; i < cloudPos.length; i++) {
            cloudPos[i][1] += cloudPos[i][2];
            g.drawImage(mainImages[14], cloudPos[i][0], cloudPos[i][1], 20);
        }
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(mainImages[6], screenW >> 1, 20, 17);
        g.setFont(fnt);
        g.setColor(16283648);
        for (int i = 0; i < 5; i++) {
            g.drawImage(mainImages[5], screenW >> 1, 95 + i * 40, 17);
        }
        if (rankNameArr != null) {
            for (int i = 0; i < rankNameArr.length; i++) {
                g.drawString("\u7b2c" + (i + 1) + "\u540d:   " + rankNameArr[rankScoreArr[(i << 1) + 1]]
                        + "   \u79ef\u5206:   " + rankScoreArr[i << 1], 30, 100 + i * 40 + 4, 20);
            }
        }
        paintSoftKeys(g, 2);
    }

    /**
     * Draws the role page: the chosen role image, a blinking frame and arrows, and the current
     * page of its text with a 1 px shadow, plus page arrows while more pages lie above or below.
     */
    private void paintRole(Graphics g) {
        g.drawImage(mainImages[0], screenW >> 1, screenH >> 1, 3);
        g.drawImage(otherImages[0], screenW >> 1, 148, 17);
        g.setColor(0);
        g.drawImage(roleImages[6], 85, 56, 20);
        ImageUtil.drawRegionFlip(g, 0, 0, 36, 82, 120, 56, 1, roleImages[6]);
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(roleImages[roleCursor], screenW >> 1, 58, 17);
        int offset;
        if (blink(3)) {
            offset = 0;
            g.drawImage(roleImages[3], screenW >> 1, 54, 17);
        } else {
            offset = 4;
            g.drawImage(roleImages[4], screenW >> 1, 54, 17);
        }
        g.drawImage(roleImages[5], offset + 65, 90, 20);
        ImageUtil.drawRegionFlip(g, 0, 0, 7, 11, 170 - offset, 90, 1, roleImages[5]);
        blinkCounter++;
        g.setClip(0, 0, screenW, screenH);
        g.setFont(fnt);
        for (int i = 0; i < roleRowCount; i++) {
            if (i + pageCursor * roleRowCount <= roleLines.length - 1) {
                g.setColor(16777215);
                g.drawString(roleLines[i + pageCursor * roleRowCount], 41, 156 + i * 20, 20);
                g.setColor(0);
                g.drawString(roleLines[i + pageCursor * roleRowCount], 40, 155 + i * 20, 20);
            }
        }
        if (blink(3)) {
            if (pageCursor > 0) {
                drawArrow(g, screenW / 2, 140, 0, 13943916);
            }
            if (pageCursor != pageCount - 1) {
                drawArrow(g, screenW / 2, 293, 1, 13943916);
            }
        }
        blinkCounter++;
        paintSoftKeys(g, 1);
    }

    /**
     * Draws stage select: locked markers on every stage after the highest reached, and a blinking
     * marker on the picked stage.
     */
    private void paintStageSelect(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        g.drawImage(mainImages[17], 0, 229, 20);
        for (int i = 0; i < cloudPos.length; i++) {
            cloudPos[i][1] += cloudPos[i][2];
            g.drawImage(mainImages[14], cloudPos[i][0], cloudPos[i][1], 20);
        }
        g.drawImage(mainImages[16], (screenW - mainImages[16].getWidth()) / 2, titleY, 20);
        g.drawImage(mainImages[15], 40, 25, 20);
        g.drawImage(mainImages[19], screenW >> 1, 0, 17);
        g.drawImage(sceneImages[0], screenW >> 1, 90, 17);
        for (int i = stage + 1; i <= 3; i++) {
            g.drawImage(sceneImages[1], stageSlots[i][0] + 12, stageSlots[i][1] + 90, 20);
        }
        if (blink(3)) {
            g.drawImage(sceneImages[2], stageSlots[selStage][0] + 12, stageSlots[selStage][1] + 90, 20);
        }
        blinkCounter++;
        paintSoftKeys(g, 0);
    }

    /**
     * Draws the red edge flash started by hitFlash. The 20 px gradient strip is built once and
     * reused. When fadeW reaches 0 the flash ends and the width is reset for the next hit.
     */
    private static void paintEdgeFade(Graphics g) {
        if (hitFlash) {
            if (fadeW > 0) {
                if (fadeImage == null) {
                    int[] pixels = new int[6400];
                    for (int row = 0; row < screenH; row++) {
                        if (row == 0) {
                            for (int col = 0; col < fadeFull; col++) {
                                // Each column's alpha falls from 255 at the edge towards 0 across
                                // 20 px, over a fixed red value of 197.
                                pixels[col + row * 20] = (255 - col * 255 / fadeFull & 0xff) << 24
                                        | (197 - col * 0 / fadeFull & 0xff) << 16
                                        | (0 - col * 0 / fadeFull & 0xff) << 8 | 0 - col * 0 / fadeFull & 0xff;
                            }
                        } else {
                            // The first row is copied down each following row so every row
                            // matches.
                            System.arraycopy(pixels, 0, pixels, row * fadeFull, 20);
                        }
                    }
                    fadeImage = Image.createRGBImage(pixels, fadeFull, screenH, true);
                }
                g.setClip(0, 0, screenW, screenH);
                // One strip per edge, using the Sprite transforms NONE, MIRROR, ROT90 and
                // MIRROR_ROT90. fadeW shrinks by 1 a frame and slides the strips outward, so the
                // effect lasts 20 frames before hitFlash clears.
                g.drawRegion(fadeImage, 0, 0, fadeFull, screenH, 0, fadeW - fadeFull, 0, 0);
                g.drawRegion(fadeImage, 0, 0, fadeFull, screenH, 2, screenW - fadeW, 0, 0);
                g.drawRegion(fadeImage, 0, 0, fadeFull, screenH, 5, 0, fadeW - fadeFull, 0);
                g.drawRegion(fadeImage, 0, 0, fadeFull, screenH, 7, 0, screenH - fadeW, 0);
                fadeW--;
                return;
            }
            hitFlash = false;
            fadeW = fadeFull;
        }
    }

    /**
     * Draws the soft buttons: mode 0 both, mode 1 the left one, mode 2 the right one. The left
     * button switches to its pressed form while pressFlag is set.
     */
    private void paintSoftKeys(Graphics g, int mode) {
        switch (mode) {
            case 0:
                ImageUtil.drawRegionFlip(g, 0, 0, 74, 23, 2, screenH - 22, 0, buttonImages[0]);
                if (pressFlag) {
                    ImageUtil.drawRegionFlip(g, 0, 23, 74, 23, 2, screenH - 22, 0, buttonImages[0]);
                }
                ImageUtil.drawRegionFlip(g, 74, 0, 74, 23, screenW - 74, screenH - 22, 0, buttonImages[0]);
                return;
            case 1:
                ImageUtil.drawRegionFlip(g, 0, 0, 74, 23, 2, screenH - 22, 0, buttonImages[0]);
                if (pressFlag) {
                    ImageUtil.drawRegionFlip(g, 0, 23, 74, 23, 2, screenH - 22, 0, buttonImages[0]);
                    return;
                }
                break;
            case 2:
                ImageUtil.drawRegionFlip(g, 74, 0, 74, 23, screenW - 74, screenH - 22, 0, buttonImages[0]);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the status bar: health and rage bars with their numbers, level, experience, the last
     * hit enemy's portrait, name and health, and the combo counter. step records progress for the
     * error message if a draw fails.
     */
    private void paintHud(Graphics g) {
        int step = 0;
        try {
            g.setClip(0, 0, screenW, screenH);
            g.drawImage(statusImages[0], screenW >> 1, 0, 17);
            g.drawImage(statusImages[12], 0, 299, 20);
            int hpW = ImageUtil.imageWidth(statusImages[5]);
            // The health bar is scaled by health over max and shifted right by the empty part;
            // width 80 at 200 of 400 draws 40 px starting at x 84.
            ImageUtil.drawRegionFlip(g, 0, 0, player.getHealth() * hpW / player.getMaxHealth(), 5,
                    44 + (hpW - player.getHealth() * hpW / player.getMaxHealth()), 6, 1, statusImages[5]);
            ImageUtil.drawNumber(g, "" + player.getHealth(), 7, 8, 67, 23, statusImages[1], true);
            ImageUtil.drawNumber(g, "" + player.getMaxHealth(), 7, 8, 67, 14, statusImages[1], true);
            int rageW = ImageUtil.imageWidth(statusImages[5]);
            step = 3;
            ImageUtil.drawRegionFlip(g, 0, 5, player.getMana() * rageW / player.getMaxMana(), 5, 149, 6, 0,
                    statusImages[5]);
            ImageUtil.drawNumber(g, "" + player.getMana(), 7, 8, 172, 23, statusImages[1], true);
            ImageUtil.drawNumber(g, "" + player.getMaxMana(), 7, 8, 172, 14, statusImages[1], true);
            g.setClip(0, 0, screenW, screenH);
            g.setFont(fnt);
            g.setColor(16711680);
            ImageUtil.drawNumber(g, "" + (player.level + 1), 7, 8, 120, 5, statusImages[1], true);
            g.setClip(0, 0, screenW, screenH);
            g.drawImage(statusImages[10], screenW >> 1, screenH - ImageUtil.imageHeight(statusImages[10]), 17);
            step = 1;
            int expW = ImageUtil.imageWidth(statusImages[9]);
            // The experience bar fills in proportion to experience over experienceThreshold.
            ImageUtil.drawRegionFlip(g, 0, 0, player.experience * expW / player.experienceThreshold, 4, 51, 313, 0, statusImages[9]);
            int enemyBarW = ImageUtil.imageWidth(statusImages[5]);
            step = 2;
            for (int i = 0; i < monsterArr.length; i++) {
                if (monsterArr[i].isActive()) {
                    // The last enemy flagged justHit becomes the target. The flag is cleared so a
                    // new hit is needed to change target again.
                    if (monsterArr[i].justHit) {
                        monsterTarget = i;
                        monsterArr[i].justHit = false;
                    }
                    if (monsterTarget != -1 && monsterArr[monsterTarget].getMaxHealth() != 0) {
                        // Enemy kind is 1-based; the portrait and name tables are 0-based.
                        int type = monsterArr[monsterTarget].kind - 1;
                        g.setClip(0, 0, screenW, screenH);
                        g.drawImage(headImages[type], 195, 264, 20);
                        g.setColor(16777215);
                        g.setFont(fnt);
                        // nameRects rows are {x, y, w, h} in nameImage, indexed by enemy type minus
                        // 1.
                        ImageUtil.drawRegionFlip(g, nameRects[type][0], nameRects[type][1], nameRects[type][2],
                                nameRects[type][3], 144, 296, 0, nameImage);
                        g.setClip(0, 0, screenW, screenH);
                        if (targetBarTimer > 0) {
                            g.drawImage(statusImages[13], 146, 264, 20);
                            Enemy target = monsterArr[monsterTarget];
                            ImageUtil.drawRegionFlip(g, 0, 0, target.getHealth() * enemyBarW / target.getMaxHealth(), 5,
                                    147 + (enemyBarW - target.getHealth() * enemyBarW / target.getMaxHealth()), 265, 1,
                                    statusImages[5]);
                            targetBarTimer--;
                        }
                    }
                }
            }
            g.setClip(0, 0, screenW, screenH);
            statusImages[5].getWidth();
            // The combo counter shows only from 2 hits. Its digits are right-aligned so more
            // digits grow leftwards.
            if (player.comboCount > 1) {
                int digitW = statusImages[2].getWidth() / 10;
                int digitH = statusImages[2].getHeight();
                String comboText = "" + player.comboCount;
                ImageUtil.drawNumber(g, comboText, digitW, digitH,
                        220 - statusImages[3].getWidth() - comboText.length() * digitW + 15,
                        80 - statusImages[2].getHeight() - 2 + 10 + 4, statusImages[2], false);
                g.setClip(0, 0, screenW, screenH);
                g.drawImage(statusImages[3], 235, 80 - statusImages[3].getHeight() + 10, 24);
                if (buildCount != player.comboCount) {
                    g.setClip(0, 0, screenW, screenH);
                    if (flashPhase == 0) {
                        g.drawImage(statusImages[8], 235, 80 - statusImages[8].getHeight() + 10, 24);
                        flashPhase++;
                    } else if (flashPhase == 1) {
                        flashPhase = 0;
                        ImageUtil.drawNumber(g, comboText, digitW, digitH,
                                220 - statusImages[3].getWidth() - comboText.length() * digitW + 15,
                                80 - statusImages[2].getHeight() - 2 + 10 + 4, statusImages[7], false);
                    }
                }
                buildCount = player.comboCount;
            }
        } catch (Exception e) {
            System.out.println("starerror =" + e + "debug=" + step);
        }
    }

    /**
     * Writes one depth-sort entry: pool index, type code and depth key.
     */
    private static void setSortEntry(int pos, int id, int type, int key) {
        sortIds[pos] = id;
        sortIndex[pos] = type;
        sortKey[pos] = key;
    }

    /**
     * Draws every live sprite in depth order. Each pool adds entries with a type code, the arrays
     * are bubble-sorted by posY so lower sprites are drawn later, and each entry is dispatched
     * back to its pool. The pools are indexed by group, so group has to hold the sprite's slot.
     */
    private void paintSprites(Graphics g) {
        drawCount = 0;
        setSortEntry(0, player.group, 0, player.posY);
        drawCount++;
        for (int i = 0; i < monsterArr.length; i++) {
            if (monsterArr[i].isActive()) {
                setSortEntry(drawCount, monsterArr[i].group, 1, monsterArr[i].posY);
                drawCount++;
            }
        }
        for (int i = 0; i < missileArr.length; i++) {
            if (missileArr[i].isActive()) {
                setSortEntry(drawCount, missileArr[i].group, 2, missileArr[i].posY);
                drawCount++;
            }
        }
        for (int i = 0; i < pickupArr.length; i++) {
            if (pickupArr[i].isActive()) {
                setSortEntry(drawCount, pickupArr[i].group, 4, pickupArr[i].posY);
                drawCount++;
            }
        }
        for (int i = 0; i < npcArr.length; i++) {
            if (npcArr[i].isActive()) {
                setSortEntry(drawCount, npcArr[i].group, 7, npcArr[i].posY);
                drawCount++;
            }
        }
        for (int i = 0; i < buildArr.length; i++) {
            if (buildArr[i].isActive()) {
                setSortEntry(drawCount, buildArr[i].group, 6, buildArr[i].posY);
                drawCount++;
            }
        }
        for (int i = 0; i < popupArr.length; i++) {
            if (popupArr[i].isActive()) {
                setSortEntry(drawCount, popupArr[i].group, 8, popupArr[i].posY);
                drawCount++;
            }
        }
        drawEnd = drawCount;
        // bubble sort by depth so nearer sprites are drawn last
        while (--drawCount != 0) {
            for (int i = 0; i < drawCount; i++) {
                if (sortKey[i] >= sortKey[i + 1]) {
                    int type = sortIndex[i];
                    sortIndex[i] = sortIndex[i + 1];
                    sortIndex[i + 1] = type;
                    int id = sortIds[i];
                    sortIds[i] = sortIds[i + 1];
                    sortIds[i + 1] = id;
                    int key = sortKey[i];
                    sortKey[i] = sortKey[i + 1];
                    sortKey[i + 1] = key;
                }
            }
        }
        try {
            for (int i = 0; i < drawEnd; i++) {
                switch (sortIndex[i]) {
                    case 0:
                        player.render(g);
                        break;
                    case 1:
                        monsterArr[sortIds[i]].render(g);
                        break;
                    case 2:
                        missileArr[sortIds[i]].paint(g);
                        break;
                    case 4:
                        pickupArr[sortIds[i]].paint(g);
                        break;
                    case 6:
                        buildArr[sortIds[i]].paint(g);
                        break;
                    case 7:
                        npcArr[sortIds[i]].render(g);
                        break;
                    case 8:
                        popupArr[sortIds[i]].paint(g);
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scrolls the credits up 4 px a frame. Name entry opens once the full text height has scrolled
     * and at least 10 s have passed since the credits began.
     */
    private void updateCredits() {
        credY2 -= credSpd;
        if (credStart - credY2 >= credH && System.currentTimeMillis() - lastTime > 10000L) {
            enterState(8);
            dialogLines = null;
            System.gc();
        }
    }

    /**
     * Draws the victory title and the story lines, clipped between y 30 and 10 px above the
     * bottom; each line sits two font heights below the last.
     */
    private void paintCredits(Graphics g) {
        try {
            Font fontLocal = fnt;
            g.setClip(0, 0, screenW, screenH);
            g.drawImage(gameMenuImages[5], screenW >> 1, screenH >> 1, 3);
            g.setFont(fontLocal);
            g.setColor(16777215);
            g.drawString("\u6e38\u620f\u80dc\u5229", screenW >> 1, 5, 17);
            g.setClip(0, 30, screenW, screenH - 40);
            g.setColor(16777215);
            for (int i = 0; i < dialogLines.length; i++) {
                g.drawString(dialogLines[i], 10, credY2 + i * (fontLocal.getHeight() << 1), 20);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The run ends only once the player is inactive and lives has gone below zero.
     */
    private static void checkGameOver() {
        if (!player.isActive() && lives < 0) {
            enterState(4);
        }
    }

    /**
     * Slides the game-over panels 8 px per frame until 170, which takes 22 frames, then returns to
     * the main menu with lives reset to 3.
     */
    private void updateGameOver() {
        slideTo += 8;
        if (slideTo >= 170) {
            slideTo = 170;
        }
        if (slideTo == 170) {
            changeState(3);
            setMenuState(0);
            lives = 3;
            System.gc();
            slideTo = 0;
        }
    }

    /**
     * Shrinks the iris radius 2 px per frame from 120 to 70, 25 frames. The square moves 2 px down
     * and right each time so the hole stays centred; at the minimum radius idleCount starts
     * counting.
     */
    private void updateIris() {
        int prevRadius = waveH;
        waveH -= 2;
        if (waveH <= 70) {
            waveH = 70;
        }
        if (prevRadius > waveH) {
            waveLeft += 2;
            waveTop += 2;
        }
        if (prevRadius < waveH) {
            waveLeft -= 2;
            waveTop -= 2;
        }
        if (waveH == 70) {
            idleCount++;
            return;
        }
        idleCount = 0;
    }

    /**
     * Fire either completes the page being typed or, once it is complete, moves on. After the last
     * line of a segment it loads the next segment, or closes the dialog and returns to play when
     * no segment is left. Input is ignored while canBossTalk and canTalk are both false.
     */
    private static void updateDialog() {
        if (isPressed(16)) {
            int step = 0;
            try {
                if (!canBossTalk && !canTalk) {
                    return;
                }
                // A finished page advances only while pages remain; with 5 lines at 2 per page, 5
                // / 2 = 2, so pages 0 to 2 are reachable.
                if (dialogDone) {
                    if (lineCnt != -1 && pageIndex < lineCnt / linesPerPage) {
                        pageIndex++;
                        dialogDone = false;
                    }
                    // On the last line the next segment loads with its portrait prefix stripped;
                    // with no segment left, both talk flags close and play resumes.
                    if (lineIndex == lineCnt - 1) {
                        if (!dialogRest.equals("")) {
                            dialogText = nextDialogSegment();
                            for (int i = 0; i < bagHeadImages.length + 1; i++) {
                                if (Integer.parseInt(dialogText.substring(0, 2)) == i) {
                                    headIndex = i;
                                    dialogText = dialogText.substring(2);
                                    break;
                                }
                            }
                        } else {
                            dialogText = null;
                            canBossTalk = false;
                            canTalk = false;
                            Enemy.talkPending = false;
                            enterState(0);
                        }
                        step = 3;
                        resetDialog();
                    }
                    return;
                }
                // Fire during typing jumps to the last line of the page and shows it in full, so
                // the next draw marks the page done.
                if (lineCnt <= linesPerPage * (pageIndex + 1)) {
                    lineIndex = lineCnt - 1;
                } else {
                    lineIndex = (pageIndex + 1) * linesPerPage - 1;
                }
                step = 1;
                charCount = dialogBuf[lineIndex].length();
            } catch (Exception e) {
                System.out.println("dialog  error = " + e + step);
            }
        }
    }

    /**
     * Draws the in-game menu: five button frames 29 px apart, each labelled with one fifth of the
     * label strip, the cursor row taken from the highlighted images.
     */
    private void paintGameMenu(Graphics g) {
        int labelX = screenW - gameMenuImages[0].getWidth() >> 1;
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(gameMenuImages[5], screenW >> 1, screenH >> 1, 3);
        g.drawImage(gameMenuImages[2], screenW >> 1, screenH >> 1, 3);
        for (int i = 0; i < 5; i++) {
            ImageUtil.drawRegionFlip(g, 0, 0, gameMenuImages[4].getWidth(), gameMenuImages[4].getHeight(), 54,
                    90 + i * 29, 0, gameMenuImages[4]);
        }
        for (int i = 0; i < 5; i++) {
            if (menuCursor == i) {
                ImageUtil.drawRegionFlip(g, 0, 0, gameMenuImages[3].getWidth(), gameMenuImages[3].getHeight(), 54,
                        90 + i * 29, 0, gameMenuImages[3]);
                ImageUtil.drawRegionFlip(g, 0, i * gameMenuImages[1].getHeight() / 5, gameMenuImages[1].getWidth(),
                        gameMenuImages[1].getHeight() / 5, labelX, 92 + i * 29, 0, gameMenuImages[1]);
            } else {
                ImageUtil.drawRegionFlip(g, 0, i * gameMenuImages[0].getHeight() / 5, gameMenuImages[0].getWidth(),
                        gameMenuImages[0].getHeight() / 5, labelX, 92 + i * 29, 0, gameMenuImages[0]);
            }
        }
    }

    /**
     * Draws the character page: stat numbers, vertical health and rage bars and the chosen role's
     * portrait. step tracks progress for the error message.
     */
    private void paintRoleStatus(Graphics g) {
        int step = 0;
        try {
            g.drawImage(gameMenuImages[5], screenW >> 1, screenH >> 1, 3);
            g.setClip(0, 0, screenW, screenH);
            step = 1;
            g.drawImage(roleImages[8], screenW >> 1, screenH >> 1, 3);
            ImageUtil.drawNumber(g, "" + player.getHealth(), 6, 8, 51, 162, roleImages[10], true);
            ImageUtil.drawNumber(g, "" + player.getMana(), 6, 8, 191, 162, roleImages[9], true);
            g.setClip(0, 0, screenW, screenH);
            g.setColor(16777215);
            ImageUtil.drawNumber(g, "" + player.getHealth(), 6, 8, 97, 188, roleImages[11], true);
            ImageUtil.drawNumber(g, "" + player.getMaxHealth(), 6, 8, 120, 188, roleImages[11], true);
            ImageUtil.drawNumber(g, "" + player.getMana(), 6, 8, 97, 203, roleImages[11], true);
            ImageUtil.drawNumber(g, "" + player.getMaxMana(), 6, 8, 120, 203, roleImages[11], true);
            ImageUtil.drawNumber(g, "" + player.getMaxAttack(), 6, 8, 97, 217, roleImages[11], true);
            step = 2;
            ImageUtil.drawNumber(g, "" + player.getAttack(), 6, 8, 117, 217, roleImages[11], true);
            ImageUtil.drawNumber(g, "" + player.experience, 6, 8, 161, 198, roleImages[11], true);
            ImageUtil.drawNumber(g, "" + player.experienceThreshold, 6, 8, 184, 198, roleImages[11], true);
            ImageUtil.drawNumber(g, "" + player.getDefense(), 6, 8, 161, 220, roleImages[11], true);
            ImageUtil.drawNumber(g, "" + player.getMaxDefense(), 6, 8, 187, 220, roleImages[11], true);
            int halfW = roleImages[7].getWidth() / 2;
            int barH = roleImages[7].getHeight();
            // Vertical bars fill from the bottom. Height 60 at 100 of 400 health draws the bottom
            // 15 px, placed 45 px below the bar top at y 82.
            ImageUtil.drawRegionFlip(g, 0, barH - player.getHealth() * barH / player.getMaxHealth(), halfW,
                    player.getHealth() * barH / player.getMaxHealth(), 42,
                    82 + (barH - player.getHealth() * barH / player.getMaxHealth()), 0, roleImages[7]);
            step = 3;
            int halfW2 = roleImages[7].getWidth() / 2;
            int barH2 = roleImages[7].getHeight();
            ImageUtil.drawRegionFlip(g, 16, barH2 - player.getMana() * barH2 / player.getMaxMana(), halfW2,
                    player.getMana() * barH2 / player.getMaxMana(), 182,
                    82 + (barH2 - player.getMana() * barH2 / player.getMaxMana()), 0, roleImages[7]);
            g.setClip(0, 0, screenW, screenH);
            g.drawImage(roleImages[roleCursor], 84, 102, 20);
        } catch (Exception e) {
            System.out.println("role menu error = " + e + ",bug = " + step);
        }
    }

    /**
     * Up and down move through help pages, stopping at the first and last; the right soft key
     * returns to the menu list.
     */
    private void updateHelpScroll() {
        if (isPressed(1)) {
            helpIdx = helpIdx != 0 ? helpIdx - 1 : 0;
            return;
        }
        if (isPressed(2)) {
            helpIdx = helpIdx != helpPageCount - 1 ? helpIdx + 1 : helpPageCount - 1;
            return;
        }
        if (isPressed(8192)) {
            enterSubMenu(0);
        }
    }

    private void paintKeyHelp(Graphics g) {
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(gameMenuImages[5], screenW >> 1, screenH >> 1, 3);
        g.setFont(fnt);
        g.setColor(13943916);
        g.drawString("\u6309\u952e\u8bf4\u660e", screenW >> 1, 10, 17);
        for (int i = 0; i < helpRowCount; i++) {
            if (i + helpIdx * helpRowCount <= helpLines.length - 1) {
                g.drawString(helpLines[i + helpIdx * helpRowCount], 19, 32 + i * 22, 20);
            }
        }
        g.drawString("\u5173\u95ed", screenW - 25, screenH - 7, 40);
    }

    /**
     * Left lowers the volume by 20 and stops the music at 0; right starts track 0 when coming from
     * 0 and raises it in steps of 20 up to 120.
     */
    private void updateVolume() {
        if (isPressed(4)) {
            if (volume > 0) {
                volume -= 20;
            }
            if (volume <= 0) {
                SoundManager.stop(0, true);
            }
            SoundManager.setVolume(volume);
            return;
        }
        if (isPressed(8)) {
            if (volume == 0) {
                SoundManager.play(0);
            }
            if (volume < 120) {
                volume += 20;
            }
            SoundManager.setVolume(volume);
            return;
        }
        if (isPressed(8192)) {
            enterSubMenu(0);
        }
    }

    /**
     * Draws the volume page. Each pass draws a wider region of the level strip, so the last,
     * widest pass sets what is seen: (w / 6 + 1) * volume / 20 px; at volume 60 that is three
     * steps.
     */
    private static void paintVolume(Graphics g) {
        g.setClip(0, 0, screenW, screenH);
        g.drawImage(mainImages[18], screenW >> 1, screenH >> 1, 3);
        g.drawImage(gameMenuImages[5], screenW >> 1, screenH >> 1, 3);
        g.drawImage(otherImages[4], 27, 57, 20);
        g.setFont(fnt);
        String onOff = "\u5f00";
        if (volume <= 0) {
            onOff = "\u5173";
        }
        g.setColor(3947580);
        g.drawString("\u97f3\u4e50\uff1a" + onOff, screenW >> 1, 200, 17);
        g.setColor(0);
        g.drawImage(mainImages[10], screenW >> 1, 149, 17);
        for (int i = 0; i <= volume / 20; i++) {
            ImageUtil.drawRegionFlip(g, 0, 0, (mainImages[11].getWidth() / 6 + 1) * i, mainImages[11].getHeight(), 58,
                    149, 0, mainImages[11]);
        }
    }

    /**
     * Called when the canvas is hidden. Unless already paused, it stops every playing track, marks
     * a game in scene 0 as scene 5, saves the state and switches to the pause screen.
     */
    protected final void hideNotify() {
        if (state != 6) {
            for (int i = 0; i < SoundManager.playing.length; i++) {
                if (SoundManager.playing[i]) {
                    SoundManager.stop(i, false);
                }
            }
            if (state == 4 && scene == 0) {
                enterState(5);
            }
            pausedState = state;
            changeState(6);
        }
        System.out.println("<hideNotify>");
    }

    protected final void showNotify() {}

    /**
     * True once for each press of the given bit: the match clears lastKey, so later checks in the
     * same frame see nothing.
     */
    public static boolean isPressed(int key) {
        if (lastKey == key) {
            lastKey = 0;
            return true;
        }
        return false;
    }

    /**
     * True while the key is held, without consuming it; movement uses this for continuous input.
     */
    public static boolean isHeld(int key) {
        if ((heldKeys & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True if an unconsumed press is pending, of any key; it does not clear it.
     */
    public static boolean anyKeyPressed() {
        if (lastKey != 0) {
            return true;
        }
        return false;
    }

    public static boolean noKeyDown() {
        if (heldKeys == 0) {
            return true;
        }
        return false;
    }

    /**
     * Gives the raw code to the overlay first, then records the mapped bit as the last press and
     * as held. Errors are logged and the key is dropped.
     */
    protected final void keyPressed(int keyCode) {
        try {
            inputObj.onKeyPressed(keyCode);
            int bit;
            lastKey = bit = mapKey(keyCode);
            pressedKeys |= bit;
            heldKeys |= bit;
        } catch (Exception e) {
            System.out.println("ex  = " + e);
        }
    }

    /**
     * Release also clears lastKey, so a press released before the game thread reads it is not seen
     * by isPressed.
     */
    protected final void keyReleased(int keyCode) {
        try {
            int bit = mapKey(keyCode);
            heldKeys &= ~bit;
            lastKey = 0;
            pressFlag = false;
        } catch (Exception e) {
            return;
        }
    }

    // maps a key code to the internal key bit
    private int mapKey(int keyCode) {
        // Codes 48 to 57 are the MIDP digit keys KEY_NUM0 to KEY_NUM9, and 42 and 35 are KEY_STAR
        // and KEY_POUND. -6 maps to 4096 and -7 to 8192, the confirm and back bits the menus read.
        if (keyCode == 53) {
            return 16;
        }
        if (keyCode == 48) {
            return 32;
        }
        if (keyCode == -6) {
            return 4096;
        }
        if (keyCode == -7) {
            return 8192;
        }
        if (keyCode == 50) {
            return 1;
        }
        if (keyCode == 56) {
            return 2;
        }
        if (keyCode == 52) {
            return 4;
        }
        if (keyCode == 54) {
            return 8;
        }
        if (keyCode == 49) {
            return 64;
        }
        if (keyCode == 51) {
            return 128;
        }
        if (keyCode == 55) {
            return 256;
        }
        if (keyCode == 57) {
            return 512;
        }
        if (keyCode == 42) {
            return 1024;
        }
        if (keyCode == 35) {
            return 2048;
        }
        // Any other key falls back to its game action: UP, LEFT, RIGHT, DOWN and FIRE become the
        // same bits as 2, 4, 6, 8 and 5. Unmapped keys give 0, which no check matches.
        switch (getGameAction(keyCode)) {
            case 1:
                return 1;
            case 2:
                return 4;
            case 5:
                return 8;
            case 6:
                return 2;
            case 8:
                return 16;
            default:
                return 0;
        }
    }

    /**
     * Advances the non-input logic of the current top-level state. It animates the intro, the menu
     * slide-in and the clouds, runs gameplay, and drives the loading bar until the loaded screen
     * can start.
     */
    private void updateLogic() {
        switch (state) {
            case 0:
                SplashScreen.update();
                return;
            case 1:
                return;
            case 2:
                phaseCnt++;
                if (phaseCnt >= bobTable.length) {
                    phaseCnt = 0;
                }
                return;
            case 3:
                switch (subState) {
                    case 0:
                        // Page 0 drops the title first; the six strips only start moving once the
                        // title has reached the top.
                        titleY += 40;
                        if (titleY >= 0) {
                            titleY = 0;
                            bounce += 2;
                            if (bounce > 25) {
                                bounce = 10;
                            }
                            for (int i = 0; i < 6; i++) {
                                if (i % 2 == 0) {
                                    menuOffsetsCur[i] += bounce;
                                    if (menuOffsetsCur[i] >= 85) {
                                        menuOffsetsCur[i] = 85;
                                        menuDone = true;
                                    }
                                } else {
                                    menuOffsetsCur[i] -= bounce;
                                    if (menuOffsetsCur[i] <= 85) {
                                        menuOffsetsCur[i] = 85;
                                        menuDone = true;
                                    }
                                }
                            }
                        }
                        wrapClouds();
                        return;
                    case 1:
                    case 2:
                    case 6:
                        return;
                    case 3:
                    case 4:
                    case 5:
                        wrapClouds();
                        return;
                    case 7:
                        titleY += 40;
                        if (titleY >= 0) {
                            titleY = 0;
                            bounce += 2;
                            if (bounce > 25) {
                                bounce = 10;
                            }
                            // Page 7 animates only the first four strips, one per start-menu
                            // entry.
                            for (int i = 0; i < 4; i++) {
                                if (i % 2 == 0) {
                                    menuOffsetsCur[i] += bounce;
                                    if (menuOffsetsCur[i] >= 85) {
                                        menuOffsetsCur[i] = 85;
                                        menuDone = true;
                                    }
                                } else {
                                    menuOffsetsCur[i] -= bounce;
                                    if (menuOffsetsCur[i] <= 85) {
                                        menuOffsetsCur[i] = 85;
                                        menuDone = true;
                                    }
                                }
                            }
                        }
                        wrapClouds();
                        return;
                    case 8:
                    case 9:
                    case 12:
                        wrapClouds();
                        return;
                    default:
                        return;
                }
            case 4:
                updateGame();
                return;
            case 5:
            case 6:
                return;
            case 7:
                if (menuPhase == 1) {
                    try {
                        System.gc();
                        // While the loader runs, the bar grows by a fixed step; after it finishes,
                        // the step grows by 2 each frame so the bar speeds up.
                        loadPct += loadStep;
                        if (!LoaderThread.loading) {
                            loadStep += 2;
                        }
                        // If the bar reaches 200 while still loading, it is pulled back by one
                        // step; with step 10 it swings between 190 and 200 until loading ends.
                        if (loadPct >= 200) {
                            loadPct = 200;
                            if (!LoaderThread.loading) {
                                // The full bar is painted and held for half a second before the
                                // new screen is set up.
                                repaint();
                                serviceRepaints();
                                try {
                                    Thread.sleep(500L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                try {
                                    initScene(LoaderThread.targetState);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Every loaded screen other than the main menu fades in from
                                // black.
                                if (LoaderThread.targetState != 3) {
                                    fadeIn = true;
                                    alpha = 255;
                                }
                                resetDialog();
                                dialogText = null;
                                loadPct = 0;
                                loadStep = 10;
                            } else {
                                loadPct -= loadStep;
                            }
                        }
                        System.gc();
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 8:
                return;
            default:
                break;
        }
    }

    /**
     * Paints the current top-level screen. Every frame it then draws the overlay input layer and,
     * while fadeIn is set, a full-screen black layer whose alpha falls 25 per frame.
     */
    protected final void paint(Graphics g) {
        switch (state) {
            case 0:
                SplashScreen.paint(g);
                break;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                g.drawImage(otherImages[0], 56, 95, 20);
                ImageUtil.drawRegionFlip(g, 0, 0, otherImages[0].getWidth(), otherImages[0].getHeight(), 121, 95, 1,
                        otherImages[0]);
                g.setClip(0, 0, screenW, screenH);
                g.drawImage(otherImages[1], 70, 116, 20);
                g.setClip(0, 0, screenW, screenH);
                ImageUtil.drawRegionFlip(g, buttonRects[2][0], buttonRects[2][1], buttonRects[2][2],
                        otherImages[2].getHeight(), 74, 190, 0, otherImages[2]);
                ImageUtil.drawRegionFlip(g, buttonRects[3][0], buttonRects[3][1], buttonRects[3][2],
                        otherImages[2].getHeight(), 156, 190, 0, otherImages[2]);
                g.setClip(0, 0, screenW, screenH);
                if (startCursor == 0) {
                    g.drawImage(otherImages[3], 58, 188, 20);
                    ImageUtil.drawRegionFlip(g, buttonRects[0][0], buttonRects[0][1], buttonRects[0][2],
                            otherImages[2].getHeight(), 74, 190, 0, otherImages[2]);
                    break;
                }
                g.drawImage(otherImages[3], 134, 188, 20);
                ImageUtil.drawRegionFlip(g, buttonRects[1][0], buttonRects[1][1], buttonRects[1][2],
                        otherImages[2].getHeight(), 156, 190, 0, otherImages[2]);
                break;
            case 2:
                g.drawImage(introImages[0], screenW >> 1, screenH >> 1, 3);
                g.drawImage(introImages[2], screenW >> 1, (screenH >> 1) + 10, 3);
                if (blink(3)) {
                    g.drawImage(introImages[1], screenW >> 1, screenH - 30, 17);
                }
                blinkCounter++;
                break;
            case 3:
                switch (subState) {
                    case 0:
                        g.setColor(0);
                        g.fillRect(0, 0, screenW, screenH);
                        g.drawImage(mainImages[17], 0, 229, 20);
                        for (int i = 0; i < cloudPos.length; i++) {
                            cloudPos[i][1] += cloudPos[i][2];
                            g.drawImage(mainImages[14], cloudPos[i][0], cloudPos[i][1], 20);
                        }
                        g.drawImage(mainImages[16], (screenW - mainImages[16].getWidth()) / 2, titleY, 20);
                        if (menuDone) {
                            g.drawImage(mainImages[15], 40, 25, 20);
                            // Arrows are drawn round the cursor row once the slide is done; rows
                            // are 35 px apart here, not 50 as on the start submenu.
                            for (int i = 0; i <= 6; i++) {
                                if (menuCursor == i) {
                                    ImageUtil.drawRegionFlip(g, 0, 0, mainImages[0].getWidth(),
                                            mainImages[0].getHeight(), 64 + cloudX[cloudPat[cloudIdxB]], 53 + i * 35, 0,
                                            mainImages[0]);
                                    ImageUtil.drawRegionFlip(g, 0, 0, mainImages[0].getWidth(),
                                            mainImages[0].getHeight(), 159 + cloudDx[cloudPat[cloudIdxB]], 53 + i * 35,
                                            1, mainImages[0]);
                                }
                            }
                        }
                        cloudIdxB++;
                        if (cloudIdxB > cloudPat.length - 1) {
                            cloudIdxB = 0;
                        }
                        // Each of the six labels is one sixth of its strip image, the cursor row
                        // from the highlighted strip, at its own slide-in offset.
                        for (int i = 0; i < 6; i++) {
                            if (menuCursor == i) {
                                ImageUtil.drawRegionFlip(g, 0, i * mainImages[2].getHeight() / 6,
                                        mainImages[2].getWidth(), mainImages[2].getHeight() / 6, menuOffsetsCur[i],
                                        50 + i * 35, 0, mainImages[2]);
                            } else {
                                ImageUtil.drawRegionFlip(g, 0, i * mainImages[1].getHeight() / 6,
                                        mainImages[1].getWidth(), mainImages[1].getHeight() / 6, menuOffsetsCur[i],
                                        50 + i * 35, 0, mainImages[1]);
                            }
                        }
                        paintSoftKeys(g, 1);
                        break;
                    case 3: {
                        g.setColor(0);
                        g.fillRect(0, 0, screenW, screenH);
                        g.drawImage(mainImages[17], 0, 229, 20);
                        for (int i = 0; i < cloudPos.length; i++) {
                            cloudPos[i][1] += cloudPos[i][2];
                            g.drawImage(mainImages[14], cloudPos[i][0], cloudPos[i][1], 20);
                        }
                        g.drawImage(otherImages[4], screenW >> 1, screenH >> 1, 3);
                        g.setFont(fnt);
                        String onOff = "\u5f00";
                        if (volume <= 0) {
                            onOff = "\u5173";
                        }
                        g.setColor(3947580);
                        g.drawString("\u97f3\u4e50\uff1a" + onOff, screenW >> 1, 200, 17);
                        g.setColor(0);
                        g.drawImage(mainImages[10], screenW >> 1, 149, 17);
                        for (int i = 0; i <= volume / 20; i++) {
                            ImageUtil.drawRegionFlip(g, 0, 0, (mainImages[11].getWidth() / 6 + 1) * i,
                                    mainImages[11].getHeight(), 58, 149, 0, mainImages[11]);
                        }
                        break;
                    }
                    case 4:
                        paintHelp(g);
                        break;
                    case 5:
                        paintAbout(g);
                        break;
                    case 6:
                        paintExitPrompt(g);
                        break;
                    case 7:
                        paintStartMenu(g);
                        break;
                    case 8:
                        paintRanking(g);
                        break;
                    case 9:
                        paintContinue(g);
                        break;
                    case 11:
                        paintRole(g);
                        break;
                    case 12:
                        paintStageSelect(g);
                        break;
                    case 13:
                        paintPortalPrompt(g);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                paintGame(g);
                break;
            case 6:
                g.setClip(0, 0, screenW, screenH);
                g.setColor(0);
                g.fillRect(0, 0, screenW, screenH);
                g.setColor(16777215);
                g.drawString("\u6682\u505c\u4e2d\uff0c\u6309\u4efb\u610f\u952e\u7ee7\u7eed", screenW >> 1,
                        screenH >> 1, 17);
                break;
            case 7:
                paintLoading(g);
                break;
            default:
                break;
        }
        if (++frameCounter > 1000) {
            frameCounter = 0;
        }
        inputObj.paint(g);
        if (fadeIn) {
            int height = screenH;
            // From 255 the alpha steps 230, 205 and on; the eleventh frame takes it below 0,
            // clamps to 0 and ends the fade.
            if ((alpha -= 25) <= 0) {
                fading = false;
                fadeIn = false;
                alpha = 0;
            }
            g.setClip(0, 0, screenW, height);
            g.drawRGB(fadeBuffer(), 0, screenW, 0, 0, screenW, height, true);
        }
        g.setClip(0, 0, screenW, screenH);
        g.setColor(16777215);
    }

    /**
     * Moves the camera for this frame. The scroll range is one segment from pathPoints while
     * enemies or waves remain, or the whole map once clear. The view follows the player by the
     * given speed while moving and by 4 px while standing, and is clamped to the range, to camera
     * y 0 to 40 and to the map.
     */
    private static void updateCamera(int speed) {
        int newCamX = camX;
        int newCamY = camY;
        camDelta = 0;
        if (aliveCount <= 0 && !hasActiveWaves()) {
            camMin = 0;
            camMax = GameMap.getMapWidth();
            showForward = true;
        } else {
            // Picks the segment holding camX. For map 3's bounds {0, 500, 1100}, camX 520 gives
            // 500 to 1100, so camX can go from 500 to 860 on a 240 px screen.
            int[] bounds = pathPoints[gridTable[stage][stageIndex]];
            for (int i = 0; i < bounds.length; i++) {
                if (i + 1 < bounds.length && camX >= bounds[i] && camX < bounds[i + 1]) {
                    camMin = bounds[i];
                    camMax = bounds[i + 1];
                }
            }
            showForward = false;
        }
        // While moving, the camera advances by speed once the player is within half a screen of
        // the edge faced; speed is added unchanged in either direction.
        if (!player.isStopped()) {
            if (player.facing == 0) {
                if (player.posX - camX < screenW >> 1) {
                    camDelta = speed;
                    newCamX += speed;
                }
            } else if (camX + screenW - player.posX < screenW >> 1) {
                camDelta = speed;
                newCamX += speed;
            }
        } else if (player.facingInput == 0) {
            // While standing, the camera scrolls 4 px a frame once the player is within 5/8 of the
            // screen width from the edge faced (150 px at width 240).
            if (player.posX - camX < (screenW >> 3) * 5) {
                camDelta = -4;
                newCamX -= 4;
            }
        } else if (camX + screenW - player.posX < (screenW >> 3) * 5) {
            camDelta = 4;
            newCamX += 4;
        }
        // Segment limits apply first; the map edges and the player checks below may still move the
        // camera further.
        if (newCamX <= camMin) {
            newCamX = camMin;
            camDelta = 0;
        } else if (newCamX >= camMax - screenW) {
            newCamX = camMax - screenW;
            camDelta = 0;
        }
        if (newCamY <= 0) {
            newCamY = 0;
        } else if (newCamY >= 40) {
            newCamY = 40;
        }
        camX = newCamX;
        camY = newCamY;
        if (camX < 0) {
            camX = 0;
            camDelta = 0;
            return;
        }
        if (camX + screenW > GameMap.getMapWidth()) {
            camX = GameMap.getMapWidth() - screenW;
            camDelta = 0;
            return;
        }
        // Keeps the player inside the view, except during the spawn walk-in (walkingIn). There
        // the player may start off-screen and walk in.
        if (camX + screenW < player.posX) {
            if (!player.walkingIn) {
                camX = player.posX - screenW;
                camDelta = 0;
                return;
            }
        } else if (camX > player.posX && !player.walkingIn) {
            camX = player.posX;
            camDelta = 0;
        }
    }

    /**
     * Checks a move of delta from pos against the scroll range; a zero delta always passes.
     */
    public static boolean inCameraBounds(int pos, int delta) {
        if (delta > 0) {
            if (pos + delta > camMax) {
                return false;
            }
        } else if (delta < 0 && pos + delta < camMin) {
            return false;
        }
        return true;
    }

    /**
     * True if pos lies in the ground band, both edges included; the band is read again from
     * GameMap on each call.
     */
    public static boolean inGround(int pos) {
        groundBottom = (groundTop = GameMap.getGroundTop()) + GameMap.getGroundHeight();
        if (pos >= groundTop && pos <= groundBottom) {
            return true;
        }
        return false;
    }

    /**
     * Game loop. Each frame handles input for the current top-level state, advances logic, then
     * repaints and waits for the paint. It sleeps out the rest of an 80 ms frame, or 1 ms if the
     * frame ran long. Exceptions end only the frame, not the loop; when runFlag clears, the
     * application exits.
     */
    public final void run() {
        while (runFlag) {
            try {
                long startTime = System.currentTimeMillis();
                switch (state) {
                    case 0:
                        SplashScreen.handleInput();
                        break;
                    case 1:
                        // Left and right swap between the two sound choices, wrapping.
                        if (isPressed(4)) {
                            startCursor = startCursor != 0 ? startCursor - 1 : 1;
                            break;
                        }
                        if (isPressed(8)) {
                            startCursor = startCursor != 1 ? startCursor + 1 : 0;
                            break;
                        }
                        if (!isPressed(4096) && !isPressed(16)) {
                            break;
                        }
                        switch (startCursor) {
                            // Starting with music plays track 0 at volume 120; without, volume is
                            // 0.
                            case 0:
                                SoundManager.play(0);
                                volume = 120;
                                SoundManager.setVolume(120);
                                changeState(2);
                                break;
                            case 1:
                                SoundManager.setVolume(0);
                                volume = 0;
                                changeState(2);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        // Any key leaves the intro. Every key record is cleared so the same press
                        // does not also act on the main menu.
                        if (anyKeyPressed()) {
                            lastKey = 0;
                            heldKeys = 0;
                            pressedKeys = 0;
                            setMenuState(0);
                            changeState(3);
                        }
                        break;
                    case 3:
                        switch (subState) {
                            case 0:
                                // Input waits for the slide-in. Up and down wrap over the six
                                // entries; confirm opens the start submenu, portal prompt, volume,
                                // help, about or exit page.
                                if (menuDone) {
                                    if (isPressed(1)) {
                                        menuCursor = menuCursor != 0 ? menuCursor - 1 : 5;
                                    } else if (isPressed(2)) {
                                        menuCursor = menuCursor != 5 ? menuCursor + 1 : 0;
                                    } else if (isPressed(4096) || isPressed(16)) {
                                        pressFlag = true;
                                        switch (menuCursor) {
                                            case 0:
                                                setMenuState(7);
                                                break;
                                            case 1:
                                                setMenuState(13);
                                                break;
                                            case 2:
                                                setMenuState(3);
                                                break;
                                            case 3:
                                                setMenuState(4);
                                                break;
                                            case 4:
                                                setMenuState(5);
                                                break;
                                            case 5:
                                                setMenuState(6);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 3:
                                if (isPressed(8192)) {
                                    setMenuState(0);
                                    break;
                                }
                                if (!isPressed(1) && !isPressed(2)) {
                                    if (isPressed(4)) {
                                        if (volume > 0) {
                                            volume -= 20;
                                        }
                                        if (volume <= 0) {
                                            SoundManager.stop(0, true);
                                        }
                                        SoundManager.setVolume(volume);
                                    } else if (isPressed(8)) {
                                        if (volume == 0) {
                                            // The main-menu volume page reloads the sound before
                                            // starting track 0 from silence; the in-game page does
                                            // not.
                                            soundManager.reload();
                                            SoundManager.play(0);
                                        }
                                        if (volume < 120) {
                                            volume += 20;
                                        }
                                        SoundManager.setVolume(volume);
                                    }
                                }
                                break;
                            case 4:
                                if (isPressed(1)) {
                                    helpIdx = helpIdx != 0 ? helpIdx - 1 : 0;
                                    break;
                                }
                                if (isPressed(2)) {
                                    helpIdx = helpIdx != helpPageCount - 1 ? helpIdx + 1 : helpPageCount - 1;
                                    break;
                                }
                                if (isPressed(8192)) {
                                    setMenuState(0);
                                }
                                break;
                            case 5:
                                if (isPressed(8192)) {
                                    setMenuState(0);
                                }
                                break;
                            case 6:
                                // Exit page, first step: confirm shows the channel screen and back
                                // returns to the menu. Second step: confirm opens the portal and
                                // exits, back exits straight away.
                                if (exitPrompt) {
                                    if (!isPressed(4096) && !isPressed(16)) {
                                        if (isPressed(8192)) {
                                            runFlag = false;
                                        }
                                        break;
                                    }
                                    openPortal();
                                    runFlag = false;
                                    break;
                                }
                                if (!isPressed(4096) && !isPressed(16)) {
                                    if (isPressed(8192)) {
                                        setMenuState(0);
                                        exitPrompt = false;
                                    }
                                    break;
                                }
                                exitPrompt = true;
                                break;
                            case 7:
                                // Start submenu: up and down wrap over four entries. New game
                                // resets the run and opens stage select, then come continue,
                                // ranking and back to the main menu.
                                if (menuDone) {
                                    if (isPressed(1)) {
                                        menuSel = menuSel != 0 ? menuSel - 1 : 3;
                                    } else if (isPressed(2)) {
                                        menuSel = menuSel != 3 ? menuSel + 1 : 0;
                                    } else if (!isPressed(4096) && !isPressed(16)) {
                                        if (isPressed(8192)) {
                                            setMenuState(0);
                                        }
                                    } else {
                                        pressFlag = true;
                                        System.out.println("startPoint        " + menuSel);
                                        switch (menuSel) {
                                            case 0:
                                                resetGame();
                                                setMenuState(12);
                                                break;
                                            case 1:
                                                setMenuState(9);
                                                break;
                                            case 2:
                                                setMenuState(8);
                                                break;
                                            case 3:
                                                setMenuState(0);
                                                break;
                                            case 4:
                                                setMenuState(0);
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                                break;
                            case 8:
                                if (isPressed(8192)) {
                                    setMenuState(7);
                                }
                                break;
                            case 9:
                                if (!isPressed(16) && !isPressed(4096)) {
                                    if (isPressed(8192)) {
                                        setMenuState(7);
                                    }
                                    break;
                                }
                                // Continue loads the save; only a successful load starts play,
                                // with lives topped back to 3 if one or fewer were saved.
                                resetSceneFlags();
                                initialized = true;
                                gameOver = false;
                                loadOk = OverlayInput.loadGame();
                                if (loadOk) {
                                    if (lives <= 1) {
                                        lives = 3;
                                    }
                                    enterState(0);
                                    changeState(4);
                                }
                                break;
                            case 11:
                                // Left and right cycle the three roles and rewrap the text through
                                // setMenuState(11), which also returns to its first page.
                                if (isPressed(4)) {
                                    roleCursor = roleCursor != 0 ? roleCursor - 1 : 2;
                                    setMenuState(11);
                                } else if (isPressed(8)) {
                                    roleCursor = roleCursor != 2 ? roleCursor + 1 : 0;
                                    setMenuState(11);
                                }
                                if (isPressed(1)) {
                                    pageCursor = pageCursor != 0 ? pageCursor - 1 : 0;
                                    break;
                                }
                                if (isPressed(2)) {
                                    pageCursor = pageCursor != pageCount - 1 ? pageCursor + 1 : pageCount - 1;
                                    break;
                                }
                                if (!isPressed(4096) && !isPressed(16)) {
                                    break;
                                }
                                setMenuState(12);
                                break;
                            case 12:
                                // Any direction moves the stage cursor between 0 and the highest
                                // stage reached, wrapping at both ends; confirm starts play at
                                // that chapter.
                                if (isPressed(1)) {
                                    selStage = selStage != 0 ? selStage - 1 : stage;
                                    break;
                                }
                                if (isPressed(2)) {
                                    selStage = selStage != stage ? selStage + 1 : 0;
                                    break;
                                }
                                if (isPressed(4)) {
                                    selStage = selStage != 0 ? selStage - 1 : stage;
                                    break;
                                }
                                if (isPressed(8)) {
                                    selStage = selStage != stage ? selStage + 1 : 0;
                                    break;
                                }
                                if (!isPressed(4096) && !isPressed(16)) {
                                    if (isPressed(8192)) {
                                        setMenuState(7);
                                    }
                                    break;
                                }
                                stage = selStage;
                                enterState(0);
                                changeState(4);
                                break;
                            case 13:
                                if (!isPressed(4096) && !isPressed(16)) {
                                    if (isPressed(8192)) {
                                        setMenuState(0);
                                    }
                                    break;
                                }
                                // The portal prompt opens the game channel, stops the sound and
                                // ends the application.
                                openPortal();
                                SoundManager.stop(startCursor, true);
                                runFlag = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 4:
                        updateGameInput();
                        break;
                    case 6:
                        updatePause();
                        break;
                    default:
                        break;
                }
                updateLogic();
                repaint();
                serviceRepaints();
                // Frame time is measured from before input handling, so the sleep brings each full
                // frame to about 80 ms.
                long elapsed = System.currentTimeMillis() - startTime;
                Thread.yield();
                if (elapsed < 80L) {
                    Thread.sleep(80L - elapsed);
                    continue;
                }
                Thread.sleep(1L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        MyMIDlet.instance.exitApp();
    }

    /**
     * Clears the talk, shop and stage-start flags and returns play to scene 0.
     */
    private static void resetSceneFlags() {
        stageBegun = false;
        dialogOpen = false;
        shopOpen = false;
        scene = 0;
    }

    /**
     * Prepares a new run: first-time stats will be reapplied, the stage cursor, map index, lives,
     * talk flag and clear marks reset, and the lightning effect is turned off.
     */
    private static void resetGame() {
        initialized = false;
        selStage = stageIndex = 0;
        lives = 3;
        clearFlag = 0;
        stageCounter = 0;
        fxLayer.active = false;
        for (int i = 0; i < stageCleared.length; i++) {
            stageCleared[i] = 0;
        }
        resetSceneFlags();
    }

    /**
     * Starts a 6-frame vertical shake of the camera, keeping camY to restore.
     */
    public static final void shake(int unusedA, int unusedB) {
        shakeDx = 2;
        shakeCount = 6;
        shakeOn = true;
        shakeSave = camY;
    }

    /**
     * Each frame moves camY 2 px and flips direction, vibrating for 50 ms when enabled. From camY
     * 10 it goes 12, 10, 12, 10, 12, 10, then camY is restored.
     */
    private static void updateShake() {
        if (shakeOn) {
            if (vibrate) {
                Display.getDisplay(MyMIDlet.instance).vibrate(50);
            }
            if (shakeCount > 0) {
                shakeCount--;
                camY += shakeDx;
                shakeDx = -shakeDx;
                return;
            }
            shakeOn = false;
            camY = shakeSave;
        }
    }

    /**
     * Hits every active enemy with a record built from the player's position, facing and attack,
     * marks it struck and stuns it for 4. With kill set, each one's health is set to 0 first.
     */
    static void retargetEnemies(boolean kill) {
        for (int i = 0; i < monsterArr.length; i++) {
            if (monsterArr[i].isActive()) {
                if (kill) {
                    monsterArr[i].setHealth(0);
                }
                int[] target = {player.posX, player.offsetY, player.posY, player.facingInput, player.attack, 1, 0, 0};
                monsterArr[i].setPendingHit(target);
                monsterArr[i].setStruck(true);
                monsterArr[i].stun(4);
            }
        }
    }

    /**
     * True while any wave slot is running; the camera and the exits wait for this to be false.
     */
    private static boolean hasActiveWaves() {
        for (int i = 0; i < waveSlots.length; i++) {
            if (waveSlots[i][0] == 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A sprite with state -1 is free. Returns -1 when the pool is full, and every caller then
     * retries on a later frame.
     */
    static int findFreeSlot(Sprite[] slots) {
        for (int i = 0; i < slots.length; i++) {
            if (slots[i].state == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts enemy record number record into pool slot slot, placed by the record's entry mode
     * (field 1). Mode 0 enters one enemy width left of the view and mode 1 one width right of it.
     * Modes 2 to 4 use the record's x, with mode 2 at y -200 and mode 3 at fixed z 150. With camX
     * 300 and width 40, mode 0 places it at x 260.
     */
    static void spawnEnemy(int slot, int record) {
        int n1 = Enemy.count;
        int spawnX = 0;
        short spawnY = 0;
        short spawnZ = 0;
        int dir = 0;
        switch (Enemy.enemyData[record * n1 + 1]) {
            case 0:
                spawnX = camX - monsterArr[slot].width;
                spawnY = Enemy.enemyData[record * n1 + 5];
                spawnZ = Enemy.enemyData[record * n1 + 6];
                break;
            case 1:
                spawnX = camX + screenW + monsterArr[slot].width;
                spawnY = Enemy.enemyData[record * n1 + 5];
                spawnZ = Enemy.enemyData[record * n1 + 6];
                break;
            case 2:
                dir = 0;
                spawnX = Enemy.enemyData[record * n1 + 4];
                spawnY = -200;
                spawnZ = Enemy.enemyData[record * n1 + 6];
                break;
            case 3:
                Enemy.entryMode = 0;
                spawnX = Enemy.enemyData[record * n1 + 4];
                spawnY = 0;
                spawnZ = 150;
                break;
            case 4:
                spawnX = Enemy.enemyData[record * n1 + 4];
                spawnY = 0;
                spawnZ = Enemy.enemyData[record * n1 + 6];
                break;
            default:
                break;
        }
        // An enemy spawned left of the player faces direction 1 and any other faces 0.
        if (spawnX < player.posX) {
            dir = 1;
        }
        // Field 0 gives the enemy type and fields 7 and 8 two further spawn values; 20 and the
        // position come from above.
        monsterArr[slot].spawn(slot, Enemy.enemyData[record * n1], 20, spawnX, spawnY, spawnZ, dir,
                Enemy.enemyData[record * n1 + 7], Enemy.enemyData[record * n1 + 8]);
        // Counts every enemy created; a record of mode 1 with several enemies counts once per
        // enemy.
        spawnedCount++;
    }

    /**
     * On a chapter's boss map, once no enemy is alive and the elite has been marked, counts 50
     * frames and then ends the chapter. Chapters 0 to 2 walk the player off and, once the exit is
     * reached, start the iris into the next chapter; the last boss map, 15, goes to the credits.
     */
    private static void checkStageClear() {
        int[] bossMaps = {3, 7, 11, 15};
        if (gridTable[stage][stageIndex] == bossMaps[stage] && aliveCount <= 0 && stageCleared[stage] == -1) {
            if (spawnCount >= 50) {
                if (gridTable[stage][stageIndex] != bossMaps[3]) {
                    if (player.offsetY >= 0) {
                        player.walkingOff = true;
                    }
                    if (player.exitReached) {
                        enterState(6);
                    }
                } else {
                    enterState(3);
                }
            }
            // spawnCount keeps climbing after 50; it restarts only on the next map load.
            spawnCount++;
        }
    }

    /**
     * Loads the map already chosen in stageIndex and stage. It resets the iris, exit and talk
     * state, returns play to scene 0, starts the load, and saves the game.
     */
    private void switchScene(int unused) {
        waveH = 120;
        waveLeft = 0;
        waveTop = 40;
        player.exitStep = 0;
        idleCount = 0;
        player.exitReached = false;
        Enemy.eliteKilled = false;
        clearFlag = 0;
        enterState(0);
        changeState(4);
        OverlayInput.saveGame();
    }

    /**
     * Takes one life and starts the lightning effect; once lives is negative, further calls do
     * nothing.
     */
    public static void loseLife() {
        if (lives >= 0) {
            lives--;
            fxLayer.start();
        }
    }

    /**
     * Restores the player at full health with empty rage at the given x and depth, and knocks back
     * every active enemy without killing it.
     */
    public static void relivePlayer(int x, int unused, int depth) {
        player.setHealth(player.getMaxHealth());
        player.setMana(0);
        player.placeAt(0, 0, 20, x, 0, depth, 1);
        retargetEnemies(false);
        System.out.println("relive role,remain life=" + lives);
    }

    /**
     * Each image loader fills only empty slots, so calling it again costs nothing once loaded and
     * reloads only what was released.
     */
    private static void loadOtherImages() {
        for (int i = 0; i < otherImages.length; i++) {
            if (otherImages[i] == null) {
                otherImages[i] = ImageUtil.loadImage("/other/" + i + ".png");
            }
        }
    }

    private static void loadIntroImages() {
        for (int i = 0; i < introImages.length; i++) {
            if (introImages[i] == null) {
                introImages[i] = ImageUtil.loadImage("/intro/" + i + ".png");
            }
        }
    }

    private static void loadButtonImages() {
        for (int i = 0; i < buttonImages.length; i++) {
            if (buttonImages[i] == null) {
                buttonImages[i] = ImageUtil.loadImage("/button/" + i + ".png");
            }
        }
    }

    private static void loadMainMenuImages() {
        for (int i = 0; i < mainImages.length; i++) {
            if (mainImages[i] == null) {
                mainImages[i] = ImageUtil.loadImage("/mainmenu/M" + i + ".png");
            }
        }
    }

    /**
     * Keeps images 0 and 18, which the role, help, volume and loading screens still draw, and
     * drops the rest.
     */
    public static void releaseMainMenuImages() {
        for (int i = 0; i < mainImages.length; i++) {
            if (i != 0 && i != 18) {
                mainImages[i] = null;
            }
        }
    }

    private static void loadLoadImages() {
        for (int i = 0; i < loadImages.length; i++) {
            if (loadImages[i] == null) {
                loadImages[i] = ImageUtil.loadImage("/load/L" + i + ".png");
            }
        }
    }

    /**
     * Loads every image play needs, collecting garbage between groups. If the kill image fails,
     * player.showKill is turned off so the kill banner is never drawn.
     */
    public static void loadGameImages() {
        for (int i = 0; i < statusImages.length; i++) {
            if (statusImages[i] == null) {
                statusImages[i] = ImageUtil.loadImage("/statebar/S" + i + ".png");
            }
        }
        if (forwardImage == null) {
            forwardImage = ImageUtil.loadImage("/forward.png");
        }
        System.gc();
        loadShopImages();
        System.gc();
        loadDialogImages();
        System.gc();
        loadGameMenuImages();
        System.gc();
        loadHeadImages();
        System.gc();
        try {
            killImage = ImageUtil.loadImage("/kill");
        } catch (Exception e) {
            killImage = null;
            player.showKill = false;
            System.out.println("kill error = " + e);
        }
        System.gc();
    }

    private static void loadDialogImages() {
        for (int i = 0; i < dialogImages.length; i++) {
            if (dialogImages[i] == null) {
                dialogImages[i] = ImageUtil.loadImage("/dialog/D" + i + ".png");
            }
        }
    }

    private static void loadShopImages() {
        for (int i = 0; i < shopImages.length; i++) {
            if (shopImages[i] == null) {
                shopImages[i] = ImageUtil.loadImage("/shop/S" + i + ".png");
            }
        }
    }

    private static void loadGameMenuImages() {
        for (int i = 0; i < gameMenuImages.length; i++) {
            if (gameMenuImages[i] == null) {
                gameMenuImages[i] = ImageUtil.loadImage("/gamemenu/G" + i + ".png");
            }
        }
    }

    private static void loadHeadImages() {
        for (int i = 0; i < headImages.length; i++) {
            if (headImages[i] == null) {
                headImages[i] = ImageUtil.loadImage("/head/H" + i + ".png");
            }
        }
        for (int i = 0; i < bagHeadImages.length; i++) {
            if (bagHeadImages[i] == null) {
                bagHeadImages[i] = ImageUtil.loadImage("/head/BagH" + i + ".png");
            }
        }
        if (nameImage == null) {
            nameImage = ImageUtil.loadImage("/name/name.png");
        }
    }

    private static void loadSceneImages() {
        for (int i = 0; i < sceneImages.length; i++) {
            if (sceneImages[i] == null) {
                sceneImages[i] = ImageUtil.loadImage("/scene/S" + i + ".png");
            }
        }
    }

    private static void loadRoleImages() {
        for (int i = 0; i < roleImages.length; i++) {
            if (roleImages[i] == null) {
                roleImages[i] = ImageUtil.loadImage("/role/R" + i + ".png");
            }
        }
    }

    /**
     * Starts a dialog from a multi-segment text. talkIndex is overwritten with dialogId, which
     * enterState(7) passes as 0.
     */
    public static void showDialog(int dialogId, String text) {
        canBossTalk = true;
        canTalk = true;
        talkIndex = dialogId;
        dialogRest = text;
        // Takes the first segment now; updateDialog takes the rest one by one.
        dialogText = nextDialogSegment();
        // each segment starts with a two digit portrait index
        for (int i = 0; i < bagHeadImages.length + 1; i++) {
            // The first two characters must be digits; a value from 0 to the number of portraits
            // is used as headIndex, and any other leaves headIndex unchanged.
            if (Integer.parseInt(dialogText.substring(0, 2)) == i) {
                headIndex = i;
                dialogText = dialogText.substring(2);
                return;
            }
        }
    }

    // takes the next form-feed separated segment off the pending dialog text
    private static String nextDialogSegment() {
        // With no form feed the whole rest is returned and cleared; "01ab\fcd" gives "01ab" and
        // leaves "cd". An empty rest is returned as is.
        for (int i = 0; i < dialogRest.length(); i++) {
            if (dialogRest.charAt(i) == '\f') {
                String segment = dialogRest.substring(0, i);
                dialogRest = dialogRest.substring(i + 1);
                return segment;
            }
            if (i == dialogRest.length() - 1) {
                String segment = dialogRest.substring(0);
                dialogRest = "";
                return segment;
            }
        }
        return dialogRest;
    }

    /**
     * Types the text out one character per frame in pages of pageLines rows. On the first call
     * after a reset it wraps the text into dialogBuf; later calls only advance lineIndex and
     * charCount. It marks dialogDone at the end of each page, and draws the page's finished rows
     * and the partial row, each with a 1 px black shadow.
     */
    private static void drawTypewriterText(Graphics g, String text, int x, int y, int pageLines, int maxWidth,
                                           int lineGap, int unused, int color) {
        linesPerPage = pageLines;
        if (lineCnt == 0) {
            Font font = fnt;
            String rest = text;
            int guess = 1;
            try {
                while (!rest.equals("")) {
                    int cut;
                    // A newline is used as the break only if the text before it fits. A newline at
                    // position 0 is kept as the cut, giving an empty line before it is stripped.
                    if ((cut = rest.indexOf("\n")) > 0 && font.stringWidth(rest.substring(0, cut - 1)) >= maxWidth) {
                        cut = -1;
                    }
                    if (cut == -1) {
                        if (guess > rest.length()) {
                            cut = rest.length();
                        } else {
                            // The search starts from the previous line's length and steps one
                            // character at a time until the prefix fits and one more would not.
                            // From 10 with room for 12 it tries 11, then 12.
                            cut = guess;
                            int step = font.stringWidth(rest.substring(0, cut)) > maxWidth ? -1 : 1;
                            if (cut < rest.length()) {
                                while ((font.stringWidth(rest.substring(0, cut)) > maxWidth
                                        || font.stringWidth(rest.substring(0, cut + 1)) <= maxWidth)
                                        && (cut += step) != rest.length()) {}
                            }
                        }
                    }
                    guess = cut;
                    lineCnt++;
                    dialogBuf[lineCnt - 1] = rest.substring(0, cut);
                    if (cut == rest.length()) {
                        rest = "";
                        continue;
                    }
                    if ((rest = rest.substring(cut)).substring(0, 1).equals("\n")) {
                        rest = rest.substring(1);
                    }
                }
            } catch (Exception e) {
                System.out.println("getSubsection:" + e);
            }
        }
        // At the end of a line the next line starts if it is on the same page, otherwise the page
        // is done; running past the last line pins it fully shown.
        if (charCount >= dialogBuf[lineIndex].length()) {
            if (lineIndex < linesPerPage - 1 + pageIndex * linesPerPage) {
                lineIndex++;
                charCount = 0;
            } else {
                dialogDone = true;
            }
            if (lineIndex >= lineCnt) {
                lineIndex = lineCnt - 1;
                charCount = dialogBuf[lineIndex].length();
                dialogDone = true;
            }
        } else {
            charCount++;
        }
        String shown = dialogBuf[lineIndex].substring(0, charCount);
        // Equal lengths on two frames mean typing has stopped, which moves the loading screen to
        // its progress bar.
        if (lastDialogText.length() == shown.length()) {
            menuPhase = 1;
        }
        int row = lineIndex % linesPerPage;
        for (int i = 0; i < row; i++) {
            g.setColor(0);
            g.drawString(dialogBuf[i + pageIndex * linesPerPage], x - 1, y + i * (fnt.getHeight() + lineGap) - 1, 20);
            g.setColor(16773120);
            g.drawString(dialogBuf[i + pageIndex * linesPerPage], x, y + i * (fnt.getHeight() + lineGap), 20);
        }
        g.setColor(0);
        g.drawString(shown, x - 1, y + row * (fnt.getHeight() + lineGap) - 1, 20);
        g.setColor(16773120);
        g.drawString(shown, x, y + row * (fnt.getHeight() + lineGap), 20);
        lastDialogText = shown;
    }

    /**
     * Splits text into lines no wider than maxWidth using the same search as drawTypewriterText,
     * keeping fitting newlines as breaks. An error is logged and the lines found so far are
     * returned.
     */
    private static String[] wrapText(String text, Font font, int maxWidth) {
        Vector lines = new Vector();
        String rest = text;
        int guess = 1;
        try {
            while (!rest.equals("")) {
                int cut;
                if ((cut = rest.indexOf("\n")) > 0 && font.stringWidth(rest.substring(0, cut - 1)) >= maxWidth) {
                    cut = -1;
                }
                if (cut == -1) {
                    if (guess > rest.length()) {
                        cut = rest.length();
                    } else {
                        cut = guess;
                        int step = font.stringWidth(rest.substring(0, cut)) > maxWidth ? -1 : 1;
                        if (cut < rest.length()) {
                            while ((font.stringWidth(rest.substring(0, cut)) > maxWidth
                                    || font.stringWidth(rest.substring(0, cut + 1)) <= maxWidth)
                                    && (cut += step) != rest.length()) {}
                        }
                    }
                }
                guess = cut;
                lines.addElement(rest.substring(0, cut));
                if (cut == rest.length()) {
                    rest = "";
                    continue;
                }
                // A newline right after a cut is dropped so the next line does not start with it.
                if ((rest = rest.substring(cut)).substring(0, 1).equals("\n")) {
                    rest = rest.substring(1);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Clears every typewriter counter and gives a fresh 20-line buffer, so the next draw wraps its
     * text again.
     */
    private static void resetDialog() {
        linesPerPage = 0;
        pageIndex = 0;
        lineIndex = 0;
        charCount = 0;
        dialogDone = false;
        lineCnt = 0;
        dialogBuf = null;
        dialogBuf = new String[20];
        System.gc();
    }

    /**
     * A full screen of black with the current alpha in the top byte; at alpha 230 each pixel is
     * 0xe6000000. A new array is made on every call.
     */
    private static int[] fadeBuffer() {
        int[] pixels = new int[screenW * screenH];
        for (int i = 0; i < screenW * screenH; i++) {
            pixels[i] = alpha << 24;
        }
        return pixels;
    }

    // opaque black square with a translucent circular hole of the given radius
    private static int[] irisMask(int radius) {
        // The mask is 2r by 2r pixels. Each pixel further than r from the centre is opaque black
        // (alpha 255); inside the circle the alpha is 20. At r 70 that is 140 by 140 pixels,
        // compared against 4900.
        int[] pixels = new int[radius * 4 * radius];
        for (int i = 0; i < radius * 4 * radius; i++) {
            int row = i / (radius * 2);
            int col = i % (radius * 2);
            int distSq;
            if ((distSq = (radius - row) * (radius - row) + (radius - col) * (radius - col)) > radius * radius) {
                pixels[i] = -16777216;
            } else {
                pixels[i] = 335544320;
            }
        }
        return pixels;
    }

    /**
     * Draws a 3-line triangle when blink is on: direction 0 points up, 1 down, 2 left and 3 right.
     * It always uses the fixed colour set here.
     */
    private static void drawArrow(Graphics g, int x, int y, int direction, int unusedColor) {
        g.setClip(0, 0, screenW, screenH);
        g.setColor(13943916);
        if (blink(3)) {
            switch (direction) {
                case 0:
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(x - i, y + i, x + i, y + i);
                    }
                    break;
                case 1:
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(x - i, y - i, x + i, y - i);
                    }
                    break;
                case 2:
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(x + i, y - i, x + i, y + i);
                    }
                    break;
                case 3:
                    for (int i = 0; i < 3; i++) {
                        g.drawLine(x - i, y - i, x - i, y + i);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Asks the platform to open the game channel's address. A missing connection is only logged;
     * the callers then end the game anyway.
     */
    private static void openPortal() {
        try {
            MyMIDlet.instance.platformRequest("http://games.example/go");
        } catch (ConnectionNotFoundException e) {
            System.out.println("\u8bbf\u95ee\u7f51\u7ad9\u51fa\u9519" + e);
        }
    }

    /**
     * Draws the portal prompt: two lines of text over the splash logo, with confirm at bottom left
     * and back at bottom right.
     */
    private void paintPortalPrompt(Graphics g) {
        g.setFont(fnt);
        g.setClip(0, 0, screenW, screenH);
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        g.drawImage(splash.logo, screenW / 2, screenH / 2, 3);
        g.setColor(-1);
        String[] lines = {"\u662f\u5426\u8fdb\u5165\u6e38\u620f\u9891\u9053", "\u5e76\u9000\u51fa\u6e38\u620f\uff1f"};
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], screenW >> 1, 40 + i * 22, 17);
        }
        g.drawString("\u786e\u5b9a", 1, screenH - fnt.getHeight(), 20);
        g.drawString("\u8fd4\u56de", screenW - fnt.stringWidth("\u8fd4\u56de"), screenH - fnt.getHeight(), 20);
    }

    /**
     * Draws the exit page for both steps: a quit question with yes and no, or, once exitPrompt is
     * set, the channel screen with confirm and exit.
     */
    private void paintExitPrompt(Graphics g) {
        g.setFont(fnt);
        g.setClip(0, 0, screenW, screenH);
        g.setColor(0);
        g.fillRect(0, 0, screenW, screenH);
        g.drawImage(splash.logo, screenW / 2, screenH / 2, 3);
        g.setColor(-1);
        if (exitPrompt) {
            String[] lines = {"\u66f4\u591a\u7cbe\u5f69\u6e38\u620f", "\u5c3d\u5728\u6e38\u620f\u9891\u9053",
                    "wap.example"};
            for (int i = 0; i < lines.length; i++) {
                g.drawString(lines[i], screenW >> 1, 40 + i * 22, 17);
            }
            g.drawString("\u786e\u5b9a", 1, screenH - fnt.getHeight(), 20);
            g.drawString("\u9000\u51fa", screenW - fnt.stringWidth("\u9000\u51fa"), screenH - fnt.getHeight(), 20);
            return;
        }
        g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", screenW >> 1, screenH >> 1, 17);
        g.drawString("\u662f", 1, screenH - fnt.getHeight(), 20);
        g.drawString("\u5426", screenW - fnt.stringWidth("\u5426"), screenH - fnt.getHeight(), 20);
    }
}
