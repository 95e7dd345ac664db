package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas
        implements GameListener, Runnable, Screen {

    private static boolean paused = false;

    static int keyState;

    private static long fileOffset;

    private static int phaseTimer;
    private static int phaseStep;
    private static int currentLevel;

    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int bufferIndex;
    private static InputStream dataStream;
    private static int cursorX;
    private static byte[] buffer;
    private static int bufferPos;

    private static byte[][] tileData = new byte[4][];
    private static int frameCounter2;

    static Sprite[] sprites = null;
    static int spriteCount = 0;

    static Sprite player;
    static Sprite target;
    static int eventCode;

    private static boolean dirty = false;
    private static ByteBuffer bufferHolder = new ByteBuffer();

    private static short[] cosTable = new short[64];
    private static int cameraX2;
    private static int activeEvents;
    static byte[] byteBuffer;
    private static short[] frameDelays;
    private static int[] drawOrderA;
    private static short[][] entityTable;

    private static int[] curveY0;


    private static int[] colorBuffer;
    private static int[] scratch;

    public static Object  font;

    private static byte[] byteRow;
    private static short[] levelHeaders;
    private static short[][] levelTable;

    /** Active level index */
    static int levelIndex;
    public static final byte[][] byteTables;
    static int activeSlot;
    private static int bestFlags;
    private static int bestTier;
    private static int bestTimer;
    private static int iconFlags;
    private static short[] cursorTiles;
    private static byte[] byteTableJ;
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
    private static byte[] byteBufferP;
    private static byte[][] byteRows;
    private static byte[] byteBufferQ;

    static short entityCounter;

    private static int edgeCount;
    private static short edgeCount2;
    private static short[] edgeTable;
    private static int colorCount;
    private static int[] colorTable2;
    private static int[] heapData;
    private static int[][] cacheInts;

    private static short[] animationFrames2;
    private static byte[][] byteRowsF;
    private static int dragTier;
    private static int dragLimit;
    private static int dragStep;
    private static int dragTimer;
    private static boolean flagP6;
    private static int dragCursor;
    private static short comboCount;
    private static short deathCount;
    private static short counterA;
    private static short counterB;
    public static short counterC;
    private static short counterD;









    private static int loadLevel(int levelNo) {
        fillByteArray(byteBuffer, (byte) 0);
        cameraX2 = 0;
        activeEvents = 0;
        eventCode = 0;
        player = null;
        target = null;
        activeSlot = Integer.MIN_VALUE;
        levelIndex = levelNo;
        try {
            int headerBase = levelIndex * 9;
            if (levelIndex != 7) {
                // Level 7 has no scripts, so the script sections stay as they were.
                loadArchive ("/scripts.lib", 3);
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
            loadArchive ("/gates.lib", 3);
            // Read color palette from gates.lib: [b,g,r] per entry, keeping up to 24 distinct colors
            short entryA;
            // Level headers are 9 shorts each: 0 palette, 1 edges, 2 short table, 4 spawn ID, 5
            // drag tier, 6 text, 8 UI entry; -1 means absent.
            int sizeA = entrySize (entryA = levelHeaders[headerBase]);
            seekEntry (entryA);
            colorCount = 0;
            // Entries are 3 bytes in b, g, r order; repeated colors are stored once and any beyond
            // the 24th distinct one are dropped.
            for (int i = 0; i < sizeA; i += 3) {
                int b1 = readByte() & 0xFF;
                int g1 = readByte() & 0xFF;
                int r1 = readByte() & 0xFF;
                // Encode RGB into 24-bit int key: r<<16 | g<<8 | b
                int key = (r1 << 16) | (g1 << 8) | b1;
                int j;
                for (j = 0; j < colorCount; j++) {
                    if (colorTable2[j] == key) break;
                }
                if (j == colorCount && colorCount < 24) {
                    colorTable2[j] = key;
                    colorCount++;
                }
            }
            // Pre-generate 256-step ramp for each unique color
            for (int i = 0; i < colorCount; i++) {
                int r1 = (colorTable2[i] >> 16) & 0xFF;
                int g1 = (colorTable2[i] >> 8) & 0xFF;
                int b1 = colorTable2[i] & 0xFF;
                int gg = g1;
                int rr = r1;
                int idx = i;
                // Each color owns 256 consecutive heapData entries starting at i * 256, so
                // heapData needs 24 * 256 entries.
                int base = i << 8;
                for (int k = 0; k < 256; k++) {
                    // scale each channel by k/255, pack as r<<18|g<<9|b
                    int rv = (rr * k) / 255;
                    int gv = (gg * k) / 255;
                    int bv = (b1 * k) / 255;
                    heapData[base + k] = (rv << 18) | (gv << 9) | bv;
                    cacheInts[idx][k] = (rv << 18) | (gv << 9) | bv;
                }
            }
            // Read the level's 7-byte edge records from gates.lib
            short entryB;
            if ((entryB = levelHeaders[headerBase + 1]) != -1) {
                int sizeB = entrySize (entryB);
                seekEntry (entryB);
                edgeCount = 0;
                edgeCount2 = 0;
                // Each record is 7 bytes: short, byte, short, short. It becomes 4 shorts in
                // edgeTable, with the byte replaced by the code of the slot it indexes.
                for (int i = 0; i < sizeB; i += 7) {
                    short v1 = readShort();
                    byte v2 = readByte();
                    short v3 = readShort();
                    short v4 = readShort();
                    short s3 = v3;
                    byte b1 = v2;
                    short s4 = v1;
                    int e = edgeCount2 << 2;
                    edgeTable[e] = (short) s4;
                    edgeTable[e + 1] = (short) byteTables[levelIndex][b1 * 3];
                    edgeTable[e + 2] = (short) s3;
                    edgeTable[e + 3] = (short) v4;
                    edgeCount2++;
                }
            }
            // Read the level's short table from gates.lib
            if (levelHeaders[headerBase + 2] != -1) {
                short s3 = levelHeaders[headerBase + 2];
                seekEntry (s3);
                // An odd trailing byte is not read.
                animationFrames2 = new short[entrySize (s3) >> 1];
                for (int i = 0; i < animationFrames2.length; i++) {
                    animationFrames2[i] = readShort();
                }
            }
            releaseArchive();
            short s3;
            if ((s3 = levelHeaders[headerBase + 8]) != -1) {
                UiKit.loadEntry (s3);
            }
            // Spawn the level's initial entity if configured
            short s4;
            // Only positive IDs spawn; the tick runs the new entity once before the level starts.
            if ((s4 = levelHeaders[headerBase + 4]) > 0) {
                spawnEntity (s4, 0, 0, 0, 0);
                tickAll();
            }
            System.gc();
            return headerBase;
        } catch (Exception ex) {
            return -1;
        }
    }

    private static void startLevel(int nextLevel) {
        if (levelIndex != 7) {
            int levelNo = levelIndex;

            // release level sections
            if (activeEntities != null && levelNo >= 0) {
                // Nulls the same range that loadLevel filled, one bandIndex step per section.
                int i = levelTable[levelNo + 1][0];
                while (i < levelTable[levelNo + 1][1]) {
                    activeEntities[i] = null;
                    i++;
                    bandIndex --;
                }
            }

            // clear slot states
            clearSlotStates();
        }

        // release cached data
        if (nextLevel != 7) {
            if (byteRowsF[0] != null) {
                byteRowsF[0] = null;
            }
            System.gc();
        }

        // initialize sprites
        initActorPool();

        // reset game state
        flagP6 = true;
        dragCursor = 0;

        // reset game counters
        comboCount = 0;
        deathCount = 0;
        counterA = 0;
        counterB = 0;
        counterC = 0;
        counterD = 0;

        // load the level, then lay out its text into pages
        int headerBase = loadLevel(nextLevel);
        // Uses loadLevel's header offset, so the level must have loaded.
        dragTier = levelHeaders[headerBase + 5];
        if (levelHeaders[headerBase + 6] >= 0) {
            UiKit.loadText (levelHeaders[headerBase + 6], bufferHolder);
            UiKit.setFont (font);
            int b1 = UiKit.getLineHeight();
            UiKit.wrapText (bufferHolder, cosTable, Config.screenWidth, (short) 124);
            short s1;
            // cosTable[0] is taken as the wrapped line count and capped at the lines that fit on
            // one screen.
            dragLimit = Math.min (s1 = cosTable[0], Config.screenHeight / b1);
            // Page count rounded up: 25 lines at 10 per screen gives 3 pages.
            dragTimer = (s1 + dragLimit - 1) / dragLimit;
            dragStep = 0;
        }
        setState (10);
    }

    /**
     * Writes the state of the active slot into its byte row.
     * Active sprites are first moved to their own save positions (or to the tail
     * of the pool when they have none); the pool order is restored afterwards.
     */
    private static void saveState(boolean force) {
        boolean save = force;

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
            if (sp.isActive()) {
                int dest;
                if ((dest = sp.saveSlot - 1) < 0) {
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
        selectBuffer (0, byteBufferP, 0);

        // mark active slot as saved
        if (save) {
            // Once a slot is marked saved, later non-forced saves still write its frames.
            byteBufferQ[activeSlot] = 1;
        }

        if (save || byteBufferQ [activeSlot] == 1) {
            for (int i = 0; i < 128; i++) {
                short[] frame;
                short flag;
                // Only frames in states 1, 2 or 3 are written, each as its index byte and then all
                // its shorts; a -1 byte ends the list.
                if ((flag = (frame = animationFrames[i])[2]) == 1 || flag == 2 || flag == 3) {
                    writeByte ((byte) i);
                    for (int j = 0; j < frame.length; j++) {
                        writeShort (frame[j]);
                    }
                }
            }
        }

        writeByte ((byte) -1);

        // write sprites in their save positions
        for (int i = 0; i < entityCounter; i++) {
            Sprite sp;
            if ((sp = sprites[i]) != null && sp.isActive()) {
                sp.writeState ((GameCanvas) null);
            } else {
                writeByte ((byte) -1);
            }
        }

        // write sprites moved to the tail
        writeShort ((short) removed);
        for (int i = 130 - removed; i < 130; i++) {
            sprites[i].writeState ((GameCanvas) null);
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
        // Each row of byteTables holds 3 bytes per slot: a code, then two coordinates.
        return byteTables[levelIndex][activeSlot * 3];
    }

    private static void selectTile(int code, boolean animate) {
        int levelNo = levelIndex;
        int key = code;
        int found;
        byte[] table = byteTables[levelNo];
        int pos = 0;
        while (true) {
            // Scans only every third byte, the slot codes. Integer.MIN_VALUE means no slot has
            // this code.
            if (pos >= table.length) {
                found = Integer.MIN_VALUE;
                break;
            }
            if (table[pos] == key) {
                found = pos / 3;
                break;
            }
            pos += 3;
        }
        // Set even when nothing is found, so a failed lookup leaves MIN_VALUE here.
        bestFlags = found;
        if (found == Integer.MIN_VALUE) {
            return;
        }
        byte[] table2 = byteTables[levelIndex];
        // already the active slot
        if (bestFlags == activeSlot) {
            // Choosing the active slot again skips the move and goes straight to phase 12.
            currentLevel = 13;
            enterPhase(true, 12, true);
            return;
        }
        int off = bestFlags * 3;
        setTarget (table2[off + 1], table2[off + 2], 13, animate);
    }

    private static void setTarget(int x, int y, int phaseNo, boolean animate) {
        bestTier = x;
        bestTimer = y;
        currentLevel = phaseNo;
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
        setTransition(1);
        // Needs a player and a valid activeSlot.
        player.setMode (0);
        // Keeps the cleared slot's index before activeSlot is reset.
        bestFlags = activeSlot;
        byteRows[activeSlot] = null;
        // Clearing the saved flag stops saveState from writing frames for this slot until the next
        // forced save.
        byteBufferQ [activeSlot] = 0;
        activeSlot = Integer.MIN_VALUE;
        playSound (2, false);
        enterPhase(true, 11, true);
    }

    private static void loadTileMap(int index) {
        try {
            loadArchive("/tilemap.lib", 3);
            seekEntry(index);
            activeRenderer = byteRow[readByte()];
            cursorTiles = new short[iconFlags = readByte() & 0xFF];
            for (int i = 0; i < iconFlags; i++) {
                cursorTiles[i] = readShort();
            }
            mapLayer = readByte() & 0xFF;
            mapHeight = readByte() & 0xFF;
            mapArea = mapLayer * mapHeight;
            // Tiles are 32 pixels and collision cells a quarter tile. A 10 by 6 map is 320 by 192
            // pixels with 40 by 24 = 960 cells.
            mapWidth = mapLayer << 5;
            mapHeight2 = mapHeight << 5;
            setViewAnchor(mapWidth, mapHeight2);
            // 2 bytes per tile.
            byteTableJ = readBytes (mapArea << 1, new byte[mapArea << 1], 0);
            cellWidth = mapLayer << 2;
            cellHeight = mapHeight << 2;
            fillByteArray(collisionMap = new byte[cellCount = cellWidth * cellHeight], (byte) 0);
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
        if (animationFrames != null) {
            for (int i = 0; i < 128; i++) {
                short[] frame;
                if ((frame = animationFrames[i]) != null) {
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
        int bytes = (entrySize(index) >> 1) << 1;
        if (bufferIndex < 0) {
            cursorX += bytes;
            // With no buffer selected the data comes from the stream; otherwise only the buffer
            // position moves.
            dataStream.skip(bytes);
        } else {
            bufferPos += bytes;
        }
    }

    /** Reads a section of shorts into activeEntities, terminated by -1. */
    private static void readSection(GameCanvas canvas, int index) {
        int count = entrySize(index) >> 1;
        // One extra entry holds the -1 terminator.
        short[] frame = activeEntities[index] = new short[count + 1];
        for (int i = 0; i < count; i++) {
            frame[i] = readShort();
        }
        frame[count] = -1;
    }

    private static void resetSlotState(int index) {
        if (animationFrames != null) {
            short[] frame;
            (frame = animationFrames [index])[2] = 0;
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
        int key = id;
        int slot = -1;

        // search for the section with this ID
        if (activeEntities != null) {
            int length = activeEntities.length;
            for (int i = 0; i < length; i++) {
                // Sections are matched by their first value.
                if (activeEntities[i] != null && activeEntities[i][0] == key) {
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
            // Only the first 128 slots are searched; animationFrames must have them all.
            if (i >= 128) {
                free = -1;
                break;
            }
            if (animationFrames[i][2] == 0) {
                free = i;
                break;
            }
            i++;
        }
        int result = free;
        // When no section matched, the free index is still returned but the slot stays free and
        // unfilled.
        if (free >= 0 && slot >= 0) {
            animationFrames[result][0] = (short) id;
            animationFrames[result][1] = (short) slot;
            // State 1 marks the slot in use, so it is written by saveState and skipped by later
            // searches.
            animationFrames[result][2] = 1;
            animationFrames[result][3] = 1;
            animationFrames[result][5] = (short) a;
            animationFrames[result][6] = (short) b;
            animationFrames[result][7] = (short) c;
            animationFrames[result][8] = (short) d;
        }
        return result;
    }
}
