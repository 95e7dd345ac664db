package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LevelSelectTest {
   @Test
   public void theLevelSelectOffersOnlyTheOpenLevelsAndStartsTheOneChosen() throws Exception {
      Game.start();
      Game.waitState(4);
      // No save; levels 0, 1 and 3 open.
      Game.putRecord("HPHBP_OPTIONS", new byte[] {2, 0, 4, -1, 11, 0, 0});
      // The record is written while the game runs and takes effect on the restart.
      Game.restart();
      Game.logoToMenu();
      // The second item, with no save, opens the level select.
      Game.press(Game.DOWN);
      assertEquals(228, Game.menuItem());
      Game.press(Game.FIRE);
      // stackTop 1: the level select lies one step above the main menu.
      assertEquals(1, Game.get("stackTop"));
      assertEquals(152, Game.menuItem());
      // The cursor skips the closed levels, both ways.
      Game.press(Game.DOWN);
      assertEquals(153, Game.menuItem());
      Game.press(Game.DOWN);
      assertEquals(155, Game.menuItem());
      Game.press(Game.DOWN);
      // Down from level 3 wraps to level 0, and up from level 0 wraps back to level 3.
      assertEquals(152, Game.menuItem());
      Game.press(Game.UP);
      assertEquals(155, Game.menuItem());
      // Back to the main menu and in again: the cursor where it was.
      Game.press(Game.RIGHT_SOFT);
      assertEquals(0, Game.get("stackTop"));
      Game.press(Game.FIRE);
      assertEquals(155, Game.menuItem());
      // Level 3 (the fourth): its intro, then its start area.
      Game.press(Game.FIRE);
      Game.waitState(10);
      assertEquals("Level 4\nLevel 4.\nContinue\n", Play.screen());
      Game.press(Game.FIRE);
      Play.toPlay();
      assertEquals(3, Game.get("levelIndex"));
      // Starting the level saved at once: the save's slot code is 1, and the options' fourth byte
      // now names level 3.
      assertEquals(1, Game.record("HPHBP_SAVE")[1]);
      assertEquals(3, Game.record("HPHBP_OPTIONS")[3]);
   }
}
