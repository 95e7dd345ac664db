package unnamed;

import com.ea.hphbp.HPHBP_MIDlet;
import java.io.InputStream;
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
   private static int flagsLast;
   private static int keysDown;
   private static int frameCounter;
   private static int keysUp;
   private static int lastKey;
   private static boolean dialogOpen;
   private static long fileOffset;
   private static long frameCounter3 = 0L;
   private static int state;
   private static int phase;
   private static int gameState;
   private static int currentLevel;
   private static int cursor;
   private static boolean boardChanged = false;
   private static Image backBuffer;
   private static Graphics backGraphics;
   private static boolean inFrame;
   private static int bufferIndex;
   private static int[] entryOffsets;
   private static byte[][] entryData;
   private static InputStream dataStream;
   private static int streamIndex;
   private static int streamLength;
   private static byte[] buffer;
   private static int bufferPos;
   private static byte[][] tileData;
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
   static int cameraX3;
   static int cameraY2;
   private static boolean busy;
   private static int screenW;
   private static int screenH;
   private static int cameraX;
   private static int cameraY;
   private static int lastTileX;
   private static int lastTileY;
   private static int actorCount;
   private static int frameCounter2;
   private static int bufferCols;
   private static int bufferH;
   private static int dirtyCount;
   private static Effect[] effects;
   private static int scrollState;
   private static int cameraState;
   private static int animPhase;
   private static int minX;
   private static int minY;
   private static int maxX;
   private static int maxY;
   private static int[] blockedRects;
   private static byte[] keyStates;
   private static int blockedCount;
   private static int menuTimer;
   private static int menuSelection;
   private static int dialogState;
   private static int dialogCursor;
   private static Sprite activeSprite;
   private static int focusOffsetX;
   private static int focusOffsetY;
   private static int panSteps;
   private static int panRemaining;
   private static int panAmount;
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
   private static int poolIndex;
   static Sprite player;
   static Sprite target;
   private static int attackX;
   private static int attackY;
   private static int attackDir;
   static int timer;
   static int playerTileY;
   static int eventCode;
   private static int nextLevel;
   private static int lastKey2;
   private static boolean dirty;
   private static ByteBuffer bufferHolder;
   private static short[] cosTable;
   private static short[] entryTable;
   private static int cameraX2;
   private static int activeEvents;
   private static int cursorW;
   private static int cursorH;
   private static int cursorTarget;
   public static boolean debugMode;
   static byte[] byteBuffer;
   private static int iconOffset;
   private static int delayTicks;
   private static int bonusValue;
   private static int dragX;
   private static int pageIndex;
   private static int dragDist;
   private static int lastPointerX;
   private static int itemsPerPage;
   private static int itemPage;
   private static int leftPages;
   private static ByteBuffer dialogBuffer;
   private static short[] leftTable;
   private static int lastPointerY;
   private static int itemsPerPage2;
   private static int itemPage2;
   private static int pathFlags;
   private static ByteBuffer hudImage;
   private static short[] listItems2;
   private static int activeSide;
   private static int menuFlag;
   private static int choice;
   private static int confirmKey;
   private static int cancelKey;
   private static boolean flashing;
   private static short[] focusTable;
   private static int focusIndex;
   private static int focusMask;
   private static ByteBuffer focusLabel;
   private static ByteBuffer focusDrawer;
   private static int animPos;
   private static int animEnd;
   private static int animStep;
   private static boolean flipFlag;
   private static int iconIndex;
   private static short[] frameDelays;
   private static int blinkTimer;
   private static int pendingNext;
   private static boolean invertBars;
   private static int bonusA;
   private static int bonusB;
   private static int bonusC;
   private static int activeMenuIndex;
   private static int[] drawOrderA;
   private static int[] sortKeys;
   private static int[] drawOrderB;
   private static int listCursor;
   private static int listCount;
   private static short[] itemIcons;
   private static short[] hotkeyTiles;
   private static short[][] entityTable;
   private static int stackTop;
   private static int[] intPairA;
   private static int[] intPairB;
   private static ByteBuffer emptyString;
   static int[] coords;
   private static int[] intData;
   private static int[][] angleTable;
   private static int[][] curveBuffers;
   private static byte[][] curveDirBuffers;
   private static int curveBufferIndex;
   private static int[] curveX0;
   private static int[] curveY0;
   private static int[] curveX1;
   private static int[] curveY1;
   private static byte[] curveNextA;
   private static int[] curveDeltaX0;
   private static int[] curveDeltaY0;
   private static int[] colorBuffer;
   private static int[] curveDeltaY1;
   private static byte[] curveNextB;
   private static int curveCount;
   private static int curveJitter;
   private static int curveFlatness;
   private static byte[] byteWaveA;
   private static byte[] byteWaveB;
   private static long longState;
   public static int hitX;
   public static int hitY;
   private static int[] scratch;
   public static int hitIndex2;
   public static int selectedItem;
   private static int menuSize;
   private static int continueCode;
   private static ByteBuffer fontLabel;
   public static Object font;
   private static Object activeColor;
   private static Object currentImage;
   private static int cursorSlot;
   private static byte[] byteMap;
   private static short[][] animFrames2;
   private static byte[] byteRow;
   static TileRenderer[] spriteSheets;
   private static int animFrames;
   private static int entityStep;
   private static int entityFlags;
   private static int entityTier;
   private static int entityTimer;
   private static short[] levelHeaders;
   private static short[][] levelTable;
   static int levelIndex;
   private static int bestIndex;
   private static int actionArg;
   public static final byte[][] byteTables;
   private static int bestScore;
   static int activeSlot;
   private static int bestFlags;
   private static int bestTier;
   private static int bestTimer;
   private static Image iconImage;
   private static int frameIndex;
   private static int iconFlags;
   private static short[] cursorTiles;
   private static byte[] frameBytes;
   private static int mapLayer;
   private static int mapHeight;
   private static int mapArea;
   private static int mapWidth;
   private static int mapHeight2;
   private static byte[] collisionMap;
   private static int cellWidth;
   private static int cellHeight;
   private static int cellCount;
   private static int activeRenderer;
   private static short[][] activeEntities;
   private static short[][] animationFrames;
   private static int bandIndex;
   public static short[] colorTable;
   private static short groupCount;
   private static short[][] gridTable;
   private static short[][] activeSprites;
   private static short currentSlot;
   private static short[][] dataTable;
   public static int phase2;
   public static int phaseTimer;
   private static int attackMode;
   private static int frameIndex2;
   private static int frameCount;
   private static int frameStep;
   private static int accelX;
   private static int accelY;
   private static int frameTimer;
   private static int frameLimit;
   private static int endPhase;
   private static int frameRepeat;
   private static int frameBase;
   private static short[] cameraTable;
   private static short[][] formations;
   private static int[] dirTable;
   private static int fadeStart;
   private static int fadeEnd;
   private static byte[] slotBytes;
   private static int count;
   private static int cursorIndex;
   private static int level;
   private static int queueMark;
   private static int lastShownX;
   private static byte[] rowBytesA;
   private static int interpX;
   private static byte[] rowBytesB;
   private static int lastShownY;
   private static int interpY;
   private static Sprite activeUnit;
   private static Sprite altSprite;
   private static Sprite firstTarget;
   private static Sprite cursorSprite;
   private static int currentLevel2;
   private static int formationCol;
   private static int bonusScore;
   private static int bonusStep;
   private static short[] positionTable;
   private static int pathX;
   private static int pathY;
   private static int pathStep;
   private static int pathLength;
   private static int[] pathNodes;
   private static byte[] pathDirs;
   private static boolean pathFound;
   private static int scrollX;
   private static int scrollY;
   private static int scrollTargetX;
   private static int scrollTargetY;
   private static int shakeX;
   private static int shakeY;
   private static int shakeTimer;
   private static int fadeLevel;
   private static int fadeStep;
   private static int flashTimer;
   private static int flashColor;
   private static int zoomLevel;
   private static int zoomStep;
   private static int chaseTimer;
   private static int chaseX;
   private static int chaseY;
   private static int chaseDX;
   private static int chaseDY;
   private static byte[] workBytes;
   private static byte[][] byteRows;
   private static byte[] rowLengths;
   private static short rowCount;
   private static byte[] scratchBytes;
   private static int edgeCount;
   private static short edgeCount2;
   private static short[] edgeTable;
   public static int highScore;
   private static int hitIndex;
   public static int bestLevel;
   public static int bestTime;
   private static int[] edgeX;
   private static int[] edgeY;
   private static int edgeIndex;
   private static int[] edgeLength;
   private static byte[] edgeFlags;
   private static int[] edgeColor;
   private static int[][] edgeSegments;
   private static short edgeMark;
   public static short[] valueTable;
   private static int markX;
   private static int markY;
   private static int markFrame;
   static boolean resultReady;
   private static short[] resultTable;
   static boolean resultShown;
   private static Sprite exitSprite;
   private static Sprite portalSprite;
   private static int bobPhase;
   private static int bobTimer;
   private static int bobOffset;
   private static final InputScreen helpScreen;
   private static byte soundFlags;
   private static GameFlow gameFlow;
   private static byte[][] soundData;
   private static long lastSoundTime;
   private static int soundIndex;
   private static short[] soundIds;
   private static short[] listItems;
   private static int listTop;
   private static int listSelection;
   private static int listSize;
   private static byte actionCode;
   private static int helpFlags;
   private static Sprite actionTarget;
   private static Sprite actionActor;
   private static ByteBuffer pendingCallback;
   private static int helpPage;
   private static int helpFrame;
   private static int[] helpOffsets;
   private static boolean clearPending;
   private static ByteBuffer helpText;
   private static short[] helpLines;
   private static int dragStartX;
   private static int dragStartY;
   private static int dragOffset;
   private static int dragTier;
   private static int dragTimer;
   private static int dragLimit;
   private static int dragStep;
   private static boolean firstFrame;
   private static int frameSkip;
   private static short optionSound;
   private static short optionVibrate;
   private static short optionLanguage;
   private static short optionDifficulty;
   public static short optionVolume;
   private static short optionSpeed;
   private static String[] cheatCodes;
   private static boolean cheatsEnabled;
   private static char[] charBuffer;
   private static int charCount;
   private static int charX;
   private static int charY;
   private static int charTier;
   private static int charLimit;
   private static int charCursor;
   private static Object pendingObject;
   static {
      tileData = new byte[4][];
      savedPositions = new int[4];
      gameReady = false;
      sprites = null;
      spriteCount = 0;
      screenW = Screen.VIEW_WIDTH;
      screenH = Screen.VIEW_HEIGHT;
      effects = new Effect[24];
      cameraState = 0;
      blockedRects = new int[32];
      keyStates = new byte[8];
      blockedCount = 0;
      menuTimer = 0;
      menuSelection = 0;
      dialogState = 0;
      dialogCursor = 0;
      nextLevel = -1;
      dirty = false;
      bufferHolder = new ByteBuffer();
      cosTable = new short[64];
      entryTable = new short[80];
      debugMode = true;
      short[] menuIcons = {182, 180, -1, 190, 192, 171, -1, -1, -1, 193, 181, 188, -1, 185, 183};
      byteBuffer = new byte[15];
      bonusValue = Integer.MIN_VALUE;
      dialogBuffer = new ByteBuffer();
      leftTable = new short[64];
      hudImage = new ByteBuffer();
      listItems2 = new short[64];
      flashing = false;
      focusTable = new short[]{208, -1, 204, 201, 211, 205, 199, 210, 195, 206, -1, 202, 212, -1, 197, 209, 203, 198};
      focusIndex = 6;
      focusLabel = null;
      focusDrawer = new ByteBuffer();
      animPos = 0;
      animEnd = 0;
      animStep = 4;
      flipFlag = false;
      frameDelays = new short[]{228, 229, 222, 223, 267};
      invertBars = false;
      bonusA = 0;
      bonusB = 0;
      bonusC = 0;
      drawOrderA = new int[130];
      sortKeys = new int[130];
      drawOrderB = new int[130];
      listCursor = 0;
      listCount = 0;
      itemIcons = new short[]{282, 220};
      hotkeyTiles = new short[]{291, 226, 291, 249};
      entityTable = new short[][]{{220, 228, 225, 222, 223, 224}, {152, 153, 154, 155, 156, 157, 158}};
      intPairA = new int[2];
      intPairB = new int[2];
      emptyString = new ByteBuffer("");
      coords = new int[4];
      intData = new int[91];
      new Random();
      angleTable = new int[][]{null, null, {10000}, null, {4142, 10000, 24142}, null, {2679, 5773, 10000, 17320, 37320}};
      curveBufferIndex = -1;
      byteWaveA = new byte[]{11, 9, 4, 0, -4, -9, -11, -9, -4, 0, 4, 9};
      byteWaveB = new byte[]{0, -4, -9, -11, -9, -4, 0, 4, 9, 11, 9, 4};
      longState = 0L;
      continueCode = -1;
      cursorSlot = 0;
      byteMap = new byte[]{32, 32, 32, 32, 32, 33, 32, 32, 32, 32, 32, 0, 32, 32, 32, 16, 18, 32, 32, 32, 32, 16, 32, 32, 32, 0, 32, 32, 32, 32, 32, 32, 32, 32, 32, 35, 0, 32, 32, 32, 32, 34, 32, 32, 32, 16, 33, 32, 32, 32, 32, 32, 32, 0, 16, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 33, 0, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32, 32};
      animFrames2 = new short[][]{{0, 0, 2, 1, 4, 2, 6, 6, 8, 18, 10, 19, 12, 20}, {0, 28, 2, 30, 4, 31, 6, 32, 8, 34, 10, 35, 15, 38, 17, 39, 19, 41}, {0, 11, 1, 36, 2, 43, 4, 51, 6, 63, 8, 68, 10, 69, 12, 12, 14, 58}, {0, 5, 3, 65, 6, 16, 8, 24, 10, 42, 12, 47, 14, 23, 16, 57, 18, 26}, {0, 10, 2, 37, 4, 3, 6, 46, 9, 9, 11, 13, 13, 60, 15, 54, 17, 40, 19, 71}, {0, 56, 2, 48, 4, 62, 6, 4, 8, 61, 10, 70, 12, 55, 14, 64, 16, 59, 18, 44, 20, 7, 22, 17, 24, 8, 26, 14, 28, 22, 30, 72, 32, 52, 34, 29, 36, 75, 38, 76, 40, 77, 42, 78, 44, 79}, {0, 80, 2, 2}};
      byteRow = new byte[]{75, 76, 77, 78, 79};
      spriteSheets = new TileRenderer[81];
      levelHeaders = new short[]{0, 8, 15, 0, 300, 152, 318, 0, 3, 1, 9, 16, 0, 400, 153, 353, 0, 4, 2, 10, 17, 64, 500, 154, 410, 1, 5, 3, 11, 18, 1, 600, 155, 429, 0, 6, 4, 12, 19, 2, 700, 156, 488, 0, 7, 5, 13, 20, 70, 800, 157, 519, 1, 8, 6, 14, 21, 56, 1000, 158, 535, 1, 9, 7, -1, -1, 1, -1, 0, 0, 0, -1};
      levelTable = new short[][]{{0, 34}, {34, 61}, {61, 99}, {99, 108}, {108, 131}, {131, 150}, {150, 152}, {152, 168}};
      levelIndex = -1;
      bestIndex = -1;
      actionArg = 1;
      byteTables = new byte[][]{{0, 0, 0, 1, 1, 4, 14, 4, 12, 16, 21, 32, 2, 6, 17, 3, 7, 21, 7, 10, 30, 51, 8, 24}, {0, 0, 1, 1, 1, 5, 12, 3, 9, 121, 22, 36, 14, 5, 13, 16, 21, 33, 2, 6, 18, 3, 7, 22, 51, 8, 25, 5, 9, 28, 7, 11, 31}, {59, 19, 49, 61, 20, 50, 63, 23, 51, 64, 24, 52}, {0, 0, 2, 1, 1, 6, 14, 4, 14, 16, 21, 34, 2, 6, 19, 3, 7, 23, 51, 8, 26, 54, 13, 39, 55, 14, 41, 56, 15, 43}, {0, 0, 3, 1, 1, 7, 12, 2, 10, 14, 4, 15, 15, 12, 38, 16, 21, 35, 2, 6, 20, 51, 8, 27, 5, 9, 29, 57, 16, 45}, {70, 17, 48, 60, 17, 46, 62, 18, 47}, {1, 1, 8, 12, 2, 11, 14, 4, 16, 54, 13, 40, 55, 14, 42, 56, 15, 44, 121, 25, 37, 65, 26, 53, 66, 27, 54}, {122, 34, 68}};
      bestScore = Integer.MIN_VALUE;
      activeSlot = Integer.MIN_VALUE;
      frameIndex = 0;
      activeRenderer = -1;
      cameraTable = new short[]{15, 20, 50, 70, 0, 10, 29, 63, 10, 20, 40, 80, 0, 10, 29, 63, 8, 15, 30, 90, 5, 10, 29, 63, 6, 15, 0, 100, 6, 12, 29, 63};
      formations = new short[][]{{4, 28, 55, 4, 28, 56, 4, 28, 57, 4, 28, 58}, {4, 28, 59, 4, 28, 60, 4, 28, 61, 4, 28, 62}};
      dirTable = new int[4];
      slotBytes = new byte[20];
      rowBytesA = new byte[10];
      rowBytesB = new byte[10];
      positionTable = new short[]{30, 64, 31, 65, 32, 66, 33, 67};
      chaseX = 0;
      chaseY = 0;
      chaseDX = 0;
      chaseDY = 0;
      workBytes = new byte[1024];
      byteRows = new byte[20][];
      rowLengths = new byte[20];
      scratchBytes = new byte[150];
      edgeCount = 0;
      edgeCount2 = 0;
      edgeTable = new short[120];
      highScore = Integer.MIN_VALUE;
      hitIndex = Integer.MIN_VALUE;
      bestLevel = Integer.MIN_VALUE;
      bestTime = Integer.MIN_VALUE;
      resultReady = false;
      resultShown = false;
      exitSprite = null;
      portalSprite = null;
      bobPhase = 0;
      bobTimer = 0;
      bobOffset = 0;
      helpScreen = new HelpScreen(Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
      soundFlags = 0;
      gameFlow = GameFlow.getInstance();
      lastSoundTime = -1L;
      soundIds = new short[]{293, 292, 300, 299, 3, 255};
      listItems = new short[]{-1, 285, 241, -1, 242, 253, -1, 278, 287, -1, 239, 229, -2, 236, 254, -1, 311, 312, -2, 281, 313, -2, 31, -2, 32, -2, 37, -2, 33, -2, 314, -2, 315, -2, 157, 316, -2, 93, 94, 95, -2, 105, 106, 107, -2, 96, 97, 98, -2, 99, 100, 101, -2, 102, 103, 104, -2, 108, 109, -1, 110, -2, 108, 111, -1, 112};
      actionCode = 0;
      helpFlags = 0;
      actionTarget = null;
      actionActor = null;
      pendingCallback = null;
      helpFrame = 0;
      helpOffsets = new int[]{0, -60, 30, -30, 0, 15, -30, -30};
      clearPending = false;
      dragTier = Integer.MIN_VALUE;
      firstFrame = true;
      cheatCodes = new String[]{"1234", "2345", "3456", "4567", "5678", "1337"};
      cheatsEnabled = false;
      charBuffer = new char[10];
      charTier = 0;
      charLimit = 318;
      charCursor = -1;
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
    * trigger the one-second delay or the input lockout.
    */
   public final void reattachDisplay() {
      Display.getDisplay(HPHBP_MIDlet.instance).setCurrent(this);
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
      fileOffset = System.currentTimeMillis();
      // Clears keys held across the pause and ignores presses for the next five frames.
      setTransition(5);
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
      setTransition(10);
   }

   public static void flushPendingInput() {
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
   static void setTransition(int transition) {
      lastKey = transition;
      keyState = 0;
      flagsPressed = 0;
      flagsTapped = 0;
      flagsLast = 0;
      keysDown = 0;
      frameCounter = 0;
      keysUp = 0;
   }

   protected final void keyPressed(int keyCode) {
      // Presses during the lockout are dropped completely, including the forwarding to helpScreen.
      if (lastKey > 0) {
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
      if (lastKey > 0) {
         return;
      }

      // Repeats collect in frameCounter. The frame loop turns them into flagsTapped only for keys
      // that are still held.
      frameCounter |= keyToFlag(keyCode);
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
      fileOffset = System.currentTimeMillis();

      long elapsed;
      while(true) {
         while(true) {
            while(true) {
               Thread.yield();
               // While paused the loop only yields. No frame advances and the input lockout in
               // lastKey does not count down.
               if (!paused) {
                  long startTime;
                  // Time since the previous frame. resumeGame resets fileOffset, so time spent
                  // paused is not counted here.
                  frameDelta = (int)((startTime = System.currentTimeMillis()) - fileOffset);
                  fileOffset = startTime;
                  // Counts down the lockout set by setTransition by one per frame, until it
                  // reaches 0.
                  if (lastKey > 0) {
                     --lastKey;
                  }

                  // Held keys, newly pressed keys, and pressed-or-repeated keys for this frame.
                  int prevKeys = keyState;
                  // Releases are removed before this frame's presses are added, so a key pressed
                  // and released within one frame still counts as held and pressed here.
                  // flagsPressed is keys down now but not last frame. flagsTapped adds held keys
                  // that repeated. Example: previous 4, up 4, down 16 gives keyState 16,
                  // flagsPressed 16.
                  flagsTapped = (flagsPressed = (keyState = (keyState &= ~keysUp) | keysDown) & ~prevKeys) | keyState & frameCounter;
                  // flagsLast holds every key released since the last frame, before the masking
                  // below.
                  flagsLast = keysUp;
                  // Only releases of keys that were also pressed this frame are kept, so the
                  // release of a quick tap takes effect on the next frame instead of being lost.
                  keysUp &= keysDown;
                  // Event masks start empty for the next frame; the key callbacks OR into them
                  // between frames.
                  keysDown = frameCounter = 0;
                  inFrame = false;

                  // update runs again within the same frame as long as boardChanged stays set, so
                  // the painted frame shows the settled state.
                  do {
                     update();
                  } while(boardChanged);

                  inFrame = true;
                  repaint();
                  // Blocks until the pending paint has finished, so the next update never runs
                  // while the frame is being drawn.
                  serviceRepaints();
                  // Every 100 frames the loop asks for a collection. The counter returns to 0 so
                  // it stays small.
                  if ((frameCounter3 += 1L) % 100L == 0L) {
                     System.gc();
                     Thread.yield();
                     frameCounter3 = 0L;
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
}
