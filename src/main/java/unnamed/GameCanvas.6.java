package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas holding the per-frame flag dispatch, list dialogs, fade transitions and load bar; all of
 * its state is static, so there is one of each.
 */
public final class GameCanvas extends Canvas implements GameCallback, Runnable, ScreenInfo {

    // ── Global flags ──────────────────────────────────────────────────────────
    private static boolean paused = false;
    private static int     frameCounter;

    // ── Input & timing ────────────────────────────────────────────────────────
    static  int keyState;
    private static int pointerHeld;
    private static int pendingFlags;
    private static int flagsLast;
    private static int previousState;
    private static int gameState;
    private static int cursor;
    private static boolean flashing = false;

    // ── Back buffer and byte tables ───────────────────────────────────────────
    private static Image    backBuffer;
    private static byte[][] byteTables = new byte[4][];

    // ── World / view size ─────────────────────────────────────────────────────
    private static int tileRows       = (ScreenInfo.VIEW_HEIGHT + 32 - 1) / 32 + 1;
    private static int mapPixelWidth  = GameCanvas.tileCols << 5;
    /**
     * Static fields initialise in textual order, so tileRows must stay above this line. tileRows
     * is the visible height in 32-pixel rows, rounded up, plus one: a 320-pixel view gives 10 + 1
     * = 11 rows and 352 pixels.
     */
    private static int mapPixelHeight = tileRows << 5;
    private static int viewWidth      = ScreenInfo.VIEW_WIDTH;
    private static int viewHeight     = ScreenInfo.VIEW_HEIGHT;
    private static int activeLayer;

    // ── Entities ──────────────────────────────────────────────────────────────
    static Entity[] sprites     = null;
    static int      spriteCount = 0;
    static Entity   player;
    static Entity   target;

    /**
     * Bit n set makes processActions run handler n each frame.
     */
    static int eventCode;

    // ── State to return to after a dialog ─────────────────────────────────────
    private static int     nextLevel = -1;
    private static int     lastKey2;
    private static boolean dirty     = false;

    // ── Reusable render objects ───────────────────────────────────────────────
    private static TextLabel bufferHolder = new TextLabel();
    private static short[]   cosTable     = new short[64];
    private static short[]   entryTable   = new short[80];

    // ── Entry list scroll ─────────────────────────────────────────────────────
    private static int cameraX2;
    private static int activeEvents;
    private static int cursorW;
    private static int cursorH;
    private static int cursorTarget;

    public static boolean debugMode = true;

    // Counters adjusted by adjustCounter, never below zero
    static byte[] byteBuffer;

    // ── Countdown / dialog paging ─────────────────────────────────────────────
    private static int shakeOffset;
    private static int shakeTimer;
    private static int dialogIcon;
    private static int dragX;
    private static int pageIndex;
    private static int dragDist;

    // ── Left list ─────────────────────────────────────────────────────────────
    private static int       lastPointerX;
    private static int       itemsPerPage;
    private static int       itemPage;
    private static int       leftPages;
    private static TextLabel dialogBuffer;
    private static short[]   leftTable;

    // ── Right list ────────────────────────────────────────────────────────────
    private static int       lastPointerY;
    private static int       itemsPerPage2;
    private static int       itemPage2;
    private static int       pathFlags;
    private static TextLabel hudImage;
    private static short[]   listItems2;

    // ── Dialog / choice sub-state ─────────────────────────────────────────────
    private static int     activeSide;
    private static int     menuFlag;
    private static int     choice;
    private static int     confirmKey;
    private static int     cancelKey;
    private static boolean specialDialog;

    // ── Focus options ─────────────────────────────────────────────────────────
    private static short[]   focusTable;
    private static int       focusIndex;
    private static int       focusMask;
    private static TextLabel focusLabel;
    private static TextLabel focusDrawer;

    // ── Slide animation ───────────────────────────────────────────────────────
    private static int animPos;
    private static int animEnd;
    private static int animStep;

    // ── Option menu ───────────────────────────────────────────────────────────
    private static boolean flipFlag;
    private static int     hotkeyWidth;
    private static short[] hotkeyMap;

    // ── Fade transition ───────────────────────────────────────────────────────
    private static int     movePending;
    private static int     pendingNext;
    private static boolean invertBars;

    // ── Row list scroll ───────────────────────────────────────────────────────
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    private static int menuPos;

    // ── Progress bar ──────────────────────────────────────────────────────────
    private static int loadProgress;
    private static int loadTotal;

    private static short[]   auxTableA;
    private static short[]   auxTableB;
    private static short[][] entityTable;

    private static int   stackTop;
    private static int[] intPairA;
    private static int[] intPairB;
    private static int[] intPairC;
    private static int[] intPairD;

    // ── Fonts ─────────────────────────────────────────────────────────────────
    public static Object font;
    private static Object currentImage;

    private static int     actionArg;
    private static int[]   scratchInts;
    private static int     cursorMoveDistance;
    private static boolean overlayActive;

    // ─────────────────────────────────────────────────────────────────────────

    private static void processActions() {
        // mask is a copy taken once, so flags set or cleared by a handler in this pass do not
        // change which later bits run now; the loop works from the bits as they stood on entry.
        int mask = eventCode;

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
                        setTransition(0);
                        debugMode = !debugMode;
                    }

                    if (isHeld(327680)) {
                        stopSound();
                        clearFlag(1);
                        overlayActive = false;
                        clearFlag(0);
                        setFlag(nextLevel);
                        if (target != null) target.reset(true);
                    }
                    if (activeEvents > 0) {
                        int found;
                        if (isTapped(1028)) {
                            setTransition(0);
                            // Up moves to the previous active entry; if its top lies above the
                            // scroll position, the view scrolls up to that top.
                            found = findEntry(cursorW, -1);
                            if (found != -1) {
                                cursorW = found;
                                short targetY = entryTable[found * 5 + 3];
                                if (targetY < cursorTarget) cursorTarget = targetY;
                            }
                        } else if (isTapped(2304)) {
                            setTransition(0);
                            found = findEntry(cursorW, 1);
                            if (found != -1) {
                                cursorW = found;
                                // Entries are 5 shorts each; field 3 is compared as a top and
                                // field 3 plus field 4 as a bottom. When that bottom reaches the
                                // lower edge the view scrolls just enough to show it: top 110,
                                // height 20, cursorTarget 40 and cursorH 80 give 130 >= 120, so
                                // cursorTarget becomes 50.
                                int b     = found * 5;
                                int b3    = entryTable[b + 3];
                                int b4    = entryTable[b + 4];
                                if (b3 + b4 >= cursorTarget + cursorH) {
                                    cursorTarget = (b3 + b4) - cursorH;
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
                            // Confirm advances through the dragDist pages; on the last page it
                            // closes the dialog.
                            if (pageIndex < dragDist - 1) {
                                pageIndex++;
                            } else {
                                finishSelection();
                            }
                        } else if (isHeld(cancelKey)) {
                            setChoice(0);
                            keyState &= ~cancelKey;
                            // Cancel steps back a page, except in mode 1 on the last page, where
                            // it closes the dialog as well.
                            if (menuFlag != 1 || pageIndex < dragDist - 1) {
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
                            page      = itemPage;
                            pageCount = leftPages;
                        } else {
                            page      = itemPage2;
                            pageCount = pathFlags;
                        }
                        if (isHeld(confirmKey)) {
                            setTransition(0);
                            setChoice(1);
                            if (page < pageCount - 1) {
                                page++;
                            } else {
                                finishSelection();
                                flashing = true;
                            }
                        } else if (isHeld(cancelKey)) {
                            setChoice(0);
                            keyState &= ~cancelKey;
                            if (menuFlag != 1 || pageIndex < dragDist - 1) {
                                if (pageIndex > 0) pageIndex--;
                            } else {
                                finishSelection();
                            }
                        }
                        if (activeSide == 0) {
                            itemPage = page;
                        } else {
                            itemPage2 = page;
                        }
                    }
                    break;
                }

                // ── case 3: countdown ─────────────────────────────────────
                case 3:
                    shakeTimer--;
                    // shakeOffset climbs by 2 a frame and is capped at dragDist; -1 in dragDist
                    // means no cap, so only the timer ends the countdown.
                    if (dragDist != -1 && (shakeOffset += 2) > dragDist)
                        shakeOffset = dragDist;
                    // Flag 3 clears only when the timer has run out and the offset has reached its
                    // cap.
                    if (shakeTimer <= 0 && (dragDist == -1 || shakeOffset >= dragDist)) {
                        clearFlag(3);
                    }
                    break;

                // ── case 4: menu keys ─────────────────────────────────────
                case 4:
                    handleMenuKeys();
                    break;

                // ── case 5: option menu ───────────────────────────────────
                case 5:
                    flipFlag = true;
                    // 3332 is 1028 plus 2304, so this catches either direction; 1028 then picks
                    // -1.
                    if (isTapped(3332)) {
                        int dir = isTapped(1028) ? -1 : 1;
                        // Adding the length before % keeps the index non-negative: with 4 entries,
                        // index 0 and dir -1 give (0 - 1 + 4) % 4 = 3.
                        hotkeyWidth = (hotkeyWidth + dir + hotkeyMap.length) % hotkeyMap.length;
                    } else if (isPressed(8454144)) {
                        clearFlag(5);
                        if (lastKey2 == 13) setFlag(4);
                        flipFlag = false;
                        clearFlag(1);
                        overlayActive = false;
                    } else if (isPressed(4227072) || isHeld(16416)) {
                        setTransition(0);
                        int skill = hotkeyMap[hotkeyWidth];
                        if (skill == 222) {
                            clearFlag(5);
                            setFlag(7);
                        } else if (skill == 223) {
                            clearFlag(5);
                            setFlag(6);
                            openItemList();
                        } else if (skill == 228) {
                            // Option 228 closes the menu exactly as the back key does.
                            clearFlag(5);
                            if (lastKey2 == 13) setFlag(4);
                            flipFlag = false;
                            clearFlag(1);
                            overlayActive = false;
                        } else if (skill == 229) {
                            clearFlag(5);
                            setFlag(0);
                            playSound(10, false);
                            nextLevel = 5;
                        } else if (skill == 267) {
                            clearFlag(5);
                            setFlag(10);
                        }
                    }
                    break;

                // ── case 6: item list ─────────────────────────────────────
                case 6:
                    if (isTapped(65536)) {
                        setTransition(0);
                        clearFlag(6);
                        setFlag(5);
                    }
                    handleListScroll();
                    break;

                // ── case 7: selection screen ──────────────────────────────
                case 7:
                    if (isTapped(65536)) {
                        transferRecord(0, true);
                        setTransition(0);
                        cursorMoveDistance = 0;
                        clearFlag(7);
                        setFlag(5);
                    }
                    handleSelectionKeys();
                    break;

                case 8:
                    handleInput();
                    break;

                // ── case 9 / 10: back to the option menu ──────────────────
                case 9:
                    if (isTapped(32768)) {
                        setTransition(0);
                        cursorMoveDistance = 0;
                        clearFlag(9);
                        setFlag(5);
                    }
                    break;
                case 10:
                    if (isTapped(32768)) {
                        setState(26);
                        flipFlag = false;
                        // Resetting to -1 before the pre-increment makes this push land in slot 0.
                        stackTop = -1;
                        intPairA[++stackTop] = 0;
                    } else if (isTapped(65536)) {
                        setTransition(0);
                        cursorMoveDistance = 0;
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
                    movePending++;
                    if (movePending > 10) {
                        // When the next state is 13, flag 12 is left set.
                        if (pendingNext != 13) clearFlag(12);
                        setState(pendingNext);
                    }
                    break;

                // ── case 13: reverse of case 12 ───────────────────────────
                case 13:
                    // Fade-in counts down from the 10 set by enterPhase.
                    movePending--;
                    if (movePending <= 0) {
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
                        intPairA[++stackTop] = 1;
                        // Finds the end of an unbroken run of set actionArg bits starting at bit
                        // 1, stopping before entityTable[1].length; bit 0 is never tested. With
                        // actionArg 0b0110 idx ends at 2; with bit 1 clear it stays 0.
                        int idx = 0;
                        while (true) {
                            int next = idx + 1;
                            if ((actionArg & (1 << next)) == 0) break;
                            if (next >= entityTable[1].length) break;
                            idx = next;
                        }
                        intPairB[stackTop] = idx;
                    } else if (isTapped(1028)) {
                        // bonusA is the first row drawn; it never goes below 0.
                        if (bonusA > 0) bonusA--;
                    } else if (isTapped(2304)) {
                        // Scrolling down is allowed only while the last drawn row (bonusC) is not
                        // the last known row (bonusB), so the list stops once its end is on
                        // screen.
                        if (bonusC != bonusB && bonusA < bonusB) bonusA++;
                    }
                    break;

                // ── case 15: countdown, then resume ───────────────────────
                case 15:
                    // The subtraction sits last in the && chain, so menuPos only counts down, 100
                    // a frame, while not paused, with no option menu up and dirty false.
                    if (!paused && !flipFlag && !dirty && (menuPos -= 100) <= 0) {
                        menuPos = 0;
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
        // off either end of the cameraX2 entries.
        int i = from + dir;
        while (i >= 0 && i < cameraX2) {
            if ((int) entryTable[i * 5]      != 0) return i;
            i += dir;
        }
        return -1;
    }

    // ─────────────────────────────────────────────────────────────────────────

    // Writes or reads the active entry count and each entry's flag
    private static void transferState(GameCanvas canvas, final boolean write) {
        // Reads must follow the write order: the count byte first, then field 0 of each of the
        // cameraX2 entries, 5 shorts apart. Only the low 8 bits of each value are written.
        if (write) {
            writeByte((byte) activeEvents);
        } else {
            activeEvents = readByte();
        }

        int i = 0;
        int cnt = 0;
        while (i < cameraX2) {
            if (write) {
                writeByte((byte) entryTable[cnt]);
            } else {
                entryTable[cnt] = (short) readByte();
            }
            i++;
            cnt += 5;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────

    // Adds delta to a counter, clamped at zero
    static void adjustCounter(final int index, final int delta) {
        // The compound add narrows to byte, so a sum past 127 wraps negative and is then clamped
        // too: 120 + 10 becomes -126, then 0.
        byteBuffer[index] += delta;
        if (byteBuffer[index] < 0) {
            byteBuffer[index] = (byte) 0;
        }
    }

    private static int mapItemType(int code) {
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

    private static int mapKeyCode(int code) {
        int r;
        if (code ==   11) r = 124;
        else if (code == 13) r = 126;
        else if (code == 12) r = 125;
        else if (code == 14) r = 128;
        else if (code ==  28) r = 129;
        else if (code == 100) r = 141;
        else if (code == 102) r = 143;
        else if (code == 101) r = 142;
        else if (code == 103) r = 144;
        else if (code == 104) r = 140;
        else if (code ==  35) r = 134;
        else if (code ==  31) r = 135;
        else if (code ==  32) r = 133;
        else if (code ==  36) r = 136;
        else if (code ==  30) r = 127;
        else if (code ==  33) r = 137;
        else if (code ==  29) r = 131;
        else if (code ==  -9) r = 132;
        else if (code ==  34) r = 310;
        else                  r = Integer.MIN_VALUE;
        // Codes not listed come back as Integer.MIN_VALUE.
        return r;
    }

    // ── finishSelection ─────────────────────────────────────────────────────────────
    private static void finishSelection() {
        clearFlag(2);
        setFlag(nextLevel);
    }

    static void showDialog(final int textId, final int mode, final int icon) {
        showList(UiKit.loadText(textId, null), 1, icon, 0);
    }

    private static void showChoice(final int textId, final int side,
                         final int icon, final int mode) {
        openList(UiKit.loadText(textId, null), side, icon, mode, textId == 564);
    }

    private static void showList(final TextLabel text, final int side,
                         final int icon, final int mode) {
        openList(text, side, icon, 0, false);
    }

    private static void openList(final TextLabel text, final int side, final int icon,
                          final int mode, final boolean special) {
        setTransition(0);
        specialDialog = special;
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
            dialogIcon = icon;
            int textWidth = LayoutConst.dialogTextWidth;
            int panelH = 80;
            // An icon takes one line of the title font plus 5 pixels from the 80-pixel panel.
            if (dialogIcon != Integer.MIN_VALUE) {
                UiKit.setFont(currentImage);
                panelH = 80 - (UiKit.fontHeight() + 5);
            }

            UiKit.setFont(font);
            int lineH = UiKit.fontHeight();

            bufferHolder = text;
            UiKit.wrapText(text, cosTable, textWidth, (short) 124);
            short totalLines = cosTable[0];
            // dragX is lines per page and dragDist the page count rounded up: lineH 12 in an
            // 80-pixel panel gives (80 - 12) / 12 = 5 lines, and 12 lines of text then need (12 +
            // 4) / 5 = 3 pages.
            dragX = Math.min(totalLines, (panelH - lineH) / lineH);
            dragDist = (totalLines + dragX - 1) / dragX;
            pageIndex  = 0;
            activeSide = 1;
            return;
        }

        // ---- side 0 (left list) or 2 (right list) ----
        int       listWidth;
        TextLabel listText;
        short[]   lines;
        if (side == 0) {
            listWidth = LayoutConst.leftPanelWidth - 14 - (mapItemType(lastPointerX) != Integer.MIN_VALUE ? 55 : 0);
            dialogBuffer = text;
            listText = text;
            lines = leftTable;
        } else {
            listWidth = LayoutConst.rightPanelWidth - 14 - (mapItemType(lastPointerY) != Integer.MIN_VALUE ? 55 : 0);
            hudImage = text;
            listText = text;
            lines = listItems2;
        }

        UiKit.setFont(font);
        int lineH = UiKit.fontHeight();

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
            itemsPerPage = visibleLines;
            itemPage  = 0;
            leftPages  = pageCount;
        } else if (side == 2) {
            itemsPerPage2 = visibleLines;
            itemPage2  = 0;
            pathFlags  = pageCount;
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
                UiKit.loadText(focusTable[focusIndex], focusDrawer);
                return;
            }
        }
    }

    // ── Focus options ─────────────────────────────────────────────────────────────────
    static void setFocusImage(final int textId, final int mask) {
        focusLabel = null;
        focusMask = mask;
        // textId -1 clears the focus label but still stores the mask.
        if (textId == -1) return;
        UiKit.loadText(textId, (focusLabel = new TextLabel()));
        if (focusMask != 0) selectFocus(0);
    }

    static void setFocusCanvas(final TextLabel label, final int mask) {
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
            setTransition(0);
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
            movePending = 0;
            clearFlag(4);
            clearFlag(13);
            setFlag(12);
        } else {
            movePending = 10;
            clearFlag(12);
            setFlag(13);
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    private static int drawLabelRow(final int top, final int textId,
                          final TextLabel label, final int row) {
        int y = top;
        // bonusB keeps the highest row index passed in, drawn or not.
        if (bonusB < row) bonusB = row;
        // Rows above the scroll position are skipped without using any height.
        if (row >= bonusA) {
            UiKit.loadText(textId, bufferHolder);
            UiKit.wrapText(bufferHolder, cosTable, MenuLayout.textWidth, (short) 124);
            int totalH = cosTable[0] * UiKit.fontHeight();
            // A row is drawn only if it fits above the bottom 32 pixels; otherwise y stays put and
            // bonusC keeps the last row that fitted.
            if (y + totalH + 2 <= ScreenInfo.SCREEN_HEIGHT - 32) {
                UiKit.drawLines(bufferHolder, cosTable, 1, cosTable[0], 5, y, 4);
                // The label is centred on the text block: shift binds looser than minus, so three
                // 12-pixel lines give (36 - 12) >> 1 = 12 pixels down.
                UiKit.drawLabel(label, ScreenInfo.SCREEN_WIDTH - 20, y + (totalH - UiKit.fontHeight() >> 1), 8);
                bonusC = row;
                y = y + totalH + 2;
            }
        }
        return y;
    }

    // ─────────────────────────────────────────────────────────────────────────
    private static void drawHeader(final Graphics g) {
        g.setClip(0, 0, ScreenInfo.SCREEN_WIDTH, ScreenInfo.SCREEN_HEIGHT);
        g.drawImage(backBuffer, 0, 0, 0);

        final int barY = ScreenInfo.SCREEN_HEIGHT - 10;
        final int barW = ScreenInfo.SCREEN_WIDTH - 4 - 1;
        UiKit.setFont(currentImage);
        fillBlackRect(g, 2, barY - UiKit.fontHeight(), ScreenInfo.SCREEN_WIDTH, UiKit.fontHeight());
        drawSprite(280, 2, barY - UiKit.fontHeight(), 4);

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
}
