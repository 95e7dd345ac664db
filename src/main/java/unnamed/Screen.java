package unnamed;

/**
 * Screen sizes. The whole screen lays out the menus and text; the play view, square and above a 32-pixel strip,
 * is what the camera, the world and the back buffer use.
 */
public interface Screen {
   int SCREEN_WIDTH = 176;
   int SCREEN_HEIGHT = 208;
   int VIEW_WIDTH = 176;
   /**
    * The view is square, and the rows 176..207 below it hold the bar.
    */
   int VIEW_HEIGHT = 176;
}
