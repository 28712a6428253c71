package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the upgrade screen raises a stat for materials, and refuses what the code refuses. */
public class UpgradeTest {

  @Test
  public void statsAreRaisedPaidAndRefused() throws Exception {
    GameHarness h = MapAndTankSelectTest.onMap();
    short[][] materials = (short[][]) h.field("gridA");
    materials[0][0] = 5;
    materials[0][1] = 5;
    materials[0][2] = 5;
    materials[0][3] = 5;
    h.key(GameHarness.KEY0);
    h.waitForState(32, 5000);
    short[] cursor = (short[]) h.field("cursor");
    int tank = cursor[2];
    int row = cursor[3];
    byte[][] levels = (byte[][]) h.field("levelCounts");

    // the first confirm on a tank offers to max it (offer 2); back declines
    h.key(GameHarness.LEFT_SOFT);
    assertTrue(PurchaseTest.visible(h));
    assertEquals(2, h.intField("exitCode"));
    h.key(GameHarness.RIGHT_SOFT);
    h.waitForState(32, 5000);

    // back on the confirm step, select commits: the stat is raised and paid for, both saved
    assertEquals(1, cursor[0]);
    h.key(GameHarness.LEFT_SOFT);
    Thread.sleep(300);
    assertEquals(1, levels[tank][row]);
    assertArrayEquals(new short[] {4, 4, 4, 4}, materials[0]);
    assertEquals(1, h.record("tank3", 2 + tank)[row]);
    assertArrayEquals(new byte[] {0, 4, 0, 4, 0, 4, 0, 4}, h.record("tank3", 8));

    // without materials the raise is refused and offer 3 opens
    materials[0][0] = 0;
    h.key(GameHarness.LEFT_SOFT);
    h.key(GameHarness.LEFT_SOFT);
    Thread.sleep(300);
    assertTrue(PurchaseTest.visible(h));
    assertEquals(3, h.intField("exitCode"));
    assertEquals(1, levels[tank][row]);
    h.key(GameHarness.RIGHT_SOFT);
    h.waitForState(32, 5000);

    // a stat at level 6 is not raised further
    materials[0][0] = 5;
    levels[tank][row] = 6;
    h.key(GameHarness.LEFT_SOFT);
    h.key(GameHarness.LEFT_SOFT);
    Thread.sleep(300);
    assertEquals(6, levels[tank][row]);
    assertEquals(5, materials[0][0]);

    // back leaves for the map
    h.key(GameHarness.RIGHT_SOFT);
    h.waitForState(18, 5000);
  }
}
