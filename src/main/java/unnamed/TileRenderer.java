/*
 * Holds one sprite set read from a packed binary stream: tiles, frames built from tile cells, and
 * sequences of frame entries. It walks a frame's cells to draw, blit, report or measure them.
 * drawCells is the hub: drawEntry and drawAnchored feed it a position and a composed transform,
 * and the static drawMode decides what happens to each cell. In mode 0 the cell is drawn through a
 * Graphics, in mode 4 it is written into an int pixel buffer, in mode 1 it is handed to
 * GameCanvas.handleEvent, and in mode 2 it is merged into the bounds in scratch. The Graphics,
 * clip, target buffer, blend table, drawMode and scratch are static, so every instance shares them
 * and they must be set before drawing. Data comes from loadFromBytes (tables only) or readGraphics
 * (tables plus image or pixel data), and selectPalette can switch colours afterwards;
 * createRemapTables must run before remapIndex is set, and createAlphaTables before applyAlpha.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileRenderer implements GameListener {
    // ─── Static: current Graphics ──────────────────────────────

    static void setGraphics(Graphics g) {
        // Every instance draws through this one Graphics in drawMode 0, so it must be set before
        // such a draw and set again whenever the drawing target changes.
        graphics = g;
    }

    private static Graphics graphics;

    public static int count = 0;

    // ─── Clip state (shared by pixel-data drawCells) ───────────

    private static int clipX, clipY;
    /**
     * clipRight and clipBottom are exclusive edges: setClip(10, 20, 100, 50) stores 110 and 70, so
     * a mode 4 blit writes at most columns 10..109 and rows 20..69. The blitter limits its writes
     * only by this rectangle, so the rectangle must lie inside the target buffer.
     */
    private static int clipRight, clipBottom;
    /**
     * Destination for mode 4 blits, in row-major order: pixel (x, y) is at y * targetStride + x,
     * so the stride may be wider than the area drawn.
     */
    private static int[] targetPixels;
    private static int targetStride;
    /**
     * Indexed by blend levels from 1 up to the threshold given to setBlendTable, so it needs at
     * least threshold + 1 slots. Each entry is a packed value that the additive path adds to
     * destination pixels.
     */
    private static int[] blendTable;
    private static int blendOffset;

    static void setClip(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipRight = w + x;
        clipBottom = h + y;
    }

    static void setTargetBuffer(int[] pixels, int stride) {
        targetPixels = pixels;
        targetStride = stride;
    }

    static void setBlendTable(int[] table, int threshold) {
        blendTable = table;
        // Keeping 255 - threshold lets the blitter get a level with one subtraction. Threshold 64
        // gives 191, so a colour whose low byte is 200 maps to level 9, and low bytes up to 191
        // give a level of 0 or less and are skipped.
        blendOffset = 255 - threshold;        // pre-compute
    }

    // ─── Transform tables ──────────────────────────────────────

    // Maps the internal flip/rotate bits to drawRegion transforms
    final static int[] transformTable = {0, 2, 1, 3, 5, 7, 4, 6};

    // ─── Instance: loaded data ─────────────────────────────────

    int flags;
    /**
     * Number of tiles. Every per-tile array below and each remap table is this long, and
     * tileDataOffsets is one longer.
     */
    private int tileCount;
    /**
     * Top-left corner of each tile in the source image, read as unsigned bytes (0..255). These
     * exist only for image-backed sprites, that is when flag 0x10 is clear.
     */
    private byte[] regionX, regionY;
    /**
     * Unrotated tile sizes as unsigned bytes, so a tile is 0..255 pixels on each side; code that
     * handles a transform with bit 2 set swaps them.
     */
    private byte[] tileWidth, tileHeight;
    private int frameCount;
    /**
     * Prefix sums with frameCount + 1 slots: frame f owns cells frameStart[f] through frameStart[f
     * + 1] - 1, and two equal neighbours mean an empty frame.
     */
    private short[] frameStart;
    private int cellCount;
    /**
     * Signed offsets of each cell's top-left corner from the frame origin, -128..127, before any
     * parent transform is applied.
     */
    private byte[] cellDx, cellDy;
    /**
     * Tile drawn by each cell, read unsigned, so a frame can refer to tiles 0..255.
     */
    private byte[] cellTile;
    /**
     * The whole byte is used as the cell's transform and indexes the eight-entry transformTable,
     * so it must be 0..7. Bit 0 mirrors horizontally, bit 1 flips vertically and bit 2 rotates a
     * quarter turn clockwise.
     */
    private byte[] cellFlags;
    private int seqCount;
    /**
     * Same prefix-sum layout as frameStart, but over entries: sequence s owns entries seqStart[s]
     * through seqStart[s + 1] - 1.
     */
    short[] seqStart;
    private int entryCount;
    /**
     * Signed entry offsets, added to the drawing position as they are, without the caller's
     * transform.
     */
    private byte[] entryDx, entryDy;
    byte[] entryFrame;
    /**
     * Per-entry byte that drawing ignores; it is only read back through getEntryFlags.
     */
    private byte[] entryFlags;

    /**
     * Each entry's own transform (0..7). applyTransform composes it with the caller's transform
     * before the frame is drawn.
     */
    private byte[] entryTransform;
    /**
     * Index shared by images, palettes, alphaTable and cachedImages. It starts at 0, and only
     * selectPalette changes it.
     */
    private int activePalette;

    // ─── Instance: image management ────────────────────────────

    Image[] images;
    /**
     * Encoded image bytes, kept after loading when there is more than one palette so that
     * loadImageAt can patch in another palette's chunk and decode again. It is null after loading
     * a single palette.
     */
    private byte[] imageData;
    /**
     * One chunk per palette, each chunkSize long. Slot 0 holds a copy of the bytes that imageData
     * had when it was read.
     */
    private byte[][] imageChunks;
    /**
     * Decoded tiles indexed [palette][tile]. They are created only when flag 0x01 is set, one row
     * per palette, when that palette is first drawn.
     */
    private Image[][] cachedImages;

    // ─── Instance: pixel-data state ────────────────────────────

    private int pixelFormat;
    /**
     * Bits per palette index for format 49: the bit length of colorsPerPal - 1. For example, 16
     * colours give 4, 5 colours give 3 and 1 colour gives 0.
     */
    private int bitsPerIndex;
    /**
     * Start of each tile's bytes in pixelData, with a final slot that holds the total, so tile t
     * spans tileDataOffsets[t] up to tileDataOffsets[t + 1].
     */
    private int[] tileDataOffsets;
    private byte[] pixelData;
    /**
     * ARGB colours indexed [palette][colour]. In mode 4 only colours with bit 31 set are written;
     * any others leave the destination as it was.
     */
    private int[][] palettes;
    /**
     * Four shorts per colour, allocated by createAlphaTables for palette 0 only. Each row is a
     * keep weight followed by three colour terms, as applyAlpha fills them.
     */
    private short[][] alphaTable;
    int remapIndex = -1;
    /**
     * Filled by createRemapTables. Each table maps a cell's tile number to the tile actually
     * drawn; the offset step in drawCells still sizes cells by the unmapped tile.
     */
    private byte[][] remapTables;

    // ─── Draw mode and temp ────────────────────────────────────

    static int drawMode;
    /**
     * Shared four-int result of measureFrame and of bounds mode. Slots 0 and 2 are read as
     * horizontal bounds and slots 1 and 3 as vertical ones by drawAnchored. The next measure
     * overwrites it, so callers copy what they need to keep.
     */
    static int[] scratch = new int[4];

    /**
     * Flag bits as the code reads them: the low three give the palette count minus one for encoded
     * images. 0x01 caches decoded tiles, 0x10 selects pixel-data tiles, 0x20 selects an encoded
     * image with palette chunks, and 0x80 is set once readGraphics has run.
     */
    TileRenderer(int flags) {
        this.flags = flags;
    }

    // ═══════════════════════════════════════════════════════════
    //  RELEASE
    // ═══════════════════════════════════════════════════════════

    final void releaseBuffers() {
        // Drops every loaded array so the garbage collector can reclaim it. Counts and the other
        // flag bits survive, so the object must be loaded again before any draw or query that
        // touches these arrays.
        regionX = regionY = tileWidth = tileHeight = null;
        frameStart = null;
        cellDx = cellDy = null;
        cellTile = null;
        cellFlags = null;
        seqStart = null;
        entryDx = entryDy = null;
        entryFrame = null;
        entryFlags = null;
        entryTransform = null;
        images = null;
        imageData = null;
        imageChunks = null;
        cachedImages = null;
        tileDataOffsets = null;
        pixelData = null;
        palettes = null;
        remapTables = null;
        alphaTable = null;

        // 0x80 is the mark readGraphics sets after a load; clearing it records that the data is
        // gone.
        flags &= ~0x80;
        System.gc();
    }

    // ═══════════════════════════════════════════════════════════
    //  TRANSFORM HELPER
    // ═══════════════════════════════════════════════════════════

    private static int applyTransform(int trans, int parent) {
        // Composes a child transform with its parent's. Without bit 2 the flips commute, so XOR is
        // exact. With bit 2 set, the child's axes are swapped relative to the parent's, so a
        // parent mirror becomes the child's vertical flip and the reverse. A parent rotation
        // toggles all three bits, because two quarter turns make a half turn. Example: child 4
        // with parent 4 gives 4 ^ 7 = 3, both flips, which is a half turn; child 4 with parent 1
        // gives 6.
        if ((trans & 4) == 0)
            return trans ^ parent;
        if ((parent & 1) != 0)
            trans ^= 2;
        if ((parent & 2) != 0)
            trans ^= 1;
        if ((parent & 4) != 0)
            trans ^= 7;
        return trans;
    }

    // ═══════════════════════════════════════════════════════════
    //  DRAWING: Tile, Entry, Cells
    // ═══════════════════════════════════════════════════════════

    final void drawEntry(int seq, int pos, int x, int y, int transform) {
        // An entry names a frame, an offset added to (x, y) without transforming it, and its own
        // transform composed with the caller's. pos must be below getEntryCount(seq).
        int idx = seqStart[seq] + pos;
        drawCells(entryFrame[idx] & 0xFF, x + entryDx[idx], y + entryDy[idx],
                applyTransform(entryTransform[idx], transform));
    }

    /**
     * Measures the frame at the origin with the same transform, then shifts the draw so that the
     * chosen point of its bounds lands on (x, y). It overwrites scratch as a side effect.
     */
    final void drawAnchored(int frame, int x, int y, int transform, int anchor) {
        measureFrame(frame, 0, 0, transform);
        int px;
        // Anchor bit 2 pins the right edge, bit 1 the horizontal centre, and otherwise the left
        // edge is used. Example: horizontal bounds -4 and 12 with bit 1 give px = 4, so the frame
        // is drawn at x - 4 and its centre sits on x.
        if ((anchor & 2) != 0)
            px = scratch[2];
        else if ((anchor & 1) != 0)
            px = (scratch[0] + scratch[2]) >> 1;
        else
            px = scratch[0];
        int py;
        // Bits 0x20 and 0x10 do the same vertically: 0x20 pins the bottom edge, 0x10 the vertical
        // centre, and otherwise the top edge is used.
        if ((anchor & 0x20) != 0)
            py = scratch[3];
        else if ((anchor & 0x10) != 0)
            py = (scratch[1] + scratch[3]) >> 1;
        else
            py = scratch[1];
        drawCells(frame, x - px, y - py, transform);
    }

    /**
     * Walks the frame's cells in stored order, so in the drawing modes later cells land over
     * earlier ones. drawMode 0 draws through graphics, 4 writes into targetPixels within the clip,
     * 1 passes each cell to GameCanvas.handleEvent, 2 merges each cell's box into scratch, and any
     * other value does nothing. transform is the parent's 0..7 transform, applied about (x, y).
     */
    final void drawCells(int frame, int x, int y, int transform) {
        // frame must be below frameCount. The prefix sums give the cell count; for example,
        // frameStart {0, 3, 5} gives frame 1 two cells, numbers 3 and 4.
        int cells = frameStart[frame + 1] - frameStart[frame];

        for (int k = 0; k < cells; ++k) {
            int cell = frameStart[frame] + k;

            int dx = cellDx[cell];
            int dy = cellDy[cell];
            int tile = cellTile[cell] & 0xFF;
            int cellTransform = cellFlags[cell] & 0xFF;

            // ── Apply parent transform to offsets ──────────────
            if ((transform & 0x7) != 0) {
                int tw, th;
                // The cell's footprint is swapped when the cell itself rotates, because the
                // parent's flips must mirror the box as drawn, not the stored tile.
                if ((cellTransform & 4) == 0) {
                    tw = tileWidth[tile] & 0xFF;
                    th = tileHeight[tile] & 0xFF;
                } else {
                    tw = tileHeight[tile] & 0xFF;
                    th = tileWidth[tile] & 0xFF;
                }

                // Mirroring about the frame origin moves the cell's far edge to where its near
                // edge was. dx 2 with width 8 spans 2..10; it becomes -10 and spans -10..-2.
                if ((transform & 1) != 0)
                    dx = -dx - tw;
                if ((transform & 2) != 0)
                    dy = -dy - th;
                // A quarter turn clockwise about the origin. Example: dx 2, dy 3, tw 8, th 4 (x
                // 2..10, y 3..7) becomes dx -7, dy 2, a box 4 wide and 8 tall at x -7..-3, y
                // 2..10. The flips above run before this turn.
                if ((transform & 4) != 0) {
                    int tmp = dx;
                    dx = -dy - th;
                    dy = tmp;
                }

                cellTransform = applyTransform(cellTransform, transform);
            }

            // (tx, ty) is the cell's top-left corner on screen after the parent transform. The
            // sizes used above came from the tile before remapping; the drawing below uses the
            // remapped tile.
            int ty = y + dy;
            int tx = x + dx;

            // ── Resolve tile through remap ─────────────────────
            int mappedTile = tile;
            // When remapIndex is 0 or more, tiles are redirected through
            // remapTables[remapIndex], so those tables must exist first. The default of -1
            // leaves tiles unchanged.
            if (remapIndex >= 0)
                mappedTile = remapTables[remapIndex][mappedTile] & 0xFF;

            // ── RENDER mode ────────────────────────────────────
            if (drawMode == 0) {

                // Image-backed tiles are cut from images[activePalette] at regionX/regionY, so
                // that image must already exist from readGraphics, loadImage or selectPalette.
                if ((flags & 0x10) == 0) {
                    Image img = images[activePalette];
                    // transformTable turns the internal bits into the MIDP Sprite constants that
                    // drawRegion expects. 1 gives TRANS_MIRROR, 2 TRANS_MIRROR_ROT180, 3
                    // TRANS_ROT180, 4 TRANS_ROT90, 5 TRANS_MIRROR_ROT90, 6 TRANS_MIRROR_ROT270 and
                    // 7 TRANS_ROT270.
                    graphics.drawRegion(
                            img,
                            regionX[mappedTile] & 0xFF, regionY[mappedTile] & 0xFF,
                            tileWidth[mappedTile] & 0xFF, tileHeight[mappedTile] & 0xFF,
                            transformTable[cellTransform],
                            tx, ty,
                            Graphics.TOP | Graphics.LEFT);

                } else {
                    // Decoded tiles are cached per palette and per remapped tile, because
                    // decodeTile colours them with activePalette. The arrays are created on first
                    // use.
                    Image cached = null;
                    // Either level of the cache may still be null, in which case the lookup leaves
                    // cached null and the tile is decoded.
                    if (cachedImages != null && cachedImages[activePalette] != null)
                        cached = cachedImages[activePalette][mappedTile];

                    if (cached == null) {
                        int w = tileWidth[mappedTile] & 0xFF;
                        int h = tileHeight[mappedTile] & 0xFF;

                        // With flag 0x01 clear nothing is cached, so the tile is decoded again on
                        // every draw.
                        if ((flags & 1) == 0) {
                            // uncached: draw decoded pixels directly
                            int[] rgb = decodeTile(mappedTile);
                            if ((cellTransform & 4) == 0)
                                graphics.drawRGB(rgb, 0, w, tx, ty, w, h, true);
                            else
                                graphics.drawRGB(rgb, 0, h, tx, ty, h, w, true);
                            // continue goes on to the next cell, passing over the cache fill and
                            // the drawRegion after it.
                            continue;
                        }

                        // cache decoded image per palette
                        if (cachedImages == null)
                            cachedImages = new Image[palettes.length][];
                        if (cachedImages[activePalette] == null)
                            cachedImages[activePalette] = new Image[tileCount];

                        // createRGBImage is told to honour the alpha byte, so palette colours with
                        // a zero top byte come out transparent. The image is stored before it is
                        // drawn, so later draws of this tile with this palette skip decoding.
                        // Images already cached keep the colours they were built with.
                        cached = cachedImages[activePalette][mappedTile] = Image.createRGBImage(
                                decodeTile(mappedTile), tileWidth[mappedTile] & 0xFF, tileHeight[mappedTile] & 0xFF, true);
                    }
                    // The cached image is exactly one tile, so the region starts at 0, 0.
                    graphics.drawRegion(
                            cached, 0, 0,
                            tileWidth[mappedTile] & 0xFF, tileHeight[mappedTile] & 0xFF,
                            transformTable[cellTransform],
                            tx, ty,
                            Graphics.TOP | Graphics.LEFT);
                }
            }

            // ── DIRECT mode (inline pixel blitting) ────────────
            else if (drawMode == 4) {
                // Direct blitting needs decoded pixel data, so image-backed sprites (flag 0x10
                // clear) write nothing in this mode.
                if ((flags & 0x10) != 0) {
                    final int tw = tileWidth[mappedTile] & 0xFF;
                    final int th = tileHeight[mappedTile] & 0xFF;
                    final int[] pal = palettes[activePalette];
                    // alpha stays null unless createAlphaTables has run.
                    final short[] alpha = alphaTable == null ? null : alphaTable[activePalette];
                    final int fmt = pixelFormat;
                    final byte[] src = pixelData;
                    final int srcStart = tileDataOffsets[mappedTile];
                    final int[] target = targetPixels;
                    final int stride = targetStride;

                    // ── Resolve clip ───────────────────────────────
                    int cl = Math.max(clipX, tx);
                    int ct = Math.max(clipY, ty);

                    int cr, cb;
                    // A rotated cell covers th columns and tw rows on screen.
                    if ((cellTransform & 4) != 0) {
                        cr = tx + th;
                        cb = ty + tw;
                    } else {
                        cr = tx + tw;
                        cb = ty + th;
                    }

                    cr = Math.min(clipRight, cr);
                    cb = Math.min(clipBottom, cb);
                    int cw = cr - cl;
                    int ch = cb - ct;
                    // A cell wholly outside the clip writes nothing. Example: tw 8, th 6 at tx -3,
                    // ty 4 with clip 0, 0, 100, 100 gives cl 0, cr 5, cw 5, ct 4, cb 10 and ch 6.
                    if (cw > 0 && ch > 0) {
                        int srcOff = 0;
                        int srcRowSkip = 0;
                        int rows = 0;
                        int dst = 0;
                        int rowStep = 0;
                        int step = 0;
                        // This sets up a walk that reads source pixels in storage order (rows of
                        // tw) and writes each where the transform puts it. step moves within a
                        // drawn run, rowStep moves from the end of one run to the start of the
                        // next, and srcRowSkip counts the source pixels outside the clip in each
                        // source row. cellTransform must be 0..7. When bit 4 is set, each source row becomes
                        // a screen column, so runs are ch long and there are cw of them.
                        switch (cellTransform) {
                            // Case 0 is a plain copy. It starts at the clip's top-left corner,
                            // steps right, and after each run moves down a row and back cw pixels.
                            // In the example, srcOff 3 skips the three source columns left of the
                            // clip, and srcRowSkip 3 skips them on each later row.
                            case 0:
                                dst = ct * stride + cl;
                                rowStep = stride - cw;
                                step = 1;
                                srcOff = (ct - ty) * tw + (cl - tx);
                                srcRowSkip = tw - cw;
                                rows = ch;
                                break;
                            // Case 1 is a horizontal mirror. Runs go right to left from the clip's
                            // right edge, and rowStep stride + cw lands one row down at the right
                            // end again. Source column c lands at screen x = tx + tw - 1 - c,
                            // which is 4 - c in the example. So srcOff 0 reads columns 0..4 into
                            // screen x 4..0, and the clipped columns 5..7 fall into the row skip.
                            case 1:
                                dst = ct * stride + cl + cw - 1;
                                rowStep = stride + cw;
                                step = -1;
                                srcOff = (ct - ty) * tw + tw - (cl - tx) - cw;
                                srcRowSkip = tw - cw;
                                rows = ch;
                                break;
                            // Case 2 is a vertical flip. The first kept source row goes to the
                            // bottom clipped row and later rows climb upward. srcOff skips the
                            // source rows that the flip places below the clip.
                            case 2:
                                dst = (ct + ch - 1) * stride + cl;
                                rowStep = -stride - cw;
                                step = 1;
                                srcOff = (th - (ct - ty) - ch) * tw + (cl - tx);
                                srcRowSkip = tw - cw;
                                rows = ch;
                                break;
                            // Case 3 is both flips, a half turn. It starts at the bottom-right
                            // clipped pixel, runs leftward, and climbs one row after each run.
                            case 3:
                                dst = (ct + ch - 1) * stride + cl + cw - 1;
                                rowStep = -stride + cw;
                                step = -1;
                                srcOff = (th - (ct - ty) - ch) * tw + tw - (cl - tx) - cw;
                                srcRowSkip = tw - cw;
                                rows = ch;
                                break;
                            // Case 4 is a quarter turn clockwise. Each source row becomes a screen
                            // column, with source row r landing in column tx + th - 1 - r. So the
                            // walk starts at the top of the rightmost clipped column and steps
                            // down by stride; rowStep then goes back up ch rows and one column
                            // left. Example: tw 8, th 6 at 0, 0 with clipRight 4 gives cw 4, ch 8
                            // and srcOff 16 (rows 0 and 1 fall right of the clip), and source row
                            // 2 goes down column 3.
                            case 4:
                                dst = ct * stride + cl + cw - 1;
                                rowStep = -ch * stride - 1;
                                step = stride;
                                srcOff = (th - (cl - tx) - cw) * tw + (ct - ty);
                                srcRowSkip = tw - ch;
                                rows = cw;
                                break;
                            // Case 5 is like case 4, but each column is walked from the bottom up.
                            // The pixels skipped at the start of every source row are therefore
                            // those below the clip.
                            case 5:
                                dst = (ct + ch - 1) * stride + cl + cw - 1;
                                rowStep = ch * stride - 1;
                                step = -stride;
                                srcOff = (th - (cl - tx) - cw) * tw + tw - (ct - ty) - ch;
                                srcRowSkip = tw - ch;
                                rows = cw;
                                break;
                            // Case 6: source rows become columns from left to right, each walked
                            // top to bottom. The first kept source row is the one at the clip's
                            // left edge.
                            case 6:
                                dst = ct * stride + cl;
                                rowStep = -ch * stride + 1;
                                step = stride;
                                srcOff = (cl - tx) * tw + (ct - ty);
                                srcRowSkip = tw - ch;
                                rows = cw;
                                break;
                            // Case 7: source rows become columns from left to right, each walked
                            // bottom to top.
                            case 7:
                                dst = (ct + ch - 1) * stride + cl;
                                rowStep = ch * stride + 1;
                                step = -stride;
                                srcOff = (cl - tx) * tw + tw - (ct - ty) - ch;
                                srcRowSkip = tw - ch;
                                rows = cw;
                                break;
                            default:
                                break;
                        }
                        // This is the number of pixels drawn per source row: cw for cellTransform 0..3, and
                        // ch when bit 4 swaps the axes.
                        final int runLen = tw - srcRowSkip;

                        // Formats other than 24 and 50 write nothing here. Formats 17 to 23, 49
                        // and 51 from decodeTile are drawn only through mode 0.
                        switch (fmt) {
                            case 24: {
                                if (drawMode == 0) {
                                    int si = srcStart + srcOff;
                                    int row = 0;
                                    while (true) {
                                        for (int n = 0; n < runLen; n++) {
                                            target[dst] = pal[src[si++] & 0xFF];
                                            dst += step;
                                        }
                                        if (++row >= rows)
                                            break;
                                        dst += rowStep;
                                        si += srcRowSkip;
                                    }
                                    break;
                                }
                                if (drawMode == 3) {
                                    if ((flags & 2) == 0) {
                                        int si = srcStart + srcOff;
                                        int row = 0;
                                        while (true) {
                                            for (int n = 0; n < runLen; n++) {
                                                int p;
                                                if ((p = pal[src[si++] & 0xFF]) < 0)
                                                    target[dst] = p;
                                                dst += step;
                                            }
                                            if (++row >= rows)
                                                break;
                                            dst += rowStep;
                                            si += srcRowSkip;
                                        }
                                        break;
                                    }
                                    int si = srcStart + srcOff;
                                    int row = 0;
                                    while (true) {
                                        for (int n = 0; n < runLen; n++) {
                                            int index = src[si++] & 0xFF;
                                            int ai = index << 2;
                                            int keepWeight = alpha[ai];
                                            if (keepWeight != 255) {
                                                int color = pal[index];
                                                if (keepWeight == 0) {
                                                    target[dst] = color;
                                                } else {
                                                    int blueTerm = alpha[ai + 1];
                                                    int greenTerm = alpha[ai + 2];
                                                    int redTerm = alpha[ai + 3];
                                                    int old = target[dst];
                                                    target[dst] = blueTerm + (old & 0xFF) * keepWeight >> 8 & 0xFF
                                                            | greenTerm + (old >> 8 & 0xFF) * keepWeight & 0xFF00
                                                            | (redTerm + (old >> 16 & 0xFF) * keepWeight & 0xFF00) << 8;
                                                }
                                            }
                                            dst += step;
                                        }
                                        if (++row >= rows)
                                            break;
                                        dst += rowStep;
                                        si += srcRowSkip;
                                    }
                                }
                                break;
                            }
                            case 50: {
                                // Run-length data: bit 7 set = run of (low bits + 1) pixels of the next index
                                if (drawMode == 0) {
                                    int si = srcStart;
                                    int runIndex = 0;
                                    int pending = -1;
                                    int skip = srcOff;
                                    while (skip > 0) {
                                        int code = src[si++] & 0xFF;
                                        if ((code & 0x80) != 0) {
                                            runIndex = src[si++] & 0xFF;
                                            int extra = code & 0x7F;
                                            int len = extra + 1;
                                            if (len > skip) {
                                                pending = extra - skip;
                                                skip = 0;
                                                continue;
                                            }
                                            pending = -1;
                                            skip -= len;
                                            continue;
                                        }
                                        pending = -1;
                                        skip--;
                                    }
                                    int row = 0;
                                    while (true) {
                                        int remaining = runLen;
                                        if (pending >= 0) {
                                            int len = pending + 1;
                                            if (len > remaining) {
                                                pending -= remaining;
                                                len = remaining;
                                                remaining = 0;
                                            } else {
                                                remaining -= len;
                                                pending = -1;
                                            }
                                            int color = pal[runIndex];
                                            while (len > 0) {
                                                target[dst] = color;
                                                len--;
                                                dst += step;
                                            }
                                        }
                                        while (remaining > 0) {
                                            int code = src[si++] & 0xFF;
                                            if ((code & 0x80) != 0) {
                                                runIndex = src[si++] & 0xFF;
                                                int extra = code & 0x7F;
                                                int len = extra + 1;
                                                if (len > remaining) {
                                                    pending = extra - remaining;
                                                    len = remaining;
                                                    remaining = 0;
                                                } else {
                                                    remaining -= len;
                                                    pending = -1;
                                                }
                                                int color = pal[runIndex];
                                                while (len > 0) {
                                                    target[dst] = color;
                                                    len--;
                                                    dst += step;
                                                }
                                                continue;
                                            }
                                            target[dst] = pal[code];
                                            dst += step;
                                            pending = -1;
                                            remaining--;
                                        }
                                        if (++row >= rows)
                                            break;
                                        dst += rowStep;
                                        int toSkip = srcRowSkip - (pending + 1);
                                        if (toSkip <= 0) {
                                            pending -= srcRowSkip;
                                            continue;
                                        }
                                        do {
                                            int code = src[si++] & 0xFF;
                                            if ((code & 0x80) != 0) {
                                                runIndex = src[si++] & 0xFF;
                                                int extra = code & 0x7F;
                                                int len = extra + 1;
                                                if (len > toSkip) {
                                                    pending = extra - toSkip;
                                                    toSkip = 0;
                                                } else {
                                                    pending = -1;
                                                    toSkip -= len;
                                                }
                                            } else {
                                                pending = -1;
                                                toSkip--;
                                            }
                                        } while (toSkip > 0);
                                    }
                                    break;
                                }
                                if (drawMode == 3) {
                                    if ((flags & 2) == 0) {
                                        int si = srcStart;
                                        int runIndex = 0;
                                        int pending = -1;
                                        int skip = srcOff;
                                        while (skip > 0) {
                                            int code = src[si++] & 0xFF;
                                            if ((code & 0x80) != 0) {
                                                runIndex = src[si++] & 0xFF;
                                                int extra = code & 0x7F;
                                                int len = extra + 1;
                                                if (len > skip) {
                                                    pending = extra - skip;
                                                    skip = 0;
                                                    continue;
                                                }
                                                pending = -1;
                                                skip -= len;
                                                continue;
                                            }
                                            pending = -1;
                                            skip--;
                                        }
                                        int row = 0;
                                        while (true) {
                                            int remaining = runLen;
                                            if (pending >= 0) {
                                                int len = pending + 1;
                                                if (len > remaining) {
                                                    pending -= remaining;
                                                    len = remaining;
                                                    remaining = 0;
                                                } else {
                                                    remaining -= len;
                                                    pending = -1;
                                                }
                                                int color = pal[runIndex];
                                                if (color > 0) {
                                                    dst += len * step;
                                                } else {
                                                    while (len > 0) {
                                                        target[dst] = color;
                                                        len--;
                                                        dst += step;
                                                    }
                                                }
                                            }
                                            while (remaining > 0) {
                                                int code = src[si++] & 0xFF;
                                                if ((code & 0x80) != 0) {
                                                    runIndex = src[si++] & 0xFF;
                                                    int extra = code & 0x7F;
                                                    int len = extra + 1;
                                                    if (len > remaining) {
                                                        pending = extra - remaining;
                                                        len = remaining;
                                                        remaining = 0;
                                                    } else {
                                                        remaining -= len;
                                                        pending = -1;
                                                    }
                                                    int color = pal[runIndex];
                                                    if (color > 0) {
                                                        dst += len * step;
                                                        continue;
                                                    }
                                                    while (len > 0) {
                                                        target[dst] = color;
                                                        len--;
                                                        dst += step;
                                                    }
                                                    continue;
                                                }
                                                int color = pal[code];
                                                if (color < 0)
                                                    target[dst] = color;
                                                dst += step;
                                                pending = -1;
                                                remaining--;
                                            }
                                            if (++row >= rows)
                                                break;
                                            dst += rowStep;
                                            int toSkip = srcRowSkip - (pending + 1);
                                            if (toSkip <= 0) {
                                                pending -= srcRowSkip;
                                                continue;
                                            }
                                            do {
                                                int code = src[si++] & 0xFF;
                                                if ((code & 0x80) != 0) {
                                                    runIndex = src[si++] & 0xFF;
                                                    int extra = code & 0x7F;
                                                    int len = extra + 1;
                                                    if (len > toSkip) {
                                                        pending = extra - toSkip;
                                                        toSkip = 0;
                                                    } else {
                                                        pending = -1;
                                                        toSkip -= len;
                                                    }
                                                } else {
                                                    pending = -1;
                                                    toSkip--;
                                                }
                                            } while (toSkip > 0);
                                        }
                                        break;
                                    }
                                    int si = srcStart;
                                    int runIndex = 0;
                                    int pending = -1;
                                    int skip = srcOff;
                                    while (skip > 0) {
                                        int code = src[si++] & 0xFF;
                                        if ((code & 0x80) != 0) {
                                            runIndex = src[si++] & 0xFF;
                                            int extra = code & 0x7F;
                                            int len = extra + 1;
                                            if (len > skip) {
                                                pending = extra - skip;
                                                skip = 0;
                                                continue;
                                            }
                                            pending = -1;
                                            skip -= len;
                                            continue;
                                        }
                                        pending = -1;
                                        skip--;
                                    }
                                    int row = 0;
                                    while (true) {
                                        int remaining = runLen;
                                        if (pending >= 0) {
                                            int len = pending + 1;
                                            if (len > remaining) {
                                                pending -= remaining;
                                                len = remaining;
                                                remaining = 0;
                                            } else {
                                                remaining -= len;
                                                pending = -1;
                                            }
                                            int ai = runIndex << 2;
                                            int keepWeight = alpha[ai];
                                            if (keepWeight == 255) {
                                                dst += len * step;
                                            } else if (keepWeight == 0) {
                                                int color = pal[runIndex];
                                                while (len > 0) {
                                                    target[dst] = color;
                                                    len--;
                                                    dst += step;
                                                }
                                            } else {
                                                int blueTerm = alpha[ai + 1];
                                                int greenTerm = alpha[ai + 2];
                                                int redTerm = alpha[ai + 3];
                                                while (len > 0) {
                                                    int old = target[dst];
                                                    target[dst] = blueTerm + (old & 0xFF) * keepWeight >> 8 & 0xFF
                                                            | greenTerm + (old >> 8 & 0xFF) * keepWeight & 0xFF00
                                                            | (redTerm + (old >> 16 & 0xFF) * keepWeight & 0xFF00) << 8;
                                                    len--;
                                                    dst += step;
                                                }
                                            }
                                        }
                                        while (remaining > 0) {
                                            int code = src[si++] & 0xFF;
                                            if ((code & 0x80) != 0) {
                                                runIndex = src[si++] & 0xFF;
                                                int extra = code & 0x7F;
                                                int len = extra + 1;
                                                if (len > remaining) {
                                                    pending = extra - remaining;
                                                    len = remaining;
                                                    remaining = 0;
                                                } else {
                                                    remaining -= len;
                                                    pending = -1;
                                                }
                                                int ai = runIndex << 2;
                                                int keepWeight = alpha[ai];
                                                if (keepWeight == 255) {
                                                    dst += len * step;
                                                    continue;
                                                }
                                                if (keepWeight == 0) {
                                                    int color = pal[runIndex];
                                                    while (len > 0) {
                                                        target[dst] = color;
                                                        len--;
                                                        dst += step;
                                                    }
                                                    continue;
                                                }
                                                int blueTerm = alpha[ai + 1];
                                                int greenTerm = alpha[ai + 2];
                                                int redTerm = alpha[ai + 3];
                                                while (len > 0) {
                                                    int old = target[dst];
                                                    target[dst] = blueTerm + (old & 0xFF) * keepWeight >> 8 & 0xFF
                                                            | greenTerm + (old >> 8 & 0xFF) * keepWeight & 0xFF00
                                                            | (redTerm + (old >> 16 & 0xFF) * keepWeight & 0xFF00) << 8;
                                                    len--;
                                                    dst += step;
                                                }
                                                continue;
                                            }
                                            int ai = code << 2;
                                            int keepWeight = alpha[ai];
                                            if (keepWeight < 255) {
                                                int color = pal[code];
                                                if (keepWeight == 0) {
                                                    target[dst] = color;
                                                } else {
                                                    int blueTerm = alpha[ai + 1];
                                                    int greenTerm = alpha[ai + 2];
                                                    int redTerm = alpha[ai + 3];
                                                    int old = target[dst];
                                                    target[dst] = blueTerm + (old & 0xFF) * keepWeight >> 8 & 0xFF
                                                            | greenTerm + (old >> 8 & 0xFF) * keepWeight & 0xFF00
                                                            | (redTerm + (old >> 16 & 0xFF) * keepWeight & 0xFF00) << 8;
                                                }
                                            }
                                            dst += step;
                                            pending = -1;
                                            remaining--;
                                        }
                                        if (++row >= rows)
                                            break;
                                        dst += rowStep;
                                        int toSkip = srcRowSkip - (pending + 1);
                                        if (toSkip <= 0) {
                                            pending -= srcRowSkip;
                                            continue;
                                        }
                                        do {
                                            int code = src[si++] & 0xFF;
                                            if ((code & 0x80) != 0) {
                                                runIndex = src[si++] & 0xFF;
                                                int extra = code & 0x7F;
                                                int len = extra + 1;
                                                if (len > toSkip) {
                                                    pending = extra - toSkip;
                                                    toSkip = 0;
                                                } else {
                                                    pending = -1;
                                                    toSkip -= len;
                                                }
                                            } else {
                                                pending = -1;
                                                toSkip--;
                                            }
                                        } while (toSkip > 0);
                                    }
                                    break;
                                }
                                // Additive blending with per-channel saturation
                                int si = srcStart;
                                int runIndex = 0;
                                int pending = -1;
                                int skip = srcOff;
                                // Run-length data cannot be indexed, so the srcOff pixels before
                                // the first drawn one are consumed by decoding. Example: srcOff 3
                                // with a first code 0x84 (a run of 5) sets pending to 1, so two
                                // pixels of that run open the first row.
                                while (skip > 0) {
                                    int code = src[si++] & 0xFF;
                                    if ((code & 0x80) != 0) {
                                        runIndex = src[si++] & 0xFF;
                                        int extra = code & 0x7F;
                                        int len = extra + 1;
                                        if (len > skip) {
                                            pending = extra - skip;
                                            skip = 0;
                                            continue;
                                        }
                                        pending = -1;
                                        skip -= len;
                                        continue;
                                    }
                                    pending = -1;
                                    skip--;
                                }
                                int row = 0;
                                // Each pass writes runLen pixels along step, then moves to the
                                // next run with rowStep and skips srcRowSkip source pixels.
                                while (true) {
                                    int remaining = runLen;
                                    // A run left open by the previous row or by the initial skip
                                    // is finished before any new code is read. If it is longer
                                    // than the row, the rest stays pending.
                                    if (pending >= 0) {
                                        int len = pending + 1;
                                        if (len > remaining) {
                                            pending -= remaining;
                                            len = remaining;
                                            remaining = 0;
                                        } else {
                                            remaining -= len;
                                            pending = -1;
                                        }
                                        int color = pal[runIndex];
                                        // A colour with bit 31 clear leaves the destination
                                        // untouched, but dst still moves past the whole run.
                                        if (color > 0) {
                                            dst += len * step;
                                        } else {
                                            // The colour's low byte minus blendOffset gives the
                                            // blend level. A level of 0 or less adds nothing, so
                                            // the run is passed over.
                                            int level = (color & 0xFF) - blendOffset;
                                            if (level <= 0) {
                                                dst += len * step;
                                            } else {
                                                // The masks treat a pixel as three 8-bit channels at
                                                // bits 0, 9 and 18, with guard bits 8, 17 and 26
                                                // between them. Each channel's sum can overflow only
                                                // into its own guard bit. carry - (carry >> 6) turns
                                                // each set guard bit into the top six bits of its
                                                // channel, and the final mask clears the guard bits
                                                // again. Example: channel 0xF0 plus 0x20 gives
                                                // 0x110; saturate is 0xFC and the result is 0xFC.
                                                // This needs clear guard bits, and nothing above bit
                                                // 25, in both the pixel and the table value.
                                                int add = blendTable[level];
                                                while (len > 0) {
                                                    int sum = target[dst] + add;
                                                    int carry = sum & 0x4020100;
                                                    int saturate = carry - (carry >> 6);
                                                    target[dst] = (sum | saturate) & 0x3FDFEFF;
                                                    len--;
                                                    dst += step;
                                                }
                                            }
                                        }
                                    }
                                    // Codes are read until the row is full. With bit 7 set, a code
                                    // is a run of (code & 0x7F) + 1 pixels in the next byte's
                                    // index; otherwise the code itself is one literal index, so
                                    // literals reach only indices 0..127.
                                    while (remaining > 0) {
                                        int code = src[si++] & 0xFF;
                                        if ((code & 0x80) != 0) {
                                            runIndex = src[si++] & 0xFF;
                                            int extra = code & 0x7F;
                                            int len = extra + 1;
                                            // A run longer than the space left is cut at the row
                                            // end and pending keeps the rest. For example, a run
                                            // of 7 with 5 pixels left leaves pending 1, which is
                                            // two pixels.
                                            if (len > remaining) {
                                                pending = extra - remaining;
                                                len = remaining;
                                                remaining = 0;
                                            } else {
                                                remaining -= len;
                                                pending = -1;
                                            }
                                            int color = pal[runIndex];
                                            if (color > 0) {
                                                dst += len * step;
                                                continue;
                                            }
                                            int level = (color & 0xFF) - blendOffset;
                                            if (level <= 0) {
                                                dst += len * step;
                                                continue;
                                            }
                                            int add = blendTable[level];
                                            while (len > 0) {
                                                int sum = target[dst] + add;
                                                int carry = sum & 0x4020100;
                                                int saturate = carry - (carry >> 6);
                                                target[dst] = (sum | saturate) & 0x3FDFEFF;
                                                len--;
                                                dst += step;
                                            }
                                            continue;
                                        }
                                        int color = pal[code];
                                        int level;
                                        // A literal pixel is added only when its colour has bit 31
                                        // set and its level is positive.
                                        if (color < 0 && (level = (color & 0xFF) - blendOffset) > 0) {
                                            int add = blendTable[level];
                                            int sum = target[dst] + add;
                                            int carry = sum & 0x4020100;
                                            int saturate = carry - (carry >> 6);
                                            target[dst] = (sum | saturate) & 0x3FDFEFF;
                                        }
                                        dst += step;
                                        pending = -1;
                                        remaining--;
                                    }
                                    if (++row >= rows)
                                        break;
                                    dst += rowStep;
                                    // Skips the source pixels outside the clip between this row's
                                    // run and the next one; up to pending + 1 of them come from
                                    // the open run. Example: pending 1 with srcRowSkip 3 leaves
                                    // toSkip 1 to decode. With srcRowSkip 1, toSkip is -1 and
                                    // pending drops to 0, which keeps one pixel of the run for the
                                    // next row.
                                    int toSkip = srcRowSkip - (pending + 1);
                                    if (toSkip <= 0) {
                                        pending -= srcRowSkip;
                                        continue;
                                    }
                                    // Decoding during a skip can stop inside a run again; that run
                                    // then opens the next row through pending.
                                    do {
                                        int code = src[si++] & 0xFF;
                                        if ((code & 0x80) != 0) {
                                            runIndex = src[si++] & 0xFF;
                                            int extra = code & 0x7F;
                                            int len = extra + 1;
                                            if (len > toSkip) {
                                                pending = extra - toSkip;
                                                toSkip = 0;
                                            } else {
                                                pending = -1;
                                                toSkip -= len;
                                            }
                                        } else {
                                            pending = -1;
                                            toSkip--;
                                        }
                                    } while (toSkip > 0);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
            } else if (drawMode == 1) {
                // Mode 1 draws nothing. Each cell is passed on with its remapped tile, its screen
                // position and its composed transform.
                GameCanvas.handleEvent(mappedTile, tx, ty, cellTransform);
            } else if (drawMode == 2) {
                // Mode 2 merges each cell's screen box into scratch. The box uses the remapped
                // tile's size, swapped for a rotated cell.
                int w = tileWidth[mappedTile] & 0xFF;
                int h = tileHeight[mappedTile] & 0xFF;
                if ((cellTransform & 4) != 0) {
                    int tmp = w;
                    w = h;
                    h = tmp;
                }
                GameCanvas.unionRect(scratch, scratch, GameCanvas.setRect(GameCanvas.coords, tx, ty, w, h));
            }
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  SERIALIZATION: Read/Write Metadata
    // ═══════════════════════════════════════════════════════════

    private void readHeader(GameCanvas unused) {
        // Reads the tables from the buffer that GameCanvas is currently reading, in this order:
        // one skipped byte, the tile count and per-tile arrays, frame starts and cells, then
        // sequence starts and entries. Counts are unsigned 16-bit values. Any exception ends the
        // read silently, leaving the fields set so far and the rest unchanged.
        try {
            // leading byte is not used
            GameCanvas.readByte();
            tileCount = GameCanvas.readShort() & 0xFFFF;

            // Region origins appear in the stream only for image-backed sprites; for pixel-data
            // sprites the sizes come next.
            if ((flags & 0x10) == 0) {
                regionX = GameCanvas.readBytes(tileCount, null, 0);
                regionY = GameCanvas.readBytes(tileCount, null, 0);
            }
            tileWidth = GameCanvas.readBytes(tileCount, null, 0);
            tileHeight = GameCanvas.readBytes(tileCount, null, 0);

            // uint16_t frameCount
            frameCount = GameCanvas.readShort() & 0xFFFF;
            // delta-packed uint8_t frameStart[]
            frameStart = new short[frameCount + 1];
            // Each frame's cell count is stored as one unsigned byte, so a frame holds 0..255
            // cells. Deltas 3, 0, 2 give frameStart {0, 3, 3, 5}, where frame 1 is empty.
            frameStart[0] = 0;
            int cumulative = 0;
            for (int i = 1; i <= frameCount; i++) {
                int delta = GameCanvas.readByte() & 0xFF;
                cumulative += delta;
                frameStart[i] = (short) cumulative;
            }

            // uint16_t totalCells + 4 × byte[]
            cellCount = GameCanvas.readShort() & 0xFFFF;
            // The four cell arrays are stored one after another, each cellCount long, not
            // interleaved per cell.
            cellDx = GameCanvas.readBytes(cellCount, null, 0);
            cellDy = GameCanvas.readBytes(cellCount, null, 0);
            cellTile = GameCanvas.readBytes(cellCount, null, 0);
            this.cellFlags = GameCanvas.readBytes(cellCount, null, 0);

            // uint16_t seqCount
            seqCount = GameCanvas.readShort() & 0xFFFF;
            // delta-packed uint8_t seqStart[]
            seqStart = new short[seqCount + 1];
            // Sequence starts are built the same way, so a sequence holds at most 255 entries.
            seqStart[0] = 0;
            cumulative = 0;
            for (int i = 1; i <= seqCount; i++) {
                int delta = GameCanvas.readByte() & 0xFF;
                cumulative += delta;
                seqStart[i] = (short) cumulative;
            }

            // uint16_t totalEntries + 5 × byte[]
            entryCount = GameCanvas.readShort() & 0xFFFF;
            // Five entry arrays follow, each entryCount long, in the order dx, dy, frame, flags,
            // transform.
            entryDx = GameCanvas.readBytes(entryCount, null, 0);
            entryDy = GameCanvas.readBytes(entryCount, null, 0);
            entryFrame = GameCanvas.readBytes(entryCount, null, 0);
            entryFlags = GameCanvas.readBytes(entryCount, null, 0);
            entryTransform = GameCanvas.readBytes(entryCount, null, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Replaces images with a single image from the named resource, which then serves palette 0 in
     * mode 0. On failure the exception is dropped and images keeps its old value.
     */
    final void loadImage(String resource) {
        try {
            System.gc();
            images = new Image[]{Image.createImage(resource)};
        } catch (Exception e) {
        }
    }

    /**
     * Reads only the tables, with no image or pixel data, from data by pointing GameCanvas at slot
     * 2. It then releases that slot and reselects the slot that was selected before. It does not
     * set flag 0x80.
     */
    final void loadFromBytes(byte[] data) {
        int prevSlot = GameCanvas.getSelectedBuffer();
        GameCanvas.selectBuffer(2, data, 0);
        readHeader(null);
        GameCanvas.releaseBuffer();
        GameCanvas.selectBuffer(prevSlot);
    }

    /**
     * Reads the tables and then the tile graphics from the current GameCanvas buffer. The sizes of
     * the image and of the chunks come from the entries after entry. Flag 0x20 selects an encoded
     * image with palette chunks; otherwise flag 0x10 selects palettes and indexed pixel data;
     * otherwise nothing is read beyond the tables.
     */
    final void readGraphics(GameCanvas unused, int entry) {
        try {
            readHeader(null);

            // ── Read graphics pixel data ────────────────────────
            int paletteCount = (flags & 0x7) + 1;
            // In encoded-image mode, entry + 1 is the image bytes and entry + 2 is the
            // size of each palette chunk. Palette 0's chunk is copied out at offset 41 so
            // loadImageAt can put it back after another palette has been patched in.
            if ((flags & 0x20) != 0) {
                // In this mode the palette count comes from the low three flag bits, giving 1 to 8
                // palettes.
                int imageSize = GameCanvas.getEntrySize(entry + 1);
                imageData = GameCanvas.readBytes(imageSize, new byte[imageSize], 0);

                if (paletteCount > 1) {
                    // Per-palette data chunks
                    imageChunks = new byte[paletteCount][];
                    // Every palette chunk has the same size; the chunks for palettes 1 and up
                    // follow the image bytes in the stream.
                    int chunkSize = GameCanvas.getEntrySize(entry + 2);

                    imageChunks[0] = new byte[chunkSize];
                    System.arraycopy(imageData, 41, imageChunks[0], 0, chunkSize);

                    for (int i = 1; i < paletteCount; i++)
                        imageChunks[i] = GameCanvas.readBytes(chunkSize, new byte[chunkSize], 0);
                }

                // Only palette 0's image is decoded now; loadImageAt builds the others on demand.
                images = new Image[paletteCount];
                images[0] = Image.createImage(imageData, 0, imageData.length);
                // With a single palette no further image will be decoded, so the bytes are
                // dropped, and loadImageAt returns null from then on.
                if (paletteCount == 1) {
                    imageData = null;
                    System.gc();
                }
            } else if ((flags & 0x10) != 0) {

                try {
                    // The pixel header is four unsigned bytes: index format, palette format,
                    // palette count and colours per palette. So there are at most 255 palettes of
                    // up to 255 colours.
                    pixelFormat = GameCanvas.readByte() & 0xFF;
                    int paletteFormat = GameCanvas.readByte() & 0xFF;
                    int numPalettes = GameCanvas.readByte() & 0xFF;
                    int colorsPerPal = GameCanvas.readByte() & 0xFF;

                    bitsPerIndex = 0;
                    // Shifting colorsPerPal - 1 right until it reaches zero counts its bit length.
                    if (pixelFormat == 49) {
                        int cp = colorsPerPal - 1;
                        int bits = 0;
                        while (cp != 0) {
                            bits++;
                            cp >>= 1;
                        }
                        bitsPerIndex = bits;
                    }

                    palettes = new int[numPalettes][];
                    for (int p = 0; p < numPalettes; p++) {
                        palettes[p] = new int[colorsPerPal];
                        switch (paletteFormat) {
                            case 5: {
                                // Format 5 reads 16-bit 5-6-5 colours and shifts each channel into
                                // its 8-bit place: 0xF800 becomes 0xFFF80000 and 0x07E0 becomes
                                // 0xFF00FC00. Only 0xF81F becomes 0x00FF00FF, whose clear top byte
                                // leaves it undrawn in both pixel paths.
                                short[] pal = GameCanvas.readShorts(colorsPerPal, null, 0);
                                for (int c = 0; c < colorsPerPal; c++) {
                                    int argb = ((pal[c]) & 0xFFFF) == 0xF81F ?
                                            0xFF00FF :
                                            0xFF000000 | (pal[c] & 0xF800) << 8 | (pal[c] & 0x7E0) << 5 | (pal[c] & 0x1F) << 3;
                                    palettes[p][c] = argb;
                                }
                                break;
                            }
                            // Format 129 reads each colour as a full 32-bit int, alpha included.
                            case 129:
                                for (int c = 0; c < colorsPerPal; c++)
                                    palettes[p][c] = GameCanvas.readInt();
                                break;
                            // Any other palette format consumes no colour bytes and leaves every
                            // colour 0.
                            default:
                                break;
                        }
                    }

                    // Per-tile offsets into the pixel data (from uint16 sizes)
                    tileDataOffsets = new int[tileCount + 1];
                    // Tile sizes are stored as unsigned 16-bit byte counts and turned into start
                    // offsets. Sizes 10 and 6 give {0, 10, 16}, and 16 bytes of pixel data are
                    // then read.
                    int offset = 0;
                    for (int i = 0; i < tileCount; i++) {
                        tileDataOffsets[i] = offset;
                        offset += GameCanvas.readShort() & 0xFFFF;
                    }
                    tileDataOffsets[tileCount] = offset;
                    pixelData = GameCanvas.readBytes(offset, null, 0);
                } catch (Exception e) {
                }
            }
            // This flag is set even when the pixel block failed, because its exceptions are caught
            // inside. An exception in the encoded-image branch skips it.
            flags |= 0x80;
        } catch (Exception e) {
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  BOUNDS AND QUERIES
    // ═══════════════════════════════════════════════════════════

    final int[] measureFrame(int frame, int x, int y, int transform) {
        // Seeds scratch with 1 << 30 in slots 0 and 1 and -(1 << 30) in slots 2 and 3, values that
        // no cell position reaches, then runs the cells in bounds mode. A frame with no cells
        // leaves the seed values in place.
        GameCanvas.setRect(scratch, 1 << 30, 1 << 30, -(1 << 30), -(1 << 30));
        // drawMode is static, so the caller's mode is saved and put back around this pass.
        int prevMode = drawMode;
        drawMode = 2;
        drawCells(frame, x, y, transform);
        drawMode = prevMode;
        return scratch;
    }

    final int getEntryCount(int seq) {
        // Example: seqStart {0, 4, 6} gives sequence 1 two entries, at 4 and 5. seq must be below
        // seqCount.
        return seqStart[seq + 1] - seqStart[seq];
    }

    final int getEntryFlags(int seq, int pos) {
        // pos counts from the sequence's first entry, as in drawEntry.
        return entryFlags[seqStart[seq] + pos] & 0xFF;
    }

    final int getEntryFrame(int seq, int pos) {
        return entryFrame[seqStart[seq] + pos] & 0xFF;
    }

    /**
     * Replaces any existing remap tables; afterwards remapIndex must be -1 or below tableCount.
     */
    final byte[][] createRemapTables(int tableCount) {
        // This builds one identity table per set, each tileCount long, for callers to edit and
        // select through remapIndex. Entries are read as unsigned bytes, so only tiles 0..255
        // can be targets.
        remapTables = new byte[tableCount][];
        for (int s = 0; s < tableCount; s++) {
            byte[] table = new byte[tileCount];
            remapTables[s] = table;
            for (int i = 0; i < tileCount; i++)
                table[i] = (byte) i;
        }
        return remapTables;
    }

    final void createAlphaTables(int srcDecay) {
        // Allocates one zeroed table, for palette 0 only, with four shorts per colour.
        // readGraphics must have built palettes first, and applyAlpha fills the table.
        alphaTable = new short[1][palettes[0].length << 2];
    }

    final void applyAlpha(int maxVal, int minVal) {
        // Turns palette 0 into a mask. Each colour's low byte a becomes the alpha of black (a <<
        // 24), and its table row gets keep weight 255 - a with zero colour terms; for example, a =
        // 64 gives keep weight 191. It needs createAlphaTables first, and because it rewrites the
        // palette, a second call reads low bytes of 0 and stores keep weight 255 for every colour.
        int[] pal = palettes[0];
        short[] table = alphaTable[0];
        int ti = 0;
        for (int c = 0; c < pal.length; ++c) {
            int alpha = pal[c] & 0xFF;
            pal[c] = 0 | alpha << 24;
            table[ti++] = (short) (255 - alpha);
            table[ti++] = (short) (alpha * 0);
            table[ti++] = (short) (alpha * 0);
            table[ti++] = (short) (alpha * 0);
        }
    }

    // ═══════════════════════════════════════════════════════════
    //  IMAGE MANAGEMENT
    // ═══════════════════════════════════════════════════════════

    private int[] decodeTile(int tileIdx) {
        // Expands one tile into a w * h ARGB array in row-major order, using activePalette's
        // colours. Rows follow each other in the data with no padding. An unknown format returns
        // the array as allocated, all zeros.
        int w = tileWidth[tileIdx] & 0xFF;
        int h = tileHeight[tileIdx] & 0xFF;
        int[] pal = palettes[activePalette];
        int[] px = new int[w * h];
        byte[] src = pixelData;

        switch (pixelFormat) {
            // Format 49: each byte holds a palette index in its low bitsPerIndex bits and a count
            // above them, and draws count + 1 pixels. With 4 bits, 0x35 gives four pixels of
            // colour 5.
            case 49: {
                int bpp = bitsPerIndex;
                int mask = (1 << bpp) - 1;
                int total = px.length;
                int pos = 0, idx = tileDataOffsets[tileIdx];
                while (pos < total) {
                    int b = src[idx++] & 0xFF;
                    int color = pal[b & mask];
                    int count = b >> bpp;
                    while (count-- >= 0)
                        px[pos++] = color;
                }
                break;
            }
            // Format 50: with bit 7 set, ctrl starts a run of (ctrl & 127) + 1 pixels in the next
            // byte's index, so 0x83 0x07 gives four pixels of colour 7. Otherwise ctrl is one
            // literal index, 0..127.
            case 50: {
                int pos = 0, idx = tileDataOffsets[tileIdx];
                int total = px.length;
                while (pos < total) {
                    int ctrl = src[idx++] & 0xFF;
                    if ((ctrl & 128) != 0) {
                        int color = pal[src[idx++] & 0xFF];
                        int count = ctrl & 127;
                        while (count-- >= 0) px[pos++] = color;
                    } else {
                        px[pos++] = pal[ctrl];
                    }
                }
                break;
            }
            // Formats 17 to 24 pack indices of pixelFormat - 16 bits each, most significant bits
            // first, across byte boundaries.
            case 16 + 1:
            case 16 + 2:
            case 16 + 3:
            case 16 + 4:
            case 16 + 5:
            case 16 + 6:
            case 16 + 7:
            case 16 + 8: {
                int bpp = pixelFormat - 17 + 1;
                int mask = (1 << bpp) - 1;
                int total = px.length;
                int pos = 0, idx = tileDataOffsets[tileIdx];
                int buf = 0, avail = 0;
                while (pos < total) {
                    // avail counts the unread low bits of buf, and a byte is shifted in when avail
                    // would go negative. With 3 bits, the first pixel is the top 3 bits of byte 0
                    // and the second the next 3; the third takes byte 0's last two bits plus byte
                    // 1's top bit. buf keeps shifting left, but only its low bits are read, so the
                    // bits lost to overflow do not matter.
                    if ((avail -= bpp) < 0) {
                        avail += 8;
                        buf = (buf << 8) | (src[idx++] & 0xFF);
                    }
                    px[pos++] = pal[(buf >> avail) & mask];
                }
                break;
            }
            case 51: {
                // bit 7 set: repeated color; otherwise (ctrl + 1) literal indices
                int total = px.length;
                int pos = 0, idx = tileDataOffsets[tileIdx];
                while (pos < total) {
                    int ctrl = src[idx++] & 0xFF;
                    if ((ctrl & 128) != 0) {
                        int color = pal[src[idx++] & 0xFF];
                        int count = ctrl & 127;
                        while (count-- >= 0) px[pos++] = color;
                        continue;
                    }
                    // A literal block of ctrl + 1 index bytes follows; for example, 0x02 is
                    // followed by three index bytes.
                    int count = ctrl;
                    while (count-- >= 0)
                        px[pos++] = pal[src[idx++] & 0xFF];
                }
                break;
            }
            default:
                break;
        }
        return px;
    }

    /**
     * Builds the palette's image first when needed, then makes the palette current for drawing. In
     * pixel-data mode only the index changes. index must be below the palette count.
     */
    final void selectPalette(int index) {
        loadImageAt(index);
        activePalette = index;
    }

    /**
     * Returns the newly built image, or null when nothing was built: for pixel-data sprites, when
     * the image already exists, or when the encoded bytes have been dropped.
     */
    final Image loadImageAt(int index) {
        if ((flags & 0x10) == 0 &&
                images[index] == null && imageData != null) {

            // Each build copies its own chunk in first, so imageData can be left holding any
            // palette's chunk, and the order in which palettes are built does not change the
            // result.
            if (imageChunks != null)
                System.arraycopy(imageChunks[index], 0, imageData, 41, imageChunks[index].length);
            return images[index] = Image.createImage(imageData, 0, imageData.length);
        }
        return null;
    }

}
