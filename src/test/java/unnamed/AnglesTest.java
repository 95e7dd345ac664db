package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AnglesTest {
   /** The game's sine table (0 to 90 degrees, scaled by 65536) is read at the start; each quadrant maps onto it. */
   @Test
   public void sineAndCosineFollowTheAngleRoundTheCircle() {
      Game.start();
      Game.waitState(4);
      // Every quadrant is covered, plus a negative angle and one past 360, each allowed an error
      // of 1 in 65536.
      for (int degrees : new int[] {30, 135, 200, 300, -45, 400}) {
         double radians = Math.toRadians(degrees);
         assertEquals("sin " + degrees, 65536 * Math.sin(radians), GameCanvas.sinDegrees(degrees), 1);
         assertEquals("cos " + degrees, 65536 * Math.cos(radians), GameCanvas.cosDegrees(degrees), 1);
      }
   }
}
