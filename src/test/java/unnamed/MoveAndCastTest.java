package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MoveAndCastTest {
   @Test
   public void thePlayerWalksFacesAnActorAndCastsAtItByHoldingAndLettingGoOfFire() throws Exception {
      Game.toMenu();
      Play.newGame();
      Sprite player = Game.player();
      Play.hold(Game.RIGHT, 1000);
      assertTrue(player.x > 220);
      assertEquals(200, player.y);
      assertEquals(1, player.direction());
      // 8 walks down as the down arrow does
      int x = player.x;
      Play.hold('8', 500);
      assertEquals(x, player.x);
      assertTrue(player.y > 200);
      assertEquals(2, player.direction());
      // The area data places no actor that answers to an option: one as a script's op 32 would make it, its variant
      // 4 answering to option 3 (a shot), 40 px right of the player.
      Sprite actor;
      synchronized (GameCanvas.class) {
         actor = GameCanvas.allocActor(12);
         actor.moveTo(player.x + 40, player.y);
         actor.attrs[2] = 4;
         actor.params[11] = 100;
         actor.params[13] = 195;
         GameCanvas.addActor(actor);
      }
      // Facing down, it is not aimed at: fire does nothing.
      Game.press(Game.FIRE);
      assertEquals(null, Game.get("target"));
      assertEquals(4, player.state);
      // Facing right it is: its name and the option show, and a tap of fire casts a short shot.
      Game.press(Game.RIGHT);
      assertEquals(actor, Game.get("target"));
      assertTrue(Play.screen().contains("Action 195"));
      Game.press(Game.FIRE);
      long end = System.currentTimeMillis() + 5000;
      while (actor.params[10] != 3 && System.currentTimeMillis() < end) {
         Game.sleep(10);
      }
      int health = actor.params[11];
      assertTrue(health > 76 && health < 100);
      assertEquals(4, player.state);
      // Held, the shot charges (the player casting, aimed at the actor) to its full damage, 24.
      Game.canvas.keyPressed(Game.FIRE);
      Game.sleep(500);
      assertEquals(3, player.state);
      assertEquals(actor.x, player.vars[6]);
      Game.sleep(1500);
      Game.canvas.keyReleased(Game.FIRE);
      end = System.currentTimeMillis() + 5000;
      while (actor.params[11] == health && System.currentTimeMillis() < end) {
         Game.sleep(10);
      }
      assertEquals(health - 24, actor.params[11]);
   }
}
