/*
 * Drives a first start of the game, with no options stored, from the language prompt through two
 * splash screens and the title to the sound prompt. Along the way it checks state numbers, the
 * drawn back buffer, the saved options record and the sound flag.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
   /**
    * Copies the whole back buffer as one ARGB int per pixel, row by row, so two frames can be
    * compared with Arrays.equals.
    */
   private static int[] backBuffer() {
      Image image = (Image) Game.get("backBuffer");
      int[] rgb = new int[image.getWidth() * image.getHeight()];
      image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return rgb;
   }

   private static boolean drawn(int[] rgb) {
      // Masks off the alpha byte, so a buffer that is all black reads as not drawn whatever its
      // alpha.
      return Arrays.stream(rgb).anyMatch(p -> (p & 0xFFFFFF) != 0);
   }

   @Test
   public void aFirstStartAsksTheLanguageShowsBothSplashesAndTheTitleThenAsksForSound() throws Exception {
      Game.start();
      // No options stored yet: the language is asked first.
      Game.pickLanguage();
      assertEquals(1, Game.state());
      assertEquals(0, Game.get("languageIndex"));
      int[] logo = backBuffer();
      assertTrue(drawn(logo));
      long start = System.currentTimeMillis();
      Game.waitState(2);
      // The first splash must stay up for more than 2.5 s before state 2 is reached.
      assertTrue(System.currentTimeMillis() - start > 2500);
      int[] second = backBuffer();
      assertTrue(drawn(second));
      assertFalse(Arrays.equals(logo, second));
      // After loading: the title, and the language chosen is saved.
      Game.waitState(3);
      assertArrayEquals(new byte[] {2, 0, 6, -1, 1, 0, 0}, Game.record("HPHBP_OPTIONS"));
      // Fire skips the title's 3 s.
      Game.press(Game.FIRE);
      assertEquals(6, Game.state());
      Game.press(Game.LEFT_SOFT);
      Game.waitState(7);
      // Only the low bit of soundFlags is checked, after the left soft key answers the sound
      // prompt.
      assertEquals(1, (Byte) Game.get("soundFlags") & 1);
   }
}
