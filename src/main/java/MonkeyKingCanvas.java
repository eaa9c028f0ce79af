/*
 * Runs a side-scrolling action game on a 128 by 160 MIDP canvas. A background thread keeps
 * requesting repaints, and paint throttles them to about 30 frames per second and hands each frame
 * to the painter chosen by screenState; those painters both draw and advance the game (player
 * physics, enemy AI, hits, drops, talks and letterbox transitions). Key presses are stored in
 * keyCode and dispatched by screenState to handlers that change playerState, gameState and the
 * other static state the painters read. Screens change through setScreen, usually via the loading
 * screen, which waits and then goes to nextScreen. Roles, maps, talks and images are read from
 * binary resources under /res, and a room needs loadLevel, then loadRole, then loadMap in that
 * order, with timing kept in numbered slots of one shared TaskTimer.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MonkeyKingCanvas extends Canvas implements Runnable {
    /**
     * Font.getFont(0, 1, 8) is the MIDP system face, bold style, small size. Every draw that calls
     * setFont(font) and every layout built on fontHeight assumes this font; drawStageTitle
     * switches to the large size 16 instead.
     */
    public static final Font font = Font.getFont(0, 1, 8);
    public static final int cjkCharWidth = font.stringWidth("\u4e2d");
    public static final int asciiCharWidth = font.stringWidth("e");
    public static final int fontHeight = font.getHeight();
    /**
     * Created once in the constructor and shared by all screens. Slots are addressed by byte id
     * and tested with isRunning: 0 idle pose, 1 the short state 5, 2 to 4 the three combo windows,
     * 5 rush, 6 ground stoneman, 7 tutor master, 8 screen-level waits (logo, credits step, cursor
     * bob, stage title, game over, loading, boss defeat), 9 tutor taunts and the learn-magic
     * banner, 10 tutor step advance, 11 knockback, 13 hp and mana regeneration.
     */
    public static TaskTimer timer = null;

    // Offering attack effect (key 7)
    public static int magicX = 0;
    public static int magicY = 0;
    /**
     * Counts how many times part 20 has finished replaying; paintGame stops the offering effect
     * after the fourth completion, when the count passes 3 and is reset to 0.
     */
    public static int effectFrame = 0;
    public static boolean magicActive = false;

    // Freezing projectile (key 9)
    public static int freezeShotX = 0;
    public static int freezeShotY = 0;
    /**
     * 0 moves the shot right and 1 moves it left, moveSpeed pixels per painted frame.
     */
    public static int freezeShotDir = 0;
    public static boolean freezeShotActive = false;

    public static final int ACTION_JUMP_BASE = 0;
    public static final int ACTION_MOVE_FORWARD = 1;
    public static final int ACTION_MOVE_BACKWARD = 2;
    public static final int ACTION_ATTACK_NORMAL = 3;
    public static final int ACTION_ATTACK_HEAVY = 4;
    public static final int ACTION_ATTACK_SPIN = 5;
    public static final int ACTION_ATTACK_AIR = 6;
    public static final int ACTION_ATTACK_DASH = 7;
    public static final int ACTION_MAGIC_FIRE = 8;
    public static final int ACTION_MAGIC_FREEZE = 9;
    public static final int ACTION_MAGIC_OFFER = 10;
    public static final int ACTION_ITEM_DASH = 11;
    public static final int ACTION_ITEM_SPIN = 12;
    public static final int ACTION_SPECIAL_FLY = 13;
    public static final int ACTION_ITEM_ATTACK = 14;
    public static final int ACTION_ITEM_OFFER = 15;
    public static final int ACTION_ITEM_FREEZE = 16;
    public static final int ACTION_ITEM_FIRE = 17;
    public static final int ACTION_TRANSFORM_NORMAL = 18;
    public static final int ACTION_TRANSFORM_HEAVY = 19;
    public static final int ACTION_TRANSFORM_AIR = 20;
    public static final int ACTION_TRANSFORM_SPIN = 21;
    public static final int ACTION_ATTACK_SLIDE = 22;
    public static final int ACTION_SPECIAL_SLIDE = 23;
    /**
     * State machine value of the player, read every frame by updatePlayer and by the key handlers.
     * Values seen in this class: 0 idle, 1 walking, 2 rushing, 3 crouching, 4 ground stoneman, 5
     * timed idle variant, 6 jumping, 9 landing, 10 starting the air stoneman, 11 stoneman falling,
     * 12 stoneman landing, 13 rush attack, 14 attack combo, 15 fire magic, 19 knocked back, 20
     * dying, 21 falling or respawning, 23 casting the freeze shot.
     */
    public static int playerState = 0;
    /**
     * While true, walking in states 1 and 2 and the jump keys 1, 2 and 3 in handleGameKey do
     * nothing.
     */
    public static boolean noMoveLock = false;

    public static final int STAGE_0 = 0;
    public static final int STAGE_1 = 1;
    public static final int STAGE_2 = 2;
    public static final int STAGE_3 = 3;
    public static final int STAGE_5 = 5;
    public static final int STAGE_6 = 6;
    public static final int STAGE_9 = 9;
    public static final int STAGE_4 = 4;
    public static final int STAGE_10 = 10;
    public static final int STAGE_11 = 11;
    public static final int STAGE_12 = 12;
    public static final int STAGE_13 = 13;
    public static final int STAGE_14 = 14;
    public static final int STAGE_15 = 15;
    public static final int STAGE_16 = 16;
    public static final int STAGE_17 = 17;
    public static final int STAGE_18 = 18;
    public static final int STAGE_19 = 19;
    public static final int STAGE_20 = 20;
    public static final int STAGE_21 = 21;
    public static final int STAGE_23 = 23;

    // Upward distance already travelled by the dying player
    public static int deathOffset = 0;
    /**
     * Pixels per frame for the freeze shot, for the training guide's walk and for the growth of
     * deathOffset during the death rise.
     */
    public static int moveSpeed = 4;
    /**
     * Direction of the current jump, stored by beginAction and read by jump: 1 left, 2 follow the
     * held arrow through drift, 3 right.
     */
    public static int moveMode = 2;
    /**
     * Horizontal pixels per frame during a sideways jump: 4 when the jump starts from a rush in
     * the same direction, otherwise 3.
     */
    public static int moveAmount = 3;
    /**
     * Set every frame by updatePlayer from player.action: 1 while the shown part can hurt, 0
     * otherwise. checkEnemyHits, checkBossHits and paintMaster test melee hits only when it is 1.
     */
    public static int attackMode = 0;
    /**
     * Damage and score for each landed hit. updatePlayer rewrites them for the attack parts, but
     * the offering magic in checkEnemyHits sets attackPower to 1, and that value stays until an
     * attack part assigns a new one.
     */
    public static int attackPower = 10;
    public static int attackScore = 10;
    public static final int RIGHT = 0;
    public static final int LEFT = 1;
    public static TileMap mapData;
    public static final int TILE_SIZE = 16;
    /**
     * Magic learnt so far. learnMagic sets them, resetProgress clears them, handleGameKey checks
     * them before keys 0, 7 and 9 cast, and checkDoors keeps area 1 doors shut until the matching
     * flag is set.
     */
    public boolean hasMagicFire = false;
    public boolean hasOfferingAttack = false;
    public boolean hasFreezing = false;
    /**
     * Name shown in the rising "Learn ..." banner; an empty name makes paintGame skip the banner.
     * magicNameY starts at the player's y and drops one pixel per frame.
     */
    public String magicName = "";
    public int magicNameY = 0;
    private Thread gameThread = null;
    private GameMidlet host;
    /**
     * Set by the Exit menu item; run then leaves its loop and asks the host to quit.
     */
    private boolean exitRequested = false;
    public static final int SCREEN_WIDTH = 128;
    public static final int SCREEN_HEIGHT = 160;
    /**
     * Time of the current paint call and of the last frame actually drawn; paint compares the two
     * to hold about 30 frames per second.
     */
    public static long frameTime = 0L;
    public static long lastPaintTime = 0L;
    /**
     * Selects the painter in paint and the key handler in handleKey. Values follow the SCREEN_
     * constants; 5, 6, 9, 13, 16 and 17 all share paintStage and handleStageKey.
     */
    public static int screenState = 3;

    public static final int SCREEN_LOGO = 1;
    public static final int SCREEN_MENU = 2;
    public static final int SCREEN_GAME = 3;
    public static final int SCREEN_HELP = 4;
    public static final int SCREEN_TRAINING_1 = 5;
    public static final int SCREEN_TRAINING_2 = 6;
    public static final int SCREEN_TUTOR = 7;
    public static final int SCREEN_TRAINING_3 = 9;
    public static final int SCREEN_ABOUT = 11;
    public static final int SCREEN_GAME_OVER = 12;
    public static final int SCREEN_TRAINING_4 = 13;
    public static final int SCREEN_PAUSE = 14;
    public static final int SCREEN_PLOT_1 = 16;
    public static final int SCREEN_PLOT_2 = 17;
    public static final int SCREEN_LOADING = 18;
    public static final int SCREEN_LEVEL_1 = 19;
    public static final int SCREEN_LEVEL_2 = 20;
    public static final int SCREEN_LEVEL_4 = 21;

    /**
     * Parallel to moveNames: entry i of one labels entry i of the other, and both have 22 entries.
     * paintHelp shows five pairs per page, so helpIndex runs over pages 0 to 4 and the last page
     * holds two.
     */
    private String[] helpKeyCodes = {"6", "4", "66", "44", "2", "1", "3", "665", "445", "5", "555", "15", "25", "35",
            "8", "88", "18", "28", "38", "7", "9", "0"};
    private String[] moveNames = {"Turn Right", "Turn Left", "Rush Rightwards", "Rush Leftwards", "Jump Upwards",
            "Jump Leftwards", "Jump Rightwards", "AT Rightwards", "AT Leftwards", "Normal AT", "Continuous AT",
            "Jumping-AT", "Jumping-AT", "Jumping-AT", "Go Down", "Stonemanize", "Stonemanizing", "Stonemanizing",
            "Stonemanizing", "Offering Fire", "Freezing Magic", "Magic Fire"};
    private int helpIndex = 0;
    // 1 when the help screen was opened from the main menu, 0 from the pause menu
    private int helpFromMenu = 0;
    /**
     * Top offset of the credit text, counted down one pixel each time timer 8 lapses.
     */
    int creditsScrollY = 0;
    /**
     * Wrapped into creditLines on the first visit to the About screen and then set to null, so the
     * wrapping runs once.
     */
    String creditsText = "Monkey King\nPublished by Stonebridge\nwww.stonebridge.example\n\u00a9 2009 Stonebridge Inc.\nCopyrights reserved ";
    String[] creditLines;
    private String[] pauseItems = {"Resume", "Help", "menu"};
    private int pauseSelectedIndex = 0;
    private Image pauseBackImage = null;
    /**
     * Up to 20 display rows, each holding two wrapped text lines. Column 0 starts with a single
     * speaker digit that paintDialog strips off; column 1 is the second line or empty.
     */
    private String[][] talkTextRows = new String[20][2];
    /**
     * Number of filled rows and the row on screen; a confirm key advances talkLineIndex, and the
     * talk ends when it reaches talkLineCount.
     */
    int talkLineCount = 0;
    int talkLineIndex = 0;
    /**
     * Speaker digit of the current row. 1 puts the portrait at the left, any other value at x 88,
     * and in ordinary rooms it indexes portraitSpans.
     */
    int talkSide = 0;
    /**
     * X positions in pixels that end each leg of a training or tutor walk; paintStage and
     * paintTutor index it with stageStep or stageStep - 1.
     */
    int[] stageDoorX = new int[5];
    /**
     * The leg index at which reaching the door finishes the stage instead of opening a talk.
     */
    int stageTrigger = 0;
    /**
     * Progress counter of the current stage or room. loadTalk adds one after each successful load,
     * and handleStageKey adds one when a training talk ends.
     */
    int stageStep = 0;
    private Image talkBubbleImage = null;
    private Image portraitImage = null;
    private Image headImage = null;
    /**
     * For each speaker digit, the source x and width of that face inside the head123 strip.
     * paintDialog shifts the image left by the source x and clips to the width: for digit 2 the
     * image is drawn at 88 - 73 = 15, and the clip from x 88, 31 wide, shows columns 73 to 103.
     */
    private int[][] portraitSpans = {{0, 35}, {35, 38}, {73, 31}};
    public int currentLevelIndex = 0;

    /**
     * Tutorial step numbers, matching the cases of showTutorial and the values of
     * currentLevelIndex that handleTutorKey tests before arming the advance.
     */
    public final int TUTOR_MOVE = 0;
    public final int TUTOR_JUMP = 1;
    public final int TUTOR_DOWN = 2;
    public final int TUTOR_RUSH = 3;
    public final int TUTOR_ATTACK_INTRO = 4;
    public final int TUTOR_ATTACK = 5;
    public final int TUTOR_RUSH_ATTACK = 6;
    public final int TUTOR_JUMP_ATTACK = 7;
    public final int TUTOR_FINAL_INTRO = 8;
    public final int TUTOR_STONEMAN = 9;
    public final int TUTOR_JUMP_STONEMAN = 10;

    /**
     * When true, paintTutor moves to the next tutorial step once timer 10 has lapsed;
     * armPendingAction sets it after the requested move is done.
     */
    public boolean talkSkip = false;
    /**
     * What ending a tutorial message leads to: 1 repeats the current step's text, 2 arms the
     * advance to the next step, and any other value just returns to practice.
     */
    public int talkTarget = 0;
    // Sparring state of the master in the tutor screen
    public int masterState = 0;
    /**
     * talkSkip as it was when the master was struck, restored when his counterattack sequence
     * finishes.
     */
    private boolean savedTalkSkip = false;
    Image logoImage = null;
    private Image menuSelectImage = null;
    private Image titleImage = null;
    /**
     * Offset of the tiled menu background, counting from -64 up to -1 and then wrapping, one pixel
     * per painted frame on both axes.
     */
    private int scrollX = -64;
    private int scrollY = -64;
    private Image menuBackImage = null;
    private String[] mainMenuItems = {"Level Mode", "Plot Mode", "Help", "About", "Exit"};
    private int menuIndex = 0;
    private Image menuSelect2Image = null;
    private Image triangleImage = null;
    private int cursorFrame = 0;
    /**
     * Vertical bob of the menu cursor in pixels, stepped through by cursorFrame every 100 ms.
     */
    public int[] blinkOffsets = {0, -1, 0, 1};
    int spareCounter = 0;
    /**
     * Set by checkDoors; paintGame reads targetDoorIndex at the end of that frame, starts loading
     * the door's room and clears the flag.
     */
    public static boolean pendingRoomLoad = false;
    public static int targetDoorIndex = 0;
    /**
     * Area and room of the current level; they select the background colour, boss rooms, talks,
     * doors and the digits in the HUD.
     */
    public static int currentArea = 0;
    public static int currentRoom = 0;
    /**
     * True in the rooms listed in loadLevel. It decides whether loadRole builds a boss instead of
     * enemy templates and whether loadMap positions the boss, so it must be set before those run.
     */
    public boolean bossRoom = false;
    /**
     * Read and cleared by paintHud in boss rooms; in area 1 room 4 a true value closes the screen
     * toward the hell stage.
     */
    public static boolean bossDown = false;
    /**
     * True only in the first room of each area (levels m1_1 to m4_1); paintGame shows the area
     * title there for the first three seconds.
     */
    public boolean cleanRoomFlag = true;
    public static String levelName = "";
    public static String roleFileName = "";
    /**
     * Pixel spawn point used by enterLevel, setupStage and respawn.
     */
    public static int startX = 0;
    public static int startY = 0;
    /**
     * Half the height of the open middle between the letterbox bars: 0 is fully black and 80 shows
     * the whole 160-pixel screen. Screens step it by 2 per frame to open or close.
     */
    public static int transitionOffset = 0;
    /**
     * Sub-state inside a screen: 0 opening letterbox, 1 play, 2 talk, 3 closing, 4 tutor practice,
     * 5 tutor message, 6 learning a magic.
     */
    public static int gameState = 0;
    public static final int MODE_0 = 0;
    public static final int MODE_1 = 1;
    public static final int MODE_2 = 2;
    public static final int MODE_3 = 3;
    public static final int MODE_4 = 4;
    public static final int MODE_5 = 5;
    public static final int MODE_6 = 6;
    /**
     * Steps of the learn-magic sequence in paintGame: 10 waits for timer 9, 0 moves straight to 1,
     * 1 shows the talk until keys reach its end and set 2, 2 starts a two-second banner, and 3
     * shows it.
     */
    public static int screenSubState = 0;
    /**
     * Target transitionOffset for the training stage openings. paintStage sets it to 40, so those
     * stages keep 40-pixel bars at top and bottom while playing.
     */
    public int introFrames = 30;
    /**
     * Indexed by currentArea for the area title, with index 5 used by the game over screen.
     */
    String[] stageTitles = {"Exercise Room", "Magic Mountain", "Streamlet", "hell", "heaven", "Game Over"};
    private Image bloodImage = null;
    private Image bossBloodImage = null;
    private Image expDigitsImage = null;
    private Image levelDigitsImage = null;
    /**
     * Lives, score, hp and mana carry over between rooms and are reset by resetProgress. hp and
     * mana are capped at 100 by the regeneration and pickup code.
     */
    public static int lives = 5;
    public static int score = 0;
    public static int hp = 100;
    public static int mana = 100;
    /**
     * True from a knockback until timer 11 lapses; flying enemies do not chase the player while it
     * is set.
     */
    public static boolean knockbackActive = false;
    /**
     * Boss hp copied each frame for the HUD bar, which draws a quarter of it in pixels.
     */
    public static int bossHpBar = 450;
    public static int countdownFrames = 0;
    public static boolean countdownActive = false;
    /**
     * Hit spark state: while it is 1, paintEffect plays the player's part 23 at effectX and
     * effectY until the part finishes.
     */
    public static int effectActive = 0;
    public static int effectX = 0;
    public static int effectY = 0;
    /**
     * Per item type, the part shown while the item falls or rests and the part played once on
     * pickup, indexed by the ITEM_ constants; the skill item uses part 9 for both.
     */
    public int[][] itemParts = {{0, 1}, {2, 3}, {4, 6}, {5, 6}, {7, 8}, {9, 9}};
    private final byte ITEM_SCORE = 0;
    private final byte ITEM_LIFE = 1;
    private final byte ITEM_HP = 2;
    private final byte ITEM_FULL_HP = 3;
    private final byte ITEM_MANA = 4;
    private final byte ITEM_SKILL = 5;
    private final byte ITEM_TYPES = 6;
    private final int HIT_FLOOR = 1;
    private final int HIT_NONE = 0;
    private final int HIT_PLATFORM = 2;
    private final int HIT_WALL = 3;
    /**
     * Per drop slot: 0 falling part, 1 pickup part, 2 item type, 3 spawn y, 4 vertical speed, 5
     * phase (0 none, 1 moving, 2 resting, 3 pickup playing), 6 set to 1 while still rising.
     */
    public int[][] dropStates = new int[20][7];
    /**
     * 1 while the second training actor is drawn and runs its sequence in paintTrainingActors; 0
     * hides it on screens other than 13.
     */
    public int companionState = 0;
    /**
     * Shared jump state: jumping marks that updateJump has taken its start values, jumpStartY is
     * the y the jump began at, and jumpPeak flips when the rise is complete.
     */
    public static boolean jumpPeak;
    public static boolean jumping;
    public static int jumpStartY;
    /**
     * Held horizontal key for drifting in the air: 1 left, 3 right, 2 none; keyReleased resets it
     * to 2.
     */
    public static int driftDirection = 2;
    /**
     * 0 pushes the player left during knockback, 1 pushes it right.
     */
    public static int knockbackDir = 0;
    /**
     * True while applyGravity moves the player down without support.
     */
    public static boolean falling = false;
    /**
     * Vertical speed in pixels per frame, positive downward and capped at 16; it rests at 1 after
     * applyGravity lands the player.
     */
    public static int jumpSpeed = 1;
    /**
     * Last pressed key, stored by keyPressed so all handlers read the same value.
     */
    private static int keyCode = 0;
    /**
     * Negative codes treated as the arrow, fire and soft keys; the number keys use the Canvas
     * KEY_NUM constants.
     */
    private static final int KEY_UP = -1;
    private static final int KEY_DOWN = -2;
    private static final int KEY_LEFT = -3;
    private static final int KEY_RIGHT = -4;
    private static final int KEY_FIRE = -5;
    private static final int KEY_SOFT_LEFT = -6;
    private static final int KEY_SOFT_RIGHT = -7;
    /**
     * Indexes into actionCounts; each also picks timer slot 2 + index for its 300 ms press window.
     */
    public static final byte COMBO_MOVE = 0;
    public static final byte COMBO_DOWN = 1;
    public static final byte COMBO_ATTACK = 2;
    /**
     * Presses counted within each window: two moves make a rush, two downs a stoneman, and up to
     * three attacks a combo.
     */
    public int[] actionCounts = new int[3];
    /**
     * Queued follow-up swings; updatePlayer plays part 8 and then part 9 as each attack animation
     * ends.
     */
    public boolean secondAttackQueued = false;
    public boolean thirdAttackQueued = false;
    /**
     * The player role, built from wukong.bin in the constructor and kept for the whole run.
     */
    public static Player player = null;
    /**
     * Template loaded from goods.bin; damageEnemy copies it into a free dropItems slot for each
     * drop.
     */
    public Player goodsRole = null;
    public Player loadingRole;
    public BossRole bossRole;
    /**
     * Live enemies of the current room, sized and filled by loadMap. In training and tutor screens
     * index 0 is the guide or master and index 1 the companion.
     */
    public Player[] enemies;
    /**
     * Roles read by loadRole for the next loadMap, which copies them into enemies and then drops
     * this array.
     */
    public Player[] enemyTemplates;
    /**
     * Twenty drop slots; null means free.
     */
    public Player[] dropItems = new Player[20];
    /**
     * Shared image table. The first loadRole call sizes it from its file's image count and later
     * calls reuse it; releaseRoleImages empties the entries but keeps the array.
     */
    public static Image[] roleImages;
    public static String[] resourceNames;
    /**
     * Where paintLoading goes when the loading screen ends: a screen number for setScreen, or 19,
     * 20 and 21 to enter area 1, 2 and 4 rooms directly.
     */
    public static int nextScreen = 0;
    public static Random random = new Random();
    String[] wrappedLines;
    /**
     * Reused by loadImage to rebuild each image's bytes before decoding.
     */
    public static byte[] pngBuffer = null;
    /**
     * Bytes loadImage puts in front of the stored data; 16 long.
     */
    public static final byte[] PNG_HEADER = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82};
    /**
     * Bytes loadImage appends after the stored data; 12 long.
     */
    public static final byte[] PNG_TRAILER = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
    /**
     * shake alternates shakeOffset between 2 and -2 on every call; it is reset to 0 after the
     * master's attack and when a type 8 enemy dies.
     */
    public static int shakePhase = 0;
    public static int shakeOffset = 0;
    /**
     * Moving platform riding state kept between checkCollision calls: onPlatform while standing on
     * one, platformDist the horizontal gap measured on boarding.
     */
    public static boolean onPlatform;
    public static int platformDist;
    /**
     * Y that the caller should snap the role to, written by checkCollision whenever it reports
     * contact.
     */
    public int landedY;
    /**
     * Index of the animated tile the player last boarded, and that tile's y on the last check.
     */
    public int lastPlatform;
    /**
     * Pixels checkCollision adds to the box in the walking direction when called with direction 1
     * or 3.
     */
    public int walkStep = 4;
    /**
     * Platform x on the last check; the rider moves by the difference each frame so it is carried
     * along.
     */
    public int platformX;
    public int lastPlatformY;

    /**
     * Order matters: the timer and map exist before loadRole because every Player is built on
     * mapData, and wukong.bin is read first so its image count sizes the shared image table. The
     * logo then starts, timer slot 0 gets its first three seconds, and the paint thread begins
     * last, once all state is in place.
     */
    public MonkeyKingCanvas(GameMidlet host) {
        this.host = host;
        timer = new TaskTimer();
        mapData = new TileMap();
        loadRole("wukong");
        loadRole("goods");
        setScreen(1);
        timer.start((byte) 0, 3000L);
        createThread();
    }

    /**
     * Starts the loop in run on a new thread; the constructor calls it once.
     */
    public final void createThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Drops the thread reference and asks for collection; the loop in run stops only when
     * exitRequested turns true.
     */
    public final void stopGame() {
        gameThread = null;
        System.gc();
    }

    /**
     * Asks for a repaint about every millisecond and waits until it has been painted before asking
     * for the next. paint decides whether a frame is due.
     */
    public void run() {
        while (!exitRequested) {
            sleepThread(gameThread, 1);
            repaint();
            serviceRepaints();
        }
        // The loop can end only through exitRequested, so reaching here hands control to the
        // midlet to close the application.
        if (exitRequested) {
            host.quit();
        }
    }

    /**
     * Converts a tile position to the spawn point: x = (column + 1) * 16 and y = row * 16, so
     * enterRoom(1, 1, 17, 1, ...) spawns at x 32, y 272. loadLevel only releases the old room and
     * records the level names; setScreen(3) then runs startGameLevel, which loads the roles and
     * map and places the player at the new start.
     */
    public void enterRoom(int area, int room, int row, int column, String scene, String level, String roleFile) {
        currentArea = area;
        currentRoom = room;
        startX = (column + 1) * 16;
        startY = row * 16;
        player.posX = startX;
        player.posY = startY;
        loadLevel(scene, level, roleFile);
        setScreen(3);
    }

    /**
     * Switches screens. Some cases only set screenState, others run a start routine that sets
     * screenState itself; screen numbers without a case change nothing, and the return value is
     * always 0.
     */
    public int setScreen(int screen) {
        switch (screen) {
            case 1:
                showLogo();
                break;
            case 2:
                showTitle();
                break;
            case 3:
                startGameLevel();
                break;
            case 4:
                screenState = 4;
                break;
            case 5:
                startTraining1();
                break;
            case 6:
                startTraining2();
                break;
            case 7:
                startTutor();
                break;
            case 9:
                startTraining3();
                break;
            case 11:
                // The credits are wrapped once to 118 pixels and the source text is released.
                if (creditLines == null) {
                    creditLines = wrapText(creditsText, font, 118);
                    creditsText = null;
                }
                // Starts the text just above the soft-key strip; paintAbout scrolls it up from
                // there.
                creditsScrollY = 160 - 3 * fontHeight;
                screenState = 11;
                break;
            case 12:
                // Game over frees the level, then opens transitionOffset fully so paintGameOver
                // can close the bars from 80.
                releaseMap();
                releaseRoleImages();
                clearImages();
                transitionOffset = 80;
                screenState = 12;
                break;
            case 13:
                startTraining4();
                break;
            case 14:
                pauseSelectedIndex = 0;
                screenState = 14;
                break;
            // The loading screen resets the camera and loads its own animation role; paintLoading
            // later goes on to nextScreen.
            case 18:
                mapData.offsetX = 0;
                mapData.offsetY = 0;
                loadRole("loading");
                screenState = 18;
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Runs on each repaint. Calls within 33 ms of the last drawn frame return before drawing, so
     * the painters, which also run game logic, advance at most about 30 times per second;
     * lastPaintTime is updated only after a frame is drawn.
     */
    protected void paint(Graphics g) {
        frameTime = System.currentTimeMillis();
        if (frameTime - lastPaintTime < 33L) {
            return;
        }
        switch (screenState) {
            case 1:
                paintLogo(g);
                break;
            case 2:
                paintTitle(g);
                break;
            case 3:
                paintGame(g);
                break;
            case 4:
                paintHelp(g);
                break;
            case 5:
            case 6:
            case 9:
            case 13:
            case 16:
            case 17:
                // Training and story stages share one painter; an exception there is printed and
                // the frame still finishes with the border and timestamp.
                try {
                    paintStage(g);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 7:
                paintTutor(g);
                break;
            case 11:
                paintAbout(g);
                break;
            case 12:
                paintGameOver(g);
                break;
            case 14:
                paintPause(g);
                break;
            case 18:
                paintLoading(g);
                break;
            default:
                break;
        }
        // Black out everything outside the 128x160 play area
        g.setClip(0, 160, 128, 100);
        g.setColor(0, 0, 0);
        g.fillRect(0, 160, 128, 100);
        g.setClip(128, 0, 100, 220);
        g.fillRect(128, 0, 100, 220);
        lastPaintTime = frameTime;
    }

    /**
     * Draws two lists on the same page: key codes in red at x 0 and move names in black at x 21,
     * five per page with one pixel of extra line spacing. Up and down in handleKey change the
     * page, and the right soft key leaves.
     */
    public void paintHelp(Graphics g) {
        paintScrollBackground(g);
        g.setClip(0, 0, 128, 160);
        drawTextList(g, helpKeyCodes, 0, 2, 255, helpIndex, 5, fontHeight + 1);
        drawTextList(g, moveNames, 21, 2, 0, helpIndex, 5, fontHeight + 1);
        drawSoftKey(g, "Back", 1);
    }

    /**
     * Draws the credit lines from creditsScrollY, clipped above the soft-key strip. Each time
     * timer 8 lapses the text moves up one pixel and the timer restarts for 10 ms; once every line
     * has scrolled above the clip top, the screen returns to the title.
     */
    public void paintAbout(Graphics g) {
        paintScrollBackground(g);
        g.setClip(0, 0, 128, 160);
        g.setFont(font);
        g.setColor(0);
        g.setClip(5, 0, 118, 160 - 3 * fontHeight);
        for (int i = 0; i < creditLines.length; i++) {
            g.drawString(creditLines[i], 5, font.getHeight() * i + 10 + creditsScrollY, 0);
        }
        if (!timer.isRunning((byte) 8)) {
            creditsScrollY--;
            if (creditsScrollY < -creditLines.length * font.getHeight()) {
                setScreen(2);
                System.gc();
            }
            timer.start((byte) 8, 10L);
        }
        drawSoftKey(g, "Back", 1);
    }

    /**
     * The HUD is drawn over the pause menu; paintHud itself holds regeneration and the drain while
     * screenState is 14.
     */
    public void paintPause(Graphics g) {
        paintPauseBackground(g);
        drawMenu(g, pauseItems, 40, 38, pauseSelectedIndex, 0);
        paintHud(g);
    }

    /**
     * Tiles pauseback as a 4 by 4 grid of 32-pixel cells covering the top 128 by 128 pixels, then
     * builds a larger box out of the talk bubble image.
     */
    public void paintPauseBackground(Graphics g) {
        if (pauseBackImage == null) {
            pauseBackImage = loadImage("pauseback");
        }
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                g.setClip(col * 32, 32 * row, 32, 32);
                g.drawImage(pauseBackImage, col * 32, 32 * row, 0);
            }
        }
        if (talkBubbleImage == null) {
            talkBubbleImage = loadImage("talkkuang");
        }
        // The bubble is stitched from slices: image columns 0 to 82 are drawn at x 10 and columns
        // 86 to 125 at x 73 (the image drawn at -13), giving a box from x 10 to 112. Vertically
        // the top band shows image rows 0 to 32, and the next two bands redraw rows from 9 onward
        // lower down, so the middle rows repeat and the box reaches y 110.
        g.setClip(10, 22, 83, 33);
        g.drawImage(talkBubbleImage, 10, 22, 0);
        g.setClip(73, 22, 40, 33);
        g.drawImage(talkBubbleImage, -13, 22, 0);
        g.setClip(10, 55, 83, 24);
        g.drawImage(talkBubbleImage, 10, 46, 0);
        g.setClip(73, 55, 40, 24);
        g.drawImage(talkBubbleImage, -13, 46, 0);
        g.setClip(10, 79, 83, 32);
        g.drawImage(talkBubbleImage, 10, 70, 0);
        g.setClip(73, 79, 40, 32);
        g.drawImage(talkBubbleImage, -13, 70, 0);
    }

    /**
     * Rooms 1, 2 and 3 each load their teaching talk and set one magic flag; room 0 loads the
     * refusal talk and clears magicName, so paintGame skips the banner. Any other room only sets
     * magicNameY, which makes the banner start at the player's y.
     */
    public void learnMagic(int room) {
        if (room == 1) {
            loadTalk(19);
            hasMagicFire = true;
            magicName = "Magic Fire";
        } else if (room == 2) {
            loadTalk(20);
            hasOfferingAttack = true;
            magicName = "Offering Attack";
        } else if (room == 3) {
            loadTalk(21);
            hasFreezing = true;
            magicName = "Freezing";
        } else if (room == 0) {
            loadTalk(22);
            magicName = "";
        }
        magicNameY = player.posY;
    }

    /**
     * Draws the current talk row: a portrait standing on the bubble, the bubble centred at the
     * bottom of the screen, and two text lines inside it. The portrait's top is at 160 - bubble
     * height + 3 - portrait height, so it overlaps the bubble by three pixels.
     */
    public void paintDialog(Graphics g) {
        String line = talkTextRows[talkLineIndex][0];
        // The first character of a talk line tells who speaks
        talkSide = Integer.parseInt(line.substring(0, 1));
        String text = line.substring(1);
        if (talkBubbleImage == null) {
            talkBubbleImage = loadImage("talkkuang");
        }
        if (portraitImage == null) {
            portraitImage = loadImage("head123");
        }
        // Area 4 room 1 and boss rooms use a separate face for the other speaker, chosen by
        // currentArea.
        if (currentArea == 4 && currentRoom == 1) {
            headImage = loadImage("head8");
        } else if (bossRoom) {
            if (currentArea == 1) {
                headImage = loadImage("head4");
            } else if (currentArea == 3) {
                headImage = loadImage("head5");
            } else if (currentArea == 4) {
                headImage = loadImage("head6");
            }
        }
        int height = talkBubbleImage.getHeight();
        int width = talkBubbleImage.getWidth();
        // In those rooms speaker 1 shows head123 columns 35 to 72 at the left edge, and the other
        // speaker shows the separate face at x 88 with a clip sized for that face.
        if (currentArea == 4 && currentRoom == 1) {
            if (talkSide == 1) {
                g.setClip(0, 160 - height + 3 - portraitImage.getHeight(), 38, 41);
                g.drawImage(portraitImage, -35, 160 - height + 3 - portraitImage.getHeight(), 0);
            } else {
                g.setClip(88, 160 - height + 3 - headImage.getHeight(), 40, 44);
                g.drawImage(headImage, 88, 160 - height + 3 - headImage.getHeight(), 0);
            }
        } else if (bossRoom && currentArea != 2) {
            if (talkSide == 1) {
                g.setClip(0, 160 - height + 3 - portraitImage.getHeight(), 38, 41);
                g.drawImage(portraitImage, -35, 160 - height + 3 - portraitImage.getHeight(), 0);
            } else if (currentArea == 1) {
                g.setClip(88, 160 - height + 3 - headImage.getHeight(), 31, 31);
                g.drawImage(headImage, 88, 160 - height + 3 - headImage.getHeight(), 0);
            } else if (currentArea == 3) {
                g.setClip(88, 160 - height + 3 - headImage.getHeight(), 50, 44);
                g.drawImage(headImage, 88, 160 - height + 3 - headImage.getHeight(), 0);
            } else if (currentArea == 4) {
                g.setClip(88, 160 - height + 3 - headImage.getHeight(), 51, 53);
                g.drawImage(headImage, 88, 160 - height + 3 - headImage.getHeight(), 0);
            }
        } else {
            // Elsewhere both faces come from head123: speaker 1 at x 0 and any other at x 88, each
            // cut out through portraitSpans.
            g.setClip(talkSide == 1 ? 0 : 88, 160 - height + 3 - portraitImage.getHeight(),
                    portraitSpans[talkSide][1], 41);
            g.drawImage(portraitImage, (talkSide == 1 ? 0 : 88) - portraitSpans[talkSide][0],
                    160 - height + 3 - portraitImage.getHeight(), 0);
        }
        g.setClip((128 - width) / 2, 160 - height, width, height);
        g.drawImage(talkBubbleImage, (128 - width) / 2, 160 - height, 0);
        g.setColor(0);
        g.setClip(0, 0, 128, 160);
        g.setFont(font);
        // The speaker digit is already gone from the first line; the second line sits two pixels
        // plus one font height lower.
        g.drawString(text, 5, 160 - height + 7, 0);
        g.drawString(talkTextRows[talkLineIndex][1], 5, 160 - height + 9 + fontHeight, 0);
    }

    /**
     * Shows the text for a tutorial step in tutor message mode (gameState 5), starting at its
     * first row. Steps 0 to 10 teach moves, 12 to 15 are idle taunts and 20 to 22 follow the
     * master's counterattack; step 11 instead loads talk 7 in talk mode, which ends the tutor.
     */
    public void showTutorial(int step) {
        gameState = 5;
        talkLineIndex = 0;
        // Steps 20, 21 and 222 keep talkSkip, so an advance armed before them survives those
        // lines; every other step clears it.
        if (step != 20 && step != 21 && step != 222) {
            talkSkip = false;
        }
        // talkTarget is reset here, and only the cases that need a different outcome set it again;
        // handleTutorKey reads it when the message ends.
        talkTarget = 0;
        switch (step) {
            case 0:
                talkTextRows[0][0] = "2Press key 4 and key 6 to move.";
                showDialogText(talkTextRows[0][0]);
                break;
            case 1:
                talkTextRows[0][0] = "2Press key 1,2,3 to jump in different directions.";
                showDialogText(talkTextRows[0][0]);
                break;
            case 2:
                talkTextRows[0][0] = "2Press key 8 to go down.";
                showDialogText(talkTextRows[0][0]);
                break;
            case 3:
                talkTextRows[0][0] = "2Double-press key 4 or 6 to rush.";
                showDialogText(talkTextRows[0][0]);
                break;
            case 4:
                talkTextRows[0][0] = "2Well, not bad! Next do the normal attack";
                showDialogText(talkTextRows[0][0]);
                talkTarget = 2;
                break;
            case 5:
                talkTextRows[0][0] = "2Press 5 Normal Attack,Continuous-press means continuous attacks.";
                showDialogText(talkTextRows[0][0]);
                break;
            case 6:
                talkTextRows[0][0] = "2Press key 5 in the rush equaling to rushing-attack";
                showDialogText(talkTextRows[0][0]);
                break;
            case 7:
                talkTextRows[0][0] = "2In jumping, press key 5 to attack.";
                showDialogText(talkTextRows[0][0]);
                break;
            case 8:
                talkTextRows[0][0] = "2Well done!Do the final defense deadly attack.";
                showDialogText(talkTextRows[0][0]);
                talkTarget = 2;
                break;
            case 9:
                talkTextRows[0][0] = "2Double-press key 8 changes you into stoneman, and make you feel no pains at all.";
                showDialogText(talkTextRows[0][0]);
                break;
            case 10:
                talkTextRows[0][0] = "2In jumping, press key 8 to change you into stoneman, and drop to attack enemy.";
                showDialogText(talkTextRows[0][0]);
                break;
            case 11:
                // loadTalk raises stageStep to 2 with talk 7, so when that talk ends
                // handleTutorKey goes to screen 9 through the loading screen.
                gameState = 2;
                loadTalk(7);
                break;
            case 12:
                talkTextRows[0][0] = "2It is so easy! Can\u2019t you do that?";
                showDialogText(talkTextRows[0][0]);
                talkTarget = 1;
                break;
            case 13:
                talkTextRows[0][0] = "2You are so stupid!Try again!";
                showDialogText(talkTextRows[0][0]);
                talkTarget = 1;
                break;
            case 14:
                talkTextRows[0][0] = "2It is my bad luck!";
                showDialogText(talkTextRows[0][0]);
                talkTarget = 1;
                break;
            case 15:
                talkTextRows[0][0] = "2\u3002\u3002\u3002\u3002\u3002\u3002\u3002";
                showDialogText(talkTextRows[0][0]);
                talkTarget = 1;
                break;
            case 20:
                talkTextRows[0][0] = "2Monster, try me?";
                showDialogText(talkTextRows[0][0]);
                talkTarget = 3;
                break;
            case 21:
                talkTextRows[0][0] = "2Let me teach you a lesson!";
                showDialogText(talkTextRows[0][0]);
                talkTarget = 3;
                break;
            case 22:
                talkTextRows[0][0] = "2You\u2019d better go home and train better magic, then come here to challenge me.";
                showDialogText(talkTextRows[0][0]);
                talkTarget = 3;
                break;
            default:
                break;
        }
    }

    /**
     * Called when the player performs the move the current step asks for. paintTutor advances to
     * the next step 3 s later on timer 10.
     */
    public void armPendingAction() {
        talkSkip = true;
        timer.start((byte) 10, 3000L);
    }

    /**
     * Key handler of the tutor screen. In talk mode confirm keys page through the talk, in message
     * mode through the step text, and in practice mode the moves mirror handleGameKey, with
     * armPendingAction called when the move matches currentLevelIndex. Practice keys are ignored
     * while the player shows part 14 or 15.
     */
    public void handleTutorKey() {
        if (gameState == 2) {
            if (keyCode == KEY_NUM5 || keyCode == KEY_FIRE) {
                talkLineIndex++;
                if (talkLineIndex >= talkLineCount) {
                    // stageStep 1 means the opening talk 6 was read, so the first tutorial step
                    // starts; 2 means the closing talk 7 was read, so the loading screen leads to
                    // screen 9.
                    if (stageStep == 1) {
                        showTutorial(currentLevelIndex);
                    } else if (stageStep == 2) {
                        nextScreen = 9;
                        setScreen(18);
                    }
                }
            }
        } else if (gameState == 5) {
            if (keyCode == KEY_NUM5 || keyCode == KEY_FIRE) {
                talkLineIndex++;
                if (talkLineIndex >= talkLineCount) {
                    if (talkTarget == 1) {
                        showTutorial(currentLevelIndex);
                    } else if (talkTarget == 2) {
                        talkSkip = true;
                        gameState = 4;
                    } else {
                        gameState = 4;
                    }
                    // Restarts the 8 s idle timer after which paintTutor shows a random taunt.
                    timer.start((byte) 9, 8000L);
                }
            }
        } else if (gameState == 4 && player.action != 15 && player.action != 14) {
            // Walking right counts for step 0; a second press inside the 300 ms window becomes a
            // rush (state 2, part 4, 500 ms on timer 5), which counts for step 3. Pressing while
            // jumping is ignored.
            if (keyCode == KEY_RIGHT || keyCode == KEY_NUM6) {
                if (playerState == 6) {
                    return;
                }
                player.dir = 0;
                playerState = 1;
                player.setPart(3);
                if (currentLevelIndex == 0) {
                    armPendingAction();
                }
                countPress(COMBO_MOVE);
                if (actionCounts[COMBO_MOVE] >= 2) {
                    if (currentLevelIndex == 3) {
                        armPendingAction();
                    }
                    setPlayerState(2, 4, (byte) 5, 500);
                }
            } else if (keyCode == KEY_LEFT || keyCode == KEY_NUM4) {
                if (playerState == 6) {
                    return;
                }
                player.dir = 1;
                playerState = 1;
                player.setPart(3);
                if (currentLevelIndex == 0) {
                    armPendingAction();
                }
                countPress(COMBO_MOVE);
                if (actionCounts[COMBO_MOVE] >= 2) {
                    if (currentLevelIndex == 3) {
                        armPendingAction();
                    }
                    setPlayerState(2, 4, (byte) 5, 500);
                }
            } else if (keyCode == KEY_DOWN || keyCode == KEY_NUM8) {
                // Down while jumping costs 10 mana and starts the air stoneman (step 10). On the
                // ground it crouches (step 2), and a second press inside the window with 10 mana
                // starts the ground stoneman for 2000 ms on timer 6 (step 9).
                if (playerState == 6) {
                    if (mana >= 10) {
                        mana -= 10;
                        playerState = 10;
                        player.setPart(14);
                        if (currentLevelIndex == 10) {
                            armPendingAction();
                        }
                        clearHitFlags();
                    }
                } else {
                    playerState = 3;
                    player.setPart(2);
                    if (currentLevelIndex == 2) {
                        armPendingAction();
                    }
                    countPress(COMBO_DOWN);
                    if (actionCounts[COMBO_DOWN] >= 2 && mana >= 10) {
                        mana -= 10;
                        if (currentLevelIndex == 9) {
                            armPendingAction();
                        }
                        setPlayerState(4, 14, (byte) 6, 2000);
                    }
                }
            } else if (keyCode == KEY_UP || keyCode == KEY_NUM2) {
                // Up jumps straight up; keys 1 and 3 jump sideways, with moveAmount 4 when the
                // jump starts from a rush in the same direction. All three count for step 1.
                beginAction(2, 0);
                if (currentLevelIndex == 1) {
                    armPendingAction();
                }
            } else if (keyCode == KEY_NUM1) {
                if (playerState == 2 && player.dir == 1) {
                    beginAction(1, 4);
                } else {
                    beginAction(1, 3);
                }
                player.dir = 1;
                if (currentLevelIndex == 1) {
                    armPendingAction();
                }
            } else if (keyCode == KEY_NUM3) {
                if (playerState == 2 && player.dir == 0) {
                    beginAction(3, 4);
                } else {
                    beginAction(3, 3);
                }
                player.dir = 0;
                if (currentLevelIndex == 1) {
                    armPendingAction();
                }
            } else if (keyCode == KEY_NUM5 || keyCode == KEY_FIRE) {
                // Confirm during a rush is the rush attack (step 6), and during a jump the air
                // attack (step 7), which does not restart while part 11 plays. Otherwise the third
                // quick press completes the combo (step 5).
                if (playerState == 2) {
                    playerState = 13;
                    player.setPart(10);
                    if (currentLevelIndex == 6) {
                        armPendingAction();
                    }
                } else if (playerState == 6) {
                    if (player.action != 11) {
                        player.setPart(11);
                        if (currentLevelIndex == 7) {
                            armPendingAction();
                        }
                    }
                } else {
                    playerState = 14;
                    countPress(COMBO_ATTACK);
                    if (actionCounts[COMBO_ATTACK] == 1 && player.action != 9) {
                        player.setPart(7);
                    } else if (actionCounts[COMBO_ATTACK] == 2) {
                        secondAttackQueued = true;
                    } else if (actionCounts[COMBO_ATTACK] == 3) {
                        thirdAttackQueued = true;
                        if (currentLevelIndex == 5) {
                            armPendingAction();
                        }
                    }
                }
                // Each new swing clears the hit flags so it can strike targets the last swing
                // already hit.
                clearHitFlags();
            }
        }
    }

    /**
     * The logo stays for 1500 ms on timer 8; paintLogo then frees it and opens the title.
     */
    public void showLogo() {
        if (logoImage == null) {
            logoImage = loadImage("waplogo");
        }
        timer.start((byte) 8, 1500L);
        screenState = 1;
    }

    public void paintLogo(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 128, 160);
        g.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, (160 - logoImage.getHeight()) / 2, 0);
        if (!timer.isRunning((byte) 8)) {
            logoImage = null;
            System.gc();
            setScreen(2);
        }
    }

    /**
     * The menu opens on its first item each time.
     */
    public void showTitle() {
        if (titleImage == null) {
            titleImage = loadImage("gamename");
        }
        menuIndex = 0;
        screenState = 2;
    }

    /**
     * Draws a 4 by 7 grid of 64 by 32 tiles, each odd row shifted 32 pixels left, then moves the
     * grid one pixel right and down. After 64 frames both offsets are back at -64, which looks the
     * same because the pattern repeats every 64 pixels, so the motion seems endless.
     */
    public void paintScrollBackground(Graphics g) {
        if (menuBackImage == null) {
            menuBackImage = loadImage("menuback");
        }
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 7; row++) {
                g.setClip(col * 64 + scrollX - (row % 2 == 1 ? 32 : 0), 32 * row + scrollY, 64, 32);
                g.drawImage(menuBackImage, col * 64 - (row % 2 == 1 ? 32 : 0) + scrollX, 32 * row + scrollY, 0);
            }
        }
        scrollX++;
        scrollY++;
        if (scrollX >= 0) {
            scrollX = -64;
            scrollY = -64;
        }
    }

    /**
     * Shows only the selected menu item, centred on the selection plate at y 80; up and down in
     * handleKey cycle it.
     */
    public void paintTitle(Graphics g) {
        paintScrollBackground(g);
        g.setClip((128 - titleImage.getWidth()) / 2, 10, titleImage.getWidth(), titleImage.getHeight());
        g.drawImage(titleImage, (128 - titleImage.getWidth()) / 2, 10, 0);
        if (menuSelect2Image == null) {
            menuSelect2Image = loadImage("menuselect2");
        }
        g.setClip((128 - menuSelect2Image.getWidth()) / 2, 70, menuSelect2Image.getWidth(),
                menuSelect2Image.getHeight());
        g.drawImage(menuSelect2Image, (128 - menuSelect2Image.getWidth()) / 2, 70, 0);
        g.setFont(font);
        g.setColor(0);
        g.setClip(0, 0, 128, 160);
        g.drawString(mainMenuItems[menuIndex], (128 - font.stringWidth(mainMenuItems[menuIndex])) / 2, 80, 0);
    }

    /**
     * Draws all items in black, the cursor 26 pixels left and 4 up from the selected line, and
     * then redraws the selected item in red on top.
     */
    public void drawMenu(Graphics g, String[] items, int x, int y, int selected, int page) {
        drawTextList(g, items, x, y, 0, page, 8, fontHeight);
        drawCursor(g, x - 26, y - 4, selected);
        g.setColor(255, 0, 0);
        g.setClip(0, 0, 128, 160);
        g.drawString(items[selected], x, y + selected * fontHeight, 0);
    }

    /**
     * Draws page number page of a list, perPage lines at a time, in colour (red, 0, 0). Lines past
     * the end of the list are skipped, so the last page may be short.
     */
    public void drawTextList(Graphics g, String[] items, int x, int y, int red, int page, int perPage,
            int lineHeight) {
        g.setColor(red, 0, 0);
        g.setFont(font);
        g.setClip(0, 0, 128, 160);
        for (int line = 0; line < perPage; line++) {
            int index = line + perPage * page;
            if (index < items.length) {
                g.drawString(items[index], x, y + line * lineHeight, 0);
            }
        }
        // Page arrows appear once the list holds at least perPage items: kind 2 on the first page,
        // kind 0 on page items.length / perPage and kind 1 between. With the 22 help entries and 5
        // per page, page 0 gets kind 2, pages 1 to 3 kind 1 and page 4 kind 0; the three pause
        // items with 8 per page get none.
        if (items.length / perPage >= 1) {
            if (page == 0) {
                drawArrow(g, 2);
            } else if (page == items.length / perPage) {
                drawArrow(g, 0);
            } else {
                drawArrow(g, 1);
            }
        }
    }

    /**
     * The triangle image holds two 10-pixel halves. Kind 0 clips to its upper half at y 145, kind
     * 2 draws the image 10 pixels higher so the lower half lands in the same clip, and kind 1
     * shows both halves from y 138.
     */
    public void drawArrow(Graphics g, int arrowKind) {
        if (triangleImage == null) {
            triangleImage = loadImage("triangle");
        }
        if (arrowKind == 0) {
            g.setClip(57, 145, 15, 10);
            g.drawImage(triangleImage, 57, 145, 0);
        } else if (arrowKind == 1) {
            g.setClip(57, 138, 15, 20);
            g.drawImage(triangleImage, 57, 138, 0);
        } else if (arrowKind == 2) {
            g.setClip(57, 145, 15, 10);
            g.drawImage(triangleImage, 57, 135, 0);
        }
    }

    /**
     * Draws the cursor beside the selected line plus its bob offset, and steps the bob each time
     * timer 8 lapses, restarting it for 100 ms.
     */
    public void drawCursor(Graphics g, int x, int y, int selected) {
        if (menuSelectImage == null) {
            menuSelectImage = loadImage("menuselect");
        }
        g.setClip(x, y + selected * fontHeight + blinkOffsets[cursorFrame], 24, 18);
        g.drawImage(menuSelectImage, x, y + selected * fontHeight + blinkOffsets[cursorFrame], 0);
        if (!timer.isRunning((byte) 8)) {
            cursorFrame++;
            if (cursorFrame > 3) {
                cursorFrame = 0;
            }
            timer.start((byte) 8, 100L);
        }
    }

    /**
     * Frees the title screen images before a game starts; menuSelect2Image is kept.
     */
    public void clearTitleImages() {
        menuBackImage = null;
        titleImage = null;
        triangleImage = null;
        menuSelectImage = null;
        System.gc();
    }

    /**
     * Releases the previous room and records the level and role file to load next; the actual
     * loading happens later in enterLevel or setupStage. bossRoom is set here first because
     * loadRole and loadMap both branch on it.
     */
    public void loadLevel(String scene, String level, String roleFile) {
        releaseMap();
        releaseRoleImages();
        clearImages();
        if (currentArea == 1 && currentRoom == 4 || currentArea == 2 && currentRoom == 3 || currentArea == 3 && currentRoom == 3
                || currentArea == 4 && currentRoom == 3) {
            bossRoom = true;
        } else {
            bossRoom = false;
        }
        levelName = level;
        // Only the first level of each area counts as a clean room, which shows the area title on
        // entry.
        if (!levelName.equals("m1_1") && !levelName.equals("m2_1") && !levelName.equals("m3_1")
                && !levelName.equals("m4_1")) {
            cleanRoomFlag = false;
        } else {
            cleanRoomFlag = true;
        }
        roleFileName = roleFile;
    }

    /**
     * Drops the boss and the talk and portrait images; each is loaded again on demand.
     */
    public void clearImages() {
        if (bossRole != null) {
            bossRole = null;
        }
        if (bossBloodImage != null) {
            bossBloodImage = null;
        }
        if (headImage != null) {
            headImage = null;
        }
        if (talkBubbleImage != null) {
            talkBubbleImage = null;
        }
        if (portraitImage != null) {
            portraitImage = null;
        }
    }

    /**
     * Drops the room's tile images but keeps mapData itself, which every Player refers to.
     */
    public void releaseMap() {
        if (mapData != null) {
            releaseMapData(mapData);
        }
    }

    public void releaseMapData(TileMap map) {
        if (map.images != null) {
            for (int i = 0; i < map.images.length; i++) {
                map.images[i] = null;
            }
            map.images = null;
            System.gc();
        }
    }

    /**
     * Empties the enemy and drop slots and the entries of the shared image table; the arrays keep
     * their sizes for the next room.
     */
    public void releaseRoleImages() {
        if (enemies != null) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i] = null;
                }
            }
        }
        if (dropItems != null) {
            for (int i = 0; i < dropItems.length; i++) {
                if (dropItems[i] != null) {
                    dropItems[i] = null;
                }
            }
        }
        if (roleImages != null) {
            for (int i = 0; i < roleImages.length; i++) {
                roleImages[i] = null;
            }
            System.out.println("release guai images");
            System.gc();
        }
    }

    /**
     * loadRole must come first, because it fills the enemyTemplates or the boss that loadMap then
     * places. The player is put at the start facing dir 0, idles for 3000 ms on timer 0, and the
     * camera snaps to it.
     */
    public void enterLevel() {
        loadRole(roleFileName);
        loadMap(levelName, mapData);
        player.posX = startX;
        player.posY = startY;
        player.dir = 0;
        setPlayerState(0, 0, (byte) 0, 3000);
        centerCamera();
    }

    /**
     * gameState 0 with transitionOffset 0 makes paintGame open the letterbox; stageStep 0 lets the
     * boss talks count from the start.
     */
    public void startGameLevel() {
        enterLevel();
        gameState = 0;
        transitionOffset = 0;
        stageStep = 0;
        screenState = 3;
    }

    /**
     * Draws one frame of a room and then runs its logic: background colour by area and room, back
     * tiles, actors, hit spark, magic effects and front tiles, then updatePlayer moves the player,
     * the HUD is drawn, and the gameState overlay and any pending door transition come last.
     */
    public void paintGame(Graphics g) {
        g.setClip(0, 0, 128, 160);
        if (currentArea == 3) {
            g.setColor(0);
        } else if (currentArea == 1) {
            if (currentRoom != 1 && currentRoom != 3) {
                g.setColor(14, 29, 39);
            } else {
                g.setColor(232, 228, 187);
            }
        } else if (currentArea == 4) {
            g.setColor(230, 242, 255);
        } else if (currentArea == 2) {
            g.setColor(14, 29, 39);
        }
        g.fillRect(0, 0, 128, 160);
        mapData.drawBackLayer(g);
        // Boss rooms in areas 1 and 3 draw the player below the boss and the drops; other boss
        // rooms draw the boss first.
        if (bossRoom) {
            if (currentArea != 1 && currentArea != 3) {
                paintBoss(g);
                paintDrops(g);
                player.drawCurrent(g);
            } else {
                player.drawCurrent(g);
                paintBoss(g);
                paintDrops(g);
            }
        } else {
            paintEnemies(g);
            paintDrops(g);
            player.drawCurrent(g);
        }
        paintEffect(g);
        // The offering effect replays part 20 at its fixed spot; each time a play finishes
        // effectFrame goes up, and after the fourth the effect ends.
        if (magicActive) {
            player.drawPart(g, 20, magicX, magicY, 2, 0);
            if (!player.isPartPlaying(20)) {
                player.startPart(20);
                effectFrame++;
                if (effectFrame > 3) {
                    effectFrame = 0;
                    magicActive = false;
                }
            }
        }
        // The freeze shot flies moveSpeed pixels per frame and ends once its screen x passes 176
        // or drops below 0; with moveSpeed 4, a shot starting at screen x 84 heading right ends
        // after 24 frames.
        if (freezeShotActive) {
            player.drawPart(g, 21, freezeShotX, freezeShotY, 0, 0);
            if (freezeShotDir == 0) {
                freezeShotX += moveSpeed;
                if (freezeShotX + mapData.offsetX > 176) {
                    freezeShotActive = false;
                }
            } else if (freezeShotDir == 1) {
                freezeShotX -= moveSpeed;
                if (freezeShotX + mapData.offsetX < 0) {
                    freezeShotActive = false;
                }
            }
        }
        mapData.drawFrontLayers(g);
        // Logic runs after the actors are drawn, so the drawn positions are those from before this
        // frame's update.
        updatePlayer(g);
        paintHud(g);
        // Opening: the bars part by 2 pixels per frame and reach 80 after 40 frames. Boss rooms
        // and area 4 room 1 then start their talk; other rooms start play with the 10 s
        // regeneration timer and a 3 s area title.
        if (gameState == 0) {
            paintLetterbox(g);
            if (transitionOffset < 80) {
                transitionOffset += 2;
                if (transitionOffset >= 80) {
                    if (bossRoom) {
                        if (currentArea == 1) {
                            loadTalk(11);
                        } else if (currentArea == 2) {
                            loadTalk(12);
                        } else if (currentArea == 3) {
                            loadTalk(14);
                        } else if (currentArea == 4) {
                            loadTalk(16);
                        }
                        gameState = 2;
                    } else if (currentArea == 4 && currentRoom == 1) {
                        loadTalk(18);
                        gameState = 2;
                    } else {
                        gameState = 1;
                        timer.start((byte) 13, 10000L);
                        timer.start((byte) 8, 3000L);
                    }
                }
            }
        } else if (gameState == 2) {
            paintDialog(g);
        } else if (gameState == 6) {
            // Learn-magic sequence, stepped by screenSubState. The skill pickup enters at 10 after
            // a one-second pause, and the door refusal enters at 0.
            if (screenSubState == 10) {
                if (!timer.isRunning((byte) 9)) {
                    screenSubState = 0;
                }
            } else if (screenSubState == 0) {
                screenSubState = 1;
            } else if (screenSubState == 1) {
                paintDialog(g);
            } else if (screenSubState == 2) {
                screenSubState = 3;
                timer.start((byte) 9, 2000L);
                if (talkBubbleImage != null) {
                    talkBubbleImage = null;
                }
                if (portraitImage != null) {
                    portraitImage = null;
                }
            } else if (screenSubState == 3) {
                if (magicName != null && !magicName.equals("")) {
                    g.setClip(0, 0, 128, 160);
                    drawOutlinedText(g, "Learn " + magicName,
                            (128 - font.stringWidth("Learn " + magicName)) / 2,
                            magicNameY + mapData.offsetY - 20, 255, 255, 255, 200, 0, 0);
                    magicNameY--;
                    if (!timer.isRunning((byte) 9)) {
                        gameState = 1;
                    }
                } else {
                    gameState = 1;
                }
            }
        } else if (gameState == 1) {
            if (cleanRoomFlag) {
                if (timer.isRunning((byte) 8)) {
                    drawStageTitle(g, currentArea);
                }
            }
        } else if (gameState == 3) {
            // Closing: the bars close by 2 per frame, and in area 1 room 4 the hell stage starts
            // once they have fully shut.
            paintLetterbox(g);
            transitionOffset -= 2;
            if (transitionOffset < 0 && currentArea == 1 && currentRoom == 4) {
                startHell();
            }
            if (talkBubbleImage != null) {
                talkBubbleImage = null;
            }
            if (portraitImage != null) {
                portraitImage = null;
            }
        }
        // Door transitions wait until here so the whole frame is drawn with the old room. The
        // door's target position is already in pixels, and the loading screen then runs
        // startGameLevel through nextScreen 3.
        if (pendingRoomLoad) {
            currentArea = mapData.doors[targetDoorIndex].targetArea;
            currentRoom = mapData.doors[targetDoorIndex].targetRoom;
            startX = mapData.doors[targetDoorIndex].targetX;
            startY = mapData.doors[targetDoorIndex].targetY;
            loadLevel(mapData.doors[targetDoorIndex].scene, mapData.doors[targetDoorIndex].name,
                    mapData.doors[targetDoorIndex].roleFile);
            nextScreen = 3;
            setScreen(18);
            pendingRoomLoad = false;
        }
    }

    /**
     * First training stage: the guide walks to x 290 and, after the talk, on to 500, where the
     * stage ends (stageTrigger 1). loadTalk runs after setupStage, so stageStep is 1 when play
     * starts and the first leg uses stageDoorX[0].
     */
    public void startTraining1() {
        companionState = 0;
        loadLevel("bm1", "m0_0", "g0");
        stageDoorX[0] = 290;
        stageDoorX[1] = 500;
        setupStage(1, 10, 143, 1, 5);
        player.dir = 0;
        loadTalk(0);
    }

    /**
     * Second stage: every leg ends at x 240 and stageTrigger is 2. At the second stop paintStage
     * loads talk 2 and takes back the step loadTalk added, so the third leg ends the stage and
     * leads to the tutor.
     */
    public void startTraining2() {
        companionState = 0;
        loadLevel("bm1", "m0_1", "g0");
        stageDoorX[0] = 240;
        stageDoorX[1] = 240;
        stageDoorX[2] = 240;
        setupStage(1, 10, 143, 2, 6);
        loadTalk(1);
    }

    /**
     * Here loadTalk runs before setupStage resets stageStep, so play starts at step 0. Screen 9
     * follows the player rather than the guide: passing x 420 opens the preloaded talk, ending it
     * raises the step to 1, and passing 420 again ends the stage.
     */
    public void startTraining3() {
        loadLevel("bm1", "m0_3", "g0");
        player.dir = 0;
        companionState = 0;
        stageDoorX[0] = 420;
        loadTalk(3);
        setupStage(0, 230, 143, 1, 9);
    }

    /**
     * Screen 13 goes from its opening straight into talk 10; the companion is shown from the
     * start, and the second actor is turned to dir 1.
     */
    public void startTraining4() {
        loadLevel("bm1", "m0_4", "g0");
        companionState = 1;
        stageDoorX[0] = 220;
        stageDoorX[1] = 230;
        stageDoorX[2] = 230;
        setupStage(0, 190, 143, 1, 13);
        enemies[1].dir = 1;
        loadTalk(10);
    }

    /**
     * Screen 16 ends through nextScreen 20, which enters area 2 room 1.
     */
    public void startHell() {
        companionState = 0;
        stageDoorX[0] = 200;
        player.dir = 0;
        currentArea = 2;
        currentRoom = 1;
        loadLevel("bm1", "m0_5", "g0");
        setupStage(0, 230, 143, 1, 16);
        loadTalk(4);
    }

    /**
     * Screen 17 ends through nextScreen 21, which enters area 4 room 1.
     */
    public void startHeaven() {
        companionState = 0;
        currentArea = 0;
        stageDoorX[0] = 200;
        player.dir = 0;
        loadLevel("bm1", "m0_5", "g0");
        setupStage(0, 230, 143, 1, 17);
        loadTalk(5);
    }

    /**
     * The master stands as enemies[0] and the first leg ends at x 180 with stageTrigger 2, so
     * reaching it opens talk 6 instead of ending the screen. Timer 8 shows the stage title for
     * three seconds.
     */
    public void startTutor() {
        currentArea = 0;
        currentRoom = 0;
        loadLevel("null", "m0_2", "g0");
        setupStage(0, 10, 150, 2, 7);
        stageDoorX[0] = 180;
        currentLevelIndex = 0;
        masterState = 0;
        player.dir = 0;
        timer.start((byte) 8, 3000L);
        loadTalk(6);
    }

    /**
     * Common start of the training, story and tutor screens: loads the role file and map recorded
     * by loadLevel, turns the first enemy to guideDir, places the player at (x, y), centres the
     * camera and idles the player. stageStep is reset to 0 here, so a loadTalk called afterwards
     * leaves it at 1.
     */
    public void setupStage(int guideDir, int x, int y, int lastCheckpoint, int screen) {
        loadRole(roleFileName);
        loadMap(levelName, mapData);
        enemies[0].dir = guideDir;
        startX = x;
        startY = y;
        player.posX = startX;
        player.posY = startY;
        centerCamera();
        setPlayerState(0, 0, (byte) 0, 3000);
        transitionOffset = 0;
        stageStep = 0;
        this.stageTrigger = lastCheckpoint;
        gameState = 0;
        screenState = screen;
    }

    /**
     * Frame of a training or story stage. The camera y is forced to -30 every frame, and the
     * letterbox is always drawn, staying at 40 pixels while playing because the opening stops at
     * introFrames.
     */
    public void paintStage(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(232, 228, 187);
        g.fillRect(0, 0, 128, 160);
        mapData.offsetY = -30;
        mapData.drawBackLayer(g);
        paintTrainingActors(g);
        player.drawCurrent(g);
        mapData.drawFrontLayers(g);
        updatePlayer(g);
        paintLetterbox(g);
        if (gameState == 0) {
            introFrames = 40;
            if (transitionOffset < introFrames) {
                transitionOffset += 2;
                if (transitionOffset >= introFrames) {
                    if (screenState == 13) {
                        gameState = 2;
                    } else {
                        startRunning();
                    }
                }
            }
        } else if (gameState == 1) {
            // On screen 9 the player's own position ends each leg; elsewhere the guide walks
            // toward stageDoorX[stageStep - 1] at moveSpeed per frame while the player follows.
            if (screenState == 9) {
                if (player.posX > stageDoorX[stageStep]) {
                    if (stageStep == stageTrigger) {
                        gameState = 3;
                    } else {
                        gameState = 2;
                        setPlayerState(0, 0, (byte) 0, 3000);
                    }
                }
            } else {
                if (screenState == 5 && playerState != 1) {
                    playerState = 1;
                    player.setPart(3);
                }
                if (enemies[0].posX < stageDoorX[stageStep - 1]) {
                    enemies[0].posX = enemies[0].posX + moveSpeed;
                } else if (stageStep - 1 == stageTrigger) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                    gameState = 3;
                    if (screenState == 6) {
                        enemies[1].setPart(3);
                        enemies[1].playMode = 2;
                    }
                } else {
                    gameState = 2;
                    setPlayerState(0, 0, (byte) 0, 3000);
                    if (screenState == 5) {
                        enemies[0].dir = 0;
                    } else if (screenState == 6) {
                        // Screen 6, second stop: the new talk raises stageStep and the decrement
                        // undoes it, so when the talk ends handleStageKey's increment moves on to
                        // the last leg.
                        if (stageStep - 1 == 0) {
                            enemies[0].dir = 0;
                        } else if (stageStep - 1 == 1) {
                            loadTalk(2);
                            stageStep--;
                        }
                    }
                }
            }
        } else if (gameState == 2) {
            paintDialog(g);
            trackCamera();
        } else if (gameState == 3) {
            // Each stage names the screen that follows it; the loading screen then starts that
            // screen.
            if (screenState == 5) {
                nextScreen = 6;
            } else if (screenState == 6) {
                nextScreen = 7;
            } else if (screenState == 9) {
                nextScreen = 13;
            } else if (screenState == 13) {
                nextScreen = 19;
            } else if (screenState == 16) {
                nextScreen = 20;
            } else if (screenState == 17) {
                nextScreen = 21;
            }
            if (talkBubbleImage != null) {
                talkBubbleImage = null;
            }
            if (portraitImage != null) {
                portraitImage = null;
            }
            setScreen(18);
        }
    }

    /**
     * Black bars above 80 - transitionOffset and from 80 + transitionOffset down. At 0 the screen
     * is black, at 40 each bar is 40 pixels, and at 80 none shows; a negative value, as on the
     * loading screen, keeps the screen fully black.
     */
    public void paintLetterbox(Graphics g) {
        g.setClip(0, 0, 128, 80 - transitionOffset);
        g.setColor(0);
        g.fillRect(0, 0, 128, 80 - transitionOffset);
        g.setColor(0);
        g.setClip(0, 80 + transitionOffset, 128, 80 + transitionOffset);
        g.fillRect(0, 80 + transitionOffset, 128, 80 + transitionOffset);
    }

    /**
     * Restarts part 23 for the spark at effectX and effectY, which the hit checks set just before.
     */
    public void startHitEffect() {
        effectActive = 1;
        player.startPart(23);
    }

    public void paintEffect(Graphics g) {
        if (effectActive == 1) {
            player.drawPart(g, 23, effectX, effectY, 2, 0);
            if (!player.isPartPlaying(23)) {
                effectActive = 0;
            }
        }
    }

    /**
     * Frame of the tutor screen: the master and companion, the player, effects and HUD, then the
     * sub-state logic. In practice mode an armed advance waits for timer 10; otherwise timer 9
     * brings a random taunt every eight seconds while the master is idle.
     */
    public void paintTutor(Graphics g) {
        mapData.drawBackLayer(g);
        paintMaster(g);
        player.drawCurrent(g);
        mapData.drawFrontLayers(g);
        updatePlayer(g);
        paintEffect(g);
        paintHud(g);
        if (timer.isRunning((byte) 8)) {
            drawStageTitle(g, 0);
        }
        paintLetterbox(g);
        if (gameState == 0) {
            if (transitionOffset < 80) {
                transitionOffset += 2;
                if (transitionOffset >= 80) {
                    startRunning();
                }
            }
        } else if (gameState == 1) {
            // Reaching x 180 with stageStep 1 compares leg 0 with stageTrigger 2, so it opens the
            // tutor talk rather than ending the screen.
            if (player.posX > stageDoorX[stageStep - 1]) {
                if (stageStep - 1 == stageTrigger) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                    gameState = 3;
                } else {
                    gameState = 2;
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
            }
        } else if (gameState == 4) {
            if (talkSkip) {
                if (!timer.isRunning((byte) 10)) {
                    showTutorial(++currentLevelIndex);
                }
            } else if (!timer.isRunning((byte) 9)) {
                if (masterState == 0) {
                    showTutorial(randomInt(12, 15));
                }
                timer.start((byte) 9, 8000L);
            }
        } else if (gameState != 2 && gameState != 5) {
            if (gameState == 3) {
                if (talkBubbleImage != null) {
                    talkBubbleImage = null;
                }
                if (portraitImage != null) {
                    portraitImage = null;
                }
                nextScreen = 9;
                setScreen(18);
            }
        } else if (playerState != 20) {
            paintDialog(g);
        }
    }

    /**
     * Draws a title centred at y 80 in the large bold font with a white outline and black letters;
     * the Graphics font stays large afterwards.
     */
    public void drawStageTitle(Graphics g, int index) {
        g.setClip(0, 0, 128, 160);
        g.setFont(Font.getFont(0, 1, 16));
        drawOutlinedText(g, stageTitles[index], (128 - g.getFont().stringWidth(stageTitles[index])) / 2, 80, 255, 255, 255,
                0, 0, 0);
    }

    /**
     * Starting from 80, the bars close two pixels per frame down to 20, then the title shows for
     * two seconds on timer 8 before the menu returns.
     */
    public void paintGameOver(Graphics g) {
        paintLetterbox(g);
        if (transitionOffset > 20) {
            transitionOffset -= 2;
            if (transitionOffset <= 20) {
                timer.start((byte) 8, 2000L);
            }
        } else {
            drawStageTitle(g, 5);
            if (!timer.isRunning((byte) 8)) {
                setScreen(2);
            }
        }
    }

    /**
     * Draws the hp, mana, lives, area, room and score displays and runs the timed regeneration.
     * Each bar is drawn by blacking out the empty end of a full gauge image.
     */
    public void paintHud(Graphics g) {
        if (bloodImage == null) {
            bloodImage = loadImage("blood");
        }
        g.setClip(1, 1, 86, 20);
        g.drawImage(bloodImage, 1, 1, 0);
        g.setColor(0);
        // hp from 0 to 100 maps onto 50 pixels: with hp 60 the black block starts at x 37 and is
        // 20 pixels wide. Mana uses 25 pixels, one per 4 points.
        g.fillRect(7 + hp / 2, 5, 50 - hp / 2, 5);
        g.setColor(102, 102, 102);
        if (8 + hp / 2 < 55) {
            g.drawLine(8 + hp / 2, 6, 55, 6);
        }
        g.setColor(0);
        g.fillRect(7 + mana / 4, 13, 25 - mana / 4, 5);
        g.setColor(102, 102, 102);
        if (8 + mana / 4 < 30) {
            g.drawLine(8 + mana / 4, 14, 30, 14);
        }
        // Lives at the top; below them the area digit, glyph 10 of the level digit strip and the
        // room digit.
        drawDigit(78, 3, lives, 9, g);
        drawDigit(75, 13, 10, 9, g);
        drawDigit(67, 13, currentArea, 9, g);
        drawDigit(81, 13, currentRoom, 9, g);
        // Clears the score box before drawScore writes into it.
        g.setClip(89, 3, 52, 9);
        g.setColor(255, 255, 255);
        g.fillRect(89, 3, 52, 9);
        drawScore(g, score, 120);
        // The pause menu shows the HUD but holds the poison drain and the regeneration.
        if (screenState != 14) {
            updatePoison();
        }
        // Slow regeneration of hp and mana
        if (screenState != 14 && !timer.isRunning((byte) 13)) {
            hp += 10;
            if (hp > 100) {
                hp = 100;
            }
            mana += 10;
            if (mana > 100) {
                mana = 100;
            }
            timer.start((byte) 13, 10000L);
        }
        // The boss gauge holds 100 pixels for bossHpBar / 4: a boss at 200 hp leaves a black block
        // from x 64, 50 pixels wide. Once the boss is gone the bar reads 0.
        if (bossRoom) {
            if (bossRole != null) {
                bossHpBar = bossRole.hp;
            } else {
                bossHpBar = 0;
            }
            if (bossBloodImage == null) {
                bossBloodImage = loadImage("bossblood");
            }
            g.setClip(8, 145, 112, 13);
            g.drawImage(bossBloodImage, 8, 145, 0);
            g.setColor(0);
            g.setClip(8, 145, 110, 13);
            g.fillRect(14 + bossHpBar / 4, 149, 100 - bossHpBar / 4, 5);
            g.setColor(102, 102, 102);
            if (14 + bossHpBar / 4 < 113) {
                g.drawLine(13 + bossHpBar / 4, 150, 113, 150);
            }
            if (bossDown) {
                if (currentArea == 1 && currentRoom == 4) {
                    transitionOffset = 80;
                    gameState = 3;
                }
                bossDown = false;
            }
        }
    }

    /**
     * Drains 1 hp per play frame while countdownFrames lasts. Reaching 0 hp during the drain starts
     * the death sequence. The master's attack sets 30 frames, which costs up to 30 hp.
     */
    public void updatePoison() {
        if (countdownActive) {
            if (countdownFrames > 0) {
                countdownFrames--;
                if (hp > 0) {
                    hp--;
                } else {
                    countdownActive = false;
                    playerState = 20;
                    player.setPart(19);
                    deathOffset = 0;
                }
            } else {
                countdownActive = false;
            }
        }
    }

    /**
     * Digits come from horizontal strips with one cell per digit, 7 or 9 pixels wide. The strip is
     * drawn shifted left by size * digit and clipped to one cell, so digit 3 at size 7 draws the
     * strip at x - 21; other sizes draw nothing.
     */
    private void drawDigit(int x, int y, int digit, int size, Graphics g) {
        if (size == 7) {
            if (expDigitsImage == null) {
                expDigitsImage = loadImage("numexp");
            }
            g.setClip(x, y, 7, 7);
            g.drawImage(expDigitsImage, x - 7 * digit, y, 0);
        } else if (size == 9) {
            if (levelDigitsImage == null) {
                levelDigitsImage = loadImage("numlevel");
            }
            g.setClip(x, y, 9, 9);
            g.drawImage(levelDigitsImage, x - 9 * digit, y, 0);
        }
    }

    // Draws the number right to left, one digit per call
    public void drawScore(Graphics g, int value, int x) {
        // Each call draws value % 10 and moves 6 pixels left. From x 120 it draws at 120, 114,
        // 108, 102, 96 and 90, six digits with leading zeros, and stops at 88.
        if (x <= 88) {
            return;
        }
        drawDigit(x, 4, value % 10, 7, g);
        int rest = value / 10;
        x -= 6;
        drawScore(g, rest, x);
    }

    /**
     * Ends an opening: the player starts walking, on screens 5 and 6 the guide turns to dir 1, and
     * play begins.
     */
    public void startRunning() {
        playerState = 1;
        player.setPart(3);
        if (screenState == 5 || screenState == 6) {
            enemies[0].dir = 1;
        }
        gameState = 1;
    }

    /**
     * Per-frame player logic, run after drawing. It derives the attack settings from the shown
     * part, advances the state machine, applies gravity, moves the camera and handles falling out
     * of the map.
     */
    public void updatePlayer(Graphics g) {
        // Areas 3 and 4 take doors on contact; areas 1 and 2 check doors only when up is pressed.
        if (currentArea == 3 || currentArea == 4) {
            checkDoors();
        }
        resetCombos();
        if (knockbackActive) {
            if (!timer.isRunning((byte) 11)) {
                knockbackActive = false;
            }
        }
        // Parts 7 to 11, 13 and 15 can hurt. Damage and score rise along the combo, from 10 and
        // 100 for part 7 to 15 and 200 for part 9, and part 15 gives 20 and 250; part 13 deals 2
        // without changing the score. Each case also sets how the player's animation plays.
        switch (player.action) {
            case 2:
                player.playMode = 1;
                attackMode = 0;
                break;
            case 7:
                player.playMode = 2;
                attackMode = 1;
                attackPower = 10;
                attackScore = 100;
                break;
            case 8:
                player.playMode = 2;
                attackMode = 1;
                attackPower = 10;
                attackScore = 150;
                break;
            case 9:
                player.playMode = 2;
                attackMode = 1;
                attackPower = 15;
                attackScore = 200;
                break;
            case 10:
                player.playMode = 2;
                attackMode = 1;
                attackPower = 15;
                attackScore = 200;
                break;
            case 11:
                player.playMode = 2;
                attackMode = 1;
                attackPower = 15;
                attackScore = 150;
                break;
            case 12:
                player.playMode = 2;
                break;
            case 13:
                attackPower = 2;
                player.playMode = 2;
                attackMode = 1;
                break;
            case 14:
                player.playMode = 2;
                attackMode = 0;
                break;
            case 15:
                player.playMode = 2;
                attackMode = 1;
                attackPower = 20;
                attackScore = 250;
                break;
            case 19:
                player.playMode = 2;
                attackMode = 0;
                break;
            default:
                player.playMode = 0;
                attackMode = 0;
                break;
        }
        switch (playerState) {
            case 0:
                // Idle cycle: after 3000 ms of idle on timer 0 the player shows part 1 in state 5
                // for 500 ms, then returns to idle and the cycle repeats.
                if (!timer.isRunning((byte) 0)) {
                    setPlayerState(5, 1, (byte) 1, 500);
                }
                break;
            case 1:
                if (!noMoveLock) {
                    walk(4);
                }
                break;
            case 2:
                // A rush walks 6 pixels per frame for 500 ms and then stops, clearing the move
                // count so the next press starts a new double-press.
                if (!noMoveLock) {
                    walk(6);
                }
                if (!timer.isRunning((byte) 5)) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                    actionCounts[COMBO_MOVE] = 0;
                }
                break;
            case 4:
                if (!timer.isRunning((byte) 6)) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            case 5:
                if (!timer.isRunning((byte) 1)) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            case 6:
                // Part 2 is the take-off set by beginAction; the jump only moves once that part
                // has finished and part 5 is shown.
                if (player.action != 2) {
                    jump(moveMode);
                }
                if (!player.isAnimating()) {
                    player.setPart(5);
                }
                break;
            case 9:
                if (!player.isAnimating()) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            // The air stoneman falls only after part 14 has finished, starting from speed 0.
            case 10:
                if (player.action == 14 && !player.isAnimating()) {
                    playerState = 11;
                    jumpSpeed = 0;
                    jumping = false;
                }
                break;
            case 11:
                fallStoneman();
                break;
            case 12:
                if (!player.isAnimating()) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            case 13:
                if (!player.isAnimating()) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            case 14:
                // Queued swings play in the order 8 then 9 as each animation ends; with none
                // queued the combo ends in idle.
                if (!player.isAnimating()) {
                    if (secondAttackQueued) {
                        player.setPart(8);
                        secondAttackQueued = false;
                    } else if (thirdAttackQueued) {
                        player.setPart(9);
                        thirdAttackQueued = false;
                    } else {
                        setPlayerState(0, 0, (byte) 0, 3000);
                    }
                }
                break;
            case 15:
            case 23:
                if (!player.isAnimating()) {
                    setPlayerState(0, 0, (byte) 0, 3000);
                }
                break;
            case 19:
                updateKnockback();
                break;
            case 20:
                // The dying player rises by a growing step: deathOffset grows by moveSpeed each
                // frame and the whole offset is subtracted from y, so with moveSpeed 4 the rise
                // lasts 45 frames. Then a life is spent; with lives left hp, mana and the drain
                // reset and the player respawns, otherwise the game ends.
                if (!player.isAnimating()) {
                    if (deathOffset < 180) {
                        deathOffset += moveSpeed;
                        player.posY = player.posY - deathOffset;
                    } else {
                        lives--;
                        if (lives > 0) {
                            countdownActive = false;
                            hp = 100;
                            mana = 100;
                            respawn();
                            if (screenState == 7) {
                                player.dir = 0;
                                player.setPart(0);
                                screenState = 7;
                            } else {
                                screenState = 3;
                            }
                        } else {
                            setScreen(12);
                        }
                    }
                }
                break;
            case 21:
                drift();
                break;
            default:
                break;
        }
        // States that drive their own vertical motion skip gravity: jumping, stoneman start and
        // fall, knockback and dying.
        if (playerState != 6 && playerState != 11 && playerState != 10 && playerState != 19 && playerState != 20) {
            applyGravity();
        }
        // On a moving platform the camera follows gently at one pixel per frame; otherwise it uses
        // the faster dead-zone scroll.
        if (playerState != 20) {
            if (!onPlatform) {
                scrollCamera();
            } else {
                trackCamera();
            }
        }
        // Falling out of the map costs hp
        if (player.posY >= mapData.rows * 16 && playerState != 20) {
            // Falling out costs 20 hp and respawns the player; when that empties hp, the player
            // dies instead.
            hp -= 20;
            if (hp <= 0) {
                hp = 0;
                playerState = 20;
                player.setPart(19);
                deathOffset = 0;
            } else {
                respawn();
            }
        }
    }

    /**
     * Keeps the player between screen x 42 and 84 and screen y 53 and 106, moving the camera 2
     * pixels per frame, or 4 once the player is outside 32 to 96 horizontally or above 40. Each
     * move only starts while the map still extends past that screen edge.
     */
    public void scrollCamera() {
        if (player.posX + mapData.offsetX < 42 && mapData.offsetX < 0) {
            if (player.posX + mapData.offsetX < 32) {
                mapData.offsetX = mapData.offsetX + 4;
            } else {
                mapData.offsetX = mapData.offsetX + 2;
            }
        } else if (player.posX + mapData.offsetX > 84 && mapData.offsetX + mapData.columns * 16 > 128) {
            if (player.posX + mapData.offsetX > 96) {
                mapData.offsetX = mapData.offsetX - 4;
            } else {
                mapData.offsetX = mapData.offsetX - 2;
            }
        }
        if (player.posY + mapData.offsetY < 53 && mapData.offsetY < 0) {
            if (player.posY + mapData.offsetY < 40) {
                mapData.offsetY = mapData.offsetY + 4;
            } else {
                mapData.offsetY = mapData.offsetY + 2;
            }
        } else if (player.posY + mapData.offsetY > 106 && mapData.offsetY + mapData.rows * 16 > 160) {
            // A fast fall (jumpSpeed above 4) scrolls by the fall speed so the player stays on
            // screen, then clamps so the map bottom lines up with the screen bottom.
            if (jumpSpeed > 4) {
                mapData.offsetY = mapData.offsetY - jumpSpeed;
                if (mapData.offsetY + mapData.rows * 16 < 160) {
                    mapData.offsetY = -(mapData.rows * 16 - 160);
                }
            } else {
                mapData.offsetY = mapData.offsetY - 2;
            }
        }
    }

    /**
     * Gentle follow used on platforms and in stage talks: one pixel per frame until the player's
     * screen position is within x 58 to 70 and y 74 to 86, limited by the map edges.
     */
    public void trackCamera() {
        if (player.posX + mapData.offsetX > 70) {
            if (mapData.columns * 16 + mapData.offsetX > 128) {
                mapData.offsetX = mapData.offsetX - 1;
            }
        } else if (player.posX + mapData.offsetX < 58 && mapData.offsetX < 0) {
            mapData.offsetX = mapData.offsetX + 1;
        }
        if (player.posY + mapData.offsetY > 86) {
            if (mapData.rows * 16 + mapData.offsetY > 160) {
                mapData.offsetY = mapData.offsetY - 1;
            }
        } else if (player.posY + mapData.offsetY < 74 && mapData.offsetY < 0) {
            mapData.offsetY = mapData.offsetY + 1;
        }
    }

    /**
     * Snaps the camera so the player is at screen (64, 80), or to the map edge when the player is
     * near it. On a 640-pixel-wide map, x 300 gives offsetX -236 and x 600 gives -(640 - 128) =
     * -512.
     */
    public void centerCamera() {
        if (player.posX > 64 && mapData.columns * 16 - player.posX > 64) {
            mapData.offsetX = -(player.posX - 64);
        } else if (player.posX <= 64) {
            mapData.offsetX = 0;
        } else if (mapData.columns * 16 - player.posX <= 64) {
            mapData.offsetX = -(mapData.columns * 16 - 128);
        }
        if (player.posY >= 80 && mapData.rows * 16 - player.posY >= 80) {
            mapData.offsetY = -(player.posY - 80);
        } else if (player.posY < 80) {
            mapData.offsetY = 0;
        } else if (mapData.rows * 16 - player.posY < 80) {
            mapData.offsetY = -(mapData.rows * 16 - 160);
        }
    }

    /**
     * Puts the player 10 pixels above the start in the falling state with speed 0, so applyGravity
     * lands it over the next frames.
     */
    public void respawn() {
        player.posX = startX;
        player.posY = startY - 10;
        centerCamera();
        jumpSpeed = 0;
        playerState = 21;
        player.setPart(6);
    }

    /**
     * New game values for both menu modes; the level itself is loaded later through the loading
     * screen.
     */
    public void resetProgress() {
        lives = 5;
        score = 0;
        hp = 100;
        mana = 100;
        currentArea = 0;
        currentRoom = 0;
        hasMagicFire = false;
        hasOfferingAttack = false;
        hasFreezing = false;
    }

    /**
     * Draws and updates each live enemy inside the map's visible tile window; types 15 and 16 are
     * drawn wherever they are. Movement and hits run only during play.
     */
    public void paintEnemies(Graphics g) {
        if (enemies == null) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                if (enemies[i].hp > 0) {
                    if (enemies[i].posX < mapData.endCol * 16 && enemies[i].posX > mapData.startCol * 16
                            && enemies[i].posY < (mapData.endRow + 1) * 16 && enemies[i].posY > mapData.startRow * 16
                            || enemies[i].roleType == 15 || enemies[i].roleType == 16) {
                        enemies[i].drawActor(g);
                        if (gameState == 1) {
                            // Types 9, 10, 11, 12, 18 and 19 and any frozen enemy skip the walking
                            // AI. Type 18 only switches between parts 0 and 1 by the player's
                            // distance, types 9 and 19 fly toward the player, and the rest stand
                            // still; all of them can still be hit.
                            if (enemies[i].roleType != 10 && enemies[i].roleType != 11 && enemies[i].roleType != 12
                                    && enemies[i].roleType != 9 && enemies[i].roleType != 18
                                    && enemies[i].roleType != 19 && !enemies[i].frozen) {
                                updateEnemyAi(i);
                            } else if (enemies[i].roleType != 9 && enemies[i].roleType != 19) {
                                if (enemies[i].roleType == 18) {
                                    if (Math.abs(enemies[i].posX - player.posX) < enemies[i].attackRange) {
                                        if (enemies[i].action != 1) {
                                            enemies[i].setPart(1);
                                        }
                                    } else if (enemies[i].action != 0) {
                                        enemies[i].setPart(0);
                                    }
                                }
                            } else {
                                updateFlyer(i);
                            }
                            checkEnemyHits(i);
                        }
                    }
                } else if (enemies[i].dying) {
                    enemies[i].drawDeath(g);
                } else if (enemies[i].hitPending) {
                    enemies[i] = null;
                    System.gc();
                } else if (enemies[i].roleType == 11) {
                    enemies[i].drawPart(g, 1, enemies[i].posX, enemies[i].posY, 0, 0);
                }
            }
        }
    }

    /**
     * Same phases as an enemy, plus a wait: when the boss has no hp and is neither dying nor
     * cleared, its defeat talk starts once the 3000 ms that damageBoss put on timer 8 have passed.
     */
    public void paintBoss(Graphics g) {
        if (bossRole == null) {
            return;
        }
        if (bossRole.hp > 0) {
            bossRole.drawActor(g);
            if (gameState == 1) {
                checkBossHits();
            }
        } else if (bossRole.dying) {
            bossRole.drawDeath(g);
        } else if (bossRole.hitPending) {
            bossRole = null;
            System.gc();
        } else {
            if (!timer.isRunning((byte) 8)) {
                gameState = 2;
            }
            bossRole.drawActor(g);
        }
    }

    /**
     * Applies the player's hits to one enemy. A melee hit lands once per swing through hitFlag,
     * except during part 13, which keeps hitting every frame.
     */
    public void checkEnemyHits(int index) {
        if (attackMode == 1 && !enemies[index].hitFlag && checkAttackHit(enemies[index]) == 1) {
            if (player.action != 13) {
                enemies[index].hitFlag = true;
            }
            startHitEffect();
            damageEnemy(index);
        }
        // The freeze shot uses a 6 by 6 box around its centre, cannot freeze types 10, 11 and 12,
        // and is used up by the first enemy it touches; the freeze lasts 5000 ms.
        if (freezeShotActive && enemies[index].roleType != 10 && enemies[index].roleType != 11
                && enemies[index].roleType != 12
                && 1 == checkAreaHit(freezeShotX - 3, freezeShotY - 3, 6, 6, enemies[index], enemies[index].posX,
                        enemies[index].posY)) {
            enemies[index].frozen = true;
            enemies[index].frozenTime = System.currentTimeMillis();
            effectX = freezeShotX;
            effectY = freezeShotY;
            startHitEffect();
            freezeShotActive = false;
        }
        if (enemies[index].frozen && System.currentTimeMillis() - enemies[index].frozenTime > 5000L) {
            enemies[index].frozen = false;
        }
        // The offering area spans 50 by 20 pixels above its spot and deals 1 per frame to
        // everything inside while the effect runs.
        if (magicActive && 1 == checkAreaHit(magicX - 25, magicY - 20, 50, 20, enemies[index], enemies[index].posX,
                enemies[index].posY)) {
            attackPower = 1;
            damageEnemy(index);
        }
    }

    /**
     * Same as for enemies, without the freeze shot.
     */
    public void checkBossHits() {
        if (attackMode == 1 && !bossRole.hitFlag && checkAttackHit(bossRole) == 1) {
            if (player.action != 13) {
                bossRole.hitFlag = true;
            }
            startHitEffect();
            damageBoss();
        }
        if (magicActive && 1 == checkAreaHit(magicX - 25, magicY - 20, 50, 20, bossRole, bossRole.posX,
                bossRole.posY)) {
            attackPower = 1;
            damageBoss();
        }
    }

    /**
     * Walking enemy logic. With dir 0 an enemy looks toward smaller x, so the player counts as in
     * front when on that side. Within attackRange and 8 pixels vertically it arms an attack,
     * within attackRange + 20 and 16 pixels it approaches, and otherwise it patrols; none of these
     * start while an attack is armed.
     */
    public void updateEnemyAi(int index) {
        if ((enemies[index].posX >= player.posX && enemies[index].posX - player.posX <= enemies[index].attackRange
                && enemies[index].dir == 0
                || enemies[index].posX <= player.posX
                        && player.posX - enemies[index].posX <= enemies[index].attackRange && enemies[index].dir == 1)
                && Math.abs(enemies[index].posY - player.posY) < 8 && enemies[index].roleType != 22
                && enemies[index].roleType != 28) {
            // Arming only records the time. The attack starts once stateDuration ms have passed.
            if (playerState != 19 && !enemies[index].attackPending) {
                enemies[index].attackPending = true;
                enemies[index].attackStartTime = System.currentTimeMillis();
            }
        } else if ((enemies[index].posX >= player.posX
                && enemies[index].posX - player.posX <= enemies[index].attackRange + 20 && enemies[index].dir == 0
                || enemies[index].posX <= player.posX
                        && player.posX - enemies[index].posX <= enemies[index].attackRange + 20
                        && enemies[index].dir == 1)
                && Math.abs(enemies[index].posY - player.posY) < 16) {
            if (playerState != 19 && !enemies[index].attackPending) {
                enemies[index].approach(player.posX);
            }
        } else if (!enemies[index].attackPending) {
            enemies[index].patrol();
        }
        // Types 5, 23 and 25 always turn toward the player.
        if (enemies[index].roleType == 5 || enemies[index].roleType == 23 || enemies[index].roleType == 25) {
            if (enemies[index].posX >= player.posX) {
                enemies[index].dir = 0;
            } else {
                enemies[index].dir = 1;
            }
        }
        // The armed attack becomes active stateDuration milliseconds after arming.
        if (enemies[index].attackPending
                && System.currentTimeMillis() - enemies[index].attackStartTime > enemies[index].stateDuration
                && !enemies[index].active) {
            enemies[index].setActive(true);
        }
        // No ground ahead: turn around
        if (checkCollision(0, 1, 0, enemies[index], 0, 5) == 0) {
            // The mode 1 probe tests the ground cell 5 pixels below the enemy's position; without
            // floor the enemy steps back 5 pixels and turns, and a type 7 in part 2 also drops its
            // attack.
            if (enemies[index].dir == 0) {
                enemies[index].posX = enemies[index].posX + 5;
                enemies[index].dir = 1;
            } else {
                enemies[index].posX = enemies[index].posX - 5;
                enemies[index].dir = 0;
            }
            if (enemies[index].roleType == 7 && enemies[index].currentPart == 2) {
                enemies[index].setActive(false);
                enemies[index].setPart(0);
                enemies[index].attackPending = false;
            }
        }
    }

    /**
     * Within attackRange in x and of player y + 10 in y, the flyer moves one pixel per frame on
     * each axis toward a point 16 pixels above the player. It holds still while the player is in a
     * stoneman state, knocked back or still recovering.
     */
    public void updateFlyer(int index) {
        if (Math.abs(enemies[index].posX - player.posX) < enemies[index].attackRange
                && Math.abs(enemies[index].posY - player.posY - 10) < enemies[index].attackRange) {
            if (enemies[index].roleType == 19 && enemies[index].action != 1) {
                enemies[index].setPart(1);
            }
            if (playerState != 4 && playerState != 12 && playerState != 10 && playerState != 11 && playerState != 19
                    && !knockbackActive) {
                if (enemies[index].posX > player.posX) {
                    enemies[index].dir = 0;
                    enemies[index].posX = enemies[index].posX - 1;
                } else {
                    enemies[index].dir = 1;
                    enemies[index].posX = enemies[index].posX + 1;
                }
                if (enemies[index].posY > player.posY - 16) {
                    enemies[index].posY = enemies[index].posY - 1;
                } else {
                    enemies[index].posY = enemies[index].posY + 1;
                }
            }
        }
    }

    /**
     * Subtracts attackPower and adds attackScore for every hit. A kill with a drop table spawns
     * one item in the first free of the 20 drop slots, 10 pixels left of the enemy; when every
     * slot is taken nothing drops.
     */
    public void damageEnemy(int index) {
        enemies[index].hp -= attackPower;
        score += attackScore;
        if (enemies[index].hp <= 0) {
            enemies[index].setDying(true);
            if (enemies[index].roleType == 8) {
                shakeOffset = 0;
            }
            if (enemies[index].dropTable != null) {
                for (int slot = 0; slot < 20; slot++) {
                    if (dropItems[slot] == null) {
                        dropItems[slot] = new Player(mapData);
                        copyRole(dropItems[slot], goodsRole, enemies[index].posX - 10, enemies[index].posY);
                        dropStates[slot][2] = rollDrop(index);
                        dropStates[slot][0] = itemParts[dropStates[slot][2]][0];
                        dropStates[slot][1] = itemParts[dropStates[slot][2]][1];
                        spawnDrop(slot);
                        return;
                    }
                }
                return;
            }
        }
    }

    /**
     * On the killing blow the defeat talk is loaded, which moves stageStep to 2, and timer 8 gets
     * 3000 ms before paintBoss shows it.
     */
    public void damageBoss() {
        bossRole.hp -= attackPower;
        score += attackScore;
        if (bossRole.hp <= 0) {
            bossRole.setDying(true);
            if (bossRole.roleType == 14) {
                loadTalk(13);
            } else if (bossRole.roleType == 15) {
                loadTalk(15);
            } else if (bossRole.roleType == 16) {
                loadTalk(17);
            }
            timer.start((byte) 8, 3000L);
            bossRole.onDefeated();
        }
    }

    /**
     * Runs every drop slot through its phases: falling with updateDropFall, resting until the
     * player touches it, then playing the pickup part once before the slot is freed.
     */
    public void paintDrops(Graphics g) {
        for (int i = 0; i < 20; i++) {
            if (dropItems[i] != null) {
                if (dropStates[i][5] != 0) {
                    dropItems[i].drawCurrent(g);
                }
                if (dropStates[i][5] == 1) {
                    updateDropFall(i);
                } else if (dropStates[i][5] == 2) {
                    if (checkPickup(dropItems[i].posX, dropItems[i].posY, dropItems[i]) == 1) {
                        dropStates[i][5] = 3;
                        dropItems[i].setPart(dropStates[i][1]);
                        dropItems[i].playMode = 2;
                        switch (dropStates[i][2]) {
                            case ITEM_SCORE:
                                score += 200;
                                break;
                            case ITEM_LIFE:
                                lives++;
                                break;
                            case ITEM_HP:
                                hp += 30;
                                if (hp > 100) {
                                    hp = 100;
                                }
                                break;
                            case ITEM_FULL_HP:
                                hp = 100;
                                break;
                            case ITEM_MANA:
                                mana += 30;
                                if (mana > 100) {
                                    mana = 100;
                                }
                                break;
                            // A skill item teaches the magic of the current room number
                            // (currentRoom).
                            case ITEM_SKILL:
                                // The skill pickup opens the learn-magic sequence one second later
                                // and loads the master's role for the talk.
                                gameState = 6;
                                screenSubState = 10;
                                loadRole("shifu");
                                timer.start((byte) 9, 1000L);
                                learnMagic(currentRoom);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (dropStates[i][5] == 3 && !dropItems[i].isAnimating()) {
                    dropStates[i][5] = 0;
                    dropItems[i] = null;
                }
            }
        }
    }

    /**
     * dropTable holds dropCount pairs of item type and weight. A roll from 1 to 100 picks the
     * first pair whose running weight total reaches it: with pairs (0, 50) and (2, 30), a roll of
     * 65 gives type 2 and 90 falls through to ITEM_SCORE.
     */
    public int rollDrop(int index) {
        int roll = randomInt(1, 100);
        int total = 0;
        int count = enemies[index].dropCount;
        for (int i = 0; i < count * 2; i += 2) {
            total += enemies[index].dropTable[i + 1];
            if (total >= roll) {
                return enemies[index].dropTable[i];
            }
        }
        return ITEM_SCORE;
    }

    /**
     * Starts the drop rising at speed -8 from its spawn y.
     */
    public void spawnDrop(int slot) {
        dropItems[slot].setPart(dropStates[slot][0]);
        dropItems[slot].playMode = 0;
        dropStates[slot][3] = dropItems[slot].posY;
        dropStates[slot][6] = 1;
        dropStates[slot][4] = -8;
        dropStates[slot][5] = 1;
    }

    /**
     * While rising the speed climbs from -8 but never above -2, so the drop moves 7, 6, 5 and 4
     * pixels up, 22 in all; once it is 20 or more above its spawn y it turns to falling at speed
     * 1, which grows to at most 16.
     */
    public void updateDropFall(int slot) {
        dropStates[slot][4]++;
        if (dropStates[slot][6] == 1) {
            if (dropStates[slot][4] > -2) {
                dropStates[slot][4] = -2;
            }
            if (dropStates[slot][3] - dropItems[slot].posY >= 20) {
                dropStates[slot][6] = 0;
                dropStates[slot][4] = 1;
            }
        } else if (dropStates[slot][4] > 16) {
            dropStates[slot][4] = 16;
        }
        if (dropItems[slot].posY - 10 < mapData.rows * 16) {
            dropItems[slot].posY = dropItems[slot].posY + dropStates[slot][4];
        }
        // Landing uses probe mode 100 with the current speed and snaps the drop to landedY.
        if (checkCollision(0, 100, dropStates[slot][4], dropItems[slot], 0, 0) == 1) {
            dropItems[slot].posY = landedY;
            dropStates[slot][5] = 2;
        }
    }

    /**
     * Tests the player's attack box against the target's box 0. On a hit the spark goes halfway
     * between the target box's left and top edges and the attack box's right and bottom edges:
     * target x 100 with attack box x 90, width 20 gives effectX 105.
     */
    public int checkAttackHit(Player target) {
        int[] attackBox = player.getAttackBox();
        if (attackBox == null) {
            return 0;
        }
        int[] box = target.getBox(0);
        if (box == null) {
            return 0;
        }
        if (intersects(box[0], box[1], box[2], box[3], attackBox[0], attackBox[1], attackBox[2], attackBox[3])) {
            effectX = box[0] + (attackBox[0] + attackBox[2] - box[0]) / 2;
            effectY = box[1] + (attackBox[1] + attackBox[3] - box[1]) / 2;
            return 1;
        }
        return 0;
    }

    /**
     * Tests a fixed rectangle against the target's box 0; a role without a box is never hit.
     */
    public int checkAreaHit(int x, int y, int width, int height, Player target, int targetX, int targetY) {
        int[] box = target.getBox(0);
        if (box == null) {
            return 0;
        }
        if (intersects(box[0], box[1], box[2], box[3], x, y, width, height)) {
            return 1;
        }
        return 0;
    }

    /**
     * Screen 13 always draws the second actor. Elsewhere it appears only while companionState is
     * 1: when its part 2 ends the guide turns to dir 1 and the companion idles, and when its part
     * 3 ends it is hidden again.
     */
    public void paintTrainingActors(Graphics g) {
        enemies[0].drawActor(g);
        if (screenState == 13) {
            enemies[1].drawActor(g);
        } else if (companionState == 1) {
            enemies[1].drawActor(g);
            if (enemies[1].action == 2) {
                if (!enemies[1].isAnimating()) {
                    enemies[0].dir = 1;
                    enemies[1].setPart(0);
                    enemies[1].playMode = 0;
                }
            } else if (enemies[1].action == 3 && !enemies[1].isAnimating()) {
                companionState = 0;
            }
        }
    }

    /**
     * Draws and runs the tutor's master (index 0) and the other actor (index 1). Striking the idle
     * master starts his counter: his hurt part, 1.5 s hidden, a reappearance 35 pixels right of
     * the player with a taunt, then an attack that drains hp for 30 frames and knocks the player
     * back, and finally a retreat to x 230 and a return to idle.
     */
    public void paintMaster(Graphics g) {
        for (int i = 0; i < 2; i++) {
            // The master is hidden in states 2 and 6, between his moves.
            if (i == 1 || i == 0 && masterState != 2 && masterState != 6) {
                enemies[i].drawActor(g);
            }
            if (i == 0) {
                if (masterState == 1) {
                    if (!enemies[i].isAnimating()) {
                        masterState = 2;
                        timer.start((byte) 7, 1500L);
                    }
                } else if (masterState == 2) {
                    if (!timer.isRunning((byte) 7)) {
                        masterState = 3;
                        enemies[0].posX = player.posX + 35;
                        enemies[0].setPart(2);
                        enemies[0].playMode = 2;
                        timer.start((byte) 7, 1500L);
                        showTutorial(randomInt(20, 22));
                    }
                } else if (masterState == 3) {
                    if (!enemies[i].isAnimating()) {
                        enemies[0].setPart(0);
                        enemies[0].playMode = 0;
                    }
                    // The attack also returns the tutor to practice mode, which closes any taunt
                    // still on screen.
                    if (!timer.isRunning((byte) 7)) {
                        gameState = 4;
                        masterState = 4;
                        enemies[0].setPart(1);
                        enemies[0].playMode = 2;
                        countdownActive = true;
                        countdownFrames = 30;
                    }
                } else if (masterState == 4) {
                    shake();
                    // The knockback pushes the player away from the master: right when the master
                    // stands to its left.
                    if (!enemies[i].isAnimating()) {
                        int dir = 0;
                        if (enemies[0].posX < player.posX) {
                            dir = 1;
                        }
                        knockBack(0, dir);
                        masterState = 5;
                        enemies[0].setPart(3);
                        enemies[0].playMode = 2;
                        shakeOffset = 0;
                    }
                } else if (masterState == 5) {
                    if (!enemies[i].isAnimating()) {
                        masterState = 6;
                        enemies[0].setPart(2);
                        enemies[0].playMode = 2;
                        timer.start((byte) 7, 1000L);
                    }
                } else if (masterState == 6) {
                    if (!timer.isRunning((byte) 7)) {
                        enemies[0].posX = 230;
                        enemies[0].setPart(2);
                        enemies[0].playMode = 2;
                        masterState = 7;
                    }
                } else if (masterState == 7 && !enemies[i].isAnimating()) {
                    enemies[0].posX = 230;
                    enemies[0].setPart(0);
                    enemies[0].playMode = 0;
                    masterState = 0;
                    talkSkip = savedTalkSkip;
                    timer.start((byte) 10, 3000L);
                }
                if (player.posX > enemies[0].posX) {
                    enemies[0].dir = 1;
                } else {
                    enemies[0].dir = 0;
                }
            }
            // Both actors take hits with a spark and hitFlag, but only the idle master reacts;
            // talkSkip is held off during his counter so the step does not advance mid-fight.
            if (attackMode == 1 && !enemies[i].hitFlag && checkAttackHit(enemies[i]) == 1) {
                enemies[i].hitFlag = true;
                startHitEffect();
                if (i == 0 && masterState == 0) {
                    masterState = 1;
                    savedTalkSkip = talkSkip;
                    talkSkip = false;
                    enemies[0].setPart(3);
                    enemies[0].playMode = 2;
                }
            }
        }
    }

    /**
     * Lets a new swing hit again: cancels the spark and clears hitFlag on living enemies and on
     * the boss.
     */
    public void clearHitFlags() {
        effectActive = 0;
        if (enemies == null) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].hp > 0) {
                enemies[i].hitFlag = false;
            }
        }
        if (bossRoom && bossRole != null) {
            bossRole.hitFlag = false;
        }
    }

    public int checkPickup(int x, int y, Player item) {
        int[] box = player.getBox(0);
        if (box == null) {
            return 0;
        }
        int[] itemBox = item.getBox(0);
        if (itemBox == null) {
            return 0;
        }
        if (intersects(box[0], box[1], box[2], box[3], itemBox[0], itemBox[1], itemBox[2], itemBox[3])) {
            return 1;
        }
        return 0;
    }

    /**
     * Falls with speed growing by 1 up to 16 per frame; landing on floor or on top of a solid tile
     * snaps to landedY and starts part 15 in state 12.
     */
    public void fallStoneman() {
        jumpSpeed++;
        if (jumpSpeed > 16) {
            jumpSpeed = 16;
        }
        player.posY = player.posY + jumpSpeed;
        int hit = checkCollision(0, 0, jumpSpeed, player, 0, 0);
        if (hit == 1 || hit == 3) {
            player.posY = landedY;
            playerState = 12;
            jumpSpeed = 0;
            player.setPart(15);
        }
    }

    /**
     * The first call after jumping was cleared takes startSpeed and the start y. While rising the
     * speed goes up by one per frame but stays at -2 or faster upward until the rise reaches
     * height; then it drops to 0 and falling accelerates to 16. For jump's -10 and 52 the steps
     * are 9, 8, 7, 6, 5, 4, 3, 2, 2, 2, 2 and 2 pixels, 52 in all, and the peak comes on the next
     * frame.
     */
    public void updateJump(int startSpeed, int height) {
        if (!jumping) {
            jumpSpeed = startSpeed;
            jumpStartY = player.posY;
            jumping = true;
        }
        jumpSpeed++;
        if (jumpPeak) {
            if (jumpSpeed > 16) {
                jumpSpeed = 16;
            }
        } else {
            if (jumpSpeed > -2) {
                jumpSpeed = -2;
            }
            if (jumpStartY - player.posY >= height) {
                jumpPeak = true;
                jumpSpeed = 0;
            }
        }
        player.posY = player.posY + jumpSpeed;
    }

    /**
     * Probes with the current speed and ends the jump on any contact, snapping to landedY. Floor
     * or the top of a solid tile gives landing state 9; a side wall or ceiling turns the jump into
     * a fall (state 21). Mode 1, used after knockback, keeps knockbackActive for one more second.
     */
    public void checkLanding(int mode) {
        int hit = checkCollision(0, 0, jumpSpeed, player, 0, 0);
        if (hit != 0) {
            jumping = false;
            jumpSpeed = 0;
            jumpPeak = false;
            player.posY = landedY;
            if (mode == 1) {
                timer.start((byte) 11, 1000L);
            }
            if (hit != 1 && hit != 3) {
                if (hit == 4 || hit == 5) {
                    playerState = 21;
                    player.setPart(6);
                }
            } else {
                setPlayerState(9, 2, (byte) 0, 3000);
            }
        }
    }

    /**
     * dir 0 walks right, any other value left.
     */
    public void walk(int step) {
        if (player.dir == 0) {
            moveRight(step);
        } else {
            moveLeft(step);
        }
    }

    /**
     * Stays 10 pixels inside the map's right edge. When not on a platform, a probe 4 pixels ahead
     * that hits a solid tile (3) takes the step back.
     */
    public void moveRight(int step) {
        if (player.posX + step + 10 < mapData.columns * 16) {
            player.posX = player.posX + step;
            if (!onPlatform && checkCollision(0, 100, step, player, 4, 0) == 3) {
                player.posX = player.posX - step;
            }
        }
    }

    /**
     * Keeps x above step + 10; the wall probe works as in moveRight, 4 pixels to the left.
     */
    public void moveLeft(int step) {
        if (player.posX > step + 10) {
            player.posX = player.posX - step;
            if (!onPlatform && checkCollision(0, 100, step, player, -4, 0) == 3) {
                player.posX = player.posX + step;
            }
        }
    }

    /**
     * Moves 3 pixels while an arrow key is held in the air; does nothing when driftDirection is 2.
     */
    public void drift() {
        if (driftDirection == 3) {
            moveRight(3);
        } else if (driftDirection == 1) {
            moveLeft(3);
        }
    }

    /**
     * One frame of a jump: vertical step, horizontal step chosen by direction, then the landing
     * check.
     */
    public void jump(int direction) {
        updateJump(-10, 52);
        switch (direction) {
            case 1:
                moveLeft(moveAmount);
                break;
            case 2:
                drift();
                break;
            case 3:
                moveRight(moveAmount);
                break;
            default:
                break;
        }
        checkLanding(0);
    }

    /**
     * kind 0 to 2 chooses the hurt part. The state lasts until updateKnockback lands, and timer 11
     * keeps knockbackActive for 2000 ms.
     */
    public static void knockBack(int kind, int dir) {
        if (kind == 0) {
            player.setPart(16);
        } else if (kind == 1) {
            player.setPart(17);
        } else if (kind == 2) {
            player.setPart(18);
        }
        playerState = 19;
        knockbackDir = dir;
        knockbackActive = true;
        timer.start((byte) 11, 2000L);
    }

    /**
     * A short hop: with -4 and 10 it rises 3 pixels and then 2 per frame until at least 10 are
     * reached, while sliding 4 pixels per frame in knockbackDir.
     */
    public void updateKnockback() {
        updateJump(-4, 10);
        if (knockbackDir == 0) {
            moveLeft(4);
        } else if (knockbackDir == 1) {
            moveRight(4);
        }
        checkLanding(1);
    }

    /**
     * Probes 3 pixels below the player with the current speed. Without support the player starts
     * falling once (state 21, part 6) and accelerates to 16; on contact after a fall it snaps to
     * landedY with speed 1 and plays the landing unless a stoneman landing is running.
     */
    public void applyGravity() {
        if (checkCollision(0, 0, jumpSpeed, player, 0, 3) == 0) {
            if (!falling) {
                playerState = 21;
                player.setPart(6);
                falling = true;
            }
            jumpSpeed++;
            if (jumpSpeed > 16) {
                jumpSpeed = 16;
            }
            player.posY = player.posY + jumpSpeed;
        } else if (falling) {
            falling = false;
            player.posY = landedY;
            jumpSpeed = 1;
            if (playerState != 12) {
                setPlayerState(9, 2, (byte) 0, 3000);
            }
        }
    }

    /**
     * Stores the key for the handlers and dispatches; any exception is printed here instead of
     * leaving this method.
     */
    protected void keyPressed(int key) {
        try {
            keyCode = key;
            handleKey();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Releasing any key in a room, or in the tutor outside its walking mode, ends a walk or crouch
     * and stops air drift. The && binds tighter than ||, so the gameState test applies only to
     * screen 7.
     */
    protected void keyReleased(int key) {
        if (screenState == 3 || screenState == 7 && gameState != 1) {
            if (player != null && (player.action == 3 || playerState == 3)) {
                setPlayerState(0, 0, (byte) 0, 3000);
            }
            driftDirection = 2;
        }
    }

    /**
     * Dispatches the stored key by screen. Menus use moveSelection for up and down, and 5, fire or
     * the left soft key to choose.
     */
    private void handleKey() {
        switch (screenState) {
            case 2:
                menuIndex = moveSelection(menuIndex, 4);
                if (keyCode != KEY_FIRE && keyCode != KEY_SOFT_LEFT && keyCode != KEY_NUM5) {
                    break;
                }
                // Remembers that help was opened from the main menu, so Back returns there.
                helpFromMenu = 1;
                switch (menuIndex) {
                    // Level Mode goes through the loading screen straight into area 1; Plot Mode
                    // starts the first training stage.
                    case 0:
                        resetProgress();
                        clearTitleImages();
                        nextScreen = 19;
                        setScreen(18);
                        break;
                    case 1:
                        resetProgress();
                        clearTitleImages();
                        nextScreen = 5;
                        setScreen(18);
                        break;
                    case 2:
                        setScreen(4);
                        break;
                    case 3:
                        setScreen(11);
                        break;
                    case 4:
                        exitRequested = true;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                // Game keys are ignored during the stoneman fall and landing, knockback and dying.
                if (playerState != 10 && playerState != 11 && playerState != 12 && playerState != 19
                        && playerState != 20) {
                    handleGameKey();
                }
                break;
            case 4:
                helpIndex = moveSelection(helpIndex, 4);
                if (keyCode == KEY_SOFT_RIGHT) {
                    if (helpFromMenu == 1) {
                        setScreen(2);
                    } else {
                        setScreen(14);
                    }
                }
                break;
            case 5:
            case 6:
            case 9:
            case 13:
            case 16:
            case 17:
                handleStageKey();
                break;
            case 7:
                // Tutor keys are ignored while the master is attacking; the right soft key skips
                // to screen 9.
                if (masterState != 3 && masterState != 4 && playerState != 10 && playerState != 11
                        && playerState != 12 && playerState != 19 && playerState != 20) {
                    handleTutorKey();
                }
                if (keyCode == KEY_SOFT_RIGHT) {
                    nextScreen = 9;
                    setScreen(18);
                }
                break;
            case 11:
                if (keyCode == KEY_SOFT_RIGHT) {
                    setScreen(2);
                }
                break;
            case 14:
                pauseSelectedIndex = moveSelection(pauseSelectedIndex, 2);
                if (keyCode != KEY_FIRE && keyCode != KEY_SOFT_LEFT && keyCode != KEY_NUM5) {
                    break;
                }
                helpFromMenu = 0;
                switch (pauseSelectedIndex) {
                    // Resume frees the pause screen images and returns to the room without
                    // resetting anything.
                    case 0:
                        pauseBackImage = null;
                        talkBubbleImage = null;
                        menuSelectImage = null;
                        screenState = 3;
                        break;
                    case 1:
                        setScreen(4);
                        break;
                    case 2:
                        // Returning to the menu frees the room first.
                        releaseMap();
                        releaseRoleImages();
                        clearImages();
                        setScreen(2);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    /**
     * A change of direction clears the move count, so a rush needs two presses in the same
     * direction inside 300 ms. Ignored while jumping or falling.
     */
    public void walkKey(int dir) {
        if (playerState != 6 && playerState != 21) {
            if (player.dir != dir) {
                player.dir = dir;
                actionCounts[COMBO_MOVE] = 0;
            }
            playerState = 1;
            player.setPart(3);
            countPress(COMBO_MOVE);
            if (actionCounts[COMBO_MOVE] >= 2) {
                setPlayerState(2, 4, (byte) 5, 500);
            }
        }
    }

    /**
     * Room key handler. In play it maps keys to moves, attacks and magic; in talk mode 5 or fire
     * pages and the right soft key skips to the end; in the learn-magic talk any key pages.
     */
    public void handleGameKey() {
        if (gameState == 1) {
            if (keyCode == KEY_RIGHT || keyCode == KEY_NUM6) {
                walkKey(0);
                driftDirection = 3;
            } else if (keyCode == KEY_LEFT || keyCode == KEY_NUM4) {
                walkKey(1);
                driftDirection = 1;
            } else if (keyCode == KEY_DOWN || keyCode == KEY_NUM8) {
                // Down crouches on the ground and early in a jump, while less than 16 pixels up
                // and before the peak; a second press within 300 ms with 10 mana makes the ground
                // stoneman. Later in the air, 10 mana starts the air stoneman.
                if (playerState != 21 && (playerState != 6 || jumpStartY - player.posY < 16 && !jumpPeak)) {
                    playerState = 3;
                    player.setPart(2);
                    countPress(COMBO_DOWN);
                    if (actionCounts[COMBO_DOWN] >= 2 && playerState == 3 && mana >= 10) {
                        mana -= 10;
                        setPlayerState(4, 14, (byte) 6, 2000);
                    }
                } else if (mana >= 10) {
                    mana -= 10;
                    player.setPart(14);
                    playerState = 10;
                    jumping = false;
                    jumpPeak = false;
                    clearHitFlags();
                }
            } else if (keyCode == KEY_UP || keyCode == KEY_NUM2) {
                // In areas 1 and 2 up first tries a door; the jump is skipped when that starts a
                // room change or the learn-magic refusal.
                if (currentArea == 1 || currentArea == 2) {
                    checkDoors();
                }
                if (!pendingRoomLoad && gameState != 6 && !noMoveLock) {
                    beginAction(2, 0);
                }
            } else if (keyCode == KEY_NUM1) {
                if (!noMoveLock) {
                    if (playerState == 2 && player.dir == 1) {
                        beginAction(1, 4);
                    } else {
                        beginAction(1, 3);
                    }
                    player.dir = 1;
                }
            } else if (keyCode == KEY_NUM3) {
                if (!noMoveLock) {
                    if (playerState == 2 && player.dir == 0) {
                        beginAction(3, 4);
                    } else {
                        beginAction(3, 3);
                    }
                    player.dir = 0;
                }
            } else if (keyCode == KEY_NUM5 || keyCode == KEY_FIRE) {
                // Same attack rules as in the tutor, without step tracking.
                if (playerState == 2) {
                    playerState = 13;
                    player.setPart(10);
                } else if (playerState != 6 && playerState != 21) {
                    playerState = 14;
                    countPress(COMBO_ATTACK);
                    if (actionCounts[COMBO_ATTACK] == 1 && player.action != 9) {
                        player.setPart(7);
                    } else if (actionCounts[COMBO_ATTACK] == 2) {
                        secondAttackQueued = true;
                    } else if (actionCounts[COMBO_ATTACK] == 3) {
                        thirdAttackQueued = true;
                    }
                } else if (player.action != 11) {
                    player.setPart(11);
                }
                clearHitFlags();
            } else if (keyCode == KEY_NUM0) {
                // Magic costs: key 0 fire 40 mana, key 7 offering 30, key 9 freeze 30. None starts
                // while jumping or falling; fire cannot restart while part 13 plays, and keys 7
                // and 9 wait until their previous effect has ended.
                if (hasMagicFire && player.action != 13 && playerState != 6 && playerState != 21 && mana >= 40) {
                    mana -= 40;
                    playerState = 15;
                    player.setPart(13);
                    clearHitFlags();
                }
            } else if (keyCode == KEY_NUM7) {
                if (hasOfferingAttack && !magicActive && playerState != 6 && playerState != 21 && mana >= 30) {
                    mana -= 30;
                    magicX = player.posX;
                    magicY = player.posY;
                    player.startPart(20);
                    magicActive = true;
                }
            } else if (keyCode == KEY_NUM9) {
                if (hasFreezing && !freezeShotActive && playerState != 6 && playerState != 21 && mana >= 30) {
                    // The freeze shot starts 20 pixels ahead of the player and 10 up, and the
                    // player holds part 12 in state 23 until it ends.
                    mana -= 30;
                    if (player.dir == 0) {
                        freezeShotX = player.posX + 20;
                        freezeShotDir = 0;
                    } else {
                        freezeShotX = player.posX - 20;
                        freezeShotDir = 1;
                    }
                    freezeShotY = player.posY - 10;
                    player.startPart(21);
                    player.setPart(12);
                    playerState = 23;
                    freezeShotActive = true;
                }
            } else if (keyCode == KEY_SOFT_LEFT) {
                setScreen(14);
            }
        } else if (gameState == 2) {
            // Skipping or finishing a room talk returns to play and lets endBossTalk act on it.
            if (keyCode != KEY_NUM5 && keyCode != KEY_FIRE) {
                if (keyCode == KEY_SOFT_RIGHT) {
                    gameState = 1;
                    endBossTalk();
                }
            } else {
                talkLineIndex++;
                if (talkLineIndex >= talkLineCount) {
                    gameState = 1;
                    endBossTalk();
                }
            }
        } else if (gameState == 6 && screenSubState == 1) {
            talkLineIndex++;
            if (talkLineIndex >= talkLineCount) {
                screenSubState = 2;
            }
        }
    }

    /**
     * stageStep 1 means the boss's opening talk just ended, so the fight resumes. 2 means the
     * defeat talk ended: the boss counts as dead, so paintBoss clears it and play goes on, and the
     * story moves on by boss type.
     */
    public void endBossTalk() {
        if (bossRoom) {
            if (stageStep == 1) {
                bossRole.resumeFight();
            } else if (stageStep == 2) {
                bossRole.hitPending = true;
                if (bossRole.roleType == 14) {
                    startHeaven();
                } else if (bossRole.roleType == 16) {
                    setScreen(2);
                }
                if (headImage != null) {
                    headImage = null;
                }
                if (talkBubbleImage != null) {
                    talkBubbleImage = null;
                }
                if (portraitImage != null) {
                    portraitImage = null;
                }
            }
        }
    }

    /**
     * When the last row of a training talk is read, play resumes and stageStep moves to the next
     * leg; screen 6 starts the companion's part 2 and screen 5 sets the player walking. The right
     * soft key skips the stage at any time.
     */
    public void handleStageKey() {
        if (gameState == 2 && (keyCode == KEY_NUM5 || keyCode == KEY_FIRE)) {
            talkLineIndex++;
            if (talkLineIndex >= talkLineCount) {
                gameState = 1;
                if (screenState == 6) {
                    companionState = 1;
                    enemies[0].dir = 1;
                    enemies[1].setPart(2);
                    enemies[1].playMode = 2;
                } else if (screenState == 5) {
                    playerState = 1;
                    player.setPart(3);
                    enemies[0].dir = 1;
                }
                stageStep++;
            }
        }
        if (keyCode == KEY_SOFT_RIGHT) {
            gameState = 3;
        }
    }

    /**
     * A door is reached within 10 pixels on both axes. Areas 3 and 4 take it at once; areas 1 and
     * 2 also need a visible type 12 actor within 10 pixels, which plays part 1 as the door opens.
     */
    public void checkDoors() {
        for (int i = 0; i < mapData.doorCount; i++) {
            if (Math.abs(player.posX - mapData.doors[i].x) < 10 && Math.abs(player.posY - mapData.doors[i].y) < 10) {
                if (currentArea != 1 && currentArea != 2) {
                    if (currentArea == 3 || currentArea == 4) {
                        targetDoorIndex = i;
                        pendingRoomLoad = true;
                    }
                } else {
                    for (int e = 0; e < enemies.length; e++) {
                        if (enemies[e] != null && enemies[e].hp > 0 && enemies[e].posX < mapData.endCol * 16
                                && enemies[e].posX > mapData.startCol * 16 && enemies[e].posY < mapData.endRow * 16
                                && enemies[e].posY > mapData.startRow * 16 && enemies[e].roleType == 12
                                && Math.abs(player.posX - enemies[e].posX) < 10
                                && Math.abs(player.posY - enemies[e].posY) < 10) {
                            // The door stays shut until the room's magic has been learned
                            if (currentArea == 1 && (currentRoom == 1 && !hasMagicFire && mapData.doors[i].targetRoom == 2
                                    || currentRoom == 2 && !hasOfferingAttack && mapData.doors[i].targetRoom == 3
                                    || currentRoom == 3 && !hasFreezing && mapData.doors[i].targetRoom == 4)) {
                                // The refusal runs the learn-magic sequence from step 0 with the
                                // master's role and an empty magic name.
                                gameState = 6;
                                screenSubState = 0;
                                loadRole("shifu");
                                learnMagic(0);
                            } else {
                                enemies[e].setPart(1);
                                targetDoorIndex = i;
                                pendingRoomLoad = true;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts a jump with take-off part 2; ignored while already jumping or falling. jumping is
     * cleared so updateJump takes fresh start values.
     */
    private void beginAction(int mode, int amount) {
        if (playerState != 6 && playerState != 21) {
            jumping = false;
            playerState = 6;
            moveMode = mode;
            moveAmount = amount;
            player.setPart(2);
        }
    }

    /**
     * Each press restarts that combo's 300 ms window on timer 2 + combo and counts up; a fourth
     * quick press wraps the count to 0.
     */
    private void countPress(byte combo) {
        timer.start((byte) (2 + combo), 300L);
        actionCounts[combo]++;
        if (actionCounts[combo] > 3) {
            actionCounts[combo] = 0;
        }
    }

    /**
     * Clears any count whose window has lapsed, once per frame from updatePlayer.
     */
    private void resetCombos() {
        for (int i = 0; i < actionCounts.length; i++) {
            if (!timer.isRunning((byte) (2 + i))) {
                actionCounts[i] = 0;
            }
        }
    }

    /**
     * State, part and a timer in one call; the timer marks when updatePlayer should leave the
     * state.
     */
    public void setPlayerState(int state, int part, byte timerId, int duration) {
        playerState = state;
        player.setPart(part);
        timer.start(timerId, duration);
    }

    /**
     * Reads /res/<name>.bin: an image count byte, that many UTF resource names, a role count, then
     * role records. The name picks the target: goods, wukong and loading fill their own role,
     * shifu reads only the names, boss files or any file in a boss room fill bossRole, and others
     * fill enemyTemplates for loadMap.
     */
    public void loadRole(String name) {
        try {
            InputStream in = getClass().getResourceAsStream("/res/" + name + ".bin");
            DataInputStream stream = new DataInputStream(in);
            byte imageCount = stream.readByte();
            // Sized by the first file read, wukong.bin; later files write their names into the
            // same arrays.
            if (roleImages == null) {
                roleImages = new Image[imageCount];
            }
            if (resourceNames == null) {
                resourceNames = new String[imageCount];
            }
            for (int i = 0; i < imageCount; i++) {
                resourceNames[i] = stream.readUTF();
            }
            int roleCount = stream.readInt();
            if (name.equals("goods")) {
                goodsRole = new Player(mapData);
                loadRoleData(stream, goodsRole);
            } else if (name.equals("wukong")) {
                player = new Player(mapData);
                loadRoleData(stream, player);
            } else if (name.equals("loading")) {
                loadingRole = new Player(mapData);
                loadRoleData(stream, loadingRole);
            } else if (!name.equals("shifu")) {
                if (!name.equals("b1") && !name.equals("b2") && !name.equals("b3") && !name.equals("b4")
                        && !bossRoom) {
                    enemyTemplates = new Player[roleCount];
                    for (int i = 0; i < roleCount; i++) {
                        enemyTemplates[i] = new Player(mapData);
                        loadRoleData(stream, enemyTemplates[i]);
                    }
                } else {
                    bossRole = new BossRole(mapData);
                    loadRoleData(stream, bossRole);
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println(e + "error in ROLEMANAGE.loadRole");
        }
    }

    /**
     * Closes the bars from wherever the last screen left them, then shows part 0 of the loading
     * animation for 1800 ms on timer 8 and goes to nextScreen, entering rooms directly for 19, 20
     * and 21.
     */
    public void paintLoading(Graphics g) {
        paintLetterbox(g);
        if (transitionOffset >= 0) {
            transitionOffset -= 2;
            if (transitionOffset < 0) {
                timer.start((byte) 8, 1800L);
            }
        } else {
            loadingRole.drawPart(g, 0, 64, 80, 0, 0);
            if (!timer.isRunning((byte) 8)) {
                if (nextScreen == 19) {
                    enterRoom(1, 1, 17, 1, "bm1", "m1_1", "g1");
                } else if (nextScreen == 20) {
                    enterRoom(2, 1, 14, 2, "null", "m2_1", "g2");
                } else if (nextScreen == 21) {
                    enterRoom(4, 1, 13, 1, "bm4", "m4_1", "g4");
                } else {
                    setScreen(nextScreen);
                }
                if (loadingRole != null) {
                    loadingRole = null;
                    System.gc();
                }
            }
        }
    }

    /**
     * An interrupted sleep just ends early.
     */
    public void sleepThread(Thread thread, int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * The unsigned shift drops the sign bit, so the value is non-negative before the modulo and
     * the result lies from min to max inclusive; randomInt(12, 15) is value % 4 + 12.
     */
    public static int randomInt(int min, int max) {
        return (random.nextInt() >>> 1) % (max - min + 1) + min;
    }

    /**
     * Reads /res/talk/<id>.bin: a line count and that many UTF lines. Each line loses its speaker
     * digit, is wrapped to 118 pixels and is stored two wrapped lines per row with the digit in
     * front; talks 8 and 9 are wrapped whole with no digit taken off. talkLineCount ends as the
     * number of rows, so a line wrapping to three lines fills two rows.
     */
    public void loadTalk(int id) {
        talkLineCount = 0;
        InputStream in = getClass().getResourceAsStream("/res/talk/" + id + ".bin");
        DataInputStream stream = new DataInputStream(in);
        try {
            talkLineIndex = 0;
            try {
                talkLineCount = stream.readInt();
                int row = 0;
                System.out.println("talkend " + talkLineCount);
                for (int i = 0; i < talkLineCount; i++) {
                    String line = stream.readUTF();
                    String speaker = "";
                    if (id != 8 && id != 9) {
                        speaker = line.substring(0, 1);
                        wrappedLines = wrapText(line.substring(1), font, 118);
                    } else {
                        wrappedLines = wrapText(line, font, 118);
                    }
                    for (int w = 0; w < wrappedLines.length; w += 2) {
                        talkTextRows[row][0] = speaker + wrappedLines[w];
                        if (w + 1 < wrappedLines.length) {
                            talkTextRows[row][1] = wrappedLines[w + 1];
                        } else {
                            talkTextRows[row][1] = "";
                        }
                        row++;
                        System.out.println(" " + row);
                    }
                }
                talkLineCount = row;
                wrappedLines = null;
                // Every successful talk load advances stageStep. endBossTalk, paintStage and
                // paintTutor read it to know which talk ran, so a caller that resets stageStep must
                // do so before calling loadTalk.
                stageStep++;
            } catch (Exception e) {
                e.printStackTrace();
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Side 0 draws at the bottom left, side 1 right-aligned 4 pixels from the right edge; grey
     * outline and white text.
     */
    private void drawSoftKey(Graphics g, String label, int side) {
        g.setFont(font);
        switch (side) {
            case 0:
                g.setClip(4, 160 - fontHeight - 2, 50, 21);
                drawOutlinedText(g, label, 4, 160 - fontHeight - 2, 102, 102, 102, 255, 255, 255);
                break;
            case 1:
                g.setClip(128 - font.stringWidth(label) - 4, 160 - fontHeight - 2, 50, 21);
                drawOutlinedText(g, label, 128 - font.stringWidth(label) - 4, 160 - fontHeight - 2, 102, 102, 102,
                        255, 255, 255);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the text four times in the outline colour, one pixel off in each direction, then once
     * in the fill colour on top.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineRed, int outlineGreen,
            int outlineBlue, int red, int green, int blue) {
        g.setColor(outlineRed, outlineGreen, outlineBlue);
        g.drawString(text, x - 1, y, 0);
        g.drawString(text, x + 1, y, 0);
        g.drawString(text, x, y - 1, 0);
        g.drawString(text, x, y + 1, 0);
        g.setColor(red, green, blue);
        g.drawString(text, x, y, 0);
    }

    /**
     * Up or 2 moves back and wraps from 0 to max; down or 8 moves on and wraps from max to 0;
     * other keys keep the index. With max 4, up from 0 gives 4.
     */
    private int moveSelection(int index, int max) {
        if (keyCode != KEY_UP && keyCode != KEY_NUM2) {
            if ((keyCode == KEY_DOWN || keyCode == KEY_NUM8) && ++index > max) {
                index = 0;
            }
        } else if (--index < 0) {
            index = max;
        }
        return index;
    }

    protected void hideNotify() {
    }

    // Image resources are PNG files stored without signature and IEND chunk,
    // with one filler byte after the first half of the data.
    public static Image loadImage(String name) {
        InputStream stream = null;
        Image image;
        try {
            stream = Runtime.getRuntime().getClass().getResourceAsStream("/res/img/" + name + ".res");
            DataInputStream data = new DataInputStream(stream);
            // A stored length of 1000 gives half 500: bytes go into a 1028-byte buffer as 501 at
            // offset 16, one byte is skipped, 499 more follow at offset 517, and the trailer fills
            // offsets 1016 to 1027.
            int length = data.readInt();
            pngBuffer = new byte[length + 16 + 12];
            for (int i = 0; i < 16; i++) {
                pngBuffer[i] = PNG_HEADER[i];
            }
            int half = length / 2;
            data.read(pngBuffer, 16, half + 1);
            data.skip(1L);
            data.read(pngBuffer, 16 + half + 1, length - half - 1);
            for (int i = 0; i < 12; i++) {
                pngBuffer[i + length + 16] = PNG_TRAILER[i];
            }
            image = Image.createImage(pngBuffer, 0, pngBuffer.length);
        } catch (Exception e) {
            // Any failure returns null after printing the exception.
            image = null;
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
            }
        }
        return image;
    }

    /**
     * Copies one frame into fresh arrays, so the copy does not share part or clip arrays with the
     * source.
     */
    public void copyFrame(FrameSprite target, FrameSprite source) {
        target.delay = source.delay;
        target.flags = source.flags;
        target.partCount = source.partCount;
        target.partImages = new byte[target.partCount];
        target.partX = new int[target.partCount];
        target.partY = new int[target.partCount];
        target.clipX = new int[target.partCount];
        target.clipY = new int[target.partCount];
        target.clipWidth = new int[target.partCount];
        target.clipHeight = new int[target.partCount];
        for (int i = 0; i < target.partCount; i++) {
            target.partImages[i] = source.partImages[i];
            target.partX[i] = source.partX[i];
            target.partY[i] = source.partY[i];
            target.clipX[i] = source.clipX[i];
            target.clipY[i] = source.clipY[i];
            target.clipWidth[i] = source.clipWidth[i];
            target.clipHeight[i] = source.clipHeight[i];
        }
        target.attackX = source.attackX;
        target.attackY = source.attackY;
        target.attackWidth = source.attackWidth;
        target.attackHeight = source.attackHeight;
        target.bodyX = source.bodyX;
        target.bodyY = source.bodyY;
        target.bodyWidth = source.bodyWidth;
        target.bodyHeight = source.bodyHeight;
    }

    /**
     * Builds a new frame array and copies each frame into it.
     */
    public void copyAction(ActionData target, ActionData source) {
        target.frameCount = source.frameCount;
        target.frames = new FrameSprite[target.frameCount];
        for (int i = 0; i < target.frameCount; i++) {
            target.frames[i] = new FrameSprite();
            copyFrame(target.frames[i], source.frames[i]);
        }
    }

    /**
     * Gives each placed enemy or drop its own copy of the template's stats and animation data at
     * position (x, y).
     */
    public void copyRole(Player target, Player source, int x, int y) {
        target.roleType = source.roleType;
        target.hp = source.hp;
        target.actionCount = source.actionCount;
        target.speed = source.speed;
        target.posX = x;
        target.posY = y;
        target.attackRange = source.attackRange;
        target.stepSize = source.stepSize;
        target.hp = source.hp;
        target.stepLimit = source.stepLimit;
        target.parts = new ActionData[source.actionCount];
        for (int i = 0; i < target.actionCount; i++) {
            target.parts[i] = new ActionData();
            copyAction(target.parts[i], source.parts[i]);
        }
    }

    /**
     * Frame record: part count byte, delay and flags ints, then per part an image byte and six
     * ints for position and clip. Three box lists follow, each a count byte and four ints per box;
     * the first list is read past, and only the first box of the attack and body lists is kept.
     */
    public void loadFrame(DataInputStream stream, FrameSprite frame) {
        try {
            frame.partCount = stream.readByte();
            frame.delay = stream.readInt();
            frame.flags = stream.readInt();
            frame.partImages = new byte[frame.partCount];
            frame.partX = new int[frame.partCount];
            frame.partY = new int[frame.partCount];
            frame.clipX = new int[frame.partCount];
            frame.clipY = new int[frame.partCount];
            frame.clipWidth = new int[frame.partCount];
            frame.clipHeight = new int[frame.partCount];
            for (int i = 0; i < frame.partCount; i++) {
                frame.partImages[i] = stream.readByte();
                frame.partX[i] = stream.readInt();
                frame.partY[i] = stream.readInt();
                frame.clipX[i] = stream.readInt();
                frame.clipY[i] = stream.readInt();
                frame.clipWidth[i] = stream.readInt();
                frame.clipHeight[i] = stream.readInt();
            }
            byte skippedBoxes = stream.readByte();
            for (int i = 0; i < skippedBoxes; i++) {
                stream.readInt();
                stream.readInt();
                stream.readInt();
                stream.readInt();
            }
            // Only the first box of each list is kept
            byte attackBoxes = stream.readByte();
            for (int i = 0; i < attackBoxes; i++) {
                if (i == 0) {
                    frame.attackX = stream.readInt();
                    frame.attackY = stream.readInt();
                    frame.attackWidth = stream.readInt();
                    frame.attackHeight = stream.readInt();
                } else {
                    stream.readInt();
                    stream.readInt();
                    stream.readInt();
                    stream.readInt();
                }
            }
            byte bodyBoxes = stream.readByte();
            for (int i = 0; i < bodyBoxes; i++) {
                if (i == 0) {
                    frame.bodyX = stream.readInt();
                    frame.bodyY = stream.readInt();
                    frame.bodyWidth = stream.readInt();
                    frame.bodyHeight = stream.readInt();
                } else {
                    stream.readInt();
                    stream.readInt();
                    stream.readInt();
                    stream.readInt();
                }
            }
        } catch (IOException e) {
            System.out.println(e + "error in Frame.loadFrame");
        }
    }

    /**
     * An action is a frame count byte followed by that many frame records.
     */
    public void loadAction(DataInputStream stream, ActionData action) {
        try {
            action.frameCount = stream.readByte();
            action.frames = new FrameSprite[action.frameCount];
            for (int i = 0; i < action.frameCount; i++) {
                action.frames[i] = new FrameSprite();
                loadFrame(stream, action.frames[i]);
            }
        } catch (IOException e) {
            System.out.println(e + "error in Action.loadFrame");
        }
    }

    /**
     * Layout: byte, name, roleType, pair count, speed, attackRange, stepSize (damage), two skipped ints, hp,
     * stepLimit (patrol distance), byte pairs (read, unused), action count, trailing count, actions, trailing bytes.
     */
    public void loadRoleData(DataInputStream stream, Player role) {
        try {
            stream.readByte();
            stream.readUTF();
            role.roleType = stream.readByte();
            byte pairCount = stream.readByte();
            role.speed = stream.readInt();
            role.attackRange = stream.readInt();
            role.stepSize = stream.readInt();
            stream.readInt();
            stream.readInt();
            role.hp = stream.readInt();
            role.stepLimit = stream.readInt();
            byte[] firstValues = new byte[pairCount];
            byte[] secondValues = new byte[pairCount];
            for (int i = 0; i < pairCount; i++) {
                firstValues[i] = stream.readByte();
                secondValues[i] = stream.readByte();
            }
            role.actionCount = stream.readByte();
            byte trailingCount = stream.readByte();
            role.parts = new ActionData[role.actionCount];
            for (int i = 0; i < role.actionCount; i++) {
                role.parts[i] = new ActionData();
                loadAction(stream, role.parts[i]);
            }
            for (int i = 0; i < trailingCount; i++) {
                stream.readByte();
            }
        } catch (IOException e) {
            System.out.println(e + "error in ROLE.loadRole");
        }
    }

    /**
     * Reads /res/<name>.map into map and builds the room's enemies: header bytes for columns,
     * rows, tile size, image and tile counts and the enemy count, then image names, tile
     * definitions, four bytes per cell, drop tables and doors. It must run after loadRole has
     * filled enemyTemplates or the boss, and it drops enemyTemplates at the end.
     */
    public void loadMap(String name, TileMap map) {
        int enemyCount = 0;
        InputStream in = getClass().getResourceAsStream("/res/" + name + ".map");
        DataInputStream stream = new DataInputStream(in);
        try {
            // Sizes are signed bytes, so a map holds at most 127 columns and 127 rows.
            map.columns = stream.readByte();
            map.rows = stream.readByte();
            byte tileWidth = stream.readByte();
            byte tileHeight = stream.readByte();
            map.frontLayer = new byte[map.rows][map.columns];
            map.backLayer = new byte[map.rows][map.columns];
            map.roleLayer = new byte[map.rows][map.columns];
            map.groundLayer = new byte[map.rows][map.columns];
            byte imageCount = stream.readByte();
            byte tileCount = stream.readByte();
            enemies = new Player[stream.readByte()];
            map.imageNames = new String[imageCount];
            map.images = new Image[imageCount];
            for (int i = 0; i < imageCount; i++) {
                map.imageNames[i] = stream.readUTF();
            }
            map.animatedTiles = new AnimatedTile[tileCount];
            map.animatedFlags = new boolean[tileCount];
            byte[] animatedIds = new byte[tileCount];
            byte animatedCount = 0;
            // Tiles with a step sequence get a 1-based id in animatedIds; static tiles are loaded
            // but not listed.
            for (int i = 0; i < tileCount; i++) {
                map.animatedTiles[i] = new AnimatedTile(map);
                if (loadAnimatedTile(stream, map.animatedTiles[i], map)) {
                    animatedIds[animatedCount] = (byte) (i + 1);
                    animatedCount++;
                }
            }
            for (int row = 0; row < map.rows; row++) {
                for (int col = 0; col < map.columns; col++) {
                    map.groundLayer[row][col] = stream.readByte();
                    map.roleLayer[row][col] = stream.readByte();
                    // A role cell places the boss in a boss room; otherwise it copies template
                    // value - 1 with its feet at the bottom of the cell, (row + 1) * tile height,
                    // and rewrites the cell to enemy slot + 1.
                    if (map.roleLayer[row][col] != 0) {
                        if (bossRoom) {
                            bossRole.posX = col * tileWidth;
                            bossRole.posY = (row + 1) * tileHeight;
                        } else {
                            enemies[enemyCount] = new Player(map);
                            copyRole(enemies[enemyCount], enemyTemplates[map.roleLayer[row][col] - 1],
                                    col * tileWidth, (row + 1) * tileHeight);
                            map.roleLayer[row][col] = (byte) (enemyCount + 1);
                            enemyCount++;
                        }
                    }
                    map.backLayer[row][col] = stream.readByte();
                    map.frontLayer[row][col] = stream.readByte();
                    int k = 0;
                    try {
                        // A cell showing an animated tile on its back or front layer records that
                        // tile's id in its ground cell, which is where checkCollision looks for
                        // moving platforms.
                        for (; k < animatedCount; k++) {
                            if (animatedIds[k] == map.backLayer[row][col]
                                    || animatedIds[k] == map.frontLayer[row][col]) {
                                if (k == 2) {
                                    System.out.println("ok " + k);
                                }
                                map.groundLayer[row][col] = animatedIds[k];
                            }
                        }
                    } catch (Exception e) {
                        System.out.println(e);
                    }
                }
            }
            byte dropListCount = stream.readByte();
            // Each drop table names the cell of its enemy by row and column, and the enemy placed
            // there gets the table: row 5 and column 12 with 16-pixel tiles match the enemy at x
            // 192, y 96.
            for (int i = 0; i < dropListCount; i++) {
                int pairs = stream.readInt();
                int[] data = new int[pairs * 2 + 3];
                data[0] = pairs;
                data[1] = stream.readInt();
                data[2] = stream.readInt();
                for (int p = 0; p < pairs; p++) {
                    data[p * 2 + 3] = stream.readInt();
                    data[p * 2 + 4] = stream.readInt();
                }
                for (int index = 0; index < enemies.length; index++) {
                    if (enemies[index] != null && enemies[index].posX == data[2] * tileWidth
                            && enemies[index].posY == (data[1] + 1) * tileHeight) {
                        enemies[index].dropCount = data[0];
                        enemies[index].dropTable = new int[data[0] * 2];
                        for (int v = 0; v < pairs * 2; v++) {
                            enemies[index].dropTable[v] = data[v + 3];
                        }
                    }
                }
            }
            map.doorCount = stream.readByte();
            map.doors = new Door[map.doorCount];
            for (int i = 0; i < map.doorCount; i++) {
                map.doors[i] = new Door();
                map.doors[i].name = stream.readUTF();
                // Door fields arrive as strings and are converted to pixels with the same
                // bottom-of-cell rule for y.
                map.doors[i].y = (Integer.parseInt(stream.readUTF()) + 1) * tileHeight;
                map.doors[i].x = Integer.parseInt(stream.readUTF()) * tileWidth;
                map.doors[i].targetY = (Integer.parseInt(stream.readUTF()) + 1) * tileHeight;
                map.doors[i].targetX = Integer.parseInt(stream.readUTF()) * tileWidth;
                map.doors[i].scene = stream.readUTF();
                map.doors[i].targetArea = Integer.parseInt(stream.readUTF());
                map.doors[i].targetRoom = Integer.parseInt(stream.readUTF());
                map.doors[i].roleFile = stream.readUTF();
            }
            // The templates are no longer needed once the enemies are copied.
            enemyTemplates = null;
            System.gc();
            stream.close();
        } catch (IOException e) {
            System.out.println(e + "old map?///change it");
        }
    }

    /**
     * Edges are inclusive, so boxes that only touch count: (0, 0, 10, 10) and (10, 0, 5, 5)
     * intersect.
     */
    public static final boolean intersects(int x1, int y1, int width1, int height1, int x2, int y2, int width2,
            int height2) {
        if (y2 + height2 >= y1 && y1 + height1 >= y2 && x2 + width2 >= x1 && x1 + width1 >= x2) {
            return true;
        }
        return false;
    }

    /**
     * Flips shakeOffset between 2 and -2 on each call.
     */
    public static void shake() {
        shakePhase++;
        if (shakePhase >= 2) {
            shakePhase = 0;
        }
        if (shakePhase % 2 == 0) {
            shakeOffset = 2;
        } else {
            shakeOffset = -2;
        }
    }

    // Returns 0 for no contact, 1 for floor, 3 for a wall hit from the side or top,
    // 4 for a wall blocking sideways and 5 for a ceiling.
    public int checkCollision(int direction, int mode, int dy, Player role, int offsetX, int offsetY) {
        // Box 1 of the role is shifted by offsetX and offsetY, and x and y are the shifted
        // position; direction 1 or 3 widens the box by walkStep to the left or right.
        int[] box = role.getBox(1);
        if (box == null) {
            return 0;
        }
        box[0] += offsetX;
        box[1] += offsetY;
        int x = offsetX + role.posX;
        int y = offsetY + role.posY;
        // Mode 0 stretches the box down by dy to cover this frame's move; mode 100 shortens it by
        // 2.
        if (mode == 0) {
            box[3] += dy;
            if (direction == 1) {
                box[0] -= walkStep;
            } else if (direction == 3) {
                box[2] += walkStep;
            }
        } else if (mode == 100) {
            box[3] -= 2;
        }
        // Modes other than 0 first test the ground cell that holds (x, y): a value of -127 is
        // floor at the top of that cell. Mode 1 stops here.
        int row = y / 16;
        int col = x / 16;
        if (mode != 0 && row < mapData.rows && row >= 0 && col >= 0 && col < mapData.columns) {
            if (mapData.groundLayer[row][col] == -127) {
                landedY = row * 16;
                return 1;
            }
            if (mode == 1) {
                return 0;
            }
        }
        // Mode 0 then scans the ground layer for moving platforms, whose cells loadMap marked with
        // an animated tile id. A platform is landed on only when the box top is above the tile top
        // and the tile top is no more than 3 pixels above the feet before this move, so it is
        // reached from above.
        if (mode == 0) {
            // Moving platforms
            for (int r = 0; r < mapData.rows; r++) {
                for (int c = 0; c < mapData.columns; c++) {
                    if (mapData.groundLayer[r][c] > 0
                            && mapData.animatedTiles[mapData.groundLayer[r][c] - 1].currentPiece().collisionType > 0) {
                        int tileX = mapData.animatedTiles[mapData.groundLayer[r][c] - 1].currentPiece().boxX + c * 16
                                + mapData.animatedTiles[mapData.groundLayer[r][c] - 1].offsetX;
                        int tileY = mapData.animatedTiles[mapData.groundLayer[r][c] - 1].currentPiece().boxY + r * 16
                                + mapData.animatedTiles[mapData.groundLayer[r][c] - 1].offsetY;
                        int tileW = mapData.animatedTiles[mapData.groundLayer[r][c] - 1].currentPiece().boxWidth;
                        int tileH = mapData.animatedTiles[mapData.groundLayer[r][c] - 1].currentPiece().boxHeight;
                        landedY = tileY;
                        // A platform moving up lifts the box 2 pixels so the rider keeps contact.
                        if (onPlatform && lastPlatform == mapData.groundLayer[r][c] - 1 && tileY - lastPlatformY < 0) {
                            box[1] -= 2;
                            lastPlatformY = tileY;
                        }
                        if (box[1] < tileY && intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileW, tileH)
                                && tileY >= box[1] - dy + box[3] - 3) {
                            if (!onPlatform) {
                                lastPlatform = mapData.groundLayer[r][c] - 1;
                                platformX = tileX;
                                lastPlatformY = tileY;
                                platformDist = Math.abs(box[0] - tileX);
                                onPlatform = true;
                            }
                            // The rider is carried by the platform's x change since the last check
                            // and held on its top.
                            role.posX += tileX - platformX;
                            role.posY = tileY;
                            platformX = tileX;
                            lastPlatformY = tileY;
                            return 1;
                        }
                    }
                }
            }
        }
        // Static tiles are checked only inside the map's current row and column window. Collision
        // type 3 is solid from every side; other non-zero types can only be stood on, in mode 0,
        // when approached from above.
        onPlatform = false;
        for (int r = mapData.startRow; r < mapData.endRow; r++) {
            for (int c = mapData.startCol; c < mapData.endCol; c++) {
                if (mapData.backLayer[r][c] > 0
                        && mapData.animatedTiles[mapData.backLayer[r][c] - 1].currentPiece().collisionType > 0) {
                    int tileX = mapData.animatedTiles[mapData.backLayer[r][c] - 1].currentPiece().boxX + c * 16
                            + mapData.animatedTiles[mapData.backLayer[r][c] - 1].offsetX;
                    int tileY = mapData.animatedTiles[mapData.backLayer[r][c] - 1].currentPiece().boxY + r * 16
                            + mapData.animatedTiles[mapData.backLayer[r][c] - 1].offsetY;
                    int tileW = mapData.animatedTiles[mapData.backLayer[r][c] - 1].currentPiece().boxWidth;
                    int tileH = mapData.animatedTiles[mapData.backLayer[r][c] - 1].currentPiece().boxHeight;
                    if (mapData.animatedTiles[mapData.backLayer[r][c] - 1].currentPiece().collisionType == 3) {
                        // Rising into a solid tile from below reports a ceiling; for fast rises
                        // landedY keeps the current y.
                        if (box[1] > tileY + tileH && dy < 0) {
                            if (intersects(box[0], box[1] + dy, box[2], box[3], tileX, tileY, tileW, tileH)) {
                                if (dy < -8) {
                                    landedY = y;
                                } else {
                                    landedY = tileY + tileH + y - box[1] + 10;
                                }
                                return 5;
                            }
                        } else if (direction != 1 && direction != 3) {
                            if (intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileW, tileH)) {
                                // landedY places the feet on the tile top: y 100, box top 80, box
                                // height 20, dy 0 and tile top 104 give 104 - (80 - 100) - 20 =
                                // 104.
                                landedY = tileY - (box[1] - y - dy) - box[3];
                                return 3;
                            }
                        } else if (intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileW, tileH)) {
                            if (box[1] + box[3] - dy <= tileY && dy > 0) {
                                landedY = tileY - (box[1] - y - dy) - box[3];
                                return 3;
                            }
                            return 4;
                        }
                    } else if (box[1] < tileY && mode == 0
                            && intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileW, tileH)) {
                        // A tile top more than 3 pixels above the feet before the move is skipped,
                        // so the role passes up through it.
                        if (mode == 0 && tileY < box[1] - dy + box[3] - 3) {
                            continue;
                        }
                        landedY = tileY - (box[1] - y - dy) - box[3];
                        return 1;
                    }
                }
                // Front layer tiles follow the same rules; only the ceiling snap differs, 4 pixels
                // below the tile instead of 10.
                if (mapData.frontLayer[r][c] > 0
                        && mapData.animatedTiles[mapData.frontLayer[r][c] - 1].currentPiece().collisionType > 0) {
                    int tileX = mapData.animatedTiles[mapData.frontLayer[r][c] - 1].currentPiece().boxX + c * 16
                            + mapData.animatedTiles[mapData.frontLayer[r][c] - 1].offsetX;
                    int tileY = mapData.animatedTiles[mapData.frontLayer[r][c] - 1].currentPiece().boxY + r * 16
                            + mapData.animatedTiles[mapData.frontLayer[r][c] - 1].offsetY;
                    int tileW = mapData.animatedTiles[mapData.frontLayer[r][c] - 1].currentPiece().boxWidth;
                    int tileH = mapData.animatedTiles[mapData.frontLayer[r][c] - 1].currentPiece().boxHeight;
                    if (mapData.animatedTiles[mapData.frontLayer[r][c] - 1].currentPiece().collisionType == 3) {
                        if (box[1] > tileY + tileH && dy < 0) {
                            if (intersects(box[0], box[1] + dy, box[2], box[3], tileX, tileY, tileW, tileH)) {
                                if (dy < -8) {
                                    landedY = y;
                                } else {
                                    landedY = tileY + tileH + y - box[1] + 4;
                                }
                                return 5;
                            }
                        } else if (direction != 1 && direction != 3) {
                            if (intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileW, tileH)) {
                                landedY = tileY - (box[1] - y - dy) - box[3];
                                return 3;
                            }
                        } else if (intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileW, tileH)) {
                            if (box[1] + box[3] - dy <= tileY && dy > 0) {
                                landedY = tileY - (box[1] - y - dy) - box[3];
                                return 3;
                            }
                            return 4;
                        }
                    } else if (box[1] < tileY && mode == 0
                            && intersects(box[0], box[1], box[2], box[3], tileX, tileY, tileW, tileH)
                            && (mode != 0 || tileY >= box[1] - dy + box[3] - 3)) {
                        landedY = tileY - (box[1] - y - dy) - box[3];
                        return 1;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Piece record: part count byte, three ints and a byte read past, the collision type, a
     * collision box of four ints, then seven ints per part.
     */
    public void loadTilePiece(DataInputStream stream, SpriteLayer piece) {
        try {
            piece.partCount = stream.readByte();
            piece.partImage = new int[piece.partCount];
            piece.partX = new int[piece.partCount];
            piece.partY = new int[piece.partCount];
            piece.clipX = new int[piece.partCount];
            piece.clipY = new int[piece.partCount];
            piece.clipWidth = new int[piece.partCount];
            piece.clipHeight = new int[piece.partCount];
            stream.readInt();
            stream.readInt();
            stream.readInt();
            stream.readByte();
            piece.collisionType = stream.readByte();
            piece.boxX = stream.readInt();
            piece.boxY = stream.readInt();
            piece.boxWidth = stream.readInt();
            piece.boxHeight = stream.readInt();
            for (int i = 0; i < piece.partCount; i++) {
                piece.partImage[i] = stream.readInt();
                piece.partX[i] = stream.readInt();
                piece.partY[i] = stream.readInt();
                piece.clipX[i] = stream.readInt();
                piece.clipY[i] = stream.readInt();
                piece.clipWidth[i] = stream.readInt();
                piece.clipHeight[i] = stream.readInt();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Tile record: offset x and y, piece count, step count, the pieces, then per step a piece
     * index, delay and flag. Returns true only when the tile has steps, which marks it as animated
     * for loadMap.
     */
    public boolean loadAnimatedTile(DataInputStream stream, AnimatedTile tile, TileMap map) {
        try {
            tile.offsetX = stream.readInt();
            tile.offsetY = stream.readInt();
            tile.pieceCount = stream.readByte();
            tile.stepCount = stream.readByte();
            tile.pieces = new SpriteLayer[tile.pieceCount];
            for (int i = 0; i < tile.pieceCount; i++) {
                tile.pieces[i] = new SpriteLayer(map);
                loadTilePiece(stream, tile.pieces[i]);
            }
            tile.stepPiece = new int[tile.stepCount];
            tile.stepDelay = new int[tile.stepCount];
            tile.stepFlag = new int[tile.stepCount];
            for (int i = 0; i < tile.stepCount; i++) {
                tile.stepPiece[i] = stream.readInt();
                tile.stepDelay[i] = stream.readInt();
                tile.stepFlag[i] = stream.readInt();
            }
        } catch (IOException e) {
            System.out.println(e + "error in loadTitle");
        }
        return tile.stepCount > 0;
    }

    /**
     * Splits text into lines no wider than maxWidth in the given font. Tabs become seven spaces, a
     * newline always ends a line, and a character that would overflow starts the next line. The
     * last remainder is always added, so the result has at least one entry: "ab\n" gives "ab" and
     * an empty string. Null text returns null.
     */
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null) {
            return null;
        }
        // maxWidth is raised to at least the width of one wide sample character, so a line can
        // hold a character of that width and the loop keeps advancing.
        if (maxWidth < font.charWidth('\u7530')) {
            maxWidth = font.charWidth('\u7530');
        }
        int pos = 0;
        int lineWidth = 0;
        Vector lines = new Vector();
        StringBuffer buffer = new StringBuffer(text);
        while (text.length() > pos) {
            char ch = text.charAt(pos);
            switch (ch) {
                case '\t':
                    buffer.delete(0, buffer.length());
                    buffer.append(text);
                    buffer.deleteCharAt(pos);
                    buffer.insert(pos, "       ");
                    text = buffer.toString();
                    continue;
                case '\n':
                    lines.addElement(text.substring(0, pos));
                    text = text.substring(pos + 1);
                    lineWidth = 0;
                    pos = 0;
                    continue;
                default:
                    if (lineWidth + font.charWidth(ch) > maxWidth) {
                        lines.addElement(text.substring(0, pos));
                        text = text.substring(pos);
                        lineWidth = 0;
                        pos = 0;
                        continue;
                    }
                    lineWidth += font.charWidth(ch);
                    pos++;
                    continue;
            }
        }
        lines.addElement(text);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Fills talkTextRows from one speaker-prefixed line, two wrapped lines per row, as loadTalk
     * does but without changing stageStep.
     */
    public void showDialogText(String line) {
        String speaker = line.substring(0, 1);
        wrappedLines = wrapText(line.substring(1), font, 118);
        int row = 0;
        for (int i = 0; i < wrappedLines.length; i += 2) {
            talkTextRows[row][0] = speaker + wrappedLines[i];
            if (i + 1 < wrappedLines.length) {
                talkTextRows[row][1] = wrappedLines[i + 1];
            } else {
                talkTextRows[row][1] = "";
            }
            row++;
            System.out.println(" " + row);
        }
        talkLineCount = row;
        wrappedLines = null;
    }
}
