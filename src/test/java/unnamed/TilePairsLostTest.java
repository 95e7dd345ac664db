/*
 * Plays one pairs round and turns the tile whose params[2] is 0 together with a tile of another
 * kind. The board must then empty, and leaving the lost round must keep the stored wins at 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TilePairsLostTest {
   @Test
   public void aMissWithTheBlastTileClearsTheBoardAndTheRoundIsLost() throws Exception {
      Game.toMenu();
      Play.newGame();
      MiniGames.play(MiniGames.PAIRS, 321, 17, 112);
      MiniGames.waitPhase(1);
      Sprite blast = null;
      Sprite other = null;
      for (Sprite tile : MiniGames.tiles()) {
         if (tile.params[2] == 0) {
            blast = tile;
         }
      }
      for (Sprite tile : MiniGames.tiles()) {
         // Takes the last tile whose params[1] differs from the chosen tile's, so the turn is a
         // miss.
         if (tile.params[1] != blast.params[1]) {
            other = tile;
         }
      }
      MiniGames.turn(blast, other);
      MiniGames.waitPhase(5);
      assertEquals(0, MiniGames.tiles().size());
      // Leaving a lost round counts nothing.
      MiniGames.tap(Game.LEFT_SOFT);
      Game.waitState(11);
      assertEquals((short) 0, Game.get("cardAndPairsWins"));
   }
}
