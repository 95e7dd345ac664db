package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the mini-game and timed-task tests share: level 0's first room and its pads, dialogs, keys held over counted
 * frames, and ways to play the card sequence and the tile pairs.
 */
final class MiniGames {
   /**
    * Where the player starts, and the pads' centres: card game, tile pairs, ball game, the timed task's start and
    * goal.
    */
   static final int[] START = {200, 200}, CARDS = {352, 96}, PAIRS = {448, 192}, BALL = {352, 288}, TIMER = {64, 320},
         GOAL = {160, 320};

   /** Updates run so far (GameCanvas counts them in updateCount, one a frame). */
   static int frame() {
      return ((Integer) Game.get("updateCount")).intValue();
   }

   /**
    * Waits until n more updates have run.
    */
   static void frames(int n) {
      int end = frame() + n;
      waitUntil("frame " + end, () -> frame() >= end);
   }

   static void waitUntil(String what, BooleanSupplier condition) {
      // Polls every 2 ms for up to 60 s, then asserts, so a timeout fails with what as its
      // message.
      long end = System.currentTimeMillis() + 60000;
      while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
         Game.sleep(2);
      }
      assertTrue(what, condition.getAsBoolean());
   }

   /** Holds a key over n frames: pressed just after a frame began, it counts from the next. */
   static void hold(int keyCode, int n) {
      frames(1);
      int start = frame();
      Game.canvas.keyPressed(keyCode);
      waitUntil("frame " + (start + n), () -> frame() >= start + n);
      Game.canvas.keyReleased(keyCode);
      // One more frame lets the game see the release before the next key comes.
      frames(1);
   }

   /** Presses and releases a key for a frame. */
   static void tap(int keyCode) {
      hold(keyCode, 1);
   }

   /** The phase of the mini-game being played. */
   static int phase() {
      return ((Integer) Game.get("subPhase")).intValue();
   }

   static void waitPhase(int phase) {
      waitUntil("phase " + phase, () -> phase() == phase);
   }

   /** Waits for a dialog that shows the text of id (at its start). */
   static void dialog(int id) {
      String text = UiKit.getText(id, null).chars.toString();
      // A dialog is state 14 with a text buffer; its text is matched by prefix, as the buffer may
      // hold more.
      waitUntil("dialog " + text, () -> Game.state() == 14 && Game.get("textBuffer") != null
            && ((ByteBuffer) Game.get("textBuffer")).chars.toString().startsWith(text));
   }

   /** Puts the player (between frames) onto a pad, where the pad's script finds it. */
   static void onPad(int[] pad) {
      // Holds the class lock the frames take, so the move lands between two frames.
      synchronized (GameCanvas.class) {
         Game.player().setPosition(pad[0], pad[1], 0);
      }
   }

   /** Onto a mini-game's pad, yes to its question: the game loads and shows its tutorial (a text id) first. */
   static void play(int[] pad, int question, int state, int tutorial) {
      onPad(pad);
      dialog(question);
      // Yes; state 11 loads the game, and its tutorial dialog follows.
      tap(Game.LEFT_SOFT);
      Game.waitState(11);
      dialog(tutorial);
      tap(Game.FIRE);
      Game.waitState(state);
   }

   /**
    * From a mini-game's results back to the room: the player where it stood on the pad. Answers the save's counter
    * k (0 ball games won, 1 card games and tile pairs won).
    */
   static int back(int[] pad, int k) throws Exception {
      tap(Game.LEFT_SOFT);
      Game.waitState(13);
      assertEquals(pad[0], Game.player().x);
      assertEquals(pad[1], Game.player().y);
      byte[] save = Game.record("HPHBP_SAVE");
      // A little-endian short in bytes 6 + 2k and 7 + 2k: for k 1, bytes 8 and 9 of 44 and 1 give
      // 300.
      return save[6 + 2 * k] & 0xFF | save[7 + 2 * k] << 8;
   }

   /**
    * Plays the card sequence to its end (the results, phase 7), pressing fire on every card as it shows or, when
    * matches is false, only on those that do not match the card before: the matches are left to the opponent.
    */
   static void playCards(boolean matches) {
      long end = System.currentTimeMillis() + 60000;
      // Up to 60 s for the whole sequence; in phase 1 a card shows and waits for fire.
      while (phase() != 7 && System.currentTimeMillis() < end) {
         if (phase() == 1) {
            byte[] cards = (byte[]) Game.get("deckCards");
            int at = (Integer) Game.get("cursorIndex");
            // A card matches when it equals the one dealt before it.
            if (matches || cards[at] != cards[at - 1]) {
               tap(Game.FIRE);
            }
            // Waits for the next card or the phase's end, so no card gets two taps.
            waitUntil("next card", () -> phase() != 1 || (Integer) Game.get("cursorIndex") != at);
         }
         Game.sleep(2);
      }
      assertEquals(7, phase());
   }

   /** The tile pairs' tiles on the board. */
   static List<Sprite> tiles() {
      List<Sprite> tiles = new ArrayList<>();
      for (int n = 0; n < GameCanvas.spriteCount; n++) {
         // Type 27 marks a tile of the tile pairs.
         if (GameCanvas.sprites[n].type == 27) {
            tiles.add(GameCanvas.sprites[n]);
         }
      }
      return tiles;
   }

   static Sprite highlighted() {
      return (Sprite) Game.get("highlightedTile");
   }

   /** Moves the highlight with the arrows to a tile of the 2 by 2 board and turns the tile over, then another. */
   static void turn(Sprite first, Sprite second) {
      for (Sprite tile : new Sprite[] {first, second}) {
         // On a 2 by 2 board any tile is at most two moves away: one across, one up or down.
         for (int n = 0; n < 2 && highlighted() != tile; n++) {
            Sprite from = highlighted();
            // Moves across first, then up or down.
            tap(tile.x != from.x ? (tile.x > from.x ? Game.RIGHT : Game.LEFT) : (tile.y > from.y ? Game.DOWN : Game.UP));
         }
         assertTrue(highlighted() == tile);
         tap(Game.FIRE);
      }
   }
}
