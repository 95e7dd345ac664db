package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class CheatsTest {
   @Test
   public void withCheatsOnTheCodesToggleFinishTheLevelShowTheFontsAndOpenEveryLevel() throws Exception {
      // The codes only act with the JAD's Enable-Cheats property set to ON.
      Game.toMenu("Enable-Cheats", "ON");
      Play.newGame();
      // 2345 and 4567 only toggle: the list of codes shows them on.
      Play.type("2345");
      Play.type("4567");
      String list = Play.screen();
      assertTrue(list, list.startsWith("1234 - OFF\n2345 - ON\n3456 - OFF\n4567 - ON\n5678 - OFF\n1337 - OFF\n"));
      assertEquals(13, Game.state());
      assertEquals(1, Game.get("unlockedLevels"));
      // Starting the new game has already written the save.
      assertNotNull(Game.record("HPHBP_SAVE"));
      // 5678 finishes the level: its results, the next level open.
      Play.type("5678");
      assertEquals(14, Game.state());
      assertTrue(Play.flag(Play.RESULTS));
      // Finishing level 0 changes unlockedLevels from 1 to 3.
      assertEquals(3, Game.get("unlockedLevels"));
      Game.press(Game.FIRE);
      Game.waitState(7);
      // Back at a menu one deep on the stack.
      assertEquals(1, Game.get("stackTop"));
      // 1337 shows the font viewer; the left soft key changes the font, the right one goes back.
      Play.type("1337");
      assertEquals(28, Game.state());
      assertTrue(Play.screen().endsWith("FONT: 0  BACK\n"));
      Game.press(Game.LEFT_SOFT);
      assertTrue(Play.screen().endsWith("FONT: 1  BACK\n"));
      Game.press(Game.RIGHT_SOFT);
      assertEquals(7, Game.state());
      assertEquals(1, Game.get("stackTop"));
      // 1234 opens every level: the level select offers all seven.
      Play.type("1234");
      assertEquals(255, Game.get("unlockedLevels"));
      // 255 stored in a byte of the options record reads back as -1.
      assertEquals(-1, Game.record("HPHBP_OPTIONS")[4]);
      Set<Integer> levels = new HashSet<>();
      // Seven presses of DOWN give seven different level items.
      for (int i = 0; i < 7; i++) {
         Game.press(Game.DOWN);
         levels.add(Game.menuItem());
      }
      assertEquals(7, levels.size());
   }
}
