package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;

/** Purchase offers go to the billing stand-in, which answers unpaid. */
public class PurchaseTest {

  static boolean visible(GameHarness h) throws Exception {
    return ((Boolean) GameHarness.get(h.field("menu"), "visible")).booleanValue();
  }

  static void waitHidden(GameHarness h) throws Exception {
    long end = System.currentTimeMillis() + 8000;
    while (visible(h)) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the offer did not close");
      }
      Thread.sleep(20);
    }
  }

  /** Switches the game's own copy of the stand-in (loaded by the emulator's class loader). */
  static void setPaid(GameHarness h, boolean paid) throws Exception {
    Class c = h.field("menu").getClass().getClassLoader().loadClass("unnamed.SmsBilling");
    Field f = c.getDeclaredField("paidForTests");
    f.setAccessible(true);
    f.setBoolean(null, paid);
  }

  /** Opens offer `type` the way its screen does, with the game in `state`. */
  static void open(GameHarness h, int type, int state) throws Exception {
    h.set("state", new Integer(state));
    h.set("exitCode", new Integer(type));
    Object menu = h.field("menu");
    Method m = menu.getClass().getMethod("refresh", new Class[0]);
    m.invoke(menu, new Object[0]);
  }

  @Test
  public void regionOfferUnpaidGrantsNothing() throws Exception {
    GameHarness h = MapAndTankSelectTest.onMap();
    short[][][] cells = (short[][][]) h.field("cellTypes");
    for (int i = 1; i <= 7; i++) {
      cells[0][i][0] = -1;
    }
    h.keys(GameHarness.RIGHT, 7);
    h.key(GameHarness.LEFT_SOFT);
    assertEquals(0, h.intField("exitCode"));
    h.key(GameHarness.LEFT_SOFT);
    h.key(GameHarness.LEFT_SOFT);
    waitHidden(h);
    h.waitForState(18, 5000);
    assertEquals(0, h.record("tank3_sms", 1)[1]);
    assertEquals(0, ((Number) GameHarness.get(h.field("menu"), "pending")).intValue());
  }

  @Test
  public void paidOffersGrantWhatEachOfferSays() throws Exception {
    GameHarness h = MapAndTankSelectTest.onMap();
    setPaid(h, true);
    try {
      short[][] positions = (short[][]) h.field("positions");

      // offer 0: the chosen region is bought
      positions[0][3] = 2;
      open(h, 0, 18);
      h.key(GameHarness.LEFT_SOFT);
      h.key(GameHarness.LEFT_SOFT);
      waitHidden(h);
      assertEquals(1, h.record("tank3_sms", 1)[2]);
      h.waitForState(20, 5000);

      // offer 1, second option: every tank is unlocked
      h.set("phase", new Integer(4));
      open(h, 1, 20);
      h.key(GameHarness.DOWN);
      h.key(GameHarness.LEFT_SOFT);
      h.key(GameHarness.LEFT_SOFT);
      waitHidden(h);
      assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1}, h.record("tank3_sms", 2));
      assertArrayEquals(new byte[] {1, 1, 1, 1, 1, 1}, (byte[]) h.field("unlocked"));

      // offer 2: the tank on the upgrade screen is maxed
      ((short[]) h.field("cursor"))[2] = 1;
      open(h, 2, 32);
      h.key(GameHarness.LEFT_SOFT);
      waitHidden(h);
      assertArrayEquals(new byte[] {6, 6, 6}, ((byte[][]) h.field("levelCounts"))[1]);
      assertEquals(1, h.record("tank3_sms", 4)[1]);
      h.waitForState(32, 5000);

      // offer 3 (the dialog keeps the option last chosen, so toggle back to the first):
      // materials are added and saved; offer 4 the same, back to the retry screen
      open(h, 3, 32);
      h.key(GameHarness.DOWN);
      h.key(GameHarness.LEFT_SOFT);
      h.key(GameHarness.LEFT_SOFT);
      waitHidden(h);
      assertArrayEquals(new short[] {50, 50, 0, 0}, ((short[][]) h.field("gridA"))[0]);
      assertArrayEquals(new byte[] {0, 50, 0, 50, 0, 0, 0, 0}, h.record("tank3", 8));
      open(h, 4, 25);
      h.key(GameHarness.LEFT_SOFT);
      h.key(GameHarness.LEFT_SOFT);
      waitHidden(h);
      assertArrayEquals(new short[] {100, 100, 0, 0}, ((short[][]) h.field("gridA"))[0]);
      assertEquals(25, h.state());
      assertFalse(visible(h));
    } finally {
      setPaid(h, false);
    }
  }
}
