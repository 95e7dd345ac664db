package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameCallback, Runnable, ScreenInfo {

	private static boolean paused = false;

	static int keyState;

	private static int flagsLast;

	private static int frameCounter;

	private static int keysUp;

	private static int lastKey;

	private static long fileOffset;

	private static int state;

	private static int gameState;

	private static Image backBuffer;

	private static Graphics backGraphics;

	private static InputStream dataStream;

	private static byte[][] tileData = new byte[4][];

	private static final String[] recordNames = {
		"HPHBP_OPTIONS", "HPHBP_SAVE"
	};

	private static int frameCounter2;

	static Sprite sprites[] = null;

	static int spriteCount = 0;

	static Sprite target;

	private static boolean dirty = false;

	private static TextLabel dialogBuffer;

	private static TextLabel focusDrawer;

	private static boolean flipFlag;

	private static short[] frameDelays;

	private static int[][] curveBuffers;

	private static int[] scratch;

	public static int hitIndex2;

	private static int menuSize;

	private static int continueCode;

	private static TextLabel fontLabel;

	public static Object font;

	private static Object activeColor;

	private static Object currentImage;

	private static int cursorSlot;

	private static short[][] animFrames2;

	static SpriteSheet[] spriteSheets;

	private static int animFrames;

	private static int entityStep;

	private static int entityFlags;

	private static int entityTier;

	private static int entityTimer;

	static int levelIndex;

	private static int actionArg;

	private static int mapWidth;

	private static int mapHeight2;

	private static byte[] collisionMap;

	private static int cellWidth;

	private static int cellHeight;

	private static int activeRenderer;

	/**
	 * Probes up, down, left, then right in 8-pixel steps and returns 0, 2, 3 or 1 for the shortest
	 * clear probe, or -1 if every probe leaves the map first.
	 */
	public static int nearestWallDirection(int fromX, int fromY) {
		boolean flag = true;
		int xofs = fromX;
		int yofs = fromY;
		int dist = -1;
		int wfdist = -1;
		int wseg = -1;
		while ((flag) && (yofs >= 0)) {
			if ((isInsideSprite(xofs, yofs))
				|| (isLineBlocked(xofs, yofs, fromX, fromY, 7))) {
				// Still blocked: try the next cell.
				yofs -= 8;
				continue;
			}
			dist = fromY - yofs;
			flag = false;
		}
		if (dist >= 0) {
			wseg = 0;
			wfdist = dist;
		}

		flag = true;
		xofs = fromX;
		yofs = fromY;
		dist = -1;
		while ((flag) && (yofs <= (cellHeight << 3))) {
			if ((isInsideSprite(xofs, yofs))
				|| (isLineBlocked(xofs, yofs, fromX, fromY, 7))) {
				// Still blocked: try the next cell.
				yofs += 8;
				continue;
			}
			dist = yofs - fromY;
			flag = false;
		}

		// Strict "<" keeps the earlier direction on a tie, so up beats down beats left beats
		// right.
		if ((dist >= 0)
			&& ((wfdist == -1) || (dist < wfdist))) {
			wseg = 2;
			wfdist = dist;
		}

		flag = true;
		xofs = fromX;
		yofs = fromY;
		dist = -1;
		while ((flag) && (xofs >= 0)) {
			if ((isInsideSprite(xofs, yofs))
				|| (isLineBlocked(xofs, yofs, fromX, fromY, 7))) {
				// Still blocked: try the next cell.
				xofs -= 8;
				continue;
			}
			dist = fromX - xofs;
			flag = false;
		}
		if ((dist >= 0)
			&& ((wfdist == -1) || (dist < wfdist))) {
			wseg = 3;
			wfdist = dist;
		}

		flag = true;
		xofs = fromX;
		yofs = fromY;
		dist = -1;
		while ((flag) && (xofs <= (cellWidth << 3))) {
			if ((isInsideSprite(xofs, yofs))
				|| (isLineBlocked(xofs, yofs, fromX, fromY, 7))) {
				// Still blocked: try the next cell.
				xofs += 8;
				continue;
			}
			dist = xofs - fromX;
			flag = false;
		}
		// Right is probed last, so wfdist needs no update here.
		if ((dist >= 0)
			&& ((wfdist == -1) || (dist < wfdist))) {
			wseg = 1;
		}

		return wseg;
	}

	/**
	 * Map cells are checked first with mask 1; sprites are scanned only when that line is clear,
	 * and "height" is passed on as the sprite mask.
	 */
	public static boolean isBlocked(int x1, int y1, int x2, int y2, int height) {
		boolean bres = false;

		boolean wres = isLineBlocked(x1, y1, x2, y2, 1);
		if (wres) bres = true;
		else {
			wres = isSegmentHit(x1, y1, x2, y2, height);
			if (wres) bres = true;
		}
		return bres;
	}

	public static boolean isLineBlocked(int x1, int y1, int x2, int y2, int mask) {
		// Leaving the map counts as blocked, so callers never index collisionMap out of range.
		if ((x1 < 0)
			|| (x1 >= mapWidth)
			|| (x2 < 0)
			|| (x2 >= mapWidth)
			|| (y1 < 0)
			|| (y1 >= mapHeight2)
			|| (y2 < 0)
			|| (y2 >= mapHeight2)) return true;

		int dx = x2 - x1;
		int dy = y2 - y1;

		int xo = x1 % 8;
		int yo = y1 % 8;

		int xinc = 1;
		// One map row is mapWidth / 8 cells, so stepping a row in collisionMap adds this.
		int yinc = mapWidth / 8;

		int offs = (y1 / 8) * yinc + (x1 / 8);

		// For a negative direction the in-cell offset is mirrored (xo = 7 - xo) so the walk below
		// only handles positive steps.
		if (dx < 0) {
			xinc = -1;
			dx = 0 - dx;
			xo = 7 - xo;
		}

		if (dy < 0) {
			yinc = -yinc;
			dy = 0 - dy;
			yo = 7 - yo;
		}

		// Error term, doubled so it stays an integer; it decides when the minor axis also steps.
		int offs0 = (yo * dx - xo * dy) << 1;
		int offs00, dfs1, dfs2, yinc0, xinc0, dfs3;

		// The longer axis becomes the main step; the shallow and steep cases share one loop by
		// swapping increments.
		if (dx > dy) {
			offs00 = dx + xo;
			dfs1 = (dy << 3) << 1;
			dfs2 = (dx << 3) << 1;
			dfs3 = dx;
			yinc0 = yinc;
			xinc0 = xinc;
		} else {
			offs0 = -offs0;
			offs00 = dy + yo;
			dfs1 = (dx << 3) << 1;
			dfs2 = (dy << 3) << 1;
			dfs3 = dy;
			yinc0 = xinc;
			xinc0 = yinc;
		}

		int dfs4 = dfs2 - dfs3;
		boolean res = false;

		// Walk the cells along the line, stepping along the major axis each time.
		while (offs00 >= 8) {
			if ((collisionMap[offs] & mask) != 0) {
				res = true;
				break;
			}

			offs0 += dfs1;
			// When the error passes its threshold the walk also steps on the minor axis, and that
			// cell is tested only if the line really crosses into it.
			if (offs0 >= dfs4) {
				offs0 -= dfs2;
				offs += yinc0;
				if (Math.abs(offs0) >= dfs3) {
					if ((collisionMap[offs] & mask) != 0) {
						res = true;
						break;
					}
				}
			}
			offs += xinc0;
			offs00 -= 8;
		}

		return res;
	}

	/**
	 * Results go to scratch (the chosen bounds) and hitIndex2 (its slot), reset to null and -1
	 * first.
	 */
	public static boolean isSegmentHit(int x0, int y0, int x1, int y1, int mask) {
		int sa = y1 - y0;
		int sb = x0 - x1;
		// sa*x + sb*y + sc is zero at both end points.
		int sc = -(y0 * sb + x0 * sa);

		int minx, maxx, miny, maxy;

		if (x0 > x1) {
			minx = x1;
			maxx = x0;
		} else {
			minx = x0;
			maxx = x1;
		}

		if (y0 > y1) {
			miny = y1;
			maxy = y0;
		} else {
			miny = y0;
			maxy = y1;
		}
		int dmin, wdmin;
		scratch = null;
		hitIndex2 = -1;

		dmin = Integer.MAX_VALUE;
		// Always scans 130 slots, so sprites must be at least that long.
		for (int i = 0; i < 130; i++) {
			Sprite sprite;
			if ((sprite = sprites[i]) == null)
				continue;

			boolean inm = false;
			// The mask picks which sprite types count; any other mask matches none.
			switch (mask) {
				case 0 : {

					inm = sprite.type == 4 && sprite.params[0] != 4;
					inm = inm || sprite.type == 6;

					if (sprite.type == 2) {
						int weap = sprite.params[2];

						inm = inm
							|| sprite.params[1] == 17;

						short flags = Sprite.stateFlags[weap][sprite.state];

						inm = inm
							|| (((flags & 32) == 0)
								&& ((flags & 1) == 0)
								&& ((flags & 4096) == 0));
					}
					break;
				}
				case 1 : {

					inm = (sprite.type == 2)
						|| (sprite.type == 23);
					break;
				}
				case 2 : {

					inm = (sprite.type == 4)
						|| (sprite.type == 6)
						|| (sprite.type == 12)
						|| (sprite.type == 0)
						|| (sprite.type == 2)
						|| (sprite.type == 22)
						|| (sprite.type == 28);
					break;
				}
				case 3 : {

					inm = (sprite.type == 2)
						|| (sprite.type == 16)
						|| (sprite.type == 23);
					break;
				}
				case 4 : {

					inm = (sprite.type == 4)
						|| (sprite.type == 12)
						|| (sprite.type == 0)
						|| (sprite.type == 9);
					break;
				}
				case 5 : {

					inm = (sprite.type == 6)
						|| (sprite.type == 2);
					break;
				}
			}

			if (!inm) continue;

			int[] gm = sprite.getBounds();
			// Masks 2 to 4 test hit bounds instead of plain bounds.
			if ((mask == 2)
				|| (mask == 3)
				|| (mask == 4))
				gm = sprite.getHitBounds(true);

			// Bounds are left, top, right, bottom; boxes outside the segment's bounding box are
			// skipped.
			if ((gm == null)
				|| (gm[0] > maxx)
				|| (gm[2] < minx)
				|| (gm[1] > maxy)
				|| (gm[3] < miny))
				continue;

			int eax = gm[0] * sa;
			int ebx = gm[1] * sb;
			int edx = gm[2] * sa;
			int ecx = gm[3] * sb;

			eax += sc;
			edx += sc;

			// Line equation evaluated at the four box corners; a sign change marks a crossed edge.
			int esi = eax + ebx;
			int edi = edx + ebx;
			int ebp = edx + ecx;
			int esp = eax + ecx;

			// Distance is Manhattan from the start point to the crossing; the nearest wins, the
			// lower slot on a tie.
			wdmin = Integer.MAX_VALUE;
			if ((esi ^ edi) < 0)
				wdmin = Math.min(wdmin,
					(Math.abs(((ebx + sc) / sa) - x0)
						+ Math.abs(gm[1] - y0)));

			if ((ebp ^ esp) < 0)
				wdmin = Math.min(wdmin,
					(Math.abs(((ecx + sc) / sa) - x0)
						+ Math.abs(gm[3] - y0)));

			if ((edi ^ ebp) < 0)
				wdmin = Math.min(wdmin,
					(Math.abs(gm[2] - x0)
						+ Math.abs(edx / sb - y0)));

			if ((esi ^ esp) < 0)
				wdmin = Math.min(wdmin,
					(Math.abs(gm[0] - x0)
						+ Math.abs(eax / sb - y0)));

			if (wdmin < dmin) {
				dmin = wdmin;
				scratch = gm;
				hitIndex2 = i;
			}
		}

		if (scratch != null) return true;

		return false;
	}

	/**
	 * Pixel coordinates are rounded to the nearest 8-pixel cell and the end is exclusive: x0 = 13
	 * gives cell 2, x0 = 12 gives cell 1. Values are clamped to the map.
	 */
	static void fillRegion(int x0, int x1, int y0, int y1, byte fill, byte mask) {
		int a, a0, b, b0, dx, yoffs;

		if (x0 % 8 > 4) a0 = x0 / 8 + 1;
		else a0 = x0 / 8;

		if (x1 % 8 > 4) a = x1 / 8 + 1;
		else a = x1 / 8;

		if (y0 % 8 > 4) b0 = y0 / 8 + 1;
		else b0 = y0 / 8;

		if (y1 % 8 > 4) b = y1 / 8 + 1;
		else b = y1 / 8;

		if (a0 < 0) a0 = 0;
		if (a < 0) a = 0;

		if (a0 > cellWidth) a0 = cellWidth;
		if (a > cellWidth) a = cellWidth;

		if (b0 < 0) b0 = 0;
		if (b < 0) b = 0;

		if (b0 > cellHeight) b0 = cellHeight;
		if (b > cellHeight) b = cellHeight;

		yoffs = b0 * cellWidth + a0;
		// Skip from the end of one row span to the start of the next.
		dx = cellWidth + a0 - a;

		for (int y = b0; y < b; y++) {
			for (int x = a0; x < a; x++) {
				// A negative mask fills every cell; otherwise only cells equal to mask are
				// replaced.
				if (mask < 0) collisionMap[yoffs] = fill;
				else {
					if (collisionMap[yoffs] == mask) {
						collisionMap[yoffs] = fill;
					}
				}
				yoffs++;
			}
			yoffs += dx;
		}

	}

	private static void playTurn() {
		TextEngine.applySelection(continueCode);
		TextEngine.reload(2);
		TextEngine.reload(1);
	}

	private static void drawSprite(int textIndex, int x, int y, int anchor) {
		TextEngine.drawText(TextEngine.getText(textIndex, fontLabel), x, y, anchor);
	}

	private static int readTileCell(int textIndex, int x, int y, int width, int anchor) {
		short[] lines = TextEngine.splitLines(TextEngine.getText(textIndex, fontLabel), null, width, (short) 95);
		TextEngine.drawLines(TextEngine.getText(textIndex, fontLabel), lines, 1, lines[0], x, y, anchor);
		return lines[0];
	}

	private static void handleInput() {
		if (gameState == 20) updateAll();

		// Confirm stores the cursor in continueCode before leaving the menu.
		if (isHeld(49184)) {
			continueCode = cursorSlot;
			setTransition(0);

			if (flipFlag) {
				playTurn();

				clearFlag(8);
				setFlag(7);
			} else {
				switch (gameState) {
					case 4 : {
						setState(1);
						break;
					}
					case 20 : {
						playTurn();
						setState(19);
						break;
					}
				}
				return;
			}
		} else if (isTapped(3332)) {
			// Adding menuSize keeps the value non-negative before "%": with 4 items, moving back
			// from 0 gives 3. menuSize must not be 0.
			int n = isTapped(1028) ? -1 : 1;
			cursorSlot = (n + cursorSlot + menuSize) % menuSize;
			setTransition(0);
		} else if (isTapped(65536)) {
			setTransition(0);
			switch (gameState) {
				case 20 : {
					setState(19);
					break;
				}
			}
			if (flipFlag) {
				clearFlag(8);
				setFlag(7);
			}
		}
	}

	/**
	 * The level-7 overlay, the HUD overlay and a plain black screen each lay out the title and
	 * menu differently.
	 */
	private static void paintScreen(Graphics g) {
		TextEngine.setFont(currentImage);
		TextEngine.loadText(cursorSlot, 0, fontLabel);

		if (gameState == 20) {
			paintScene(g);

			SpriteSheet sl;
			sl = spriteSheets[80];
			sl.drawFrame(0, 0, 0, 0);
			sl.drawFrame(cursorSlot >= 0 ? cursorSlot + 1 : 0, 0, 0, 0);

			sl = spriteSheets[2];
			fillBlackRect(g, 0, 100, 135, 80);
			sl.drawFrame(22, 135, 100, 1);
			sl.drawFrame(22, 135, 179, 1);

			TextEngine.drawText(fontLabel, 70, 80, 1);
			drawMenu(70, 80);
			return;
		}
		if (flipFlag) {
			paintHud(g, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE);

			TextEngine.loadText(cursorSlot, 2, fontLabel);
			TextEngine.drawText(fontLabel, ScreenInfo.WIDTH - 1, ScreenInfo.HEIGHT, 40);
			TextEngine.setFont(currentImage);
			TextEngine.loadText(cursorSlot, 0, fontLabel);
			TextEngine.drawText(fontLabel, Layout.titleX, 8, 1);
			drawMenu(ScreenInfo.WIDTH >> 1, 50);
			return;
		}

		g.setClip(0, 0, ScreenInfo.WIDTH, ScreenInfo.HEIGHT);
		g.setColor(0);
		g.fillRect(0, 0, ScreenInfo.WIDTH, ScreenInfo.HEIGHT);

		TextEngine.drawText(fontLabel, ScreenInfo.WIDTH >> 1, 50, 1);
		drawMenu(ScreenInfo.WIDTH >> 1, 50);
	}

	/**
	 * Items start 30 pixels below y, 10 pixels apart; the current one is drawn with activeColor.
	 */
	private static void drawMenu(int x, int y) {
		y += 30;
		TextEngine.setFont(font);

		for (int i = 0; i < menuSize; i++) {
			TextEngine.loadText(i, 0, fontLabel);

			if (i == cursorSlot) {
				TextEngine.setFont(activeColor);
				TextEngine.drawText(fontLabel, x, y, 1);
				TextEngine.setFont(font);
			} else TextEngine.drawText(fontLabel, x, y, 1);
			y += 10;
		}

		TextEngine.loadText(cursorSlot, 1, fontLabel);
		TextEngine.drawText(fontLabel, 1, ScreenInfo.HEIGHT, 36);
		if (gameState == 20) {
			TextEngine.loadText(cursorSlot, 2, fontLabel);

			TextEngine.drawText(fontLabel, ScreenInfo.WIDTH - 1, ScreenInfo.HEIGHT, 40);
		}
	}

	/**
	 * Flag 0x40 marks a sheet as needed, 0x80 as loaded. Leaves animFrames as the number of load
	 * steps still to do.
	 */
	private static void resetFlags() {
		entityFlags = 0;
		entityStep = 0;

		animFrames = 0;
		entityTimer = 0;
		entityTier = 0;

		for (int i = 0; i < 81; i++) {
			SpriteSheet sl;
			if ((sl = spriteSheets[i]) == null) continue;

			sl.flags &= ~0x40;
		}

		// Sheets that are always needed.
		spriteSheets[0].flags |= 0x40;
		spriteSheets[18].flags |= 0x40;
		spriteSheets[1].flags |= 0x40;
		spriteSheets[2].flags |= 0x40;
		spriteSheets[55].flags |= 0x40;
		spriteSheets[3].flags |= 0x40;
		spriteSheets[7].flags |= 0x40;
		spriteSheets[8].flags |= 0x40;
		spriteSheets[14].flags |= 0x40;
		spriteSheets[16].flags |= 0x40;
		spriteSheets[40].flags |= 0x40;
		spriteSheets[43].flags |= 0x40;
		spriteSheets[69].flags |= 0x40;
		spriteSheets[54].flags |= 0x40;

		if (activeRenderer >= 0) {
			spriteSheets[activeRenderer].flags |= 0x40;
		}

		if (sprites != null) {
			for (int i = 0; i < spriteCount; i++) {
				Sprite v;
				v = sprites[i];
				v.requestSheets();
			}
		}

		// Sheets 11 and 36 take their image from sheet 41 when loaded, so 41 must be kept too.
		if (((spriteSheets[11].flags & 0x40) != 0)
			|| ((spriteSheets[36].flags & 0x40) != 0))
			spriteSheets[41].flags |= 0x40;

		spriteSheets[35].flags |= 0x40;
		if (levelIndex == 7) spriteSheets[80].flags |= 0x40;

		// Each row holds (entry, sheet) pairs. One bit of entityTier per row, so at most 32 rows.
		for (int i = 0; i < animFrames2.length; i++) {
			short[] v = animFrames2[i];
			for (int j = 0; j < v.length; j += 2) {
				SpriteSheet sl = spriteSheets[v[j + 1]];
				if ((sl.flags & 0x40) == 0) {
					// No longer needed: free it if it is loaded.
					if ((sl.flags & 0x80) != 0) {
						sl.unload();
					}
				} else if ((sl.flags & 0x80) == 0) {
					// Needed but not loaded: count the archive once and each sheet.
					if ((entityTier & (1 << i)) == 0) {
						entityTier |= 1 << i;
						animFrames += 2;
					}
					animFrames++;
				}
			}
		}
	}

	/**
	 * Does one unit of work per call (open one archive or load one sheet) and returns, so loading
	 * can be spread over frames.
	 */
	private static void loadNextStep() throws IOException {
		while (entityStep < animFrames2.length) {
			if (entityFlags == 0) {
				if ((entityTier & (1 << entityStep)) == 0) {
					entityStep++;
					continue;
				} else if ((entityTimer & (1 << entityStep)) == 0) {
					entityTimer |= 1 << entityStep;
					loadArchive("/s" + entityStep + ".lib", 3);
					return;
				}
			}

			short[] v = animFrames2[entityStep];
			while (entityFlags < v.length) {
				SpriteSheet sl;
				sl = spriteSheets[v[entityFlags + 1]];

				if ((sl.flags & 0x40) != 0
					&& (sl.flags & 0x80) == 0) {
					// Load the sprite sheet.
					seekEntry(v[entityFlags]);
					sl.load((GameCanvas) null, v[entityFlags]);

					// Some sheets need setup right after loading.
					switch (v[entityFlags + 1]) {
						case 1 : {
							Sprite.setupPrimaryFrames();
							break;
						}
						// Relies on sheet 41 already holding its images.
						case 11 : {
							spriteSheets[11].images = new Image[]{
								spriteSheets[41].getImage(
									1)};
							break;
						}
						case 16 : {
							spriteSheets[16].setMode(1);
							spriteSheets[16]
								.setOffset(0, 0);
							break;
						}
						case 18 : {
							Sprite.setupSecondaryFrames();
							break;
						}
						case 36 : {
							spriteSheets[36].images = new Image[]{
								spriteSheets[41].getImage(
									2)};
							break;
						}
					}
					entityFlags += 2;
					return;
				}
				entityFlags += 2;
			}

			// The row is done: close its archive before moving to the next.
			releaseArchive();
			System.gc();

			entityFlags = 0;
			entityStep++;
			return;
		}
	}

	/**
	 * Keys 153 to 158 map to bit 1 << (key - 152): 155 checks bit 8.
	 */
	private static boolean isItemKeyPressed(int key) {
		// True when the matching bit of actionArg is still clear.
		if ((key == 153)
			&& ((actionArg & 2) == 0))
			return true;

		if ((key == 154)
			&& ((actionArg & 4) == 0))
			return true;

		if ((key == 155)
			&& ((actionArg & 8) == 0))
			return true;

		if ((key == 156)
			&& ((actionArg & 16) == 0))
			return true;

		if ((key == 157)
			&& ((actionArg & 32) == 0))
			return true;

		if ((key == 158)
			&& ((actionArg & 64) == 0))
			return true;

		return false;
	}

}
