package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Graphics;

/**
 * The help screen (state 22): one page of text at a time.
 *
 * The help text (/init.lib entry 1), str = u16 LE byte length + UTF-8 bytes:
 *   u8 pages
 *   pages x str          one page each, its lines separated by '|'
 *
 * Keys (raw MIDP codes): right, fire, left soft key, 5 or 6 turn to the next page and close the
 * screen after the last; left or 4 turn back; the right soft key closes.
 */
final class HelpScreen {
   private final int width;
   private final int height;
   private ByteBuffer[] pages;
   private Object[] fonts;
   /**
    * The line table that wrapText fills. The drawing call reads lines[0] as the number of lines,
    * taken from entry 1 on.
    */
   private final short[] lines = new short[64];
   private int page;
   private boolean active;
   // The last key pressed, applied by update on the game thread.
   private int key;

   HelpScreen(int width, int height) {
      this.width = width;
      this.height = height;
   }

   void loadText(byte[] data) throws UnsupportedEncodingException {
      // readStr reads from UiKit.readPos, and 1 skips the page-count byte.
      UiKit.readPos = 1;
      // The & 255 reads the count unsigned, 0..255. A count of 0 leaves no pages, and isAvailable
      // reports that.
      pages = new ByteBuffer[data[0] & 255];
      for (int i = 0; i < pages.length; i++) {
         pages[i] = new ByteBuffer(UiKit.readStr(data));
      }
   }

   /** fonts[0] draws the text. */
   void setFonts(Object[] fonts) {
      this.fonts = fonts;
   }

   boolean isAvailable() {
      // show and paint index the current page, so they need at least one page.
      return pages.length > 0;
   }

   void show() {
      page = 0;
      key = 0;
      active = true;
   }

   boolean isActive() {
      return active;
   }

   void handleKey(int keyCode) {
      key = keyCode;
   }

   void update() {
      // The key is taken and cleared, so one press turns at most one page however many frames run.
      int k = key;
      key = 0;
      // -4 is right, -5 fire and -6 the left soft key; below, -3 is left and -7 the right soft
      // key.
      if (k == -4 || k == -5 || k == -6 || k == '5' || k == '6') {
         if (page + 1 == pages.length) {
            active = false;
         } else {
            page++;
         }
      } else if ((k == -3 || k == '4') && page > 0) {
         // Turning back stops at the first page.
         page--;
      } else if (k == -7) {
         active = false;
      }
   }

   void paint(Graphics g) {
      g.setClip(0, 0, width, height);
      g.setColor(0);
      g.fillRect(0, 0, width, height);
      UiKit.setGraphics(g);
      UiKit.setFont(fonts[0]);
      // A width of width - 8 leaves 4 px on each side.
      UiKit.wrapText(pages[page], lines, width - 8, (short) 124);
      // The text is centred on the screen, at (88, 104) on a 176x208 screen.
      UiKit.drawLines(pages[page], lines, 1, lines[0], width >> 1, height >> 1, Graphics.HCENTER | Graphics.VCENTER);
   }
}
