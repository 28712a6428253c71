package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 8 and 9: a won stage banks its earnings and saves the route, a lost one offers a retry. */
public class StageOutcomeTest {

  static void killEnemy(GameHarness h) throws Exception {
    short[] enemy = ((short[][]) h.field("enemyUnits"))[0];
    h.key(GameHarness.RIGHT);
    long end = System.currentTimeMillis() + 6000;
    while (enemy[11] != -1 && System.currentTimeMillis() < end) {
      h.key(GameHarness.FIRE);
    }
  }

  static void confirmResults(GameHarness h) throws Exception {
    Thread.sleep(3500);
    h.key(GameHarness.LEFT_SOFT);
  }

  @Test
  public void wonStageBanksEarningsSavesTheRouteAndReturnsToTheMap() throws Exception {
    GameHarness h = BattleTest.inBattle();
    short[][] materials = (short[][]) h.field("gridA");
    materials[1][0] = 3;
    materials[1][1] = 4;
    killEnemy(h);
    h.waitForState(23, 10000);
    confirmResults(h);
    h.waitForState(18, 5000);
    assertArrayEquals(new short[] {3, 4, 0, 0}, materials[0]);
    assertArrayEquals(new byte[] {0, 3, 0, 4, 0, 0, 0, 0}, h.record("tank3", 8));
    byte[] route = h.record("tank3", 9);
    assertEquals(1, route[0]);
    assertEquals(-1, route[1]);
    assertEquals(1, h.record("tank3", 1)[4]);
    assertEquals(1, ((short[][]) h.field("positions"))[0][0]);
  }

  @Test
  public void lastMapLeadsToTheEndingAndTheTitle() throws Exception {
    GameHarness h = MapAndTankSelectTest.onMap();
    ((short[][][]) h.field("cellTypes"))[0][52][0] = -1;
    ((short[][]) h.field("positions"))[0][0] = 52;
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(20, 5000);
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(30, 15000);
    ((short[][]) h.field("enemyUnits"))[0][25] = 0;
    h.waitForState(23, 20000);
    confirmResults(h);
    h.waitForState(36, 5000);
    h.waitForState(12, 20000);
    assertEquals(0, h.record("tank3", 1)[0]);
  }

  @Test
  public void lostStageRetriesForFiveGoldOrOpensOfferFour() throws Exception {
    GameHarness h = BattleTest.inBattle();
    short[][] materials = (short[][]) h.field("gridA");
    materials[0][0] = 7;
    ((short[][]) h.field("playerUnits"))[0][25] = 0;
    h.waitForState(25, 5000);
    Thread.sleep(5000);
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(21, 5000);
    assertEquals(2, materials[0][0]);
    assertEquals(2, h.record("tank3", 8)[1]);

    h.waitForState(30, 15000);
    ((short[][]) h.field("playerUnits"))[0][25] = 0;
    h.waitForState(25, 5000);
    Thread.sleep(5000);
    h.key(GameHarness.LEFT_SOFT);
    Thread.sleep(300);
    assertTrue(PurchaseTest.visible(h));
    assertEquals(4, h.intField("exitCode"));
  }
}
