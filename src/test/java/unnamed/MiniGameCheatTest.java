package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiniGameCheatTest {
   @Test
   public void withCheatsOn3456WinsAMiniGameAtOnce() throws Exception {
      Game.toMenu("Enable-Cheats", "ON");
      Play.newGame();
      // Typed in play with cheats on, the code makes the next mini-game won as soon as it starts.
      Play.type("3456");
      // To the card game's pad, right of the start, and yes.
      Play.walk(Game.RIGHT, 340);
      Play.walk(Game.UP, 120);
      assertEquals("Play the card game?\nYes  No\n", Play.screen());
      // The left soft key is Yes, the left of the two answers.
      Game.press(Game.LEFT_SOFT);
      Game.waitState(16);
      // Its rules show over a game won before a card is dealt: its end (phase 7), the player's side the winner, a
      // win counted.
      Play.waitFlag(Play.DIALOG);
      assertEquals(7, Game.get("subPhase"));
      assertEquals(1, Game.get("miniGameResult"));
      assertTrue((Short) Game.get("cardAndPairsWins") > 0);
      // Fire closes the rules; the game stays in state 16, on its results.
      Game.press(Game.FIRE);
      assertEquals(16, Game.state());
      assertTrue(Play.screen().contains("\nWinner: "));
   }
}
