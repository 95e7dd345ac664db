/*
 * Checks the main menu's cursor: from item 220, down goes to 225 and up wraps round to 224.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MenuTest {
   @Test
   public void theCursorWrapsAndSkipsContinueWithNoSaveAndOnlyLevel0Open() {
      Game.toMenu();
      assertEquals(0, Game.get("stackTop"));
      assertEquals(220, Game.menuItem());
      Game.press(Game.DOWN);
      assertEquals(225, Game.menuItem());
      Game.press(Game.UP);
      assertEquals(220, Game.menuItem());
      // Up from the first item wraps to the last.
      Game.press(Game.UP);
      assertEquals(224, Game.menuItem());
   }
}
