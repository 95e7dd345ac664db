package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * All fields are static, so every instance shares a single game state.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable, Screen {
    private static boolean paused = false;
    static int keyState;
    private static int pendingValue;
    private static int storedValue;
    private static int cachedValue;
    private static byte[] byteBuffer;
    private static final String[] recordNames = new String[]{"HPHBP_OPTIONS", "HPHBP_SAVE"};
    private static int extraValue;
    private static Effect[] effects = new Effect[24];
    private static short[] actorSlots;
    static Sprite player;
    static Sprite target;
    static int timer;
    static int playerTileY;
    private static boolean dirty = false;
    static byte[] extraBytes;
    private static int choice;
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    private static short[][] entityTable;
    private static byte[][] curveDirBuffers;
    private static int[] curveX1;
    private static int[] lookupValues;
    static int levelIndex;
    private static int actionArg;
    private static short[][] blockTable;
    private static short[][] animationFrames;
    private static short[][] blockEntries;
    private static short[][] dynamicSprites;
    private static short currentSlot;
    private static short[][] dataTable;
    public static int phase2;
    public static int phaseTimer;
    private static int attackMode;
    private static int frameIndex2;
    private static int accelX;
    private static int accelY;
    public static short[] attrs;
    private static boolean flagP6;

    public static int advance(int entry) {
        short frame;
        // Row layout as used here: [1] group, [2] active flag, [3] current frame with -1 meaning
        // finished, [5]-[8] the slot locals. Returns 1 while running and 0 once the entry has been
        // reset.
        if ((frame = animationFrames[entry][3]) == -1) {
            resetSlotState(entry);
            return 0;
        }
        short group = animationFrames[entry][1];
        short tile;
        // A -1 cell in blockTable ends the sequence the same way as a finished frame.
        if ((tile = blockTable[group][frame]) == -1) {
            resetSlotState(entry);
            return 0;
        }
        // If executeOp returns -1, the entry is finished on the next call.
        animationFrames[entry][3] = (short) executeOp(entry, group, frame);
        return 1;
    }

    private static void tickAll() {
        if (animationFrames != null) {
            // Scans exactly 128 rows, so animationFrames must have at least that many.
            for (int i = 0; i < 128; i++) {
                if (animationFrames[i] != null && animationFrames[i][2] == 1) {
                    advance(i);
                }
            }
        }
    }

    private static void releaseAll() {
        if (dynamicSprites != null) {
            for (int i = 0; i < 16; i++) {
                if (dynamicSprites[i] != null) {
                    releaseBlock(i);
                }
            }
        }
        System.gc();
    }

    private static void updateBlocks() {
        if (dynamicSprites == null) {
            return;
        }
        // Row layout as used here: [0] base tile, [1] pass counter, [2] active flag, [3] entry
        // count, and from [4] on the slot indices, each -1 once released.
        for (int blockIndex = 0; blockIndex < 16; blockIndex++) {
            short[] block;
            if ((block = dynamicSprites[blockIndex]) != null && block[2] == 1) {
                int index = blockIndex;
                short[] blockData;
                int result;
                if ((blockData = dynamicSprites[index]) != null) {
                    short baseTile = blockData[0];
                    short count = blockData[3];
                    int anyKept = 0;
                    int entryIdx = 0;
                    while (true) {
                        if (entryIdx >= count) {
                            // If no entry advanced in this pass, the whole block and all its slots
                            // are released.
                            if (anyKept == 0) {
                                releaseBlock(index);
                            }
                            result = anyKept;
                            break;
                        }
                        if (blockData == null) {
                            result = -1;
                            break;
                        }
                        short slotValue;
                        if ((slotValue = blockData[entryIdx + 4]) >= 0) {
                            // While advance runs, currentSlot names the slot being stepped. It is
                            // -1 at all other times.
                            currentSlot = (short) slotValue;
                            short slot = slotValue;
                            short tileBase = baseTile;
                            short[] data;
                            int ok;
                            if ((data = dataTable[slot]) == null) {
                                ok = 0;
                            } else {
                                short refCount;
                                if (advance(refCount = data[0]) > 0) {
                                    data[2]++;
                                    ok = 1;
                                } else {
                                    // Marking the entry finished before releaseSlot keeps
                                    // releaseSlot from resetting the same animation entry a second
                                    // time. It resets data[0] only when that value is
                                    // non-negative.
                                    data[0] = -1;
                                    releaseSlot(tileBase, slot);
                                    ok = 0;
                                }
                            }
                            int keep = ok;
                            if (ok == 0) {
                                // A failed slot is stored as -1, so later passes and releaseBlock
                                // skip it.
                                blockData[entryIdx + 4] = -1;
                            }
                            anyKept |= keep;
                            currentSlot = -1;
                        }
                        entryIdx++;
                    }
                } else {
                    result = -1;
                }
                // Counts passes in which at least one slot advanced. A block released above has
                // result 0 and is not counted.
                if (result != 0) {
                    block[1]++;
                }
            }
        }
    }

    private static void releaseBlock(int blockIndex) {
        short[] block;
        if ((block = dynamicSprites[blockIndex]) == null) {
            return;
        }
        short baseTile = block[0];
        short count = block[3];
        // Released slots are stored as -1, which releaseSlot ignores.
        for (int j = 0; j < count; j++) {
            releaseSlot(baseTile, block[j + 4]);
        }
        dynamicSprites[blockIndex] = null;
        System.gc();
    }

    private static void releaseSlot(int baseTile, int slot) {
        if (slot < 0) {
            return;
        }
        short[] data;
        if ((data = dataTable[slot]) == null) {
            return;
        }
        short tile;
        if ((tile = data[0]) >= 0) {
            resetSlotState(tile);
        }
        short count = data[3];
        short variant = data[1];
        // The actor whose id is in data[3] is removed only when the block entry for this variant
        // is -3.
        if (count > 0 && blockEntries[baseTile][variant + 1] == -3) {
            removeActor(findActorById(count));
        }
        dataTable[slot] = null;
        System.gc();
    }

    private static int initLevel(int value) {
        // The method returns its argument plus one.
        value++;
        short[] entries = entityTable[1];
        int free;
        // Sets a bit for levelIndex+1 and for each following negative entry, then one more bit for
        // the first non-negative entry. Example: levelIndex 2, entries[3] = -1, entries[4] = 5
        // sets bits 3 and 4. Positions past 31 wrap, because int shifts use only the low five
        // bits.
        for (free = levelIndex + 1; free < entries.length && entries[free] < 0; free++) {
            actionArg |= 1 << free;
        }
        // No bit is set once the scan runs past the end of entries.
        if (free < entries.length) {
            actionArg |= 1 << free;
        }
        deleteSaveData(1);
        bonusA = 0;
        bonusB = 0;
        bonusC = 0;
        flagP6 = false;
        clearFlag(4);
        setFlag(14);
        int sound = 1;
        playSound(1, false);
        return value;
    }

    private static int getProperty(int slot, int objArg, int propArg) {
        int resolvedObj = resolveIndex(slot, objArg);
        // propArg is matched exactly as passed. A local reference that no case matches is resolved
        // only in the fallback after the switch.
        switch (propArg) {
            case 0:
                return player.state;
            case 1: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.state;
                }
                break;
            }
            case 2: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.x;
                }
                break;
            }
            case 3: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.y;
                }
                break;
            }
            case 4: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.getZ();
                }
                break;
            }
            case 5: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.animation;
                }
                break;
            }
            case 6: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.frame;
                }
                break;
            }
            case 8:
                return choice;
            case 9:
                return attackMode;
            case 100: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.shortAttrs[0];
                }
                break;
            }
            case 101: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.byteAttrs[2];
                }
                break;
            }
            case 102: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.shortAttrs[10];
                }
                break;
            }
            case 103: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    if (sprite.type == 0) {
                        // Masked to 0-255, whereas property 101 returns the same byte signed. A
                        // stored -1 reads as 255 here and as -1 there.
                        return sprite.byteAttrs[2] & 255;
                    } else if (sprite.type == 12) {
                        return sprite.shortAttrs[11];
                    } else {
                        // Types other than 0 and 12 read as 0 for property 103, and writes to it
                        // are ignored.
                        return 0;
                    }
                }
                break;
            }
            case 104: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.shortAttrs[13];
                }
                break;
            }
            case 105: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    // intAttrs hold values shifted left by 6. The >> 6 rounds toward negative
                    // infinity, so a stored -65 reads as -2.
                    return sprite.intAttrs[2] >> 6;
                }
                break;
            }
            case 106: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.intAttrs[3] >> 6;
                }
                break;
            }
            case 107: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.intAttrs[4] >> 6;
                }
                break;
            }
            case 108: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.intAttrs[5] >> 6;
                }
                break;
            }
            case 109: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    return sprite.intAttrs[9] >> 6;
                }
                break;
            }
            case 110: {
                int idx;
                if ((idx = indexOfSprite(resolvedObj)) >= 0) {
                    return attrs[idx + 5];
                }
            }
        }
        // Reached when no case returned, including when the actor lookup failed. A literal
        // property number yields 0. A local reference 15000-15003 yields the local's value, except
        // that a local holding its own index also yields 0.
        int resolvedProp;
        if ((resolvedProp = resolveIndex(slot, propArg)) == propArg) {
            return 0;
        } else {
            return resolvedProp;
        }
    }

    private static void setProperty(int slot, int objArg, int propArg, int valueArg) {
        int resolvedObj = resolveIndex(slot, objArg);
        // The property number is resolved too, unlike in getProperty. Passing 15000-15003
        // therefore selects whichever property that local currently holds. The 15000-15003 cases
        // below are reached only when the local itself holds one of those numbers.
        int resolvedProp = resolveIndex(slot, propArg);
        int resolvedValue = resolveIndex(slot, valueArg);
        switch (resolvedProp) {
            case 0:
                player.state = resolvedValue;
            case 1: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    // Types with their own state setter go through it. All other types get state
                    // assigned directly.
                    if (sprite.type == 4) {
                        sprite.setStateType4(resolvedValue);
                        return;
                    }
                    if (sprite.type == 0) {
                        sprite.setStateType0(resolvedValue);
                        return;
                    }
                    if (sprite.type == 2) {
                        sprite.setStateType2(resolvedValue);
                        return;
                    }
                    if (sprite.type == 12) {
                        sprite.setStateType12(resolvedValue);
                        return;
                    }
                    if (sprite.type == 9) {
                        sprite.setStateType9(resolvedValue);
                        return;
                    }
                    if (sprite.type == 17) {
                        sprite.setStateType17(resolvedValue);
                        return;
                    }
                    if (sprite.type == 23) {
                        sprite.setStateType23(resolvedValue);
                        return;
                    }
                    if (sprite.type == 24) {
                        sprite.setStateType24(resolvedValue);
                        return;
                    }
                    if (sprite.type == 26) {
                        sprite.setStateType26(resolvedValue);
                        return;
                    } else {
                        sprite.state = resolvedValue;
                        return;
                    }
                }
                return;
            }
            case 2: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.moveTo(resolvedValue, sprite.y);
                    return;
                }
                return;
            }
            case 3: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.moveTo(sprite.x, resolvedValue);
                    return;
                }
                return;
            }
            case 4: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    // For object id 16000, the player's third coordinate is set through
                    // setPosition with x and y unchanged. The lookup must still find an actor for
                    // this to run.
                    if (resolvedObj == 16000) {
                        player.setPosition(player.x, player.y, resolvedValue);
                        return;
                    }
                    sprite.setZ(resolvedValue);
                    return;
                }
                return;
            }
            case 5: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.setAnimation(resolvedValue);
                    return;
                }
                return;
            }
            case 6: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.frame = resolvedValue;
                    return;
                }
                return;
            }
            case 8:
                choice = resolvedValue;
                return;
            case 9:
                attackMode = resolvedValue;
                return;
            case 10: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    // Zero clears bit 18 (0x40000); any other value sets it.
                    if (resolvedValue == 0) {
                        sprite.flags &= -262145;
                        return;
                    }
                    sprite.flags |= 262144;
                    return;
                }
                return;
            }
            case 100: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.shortAttrs[0] = (short) resolvedValue;
                    return;
                }
                return;
            }
            case 101: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.byteAttrs[2] = (byte) resolvedValue;
                    return;
                }
                return;
            }
            case 102: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.shortAttrs[10] = (byte) resolvedValue;
                    return;
                }
                return;
            }
            case 103: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    if (sprite.type == 0) {
                        sprite.byteAttrs[2] = (byte) resolvedValue;
                        return;
                    } else if (sprite.type == 12) {
                        sprite.shortAttrs[11] = (short) resolvedValue;
                        return;
                    }
                }
                return;
            }
            case 104: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.shortAttrs[13] = (short) resolvedValue;
                    return;
                }
                return;
            }
            case 105: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    // Shifted by 6 to match the >> 6 in getProperty: 3 is stored as 192.
                    sprite.intAttrs[2] = resolvedValue << 6;
                    return;
                }
                return;
            }
            case 106: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.intAttrs[3] = resolvedValue << 6;
                    return;
                }
                return;
            }
            case 107: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.intAttrs[4] = resolvedValue << 6;
                    return;
                }
                return;
            }
            case 108: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.intAttrs[5] = resolvedValue << 6;
                    return;
                }
                return;
            }
            case 109: {
                Sprite sprite;
                if ((sprite = findActorById(resolvedObj)) != null) {
                    sprite.intAttrs[9] = resolvedValue << 6;
                    return;
                }
                return;
            }
            case 110: {
                int idx;
                if ((idx = indexOfSprite(resolvedObj)) >= 0) {
                    attrs[idx + 5] = (short) resolvedValue;
                    return;
                }
                return;
            }
            case 15000:
                // Writes a slot local, matching the reads in resolveIndex.
                animationFrames[slot][5] = (short) resolvedValue;
                break;
            case 15001:
                animationFrames[slot][6] = (short) resolvedValue;
                break;
            case 15002:
                animationFrames[slot][7] = (short) resolvedValue;
                break;
            case 15003:
                animationFrames[slot][8] = (short) resolvedValue;
                break;
            default:
        }
    }

    // Indices 15000-15003 refer to the slot's local variables; any other index is a literal value.
    private static int resolveIndex(int slot, int index) {
        switch (index) {
            case 15000:
                return animationFrames[slot][5];
            case 15001:
                return animationFrames[slot][6];
            case 15002:
                return animationFrames[slot][7];
            case 15003:
                return animationFrames[slot][8];
            default:
                return index;
        }
    }

    public static void resetState() {
        phase2 = 0;
    }

    public static void runState() {
        switch (phase2) {
            case 0:
                // In every phase, losing the target ends the sequence and returns the player to
                // state 4.
                if (target == null) {
                    centerOnPlayer(false);
                    player.setStateType0(4);
                    return;
                } else {
                    // Spawns a type 13 actor 74 units above the player. A target of type 19 also
                    // passes its shortAttrs[0] to it.
                    Sprite sprite = allocActor(13);
                    if (target.type == 19) {
                        sprite.init(player.x, player.y - 74, 0, 10, 245, 33);
                        sprite.setValue(target.shortAttrs[0]);
                    } else {
                        sprite.init(player.x, player.y - 74, 0, 10, 195, 33);
                    }

                    addActor(sprite);
                    phase2 = 1;
                    return;
                }
            case 1:
                if (target == null) {
                    centerOnPlayer(false);
                    player.setStateType0(4);
                    return;
                } else {
                    byte dirIndex = player.byteAttrs[0];
                    // The goal is the point offset from the player in its facing direction,
                    // byteAttrs[0].
                    int dx = player.x + Sprite.dirOffsetX[dirIndex] - target.x;
                    int dy = player.y + Sprite.dirOffsetY[dirIndex] - target.y;
                    // Once within 10 units on both axes, the pull ends and phase 2 runs next.
                    if (Math.abs(dx) < 10 && Math.abs(dy) < 10) {
                        phase2 = 2;
                        return;
                    } else {
                        // Taking integerSqrt as a floor square root, the divisor is about 64 times
                        // the distance, so speed is near 640/distance and each step moves the
                        // target roughly 10 units toward the goal point. Example: dx 30, dy 40
                        // gives sqrt(160000) = 400, then 3200, speed 12, and steps of 5 and 7. The
                        // check above keeps the distance at 10 or more, so the divisor is never
                        // zero. The shifted squared sum stays within int only while the distance
                        // is under about 5792.
                        int speed = 40960 / (integerSqrt((dx * dx + dy * dy) << 6) << 3);
                        target.x += dx * speed >> 6;
                        target.y += dy * speed >> 6;
                        return;
                    }
                }

            case 2:
                if (target == null) {
                    centerOnPlayer(false);
                    player.setStateType0(4);
                    return;
                } else {
                    short[] targetShorts;
                    // A positive shortAttrs[2] spawns an entity. A non-negative shortAttrs[3]
                    // transfers a record and removes the target. Both can happen in the same call.
                    if ((targetShorts = target.shortAttrs)[2] > 0) {
                        spawnEntity(targetShorts[2], 0, target.code, 0, 0);
                    }

                    if (targetShorts[3] >= 0) {
                        transferRecord(targetShorts[3], 1);
                        removeActor(target);
                    }

                    centerOnPlayer(false);
                    player.setStateType0(4);
                    return;
                }
        }
    }

    public static void restartLevel() {
        phase2 = 0;
        panToActor(target, 0, 0);
        int sound = 8;
        playSound(sound, false);
    }

    public static void detachTarget() {
        if (target == null) {
            return;
        } else if (target.intAttrs == null) {
            return;
        } else {
            int[] targetInts;
            // A non-negative intAttrs[5] is replaced with -449, and indices 6-8 are set to 64.
            // Otherwise 6-8 are zeroed and 9 is set to 64.
            if ((targetInts = target.intAttrs)[5] >= 0) {
                targetInts[5] = -449;
                // (1 << 12) / (1 << 6) is 64, which is 1 in the << 6 scale that getProperty and
                // setProperty use for intAttrs 2-5 and 9.
                targetInts[6] = (1 << 12) / (1 << 6);
                targetInts[7] = (1 << 12) / (1 << 6);
                targetInts[8] = (1 << 12) / (1 << 6);
                targetInts[9] = 0;
            } else {
                targetInts[6] = 0;
                targetInts[7] = 0;
                targetInts[8] = 0;
                targetInts[9] = (1 << 12) / (1 << 6);
            }

            // Selection is cleared while target still refers to the sprite; after the next line
            // the sprite is no longer reachable through target.
            target.setSelected(false);
            target = null;
            centerOnPlayer(false);
        }
    }

    public static void updateAim() {
        int[] targetInts = null;
        short[] targetShorts = null;
        byte[] targetBytes = null;
        if (target == null) {
            // Without a target only phase 3 runs, so the cases that dereference the target arrays
            // are never entered with nulls.
            phase2 = 3;
        } else {
            targetInts = target.intAttrs;
            targetShorts = target.shortAttrs;
            targetBytes = target.byteAttrs;
        }

        switch (phase2) {
            case 0: {
                target.setOffset(0, 448);
                targetInts[6] = (1 << 12) / (1 << 6);
                targetInts[7] = (1 << 12) / (1 << 6);
                targetInts[8] = (1 << 12) / (1 << 6);
                targetInts[9] = 0;
                targetBytes[3] = 3;
                targetBytes[4] = 0;
                targetBytes[5] = 32;
                int[] playerInts;
                (playerInts = player.intAttrs)[6] = target.x;
                playerInts[7] = target.y;
                Sprite sprite;
                (sprite = allocActor(13)).init(player.x, player.y - 74, 0, 10, 212, 33);
                addActor(sprite);
                phase2 = 1;
                return;
            }
            case 1: {
                if (player.turnTowards(target.x, target.y)) {
                    // The current frame is kept across the animation switch, so changing direction
                    // does not restart the cycle.
                    int savedFrame = player.frame;
                    player.setAnimation(12 + player.byteAttrs[0]);
                    player.frame = savedFrame;
                }

                // Any state other than 6 ends aiming. The rest of this tick still runs and may
                // overwrite phase2 and the velocities below.
                if (target.state != 6) {
                    targetInts[9] = 1 << 8;
                    phase2 = 3;
                }

                int velX = targetInts[3];
                int velY = targetInts[4];
                int velZ = targetInts[5];
                // targetShorts[0] must be non-zero. Example: 32 gives a step of 64 + 128 = 192 per
                // tick.
                int step = 64 + 4096 / targetShorts[0];
                // Each mask tests two key bits, and either one applies the nudge. Velocities are
                // clamped to ±1024.
                if ((keyState & 0x1010) != 0) {
                    velX = Math.max(-1 << 10, velX - step);
                }

                if ((keyState & 8256) != 0) {
                    velX = Math.min(1 << 10, velX + step);
                }

                if ((keyState & 1028) != 0) {
                    velY = Math.max(-1 << 10, velY - step);
                }

                if ((keyState & 2304) != 0) {
                    velY = Math.min(1 << 10, velY + step);
                }

                // Reaching the clamp on either axis ends aiming.
                if (Math.abs(velX) >= 1 << 10 || Math.abs(velY) >= 1 << 10) {
                    targetInts[6] = 0;
                    targetInts[7] = 0;
                    targetInts[8] = 0;
                    targetInts[9] = (1 << 12) / (1 << 6);
                    phase2 = 3;
                }

                // A tap sets velZ to -449 and moves on to phase 2. If the target is over a blocked
                // tile and its byteAttrs[1] is not 15, all motion stops and aiming ends instead.
                if (isTapped(16416)) {
                    velZ = -449;
                    phase2 = 2;
                    int[] hit;
                    if ((hit = target.getBounds(false)) != null && isTileBlocked(hit[0], hit[1], hit[2], hit[3], 16) && target.byteAttrs[1] != 15) {
                        targetInts[6] = 0;
                        targetInts[7] = 0;
                        targetInts[8] = 0;
                        targetInts[9] = 0;
                        target.setStateType2(4);
                        phase2 = 3;
                    }
                }

                targetInts[3] = velX;
                targetInts[4] = velY;
                targetInts[5] = velZ;
                int[] playerInts = player.intAttrs;
                // max falls from 250 at rest to 0 once the larger velocity reaches 1000, and fills
                // the two low bytes. At rest the result is 0xFFFAFA. At 512, max = 250 -
                // 512*256/1024 = 122, giving 0xFF7A7A.
                int max = Math.max(0, 250 - (Math.max(Math.abs(velX), Math.abs(velY)) << 8) / (1 << 10));
                playerInts[5] = 16711680 | (max << 8) | max;
                return;
            }
            case 2:
                int vz;
                // Waits while the target's height, intAttrs[2] >> 6, is positive. A null target,
                // or a height at or below zero, falls through to phase 3.
                if (targetInts != null && (vz = targetInts[2] >> 6) > 0) {
                    return;
                }
            case 3:
                centerOnPlayer(false);
                player.setStateType0(4);
                return;
            default:
        }
    }

    public static void startGame() {
        frameIndex2 = 0;
        phaseTimer = 7;
        accelX = 0;
        accelY = 0;
        phase2 = 0;
        setFlag(1);
        int sound = 6;
        playSound(sound, false);
    }
}
