package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest {
   @Test
   public void soundVibrationAndLanguageAreSetAndSavedOnLeaving() throws Exception {
      Game.toMenu();
      Game.press(Game.DOWN);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals(19, Game.state());
      // Sound off (the answer to the sound question) to on; vibration on to off.
      Game.press(Game.FIRE);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals(20, Game.state());
      // The second language: the options in its words.
      Game.press(Game.DOWN);
      Game.press(Game.FIRE);
      assertEquals(19, Game.state());
      assertEquals(1, Game.get("languageIndex"));
      assertTrue(Play.screen().contains("Langue: Francais"));
      // With no save the row "delete save" is skipped.
      Game.press(Game.DOWN);
      // Down lands on row 0, not on a delete-save row.
      assertEquals(0, Game.get("optionsRow"));
      Game.press(Game.RIGHT_SOFT);
      assertEquals(7, Game.state());
      // Written only on leaving: version 2, language 1, flags 5 (sound on, vibration off), no
      // saved level (-1), only level 0 open (1).
      assertArrayEquals(new byte[] {2, 1, 5, -1, 1, 0, 0}, Game.record("HPHBP_OPTIONS"));
      assertTrue(Play.screen().contains("Nouvelle partie"));
   }
}
