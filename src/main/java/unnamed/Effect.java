package unnamed;

/**
 * A dirty rectangle: w by h pixels of the tile buffer at (srcX, srcY) to redraw from the world position (x, y).
 */
final class Effect {
   /**
    * The fields are shorts, so a rectangle's positions and sizes must each fit in -32768..32767.
    */
   short x;
   short y;
   short srcX;
   short srcY;
   short w;
   short h;
}
