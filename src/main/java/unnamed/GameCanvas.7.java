package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every instance shares one scene, camera and overlay set.
 */
public final class GameCanvas extends Canvas implements GameCallback, Runnable, ScreenInfo {
    private static boolean paused = false;
    private static int gameState;
    private static Image backBuffer;
    private static byte[][] byteRows = new byte[4][];
    static int cameraX3;
    static int cameraY2;
    private static boolean busy;
    private static int cameraX;
    private static int cameraY;
    private static int cameraX2;
    private static int bufferCols;
    private static int bufferH;
    static MapObject[] sprites = null;
    static int spriteCount = 0;
    private static MapObject[] spritePool;
    static MapObject player;
    static MapObject target;
    static int eventCode;
    private static TextLabel listBuffer = new TextLabel();
    /**
     * Reused as the wrapped-line table. Element 0 holds the line count and lines start at index 1.
     */
    private static short[] cosTable = new short[64];
    /**
     * Holds 16 records of 5 shorts each: kind (0 skips the record), string id, an unused slot
     * here, start row and row span.
     */
    private static short[] entryTable = new short[80];
    private static int entryCount;
    private static int activeEvents;
    private static int cursorW;
    private static int cursorTarget;
    public static boolean debugMode = true;
    private static int iconOffset;
    private static int bonusValue;
    private static int dragX;
    private static int pageIndex;
    private static int dragDist;
    private static int lastPointerX;
    private static int itemsPerPage;
    private static int itemPage;
    private static TextLabel dialogBuffer;
    private static short[] leftTable;
    private static int lastPointerY;
    private static int itemsPerPage2;
    private static int itemPage2;
    private static TextLabel hudImage;
    private static short[] listItems2;
    private static int activeSide;
    private static int menuFlag;
    private static boolean flashing;
    private static int focusMask;
    private static TextLabel focusLabel;
    private static TextLabel focusDrawer;
    private static int animPos;
    private static boolean flipFlag;
    private static int iconIndex;
    private static short[] frameDelays;
    private static int blinkTimer;
    private static boolean invertBars;
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    private static int activeMenuIndex;
    private static int[] drawOrderA;
    private static int[] sortKeys;
    private static int[] drawOrderB;
    private static short[] itemIcons;
    private static short[] hotkeyTiles;
    private static int[][] curveBuffers;
    private static int[] scratch;
    private static TextLabel fontLabel;
    public static Object font;
    private static Object activeColor;
    private static Object currentImage;
    static SpriteSheet[] spriteSheets;
    private static short[] levelHeaders;
    static int levelIndex;
    public static final byte[][] byteTables;
    static int activeSlot;
    private static byte[][] slotData;
    static boolean showMarkers;
    private static int helpFlags;
    private static int helpBits;
    private static int helpFrame;
    private static int[] helpOffsets;
    private static int dragCursor;
    private static short comboCount;
    private static short deathCount;
    private static short counterA;
    private static short counterB;
    public static short counterC;
    private static short counterD;

    /**
     * Draws the wrapped background, then the sprites by layer, then the hints, then one overlay
     * per set bit of eventCode. Does nothing while busy is set.
     */
    private static void paintScene(Graphics gfx) {
        if (busy) {
            return;
        }
        // the back buffer scrolls with wrap-around, so it is drawn in up to four pieces
        if (bufferCols - cameraX != 0) {
            if (bufferH - cameraY != 0) {
                // The split column is cameraX and the split row is cameraY. With bufferCols 240
                // and cameraX 100, columns 100..239 land at x 0 and columns 0..99 land at x 140.
                // Pieces with zero width or height are skipped. Anchor 20 is TOP|LEFT.
                gfx.drawRegion(backBuffer, cameraX, cameraY, bufferCols - cameraX, bufferH - cameraY, 0, 0, 0, 20);
            }
            if (cameraY != 0) {
                gfx.drawRegion(backBuffer, cameraX, 0, bufferCols - cameraX, cameraY, 0, 0, bufferH - cameraY, 20);
            }
        }
        if (cameraX != 0) {
            if (bufferH - cameraY != 0) {
                gfx.drawRegion(backBuffer, 0, cameraY, cameraX, bufferH - cameraY, 0, bufferCols - cameraX, 0, 20);
            }
            if (cameraY != 0) {
                gfx.drawRegion(backBuffer, 0, 0, cameraX, cameraY, 0, bufferCols - cameraX, bufferH - cameraY, 20);
            }
        }
        // Resets the clip after the background pieces, because later overlays set their own clips.
        gfx.setClip(0, 0, ScreenInfo.SCREEN_WIDTH, ScreenInfo.SCREEN_HEIGHT);
        // layer 0 is drawn at once, layer 1 is sorted by position first, layer 2 goes on top
        int frontCount = 0;
        int backCount = 0;
        for (int k = 0; k < spriteCount; k++) {
            MapObject obj;
            int layer;
            // Layer 0 sprites are drawn unsorted in slot order, and kinds 3 and 15 are never drawn
            // there.
            if ((layer = (obj = sprites[k]).layer) == 0) {
                if (obj.kind != 3 && obj.kind != 15) {
                    obj.paint(gfx);
                }
            } else if (layer == 1) {
                // The key puts Y in the high 16 bits and X in the low 16, so ordering follows rows
                // first and X breaks ties. Keys are stored by sprite slot k, not by position in
                // drawOrderA. The masks make the order hold only for coordinates 0..65535, and a Y
                // of 32768 or more makes the key negative.
                sortKeys[k] = (obj.posY & 0xffff) << 16 | obj.posX & 0xffff;
                drawOrderA[frontCount++] = k;
            } else if (layer == 2) {
                drawOrderB[backCount++] = k;
            }
        }
        // With no layer 1 sprites the range is 0..-1.
        quickSortIndices(0, frontCount - 1);
        int playerVisible = 0;
        for (int k = 0; k < frontCount; k++) {
            MapObject obj;
            (obj = sprites[drawOrderA[k]]).paint(gfx);
            // playerVisible is set only when the player is in layer 1, so the overlay below is
            // never drawn for a player in layer 0 or 2.
            if (obj.equals(player)) {
                playerVisible = 1;
            }
        }
        for (int k = 0; k < backCount; k++) {
            MapObject obj;
            // Layer 2 sprites of kind 13 are held back until after the status markers, so they end
            // up above them.
            if ((obj = sprites[drawOrderB[k]]).kind != 13) {
                obj.paint(gfx);
            }
        }
        if (showMarkers) {
            for (int k = 0; k < frontCount; k++) {
                MapObject obj;
                // Markers go only to kind 12 sprites whose state is not 9, 10 or 12 and whose flag
                // 0x10 is clear.
                if ((obj = sprites[drawOrderA[k]]).kind == 12 && obj.state != 9 && obj.state != 12 && obj.state != 10 && (obj.flags & 0x10) == 0) {
                    obj.paintStatus(gfx);
                    obj.paintLabel(gfx);
                }
            }
        }
        for (int k = 0; k < backCount; k++) {
            MapObject obj;
            if ((obj = sprites[drawOrderB[k]]).kind == 13) {
                obj.paint(gfx);
            }
        }
        if (playerVisible != 0 && showMarkers) {
            player.paintOverlay(gfx);
        }
        // direction hints around the player and the aim target
        if (helpFlags != 0) {
            // helpFrame cycles 0..7 while any hint flag is set.
            if (++helpFrame > 7) {
                helpFrame = 0;
            }
            SpriteSheet hintSheet = spriteSheets[43];
            if ((helpFlags & 9) != 0) {
                int len = MapObject.keyMasks.length;
                for (int k = 0; k < len; k++) {
                    if ((helpBits & MapObject.keyMasks[k]) != 0) {
                        int frame = k;
                        // Frame + 5 is the pressed look of a hint, shown while its key is held and
                        // flipFlag is clear.
                        if (!flipFlag && isHeld(MapObject.keyMasks[k])) {
                            frame += 5;
                        }
                        if (!MapObject.hintsHidden) {
                            // helpOffsets holds an x,y pair per key, so key k uses elements 2k and
                            // 2k+1.
                            hintSheet.drawCells(frame, player.posX - cameraX3 + helpOffsets[k << 1], player.posY - cameraY2 + helpOffsets[(k << 1) + 1], 0);
                        }
                    }
                }
            }
            // target must be non-null whenever bit 4 is set and the player is in state 3 with
            // params[4] at 0.
            if ((helpFlags & 4) != 0 && player.state == 3 && player.params[4] == 0) {
                int dir;
                // Adding 4 mod 8 turns the octant around, so the hint points opposite to the
                // vector from the target to params[6],[7]. dirBase rounds down to an even octant:
                // dir 3 gives dirBase 2, and because dir is odd a second hint for altDir 4 is
                // drawn as well.
                int dirBase = (dir = (angleToDirectionIndex(8, player.params[6] - target.posX, player.params[7] - target.posY) + 4) % 8) / 2 << 1;
                int altDir = -1;
                if ((dir & 1) != 0) {
                    altDir = (dir + 1) % 8;
                }
                gfx.setColor(16777215);
                int idx;
                // The minus binds before the &, so this is (5 - dirBase/2) & 3: dirBase 0, 2, 4
                // and 6 give key index 1, 0, 3 and 2. The hint is placed 50 pixels from the target
                // along that key's dirX/dirY.
                int frame = idx = 5 - (dirBase >> 1) & 3;
                if (!flipFlag && isHeld(MapObject.keyMasks[idx])) {
                    frame += 5;
                }
                hintSheet.drawCells(frame, target.posX - cameraX3 + MapObject.dirX[idx] * 50, target.posY - cameraY2 + MapObject.dirY[idx] * 50, 0);
                if (altDir != -1) {
                    int idx2;
                    int frame2 = idx2 = 5 - (altDir >> 1) & 3;
                    if (!flipFlag && isHeld(MapObject.keyMasks[idx2])) {
                        frame2 += 5;
                    }
                    hintSheet.drawCells(frame2, target.posX - cameraX3 + MapObject.dirX[idx2] * 50, target.posY - cameraY2 + MapObject.dirY[idx2] * 50, 0);
                }
            }
        }
        // States 7, 19 and 20 draw no overlays at all. States 16 to 18 still draw overlays but
        // skip the bar fill.
        if (gameState != 7 && gameState != 19 && gameState != 20) {
            // each set bit of eventCode selects one overlay, bit n being case n
            int len2 = eventCode;
            int place = 0;
            if (gameState != 16 && gameState != 17 && gameState != 18) {
                fillBlackRect(gfx, 0, Layout3.barTop, Layout3.barWidth, 32);
            }
            while (len2 != 0) {
                if ((len2 & 1) != 0) {
                    switch (place) {
                        case 0: {
                            SpriteSheet ui = spriteSheets[2];
                            paintHud(gfx, 229, 291, 249);
                            if (debugMode) {
                                ui.drawCells(38, UiKit.stringWidth(UiKit.loadString(291, fontLabel)) + 2, ScreenInfo.SCREEN_HEIGHT, 32);
                            }
                            UiKit.setFont(font);
                            int lineH = UiKit.getLineHeight();
                            if (activeEvents > 0) {
                                int scroll = 0;
                                int i;
                                for (i = 0; i < entryCount; i++) {
                                    int base = i * 5;
                                    if (entryTable[base] != 0) {
                                        short startRow = entryTable[base + 3];
                                        // Finds the first entry whose last row reaches
                                        // cursorTarget and scrolls so its first row sits at the
                                        // top. With startRow 4, span 2, cursorTarget 5 and lineH
                                        // 12, scroll is -12. If no entry matches, i ends at
                                        // entryCount and nothing is drawn.
                                        if (startRow + entryTable[base + 4] >= cursorTarget) {
                                            scroll = (startRow - cursorTarget) * lineH;
                                            break;
                                        }
                                    }
                                }
                                int textY = scroll + 33;
                                // A negative scroll means rows are hidden above the list, so the
                                // up arrow is shown.
                                if (scroll < 0) {
                                    spriteSheets[2].drawCells(6, ScreenInfo.SCREEN_WIDTH >> 1, 28, 0);
                                }
                                int startY = textY;
                                // The loop carries on from the entry found above, so earlier
                                // entries are never drawn.
                                for (; i < entryCount; i++) {
                                    int base2 = i * 5;
                                    short kind;
                                    if ((kind = entryTable[base2]) != 0) {
                                        short span = entryTable[base2 + 4];
                                        gfx.setClip(0, 33, Palette.listWidth, Layout.listHeight);
                                        if (i == cursorW) {
                                            UiKit.setFont(activeColor);
                                        } else {
                                            UiKit.setFont(font);
                                        }
                                        UiKit.loadString(entryTable[base2 + 1], listBuffer);
                                        UiKit.wrapText(listBuffer, cosTable, Layout.wrapWidth, (short) 124);
                                        UiKit.drawWrapped(listBuffer, cosTable, 1, cosTable[0], 15, textY, 0);
                                        if (kind == 2) {
                                            ui.drawCells(17, 5, textY + (span * lineH >> 1), 0);
                                        }
                                        textY += span * lineH;
                                    }
                                }
                                // The down arrow appears when the drawn height, less the
                                // scrolled-off part, exceeds the list height.
                                if (textY + scroll - startY > Layout.listHeight) {
                                    gfx.setClip(0, 28 + Palette.listBottom, Palette.listWidth, 10);
                                    spriteSheets[2].drawCells(8, ScreenInfo.SCREEN_WIDTH >> 1, 28 + Palette.listBottom + 9, 0);
                                }
                            }
                            break;
                        }
                        case 1: {
                            if (player.params[4] == 14) {
                                drawLockedTarget(gfx);
                            } else {
                                drawTargetRing(gfx);
                            }
                            byte src = player.dirs[0];
                            // The shift applies to the sum, since + binds tighter than <<. posX 10
                            // with offset 2 becomes 768, that is 64 units per pixel.
                            int px = player.posX + MapObject.offsetX[src] << 6;
                            int py = player.posY + MapObject.offsetY[src] << 6;
                            int tx = player.params[6] << 6;
                            int ty = player.params[7] << 6;
                            int frame = player.params[5];
                            drawCurve(gfx, px, py, tx, ty, 4, 8, 16, frame, frame);
                            break;
                        }
                        case 2: {
                            SpriteSheet e2 = spriteSheets[2];
                            if (flashing) {
                                fillBlackRect(gfx, 0, 0, ScreenInfo.SCREEN_WIDTH, ScreenInfo.SCREEN_HEIGHT);
                            }
                            if (activeSide == 1) {
                                fillBlackRect(gfx, 0, 91, WidgetConst.panelWidth, 80);
                                e2.drawCells(10, ScreenInfo.SCREEN_WIDTH >> 1, 171, 0);
                                e2.drawCells(10, ScreenInfo.SCREEN_WIDTH >> 1, 91, 0);
                                int titleH = 0;
                                // Integer.MIN_VALUE in bonusValue means no title line, and titleH
                                // stays 0.
                                if (bonusValue != Integer.MIN_VALUE) {
                                    titleH = UiKit.getLineHeight() + 5;
                                    UiKit.setFont(currentImage);
                                    drawSprite(bonusValue, ScreenInfo.SCREEN_WIDTH >> 1, 94, 1);
                                    e2.drawCells(10, ScreenInfo.SCREEN_WIDTH >> 1, 91 + UiKit.getLineHeight() + 5, 0);
                                }
                                UiKit.setFont(font);
                                short total = cosTable[0];
                                // Shows at most dragX lines from page pageIndex, starting at line
                                // 1 + pageIndex*dragX.
                                int min = Math.min(dragX, total - pageIndex * dragX + 1);
                                int cx = ScreenInfo.SCREEN_WIDTH >> 1;
                                // Centres the text in the 91-pixel panel below any title. With
                                // titleH 0, three lines and lineH 15, yPos is 91 + 23 = 114.
                                int yPos = titleH + 91 + (91 - titleH - min * UiKit.getLineHeight() >> 1);
                                UiKit.drawWrapped(listBuffer, cosTable, 1 + pageIndex * dragX, min, cx, yPos, 1);
                                UiKit.setFont(font);
                                // On the last page with menuFlag 1 both soft keys are shown.
                                // Otherwise only the single key sprite 228 is shown.
                                if (menuFlag == 1 && pageIndex >= dragDist - 1) {
                                    drawSprite(20, 0, ScreenInfo.SCREEN_HEIGHT, 36);
                                    drawSprite(21, ScreenInfo.SCREEN_WIDTH, ScreenInfo.SCREEN_HEIGHT, 40);
                                } else {
                                    drawSprite(228, 1, ScreenInfo.SCREEN_HEIGHT, 36);
                                }
                            } else {
                                fillBlackRect(gfx, 0, 0, ScreenInfo.SCREEN_WIDTH, 80);
                                if (activeSide == 0) {
                                    fillBlackRect(gfx, 0, 0, ScreenInfo.SCREEN_WIDTH, 80);
                                }
                                short n;
                                if ((n = leftTable[0]) > 0) {
                                    // Paging of the upper list: with 7 lines, 3 per page and page
                                    // 2, one line is shown.
                                    int visibleLines = Math.min(itemsPerPage, n - itemPage * itemsPerPage);
                                    UiKit.setFont(currentImage);
                                    int titleH = UiKit.getLineHeight();
                                    UiKit.setFont(font);
                                    int yPos = titleH + 0 + (80 - titleH - visibleLines * UiKit.getLineHeight() >> 1);
                                    UiKit.drawWrapped(dialogBuffer, leftTable, 1 + itemPage * itemsPerPage, visibleLines, 7, yPos, 4);
                                }
                                // With activeSide 2 the upper panel gets another fill after its
                                // text and the lower panel an extra one before its text.
                                // activeSide 0 does the reverse.
                                if (activeSide == 2) {
                                    fillBlackRect(gfx, 0, 0, ScreenInfo.SCREEN_WIDTH, 80);
                                }
                                e2.drawCells(10, ScreenInfo.SCREEN_WIDTH >> 1, 80, 0);
                                UiKit.setFont(currentImage);
                                int hotKey1 = mapKeyCode(lastPointerX);
                                int rows1 = 1;
                                // A negative hot key leaves rows1 at 1, and the separator is
                                // placed that many lines down.
                                if (hotKey1 >= 0) {
                                    rows1 = readTileCell(hotKey1, 7, 0 + 2, ScreenInfo.SCREEN_WIDTH - 5, 4);
                                }
                                e2.drawCells(10, 0, 0 + UiKit.getLineHeight() * rows1 + 1, 0);
                                int itemType1;
                                // Integer.MIN_VALUE means no item icon. For the lower panel this
                                // also drops the 55-pixel text indent.
                                if ((itemType1 = mapItemType(lastPointerX)) != Integer.MIN_VALUE) {
                                    e2.drawAnchored(itemType1, WidgetConst.upperIconX, 79, 0, 34);
                                }
                                int itemType2 = mapItemType(lastPointerY);
                                fillBlackRect(gfx, 0, WidgetConst.lowerPanelY, ScreenInfo.SCREEN_WIDTH, 80);
                                if (activeSide == 2) {
                                    fillBlackRect(gfx, 0, WidgetConst.lowerPanelY, ScreenInfo.SCREEN_WIDTH, 80);
                                }
                                if ((n = listItems2[0]) > 0) {
                                    int visibleLines = Math.min(itemsPerPage2, n - itemPage2 * itemsPerPage2);
                                    UiKit.setFont(currentImage);
                                    int titleH = UiKit.getLineHeight();
                                    UiKit.setFont(font);
                                    int yPos = WidgetConst.lowerPanelY + titleH + (80 - titleH - visibleLines * UiKit.getLineHeight() >> 1);
                                    UiKit.drawWrapped(hudImage, listItems2, 1 + itemPage2 * itemsPerPage2, visibleLines, 7 + (itemType2 == Integer.MIN_VALUE ? 0 : 55), yPos, 4);
                                }
                                if (activeSide == 0) {
                                    fillBlackRect(gfx, 0, WidgetConst.lowerPanelY, ScreenInfo.SCREEN_WIDTH, 80);
                                }
                                e2.drawCells(10, ScreenInfo.SCREEN_WIDTH >> 1, WidgetConst.lowerPanelY, 0);
                                UiKit.setFont(currentImage);
                                int hotKey2 = mapKeyCode(lastPointerY);
                                int rows2 = 1;
                                if (hotKey2 >= 0) {
                                    rows2 = readTileCell(hotKey2, ScreenInfo.SCREEN_WIDTH - 14, WidgetConst.lowerPanelY + 2, ScreenInfo.SCREEN_WIDTH - 5, 8);
                                }
                                e2.drawCells(10, ScreenInfo.SCREEN_WIDTH, WidgetConst.lowerPanelY + UiKit.getLineHeight() * rows2 + 1, 0);
                                if (itemType2 != Integer.MIN_VALUE) {
                                    e2.drawAnchored(itemType2, 0, WidgetConst.lowerIconY, 0, 32);
                                }
                                UiKit.setFont(font);
                                drawSprite(228, 1, ScreenInfo.SCREEN_HEIGHT, 36);
                            }
                            break;
                        }
                        case 3: {
                            UiKit.setFont(font);
                            int lh;
                            // The box is one line plus 2 pixels of padding above and below. The
                            // text is shifted left by iconOffset so it scrolls.
                            int h17 = (lh = UiKit.getLineHeight()) + 2 + 2;
                            fillBlackRect(gfx, 0, 20, Metrics.width, h17);
                            UiKit.setGraphics(gfx);
                            UiKit.drawText(listBuffer, 2 - iconOffset, 22, 0);
                            break;
                        }
                        case 4: {
                            int n3 = 0;
                            short[] lines = null;
                            if (animPos == 0 && focusLabel != null && focusMask != 0) {
                                // A message that wraps to more than one line switches the bar to
                                // two-line mode. The bar grows from 32 to 48 pixels and its top
                                // moves up 16.
                                n3 = (lines = UiKit.wrapText(focusDrawer, null, Layout3.barWidth * 3 / 4, (short) 124))[0] > 1 ? 1 : 0;
                            }
                            int top = (n3 != 0) ? (Layout3.barTop - 16) : Layout3.barTop;
                            int height = (n3 != 0) ? 48 : 32;
                            fillBlackRect(gfx, 0, top, Layout3.barWidth, height);
                            // animPos 0 draws the dialog and leaves the case. Any other value
                            // draws only two black bars animPos pixels high, one from the top and
                            // one up from barTop.
                            if (animPos == 0) {
                                SpriteSheet e3 = spriteSheets[2];
                                SpriteSheet.setGraphics(gfx);
                                e3.drawCells(10, ScreenInfo.SCREEN_WIDTH >> 1, top, 0);
                                e3.drawCells(11, 0, DialogMetrics.frameY, 0);
                                UiKit.setFont(font);
                                drawSprite(283, 0, ScreenInfo.SCREEN_HEIGHT, 36);
                                if (focusLabel != null) {
                                    UiKit.drawText(focusLabel, Layout3.nameX, Layout3.nameY - lines[0] * UiKit.getLineHeight(), 33);
                                    if (focusMask != 0) {
                                        UiKit.drawWrapped(focusDrawer, lines, 1, lines[0], Layout3.messageX, Layout3.messageY, 33);
                                    }
                                }
                                break;
                            }
                            gfx.setColor(0);
                            gfx.fillRect(0, 0, ScreenInfo.SCREEN_WIDTH, animPos);
                            gfx.fillRect(0, Layout3.barTop - animPos, ScreenInfo.SCREEN_WIDTH, animPos);
                            break;
                        }
                        case 5: {
                            paintHud(gfx, 277, 291, 249);
                            // Menu rows start at y 68 and are 20 pixels apart. The row equal to
                            // iconIndex uses the highlight font.
                            int y4 = 68;
                            for (int i2 = 0; i2 < frameDelays.length; i2++) {
                                UiKit.setFont((iconIndex == i2) ? activeColor : font);
                                drawSprite(frameDelays[i2], Palette.menuX, y4, 1);
                                y4 += 20;
                            }
                            break;
                        }
                        case 6:
                            drawList(gfx);
                            break;
                        case 7:
                            paintHud(gfx, 222, -1, 249);
                            drawMenu(gfx, ScreenInfo.SCREEN_WIDTH >> 1, 50);
                            break;
                        case 8:
                            paintScreen(gfx);
                            break;
                        case 9:
                            paintHud(gfx, Integer.MIN_VALUE, 228, Integer.MIN_VALUE);
                            drawSprite(271, ScreenInfo.SCREEN_WIDTH >> 1, ScreenInfo.SCREEN_HEIGHT >> 1, 1);
                            break;
                        case 10:
                            paintHud(gfx, 267, 20, 21);
                            drawSprite(248, ScreenInfo.SCREEN_WIDTH >> 1, ScreenInfo.SCREEN_HEIGHT >> 1, 1);
                            break;
                        case 12:
                        case 13: {
                            // The bars grow by a tenth of half the screen per blinkTimer step.
                            // With a height of 320 each step adds 16, so at 10 the two bars meet
                            // in the middle.
                            int i2 = ScreenInfo.SCREEN_HEIGHT / 2 / 10 * blinkTimer;
                            // setColor ignores the high byte, so these are opaque black and white.
                            gfx.setColor(invertBars ? -16777216 : -1);
                            gfx.fillRect(0, 0, ScreenInfo.SCREEN_WIDTH, i2);
                            gfx.fillRect(0, ScreenInfo.SCREEN_HEIGHT - i2, ScreenInfo.SCREEN_WIDTH, i2);
                            break;
                        }
                        case 14: {
                            // level results: time, score rows, total and rating
                            SpriteSheet e5 = spriteSheets[2];
                            int lineCount = 0;
                            gfx.setColor(0);
                            // Level 6 blacks out the whole screen. Other levels fill only the top
                            // and bottom 32-pixel bands.
                            if (levelIndex == 6) {
                                gfx.fillRect(0, 0, ScreenInfo.SCREEN_WIDTH, ScreenInfo.SCREEN_HEIGHT);
                            } else {
                                gfx.fillRect(0, 0, ScreenInfo.SCREEN_WIDTH, 32);
                                gfx.fillRect(0, ScreenInfo.SCREEN_HEIGHT - 32, ScreenInfo.SCREEN_WIDTH, 32);
                            }
                            fillBlackRect(gfx, 0, 32, ScreenInfo.SCREEN_WIDTH, ScreenInfo.SCREEN_HEIGHT - 64);
                            e5.drawCells(10, ScreenInfo.SCREEN_WIDTH >> 1, 32, 0);
                            if (bonusA != 0) {
                                spriteSheets[2].drawCells(6, ScreenInfo.SCREEN_WIDTH >> 1, 25, 0);
                            }
                            e5.drawCells(10, ScreenInfo.SCREEN_WIDTH >> 1, ScreenInfo.SCREEN_HEIGHT - 32, 0);
                            if (bonusC != bonusB) {
                                spriteSheets[2].drawCells(8, ScreenInfo.SCREEN_WIDTH >> 1, ScreenInfo.SCREEN_HEIGHT - 32 + 10, 0);
                            }
                            int footerY = 301;
                            UiKit.setFont(currentImage);
                            drawSprite(levelHeaders[levelIndex * 9 + 5], ScreenInfo.SCREEN_WIDTH / 2, 32 - UiKit.getLineHeight() - 8, 1);
                            drawSprite(272, ScreenInfo.SCREEN_WIDTH >> 1, 30, 1);
                            UiKit.setFont(font);
                            StringBuffer buffer = new StringBuffer();
                            int hours;
                            // dragCursor is in milliseconds. Hours and minutes appear only when
                            // non-zero, while seconds are always two digits: 3,725,000 gives
                            // "01:02:05", 65,000 gives "01:05" and 5,000 gives "05".
                            if ((hours = dragCursor / 3600000) != 0) {
                                if (hours < 10) {
                                    buffer.append("0").append(hours).append(":");
                                } else {
                                    buffer.append(hours).append(":");
                                }
                            }
                            int minutes;
                            if ((minutes = (dragCursor - hours * 3600000) / 60000) != 0) {
                                if (minutes < 10) {
                                    buffer.append("0").append(minutes).append(":");
                                } else {
                                    buffer.append(minutes).append(":");
                                }
                            }
                            int seconds;
                            if ((seconds = (dragCursor - hours * 3600000 - minutes * 60000) / 1000) < 10) {
                                buffer.append("0").append(seconds);
                            } else {
                                buffer.append(seconds);
                            }
                            TextLabel timeLabel = new TextLabel(buffer.toString());
                            lineCount++;
                            int nextY = drawLabelRow(53, 298, timeLabel, 0);
                            int scoreY;
                            int finalScore;
                            // levelHeaders holds 9 shorts per level. Element 5 is the title string
                            // and element 7 picks the scoring mode.
                            if (levelHeaders[levelIndex * 9 + 7] == 0) {
                                TextLabel comboLabel = new TextLabel(new StringBuffer().append(comboCount).append(" x ").append(200).toString());
                                lineCount++;
                                int y2 = drawLabelRow(nextY, 274, comboLabel, 1);
                                int score = 0 + comboCount * 200;
                                TextLabel deathLabel = new TextLabel(new StringBuffer().append(deathCount).append(" x ").append(200).toString());
                                lineCount++;
                                int y3 = drawLabelRow(y2, 268, deathLabel, 2);
                                score += deathCount * 200;
                                TextLabel counterLabel = new TextLabel(new StringBuffer().append(counterA).append(" x ").append(300).toString());
                                lineCount++;
                                int y4 = drawLabelRow(y3, 262, counterLabel, 3);
                                score += counterA * 300;
                                TextLabel counterBLabel = new TextLabel(String.valueOf(counterB));
                                lineCount++;
                                int y5 = drawLabelRow(y4, 261, counterBLabel, 4);
                                // The bonus drops 100 per counterB and never goes below 0. With
                                // combo 3, death 2, counterA 1 and counterB 4 the score is 600 +
                                // 400 + 300 + 800 = 2100, giving footer 297.
                                int counterBValue = Math.max(0, 1200 - counterB * 100);
                                TextLabel bonusLabel = new TextLabel(String.valueOf(counterBValue));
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
                                    int slotCount = byteTables[levelIndex].length;
                                    for (int slot = 0; slot < slotCount; slot++) {
                                        if (slotData[slot] == null && slot != activeSlot) {
                                            allFound = 0;
                                            break;
                                        }
                                    }
                                    if (allFound != 0) {
                                        footerY = 302;
                                    }
                                }
                            } else {
                                TextLabel textLabel1 = new TextLabel(new StringBuffer().append(counterC).append(" x ").append(400).toString());
                                lineCount++;
                                int y2 = drawLabelRow(nextY, 264, textLabel1, 1);
                                int score = 0 + counterC * 400;
                                TextLabel textLabel2 = new TextLabel(String.valueOf(counterD));
                                lineCount++;
                                int y3 = drawLabelRow(y2, 276, textLabel2, 2);
                                // In this mode counterD is shown but not scored, and counterB
                                // costs 400 each, starting from 1600.
                                int counterBValue = Math.max(0, 1600 - counterB * 400);
                                TextLabel textLabel3 = new TextLabel(String.valueOf(counterBValue));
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
                            int y0 = drawLabelRow(scoreY, 290, new TextLabel(String.valueOf(finalScore)), lineCount) + UiKit.getLineHeight();
                            // The rating is drawn only when bonusC equals bonusB. When they differ
                            // the down arrow is shown instead.
                            if (bonusC == bonusB) {
                                drawSprite(footerY, ScreenInfo.SCREEN_WIDTH / 2, y0, 1);
                            }
                            drawSprite(228, 1, ScreenInfo.SCREEN_HEIGHT, 36);
                            break;
                        }
                        case 15:
                            // Hidden while paused or while flipFlag is set.
                            if (!paused && !flipFlag) {
                                // activeMenuIndex counts milliseconds and is shown as truncated
                                // whole seconds, so 2,999 shows 2.
                                int secondsLeft = activeMenuIndex / 1000;
                                UiKit.setFont(currentImage);
                                UiKit.drawText(new TextLabel(String.valueOf(secondsLeft)), ScreenInfo.SCREEN_WIDTH, 24, 24);
                            }
                            break;
                        default:
                            break;
                    }
                }
                len2 >>= 1;
                place++;
            }
        }
    }
}
