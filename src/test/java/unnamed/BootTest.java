package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

public class BootTest {
   @Test
   public void theMidletShowsTheCanvasAndItsFrameLoopRuns() {
      Game.start();
      assertTrue(Game.shown());
      // A first start runs boot (state 0) and opens the language choice.
      Game.waitState(4);
      // A frame counter that moves over half a second shows the loop runs, not only that the
      // canvas is shown.
      int frames = ((Long) Game.get("gcFrameCount")).intValue();
      Game.sleep(500);
      assertTrue(((Long) Game.get("gcFrameCount")).intValue() != frames);
   }
}
