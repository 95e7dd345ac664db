package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The static text and font engine.
 *
 * The text table (/init.lib entry 0, handed to loadTextTable), little-endian; str = u16 byte length
 * + UTF-8 bytes:
 *   u8 L                                  languages
 *   L x 4 x str                           per language: k=0 name, 1 left soft key, 2 right soft
 *                                         key, 3 options-menu language label
 *   u8 B                                  banks per language
 *   L x B x (u16 n, n x (u16 id, str))    for each language, its banks 0 .. B-1
 * Banks 1 and 2 hold the menu texts (loadMenuBank), banks 3..9 one per level (loadLevelBank); bank 0 is
 * loaded by nothing. A text of an id is looked up in the banks loaded for the current language.
 *
 * The glyph map (/init.lib entries 3 and 6) of a fixed grid font:
 *   u8 cellW, u8 cellH, u8 firstChar, u8 columns
 * The glyph of char c is the cell ((c - firstChar) % columns, (c - firstChar) / columns) of the
 * font image. Every char advances cellW; chars outside the grid draw nothing.
 *
 * A line table (wrapText) holds the line count in element 0, then for each line i (1-based) its
 * first char at 2i-1 and the char after its last at 2i.
 */
final class UiKit {
   /**
    * Map bytes are read unsigned, so each value is 0..255.
    */
   private static final class BitmapFont {
      final Image image;
      final int cellW, cellH, firstChar, columns;

      BitmapFont(Image image, byte[] map) {
         this.image = image;
         cellW = map[0] & 255;
         cellH = map[1] & 255;
         firstChar = map[2] & 255;
         columns = map[3] & 255;
      }
   }

   private static String[] languageStrings;  // [language * 4 + k]
   private static int[][] textIds;           // [language * B + bank][i]
   private static String[][] texts;          // the text of textIds[..][i]
   private static boolean[] bankLoaded;      // [bank]
   private static int bankCount;
   /**
    * -1 until the first level bank is loaded, so there is nothing to unload then.
    */
   private static int levelBank = -1;
   private static int language;

   private static byte[] lastGlyphMap;
   private static BitmapFont font;
   private static Graphics graphics;
   private static Object pending;

   // The read position of readStr.
   static int readPos;

   /** Reads the str at readPos and moves past it. */
   static String readStr(byte[] data) throws UnsupportedEncodingException {
      // Little-endian u16 length, counted in UTF-8 bytes rather than chars.
      int len = data[readPos] & 255 | (data[readPos + 1] & 255) << 8;
      String s = new String(data, readPos + 2, len, "UTF-8");
      readPos += 2 + len;
      return s;
   }

   private static int readU16(byte[] data) {
      // Moves past the two bytes first and then reads them back behind readPos.
      readPos += 2;
      return data[readPos - 2] & 255 | (data[readPos - 1] & 255) << 8;
   }

   /** Reads the text table and answers the number of languages. */
   static int loadTextTable(byte[] data) throws UnsupportedEncodingException {
      // Every table is read from its first byte, whatever an earlier read left in readPos.
      readPos = 0;
      int count = data[readPos++] & 255;
      languageStrings = new String[count * 4];
      for (int i = 0; i < languageStrings.length; i++) {
         languageStrings[i] = readStr(data);
      }
      bankCount = data[readPos++] & 255;
      // Language-major: bank b of language l sits at l * B + b, the order the loop below reads the
      // file in.
      textIds = new int[count * bankCount][];
      texts = new String[count * bankCount][];
      // Loaded flags are per bank and shared by all languages, so setLanguage keeps the same banks
      // loaded.
      bankLoaded = new boolean[bankCount];
      for (int b = 0; b < textIds.length; b++) {
         int n = readU16(data);
         textIds[b] = new int[n];
         texts[b] = new String[n];
         for (int i = 0; i < n; i++) {
            textIds[b][i] = readU16(data);
            texts[b][i] = readStr(data);
         }
      }
      return count;
   }

   /**
    * Answers the saved language if it is one of the table's; otherwise (a first start) -1 - the
    * default language (0), which opens the language menu.
    */
   static int validLanguage(int saved) {
      // languageStrings holds 4 strings a language. For example, 12 strings means 3 languages, so
      // 0..2 are valid.
      return saved >= 0 && saved < languageStrings.length / 4 ? saved : -1;
   }

   static void setLanguage(int lang) {
      language = lang;
   }

   /** Loads a menu bank. */
   static void loadMenuBank(int bank) {
      bankLoaded[bank] = true;
   }

   /** Loads a level's bank in place of the previous level's. */
   static void loadLevelBank(int bank) {
      // Only the previous level bank is dropped. Menu banks stay loaded.
      if (levelBank >= 0) {
         bankLoaded[levelBank] = false;
      }
      bankLoaded[levelBank = bank] = true;
   }

   /** Puts the text of id into buf (a new one when null); an id in no loaded bank gives "". */
   static ByteBuffer getText(int id, ByteBuffer buf) {
      if (buf == null) {
         buf = new ByteBuffer();
      }
      // The buffer is cleared first, so an id found nowhere leaves it empty rather than holding
      // old text.
      buf.chars.setLength(0);
      // Banks are searched in order, and the first loaded bank holding the id wins.
      for (int b = 0; b < bankCount; b++) {
         if (bankLoaded[b]) {
            int[] ids = textIds[language * bankCount + b];
            for (int i = 0; i < ids.length; i++) {
               if (ids[i] == id) {
                  buf.chars.append(texts[language * bankCount + b][i]);
                  return buf;
               }
            }
         }
      }
      return buf;
   }

   /** Puts string k of language lang into buf. */
   static ByteBuffer getLanguageString(int lang, int k, ByteBuffer buf) {
      buf.chars.setLength(0);
      buf.chars.append(languageStrings[lang * 4 + k]);
      return buf;
   }

   /** Makes a font from a PNG image and its glyph map. */
   static Object buildFont(Image image, byte[] map) {
      // The map is kept for buildRecolouredFont, so a buildFont call must come before that.
      return new BitmapFont(image, lastGlyphMap = map);
   }

   /** Makes a font from a recoloured image with the glyph map of the last font built. */
   static Object buildRecolouredFont(Image image) {
      return new BitmapFont(image, lastGlyphMap);
   }

   static void register(Object o) {
      // Holds one object only: a second register before takePending replaces the first.
      pending = o;
   }

   static Object takePending() {
      Object o = pending;
      pending = null;
      return o;
   }

   static void setGraphics(Graphics g) {
      graphics = g;
   }

   static void setFont(Object f) {
      font = (BitmapFont) f;
   }

   static int getLineHeight() {
      return font.cellH;
   }

   static int getTextWidth(ByteBuffer text) {
      // Every char counts cellW, including chars outside the grid that draw nothing.
      return text.chars.length() * font.cellW;
   }

   /**
    * Wraps text at breakChar and at width into lines (a new table when null) and answers it. A
    * line that is full breaks at its last space, or inside a word that fills it.
    */
   static short[] wrapText(ByteBuffer text, short[] lines, int width, short breakChar) {
      StringBuffer s = text.chars;
      int len = s.length();
      // Chars that fit a line. For example, width 100 with cellW 8 gives 12.
      int max = width / font.cellW;
      if (lines == null) {
         // A text of len chars has at most len + 1 lines, one per break char plus one, and needs 1
         // + 2(len + 1) = 2len + 3 slots. A table passed in must be that large.
         lines = new short[2 * len + 3];
      }
      int n = 0;
      int start = 0;
      for (;;) {
         int end = start;
         int space = -1;
         while (end < len && s.charAt(end) != breakChar && end - start < max) {
            if (s.charAt(end) == ' ') {
               space = end;
            }
            end++;
         }
         // The next line starts after the break char or the space the line ends at.
         int next = end + 1;
         // The line stopped full in the middle of a word. It backs up to the last space after
         // start, dropping that space. With no such space the word is cut, and the next line goes
         // on at the cut char.
         if (end < len && s.charAt(end) != breakChar && s.charAt(end) != ' ') {
            if (space > start) {
               end = space;
               next = space + 1;
            } else {
               next = end;
            }
         }
         n++;
         // Offsets are kept as shorts, so texts must stay under 32768 chars.
         lines[2 * n - 1] = (short) start;
         lines[2 * n] = (short) end;
         // Only a line reaching the end of the text stops the loop. An empty text gives one line
         // (0, 0), and a text ending in a break char gives a last empty line.
         if (end == len) {
            break;
         }
         start = next;
      }
      lines[0] = (short) n;
      return lines;
   }

   /** Draws the whole text as one line at a MIDP anchor. */
   static void drawText(ByteBuffer text, int x, int y, int anchor) {
      drawRange(text, 0, text.chars.length(), x, y, anchor);
   }

   /**
    * Draws count lines from line first (1-based) of a line table, the block placed at anchor. It
    * stops at the table's last line (state 27 draws a fixed window of the About text).
    */
   static void drawLines(ByteBuffer text, short[] lines, int first, int count, int x, int y, int anchor) {
      int h = font.cellH;
      // Clamped to the lines left. For example, 5 lines from first 4 with count 3 draws 2.
      count = Math.min(count, lines[0] + 1 - first);
      // The vertical anchor places the whole block once.
      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= count * h;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= count * h / 2;
      }
      // Vertical bits are dropped, so drawRange places each line from its top rather than
      // offsetting every line again.
      anchor &= Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER;
      for (int i = first; i < first + count; i++) {
         drawRange(text, lines[2 * i - 1], lines[2 * i], x, y, anchor);
         y += h;
      }
   }

   private static void drawRange(ByteBuffer text, int start, int end, int x, int y, int anchor) {
      BitmapFont f = font;
      if ((anchor & Graphics.HCENTER) != 0) {
         // Half the line's width. For example, 5 chars with cellW 8 moves x left by 20.
         x -= (end - start) * f.cellW / 2;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= (end - start) * f.cellW;
      }
      // The grid font has no baseline of its own, so BASELINE is drawn like BOTTOM.
      if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
         y -= f.cellH;
      } else if ((anchor & Graphics.VCENTER) != 0) {
         y -= f.cellH / 2;
      }
      // Only whole rows of the image count. Chars below firstChar or past the last cell draw
      // nothing but still advance x.
      int cells = f.columns * (f.image.getHeight() / f.cellH);
      for (int i = start; i < end; i++, x += f.cellW) {
         int glyph = text.chars.charAt(i) - f.firstChar;
         if (glyph >= 0 && glyph < cells) {
            graphics.drawRegion(f.image, glyph % f.columns * f.cellW, glyph / f.columns * f.cellH, f.cellW, f.cellH,
                                0, x, y, Graphics.TOP | Graphics.LEFT);
         }
      }
   }
}
