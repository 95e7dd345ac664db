package unnamed;

import com.ea.hphbp.HPHBP_MIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements GameCallback, Runnable, ScreenInfo {

    private static int tickCounter;

    private static int phase;

    private static Image backBuffer;
    private static byte[][] tileData = new byte[4][];

    // Rows of 32-pixel tiles needed to cover the screen height, plus one.
    private static int mapRows = ((ScreenInfo.height + 32 - 1) / 32) + 1;

    // Camera offset subtracted from world coordinates when drawing.
    static int cameraX3;
    static int cameraY2;
    private static int frameCounter2;

    private static MapObject activeSprite;
    // Map objects checked by the collision tests.
    static MapObject[] sprites = null;
    static int spriteCount = 0;
    private static MapObject[] actorPool;
    static MapObject player;
    static MapObject target;

    static int timer;
    private static ByteBuffer bufferHolder = new ByteBuffer();
    private static short[] cosTable = new short[64];
    private static short[] entryTable = new short[80];
    public static boolean debugMode = true;

    private static ByteBuffer focusLabel;

    private static short[] frameDelays;
    // Index list sorted by quickSortIndices, keyed by sortKeys.
    private static int[] drawOrderA;
    private static int[] sortKeys;
    private static int stackTop;
    /**
     * A stack whose top entry is at stackTop; a push pre-increments it.
     */
    private static int[] intPairA;
    private static ByteBuffer emptyString;
    static int[] coords;
    // Sine table for 0 to 90 degrees.
    private static int[] intData;
    private static int[][] angleTable;

    // Two sets of point buffers for drawCurve, swapped after each draw.
    private static int[][] curveBuffers;
    private static byte[][] curveDirBuffers;
    /**
     * 0 or 1 selects the current buffer set; a negative value means the buffers are not yet built.
     */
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
    /**
     * Horizontal steps of drawWalkingLine, one per direction.
     */
    private static byte[] byteWaveA;
    /**
     * Vertical steps of drawWalkingLine, one per direction.
     */
    private static byte[] byteWaveB;
    /**
     * State of the linear congruential random generator.
     */
    private static long longState;
    /**
     * The position resolved by resolveMove.
     */
    public static int hitX;
    public static int hitY;
    /**
     * The box of the last collision found.
     */
    private static int[] scratch;
    /**
     * Index of the map object hit last, or -1 for a map cell.
     */
    public static int hitIndex2;
    private static int continueCode;
    public static Object font;
    private static int bestIndex;
    private static int actionArg;
    private static int bestScore;
    /**
     * The size of the map, in pixels.
     */
    private static int mapWidth;
    private static int mapHeight2;
    /**
     * Collision flags, one byte per 8x8 cell.
     */
    private static byte[] collisionMap;
    /**
     * The size of the map, in 8x8 cells.
     */
    private static int cellWidth;
    private static int cellHeight;
    private static final HelpScreen helpScreen;
    private static GameFlow gameFlow;
    private static byte[][] byteRowsF;
    private static ByteBuffer levelDataHolder;
    private static short[] levelHeader;
    private static int dragIndex;
    private static int dragCount;
    private static int dragFlags;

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
     * Commands 152 to 158 start levels 0 to 6. 249 pops the intPairA stack, and 228 pushes 1 onto
     * it when bestIndex is -1.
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

                dragCount = (levelHeader = UiKit.decodeShorts(levelDataHolder = UiKit.loadResource(304, null).withName(version), null, 160, (short) 124))[0];
                UiKit.useFont(font);
                // The number of text lines that fit in 150 px.
                dragFlags = 150 / UiKit.lineHeight();
                dragIndex = 1;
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
                if (bestIndex == -1 && actionArg == 1) {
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
                if (bestIndex == -1) {
                    intPairA[++stackTop] = 1;
                    break;
                }
                stopSound();

                // Dropping byteRowsF[0] before System.gc lets its memory be reclaimed before
                // loadLevel allocates. bestIndex 7 keeps it.
                if (bestIndex != 7) {
                    if (byteRowsF[0] != null) {
                        byteRowsF[0] = null;
                    }
                    System.gc();
                }
                clearSlotStates();
                initActorPool();

                loadLevel(bestIndex);

                transferRecord(1, false);
                selectTile(bestScore, false);
                break;

            default:
                break;
        }

    }

    /**
     * Returns the widest measured label, never less than 135. Negative entries are skipped, and
     * entry 3 is measured with continueCode.
     */
    private static int computeMaxValue(short[] values) {
        int maxValue = 135;
        for (int i = 0; i < values.length; i++) {
            if (values[i] < 0) {
                continue;
            }
            int measuredVal = 0;
            if (values[i] == 3) {
                measuredVal = UiKit.scaled(UiKit.measure(continueCode, 3, emptyString));
            } else {
                measuredVal = UiKit.scaled(UiKit.measure(values[i], emptyString));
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
        return (r[2] - cameraX3 < 10) || (r[0] - cameraX3 > ((0) + ScreenInfo.width - 10))
                || (r[3] - cameraY2 < 10) || (r[1] - cameraY2 > ((0) + ScreenInfo.height - 10));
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
    private static void fillIntArray(int[] p, int value) {
        int length = p.length;
        if (length > 0) {
            p[0] = value;
        }

        // Each pass copies the filled prefix onto the rest, doubling it. For length 10 the copies
        // move 1, 2, 4 and then the last 2 values.
        for (int filled = 1; filled < length; filled += filled) {
            System.arraycopy(p, 0, p, filled, length - filled < filled ? length - filled : filled);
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
        // to 90 table. For example, 200 gives -intData[20].
        if (degrees < 0) {
            degrees = 360 + (degrees % 360);
        } else if (degrees > 360) {
            degrees %= 360;
        }

        if (degrees <= 90) {
            return intData[degrees];
        }
        if (degrees <= 180) {
            return -intData[180 - degrees];
        }
        if (degrees <= 270) {
            return -intData[degrees - 180];
        }
        return intData[360 - degrees];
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
            return intData[90 - degrees];
        }
        if (degrees <= 180) {
            return intData[degrees - 90];
        }
        if (degrees <= 270) {
            return -intData[270 - degrees];
        }
        return -intData[degrees - 270];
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
        int aux;
        // Newton steps until the change stops shrinking
        while ((aux = Math.abs((next = root + nValue / root >> 1) - root)) < last) {
            last = aux;
            root = next;
        }
        return root;
    }

    /**
     * Given two coordinates and a certain number of sides/slices, returns the slice containing the point described by the coordinates, assuming
     * the figure is centered at (0,0).
     */
    public static int angleToDirectionIndex(int v1, int center_x, int center_y) {
        // v1 is the slice count, rounded down to a multiple of 4. The work is done in half-slices,
        // v3 per quadrant, so that adding one and halving centres each slice on its direction.
        // With v1 = 12, v3 = 6, giving 24 half-slices and results 0 to 11. center_y is negated so
        // that positive y points up. angleTable[v3] holds slope thresholds scaled by 10000.
        int v2 = -center_y;
        int d = center_x;
        int v3 = v1 >> 2 << 1;

        // quadrant I / III
        if ((d >= 0 && v2 >= 0) || (d <= 0 && v2 <= 0)) {
            // Quadrant III starts 2*v3 half-slices on. Quadrants II and IV start at v3 and 3*v3,
            // and scan the table from its far end because their angle runs from the vertical axis.
            int valTemp = (d >= 0 && v2 >= 0) ? 0 : (v3 << 1);
            int n[] = angleTable[v3];
            int[] abst = new int[2];
            abst[0] = Math.abs(d);
            abst[1] = Math.abs(v2);
            int i;
            for (i = 0; i < n.length; i++) {
                if (n[i] * abst[0] >= abst[1] * 10000) {
                    // The modulo wraps the last half-slice below the positive x axis back to slice
                    // 0.
                    return (valTemp + i + 1) % (v3 << 2) >> 1;
                }
            }
            return (valTemp + i + 1) % (v3 << 2) >> 1;
        } else {
            int valTemp2 = (d <= 0 && v2 >= 0) ? (v3) : (v3 * 3);
            int n2[] = angleTable[v3];
            int[] abst2 = new int[2];
            abst2[0] = Math.abs(d);
            abst2[1] = Math.abs(v2);
            int k;
            for (k = n2.length - 1; k >= 0; k--) {
                if (n2[k] * abst2[0] <= abst2[1] * 10000) {
                    return (valTemp2 + n2.length - 1 - k + 1) % (v3 << 2) >> 1;
                }
            }
            return (valTemp2 + n2.length - 1 - k + 1) % (v3 << 2) >> 1;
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
    public static long fixedSqrt(long value) {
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
                long aux;
                if ((aux = Math.abs((next = last + szValue / last >> 1) - last)) >= lastDelta) {
                    root = last;
                    break;
                }
                lastDelta = aux;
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
            g.drawLine((int) (startingX >> 6) - cameraX3, (int) (startingY >> 6) - cameraY2, (int) (endingX >> 6) - cameraX3, (int) (endingY >> 6) - cameraY2);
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
        byte b1;
        byte b2;
        byte b3;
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
        curveCount = 2;
        // The first midpoint may move up to 1024 (16 px), and this range halves at each level.
        subdivideCurve(0, 1, 1024);
        // blends the new points with those of the previous draw
        b1 = 0;
        // Walks both lists in step and stops at the end of the shorter one. After initCurveBuffers
        // the previous list is empty, so the first draw is not blended.
        for (byte idx = 0; curveNextA[idx] >= 0 && curveNextB[b1] >= 0; idx = b2, b1 = b3) {
            b2 = curveNextA[idx];
            b3 = curveNextB[b1];
            curveX0[idx] = (curveX0[idx] + curveDeltaX0[b1]) >> 1;
            curveY0[idx] = (curveY0[idx] + curveDeltaY0[b1]) >> 1;
            curveX1[idx] = (curveX1[idx] + colorBuffer[b1]) >> 1;
            curveY1[idx] = (curveY1[idx] + curveDeltaY1[b1]) >> 1;
        }
        for (byte idx = 0; curveNextA[idx] >= 0; idx = b2) {
            b2 = curveNextA[idx];
            g.setColor(c1);
            g.drawLine(
                    (curveX0[idx] >> 6) - cameraX3,
                    (curveY0[idx] >> 6) - cameraY2,
                    (curveX1[b2] >> 6) - cameraX3,
                    (curveY1[b2] >> 6) - cameraY2);
            g.setColor(c2);
            g.drawLine(
                    (curveX1[idx] >> 6) - cameraX3,
                    (curveY1[idx] >> 6) - cameraY2,
                    (curveX0[b2] >> 6) - cameraX3,
                    (curveY0[b2] >> 6) - cameraY2);
        }
        // Flips the two buffer sets so this draw becomes the previous one for the next call.
        curveBufferIndex = 1 - curveBufferIndex;
        swapCurveBuffers();
    }

    /**
     * Inserts a displaced midpoint between idx1 and idx2 and recurses on both halves. It stops at
     * 64 points, which is the buffer size and keeps links within byte range. It also stops when
     * the ends are within curveFlatness (512, that is 8 px) in Manhattan distance.
     */
    private static void subdivideCurve(int idx1, int idx2, int v) {
        if (curveCount >= 64) {
            return;
        }
        int x1 = curveX0[idx1];
        int y1 = curveY0[idx1];
        int x3 = curveX0[idx2];
        int y3 = curveY0[idx2];
        if (Math.abs(x3 - x1) + Math.abs(y3 - y1) <= curveFlatness) {
            return;
        }
        int x2 = ((x1 + x3) >> 1) + randomRange(-v, v);
        int y2 = ((y1 + y3) >> 1) + randomRange(-v, v);
        int xJ = x2 + randomRange(-curveJitter, curveJitter);
        int yJ = y2 + randomRange(-curveJitter, curveJitter);
        int idx = curveCount++;
        curveX0[idx] = x2;
        curveY0[idx] = y2;
        curveX1[idx] = xJ;
        curveY1[idx] = yJ;
        curveNextA[idx1] = (byte) idx;
        curveNextA[idx] = (byte) idx2;
        v >>= 1;
        subdivideCurve(idx1, idx, v);
        subdivideCurve(idx, idx2, v);
    }

    /**
     * Coordinates are screen pixels with no camera offset. The line steps in one of 12 directions
     * until it is within 11 px Manhattan distance of the end.
     */
    public static void drawWalkingLine(Graphics g, int x1, int y1, int x2, int y2, int v) {
        int int_xd = x1;
        int int_yd = y1;
        int direction;
        int xdiff = x2 - int_xd;
        int ydiff = y2 - int_yd;
        TileRenderer.setGraphics(g);
        while (Math.abs(xdiff) + Math.abs(ydiff) > 11) {
            direction = angleToDirectionIndex(12, xdiff, ydiff);
            int modifier = nextRandomBelow(100);
            // A roll above 60 (39 in 100) may turn the direction one step lower, and adding 12
            // keeps the modulo non-negative.
            if (modifier > 60) {
                direction = (direction + randomRange(-1, 1) + 12) % 12;
            }
            g.setColor(0x7777FF);
            g.drawLine(int_xd, int_yd, int_xd + byteWaveA[direction], int_yd + byteWaveB[direction]);
            int_xd = int_xd + byteWaveA[direction];
            int_yd = int_yd + byteWaveB[direction];
            xdiff = x2 - int_xd;
            ydiff = y2 - int_yd;
        }
        direction = angleToDirectionIndex(12, xdiff, ydiff);
    }

    public static void drawCross(Graphics g, int x, int y, int v3, int color) {
        // Arm half-lengths are 2 to 7 pixels, shifted to 1/64 units.
        int p1 = randomRange(2, 8);
        int p2 = randomRange(2, 8);
        drawFractalLine(g, x - (p1 << 6), y - (p2 << 6), x + (p1 << 6), y + (p2 << 6), 16, 16 << 2, color);
        drawFractalLine(g, x - (p1 << 6), y + (p2 << 6), x + (p1 << 6), y - (p2 << 6), 16, 16 << 2, color);
    }

    static void initCurveBuffers() {
        curveBuffers = new int[8][];
        for (int i = 0; i < 8; i++) {
            curveBuffers[i] = new int[64];
        }
        int curveDirBuffersCount = 2;
        curveDirBuffers = new byte[curveDirBuffersCount][];
        for (int i = 0; i < curveDirBuffersCount; i++) {
            curveDirBuffers[i] = new byte[64];
        }
        curveBufferIndex = 0;
        swapCurveBuffers();
        curveNextA[0] = -1;
        curveNextB[0] = -1;
    }

    /**
     * Set 0 is curveBuffers 0 to 3 with curveDirBuffers 0, and set 1 is 4 to 7 with 1. The current
     * set feeds the curve arrays and the other feeds the previous-draw arrays. colorBuffer holds
     * the previous X1 values.
     */
    private static void swapCurveBuffers() {
        int idx;
        idx = curveBufferIndex;
        curveNextA = curveDirBuffers[idx];
        idx <<= 2;
        curveX0 = curveBuffers[idx++];
        curveY0 = curveBuffers[idx++];
        curveX1 = curveBuffers[idx++];
        curveY1 = curveBuffers[idx++];
        idx = 1 - curveBufferIndex;
        curveNextB = curveDirBuffers[idx];
        idx <<= 2;
        curveDeltaX0 = curveBuffers[idx++];
        curveDeltaY0 = curveBuffers[idx++];
        colorBuffer = curveBuffers[idx++];
        curveDeltaY1 = curveBuffers[idx++];
    }

    /**
     * Advances the linear congruential generator and returns its upper 32 bits.
     */
    private static int nextRandomBits() {
        // The multiplier, increment and 48-bit mask are those of java.util.Random.
        longState = ((0x5DEECE66DL * longState) + 11) & 0xFFFFFFFFFFFFL;
        return ((int) (longState >>> 16));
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
        int cellIndex = (adjustedY * cellWidth) + adjustedX;
        boolean collided = false;
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight2 || (collisionMap[cellIndex] != 0 && collisionMap[cellIndex] != 8)) {
            collided = true;
            // The cell box goes into the shared coords array and scratch aliases it, so a later
            // cell hit overwrites it.
            scratch = setRect(coords, adjustedX << 3, adjustedY << 3, 8, 8);
            hitIndex2 = -1;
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
                    scratch = spritePos;
                    hitIndex2 = i;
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
                    scratch = spritePos;
                    hitIndex2 = i;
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
        if (adjustedFromX > cellWidth) {
            adjustedFromX = cellWidth;
        }
        if (adjustedEndX > cellWidth) {
            adjustedEndX = cellWidth;
        }
        if (adjustedFromY < 0) {
            adjustedFromY = 0;
        }
        if (adjustedEndY < 0) {
            adjustedEndY = 0;
        }
        if (adjustedFromY > cellHeight) {
            adjustedFromY = cellHeight;
        }
        if (adjustedEndY > cellHeight) {
            adjustedEndY = cellHeight;
        }
        int i = (adjustedFromY * cellWidth) + adjustedFromX;
        // After each row, skips the cells right of the box and left of it on the next row.
        int j = (cellWidth + adjustedFromX) - adjustedEndX;
        for (int k = adjustedFromY; k < adjustedEndY; k++) {
            for (int l = adjustedFromX; l < adjustedEndX; l++) {
                if ((type & collisionMap[i]) != 0) {
                    collided = true;
                    scratch = setRect(coords, l << 3, k << 3, 8, 8);
                    hitIndex2 = -1;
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
     * the move is free, and also -1 when a map cell blocked it, since hitIndex2 is -1 then.
     * Otherwise it is the index of the map object hit. The resolved position is always left in
     * hitX and hitY.
     */
    public static int resolveMove(int x, int y, int newX, int newY) {
        int bType = -1;
        int oldFrameX = x >> 6;
        int oldFrameY = y >> 6;
        int frameX = newX >> 6;
        int frameY = newY >> 6;
        if (!isBlockedAt(frameX, frameY)) {
            hitX = newX;
            hitY = newY;
            return bType;
        }
        bType = hitIndex2;
        hitX = x;
        hitY = y;
        // On a straight vertical move, if the obstacle's left or right edge lies within 8 px of
        // the old x, the mover steps 2 px sideways so it slides round the corner. For example, old
        // x 20 against a box starting at 15 gives x 18.
        if (oldFrameX == frameX) {
            // box edges are read before the probes below overwrite scratch
            int boxStart = scratch[0];
            int boxEnd = scratch[2];
            if (oldFrameX - 8 < boxStart
                    && !isBlockedAt(oldFrameX - 2, oldFrameY)
                    && !isBlockedAt(boxStart - 1, frameY)) {
                // Shifting the pixel back to 1/64 units drops the sub-pixel fraction of x.
                hitX = oldFrameX - 2 << 6;
                return bType;
            }
            if (oldFrameX + 8 > boxEnd
                    && !isBlockedAt(oldFrameX + 2, oldFrameY)
                    && !isBlockedAt(boxEnd + 1, frameY)) {
                hitX = oldFrameX + 2 << 6;
                return bType;
            }
        } else if (oldFrameY == frameY) {
            int boxStart = scratch[1];
            int boxEnd = scratch[3];
            if (oldFrameY - 8 < boxStart
                    && !isBlockedAt(oldFrameX, oldFrameY - 2)
                    && !isBlockedAt(frameX, boxStart - 1)) {
                hitY = oldFrameY - 2 << 6;
                return bType;
            }
            if (oldFrameY + 8 > boxEnd
                    && !isBlockedAt(oldFrameX, oldFrameY + 2)
                    && !isBlockedAt(frameX, boxEnd + 1)) {
                hitY = oldFrameY + 2 << 6;
                return bType;
            }
        } else {
            // On a diagonal move, the old x with the new y is tried first, then the new x with the
            // old y, so a blocked diagonal slides along one axis.
            if (!isBlockedAt(oldFrameX, frameY)) {
                hitY = newY;
                return bType;
            }
            if (!isBlockedAt(frameX, oldFrameY)) {
                hitX = newX;
                return bType;
            }
        }
        return bType;

    }

}
