package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.lang.reflect.Method;

import org.junit.Test;

/** The in-battle menu, pause, hint popups and the MIDlet being hidden and shown. */
public class BattleMenuTest {

  static byte sub(GameHarness h) throws Exception {
    return ((byte[]) h.field("bufferA"))[0];
  }

  static void canvasCall(GameHarness h, String name) throws Exception {
    Method m = h.canvas.getClass().getMethod(name, new Class[0]);
    m.invoke(h.canvas, new Object[0]);
    Thread.sleep(200);
  }

  static final int STARTED = 400;

  static int playerState(GameHarness h) throws Exception {
    Object player = h.field("player");
    Method m = player.getClass().getMethod("getState", new Class[0]);
    m.setAccessible(true);
    return ((Integer) m.invoke(player, new Object[0])).intValue();
  }

  @Test
  public void hintMenuPauseAndHiding() throws Exception {
    GameHarness h = BattleTest.inBattle();
    // the enemy fires too; enough health that it cannot end the battle during the test
    ((short[][]) h.field("playerUnits"))[0][25] = 1000;

    // the charge hint pops up; after its delay key 0 closes it and saves the hint flags
    long end = System.currentTimeMillis() + 10000;
    while (sub(h) != 3 && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals(3, sub(h));
    assertEquals(12, h.intField("currentEffect"));
    Thread.sleep(3500);
    h.key(GameHarness.KEY0);
    assertEquals(0, sub(h));
    assertEquals(-1, h.intField("currentEffect"));
    assertEquals(-1, h.record("tank3", 10)[12]);

    // left soft key: the menu; down to help, open it, back to the list, back to play
    h.key(GameHarness.LEFT_SOFT);
    assertEquals(1, sub(h));
    byte[] menu = (byte[]) h.field("menu_data");
    h.key(GameHarness.DOWN);
    assertEquals(2, menu[0]);
    h.key(GameHarness.LEFT_SOFT);
    assertEquals(2, menu[2]);
    assertNotNull(h.field("optionLabels"));
    h.key(GameHarness.RIGHT_SOFT);
    assertEquals(0, menu[2]);
    h.key(GameHarness.RIGHT_SOFT);
    assertEquals(0, sub(h));
    assertEquals("the music plays again", STARTED, playerState(h));

    // right soft key pauses, pressed again resumes
    h.key(GameHarness.RIGHT_SOFT);
    assertEquals(2, sub(h));
    h.key(GameHarness.RIGHT_SOFT);
    assertEquals(0, sub(h));

    // hiding the MIDlet pauses the battle; showing it again leaves it paused until resumed
    canvasCall(h, "hideNotify");
    assertEquals(2, sub(h));
    canvasCall(h, "showNotify");
    assertEquals("released music starts again", STARTED, playerState(h));
    h.key(GameHarness.RIGHT_SOFT);
    assertEquals(0, sub(h));

    // quit from the menu frees the stage and goes to the title
    h.key(GameHarness.LEFT_SOFT);
    h.keys(GameHarness.UP, 1);
    assertEquals(4, menu[0]);
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(12, 10000);
    assertEquals(null, h.field("stageCleared"));
  }
}
