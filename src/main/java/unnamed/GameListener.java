package unnamed;

/**
 * Layout constants of the 176x208 screen (sizes of the screen and the view are in Screen).
 */
public interface GameListener {
   // Card game (state 16): the deck pile, the played pile and the second card, the won-card stacks and the
   // "pair" label, the panels.
   int deckX = 44;
   /**
    * The three card columns are 44 px apart, with the middle one at 88, the centre of the
    * 176-pixel width.
    */
   int pileX = 88;
   int secondCardX = 132;
   /** The row of the lower won-card stack. */
   int lowerStackY = 193;
   int upperTextX = 88;
   int lowerTextX = 88;
   int lowerTextY = 153;
   /** The bottom card of both piles; each further card is 2 pixels higher. */
   int pipBaseY = 124;
   /** The lower 80-pixel panel of the card game. */
   int bottomPanelTop = 128;
   /** The bottom of the lower panel's item icon. */
   int cardIconY = 207;
   // The About list (state 27): its top, below a title 15 pixels higher.
   int aboutTop = 15;
   // Camera look-ahead, one tile in the facing direction.
   int tileW = 32;
   int tileH = 32;
   // Journal list and language menu title.
   int wrapWidth = 156;
   int listHeight = 145;
   /**
    * An x of 88 is the middle of the 176-pixel screen, as it is for the other x values of 88 here.
    */
   int titleX = 88;
   int listBottom = 150;
   // Info pages (state 23): the text column and the top of the 190-pixel page area.
   int textX = 8;
   int textY = 9;
   // Focus label and message in the bar below the view.
   int nameX = 88;
   int nameY = 206;
   int messageX = 88;
   int messageY = 206;
   /**
    * The top of the 32-pixel strip under the view, equal to Screen.VIEW_HEIGHT.
    */
   int frameY = 176;
   // Dialog panels: the centre text wrap, the lower list panel and its icon.
   int dialogTextWidth = 160;
   int lowerPanelY = 96;
   int lowerIconY = 175;
   // Results rows, pause menu rows, title of the black HUD screen.
   int textWidth = 100;
   int menuX = 88;
   int hudTitleX = 88;
   // Ball game (state 18): the lower item icon and the arena origin, the centre of the view.
   int iconY = 199;
   int arenaOriginX = 88;
   /**
    * (88, 88) is the centre of the 176x176 view.
    */
   int arenaOriginY = 88;
}
