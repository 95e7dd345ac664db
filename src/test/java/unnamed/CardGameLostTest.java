package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The deal and the opponent's chances come from the game's random generator, unused before: always the same. */
public class CardGameLostTest {
   @Test
   public void leavingTheMatchesToTheOpponentLoses() throws Exception {
      Game.toMenu();
      Play.newGame();
      MiniGames.play(MiniGames.CARDS, 320, 16, 110);
      MiniGames.playCards(false);
      // The player took no stacks, the result is 2, and no card game win is counted.
      assertEquals(0, Game.get("stackCountB"));
      assertEquals(2, Game.get("miniGameResult"));
      assertEquals((short) 0, Game.get("cardAndPairsWins"));
   }
}
