package game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import org.junit.Test;

/** A won stage banks its earnings and saves the route, a lost one offers a retry. */
public class StageOutcomeTest {

  /** Holds the right arrow and fire; the wandering enemy is kept in the tank's row, ahead of it. */
  static void killEnemy(GameHarness h) throws Exception {
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    short[] enemy = ((short[][]) h.field("enemyUnits"))[0];
    GameHarness.call(h.canvas, "keyPressed", GameHarness.RIGHT);
    GameHarness.call(h.canvas, "keyPressed", GameHarness.FIRE);
    long end = System.currentTimeMillis() + 6000;
    while (enemy[11] != -1 && System.currentTimeMillis() < end) {
      enemy[12] = (short) (player[12] + 2);
      enemy[13] = player[13];
      enemy[15] = player[15];
      Thread.sleep(100);
    }
  }

  /** The enemy wanders and turns; kept in the player's row facing it, its shots destroy the player. */
  static void destroyedByEnemyFire(GameHarness h) throws Exception {
    BattleRulesTest.hintsSeen(h);
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    short[] enemy = ((short[][]) h.field("enemyUnits"))[0];
    long end = System.currentTimeMillis() + 15000;
    while (enemy[18] == 1 && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertTrue("the enemy turns", enemy[18] != 1);
    end = System.currentTimeMillis() + 60000;
    while (h.state() == 30 && System.currentTimeMillis() < end) {
      enemy[12] = (short) (player[12] + 3);
      enemy[13] = player[13];
      enemy[14] = 0;
      enemy[15] = player[15];
      enemy[18] = 2;
      enemy[19] = 2;
      Thread.sleep(200);
    }
    assertTrue("destroyed", player[25] <= 0);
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
    // the keys held as the stage ends are let go on the results screen
    GameHarness.call(h.canvas, "keyReleased", GameHarness.RIGHT);
    GameHarness.call(h.canvas, "keyReleased", GameHarness.FIRE);
    confirmResults(h);
    h.waitForState(18, 5000);
    assertArrayEquals(new short[] {3, 4, 0, 0}, materials[0]);
    assertArrayEquals(new byte[] {0, 3, 0, 4, 0, 0, 0, 0}, h.record("tank3", 8));
    byte[] route = h.record("tank3", 9);
    assertEquals(1, route[0]);
    assertEquals(-1, route[1]);
    assertEquals(1, h.record("tank3", 1)[4]);
    assertEquals(1, ((short[][]) h.field("positions"))[0][0]);

    // a hint popup still up when the stage ended does not lock the upgrade screen
    ((byte[]) h.field("bufferA"))[0] = 3;
    h.key(GameHarness.KEY0);
    h.waitForState(32, 5000);
    h.key(GameHarness.RIGHT_SOFT);
    h.waitForState(18, 5000);

    // the next battle starts with the tank still and no shell fired until a key is pressed
    BattleTest.inBattle(h);
    BattleRulesTest.hintsSeen(h);
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    byte[] charge = ((byte[][]) h.field("actors"))[0];
    int x = BattleRulesTest.x(player);
    int y = BattleRulesTest.y(player);
    Thread.sleep(2000);
    assertEquals(x, BattleRulesTest.x(player));
    assertEquals(y, BattleRulesTest.y(player));
    assertEquals("no shell fired", charge[player[27] + 11], charge[player[27] + 1]);
  }

  @Test
  public void lastMapLeadsToTheEndingAndTheTitle() throws Exception {
    GameHarness h = MapAndTankSelectTest.onMap();
    ((short[][][]) h.field("cellTypes"))[0][52][0] = -1;
    ((short[][]) h.field("positions"))[0][0] = 52;
    // won on two conditions that hold at once: 0 all tanks destroyed, 3 and the boss too
    ((byte[][][]) h.field("conditionTable"))[0][52] = new byte[] {0, 3};
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(20, 5000);
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(30, 15000);
    ((short[][]) h.field("enemyUnits"))[0][25] = 0;
    h.waitForState(23, 20000);
    // the won stage's reward cells are shuffled, none lost, also when they fill no whole block pair
    Method shuffle = h.game.getClass().getDeclaredMethod("interleave", new Class[] {short[].class, int.class, int.class});
    shuffle.setAccessible(true);
    short[] cells = (short[]) shuffle.invoke(null, new Object[] {new short[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, new Integer(2), new Integer(6)});
    Arrays.sort(cells);
    assertArrayEquals(new short[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10}, cells);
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
    destroyedByEnemyFire(h);
    h.waitForState(25, 5000);
    Thread.sleep(5000);
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(21, 5000);
    assertEquals(2, materials[0][0]);
    assertEquals(2, h.record("tank3", 8)[1]);

    h.waitForState(30, 15000);
    destroyedByEnemyFire(h);
    h.waitForState(25, 5000);
    Thread.sleep(5000);
    h.key(GameHarness.LEFT_SOFT);
    Thread.sleep(300);
    assertTrue(PurchaseTest.visible(h));
    assertEquals(4, h.intField("exitCode"));
  }
}
