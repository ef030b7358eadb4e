/*
 * Runs a colour-matching puzzle game on one canvas. A java.util.Timer task fires every 83 ms; it
 * advances counters, slides the scroll and popup, steps the board through updateGame and requests
 * a repaint. paint composes the current screen into a 240x320 back buffer and copies it out.
 * m_Mode picks the screen; loadScreen shows a loading mode, loads images or talks to the score
 * board on a new thread, and ends in enterScreen, which sets the final mode. keyPressed routes
 * keys to per-screen handlers that mostly set flags the timer acts on. Nearly all state is static
 * and shared by the timer thread, loader threads and key callbacks.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas: title, menus, story screens, shop and the puzzle board
public final class PuzzleCanvas extends Canvas {

   /**
    * Owning MIDlet, overwritten by every constructor call. The static helpers use it for the
    * display, vibration, app properties, player name and code, platform requests and closing the
    * application.
    */
   public static MainMidlet midlet;
   /**
    * Created when the title screen (11) is entered. Each level end writes the gold total into it,
    * and the score screens read its rows and labels.
    */
   public ScoreBoard scoreBoard;
   /**
    * Single shared timer, created only by the first constructor call, that drives every animation
    * and every game step.
    */
   public static Timer m_Timer;
   /**
    * Sound player used by playSound, stopSounds and updateSound for slots 0 to 7. It is created by
    * createSound when screen 10 is entered.
    */
   public static SoundPlayer m_Sound;

   // Base line spacing of message text
   public byte m_LineSpacing = 15;

   // Max lines shown on screen
   public byte m_MaxLineView = 10;

   /**
    * Lines added to the first visible line to get the end of the help text drawn by
    * drawLevelScreen.
    */
   public byte m_StartLineView = 11;

   /**
    * Lines added to the first visible line to get the end of the shop item text in
    * drawMessageLines.
    */
   public byte m_EndLineView = 14;

   // 0 = vibration on, 1 = vibration off
   public static byte m_Vibrate;
   // Selected entry of the pause menu / options screen
   public static byte m_MenuOption;
   // Selected entry of the main menu
   public static byte m_MenuID;
   // Poster currently shown on the poster screen
   public static byte m_Poster;

   /**
    * Tick counter advanced once per timer tick by advanceFrame and wrapped to 0 at 9999. Nearly
    * all blinking and animation is derived from it modulo a small number, and several screens
    * reset it to 0 when they are entered.
    */
   public static int m_FrameStep;
   public static int m_ScrollY;
   /**
    * Limit for the story screen (mode 60): the timer lowers m_ScrollY by 2 px per tick while it is
    * above this value.
    */
   public static int m_iMaxScrollY;
   /**
    * Graphics of the back buffer. Every draw helper paints through it, and paint copies the buffer
    * to the real screen at the very end.
    */
   public static Graphics g;
   /**
    * Two arrow sprites built from the LRUD data. Index 0 is drawn where earlier content exists and
    * index 1 where more content follows.
    */
   public static Image[] m_MenuArrowImage;
   /**
    * Ball images for colours 0 to 5, each a vertical strip of frames. drawBlock and drawHero clip
    * one m_CellHeight frame and show frame n by drawing the strip n cell heights higher.
    */
   public static Image[] m_imgBalls = new Image[6];
   /**
    * HUD frame sprites built from the Topbox data when a game loads. drawHud tiles them into three
    * boxes across the top bar.
    */
   public static Image[] m_imgInfo = new Image[2];
   /**
    * Set when a ball stays in or is pushed into the bottom row, or when a level ends short of its
    * gold target. It switches the timer to the end animation and the keys to retry or score.
    */
   public static boolean m_GameOver;
   /**
    * True when the profiles property contains 2.0. Vibration, the poster links and the poster
    * prompt depend on it.
    */
   public static boolean profile20;
   /**
    * Lines of the text block picked by loadMessage. The story, help, shop, dialogue, tip and
    * level-end drawers all read it.
    */
   public String[] m_MessageText;
   /**
    * Main menu labels, built in enterScreen(10) from six string table entries; m_MenuID indexes
    * it.
    */
   public String[] menuItems;
   /**
    * Pause menu labels, four entries indexed by m_MenuOption.
    */
   public String[] optionItems;
   /**
    * True while the in-game pause menu is open. It stops the board step and sends keys to
    * handleMenuKey.
    */
   public boolean m_Paused;
   /**
    * Current screen id. Values 30 to 32 mean loading, and enterScreen writes the final id once
    * loading is done.
    */
   public static int m_Mode;
   /**
    * Score table rows. In a server reply, row 0 holds the success flag in column 0 and a status
    * text in column 1.
    */
   public String[][] m_Rows;
   /**
    * True after a failed score server exchange. Screen 50 then shows the error, and the next key
    * only clears it.
    */
   public boolean m_bIsError = false;
   /**
    * Status or error text of the last score server exchange, drawn wrapped by drawStatus and
    * drawServerResult.
    */
   public String m_szStatusMsg = "";
   /**
    * Text of the application property named email, or empty when it cannot be read. It is shown
    * under server errors.
    */
   public String m_szWebsite = "";
   /**
    * Interface string table indexed by fixed numbers. Entries 58 to 70 hold the in-game notices,
    * shop warnings, countdown and popup texts used below.
    */
   public static String[] m_MessageText2;
   /**
    * Raw palette and pixel bytes handed to SpriteLoader.createSprites. releaseImages drops them.
    */
   public byte[] paletteBytes;
   public byte[] dataBytes;
   public static int m_Tick = 0;
   /**
    * Title slide state: 25 while the title falls, 5 for one tick after it lands, and 10 once it is
    * settled.
    */
   public static int m_TitleTarget = 25;
   /**
    * Y of the title image; it starts 160 px above the screen.
    */
   public static int m_TitleY = -160;
   /**
    * Target position of the sliding scroll; the timer moves m_TopPanelY toward it.
    */
   public static int m_MenuY = 0;
   /**
    * Y of the sliding scroll's top edge. 320 is off screen, 286 shows only the rolled scroll, and
    * 266 is its main menu position.
    */
   public static int m_TopPanelY = 320;
   /**
    * Y of the scroll body. 0 means fully open, and most screen content, menus, shop and messages
    * are drawn only then.
    */
   public static int m_BottomPanelY = 320;
   /**
    * Offset of the main menu label while it slides. keyPressed ignores keys until it is back at 0.
    */
   public static int m_MenuOffsetY = 0;
   /**
    * Volume step from 0 to 4. playSound plays at m_Volume * 25, so step 2 gives 50; step 0
    * switches the player off.
    */
   public static int m_Volume = 2;
   /**
    * Wobble offsets of the rolled scroll and their step directions. updateScroll moves them while
    * the scroll is closed, and the timer zeroes them outside the main menu.
    */
   public static int m_ShakeX = 0;
   public static int m_ShakeY = 0;
   public static int m_ShakeIncX = 1;
   public static int m_ShakeIncY = 1;
   // Page of the help screen
   public static int m_HelpPage;
   /**
    * Height of one of the two stacked frames in the scroll top image.
    */
   public static int m_ScrollTopHeight;
   /**
    * Which of the two scroll top frames is drawn. updateScroll alternates it each tick while a
    * menu label slides.
    */
   public static int m_TimerStep = 0;
   /**
    * Size of one of the two stacked frames in the shine image, measured in the constructor.
    */
   public static int m_ShineWidth = 0;
   public static int m_ShineHeight = 0;
   /**
    * Shine frame 0 or 1, toggled every second tick on the title and main menu.
    */
   public static int m_ShineFrame = 0;
   public static Image m_imgPressSpace;
   /**
    * 240x320 off-screen image that receives all drawing. It is created once together with g.
    */
   public static Image m_BackBuffer;
   public static Image m_imgMainLogo;
   public static Image m_imgTitle;
   public static Image m_imgScrollTop;
   public static Image m_imgScrollBody;
   public static Image m_imgCompanyLogo;
   public static Image m_imgYesNo;
   public static Image m_imgBar;
   public static Image m_imgPoster1;
   public static Image m_imgPoster2;
   public static Image m_imgPoster3;
   public static Image m_imgNpc;
   public static Image m_imgShine;
   public static Image m_imgNpcEyeClose;
   public static Image m_imgBackground;
   public static Image m_imgInGameTitle;
   public static Image m_imgGhostFire;
   public static Image m_imgItem;
   public static Image m_imgHero;
   public static Image m_imgGameOver;
   public static Image m_imgMagicDust;
   public static Image m_imgExplode;
   public static Image m_imgBossFace;
   public static Image m_imgHeroFace;
   // Sizes of the fading background squares
   public static int m_FadeSizeA = 0;
   /**
    * Both fade sizes run from 0 to 32 in steps of 4.
    */
   public static int m_FadeSizeB = 0;
   // Size of the popup dialog, 124 when fully open
   public static int m_Dialog = 0;
   /**
    * Tick counter for the help demo and for the slowly scrolling help and shop text. It wraps
    * after 140, which also restarts the help demo.
    */
   public static int m_DelayProcess = 0;
   /**
    * Step of cycleColor's three-colour flicker, advanced on every call.
    */
   public static int m_ColorPhase = 0;
   /**
    * Target of the fade overlay: true grows the squares until they cover the screen, false shrinks
    * them away.
    */
   public static boolean m_Fade = false;
   /**
    * Target of the popup dialog: true opens m_Dialog to 124, false closes it to 0.
    */
   public static boolean m_DrawChat = false;
   /**
    * Set while the popup asks whether to leave a paused game for the main menu.
    */
   public static boolean m_popupCheck = false;
   /**
    * While set, keyPressed sends every key to handleIntroKey for the popup.
    */
   public static boolean m_PopUp = false;
   /**
    * Set by the left soft key on the story screen. The popup then starts the game, with the
    * tutorial on yes and without it on no.
    */
   public static boolean m_bIsQuit = false;
   /**
    * Help demo trigger: loads the page's starting board on the next draw.
    */
   public static boolean levelChanged = false;
   /**
    * Help demo trigger: shows the highlight, and after 60 ticks swaps in the board after the
    * demonstrated move.
    */
   public static boolean showLevelCursor = false;
   /**
    * Set when a game starts through the tutorial. When the board lands it shows the first tip
    * instead of the story line.
    */
   public static boolean m_Tutorial = false;
   /**
    * Set on the sound prompt. The timer leaves for the title once the fade has covered the screen.
    */
   public static boolean m_Wait = false;
   /**
    * Menu slide requests set by a direction key. updateScroll clears each one once the next label
    * has slid into place.
    */
   public static boolean m_MenuMoveUpFlag = false;
   public static boolean m_MenuMoveDownFlag = false;
   /**
    * Scroll slide requests. The timer runs at most one of them per tick and clears each when its
    * target is reached.
    */
   public static boolean m_TopRaise = false;
   public static boolean m_TopLower = false;
   public static boolean m_BottomRaise = false;
   public static boolean m_BottomLower = false;
   /**
    * True while the options screen is open inside a game.
    */
   public static boolean m_Chatting = false;
   /**
    * True from a cleared level until the player leaves the shop for the next level.
    */
   public static boolean m_InShop = false;
   /**
    * While set, the popup asks about the score submission, and yes loads screen 80.
    */
   public static boolean m_bLoadApp = false;
   /**
    * Level number, 1 for a new game, raised on leaving the shop. Level 10 or higher shows the
    * ending text on a loss.
    */
   public static int m_Level;
   /**
    * Gold earned. It is the recorded score and pays for shop items.
    */
   public static int m_Gold;
   // Gold needed to pass the level
   public static int m_TargetGold;
   /**
    * Y offset of the HUD bar. -54 hides it, and it slides to 0 when a level starts.
    */
   public static int m_HudY;
   /**
    * Time units used in the level, one per 12 ticks while aiming. It drives row pushes, the time
    * bar and the level end at m_GoalPoints.
    */
   public static int m_MoveCount;
   /**
    * Time units between row pushes: 10 for a new game, one less on every even level down to 3.
    */
   public static int m_Interval;
   /**
    * Key codes of the left and right soft keys, each with a second code; the handlers accept both.
    */
   public static int m_SoftLeft = -6;
   public static int m_SoftLeft2 = -6;
   public static int m_SoftRight = -7;
   public static int m_SoftRight2 = -7;
   /**
    * Ball and item cell sizes used to place and clip board blocks.
    */
   public static int m_CellWidth;
   public static int m_CellHeight;
   public static int m_ItemWidth;
   public static int m_ItemHeight;
   /**
    * Horizontal board offset. It flips between 1 and -1 in the last time unit before a push, and a
    * push resets it to 1.
    */
   public static int m_BoardJitter = 1;
   /**
    * Board drop offset: -155 when a level starts, moving to 0 before play begins.
    */
   public static int m_BoardY = -155;
   /**
    * Frame row of the ball strips used for the board.
    */
   public static int m_BallAnimFrame = 0;
   /**
    * Size of the burst image, measured when a game loads.
    */
   public static int m_ExplodeWidth = 0;
   public static int m_ExplodeHeight = 0;
   /**
    * Number of ball colours in play: 3 for a new game, up to 6. New balls take values 0 to
    * m_BallColors - 1.
    */
   public static int m_BallColors = 3;

   /**
    * Help page demo board of 21 cells, drawn as three rows of seven with the same cell codes as
    * m_Grid.
    */
   public static int[] m_GridData =
   {
      0, 1, 2, 3, 4, 5, 4, 2, 1, 5, 5, 3, 0, 3, 3, 1, 1, 2, 4, 4, 2
   };

   /**
    * The 8x8 board, row-major with row 0 at the top. -1 is empty, 0 to 5 a ball colour, 6 to 8 the
    * three items, and 9 a cell marked to explode.
    */
   public static int[] m_Grid = new int[64];
   /**
    * 1 for cells a ball rose into during the last collapse, -1 otherwise. The next update checks
    * only those cells for new groups.
    */
   public static int[] m_Moved = new int[64];
   /**
    * Set when a time unit passes. A row push consumes it once m_MoveCount is a multiple of
    * m_Interval.
    */
   public static boolean m_SpawnPending = false;
   /**
    * Set when a shot has left marked cells to clear. While set, cleared cells pay 1 + m_CurBall
    * gold, and game keys are ignored.
    */
   public static boolean m_ChainHit = false;
   /**
    * Hero column, 0 to 7, clamped at both edges.
    */
   public static int m_CursorX = 3;
   /**
    * Colour of the ball just thrown, used for chain matching and gold; -1 when none is in play.
    */
   public static int m_CurBall = -1;
   /**
    * Size of one hero frame; the hero image is a strip of six frames side by side.
    */
   public static int m_FrameWidth;
   public static int m_FrameHeight;
   public static int m_PlayerAnimFrame = 0;
   /**
    * Ticks spent in the throw frame 3.
    */
   public static int m_ThrowTimer = 0;
   /**
    * Set to 1 by a throw or item shot so the next updateGame resolves it, then back to 0.
    */
   public static int m_ChainTurn = 0;
   /**
    * Size of the group found by markChain, counting the thrown ball itself.
    */
   public static int m_ChainCount = 0;
   /**
    * 1 while the hero holds a ball, 0 otherwise. Items cannot be used while a ball is held.
    */
   public static int m_Hold = 0;
   /**
    * Colour of the held ball, or -1 when the hero's hands are empty.
    */
   public static int m_HeldBall = -1;
   /**
    * Direction key held down. The timer repeats the move until keyReleased clears both flags.
    */
   public static boolean m_bLeftHold = false;
   public static boolean m_bRightHold = false;
   /**
    * Shop item selected, 0 to 2 with wrap-around.
    */
   public static int m_Weapon = 0;
   /**
    * Shop notice counters: -1 is hidden, 0 to 12 is showing. The timer advances them once per tick
    * in the shop.
    */
   public static int m_OwnedWarning = -1;
   public static int m_GoldWarning = -1;

   /**
    * Item prices. A new game resets them to 10, 15 and 20, and each level adds 2.
    */
   public static int[] m_WeaponPrice =
   {
      10, 15, 20
   };

   /**
    * 1 when the item is owned. Using the item sets it back to 0, so each purchase is a single
    * shot.
    */
   public static int[] m_WeaponBuy =
   {
      0, 0, 0
   };

   /**
    * Level-end tick counter. It counts up to m_PlayDelay, and m_Delay == m_PlayDelay is read
    * everywhere as the end screen.
    */
   public static int m_Delay = 0;
   /**
    * 60 ticks, about five seconds at 83 ms per tick.
    */
   public static int m_PlayDelay = 60;
   /**
    * Size of one of the six stacked ghost-fire frames.
    */
   public static int m_GhostWidth = 0;
   public static int m_GhostHeight = 0;
   /**
    * X of the shot sprite, m_CursorX * 27 + 9, so column 3 gives 90.
    */
   public static int m_ShotX = 0;
   /**
    * Height the shot has risen, or -1 when no shot is shown.
    */
   public static int m_BombY = -1;
   /**
    * Ticks since the last direction press, used for key auto-repeat.
    */
   public static int m_KeyRepeatTimer = 0;
   /**
    * Level phase: 0 playing, 1 won with the board being marked, 2 clearing and waiting for the
    * shop.
    */
   public static int m_Phase = 0;
   /**
    * Ticks the combo text has been shown, or -1 when hidden; updateGame hides it after 12.
    */
   public static int comboTimer = -1;
   /**
    * Start-of-level countdown: the timer counts 0 to 24 and the step picks hint text 65 or 66.
    */
   public static int m_CountdownTimer = -1;
   public static int m_CountdownStep = -1;
   /**
    * Message id of the next story line. Even ids are boss lines in the upper panel, odd ids are
    * hero replies in the lower one.
    */
   public static int m_StoryIndex = 10;
   /**
    * Gold total for the combo text, summed while exploding cells are drawn.
    */
   public static int m_ComboPrice = 0;
   /**
    * Level-end message shown on the scroll; the right soft key closes it.
    */
   public static boolean m_MessageBox = false;
   /**
    * Story exchange requests: pending starts one once the board has landed, and active keeps it on
    * screen until the key handler ends it.
    */
   public static boolean m_DialoguePending = false;
   /**
    * A tip panel is open. It stops the board step and takes the next confirm key.
    */
   public static boolean m_TipShown = false;
   public static boolean m_DialogueActive = false;
   /**
    * Play is live: the countdown is over and time units run.
    */
   public static boolean m_Aim = false;
   /**
    * Tutorial flag: show tip 19 on the first pick-up.
    */
   public static boolean m_PickTip = false;
   /**
    * Tutorial flag: show tip 20 after the next collapse.
    */
   public static boolean tipPending = false;
   /**
    * Tutorial flag: tip 20 was shown, so leaving the shop queues tip 21 for the next level.
    */
   public static boolean hintActive = false;
   /**
    * Request to empty every cell holding 6 or more. drawGame sets it once marked cells are on
    * screen.
    */
   public static boolean m_Drop = false;
   /**
    * Combo text request: it shows the combo heading while the timer runs.
    */
   public static boolean comboAnimating = false;
   /**
    * Request to push a row at once because the top row is empty.
    */
   public static boolean m_IsCancel = false;
   /**
    * False during the update that pushed a row; keyPressed ignores keys until an update pushes
    * nothing.
    */
   public static boolean m_InputEnabled = true;
   /**
    * Cheat mode makes a level need 0 gold and only 30 time units.
    */
   public boolean m_CheatMode = false;
   /**
    * Time units in a level: 90, or 30 in cheat mode.
    */
   public int m_GoalPoints = 90;
   public static Random m_Random = new Random(System.currentTimeMillis());
   /**
    * Gap-closing request set after cells are emptied.
    */
   public static boolean m_Collapse = false;
   /**
    * Set when the collapse moved a ball; the next update looks for new groups around moved cells.
    */
   public static boolean slidePending = false;
   /**
    * Set when sliding balls formed a group, so the clear pays combo gold.
    */
   public static boolean combine = false;
   /**
    * Size of the group being measured by markConnected.
    */
   public static int m_GroupSize = 0;
   /**
    * Visited marks (9) for markConnected, reset to -1 after each check.
    */
   public static int[] m_Lookup = new int[64];
   /**
    * Colour each combo cell had before it was marked 9, used for its gold.
    */
   public static int[] m_ShadowColor = new int[64];
   /**
    * Ghost positions for the decorative ghosts on the title and end screens.
    */
   public int[] m_GhostX = new int[8];
   public int[] m_GhostY = new int[8];
   /**
    * Ghost animation counters, started at staggered values so the eight ghosts do not move in
    * step.
    */
   public byte[] m_GhostAnim =
   {
      -3, -2, -1, 0, 1, 2, 3, 4
   };

   // Load the images on the constructor of the class
   public PuzzleCanvas(MainMidlet m)
   {
      // The reference is static, so a later canvas replaces it for every static helper.
      midlet = m;
      // Full screen mode is used only when the profiles property contains 2.0.
      if (System.getProperty("microedition.profiles").indexOf("2.0", 0) >= 0)
      {
         this.setFullScreenMode(true);
      }

      // The back buffer is static and built once, so later canvases draw into the same buffer.
      if (g == null)
      {
         m_BackBuffer = Image.createImage(240, 320);
         g = m_BackBuffer.getGraphics();
      }

      // advanceProgress is called at five points during construction to step the loading progress.
      IntroCanvas.advanceProgress();

      // Only the first canvas creates the timer. The task calls repaint on PuzzleCanvas.this,
      // which is that first instance.
      if (m_Timer == null)
      {
         m_Timer = new Timer();
         // A period of 83 ms gives about 12 ticks per second; all tick counts below assume this
         // rate.
         m_Timer.schedule(new TimerTask()
         {

            // Each tick runs the frame counter, fade, popup and scroll slides, then one of the
            // mode branches, and finally repaint.
            public final void run()
            {
               advanceFrame();

               // Fade in grows the m_FadeSizeA squares to 32 first, then the m_FadeSizeB squares,
               // 4 px per tick, so covering the screen takes 16 ticks. Fade out shrinks m_FadeSizeA
               // first, then m_FadeSizeB.
               if (m_Fade && m_FadeSizeB < 32)
               {
                  if (m_FadeSizeB == 0 && m_FadeSizeA < 32)
                  {
                     if (m_FadeSizeA < 32)
                     {
                        m_FadeSizeA += 4;
                     }
                     else
                     {
                        m_FadeSizeA = 32;
                     }
                  }
                  else
                  {
                     m_FadeSizeB = m_FadeSizeB < 32 ? m_FadeSizeB + 4 : 32;
                  }
               }
               else if (!m_Fade && m_FadeSizeB > 0)
               {
                  if (m_FadeSizeB == 32 && m_FadeSizeA > 0)
                  {
                     if (m_FadeSizeA > 0)
                     {
                        m_FadeSizeA -= 4;
                     }
                     else
                     {
                        m_FadeSizeA = 0;
                     }
                  }
                  else
                  {
                     m_FadeSizeB = m_FadeSizeB > 0 ? m_FadeSizeB - 4 : 0;
                  }
               }

               // The popup grows 20 px per tick through 20, 40 and so on to 120, then is capped at
               // 124, so it opens in 7 ticks.
               if (m_DrawChat && m_Dialog < 124)
               {
                  m_Dialog += 20;
                  if (m_Dialog > 124)
                  {
                     m_Dialog = 124;
                  }
               }
               else if (!m_DrawChat && m_Dialog > 0)
               {
                  m_Dialog -= 20;
                  if (m_Dialog < 0)
                  {
                     m_Dialog = 0;
                  }
               }

               // Only one slide runs per tick, in this priority. m_TopRaise and m_TopLower move the
               // scroll top toward m_MenuY. m_BottomRaise opens the scroll to 0 and m_BottomLower
               // rolls it up to 274, and while m_BottomLower is set the two horizontal slides wait.
               if (m_TopRaise && !m_BottomLower)
               {
                  m_TopPanelY -= 13;
                  if (m_TopPanelY < m_MenuY)
                  {
                     m_TopPanelY = m_MenuY;
                     m_TopRaise = false;
                  }
               }
               else if (m_TopLower && !m_BottomLower)
               {
                  m_TopPanelY += 13;
                  if (m_TopPanelY > m_MenuY)
                  {
                     m_TopPanelY = m_MenuY;
                     m_TopLower = false;
                  }
               }
               else if (m_BottomRaise)
               {
                  // The body opens in 80 px steps; from 286 that is 206, 126, 46 and then 0, so
                  // four ticks.
                  m_BottomPanelY -= 80;
                  if (m_BottomPanelY <= 0)
                  {
                     m_BottomPanelY = 0;
                     m_BottomRaise = false;
                  }
               }
               else if (m_BottomLower)
               {
                  // Rolling up goes 80, 160, 240 and 320, capped at 274.
                  m_BottomPanelY += 80;
                  if (m_BottomPanelY >= 274)
                  {
                     m_BottomPanelY = 274;
                     m_BottomLower = false;
                  }
               }

               // Outside the main menu the wobble is reset, so the scroll is drawn straight.
               if (m_Mode != 12)
               {
                  m_ShakeX = 0;
                  m_ShakeY = 0;
                  m_ShakeIncX = 1;
                  m_ShakeIncY = 1;
               }

               // The shine toggles every second tick on the title and main menu.
               if ((m_Mode == 11 || m_Mode == 12) && m_FrameStep % 2 == 0)
               {
                  m_ShineFrame++;
                  if (m_ShineFrame > 1)
                  {
                     m_ShineFrame = 0;
                  }
               }

               // Leaving the sound prompt waits until the fade covers the whole screen
               // (m_FadeSizeB at 32).
               if (m_Wait && m_FadeSizeB == 32 && m_Mode == 10)
               {
                  m_Wait = false;
                  loadScreen(11);
               }
               else if (m_FadeSizeB == 0 && m_Mode == 11)
               {
                  // Title slide: the logo falls 22 px per tick from -160. The first step past 25
                  // (38, after 9 ticks) snaps it to 5, and the next tick sets 10. m_TitleTarget 10
                  // marks the title as settled, which shows the prompt and enables the key.
                  if (m_TitleTarget == 25)
                  {
                     m_TitleY += 22;
                     if (m_TitleY > m_TitleTarget)
                     {
                        m_TitleTarget = 5;
                        m_TitleY = m_TitleTarget;
                     }
                  }
                  else if (m_TitleTarget == 5)
                  {
                     m_TitleTarget = 10;
                     m_TitleY = m_TitleTarget;
                  }
               }
               else if (m_Mode == 12)
               {
                  // The main menu only animates the title, wobble and label slide.
                  updateScroll();
               }
               else if (m_Mode != 90 && m_Mode != 41)
               {
                  // Modes other than 90 and 41 only scroll the story, count down the exit, or,
                  // while loading in 31 or 32, repaint the MIDlet's game canvas.
                  if (m_Mode != 31 && m_Mode != 32)
                  {
                     if (m_Mode == 60 && m_ScrollY > m_iMaxScrollY)
                     {
                        m_ScrollY -= 2;
                     }
                     else if (m_Mode == 20 && m_FrameStep > 40)
                     {
                        // enterScreen(20) resets m_FrameStep, so the exit follows 41 ticks, about
                        // 3.4 seconds, after the exit screen appears.
                        stopSounds();
                        midlet.destroyApp(false);
                        midlet.notifyDestroyed();
                     }
                  }
                  else if (midlet.gameCanvas != null)
                  {
                     midlet.gameCanvas.repaint();
                  }
               }
               else if (m_Mode != 41 && !m_InShop)
               {
                  // Mode 90 outside the shop runs the game, and nothing moves while paused.
                  if (!m_Paused)
                  {
                     // move the shot upwards until it leaves the board
                     m_BombY = m_BombY > -1 && m_BombY < 240 ? m_BombY + 44 : -1;

                     // Phase 2 empties the won board, animates, and after m_PlayDelay ticks opens
                     // the shop.
                     if (m_Phase == 2)
                     {
                        // drawGame sets m_Drop when it moves phase 1 to 2. Here the cells are only
                        // emptied, with no gold paid.
                        if (m_Drop)
                        {
                           for (int i = 0; i < 64; i++)
                           {
                              if (m_Grid[i] >= 6)
                              {
                                 m_Grid[i] = -1;
                              }
                           }
                           vibrate();
                           m_Drop = false;
                           // Blocks the timer thread for 50 ms after the clear.
                           sleep(50);
                        }

                        // The won animation alternates ball and hero frames every second tick.
                        if (m_FrameStep % 2 == 0)
                        {
                           m_BallAnimFrame = m_BallAnimFrame == 2 ? 3 : 2;
                           m_PlayerAnimFrame = m_PlayerAnimFrame == 2 ? 3 : 2;
                        }

                        m_Delay++;
                        // 60 ticks after the clear, the scroll opens over the board and the shop
                        // starts with message 5, the text of item 0.
                        if (m_Delay >= m_PlayDelay && m_Delay != 0)
                        {
                           // level cleared, open the shop
                           playSound(6);
                           m_BottomRaise = true;
                           m_TopRaise = true;
                           m_MenuY = 286;
                           m_InShop = true;
                           loadMessage(5);
                           m_Delay = 0;
                        }
                     }
                     else if (!m_GameOver && m_Phase == 0)
                     {
                        // The HUD slides in 4 px per tick once the fade is gone; from -54 that
                        // takes 14 ticks.
                        if (m_HudY < 0 && m_FadeSizeB == 0)
                        {
                           m_HudY += 4;
                           if (m_HudY >= 0)
                           {
                              m_HudY = 0;
                           }
                        }

                        // Drops the board into place
                        if (m_HudY == 0 && m_BoardY < 0)
                        {
                           // 20 px per tick from -155 lands in 8 ticks: -135, -115 and so on to 5,
                           // which is clamped to 0.
                           m_BoardY += 20;
                           if (m_BoardY >= 0)
                           {
                              m_BoardY = 0;
                              vibrate();
                              // Without a tutorial or pending tip the next story line is loaded.
                              // Otherwise the tip already loaded is shown, and the story line
                              // waits for the tip to close.
                              if (!m_Tutorial && !hintActive)
                              {
                                 loadMessage(m_StoryIndex);
                              }
                              else
                              {
                                 m_TipShown = true;
                                 hintActive = false;
                                 m_Tutorial = false;
                              }
                           }
                        }

                        // Once the board is in place and no tip is open, pending story popups come
                        // first. Otherwise m_CountdownTimer counts 24 ticks, showing hint texts 65
                        // and 66 for 12 ticks each, and then aiming starts.
                        if (m_BoardY == 0 && !m_Aim && !m_TipShown)
                        {
                           if (m_DialoguePending)
                           {
                              m_DialoguePending = false;
                              m_DialogueActive = true;
                           }

                           if (!m_DialogueActive && m_CountdownTimer < 24)
                           {
                              m_CountdownTimer++;
                              if (m_CountdownTimer < 12)
                              {
                                 m_CountdownStep = 0;
                              }
                              else if (m_CountdownTimer < 24)
                              {
                                 m_CountdownStep = 1;
                              }
                              else
                              {
                                 m_CountdownTimer = -1;
                                 m_CountdownStep = -1;
                                 m_Aim = true;
                              }
                           }
                        }

                        if (!m_Paused)
                        {
                           // Hero and ball animation run before aiming too, so the hero moves
                           // during the countdown and dialogue.
                           updateHeroAnim();
                           if (m_Aim && !m_TipShown)
                           {
                              // Every 12 ticks, about once a second, a time unit passes and a row
                              // push may follow. This does not happen while a clear is pending.
                              if (m_FrameStep % 12 == 0 && !m_Drop)
                              {
                                 m_MoveCount++;
                                 m_SpawnPending = true;
                              }

                              // Key auto-repeat: while left or right is held, the cursor steps
                              // every 3 ticks. m_KeyRepeatTimer restarts at 0 on each press, so the
                              // first repeat comes 3 ticks after it.
                              if (m_KeyRepeatTimer % 3 == 0 && m_KeyRepeatTimer > 0)
                              {
                                 // The left key wins when both hold flags are set.
                                 if (m_bLeftHold)
                                 {
                                    m_PlayerAnimFrame = 2;
                                    m_CursorX--;
                                    if (m_CursorX < 0)
                                    {
                                       m_CursorX = 0;
                                    }
                                 }
                                 else if (m_bRightHold)
                                 {
                                    m_PlayerAnimFrame = 2;
                                    m_CursorX++;
                                    if (m_CursorX > 7)
                                    {
                                       m_CursorX = 7;
                                    }
                                 }
                              }

                              // The counter wraps to 0 at 9999.
                              if (++m_KeyRepeatTimer == 9999)
                              {
                                 m_KeyRepeatTimer = 0;
                              }

                              // updateGame runs only while aiming with no tip open, so the board
                              // stands still during dialogue, tips and the countdown.
                              updateGame();
                           }
                        }

                        // The level end is judged once. Winning sets m_Phase to 1 and losing sets
                        // m_GameOver, and either one keeps this branch from running again. Pending
                        // items and markers are cleared first so no half-resolved shot remains.
                        if (m_MoveCount >= m_GoalPoints || m_GameOver)
                        {
                           // Input is turned back on, and a held ball is dropped from the hand
                           // without being returned to the board.
                           m_InputEnabled = true;
                           m_HeldBall = -1;

                           for (int i = 0; i < 64; i++)
                           {
                              if (m_Grid[i] >= 6)
                              {
                                 m_Grid[i] = -1;
                              }
                           }

                           // A win needs m_Gold >= m_TargetGold at the end and no game over; for
                           // example, 230 gold against a target of 200 wins.
                           if (!m_GameOver && m_Gold >= m_TargetGold)
                           {
                              if (m_Gold >= m_TargetGold)
                              {
                                 playSound(2);
                                 m_Phase = 1;
                                 comboTimer = -1;
                                 for (int i = 0; i < 64; i++)
                                 {
                                    // Every occupied cell becomes 9, so drawGame shows it
                                    // exploding and moves the phase to 2.
                                    if (m_Grid[i] != -1)
                                    {
                                       m_Grid[i] = 9;
                                    }
                                 }
                              }
                           }
                           else
                           {
                              playSound(3);
                              m_GameOver = true;
                              comboTimer = -1;
                           }

                           // The score is recorded on every level end, won or lost, using the
                           // running gold total.
                           scoreBoard.score = m_Gold;
                           scoreBoard.insertScore(m_Gold, m_Rows);
                        }
                     }
                     else if (m_GameOver)
                     {
                        // After a loss, balls and hero flash their end frames while m_Delay counts
                        // to 60. Then the level-end message opens on the scroll.
                        if (m_FrameStep % 2 == 0)
                        {
                           m_BallAnimFrame = m_BallAnimFrame == 0 ? 3 : 0;
                           m_PlayerAnimFrame = m_PlayerAnimFrame == 4 ? 5 : 4;
                        }

                        if (m_Delay < m_PlayDelay)
                        {
                           m_Delay++;

                           if (m_Delay >= m_PlayDelay)
                           {
                              m_MessageBox = true;

                              // If player passed the last level, display ending message
                              if (m_Level >= 10)
                              {
                                 loadMessage(8);
                              }
                              else
                              {
                                 loadMessage(9);
                              }

                              // m_Delay stays pinned at m_PlayDelay, which keyPressed and paint
                              // read as the end screen.
                              m_Delay = m_PlayDelay;
                              m_BottomRaise = true;
                              m_TopLower = true;
                              m_MenuY = 286;
                              m_BottomPanelY = m_MenuY;
                           }
                        }
                     }
                  }
               }
               else
               {
                  // Help screen and shop: m_DelayProcess drives the slow text scroll. On the help
                  // screen the demo loops every 141 ticks.
                  m_DelayProcess++;
                  if (m_DelayProcess > 140)
                  {
                     m_DelayProcess = 0;
                     levelChanged = true;
                     showLevelCursor = true;
                  }

                  if (m_InShop)
                  {
                     // Warnings count 0 to 12, so they show for 13 ticks, then hide at -1; -1
                     // stays -1 until a key sets 0.
                     m_OwnedWarning = m_OwnedWarning >= 0 && m_OwnedWarning < 12 ? m_OwnedWarning + 1 : -1;
                     if (m_GoldWarning >= 0 && m_GoldWarning < 12)
                     {
                        m_GoldWarning++;
                     }
                     else
                     {
                        m_GoldWarning = -1;
                     }
                  }
               }

               PuzzleCanvas.this.repaint();
            }

         }, 0L, 83L);
      }

      IntroCanvas.advanceProgress();

      // Images are static and loaded only while still null, so a second canvas reuses them.
      if (m_imgPressSpace == null)
      {
         m_imgPressSpace = loadImage("/Press.i");
      }

      if (m_imgScrollTop == null)
      {
         m_imgScrollTop = loadImage("/ScrollTop.i");
      }

      if (m_imgScrollBody == null)
      {
         m_imgScrollBody = loadImage("/ScrollBody.i");
      }

      if (m_MenuArrowImage == null)
      {
         m_MenuArrowImage = new Image[2];
      }

      IntroCanvas.advanceProgress();

      // The arrow sprites are rebuilt from the raw bytes on every constructor call.
      paletteBytes = SpriteLoader.readResource("/LRUD.p");
      dataBytes = SpriteLoader.readResource("/LRUD.d");

      m_MenuArrowImage[0] = SpriteLoader.createSprites(11, 11, 7, dataBytes, paletteBytes, 0, 0, 0, 0);
      m_MenuArrowImage[1] = SpriteLoader.createSprites(11, 11, 7, dataBytes, paletteBytes, 0, 2, 0, 0);

      IntroCanvas.advanceProgress();

      if (m_imgYesNo == null)
      {
         m_imgYesNo = loadImage("/Yesno.i");
      }

      if (m_imgGhostFire == null)
      {
         m_imgGhostFire = loadImage("/GhostFire.i");
      }

      if (m_imgNpc == null)
      {
         m_imgNpc = loadImage("/npc.i");
      }

      if (m_imgItem == null)
      {
         m_imgItem = loadImage("/Item.i");
      }

      if (m_imgMainLogo == null)
      {
         m_imgMainLogo = loadImage("/MainLogo.i");
      }

      if (m_imgShine == null)
      {
         m_imgShine = loadImage("/Shine.i");
      }

      if (m_imgTitle == null)
      {
         m_imgTitle = loadImage("/Title.i");
      }

      if (m_imgNpcEyeClose == null)
      {
         m_imgNpcEyeClose = loadImage("/Npceyeclose.i");
      }

      // Frame sizes come from strips: ghost fire holds 6 stacked frames, the scroll top 2, items 3
      // and the shine 2. For example, a 60 px tall item strip gives 20 px items.
      m_GhostWidth = m_imgGhostFire.getWidth();
      m_GhostHeight = m_imgGhostFire.getHeight() / 6;
      m_ScrollTopHeight = m_imgScrollTop.getHeight() / 2;
      m_ItemWidth = m_imgItem.getWidth();
      m_ItemHeight = m_imgItem.getHeight() / 3;
      m_ShineWidth = m_imgShine.getWidth();
      m_ShineHeight = m_imgShine.getHeight() / 2;

      // vibration is only available on MIDP 2.0
      if (System.getProperty("microedition.profiles").indexOf("2.0", 0) >= 0)
      {
         profile20 = true;
      }
      else
      {
         profile20 = false;
      }

      try
      {
         // Any exception while reading the property leaves an empty string.
         m_szWebsite = m.getAppProperty("email");
      }
      catch (Exception ex)
      {
         m_szWebsite = "";
      }

      IntroCanvas.advanceProgress();
   }

   /**
    * Returns null instead of throwing when the resource cannot be loaded. Images kept in static
    * fields must be checked for null before use when this may happen.
    */
   public static Image loadImage(String name)
   {
      try
      {
         return Image.createImage(name);
      }
      catch (Exception e)
      {
         return null;
      }
   }

   // Our own paint routine
   public final void paint(Graphics graphics)
   {
      // The level-end message, game, in-game options and pause share the game background. Menu
      // screens get the logo, shine frame and title instead.
      if (m_Delay != m_PlayDelay && m_MessageBox || m_Mode == 90 || m_Chatting || m_Paused || m_MenuOption == 3)
      {
         if (m_Delay != m_PlayDelay && m_MessageBox || m_Mode == 90 || m_Chatting || m_Paused)
         {
            g.drawImage(m_imgBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
         }
      }
      else
      {
         if (m_imgMainLogo != null)
         {
            g.drawImage(m_imgMainLogo, 120, 0, Graphics.TOP | Graphics.HCENTER);
         }

         if (m_imgShine != null)
         {
            // The shine image holds two stacked frames, and the clip shows the one m_ShineFrame picks.
            g.setClip(180, 25, m_ShineWidth, m_ShineHeight);
            g.drawImage(m_imgShine, 180, 25 - m_ShineFrame * m_ShineHeight, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 240, 320);
         }

         if (m_imgTitle != null)
         {
            g.drawImage(m_imgTitle, 120, m_TitleY, Graphics.TOP | Graphics.HCENTER);
         }
      }

      // Only modes 10 to 12 draw the title backdrop. The board is drawn in mode 90 unless the shop
      // is open with the game unpaused.
      if (m_Mode != 10 && m_Mode != 11 && m_Mode != 12)
      {
         if (m_Mode == 90 && (!m_InShop || m_Paused))
         {
            drawGame();
         }
      }
      else
      {
         drawTitleBackground();
         if (m_CheatMode)
         {
            BitmapFont.drawText("Cheat Enabled", 5, 300, 1, 0, 0);
         }
      }

      // The scroll and popup are drawn over whatever screen lies below.
      drawIntroPanel();

      // The menu label moves with m_MenuOffsetY and the wobble, clipped to a 23 px band on the
      // scroll so it seems to roll through it.
      if (m_Mode == 12 && m_BottomPanelY != 0)
      {
         BitmapFont.drawTextClipped(menuItems[m_MenuID], 120 - m_ShakeX, m_TopPanelY + 10 + m_ShakeY + m_MenuOffsetY,
               2, 1, 0, 0, 276 + m_ShakeY, 240, 23);
      }
      else if (m_Mode == 82)
      {
         drawPosters();
      }
      else if (m_Mode == 81)
      {
         drawStatus();
      }

      // Screen content needs the scroll fully open.
      if (m_BottomPanelY == 0)
      {
         // Once the level-end message is closed, the end screen and ghosts show.
         if (m_Delay == m_PlayDelay && !m_MessageBox)
         {
            drawGameOver();
            drawGhosts();
         }
         else if (m_Mode != 70 && !m_Chatting)
         {
            if (m_Paused)
            {
               drawMainMenu();
            }
            else if (m_InShop)
            {
               int lines = -m_ScrollY / m_LineSpacing + m_StartLineView;
               drawShop();
               drawMessageLines(lines);

               // Shop warnings blink, visible 3 of every 5 ticks, at the same spot.
               if (m_FrameStep % 5 < 3)
               {
                  if (m_OwnedWarning >= 0)
                  {
                     BitmapFont.drawText(m_MessageText2[61], 120, 160, 2, 1, 0);
                  }

                  if (m_GoldWarning >= 0)
                  {
                     BitmapFont.drawText(m_MessageText2[62], 120, 160, 2, 1, 0);
                     BitmapFont.drawText(m_MessageText2[63], 120, 180, 2, 1, 0);
                  }
               }
            }
            else if (m_Mode != 42 && m_Mode != 20)
            {
               if (m_Mode == 50 && m_Dialog == 0)
               {
                  drawServerResult();
               }
               else if (!m_bIsQuit && (m_Mode == 41 || m_Mode == 60 || m_MessageBox) && m_Dialog == 0)
               {
                  drawLevelScreen();
               }
            }
            else
            {
               drawTitleText();
            }
         }
         else
         {
            drawOptionsScreen();
         }
      }

      // Draw the softkeys only if we're in the menu
      if (!m_bIsQuit && (m_BottomPanelY == 0 || m_Mode == 10) && !m_bLoadApp)
      {
         // The left icon (sym 0) shows for the sound prompt, story, pause, shop and the closed end
         // screen. The right icon (sym 1) shows on more screens.
         if (m_Mode == 10 || m_Mode == 60 || m_Paused || m_InShop || m_Delay == m_PlayDelay && !m_MessageBox)
         {
            drawSoftKey(2, 293, 0);
         }

         if (m_Mode == 10 || m_Mode == 50 || m_Mode == 41 || m_Mode == 70 || m_Mode == 42 || m_Mode == 60
               || m_Mode == 82 || m_Paused || m_InShop || m_Delay == m_PlayDelay)
         {
            drawSoftKey(213, 293, 1);
         }
      }

      // A one-pixel black frame around the screen edge.
      g.setClip(0, 0, 240, 320);
      g.setColor(0, 0, 0);
      g.drawRect(0, 0, 239, 319);

      // The fade overlay comes after all content so it can cover it, and loading text is drawn on
      // top of it.
      drawBackgroundStripes();

      if (m_Mode == 31 || m_Mode == 32)
      {
         drawFadeText();
      }

      // Only here does the finished buffer reach the real screen, so the buffer is never shown
      // half drawn.
      graphics.drawImage(m_BackBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   public final void showNotify()
   {
      // Sound is stopped whenever the canvas becomes visible again.
      stopSounds();
      this.repaint();
   }

   public final void hideNotify()
   {
      // The game pauses itself only in live play with the board landed and no dialogue, tip,
      // message or end delay. In the shop, hiding restarts the looping shop sound 6.
      if (!m_InShop && m_Mode == 90 && !m_GameOver && !m_DialogueActive && !m_TipShown && m_Delay == 0 && !m_MessageBox
            && m_BoardY == 0)
      {
         // pause the running game
         stopSounds();
         m_BottomRaise = true;
         m_TopRaise = true;
         m_MenuY = 286;
         m_Paused = true;
         m_MenuOption = 0;
         m_Chatting = false;
      }
      else if (m_InShop)
      {
         playSound(6);
      }
      this.repaint();
   }

   public final void keyPressed(int keyCode)
   {
      // Keys are ignored while the menu label slides, while a level-end delay counts, and during
      // the update that pushed a row. The end screen (m_Delay == m_PlayDelay) still accepts them.
      if ((m_MenuOffsetY == 0 && m_Delay == 0 || m_Delay == m_PlayDelay) && m_InputEnabled)
      {
         // An open popup takes every key except on the exit screen.
         if ((m_PopUp || m_bIsQuit || m_bLoadApp) && m_Mode != 20)
         {
            handleIntroKey(keyCode);
            return;
         }

         // no other key press while the dialog is animating
         if (m_Dialog == 0)
         {
            if (m_Mode == 90 && !m_Chatting)
            {
               int gameaction = 0;
               // getGameAction is not called for the soft key codes.
               if (keyCode != m_SoftLeft && keyCode != m_SoftRight)
               {
                  gameaction = this.getGameAction(keyCode);
               }

               if (!m_GameOver)
               {
                  if (!m_Aim)
                  {
                     // Before aiming, these keys close the tip or advance the story, and an even
                     // m_StoryIndex ends a boss/hero exchange.
                     if (gameaction == FIRE || keyCode == KEY_NUM5 || keyCode == m_SoftRight || keyCode == m_SoftRight2
                           || keyCode == KEY_NUM8 || gameaction == DOWN)
                     {
                        // Closing a tip before aiming loads the pending story line, and that key
                        // press does nothing more.
                        if (m_TipShown)
                        {
                           m_TipShown = false;
                           loadMessage(m_StoryIndex);
                           return;
                        }

                        // Each confirm advances one line. From 10 it goes to 11, the hero's reply;
                        // the next press loads 12 and ends the exchange, so 12 is ready for the
                        // next one.
                        if (m_DialogueActive)
                        {
                           m_StoryIndex++;
                           loadMessage(m_StoryIndex);
                           if (m_StoryIndex % 2 == 0)
                           {
                              m_DialogueActive = false;
                              return;
                           }
                        }
                     }
                  }
                  else if (m_TipShown)
                  {
                     // While aiming, a confirm key only closes the tip.
                     if (gameaction == FIRE || keyCode == KEY_NUM5 || keyCode == m_SoftRight || keyCode == m_SoftRight2
                           || keyCode == KEY_NUM8 || gameaction == DOWN)
                     {
                        m_TipShown = false;
                        return;
                     }
                  }
                  else
                  {
                     // Live play with no pending clear and the board landed goes to handleGameKey.
                     // Otherwise keys go to the shop once the scroll is open, or to the pause
                     // menu.
                     if (!m_Paused && !m_InShop && !m_ChainHit && m_Phase == 0 && m_BoardY == 0)
                     {
                        handleGameKey(keyCode);
                        return;
                     }

                     if (m_InShop && m_BottomPanelY == 0)
                     {
                        handleShopKey(keyCode);
                        return;
                     }

                     if (!m_InShop)
                     {
                        handleMenuKey(keyCode);
                        return;
                     }
                  }
               }
               else if (m_Delay == m_PlayDelay)
               {
                  // On the end screen the keys close the message, retry from level 1, or go to the
                  // score screen.
                  if (m_MessageBox)
                  {
                     if (keyCode != m_SoftRight && keyCode != m_SoftRight2)
                     {
                        if (gameaction != UP && keyCode != KEY_NUM2)
                        {
                           // Paging by 9 lines (135 px) keeps one line of the previous page. DOWN
                           // pages only while lines remain below the view.
                           if ((gameaction == DOWN || keyCode == KEY_NUM8)
                                 && m_MaxLineView - m_ScrollY / m_LineSpacing < m_MessageText.length)
                           {
                              m_ScrollY = m_ScrollY - (m_MaxLineView - 1) * m_LineSpacing;
                           }
                        }
                        else if (m_ScrollY < 0)
                        {
                           m_ScrollY = m_ScrollY + (m_MaxLineView - 1) * m_LineSpacing;
                        }
                     }
                     else
                     {
                        m_MessageBox = false;
                     }
                     this.repaint();
                     return;
                  }

                  if (keyCode == m_SoftLeft || keyCode == m_SoftLeft2)
                  {
                     // retry
                     stopSounds();
                     m_Fade = true;
                     m_Tutorial = false;
                     m_PickTip = false;
                     tipPending = false;
                     hintActive = false;
                     m_TipShown = false;
                     m_InputEnabled = true;
                     // loadScreen(90) restarts at level 1 with 0 gold.
                     loadScreen(90);
                     return;
                  }

                  if (keyCode == m_SoftRight || keyCode == m_SoftRight2)
                  {
                     stopSounds();
                     m_PopUp = false;
                     m_DrawChat = false;
                     m_Delay = 0;
                     m_MenuOffsetY = 0;
                     playSound(0);
                     m_InputEnabled = true;
                     // The right soft key leaves for score screen 50 with the menu music.
                     loadScreen(50);
                     return;
                  }
               }
            }
            else
            {
               // The options screen, standalone or in game, takes keys before any other screen.
               if (m_Mode == 70 || m_Chatting)
               {
                  handleOptionKey(keyCode);
                  return;
               }

               if (m_Mode == 10 || m_Mode == 11 || m_Mode == 12)
               {
                  handleTitleKey(keyCode);
                  return;
               }

               if (m_Mode == 82)
               {
                  handlePosterKey(keyCode);
                  return;
               }

               if (m_Mode == 50)
               {
                  // The first key after an error only clears it and reloads the rows from
                  // scoreBoard.
                  if (m_bIsError)
                  {
                     // The first key after an error only clears it and puts back the stored score
                     // rows.
                     m_bIsError = false;
                     m_Rows = scoreBoard.rows;
                     return;
                  }

                  if (keyCode == m_SoftRight || keyCode == m_SoftRight2)
                  {
                     loadScreen(12);
                     return;
                  }
               }
               else
               {
                  // Any key on the status screen returns to the main menu.
                  if (m_Mode == 81)
                  {
                     m_bIsError = false;
                     m_BottomLower = true;
                     m_TopRaise = true;
                     m_MenuY = 266;
                     loadScreen(12);
                     return;
                  }

                  if (m_Mode == 42 || m_Mode == 41 || m_Mode == 60)
                  {
                     handleLevelKey(keyCode);
                  }
               }
            }
         }
      }
   }

   public final void keyRepeated(int keyCode)
   {
   }

   // Whenever a key is released, disable the key hold
   public final void keyReleased(int keyCode)
   {
      m_bLeftHold = false;
      m_bRightHold = false;
   }

   public static void advanceFrame()
   {
      // The counter wraps at 9999, and the collector is invoked every 50 ticks, about every four
      // seconds.
      if (++m_FrameStep == 9999)
      {
         m_FrameStep = 0;
      }

      if (m_FrameStep % 50 == 0)
      {
         System.gc();
      }
   }

   // Draws a ball (colorId < 6) or an item (colorId >= 6)
   public static void drawBlock(Graphics graphics, int x, int y, int colorId, int animFrame)
   {
      // Empty cells (-1) and positions past the screen's right or bottom edge are skipped.
      if (colorId != -1 && x < 240 && y < 320)
      {
         if (colorId < 6)
         {
            graphics.setClip(x, y, m_CellWidth, m_CellHeight);
            graphics.drawImage(m_imgBalls[colorId], x, y - m_CellHeight * animFrame, Graphics.TOP | Graphics.LEFT);
         }
         else
         {
            // Items are drawn only in the game, or on even ticks on the help screen so they blink
            // there.
            if ((m_Mode != 41 || m_FrameStep % 2 != 0) && m_Mode != 90)
            {
               return;
            }

            // Items are centred in the cell, and the item strip's frame colorId - 6 is shown.
            int xOffset = x + (m_CellWidth - m_ItemWidth) / 2;
            int yOffset = y + (m_CellHeight - m_ItemHeight) / 2;
            graphics.setClip(xOffset, yOffset, m_ItemHeight, m_ItemHeight);
            graphics.drawImage(m_imgItem, xOffset, yOffset - (colorId - 6) * m_ItemHeight, Graphics.TOP | Graphics.LEFT);
         }

         graphics.setClip(0, 0, 240, 320);
      }
   }

   private static void drawExplosion(Graphics graphics, int x, int y)
   {
      // A burst image plus four ghost-fire frames, rows 2 and 5 of its six, around the cell
      // corners. Each draw gets its own clip.
      graphics.setClip(x, y, m_ExplodeWidth, m_ExplodeHeight);
      graphics.drawImage(m_imgExplode, x, y, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 240, 320);
      graphics.setClip(x - 5, y - 2, m_GhostWidth, m_GhostHeight);
      graphics.drawImage(m_imgGhostFire, x - 5, y - 2 - 2 * m_GhostHeight, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 240, 320);
      graphics.setClip(x + 23, y - 5, m_GhostWidth, m_GhostHeight);
      graphics.drawImage(m_imgGhostFire, x + 23, y - 5 - 5 * m_GhostHeight, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 240, 320);
      graphics.setClip(x - 7, y + 20, m_GhostWidth, m_GhostHeight);
      graphics.drawImage(m_imgGhostFire, x - 7, y + 20 - 2 * m_GhostHeight, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 240, 320);
      graphics.setClip(x + 23, y + 22, m_GhostWidth, m_GhostHeight);
      graphics.drawImage(m_imgGhostFire, x + 23, y + 22 - 5 * m_GhostHeight, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 240, 320);
   }

   // Draws the hero below the board and the ball it holds
   private static void drawHero(Graphics graphics, int x, int y, int frame)
   {
      // 27 px per column, the same spacing m_ShotX uses. The frame argument picks one column of
      // the six-frame hero strip.
      graphics.setClip(x + m_CursorX * 27, y, m_FrameWidth, m_FrameHeight);
      graphics.drawImage(m_imgHero, x - frame * m_FrameWidth + m_CursorX * 27, y, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, 240, 320);

      if (m_HeldBall != -1)
      {
         graphics.setClip(x + m_CursorX * 27 + 8, y, m_CellWidth, m_CellHeight);
         // The held ball is drawn from frame 2 of its colour strip, just above the hero.
         graphics.drawImage(m_imgBalls[m_HeldBall], x + m_CursorX * 27 + 8, y - m_CellHeight * 2, Graphics.TOP | Graphics.LEFT);
         graphics.setClip(0, 0, 240, 320);
      }
   }

   /**
    * Runs every tick on the main menu: settles the title, wobbles the closed scroll and slides the
    * menu label.
    */
   public final void updateScroll()
   {
      // Drop the title down
      if (m_TitleTarget < m_TitleY)
      {
         // Moves 25 px per tick toward m_TitleTarget and snaps to it.
         m_TitleY -= 25;
         if (m_TitleTarget > m_TitleY)
         {
            m_TitleY = m_TitleTarget;
         }
      }

      if (m_BottomPanelY != 0)
      {
         // Wobble: X runs between -4 and 4 and Y between -1 and 3, reversing at the limits.
         m_ShakeX += m_ShakeIncX;
         m_ShakeY -= m_ShakeIncY;
         if (m_ShakeX > 3 || m_ShakeX < -3)
         {
            m_ShakeIncX = -m_ShakeIncX;
         }

         if (m_ShakeY > 2 || m_ShakeY < 0)
         {
            m_ShakeIncY = -m_ShakeIncY;
         }
      }

      int flash;
      if (m_MenuMoveUpFlag)
      {
         // The label rises 4 px per tick. Past -20 it jumps to 20 with the previous entry, then
         // rises to 0: 6 ticks out and 5 ticks in.
         m_MenuOffsetY -= 4;

         if (m_MenuOffsetY < -20)
         {
            m_MenuOffsetY = 20;
            m_MenuID--;

            if (m_MenuID < 0)
            {
               m_MenuID = (byte) (menuItems.length - 1);
            }
         }
         else if (m_MenuOffsetY == 0)
         {
            m_MenuOffsetY = 0;
            m_MenuMoveUpFlag = false;
         }

         flash = m_FrameStep % 2 == 0 ? 1 : 0;
      }
      else
      {
         // With neither flag set the method returns early, and m_TimerStep keeps its last value.
         if (!m_MenuMoveDownFlag)
         {
            return;
         }

         // Moving down mirrors the up slide and wraps m_MenuID back to 0 after the last entry.
         m_MenuOffsetY += 4;

         if (m_MenuOffsetY > 20)
         {
            m_MenuOffsetY = -20;
            m_MenuID++;

            if (m_MenuID > menuItems.length - 1)
            {
               m_MenuID = 0;
            }
         }
         else if (m_MenuOffsetY == 0)
         {
            m_MenuOffsetY = 0;
            m_MenuMoveDownFlag = false;
         }

         flash = m_FrameStep % 2 == 0 ? 1 : 0;
      }
      m_TimerStep = flash;
   }

   // Marks in m_Lookup all balls of the given color connected to pos
   private void markConnected(int pos, int color)
   {
      // Neighbours are checked in the order up, left, right, down. The pos % 8 tests stop the left
      // and right steps at the row edges. The 9 marks in m_Lookup make each cell count once.
      if (pos - 8 >= 0 && m_Lookup[pos - 8] != 9 && m_Grid[pos - 8] == color)
      {
         m_GroupSize++;
         m_Lookup[pos - 8] = 9;
         markConnected(pos - 8, color);
      }

      if (pos % 8 > 0 && pos - 1 >= 0 && m_Lookup[pos - 1] != 9 && m_Grid[pos - 1] == color)
      {
         m_GroupSize++;
         m_Lookup[pos - 1] = 9;
         markConnected(pos - 1, color);
      }

      if (pos % 8 < 7 && pos + 1 >= 0 && pos + 1 < 64 && m_Lookup[pos + 1] != 9 && m_Grid[pos + 1] == color)
      {
         m_GroupSize++;
         m_Lookup[pos + 1] = 9;
         markConnected(pos + 1, color);
      }

      if (pos + 8 < 64 && pos + 8 >= 0 && m_Lookup[pos + 8] != 9 && m_Grid[pos + 8] == color)
      {
         m_GroupSize++;
         m_Lookup[pos + 8] = 9;
         markConnected(pos + 8, color);
      }
   }

   // Thundering scroll: marks the whole row around pos for removal
   private void clearSpecial(int pos)
   {
      // Spreads left and right along the row only, turning every cell it reaches into 9, empty
      // ones included. The pos % 8 tests keep it inside the row.
      if (pos % 8 > 0 && pos - 1 >= 0 && m_Grid[pos - 1] != 9)
      {
         m_Grid[pos - 1] = 9;
         clearSpecial(pos - 1);
      }

      if (pos % 8 < 7 && pos + 1 < 64 && m_Grid[pos + 1] != 9 && m_Grid[pos + 1] != 6)
      {
         m_Grid[pos + 1] = 9;
         clearSpecial(pos + 1);
      }
   }

   /**
    * Called every tick of play: it drives the pre-push jitter, the ball frame and the hero's idle,
    * move and throw frames.
    */
   public static void updateHeroAnim()
   {
      // In the last unit before a push (m_MoveCount % m_Interval == m_Interval - 1) the board
      // jitters; with interval 10 that is at 9, 19, 29 and so on.
      if (m_MoveCount % m_Interval > m_Interval - 2)
      {
         m_BoardJitter = -m_BoardJitter;
      }

      // The ball frame is 0 except on every fourth tick, when it is 1.
      m_BallAnimFrame = 0;

      if (m_FrameStep % 4 == 0)
      {
         m_BallAnimFrame = 1;
      }

      if (m_PlayerAnimFrame == 3)
      {
         m_ThrowTimer++;
         if (m_ThrowTimer > 3)
         {
            m_PlayerAnimFrame = 0;
            m_ThrowTimer = 0;
         }
      }

      // Frames above 1 wrap to 0 here, so move and throw frames last until the next even tick at
      // most.
      if (m_FrameStep % 2 == 0)
      {
         m_PlayerAnimFrame++;
         if (m_PlayerAnimFrame > 1)
         {
            m_PlayerAnimFrame = 0;
         }
      }
   }

   /**
    * Runs once per tick during live play in a fixed order: combo timer, clearing marked cells with
    * gold, re-checking moved balls, closing gaps, resolving a shot, and a possible row push. Marks
    * become a clear only after a paint, because drawGame sets m_Drop.
    */
   public final void updateGame()
   {
      // Once started at 0, the combo text lasts 13 ticks.
      if (comboTimer >= 0)
      {
         comboTimer++;
         if (comboTimer > 12)
         {
            m_ComboPrice = 0;
            comboTimer = -1;
            comboAnimating = false;
         }
      }

      // A direct chain pays 1 + colour per cell, so three colour-2 balls give 9. A combo after
      // sliding pays (1 + colour) * 2, so the same group gives 18. Item shots leave m_CurBall at
      // -1, so their cells pay 0.
      if (m_Drop)
      {
         for (int i = 0; i < 64; i++)
         {
            if (m_Grid[i] >= 6)
            {
               m_Grid[i] = -1;
               if (m_ChainHit)
               {
                  m_Gold = m_Gold + (1 + m_CurBall);
               }
               else
               {
                  m_Gold = m_Gold + (1 + m_ShadowColor[i]) * 2;
               }
            }
         }

         vibrate();

         // Clearing leaves gaps, so the collapse below runs in this same call.
         m_CurBall = -1;
         m_ChainHit = false;
         combine = false;
         m_Collapse = true;
         m_Drop = false;
      }

      if (slidePending)
      {
         // Check the balls that slid for new groups
         for (int i = 0; i < 64; i++)
         {
            int n = m_Grid[i];
            // A moved cell is measured only if it has a same-colour neighbour. markConnected then
            // adds to a count that already holds 1 for the cell itself.
            if (m_Moved[i] == 1 && n != 9
                  && (i - 8 >= 0 && n == m_Grid[i - 8] || i - 1 >= 0 && n == m_Grid[i - 1]
                        || i + 1 >= 0 && i + 1 < 64 && n == m_Grid[i + 1]
                        || i + 8 >= 0 && i + 8 < 64 && n == m_Grid[i + 8]))
            {
               m_ShadowColor[i] = m_Grid[i];
               m_Lookup[i] = 9;
               m_GroupSize = 0;
               m_GroupSize++;
               markConnected(i, m_ShadowColor[i]);
               // Fewer than 3 is no match, and the cell's shadow colour is dropped.
               if (m_GroupSize < 3)
               {
                  m_ShadowColor[i] = -1;
               }
               else
               {
                  // Each group cell keeps its colour in m_ShadowColor for the gold count and
                  // becomes 9.
                  for (int change = 0; change < 64; change++)
                  {
                     if (m_Lookup[change] == 9)
                     {
                        m_ShadowColor[change] = m_Grid[change];
                        m_Grid[change] = 9;
                     }
                  }
                  combine = true;
                  comboAnimating = true;
                  comboTimer = 0;
               }

               // m_Lookup is reset so the next moved cell starts with no visits.
               for (int j = 0; j < 64; j++)
               {
                  if (m_Lookup[j] != -1)
                  {
                     m_Lookup[j] = -1;
                  }
               }
            }

            m_Moved[i] = -1;
         }
         slidePending = false;
      }

      if (m_Collapse)
      {
         // m_Moved is reset so only this collapse's moves are checked on the next call.
         for (int i = 0; i < 64; i++)
         {
            m_Moved[i] = -1;
         }

         // Move balls up into empty cells, restarting after each move
         for (int i = 0; i < 64; i++)
         {
            // Balls rise: a ball under an empty cell moves up one row. Setting i to -1 restarts
            // the scan, so it repeats until no ball can rise.
            if (m_Grid[i] == -1 && i + 8 < 64 && m_Grid[i + 8] != -1)
            {
               m_Grid[i] = m_Grid[i + 8];
               m_Grid[i + 8] = -1;
               m_Moved[i] = 1;
               m_Moved[i + 8] = -1;
               slidePending = true;
               i = -1;
            }
         }

         // The top row sums to -8 only when all eight cells are -1, since no cell holds less than
         // -1.
         int type = 0;
         for (int i = 0; i < 8; i++)
         {
            type += m_Grid[i];
         }

         // top row empty, push a new row
         if (type == -8)
         {
            m_IsCancel = true;
         }

         m_Collapse = false;

         // In the tutorial, the first collapse after a throw shows the combo tip.
         if (tipPending)
         {
            loadMessage(20);
            m_TipShown = true;
            tipPending = false;
            hintActive = true;
         }
      }

      // Resolves the last shot: the scan runs from cell 63 toward 0 and stops at the first marked
      // or item cell it finds.
      if (m_ChainTurn == 1 && !m_ChainHit)
      {
         boolean special = false;

         for (int i = 63; i >= 0; i--)
         {
            // A thrown ball sits there as 9. It is counted, and its same-colour neighbours are
            // marked through markChain.
            if (m_Grid[i] == 9)
            {
               m_ChainCount++;
               markChain(i, m_CurBall);
               break;
            }

            if (m_Grid[i] == 6)
            {
               clearSpecial(i);
               special = true;
               break;
            }

            // The elixir takes the colour of the cell right above it, the one it hit.
            if (m_Grid[i] == 7)
            {
               // Vipers' elixir: remove every ball of the hit color
               if (i - 8 >= 0)
               {
                  int color = m_Grid[i - 8];
                  m_CurBall = color;
                  for (int a = 0; a < 64; a++)
                  {
                     if (m_Grid[a] == color && m_Grid[a] != 7)
                     {
                        m_Grid[a] = 9;
                     }
                  }
                  m_CurBall = -1;
                  special = true;
                  break;
               }
            }
            else
            {
               if (m_Grid[i] != 8)
               {
                  continue;
               }

               // Blasphemous orb: recolor every ball of the hit color
               if (i - 8 >= 0)
               {
                  int rand;
                  // The draw repeats until the colour differs from the hit ball's; with at least 3
                  // colours some draw always differs.
                  while ((rand = Math.abs(m_Random.nextInt() % m_BallColors)) == m_Grid[i - 8])
                  {
                  }
                  int cur = m_Grid[i - 8];
                  for (int a = 0; a < 64; a++)
                  {
                     if (m_Grid[a] == cur && m_Grid[a] != 8)
                     {
                        m_Grid[a] = rand;
                     }
                  }
                  special = true;
                  // m_Drop clears the orb cell itself on the next update.
                  m_Drop = true;
                  break;
               }
            }

            // Reached only for an elixir or orb in the top row, with no ball above it: the item is
            // removed with no effect.
            m_Grid[i] = -1;
         }

         // A group under 3 with no item is turned back into the thrown colour, so the ball stays
         // where it landed.
         if (m_ChainCount < 3 && !special)
         {
            // Return balls to themselves
            for (int i = 0; i < 64; i++)
            {
               if (m_Grid[i] == 9)
               {
                  m_Grid[i] = m_CurBall;
               }
            }
            m_CurBall = -1;

            // A ball left in the bottom row ends the game.
            for (int i = 63; i > 55; i--)
            {
               if (m_Grid[i] != -1)
               {
                  m_GameOver = true;
                  vibrate();
                  m_ChainHit = false;
                  break;
               }
            }
         }
         else
         {
            // Otherwise the marks stand, and the next paint turns them into m_Drop.
            m_ComboPrice = 0;
            m_ChainHit = true;
            comboTimer = 0;
         }

         m_ChainCount = 0;
         m_ChainTurn = 0;
      }

      // Row push: on each multiple of m_Interval, once per time unit through m_SpawnPending, or at
      // once when the top row is empty. Input stays off until a call that pushes nothing.
      if (m_MoveCount % m_Interval == 0 && m_SpawnPending || m_IsCancel)
      {
         // Input is turned off before the board shifts, so no throw can land mid-push.
         m_InputEnabled = false;

         // Shift the board one row down
         for (int i = 63; i >= 0; i--)
         {
            // Descending order copies each row before it is overwritten; the old bottom row is
            // lost.
            if (i + 8 < 64)
            {
               m_Grid[i + 8] = m_Grid[i];
            }
         }

         // Fill the top row with new balls
         for (int i = 0; i < 8; i++)
         {
            // Math.abs of nextInt() % n gives 0 to n - 1, so 0, 1 or 2 with three colours.
            m_Grid[i] = Math.abs(m_Random.nextInt() % m_BallColors);
         }

         // Game over if the bottom row is reached
         for (int i = 63; i > 55; i--)
         {
            if (m_Grid[i] != -1)
            {
               m_GameOver = true;
               vibrate();
               break;
            }
         }

         m_IsCancel = false;
         m_SpawnPending = false;
         m_BoardJitter = 1;
         // The early return leaves input off until a later call reaches the last line.
         return;
      }

      m_InputEnabled = true;
   }

   // Marks in m_Grid all balls of the given color connected to pos
   private void markChain(int pos, int color)
   {
      // Same walk as markConnected, but it writes 9 into m_Grid itself. The marks record the visit
      // and later explode.
      if (pos - 8 >= 0 && m_Grid[pos - 8] != 9 && m_Grid[pos - 8] == color)
      {
         m_ChainCount++;
         m_Grid[pos - 8] = 9;
         markChain(pos - 8, color);
      }

      if (pos % 8 > 0 && pos - 1 >= 0 && m_Grid[pos - 1] != 9 && m_Grid[pos - 1] == color)
      {
         m_ChainCount++;
         m_Grid[pos - 1] = 9;
         markChain(pos - 1, color);
      }

      if (pos % 8 < 7 && pos + 1 >= 0 && pos + 1 < 64 && m_Grid[pos + 1] != 9 && m_Grid[pos + 1] == color)
      {
         m_ChainCount++;
         m_Grid[pos + 1] = 9;
         markChain(pos + 1, color);
      }

      if (pos + 8 < 64 && pos + 8 >= 0 && m_Grid[pos + 8] != 9 && m_Grid[pos + 8] == color)
      {
         m_ChainCount++;
         m_Grid[pos + 8] = 9;
         markChain(pos + 8, color);
      }
   }

   public static void initBoard()
   {
      // All 64 cells are emptied, then the top four rows (32 cells) get random colours, so the
      // bottom half starts empty.
      for (int i = 0; i < 64; i++)
      {
         m_Grid[i] = -1;
         m_Moved[i] = -1;
      }

      for (int j = 0; j < 32; j++)
      {
         m_Grid[j] = Math.abs(m_Random.nextInt() % m_BallColors);
      }
   }

   private void resetGame()
   {
      // Called when a game screen is entered: sound stops, pause is cleared and the frame counter
      // restarts.
      stopSounds();
      System.gc();

      m_Paused = false;
      m_FrameStep = 0;
   }

   /**
    * Replaces m_MessageText and scrolls back to the top. Ids 0 to 4 are help pages, 5 to 7 shop
    * items (5 + item), 8 won, 9 lost, 10 to 17 story lines, 18 to 21 tips and 60 the story intro.
    * Any other id keeps the old text.
    */
   public final void loadMessage(int id)
   {
      m_ScrollY = 0;

      if (id == 60)
      {
         String[] temp = new String[22];
         temp[0] = "Magic was a common";
         temp[1] = "thing in Elhalyn";
         temp[2] = "where mages studied";
         temp[3] = "and practiced ancient";
         temp[4] = "arcane freely.";
         temp[5] = "Recently though, a";
         temp[6] = "harmless and";
         temp[7] = "customary yearly";
         temp[8] = "magical ritual";
         temp[9] = "inevitably tore open";
         temp[10] = "the barriers between";
         temp[11] = "the Netherworld and";
         temp[12] = "Elhalyn, consequently";
         temp[13] = "opening up a portal";
         temp[14] = "from which twisted";
         temp[15] = "beings came forth to";
         temp[16] = "destroy the land. The";
         temp[17] = "high priest Cleindori,";
         temp[18] = "has invoked the Ritual";
         temp[19] = "of Chains to send the";
         temp[20] = "evil deities back to";
         temp[21] = "the Nether.";

         m_MessageText = temp;
      }
      else if (id == 0)
      {
         String[] temp = new String[11];
         temp[0] = "There are";
         temp[1] = "several";
         temp[2] = "colors to ";
         temp[3] = "the monsters.";
         temp[4] = "Cluster";
         temp[5] = "similar";
         temp[6] = "colored";
         temp[7] = "monsters into";
         temp[8] = "a group of at";
         temp[9] = "least 3 to";
         temp[10] = "destory them.";

         m_MessageText = temp;
      }
      else if (id == 1)
      {
         String[] temp = new String[7];
         temp[0] = "The Thundering";
         temp[1] = "scroll will";
         temp[2] = "eliminate";
         temp[3] = "the entire";
         temp[4] = "row of";
         temp[5] = "monsters it";
         temp[6] = "is shot to.";

         m_MessageText = temp;
      }
      else if (id == 2)
      {
         String[] temp = new String[9];
         temp[0] = "The Vipers'";
         temp[1] = "elixir when";
         temp[2] = "collides with";
         temp[3] = "a monster,";
         temp[4] = "will";
         temp[5] = "eliminate all";
         temp[6] = "monsters of";
         temp[7] = "the same color";
         temp[8] = "in the screen.";

         m_MessageText = temp;
      }
      else if (id == 3)
      {
         String[] temp = new String[9];
         temp[0] = "The";
         temp[1] = "blasphemous";
         temp[2] = "orb when used";
         temp[3] = "on a monster,";
         temp[4] = "will convert";
         temp[5] = "all monsters";
         temp[6] = "of the same";
         temp[7] = "color to the";
         temp[8] = "orb's color.";

         m_MessageText = temp;
      }
      else if (id == 4)
      {
         String[] temp = new String[10];
         temp[0] = "key configuration:";
         temp[1] = ": Thundering";
         temp[2] = "  scroll";
         temp[3] = ": Vipers'";
         temp[4] = "  Elixir";
         temp[5] = ": Blasphemous";
         temp[6] = "  Orb";
         temp[7] = ": Move left";
         temp[8] = ": Aim/Shoot";
         temp[9] = ": Move right";

         m_MessageText = temp;
      }
      else if (id == 5)// item in the shop
      {
         String[] temp = new String[11];
         temp[0] = "Item Name:";
         temp[1] = "Thundering";
         temp[2] = "Scroll";
         temp[3] = "Description:";
         temp[4] = "The Thundering";
         temp[5] = "scroll will";
         temp[6] = "eliminate";
         temp[7] = "the entire";
         temp[8] = "row of";
         temp[9] = "monsters it";
         temp[10] = "is shot to.";

         m_MessageText = temp;
      }
      else if (id == 6)// item in the shop
      {
         String[] temp = new String[12];
         temp[0] = "Item Name:";
         temp[1] = "Viper's Elixir";
         temp[2] = "Description:";
         temp[3] = "The Vipers'";
         temp[4] = "elixir when";
         temp[5] = "collides with";
         temp[6] = "a monster,";
         temp[7] = "will";
         temp[8] = "eliminate all";
         temp[9] = "monsters of";
         temp[10] = "the same color";
         temp[11] = "in the screen.";

         m_MessageText = temp;
      }
      else if (id == 7)// item in the shop
      {
         String[] temp = new String[13];
         temp[0] = "Item Name:";
         temp[1] = "Blasphemous";
         temp[2] = "Orb";
         temp[3] = "Description:";
         temp[4] = "The";
         temp[5] = "blasphemous";
         temp[6] = "orb when used";
         temp[7] = "on a monster,";
         temp[8] = "will convert";
         temp[9] = "all monsters";
         temp[10] = "of the same";
         temp[11] = "color to the";
         temp[12] = "orb's color.";

         m_MessageText = temp;
      }
      else if (id == 8)// game won
      {
         String[] temp = new String[6];
         temp[0] = "You have managed";
         temp[1] = "to drive off the";
         temp[2] = "Nether beasts";
         temp[3] = "and Elhalyn";
         temp[4] = "is saved!";
         temp[5] = "Congratulations!";

         m_MessageText = temp;
      }
      else if (id == 9)// game over
      {
         String[] temp = new String[6];
         temp[0] = "You have failed";
         temp[1] = "Elhalyn and the";
         temp[2] = "Nether beasts";
         temp[3] = "have taken over";
         temp[4] = "the land.";
         temp[5] = "Try again!";

         m_MessageText = temp;
      }
      else if (id == 10)// story dialog
      {
         String[] temp = new String[3];

         temp[0] = "Give up now and";
         temp[1] = "we'll make it quick";
         temp[2] = "and painless";

         m_MessageText = temp;
      }
      else if (id == 11)
      {
         String[] temp = new String[3];

         temp[0] = "You";
         temp[1] = "underestimate";
         temp[2] = "me.";

         m_MessageText = temp;
      }
      else if (id == 12)
      {
         String[] temp = new String[3];

         temp[0] = "We come in numbers,";
         temp[1] = "even you cannot";
         temp[2] = "withstand alone!";

         m_MessageText = temp;
      }
      else if (id == 13)
      {
         String[] temp = new String[3];

         temp[0] = "Darkness shall";
         temp[1] = "have no place in";
         temp[2] = "Elhalyn!";

         m_MessageText = temp;
      }
      else if (id == 14)
      {
         String[] temp = new String[4];

         temp[0] = "Enough! Rise,";
         temp[1] = "my brothers and";
         temp[2] = "unleash your fury";
         temp[3] = "upon this land!";

         m_MessageText = temp;
      }
      else if (id == 15)
      {
         String[] temp = new String[4];

         temp[0] = "I've bested your";
         temp[1] = "kind before, and";
         temp[2] = "I shall not stop";
         temp[3] = "with you!";

         m_MessageText = temp;
      }
      else if (id == 16)
      {
         String[] temp = new String[4];

         temp[0] = "Your annoyance ends";
         temp[1] = "now! Watch as we";
         temp[2] = "tear every being in";
         temp[3] = "this putrid land!";

         m_MessageText = temp;
      }
      else if (id == 17)
      {
         String[] temp = new String[3];

         temp[0] = "Light of Elhalyn";
         temp[1] = "light my path and";
         temp[2] = "give me strength...";

         m_MessageText = temp;
      }
      else if (id == 18)// tutorial tips
      {
         String[] temp = new String[3];

         temp[0] = "Move left/right using";
         temp[1] = "key 4/6 and bind a";
         temp[2] = "monster using key 5.";

         m_MessageText = temp;
      }
      else if (id == 19)
      {
         String[] temp = new String[5];

         temp[0] = "Press 5 again to";
         temp[1] = "release the monster";
         temp[2] = "into a group of 3 or";
         temp[3] = "more to destroy";
         temp[4] = "them.";

         m_MessageText = temp;
      }
      else if (id == 20)
      {
         String[] temp = new String[4];

         temp[0] = "Try banishing several";
         temp[1] = "groups of monsters";
         temp[2] = "simultaneously to";
         temp[3] = "acquire combo points.";

         m_MessageText = temp;
      }
      else if (id == 21)
      {
         String[] temp = new String[5];

         temp[0] = "Key 1 to use Thundering";
         temp[1] = "scroll";
         temp[2] = "Key 2 to use Vipers'";
         temp[3] = "elixir";
         temp[4] = "Key 3 to use Orb";

         m_MessageText = temp;
      }
   }

   /**
    * Blocks the calling thread; interruption or any other exception is ignored.
    */
   public static void sleep(int stime)
   {
      try
      {
         Thread.sleep(stime);
      }
      catch (Exception exception)
      {
      }
   }

   /**
    * Switches at once to a loading mode, then loads on a new thread that ends with enterScreen.
    * m_Mode reaches the target only after loading, and an exception during loading is ignored
    * before the screen is entered.
    */
   public final void loadScreen(final int id)
   {
      m_Mode = 30;
      // Ids 90, 11 and 10 use mode 31, ids 80 and 81 use mode 32, and others stay at 30. Modes 31
      // and 32 draw the loading text once the fade covers the screen.
      if (id != 90 && id != 11 && id != 10 && m_Mode != 82)
      {
         if (id == 80 || id == 81)
         {
            m_Mode = 32;
         }
      }
      else
      {
         m_Mode = 31;
      }

      // resources are loaded in the background, then the screen is entered
      new Thread()
      {

         // The target id is held in a field so a score submission can redirect to screen 50.
         public int screen;

         {
            screen = id;
         }

         public final void run()
         {
            try
            {
               // Posters and the logo load only for the poster screen, and releaseImages drops
               // them again.
               if (screen == 82)
               {
                  if (m_imgPoster1 == null)
                  {
                     m_imgPoster1 = PuzzleCanvas.loadImage("/poster1.i");
                  }

                  if (m_imgPoster2 == null)
                  {
                     m_imgPoster2 = PuzzleCanvas.loadImage("/poster2.i");
                  }

                  if (m_imgPoster3 == null)
                  {
                     m_imgPoster3 = PuzzleCanvas.loadImage("/poster3.i");
                  }

                  if (m_imgCompanyLogo == null)
                  {
                     m_imgCompanyLogo = PuzzleCanvas.loadImage("/CompanyLogo.i");
                  }
               }
               else if (screen != 12 && screen != 50)
               {
                  if (screen == 90)
                  {
                     // A new game waits two seconds on the loading screen, drops menu images and
                     // loads the game set. It then resets all level state to level 1.
                     PuzzleCanvas.sleep(2000);
                     releaseImages();

                     paletteBytes = SpriteLoader.readResource("/Topbox.p");
                     dataBytes = SpriteLoader.readResource("/Topbox.d");

                     // The two HUD sprites come from the same data at different offsets.
                     m_imgInfo[0] = SpriteLoader.createSprites(12, 42, 4, dataBytes, paletteBytes, -1, 0, 0, 0);
                     m_imgInfo[1] = SpriteLoader.createSprites(12, 42, 4, dataBytes, paletteBytes, -1, 4, 0, 0);

                     if (m_imgExplode == null)
                     {
                        m_imgExplode = PuzzleCanvas.loadImage("/Explode.i");
                     }
                     if (m_imgGameOver == null)
                     {
                        m_imgGameOver = PuzzleCanvas.loadImage("/Gameover.i");
                     }
                     if (m_imgMagicDust == null)
                     {
                        m_imgMagicDust = PuzzleCanvas.loadImage("/Shoot.i");
                     }
                     if (m_imgBossFace == null)
                     {
                        m_imgBossFace = PuzzleCanvas.loadImage("/BossFace.i");
                     }
                     if (m_imgHeroFace == null)
                     {
                        m_imgHeroFace = PuzzleCanvas.loadImage("/HeroFace.i");
                     }
                     if (m_imgBackground == null)
                     {
                        m_imgBackground = PuzzleCanvas.loadImage("/Background.i");
                     }
                     if (m_imgBar == null)
                     {
                        m_imgBar = PuzzleCanvas.loadImage("/Timebar.i");
                     }
                     if (m_imgInGameTitle == null)
                     {
                        m_imgInGameTitle = PuzzleCanvas.loadImage("/Ingametitle.i");
                     }
                     if (m_imgHero == null)
                     {
                        m_imgHero = PuzzleCanvas.loadImage("/Hero.i");
                     }

                     m_ExplodeWidth = m_imgExplode.getWidth();
                     m_ExplodeHeight = m_imgExplode.getHeight();
                     m_FrameWidth = m_imgHero.getWidth() / 6;
                     m_FrameHeight = m_imgHero.getHeight();

                     m_Level = 1;
                     m_Gold = 0;
                     // Cheat mode needs 0 gold and lasts 30 time units instead of 200 gold and 90
                     // units.
                     if (m_CheatMode)
                     {
                        m_TargetGold = 0;
                        m_GoalPoints = 30;
                     }
                     else
                     {
                        m_TargetGold = 200;
                        m_GoalPoints = 90;
                     }
                     m_HudY = -54;
                     m_MoveCount = 0;
                     m_BallColors = 3;
                     initBoard();
                     m_SpawnPending = false;
                     m_BoardJitter = 1;
                     m_BoardY = -155;
                     m_CursorX = 3;
                     m_ShotX = m_CursorX * 27 + 9;
                     m_BombY = -1;
                     m_CurBall = -1;
                     m_Interval = 10;
                     m_PlayerAnimFrame = 0;
                     m_GameOver = false;
                     m_Delay = 0;
                     m_Phase = 0;
                     m_Hold = 0;
                     m_HeldBall = -1;
                     m_MessageBox = false;
                     m_StoryIndex = 10;
                     m_Aim = false;
                     // The first story exchange starts as soon as the board has landed.
                     m_DialoguePending = true;
                     // Prices go back to 10, 15 and 20, and no item is owned.
                     for (int i = 0; i < 3; i++)
                     {
                        m_WeaponPrice[i] = 10 + i * 5;
                        m_WeaponBuy[i] = 0;
                     }
                     m_Fade = false;
                     // The scroll rolls up and its top slides off screen (320) to reveal the
                     // board.
                     m_BottomLower = true;
                     m_TopRaise = true;
                     m_MenuY = 320;
                  }
                  else if (screen == 80)
                  {
                     // Submit the score
                     try
                     {
                        // Sends the score and asks for 5 rows. Row 0 holds "true" on success, or
                        // an error text in column 1.
                        m_Rows = scoreBoard.fetch(scoreBoard.score, 5);

                        if (m_Rows[0][0].equals("true"))
                        {
                           m_bIsError = false;
                           scoreBoard.score = 0;
                           scoreBoard.show(scoreBoard.labels[1], m_Rows);
                        }
                        else
                        {
                           m_bIsError = true;
                           m_szStatusMsg = m_Rows[0][1];
                        }
                     }
                     catch (Exception ex)
                     {
                        m_bIsError = true;
                        m_szStatusMsg = "Connection error...";
                     }

                     // The submission result is shown on screen 50.
                     screen = 50;
                  }
                  else if (screen == 81)
                  {
                     try
                     {
                        // Screen 81 sends the player name and code and shows the reply's status
                        // text.
                        String[][] result = scoreBoard.fetch(midlet.playerName, midlet.playerCode);
                        m_bIsError = true;

                        if (result[0][0].equals("true"))
                        {
                           m_bIsError = false;
                        }

                        m_szStatusMsg = result[0][1];
                     }
                     catch (Exception ex)
                     {
                        m_bIsError = true;
                        m_szStatusMsg = "Connection error...";
                     }
                  }
                  else if (screen == 20 && m_MenuOption == 3)
                  {
                     // Quitting from the pause menu frees the game images and reloads the
                     // background and title for the exit screen.
                     releaseImages();

                     if (m_imgBackground == null)
                     {
                        m_imgBackground = PuzzleCanvas.loadImage("/Background.i");
                     }

                     if (m_imgTitle == null)
                     {
                        m_imgTitle = PuzzleCanvas.loadImage("/Title.i");
                     }
                  }
               }
               else
               {
                  // Screens 12 and 50 need the menu logo and shine, which a game load releases.
                  if (m_imgMainLogo == null)
                  {
                     m_imgMainLogo = PuzzleCanvas.loadImage("/MainLogo.i");
                  }

                  if (m_imgShine == null)
                  {
                     m_imgShine = PuzzleCanvas.loadImage("/Shine.i");
                  }
               }
            }
            catch (Exception exception)
            {
            }

            enterScreen(screen);
         }
      }.start();
   }

   // Always called after a screen has been loaded
   public final void enterScreen(int screen)
   {
      // Entering the game resets pause and counters and starts music 1.
      if (screen == 90)
      {
         resetGame();
         playSound(1);
      }
      else if (screen == 10)
      {
         // The sound player is created here, before any sound is needed on the title. Both label
         // tables are built from the string table.
         createSound();
         m_FrameStep = 0;
         m_BallAnimFrame = 0;
         m_imgCompanyLogo = null;
         menuItems = new String[] {
            m_MessageText2[13], m_MessageText2[17], m_MessageText2[15], m_MessageText2[16],
                  m_MessageText2[19], m_MessageText2[20]
         };
         optionItems = new String[] {
            m_MessageText2[5], m_MessageText2[42], m_MessageText2[16], m_MessageText2[20]
         };

         // Shows midlet.gameCanvas.
         midlet.display.setCurrent(midlet.gameCanvas);
      }
      else if (screen == 11)
      {
         // The previous canvas drops its menu screen and the MIDlet drops that canvas; a fresh
         // ScoreBoard is made here.
         midlet.gameCanvas.scoreBoard = null;
         midlet.gameCanvas = null;
         // A new score board is created, and its stored rows are copied for the score screen.
         scoreBoard = new ScoreBoard(midlet);
         m_Rows = scoreBoard.rows;
         m_Fade = false;
         playSound(0);
      }
      else if (screen == 12)
      {
         // Main menu: tutorial and popup state are cleared, the body rolls up, and the scroll top
         // slides to 266.
         m_Tutorial = false;
         m_popupCheck = false;
         m_BottomLower = true;
         m_TopRaise = true;
         m_MenuY = 266;
         m_FrameStep = 0;
      }
      else if (screen != 42 && screen != 81 && screen != 41 && screen != 60 && screen != 50 && screen != 70)
      {
         if (screen == 20)
         {
            m_FrameStep = 0;
         }
      }
      else
      {
         // loadMessage(41) matches no text and keeps the help page loaded by handleTitleKey, while
         // 60 loads the story.
         if (screen == 41 || screen == 60)
         {
            loadMessage(screen);
         }

         m_MenuOption = 0;
         m_FrameStep = 0;
      }

      // Set last, so the timer and paint switch only after the state above is ready.
      m_Mode = screen;

      this.repaint();
      System.gc();
   }

   public static void vibrate()
   {
      // only on MIDP 2.0 and if the user didn't turn off vibration
      if (profile20 && m_Vibrate == 0)
      {
         // Vibrates for 300 ms.
         midlet.display.vibrate(300);
      }
   }

   private void updateSound()
   {
      // Sound stops first. At volume 0 the player is switched off; otherwise sound 7 previews the
      // level on the options screens.
      stopSounds();

      if (m_Volume == 0)
      {
         m_Sound.enabled = false;
         return;
      }

      m_Sound.enabled = true;
      if (m_Mode == 70 || m_Paused)
      {
         playSound(7);
      }
   }

   public static void stopSounds()
   {
      // Stops slots 0 to 7.
      for (int i = 0; i < 8; i++)
      {
         m_Sound.stopSound(i, 0);
      }
   }

   public static void playSound(int index)
   {
      // Only one sound plays at a time, since everything stops first. Volume steps 0 to 4 map to 0
      // to 100.
      stopSounds();

      // sound 6 loops
      if (index == 6)
      {
         // A loop count of -1 repeats sound 6; every other sound plays once.
         m_Sound.playSound(index, m_Volume * 25, 1, -1);
      }
      else
      {
         m_Sound.playSound(index, m_Volume * 25, 1, 1);
      }
   }

   private static final void createSound()
   {
      // If construction throws, m_Sound keeps its previous value.
      try
      {
         m_Sound = new SoundPlayer();
      }
      catch (Exception e)
      {
      }
   }

   public final void releaseImages()
   {
      // Drops screen-specific images so the collector can reclaim them before the next screen
      // loads. Constructor images other than m_imgMainLogo and m_imgShine are kept.
      m_imgCompanyLogo = null;
      m_imgPoster1 = null;
      m_imgPoster2 = null;
      m_imgPoster3 = null;
      m_imgMainLogo = null;
      m_imgShine = null;
      paletteBytes = null;
      dataBytes = null;
      m_imgBar = null;
      m_imgInGameTitle = null;
      m_imgHero = null;
      m_imgExplode = null;
      m_imgGameOver = null;
      m_imgMagicDust = null;
      m_imgBossFace = null;
      m_imgHeroFace = null;
      m_imgBackground = null;

      // The HUD sprites go too, and a new game rebuilds them.
      for (int a = 0; a < 2; a++)
      {
         m_imgInfo[a] = null;
      }

      System.gc();
   }

   private static void drawBackgroundStripes()
   {
      // Fade overlay: two interleaved checkerboards of squares centered on a 32 px grid, sized by
      // m_FadeSizeA and m_FadeSizeB. At 32 each square fills its cell, and with both at 32 the
      // 8 x 10 cells cover the whole 240x320 screen.
      g.setColor(34, 0, 96);
      for (int i = 0; i < 5; i++)
      {
         for (int k = 0; k < 4; k++)
         {
            g.fillRect(k * 32 * 2 + 16 - m_FadeSizeA / 2, i * 32 * 2 + 16 - m_FadeSizeA / 2, m_FadeSizeA, m_FadeSizeA);
            g.fillRect(32 + k * 32 * 2 + 16 - m_FadeSizeA / 2, 32 + i * 32 * 2 + 16 - m_FadeSizeA / 2, m_FadeSizeA, m_FadeSizeA);
         }
      }
      // The second set fills the cells of the other checkerboard colour.
      for (int i = 0; i < 5; i++)
      {
         for (int k = 0; k < 4; k++)
         {
            g.fillRect(32 + k * 32 * 2 + 16 - m_FadeSizeB / 2, i * 32 * 2 + 16 - m_FadeSizeB / 2, m_FadeSizeB, m_FadeSizeB);
            g.fillRect(k * 32 * 2 + 16 - m_FadeSizeB / 2, 32 + i * 32 * 2 + 16 - m_FadeSizeB / 2, m_FadeSizeB, m_FadeSizeB);
         }
      }
   }

   // Story dialog panel, 0 - upper (boss), 1 - lower (hero)
   private void drawTextPanel(int selectedIndex)
   {
      // Story panels use 12 px lines; drawMessageLines sets 15 back.
      m_LineSpacing = 12;

      int x = 0;
      int y = 1;
      int textX = 48;
      int textY = 6;
      int arrowX = 234;
      // At most 10 lines are drawn from the first visible one, capped at the text length.
      int c = -m_ScrollY / m_LineSpacing + 10;

      if (c > m_MessageText.length)
      {
         c = m_MessageText.length;
      }

      // The hero panel sits at the bottom with the face on the right; the boss panel is at the top
      // with the face on the left.
      if (selectedIndex == 1)
      {
         x = 190;
         y = 264;
         textX = 6;
         textY = 270;
         arrowX = 192;
      }

      // Four nested fills, one pixel smaller on each side per colour; see drawGradientPanel.
      drawGradientPanel(g, 1, y, 238, 55, "113|0|0|229|211|185|0|0|0|229|211|185|&");

      if (selectedIndex == 0)
      {
         g.drawImage(m_imgBossFace, x + 4, y + 3, Graphics.TOP | Graphics.LEFT);
      }
      else
      {
         g.drawImage(m_imgHeroFace, x + 4, y + 3, Graphics.TOP | Graphics.LEFT);
      }

      for (int a = -m_ScrollY / m_LineSpacing; a < c; a++)
      {
         BitmapFont.drawText(m_MessageText[a], textX, textY + m_LineSpacing * a + m_ScrollY - 1, 1, 0, 0);
      }
      // The arrow bobs 0 to 2 px, one step per 3 ticks: (m_FrameStep % 9) / 3.
      g.drawImage(m_MenuArrowImage[1], arrowX, y + 38 + m_FrameStep % 9 / 3, Graphics.TOP | Graphics.RIGHT);
   }

   private void drawTip()
   {
      // Up to 9 lines are drawn, at 15 px spacing as left by drawMessageLines.
      int c2 = -m_ScrollY / m_LineSpacing + 9;
      if (c2 > m_MessageText.length)
      {
         c2 = m_MessageText.length;
      }

      drawGradientPanel(g, 1, 110, 238, 100, "113|0|0|229|211|185|0|0|0|229|211|185|&");

      BitmapFont.drawText(m_MessageText2[68], 120, 116, 2, 1, 0);

      // The NPC is right-aligned at x 236.
      drawNpc(236, 135);
      for (int a = -m_ScrollY / m_LineSpacing; a < c2; a++)
      {
         BitmapFont.drawText(m_MessageText[a], 7, 135 + m_LineSpacing * a + m_ScrollY - 1, 1, 0, 0);
      }
      g.drawImage(m_MenuArrowImage[1], 174, 194 + m_FrameStep % 9 / 3, Graphics.TOP | Graphics.RIGHT);
   }

   private void drawGame()
   {
      // The board shows only while the scroll is not fully open, so the pause menu and shop hide
      // it.
      if (m_BottomPanelY != 0)
      {
         if (m_BombY > -1)
         {
            // The shot rises from y 275 by m_BombY: 0, 44, 88 and so on up to 264, then it
            // disappears.
            g.drawImage(m_imgMagicDust, 3 + m_ShotX, 275 - m_BombY, Graphics.TOP | Graphics.LEFT);
         }

         for (int i = 0; i < 64; i++)
         {
            // x = 12 + column * (m_CellWidth + 2) plus the jitter, and y = 55 + row * m_CellHeight
            // plus the drop offset.
            drawBlock(g, 12 + i % 8 * (m_CellWidth + 2) + m_BoardJitter, 55 + i / 8 * m_CellHeight + m_BoardY,
                  m_Grid[i], m_BallAnimFrame);

            if (m_Grid[i] == 9)
            {
               // Explosions use the cell position without jitter or drop offset.
               drawExplosion(g, 12 + i % 8 * (m_CellWidth + 2), 55 + i / 8 * m_CellHeight);

               // add up gold for each exploding ball
               if (m_ChainHit)
               {
                  m_ComboPrice = m_ComboPrice + (1 + m_CurBall);
               }
               else if (combine)
               {
                  m_ComboPrice = m_ComboPrice + (1 + m_ShadowColor[i]) * 2;
               }
            }
         }

         // Marks on screen mean the next update should clear them. A won board moves from phase 1
         // to 2 at the same moment.
         if (m_ChainHit || combine || m_Phase == 1)
         {
            m_Drop = true;
            if (m_Phase == 1)
            {
               m_Phase = 2;
            }
         }

         // The combo text shows while comboTimer runs and some gold was summed. The heading
         // appears only for combos from sliding.
         if (comboTimer != -1 && m_ComboPrice != 0)
         {
            if (comboAnimating)
            {
               BitmapFont.drawText(m_MessageText2[64], 120, 160, 3, 1, 0);
            }

            BitmapFont.drawText("" + m_ComboPrice + " GOLDS", 120, 180, 3, 1, 0);
         }

         drawHero(g, 3, 255, m_PlayerAnimFrame);

         // Owned items are lined up at the bottom right, 22 px apart.
         for (int a = 0; a < 3; a++)
         {
            if (m_WeaponBuy[a] == 1)
            {
               drawBlock(g, 170 + a * 22, 290, 6 + a, 0);
            }
         }

         drawHud(m_HudY);

         if (m_TipShown)
         {
            drawTip();
         }

         if (m_DialogueActive)
         {
            drawTextPanel(m_StoryIndex % 2);
         }

         // Countdown texts 65 and 66 show 12 ticks each before aiming.
         if (!m_Aim && m_CountdownStep != -1)
         {
            BitmapFont.drawText(m_MessageText2[65 + m_CountdownStep], 120, 160, 3, 1, 0);
         }

         if (m_GameOver)
         {
            BitmapFont.drawText(m_MessageText2[58], 120, 160, 3, 1, 0);
         }
         else if (m_Phase == 2 && m_FrameStep % 5 < 3)
         {
            BitmapFont.drawText(m_MessageText2[60], 120, 160, 3, 1, 0);
         }

         // A ? is drawn at the bottom left during live play.
         if (m_Aim && !m_Paused)
         {
            BitmapFont.drawText("?", 2, 320 - BitmapFont.mediumCharHeight - 2, 2, 0, 0);
         }
      }
   }

   // Draws the pause menu
   private void drawMainMenu()
   {
      // The menu is hidden while the popup is animating or open, and while the in-game options are
      // shown.
      if (m_Dialog == 0 && !m_Chatting)
      {
         BitmapFont.drawText(m_MessageText2[4], 120, 50, 3, 1, 0);

         // Unselected entries are drawn at size 4, 35 px apart. The selected one is drawn at size
         // 2 and blinks, 5 of every 10 ticks.
         for (int i = 0; i < 4; i++)
         {
            if (m_MenuOption != i)
            {
               BitmapFont.drawText(optionItems[i], 120, 115 + i * 35, 4, 1, 0);
            }
         }

         if (m_FrameStep % 10 < 5)
         {
            BitmapFont.drawText(optionItems[m_MenuOption], 120, 115 + m_MenuOption * 35, 2, 1, 0);
         }
      }
   }

   private static void drawGameOver()
   {
      // The end screen is black with the image centred at y 160 and text 59 on top of it.
      int h = m_imgGameOver.getHeight();
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 240, 320);
      g.drawImage(m_imgGameOver, 120, 160 - h / 2, Graphics.TOP | Graphics.HCENTER);

      BitmapFont.drawText(m_MessageText2[59], 120, 160 - h / 2 + 8, 3, 1, 0);
   }

   private static void drawNpc(int x, int y)
   {
      g.drawImage(m_imgNpc, x, y, Graphics.TOP | Graphics.RIGHT);

      // blink
      if (m_FrameStep % 40 > 28 && m_FrameStep % 40 <= 30 || m_FrameStep % 40 > 38)
      {
         // Eyes close on ticks 29, 30 and 39 of every 40.
         g.drawImage(m_imgNpcEyeClose, x - 46, y + 46, Graphics.TOP | Graphics.LEFT);
      }

      // A small red mark flickers on every fourth tick.
      if (m_FrameStep % 4 == 0)
      {
         g.setColor(128, 0, 0);
         g.fillRect(x - 41, y + 54, 4, 1);
      }
   }

   private void drawShop()
   {

      // Three item slots, a description panel and a gold panel.
      BitmapFont.drawText(m_MessageText2[55], 120, 50, 3, 1, 0);

      drawGradientPanel(g, 30, 95, 61, 30, "140|89|57|238|188|156|89|49|24|250|250|250|&");
      drawGradientPanel(g, 91, 95, 61, 30, "140|89|57|238|188|156|89|49|24|250|250|250|&");
      drawGradientPanel(g, 152, 95, 61, 30, "140|89|57|238|188|156|89|49|24|250|250|250|&");
      drawGradientPanel(g, 30, 127, 183, 90, "140|89|57|238|188|156|89|49|24|250|250|250|&");
      drawGradientPanel(g, 30, 219, 183, 25, "140|89|57|238|188|156|89|49|24|250|250|250|&");

      drawNpc(210, 143);

      // Only unowned items are shown in their slots, 62 px apart.
      for (int i = 0; i < 3; i++)
      {
         if (m_WeaponBuy[i] == 0)
         {
            drawBlock(g, 50 + i * 62, 98, 6 + i, 0);
         }
      }

      // The selection frame flickers through cycleColor's three colours, one step per paint.
      cycleColor();
      g.drawRect(51 + m_Weapon * 62, 99, 21, 21);

      BitmapFont.drawText(m_MessageText2[56], 35, 206, 1, 0, 0);
      BitmapFont.drawText("" + m_WeaponPrice[m_Weapon], 75, 206, 1, 0, 0);
      BitmapFont.drawText(m_MessageText2[57], 35, 233, 1, 0, 0);
      // Gold blinks, hidden 2 of every 10 ticks.
      if (m_FrameStep % 10 < 8)
      {
         BitmapFont.drawText("" + m_Gold, 92, 233, 1, 0, 0);
      }
   }

   // Draws the sliding scroll and the yes/no popup dialog
   private void drawIntroPanel()
   {
      // The scroll is drawn while m_TopPanelY is on screen; its body and upper edge appear only at
      // 286 or when fully open.
      if (m_TopPanelY < 320)
      {
         // The body and the upper edge appear only while the scroll sits at 286 or is fully open.
         if (m_TopPanelY == 286 || m_BottomPanelY == 0)
         {
            g.drawImage(m_imgScrollBody, 120, m_BottomPanelY + 33 + m_ShakeY, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, m_BottomPanelY, 240, m_ScrollTopHeight);
            g.drawImage(m_imgScrollTop, 120, m_BottomPanelY + m_ShakeY - m_TimerStep * m_ScrollTopHeight, Graphics.TOP | Graphics.HCENTER);
            g.setClip(0, 0, 240, 320);
         }

         // The top edge uses frame m_TimerStep of the two-frame image.
         g.setClip(0, m_TopPanelY + m_ShakeY, 240, m_ScrollTopHeight);
         g.drawImage(m_imgScrollTop, 120, m_TopPanelY + m_ShakeY - m_TimerStep * m_ScrollTopHeight, Graphics.TOP | Graphics.HCENTER);
         g.setClip(0, 0, 240, 320);
      }

      if (m_Mode != 20)
      {
         // The clip grows from the centre with m_Dialog, so the panel opens outward from (120,
         // 160). At 124 the clip covers the whole 122x86 panel.
         g.setClip(120 - m_Dialog / 2, 160 - m_Dialog / 2, m_Dialog, m_Dialog);
         drawGradientPanel(g, 60, 100, 122, 86, "113|0|0|229|211|185|0|0|0|229|211|185|&");
         g.setClip(0, 0, 240, 320);

         // Text and yes/no icons are drawn only once the popup is fully open.
         if (m_Dialog == 124)
         {
            if (m_bIsQuit)
            {
               BitmapFont.drawText(m_MessageText2[67], 120, 108, 2, 1, 0);
               BitmapFont.drawText(m_MessageText2[68] + "?", 120, 128, 2, 1, 0);
            }
            else if (m_popupCheck)
            {
               BitmapFont.drawText(m_MessageText2[44], 120, 108, 2, 1, 0);
               BitmapFont.drawText(m_MessageText2[42], 120, 128, 2, 1, 0);
            }
            else if (m_bLoadApp)
            {
               BitmapFont.drawText(m_MessageText2[69], 120, 108, 2, 1, 0);
               BitmapFont.drawText(m_MessageText2[70], 120, 128, 2, 1, 0);
            }
            else if (m_MenuID == 5 || m_MenuOption == 3)
            {
               BitmapFont.drawText(m_MessageText2[36], 120, 108, 2, 1, 0);
            }

            drawSoftKey(65, 157, 0);
            drawSoftKey(153, 157, 1);
         }
      }
   }

   private static void drawSoftKey(int xPos, int yPos, int sym)
   {
      // The image holds four stacked frames, two per icon. sym picks the pair, and the blink shows
      // the second frame 3 of every 5 ticks.
      int interval = 0;
      int width = m_imgYesNo.getWidth();
      int height = m_imgYesNo.getHeight() / 4;
      int offset = sym * height * 2;

      if (m_FrameStep % 5 < 3)
      {
         interval = 1;
      }

      g.setClip(xPos, yPos, width, height);
      g.drawImage(m_imgYesNo, xPos, yPos - interval * height - offset, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 240, 320);
   }

   // Draws the 8 animated ghosts
   private void drawGhosts()
   {
      // Ghosts move every second tick. At 8 a ghost jumps to a random spot (x 10 to 229, y 10 to
      // 309) and restarts at 0.
      for (int i = 0; i < 8; i++)
      {
         if (m_FrameStep % 2 == 0)
         {
            if (m_GhostAnim[i] == 8)
            {
               m_GhostX[i] = 10 + Math.abs(m_Random.nextInt() % 220);
               m_GhostY[i] = 10 + Math.abs(m_Random.nextInt() % 300);
               m_GhostAnim[i] = -1;
            }

            m_GhostAnim[i]++;
         }

         if (m_GhostAnim[i] < 12)
         {
            // The frame row c follows the counter up to 2 and then holds at 2. Even-numbered
            // ghosts use a part of the strip 21 px further down.
            int c = m_GhostAnim[i] > 9 ? 11 - m_GhostAnim[i] : m_GhostAnim[i] < 3 ? (int) m_GhostAnim[i] : 2;

            // The clip is one ghost frame high at the ghost's position.
            g.setClip(0, m_GhostY[i], 240, m_GhostHeight);
            g.drawImage(m_imgGhostFire, m_GhostX[i], m_GhostY[i] - 7 * c - (i % 2 == 0 ? 21 : 0), Graphics.TOP | Graphics.LEFT);
         }
      }
      g.setClip(0, 0, 240, 320);
   }

   private void drawHud(int topBarOfs)
   {
      // two digit level
      String theRank;
      // Two-digit level: 7 becomes "07".
      if (m_Level < 10)
      {
         theRank = "0" + m_Level;
      }
      else
      {
         theRank = "" + m_Level;
      }

      // Time bar width is m_MoveCount * 230 / m_GoalPoints, so 45 of 90 gives 115 px.
      int width = m_MoveCount * 230 / m_GoalPoints;

      // The in-game title image holds three stacked label frames; each box shows one.
      int imgW = m_imgInGameTitle.getWidth();
      int imgH = m_imgInGameTitle.getHeight() / 3;

      drawGradientPanel(g, 1, 1 + topBarOfs, 238, 53, "113|0|0|229|211|185|0|0|0|229|211|185|&");
      g.setColor(156, 131, 95);
      g.drawRect(4, 4 + topBarOfs, 231, 39);
      // Left-anchored and right-anchored sprites pair up into three boxes spanning x 3 to 103, 102
      // to 138 and 137 to 237.
      g.drawImage(m_imgInfo[0], 3, 3 + topBarOfs, Graphics.TOP | Graphics.LEFT);
      g.drawImage(m_imgInfo[1], 103, 3 + topBarOfs, Graphics.TOP | Graphics.RIGHT);
      g.drawImage(m_imgInfo[0], 102, 3 + topBarOfs, Graphics.TOP | Graphics.LEFT);
      g.drawImage(m_imgInfo[1], 138, 3 + topBarOfs, Graphics.TOP | Graphics.RIGHT);
      g.drawImage(m_imgInfo[0], 137, 3 + topBarOfs, Graphics.TOP | Graphics.LEFT);
      g.drawImage(m_imgInfo[1], 237, 3 + topBarOfs, Graphics.TOP | Graphics.RIGHT);

      // Frame 1 at x 34, frame 0 at x 100 and frame 2 at x 166.
      g.setClip(34, 12 + topBarOfs, imgW, imgH);
      g.drawImage(m_imgInGameTitle, 34, 12 + topBarOfs - imgH, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 240, 320);

      g.setClip(100, 12 + topBarOfs, imgW, imgH);
      g.drawImage(m_imgInGameTitle, 100, 12 + topBarOfs, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 240, 320);

      g.setClip(166, 12 + topBarOfs, imgW, imgH);
      g.drawImage(m_imgInGameTitle, 166, 12 + topBarOfs - imgH * 2, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, 240, 320);

      g.drawImage(m_imgBar, 3, 44 + topBarOfs, Graphics.TOP | Graphics.LEFT);

      g.setColor(0, 0, 0);
      // flash the time bar when time is running out
      if (m_MoveCount >= 80 && m_FrameStep % 2 != 0)
      {
         g.setColor(250, 250, 250);
      }

      // The bar is black, and turns white on odd ticks once 80 units have passed.
      g.fillRect(5, 46 + topBarOfs, width, 4);

      // Gold, level and target are centred under the three boxes.
      BitmapFont.drawText("" + m_Gold, 52, 25 + topBarOfs, 1, 1, 0);
      BitmapFont.drawText(theRank, 120, 25 + topBarOfs, 1, 1, 0);
      // Before aiming, the target blinks larger 3 of every 5 ticks.
      if (!m_Aim && m_FrameStep % 5 < 3)
      {
         BitmapFont.drawText("" + m_TargetGold, 186, 25 + topBarOfs, 2, 1, 0);
      }
      else
      {
         BitmapFont.drawText("" + m_TargetGold, 186, 25 + topBarOfs, 1, 1, 0);
      }
   }

   private void drawTitleBackground()
   {
      // The sound prompt is a white screen with one centred line of text.
      if (m_Mode == 10)
      {
         g.setColor(255, 255, 255);
         g.fillRect(0, 0, 240, 320);
         BitmapFont.drawText(m_MessageText2[43], 120, 160 - BitmapFont.smallCharHeight / 2, 1, 1, 0);
         return;
      }

      // The prompt image blinks only after the title has settled.
      if (m_Mode == 11 && m_FrameStep % 10 < 5 && m_TitleTarget == 10)
      {
         g.drawImage(m_imgPressSpace, 120, 296, Graphics.TOP | Graphics.HCENTER);
      }

      drawGhosts();
   }

   private static void drawPosters()
   {
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 240, 320);

      BitmapFont.drawText(m_MessageText2[48], 120, 34, 3, 1, 0);

      // Poster 3 is the company logo, placed lower because it is top-anchored.
      if (m_Poster == 0)
      {
         g.drawImage(m_imgPoster1, 120, 172, Graphics.VCENTER | Graphics.HCENTER);
      }
      else if (m_Poster == 1)
      {
         g.drawImage(m_imgPoster2, 120, 172, Graphics.VCENTER | Graphics.HCENTER);
      }
      else if (m_Poster == 2)
      {
         g.drawImage(m_imgPoster3, 120, 172, Graphics.VCENTER | Graphics.HCENTER);
      }
      else
      {
         g.drawImage(m_imgCompanyLogo, 120, 135, Graphics.TOP | Graphics.HCENTER);
      }

      // On MIDP 2.0 a red bar with a two-line prompt blinks near the bottom; the second line
      // differs for the logo page. Other devices show a different blinking box.
      if (profile20)
      {
         if (m_FrameStep % 10 < 5)
         {
            g.setColor(255, 0, 0);
            g.fillRect(60, 278, 120, 24);

            if (m_Poster < 3)
            {
               BitmapFont.drawText(m_MessageText2[49], 120, 281, 1, 1, 0);
               BitmapFont.drawText(m_MessageText2[50], 120, 291, 1, 1, 0);
            }
            else
            {
               BitmapFont.drawText(m_MessageText2[49], 120, 281, 1, 1, 0);
               BitmapFont.drawText(m_MessageText2[51], 120, 291, 1, 1, 0);
            }
         }
      }
      else if (m_FrameStep % 15 < 10)
      {
         g.setColor(255, 0, 0);
         g.fillRect(20, 145, 200, 60);
         BitmapFont.drawText(m_MessageText2[53], 120, 111, 1, 1, 0);
         BitmapFont.drawText(m_MessageText2[41], 120, 121, 1, 1, 0);
      }

      // Arrows show only where another poster exists in that direction.
      if (m_Poster > 0)
      {
         g.drawImage(m_MenuArrowImage[0], 3, 155 + m_FrameStep % 9 / 3, Graphics.TOP | Graphics.LEFT);
      }

      if (m_Poster < 3)
      {
         g.drawImage(m_MenuArrowImage[1], 237, 155 - m_FrameStep % 9 / 3, Graphics.TOP | Graphics.RIGHT);
      }
   }

   private void drawStatus()
   {
      // On error, the email property text is shown below the status.
      drawWrappedText(m_szStatusMsg, 80);

      if (m_bIsError)
      {
         drawWrappedText(m_szWebsite, 160);
      }
   }

   private void drawServerResult()
   {
      // On success, the heading and two score labels are shown. On error, the error heading,
      // status and email text are shown.
      if (!m_bIsError)
      {
         BitmapFont.drawText(m_MessageText2[17], 120, 50, 2, 1, 0);
      }

      if (m_bIsError)
      {
         BitmapFont.drawText(m_MessageText2[21], 120, 70, 2, 1, 0);

         drawWrappedText(m_szStatusMsg, 130);

         drawWrappedText(m_szWebsite, 170);
         return;
      }

      BitmapFont.drawText(m_MessageText2[52] + scoreBoard.labels[0], 120, 148, 1, 1, 0);
      BitmapFont.drawText(m_MessageText2[24] + scoreBoard.labels[1], 120, 160, 1, 1, 0);
   }

   // Reads a resource text file into lines, decoding \\uXXXX escapes
   public static String[] readLines(String filename)
   {
      // When the resource is missing, the result is a one-element array holding null.
      InputStream in = filename.getClass().getResourceAsStream(filename);
      // j counts newline characters plus one, which sizes the array.
      int j = 1;
      StringBuffer sBuffer = new StringBuffer();
      try
      {
         if (in != null)
         {
            int n;
            while ((n = in.read()) != -1)
            {
               // skip carriage returns
               if (n != 13)
               {
                  sBuffer.append((char) n);
               }

               // Carriage returns are dropped above, so only '\n' ends a line.
               if ((char) n == '\n')
               {
                  j++;
               }
            }
            in.close();
         }
      }
      catch (IOException e)
      {
         System.out.println("Error " + e);
      }

      // When the text ends with '\n', the last slot is never filled and stays null.
      String[] lines = new String[j];
      int length = sBuffer.length();
      StringBuffer line = new StringBuffer();
      int index = 0;

      for (int i = 0; i < length; i++)
      {
         /* ends the line */
         if (sBuffer.charAt(i) == '\n')
         {
            lines[index++] = line.toString();
            line = new StringBuffer();
         }
         else if (i == length - 1)
         {
            // The last character closes the final line when the text does not end with a newline.
            line.append(sBuffer.charAt(i));
            lines[index++] = line.toString();
            line = new StringBuffer();
         }
         else if (sBuffer.charAt(i) == '\\' && sBuffer.charAt(i + 1) == 'u')
         {
            StringBuffer hex = new StringBuffer();
            hex.append(new char[]
               {
                  sBuffer.charAt(i + 2), sBuffer.charAt(i + 3), sBuffer.charAt(i + 4), sBuffer.charAt(i + 5)
               });
            char c = (char) Integer.parseInt(hex.toString(), 16);
            i += 5;
            line.append(c);
         }
         /* append the current character */
         else
         {
            line.append(sBuffer.charAt(i));
         }
      }

      return lines;
   }

   // Draws text centered, wrapped at spaces or '@' every 18 characters
   private static void drawWrappedText(String szText, int offset)
   {
      try
      {
         // Lines are centred at x 119 and placed 20 px apart, starting at y offset.
         int iLen = szText.length();
         int lineY = 0;
         int x = 0;

         while (x < iLen)
         {
            // Only text longer than 18 characters past x is split.
            if (x + 18 < iLen)
            {
               int y;
               int end;
               // Example: 30 characters with a space at index 12 give characters 0 to 11 on the
               // first line. x becomes 13, and since 13 + 18 = 31 is not below 30, characters 13
               // to 29 form the second line.
               if ((y = szText.lastIndexOf(' ', x + 18)) < x)
               {
                  y = szText.lastIndexOf('@', x + 18);
                  // With neither a space nor an '@' the line breaks after 18 characters.
                  if (y < x)
                  {
                     y = x + 17;
                  }
                  // An '@' break keeps the '@' on the line it ends.
                  end = y + 1;
               }
               else
               {
                  // A space break drops the space.
                  end = y;
               }

               BitmapFont.drawText(szText.substring(x, end), 119, offset + lineY, 2, 1, 0);
               x = y + 1;
               lineY += 20;
               continue;
            }

            BitmapFont.drawText(szText.substring(x), 119, offset + lineY, 2, 1, 0);
            x = iLen;
         }
      }
      catch (Exception e)
      {
      }
   }

   private static void cycleColor()
   {
      // Three colours in turn, one per call, so a frame drawn after each call flickers.
      if (m_ColorPhase > 2)
      {
         m_ColorPhase = 0;
      }

      switch (m_ColorPhase)
      {
         case 0:
            g.setColor(255, 0, 0);
            break;
         case 1:
            g.setColor(128, 0, 0);
            break;
         case 2:
            g.setColor(255, 210, 210);
            break;
         default:
            break;
      }
      m_ColorPhase++;
   }

   // Story, help and level end screens
   private void drawLevelScreen()
   {
      // c2 is one past the last line index to draw.
      int c2 = 0;

      if (m_Mode != 60 && !m_MessageBox)
      {
         if (m_Mode == 41)
         {
            // Help text shows from the first visible line plus m_StartLineView lines.
            c2 = -m_ScrollY / m_LineSpacing + m_StartLineView;
            BitmapFont.drawText(m_MessageText2[15], 120, 50, 3, 1, 0);

            // Pages 0 to 3 show a demo board, and page 4 shows the key list.
            if (m_HelpPage < 4)
            {
               // Starting boards for pages 0 to 3; page 3 contains an orb (8).
               if (levelChanged)
               {
                  switch (m_HelpPage)
                  {
                     case 0:
                        m_GridData = new int[]
                        {
                           0, 1, 2, 3, 4, 5, 4, 2, 1, 5, 5, 3, 0, 3, 3, 1, 1, 2, 4, 4, 2
                        };
                        break;

                     case 1:
                        m_GridData = new int[]
                        {
                           0, 2, 4, 5, 5, 3, 2, 1, 1, 0, 6, 3, 4, 0, 0, -1, 3, -1, -1, 0, -1
                        };
                        break;

                     case 2:
                        m_GridData = new int[]
                        {
                           1, 1, 2, 3, 4, 5, 3, 2, -1, 5, 4, 3, 1, 2, 4, -1, -1, 7, -1, -1, 4
                        };
                        break;

                     case 3:
                        m_GridData = new int[]
                        {
                           5, 4, 3, 0, 2, 5, 0, 3, 0, 5, 2, 5, -1, 8, 1, -1, 0, 1, 5, -1, -1
                        };
                        break;

                     default:
                        break;
                  }

                  levelChanged = false;
               }
               else if (m_DelayProcess > 60 && showLevelCursor)
               {
                  // show the board after the demonstrated move
                  int val = Math.abs(m_Random.nextInt() % 6);

                  switch (m_HelpPage)
                  {
                     case 0:
                        m_GridData = new int[]
                        {
                           0, -1, 2, 3, 4, 5, 4, 2, -1, 5, 5, 3, 0, 3, 3, -1, -1, 2, 4, 4, 2
                        };
                        break;

                     case 1:
                        m_GridData = new int[]
                        {
                           0, 2, 4, 5, 5, 3, 2, 0, -1, 3, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1
                        };
                        break;

                     case 2:
                        m_GridData = new int[]
                        {
                           1, 1, 2, 3, 3, 5, 3, 2, -1, 5, -1, -1, 1, 2, -1, -1, -1, -1, -1, -1, -1
                        };
                        break;

                     case 3:
                        m_GridData = new int[]
                        {
                           5, 4, 3, val, 2, 5, val, 3, val, 5, 2, 5, -1, -1, 1, -1, val, 1, 5, -1, -1
                        };
                        break;

                     default:
                        break;
                  }

                  // The finished board is shown once per demo loop, with a vibration.
                  showLevelCursor = false;
                  vibrate();
               }

               // Upper panel for the board, lower panel for the scrolling text.
               drawGradientPanel(g, 30, 95, 183, 97, "140|89|57|238|188|156|89|49|24|34|0|96|&");
               drawGradientPanel(g, 30, 193, 183, 76, "140|89|57|238|188|156|89|49|24|250|250|250|&");

               // Draw the blocks in three rows of seven
               for (int a = 0; a < 21; a++)
               {
                  int z = 0;
                  int y = 0;
                  int x;

                  // z is the ball frame: 1 on every fourth tick.
                  if (m_FrameStep % 4 == 0)
                  {
                     z = 1;
                  }

                  // Cells 0 to 6, 7 to 13 and 14 to 20 make the three rows. Lower rows add one and
                  // two pixels of spacing.
                  if (a < 7)
                  {
                     x = a * m_CellWidth + 1;
                  }
                  else if (a >= 7 && a < 14)
                  {
                     x = (a - 7) * m_CellWidth + 1;
                     y = m_CellHeight + 1;
                  }
                  else
                  {
                     x = (a - 14) * m_CellWidth + 1;
                     y = m_CellHeight * 2 + 2;
                  }

                  drawBlock(g, 33 + x, 105 + y, m_GridData[a], z);
               }

               // Each page highlights the cells of its demonstrated move in flickering colours.
               if (showLevelCursor)
               {
                  switch (m_HelpPage)
                  {
                     case 0:
                        cycleColor();
                        g.drawRect(59, 103, 24, 80);
                        break;
                     case 1:
                        cycleColor();
                        g.drawRect(34, 131, 174, 24);
                        break;
                     case 2:
                        cycleColor();
                        g.drawRect(134, 105, 24, 24);
                        g.drawRect(109, 131, 24, 49);
                        g.drawRect(34, 157, 24, 24);
                        g.drawRect(184, 157, 24, 24);
                        break;
                     case 3:
                        cycleColor();
                        g.drawRect(59, 131, 24, 24);
                        g.drawRect(84, 157, 24, 24);
                        g.drawRect(109, 105, 24, 24);
                        g.drawRect(184, 105, 24, 49);
                        break;
                     default:
                        break;
                  }
               }
            }
            else
            {
               // The key list page uses one tall panel.
               drawGradientPanel(g, 30, 95, 183, 174, "140|89|57|238|188|156|89|49|24|250|250|250|&");
            }

            drawNpc(210, 195);

            // Page counter from "1/5" to "5/5".
            BitmapFont.drawText("" + (m_HelpPage + 1) + "/5", 120, 300, 1, 1, 0);

            if (m_HelpPage > 0)
            {
               g.drawImage(m_MenuArrowImage[0], 100, 299 - m_FrameStep % 9 / 3, Graphics.TOP | Graphics.RIGHT);
            }

            if (m_HelpPage < 4)
            {
               g.drawImage(m_MenuArrowImage[1], 140, 299 + m_FrameStep % 9 / 3, Graphics.TOP | Graphics.LEFT);
            }
         }
      }
      else
      {
         // Story and level-end text show m_MaxLineView lines from the first visible one.
         c2 = -m_ScrollY / m_LineSpacing + m_MaxLineView;
         if (m_Mode == 60)
         {
            BitmapFont.drawText(m_MessageText2[38], 120, 50, 3, 1, 0);
         }
         else
         {
            BitmapFont.drawText(m_MessageText2[58], 120, 50, 3, 1, 0);
         }

         // Up arrow while scrolled down, down arrow while lines remain below.
         if (m_ScrollY < 0)
         {
            g.drawImage(m_MenuArrowImage[0], 115, 299 - m_FrameStep % 9 / 3, Graphics.TOP | Graphics.RIGHT);
         }

         if (m_MaxLineView - 1 - m_ScrollY / m_LineSpacing < m_MessageText.length - 1)
         {
            g.drawImage(m_MenuArrowImage[1], 125, 299 + m_FrameStep % 9 / 3, Graphics.TOP | Graphics.LEFT);
         }
      }

      drawMessageLines(c2);
   }

   private void drawMessageLines(int c)
   {
      // 15 px lines; drawTextPanel changes this to 12, so each caller resets it.
      m_LineSpacing = 15;

      // In the shop the end line comes from m_EndLineView, whatever was passed in.
      if (m_InShop)
      {
         c = -m_ScrollY / m_LineSpacing + m_EndLineView;
      }

      if (c > m_MessageText.length)
      {
         c = m_MessageText.length;
      }

      // Only the help and shop text scroll with m_DelayProcess. Story and message text scroll with
      // m_ScrollY and are centred at x 120.
      for (int a = -m_ScrollY / m_LineSpacing; a < c; a++)
      {
         if (m_Mode != 60 && !m_MessageBox)
         {
            if (m_Mode == 41)
            {
               if (m_HelpPage >= 4)
               {
                  // key configuration page
                  if (a > 0)
                  {
                     BitmapFont.drawText(m_MessageText[a], 75, 104 + 12 * a, 1, 0, 0);

                     String key;
                     if (a != 2 && a != 4 && a != 6)
                     {
                        if (a == 3)
                        {
                           key = "key " + (a - 1);
                        }
                        else if (a == 5)
                        {
                           key = "key " + (a - 2);
                        }
                        else if (a > 6)
                        {
                           key = "key " + (a - 3);
                        }
                        else
                        {
                           key = "key " + a;
                        }
                     }
                     else
                     {
                        key = "    ";
                     }

                     BitmapFont.drawText(key, 37, 104 + 12 * a, 1, 0, 0);
                  }
                  else
                  {
                     BitmapFont.drawText(m_MessageText[a], 37, 104 + 12 * a, 1, 0, 0);
                  }
               }
               else if (230 + m_LineSpacing * a - m_DelayProcess > 200
                     && 230 + m_LineSpacing * a - m_DelayProcess < 255)
               {
                  BitmapFont.drawText(m_MessageText[a], 36, 230 + m_LineSpacing * a - m_DelayProcess, 1, 0, 0);
               }
            }
            else if (m_InShop && 134 + m_LineSpacing * a - m_DelayProcess > 130
                  && 134 + m_LineSpacing * a - m_DelayProcess < 200)
            {
               // Shop lines rise the same way from y 134 and show only between 130 and 200.
               BitmapFont.drawText(m_MessageText[a], 36, 134 + m_LineSpacing * a - m_DelayProcess, 1, 0, 0);
            }
         }
         else
         {
            // The level-end message sits 30 px lower than the story text.
            int y = 0;
            if (m_MessageBox)
            {
               y = 30;
            }

            BitmapFont.drawText(m_MessageText[a], 120, 90 + y + m_LineSpacing * a + m_ScrollY - 1, 1, 1, 0);
         }
      }
   }

   private static void drawOptionsScreen()
   {
      // The selected row is drawn at size 2, the other at size 4.
      int volumeSize = 2;
      int vibrateSize = 4;

      if (m_MenuOption != 0)
      {
         volumeSize = 4;
         vibrateSize = 2;
      }

      BitmapFont.drawText(m_MessageText2[16], 120, 77, 3, 1, 0);

      BitmapFont.drawText(m_MessageText2[26], 50, 140, volumeSize, 0, 0);

      // Four bars, taller to the right. Bar a is filled when m_Volume > a, in colour bands that
      // rise with the volume; filled bars blink while volume is selected.
      for (int a = 0; a < 4; a++)
      {
         g.setColor(0, 0, 0);
         g.drawRect(130 + a * 15, 152 - a * 10, 10, 10 + a * 10);

         if (m_Volume > a && (m_MenuOption != 0 || m_FrameStep % 10 < 8))
         {
            g.setColor(255, 117, 0);
            g.fillRect(131 + a * 15, 153, 9, 9);

            if (m_Volume > 1 && a > 0)
            {
               g.setColor(255, 212, 0);
               g.fillRect(131 + a * 15, 143, 9, 10);
            }

            if (m_Volume > 2 && a > 1)
            {
               g.setColor(255, 255, 26);
               g.fillRect(131 + a * 15, 133, 9, 10);
            }

            if (m_Volume > 3 && a > 2)
            {
               g.setColor(255, 255, 204);
               g.fillRect(131 + a * 15, 123, 9, 10);
            }
         }
      }

      BitmapFont.drawText(m_MessageText2[37], 50, 185, vibrateSize, 0, 0);

      // The vibration value blinks while it is selected and shows text 27 when on, 28 when off.
      if (m_MenuOption != 1 || m_FrameStep % 10 < 5)
      {
         if (m_Vibrate == 0)
         {
            BitmapFont.drawText(m_MessageText2[27], 153, 185, vibrateSize, 0, 0);
         }
         else
         {
            BitmapFont.drawText(m_MessageText2[28], 153, 185, vibrateSize, 0, 0);
         }
      }

      BitmapFont.drawText(m_MessageText2[45], 120, 210, 1, 1, 0);
      BitmapFont.drawText(m_MessageText2[46], 120, 220, 1, 1, 0);
      BitmapFont.drawText(m_MessageText2[47], 120, 230, 1, 1, 0);
   }

   private static void drawFadeText()
   {
      if (m_Mode == 82 || m_Mode == 12)
      {
         g.setColor(34, 0, 96);
         g.fillRect(0, 0, 240, 320);
      }

      // Loading text appears only while the fade fully covers the screen.
      if (m_FadeSizeB == 32)
      {
         // The last three characters are cut, then 0 to 3 of them return: (m_FrameStep % 12) / 3
         // grows by one every 3 ticks.
         String s = m_MessageText2[33];

         if (m_Mode == 32)
         {
            BitmapFont.drawText(m_MessageText2[34], 120, 155, 2, 1, 1);
         }
         else
         {
            BitmapFont.drawText(m_MessageText2[35], 120, 155, 2, 1, 1);
         }

         // animated trailing dots
         BitmapFont.drawText(s.substring(0, s.length() - 3 + m_FrameStep % 12 / 3), 60, 175, 1, 0, 1);
      }
   }

   private static void drawTitleText()
   {
      // The exit screen shows the title image and moves the text 25 px lower.
      int y = 0;

      if (m_Mode == 20)
      {
         y = 25;
         g.drawImage(m_imgTitle, 120, 50, Graphics.TOP | Graphics.HCENTER);
      }

      if (m_Mode == 42)
      {
         BitmapFont.drawText(m_MessageText2[19], 120, 100, 3, 1, 0);
      }

      BitmapFont.drawText(m_MessageText2[29], 120, 170 + y, 1, 1, 0);
      BitmapFont.drawText(m_MessageText2[40], 120, 180 + y, 2, 1, 0);
      BitmapFont.drawText(m_MessageText2[41], 120, 200 + y, 2, 1, 0);
   }

   // Draws nested rectangles; spec is "r|g|b|" triples ending in '&', one per inset
   private static void drawGradientPanel(Graphics graphics, int x, int y, int width, int height, String spec)
   {
      // Each "r|g|b|" triple fills one rectangle, inset one more pixel per triple. Four triples on
      // 238x55 end with a 232x49 fill at x + 3, y + 3.
      String value = "";
      short[] rgb = new short[3];
      short count = 0;
      short inset = 0;
      for (int i = 0; spec.charAt(i) != '&'; i++)
      {
         if (spec.charAt(i) == '|')
         {
            // A parsed value larger than a short throws NumberFormatException.
            rgb[count++] = Short.parseShort(value);
            if (count == 3)
            {
               graphics.setColor(rgb[0], rgb[1], rgb[2]);
               g.fillRect(x + inset, y + inset, width - inset * 2, height - inset * 2);
               count = 0;
               inset++;
            }
            value = "";
         }
         else
         {
            value = value + spec.charAt(i);
         }
      }
   }

   // Keys of the yes/no popup dialog
   private void handleIntroKey(int keyCode)
   {
      // Yes is the left soft key, FIRE or 5; no is the right soft key.
      int gameaction = 0;
      if (keyCode != m_SoftLeft && keyCode != m_SoftRight)
      {
         gameaction = this.getGameAction(keyCode);
      }

      // Keys count only once the popup is fully open.
      if (m_Dialog == 124)
      {
         if (keyCode != m_SoftLeft && keyCode != m_SoftLeft2 && gameaction != FIRE && keyCode != KEY_NUM5)
         {
            if (keyCode == m_SoftRight || keyCode == m_SoftRight2)
            {
               // No after the story starts the game without the tutorial.
               if (m_bIsQuit)
               {
                  m_bIsQuit = false;
                  m_DrawChat = false;
                  m_Fade = true;
                  m_Tutorial = false;
                  m_PickTip = false;
                  tipPending = false;
                  hintActive = false;
                  m_TipShown = false;
                  releaseImages();
                  loadScreen(90);
                  return;
               }

               // No closes the popup: the quit question brings the menu scroll back, the score
               // question just closes, and the others return to the pause menu.
               if (m_MenuID == 5)
               {
                  m_TopRaise = true;
                  m_MenuY = 266;
               }
               else if (m_bLoadApp)
               {
                  m_PopUp = false;
                  m_DrawChat = false;
                  m_bLoadApp = false;
               }
               else
               {
                  m_Paused = true;
               }

               m_PopUp = false;
               m_DrawChat = false;
               m_popupCheck = false;
            }
         }
         else
         {
            if (m_bIsQuit)
            {
               // start with the tutorial
               m_bIsQuit = false;
               m_Tutorial = true;
               m_PickTip = true;
               tipPending = true;
               loadMessage(18);
               m_DrawChat = false;
               m_Fade = true;
               releaseImages();
               loadScreen(90);
               return;
            }

            // Yes to quitting: from the main menu the scroll also rolls up. Both paths end on the
            // exit screen, which closes the MIDlet.
            if (m_MenuID == 5 || m_MenuOption == 3)
            {
               if (m_MenuID == 5)
               {
                  m_BottomRaise = true;
                  m_TopLower = true;
                  m_MenuY = 286;
                  m_BottomPanelY = m_MenuY;
               }
               loadScreen(20);
               return;
            }

            // Yes to leaving the game frees game images and returns to the main menu with the menu
            // music.
            if (m_popupCheck)
            {
               releaseImages();
               loadScreen(12);
               m_BottomLower = true;
               m_TopLower = true;
               m_PopUp = false;
               m_DrawChat = false;
               playSound(0);
               return;
            }

            // Yes to the score question starts the submission on screen 80.
            if (m_bLoadApp)
            {
               m_PopUp = false;
               m_DrawChat = false;
               loadScreen(80);
               m_bLoadApp = false;
               return;
            }
         }
      }
   }

   /**
    * Handles the sound prompt (10), the title (11) and the main menu (12).
    */
   private void handleTitleKey(int keyCode)
   {
      int gameaction = 0;
      if (keyCode != m_SoftLeft && keyCode != m_SoftRight)
      {
         gameaction = this.getGameAction(keyCode);
      }

      if (m_Mode == 10)
      {
         // The left soft key keeps sound on and fades to the title.
         if (keyCode == m_SoftLeft || keyCode == m_SoftLeft2)
         {
            m_Wait = true;
            m_Fade = true;
            return;
         }

         if (keyCode == m_SoftRight || keyCode == m_SoftRight2)
         {
            // continue without sound
            m_Volume = 0;
            updateSound();
            m_Wait = true;
            m_Fade = true;
            return;
         }
      }
      else
      {
         // Any key after the title settles opens the main menu, and the prompt image is released.
         if (m_Mode == 11 && m_TitleTarget == 10)
         {
            m_imgPressSpace = null;
            loadScreen(12);
            return;
         }

         if (m_Mode == 12)
         {
            if (gameaction != FIRE && keyCode != KEY_NUM5 && keyCode != m_SoftLeft
                  && keyCode != m_SoftLeft2)
            {
               // Left or up selects the previous entry, right or down the next. updateScroll does
               // the move.
               if (gameaction == LEFT || keyCode == KEY_NUM4 || gameaction == UP || keyCode == KEY_NUM2)
               {
                  m_MenuMoveUpFlag = true;
                  return;
               }

               if (gameaction == RIGHT || keyCode == KEY_NUM6 || gameaction == DOWN || keyCode == KEY_NUM8)
               {
                  m_MenuMoveDownFlag = true;
               }
            }
            else
            {
               // Entries 0 to 4 open story (60), scores (50), help (41), options (70) and screen
               // 42. Entry 5 opens the quit popup.
               if (m_MenuID == 0)
               {
                  loadScreen(60);
               }
               else if (m_MenuID == 1)
               {
                  loadScreen(50);
               }
               else if (m_MenuID == 2)
               {
                  // Help starts at page 0 with the demo reset.
                  levelChanged = true;
                  showLevelCursor = true;
                  m_HelpPage = 0;
                  loadMessage(m_HelpPage);
                  m_DelayProcess = 0;
                  loadScreen(41);
               }
               else if (m_MenuID == 3)
               {
                  loadScreen(70);
               }
               else if (m_MenuID == 4)
               {
                  loadScreen(42);
               }
               else
               {
                  m_PopUp = true;
                  m_DrawChat = true;
                  m_TopLower = true;
                  m_MenuY = 320;
               }

               // Every entry but quit rolls the scroll open for its screen.
               if (m_MenuID < 5)
               {
                  m_BottomRaise = true;
                  m_TopLower = true;
                  m_MenuY = 286;
                  m_BottomPanelY = m_MenuY;
                  return;
               }
            }
         }
      }
   }

   /**
    * Poster screen: up and down pick posters 0 to 3, FIRE opens the poster's page on MIDP 2.0, and
    * the right soft key returns.
    */
   private void handlePosterKey(int keyCode)
   {
      int gameaction = 0;
      if (keyCode != m_SoftLeft && keyCode != m_SoftRight)
      {
         gameaction = this.getGameAction(keyCode);
      }

      if (keyCode == m_SoftRight || keyCode == m_SoftRight2)
      {
         releaseImages();
         loadScreen(12);
         return;
      }

      if (gameaction == UP || keyCode == KEY_NUM2)
      {
         if (m_Poster > 0)
         {
            m_Poster--;
         }
      }
      else if (gameaction == DOWN || keyCode == KEY_NUM8)
      {
         if (m_Poster < 3)
         {
            m_Poster++;
         }
      }
      else if ((gameaction == FIRE || keyCode == KEY_NUM5) && profile20)
      {
         // Each poster opens its own address through platformRequest; a failure is ignored.
         try
         {
            if (m_Poster == 0)
            {
               midlet.platformRequest("http://www.portal.example/index-wap.php?m=game&c=shw_gamedetail&gameId=10546");
               return;
            }

            if (m_Poster == 1)
            {
               midlet.platformRequest("http://www.portal.example/index-wap.php?m=game&c=shw_gamedetail&gameId=10641");
               return;
            }

            if (m_Poster == 2)
            {
               midlet.platformRequest("http://www.portal.example/index-wap.php?m=game&c=shw_gamedetail&gameId=10543");
               return;
            }

            midlet.platformRequest("http://www.studio.example");
         }
         catch (Exception e)
         {
         }
      }
   }

   /**
    * Options screen: up and down switch between volume (0) and vibration (1). The right soft key
    * leaves.
    */
   private void handleOptionKey(int keyCode)
   {
      int gameaction = 0;
      if (keyCode != m_SoftLeft && keyCode != m_SoftRight)
      {
         gameaction = this.getGameAction(keyCode);
      }

      if (keyCode != m_SoftRight && keyCode != m_SoftRight2)
      {
         // Left and right change the selected value.
         if (gameaction != UP && keyCode != KEY_NUM2 && gameaction != DOWN && keyCode != KEY_NUM8)
         {
            if (m_MenuOption == 0) // Volume
            {
               if (keyCode != KEY_NUM4 && gameaction != LEFT)
               {
                  if (keyCode == KEY_NUM6 || gameaction == RIGHT)
                  {
                     // Volume stays within 0 to 4, and updateSound applies it.
                     m_Volume++;
                     if (m_Volume > 4)
                     {
                        m_Volume = 4;
                     }
                     updateSound();
                  }
               }
               else
               {
                  m_Volume--;
                  if (m_Volume < 0)
                  {
                     m_Volume = 0;
                  }
                  updateSound();
               }
            }
            else if (m_MenuOption == 1) // Vibrate
            {
               // Any key other than up, down or the right soft key toggles vibration. The 300 ms
               // vibrate call then acts as feedback when vibration is turned on.
               m_Vibrate = (byte) (1 - m_Vibrate);
               vibrate();
            }
         }
         else
         {
            // Up or down flips between the two rows.
            m_MenuOption = (byte) (1 - m_MenuOption);
         }
      }
      else if (m_Mode != 90)
      {
         // Outside a game, leaving returns to the main menu.
         loadScreen(12);
      }
      else
      {
         // In a game, leaving returns to the pause menu with Options selected.
         m_MenuOption = 2;
         m_Chatting = false;
      }

      // The counter restarts so the blinking starts fresh after each key.
      m_FrameStep = 0;
      this.repaint();
   }

   /**
    * Help and story screens: the right soft key returns to the menu, and up and down page.
    */
   private void handleLevelKey(int keyCode)
   {
      int gameaction = 0;
      if (keyCode != m_SoftLeft && keyCode != m_SoftRight)
      {
         gameaction = this.getGameAction(keyCode);
      }

      if (keyCode == m_SoftRight || keyCode == m_SoftRight2)
      {
         loadScreen(12);
         return;
      }

      if (m_Mode == 41)
      {
         // Changing the help page reloads its text and restarts the demo loop.
         if ((gameaction == UP || keyCode == KEY_NUM2) && m_HelpPage > 0)
         {
            levelChanged = true;
            showLevelCursor = true;
            m_DelayProcess = 0;
            m_HelpPage--;
            if (m_HelpPage < 0)
            {
               m_HelpPage = 0;
            }
            loadMessage(m_HelpPage);
            return;
         }

         if ((gameaction == DOWN || keyCode == KEY_NUM8) && m_HelpPage < 4)
         {
            levelChanged = true;
            showLevelCursor = true;
            m_DelayProcess = 0;
            m_HelpPage++;
            if (m_HelpPage > 4)
            {
               m_HelpPage = 4;
            }
            loadMessage(m_HelpPage);
            return;
         }
      }
      else if (m_Mode == 60)
      {
         // The left soft key opens the start-game popup.
         if (keyCode == m_SoftLeft || keyCode == m_SoftLeft2)
         {
            m_bIsQuit = true;
            m_DrawChat = true;
            return;
         }

         // Advance pages
         if (gameaction != DOWN && keyCode != KEY_NUM8)
         {
            // Story pages move by 10 lines (150 px), without overlap.
            if ((gameaction == UP || keyCode == KEY_NUM2) && m_ScrollY < 0)
            {
               m_ScrollY = m_ScrollY + m_MaxLineView * m_LineSpacing;
            }
         }
         else if (m_MaxLineView - m_ScrollY / m_LineSpacing < m_MessageText.length)
         {
            // Down pages only while lines remain below the view.
            m_ScrollY = m_ScrollY - m_MaxLineView * m_LineSpacing;
         }

         this.repaint();
      }
   }

   // Keys of the pause menu
   private void handleMenuKey(int keyCode)
   {
      // Pause menu: up and down wrap over entries 0 to 3, FIRE or the left soft key chooses, and
      // the right soft key resumes.
      int gameaction = 0;
      if (keyCode != m_SoftLeft && keyCode != m_SoftRight)
      {
         gameaction = this.getGameAction(keyCode);
      }

      if (keyCode == m_SoftRight || keyCode == m_SoftRight2)
      {
         m_BottomLower = true;
         m_TopLower = true;
         m_MenuY = 320;
         m_MenuOption = 0;
         m_Paused = false;
         return;
      }

      // Up from 0 wraps to 3.
      if (gameaction == UP || keyCode == KEY_NUM2)
      {
         m_MenuOption--;
         if (m_MenuOption < 0)
         {
            m_MenuOption = 3;
         }
         return;
      }

      if (gameaction == DOWN || keyCode == KEY_NUM8)
      {
         m_MenuOption++;
         if (m_MenuOption > 3)
         {
            m_MenuOption = 0;
         }
         return;
      }

      if (gameaction == FIRE || keyCode == KEY_NUM5 || keyCode == m_SoftLeft || keyCode == m_SoftLeft2)
      {
         if (m_MenuOption == 0) // Resume
         {
            m_BottomLower = true;
            m_TopLower = true;
            m_MenuY = 320;
            m_Paused = false;
            return;
         }

         // Return to the title opens the confirm popup.
         if (m_MenuOption == 1) // Return to the title screen
         {
            m_Paused = false;
            m_PopUp = true;
            m_popupCheck = true;
         }
         else if (m_MenuOption == 2) // Options
         {
            // Options open over the game with the volume row selected.
            m_MenuOption = 0;
            m_Chatting = true;
            return;
         }
         else if (m_MenuOption == 3) // Quit
         {
            // Quit opens the confirm popup.
            m_Paused = false;
            m_PopUp = true;
         }
         else
         {
            return;
         }

         // Only the popup choices reach this line.
         m_DrawChat = true;
      }
   }

   /**
    * Shop keys: left and right choose an item, FIRE buys it, and the right soft key starts the
    * next level.
    */
   private void handleShopKey(int keyCode)
   {
      int gameaction = 0;
      if (keyCode != m_SoftLeft && keyCode != m_SoftRight)
      {
         gameaction = this.getGameAction(keyCode);
      }

      if (keyCode == m_SoftRight || keyCode == m_SoftRight2)
      {
         // leave the shop and start the next level
         if (hintActive)
         {
            // In the tutorial, tip 21 is queued for the next level.
            loadMessage(21);
         }

         // Starting the next level resets the level state but keeps gold and owned items.
         playSound(1);
         m_Hold = 0;
         m_Phase = 0;
         m_BottomLower = true;
         m_TopLower = true;
         m_MenuY = 320;
         m_InShop = false;
         m_HudY = -54;
         m_MoveCount = 0;
         m_SpawnPending = false;
         m_BoardJitter = 1;
         m_BoardY = -155;
         m_CursorX = 3;
         m_ShotX = m_CursorX * 27 + 9;
         m_BombY = -1;
         m_CurBall = -1;
         m_HeldBall = -1;
         m_PlayerAnimFrame = 0;
         // Level up: prices rise by 2, so 10, 15, 20 become 12, 17, 22.
         m_Level++;
         for (int i = 0; i < 3; i++)
         {
            m_WeaponPrice[i] += 2;
         }
         m_Aim = false;
         // Even levels shorten the push interval down to 3: level 2 gives 9 and level 4 gives 8.
         if (m_Level % 2 == 0 && m_Interval > 3)
         {
            m_Interval--;
         }

         // Every third level adds a colour up to 6 and queues a story exchange.
         if (m_Level % 3 == 0 && m_BallColors < 6)
         {
            m_DialoguePending = true;
            m_BallColors++;
         }

         initBoard();

         // The target grows by 200 + 10 * level after the increment. From 200, level 2 gives 200 +
         // 220 = 420.
         if (!m_CheatMode)
         {
            m_TargetGold += 200 + m_Level * 10;
         }
         return;
      }

      int equal;
      if (gameaction == LEFT || keyCode == KEY_NUM4)
      {
         m_DelayProcess = 0;
         m_Weapon--;
         if (m_Weapon < 0)
         {
            m_Weapon = 2;
         }

         // Messages 5 to 7 describe items 0 to 2, and the text scroll restarts.
         loadMessage(m_Weapon + 5);

         // Moving left shows the gold warning when the newly selected item costs more than the
         // gold held.
         m_GoldWarning = m_Gold < m_WeaponPrice[m_Weapon] ? 0 : -1;

         // equal is 0 when the newly selected item is owned, which starts the owned notice;
         // otherwise it is -1 and the notice is hidden.
         equal = m_WeaponBuy[0] == 1 && m_Weapon == 0 || m_WeaponBuy[1] == 1 && m_Weapon == 1
               || m_WeaponBuy[2] == 1 && m_Weapon == 2 ? 0 : -1;
      }
      else if (gameaction == RIGHT || keyCode == KEY_NUM6)
      {
         m_DelayProcess = 0;
         m_Weapon++;
         if (m_Weapon > 2)
         {
            m_Weapon = 0;
         }

         loadMessage(m_Weapon + 5);

         equal = m_WeaponBuy[0] == 1 && m_Weapon == 0 || m_WeaponBuy[1] == 1 && m_Weapon == 1
               || m_WeaponBuy[2] == 1 && m_Weapon == 2 ? 0 : -1;
      }
      else
      {
         // Other keys do nothing in the shop.
         if (keyCode != m_SoftLeft && keyCode != m_SoftLeft2 && gameaction != FIRE
               && keyCode != KEY_NUM5)
         {
            return;
         }

         // buy the selected item
         if (m_WeaponBuy[0] == 0 && m_Weapon == 0 && m_Gold >= m_WeaponPrice[0])
         {
            m_Gold -= m_WeaponPrice[0];
            m_WeaponBuy[0] = 1;
         }
         else if (m_WeaponBuy[1] == 0 && m_Weapon == 1 && m_Gold >= m_WeaponPrice[1])
         {
            m_Gold -= m_WeaponPrice[1];
            m_WeaponBuy[1] = 1;
         }
         else if (m_WeaponBuy[2] == 0 && m_Weapon == 2 && m_Gold >= m_WeaponPrice[2])
         {
            m_Gold -= m_WeaponPrice[2];
            m_WeaponBuy[2] = 1;
         }
         else if (m_Gold < m_WeaponPrice[m_Weapon])
         {
            // Out of gold
            m_GoldWarning = 0;
         }

         // m_OwnedWarning is set to 0, showing the "owned" notice, only when the selected item is
         // now owned.
         if ((m_WeaponBuy[0] != 1 || m_Weapon != 0) && (m_WeaponBuy[1] != 1 || m_Weapon != 1)
               && (m_WeaponBuy[2] != 1 || m_Weapon != 2))
         {
            // If the item is still not owned, the owned notice keeps its value.
            return;
         }

         // Buying, or pressing FIRE on an owned item, shows the owned notice.
         equal = 0;
      }

      m_OwnedWarning = equal;
   }

   /**
    * Live play keys: the left soft key pauses, 1 to 3 fire owned items, 4 and 6 move, and 5 picks
    * up or throws.
    */
   private void handleGameKey(int keyCode)
   {
      int gameaction = 0;
      if (keyCode != m_SoftLeft && keyCode != m_SoftRight)
      {
         gameaction = this.getGameAction(keyCode);
      }

      if (keyCode == m_SoftLeft || keyCode == m_SoftLeft2)
      {
         // pause
         stopSounds();
         m_BottomRaise = true;
         m_TopRaise = true;
         m_MenuY = 286;
         m_Paused = true;
         m_MenuOption = 0;
      }
      else if (keyCode == KEY_NUM1 && m_Hold != 1 && m_WeaponBuy[0] == 1)
      {
         // Thundering scroll
         for (int i = 0; i < 64; i++)
         {
            // Items land in the topmost empty cell of the cursor column, like a thrown ball. Keys
            // 1, 2 and 3 fire the scroll, the elixir and the orb, and a column with no empty cell
            // takes no shot.
            if (i % 8 == m_CursorX && m_Grid[i] == -1)
            {
               // Firing an item plays the throw sound, clears any thrown colour and queues the
               // shot for updateGame.
               playSound(5);
               m_PlayerAnimFrame = 3;
               m_ShotX = m_CursorX * 27 + 9;
               m_BombY = 0;
               m_Grid[i] = 6;
               m_CurBall = -1;
               m_ChainTurn = 1;
               // The item is used up.
               m_WeaponBuy[0] = 0;
               break;
            }
         }
      }
      else if (keyCode == KEY_NUM2 && m_Hold != 1 && m_WeaponBuy[1] == 1)
      {
         // Vipers' elixir
         for (int i = 0; i < 64; i++)
         {
            if (i % 8 == m_CursorX && m_Grid[i] == -1)
            {
               playSound(5);
               m_PlayerAnimFrame = 3;
               m_ShotX = m_CursorX * 27 + 9;
               m_BombY = 0;
               // Same as the scroll, placing an elixir (7).
               m_Grid[i] = 7;
               m_CurBall = -1;
               m_ChainTurn = 1;
               m_WeaponBuy[1] = 0;
               break;
            }
         }
      }
      else if (keyCode == KEY_NUM3 && m_Hold != 1 && m_WeaponBuy[2] == 1)
      {
         // Blasphemous orb
         for (int i = 0; i < 64; i++)
         {
            if (i % 8 == m_CursorX && m_Grid[i] == -1)
            {
               playSound(5);
               m_PlayerAnimFrame = 3;
               m_ShotX = m_CursorX * 27 + 9;
               m_BombY = 0;
               // Same as the scroll, placing an orb (8).
               m_Grid[i] = 8;
               m_CurBall = -1;
               m_ChainTurn = 1;
               m_WeaponBuy[2] = 0;
               break;
            }
         }
      }
      else if (m_MoveCount % m_Interval != 0 || !m_SpawnPending)
      {
         // Moves and throws are ignored while a push is due.
         if (gameaction == LEFT || keyCode == KEY_NUM4)
         {
            // The first step happens at once; the timer repeats every 3 ticks while the key is
            // held.
            m_bLeftHold = true;
            m_KeyRepeatTimer = 0;
            if (m_bLeftHold)
            {
               m_PlayerAnimFrame = 2;
               m_CursorX--;
               if (m_CursorX < 0)
               {
                  m_CursorX = 0;
               }
            }
         }
         else if (gameaction == RIGHT || keyCode == KEY_NUM6)
         {
            m_bRightHold = true;
            m_KeyRepeatTimer = 0;
            if (m_bRightHold)
            {
               m_PlayerAnimFrame = 2;
               m_CursorX++;
               if (m_CursorX > 7)
               {
                  m_CursorX = 7;
               }
            }
         }
         else if ((gameaction == FIRE || keyCode == KEY_NUM5) && m_ChainTurn == 0
               && (m_MoveCount % m_Interval < m_Interval - 1 || m_FrameStep % 12 < 11))
         {
            // FIRE is refused while a shot is being resolved and on the last tick before a push.
            if (m_Hold == 0)
            {
               // pick up the lowest ball of the column
               for (int i = 0; i < 64; i++)
               {
                  // The lowest ball is the last filled cell with an empty cell below it. A ball in
                  // the bottom row cannot be picked, since i + 8 < 64 fails.
                  if (i % 8 == m_CursorX && m_Grid[i] != -1 && i + 8 < 64 && m_Grid[i + 8] == -1)
                  {
                     playSound(4);
                     m_PlayerAnimFrame = 3;
                     m_HeldBall = m_Grid[i];
                     m_Grid[i] = -1;
                     m_Hold = 1;

                     // In the tutorial, the first pick-up shows tip 19.
                     if (m_PickTip)
                     {
                        loadMessage(19);
                        m_TipShown = true;
                        m_PickTip = false;
                     }

                     break;
                  }
               }
            }
            else if (m_Hold == 1)
            {
               // throw the held ball into the column
               for (int i = 0; i < 64; i++)
               {
                  // The ball lands in the topmost empty cell of the column, directly below the
                  // lowest ball.
                  if (i % 8 == m_CursorX && m_Grid[i] == -1)
                  {
                     playSound(5);
                     m_PlayerAnimFrame = 3;
                     m_ShotX = m_CursorX * 27 + 9;
                     m_BombY = 0;
                     m_CurBall = m_HeldBall;
                     m_HeldBall = -1;
                     // The landed ball is marked 9 with its colour in m_CurBall, so updateGame can
                     // find it and match its colour.
                     m_Grid[i] = 9;
                     m_ChainTurn = 1;
                     m_Hold = 0;
                     break;
                  }
               }
            }
         }
      }

      // Repaints right away instead of waiting for the next tick.
      this.repaint();
   }
}
