package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements GameCallback, Runnable, ScreenInfo {

    private static boolean paused = false;

    static int keyState;

    private static byte[] dataBuffer;

    private static final String[] recordStoreNames = {"HPHBP_OPTIONS", "HPHBP_SAVE"};

    static int cameraX3;
    static int cameraY2;

    private static int eventCode;

    static MapObject[] sprites = null;
    static int spriteCount = 0;

    static MapObject player;

    static MapObject target;

    static int worldWidth;
    static int worldHeight;

    private static short[] mapTiles;

    static int[] activators;

    private static int[] coords;

    private static int[] scratch;

    static SpriteSheet[] spriteSheets;

    public static int phase2;
    public static int phaseTimer;

    private static int attackMode;

    private static int frameIndex2;
    private static int frameCount;
    private static int frameStep;
    private static int accelX;
    private static int accelY;

    private static int frameTimer;
    private static int frameLimit;
    private static int endPhase;
    private static int frameRepeat;
    private static int frameBase;

    private static short[] cameraTable;

    private static byte[] byteBufferL;

    private static int count;
    private static int cursorIndex;
    private static int level;

    private static int queueMark;

    private static int lastShownX;
    private static int lastShownY;

    private static boolean lockedOnAllies;
    private static short lastShownYY;

    public static void updateChase(boolean help) {
        if (target == null) {
            phase2 = 4;
            int whichSound = 9;
            playSound(whichSound, false);
        }

        int[] ad = player.vars;
        int sx = target.x - cameraX3;
        int sy = target.y - cameraY2;
        // shift that keeps the ring inside the view
        int dx = 0, dy = 0;
        // 28 is the ring's outer radius, and drawTargetRing must use the same shift. With a target
        // at sx 10, dx is 18 and the ring is drawn at x 28.
        if (sx < 28) {
            dx = 28 - sx;
        } else if (sx > VIEW_WIDTH - 28) {
            dx = VIEW_WIDTH - 28 - sx;
        }
        if (sy < 28) {
            dy = 28 - sy;
        } else if (sy > VIEW_HEIGHT - 28) {
            dy = VIEW_HEIGHT - 28 - sy;
        }
        switch (phase2) {

        case 0:
            phase2 = 1;
            int frame = 208;
            if (help) frame = 197;
            MapObject mo;
            mo = allocActor(13);
            mo.initEffect(player.x, player.y - 74, 0, 10, frame, 33);
            addActor(mo);
            // The cursor is shifted by the same offset as the ring so it starts at the drawn ring
            // rather than the off-view target.
            ad[6] += dx;
            ad[7] += dy;
            break;

        case 1:
            if (--phaseTimer == 0) phase2 = 2;
            break;

        case 2:
            if (phaseTimer == 0) {
                phaseTimer = 25;
                int ll = 23, mm = 0;
                if (nextRandomBelow(100) <= 100) {
                    ll = target.params[3];
                    mm = 23;
                }
                // Drift per frame is a random value in [mm, ll + mm) divided by 25 with a random
                // sign. With ll 40 and mm 23 it is 0..2. It is re-rolled every 25 frames.
                frameCount = (nextRandomBelow(ll) + mm) / 25;
                frameStep = (nextRandomBelow(ll) + mm) / 25;
                int rx = nextRandomBelow(2);
                int ry = nextRandomBelow(2);
                if (rx == 0) {
                    frameCount = -frameCount;
                }
                if (ry == 0) {
                    frameStep = -frameStep;
                }
            }
            phaseTimer--;

            // Holding a direction reverses by halving first, then steps by 1 up to magnitude 4.
            // With no key held, halving decays to 0 because Java division truncates toward zero.
            if ((keyState & 0x1010) != 0) {
                if (accelX > 0) accelX /= 2;
                if (--accelX < -4) accelX = -4;
            } else if ((keyState & 0x2040) != 0) {
                if (accelX < 0) accelX /= 2;
                if (++accelX > 4) accelX = 4;
            } else {
                accelX /= 2;
            }

            if ((keyState & 0x404) != 0) {
                if (accelY > 0) accelY /= 2;
                if (--accelY < -4) accelY = -4;
            } else if ((keyState & 0x900) != 0) {
                if (accelY < 0) accelY /= 2;
                if (++accelY > 4) accelY = 4;
            } else {
                accelY /= 2;
            }

            // Distance is taken to the shifted ring centre (target plus dx, dy), matching where
            // the ring is drawn.
            int tx = (ad[6] += frameCount + accelX) - target.x - dx;
            int ty = (ad[7] += frameStep + accelY) - target.y - dy;

            // near center of target?
            if (tx * tx + ty * ty < 23 * 23) {
                // Inside the 23 px inner radius progress gains 1 per frame. Outside it loses 1
                // only on even timer values.
                frameIndex2++;
            } else {
                if (phaseTimer % 2 == 0) {
                    frameIndex2--;
                }
            }

            // Reaching params[2] captures the target, and dropping to 0 fails the chase.
            if (frameIndex2 == target.params[2]) {
                phase2 = 3;
            } else if (frameIndex2 == 0) {
                phase2 = 4;
                frame = 9;
                playSound(frame, false);
            }

            break;

        case 3:
            target.setStatus(1);
            target.setTimer(0);
            frame = 5;
            playSound(frame, false);

            target.setActive(false);
            // fall through
        case 4:
            player.setState(4);
            // Flag 4 is restored only if it was set aside for this chase.
            clearFlag(1);
            if (lockedOnAllies) {
                setFlag(4);
                lockedOnAllies = false;
            }
        }
    }

    static void drawTargetRing(final Graphics g) {

        if (target == null) return;

        // Arc degrees are proportional to progress, so half of params[2] gives 180. params[2] must
        // be non-zero.
        int p = 360 * frameIndex2 / target.params[2];

        int sx = target.x - cameraX3;
        int sy = target.y - cameraY2;
        int dx = 0, dy = 0;
        if (sx < 28) {
            dx = 28 - sx;
        }
        if (sx > VIEW_WIDTH - 28) {
            dx = VIEW_WIDTH - 28 - sx;
        }
        if (sy < 28) {
            dy = 28 - sy;
        } else if (sy > VIEW_HEIGHT - 28) {
            dy = VIEW_HEIGHT - 28 - sy;
        }
        final int x = sx + dx;
        final int y = sy + dy;

        g.setColor(0xff00);

        // Five concentric radii 23..27 make a 5 px thick ring.
        for (int radius = 23; radius < 28; radius++) {
            int angle = 0;
            int leftover = p;
            while (leftover > 0) {
                // Drawn in pieces of at most 90 degrees; p 200 draws 90, 90 and 20.
                int spanAngle = Math.min(90, leftover);
                g.drawArc(x - radius, y - radius, radius << 1, radius << 1, angle, spanAngle);
                angle += 90;
                leftover -= 90;
            }
        }

        final int[] ad = player.vars;
        spriteSheets[14].drawCells(0, x, y, 0);
        g.setColor(0xffffff);
        // Five offset lines form a 5 px thick 13 by 13 diagonal cursor.
        for (int i = -2; i <= 2; i++) {
            g.drawLine(ad[6] - cameraX3 + i, ad[7] - cameraY2 + i, ad[6] - cameraX3 + i + 13, ad[7] - cameraY2 + i + 13);
        }
    }

    static void drawMeter(final Graphics g) {

        if (target == null) return;

        int p = 0;
        int v1 = 0, v2 = 0, v3 = 0;
        int t = frameIndex2;
        int max = target.params[2] >> 1;
        // The first half of params[2] fills the arc up to 330 degrees, and each following sixth
        // fills one stroke on a 0..64 scale. With params[2] 60 and t 45: p caps at 330, t becomes
        // 15 so v1 = 96 capped to 64, t becomes 5 so v2 = 32, and t goes negative so v3 stays 0.
        // params[2] must be at least 2 or max is zero.
        if ((p = t * 330 / max) > 330) p = 330;
        t -= (target.params[2] >> 1);
        if (t > 0) {
            if ((v1 = (t * 64) * 6 / target.params[2]) > 64) v1 = 64;
            t -= (target.params[2] / 6);
            if (t > 0) {
                if ((v2 = (t * 64) * 6 / target.params[2]) > 64) v2 = 64;
                t -= (target.params[2] / 6);
                if (t > 0) {
                    if ((v3 = (t * 64) * 6 / target.params[2]) > 64) v3 = 64;
                }
            }
        }
        int sx = target.x - cameraX3;
        int sy = target.y - cameraY2;
        // Bottom of the meter is the ring (23 + 5) plus the strokes (53 + 5). If it would sit
        // within 32 px of the bottom, the whole meter moves up.
        int y = sy + 23 + 5 + 53 + 5;
        if (y > SCREEN_SIZE - 32) {
            sy -= y - (SCREEN_SIZE) + 32;
        }

        g.setColor(0xff00);

        if (p > 0) {
            for (int radius = 23; radius < 28; radius++) {
                g.drawArc(sx - radius, sy - radius, radius << 1, radius << 1, -75, p);
            }
        }

        spriteSheets[14].drawCells(1, sx, sy, 0);

        if (v1 > 0) {
            t = 0;
            int x1 = sx - 8, y1 = sy + 23, x2 = sx - 20, y2 = sy + 56;
            // v is a fraction of 64, so v 32 draws the stroke halfway from (x1, y1) to (x2, y2).
            int xx1 = x1 + ((x2 - x1) * v1 >> 6);
            int yy1 = y1 + ((y2 - y1) * v1 >> 6);
            while (t < 5) {
                g.drawLine(x1 + t, y1, xx1 + t, yy1);
                t++;
            }
        }
        if (v2 > 0) {
            t = 0;
            int x1 = sx - 19, y1 = sy + 53, x2 = sx + 19, y2 = sy + 53;
            int xx1 = x1 + ((x2 - x1) * v2 >> 6);
            int yy1 = y1 + ((y2 - y1) * v2 >> 6);
            while (t < 5) {
                g.drawLine(x1, y1 + t, xx1, yy1 + t);
                t++;
            }
        }
        if (v3 > 0) {
            t = 0;
            int x1 = sx + 15, y1 = sy + 57, x2 = sx + 4, y2 = sy + 24;
            int xx1 = x1 + ((x2 - x1) * v3 >> 6);
            int yy1 = y1 + ((y2 - y1) * v3 >> 6);
            while (t < 5) {
                g.drawLine(x1 + t, y1, xx1 + t, yy1);
                t++;
            }
        }

        final int[] ad = player.vars;
        g.setColor(0xffffff);
        int i = -2;
        while (i <= 2) {
            g.drawLine(ad[6] - cameraX3 + i, ad[7] - cameraY2 + i, ad[6] - cameraX3 + i + 13, ad[7] - cameraY2 + i + 13);
            i++;
        }
    }

    public static void restart() {
        phase2 = 0;
        panToActor(target, 0, 0);
    }

    public static void updateTargeting() {

        final int[] ad = target.vars;

        switch (phase2) {

        case 0:
            target.setSequence(0, 16);

            ad[6] = 64;
            ad[7] = 64;
            ad[8] = 0;

            ad[9] = 0;

            int dx = target.x - player.x;
            int dy = target.y - player.y;

            int len = 0;

            if (dx != 0 || dy != 0) {
                // len stays 0 when target and player coincide, so the velocity in ad[3] and ad[4]
                // is 0 and no zero distance reaches the divisor.
                len = (64 * 15 << 6) / (integerSqrt((dx * dx + dy * dy) << 6) << 3);
            }

            ad[3] = dx * len;
            ad[4] = dy * len;

            MapObject mo = new MapObject(13);
            mo.initEffect(player.x, player.y - 74, 0, 10, 212, 33);
            addActor(mo);

            phase2 = 1;

            break;

        case 1:

            if (player.turnToward(target.x, target.y)) {
                player.setAnimation(12 + player.attrs[0]);
            }

            if (target.action != 6) {
                ad[9] = 4 * 64;
                phase2 = 3;
            }

            dx = ad[3];
            dy = ad[4];
            int dz = ad[5];

            int za = ad[6];
            int zb = ad[7];
            int zc = ad[8];
            int x = dx > 0 ? Math.max(0, dx - za) : Math.min(0, dx + za);
            int y = dy > 0 ? Math.max(0, dy - zb) : Math.min(0, dy + zb);
            int z = dz > 0 ? Math.max(0, dz - zc) : Math.min(0, dz + zc);

            // x and y are both 0 only when |ad[3]| <= ad[6] and |ad[4]| <= ad[7].
            if (x == 0 && y == 0) {
                ad[2] = 0;
                phase2 = 2;
                ad[5] = -50;
            }

            break;

        case 2:
            // ad[2] is in 1/64 units; waits until its whole part reaches 0.
            if (ad[2] >> 6 > 0) return;

            // fall through at end of move
        case 3:
            centerOnPlayer(false);
            player.setState(4);
        }
    }

    public static void setMode(final int mode) {

        phase2 = 0;
        frameTimer = mode;
        // Everything is cleared first, so a mode not listed below keeps all timing values at 0.
        endPhase = frameLimit = phaseTimer = frameRepeat = frameBase = 0;

        switch (mode) {

        case 1:
            frameLimit = 0;
            endPhase = 12;
            frameRepeat = 4;
            frameBase = 24;
            break;

        case 2:
            frameLimit = 0;
            endPhase = 2;
            frameRepeat = 6;
            frameBase = 12;
            break;

        case 4:
            frameLimit = 12;
            endPhase = 48;
            frameRepeat = 24;
            frameBase = 32;
            break;

        case 8:
            frameLimit = 48;
            endPhase = 50;
            break;

        case 32:
            frameLimit = 0;
            endPhase = 1;
            break;

        case 64:
            frameLimit = 0;
            endPhase = 1;
            break;

        case 128:
            frameLimit = 0;
            endPhase = 1;
            break;

        case 256:
            frameLimit = 0;
            endPhase = 12;
            frameRepeat = 4;
            frameBase = 24;
            break;
        }

        // Charging counts up from frameLimit.
        phaseTimer = frameLimit;
    }

    public static void updatePlayer() {
        switch (phase2) {

        case 0:
            // While the key is held the charge grows. At endPhase, modes 1 and 256 upgrade to 4
            // when vars[10] bit 4 is set, and mode 4 upgrades to 8 on bit 8, with vars[5]
            // recording the new mode. Otherwise, or on release, the aim animation starts and phase
            // 1 fires.
            if ((keyState & 0x4020) != 0) {
                phaseTimer++;
                if (target != null) {
                    player.vars[6] = target.x;
                    player.vars[7] = target.y;
                }
                if (phaseTimer >= endPhase) {
                    switch (frameTimer) {
                    case 1:
                        if ((player.vars[10] & 4) != 0) {
                            setMode(4);
                            player.vars[5] = 4;
                            return;
                        }
                        player.setAnimation(12 + player.attrs[0]);
                        phase2 = 1;
                        return;
                    case 2:
                    case 8:
                    case 32:
                    case 64:
                    case 128:
                        player.setAnimation(12 + player.attrs[0]);
                        phase2 = 1;
                        break;
                    case 4:
                        if ((player.vars[10] & 8) != 0) {
                            setMode(8);
                            player.vars[5] = 8;
                            return;
                        }
                        player.setAnimation(12 + player.attrs[0]);
                        phase2 = 1;
                        return;
                    case 256:
                        if ((player.vars[10] & 4) != 0) {
                            setMode(4);
                            player.vars[5] = 4;
                            return;
                        }
                        player.setAnimation(12 + player.attrs[0]);
                        phase2 = 1;
                        return;
                    }
                    return;
                }
            } else {
                player.setAnimation(12 + player.attrs[0]);
                phase2 = 1;
                return;
            }
            break;

        case 1:
            fireShot();
            break;
        }
    }

    public static void fireShot() {

        // Fires only after the aim animation for the current facing has finished and the minimum
        // charge is reached.
        if (player.animation != 12 + player.attrs[0]) return;

        if (!player.isAnimationDone()) return;

        if (phaseTimer < frameLimit) return;

        player.setState(4);

        if ((player.vars[10] & 0x200) != 0) frameTimer = 512;

        final MapObject objectChecked = allocActor(11);

        final byte dirShot = player.attrs[0];
        int shotX = player.x;
        int shotY = player.y;
        int mdist = 40;
        int speed = 16000;
        MapObject hitActor = null;

        if (target != null) {

            int dx, dy, dx2, dy2;
            short id;

            // A kind-12 target may name a linked actor in params[25]. The shot goes to that actor
            // only if it is within 64 (Manhattan) of the target, hittable from the player's
            // facing, has action flags, and is nearer to the player than the target.
            if (target.kind == 12) {
                if ((id = target.params[25]) > 0) {
                    if ((hitActor = findActorById(id)) != null) {

                        dx = hitActor.x - target.x;
                        dy = hitActor.y - target.y;
                        if (Math.abs(dx) + Math.abs(dy) < 64) {
                            byte dir = player.attrs[0];
                            if (!player.canHit(hitActor, dir)) {
                                hitActor = null;
                            } else {
                                short n = MapObject.actionFlags[hitActor.attrs[2]][hitActor.action];
                                if (n != 0) {

                                    dx = hitActor.x - player.x;
                                    dy = hitActor.y - player.y;
                                    dx2 = target.x - player.x;
                                    dy2 = target.y - player.y;
                                    if (Math.abs(dx) + Math.abs(dy) < Math.abs(dx2) + Math.abs(dy2)) {
                                        player.vars[6] = hitActor.x;
                                        player.vars[7] = hitActor.y;
                                    } else {
                                        hitActor = null;		// farther away
                                    }
                                } else {
                                    hitActor = null;			// no action flags
                                }
                            }
                        } else {
                            hitActor = null;			// out of range
                        }
                    }
                }
            }

            if (hitActor == null) {
                player.vars[6] = target.x;
                player.vars[7] = target.y;
            }
        }

        if (hitActor != null) {
            short act;
            // The linked actor's flags override the mode: bit 4 selects 32 and bit 0x800 selects
            // 64.
            if (((act = MapObject.actionFlags[hitActor.attrs[2]][hitActor.action]) & 4) != 0) {
                frameTimer = 32;
            } else if ((act & 0x800) != 0) {
                frameTimer = 64;
            }
        }

        // Charge range is linear from frameRepeat at phaseTimer == frameLimit up to frameBase at
        // phaseTimer == endPhase; mode 4 with phaseTimer 30 gives 24 + 18 * 8 / 36 = 28. It
        // requires endPhase != frameLimit, which every mode listed in setMode provides.
        int range = frameRepeat + (phaseTimer - frameLimit) * (frameBase - frameRepeat) / (endPhase - frameLimit);

        int spin = 0;

        switch (frameTimer) {
        case 4:
            // Only mode 4 spins: twice 28 * (phaseTimer - 12) >> 6, so phaseTimer 48 gives 30.
            spin = 28 * (phaseTimer - 12) >> 6;
            spin += spin;
            break;
        }

        int dtype = 3;

        switch (frameTimer) {

        case 1:
            dtype = 3;
            break;
        case 2:
            dtype = 4;
            break;
        case 4:
            dtype = 2;
            break;
        case 8:
            dtype = 1;
            break;
        case 32:
            dtype = 0;
            break;
        case 64:
            dtype = 6;
            break;
        case 128:
            dtype = 7;
            break;
        case 256:
            dtype = 8;
            break;
        case 512:
            dtype = 9;
            break;
        case 1024:
            dtype = 10;
            break;
        case 2048:
            dtype = 11;
            break;
        }

        if (dtype == 6 || dtype == 7) {
            mdist = 3;
        }

        // Facing 2 with dtype 0 starts the shot 50 px lower.
        if (dirShot == 2 && dtype == 0) {
            objectChecked.initShot(dtype, shotX, shotY + 50, 40, player.vars[6], player.vars[7], mdist, speed, range, spin);
        } else {
            objectChecked.initShot(dtype, shotX, shotY, 40, player.vars[6], player.vars[7], mdist, speed, range, spin);
        }

        addActor(objectChecked);

        if (target != null && target.kind == 12) {
            // Shots redirected to a linked actor are not tracked, and mode 512 shots are tracked
            // only when the target's attrs[0] is 6.
            if (hitActor == null && (frameTimer != 512 || target.attrs[0] == 6)) {
                target.trackProjectile(objectChecked);
            }
        }

        int tt = -1;
        switch (frameTimer) {

        case 1:
            tt = 201;
            break;

        case 2:
            tt = 202;
            break;

        case 4:
            tt = 209;
            break;

        case 8:
            tt = 200;
            break;

        case 32:
            tt = 204;
            break;

        case 64:
            tt = 202;
            break;

        case 128:
            tt = 205;
            break;

        case 256:
            tt = 203;
            break;

        case 512:
            tt = 25;
            break;
        }

        if (tt != -1) {
            MapObject mo = allocActor(13);
            int yy = player.y - 74;
            int xx = player.x;
            // The icon normally sits 74 px above the player. Within 32 px of the view's top it
            // drops to player height and moves 40 px toward the screen centre.
            if (yy - cameraY2 - 32 < 0) {
                yy = player.y;
                if (xx - cameraX3 > SCREEN_SIZE >> 1) {
                    xx -= 40;
                } else {
                    xx += 40;
                }
            }
            mo.initEffect(xx, yy, 0, 10, tt, 33);
            addActor(mo);
        }

        // Clearing the charge and leaving phase 1 keeps the shot from firing again next frame.
        phaseTimer = 0;
        phase2 = 2;
    }

    private static void interpolate(int xit, int alt, int yit, int wint, int dlt) {
        // phaseTimer == dlt yields (xit, yit) and phaseTimer 0 yields (alt, wint). xit 100, alt 0,
        // dlt 10, phaseTimer 5 gives 50. dlt must be non-zero.
        interpX = (xit * phaseTimer + alt * (dlt - phaseTimer)) / dlt;
        interpY = (yit * phaseTimer + wint * (dlt - phaseTimer)) / dlt;
    }

    static private int interpX, interpY;

    private static void playEffect(int x, int y, int c, boolean r) {
        if (r) {
            SpriteSheet s = spriteSheets[35];
            s.selectPalette(c);
            s.drawCells(0, x, y, 0);
        } else {
            spriteSheets[2].drawCells(25, x, y, 0);
        }
    }

    private static int drawPipsLeft(final Graphics g, final int max) {
        // Draws entries count - 1 down to max + 1, each 2 px above the last, and returns the
        // position after the last pip.
        int x = Layout4.pipBaseY, i = count - 1;
        while (i > max) {
            playEffect(Layout4.leftPipX, x, byteBufferL[i], false);
            i--;
            x -= 2;
        }
        return x;
    }

    private static int drawPipsRight(final Graphics g, final int max) {
        // Draws entries 0 to max - 1, each 2 px above the last, with each byte as the palette.
        int x = Layout4.pipBaseY, i = 0;
        while (i < max) {
            playEffect(Layout4.rightPipX, x, byteBufferL[i], true);
            i++;
            x -= 2;
        }
        return x;
    }

    private static void enterState(int ss) {
        phase2 = ss;
        switch (ss) {

        case 0:
            int sound = 10;
            playSound(sound, false);
            phaseTimer = 5;
            break;

        case 2:
        case 3:
            phaseTimer = 5;
            break;

        case 4:
            phaseTimer = 4;
            break;

        case 5:
        case 6:
            phaseTimer = 10;
            break;

        case 1:
            final int ra = nextRandomBelow(100);
            // cameraTable holds 8 shorts per level. Slots 2 and 3 are percent chances for a
            // changed or a repeated value, and 4 and 5 bound queueMark. When the roll fails,
            // queueMark is 0xfff.
            final int i = level << 3;
            // Reads cursorIndex - 1, so this state must only be entered with cursorIndex >= 1.
            if (byteBufferL[cursorIndex] == byteBufferL[cursorIndex - 1]) {
                if (ra < cameraTable[i + 3]) {
                    queueMark = randomRange(cameraTable[i + 4], cameraTable[i + 5]);
                } else {
                    queueMark = 0xfff;
                }
            } else {
                if (ra < cameraTable[i + 2]) {
                    queueMark = randomRange(cameraTable[i + 4], cameraTable[i + 5]);
                } else {
                    queueMark = 0xfff;
                }
            }
            // Timer runs linearly from cameraTable[i + 1] at cursorIndex 0 toward cameraTable[i]
            // as cursorIndex nears count. With 10 and 30, cursorIndex 2 and count 4 it is 30 +
            // (-20) * 2 / 4 = 20. count must be non-zero.
            phaseTimer = (int) cameraTable[i + 1] +
                    (((int) cameraTable[i] - (int) cameraTable[i + 1]) *
                            cursorIndex / count);
            break;

        case 7:
            // Ties count as mode 1 and do not increment lastShownYY.
            if (lastShownY < lastShownX) {
                attackMode = 2;
                sound = 2;
                playSound(sound, false);
            } else {
                attackMode = 1;
                sound = 1;
                playSound(sound, false);
                if (lastShownY > lastShownX) {
                    lastShownYY++;
                }
            }
            break;
        }
    }

    /**
     * Starts at start and scans sprites circularly for kind-27 objects with params[1] < 0,
     * skipping a random 1 to 3 of them before claiming one. With a single free slot the scan wraps
     * until it lands there again. With none the loop never ends, so callers must ensure one
     * exists. facing must be non-negative or the slot still reads as free.
     */
    private static int claimSlot(final int start, final int facing) {
        int i = start;
        int slot = nextRandomBelow(3) + 1;
        MapObject o;
        while (true) {
            o = sprites[i];
            if (o.kind == 27 && o.params[1] < 0) {	// looking for slot
                if (slot == 0) {
                    o.params[1] = (short) facing;
                    return i;
                }
                slot--;
            }
            if (++i >= spriteCount) i = 0;
        }

    }

}
