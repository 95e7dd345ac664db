/*
 * Builds text tables byte by byte in memory and feeds them to UiKit and HelpScreen. The tests
 * cover lookup by id, menu bank and language, word wrapping with a fixed-width font, name and
 * number formatting, and paging through help. The helpers u8, u16 and str all append to the shared
 * stream out, so each table is built by first replacing out with a new stream.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class TextTest {
   private static ByteArrayOutputStream out;

   private static void u8(int v) {
      out.write(v);
   }

   private static void u16(int v) {
      out.write(v & 255);
      // Little-endian; write keeps only the low eight bits of v >> 8, so values up to 65535 fit in
      // the two bytes.
      out.write(v >> 8);
   }

   private static void str(String s) throws Exception {
      // The prefix is the UTF-8 byte count, not the char count: Zurück takes 7 bytes for 6 chars.
      byte[] b = s.getBytes("UTF-8");
      u16(b.length);
      out.write(b);
   }

   /** Two languages, three banks; id 7 is in bank 1 of each, id 9 only in bank 2. */
   private static byte[] table() throws Exception {
      out = new ByteArrayOutputStream();
      // Language count, then four strings for each language; getLanguageString(1, 3) later reads
      // back Sprache, the fourth string of the second language.
      u8(2);
      for (String k : new String[] {"English", "Select", "Back", "Language", "Deutsch", "Wahl", "Zurück", "Sprache"}) {
         str(k);
      }
      u8(3);
      for (String text : new String[] {"Hello", "Hallo"}) {
         u16(0);
         u16(1);
         u16(7);
         str(text);
         u16(1);
         u16(9);
         str("nine");
      }
      return out.toByteArray();
   }

   @Test
   public void textById() throws Exception {
      assertEquals(2, UiKit.loadTextTable(table()));
      UiKit.setLanguage(0);
      UiKit.loadMenuBank(1);
      assertEquals("Hello", UiKit.getText(7, null).chars.toString());
      // Id 9 is only in bank 2, so with bank 1 loaded the lookup gives an empty buffer, not an
      // error.
      assertEquals("", UiKit.getText(9, null).chars.toString());
      UiKit.loadMenuBank(2);
      // The buffer passed in already holds old, yet only nine comes back, so its contents are
      // replaced rather than appended to.
      assertEquals("nine", UiKit.getText(9, new ByteBuffer("old")).chars.toString());
      assertEquals("Sprache", UiKit.getLanguageString(1, 3, new ByteBuffer()).chars.toString());
   }

   @Test
   public void textAfterLanguageSwitch() throws Exception {
      UiKit.loadTextTable(table());
      UiKit.loadMenuBank(1);
      UiKit.setLanguage(1);
      assertEquals("Hallo", UiKit.getText(7, null).chars.toString());
   }

   @Test
   public void firstStartOpensMenu() throws Exception {
      UiKit.loadTextTable(table());
      assertEquals(1, UiKit.validLanguage(1));
      assertEquals(-1, UiKit.validLanguage(-1));
   }

   @Test
   public void wrapAtBreakAndWidth() {
      UiKit.setFont(UiKit.buildFont(null, new byte[] {6, 8, 32, 16}));
      // 36 px hold 6 chars of 6 px.
      short[] lines = UiKit.wrapText(new ByteBuffer("ab").append("|").append("cd efg hijklmnop"), null, 36, (short) 124);
      assertEquals(4, lines[0]);
      // Traced on ab|cd efg hijklmnop: line count 4, then start and end offsets. That gives 0..2
      // ab, cut at the bar; 3..9 cd efg, exactly 36 px; 10..16 hijklm, cut inside a word that is
      // too long; and 16..19 nop.
      assertArrayEquals(new short[] {4, 0, 2, 3, 9, 10, 16, 16, 19}, Arrays.copyOf(lines, 9));
      assertEquals(8, UiKit.getLineHeight());
      assertEquals(12, UiKit.getTextWidth(new ByteBuffer("ab")));
   }

   @Test
   public void nameAndNumber() {
      // %s takes the name and the number is appended as decimal text.
      assertEquals("v 1.2 of 3", new ByteBuffer("v %s of ").withName("1.2").appendNumber(3).chars.toString());
   }

   @Test
   public void helpTurnsPagesAndCloses() throws Exception {
      out = new ByteArrayOutputStream();
      u8(2);
      str("one");
      str("two");
      HelpScreen help = new HelpScreen(176, 208);
      help.loadText(out.toByteArray());
      assertTrue(help.isAvailable());
      help.show();
      // With two pages, the first press moves on and help stays open, the second closes it from
      // the last page, and -7 closes it at once; update runs after each key before isActive is
      // checked.
      help.handleKey(-4);
      help.update();
      assertTrue(help.isActive());
      help.handleKey(-4);
      help.update();
      assertFalse(help.isActive());
      help.show();
      help.handleKey(-7);
      help.update();
      assertFalse(help.isActive());
   }
}
