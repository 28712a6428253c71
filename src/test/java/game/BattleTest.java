package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: a stage loads, the tank moves and fires, the enemy dies and the stage is won. */
public class BattleTest {

  static GameHarness inBattle() throws Exception {
    GameHarness h = MapAndTankSelectTest.onMap();
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(20, 5000);
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(30, 15000);
    return h;
  }

  @Test
  public void tankMovesFiresAndWinsTheStage() throws Exception {
    GameHarness h = inBattle();
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    short[] enemy = ((short[][]) h.field("enemyUnits"))[0];
    assertEquals(10, enemy[25]);
    int x = player[12] * 24 + player[14];
    h.key(GameHarness.RIGHT);
    assertEquals("faces right", 3, player[18]);
    assertTrue("moved right", player[12] * 24 + player[14] > x);
    long end = System.currentTimeMillis() + 6000;
    while (enemy[11] != -1 && System.currentTimeMillis() < end) {
      h.key(GameHarness.FIRE);
    }
    assertEquals("enemy destroyed", -1, enemy[11]);
    h.waitForState(23, 10000);
  }
}
