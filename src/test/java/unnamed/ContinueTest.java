package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import com.ea.hphbp.HPHBP_MIDlet;

public class ContinueTest {
   @Test
   public void continueAfterTheMidletIsStartedAgainPlaysOnFromTheAreaAsSavedOnEnteringIt() throws Exception {
      Game.toMenu();
      Play.newGame();
      // Entering the area saved the game: level 0 in the options, the area's slot code 0 in the save.
      byte[] save = Game.record("HPHBP_SAVE");
      // The save's second byte is the area's slot code.
      assertEquals(0, save[1]);
      assertEquals(0, Game.record("HPHBP_OPTIONS")[3]);
      Play.hold(Game.RIGHT, 1000);
      assertTrue(Game.player().x > 220);
      int time = (Integer) Game.get("levelTimeMs");
      Play.quitToMenu();
      // The MIDlet paused and started again: the menu goes on, Continue shown under New game.
      MIDletAccess midlet = MIDletBridge.getMIDletAccess(HPHBP_MIDlet.instance);
      midlet.pauseApp();
      assertTrue((Boolean) Game.get("paused"));
      midlet.startApp();
      assertTrue(Game.shown());
      assertFalse((Boolean) Game.get("paused"));
      // Keys are ignored while the input lock runs, so a DOWN pressed earlier would be lost.
      MiniGames.waitUntil("keys let through", () -> (Integer) Game.get("inputLockFrames") == 0);
      Game.press(Game.DOWN);
      assertEquals(228, Game.menuItem());
      Game.press(Game.FIRE);
      Play.toPlay();
      // Level 0's first area as it was on entering: the player at its start, the timer as it was then.
      assertEquals(0, Game.get("levelIndex"));
      assertEquals(0, Game.get("activeSlot"));
      assertEquals(200, Game.player().x);
      assertEquals(200, Game.player().y);
      // The timer goes back to its value on entering the area, before the 1000 ms walk.
      assertTrue((Integer) Game.get("levelTimeMs") < time);
      // Entering it again saved the same game.
      assertArrayEquals(save, Game.record("HPHBP_SAVE"));
   }
}
