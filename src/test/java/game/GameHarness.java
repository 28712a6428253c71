/*
 * Launches the game MIDlet in MicroEmulator's headless runner on its own thread, waits for the new
 * MIDlet's canvas and game object, then reads, writes and invokes their members by reflection.
 * Tests drive it through key, which feeds a press and a release to the canvas, and waitForState,
 * which polls the game's state field. Records are read and written through the game's own store
 * objects and private writer methods, so the values pass through the same code the game uses.
 */
package game;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/** Starts the game in MicroEmulator's headless phone and reaches into it by reflection. */
final class GameHarness {

  /**
   * Remembers the MIDlet last returned, so a later start waits for a fresh instance instead of
   * taking the one the bridge may still report.
   */
  private static Object lastMidlet;

  final Object canvas;
  final Object game;

  private GameHarness(Object canvas) throws Exception {
    this.canvas = canvas;
    this.game = get(canvas, "game");
  }

  /** Starts the game on empty record stores. */
  static GameHarness start() throws Exception {
    deleteStores();
    return startKeepingStores();
  }

  static void deleteStores() {
    // When the directory does not exist, listFiles gives null and the loop guard turns that into
    // no deletions.
    File[] files = new File(System.getProperty("user.home"), ".microemulator/suite-null").listFiles();
    for (int i = 0; files != null && i < files.length; i++) {
      files[i].delete();
    }
  }

  static GameHarness startKeepingStores() throws Exception {
    Thread t = new Thread(new Runnable() {
      public void run() {
        org.microemu.app.Headless.main(new String[] {"--rms", "file", "game.GameMIDlet"});
      }
    });
    // A daemon thread, so the emulator does not keep the test JVM alive.
    t.setDaemon(true);
    t.start();
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      Object midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet != null && midlet.getClass().getName().equals("game.GameMIDlet") && midlet != lastMidlet) {
        Object canvas = get(midlet, "canvas");
        // The canvas and its game field may still be null just after the MIDlet appears, so
        // polling goes on every 50 ms for up to 20 s.
        if (canvas != null && get(canvas, "game") != null) {
          lastMidlet = midlet;
          return new GameHarness(canvas);
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("the MIDlet did not start");
  }

  static Object get(Object o, String name) throws Exception {
    // getDeclaredField sees only one class's own fields, so the walk climbs the superclasses until
    // one declares the name, and throws only after the last.
    for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
      } catch (NoSuchFieldException e) {
        // try the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  Object field(String name) throws Exception {
    return get(game, name);
  }

  int intField(String name) throws Exception {
    // Goes through Number, so byte, short and int fields all come back as int.
    return ((Number) field(name)).intValue();
  }

  void set(String name, Object value) throws Exception {
    for (Class c = game.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(game, value);
        return;
      } catch (NoSuchFieldException e) {
        // try the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** Record id of a store: "tank3" is dataReaderA, "tank3_sms" is animation. */
  byte[] record(String store, int id) throws Exception {
    Object rs = field(store.equals("tank3") ? "dataReaderA" : "animation");
    return (byte[]) rs.getClass().getMethod("read", new Class[] {int.class}).invoke(rs, new Object[] {new Integer(id)});
  }

  void writeRecord(String store, int id, byte[] data) throws Exception {
    // getDeclaredMethod finds the writer only if the game's own class declares it, not a
    // superclass.
    Method m = game.getClass().getDeclaredMethod(store.equals("tank3") ? "writeMapRecord" : "writeSmsRecord",
        new Class[] {int.class, byte[].class});
    m.setAccessible(true);
    m.invoke(game, new Object[] {new Integer(id), data});
  }

  /** Starts the game, answers the sound prompt with yes and waits for the title menu. */
  static GameHarness atTitle() throws Exception {
    GameHarness h = start();
    h.waitForState(8, 20000);
    h.key(LEFT_SOFT);
    h.waitForState(12, 10000);
    return h;
  }

  void keys(int keyCode, int times) throws Exception {
    for (int i = 0; i < times; i++) {
      key(keyCode);
    }
  }

  static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY0 = '0';

  int state() throws Exception {
    return ((Integer) field("state")).intValue();
  }

  /** Presses and releases a key the way the phone delivers it. */
  void key(int keyCode) throws Exception {
    call(canvas, "keyPressed", keyCode);
    // The pauses give the game's loop time to see each press and each release.
    Thread.sleep(150);
    call(canvas, "keyReleased", keyCode);
    Thread.sleep(150);
  }

  static void call(Object o, String name, int arg) throws Exception {
    // getMethod finds public methods only, inherited ones included.
    Method m = o.getClass().getMethod(name, new Class[] {int.class});
    m.invoke(o, new Object[] {new Integer(arg)});
  }

  void waitForState(int wanted, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (state() != wanted) {
      if (System.currentTimeMillis() > end) {
        // The message reports the state actually reached, read once more after the timeout.
        throw new AssertionError("state " + state() + ", expected " + wanted);
      }
      Thread.sleep(20);
    }
  }
}
