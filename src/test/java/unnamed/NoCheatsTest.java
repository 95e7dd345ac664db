package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoCheatsTest {
   @Test
   public void withCheatsOffTheCodesDoNothing() throws Exception {
      Game.toMenu("Enable-Cheats", "OFF");
      Play.type("1337");
      // 1337 did nothing: still on the main menu, state 7.
      assertEquals(7, Game.state());
      Play.type("1234");
      // 1234 opened no level: only level 0, and no " - O" mark on the screen.
      assertEquals(1, Game.get("unlockedLevels"));
      assertFalse(Play.screen().contains(" - O"));
      // 2 moved the cursor up, from New game to About
      assertEquals(224, Game.menuItem());
      Game.press(Game.DOWN);
      Play.newGame();
      // In play the digits are keys: 6 walks right, 8 down; the level goes on.
      Play.type("5678");
      // Still in play with the keys on: no code ended or changed the level.
      assertEquals(13, Game.state());
      assertTrue(Play.flag(Play.KEYS));
      assertEquals(1, Game.get("unlockedLevels"));
      assertTrue(Game.player().x > 200 && Game.player().y > 200);
   }
}
