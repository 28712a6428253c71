/*
 * Checks the route map cursor and the tank select screen, editing the map's cell table before
 * pressing keys. onMap reaches the map from the title with two left soft presses, waiting for
 * states 16 and then 18. The tests read positions[0][0] as the cursor cell, and use the menu's
 * visible flag and exitCode to see which purchase offer opened.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The route map and the tank select screens. */
public class MapAndTankSelectTest {

  static GameHarness onMap() throws Exception {
    GameHarness h = GameHarness.atTitle();
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(16, 5000);
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(18, 5000);
    return h;
  }

  @Test
  public void mapCursorSkipsBlockedCellsAndTankSelectLeadsToTheLoader() throws Exception {
    GameHarness h = onMap();
    short[][][] cells = (short[][][]) h.field("cellTypes");
    short[][] positions = (short[][]) h.field("positions");
    // Cell 1 is set to -1 and cell 2 to -2. The first right press lands on 1, and the second is
    // expected to leave the cursor there.
    cells[0][1][0] = -1;
    cells[0][2][0] = -2;
    h.key(GameHarness.RIGHT);
    assertEquals(1, positions[0][0]);
    h.key(GameHarness.RIGHT);
    assertEquals("blocked cell 2 is skipped", 1, positions[0][0]);

    // a cell of a bought region goes to tank select
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(20, 5000);
    assertEquals(2, h.intField("phase"));

    // the next tank is locked: select opens offer 1
    h.key(GameHarness.RIGHT);
    assertEquals(3, h.intField("phase"));
    h.key(GameHarness.LEFT_SOFT);
    Object menu = h.field("menu");
    assertTrue(((Boolean) GameHarness.get(menu, "visible")).booleanValue());
    assertEquals(1, h.intField("exitCode"));
    h.key(GameHarness.RIGHT_SOFT);
    h.waitForState(20, 5000);

    // an unlocked tank starts the stage loader
    h.key(GameHarness.LEFT);
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(30, 15000);
  }

  @Test
  public void unboughtRegionOpensOfferZeroAndKeyZeroOpensUpgrades() throws Exception {
    GameHarness h = onMap();
    short[][][] cells = (short[][][]) h.field("cellTypes");
    short[][] positions = (short[][]) h.field("positions");
    // Cells 1 to 7 are all made -1, so seven right presses end on cell 7.
    for (int i = 1; i <= 7; i++) {
      cells[0][i][0] = -1;
    }
    h.keys(GameHarness.RIGHT, 7);
    assertEquals(7, positions[0][0]);
    h.key(GameHarness.LEFT_SOFT);
    Object menu = h.field("menu");
    assertTrue(((Boolean) GameHarness.get(menu, "visible")).booleanValue());
    assertEquals(0, h.intField("exitCode"));
    // positions[0][3] is expected to be 1 once offer 0 opens.
    assertEquals(1, positions[0][3]);
    // back cancels the offer and returns to the map
    h.key(GameHarness.RIGHT_SOFT);
    h.waitForState(18, 5000);

    // Key 0 on the map leads to state 32, with exitMode expected at 0.
    h.key(GameHarness.KEY0);
    h.waitForState(32, 5000);
    assertEquals(0, h.intField("exitMode"));
  }
}
