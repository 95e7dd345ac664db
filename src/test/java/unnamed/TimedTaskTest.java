package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TimedTaskTest {
   private static boolean counting() {
      // << binds tighter than &, so this tests bit 15 (0x8000).
      return ((Integer) Game.get("activeFlags") & 1 << 15) != 0;
   }

   @Test
   public void theAreaReloadsWhenTheCountdownRunsOutAndNotWhenTheTaskIsDoneInTime() {
      Game.toMenu();
      Play.newGame();
      // The start pad shows the task (reach the other pad within 5 s) and the countdown starts.
      MiniGames.onPad(MiniGames.TIMER);
      MiniGames.dialog(325);
      MiniGames.tap(Game.FIRE);
      Game.waitState(13);
      assertTrue(counting());
      MiniGames.frames(10);
      int left = (Integer) Game.get("taskTimeLeft");
      // The countdown has begun below 5000 ms and has not run out.
      assertTrue(left > 0 && left < 5000);
      // Standing still: at 0 the area reloads, the player back where it entered, its scripts from the start.
      Game.waitState(11);
      assertFalse(counting());
      MiniGames.dialog(319);
      assertEquals(MiniGames.START[0], Game.player().x);
      assertEquals(MiniGames.START[1], Game.player().y);
      MiniGames.tap(Game.FIRE);
      // Again, and walking to the other pad in time stops the countdown.
      MiniGames.onPad(MiniGames.TIMER);
      MiniGames.dialog(325);
      MiniGames.tap(Game.FIRE);
      Game.waitState(13);
      // 20 frames of RIGHT carry the player to the other pad.
      MiniGames.hold(Game.RIGHT, 20);
      MiniGames.dialog(326);
      assertFalse(counting());
      MiniGames.tap(Game.FIRE);
      Game.waitState(13);
      // Finishing in time leaves no time counting.
      assertEquals(0, Game.get("taskTimeLeft"));
   }
}
