package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
   /**
    * On the language menu, where the game leaves actors, map and buffers alone: a 64 by 64 px map
    * with a wall at x 40..47.
    */
   @BeforeClass
   public static void mapWithAWall() {
      // Game.waitState(4) is the language menu, where the map and buffers set below are left
      // alone.
      Game.start();
      Game.waitState(4);
      byte[] map = new byte[64];
      for (int row = 0; row < 8; row++) {
         // Column 5 of each 8-cell row. 64 px over 8 columns gives 8 px cells, so the wall spans x
         // 40..47 on every row.
         map[row * 8 + 5] = 1;
      }
      Game.set("collisionMap", map);
      Game.set("mapWidth", 64);
      Game.set("mapHeightPixels", 64);
      Game.set("collisionCols", 8);
      Game.set("collisionRows", 8);
      // A fresh sprite table, so no actor from an earlier test stays in it.
      GameCanvas.sprites = new Sprite[130];
   }

   private static Sprite actor(int type, int x, int y) {
      Sprite s = new Sprite(type);
      s.setPosition(x, y, 0);
      return s;
   }

   @Test
   public void thePlayerWalksOnAKeyAndStopsAtAWall() {
      Sprite player = actor(0, 20, 20);
      // held over a frame, the frame loop puts it in keyState
      Game.canvas.keyPressed(Game.RIGHT);
      Game.sleep(250);
      player.update();
      // 4 px a frame: 20 + 4 = 24.
      assertEquals(24, player.x);
      assertEquals(1, player.direction());
      for (int i = 0; i < 10; i++) {
         player.update();
      }
      Game.canvas.keyReleased(Game.RIGHT);
      // Ten more frames at 4 px would reach 64. The wall from x 40 holds the player at 36.
      assertEquals(36, player.x);
      assertEquals(20, player.y);
   }

   @Test
   public void anActorSavedIsReadBack() {
      Sprite saved = actor(7, 300, 1000);
      saved.id = 4242;
      saved.state = 2;
      saved.setDirection(3);
      saved.attrs[2] = 9;
      // 16 bytes hold one record. Reselecting at offset 0 before each read rewinds to its start.
      byte[] save = new byte[16];
      GameCanvas.selectBuffer(0, save, 0);
      saved.writeState(null);
      // an actor created while playing: loadScene reads its type, readState the rest
      GameCanvas.selectBuffer(0, save, 0);
      Sprite read = new Sprite(GameCanvas.readByte()).readState(null);
      // one the area file placed reads its record together with the type
      GameCanvas.selectBuffer(0, save, 0);
      Sprite placed = new Sprite(7);
      // A non-zero spawnId makes readState take the type byte itself. The same bytes then serve
      // both paths.
      placed.spawnId = 1;
      placed.readState(null);
      GameCanvas.releaseBuffer();
      GameCanvas.selectBuffer(-1);
      for (Sprite s : new Sprite[] {read, placed}) {
         // 4242, 300 and 1000 don't fit in a byte, so this also checks the wider fields.
         assertArrayEquals(new int[] {7, 4242, 300, 1000, 2, 3, 9},
               new int[] {s.type, s.id, s.x, s.y, s.state, s.direction(), s.attrs[2]});
      }
   }

   @Test
   public void anActorTurnedTowardAnotherFacesIt() {
      Sprite watcher = actor(12, 50, 50);
      Sprite other = actor(12, 90, 40);
      assertTrue(watcher.turnToward(other.x, other.y));
      // (90, 40) lies 40 px right and 10 up, so it is mostly to the right, the same direction 1 a
      // rightward walk gives.
      assertEquals(1, watcher.direction());
      assertTrue(watcher.isFacing(other, watcher.direction()));
      // below, out of the quarter ahead
      assertFalse(watcher.isFacing(actor(12, 60, 90), watcher.direction()));
   }

   @Test
   public void aShotHitsTheActorItTracksWhereverItGoes() {
      Sprite hit = actor(12, 50, 20);
      hit.params[11] = 100;
      Sprite shot = new Sprite(11);
      // kind 3 from (10, 20) to (50, 20), radius 3, 16 px a frame, damage 25
      shot.configure(3, 10, 20, 40, 50, 20, 3, 16000, 25, 0);
      GameCanvas.addActor(shot);
      hit.trackProjectile(shot);
      shot.update();
      // The move comes after the first step, so the shot has to follow the actor rather than the
      // target it was aimed at.
      hit.moveTo(30, 60);
      // At most 10 frames, so a shot that never hits fails the test instead of looping.
      // spriteCount drops to 0 once the shot is removed.
      for (int i = 0; i < 10 && GameCanvas.spriteCount > 0; i++) {
         shot.update();
      }
      assertEquals(0, GameCanvas.spriteCount);
      // it ended within a step of where the actor went
      assertEquals(60, shot.y, 16);
      // 100 less the damage of 25.
      assertEquals(75, hit.params[11]);
      assertEquals(3, hit.params[10]);
   }

   @Test
   public void noClearPathThroughAWall() {
      // From x 36 to 20 the line stays left of the wall at 40.
      assertTrue(Sprite.hasClearPath(actor(12, 36, 60), 20, 20, 0));
      // From x 50 to 20 the line crosses the wall at 40..47.
      assertFalse(Sprite.hasClearPath(actor(12, 50, 20), 20, 20, 0));
   }
}
