/*
 * Plays the pairs mini-game through four boards, scenes 55 to 58. On each board it twice matches
 * the highlighted tile with the other tile that shares its params[1], then checks that going back
 * reports the win.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TilePairsWonTest {
   @Test
   public void findingEveryPairOnTheFormationsFourBoardsWins() throws Exception {
      Game.toMenu();
      Play.newGame();
      MiniGames.play(MiniGames.PAIRS, 321, 17, 112);
      for (int board = 0; board < 4; board++) {
         Game.waitState(17);
         assertEquals(55 + board, Game.get("targetScene"));
         // Two pairs a board: the highlighted tile, and the one that matches it.
         for (int pair = 0; pair < 2; pair++) {
            MiniGames.waitPhase(1);
            Sprite first = MiniGames.highlighted();
            for (Sprite tile : MiniGames.tiles()) {
               if (tile != first && tile.params[1] == first.params[1]) {
                  MiniGames.turn(first, tile);
               }
            }
         }
         // After the fourth board no next scene loads, so the loop ends and waits for the result
         // phase instead.
         if (board < 3) {
            Game.waitState(11);
         }
      }
      MiniGames.waitPhase(4);
      assertEquals(1, MiniGames.back(MiniGames.PAIRS, 1));
   }
}
