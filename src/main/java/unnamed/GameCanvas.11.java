package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game state lives in static fields, which the script interpreter below reads and writes directly.
 */
public final class GameCanvas extends Canvas implements GameListener, Runnable, Screen {
	private static boolean paused = false;
	private static int lastTime;
	static int keyState;
	private static int lastKeyState;
	private static boolean fullscreen;
	private static Image screenBuffer;
	private static Graphics bufferGraphics;
	private static int screenMode;
	private static int[] intBuffer;
	private static byte[] recordData;
	private static int recordSize;
	private static byte[][] resourceBlocks = new byte[4][];
	private static final String[] recordNames = {"HPHBP_OPTIONS", "HPHBP_SAVE"};
	/**
	 * Tiles are 32 wide. One extra column covers a view that starts partway into a tile; a
	 * VIEW_WIDTH of 240 would give (240 + 31) / 32 + 1 = 9.
	 */
	private static int visibleTileColumns = (Screen.VIEW_WIDTH + 32 - 1) / 32 + 1;
	private static int visibleTileRows = (Screen.VIEW_HEIGHT + 32 - 1) / 32 + 1;
	static int cameraX;
	static int cameraY;
	private static int activeItem;
	private static Effect[] effects = new Effect[24];
	private static int cameraState = 0;
	private static int scrollStepX = 0;
	private static int scrollStepY = 0;
	private static Sprite activeSprite;
	private static int panSteps;
	static Sprite[] sprites = null;
	static int spriteCount = 0;
	private static Sprite[] spritePool;
	private static short[] actorSlots;
	static Sprite player;
	private static int savedX;
	private static int savedY;
	private static int savedDir;
	static int tick;
	private static short[] eventQueue = new short[64];
	/**
	 * There are five entries per quest, so 80 entries hold 16 quests.
	 */
	private static short[] quests = new short[80];
	private static int questCount;
	private static int questsSeen;
	static byte[] stateBytes;
	private static int leftPortrait;
	private static short[] leftPortraitState;
	private static int rightPortrait;
	private static short[] rightPortraitState;
	private static int portraitTimer;
	private static int letterboxSize;
	private static int letterboxStep;
	private static boolean needsRepaint;
	private static short[] mapLayer;
	private static int overlayValue;
	private static short[][] scriptTable;
	private static byte[][] levelData;
	private static int[] colorTable;
	private static int[] counters;
	public static int trackedActorId;
	public static Object monitor;
	static int stage;
	private static short[][] scriptCode;
	private static short[][] scriptStates;
	public static short[] globalVars;
	private static short[][] sequenceDefs;
	private static short[][] sequences;
	private static short currentTrack;
	private static short[][] tracks;
	public static int miniGameScore;
	public static int miniGameStep;
	private static short[] memoryStages;
	private static int[] symbols;
	private static int miniGameArg;
	private static int miniGameKind;
	private static byte[] sequenceBuffer;
	private static int sequenceLength;
	private static int sequencePos;
	private static int memoryLevel;
	private static int memoryInput;
	private static int memoryTimer;
	private static int puzzleId;
	private static int puzzleState;
	private static int puzzleX;
	private static int puzzleY;
	private static short[] arenaTable;
	private static int arenaLevel;
	private static int arenaType;
	private static int arenaSize;
	private static int arenaDataLength;
	private static int[] arenaObjects;
	private static byte[] arenaGrid;
	private static boolean arenaFinished;
	private static int arenaExitX;
	private static int arenaExitY;
	private static int arenaCounter;
	private static int arenaSpeed;
	private static int arenaOffsetX;
	private static int arenaOffsetY;
	private static int arenaTimer;
	private static int arenaOriginX;
	private static int arenaOriginY;
	private static int arenaHits;
	private static int arenaMisses;
	private static int arenaBonus;
	private static int arenaCombo;
	private static byte[] messageBuffer;
	private static int messageOffset;
	public static int trackedQuest;
	private static int[] auxTable;
	static boolean finaleStarted;
	static boolean escapeStarted;
	private static Sprite upperSprite;
	private static Sprite lowerSprite;
	private static int upperY;
	private static int lowerY;
	private static byte tutorialsShown;
	private static short collectibleCount;
	private static short secretCount;
	public static short bonusCount;
	private static short relicCount;

	/**
	 * Runs one script instruction for the given script slot and returns the position of
	 * the next instruction, or -1 when the script ends.
	 */
	private static int executeOp(int slot, int script, int pc) {
		short[] code = scriptCode[script];
		switch (code[pc]) {
		case 0: {
			int next = pc + 1;
			// skip is measured from this opcode to the first word after the whole block.
			short skip = code[next++];
			short count = code[next++];
			// Runs count nested instructions in order and stops at the first one that ends the
			// script. The block itself still continues at pc + skip.
			for (int n = 0; n < count && (next = executeOp(slot, script, next)) >= 0; n++) {
			}
			return pc + skip;
		}

		case 1: {
			int next = pc + 1;
			short skip = code[next++];
			short conditionCount = code[next++];
			short actionCount = code[next++];
			boolean passed = true;
			for (int n = 0; n < conditionCount; n++) {
				int after = executeOp(slot, script, next);
				// Each condition writes its result into scriptStates[slot][4]. A value of zero or
				// less fails the test, and the actions are skipped.
				if (scriptStates[slot][4] <= 0) {
					passed = false;
					break;
				}
				next = after;
			}
			if (passed) {
				for (int n = 0; n < actionCount; n++) {
					// An action that ends the script ends it here too.
					if ((next = executeOp(slot, script, next)) < 0) {
						return -1;
					}
				}
			}
			return pc + skip;
		}

		case 2: {
			// stays on this instruction until a condition fails or an action ends the script
			int next = pc + 1;
			short skip = code[next++];
			short conditionCount = code[next++];
			short actionCount = code[next++];
			boolean finished = false;
			for (int n = 0; n < conditionCount; n++) {
				int after = executeOp(slot, script, next);
				if (scriptStates[slot][4] <= 0) {
					finished = true;
					break;
				}
				next = after;
			}
			if (finished) {
				return pc + skip;
			}
			for (int n = 0; n < actionCount; n++) {
				if ((next = executeOp(slot, script, next)) < 0) {
					finished = true;
					break;
				}
			}
			if (finished) {
				return pc + skip;
			}
			return pc;
		}

		case 3: {
			int next = pc + 1;
			short skip = code[next++];
			short count = code[next++];
			short time = code[next++];
			// Once the track's clock equals the target time, the nested actions run and the block
			// is left; until then this instruction returns its own position.
			if (time == tracks[currentTrack][2]) {
				for (int n = 0; n < count && (next = executeOp(slot, script, next)) >= 0; n++) {
				}
				return pc + skip;
			}
			// moves the track's actor (or the camera) along the track's line
			short[] track = tracks[currentTrack];
			short actorId = track[3];
			if (actorId > 0) {
				// Coordinates are scaled by 64 so the interpolation keeps a 6-bit fraction between
				// whole positions.
				int startX = track[4] << 6;
				int startY = track[5] << 6;
				int endX = track[6] << 6;
				int endY = track[7] << 6;
				short duration = track[8];
				// elapsed reaches duration once track[2] equals time, which puts the actor on the
				// end point.
				int elapsed = duration - (time - track[2]);
				// A zero duration leaves the actor where it is and avoids dividing by zero.
				if (duration != 0) {
					int stepX = (endX - startX) * elapsed / duration;
					int stepY = (endY - startY) * elapsed / duration;
					// + binds tighter than >>, so the sum is shifted back out of the 6-bit
					// fraction. Example: start 10, end 50, duration 40, time 50, track[2] 30:
					// elapsed 20, step (3200 - 640) * 20 / 40 = 1280, position (640 + 1280) >> 6 =
					// 30.
					int posX = startX + stepX >> 6;
					int posY = startY + stepY >> 6;
					if (actorId > 0) {
						Sprite actor = findActorById(actorId);
						actor.x = posX;
						actor.y = posY;
					} else {
						cameraX = posX;
						cameraY = posY;
					}
				}
			}
			return pc;
		}

		case 10: {
			pc++;
			short actorId;
			// When the current track has an actor, the actor operand is absent from the code and
			// this instruction is one word shorter. The same holds for every op that tests
			// tracks[currentTrack][3] this way.
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorId = tracks[currentTrack][3];
			} else {
				actorId = code[pc++];
			}
			int state = resolveIndex(slot, code[pc++]);
			findActorById(actorId).setState(state);
			return pc;
		}

		case 11: {
			pc++;
			short actorId;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorId = tracks[currentTrack][3];
			} else {
				actorId = code[pc++];
			}
			int animation = resolveIndex(slot, code[pc++]);
			Sprite actor = findActorById(actorId);
			actor.animation = animation;
			actor.frame = 0;
			return pc;
		}

		case 12: {
			pc++;
			short actorArg;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorArg = tracks[currentTrack][3];
			} else {
				actorArg = code[pc++];
			}
			int id = resolveIndex(slot, actorArg);
			int x = resolveIndex(slot, code[pc++]);
			int y = resolveIndex(slot, code[pc++]);
			findActorById(id).moveTo(x, y);
			return pc;
		}

		case 13: {
			pc++;
			short typeArg = code[pc++];
			short flagArg = code[pc++];
			short extraArg = -1;
			// A negative flag operand means one more operand follows.
			if (flagArg < 0) {
				extraArg = code[pc++];
			}
			int type = resolveIndex(slot, typeArg);
			int flag = resolveIndex(slot, flagArg);
			int extra = resolveIndex(slot, extraArg);
			// A track whose actor is -3 adopts the newly spawned actor, so later ops on this track
			// act on it.
			if (currentTrack >= 0 && tracks[currentTrack][3] == -3) {
				tracks[currentTrack][3] = (short) spawnActor(type, flag, extra);
			} else {
				spawnActor(type, flag, extra);
			}
			return pc;
		}

		case 14: {
			pc++;
			Sprite actor = findActorById(resolveIndex(slot, code[pc++]));
			if (actor != null) {
				removeActor(actor);
			}
			return pc;
		}

		case 15: {
			pc++;
			short actorArg;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorArg = tracks[currentTrack][3];
			} else {
				actorArg = code[pc++];
			}
			int id = resolveIndex(slot, actorArg);
			int offsetX = resolveIndex(slot, code[pc++]);
			int offsetY = resolveIndex(slot, code[pc++]);
			int mode = resolveIndex(slot, code[pc++]);
			Sprite actor = findActorById(id);
			// Actor id 16000 recenters on the player instead of on an actor; mode picks between
			// the two centering calls.
			if (id == 16000) {
				if (mode == 0) {
					centerOnPlayer(false);
				} else {
					centerOnPlayer(true);
				}
			} else if (mode == 0) {
				panToActor(actor, offsetX, offsetY);
			} else {
				centerOn(actor.x + offsetX, actor.y + offsetY);
			}
			return pc;
		}

		case 16: {
			pc++;
			int x = resolveIndex(slot, code[pc++]);
			int y = resolveIndex(slot, code[pc++]);
			int mode = resolveIndex(slot, code[pc++]);
			if (mode == 0) {
				scrollStepX = 0;
				scrollStepY = 0;
				// Subtracting half the screen puts (x, y) at the screen center.
				setScrollPosition(x - Screen.SCREEN_WIDTH / 2, y - Screen.SCREEN_HEIGHT / 2);
				cameraState = 1;
			} else {
				centerOn(x, y);
			}
			return pc;
		}

		case 17: {
			pc++;
			short actorId;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorId = tracks[currentTrack][3];
			} else {
				actorId = code[pc++];
			}
			if (findActorById(actorId).isFinished()) {
				scriptStates[slot][4] = 1;
			} else {
				scriptStates[slot][4] = 0;
			}
			return pc;
		}

		case 18: {
			pc++;
			int startX = resolveIndex(slot, code[pc++]);
			int startY = resolveIndex(slot, code[pc++]);
			int endX = resolveIndex(slot, code[pc++]);
			int endY = resolveIndex(slot, code[pc++]);
			int duration = resolveIndex(slot, code[pc++]);
			tracks[currentTrack][4] = (short) startX;
			tracks[currentTrack][5] = (short) startY;
			tracks[currentTrack][6] = (short) endX;
			tracks[currentTrack][7] = (short) endY;
			tracks[currentTrack][8] = (short) duration;
			return pc;
		}

		case 19: {
			pc++;
			short actorArg;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorArg = tracks[currentTrack][3];
			} else {
				actorArg = code[pc++];
			}
			short maskArg = code[pc++];
			int id = resolveIndex(slot, actorArg);
			int mask = resolveIndex(slot, maskArg);
			Sprite actor = findActorById(id);
			if (actor != null) {
				actor.flags |= mask;
			}
			return pc;
		}

		case 20: {
			pc++;
			short actorArg;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorArg = tracks[currentTrack][3];
			} else {
				actorArg = code[pc++];
			}
			short maskArg = code[pc++];
			int id = resolveIndex(slot, actorArg);
			int mask = resolveIndex(slot, maskArg);
			Sprite actor = findActorById(id);
			if (actor != null) {
				actor.flags &= ~mask;
			}
			return pc;
		}

		case 21: {
			pc++;
			int x = resolveIndex(slot, code[pc++]);
			int y = resolveIndex(slot, code[pc++]);
			int steps = resolveIndex(slot, code[pc++]);
			scrollStepX = 0;
			scrollStepY = 0;
			setScrollPosition(x - Screen.SCREEN_WIDTH / 2, y - Screen.SCREEN_HEIGHT / 2);
			panSteps = steps;
			cameraState = 4;
			return pc;
		}

		case 31: {
			pc++;
			short actorArg;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorArg = tracks[currentTrack][3];
			} else {
				actorArg = code[pc++];
			}
			short property = code[pc++];
			short valueArg = code[pc++];
			short comparison = code[pc++];
			int value = resolveIndex(slot, valueArg);
			int current = getProperty(slot, actorArg, property);
			// Comparison codes 0 to 5 mean ==, !=, <, >, <=, >=; any other code leaves the result
			// false.
			if (comparison == 0 && current == value || comparison == 1 && current != value || comparison == 2 && current < value
					|| comparison == 3 && current > value || comparison == 4 && current <= value || comparison == 5 && current >= value) {
				scriptStates[slot][4] = 1;
			} else {
				scriptStates[slot][4] = 0;
			}
			return pc;
		}

		case 32: {
			pc++;
			short actorArg;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorArg = tracks[currentTrack][3];
			} else {
				actorArg = code[pc++];
			}
			short property = code[pc++];
			short value = code[pc++];
			setProperty(slot, resolveIndex(slot, actorArg), resolveIndex(slot, property), resolveIndex(slot, value));
			return pc;
		}

		case 33: {
			pc++;
			short leftArg = code[pc++];
			int right = resolveIndex(slot, code[pc++]);
			int left = resolveIndex(slot, leftArg);
			if (left == right) {
				scriptStates[slot][4] = 1;
			} else {
				scriptStates[slot][4] = 0;
			}
			return pc;
		}

		case 34: {
			pc++;
			short index = code[pc++];
			int value = resolveIndex(slot, code[pc++]);
			// local variable ids start at 14995
			scriptStates[slot][index - 14995] = (short) value;
			return pc;
		}

		case 35: {
			pc++;
			short actorArg;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorArg = tracks[currentTrack][3];
			} else {
				actorArg = code[pc++];
			}
			if (resolveIndex(slot, code[pc++]) == getProperty(slot, actorArg, 1)) {
				scriptStates[slot][4] = 1;
			} else {
				scriptStates[slot][4] = 0;
			}
			return pc;
		}

		case 36: {
			pc++;
			short actorArg;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorArg = tracks[currentTrack][3];
			} else {
				actorArg = code[pc++];
			}
			setProperty(slot, actorArg, 1, code[pc++]);
			return pc;
		}

		case 37: {
			pc++;
			short index = code[pc++];
			int amount = resolveIndex(slot, code[pc++]);
			// Local ids are used unresolved and offset by 14995, as in case 34.
			scriptStates[slot][index - 14995] += amount;
			return pc;
		}

		case 38: {
			pc++;
			int actorId;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorId = tracks[currentTrack][3];
			} else {
				actorId = resolveIndex(slot, code[pc++]);
			}
			short property = code[pc++];
			short target = code[pc++];
			int value = getProperty(slot, actorId, property);
			scriptStates[slot][target - 14995] = (short) value;
			return pc;
		}

		case 39: {
			pc++;
			short actorArg;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorArg = tracks[currentTrack][3];
			} else {
				actorArg = code[pc++];
			}
			short target = code[pc++];
			int value = getProperty(slot, actorArg, 1);
			scriptStates[slot][target - 14995] = (short) value;
			return pc;
		}

		case 40: {
			// waits the given number of frames, counting up from a negative value
			int next = pc + 1;
			short frames = code[next++];
			// A non-negative counter means no wait is running, so the first call loads -frames.
			// Example with frames 3: -3 becomes -2, then -1, then 0 on the third call, which moves
			// on.
			int counter = scriptStates[slot][5];
			if (counter >= 0) {
				counter = -frames;
			}
			// The counter is left at zero or above, so the next wait starts fresh; frames of zero
			// or less continue at once.
			if (++counter >= 0) {
				scriptStates[slot][5] = (short) counter;
				return next;
			}
			scriptStates[slot][5] = (short) counter;
			return pc;
		}

		case 41: {
			pc++;
			short effect = code[pc++];
			short arg1 = code[pc++];
			short arg2 = code[pc++];
			short arg3 = code[pc++];
			short arg4 = code[pc++];
			startEffect(effect, resolveIndex(slot, arg1), resolveIndex(slot, arg2), resolveIndex(slot, arg3), resolveIndex(slot, arg4));
			return pc;
		}

		case 42: {
			pc++;
			playSound(resolveIndex(slot, code[pc++]), code[pc++] > 0);
			return pc;
		}

		case 43: {
			pc++;
			int sequenceId = resolveIndex(slot, code[pc++]);
			short[] definition = null;
			int definitionIndex = 0;
			// The definition is looked up by id among 32 slots. An unknown id, or no free sequence
			// slot, does nothing.
			for (int n = 0; n < 32; n++) {
				if (sequenceDefs[n] != null && sequenceDefs[n][0] == sequenceId) {
					definition = sequenceDefs[n];
					definitionIndex = n;
					break;
				}
			}
			if (definition != null) {
				int freeSequence = -1;
				for (int n = 0; n < 16; n++) {
					if (sequences[n] == null) {
						freeSequence = n;
						break;
					}
				}
				if (freeSequence >= 0) {
					short trackCount = definition[1];
					// Layout: definition index, two state words, track count, then one track index
					// per track, or -1 when none could be made.
					short[] sequence = new short[trackCount + 4];
					sequences[freeSequence] = sequence;
					sequence[0] = (short) definitionIndex;
					sequence[1] = 0;
					sequence[2] = 1;
					sequence[3] = trackCount;
					// Definition entries from index 2 onward are pairs of script id and target.
					int offset = 2;
					for (int n = 0; n < trackCount; n++) {
						int freeTrack = -1;
						for (int t = 0; t < 64; t++) {
							if (tracks[t] == null) {
								freeTrack = t;
								break;
							}
						}
						int trackIndex;
						if (freeTrack < 0) {
							trackIndex = -1;
						} else {
							short[] entries = sequenceDefs[definitionIndex];
							short target = entries[offset + 1];
							int size = 4;
							// Tracks with an actor, or with -3 for one spawned later, need 9
							// entries to hold the line start, end and duration.
							if (target == -3 || target > 0) {
								size = 9;
							}
							short[] track = tracks[freeTrack] = new short[size];
							int scriptSlot = startScript(-1, entries[offset], 0, 0, 0, 0);
							if (scriptSlot < 0) {
								// The track slot is released when no script slot is free.
								tracks[freeTrack] = null;
								System.gc();
								trackIndex = -1;
							} else {
								scriptStates[scriptSlot][2] = 3;
								track[0] = (short) scriptSlot;
								track[1] = (short) offset;
								track[3] = target;
								if (target > 0) {
									Sprite actor = findActorById(target);
									// Start and end both begin at the actor's position, so the
									// actor stays put until a line op sets them.
									track[4] = (short) actor.x;
									track[5] = (short) actor.y;
									track[6] = (short) actor.x;
									track[7] = (short) actor.y;
								}
								trackIndex = freeTrack;
							}
						}
						sequence[n + 4] = (short) trackIndex;
						offset += 2;
					}
				}
				return pc;
			}
			return pc;
		}

		case 44: {
			pc++;
			if (code[pc++] > 0) {
				letterboxSize = 16;
				letterboxStep = 4;
				openOverlay(11);
			} else {
				letterboxSize = 0;
				letterboxStep = -4;
				openOverlay(11);
			}
			return pc;
		}

		case 45: {
			pc++;
			short indexArg = code[pc++];
			short valueArg = code[pc++];
			int index = resolveIndex(slot, indexArg);
			int value = resolveIndex(slot, valueArg);
			if (value == globalVars[index]) {
				scriptStates[slot][4] = 1;
			} else {
				scriptStates[slot][4] = 0;
			}
			return pc;
		}

		case 46: {
			pc++;
			short indexArg = code[pc++];
			short valueArg = code[pc++];
			int index = resolveIndex(slot, indexArg);
			int value = resolveIndex(slot, valueArg);
			globalVars[index] = (short) value;
			return pc;
		}

		case 47: {
			pc++;
			short indexArg = code[pc++];
			short target = code[pc++];
			int index = resolveIndex(slot, indexArg);
			scriptStates[slot][target - 14995] = globalVars[index];
			return pc;
		}

		case 48: {
			pc++;
			int scriptId = resolveIndex(slot, code[pc++]);
			if (scriptStates != null) {
				// Every slot running this script id is stopped; all 128 slots are scanned.
				for (int n = 0; n < 128; n++) {
					if (scriptStates[n][0] == scriptId) {
						stopScript(n);
					}
				}
			}
			return pc;
		}

		case 49: {
			pc++;
			// The single operand is skipped unread.
			pc++;
			if (sequences != null) {
				for (int n = 0; n < 16; n++) {
					if (sequences[n] != null) {
						stopSequence(n);
					}
				}
			}
			return pc;
		}

		case 50: {
			pc++;
			short[] state = scriptStates[slot];
			setMinBounds(state[5], state[6]);
			setViewAnchor(state[7], state[8]);
			return pc;
		}

		case 52:
			// Returning -1 ends the script, and the enclosing if and loop blocks pass it on.
			return -1;

		case 100: {
			pc++;
			short textArg = code[pc++];
			short modeArg = code[pc++];
			short param = code[pc++];
			int text = resolveIndex(slot, textArg);
			int mode = resolveIndex(slot, modeArg);
			if (mode == 1) {
				// Mode 1 passes Integer.MIN_VALUE in place of the slot, so the dialog is not tied
				// to this script.
				showDialog(text, mode, Integer.MIN_VALUE, param);
			} else {
				showDialog(text, mode, slot, param);
			}
			// keyState is cleared here and in the quest ops, so whatever reads it next starts with
			// no keys held.
			keyState = 0;
			return pc;
		}

		case 101: {
			pc++;
			// The first operand is skipped.
			pc++;
			short item = code[pc++];
			short target = code[pc++];
			// each quest takes five entries: state, item, target
			int base = questCount * 5;
			// quests has 80 entries, room for 16 quests; entries 3 and 4 of a quest are not
			// written here.
			quests[base] = 0;
			quests[base + 1] = item;
			quests[base + 2] = target;
			questCount++;
			keyState = 0;
			return pc;
		}

		case 102: {
			pc++;
			int quest = resolveIndex(slot, code[pc++]);
			int base = quest * 5;
			quests[base] = 1;
			questsSeen++;
			showNotice(quests[base + 1], 1, 230);
			setQuestMarker(quests[base + 2]);
			keyState = 0;
			return pc;
		}

		case 103: {
			pc++;
			int quest = resolveIndex(slot, code[pc++]);
			int base = quest * 5;
			// A quest finished without having been started still adds to questsSeen once.
			if (quests[base] == 0) {
				questsSeen++;
			}
			quests[base] = 2;
			showNotice(quests[base + 1], 1, 233);
			// The marker is cleared only when it points at this quest's target.
			if (trackedQuest == quests[base + 2]) {
				setQuestMarker(-1);
			}
			playSound(7, false);
			keyState = 0;
			return pc;
		}

		case 104: {
			pc++;
			int level = resolveIndex(slot, code[pc++]);
			savedX = resolveIndex(slot, code[pc++]);
			savedY = resolveIndex(slot, code[pc++]);
			savedDir = resolveIndex(slot, code[pc++]);
			setTransition(1);
			player.setMode(0);
			loadLevel(level, true);
			return pc;
		}

		case 105: {
			pc++;
			short first = code[pc++];
			short second = code[pc++];
			setCheckpoint(resolveIndex(slot, first), resolveIndex(slot, second));
			return pc;
		}

		case 106: {
			pc++;
			short first = code[pc++];
			short second = code[pc++];
			toggleSwitch(resolveIndex(slot, first), resolveIndex(slot, second));
			return pc;
		}

		case 107: {
			pc++;
			short idArg = code[pc++];
			short sideArg = code[pc++];
			int id = resolveIndex(slot, idArg);
			int side = resolveIndex(slot, sideArg);
			// Side 0 sets the left portrait and side 2 the right. Any other side changes neither
			// but still resets the timer.
			if (side == 0) {
				leftPortrait = id;
				leftPortraitState[0] = 0;
			}
			if (side == 2) {
				rightPortrait = id;
				rightPortraitState[0] = 0;
			}
			portraitTimer = Integer.MIN_VALUE;
			return pc;
		}

		case 108: {
			pc++;
			short arg1 = code[pc++];
			short arg2 = code[pc++];
			short arg3 = code[pc++];
			short arg4 = code[pc++];
			int value1 = resolveIndex(slot, arg1);
			int value2 = resolveIndex(slot, arg2);
			int value3 = resolveIndex(slot, arg3);
			int value4 = resolveIndex(slot, arg4);
			Sprite actor = allocActor(13);
			actor.configure(value1, value2, 0, value4, value3, 33);
			addActor(actor);
			return pc;
		}

		case 109: {
			pc++;
			short arg1 = code[pc++];
			short arg2 = code[pc++];
			short arg3 = code[pc++];
			short arg4 = code[pc++];
			int value1 = resolveIndex(slot, arg1);
			int value2 = resolveIndex(slot, arg2);
			int value3 = resolveIndex(slot, arg3);
			int value4 = resolveIndex(slot, arg4);
			Sprite actor = allocActor(13);
			// This differs from case 108 only in the third argument, 1 instead of 0. value4 and
			// value3 are passed in swapped order in both.
			actor.configure(value1, value2, 1, value4, value3, 33);
			addActor(actor);
			return pc;
		}

		case 110: {
			pc++;
			short xArg = code[pc++];
			short yArg = code[pc++];
			int x = resolveIndex(slot, xArg);
			int y = resolveIndex(slot, yArg);
			Sprite actor = allocActor(200);
			actor.spawnAt(x, y);
			addActor(actor);
			return pc;
		}

		case 111: {
			pc++;
			int amount = resolveIndex(slot, code[pc++]);
			player.adjustPrimary(amount);
			return pc;
		}

		case 112: {
			pc++;
			int amount = resolveIndex(slot, code[pc++]);
			player.adjustSecondary(amount);
			return pc;
		}

		case 113: {
			pc++;
			finishSelection();
			return pc;
		}

		case 114:
			return runExtendedOp(pc);

		case 115: {
			pc++;
			int offset = messageOffset;
			messageBuffer[offset] = (byte) code[pc++];
			offset++;
			short length = code[pc++];
			for (int n = 0; n < length; n++) {
				messageBuffer[offset + n] = (byte) code[pc++];
			}
			// Each record takes a fixed 5-byte step, whatever its length.
			messageOffset += 5;
			return pc;
		}

		case 116: {
			pc++;
			setQuestMarker(code[pc++]);
			return pc;
		}

		case 117: {
			pc++;
			showPopup(0, code[pc++], code[pc++]);
			return pc;
		}

		case 118: {
			pc++;
			short kind = code[pc++];
			short arg1 = code[pc++];
			short arg2 = code[pc++];
			short arg3 = code[pc++];
			switch (kind) {
			case 1: {
				if ((tutorialsShown & 0x10) == 0) {
					tutorialsShown |= 0x10;
					showTutorial(32, 110, 0);
				}
				miniGameArg = arg1;
				miniGameKind = arg2;
				memoryLevel = arg3;
				if (arg3 < 0) {
					// Stages from 3 upward map one lower, so stages 2 and 3 share a level.
					int level = stage;
					if (level >= 3) {
						level--;
					}
					memoryLevel = level;
				}
				sequencePos = 0;
				sequenceLength = 20;
				memoryInput = 0;
				memoryTimer = 0;
				fillBytes(sequenceBuffer, (byte) -1);
				// places five pairs of symbols, one pair in each fifth of the sequence
				int groupSize = sequenceLength / 5;
				int usedMask = 0;
				int remaining = symbols.length;
				int from = 0;
				int to = groupSize - 1;
				for (int group = 0; group < 5; group++) {
					int position = randomBetween(from, to);
					int pick = randomBelow(remaining);
					int n = 0;
					while (n < symbols.length) {
						// usedMask holds the symbols already taken. When only one is left, the
						// mask restarts with just that one set, so every symbol is used before any
						// repeats and none repeats twice in a row.
						if ((usedMask & 1 << n) != 0 || --pick > 0) {
							n++;
							continue;
						}
						if (remaining == 1) {
							remaining = symbols.length - 1;
							usedMask = 1 << n;
						} else {
							remaining--;
							usedMask |= 1 << n;
						}
						pick = n;
						break;
					}
					sequenceBuffer[position + 1] = sequenceBuffer[position] = (byte) pick;
					// The next pair starts at least one place after this pair ends, so two pairs
					// never touch.
					from = position + 3;
					to = (group + 1 == 5 ? sequenceLength : groupSize * (group + 2)) - 1;
				}
				// fills the remaining places with symbols that differ from their neighbours
				for (int n = 0; n < sequenceLength; n++) {
					if (sequenceBuffer[n] == -1) {
						int excluded = 0;
						int choices = symbols.length;
						if (n > 0) {
							choices--;
							// Each known neighbour's symbol is excluded. A neighbour still at -1
							// gives 1 << -1, which in Java is bit 31 and excludes no symbol index.
							excluded = 1 << sequenceBuffer[n - 1];
						}
						if (n + 1 < sequenceLength) {
							choices--;
							excluded |= 1 << sequenceBuffer[n + 1];
						}
						int pick = randomBelow(choices);
						for (int k = 0; k < symbols.length; k++) {
							if ((excluded & 1 << k) == 0 && --pick <= 0) {
								sequenceBuffer[n] = (byte) k;
								break;
							}
						}
					}
				}
				miniGameStep = 0;
				setMemoryPhase(0);
				savedX = player.x;
				savedY = player.y;
				savedDir = player.stats[0];
				// memoryStages has 8 entries per level; entries 6 and 7 are the camera focus.
				int base = memoryLevel << 3;
				focusCamera(memoryStages[base + 6], memoryStages[base + 7], 16, true);
				break;
			}
			case 2: {
				// Arena types use tutorial bits 0 to 3; the memory game uses 0x10 and the puzzle
				// 0x20.
				if ((tutorialsShown & 1 << arg2) == 0) {
					tutorialsShown |= 1 << arg2;
					TextLabel text = UiKit.getText(94, null).append("||").append(UiKit.getText(95, null)).append("||");
					switch (arg2) {
					case 0:
						text = text.append(UiKit.getText(106, null)).append("||").append(UiKit.getText(107, null));
						break;
					case 1:
						text = text.append(UiKit.getText(103, null)).append("||").append(UiKit.getText(104, null));
						break;
					case 2:
						text = text.append(UiKit.getText(100, null)).append("||").append(UiKit.getText(101, null));
						break;
					case 3:
						text = text.append(UiKit.getText(97, null)).append("||").append(UiKit.getText(98, null));
						break;
					default:
						break;
					}
					showMessage(16, text, 0);
				}
				loadGraphics(18);
				miniGameArg = arg1;
				miniGameKind = 11;
				setArenaPhase(0);
				arenaOriginX = Anchor.x;
				arenaOriginY = Anchor.y;
				arenaType = arg2;
				arenaTimer = 0;
				arenaCounter = 0;
				arenaOffsetX = 0;
				arenaOffsetY = 0;
				arenaLevel = arg3;
				if (arg3 < 0) {
					int level = stage;
					if (level >= 3) {
						level--;
					}
					arenaLevel = level;
				}
				// Arena values carry 10 fractional bits, so 1024 is one unit and 90 << 10 is 90.
				arenaSpeed = 90 << 10;
				arenaHits = 0;
				arenaMisses = 0;
				arenaBonus = 0;
				arenaCombo = 0;
				// each arena object takes six ints
				switch (arg2) {
				case 0: {
					arenaSize = 12;
					arenaObjects = new int[arenaDataLength = 12 * 6];
					// Ten objects are spread evenly around the circle, 360 / 10 = 36 apart. The
					// last two objects stay zero.
					int angleStep = 360 / (arenaSize - 2);
					int end = (arenaSize - 2) * 6;
					int offset = 0;
					int angle = 0;
					while (offset < end) {
						setArenaObject(offset, cos(angle) * 20 >> 6, sin(angle) * 20 >> 6, 0, 0, 1024, 0);
						offset += 6;
						angle += angleStep;
					}
					arenaExitX = objectX(offset);
					arenaExitY = objectY(offset + 6);
					break;
				}
				case 1:
					arenaSize = 9;
					arenaObjects = new int[arenaDataLength = 9 * 6];
					for (int offset = 0; offset < arenaDataLength; offset += 6) {
						setArenaObject(offset, 0, 0, 0, 0, 0, -1);
					}
					arenaCounter = 0;
					setArenaObject(0, 0, 0, 0, 0, 6144, 3);
					break;
				case 2: {
					arenaSize = 38;
					arenaObjects = new int[arenaDataLength = 38 * 6];
					int x = -30 << 10;
					int y = 30 << 10;
					int n = 0;
					int offset = 0;
					// Two diagonals of four are set up: (-30, 30) to (30, -30) and (-30, -30) to
					// (30, 30), 20 apart. Objects 8 to 37 are marked -1.
					while (n < 4) {
						setArenaObject(offset, x, y, 0, 0, 1024, 1);
						x += 20 << 10;
						y -= 20 << 10;
						n++;
						offset += 6;
					}
					int x2 = -30 << 10;
					int y2 = -30 << 10;
					int n2 = 4;
					int offset2 = 24;
					while (n2 < 8) {
						setArenaObject(offset2, x2, y2, 0, 0, 1024, 2);
						x2 += 20 << 10;
						y2 += 20 << 10;
						n2++;
						offset2 += 6;
					}
					for (int rest = 48; rest < arenaDataLength; rest += 6) {
						setArenaObject(rest, 0, 0, 0, 0, 0, -1);
					}
					break;
				}
				case 3:
					arenaSize = 20;
					arenaObjects = new int[arenaDataLength = 20 * 6];
					for (int offset = 0; offset < arenaDataLength; offset += 6) {
						setArenaObject(offset, 0, 0, 0, 0, 0, -1);
					}
					break;
				default:
					// An unknown type sets phase -1, but the grid below is still allocated with
					// the previous arenaSize.
					setArenaPhase(-1);
					break;
				}
				// The grid is square, so arenaSize 12 gives 144 cells.
				arenaGrid = new byte[arenaSize * arenaSize];
				arenaFinished = false;
				savedX = player.x;
				savedY = player.y;
				savedDir = player.stats[0];
				// arenaTable has two entries per arena type, the focus x and y.
				int base = arenaType << 1;
				focusCamera(arenaTable[base], arenaTable[base + 1], 18, true);
				break;
			}
			case 3: {
				if ((tutorialsShown & 0x20) == 0) {
					tutorialsShown |= 0x20;
					showTutorial(64, 112, 0);
				}
				puzzleId = arg1;
				puzzleState = 0;
				savedX = player.x;
				savedY = player.y;
				savedDir = player.stats[0];
				puzzleX = 0;
				puzzleY = 0;
				startPuzzle();
				break;
			}
			case 4:
				collectibleCount++;
				break;
			case 5:
				secretCount++;
				break;
			case 6:
				bonusCount++;
				break;
			case 7:
				relicCount++;
				break;
			default:
				break;
			}
			return pc;
		}

		case 119: {
			pc++;
			short action = code[pc++];
			int actorId = resolveIndex(slot, code[pc++]);
			short param = code[pc++];
			// The last operand is skipped.
			pc++;
			Sprite actor = findActorById(actorId);
			if (actor != null) {
				actor.trigger(action, param);
			}
			return pc;
		}

		case 120: {
			pc++;
			finaleStarted = true;
			player.stats[2] = 100;
			player.vars[8] = 42;
			cameraState = 6;
			player.vars[15] = 8;
			player.vars[14] = 0;
			return pc;
		}

		case 121: {
			pc++;
			resetRound();
			return pc;
		}

		case 122: {
			pc++;
			escapeStarted = true;
			upperSprite = null;
			lowerSprite = null;
			// If several sprites match, the last one found wins; if none match, the field stays
			// null.
			for (int n = 0; n < spriteCount; n++) {
				if (sprites[n].type == 25) {
					upperSprite = sprites[n];
					upperSprite.y = player.y - 27;
					// Y is also kept scaled by 64, with a 6-bit fraction.
					upperY = upperSprite.y << 6;
				}
				if (sprites[n].type == 12 && sprites[n].stats[0] == 9) {
					lowerSprite = sprites[n];
					lowerSprite.y = player.y + 26;
					lowerY = lowerSprite.y << 6;
				}
			}
			player.setMode(0);
			cameraState = 7;
			setTransition(1);
			return pc;
		}

		case 123: {
			pc++;
			pauseGame();
			return pc;
		}

		case 124: {
			pc++;
			short watcherArg = code[pc++];
			short targetArg = code[pc++];
			int watcherId = resolveIndex(slot, watcherArg);
			int targetId = resolveIndex(slot, targetArg);
			Sprite watcher = findActorById(watcherId);
			Sprite target = findActorById(targetId);
			if (watcher != null && target != null) {
				boolean seen = false;
				// The watcher can only see while strictly inside the view.
				if (watcher.x > cameraX && watcher.y > cameraY && watcher.x < cameraX + Screen.VIEW_WIDTH && watcher.y < cameraY + Screen.VIEW_HEIGHT) {
					int dx = target.x - watcher.x;
					int dy = target.y - watcher.y;
					// The target is seen when the watcher faces it within a Manhattan distance of
					// 400, or when it is within 8 in any direction. A clear path is needed either
					// way.
					if (watcher.isFacing(target, watcher.direction()) && Math.abs(dx) + Math.abs(dy) < 400 && Sprite.hasClearPath(target, watcher.x, watcher.y, 0)) {
						seen = true;
					}
					if (Math.abs(dx) + Math.abs(dy) < 8 && Sprite.hasClearPath(target, watcher.x, watcher.y, 0)) {
						seen = true;
					}
				}
				if (seen) {
					scriptStates[slot][4] = 1;
				} else {
					scriptStates[slot][4] = 0;
				}
			} else {
				scriptStates[slot][4] = 0;
			}
			return pc;
		}

		case 125: {
			pc++;
			clearCurrentSlot();
			return pc;
		}

		case 126: {
			pc++;
			showTutorial(1 << resolveIndex(slot, code[pc++]), resolveIndex(slot, code[pc++]), resolveIndex(slot, code[pc++]));
			return pc;
		}

		case 127: {
			pc++;
			int bit = resolveIndex(slot, code[pc++]);
			pc++;
			hideTutorial(1 << bit);
			return pc;
		}

		case 128: {
			pc++;
			int value1 = resolveIndex(slot, code[pc++]);
			int value2 = resolveIndex(slot, code[pc++]);
			int value3 = resolveIndex(slot, code[pc++]);
			int value4 = resolveIndex(slot, code[pc++]);
			int value5 = resolveIndex(slot, code[pc++]);
			int value6 = resolveIndex(slot, code[pc++]);
			int value7 = resolveIndex(slot, code[pc++]);
			int value8 = resolveIndex(slot, code[pc++]);
			int value9 = resolveIndex(slot, code[pc++]);
			int value10 = resolveIndex(slot, code[pc++]);
			Sprite actor = allocActor(11);
			actor.configure(value1, value2, value3, value4, value5, value6, value7, value8, value9, value10);
			addActor(actor);
			return pc;
		}

		case 129: {
			pc++;
			trackedActorId = resolveIndex(slot, code[pc++]);
			return pc;
		}

		case 130: {
			pc++;
			trackedActorId = -1;
			return pc;
		}

		case 131: {
			pc++;
			setControlLock(true, 13, true);
			return pc;
		}

		case 132: {
			pc++;
			setControlLock(false, 13, true);
			return pc;
		}

		case 133: {
			pc++;
			overlayValue = resolveIndex(slot, code[pc++]);
			openOverlay(15);
			return pc;
		}

		case 134: {
			pc++;
			overlayValue = 0;
			closeOverlay(15);
			return pc;
		}

		case 135: {
			pc++;
			int actorId;
			if (currentTrack >= 0 && tracks[currentTrack][3] > 0) {
				actorId = tracks[currentTrack][3];
			} else {
				actorId = resolveIndex(slot, code[pc++]);
			}
			int targetX = resolveIndex(slot, code[pc++]);
			int targetY = resolveIndex(slot, code[pc++]);
			Sprite actor = findActorById(actorId);
			// Only type 12 actors take a target.
			if (actor != null && actor.type == 12) {
				actor.setTarget(targetX, targetY);
			}
			return pc;
		}

		case 136: {
			pc++;
			short valueArg = code[pc++];
			// The second operand is skipped.
			pc++;
			setControlLock(resolveIndex(slot, valueArg) > 0, 13, false);
			return pc;
		}

		case 137: {
			pc++;
			finishChapter();
			return pc;
		}

		// An unknown opcode returns its own position, so the script stays on it.
		default:
			return pc;
		}
	}
}
