package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SavedGameTest {
   @Test
   public void optionsNamingASaveAreReadAtBootAndTheSaveCanBeDeleted() throws Exception {
      Game.start();
      Game.waitState(4);
      // Language 0, sound on and vibration off, a save of level 0, levels 0 and 1 open.
      Game.putRecord("HPHBP_OPTIONS", new byte[] {2, 0, 5, 0, 3, 0, 0});
      // A save of just version 2 and slot code 0.
      Game.putRecord("HPHBP_SAVE", new byte[] {2, 0});
      Game.restart();
      // The language is known: no language choice.
      Game.waitState(1);
      assertEquals((byte) 5, Game.get("soundFlags"));
      Game.logoToMenu();
      Game.press(Game.DOWN);
      assertEquals(228, Game.menuItem());
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      // The third item down opens the options, state 19.
      Game.press(Game.FIRE);
      // Up from the first row: "delete save", shown as there is a save. No keeps it.
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      assertEquals(21, Game.state());
      Game.press(Game.RIGHT_SOFT);
      assertEquals(19, Game.state());
      assertNotNull(Game.record("HPHBP_SAVE"));
      Game.press(Game.FIRE);
      Game.press(Game.LEFT_SOFT);
      assertEquals(19, Game.state());
      assertNull(Game.record("HPHBP_SAVE"));
      // Deleting the save rewrites the options too: the saved level is -1 now, the open levels are
      // kept.
      assertArrayEquals(new byte[] {2, 0, 4, -1, 3, 0, 0}, Game.record("HPHBP_OPTIONS"));
      // Back on the first row, and the row is gone: up skips it.
      Game.press(Game.UP);
      // Up from row 0 now wraps past the gone row to row 2.
      assertEquals(2, Game.get("optionsRow"));
   }
}
