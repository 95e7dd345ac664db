package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultsTest {
   @Test
   public void theFinishPadEndsTheLevelWithItsResultsOpensTheNextLevelAndLeadsToTheLevelSelect() throws Exception {
      Game.toMenu();
      Play.newGame();
      // To the white pad, top left; it asks first.
      Play.walk(Game.LEFT, 80);
      Play.walk(Game.UP, 80);
      assertTrue(Play.flag(Play.DIALOG));
      assertEquals("Finish the level?\nYes  No\n", Play.screen());
      Game.press(Game.LEFT_SOFT);
      assertEquals(14, Game.state());
      assertTrue(Play.flag(Play.RESULTS));
      // The time stopped, shown in seconds.
      int time = (Integer) Game.get("levelTimeMs");
      Game.sleep(1000);
      assertEquals(time, Game.get("levelTimeMs"));
      String seconds = String.format("%02d", time / 1000);
      // Level 0 counts in its first way: no counter earned, the 1200 of no hints, rating C.
      assertEquals("Level 1\nLevel complete\nTime  " + seconds + "\nCombos  0 x 200\nBonus A  0 x 200\n"
            + "Bonus B  0 x 300\nHints  0\nHint bonus  1200\nTotal  1200\nRating: C\nContinue\n", Play.screen());
      // Level 1 opens, and the finished game's save is gone.
      assertEquals(3, Game.get("unlockedLevels"));
      assertNull(Game.record("HPHBP_SAVE"));
      // Options now: version 2, sound flags 6, no saved level (-1), levels 0 and 1 open (3).
      assertArrayEquals(new byte[] {2, 0, 6, -1, 3, 0, 0}, Game.record("HPHBP_OPTIONS"));
      // Fire: the level select, on the level just opened.
      Game.press(Game.FIRE);
      Game.waitState(7);
      assertEquals(1, Game.get("stackTop"));
      // 153 is level 1's entry, as in LevelSelectTest.
      assertEquals(153, Game.menuItem());
   }
}
