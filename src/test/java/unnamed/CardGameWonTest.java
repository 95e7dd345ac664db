package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A new game has not used the game's random generator before the cards are dealt: the deal is always the same. */
public class CardGameWonTest {
   @Test
   public void fireOnEveryCardTakesThePairsBeforeTheOpponentAndWins() throws Exception {
      Game.toMenu();
      Play.newGame();
      MiniGames.play(MiniGames.CARDS, 320, 16, 110);
      MiniGames.playCards(true);
      // The opponent is left with no stacks and the result is 1.
      assertEquals(0, Game.get("stackCountA"));
      assertEquals(1, Game.get("miniGameResult"));
      assertEquals(1, MiniGames.back(MiniGames.CARDS, 1));
   }
}
