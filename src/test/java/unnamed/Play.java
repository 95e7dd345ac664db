package unnamed;

import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.TreeMap;

import javax.microedition.lcdui.Image;

import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/** What the play job tests share: playing level 0 from New game, and reading the texts on the screen. */
final class Play {
   /** Event flags (GameCanvas.activeFlags): the journal, a dialog, the play keys, the pause menu, the results. */
   static final int JOURNAL = 0, DIALOG = 2, KEYS = 4, PAUSE = 5, RESULTS = 14;
   /**
    * The star key's code: 42, the char '*'.
    */
   static final int STAR = 42;

   /** From the main menu, New game with no save: no question, the intro's one page, then level 0's first area. */
   static void newGame() {
      // Fire on the first item; with no save there is no question, and the intro follows (state
      // 10).
      Game.press(Game.FIRE);
      Game.waitState(10);
      Game.press(Game.FIRE);
      toPlay();
   }

   /** From the loading of an area to play: the greeting dialog closed, the play keys on. */
   static void toPlay() {
      // An area opens with a greeting dialog; fire closes it and the play keys come on.
      waitFlag(DIALOG);
      Game.press(Game.FIRE);
      waitFlag(KEYS);
      Game.waitState(13);
   }

   /** Quits from play to the main menu: the pause menu's last item, then yes. */
   static void quitToMenu() {
      Game.press(Game.LEFT_SOFT);
      // Up from Continue wraps to the last item, Quit to menu; the left soft key then answers yes.
      Game.press(Game.UP);
      Game.press(Game.FIRE);
      Game.press(Game.LEFT_SOFT);
      Game.waitState(7);
   }

   static boolean flag(int flag) {
      // activeFlags is a bit set: flag n is bit 1 << n, so KEYS (4) is 16.
      return ((Integer) Game.get("activeFlags") & 1 << flag) != 0;
   }

   static void waitFlag(int flag) {
      // Polls every 10 ms for up to 20 s; a flag still off then fails the assert.
      long end = System.currentTimeMillis() + 20000;
      while (!flag(flag) && System.currentTimeMillis() < end) {
         Game.sleep(10);
      }
      // waits for the end of the frame that set it
      synchronized (GameCanvas.class) {
         assertTrue("flag " + flag, flag(flag));
      }
   }

   /** Walks with an arrow held until the player's x (or y) reaches to, or the game leaves play. */
   static void walk(int keyCode, int to) {
      boolean alongX = keyCode == Game.LEFT || keyCode == Game.RIGHT;
      // sign makes one compare serve both ways: walking left from 200 to 80 tests -200 < -80.
      int sign = keyCode == Game.RIGHT || keyCode == Game.DOWN ? 1 : -1;
      Game.canvas.keyPressed(keyCode);
      long end = System.currentTimeMillis() + 20000;
      while (Game.state() == 13 && (alongX ? Game.player().x : Game.player().y) * sign < to * sign
            && System.currentTimeMillis() < end) {
         Game.sleep(10);
      }
      Game.canvas.keyReleased(keyCode);
      // Gives the player time to stop and the game time to take the release before the next step.
      Game.sleep(250);
   }

   /** Holds a key down for a time. */
   static void hold(int keyCode, long ms) {
      Game.canvas.keyPressed(keyCode);
      Game.sleep(ms);
      Game.canvas.keyReleased(keyCode);
      Game.sleep(250);
   }

   /** Types digits on the keypad. */
   static void type(String digits) {
      for (char c : digits.toCharArray()) {
         Game.press(c);
      }
   }

   /** The texts the screen shows now, a line per row, top to bottom; two texts on a row two spaces apart. */
   static String screen() throws ReflectiveOperationException {
      TextGraphics g = new TextGraphics(new J2SEMutableImage(Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT));
      Field frameReady = GameCanvas.class.getDeclaredField("frameReady");
      frameReady.setAccessible(true);
      // a frame of its own, drawn between two updates
      synchronized (GameCanvas.class) {
         synchronized (Game.canvas) {
            frameReady.setBoolean(null, true);
            Game.canvas.paint(g);
         }
      }
      StringBuilder out = new StringBuilder();
      // Rows come out by y, top to bottom, and a row's texts by x, joined by two spaces.
      for (TreeMap<Integer, String> row : g.rows.values()) {
         out.append(String.join("  ", row.values())).append('\n');
      }
      return out.toString();
   }

   /**
    * Takes down the glyphs UiKit draws (the two fonts, 6x8 and 8x10 px cells in 16 columns from char 32) and the
    * strings drawn, by row.
    */
   private static final class TextGraphics extends J2SEDisplayGraphics {
      /**
       * y to (x to text), both sorted, so the screen reads top to bottom and left to right.
       */
      final Map<Integer, TreeMap<Integer, String>> rows = new TreeMap<>();
      int cellW;

      TextGraphics(J2SEMutableImage image) {
         super(clipped((Graphics2D) image.getImage().getGraphics()), image);
      }

      private static Graphics2D clipped(Graphics2D g) {
         g.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
         return g;
      }

      private void put(int x, int y, String text) {
         TreeMap<Integer, String> row = rows.computeIfAbsent(y, k -> new TreeMap<>());
         Map.Entry<Integer, String> before = row.lowerEntry(x);
         // A glyph drawn where a run ends (its x plus length times cell width) joins it: at cell
         // width 6, a run "AB" at 10 ends at 22.
         if (before != null && before.getKey() + before.getValue().length() * cellW == x) {
            row.put(before.getKey(), before.getValue() + text);
         } else {
            row.put(x, text);
         }
      }

      @Override
      public void drawRegion(Image src, int x, int y, int w, int h, int transform, int dx, int dy, int anchor) {
         // Only cells of the two font sizes are glyphs; other regions are drawn but not taken
         // down.
         if (w == 6 && h == 8 || w == 8 && h == 10) {
            cellW = w;
            // Cells sit 16 to a row from char 32: the 6x8 cell at x 12, y 16 is row 2, column 2,
            // so 32 + 2 × 16 + 2 = 66, 'B'.
            put(dx, dy, String.valueOf((char) (32 + y / h * 16 + x / w)));
         }
         super.drawRegion(src, x, y, w, h, transform, dx, dy, anchor);
      }

      @Override
      public void drawString(String s, int x, int y, int anchor) {
         // Whole strings go in at their point as they are, not joined to glyph runs.
         rows.computeIfAbsent(y, k -> new TreeMap<>()).put(x, s);
         super.drawString(s, x, y, anchor);
      }
   }
}
