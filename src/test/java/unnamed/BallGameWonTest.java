package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The opponent aims with the game's random generator, which a new game has not used before the ball game, so the
 * same shots always play out the same. These (the aim turned by holding an arrow over some frames, and the power)
 * were found by playing the game's rules through.
 */
public class BallGameWonTest {
   /** Waits for the player's turn at this score (the player's : the opponent's), aims and shoots. */
   private static void shoot(String score, int arrow, int frames, int power) {
      MiniGames.waitPhase(1);
      // scoreB is the player's score and scoreA the opponent's.
      assertEquals(score, Game.get("scoreB") + ":" + Game.get("scoreA"));
      MiniGames.hold(arrow, frames);
      // The aim must stop turning before fire is held, or the shot would leave at another angle.
      MiniGames.waitUntil("aimed", () -> (Integer) Game.get("aimTurnSpeed") == 0);
      // Held, fire swings the power up by 256 a frame; let go, the ball leaves with it.
      Game.canvas.keyPressed(Game.FIRE);
      MiniGames.waitUntil("power " + power, () -> powered(power));
      Game.canvas.keyReleased(Game.FIRE);
      // Phase 4 is reached once the shot has played out.
      MiniGames.waitPhase(4);
   }

   private static boolean powered(int power) {
      // between two updates
      synchronized (GameCanvas.class) {
         return MiniGames.phase() == 2 && (Integer) Game.get("shotPower") == power;
      }
   }

   @Test
   public void pocketingBallsWhileTheShotBallStaysInTheCircleWins() throws Exception {
      Game.toMenu();
      Play.newGame();
      MiniGames.play(MiniGames.BALL, 322, 18, 94);
      // The shots only work in this order: each one relies on where the previous shots left the
      // balls and on the opponent's draws between them.
      shoot("0:0", Game.RIGHT, 16, 2048);
      shoot("2:0", Game.LEFT, 3, 2048);
      shoot("5:0", Game.RIGHT, 22, 1280);
      // 6 to 0 with 4 balls left: the game is decided.
      MiniGames.waitPhase(5);
      assertEquals("6:0", Game.get("scoreB") + ":" + Game.get("scoreA"));
      assertEquals(1, Game.get("miniGameResult"));
      assertEquals(1, MiniGames.back(MiniGames.BALL, 0));
   }
}
