package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable, Screen {
	private static boolean paused = false;
	private static Image backBuffer;
	private static Graphics backGraphics;
	private static int bufferIndex;
	private static int cursorX;
	private static int currentEntry;
	private static byte[][] tileData = new byte[4][];
	/**
	 * Tiles are 32 pixels square, so 20 columns give 640 pixels.
	 */
	private static int mapPixelWidth = GameCanvas.mapColumns << 5;
	private static int mapPixelHeight = GameCanvas.mapRows << 5;
	/**camera position*/
	static int cameraX;
	/**camera position*/
	static int cameraY;
	private static int frameCounter;
	private static Sprite activeSprite;
	static Sprite[] sprites = null;
	static int spriteCount = 0;
	static int sharedValue;
	private static short[] cosTable = new short[64];
	private static short[] entryTable = new short[80];
	private static short[] itemIcons;
	private static short[] hotkeyTiles;
	private static int[][] angleTable;
	private static int[] scratch;
	private static int continueCode;
	private static ByteBuffer fontLabel;
	public static Object font;
	private static Object currentImage;
	static TileRenderer[] spriteSheets;
	static int levelIndex;
	public static final byte[][] byteTables;
	static int activeSlot;
	private static int bestFlags;
	public static int phase2;
	public static int phaseTimer;
	private static int attackMode;
	private static short[][] formations;
	private static int[] dirTable;
	
	private static int fadeStart;
	
	private static int fadeEnd;
	
	private static Sprite activeUnit;
	private static Sprite altSprite;
	private static Sprite firstTarget;
	private static Sprite cursorSprite;
	private static int currentLevel2;
	private static int formationCol;
	private static int difficulty;
	private static int labelCount;
	private static int gridArea;
	private static int[] gridValues;
	private static int gridOriginX;
	private static int gridOriginY;
	private static int angle;
	private static int pendingSlot;
	private static int leftScore;
	private static int leftValue;
	private static int dragStart;
	private static int dragEnd;
	private static int actionCount;
	private static int anchorX;
	private static int anchorY;
	private static int chaseX;
	private static int chaseY;
	private static int chaseDX;
	private static int chaseDY;
	private static byte[] byteBufferR;
	private static int edgeCount;
	private static short edgeCount2;
	private static short[] edgeTable;
	public static int highScore;
	private static int hitIndex;
	/**x of the current target point*/
	public static int bestLevel;
	/**y of the current target point*/
	public static int bestTime;
	private static int[] cellFlags;
	private static int[] intTableW;
	private static byte[] byteTableS;
	private static int[][] cacheInts;
	private static short cycleCount;
	public static short[] attrs;
	private static int clipBaseX;
	private static int fogStart;
	private static int fogEnd;
	private static short comboCount;
	
	private static void resetSelection() {
		cursorSprite = null;
		firstTarget = null;
		altSprite = null;
		activeUnit = null;
		bestFlags = activeSlot;
		if(formationCol > 0) {
			// ~Integer.MAX_VALUE is Integer.MIN_VALUE, the "no slot" marker that updateTarget
			// checks.
			activeSlot = ~Integer.MAX_VALUE;
		}
		setPhase(0);
		short[] formation = formations[currentLevel2];
		int base = formationCol * 3;
		// formations stores 3 shorts per column, with the target x and y at +1 and +2.
		setTarget(formation[base + 1], formation[base + 2], Graphics.TOP | Graphics.HCENTER, true);
	}
	
	private static void pickTarget(int x, int y, int phase) {
		// This counts type-27 sprites per params[1] group. If no group has two or more, every one
		// of them is released and the phase passed in is used.
		fillIntArray(dirTable, 0);
		for(int i = 0; i < spriteCount; i++) {
			Sprite s1;
			if((s1 = sprites[i]).type == 27) {
				dirTable[s1.params[1]]++;
			}
		}
		boolean found = false;
		for(int j = 0; j < dirTable.length; j++) {
			if(dirTable[j] > 1) {
				found = true;
				break;
			}
		}
		if(!found) {
			for(int j = 0; j < spriteCount; j++) {
				Sprite s1;
				if((s1 = sprites[j]).type == 27) {
					s1.params[2] = 5;
					s1.setActive(true);
				}
			}
			setPhase(phase);
			return;
		}
		if(activeUnit == null) {
			int tx = x;
			int ty = y;
			Sprite best = null;
			int bestDist = 0;
			for(int i = 0; i < spriteCount; i++) {
				Sprite s2;
				if((s2 = sprites[i]).type == 27) {
					int dx = s2.posX - tx;
					int dy = s2.posY - ty;
					int d2 = dx * dx + dy * dy;
					// Squared distance is enough to rank nearness. best cannot be null here
					// because a group with two members exists.
					if(best == null || bestDist > d2) {
						best = s2;
						bestDist = d2;
					}
				}
			}
			activeUnit = best;
			best.setMarked(true);
		}
		altSprite = null;
		setPhase(1);
	}
	
	private static void setPhase(int mode) {
		phase2 = mode;
		switch(mode) {
			// Mode 3 falls through to the break. Modes other than 2 and 3 leave phaseTimer
			// unchanged.
			case 3:
				phaseTimer = 120;
			case 4:
			default:
				break;
			case 2:
				phaseTimer = 8;
				break;
				
		}
	}
	
	private static void initEntry(int slot, int startX, int startY, int vx, int vy, int scale, int kind) {
		gridValues[slot] = startX;
		gridValues[slot + 1] = startY;
		setOffset(slot, 0, 0);
		gridValues[slot + 4] = scale;
		gridValues[slot + 5] = kind;
	}
	
	private static void setOffset(int slot, int ox, int oy) {
		gridValues[slot + 2] = ox;
		gridValues[slot + 3] = oy;
	}
	
	private static int initUnitUp(int slot) {
		int height;
		// gridValues holds 6-int entries: x, y, offset x, offset y, scale and kind, in 10-bit
		// fixed point. A y of 62<<10 = 63488 means 62 pixels.
		initEntry(slot, 0, ((height = 62) << 10), 0, 0, 1024, 1);
		return slot;
	}
	
	private static int initUnitDown(int slot) {
		int height;
		initEntry(slot, 0, -((height = 70) << 10), 0, 0, 1024, 2);
		return slot;
	}
	
	private static void steerToward(int slot, int targetX, int targetY) {
		int dx;
		int offX = (dx = targetX - gridValues[slot]) >> 10;
		int offY = (dx = targetY - gridValues[slot + 1]) >> 10;
		int dist;
		int len;
		// A zero length returns early and leaves the offset untouched, avoiding a division by
		// zero.
		if((len = (dist = vectorLength(offX, offY)) << 10) == 0) {
			return;
		}
		int stepX;
		int stepY;
		setOffset(slot, ((stepX = offX * integerSqrt(8)) << 10) / integerSqrt(len), ((stepY = offY * integerSqrt(8)) << 10) / integerSqrt(len));
	}
	
	private static void paintHud(Graphics graphics) {
		int[] gridA = gridValues;
		if(labelCount == 3) {
			TileRenderer arrows;
			(arrows = spriteSheets[40]).drawCells(6, anchorX, anchorY, 0);
		}
		int[] gridB = gridValues;
		TileRenderer arrows = spriteSheets[40];
		for(int cell = 0; cell < gridArea; cell += 6) {
			int dir;
			// Only entries with a non-negative kind are drawn. Kinds 0 to 3 pick frames 4, 2, 5
			// and 3, and any other kind uses frame 0.
			if((dir = gridB[cell + 5]) >= 0) {
				int frame = 0;
				if(dir == 0) {
					frame = 4;
				}
				else if(dir == 1) {
					frame = 2;
				}
				else if(dir == 2) {
					frame = 5;
				}
				else if(dir == 3) {
					frame = 3;
				}
				int x;
				int y;
				arrows.drawCells(frame, anchorX + ((x = gridB[cell]) >> 10), anchorY + ((y = gridB[cell + 1]) >> 10), 0);
			}
		}
		switch(phase2) {
			case 0:
				break;
			case 1:
				graphics.setColor(16711680);
				int gx;
				int sx = anchorX + ((gx = gridA[gridOriginX]) >> 10);
				int angleA;
				int sinA = sinDegrees((angleA = angle) >> 10);
				int radius = 3584;
				// sinDegrees and cosDegrees are scaled by 65536. The radius 3584>>10 = 3 pixels.
				int x1 = sx + (sinA * (radius >> 10) >> 16);
				int gy;
				int sy = anchorY + ((gy = gridA[gridOriginX + 1]) >> 10);
				int angleB;
				int cosA = cosDegrees((angleB = angle) >> 10);
				int radius2 = 3584;
				int y1 = sy - (cosA * (radius2 >> 10) >> 16);
				// The aim line shortens as difficulty rises: 0 gives 30 pixels, 3 gives 15, and 6
				// gives 0.
				int spread = (30 - (30 * difficulty) / 6);
				int angleC;
				int x2 = x1 + (sinDegrees((angleC = angle) >> 10) * spread >> 16);
				int angleD;
				int y2 = y1 - (cosDegrees((angleD = angle) >> 10) * spread >> 16);
				graphics.drawLine(x1, y1 - 2, x2, y2);
				graphics.drawArc(x2 - 3, y2 - 3, 6, 6, 0, 360);
				// The endpoints are kept so that mode 2 can redraw the same line while the bar
				// charges.
				chaseX = x1;
				chaseY = y1;
				chaseDX = x2;
				chaseDY = y2;
				break;
			case 2:
				int bx = anchorX + 50 - 5;
				int by = anchorY + 50 - 42;
				graphics.setColor(11184810);
				graphics.drawRect(bx, by, 9, 41);
				bx++;
				by++;
				graphics.setColor(16711680);
				int dragA;
				int barFull;
				// The bar is 40 pixels high when dragStart reaches 2304. A dragStart of 1152 gives
				// 20 pixels.
				int barH = (barFull = ((dragA = dragStart) << 10) * 40 / 2304) >> 10;
				graphics.fillRect(bx, by + 40 - barH, 8, barH);
				graphics.drawLine(chaseX, chaseY - 2, chaseDX, chaseDY);
				graphics.drawArc(chaseDX - 3, chaseDY - 3, 6, 6, 0, 360);
		}
		if(labelCount == 0) {
			Graphics graphics1 = graphics;
			Object placeholder = null;
			TileRenderer fontSheet = spriteSheets[40];
			TileRenderer hudSheet = spriteSheets[2];
			graphics1.setColor(0);
			fillBlackRect(graphics1, 0, 0, Screen.screenWidth, 24);
			fillBlackRect(graphics1, 0, Screen.screenHeight - 24, Screen.screenWidth, 24);
			hudSheet.drawCells(10, Screen.screenWidth >> 1, 24, 0);
			hudSheet.drawCells(10, Screen.screenWidth >> 1, Screen.screenHeight - 1 - 24, 0);
			DataReader.setFont(font);
			int keyA;
			DataReader.drawText(DataReader.getText(keyA = mapKeyCode(fadeStart), fontLabel), 5, 0, 6);
			int x = 7;
			int unusedA = 0;
			int k = 0;
			while(k < leftValue) {
				fontSheet.drawCells(5, x, 18, 0);
				k++;
				x += 12;
			}
			int keyB;
			DataReader.drawText(DataReader.getText(keyB = mapKeyCode(fadeEnd), fontLabel), Screen.screenWidth - 2, Screen.screenHeight - 6 - 24 + 6, 10);
			int x2 = 12;
			int y2 = Screen.screenHeight - 6;
			int m = 0;
			while(m < leftScore) {
				fontSheet.drawCells(2, Screen.screenWidth - x2 + 7 - 5, y2, 0);
				m++;
				x2 += 12;
			}
		}
		else if(labelCount == 1 || labelCount == 3) {
			Graphics graphics1 = graphics;
			TileRenderer hudSheet = spriteSheets[2];
			graphics1.setColor(0);
			fillBlackRect(graphics1, 0, 0, Screen.screenWidth, 24);
			fillBlackRect(graphics1, 0, Screen.screenHeight - 24, Screen.screenWidth, 24);
			hudSheet.drawCells(10, Screen.screenWidth >> 1, 24, 0);
			hudSheet.drawCells(10, Screen.screenWidth >> 1, Screen.screenHeight - 24 - 1, 0);
			DataReader.setFont(font);
			ByteBuffer label1;
			DataReader.drawText(label1 = DataReader.getText(mapKeyCode(fadeStart), null).append(new ByteBuffer((continueCode == 1 ? " : " : ": ") + leftValue)), 10, 12, 6);
			ByteBuffer label2;
			DataReader.drawText(label2 = DataReader.getText(mapKeyCode(fadeEnd), null).append(new ByteBuffer((continueCode == 1 ? " : " : ": ") + leftScore)), Screen.screenWidth - 2, Screen.screenHeight - 24, 24);
		}
		else if(labelCount == 2) {
			paintDialog(graphics);
		}
		int itemA;
		// mapItemType returns Integer.MIN_VALUE when there is no icon to draw.
		if((itemA = mapItemType(fadeStart)) != Integer.MIN_VALUE) {
			spriteSheets[2].drawAnchored(itemA, ChoiceConstants.iconX, 9, 0, 2);
		}
		int itemB;
		if((itemB = mapItemType(fadeEnd)) != Integer.MIN_VALUE) {
			spriteSheets[2].drawAnchored(itemB, 0, ChoiceConstants.iconY, 0, 32);
		}
	}
	
	private static void setMode2(int mode) {
		int[] grid = gridValues;
		switch(phase2 = mode) {
			case 1:
				if(labelCount == 1 || labelCount == 3 || labelCount == 2) {
					int side;
					if(labelCount == 1 || labelCount == 3) {
						side = 1;
					}
					else {
						side = 0;
					}
					int idx;
					// This finds the first free entry, one whose kind is negative. When all are in
					// use, no unit is added.
					for(idx = 0; idx < gridArea && grid[idx + 5] >= 0; idx += 6) {}
					if(idx < gridArea) {
						gridOriginX = idx;
						int height;
						initEntry(idx, 0, ((height = 62) << 10), 0, 0, 1024, side);
						actionCount++;
					}
				}
				break;
			case 2:
				dragStart = 0;
				dragEnd = 256;
				break;
			case 3:
				phaseTimer = 5;
				if(labelCount == 1 || labelCount == 3 || labelCount == 2) {
					int side;
					if(labelCount == 1 || labelCount == 3) {
						side = 2;
					}
					else {
						side = 0;
					}
					int idx;
					for(idx = 0; idx < gridArea && grid[idx + 5] >= 0; idx += 6) {}
					if(idx < gridArea) {
						gridOriginY = idx;
						int height;
						initEntry(idx, 0, -((height = 70) << 10), 0, 0, 1024, side);
						actionCount++;
					}
				}
				break;
			case 4:
				pendingSlot = 0;
				break;
			case 5:
				// A tie still counts as attackMode 1. Only a strictly higher leftScore adds to
				// comboCount.
				if(leftScore >= leftValue) {
					attackMode = 1;
					int side = 1;
					playSound(1, false);
					if(leftScore > leftValue) {
						comboCount++;
					}
				}
				else {
					attackMode = 2;
					int side = 2;
					playSound(2, false);
				}
				break;
		}
	}
	
	private static void paintDialog(Graphics graphics) {
		Object placeholder = null;
		TileRenderer arrows = spriteSheets[40];
		TileRenderer hudSheet = spriteSheets[2];
		graphics.setColor(0);
		fillBlackRect(graphics, 0, 0, Screen.screenWidth, 24);
		fillBlackRect(graphics, 0, Screen.screenHeight - 24, Screen.screenWidth, 24);
		hudSheet.drawCells(10, Screen.screenWidth >> 1, 24, 0);
		hudSheet.drawCells(10, Screen.screenWidth >> 1, Screen.screenHeight - 1 - 24, 0);
		Object object;
		DataReader.setFont(object = currentImage);
		DataReader.drawText(DataReader.getText(mapKeyCode(fadeStart), fontLabel), 5, 0, 6);
		int x = 7;
		int unusedA = 0;
		int k = 0;
		while(k < leftValue) {
			arrows.drawCells(2, x, 18, 0);
			k++;
			x += 12;
		}
		DataReader.drawText(DataReader.getText(mapKeyCode(fadeEnd), fontLabel), Screen.screenWidth - 2, Screen.screenHeight - 6 - 24 + 6, 10);
		int x2 = 12;
		int y2 = Screen.screenHeight - 6;
		int m = 0;
		while(m < leftScore) {
			arrows.drawCells(5, Screen.screenWidth - x2 + 7 - 5, y2, 0);
			m++;
			x2 += 12;
		}
	}
	
	/**
	 * Looks up the edge entry of the given type and recomputes the target point.
	 */
	private static void findPoint(int type) {
		highScore = Integer.MIN_VALUE;
		hitIndex = Integer.MIN_VALUE;
		// edgeTable holds 4 shorts per entry: type, node, x and y. With no match, highScore and
		// hitIndex stay Integer.MIN_VALUE.
		int limit = edgeCount2 << 2;
		for(int i = 0; i < limit; i += 4) {
			if(edgeTable[i] == type) {
				highScore = type;
				hitIndex = i;
				break;
			}
		}
		// Clearing first forces updateTarget past its early return.
		clearPoint();
		updateTarget();
	}
	
	private static void clearPoint() {
		bestLevel = Integer.MIN_VALUE;
		bestTime = Integer.MIN_VALUE;
	}
	
	private static void updateTarget() {
		// The point is only recomputed after clearPoint, and never while activeSlot is
		// Integer.MIN_VALUE, which resetSelection can set.
		if(bestLevel != Integer.MIN_VALUE && bestTime != Integer.MIN_VALUE || activeSlot == Integer.MIN_VALUE) {
			return;
		}
		bestLevel = Integer.MIN_VALUE;
		bestTime = Integer.MIN_VALUE;
		if(hitIndex < 0 || sprites == null) {
			return;
		}
		byte from = byteTables[levelIndex][activeSlot * 3];
		short to = edgeTable[hitIndex + 1];
		if(from != to) {
			short target = to;
			byte origin = from;
			// This is a breadth-first search. byteBufferR holds 5-byte records: a node id, then
			// four neighbours, where -1 means none. Node ids index prev, so they must lie in
			// 0..127. A node is queued only while its prev entry is unset, and the queue holds
			// 100.
			int[] queue = new int[100];
			int head = 0;
			int tail = 0;
			int[] prev = new int[128];
			for(int k = 0; k < 128; k++) {
				prev[k] = Integer.MIN_VALUE;
			}
			queue[tail++] = origin;
			boolean found = false;
			while(!found && head < tail) {
				int node;
				int cur = node = queue[head++];
				int n = edgeCount;
				int idx = 0;
				int found2;
				for(;;) {
					if(idx >= n) {
						found2 = -1;
						break;
					}
					if(byteBufferR[idx] == cur) {
						found2 = idx;
						break;
					}
					idx += 5;
				}
				int base2 = found2;
				if(found2 != -1) {
					base2++;
					for(int d = 0; d < 4; d++) {
						byte nb;
						if((nb = byteBufferR[base2 + d]) != (byte)-1) {
							if(prev[nb] == Integer.MIN_VALUE) {
								queue[tail++] = nb;
								prev[nb] = node;
								if(nb == target) {
									found = true;
									break;
								}
							}
						}
					}
				}
			}
			// The walk goes back from the target to the node whose predecessor is the origin,
			// which is the first step to take. If the target was never reached, prev[target] is
			// unset and reached stays Integer.MIN_VALUE, leaving the point unset.
			int walk = target;
			int reached;
			for(;;) {
				int p;
				if((p = prev[walk]) == Integer.MIN_VALUE) {
					reached = Integer.MIN_VALUE;
					break;
				}
				if(p == origin) {
					reached = walk;
					break;
				}
				walk = p;
			}
			int firstStep = reached;
			if(reached != Integer.MIN_VALUE) {
				for(int i = 0; i < spriteCount; i++) {
					Sprite s3;
					if((s3 = sprites[i]).type == 7) {
						if(s3.params[2] == 1) {
							if(s3.refs[0] == firstStep) {
								// The point is the centre of the matching type-7 sprite, taking
								// params[0] and params[1] as its width and height.
								bestLevel = (s3.posX + (s3.params[0] >> 1));
								bestTime = (s3.posY + (s3.params[1] >> 1));
								break;
							}
						}
					}
				}
			}
		}
		else {
			// When origin and target are the same node, the entry's own x and y are used directly.
			bestLevel = edgeTable[hitIndex + 2];
			bestTime = edgeTable[hitIndex + 3];
		}
	}
	
	/**
	 * Draws the overlay entries into the given back-buffer area and blends them
	 * with the pixels already there; large areas are split in halves.
	 */
	private static void drawTiles(int screenX, int screenY, int areaWidth, int areaHeight, int localMinX, int localMinY) {
		if(cycleCount == 0) {
			return;
		}
		// Halving the width keeps each pass within 2048 pixels, the most intTableW and cellFlags
		// are assumed to hold. For example, 128x32 = 4096 becomes two 64x32 passes.
		if(areaWidth * areaHeight > 2048) {
			drawTiles(screenX, screenY, areaWidth >> 1, areaHeight, localMinX, localMinY);
			drawTiles(screenX + (areaWidth >>= 1), screenY, areaWidth, areaHeight, localMinX + areaWidth, localMinY);
			return;
		}
		TileRenderer.setTargetBuffer(intTableW, areaWidth);
		TileRenderer.setClip(0, 0, areaWidth, areaHeight);
		int savedMode = TileRenderer.drawMode;
		int savedCameraX = cameraX;
		int savedCameraY = cameraY;
		// The camera is moved to the area's local origin so drawCells lands inside the small
		// target buffer. The camera and drawMode must be restored before the back buffer is read.
		TileRenderer.drawMode = 4;
		cameraX = localMinX;
		cameraY = localMinY;
		// cellFlags is cleared to clipBaseX first, so cells no entry covers blend against that
		// value.
		fillIntArray(cellFlags, clipBaseX);
		TileRenderer.setTargetBuffer(cellFlags, areaWidth);
		TileRenderer t = spriteSheets[54];
		for(int i1 = 0, k = 0; i1 < cycleCount; i1++, k += 6) {
			short localA = attrs[k + 1];
			int localB = attrs[k + 2] - localMinX + fogStart;
			int localC = attrs[k + 3] - localMinY + fogEnd;
			// The & 0xFFFF reads these short fields as unsigned, so an index of 40000 stays
			// positive.
			TileRenderer.setBlendTable(cacheInts[attrs[k + 4] & 0xFFFF], attrs[k + 5] & 0xFFFF);
			t.drawCells(localA, localB, localC, 0);
		}
		TileRenderer.drawMode = savedMode;
		cameraX = savedCameraX;
		cameraY = savedCameraY;
		backBuffer.getRGB(intTableW, 0, areaWidth, screenX, screenY, areaWidth, areaHeight);
		int[] pixels = intTableW;
		int[] mask = cellFlags;
		int total = areaWidth * areaHeight;
		int[] src = mask;
		int[] dst = pixels;
		for(int k = 0; k < total; k++) {
			int p;
			// Pixels that read back as exactly zero keep their value and are not blended.
			if((p = dst[k]) != 0) {
				int m = src[k];
				// Each channel keeps its top 6 bits and looks up byteTableS at destination*64 +
				// mask, so the table needs 4096 entries. Red 0xFF gives 63, so its row starts at
				// 4032. Alpha ends up zero, which is why drawRGB is told not to process alpha.
				dst[k] = (byteTableS[((p >> 18 & 0x3F) << 6) + (m >> 20 & 0x3F)] << 18) | (byteTableS[((p >> 10 & 0x3F) << 6) + (m >> 11 & 0x3F)] << 10) | (byteTableS[((p >> 2 & 0x3F) << 6) + (m >> 2 & 0x3F)] << 2);
			}
		}
		backGraphics.drawRGB(intTableW, 0, areaWidth, screenX, screenY, areaWidth, areaHeight, false);
	}
	
	static void handleEvent(final int type, final int arg1, final int arg2, final int arg3) {}
	
	/**
	 * returns the offset of the entry with the given id in attrs, or -1
	 */
	static int indexOfSprite(int id) {
		int offset = 0;
		for(int index = 0; index < cycleCount; index++) {
			if(attrs[offset] == id) {
				return offset;
			}
			offset += 6;
		}
		return -1;
	}
	
	static void drawSprite(int entry, boolean flag) {
		short sheet = attrs[entry + 1];
		short px = attrs[entry + 2];
		short py = attrs[entry + 3];
		TileRenderer t;
		(t = spriteSheets[54]).renderToBuffer(sheet, px, py, 0);
		int minX = TileRenderer.bounds[0];
		int minY = TileRenderer.bounds[1];
		int width = TileRenderer.bounds[2] - TileRenderer.bounds[0];
		int height = TileRenderer.bounds[3] - TileRenderer.bounds[1];
		boolean useGlobal = false;
		int h = height;
		int w = width;
		int top = minY;
		int left = minX;
		int right = minX + width;
		int bottom = minY + height;
		// useGlobal is false here, so only the map-space branch runs.
		if(useGlobal) {
			if(left < cameraX) {
				left = cameraX;
			}
			if(right > cameraX + Screen.viewWidth) {
				right = cameraX + Screen.viewWidth;
			}
			if(right - left > 0) {
				if(top < cameraY) {
					top = cameraY;
				}
				if(bottom > cameraY + Screen.viewHeight) {
					bottom = cameraY + Screen.viewHeight;
				}
				if(bottom - top > 0) {
					paintTiles(left - cameraX, top - cameraY, right - left, bottom - top, left, top, useGlobal);
				}
			}
		}
		else {
			// The box is clamped to the map. The A parts cover up to the map edge, and the B parts
			// cover what lies past it, drawn from the map origin.
			if(left < 0) {
				left = 0;
			}
			if(right > 0 + mapPixelWidth) {
				right = 0 + mapPixelWidth;
			}
			if(right - left > 0) {
				if(top < 0) {
					top = 0;
				}
				if(bottom > 0 + mapPixelHeight) {
					bottom = 0 + mapPixelHeight;
				}
				if(bottom - top > 0) {
					int leftA = left;
					int leftB;
					if((leftB = left - mapPixelWidth) < 0) {
						leftB = 0;
					}
					int spanW = right - left;
					int wA;
					if((wA = mapPixelWidth - leftA) > spanW) {
						wA = spanW;
					}
					int wB;
					if((wB = spanW - wA) > spanW) {
						wB = spanW;
					}
					int xB = left + spanW - wB;
					int topA = top;
					int topB;
					if((topB = top - mapPixelHeight) < 0) {
						topB = 0;
					}
					int spanH = bottom - top;
					int hA;
					if((hA = mapPixelHeight - topA) > spanH) {
						hA = spanH;
					}
					int hB;
					if((hB = spanH - hA) > spanH) {
						hB = spanH;
					}
					int yB = top + spanH - hB;
					if(wA > 0) {
						if(hA > 0) {
							paintTiles(leftA, topA, wA, hA, left, top, useGlobal);
						}
						if(hB > 0) {
							paintTiles(leftA, topB, wA, hB, left, yB, useGlobal);
						}
					}
					if(wB > 0) {
						if(hA > 0) {
							paintTiles(leftB, topA, wB, hA, xB, top, useGlobal);
						}
						if(hB > 0) {
							paintTiles(leftB, topB, wB, hB, xB, yB, useGlobal);
						}
					}
				}
			}
		}
	}
}
