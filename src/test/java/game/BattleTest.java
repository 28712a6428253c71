package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: a stage loads, the tank moves and fires, the enemy dies and the stage is won. */
public class BattleTest {

  static GameHarness inBattle() throws Exception {
    return inBattle(MapAndTankSelectTest.onMap());
  }

  static GameHarness inBattle(GameHarness h) throws Exception {
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(20, 5000);
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(30, 15000);
    return h;
  }

  @Test
  public void tankMovesFiresAndWinsTheStage() throws Exception {
    GameHarness h = inBattle();
    BattleRulesTest.hintsSeen(h);
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    short[] enemy = ((short[][]) h.field("enemyUnits"))[0];
    assertEquals(10, enemy[25]);
    int x = player[12] * 24 + player[14];
    BattleRulesTest.hold(h, GameHarness.RIGHT, 500);
    assertEquals("faces right", 3, player[18]);
    assertTrue("moved right", player[12] * 24 + player[14] > x);
    x = player[12] * 24 + player[14];
    Thread.sleep(500);
    assertEquals("stops once the key is let go", x, player[12] * 24 + player[14]);
    StageOutcomeTest.killEnemy(h);
    assertEquals("enemy destroyed", -1, enemy[11]);
    h.waitForState(23, 10000);
  }
}
