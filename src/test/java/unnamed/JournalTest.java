package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JournalTest {
   /**
    * Each quest takes five shorts in questTable, the first its state: here 0 not started, 1
    * started, 2 done.
    */
   private static short questState(int quest) {
      return ((short[]) Game.get("questTable"))[quest * 5];
   }

   @Test
   public void theJournalListsTheQuestsStartedAndDoneTheCursorMovesOverThemAndStarClosesIt() throws Exception {
      Game.toMenu();
      Play.newGame();
      // The level gave two quests and started the first: the journal lists it alone.
      Game.press(Play.STAR);
      assertEquals(14, Game.state());
      // The journal replaces the play keys while it is open.
      assertTrue(Play.flag(Play.JOURNAL));
      assertFalse(Play.flag(Play.KEYS));
      assertEquals("Journal\nPlay the pad games.\nSelect  Back\n", Play.screen());
      assertEquals(1, questState(0));
      assertEquals(0, questState(1));
      Game.press(Play.STAR);
      // The second room (the door bottom right) finishes the other.
      Play.walk(Game.DOWN, 240);
      Play.walk(Game.RIGHT, 465);
      Play.walk(Game.DOWN, 300);
      Play.walk(Game.RIGHT, 490);
      Play.toPlay();
      assertEquals(1, Game.get("activeSlot"));
      assertEquals(2, questState(1));
      Game.press(Play.STAR);
      assertEquals("Journal\nPlay the pad games.\nFind the second room.\nSelect  Back\n", Play.screen());
      // The cursor opens on the first quest.
      assertEquals(0, Game.get("journalCursor"));
      // Down moves the cursor, not the player.
      int y = Game.player().y;
      Game.press(Game.DOWN);
      assertEquals(1, Game.get("journalCursor"));
      // At the last quest, down leaves the cursor where it is.
      Game.press(Game.DOWN);
      assertEquals(1, Game.get("journalCursor"));
      Game.press(Game.UP);
      assertEquals(0, Game.get("journalCursor"));
      assertEquals(y, Game.player().y);
      Game.press(Play.STAR);
      // Star closes the journal back to play (state 13), the play keys on again.
      assertEquals(13, Game.state());
      assertTrue(Play.flag(Play.KEYS));
      // The right soft key closes it too.
      Game.press(Play.STAR);
      Game.press(Game.RIGHT_SOFT);
      assertEquals(13, Game.state());
      assertTrue(Play.flag(Play.KEYS));
   }
}
