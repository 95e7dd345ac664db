package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OldOptionsTest {
   @Test
   public void bootIgnoresAnOptionsRecordOfAnotherVersion() throws Exception {
      Game.start();
      Game.waitState(4);
      // The first byte is the record's version: 1 here, where the records the game reads are 2.
      Game.putRecord("HPHBP_OPTIONS", new byte[] {1, 0, 5, 0, 3, 0, 0});
      Game.restart();
      // As on a first start: the language is asked, and nothing of the record is taken.
      Game.waitState(4);
      // 6 is the start's sound flags, not the record's 5.
      assertEquals((byte) 6, Game.get("soundFlags"));
      assertEquals(-1, Game.get("savedLevel"));
      assertEquals(1, Game.get("unlockedLevels"));
   }
}
