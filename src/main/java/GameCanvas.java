/*
 * Runs the whole game on one full-screen canvas whose state lives mostly in static fields. A timer
 * task runs every 83 ms, about 12 ticks a second. Each tick advances the animations, the board and
 * the screen state, then asks for a repaint. paint builds each frame in a 176×208 off-screen image
 * and copies it out. keyPressed routes keys by screenState and flags to one handler per screen.
 * Screen changes go through goToScreen, which shows a loading state, does slow work on a new
 * thread, then calls switchScreen. The board is 64 cells in eight rows of eight, resolved by
 * updateGameLogic on ticks during play.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends the Nokia UI FullCanvas, so paint owns the whole display and the soft keys arrive as
 * plain key codes, which are compared against keySelectA/B and keyBackA/B.
 */
public final class GameCanvas extends FullCanvas {

    // Panel colours: "r|g|b|" triples, one per inset ring, terminated by '&'
    private static final String DIALOG_BACKGROUND_GRADIENT = "113|0|0|229|211|185|0|0|0|229|211|185|&";

    /**
     * Four triples, so drawGradientPanel fills four nested rectangles behind the shop boxes, the
     * lower demo panel and the key page.
     */
    private static final String STAGE_BACKGROUND_GRADIENT = "140|89|57|238|188|156|89|49|24|250|250|250|&";

    /**
     * Shares its first three rings with the stage colours and differs only in the innermost fill;
     * drawTextScreen puts it behind the demo board.
     */
    private static final String WEAPON_BACKGROUND_GRADIENT = "140|89|57|238|188|156|89|49|24|34|0|96|&";

    /**
     * Same string as the dialog colours; drawHud fills the strip above the board with it.
     */
    private static final String HUD_BACKGROUND_GRADIENT = "113|0|0|229|211|185|0|0|0|229|211|185|&";

    /**
     * Set by every constructor; used for the display, application properties, platform requests,
     * the player name and code, and shutting the app down.
     */
    public static MainMidlet midlet;
    /**
     * Replaced in switchScreen(11). The timer passes it the final score at the end of each game,
     * and goToScreen's thread fetches tables through it for states 80 and 81.
     */
    public ScoreBoard scoreBoard;
    /**
     * Instance field checked in the constructor before scheduling the tick task.
     */
    public Timer timer;
    /**
     * Created by initPlayers; effects play on eight channels, which stopSounds halts one by one.
     */
    public static SoundPlayer sfxPlayer;
    /**
     * Stays null when the media API class is absent, and every use checks for null first.
     */
    public static SoundPlayer musicPlayer;
    /**
     * 0 lets vibrate() run and 1 blocks it; the options screen flips it with 1 - vibrateOn.
     */
    public static byte vibrateOn;
    /**
     * Cursor for the pause menu (0-3) and the options rows (0 volume, 1 vibration). The value 3
     * also makes the centre dialog show the exit question and lets a yes answer close the app.
     */
    public static byte menuIndex;
    /**
     * Main-menu carousel position, 0 to menuItems.length - 1. handleTitleKey opens screens for 0-4
     * and the exit dialog for 5.
     */
    public static byte itemIndex;
    /**
     * 0-2 pick the three poster images and 3 the final one; handlePosterKey keeps it within 0..3.
     */
    public static byte posterIndex;
    /**
     * Raised by tick(). Most blinking and frame alternation reads its remainders, and several
     * screens reset it to 0 so their blink starts fresh.
     */
    public static int frameCounter;
    public static int scrollY;
    /**
     * Lower bound the timer scrolls scrollY down to in state 60, 2 px per tick.
     */
    public static int scrollMin;
    /**
     * Graphics of bufferImage. Every draw helper writes here and changes its clip, so each helper
     * resets the clip to the full 176×208 when done.
     */
    public static Graphics graphics;
    /**
     * Two frames cut from one sprite decode with different frame arguments. Callers use index 0
     * for the arrow toward earlier pages and index 1 for later pages or "continue".
     */
    public static Image[] arrowImages;
    /**
     * One vertical sprite sheet per monster colour 0-5 with frames cellH tall, indexed directly by
     * the board value.
     */
    public static Image[] monsterImages = new Image[6];
    /**
     * Left and right end caps, drawn in pairs to frame the three HUD boxes.
     */
    public static Image[] topBoxImages = new Image[2];
    /**
     * Set when a row push or a failed throw leaves a monster in the bottom row, or when time runs
     * out below the target. It switches the timer to the losing animation.
     */
    public static boolean gameLost;
    /**
     * True when the microedition.profiles property contains "2.0"; it gates vibration and the
     * poster requests.
     */
    public static boolean supports20Profile;
    /**
     * Lines shown by every text panel; loadMessage replaces them and resets scrollY.
     */
    public String[] dialogLines;
    /**
     * Built in switchScreen(10) from texts; handleTitleKey decides what each index opens.
     */
    public String[] menuItems;
    public String[] subMenuItems;
    /**
     * Set by the select key during play, by hideNotify, or by "no" in a pause dialog. While set,
     * the timer skips the game logic and paint shows the pause menu.
     */
    public boolean paused;
    public boolean menuOpen;
    public static boolean nameReady;
    public static boolean codeReady;
    /**
     * Current screen code. Values used here: 10 the white start screen; 11 the title drop; 12 the
     * carousel; 20 the exit page; 30-32 loading while goToScreen works; 41 the demo pages; 42 the
     * credits page; 50 scores; 60 the text before a game; 70 options; 81 the fetch status; 82
     * posters; 90 the board.
     */
    public static int screenState;
    /**
     * Rows for the scores screen. After a fetch, the first cell of the first row holds "true" on
     * success, and the cell after it holds the message.
     */
    public String[][] scoreTable;
    /**
     * Set by a failed fetch. It switches the scores and status screens to the message-and-email
     * view.
     */
    public boolean hasConnectionError = false;
    public String statusMessage = "";
    /**
     * Value of the email application property, or "" when reading it throws; shown under the
     * message after a failed fetch.
     */
    public String email = "";
    /**
     * Strings looked up by fixed index throughout the drawing and menu code.
     */
    public static String[] texts;
    /**
     * Scratch buffers reused for each palette-and-data resource pair that SpriteLoader decodes in
     * the constructor.
     */
    public byte[] paletteBytes;
    public byte[] dataBytes;
    public static int logoVisible = 0;
    /**
     * Drives the title drop in state 11. It is 20 while the title slides in, 0 for one tick, then
     * 5. At 5 the press prompt shows and a key opens the menu.
     */
    public static int scrollTarget = 20;
    /**
     * Title image y; it starts at -104, above the screen.
     */
    public static int scrollPos = -104;
    /**
     * Where topPanelY stops when topRaise or topLower is set, so callers set it together with
     * those flags.
     */
    public static int slideTarget = 0;
    /**
     * y of the upper scroll edge; 208 puts it just below the screen.
     */
    public static int topPanelY = 208;
    /**
     * y of the scroll body, moved in 52-px steps between 0 and 182. At 0 the body is open and
     * paint draws the current screen's content on it.
     */
    public static int bottomPanelY = 208;
    /**
     * Offset of the carousel label within -20..20. keyPressed ignores keys unless it is 0, so a
     * move always finishes first.
     */
    public static int bounceOffset = 0;
    /**
     * 0-4. 0 disables both players. Effects play at 35 + 30 × level, so level 2 gives 95.
     */
    public static int volumeLevel = 2;
    /**
     * Wobble of the closed menu scroll, driven by updateMainMenu. The timer zeroes it outside
     * state 12.
     */
    public static int shakeX = 0;
    public static int shakeY = 0;
    public static int shakeDirX = 1;
    public static int shakeDirY = 1;
    /**
     * 0-4. Pages 0-3 show a demo board with text, page 4 the key list.
     */
    public static int helpPage;
    public static int scrollHalfHeight;
    /**
     * Which of the two scroll-top frames is drawn; it flips every other tick while the carousel
     * moves and keeps its last value after.
     */
    public static int scrollPhase = 0;
    /**
     * Size of one frame of the two-frame shine sheet and the frame now shown; set in
     * switchScreen(11), advanced every other tick in states 11 and 12.
     */
    public static int shineWidth = 0;
    public static int shineHeight = 0;
    public static int shineFrame = 0;
    /**
     * All images are static and loaded only while still null, so a later canvas reuses what an
     * earlier one loaded.
     */
    public static Image pressImage;
    public static Image bufferImage;
    public static Image mainLogoImage;
    public static Image titleImage;
    public static Image scrollTopImage;
    public static Image scrollBodyImage;
    public static Image finalPosterImage;
    public static Image yesNoImage;
    public static Image timeBarImage;
    public static Image poster1Image;
    public static Image poster2Image;
    public static Image poster3Image;
    public static Image npcImage;
    public static Image shineImage;
    public static Image backgroundImage;
    public static Image inGameTitleImage;
    public static Image ghostFireImage;
    public static Image itemIconImage;
    public static Image heroImage;
    public static Image gameOverImage;
    public static Image shootImage;
    public static Image explodeImage;
    public static Image bossFaceImage;
    public static Image heroFaceImage;
    /**
     * Side lengths, 0-24, of the two checkerboard halves drawn by drawCurtain; with both at 24 the
     * screen is covered.
     */
    public static int squareGrowA = 0;
    public static int squareGrowB = 0;
    /**
     * Side of the square clip that reveals the centre dialog, 0-122 in steps of 20.
     */
    public static int dialogSize = 0;
    /**
     * Counts ticks on the demo pages and in the shop, 0-140. It scrolls their text and times the
     * demo board's before/after cycle.
     */
    public static int tickCounter = 0;
    /**
     * Which of three outline colours cycleColor sets next.
     */
    public static int colorPhase = 0;
    /**
     * true grows the curtain until it covers the screen; false shrinks it away.
     */
    public static boolean curtainOpen = false;
    /**
     * Target state of the centre dialog; the timer grows or shrinks dialogSize toward it.
     */
    public static boolean dialogOpen = false;
    public static boolean confirmQuit = false;
    /**
     * While set, keyPressed sends every key to handleDialogKey.
     */
    public static boolean promptOpen = false;
    /**
     * The dialog opened from state 60 that starts a game. Yes starts it with the tip chain; back
     * starts it without.
     */
    public static boolean promptMode = false;
    /**
     * demoRestart asks drawTextScreen for a page's before board. demoPending asks for its after
     * board once tickCounter passes 60. Both are set together on each restart.
     */
    public static boolean demoRestart = false;
    public static boolean demoPending = false;
    /**
     * Set when a game starts with tips, so the board's landing shows the loaded tip instead of
     * loading the dialogue page.
     */
    public static boolean skipIntro = false;
    /**
     * Set on the start screen. The timer moves to the title only once the curtain fully covers the
     * screen.
     */
    public static boolean startRequested = false;
    /**
     * Carousel moves in progress, set by keys and cleared by updateMainMenu when bounceOffset
     * returns to 0.
     */
    public static boolean menuUp = false;
    public static boolean menuDown = false;
    /**
     * Move requests for the top edge and the body. The timer steps each one and clears it on
     * arrival.
     */
    public static boolean topRaise = false;
    public static boolean topLower = false;
    public static boolean bottomRaise = false;
    public static boolean bottomLower = false;
    /**
     * Options shown inside the pause menu. It routes keys to handleOptionsKey and draws
     * drawOptions over the paused board.
     */
    public static boolean settingsOpen = false;
    /**
     * The between-level shop. The board is not drawn and keys go to handleShopKey once the body is
     * open.
     */
    public static boolean inShop = false;
    /**
     * The score-submit dialog. Yes starts the fetch through goToScreen(80).
     */
    public static boolean scoreOpen = false;
    public static int level;
    /**
     * Points earned; the shop also spends them as gold.
     */
    public static int score;
    /**
     * Score needed when time runs out. It starts at 200 and grows by 200 + 10 × level after each
     * shop.
     */
    public static int targetScore;
    /**
     * HUD slide-in offset, from -31 up to 0 in steps of 4.
     */
    public static int hudOffsetY;
    /**
     * Counts 12-tick periods of play, about one a second. It fills the time bar, and the level
     * ends when it reaches goalCount.
     */
    public static int moveCount;
    /**
     * A row is pushed whenever moveCount reaches a multiple of this. It starts at 10 and drops by
     * one on even levels, down to 3.
     */
    public static int stepLimit;
    /**
     * Key codes tested for select and back; each pair starts with the same value.
     */
    public static int keySelectA = -6;
    public static int keySelectB = -6;
    public static int keyBackA = -7;
    public static int keyBackB = -7;
    /**
     * Monster cell size in pixels, used by the board, the held monster and the demo layout.
     */
    public static int cellW;
    public static int cellH;
    /**
     * Frame size in the item sheet: its full width and a third of its height, for the three
     * stacked items.
     */
    public static int itemIconW;
    public static int itemIconH;
    /**
     * ±1 px sideways board offset. It flips every tick just before a row push and is reset to 1
     * after.
     */
    public static int shiftDir = 1;
    /**
     * Board drop-in offset, from -109 up to 0 in steps of 20.
     */
    public static int boardOffsetY = -109;
    /**
     * Row of each monster sheet to draw: 0/1 during play, 2/3 after a win, 0/3 after a loss.
     */
    public static int cellFrame = 0;
    public static int explodeW = 0;
    public static int explodeH = 0;
    /**
     * Number of monster colours in play, 3-6; random cells take values 0..colorCount-1.
     */
    public static int colorCount = 3;
    /**
     * Demo board for the help pages: 21 cells in three rows of seven. -1 is empty, 0-5 are colours
     * and 6-8 are items. drawTextScreen swaps in a "before" and an "after" board for each page.
     */
    public static int[] demoBoard = {0, 1, 2, 3, 4, 5, 4, 2, 1, 5, 5, 3, 0, 3, 3, 1, 1, 2, 4, 4, 2};
    // Board cells: -1 empty, 0-5 monster colours, 6-8 items, 9 marked for removal
    public static int[] board = new int[64];
    /**
     * 1 marks cells the last gravity pass moved, which the next pass checks for new groups; -1
     * otherwise.
     */
    public static int[] boardShifted = new int[64];
    public static boolean spawnPending = false;
    /**
     * Set when a throw or item starts a clear. Removed cells then score 1 + thrownColor each, and
     * keyPressed sends nothing to handleGameKey until it ends.
     */
    public static boolean chainActive = false;
    public static int cursorColumn = 3;
    /**
     * Colour of the monster just thrown; -1 after an item is used or once the throw is resolved.
     */
    public static int thrownColor = -1;
    public static int heroFrameW;
    public static int heroFrameH;
    /**
     * Column of the six-frame hero sheet: 0/1 idle, 2 moving, 3 throwing, 4/5 after a loss.
     */
    public static int heroFrame = 0;
    public static int heroFrameTimer = 0;
    /**
     * 1 from a throw until updateGameLogic resolves it; fire is refused in the meantime.
     */
    public static int shotPending = 0;
    /**
     * Size of the thrown group counted by countConnected; 3 or more clears it.
     */
    public static int groupSize = 0;
    /**
     * 0 empty-handed, 1 holding heldColor. Item keys are refused while holding.
     */
    public static int holdState = 0;
    /**
     * Colour carried by the hero, or -1; drawHero draws it on top of the hero.
     */
    public static int heldColor = -1;
    /**
     * Which direction key is held for the tick-driven repeat; keyReleased clears both.
     */
    public static boolean leftHeld = false;
    public static boolean rightHeld = false;
    /**
     * Shop cursor, 0-2, cycling at both ends.
     */
    public static int selectedWeapon = 0;
    /**
     * -1 hidden, otherwise 0-12 counting ticks while a shop warning shows.
     */
    public static int ownedWarning = -1;
    public static int goldWarning = -1;
    /**
     * Price of items 6-8 in score. Each game resets them to 10, 15 and 20, and each level adds 2.
     */
    public static int[] weaponCost = {10, 15, 20};
    /**
     * 1 when the item is owned; keys 1, 2 and 3 then fire it and clear the flag.
     */
    public static int[] weaponReady = {0, 0, 0};
    /**
     * Counts ticks during the win and loss sequences up to waitLimit (60, about 5 s). keyPressed
     * only takes keys when it is 0 or at the limit.
     */
    public static int waitCounter = 0;
    public static int waitLimit = 60;
    /**
     * One frame of the ghost-fire sheet, which holds six frames stacked vertically.
     */
    public static int ghostW = 0;
    public static int ghostH = 0;
    /**
     * x base of the shot sprite, cursorColumn × 20 + 9 at the last throw.
     */
    public static int heroCenterX = 0;
    /**
     * Rise of the shot sprite. -1 hides it; otherwise it climbs from 0 in steps of 44 until it
     * passes 156.
     */
    public static int shotHeight = -1;
    /**
     * Ticks since the last left/right press, used for the key repeat; wraps at 9999.
     */
    public static int keyRepeatTimer = 0;
    /**
     * 0 play; 1 won, waiting for drawBoard to start the clear; 2 clearing, then counting down to
     * the shop.
     */
    public static int phase = 0;
    /**
     * -1 idle; otherwise 0-12 ticks during which the gold gained is shown.
     */
    public static int goldTimer = -1;
    public static int countdownTimer = -1;
    public static int countdownStep = -1;
    /**
     * Message number of the current dialogue page. It starts at 10 each game and carries across
     * levels; odd pages use the lower face panel, even pages the upper.
     */
    public static int pageIndex = 10;
    /**
     * Gold shown for the current clear, summed by drawBoard while cells are marked.
     */
    public static int goldCount = 0;
    /**
     * Set after a loss once waitLimit is reached. While set, the end text shows; back clears it to
     * reveal the game over image.
     */
    public static boolean gameOverShown = false;
    public static boolean dialoguePending = false;
    /**
     * A help panel is up. It holds the countdown or play, and the next advance key hides it.
     */
    public static boolean messageShown = false;
    public static boolean dialogueActive = false;
    /**
     * Set when the countdown ends. The timer's game logic and the play keys need it.
     */
    public static boolean dropReady = false;
    /**
     * Tip chain from a yes on the start prompt. The grab tip follows the first grab, the combo tip
     * the first clear, and the item-key tip comes at the next level.
     */
    public static boolean grabTipPending = false;
    public static boolean showTip = false;
    public static boolean tipActive = false;
    /**
     * Asks the next updateGameLogic, or the phase 2 tick, to remove every cell holding 6 or more.
     */
    public static boolean clearPending = false;
    /**
     * Adds the combo line above the gold figure.
     */
    public static boolean goldBonusShown = false;
    /**
     * Forces an immediate row push when gravity leaves the top row empty.
     */
    public static boolean topRowEmpty = false;
    /**
     * Cleared on the tick that pushes a row and set again on the next tick without one. keyPressed
     * ignores keys while it is clear.
     */
    public static boolean inputEnabled = true;
    /**
     * When set, a new game has target 0 and lasts 30 periods, and the title screens print a
     * notice.
     */
    public boolean cheatEnabled = false;
    public int goalCount = 90;
    /**
     * Seeded from the clock. nextInt() % n can be negative, so every caller wraps it in Math.abs
     * to get 0..n-1.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * Set after a removal so the same or the next pass runs gravity.
     */
    public static boolean dropFinished = false;
    /**
     * Set when gravity moved cells, so the next pass looks for new groups among them.
     */
    public static boolean slideMatching = false;
    /**
     * Groups formed by gravity are clearing; each of their cells scores (1 + old colour) × 2.
     */
    public static boolean comboActive = false;
    /**
     * Scratch for floodMark: matchCount counts the group, matchFlags marks visited cells with 9
     * and is reset to -1 after each search.
     */
    public static int matchCount = 0;
    public static int[] matchFlags = new int[64];
    /**
     * Colour a cell had before a combo marked it 9, kept so its score can be worked out when it is
     * removed.
     */
    public static int[] cellValues = new int[64];
    /**
     * Eight twinkles. starStep starts spread over -3..4, so the stars reach step 8 and respawn on
     * different ticks.
     */
    public int[] starX = new int[8];
    public int[] starY = new int[8];
    public byte[] starStep = {-3, -2, -1, 0, 1, 2, 3, 4};

    /**
     * Builds the off-screen buffer, starts the tick timer, loads every image still missing and
     * cuts the sprite sheets. It reports progress to IntroCanvas at five points.
     */
    public GameCanvas(MainMidlet owner) {
        midlet = owner;
        // graphics is static, so a later canvas keeps drawing into the buffer the first one made.
        if (graphics == null) {
            bufferImage = Image.createImage(176, 208);
            graphics = bufferImage.getGraphics();
        }
        IntroCanvas.advanceProgress();
        if (timer == null) {
            timer = new Timer();
            // No initial delay and an 83 ms period; each branch below advances its screen's
            // animation by one step per run.
            timer.schedule(new TimerTask() {

                public final void run() {
                    GameCanvas.tick();
                    // Covering: A grows by 4 up to 24 first, then B. From bare that takes 6 + 6 =
                    // 12 ticks, after which B == 24 lets waiting steps such as the start request
                    // go on.
                    if (GameCanvas.curtainOpen && GameCanvas.squareGrowB < 24) {
                        if (GameCanvas.squareGrowB != 0 || GameCanvas.squareGrowA >= 24) {
                            GameCanvas.squareGrowB = GameCanvas.squareGrowB < 24 ? GameCanvas.squareGrowB + 4 : 24;
                        } else if (GameCanvas.squareGrowA < 24) {
                            GameCanvas.squareGrowA += 4;
                        } else {
                            GameCanvas.squareGrowA = 24;
                        }
                    } else if (!GameCanvas.curtainOpen && GameCanvas.squareGrowB > 0) {
                        // Uncovering runs the other way: while B is still 24, A shrinks to 0, then
                        // B shrinks. drawLoading, which needs B at 24, therefore stays visible for
                        // the first six ticks.
                        if (GameCanvas.squareGrowB != 24 || GameCanvas.squareGrowA <= 0) {
                            GameCanvas.squareGrowB = GameCanvas.squareGrowB > 0 ? GameCanvas.squareGrowB - 4 : 0;
                        } else if (GameCanvas.squareGrowA > 0) {
                            GameCanvas.squareGrowA -= 4;
                        } else {
                            GameCanvas.squareGrowA = 0;
                        }
                    }
                    // Keeps both sizes within 0..24 whatever values the steps started from.
                    if (GameCanvas.squareGrowA > 24) {
                        GameCanvas.squareGrowA = 24;
                    } else if (GameCanvas.squareGrowA < 0) {
                        GameCanvas.squareGrowA = 0;
                    }
                    if (GameCanvas.squareGrowB > 24) {
                        GameCanvas.squareGrowB = 24;
                    } else if (GameCanvas.squareGrowB < 0) {
                        GameCanvas.squareGrowB = 0;
                    }
                    // Grows 20 per tick, 0, 20, …, 120, then 122, so the dialog opens in 7 ticks;
                    // handleDialogKey waits for exactly 122.
                    if (GameCanvas.dialogOpen && GameCanvas.dialogSize < 122) {
                        GameCanvas.dialogSize += 20;
                        if (GameCanvas.dialogSize > 122) {
                            GameCanvas.dialogSize = 122;
                        }
                    } else if (!GameCanvas.dialogOpen && GameCanvas.dialogSize > 0) {
                        GameCanvas.dialogSize -= 20;
                        if (GameCanvas.dialogSize < 0) {
                            GameCanvas.dialogSize = 0;
                        }
                    }
                    // Only one of the four moves runs per tick, in this priority. Example, pausing
                    // sets topRaise and bottomRaise with slideTarget 182: the top goes 208 → 195 →
                    // 182, then the body goes 182 → 130 → 78 → 26 → 0, six ticks in all.
                    if (GameCanvas.topRaise && !GameCanvas.bottomLower) {
                        GameCanvas.topPanelY -= 13;
                        if (GameCanvas.topPanelY < GameCanvas.slideTarget) {
                            GameCanvas.topPanelY = GameCanvas.slideTarget;
                            GameCanvas.topRaise = false;
                        }
                    } else if (GameCanvas.topLower && !GameCanvas.bottomLower) {
                        GameCanvas.topPanelY += 13;
                        if (GameCanvas.topPanelY > GameCanvas.slideTarget) {
                            GameCanvas.topPanelY = GameCanvas.slideTarget;
                            GameCanvas.topLower = false;
                        }
                    } else if (GameCanvas.bottomRaise) {

                        GameCanvas.bottomPanelY -= 52;
                        if (GameCanvas.bottomPanelY <= 0) {
                            GameCanvas.bottomPanelY = 0;
                            GameCanvas.bottomRaise = false;
                        }
                    } else if (GameCanvas.bottomLower) {
                        GameCanvas.bottomPanelY += 52;
                        if (GameCanvas.bottomPanelY >= 182) {
                            GameCanvas.bottomPanelY = 182;
                            GameCanvas.bottomLower = false;
                        }
                    }

                    // The wobble only runs in state 12; elsewhere it is held at rest so the scroll
                    // draws straight.
                    if (GameCanvas.screenState != 12) {
                        GameCanvas.shakeX = 0;
                        GameCanvas.shakeY = 0;
                        GameCanvas.shakeDirX = 1;
                        GameCanvas.shakeDirY = 1;
                    }

                    // The title shine alternates its two frames every other tick.
                    if ((GameCanvas.screenState == 11 || GameCanvas.screenState == 12) && GameCanvas.frameCounter % 2 == 0) {
                        ++GameCanvas.shineFrame;
                        if (GameCanvas.shineFrame > 1) {
                            GameCanvas.shineFrame = 0;
                        }
                    }

                    // The start screen waits for full cover, then goToScreen(11) loads the title
                    // behind the curtain.
                    if (GameCanvas.startRequested && GameCanvas.squareGrowB == 24 && GameCanvas.screenState == 10) {
                        GameCanvas.startRequested = false;
                        GameCanvas.this.goToScreen(11);
                    } else if (GameCanvas.squareGrowB == 0 && GameCanvas.screenState == 11) {
                        if (GameCanvas.scrollTarget == 20) {
                            GameCanvas.scrollPos += 22;
                            if (GameCanvas.scrollPos > GameCanvas.scrollTarget) {
                                GameCanvas.scrollTarget = 0;
                                GameCanvas.scrollPos = GameCanvas.scrollTarget;
                            }
                        } else if (GameCanvas.scrollTarget == 0) {
                            GameCanvas.scrollTarget = 5;
                            GameCanvas.scrollPos = GameCanvas.scrollTarget;
                        }
                    } else if (GameCanvas.screenState == 12) {
                        GameCanvas.this.updateMainMenu();
                    } else if (GameCanvas.screenState != 90 && GameCanvas.screenState != 41) {
                        if (GameCanvas.screenState != 31 && GameCanvas.screenState != 32) {
                            if (GameCanvas.screenState == 60 && GameCanvas.scrollY > GameCanvas.scrollMin) {
                                GameCanvas.scrollY -= 2;
                            } else if (GameCanvas.screenState == 20 && GameCanvas.frameCounter > 40) {
                                GameCanvas.stopSounds();
                                GameCanvas.midlet.destroyApp(false);
                                GameCanvas.midlet.notifyDestroyed();
                            }
                        } else if (GameCanvas.midlet.gameCanvas != null) {
                            GameCanvas.midlet.gameCanvas.repaint();
                        }
                    } else if (GameCanvas.screenState != 41 && !GameCanvas.inShop) {
                        if (!GameCanvas.this.paused) {
                            // The shot sprite shows at heights 0, 44, 88, 132 and 176, then hides.
                            if (GameCanvas.shotHeight > -1 && GameCanvas.shotHeight < 156) {
                                GameCanvas.shotHeight += 44;
                            } else {
                                GameCanvas.shotHeight = -1;
                            }

                            // Phase 2 follows a win. Marked cells are removed once, the monsters
                            // and the hero alternate frames 2/3, and after waitLimit ticks the
                            // shop slides in showing the first item's text.
                            if (GameCanvas.phase == 2) {
                                if (GameCanvas.clearPending) {
                                    for (int cell = 0; cell < 64; ++cell) {
                                        if (GameCanvas.board[cell] >= 6) {
                                            GameCanvas.board[cell] = -1;
                                        }
                                    }

                                    GameCanvas.vibrate();
                                    GameCanvas.clearPending = false;
                                    // Blocks the timer thread for 50 ms, which delays the
                                    // following ticks.
                                    GameCanvas.sleep(50);
                                }

                                if (GameCanvas.frameCounter % 2 == 0) {
                                    GameCanvas.cellFrame = GameCanvas.cellFrame == 2 ? 3 : 2;
                                    GameCanvas.heroFrame = GameCanvas.heroFrame == 2 ? 3 : 2;
                                }

                                ++GameCanvas.waitCounter;
                                if (GameCanvas.waitCounter >= GameCanvas.waitLimit && GameCanvas.waitCounter != 0) {
                                    GameCanvas.playSound(6);
                                    GameCanvas.bottomRaise = true;
                                    GameCanvas.topRaise = true;
                                    GameCanvas.slideTarget = 182;
                                    GameCanvas.inShop = true;
                                    GameCanvas.this.loadMessage(5);
                                    GameCanvas.waitCounter = 0;
                                }
                            } else if (!GameCanvas.gameLost && GameCanvas.phase == 0) {
                                // Starts once the curtain has cleared; 8 ticks of 4 px bring the
                                // HUD from -31 to 0.
                                if (GameCanvas.hudOffsetY < 0 && GameCanvas.squareGrowB == 0) {
                                    GameCanvas.hudOffsetY += 4;
                                    if (GameCanvas.hudOffsetY >= 0) {
                                        GameCanvas.hudOffsetY = 0;
                                    }
                                }

                                // The board then drops 20 px per tick from -109; six ticks reach
                                // 11, clamped to 0. On landing it vibrates and loads the dialogue
                                // page, or, when a tip was queued, shows the tip already loaded.
                                if (GameCanvas.hudOffsetY == 0 && GameCanvas.boardOffsetY < 0) {
                                    GameCanvas.boardOffsetY += 20;
                                    if (GameCanvas.boardOffsetY >= 0) {
                                        GameCanvas.boardOffsetY = 0;
                                        GameCanvas.vibrate();
                                        if (!GameCanvas.skipIntro && !GameCanvas.tipActive) {
                                            GameCanvas.this.loadMessage(GameCanvas.pageIndex);
                                        } else {
                                            GameCanvas.messageShown = true;
                                            GameCanvas.tipActive = false;
                                            GameCanvas.skipIntro = false;
                                        }
                                    }
                                }

                                if (GameCanvas.boardOffsetY == 0 && !GameCanvas.dropReady && !GameCanvas.messageShown) {
                                    // dialoguePending becomes the dialogue only once the board has
                                    // landed and no tip is showing.
                                    if (GameCanvas.dialoguePending) {
                                        GameCanvas.dialoguePending = false;
                                        GameCanvas.dialogueActive = true;
                                    }

                                    // Countdown after the dialogue: countdownStep is 0 for 12 ticks
                                    // and 1 for 12 ticks, then play begins. That is 25 ticks,
                                    // about 2 s.
                                    if (!GameCanvas.dialogueActive && GameCanvas.countdownTimer < 24) {
                                        ++GameCanvas.countdownTimer;
                                        if (GameCanvas.countdownTimer < 12) {
                                            GameCanvas.countdownStep = 0;
                                        } else if (GameCanvas.countdownTimer < 24) {
                                            GameCanvas.countdownStep = 1;
                                        } else {
                                            GameCanvas.countdownTimer = -1;
                                            GameCanvas.countdownStep = -1;
                                            GameCanvas.dropReady = true;
                                        }
                                    }
                                }

                                if (!GameCanvas.this.paused) {
                                    GameCanvas.updateSpriteFrames();
                                    if (GameCanvas.dropReady && !GameCanvas.messageShown) {
                                        // A new period starts every 12 ticks, except while a clear
                                        // is pending. spawnPending lets updateGameLogic push a row
                                        // when the count hits a multiple of stepLimit.
                                        if (GameCanvas.frameCounter % 12 == 0 && !GameCanvas.clearPending) {
                                            ++GameCanvas.moveCount;
                                            GameCanvas.spawnPending = true;
                                        }

                                        // Holding left or right repeats the move whenever
                                        // keyRepeatTimer is a positive multiple of 3. keyPressed
                                        // moves once and sets it to 0, so the repeats fall on the
                                        // 4th, 7th, 10th … ticks.
                                        if (GameCanvas.keyRepeatTimer % 3 == 0 && GameCanvas.keyRepeatTimer > 0) {
                                            if (GameCanvas.leftHeld) {
                                                GameCanvas.heroFrame = 2;
                                                --GameCanvas.cursorColumn;
                                                if (GameCanvas.cursorColumn < 0) {
                                                    GameCanvas.cursorColumn = 0;
                                                }
                                            } else if (GameCanvas.rightHeld) {
                                                GameCanvas.heroFrame = 2;
                                                ++GameCanvas.cursorColumn;
                                                if (GameCanvas.cursorColumn > 7) {
                                                    GameCanvas.cursorColumn = 7;
                                                }
                                            }
                                        }

                                        ++GameCanvas.keyRepeatTimer;
                                        // The wrap keeps the counter small; the repeat test needs
                                        // it positive, so at worst one repeat is skipped.
                                        if (GameCanvas.keyRepeatTimer == 9999) {
                                            GameCanvas.keyRepeatTimer = 0;
                                        }

                                        GameCanvas.this.updateGameLogic();
                                    }
                                }

                                // The level ends on time-out or loss, and this runs only once,
                                // since later ticks take other branches. Items are removed first.
                                // A win turns every monster into 9, so drawBoard explodes them and
                                // moves to phase 2; anything else is a loss. In both cases the
                                // score goes to the score board.
                                if (GameCanvas.moveCount >= GameCanvas.this.goalCount || GameCanvas.gameLost) {
                                    GameCanvas.inputEnabled = true;
                                    GameCanvas.heldColor = -1;

                                    for (int cell = 0; cell < 64; ++cell) {
                                        if (GameCanvas.board[cell] >= 6) {
                                            GameCanvas.board[cell] = -1;
                                        }
                                    }

                                    if (!GameCanvas.gameLost && GameCanvas.score >= GameCanvas.targetScore) {
                                        GameCanvas.playSound(2);
                                        GameCanvas.phase = 1;
                                        GameCanvas.goldTimer = -1;

                                        for (int cell = 0; cell < 64; ++cell) {
                                            if (GameCanvas.board[cell] != -1) {
                                                GameCanvas.board[cell] = 9;
                                            }
                                        }
                                    } else {
                                        GameCanvas.playSound(3);
                                        GameCanvas.gameLost = true;
                                        GameCanvas.goldTimer = -1;
                                    }

                                    GameCanvas.this.scoreBoard.score = GameCanvas.score;
                                    GameCanvas.this.scoreBoard.insertScore(GameCanvas.score, GameCanvas.this.scoreTable);
                                }
                            } else if (GameCanvas.gameLost) {
                                if (GameCanvas.frameCounter % 2 == 0) {
                                    GameCanvas.cellFrame = GameCanvas.cellFrame == 0 ? 3 : 0;
                                    GameCanvas.heroFrame = GameCanvas.heroFrame == 4 ? 5 : 4;
                                }

                                if (GameCanvas.waitCounter < GameCanvas.waitLimit) {
                                    ++GameCanvas.waitCounter;
                                    if (GameCanvas.waitCounter >= GameCanvas.waitLimit) {
                                        GameCanvas.gameOverShown = true;
                                        GameCanvas.this.loadMessage(GameCanvas.level >= 10 ? 8 : 9);
                                        GameCanvas.waitCounter = GameCanvas.waitLimit;
                                        GameCanvas.bottomRaise = true;
                                        GameCanvas.topLower = true;
                                        GameCanvas.slideTarget = 182;
                                        GameCanvas.bottomPanelY = GameCanvas.slideTarget;
                                    }
                                }
                            }
                        }
                    } else {
                        // The demo pages and the shop count tickCounter to 140, then restart the
                        // demo cycle. The shop also ages its two warnings, each visible for 13
                        // ticks after being set to 0.
                        GameCanvas.tickCounter++;
                        if (GameCanvas.tickCounter > 140) {
                            GameCanvas.tickCounter = 0;
                            GameCanvas.demoRestart = true;
                            GameCanvas.demoPending = true;
                        }
                        if (GameCanvas.inShop) {
                            GameCanvas.ownedWarning = GameCanvas.ownedWarning >= 0 && GameCanvas.ownedWarning < 12 ? GameCanvas.ownedWarning + 1 : -1;

                            if (GameCanvas.goldWarning >= 0 && GameCanvas.goldWarning < 12) {
                                ++GameCanvas.goldWarning;
                            } else {
                                GameCanvas.goldWarning = -1;
                            }
                        }
                    }

                    GameCanvas.this.repaint();
                }
            }, 0L, 83L);
        }

        IntroCanvas.advanceProgress();

//-------[Press Image]---------------------------------------------------------------------
        if (pressImage == null) {
            // Each image loads only while still null; loadImage gives null for a missing resource.
            pressImage = loadImage("/Press.i");
        }
//-----------------------------------------------------------------------------------------------------

//-------[Scroll Image]---------------------------------------------------------------------
        if (scrollTopImage == null) {
            scrollTopImage = loadImage("/ScrollTop.i");
        }
        if (scrollBodyImage == null) {
            scrollBodyImage = loadImage("/ScrollBody.i");
        }
//-----------------------------------------------------------------------------------------------------

//-------[Title Image]---------------------------------------------------------------------
        if (titleImage == null) {
            titleImage = loadImage("/Title.i");
        }
//-----------------------------------------------------------------------------------------------------

//------[Arrow Image]-----------------------------------------------
        if (arrowImages == null) {
            arrowImages = new Image[2];
        }
//-----------------------------------------------------------------------------------------------------

//------[Facepanel Image]-----------------------------------------------
        if (bossFaceImage == null) {
            bossFaceImage = loadImage("/BossFace.i");
        }
        if (heroFaceImage == null) {
            heroFaceImage = loadImage("/HeroFace.i");
        }
//-----------------------------------------------------------------------------------------------------

        IntroCanvas.advanceProgress();
        // Each sprite pair is a data and a palette resource that SpriteLoader turns into an Image.
        // Both arrow frames come from one decode with a different frame argument.
        paletteBytes = SpriteLoader.readResource("/LRUD.p");
        dataBytes = SpriteLoader.readResource("/LRUD.d");
        arrowImages[0] = SpriteLoader.createSprites(11, 11, 7, dataBytes, paletteBytes, 0, 0, 0, 0);
        arrowImages[1] = SpriteLoader.createSprites(11, 11, 7, dataBytes, paletteBytes, 0, 2, 0, 0);

//------[Top Box Image]-----------------------------------------------
        paletteBytes = SpriteLoader.readResource("/Topbox.p");
        dataBytes = SpriteLoader.readResource("/Topbox.d");
        topBoxImages[0] = SpriteLoader.createSprites(12, 22, 4, dataBytes, paletteBytes, -1, 0, 0, 0);
        topBoxImages[1] = SpriteLoader.createSprites(12, 22, 4, dataBytes, paletteBytes, -1, 4, 0, 0);
//-----------------------------------------------------------------------------------------------------

//------[Game Over Image]-----------------------------------------------
        if (gameOverImage == null) {
            gameOverImage = loadImage("/Gameover.i");
        }
//-----------------------------------------------------------------------------------------------------

//------[Shoot Image]-----------------------------------------------
        if (shootImage == null) {
            shootImage = loadImage("/Shoot.i");
        }
//-----------------------------------------------------------------------------------------------------

//------[Explode Image]-----------------------------------------------
        if (explodeImage == null) {
            explodeImage = loadImage("/Explode.i");
        }
//-----------------------------------------------------------------------------------------------------

        IntroCanvas.advanceProgress();
//------[Background Image]-----------------------------------------------
        if (backgroundImage == null) {
            backgroundImage = loadImage("/Background.i");
        }
//-----------------------------------------------------------------------------------------------------

//------[Yesno Image]-----------------------------------------------
        if (yesNoImage == null) {
            yesNoImage = loadImage("/Yesno.i");
        }
//-----------------------------------------------------------------------------------------------------

//------[Timebar Image]-----------------------------------------------
        if (timeBarImage == null) {
            timeBarImage = loadImage("/Timebar.i");
        }
//-----------------------------------------------------------------------------------------------------

//------[ingame title Image]-----------------------------------------------
        if (inGameTitleImage == null) {
            inGameTitleImage = loadImage("/Ingametitle.i");
        }
//-----------------------------------------------------------------------------------------------------

//------[Poster Image]-----------------------------------------------
        if (poster1Image == null) {
            poster1Image = loadImage("/poster1.i");
        }
        if (poster2Image == null) {
            poster2Image = loadImage("/poster2.i");
        }
        if (poster3Image == null) {
            poster3Image = loadImage("/poster3.i");
        }
//-----------------------------------------------------------------------------------------------------

//------[GhostFire Image]-----------------------------------------------
        if (ghostFireImage == null) {
            ghostFireImage = loadImage("/GhostFire.i");
        }
//-----------------------------------------------------------------------------------------------------

//------[npc Image]-----------------------------------------------
        if (npcImage == null) {
            npcImage = loadImage("/npc.i");
        }
//-----------------------------------------------------------------------------------------------------

//------[Item Image]-----------------------------------------------
        if (itemIconImage == null) {
            itemIconImage = loadImage("/Item.i");
        }
//-----------------------------------------------------------------------------------------------------

//------[Hero Image]-----------------------------------------------
        if (heroImage == null) {
            heroImage = loadImage("/Hero.i");
        }
//-----------------------------------------------------------------------------------------------------
//-------[GhostFire Image]===========================================================================
        ghostW = ghostFireImage.getWidth();
        ghostH = ghostFireImage.getHeight() / 6;
//-----------------------------------------------------------------------------------------------------

//=========[Explode Image]===================================================================
        explodeW = explodeImage.getWidth();
        explodeH = explodeImage.getHeight();
//-----------------------------------------------------------------------------------------------------

//-----[Scroll Image]=============================================================================
        // The scroll top has two stacked frames, and scrollPhase picks one.
        scrollHalfHeight = scrollTopImage.getHeight() / 2;
//-----------------------------------------------------------------------------------------------------

//------[Hero Image]===================================================================================
        heroFrameW = heroImage.getWidth() / 6;
        heroFrameH = heroImage.getHeight();
//-----------------------------------------------------------------------------------------------------

//------[Item Image]===================================================================================
        itemIconW = itemIconImage.getWidth();
        itemIconH = itemIconImage.getHeight() / 3;
//-----------------------------------------------------------------------------------------------------

        supports20Profile = System.getProperty("microedition.profiles").indexOf("2.0", 0) >= 0;

        // Any exception here leaves email as "".
        try {
            email = owner.getAppProperty("email");
        } catch (Exception ex) {
            email = "";
        }

        IntroCanvas.advanceProgress();
    }

//******************************************___FUNCTION LOADIMAGE___**********************************************************
    public static Image loadImage(String path) {
        // Returns null instead of throwing when the resource cannot be read, which the
        // null-guarded loads above rely on.
        try {
            return Image.createImage(path);
        } catch (Exception ex) {
            return null;
        }
    }
//******************************************___END LOADIMAGE___**********************************************************

//******************************************___FUNCTION PAINT___**********************************************************
    public final void paint(Graphics screen) {
        // Background layer. The plain background shows for play, pause, settings and the end text.
        // Nothing is drawn for state 10, which fills itself later, or for pause item 3 alone.
        // Otherwise the logo shows, with one frame of its shine clipped in and the title at
        // scrollPos.
        if (waitCounter != waitLimit && gameOverShown || screenState == 90 || settingsOpen || paused || menuIndex == 3 || screenState == 10) {
            if (waitCounter != waitLimit && gameOverShown || screenState == 90 || settingsOpen || paused) {
                graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        } else {
            if (mainLogoImage != null) {
                graphics.drawImage(mainLogoImage, 88, 0, Graphics.TOP | Graphics.HCENTER);
            }
            if (shineImage != null) {
                graphics.setClip(108, 13, shineWidth, shineHeight);
                graphics.drawImage(shineImage, 108, 13 - shineFrame * shineHeight, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(0, 0, 176, 208);
            }
            if (titleImage != null) {
                graphics.drawImage(titleImage, 88, scrollPos, Graphics.TOP | Graphics.HCENTER);
            }
        }
        // Middle layer: the start, title and menu states draw their overlay, and the board draws
        // only in state 90 when the shop is not covering it.
        if (screenState != 10 && screenState != 11 && screenState != 12) {
            if (screenState == 90 && (!inShop || paused)) {
                drawBoard();
            }
        } else {
            drawPreScreen();
            if (cheatEnabled) {
                BitmapFont.drawText("Cheat Enabled", 5, 188, 1, 0, 0);
            }
        }
        // drawFrame adds the scroll panels and the centre dialog, so everything drawn after it
        // lies on top of them.
        drawFrame();
        // While the menu scroll is closed, the current label is drawn in a 23-px strip that
        // follows the wobble and the carousel offset.
        if (screenState == 12 && bottomPanelY != 0) {
            BitmapFont.drawTextClipped(
                    menuItems[itemIndex],
                    88 - shakeX,
                    topPanelY + 8 + shakeY + bounceOffset,
                    2,
                    1,
                    0,
                    0,
                    160 + shakeY,
                    176,
                    23);
        } else if (screenState == 82) {
            drawPosters();
        }
        // Content of the open scroll body, picked by priority: status, game over image, pause
        // menu, shop, scores or text page, credits, options.
        if (bottomPanelY == 0) {
            if (screenState == 81) {
                drawStatus();
            } else if (waitCounter == waitLimit && !gameOverShown) {
                drawGameOver();
                drawStars();
            } else if (screenState != 70 && !settingsOpen) {
                if (paused) {
                    drawPauseMenu();
                } else if (inShop) {
                    // Starts at the first scrolled line; drawTextLines moves the end to 14 lines
                    // while in the shop.
                    int lineEnd = -scrollY / 12 + 11;
                    drawShop();
                    drawTextLines(lineEnd);
                    if (frameCounter % 5 < 3) {
                        if (ownedWarning >= 0) {
                            BitmapFont.drawText(texts[61], 88, 104, 2, 1, 0);
                        }
                        if (goldWarning >= 0) {
                            BitmapFont.drawText(texts[62], 88, 104, 2, 1, 0);
                            BitmapFont.drawText(texts[63], 88, 124, 2, 1, 0);
                        }
                    }
                } else if (screenState != 42 && screenState != 20) {
                    if (screenState == 50 && dialogSize == 0) {
                        drawScores();
                    } else if (!promptMode && (screenState == 41 || screenState == 60 || gameOverShown) && dialogSize == 0) {
                        drawTextScreen();
                    }
                } else {
                    drawCredits();
                }
            } else {
                drawOptions();
            }
        }
        // Soft-key hints, left (button 0) and right (button 1), shown only while no prompt or
        // score dialog is up.
        if (!promptMode && (bottomPanelY == 0 || screenState == 10) && !scoreOpen) {
            if (screenState == 10 || screenState == 60 || paused || inShop || waitCounter == waitLimit && !gameOverShown) {
                drawButton(2, 188, 0);
            }
            if (screenState == 10 || screenState == 50 || screenState == 41 || screenState == 70 || screenState == 42 || screenState == 60 || screenState == 82 || paused || inShop || waitCounter == waitLimit) {
                drawButton(156, 188, 1);
            }
        }
        // Resets the clip and draws a 1-px black border before the curtain, which covers
        // everything when closed.
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0, 0, 0);
        graphics.drawRect(0, 0, 175, 207);
        drawCurtain();
        if (screenState == 31 || screenState == 32) {
            drawLoading();
        }
        // One blit of the finished frame to the screen.
        screen.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
//******************************************___END PAINT___**********************************************************

//******************************************___FUNCTION SHOWNOTIFY___**********************************************************
    public final void showNotify() {
        // Coming back to the foreground stops all sound and redraws the frame.
        stopSounds();
        repaint();
    }
//******************************************___END SHOWNOTIFY___**********************************************************

//******************************************___FUNCTION HIDENOTIFY___**********************************************************
    public final void hideNotify() {
        // Hiding the app mid-play pauses it the way the select key does: scroll up, pause menu at
        // item 0. This needs no dialogue, tip, win or loss sequence running and the board landed.
        // In the shop it restarts sound 6 instead.
        if (!inShop && screenState == 90 && !gameLost && !dialogueActive && !messageShown && waitCounter == 0 && !gameOverShown && boardOffsetY == 0) {
            stopSounds();
            bottomRaise = true;
            topRaise = true;
            slideTarget = 182;
            paused = true;
            menuIndex = 0;
            settingsOpen = false;
        } else if (inShop) {
            playSound(6);
        }
        repaint();
    }
//******************************************___END HIDENOTIFY___**********************************************************

//******************************************___FUNCTION KEYPRESSED___**********************************************************
    public final void keyPressed(int keyCode) {
        // Keys are ignored while the carousel moves, during the win and loss countdowns
        // (waitCounter between 0 and the limit) and on the tick that pushes a row.
        if ((bounceOffset == 0 && waitCounter == 0 || waitCounter == waitLimit) && inputEnabled) {
            // Open dialogs take every key except on the exit page.
            if ((promptOpen || promptMode || scoreOpen) && screenState != 20) {
                handleDialogKey(keyCode);
                return;
            }
            // Nothing below reacts until the centre dialog has fully closed.
            if (dialogSize == 0) {
                if (screenState == 90 && !settingsOpen) {
                    int gameAction = getGameAction(keyCode);
                    if (!gameLost) {
                        if (!dropReady) {
                            // Before play starts, fire, 5, back, down or 8 advance messages and
                            // dialogue pages.
                            if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == keyBackA || keyCode == keyBackB || keyCode == KEY_NUM8 || gameAction == DOWN) {
                                if (messageShown) {
                                    messageShown = false;
                                    loadMessage(pageIndex);
                                    return;
                                }
                                if (dialogueActive) {
                                    ++pageIndex;
                                    loadMessage(pageIndex);
                                    if (pageIndex % 2 == 0) {
                                        dialogueActive = false;
                                        return;
                                    }
                                }
                            }
                        } else if (messageShown) {
                            if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == keyBackA || keyCode == keyBackB || keyCode == KEY_NUM8 || gameAction == DOWN) {
                                messageShown = false;
                                return;
                            }
                        } else {
                            // Play keys need no pause, no shop, no running clear, phase 0 and the
                            // board landed. Otherwise the key goes to the shop once its panel is
                            // open, or to the pause menu.
                            if (!paused && !inShop && !chainActive && phase == 0 && boardOffsetY == 0) {
                                handleGameKey(keyCode);
                                return;
                            }
                            if (inShop && bottomPanelY == 0) {
                                handleShopKey(keyCode);
                                return;
                            }
                            if (!inShop) {
                                handlePauseKey(keyCode);
                                return;
                            }
                        }
                    } else if (waitCounter == waitLimit) {
                        if (gameOverShown) {
                            if (keyCode != keyBackA && keyCode != keyBackB) {
                                if (gameAction != UP && keyCode != KEY_NUM2) {
                                    // 10 - scrollY / 12 is the first line below the view, so
                                    // scrolling stops when no text remains. Example with 15 lines:
                                    // at scrollY 0, 10 < 15 moves to -108; then 19 < 15 fails.
                                    if ((gameAction == DOWN || keyCode == KEY_NUM8) && 10 - scrollY / 12 < dialogLines.length) {
                                        scrollY -= 108;
                                    }
                                } else if (scrollY < 0) {
                                    scrollY += 108;
                                }
                            } else {
                                gameOverShown = false;
                            }
                            repaint();
                            return;
                        }
                        // Select clears every tip flag and starts a fresh game behind the curtain.
                        if (keyCode == keySelectA || keyCode == keySelectB) {
                            stopSounds();
                            curtainOpen = true;
                            skipIntro = false;
                            grabTipPending = false;
                            showTip = false;
                            tipActive = false;
                            messageShown = false;
                            inputEnabled = true;
                            goToScreen(90);
                            return;
                        }
                        // Back resets the wait counter and the dialog state and opens the scores
                        // with sound 0.
                        if (keyCode == keyBackA || keyCode == keyBackB) {
                            stopSounds();
                            promptOpen = false;
                            dialogOpen = false;
                            waitCounter = 0;
                            bounceOffset = 0;
                            playSound(0);
                            inputEnabled = true;
                            goToScreen(50);
                            return;
                        }
                    }
                } else {
                    if (screenState == 70 || settingsOpen) {
                        handleOptionsKey(keyCode);
                        return;
                    }
                    if (screenState == 10 || screenState == 11 || screenState == 12) {
                        handleTitleKey(keyCode);
                        return;
                    }
                    if (screenState == 82) {
                        handlePosterKey(keyCode);
                        return;
                    }
                    if (screenState == 50) {
                        // On the error view a key only drops the error and restores the stored
                        // rows.
                        if (hasConnectionError) {
                            hasConnectionError = false;
                            scoreTable = scoreBoard.rows;
                            return;
                        }
                        if (keyCode == keyBackA || keyCode == keyBackB) {
                            goToScreen(12);
                            return;
                        }
                    } else {
                        // Any key leaves the status screen and brings the scroll back to the
                        // carousel.
                        if (screenState == 81) {
                            hasConnectionError = false;
                            bottomLower = true;
                            topRaise = true;
                            slideTarget = 156;
                            goToScreen(12);
                            return;
                        }
                        if (screenState == 42 || screenState == 41 || screenState == 60) {
                            handlePageKey(keyCode);
                        }
                    }
                }
            }
        }
    }
//******************************************___END KEYPRESSED___**********************************************************

//******************************************___FUNCTION KEYRELEASED___**********************************************************
    public final void keyRepeated(int keyCode) {
    }

    public final void keyReleased(int keyCode) {
        // Releasing any key stops both repeats, since only left and right are tracked as held.
        leftHeld = false;
        rightHeld = false;
    }
//******************************************___END KEY___**********************************************************

    public static void tick() {
        // Counts up to 9998 and restarts at 0; a garbage collection is requested every 50 ticks,
        // about every 4 s.
        ++frameCounter;
        if (frameCounter == 9999) {
            frameCounter = 0;
        }
        if (frameCounter % 50 == 0) {
            System.gc();
        }
    }

    /**
     * Draws one cell from a sprite sheet. It clips to one frame, then draws the whole sheet
     * shifted up by frame × height so only that frame shows. Monsters 0-5 use their own sheet in
     * monsterImages. Items 6-8 use one row each of the item sheet, centred in the cell. Empty cells
     * and cells starting at or beyond the screen edge are skipped. The clip is reset afterwards
     * because every drawer shares the one buffer Graphics.
     */
    public static void drawCell(Graphics target, int x, int y, int cell, int frame) {
        if (cell != -1 && x < 176 && y < 208) {
            if (cell < 6) {
                target.setClip(x, y, cellW, cellH);
                target.drawImage(monsterImages[cell], x, y - frame * cellH, Graphics.TOP | Graphics.LEFT);
            } else {
                // Items draw only on the board in state 90, which includes the shop, and on the
                // demo pages on even ticks, where they blink.
                if ((screenState != 41 || frameCounter % 2 != 0) && screenState != 90) {
                    return;
                }
                int iconX = x + (cellW - itemIconW) / 2;
                int iconY = y + (cellH - itemIconH) / 2;
                target.setClip(iconX, iconY, itemIconH, itemIconH);
                target.drawImage(itemIconImage, iconX, iconY - (cell - 6) * itemIconH, Graphics.TOP | Graphics.LEFT);
            }
            target.setClip(0, 0, 176, 208);
        }
    }

    /**
     * Draws the explosion, then four ghost-fire sparks around the cell at fixed offsets, using
     * frames 2 and 5 of the six-frame sheet. Each image has its own clip, reset after it.
     */
    private static void drawExplosion(Graphics target, int x, int y) {
        target.setClip(x, y, explodeW, explodeH);
        target.drawImage(explodeImage, x, y, Graphics.TOP | Graphics.LEFT);
        target.setClip(0, 0, 176, 208);
        target.setClip(x - 5, y - 2, ghostW, ghostH);
        target.drawImage(ghostFireImage, x - 5, y - 2 - 2 * ghostH, Graphics.TOP | Graphics.LEFT);
        target.setClip(0, 0, 176, 208);
        target.setClip(x + 23, y - 5, ghostW, ghostH);
        target.drawImage(ghostFireImage, x + 23, y - 5 - 5 * ghostH, Graphics.TOP | Graphics.LEFT);
        target.setClip(0, 0, 176, 208);
        target.setClip(x - 7, y + 20, ghostW, ghostH);
        target.drawImage(ghostFireImage, x - 7, y + 20 - 2 * ghostH, Graphics.TOP | Graphics.LEFT);
        target.setClip(0, 0, 176, 208);
        target.setClip(x + 23, y + 22, ghostW, ghostH);
        target.drawImage(ghostFireImage, x + 23, y + 22 - 5 * ghostH, Graphics.TOP | Graphics.LEFT);
        target.setClip(0, 0, 176, 208);
    }

    /**
     * The hero stands cursorColumn × 20 px right of x, with the sheet shifted left by frame ×
     * heroFrameW. A held monster is drawn 5 px in from the hero, using frame 2 of its colour
     * sheet.
     */
    private static void drawHero(Graphics target, int x, int y, int frame) {
        target.setClip(x + cursorColumn * 20, y, heroFrameW, heroFrameH);
        target.drawImage(heroImage, x - frame * heroFrameW + cursorColumn * 20, y, Graphics.TOP | Graphics.LEFT);
        target.setClip(0, 0, 176, 208);
        if (heldColor != -1) {
            target.setClip(x + cursorColumn * 20 + 5, y, cellW, cellH);
            target.drawImage(monsterImages[heldColor], x + cursorColumn * 20 + 5, y - cellH * 2, Graphics.TOP | Graphics.LEFT);
            target.setClip(0, 0, 176, 208);
        }
    }

    /**
     * Runs every tick on the main menu: it slides the title toward scrollTarget in 25-px steps,
     * wobbles the closed scroll and animates carousel moves.
     */
    public final void updateMainMenu() {
        if (scrollTarget < scrollPos) {
            scrollPos -= 25;
            if (scrollTarget > scrollPos) {
                scrollPos = scrollTarget;
            }
        }

        if (bottomPanelY != 0) {
            // shakeX swings between -4 and 4 and shakeY between -1 and 3; each reverses once it
            // leaves -3..3 or 0..2.
            shakeX += shakeDirX;
            shakeY -= shakeDirY;
            if (shakeX > 3 || shakeX < -3) {
                shakeDirX = -shakeDirX;
            }
            if (shakeY > 2 || shakeY < 0) {
                shakeDirY = -shakeDirY;
            }
        }
        // A move takes 11 ticks. bounceOffset goes 0 → -24, wraps to 20 as itemIndex changes, then
        // returns to 0, which clears the flag. itemIndex wraps at both ends.
        if (menuUp) {
            bounceOffset -= 4;
            if (bounceOffset < -20) {
                bounceOffset = 20;
                --itemIndex;
                if (itemIndex < 0) {
                    itemIndex = (byte) (menuItems.length - 1);
                }
            } else if (bounceOffset == 0) {
                menuUp = false;
            }
            scrollPhase = frameCounter % 2 == 0 ? 1 : 0;
        } else if (!menuDown) {
            return;
        } else {
            bounceOffset += 4;
            if (bounceOffset > 20) {
                bounceOffset = -20;
                ++itemIndex;
                if (itemIndex > menuItems.length - 1) {
                    itemIndex = 0;
                }
            } else if (bounceOffset == 0) {
                menuDown = false;
            }
            scrollPhase = frameCounter % 2 == 0 ? 1 : 0;
        }
    }

    // Flood-fills same-coloured neighbours into matchFlags, counting them in matchCount
    private void floodMark(int cell, int color) {
        // Recursion depth can reach the group size, at most 64. The cell % 8 checks stop sideways
        // steps from wrapping into the next row. The caller marks the start cell and resets
        // matchFlags afterwards.
        if (cell - 8 >= 0 && matchFlags[cell - 8] != 9 && board[cell - 8] == color) {
            ++matchCount;
            matchFlags[cell - 8] = 9;
            floodMark(cell - 8, color);
        }
        if (cell % 8 > 0 && cell - 1 >= 0 && matchFlags[cell - 1] != 9 && board[cell - 1] == color) {
            ++matchCount;
            matchFlags[cell - 1] = 9;
            floodMark(cell - 1, color);
        }
        if (cell % 8 < 7 && cell + 1 >= 0 && cell + 1 < 64 && matchFlags[cell + 1] != 9 && board[cell + 1] == color) {
            ++matchCount;
            matchFlags[cell + 1] = 9;
            floodMark(cell + 1, color);
        }
        if (cell + 8 < 64 && cell + 8 >= 0 && matchFlags[cell + 8] != 9 && board[cell + 8] == color) {
            ++matchCount;
            matchFlags[cell + 8] = 9;
            floodMark(cell + 8, color);
        }
    }

    // Marks the whole row around the cell for removal (thundering scroll)
    private void markCleared(int cell) {
        // Leftward it spreads until a cell is already 9; rightward it also stops at another item
        // 6. The item's own cell stays 6, and clearPending later removes it with the marked cells.
        if (cell % 8 > 0 && cell - 1 >= 0 && board[cell - 1] != 9) {
            board[cell - 1] = 9;
            markCleared(cell - 1);
        }

        if (cell % 8 < 7 && cell + 1 < 64 && board[cell + 1] != 9 && board[cell + 1] != 6) {
            board[cell + 1] = 9;
            markCleared(cell + 1);
        }

    }

    /**
     * On the last period before a push (moveCount % stepLimit == stepLimit - 1) the board jitters
     * sideways, since shiftDir flips every tick; stepLimit 10 jitters at moveCount 9, 19, 29.
     * Monster frame 1 shows one tick in four. The hero toggles 0/1 on even ticks, and any other
     * frame returns to 0 there.
     */
    public static void updateSpriteFrames() {
        if (moveCount % stepLimit > stepLimit - 2) {
            shiftDir = -shiftDir;
        }
        cellFrame = 0;
        if (frameCounter % 4 == 0) {
            cellFrame = 1;
        }

        if (heroFrame == 3) {
            ++heroFrameTimer;
            if (heroFrameTimer > 3) {
                heroFrame = 0;
                heroFrameTimer = 0;
            }
        }
        if (frameCounter % 2 == 0) {
            ++heroFrame;
            if (heroFrame > 1) {
                heroFrame = 0;
            }
        }

    }

    /**
     * One step of board resolution per tick, in a fixed order: gold timeout, removal of marked
     * cells, group check after gravity, gravity, the pending throw or item, then the row push.
     * Each step sets flags for later ones, so a throw's effects spread over several ticks, with
     * drawBoard setting clearPending in between.
     */
    public final void updateGameLogic() {
        // The gold figure stays for 13 ticks after goldTimer is set to 0.
        if (goldTimer >= 0) {
            ++goldTimer;
            if (goldTimer > 12) {
                goldCount = 0;
                goldTimer = -1;
                goldBonusShown = false;
            }
        }

        // Removes every cell of 6 or more. In a chain each cell scores 1 + thrownColor, so four
        // cells of colour 2 give 12; after an item thrownColor is -1, so each gives 0. A combo
        // cell scores (1 + its old colour) × 2.
        if (clearPending) {
            for (int cell = 0; cell < 64; ++cell) {
                if (board[cell] >= 6) {
                    board[cell] = -1;
                    score += chainActive ? 1 + thrownColor : (1 + cellValues[cell]) * 2;
                }
            }

            vibrate();
            thrownColor = -1;
            chainActive = false;
            comboActive = false;
            dropFinished = true;
            clearPending = false;
        }

        // Only cells gravity just moved are checked. One with a same-coloured neighbour starts a
        // flood fill, and a group of 3 or more turns 9 while cellValues keeps the colours for
        // scoring.
        if (slideMatching) {
            for (int cell = 0; cell < 64; ++cell) {
                int color = board[cell];
                if (boardShifted[cell] == 1 && color != 9 && (cell - 8 >= 0 && color == board[cell - 8] || cell - 1 >= 0 && color == board[cell - 1] || cell + 1 >= 0 && cell + 1 < 64 && color == board[cell + 1] || cell + 8 >= 0 && cell + 8 < 64 && color == board[cell + 8])) {
                    cellValues[cell] = board[cell];
                    matchFlags[cell] = 9;
                    matchCount = 0;
                    ++matchCount;
                    floodMark(cell, cellValues[cell]);
                    // A group under 3 stays on the board; matchFlags is cleared either way so the
                    // next cell starts fresh.
                    if (matchCount < 3) {
                        cellValues[cell] = -1;
                    } else {
                        for (int other = 0; other < 64; ++other) {
                            if (matchFlags[other] == 9) {
                                cellValues[other] = board[other];
                                board[other] = 9;
                            }
                        }

                        comboActive = true;
                        goldBonusShown = true;
                        goldTimer = 0;
                    }

                    for (int other = 0; other < 64; ++other) {
                        if (matchFlags[other] != -1) {
                            matchFlags[other] = -1;
                        }
                    }
                }
                boardShifted[cell] = -1;
            }

            slideMatching = false;
        }

        // Gravity pulls toward row 0: an empty cell takes the cell below it. The scan restarts at
        // 0 after each move (cell = -1, then ++), so every gap closes before the pass ends.
        if (dropFinished) {
            for (int cell = 0; cell < 64; ++cell) {
                boardShifted[cell] = -1;
            }

            for (int cell = 0; cell < 64; ++cell) {
                if (board[cell] == -1 && cell + 8 < 64 && board[cell + 8] != -1) {
                    board[cell] = board[cell + 8];
                    board[cell + 8] = -1;
                    boardShifted[cell] = 1;
                    boardShifted[cell + 8] = -1;
                    slideMatching = true;
                    cell = -1;
                }
            }

            // Cells are never below -1, so a sum of -8 means all eight top cells are empty.
            int rowSum = 0;

            for (int column = 0; column < 8; ++column) {
                rowSum += board[column];
            }

            if (rowSum == -8) {
                topRowEmpty = true;
            }

            dropFinished = false;
            // The first clear of a game started with tips shows the combo tip and marks the tip
            // chain active.
            if (showTip) {
                loadMessage(20);
                messageShown = true;
                showTip = false;
                tipActive = true;
            }
        }

        // Resolves a throw or item once no chain is clearing. The scan runs up from the bottom and
        // stops at the lowest marker: 9 the thrown monster, 6 a row clear, 7 clears every monster
        // of the colour above it, 8 recolours them. Items in the top row have nothing above and
        // are just erased.
        if (shotPending == 1 && !chainActive) {
            int handled = 0;

            for (int cell = 63; cell >= 0; --cell) {
                if (board[cell] == 9) {
                    ++groupSize;
                    // Floods over the thrown colour. groupSize was already raised once for the
                    // thrown cell.
                    countConnected(cell, thrownColor);
                    break;
                }

                if (board[cell] == 6) {
                    markCleared(cell);
                    handled = 1;
                    break;
                }

                if (board[cell] == 7) {
                    if (cell - 8 >= 0) {
                        int targetColor = board[cell - 8];

                        for (int other = 0; other < 64; ++other) {
                            if (board[other] == targetColor && board[other] != 7) {
                                board[other] = 9;
                            }
                        }

                        thrownColor = -1;
                        handled = 1;
                        break;
                    }
                } else {
                    if (board[cell] != 8) {
                        continue;
                    }
                    if (cell - 8 >= 0) {
                        int newColor;
                        // Draws until the colour differs from the target, so it needs at least two
                        // colours in play; colorCount never falls below 3.
                        while ((newColor = Math.abs(random.nextInt() % colorCount)) == board[cell - 8]) {
                        }
                        int oldColor = board[cell - 8];

                        for (int other = 0; other < 64; ++other) {
                            if (board[other] == oldColor && board[other] != 8) {
                                board[other] = newColor;
                            }
                        }

                        handled = 1;
                        clearPending = true;
                        break;
                    }
                }

                board[cell] = -1;
            }

            // A throw joining fewer than 3 leaves the monster where it landed: the 9 marks go back
            // to its colour, and a monster in the bottom row loses the game. Otherwise the group
            // or the item's effect clears over the next ticks.
            if (groupSize < 3 && handled == 0) {
                for (int cell = 0; cell < 64; ++cell) {
                    if (board[cell] == 9) {
                        board[cell] = thrownColor;
                    }
                }

                thrownColor = -1;
                for (int cell = 63; cell > 55; --cell) {
                    if (board[cell] != -1) {
                        gameLost = true;
                        vibrate();
                        chainActive = false;
                        break;
                    }
                }
            } else {
                goldCount = 0;
                chainActive = true;
                goldTimer = 0;
            }

            groupSize = 0;
            shotPending = 0;
        }

        // Pushes a row when the period count reaches a multiple of stepLimit, once per multiple
        // since spawnPending is cleared, or when the top row emptied. The loop runs bottom-up so
        // no row is copied twice, and row 0 gets random colours. Anything then in the bottom row
        // loses the game.
        if (moveCount % stepLimit == 0 && spawnPending || topRowEmpty) {
            inputEnabled = false;

            for (int cell = 63; cell >= 0; --cell) {
                if (cell + 8 < 64) {
                    board[cell + 8] = board[cell];
                }
            }

            for (int cell = 0; cell < 8; ++cell) {
                board[cell] = Math.abs(random.nextInt() % colorCount);
            }

            for (int cell = 63; cell > 55; --cell) {
                if (board[cell] != -1) {
                    gameLost = true;
                    vibrate();
                    break;
                }
            }

            topRowEmpty = false;
            spawnPending = false;
            shiftDir = 1;
            return;
        }
        inputEnabled = true;

    }

    /**
     * Same fill as floodMark, but it marks the board itself with 9 and counts into groupSize.
     */
    private void countConnected(int cell, int color) {
        // Each newly reached cell is marked 9 before recursing, so none is counted twice; the % 8
        // tests keep sideways steps within the row.
        if (cell - 8 >= 0 && board[cell - 8] != 9 && board[cell - 8] == color) {
            ++groupSize;
            board[cell - 8] = 9;
            countConnected(cell - 8, color);
        }

        if (cell % 8 > 0 && cell - 1 >= 0 && board[cell - 1] != 9 && board[cell - 1] == color) {
            ++groupSize;
            board[cell - 1] = 9;
            countConnected(cell - 1, color);
        }

        if (cell % 8 < 7 && cell + 1 >= 0 && cell + 1 < 64 && board[cell + 1] != 9 && board[cell + 1] == color) {
            ++groupSize;
            board[cell + 1] = 9;
            countConnected(cell + 1, color);
        }

        if (cell + 8 < 64 && cell + 8 >= 0 && board[cell + 8] != 9 && board[cell + 8] == color) {
            ++groupSize;
            board[cell + 8] = 9;
            countConnected(cell + 8, color);
        }

    }

    /**
     * Empties the board and the moved marks, then fills rows 0-3 (cells 0-31) with random colours
     * below colorCount.
     */
    public static void resetBoard() {
        for (int cell = 0; cell < 64; ++cell) {
            board[cell] = -1;
            boardShifted[cell] = -1;
        }

        for (int cell = 0; cell < 32; ++cell) {
            board[cell] = Math.abs(random.nextInt() % colorCount);
        }

    }

    /**
     * Runs on entering the board: stops sounds, requests a collection, unpauses, and restarts
     * frameCounter, which realigns the 12-tick periods.
     */
    private void reset() {
        stopSounds();
        System.gc();
        paused = false;
        frameCounter = 0;
    }

    /**
     * Picks dialogLines by message number: 0-3 demo pages, 4 the key list, 5-7 shop items
     * (selectedWeapon + 5), 8 and 9 end texts, 10-17 dialogue pages, 18-21 tips, 60 the pre-game
     * text. Other numbers keep the previous lines, though scrollY is still reset.
     */
    public final void loadMessage(int messageId) {
        scrollY = 0;
        if (messageId == 60) {
            dialogLines = new String[]{
                "Magic was a common",
                "thing in Elhalyn",
                "where mages studied",
                "and practiced ancient",
                "arcane freely.",
                "Recently though, a",
                "harmless and",
                "customary yearly",
                "magical ritual",
                "inevitably tore open",
                "the barriers between",
                "the Netherworld and",
                "Elhalyn, consequently",
                "opening up a portal",
                "from which twisted",
                "beings came forth to",
                "destroy the land. The",
                "high priest Cleindori,",
                "has invoked the Ritual",
                "of Chains to send the",
                "evil deities back to",
                "the Nether."
            };
        } else if (messageId == 0) {
            dialogLines = new String[]{
                "There are",
                "several",
                "colors to ",
                "the monsters.",
                "Cluster",
                "similar",
                "colored",
                "monsters into",
                "a group of at",
                "least 3 to",
                "destory them."
            };
        } else if (messageId == 1) {
            dialogLines = new String[]{
                "The Thundering",
                "scroll will",
                "eliminate",
                "the entire",
                "row of",
                "monsters it",
                "is shot to."
            };
        } else if (messageId == 2) {
            dialogLines = new String[]{
                "The Vipers'",
                "elixir when",
                "collides with",
                "a monster,",
                "will",
                "eliminate all",
                "monsters of",
                "the same color",
                "in the screen."
            };
        } else if (messageId == 3) {
            dialogLines = new String[]{
                "The",
                "blasphemous",
                "orb when used",
                "on a monster,",
                "will convert",
                "all monsters",
                "of the same",
                "color to the",
                "orb's color."
            };
        } else if (messageId == 4) {
            dialogLines = new String[]{
                "key configuration:",
                ": Thundering",
                "  scroll",
                ": Vipers'",
                "  Elixir",
                ": Blasphemous",
                "  Orb",
                ": Move left",
                ": Aim/Shoot",
                ": Move right"
            };
        } else if (messageId == 5) {
            dialogLines = new String[]{
                "Item Name:",
                "Thundering",
                "Scroll",
                "Description:",
                "The Thundering",
                "scroll will",
                "eliminate",
                "the entire",
                "row of",
                "monsters it",
                "is shot to."
            };
        } else if (messageId == 6) {
            dialogLines = new String[]{
                "Item Name:",
                "Viper's Elixir",
                "Description:",
                "The Vipers'",
                "elixir when",
                "collides with",
                "a monster,",
                "will eliminate",
                "all monsters",
                "of the same",
                "color in the",
                "screen."
            };
        } else if (messageId == 7) {
            dialogLines = new String[]{
                "Item Name:",
                "Blasphemous",
                "Orb",
                "Description:",
                "The",
                "blasphemous",
                "orb when used",
                "on a monster,",
                "will convert",
                "all monsters",
                "of the same",
                "color to the",
                "orb's color."
            };
        } else if (messageId == 8) {
            dialogLines = new String[]{
                "You have managed",
                "to drive off the",
                "Nether beasts",
                "and Elhalyn",
                "is saved!",
                "Congratulations!"
            };
        } else if (messageId == 9) {
            dialogLines = new String[]{
                "You have failed",
                "Elhalyn and the",
                "Nether beasts",
                "have taken over",
                "the land.",
                "Try again!"
            };
        } else if (messageId == 10) {
            dialogLines = new String[]{
                "Give up now and",
                "we'll make it quick",
                "and painless"
            };
        } else if (messageId == 11) {
            dialogLines = new String[]{
                "You",
                "underestimate",
                "me."
            };
        } else if (messageId == 12) {
            dialogLines = new String[]{
                "We come in numbers,",
                "even you cannot",
                "withstand alone!"
            };
        } else if (messageId == 13) {
            dialogLines = new String[]{
                "Darkness shall",
                "have no place in",
                "Elhalyn!"
            };
        } else if (messageId == 14) {
            dialogLines = new String[]{
                "Enough! Rise,",
                "my brothers and",
                "unleash your fury",
                "upon this land!"
            };
        } else if (messageId == 15) {
            dialogLines = new String[]{
                "I've bested your",
                "kind before, and",
                "I shall not stop",
                "with you!"
            };
        } else if (messageId == 16) {
            dialogLines = new String[]{
                "Your annoyance",
                "ends now! Watch as",
                "we tear every being",
                "in this putrid land!"
            };
        } else if (messageId == 17) {
            dialogLines = new String[]{
                "Light of Elhalyn",
                "light my path and",
                "give me strength..."
            };
        } else if (messageId == 18) {
            dialogLines = new String[]{
                "Move left/right using",
                "key 4/6 and bind a",
                "monster using key 5."
            };
        } else if (messageId == 19) {
            dialogLines = new String[]{
                "Press 5 again to",
                "release the monster",
                "into a group of 3 or",
                "more to destroy",
                "them."
            };
        } else if (messageId == 20) {
            dialogLines = new String[]{
                "Try banishing several",
                "groups of monsters",
                "simultaneously to",
                "acquire combo points."
            };
        } else if (messageId == 21) {
            dialogLines = new String[]{
                "Key 1 to use Thundering",
                "scroll",
                "Key 2 to use Vipers'",
                "elixir",
                "Key 3 to use Orb"
            };
        }
    }

    /**
     * Interruptions are ignored. It is called on both the timer thread and goToScreen's thread.
     */
    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }

    /**
     * Shows state 31 for the board or the title, 32 for score traffic and 30 otherwise, while a
     * new thread prepares the target and then calls switchScreen. A request for 80 ends on screen
     * 50, where the fetched table appears.
     */
    public final void goToScreen(final int targetScreen) {
        screenState = 30;
        if (targetScreen == 90 || targetScreen == 11 || targetScreen == 10) {
            screenState = 31;
        } else if (targetScreen == 80 || targetScreen == 81) {
            screenState = 32;
        }

        new Thread() {
            public int action = targetScreen;

            public final void run() {
                try {
                    if (action == 90) {
                        // Waits 2 s under the curtain, then uncovers and resets every game value:
                        // level 1, score 0, target 200 (0 with cheat), 90 periods, a push every 10
                        // periods, 3 colours, a new board and item prices 10, 15 and 20.
                        GameCanvas.sleep(2000);
                        GameCanvas.curtainOpen = false;
                        GameCanvas.bottomLower = true;
                        GameCanvas.topRaise = true;
                        GameCanvas.slideTarget = 208;
                        GameCanvas.level = 1;
                        GameCanvas.score = 0;

                        if (GameCanvas.this.cheatEnabled) {
                            GameCanvas.targetScore = 0;
                            GameCanvas.this.goalCount = 30;
                        } else {
                            GameCanvas.targetScore = 200;
                            GameCanvas.this.goalCount = 90;
                        }
                        GameCanvas.stepLimit = 10;
                        GameCanvas.hudOffsetY = -31;
                        GameCanvas.moveCount = 0;
                        GameCanvas.colorCount = 3;
                        GameCanvas.resetBoard();
                        GameCanvas.spawnPending = false;
                        GameCanvas.shiftDir = 1;
                        GameCanvas.boardOffsetY = -109;
                        GameCanvas.cursorColumn = 3;
                        GameCanvas.heroCenterX = GameCanvas.cursorColumn * 20 + 9;
                        GameCanvas.shotHeight = -1;
                        GameCanvas.thrownColor = -1;
                        GameCanvas.heroFrame = 0;
                        GameCanvas.gameLost = false;
                        GameCanvas.waitCounter = 0;
                        GameCanvas.phase = 0;
                        GameCanvas.holdState = 0;
                        GameCanvas.heldColor = -1;
                        GameCanvas.gameOverShown = false;
                        GameCanvas.pageIndex = 10;
                        GameCanvas.dropReady = false;
                        GameCanvas.dialoguePending = true;

                        for (int weapon = 0; weapon < 3; ++weapon) {
                            GameCanvas.weaponCost[weapon] = 10 + weapon * 5;
                            GameCanvas.weaponReady[weapon] = 0;
                        }
                    } else if (action == 80) {
                        try {
                            GameCanvas.this.scoreTable = GameCanvas.this.scoreBoard.fetch(
                                    GameCanvas.this.scoreBoard.score, 5);
                            // A first cell of "true" means success; otherwise the cell after it
                            // carries the message to show.
                            if (GameCanvas.this.scoreTable[0][0].equals("true")) {
                                GameCanvas.this.hasConnectionError = false;
                                GameCanvas.this.scoreBoard.score = 0;
                                GameCanvas.this.scoreBoard.show(GameCanvas.this.scoreBoard.labels[1], GameCanvas.this.scoreTable);
                            } else {
                                GameCanvas.this.hasConnectionError = true;
                                GameCanvas.this.statusMessage = GameCanvas.this.scoreTable[0][1];
                            }
                        } catch (Exception ex) {
                            GameCanvas.this.hasConnectionError = true;
                            GameCanvas.this.statusMessage = "Connection error...";
                        }
                        action = 50;
                    } else if (action == 81) {
                        try {
                            String[][] result = GameCanvas.this.scoreBoard.fetch(
                                    GameCanvas.midlet.playerName, GameCanvas.midlet.playerCode);
                            // Assumes an error until the reply's first cell reads "true"; state 81
                            // shows the message either way.
                            GameCanvas.this.hasConnectionError = true;
                            if (result[0][0].equals("true")) {
                                GameCanvas.this.hasConnectionError = false;
                            }

                            GameCanvas.this.statusMessage = result[0][1];
                        } catch (Exception ex) {
                            GameCanvas.this.hasConnectionError = true;
                            GameCanvas.this.statusMessage = "Connection error...";
                        }
                    }
                } catch (Exception ex2) {
                }

                // Reached after any swallowed exception as well, so the loading state ends.
                GameCanvas.this.switchScreen(action);
            }
        }.start();
    }

    /**
     * Applies each screen's setup, then sets screenState last, so the timer and paint see the new
     * state only once it is ready.
     */
    public final void switchScreen(int targetScreen) {
        if (targetScreen == 90) {
            reset();
            playSound(1);
        } else if (targetScreen == 10) {
            // Creates the players, builds both label arrays and makes the midlet's canvas current.
            initPlayers();
            frameCounter = 0;
            cellFrame = 0;
            menuItems = new String[]{
                texts[13], texts[17], texts[15], texts[16], texts[19], texts[20]
            };
            // Pause-menu labels. Order matches handlePauseKey: resume, back to main menu, settings,
            // quit.
            subMenuItems = new String[]{
                texts[5], texts[42], texts[16], texts[20]
            };
            midlet.display.setCurrent(midlet.gameCanvas);
        } else if (targetScreen == 11) {
            midlet.gameCanvas.scoreBoard = null;
            midlet.gameCanvas = null;
            this.scoreBoard = new ScoreBoard(midlet);
            this.scoreTable = this.scoreBoard.rows;
            if (mainLogoImage == null) {
                mainLogoImage = loadImage("/MainLogo.i");
            }
            if (shineImage == null) {
                shineImage = loadImage("/Shine.i");
            }
            shineWidth = shineImage.getWidth();
            shineHeight = shineImage.getHeight() / 2;
            curtainOpen = false;
            playSound(0);
        } else if (targetScreen == 12) {
            skipIntro = false;
            confirmQuit = false;
            bottomLower = true;
            topRaise = true;
            slideTarget = 156;
            frameCounter = 0;
        } else if (targetScreen == 42 || targetScreen == 81 || targetScreen == 41 || targetScreen == 60 || targetScreen == 50 || targetScreen == 70) {
            if (targetScreen == 41 || targetScreen == 60) {
                loadMessage(targetScreen);
            }
            menuIndex = 0;
            frameCounter = 0;
        } else if (targetScreen == 20) {
            frameCounter = 0;
        }
        screenState = targetScreen;
        repaint();
        System.gc();
    }

    /**
     * Vibrates for 300 ms, only on MIDP 2.0 devices with vibrateOn at 0.
     */
    public static void vibrate() {
        if (supports20Profile && vibrateOn == 0) {
            midlet.display.vibrate(300);
        }
    }

    /**
     * Volume 0 disables both players. Otherwise both are enabled, and sound 7 plays as a sample on
     * the options screen or the pause settings.
     */
    private void applySoundSetting() {
        stopSounds();
        if (volumeLevel == 0) {
            sfxPlayer.enabled = false;
            if (musicPlayer != null) {
                musicPlayer.enabled = false;
            }
            return;
        }
        sfxPlayer.enabled = true;
        if (musicPlayer != null) {
            musicPlayer.enabled = true;
        }
        if (screenState == 70 || paused) {
            playSound(7);
        }
    }

    /**
     * Stops the eight effect channels, then the music player when there is one.
     */
    public static void stopSounds() {
        for (int channel = 0; channel < 8; ++channel) {
            sfxPlayer.stopSound(channel, 0);
        }

        if (musicPlayer != null) {
            musicPlayer.stopSound(0, 0);
        }
    }

    /**
     * Stops everything first, so only one sound plays at a time. Sound 0 goes to the music player
     * when present at 20 × level (40 at level 2); the rest use 35 + 30 × level. Sound 6 passes 250
     * where the others pass 1.
     */
    public static void playSound(int sound) {
        stopSounds();
        if (sound == 0) {
            if (musicPlayer != null) {
                musicPlayer.playSound(sound, volumeLevel * 20, 1, 1);
            } else {
                sfxPlayer.playSound(sound, 35 + volumeLevel * 30, 1, 1);
            }
        } else if (sound == 6) {
            sfxPlayer.playSound(sound, 35 + volumeLevel * 30, 1, 250);
        } else {
            sfxPlayer.playSound(sound, 35 + volumeLevel * 30, 1, 1);
        }

    }

    // Music player class is only loaded when the media API is present
    private static final void initPlayers() {
        // Class.forName throws when the media API class is missing, which leaves musicPlayer null;
        // any exception falls back to the effects player alone.
        try {
            Class.forName("javax.microedition.media.Player");
            musicPlayer = (SoundPlayer) Class.forName("MidiPlayer").newInstance();
            sfxPlayer = new SoundPlayer();
            sfxPlayer.loadSounds();
        } catch (Exception ex) {
            sfxPlayer = new SoundPlayer();
            sfxPlayer.loadSounds();
        }
    }

    /**
     * Draws a checkerboard of 22-px tiles as squares centred on each tile, with A filling one
     * colour and B the other. At 24 px the squares overlap their tiles and cover 176 × 220 px,
     * more than the 208-px height.
     */
    private static void drawCurtain() {
        graphics.setColor(34, 0, 96);

        int row;
        int column;
        for (row = 0; row < 5; ++row) {
            for (column = 0; column < 4; ++column) {
                graphics.fillRect(column * 22 * 2 + 11 - squareGrowA / 2, row * 22 * 2 + 11 - squareGrowA / 2, squareGrowA, squareGrowA);
                graphics.fillRect(22 + column * 22 * 2 + 11 - squareGrowA / 2, 22 + row * 22 * 2 + 11 - squareGrowA / 2, squareGrowA, squareGrowA);
            }
        }

        for (row = 0; row < 5; ++row) {
            for (column = 0; column < 4; ++column) {
                graphics.fillRect(22 + column * 22 * 2 + 11 - squareGrowB / 2, row * 22 * 2 + 11 - squareGrowB / 2, squareGrowB, squareGrowB);
                graphics.fillRect(column * 22 * 2 + 11 - squareGrowB / 2, 22 + row * 22 * 2 + 11 - squareGrowB / 2, squareGrowB, squareGrowB);
            }
        }

    }

    /**
     * Side 0 uses the upper panel with bossFaceImage; side 1 the lower one with heroFaceImage on
     * the right. Up to ten lines from the scroll position are drawn, and the arrow bobs 0-2 px
     * over nine ticks.
     */
    private void drawFacePanel(int side) {
        int faceX = 0;
        int panelY = 1;
        int textX = 47;
        int textY = 6;
        int arrowX = 171;
        int lineEnd;
        if ((lineEnd = -scrollY / 12 + 10) > dialogLines.length) {
            lineEnd = dialogLines.length;
        }

        if (side == 1) {
            faceX = 126;
            panelY = 152;
            textX = 6;
            textY = 158;
            arrowX = 128;
        }

        drawGradientPanel(graphics, 1, panelY, 174, 55, DIALOG_BACKGROUND_GRADIENT);
        if (side == 0) {
            graphics.drawImage(bossFaceImage, faceX + 4, panelY + 3, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(heroFaceImage, faceX + 4, panelY + 3, Graphics.TOP | Graphics.LEFT);
        }

        for (int line = -scrollY / 12; line < lineEnd; ++line) {
            BitmapFont.drawText(dialogLines[line], textX, textY + 12 * line + scrollY - 1, 1, 0, 0);
        }

        graphics.drawImage(arrowImages[1], arrowX, panelY + 38 + frameCounter % 9 / 3, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Centre tip panel: the title from texts[68], the npc at the right and up to nine lines.
     */
    private void drawHelpPanel() {
        int lineEnd;
        if ((lineEnd = -scrollY / 12 + 9) > dialogLines.length) {
            lineEnd = dialogLines.length;
        }

        drawGradientPanel(graphics, 1, 54, 174, 100, DIALOG_BACKGROUND_GRADIENT);
        BitmapFont.drawText(texts[68], 88, 60, 2, 1, 0);
        drawNpc(172, 102);

        for (int line = -scrollY / 12; line < lineEnd; ++line) {
            BitmapFont.drawText(dialogLines[line], 7, 80 + 12 * line + scrollY - 1, 1, 0, 0);
        }

        graphics.drawImage(arrowImages[1], 126, 134 + frameCounter % 9 / 3, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Draws the board only while the scroll body is not over it.
     */
    private void drawBoard() {
        if (bottomPanelY != 0) {
            if (shotHeight > -1) {
                graphics.drawImage(shootImage, 3 + heroCenterX, 163 - shotHeight, Graphics.TOP | Graphics.LEFT);
            }

            int cell;
            // Cells sit cellW + 2 px apart and carry the jitter and drop offsets. Cells marked 9
            // also get an explosion and add to the gold figure on every paint while they stay
            // marked.
            for (cell = 0; cell < 64; ++cell) {
                drawCell(graphics, 7 + cell % 8 * (cellW + 2) + shiftDir, 34 + cell / 8 * cellH + boardOffsetY, board[cell], cellFrame);
                if (board[cell] == 9) {
                    drawExplosion(graphics, 7 + cell % 8 * (cellW + 2), 34 + cell / 8 * cellH);
                    if (chainActive) {
                        goldCount += 1 + thrownColor;
                    } else if (comboActive) {
                        goldCount += (1 + cellValues[cell]) * 2;
                    }
                }
            }

            // Painting a marked board is what triggers its removal: clearPending is set here, and
            // a win in phase 1 moves to phase 2.
            if (chainActive || comboActive || phase == 1) {
                clearPending = true;
                if (phase == 1) {
                    phase = 2;
                }
            }

            if (goldTimer != -1 && goldCount != 0) {
                if (goldBonusShown) {
                    BitmapFont.drawText(texts[64], 88, 104, 3, 1, 0);
                }
                BitmapFont.drawText("" + goldCount + " GOLDS", 88, 124, 3, 1, 0);
            }

            drawHero(graphics, 3, 163, heroFrame);

            // Owned items show at the bottom right, 15 px apart.
            for (cell = 0; cell < 3; ++cell) {
                if (weaponReady[cell] == 1) {
                    drawCell(graphics, 126 + cell * 15, 188, 6 + cell, 0);
                }
            }

            drawHud(hudOffsetY);
            if (messageShown) {
                drawHelpPanel();
            }

            if (dialogueActive) {
                drawFacePanel(pageIndex % 2);
            }

            // Countdown text from texts[65] and texts[66], chosen by countdownStep.
            if (!dropReady && countdownStep != -1) {
                BitmapFont.drawText(texts[65 + countdownStep], 88, 104, 3, 1, 0);
            }

            if (gameLost) {
                BitmapFont.drawText(texts[58], 88, 104, 3, 1, 0);
            } else if (phase == 2 && frameCounter % 5 < 3) {
                BitmapFont.drawText(texts[60], 88, 104, 3, 1, 0);
            }

            // Marker at the bottom left while play runs unpaused.
            if (dropReady && !paused) {
                BitmapFont.drawText("?", 2, 208 - BitmapFont.mediumCharHeight - 2, 2, 0, 0);
            }
        }

    }

    /**
     * Four items 25 px apart; the selected one is drawn in style 2 for 5 of every 10 ticks.
     */
    private void drawPauseMenu() {
        if (dialogSize == 0 && !settingsOpen) {
            BitmapFont.drawText(texts[4], 88, 42, 3, 1, 0);

            for (int item = 0; item < 4; ++item) {
                if (menuIndex != item) {
                    BitmapFont.drawText(subMenuItems[item], 88, 79 + item * 25, 4, 1, 0);
                }
            }

            if (frameCounter % 10 < 5) {
                BitmapFont.drawText(subMenuItems[menuIndex], 88, 79 + menuIndex * 25, 2, 1, 0);
            }
        }

    }

    /**
     * Black screen with the game over image centred and a text line near its top.
     */
    private static void drawGameOver() {
        int height = gameOverImage.getHeight();
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);
        graphics.drawImage(gameOverImage, 88, 104 - height / 2, Graphics.TOP | Graphics.HCENTER);
        BitmapFont.drawText(texts[59], 88, 104 - height / 2 + 8, 3, 1, 0);
    }

    /**
     * Blinks for 3 ticks in each 40 (remainders 29, 30 and 39) by painting small strokes over the
     * sprite, and flickers a 4-px line every fourth tick.
     */
    private static void drawNpc(int x, int y) {
        graphics.drawImage(npcImage, x, y, Graphics.TOP | Graphics.RIGHT);
        if (frameCounter % 40 > 28 && frameCounter % 40 <= 30 || frameCounter % 40 > 38) {
            graphics.setColor(254, 168, 97);
            graphics.fillRect(x - 31, y + 35, 1, 1);
            graphics.fillRect(x - 31 + 1, y + 35 + 1, 2, 1);
            graphics.fillRect(x - 31 + 6, y + 35 + 1, 5, 1);
            graphics.fillRect(x - 31 + 5, y + 35 + 2, 5, 1);
        }

        if (frameCounter % 4 == 0) {
            graphics.setColor(128, 0, 0);
            graphics.fillRect(x - 27, y + 41, 4, 1);
        }

    }

    /**
     * Five panels, the unowned items at x 32, 80 and 126, a selection box in cycling colours, the
     * selected price and the score, which blinks off 2 ticks in 10.
     */
    private void drawShop() {
        BitmapFont.drawText(texts[55], 88, 35, 3, 1, 0);
        drawGradientPanel(graphics, 18, 59, 49, 25, STAGE_BACKGROUND_GRADIENT);
        drawGradientPanel(graphics, 64, 59, 49, 25, STAGE_BACKGROUND_GRADIENT);
        drawGradientPanel(graphics, 110, 59, 48, 25, STAGE_BACKGROUND_GRADIENT);
        drawGradientPanel(graphics, 18, 85, 140, 66, STAGE_BACKGROUND_GRADIENT);
        drawGradientPanel(graphics, 18, 152, 140, 25, STAGE_BACKGROUND_GRADIENT);

        drawNpc(155, 100);

        for (int weapon = 0; weapon < 3; ++weapon) {
            if (weaponReady[weapon] == 0) {
                drawCell(graphics, 32 + weapon * (weapon == 2 ? 47 : 48), 63, 6 + weapon, 0);
            }
        }

        cycleColor();
        graphics.drawRect(30 + selectedWeapon * (selectedWeapon == 2 ? 47 : 48), 63, 20, 16);
        BitmapFont.drawText(texts[56], 24, 140, 1, 0, 0);
        BitmapFont.drawText("" + weaponCost[selectedWeapon], 62, 140, 1, 0, 0);

        BitmapFont.drawText(texts[57], 24, 166, 1, 0, 0);
        if (frameCounter % 10 < 8) {
            BitmapFont.drawText("" + score, 78, 166, 1, 0, 0);
        }
    }

    /**
     * Scroll panel: the body and its top edge at bottomPanelY once the top has reached 182 or the
     * body is open, then the top edge at topPanelY. Next comes the centre dialog, clipped to a
     * dialogSize square so it grows from the middle. Its text and yes/no buttons appear only when
     * it is fully open.
     */
    private void drawFrame() {
        if (topPanelY < 208) {
            if (topPanelY == 182 || bottomPanelY == 0) {
                graphics.drawImage(scrollBodyImage, 88, bottomPanelY + 18 + shakeY, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, bottomPanelY, 176, scrollHalfHeight);
                graphics.drawImage(scrollTopImage, 88, bottomPanelY + shakeY - scrollPhase * scrollHalfHeight, Graphics.TOP | Graphics.HCENTER);
                graphics.setClip(0, 0, 176, 208);
            }
            graphics.setClip(0, topPanelY + shakeY, 176, scrollHalfHeight);
            graphics.drawImage(scrollTopImage, 88, topPanelY + shakeY - scrollPhase * scrollHalfHeight, Graphics.TOP | Graphics.HCENTER);
            graphics.setClip(0, 0, 176, 208);
        }

        if (screenState != 20) {
            graphics.setClip(88 - dialogSize / 2, 104 - dialogSize / 2, dialogSize, dialogSize);
            drawGradientPanel(graphics, 27, 61, 122, 86, DIALOG_BACKGROUND_GRADIENT);
            graphics.setClip(0, 0, 176, 208);
            if (dialogSize == 122) {
                if (promptMode) {
                    BitmapFont.drawText(texts[67], 88, 77, 2, 1, 0);
                    BitmapFont.drawText(texts[68] + "?", 88, 92, 2, 1, 0);
                } else if (confirmQuit) {
                    BitmapFont.drawText(texts[44], 88, 77, 2, 1, 0);
                    BitmapFont.drawText(texts[42], 88, 92, 2, 1, 0);
                } else if (scoreOpen) {
                    BitmapFont.drawText(texts[69], 88, 77, 2, 1, 0);
                } else if (itemIndex == 5 || menuIndex == 3) {
                    BitmapFont.drawText(texts[36], 88, 77, 2, 1, 0);
                }

                drawButton(32, 124, 0);
                drawButton(126, 124, 1);
            }
        }

    }

    /**
     * The yes/no sheet holds four stacked frames: button × 2 picks the pair and blink picks the
     * frame. Example: button 1 while blinking draws frame 3, offset (1 + 2) × height.
     */
    private static void drawButton(int x, int y, int button) {
        int blink = 0;
        int width = yesNoImage.getWidth();
        int height = yesNoImage.getHeight() / 4;
        int buttonOffset = button * height * 2;
        if (frameCounter % 5 < 3) {
            blink = 1;
        }

        graphics.setClip(x, y, width, height);
        graphics.drawImage(yesNoImage, x, y - blink * height - buttonOffset, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Each star steps every two ticks and respawns at a random spot once its step reaches 8. Steps
     * below 3 use their own value as the frame and steps 3-8 hold frame 2; even stars read 21 px
     * lower on the sheet.
     */
    private void drawStars() {
        for (int star = 0; star < 8; ++star) {
            if (frameCounter % 2 == 0) {
                if (starStep[star] == 8) {
                    starX[star] = 10 + Math.abs(random.nextInt() % 156);
                    starY[star] = 10 + Math.abs(random.nextInt() % 188);
                    starStep[star] = -1;
                }

                ++starStep[star];
            }

            if (starStep[star] < 12) {
                int frame = starStep[star] > 9 ? 11 - starStep[star] : starStep[star] < 3 ? starStep[star] : 2;
                graphics.setClip(0, starY[star], 176, ghostH);
                graphics.drawImage(ghostFireImage, starX[star], starY[star] - 7 * frame - (star % 2 == 0 ? 21 : 0), Graphics.TOP | Graphics.LEFT);
            }
        }

        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * The time bar scales moveCount to 166 px, so 45 of 90 gives 83, and flashes white on odd
     * ticks from period 80. Levels under 10 get a leading zero ("07"), and the target blinks until
     * play starts.
     */
    private void drawHud(int offsetY) {
        String levelText = level < 10 ? "0" + level : "" + level;
        int barWidth = moveCount * 166 / goalCount;
        int iconWidth = inGameTitleImage.getWidth();
        int iconHeight = inGameTitleImage.getHeight() / 3;
        drawGradientPanel(
                graphics, 1, 1 + offsetY, 174, 31, HUD_BACKGROUND_GRADIENT);
        graphics.setColor(156, 131, 95);
        graphics.drawRect(4, 4 + offsetY, 167, 19);
        graphics.drawImage(topBoxImages[0], 3, 3 + offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(topBoxImages[1], 72, 3 + offsetY, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(topBoxImages[0], 71, 3 + offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(topBoxImages[1], 105, 3 + offsetY, Graphics.TOP | Graphics.RIGHT);
        graphics.drawImage(topBoxImages[0], 104, 3 + offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(topBoxImages[1], 173, 3 + offsetY, Graphics.TOP | Graphics.RIGHT);
        graphics.setClip(17, 7 + offsetY, iconWidth, iconHeight);
        graphics.drawImage(inGameTitleImage, 17, 7 + offsetY - iconHeight, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(69, 7 + offsetY, iconWidth, iconHeight);
        graphics.drawImage(inGameTitleImage, 69, 7 + offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
        graphics.setClip(118, 7 + offsetY, iconWidth, iconHeight);
        graphics.drawImage(inGameTitleImage, 118, 7 + offsetY - iconHeight * 2, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(0, 0, 176, 208);
        graphics.drawImage(timeBarImage, 3, 24 + offsetY, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(0, 0, 0);
        if (moveCount >= 80 && frameCounter % 2 != 0) {
            graphics.setColor(250, 250, 250);
        }

        graphics.fillRect(5, 26 + offsetY, barWidth, 2);

        BitmapFont.drawText("" + score, 37, 15 + offsetY, 1, 1, 0);
        BitmapFont.drawText(levelText, 88, 15 + offsetY, 1, 1, 0);
        if (!dropReady && frameCounter % 5 < 3) {
            BitmapFont.drawText("" + targetScore, 138, 15 + offsetY, 2, 1, 0);
        } else {
            BitmapFont.drawText("" + targetScore, 138, 15 + offsetY, 1, 1, 0);
        }

    }

    /**
     * State 10 is a white screen with one centred line; the title states blink the press prompt
     * once the title has settled and draw the twinkles.
     */
    private void drawPreScreen() {
        if (screenState == 10) {
            graphics.setColor(255, 255, 255);
            graphics.fillRect(0, 0, 176, 208);
            BitmapFont.drawText(texts[43], 88, 104 - BitmapFont.smallCharHeight / 2, 1, 1, 0);
        } else {
            if (screenState == 11 && frameCounter % 10 < 5 && scrollTarget == 5) {
                graphics.drawImage(pressImage, 88, 184, Graphics.TOP | Graphics.HCENTER);
            }

            drawStars();
        }

    }

    /**
     * Poster by posterIndex, then a blinking red notice: the request hint on MIDP 2.0, other text
     * elsewhere. Arrows point only toward pages that exist.
     */
    private static void drawPosters() {
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, 176, 208);
        BitmapFont.drawText(texts[48], 88, 12, 3, 1, 0);
        if (posterIndex == 0) {
            graphics.drawImage(poster1Image, 88, 116, Graphics.VCENTER | Graphics.HCENTER);
        } else if (posterIndex == 1) {
            graphics.drawImage(poster2Image, 88, 116, Graphics.VCENTER | Graphics.HCENTER);
        } else if (posterIndex == 2) {
            graphics.drawImage(poster3Image, 88, 116, Graphics.VCENTER | Graphics.HCENTER);
        } else {
            graphics.drawImage(finalPosterImage, 88, 77, Graphics.TOP | Graphics.HCENTER);
        }

        if (supports20Profile) {
            if (frameCounter % 10 < 5) {
                graphics.setColor(255, 0, 0);
                graphics.fillRect(28, 166, 120, 24);
                if (posterIndex < 3) {
                    BitmapFont.drawText(texts[49], 88, 169, 1, 1, 0);
                    BitmapFont.drawText(texts[50], 88, 179, 1, 1, 0);
                } else {
                    BitmapFont.drawText(texts[49], 88, 169, 1, 1, 0);
                    BitmapFont.drawText(texts[51], 88, 179, 1, 1, 0);
                }
            }
        } else if (frameCounter % 15 < 10) {
            graphics.setColor(255, 0, 0);
            graphics.fillRect(20, 89, 136, 60);
            BitmapFont.drawText(texts[53], 88, 111, 1, 1, 0);
            BitmapFont.drawText(texts[41], 88, 121, 1, 1, 0);
        }

        if (posterIndex > 0) {
            graphics.drawImage(arrowImages[0], 3, 99 + frameCounter % 9 / 3, Graphics.TOP | Graphics.LEFT);
        }
        if (posterIndex < 3) {
            graphics.drawImage(arrowImages[1], 173, 99 - frameCounter % 9 / 3, Graphics.TOP | Graphics.RIGHT);
        }

    }

    /**
     * The status message at y 74, plus the email below it after an error.
     */
    private void drawStatus() {
        drawWrappedText(statusMessage, 74);
        if (hasConnectionError) {
            drawWrappedText(email, 104);
        }
    }

    /**
     * Success shows the heading and the two labels from the score board; an error shows a heading,
     * the message and the email.
     */
    private void drawScores() {
        if (!hasConnectionError) {
            BitmapFont.drawText(texts[17], 88, 31, 2, 1, 0);
        }

        if (hasConnectionError) {
            BitmapFont.drawText(texts[21], 88, 33, 2, 1, 0);
            drawWrappedText(statusMessage, 74);
            drawWrappedText(email, 114);
        } else {
            BitmapFont.drawText(texts[52] + this.scoreBoard.labels[0], 88, 92, 1, 1, 0);
            BitmapFont.drawText(texts[24] + this.scoreBoard.labels[1], 88, 104, 1, 1, 0);
        }

    }

    // Reads a text resource into lines, decoding \\uXXXX escapes
    public static String[] loadLines(String path) {
        // Reads single bytes as characters, drops '\r' and sizes the array as one more than the
        // number of '\n'. A file ending in '\n' leaves the last slot null, and a missing resource
        // gives one null line.
        InputStream input = path.getClass().getResourceAsStream(path);
        int lineCount = 1;
        StringBuffer content = new StringBuffer();

        try {
            if (input != null) {
                int read;
                while ((read = input.read()) != -1) {
                    if (read != '\r') {
                        content.append((char) read);
                    }

                    if ((char) read == '\n') {
                        ++lineCount;
                    }
                }

                input.close();
            }
        } catch (IOException ex) {
            System.out.println("Error " + ex);
        }

        String[] lines = new String[lineCount];
        int length = content.length();
        StringBuffer line = new StringBuffer();
        int lineIndex = 0;

        // Splits on '\n'. The last character is appended before any escape check, and an escape
        // assumes four hex digits follow the 'u'.
        for (int pos = 0; pos < length; ++pos) {
            if (content.charAt(pos) == '\n') {
                lines[lineIndex++] = line.toString();
                line = new StringBuffer();
            } else if (pos == length - 1) {
                line.append(content.charAt(pos));
                lines[lineIndex++] = line.toString();
                line = new StringBuffer();
            } else if (content.charAt(pos) == '\\' && content.charAt(pos + 1) == 'u') {
                StringBuffer hex = new StringBuffer();
                hex.append(new char[]{content.charAt(pos + 2), content.charAt(pos + 3), content.charAt(pos + 4),
                        content.charAt(pos + 5)});
                char decoded = (char) Integer.parseInt(hex.toString(), 16);
                pos += 5;
                line.append(decoded);
            } else {
                line.append(content.charAt(pos));
            }
        }

        return lines;
    }

    // Wraps at a space, or after '@' when a line has no space
    private static void drawWrappedText(String text, int y) {
        // Lines hold at most 18 characters, 15 px apart, and any exception, such as a null text,
        // stops drawing. Example: 25 characters with the last space before position 18 at index 10
        // draws characters 0-9, then the 14 from index 11.
        try {
            int length = text.length();
            int offsetY = 0;
            int start = 0;

            while (start < length) {
                if (start + 18 < length) {
                    int breakAt;
                    if ((breakAt = text.lastIndexOf(' ', start + 18)) < start) {
                        breakAt = text.lastIndexOf('@', start + 18);
                        // With neither a space nor an '@' the line breaks after 18 characters.
                        if (breakAt < start) {
                            breakAt = start + 17;
                        }
                        BitmapFont.drawText(text.substring(start, breakAt + 1), 87, y + offsetY, 2, 1, 0);
                    } else {
                        BitmapFont.drawText(text.substring(start, breakAt), 87, y + offsetY, 2, 1, 0);
                    }

                    start = breakAt + 1;
                    offsetY += 15;
                    continue;
                }
                BitmapFont.drawText(text.substring(start), 87, y + offsetY, 2, 1, 0);
                start = length;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Each call moves to the next of three reds, so an outline drawn every paint changes colour
     * each frame.
     */
    private static void cycleColor() {
        if (colorPhase > 2) {
            colorPhase = 0;
        }
        switch (colorPhase) {
            case 0:
                graphics.setColor(255, 0, 0);
                break;
            case 1:
                graphics.setColor(128, 0, 0);
                break;
            case 2:
                graphics.setColor(255, 210, 210);
                break;
            default:
                break;
        }

        ++colorPhase;
    }

    /**
     * State 41 draws the demo page; state 60 and the end text draw a title and scroll arrows.
     * drawTextLines then prints the visible lines.
     */
    private void drawTextScreen() {
        int lineEnd = 0;
        if (screenState != 60 && !gameOverShown) {
            if (screenState == 41) {
                // Demo cycle: the "before" board shows at each restart (demoRestart). After 60
                // ticks (about 5 s) the "after" board shows with the changed cells outlined.
                if (demoRestart) {
                    switch (helpPage) {
                        case 0:
                            demoBoard = new int[]{
                                0, 1, 2, 3, 4, 5, 4, 2, 1, 5, 5, 3, 0, 3, 3, 1, 1, 2, 4, 4, 2
                            };
                            break;
                        case 1:
                            demoBoard = new int[]{
                                0, 2, 4, 5, 5, 3, 2, 1, 1, 0, 6, 3, 4, 0, 0, -1, 3, -1, -1, 0, -1
                            };
                            break;
                        case 2:
                            demoBoard = new int[]{
                                1, 1, 2, 3, 4, 5, 3, 2, -1, 5, 4, 3, 1, 2, 4, -1, -1, 7, -1, -1, 4
                            };
                            break;
                        case 3:
                            demoBoard = new int[]{
                                5, 4, 3, 0, 2, 5, 0, 3, 0, 5, 2, 5, -1, 8, 1, -1, 0, 1, 5, -1, -1
                            };
                            break;
                        default:
                            break;
                    }

                    demoRestart = false;
                } else if (tickCounter > 60 && demoPending) {
                    int randomColor = Math.abs(random.nextInt() % 6);

                    switch (helpPage) {
                        case 0:
                            demoBoard = new int[]{
                                0, -1, 2, 3, 4, 5, 4, 2, -1, 5, 5, 3, 0, 3, 3, -1, -1, 2, 4, 4, 2
                            };
                            break;
                        case 1:
                            demoBoard = new int[]{
                                0, 2, 4, 5, 5, 3, 2, 0, -1, 3, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1
                            };
                            break;
                        case 2:
                            demoBoard = new int[]{
                                1, 1, 2, 3, 3, 5, 3, 2, -1, 5, -1, -1, 1, 2, -1, -1, -1, -1, -1, -1, -1
                            };
                            break;
                        case 3:
                            demoBoard = new int[]{
                                5, 4, 3, randomColor, 2, 5, randomColor, 3, randomColor, 5, 2, 5, -1, -1, 1, -1, randomColor, 1, 5, -1, -1
                            };
                            break;
                        default:
                            break;
                    }

                    demoPending = false;
                    vibrate();
                }

                lineEnd = -scrollY / 12 + 11;
                BitmapFont.drawText(texts[15], 88, 34, 3, 1, 0);
                if (helpPage < 4) {
                    drawGradientPanel(graphics, 18, 55, 140, 69, WEAPON_BACKGROUND_GRADIENT);
                    drawGradientPanel(graphics, 18, 125, 140, 54, STAGE_BACKGROUND_GRADIENT);

                    // Cells 0-6, 7-13 and 14-20 form three rows, cellW apart, with 1 px extra
                    // between rows; monsters take frame 1 every fourth tick.
                    for (int cell = 0; cell < 21; ++cell) {
                        int frame = 0;
                        int rowY = 0;
                        if (frameCounter % 4 == 0) {
                            frame = 1;
                        }

                        int columnX;
                        if (cell < 7) {
                            columnX = cell * cellW + 1;
                        } else if (cell >= 7 && cell < 14) {
                            columnX = (cell - 7) * cellW + 1;
                            rowY = cellH + 1;
                        } else {
                            columnX = (cell - 14) * cellW + 1;
                            rowY = cellH * 2 + 2;
                        }

                        drawCell(graphics, 25 + columnX, 62 + rowY, demoBoard[cell], frame);
                    }

                    // These outlines show only while demoPending is still set, that is from each
                    // restart until the after board replaces the before board.
                    if (demoPending) {
                        switch (helpPage) {
                            case 0:
                                cycleColor();
                                graphics.drawRect(44, 60, 17, 59);
                                break;
                            case 1:
                                cycleColor();
                                graphics.drawRect(26, 81, 126, 17);
                                break;
                            case 2:
                                cycleColor();
                                graphics.drawRect(98, 60, 17, 21);
                                graphics.drawRect(80, 81, 17, 38);
                                graphics.drawRect(26, 100, 17, 19);
                                graphics.drawRect(134, 100, 17, 19);
                                break;
                            case 3:
                                cycleColor();
                                graphics.drawRect(44, 81, 17, 19);
                                graphics.drawRect(62, 100, 17, 19);
                                graphics.drawRect(80, 60, 17, 21);
                                graphics.drawRect(134, 60, 17, 38);
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    drawGradientPanel(graphics, 18, 55, 140, 124, STAGE_BACKGROUND_GRADIENT);
                }
                drawNpc(155, 128);
                // Pages are shown 1-based, so helpPage 4 prints "5/5".
                BitmapFont.drawText("" + (helpPage + 1) + "/5", 88, 193, 1, 1, 0);
                if (helpPage > 0) {
                    graphics.drawImage(arrowImages[0], 68, 192 - frameCounter % 9 / 3, Graphics.TOP | Graphics.RIGHT);
                }

                if (helpPage < 4) {
                    graphics.drawImage(arrowImages[1], 108, 192 + frameCounter % 9 / 3, Graphics.TOP | Graphics.LEFT);
                }
            }
        } else {
            lineEnd = -scrollY / 12 + 10;
            if (screenState == 60) {
                BitmapFont.drawText(texts[38], 88, 34, 3, 1, 0);
            } else {
                BitmapFont.drawText(texts[58], 88, 50, 3, 1, 0);
            }
            if (scrollY < 0) {
                graphics.drawImage(arrowImages[0], 83, 192 - frameCounter % 9 / 3, Graphics.TOP | Graphics.RIGHT);
            }

            // The down arrow shows while lines remain past the visible page.
            if (9 - scrollY / 12 < this.dialogLines.length - 1) {
                graphics.drawImage(arrowImages[1], 93, 192 + frameCounter % 9 / 3, Graphics.TOP | Graphics.LEFT);
            }
        }

        drawTextLines(lineEnd);
    }

    /**
     * Demo pages 0-3 and the shop scroll their text upward with tickCounter inside a window. Page
     * 4 pairs lines with key numbers. State 60 and the end text use scrollY.
     */
    private void drawTextLines(int lineEnd) {
        if (inShop) {
            lineEnd = -scrollY / 12 + 14;
        }

        if (lineEnd > this.dialogLines.length) {
            lineEnd = this.dialogLines.length;
        }

        for (int line = -scrollY / 12; line < lineEnd; ++line) {
            if (screenState != 60 && !gameOverShown) {
                if (screenState == 41) {
                    if (helpPage >= 4) {
                        if (line > 0) {
                            BitmapFont.drawText(this.dialogLines[line], 60, 60 + 8 * line, 1, 0, 0);
                            if (line != 2 && line != 4 && line != 6) {
                                if (line == 3) {
                                    BitmapFont.drawText("key " + (line - 1), 25, 60 + 8 * line, 1, 0, 0);
                                } else if (line == 5) {
                                    BitmapFont.drawText("key " + (line - 2), 25, 60 + 8 * line, 1, 0, 0);
                                } else if (line > 6) {
                                    BitmapFont.drawText("key " + (line - 3), 25, 60 + 8 * line, 1, 0, 0);
                                } else {
                                    BitmapFont.drawText("key " + line, 25, 60 + 8 * line, 1, 0, 0);
                                }
                            } else {
                                BitmapFont.drawText("    ", 25, 60 + 8 * line, 1, 0, 0);
                            }
                        } else {
                            BitmapFont.drawText(this.dialogLines[line], 25, 60 + 8 * line, 1, 0, 0);
                        }
                    } else if (160 + 12 * line - tickCounter > 128 && 160 + 12 * line - tickCounter < 169) {
                        BitmapFont.drawText(this.dialogLines[line], 24, 160 + 12 * line - tickCounter, 1, 0, 0);
                    }
                } else if (inShop) {
                    if (120 + 12 * line - tickCounter > 90 && 120 + 12 * line - tickCounter < 132) {
                        BitmapFont.drawText(this.dialogLines[line], 24, 120 + 12 * line - tickCounter, 1, 0, 0);
                    }
                }
            } else {
                int extraY = 0;
                if (gameOverShown) {
                    extraY = 30;
                }

                BitmapFont.drawText(this.dialogLines[line], 88, 60 + extraY + 12 * line + scrollY - 1, 1, 1, 0);
            }
        }

    }

    /**
     * Four bars of rising height. Lit bars fill their tiers up to volumeLevel, so at level 2 bar 0
     * gets one tier and bar 1 two. The selected row blinks.
     */
    private static void drawOptions() {
        int volumeColor = 2;
        int vibrateColor = 4;
        if (menuIndex != 0) {
            volumeColor = 4;
            vibrateColor = 2;
        }

        BitmapFont.drawText(texts[16], 88, 38, 3, 1, 0);
        BitmapFont.drawText(texts[26], 17, 88, volumeColor, 0, 0);

        for (int bar = 0; bar < 4; ++bar) {
            graphics.setColor(0, 0, 0);
            graphics.drawRect(97 + bar * 15, 100 - bar * 10, 10, 10 + bar * 10);
            if (volumeLevel > bar && (menuIndex != 0 || frameCounter % 10 < 8)) {
                graphics.setColor(255, 117, 0);
                graphics.fillRect(98 + bar * 15, 101, 9, 9);
                if (volumeLevel > 1 && bar > 0) {
                    graphics.setColor(255, 212, 0);
                    graphics.fillRect(98 + bar * 15, 91, 9, 10);
                }

                if (volumeLevel > 2 && bar > 1) {
                    graphics.setColor(255, 255, 26);
                    graphics.fillRect(98 + bar * 15, 81, 9, 10);
                }

                if (volumeLevel > 3 && bar > 2) {
                    graphics.setColor(255, 255, 204);
                    graphics.fillRect(98 + bar * 15, 71, 9, 10);
                }
            }
        }

        BitmapFont.drawText(texts[37], 17, 123, vibrateColor, 0, 0);
        if (menuIndex != 1 || frameCounter % 10 < 5) {
            BitmapFont.drawText(vibrateOn == 0 ? texts[27] : texts[28], 120, 123, vibrateColor, 0, 0);
        }

        BitmapFont.drawText(texts[45], 88, 148, 1, 1, 0);
        BitmapFont.drawText(texts[46], 88, 158, 1, 1, 0);
        BitmapFont.drawText(texts[47], 88, 168, 1, 1, 0);
    }

    /**
     * Once covered, shows the right title for states 31 and 32 and cycles the last three
     * characters of texts[33] in one at a time every three ticks: remainder 7 gives 7 / 3 = 2 of
     * them.
     */
    private static void drawLoading() {
        if (squareGrowB == 24) {
            String loading = texts[33];
            BitmapFont.drawText(screenState == 32 ? texts[34] : texts[35], 88, 99, 2, 1, 1);
            BitmapFont.drawText(loading.substring(0, loading.length() - 3 + frameCounter % 12 / 3), 44, 114, 1, 0, 1);
        }

    }

    private static void drawCredits() {
        int offsetY = 0;
        if (screenState == 20) {
            offsetY = 30;
            graphics.drawImage(titleImage, 88, 34, Graphics.TOP | Graphics.HCENTER);
        }

        if (screenState == 42) {
            BitmapFont.drawText(texts[19], 88, 52, 3, 1, 0);
        }

        BitmapFont.drawText(texts[29], 88, 102 + offsetY, 1, 1, 0);
        BitmapFont.drawText(texts[40], 88, 112 + offsetY, 2, 1, 0);
        BitmapFont.drawText(texts[41], 88, 127 + offsetY, 2, 1, 0);
    }

    // Fills nested rectangles, one ring per "r|g|b|" triple in the colour string
    private static void drawGradientPanel(
            Graphics target,
            int positionX,
            int positionY,
            int panelWidth,
            int panelHeight,
            String gradientData) {
        // Four triples fill four rectangles, each 1 px further in on every side, so a 174 × 55
        // panel ends with a 168 × 49 fill. The string must end in '&' or charAt runs past its end.
        String token = "";
        short[] rgb = new short[3];
        short count = 0;
        short inset = 0;
        for (int pos = 0; gradientData.charAt(pos) != '&'; pos++) {
            if (gradientData.charAt(pos) == '|') {
                rgb[count++] = Short.parseShort(token);
                if (count == 3) {
                    target.setColor(rgb[0], rgb[1], rgb[2]);
                    graphics.fillRect(positionX + inset, positionY + inset, panelWidth - inset * 2, panelHeight - inset * 2);
                    count = 0;
                    inset++;
                }
                token = "";
            } else {
                token += gradientData.charAt(pos);
            }
        }
    }

    /**
     * Acts only once the dialog is fully open; select, fire or 5 means yes and back means no. Yes
     * starts a game with tips on the start prompt, exits through state 20 on either exit prompt,
     * returns to the menu on confirmQuit, and submits through state 80 on the score prompt.
     */
    private void handleDialogKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (dialogSize == 122) {
            if (keyCode != keySelectA && keyCode != keySelectB && gameAction != FIRE && keyCode != KEY_NUM5) {
                if (keyCode == keyBackA || keyCode == keyBackB) {
                    if (promptMode) {
                        promptMode = false;
                        dialogOpen = false;
                        curtainOpen = true;
                        skipIntro = false;
                        grabTipPending = false;
                        showTip = false;
                        tipActive = false;
                        messageShown = false;
                        goToScreen(90);
                        return;
                    }

                    // No on the last carousel item raises the top edge back to the carousel; no on
                    // a pause prompt returns to the pause menu.
                    if (itemIndex == 5) {
                        topRaise = true;
                        slideTarget = 156;
                    } else if (scoreOpen) {
                        promptOpen = false;
                        dialogOpen = false;
                        scoreOpen = false;
                    } else {
                        paused = true;
                    }

                    promptOpen = false;
                    dialogOpen = false;
                    confirmQuit = false;
                }
            } else {
                if (promptMode) {
                    promptMode = false;
                    skipIntro = true;
                    grabTipPending = true;
                    showTip = true;
                    loadMessage(18);
                    dialogOpen = false;
                    curtainOpen = true;
                    goToScreen(90);
                    return;
                }

                if (itemIndex == 5 || menuIndex == 3) {
                    if (itemIndex == 5) {
                        bottomRaise = true;
                        topLower = true;
                        slideTarget = 182;
                        bottomPanelY = slideTarget;
                    }
                    goToScreen(20);
                    return;
                }

                if (confirmQuit) {
                    bottomLower = true;
                    topLower = true;
                    promptOpen = false;
                    dialogOpen = false;
                    playSound(0);
                    goToScreen(12);
                    return;
                }

                if (scoreOpen) {
                    promptOpen = false;
                    dialogOpen = false;
                    goToScreen(80);
                    scoreOpen = false;
                }
            }
        }
    }

    /**
     * State 10: select starts and back starts with sound off. State 11: any key once the title
     * settles. State 12: select opens itemIndex, and left/up or right/down turn the carousel.
     */
    private void handleTitleKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (screenState == 10) {
            if (keyCode == keySelectA || keyCode == keySelectB) {
                startRequested = true;
                curtainOpen = true;
            } else if (keyCode == keyBackA || keyCode == keyBackB) {
                volumeLevel = 0;
                applySoundSetting();
                startRequested = true;
                curtainOpen = true;
            }
        } else if (screenState == 11 && scrollTarget == 5) {
            goToScreen(12);
        } else if (screenState == 12) {
            if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == keySelectA || keyCode == keySelectB) {
                if (itemIndex == 0) {
                    goToScreen(60);
                } else if (itemIndex == 1) {
                    goToScreen(50);
                } else if (itemIndex == 2) {
                    // The demo pages start at page 0 with a fresh before/after cycle.
                    demoRestart = true;
                    demoPending = true;
                    helpPage = 0;
                    loadMessage(helpPage);
                    tickCounter = 0;
                    goToScreen(41);
                } else if (itemIndex == 3) {
                    goToScreen(70);
                } else if (itemIndex == 4) {
                    goToScreen(42);
                } else {
                    promptOpen = true;
                    dialogOpen = true;
                    topLower = true;
                    slideTarget = 208;
                }

                // Items 0-4 open the scroll: the body is set to 182 and raised while the top is
                // lowered to 182.
                if (itemIndex < 5) {
                    bottomRaise = true;
                    topLower = true;
                    slideTarget = 182;
                    bottomPanelY = slideTarget;
                    return;
                }
            } else {
                if (gameAction == LEFT || keyCode == KEY_NUM4 || gameAction == UP || keyCode == KEY_NUM2) {
                    menuUp = true;
                    return;
                }

                if (gameAction == RIGHT || keyCode == KEY_NUM6 || gameAction == DOWN || keyCode == KEY_NUM8) {
                    menuDown = true;
                }
            }
        }

    }

    /**
     * Up and down change the poster within 0..3. Fire or 5 sends a platform request for the
     * current poster on MIDP 2.0 only, ignoring failures. Back returns to the menu.
     */
    private void handlePosterKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode == keyBackA || keyCode == keyBackB) {
            goToScreen(12);
        } else if (gameAction != UP && keyCode != KEY_NUM2) {
            if (gameAction == DOWN || keyCode == KEY_NUM8) {
                if (posterIndex < 3) {
                    ++posterIndex;
                }
            } else if ((gameAction == FIRE || keyCode == KEY_NUM5) && supports20Profile) {
                try {
                    if (posterIndex == 0) {
                        midlet.platformRequest("http://store.example/index-wap.php?m=game&c=shw_gamedetail&gameId=10546");
                    } else if (posterIndex == 1) {
                        midlet.platformRequest("http://store.example/index-wap.php?m=game&c=shw_gamedetail&gameId=10641");
                    } else if (posterIndex == 2) {
                        midlet.platformRequest("http://store.example/index-wap.php?m=game&c=shw_gamedetail&gameId=10543");
                    } else {
                        midlet.platformRequest("http://studio.example");
                    }
                } catch (Exception ex) {
                }
            }
        } else if (posterIndex > 0) {
            --posterIndex;
        }

    }

    /**
     * Up or down swaps the rows. On the volume row left/right step 0..4 and apply it at once; on
     * the vibration row any other key toggles it and vibrates as feedback. Back leaves for the
     * menu, or inside a game returns to pause item 2.
     */
    private void handleOptionsKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode != keyBackA && keyCode != keyBackB) {
            if (gameAction == UP || keyCode == KEY_NUM2 || gameAction == DOWN || keyCode == KEY_NUM8) {
                menuIndex = (byte) (1 - menuIndex);
            } else if (menuIndex == 0) {
                if (keyCode != KEY_NUM4 && gameAction != LEFT) {
                    if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
                        ++volumeLevel;
                        if (volumeLevel > 4) {
                            volumeLevel = 4;
                        }

                        applySoundSetting();
                    }
                } else {
                    --volumeLevel;
                    if (volumeLevel < 0) {
                        volumeLevel = 0;
                    }

                    applySoundSetting();
                }
            } else if (menuIndex == 1) {
                vibrateOn = (byte) (1 - vibrateOn);
                vibrate();
            }
        } else if (screenState != 90) {
            goToScreen(12);
        } else {
            menuIndex = 2;
            settingsOpen = false;
        }

        frameCounter = 0;
        repaint();
    }

    /**
     * On the demo pages up and down change the page and restart the demo cycle. In state 60 select
     * opens the start prompt and up/down scroll ten lines (120 px).
     */
    private void handlePageKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode != keyBackA && keyCode != keyBackB) {
            if (screenState == 41) {
                if ((gameAction == UP || keyCode == KEY_NUM2) && helpPage > 0) {
                    demoRestart = true;
                    demoPending = true;
                    tickCounter = 0;
                    --helpPage;
                    if (helpPage < 0) {
                        helpPage = 0;
                    }

                    loadMessage(helpPage);
                    return;
                }
                if ((gameAction == DOWN || keyCode == KEY_NUM8) && helpPage < 4) {
                    demoRestart = true;
                    demoPending = true;
                    tickCounter = 0;
                    ++helpPage;
                    if (helpPage > 4) {
                        helpPage = 4;
                    }

                    loadMessage(helpPage);
                    return;
                }
            } else if (screenState == 60) {
                if (keyCode == keySelectA || keyCode == keySelectB) {
                    promptMode = true;
                    dialogOpen = true;
                    return;
                }

                if (gameAction != DOWN && keyCode != KEY_NUM8) {
                    if ((gameAction == UP || keyCode == KEY_NUM2) && scrollY < 0) {
                        scrollY += 120;
                    }
                } else if (10 - scrollY / 12 < this.dialogLines.length) {
                    scrollY -= 120;
                }

                repaint();
            }
        } else {
            goToScreen(12);
        }

    }

    /**
     * Up and down cycle the four items. Select runs the current one; back resumes like item 0 and
     * resets the cursor.
     */
    private void handlePauseKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode != keyBackA && keyCode != keyBackB) {
            if (gameAction == UP || keyCode == KEY_NUM2) {
                --menuIndex;
                if (menuIndex < 0) {
                    menuIndex = 3;
                }
            } else if (gameAction == DOWN || keyCode == KEY_NUM8) {
                ++menuIndex;
                if (menuIndex > 3) {
                    menuIndex = 0;
                }
            } else if (gameAction == FIRE || keyCode == KEY_NUM5 || keyCode == keySelectA || keyCode == keySelectB) {
                if (menuIndex == 0) {
                    bottomLower = true;
                    topLower = true;
                    slideTarget = 208;
                    paused = false;
                } else if (menuIndex == 1) {
                    paused = false;
                    promptOpen = true;
                    confirmQuit = true;
                    dialogOpen = true;
                } else if (menuIndex == 2) {
                    menuIndex = 0;
                    settingsOpen = true;
                } else if (menuIndex == 3) {
                    paused = false;
                    promptOpen = true;
                    dialogOpen = true;
                }
            }
        } else {
            bottomLower = true;
            topLower = true;
            slideTarget = 208;
            menuIndex = 0;
            paused = false;
        }

    }

    /**
     * Left and right cycle the items, restart the text scroll and recompute the owned warning;
     * left also checks the gold warning. Select or fire buys the item when it is unowned and
     * affordable, subtracting its price from score.
     */
    private void handleShopKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode != keyBackA && keyCode != keyBackB) {
            if (gameAction == LEFT || keyCode == KEY_NUM4) {
                tickCounter = 0;
                --selectedWeapon;
                if (selectedWeapon < 0) {
                    selectedWeapon = 2;
                }

                loadMessage(selectedWeapon + 5);
                goldWarning = score < weaponCost[selectedWeapon] ? 0 : -1;
                ownedWarning = weaponReady[0] == 1 && selectedWeapon == 0 || weaponReady[1] == 1 && selectedWeapon == 1 || weaponReady[2] == 1 && selectedWeapon == 2 ? 0 : -1;
            } else if (gameAction != RIGHT && keyCode != KEY_NUM6) {
                if (keyCode == keySelectA || keyCode == keySelectB || gameAction == FIRE || keyCode == KEY_NUM5) {
                    if (weaponReady[0] == 0 && selectedWeapon == 0 && score >= weaponCost[0]) {
                        score -= weaponCost[0];
                        weaponReady[0] = 1;
                    } else if (weaponReady[1] == 0 && selectedWeapon == 1 && score >= weaponCost[1]) {
                        score -= weaponCost[1];
                        weaponReady[1] = 1;
                    } else if (weaponReady[2] == 0 && selectedWeapon == 2 && score >= weaponCost[2]) {
                        score -= weaponCost[2];
                        weaponReady[2] = 1;
                    } else if (score < weaponCost[selectedWeapon]) {
                        // Too little score: goldWarning shows the warning for 12 ticks.
                        goldWarning = 0;
                    }

                    // ownedWarning shows whenever the selected item is owned, including just after
                    // buying.
                    if (weaponReady[0] == 1 && selectedWeapon == 0 || weaponReady[1] == 1 && selectedWeapon == 1 || weaponReady[2] == 1 && selectedWeapon == 2) {
                        ownedWarning = 0;
                    }
                }
            } else {
                tickCounter = 0;
                ++selectedWeapon;
                if (selectedWeapon > 2) {
                    selectedWeapon = 0;
                }

                loadMessage(selectedWeapon + 5);
                ownedWarning = weaponReady[0] == 1 && selectedWeapon == 0 || weaponReady[1] == 1 && selectedWeapon == 1 || weaponReady[2] == 1 && selectedWeapon == 2 ? 0 : -1;
            }
        } else {
            // Back leaves the shop and starts the next level: prices +2, stepLimit one lower on
            // even levels down to 3, and one more colour with a dialogue every third level up to
            // 6. A new board follows, and the target grows by 200 + 10 × the new level (200 → 420
            // for level 2).
            if (tipActive) {
                loadMessage(21);
            }

            playSound(1);
            holdState = 0;
            phase = 0;
            bottomLower = true;
            topLower = true;
            slideTarget = 208;
            inShop = false;
            hudOffsetY = -31;
            moveCount = 0;
            spawnPending = false;
            shiftDir = 1;
            boardOffsetY = -109;
            cursorColumn = 3;
            heroCenterX = cursorColumn * 20 + 9;
            shotHeight = -1;
            thrownColor = -1;
            heldColor = -1;
            heroFrame = 0;
            ++level;

            for (int weapon = 0; weapon < 3; ++weapon) {
                weaponCost[weapon] += 2;
            }

            dropReady = false;
            if (level % 2 == 0 && stepLimit > 3) {
                --stepLimit;
            }

            if (level % 3 == 0 && colorCount < 6) {
                dialoguePending = true;
                ++colorCount;
            }

            resetBoard();
            if (!cheatEnabled) {
                targetScore += 200 + level * 10;
            }
        }

    }

    /**
     * Keys 1-3 fire an owned item, 4/6 or left/right move, fire or 5 grabs or throws, and select
     * pauses.
     */
    private void handleGameKey(int keyCode) {
        int gameAction = getGameAction(keyCode);
        if (keyCode != keySelectA && keyCode != keySelectB) {
            // Each item key puts the item value (6, 7 or 8) in the column's first empty cell from
            // the top and uses the item up; updateGameLogic resolves it next tick.
            if (keyCode == KEY_NUM1 && holdState != 1 && weaponReady[0] == 1) {
                for (int cell = 0; cell < 64; ++cell) {
                    if (cell % 8 == cursorColumn && board[cell] == -1) {
                        playSound(5);
                        heroFrame = 3;
                        heroCenterX = cursorColumn * 20 + 9;
                        shotHeight = 0;
                        board[cell] = 6;
                        thrownColor = -1;
                        shotPending = 1;
                        weaponReady[0] = 0;
                        break;
                    }
                }
            } else if (keyCode == KEY_NUM2 && holdState != 1 && weaponReady[1] == 1) {
                for (int cell = 0; cell < 64; ++cell) {
                    if (cell % 8 == cursorColumn && board[cell] == -1) {
                        playSound(5);
                        heroFrame = 3;
                        heroCenterX = cursorColumn * 20 + 9;
                        shotHeight = 0;
                        board[cell] = 7;
                        thrownColor = -1;
                        shotPending = 1;
                        weaponReady[1] = 0;
                        break;
                    }
                }
            } else if (keyCode == KEY_NUM3 && holdState != 1 && weaponReady[2] == 1) {
                for (int cell = 0; cell < 64; ++cell) {
                    if (cell % 8 == cursorColumn && board[cell] == -1) {
                        playSound(5);
                        heroFrame = 3;
                        heroCenterX = cursorColumn * 20 + 9;
                        shotHeight = 0;
                        board[cell] = 8;
                        thrownColor = -1;
                        shotPending = 1;
                        weaponReady[2] = 0;
                        break;
                    }
                }
            } else if (moveCount % stepLimit != 0 || !spawnPending) {
                if (gameAction == LEFT || keyCode == KEY_NUM4) {
                    leftHeld = true;
                    keyRepeatTimer = 0;
                    heroFrame = 2;
                    --cursorColumn;
                    if (cursorColumn < 0) {
                        cursorColumn = 0;
                    }
                } else if (gameAction == RIGHT || keyCode == KEY_NUM6) {
                    rightHeld = true;
                    keyRepeatTimer = 0;
                    heroFrame = 2;
                    ++cursorColumn;
                    if (cursorColumn > 7) {
                        cursorColumn = 7;
                    }
                } else if ((gameAction == FIRE || keyCode == KEY_NUM5)
                        && shotPending == 0
                        && (moveCount % stepLimit < stepLimit - 1 || frameCounter % 12 < 11)) {
                    int cell;
                    if (holdState == 0) {
                        // Grab takes the first occupied cell from the top whose cell below is
                        // empty. A monster in the bottom row cannot be taken, so a full column
                        // gives nothing. The first grab shows tip 19 when it is queued.
                        for (cell = 0; cell < 64; ++cell) {
                            if (cell % 8 == cursorColumn && board[cell] != -1 && cell + 8 < 64 && board[cell + 8] == -1) {
                                playSound(4);
                                heroFrame = 3;
                                heldColor = board[cell];
                                board[cell] = -1;
                                holdState = 1;
                                if (grabTipPending) {
                                    loadMessage(19);
                                    messageShown = true;
                                    grabTipPending = false;
                                }
                                break;
                            }
                        }
                    } else if (holdState == 1) {
                        // Throw: the held monster goes into the first empty cell from the top as
                        // marker 9, with its colour in thrownColor. updateGameLogic resolves it on
                        // the next tick.
                        for (cell = 0; cell < 64; ++cell) {
                            if (cell % 8 == cursorColumn && board[cell] == -1) {
                                playSound(5);
                                heroFrame = 3;
                                heroCenterX = cursorColumn * 20 + 9;
                                shotHeight = 0;
                                thrownColor = heldColor;
                                heldColor = -1;
                                board[cell] = 9;
                                shotPending = 1;
                                holdState = 0;
                                break;
                            }
                        }
                    }
                }
            }
        } else {
            // Select pauses: stop sounds, raise the scroll to the pause menu at item 0.
            stopSounds();
            bottomRaise = true;
            topRaise = true;
            slideTarget = 182;
            paused = true;
            menuIndex = 0;
        }
        repaint();
    }
}
