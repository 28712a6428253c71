/*
 * Base of GameScreen: the platform guards, time and random source the screen and the canvas ask
 * for, the run-time state several screens share (route, cursor, tank levels, save tables), the
 * sprite sets that loadData fills per data slot, and the constant game tables.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

public class GameBase {

  private static final Random RANDOM = new Random();

  // Guards: nothing in the game sets any of these states, so each reports false.
  public static boolean shouldSkipRender() { return false; }
  public static boolean isAnimating() { return false; }
  public static boolean isPaused() { return false; }
  public static boolean inputBlocked() { return false; }
  public static boolean isInputLocked() { return false; }
  public static boolean isStopped() { return false; }
  public static boolean isUpdateSuspended() { return false; }
  public static boolean isEntityUpdateSuspended() { return false; }
  public static boolean isExpired() { return false; }
  public static boolean isLocked() { return false; }
  public static boolean isHalted() { return false; }
  public static boolean isSuspended() { return false; }

  public static long time() { return System.currentTimeMillis(); }
  public static long timeMillis() { return System.currentTimeMillis(); }
  public static long currentTime() { return System.currentTimeMillis(); }
  /** A non-negative random number (callers take it modulo the number of choices). */
  public static int nextRandom() { return RANDOM.nextInt() >>> 1; }

  public static InputStream openResource(Class cls, String name) {
    return cls.getResourceAsStream(name);
  }

  // Run-time state
  /** Route index; the game has one route. */
  public int selected = 0;
  /** Per route: [0] map (cell) under the cursor, [2] cleared on cancel, [3] region offered. */
  public short[][] positions = new short[1][4];
  /** Stage (part) within the current map. */
  public byte stageIndex = 0;
  /** Per stage (part) of the current map: 1 once cleared; allocated when a map is entered. */
  public byte[] stageCleared;
  /** Upgrade screen: [0] step, [1] command (-1 none), [2] tank, [3] stat row, [5] lock. */
  public short[] cursor = {0, -1, 2, 0, 0, 0};
  /** Stat levels 0..6 per tank and stat. */
  public byte[][] levelCounts = new byte[6][3];
  /** Route cells [route][cell]{state, map}: state -1 open, 1 done, -2 blocked. */
  public short[][][] cellTypes = new short[1][53][2];

  {
    // each route cell plays the map of the same number
    for (int i = 0; i < 53; i++) {
      cellTypes[0][i][1] = (short) i;
    }
  }
  public int[] heldKeys = new int[2];
  public int[] pendingInput = {-1};
  public int[] waveFlags = new int[2];
  public byte[] stageCache;
  public byte[] sp10bit2 = new byte[25];

  // Sprite sets, filled by loadData: regions, frames, animations per data slot.
  public short[][] startRegions; public short[][][] startFrames; public short[][][] startAnimations;  // 10 start
  public short[][] reconstructRegions; public short[][][] reconstructFrames; public short[][][] reconstructAnimations;  // 11 reconstruct
  public short[][] gameMenuRegions; public short[][][] gameMenuFrames; public short[][][] gameMenuAnimations;  // 12 game menu
  public short[][] materialsRegions; public short[][][] materialsFrames; public short[][][] materialsAnimations;  // 14 materials
  public short[][] itemRegions; public short[][][] itemFrames; public short[][][] itemAnimations;  // 15 item
  public short[][] selfRegions; public short[][][] selfFrames; public short[][][] selfAnimations;  // 4 self
  public short[][][] enemyRegions = new short[4][][];  // 3 enemy
  public short[][][][] enemyFrames = new short[4][][][];
  public short[][][][] enemyAnimations = new short[4][][][];
  public short[][] bossRegions; public short[][][] bossFrames; public short[][][] bossAnimations;  // 5 boss
  public short[][] trapRegions; public short[][][] trapFrames; public short[][][] trapAnimations;  // 6 trap
  public short[][] visionRegions; public short[][][] visionFrames; public short[][][] visionAnimations;  // 7 vision
  public short[][][] unitTable; public short[][][] pathTable; public short[][][][] turnCount; public short[][][] targetTable;
  public short[][][] stageLayers;
  /** Tile image cut into 24x24 frames {x, y, w, h} by buildTileGrid. */
  public short[][] frames;

  // Constant tables
  /** Sheet maps: image slots that a sprite set's regions draw from. */
  public int[][] sheetMaps = {
      {0}, {1}, {8}, {9, 10, 11, 12}, {14}, {14}, {14}, {14}, {14}, {14}, {14}, {14},
      {19}, {13}, {20, 21, 22, 23}, {29}, {24},
      {32, 37, 38, 39, 40, 41, 42, 30, 31, 33, 34, 35, 36, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52},
      {53, 55}, {25}, {26}};

  /** Save defaults, split into the "tank3" records by loadMapData. */
  public byte[] rawData = buildRawData();

  private static byte[] buildRawData() {
    byte[] d = new byte[125];
    d[0] = -1;
    d[1] = -1;
    // Route cells: the first one open, the rest blocked.
    d[32] = -1;
    for (int i = 33; i < 85; i++) {
      d[i] = -2;
    }
    // Hint flags end with two -2 bytes.
    d[96] = -2;
    d[97] = -2;
    return d;
  }

  public String labelSource = "Стрелки ведут танк, 5 стреляет. Левая софт-клавиша открывает меню, правая ставит паузу. Уничтожьте врагов, чтобы пройти этап.";
  public String labelSourceB = "Танковый бой на маршруте из 53 карт.";
  public int[][] optionGrid = {};
  public int[] unitKinds = {0, 1, 2, 3};
  public String[] tankNames = {"Танк 1", "Танк 2", "Танк 3", "Танк 4", "Танк 5", "Танк 6"};
  public String[] mapInfo = {"Карта"};
  public byte[][][] cellData = new byte[1][53][1];
  public String[][] upgradeTexts = new String[6][7];
  public String[] effectList = {
      "Подберите железо.", "Подберите монеты.", "Подберите сплав.", "Подберите кристалл.",
      "Ремонт танка.", "Щит.", "Ускорение.", "Бомба.", "Защитите союзника.", "Доберитесь до цели.",
      "Телепорт.", "Стреляйте по башням.", "Заряд готов."};
  public String[] taskTexts = {"Уничтожить всех врагов"};
  public int[] waveCounts = {0, 1, 2, 3};
  public int[] tankModels = {0, 1, 2, 3};
  public int[] effectIds = new int[8];
  /** Pickup animation per material type. */
  public int[] pickupAnimations = {0, 1, 2, 3};
  /** Brick drops per stage row: {weights in percent, material types}. */
  public byte[][][] brickDrops = {{{25, 25, 25, 25}, {0, 1, 2, 3}}, {{25, 25, 25, 25}, {0, 1, 2, 3}},
      {{25, 25, 25, 25}, {0, 1, 2, 3}}};
  public int[] spriteIds = new int[3];
  public byte[][][] spawnCounts = {{{2}, {0}, {0}}, {{2}, {0}, {0}}};

  /** Per tank: HP, damage and charge by level, speed, stat 4 by level, unused, weapon slot. */
  public short[][][] stats = tankStats();

  private static short[][][] tankStats() {
    // weapon slot per tank: 0 plain shot, 1 double shot, 2 and 3 shells that burst over an area
    short[] weapons = {0, 1, 0, 2, 3, 0};
    short[][][] t = new short[6][][];
    for (int i = 0; i < 6; i++) {
      t[i] = new short[][] {{30, 40, 50, 60, 70, 80, 100}, {10, 12, 14, 16, 18, 20, 25},
          {50, 55, 60, 65, 70, 75, 80}, {4}, {10, 10, 10, 10, 10, 10, 10}, {0}, {weapons[i]}};
    }
    return t;
  }
  public short[][][][] costTable = filled4(6, 3, 7, 4, 1);
  /**
   * Enemy classes: speed, HP, damage, weapon slot, mode (-1 turns at random and fires, 2 turns
   * where blocked, does not fire and leaves no pickup when destroyed).
   */
  public short[][] typeStats = {{2, 10, 5, 0, -1}, {2, 10, 5, 0, -1}, {2, 15, 5, 0, -1}, {3, 15, 5, 0, -1}, {2, 20, 5, 0, 2}};
  public short[][] typeTable = new short[5][18];
  public short[][] actionFrames = new short[5][24];
  public short[][] frameTable = new short[34][28];
  public short[][] unitSizes = new short[34][2];
  public short[][] unitStats = new short[6][2];
  public short[][] ruleTable = filled2(6, 12, -2);
  public short[][] config = filled2(4, 8, 12);
  public short[][] bossSpawns = {{5, 5, 0, 100, 48, 48}, {5, 5, 0, 100, 48, 48}};

  /**
   * Stage ids per map (one per part). Map 2 has two parts joined by a trigger; 3 is won by
   * reaching the goal, 4 by the escort rule, 5 has teleporters, 1 walls, a turret and a door pair;
   * maps 16 and 27 are the desert and ocean boss stages. The other maps play stage 0.
   */
  public byte[][] stageNpcs = stageIds();

  private static byte[][] stageIds() {
    byte[][] t = filledBytes2(53, 1, 0);
    t[1] = new byte[] {1};
    t[2] = new byte[] {2, 3};
    t[3] = new byte[] {4};
    t[4] = new byte[] {5};
    t[5] = new byte[] {6};
    t[16] = new byte[] {16};
    t[27] = new byte[] {27};
    return t;
  }

  /** Stage ids in the order of their records in the "map" resource. */
  public byte[] levelIndices = {0, 1, 2, 3, 4, 5, 6, 16, 27};
  public byte[][] unitInfo = filledBytes2(53, 2, 4);
  public byte[][] stageEnemies = {{0, 0, 0}};
  /** Waves per map: {map, kinds, (kind, count) per kind, interval}. */
  public byte[][] spawnTable = {{0, 1, 0, 3, 30}, {1, 1, 0, 3, 30}, {4, 1, 0, 3, 30}};
  /** Per map and part: {map object, part it leads to, map object to enter at}. */
  public byte[][][] triggers = stageTriggers();

  private static byte[][][] stageTriggers() {
    byte[][][] t = new byte[53][1][0];
    t[2] = new byte[][] {{0, 1, 0}, {}};
    return t;
  }

  /** Win conditions per map: 0 all enemies destroyed, 1 escort, 2 reach the goal. */
  public byte[][][] conditionTable = stageConditions();

  private static byte[][][] stageConditions() {
    byte[][][] t = filledBytes3(1, 53, 1, 0);
    t[0][3][0] = 2;
    t[0][4][0] = 1;
    return t;
  }
  public int[] conditionBits = {1, 2, 4, 8};
  public byte[][][] stageInfo = new byte[1][53][1];
  public byte[][][] stageTileFlags = new byte[1][53][1];

  private static short[][] filled2(int a, int b, int v) {
    short[][] t = new short[a][b];
    for (int i = 0; i < a; i++) {
      for (int j = 0; j < b; j++) {
        t[i][j] = (short) v;
      }
    }
    return t;
  }

  private static short[][][] filled3(int a, int b, int c, int v) {
    short[][][] t = new short[a][][];
    for (int i = 0; i < a; i++) {
      t[i] = filled2(b, c, v);
    }
    return t;
  }

  private static short[][][][] filled4(int a, int b, int c, int d, int v) {
    short[][][][] t = new short[a][][][];
    for (int i = 0; i < a; i++) {
      t[i] = filled3(b, c, d, v);
    }
    return t;
  }

  private static byte[][] filledBytes2(int a, int b, int v) {
    byte[][] t = new byte[a][b];
    for (int i = 0; i < a; i++) {
      for (int j = 0; j < b; j++) {
        t[i][j] = (byte) v;
      }
    }
    return t;
  }

  private static byte[][][] filledBytes3(int a, int b, int c, int v) {
    byte[][][] t = new byte[a][][];
    for (int i = 0; i < a; i++) {
      t[i] = filledBytes2(b, c, v);
    }
    return t;
  }
}
