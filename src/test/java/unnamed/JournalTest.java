package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JournalTest {
   @Test
   public void starOpensTheJournalOfTheQuestsTheCursorMovesOverThemAndStarClosesIt() throws Exception {
      Game.toMenu();
      Play.newGame();
      // Level 0's scripts give no quest: two as ops 101 and 102 (and 103) would leave them, one going (1) and one
      // done (2), titled by texts 230 and 233.
      synchronized (GameCanvas.class) {
         short[] quests = (short[]) Game.get("entryTable");
         quests[0] = 1;
         quests[1] = 230;
         quests[5] = 2;
         quests[6] = 233;
         Game.set("cameraX2", 2);
         Game.set("activeEvents", 2);
      }
      Game.press(Play.STAR);
      assertEquals(14, Game.state());
      assertTrue(Play.flag(Play.JOURNAL));
      assertFalse(Play.flag(Play.KEYS));
      assertEquals("Journal\nNew quest\nQuest done\nSelect  Back\n", Play.screen());
      assertEquals(0, Game.get("cursorW"));
      // Down moves the cursor, not the player.
      int y = Game.player().y;
      Game.press(Game.DOWN);
      assertEquals(1, Game.get("cursorW"));
      Game.press(Game.DOWN);
      assertEquals(1, Game.get("cursorW"));
      Game.press(Game.UP);
      assertEquals(0, Game.get("cursorW"));
      assertEquals(y, Game.player().y);
      Game.press(Play.STAR);
      assertEquals(13, Game.state());
      assertTrue(Play.flag(Play.KEYS));
      // The right soft key closes it too.
      Game.press(Play.STAR);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(13, Game.state());
      assertTrue(Play.flag(Play.KEYS));
   }
}
