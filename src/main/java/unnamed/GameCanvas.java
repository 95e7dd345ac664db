package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import com.ea.hphbp.HPHBP_MIDlet;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose own thread runs the frame loop in run(). Nearly all state is static, so
 * every instance shares it, and the last one constructed becomes instance.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable, Screen {
   private static boolean paused = false;
   private static int frameDelta;
   private static GameCanvas instance;
   static int keyState;
   private static int flagsPressed;
   private static int flagsTapped;
   private static int keysReleased;
   private static int keysDown;
   private static int keyRepeatMask;
   private static int keysUp;
   private static int inputLockFrames;
   private static boolean dialogOpen;
   private static long lastFrameTime;
   private static long gcFrameCount = 0L;
   private static int updateCount;
   private static int phase;
   private static int gameState;
   private static int stateAfterLoad;
   private static int splashTimeLeft;
   private static boolean repeatUpdate = false;
   private static Image backBuffer;
   private static Graphics backGraphics;
   private static boolean frameReady;
   private static int bufferSlot;
   private static int[] entryOffsets;
   private static byte[][] entryData;
   private static DataInputStream dataStream;
   private static int streamPos;
   private static int currentEntry;
   private static byte[] buffer;
   private static int bufferPos;
   private static byte[][] slotBuffers;
   private static int[] savedPositions;
   private static boolean gameReady;
   private static final String[] recordNames = {"HPHBP_OPTIONS", "HPHBP_SAVE"};
   /**
    * Visible width rounded up to whole 32-pixel tiles, plus one more because a view scrolled part
    * way straddles an extra column. Example: a width of 240 gives (240 + 31) / 32 = 8, plus 1 = 9
    * columns, so 288 pixels.
    */
   private static int mapCols = (Screen.VIEW_WIDTH + 32 - 1) / 32 + 1;
   /**
    * Same rounding for rows. Example: a height of 200 gives (200 + 31) / 32 = 7, plus 1 = 8 rows,
    * so 256 pixels.
    */
   private static int mapRows = (Screen.VIEW_HEIGHT + 32 - 1) / 32 + 1;
   /**
    * Columns times 32, as a shift by 5.
    */
   private static int mapPixelWidth = mapCols << 5;
   private static int mapPixelHeight = mapRows << 5;
   static int viewLeft;
   static int viewTop;
   private static boolean fullRedrawPending;
   private static int screenW;
   private static int screenH;
   private static int splitX;
   private static int splitY;
   private static int lastViewX;
   private static int lastViewY;
   private static int bufferOriginX;
   private static int bufferOriginY;
   private static int bufferW;
   private static int bufferH;
   private static int dirtyCount;
   private static Effect[] dirtyRects;
   private static int scrollState;
   private static int cameraState;
   private static int stateBeforeShake;
   private static int minX;
   private static int minY;
   private static int maxX;
   private static int maxY;
   private static int[] blockedRects;
   private static byte[] rectOnStack;
   private static int blockedCount;
   private static int cameraTargetX;
   private static int cameraTargetY;
   private static int focusX;
   private static int focusY;
   private static Sprite activeSprite;
   private static int focusOffsetX;
   private static int focusOffsetY;
   private static int panSteps;
   private static int shakeFramesLeft;
   private static int shakeAmplitude;
   private static int savedCameraX;
   private static int savedCameraY;
   private static int curX;
   private static int curY;
   private static int goalX;
   private static int goalY;
   static Sprite[] sprites;
   static int spriteCount;
   private static Sprite[] actorPool;
   private static int poolSize;
   private static short[] actorSlots;
   private static int actorSlotCount;
   static Sprite player;
   static Sprite target;
   private static int spawnX;
   private static int spawnY;
   private static int spawnDir;
   static int sceneStartX;
   static int sceneStartY;
   static int activeFlags;
   private static int flagOnClose;
   private static int returnState;
   private static boolean journalOpen;
   private static ByteBuffer textBuffer;
   private static short[] lineTable;
   private static short[] questTable;
   private static int questCount;
   private static int startedQuests;
   private static int journalCursor;
   private static int journalVisibleLines;
   private static int journalScrollLine;
   public static boolean journalMark;
   static byte[] pickupCounts;
   private static int bannerScroll;
   private static int delayTicks;
   private static int dialogTitle;
   private static int dialogLinesPerPage;
   private static int pageIndex;
   private static int dialogPageCount;
   private static int upperSpeaker;
   private static int upperLinesPerPage;
   private static int upperPage;
   private static int upperPageCount;
   private static ByteBuffer upperText;
   private static short[] upperLines;
   private static int lowerSpeaker;
   private static int lowerLinesPerPage;
   private static int lowerPage;
   private static int lowerPageCount;
   private static ByteBuffer lowerText;
   private static short[] lowerLines;
   private static int activeSide;
   private static int menuFlag;
   private static int choice;
   private static int confirmKey;
   private static int cancelKey;
   private static boolean blankBackdrop;
   private static short[] focusTable;
   private static int focusIndex;
   private static int focusMask;
   private static ByteBuffer focusLabel;
   private static ByteBuffer focusOptionText;
   private static int animPos;
   private static int animEnd;
   private static int animStep;
   private static boolean inGameMenu;
   private static int pauseMenuIndex;
   private static short[] pauseMenuTexts;
   private static int wipeStep;
   private static int pendingNext;
   private static boolean invertBars;
   private static int resultsTopRow;
   private static int resultsLastRow;
   private static int resultsLastDrawn;
   private static int taskTimeLeft;
   private static int[] drawOrderA;
   private static int[] sortKeys;
   private static int[] drawOrderB;
   private static int loadProgress;
   private static int loadTotal;
   private static short[] menuTitles;
   private static short[] menuSoftKeys;
   private static short[][] menuItems;
   private static int stackTop;
   private static int[] menuStack;
   private static int[] menuCursors;
   private static ByteBuffer measureBuffer;
   static int[] coords;
   private static int[] sineTable;
   private static int[][] angleTable;
   private static int[][] curveBuffers;
   private static byte[][] curveLinkBuffers;
   private static int curveBufferIndex;
   private static int[] curveX0;
   private static int[] curveY0;
   private static int[] curveX1;
   private static int[] curveY1;
   private static byte[] curveNextA;
   private static int[] prevCurveX0;
   private static int[] prevCurveY0;
   private static int[] prevCurveX1;
   private static int[] prevCurveY1;
   private static byte[] prevCurveNext;
   private static int curvePointCount;
   private static int curveJitter;
   private static int curveFlatness;
   private static byte[] walkStepX;
   private static byte[] walkStepY;
   private static long randomSeed;
   public static int movedX;
   public static int movedY;
   private static int[] hitBounds;
   public static int hitSpriteIndex;
   public static int selectedItem;
   private static int languageCount;
   private static int languageIndex;
   private static ByteBuffer scratchText;
   public static Object font;
   private static Object highlightFont;
   private static Object titleFont;
   private static int cursorSlot;
   private static byte[] initialSheetFlags;
   private static short[][] archiveSheets;
   private static byte[] tilesetSheets;
   static TileRenderer[] spriteSheets;
   private static int loadSteps;
   private static int loadingArchive;
   private static int loadingPairPos;
   private static int neededArchives;
   private static int openedArchives;
   private static short[] levelHeaders;
   private static short[][] levelTable;
   static int levelIndex;
   private static int savedLevel;
   private static int unlockedLevels;
   public static final byte[][] levelSlots;
   private static int savedSlotCode;
   static int activeSlot;
   private static int targetSlot;
   private static int targetTileMap;
   private static int targetScene;
   private static Image iconImage;
   private static int frameIndex;
   private static int tilePaletteSize;
   private static short[] tilePalette;
   private static byte[] mapCells;
   private static int mapTileCols;
   private static int mapTileRows;
   private static int mapArea;
   private static int mapWidth;
   private static int mapHeightPixels;
   private static byte[] collisionMap;
   private static int collisionCols;
   private static int collisionRows;
   private static int cellCount;
   private static int activeRenderer;
   private static short[][] scriptCode;
   private static short[][] scriptSlots;
   private static int scriptCount;
   public static short[] scriptGlobals;
   private static short groupCount;
   private static short[][] sequenceDefs;
   private static short[][] activeSequences;
   private static short currentSlot;
   private static short[][] sequenceTracks;
   public static int subPhase;
   public static int phaseTimer;
   private static int miniGameResult;
   private static int chaseProgress;
   private static int driftX;
   private static int driftY;
   private static int accelX;
   private static int accelY;
   private static int shotMode;
   private static int chargeStart;
   private static int chargeEnd;
   private static int shotRangeMin;
   private static int shotRangeMax;
   private static short[] cardLevelParams;
   private static short[][] formations;
   private static int[] symbolCounts;
   private static int sideA;
   private static int sideB;
   private static byte[] deckCards;
   private static int count;
   private static int cursorIndex;
   private static int level;
   private static int rivalGrabTime;
   private static int stackCountA;
   private static byte[] stackCardsA;
   private static int stackCountB;
   private static byte[] stackCardsB;
   private static int cardX;
   private static int cardY;
   private static Sprite highlightedTile;
   private static Sprite turnedTile;
   private static Sprite blastTileA;
   private static Sprite blastTileB;
   private static int formationIndex;
   private static int formationCol;
   private static int bonusScore;
   private static int bonusStep;
   private static short[] arenaAreas;
   private static int ballSkill;
   private static int arenaType;
   private static int ballCount;
   private static int ballDataLength;
   private static int[] ballData;
   private static byte[] contactPairs;
   private static boolean contactFound;
   private static int playerBall;
   private static int opponentBall;
   private static int scrollTargetX;
   private static int aimAngle;
   private static int aimTurnSpeed;
   private static int nextBallPhase;
   private static int pocketedCount;
   private static int scoreB;
   private static int scoreA;
   private static int shotPower;
   private static int powerStep;
   private static int ballsPlayed;
   private static int arenaX;
   private static int arenaY;
   private static int aimLineX1;
   private static int aimLineY1;
   private static int aimLineX2;
   private static int aimLineY2;
   private static byte[] workBytes;
   private static byte[][] byteRows;
   private static byte[] slotSavedFlags;
   private static short savedActorCount;
   private static byte[] roomGraph;
   private static int roomGraphBytes;
   private static short markerCount;
   private static short[] markerTable;
   public static int markerType;
   private static int markerOffset;
   public static int markerPointX;
   public static int markerPointY;
   private static int[] overlayMask;
   private static int[] overlayPixels;
   private static int overlayColorCount;
   private static int[] overlayColors;
   private static byte[] multiplyTable;
   private static int[] colorRamps;
   private static int[][] overlayRamps;
   private static short overlayCount;
   public static short[] overlayEntries;
   private static int overlayAmbient;
   private static int overlayOffsetX;
   private static int overlayOffsetY;
   static boolean battleMode;
   private static short[] pathTree;
   static boolean flyingOut;
   private static Sprite exitSprite;
   private static Sprite portalSprite;
   private static int flySpeed;
   private static int exitSpriteFineY;
   private static int portalSpriteFineY;
   private static final HelpScreen helpScreen;
   private static byte soundFlags;
   private static GameFlow gameFlow;
   private static byte[][] soundData;
   private static long lastSoundTime;
   private static int optionsRow;
   private static short[] optionLabelIds;
   private static short[] listItems;
   private static int listPageHeight;
   private static int listSelection;
   private static int listSize;
   private static byte tutorialsShown;
   private static int helpFlags;
   private static Sprite actionTarget;
   private static Sprite actionActor;
   private static ByteBuffer pendingHintText;
   private static int hintKeyMask;
   private static int helpFrame;
   private static int[] helpOffsets;
   private static boolean clearPending;
   private static ByteBuffer aboutText;
   private static short[] aboutLines;
   private static int aboutFirstLine;
   private static int aboutLineCount;
   private static int aboutPageLines;
   private static int levelTitleText;
   private static int introPageLines;
   private static int introPage;
   private static int introPageCount;
   private static boolean levelTimerRunning;
   private static int levelTimeMs;
   private static short ballGameWins;
   private static short cardAndPairsWins;
   private static short bonusCount;
   private static short hintsUsed;
   public static short pointsCount;
   private static short extrasCount;
   private static String[] cheatCodes;
   private static boolean cheatsEnabled;
   private static char[] charBuffer;
   private static int charCount;
   private static int cheatListTimer;
   private static int cheatToggles;
   private static int fontTestChoice;
   private static int fontTestTextId;
   private static int fontTestReturnState;
   private static Object pendingObject;
   static {
      slotBuffers = new byte[4][];
      savedPositions = new int[4];
      gameReady = false;
      sprites = null;
      spriteCount = 0;
      screenW = Screen.VIEW_WIDTH;
      screenH = Screen.VIEW_HEIGHT;
      dirtyRects = new Effect[24];
      cameraState = 0;
      blockedRects = new int[32];
      rectOnStack = new byte[8];
      blockedCount = 0;
      cameraTargetX = 0;
      cameraTargetY = 0;
      focusX = 0;
      focusY = 0;
      flagOnClose = -1;
      journalOpen = false;
      textBuffer = new ByteBuffer();
      lineTable = new short[64];
      questTable = new short[80];
      journalMark = true;
      short[] menuIcons = {182, 180, -1, 190, 192, 171, -1, -1, -1, 193, 181, 188, -1, 185, 183};
      pickupCounts = new byte[15];
      dialogTitle = Integer.MIN_VALUE;
      upperText = new ByteBuffer();
      upperLines = new short[64];
      lowerText = new ByteBuffer();
      lowerLines = new short[64];
      blankBackdrop = false;
      focusTable = new short[]{208, -1, 204, 201, 211, 205, 199, 210, 195, 206, -1, 202, 212, -1, 197, 209, 203, 198};
      focusIndex = 6;
      focusLabel = null;
      focusOptionText = new ByteBuffer();
      animPos = 0;
      animEnd = 0;
      animStep = 4;
      inGameMenu = false;
      pauseMenuTexts = new short[]{228, 229, 222, 223, 267};
      invertBars = false;
      resultsTopRow = 0;
      resultsLastRow = 0;
      resultsLastDrawn = 0;
      drawOrderA = new int[130];
      sortKeys = new int[130];
      drawOrderB = new int[130];
      loadProgress = 0;
      loadTotal = 0;
      menuTitles = new short[]{282, 220};
      menuSoftKeys = new short[]{291, 226, 291, 249};
      menuItems = new short[][]{{220, 228, 225, 222, 223, 224}, {152, 153, 154, 155, 156, 157, 158}};
      menuStack = new int[2];
      menuCursors = new int[2];
      measureBuffer = new ByteBuffer("");
      coords = new int[4];
      sineTable = new int[91];
      new Random();
      angleTable = new int[][]{null, null, {10000}, null, {4142, 10000, 24142}, null, {2679, 5773, 10000, 17320, 37320}};
      curveBufferIndex = -1;
      walkStepX = new byte[]{11, 9, 4, 0, -4, -9, -11, -9, -4, 0, 4, 9};
      walkStepY = new byte[]{0, -4, -9, -11, -9, -4, 0, 4, 9, 11, 9, 4};
      randomSeed = 0L;
      languageIndex = -1;
      cursorSlot = 0;
      initialSheetFlags = new byte[]{32, 32, 32, 32, 32, 33, 32, 32, 32, 32, 32, 0, 32, 32, 32, 16, 18, 32, 32, 32, 32, 16, 32, 32, 32, 0, 32, 32, 32, 32, 32, 32, 32, 32, 32, 35, 0, 32, 32, 32, 32, 34, 32, 32, 32, 16, 33, 32, 32, 32, 32, 32, 32, 0, 16, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 33, 0, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32};
      archiveSheets = new short[][]{{0, 0, 2, 1, 4, 2, 6, 6, 8, 18, 10, 19, 12, 20}, {0, 28, 2, 30, 4, 31, 6, 32, 8, 34, 10, 35, 15, 38, 17, 39, 19, 41}, {0, 11, 1, 36, 2, 43, 4, 51, 6, 63, 8, 68, 10, 69, 12, 12, 14, 58}, {0, 5, 3, 65, 6, 16, 8, 24, 10, 42, 12, 47, 14, 23, 16, 57, 18, 26}, {0, 10, 2, 37, 4, 3, 6, 46, 9, 9, 11, 13, 13, 60, 15, 54, 17, 40, 19, 71}, {0, 56, 2, 48, 4, 62, 6, 4, 8, 61, 10, 70, 12, 55, 14, 64, 16, 59, 18, 44, 20, 7, 22, 17, 24, 8, 26, 14, 28, 22, 30, 72, 32, 52, 34, 29, 36, 75, 38, 76, 40, 77, 42, 78, 44, 79}, {0, 80, 2, 2}};
      tilesetSheets = new byte[]{75, 76, 77, 78, 79};
      spriteSheets = new TileRenderer[81];
      levelHeaders = new short[]{0, 8, 15, 0, 300, 152, 318, 0, 3, 1, 9, 16, 0, 400, 153, 353, 0, 4, 2, 10, 17, 64, 500, 154, 410, 1, 5, 3, 11, 18, 1, 600, 155, 429, 0, 6, 4, 12, 19, 2, 700, 156, 488, 0, 7, 5, 13, 20, 70, 800, 157, 519, 1, 8, 6, 14, 21, 56, 1000, 158, 535, 1, 9, 7, -1, -1, 1, -1, 0, 0, 0, -1};
      levelTable = new short[][]{{0, 34}, {34, 61}, {61, 99}, {99, 108}, {108, 131}, {131, 150}, {150, 152}, {152, 168}};
      levelIndex = -1;
      savedLevel = -1;
      unlockedLevels = 1;
      levelSlots = new byte[][]{{0, 0, 0, 1, 1, 4, 14, 4, 12, 16, 21, 32, 2, 6, 17, 3, 7, 21, 7, 10, 30, 51, 8, 24}, {0, 0, 1, 1, 1, 5, 12, 3, 9, 121, 22, 36, 14, 5, 13, 16, 21, 33, 2, 6, 18, 3, 7, 22, 51, 8, 25, 5, 9, 28, 7, 11, 31}, {59, 19, 49, 61, 20, 50, 63, 23, 51, 64, 24, 52}, {0, 0, 2, 1, 1, 6, 14, 4, 14, 16, 21, 34, 2, 6, 19, 3, 7, 23, 51, 8, 26, 54, 13, 39, 55, 14, 41, 56, 15, 43}, {0, 0, 3, 1, 1, 7, 12, 2, 10, 14, 4, 15, 15, 12, 38, 16, 21, 35, 2, 6, 20, 51, 8, 27, 5, 9, 29, 57, 16, 45}, {70, 17, 48, 60, 17, 46, 62, 18, 47}, {1, 1, 8, 12, 2, 11, 14, 4, 16, 54, 13, 40, 55, 14, 42, 56, 15, 44, 121, 25, 37, 65, 26, 53, 66, 27, 54}, {122, 34, 68}};
      savedSlotCode = Integer.MIN_VALUE;
      activeSlot = Integer.MIN_VALUE;
      frameIndex = 0;
      activeRenderer = -1;
      cardLevelParams = new short[]{15, 20, 50, 70, 0, 10, 29, 63, 10, 20, 40, 80, 0, 10, 29, 63, 8, 15, 30, 90, 5, 10, 29, 63, 6, 15, 0, 100, 6, 12, 29, 63};
      formations = new short[][]{{4, 28, 55, 4, 28, 56, 4, 28, 57, 4, 28, 58}, {4, 28, 59, 4, 28, 60, 4, 28, 61, 4, 28, 62}};
      symbolCounts = new int[4];
      deckCards = new byte[20];
      stackCardsA = new byte[10];
      stackCardsB = new byte[10];
      arenaAreas = new short[]{30, 64, 31, 65, 32, 66, 33, 67};
      aimLineX1 = 0;
      aimLineY1 = 0;
      aimLineX2 = 0;
      aimLineY2 = 0;
      workBytes = new byte[1024];
      byteRows = new byte[20][];
      slotSavedFlags = new byte[20];
      roomGraph = new byte[150];
      roomGraphBytes = 0;
      markerCount = 0;
      markerTable = new short[120];
      markerType = Integer.MIN_VALUE;
      markerOffset = Integer.MIN_VALUE;
      markerPointX = Integer.MIN_VALUE;
      markerPointY = Integer.MIN_VALUE;
      battleMode = false;
      flyingOut = false;
      exitSprite = null;
      portalSprite = null;
      flySpeed = 0;
      exitSpriteFineY = 0;
      portalSpriteFineY = 0;
      helpScreen = new HelpScreen(Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
      soundFlags = 0;
      gameFlow = GameFlow.getInstance();
      lastSoundTime = -1L;
      optionLabelIds = new short[]{293, 292, 300, 299, 3, 255};
      listItems = new short[]{-1, 285, 241, -1, 242, 253, -1, 278, 287, -1, 239, 229, -2, 236, 254, -1, 311, 312, -2, 281, 313, -2, 31, -2, 32, -2, 37, -2, 33, -2, 314, -2, 315, -2, 157, 316, -2, 93, 94, 95, -2, 105, 106, 107, -2, 96, 97, 98, -2, 99, 100, 101, -2, 102, 103, 104, -2, 108, 109, -1, 110, -2, 108, 111, -1, 112};
      tutorialsShown = 0;
      helpFlags = 0;
      actionTarget = null;
      actionActor = null;
      pendingHintText = null;
      helpFrame = 0;
      helpOffsets = new int[]{0, -60, 30, -30, 0, 15, -30, -30};
      clearPending = false;
      levelTitleText = Integer.MIN_VALUE;
      levelTimerRunning = true;
      cheatCodes = new String[]{"1234", "2345", "3456", "4567", "5678", "1337"};
      cheatsEnabled = false;
      charBuffer = new char[10];
      fontTestChoice = 0;
      fontTestTextId = 318;
      fontTestReturnState = -1;
      pendingObject = null;
   }

   public GameCanvas() {
      this.setFullScreenMode(true);
      instance = this;
      // Shows this canvas and starts the game thread. Each construction starts another thread
      // running run().
      Display.getDisplay(HPHBP_MIDlet.instance).setCurrent(this);
      (new Thread(this)).start();
   }

   protected final void showNotify() {
      Thread.yield();
      resumeGame();
   }

   protected final void hideNotify() {
      // A collection runs before the game is paused.
      System.gc();
      Thread.yield();
      pauseGame();
   }

   /**
    * Shows the canvas again. It resumes only when paused, so calling it while running does not
    * trigger the one-second delay or the input lockout. A canvas still shown is not set again:
    * MicroEmulator then hides it after showing it, which pauses the game.
    */
   public final void reattachDisplay() {
      if (Display.getDisplay(HPHBP_MIDlet.instance).getCurrent() != this) {
         Display.getDisplay(HPHBP_MIDlet.instance).setCurrent(this);
      }
      if (paused) {
         resumeGame();
      }
   }

   private static void resumeGame() {
      try {
         // The caller waits one second before the state changes. An interrupted sleep is ignored
         // and the resume still happens.
         Thread.sleep(1000L);
      } catch (Exception ignored) {
      }

      paused = false;
      // Restarts frame timing, so the first frame after a resume does not see the whole pause as
      // its frameDelta.
      lastFrameTime = System.currentTimeMillis();
      // Clears keys held across the pause and ignores presses for the next five frames.
      lockInput(5);
   }

   public static void pauseGame() {
      try {
         Thread.sleep(1000L);
      } catch (Exception ignored) {
      }

      paused = true;
      stopSound();
      // In states 13, 16, 17 and 18 pausing also clears flag 1, sets flag 5 and drops a pending
      // clear. In state 13 it also clears flag 4.
      if (gameState == 13 || gameState == 16 || gameState == 17 || gameState == 18) {
         if (gameState == 13) {
            clearFlag(4);
         }

         clearFlag(1);
         clearPending = false;
         setFlag(5);
      }

      // Clears the key masks. The lockout length set here is replaced by resumeGame, because it
      // only counts down while not paused.
      lockInput(10);
   }

   public static void saveOptions() {
      // Does nothing until gameReady is set.
      if (gameReady) {
         transferRecord(0, true);
      }

   }

   /**
    * True while the key is held down.
    */
   private static boolean isHeld(int flag) {
      return (keyState & flag) != 0;
   }

   /**
    * True only on the frame the key went down.
    */
   private static boolean isPressed(int flag) {
      return (flagsPressed & flag) != 0;
   }

   /**
    * True on the frame the key went down or on any frame it repeated while held.
    */
   private static boolean isTapped(int flag) {
      return (flagsTapped & flag) != 0;
   }

   // Ignores input for the given number of frames and clears all key masks.
   static void lockInput(int transition) {
      inputLockFrames = transition;
      keyState = 0;
      flagsPressed = 0;
      flagsTapped = 0;
      keysReleased = 0;
      keysDown = 0;
      keyRepeatMask = 0;
      keysUp = 0;
   }

   protected final void keyPressed(int keyCode) {
      // Presses during the lockout are dropped completely, including the forwarding to helpScreen.
      if (inputLockFrames > 0) {
         return;
      }

      // In states 22 and 7 the raw key code also goes to helpScreen, as well as to the key mask
      // below.
      if (gameState == 22 || gameState == 7) {
         helpScreen.handleKey(keyCode);
      }

      int flag = keyToFlag(keyCode);
      keysDown |= flag;
   }

   protected final void keyRepeated(int keyCode) {
      if (inputLockFrames > 0) {
         return;
      }

      // Repeats collect in keyRepeatMask. The frame loop turns them into flagsTapped only for keys
      // that are still held.
      keyRepeatMask |= keyToFlag(keyCode);
   }

   /**
    * Releases are recorded even during the lockout, so a key pressed before it cannot stay held.
    */
   protected final void keyReleased(int keyCode) {
      keysUp |= keyToFlag(keyCode);
   }

   // Maps a key code to its bit in the key masks; 0 for keys that are not used.
   private static int keyToFlag(int keyCode) {
      if (keyCode == -1) {
         return 1024;
      } else if (keyCode == -2) {
         return 2048;
      } else if (keyCode == -3) {
         return 4096;
      } else if (keyCode == -4) {
         return 8192;
      } else if (keyCode == -5) {
         return 16384;
      } else if (keyCode == -6) {
         return 32768;
      } else if (keyCode == -7) {
         return 65536;
      } else if (keyCode == -5) {
         return 131072;
      } else {
         switch(keyCode) {
         case 35:
            return 524288;
         case 42:
            return 262144;
         case 48:
            return 1;
         case 49:
            return 2;
         case 50:
            return 4;
         case 51:
            return 8;
         case 52:
            return 16;
         case 53:
            return 32;
         case 54:
            return 64;
         case 55:
            return 128;
         case 56:
            return 256;
         case 57:
            return 512;
         default:
            return 0;
         }
      }
   }

   /**
    * Enters state 0, then loops for the rest of the program and never returns.
    */
   public final void run() {
      setState(0);
      TileRenderer.count++;
      Sprite.count++;
      dialogOpen = false;
      lastFrameTime = System.currentTimeMillis();

      long elapsed;
      while(true) {
         while(true) {
            while(true) {
               Thread.yield();
               // While paused the loop only yields. No frame advances and the input lockout in
               // inputLockFrames does not count down.
               if (!paused) {
                  long startTime;
                  // Time since the previous frame. resumeGame resets lastFrameTime, so time spent
                  // paused is not counted here.
                  frameDelta = (int)((startTime = System.currentTimeMillis()) - lastFrameTime);
                  lastFrameTime = startTime;
                  // Counts down the lockout set by lockInput by one per frame, until it
                  // reaches 0.
                  if (inputLockFrames > 0) {
                     --inputLockFrames;
                  }

                  // Held keys, newly pressed keys, and pressed-or-repeated keys for this frame.
                  int prevKeys = keyState;
                  // Releases are removed before this frame's presses are added, so a key pressed
                  // and released within one frame still counts as held and pressed here.
                  // flagsPressed is keys down now but not last frame. flagsTapped adds held keys
                  // that repeated. Example: previous 4, up 4, down 16 gives keyState 16,
                  // flagsPressed 16.
                  flagsTapped = (flagsPressed = (keyState = (keyState &= ~keysUp) | keysDown) & ~prevKeys) | keyState & keyRepeatMask;
                  // keysReleased holds every key released since the last frame, before the masking
                  // below.
                  keysReleased = keysUp;
                  // Only releases of keys that were also pressed this frame are kept, so the
                  // release of a quick tap takes effect on the next frame instead of being lost.
                  keysUp &= keysDown;
                  // Event masks start empty for the next frame; the key callbacks OR into them
                  // between frames.
                  keysDown = keyRepeatMask = 0;
                  frameReady = false;

                  // update runs again within the same frame as long as repeatUpdate stays set, so
                  // the painted frame shows the settled state.
                  do {
                     updateFrame();
                  } while(repeatUpdate);

                  frameReady = true;
                  repaint();
                  // Blocks until the pending paint has finished, so the next update never runs
                  // while the frame is being drawn.
                  serviceRepaints();
                  // Every 100 frames the loop asks for a collection. The counter returns to 0 so
                  // it stays small.
                  if ((gcFrameCount += 1L) % 100L == 0L) {
                     System.gc();
                     Thread.yield();
                     gcFrameCount = 0L;
                  }

                  // Keeps each frame at least 100 ms long outside states 0 and 5.
                  if (gameState != 0 && gameState != 5) {
                     try {
                        // Waits until at least 100 ms have passed since the frame began. The
                        // elapsed >= 0 test ends the wait if the clock steps backwards. An
                        // interrupted sleep ends the wait early.
                        while((elapsed = System.currentTimeMillis() - startTime) >= 0L && elapsed < 100L) {
                           Thread.sleep(0L);
                        }
                     } catch (Exception ignored) {
                     }
                  }
               }
            }
         }
      }
   }

    /**
     * Runs the entry work for the target state, then switches to it. When called from inside
     * updateFrame, the rest of the current case still runs this frame.
     */
    private static void setState(final int newState)
    {
        switch (newState)
        {
        case 1:
        case 2:
        {
            final TileRenderer renderer;
            if (newState == 1)
            {
                (renderer = spriteSheets[0]).loadImage("/logo.png");
                // splashTimeLeft is reduced by frameDelta each frame in states 1 and 2.
                splashTimeLeft = 3000;
            }
            else
            {
                renderer = spriteSheets[1];
                splashTimeLeft = 3000;
            }
            clearScreen();
            TileRenderer.setGraphics(backGraphics);
            renderer.drawCells(0, Screen.VIEW_WIDTH / 2, Screen.VIEW_HEIGHT / 2, 0);
            break;
        }

        case 5:
            clearScreen();
            TileRenderer.setGraphics(backGraphics);
            spriteSheets[2].drawAnchored(0, 0, 0, 0, 0);
            spriteSheets[80].drawCells(0, 0, 0, 0);
            // Cell 0 is drawn first, then cell languageIndex + 1, or cell 0 again when there is no
            // code.
            spriteSheets[80].drawCells(languageIndex >= 0 ? languageIndex + 1 : 0, 0, 0, 0);
            splashTimeLeft = 3000;
            spriteSheets[2].releaseBuffers();
            planSheetLoads();
            loadTotal = 0;
            // loadTotal is the final loading step of state 5. Steps 0 to 3 are fixed, steps 4 to
            // loadTotal - 1 call loadNextStep, and step loadTotal enters state 3. With loadSteps
            // 6, steps 4 to 9 load and step 10 finishes.
            loadTotal = loadSteps + 4;
            break;

        case 11:
            clearScreen();
            loadProgress = 0;
            loadTotal = 100;
            break;

        case 23:
            countListItems();
            break;

        case 26:
            // Cached level data is dropped only when leaving play state 13 or 14. gc runs both
            // before and after the actor tables are cleared.
            if (gameState == 14 || gameState == 13)
            {
                for (int n = 0; n < 20; n++)
                {
                    byteRows[n] = null;
                    slotSavedFlags[n] = 0;
                }
                System.gc();
                pathTree = null;
                sprites = null;
                player = null;
                target = null;
                actorSlots = null;
                spriteCount = 0;
                actorSlotCount = 0;
                actorPool = null;
                poolSize = 0;
                mapCells = null;
                tilePalette = null;
                collisionMap = null;
                System.gc();
            }
            playSound(0, true);
            break;

        default:
            break;
        }
        gameState = newState;
        // phase is set to -1 because updateFrame increments it before dispatching, so the first
        // frame in a new state sees phase 0. Entry work for the new state has already run above.
        phase = -1;
    }

    /**
     * One tick of the state machine: cheat digits first, then the case for gameState. Any
     * exception ends the tick quietly.
     */
    private static synchronized void updateFrame()
    {
        try
        {
            repeatUpdate = false;
            updateCount++;
            phase++;
            if (cheatsEnabled)
            {
                if (cheatListTimer > 0)
                {
                    cheatListTimer--;
                }
                if (isPressed(1023))
                {
                    // digit keys are collected in a ring buffer of the last ten presses
                    for (int bit = 0; bit < 10; bit++)
                    {
                        if (isPressed(1 << bit))
                        {
                            // Bit n of the 1023 mask maps to the character '0' + n, since 48 is
                            // '0'.
                            charBuffer[charCount++] = (char) (bit + 48);
                            if (charCount >= 10)
                            {
                                charCount = 0;
                            }
                            // The digit's pressed bit is cleared so that the digit is not handled
                            // again as a key later in this frame.
                            flagsPressed &= ~(1 << bit);
                        }
                    }
                    for (int codeIndex = 0; codeIndex < 6; codeIndex++)
                    {
                        String cheat = cheatCodes[codeIndex];
                        int length = cheat.length();
                        int pos;
                        // The code is compared backwards against the latest keys. With charCount
                        // 3 and a 4-character code, the last character is checked against
                        // charBuffer[(3 - 1 + 10) % 10] = charBuffer[2], the most recent press. pos
                        // ends at -1 only when every character matched.
                        for (pos = length - 1; pos >= 0
                                && cheat.charAt(pos) == charBuffer[(charCount - (length - pos) + 10) % 10]; pos--)
                        {
                        }
                        if (pos == -1)
                        {
                            cheatListTimer = 20;
                            // A match toggles that code's bit. The checks below test bits 4, 0 and
                            // 5, not which code just matched.
                            cheatToggles ^= 1 << codeIndex;
                            if (isCheatOn(4))
                            {
                                completeLevel(0);
                                if (cheatsEnabled)
                                {
                                    // Bit 4 (0x10) is cleared again, so this code acts once per
                                    // entry.
                                    cheatToggles &= ~0x10;
                                }
                            }
                            else if (isCheatOn(0))
                            {
                                unlockedLevels = 255;
                                deleteSaveData(1);
                            }
                            else if (isCheatOn(5))
                            {
                                // State 28 restores fontTestReturnState and registers pendingObject again
                                // when it is left.
                                fontTestReturnState = gameState;
                                pendingObject = UiKit.takePending();
                                setState(28);
                            }
                        }
                    }
                }
            }
            switch (gameState)
            {
            case 0:
            {
                gameReady = false;
                backBuffer = Image.createImage(screenW, screenH);
                bufferW = screenW;
                bufferH = screenH;
                backGraphics = backBuffer.getGraphics();
                // One renderer per sheet index 0 to 80, so initialSheetFlags needs at least 81 entries.
                for (int n = 0; n < 81; n++)
                {
                    spriteSheets[n] = new TileRenderer(initialSheetFlags[n]);
                }
                loadDataArchive("/init.lib", 1);
                byte[] initData = entryData[2];
                // little-endian 32-bit values
                int idx = 0;
                int off = 0;
                while (idx < sineTable.length)
                {
                    // Four bytes per int, least significant first: 0x01, 0x02, 0x00, 0x00 gives
                    // 513. Entry 2 must hold at least 4 * sineTable.length bytes.
                    sineTable[idx] = initData[off] & 0xFF | (initData[off + 1] & 0xFF) << 8 |
                                   (initData[off + 2] & 0xFF) << 16 | (initData[off + 3] & 0xFF) << 24;
                    idx++;
                    off += 4;
                }
                languageCount = UiKit.loadTextTable(entryData[0]);
                scratchText = new ByteBuffer("");
                byte[] fontData = entryData[4];
                byte[] fontMap = entryData[3];
                titleFont = font = UiKit.buildFont(Image.createImage(fontData, 0, fontData.length),
                                                            fontMap);
                UiKit.register(font);
                highlightFont = UiKit.buildRecolouredFont(createImageFromData(fontData, entryData[5]));
                byte[] iconData = entryData[7];
                byte[] iconMap = entryData[6];
                UiKit.register(titleFont =
                                            UiKit.buildFont(Image.createImage(iconData, 0, iconData.length),
                                                                  iconMap));
                UiKit.buildRecolouredFont(createImageFromData(iconData, entryData[8]));
                helpScreen.loadText(entryData[1]);
                Object[] fonts;
                (fonts = new Object[5])[0] = font;
                fonts[2] = highlightFont;
                fonts[3] = font;
                fonts[4] = titleFont;
                fonts[1] = font;
                helpScreen.setFonts(fonts);
                spriteSheets[0].loadFromBytes(entryData[9]);
                spriteSheets[1].loadFromBytes(entryData[11]);
                releaseArchive();
                // Sets bits 2 and 4 of soundFlags and leaves the other bits as they were.
                soundFlags = (byte) ((soundFlags |= 2) | 4);
                transferRecord(0, false);
                // A negative result carries a code as -1 - code: -3 becomes 2 and opens state 4.
                // Otherwise the logo states run.
                if ((languageIndex = UiKit.validLanguage(languageIndex)) < 0)
                {
                    languageIndex = -1 - languageIndex;
                    setState(4);
                }
                else
                {
                    setState(1);
                }
                loadCheatSetting();
                break;
            }

            case 1:
            {
                splashTimeLeft = Math.max(splashTimeLeft - frameDelta, 0);
                final TileRenderer renderer;
                if (((renderer = spriteSheets[1]).flags & 0x80) == 0)
                {
                    spriteSheets[0].releaseBuffers();
                    renderer.loadImage("/wb.png");
                    renderer.flags |= 0x80;
                }
                if (splashTimeLeft == 0)
                {
                    setState(2);
                    break;
                }
                return;
            }

            case 2:
                splashTimeLeft = Math.max(splashTimeLeft - frameDelta, 0);
                // The archive read repeats on each frame while bit 0x80 of sheet 2 is clear.
                if ((spriteSheets[2].flags & 0x80) == 0)
                {
                    spriteSheets[1].releaseBuffers();
                    loadDataArchive("/s6.lib", 3);
                    spriteSheets[80].readGraphics(null, 0);
                    spriteSheets[2].readGraphics(null, 2);
                    releaseArchive();
                }
                if (splashTimeLeft == 0)
                {
                    setState(5);
                    break;
                }
                return;

            case 3:
                splashTimeLeft = Math.max(splashTimeLeft - frameDelta, 0);
                if (!isTapped(16416) && splashTimeLeft != 0)
                {
                    return;
                }
                setState(6);
                break;

            case 4:
            case 20:
                handleInput();
                break;

            case 5:
                splashTimeLeft = Math.max(splashTimeLeft - frameDelta, 0);
                System.gc();
                try
                {
                    if (loadProgress == 0)
                    {
                        applyLanguage();
                    }
                    else if (loadProgress == 1)
                    {
                        loadDataArchive("/sounds.lib", 1);
                        gameFlow.attach(instance);
                        soundData = new byte[12][];
                        for (int n = 0; n < 12; n++)
                        {
                            soundData[n] = entryData[n];
                        }
                        releaseArchive();
                        System.gc();
                    }
                    else if (loadProgress == 2)
                    {
                        overlayPixels = new int[2048];
                        overlayMask = new int[2048];
                        multiplyTable = new byte[4096];
                        // 64x64 product table, scaled and clamped to 63
                        for (int i = 0; i < 64; i++)
                        {
                            for (int j = 0; j < 64; j++)
                            {
                                int k = (i << 6) + j;
                                int value;
                                // i * j * 7 / 252 equals i * j / 36 in integers: 30 and 40 give
                                // 33, while 63 and 63 give 110, which is clamped to 63. Index (i
                                // << 6) + j stores rows of 64.
                                if ((value = i * j * 7 / 252) > 63)
                                {
                                    value = 63;
                                }
                                multiplyTable[k] = (byte) value;
                            }
                        }
                        overlayColors = new int[24];
                        colorRamps = new int[6144];
                        overlayRamps = new int[24][256];
                        overlayCount = 0;
                        overlayEntries = new short[180];
                        overlayAmbient = 39398550;
                    }
                    else if (loadProgress == 3)
                    {
                        loadDataArchive("/scripts.lib", 3);
                        scriptSlots = new short[128][9];
                        scriptCount = 0;
                        scriptCode = new short[320][];
                        for (int i = 0; i < 128; i++)
                        {
                            final short[] row;
                            (row = scriptSlots[i])[2] = 0;
                            row[0] = -1;
                        }
                        scriptGlobals = new short[256];
                        // levelTable[0][0] up to [0][1] are sections, and [0][1] up to [7][1] are
                        // object sections. scriptCount counts both and becomes the first script
                        // index below.
                        for (int i = levelTable[0][0]; i < levelTable[0][1]; i++)
                        {
                            readSection(null, i);
                            scriptCount++;
                        }
                        for (int i = levelTable[0][1]; i < levelTable[7][1]; i++)
                        {
                            skipSection(null, i);
                            scriptCount++;
                        }
                        activeSequences = new short[16][];
                        sequenceDefs = new short[32][];
                        groupCount = 0;
                        sequenceTracks = new short[64][];
                        currentSlot = -1;
                        // There are 28 groups, each laid out as firstValue, entryCount, then a
                        // scriptIndex and value per entry. The group count must stay within
                        // sequenceDefs's 32, and scriptCount within scriptCode' 320.
                        for (int i = 0; i < 28; i++)
                        {
                            final short slot = groupCount;
                            int scriptIndex = scriptCount;
                            short firstValue = readShort();
                            short entryCount = readShort();
                            short[] group = new short[2 + (entryCount << 1)];
                            sequenceDefs[slot] = group;
                            group[0] = firstValue;
                            group[1] = entryCount;
                            int pos = 2;
                            for (int j = 0; j < entryCount; j++)
                            {
                                short length = readShort();
                                short value = readShort();
                                group[pos] = (short) scriptIndex;
                                group[pos + 1] = value;
                                // length counts both -1 sentinels, so length - 2 shorts are read:
                                // a length of 5 reads 3. A length under 2 fails.
                                short[] script = new short[length];
                                scriptCode[scriptIndex] = script;
                                script[0] = -1;
                                for (int k = 1; k < length - 1; k++)
                                {
                                    script[k] = readShort();
                                }
                                script[length - 1] = -1;
                                pos += 2;
                                scriptIndex++;
                            }
                            scriptCount = scriptIndex;
                            groupCount++;
                        }
                        releaseArchive();
                    }
                    else if (loadProgress < loadTotal)
                    {
                        loadNextStep();
                    }
                    else if (loadProgress == loadTotal)
                    {
                        setState(3);
                        gameReady = true;
                        transferRecord(0, true);
                    }
                    loadProgress++;
                }
                catch (Exception ex) { }
                System.gc();
                break;

            case 6:
                if (isTapped(98304))
                {
                    // 98304 is 32768 + 65536, and 32768 chooses sound on.
                    setSoundOn(isTapped(32768));
                    lockInput(0);
                    setState(26);
                }
                break;

            case 7:
                if (isHeld(16416))
                {
                    lockInput(0);
                    handleCommand(menuItems[menuStack[stackTop]][menuCursors[stackTop]]);
                }
                else if (isTapped(3332))
                {
                    int length = menuItems[menuStack[stackTop]].length;
                    int dir = isTapped(1028) ? -1 : 1;
                    // Adding length keeps the index non-negative. Stepping back from 0 in a 5-item
                    // menu gives (-1 + 0 + 5) % 5 = 4.
                    menuCursors[stackTop] = (dir + menuCursors[stackTop] + length) % length;
                    // skip entries that are hidden or not available
                    for (short item = menuItems[menuStack[stackTop]][menuCursors[stackTop]];
                         item < 0 ||
                         item == 225 && !helpScreen.isAvailable() ||
                         item == 228 && savedLevel == -1 && unlockedLevels == 1 ||
                         isLevelLocked(item);
                         item = menuItems[menuStack[stackTop]][menuCursors[stackTop]])
                    {
                        // Every menu needs at least one item the skip test lets through, or this
                        // loop never ends.
                        menuCursors[stackTop] = (dir + menuCursors[stackTop] + length) % length;
                    }
                    lockInput(0);
                }
                else if (isTapped(98304))
                {
                    // Each menu has two soft-key commands at index menuStack * 2, and the second
                    // is used when 65536 is tapped. 291 runs the highlighted item, and zero or
                    // below does nothing.
                    short command = menuSoftKeys[(menuStack[stackTop] << 1) + (isTapped(65536) ? 1 : 0)];
                    lockInput(0);
                    if (command == 291)
                    {
                        handleCommand(menuItems[menuStack[stackTop]][menuCursors[stackTop]]);
                    }
                    else if (command > 0)
                    {
                        handleCommand(command);
                    }
                }
                lockInput(0);
                clearFlag(4);
                updateAll();
                break;

            case 8:
                // 114720 is 49184 + 65536. 49184 starts the game, and 65536 alone returns to the
                // menu.
                if (isTapped(114720))
                {
                    if (isTapped(49184))
                    {
                        // The key is let go first, as in state 7, or the intro (state 10) would
                        // take it as held and skip its pages.
                        lockInput(0);
                        startLevel(0);
                        return;
                    }
                    setState(7);
                    lockInput(0);
                }
                break;

            case 9:
                if (isTapped(49184))
                {
                    // Script, animation and grid tables are cleared before destroyApp(true) so
                    // that the gc calls can reclaim them.
                    clearSlotStates();
                    if (scriptCode != null)
                    {
                        for (int n = 0; n < scriptCount; n++)
                        {
                            scriptCode[n] = null;
                        }
                    }
                    scriptCount = 0;
                    if (scriptSlots != null)
                    {
                        for (int n = 0; n < 128; n++)
                        {
                            scriptSlots[n] = null;
                        }
                        scriptSlots = null;
                    }
                    scriptCode = null;
                    scriptGlobals = null;
                    System.gc();
                    releaseAll();
                    if (sequenceDefs != null)
                    {
                        for (int n = 0; n < 32; n++)
                        {
                            sequenceDefs[n] = null;
                        }
                    }
                    groupCount = 0;
                    activeSequences = null;
                    sequenceDefs = null;
                    System.gc();
                    HPHBP_MIDlet.instance.destroyApp(true);
                    lockInput(0);
                    return;
                }
                if (isTapped(65536))
                {
                    setState(7);
                    lockInput(0);
                }
                break;

            case 10:
                if (isHeld(49184))
                {
                    lockInput(0);
                    // Fire pages forward. Past the last page the level starts from entry 3 of its
                    // 9-short header.
                    if (introPage < introPageCount - 1)
                    {
                        introPage++;
                        return;
                    }
                    gameFlow.reset();
                    enterAreaByCode(levelHeaders[levelIndex * 9 + 3], false);
                    return;
                }
                if (isHeld(16) && introPage > 0)
                {
                    lockInput(0);
                    introPage--;
                }
                break;

            case 11:
                try
                {
                    if (phase == 0)
                    {
                        // Integer.MIN_VALUE marks no active slot, so nothing is saved. The new
                        // slot comes from targetSlot.
                        if (activeSlot != Integer.MIN_VALUE)
                        {
                            saveState(true);
                        }
                        activeSlot = targetSlot;
                        tilePalette = null;
                        mapCells = null;
                        collisionMap = null;
                        System.gc();
                        releaseAll();
                        clearSlotStates();
                        for (int n = 0; n < spriteCount; n++)
                        {
                            // Every sprite except the player is disposed. The player is kept for
                            // the next level.
                            if (player != sprites[n])
                            {
                                sprites[n].dispose();
                            }
                            sprites[n] = null;
                        }
                        System.gc();
                        actorSlots = new short[130];
                        spriteCount = 0;
                        actorSlotCount = 0;
                        poolSize = 0;
                        if (player != null)
                        {
                            // keep the player at the front of the pool
                            for (int n = 0; n < 130; n++)
                            {
                                if (actorPool[n] == player)
                                {
                                    Sprite tmp = actorPool[0];
                                    actorPool[0] = actorPool[n];
                                    actorPool[n] = tmp;
                                    // Only the player stays in the pool, at index 0, so poolSize
                                    // restarts at 1. The search covers 130 entries of actorPool.
                                    poolSize = 1;
                                    break;
                                }
                            }
                        }
                        overlayCount = 0;
                        overlayAmbient = 39398550;
                        blockedCount = 0;
                        setMinBounds(0, 0);
                        // In state 11 loadProgress is a progress value: 5, 10, 15, then 15 + 80 *
                        // (phase - 3) / loadSteps, then 100. With loadSteps 8, phase 7 gives 55.
                        loadProgress = 5;
                        break;
                    }
                    if (phase == 1)
                    {
                        for (int n = 0; n < 81; n++)
                        {
                            final TileRenderer renderer;
                            if ((renderer = spriteSheets[n]) != null)
                            {
                                renderer.releaseBuffers();
                            }
                        }
                        System.gc();
                        loadTileMap(targetTileMap);
                        loadProgress = 10;
                        break;
                    }
                    if (phase == 2)
                    {
                        loadScene(targetScene);
                        planSheetLoads();
                        loadProgress = 15;
                        break;
                    }
                    // Each phase from 3 to 2 + loadSteps runs one loading step. With loadSteps 0
                    // this branch is never reached, so no division by zero occurs.
                    if (phase < 3 + loadSteps)
                    {
                        loadNextStep();
                        loadProgress = 15 + 80 * (phase - 3) / loadSteps;
                        break;
                    }
                    if (phase == 3 + loadSteps)
                    {
                        for (int n = 0; n < spriteCount; n++)
                        {
                            sprites[n].prepare();
                        }
                        clearFlags(15);
                        resetRound();
                        endFlyOut();
                        selectedItem = -1;
                        if (stateAfterLoad == 13)
                        {
                            addActor(player);
                            addActor(allocActor(201));
                            centerOnPlayer(true);
                            for (int n = 0; n < spriteCount; n++)
                            {
                                sprites[n].animate();
                            }
                            animPos = 0;
                            animEnd = 0;
                            clearFlag(11);
                            if (activeSlot != Integer.MIN_VALUE)
                            {
                                saveState(false);
                            }
                            transferRecord(1, true);
                            transferRecord(0, true);
                            tickAll();
                            updateBlocks();
                            clearPoint();
                            updateTarget();
                            // In level 6 with slot code 65, an actor 200 spawns four pixels above
                            // each type 5 actor whose timer and phase are both 0.
                            if (levelIndex == 6 && getSlotCode() == 65)
                            {
                                for (int n = 0; n < spriteCount; n++)
                                {
                                    final Sprite actor;
                                    if ((actor = sprites[n]).type == 5 && actor.timer == 0 && actor.phase == 0)
                                    {
                                        final Sprite other;
                                        (other = allocActor(200)).moveTo(actor.x, actor.y - 4);
                                        addActor(other);
                                    }
                                }
                            }
                        }
                        else
                        {
                            centerOn(Screen.VIEW_WIDTH / 2, Screen.VIEW_HEIGHT / 2);
                        }
                        loadProgress = 100;
                        break;
                    }
                    if (phase == 4 + loadSteps)
                    {
                        // Level 7 goes to the menu, and other levels enter their play phase.
                        if (stateAfterLoad != 7)
                        {
                            enterPhase(false, stateAfterLoad, true);
                            break;
                        }
                        centerOn(326, 300);
                        // The camera move to (326, 300) is completed within this frame, before the
                        // menu opens.
                        while (fullRedrawPending)
                        {
                            updateView();
                        }
                        setState(7);
                    }
                    return;
                }
                catch (Exception ex)
                {
                    break;
                }

            case 12:
                player.setPosition(spawnX, spawnY, spawnDir);
                enterPhase(false, 13, true);
                break;

            case 13:
                updateAll();
                advanceTimer();
                break;

            case 14:
                updateCamera();
                updateView();
                processActions();
                advanceTimer();
                break;

            case 15:
            {
                // countdown: frames 3, 2, 1, 0 every ten ticks
                int digit = -1;
                if (phase == 0)
                {
                    digit = 3;
                }
                else if (phase == 10)
                {
                    digit = 2;
                }
                else if (phase == 20)
                {
                    digit = 1;
                }
                else if (phase == 30)
                {
                    digit = 0;
                    // setState(13) does not end this frame, so the 0 digit is still spawned below.
                    setState(13);
                }
                if (digit != -1)
                {
                    final Sprite actor;
                    (actor = allocActor(13)).init(player.x, player.y - 74, 0, 9, digit + 214, 1);
                    addActor(actor);
                }
                for (int n = 0; n < spriteCount; n++)
                {
                    if (sprites[n].type == 13)
                    {
                        sprites[n].animate();
                    }
                }
                break;
            }

            case 16:
                updateFlagActions();
                processActions();
                phaseTimer = Math.max(phaseTimer - 1, 0);
                if (isCheatOn(2))
                {
                    stackCountB = 2;
                    stackCountA = 1;
                    enterState(7);
                }
                // Outside phase 7, a tap on mask 4227072 sets flag 5 and skips the rest of the
                // frame.
                if (subPhase != 7 && isTapped(4227072))
                {
                    setFlag(5);
                    return;
                }
                switch (subPhase)
                {
                case 0:
                    if (phaseTimer == 0)
                    {
                        // Cursor 0 has no previous card to compare with, so the first deal moves
                        // straight to 1 and deals again.
                        if (cursorIndex == 0)
                        {
                            cursorIndex++;
                            enterState(0);
                            return;
                        }
                        enterState(1);
                        return;
                    }
                    break;

                case 1:
                    if (isTapped(16416))
                    {
                        enterState(3);
                        return;
                    }
                    // When the timer reaches rivalGrabTime before a tap, phase 2 resolves the card
                    // instead of phase 3.
                    if (rivalGrabTime == phaseTimer)
                    {
                        enterState(2);
                        return;
                    }
                    if (phaseTimer == 0)
                    {
                        if (++cursorIndex < count)
                        {
                            enterState(0);
                            return;
                        }
                        enterState(7);
                        return;
                    }
                    break;

                case 2:
                case 3:
                    if (phaseTimer == 0)
                    {
                        // A matching pair sends phase 2 to 6, which adds the card to stackCardsA,
                        // and phase 3 to 5, which adds it to stackCardsB. A mismatch goes to 4 and
                        // adds to neither.
                        if (deckCards[cursorIndex] == deckCards[cursorIndex - 1])
                        {
                            enterState(subPhase == 2 ? 6 : 5);
                            return;
                        }
                        enterState(4);
                        return;
                    }
                    break;

                case 4:
                case 5:
                case 6:
                    if (phaseTimer == 0)
                    {
                        if (subPhase == 6)
                        {
                            stackCardsA[stackCountA++] = deckCards[cursorIndex];
                        }
                        else if (subPhase == 5)
                        {
                            stackCardsB[stackCountB++] = deckCards[cursorIndex];
                        }
                        // remove the matched pair from the sequence
                        System.arraycopy(deckCards, cursorIndex + 1, deckCards, cursorIndex - 1,
                                         count - cursorIndex - 1);
                        count -= 2;
                        if (--cursorIndex < count)
                        {
                            enterState(0);
                            return;
                        }
                        enterState(7);
                        return;
                    }
                    break;

                case 7:
                    if (isTapped(4227072))
                    {
                        final int code = getSlotCode();
                        activeSlot = Integer.MIN_VALUE;
                        enterAreaByCode(code, true);
                    }
                    break;

                default:
                    break;
                }
                break;

            case 17:
                updateFlagActions();
                processActions();
                if (subPhase != 5 && subPhase != 4 && isTapped(4227072))
                {
                    setFlag(5);
                    return;
                }
                updateAll();
                if (isCheatOn(2))
                {
                    setPhase(4);
                }
                switch (subPhase)
                {
                case 0:
                {
                    // formations hold three shorts per column, and the first of them is the number
                    // of slot values.
                    final short formationSize = formations[formationIndex][formationCol * 3];
                    int slot = 0;
                    int tiles = 0;
                    for (int n = 0; n < spriteCount; n++)
                    {
                        if (sprites[n].type == 27)
                        {
                            tiles++;
                        }
                    }
                    // Each iteration claims twice with the same slot value for two tiles, cycling
                    // from 0 to formationSize - 1, so every value goes to tiles in twos.
                    for (; tiles > 0; tiles -= 2)
                    {
                        claimSlot(claimSlot(0, slot), slot);
                        if (++slot >= formationSize)
                        {
                            slot = 0;
                        }
                    }
                    for (int n = 0; n < spriteCount; n++)
                    {
                        final Sprite actor;
                        if ((actor = sprites[n]).type == 27)
                        {
                            highlightedTile = actor;
                            break;
                        }
                    }
                    highlightedTile.setHighlighted(true);
                    setPhase(1);
                    return;
                }

                case 1:
                    for (int dir = 0; dir < 4; dir++)
                    {
                        if (isTapped(16416) && turnedTile != highlightedTile)
                        {
                            lockInput(0);
                            highlightedTile.setRevealed(true);
                            playSound(10, false);
                            if (turnedTile != null)
                            {
                                setPhase(2);
                            }
                            else
                            {
                                turnedTile = highlightedTile;
                            }
                        }
                        else if (isTapped(Sprite.keyMasks[dir]))
                        {
                            Sprite nearest = null;
                            int nearestDistance = 0;
                            for (int n = 0; n < spriteCount; n++)
                            {
                                final Sprite other;
                                if ((other = sprites[n]).type == 27 && other != highlightedTile)
                                {
                                    int dx = other.x - highlightedTile.x;
                                    int dy = other.y - highlightedTile.y;
                                    // only tiles in the pressed direction count; the cross axis weighs double
                                    if (Sprite.dirX[dir] == 0)
                                    {
                                        // (dirY ^ dy) < 0 when the signs differ, so tiles behind
                                        // the pressed direction are skipped and tiles level with
                                        // it are kept. With dirY = -1, a tile at dy = 12 is
                                        // skipped. dx = 5, dy = -10 scores 10 + 10 = 20.
                                        if ((Sprite.dirY[dir] ^ dy) < 0)
                                        {
                                            continue;
                                        }
                                        dx += dx;
                                    }
                                    else
                                    {
                                        if ((Sprite.dirX[dir] ^ dx) < 0)
                                        {
                                            continue;
                                        }
                                        dy += dy;
                                    }
                                    int dist = Math.abs(dx) + Math.abs(dy);
                                    if (nearest == null || nearestDistance > dist)
                                    {
                                        nearest = other;
                                        nearestDistance = dist;
                                    }
                                }
                            }
                            if (nearest != null)
                            {
                                highlightedTile.setHighlighted(false);
                                highlightedTile = nearest;
                                nearest.setHighlighted(true);
                                lockInput(0);
                                return;
                            }
                        }
                    }
                    break;

                case 2:
                    if ((phaseTimer = Math.max(phaseTimer - 1, 0)) == 0)
                    {
                        // Equal tags[1] is a match. Both tiles leave, bonusScore grows by
                        // bonusStep, and the step rises by 10 for each further match in a row. A
                        // miss resets it to 10.
                        if (turnedTile.params[1] == highlightedTile.params[1])
                        {
                            bonusScore += bonusStep;
                            bonusStep += 10;
                            int savedX = highlightedTile.x;
                            int savedY = highlightedTile.y;
                            removeActor(highlightedTile);
                            removeActor(turnedTile);
                            highlightedTile = null;
                            pickTarget(savedX, savedY, 6);
                            return;
                        }
                        bonusStep = 10;
                        // A tile whose tags[2] is 0 is not turned back. It is removed and becomes
                        // a blast centre for phase 3, and an actor 200 is spawned at the screen
                        // centre.
                        if (highlightedTile.params[2] == 0)
                        {
                            blastTileA = highlightedTile;
                            removeActor(highlightedTile);
                            highlightedTile = null;
                            final Sprite actor;
                            (actor = allocActor(200)).moveTo(Screen.VIEW_WIDTH >> 1, Screen.VIEW_HEIGHT >> 1);
                            addActor(actor);
                            setPhase(3);
                        }
                        else
                        {
                            highlightedTile.setRevealed(false);
                        }
                        if (turnedTile.params[2] == 0)
                        {
                            blastTileB = turnedTile;
                            removeActor(turnedTile);
                            turnedTile = null;
                            final Sprite actor;
                            (actor = allocActor(200)).moveTo(Screen.VIEW_WIDTH >> 1, Screen.VIEW_HEIGHT >> 1);
                            addActor(actor);
                            setPhase(3);
                        }
                        else
                        {
                            turnedTile.setRevealed(false);
                            turnedTile = null;
                        }
                        if (subPhase == 2)
                        {
                            setPhase(1);
                            return;
                        }
                    }
                    break;

                case 3:
                {
                    phaseTimer = Math.max(phaseTimer - 4, 0);
                    int radius;
                    // the blast grows outwards and clears every tile it reaches
                    if ((radius = 120 - phaseTimer) < 320)
                    {
                        for (int n = 0; n < spriteCount; n++)
                        {
                            final Sprite actor;
                            if ((actor = sprites[n]).type == 27)
                            {
                                if (blastTileA != null)
                                {
                                    int dx = blastTileA.x - actor.x;
                                    int dy = blastTileA.y - actor.y;
                                    if (dx * dx + dy * dy < radius * radius)
                                    {
                                        removeActor(actor);
                                        final Sprite other;
                                        (other = allocActor(200)).moveTo(Screen.VIEW_WIDTH >> 1, Screen.VIEW_HEIGHT >> 1);
                                        addActor(other);
                                        // n is stepped back so the same index is checked again
                                        // after removeActor.
                                        n--;
                                        continue;
                                    }
                                }
                                if (blastTileB != null)
                                {
                                    int dx = blastTileB.x - actor.x;
                                    int dy = blastTileB.y - actor.y;
                                    if (dx * dx + dy * dy < radius * radius)
                                    {
                                        removeActor(actor);
                                        final Sprite other;
                                        (other = allocActor(200)).moveTo(Screen.VIEW_WIDTH >> 1, Screen.VIEW_HEIGHT >> 1);
                                        addActor(other);
                                        n--;
                                    }
                                }
                            }
                        }
                    }
                    if (phaseTimer == 0)
                    {
                        int px = 0;
                        int py = 0;
                        if (blastTileA != null)
                        {
                            px = blastTileA.x;
                            py = blastTileA.y;
                        }
                        blastTileA = null;
                        blastTileB = null;
                        pickTarget(px, py, 5);
                        return;
                    }
                    break;
                }

                case 4:
                case 5:
                    if (isTapped(32768))
                    {
                        if (subPhase == 4)
                        {
                            // Only a finish in phase 4 counts toward cardAndPairsWins.
                            cardAndPairsWins++;
                        }
                        miniGameResult = 0;
                        final int code = getSlotCode();
                        activeSlot = Integer.MIN_VALUE;
                        enterAreaByCode(code, true);
                    }
                    break;

                case 6:
                    // Each column uses three shorts. When none remain, the round ends in phase 4.
                    if (++formationCol * 3 < formations[formationIndex].length)
                    {
                        resetSelection();
                        return;
                    }
                    setPhase(4);
                    return;

                default:
                    break;
                }
                break;

            case 18:
                updateFlagActions();
                processActions();
                if (subPhase != 5 && isTapped(4227072))
                {
                    setFlag(5);
                    return;
                }
                switch (subPhase)
                {
                case 0:
                {
                    final Sprite actor = allocActor(3);
                    paintRegion(viewLeft, viewTop, Screen.VIEW_WIDTH, Screen.VIEW_HEIGHT);
                    actor.timer = 40;
                    actor.x = viewLeft + (Screen.VIEW_WIDTH >> 1);
                    actor.y = viewTop + (Screen.VIEW_HEIGHT >> 1);
                    actor.phase = 0;
                    actor.frame = 0;
                    addActor(actor);
                    paintRegion(viewLeft, viewTop, Screen.VIEW_WIDTH, Screen.VIEW_HEIGHT);
                    setBallPhase(1);
                    return;
                }

                case 1:
                {
                    if (isCheatOn(2))
                    {
                        scoreB = 2;
                        scoreA = 1;
                        setBallPhase(5);
                    }
                    int turn = 0;
                    if (isHeld(4112))
                    {
                        turn = 1024;
                    }
                    else if (isHeld(8256))
                    {
                        turn = -1024;
                    }
                    if (turn != 0)
                    {
                        // Turning adds 1024, one degree in aimAngle units, per frame, up to 6144
                        // (six degrees). Once released, the speed halves each frame and snaps to
                        // zero below 512, so 6144 becomes 3072, 1536, 768, then 0.
                        if ((aimTurnSpeed += turn) > 6144)
                        {
                            aimTurnSpeed = 6144;
                        }
                        else if (aimTurnSpeed < -6144)
                        {
                            aimTurnSpeed = -6144;
                        }
                    }
                    else if (Math.abs(aimTurnSpeed >>= 1) < 512)
                    {
                        aimTurnSpeed = 0;
                    }
                    aimAngle += aimTurnSpeed;
                    if (aimTurnSpeed != 0)
                    {
                        // the angle is kept in degrees << 10 within one turn
                        if (aimAngle < 0)
                        {
                            aimAngle += 360 << 10;
                        }
                        else if (aimAngle >= 360 << 10)
                        {
                            aimAngle -= 360 << 10;
                        }
                    }
                    if (isTapped(16416))
                    {
                        setBallPhase(2);
                        return;
                    }
                    break;
                }

                case 2:
                {
                    // releasing fire shoots with the current power; holding it swings the power up and down
                    if ((keysReleased & 0x4020) != 0)
                    {
                        // sinDegrees and cosDegrees take whole degrees here, hence aimAngle >> 10.
                        int vx = sinDegrees(aimAngle >> 10) * shotPower >> 16;
                        int vy = -(cosDegrees(aimAngle >> 10) * shotPower >> 16);
                        setOffset(playerBall, vx, vy);
                        // nextBallPhase records whose turn follows once the balls settle in phase 4: 3
                        // after the playerBall shot, 1 after the opponentBall shot.
                        nextBallPhase = 3;
                        setBallPhase(4);
                        return;
                    }
                    if (isHeld(16416))
                    {
                        if ((shotPower += powerStep) > 2304)
                        {
                            // Power bounces between 0 and 2304. An overshoot to 2350 reflects to
                            // 4608 - 2350 = 2258 and reverses the step, and a fall to -30 reflects
                            // to 30.
                            shotPower = 4608 - shotPower;
                            powerStep = -powerStep;
                            return;
                        }
                        if (shotPower < 0)
                        {
                            shotPower = -shotPower;
                            powerStep = -powerStep;
                            return;
                        }
                    }
                    break;
                }

                case 3:
                    if (--phaseTimer <= 0)
                    {
                        if (arenaType == 0)
                        {
                            int[] data = ballData;
                            int targetBall;
                            // The loop ends only when a ball with team 0 is drawn, so at least one
                            // such ball must lie among the indices randomRange(0, 10) can return.
                            do
                            {
                                targetBall = randomRange(0, 10) * 6;
                            }
                            while (data[targetBall + 5] != 0);
                            int dx = data[targetBall] - data[opponentBall];
                            int dy = data[targetBall + 1] - data[opponentBall + 1];
                            // The aiming error shrinks with difficulty: 0 gives 7, 2 gives 3, 3
                            // gives 1 and 4 gives 0.
                            int spread = 7 * (4 - ballSkill) / 4;
                            dx += randomRange(-spread, spread);
                            dy += randomRange(-spread, spread);
                            // At difficulty 2 the minimum speed is 1728, and the shot may be up to
                            // 384 faster.
                            int minSpeed = 1152 + ballSkill * 288;
                            int speed = randomRange(minSpeed, minSpeed + 384);
                            int scale = 0;
                            if (dx != 0 || dy != 0)
                            {
                                // scale turns the offset into a vector about speed long. For dx =
                                // 3000, dy = 4000, a distance of about 5000 and speed 1728, scale
                                // is 353 and the velocity is 1034, 1378, about 1723 long. With a
                                // zero offset the shot gets zero velocity.
                                scale = (speed << 10) / approxDistance(dx, dy);
                            }
                            setOffset(opponentBall, dx * scale >> 10, dy * scale >> 10);
                            nextBallPhase = 1;
                            setBallPhase(4);
                            break;
                        }
                        if (arenaType == 1)
                        {
                            int direction = randomRange(0, 360);
                            int minSpeed = 7 * (4 - ballSkill);
                            int speed = randomRange(minSpeed, minSpeed + 7);
                            int vx = sinDegrees(direction) * speed >> 6;
                            int vy = cosDegrees(direction) * speed >> 6;
                            steerToward(opponentBall, vx, vy);
                            nextBallPhase = 1;
                            setBallPhase(4);
                            break;
                        }
                        if (arenaType == 2)
                        {
                            int[] data = ballData;
                            int skip = randomRange(0, 3);
                            int targetBall = -1;
                            // The target is the eligible ball reached after skipping skip earlier
                            // ones. When fewer exist, the last eligible ball is used. With none at
                            // all no velocity is set, but play still moves to the settle phase.
                            for (int n = 0; n < ballDataLength; n += 6)
                            {
                                int team;
                                if ((team = data[n + 5]) >= 0 && team == 1)
                                {
                                    if (approxDistance(data[n], data[n + 1]) <= 50 << 10)
                                    {
                                        skip--;
                                        targetBall = n;
                                        if (skip < 0)
                                        {
                                            break;
                                        }
                                    }
                                }
                            }
                            if (targetBall >= 0)
                            {
                                int dx = data[targetBall] - data[opponentBall];
                                int dy = data[targetBall + 1] - data[opponentBall + 1];
                                int spread = 7 * (4 - ballSkill) / 4;
                                dx += randomRange(-spread, spread);
                                dy += randomRange(-spread, spread);
                                int minSpeed = 1152 + ballSkill * 288;
                                int speed = randomRange(minSpeed, minSpeed + 384);
                                int scale = 0;
                                if (dx != 0 || dy != 0)
                                {
                                    scale = (speed << 10) / approxDistance(dx, dy);
                                }
                                setOffset(opponentBall, dx * scale >> 10, dy * scale >> 10);
                            }
                            nextBallPhase = 1;
                            setBallPhase(4);
                            break;
                        }
                        if (arenaType == 3)
                        {
                            int direction;
                            // At difficulty 0 or 1 only half of the circle of directions is used.
                            if (ballSkill <= 1)
                            {
                                direction = randomRange(0, 180);
                            }
                            else
                            {
                                direction = randomRange(0, 360);
                            }
                            // 3584 >> 10 is 3, so minSpeed runs from 22 at difficulty 0 down to 10
                            // at difficulty 4.
                            int minSpeed = 10 + (3584 >> 10) * (4 - ballSkill);
                            int speed = randomRange(minSpeed, minSpeed + 7);
                            int vx = sinDegrees(direction) * speed >> 6;
                            int vy = -cosDegrees(direction) * speed >> 6;
                            steerToward(opponentBall, vx, vy);
                            nextBallPhase = 1;
                            setBallPhase(4);
                            return;
                        }
                    }
                    return;

                case 4:
                {
                    int anyContact = 0;
                    // Four physics substeps run per frame. contactPairs holds one flag per
                    // ordered pair, ballCount * ballCount in all, and is cleared only when the
                    // previous substep recorded a contact.
                    for (int step = 0; step < 4; step++)
                    {
                        if (contactFound)
                        {
                            contactFound = false;
                            int cells = ballCount * ballCount;
                            for (int n = 0; n < cells; n++)
                            {
                                contactPairs[n] = 0;
                            }
                        }
                        // move every ball and apply friction
                        for (int ball = 0; ball < ballCount; ball++)
                        {
                            int base = ball * 6;
                            if (ballData[base + 5] >= 0)
                            {
                                int vx = ballData[base + 2];
                                int vy = ballData[base + 3];
                                if (vx != 0 || vy != 0)
                                {
                                    int speed;
                                    int newVx;
                                    int newVy;
                                    if ((speed = approxDistance(vx, vy)) > 4)
                                    {
                                        // Friction takes 4 units off the speed each substep and
                                        // keeps the direction. vx = 300, vy = 400 gives a speed of
                                        // about 500 and a new velocity of 297, 396. At a speed of
                                        // 4 or less the ball stops outright instead of creeping.
                                        newVx = vx * (speed - 4) / speed;
                                        newVy = vy * (speed - 4) / speed;
                                    }
                                    else
                                    {
                                        newVx = 0;
                                        newVy = 0;
                                    }
                                    ballData[base + 2] = newVx;
                                    ballData[base + 3] = newVy;
                                    ballData[base] += newVx;
                                    ballData[base + 1] += newVy;
                                }
                            }
                        }
                        // resolve collisions until no new contact occurs
                        int collided;
                        // Each pass that finds a contact marks a new pair in contactPairs. A
                        // marked pair is skipped until the matrix is cleared at the next substep,
                        // so the loop ends after at most ballCount * (ballCount - 1) / 2 contacts.
                        // A ball takes only its first new contact per pass, because of the break
                        // below.
                        do
                        {
                            collided = 0;
                            for (int ball = 0; ball < ballCount; ball++)
                            {
                                int[] data = ballData;
                                int base = ball * 6;
                                int hit;
                                if (data[base + 5] >= 0)
                                {
                                    int found = 0;
                                    int x1 = data[base];
                                    int y1 = data[base + 1];
                                    int vx1 = data[base + 2];
                                    int vy1 = data[base + 3];
                                    int mass1 = data[base + 4];
                                    int other = ball + 1;
                                    for (int otherBase = base + 6; otherBase < ballDataLength; otherBase += 6)
                                    {
                                        if (ball != other && data[otherBase + 5] >= 0 &&
                                            contactPairs[ball * ballCount + other] == 0)
                                        {
                                            int vx2 = data[otherBase + 2];
                                            int vy2 = data[otherBase + 3];
                                            if (vx1 != 0 || vx2 != 0 || vy1 != 0 || vy2 != 0)
                                            {
                                                int x2 = data[otherBase];
                                                int y2 = data[otherBase + 1];
                                                int mass2 = data[otherBase + 4];
                                                int dx = x2 - x1;
                                                int dy = y2 - y1;
                                                int distance;
                                                // Positions are fixed point with 10 fraction bits,
                                                // so 7 << 10 is 7 pixels. The box test rejects far
                                                // pairs before approxDistance is called. 7167 is one
                                                // unit under 7 << 10 and is the contact distance
                                                // between centres.
                                                if (Math.abs(dx) <= 7 << 10 && Math.abs(dy) <= 7 << 10 &&
                                                    (distance = approxDistance(dx, dy)) <= 7167)
                                                {
                                                    contactFound = true;
                                                    contactPairs[ball * ballCount + other] = 1;
                                                    contactPairs[other * ballCount + ball] = 1;
                                                    found = 1;
                                                    // step back to the moment of impact
                                                    int rewindTime = (7167 - distance) * distance /
                                                            (((vx1 - vx2) * dx >> 10) + ((vy1 - vy2) * dy >> 10));
                                                    int ax = x1 - (vx1 * rewindTime >> 10);
                                                    int ay = y1 - (vy1 * rewindTime >> 10);
                                                    int bx = x2 - (vx2 * rewindTime >> 10);
                                                    int by = y2 - (vy2 * rewindTime >> 10);
                                                    int normalX = bx - ax;
                                                    int normalY = by - ay;
                                                    int length = approxDistance(normalX, normalY);
                                                    int nx = (normalX << 10) / length;
                                                    int ny = (normalY << 10) / length;
                                                    // split velocities into normal and tangential parts
                                                    int normal1 = (vx1 * nx >> 10) + (vy1 * ny >> 10);
                                                    int tangent1 = (-vx1 * ny >> 10) + (vy1 * nx >> 10);
                                                    int normal2 = (vx2 * nx >> 10) + (vy2 * ny >> 10);
                                                    int tangent2 = (-vx2 * ny >> 10) + (vy2 * nx >> 10);
                                                    // The restitution factor is (1024 + 768) / 1024 =
                                                    // 1.75, that is 1 plus a 0.75 bounce, split by the
                                                    // mass ratio. With equal masses, normal1 = 1000 and
                                                    // normal2 = 0 give newNormal1 = 1000 - 1792 * 1000 /
                                                    // 2048 = 125 and newNormal2 = 875, so the summed
                                                    // normal speed stays 1000. Tangential parts are kept
                                                    // as they are. Masses must be nonzero because both
                                                    // are divisors.
                                                    int newNormal1 = normal1 + ((1 << 10) + 768) * (normal2 - normal1)
                                                                     / ((1 << 10) + (mass1 << 10) / mass2);
                                                    int newNormal2 = normal2 + ((1 << 10) + 768) * (normal1 - normal2)
                                                                     / ((1 << 10) + (mass2 << 10) / mass1);
                                                    int newVx1 = (newNormal1 * nx >> 10) - (tangent1 * ny >> 10);
                                                    int newVy1 = (newNormal1 * ny >> 10) + (tangent1 * nx >> 10);
                                                    int newVx2 = (newNormal2 * nx >> 10) - (tangent2 * ny >> 10);
                                                    int newVy2 = (newNormal2 * ny >> 10) + (tangent2 * nx >> 10);
                                                    data[base] = ax + (newVx1 * rewindTime >> 10);
                                                    data[base + 1] = ay + (newVy1 * rewindTime >> 10);
                                                    data[otherBase] = bx + (newVx2 * rewindTime >> 10);
                                                    data[otherBase + 1] = by + (newVy2 * rewindTime >> 10);
                                                    data[base + 2] = newVx1;
                                                    data[base + 3] = newVy1;
                                                    data[otherBase + 2] = newVx2;
                                                    data[otherBase + 3] = newVy2;
                                                    break;
                                                }
                                            }
                                        }
                                        other++;
                                    }
                                    hit = found;
                                }
                                else
                                {
                                    hit = 0;
                                }
                                if (collided == 0)
                                {
                                    collided = hit;
                                }
                                if (anyContact == 0)
                                {
                                    anyContact = hit;
                                }
                            }
                        }
                        while (collided != 0);
                    }
                    // One sound per frame, however many contacts occurred.
                    if (anyContact != 0)
                    {
                        playSound(10, false);
                    }
                    int[] data = ballData;
                    // balls that leave the screen are stopped
                    for (int n = 0; n < ballDataLength; n += 6)
                    {
                        if (data[n + 5] >= 0)
                        {
                            int bx = data[n];
                            int by = data[n + 1];
                            // 3584 is 3.5 << 10, half the 7-pixel contact distance. Coordinates
                            // are centred on the screen, so a ball stops once that edge lies more
                            // than half the screen size from the centre.
                            if ((Math.abs(bx) - 3584) >> 10 > Screen.VIEW_WIDTH >> 1 ||
                                (Math.abs(by) - 3584) >> 10 > Screen.VIEW_HEIGHT >> 1)
                            {
                                setOffset(n, 0, 0);
                            }
                        }
                    }
                    if (arenaType == 3)
                    {
                        data = ballData;
                        for (int n = 0; n < ballDataLength; n += 6)
                        {
                            if (data[n + 5] >= 0)
                            {
                                // In variant 3 a ball that comes within 10 pixels of the centre
                                // leaves play.
                                if (Math.abs(approxDistance(data[n], data[n + 1])) <= 10 << 10)
                                {
                                    data[n + 5] = -1;
                                }
                            }
                        }
                    }
                    data = ballData;
                    boolean moving = false;
                    // The turn ends only when every ball in play has zero velocity.
                    for (int n = 0; n < ballDataLength; n += 6)
                    {
                        if (data[n + 5] >= 0 && (data[n + 2] != 0 || data[n + 3] != 0))
                        {
                            moving = true;
                            break;
                        }
                    }
                    if (!moving)
                    {
                        if (arenaType == 0)
                        {
                            data = ballData;
                            int playerOut = 0;
                            int opponentOut = 0;
                            for (int n = 0; n < ballDataLength; n += 6)
                            {
                                if (data[n + 5] >= 0)
                                {
                                    int bx = data[n];
                                    int by = data[n + 1];
                                    int distance = approxDistance(bx, by);
                                    // A ball in play outside the 50-pixel circle (box test first,
                                    // then distance) is out. Other balls are pocketed and counted.
                                    // The two shooting balls only record which side went out.
                                    if (Math.abs(bx >> 10) <= 50 && Math.abs(by >> 10) <= 50 &&
                                        Math.abs(distance) < 50 << 10)
                                    {
                                        continue;
                                    }
                                    if (n != playerBall && n != opponentBall)
                                    {
                                        pocketedCount++;
                                        data[n + 5] = -1;
                                    }
                                    else if (n == playerBall)
                                    {
                                        playerOut = 1;
                                    }
                                    else if (n == opponentBall)
                                    {
                                        opponentOut = 1;
                                    }
                                }
                            }
                            // The shooter scores the pocketed count unless its own ball also went
                            // out, in which case the other side scores it. nextBallPhase 3 means
                            // playerBall shot, and 1 means opponentBall shot.
                            if (pocketedCount != 0)
                            {
                                if (nextBallPhase == 3)
                                {
                                    if (playerOut != 0)
                                    {
                                        scoreA += pocketedCount;
                                    }
                                    else
                                    {
                                        scoreB += pocketedCount;
                                    }
                                }
                                else if (nextBallPhase == 1)
                                {
                                    if (opponentOut == 0)
                                    {
                                        scoreA += pocketedCount;
                                    }
                                    else
                                    {
                                        scoreB += pocketedCount;
                                    }
                                }
                            }
                            if (playerOut != 0)
                            {
                                initUnitUp(playerBall);
                                aimAngle = 90 << 10;
                                aimTurnSpeed = 0;
                            }
                            if (opponentOut != 0)
                            {
                                initUnitDown(opponentBall);
                            }
                        }
                        else if (arenaType != 1 && arenaType != 3)
                        {
                            if (arenaType == 2)
                            {
                                data = ballData;
                                for (int n = 0; n < ballDataLength; n += 6)
                                {
                                    int team;
                                    if ((team = data[n + 5]) >= 0)
                                    {
                                        // Variant 2 removes balls beyond 50 pixels. A team 1 ball
                                        // leaving scores for scoreA, a team 2 ball for
                                        // scoreB.
                                        if (Math.abs(approxDistance(data[n], data[n + 1])) >= 50 << 10)
                                        {
                                            if (team == 1)
                                            {
                                                scoreA++;
                                            }
                                            else if (team == 2)
                                            {
                                                scoreB++;
                                            }
                                            data[n + 5] = -1;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            data = ballData;
                            // Variants 1 and 3 recompute both scores from scratch every time the
                            // balls settle.
                            scoreB = 0;
                            scoreA = 0;
                            int originX = 0;
                            int originY = 0;
                            if (arenaType == 1)
                            {
                                // Variant 1 measures distances from ball 0, variant 3 from the
                                // centre.
                                originX = data[0];
                                originY = data[1];
                            }
                            // pairs of distance to the target and team
                            int[] ranking = new int[ballsPlayed << 1];
                            int used = 0;
                            for (int n = 0; n < ballDataLength; n += 6)
                            {
                                int team;
                                if ((team = data[n + 5]) == 1 || team == 2)
                                {
                                    int bx = data[n];
                                    int by = data[n + 1];
                                    if (approxDistance(bx, by) >= 50 << 10)
                                    {
                                        data[n + 5] = -1;
                                    }
                                    else
                                    {
                                        ranking[used] = approxDistance(bx - originX, by - originY);
                                        ranking[used + 1] = data[n + 5];
                                        used += 2;
                                    }
                                }
                            }
                            boolean swapped;
                            do
                            {
                                swapped = false;
                                // Bubble sort by distance, nearest first. Distance and team move
                                // together as a pair.
                                for (int n = 0; n < used - 2; n += 2)
                                {
                                    if (ranking[n] > ranking[n + 2])
                                    {
                                        swapped = true;
                                        int distance = ranking[n];
                                        ranking[n] = ranking[n + 2];
                                        ranking[n + 2] = distance;
                                        int team = ranking[n + 1];
                                        ranking[n + 1] = ranking[n + 3];
                                        ranking[n + 3] = team;
                                    }
                                }
                            }
                            while (swapped);
                            // closer balls score more
                            for (int n = 0; n < used; n += 2)
                            {
                                if (ranking[n + 1] == 1)
                                {
                                    scoreB += used - n >> 1;
                                }
                                else if (ranking[n + 1] == 2)
                                {
                                    scoreA += used - n >> 1;
                                }
                            }
                        }
                        boolean finished;
                        if (arenaType == 0)
                        {
                            // The game ends at ten points in total, or once the lead exceeds the
                            // points left. At 6 to 1, 3 points remain and the lead of 5 ends it.
                            finished = scoreB + scoreA >= 10 ||
                                       Math.abs(scoreB - scoreA) > 10 - scoreA - scoreB;
                        }
                        else if (arenaType == 1)
                        {
                            finished = ballsPlayed == 8;
                        }
                        else if (arenaType == 2)
                        {
                            finished = scoreA == 4 || scoreB == 4;
                        }
                        else if (arenaType == 3)
                        {
                            finished = ballsPlayed == 20;
                        }
                        else
                        {
                            finished = false;
                        }
                        if (finished)
                        {
                            nextBallPhase = 5;
                        }
                        setBallPhase(nextBallPhase);
                        return;
                    }
                    break;
                }

                case 5:
                    if (isTapped(4227072))
                    {
                        final int code = getSlotCode();
                        activeSlot = Integer.MIN_VALUE;
                        enterAreaByCode(code, true);
                    }
                    break;

                default:
                    break;
                }
                break;

            case 19:
                if (isTapped(65536))
                {
                    transferRecord(0, true);
                    lockInput(0);
                    optionsRow = 0;
                    setState(7);
                }
                handleMenuInput();
                lockInput(0);
                updateAll();
                break;

            case 21:
                if (isTapped(98304))
                {
                    // Only 32768 deletes the save. Either key returns to the options.
                    if (isTapped(32768))
                    {
                        deleteSaveData(1);
                        optionsRow = 0;
                    }
                    lockInput(0);
                    setState(19);
                }
                break;

            case 22:
                if (helpScreen.isActive())
                {
                    helpScreen.update();
                    break;
                }
                setState(7);
                break;

            case 23:
                if (isTapped(65536))
                {
                    lockInput(0);
                    setState(7);
                }
                handleListScroll();
                lockInput(0);
                updateAll();
                break;

            case 24:
                if (isHeld(32768))
                {
                    iconImage = null;
                    setState(7);
                    return;
                }
                if (isHeld(65536))
                {
                    // frameIndex cycles from 0 to 7.
                    frameIndex = frameIndex + 1 & 7;
                }
                break;

            case 26:
                startLevel(7);
                enterAreaByCode(122, false);
                stateAfterLoad = 7;
                break;

            case 27:
                if (isTapped(65536))
                {
                    lockInput(0);
                    setState(7);
                    return;
                }
                if (isTapped(1028))
                {
                    lockInput(0);
                    // aboutFirstLine is 1-based, and paging up stops at line 1. Paging down stops so
                    // that the last page is full: with 30 lines and 8 per page, line 20 moves to
                    // 23, showing lines 23 to 30.
                    if (aboutFirstLine > aboutPageLines)
                    {
                        aboutFirstLine -= aboutPageLines;
                    }
                    else
                    {
                        aboutFirstLine = 1;
                    }
                }
                if (isTapped(2304))
                {
                    lockInput(0);
                    if (aboutFirstLine + 2 * aboutPageLines - 1 < aboutLineCount)
                    {
                        aboutFirstLine += aboutPageLines;
                    }
                    else
                    {
                        aboutFirstLine = aboutLineCount - aboutPageLines + 1;
                    }
                }
                lockInput(0);
                updateAll();
                break;

            case 28:
                // In the debug state 32768 flips fontTestChoice, and 65536 restores the saved state
                // and the pending object.
                if (isPressed(32768))
                {
                    if (fontTestChoice == 0)
                    {
                        fontTestChoice = 1;
                    }
                    else
                    {
                        fontTestChoice = 0;
                    }
                }
                if (isPressed(65536))
                {
                    UiKit.register(pendingObject);
                    setState(fontTestReturnState);
                }
                // Returns here so that no other state logic runs while the debug state is active.
                return;

            default:
                return;
            }
        }
        catch (Exception ex) { }
    }

    private static void clearScreen()
    {
        // The clip is reset first so an earlier clip cannot limit the fill.
        backGraphics.setClip(0, 0, Screen.VIEW_WIDTH, Screen.VIEW_HEIGHT);
        backGraphics.setColor(0x000000);
        backGraphics.fillRect(0, 0, Screen.VIEW_WIDTH, Screen.VIEW_HEIGHT);
    }

    public final synchronized void paint(Graphics g)
    {
        // Only a prepared frame is drawn. The flag is cleared first, so repeated paint calls
        // without a new frame draw nothing.
        if(frameReady == false) return;
        frameReady = false;
        // Both helpers draw through the graphics passed to this call, so they are set before any
        // state draws.
        UiKit.setGraphics( g );
        TileRenderer.setGraphics( g );
        try
        {
            switch(gameState)
            {
                case 0:
                    g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                    break;
                case 1:
                case 2:
                case 3:
                    g.drawImage(backBuffer, 0, 0, 0);
                    break;
                case 4:
                case 20:
                    paintScreen(g);
                    break;
                case 5:
                    // Nothing is drawn in state 5 until loadProgress reaches 1.
                    if (loadProgress >= 1)
                    {
                        drawLoadingBar(g);
                    }
                    break;
                case 6:
                    {
                        g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);

                        UiKit.setFont(titleFont);
                        drawText(263, Screen.SCREEN_WIDTH / 2, Screen.SCREEN_HEIGHT / 2, 3);

                        UiKit.setFont(font);
                        drawText(20, 0, Screen.SCREEN_HEIGHT, 36);
                        drawText(21, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, 40);
                    }
                    break;
                case 7:
                {
                    paintScene(g);

                    g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                    // Fills the strip below the view when the screen is taller than the view.
                    if(Screen.SCREEN_HEIGHT > Screen.VIEW_HEIGHT)
                    {
                        g.setColor(0x000000);
                        g.fillRect(0, Screen.VIEW_HEIGHT, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT - Screen.VIEW_HEIGHT);
                    }
                    spriteSheets[80].drawCells(0, 0, 0, 0);
                    // Frame 0 is always drawn. A non-negative languageIndex adds frame languageIndex
                    // + 1 on top; otherwise frame 0 is drawn again.
                    spriteSheets[80].drawCells((languageIndex >= 0 ? (languageIndex + 1) : 0), 0, 0, 0);
                    UiKit.setFont(font);

                    // The menu shown is menuStack[stackTop]. Its menuItems row lists the item
                    // ids, and menuCursors[stackTop] is the highlighted index.
                    short[] ids = menuItems[menuStack[stackTop]];
                    int menuWidth = computeMaxValue(ids);
                    UiKit.setFont(titleFont);
                    int centerX = menuWidth >> 1;
                    int y = 80;
                    TileRenderer sheet = spriteSheets[2];
                    fillBlackRect(g, 0, 103, menuWidth, 80);
                    sheet.drawCells(22, 135, 103, 1);
                    sheet.drawCells(22, 135, 182, 1);
                    drawText(menuTitles[menuStack[stackTop]], centerX + 2, 80, 1);

                    y += 25;
                    UiKit.setFont(font);

                    int selectedIndex = menuCursors[stackTop];
                    y += 2;
                    for (int i = 0; i < ids.length; i++)
                    {
                        short id = ids[i];
                        // Negative ids are gaps. 225 is hidden while helpScreen is unavailable, and
                        // 228 while savedLevel is -1 and unlockedLevels is 1. A hidden entry keeps its
                        // index but takes no row.
                        if (id < 0)
                        {
                            continue;
                        } else if ((id == 225 && !helpScreen.isAvailable()))
                        {
                            continue;
                        } else if (id == 228 && savedLevel == -1 && unlockedLevels == 1)
                        {
                            continue;
                        }
                        // The cursor is compared with the array index, so hidden entries still
                        // count toward it.
                        if (i == selectedIndex)
                        {
                            UiKit.setFont(highlightFont);
                            drawText(id, centerX, y, 1);
                            UiKit.setFont(font);
                        } else
                        {
                            drawText(id, centerX, y, 1);
                            if (isLevelLocked(id))
                            {
                                fillBlackRect(g, 0, y + 2, menuWidth, 10);
                            }
                        }
                        y += 10;
                    }

                    // Each menu has two hotkey tiles: the left one at index menu * 2 and the right
                    // one at menu * 2 + 1. Ids of 0 or below draw nothing.
                    short id = menuSoftKeys[menuStack[stackTop] << 1];
                    if (id > 0)
                    {
                        drawText(id, 0, Screen.SCREEN_HEIGHT, 36);
                    }
                    id = menuSoftKeys[(menuStack[stackTop] << 1) + 1];
                    if (id > 0)
                    {
                        drawText(id, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, 40);
                    }

                }
                break;
                case 8:
                    {
                        g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                        UiKit.setFont(font);
                        drawWrappedText(221, Screen.SCREEN_WIDTH / 2, Screen.SCREEN_HEIGHT / 2, Screen.SCREEN_WIDTH - 4, 3);
                        drawText(20, 0, Screen.SCREEN_HEIGHT, 36);
                        drawText(21, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, 40);
                    }
                    break;
                case 9:
                    {
                        g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                        UiKit.setFont(font);
                        drawText(248, Screen.SCREEN_WIDTH / 2, Screen.SCREEN_HEIGHT / 2, 3);
                        drawText(20, 0, Screen.SCREEN_HEIGHT, 36);
                        drawText(21, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, 40);
                    }
                    break;
                case 10:
                    {
                        TileRenderer sheet = spriteSheets[2];
                        g.setColor(0x000000);
                        g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                        UiKit.setFont(titleFont);
                        drawText(levelTitleText, Screen.SCREEN_WIDTH >> 1, 30, 1);
                        int fontHeight = UiKit.getLineHeight();
                        sheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, fontHeight + 30, 0);
                        UiKit.setFont(font);
                        // lineTable[0] holds the number of wrapped lines; one page is shown at a time
                        short lineCount = lineTable[0];
                        // For example, with 10 lines at 4 per page, page 0 starts at line 1 and
                        // shows 4 lines.
                        int shown = Math.min(introPageLines, lineCount - introPage * introPageLines);
                        UiKit.drawLines(textBuffer, lineTable, 1 + introPage * introPageLines, shown, Screen.SCREEN_WIDTH >> 1, 48, 1);
                        drawText(228, 1, Screen.SCREEN_HEIGHT, 36);
                    }
                    break;
                case 11:
                    drawLoadingBar(g);
                    break;
                case 13:
                case 14:
                case 15:
                    paintScene(g);
                    break;
                case 16:
                    {
                    paintScene(g);
                    g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                    fillBlackRect(g, 0, 0, Screen.SCREEN_WIDTH, 80);
                    fillBlackRect(g, 0, GameListener.bottomPanelTop, Screen.SCREEN_WIDTH, 80);
                    UiKit.setFont(titleFont);
                    TileRenderer sheet = spriteSheets[2];
                    sheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, 80, 0);
                        int nameText = speakerNameText(sideA);
                        if(nameText != Integer.MIN_VALUE)
                            {
                            drawText(nameText, 7, 80, 36);
                        }
                        int iconCell = speakerPortrait(sideA);
                        if(iconCell != Integer.MIN_VALUE)
                            {
                            sheet.drawAnchored(iconCell, Screen.SCREEN_WIDTH, 79 - UiKit.getLineHeight(), 0, 34);
                        }

                        int stackStartX = 110;
                        // The first stack grows leftward from x 110 in steps of 10, at y 15.
                        // The second stack grows rightward from x 80, at y
                        // GameListener.lowerStackY.
                        for(int i = 0;i < stackCountA;i++)
                        {
                            int stackY = 15;
                            int stackX = stackStartX - 10 * i;
                            drawCard(stackX, stackY, stackCardsA[i], true);
                        }

                        sheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, GameListener.bottomPanelTop, 0);
                        nameText = speakerNameText(sideB);
                        if(nameText != Integer.MIN_VALUE)
                            {
                            drawText(nameText, Screen.SCREEN_WIDTH - 14, GameListener.bottomPanelTop + 2, 8);
                        }
                        iconCell = speakerPortrait(sideB);
                        if(iconCell != Integer.MIN_VALUE)
                            {
                            sheet.drawAnchored(iconCell, 0, GameListener.cardIconY, 0, 32);
                        }

                        stackStartX = 80;
                        for(int i = 0;i < stackCountB;i++)
                        {
                            int stackY = GameListener.lowerStackY;
                            int stackX = stackStartX + 10 * i;
                            drawCard(stackX, stackY, stackCardsB[i], true);
                        }

                        switch(subPhase)
                        {
                            case 0:
                                {
                                int deckTopY = drawDeckStack(g, cursorIndex);
                                int pileTopY = drawPileStack(g, cursorIndex);
                                interpolate(GameListener.deckX, GameListener.pileX, deckTopY, pileTopY, 5);
                                drawCard(cardX, cardY, deckCards[cursorIndex], false);
                            }

                            break;
                            case 1:
                            {
                                drawDeckStack(g, cursorIndex);
                                drawPileStack(g, cursorIndex + 1);
                            }
                            break;
                            case 2:
                            case 3:
                            {
                                drawDeckStack(g, cursorIndex);
                                int pipY = drawPileStack(g, cursorIndex);
                                interpolate(GameListener.pileX, GameListener.secondCardX, pipY, pipY, 5);
                                drawCard(cardX, cardY, deckCards[cursorIndex],
                                true);
                                if(subPhase == 2)
                                {
                                    drawText(113, GameListener.upperTextX, 55, 3);
                                } else
                                {
                                    drawText(113, GameListener.lowerTextX, GameListener.lowerTextY, 3);
                                }

                            }
                            break;
                            case 4:
                            {
                                drawDeckStack(g, cursorIndex);
                                int pipY = drawPileStack(g, cursorIndex - 1);
                                // Each frame both tokens shake by up to nextRandomBelow(4). The right
                                // one is shifted by -2 in its second coordinate, as in phases 5
                                // and 6.
                                drawCard(GameListener.pileX + nextRandomBelow(4), pipY + nextRandomBelow(4), deckCards[cursorIndex - 1], true);
                                drawCard(GameListener.secondCardX + nextRandomBelow(4), pipY + nextRandomBelow(4) - 2, deckCards[cursorIndex], true);
                            }

                            break;
                            case 5:
                            {
                                drawDeckStack(g, cursorIndex);
                                int pipY = drawPileStack(g, cursorIndex - 1);
                                // Both tokens head for the slot after the second stack's last
                                // entry. With stackCountB 3 the target is 80 + 30 = 110, the value
                                // the loop above would use for index 3.
                                interpolate(GameListener.pileX, 80 + 10 * stackCountB, pipY, GameListener.lowerStackY, 10);
                                drawCard(cardX, cardY, deckCards[cursorIndex - 1], true);
                                interpolate(GameListener.secondCardX, 80 + 10 * stackCountB, pipY - 2, GameListener.lowerStackY, 10);
                                drawCard(cardX, cardY, deckCards[cursorIndex], true);
                            }

                            break;
                            case 6:
                            {
                                drawDeckStack(g, cursorIndex);
                                int pipY = drawPileStack(g, cursorIndex - 1);
                                // This is the same move for the first stack: with stackCountA 2 the
                                // target is 110 - 20 = 90.
                                interpolate(GameListener.pileX, 110 - 10 * stackCountA, pipY, 15, 10);
                                drawCard(cardX, cardY, deckCards[cursorIndex - 1], true);
                                interpolate(GameListener.secondCardX, 110 - 10 * stackCountA, pipY - 2, 15, 10);
                                drawCard(cardX, cardY, deckCards[cursorIndex], true);
                            }

                            break;
                            case 7:
                            {
                                drawPileStack(g, count);
                                // MIDP setColor ignores the high byte, so this fills in black.
                                g.setColor(0xFF000000);
                                g.fillRect(0, 81, Screen.SCREEN_WIDTH, GameListener.bottomPanelTop - 80 - 1);
                                // Equal stack counts show text 115. Otherwise text 114 is followed
                                // by the name of the side with the longer stack: sideA for the
                                // first stack, sideB for the second.
                                if(stackCountA == stackCountB)
                                {
                                    drawWrappedText(115, Screen.SCREEN_WIDTH / 2, Screen.SCREEN_HEIGHT / 2, (Screen.SCREEN_WIDTH << 2) / 5, 3);
                                } else
                                {
                                    int winnerSide;
                                    if(stackCountA > stackCountB)
                                    {
                                        winnerSide = sideA;
                                    } else
                                    {
                                        winnerSide = sideB;
                                    }

                                    UiKit.getText(speakerNameText(winnerSide), scratchText);
                                    ByteBuffer message = UiKit.getText(114, new ByteBuffer()).append(scratchText);
                                    // Text is wrapped to four fifths of the width, 192 pixels on a
                                    // 240-pixel screen. Element 0 of the result is the line count
                                    // passed to drawLines.
                                    short lines[] = UiKit.wrapText(message, null, (Screen.SCREEN_WIDTH << 2) / 5, (short) 124);
                                    UiKit.drawLines(message, lines, 1, lines[0], Screen.SCREEN_WIDTH / 2, Screen.SCREEN_HEIGHT / 2, 3);
                                }

                                UiKit.setFont(font);
                                drawText(228, 1, Screen.SCREEN_HEIGHT - UiKit.getLineHeight(), 4);
                            }

                            break;
                            default:
                                break;
                        }
                        // Phase 7 draws 228 instead, so 283 appears in every other phase.
                        if(subPhase != 7)
                            {
                            UiKit.setFont(font);
                            drawText(283, 1, Screen.SCREEN_HEIGHT, 36);
                    }
                    }
                    break;

                case 17:
                        {
                        paintScene(g);
                        UiKit.setFont(font);
                        UiKit.drawText(UiKit.getText(116, new ByteBuffer()).appendNumber(bonusScore), Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, 40);
                        // Phases 4 and 5 show a centred message with 228; all other phases show
                        // 283.
                        if(subPhase == 4)
                            {
                            UiKit.setFont(titleFont);
                            drawWrappedText(257, Screen.SCREEN_WIDTH / 2, Screen.SCREEN_HEIGHT / 2, (Screen.SCREEN_WIDTH << 2) / 5, 3);
                            UiKit.setFont(font);
                            drawText(228, 1, Screen.SCREEN_HEIGHT, 36);
                        } else
                        if(subPhase == 5)
                            {
                            UiKit.setFont(titleFont);
                            drawWrappedText(117, Screen.SCREEN_WIDTH / 2, Screen.SCREEN_HEIGHT / 2, (Screen.SCREEN_WIDTH << 2) / 5, 3);
                            UiKit.setFont(font);
                            drawText(228, 1, Screen.SCREEN_HEIGHT, 36);
                        } else
                        {
                            UiKit.setFont(font);
                            drawText(283, 1, Screen.SCREEN_HEIGHT, 36);
                        }
                    }

                    break;
                case 18:
                    {
                        paintScene( g );
                        g.setClip( 0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT );
                        switch( subPhase )
                        {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                paintArena( g );
                                UiKit.setFont( font );
                                drawText( 283, 2, Screen.SCREEN_HEIGHT, 36 );
                                break;
                            case 5:
                                    paintArena( g );
                                    TileRenderer sheet = spriteSheets[2];
                                    UiKit.setFont( titleFont );
                                    g.setColor( 0 );
                                    g.fillRect( 0, ( Screen.SCREEN_HEIGHT >> 1 ) - 35, Screen.SCREEN_WIDTH, 70 );
                                    sheet.drawCells( 10, Screen.SCREEN_WIDTH >> 1, ( Screen.SCREEN_HEIGHT >> 1 ) - 35, 0 );
                                    sheet.drawCells( 10, Screen.SCREEN_WIDTH >> 1, ( Screen.SCREEN_HEIGHT >> 1 ) + 35, 0 );
                                    // Equal scores show text 115. Otherwise the name comes from
                                    // sideB when scoreB is greater and from sideA when it
                                    // is smaller.
                                    if( scoreB == scoreA )
                                        drawWrappedText( 115, Screen.SCREEN_WIDTH / 2, Screen.SCREEN_HEIGHT / 2, ( Screen.SCREEN_WIDTH << 2 ) / 5, 3 );
                                    else
                                    {
                                        int winnerSide = scoreB > scoreA ? sideB : sideA;
                                        UiKit.getText( speakerNameText( winnerSide ), scratchText );
                                        ByteBuffer message = UiKit.getText( 114, new ByteBuffer() ).append( scratchText );
                                        short[] lines = UiKit.wrapText( message, null, ( Screen.SCREEN_WIDTH << 2 ) / 5, ( short ) 124 );
                                        UiKit.drawLines( message, lines, 1, lines[0], Screen.SCREEN_WIDTH / 2, Screen.SCREEN_HEIGHT / 2, 3 );
                                    }
                                    UiKit.setFont( font );
                                    drawText( 228, 1, Screen.SCREEN_HEIGHT - UiKit.getLineHeight(), 4 );
                                    break;
                            default:
                                break;
                        }
                    }
                    break;
                case 19:
                    {
                        paintScene(g);
                        if(Screen.SCREEN_HEIGHT > Screen.VIEW_HEIGHT)
                        {
                            g.setColor(0x000000);
                            g.fillRect(0, Screen.VIEW_HEIGHT, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT - Screen.VIEW_HEIGHT);
                        }
                        UiKit.setFont(font);
                        int menuWidth = computeMaxValue(optionLabelIds);
                        spriteSheets[80].drawCells(0, 0, 0, 0);
                        spriteSheets[80].drawCells((languageIndex >= 0 ? (languageIndex + 1) : 0), 0, 0, 0);
                        TileRenderer sheet = spriteSheets[2];
                        int centerX = menuWidth >> 1;
                        fillBlackRect(g, 0, 103, menuWidth, 80);
                        sheet.drawCells(22, 135, 103, 1);
                        sheet.drawCells(22, 135, 182, 1);
                        UiKit.setFont(titleFont);
                        drawText(222, centerX, 80, 1);
                        drawMenu(g, centerX, 80);
                    }
                    break;
                case 21:
                    {
                        g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                        int centerX = Screen.SCREEN_WIDTH >> 1;
                        UiKit.setFont(titleFont);
                        drawText(255, centerX, 20, 1);
                        UiKit.setFont(font);
                        drawText(248, Screen.SCREEN_WIDTH / 2, Screen.SCREEN_HEIGHT / 2, 3);
                        drawText(20, 0, Screen.SCREEN_HEIGHT, 36);
                        drawText(21, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, 40);
                    }
                    break;
                case 22:
                    helpScreen.paint(g);
                    break;
                case 23:
                    paintScene(g);
                    drawList(g);
                    break;
                case 24:
                    {
                        // sprite frame viewer
                        g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                        g.setColor(0xFF00FF);
                        g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT - 20);
                        g.setColor(0x000000);
                        g.fillRect(0, Screen.SCREEN_HEIGHT - 20, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                        g.setColor(0xFFFFFF);
                        // In Graphics anchor constants, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
                        g.drawString("BACK", 2, Screen.SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.LEFT);
                        g.drawString("NEXT", Screen.SCREEN_WIDTH - 2, Screen.SCREEN_HEIGHT - 2, Graphics.BOTTOM | Graphics.RIGHT);
                        int cx = Screen.SCREEN_WIDTH / 2;
                        int cy = Screen.SCREEN_HEIGHT / 2;
                        g.setColor(0x00FFFF);
                        g.drawLine(cx - 40, cy, cx + 40, cy);
                        g.drawLine(cx, cy - 40, cx, cy + 40);
                        // frameIndex indexes TileRenderer.transformTable here.
                        g.drawRegion(null, 0, 0, 30, 40, TileRenderer.transformTable[frameIndex], cx, cy, 0);
                        g.drawString("" + frameIndex, cx - 30, cy + 40, 0);
                        TileRenderer.setGraphics(g);
                        spriteSheets[1].drawCells(0, cx, cy, frameIndex);
                        spriteSheets[1].measureFrame(0, cx, cy, frameIndex);
                        int[] bounds = TileRenderer.scratch;
                        g.setColor(0x00FF00);
                        // bounds holds left, top, right and bottom, so width and height are the
                        // differences.
                        g.drawRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                    }
                    break;
                case 27:
                    {
                        paintScene(g);
                        g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                        TileRenderer sheet = spriteSheets[2];
                        sheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, GameListener.aboutTop - 2, 0);
                        sheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, GameListener.aboutTop + 180 + 2, 0);
                        UiKit.setFont(titleFont);
                        drawText(224, Screen.SCREEN_WIDTH >> 1, GameListener.aboutTop - 15, 1);
                        // scroll arrows when more entries lie above or below
                        if(aboutFirstLine > 1)
                        {
                            sheet.drawCells(6, Screen.SCREEN_WIDTH >> 1, GameListener.aboutTop + 2, 0);
                        }
                        // The last visible line is aboutFirstLine + aboutPageLines - 1. Showing 8 lines from
                        // line 1 out of 12 ends at line 8, which is below 12, so the down arrow
                        // appears.
                        if(aboutFirstLine + aboutPageLines - 1 < aboutLineCount)
                        {
                            sheet.drawCells(8, Screen.SCREEN_WIDTH >> 1, GameListener.aboutTop + 180 - 2, 0);
                        }
                        UiKit.setFont(font);
                        UiKit.drawLines(aboutText, aboutLines, aboutFirstLine, aboutPageLines, Screen.SCREEN_WIDTH >> 1, GameListener.aboutTop + 15, 1);
                        drawText(249, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT - UiKit.getLineHeight(), 8);
                    }
                    break;
                case 28:
                  {
                      g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                      g.setColor(0x000000);
                      g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                      g.setColor(0xFFFFFF);
                      // fontTestChoice 0 selects font; any other value selects titleFont.
                      UiKit.setFont(fontTestChoice == 0 ? font : titleFont);
                      UiKit.setGraphics(g);
                      g.drawLine(0, 1, Screen.SCREEN_WIDTH, 1);
                      drawWrappedText(fontTestTextId, 2, 2, Screen.SCREEN_WIDTH, 20);
                      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                      g.drawString("FONT: " + fontTestChoice, 2, Screen.SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.LEFT);
                      g.drawString("BACK", Screen.SCREEN_WIDTH - 2, Screen.SCREEN_HEIGHT, Graphics.BOTTOM | Graphics.RIGHT);
                  }
                break;
                default:
                    break;
            }
        }
        catch( Exception ex )
        {
        }
        // This runs even when a state's drawing threw, since the exception is swallowed above.
        drawCheats( g );
    }

    public static void selectBuffer(int slot)
    {
        // Reselecting the current slot returns early, so its position is kept rather than
        // reloaded.
        if (slot == bufferSlot)
        {
            return;
        }
        // keep the read state of the slot being left
        if (bufferSlot >= 0)
        {
            slotBuffers[bufferSlot] = buffer;
            savedPositions[bufferSlot] = bufferPos;
        }
        // A negative slot means no buffer: byte reads go to the archive stream.
        if (slot < 0)
        {
            buffer = null;
            bufferPos = 0;
        }
        else
        {
            // Switching back to a slot resumes at the position saved when it was left.
            buffer = slotBuffers[slot];
            bufferPos = savedPositions[slot];
        }
        bufferSlot = slot;
    }

    public static int getSelectedBuffer()
    {
        return bufferSlot;
    }

    // mode 1 reads every entry into memory, mode 3 leaves the stream open
    private static int loadDataArchive(String path, int mode)
    {
        try
        {
            // Deselecting the slot first makes byte reads during loading come from the archive
            // stream rather than a slot buffer.
            selectBuffer(-1);
            // The first byte is the entry count and the second the width of each size field. The
            // stream is found through this class, whose loader sees the game's resources on every
            // host (String's class, on a newer Java, sees only its own module).
            int entryCount = (dataStream = new DataInputStream(GameCanvas.class.getResourceAsStream(path))).read();
            int sizeWidth = dataStream.read();
            // There is one more offset than there are entries, so the last entry's size is also
            // the difference of two stored bounds.
            entryOffsets = new int[entryCount + 1];
            if (entryCount > 0)
            {
                entryData = new byte[entryCount][];
            }
            int offset;
            // Entry data follows a header of 2 bytes plus two per entry, so with 3 entries the
            // first entry starts at offset 8. streamPos starts there too, so seekEntry measures
            // its gaps from the first entry.
            streamPos = offset = 2 + (entryCount << 1);
            currentEntry = 0;
            entryOffsets[0] = offset;
            // Sizes are little-endian. Width 1 reads one byte, width 2 adds bits 8 to 15, and any
            // width above 2 reads two more bytes for bits 16 to 31.
            for (int entry = 1; entry <= entryCount; entry++)
            {
                int size = dataStream.read();
                if (sizeWidth > 1)
                {
                    size |= (dataStream.read() & 0xff) << 8;
                }
                if (sizeWidth > 2)
                {
                    size |= (dataStream.read() & 0xff) << 16 | (dataStream.read() & 0xff) << 24;
                }
                // Offsets accumulate from the header end: sizes 12 and 30 after a start of 8 give
                // entryOffsets {8, 20, 50}.
                offset += size;
                entryOffsets[entry] = offset;
            }
            // Entries are read in order, so each readBytes call continues where the previous one
            // stopped in the stream.
            if (mode == 1)
            {
                for (int entry = 0; entry < entryCount; entry++)
                {
                    entryData[entry] = readBytes(getEntrySize(entry), (byte[]) null, 0);
                }
            }
            // Only mode 3 keeps the stream for later seekEntry and readByte calls; every other
            // mode closes it here.
            if (mode != 3)
            {
                dataStream.close();
                dataStream = null;
            }
            return 0;
        }
        catch (Exception e1)
        {
            return -1;
        }
    }

    private static void releaseArchive()
    {
        try
        {
            entryOffsets = null;
            entryData = null;
            streamPos = 0;
            // -1 marks that no entry is positioned.
            currentEntry = -1;
            if (dataStream != null)
            {
                dataStream.close();
            }
        }
        catch (Exception e1)
        {
        }
        finally
        {
            // The stream reference is dropped even when close throws.
            dataStream = null;
        }
        // This runs after every archive reference is cleared, so their memory can be reclaimed.
        System.gc();
    }

    public static int getEntrySize(int entry)
    {
        // With offsets {8, 20, 50}, entry 0 has a size of 12 and entry 1 a size of 30.
        return entryOffsets[entry + 1] - entryOffsets[entry];
    }

    private static void seekEntry(int entry) throws IOException
    {
        // The gap from the tracked position to the entry start is skipped. With streamPos 20 and
        // an entry at 50, 30 bytes are skipped.
        int gap = entryOffsets[entry] - streamPos;
        streamPos = entryOffsets[entry];
        if (gap > 0)
        {
            dataStream.skipBytes(gap);
        }
        currentEntry = entry;
    }

    public static byte readByte()
    {
        try
        {
            // no slot selected: read straight from the archive stream
            if (bufferSlot < 0)
            {
                // streamPos is advanced per byte so seekEntry can work out the next gap.
                streamPos++;
                // At end of stream read() gives -1, which this cast returns as the byte -1.
                return (byte) dataStream.read();
            }
            return buffer[bufferPos++];
        }
        catch (Throwable thrown)
        {
            // Checked stream errors are rethrown without being declared. Running past a slot
            // buffer's end surfaces through the same path.
            throw rethrow$(thrown);
        }
    }

    /**
     * Throws the given throwable as it is, checked or not, without declaring it. It returns nothing;
     * its return type only lets a caller write "throw rethrow$(t)".
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    public static void writeByte(byte value)
    {
        // This needs a selected slot with a buffer. Reads and writes share bufferPos, so a write
        // also moves the read position.
        buffer[bufferPos++] = value;
    }

    // Little-endian read: from the open stream when no buffer is selected, else from the selected buffer.
    public static short readShort() {
        try {
            if (bufferSlot < 0) {
                // streamPos counts the bytes taken from dataStream; buffer reads leave it alone.
                streamPos += 2;
                int low = dataStream.read() & 255;
                int high = dataStream.read() & 255;
                return (short)(high << 8 | low);
            }
            int low = buffer[bufferPos++] & 255;
            int high = buffer[bufferPos++] & 255;
            return (short)(high << 8 | low);
        } catch (Throwable throwable) {
            throw GameCanvas.rethrow$(throwable);
        }
    }

    public static void writeShort(short value) {
        // Little-endian like readShort. There is no bounds check, so the buffer must have 2 bytes
        // free.
        GameCanvas.buffer[bufferPos++] = (byte)value;
        GameCanvas.buffer[bufferPos++] = (byte)(value >> 8);
    }

    public static int readInt() {
        try {
            if (bufferSlot < 0) {
                streamPos += 4;
                int byte0 = dataStream.read() & 255;
                int byte1 = dataStream.read() & 255;
                int byte2 = dataStream.read() & 255;
                int byte3 = dataStream.read() & 255;
                return byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0;
            }
            int byte0 = buffer[bufferPos++] & 255;
            int byte1 = buffer[bufferPos++] & 255;
            int byte2 = buffer[bufferPos++] & 255;
            int byte3 = buffer[bufferPos++] & 255;
            return byte3 << 24 | byte2 << 16 | byte1 << 8 | byte0;
        } catch (Throwable throwable) {
            throw GameCanvas.rethrow$(throwable);
        }
    }

    public static void writeInt(int value) {
        GameCanvas.buffer[bufferPos++] = (byte)value;
        GameCanvas.buffer[bufferPos++] = (byte)(value >> 8);
        GameCanvas.buffer[bufferPos++] = (byte)(value >> 16);
        GameCanvas.buffer[bufferPos++] = (byte)(value >> 24);
    }

    public static byte[] readBytes(int length, byte[] dest, int offset) {
        try {
            // For length <= 0 nothing is read, and dest is returned unchanged, possibly null.
            if (length > 0) {
                if (dest == null) {
                    dest = new byte[length];
                }
                if (bufferSlot < 0) {
                    streamPos += length;
                    dataStream.readFully(dest, 0, length);
                } else {
                    System.arraycopy(buffer, bufferPos, dest, 0, length);
                    bufferPos += length;
                }
            }
            return dest;
        } catch (Throwable throwable) {
            throw GameCanvas.rethrow$(throwable);
        }
    }

    private static void writeBytes(byte[] src, int offset, int length) {
        System.arraycopy(src, 0, GameCanvas.buffer, bufferPos, length);
        bufferPos += length;
    }

    public static short[] readShorts(int length, short[] dest, int offset) {
        try {
            if (length > 0) {
                // A new array is always made for length > 0. For length <= 0 the passed dest is returned as
                // it is, possibly null.
                dest = new short[length];
                if (bufferSlot < 0) {
                    streamPos += length << 1;
                    for (int i = 0; i < length; ++i) {
                        int low = dataStream.read() & 255;
                        int high = dataStream.read() & 255;
                        dest[i] = (short)(high << 8 | low);
                    }
                } else {
                    for (int i = 0; i < length; ++i) {
                        dest[i] = GameCanvas.readShort();
                    }
                }
            }
            return dest;
        } catch (Throwable throwable) {
            throw GameCanvas.rethrow$(throwable);
        }
    }

    // Remembers the current buffer's position in its slot, then makes the given data the current buffer.
    public static void selectBuffer(int slot, byte[] data, int n2) {
        // Slot indices 0..3 match slotBuffers and savedPositions. A negative bufferSlot means reads
        // come from dataStream.
        if (bufferSlot >= 0) {
            slotBuffers[bufferSlot] = buffer;
            savedPositions[bufferSlot] = bufferPos;
        }
        slotBuffers[slot] = data;
        savedPositions[slot] = 0;
        buffer = data;
        bufferPos = 0;
        bufferSlot = slot;
    }

    public static void releaseBuffer() {
        // bufferSlot is left unchanged.
        slotBuffers[bufferSlot] = null;
        savedPositions[bufferSlot] = 0;
        buffer = null;
        bufferPos = 0;
    }

    private static void deleteSaveData(int n) {
        try {
            savedLevel = -1;
            savedSlotCode = -1;
            // The options are rewritten with savedLevel and savedSlotCode at -1 before the save store
            // is deleted, so a failed delete still leaves options that point to no save.
            GameCanvas.transferRecord(0, true);
            RecordStore.deleteRecordStore(recordNames[1]);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // Record 0 holds the options, record 1 the saved game; save writes, otherwise reads.
    private static void transferRecord(int storeIndex, boolean save) {
        RecordStore recordStore = null;
        try {
            RecordStore recordStore2;
            recordStore = recordStore2 = RecordStore.openRecordStore(recordNames[storeIndex], true);
            RecordEnumeration recordEnumeration = recordStore2.enumerateRecords(null, null, false);
            if (save) {
                // The whole save has to fit in 4096 bytes. A write past the end throws, the catch
                // below swallows it, and nothing is stored.
                GameCanvas.selectBuffer(1, new byte[4096], 0);
                GameCanvas.writeByte((byte)2);
                int storeKind = storeIndex;
                if (storeKind == 0) {
                    GameCanvas.writeByte((byte)languageIndex);
                    GameCanvas.writeByte(soundFlags);
                    GameCanvas.writeByte((byte)savedLevel);
                    GameCanvas.writeShort((short)unlockedLevels);
                    GameCanvas.writeByte(tutorialsShown);
                } else {
                    GameCanvas.writeByte((byte)GameCanvas.getSlotCode());
                    GameCanvas.serializeState(null, true);
                    GameCanvas.transferAllNodeStates(null, true);
                    GameCanvas.transferState(null, true);
                    GameCanvas.writeInt(markerType);
                    GameCanvas.writeBytes(pickupCounts, 0, pickupCounts.length);
                    for (int i = 0; i < 256; ++i) {
                        GameCanvas.writeShort(scriptGlobals[i]);
                    }
                    GameCanvas.writeInt(player.state);
                    GameCanvas.writeInt(player.x);
                    GameCanvas.writeInt(player.y);
                    GameCanvas.writeByte(player.attrs[0]);
                    for (int i = 0; i < 20; ++i) {
                        if (byteRows[i] == null) {
                            GameCanvas.writeShort((short)0);
                            continue;
                        }
                        GameCanvas.writeShort((short)byteRows[i].length);
                        GameCanvas.writeBytes(byteRows[i], 0, byteRows[i].length);
                    }
                    GameCanvas.writeBytes(slotSavedFlags, 0, slotSavedFlags.length);
                    savedLevel = levelIndex;
                    savedSlotCode = activeSlot;
                }
                if (recordEnumeration.hasNextElement()) {
                    // The store is kept to a single record: an existing first record is
                    // overwritten in place, and a new one is added only when the store is empty.
                    recordStore.setRecord(recordEnumeration.nextRecordId(), buffer, 0, bufferPos);
                } else {
                    recordStore.addRecord(buffer, 0, bufferPos);
                }
                GameCanvas.releaseBuffer();
                System.gc();
            } else {
                gameReady = true;
                if (recordEnumeration.hasNextElement()) {
                    // gameReady stays false if parsing throws part way, and is set back to true
                    // only after the record has been read and released.
                    gameReady = false;
                    GameCanvas.selectBuffer(1, recordStore.getRecord(recordEnumeration.nextRecordId()), 0);
                    // A record whose first byte is not version 2 is skipped without reading, so
                    // the current values stay as they are.
                    if (GameCanvas.readByte() == 2) {
                        int storeKind = storeIndex;
                        if (storeKind == 0) {
                            languageIndex = GameCanvas.readByte();
                            soundFlags = GameCanvas.readByte();
                            savedLevel = GameCanvas.readByte();
                            unlockedLevels = GameCanvas.readShort();
                            tutorialsShown = GameCanvas.readByte();
                        } else {
                            savedSlotCode = GameCanvas.readByte();
                            GameCanvas.serializeState(null, false);
                            GameCanvas.transferAllNodeStates(null, false);
                            GameCanvas.transferState(null, false);
                            GameCanvas.findPoint(GameCanvas.readInt());
                            GameCanvas.readBytes(pickupCounts.length, pickupCounts, 0);
                            for (int i = 0; i < 256; ++i) {
                                scriptGlobals[i] = GameCanvas.readShort();
                            }
                            if (player == null) {
                                player = GameCanvas.allocActor(0);
                            }
                            // In both directions this part is three 4-byte ints and one byte (13
                            // bytes), so the save and load sides stay aligned only while both keep
                            // that shape.
                            player.setState(GameCanvas.readInt());
                            spawnX = GameCanvas.readInt();
                            spawnY = GameCanvas.readInt();
                            spawnDir = GameCanvas.readByte();
                            // Each of the 20 rows is a short length followed by that many bytes. A
                            // length of 0 means null, so a zero-length row saved here comes back
                            // as null.
                            for (int i = 0; i < 20; ++i) {
                                short rowSize;
                                if ((rowSize = GameCanvas.readShort()) == 0) {
                                    byteRows[i] = null;
                                    continue;
                                }
                                byteRows[i] = GameCanvas.readBytes(rowSize, new byte[rowSize], 0);
                            }
                            // Loading always reads exactly 20 bytes here, while saving writes
                            // slotSavedFlags.length bytes, so slotSavedFlags must stay 20 long or every
                            // later field shifts.
                            slotSavedFlags = GameCanvas.readBytes(20, new byte[20], 0);
                        }
                    }
                    GameCanvas.releaseBuffer();
                    System.gc();
                    gameReady = true;
                }
            }
            recordEnumeration.destroy();
        } catch (Exception exception) {
        }
        // Closing is done in its own try so the store is closed even when the transfer above
        // failed.
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // The back buffer wraps around; only the strips uncovered by scrolling are queued for repaint.
    private static void updateView() {
        int viewX = viewLeft;
        int viewY = viewTop;
        scrollState = 0;
        if (fullRedrawPending) {
            GameCanvas.resetScroll(viewX, viewY);
            fullRedrawPending = false;
        } else {
            dirtyCount = 0;
            int deltaX = viewX - lastViewX;
            // A move of a full buffer width or more leaves nothing reusable, so the whole buffer
            // is repainted.
            if (deltaX > -bufferW && deltaX < bufferW) {
                if (deltaX != 0) {
                    int oldOffsetX = splitX;
                    // Example: with bufferW 256, an offset of 240 and a step of 32, the offset
                    // wraps to 16. The 32 new pixels are then painted as 16 at buffer x 240 and 16
                    // at buffer x 0.
                    if ((splitX += deltaX) >= bufferW) {
                        splitX -= bufferW;
                        GameCanvas.queueDirtyX(bufferOriginX + bufferW, oldOffsetX, bufferW - oldOffsetX);
                        GameCanvas.queueDirtyX(bufferOriginX + bufferW + (bufferW - oldOffsetX), 0, splitX);
                    } else if (splitX < 0) {
                        splitX += bufferW;
                        GameCanvas.queueDirtyX(bufferOriginX + deltaX, splitX, bufferW - splitX);
                        GameCanvas.queueDirtyX(bufferOriginX + deltaX + bufferW - splitX, 0, oldOffsetX);
                    } else if (deltaX > 0) {
                        GameCanvas.queueDirtyX(bufferOriginX + bufferW, oldOffsetX, deltaX);
                    } else {
                        GameCanvas.queueDirtyX(bufferOriginX + deltaX, oldOffsetX + deltaX, -deltaX);
                    }
                }
                // The horizontal origin is updated before the vertical pass, so the vertical
                // strips span the new columns and cover the corner exposed by both moves.
                bufferOriginX = viewX;
                lastViewX = viewX;
                // After a full reset scrollState stays -1; otherwise it holds the number of rects
                // queued by the horizontal pass.
                if (scrollState != -1) {
                    scrollState = dirtyCount;
                }
                int deltaY = viewY - lastViewY;
                if (deltaY > -bufferH && deltaY < bufferH) {
                    if (deltaY != 0) {
                        int oldOffsetY = splitY;
                        if ((splitY += deltaY) >= bufferH) {
                            splitY -= bufferH;
                            GameCanvas.queueDirtyY(bufferOriginY + bufferH, oldOffsetY, bufferH - oldOffsetY);
                            GameCanvas.queueDirtyY(bufferOriginY + bufferH + (bufferH - oldOffsetY), 0, splitY);
                        } else if (splitY < 0) {
                            splitY += bufferH;
                            GameCanvas.queueDirtyY(bufferOriginY + deltaY, splitY, bufferH - splitY);
                            GameCanvas.queueDirtyY(bufferOriginY + deltaY + bufferH - splitY, 0, oldOffsetY);
                        } else if (deltaY > 0) {
                            GameCanvas.queueDirtyY(bufferOriginY + bufferH, oldOffsetY, deltaY);
                        } else {
                            GameCanvas.queueDirtyY(bufferOriginY + deltaY, oldOffsetY + deltaY, -deltaY);
                        }
                    }
                    bufferOriginY = viewY;
                    lastViewY = viewY;
                } else {
                    GameCanvas.resetScroll(viewX, viewY);
                }
            } else {
                GameCanvas.resetScroll(viewX, viewY);
            }
        }
        for (int i = 0; i < dirtyCount; ++i) {
            Effect effect = dirtyRects[i];
            GameCanvas.paintTiles(effect.srcX, effect.srcY, effect.w, effect.h, effect.x, effect.y, false);
        }
    }

    private static void paintRegion(int regionX, int regionY, int width, int height) {
        // The pixel rect is widened to whole tiles. Example: x 40, width 30 gives tiles 1 up to 3
        // (exclusive), covering pixels 32..95, then clipped to the map size.
        int startCol = regionX / 32;
        int startRow = regionY / 32;
        int endCol = (regionX + width - 1) / 32 + 1;
        int endRow = (regionY + height - 1) / 32 + 1;
        if (startCol < 0) {
            startCol = 0;
        }
        if (endCol > 0 + mapCols) {
            endCol = 0 + mapCols;
        }
        if (endCol - startCol <= 0) {
            return;
        }
        if (startRow < 0) {
            startRow = 0;
        }
        if (endRow > 0 + mapRows) {
            endRow = 0 + mapRows;
        }
        if (endRow - startRow <= 0) {
            return;
        }
        int firstCol = startCol;
        int wrapCol;
        if ((wrapCol = startCol - mapCols) < 0) {
            wrapCol = 0;
        }
        int numCols = endCol - startCol;
        int firstCols;
        if ((firstCols = mapCols - firstCol) > numCols) {
            firstCols = numCols;
        }
        int wrapCols;
        if ((wrapCols = numCols - firstCols) > numCols) {
            wrapCols = numCols;
        }
        int wrapMapCol = startCol + numCols - wrapCols;
        int firstRow = startRow;
        int wrapRow;
        if ((wrapRow = startRow - mapRows) < 0) {
            wrapRow = 0;
        }
        int numRows = endRow - startRow;
        int firstRows;
        if ((firstRows = mapRows - firstRow) > numRows) {
            firstRows = numRows;
        }
        int wrapRows;
        if ((wrapRows = numRows - firstRows) > numRows) {
            wrapRows = numRows;
        }
        int wrapMapRow = startRow + numRows - wrapRows;
        if (firstCols > 0) {
            if (firstRows > 0) {
                GameCanvas.paintTileBlock(firstCol, firstRow, firstCols, firstRows, startCol, startRow);
            }
            if (wrapRows > 0) {
                GameCanvas.paintTileBlock(firstCol, wrapRow, firstCols, wrapRows, startCol, wrapMapRow);
            }
        }
        if (wrapCols > 0) {
            if (firstRows > 0) {
                GameCanvas.paintTileBlock(wrapCol, firstRow, wrapCols, firstRows, wrapMapCol, startRow);
            }
            if (wrapRows > 0) {
                GameCanvas.paintTileBlock(wrapCol, wrapRow, wrapCols, wrapRows, wrapMapCol, wrapMapRow);
            }
        }
    }

    private static void paintTileBlock(int bufCol, int bufRow, int cols, int rows, int mapCol, int mapRow) {
        int bufX = bufCol << 5;
        int bufY = bufRow << 5;
        int width = cols << 5;
        int height = rows << 5;
        int worldX = mapCol << 5;
        int worldY = mapRow << 5;
        GameCanvas.backGraphics.setClip(bufX, bufY, width, height);
        TileRenderer.setGraphics(GameCanvas.backGraphics);
        if (cols == 1) {
            int endY = bufY + height;
            // mapTileCols is the row stride in map cells, so adding it steps one row down.
            int cell = mapCol + mapRow * mapTileCols;
            int drawY = bufY;
            while (drawY < endY) {
                GameCanvas.paintTile(cell, bufX, drawY);
                drawY += 32;
                cell += mapTileCols;
            }
        } else if (rows == 1) {
            int endX = bufX + width;
            int cell = mapCol + mapRow * mapTileCols;
            int drawX = bufX;
            while (drawX < endX) {
                GameCanvas.paintTile(cell, drawX, bufY);
                drawX += 32;
                ++cell;
            }
        } else {
            int endX = bufX + width;
            int endY = bufY + height;
            int rowCell = mapCol + mapRow * mapTileCols;
            int drawY = bufY;
            while (drawY < endY) {
                int cell = rowCell;
                int drawX = bufX;
                while (drawX < endX) {
                    GameCanvas.paintTile(cell, drawX, drawY);
                    drawX += 32;
                    ++cell;
                }
                drawY += 32;
                rowCell += mapTileCols;
            }
        }
        GameCanvas.paintObjects(bufX, bufY, width, height, worldX, worldY);
        GameCanvas.blendOverlays(bufX, bufY, width, height, worldX, worldY);
    }

    private static void paintTiles(int bufX, int bufY, int width, int height, int worldX, int worldY, boolean flag) {
        // large areas are split so each clipped pass stays small
        if (width * height > 2048) {
            // The longer side is halved until the area is at most 2048. Example: 256x32 becomes
            // 128x32, then 64x32.
            if (width > height) {
                GameCanvas.paintTiles(bufX, bufY, width >> 1, height, worldX, worldY, flag);
                GameCanvas.paintTiles(bufX + (width >> 1), bufY, width - (width >> 1), height, worldX + (width >> 1), worldY, flag);
                return;
            }
            GameCanvas.paintTiles(bufX, bufY, width, height >> 1, worldX, worldY, flag);
            GameCanvas.paintTiles(bufX, bufY + (height >> 1), width, height - (height >> 1), worldX, worldY + (height >> 1), flag);
            return;
        }
        GameCanvas.backGraphics.setClip(bufX, bufY, width, height);
        TileRenderer.setGraphics(GameCanvas.backGraphics);
        int tileCol = worldX / 32;
        int tileRow = worldY / 32;
        int rowCell = tileCol + tileRow * mapTileCols;
        // The first tile starts at or left of the clip edge. Example: world x 70 at buffer x 10
        // gives tile 2, drawn at 64 - 70 + 10 = 4.
        int firstX = (tileCol << 5) - worldX + bufX;
        int drawY = (tileRow << 5) - worldY + bufY;
        while (drawY < height + bufY) {
            int cell = rowCell;
            int drawX = firstX;
            while (drawX < width + bufX) {
                GameCanvas.paintTile(cell, drawX, drawY);
                drawX += 32;
                ++cell;
            }
            drawY += 32;
            rowCell += mapTileCols;
        }
        GameCanvas.paintObjects(bufX, bufY, width, height, worldX, worldY);
        GameCanvas.blendOverlays(bufX, bufY, width, height, worldX, worldY);
        TileRenderer.drawMode = 0;
    }

    private static void paintObjects(int bufX, int bufY, int width, int height, int worldX, int worldY) {
        int oldCameraX = viewLeft;
        int oldCameraY = viewTop;
        // sprites are drawn against a camera matching the painted region
        viewLeft = worldX - bufX;
        viewTop = worldY - bufY;
        // The bounds handed to each sprite are widened by 140 pixels horizontally and 128
        // vertically around the region.
        int boundLeft = worldX - 140;
        int boundTop = worldY - 128;
        int boundRight = worldX + width + 140;
        int boundBottom = worldY + height + 128;
        int i = 0;
        while (i < spriteCount) {
            Sprite sprite;
            if ((sprite = sprites[i]).state == 0 && (sprite.type == 3 || sprite.type == 15)) {
                sprite.draw(backGraphics, worldX, worldY, width, height, boundLeft, boundTop, boundRight, boundBottom);
            }
            ++i;
        }
        viewLeft = oldCameraX;
        viewTop = oldCameraY;
    }

    private static void paintTile(int cell, int cellX, int cellY) {
        // The cell is cleared first because the wrapped buffer still holds old content, and empty
        // or out-of-range cells draw nothing more.
        GameCanvas.backGraphics.setColor(0);
        GameCanvas.backGraphics.fillRect(cellX, cellY, 32, 32);
        // each map cell is two bytes: tile index and transform flags
        if ((cell <<= 1) >= 0 && cell < mapCells.length) {
            int cellByte;
            short tile;
            // A tile index of 255, or a negative tilePalette entry, leaves the cell blank.
            if ((cellByte = mapCells[cell] & 255) == 255 || (tile = tilePalette[cellByte]) < 0) {
                return;
            }
            cellByte = mapCells[cell + 1] & 255;
            int drawX = cellX;
            int drawY = cellY;
            // The flag bits move the draw anchor to the far edge of the 32-pixel cell. Without bit
            // 4, bit 1 moves it right and bit 2 down; with bit 4, bit 1 moves it down, otherwise
            // right. The same flags go to drawCells.
            if ((cellByte & 4) != 0) {
                if ((cellByte & 1) != 0) {
                    drawY += 32;
                }
                if ((cellByte & 1) == 0) {
                    drawX += 32;
                }
            } else {
                if ((cellByte & 1) != 0) {
                    drawX += 32;
                }
                if ((cellByte & 2) != 0) {
                    drawY += 32;
                }
            }
            spriteSheets[activeRenderer].drawCells(tile, drawX, drawY, cellByte);
            return;
        }
    }

    private static void resetScroll(int worldX, int worldY) {
        scrollState = -1;
        bufferOriginX = worldX;
        bufferOriginY = worldY;
        splitX = 0;
        splitY = 0;
        lastViewX = worldX;
        lastViewY = worldY;
        dirtyCount = 0;
        GameCanvas.addDirtyRect(worldX, worldY, splitX, splitY, bufferW, bufferH);
    }

    private static void queueDirtyX(int worldX, int bufX, int width) {
        if (width == 0) {
            return;
        }
        // The strip spans the whole buffer height. Because the buffer also wraps vertically, it
        // needs a second rect for the part above splitY when that offset is not 0.
        GameCanvas.addDirtyRect(worldX, bufferOriginY, bufX, splitY, width, bufferH - splitY);
        if (splitY != 0) {
            GameCanvas.addDirtyRect(worldX, bufferOriginY + (bufferH - splitY), bufX, 0, width, splitY);
        }
    }

    private static void queueDirtyY(int worldY, int bufY, int height) {
        if (height == 0) {
            return;
        }
        // Same split as queueDirtyX but across the width, using the already updated horizontal
        // origin.
        GameCanvas.addDirtyRect(bufferOriginX, worldY, splitX, bufY, bufferW - splitX, height);
        if (splitX != 0) {
            GameCanvas.addDirtyRect(bufferOriginX + (bufferW - splitX), worldY, 0, bufY, splitX, height);
        }
    }

    private static void addDirtyRect(int worldX, int worldY, int bufX, int bufY, int width, int height) {
        Effect effect = new Effect();
        // World and buffer coordinates are stored as shorts, so they must stay within
        // -32768..32767.
        effect.x = (short)worldX;
        effect.y = (short)worldY;
        effect.srcX = (short)bufX;
        effect.srcY = (short)bufY;
        effect.w = (short)width;
        effect.h = (short)height;
        dirtyRects[dirtyCount++] = effect;
    }

    private static void setMinBounds(int limitX, int limitY) {
        minX = limitX;
        minY = limitY;
    }

    private static void setMaxBounds(int anchorX, int anchorY) {
        // The maximum is the anchor minus the view size, so the view's far edge stops at the
        // anchor.
        maxX = anchorX - Screen.VIEW_WIDTH;
        maxY = anchorY - Screen.VIEW_HEIGHT;
    }

    private static void moveCamera(int targetX, int targetY, boolean limitStep) {
        // with limitStep the camera moves at most 32 pixels per axis
        if (limitStep) {
            if (targetX > viewLeft + 32) {
                targetX = viewLeft + 32;
            }
            if (targetX < viewLeft - 32) {
                targetX = viewLeft - 32;
            }
            if (targetY > viewTop + 32) {
                targetY = viewTop + 32;
            }
            if (targetY < viewTop - 32) {
                targetY = viewTop - 32;
            }
        }
        viewLeft = targetX;
        viewTop = targetY;
    }

    private static void setScrollPosition(int posX, int posY) {
        // The minimum is applied before the maximum, so when maxX < minX the position ends at
        // maxX.
        if (posX < minX) {
            posX = minX;
        }
        if (posX > maxX) {
            posX = maxX;
        }
        if (posY < minY) {
            posY = minY;
        }
        if (posY > maxY) {
            posY = maxY;
        }
        GameCanvas.curX = posX;
        GameCanvas.curY = posY;
        // The goal is set to the clamped position so no movement is left pending after the jump.
        GameCanvas.goalX = GameCanvas.curX;
        GameCanvas.goalY = GameCanvas.curY;
        for (int i = 0; i < blockedCount; ++i) {
            rectOnStack[i] = 0;
        }
        computePathCost();
        cameraTargetX = curX;
        cameraTargetY = curY;
    }

    // Cost of reaching (goalX, goalY) from (curX, curY), routing around the blocked
    // rectangles; 100000 means unreachable. Leaves the chosen corner in curX/curY.
    private static int computePathCost()
    {
        int x = curX;
        int y = curY;
        int hit;
        if (x < minX)
            hit = -1;
        else if (x > maxX)
            hit = -1;
        else if (y < minY)
            hit = -1;
        else if (y > maxY)
            hit = -1;
        else
        {
            int i = 0;
            int offset = 0;
            int hit1;
            int left;
            int right;
            int top;
            int bottom;
            while (true)
            {
                if (i < blockedCount)
                {
                    left = blockedRects[offset++];
                    top = blockedRects[offset++];
                    right = blockedRects[offset++];
                    bottom = blockedRects[offset++];
                    if (x < right && x > left && y < bottom && y > top)
                    {
                        hit1 = i + 1;
                        break;
                    }
                    i++;
                }
                else
                {
                    hit1 = 0;
                    break;
                }
            }
            hit = hit1;
        }
        // hit is -1 outside the minX..maxY box, 0 when the point is strictly inside no blocked
        // rectangle, and otherwise that rectangle's index plus one. A point on an edge counts as
        // free, which is why moving onto an edge lets the recursion end.
        int idx = hit;
        // This is checked before the free case. While a focus is set, any position whose view
        // would leave the focus out of VIEW_WIDTH by VIEW_HEIGHT is unreachable, even with nothing
        // in the way.
        if (focusX != 0 && focusY != 0
                && (focusX < curX || focusX > curX + Screen.VIEW_WIDTH || focusY < curY || focusY > curY + Screen.VIEW_HEIGHT))
        {
            return 100000;
        }
        if (idx == 0)
        {
            int dx = Math.abs(curX - goalX);
            int dy = Math.abs(curY - goalY);
            // The cost is the remaining Manhattan distance from this point only; the detour taken
            // to reach it is not added.
            return dx + dy;
        }
        else if (idx < 0)
        {
            return 100000;
        }
        else
        {
            idx--;
            // rectOnStack marks rectangles already on the recursion stack, so a point bouncing
            // between overlapping rectangles comes back unreachable instead of recursing forever.
            // Each mark is cleared before returning, so all entries must be zero between calls.
            if (rectOnStack[idx] != 0)
                return 100000;
            else
            {
                rectOnStack[idx] = 1;
                int x1 = blockedRects[idx << 2];
                int y1 = blockedRects[(idx << 2) + 1];
                int x2 = blockedRects[(idx << 2) + 2];
                int y2 = blockedRects[(idx << 2) + 3];
                int oldX = curX;
                int oldY = curY;
                int bestSolved = 100000;
                int bestX = 0;
                int bestY = 0;
                // Each of the four candidates moves one coordinate onto an edge of the rectangle
                // and keeps the other from oldX/oldY. The restore before each try is needed
                // because the recursive call may leave curX/curY at another corner.
                curX = x1;
                int solved;
                if ((solved = computePathCost()) < bestSolved)
                {
                    bestSolved = solved;
                    bestX = curX;
                    bestY = curY;
                }
                curX = oldX;
                curY = oldY;
                curX = x2;
                if ((solved = computePathCost()) < bestSolved)
                {
                    bestSolved = solved;
                    bestX = curX;
                    bestY = curY;
                }
                curX = oldX;
                curY = oldY;
                curY = y1;
                if ((solved = computePathCost()) < bestSolved)
                {
                    bestSolved = solved;
                    bestX = curX;
                    bestY = curY;
                }
                curX = oldX;
                curY = oldY;
                curY = y2;
                if ((solved = computePathCost()) < bestSolved)
                {
                    bestSolved = solved;
                    bestX = curX;
                    bestY = curY;
                }
                // If every candidate is unreachable, curX/curY end at 0,0 with cost 100000.
                curX = bestX;
                curY = bestY;
                rectOnStack[idx] = 0;
                return bestSolved;
            }
        }
    }

    static void centerOnPlayer(boolean updateTarget)
	{
		if (updateTarget)
		{
			byte dir = player.attrs[0];
			focusX = player.x;
			focusY = player.y - 32;
			setScrollPosition(focusX + Sprite.dirX[dir] * GameListener.tileW - Screen.VIEW_WIDTH / 2, focusY + Sprite.dirY[dir] * GameListener.tileH - Screen.VIEW_HEIGHT / 2);
			// Snaps the camera straight onto the target instead of easing toward it.
			viewLeft = cameraTargetX;
			viewTop = cameraTargetY;
		}
		if (battleMode)
			cameraState = 6;
		else
			cameraState = 0;
	}
	
	private static void centerOn(int x, int y)
	{
		focusX = 0;
		focusY = 0;
		setScrollPosition(x - Screen.VIEW_WIDTH / 2, y - Screen.VIEW_HEIGHT / 2);
		viewLeft = cameraTargetX;
		viewTop = cameraTargetY;
		cameraState = 2;
	}

	private static void panToActor(Sprite actor, int offsetX, int offsetY)
	{
		activeSprite = actor;
		focusOffsetX = offsetX;
		focusOffsetY = offsetY;
		cameraState = 3;
	}
	
	static void startShake(int steps, int amount)
	{
		shakeFramesLeft = steps;
		shakeAmplitude = amount;
		// A shake started during another shake only resets its length and amount. The camera
		// position and state saved by the first shake are what gets restored.
		if (cameraState != 5)
		{
			savedCameraX = viewLeft;
			savedCameraY = viewTop;
			stateBeforeShake = cameraState;
			cameraState = 5;
		}
	}
	
	private static void updateCamera()
	{
		// State 2 has no case, so the camera holds still there. centerOn and the end of a linear
		// pan leave it in that state.
		switch (cameraState)
		{
        case 0:
            if (player != null)
            {
                int dir = player.attrs[0];
            	focusX = player.x;
                focusY = player.y - 32;
                setScrollPosition(focusX + Sprite.dirX[dir] * GameListener.tileW - Screen.VIEW_WIDTH / 2, focusY + Sprite.dirY[dir] * GameListener.tileH - Screen.VIEW_HEIGHT / 2);
                // Looks one tile ahead in the facing direction and closes 1/8 of the gap per
                // frame. For example, from 0 toward 80 the camera moves to 10.
                moveCamera((viewLeft * 7 + cameraTargetX) >> 3, (viewTop * 7 + cameraTargetY) >> 3, true);
            }
            break;
        case 1:
            focusX = 0;
            focusY = 0;
            moveCamera((viewLeft + cameraTargetX) >> 1, (viewTop + cameraTargetY) >> 1, true);
            break;
        case 3:
            focusX = activeSprite.x;
            focusY = activeSprite.y - 32;
            setScrollPosition(focusX + focusOffsetX - Screen.VIEW_WIDTH / 2, focusY + focusOffsetY - Screen.VIEW_HEIGHT / 2);
            moveCamera((viewLeft * 3 + cameraTargetX) >> 2, (viewTop * 3 + cameraTargetY) >> 2, true);
            break;
        case 4:
            if (panSteps == 0)
            {
                viewLeft = cameraTargetX;
                viewTop = cameraTargetY;
                cameraState = 2;
            }
            else {
                focusX = 0;
                focusY = 0;
                // Linear pan. Each frame covers 1/panSteps of the remaining distance, so the last
                // step lands exactly. Example: going from 0 to 90 with panSteps 3 gives 30, then
                // (30+90)/2 = 60, then 90.
                moveCamera(((panSteps - 1) * viewLeft + cameraTargetX) / panSteps, ((panSteps - 1) * viewTop + cameraTargetY) / panSteps, false);
                panSteps--;
            }
            break;
        case 5:
            if (shakeFramesLeft == 0)
            {
                viewLeft = savedCameraX;
                viewTop = savedCameraY;
                cameraState = stateBeforeShake;
            }
            focusX = 0;
            focusY = 0;
            // The jitter amplitude equals the frames left, so the shake decays linearly down to
            // ±1.
            shakeAmplitude = shakeFramesLeft;
            if (shakeFramesLeft == 0)
            	shakeAmplitude = 1;
            // When the interrupted state was 0 or 6, the shake centre is recomputed each frame and
            // eases after the player, so the shake follows movement.
            if (stateBeforeShake == 6 || stateBeforeShake == 0)
            {
                byte dir = player.attrs[0];
	           	focusX = player.x;
                focusY = player.y - 32;
                setScrollPosition(focusX + Sprite.dirX[dir] * GameListener.tileW - Screen.VIEW_WIDTH / 2, focusY + Sprite.dirY[dir] * GameListener.tileH - Screen.VIEW_HEIGHT / 2);
                savedCameraX = (viewLeft * 7 + cameraTargetX) >> 3;
                savedCameraY = (viewTop * 7 + cameraTargetY) >> 3;
            }
            moveCamera(savedCameraX + randomRange(-shakeAmplitude, shakeAmplitude), savedCameraY + randomRange(-shakeAmplitude, shakeAmplitude), false);
            shakeFramesLeft--;
            break;
        case 6:
            if (battleMode && target != null)
            {
                // >> binds looser than +, so this is the midpoint (a + b) / 2 between player and
                // target.
                focusX = player.x + target.x >> 1;
                focusY = player.y + target.y >> 1;
                TileRenderer sheet = spriteSheets[player.sheetIndex];
                int idx;
                if ((idx = player.animation) <= 0)
                	idx = 4;
                short seq = sheet.seqStart[idx];
                sheet.measureFrame(sheet.entryFrame[seq] & 0xFF, player.x, player.y, player.transform);
                int[] bounds;
                // Bounds are read as left, top, right, bottom. If the player's drawn frame leaves
                // the current view, the camera centres on the player alone.
                if ((bounds = TileRenderer.scratch)[1] < viewTop || bounds[3] > viewTop + Screen.VIEW_HEIGHT || bounds[0] < viewLeft || bounds[2] > viewLeft + Screen.VIEW_WIDTH)
                {
                	focusX = player.x;
                    focusY = player.y;
                }
            }
            else
            {
            	focusX = player.x;
                focusY = player.y;
            }
            setScrollPosition(focusX - Screen.VIEW_WIDTH / 2, focusY - Screen.VIEW_HEIGHT / 2);
            moveCamera((viewLeft * 7 + cameraTargetX) >> 3, (viewTop * 7 + cameraTargetY) >> 3, true);
            break;
        case 7:
            focusX = player.x;
            focusY = player.y - 32;
            // The view bobs by 2 pixels for every 64 units of flySpeed.
            setScrollPosition(focusX + GameListener.tileW - Screen.VIEW_WIDTH / 2, focusY - GameListener.tileH - Screen.VIEW_HEIGHT / 2 + ((flySpeed >> 6) << 1));
            moveCamera((viewLeft + cameraTargetX) >> 1, (viewTop + cameraTargetY) >> 1, true);
            break;
		}
	}

    private static void initActorPool()
    {
        sprites = new Sprite[130];
        spriteCount = 0;
        poolSize = 0;
        actorPool = new Sprite[130];
        for (int i = 0; i < 130; i++)
            actorPool[i] = new Sprite(Integer.MIN_VALUE);
    }

    private static void loadScene(int entryIndex){
		try
		{	
			loadDataArchive("/entities.lib", 3);
			seekEntry(entryIndex);
			if (stateAfterLoad == 13 && player != null)
				player.setPosition(spawnX, spawnY, spawnDir);
			boolean hasExtra;
			// Saved state applies only on level 13 when activeSlot has data. It starts with
			// animation frame tables, each led by its kind byte, and ends at a negative kind.
			if (hasExtra = stateAfterLoad == 13 && byteRows[activeSlot] != null)
				selectBuffer(0, byteRows[activeSlot], 0);
			byte kind;
			if (hasExtra)
			{
				for (kind = readByte(); kind >= 0; kind = readByte())
				{
					short[] frameData = scriptSlots[kind];
					for (int k = 0; k < frameData.length; k++)
						frameData[k] = readShort();
				}
				selectBuffer(-1);
			}
            savedActorCount = 0;
			boolean eof = false;
			int opcode;
            while (true)
            {
                // Archive entries end at the next entry's offset; an attached buffer ends at its
                // length.
                eof = bufferSlot < 0 ? streamPos >= entryOffsets[currentEntry + 1] : bufferPos >= buffer.length;
                if (eof)
                    break;
				opcode = readByte() & 0xFF;
                switch (opcode)
                {
                case 0:
                    Sprite actor = allocActor(0).load(null);
                    // The first type 0 actor becomes the player. Its position and facing are kept
                    // for placing it on level 13.
                    if (player == null)
                    {
                        player = actor;
                        spawnX = actor.x;
                        spawnY = player.y;
                        spawnDir = player.attrs[0];
                    }
                    break;
			    case 1:
                    short x1 = readShort();
                    short y1 = readShort();
                    int span = 1 + readByte();
                    fillRegion(x1, x1 + readShort(), y1, y1 + readShort(), (byte)span, (byte)-1);
                    break;
                case 50:
                    int key = readShort();
                    int value = readShort();
                    short x = readShort();
                    short y = readShort();
                    short w = readShort();
                    short h = readShort();
                    byte mode = readByte();
                    int mapped;
                    // A positive key may replace the value read; Integer.MIN_VALUE from
                    // pathValueAt keeps the original.
                    if (key > 0 && (mapped = pathValueAt(3, key)) != Integer.MIN_VALUE)
                        value = mapped;
                    switch (mode)
                    {
                    case 0:
                        // Mode 0 spawns only when there is no saved state for this slot; mode 1
                        // always spawns.
                        if (!hasExtra || slotSavedFlags[activeSlot] == 0)
                        	spawnEntity(value, x, y, w, h);
                        break;
                    case 1:
                    	spawnEntity(value, x, y, w, h);
                        break;
                    }
                    break;
                case 101:
                	short cbx1 = readShort();
                	overlayOffsetX = readShort();
                	overlayOffsetY = readShort();
                	short cbx2 = readShort();
                	short cby2 = readShort();
                	short color = readShort();
                	// 5-bit RGB channels widened to 8 bits and packed 9 bits apart
                	int r = (color >> 10) & 0x1F;
                    r = (r << 3);
                	int g = (color >> 5) & 0x1F;
                    g = (g << 3);
                	int b = (color) & 0x1F;
                    b = (b << 3);
                	overlayAmbient = ((r << 18) | (g << 9) | b);
                	break;
                case 102:
                    short clipX1 = readShort();
                    short clipY2 = readShort();
                    short clipX2 = readShort();
                    short clipY1 = readShort();
                    short cbz = readShort();
                    int r2 = readByte() & 255;
                    int g2 = readByte() & 255;
                    int b2 = readByte() & 255;
                    int s1 = readByte() & 255;
                    // At most 30 entries of 6 shorts are kept. A colour missing from overlayColors
                    // uses index 0.
                    if (overlayCount < 30)
                    {
                        int rgbVal = r2 << 16 | g2 << 8 | b2;
                        int colorIndex = 0;
                        for (int i = 0; i < overlayColorCount && overlayColors[i] != rgbVal; i++)
                            colorIndex++;
                        if (colorIndex == overlayColorCount)
                        	colorIndex = 0;
                        int base = overlayCount * 6;
                        overlayEntries[base] = clipX1;
                        overlayEntries[base + 1] = cbz;
                        overlayEntries[base + 2] = clipY2;
                        overlayEntries[base + 3] = clipX2;
                        overlayEntries[base + 4] = (short)colorIndex;
                        overlayEntries[base + 5] = (short)s1;
                        overlayCount++;
                    }
                    break;
                case 103:
                    short left = readShort();
                    short top = readShort();
                    int right = left + readShort();
                    int bottom = top + readShort();
                    // Each rectangle takes 4 ints, so blockedRects and rectOnStack have room for at
                    // most 8. Left and top are pushed back by the view size, which turns the
                    // rectangle into the range of camera top-left positions whose view would
                    // overlap it.
                    int off = blockedCount << 2;
                    blockedRects[off++] = left - Screen.VIEW_WIDTH;
                    blockedRects[off++] = top - Screen.VIEW_HEIGHT;
                    blockedRects[off++] = right;
                    blockedRects[off] = bottom;
                    blockedCount++;
                    break;
                default:
                    Sprite spawned = allocActor(opcode).load(null);
                    addActor(spawned);
                    // Persistent actors are numbered from 1 in file order. With saved state, each
                    // reads its own data from buffer 0 in that same order.
                    if (spawned.isSaved())
                    {
                        spawned.spawnId = ++savedActorCount;
                        if (hasExtra)
                        {
                            selectBuffer(0);
                            spawned.readState(null);
                            selectBuffer(-1);
                        }
                    }
                    break;
                }
            }
            releaseArchive();
            System.gc();
			sceneStartX = player.x;
            sceneStartY = player.y;
            if (hasExtra)
            {
                selectBuffer(0);
                // The remaining saved actors follow as a count, then each one's type byte and
                // data.
                short savedCount = readShort();
                for (int i = 0; i < savedCount; i++)
                    addActor(allocActor(readByte()).readState(null));
                releaseBuffer();
            }
            fullRedrawPending = true;
            // Every type 19 sprite gets a type 200 companion. Companions appended during this loop
            // are visited too, but they are not type 19.
            for (int i = 0; i < spriteCount; i++)
                if (sprites[i].type == 19)
                {
                    Sprite companion = allocActor(200);
                    companion.linkTo(sprites[i]);
                    addActor(companion);
                }
		}
		catch (Exception ex) {}
	}

    static Sprite allocActor(int type)
    {
        // actorPool[0..poolSize) are the actors in use. removeActor swaps a freed actor past
        // poolSize so that it is handed out again here.
        Sprite result = poolSize >= 130 ? null : actorPool[poolSize++];
        result.setType(type);
        return result;
    }

    static int addActor(Sprite actor)
    {
        if (spriteCount >= 130)
            return -1;
        else
        {
            int index = spriteCount;
            sprites[index] = actor;
            spriteCount++;
            return index;
        }
    }
	
	static void removeActor(Sprite actor)
	{
        // A type 12 actor takes its linked actor, whose id is in attributes[19], with it.
        if (actor.type == 12 && actor.params[19] != -1)
            removeActor(findActorById(actor.params[19]));
		for (int i = 0; i < spriteCount; i++)
		{
            if (sprites[i] == actor)
			{
				if (target == sprites[i])
				{
                    sprites[i].setTargeted(false);
					target = null;
				}
                // Swap-remove: the last sprite fills the hole, so sprite order is not kept.
                // spriteCount is decremented first, so the slot loop below compares against the
                // old last index.
                sprites[i] = null;
				spriteCount--;
                sprites[i] = sprites[spriteCount];
                sprites[spriteCount] = null;
				// Slots are stable handles. A slot on the removed index is cleared, and a slot on
				// the moved last sprite follows it to index i.
				for (int slot = 0; slot < actorSlotCount; slot++)
				{
					if (actorSlots[slot] == i)
                        actorSlots[slot] = -1;
                    else if (actorSlots[slot] == spriteCount)
                        actorSlots[slot] = (short)i;
				}
                Sprite freed = actor;
				for (int p = 0; p < poolSize; p++)
				{
					if (actorPool[p] == freed)
					{
						poolSize--;
                        Sprite temp = actorPool[p];
                        actorPool[p] = actorPool[poolSize];
                        actorPool[poolSize] = temp;
                        freed.params = null;
                        freed.attrs = null;
                        freed.vars = null;
						return;
					}
				}
				return;
			}
		}
	}

    public static Sprite findActorById(int id)
    {
        // Id 16000 always resolves to the player, even if the player is not in sprites.
        if (id == 16000)
            return player;
        else if (id < 0)
            return null;
        else
        {
            for (int i = 0; i < spriteCount; i++)
                if (sprites[i].id == id)
                    return sprites[i];
            return null;
        }
    }
    
    static int createActor(int id, int type, int sheetIndex)
    {
        // A non-positive id becomes one past the largest id in use; for example, ids 3 and 7 give
        // 8.
        if (id <= 0)
        {
            for (int i = 0; i < spriteCount; i++)
                if (id < sprites[i].id)
                    id = sprites[i].id;
            id++;
        }
        // A negative type falls back to 202, the only type that takes sheetIndex.
        if (type < 0)
            type = '\u00ca';
        Sprite actor = allocActor(type);
        actor.id = id;
        actor.spawnId = 0;
        if (type == '\u00ca')
            actor.sheetIndex = sheetIndex;
        if (addActor(actor) >= 0)
            return id;
        else
            return -1;
    }
    
    static int slotOfActor(Sprite actor)
    {
        int index = -1;
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i] == actor)
            {
                index = i;
                break;
            }
        return slotForActorIndex(index);
    }

    static int slotForActorIndex(int index)
    {
        if (index >= 0 && index < spriteCount)
        {
            // An index that already has a slot gets the same slot back. Otherwise the last cleared
            // slot found is reused before the table grows.
            int freeSlot = -1;
            for(int slot = 0; slot < actorSlotCount; slot++)
            {
                if (actorSlots[slot] == -1)
                	freeSlot = slot;
                if (actorSlots[slot] == index)
                    return slot;
            }
            if (freeSlot == -1)
                freeSlot = actorSlotCount++;
            actorSlots[freeSlot] = (short)index;
            return freeSlot;
        }
        else
            return -1;
    }

    static Sprite actorForSlot(int slot)
    {
        if (slot >= 0 && slot < actorSlotCount)
        {
        	short index;
            if ((index = actorSlots[slot]) >= 0 && index < spriteCount)
                return sprites[index];
            else
                return null;
        }
        else
            return null;
    }

    static void clearSlot(int slot)
    {
        if (slot >= 0 && slot < actorSlotCount)
            actorSlots[slot] = -1;
    }

	private static void paintHud(Graphics graphics, int titleText, int leftLabel, int rightLabel)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
		if (titleText != Integer.MIN_VALUE)
		{
			UiKit.setFont(titleFont);
			drawWrappedText(titleText, GameListener.hudTitleX, 8, Screen.SCREEN_WIDTH - 5, 1);
		}
		UiKit.setFont(font);
		if (leftLabel >= 0)
			drawText(leftLabel, 0, Screen.SCREEN_HEIGHT - UiKit.getLineHeight(), 4);
		if (rightLabel >= 0)
			drawText(rightLabel, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT - UiKit.getLineHeight(), 8);
	}

	private static void setFlag(int flag)
	{
		int bit;
		// activeFlags is the bit set of active flags; setting a flag that is already set does
		// nothing.
		if ((activeFlags & (bit = (flag != -1) ? (1 << flag) : 0)) != 0)
			return;
        // flags in 0x77e5 switch to state 14 while any of them is set
        if (gameState == 14)
        {
            // returnState keeps the state to return to once the last such flag clears, with state 11
            // returning to 13. While in 14, further flags in the mask are ignored.
            if ((bit & 0x77e5) != 0)
                return;
        }
        else if (gameState == 11)
            returnState = 13;
        else
            returnState = gameState;
        activeFlags |= bit;
        if ((bit & 0x77e5) != 0)
            setState(14);
        // Every flag except 1, 2 and 5 resets the player mode and drops the current target.
        if (flag != 1 && flag != 5 && flag != 2)
		{
			player.setMode(0);
			if (target != null)
			{
				target.setTargeted(false);
				target = null;
			}
		}
		if (flag == 0)
		{
			journalOpen = true;
			if (startedQuests > 0)
			{
				UiKit.setFont(font);
				int lineHeight = UiKit.getLineHeight();
				journalVisibleLines = GameListener.listHeight / lineHeight;
				int firstLine = 0;
				// questTable rows hold 5 shorts. Each enabled row's text is wrapped to
				// GameListener.wrapWidth, and its first line and line count go into slots 3 and 4, laid out
				// back to back. An entry takes its wrapped lines (lineTable[0]) and one blank line after them.
				for (int entry = 0; entry < questCount; entry++)
				{
					int base = entry * 5;
					if (questTable[base] != 0)
					{
						UiKit.getText(questTable[base + 1], textBuffer);
                        UiKit.wrapText(textBuffer, lineTable, GameListener.wrapWidth, (short)124);
                        int lineCount = lineTable[0] + 1;
						questTable[base + 3] = (short)firstLine;
						questTable[base + 4] = (short)lineCount;
						firstLine += lineCount;
					}
				}
				journalScrollLine = 0;
				journalCursor = 0;
			}
		}
		if (flag == 5)
			pauseMenuIndex = 0;
		flagOnClose = 4;
	}

	static void clearFlag(int flag)
	{
		int bit = 1 << flag;
		if ((activeFlags & bit) == 0)
			return;
		activeFlags &= ~bit;
        // The saved state returns only once no flag in 0x77e5 remains set.
        if ((bit & 0x77e5) != 0 && (activeFlags & 0x77e5) == 0)
            setState(returnState);
		if (flag == 0)
			journalOpen = false;
	}

    // ─────────────────────────────────────────────────────────────────────────

    private static void processActions() {
        // mask is a copy taken once, so flags set or cleared by a handler in this pass do not
        // change which later bits run now; the loop works from the bits as they stood on entry.
        int mask = activeFlags;

        int bit = 0;
        // With no flag set, state 13 still gets its menu keys; every other state does nothing this
        // frame.
        if (mask == 0) {
            switch (gameState) {
                case 13: handleMenuKeys(); return;
                default: return;
            }
        }

        // Each set bit of the mask runs the handler of that state
        while (mask != 0) {
            // Handlers run from bit 0 upward, so when several flags are set in one frame the
            // lower-numbered one acts first.
            if ((mask & 1) != 0) {
                switch (bit) {

                case 0:
                    if (isHeld(49184)) {
                        lockInput(0);
                        journalMark = !journalMark;
                    }

                    if (isHeld(327680)) {
                        stopSound();
                        clearFlag(1);
                        clearPending = false;
                        clearFlag(0);
                        setFlag(flagOnClose);
                        if (target != null) target.reset(true);
                    }
                    if (startedQuests > 0) {
                        int found;
                        if (isTapped(1028)) {
                            lockInput(0);
                            // Up moves to the previous active entry; if its top lies above the
                            // scroll position, the view scrolls up to that top.
                            found = findEntry(journalCursor, -1);
                            if (found != -1) {
                                journalCursor = found;
                                short targetY = questTable[found * 5 + 3];
                                if (targetY < journalScrollLine) journalScrollLine = targetY;
                            }
                        } else if (isTapped(2304)) {
                            lockInput(0);
                            found = findEntry(journalCursor, 1);
                            if (found != -1) {
                                journalCursor = found;
                                // Entries are 5 shorts each; field 3 is compared as a top and
                                // field 3 plus field 4 as a bottom. When that bottom reaches the
                                // lower edge the view scrolls just enough to show it: top 110,
                                // height 20, journalScrollLine 40 and journalVisibleLines 80 give 130 >= 120, so
                                // journalScrollLine becomes 50.
                                int base     = found * 5;
                                int entryTop    = questTable[base + 3];
                                int entryLines    = questTable[base + 4];
                                if (entryTop + entryLines >= journalScrollLine + journalVisibleLines) {
                                    journalScrollLine = (entryTop + entryLines) - journalVisibleLines;
                                }
                            }
                        }
                    }
                    break;

                // ── case 2: list selection ────────────────────────────────
                case 2: {
                    if (activeSide == 1) {
                        if (isHeld(confirmKey)) {
                            setChoice(1);
                            // Removes the confirm bits from keyState so the same press is not
                            // acted on again.
                            keyState &= ~confirmKey;
                            // Confirm advances through the dialogPageCount pages; on the last page it
                            // closes the dialog.
                            if (pageIndex < dialogPageCount - 1) {
                                pageIndex++;
                            } else {
                                finishSelection();
                            }
                        } else if (isHeld(cancelKey)) {
                            setChoice(0);
                            keyState &= ~cancelKey;
                            // Cancel steps back a page, except in mode 1 on the last page, where
                            // it closes the dialog as well.
                            if (menuFlag != 1 || pageIndex < dialogPageCount - 1) {
                                if (pageIndex > 0) pageIndex--;
                            } else {
                                finishSelection();
                            }
                        }
                    } else {
                        // page is worked on as a local and written back to the field of the side
                        // it came from after the key checks.
                        int page;
                        int pageCount;
                        if (activeSide == 0) {
                            page      = upperPage;
                            pageCount = upperPageCount;
                        } else {
                            page      = lowerPage;
                            pageCount = lowerPageCount;
                        }
                        if (isHeld(confirmKey)) {
                            lockInput(0);
                            setChoice(1);
                            if (page < pageCount - 1) {
                                page++;
                            } else {
                                finishSelection();
                                repeatUpdate = true;
                            }
                        } else if (isHeld(cancelKey)) {
                            setChoice(0);
                            keyState &= ~cancelKey;
                            if (menuFlag != 1 || page < pageCount - 1) {
                                if (page > 0) page--;
                            } else {
                                finishSelection();
                            }
                        }
                        if (activeSide == 0) {
                            upperPage = page;
                        } else {
                            lowerPage = page;
                        }
                    }
                    break;
                }

                // ── case 3: countdown ─────────────────────────────────────
                case 3:
                    delayTicks--;
                    // bannerScroll climbs by 2 a frame and is capped at dialogPageCount; -1 in dialogPageCount
                    // means no cap, so only the timer ends the countdown.
                    if (dialogPageCount != -1 && (bannerScroll += 2) > dialogPageCount)
                        bannerScroll = dialogPageCount;
                    // Flag 3 clears only when the timer has run out and the offset has reached its
                    // cap.
                    if (delayTicks <= 0 && (dialogPageCount == -1 || bannerScroll >= dialogPageCount)) {
                        clearFlag(3);
                    }
                    break;

                // ── case 4: menu keys ─────────────────────────────────────
                case 4:
                    handleMenuKeys();
                    break;

                // ── case 5: option menu ───────────────────────────────────
                case 5:
                    inGameMenu = true;
                    // 3332 is 1028 plus 2304, so this catches either direction; 1028 then picks
                    // -1.
                    if (isTapped(3332)) {
                        int dir = isTapped(1028) ? -1 : 1;
                        // Adding the length before % keeps the index non-negative: with 4 entries,
                        // index 0 and dir -1 give (0 - 1 + 4) % 4 = 3.
                        pauseMenuIndex = (pauseMenuIndex + dir + pauseMenuTexts.length) % pauseMenuTexts.length;
                    } else if (isPressed(8454144)) {
                        clearFlag(5);
                        if (returnState == 13) setFlag(4);
                        inGameMenu = false;
                        clearFlag(1);
                        clearPending = false;
                    } else if (isPressed(4227072) || isHeld(16416)) {
                        lockInput(0);
                        int option = pauseMenuTexts[pauseMenuIndex];
                        if (option == 222) {
                            clearFlag(5);
                            setFlag(7);
                        } else if (option == 223) {
                            clearFlag(5);
                            setFlag(6);
                            countListItems();
                        } else if (option == 228) {
                            // Option 228 closes the menu exactly as the back key does.
                            clearFlag(5);
                            if (returnState == 13) setFlag(4);
                            inGameMenu = false;
                            clearFlag(1);
                            clearPending = false;
                        } else if (option == 229) {
                            clearFlag(5);
                            setFlag(0);
                            playSound(10, false);
                            flagOnClose = 5;
                        } else if (option == 267) {
                            clearFlag(5);
                            setFlag(10);
                        }
                    }
                    break;

                // ── case 6: item list ─────────────────────────────────────
                case 6:
                    if (isTapped(65536)) {
                        lockInput(0);
                        clearFlag(6);
                        setFlag(5);
                    }
                    handleListScroll();
                    break;

                // ── case 7: selection screen ──────────────────────────────
                case 7:
                    if (isTapped(65536)) {
                        transferRecord(0, true);
                        lockInput(0);
                        optionsRow = 0;
                        clearFlag(7);
                        setFlag(5);
                    }
                    handleMenuInput();
                    break;

                case 8:
                    handleInput();
                    break;

                // ── case 9 / 10: back to the option menu ──────────────────
                case 9:
                    if (isTapped(32768)) {
                        lockInput(0);
                        optionsRow = 0;
                        clearFlag(9);
                        setFlag(5);
                    }
                    break;
                case 10:
                    if (isTapped(32768)) {
                        setState(26);
                        inGameMenu = false;
                        // Resetting to -1 before the pre-increment makes this push land in slot 0.
                        stackTop = -1;
                        menuStack[++stackTop] = 0;
                    } else if (isTapped(65536)) {
                        lockInput(0);
                        optionsRow = 0;
                        clearFlag(10);
                        setFlag(5);
                    }
                    break;

                // ── case 11: slide animation ──────────────────────────────
                case 11:
                    if (animPos == animEnd) {
                        clearFlag(11);
                    } else {
                        animPos += animStep;
                    }
                    break;

                // ── case 12: fade out ─────────────────────────────────────
                case 12:
                    // Fade-out counts from 0 up to 11 before switching, so it lasts 11 frames.
                    wipeStep++;
                    if (wipeStep > 10) {
                        // When the next state is 13, flag 12 is left set.
                        if (pendingNext != 13) clearFlag(12);
                        setState(pendingNext);
                    }
                    break;

                // ── case 13: reverse of case 12 ───────────────────────────
                case 13:
                    // Fade-in counts down from the 10 set by enterPhase.
                    wipeStep--;
                    if (wipeStep <= 0) {
                        clearFlag(13);
                        // State 13 gets flag 4 back so its menu keys run again.
                        if (pendingNext == 13) setFlag(4);
                        setState(pendingNext);
                    }
                    break;

                // ── case 14: scrollable row list ──────────────────────────
                case 14:
                    if (isHeld(49184)) {
                        clearFlag(14);
                        enterPhase(true, 26, true);
                        // Here the push lands in slot 1.
                        stackTop = 0;
                        menuStack[++stackTop] = 1;
                        // Finds the end of an unbroken run of set unlockedLevels bits starting at bit
                        // 1, stopping before menuItems[1].length; bit 0 is never tested. With
                        // unlockedLevels 0b0110 runEnd ends at 2; with bit 1 clear it stays 0.
                        int runEnd = 0;
                        while (true) {
                            int next = runEnd + 1;
                            if ((unlockedLevels & (1 << next)) == 0) break;
                            if (next >= menuItems[1].length) break;
                            runEnd = next;
                        }
                        menuCursors[stackTop] = runEnd;
                    } else if (isTapped(1028)) {
                        // resultsTopRow is the first row drawn; it never goes below 0.
                        if (resultsTopRow > 0) resultsTopRow--;
                    } else if (isTapped(2304)) {
                        // Scrolling down is allowed only while the last drawn row (resultsLastDrawn) is not
                        // the last known row (resultsLastRow), so the list stops once its end is on
                        // screen.
                        if (resultsLastDrawn != resultsLastRow && resultsTopRow < resultsLastRow) resultsTopRow++;
                    }
                    break;

                // ── case 15: countdown, then resume ───────────────────────
                case 15:
                    // The subtraction sits last in the && chain, so taskTimeLeft only counts
                    // down, 100 a frame, while not paused, with no option menu up and journalOpen false.
                    if (!paused && !inGameMenu && !journalOpen && (taskTimeLeft -= 100) <= 0) {
                        taskTimeLeft = 0;
                        clearFlag(15);
                        clearCurrentSlot();
                    }
                    break;

                default:
                    break;
                }
            }
            mask >>= 1;
            bit++;
        }
    }

    // ── Walk the entry table in direction dir from from; return index or -1 ───
    private static int findEntry(int from, int dir) {
        // Starts one step past from and skips entries whose field 0 is 0; returns -1 when it runs
        // off either end of the questCount entries.
        int i = from + dir;
        while (i >= 0 && i < questCount) {
            if (questTable[i * 5] != 0) return i;
            i += dir;
        }
        return -1;
    }

    // ─────────────────────────────────────────────────────────────────────────

    // Writes or reads the active entry count and each entry's flag
    private static void transferState(GameCanvas canvas, final boolean write) {
        // Reads must follow the write order: the count byte first, then field 0 of each of the
        // questCount entries, 5 shorts apart. Only the low 8 bits of each value are written.
        if (write) {
            writeByte((byte) startedQuests);
        } else {
            startedQuests = readByte();
        }

        int i = 0;
        int offset = 0;
        while (i < questCount) {
            if (write) {
                writeByte((byte) questTable[offset]);
            } else {
                questTable[offset] = (short) readByte();
            }
            i++;
            offset += 5;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────

    // Adds delta to a counter, clamped at zero
    static void adjustCounter(final int index, final int delta) {
        // The compound add narrows to byte, so a sum past 127 wraps negative and is then clamped
        // too: 120 + 10 becomes -126, then 0.
        pickupCounts[index] += delta;
        if (pickupCounts[index] < 0) {
            pickupCounts[index] = (byte) 0;
        }
    }

    private static int speakerPortrait(int code) {
        switch (code) {
            case 100: return 21;
            case 101: return 19;
            case 102: return 18;
            case 103: return 20;
            case 11:  return 11;
            case 12:  return 12;
            case 13:  return 13;
            case 14:  return 14;
            case 28:  return 28;
            case 29:  return 29;
            case 30:  return 30;
            case 31:  return 31;
            case 32:  return 32;
            case 33:  return 33;
            case 34:  return 34;
            case 35:  return 35;
            case 36:  return 36;
            case -9:  return 18;
            // Unlisted codes fall back to 34.
            default:  return 34;
        }
    }

    private static int speakerNameText(int code) {
        int textId;
        if (code ==   11) textId = 124;
        else if (code == 13) textId = 126;
        else if (code == 12) textId = 125;
        else if (code == 14) textId = 128;
        else if (code ==  28) textId = 129;
        else if (code == 100) textId = 141;
        else if (code == 102) textId = 143;
        else if (code == 101) textId = 142;
        else if (code == 103) textId = 144;
        else if (code == 104) textId = 140;
        else if (code ==  35) textId = 134;
        else if (code ==  31) textId = 135;
        else if (code ==  32) textId = 133;
        else if (code ==  36) textId = 136;
        else if (code ==  30) textId = 127;
        else if (code ==  33) textId = 137;
        else if (code ==  29) textId = 131;
        else if (code ==  -9) textId = 132;
        else if (code ==  34) textId = 310;
        else                  textId = Integer.MIN_VALUE;
        // Codes not listed come back as Integer.MIN_VALUE.
        return textId;
    }

    // ── finishSelection ─────────────────────────────────────────────────────────────
    private static void finishSelection() {
        clearFlag(2);
        setFlag(flagOnClose);
    }

    static void showDialog(final int textId, final int side, final int icon) {
        showList(UiKit.getText(textId, null), side, icon, 0);
    }

    private static void showChoice(final int textId, final int side,
                         final int icon, final int mode) {
        openList(UiKit.getText(textId, null), side, icon, mode, textId == 564);
    }

    private static void showList(final ByteBuffer text, final int side,
                         final int icon, final int mode) {
        openList(text, side, icon, mode, false);
    }

    private static void openList(final ByteBuffer text, final int side, final int icon,
                          final int mode, final boolean special) {
        lockInput(0);
        blankBackdrop = special;
        clearFlag(4);
        setFlag(2);
        menuFlag = mode;
        // Modes other than 0 and 1 keep the confirm and cancel keys of the previous list.
        if (mode == 0) {
            confirmKey = 49184;
            cancelKey  = 16;
        } else if (mode == 1) {
            confirmKey = 32768;
            cancelKey  = 65536;
        }

        if (side == 1) {
            dialogTitle = icon;
            int textWidth = GameListener.dialogTextWidth;
            int panelH = 80;
            // An icon takes one line of the title font plus 5 pixels from the 80-pixel panel.
            if (dialogTitle != Integer.MIN_VALUE) {
                UiKit.setFont(titleFont);
                panelH = 80 - (UiKit.getLineHeight() + 5);
            }

            UiKit.setFont(font);
            int lineH = UiKit.getLineHeight();

            textBuffer = text;
            UiKit.wrapText(text, lineTable, textWidth, (short) 124);
            short totalLines = lineTable[0];
            // dialogLinesPerPage is lines per page and dialogPageCount the page count rounded up: lineH 12 in an
            // 80-pixel panel gives (80 - 12) / 12 = 5 lines, and 12 lines of text then need (12 +
            // 4) / 5 = 3 pages.
            // With no text, or no room for a line, there is no page and confirm closes the dialog.
            dialogLinesPerPage = Math.min(totalLines, (panelH - lineH) / lineH);
            dialogPageCount = dialogLinesPerPage > 0 ? (totalLines + dialogLinesPerPage - 1) / dialogLinesPerPage : 0;
            pageIndex  = 0;
            activeSide = 1;
            return;
        }

        // ---- side 0 (left list) or 2 (right list) ----
        int       listWidth;
        ByteBuffer listText;
        short[]   lines;
        if (side == 0) {
            listWidth = Screen.SCREEN_WIDTH - 14 - (speakerPortrait(upperSpeaker) != Integer.MIN_VALUE ? 55 : 0);
            upperText = text;
            listText = text;
            lines = upperLines;
        } else {
            listWidth = Screen.SCREEN_WIDTH - 14 - (speakerPortrait(lowerSpeaker) != Integer.MIN_VALUE ? 55 : 0);
            lowerText = text;
            listText = text;
            lines = lowerLines;
        }

        UiKit.setFont(font);
        int lineH = UiKit.getLineHeight();

        // lines[0] receives the number of wrapped lines
        UiKit.wrapText(listText, lines, listWidth, (short) 124);
        short totalLines = lines[0];

        int visibleLines = 0;
        int pageCount    = 0;
        // With no text both stay 0, so the page division never runs with a zero divisor.
        if (totalLines > 0) {
            // List panels are 55 pixels tall: lineH 12 gives 3 lines a page, so 7 lines make 3
            // pages.
            visibleLines = Math.min(totalLines, (55 - lineH) / lineH);
            pageCount = (totalLines + visibleLines - 1) / visibleLines;
        }

        if (side == 0) {
            upperLinesPerPage = visibleLines;
            upperPage  = 0;
            upperPageCount  = pageCount;
        } else if (side == 2) {
            lowerLinesPerPage = visibleLines;
            lowerPage  = 0;
            lowerPageCount  = pageCount;
        }
        activeSide = side;
    }

    private static void setChoice(final int value) {
        // Only mode 1 records the answer; in mode 0 choice keeps its old value.
        if (menuFlag == 1) {
            choice = value;
        }
    }

    // Picks the first enabled option in focusMask and loads its text
    private static void selectFocus(final int unused) {
        // Takes the lowest set bit among 0..17. The loop only ends if focusMask has one of those
        // bits, which is why callers check focusMask != 0 first.
        for (int i = 0; ; i = (i + 1) % 18) {
            if ((focusMask & (1 << i)) != 0) {
                focusIndex = i;
                UiKit.getText(focusTable[focusIndex], focusOptionText);
                return;
            }
        }
    }

    // ── Focus options ─────────────────────────────────────────────────────────────────
    static void setFocusText(final int textId, final int mask) {
        focusLabel = null;
        focusMask = mask;
        // textId -1 clears the focus label but still stores the mask.
        if (textId == -1) return;
        UiKit.getText(textId, (focusLabel = new ByteBuffer()));
        if (focusMask != 0) selectFocus(0);
    }

    static void setFocusLabel(final ByteBuffer label, final int mask) {
        focusLabel = null;
        focusMask = mask;
        if (label == null) return;
        focusLabel = label;
        if (focusMask != 0) selectFocus(0);
    }

    private static void handleMenuKeys() {
        // Opening the option menu returns at once, so no other key is handled in that frame.
        if (isPressed(32768)) {
            clearFlag(4);
            setFlag(5);
            return;
        }
        if (focusLabel != null && focusMask != 0 && isTapped(16416)) {
            player.selectOption(focusIndex);
        }

        if (isTapped(262144)) {
            lockInput(0);
            clearFlag(4);
            setFlag(0);
        }
    }


    // ── Fade: out (state 12) or in (state 13), then switch to next ───────────────
    private static void enterPhase(final boolean fadeOut, final int next, final boolean invert) {
        pendingNext = next;
        invertBars  = invert;
        // Each branch clears the opposite flag, so after this call only one of 12 and 13 is set by
        // it. Fade-out also clears 4, so menu keys stop during the fade.
        if (fadeOut) {
            wipeStep = 0;
            clearFlag(4);
            clearFlag(13);
            setFlag(12);
        } else {
            wipeStep = 10;
            clearFlag(12);
            setFlag(13);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    private static int drawLabelRow(final int top, final int textId,
                          final ByteBuffer label, final int row) {
        int y = top;
        // resultsLastRow keeps the highest row index passed in, drawn or not.
        if (resultsLastRow < row) resultsLastRow = row;
        // Rows above the scroll position are skipped without using any height.
        if (row >= resultsTopRow) {
            UiKit.getText(textId, textBuffer);
            UiKit.wrapText(textBuffer, lineTable, GameListener.textWidth, (short) 124);
            int totalH = lineTable[0] * UiKit.getLineHeight();
            // A row is drawn only if it fits above the bottom 32 pixels; otherwise y stays put and
            // resultsLastDrawn keeps the last row that fitted.
            if (y + totalH + 2 <= Screen.SCREEN_HEIGHT - 32) {
                UiKit.drawLines(textBuffer, lineTable, 1, lineTable[0], 5, y, 4);
                // The label is centred on the text block: shift binds looser than minus, so three
                // 12-pixel lines give (36 - 12) >> 1 = 12 pixels down.
                UiKit.drawText(label, Screen.SCREEN_WIDTH - 20, y + (totalH - UiKit.getLineHeight() >> 1), 8);
                resultsLastDrawn = row;
                y = y + totalH + 2;
            }
        }
        return y;
    }

    // ─────────────────────────────────────────────────────────────────────────
    private static void drawLoadingBar(final Graphics g) {
        g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
        g.drawImage(backBuffer, 0, 0, 0);

        final int barY = Screen.SCREEN_HEIGHT - 10;
        final int barW = Screen.SCREEN_WIDTH - 4 - 1;
        UiKit.setFont(titleFont);
        fillBlackRect(g, 2, barY - UiKit.getLineHeight(), Screen.SCREEN_WIDTH, UiKit.getLineHeight());
        drawText(280, 2, barY - UiKit.getLineHeight(), 4);

        g.setColor(-1);
        g.drawRect(2, barY, barW, 7);
        g.setColor(-5592406);
        // Multiplying before dividing keeps the fraction: a bar 235 wide has an inner 231, and 50
        // of 100 fills 115 pixels. loadTotal must not be 0.
        g.fillRect(4, barY + 2, (barW - 4) * loadProgress / loadTotal, 4);
    }

    // ─────────────────────────────────────────────────────────────────────────
    private static void updateAll() {
        updateFlagActions();
        for (int i = 0; i < spriteCount; i++) {
            sprites[i].update();
        }
        tickAll();
        updateBlocks();
        updateCamera();
        updateView();
        // Runs after sprites, camera and view have been updated, so its state changes reach the
        // world update only on the next frame.
        processActions();
    }

    /**
     * Draws the wrapped background, then the sprites by layer, then the hints, then one overlay
     * per set bit of activeFlags. Does nothing while fullRedrawPending is set.
     */
    private static void paintScene(Graphics gfx) {
        if (fullRedrawPending) {
            return;
        }
        // the back buffer scrolls with wrap-around, so it is drawn in up to four pieces
        if (bufferW - splitX != 0) {
            if (bufferH - splitY != 0) {
                // The split column is splitX and the split row is splitY. With bufferW 240
                // and splitX 100, columns 100..239 land at x 0 and columns 0..99 land at x 140.
                // Pieces with zero width or height are skipped.
                gfx.drawRegion(backBuffer, splitX, splitY, bufferW - splitX, bufferH - splitY, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (splitY != 0) {
                gfx.drawRegion(backBuffer, splitX, 0, bufferW - splitX, splitY, 0, 0, bufferH - splitY, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (splitX != 0) {
            if (bufferH - splitY != 0) {
                gfx.drawRegion(backBuffer, 0, splitY, splitX, bufferH - splitY, 0, bufferW - splitX, 0, Graphics.TOP | Graphics.LEFT);
            }
            if (splitY != 0) {
                gfx.drawRegion(backBuffer, 0, 0, splitX, splitY, 0, bufferW - splitX, bufferH - splitY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Resets the clip after the background pieces, because later overlays set their own clips.
        gfx.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
        // layer 0 is drawn at once, layer 1 is sorted by position first, layer 2 goes on top
        int frontCount = 0;
        int backCount = 0;
        for (int k = 0; k < spriteCount; k++) {
            Sprite obj;
            int layer;
            // Layer 0 sprites are drawn unsorted in slot order, and kinds 3 and 15 are never drawn
            // there.
            if ((layer = (obj = sprites[k]).layer) == 0) {
                if (obj.type != 3 && obj.type != 15) {
                    obj.paint(gfx);
                }
            } else if (layer == 1) {
                // The key puts Y in the high 16 bits and X in the low 16, so ordering follows rows
                // first and X breaks ties. Keys are stored by sprite slot k, not by position in
                // drawOrderA. The masks make the order hold only for coordinates 0..65535, and a Y
                // of 32768 or more makes the key negative.
                sortKeys[k] = (obj.y & 0xffff) << 16 | obj.x & 0xffff;
                drawOrderA[frontCount++] = k;
            } else if (layer == 2) {
                drawOrderB[backCount++] = k;
            }
        }
        // With no layer 1 sprites the range is 0..-1.
        quickSortIndices(0, frontCount - 1);
        int playerVisible = 0;
        for (int k = 0; k < frontCount; k++) {
            Sprite obj;
            (obj = sprites[drawOrderA[k]]).paint(gfx);
            // playerVisible is set only when the player is in layer 1, so the overlay below is
            // never drawn for a player in layer 0 or 2.
            if (obj.equals(player)) {
                playerVisible = 1;
            }
        }
        for (int k = 0; k < backCount; k++) {
            Sprite obj;
            // Layer 2 sprites of kind 13 are held back until after the status markers, so they end
            // up above them.
            if ((obj = sprites[drawOrderB[k]]).type != 13) {
                obj.paint(gfx);
            }
        }
        if (battleMode) {
            for (int k = 0; k < frontCount; k++) {
                Sprite obj;
                // Markers go only to kind 12 sprites whose state is not 9, 10 or 12 and whose flag
                // 0x10 is clear.
                if ((obj = sprites[drawOrderA[k]]).type == 12 && obj.state != 9 && obj.state != 12 && obj.state != 10 && (obj.flags & 0x10) == 0) {
                    obj.paintStatus(gfx);
                    obj.paintLabel(gfx);
                }
            }
        }
        for (int k = 0; k < backCount; k++) {
            Sprite obj;
            if ((obj = sprites[drawOrderB[k]]).type == 13) {
                obj.paint(gfx);
            }
        }
        if (playerVisible != 0 && battleMode) {
            player.paintOverlay(gfx);
        }
        // direction hints around the player and the aim target
        if (helpFlags != 0) {
            // helpFrame cycles 0..7 while any hint flag is set.
            if (++helpFrame > 7) {
                helpFrame = 0;
            }
            TileRenderer hintSheet = spriteSheets[43];
            if ((helpFlags & 9) != 0) {
                int len = Sprite.keyMasks.length;
                for (int k = 0; k < len; k++) {
                    if ((hintKeyMask & Sprite.keyMasks[k]) != 0) {
                        int frame = k;
                        // Frame + 5 is the pressed look of a hint, shown while its key is held and
                        // inGameMenu is clear.
                        if (!inGameMenu && isHeld(Sprite.keyMasks[k])) {
                            frame += 5;
                        }
                        if (!Sprite.hintsHidden) {
                            // helpOffsets holds an x,y pair per key, so key k uses elements 2k and
                            // 2k+1.
                            hintSheet.drawCells(frame, player.x - viewLeft + helpOffsets[k << 1], player.y - viewTop + helpOffsets[(k << 1) + 1], 0);
                        }
                    }
                }
            }
            // target must be non-null whenever bit 4 is set and the player is in state 3 with
            // vars[4] at 0.
            if ((helpFlags & 4) != 0 && player.state == 3 && player.vars[4] == 0) {
                int dir;
                // Adding 4 mod 8 turns the octant around, so the hint points opposite to the
                // vector from the target to vars[6],[7]. dirBase rounds down to an even octant:
                // dir 3 gives dirBase 2, and because dir is odd a second hint for altDir 4 is
                // drawn as well.
                int dirBase = (dir = (angleToDirectionIndex(8, player.vars[6] - target.x, player.vars[7] - target.y) + 4) % 8) / 2 << 1;
                int altDir = -1;
                if ((dir & 1) != 0) {
                    altDir = (dir + 1) % 8;
                }
                gfx.setColor(16777215);
                int keyIndex;
                // The minus binds before the &, so this is (5 - dirBase/2) & 3: dirBase 0, 2, 4
                // and 6 give key index 1, 0, 3 and 2. The hint is placed 50 pixels from the target
                // along that key's dirX/dirY.
                int frame = keyIndex = 5 - (dirBase >> 1) & 3;
                if (!inGameMenu && isHeld(Sprite.keyMasks[keyIndex])) {
                    frame += 5;
                }
                hintSheet.drawCells(frame, target.x - viewLeft + Sprite.dirX[keyIndex] * 50, target.y - viewTop + Sprite.dirY[keyIndex] * 50, 0);
                if (altDir != -1) {
                    int altKeyIndex;
                    int frame2 = altKeyIndex = 5 - (altDir >> 1) & 3;
                    if (!inGameMenu && isHeld(Sprite.keyMasks[altKeyIndex])) {
                        frame2 += 5;
                    }
                    hintSheet.drawCells(frame2, target.x - viewLeft + Sprite.dirX[altKeyIndex] * 50, target.y - viewTop + Sprite.dirY[altKeyIndex] * 50, 0);
                }
            }
        }
        // States 7, 19 and 20 draw no overlays at all. States 16 to 18 still draw overlays but
        // skip the bar fill.
        if (gameState != 7 && gameState != 19 && gameState != 20) {
            // each set bit of activeFlags selects one overlay, bit n being case n
            int overlayBits = activeFlags;
            int overlayIndex = 0;
            if (gameState != 16 && gameState != 17 && gameState != 18) {
                fillBlackRect(gfx, 0, Screen.VIEW_HEIGHT, Screen.SCREEN_WIDTH, 32);
            }
            while (overlayBits != 0) {
                if ((overlayBits & 1) != 0) {
                    switch (overlayIndex) {
                        case 0: {
                            TileRenderer ui = spriteSheets[2];
                            paintHud(gfx, 229, 291, 249);
                            if (journalMark) {
                                ui.drawCells(38, UiKit.getTextWidth(UiKit.getText(291, scratchText)) + 2, Screen.SCREEN_HEIGHT, 32);
                            }
                            UiKit.setFont(font);
                            int lineH = UiKit.getLineHeight();
                            if (startedQuests > 0) {
                                int scroll = 0;
                                int i;
                                for (i = 0; i < questCount; i++) {
                                    int base = i * 5;
                                    if (questTable[base] != 0) {
                                        short startRow = questTable[base + 3];
                                        // Finds the first entry whose last row reaches
                                        // journalScrollLine and scrolls so its first row sits at the
                                        // top. With startRow 4, span 2, journalScrollLine 5 and lineH
                                        // 12, scroll is -12. If no entry matches, i ends at
                                        // questCount and nothing is drawn.
                                        if (startRow + questTable[base + 4] >= journalScrollLine) {
                                            scroll = (startRow - journalScrollLine) * lineH;
                                            break;
                                        }
                                    }
                                }
                                int textY = scroll + 33;
                                // A negative scroll means rows are hidden above the list, so the
                                // up arrow is shown.
                                if (scroll < 0) {
                                    spriteSheets[2].drawCells(6, Screen.SCREEN_WIDTH >> 1, 28, 0);
                                }
                                int startY = textY;
                                // The loop carries on from the entry found above, so earlier
                                // entries are never drawn.
                                for (; i < questCount; i++) {
                                    int base2 = i * 5;
                                    short kind;
                                    if ((kind = questTable[base2]) != 0) {
                                        short span = questTable[base2 + 4];
                                        gfx.setClip(0, 33, Screen.SCREEN_WIDTH, GameListener.listHeight);
                                        if (i == journalCursor) {
                                            UiKit.setFont(highlightFont);
                                        } else {
                                            UiKit.setFont(font);
                                        }
                                        UiKit.getText(questTable[base2 + 1], textBuffer);
                                        UiKit.wrapText(textBuffer, lineTable, GameListener.wrapWidth, (short) 124);
                                        UiKit.drawLines(textBuffer, lineTable, 1, lineTable[0], 15, textY, 0);
                                        if (kind == 2) {
                                            ui.drawCells(17, 5, textY + (span * lineH >> 1), 0);
                                        }
                                        textY += span * lineH;
                                    }
                                }
                                // The down arrow appears when the drawn height, less the
                                // scrolled-off part, exceeds the list height.
                                if (textY + scroll - startY > GameListener.listHeight) {
                                    gfx.setClip(0, 28 + GameListener.listBottom, Screen.SCREEN_WIDTH, 10);
                                    spriteSheets[2].drawCells(8, Screen.SCREEN_WIDTH >> 1, 28 + GameListener.listBottom + 9, 0);
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (player.vars[4] == 14) {
                                drawMeter(gfx);
                            } else {
                                drawTargetRing(gfx);
                            }
                            byte facing = player.attrs[0];
                            // The shift applies to the sum, since + binds tighter than <<. posX 10
                            // with offset 2 becomes 768, that is 64 units per pixel.
                            int px = player.x + Sprite.dirOffsetX[facing] << 6;
                            int py = player.y + Sprite.dirOffsetY[facing] << 6;
                            int tx = player.vars[6] << 6;
                            int ty = player.vars[7] << 6;
                            int frame = player.vars[5];
                            drawCurve(gfx, px, py, tx, ty, 4, 8, 16, frame, frame);
                            break;
                        }
                        case 2: {
                            TileRenderer uiSheet = spriteSheets[2];
                            if (blankBackdrop) {
                                fillBlackRect(gfx, 0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                            }
                            if (activeSide == 1) {
                                fillBlackRect(gfx, 0, 91, Screen.SCREEN_WIDTH, 80);
                                uiSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, 171, 0);
                                uiSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, 91, 0);
                                int titleH = 0;
                                // Integer.MIN_VALUE in dialogTitle means no title line, and titleH
                                // stays 0.
                                if (dialogTitle != Integer.MIN_VALUE) {
                                    titleH = UiKit.getLineHeight() + 5;
                                    UiKit.setFont(titleFont);
                                    drawText(dialogTitle, Screen.SCREEN_WIDTH >> 1, 94, 1);
                                    uiSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, 91 + UiKit.getLineHeight() + 5, 0);
                                }
                                UiKit.setFont(font);
                                short total = lineTable[0];
                                // Shows at most dialogLinesPerPage lines from page pageIndex, starting at line
                                // 1 + pageIndex*dialogLinesPerPage.
                                int visibleLines = Math.min(dialogLinesPerPage, total - pageIndex * dialogLinesPerPage);
                                int cx = Screen.SCREEN_WIDTH >> 1;
                                // Centres the text in the 91-pixel panel below any title. With
                                // titleH 0, three lines and lineH 15, yPos is 91 + 23 = 114.
                                int yPos = titleH + 91 + (91 - titleH - visibleLines * UiKit.getLineHeight() >> 1);
                                UiKit.drawLines(textBuffer, lineTable, 1 + pageIndex * dialogLinesPerPage, visibleLines, cx, yPos, 1);
                                UiKit.setFont(font);
                                // On the last page with menuFlag 1 both soft keys are shown.
                                // Otherwise only the single key sprite 228 is shown.
                                if (menuFlag == 1 && pageIndex >= dialogPageCount - 1) {
                                    drawText(20, 0, Screen.SCREEN_HEIGHT, 36);
                                    drawText(21, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, 40);
                                } else {
                                    drawText(228, 1, Screen.SCREEN_HEIGHT, 36);
                                }
                            } else {
                                fillBlackRect(gfx, 0, 0, Screen.SCREEN_WIDTH, 80);
                                if (activeSide == 0) {
                                    fillBlackRect(gfx, 0, 0, Screen.SCREEN_WIDTH, 80);
                                }
                                short totalLines;
                                if ((totalLines = upperLines[0]) > 0) {
                                    // Paging of the upper list: with 7 lines, 3 per page and page
                                    // 2, one line is shown.
                                    int visibleLines = Math.min(upperLinesPerPage, totalLines - upperPage * upperLinesPerPage);
                                    UiKit.setFont(titleFont);
                                    int titleH = UiKit.getLineHeight();
                                    UiKit.setFont(font);
                                    int yPos = titleH + 0 + (80 - titleH - visibleLines * UiKit.getLineHeight() >> 1);
                                    UiKit.drawLines(upperText, upperLines, 1 + upperPage * upperLinesPerPage, visibleLines, 7, yPos, 4);
                                }
                                // With activeSide 2 the upper panel gets another fill after its
                                // text and the lower panel an extra one before its text.
                                // activeSide 0 does the reverse.
                                if (activeSide == 2) {
                                    fillBlackRect(gfx, 0, 0, Screen.SCREEN_WIDTH, 80);
                                }
                                uiSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, 80, 0);
                                UiKit.setFont(titleFont);
                                int hotKey1 = speakerNameText(upperSpeaker);
                                int rows1 = 1;
                                // A negative hot key leaves rows1 at 1, and the separator is
                                // placed that many lines down.
                                if (hotKey1 >= 0) {
                                    rows1 = drawWrappedText(hotKey1, 7, 0 + 2, Screen.SCREEN_WIDTH - 5, 4);
                                }
                                uiSheet.drawCells(10, 0, 0 + UiKit.getLineHeight() * rows1 + 1, 0);
                                int itemType1;
                                // Integer.MIN_VALUE means no item icon. For the lower panel this
                                // also drops the 55-pixel text indent.
                                if ((itemType1 = speakerPortrait(upperSpeaker)) != Integer.MIN_VALUE) {
                                    uiSheet.drawAnchored(itemType1, Screen.SCREEN_WIDTH, 79, 0, 34);
                                }
                                int itemType2 = speakerPortrait(lowerSpeaker);
                                fillBlackRect(gfx, 0, GameListener.lowerPanelY, Screen.SCREEN_WIDTH, 80);
                                if (activeSide == 2) {
                                    fillBlackRect(gfx, 0, GameListener.lowerPanelY, Screen.SCREEN_WIDTH, 80);
                                }
                                if ((totalLines = lowerLines[0]) > 0) {
                                    int visibleLines = Math.min(lowerLinesPerPage, totalLines - lowerPage * lowerLinesPerPage);
                                    UiKit.setFont(titleFont);
                                    int titleH = UiKit.getLineHeight();
                                    UiKit.setFont(font);
                                    int yPos = GameListener.lowerPanelY + titleH + (80 - titleH - visibleLines * UiKit.getLineHeight() >> 1);
                                    UiKit.drawLines(lowerText, lowerLines, 1 + lowerPage * lowerLinesPerPage, visibleLines, 7 + (itemType2 == Integer.MIN_VALUE ? 0 : 55), yPos, 4);
                                }
                                if (activeSide == 0) {
                                    fillBlackRect(gfx, 0, GameListener.lowerPanelY, Screen.SCREEN_WIDTH, 80);
                                }
                                uiSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, GameListener.lowerPanelY, 0);
                                UiKit.setFont(titleFont);
                                int hotKey2 = speakerNameText(lowerSpeaker);
                                int rows2 = 1;
                                if (hotKey2 >= 0) {
                                    rows2 = drawWrappedText(hotKey2, Screen.SCREEN_WIDTH - 14, GameListener.lowerPanelY + 2, Screen.SCREEN_WIDTH - 5, 8);
                                }
                                uiSheet.drawCells(10, Screen.SCREEN_WIDTH, GameListener.lowerPanelY + UiKit.getLineHeight() * rows2 + 1, 0);
                                if (itemType2 != Integer.MIN_VALUE) {
                                    uiSheet.drawAnchored(itemType2, 0, GameListener.lowerIconY, 0, 32);
                                }
                                UiKit.setFont(font);
                                drawText(228, 1, Screen.SCREEN_HEIGHT, 36);
                            }
                            break;
                        }
                        case 3: {
                            UiKit.setFont(font);
                            int lh;
                            // The box is one line plus 2 pixels of padding above and below. The
                            // text is shifted left by bannerScroll so it scrolls.
                            int boxHeight = (lh = UiKit.getLineHeight()) + 2 + 2;
                            fillBlackRect(gfx, 0, 20, Screen.SCREEN_WIDTH, boxHeight);
                            UiKit.setGraphics(gfx);
                            UiKit.drawText(textBuffer, 2 - bannerScroll, 22, 0);
                            break;
                        }
                        case 4: {
                            int twoLine = 0;
                            short[] lines = null;
                            if (animPos == 0 && focusLabel != null && focusMask != 0) {
                                // A message that wraps to more than one line switches the bar to
                                // two-line mode. The bar grows from 32 to 48 pixels and its top
                                // moves up 16.
                                twoLine = (lines = UiKit.wrapText(focusOptionText, null, Screen.SCREEN_WIDTH * 3 / 4, (short) 124))[0] > 1 ? 1 : 0;
                            }
                            int top = (twoLine != 0) ? (Screen.VIEW_HEIGHT - 16) : Screen.VIEW_HEIGHT;
                            int height = (twoLine != 0) ? 48 : 32;
                            fillBlackRect(gfx, 0, top, Screen.SCREEN_WIDTH, height);
                            // animPos 0 draws the dialog and leaves the case. Any other value
                            // draws only two black bars animPos pixels high, one from the top and
                            // one up from barTop.
                            if (animPos == 0) {
                                TileRenderer uiSheet = spriteSheets[2];
                                TileRenderer.setGraphics(gfx);
                                uiSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, top, 0);
                                uiSheet.drawCells(11, 0, GameListener.frameY, 0);
                                UiKit.setFont(font);
                                drawText(283, 0, Screen.SCREEN_HEIGHT, 36);
                                if (focusLabel != null) {
                                    UiKit.drawText(focusLabel, GameListener.nameX, GameListener.nameY - lines[0] * UiKit.getLineHeight(), 33);
                                    if (focusMask != 0) {
                                        UiKit.drawLines(focusOptionText, lines, 1, lines[0], GameListener.messageX, GameListener.messageY, 33);
                                    }
                                }
                                break;
                            }
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, Screen.SCREEN_WIDTH, animPos);
                            gfx.fillRect(0, Screen.VIEW_HEIGHT - animPos, Screen.SCREEN_WIDTH, animPos);
                            break;
                        }
                        case 5: {
                            paintHud(gfx, 277, 291, 249);
                            // Menu rows start at y 68 and are 20 pixels apart. The row equal to
                            // pauseMenuIndex uses the highlight font.
                            int rowY = 68;
                            for (int row = 0; row < pauseMenuTexts.length; row++) {
                                UiKit.setFont((pauseMenuIndex == row) ? highlightFont : font);
                                drawText(pauseMenuTexts[row], GameListener.menuX, rowY, 1);
                                rowY += 20;
                            }
                            break;
                        }
                        case 6:
                            drawList(gfx);
                            break;
                        case 7:
                            paintHud(gfx, 222, -1, 249);
                            drawMenu(gfx, Screen.SCREEN_WIDTH >> 1, 50);
                            break;
                        case 8:
                            paintScreen(gfx);
                            break;
                        case 9:
                            paintHud(gfx, Integer.MIN_VALUE, 228, Integer.MIN_VALUE);
                            drawText(271, Screen.SCREEN_WIDTH >> 1, Screen.SCREEN_HEIGHT >> 1, 1);
                            break;
                        case 10:
                            paintHud(gfx, 267, 20, 21);
                            drawText(248, Screen.SCREEN_WIDTH >> 1, Screen.SCREEN_HEIGHT >> 1, 1);
                            break;
                        case 12:
                        case 13: {
                            // The bars grow by a tenth of half the screen per wipeStep step.
                            // With a height of 320 each step adds 16, so at 10 the two bars meet
                            // in the middle.
                            int barHeight = Screen.SCREEN_HEIGHT / 2 / 10 * wipeStep;
                            // setColor ignores the high byte, so these are opaque black and white.
                            gfx.setColor(invertBars ? -16777216 : -1);
                            gfx.fillRect(0, 0, Screen.SCREEN_WIDTH, barHeight);
                            gfx.fillRect(0, Screen.SCREEN_HEIGHT - barHeight, Screen.SCREEN_WIDTH, barHeight);
                            break;
                        }
                        case 14: {
                            // level results: time, score rows, total and rating
                            TileRenderer uiSheet = spriteSheets[2];
                            int lineCount = 0;
                            gfx.setColor(0);
                            // Level 6 blacks out the whole screen. Other levels fill only the top
                            // and bottom 32-pixel bands.
                            if (levelIndex == 6) {
                                gfx.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
                            } else {
                                gfx.fillRect(0, 0, Screen.SCREEN_WIDTH, 32);
                                gfx.fillRect(0, Screen.SCREEN_HEIGHT - 32, Screen.SCREEN_WIDTH, 32);
                            }
                            fillBlackRect(gfx, 0, 32, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT - 64);
                            uiSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, 32, 0);
                            if (resultsTopRow != 0) {
                                spriteSheets[2].drawCells(6, Screen.SCREEN_WIDTH >> 1, 25, 0);
                            }
                            uiSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, Screen.SCREEN_HEIGHT - 32, 0);
                            if (resultsLastDrawn != resultsLastRow) {
                                spriteSheets[2].drawCells(8, Screen.SCREEN_WIDTH >> 1, Screen.SCREEN_HEIGHT - 32 + 10, 0);
                            }
                            int footerY = 301;
                            UiKit.setFont(titleFont);
                            drawText(levelHeaders[levelIndex * 9 + 5], Screen.SCREEN_WIDTH / 2, 32 - UiKit.getLineHeight() - 8, 1);
                            drawText(272, Screen.SCREEN_WIDTH >> 1, 30, 1);
                            UiKit.setFont(font);
                            StringBuffer buffer = new StringBuffer();
                            int hours;
                            // levelTimeMs is in milliseconds. Hours and minutes appear only when
                            // non-zero, while seconds are always two digits: 3,725,000 gives
                            // "01:02:05", 65,000 gives "01:05" and 5,000 gives "05".
                            if ((hours = levelTimeMs / 3600000) != 0) {
                                if (hours < 10) {
                                    buffer.append("0").append(hours).append(":");
                                } else {
                                    buffer.append(hours).append(":");
                                }
                            }
                            int minutes;
                            if ((minutes = (levelTimeMs - hours * 3600000) / 60000) != 0) {
                                if (minutes < 10) {
                                    buffer.append("0").append(minutes).append(":");
                                } else {
                                    buffer.append(minutes).append(":");
                                }
                            }
                            int seconds;
                            if ((seconds = (levelTimeMs - hours * 3600000 - minutes * 60000) / 1000) < 10) {
                                buffer.append("0").append(seconds);
                            } else {
                                buffer.append(seconds);
                            }
                            ByteBuffer timeLabel = new ByteBuffer(buffer.toString());
                            lineCount++;
                            int nextY = drawLabelRow(53, 298, timeLabel, 0);
                            int scoreY;
                            int finalScore;
                            // levelHeaders holds 9 shorts per level. Element 5 is the title string
                            // and element 7 picks the scoring mode.
                            if (levelHeaders[levelIndex * 9 + 7] == 0) {
                                ByteBuffer comboLabel = new ByteBuffer(new StringBuffer().append(ballGameWins).append(" x ").append(200).toString());
                                lineCount++;
                                int y2 = drawLabelRow(nextY, 274, comboLabel, 1);
                                int score = 0 + ballGameWins * 200;
                                ByteBuffer deathLabel = new ByteBuffer(new StringBuffer().append(cardAndPairsWins).append(" x ").append(200).toString());
                                lineCount++;
                                int y3 = drawLabelRow(y2, 268, deathLabel, 2);
                                score += cardAndPairsWins * 200;
                                ByteBuffer counterLabel = new ByteBuffer(new StringBuffer().append(bonusCount).append(" x ").append(300).toString());
                                lineCount++;
                                int y4 = drawLabelRow(y3, 262, counterLabel, 3);
                                score += bonusCount * 300;
                                ByteBuffer counterBLabel = new ByteBuffer(String.valueOf(hintsUsed));
                                lineCount++;
                                int y5 = drawLabelRow(y4, 261, counterBLabel, 4);
                                // The bonus drops 100 per hintsUsed and never goes below 0.
                                // With combo 3, death 2, bonusCount 1 and hintsUsed 4
                                // the score is 600 + 400 + 300 + 800 = 2100, giving footer 297.
                                int counterBValue = Math.max(0, 1200 - hintsUsed * 100);
                                ByteBuffer bonusLabel = new ByteBuffer(String.valueOf(counterBValue));
                                lineCount++;
                                scoreY = drawLabelRow(y5, 260, bonusLabel, 5);
                                // Rating: 301 by default, 297 above 1500 and 273 above 2300. 302
                                // above 2300 only when every slot except the active one has data.
                                if ((finalScore = score + counterBValue) > 1500) {
                                    footerY = 297;
                                }
                                if (finalScore > 2300) {
                                    footerY = 273;
                                    int allFound = 1;
                                    int slotCount = levelSlots[levelIndex].length / 3;
                                    for (int slot = 0; slot < slotCount; slot++) {
                                        if (byteRows[slot] == null && slot != activeSlot) {
                                            allFound = 0;
                                            break;
                                        }
                                    }
                                    if (allFound != 0) {
                                        footerY = 302;
                                    }
                                }
                            } else {
                                ByteBuffer textLabel1 = new ByteBuffer(new StringBuffer().append(pointsCount).append(" x ").append(400).toString());
                                lineCount++;
                                int y2 = drawLabelRow(nextY, 264, textLabel1, 1);
                                int score = 0 + pointsCount * 400;
                                ByteBuffer textLabel2 = new ByteBuffer(String.valueOf(extrasCount));
                                lineCount++;
                                int y3 = drawLabelRow(y2, 276, textLabel2, 2);
                                // In this mode extrasCount is shown but not scored, and
                                // hintsUsed costs 400 each, starting from 1600.
                                int counterBValue = Math.max(0, 1600 - hintsUsed * 400);
                                ByteBuffer textLabel3 = new ByteBuffer(String.valueOf(counterBValue));
                                lineCount++;
                                scoreY = drawLabelRow(y3, 256, textLabel3, 3);
                                if ((finalScore = score + counterBValue) > 1500) {
                                    footerY = 297;
                                }
                                if (finalScore > 2300) {
                                    footerY = 273;
                                }
                            }
                            // lineCount gives the row index of the total, after however many rows
                            // the mode drew.
                            int ratingY = drawLabelRow(scoreY, 290, new ByteBuffer(String.valueOf(finalScore)), lineCount) + UiKit.getLineHeight();
                            // The rating is drawn only when resultsLastDrawn equals resultsLastRow. When they differ
                            // the down arrow is shown instead.
                            if (resultsLastDrawn == resultsLastRow) {
                                drawText(footerY, Screen.SCREEN_WIDTH / 2, ratingY, 1);
                            }
                            drawText(228, 1, Screen.SCREEN_HEIGHT, 36);
                            break;
                        }
                        case 15:
                            // Hidden while paused or while inGameMenu is set.
                            if (!paused && !inGameMenu) {
                                // taskTimeLeft counts milliseconds and is shown as truncated
                                // whole seconds, so 2,999 shows 2.
                                int secondsLeft = taskTimeLeft / 1000;
                                UiKit.setFont(titleFont);
                                UiKit.drawText(new ByteBuffer(String.valueOf(secondsLeft)), Screen.SCREEN_WIDTH, 24, 24);
                            }
                            break;
                        default:
                            break;
                    }
                }
                overlayBits >>= 1;
                overlayIndex++;
            }
        }
    }

    /**
     * Sorts drawOrderA[low..high] in place, both ends inclusive, by ascending sortKeys of each
     * entry; sortKeys is not moved. The pivot key is taken at low and parked at high during the
     * partition, and equal keys go left.
     */
    private static void quickSortIndices(int low, int high) {
        if (high <= low) {
            return;
        }
        int pivot = sortKeys[drawOrderA[low]];
        int swap = drawOrderA[low];
        drawOrderA[low] = drawOrderA[high];
        drawOrderA[high] = swap;

        int storedIndex = low, i;
        for (i = low; i < high; i++) {
            if (sortKeys[drawOrderA[i]] <= pivot) {
                swap = drawOrderA[storedIndex];
                drawOrderA[storedIndex] = drawOrderA[i];
                drawOrderA[i] = swap;
                storedIndex++;
            }
        }
        swap = drawOrderA[storedIndex];
        drawOrderA[storedIndex] = drawOrderA[high];
        drawOrderA[high] = swap;

        quickSortIndices(low, storedIndex - 1);
        quickSortIndices(storedIndex + 1, high);
    }

    /**
     * Commands 152 to 158 start levels 0 to 6. 249 pops the menuStack stack, and 228 pushes 1 onto
     * it when savedLevel is -1.
     */
    private static void handleCommand(int command) {
        switch (command) {

            case 224: {
                Object title = null;
                String version;
                try {
                    version = ((MIDlet) HPHBP_MIDlet.instance).getAppProperty("MIDlet-Version").trim();
                } catch (Exception e) {
                    version = "";
                }

                aboutLineCount = (aboutLines = UiKit.wrapText(aboutText = UiKit.getText(304, null).withName(version), null, 160, (short) 124))[0];
                UiKit.setFont(font);
                // The number of text lines that fit in 150 px.
                aboutPageLines = 150 / UiKit.getLineHeight();
                aboutFirstLine = 1;
                setState(27);
                break;
            }
            case 152:
                startLevel(0);
                break;
            case 153:
                startLevel(1);
                break;
            case 154:
                startLevel(2);
                break;
            case 155:
                startLevel(3);
                break;
            case 156:
                startLevel(4);
                break;
            case 157:
                startLevel(5);
                break;
            case 158:
                startLevel(6);
                break;
            case 220:
                if (savedLevel == -1 && unlockedLevels == 1) {
                    gameFlow.resetFlow();
                    startLevel(0);
                } else {
                    setState(8);
                }
                break;
            case 222:
                setState(19);
                break;
            case 223:
                setState(23);
                break;
            case 249:
                --stackTop;
                break;
            case 225:
                helpScreen.show();
                setState(22);
                break;
            case 226:
                setState(9);
                break;

            case 228:
                if (savedLevel == -1) {
                    menuStack[++stackTop] = 1;
                    break;
                }
                stopSound();

                // Dropping soundData[0] before System.gc lets its memory be reclaimed before
                // loadLevel allocates. savedLevel 7 keeps it.
                if (savedLevel != 7) {
                    if (soundData[0] != null) {
                        soundData[0] = null;
                    }
                    System.gc();
                }
                clearSlotStates();
                initActorPool();

                loadLevel(savedLevel);

                transferRecord(1, false);
                enterAreaByCode(savedSlotCode, false);
                break;

            default:
                break;
        }

    }

    /**
     * Returns the widest measured label, never less than 135. Negative entries are skipped, and
     * entry 3 is measured with languageIndex.
     */
    private static int computeMaxValue(short[] values) {
        int maxValue = 135;
        for (int i = 0; i < values.length; i++) {
            if (values[i] < 0) {
                continue;
            }
            int measuredVal = 0;
            if (values[i] == 3) {
                measuredVal = UiKit.getTextWidth(UiKit.getLanguageString(languageIndex, 3, measureBuffer));
            } else {
                measuredVal = UiKit.getTextWidth(UiKit.getText(values[i], measureBuffer));
            }
            if (maxValue < measuredVal) {
                maxValue = measuredVal;
            }
        }
        return maxValue;
    }

    static void fillBlackRect(Graphics g, int x, int y, int width, int height) {
        g.setColor(0);
        g.fillRect(x, y, width, height);
    }

    /**
     * Stores corners, not size, so (8, 16, 8, 8) gives {8, 16, 16, 24}.
     */
    public static int[] setRect(int[] r, int x, int y, int width, int height) {
        r[0] = x;
        r[1] = y;
        r[2] = x + width;
        r[3] = y + height;
        return r;

    }

    public static void unionRect(int[] result, int[] r1, int[] r2) {
        result[0] = Math.min(r1[0], r2[0]);
        result[1] = Math.min(r1[1], r2[1]);
        result[2] = Math.max(r1[2], r2[2]);
        result[3] = Math.max(r1[3], r2[3]);
    }

    public static void inflateRect(int[] result, int[] r, int factor) {
        result[0] = r[0] - factor;
        result[1] = r[1] - factor;
        result[2] = r[2] + factor;
        result[3] = r[3] + factor;
    }

    /**
     * Disjoint inputs give right < left or bottom < top, and nothing checks for that.
     */
    public static void intersectRect(int[] result, int[] r1, int[] r2) {
        result[0] = Math.max(r1[0], r2[0]);
        result[1] = Math.max(r1[1], r2[1]);
        result[2] = Math.min(r1[2], r2[2]);
        result[3] = Math.min(r1[3], r2[3]);
    }

    /**
     * Rects are {left, top, right, bottom} in world pixels. One counts as off screen once less
     * than 10 px of it remains inside on any side.
     */
    public static boolean isRectOffscreen(int[] r) {
        return (r[2] - viewLeft < 10) || (r[0] - viewLeft > ((0) + Screen.VIEW_WIDTH - 10))
                || (r[3] - viewTop < 10) || (r[1] - viewTop > ((0) + Screen.VIEW_HEIGHT - 10));
    }

    /**
     * All four edges are inclusive, unlike isInsideSprite.
     */
    public static boolean rectContainsPoint(int[] r, int px, int py) {
        return (px >= r[0] && px <= r[2]) && (py >= r[1] && py <= r[3]);
    }

    /**
     * Fills an array with int values, doubling the filled part on each copy.
     */
    private static void fillIntArray(int[] array, int value) {
        int length = array.length;
        if (length > 0) {
            array[0] = value;
        }

        // Each pass copies the filled prefix onto the rest, doubling it. For length 10 the copies
        // move 1, 2, 4 and then the last 2 values.
        for (int filled = 1; filled < length; filled += filled) {
            System.arraycopy(array, 0, array, filled, length - filled < filled ? length - filled : filled);
        }
    }

    /**
     * Like fillIntArray, but with an array of bytes.
     */
    private static void fillByteArray(byte[] data, byte value) {
        int length = data.length;

        if (length > 0) {
            data[0] = value;
        }

        for (int off = 1; off < length; off += off) {
            System.arraycopy(data, 0, data, off, length - off < off ? length - off : off);
        }
    }

    /**
     * Creates an image from binary data, after copying the second array into it at offset 41.
     */
    private static Image createImageFromData(byte[] data, byte[] colors) {
        // data is changed in place, and null is returned if the image cannot be created.
        Image image = null;
        System.arraycopy(colors, 0, data, 41, colors.length);
        try {
            image = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
        }
        return image;
    }

    /**
     * Calculates the sine of an int value. Based on sines in a table.
     */
    public static int sinDegrees(int degrees) {
        // Angles are folded into 0 to 360, so -450 becomes 270, and each quadrant maps onto the 0
        // to 90 table. For example, 200 gives -sineTable[20].
        if (degrees < 0) {
            degrees = 360 + (degrees % 360);
        } else if (degrees > 360) {
            degrees %= 360;
        }

        if (degrees <= 90) {
            return sineTable[degrees];
        }
        if (degrees <= 180) {
            return sineTable[180 - degrees];
        }
        if (degrees <= 270) {
            return -sineTable[degrees - 180];
        }
        return -sineTable[360 - degrees];
    }

    /**
     * Counterpart of sinDegrees, read from the same table.
     */
    public static int cosDegrees(int degrees) {
        if (degrees < 0) {
            degrees = 360 + (degrees % 360);
        } else if (degrees > 360) {
            degrees %= 360;
        }
        if (degrees <= 90) {
            return sineTable[90 - degrees];
        }
        if (degrees <= 180) {
            return -sineTable[degrees - 90];
        }
        if (degrees <= 270) {
            return -sineTable[270 - degrees];
        }
        return sineTable[degrees - 270];
    }

    /**
     * Returns the square root of an int value.
     */
    public static int integerSqrt(int nValue) {
        if (nValue == 0) {
            return 0;
        }
        // For 10 the estimates run 5, 3, 3, and 3 is returned.
        int root = (nValue + 1) >> 1;
        long last = root;
        int next;
        int delta;
        // Newton steps until the change stops shrinking
        while ((delta = Math.abs((next = root + nValue / root >> 1) - root)) < last) {
            last = delta;
            root = next;
        }
        return root;
    }

    /**
     * Given two coordinates and a certain number of sides/slices, returns the slice containing the point described by the coordinates, assuming
     * the figure is centered at (0,0).
     */
    public static int angleToDirectionIndex(int slices, int center_x, int center_y) {
        // slices is the slice count, rounded down to a multiple of 4. The work is done in half-slices,
        // quadrantSteps per quadrant, so that adding one and halving centres each slice on its direction.
        // With slices = 12, quadrantSteps = 6, giving 24 half-slices and results 0 to 11. center_y is negated so
        // that positive y points up. angleTable[quadrantSteps] holds slope thresholds scaled by 10000.
        int upY = -center_y;
        int d = center_x;
        int quadrantSteps = slices >> 2 << 1;

        // quadrant I / III
        if ((d >= 0 && upY >= 0) || (d <= 0 && upY <= 0)) {
            // Quadrant III starts 2*quadrantSteps half-slices on. Quadrants II and IV start at quadrantSteps and 3*quadrantSteps,
            // and scan the table from its far end because their angle runs from the vertical axis.
            int startStep = (d >= 0 && upY >= 0) ? 0 : (quadrantSteps << 1);
            int thresholds[] = angleTable[quadrantSteps];
            int[] abst = new int[2];
            abst[0] = Math.abs(d);
            abst[1] = Math.abs(upY);
            int i;
            for (i = 0; i < thresholds.length; i++) {
                if (thresholds[i] * abst[0] >= abst[1] * 10000) {
                    // The modulo wraps the last half-slice below the positive x axis back to slice
                    // 0.
                    return (startStep + i + 1) % (quadrantSteps << 2) >> 1;
                }
            }
            return (startStep + i + 1) % (quadrantSteps << 2) >> 1;
        } else {
            int startStep = (d <= 0 && upY >= 0) ? (quadrantSteps) : (quadrantSteps * 3);
            int thresholds[] = angleTable[quadrantSteps];
            int[] abst2 = new int[2];
            abst2[0] = Math.abs(d);
            abst2[1] = Math.abs(upY);
            int k;
            for (k = thresholds.length - 1; k >= 0; k--) {
                if (thresholds[k] * abst2[0] <= abst2[1] * 10000) {
                    return (startStep + thresholds.length - 1 - k + 1) % (quadrantSteps << 2) >> 1;
                }
            }
            return (startStep + thresholds.length - 1 - k + 1) % (quadrantSteps << 2) >> 1;
        }
    }

    /**
     * Estimates sqrt(a*a + b*b) as (246*max + 102*min)/256, about 0.96*max + 0.40*min. For
     * example, 3 and 4 give (984 + 306) >> 8 = 5.
     */
    private static int approxDistance(int a, int b) {
        int max;
        int min;
        if (a < 0) {
            a = -a;
        }
        if (b < 0) {
            b = -b;
        }
        if (a < b) {
            min = a;
            max = b;
        } else {
            min = b;
            max = a;
        }
        return ((max << 8) + (max << 3) - (max << 4) - (max << 1) + (min << 7) - (min << 5) + (min << 3) - (min << 1)) >> 8;
    }

    /**
     * Fixed-point approximation of ln(value), built on an integer square root.
     */
    public static long approxLog(long value) {
        // The loop finds the integer square root r of value. The result is 6(value-1)/(value+1+4r)
        // in units of 1/64, from the shift by 16 and then by 10. For example, value 4 with r 2
        // gives (18<<16)/13 >> 10 = 88, about 1.375.
        long szValue = value;
        long root;
        if (szValue != 0) {
            long last = (szValue + 1) >> 1;
            long lastDelta = last;
            while (true) {
                long next;
                long delta;
                if ((delta = Math.abs((next = last + szValue / last >> 1) - last)) >= lastDelta) {
                    root = last;
                    break;
                }
                lastDelta = delta;
                last = next;
            }
        } else {
            root = 0;
        }
        return ((6 * (value - 1)) << 16) / (value + 1 + (4 * root)) >> 10;
    }

    /**
     * Endpoints are 1/64 pixel. The midpoint moves by -6 to 5 times strokeSize on each axis, and
     * strokeSize halves per level until it is below stopSize. drawCross passes 64 and 16, giving
     * three splits and eight segments per line.
     */
    private static void drawFractalLine(Graphics g, int startingX, int startingY, int endingX, int endingY, int stopSize, int strokeSize, int strokeColor) {
        if (strokeSize < stopSize) {
            g.setColor(strokeColor);
            g.drawLine((startingX >> 6) - viewLeft, (startingY >> 6) - viewTop, (endingX >> 6) - viewLeft, (endingY >> 6) - viewTop);
            return;
        }
        int p12X = (startingX + endingX) >> 1;
        int p12Y = (startingY + endingY) >> 1;
        p12X += ((randomRange(0, 12)) - 6) * strokeSize;
        p12Y += ((randomRange(0, 12)) - 6) * strokeSize;
        drawFractalLine(g, startingX, startingY, p12X, p12Y, stopSize, strokeSize >> 1, strokeColor);
        drawFractalLine(g, endingX, endingY, p12X, p12Y, stopSize, strokeSize >> 1, strokeColor);
    }

    /**
     * Coordinates are 1/64 pixel. The points form a linked list through curveNextA, from node 0
     * (the start) to node 1 (the end, linked to -1). Each point has X0/Y0 and a jittered X1/Y1.
     * The c1 strand joins X0 to the next X1 and the c2 strand joins X1 to the next X0, so the
     * strands cross on every segment.
     */
    static void drawCurve(Graphics g, int x0, int y0, int x1, int y1, int v1, int v2, int v3, int c1, int c2) {
        byte prevIdx;
        byte nextIdx;
        byte prevNextIdx;
        // The buffers are built lazily, only while the index is negative.
        if (curveBufferIndex < 0) {
            initCurveBuffers();
        }
        curveJitter = 256;
        curveFlatness = 512;
        curveX0[0] = x0;
        curveY0[0] = y0;
        curveX1[0] = x0;
        curveY1[0] = y0;
        curveNextA[0] = 1;
        curveX0[1] = x1;
        curveY0[1] = y1;
        curveX1[1] = x1;
        curveY1[1] = y1;
        curveNextA[1] = -1;
        curvePointCount = 2;
        // The first midpoint may move up to 1024 (16 px), and this range halves at each level.
        subdivideCurve(0, 1, 1024);
        // blends the new points with those of the previous draw
        prevIdx = 0;
        // Walks both lists in step and stops at the end of the shorter one. After initCurveBuffers
        // the previous list is empty, so the first draw is not blended.
        for (byte idx = 0; curveNextA[idx] >= 0 && prevCurveNext[prevIdx] >= 0; idx = nextIdx, prevIdx = prevNextIdx) {
            nextIdx = curveNextA[idx];
            prevNextIdx = prevCurveNext[prevIdx];
            curveX0[idx] = (curveX0[idx] + prevCurveX0[prevIdx]) >> 1;
            curveY0[idx] = (curveY0[idx] + prevCurveY0[prevIdx]) >> 1;
            curveX1[idx] = (curveX1[idx] + prevCurveX1[prevIdx]) >> 1;
            curveY1[idx] = (curveY1[idx] + prevCurveY1[prevIdx]) >> 1;
        }
        for (byte idx = 0; curveNextA[idx] >= 0; idx = nextIdx) {
            nextIdx = curveNextA[idx];
            g.setColor(c1);
            g.drawLine(
                    (curveX0[idx] >> 6) - viewLeft,
                    (curveY0[idx] >> 6) - viewTop,
                    (curveX1[nextIdx] >> 6) - viewLeft,
                    (curveY1[nextIdx] >> 6) - viewTop);
            g.setColor(c2);
            g.drawLine(
                    (curveX1[idx] >> 6) - viewLeft,
                    (curveY1[idx] >> 6) - viewTop,
                    (curveX0[nextIdx] >> 6) - viewLeft,
                    (curveY0[nextIdx] >> 6) - viewTop);
        }
        // Flips the two buffer sets so this draw becomes the previous one for the next call.
        curveBufferIndex = 1 - curveBufferIndex;
        swapCurveBuffers();
    }

    /**
     * Inserts a displaced midpoint between fromIdx and toIdx and recurses on both halves. It stops at
     * 64 points, which is the buffer size and keeps links within byte range. It also stops when
     * the ends are within curveFlatness (512, that is 8 px) in Manhattan distance.
     */
    private static void subdivideCurve(int fromIdx, int toIdx, int range) {
        if (curvePointCount >= 64) {
            return;
        }
        int x1 = curveX0[fromIdx];
        int y1 = curveY0[fromIdx];
        int x3 = curveX0[toIdx];
        int y3 = curveY0[toIdx];
        if (Math.abs(x3 - x1) + Math.abs(y3 - y1) <= curveFlatness) {
            return;
        }
        int x2 = ((x1 + x3) >> 1) + randomRange(-range, range);
        int y2 = ((y1 + y3) >> 1) + randomRange(-range, range);
        int xJ = x2 + randomRange(-curveJitter, curveJitter);
        int yJ = y2 + randomRange(-curveJitter, curveJitter);
        int idx = curvePointCount++;
        curveX0[idx] = x2;
        curveY0[idx] = y2;
        curveX1[idx] = xJ;
        curveY1[idx] = yJ;
        curveNextA[fromIdx] = (byte) idx;
        curveNextA[idx] = (byte) toIdx;
        range >>= 1;
        subdivideCurve(fromIdx, idx, range);
        subdivideCurve(idx, toIdx, range);
    }

    /**
     * Coordinates are screen pixels with no camera offset. The line steps in one of 12 directions
     * until it is within 11 px Manhattan distance of the end.
     */
    public static void drawWalkingLine(Graphics g, int x1, int y1, int x2, int y2, int v) {
        int walkX = x1;
        int walkY = y1;
        int direction;
        int xdiff = x2 - walkX;
        int ydiff = y2 - walkY;
        TileRenderer.setGraphics(g);
        while (Math.abs(xdiff) + Math.abs(ydiff) > 11) {
            direction = angleToDirectionIndex(12, xdiff, ydiff);
            int roll = nextRandomBelow(100);
            // A roll above 60 (39 in 100) may turn the direction one step lower, and adding 12
            // keeps the modulo non-negative.
            if (roll > 60) {
                direction = (direction + randomRange(-1, 1) + 12) % 12;
            }
            g.setColor(0x7777FF);
            g.drawLine(walkX, walkY, walkX + walkStepX[direction], walkY + walkStepY[direction]);
            walkX = walkX + walkStepX[direction];
            walkY = walkY + walkStepY[direction];
            xdiff = x2 - walkX;
            ydiff = y2 - walkY;
        }
        direction = angleToDirectionIndex(12, xdiff, ydiff);
    }

    public static void drawCross(Graphics g, int x, int y, int v3, int color) {
        // Arm half-lengths are 2 to 7 pixels, shifted to 1/64 units.
        int armX = randomRange(2, 8);
        int armY = randomRange(2, 8);
        drawFractalLine(g, x - (armX << 6), y - (armY << 6), x + (armX << 6), y + (armY << 6), 16, 16 << 2, color);
        drawFractalLine(g, x - (armX << 6), y + (armY << 6), x + (armX << 6), y - (armY << 6), 16, 16 << 2, color);
    }

    static void initCurveBuffers() {
        curveBuffers = new int[8][];
        for (int i = 0; i < 8; i++) {
            curveBuffers[i] = new int[64];
        }
        int curveDirBuffersCount = 2;
        curveLinkBuffers = new byte[curveDirBuffersCount][];
        for (int i = 0; i < curveDirBuffersCount; i++) {
            curveLinkBuffers[i] = new byte[64];
        }
        curveBufferIndex = 0;
        swapCurveBuffers();
        curveNextA[0] = -1;
        prevCurveNext[0] = -1;
    }

    /**
     * Set 0 is curveBuffers 0 to 3 with curveLinkBuffers 0, and set 1 is 4 to 7 with 1. The current
     * set feeds the curve arrays and the other feeds the previous-draw arrays. prevCurveX1 holds
     * the previous X1 values.
     */
    private static void swapCurveBuffers() {
        int idx;
        idx = curveBufferIndex;
        curveNextA = curveLinkBuffers[idx];
        idx <<= 2;
        curveX0 = curveBuffers[idx++];
        curveY0 = curveBuffers[idx++];
        curveX1 = curveBuffers[idx++];
        curveY1 = curveBuffers[idx++];
        idx = 1 - curveBufferIndex;
        prevCurveNext = curveLinkBuffers[idx];
        idx <<= 2;
        prevCurveX0 = curveBuffers[idx++];
        prevCurveY0 = curveBuffers[idx++];
        prevCurveX1 = curveBuffers[idx++];
        prevCurveY1 = curveBuffers[idx++];
    }

    /**
     * Advances the linear congruential generator and returns its upper 32 bits.
     */
    private static int nextRandomBits() {
        // The multiplier, increment and 48-bit mask are those of java.util.Random.
        randomSeed = ((0x5DEECE66DL * randomSeed) + 11) & 0xFFFFFFFFFFFFL;
        return ((int) (randomSeed >>> 16));
    }

    public static final int nextRandomBelow(int maxValue) {
        int next = Math.abs(nextRandomBits());
        // maxValue must be positive, since zero throws ArithmeticException.
        return next % maxValue;

    }

    /**
     * Returns a pseudo-random value with min <= value < max.
     */
    public static int randomRange(int min, int max) {
        // max must exceed min, since equal bounds divide by zero. randomRange(-1, 1) yields only
        // -1 or 0.
        return min + Math.abs(nextRandomBits()) % (max - min);
    }

    /**
     * x and y are whole pixels. A point outside the map, or on a cell other than 0 or 8, is
     * blocked. The bounds tests come first so collisionMap is never indexed out of range. Map
     * cells are checked before map objects.
     */
    public static boolean isBlockedAt(int x, int y) {
        int adjustedX = x / 8;
        int adjustedY = y / 8;
        int cellIndex = (adjustedY * collisionCols) + adjustedX;
        boolean collided = false;
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeightPixels || (collisionMap[cellIndex] != 0 && collisionMap[cellIndex] != 8)) {
            collided = true;
            // The cell box goes into the shared coords array and hitBounds aliases it, so a later
            // cell hit overwrites it.
            hitBounds = setRect(coords, adjustedX << 3, adjustedY << 3, 8, 8);
            hitSpriteIndex = -1;
        }
        if (collided) {
            return true;
        } else if (isInsideSprite(x, y)) {
            return true;
        }

        return false;

    }

    /**
     * Bounds are half-open, with the right and bottom edges excluded. Objects without bounds are
     * skipped, and the lowest index hit wins.
     */
    private static boolean isInsideSprite(int x, int y) {
        boolean collided = false;
        for (int i = 0; i < spriteCount; i++) {
            int spritePos[] = sprites[i].getBounds();
            if (spritePos != null) {
                if (x >= spritePos[0] && x < spritePos[2] && y >= spritePos[1] && y < spritePos[3]) {
                    collided = true;
                    hitBounds = spritePos;
                    hitSpriteIndex = i;
                    break;
                }
            }

        }
        if (collided) {
            return true;
        }
        return false;

    }

    /**
     * Boxes that only touch at an edge do not overlap. Map objects are tested before the cells
     * flagged in mask 3.
     */
    public static boolean isSpriteBlocking(int fromX, int fromY, int endX, int endY) {
        boolean collided = false;
        for (int i = 0; i < spriteCount; i++) {
            int spritePos[] = sprites[i].getBounds();
            if (spritePos != null) {
                if (endX > spritePos[0] && fromX < spritePos[2] && endY > spritePos[1] && fromY < spritePos[3]) {
                    hitBounds = spritePos;
                    hitSpriteIndex = i;
                    collided = true;
                    break;
                }
            }

        }
        if (collided) {
            return true;
        } else if (isTileBlocked(fromX, fromY, endX, endY, 3)) {
            return true;
        }

        return false;

    }

    /**
     * Tests every 8x8 cell the box touches, with the end exclusive: endX 16 covers cells 0 and 1,
     * while endX 17 adds cell 2. The range is clamped to the map. type is a bit mask over the cell
     * flags, and the first matching cell in row order wins.
     */
    public static boolean isTileBlocked(int fromX, int fromY, int endX, int endY, int type) {
        boolean collided = false;
        int adjustedFromX = fromX / 8;
        int adjustedEndX = ((endX - 1) / 8) + 1;
        int adjustedFromY = fromY / 8;
        int adjustedEndY = ((endY - 1) / 8) + 1;
        if (adjustedFromX < 0) {
            adjustedFromX = 0;
        }
        if (adjustedEndX < 0) {
            adjustedEndX = 0;
        }
        if (adjustedFromX > collisionCols) {
            adjustedFromX = collisionCols;
        }
        if (adjustedEndX > collisionCols) {
            adjustedEndX = collisionCols;
        }
        if (adjustedFromY < 0) {
            adjustedFromY = 0;
        }
        if (adjustedEndY < 0) {
            adjustedEndY = 0;
        }
        if (adjustedFromY > collisionRows) {
            adjustedFromY = collisionRows;
        }
        if (adjustedEndY > collisionRows) {
            adjustedEndY = collisionRows;
        }
        int i = (adjustedFromY * collisionCols) + adjustedFromX;
        // After each row, skips the cells right of the box and left of it on the next row.
        int j = (collisionCols + adjustedFromX) - adjustedEndX;
        for (int k = adjustedFromY; k < adjustedEndY; k++) {
            for (int l = adjustedFromX; l < adjustedEndX; l++) {
                if ((type & collisionMap[i]) != 0) {
                    collided = true;
                    hitBounds = setRect(coords, l << 3, k << 3, 8, 8);
                    hitSpriteIndex = -1;
                    break;
                }
                i++;
            }

            if (collided) {
                break;
            }
            i += j;
        }

        if (collided) {
            return true;
        }
        return false;
    }

    /**
     * Positions are in 1/64 pixel, and collision is tested on whole pixels. The result is -1 when
     * the move is free, and also -1 when a map cell blocked it, since hitSpriteIndex is -1 then.
     * Otherwise it is the index of the map object hit. The resolved position is always left in
     * movedX and movedY.
     */
    public static int resolveMove(int x, int y, int newX, int newY) {
        int bType = -1;
        int oldFrameX = x >> 6;
        int oldFrameY = y >> 6;
        int frameX = newX >> 6;
        int frameY = newY >> 6;
        if (!isBlockedAt(frameX, frameY)) {
            movedX = newX;
            movedY = newY;
            return bType;
        }
        bType = hitSpriteIndex;
        movedX = x;
        movedY = y;
        // On a straight vertical move, if the obstacle's left or right edge lies within 8 px of
        // the old x, the mover steps 2 px sideways so it slides round the corner. For example, old
        // x 20 against a box starting at 15 gives x 18.
        if (oldFrameX == frameX) {
            // box edges are read before the probes below overwrite hitBounds
            int boxStart = hitBounds[0];
            int boxEnd = hitBounds[2];
            if (oldFrameX - 8 < boxStart
                    && !isBlockedAt(oldFrameX - 2, oldFrameY)
                    && !isBlockedAt(boxStart - 1, frameY)) {
                // Shifting the pixel back to 1/64 units drops the sub-pixel fraction of x.
                movedX = oldFrameX - 2 << 6;
                return bType;
            }
            if (oldFrameX + 8 > boxEnd
                    && !isBlockedAt(oldFrameX + 2, oldFrameY)
                    && !isBlockedAt(boxEnd + 1, frameY)) {
                movedX = oldFrameX + 2 << 6;
                return bType;
            }
        } else if (oldFrameY == frameY) {
            int boxStart = hitBounds[1];
            int boxEnd = hitBounds[3];
            if (oldFrameY - 8 < boxStart
                    && !isBlockedAt(oldFrameX, oldFrameY - 2)
                    && !isBlockedAt(frameX, boxStart - 1)) {
                movedY = oldFrameY - 2 << 6;
                return bType;
            }
            if (oldFrameY + 8 > boxEnd
                    && !isBlockedAt(oldFrameX, oldFrameY + 2)
                    && !isBlockedAt(frameX, boxEnd + 1)) {
                movedY = oldFrameY + 2 << 6;
                return bType;
            }
        } else {
            // On a diagonal move, the old x with the new y is tried first, then the new x with the
            // old y, so a blocked diagonal slides along one axis.
            if (!isBlockedAt(oldFrameX, frameY)) {
                movedY = newY;
                return bType;
            }
            if (!isBlockedAt(frameX, oldFrameY)) {
                movedX = newX;
                return bType;
            }
        }
        return bType;

    }

	/**
	 * Probes up, down, left, then right in 8-pixel steps and returns 0, 2, 3 or 1 for the shortest
	 * clear probe, or -1 if every probe leaves the map first.
	 */
	public static int nearestFreeDirection(int fromX, int fromY) {
		boolean searching = true;
		int probeX = fromX;
		int probeY = fromY;
		int dist = -1;
		int bestDist = -1;
		int bestDir = -1;
		while ((searching) && (probeY >= 0)) {
			if ((isInsideSprite(probeX, probeY))
				|| (isLineBlocked(probeX, probeY, fromX, fromY, 7))) {
				// Still blocked: try the next cell.
				probeY -= 8;
				continue;
			}
			dist = fromY - probeY;
			searching = false;
		}
		if (dist >= 0) {
			bestDir = 0;
			bestDist = dist;
		}

		searching = true;
		probeX = fromX;
		probeY = fromY;
		dist = -1;
		while ((searching) && (probeY <= (collisionRows << 3))) {
			if ((isInsideSprite(probeX, probeY))
				|| (isLineBlocked(probeX, probeY, fromX, fromY, 7))) {
				// Still blocked: try the next cell.
				probeY += 8;
				continue;
			}
			dist = probeY - fromY;
			searching = false;
		}

		// Strict "<" keeps the earlier direction on a tie, so up beats down beats left beats
		// right.
		if ((dist >= 0)
			&& ((bestDist == -1) || (dist < bestDist))) {
			bestDir = 2;
			bestDist = dist;
		}

		searching = true;
		probeX = fromX;
		probeY = fromY;
		dist = -1;
		while ((searching) && (probeX >= 0)) {
			if ((isInsideSprite(probeX, probeY))
				|| (isLineBlocked(probeX, probeY, fromX, fromY, 7))) {
				// Still blocked: try the next cell.
				probeX -= 8;
				continue;
			}
			dist = fromX - probeX;
			searching = false;
		}
		if ((dist >= 0)
			&& ((bestDist == -1) || (dist < bestDist))) {
			bestDir = 3;
			bestDist = dist;
		}

		searching = true;
		probeX = fromX;
		probeY = fromY;
		dist = -1;
		while ((searching) && (probeX <= (collisionCols << 3))) {
			if ((isInsideSprite(probeX, probeY))
				|| (isLineBlocked(probeX, probeY, fromX, fromY, 7))) {
				// Still blocked: try the next cell.
				probeX += 8;
				continue;
			}
			dist = probeX - fromX;
			searching = false;
		}
		// Right is probed last, so bestDist needs no update here.
		if ((dist >= 0)
			&& ((bestDist == -1) || (dist < bestDist))) {
			bestDir = 1;
		}

		return bestDir;
	}

	/**
	 * Map cells are checked first with mask 1; sprites are scanned only when that line is clear,
	 * and spriteMask is passed on to that scan.
	 */
	public static boolean isBlocked(int x1, int y1, int x2, int y2, int spriteMask) {
		boolean blocked = false;

		boolean hit = isLineBlocked(x1, y1, x2, y2, 1);
		if (hit) blocked = true;
		else {
			hit = isSegmentHit(x1, y1, x2, y2, spriteMask);
			if (hit) blocked = true;
		}
		return blocked;
	}

	public static boolean isLineBlocked(int x1, int y1, int x2, int y2, int mask) {
		// Leaving the map counts as blocked, so callers never index collisionMap out of range.
		if ((x1 < 0)
			|| (x1 >= mapWidth)
			|| (x2 < 0)
			|| (x2 >= mapWidth)
			|| (y1 < 0)
			|| (y1 >= mapHeightPixels)
			|| (y2 < 0)
			|| (y2 >= mapHeightPixels)) return true;

		int dx = x2 - x1;
		int dy = y2 - y1;

		int xo = x1 % 8;
		int yo = y1 % 8;

		int xinc = 1;
		// One map row is mapWidth / 8 cells, so stepping a row in collisionMap adds this.
		int yinc = mapWidth / 8;

		int cell = (y1 / 8) * yinc + (x1 / 8);

		// For a negative direction the in-cell offset is mirrored (xo = 7 - xo) so the walk below
		// only handles positive steps.
		if (dx < 0) {
			xinc = -1;
			dx = 0 - dx;
			xo = 7 - xo;
		}

		if (dy < 0) {
			yinc = -yinc;
			dy = 0 - dy;
			yo = 7 - yo;
		}

		// Error term, doubled so it stays an integer; it decides when the minor axis also steps.
		int error = (yo * dx - xo * dy) << 1;
		int remaining, errorInc, errorDec, minorStep, majorStep, majorLen;

		// The longer axis becomes the main step; the shallow and steep cases share one loop by
		// swapping increments.
		if (dx > dy) {
			remaining = dx + xo;
			errorInc = (dy << 3) << 1;
			errorDec = (dx << 3) << 1;
			majorLen = dx;
			minorStep = yinc;
			majorStep = xinc;
		} else {
			error = -error;
			remaining = dy + yo;
			errorInc = (dx << 3) << 1;
			errorDec = (dy << 3) << 1;
			majorLen = dy;
			minorStep = xinc;
			majorStep = yinc;
		}

		int errorLimit = errorDec - majorLen;
		boolean blocked = false;

		// Walk the cells along the line, stepping along the major axis each time.
		while (remaining >= 8) {
			if ((collisionMap[cell] & mask) != 0) {
				blocked = true;
				break;
			}

			error += errorInc;
			// When the error passes its threshold the walk also steps on the minor axis, and that
			// cell is tested only if the line really crosses into it.
			if (error >= errorLimit) {
				error -= errorDec;
				cell += minorStep;
				if (Math.abs(error) >= majorLen) {
					if ((collisionMap[cell] & mask) != 0) {
						blocked = true;
						break;
					}
				}
			}
			cell += majorStep;
			remaining -= 8;
		}

		return blocked;
	}

	/**
	 * Results go to hitBounds (the chosen bounds) and hitSpriteIndex (its slot), reset to null and -1
	 * first.
	 */
	public static boolean isSegmentHit(int x0, int y0, int x1, int y1, int mask) {
		int sa = y1 - y0;
		int sb = x0 - x1;
		// sa*x + sb*y + sc is zero at both end points.
		int sc = -(y0 * sb + x0 * sa);

		int minx, maxx, miny, maxy;

		if (x0 > x1) {
			minx = x1;
			maxx = x0;
		} else {
			minx = x0;
			maxx = x1;
		}

		if (y0 > y1) {
			miny = y1;
			maxy = y0;
		} else {
			miny = y0;
			maxy = y1;
		}
		int bestDist, boxDist;
		hitBounds = null;
		hitSpriteIndex = -1;

		bestDist = Integer.MAX_VALUE;
		// Always scans 130 slots, so sprites must be at least that long.
		for (int i = 0; i < 130; i++) {
			Sprite sprite;
			if ((sprite = sprites[i]) == null)
				continue;

			boolean matches = false;
			// The mask picks which sprite types count; any other mask matches none.
			switch (mask) {
				case 0 : {

					matches = sprite.type == 4 && sprite.attrs[0] != 4;
					matches = matches || sprite.type == 6;

					if (sprite.type == 2) {
						int weapon = sprite.attrs[2];

						matches = matches
							|| sprite.attrs[1] == 17;

						short flags = Sprite.actionFlags[weapon][sprite.state];

						matches = matches
							|| (((flags & 32) == 0)
								&& ((flags & 1) == 0)
								&& ((flags & 4096) == 0));
					}
					break;
				}
				case 1 : {

					matches = (sprite.type == 2)
						|| (sprite.type == 23);
					break;
				}
				case 2 : {

					matches = (sprite.type == 4)
						|| (sprite.type == 6)
						|| (sprite.type == 12)
						|| (sprite.type == 0)
						|| (sprite.type == 2)
						|| (sprite.type == 22)
						|| (sprite.type == 28);
					break;
				}
				case 3 : {

					matches = (sprite.type == 2)
						|| (sprite.type == 16)
						|| (sprite.type == 23);
					break;
				}
				case 4 : {

					matches = (sprite.type == 4)
						|| (sprite.type == 12)
						|| (sprite.type == 0)
						|| (sprite.type == 9);
					break;
				}
				case 5 : {

					matches = (sprite.type == 6)
						|| (sprite.type == 2);
					break;
				}
			}

			if (!matches) continue;

			int[] bounds = sprite.getBounds();
			// Masks 2 to 4 test hit bounds instead of plain bounds.
			if ((mask == 2)
				|| (mask == 3)
				|| (mask == 4))
				bounds = sprite.getHitBounds(true);

			// Bounds are left, top, right, bottom; boxes outside the segment's bounding box are
			// skipped.
			if ((bounds == null)
				|| (bounds[0] > maxx)
				|| (bounds[2] < minx)
				|| (bounds[1] > maxy)
				|| (bounds[3] < miny))
				continue;

			int leftTerm = bounds[0] * sa;
			int topTerm = bounds[1] * sb;
			int rightTerm = bounds[2] * sa;
			int bottomTerm = bounds[3] * sb;

			leftTerm += sc;
			rightTerm += sc;

			// Line equation evaluated at the four box corners; a sign change marks a crossed edge.
			int topLeft = leftTerm + topTerm;
			int topRight = rightTerm + topTerm;
			int bottomRight = rightTerm + bottomTerm;
			int bottomLeft = leftTerm + bottomTerm;

			// Distance is Manhattan from the start point to the crossing; the nearest wins, the
			// lower slot on a tie.
			boxDist = Integer.MAX_VALUE;
			if ((topLeft ^ topRight) < 0)
				boxDist = Math.min(boxDist,
					(Math.abs((-(topTerm + sc) / sa) - x0)
						+ Math.abs(bounds[1] - y0)));

			if ((bottomRight ^ bottomLeft) < 0)
				boxDist = Math.min(boxDist,
					(Math.abs((-(bottomTerm + sc) / sa) - x0)
						+ Math.abs(bounds[3] - y0)));

			if ((topRight ^ bottomRight) < 0)
				boxDist = Math.min(boxDist,
					(Math.abs(bounds[2] - x0)
						+ Math.abs(-rightTerm / sb - y0)));

			if ((topLeft ^ bottomLeft) < 0)
				boxDist = Math.min(boxDist,
					(Math.abs(bounds[0] - x0)
						+ Math.abs(-leftTerm / sb - y0)));

			if (boxDist < bestDist) {
				bestDist = boxDist;
				hitBounds = bounds;
				hitSpriteIndex = i;
			}
		}

		if (hitBounds != null) return true;

		return false;
	}

	/**
	 * Pixel coordinates are rounded to the nearest 8-pixel cell and the end is exclusive: x0 = 13
	 * gives cell 2, x0 = 12 gives cell 1. Values are clamped to the map.
	 */
	static void fillRegion(int x0, int x1, int y0, int y1, byte fill, byte mask) {
		int endCol, startCol, endRow, startRow, rowSkip, cell;

		if (x0 % 8 > 4) startCol = x0 / 8 + 1;
		else startCol = x0 / 8;

		if (x1 % 8 > 4) endCol = x1 / 8 + 1;
		else endCol = x1 / 8;

		if (y0 % 8 > 4) startRow = y0 / 8 + 1;
		else startRow = y0 / 8;

		if (y1 % 8 > 4) endRow = y1 / 8 + 1;
		else endRow = y1 / 8;

		if (startCol < 0) startCol = 0;
		if (endCol < 0) endCol = 0;

		if (startCol > collisionCols) startCol = collisionCols;
		if (endCol > collisionCols) endCol = collisionCols;

		if (startRow < 0) startRow = 0;
		if (endRow < 0) endRow = 0;

		if (startRow > collisionRows) startRow = collisionRows;
		if (endRow > collisionRows) endRow = collisionRows;

		cell = startRow * collisionCols + startCol;
		// Skip from the end of one row span to the start of the next.
		rowSkip = collisionCols + startCol - endCol;

		for (int y = startRow; y < endRow; y++) {
			for (int x = startCol; x < endCol; x++) {
				// A negative mask fills every cell; otherwise only cells equal to mask are
				// replaced.
				if (mask < 0) collisionMap[cell] = fill;
				else {
					if (collisionMap[cell] == mask) {
						collisionMap[cell] = fill;
					}
				}
				cell++;
			}
			cell += rowSkip;
		}

	}

	private static void applyLanguage() {
		UiKit.setLanguage(languageIndex);
		UiKit.loadMenuBank(2);
		UiKit.loadMenuBank(1);
	}

	private static void drawText(int textIndex, int x, int y, int anchor) {
		UiKit.drawText(UiKit.getText(textIndex, scratchText), x, y, anchor);
	}

	private static int drawWrappedText(int textIndex, int x, int y, int width, int anchor) {
		short[] lines = UiKit.wrapText(UiKit.getText(textIndex, scratchText), null, width, (short) 95);
		UiKit.drawLines(UiKit.getText(textIndex, scratchText), lines, 1, lines[0], x, y, anchor);
		return lines[0];
	}

	private static void handleInput() {
		if (gameState == 20) updateAll();

		// Confirm stores the cursor in languageIndex before leaving the menu.
		if (isHeld(49184)) {
			languageIndex = cursorSlot;
			lockInput(0);

			if (inGameMenu) {
				applyLanguage();

				clearFlag(8);
				setFlag(7);
			} else {
				switch (gameState) {
					case 4 : {
						setState(1);
						break;
					}
					case 20 : {
						applyLanguage();
						setState(19);
						break;
					}
				}
				return;
			}
		} else if (isTapped(3332)) {
			// Adding languageCount keeps the value non-negative before "%": with 4 items, moving back
			// from 0 gives 3. languageCount must not be 0.
			int step = isTapped(1028) ? -1 : 1;
			cursorSlot = (step + cursorSlot + languageCount) % languageCount;
			lockInput(0);
		} else if (isTapped(65536)) {
			lockInput(0);
			switch (gameState) {
				case 20 : {
					setState(19);
					break;
				}
			}
			if (inGameMenu) {
				clearFlag(8);
				setFlag(7);
			}
		}
	}

	/**
	 * The level-7 overlay, the HUD overlay and a plain black screen each lay out the title and
	 * menu differently.
	 */
	private static void paintScreen(Graphics g) {
		UiKit.setFont(titleFont);
		UiKit.getLanguageString(cursorSlot, 0, scratchText);

		if (gameState == 20) {
			paintScene(g);

			TileRenderer sheet;
			sheet = spriteSheets[80];
			sheet.drawCells(0, 0, 0, 0);
			sheet.drawCells(cursorSlot >= 0 ? cursorSlot + 1 : 0, 0, 0, 0);

			sheet = spriteSheets[2];
			fillBlackRect(g, 0, 100, 135, 80);
			sheet.drawCells(22, 135, 100, 1);
			sheet.drawCells(22, 135, 179, 1);

			UiKit.drawText(scratchText, 70, 80, 1);
			drawMenu(70, 80);
			return;
		}
		if (inGameMenu) {
			paintHud(g, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

			UiKit.getLanguageString(cursorSlot, 2, scratchText);
			UiKit.drawText(scratchText, Screen.SCREEN_WIDTH - 1, Screen.SCREEN_HEIGHT, 40);
			UiKit.setFont(titleFont);
			UiKit.getLanguageString(cursorSlot, 0, scratchText);
			UiKit.drawText(scratchText, GameListener.titleX, 8, 1);
			drawMenu(Screen.SCREEN_WIDTH >> 1, 50);
			return;
		}

		g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);

		UiKit.drawText(scratchText, Screen.SCREEN_WIDTH >> 1, 50, 1);
		drawMenu(Screen.SCREEN_WIDTH >> 1, 50);
	}

	/**
	 * Items start 30 pixels below y, 10 pixels apart; the current one is drawn with highlightFont.
	 */
	private static void drawMenu(int x, int y) {
		y += 30;
		UiKit.setFont(font);

		for (int i = 0; i < languageCount; i++) {
			UiKit.getLanguageString(i, 0, scratchText);

			if (i == cursorSlot) {
				UiKit.setFont(highlightFont);
				UiKit.drawText(scratchText, x, y, 1);
				UiKit.setFont(font);
			} else UiKit.drawText(scratchText, x, y, 1);
			y += 10;
		}

		UiKit.getLanguageString(cursorSlot, 1, scratchText);
		UiKit.drawText(scratchText, 1, Screen.SCREEN_HEIGHT, 36);
		if (gameState == 20) {
			UiKit.getLanguageString(cursorSlot, 2, scratchText);

			UiKit.drawText(scratchText, Screen.SCREEN_WIDTH - 1, Screen.SCREEN_HEIGHT, 40);
		}
	}

	/**
	 * Flag 0x40 marks a sheet as needed, 0x80 as loaded. Leaves loadSteps as the number of load
	 * steps still to do.
	 */
	private static void planSheetLoads() {
		loadingPairPos = 0;
		loadingArchive = 0;

		loadSteps = 0;
		openedArchives = 0;
		neededArchives = 0;

		for (int i = 0; i < 81; i++) {
			TileRenderer sheet;
			if ((sheet = spriteSheets[i]) == null) continue;

			sheet.flags &= ~0x40;
		}

		// Sheets that are always needed.
		spriteSheets[0].flags |= 0x40;
		spriteSheets[18].flags |= 0x40;
		spriteSheets[1].flags |= 0x40;
		spriteSheets[2].flags |= 0x40;
		spriteSheets[55].flags |= 0x40;
		spriteSheets[3].flags |= 0x40;
		spriteSheets[7].flags |= 0x40;
		spriteSheets[8].flags |= 0x40;
		spriteSheets[14].flags |= 0x40;
		spriteSheets[16].flags |= 0x40;
		spriteSheets[40].flags |= 0x40;
		spriteSheets[43].flags |= 0x40;
		spriteSheets[69].flags |= 0x40;
		spriteSheets[54].flags |= 0x40;

		if (activeRenderer >= 0) {
			spriteSheets[activeRenderer].flags |= 0x40;
		}

		if (sprites != null) {
			for (int i = 0; i < spriteCount; i++) {
				Sprite sprite;
				sprite = sprites[i];
				sprite.requestSheets();
			}
		}

		// Sheets 11 and 36 take their image from sheet 41 when loaded, so 41 must be kept too.
		if (((spriteSheets[11].flags & 0x40) != 0)
			|| ((spriteSheets[36].flags & 0x40) != 0))
			spriteSheets[41].flags |= 0x40;

		spriteSheets[35].flags |= 0x40;
		if (levelIndex == 7) spriteSheets[80].flags |= 0x40;

		// Each row holds (entry, sheet) pairs. One bit of neededArchives per row, so at most 32 rows.
		for (int i = 0; i < archiveSheets.length; i++) {
			short[] row = archiveSheets[i];
			for (int j = 0; j < row.length; j += 2) {
				TileRenderer sheet = spriteSheets[row[j + 1]];
				if ((sheet.flags & 0x40) == 0) {
					// No longer needed: free it if it is loaded.
					if ((sheet.flags & 0x80) != 0) {
						sheet.releaseBuffers();
					}
				} else if ((sheet.flags & 0x80) == 0) {
					// Needed but not loaded: count the archive once and each sheet.
					if ((neededArchives & (1 << i)) == 0) {
						neededArchives |= 1 << i;
						loadSteps += 2;
					}
					loadSteps++;
				}
			}
		}
	}

	/**
	 * Does one unit of work per call (open one archive or load one sheet) and returns, so loading
	 * can be spread over frames.
	 */
	private static void loadNextStep() throws IOException {
		while (loadingArchive < archiveSheets.length) {
			if (loadingPairPos == 0) {
				if ((neededArchives & (1 << loadingArchive)) == 0) {
					loadingArchive++;
					continue;
				} else if ((openedArchives & (1 << loadingArchive)) == 0) {
					openedArchives |= 1 << loadingArchive;
					loadDataArchive("/s" + loadingArchive + ".lib", 3);
					return;
				}
			}

			short[] row = archiveSheets[loadingArchive];
			while (loadingPairPos < row.length) {
				TileRenderer sheet;
				sheet = spriteSheets[row[loadingPairPos + 1]];

				if ((sheet.flags & 0x40) != 0
					&& (sheet.flags & 0x80) == 0) {
					// Load the sprite sheet.
					seekEntry(row[loadingPairPos]);
					sheet.readGraphics(null, row[loadingPairPos]);

					// Some sheets need setup right after loading.
					switch (row[loadingPairPos + 1]) {
						case 1 : {
							Sprite.setupPrimaryFrames();
							break;
						}
						// Relies on sheet 41 already holding its images.
						case 11 : {
							spriteSheets[11].images = new Image[]{
								spriteSheets[41].loadImageAt(
									1)};
							break;
						}
						case 16 : {
							spriteSheets[16].createAlphaTables(1);
							spriteSheets[16]
								.applyAlpha(0, 0);
							break;
						}
						case 18 : {
							Sprite.setupSecondaryFrames();
							break;
						}
						case 36 : {
							spriteSheets[36].images = new Image[]{
								spriteSheets[41].loadImageAt(
									2)};
							break;
						}
					}
					loadingPairPos += 2;
					return;
				}
				loadingPairPos += 2;
			}

			// The row is done: close its archive before moving to the next.
			releaseArchive();
			System.gc();

			loadingPairPos = 0;
			loadingArchive++;
			return;
		}
	}

	/**
	 * Loads one sheet at once, from the archive archiveSheets names for it, unless it is loaded.
	 */
	private static void loadGraphics(int sheet) {
		TileRenderer renderer = spriteSheets[sheet];
		try {
			for (int i = 0; i < archiveSheets.length && (renderer.flags & 0x80) == 0; i++) {
				short[] row = archiveSheets[i];
				for (int j = 0; j < row.length; j += 2) {
					if (row[j + 1] == sheet) {
						loadDataArchive("/s" + i + ".lib", 3);
						seekEntry(row[j]);
						renderer.readGraphics(null, row[j]);
						releaseArchive();
					}
				}
			}
		} catch (IOException thrown) {
			throw rethrow$(thrown);
		}
	}

	/**
	 * Keys 153 to 158 map to bit 1 << (key - 152): 155 checks bit 8.
	 */
	private static boolean isLevelLocked(int key) {
		// True when the matching bit of unlockedLevels is still clear.
		if ((key == 153)
			&& ((unlockedLevels & 2) == 0))
			return true;

		if ((key == 154)
			&& ((unlockedLevels & 4) == 0))
			return true;

		if ((key == 155)
			&& ((unlockedLevels & 8) == 0))
			return true;

		if ((key == 156)
			&& ((unlockedLevels & 16) == 0))
			return true;

		if ((key == 157)
			&& ((unlockedLevels & 32) == 0))
			return true;

		if ((key == 158)
			&& ((unlockedLevels & 64) == 0))
			return true;

		return false;
	}

    private static int loadLevel(int levelNo) {
        fillByteArray(pickupCounts, (byte) 0);
        questCount = 0;
        startedQuests = 0;
        activeFlags = 0;
        player = null;
        target = null;
        activeSlot = Integer.MIN_VALUE;
        levelIndex = levelNo;
        try {
            int headerBase = levelIndex * 9;
            if (levelIndex != 7) {
                // Level 7 has no scripts, so the script sections stay as they were.
                loadDataArchive("/scripts.lib", 3);
                // Row levelIndex + 1 holds the section range: sections below [0] are skipped,
                // sections from [0] up to [1] are read. The archive is read in order, so skipped
                // sections must still be passed over.
                for (int i = 0; i < levelTable[levelIndex + 1][1]; i++) {
                    if (i < levelTable[levelIndex + 1][0]) {
                        skipSection (null, i);
                    } else {
                        readSection (null, i);
                    }
                }
                releaseArchive();
            }
            loadDataArchive("/gates.lib", 3);
            // Read color palette from gates.lib: [b,g,r] per entry, keeping up to 24 distinct colors
            short entryA;
            // Level headers are 9 shorts each: 0 palette, 1 edges, 2 short table, 4 spawn ID, 5
            // drag tier, 6 text, 8 UI entry; -1 means absent.
            int sizeA = getEntrySize(entryA = levelHeaders[headerBase]);
            seekEntry (entryA);
            overlayColorCount = 0;
            // Entries are 3 bytes in b, g, r order; repeated colors are stored once and any beyond
            // the 24th distinct one are dropped.
            for (int i = 0; i < sizeA; i += 3) {
                int blue = readByte() & 0xFF;
                int green = readByte() & 0xFF;
                int red = readByte() & 0xFF;
                // Encode RGB into 24-bit int key: r<<16 | g<<8 | b
                int key = (red << 16) | (green << 8) | blue;
                int j;
                for (j = 0; j < overlayColorCount; j++) {
                    if (overlayColors[j] == key) break;
                }
                if (j == overlayColorCount && overlayColorCount < 24) {
                    overlayColors[j] = key;
                    overlayColorCount++;
                }
            }
            // Pre-generate 256-step ramp for each unique color
            for (int i = 0; i < overlayColorCount; i++) {
                int red = (overlayColors[i] >> 16) & 0xFF;
                int green = (overlayColors[i] >> 8) & 0xFF;
                int blue = overlayColors[i] & 0xFF;
                // Each color owns 256 consecutive colorRamps entries starting at i * 256, so
                // colorRamps needs 24 * 256 entries.
                int base = i << 8;
                for (int k = 0; k < 256; k++) {
                    // scale each channel by k/255, pack as r<<18|g<<9|b
                    int rv = (red * k) / 255;
                    int gv = (green * k) / 255;
                    int bv = (blue * k) / 255;
                    colorRamps[base + k] = (rv << 18) | (gv << 9) | bv;
                    overlayRamps[i][k] = (rv << 18) | (gv << 9) | bv;
                }
            }
            // Read the level's 7-byte edge records from gates.lib
            short entryB;
            if ((entryB = levelHeaders[headerBase + 1]) != -1) {
                int sizeB = getEntrySize(entryB);
                seekEntry (entryB);
                roomGraphBytes = 0;
                markerCount = 0;
                // Each record is 7 bytes: short, byte, short, short. It becomes 4 shorts in
                // markerTable, with the byte replaced by the code of the slot it indexes.
                for (int i = 0; i < sizeB; i += 7) {
                    short type = readShort();
                    byte slotIndex = readByte();
                    short x = readShort();
                    short y = readShort();
                    int offset = markerCount << 2;
                    markerTable[offset] = type;
                    markerTable[offset + 1] = (short) levelSlots[levelIndex][slotIndex * 3];
                    markerTable[offset + 2] = x;
                    markerTable[offset + 3] = y;
                    markerCount++;
                }
            }
            // Read the level's short table from gates.lib
            if (levelHeaders[headerBase + 2] != -1) {
                short tableEntry = levelHeaders[headerBase + 2];
                seekEntry (tableEntry);
                // An odd trailing byte is not read.
                pathTree = new short[getEntrySize(tableEntry) >> 1];
                for (int i = 0; i < pathTree.length; i++) {
                    pathTree[i] = readShort();
                }
            }
            releaseArchive();
            short uiEntry;
            if ((uiEntry = levelHeaders[headerBase + 8]) != -1) {
                UiKit.loadLevelBank (uiEntry);
            }
            // Spawn the level's initial entity if configured
            short spawnId;
            // Only positive IDs spawn; the tick runs the new entity once before the level starts.
            if ((spawnId = levelHeaders[headerBase + 4]) > 0) {
                spawnEntity (spawnId, 0, 0, 0, 0);
                tickAll();
            }
            System.gc();
            return headerBase;
        } catch (Exception ex) {
            return -1;
        }
    }

    private static void startLevel(int flagOnClose) {
        if (levelIndex != 7) {
            int levelNo = levelIndex;

            // release level sections
            if (scriptCode != null && levelNo >= 0) {
                // Nulls the same range that loadLevel filled, one scriptCount step per section.
                int i = levelTable[levelNo + 1][0];
                while (i < levelTable[levelNo + 1][1]) {
                    scriptCode[i] = null;
                    i++;
                    scriptCount --;
                }
            }

            // clear slot states
            clearSlotStates();
        }

        // release cached data
        if (flagOnClose != 7) {
            if (soundData[0] != null) {
                soundData[0] = null;
            }
            System.gc();
        }

        // initialize sprites
        initActorPool();

        // reset game state
        levelTimerRunning = true;
        levelTimeMs = 0;

        // reset game counters
        ballGameWins = 0;
        cardAndPairsWins = 0;
        bonusCount = 0;
        hintsUsed = 0;
        pointsCount = 0;
        extrasCount = 0;

        // load the level, then lay out its text into pages
        int headerBase = loadLevel(flagOnClose);
        // Uses loadLevel's header offset, so the level must have loaded.
        levelTitleText = levelHeaders[headerBase + 5];
        if (levelHeaders[headerBase + 6] >= 0) {
            UiKit.getText (levelHeaders[headerBase + 6], textBuffer);
            UiKit.setFont (font);
            int lineHeight = UiKit.getLineHeight();
            UiKit.wrapText (textBuffer, lineTable, Screen.SCREEN_WIDTH, (short) 124);
            short lineTotal;
            // lineTable[0] is taken as the wrapped line count and capped at the lines that fit on
            // one screen.
            introPageLines = Math.min (lineTotal = lineTable[0], Screen.SCREEN_HEIGHT / lineHeight);
            // Page count rounded up: 25 lines at 10 per screen gives 3 pages.
            introPageCount = (lineTotal + introPageLines - 1) / introPageLines;
            introPage = 0;
        }
        setState (10);
    }

    /**
     * Writes the state of the active slot into its byte row.
     * Active sprites are first moved to their own save positions (or to the tail
     * of the pool when they have none); the pool order is restored afterwards.
     */
    private static void saveState(boolean force) {

        int removed = 0;

        // save pointer table
        Sprite[] saved = new Sprite[130];
        for (int i = 0; i < 130; i++) {
            saved[i] = sprites[i];
        }

        // reorder: active sprites without a save position go to the tail
        for (int i = 0; i < spriteCount; i++) {
            Sprite sp;
            if ((sp = sprites[i]) == null) {
                continue;
            }
            if (sp.isSaved()) {
                int dest;
                if ((dest = sp.spawnId - 1) < 0) {
                    // Sprites without a save position fill the pool from index 129 downward.
                    dest = 129 - removed++;
                }
                if (dest != i) {
                    sprites[i] = sprites[dest];
                    sprites[dest] = sp;
                    i--;
                    continue;
                }
                continue;
            }
        }

        // open output buffer
        selectBuffer (0, workBytes, 0);

        // mark active slot as saved
        if (force) {
            // Once a slot is marked saved, later non-forced saves still write its frames.
            slotSavedFlags[activeSlot] = 1;
        }

        if (force || slotSavedFlags [activeSlot] == 1) {
            for (int i = 0; i < 128; i++) {
                short[] frame;
                short frameState;
                // Only frames in states 1, 2 or 3 are written, each as its index byte and then all
                // its shorts; a -1 byte ends the list.
                if ((frameState = (frame = scriptSlots[i])[2]) == 1 || frameState == 2 || frameState == 3) {
                    writeByte ((byte) i);
                    for (int j = 0; j < frame.length; j++) {
                        writeShort (frame[j]);
                    }
                }
            }
        }

        writeByte ((byte) -1);

        // write sprites in their save positions
        for (int i = 0; i < savedActorCount; i++) {
            Sprite sp;
            if ((sp = sprites[i]) != null && sp.isSaved()) {
                sp.writeState (null);
            } else {
                writeByte ((byte) -1);
            }
        }

        // write sprites moved to the tail
        writeShort ((short) removed);
        for (int i = 130 - removed; i < 130; i++) {
            sprites[i].writeState (null);
        }

        // The row is reallocated only when its size changes.
        if (byteRows[activeSlot] == null || byteRows [activeSlot].length != bufferPos) {
            byteRows [activeSlot] = new byte[bufferPos]; // allocate for output buffer
        }

        // copy the output into the slot's row
        System.arraycopy (buffer, 0, byteRows[activeSlot], 0, bufferPos);

        // close buffer
        releaseBuffer();

        // restore pointer table
        for (int i = 0; i < 130; i++) {
            sprites[i] = saved[i];
        }
    }

    private static int getSlotCode() {
        // Each row of levelSlots holds 3 bytes per slot: a code, then two coordinates.
        return levelSlots[levelIndex][activeSlot * 3];
    }

    private static void enterAreaByCode(int code, boolean animate) {
        int found;
        byte[] table = levelSlots[levelIndex];
        int pos = 0;
        while (true) {
            // Scans only every third byte, the slot codes. Integer.MIN_VALUE means no slot has
            // this code.
            if (pos >= table.length) {
                found = Integer.MIN_VALUE;
                break;
            }
            if (table[pos] == code) {
                found = pos / 3;
                break;
            }
            pos += 3;
        }
        // Set even when nothing is found, so a failed lookup leaves MIN_VALUE here.
        targetSlot = found;
        if (found == Integer.MIN_VALUE) {
            return;
        }
        byte[] table2 = levelSlots[levelIndex];
        // already the active slot
        if (targetSlot == activeSlot) {
            // Choosing the active slot again skips the move and goes straight to phase 12.
            stateAfterLoad = 13;
            enterPhase(true, 12, true);
            return;
        }
        int off = targetSlot * 3;
        loadArea (table2[off + 1], table2[off + 2], 13, animate);
    }

    private static void loadArea(int x, int y, int phaseNo, boolean animate) {
        targetTileMap = x;
        targetScene = y;
        stateAfterLoad = phaseNo;
        // When animated, a transition plays before phase 11; otherwise the state switches at once.
        if (animate) {
            enterPhase(true, 11, true);
            return;
        }
        setState(11);
    }

    /**
     * Removes the saved data for the active slot.
     */
    public static void clearCurrentSlot() {
        lockInput(1);
        // Needs a player and a valid activeSlot.
        player.setMode (0);
        // Keeps the cleared slot's index before activeSlot is reset.
        targetSlot = activeSlot;
        byteRows[activeSlot] = null;
        // Clearing the saved flag stops saveState from writing frames for this slot until the next
        // forced save.
        slotSavedFlags [activeSlot] = 0;
        activeSlot = Integer.MIN_VALUE;
        playSound (2, false);
        enterPhase(true, 11, true);
    }

    private static void loadTileMap(int index) {
        try {
            loadDataArchive("/tilemap.lib", 3);
            seekEntry(index);
            activeRenderer = tilesetSheets[readByte()];
            tilePalette = new short[tilePaletteSize = readByte() & 0xFF];
            for (int i = 0; i < tilePaletteSize; i++) {
                tilePalette[i] = readShort();
            }
            mapTileCols = readByte() & 0xFF;
            mapTileRows = readByte() & 0xFF;
            mapArea = mapTileCols * mapTileRows;
            // Tiles are 32 pixels and collision cells a quarter tile. A 10 by 6 map is 320 by 192
            // pixels with 40 by 24 = 960 cells.
            mapWidth = mapTileCols << 5;
            mapHeightPixels = mapTileRows << 5;
            setMaxBounds(mapWidth, mapHeightPixels);
            // 2 bytes per tile.
            mapCells = readBytes (mapArea << 1, new byte[mapArea << 1], 0);
            collisionCols = mapTileCols << 2;
            collisionRows = mapTileRows << 2;
            fillByteArray(collisionMap = new byte[cellCount = collisionCols * collisionRows], (byte) 0);
            releaseArchive();
        } catch (Exception ex) {
            // Fields set before the failure keep their new values.
            return;
        }
    }
    	
    /**
     * marks every slot free while the level prepares a new state
     */
    private static void clearSlotStates() {
        if (scriptSlots != null) {
            for (int i = 0; i < 128; i++) {
                short[] frame;
                if ((frame = scriptSlots[i]) != null) {
                    // State 0 is what createSlot looks for, so the slot becomes free; the ID is
                    // cleared to -1.
                    frame[2] = 0;
                    frame[0] = -1;
                }
            }
        }
        System.gc();
    }

    private static void skipSection(GameCanvas canvas, int index) throws IOException {
        // Rounded down to even bytes, matching readSection's count of shorts. A 7-byte entry skips
        // 6.
        int bytes = (getEntrySize(index) >> 1) << 1;
        if (bufferSlot < 0) {
            streamPos += bytes;
            // With no buffer selected the data comes from the stream; otherwise only the buffer
            // position moves.
            dataStream.skipBytes(bytes);
        } else {
            bufferPos += bytes;
        }
    }

    /** Reads a section of shorts into scriptCode, terminated by -1. */
    private static void readSection(GameCanvas canvas, int index) {
        int count = getEntrySize(index) >> 1;
        // One extra entry holds the -1 terminator.
        short[] frame = scriptCode[index] = new short[count + 1];
        for (int i = 0; i < count; i++) {
            frame[i] = readShort();
        }
        frame[count] = -1;
    }

    private static void resetSlotState(int index) {
        if (scriptSlots != null) {
            short[] frame;
            (frame = scriptSlots [index])[2] = 0;
            frame[0] = -1;
        }
    }

    /**
     * Finds the loaded section whose first value is the given ID and
     * starts it in the first free slot.
     *
     * @param id  the entity ID
     * @param a  init value for .param field
     * @param b  init value for .param field
     * @param c  init value for .param field
     * @param d  init value for .param field
     *
     * @return the index of the used slot or -1
     */
    public static int spawnEntity(int id, int a, int b, int c, int d) {
        if (id < 0) {
            return -1;
        }
        int slot = -1;

        // search for the section with this ID
        if (scriptCode != null) {
            int length = scriptCode.length;
            for (int i = 0; i < length; i++) {
                // Sections are matched by their first value.
                if (scriptCode[i] != null && scriptCode[i][0] == id) {
                    slot = i;
                    break;
                }
            }
        }
        return createSlot(id, slot, a, b, c, d);
    }

    private static int createSlot(int id, int slot, int a, int b, int c, int d) {
        // find first available slot; break on first free entry
        int i = 0;
        int free;
        while (true) {
            // Only the first 128 slots are searched; scriptSlots must have them all.
            if (i >= 128) {
                free = -1;
                break;
            }
            if (scriptSlots[i][2] == 0) {
                free = i;
                break;
            }
            i++;
        }
        // When no section matched, the slot stays free and unfilled and -1 is returned.
        int result = slot >= 0 ? free : -1;
        if (result >= 0) {
            scriptSlots[result][0] = (short) id;
            scriptSlots[result][1] = (short) slot;
            // State 1 marks the slot in use, so it is written by saveState and skipped by later
            // searches.
            scriptSlots[result][2] = 1;
            scriptSlots[result][3] = 1;
            scriptSlots[result][5] = (short) a;
            scriptSlots[result][6] = (short) b;
            scriptSlots[result][7] = (short) c;
            scriptSlots[result][8] = (short) d;
        }
        return result;
    }

	/**
	 * Runs one script instruction for the given script slot and returns the position of
	 * the next instruction, or -1 when the script ends.
	 */
	private static int executeOp(int slot, int script, int pc) {
		short[] code = scriptCode[script];
		switch (code[pc]) {
		case 0: {
			int next = pc + 1;
			// skip is measured from this opcode to the first word after the whole block.
			short skip = code[next++];
			short count = code[next++];
			// Runs count nested instructions in order and stops at the first one that ends the
			// script. The block itself still continues at pc + skip.
			for (int n = 0; n < count && (next = executeOp(slot, script, next)) >= 0; n++) {
			}
			return pc + skip;
		}

		case 1: {
			int next = pc + 1;
			short skip = code[next++];
			short conditionCount = code[next++];
			short actionCount = code[next++];
			boolean passed = true;
			for (int n = 0; n < conditionCount; n++) {
				int after = executeOp(slot, script, next);
				// Each condition writes its result into scriptSlots[slot][4]. A value of zero or
				// less fails the test, and the actions are skipped.
				if (scriptSlots[slot][4] <= 0) {
					passed = false;
					break;
				}
				next = after;
			}
			if (passed) {
				for (int n = 0; n < actionCount; n++) {
					// An action that ends the script ends it here too.
					if ((next = executeOp(slot, script, next)) < 0) {
						return -1;
					}
				}
			}
			return pc + skip;
		}

		case 2: {
			// stays on this instruction until a condition fails or an action ends the script
			int next = pc + 1;
			short skip = code[next++];
			short conditionCount = code[next++];
			short actionCount = code[next++];
			boolean finished = false;
			for (int n = 0; n < conditionCount; n++) {
				int after = executeOp(slot, script, next);
				if (scriptSlots[slot][4] <= 0) {
					finished = true;
					break;
				}
				next = after;
			}
			if (finished) {
				return pc + skip;
			}
			for (int n = 0; n < actionCount; n++) {
				if ((next = executeOp(slot, script, next)) < 0) {
					finished = true;
					break;
				}
			}
			if (finished) {
				return pc + skip;
			}
			return pc;
		}

		case 3: {
			int next = pc + 1;
			short skip = code[next++];
			short count = code[next++];
			short time = code[next++];
			// Once the track's clock equals the target time, the nested actions run and the block
			// is left; until then this instruction returns its own position.
			if (time == sequenceTracks[currentSlot][2]) {
				for (int n = 0; n < count && (next = executeOp(slot, script, next)) >= 0; n++) {
				}
				return pc + skip;
			}
			// moves the track's actor (or the camera) along the track's line
			short[] track = sequenceTracks[currentSlot];
			short actorId = track[3];
			if (actorId > 0) {
				// Coordinates are scaled by 64 so the interpolation keeps a 6-bit fraction between
				// whole positions.
				int startX = track[4] << 6;
				int startY = track[5] << 6;
				int endX = track[6] << 6;
				int endY = track[7] << 6;
				short duration = track[8];
				// elapsed reaches duration once track[2] equals time, which puts the actor on the
				// end point.
				int elapsed = duration - (time - track[2]);
				// A zero duration leaves the actor where it is and avoids dividing by zero.
				if (duration != 0) {
					int stepX = (endX - startX) * elapsed / duration;
					int stepY = (endY - startY) * elapsed / duration;
					// + binds tighter than >>, so the sum is shifted back out of the 6-bit
					// fraction. Example: start 10, end 50, duration 40, time 50, track[2] 30:
					// elapsed 20, step (3200 - 640) * 20 / 40 = 1280, position (640 + 1280) >> 6 =
					// 30.
					int posX = startX + stepX >> 6;
					int posY = startY + stepY >> 6;
					if (actorId > 0) {
						Sprite actor = findActorById(actorId);
						actor.x = posX;
						actor.y = posY;
					} else {
						viewLeft = posX;
						viewTop = posY;
					}
				}
			}
			return pc;
		}

		case 10: {
			pc++;
			short actorId;
			// When the current track has an actor, the actor operand is absent from the code and
			// this instruction is one word shorter. The same holds for every op that tests
			// sequenceTracks[currentSlot][3] this way.
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorId = sequenceTracks[currentSlot][3];
			} else {
				actorId = code[pc++];
			}
			int updateCount = resolveIndex(slot, code[pc++]);
			findActorById(actorId).setState(updateCount);
			return pc;
		}

		case 11: {
			pc++;
			short actorId;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorId = sequenceTracks[currentSlot][3];
			} else {
				actorId = code[pc++];
			}
			int animation = resolveIndex(slot, code[pc++]);
			Sprite actor = findActorById(actorId);
			actor.animation = animation;
			actor.frame = 0;
			return pc;
		}

		case 12: {
			pc++;
			short actorArg;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorArg = sequenceTracks[currentSlot][3];
			} else {
				actorArg = code[pc++];
			}
			int id = resolveIndex(slot, actorArg);
			int x = resolveIndex(slot, code[pc++]);
			int y = resolveIndex(slot, code[pc++]);
			findActorById(id).moveTo(x, y);
			return pc;
		}

		case 13: {
			pc++;
			short typeArg = code[pc++];
			short flagArg = code[pc++];
			short extraArg = -1;
			// A negative flag operand means one more operand follows.
			if (flagArg < 0) {
				extraArg = code[pc++];
			}
			int type = resolveIndex(slot, typeArg);
			int flag = resolveIndex(slot, flagArg);
			int extra = resolveIndex(slot, extraArg);
			// A track whose actor is -3 adopts the newly spawned actor, so later ops on this track
			// act on it.
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] == -3) {
				sequenceTracks[currentSlot][3] = (short) createActor(type, flag, extra);
			} else {
				createActor(type, flag, extra);
			}
			return pc;
		}

		case 14: {
			pc++;
			Sprite actor = findActorById(resolveIndex(slot, code[pc++]));
			if (actor != null) {
				removeActor(actor);
			}
			return pc;
		}

		case 15: {
			pc++;
			short actorArg;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorArg = sequenceTracks[currentSlot][3];
			} else {
				actorArg = code[pc++];
			}
			int id = resolveIndex(slot, actorArg);
			int offsetX = resolveIndex(slot, code[pc++]);
			int offsetY = resolveIndex(slot, code[pc++]);
			int mode = resolveIndex(slot, code[pc++]);
			Sprite actor = findActorById(id);
			// Actor id 16000 recenters on the player instead of on an actor; mode picks between
			// the two centering calls.
			if (id == 16000) {
				if (mode == 0) {
					centerOnPlayer(false);
				} else {
					centerOnPlayer(true);
				}
			} else if (mode == 0) {
				panToActor(actor, offsetX, offsetY);
			} else {
				centerOn(actor.x + offsetX, actor.y + offsetY);
			}
			return pc;
		}

		case 16: {
			pc++;
			int x = resolveIndex(slot, code[pc++]);
			int y = resolveIndex(slot, code[pc++]);
			int mode = resolveIndex(slot, code[pc++]);
			if (mode == 0) {
				focusX = 0;
				focusY = 0;
				// Subtracting half the view puts (x, y) at the view center.
				setScrollPosition(x - Screen.VIEW_WIDTH / 2, y - Screen.VIEW_HEIGHT / 2);
				cameraState = 1;
			} else {
				centerOn(x, y);
			}
			return pc;
		}

		case 17: {
			pc++;
			short actorId;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorId = sequenceTracks[currentSlot][3];
			} else {
				actorId = code[pc++];
			}
			if (findActorById(actorId).isAnimationDone()) {
				scriptSlots[slot][4] = 1;
			} else {
				scriptSlots[slot][4] = 0;
			}
			return pc;
		}

		case 18: {
			pc++;
			int startX = resolveIndex(slot, code[pc++]);
			int startY = resolveIndex(slot, code[pc++]);
			int endX = resolveIndex(slot, code[pc++]);
			int endY = resolveIndex(slot, code[pc++]);
			int duration = resolveIndex(slot, code[pc++]);
			sequenceTracks[currentSlot][4] = (short) startX;
			sequenceTracks[currentSlot][5] = (short) startY;
			sequenceTracks[currentSlot][6] = (short) endX;
			sequenceTracks[currentSlot][7] = (short) endY;
			sequenceTracks[currentSlot][8] = (short) duration;
			return pc;
		}

		case 19: {
			pc++;
			short actorArg;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorArg = sequenceTracks[currentSlot][3];
			} else {
				actorArg = code[pc++];
			}
			short maskArg = code[pc++];
			int id = resolveIndex(slot, actorArg);
			int mask = resolveIndex(slot, maskArg);
			Sprite actor = findActorById(id);
			if (actor != null) {
				actor.flags |= mask;
			}
			return pc;
		}

		case 20: {
			pc++;
			short actorArg;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorArg = sequenceTracks[currentSlot][3];
			} else {
				actorArg = code[pc++];
			}
			short maskArg = code[pc++];
			int id = resolveIndex(slot, actorArg);
			int mask = resolveIndex(slot, maskArg);
			Sprite actor = findActorById(id);
			if (actor != null) {
				actor.flags &= ~mask;
			}
			return pc;
		}

		case 21: {
			pc++;
			int x = resolveIndex(slot, code[pc++]);
			int y = resolveIndex(slot, code[pc++]);
			int steps = resolveIndex(slot, code[pc++]);
			focusX = 0;
			focusY = 0;
			setScrollPosition(x - Screen.VIEW_WIDTH / 2, y - Screen.VIEW_HEIGHT / 2);
			panSteps = steps;
			cameraState = 4;
			return pc;
		}

		case 31: {
			pc++;
			short actorArg;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorArg = sequenceTracks[currentSlot][3];
			} else {
				actorArg = code[pc++];
			}
			short property = code[pc++];
			short valueArg = code[pc++];
			short comparison = code[pc++];
			int value = resolveIndex(slot, valueArg);
			int current = getProperty(slot, actorArg, property);
			// Comparison codes 0 to 5 mean ==, !=, <, >, <=, >=; any other code leaves the result
			// false.
			if (comparison == 0 && current == value || comparison == 1 && current != value || comparison == 2 && current < value
					|| comparison == 3 && current > value || comparison == 4 && current <= value || comparison == 5 && current >= value) {
				scriptSlots[slot][4] = 1;
			} else {
				scriptSlots[slot][4] = 0;
			}
			return pc;
		}

		case 32: {
			pc++;
			short actorArg;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorArg = sequenceTracks[currentSlot][3];
			} else {
				actorArg = code[pc++];
			}
			short property = code[pc++];
			short value = code[pc++];
			setProperty(slot, resolveIndex(slot, actorArg), resolveIndex(slot, property), resolveIndex(slot, value));
			return pc;
		}

		case 33: {
			pc++;
			short leftArg = code[pc++];
			int right = resolveIndex(slot, code[pc++]);
			int left = resolveIndex(slot, leftArg);
			if (left == right) {
				scriptSlots[slot][4] = 1;
			} else {
				scriptSlots[slot][4] = 0;
			}
			return pc;
		}

		case 34: {
			pc++;
			short index = code[pc++];
			int value = resolveIndex(slot, code[pc++]);
			// local variable ids start at 14995
			scriptSlots[slot][index - 14995] = (short) value;
			return pc;
		}

		case 35: {
			pc++;
			short actorArg;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorArg = sequenceTracks[currentSlot][3];
			} else {
				actorArg = code[pc++];
			}
			if (resolveIndex(slot, code[pc++]) == getProperty(slot, actorArg, 1)) {
				scriptSlots[slot][4] = 1;
			} else {
				scriptSlots[slot][4] = 0;
			}
			return pc;
		}

		case 36: {
			pc++;
			short actorArg;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorArg = sequenceTracks[currentSlot][3];
			} else {
				actorArg = code[pc++];
			}
			setProperty(slot, actorArg, 1, code[pc++]);
			return pc;
		}

		case 37: {
			pc++;
			short index = code[pc++];
			int amount = resolveIndex(slot, code[pc++]);
			// Local ids are used unresolved and offset by 14995, as in case 34.
			scriptSlots[slot][index - 14995] += amount;
			return pc;
		}

		case 38: {
			pc++;
			int actorId;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorId = sequenceTracks[currentSlot][3];
			} else {
				actorId = resolveIndex(slot, code[pc++]);
			}
			short property = code[pc++];
			short target = code[pc++];
			int value = getProperty(slot, actorId, property);
			scriptSlots[slot][target - 14995] = (short) value;
			return pc;
		}

		case 39: {
			pc++;
			short actorArg;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorArg = sequenceTracks[currentSlot][3];
			} else {
				actorArg = code[pc++];
			}
			short target = code[pc++];
			int value = getProperty(slot, actorArg, 1);
			scriptSlots[slot][target - 14995] = (short) value;
			return pc;
		}

		case 40: {
			// waits the given number of frames, counting up from a negative value
			int next = pc + 1;
			short frames = code[next++];
			// A non-negative counter means no wait is running, so the first call loads -frames.
			// Example with frames 3: -3 becomes -2, then -1, then 0 on the third call, which moves
			// on.
			int counter = scriptSlots[slot][5];
			if (counter >= 0) {
				counter = -frames;
			}
			// The counter is left at zero or above, so the next wait starts fresh; frames of zero
			// or less continue at once.
			if (++counter >= 0) {
				scriptSlots[slot][5] = (short) counter;
				return next;
			}
			scriptSlots[slot][5] = (short) counter;
			return pc;
		}

		case 41: {
			pc++;
			short effect = code[pc++];
			short arg1 = code[pc++];
			short arg2 = code[pc++];
			short arg3 = code[pc++];
			short arg4 = code[pc++];
			spawnEntity(effect, resolveIndex(slot, arg1), resolveIndex(slot, arg2), resolveIndex(slot, arg3), resolveIndex(slot, arg4));
			return pc;
		}

		case 42: {
			pc++;
			playSound(resolveIndex(slot, code[pc++]), code[pc++] > 0);
			return pc;
		}

		case 43: {
			pc++;
			int sequenceId = resolveIndex(slot, code[pc++]);
			short[] definition = null;
			int definitionIndex = 0;
			// The definition is looked up by id among 32 slots. An unknown id, or no free sequence
			// slot, does nothing.
			for (int n = 0; n < 32; n++) {
				if (sequenceDefs[n] != null && sequenceDefs[n][0] == sequenceId) {
					definition = sequenceDefs[n];
					definitionIndex = n;
					break;
				}
			}
			if (definition != null) {
				int freeSequence = -1;
				for (int n = 0; n < 16; n++) {
					if (activeSequences[n] == null) {
						freeSequence = n;
						break;
					}
				}
				if (freeSequence >= 0) {
					short trackCount = definition[1];
					// Layout: definition index, two state words, track count, then one track index
					// per track, or -1 when none could be made.
					short[] sequence = new short[trackCount + 4];
					activeSequences[freeSequence] = sequence;
					sequence[0] = (short) definitionIndex;
					sequence[1] = 0;
					sequence[2] = 1;
					sequence[3] = trackCount;
					// Definition entries from index 2 onward are pairs of script id and target.
					int offset = 2;
					for (int n = 0; n < trackCount; n++) {
						int freeTrack = -1;
						for (int t = 0; t < 64; t++) {
							if (sequenceTracks[t] == null) {
								freeTrack = t;
								break;
							}
						}
						int trackIndex;
						if (freeTrack < 0) {
							trackIndex = -1;
						} else {
							short[] entries = sequenceDefs[definitionIndex];
							short target = entries[offset + 1];
							int size = 4;
							// Tracks with an actor, or with -3 for one spawned later, need 9
							// entries to hold the line start, end and duration.
							if (target == -3 || target > 0) {
								size = 9;
							}
							short[] track = sequenceTracks[freeTrack] = new short[size];
							int scriptSlot = createSlot(-1, entries[offset], 0, 0, 0, 0);
							if (scriptSlot < 0) {
								// The track slot is released when no script slot is free.
								sequenceTracks[freeTrack] = null;
								System.gc();
								trackIndex = -1;
							} else {
								scriptSlots[scriptSlot][2] = 3;
								track[0] = (short) scriptSlot;
								track[1] = (short) offset;
								track[3] = target;
								if (target > 0) {
									Sprite actor = findActorById(target);
									// Start and end both begin at the actor's position, so the
									// actor stays put until a line op sets them.
									track[4] = (short) actor.x;
									track[5] = (short) actor.y;
									track[6] = (short) actor.x;
									track[7] = (short) actor.y;
								}
								trackIndex = freeTrack;
							}
						}
						sequence[n + 4] = (short) trackIndex;
						offset += 2;
					}
				}
				return pc;
			}
			return pc;
		}

		case 44: {
			pc++;
			if (code[pc++] > 0) {
				animEnd = 16;
				animStep = 4;
				setFlag(11);
			} else {
				animEnd = 0;
				animStep = -4;
				setFlag(11);
			}
			return pc;
		}

		case 45: {
			pc++;
			short indexArg = code[pc++];
			short valueArg = code[pc++];
			int index = resolveIndex(slot, indexArg);
			int value = resolveIndex(slot, valueArg);
			if (value == scriptGlobals[index]) {
				scriptSlots[slot][4] = 1;
			} else {
				scriptSlots[slot][4] = 0;
			}
			return pc;
		}

		case 46: {
			pc++;
			short indexArg = code[pc++];
			short valueArg = code[pc++];
			int index = resolveIndex(slot, indexArg);
			int value = resolveIndex(slot, valueArg);
			scriptGlobals[index] = (short) value;
			return pc;
		}

		case 47: {
			pc++;
			short indexArg = code[pc++];
			short target = code[pc++];
			int index = resolveIndex(slot, indexArg);
			scriptSlots[slot][target - 14995] = scriptGlobals[index];
			return pc;
		}

		case 48: {
			pc++;
			int scriptId = resolveIndex(slot, code[pc++]);
			if (scriptSlots != null) {
				// Every slot running this script id is stopped; all 128 slots are scanned.
				for (int n = 0; n < 128; n++) {
					if (scriptSlots[n][0] == scriptId) {
						resetSlotState(n);
					}
				}
			}
			return pc;
		}

		case 49: {
			pc++;
			// The single operand is skipped unread.
			pc++;
			if (activeSequences != null) {
				for (int n = 0; n < 16; n++) {
					if (activeSequences[n] != null) {
						releaseBlock(n);
					}
				}
			}
			return pc;
		}

		case 50: {
			pc++;
			short[] updateCount = scriptSlots[slot];
			setMinBounds(updateCount[5], updateCount[6]);
			setMaxBounds(updateCount[7], updateCount[8]);
			return pc;
		}

		case 52:
			// Returning -1 ends the script, and the enclosing if and loop blocks pass it on.
			return -1;

		case 100: {
			pc++;
			short textArg = code[pc++];
			short modeArg = code[pc++];
			short param = code[pc++];
			int text = resolveIndex(slot, textArg);
			int mode = resolveIndex(slot, modeArg);
			if (mode == 1) {
				// Mode 1 passes Integer.MIN_VALUE in place of the slot, so the dialog is not tied
				// to this script.
				showChoice(text, mode, Integer.MIN_VALUE, param);
			} else {
				showChoice(text, mode, slot, param);
			}
			// keyState is cleared here and in the quest ops, so whatever reads it next starts with
			// no keys held.
			keyState = 0;
			return pc;
		}

		case 101: {
			pc++;
			// The first operand is skipped.
			pc++;
			short item = code[pc++];
			short target = code[pc++];
			// each quest takes five entries: state, item, target
			int base = questCount * 5;
			// questTable has 80 entries, room for 16 quests; entries 3 and 4 of a quest are not
			// written here.
			questTable[base] = 0;
			questTable[base + 1] = item;
			questTable[base + 2] = target;
			questCount++;
			keyState = 0;
			return pc;
		}

		case 102: {
			pc++;
			int quest = resolveIndex(slot, code[pc++]);
			int base = quest * 5;
			questTable[base] = 1;
			startedQuests++;
			showDialog(questTable[base + 1], 1, 230);
			findPoint(questTable[base + 2]);
			keyState = 0;
			return pc;
		}

		case 103: {
			pc++;
			int quest = resolveIndex(slot, code[pc++]);
			int base = quest * 5;
			// A quest finished without having been started still adds to startedQuests once.
			if (questTable[base] == 0) {
				startedQuests++;
			}
			questTable[base] = 2;
			showDialog(questTable[base + 1], 1, 233);
			// The marker is cleared only when it points at this quest's target.
			if (markerType == questTable[base + 2]) {
				findPoint(-1);
			}
			playSound(7, false);
			keyState = 0;
			return pc;
		}

		case 104: {
			pc++;
			int level = resolveIndex(slot, code[pc++]);
			spawnX = resolveIndex(slot, code[pc++]);
			spawnY = resolveIndex(slot, code[pc++]);
			spawnDir = resolveIndex(slot, code[pc++]);
			lockInput(1);
			player.setMode(0);
			enterAreaByCode(level, true);
			return pc;
		}

		case 105: {
			pc++;
			short first = code[pc++];
			short second = code[pc++];
			setFocusText(resolveIndex(slot, first), resolveIndex(slot, second));
			return pc;
		}

		case 106: {
			pc++;
			short first = code[pc++];
			short second = code[pc++];
			startShake(resolveIndex(slot, first), resolveIndex(slot, second));
			return pc;
		}

		case 107: {
			pc++;
			short idArg = code[pc++];
			short sideArg = code[pc++];
			int id = resolveIndex(slot, idArg);
			int side = resolveIndex(slot, sideArg);
			// Side 0 sets the left portrait and side 2 the right. Any other side changes neither
			// but still resets choice.
			if (side == 0) {
				upperSpeaker = id;
				upperLines[0] = 0;
			}
			if (side == 2) {
				lowerSpeaker = id;
				lowerLines[0] = 0;
			}
			choice = Integer.MIN_VALUE;
			return pc;
		}

		case 108: {
			pc++;
			short arg1 = code[pc++];
			short arg2 = code[pc++];
			short arg3 = code[pc++];
			short arg4 = code[pc++];
			int value1 = resolveIndex(slot, arg1);
			int value2 = resolveIndex(slot, arg2);
			int value3 = resolveIndex(slot, arg3);
			int value4 = resolveIndex(slot, arg4);
			Sprite actor = allocActor(13);
			actor.init(value1, value2, 0, value4, value3, 33);
			addActor(actor);
			return pc;
		}

		case 109: {
			pc++;
			short arg1 = code[pc++];
			short arg2 = code[pc++];
			short arg3 = code[pc++];
			short arg4 = code[pc++];
			int value1 = resolveIndex(slot, arg1);
			int value2 = resolveIndex(slot, arg2);
			int value3 = resolveIndex(slot, arg3);
			int value4 = resolveIndex(slot, arg4);
			Sprite actor = allocActor(13);
			// This differs from case 108 only in the third argument, 1 instead of 0. value4 and
			// value3 are passed in swapped order in both.
			actor.init(value1, value2, 1, value4, value3, 33);
			addActor(actor);
			return pc;
		}

		case 110: {
			pc++;
			short xArg = code[pc++];
			short yArg = code[pc++];
			int x = resolveIndex(slot, xArg);
			int y = resolveIndex(slot, yArg);
			Sprite actor = allocActor(200);
			actor.moveTo(x, y);
			addActor(actor);
			return pc;
		}

		case 111: {
			pc++;
			int amount = resolveIndex(slot, code[pc++]);
			player.addHealth(amount);
			return pc;
		}

		case 112: {
			pc++;
			int amount = resolveIndex(slot, code[pc++]);
			player.addUpgrades(amount);
			return pc;
		}

		case 113: {
			pc++;
			finishSelection();
			return pc;
		}

		case 114:
			return completeLevel(pc);

		case 115: {
			pc++;
			int offset = roomGraphBytes;
			roomGraph[offset] = (byte) code[pc++];
			offset++;
			short length = code[pc++];
			for (int n = 0; n < length; n++) {
				roomGraph[offset + n] = (byte) code[pc++];
			}
			// Each record takes a fixed 5-byte step, whatever its length.
			roomGraphBytes += 5;
			return pc;
		}

		case 116: {
			pc++;
			findPoint(code[pc++]);
			return pc;
		}

		case 117: {
			pc++;
			setPathValue(0, code[pc++], code[pc++]);
			return pc;
		}

		case 118: {
			pc++;
			short kind = code[pc++];
			short arg1 = code[pc++];
			short arg2 = code[pc++];
			short arg3 = code[pc++];
			switch (kind) {
			case 1: {
				if ((tutorialsShown & 0x10) == 0) {
					tutorialsShown |= 0x10;
					applyFlags(32, 110, 0);
				}
				sideA = arg1;
				sideB = arg2;
				level = arg3;
				if (arg3 < 0) {
					// Stages from 3 upward map one lower, so stages 2 and 3 share a level.
					int stageLevel = levelIndex;
					if (stageLevel >= 3) {
						stageLevel--;
					}
					level = stageLevel;
				}
				cursorIndex = 0;
				count = 20;
				stackCountA = 0;
				stackCountB = 0;
				fillByteArray(deckCards, (byte) -1);
				// places five pairs of symbols, one pair in each fifth of the sequence
				int groupSize = count / 5;
				int usedMask = 0;
				int remaining = symbolCounts.length;
				int from = 0;
				int to = groupSize - 1;
				for (int group = 0; group < 5; group++) {
					int position = randomRange(from, to);
					int pick = nextRandomBelow(remaining);
					int symbol = 0;
					while (symbol < symbolCounts.length) {
						// usedMask holds the symbols already taken. When only one is left, the
						// mask restarts with just that one set, so every symbol is used before any
						// repeats and none repeats twice in a row.
						if ((usedMask & 1 << symbol) != 0 || --pick > 0) {
							symbol++;
							continue;
						}
						if (remaining == 1) {
							remaining = symbolCounts.length - 1;
							usedMask = 1 << symbol;
						} else {
							remaining--;
							usedMask |= 1 << symbol;
						}
						pick = symbol;
						break;
					}
					deckCards[position + 1] = deckCards[position] = (byte) pick;
					// The next pair starts at least one place after this pair ends, so two pairs
					// never touch.
					from = position + 3;
					to = (group + 1 == 5 ? count : groupSize * (group + 2)) - 1;
				}
				// fills the remaining places with symbols that differ from their neighbours
				for (int n = 0; n < count; n++) {
					if (deckCards[n] == -1) {
						int excluded = 0;
						int choices = symbolCounts.length;
						if (n > 0) {
							choices--;
							// Each known neighbour's symbol is excluded. A neighbour still at -1
							// gives 1 << -1, which in Java is bit 31 and excludes no symbol index.
							excluded = 1 << deckCards[n - 1];
						}
						if (n + 1 < count) {
							choices--;
							excluded |= 1 << deckCards[n + 1];
						}
						int pick = nextRandomBelow(choices);
						for (int k = 0; k < symbolCounts.length; k++) {
							if ((excluded & 1 << k) == 0 && --pick <= 0) {
								deckCards[n] = (byte) k;
								break;
							}
						}
					}
				}
				phaseTimer = 0;
				enterState(0);
				spawnX = player.x;
				spawnY = player.y;
				spawnDir = player.attrs[0];
				// cardLevelParams has 8 entries per level; entries 6 and 7 are its area (tile map and scene).
				int base = level << 3;
				loadArea(cardLevelParams[base + 6], cardLevelParams[base + 7], 16, true);
				break;
			}
			case 2: {
				// Arena types use tutorial bits 0 to 3; the memory game uses 0x10 and the puzzle
				// 0x20.
				if ((tutorialsShown & 1 << arg2) == 0) {
					tutorialsShown |= 1 << arg2;
					ByteBuffer text = UiKit.getText(94, null).append("||").append(UiKit.getText(95, null)).append("||");
					switch (arg2) {
					case 0:
						text = text.append(UiKit.getText(106, null)).append("||").append(UiKit.getText(107, null));
						break;
					case 1:
						text = text.append(UiKit.getText(103, null)).append("||").append(UiKit.getText(104, null));
						break;
					case 2:
						text = text.append(UiKit.getText(100, null)).append("||").append(UiKit.getText(101, null));
						break;
					case 3:
						text = text.append(UiKit.getText(97, null)).append("||").append(UiKit.getText(98, null));
						break;
					default:
						break;
					}
					setFlags(16, text, 0);
				}
				loadGraphics(18);
				sideA = arg1;
				sideB = 11;
				setBallPhase(0);
				arenaX = GameListener.arenaOriginX;
				arenaY = GameListener.arenaOriginY;
				arenaType = arg2;
				ballsPlayed = 0;
				scrollTargetX = 0;
				scoreB = 0;
				scoreA = 0;
				ballSkill = arg3;
				if (arg3 < 0) {
					int level = levelIndex;
					if (level >= 3) {
						level--;
					}
					ballSkill = level;
				}
				// Arena values carry 10 fractional bits, so 1024 is one unit and 90 << 10 is 90.
				aimAngle = 90 << 10;
				aimLineX1 = 0;
				aimLineY1 = 0;
				aimLineX2 = 0;
				aimLineY2 = 0;
				// each arena object takes six ints
				switch (arg2) {
				case 0: {
					ballCount = 12;
					ballData = new int[ballDataLength = 12 * 6];
					// Ten objects are spread evenly around the circle, 360 / 10 = 36 apart. The
					// last two objects stay zero.
					int angleStep = 360 / (ballCount - 2);
					int end = (ballCount - 2) * 6;
					int offset = 0;
					int angle = 0;
					while (offset < end) {
						initEntry(offset, cosDegrees(angle) * 20 >> 6, sinDegrees(angle) * 20 >> 6, 0, 0, 1024, 0);
						offset += 6;
						angle += angleStep;
					}
					playerBall = initUnitUp(offset);
					opponentBall = initUnitDown(offset + 6);
					break;
				}
				case 1:
					ballCount = 9;
					ballData = new int[ballDataLength = 9 * 6];
					for (int offset = 0; offset < ballDataLength; offset += 6) {
						initEntry(offset, 0, 0, 0, 0, 0, -1);
					}
					scrollTargetX = 0;
					initEntry(0, 0, 0, 0, 0, 6144, 3);
					break;
				case 2: {
					ballCount = 38;
					ballData = new int[ballDataLength = 38 * 6];
					int x = -30 << 10;
					int y = 30 << 10;
					int n = 0;
					int offset = 0;
					// Two diagonals of four are set up: (-30, 30) to (30, -30) and (-30, -30) to
					// (30, 30), 20 apart. Objects 8 to 37 are marked -1.
					while (n < 4) {
						initEntry(offset, x, y, 0, 0, 1024, 1);
						x += 20 << 10;
						y -= 20 << 10;
						n++;
						offset += 6;
					}
					int x2 = -30 << 10;
					int y2 = -30 << 10;
					int n2 = 4;
					int offset2 = 24;
					while (n2 < 8) {
						initEntry(offset2, x2, y2, 0, 0, 1024, 2);
						x2 += 20 << 10;
						y2 += 20 << 10;
						n2++;
						offset2 += 6;
					}
					for (int rest = 48; rest < ballDataLength; rest += 6) {
						initEntry(rest, 0, 0, 0, 0, 0, -1);
					}
					break;
				}
				case 3:
					ballCount = 20;
					ballData = new int[ballDataLength = 20 * 6];
					for (int offset = 0; offset < ballDataLength; offset += 6) {
						initEntry(offset, 0, 0, 0, 0, 0, -1);
					}
					break;
				default:
					// An unknown type sets phase -1, but the grid below is still allocated with
					// the previous ballCount.
					setBallPhase(-1);
					break;
				}
				// The grid is square, so ballCount 12 gives 144 cells.
				contactPairs = new byte[ballCount * ballCount];
				contactFound = false;
				spawnX = player.x;
				spawnY = player.y;
				spawnDir = player.attrs[0];
				// arenaAreas has two entries per arena type, its tile map and scene.
				int base = arenaType << 1;
				loadArea(arenaAreas[base], arenaAreas[base + 1], 18, true);
				break;
			}
			case 3: {
				if ((tutorialsShown & 0x20) == 0) {
					tutorialsShown |= 0x20;
					applyFlags(64, 112, 0);
				}
				formationIndex = arg1;
				formationCol = 0;
				spawnX = player.x;
				spawnY = player.y;
				spawnDir = player.attrs[0];
				bonusScore = 0;
				bonusStep = 0;
				resetSelection();
				break;
			}
			case 4:
				bonusCount++;
				break;
			case 5:
				hintsUsed++;
				break;
			case 6:
				pointsCount++;
				break;
			case 7:
				extrasCount++;
				break;
			default:
				break;
			}
			return pc;
		}

		case 119: {
			pc++;
			short action = code[pc++];
			int actorId = resolveIndex(slot, code[pc++]);
			short param = code[pc++];
			// The last operand is skipped.
			pc++;
			Sprite actor = findActorById(actorId);
			if (actor != null) {
				actor.trigger(action, param);
			}
			return pc;
		}

		case 120: {
			pc++;
			battleMode = true;
			player.attrs[2] = 100;
			player.vars[8] = 42;
			cameraState = 6;
			player.vars[15] = 8;
			player.vars[14] = 0;
			return pc;
		}

		case 121: {
			pc++;
			resetRound();
			return pc;
		}

		case 122: {
			pc++;
			flyingOut = true;
			exitSprite = null;
			portalSprite = null;
			// If several sprites match, the last one found wins; if none match, the field stays
			// null.
			for (int n = 0; n < spriteCount; n++) {
				if (sprites[n].type == 25) {
					exitSprite = sprites[n];
					exitSprite.y = player.y - 27;
					// Y is also kept scaled by 64, with a 6-bit fraction.
					exitSpriteFineY = exitSprite.y << 6;
				}
				if (sprites[n].type == 12 && sprites[n].attrs[0] == 9) {
					portalSprite = sprites[n];
					portalSprite.y = player.y + 26;
					portalSpriteFineY = portalSprite.y << 6;
				}
			}
			player.setMode(0);
			cameraState = 7;
			lockInput(1);
			return pc;
		}

		case 123: {
			pc++;
			pauseGame();
			return pc;
		}

		case 124: {
			pc++;
			short watcherArg = code[pc++];
			short targetArg = code[pc++];
			int watcherId = resolveIndex(slot, watcherArg);
			int targetId = resolveIndex(slot, targetArg);
			Sprite watcher = findActorById(watcherId);
			Sprite target = findActorById(targetId);
			if (watcher != null && target != null) {
				boolean seen = false;
				// The watcher can only see while strictly inside the view.
				if (watcher.x > viewLeft && watcher.y > viewTop && watcher.x < viewLeft + Screen.VIEW_WIDTH && watcher.y < viewTop + Screen.VIEW_HEIGHT) {
					int dx = target.x - watcher.x;
					int dy = target.y - watcher.y;
					// The target is seen when the watcher faces it within a Manhattan distance of
					// 400, or when it is within 8 in any direction. A clear path is needed either
					// way.
					if (watcher.isFacing(target, watcher.direction()) && Math.abs(dx) + Math.abs(dy) < 400 && Sprite.hasClearPath(target, watcher.x, watcher.y, 0)) {
						seen = true;
					}
					if (Math.abs(dx) + Math.abs(dy) < 8 && Sprite.hasClearPath(target, watcher.x, watcher.y, 0)) {
						seen = true;
					}
				}
				if (seen) {
					scriptSlots[slot][4] = 1;
				} else {
					scriptSlots[slot][4] = 0;
				}
			} else {
				scriptSlots[slot][4] = 0;
			}
			return pc;
		}

		case 125: {
			pc++;
			clearCurrentSlot();
			return pc;
		}

		case 126: {
			pc++;
			applyFlags(1 << resolveIndex(slot, code[pc++]), resolveIndex(slot, code[pc++]), resolveIndex(slot, code[pc++]));
			return pc;
		}

		case 127: {
			pc++;
			int bit = resolveIndex(slot, code[pc++]);
			pc++;
			clearFlags(1 << bit);
			return pc;
		}

		case 128: {
			pc++;
			int value1 = resolveIndex(slot, code[pc++]);
			int value2 = resolveIndex(slot, code[pc++]);
			int value3 = resolveIndex(slot, code[pc++]);
			int value4 = resolveIndex(slot, code[pc++]);
			int value5 = resolveIndex(slot, code[pc++]);
			int value6 = resolveIndex(slot, code[pc++]);
			int value7 = resolveIndex(slot, code[pc++]);
			int value8 = resolveIndex(slot, code[pc++]);
			int value9 = resolveIndex(slot, code[pc++]);
			int value10 = resolveIndex(slot, code[pc++]);
			Sprite actor = allocActor(11);
			actor.configure(value1, value2, value3, value4, value5, value6, value7, value8, value9, value10);
			addActor(actor);
			return pc;
		}

		case 129: {
			pc++;
			selectedItem = resolveIndex(slot, code[pc++]);
			return pc;
		}

		case 130: {
			pc++;
			selectedItem = -1;
			return pc;
		}

		case 131: {
			pc++;
			enterPhase(true, 13, true);
			return pc;
		}

		case 132: {
			pc++;
			enterPhase(false, 13, true);
			return pc;
		}

		case 133: {
			pc++;
			taskTimeLeft = resolveIndex(slot, code[pc++]);
			setFlag(15);
			return pc;
		}

		case 134: {
			pc++;
			taskTimeLeft = 0;
			clearFlag(15);
			return pc;
		}

		case 135: {
			pc++;
			int actorId;
			if (currentSlot >= 0 && sequenceTracks[currentSlot][3] > 0) {
				actorId = sequenceTracks[currentSlot][3];
			} else {
				actorId = resolveIndex(slot, code[pc++]);
			}
			int targetX = resolveIndex(slot, code[pc++]);
			int targetY = resolveIndex(slot, code[pc++]);
			Sprite actor = findActorById(actorId);
			// Only type 12 actors take a target.
			if (actor != null && actor.type == 12) {
				actor.setTarget(targetX, targetY);
			}
			return pc;
		}

		case 136: {
			pc++;
			short valueArg = code[pc++];
			// The second operand is skipped.
			pc++;
			enterPhase(resolveIndex(slot, valueArg) > 0, 13, false);
			return pc;
		}

		case 137: {
			pc++;
			endFlyOut();
			return pc;
		}

		// An unknown opcode returns its own position, so the script stays on it.
		default:
			return pc;
		}
	}

    public static int advance(int entry) {
        short frame;
        // Row layout as used here: [1] group, [2] active flag, [3] current frame with -1 meaning
        // finished, [5]-[8] the slot locals. Returns 1 while running and 0 once the entry has been
        // reset.
        if ((frame = scriptSlots[entry][3]) == -1) {
            resetSlotState(entry);
            return 0;
        }
        short group = scriptSlots[entry][1];
        short opcode;
        // A -1 cell in scriptCode ends the sequence the same way as a finished frame.
        if ((opcode = scriptCode[group][frame]) == -1) {
            resetSlotState(entry);
            return 0;
        }
        // If executeOp returns -1, the entry is finished on the next call.
        scriptSlots[entry][3] = (short) executeOp(entry, group, frame);
        return 1;
    }

    private static void tickAll() {
        if (scriptSlots != null) {
            // Scans exactly 128 rows, so scriptSlots must have at least that many.
            for (int i = 0; i < 128; i++) {
                if (scriptSlots[i] != null && scriptSlots[i][2] == 1) {
                    advance(i);
                }
            }
        }
    }

    private static void releaseAll() {
        if (activeSequences != null) {
            for (int i = 0; i < 16; i++) {
                if (activeSequences[i] != null) {
                    releaseBlock(i);
                }
            }
        }
        System.gc();
    }

    private static void updateBlocks() {
        if (activeSequences == null) {
            return;
        }
        // Row layout as used here: [0] base tile, [1] pass counter, [2] active flag, [3] entry
        // count, and from [4] on the slot indices, each -1 once released.
        for (int blockIndex = 0; blockIndex < 16; blockIndex++) {
            short[] block;
            if ((block = activeSequences[blockIndex]) != null && block[2] == 1) {
                int index = blockIndex;
                short[] blockData;
                int result;
                if ((blockData = activeSequences[index]) != null) {
                    short baseTile = blockData[0];
                    short count = blockData[3];
                    int anyKept = 0;
                    int entryIdx = 0;
                    while (true) {
                        if (entryIdx >= count) {
                            // If no entry advanced in this pass, the whole block and all its slots
                            // are released.
                            if (anyKept == 0) {
                                releaseBlock(index);
                            }
                            result = anyKept;
                            break;
                        }
                        if (blockData == null) {
                            result = -1;
                            break;
                        }
                        short slotValue;
                        if ((slotValue = blockData[entryIdx + 4]) >= 0) {
                            // While advance runs, currentSlot names the slot being stepped. It is
                            // -1 at all other times.
                            currentSlot = slotValue;
                            short slot = slotValue;
                            short tileBase = baseTile;
                            short[] data;
                            int ok;
                            if ((data = sequenceTracks[slot]) == null) {
                                ok = 0;
                            } else {
                                short scriptSlot;
                                if (advance(scriptSlot = data[0]) > 0) {
                                    data[2]++;
                                    ok = 1;
                                } else {
                                    // Marking the entry finished before releaseSlot keeps
                                    // releaseSlot from resetting the same animation entry a second
                                    // time. It resets data[0] only when that value is
                                    // non-negative.
                                    data[0] = -1;
                                    releaseSlot(tileBase, slot);
                                    ok = 0;
                                }
                            }
                            int keep = ok;
                            if (ok == 0) {
                                // A failed slot is stored as -1, so later passes and releaseBlock
                                // skip it.
                                blockData[entryIdx + 4] = -1;
                            }
                            anyKept |= keep;
                            currentSlot = -1;
                        }
                        entryIdx++;
                    }
                } else {
                    result = -1;
                }
                // Counts passes in which at least one slot advanced. A block released above has
                // result 0 and is not counted.
                if (result != 0) {
                    block[1]++;
                }
            }
        }
    }

    private static void releaseBlock(int blockIndex) {
        short[] block;
        if ((block = activeSequences[blockIndex]) == null) {
            return;
        }
        short baseTile = block[0];
        short count = block[3];
        // Released slots are stored as -1, which releaseSlot ignores.
        for (int j = 0; j < count; j++) {
            releaseSlot(baseTile, block[j + 4]);
        }
        activeSequences[blockIndex] = null;
        System.gc();
    }

    private static void releaseSlot(int baseTile, int slot) {
        if (slot < 0) {
            return;
        }
        short[] data;
        if ((data = sequenceTracks[slot]) == null) {
            return;
        }
        short scriptSlot;
        if ((scriptSlot = data[0]) >= 0) {
            resetSlotState(scriptSlot);
        }
        short actorId = data[3];
        short variant = data[1];
        // The actor whose id is in data[3] is removed only when the block entry for this variant
        // is -3.
        if (actorId > 0 && sequenceDefs[baseTile][variant + 1] == -3) {
            removeActor(findActorById(actorId));
        }
        sequenceTracks[slot] = null;
        System.gc();
    }

    private static int completeLevel(int value) {
        // The method returns its argument plus one.
        value++;
        short[] entries = menuItems[1];
        int free;
        // Sets a bit for levelIndex+1 and for each following negative entry, then one more bit for
        // the first non-negative entry. Example: levelIndex 2, entries[3] = -1, entries[4] = 5
        // sets bits 3 and 4. Positions past 31 wrap, because int shifts use only the low five
        // bits.
        for (free = levelIndex + 1; free < entries.length && entries[free] < 0; free++) {
            unlockedLevels |= 1 << free;
        }
        // No bit is set once the scan runs past the end of entries.
        if (free < entries.length) {
            unlockedLevels |= 1 << free;
        }
        deleteSaveData(1);
        resultsTopRow = 0;
        resultsLastRow = 0;
        resultsLastDrawn = 0;
        levelTimerRunning = false;
        clearFlag(4);
        setFlag(14);
        int sound = 1;
        playSound(1, false);
        return value;
    }

    private static int getProperty(int slot, int objArg, int propArg) {
        int resolvedObj = resolveIndex(slot, objArg);
        // propArg is matched exactly as passed. A local reference that no case matches is resolved
        // only in the fallback after the switch.
        switch (propArg) {
            case 0:
                return player.state;
            case 1: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.state;
                }
                break;
            }
            case 2: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.x;
                }
                break;
            }
            case 3: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.y;
                }
                break;
            }
            case 4: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.direction();
                }
                break;
            }
            case 5: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.animation;
                }
                break;
            }
            case 6: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.frame;
                }
                break;
            }
            case 8:
                return choice;
            case 9:
                return miniGameResult;
            case 100: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.params[0];
                }
                break;
            }
            case 101: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.attrs[2];
                }
                break;
            }
            case 102: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.params[10];
                }
                break;
            }
            case 103: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    if (sprite.type == 0) {
                        // Masked to 0-255, whereas property 101 returns the same byte signed. A
                        // stored -1 reads as 255 here and as -1 there.
                        return sprite.attrs[2] & 255;
                    } else if (sprite.type == 12) {
                        return sprite.params[11];
                    } else {
                        // Types other than 0 and 12 read as 0 for property 103, and writes to it
                        // are ignored.
                        return 0;
                    }
                }
                break;
            }
            case 104: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.params[13];
                }
                break;
            }
            case 105: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    // intAttrs hold values shifted left by 6. The >> 6 rounds toward negative
                    // infinity, so a stored -65 reads as -2.
                    return sprite.vars[2] >> 6;
                }
                break;
            }
            case 106: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.vars[3] >> 6;
                }
                break;
            }
            case 107: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.vars[4] >> 6;
                }
                break;
            }
            case 108: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.vars[5] >> 6;
                }
                break;
            }
            case 109: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.vars[9] >> 6;
                }
                break;
            }
            case 110: {
                int idx;
                if ((idx = findOverlayOffset(resolvedObj)) >= 0) {
                    return overlayEntries[idx + 5];
                }
            }
        }
        // Reached when no case returned, including when the actor lookup failed. A literal
        // property number yields 0. A local reference 15000-15003 yields the local's value, except
        // that a local holding its own index also yields 0.
        int resolvedProp;
        if ((resolvedProp = resolveIndex(slot, propArg)) == propArg) {
            return 0;
        } else {
            return resolvedProp;
        }
    }

    private static void setProperty(int slot, int objArg, int propArg, int valueArg) {
        int resolvedObj = resolveIndex(slot, objArg);
        // The property number is resolved too, unlike in getProperty. Passing 15000-15003
        // therefore selects whichever property that local currently holds. The 15000-15003 cases
        // below are reached only when the local itself holds one of those numbers.
        int resolvedProp = resolveIndex(slot, propArg);
        int resolvedValue = resolveIndex(slot, valueArg);
        switch (resolvedProp) {
            case 0:
                player.state = resolvedValue;
                return;
            case 1: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    // Types with their own state setter go through it. All other types get state
                    // assigned directly.
                    if (sprite.type == 4) {
                        sprite.setState(resolvedValue);
                        return;
                    }
                    if (sprite.type == 0) {
                        sprite.setState(resolvedValue);
                        return;
                    }
                    if (sprite.type == 2) {
                        sprite.setState(resolvedValue);
                        return;
                    }
                    if (sprite.type == 12) {
                        sprite.setState(resolvedValue);
                        return;
                    }
                    if (sprite.type == 9) {
                        sprite.setState(resolvedValue);
                        return;
                    }
                    if (sprite.type == 17) {
                        sprite.setState(resolvedValue);
                        return;
                    }
                    if (sprite.type == 23) {
                        sprite.setState(resolvedValue);
                        return;
                    }
                    if (sprite.type == 24) {
                        sprite.setState(resolvedValue);
                        return;
                    }
                    if (sprite.type == 26) {
                        sprite.setState(resolvedValue);
                        return;
                    } else {
                        sprite.state = resolvedValue;
                        return;
                    }
                }
                return;
            }
            case 2: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.moveTo(resolvedValue, sprite.y);
                    return;
                }
                return;
            }
            case 3: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.moveTo(sprite.x, resolvedValue);
                    return;
                }
                return;
            }
            case 4: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    // For object id 16000, the player's third coordinate is set through
                    // setPosition with x and y unchanged. The lookup must still find an actor for
                    // this to run.
                    if (resolvedObj == 16000) {
                        player.setPosition(player.x, player.y, resolvedValue);
                        return;
                    }
                    sprite.setDirection(resolvedValue);
                    return;
                }
                return;
            }
            case 5: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.setAnimation(resolvedValue);
                    return;
                }
                return;
            }
            case 6: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.frame = resolvedValue;
                    return;
                }
                return;
            }
            case 8:
                choice = resolvedValue;
                return;
            case 9:
                miniGameResult = resolvedValue;
                return;
            case 10: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    // Zero clears bit 18 (0x40000); any other value sets it.
                    if (resolvedValue == 0) {
                        sprite.flags &= -262145;
                        return;
                    }
                    sprite.flags |= 262144;
                    return;
                }
                return;
            }
            case 100: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.params[0] = (short) resolvedValue;
                    return;
                }
                return;
            }
            case 101: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.attrs[2] = (byte) resolvedValue;
                    return;
                }
                return;
            }
            case 102: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.params[10] = (short) resolvedValue;
                    return;
                }
                return;
            }
            case 103: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    if (sprite.type == 0) {
                        sprite.attrs[2] = (byte) resolvedValue;
                        return;
                    } else if (sprite.type == 12) {
                        sprite.params[11] = (short) resolvedValue;
                        return;
                    }
                }
                return;
            }
            case 104: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.params[13] = (short) resolvedValue;
                    return;
                }
                return;
            }
            case 105: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    // Shifted by 6 to match the >> 6 in getProperty: 3 is stored as 192.
                    sprite.vars[2] = resolvedValue << 6;
                    return;
                }
                return;
            }
            case 106: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.vars[3] = resolvedValue << 6;
                    return;
                }
                return;
            }
            case 107: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.vars[4] = resolvedValue << 6;
                    return;
                }
                return;
            }
            case 108: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.vars[5] = resolvedValue << 6;
                    return;
                }
                return;
            }
            case 109: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.vars[9] = resolvedValue << 6;
                    return;
                }
                return;
            }
            case 110: {
                int idx;
                if ((idx = findOverlayOffset(resolvedObj)) >= 0) {
                    overlayEntries[idx + 5] = (short) resolvedValue;
                    return;
                }
                return;
            }
            case 15000:
                // Writes a slot local, matching the reads in resolveIndex.
                scriptSlots[slot][5] = (short) resolvedValue;
                break;
            case 15001:
                scriptSlots[slot][6] = (short) resolvedValue;
                break;
            case 15002:
                scriptSlots[slot][7] = (short) resolvedValue;
                break;
            case 15003:
                scriptSlots[slot][8] = (short) resolvedValue;
                break;
            default:
        }
    }

    // Indices 15000-15003 refer to the slot's local variables; any other index is a literal value.
    private static int resolveIndex(int slot, int index) {
        switch (index) {
            case 15000:
                return scriptSlots[slot][5];
            case 15001:
                return scriptSlots[slot][6];
            case 15002:
                return scriptSlots[slot][7];
            case 15003:
                return scriptSlots[slot][8];
            default:
                return index;
        }
    }

    public static void startPickUp() {
        subPhase = 0;
    }

    public static void updatePickUp() {
        switch (subPhase) {
            case 0:
                // In every phase, losing the target ends the sequence and returns the player to
                // state 4.
                if (target == null) {
                    centerOnPlayer(false);
                    player.setState(4);
                    return;
                } else {
                    // Spawns a type 13 actor 74 units above the player. A target of type 19 also
                    // passes its shortAttrs[0] to it.
                    Sprite sprite = allocActor(13);
                    if (target.type == 19) {
                        sprite.init(player.x, player.y - 74, 0, 10, 245, 33);
                        sprite.setValue(target.params[0]);
                    } else {
                        sprite.init(player.x, player.y - 74, 0, 10, 195, 33);
                    }

                    addActor(sprite);
                    subPhase = 1;
                    return;
                }
            case 1:
                if (target == null) {
                    centerOnPlayer(false);
                    player.setState(4);
                    return;
                } else {
                    byte dirIndex = player.attrs[0];
                    // The goal is the point offset from the player in its facing direction,
                    // byteAttrs[0].
                    int dx = player.x + Sprite.dirOffsetX[dirIndex] - target.x;
                    int dy = player.y + Sprite.dirOffsetY[dirIndex] - target.y;
                    // Once within 10 units on both axes, the pull ends and phase 2 runs next.
                    if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                        subPhase = 2;
                        return;
                    } else {
                        // Taking integerSqrt as a floor square root, the divisor is about 64 times
                        // the distance, so speed is near 640/distance and each step moves the
                        // target roughly 10 units toward the goal point. Example: dx 30, dy 40
                        // gives sqrt(160000) = 400, then 3200, speed 12, and steps of 5 and 7. The
                        // check above keeps the distance at 10 or more, so the divisor is never
                        // zero. The shifted squared sum stays within int only while the distance
                        // is under about 5792.
                        int speed = 40960 / (integerSqrt((dx * dx + dy * dy) << 6) << 3);
                        target.x += dx * speed >> 6;
                        target.y += dy * speed >> 6;
                        return;
                    }
                }

            case 2:
                if (target == null) {
                    centerOnPlayer(false);
                    player.setState(4);
                    return;
                } else {
                    short[] targetShorts;
                    // A positive shortAttrs[2] spawns an entity. A non-negative shortAttrs[3]
                    // adds one to that counter and removes the target. Both can happen in the same
                    // call.
                    if ((targetShorts = target.params)[2] > 0) {
                        spawnEntity(targetShorts[2], 0, target.id, 0, 0);
                    }

                    if (targetShorts[3] >= 0) {
                        adjustCounter(targetShorts[3], 1);
                        removeActor(target);
                    }

                    centerOnPlayer(false);
                    player.setState(4);
                    return;
                }
        }
    }

    public static void startLift() {
        subPhase = 0;
        panToActor(target, 0, 0);
        int sound = 8;
        playSound(sound, false);
    }

    public static void detachTarget() {
        if (target == null) {
            return;
        } else if (target.vars == null) {
            return;
        } else {
            int[] targetInts;
            // A non-negative intAttrs[5] is replaced with -449, and indices 6-8 are set to 64.
            // Otherwise 6-8 are zeroed and 9 is set to 64.
            if ((targetInts = target.vars)[5] >= 0) {
                targetInts[5] = -449;
                // (1 << 12) / (1 << 6) is 64, which is 1 in the << 6 scale that getProperty and
                // setProperty use for intAttrs 2-5 and 9.
                targetInts[6] = (1 << 12) / (1 << 6);
                targetInts[7] = (1 << 12) / (1 << 6);
                targetInts[8] = (1 << 12) / (1 << 6);
                targetInts[9] = 0;
            } else {
                targetInts[6] = 0;
                targetInts[7] = 0;
                targetInts[8] = 0;
                targetInts[9] = (1 << 12) / (1 << 6);
            }

            // Selection is cleared while target still refers to the sprite; after the next line
            // the sprite is no longer reachable through target.
            target.setTargeted(false);
            target = null;
            centerOnPlayer(false);
        }
    }

    public static void updateAim() {
        int[] targetInts = null;
        short[] targetShorts = null;
        byte[] targetBytes = null;
        if (target == null) {
            // Without a target only phase 3 runs, so the cases that dereference the target arrays
            // are never entered with nulls.
            subPhase = 3;
        } else {
            targetInts = target.vars;
            targetShorts = target.params;
            targetBytes = target.attrs;
        }

        switch (subPhase) {
            case 0: {
                target.setOffset(0, 448);
                targetInts[6] = (1 << 12) / (1 << 6);
                targetInts[7] = (1 << 12) / (1 << 6);
                targetInts[8] = (1 << 12) / (1 << 6);
                targetInts[9] = 0;
                targetBytes[3] = 3;
                targetBytes[4] = 0;
                targetBytes[5] = 32;
                int[] playerInts;
                (playerInts = player.vars)[6] = target.x;
                playerInts[7] = target.y;
                Sprite sprite;
                (sprite = allocActor(13)).init(player.x, player.y - 74, 0, 10, 212, 33);
                addActor(sprite);
                subPhase = 1;
                return;
            }
            case 1: {
                if (player.turnToward(target.x, target.y)) {
                    // The current frame is kept across the animation switch, so changing direction
                    // does not restart the cycle.
                    int savedFrame = player.frame;
                    player.setAnimation(12 + player.attrs[0]);
                    player.frame = savedFrame;
                }

                // Any state other than 6 ends aiming. The rest of this tick still runs and may
                // overwrite subPhase and the velocities below.
                if (target.state != 6) {
                    targetInts[9] = 1 << 8;
                    subPhase = 3;
                }

                int velX = targetInts[3];
                int velY = targetInts[4];
                int velZ = targetInts[5];
                // targetShorts[0] must be non-zero. Example: 32 gives a step of 64 + 128 = 192 per
                // tick.
                int step = 64 + 4096 / targetShorts[0];
                // Each mask tests two key bits, and either one applies the nudge. Velocities are
                // clamped to ±1024.
                if ((keyState & 0x1010) != 0) {
                    velX = Math.max(-1 << 10, velX - step);
                }

                if ((keyState & 8256) != 0) {
                    velX = Math.min(1 << 10, velX + step);
                }

                if ((keyState & 1028) != 0) {
                    velY = Math.max(-1 << 10, velY - step);
                }

                if ((keyState & 2304) != 0) {
                    velY = Math.min(1 << 10, velY + step);
                }

                // Reaching the clamp on either axis ends aiming.
                if (Math.abs(velX) >= 1 << 10 || Math.abs(velY) >= 1 << 10) {
                    targetInts[6] = 0;
                    targetInts[7] = 0;
                    targetInts[8] = 0;
                    targetInts[9] = (1 << 12) / (1 << 6);
                    subPhase = 3;
                }

                // A tap sets velZ to -449 and moves on to phase 2. If the target is over a blocked
                // tile and its byteAttrs[1] is not 15, all motion stops and aiming ends instead.
                if (isTapped(16416)) {
                    velZ = -449;
                    subPhase = 2;
                    int[] hit;
                    if ((hit = target.getHitBounds(false)) != null && isTileBlocked(hit[0], hit[1], hit[2], hit[3], 16) && target.attrs[1] != 15) {
                        targetInts[6] = 0;
                        targetInts[7] = 0;
                        targetInts[8] = 0;
                        targetInts[9] = 0;
                        target.setState(4);
                        subPhase = 3;
                    }
                }

                targetInts[3] = velX;
                targetInts[4] = velY;
                targetInts[5] = velZ;
                int[] playerInts = player.vars;
                // max falls from 250 at rest to 0 once the larger velocity reaches 1000, and fills
                // the two low bytes. At rest the result is 0xFFFAFA. At 512, max = 250 -
                // 512*256/1024 = 122, giving 0xFF7A7A.
                int max = Math.max(0, 250 - (Math.max(Math.abs(velX), Math.abs(velY)) << 8) / (1 << 10));
                playerInts[5] = 16711680 | (max << 8) | max;
                return;
            }
            case 2:
                int height;
                // Waits while the target's height, intAttrs[2] >> 6, is positive. A null target,
                // or a height at or below zero, falls through to phase 3.
                if (targetInts != null && (height = targetInts[2] >> 6) > 0) {
                    return;
                }
            case 3:
                centerOnPlayer(false);
                player.setState(4);
                return;
            default:
        }
    }

    public static void startChase() {
        chaseProgress = 0;
        phaseTimer = 7;
        accelX = 0;
        accelY = 0;
        subPhase = 0;
        setFlag(1);
        int sound = 6;
        playSound(sound, false);
    }


    public static void updateChase(boolean help) {
        if (target == null) {
            subPhase = 4;
            int whichSound = 9;
            playSound(whichSound, false);
        }

        int[] playerVars = player.vars;
        // With no target there is nothing to keep in view, and only phase 4 runs.
        int screenX = target == null ? 28 : target.x - viewLeft;
        int screenY = target == null ? 28 : target.y - viewTop;
        // shift that keeps the ring inside the view
        int dx = 0, dy = 0;
        // 28 is the ring's outer radius, and drawTargetRing must use the same shift. With a target
        // at screenX 10, dx is 18 and the ring is drawn at x 28.
        if (screenX < 28) {
            dx = 28 - screenX;
        } else if (screenX > VIEW_WIDTH - 28) {
            dx = VIEW_WIDTH - 28 - screenX;
        }
        if (screenY < 28) {
            dy = 28 - screenY;
        } else if (screenY > VIEW_HEIGHT - 28) {
            dy = VIEW_HEIGHT - 28 - screenY;
        }
        switch (subPhase) {

        case 0:
            subPhase = 1;
            int frame = 208;
            if (help) frame = 197;
            Sprite icon;
            icon = allocActor(13);
            icon.init(player.x, player.y - 74, 0, 10, frame, 33);
            addActor(icon);
            // The cursor is shifted by the same offset as the ring so it starts at the drawn ring
            // rather than the off-view target.
            playerVars[6] += dx;
            playerVars[7] += dy;
            break;

        case 1:
            if (--phaseTimer == 0) subPhase = 2;
            break;

        case 2:
            if (phaseTimer == 0) {
                phaseTimer = 25;
                int spread = 23, minDrift = 0;
                if (nextRandomBelow(100) <= 100) {
                    spread = target.params[3];
                    minDrift = 23;
                }
                // Drift per frame is a random value in [minDrift, spread + minDrift) divided by 25 with a random
                // sign. With spread 40 and minDrift 23 it is 0..2. It is re-rolled every 25 frames.
                driftX = (nextRandomBelow(spread) + minDrift) / 25;
                driftY = (nextRandomBelow(spread) + minDrift) / 25;
                int signX = nextRandomBelow(2);
                int signY = nextRandomBelow(2);
                if (signX == 0) {
                    driftX = -driftX;
                }
                if (signY == 0) {
                    driftY = -driftY;
                }
            }
            phaseTimer--;

            // Holding a direction reverses by halving first, then steps by 1 up to magnitude 4.
            // With no key held, halving decays to 0 because Java division truncates toward zero.
            if ((keyState & 0x1010) != 0) {
                if (accelX > 0) accelX /= 2;
                if (--accelX < -4) accelX = -4;
            } else if ((keyState & 0x2040) != 0) {
                if (accelX < 0) accelX /= 2;
                if (++accelX > 4) accelX = 4;
            } else {
                accelX /= 2;
            }

            if ((keyState & 0x404) != 0) {
                if (accelY > 0) accelY /= 2;
                if (--accelY < -4) accelY = -4;
            } else if ((keyState & 0x900) != 0) {
                if (accelY < 0) accelY /= 2;
                if (++accelY > 4) accelY = 4;
            } else {
                accelY /= 2;
            }

            // Distance is taken to the shifted ring centre (target plus dx, dy), matching where
            // the ring is drawn.
            int tx = (playerVars[6] += driftX + accelX) - target.x - dx;
            int ty = (playerVars[7] += driftY + accelY) - target.y - dy;

            // near center of target?
            if (tx * tx + ty * ty < 23 * 23) {
                // Inside the 23 px inner radius progress gains 1 per frame. Outside it loses 1
                // only on even timer values.
                chaseProgress++;
            } else {
                if (phaseTimer % 2 == 0) {
                    chaseProgress--;
                }
            }

            // Reaching params[2] captures the target, and dropping to 0 fails the chase.
            if (chaseProgress == target.params[2]) {
                subPhase = 3;
            } else if (chaseProgress == 0) {
                subPhase = 4;
                frame = 9;
                playSound(frame, false);
            }

            break;

        case 3:
            target.setState(1);
            target.setTimer(0);
            frame = 5;
            playSound(frame, false);

            target.setTargeted(false);
            // fall through
        case 4:
            player.setState(4);
            // Flag 4 is restored only if it was set aside for this chase.
            clearFlag(1);
            if (clearPending) {
                setFlag(4);
                clearPending = false;
            }
        }
    }

    static void drawTargetRing(final Graphics g) {

        if (target == null) return;

        // Arc degrees are proportional to progress, so half of params[2] gives 180. params[2] must
        // be non-zero.
        int sweep = 360 * chaseProgress / target.params[2];

        int screenX = target.x - viewLeft;
        int screenY = target.y - viewTop;
        int dx = 0, dy = 0;
        if (screenX < 28) {
            dx = 28 - screenX;
        }
        if (screenX > VIEW_WIDTH - 28) {
            dx = VIEW_WIDTH - 28 - screenX;
        }
        if (screenY < 28) {
            dy = 28 - screenY;
        } else if (screenY > VIEW_HEIGHT - 28) {
            dy = VIEW_HEIGHT - 28 - screenY;
        }
        final int x = screenX + dx;
        final int y = screenY + dy;

        g.setColor(0xff00);

        // Five concentric radii 23..27 make a 5 px thick ring.
        for (int radius = 23; radius < 28; radius++) {
            int angle = 0;
            int leftover = sweep;
            while (leftover > 0) {
                // Drawn in pieces of at most 90 degrees; sweep 200 draws 90, 90 and 20.
                int spanAngle = Math.min(90, leftover);
                g.drawArc(x - radius, y - radius, radius << 1, radius << 1, angle, spanAngle);
                angle += 90;
                leftover -= 90;
            }
        }

        final int[] playerVars = player.vars;
        spriteSheets[14].drawCells(0, x, y, 0);
        g.setColor(0xffffff);
        // Five offset lines form a 5 px thick 13 by 13 diagonal cursor.
        for (int i = -2; i <= 2; i++) {
            g.drawLine(playerVars[6] - viewLeft + i, playerVars[7] - viewTop + i, playerVars[6] - viewLeft + i + 13, playerVars[7] - viewTop + i + 13);
        }
    }

    static void drawMeter(final Graphics g) {

        if (target == null) return;

        int sweep = 0;
        int fill1 = 0, fill2 = 0, fill3 = 0;
        int t = chaseProgress;
        int max = target.params[2] >> 1;
        // The first half of params[2] fills the arc up to 330 degrees, and each following sixth
        // fills one stroke on a 0..64 scale. With params[2] 60 and t 45: sweep caps at 330, t becomes
        // 15 so fill1 = 96 capped to 64, t becomes 5 so fill2 = 32, and t goes negative so fill3 stays 0.
        // params[2] must be at least 2 or max is zero.
        if ((sweep = t * 330 / max) > 330) sweep = 330;
        t -= (target.params[2] >> 1);
        if (t > 0) {
            if ((fill1 = (t * 64) * 6 / target.params[2]) > 64) fill1 = 64;
            t -= (target.params[2] / 6);
            if (t > 0) {
                if ((fill2 = (t * 64) * 6 / target.params[2]) > 64) fill2 = 64;
                t -= (target.params[2] / 6);
                if (t > 0) {
                    if ((fill3 = (t * 64) * 6 / target.params[2]) > 64) fill3 = 64;
                }
            }
        }
        int screenX = target.x - viewLeft;
        int screenY = target.y - viewTop;
        // Bottom of the meter is the ring (23 + 5) plus the strokes (53 + 5). If it would sit
        // within 32 px of the bottom, the whole meter moves up.
        int y = screenY + 23 + 5 + 53 + 5;
        if (y > Screen.SCREEN_HEIGHT - 32) {
            screenY -= y - (Screen.SCREEN_HEIGHT) + 32;
        }

        g.setColor(0xff00);

        if (sweep > 0) {
            for (int radius = 23; radius < 28; radius++) {
                g.drawArc(screenX - radius, screenY - radius, radius << 1, radius << 1, -75, sweep);
            }
        }

        spriteSheets[14].drawCells(1, screenX, screenY, 0);

        if (fill1 > 0) {
            t = 0;
            int x1 = screenX - 8, y1 = screenY + 23, x2 = screenX - 20, y2 = screenY + 56;
            // fill is a fraction of 64, so fill 32 draws the stroke halfway from (x1, y1) to (x2, y2).
            int tipX = x1 + ((x2 - x1) * fill1 >> 6);
            int tipY = y1 + ((y2 - y1) * fill1 >> 6);
            while (t < 5) {
                g.drawLine(x1 + t, y1, tipX + t, tipY);
                t++;
            }
        }
        if (fill2 > 0) {
            t = 0;
            int x1 = screenX - 19, y1 = screenY + 53, x2 = screenX + 19, y2 = screenY + 53;
            int tipX = x1 + ((x2 - x1) * fill2 >> 6);
            int tipY = y1 + ((y2 - y1) * fill2 >> 6);
            while (t < 5) {
                g.drawLine(x1, y1 + t, tipX, tipY + t);
                t++;
            }
        }
        if (fill3 > 0) {
            t = 0;
            int x1 = screenX + 15, y1 = screenY + 57, x2 = screenX + 4, y2 = screenY + 24;
            int tipX = x1 + ((x2 - x1) * fill3 >> 6);
            int tipY = y1 + ((y2 - y1) * fill3 >> 6);
            while (t < 5) {
                g.drawLine(x1 + t, y1, tipX + t, tipY);
                t++;
            }
        }

        final int[] playerVars = player.vars;
        g.setColor(0xffffff);
        int i = -2;
        while (i <= 2) {
            g.drawLine(playerVars[6] - viewLeft + i, playerVars[7] - viewTop + i, playerVars[6] - viewLeft + i + 13, playerVars[7] - viewTop + i + 13);
            i++;
        }
    }

    public static void startPush() {
        subPhase = 0;
        panToActor(target, 0, 0);
    }

    public static void updatePush() {

        final int[] targetVars = target.vars;

        switch (subPhase) {

        case 0:
            target.setSequence(0, 16);

            targetVars[6] = 64;
            targetVars[7] = 64;
            targetVars[8] = 0;

            targetVars[9] = 0;

            int dx = target.x - player.x;
            int dy = target.y - player.y;

            int len = 0;

            if (dx != 0 || dy != 0) {
                // len stays 0 when target and player coincide, so the velocity in targetVars[3] and targetVars[4]
                // is 0 and no zero distance reaches the divisor.
                len = (64 * 15 << 6) / (integerSqrt((dx * dx + dy * dy) << 6) << 3);
            }

            targetVars[3] = dx * len;
            targetVars[4] = dy * len;

            Sprite icon = new Sprite(13);
            icon.init(player.x, player.y - 74, 0, 10, 212, 33);
            addActor(icon);

            subPhase = 1;

            break;

        case 1:

            if (player.turnToward(target.x, target.y)) {
                player.setAnimation(12 + player.attrs[0]);
            }

            if (target.state != 6) {
                targetVars[9] = 4 * 64;
                subPhase = 3;
            }

            dx = targetVars[3];
            dy = targetVars[4];
            int dz = targetVars[5];

            int decayX = targetVars[6];
            int decayY = targetVars[7];
            int decayZ = targetVars[8];
            int x = dx > 0 ? Math.max(0, dx - decayX) : Math.min(0, dx + decayX);
            int y = dy > 0 ? Math.max(0, dy - decayY) : Math.min(0, dy + decayY);
            int z = dz > 0 ? Math.max(0, dz - decayZ) : Math.min(0, dz + decayZ);

            // x and y are both 0 only when |targetVars[3]| <= targetVars[6] and |targetVars[4]| <= targetVars[7].
            if (x == 0 && y == 0) {
                targetVars[2] = 0;
                subPhase = 2;
                targetVars[5] = -50;
            }

            break;

        case 2:
            // targetVars[2] is in 1/64 units; waits until its whole part reaches 0.
            if (targetVars[2] >> 6 > 0) return;

            // fall through at end of move
        case 3:
            centerOnPlayer(false);
            player.setState(4);
        }
    }

    public static void setMode(final int mode) {

        subPhase = 0;
        shotMode = mode;
        // Everything is cleared first, so a mode not listed below keeps all timing values at 0.
        chargeEnd = chargeStart = phaseTimer = shotRangeMin = shotRangeMax = 0;

        switch (mode) {

        case 1:
            chargeStart = 0;
            chargeEnd = 12;
            shotRangeMin = 4;
            shotRangeMax = 24;
            break;

        case 2:
            chargeStart = 0;
            chargeEnd = 2;
            shotRangeMin = 6;
            shotRangeMax = 12;
            break;

        case 4:
            chargeStart = 12;
            chargeEnd = 48;
            shotRangeMin = 24;
            shotRangeMax = 32;
            break;

        case 8:
            chargeStart = 48;
            chargeEnd = 50;
            break;

        case 32:
            chargeStart = 0;
            chargeEnd = 1;
            break;

        case 64:
            chargeStart = 0;
            chargeEnd = 1;
            break;

        case 128:
            chargeStart = 0;
            chargeEnd = 1;
            break;

        case 256:
            chargeStart = 0;
            chargeEnd = 12;
            shotRangeMin = 4;
            shotRangeMax = 24;
            break;
        }

        // Charging counts up from chargeStart.
        phaseTimer = chargeStart;
    }

    public static void updatePlayer() {
        switch (subPhase) {

        case 0:
            // While the key is held the charge grows. At chargeEnd, modes 1 and 256 upgrade to 4
            // when vars[10] bit 4 is set, and mode 4 upgrades to 8 on bit 8, with vars[5]
            // recording the new mode. Otherwise, or on release, the aim animation starts and phase
            // 1 fires.
            if ((keyState & 0x4020) != 0) {
                phaseTimer++;
                if (target != null) {
                    player.vars[6] = target.x;
                    player.vars[7] = target.y;
                }
                if (phaseTimer >= chargeEnd) {
                    switch (shotMode) {
                    case 1:
                        if ((player.vars[10] & 4) != 0) {
                            setMode(4);
                            player.vars[5] = 4;
                            return;
                        }
                        player.setAnimation(12 + player.attrs[0]);
                        subPhase = 1;
                        return;
                    case 2:
                    case 8:
                    case 32:
                    case 64:
                    case 128:
                        player.setAnimation(12 + player.attrs[0]);
                        subPhase = 1;
                        break;
                    case 4:
                        if ((player.vars[10] & 8) != 0) {
                            setMode(8);
                            player.vars[5] = 8;
                            return;
                        }
                        player.setAnimation(12 + player.attrs[0]);
                        subPhase = 1;
                        return;
                    case 256:
                        if ((player.vars[10] & 4) != 0) {
                            setMode(4);
                            player.vars[5] = 4;
                            return;
                        }
                        player.setAnimation(12 + player.attrs[0]);
                        subPhase = 1;
                        return;
                    }
                    return;
                }
            } else {
                player.setAnimation(12 + player.attrs[0]);
                subPhase = 1;
                return;
            }
            break;

        case 1:
            fireShot();
            break;
        }
    }

    public static void fireShot() {

        // Fires only after the aim animation for the current facing has finished and the minimum
        // charge is reached.
        if (player.animation != 12 + player.attrs[0]) return;

        if (!player.isAnimationDone()) return;

        if (phaseTimer < chargeStart) return;

        player.setState(4);

        if ((player.vars[10] & 0x200) != 0) shotMode = 512;

        final Sprite shot = allocActor(11);

        final byte dirShot = player.attrs[0];
        int shotX = player.x;
        int shotY = player.y;
        int mdist = 40;
        int speed = 16000;
        Sprite hitActor = null;

        if (target != null) {

            int dx, dy, dx2, dy2;
            short id;

            // A kind-12 target may name a linked actor in params[25]. The shot goes to that actor
            // only if it is within 64 (Manhattan) of the target, hittable from the player's
            // facing, has action flags, and is nearer to the player than the target.
            if (target.type == 12) {
                if ((id = target.params[25]) > 0) {
                    if ((hitActor = findActorById(id)) != null) {

                        dx = hitActor.x - target.x;
                        dy = hitActor.y - target.y;
                        if (Math.abs(dx) + Math.abs(dy) < 64) {
                            byte dir = player.attrs[0];
                            if (!player.isFacing(hitActor, dir)) {
                                hitActor = null;
                            } else {
                                short actionBits = Sprite.actionFlags[hitActor.attrs[2]][hitActor.state];
                                if (actionBits != 0) {

                                    dx = hitActor.x - player.x;
                                    dy = hitActor.y - player.y;
                                    dx2 = target.x - player.x;
                                    dy2 = target.y - player.y;
                                    if (Math.abs(dx) + Math.abs(dy) < Math.abs(dx2) + Math.abs(dy2)) {
                                        player.vars[6] = hitActor.x;
                                        player.vars[7] = hitActor.y;
                                    } else {
                                        hitActor = null;		// farther away
                                    }
                                } else {
                                    hitActor = null;			// no action flags
                                }
                            }
                        } else {
                            hitActor = null;			// out of range
                        }
                    }
                }
            }

            if (hitActor == null) {
                player.vars[6] = target.x;
                player.vars[7] = target.y;
            }
        }

        if (hitActor != null) {
            short actionBits;
            // The linked actor's flags override the mode: bit 4 selects 32 and bit 0x800 selects
            // 64.
            if (((actionBits = Sprite.actionFlags[hitActor.attrs[2]][hitActor.state]) & 4) != 0) {
                shotMode = 32;
            } else if ((actionBits & 0x800) != 0) {
                shotMode = 64;
            }
        }

        // Charge range is linear from shotRangeMin at phaseTimer == chargeStart up to shotRangeMax at
        // phaseTimer == chargeEnd; mode 4 with phaseTimer 30 gives 24 + 18 * 8 / 36 = 28. It
        // requires chargeEnd != chargeStart, which every mode listed in setMode provides.
        int range = shotRangeMin + (phaseTimer - chargeStart) * (shotRangeMax - shotRangeMin) / (chargeEnd - chargeStart);

        int spin = 0;

        switch (shotMode) {
        case 4:
            // Only mode 4 spins: twice 28 * (phaseTimer - 12) >> 6, so phaseTimer 48 gives 30.
            spin = 28 * (phaseTimer - 12) >> 6;
            spin += spin;
            break;
        }

        int shotType = 3;

        switch (shotMode) {

        case 1:
            shotType = 3;
            break;
        case 2:
            shotType = 4;
            break;
        case 4:
            shotType = 2;
            break;
        case 8:
            shotType = 1;
            break;
        case 32:
            shotType = 0;
            break;
        case 64:
            shotType = 6;
            break;
        case 128:
            shotType = 7;
            break;
        case 256:
            shotType = 8;
            break;
        case 512:
            shotType = 9;
            break;
        case 1024:
            shotType = 10;
            break;
        case 2048:
            shotType = 11;
            break;
        }

        if (shotType == 6 || shotType == 7) {
            mdist = 3;
        }

        // Facing 2 with shotType 0 starts the shot 50 px lower.
        if (dirShot == 2 && shotType == 0) {
            shot.configure(shotType, shotX, shotY + 50, 40, player.vars[6], player.vars[7], mdist, speed, range, spin);
        } else {
            shot.configure(shotType, shotX, shotY, 40, player.vars[6], player.vars[7], mdist, speed, range, spin);
        }

        addActor(shot);

        if (target != null && target.type == 12) {
            // Shots redirected to a linked actor are not tracked, and mode 512 shots are tracked
            // only when the target's attrs[0] is 6.
            if (hitActor == null && (shotMode != 512 || target.attrs[0] == 6)) {
                target.trackProjectile(shot);
            }
        }

        int iconFrame = -1;
        switch (shotMode) {

        case 1:
            iconFrame = 201;
            break;

        case 2:
            iconFrame = 202;
            break;

        case 4:
            iconFrame = 209;
            break;

        case 8:
            iconFrame = 200;
            break;

        case 32:
            iconFrame = 204;
            break;

        case 64:
            iconFrame = 202;
            break;

        case 128:
            iconFrame = 205;
            break;

        case 256:
            iconFrame = 203;
            break;

        case 512:
            iconFrame = 25;
            break;
        }

        if (iconFrame != -1) {
            Sprite icon = allocActor(13);
            int popupY = player.y - 74;
            int popupX = player.x;
            // The icon normally sits 74 px above the player. Within 32 px of the view's top it
            // drops to player height and moves 40 px toward the screen centre.
            if (popupY - viewTop - 32 < 0) {
                popupY = player.y;
                if (popupX - viewLeft > Screen.VIEW_WIDTH >> 1) {
                    popupX -= 40;
                } else {
                    popupX += 40;
                }
            }
            icon.init(popupX, popupY, 0, 10, iconFrame, 33);
            addActor(icon);
        }

        // Clearing the charge and leaving phase 1 keeps the shot from firing again next frame.
        phaseTimer = 0;
        subPhase = 2;
    }

    private static void interpolate(int fromX, int toX, int fromY, int toY, int steps) {
        // phaseTimer == steps yields (fromX, fromY) and phaseTimer 0 yields (toX, toY). fromX 100, toX 0,
        // steps 10, phaseTimer 5 gives 50. steps must be non-zero.
        cardX = (fromX * phaseTimer + toX * (steps - phaseTimer)) / steps;
        cardY = (fromY * phaseTimer + toY * (steps - phaseTimer)) / steps;
    }

    private static void drawCard(int x, int y, int palette, boolean usePalette) {
        if (usePalette) {
            TileRenderer sheet = spriteSheets[35];
            sheet.selectPalette(palette);
            sheet.drawCells(0, x, y, 0);
        } else {
            spriteSheets[2].drawCells(25, x, y, 0);
        }
    }

    private static int drawDeckStack(final Graphics g, final int max) {
        // Draws entries count - 1 down to max + 1, each 2 px above the last, and returns the
        // position after the last pip.
        int pipY = GameListener.pipBaseY, i = count - 1;
        while (i > max) {
            drawCard(GameListener.deckX, pipY, deckCards[i], false);
            i--;
            pipY -= 2;
        }
        return pipY;
    }

    private static int drawPileStack(final Graphics g, final int max) {
        // Draws entries 0 to max - 1, each 2 px above the last, with each byte as the palette.
        int pipY = GameListener.pipBaseY, i = 0;
        while (i < max) {
            drawCard(GameListener.pileX, pipY, deckCards[i], true);
            i++;
            pipY -= 2;
        }
        return pipY;
    }

    private static void enterState(int newPhase) {
        subPhase = newPhase;
        switch (newPhase) {

        case 0:
            int sound = 10;
            playSound(sound, false);
            phaseTimer = 5;
            break;

        case 2:
        case 3:
            phaseTimer = 5;
            break;

        case 4:
            phaseTimer = 4;
            break;

        case 5:
        case 6:
            phaseTimer = 10;
            break;

        case 1:
            final int roll = nextRandomBelow(100);
            // cardLevelParams holds 8 shorts per level. Slots 2 and 3 are percent chances for a
            // changed or a repeated value, and 4 and 5 bound rivalGrabTime. When the roll fails,
            // rivalGrabTime is 0xfff.
            final int base = level << 3;
            // Reads cursorIndex - 1, so this state must only be entered with cursorIndex >= 1.
            if (deckCards[cursorIndex] == deckCards[cursorIndex - 1]) {
                if (roll < cardLevelParams[base + 3]) {
                    rivalGrabTime = randomRange(cardLevelParams[base + 4], cardLevelParams[base + 5]);
                } else {
                    rivalGrabTime = 0xfff;
                }
            } else {
                if (roll < cardLevelParams[base + 2]) {
                    rivalGrabTime = randomRange(cardLevelParams[base + 4], cardLevelParams[base + 5]);
                } else {
                    rivalGrabTime = 0xfff;
                }
            }
            // Timer runs linearly from cardLevelParams[base + 1] at cursorIndex 0 toward cardLevelParams[base]
            // as cursorIndex nears count. With 10 and 30, cursorIndex 2 and count 4 it is 30 +
            // (-20) * 2 / 4 = 20. count must be non-zero.
            phaseTimer = cardLevelParams[base + 1] +
                    ((cardLevelParams[base] - cardLevelParams[base + 1]) *
                            cursorIndex / count);
            break;

        case 7:
            // Ties count as mode 1 and do not increment cardAndPairsWins.
            if (stackCountB < stackCountA) {
                miniGameResult = 2;
                sound = 2;
                playSound(sound, false);
            } else {
                miniGameResult = 1;
                sound = 1;
                playSound(sound, false);
                if (stackCountB > stackCountA) {
                    cardAndPairsWins++;
                }
            }
            break;
        }
    }

    /**
     * Starts at start and scans sprites circularly for kind-27 objects with params[1] < 0,
     * skipping a random 1 to 3 of them before claiming one. With a single free slot the scan wraps
     * until it lands there again. With none the loop never ends, so callers must ensure one
     * exists. facing must be non-negative or the slot still reads as free.
     */
    private static int claimSlot(final int start, final int facing) {
        int i = start;
        int skip = nextRandomBelow(3) + 1;
        Sprite sprite;
        while (true) {
            sprite = sprites[i];
            if (sprite.type == 27 && sprite.params[1] < 0) {	// looking for slot
                if (skip == 0) {
                    sprite.params[1] = (short) facing;
                    return i;
                }
                skip--;
            }
            if (++i >= spriteCount) i = 0;
        }

    }

	
	private static void resetSelection() {
		blastTileB = null;
		blastTileA = null;
		turnedTile = null;
		highlightedTile = null;
		targetSlot = activeSlot;
		if(formationCol > 0) {
			// ~Integer.MAX_VALUE is Integer.MIN_VALUE, the "no slot" marker that updateTarget
			// checks.
			activeSlot = ~Integer.MAX_VALUE;
		}
		setPhase(0);
		short[] formation = formations[formationIndex];
		int base = formationCol * 3;
		// formations stores 3 shorts per column, with the target x and y at +1 and +2.
		loadArea(formation[base + 1], formation[base + 2], Graphics.TOP | Graphics.HCENTER, true);
	}
	
	private static void pickTarget(int x, int y, int phase) {
		// This counts type-27 sprites per params[1] group. If no group has two or more, every one
		// of them is released and the phase passed in is used.
		fillIntArray(symbolCounts, 0);
		for(int i = 0; i < spriteCount; i++) {
			Sprite sprite;
			if((sprite = sprites[i]).type == 27) {
				symbolCounts[sprite.params[1]]++;
			}
		}
		boolean found = false;
		for(int j = 0; j < symbolCounts.length; j++) {
			if(symbolCounts[j] > 1) {
				found = true;
				break;
			}
		}
		if(!found) {
			for(int j = 0; j < spriteCount; j++) {
				Sprite sprite;
				if((sprite = sprites[j]).type == 27) {
					sprite.params[2] = 5;
					sprite.setTargeted(true);
				}
			}
			setPhase(phase);
			return;
		}
		if(highlightedTile == null) {
			int tx = x;
			int ty = y;
			Sprite best = null;
			int bestDist = 0;
			for(int i = 0; i < spriteCount; i++) {
				Sprite sprite;
				if((sprite = sprites[i]).type == 27) {
					int dx = sprite.x - tx;
					int dy = sprite.y - ty;
					int distSq = dx * dx + dy * dy;
					// Squared distance is enough to rank nearness. best cannot be null here
					// because a group with two members exists.
					if(best == null || bestDist > distSq) {
						best = sprite;
						bestDist = distSq;
					}
				}
			}
			highlightedTile = best;
			best.setHighlighted(true);
		}
		turnedTile = null;
		setPhase(1);
	}
	
	private static void setPhase(int mode) {
		subPhase = mode;
		switch(mode) {
			// Mode 3 falls through to the break. Modes other than 2 and 3 leave phaseTimer
			// unchanged.
			case 3:
				phaseTimer = 120;
			case 4:
			default:
				break;
			case 2:
				phaseTimer = 8;
				break;
				
		}
	}
	
	private static void initEntry(int slot, int startX, int startY, int vx, int vy, int scale, int kind) {
		ballData[slot] = startX;
		ballData[slot + 1] = startY;
		setOffset(slot, 0, 0);
		ballData[slot + 4] = scale;
		ballData[slot + 5] = kind;
	}
	
	private static void setOffset(int slot, int ox, int oy) {
		ballData[slot + 2] = ox;
		ballData[slot + 3] = oy;
	}
	
	private static int initUnitUp(int slot) {
		int height;
		// ballData holds 6-int entries: x, y, offset x, offset y, scale and kind, in 10-bit
		// fixed point. A y of 62<<10 = 63488 means 62 pixels.
		initEntry(slot, 0, ((height = 62) << 10), 0, 0, 1024, 1);
		return slot;
	}
	
	private static int initUnitDown(int slot) {
		int height;
		initEntry(slot, 0, -((height = 70) << 10), 0, 0, 1024, 2);
		return slot;
	}
	
	private static void steerToward(int slot, int targetX, int targetY) {
		int dx;
		int offX = (dx = targetX - ballData[slot]) >> 10;
		int offY = (dx = targetY - ballData[slot + 1]) >> 10;
		int dist;
		int len;
		// A zero length returns early and leaves the offset untouched, avoiding a division by
		// zero.
		if((len = (dist = approxDistance(offX, offY)) << 10) == 0) {
			return;
		}
		int stepX;
		int stepY;
		setOffset(slot, ((stepX = offX * integerSqrt(8)) << 10) / integerSqrt(len), ((stepY = offY * integerSqrt(8)) << 10) / integerSqrt(len));
	}
	
	private static void paintArena(Graphics graphics) {
		int[] gridA = ballData;
		if(arenaType == 3) {
			TileRenderer arrows;
			(arrows = spriteSheets[40]).drawCells(6, arenaX, arenaY, 0);
		}
		int[] gridB = ballData;
		TileRenderer arrows = spriteSheets[40];
		for(int cell = 0; cell < ballDataLength; cell += 6) {
			int kind;
			// Only entries with a non-negative kind are drawn. Kinds 0 to 3 pick frames 4, 2, 5
			// and 3, and any other kind uses frame 0.
			if((kind = gridB[cell + 5]) >= 0) {
				int frame = 0;
				if(kind == 0) {
					frame = 4;
				}
				else if(kind == 1) {
					frame = 2;
				}
				else if(kind == 2) {
					frame = 5;
				}
				else if(kind == 3) {
					frame = 3;
				}
				int x;
				int y;
				arrows.drawCells(frame, arenaX + ((x = gridB[cell]) >> 10), arenaY + ((y = gridB[cell + 1]) >> 10), 0);
			}
		}
		switch(subPhase) {
			case 0:
				break;
			case 1:
				graphics.setColor(16711680);
				int gx;
				int sx = arenaX + ((gx = gridA[playerBall]) >> 10);
				int angleA;
				int sinA = sinDegrees((angleA = aimAngle) >> 10);
				int radius = 3584;
				// sinDegrees and cosDegrees are scaled by 65536. The radius 3584>>10 = 3 pixels.
				int x1 = sx + (sinA * (radius >> 10) >> 16);
				int gy;
				int sy = arenaY + ((gy = gridA[playerBall + 1]) >> 10);
				int angleB;
				int cosA = cosDegrees((angleB = aimAngle) >> 10);
				int radius2 = 3584;
				int y1 = sy - (cosA * (radius2 >> 10) >> 16);
				// The aim line shortens as difficulty rises: 0 gives 30 pixels, 3 gives 15, and 6
				// gives 0.
				int spread = (30 - (30 * ballSkill) / 6);
				int angleC;
				int x2 = x1 + (sinDegrees((angleC = aimAngle) >> 10) * spread >> 16);
				int angleD;
				int y2 = y1 - (cosDegrees((angleD = aimAngle) >> 10) * spread >> 16);
				graphics.drawLine(x1, y1 - 2, x2, y2);
				graphics.drawArc(x2 - 3, y2 - 3, 6, 6, 0, 360);
				// The endpoints are kept so that mode 2 can redraw the same line while the bar
				// charges.
				aimLineX1 = x1;
				aimLineY1 = y1;
				aimLineX2 = x2;
				aimLineY2 = y2;
				break;
			case 2:
				int barX = arenaX + 50 - 5;
				int barY = arenaY + 50 - 42;
				graphics.setColor(11184810);
				graphics.drawRect(barX, barY, 9, 41);
				barX++;
				barY++;
				graphics.setColor(16711680);
				int dragA;
				int barFull;
				// The bar is 40 pixels high when shotPower reaches 2304. A shotPower of 1152 gives
				// 20 pixels.
				int barH = (barFull = ((dragA = shotPower) << 10) * 40 / 2304) >> 10;
				graphics.fillRect(barX, barY + 40 - barH, 8, barH);
				graphics.drawLine(aimLineX1, aimLineY1 - 2, aimLineX2, aimLineY2);
				graphics.drawArc(aimLineX2 - 3, aimLineY2 - 3, 6, 6, 0, 360);
		}
		if(arenaType == 0) {
			Graphics graphics1 = graphics;
			Object placeholder = null;
			TileRenderer fontSheet = spriteSheets[40];
			TileRenderer hudSheet = spriteSheets[2];
			graphics1.setColor(0);
			fillBlackRect(graphics1, 0, 0, Screen.SCREEN_WIDTH, 24);
			fillBlackRect(graphics1, 0, Screen.SCREEN_HEIGHT - 24, Screen.SCREEN_WIDTH, 24);
			hudSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, 24, 0);
			hudSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, Screen.SCREEN_HEIGHT - 1 - 24, 0);
			UiKit.setFont(font);
			int keyA;
			UiKit.drawText(UiKit.getText(keyA = speakerNameText(sideA), scratchText), 5, 0, 6);
			int x = 7;
			int unusedA = 0;
			int k = 0;
			while(k < scoreA) {
				fontSheet.drawCells(5, x, 18, 0);
				k++;
				x += 12;
			}
			int keyB;
			UiKit.drawText(UiKit.getText(keyB = speakerNameText(sideB), scratchText), Screen.SCREEN_WIDTH - 2, Screen.SCREEN_HEIGHT - 6 - 24 + 6, 10);
			int x2 = 12;
			int y2 = Screen.SCREEN_HEIGHT - 6;
			int m = 0;
			while(m < scoreB) {
				fontSheet.drawCells(2, Screen.SCREEN_WIDTH - x2 + 7 - 5, y2, 0);
				m++;
				x2 += 12;
			}
		}
		else if(arenaType == 1 || arenaType == 3) {
			Graphics graphics1 = graphics;
			TileRenderer hudSheet = spriteSheets[2];
			graphics1.setColor(0);
			fillBlackRect(graphics1, 0, 0, Screen.SCREEN_WIDTH, 24);
			fillBlackRect(graphics1, 0, Screen.SCREEN_HEIGHT - 24, Screen.SCREEN_WIDTH, 24);
			hudSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, 24, 0);
			hudSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, Screen.SCREEN_HEIGHT - 24 - 1, 0);
			UiKit.setFont(font);
			ByteBuffer label1;
			UiKit.drawText(label1 = UiKit.getText(speakerNameText(sideA), null).append(new ByteBuffer((languageIndex == 1 ? " : " : ": ") + scoreA)), 10, 12, 6);
			ByteBuffer label2;
			UiKit.drawText(label2 = UiKit.getText(speakerNameText(sideB), null).append(new ByteBuffer((languageIndex == 1 ? " : " : ": ") + scoreB)), Screen.SCREEN_WIDTH - 2, Screen.SCREEN_HEIGHT - 24, 24);
		}
		else if(arenaType == 2) {
			paintScoreBars(graphics);
		}
		int itemA;
		// speakerPortrait returns Integer.MIN_VALUE when there is no icon to draw.
		if((itemA = speakerPortrait(sideA)) != Integer.MIN_VALUE) {
			spriteSheets[2].drawAnchored(itemA, Screen.SCREEN_WIDTH, 9, 0, 2);
		}
		int itemB;
		if((itemB = speakerPortrait(sideB)) != Integer.MIN_VALUE) {
			spriteSheets[2].drawAnchored(itemB, 0, GameListener.iconY, 0, 32);
		}
	}
	
	private static void setBallPhase(int mode) {
		int[] grid = ballData;
		switch(subPhase = mode) {
			case 1:
				if(arenaType == 1 || arenaType == 3 || arenaType == 2) {
					int side;
					if(arenaType == 1 || arenaType == 3) {
						side = 1;
					}
					else {
						side = 0;
					}
					int idx;
					// This finds the first free entry, one whose kind is negative. When all are in
					// use, no unit is added.
					for(idx = 0; idx < ballDataLength && grid[idx + 5] >= 0; idx += 6) {}
					if(idx < ballDataLength) {
						playerBall = idx;
						int height;
						initEntry(idx, 0, ((height = 62) << 10), 0, 0, 1024, side);
						ballsPlayed++;
					}
				}
				break;
			case 2:
				shotPower = 0;
				powerStep = 256;
				break;
			case 3:
				phaseTimer = 5;
				if(arenaType == 1 || arenaType == 3 || arenaType == 2) {
					int side;
					if(arenaType == 1 || arenaType == 3) {
						side = 2;
					}
					else {
						side = 0;
					}
					int idx;
					for(idx = 0; idx < ballDataLength && grid[idx + 5] >= 0; idx += 6) {}
					if(idx < ballDataLength) {
						opponentBall = idx;
						int height;
						initEntry(idx, 0, -((height = 70) << 10), 0, 0, 1024, side);
						ballsPlayed++;
					}
				}
				break;
			case 4:
				pocketedCount = 0;
				break;
			case 5:
				// A tie still counts as miniGameResult 1. Only a strictly higher scoreB adds to
				// ballGameWins.
				if(scoreB >= scoreA) {
					miniGameResult = 1;
					int side = 1;
					playSound(1, false);
					if(scoreB > scoreA) {
						ballGameWins++;
					}
				}
				else {
					miniGameResult = 2;
					int side = 2;
					playSound(2, false);
				}
				break;
		}
	}
	
	private static void paintScoreBars(Graphics graphics) {
		Object placeholder = null;
		TileRenderer arrows = spriteSheets[40];
		TileRenderer hudSheet = spriteSheets[2];
		graphics.setColor(0);
		fillBlackRect(graphics, 0, 0, Screen.SCREEN_WIDTH, 24);
		fillBlackRect(graphics, 0, Screen.SCREEN_HEIGHT - 24, Screen.SCREEN_WIDTH, 24);
		hudSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, 24, 0);
		hudSheet.drawCells(10, Screen.SCREEN_WIDTH >> 1, Screen.SCREEN_HEIGHT - 1 - 24, 0);
		Object object;
		UiKit.setFont(object = titleFont);
		UiKit.drawText(UiKit.getText(speakerNameText(sideA), scratchText), 5, 0, 6);
		int x = 7;
		int unusedA = 0;
		int k = 0;
		while(k < scoreA) {
			arrows.drawCells(2, x, 18, 0);
			k++;
			x += 12;
		}
		UiKit.drawText(UiKit.getText(speakerNameText(sideB), scratchText), Screen.SCREEN_WIDTH - 2, Screen.SCREEN_HEIGHT - 6 - 24 + 6, 10);
		int x2 = 12;
		int y2 = Screen.SCREEN_HEIGHT - 6;
		int m = 0;
		while(m < scoreB) {
			arrows.drawCells(5, Screen.SCREEN_WIDTH - x2 + 7 - 5, y2, 0);
			m++;
			x2 += 12;
		}
	}
	
	/**
	 * Looks up the edge entry of the given type and recomputes the target point.
	 */
	private static void findPoint(int type) {
		markerType = Integer.MIN_VALUE;
		markerOffset = Integer.MIN_VALUE;
		// markerTable holds 4 shorts per entry: type, node, x and y. With no match, markerType and
		// markerOffset stay Integer.MIN_VALUE.
		int limit = markerCount << 2;
		for(int i = 0; i < limit; i += 4) {
			if(markerTable[i] == type) {
				markerType = type;
				markerOffset = i;
				break;
			}
		}
		// Clearing first forces updateTarget past its early return.
		clearPoint();
		updateTarget();
	}
	
	private static void clearPoint() {
		markerPointX = Integer.MIN_VALUE;
		markerPointY = Integer.MIN_VALUE;
	}
	
	private static void updateTarget() {
		// The point is only recomputed after clearPoint, and never while activeSlot is
		// Integer.MIN_VALUE, which resetSelection can set.
		if(markerPointX != Integer.MIN_VALUE && markerPointY != Integer.MIN_VALUE || activeSlot == Integer.MIN_VALUE) {
			return;
		}
		markerPointX = Integer.MIN_VALUE;
		markerPointY = Integer.MIN_VALUE;
		if(markerOffset < 0 || sprites == null) {
			return;
		}
		byte from = levelSlots[levelIndex][activeSlot * 3];
		short to = markerTable[markerOffset + 1];
		if(from != to) {
			short target = to;
			byte origin = from;
			// This is a breadth-first search. roomGraph holds 5-byte records: a node id, then
			// four neighbours, where -1 means none. Node ids index prev, so they must lie in
			// 0..127. A node is queued only while its prev entry is unset, and the queue holds
			// 100.
			int[] queue = new int[100];
			int head = 0;
			int tail = 0;
			int[] prev = new int[128];
			for(int k = 0; k < 128; k++) {
				prev[k] = Integer.MIN_VALUE;
			}
			queue[tail++] = origin;
			boolean found = false;
			while(!found && head < tail) {
				int node;
				int cur = node = queue[head++];
				int limit = roomGraphBytes;
				int idx = 0;
				int recordStart;
				for(;;) {
					if(idx >= limit) {
						recordStart = -1;
						break;
					}
					if(roomGraph[idx] == cur) {
						recordStart = idx;
						break;
					}
					idx += 5;
				}
				int firstNeighbour = recordStart;
				if(recordStart != -1) {
					firstNeighbour++;
					for(int d = 0; d < 4; d++) {
						byte neighbour;
						if((neighbour = roomGraph[firstNeighbour + d]) != (byte)-1) {
							if(prev[neighbour] == Integer.MIN_VALUE) {
								queue[tail++] = neighbour;
								prev[neighbour] = node;
								if(neighbour == target) {
									found = true;
									break;
								}
							}
						}
					}
				}
			}
			// The walk goes back from the target to the node whose predecessor is the origin,
			// which is the first step to take. If the target was never reached, prev[target] is
			// unset and reached stays Integer.MIN_VALUE, leaving the point unset.
			int walk = target;
			int reached;
			for(;;) {
				int prevNode;
				if((prevNode = prev[walk]) == Integer.MIN_VALUE) {
					reached = Integer.MIN_VALUE;
					break;
				}
				if(prevNode == origin) {
					reached = walk;
					break;
				}
				walk = prevNode;
			}
			int firstStep = reached;
			if(reached != Integer.MIN_VALUE) {
				for(int i = 0; i < spriteCount; i++) {
					Sprite sprite;
					if((sprite = sprites[i]).type == 7) {
						if(sprite.params[2] == 1) {
							if(sprite.attrs[0] == firstStep) {
								// The point is the centre of the matching type-7 sprite, taking
								// params[0] and params[1] as its width and height.
								markerPointX = (sprite.x + (sprite.params[0] >> 1));
								markerPointY = (sprite.y + (sprite.params[1] >> 1));
								break;
							}
						}
					}
				}
			}
		}
		else {
			// When origin and target are the same node, the entry's own x and y are used directly.
			markerPointX = markerTable[markerOffset + 2];
			markerPointY = markerTable[markerOffset + 3];
		}
	}
	
	/**
	 * Draws the overlay entries into the given back-buffer area and blends them
	 * with the pixels already there; large areas are split in halves.
	 */
	private static void blendOverlays(int screenX, int screenY, int areaWidth, int areaHeight, int localMinX, int localMinY) {
		if(overlayCount == 0) {
			return;
		}
		// Halving the width keeps each pass within 2048 pixels, the most overlayPixels and overlayMask
		// are assumed to hold. For example, 128x32 = 4096 becomes two 64x32 passes; an odd width
		// gives the right half the extra column.
		if(areaWidth * areaHeight > 2048) {
			int half = areaWidth >> 1;
			blendOverlays(screenX, screenY, half, areaHeight, localMinX, localMinY);
			blendOverlays(screenX + half, screenY, areaWidth - half, areaHeight, localMinX + half, localMinY);
			return;
		}
		TileRenderer.setTargetBuffer(overlayPixels, areaWidth);
		TileRenderer.setClip(0, 0, areaWidth, areaHeight);
		int savedMode = TileRenderer.drawMode;
		int savedCameraX = splitX;
		int savedCameraY = splitY;
		// The camera is moved to the area's local origin so drawCells lands inside the small
		// target buffer. The camera and drawMode must be restored before the back buffer is read.
		TileRenderer.drawMode = 4;
		splitX = localMinX;
		splitY = localMinY;
		// overlayMask is cleared to overlayAmbient first, so cells no entry covers blend against that
		// value.
		fillIntArray(overlayMask, overlayAmbient);
		TileRenderer.setTargetBuffer(overlayMask, areaWidth);
		TileRenderer sheet = spriteSheets[54];
		for(int entry = 0, k = 0; entry < overlayCount; entry++, k += 6) {
			short cell = overlayEntries[k + 1];
			int cellX = overlayEntries[k + 2] - localMinX + overlayOffsetX;
			int cellY = overlayEntries[k + 3] - localMinY + overlayOffsetY;
			// The & 0xFFFF reads these short fields as unsigned, so an index of 40000 stays
			// positive.
			TileRenderer.setBlendTable(overlayRamps[overlayEntries[k + 4] & 0xFFFF], overlayEntries[k + 5] & 0xFFFF);
			sheet.drawCells(cell, cellX, cellY, 0);
		}
		TileRenderer.drawMode = savedMode;
		splitX = savedCameraX;
		splitY = savedCameraY;
		backBuffer.getRGB(overlayPixels, 0, areaWidth, screenX, screenY, areaWidth, areaHeight);
		int[] pixels = overlayPixels;
		int[] mask = overlayMask;
		int total = areaWidth * areaHeight;
		int[] src = mask;
		int[] dst = pixels;
		for(int k = 0; k < total; k++) {
			int pixel;
			// Pixels that read back as exactly zero keep their value and are not blended.
			if((pixel = dst[k]) != 0) {
				int maskPixel = src[k];
				// Each channel keeps its top 6 bits and looks up multiplyTable at destination*64 +
				// mask, so the table needs 4096 entries. Red 0xFF gives 63, so its row starts at
				// 4032. Alpha ends up zero, which is why drawRGB is told not to process alpha.
				dst[k] = (multiplyTable[((pixel >> 18 & 0x3F) << 6) + (maskPixel >> 20 & 0x3F)] << 18) | (multiplyTable[((pixel >> 10 & 0x3F) << 6) + (maskPixel >> 11 & 0x3F)] << 10) | (multiplyTable[((pixel >> 2 & 0x3F) << 6) + (maskPixel >> 2 & 0x3F)] << 2);
			}
		}
		backGraphics.drawRGB(overlayPixels, 0, areaWidth, screenX, screenY, areaWidth, areaHeight, false);
	}
	
	static void handleEvent(final int type, final int arg1, final int arg2, final int arg3) {}
	
	/**
	 * returns the offset of the entry with the given id in overlayEntries, or -1
	 */
	static int findOverlayOffset(int id) {
		int offset = 0;
		for(int index = 0; index < overlayCount; index++) {
			if(overlayEntries[offset] == id) {
				return offset;
			}
			offset += 6;
		}
		return -1;
	}
	
	static void drawOverlay(int entry, boolean flag) {
		short sheet = overlayEntries[entry + 1];
		short px = overlayEntries[entry + 2];
		short py = overlayEntries[entry + 3];
		TileRenderer renderer;
		(renderer = spriteSheets[54]).measureFrame(sheet, px, py, 0);
		int minX = TileRenderer.scratch[0];
		int minY = TileRenderer.scratch[1];
		int width = TileRenderer.scratch[2] - TileRenderer.scratch[0];
		int height = TileRenderer.scratch[3] - TileRenderer.scratch[1];
		boolean useGlobal = false;
		int h = height;
		int w = width;
		int top = minY;
		int left = minX;
		int right = minX + width;
		int bottom = minY + height;
		// useGlobal is false here, so only the map-space branch runs.
		if(useGlobal) {
			if(left < splitX) {
				left = splitX;
			}
			if(right > splitX + Screen.VIEW_WIDTH) {
				right = splitX + Screen.VIEW_WIDTH;
			}
			if(right - left > 0) {
				if(top < splitY) {
					top = splitY;
				}
				if(bottom > splitY + Screen.VIEW_HEIGHT) {
					bottom = splitY + Screen.VIEW_HEIGHT;
				}
				if(bottom - top > 0) {
					paintTiles(left - splitX, top - splitY, right - left, bottom - top, left, top, useGlobal);
				}
			}
		}
		else {
			// The box is clamped to the map. The A parts cover up to the map edge, and the B parts
			// cover what lies past it, drawn from the map origin.
			if(left < 0) {
				left = 0;
			}
			if(right > 0 + mapPixelWidth) {
				right = 0 + mapPixelWidth;
			}
			if(right - left > 0) {
				if(top < 0) {
					top = 0;
				}
				if(bottom > 0 + mapPixelHeight) {
					bottom = 0 + mapPixelHeight;
				}
				if(bottom - top > 0) {
					int leftA = left;
					int leftB;
					if((leftB = left - mapPixelWidth) < 0) {
						leftB = 0;
					}
					int spanW = right - left;
					int wA;
					if((wA = mapPixelWidth - leftA) > spanW) {
						wA = spanW;
					}
					int wB;
					if((wB = spanW - wA) > spanW) {
						wB = spanW;
					}
					int xB = left + spanW - wB;
					int topA = top;
					int topB;
					if((topB = top - mapPixelHeight) < 0) {
						topB = 0;
					}
					int spanH = bottom - top;
					int hA;
					if((hA = mapPixelHeight - topA) > spanH) {
						hA = spanH;
					}
					int hB;
					if((hB = spanH - hA) > spanH) {
						hB = spanH;
					}
					int yB = top + spanH - hB;
					if(wA > 0) {
						if(hA > 0) {
							paintTiles(leftA, topA, wA, hA, left, top, useGlobal);
						}
						if(hB > 0) {
							paintTiles(leftA, topB, wA, hB, left, yB, useGlobal);
						}
					}
					if(wB > 0) {
						if(hA > 0) {
							paintTiles(leftB, topA, wB, hA, xB, top, useGlobal);
						}
						if(hB > 0) {
							paintTiles(leftB, topB, wB, hB, xB, yB, useGlobal);
						}
					}
				}
			}
		}
	}


    /**
     * Clears alt mode and camera state and resets the player's facing to direction 0.
     */
    private static void resetRound() {
        battleMode = false;
        cameraState = 0;
        player.setDirection(0);
    }

    /**
     * Identical references always match, including two nulls. Kind 12 objects match each other
     * when both have attributes[24] == 0 or both have it == 1. Kind 0 matches kind 12 only when
     * the kind 12 object has attributes[24] == 1, in either argument order. Two different kind 0
     * objects never match.
     */
    public static boolean sameTarget(Sprite a, Sprite b) {
        if (a == b) {
            return true;
        }
        if (a != null && a.type == 0 && b != null && (b.type == 12) 
            && b.params[24] == 1) {
            return true;
        }
        if (a == null || a.type != 12) return false;
        if (b != null && b.type == 0 && a.params[24] == 1) {
            return true;
        }
        if (b != null && b.type == 12 && a.params[24] == 1 && b.params[24] == 1) {
            return true;
        }
        if (b == null || b.type != 12) return false;
        if (a.params[24] != 0) return false;
        if (b.params[24] != 0) return false;
        return true;
    }

    /**
     * Does nothing for null or entityId <= 0. Kind 0 always uses range 16000, and kind 12 uses its own
     * range.
     */
    public static void runActorScript(Sprite actor, int entityId) {
        if (actor != null) {
            if (actor.type == 0 && entityId > 0) {
                spawnEntity(entityId, 0, 16000, 0, 0);
            }
            if (actor.type == 12 && entityId > 0) {
                spawnEntity(entityId, 0, actor.id, 0, 0);
            }
        }
    }

    // Path tree nodes: [n] id, [n + 1] state, [n + 2] value entries offset,
    // [n + 3] first child offset, [n + 5] next sibling offset (0 = none).
    private static boolean refreshNodeState(int node) {
        short n2;
        if ((n2 = pathTree[node + 3]) == 0) {
            return false;
        }
        int child = node + n2;
        short nodeState;
        if ((nodeState = pathTree[node + 1]) != 1 && nodeState != 2) {
            return false;
        }
        n2 = 2;
        if ((nodeState = pathTree[child + 1]) == 2 || nodeState == 3) {
            short childState;
            do {
                if (pathTree[child + 5] == 0) {
                    pathTree[node + 1] = n2;
                    return true;
                }
                child += pathTree[child + 5];
            } while ((childState = pathTree[child + 1]) == 2 || childState == 3);
            n2 = 1;
        } else {
            n2 = 1;
        }
        pathTree[node + 1] = n2;
        return true;
    }

    private static boolean setPathValue(int node, int nodeId, int newState) {
        // This is a depth-first search for the node whose id is nodeId. That node gets state newState, and
        // then each ancestor is re-evaluated from the bottom up. Propagation goes up only while
        // refreshNodeState returns true for each parent.
        while (true) {
            short offset;
            if (nodeId == pathTree[node]) {
                pathTree[node + 1] = (short)newState;
                refreshNodeState(node);
                return true;
            }
            if ((offset = pathTree[node + 3]) != 0) {
                if (setPathValue(node + offset, nodeId, newState)) break;
            }
            if ((offset = pathTree[node + 5]) == 0) {
                return false;
            }
            node += offset;
        }
        return refreshNodeState(node);
    }

    /**
     * This scans sibling nodes in [node, end) and searches each node's children before the node
     * itself, so the deepest match wins. Integer.MIN_VALUE means "not found". No short entry can
     * produce that value, so it works as a sentinel.
     */
    private static int findPathValue(int node, int end, int keyA, int keyB) {
        int next;
        int n6;
        int n7;
        while (node < end) {
            short valuesOffset = pathTree[node + 2];
            n7 = pathTree[node + 3];
            next = (n6 = pathTree[node + 5]) == 0 ? end : node + n6;
            int found;
            if (n7 != 0 && (found = findPathValue(node + n7, next, keyA, keyB)) != Integer.MIN_VALUE) {
                return found;
            }
            if (valuesOffset != 0) {
                short nodeState = pathTree[node + 1];
                // Value groups run from the values offset up to the first child, or to the end of
                // the node when it has no children. Each group is [state key, next group offset (0
                // = to end), then (a, b, value) triples]. Only the group whose key equals the
                // node's current state is searched.
                int valuesEnd = n7 == 0 ? next : node + n7;
                search: {
                    for (int i = node + valuesOffset; i < valuesEnd; i = n6) {
                        if ((n6 = pathTree[i + 1]) == 0) {
                            n6 = valuesEnd;
                        } else {
                            n6 += i;
                        }
                        if (pathTree[i] == nodeState) {
                            for (int j = i + 2; j < n6; j += 3) {
                                if (pathTree[j] != keyA || pathTree[j + 1] != keyB) continue;
                                n7 = pathTree[j + 2];
                                break search;
                            }
                        }
                    }
                    n7 = Integer.MIN_VALUE;
                }
                if (n7 != Integer.MIN_VALUE) {
                    return n7;
                }
            }
            node = next;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns Integer.MIN_VALUE when no tree is loaded or no entry matches (keyA, keyB).
     */
    public static int pathValueAt(int keyA, int keyB) {
        if (pathTree == null) {
            return Integer.MIN_VALUE;
        }
        int foundValue = findPathValue(0, pathTree.length, keyA, keyB);
        return foundValue;
    }

    /**
     * Only the state slot of each node is read or written, in the same depth-first order both
     * ways. A saved tree therefore loads back correctly only into a tree of identical shape.
     */
    private static void transferNodeStates(GameCanvas gameCanvas, int node, int end, boolean saving) {
        while (node < end) {
            if (saving) {
                writeShort(pathTree[node + 1]);
            } else {
                pathTree[node + 1] = readShort();
            }
            short childOffset = pathTree[node + 3];
            short siblingOffset;
            int next = (siblingOffset = pathTree[node + 5]) == 0 ? end : node + siblingOffset;
            if (childOffset != 0) {
                transferNodeStates(gameCanvas, node + childOffset, next, saving);
            }
            node = next;
        }
    }

    private static void transferAllNodeStates(GameCanvas gameCanvas, boolean saving) {
        transferNodeStates(gameCanvas, 0, pathTree.length, saving);
    }

    private static void endFlyOut() {
        flyingOut = false;
        portalSprite = (exitSprite = null);
        cameraState = 0;
    }

    /**
     * flySpeed rises by 96 or falls by 128 per call and is clamped to 0..384. Positions are kept
     * in 1/64 units, so a phase of 384 moves the player up 6 tiles' worth of units per call (384
     * >> 6 = 6). The exit and portal sprites use the same units so they stay aligned with the
     * player.
     */
    public static void updateFlyOut() {
        if (isTapped(1028)) {
            flySpeed += 96;
        } else if (isTapped(2304)) {
            flySpeed -= 128;
        }
        if (flySpeed > 384) {
            flySpeed = 384;
        }
        if (flySpeed < 0) {
            flySpeed = 0;
        }
        player.vars[1] = player.vars[1] - flySpeed;
        player.y = player.vars[1] >> 6;
        if (exitSprite != null) {
            exitSpriteFineY -= flySpeed;
            exitSprite.y = exitSpriteFineY >> 6;
        }
        if (portalSprite != null) {
            portalSpriteFineY -= flySpeed;
            portalSprite.y = portalSpriteFineY >> 6;
        }
    }

    public final byte[] getSoundBank(int bank) {
        return soundData[bank];
    }

    public static void playSoundEffect(int soundId) {
        playSound(soundId, false);
    }

    /**
     * Sound 0 is loaded from the archive on first request, even when sound is off. Any request
     * within 1500 ms of the last played sound is dropped. If loop is true, the sound repeats until
     * it is stopped.
     */
    private static void playSound(int soundId, boolean loop) {
        if (soundId < 0) {
            return;
        }
        if (0 == soundId && null == soundData[0]) {
            loadDataArchive("/sounds.lib", 1);
            soundData[0] = entryData[0];
            releaseArchive();
        }
        if ((soundFlags & 1) != 0) {
            if (System.currentTimeMillis() - lastSoundTime < 1500L) {
                return;
            }
            lastSoundTime = System.currentTimeMillis();
            gameFlow.setLoopCount(loop ? -1 : 1);
            gameFlow.playEffect(soundId);
        }
    }

    private static void stopSound() {
        if ((soundFlags & 1) != 0) {
            gameFlow.stopAll();
        }
    }

    /**
     * Vibrates only while the vibration bit (2) is set.
     */
    public static void vibrate(int duration) {
        if ((soundFlags & 2) != 0) {
            gameFlow.vibrate(duration);
        }
    }

    private static boolean isSoundOn() {
        if ((soundFlags & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Turning sound off also stops anything already playing.
     */
    private static void setSoundOn(boolean on) {
        if (on) {
            soundFlags |= 1;
        } else {
            soundFlags &= -2;
            gameFlow.stopAll();
        }
    }

    private static boolean isVibrationOn() {
        if ((soundFlags & 2) != 0) {
            return true;
        }
        return false;
    }

    private static void handleMenuInput() {
        if (isTapped(3332)) {
            // The +4 keeps the modulo non-negative when stepping back from 0 (0 - 1 + 4 = 3). Row
            // 3 is skipped in the same direction under the same condition that drawMenu uses to
            // hide it.
            if ((optionsRow = (optionsRow + (!isTapped(1028) ? 1 : -1) + 4) % 4) == 3 && (savedLevel == -1 || gameState == 14)) {
                optionsRow = (optionsRow + (!isTapped(1028) ? 1 : -1) + 4) % 4;
            }
            lockInput(0);
            return;
        }
        if (isHeld(49184)) {
            lockInput(0);
            switch (optionsRow) {
                case 0: {
                    setSoundOn(!isSoundOn());
                    if (inGameMenu) {
                        playSound(4, false);
                        return;
                    }
                    playSound(0, true);
                    return;
                }
                case 1: {
                    boolean vibrationOn = !isVibrationOn();
                    if (vibrationOn) {
                        soundFlags |= 2;
                    } else {
                        soundFlags &= -3;
                    }
                    // Command 500 reaches the device only if vibration was just switched on, which
                    // gives feedback for the new setting.
                    vibrate(500);
                    return;
                }
                case 2: {
                    cursorSlot = languageIndex;
                    if (inGameMenu) {
                        clearFlag(7);
                        setFlag(8);
                        return;
                    }
                    setState(20);
                    return;
                }
                case 3: {
                    setState(21);
                    return;
                }
            }
        }
    }

    private static void drawMenu(Graphics graphics, int centerX, int rowY) {
        graphics.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
        rowY += 30;
        UiKit.setFont(font);
        rowY += 10;
        UiKit.setFont(optionsRow == 0 ? highlightFont : font);
        drawText(isSoundOn() ? 293 : 292, centerX, rowY, 1);
        rowY += 10;
        UiKit.setFont(optionsRow == 1 ? highlightFont : font);
        drawText(isVibrationOn() ? 300 : 299, centerX, rowY, 1);
        rowY += 10;
        UiKit.setFont(optionsRow == 2 ? highlightFont : font);
        UiKit.getLanguageString(languageIndex, 3, scratchText);
        UiKit.drawText(scratchText, centerX, rowY, 1);
        if (savedLevel != -1 && gameState != 14) {
            rowY += 20;
            UiKit.setFont(optionsRow == 3 ? highlightFont : font);
            drawText(255, centerX, rowY, 1);
        }
        UiKit.setFont(font);
        drawText(291, 0, Screen.SCREEN_HEIGHT, 36);
        drawText(249, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT, 40);
    }

    /**
     * listSize counts the -2 page markers, so pages run from 0 to listSize and listSelection stays
     * in that range.
     */
    private static void countListItems() {
        listSize = 0;
        listSelection = 0;
        for (int i = 0; i < listItems.length; ++i) {
            if (listItems[i] != -2) continue;
            listSize++;
        }
    }

    private static void handleListScroll() {
        if (isTapped(4112)) {
            lockInput(0);
            if (listSelection > 0) {
                --listSelection;
            }
        }
        if (isTapped(8256)) {
            lockInput(0);
            if (listSelection < listSize) {
                ++listSelection;
            }
        }
    }

    private static void drawList(Graphics graphics) {
        paintHud(graphics, 223, -1, 249);
        UiKit.setFont(font);
        int lineHeight = UiKit.getLineHeight();
        int item = 0;
        int n3 = 0;
        // Page k starts after the k-th -2 marker. For page 0 the loop stops at index 0, and the
        // increment below skips that entry. A -1 entry is a blank line one line high.
        while (n3 < listSize && item < listItems.length) {
            if (listItems[item] == -2) {
                ++n3;
            }
            if (n3 == listSelection) break;
            ++item;
        }
        if (n3 > listSize) {
            return;
        }
        ++item;
        int pageStart = item;
        // First pass measures the page height, second pass draws it centred.
        listPageHeight = 0;
        while (item < listItems.length && listItems[item] != -2) {
            if (listItems[item] == -1) {
                listPageHeight += lineHeight;
            } else {
                UiKit.getText(listItems[item], textBuffer);
                short[] wrapped = UiKit.wrapText(textBuffer, lineTable, 160, (short)124);
                listPageHeight += wrapped[0] * lineHeight;
            }
            ++item;
        }
        item = pageStart;
        // Centres the page in 190 pixels. For example, a page 90 high starts 50 below
        // GameListener.textY.
        n3 = (190 - listPageHeight >> 1) + GameListener.textY;
        while (item < listItems.length && listItems[item] != -2) {
            if (listItems[item] == -1) {
                n3 += lineHeight;
            } else {
                UiKit.getText(listItems[item], textBuffer);
                short[] wrapped = UiKit.wrapText(textBuffer, lineTable, 160, (short)124);
                UiKit.drawLines(textBuffer, lineTable, 1, lineTable[0], GameListener.textX, n3, 0);
                n3 += wrapped[0] * lineHeight;
            }
            ++item;
        }
        TileRenderer spriteSheet = spriteSheets[2];
        // The arrows show only when there is a page on that side.
        if (listSelection > 0) {
            spriteSheet.drawCells(9, 5, Screen.SCREEN_HEIGHT >> 1, 0);
        }
        if (listSelection < listSize) {
            spriteSheet.drawCells(7, Screen.SCREEN_WIDTH - 5, Screen.SCREEN_HEIGHT >> 1, 0);
        }
        UiKit.setFont(font);
        drawText(249, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT - UiKit.getLineHeight(), 8);
    }

    private static void applyFlags(int bits, int textId, int actorId) {
        ByteBuffer textLabel = new ByteBuffer();
        // No text is loaded when textId is -1 or when bit 1, 2 or 8 is requested.
        ByteBuffer textLabel2 = textId == -1 || (bits & 1) != 0 || (bits & 8) != 0 || (bits & 2) != 0 ? null : UiKit.getText(textId, textLabel);
        setFlags(bits, textLabel2, actorId);
    }

    private static void setFlags(int bits, ByteBuffer textLabel, int actorId) {
        // Bits already in helpFlags are stripped, so each help flag fires once until clearFlags
        // removes it.
        if ((helpFlags & bits) != 0) {
            bits &= ~(helpFlags & bits);
        }
        if (bits == 0) {
            return;
        }
        clearPending = true;
        // 116 = 4|16|32|64. These bits hold their text in pendingHintText until updateFlagActions
        // sees their condition. Only one deferred text is held at a time; a newer one replaces it.
        if ((bits & 116) != 0) {
            pendingHintText = textLabel;
        } else if (textLabel != null) {
            showList(textLabel, 1, Integer.MIN_VALUE, 0);
            keyState = 0;
        }
        // Bit 2 must already be in helpFlags here so that clearFlags(2) below can undo it when no
        // actor has id actorId.
        helpFlags |= bits;
        if ((bits & 1) != 0) {
            hintKeyMask = 0;
        }
        if ((bits & 8) != 0) {
            hintKeyMask = Sprite.keyMasks[0] | Sprite.keyMasks[2];
        }
        if ((bits & 2) != 0) {
            if ((actionTarget = findActorById(actorId)) == null) {
                clearFlags(2);
                return;
            }
            actionActor = allocActor(5);
            actionActor.sheetIndex = 43;
            actionActor.setMode(0);
            actionActor.x = actionTarget.x;
            actionActor.y = actionTarget.y;
            actionActor.phase = 2;
            addActor(actionActor);
        }
    }

    private static void clearFlags(int bits) {
        if ((helpFlags & bits) == 0) {
            return;
        }
        int cleared = helpFlags & bits;
        helpFlags &= ~bits;
        // The marker actor is removed only if bit 2 was actually set.
        if ((cleared & 2) != 0 && actionActor != null) {
            removeActor(actionActor);
            actionActor = null;
        }
    }

    private static void updateFlagActions() {
        if ((helpFlags & 1) != 0) {
            hintKeyMask = 0;
            // A markerType of Integer.MIN_VALUE or a negative coordinate means there is no target
            // to point at.
            if (markerType != Integer.MIN_VALUE && markerPointX >= 0 && markerPointY >= 0) {
                int direction = angleToDirectionIndex(8, markerPointX - player.x, markerPointY - player.y);
                int baseDir = direction / 2 << 1;
                int extraDir = -1;
                // Odd directions also light the neighbouring one.
                if ((direction & 1) != 0) {
                    extraDir = (direction + 1) % 8;
                }
                // Precedence gives (5 - (baseDir >> 1)) & 3. For example, direction 3 lights dirBits[0]
                // and dirBits[3], and direction 7 lights dirBits[2] and dirBits[1].
                hintKeyMask |= Sprite.keyMasks[5 - (baseDir >> 1) & 3];
                if (extraDir != -1) {
                    hintKeyMask |= Sprite.keyMasks[5 - (extraDir >> 1) & 3];
                }
            }
        }
        if ((helpFlags & 2) != 0 && isHeld(16416) && target == actionTarget) {
            clearFlags(2);
        }
        if ((helpFlags & 4) != 0 && player.state == 3 && player.vars[4] == 0) {
            if (pendingHintText != null) {
                showList(pendingHintText, 1, Integer.MIN_VALUE, 0);
                flagOnClose = 1;
                keyState = 0;
                pendingHintText = null;
            }
            // Bit 4 stays set until the target's attributes[2] equals chaseProgress, even after its
            // text has been shown.
            if (target != null && chaseProgress == target.params[2]) {
                clearFlags(4);
            }
        }
        // Bits 16, 32 and 64 are one-shot triggers for game states 18, 16 and 17 while subPhase is
        // 0. returnState records which state showed the text.
        if ((helpFlags & 16) != 0 && gameState == 18 && subPhase == 0) {
            if (pendingHintText != null) {
                showList(pendingHintText, 1, Integer.MIN_VALUE, 0);
                returnState = 18;
                flagOnClose = -1;
                keyState = 0;
                pendingHintText = null;
            }
            clearFlags(16);
        }
        if ((helpFlags & 32) != 0 && gameState == 16 && subPhase == 0) {
            if (pendingHintText != null) {
                showList(pendingHintText, 1, Integer.MIN_VALUE, 0);
                returnState = 16;
                flagOnClose = -1;
                keyState = 0;
                pendingHintText = null;
            }
            clearFlags(32);
        }
        if ((helpFlags & 64) != 0 && gameState == 17 && subPhase == 0) {
            if (pendingHintText != null) {
                showList(pendingHintText, 1, Integer.MIN_VALUE, 0);
                returnState = 17;
                flagOnClose = -1;
                keyState = 0;
                pendingHintText = null;
            }
            clearFlags(64);
        }
    }

    private static void advanceTimer() {
        if (!levelTimerRunning) {
            return;
        }
        // levelTimeMs keeps counting frameDelta only while the timer runs.
        levelTimeMs += frameDelta;
    }

    /**
     * Reads must follow the same order as writes: one int, then six shorts.
     */
    private static void serializeState(GameCanvas gameCanvas, boolean saving) {
        if (saving) {
            writeInt(levelTimeMs);
            writeShort(ballGameWins);
            writeShort(cardAndPairsWins);
            writeShort(bonusCount);
            writeShort(hintsUsed);
            writeShort(pointsCount);
            writeShort(extrasCount);
            return;
        }
        levelTimeMs = readInt();
        ballGameWins = readShort();
        cardAndPairsWins = readShort();
        bonusCount = readShort();
        hintsUsed = readShort();
        pointsCount = readShort();
        extrasCount = readShort();
    }

    private static void loadCheatSetting() {
        String string;
        try {
            // The property is trimmed and upper-cased, so " on " also enables cheats. Any
            // exception leaves cheats off.
            if ((string = ((MIDlet)HPHBP_MIDlet.instance).getAppProperty("Enable-Cheats")) != null) {
                cheatsEnabled = string.trim().toUpperCase().equals("ON");
            } else {
                cheatsEnabled = false;
            }
        }
        catch (Exception exception) {
            cheatsEnabled = false;
        }
        // Clears all cheat toggles and the 10-character input buffer, which must already hold at
        // least 10 chars.
        cheatToggles = 0;
        for (int i = 0; i < 10; ++i) {
            charBuffer[i] = 0;
        }
        charCount = 0;
    }

    private static void drawCheats(Graphics graphics) {
        if (!cheatsEnabled) {
            return;
        }
        // Lists six codes 20 pixels apart from y = 5, green when on and red when off. cheatCodes
        // needs at least six entries.
        if (cheatListTimer > 0) {
            int lineY = 5;
            for (int i = 0; i < 6; ++i) {
                if (isCheatOn(i)) {
                    graphics.setColor(65280);
                    graphics.drawString(new StringBuffer().append(cheatCodes[i]).append(" - ON").toString(), 3, lineY, 0);
                } else {
                    graphics.setColor(16711680);
                    graphics.drawString(new StringBuffer().append(cheatCodes[i]).append(" - OFF").toString(), 3, lineY, 0);
                }
                lineY += 20;
            }
        }
    }

    public static boolean isCheatOn(int cheat) {
        // Always false while cheats are disabled, even if toggle bits remain set.
        if (!cheatsEnabled) {
            return false;
        }
        if ((cheatToggles & 1 << cheat) != 0) {
            return true;
        }
        return false;
    }
}
