/*
 * Checks that About shows the JAD's MIDlet-Version and that the right soft key leaves it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutTest {
   @Test
   public void aboutShowsTheVersionOfTheJad() throws Exception {
      Game.toMenu("MIDlet-Version", "4.5.6");
      // Up then fire from the main menu opens About, state 27.
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      assertEquals(27, Game.state());
      assertTrue(((ByteBuffer) Game.get("aboutText")).chars.toString().contains("4.5.6"));
      Game.press(Game.RIGHT_SOFT);
      assertEquals(7, Game.state());
   }
}
