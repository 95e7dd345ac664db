/*
 * Opens the item two rows up with fire, turns its listSelection page, and closes it with the right
 * soft key to state 7.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class InfoTest {
   @Test
   public void infoPagesTurnWithinTheirRangeAndCloseToTheMenu() {
      Game.toMenu();
      Game.press(Game.UP);
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      assertEquals(23, Game.state());
      assertEquals(0, Game.get("listSelection"));
      Game.press(Game.RIGHT);
      assertEquals(1, Game.get("listSelection"));
      Game.press(Game.LEFT);
      // From page 0, this left press leaves the page at 0.
      Game.press(Game.LEFT);
      assertEquals(0, Game.get("listSelection"));
      Game.press(Game.RIGHT_SOFT);
      assertEquals(7, Game.state());
   }
}
