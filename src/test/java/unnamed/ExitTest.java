/*
 * Drives the exit confirmation from the main menu: declining returns to the menu, confirming
 * destroys the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;

import com.ea.hphbp.HPHBP_MIDlet;

public class ExitTest {
   /**
    * Reads the private destroyed field of the MIDlet base class by reflection.
    */
   private static boolean destroyed() throws Exception {
      Field destroyed = MIDlet.class.getDeclaredField("destroyed");
      destroyed.setAccessible(true);
      return destroyed.getBoolean(HPHBP_MIDlet.instance);
   }

   @Test
   public void exitAsksFirstThenDestroysTheMidlet() throws Exception {
      Game.toMenu();
      Game.press(Game.RIGHT_SOFT);
      assertEquals(9, Game.state());
      Game.press(Game.RIGHT_SOFT);
      assertEquals(7, Game.state());
      // Asked again, the MIDlet stays alive until the left soft key confirms.
      Game.press(Game.RIGHT_SOFT);
      assertFalse(destroyed());
      Game.press(Game.LEFT_SOFT);
      assertTrue(destroyed());
   }
}
