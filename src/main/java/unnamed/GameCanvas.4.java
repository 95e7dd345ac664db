package unnamed;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so every instance shares one data cursor, one back buffer and one camera.
 */
public final class GameCanvas
extends Canvas
implements GameCallback, Runnable, ScreenInfo {
    private static boolean paused = false;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int bufferIndex;
    private static byte[][] entryData;
    private static InputStream dataStream;
    private static int cursorX;
    private static byte[] buffer;
    private static int bufferPos;
    /**
     * One buffer per slot, with its position saved in savedPositions while another slot is active.
     */
    private static byte[][] tileData = new byte[4][];
    private static int[] savedPositions = new int[4];
    private static boolean gameReady = false;
    private static final String[] recordNames = new String[]{"HPHBP_OPTIONS", "HPHBP_SAVE"};
    /**
     * This is enough 32-pixel columns to cover the screen, plus one for a partly scrolled edge.
     * Example: width 240 gives (240+31)/32+1 = 9 columns, or 288 pixels.
     */
    private static int mapCols = (ScreenInfo.SCREEN_WIDTH + 32 - 1) / 32 + 1;
    private static int mapRows = (ScreenInfo.SCREEN_HEIGHT + 32 - 1) / 32 + 1;
    static int cameraX3;
    static int cameraY2;
    private static boolean busy;
    private static int cameraX;
    private static int cameraY;
    private static int lastTileX;
    private static int lastTileY;
    private static int actorCount;
    private static int frameCounter2;
    private static int bufferCols;
    private static int bufferH;
    private static int dirtyCount;
    /**
     * At most 9 rects are queued per update (two per strip call, four calls, or one for a reset),
     * within the 24 slots.
     */
    private static Effect[] effects = new Effect[24];
    private static int scrollState;
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;
    private static byte[] keyStates = new byte[8];
    private static int blockedCount = 0;
    private static int menuTimer = 0;
    private static int menuSelection = 0;
    private static int curX;
    private static int curY;
    private static int goalX;
    private static int goalY;
    static Sprite[] sprites = null;
    static int spriteCount = 0;
    static Sprite player;
    private static int attackX;
    private static int attackY;
    private static int attackDir;
    static byte[] byteBuffer;
    private static int[] drawOrderA;
    private static int[] colorBuffer;
    private static int[] scratch;
    private static int continueCode;
    static TileRenderer[] spriteSheets;
    static int levelIndex;
    private static int bestIndex;
    private static int actionArg;
    private static int bestScore;
    static int activeSlot;
    private static short[] cursorTiles;
    private static byte[] byteTableJ;
    private static int mapLayer;
    private static int activeRenderer;
    public static short[] colorTable;
    private static byte[][] byteRows;
    private static byte[] byteBufferQ;
    public static int highScore;
    private static int[] cellFlags;
    private static byte soundFlags;
    private static byte byteCodeB;

    // Little-endian read: from the open stream when no buffer is selected, else from the selected buffer.
    public static short readShort() {
        try {
            if (bufferIndex < 0) {
                // cursorX counts the bytes taken from dataStream; buffer reads leave it alone.
                cursorX += 2;
                int n = dataStream.read() & 255;
                int n2 = dataStream.read() & 255;
                return (short)(n2 << 8 | n);
            }
            int n = buffer[bufferPos++] & 255;
            int n3 = buffer[bufferPos++] & 255;
            return (short)(n3 << 8 | n);
        } catch (Throwable throwable) {
            throw GameCanvas.rethrow$(throwable);
        }
    }

    public static void writeShort(short n) {
        // Little-endian like readShort. There is no bounds check, so the buffer must have 2 bytes
        // free.
        GameCanvas.buffer[bufferPos++] = (byte)n;
        GameCanvas.buffer[bufferPos++] = (byte)(n >> 8);
    }

    public static int readInt() {
        try {
            if (bufferIndex < 0) {
                cursorX += 4;
                int n = dataStream.read() & 255;
                int n2 = dataStream.read() & 255;
                int n3 = dataStream.read() & 255;
                int n4 = dataStream.read() & 255;
                return n4 << 24 | n3 << 16 | n2 << 8 | n;
            }
            int n = buffer[bufferPos++] & 255;
            int n5 = buffer[bufferPos++] & 255;
            int n6 = buffer[bufferPos++] & 255;
            int n7 = buffer[bufferPos++] & 255;
            return n7 << 24 | n6 << 16 | n5 << 8 | n;
        } catch (Throwable throwable) {
            throw GameCanvas.rethrow$(throwable);
        }
    }

    public static void writeInt(int n) {
        GameCanvas.buffer[bufferPos++] = (byte)n;
        GameCanvas.buffer[bufferPos++] = (byte)(n >> 8);
        GameCanvas.buffer[bufferPos++] = (byte)(n >> 16);
        GameCanvas.buffer[bufferPos++] = (byte)(n >> 24);
    }

    public static byte[] readBytes(int n, byte[] dest, int n2) {
        try {
            // For n <= 0 nothing is read, and dest is returned unchanged, possibly null.
            if (n > 0) {
                if (dest == null) {
                    dest = new byte[n];
                }
                if (bufferIndex < 0) {
                    cursorX += n;
                    dataStream.read(dest, 0, n);
                } else {
                    System.arraycopy(buffer, bufferPos, dest, 0, n);
                    bufferPos += n;
                }
            }
            return dest;
        } catch (Throwable throwable) {
            throw GameCanvas.rethrow$(throwable);
        }
    }

    private static void writeBytes(byte[] src, int n, int n2) {
        System.arraycopy(src, 0, GameCanvas.buffer, bufferPos, n2);
        bufferPos += n2;
    }

    public static short[] readShorts(int n, short[] dest, int n2) {
        try {
            if (n > 0) {
                // A new array is always made for n > 0. For n <= 0 the passed dest is returned as
                // it is, possibly null.
                dest = new short[n];
                if (bufferIndex < 0) {
                    cursorX += n << 1;
                    for (int i = 0; i < n; ++i) {
                        int n4 = dataStream.read() & 255;
                        int n5 = dataStream.read() & 255;
                        dest[i] = (short)(n5 << 8 | n4);
                    }
                } else {
                    for (int i = 0; i < n; ++i) {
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
    public static void selectBuffer(int n, byte[] data, int n2) {
        // Slot indices 0..3 match tileData and savedPositions. A negative bufferIndex means reads
        // come from dataStream.
        if (bufferIndex >= 0) {
            tileData[bufferIndex] = buffer;
            savedPositions[bufferIndex] = bufferPos;
        }
        tileData[n] = data;
        savedPositions[n] = 0;
        buffer = data;
        bufferPos = 0;
        bufferIndex = n;
    }

    public static void releaseBuffer() {
        // bufferIndex is left unchanged.
        tileData[bufferIndex] = null;
        savedPositions[bufferIndex] = 0;
        buffer = null;
        bufferPos = 0;
    }

    private static void deleteSaveData(int n) {
        try {
            bestIndex = -1;
            bestScore = -1;
            // The options are rewritten with bestIndex and bestScore at -1 before the save store
            // is deleted, so a failed delete still leaves options that point to no save.
            GameCanvas.transferRecord(0, true);
            RecordStore.deleteRecordStore(recordNames[1]);
            return;
        } catch (Exception exception) {
            return;
        }
    }

    // Record 0 holds the options, record 1 the saved game; save writes, otherwise reads.
    private static void transferRecord(int n, boolean save) {
        RecordStore recordStore = null;
        try {
            RecordStore recordStore2;
            recordStore = recordStore2 = RecordStore.openRecordStore(recordNames[n], true);
            RecordEnumeration recordEnumeration = recordStore2.enumerateRecords(null, null, false);
            if (save) {
                // The whole save has to fit in 4096 bytes. A write past the end throws, the catch
                // below swallows it, and nothing is stored.
                GameCanvas.selectBuffer(1, new byte[4096], 0);
                GameCanvas.writeByte((byte)2);
                int by = n;
                if (by == 0) {
                    GameCanvas.writeByte((byte)continueCode);
                    GameCanvas.writeByte(soundFlags);
                    GameCanvas.writeByte((byte)bestIndex);
                    GameCanvas.writeShort((short)actionArg);
                    GameCanvas.writeByte(byteCodeB);
                } else {
                    GameCanvas.writeByte((byte)GameCanvas.getSlotCode());
                    GameCanvas.serializeState(null, true);
                    GameCanvas.updateAllPathNodes(null, true);
                    GameCanvas.transferState(null, true);
                    GameCanvas.writeInt(highScore);
                    GameCanvas.writeBytes(byteBuffer, 0, byteBuffer.length);
                    for (int i = 0; i < 256; ++i) {
                        GameCanvas.writeShort(colorTable[i]);
                    }
                    GameCanvas.writeInt(player.health);
                    GameCanvas.writeInt(player.ammo);
                    GameCanvas.writeInt(player.lives);
                    GameCanvas.writeByte(player.inventory[0]);
                    for (int i = 0; i < 20; ++i) {
                        if (byteRows[i] == null) {
                            GameCanvas.writeShort((short)0);
                            continue;
                        }
                        GameCanvas.writeShort((short)byteRows[i].length);
                        GameCanvas.writeBytes(byteRows[i], 0, byteRows[i].length);
                    }
                    GameCanvas.writeBytes(byteBufferQ, 0, byteBufferQ.length);
                    bestIndex = levelIndex;
                    bestScore = activeSlot;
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
                        int by = n;
                        if (by == 0) {
                            continueCode = GameCanvas.readByte();
                            soundFlags = GameCanvas.readByte();
                            bestIndex = GameCanvas.readByte();
                            actionArg = GameCanvas.readShort();
                            byteCodeB = GameCanvas.readByte();
                        } else {
                            bestScore = GameCanvas.readByte();
                            GameCanvas.serializeState(null, false);
                            GameCanvas.updateAllPathNodes(null, false);
                            GameCanvas.transferState(null, false);
                            GameCanvas.findPoint(GameCanvas.readInt());
                            GameCanvas.readBytes(byteBuffer.length, byteBuffer, 0);
                            for (int i = 0; i < 256; ++i) {
                                colorTable[i] = GameCanvas.readShort();
                            }
                            if (player == null) {
                                player = GameCanvas.allocActor(0);
                            }
                            // In both directions this part is three 4-byte ints and one byte (13
                            // bytes), so the save and load sides stay aligned only while both keep
                            // that shape.
                            player.setState(GameCanvas.readInt());
                            attackX = GameCanvas.readInt();
                            attackY = GameCanvas.readInt();
                            attackDir = GameCanvas.readByte();
                            // Each of the 20 rows is a short length followed by that many bytes. A
                            // length of 0 means null, so a zero-length row saved here comes back
                            // as null.
                            for (int i = 0; i < 20; ++i) {
                                short s;
                                if ((s = GameCanvas.readShort()) == 0) {
                                    byteRows[i] = null;
                                    continue;
                                }
                                byteRows[i] = GameCanvas.readBytes(s, new byte[s], 0);
                            }
                            // Loading always reads exactly 20 bytes here, while saving writes
                            // byteBufferQ.length bytes, so byteBufferQ must stay 20 long or every
                            // later field shifts.
                            byteBufferQ = GameCanvas.readBytes(20, new byte[20], 0);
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
        int n = cameraX3;
        int n2 = cameraY2;
        scrollState = 0;
        if (busy) {
            GameCanvas.resetScroll(n, n2);
            busy = false;
        } else {
            dirtyCount = 0;
            int n3 = n - lastTileX;
            // A move of a full buffer width or more leaves nothing reusable, so the whole buffer
            // is repainted.
            if (n3 > -bufferCols && n3 < bufferCols) {
                if (n3 != 0) {
                    int n4 = cameraX;
                    // Example: with bufferCols 256, an offset of 240 and a step of 32, the offset
                    // wraps to 16. The 32 new pixels are then painted as 16 at buffer x 240 and 16
                    // at buffer x 0.
                    if ((cameraX += n3) >= bufferCols) {
                        cameraX -= bufferCols;
                        GameCanvas.queueDirtyX(actorCount + bufferCols, n4, bufferCols - n4);
                        GameCanvas.queueDirtyX(actorCount + bufferCols + (bufferCols - n4), 0, cameraX);
                    } else if (cameraX < 0) {
                        cameraX += bufferCols;
                        GameCanvas.queueDirtyX(actorCount + n3, cameraX, bufferCols - cameraX);
                        GameCanvas.queueDirtyX(actorCount + n3 + bufferCols - cameraX, 0, n4);
                    } else if (n3 > 0) {
                        GameCanvas.queueDirtyX(actorCount + bufferCols, n4, n3);
                    } else {
                        GameCanvas.queueDirtyX(actorCount + n3, n4 + n3, -n3);
                    }
                }
                // The horizontal origin is updated before the vertical pass, so the vertical
                // strips span the new columns and cover the corner exposed by both moves.
                actorCount = n;
                lastTileX = n;
                // After a full reset scrollState stays -1; otherwise it holds the number of rects
                // queued by the horizontal pass.
                if (scrollState != -1) {
                    scrollState = dirtyCount;
                }
                int n5 = n2 - lastTileY;
                if (n5 > -bufferH && n5 < bufferH) {
                    if (n5 != 0) {
                        int n6 = cameraY;
                        if ((cameraY += n5) >= bufferH) {
                            cameraY -= bufferH;
                            GameCanvas.queueDirtyY(frameCounter2 + bufferH, n6, bufferH - n6);
                            GameCanvas.queueDirtyY(frameCounter2 + bufferH + (bufferH - n6), 0, cameraY);
                        } else if (cameraY < 0) {
                            cameraY += bufferH;
                            GameCanvas.queueDirtyY(frameCounter2 + n5, cameraY, bufferH - cameraY);
                            GameCanvas.queueDirtyY(frameCounter2 + n5 + bufferH - cameraY, 0, n6);
                        } else if (n5 > 0) {
                            GameCanvas.queueDirtyY(frameCounter2 + bufferH, n6, n5);
                        } else {
                            GameCanvas.queueDirtyY(frameCounter2 + n5, n6 + n5, -n5);
                        }
                    }
                    frameCounter2 = n2;
                    lastTileY = n2;
                } else {
                    GameCanvas.resetScroll(n, n2);
                }
            } else {
                GameCanvas.resetScroll(n, n2);
            }
        }
        for (int i = 0; i < dirtyCount; ++i) {
            Effect effect = effects[i];
            GameCanvas.paintTiles(effect.srcX, effect.srcY, effect.w, effect.h, effect.x, effect.y, false);
        }
    }

    private static void paintRegion(int n, int n2, int n3, int n4) {
        // The pixel rect is widened to whole tiles. Example: x 40, width 30 gives tiles 1 up to 3
        // (exclusive), covering pixels 32..95, then clipped to the map size.
        int n5 = n / 32;
        int n6 = n2 / 32;
        int n7 = (n + n3 - 1) / 32 + 1;
        int n8 = (n2 + n4 - 1) / 32 + 1;
        if (n5 < 0) {
            n5 = 0;
        }
        if (n7 > 0 + mapCols) {
            n7 = 0 + mapCols;
        }
        if (n7 - n5 <= 0) {
            return;
        }
        if (n6 < 0) {
            n6 = 0;
        }
        if (n8 > 0 + mapRows) {
            n8 = 0 + mapRows;
        }
        if (n8 - n6 <= 0) {
            return;
        }
        int n9 = n5;
        int n10;
        if ((n10 = n5 - mapCols) < 0) {
            n10 = 0;
        }
        int n11 = n7 - n5;
        int n12;
        if ((n12 = mapCols - n9) > n11) {
            n12 = n11;
        }
        int n13;
        if ((n13 = n11 - n12) > n11) {
            n13 = n11;
        }
        int n14 = n5 + n11 - n13;
        int n15 = n6;
        int n16;
        if ((n16 = n6 - mapRows) < 0) {
            n16 = 0;
        }
        int n17 = n8 - n6;
        int n18;
        if ((n18 = mapRows - n15) > n17) {
            n18 = n17;
        }
        int n19;
        if ((n19 = n17 - n18) > n17) {
            n19 = n17;
        }
        int n20 = n6 + n17 - n19;
        if (n12 > 0) {
            if (n18 > 0) {
                GameCanvas.paintTileBlock(n9, n15, n12, n18, n5, n6);
            }
            if (n19 > 0) {
                GameCanvas.paintTileBlock(n9, n16, n12, n19, n5, n20);
            }
        }
        if (n13 > 0) {
            if (n18 > 0) {
                GameCanvas.paintTileBlock(n10, n15, n13, n18, n14, n6);
            }
            if (n19 > 0) {
                GameCanvas.paintTileBlock(n10, n16, n13, n19, n14, n20);
            }
        }
    }

    private static void paintTileBlock(int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = n << 5;
        int n8 = n2 << 5;
        int n9 = n3 << 5;
        int n10 = n4 << 5;
        int n11 = n5 << 5;
        int n12 = n6 << 5;
        GameCanvas.backGraphics.setClip(n7, n8, n9, n10);
        TileRenderer.setGraphics(GameCanvas.backGraphics);
        if (n3 == 1) {
            int n13 = n8 + n10;
            // mapLayer is the row stride in map cells, so adding it steps one row down.
            int n14 = n5 + n6 * mapLayer;
            int n15 = n8;
            while (n15 < n13) {
                GameCanvas.paintTile(n14, n7, n15);
                n15 += 32;
                n14 += mapLayer;
            }
        } else if (n4 == 1) {
            int n13 = n7 + n9;
            int n14 = n5 + n6 * mapLayer;
            int n15 = n7;
            while (n15 < n13) {
                GameCanvas.paintTile(n14, n15, n8);
                n15 += 32;
                ++n14;
            }
        } else {
            int n13 = n7 + n9;
            int n14 = n8 + n10;
            int n15 = n5 + n6 * mapLayer;
            int n16 = n8;
            while (n16 < n14) {
                int n17 = n15;
                int n18 = n7;
                while (n18 < n13) {
                    GameCanvas.paintTile(n17, n18, n16);
                    n18 += 32;
                    ++n17;
                }
                n16 += 32;
                n15 += mapLayer;
            }
        }
        GameCanvas.paintObjects(n7, n8, n9, n10, n11, n12);
        GameCanvas.drawTiles(n7, n8, n9, n10, n11, n12);
    }

    private static void paintTiles(int n, int n2, int n3, int n4, int n5, int n6, boolean flag) {
        // large areas are split so each clipped pass stays small
        if (n3 * n4 > 2048) {
            // The longer side is halved until the area is at most 2048. Example: 256x32 becomes
            // 128x32, then 64x32.
            if (n3 > n4) {
                GameCanvas.paintTiles(n, n2, n3 >> 1, n4, n5, n6, flag);
                GameCanvas.paintTiles(n + (n3 >> 1), n2, n3 - (n3 >> 1), n4, n5 + (n3 >> 1), n6, flag);
                return;
            }
            GameCanvas.paintTiles(n, n2, n3, n4 >> 1, n5, n6, flag);
            GameCanvas.paintTiles(n, n2 + (n4 >> 1), n3, n4 - (n4 >> 1), n5, n6 + (n4 >> 1), flag);
            return;
        }
        GameCanvas.backGraphics.setClip(n, n2, n3, n4);
        TileRenderer.setGraphics(GameCanvas.backGraphics);
        int n7 = n5 / 32;
        int n8 = n6 / 32;
        int n9 = n7 + n8 * mapLayer;
        // The first tile starts at or left of the clip edge. Example: world x 70 at buffer x 10
        // gives tile 2, drawn at 64 - 70 + 10 = 4.
        int n10 = (n7 << 5) - n5 + n;
        int n11 = (n8 << 5) - n6 + n2;
        while (n11 < n4 + n2) {
            int n12 = n9;
            int n13 = n10;
            while (n13 < n3 + n) {
                GameCanvas.paintTile(n12, n13, n11);
                n13 += 32;
                ++n12;
            }
            n11 += 32;
            n9 += mapLayer;
        }
        GameCanvas.paintObjects(n, n2, n3, n4, n5, n6);
        GameCanvas.drawTiles(n, n2, n3, n4, n5, n6);
        TileRenderer.drawMode = 0;
    }

    private static void paintObjects(int n, int n2, int n3, int n4, int n5, int n6) {
        int n7 = cameraX3;
        int n8 = cameraY2;
        // sprites are drawn against a camera matching the painted region
        cameraX3 = n5 - n;
        cameraY2 = n6 - n2;
        // The bounds handed to each sprite are widened by 140 pixels horizontally and 128
        // vertically around the region.
        int n9 = n5 - 140;
        int n10 = n6 - 128;
        int n11 = n5 + n3 + 140;
        int n12 = n6 + n4 + 128;
        int n13 = 0;
        while (n13 < spriteCount) {
            Sprite sprite;
            if ((sprite = sprites[n13]).state == 0 && (sprite.kind == 3 || sprite.kind == 15)) {
                sprite.draw(backGraphics, n5, n6, n3, n4, n9, n10, n11, n12);
            }
            ++n13;
        }
        cameraX3 = n7;
        cameraY2 = n8;
    }

    private static void paintTile(int n, int n2, int n3) {
        // The cell is cleared first because the wrapped buffer still holds old content, and empty
        // or out-of-range cells draw nothing more.
        GameCanvas.backGraphics.setColor(0);
        GameCanvas.backGraphics.fillRect(n2, n3, 32, 32);
        // each map cell is two bytes: tile index and transform flags
        if ((n <<= 1) >= 0 && n < byteTableJ.length) {
            int n4;
            short s;
            // A tile index of 255, or a negative cursorTiles entry, leaves the cell blank.
            if ((n4 = byteTableJ[n] & 255) == 255 || (s = cursorTiles[n4]) < 0) {
                return;
            }
            n4 = byteTableJ[n + 1] & 255;
            int n5 = n2;
            int n6 = n3;
            // The flag bits move the draw anchor to the far edge of the 32-pixel cell. Without bit
            // 4, bit 1 moves it right and bit 2 down; with bit 4, bit 1 moves it down, otherwise
            // right. The same flags go to drawCells.
            if ((n4 & 4) != 0) {
                if ((n4 & 1) != 0) {
                    n6 += 32;
                }
                if ((n4 & 1) == 0) {
                    n5 += 32;
                }
            } else {
                if ((n4 & 1) != 0) {
                    n5 += 32;
                }
                if ((n4 & 2) != 0) {
                    n6 += 32;
                }
            }
            spriteSheets[activeRenderer].drawCells(s, n5, n6, n4);
            return;
        }
    }

    private static void resetScroll(int n, int n2) {
        scrollState = -1;
        actorCount = n;
        frameCounter2 = n2;
        cameraX = 0;
        cameraY = 0;
        lastTileX = n;
        lastTileY = n2;
        dirtyCount = 0;
        GameCanvas.addDirtyRect(n, n2, cameraX, cameraY, bufferCols, bufferH);
    }

    private static void queueDirtyX(int n, int n2, int n3) {
        if (n3 == 0) {
            return;
        }
        // The strip spans the whole buffer height. Because the buffer also wraps vertically, it
        // needs a second rect for the part above cameraY when that offset is not 0.
        GameCanvas.addDirtyRect(n, frameCounter2, n2, cameraY, n3, bufferH - cameraY);
        if (cameraY != 0) {
            GameCanvas.addDirtyRect(n, frameCounter2 + (bufferH - cameraY), n2, 0, n3, cameraY);
        }
    }

    private static void queueDirtyY(int n, int n2, int n3) {
        if (n3 == 0) {
            return;
        }
        // Same split as queueDirtyX but across the width, using the already updated horizontal
        // origin.
        GameCanvas.addDirtyRect(actorCount, n, cameraX, n2, bufferCols - cameraX, n3);
        if (cameraX != 0) {
            GameCanvas.addDirtyRect(actorCount + (bufferCols - cameraX), n, 0, n2, cameraX, n3);
        }
    }

    private static void addDirtyRect(int n, int n2, int n3, int n4, int n5, int n6) {
        Effect effect = new Effect();
        // World and buffer coordinates are stored as shorts, so they must stay within
        // -32768..32767.
        effect.x = (short)n;
        effect.y = (short)n2;
        effect.srcX = (short)n3;
        effect.srcY = (short)n4;
        effect.w = (short)n5;
        effect.h = (short)n6;
        effects[dirtyCount++] = effect;
    }

    private static void setMinBounds(int n, int n2) {
        minX = n;
        minY = n2;
    }

    private static void setViewAnchor(int n, int n2) {
        // The maximum is the anchor minus the view size, so the view's far edge stops at the
        // anchor.
        maxX = n - ScreenInfo.VIEW_WIDTH;
        maxY = n2 - ScreenInfo.VIEW_HEIGHT;
    }

    private static void moveCamera(int n, int n2, boolean limitStep) {
        // with limitStep the camera moves at most 32 pixels per axis
        if (limitStep) {
            if (n > cameraX3 + 32) {
                n = cameraX3 + 32;
            }
            if (n < cameraX3 - 32) {
                n = cameraX3 - 32;
            }
            if (n2 > cameraY2 + 32) {
                n2 = cameraY2 + 32;
            }
            if (n2 < cameraY2 - 32) {
                n2 = cameraY2 - 32;
            }
        }
        cameraX3 = n;
        cameraY2 = n2;
    }

    private static void setScrollPosition(int n, int n2) {
        // The minimum is applied before the maximum, so when maxX < minX the position ends at
        // maxX.
        if (n < minX) {
            n = minX;
        }
        if (n > maxX) {
            n = maxX;
        }
        if (n2 < minY) {
            n2 = minY;
        }
        if (n2 > maxY) {
            n2 = maxY;
        }
        GameCanvas.curX = n;
        GameCanvas.curY = n2;
        // The goal is set to the clamped position so no movement is left pending after the jump.
        GameCanvas.goalX = GameCanvas.curX;
        GameCanvas.goalY = GameCanvas.curY;
        for (int i = 0; i < blockedCount; ++i) {
            keyStates[i] = 0;
        }
        computePathCost();
        menuTimer = curX;
        menuSelection = curY;
    }
}
