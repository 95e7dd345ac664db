package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
   @Test
   public void overASaveNewGameAsksFirstThenShowsTheIntroAndStartsLevel0() throws Exception {
      Game.start();
      Game.waitState(4);
      // Options naming a save of level 0, and a save of level 0's second area (slot code 1).
      Game.putRecord("HPHBP_OPTIONS", new byte[] {2, 0, 4, 0, 1, 0, 0});
      Game.putRecord("HPHBP_SAVE", new byte[] {2, 1});
      Game.restart();
      Game.logoToMenu();
      assertEquals(220, Game.menuItem());
      // With a save, the first item asks before starting over it (state 8).
      Game.press(Game.FIRE);
      assertEquals(8, Game.state());
      String question = Play.screen();
      assertTrue(question, question.startsWith("Start a new game?") && question.endsWith("Yes  No\n"));
      // No: back to the menu, the save kept.
      Game.press(Game.RIGHT_SOFT);
      assertEquals(7, Game.state());
      assertArrayEquals(new byte[] {2, 1}, Game.record("HPHBP_SAVE"));
      // Asked again; yes this time.
      Game.press(Game.FIRE);
      Game.press(Game.LEFT_SOFT);
      // The intro: level 0's title and text, on one page.
      assertEquals(10, Game.state());
      assertEquals("Level 1\nLevel 1.\nWalk onto a pad to play a\ngame.\nThe white pad ends the level.\nContinue\n",
            Play.screen());
      Game.press(Game.FIRE);
      Game.waitState(11);
      Play.toPlay();
      // Level 0 starts the player at 200, 200, as MiniGames.START.
      assertEquals(0, Game.get("levelIndex"));
      assertEquals(200, Game.player().x);
      assertEquals(200, Game.player().y);
      // Entering the first area saved the new game over the old one: slot code 0.
      byte[] save = Game.record("HPHBP_SAVE");
      assertTrue(save.length > 2);
      assertEquals(0, save[1]);
      // The options' fourth byte is the saved level: 0, for the new game.
      assertEquals(0, Game.record("HPHBP_OPTIONS")[3]);
   }
}
