/*
 * Runs whole battles through a GameHarness and checks blocking, doors, shell bursts, stage parts,
 * pickups, teleporters, goals, replayed waves and the boss by reading and writing the game's
 * arrays through reflection. onStage is the common entry: it picks a map, confirms twice and waits
 * for state 30, which these tests treat as play in progress, while 23 follows a win. Unit rows are
 * read by index: [11] presence (-1 gone, 1 active), [12]/[13] column and row, [14]/[15] pixel
 * offsets, [25] health. hold sends real key presses, so movement goes through the game's own
 * collision code.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the battle rests on: blocking, doors, waves and the boss. */
public class BattleRulesTest {

  /**
   * cellState goes into cellTypes[0][map][0] before the map is confirmed; the replay tests pass 1,
   * the others -1. Health 1000 is set only once state 30 is reached, so enemy fire cannot end the
   * battle during a test.
   */
  static GameHarness onStage(int map, int cellState) throws Exception {
    GameHarness h = MapAndTankSelectTest.onMap();
    ((short[][][]) h.field("cellTypes"))[0][map][0] = (short) cellState;
    ((short[][]) h.field("positions"))[0][0] = (short) map;
    // Each wait must succeed before the next key is sent, or the key could reach the wrong screen.
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(20, 5000);
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(30, 15000);
    ((short[][]) h.field("playerUnits"))[0][25] = 1000;
    hintsSeen(h);
    return h;
  }

  /** Marks the hints as already seen, so no popup stops the battle. */
  static void hintsSeen(GameHarness h) throws Exception {
    // aShellBurstDamagesTheTurretAroundItsImpact writes the same three values by hand;
    // BattleMenuTest shows that an unseen hint opens a popup that holds the battle until key 0.
    byte[] hints = (byte[]) h.field("flags2");
    hints[10] = 1;
    hints[11] = 1;
    hints[12] = 0;
  }

  /**
   * Pixel x of the box's left side with 24-pixel tiles: column 3, offset 0 gives 72.
   */
  static int x(short[] unit) {
    return unit[12] * 24 + unit[14];
  }

  /**
   * Pixel y of the unit's foot, its bottom edge: row 10, offset 0 gives 240, the bottom of a
   * 10-row map.
   */
  static int y(short[] unit) {
    return unit[13] * 24 + unit[15];
  }

  /**
   * While the key is down the game keeps moving the tank; the 300 ms after release let it handle
   * the release before the caller reads positions.
   */
  static void hold(GameHarness h, int keyCode, int millis) throws Exception {
    GameHarness.call(h.canvas, "keyPressed", keyCode);
    Thread.sleep(millis);
    GameHarness.call(h.canvas, "keyReleased", keyCode);
    Thread.sleep(300);
  }

  @Test
  public void wallsAndTheMapEdgeStopTheTankAndADoorPairOpens() throws Exception {
    GameHarness h = onStage(1, -1);
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    // x = 72 is 3 * 24, the right edge of column 2, so the tank stops flush against that wall.
    hold(h, GameHarness.LEFT, 3000);
    assertEquals("stopped by the steel wall in column 2", 72, x(player));
    hold(h, GameHarness.DOWN, 5000);
    assertEquals("stopped by the bottom edge of the 10-row map", 240, y(player));

    // the door pair in row 0 opens when a shot hits it
    short[][] blockers = (short[][]) h.field("blockers");
    // With several blockers whose [18] is 9, the last one found is used.
    int door = -1;
    for (int i = 0; i < blockers.length; i++) {
      if (blockers[i][18] == 9) {
        door = i;
      }
    }
    // Waiting for [20] to reach -50 first means the later check [20] > 0 can only pass by a change
    // made during the firing loop.
    long end = System.currentTimeMillis() + 8000;
    while (blockers[door][20] != -50 && System.currentTimeMillis() < end) {
      Thread.sleep(100);
    }
    // The tank is put in the door's column at row 3 with zero offsets; the short up press turns it
    // towards row 0.
    player[12] = blockers[door][12];
    player[14] = 0;
    player[13] = 3;
    player[15] = 0;
    hold(h, GameHarness.UP, 100);
    end = System.currentTimeMillis() + 5000;
    while (blockers[door][20] <= 0 && System.currentTimeMillis() < end) {
      h.key(GameHarness.FIRE);
    }
    // a hit sets both halves to 128, from which they count down again
    assertTrue("door opened", blockers[door][20] > 0);
  }

  @Test
  public void aShellBurstDamagesTheTurretAroundItsImpact() throws Exception {
    GameHarness h = MapAndTankSelectTest.onMap();
    ((byte[]) h.field("unlocked"))[3] = 1;
    ((short[][][]) h.field("cellTypes"))[0][1][0] = -1;
    ((short[][]) h.field("positions"))[0][0] = 1;
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(20, 5000);
    // RIGHT must move the choice to phase 3, which is checked before the stage is confirmed.
    h.key(GameHarness.RIGHT);
    assertEquals(3, h.intField("phase"));
    h.key(GameHarness.LEFT_SOFT);
    h.waitForState(30, 15000);
    byte[] hints = (byte[]) h.field("flags2");
    hints[10] = 1;
    hints[11] = 1;
    hints[12] = 0;
    short[][] blockers = (short[][]) h.field("blockers");
    int turret = -1;
    for (int i = 0; i < blockers.length; i++) {
      if (blockers[i][18] == 0) {
        turret = i;
      }
    }
    // [19] is read once, so any drop below it while firing counts as damage.
    int strength = blockers[turret][19];
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    player[25] = 1000;
    // Row 6 in the turret's column, then a short down press, so shots travel down that column.
    player[12] = blockers[turret][12];
    player[14] = 0;
    player[13] = 6;
    player[15] = 0;
    hold(h, GameHarness.DOWN, 100);
    long end = System.currentTimeMillis() + 8000;
    while (blockers[turret][19] == strength && System.currentTimeMillis() < end) {
      h.key(GameHarness.FIRE);
    }
    assertTrue("turret damaged by the burst", blockers[turret][19] < strength);
  }

  @Test
  public void aClearedPartsTriggerLoadsTheNextPart() throws Exception {
    GameHarness h = onStage(2, -1);
    short[][] enemies = (short[][]) h.field("enemyUnits");
    // Health 0 on enemy 0 clears the part; the 500 ms sleep gives the game time to see it before
    // the trigger is used.
    enemies[0][25] = 0;
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    Thread.sleep(500);
    // stand on the trigger at (9, 5) facing right
    player[12] = 8;
    player[14] = 0;
    player[13] = 6;
    player[15] = 0;
    hold(h, GameHarness.RIGHT, 1500);
    h.waitForState(21, 5000);
    h.waitForState(30, 15000);
    assertEquals(1, ((Number) h.field("stageIndex")).intValue());
  }

  @Test
  public void aDestroyedTankDropsAPickupThatAddsToTheEarnings() throws Exception {
    GameHarness h = onStage(1, -1);
    short[][] enemies = (short[][]) h.field("enemyUnits");
    short[][] pickups = (short[][]) h.field("foregroundTiles");
    int drop = -1;
    // a destroyed tank leaves a pickup two times in three; destroy it again until one shows
    for (int tries = 0; tries < 12 && drop == -1; tries++) {
      enemies[0][11] = 1;
      enemies[0][25] = 0;
      Thread.sleep(400);
      for (int i = 0; i < pickups.length; i++) {
        if (pickups[i][11] != -1) {
          drop = i;
        }
      }
    }
    assertTrue("a pickup was dropped", drop != -1);
    short[][] materials = (short[][]) h.field("gridA");
    // Earnings are the sum of gridA[1][0..3]; standing on the pickup's cell for half a second must
    // raise it.
    int before = materials[1][0] + materials[1][1] + materials[1][2] + materials[1][3];
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    player[12] = pickups[drop][12];
    player[14] = 0;
    player[13] = pickups[drop][13];
    player[15] = 0;
    Thread.sleep(500);
    assertTrue("earnings grew", materials[1][0] + materials[1][1] + materials[1][2] + materials[1][3] > before);
  }

  @Test
  public void aTeleporterMovesTheTankToTheOtherOne() throws Exception {
    GameHarness h = onStage(5, -1);
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    player[12] = 2;
    player[14] = 0;
    player[13] = 3;
    player[15] = 0;
    long end = System.currentTimeMillis() + 3000;
    // Short up presses repeat until column 7, since one may not reach the teleporter; the tank
    // must land on (7, 8).
    while (player[12] != 7 && System.currentTimeMillis() < end) {
      hold(h, GameHarness.UP, 100);
    }
    assertEquals(7, player[12]);
    assertEquals(8, player[13]);
  }

  @Test
  public void reachingTheGoalWinsMapThree() throws Exception {
    GameHarness h = onStage(3, -1);
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    // After two seconds without the goal the state must still be 30; placing the tank on (8, 5)
    // must then bring state 23.
    Thread.sleep(2000);
    assertEquals("not won before the goal", 30, h.state());
    player[12] = 8;
    player[14] = 0;
    player[13] = 5;
    player[15] = 0;
    h.waitForState(23, 10000);
  }

  @Test
  public void aReplayedMapSpawnsItsWave() throws Exception {
    // map 4 replayed: the wave from spawnTable, led by enemy 0 that has to reach the exit
    GameHarness h = onStage(4, 1);
    short[][] enemies = (short[][]) h.field("enemyUnits");
    long end = System.currentTimeMillis() + 8000;
    // Only the lead may be active at first; once it stands on (9, 5) it must be gone and
    // enemies[1] active.
    while (enemies[0][11] != 1 && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals("the lead enters first", 1, enemies[0][11]);
    assertEquals(-1, enemies[1][11]);
    // once the lead stands on the exit the others follow
    enemies[0][12] = 9;
    enemies[0][13] = 5;
    enemies[0][14] = 0;
    enemies[0][15] = 0;
    end = System.currentTimeMillis() + 8000;
    while (enemies[1][11] == -1 && System.currentTimeMillis() < end) {
      Thread.sleep(50);
    }
    assertEquals(-1, enemies[0][11]);
    assertEquals("the next tank enters", 1, enemies[1][11]);
  }

  @Test
  public void aReplayedMapTakesKeysAndIsWonByDestroyingItsWave() throws Exception {
    GameHarness h = onStage(0, 1);
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    int x = x(player);
    hold(h, GameHarness.RIGHT, 1000);
    assertTrue("the tank moves", x(player) > x);
    // the wave enters one tank at a time; each is brought in front of the tank and shot
    short[][] enemies = (short[][]) h.field("enemyUnits");
    // Both loops for a tank share one 15-second deadline; each pass keeps the tank two columns
    // right of the player on its row and fires, until [11] is no longer 1.
    for (int i = 0; i < enemies.length; i++) {
      long end = System.currentTimeMillis() + 15000;
      while (enemies[i][11] != 1 && System.currentTimeMillis() < end) {
        Thread.sleep(50);
      }
      while (enemies[i][11] == 1 && System.currentTimeMillis() < end) {
        enemies[i][12] = (short) (player[12] + 2);
        enemies[i][13] = player[13];
        enemies[i][14] = 0;
        enemies[i][15] = player[15];
        h.key(GameHarness.FIRE);
      }
      assertEquals("tank " + i + " destroyed", -1, enemies[i][11]);
    }
    h.waitForState(23, 15000);
  }

  @Test
  public void bossStageBringsItsBossWhichTakesDamage() throws Exception {
    GameHarness h = onStage(16, -1);
    short[][] boss = (short[][]) h.field("bossRows");
    assertNotNull(boss);
    int health = boss[0][22];
    short[] player = ((short[][]) h.field("playerUnits"))[0];
    player[12] = boss[0][12];
    player[14] = 0;
    player[13] = 9;
    player[15] = 0;
    hold(h, GameHarness.UP, 100);
    long end = System.currentTimeMillis() + 8000;
    while (boss[0][22] == health && System.currentTimeMillis() < end) {
      h.key(GameHarness.FIRE);
    }
    assertTrue("a hit lowers the boss's health", boss[0][22] < health);

    // in its last phase the boss may send a seeker, which starts beside the boss
    byte[] brain = ((byte[][]) h.field("aiStates"))[0];
    short[][] seekers = (short[][]) h.field("layerC");
    int seeker = -1;
    end = System.currentTimeMillis() + 15000;
    // The four brain bytes are written again before every 5 ms check, so the game cannot leave the
    // values the test set; the seeker must then appear within 24 pixels of ((col + 1) * 24, (row -
    // 1) * 24) of the boss.
    while (seeker == -1 && System.currentTimeMillis() < end) {
      brain[8] = 3;
      brain[4] = 0;
      brain[1] = 100;
      brain[0] = 0;
      Thread.sleep(5);
      for (int i = 0; i < seekers.length; i++) {
        if (seekers[i][11] != -1) {
          seeker = i;
        }
      }
    }
    assertTrue("a seeker was sent", seeker != -1);
    assertTrue("it starts beside the boss", Math.abs(x(seekers[seeker]) - (boss[0][12] + 1) * 24) <= 24);
    assertTrue("it starts beside the boss", Math.abs(y(seekers[seeker]) - (boss[0][13] - 1) * 24) <= 24);

    // a shot that moves left from column 1 into column 0 keeps its place
    short[][] shot = new short[1][25];
    // Start x is 1 * 24 + 14 = 38; with [20] = -24 it must end at 14, column 0 offset 14, so
    // crossing into column 0 does not stop it. moveEntity is private, hence getDeclaredMethod and
    // setAccessible.
    shot[0][12] = 1;
    shot[0][14] = 14;
    shot[0][13] = 2;
    shot[0][20] = -24;
    Method move = h.game.getClass().getDeclaredMethod("moveEntity", new Class[] {short[][].class, int.class, byte[].class});
    move.setAccessible(true);
    move.invoke(h.game, new Object[] {shot, new Integer(0), new byte[] {-1}});
    assertEquals(14, x(shot[0]));
    short[][] chaser = new short[1][25];
    chaser[0][12] = 1;
    chaser[0][14] = 14;
    chaser[0][13] = 2;
    chaser[0][20] = -24;
    Object renderer = h.field("renderer");
    // The chaser starts where the shot did and must also end at x = 14, here moved by the renderer
    // with map size {10, 10} and the game's board.
    Method step = renderer.getClass().getMethod("updateProjectiles", new Class[] {short[][].class, byte[].class, short[][].class, int.class, byte[].class, short[][].class});
    step.invoke(renderer, new Object[] {chaser, new byte[] {-1}, h.field("playerUnits"), new Integer(0), new byte[] {10, 10}, h.field("board")});
    assertEquals(14, x(chaser[0]));
  }
}
