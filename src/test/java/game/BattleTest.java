/*
 * Drives the game from the route map into a running battle, then checks three things: the HUD
 * corner stays black past the enemy count, the tank moves only while a key is held, and killing
 * the only enemy leads to state 23. Both inBattle forms press the left soft key twice, waiting
 * first for state 20 and then for state 30, which gets the longer wait.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** A stage loads, the tank moves and fires, the enemy dies and the stage is won. */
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
    // the HUD shows the enemy count as three digits, "001", at the top right and nothing past them
    Image screen = (Image) GameHarness.get(h.field("canvas"), "backImage");
    // A 5 by 18 pixel block at x 234, y 2 is read. Alpha is masked off so only the RGB bits must
    // be zero, and up to five reads 100 ms apart allow for a frame still being drawn.
    int[] past = new int[5 * 18];
    boolean clear = false;
    for (int i = 0; i < 5 && !clear; i++) {
      Thread.sleep(100);
      screen.getRGB(past, 0, 5, 234, 2, 5, 18);
      clear = true;
      for (int j = 0; j < past.length; j++) {
        clear &= (past[j] & 0xFFFFFF) == 0;
      }
    }
    assertTrue("nothing drawn past the count", clear);
    // Horizontal position as cell times 24 plus offset, so moving within a cell or across cells
    // both count; for example, cell 3 with offset 5 gives 77.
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
