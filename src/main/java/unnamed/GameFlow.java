package unnamed;

import com.ea.hphbp.HPHBP_MIDlet;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sound and vibration. The clips come from the canvas (getSoundBank) once /sounds.lib is loaded, as WAV data, and
 * play through MIDP's media API. Where the device has no sound, a clip fails to start and the game goes on.
 */
final class GameFlow {
   private static GameFlow instance;
   private GameCanvas canvas;
   /**
    * One player per clip index, so n must be 0..11.
    */
   private final Player[] players = new Player[12];
   private int loopCount = 1;

   static GameFlow getInstance() {
      if (instance == null) {
         instance = new GameFlow();
      }
      return instance;
   }

   void attach(GameCanvas canvas) {
      this.canvas = canvas;
   }

   /**
    * The repeat count of the next clip: 1 plays it once, -1 loops it until stopped.
    */
   void setLoopCount(int loopCount) {
      this.loopCount = loopCount;
   }

   void playEffect(int n) {
      // Only one clip plays at a time, so whatever is playing is stopped first.
      stopAll();
      try {
         // A player is built once and reused. A failed one is set back to null, so the next call
         // tries to build it again.
         if (players[n] == null) {
            byte[] clip = canvas.getSoundBank(n);
            players[n] = Manager.createPlayer(new ByteArrayInputStream(clip), "audio/x-wav");
            players[n].realize();
         }
         // The current loop count applies, and it stays in force for later clips until
         // setLoopCount or resetFlow changes it.
         players[n].setLoopCount(loopCount);
         players[n].start();
      } catch (Exception noSound) {
         // On any failure, such as no audio or unreadable data, the clip is dropped and the game
         // goes on silent.
         players[n] = null;
      }
   }

   void stopAll() {
      for (int n = 0; n < players.length; n++) {
         if (players[n] != null) {
            try {
               // A player that fails to stop is ignored, so the others are still stopped.
               players[n].stop();
            } catch (Exception ignored) {
            }
         }
      }
   }

   /**
    * Stops and frees every clip, so the next play builds its player again.
    */
   void reset() {
      stopAll();
      for (int n = 0; n < players.length; n++) {
         if (players[n] != null) {
            players[n].close();
            players[n] = null;
         }
      }
   }

   /**
    * Back to the start of a game: nothing plays and clips play once.
    */
   void resetFlow() {
      reset();
      loopCount = 1;
   }

   /**
    * Vibrates for the given number of milliseconds.
    */
   void vibrate(int duration) {
      // Needs HPHBP_MIDlet.instance, which startApp sets.
      Display.getDisplay(HPHBP_MIDlet.instance).vibrate(duration);
   }
}
