package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The upgrade screen raises a stat for materials, and refuses what the code refuses. */
public class UpgradeTest {

  /** Closes a hint popup with key 0 once its delay is over. */
  static void closeHint(GameHarness h) throws Exception {
    byte[] popup = (byte[]) h.field("bufferA");
    while (popup[0] == 3) {
      h.key(GameHarness.KEY0);
    }
  }

  /**
   * Fire held, the tank shoots the brick at (6, 7) of map 1 from above and is moved onto each
   * pickup of a material not yet earned, until all four have been earned. A brick leaves one of
   * the four materials only one time in twelve, so the brick is put back once its drop is made.
   */
  static void gatherFromBricks(GameHarness h) throws Exception {
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    short[][] pickups = (short[][]) h.field("foregroundTiles");
    short[] earned = ((short[][]) h.field("gridA"))[1];
    byte[] bricks = ((byte[][]) h.field("cellMap"))[1];
    int[] marks = (int[]) h.field("cellValues");
    player[12] = 6;
    player[14] = 0;
    player[13] = 5;
    player[15] = 0;
    BattleRulesTest.hold(h, GameHarness.DOWN, 100);
    GameHarness.call(h.canvas, "keyPressed", GameHarness.FIRE);
    long end = System.currentTimeMillis() + 120000;
    while ((earned[0] == 0 || earned[1] == 0 || earned[2] == 0 || earned[3] == 0) && System.currentTimeMillis() < end) {
      Thread.sleep(20);
      for (int i = 0; i < pickups.length; i++) {
        if (pickups[i][11] != -1 && pickups[i][18] <= 3 && earned[pickups[i][18]] == 0) {
          player[13] = pickups[i][13];
          Thread.sleep(300);
          closeHint(h);
          player[13] = 5;
        }
      }
      if (marks[76] == -1) {
        bricks[76] = 0;
        marks[76] = 0;
      }
    }
    GameHarness.call(h.canvas, "keyReleased", GameHarness.FIRE);
  }

  @Test
  public void statsAreRaisedPaidAndRefused() throws Exception {
    // materials gathered from bricks on map 1 are banked when the stage is won
    GameHarness h = BattleRulesTest.onStage(1, -1);
    gatherFromBricks(h);
    short[][] enemies = (short[][]) h.field("enemyUnits");
    for (int i = 0; i < enemies.length; i++) {
      enemies[i][25] = 0;
    }
    h.waitForState(23, 20000);
    StageOutcomeTest.confirmResults(h);
    h.waitForState(18, 5000);
    short[][] materials = (short[][]) h.field("gridA");
    short[] banked = (short[]) materials[0].clone();
    assertTrue("all four earned and banked", banked[0] > 0 && banked[1] > 0 && banked[2] > 0 && banked[3] > 0);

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
    byte[] saved = new byte[8];
    for (int j = 0; j < 4; j++) {
      assertEquals(banked[j] - 1, materials[0][j]);
      saved[2 * j + 1] = (byte) materials[0][j];
    }
    assertEquals(1, h.record("tank3", 2 + tank)[row]);
    assertArrayEquals(saved, h.record("tank3", 8));

    // raises are paid until a material runs out; then the raise is refused and offer 3 opens
    while (materials[0][0] > 0 && materials[0][1] > 0 && materials[0][2] > 0 && materials[0][3] > 0
        && levels[tank][row] < 6) {
      h.key(GameHarness.LEFT_SOFT);
      h.key(GameHarness.LEFT_SOFT);
      Thread.sleep(300);
    }
    int level = levels[tank][row];
    h.key(GameHarness.LEFT_SOFT);
    h.key(GameHarness.LEFT_SOFT);
    Thread.sleep(300);
    assertTrue(PurchaseTest.visible(h));
    assertEquals(3, h.intField("exitCode"));
    assertEquals(level, levels[tank][row]);
    h.key(GameHarness.RIGHT_SOFT);
    h.waitForState(32, 5000);

    // a stat at level 6 is refused as maxed, not for want of materials: no offer opens
    levels[tank][row] = 6;
    h.key(GameHarness.LEFT_SOFT);
    h.key(GameHarness.LEFT_SOFT);
    Thread.sleep(300);
    assertEquals(6, levels[tank][row]);
    assertFalse(PurchaseTest.visible(h));

    // back leaves for the map
    h.key(GameHarness.RIGHT_SOFT);
    h.waitForState(18, 5000);
  }
}
