package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import com.ea.hphbp.HPHBP_MIDlet;

public class PauseTest {
   private static final String MENU = "Paused\nContinue\nJournal\nOptions\nInfo\nQuit to menu\nSelect  Back\n";

   private static int item() {
      // The text id of the highlighted item: 228 Continue, 229 Journal, 222 Options, 223 Info, 267
      // Quit to menu.
      return ((short[]) Game.get("pauseMenuTexts"))[(Integer) Game.get("pauseMenuIndex")];
   }

   /** Chooses an item of the pause menu, moving down (up when negative) from the top, where it opens. */
   private static void choose(int item, int moves) {
      // The menu must be back on its top item each time it is used.
      assertEquals(228, item());
      for (int i = 0; i < Math.abs(moves); i++) {
         Game.press(moves > 0 ? Game.DOWN : Game.UP);
      }
      assertEquals(item, item());
      Game.press(Game.FIRE);
   }

   @Test
   public void theLeftSoftKeyOrHidingTheGamePausesItsMenuLeadsToEachItemAndBack() throws Exception {
      Game.toMenu();
      Play.newGame();
      Game.press(Game.LEFT_SOFT);
      assertEquals(14, Game.state());
      assertTrue(Play.flag(Play.PAUSE));
      assertEquals(MENU, Play.screen());
      // Continue: back to play.
      choose(228, 0);
      assertEquals(13, Game.state());
      assertTrue(Play.flag(Play.KEYS));
      // Another screen over the game (a call) hides it: it stops, and the pause menu waits when it is back.
      Display display = Display.getDisplay(HPHBP_MIDlet.instance);
      display.setCurrent(new Canvas() {
         protected void paint(Graphics g) {
         }
      });
      // Polls up to 5 s for the game to see it is hidden.
      long end = System.currentTimeMillis() + 5000;
      while (!(Boolean) Game.get("paused") && System.currentTimeMillis() < end) {
         Game.sleep(10);
      }
      assertTrue(Play.flag(Play.PAUSE));
      int frames = (Integer) Game.get("updateCount");
      // No update runs while hidden: the count stays the same over half a second.
      Game.sleep(500);
      assertEquals(frames, Game.get("updateCount"));
      display.setCurrent(Game.canvas);
      assertTrue(Game.shown());
      // Polls up to 5 s for the game to see it is shown again.
      end = System.currentTimeMillis() + 5000;
      while ((Boolean) Game.get("paused") && System.currentTimeMillis() < end) {
         Game.sleep(10);
      }
      // keys come through again after five frames
      MiniGames.waitUntil("keys let through", () -> (Integer) Game.get("inputLockFrames") == 0);
      assertEquals(MENU, Play.screen());
      // The journal, and back to the menu.
      choose(229, 1);
      assertTrue(Play.flag(Play.JOURNAL));
      Game.press(Play.STAR);
      assertTrue(Play.flag(Play.PAUSE));
      // The options: sound turned on, saved on leaving.
      choose(222, 2);
      assertTrue(Play.flag(7));
      Game.press(Game.FIRE);
      Game.press(Game.RIGHT_SOFT);
      assertTrue(Play.flag(Play.PAUSE));
      // Bit 0 of the options' third byte is sound on.
      assertEquals(1, Game.record("HPHBP_OPTIONS")[2] & 1);
      // The info pages.
      choose(223, -2);
      assertTrue(Play.flag(6));
      Game.press(Game.RIGHT_SOFT);
      assertTrue(Play.flag(Play.PAUSE));
      // Quit asks first; no keeps the game.
      choose(267, -1);
      assertTrue(Play.flag(10));
      assertTrue(Play.screen().startsWith("Quit to menu\nAre you sure?\n"));
      Game.press(Game.RIGHT_SOFT);
      assertTrue(Play.flag(Play.PAUSE));
      // No returns to the pause menu on its top item.
      assertEquals(228, item());
      // Back closes the menu.
      Game.press(Game.RIGHT_SOFT);
      assertEquals(13, Game.state());
      assertTrue(Play.flag(Play.KEYS));
   }
}
