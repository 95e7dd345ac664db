package unnamed;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements GameListener, Runnable, Screen
{
    private static boolean paused = false;
    static int keyState;
	private static boolean dialogOpen;
	private static int gameState;
    private static int currentLevel;

    private static Image backBuffer;
    private static Graphics backGraphics;
    
    /* Resource */
	private static int bufferIndex;
	private static int[] entryOffsets;
    private static InputStream dataStream;
	private static int cursorX;
	private static int currentEntry;
    private static byte[] buffer;
	private static int bufferPos;
    private static final String[] recordNames = {"HPHBP_OPTIONS","HPHBP_SAVE"};
    static int cameraX3;
    static int cameraY2;
    private static boolean busy;
    private static int frameCounter2;
	private static Effect[] effects = new Effect[24];
	private static int cameraState = 0;
    private static int animPhase;

    /* Collision boxes */
    private static int minX;
    private static int minY;
    private static int maxX;
    private static int maxY;
    private static int[] blockedRects = new int[32];
    private static byte[] keyStates = new byte[8];
    private static int blockedCount = 0;
    
    /* Camera */
    private static int targetCameraX = 0;
    private static int targetCameraY = 0;
    private static int focusX = 0;
    private static int focusY = 0;
    private static Sprite activeSprite;
    private static int focusOffsetX;
    private static int focusOffsetY;
    private static int panSteps;
    private static int panRemaining;
    private static int panAmount;  
    private static int savedCameraX;
    private static int savedCameraY;
    private static int curX;
    private static int curY;
    private static int goalX;
    private static int goalY;
    
    /* Sprites */
    static Sprite[] sprites = null;
	static int spriteCount = 0;
	private static Sprite[] actorPool;
	private static int poolSize;
	private static short[] actorSlots;
	private static int poolIndex;
    static Sprite player;
	static Sprite target;
	private static int attackX;
	private static int attackY;
	private static int attackDir;
    static int timer;
    static int playerTileY;
	static int eventCode;

    private static int nextLevel = -1;
    private static int lastKey2;
    private static boolean dirty = false;
    private static ByteBuffer bufferHolder = new ByteBuffer();
    private static short[] cosTable = new short[64];
    private static short[] entryTable = new short[80];
	private static int entryCount;
    private static int activeEvents;
    private static int cursorW;
    private static int cursorH;
    private static int cursorTarget;
    static byte[] byteBuffer;
    private static ByteBuffer dialogBuffer;
    private static ByteBuffer hudImage;
    private static int iconIndex;
    private static short[] frameDelays;
    private static int[][] curveBuffers;
    private static int[] scratch;
    public static Object font;
    private static Object currentImage;
    static TileRenderer[] spriteSheets;
    static int activeSlot;
    private static short[][] animationFrames;
    private static byte[][] byteRows;
    private static byte[] slotFlags;
    private static short entityCounter;
    private static int colorCount;
    private static int[] colorTable2;
    private static short cycleCount;
    public static short[] attrs;
    private static int clipBaseX;
    private static int fogStart;
    private static int fogEnd;
    static boolean trackTarget;
    private static int bobPhase;

    // Cost of reaching (goalX, goalY) from (curX, curY), routing around the blocked
    // rectangles; 100000 means unreachable. Leaves the chosen corner in curX/curY.
    private static int computePathCost()
    {
        int x = curX;
        int y = curY;
        int hit;
        if (x < minX)
            hit = -1;
        else if (x > maxX)
            hit = -1;
        else if (y < minY)
            hit = -1;
        else if (y > maxY)
            hit = -1;
        else
        {
            int i = 0;
            int n = 0;
            int hit1;
            int left;
            int right;
            int top;
            int bottom;
            while (true)
            {
                if (i < blockedCount)
                {
                    left = blockedRects[n++];
                    top = blockedRects[n++];
                    right = blockedRects[n++];
                    bottom = blockedRects[n++];
                    if (x < right && x > left && y < bottom && y > top)
                    {
                        hit1 = i + 1;
                        break;
                    }
                    i++;
                }
                else
                {
                    hit1 = 0;
                    break;
                }
            }
            hit = hit1;
        }
        // hit is -1 outside the minX..maxY box, 0 when the point is strictly inside no blocked
        // rectangle, and otherwise that rectangle's index plus one. A point on an edge counts as
        // free, which is why moving onto an edge lets the recursion end.
        int idx = hit;
        // This is checked before the free case. While a focus is set, any position whose view
        // would leave the focus out of viewWidth by viewHeight is unreachable, even with nothing
        // in the way.
        if (focusX != 0 && focusY != 0
                && (focusX < curX || focusX > curX + Screen.viewWidth || focusY < curY || focusY > curY + Screen.viewHeight))
        {
            return 100000;
        }
        if (idx == 0)
        {
            int dx = Math.abs(curX - goalX);
            int dy = Math.abs(curY - goalY);
            // The cost is the remaining Manhattan distance from this point only; the detour taken
            // to reach it is not added.
            return dx + dy;
        }
        else if (idx < 0)
        {
            return 100000;
        }
        else
        {
            idx--;
            // keyStates marks rectangles already on the recursion stack, so a point bouncing
            // between overlapping rectangles comes back unreachable instead of recursing forever.
            // Each mark is cleared before returning, so all entries must be zero between calls.
            if (keyStates[idx] != 0)
                return 100000;
            else
            {
                keyStates[idx] = 1;
                int x1 = blockedRects[idx << 2];
                int y1 = blockedRects[(idx << 2) + 1];
                int x2 = blockedRects[(idx << 2) + 2];
                int y2 = blockedRects[(idx << 2) + 3];
                int oldX = curX;
                int oldY = curY;
                int bestSolved = 100000;
                int bestX = 0;
                int bestY = 0;
                // Each of the four candidates moves one coordinate onto an edge of the rectangle
                // and keeps the other from oldX/oldY. The restore before each try is needed
                // because the recursive call may leave curX/curY at another corner.
                curX = x1;
                int solved;
                if ((solved = computePathCost()) < bestSolved)
                {
                    bestSolved = solved;
                    bestX = curX;
                    bestY = curY;
                }
                curX = oldX;
                curY = oldY;
                curX = x2;
                if ((solved = computePathCost()) < bestSolved)
                {
                    bestSolved = solved;
                    bestX = curX;
                    bestY = curY;
                }
                curX = oldX;
                curY = oldY;
                curY = y1;
                if ((solved = computePathCost()) < bestSolved)
                {
                    bestSolved = solved;
                    bestX = curX;
                    bestY = curY;
                }
                curX = oldX;
                curY = oldY;
                curY = y2;
                if ((solved = computePathCost()) < bestSolved)
                {
                    bestSolved = solved;
                    bestX = curX;
                    bestY = curY;
                }
                // If every candidate is unreachable, curX/curY end at 0,0 with cost 100000.
                curX = bestX;
                curY = bestY;
                keyStates[idx] = 0;
                return bestSolved;
            }
        }
    }

    private static void centerOnPlayer(boolean updateTarget)
	{
		if (updateTarget)
		{
			byte dir = player.frames[0];
			focusX = player.posX;
			focusY = player.posY - 32;
			scrollTo(focusX + Sprite.dirX[dir] * Camera.tileW - Screen.viewWidth / 2, focusY + Sprite.dirY[dir] * Camera.tileH - Screen.viewHeight / 2);
			// Snaps the camera straight onto the target instead of easing toward it.
			cameraX3 = targetCameraX;
			cameraY2 = targetCameraY;
		}
		if (trackTarget)
			cameraState = 6;
		else
			cameraState = 0;
	}
	
	private static void centerOn(int x, int y)
	{
		focusX = 0;
		focusY = 0;
		scrollTo(x - Screen.viewWidth / 2, y - Screen.viewHeight / 2);
		cameraX3 = targetCameraX;
		cameraY2 = targetCameraY;
		cameraState = 2;
	}

	private static void panToActor(Sprite actor, int offsetX, int offsetY)
	{
		activeSprite = actor;
		focusOffsetX = offsetX;
		focusOffsetY = offsetY;
		cameraState = 3;
	}
	
	static void beginPan(int steps, int amount)
	{
		panRemaining = steps;
		panAmount = amount;
		// A shake started during another shake only resets its length and amount. The camera
		// position and state saved by the first shake are what gets restored.
		if (cameraState != 5)
		{
			savedCameraX = cameraX3;
			savedCameraY = cameraY2;
			animPhase = cameraState;
			cameraState = 5;
		}
	}
	
	private static void updateCamera()
	{
		// State 2 has no case, so the camera holds still there. centerOn and the end of a linear
		// pan leave it in that state.
		switch (cameraState)
		{
        case 0:
            if (player != null)
            {
                int dir = player.frames[0];
            	focusX = player.posX;
                focusY = player.posY - 32;
                scrollTo(focusX + Sprite.dirX[dir] * Camera.tileW - Screen.viewWidth / 2, focusY + Sprite.dirY[dir] * Camera.tileH - Screen.viewHeight / 2);
                // Looks one tile ahead in the facing direction and closes 1/8 of the gap per
                // frame. For example, from 0 toward 80 the camera moves to 10.
                moveCamera((cameraX3 * 7 + targetCameraX) >> 3, (cameraY2 * 7 + targetCameraY) >> 3, true);
            }
            break;
        case 1:
            focusX = 0;
            focusY = 0;
            moveCamera((cameraX3 + targetCameraX) >> 1, (cameraY2 + targetCameraY) >> 1, true);
            break;
        case 3:
            focusX = activeSprite.posX;
            focusY = activeSprite.posY - 32;
            scrollTo(focusX + focusOffsetX - Screen.viewWidth / 2, focusY + focusOffsetY - Screen.viewHeight / 2);
            moveCamera((cameraX3 * 3 + targetCameraX) >> 2, (cameraY2 * 3 + targetCameraY) >> 2, true);
            break;
        case 4:
            if (panSteps == 0)
            {
                cameraX3 = targetCameraX;
                cameraY2 = targetCameraY;
                cameraState = 2;
            }
            else {
                focusX = 0;
                focusY = 0;
                // Linear pan. Each frame covers 1/panSteps of the remaining distance, so the last
                // step lands exactly. Example: going from 0 to 90 with panSteps 3 gives 30, then
                // (30+90)/2 = 60, then 90.
                moveCamera(((panSteps - 1) * cameraX3 + targetCameraX) / panSteps, ((panSteps - 1) * cameraY2 + targetCameraY) / panSteps, false);
                panSteps--;
            }
            break;
        case 5:
            if (panRemaining == 0)
            {
                cameraX3 = savedCameraX;
                cameraY2 = savedCameraY;
                cameraState = animPhase;
            }
            focusX = 0;
            focusY = 0;
            // The jitter amplitude equals the frames left, so the shake decays linearly down to
            // ±1.
            panAmount = panRemaining;
            if (panRemaining == 0)
            	panAmount = 1;
            // When the interrupted state was 0 or 6, the shake centre is recomputed each frame and
            // eases after the player, so the shake follows movement.
            if (animPhase == 6 || animPhase == 0)
            {
                byte dir = player.frames[0];
	           	focusX = player.posX;
                focusY = player.posY - 32;
                scrollTo(focusX + Sprite.dirX[dir] * Camera.tileW - Screen.viewWidth / 2, focusY + Sprite.dirY[dir] * Camera.tileH - Screen.viewHeight / 2);
                savedCameraX = (cameraX3 * 7 + targetCameraX) >> 3;
                savedCameraY = (cameraY2 * 7 + targetCameraY) >> 3;
            }
            moveCamera(savedCameraX + randomRange(-panAmount, panAmount), savedCameraY + randomRange(-panAmount, panAmount), false);
            panRemaining--;
            break;
        case 6:
            if (trackTarget && target != null)
            {
                // >> binds looser than +, so this is the midpoint (a + b) / 2 between player and
                // target.
                focusX = player.posX + target.posX >> 1;
                focusY = player.posY + target.posY >> 1;
                TileRenderer sheet = spriteSheets[player.sheetIndex];
                int idx;
                if ((idx = player.frame) <= 0)
                	idx = 4;
                short seq = sheet.seqStart[idx];
                sheet.renderToBuffer(sheet.entryTile[seq] & 0xFF, player.posX, player.posY, player.depth);
                int[] bounds;
                // Bounds are read as left, top, right, bottom. If the player's drawn frame leaves
                // the current view, the camera centres on the player alone.
                if ((bounds = TileRenderer.scratch)[1] < cameraY2 || bounds[3] > cameraY2 + Screen.viewHeight || bounds[0] < cameraX3 || bounds[2] > cameraX3 + Screen.viewWidth)
                {
                	focusX = player.posX;
                    focusY = player.posY;
                }
            }
            else
            {
            	focusX = player.posX;
                focusY = player.posY;
            }
            scrollTo(focusX - Screen.viewWidth / 2, focusY - Screen.viewHeight / 2);
            moveCamera((cameraX3 * 7 + targetCameraX) >> 3, (cameraY2 * 7 + targetCameraY) >> 3, true);
            break;
        case 7:
            focusX = player.posX;
            focusY = player.posY - 32;
            // The view bobs by 2 pixels for every 64 units of bobPhase.
            scrollTo(focusX + Camera.tileW - Screen.viewWidth / 2, focusY - Camera.tileH - Screen.viewHeight / 2 + ((bobPhase >> 6) << 1));
            moveCamera((cameraX3 + targetCameraX) >> 1, (cameraY2 + targetCameraY) >> 1, true);
            break;
		}
	}

    private static void initActorPool()
    {
        sprites = new Sprite[130];
        spriteCount = 0;
        poolSize = 0;
        actorPool = new Sprite[130];
        for (int i = 0; i < 130; i++)
            actorPool[i] = new Sprite(Integer.MIN_VALUE);
    }

    private static void loadScene(int entryIndex){
		try
		{	
			loadArchive("/entities.lib", 3);
			seekEntry(entryIndex);
			if (currentLevel == 13 && player != null)
				player.setPosition(attackX, attackY, attackDir);
			boolean hasExtra;
			// Saved state applies only on level 13 when activeSlot has data. It starts with
			// animation frame tables, each led by its kind byte, and ends at a negative kind.
			if (hasExtra = currentLevel == 13 && byteRows[activeSlot] != null)
				attachBuffer(0, byteRows[activeSlot], 0);
			byte kind;
			if (hasExtra)
			{
				for (kind = readByte(); kind >= 0; kind = readByte())
				{
					short[] frameData = animationFrames[kind];
					for (int k = 0; k < frameData.length; k++)
						frameData[k] = readShort();
				}
				selectBuffer(-1);
			}
            entityCounter = 0;
			boolean eof = false;
			int opcode;
            while (true)
            {
                // Archive entries end at the next entry's offset; an attached buffer ends at its
                // length.
                eof = bufferIndex < 0 ? cursorX >= entryOffsets[currentEntry + 1] : bufferPos >= buffer.length;
                if (eof)
                    break;
				opcode = readByte() & 0xFF;
                switch (opcode)
                {
                case 0:
                    Sprite actor = allocActor(0).load((GameCanvas)null);
                    // The first type 0 actor becomes the player. Its position and facing are kept
                    // for placing it on level 13.
                    if (player == null)
                    {
                        player = actor;
                        attackX = actor.posX;
                        attackY = player.posY;
                        attackDir = player.frames[0];
                    }
                    break;
			    case 1:
                    short x1 = readShort();
                    short y1 = readShort();
                    int span = 1 + (int)readByte();
                    fillRegion(x1, x1 + (int)readShort(), y1, y1 + (int)readShort(), (byte)span, (byte)-1);
                    break;
                case 50:
                    int key = readShort();
                    int value = readShort();
                    short x = readShort();
                    short y = readShort();
                    short w = readShort();
                    short h = readShort();
                    byte mode = readByte();
                    int mapped;
                    // A positive key may replace the value read; Integer.MIN_VALUE from
                    // pathValueAt keeps the original.
                    if (key > 0 && (mapped = pathValueAt(3, key)) != Integer.MIN_VALUE)
                        value = mapped;
                    switch (mode)
                    {
                    case 0:
                        // Mode 0 spawns only when there is no saved state for this slot; mode 1
                        // always spawns.
                        if (!hasExtra || slotFlags[activeSlot] == 0)
                        	spawnEntity(value, x, y, w, h);
                        break;
                    case 1:
                    	spawnEntity(value, x, y, w, h);
                        break;
                    }
                    break;
                case 101:
                	short cbx1 = readShort();
                	fogStart = readShort();
                	fogEnd = readShort();
                	short cbx2 = readShort();
                	short cby2 = readShort();
                	short color = readShort();
                	// 5-bit RGB channels widened to 8 bits and packed 9 bits apart
                	int r = (color >> 10) & 0x1F;
                    r = (r << 3);
                	int g = (color >> 5) & 0x1F;
                    g = (g << 3);
                	int b = (color) & 0x1F;
                    b = (b << 3);
                	clipBaseX = ((r << 18) | (g << 9) | b);
                	break;
                case 102:
                    short clipX1 = readShort();
                    short clipY2 = readShort();
                    short clipX2 = readShort();
                    short clipY1 = readShort();
                    short cbz = readShort();
                    int r2 = ((int)readByte()) & 255;
                    int g2 = ((int)readByte()) & 255;
                    int b2 = ((int)readByte()) & 255;
                    int s1 = ((int)readByte()) & 255;
                    // At most 30 entries of 6 shorts are kept. A colour missing from colorTable2
                    // uses index 0.
                    if (cycleCount < 30)
                    {
                        int rgbVal = r2 << 16 | g2 << 8 | b2;
                        int idx2 = 0;
                        for (int i2 = 0; i2 < colorCount && colorTable2[i2] != rgbVal; i2++)
                            idx2++;
                        if (idx2 == colorCount)
                        	idx2 = 0;
                        int t = cycleCount * 6;
                        attrs[t] = (short)clipX1;
                        attrs[t + 1] = (short)cbz;
                        attrs[t + 2] = (short)clipY2;
                        attrs[t + 3] = (short)clipX2;
                        attrs[t + 4] = (short)idx2;
                        attrs[t + 5] = (short)s1;
                        cycleCount++;
                    }
                    break;
                case 103:
                    short left = readShort();
                    short top = readShort();
                    int wx = left + (int)readShort();
                    int hx = top + (int)readShort();
                    int x2 = wx;
                    short y2 = top;
                    short x3 = left;
                    // Each rectangle takes 4 ints, so blockedRects and keyStates have room for at
                    // most 8. Left and top are pushed back by the view size, which turns the
                    // rectangle into the range of camera top-left positions whose view would
                    // overlap it.
                    int off = blockedCount << 2;
                    blockedRects[off++] = (int)x3 - Screen.viewWidth;
                    blockedRects[off++] = (int)y2 - Screen.viewHeight;
                    blockedRects[off++] = x2;
                    blockedRects[off] = hx;
                    blockedCount++;
                    break;
                default:
                    Sprite s = allocActor(opcode).load((GameCanvas)null);
                    addActor(s);
                    // Persistent actors are numbered from 1 in file order. With saved state, each
                    // reads its own data from buffer 0 in that same order.
                    if (s.isPersistent())
                    {
                        s.spawnId = ++entityCounter;
                        if (hasExtra)
                        {
                            selectBuffer(0);
                            s.attach((GameCanvas)null);
                            selectBuffer(-1);
                        }
                    }
                    break;
                }
            }
            releaseArchive();
            System.gc();
			timer = player.posX;
            playerTileY = player.posY;
            if (hasExtra)
            {
                selectBuffer(0);
                // The remaining saved actors follow as a count, then each one's type byte and
                // data.
                short savedCount = readShort();
                for (int i = 0; i < savedCount; i++)
                    addActor(allocActor(readByte()).attach((GameCanvas)null));
                releaseBuffer();
            }
            busy = true;
            // Every type 19 sprite gets a type 200 companion. Companions appended during this loop
            // are visited too, but they are not type 19.
            for (int i = 0; i < spriteCount; i++)
                if (sprites[i].type == 19)
                {
                    Sprite s2 = allocActor(200);
                    s2.linkTo(sprites[i]);
                    addActor(s2);
                }
		}
		catch (Exception ex) {}
	}

    static Sprite allocActor(int type)
    {
        // actorPool[0..poolSize) are the actors in use. removeActor swaps a freed actor past
        // poolSize so that it is handed out again here.
        Sprite result = poolSize >= 130 ? null : actorPool[poolSize++];
        result.setType(type);
        return result;
    }

    static int addActor(Sprite actor)
    {
        if (spriteCount >= 130)
            return -1;
        else
        {
            int index = spriteCount;
            sprites[index] = actor;
            spriteCount++;
            return index;
        }
    }
	
	static void removeActor(Sprite actor)
	{
        // A type 12 actor takes its linked actor, whose id is in attributes[19], with it.
        if (actor.type == 12 && actor.attributes[19] != -1)
            removeActor(findActorById(actor.attributes[19]));
		for (int i = 0; i < spriteCount; i++)
		{
            if (sprites[i] == actor)
			{
				if (target == sprites[i])
				{
                    sprites[i].setActive(false);
					target = null;
				}
                // Swap-remove: the last sprite fills the hole, so sprite order is not kept.
                // spriteCount is decremented first, so the slot loop below compares against the
                // old last index.
                sprites[i] = null;
				spriteCount--;
                sprites[i] = sprites[spriteCount];
                sprites[spriteCount] = null;
				// Slots are stable handles. A slot on the removed index is cleared, and a slot on
				// the moved last sprite follows it to index i.
				for (int slot = 0; slot < poolIndex; slot++)
				{
					if (actorSlots[slot] == i)
                        actorSlots[slot] = -1;
                    else if (actorSlots[slot] == spriteCount)
                        actorSlots[slot] = (short)i;
				}
                Sprite s = actor;
				for (int p = 0; p < poolSize; p++)
				{
					if (actorPool[p] == s)
					{
						poolSize--;
                        Sprite temp = actorPool[p];
                        actorPool[p] = actorPool[poolSize];
                        actorPool[poolSize] = temp;
                        s.attributes = null;
                        s.frames = null;
                        s.extraData = null;
						return;
					}
				}
				return;
			}
		}
	}

    public static Sprite findActorById(int id)
    {
        // Id 16000 always resolves to the player, even if the player is not in sprites.
        if (id == 16000)
            return player;
        else if (id < 0)
            return null;
        else
        {
            for (int i = 0; i < spriteCount; i++)
                if (sprites[i].id == id)
                    return sprites[i];
            return null;
        }
    }
    
    static int createActor(int id, int type, int sheetIndex)
    {
        // A non-positive id becomes one past the largest id in use; for example, ids 3 and 7 give
        // 8.
        if (id <= 0)
        {
            for (int i = 0; i < spriteCount; i++)
                if (id < sprites[i].id)
                    id = sprites[i].id;
            id++;
        }
        // A negative type falls back to 202, the only type that takes sheetIndex.
        if (type < 0)
            type = '\u00ca';
        Sprite actor = allocActor(type);
        actor.id = id;
        actor.spawnId = 0;
        if (type == '\u00ca')
            actor.sheetIndex = sheetIndex;
        if (addActor(actor) >= 0)
            return id;
        else
            return -1;
    }
    
    static int indexOfActor(Sprite actor)
    {
        int index = -1;
        for (int i = 0; i < spriteCount; i++)
            if (sprites[i] == actor)
            {
                index = i;
                break;
            }
        return slotForActorIndex(index);
    }

    static int slotForActorIndex(int index)
    {
        if (index >= 0 && index < spriteCount)
        {
            // An index that already has a slot gets the same slot back. Otherwise the last cleared
            // slot found is reused before the table grows.
            int freeSlot = -1;
            for(int slot = 0; slot < poolIndex; slot++)
            {
                if (actorSlots[slot] == -1)
                	freeSlot = slot;
                if (actorSlots[slot] == index)
                    return slot;
            }
            if (freeSlot == -1)
                freeSlot = poolIndex++;
            actorSlots[freeSlot] = (short)index;
            return freeSlot;
        }
        else
            return -1;
    }

    static Sprite actorForSlot(int slot)
    {
        if (slot >= 0 && slot < poolIndex)
        {
        	short index;
            if ((index = actorSlots[slot]) >= 0 && index < spriteCount)
                return sprites[index];
            else
                return null;
        }
        else
            return null;
    }

    static void clearSlot(int slot)
    {
        if (slot >= 0 && slot < poolIndex)
            actorSlots[slot] = -1;
    }

	private static void paintHud(Graphics graphics, int image, int leftLabel, int screenState)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, Screen.screenWidth, Screen.screenHeight);
		if (image != Integer.MIN_VALUE)
		{
			DataReader.setFont(currentImage);
			readTileCell(image, Palette.foreground, 8, Screen.screenWidth - 5, 1);
		}
		DataReader.setFont(font);
		if (leftLabel >= 0)
			drawSprite(leftLabel, 0, Screen.screenHeight - DataReader.getFontHeight(), 4);
		if (screenState >= 0)
			drawSprite(screenState, Screen.screenWidth, Screen.screenHeight - DataReader.getFontHeight(), 8);
	}

	private static void setFlag(int opcode)
	{
		int bit;
		// eventCode is the bit set of active flags; setting a flag that is already set does
		// nothing.
		if ((eventCode & (bit = (opcode != -1) ? (1 << opcode) : 0)) != 0)
			return;
        // flags in 0x77e5 switch to state 14 while any of them is set
        if (gameState == 14)
        {
            // lastKey2 keeps the state to return to once the last such flag clears, with state 11
            // returning to 13. While in 14, further flags in the mask are ignored.
            if ((bit & 0x77e5) != 0)
                return;
        }
        else if (gameState == 11)
            lastKey2 = 13;
        else
            lastKey2 = gameState;
        eventCode |= bit;
        if ((bit & 0x77e5) != 0)
            setState(14);
        // Every flag except 1, 2 and 5 resets the player mode and drops the current target.
        if (opcode != 1 && opcode != 5 && opcode != 2)
		{
			player.setMode(0);
			if (target != null)
			{
				target.setTargeted(false);
				target = null;
			}
		}
		if (opcode == 0)
		{
			dirty = true;
			if (activeEvents > 0)
			{
				DataReader.setFont(font);
				int lineHeight = DataReader.getFontHeight();
				cursorH = Layout.height / lineHeight;
				int firstLine = 0;
				// entryTable rows hold 5 shorts. Each enabled row's text is wrapped to
				// Layout.width, and its first line and line count go into slots 3 and 4, laid out
				// back to back. cosTable[0] holds the wrapped line count minus one.
				for (int entry = 0; entry < entryCount; entry++)
				{
					int base = entry * 5;
					if (entryTable[base] != 0)
					{
						DataReader.loadText(entryTable[base + 1], bufferHolder);
                        DataReader.wrapText((ByteBuffer)bufferHolder, cosTable, Layout.width, (short)124);
                        int lineCount = (int)cosTable[0] + 1;
						entryTable[base + 3] = (short)firstLine;
						entryTable[base + 4] = (short)lineCount;
						firstLine += lineCount;
					}
				}
				cursorTarget = 0;
				cursorW = 0;
			}
		}
		if (opcode == 5)
			iconIndex = 0;
		nextLevel = 4;
	}

	static void clearFlag(int mask)
	{
		int bit = 1 << mask;
		if ((eventCode & bit) == 0)
			return;
		eventCode &= ~bit;
        // The saved state returns only once no flag in 0x77e5 remains set.
        if ((bit & 0x77e5) != 0 && (eventCode & 0x77e5) == 0)
            setState((int)lastKey2);
		if (mask == 0)
			dirty = false;
	}
}
