package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.app.Headless;

import com.ea.hphbp.HPHBP_MIDlet;

import static org.junit.Assert.assertEquals;

/**
 * Starts the MIDlet in MicroEmulator's Headless, in this JVM (one game a JVM: the canvas keeps its state in
 * statics), and drives it by key events as a player would.
 */
final class Game {
   /**
    * Raw key codes handed straight to keyPressed and keyReleased.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   static final String JAD = "src/main/resources/game.jad";

   static GameCanvas canvas;

   /** Starts the MIDlet with the shipped JAD. */
   static void start() {
      start(JAD);
   }

   /** From the start to the main menu: the language chosen on a first start, sound off. */
   static void toMenu() {
      toMenu(JAD);
   }

   /** From the start to the main menu, a property of the shipped JAD changed. */
   static void toMenu(String property, String value) throws IOException {
      // The property name is used as a regex and the value as a replacement, so regex or $ chars
      // in them would need quoting. A property that is not in the JAD leaves it unchanged.
      String jad = new String(Files.readAllBytes(new File(JAD).toPath()), StandardCharsets.UTF_8)
            .replaceAll("(?m)^" + property + ":.*$", property + ": " + value);
      File file = File.createTempFile("game", ".jad");
      file.deleteOnExit();
      try (FileWriter out = new FileWriter(file)) {
         out.write(jad);
      }
      toMenu(file.getPath());
   }

   private static void toMenu(String jad) {
      start(jad);
      pickLanguage();
      logoToMenu();
   }

   /**
    * At the language menu, fire takes the first language. The canvas's first showing resumes the game a
    * second late and then clears the keys, which can swallow a press made before it: fire until it is taken.
    */
   static void pickLanguage() {
      waitState(4);
      long end = System.currentTimeMillis() + 10000;
      while (state() == 4 && System.currentTimeMillis() < end) {
         press(FIRE);
      }
   }

   private static void start(String jad) {
      // The system class loader lets the MIDlet run on the test's own GameCanvas class, so get and
      // set reach the statics the game uses.
      Headless.main(new String[]{"--usesystemclassloader", "--propertiesjad", jad, HPHBP_MIDlet.class.getName()});
      long end = System.currentTimeMillis() + 10000;
      // canvas stays null if the instance has not appeared after 10 s.
      while ((canvas = (GameCanvas) get("instance")) == null && System.currentTimeMillis() < end) {
         sleep(10);
      }
   }

   /** From the logo (the language known) to the main menu: the splashes cut short, the title skipped, sound off. */
   static void logoToMenu() {
      for (int state = 1; state <= 2; state++) {
         waitState(state);
         // Set between two frames, so a frame cannot count the time down over the change.
         synchronized (GameCanvas.class) {
            set("splashTimeLeft", 0);
         }
      }
      // State 3 takes fire and state 6 the right soft key on the way to the menu (state 7).
      waitState(3);
      press(FIRE);
      waitState(6);
      press(RIGHT_SOFT);
      waitState(7);
   }

   /**
    * Boots again (state 0) as a later start of the game would: the record stores kept, the fields the options record
    * holds back at their start values. Only from the language choice of a first start (later, loading would not
    * run again).
    */
   static void restart() {
      // Between two frames, so no frame sees the fields half reset.
      synchronized (GameCanvas.class) {
         set("languageIndex", -1);
         set("soundFlags", (byte) 0);
         set("savedLevel", -1);
         set("unlockedLevels", 1);
         set("tutorialsShown", (byte) 0);
         set("gameState", 0);
      }
   }

   /**
    * The record of a store, null when there is no such store. Between two frames: the test and the game share one
    * open store, which a frame may close.
    */
   static byte[] record(String store) throws RecordStoreException {
      synchronized (GameCanvas.class) {
         RecordStore records;
         try {
            records = RecordStore.openRecordStore(store, false);
         } catch (RecordStoreNotFoundException e) {
            return null;
         }
         // Only the first record of the store is read.
         byte[] data = records.enumerateRecords(null, null, false).nextRecord();
         records.closeRecordStore();
         return data;
      }
   }

   /** Adds a record to a store, between two frames. */
   static void putRecord(String store, byte[] data) throws RecordStoreException {
      synchronized (GameCanvas.class) {
         RecordStore records = RecordStore.openRecordStore(store, true);
         records.addRecord(data, 0, data.length);
         records.closeRecordStore();
      }
   }

   /** The item under the cursor of the menu shown. */
   static int menuItem() {
      // Menus are kept as a stack, and each level has its own cursor.
      int top = ((Integer) get("stackTop")).intValue();
      return ((short[][]) get("menuItems"))[((int[]) get("menuStack"))[top]][((int[]) get("menuCursors"))[top]];
   }

   static Sprite player() {
      return (Sprite) get("player");
   }

   /** Whether the canvas is the one the display shows, waiting a while for it. */
   static boolean shown() {
      long end = System.currentTimeMillis() + 5000;
      while (Display.getDisplay(HPHBP_MIDlet.instance).getCurrent() != canvas && System.currentTimeMillis() < end) {
         sleep(10);
      }
      return Display.getDisplay(HPHBP_MIDlet.instance).getCurrent() == canvas;
   }

   static int state() {
      return ((Integer) get("gameState")).intValue();
   }

   static void waitState(int state) {
      long end = System.currentTimeMillis() + 60000;
      while (state() != state && System.currentTimeMillis() < end) {
         sleep(10);
      }
      // After 60 s the assert reports the state the game is stuck in.
      assertEquals("game state", state, state());
   }

   /** Presses and releases a key, each held over a frame. */
   static void press(int keyCode) {
      canvas.keyPressed(keyCode);
      // 250 ms keeps the key down over at least one frame, so the frame loop sees the press.
      sleep(250);
      canvas.keyReleased(keyCode);
      sleep(250);
   }

   /** A static field of GameCanvas, by name. */
   static Object get(String name) {
      try {
         Field field = GameCanvas.class.getDeclaredField(name);
         field.setAccessible(true);
         // null because the fields are static.
         return field.get(null);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Sets a static field of GameCanvas, by name. */
   static void set(String name, Object value) {
      try {
         Field field = GameCanvas.class.getDeclaredField(name);
         field.setAccessible(true);
         field.set(null, value);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }
}
