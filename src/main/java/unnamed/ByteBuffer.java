package unnamed;

/**
 * A text that is built up. UiKit fills, wraps, measures and draws it. Each method returns the
 * text itself, so calls can be chained.
 */
final class ByteBuffer {
   // A '|' in the text is a forced line break.
   final StringBuffer chars;

   ByteBuffer() {
      chars = new StringBuffer();
   }

   ByteBuffer(String s) {
      chars = new StringBuffer(s);
   }

   ByteBuffer append(ByteBuffer text) {
      // Copies the other text as it is now; later changes to it do not show up here.
      chars.append(text.chars.toString());
      return this;
   }

   ByteBuffer append(String s) {
      chars.append(s);
      return this;
   }

   ByteBuffer appendNumber(int n) {
      chars.append(n);
      return this;
   }

   /** Puts name in place of the first placeholder "%s" (the About text puts the version there). */
   ByteBuffer withName(String name) {
      // Only the first "%s" is replaced, and a text without one is left as it is. For example,
      // "ab%scd" with the name "X" becomes "abXcd".
      int at = chars.toString().indexOf("%s");
      if (at >= 0) {
         chars.delete(at, at + 2);
         chars.insert(at, name);
      }
      return this;
   }
}
