package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An actor of the scene: the player, the actors an area file places, and what the game spawns
 * while it runs (labels, shots, sparkles, markers). GameCanvas keeps a pool of 130 and calls
 * update once a frame on those in sprites[].
 *
 * Spawn record (/entities.lib, after the opcode byte loadScene has read; opcode 0 is the player,
 * any other opcode T an actor of type T), little-endian:
 *   s16 x, s16 y, s8 facing, s16 id
 * and for a tile of the pairs game (type 27) one more s16: 0 makes it a blast tile, else a plain one
 *
 * Saved state of an area (saveState writes it, loadScene reads it back from buffer slot 0):
 *   s8 type, s16 id, s16 x, s16 y, s16 state, s8 facing, s8 variant
 * An actor the area file placed (spawnId > 0) reads its record together with the type byte; a
 * record that is only the byte -1 means it was gone when the area was saved. For the actors
 * created while playing, loadScene reads the type byte itself and readState reads the rest.
 *
 * Per-actor arrays:
 *   attrs[0]   facing: 0 up, 1 right, 2 down, 3 left (the index into dirX, dirY and keyMasks)
 *   attrs[2]   variant (the row of actionFlags); for the player its health, 0..100
 *   params[0]  the weight of what the player lifts (32 when it has none)
 *   params[1]  type 27: the group two matching tiles share (-1 until the board is dealt)
 *   params[2]  type 27: 0 for a blast tile
 *   params[2..3] what the player chases: the progress that catches it and its drift (60 and
 *              40 when unset); what it picks up: the script that starts and the counter it adds to
 *   params[4..7] type 11: kind, hit radius, speed (1/1000 px a frame) and damage
 *   params[10] the last option or shot kind that reached the actor (-1: none)
 *   params[11] health of a type 12 actor, 0..100
 *   params[13] text id of the actor's name, shown when the player faces it
 *   params[19] id of the actor a type 12 actor takes with it when removed (-1: none)
 *   vars[0..1] position in 1/64 px; update takes x and y written directly as the new position
 *   vars[2]    height above the ground, vars[3..5] speed on x, y, height, vars[6..8] how much
 *              of that speed is lost each frame, vars[9] gravity (all in 1/64 px)
 *   vars[11..12] the point a type 12 actor walks to, or a shot flies to
 *   For the player, vars[4] is the option being cast, vars[6..7] the aim point, vars[10] the
 *   upgrades it has learnt; GameCanvas keeps the others it uses there.
 *
 * Drawing: the player draws from sheet 1, animations 0..3 standing and 4..7 walking (one per
 * facing), 12..15 aiming. Other actors draw from sheet 18 and start with the animation of their
 * type (200: 29, 201: 30); a type 27 tile shows entry 0 of its animation face down and entry
 * 1 + group face up. Type 13 is a text label, type 202 draws from the sheet its script names.
 * One entry is shown per frame, and animations loop.
 */
final class Sprite {
   /** Counted up once when the game thread starts, as TileRenderer.count is. */
   static int count;

   /** Unit steps of the four facings. */
   static final int[] dirX = {0, 1, 0, -1};
   /**
    * Screen y grows downward, so facing 0 (up) steps y by -1.
    */
   static final int[] dirY = {-1, 0, 1, 0};

   /** Keys of the four facings: UP or 2, RIGHT or 6, DOWN or 8, LEFT or 4. */
   static final int[] keyMasks = {1028, 8256, 2304, 4112};

   /** The point one step in front of an actor, per facing. */
   static final int[] dirOffsetX = {0, 24, 0, -24};
   /**
    * A point 24 px ahead along the facing.
    */
   static final int[] dirOffsetY = {-24, 0, 24, 0};

   /**
    * The options (bit n for option n of the focus menu) an actor answers to, by variant and
    * state. Variant 0 answers to none; variant v answers to option v - 1 in state 0.
    */
   static final short[][] actionFlags = new short[17][16];

   /** Hides the direction hints GameCanvas draws around the player; nothing sets it here. */
   static boolean hintsHidden;

   /** Frame bounds {left, top, right, bottom} of each animation of sheets 1 and 18. */
   private static int[][] playerFrames;
   private static int[][] actorFrames;

   private static final int PLAYER_SHEET = 1;
   private static final int ACTOR_SHEET = 18;
   /** Walking speed of the player, 4 px a frame in 1/64 px. */
   private static final int WALK = 4 << 6;
   /** How far (up and across) the player looks for an actor to face. */
   private static final int REACH = 64;

   static {
      for (int v = 1; v < actionFlags.length; v++) {
         // Variant 3 answers to option 2 (bit 4) in state 0. Variant 16 gives bit 15, which is
         // negative as a short, and options() masks it with 0xFFFF.
         actionFlags[v][0] = (short) (1 << (v - 1));
      }
   }

   int type;
   int id;
   /** 1 + the actor's place among the saved actors of its area file; 0 for the others. */
   int spawnId;
   int x;
   int y;
   int state;
   int animation;
   /** The entry of the animation shown. */
   int frame;
   /** A label's frames to live; otherwise set by GameCanvas. */
   int timer;
   /** A label's rise in px a frame; otherwise set by GameCanvas. */
   int phase;
   int flags;
   /**
    * 0: drawn first, unsorted (types 3 and 15 are painted into the back buffer instead), 1:
    * sorted by position, 2: on top.
    */
   int layer;
   /** The transform the sheet draws with. */
   int transform;
   int sheetIndex;

   byte[] attrs;
   short[] params;
   int[] vars;

   /** The player's target (setTargeted); a highlighted tile. */
   private boolean targeted;
   private boolean highlighted;
   /** The actor a sparkle follows, or a shot flies at. */
   private Sprite linked;
   private boolean walking;
   /** A label's text; the name an actor shows. */
   private ByteBuffer text;
   private int anchor;
   /** The options last put in the focus bar. */
   private int focusMask;
   private final int[] box = new int[4];

   Sprite(int type) {
      setType(type);
   }

   /** Makes this a fresh actor of the given type. */
   void setType(int type) {
      this.type = type;
      id = 0;
      spawnId = 0;
      x = 0;
      y = 0;
      // The player starts in state 4, the state in which it walks and takes options.
      state = type == 0 ? 4 : 0;
      frame = 0;
      timer = 0;
      phase = 0;
      flags = 0;
      transform = 0;
      // Fresh arrays, so an actor reused from the pool keeps nothing of its earlier life. dispose
      // sets them to null.
      attrs = new byte[8];
      params = new short[26];
      vars = new int[16];
      // -1 means no option or shot has reached the actor yet.
      params[10] = -1;
      // a tile of the pairs game gets its group when the board is dealt; -1: none yet
      params[1] = (short) (type == 27 ? -1 : 0);
      // a type 12 actor takes the actor with this id with it when it goes; -1: none
      params[19] = -1;
      targeted = false;
      highlighted = false;
      linked = null;
      walking = false;
      text = null;
      focusMask = 0;
      switch (type) {
      case 0:
         sheetIndex = PLAYER_SHEET;
         break;
      case 13:
         // A label draws text rather than a sheet, and sheet() gives null for -1.
         sheetIndex = -1;
         break;
      default:
         sheetIndex = ACTOR_SHEET;
      }
      switch (type) {
      case 200:
         animation = 29;
         break;
      case 201:
         animation = 30;
         break;
      case 202:
         animation = 0;
         break;
      default:
         // Every other type starts with the animation of its own number.
         animation = type;
      }
      switch (type) {
      case 3:
      case 15:
         layer = 0;
         break;
      case 11:
      case 13:
      case 201:
         layer = 2;
         break;
      default:
         layer = 1;
      }
   }

   /** Reads the actor's spawn record. */
   Sprite load(GameCanvas unused) {
      // The reads follow the record order (x, y, facing, id) and must stay in step with it.
      int px = GameCanvas.readShort();
      int py = GameCanvas.readShort();
      moveTo(px, py);
      attrs[0] = GameCanvas.readByte();
      id = GameCanvas.readShort();
      if (type == 27) {
         // The extra s16 exists only for type 27 tiles.
         params[2] = GameCanvas.readShort();
      }
      return this;
   }

   /** Whether the actor is kept with its area when the game saves it. */
   boolean isSaved() {
      switch (type) {
      case 0:
      case 11:
      case 13:
         return false;
      case 5:
         // a tutorial marker is not part of the area
         return phase != 2;
      default:
         // loadScene reads the type of a saved actor as a signed byte
         return type < 128;
      }
   }

   void writeState(GameCanvas unused) {
      // The field order must match readState. Each value is cut to 16 bits or 8 bits, so x, y or a
      // state outside -32768..32767 wraps.
      GameCanvas.writeByte((byte) type);
      GameCanvas.writeShort((short) id);
      GameCanvas.writeShort((short) x);
      GameCanvas.writeShort((short) y);
      GameCanvas.writeShort((short) state);
      GameCanvas.writeByte(attrs[0]);
      GameCanvas.writeByte(attrs[2]);
   }

   /** Reads back the state writeState wrote. */
   Sprite readState(GameCanvas unused) {
      // Only actors the area file placed read their type byte here. A negative byte means the
      // actor was gone, so it is removed and nothing more is read.
      if (spawnId > 0 && GameCanvas.readByte() < 0) {
         GameCanvas.removeActor(this);
         return this;
      }
      // For any other actor, loadScene has already read the type byte.
      id = GameCanvas.readShort();
      int px = GameCanvas.readShort();
      int py = GameCanvas.readShort();
      moveTo(px, py);
      state = GameCanvas.readShort();
      attrs[0] = GameCanvas.readByte();
      attrs[2] = GameCanvas.readByte();
      return this;
   }

   /** Starts its animation from the first entry, now that its sheet is loaded. */
   void prepare() {
      frame = 0;
   }

   /** Drops the arrays of an actor left behind with its area. */
   void dispose() {
      // Null arrays mark the actor as gone: update, fly and the type 200 sparkle all test attrs
      // for null.
      attrs = null;
      params = null;
      vars = null;
      linked = null;
      text = null;
   }

   /** A type 200 sparkle follows s, and a shot flies at it. */
   void linkTo(Sprite s) {
      linked = s;
   }

   /** The shot flies at this actor wherever it goes. */
   void trackProjectile(Sprite shot) {
      shot.linkTo(this);
   }

   void update() {
      switch (type) {
      case 0:
         act();
         break;
      case 11:
         fly();
         break;
      case 200:
         if (linked != null) {
            if (linked.attrs == null) {
               // the actor it followed is gone
               GameCanvas.removeActor(this);
            } else {
               moveTo(linked.x, linked.y);
            }
         } else if (isAnimationDone()) {
            GameCanvas.removeActor(this);
         }
         break;
      case 201:
         Sprite t = GameCanvas.target;
         if (t != null) {
            int[] b = t.getHitBounds(true);
            // Sits at the top of the target's raised box, or at its position when the target has
            // no measured box.
            moveTo(t.x, b != null ? b[1] : t.y);
         }
         break;
      case 12:
         walk();
         move();
         break;
      default:
         move();
      }
      // removeActor drops the arrays of the actor it takes away
      if (attrs != null) {
         animate();
      }
   }

   /**
    * Runs the actor's animation for one frame and a label's life (state 15 runs only this, on
    * the countdown labels).
    */
   void animate() {
      if (type == 13) {
         // A label rises by phase px a frame and lives life + 1 frames. With life 10, it is
         // removed on the 11th call.
         y -= phase;
         if (--timer < 0) {
            GameCanvas.removeActor(this);
         }
         return;
      }
      int n = entryCount();
      // a tile keeps the entry setRevealed chose
      if (n > 0 && type != 27) {
         // Loops the animation: with 4 entries, frame runs 0, 1, 2, 3, 0.
         frame = (frame + 1) % n;
      }
   }

   /** The player: walks, faces what is near, and runs the option it casts. */
   private void act() {
      if (GameCanvas.flyingOut) {
         // flying out at the end of a chapter: up and down change speed
         GameCanvas.updateFlyOut();
         return;
      }
      if (state == 3) {
         cast();
         return;
      }
      if (state != 4) {
         return;
      }
      // Takes over any x and y written directly since the last frame before walking from vars.
      sync();
      int dir = -1;
      // When several direction keys are held, the first facing in the order up, right, down, left
      // wins.
      for (int d = 0; d < 4 && dir < 0; d++) {
         if ((GameCanvas.keyState & keyMasks[d]) != 0) {
            dir = d;
         }
      }
      if (dir < 0) {
         // With no key held, the player shows the standing animation (0..3) of its current facing.
         look(attrs[0]);
      } else {
         attrs[0] = (byte) dir;
         // The wanted step is WALK = 4 << 6 = 256, that is, 4 px. resolveMove leaves the reachable
         // point in movedX and movedY.
         GameCanvas.resolveMove(vars[0], vars[1], vars[0] + dirX[dir] * WALK,
               vars[1] + dirY[dir] * WALK);
         vars[0] = GameCanvas.movedX;
         vars[1] = GameCanvas.movedY;
         // The >> 6 turns 1/64 px into px, so 1280 >> 6 gives 20.
         x = vars[0] >> 6;
         y = vars[1] >> 6;
         // The walking animations 4..7 match facings 0..3.
         look(4 + dir);
      }
      focus();
   }

   private void look(int anim) {
      if (animation != anim) {
         setAnimation(anim);
      }
   }

   /**
    * Makes the nearest actor ahead that answers to an option the player's target, and puts its
    * name and options in the focus bar.
    */
   private void focus() {
      Sprite best = null;
      // Only actors closer than REACH by |dx| + |dy| count. Because the test is strict, a tie
      // keeps the earlier actor in sprites[].
      int bestDistance = REACH;
      for (int i = 0; i < GameCanvas.spriteCount; i++) {
         Sprite s = GameCanvas.sprites[i];
         if (s != this && s.options() != 0 && isFacing(s, attrs[0])) {
            int d = Math.abs(s.x - x) + Math.abs(s.y - y);
            if (d < bestDistance) {
               best = s;
               bestDistance = d;
            }
         }
      }
      Sprite old = GameCanvas.target;
      int mask = best == null ? 0 : best.options();
      // The focus bar is updated only when the target or its options change, not every frame.
      if (best != old || mask != focusMask) {
         if (old != null && old != best) {
            old.setTargeted(false);
         }
         GameCanvas.target = best;
         focusMask = mask;
         if (best != null) {
            best.setTargeted(true);
         }
         // The text id is -1 when nothing is targeted.
         GameCanvas.setFocusText(best == null ? -1 : best.params[13], mask);
      }
   }

   /** The options this actor answers to now. */
   private int options() {
      int variant = attrs[2];
      // A variant or state outside the table answers to nothing instead of throwing.
      if (variant < 0 || variant >= actionFlags.length || state < 0 || state >= actionFlags[variant].length) {
         return 0;
      }
      // The & 0xFFFF keeps bit 15 from spreading into a negative mask.
      return actionFlags[variant][state] & 0xFFFF;
   }

   /**
    * The player's context action: the given option of the focus menu on its target. Options 0 and 14
    * chase the target (14 with the meter), 12 pushes a type 12 actor away or lifts anything else, 8
    * picks it up, and 2, 3, 5, 11, 15, 16 charge a shot (modes 32, 1, 128, 2, 4, 256). Any other
    * option only reaches the target (trigger).
    */
   void selectOption(int option) {
      Sprite t = GameCanvas.target;
      if (t == null || state != 4) {
         return;
      }
      switch (option) {
      case 0:
      case 14:
         // a chase needs the progress that catches the target and how far the target drifts
         if (t.params[2] <= 0) {
            t.params[2] = 60;
         }
         if (t.params[3] <= 0) {
            t.params[3] = 40;
         }
         GameCanvas.startChase();
         break;
      case 12:
         // what is lifted needs a weight
         if (t.type != 12 && t.params[0] == 0) {
            t.params[0] = 32;
         }
         // State 6 marks the target as held, and setState and reset put it back to 0.
         t.setState(6);
         if (t.type == 12) {
            GameCanvas.startPush();
         } else {
            GameCanvas.startLift();
         }
         break;
      case 8:
         GameCanvas.startPickUp();
         break;
      case 2:
         GameCanvas.setMode(32);
         break;
      case 3:
         GameCanvas.setMode(1);
         break;
      case 5:
         GameCanvas.setMode(128);
         break;
      case 11:
         GameCanvas.setMode(2);
         break;
      case 15:
         GameCanvas.setMode(4);
         break;
      case 16:
         GameCanvas.setMode(256);
         break;
      default:
         // A trigger starts no cast, so the player stays in state 4.
         t.trigger((short) option, (short) 0);
         return;
      }
      // cast reads the option from vars[4], and state 3 makes act call cast every frame.
      vars[4] = option;
      state = 3;
   }

   /** One frame of the option being cast; each ends by putting the player back in state 4. */
   private void cast() {
      int option = vars[4];
      Sprite t = GameCanvas.target;
      if (t == null && (option == 0 || option == 14 || option == 12)) {
         // the target went away
         endCast();
         return;
      }
      switch (option) {
      case 0:
      case 14:
         GameCanvas.updateChase(option == 14);
         break;
      case 12:
         if (t.type == 12) {
            GameCanvas.updatePush();
         } else {
            GameCanvas.updateAim();
         }
         break;
      case 8:
         GameCanvas.updatePickUp();
         break;
      default:
         GameCanvas.updatePlayer();
      }
   }

   private void endCast() {
      GameCanvas.clearFlag(1);
      GameCanvas.centerOnPlayer(false);
      setState(4);
   }

   /**
    * Stops what the actor is doing: the player ends a cast and shows animation 4 * mode + facing
    * (0 standing); any other actor stops moving and shows animation mode.
    */
   void setMode(int mode) {
      if (type == 0) {
         if (state == 3) {
            // A target held by option 12 is let go before the cast ends.
            if (vars[4] == 12 && GameCanvas.target != null) {
               GameCanvas.detachTarget();
            }
            endCast();
         }
         // For example, mode 1 with facing 2 (down) shows animation 6.
         setAnimation(4 * mode + attrs[0]);
      } else {
         vars[3] = 0;
         vars[4] = 0;
         vars[5] = 0;
         walking = false;
         setAnimation(mode);
      }
   }

   /** Puts the actor back at rest on the ground; release also ends its being the target. */
   void reset(boolean release) {
      vars[2] = 0;
      vars[3] = 0;
      vars[4] = 0;
      vars[5] = 0;
      if (state == 6) {
         state = 0;
      }
      if (release) {
         targeted = false;
      }
   }

   /**
    * An option or a shot of kind action reaches the actor with damage: the action is kept in
    * params[10] for the area's scripts, and the damage comes off the actor's health.
    */
   void trigger(short action, short damage) {
      params[10] = action;
      if (type == 0) {
         // Health is read unsigned and stops at 0: 30 with damage 50 gives 0.
         attrs[2] = (byte) Math.max(0, (attrs[2] & 255) - damage);
      } else {
         params[11] = (short) Math.max(0, params[11] - damage);
      }
   }

   /** Adds to the player's health, kept within 0..100. */
   void addHealth(int amount) {
      // For example, 90 + 25 gives 100, and 10 - 25 gives 0.
      attrs[2] = (byte) Math.max(0, Math.min(100, (attrs[2] & 255) + amount));
   }

   /** Gives the player the upgrades whose bits are in mask (vars[10]). */
   void addUpgrades(int mask) {
      vars[10] |= mask;
   }

   void setState(int newState) {
      // a target held by the cast is let go when the player stops casting
      Sprite t = GameCanvas.target;
      if (type == 0 && state == 3 && newState != 3 && t != null && t.state == 6) {
         t.state = 0;
      }
      state = newState;
      if (type == 0 && newState == 4) {
         // Back in state 4, the player shows the standing animation of its facing.
         setAnimation(attrs[0]);
      }
   }

   void setTimer(int t) {
      timer = t;
   }

   void moveTo(int x, int y) {
      this.x = x;
      this.y = y;
      // vars[0..1] hold the same point in 1/64 px, so x 20 gives 1280.
      vars[0] = x << 6;
      vars[1] = y << 6;
   }

   void setPosition(int x, int y, int dir) {
      moveTo(x, y);
      setDirection(dir);
   }

   int direction() {
      return attrs[0];
   }

   void setDirection(int dir) {
      attrs[0] = (byte) dir;
   }

   /** Faces the point; true when the facing changed. */
   boolean turnToward(int tx, int ty) {
      int dx = tx - x;
      int dy = ty - y;
      if (dx == 0 && dy == 0) {
         return false;
      }
      // quarters 0 right, 1 up, 2 left, 3 down
      int facing = (5 - GameCanvas.angleToDirectionIndex(4, dx, dy)) & 3;
      if (facing == attrs[0]) {
         return false;
      }
      attrs[0] = (byte) facing;
      return true;
   }

   /** Whether s lies in the quarter ahead of facing dir. */
   boolean isFacing(Sprite s, int dir) {
      if (dir < 0 || dir > 3) {
         return false;
      }
      int dx = s.x - x;
      int dy = s.y - y;
      // along is the distance ahead and across the sideways offset, and the quarter is where
      // |across| <= along. For facing 1 (right) and s at (+10, +4), along is 10 and across is -4,
      // so the result is true.
      int along = dx * dirX[dir] + dy * dirY[dir];
      int across = dx * dirY[dir] - dy * dirX[dir];
      return along > 0 && Math.abs(across) <= along;
   }

   /** Whether nothing of the map, nor an actor of the given mask, lies between (x, y) and s. */
   static boolean hasClearPath(Sprite s, int x, int y, int mask) {
      return !GameCanvas.isBlocked(x, y, s.x, s.y, mask);
   }

   /** A type 12 actor walks to the point. */
   void setTarget(int tx, int ty) {
      vars[11] = tx;
      vars[12] = ty;
      walking = true;
   }

   /** Two px a frame toward the walk target, stopping at a wall. */
   private void walk() {
      if (!walking) {
         return;
      }
      int dx = vars[11] - x;
      int dy = vars[12] - y;
      // The larger axis distance decides. Within 2 px, the actor snaps to the point and stops.
      int d = Math.max(Math.abs(dx), Math.abs(dy));
      if (d <= 2) {
         moveTo(vars[11], vars[12]);
         walking = false;
         return;
      }
      turnToward(vars[11], vars[12]);
      // Moves at most 2 px on the longer axis: dx 10 and dy 5 give a step of (2, 1).
      int nx = x + dx * 2 / d;
      int ny = y + dy * 2 / d;
      // A blocked step ends the walk; the actor does not slide along the wall.
      if (GameCanvas.isLineBlocked(x, y, nx, ny, 1)) {
         walking = false;
      } else {
         moveTo(nx, ny);
      }
   }

   /** Lifts the actor: height and upward speed, in 1/64 px. */
   void setOffset(int height, int climb) {
      vars[2] = height;
      vars[5] = climb;
   }

   /** One frame of the motion in vars[2..9]. */
   private void move() {
      int[] v = vars;
      // An actor at rest on the ground skips the frame, so any position set directly stays as it
      // is.
      if (v[2] == 0 && v[3] == 0 && v[4] == 0 && v[5] == 0) {
         return;
      }
      // This must run before the speeds are added, so that a position written directly is the
      // starting point.
      sync();
      v[0] += v[3];
      v[1] += v[4];
      v[2] += v[5];
      v[3] = slow(v[3], v[6]);
      v[4] = slow(v[4], v[7]);
      // Gravity acts only on the height speed. A climb of 128 with no loss and gravity 16 becomes
      // 112.
      v[5] = slow(v[5], v[8]) - v[9];
      if (v[2] <= 0) {
         // on the ground
         v[2] = 0;
         // Landing cancels only downward speed, so a lift that starts upward from the ground still
         // rises.
         if (v[5] < 0) {
            v[5] = 0;
         }
      }
      x = v[0] >> 6;
      y = v[1] >> 6;
   }

   private static int slow(int speed, int loss) {
      // Brings speed toward 0 without crossing it: 100 with a loss of 30 gives 70, and 20 with a
      // loss of 30 gives 0.
      return speed > 0 ? Math.max(0, speed - loss) : Math.min(0, speed + loss);
   }

   /** Takes x and y written directly (scripts, GameCanvas) as the position. */
   private void sync() {
      // Only a change in whole px resets vars, so a moving actor keeps its sub-pixel part.
      if (vars[0] >> 6 != x) {
         vars[0] = x << 6;
      }
      if (vars[1] >> 6 != y) {
         vars[1] = y << 6;
      }
   }

   /**
    * Type 13, a text label: text textId at (x, y), drawn at a MIDP anchor; it rises rise px and
    * lives life frames.
    */
   void init(int x, int y, int rise, int life, int textId, int anchor) {
      moveTo(x, y);
      phase = rise;
      timer = life;
      // With null, a new text is made for the label.
      text = UiKit.getText(textId, null);
      this.anchor = anchor;
   }

   /** Puts the number after a label's text. */
   void setValue(short value) {
      // Needs the text that init or paintLabel sets.
      text.appendNumber(value);
   }

   /**
    * Type 11, a shot of the given kind from (x, y) at height z to (tx, ty): it flies speed/1000
    * px a frame and hits within radius px of the point, or the actor it tracks, with damage.
    * Shots fly straight; spin is not used.
    */
   void configure(int kind, int x, int y, int z, int tx, int ty, int radius, int speed, int damage,
         int spin) {
      params[4] = (short) kind;
      moveTo(x, y);
      // z is given in px, and vars[2] holds it in 1/64 px.
      vars[2] = z << 6;
      vars[11] = tx;
      vars[12] = ty;
      params[5] = (short) radius;
      params[6] = (short) speed;
      params[7] = (short) damage;
   }

   private void fly() {
      // The tracked actor was removed, so the shot flies on to its fixed point.
      if (linked != null && linked.attrs == null) {
         linked = null;
      }
      int tx = linked != null ? linked.x : vars[11];
      int ty = linked != null ? linked.y : vars[12];
      int dx = tx - x;
      int dy = ty - y;
      int d = GameCanvas.integerSqrt(dx * dx + dy * dy);
      // The speed is in 1/1000 px a frame, with at least 1 px: 2500 gives 2 px, and the short's
      // maximum of 32767 gives 32 px.
      int step = Math.max(1, params[6] / 1000);
      // Hitting within one step means a fast shot cannot pass over the point. Past this test d >
      // step >= 1, so the division below never divides by 0.
      if (d <= Math.max(step, params[5])) {
         // An untracked shot hits the first actor whose box holds the point, or nothing at all.
         Sprite hit = linked != null ? linked : actorAt(tx, ty);
         if (hit != null) {
            hit.trigger(params[4], params[7]);
         }
         GameCanvas.removeActor(this);
         return;
      }
      moveTo(x + dx * step / d, y + dy * step / d);
   }

   /** The first actor (not a shot or label) whose box holds the point. */
   private Sprite actorAt(int px, int py) {
      for (int i = 0; i < GameCanvas.spriteCount; i++) {
         Sprite s = GameCanvas.sprites[i];
         int[] b;
         if (s.type != 11 && s.type != 13 && (b = s.getHitBounds(true)) != null
               && px >= b[0] && px < b[2] && py >= b[1] && py < b[3]) {
            return s;
         }
      }
      return null;
   }

   void setTargeted(boolean targeted) {
      this.targeted = targeted;
   }

   void setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
   }

   /** A tile shows its face (entry 1 + group) or its back (entry 0). */
   void setRevealed(boolean revealed) {
      if (type == 27) {
         // Group 3 shows entry 4, and animate leaves a tile's frame as set here.
         frame = revealed ? 1 + params[1] : 0;
      }
   }

   void setAnimation(int anim) {
      animation = anim;
      frame = 0;
   }

   void setSequence(int anim, int entry) {
      animation = anim;
      frame = entry;
   }

   /** Whether the animation shows its last entry (always, for an actor with nothing to show). */
   boolean isAnimationDone() {
      int n = entryCount();
      // frame wraps to 0 after the last entry, so a looping animation counts as done for one frame
      // of each loop.
      return n == 0 || frame >= n - 1;
   }

   /** Requests the sheet the actor draws from (flag 0x40), for the next load. */
   void requestSheets() {
      TileRenderer r = sheet();
      if (r != null) {
         r.flags |= 0x40;
      }
   }

   /** Measures sheet 1 once it has loaded. */
   static void setupPrimaryFrames() {
      playerFrames = measure(GameCanvas.spriteSheets[PLAYER_SHEET]);
   }

   /** Measures sheet 18 once it has loaded. */
   static void setupSecondaryFrames() {
      actorFrames = measure(GameCanvas.spriteSheets[ACTOR_SHEET]);
   }

   /** The bounds of the first entry's frame of each animation, relative to the actor's position. */
   private static int[][] measure(TileRenderer r) {
      // seqStart has one element more than there are animations.
      int n = r.seqStart == null ? 0 : r.seqStart.length - 1;
      int[][] frames = new int[n][];
      for (int a = 0; a < n; a++) {
         if (r.getEntryCount(a) > 0) {
            int[] b = r.measureFrame(r.getEntryFrame(a, 0), 0, 0, 0);
            // a frame without cells leaves the box inverted
            if (b[0] <= b[2]) {
               frames[a] = new int[] {b[0], b[1], b[2], b[3]};
            }
         }
      }
      return frames;
   }

   private TileRenderer sheet() {
      TileRenderer[] sheets = GameCanvas.spriteSheets;
      return sheetIndex >= 0 && sheetIndex < sheets.length ? sheets[sheetIndex] : null;
   }

   /** Entries of the animation, 0 while the sheet or the animation is missing. */
   private int entryCount() {
      TileRenderer r = sheet();
      // Flag 0x80 marks a loaded sheet. Until it is set, nothing is animated or drawn.
      if (r == null || (r.flags & 0x80) == 0 || r.seqStart == null || animation < 0
            || animation >= r.seqStart.length - 1) {
         return 0;
      }
      return r.getEntryCount(animation);
   }

   /**
    * The box {left, top, right, bottom} of the actor's frame, lifted by its height when raised,
    * or null (only sheets 1 and 18 are measured). The array is the actor's own, reused.
    */
   int[] getHitBounds(boolean raised) {
      int[][] frames = sheetIndex == PLAYER_SHEET ? playerFrames
            : sheetIndex == ACTOR_SHEET ? actorFrames : null;
      if (frames == null || animation < 0 || animation >= frames.length
            || frames[animation] == null) {
         return null;
      }
      int[] b = frames[animation];
      // The height is in 1/64 px, so a raised box moves up by vars[2] >> 6 px.
      int top = raised ? y - (vars[2] >> 6) : y;
      box[0] = x + b[0];
      box[1] = top + b[1];
      box[2] = x + b[2];
      box[3] = top + b[3];
      // The same array is returned on every call, and getBounds changes it too, so callers copy it
      // if it must outlive the next call.
      return box;
   }

   /** The ground the actor blocks (the bottom 8 px of its box), or null when it blocks nothing. */
   int[] getBounds() {
      switch (type) {
      case 0:
      case 5:
      case 7:
      case 200:
         return null;
      }
      // Only sorted actors (layer 1) block. Ground actors, shots, labels and markers on top do
      // not.
      if (layer != 1 || getHitBounds(false) == null) {
         return null;
      }
      // Keeps the bottom 8 px only: a box spanning y 30..60 blocks 52..60.
      box[1] = Math.max(box[1], box[3] - 8);
      return box;
   }

   void paint(Graphics g) {
      int sx = x - GameCanvas.viewLeft;
      // Raised actors draw higher by their height.
      int sy = y - GameCanvas.viewTop - (vars[2] >> 6);
      if (type == 13) {
         UiKit.setGraphics(g);
         UiKit.setFont(GameCanvas.font);
         UiKit.drawText(text, sx, sy, anchor);
         return;
      }
      // the focus marker shows over the player's target
      if (type == 201 && (GameCanvas.target == null || !GameCanvas.target.targeted)) {
         return;
      }
      int n = entryCount();
      if (n == 0) {
         return;
      }
      TileRenderer.setGraphics(g);
      // frame % n keeps an entry set by setSequence or setRevealed within the animation.
      sheet().drawEntry(animation, frame % n, sx, sy, transform);
      int[] b;
      if (highlighted && (b = getHitBounds(true)) != null) {
         g.setColor(0xFFFFFF);
         g.drawRect(b[0] - GameCanvas.viewLeft, b[1] - GameCanvas.viewTop, b[2] - b[0],
               b[3] - b[1]);
      }
   }

   /**
    * Paints a scenery actor into the back buffer while the region (rx, ry, rw, rh) is redrawn,
    * when its position lies within (minX, minY)..(maxX, maxY).
    */
   void draw(Graphics g, int rx, int ry, int rw, int rh, int minX, int minY, int maxX, int maxY) {
      // The bounds are half-open, so an actor exactly at maxX or maxY is left out.
      if (x >= minX && x < maxX && y >= minY && y < maxY) {
         paint(g);
      }
   }

   /** The health bar of a type 12 actor. */
   void paintStatus(Graphics g) {
      paintBar(g, params[11]);
   }

   /** The player's health bar. */
   void paintOverlay(Graphics g) {
      paintBar(g, attrs[2] & 255);
   }

   /** The actor's name over its health bar. */
   void paintLabel(Graphics g) {
      text = UiKit.getText(params[13], text);
      UiKit.setGraphics(g);
      UiKit.setFont(GameCanvas.font);
      UiKit.drawText(text, x - GameCanvas.viewLeft, top() - GameCanvas.viewTop - 8,
            Graphics.HCENTER | Graphics.BOTTOM);
   }

   /** A 32 by 4 px bar over the actor, filled to value out of 100. */
   private void paintBar(Graphics g, int value) {
      int bx = x - GameCanvas.viewLeft - 16;
      int by = top() - GameCanvas.viewTop - 6;
      g.setColor(0);
      g.fillRect(bx, by, 32, 4);
      g.setColor(0xFF0000);
      // The value is held to 0..100: 45 fills 32 * 45 / 100 = 14 px.
      g.fillRect(bx, by, 32 * Math.min(100, Math.max(0, value)) / 100, 4);
   }

   private int top() {
      int[] b = getHitBounds(true);
      // Without a measured box, the top is the position raised by the height.
      return b != null ? b[1] : y - (vars[2] >> 6);
   }
}
