/*
 * Opens the menu item one row below the starting cursor with the left soft key, turns its page
 * right and back, and closes it with the right soft key to menu state 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class HelpTest {
   /**
    * Reads HelpScreen's private page field by reflection, off the instance Game holds as
    * helpScreen.
    */
   private static int page() throws Exception {
      Field page = HelpScreen.class.getDeclaredField("page");
      page.setAccessible(true);
      return page.getInt(Game.get("helpScreen"));
   }

   @Test
   public void helpOpensOnTheLeftSoftKeyTurnsPagesAndClosesToTheMenu() throws Exception {
      Game.toMenu();
      Game.press(Game.DOWN);
      // The left soft key runs the item under the cursor.
      Game.press(Game.LEFT_SOFT);
      assertEquals(22, Game.state());
      assertEquals(0, page());
      Game.press(Game.RIGHT);
      assertEquals(1, page());
      Game.press(Game.LEFT);
      assertEquals(0, page());
      Game.press(Game.RIGHT_SOFT);
      assertEquals(7, Game.state());
   }
}
