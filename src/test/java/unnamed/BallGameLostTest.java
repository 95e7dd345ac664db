package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The opponent aims with the game's random generator, unused before the ball game: its shots are always the same. */
public class BallGameLostTest {
   @Test
   public void passingEveryTurnLetsTheOpponentPocketTheBallsAndWin() throws Exception {
      Game.toMenu();
      Play.newGame();
      MiniGames.play(MiniGames.BALL, 322, 18, 94);
      // Fire let go at once shoots with no power: the ball stays out of the circle and is put back, nothing scores.
      for (int turn = 0; turn < 20 && MiniGames.phase() != 5; turn++) {
         MiniGames.waitPhase(1);
         MiniGames.tap(Game.FIRE);
         // The player's turn comes back (phase 1) or the game ends (phase 5).
         MiniGames.waitUntil("turn over", () -> MiniGames.phase() == 1 || MiniGames.phase() == 5);
      }
      MiniGames.waitPhase(5);
      // The player (scoreB) pocketed nothing, the result is 2, and no ball game win is counted.
      assertEquals(0, Game.get("scoreB"));
      assertEquals(2, Game.get("miniGameResult"));
      assertEquals((short) 0, Game.get("ballGameWins"));
   }
}
