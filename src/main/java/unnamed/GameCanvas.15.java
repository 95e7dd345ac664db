package unnamed;

import com.ea.hphbp.HPHBP_MIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas
extends Canvas
implements GameCallback, Runnable, ScreenInfo {
    private static boolean paused = false;
    private static int frameDelta;
    static int keyState;
    private static int gameState;
    private static Graphics backGraphics;
    private static byte[][] entryData;
    private static byte[] buffer;
    private static int bufferPos;
    private static byte[][] tileData = new byte[4][];
    private static int[] savedPositions = new int[4];
    private static final String[] recordNames = {"HPHBP_OPTIONS", "HPHBP_SAVE"};
    /**
     * The +1 column covers a view that straddles a tile edge while scrolling. For example, a
     * 176-pixel-wide screen needs 6 + 1 = 7 columns, which is 224 pixels.
     */
    private static int mapCols = (ScreenInfo.screenWidth + 32 - 1) / 32 + 1;
    private static int mapRows = (ScreenInfo.screenHeight + 32 - 1) / 32 + 1;
    private static int mapPixelWidth = mapCols << 5;
    private static int mapPixelHeight = mapRows << 5;
    private static int screenW = ScreenInfo.screenWidth;
    private static int screenH = ScreenInfo.screenHeight;
    private static int cameraX;
    private static int cameraY;
    private static int viewMode;
    private static Effect[] effects = new Effect[24];
    private static int cameraState = 0;
    private static MapObject[] actorPool;
    static MapObject player;
    static MapObject target;
    private static int nextLevel = -1;
    private static int lastKey2;
    private static TextLabel bufferHolder = new TextLabel();
    private static short[] cosTable = new short[64];
    static byte[] byteBuffer;
    private static TextLabel hudImage;
    private static short[] listItems2;
    private static short[] focusTable;
    private static boolean flipFlag;
    private static short[] frameDelays;
    private static int[] sortKeys;
    private static int[] colorBuffer;
    private static int[] scratch;
    private static int continueCode;
    private static TextLabel fontLabel;
    public static Object font;
    private static Object activeColor;
    private static int cursorSlot;
    private static short[][] animFrames2;
    static SpriteSheet[] spriteSheets;
    private static int bestIndex;
    public static final byte[][] byteTables;
    public static short[] colorTable;
    public static int phase2;
    private static int frameIndex2;
    public static int highScore;
    public static int bestLevel;
    public static int bestTime;
    static boolean altMode;
    private static short[] animationFrames2;
    static boolean scrollActive;
    private static MapObject exitSprite;
    private static MapObject portalSprite;
    private static int bobPhase;
    private static int exitPixelY;
    private static int portalPixelY;
    private static byte soundFlags;
    private static GameFlow gameFlow;
    private static byte[][] soundBanks;
    private static long lastSoundTime;
    private static int dragDistance;
    private static short[] listItems;
    private static int keyIndex;
    private static int keyCount;
    private static int keyFlags;
    private static int helpFlags;
    private static MapObject actionTarget;
    private static MapObject actionActor;
    private static TextLabel pendingCallback;
    private static int helpBits;
    private static boolean clearPending;
    private static boolean timerRunning;
    private static int dragCursor;
    private static short comboCount;
    private static short deathCount;
    private static short counterA;
    private static short counterB;
    public static short counterC;
    private static short counterD;
    private static String[] cheatCodes;
    private static boolean cheatsEnabled;
    private static char[] charBuffer;
    private static int charIndex;
    private static int charCount;
    private static int charFlags;

    /**
     * Clears alt mode and camera state and resets the player's facing to direction 0.
     */
    private static void resetRound() {
        altMode = false;
        cameraState = 0;
        player.setDirection(0);
    }

    /**
     * Identical references always match, including two nulls. Kind 12 objects match each other
     * when both have attributes[24] == 0 or both have it == 1. Kind 0 matches kind 12 only when
     * the kind 12 object has attributes[24] == 1, in either argument order. Two different kind 0
     * objects never match.
     */
    public static boolean sameTarget(MapObject a, MapObject b) {
        if (a == b) {
            return true;
        }
        if (a != null && a.kind == 0 && b != null && (b.kind == 12) 
            && b.attributes[24] == 1) {
            return true;
        }
        if (a == null || a.kind != 12) return false;
        if (b != null && b.kind == 0 && a.attributes[24] == 1) {
            return true;
        }
        if (b != null && b.kind == 12 && a.attributes[24] == 1 && b.attributes[24] == 1) {
            return true;
        }
        if (b == null || b.kind != 12) return false;
        if (a.attributes[24] != 0) return false;
        if (b.attributes[24] != 0) return false;
        return true;
    }

    /**
     * Does nothing for null or n <= 0. Kind 0 always uses range 16000, and kind 12 uses its own
     * range.
     */
    public static void playActorSound(MapObject mapObject, int n) {
        if (mapObject != null) {
            if (mapObject.kind == 0 && n > 0) {
                spawnEntity(n, 0, 16000, 0, 0);
            }
            if (mapObject.kind == 12 && n > 0) {
                spawnEntity(n, 0, mapObject.range, 0, 0);
            }
        }
    }

    // Path tree nodes: [n] id, [n + 1] state, [n + 2] value entries offset,
    // [n + 3] first child offset, [n + 5] next sibling offset (0 = none).
    private static boolean markReachable(int n) {
        short n2;
        if ((n2 = animationFrames2[n + 3]) == 0) {
            return false;
        }
        int n3 = n + n2;
        short n4;
        if ((n4 = animationFrames2[n + 1]) != 1 && n4 != 2) {
            return false;
        }
        n2 = 2;
        if ((n4 = animationFrames2[n3 + 1]) == 2 || n4 == 3) {
            short n5;
            do {
                if (animationFrames2[n3 + 5] == 0) {
                    animationFrames2[n + 1] = n2;
                    return true;
                }
                n3 += animationFrames2[n3 + 5];
            } while ((n5 = animationFrames2[n3 + 1]) == 2 || n5 == 3);
            n2 = 1;
        } else {
            n2 = 1;
        }
        animationFrames2[n + 1] = n2;
        return true;
    }

    private static boolean setPathValue(int n, int n2, int n3) {
        // This is a depth-first search for the node whose id is n2. That node gets state n3, and
        // then each ancestor is re-evaluated from the bottom up. Propagation goes up only while
        // markReachable returns true for each parent.
        while (true) {
            short n4;
            if (n2 == animationFrames2[n]) {
                animationFrames2[n + 1] = (short)n3;
                markReachable(n);
                return true;
            }
            if ((n4 = animationFrames2[n + 3]) != 0) {
                if (setPathValue(n + n4, n2, n3)) break;
            }
            if ((n4 = animationFrames2[n + 5]) == 0) {
                return false;
            }
            n += n4;
        }
        return markReachable(n);
    }

    /**
     * This scans sibling nodes in [n, n2) and searches each node's children before the node
     * itself, so the deepest match wins. Integer.MIN_VALUE means "not found". No short entry can
     * produce that value, so it works as a sentinel.
     */
    private static int findPathValue(int n, int n2, int n3, int n4) {
        int n5;
        int n6;
        int n7;
        while (n < n2) {
            short n8 = animationFrames2[n + 2];
            n7 = animationFrames2[n + 3];
            n5 = (n6 = animationFrames2[n + 5]) == 0 ? n2 : n + n6;
            int n9;
            if (n7 != 0 && (n9 = findPathValue(n + n7, n5, n3, n4)) != Integer.MIN_VALUE) {
                return n9;
            }
            if (n8 != 0) {
                short n10 = animationFrames2[n + 1];
                // Value groups run from the values offset up to the first child, or to the end of
                // the node when it has no children. Each group is [state key, next group offset (0
                // = to end), then (a, b, value) triples]. Only the group whose key equals the
                // node's current state is searched.
                int n11 = n7 == 0 ? n5 : n + n7;
                search: {
                    for (int i = n + n8; i < n11; i = n6) {
                        if ((n6 = animationFrames2[i + 1]) == 0) {
                            n6 = n11;
                        } else {
                            n6 += i;
                        }
                        if (animationFrames2[i] == n10) {
                            for (int j = i + 2; j < n6; j += 3) {
                                if (animationFrames2[j] != n3 || animationFrames2[j + 1] != n4) continue;
                                n7 = animationFrames2[j + 2];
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
            n = n5;
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Returns Integer.MIN_VALUE when no tree is loaded or no entry matches (n, n2).
     */
    public static int pathValueAt(int n, int n2) {
        if (animationFrames2 == null) {
            return Integer.MIN_VALUE;
        }
        int foundValue = findPathValue(0, animationFrames2.length, n, n2);
        return foundValue;
    }

    /**
     * Only the state slot of each node is read or written, in the same depth-first order both
     * ways. A saved tree therefore loads back correctly only into a tree of identical shape.
     */
    private static void updatePathNodes(GameCanvas gameCanvas, int n, int n2, boolean bl) {
        while (n < n2) {
            if (bl) {
                writeShort(animationFrames2[n + 1]);
            } else {
                animationFrames2[n + 1] = readShort();
            }
            short childOffset = animationFrames2[n + 3];
            short n3;
            int n4 = (n3 = animationFrames2[n + 5]) == 0 ? n2 : n + n3;
            if (childOffset != 0) {
                updatePathNodes(gameCanvas, n + childOffset, n4, bl);
            }
            n = n4;
        }
    }

    private static void updateAllPathNodes(GameCanvas gameCanvas, boolean bl) {
        updatePathNodes(gameCanvas, 0, animationFrames2.length, bl);
    }

    private static void resetPathState() {
        scrollActive = false;
        portalSprite = (exitSprite = null);
        cameraState = 0;
    }

    /**
     * bobPhase rises by 96 or falls by 128 per call and is clamped to 0..384. Positions are kept
     * in 1/64 units, so a phase of 384 moves the player up 6 tiles' worth of units per call (384
     * >> 6 = 6). The exit and portal sprites use the same units so they stay aligned with the
     * player.
     */
    public static void updateScroll() {
        if (isTapped(1028)) {
            bobPhase += 96;
        } else if (isTapped(2304)) {
            bobPhase -= 128;
        }
        if (bobPhase > 384) {
            bobPhase = 384;
        }
        if (bobPhase < 0) {
            bobPhase = 0;
        }
        player.velocity[1] = player.velocity[1] - bobPhase;
        player.tileY = player.velocity[1] >> 6;
        if (exitSprite != null) {
            exitPixelY -= bobPhase;
            exitSprite.tileY = exitPixelY >> 6;
        }
        if (portalSprite != null) {
            portalPixelY -= bobPhase;
            portalSprite.tileY = portalPixelY >> 6;
        }
    }

    public final byte[] getSoundBank(int n) {
        return soundBanks[n];
    }

    public static void playSoundEffect(int n) {
        playSound(n, false);
    }

    /**
     * Sound 0 is loaded from the archive on first request, even when sound is off. Any request
     * within 1500 ms of the last played sound is dropped. If bl is true, the sound plays with
     * direction -1.
     */
    private static void playSound(int n, boolean bl) {
        if (n < 0) {
            return;
        }
        if (0 == n && null == soundBanks[0]) {
            loadArchive("/sounds.lib", 1);
            soundBanks[0] = entryData[0];
            releaseArchive();
        }
        if ((soundFlags & 1) != 0) {
            if (System.currentTimeMillis() - lastSoundTime < 1500L) {
                return;
            }
            lastSoundTime = System.currentTimeMillis();
            gameFlow.setPlaybackDirection(bl ? -1 : 1);
            gameFlow.playEffect(n);
        }
    }

    private static void stopSound() {
        if ((soundFlags & 1) != 0) {
            gameFlow.stopAll();
        }
    }

    /**
     * Commands are sent only while the vibration bit (2) is set.
     */
    public static void sendSoundCommand(int n) {
        if ((soundFlags & 2) != 0) {
            gameFlow.sendCommand(n);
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
    private static void setSoundOn(boolean bl) {
        if (bl) {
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
            if ((dragDistance = (dragDistance + (!isTapped(1028) ? 1 : -1) + 4) % 4) == 3 && (bestIndex == -1 || gameState == 14)) {
                dragDistance = (dragDistance + (!isTapped(1028) ? 1 : -1) + 4) % 4;
            }
            setTransition(0);
            return;
        }
        if (isHeld(49184)) {
            setTransition(0);
            switch (dragDistance) {
                case 0: {
                    setSoundOn(!isSoundOn());
                    if (flipFlag) {
                        playSound(4, false);
                        return;
                    }
                    playSound(0, true);
                    return;
                }
                case 1: {
                    boolean bl = !isVibrationOn();
                    if (bl) {
                        soundFlags |= 2;
                    } else {
                        soundFlags &= -3;
                    }
                    // Command 500 reaches the device only if vibration was just switched on, which
                    // gives feedback for the new setting.
                    sendSoundCommand(500);
                    return;
                }
                case 2: {
                    cursorSlot = continueCode;
                    if (flipFlag) {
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

    private static void drawMenu(Graphics graphics, int n, int n2) {
        graphics.setClip(0, 0, ScreenInfo.displayWidth, ScreenInfo.displayHeight);
        n2 += 30;
        UiKit.setPaint(font);
        n2 += 10;
        UiKit.setPaint(dragDistance == 0 ? activeColor : font);
        drawSprite(isSoundOn() ? 293 : 292, n, n2, 1);
        n2 += 10;
        UiKit.setPaint(dragDistance == 1 ? activeColor : font);
        drawSprite(isVibrationOn() ? 300 : 299, n, n2, 1);
        n2 += 10;
        UiKit.setPaint(dragDistance == 2 ? activeColor : font);
        UiKit.prepareLabel(continueCode, 3, fontLabel);
        UiKit.drawLabel(fontLabel, n, n2, 1);
        if (bestIndex != -1 && gameState != 14) {
            n2 += 20;
            UiKit.setPaint(dragDistance == 3 ? activeColor : font);
            drawSprite(255, n, n2, 1);
        }
        UiKit.setPaint(font);
        drawSprite(291, 0, ScreenInfo.displayHeight, 36);
        drawSprite(249, ScreenInfo.displayWidth, ScreenInfo.displayHeight, 40);
    }

    /**
     * keyFlags counts the -2 page markers, so pages run from 0 to keyFlags and keyCount stays in
     * that range.
     */
    private static void countListItems() {
        keyFlags = 0;
        keyCount = 0;
        for (int i = 0; i < listItems.length; ++i) {
            if (listItems[i] != -2) continue;
            keyFlags++;
        }
    }

    private static void handleListScroll() {
        if (isTapped(4112)) {
            setTransition(0);
            if (keyCount > 0) {
                --keyCount;
            }
        }
        if (isTapped(8256)) {
            setTransition(0);
            if (keyCount < keyFlags) {
                ++keyCount;
            }
        }
    }

    private static void drawList(Graphics graphics) {
        paintHud(graphics, 223, -1, 249);
        UiKit.setPaint(font);
        int n = UiKit.lineHeight();
        int n2 = 0;
        int n3 = 0;
        // Page k starts after the k-th -2 marker. For page 0 the loop stops at index 0, and the
        // increment below skips that entry. A -1 entry is a blank line one line high.
        while (n3 < keyFlags && n2 < listItems.length) {
            if (listItems[n2] == -2) {
                ++n3;
            }
            if (n3 == keyCount) break;
            ++n2;
        }
        if (n3 > keyFlags) {
            return;
        }
        ++n2;
        int n4 = n2;
        // First pass measures the page height, second pass draws it centred.
        keyIndex = 0;
        while (n2 < listItems.length && listItems[n2] != -2) {
            if (listItems[n2] == -1) {
                keyIndex += n;
            } else {
                UiKit.loadGlyph(listItems[n2], bufferHolder);
                short[] arrs2 = UiKit.layoutText(bufferHolder, cosTable, 160, (short)124);
                keyIndex += arrs2[0] * n;
            }
            ++n2;
        }
        n2 = n4;
        // Centres the page in 190 pixels. For example, a page 90 high starts 50 below
        // Layout2.textY.
        n3 = (190 - keyIndex >> 1) + Layout2.textY;
        while (n2 < listItems.length && listItems[n2] != -2) {
            if (listItems[n2] == -1) {
                n3 += n;
            } else {
                UiKit.loadGlyph(listItems[n2], bufferHolder);
                short[] arrs2 = UiKit.layoutText(bufferHolder, cosTable, 160, (short)124);
                UiKit.drawText(bufferHolder, cosTable, 1, cosTable[0], Layout2.textX, n3, 0);
                n3 += arrs2[0] * n;
            }
            ++n2;
        }
        SpriteSheet spriteSheet = spriteSheets[2];
        // The arrows show only when there is a page on that side.
        if (keyCount > 0) {
            spriteSheet.drawCells(9, 5, ScreenInfo.displayHeight >> 1, 0);
        }
        if (keyCount < keyFlags) {
            spriteSheet.drawCells(7, ScreenInfo.displayWidth - 5, ScreenInfo.displayHeight >> 1, 0);
        }
        UiKit.setPaint(font);
        drawSprite(249, ScreenInfo.displayWidth, ScreenInfo.displayHeight - UiKit.lineHeight(), 8);
    }

    private static void applyFlags(int n, int n2, int n3) {
        TextLabel textLabel = new TextLabel();
        // No text is loaded when n2 is -1 or when bit 1, 2 or 8 is requested.
        TextLabel textLabel2 = n2 == -1 || (n & 1) != 0 || (n & 8) != 0 || (n & 2) != 0 ? null : UiKit.loadGlyph(n2, textLabel);
        setFlags(n, textLabel2, n3);
    }

    private static void setFlags(int n, TextLabel textLabel, int n2) {
        // Bits already in helpFlags are stripped, so each help flag fires once until clearFlags
        // removes it.
        if ((helpFlags & n) != 0) {
            n &= ~(helpFlags & n);
        }
        if (n == 0) {
            return;
        }
        clearPending = true;
        // 116 = 4|16|32|64. These bits hold their text in pendingCallback until updateFlagActions
        // sees their condition. Only one deferred text is held at a time; a newer one replaces it.
        if ((n & 116) != 0) {
            pendingCallback = textLabel;
        } else if (textLabel != null) {
            showList(textLabel, 1, Integer.MIN_VALUE, 0);
            keyState = 0;
        }
        // Bit 2 must already be in helpFlags here so that clearFlags(2) below can undo it when no
        // actor has id n2.
        helpFlags |= n;
        if ((n & 1) != 0) {
            helpBits = 0;
        }
        if ((n & 8) != 0) {
            helpBits = MapObject.dirBits[0] | MapObject.dirBits[2];
        }
        if ((n & 2) != 0) {
            if ((actionTarget = findActorById(n2)) == null) {
                clearFlags(2);
                return;
            }
            actionActor = allocActor(5);
            actionActor.actionId = 43;
            actionActor.setMode(0);
            actionActor.tileX = actionTarget.tileX;
            actionActor.tileY = actionTarget.tileY;
            actionActor.phase = 2;
            addActor(actionActor);
        }
    }

    private static void clearFlags(int n) {
        if ((helpFlags & n) == 0) {
            return;
        }
        int n2 = helpFlags & n;
        helpFlags &= ~n;
        // The marker actor is removed only if bit 2 was actually set.
        if ((n2 & 2) != 0 && actionActor != null) {
            removeActor(actionActor);
            actionActor = null;
        }
    }

    private static void updateFlagActions() {
        if ((helpFlags & 1) != 0) {
            helpBits = 0;
            // A highScore of Integer.MIN_VALUE or a negative coordinate means there is no target
            // to point at.
            if (highScore != Integer.MIN_VALUE && bestLevel >= 0 && bestTime >= 0) {
                int direction = angleToDirectionIndex(8, bestLevel - player.tileX, bestTime - player.tileY);
                int n = direction / 2 << 1;
                int n3 = -1;
                // Odd directions also light the neighbouring one.
                if ((direction & 1) != 0) {
                    n3 = (direction + 1) % 8;
                }
                // Precedence gives (5 - (n >> 1)) & 3. For example, direction 3 lights dirBits[0]
                // and dirBits[3], and direction 7 lights dirBits[2] and dirBits[1].
                helpBits |= MapObject.dirBits[5 - (n >> 1) & 3];
                if (n3 != -1) {
                    helpBits |= MapObject.dirBits[5 - (n3 >> 1) & 3];
                }
            }
        }
        if ((helpFlags & 2) != 0 && isHeld(16416) && target == actionTarget) {
            clearFlags(2);
        }
        if ((helpFlags & 4) != 0 && player.state == 3 && player.velocity[4] == 0) {
            if (pendingCallback != null) {
                showList(pendingCallback, 1, Integer.MIN_VALUE, 0);
                nextLevel = 1;
                keyState = 0;
                pendingCallback = null;
            }
            // Bit 4 stays set until the target's attributes[2] equals frameIndex2, even after its
            // text has been shown.
            if (target != null && frameIndex2 == target.attributes[2]) {
                clearFlags(4);
            }
        }
        // Bits 16, 32 and 64 are one-shot triggers for game states 18, 16 and 17 while phase2 is
        // 0. lastKey2 records which state showed the text.
        if ((helpFlags & 16) != 0 && gameState == 18 && phase2 == 0) {
            if (pendingCallback != null) {
                showList(pendingCallback, 1, Integer.MIN_VALUE, 0);
                lastKey2 = 18;
                nextLevel = -1;
                keyState = 0;
                pendingCallback = null;
            }
            clearFlags(16);
        }
        if ((helpFlags & 32) != 0 && gameState == 16 && phase2 == 0) {
            if (pendingCallback != null) {
                showList(pendingCallback, 1, Integer.MIN_VALUE, 0);
                lastKey2 = 16;
                nextLevel = -1;
                keyState = 0;
                pendingCallback = null;
            }
            clearFlags(32);
        }
        if ((helpFlags & 64) != 0 && gameState == 17 && phase2 == 0) {
            if (pendingCallback != null) {
                showList(pendingCallback, 1, Integer.MIN_VALUE, 0);
                lastKey2 = 17;
                nextLevel = -1;
                keyState = 0;
                pendingCallback = null;
            }
            clearFlags(64);
        }
    }

    private static void advanceTimer() {
        if (!timerRunning) {
            return;
        }
        // dragCursor keeps counting frameDelta only while the timer runs.
        dragCursor += frameDelta;
    }

    /**
     * Reads must follow the same order as writes: one int, then six shorts.
     */
    private static void serializeState(GameCanvas gameCanvas, boolean bl) {
        if (bl) {
            writeInt(dragCursor);
            writeShort(comboCount);
            writeShort(deathCount);
            writeShort(counterA);
            writeShort(counterB);
            writeShort(counterC);
            writeShort(counterD);
            return;
        }
        dragCursor = readInt();
        comboCount = readShort();
        deathCount = readShort();
        counterA = readShort();
        counterB = readShort();
        counterC = readShort();
        counterD = readShort();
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
        charFlags = 0;
        for (int i = 0; i < 10; ++i) {
            charBuffer[i] = 0;
        }
        charIndex = 0;
    }

    private static void drawCheats(Graphics graphics) {
        if (!cheatsEnabled) {
            return;
        }
        // Lists six codes 20 pixels apart from y = 5, green when on and red when off. cheatCodes
        // needs at least six entries.
        if (charCount > 0) {
            int n = 5;
            for (int i = 0; i < 6; ++i) {
                if (isCheatOn(i)) {
                    graphics.setColor(65280);
                    graphics.drawString(new StringBuffer().append(cheatCodes[i]).append(" - ON").toString(), 3, n, 0);
                } else {
                    graphics.setColor(16711680);
                    graphics.drawString(new StringBuffer().append(cheatCodes[i]).append(" - OFF").toString(), 3, n, 0);
                }
                n += 20;
            }
        }
    }

    public static boolean isCheatOn(int n) {
        // Always false while cheats are disabled, even if toggle bits remain set.
        if (!cheatsEnabled) {
            return false;
        }
        if ((charFlags & 1 << n) != 0) {
            return true;
        }
        return false;
    }
}
