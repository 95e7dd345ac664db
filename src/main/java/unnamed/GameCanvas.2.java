package unnamed;

import com.ea.hphbp.HPHBP_MIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game runs as a state machine over static fields. gameState picks the per-frame case in
 * updateFrame, and setState changes it.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable, Screen
{
    private static boolean paused = false;

    private static int frameDelta;

    private static GameCanvas instance;

    static int state;

    private static int flagsPressed;

    private static int keysReleased;

    private static int keyStates;

    private static int lastKeyCode;

    private static int keyRepeatDelay;

    private static boolean threadRunning;

    private static long lastFrameTime;

    private static int frameCounter;

    /**
     * Frames since the current state was entered, counting from 0.
     */
    private static int phase;

    private static int gameState;

    private static int currentLevel;

    private static int stateTimer;

    private static boolean boardChanged = false;

    private static Image backBuffer;

    private static Graphics backGraphics;

    private static int archiveSize;

    private static int[] entryOffsets;

    private static byte[][] entryData;

    private static int currentEntry;

    private static int readPosition;

    private static int readLimit;

    private static byte[][] tileData = new byte[4][];

    private static boolean gameReady = false;

    private static final String[] recordNames = {"HPHBP_OPTIONS", "HPHBP_SAVE"};

    // number of 32-pixel tiles needed to cover the back buffer, plus one
    private static int mapCols = (Screen.bufferWidth + 32 - 1) / 32 + 1;

    /**
     * mapCols * 32 pixels. A 176-pixel buffer gives 7 columns and 224 pixels.
     */
    private static int mapPixelWidth = mapCols << 5;

    /**
     * mapRows * 32 pixels.
     */
    private static int mapPixelHeight = GameCanvas.mapRows << 5;

    static int cameraX;

    static int cameraY;

    private static boolean busy;

    private static int screenW = Screen.bufferWidth;

    private static int screenH = Screen.bufferHeight;

    private static int scrollTargetX;

    private static int scrollTargetY;

    private static int scrollSpeed;

    private static int backBufferWidth;

    private static int backBufferHeight;

    private static Effect[] effects = new Effect[24];

    private static int effectCount = 0;

    private static Sprite activeSprite;

    static Sprite[] sprites = null;

    static int spriteCount = 0;

    private static Sprite[] actorPool;

    private static int poolSize;

    private static short[] actorSlots;

    private static int poolIndex;

    static Sprite player;

    static Sprite target;

    private static int attackX;

    private static int attackY;

    private static int attackDir;

    static int displayMode;

    private static boolean dirty = false;

    private static short[] cosTable = new short[64];

    private static short[] entryTable = new short[80];

    private static ByteBuffer focusDrawer;

    private static int animPos;

    private static int animEnd;

    private static short[] frameDelays;

    private static int[] drawOrder;

    private static int listCursor;

    private static int listCount;

    private static short[] softKeyCommands;

    private static short[][] menuItems;

    private static int menuDepth;

    private static int[] menuStack;

    private static int[] menuSelection;

    private static int[] intData;

    private static int[] curveValues;

    private static int[] colorBuffer;

    private static int[] scratchInts;

    public static int selectedItem;

    private static int stringCount;

    private static int continueCode;

    private static ByteBuffer fontLabel;

    public static Object font;

    private static Object activeColor;

    private static Object currentImage;

    private static byte[] byteMap;

    static TileRenderer[] spriteSheets;

    private static int animFrames;

    private static short[] levelHeaders;

    private static short[][] levelTable;

    static int levelIndex;

    private static int bestIndex;

    private static int actionArg;

    /**
     * Integer.MIN_VALUE means no slot is active.
     */
    static int activeSlot;

    private static int bestFlags;

    private static int bestTier;

    private static int bestTimer;

    private static Image iconImage;

    private static int frameIndex;

    private static short[] cursorTiles;

    private static byte[] tileFlags;

    private static byte[] collisionMap;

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

    private static int matchStreak;

    private static short[][] formations;

    private static byte[] cardSequence;

    private static int sequenceLength;

    private static int sequenceCursor;

    private static int reactionTime;

    private static int firstPileSize;

    private static byte[] firstPile;

    private static int secondPileSize;

    private static byte[] secondPile;

    private static Sprite activeUnit;

    private static Sprite altSprite;

    private static Sprite firstTarget;

    private static Sprite secondTarget;

    private static int formationIndex;

    private static int formationCol;

    private static int bonusScore;

    private static int bonusStep;

    private static int difficulty;

    private static int gameVariant;

    private static int ballCount;

    private static int ballDataLength;

    // six ints per ball: x, y, velocity x, velocity y, mass, team (negative when out of play)
    private static int[] balls;

    /**
     * ballCount * ballCount flags. 1 means that pair already collided in the current substep.
     */
    private static byte[] contactMatrix;

    private static boolean contactsDirty;

    private static int playerBall;

    private static int opponentBall;

    private static int aimAngle;

    private static int aimSpeed;

    private static int nextPhase;

    private static int pocketedCount;

    private static int firstScore;

    private static int secondScore;

    private static int shotPower;

    private static int powerStep;

    private static int throwCount;

    private static byte[][] cachedEntries;

    private static byte[] cachedFlags;

    private static int[] workBufferB;

    private static int[] workBufferA;

    private static int[] effectParams;

    private static byte[] shadeTable;

    private static int[] pixelBuffer;

    private static int[][] palettes;

    private static short cycleCount;

    public static short[] attrs;

    private static int clipBaseX;

    private static short[] animationFrames2;

    private static final HelpScreen helpScreen;

    private static byte soundFlags;

    private static GameFlow gameFlow;

    private static byte[][] soundClips;

    private static int optionCursor;

    private static int scrollLine;

    private static int totalLines;

    private static int pageLines;

    private static int pageIndex;

    private static int pageCount;

    private static short completedCount;

    private static String[] cheatCodes;

    private static boolean cheatsEnabled;

    /**
     * Ring buffer of the last ten digits. typedIndex is the next write position.
     */
    private static char[] typedKeys;

    private static int typedIndex;

    private static int cheatFlashTimer;

    private static int cheatFlags;

    private static int debugToggle;

    private static int savedState;

    private static Object pendingObject;

    /**
     * Runs the entry work for the target state, then switches to it. When called from inside
     * updateFrame, the rest of the current case still runs this frame.
     */
    private static void setState(final int state)
    {
        switch (state)
        {
        case 1:
        case 2:
        {
            final TileRenderer renderer;
            if (state == 1)
            {
                (renderer = spriteSheets[0]).loadImage("/logo.png");
                // stateTimer is reduced by frameDelta each frame in states 1 and 2.
                stateTimer = 3000;
            }
            else
            {
                renderer = spriteSheets[1];
                stateTimer = 3000;
            }
            clearScreen();
            TileRenderer.setGraphics(backGraphics);
            renderer.drawCells(0, Screen.screenWidth / 2, Screen.screenHeight / 2, 0);
            break;
        }

        case 5:
            clearScreen();
            TileRenderer.setGraphics(backGraphics);
            spriteSheets[2].drawAnchored(0, 0, 0, 0, 0);
            spriteSheets[80].drawCells(0, 0, 0, 0);
            // Cell 0 is drawn first, then cell continueCode + 1, or cell 0 again when there is no
            // code.
            spriteSheets[80].drawCells(continueCode >= 0 ? continueCode + 1 : 0, 0, 0, 0);
            stateTimer = 3000;
            spriteSheets[2].releaseBuffers();
            resetFlags();
            listCount = 0;
            // listCount is the final loading step of state 5. Steps 0 to 3 are fixed, steps 4 to
            // listCount - 1 call loadNextStep, and step listCount enters state 3. With animFrames
            // 6, steps 4 to 9 load and step 10 finishes.
            listCount = animFrames + 4;
            break;

        case 11:
            clearScreen();
            listCursor = 0;
            listCount = 100;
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
                    cachedEntries[n] = null;
                    cachedFlags[n] = 0;
                }
                System.gc();
                animationFrames2 = null;
                sprites = null;
                player = null;
                target = null;
                actorSlots = null;
                spriteCount = 0;
                poolIndex = 0;
                actorPool = null;
                poolSize = 0;
                tileFlags = null;
                cursorTiles = null;
                collisionMap = null;
                System.gc();
            }
            playSound(0, true);
            break;

        default:
            break;
        }
        gameState = state;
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
            boardChanged = false;
            frameCounter++;
            phase++;
            if (cheatsEnabled)
            {
                if (cheatFlashTimer > 0)
                {
                    cheatFlashTimer--;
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
                            typedKeys[typedIndex++] = (char) (bit + 48);
                            if (typedIndex >= 10)
                            {
                                typedIndex = 0;
                            }
                            // The digit's pressed bit is cleared so that the digit is not handled
                            // again as a key later in this frame.
                            flagsPressed &= ~(1 << bit);
                        }
                    }
                    for (int word = 0; word < 6; word++)
                    {
                        String cheat = cheatCodes[word];
                        int length = cheat.length();
                        int pos;
                        // The code is compared backwards against the latest keys. With typedIndex
                        // 3 and a 4-character code, the last character is checked against
                        // typedKeys[(3 - 1 + 10) % 10] = typedKeys[2], the most recent press. pos
                        // ends at -1 only when every character matched.
                        for (pos = length - 1; pos >= 0
                                && cheat.charAt(pos) == typedKeys[(typedIndex - (length - pos) + 10) % 10]; pos--)
                        {
                        }
                        if (pos == -1)
                        {
                            cheatFlashTimer = 20;
                            // A match toggles that code's bit. The checks below test bits 4, 0 and
                            // 5, not which code just matched.
                            cheatFlags ^= 1 << word;
                            if (isCheatOn(4))
                            {
                                initLevel(0);
                                if (cheatsEnabled)
                                {
                                    // Bit 4 (0x10) is cleared again, so this code acts once per
                                    // entry.
                                    cheatFlags &= ~0x10;
                                }
                            }
                            else if (isCheatOn(0))
                            {
                                actionArg = 255;
                                deleteSaveData(1);
                            }
                            else if (isCheatOn(5))
                            {
                                // State 28 restores savedState and registers pendingObject again
                                // when it is left.
                                savedState = gameState;
                                pendingObject = DataReader.takePending();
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
                backBufferWidth = screenW;
                backBufferHeight = screenH;
                backGraphics = backBuffer.getGraphics();
                // One renderer per sheet index 0 to 80, so byteMap needs at least 81 entries.
                for (int n = 0; n < 81; n++)
                {
                    spriteSheets[n] = new TileRenderer(byteMap[n]);
                }
                loadArchive("/init.lib", 1);
                byte[] initData = entryData[2];
                // little-endian 32-bit values
                int idx = 0;
                int off = 0;
                while (idx < intData.length)
                {
                    // Four bytes per int, least significant first: 0x01, 0x02, 0x00, 0x00 gives
                    // 513. Entry 2 must hold at least 4 * intData.length bytes.
                    intData[idx] = initData[off] & 0xFF | (initData[off + 1] & 0xFF) << 8 |
                                   (initData[off + 2] & 0xFF) << 16 | (initData[off + 3] & 0xFF) << 24;
                    idx++;
                    off += 4;
                }
                DataReader.setMidlet(HPHBP_MIDlet.instance);
                stringCount = DataReader.readCount(entryData[0]);
                fontLabel = new ByteBuffer("");
                byte[] fontData = entryData[4];
                byte[] fontMap = entryData[3];
                currentImage = font = DataReader.buildImage(Image.createImage(fontData, 0, fontData.length),
                                                            fontMap);
                DataReader.register(font);
                activeColor = DataReader.wrap(createImageFromData(fontData, entryData[5]));
                byte[] iconData = entryData[7];
                byte[] iconMap = entryData[6];
                DataReader.register(currentImage =
                                            DataReader.buildImage(Image.createImage(iconData, 0, iconData.length),
                                                                  iconMap));
                DataReader.wrap(createImageFromData(iconData, entryData[8]));
                helpScreen.loadText(entryData[1]);
                Object[] fonts;
                (fonts = new Object[5])[0] = font;
                fonts[2] = activeColor;
                fonts[3] = font;
                fonts[4] = currentImage;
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
                if ((continueCode = DataReader.resolveCode(continueCode)) < 0)
                {
                    continueCode = -1 - continueCode;
                    setState(4);
                }
                else
                {
                    setState(1);
                }
                finishLoading();
                break;
            }

            case 1:
            {
                stateTimer = Math.max(stateTimer - frameDelta, 0);
                final TileRenderer renderer;
                if (((renderer = spriteSheets[1]).flags & 0x80) == 0)
                {
                    spriteSheets[0].releaseBuffers();
                    renderer.loadImage("/wb.png");
                    renderer.flags |= 0x80;
                }
                if (stateTimer == 0)
                {
                    setState(2);
                    break;
                }
                return;
            }

            case 2:
                stateTimer = Math.max(stateTimer - frameDelta, 0);
                // The archive read repeats on each frame while bit 0x80 of sheet 2 is clear.
                if ((spriteSheets[2].flags & 0x80) == 0)
                {
                    spriteSheets[1].releaseBuffers();
                    loadArchive("/s6.lib", 3);
                    spriteSheets[80].readGraphics((GameCanvas) null, 0);
                    spriteSheets[2].readGraphics((GameCanvas) null, 2);
                    releaseArchive();
                }
                if (stateTimer == 0)
                {
                    setState(5);
                    break;
                }
                return;

            case 3:
                stateTimer = Math.max(stateTimer - frameDelta, 0);
                if (!isTapped(16416) && stateTimer != 0)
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
                stateTimer = Math.max(stateTimer - frameDelta, 0);
                System.gc();
                try
                {
                    if (listCursor == 0)
                    {
                        loadBaseResources();
                    }
                    else if (listCursor == 1)
                    {
                        loadArchive("/sounds.lib", 1);
                        gameFlow.attach(instance);
                        soundClips = new byte[12][];
                        for (int n = 0; n < 12; n++)
                        {
                            soundClips[n] = entryData[n];
                        }
                        releaseArchive();
                        System.gc();
                    }
                    else if (listCursor == 2)
                    {
                        workBufferA = new int[2048];
                        workBufferB = new int[2048];
                        shadeTable = new byte[4096];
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
                                shadeTable[k] = (byte) value;
                            }
                        }
                        effectParams = new int[24];
                        pixelBuffer = new int[6144];
                        palettes = new int[24][256];
                        cycleCount = 0;
                        attrs = new short[180];
                        clipBaseX = 39398550;
                    }
                    else if (listCursor == 3)
                    {
                        loadArchive("/scripts.lib", 3);
                        animationFrames = new short[128][9];
                        bandIndex = 0;
                        activeEntities = new short[320][];
                        for (int i = 0; i < 128; i++)
                        {
                            final short[] row;
                            (row = animationFrames[i])[2] = 0;
                            row[0] = -1;
                        }
                        colorTable = new short[256];
                        // levelTable[0][0] up to [0][1] are sections, and [0][1] up to [7][1] are
                        // object sections. bandIndex counts both and becomes the first script
                        // index below.
                        for (int i = levelTable[0][0]; i < levelTable[0][1]; i++)
                        {
                            readSection((GameCanvas) null, i);
                            bandIndex++;
                        }
                        for (int i = levelTable[0][1]; i < levelTable[7][1]; i++)
                        {
                            readObjectSection((GameCanvas) null, i);
                            bandIndex++;
                        }
                        activeSprites = new short[16][];
                        gridTable = new short[32][];
                        groupCount = 0;
                        dataTable = new short[64][];
                        currentSlot = -1;
                        // There are 28 groups, each laid out as firstValue, entryCount, then a
                        // scriptIndex and value per entry. The group count must stay within
                        // gridTable's 32, and bandIndex within activeEntities' 320.
                        for (int i = 0; i < 28; i++)
                        {
                            final short slot = groupCount;
                            int scriptIndex = bandIndex;
                            short firstValue = readShort();
                            short entryCount = readShort();
                            short[] group = new short[2 + (entryCount << 1)];
                            gridTable[slot] = group;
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
                                activeEntities[scriptIndex] = script;
                                script[0] = -1;
                                for (int k = 1; k < length - 1; k++)
                                {
                                    script[k] = readShort();
                                }
                                script[length - 1] = -1;
                                pos += 2;
                                scriptIndex++;
                            }
                            bandIndex = scriptIndex;
                            groupCount++;
                        }
                        releaseArchive();
                    }
                    else if (listCursor < listCount)
                    {
                        loadNextStep();
                    }
                    else if (listCursor == listCount)
                    {
                        setState(3);
                        gameReady = true;
                        transferRecord(0, true);
                    }
                    listCursor++;
                }
                catch (Exception ex) { }
                System.gc();
                break;

            case 6:
                if (isTapped(98304))
                {
                    // 98304 is 32768 + 65536, and 32768 chooses sound on.
                    setSoundEnabled(isTapped(32768));
                    setTransition(0);
                    setState(26);
                }
                break;

            case 7:
                if (isHeld(16416))
                {
                    setTransition(0);
                    handleCommand(menuItems[menuStack[menuDepth]][menuSelection[menuDepth]]);
                }
                else if (isTapped(3332))
                {
                    int length = menuItems[menuStack[menuDepth]].length;
                    int dir = isTapped(1028) ? -1 : 1;
                    // Adding length keeps the index non-negative. Stepping back from 0 in a 5-item
                    // menu gives (-1 + 0 + 5) % 5 = 4.
                    menuSelection[menuDepth] = (dir + menuSelection[menuDepth] + length) % length;
                    // skip entries that are hidden or not available
                    for (short item = menuItems[menuStack[menuDepth]][menuSelection[menuDepth]];
                         item < 0 ||
                         item == 225 && !helpScreen.isAvailable() ||
                         item == 228 && bestIndex == -1 && actionArg == 1 ||
                         isItemHidden(item);
                         item = menuItems[menuStack[menuDepth]][menuSelection[menuDepth]])
                    {
                        // Every menu needs at least one item the skip test lets through, or this
                        // loop never ends.
                        menuSelection[menuDepth] = (dir + menuSelection[menuDepth] + length) % length;
                    }
                    setTransition(0);
                }
                else if (isTapped(98304))
                {
                    // Each menu has two soft-key commands at index menuStack * 2, and the second
                    // is used when 65536 is tapped. 291 runs the highlighted item, and zero or
                    // below does nothing.
                    short command = softKeyCommands[(menuStack[menuDepth] << 1) + (isTapped(65536) ? 1 : 0)];
                    setTransition(0);
                    if (command == 291)
                    {
                        handleCommand(menuItems[menuStack[menuDepth]][menuSelection[menuDepth]]);
                    }
                    else if (command > 0)
                    {
                        handleCommand(command);
                    }
                }
                setTransition(0);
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
                        startGame(0);
                        return;
                    }
                    setState(7);
                    setTransition(0);
                }
                break;

            case 9:
                if (isTapped(49184))
                {
                    // Script, animation and grid tables are cleared before destroyApp(true) so
                    // that the gc calls can reclaim them.
                    clearSlotStates();
                    if (activeEntities != null)
                    {
                        for (int n = 0; n < bandIndex; n++)
                        {
                            activeEntities[n] = null;
                        }
                    }
                    bandIndex = 0;
                    if (animationFrames != null)
                    {
                        for (int n = 0; n < 128; n++)
                        {
                            animationFrames[n] = null;
                        }
                        animationFrames = null;
                    }
                    activeEntities = null;
                    colorTable = null;
                    System.gc();
                    releaseAll();
                    if (gridTable != null)
                    {
                        for (int n = 0; n < 32; n++)
                        {
                            gridTable[n] = null;
                        }
                    }
                    groupCount = 0;
                    activeSprites = null;
                    gridTable = null;
                    System.gc();
                    HPHBP_MIDlet.instance.destroyApp(true);
                    setTransition(0);
                    return;
                }
                if (isTapped(65536))
                {
                    setState(7);
                    setTransition(0);
                }
                break;

            case 10:
                if (isHeld(49184))
                {
                    setTransition(0);
                    // Fire pages forward. Past the last page the level starts from entry 3 of its
                    // 9-short header.
                    if (pageIndex < pageCount - 1)
                    {
                        pageIndex++;
                        return;
                    }
                    gameFlow.reset();
                    selectTile(levelHeaders[levelIndex * 9 + 3], false);
                    return;
                }
                if (isHeld(16) && pageIndex > 0)
                {
                    setTransition(0);
                    pageIndex--;
                }
                break;

            case 11:
                try
                {
                    if (phase == 0)
                    {
                        // Integer.MIN_VALUE marks no active slot, so nothing is saved. The new
                        // slot comes from bestFlags.
                        if (activeSlot != Integer.MIN_VALUE)
                        {
                            saveState(true);
                        }
                        activeSlot = bestFlags;
                        cursorTiles = null;
                        tileFlags = null;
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
                        poolIndex = 0;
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
                        cycleCount = 0;
                        clipBaseX = 39398550;
                        effectCount = 0;
                        setMinBounds(0, 0);
                        // In state 11 listCursor is a progress value: 5, 10, 15, then 15 + 80 *
                        // (phase - 3) / animFrames, then 100. With animFrames 8, phase 7 gives 55.
                        listCursor = 5;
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
                        loadLevel(bestTier);
                        listCursor = 10;
                        break;
                    }
                    if (phase == 2)
                    {
                        loadScene(bestTimer);
                        resetFlags();
                        listCursor = 15;
                        break;
                    }
                    // Each phase from 3 to 2 + animFrames runs one loading step. With animFrames 0
                    // this branch is never reached, so no division by zero occurs.
                    if (phase < 3 + animFrames)
                    {
                        loadNextStep();
                        listCursor = 15 + 80 * (phase - 3) / animFrames;
                        break;
                    }
                    if (phase == 3 + animFrames)
                    {
                        for (int n = 0; n < spriteCount; n++)
                        {
                            sprites[n].prepare();
                        }
                        clearFlags(15);
                        resetRound();
                        resetPathState();
                        selectedItem = -1;
                        if (currentLevel == 13)
                        {
                            addActor(player);
                            addActor(allocActor(201));
                            centerOnPlayer(true);
                            for (int n = 0; n < spriteCount; n++)
                            {
                                sprites[n].activate();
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
                            centerOn(Screen.screenWidth / 2, Screen.screenHeight / 2);
                        }
                        listCursor = 100;
                        break;
                    }
                    if (phase == 4 + animFrames)
                    {
                        // Level 7 goes to the menu, and other levels enter their play phase.
                        if (currentLevel != 7)
                        {
                            enterPhase(false, currentLevel, true);
                            break;
                        }
                        centerOn(326, 300);
                        // The camera move to (326, 300) is completed within this frame, before the
                        // menu opens.
                        while (busy)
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
                player.aim(attackX, attackY, attackDir);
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
                        sprites[n].activate();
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
                    secondPileSize = 2;
                    firstPileSize = 1;
                    enterState(7);
                }
                // Outside phase 7, a tap on mask 4227072 sets flag 5 and skips the rest of the
                // frame.
                if (phase2 != 7 && isTapped(4227072))
                {
                    setFlag(5);
                    return;
                }
                switch (phase2)
                {
                case 0:
                    if (phaseTimer == 0)
                    {
                        // Cursor 0 has no previous card to compare with, so the first deal moves
                        // straight to 1 and deals again.
                        if (sequenceCursor == 0)
                        {
                            sequenceCursor++;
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
                    // When the timer reaches reactionTime before a tap, phase 2 resolves the card
                    // instead of phase 3.
                    if (reactionTime == phaseTimer)
                    {
                        enterState(2);
                        return;
                    }
                    if (phaseTimer == 0)
                    {
                        if (++sequenceCursor < sequenceLength)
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
                        // A matching pair sends phase 2 to 6, which adds the card to firstPile,
                        // and phase 3 to 5, which adds it to secondPile. A mismatch goes to 4 and
                        // adds to neither.
                        if (cardSequence[sequenceCursor] == cardSequence[sequenceCursor - 1])
                        {
                            enterState(phase2 == 2 ? 6 : 5);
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
                        if (phase2 == 6)
                        {
                            firstPile[firstPileSize++] = cardSequence[sequenceCursor];
                        }
                        else if (phase2 == 5)
                        {
                            secondPile[secondPileSize++] = cardSequence[sequenceCursor];
                        }
                        // remove the matched pair from the sequence
                        System.arraycopy(cardSequence, sequenceCursor + 1, cardSequence, sequenceCursor - 1,
                                         sequenceLength - sequenceCursor - 1);
                        sequenceLength -= 2;
                        if (--sequenceCursor < sequenceLength)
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
                        selectTile(code, true);
                    }
                    break;

                default:
                    break;
                }
                break;

            case 17:
                updateFlagActions();
                processActions();
                if (phase2 != 5 && phase2 != 4 && isTapped(4227072))
                {
                    setFlag(5);
                    return;
                }
                updateAll();
                if (isCheatOn(2))
                {
                    setPhase(4);
                }
                switch (phase2)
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
                            activeUnit = actor;
                            break;
                        }
                    }
                    activeUnit.setHighlighted(true);
                    setPhase(1);
                    return;
                }

                case 1:
                    for (int dir = 0; dir < 4; dir++)
                    {
                        if (isTapped(16416) && altSprite != activeUnit)
                        {
                            setTransition(0);
                            activeUnit.setRevealed(true);
                            playSound(10, false);
                            if (altSprite != null)
                            {
                                setPhase(2);
                            }
                            else
                            {
                                altSprite = activeUnit;
                            }
                        }
                        else if (isTapped(Sprite.dirKeys[dir]))
                        {
                            Sprite nearest = null;
                            int nearestDistance = 0;
                            for (int n = 0; n < spriteCount; n++)
                            {
                                final Sprite other;
                                if ((other = sprites[n]).type == 27 && other != activeUnit)
                                {
                                    int dx = other.x - activeUnit.x;
                                    int dy = other.y - activeUnit.y;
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
                                activeUnit.setHighlighted(false);
                                activeUnit = nearest;
                                nearest.setHighlighted(true);
                                setTransition(0);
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
                        if (altSprite.tags[1] == activeUnit.tags[1])
                        {
                            bonusScore += bonusStep;
                            bonusStep += 10;
                            int savedX = activeUnit.x;
                            int savedY = activeUnit.y;
                            removeActor(activeUnit);
                            removeActor(altSprite);
                            activeUnit = null;
                            pickTarget(savedX, savedY, 6);
                            return;
                        }
                        bonusStep = 10;
                        // A tile whose tags[2] is 0 is not turned back. It is removed and becomes
                        // a blast centre for phase 3, and an actor 200 is spawned at the screen
                        // centre.
                        if (activeUnit.tags[2] == 0)
                        {
                            firstTarget = activeUnit;
                            removeActor(activeUnit);
                            activeUnit = null;
                            final Sprite actor;
                            (actor = allocActor(200)).setPosition(Screen.screenWidth >> 1, Screen.screenHeight >> 1);
                            addActor(actor);
                            setPhase(3);
                        }
                        else
                        {
                            activeUnit.setRevealed(false);
                        }
                        if (altSprite.tags[2] == 0)
                        {
                            secondTarget = altSprite;
                            removeActor(altSprite);
                            altSprite = null;
                            final Sprite actor;
                            (actor = allocActor(200)).setPosition(Screen.screenWidth >> 1, Screen.screenHeight >> 1);
                            addActor(actor);
                            setPhase(3);
                        }
                        else
                        {
                            altSprite.setRevealed(false);
                            altSprite = null;
                        }
                        if (phase2 == 2)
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
                                if (firstTarget != null)
                                {
                                    int dx = firstTarget.x - actor.x;
                                    int dy = firstTarget.y - actor.y;
                                    if (dx * dx + dy * dy < radius * radius)
                                    {
                                        removeActor(actor);
                                        final Sprite other;
                                        (other = allocActor(200)).setPosition(Screen.screenWidth >> 1, Screen.screenHeight >> 1);
                                        addActor(other);
                                        // n is stepped back so the same index is checked again
                                        // after removeActor.
                                        n--;
                                        continue;
                                    }
                                }
                                if (secondTarget != null)
                                {
                                    int dx = secondTarget.x - actor.x;
                                    int dy = secondTarget.y - actor.y;
                                    if (dx * dx + dy * dy < radius * radius)
                                    {
                                        removeActor(actor);
                                        final Sprite other;
                                        (other = allocActor(200)).setPosition(Screen.screenWidth >> 1, Screen.screenHeight >> 1);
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
                        if (firstTarget != null)
                        {
                            px = firstTarget.x;
                            py = firstTarget.y;
                        }
                        firstTarget = null;
                        secondTarget = null;
                        pickTarget(px, py, 5);
                        return;
                    }
                    break;
                }

                case 4:
                case 5:
                    if (isTapped(32768))
                    {
                        if (phase2 == 4)
                        {
                            // Only a finish in phase 4 counts toward completedCount.
                            completedCount++;
                        }
                        matchStreak = 0;
                        final int code = getSlotCode();
                        activeSlot = Integer.MIN_VALUE;
                        selectTile(code, true);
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
                if (phase2 != 5 && isTapped(4227072))
                {
                    setFlag(5);
                    return;
                }
                switch (phase2)
                {
                case 0:
                {
                    final Sprite actor = allocActor(3);
                    paintRegion(cameraX, cameraY, Screen.bufferWidth, Screen.bufferHeight);
                    actor.timer = 40;
                    actor.x = cameraX + (Screen.screenWidth >> 1);
                    actor.y = cameraY + (Screen.screenHeight >> 1);
                    actor.phase = 0;
                    actor.frame = 0;
                    addActor(actor);
                    paintRegion(cameraX, cameraY, Screen.bufferWidth, Screen.bufferHeight);
                    setShotPhase(1);
                    return;
                }

                case 1:
                {
                    if (isCheatOn(2))
                    {
                        firstScore = 2;
                        secondScore = 1;
                        setShotPhase(5);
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
                        if ((aimSpeed += turn) > 6144)
                        {
                            aimSpeed = 6144;
                        }
                        else if (aimSpeed < -6144)
                        {
                            aimSpeed = -6144;
                        }
                    }
                    else if (Math.abs(aimSpeed >>= 1) < 512)
                    {
                        aimSpeed = 0;
                    }
                    aimAngle += aimSpeed;
                    if (aimSpeed != 0)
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
                        setShotPhase(2);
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
                        // nextPhase records whose turn follows once the balls settle in phase 4: 3
                        // after the playerBall shot, 1 after the opponentBall shot.
                        nextPhase = 3;
                        setShotPhase(4);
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
                        if (gameVariant == 0)
                        {
                            int[] data = balls;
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
                            int spread = 7 * (4 - difficulty) / 4;
                            dx += randomRange(-spread, spread);
                            dy += randomRange(-spread, spread);
                            // At difficulty 2 the minimum speed is 1728, and the shot may be up to
                            // 384 faster.
                            int minSpeed = 1152 + difficulty * 288;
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
                            nextPhase = 1;
                            setShotPhase(4);
                            break;
                        }
                        if (gameVariant == 1)
                        {
                            int direction = randomRange(0, 360);
                            int minSpeed = 7 * (4 - difficulty);
                            int speed = randomRange(minSpeed, minSpeed + 7);
                            int vx = sinDegrees(direction) * speed >> 6;
                            int vy = cosDegrees(direction) * speed >> 6;
                            steerToward(opponentBall, vx, vy);
                            nextPhase = 1;
                            setShotPhase(4);
                            break;
                        }
                        if (gameVariant == 2)
                        {
                            int[] data = balls;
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
                                int spread = 7 * (4 - difficulty) / 4;
                                dx += randomRange(-spread, spread);
                                dy += randomRange(-spread, spread);
                                int minSpeed = 1152 + difficulty * 288;
                                int speed = randomRange(minSpeed, minSpeed + 384);
                                int scale = 0;
                                if (dx != 0 || dy != 0)
                                {
                                    scale = (speed << 10) / approxDistance(dx, dy);
                                }
                                setOffset(opponentBall, dx * scale >> 10, dy * scale >> 10);
                            }
                            nextPhase = 1;
                            setShotPhase(4);
                            break;
                        }
                        if (gameVariant == 3)
                        {
                            int direction;
                            // At difficulty 0 or 1 only half of the circle of directions is used.
                            if (difficulty <= 1)
                            {
                                direction = randomRange(0, 180);
                            }
                            else
                            {
                                direction = randomRange(0, 360);
                            }
                            // 3584 >> 10 is 3, so minSpeed runs from 22 at difficulty 0 down to 10
                            // at difficulty 4.
                            int minSpeed = 10 + (3584 >> 10) * (4 - difficulty);
                            int speed = randomRange(minSpeed, minSpeed + 7);
                            int vx = sinDegrees(direction) * speed >> 6;
                            int vy = -cosDegrees(direction) * speed >> 6;
                            steerToward(opponentBall, vx, vy);
                            nextPhase = 1;
                            setShotPhase(4);
                            return;
                        }
                    }
                    return;

                case 4:
                {
                    int anyContact = 0;
                    // Four physics substeps run per frame. contactMatrix holds one flag per
                    // ordered pair, ballCount * ballCount in all, and is cleared only when the
                    // previous substep recorded a contact.
                    for (int step = 0; step < 4; step++)
                    {
                        if (contactsDirty)
                        {
                            contactsDirty = false;
                            int cells = ballCount * ballCount;
                            for (int n = 0; n < cells; n++)
                            {
                                contactMatrix[n] = 0;
                            }
                        }
                        // move every ball and apply friction
                        for (int ball = 0; ball < ballCount; ball++)
                        {
                            int base = ball * 6;
                            if (balls[base + 5] >= 0)
                            {
                                int vx = balls[base + 2];
                                int vy = balls[base + 3];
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
                                    balls[base + 2] = newVx;
                                    balls[base + 3] = newVy;
                                    balls[base] += newVx;
                                    balls[base + 1] += newVy;
                                }
                            }
                        }
                        // resolve collisions until no new contact occurs
                        int collided;
                        // Each pass that finds a contact marks a new pair in contactMatrix. A
                        // marked pair is skipped until the matrix is cleared at the next substep,
                        // so the loop ends after at most ballCount * (ballCount - 1) / 2 contacts.
                        // A ball takes only its first new contact per pass, because of the break
                        // below.
                        do
                        {
                            collided = 0;
                            for (int ball = 0; ball < ballCount; ball++)
                            {
                                int[] data = balls;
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
                                            contactMatrix[ball * ballCount + other] == 0)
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
                                                    contactsDirty = true;
                                                    contactMatrix[ball * ballCount + other] = 1;
                                                    contactMatrix[other * ballCount + ball] = 1;
                                                    found = 1;
                                                    // step back to the moment of impact
                                                    int t = (7167 - distance) * distance /
                                                            (((vx1 - vx2) * dx >> 10) + ((vy1 - vy2) * dy >> 10));
                                                    int ax = x1 - (vx1 * t >> 10);
                                                    int ay = y1 - (vy1 * t >> 10);
                                                    int bx = x2 - (vx2 * t >> 10);
                                                    int by = y2 - (vy2 * t >> 10);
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
                                                    data[base] = ax + (newVx1 * t >> 10);
                                                    data[base + 1] = ay + (newVy1 * t >> 10);
                                                    data[otherBase] = bx + (newVx2 * t >> 10);
                                                    data[otherBase + 1] = by + (newVy2 * t >> 10);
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
                    int[] data = balls;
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
                            if ((Math.abs(bx) - 3584) >> 10 > Screen.screenWidth >> 1 ||
                                (Math.abs(by) - 3584) >> 10 > Screen.screenHeight >> 1)
                            {
                                setOffset(n, 0, 0);
                            }
                        }
                    }
                    if (gameVariant == 3)
                    {
                        data = balls;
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
                    data = balls;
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
                        if (gameVariant == 0)
                        {
                            data = balls;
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
                            // out, in which case the other side scores it. nextPhase 3 means
                            // playerBall shot, and 1 means opponentBall shot.
                            if (pocketedCount != 0)
                            {
                                if (nextPhase == 3)
                                {
                                    if (playerOut != 0)
                                    {
                                        secondScore += pocketedCount;
                                    }
                                    else
                                    {
                                        firstScore += pocketedCount;
                                    }
                                }
                                else if (nextPhase == 1)
                                {
                                    if (opponentOut == 0)
                                    {
                                        secondScore += pocketedCount;
                                    }
                                    else
                                    {
                                        firstScore += pocketedCount;
                                    }
                                }
                            }
                            if (playerOut != 0)
                            {
                                resetPlayerBall(playerBall);
                                aimAngle = 90 << 10;
                                aimSpeed = 0;
                            }
                            if (opponentOut != 0)
                            {
                                resetOpponentBall(opponentBall);
                            }
                        }
                        else if (gameVariant != 1 && gameVariant != 3)
                        {
                            if (gameVariant == 2)
                            {
                                data = balls;
                                for (int n = 0; n < ballDataLength; n += 6)
                                {
                                    int team;
                                    if ((team = data[n + 5]) >= 0)
                                    {
                                        // Variant 2 removes balls beyond 50 pixels. A team 1 ball
                                        // leaving scores for secondScore, a team 2 ball for
                                        // firstScore.
                                        if (Math.abs(approxDistance(data[n], data[n + 1])) >= 50 << 10)
                                        {
                                            if (team == 1)
                                            {
                                                secondScore++;
                                            }
                                            else if (team == 2)
                                            {
                                                firstScore++;
                                            }
                                            data[n + 5] = -1;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            data = balls;
                            // Variants 1 and 3 recompute both scores from scratch every time the
                            // balls settle.
                            firstScore = 0;
                            secondScore = 0;
                            int originX = 0;
                            int originY = 0;
                            if (gameVariant == 1)
                            {
                                // Variant 1 measures distances from ball 0, variant 3 from the
                                // centre.
                                originX = data[0];
                                originY = data[1];
                            }
                            // pairs of distance to the target and team
                            int[] ranking = new int[throwCount << 1];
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
                                    firstScore += used - n >> 1;
                                }
                                else if (ranking[n + 1] == 2)
                                {
                                    secondScore += used - n >> 1;
                                }
                            }
                        }
                        boolean finished;
                        if (gameVariant == 0)
                        {
                            // The game ends at ten points in total, or once the lead exceeds the
                            // points left. At 6 to 1, 3 points remain and the lead of 5 ends it.
                            finished = firstScore + secondScore >= 10 ||
                                       Math.abs(firstScore - secondScore) > 10 - secondScore - firstScore;
                        }
                        else if (gameVariant == 1)
                        {
                            finished = throwCount == 8;
                        }
                        else if (gameVariant == 2)
                        {
                            finished = secondScore == 4 || firstScore == 4;
                        }
                        else if (gameVariant == 3)
                        {
                            finished = throwCount == 20;
                        }
                        else
                        {
                            finished = false;
                        }
                        if (finished)
                        {
                            nextPhase = 5;
                        }
                        setShotPhase(nextPhase);
                        return;
                    }
                    break;
                }

                case 5:
                    if (isTapped(4227072))
                    {
                        final int code = getSlotCode();
                        activeSlot = Integer.MIN_VALUE;
                        selectTile(code, true);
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
                    setTransition(0);
                    optionCursor = 0;
                    setState(7);
                }
                updateOptions();
                setTransition(0);
                updateAll();
                break;

            case 21:
                if (isTapped(98304))
                {
                    // Only 32768 deletes the save. Either key returns to the options.
                    if (isTapped(32768))
                    {
                        deleteSaveData(1);
                        optionCursor = 0;
                    }
                    setTransition(0);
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
                    setTransition(0);
                    setState(7);
                }
                updateList();
                setTransition(0);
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
                startGame(7);
                selectTile(122, false);
                currentLevel = 7;
                break;

            case 27:
                if (isTapped(65536))
                {
                    setTransition(0);
                    setState(7);
                    return;
                }
                if (isTapped(1028))
                {
                    setTransition(0);
                    // scrollLine is 1-based, and paging up stops at line 1. Paging down stops so
                    // that the last page is full: with 30 lines and 8 per page, line 20 moves to
                    // 23, showing lines 23 to 30.
                    if (scrollLine > pageLines)
                    {
                        scrollLine -= pageLines;
                    }
                    else
                    {
                        scrollLine = 1;
                    }
                }
                if (isTapped(2304))
                {
                    setTransition(0);
                    if (scrollLine + 2 * pageLines - 1 < totalLines)
                    {
                        scrollLine += pageLines;
                    }
                    else
                    {
                        scrollLine = totalLines - pageLines + 1;
                    }
                }
                setTransition(0);
                updateAll();
                break;

            case 28:
                // In the debug state 32768 flips debugToggle, and 65536 restores the saved state
                // and the pending object.
                if (isPressed(32768))
                {
                    if (debugToggle == 0)
                    {
                        debugToggle = 1;
                    }
                    else
                    {
                        debugToggle = 0;
                    }
                }
                if (isPressed(65536))
                {
                    DataReader.register(pendingObject);
                    setState(savedState);
                }
                // Returns here so that no other state logic runs while the debug state is active.
                return;

            default:
                return;
            }
        }
        catch (Exception ex) { }
    }
}
