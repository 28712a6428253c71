package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The save slots play a slot with its records restored, and delete wipes one. */
public class SaveSlotsTest {

  @Test
  public void playRestoresTheSlotAndDeleteWipesIt() throws Exception {
    GameHarness h = GameHarness.atTitle();
    // slot 0's records: tank 0 levels (record 2) and materials (record 8)
    h.writeRecord("tank3", 2, new byte[] {1, 2, 3});
    h.writeRecord("tank3", 8, new byte[] {0, 10, 0, 20, 0, 30, 0, 40});

    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(16, 5000);
    int[] slotMenu = (int[]) h.field("slotMenu");
    h.key(GameHarness.DOWN);
    assertEquals(1, slotMenu[2]);
    h.key(GameHarness.UP);
    assertEquals(0, slotMenu[2]);

    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(18, 5000);
    assertArrayEquals(new byte[] {1, 2, 3}, ((byte[][]) h.field("levelCounts"))[0]);
    assertArrayEquals(new short[] {10, 20, 30, 40}, ((short[][]) h.field("gridA"))[0]);

    // back to the title, then delete slot 0: right, select to ask, select to wipe
    h.key(GameHarness.RIGHT_SOFT);
    h.waitForState(12, 5000);
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(16, 5000);
    h.key(GameHarness.RIGHT);
    assertEquals(1, slotMenu[3]);
    h.key(GameHarness.LEFT_SOFT);
    assertEquals(1, slotMenu[0]);
    h.key(GameHarness.LEFT_SOFT);
    Thread.sleep(300);
    assertArrayEquals(new byte[] {0, 0, 0}, h.record("tank3", 2));
    assertArrayEquals(new byte[8], h.record("tank3", 8));

    // back leaves for the title
    h.key(GameHarness.RIGHT_SOFT);
    h.key(GameHarness.RIGHT_SOFT);
    h.waitForState(12, 5000);
  }
}
