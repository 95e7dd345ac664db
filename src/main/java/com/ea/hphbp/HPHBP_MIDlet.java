package com.ea.hphbp;

import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * The MIDlet that starts the game. The canvas reads the MIDlet through instance (its display and the JAD
 * properties MIDlet-Version and Enable-Cheats), so instance is set before the canvas is made.
 */
public class HPHBP_MIDlet extends MIDlet {
   public static HPHBP_MIDlet instance;
   private GameCanvas canvas;

   protected void startApp() {
      // Set on every start, before the canvas exists, since the canvas reaches the display and the
      // JAD properties through it.
      instance = this;
      // The canvas starts its own frame thread, so it is made once; a later start only shows it again.
      if (canvas == null) {
         canvas = new GameCanvas();
      } else {
         canvas.reattachDisplay();
      }
   }

   protected void pauseApp() {
      // The pause goes through the canvas's static state, so it needs no instance here.
      GameCanvas.pauseGame();
   }

   /**
    * Public because the canvas calls it from its exit state.
    */
   public void destroyApp(boolean unconditional) {
      // Options are saved before notifyDestroyed, because the MIDlet is gone once that call is
      // made.
      GameCanvas.saveOptions();
      notifyDestroyed();
   }
}
