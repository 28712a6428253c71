package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.MIDletBridge;

/** Starts the game in MicroEmulator's headless phone and reaches into it by reflection. */
final class GameHarness {

  final Object canvas;
  final Object game;

  private GameHarness(Object canvas) throws Exception {
    this.canvas = canvas;
    this.game = get(canvas, "game");
  }

  static GameHarness start() throws Exception {
    Thread t = new Thread(new Runnable() {
      public void run() {
        org.microemu.app.Headless.main(new String[] {"game.GameMIDlet"});
      }
    });
    t.setDaemon(true);
    t.start();
    long end = System.currentTimeMillis() + 20000;
    while (System.currentTimeMillis() < end) {
      Object midlet = MIDletBridge.getCurrentMIDlet();
      if (midlet != null && midlet.getClass().getName().equals("game.GameMIDlet")) {
        Object canvas = get(midlet, "canvas");
        if (canvas != null && get(canvas, "game") != null) {
          return new GameHarness(canvas);
        }
      }
      Thread.sleep(50);
    }
    throw new AssertionError("the MIDlet did not start");
  }

  static Object get(Object o, String name) throws Exception {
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

  int state() throws Exception {
    return ((Integer) field("state")).intValue();
  }

  /** Presses and releases a key the way the phone delivers it. */
  void key(int keyCode) throws Exception {
    call(canvas, "keyPressed", keyCode);
    Thread.sleep(150);
    call(canvas, "keyReleased", keyCode);
    Thread.sleep(150);
  }

  private static void call(Object o, String name, int arg) throws Exception {
    Method m = o.getClass().getMethod(name, new Class[] {int.class});
    m.invoke(o, new Object[] {new Integer(arg)});
  }

  void waitForState(int wanted, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (state() != wanted) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("state " + state() + ", expected " + wanted);
      }
      Thread.sleep(20);
    }
  }
}
