package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

public class MoveAndCastTest {
   @Test
   public void thePlayerWalksUpToTheTargetAndCastsAtItByTappingAndHoldingFireTillItFalls() throws Exception {
      Game.toMenu();
      Play.newGame();
      Sprite player = Game.player();
      // The target stands 80 px above the start, out of reach; 2 walks up as the up arrow does, and near it the
      // player aims at it: its name shows.
      assertNull(Game.get("target"));
      Play.walk('2', 176);
      assertEquals(200, player.x);
      assertEquals(0, player.direction());
      Sprite target = (Sprite) Game.get("target");
      assertEquals(12, target.type);
      assertTrue(Play.screen().contains("Target"));
      // A script's property 0 is the player's state: setting it names the target and leaves the target's state be.
      int targetState = target.state;
      assertTrue(targetState != player.state);
      // setProperty is private: it is called by reflection, under the class lock, between frames.
      Method setProperty = GameCanvas.class.getDeclaredMethod("setProperty", int.class, int.class, int.class, int.class);
      setProperty.setAccessible(true);
      synchronized (GameCanvas.class) {
         setProperty.invoke(null, 0, target.id, 0, player.state);
      }
      assertEquals(targetState, target.state);
      // A tap of fire casts a short shot.
      Game.press(Game.FIRE);
      // params[10] at 3 marks the short shot's hit.
      MiniGames.waitUntil("short shot", () -> target.params[10] == 3);
      int health = target.params[11];
      // The short shot leaves health above 24, so one full shot of 24 does not bring the target
      // down but two do.
      assertTrue(health > 24 && health < 48);
      assertEquals(4, player.state);
      // Held, the shot charges (the player casting, aimed at the target) and goes at its full damage, 24.
      Game.canvas.keyPressed(Game.FIRE);
      // Half a second held is long enough for the cast to start: state 3 is casting, 4 the shot
      // gone.
      Game.sleep(500);
      assertEquals(3, player.state);
      // While casting, the player's vars[6] holds the x of the target it aims at.
      assertEquals(target.x, player.vars[6]);
      MiniGames.waitUntil("shot", () -> player.state == 4);
      Game.canvas.keyReleased(Game.FIRE);
      MiniGames.waitUntil("hit", () -> target.params[11] != health);
      assertEquals(health - 24, target.params[11]);
      // Another full shot brings it down: the level's script takes it away and says so.
      Game.canvas.keyPressed(Game.FIRE);
      MiniGames.waitUntil("cast", () -> player.state == 3);
      MiniGames.waitUntil("shot", () -> player.state == 4);
      Game.canvas.keyReleased(Game.FIRE);
      // The level's script shows text 328 as the target falls.
      MiniGames.dialog(328);
      assertNull(GameCanvas.findActorById(target.id));
      assertNull(Game.get("target"));
   }
}
