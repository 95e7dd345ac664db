package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every game state from paint and holds the shared data archive: entry offsets, a tracked
 * stream position, and four byte buffer slots, each with its own read position.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable, Screen
{
    private static boolean initialized = false;
    static int tickCount;
    private static long lastTime;
    private static int gameState;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static boolean inFrame;
    /**
     * A negative value selects the archive stream; 0 to 3 select a slot in slotBuffers.
     */
    private static int currentSlot;
    private static int[] entryOffsets;
    private static byte[][] entryData;
    private static InputStream archiveStream;
    private static int streamPos;
    private static int currentEntry;
    private static byte[] slotBuffer;
    private static int slotPos;
    private static byte[][] slotBuffers = new byte[4][];
    private static int[] slotPositions = new int[4];
    private static int stateArg;
    private static boolean active = false;
    private static TextBuffer messageText = new TextBuffer();
    /**
     * Wrapped line table: element 0 holds the line count and the lines follow from index 1.
     */
    private static short[] messageLines = new short[64];
    private static TextBuffer tempText;
    private static int listCursor;
    private static short[] itemIcons;
    private static short[] hotkeyTiles;
    private static short[][] entityTable;
    private static int stackTop;
    private static int[] intPairA;
    private static int[] intPairB;
    static int[] menuValues;
    private static int[][] tables;
    private static int[] values;
    private static int continueCode;
    private static TextBuffer fontLabel;
    public static Object font;
    private static Object activeColor;
    private static Object currentImage;
    static TileRenderer[] spriteSheets;
    private static int bestIndex;
    private static int actionArg;
    private static int frameIndex;
    public static int phase2;
    private static int fadeStart;
    private static int fadeEnd;
    private static byte[] byteBufferL;
    private static int count;
    private static int cursorIndex;
    private static int lastShownX;
    private static byte[] byteBufferM;
    private static int lastShownY;
    private static byte[] byteBufferN;
    private static int interpX;
    private static int interpY;
    private static int bonusScore;
    private static int leftScore;
    private static int leftValue;
    private static final SubScreen subScreen;
    private static short[] shortTableR;
    private static TextBuffer levelDataHolder;
    private static short[] levelHeader;
    private static int dragIndex;
    private static int dragCount;
    private static int dragFlags;
    private static int titleId;
    private static int linesPerPage;
    private static int pageIndex;
    private static int charTier;
    private static int charLimit;

    private static void clearScreen()
    {
        // The clip is reset first so an earlier clip cannot limit the fill.
        backGraphics.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
        backGraphics.setColor(0x000000);
        backGraphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
    }

    public final synchronized void paint(Graphics g)
    {
        // Only a prepared frame is drawn. The flag is cleared first, so repeated paint calls
        // without a new frame draw nothing.
        if(inFrame == false) return;
        inFrame = false;
        // Both helpers draw through the graphics passed to this call, so they are set before any
        // state draws.
        DataReader.setGraphics( g );
        TileRenderer.setGraphics( g );
        try
        {
            switch(gameState)
            {
                case 0:
                    g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    g.setColor(0x000000);
                    g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                    break;
                case 1:
                case 2:
                case 3:
                    g.drawImage(backBuffer, 0, 0, 0);
                    break;
                case 4:
                case 20:
                    paintScene(g);
                    break;
                case 5:
                    // Nothing is drawn in state 5 until listCursor reaches 1.
                    if (listCursor >= 1)
                    {
                        paintLoading(g);
                    }
                    break;
                case 6:
                    {
                        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);

                        DataReader.setFont(currentImage);
                        drawSprite(263, Screen.screenWidth / 2, Screen.screenHeight / 2, 3);

                        DataReader.setFont(font);
                        drawSprite(20, 0, Screen.screenHeight, 36);
                        drawSprite(21, Screen.screenWidth, Screen.screenHeight, 40);
                    }
                    break;
                case 7:
                {
                    paintScreen(g);

                    g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    // Fills the strip below the view when the screen is taller than the view.
                    if(Screen.screenHeight > Screen.viewHeight)
                    {
                        g.setColor(0x000000);
                        g.fillRect(0, Screen.viewHeight, Screen.screenWidth, Screen.screenHeight - Screen.viewHeight);
                    }
                    spriteSheets[80].drawFrame(0, 0, 0, 0);
                    // Frame 0 is always drawn. A non-negative continueCode adds frame continueCode
                    // + 1 on top; otherwise frame 0 is drawn again.
                    spriteSheets[80].drawFrame((continueCode >= 0 ? (continueCode + 1) : 0), 0, 0, 0);
                    DataReader.setFont(font);

                    // The menu shown is intPairA[stackTop]. Its entityTable row lists the item
                    // ids, and intPairB[stackTop] is the highlighted index.
                    short[] ids = entityTable[intPairA[stackTop]];
                    int w = computeMaxValue(ids);
                    DataReader.setFont(currentImage);
                    int centerX = w >> 1;
                    int y = 80;
                    TileRenderer tr = spriteSheets[2];
                    shadeRect(g, 0, 103, w, 80);
                    tr.drawFrame(22, 135, 103, 1);
                    tr.drawFrame(22, 135, 182, 1);
                    drawSprite(itemIcons[intPairA[stackTop]], centerX + 2, 80, 1);

                    y += 25;
                    DataReader.setFont(font);

                    int listCursor2 = intPairB[stackTop];
                    y += 2;
                    for (int A = 0; A < ids.length; A++)
                    {
                        short id = ids[A];
                        // Negative ids are gaps. 225 is hidden while subScreen is unavailable, and
                        // 228 while bestIndex is -1 and actionArg is 1. A hidden entry keeps its
                        // index but takes no row.
                        if (id < 0)
                        {
                            continue;
                        } else if ((id == 225 && !subScreen.isAvailable()))
                        {
                            continue;
                        } else if (id == 228 && bestIndex == -1 && actionArg == 1)
                        {
                            continue;
                        }
                        // The cursor is compared with the array index, so hidden entries still
                        // count toward it.
                        if (A == listCursor2)
                        {
                            DataReader.setFont(activeColor);
                            drawSprite(id, centerX, y, 1);
                            DataReader.setFont(font);
                        } else
                        {
                            drawSprite(id, centerX, y, 1);
                            if (isDisabledItem(id))
                            {
                                shadeRect(g, 0, y + 2, w, 10);
                            }
                        }
                        y += 10;
                    }

                    // Each menu has two hotkey tiles: the left one at index menu * 2 and the right
                    // one at menu * 2 + 1. Ids of 0 or below draw nothing.
                    short id = hotkeyTiles[intPairA[stackTop] << 1];
                    if (id > 0)
                    {
                        drawSprite(id, 0, Screen.screenHeight, 36);
                    }
                    id = hotkeyTiles[(intPairA[stackTop] << 1) + 1];
                    if (id > 0)
                    {
                        drawSprite(id, Screen.screenWidth, Screen.screenHeight, 40);
                    }

                }
                break;
                case 8:
                    {
                        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                        DataReader.setFont(font);
                        readTileCell(221, Screen.screenWidth / 2, Screen.screenHeight / 2, Screen.screenWidth - 4, 3);
                        drawSprite(20, 0, Screen.screenHeight, 36);
                        drawSprite(21, Screen.screenWidth, Screen.screenHeight, 40);
                    }
                    break;
                case 9:
                    {
                        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                        DataReader.setFont(font);
                        drawSprite(248, Screen.screenWidth / 2, Screen.screenHeight / 2, 3);
                        drawSprite(20, 0, Screen.screenHeight, 36);
                        drawSprite(21, Screen.screenWidth, Screen.screenHeight, 40);
                    }
                    break;
                case 10:
                    {
                        TileRenderer tr = spriteSheets[2];
                        g.setColor(0x000000);
                        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                        DataReader.setFont(currentImage);
                        drawSprite(titleId, Screen.screenWidth >> 1, 30, 1);
                        int fontHeight = DataReader.getFontHeight();
                        tr.drawFrame(10, Screen.screenWidth >> 1, fontHeight + 30, 0);
                        DataReader.setFont(font);
                        // messageLines[0] holds the number of wrapped lines; one page is shown at a time
                        short lineCount = messageLines[0];
                        // For example, with 10 lines at 4 per page, page 0 starts at line 1 and
                        // shows 4 lines.
                        int shown = Math.min(linesPerPage, lineCount - pageIndex * linesPerPage + 1);
                        DataReader.drawLines(messageText, messageLines, 1 + pageIndex * linesPerPage, shown, Screen.screenWidth >> 1, 48, 1);
                        drawSprite(228, 1, Screen.screenHeight, 36);
                    }
                    break;
                case 11:
                    paintLoading(g);
                    break;
                case 13:
                case 14:
                case 15:
                    paintScreen(g);
                    break;
                case 16:
                    {
                    paintScreen(g);
                    g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                    shadeRect(g, 0, 0, TopPanel.width, 80);
                    shadeRect(g, 0, BottomPanel.top, TopPanel.width, 80);
                    DataReader.setFont(currentImage);
                    TileRenderer tr = spriteSheets[2];
                    tr.drawFrame(10, Screen.screenWidth >> 1, 80, 0);
                        int kid = mapKeyCode(fadeStart);
                        if(kid != Integer.MIN_VALUE)
                            {
                            drawSprite(kid, 7, 80, 36);
                        }
                        int iid = mapItemType(fadeStart);
                        if(iid != Integer.MIN_VALUE)
                            {
                            tr.drawFrameAligned(iid, BottomPanel.labelX, 79 - DataReader.getFontHeight(), 0, 34);
                        }

                        int basey = 110;
                        // The first stack grows upward from 110 in steps of 10 with 15 as the
                        // other coordinate. The second stack grows downward from 80 with
                        // TokenLayout.stackX.
                        for(int A = 0;A < lastShownX;A++)
                        {
                            int _x = 15;
                            int _y = basey - 10 * A;
                            playEffect(_y, _x, byteBufferM[A], true);
                        }

                        tr.drawFrame(10, Screen.screenWidth >> 1, BottomPanel.top, 0);
                        kid = mapKeyCode(fadeEnd);
                        if(kid != Integer.MIN_VALUE)
                            {
                            drawSprite(kid, Screen.screenWidth - 14, BottomPanel.top + 2, 8);
                        }
                        iid = mapItemType(fadeEnd);
                        if(iid != Integer.MIN_VALUE)
                            {
                            tr.drawFrameAligned(iid, 0, BottomPanel.labelY, 0, 32);
                        }

                        basey = 80;
                        for(int A = 0;A < lastShownY;A++)
                        {
                            int _x = TokenLayout.stackX;
                            int _y = basey + 10 * A;
                            playEffect(_y, _x, byteBufferN[A], true);
                        }

                        switch(phase2)
                        {
                            case 0:
                                {
                                int cx = placeTokenX(g, cursorIndex);
                                int cy = placeTokenY(g, cursorIndex);
                                interpolate(TokenLayout.startX, TokenLayout.leftX, cx, cy, 5);
                                playEffect(interpX, interpY, byteBufferL[cursorIndex], false);
                            }

                            break;
                            case 1:
                            {
                                placeTokenX(g, cursorIndex);
                                placeTokenY(g, cursorIndex + 1);
                            }
                            break;
                            case 2:
                            case 3:
                            {
                                placeTokenX(g, cursorIndex);
                                int Sh = placeTokenY(g, cursorIndex);
                                interpolate(TokenLayout.leftX, TokenLayout.rightX, Sh, Sh, 5);
                                playEffect(interpX, interpY, byteBufferL[cursorIndex],
                                true);
                                if(phase2 == 2)
                                {
                                    drawSprite(113, TokenLayout.markerX, 55, 3);
                                } else
                                {
                                    drawSprite(113, TokenLayout.markerAltX, TokenLayout.markerAltY, 3);
                                }

                            }
                            break;
                            case 4:
                            {
                                placeTokenX(g, cursorIndex);
                                int Sh = placeTokenY(g, cursorIndex - 1);
                                // Each frame both tokens shake by up to nextRandom(4). The right
                                // one is shifted by -2 in its second coordinate, as in phases 5
                                // and 6.
                                playEffect(TokenLayout.leftX + nextRandom(4), Sh + nextRandom(4), byteBufferL[cursorIndex - 1], true);
                                playEffect(TokenLayout.rightX + nextRandom(4), Sh + nextRandom(4) - 2, byteBufferL[cursorIndex], true);
                            }

                            break;
                            case 5:
                            {
                                placeTokenX(g, cursorIndex);
                                int Sh = placeTokenY(g, cursorIndex - 1);
                                // Both tokens head for the slot after the second stack's last
                                // entry. With lastShownY 3 the target is 80 + 30 = 110, the value
                                // the loop above would use for index 3.
                                interpolate(TokenLayout.leftX, 80 + 10 * lastShownY, Sh, TokenLayout.stackX, 10);
                                playEffect(interpX, interpY, byteBufferL[cursorIndex - 1], true);
                                interpolate(TokenLayout.rightX, 80 + 10 * lastShownY, Sh - 2, TokenLayout.stackX, 10);
                                playEffect(interpX, interpY, byteBufferL[cursorIndex], true);
                            }

                            break;
                            case 6:
                            {
                                placeTokenX(g, cursorIndex);
                                int Sh = placeTokenY(g, cursorIndex - 1);
                                // This is the same move for the first stack: with lastShownX 2 the
                                // target is 110 - 20 = 90.
                                interpolate(TokenLayout.leftX, 110 - 10 * lastShownX, Sh, 15, 10);
                                playEffect(interpX, interpY, byteBufferL[cursorIndex - 1], true);
                                interpolate(TokenLayout.rightX, 110 - 10 * lastShownX, Sh - 2, 15, 10);
                                playEffect(interpX, interpY, byteBufferL[cursorIndex], true);
                            }

                            break;
                            case 7:
                            {
                                placeTokenY(g, count);
                                // MIDP setColor ignores the high byte, so this fills in black.
                                g.setColor(0xFF000000);
                                g.fillRect(0, 81, Screen.screenWidth, BottomPanel.top - 80 - 1);
                                // Equal stack counts show text 115. Otherwise text 114 is followed
                                // by the name of the side with the longer stack: fadeStart for the
                                // first stack, fadeEnd for the second.
                                if(lastShownX == lastShownY)
                                {
                                    readTileCell(115, Screen.screenWidth / 2, Screen.screenHeight / 2, (Screen.screenWidth << 2) / 5, 3);
                                } else
                                {
                                    int rid;
                                    if(lastShownX > lastShownY)
                                    {
                                        rid = fadeStart;
                                    } else
                                    {
                                        rid = fadeEnd;
                                    }

                                    DataReader.loadText(mapKeyCode(rid), fontLabel);
                                    TextBuffer str = DataReader.loadText(114, new TextBuffer()).append(fontLabel);
                                    // Text is wrapped to four fifths of the width, 192 pixels on a
                                    // 240-pixel screen. Element 0 of the result is the line count
                                    // passed to drawLines.
                                    short a[] = DataReader.wrapText(str, null, (Screen.screenWidth << 2) / 5, (short) 124);
                                    DataReader.drawLines(str, a, 1, a[0], Screen.screenWidth / 2, Screen.screenHeight / 2, 3);
                                }

                                DataReader.setFont(font);
                                drawSprite(228, 1, Screen.screenHeight - DataReader.getFontHeight(), 4);
                            }

                            break;
                            default:
                                break;
                        }
                        // Phase 7 draws 228 instead, so 283 appears in every other phase.
                        if(phase2 != 7)
                            {
                            DataReader.setFont(font);
                            drawSprite(283, 1, Screen.screenHeight, 36);
                    }
                    }
                    break;

                case 17:
                        {
                        paintScreen(g);
                        DataReader.setFont(font);
                        DataReader.drawText(DataReader.loadText(116, new TextBuffer()).appendNumber(bonusScore), Screen.screenWidth, Screen.screenHeight, 40);
                        // Phases 4 and 5 show a centred message with 228; all other phases show
                        // 283.
                        if(phase2 == 4)
                            {
                            DataReader.setFont(currentImage);
                            readTileCell(257, Screen.screenWidth / 2, Screen.screenHeight / 2, (Screen.screenWidth << 2) / 5, 3);
                            DataReader.setFont(font);
                            drawSprite(228, 1, Screen.screenHeight, 36);
                        } else
                        if(phase2 == 5)
                            {
                            DataReader.setFont(currentImage);
                            readTileCell(117, Screen.screenWidth / 2, Screen.screenHeight / 2, (Screen.screenWidth << 2) / 5, 3);
                            DataReader.setFont(font);
                            drawSprite(228, 1, Screen.screenHeight, 36);
                        } else
                        {
                            DataReader.setFont(font);
                            drawSprite(283, 1, Screen.screenHeight, 36);
                        }
                    }

                    break;
                case 18:
                    {
                        paintScreen( g );
                        g.setClip( 0, 0, Screen.screenWidth, Screen.screenHeight );
                        switch( phase2 )
                        {
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                paintBoard( g );
                                DataReader.setFont( font );
                                drawSprite( 283, 2, Screen.screenHeight, 36 );
                                break;
                            case 5:
                                    paintBoard( g );
                                    TileRenderer tr = spriteSheets[2];
                                    DataReader.setFont( currentImage );
                                    g.setColor( 0 );
                                    g.fillRect( 0, ( Screen.screenHeight >> 1 ) - 35, Screen.screenWidth, 70 );
                                    tr.drawFrame( 10, Screen.screenWidth >> 1, ( Screen.screenHeight >> 1 ) - 35, 0 );
                                    tr.drawFrame( 10, Screen.screenWidth >> 1, ( Screen.screenHeight >> 1 ) + 35, 0 );
                                    // Equal scores show text 115. Otherwise the name comes from
                                    // fadeEnd when leftScore is greater and from fadeStart when it
                                    // is smaller.
                                    if( leftScore == leftValue )
                                        readTileCell( 115, Screen.screenWidth / 2, Screen.screenHeight / 2, ( Screen.screenWidth << 2 ) / 5, 3 );
                                    else
                                    {
                                        int idx = leftScore > leftValue ? fadeEnd : fadeStart;
                                        DataReader.loadText( mapKeyCode( idx ), fontLabel );
                                        TextBuffer buf = DataReader.loadText( 114, new TextBuffer() ).append( fontLabel );
                                        short[] data = DataReader.wrapText( buf, null, ( Screen.screenWidth << 2 ) / 5, ( short ) 124 );
                                        DataReader.drawLines( buf, data, 1, data[0], Screen.screenWidth / 2, Screen.screenHeight / 2, 3 );
                                    }
                                    DataReader.setFont( font );
                                    drawSprite( 228, 1, Screen.screenHeight - DataReader.getFontHeight(), 4 );
                                    break;
                            default:
                                break;
                        }
                    }
                    break;
                case 19:
                    {
                        paintScreen(g);
                        if(Screen.screenHeight > Screen.viewHeight)
                        {
                            g.setColor(0x000000);
                            g.fillRect(0, Screen.viewHeight, Screen.screenWidth, Screen.screenHeight - Screen.viewHeight);
                        }
                        DataReader.setFont(font);
                        int w = computeMaxValue(shortTableR);
                        spriteSheets[80].drawFrame(0, 0, 0, 0);
                        spriteSheets[80].drawFrame((continueCode >= 0 ? (continueCode + 1) : 0), 0, 0, 0);
                        TileRenderer tr = spriteSheets[2];
                        int centerX = w >> 1;
                        shadeRect(g, 0, 103, w, 80);
                        tr.drawFrame(22, 135, 103, 1);
                        tr.drawFrame(22, 135, 182, 1);
                        DataReader.setFont(currentImage);
                        drawSprite(222, centerX, 80, 1);
                        drawOptionsList(g, centerX, 80);
                    }
                    break;
                case 21:
                    {
                        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                        int sx = Screen.screenWidth >> 1;
                        DataReader.setFont(currentImage);
                        drawSprite(255, sx, 20, 1);
                        DataReader.setFont(font);
                        drawSprite(248, Screen.screenWidth / 2, Screen.screenHeight / 2, 3);
                        drawSprite(20, 0, Screen.screenHeight, 36);
                        drawSprite(21, Screen.screenWidth, Screen.screenHeight, 40);
                    }
                    break;
                case 22:
                    subScreen.paint(g);
                    break;
                case 23:
                    paintScreen(g);
                    paintInfo(g);
                    break;
                case 24:
                    {
                        // sprite frame viewer
                        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        g.setColor(0xFF00FF);
                        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight - 20);
                        g.setColor(0x000000);
                        g.fillRect(0, Screen.screenHeight - 20, Screen.screenWidth, Screen.screenHeight);
                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE));
                        g.setColor(0xFFFFFF);
                        // In Graphics anchor constants, 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
                        g.drawString("BACK", 2, Screen.screenHeight - 2, 36);
                        g.drawString("NEXT", Screen.screenWidth - 2, Screen.screenHeight - 2, 40);
                        int cx = Screen.screenWidth / 2;
                        int cy = Screen.screenHeight / 2;
                        g.setColor(0x00FFFF);
                        g.drawLine(cx - 40, cy, cx + 40, cy);
                        g.drawLine(cx, cy - 40, cx, cy + 40);
                        // frameIndex indexes TileRenderer.transforms here.
                        g.drawRegion(null, 0, 0, 30, 40, TileRenderer.transforms[frameIndex], cx, cy, 0);
                        g.drawString("" + frameIndex, cx - 30, cy + 40, 0);
                        TileRenderer.setGraphics(g);
                        spriteSheets[1].drawFrame(0, cx, cy, frameIndex);
                        spriteSheets[1].computeBounds(0, cx, cy, frameIndex);
                        int[] bounds = TileRenderer.bounds;
                        g.setColor(0x00FF00);
                        // bounds holds left, top, right and bottom, so width and height are the
                        // differences.
                        g.drawRect(bounds[0], bounds[1], bounds[2] - bounds[0], bounds[3] - bounds[1]);
                    }
                    break;
                case 27:
                    {
                        paintScreen(g);
                        g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                        g.setColor(0x000000);
                        g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                        TileRenderer tr = spriteSheets[2];
                        tr.drawFrame(10, Screen.screenWidth >> 1, ScrollList.top - 2, 0);
                        tr.drawFrame(10, Screen.screenWidth >> 1, ScrollList.top + 180 + 2, 0);
                        DataReader.setFont(currentImage);
                        drawSprite(224, Screen.screenWidth >> 1, ScrollList.top - 15, 1);
                        // scroll arrows when more entries lie above or below
                        if(dragIndex > 1)
                        {
                            tr.drawFrame(6, Screen.screenWidth >> 1, ScrollList.top + 2, 0);
                        }
                        // The last visible line is dragIndex + dragFlags - 1. Showing 8 lines from
                        // line 1 out of 12 ends at line 8, which is below 12, so the down arrow
                        // appears.
                        if(dragIndex + dragFlags - 1 < dragCount)
                        {
                            tr.drawFrame(8, Screen.screenWidth >> 1, ScrollList.top + 180 - 2, 0);
                        }
                        DataReader.setFont(font);
                        DataReader.drawLines(levelDataHolder, levelHeader, dragIndex, dragFlags, Screen.screenWidth >> 1, ScrollList.top + 15, 1);
                        drawSprite(249, Screen.screenWidth, Screen.screenHeight - DataReader.getFontHeight(), 8);
                    }
                    break;
                case 28:
                  {
                      g.setClip(0, 0, Screen.screenWidth, Screen.screenHeight);
                      g.setColor(0x000000);
                      g.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
                      g.setColor(0xFFFFFF);
                      // charTier 0 selects font; any other value selects currentImage.
                      DataReader.setFont(charTier == 0 ? font : currentImage);
                      DataReader.setGraphics(g);
                      g.drawLine(0, 1, Screen.screenWidth, 1);
                      readTileCell(charLimit, 2, 2, Screen.screenWidth, 20);
                      g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                      g.drawString("FONT: " + charTier, 2, Screen.screenHeight, 36);
                      g.drawString("BACK", Screen.screenWidth - 2, Screen.screenHeight, 40);
                  }
                break;
                default:
                    break;
            }
        }
        catch( Exception e1 )
        {
        }
        // This runs even when a state's drawing threw, since the exception is swallowed above.
        paintOverlay( g );
    }

    public static void selectBuffer(int slot)
    {
        // Reselecting the current slot returns early, so its position is kept rather than
        // reloaded.
        if (slot == currentSlot)
        {
            return;
        }
        // keep the read state of the slot being left
        if (currentSlot >= 0)
        {
            slotBuffers[currentSlot] = slotBuffer;
            slotPositions[currentSlot] = slotPos;
        }
        // A negative slot means no buffer: byte reads go to the archive stream.
        if (slot < 0)
        {
            slotBuffer = null;
            slotPos = 0;
        }
        else
        {
            // Switching back to a slot resumes at the position saved when it was left.
            slotBuffer = slotBuffers[slot];
            slotPos = slotPositions[slot];
        }
        currentSlot = slot;
    }

    public static int getSelectedBuffer()
    {
        return currentSlot;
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
            // stream is found through String's class, so the path resolves as
            // Class.getResourceAsStream resolves it.
            int entryCount = (archiveStream = path.getClass().getResourceAsStream(path)).read();
            int sizeWidth = archiveStream.read();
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
                int size = archiveStream.read();
                if (sizeWidth > 1)
                {
                    size |= (archiveStream.read() & 0xff) << 8;
                }
                if (sizeWidth > 2)
                {
                    size |= (archiveStream.read() & 0xff) << 16 | (archiveStream.read() & 0xff) << 24;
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
                archiveStream.close();
                archiveStream = null;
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
            if (archiveStream != null)
            {
                archiveStream.close();
            }
        }
        catch (Exception e1)
        {
        }
        finally
        {
            // The stream reference is dropped even when close throws.
            archiveStream = null;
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
            archiveStream.skip(gap);
        }
        currentEntry = entry;
    }

    public static byte readByte()
    {
        try
        {
            // no slot selected: read straight from the archive stream
            if (currentSlot < 0)
            {
                // streamPos is advanced per byte so seekEntry can work out the next gap.
                streamPos++;
                // At end of stream read() gives -1, which this cast returns as the byte -1.
                return (byte) archiveStream.read();
            }
            return slotBuffer[slotPos++];
        }
        catch (Throwable thrown)
        {
            // Checked stream errors are rethrown without being declared. Running past a slot
            // buffer's end surfaces through the same path.
            throw sneakyThrow(thrown);
        }
    }

    public static void writeByte(byte value)
    {
        // This needs a selected slot with a buffer. Reads and writes share slotPos, so a write
        // also moves the read position.
        slotBuffer[slotPos++] = value;
    }
}
