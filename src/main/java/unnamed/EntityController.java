/*
 * Runs per-frame game logic over rows of short arrays whose slot meanings are fixed by position:
 * for actors and pooled objects, [11] marks a pool slot in use (-1 is free), [12] and [13] hold a
 * tile column and row, [14] and [15] the pixel offset inside that tile, and [16] and [17] a width
 * and height. initState and updatePosition place and scroll a view rectangle and work out which
 * tile range must be redrawn. The spawn methods claim the first free slot of a pool and do nothing
 * when none is free. The update methods then move shots, projectiles and boss missiles and test
 * them against actors with Geometry.overlaps. Hits reach applyEffect, which lowers health in [25]
 * (or [22] for level 5), posts damage messages through a Messenger and adds some of the damage to
 * totalDamage. Pixel positions are tile times tile size plus offset, using either tileInfo[0][4]
 * and [0][5] or a fixed 24.
 */
package unnamed;

import java.util.Random;

public final class EntityController
{
  /**
   * Instance methods that need game tables read them here: frameTable, stats, typeStats, config
   * and bossSpawns. The static methods do not touch it.
   */
  public GameBase world;
  /**
   * Sums the damage dealt through applyEffect's level 4 and the fixed 20 per shot hit in
   * updateMovement.
   */
  private int totalDamage = 0;
  
  public EntityController(GameBase level)
  {
    this.world = level;
  }
  
  // Scrolls the view rectangle of an entity and recomputes its visible tile range.
  public static void updatePosition(int entityIndex, short[] players, byte[][] sprite, byte mapWidth, byte mapHeight, short[][] grid, int obstacleX, int obstacleY, byte minColumn, byte minRow, int chase, int[] coords, byte[] limits, short[] velocity, byte[] inputs)
  {
    // Keeps the previous negated origin in [8] and [9] before anything moves. The dirty-range
    // logic at the end compares them with the new [2] and [3] to tell whether the view scrolled,
    // and along which axis.
    grid[entityIndex][8] = grid[entityIndex][2];
    grid[entityIndex][9] = grid[entityIndex][3];
    
    // Mode 0 follows the player with a dead zone. The player's pixel position comes from
    // players[12] to [15], and obstacleX and obstacleY act as the view's width and height. The
    // view moves by one step from coords only when the player is more than half the view plus
    // players[24] + 4 away from an edge.
    if (chase == 0)
    {
      int threshold = players[24] + 4;
      // Scrolls toward smaller y by coords[0]. Example: view y 100, height 240, player y 150, step
      // 4, players[24] 6: 100 + 240 - 146 = 194 is above 120 + 10, so the view moves to y 96.
      if (grid[entityIndex][1] + obstacleY - (players[13] * sprite[0][5] + players[15] - coords[0]) > obstacleY / 2 + threshold)
      {
        // A step that would reach or pass the top snaps to 0, so the origin never goes negative.
        if (grid[entityIndex][1] - coords[0] > 0) {
          grid[entityIndex][1] -= coords[0];
        } else {
          grid[entityIndex][1] = 0;
        }
      }
      else if (players[13] * sprite[0][5] + players[15] + coords[1] - grid[entityIndex][1] > obstacleY / 2 + threshold)
      {
        // Scrolling toward larger y stops at the map's last pixel row. Example: 20 rows of 24
        // (480), view y 235, height 240, step 8: 483 is not below 480, so the view moves by 480 -
        // 475 = 5 instead and ends flush with the edge.
        if (grid[entityIndex][1] + obstacleY + coords[1] < mapHeight * sprite[0][5]) {
          grid[entityIndex][1] += coords[1];
        } else {
          grid[entityIndex][1] += mapHeight * sprite[0][5] - (grid[entityIndex][1] + obstacleY);
        }
      }
      // The horizontal axis repeats the same test with coords[2] as the step toward smaller x and
      // coords[3] as the step toward larger x. It runs whether or not the vertical axis moved.
      if (grid[entityIndex][0] + obstacleX - (players[12] * sprite[0][4] + players[14] - coords[2]) > obstacleX / 2 + threshold)
      {
        if (grid[entityIndex][0] - coords[2] > 0) {
          grid[entityIndex][0] -= coords[2];
        } else {
          grid[entityIndex][0] = 0;
        }
      }
      else if (players[12] * sprite[0][4] + players[14] + coords[3] - grid[entityIndex][0] > obstacleX / 2 + threshold)
      {
        if (grid[entityIndex][0] + obstacleX + coords[3] < mapWidth * sprite[0][4]) {
          grid[entityIndex][0] += coords[3];
        } else {
          grid[entityIndex][0] += mapWidth * sprite[0][4] - (grid[entityIndex][0] + obstacleX);
        }
      }
    }
    else if (chase == 1)
    {
      // Mode 1 eases the view's centre toward the point in velocity[0] and velocity[1], spreading
      // the remaining distance over the countdown in velocity[2]. Once the countdown is 0 both
      // offsets stay 0 and the view stops.
      int offsetX = 0;int offsetY = 0;
      if (velocity[2] != 0)
      {
        // Integer division truncates toward zero. Example: centre 200, target 300, countdown 5
        // gives a step of 20. With the countdown at 1 the step covers the whole remaining gap, so
        // the last frame lands on the target unless a clamp below moves it.
        offsetX = (velocity[0] - (grid[entityIndex][0] + obstacleX / 2)) / velocity[2];
        offsetY = (velocity[1] - (grid[entityIndex][1] + obstacleY / 2)) / velocity[2];
        
        // The countdown drops only after both offsets have used the old value.
        velocity[2] = (short)(velocity[2] - 1);
      }
      grid[entityIndex][0] += offsetX;
      grid[entityIndex][1] += offsetY;
      // The eased step has no bounds check of its own, so here the view is kept inside the map,
      // with its far edges at most the map's pixel width and height.
      if (grid[entityIndex][0] < 0) {
        grid[entityIndex][0] = 0;
      } else if (grid[entityIndex][0] + obstacleX > mapWidth * sprite[0][4]) {
        grid[entityIndex][0] = (short)(mapWidth * sprite[0][4] - obstacleX);
      }
      if (grid[entityIndex][1] < 0) {
        grid[entityIndex][1] = 0;
      } else if (grid[entityIndex][1] + obstacleY > mapHeight * sprite[0][5]) {
        grid[entityIndex][1] = (short)(mapHeight * sprite[0][5] - obstacleY);
      }
    }
    else if (chase == 2)
    {
      // Mode 2 scrolls along one axis chosen by inputs[1]: 0 toward smaller y, 1 toward larger y,
      // 2 toward smaller x, 3 toward larger x. Each moves by inputs[2] pixels with the same dead
      // zone and edge clamping as mode 0.
      int threshold = players[24] + 4;
      if (inputs[1] == 0)
      {
        if (grid[entityIndex][1] + obstacleY - (players[13] * sprite[0][5] + players[15] - inputs[2]) > obstacleY / 2 + threshold)
        {
          if (grid[entityIndex][1] - inputs[2] > 0) {
            grid[entityIndex][1] -= inputs[2];
          } else {
            grid[entityIndex][1] = 0;
          }
        }
      }
      else if (inputs[1] == 1) {
        if (players[13] * sprite[0][5] + players[15] + inputs[2] - grid[entityIndex][1] > obstacleY / 2 + threshold) {
          if (grid[entityIndex][1] + obstacleY + inputs[2] < mapHeight * sprite[0][5]) {
            grid[entityIndex][1] += inputs[2];
          } else {
            grid[entityIndex][1] += mapHeight * sprite[0][5] - (grid[entityIndex][1] + obstacleY);
          }
        }
      }
      if (inputs[1] == 2)
      {
        if (grid[entityIndex][0] + obstacleX - (players[12] * sprite[0][4] + players[14] - inputs[2]) > obstacleX / 2 + threshold)
        {
          if (grid[entityIndex][0] - inputs[2] > 0) {
            grid[entityIndex][0] -= inputs[2];
          } else {
            grid[entityIndex][0] = 0;
          }
        }
      }
      else if (inputs[1] == 3) {
        if (players[12] * sprite[0][4] + players[14] + inputs[2] - grid[entityIndex][0] > obstacleX / 2 + threshold) {
          if (grid[entityIndex][0] + obstacleX + inputs[2] < mapWidth * sprite[0][4]) {
            grid[entityIndex][0] += inputs[2];
          } else {
            grid[entityIndex][0] += mapWidth * sprite[0][4] - (grid[entityIndex][0] + obstacleX);
          }
        }
      }
    }
    short[] torque = new short[4];
    torque[0] = grid[entityIndex][4];
    torque[1] = grid[entityIndex][5];
    torque[2] = grid[entityIndex][6];
    torque[3] = grid[entityIndex][7];
    
    // The origin is stored negated in [2] and [3]. The comparisons below work on these negated
    // values, so [2] rising above [8] means the view moved toward smaller x.
    grid[entityIndex][2] = ((short)-grid[entityIndex][0]);
    grid[entityIndex][3] = ((short)-grid[entityIndex][1]);
    
    // The first visible column and row are the origin divided by the tile size, raised to
    // minColumn or minRow when smaller.
    grid[entityIndex][4] = ((short)((grid[entityIndex][0] / sprite[0][4] < minColumn) ? minColumn : grid[entityIndex][0] / sprite[0][4]));
    grid[entityIndex][5] = ((short)((grid[entityIndex][1] / sprite[0][5] < minRow) ? minRow : grid[entityIndex][1] / sprite[0][5]));
    
    // [6] is one past the last column the view touches. It adds the whole tiles before the origin,
    // one for a partly shown first tile, the whole tiles in the rest of the width, and one for a
    // partly shown last tile. Example: tile 24, x 30, width 240 gives 1 + 1 + 9 + 1 = 12, covering
    // columns 1 to 11. At x 0 it gives 10.
    grid[entityIndex][6] = ((short)(grid[entityIndex][0] / sprite[0][4] + ((grid[entityIndex][0] % sprite[0][4] == 0) ? 0 : 1) + (obstacleX - ((grid[entityIndex][0] % sprite[0][4] == 0) ? 0 : sprite[0][4] - grid[entityIndex][0] % sprite[0][4])) / sprite[0][4] + (((obstacleX - ((grid[entityIndex][0] % sprite[0][4] == 0) ? 0 : sprite[0][4] - grid[entityIndex][0] % sprite[0][4])) % sprite[0][4] == 0) ? 0 : 1)));
    // The column end is capped at minColumn + limits[0]. The row end below is capped the same way
    // with limits[1].
    grid[entityIndex][6] = ((short)((grid[entityIndex][6] > minColumn + limits[0]) ? minColumn + limits[0] : grid[entityIndex][6]));
    
    grid[entityIndex][7] = ((short)(grid[entityIndex][1] / sprite[0][5] + ((grid[entityIndex][1] % sprite[0][5] == 0) ? 0 : 1) + (obstacleY - ((grid[entityIndex][1] % sprite[0][5] == 0) ? 0 : sprite[0][5] - grid[entityIndex][1] % sprite[0][5])) / sprite[0][5] + (((obstacleY - ((grid[entityIndex][1] % sprite[0][5] == 0) ? 0 : sprite[0][5] - grid[entityIndex][1] % sprite[0][5])) % sprite[0][5] == 0) ? 0 : 1)));
    grid[entityIndex][7] = ((short)((grid[entityIndex][7] > minRow + limits[1]) ? minRow + limits[1] : grid[entityIndex][7]));
    // & binds tighter than |, so this reads: all four dirty entries are -1, or both axes moved.
    // Either case marks the whole visible range dirty. The -1 values match the fill that initState
    // writes into its view array, so the first call after a reset redraws everything.
    if ((grid[entityIndex][10] == -1 & grid[entityIndex][11] == -1 & grid[entityIndex][12] == -1 & grid[entityIndex][13] == -1 | grid[entityIndex][2] != grid[entityIndex][8] & grid[entityIndex][3] != grid[entityIndex][9]))
    {
      grid[entityIndex][10] = grid[entityIndex][4];
      grid[entityIndex][11] = grid[entityIndex][5];
      grid[entityIndex][12] = grid[entityIndex][6];
      grid[entityIndex][13] = grid[entityIndex][7];
    }
    else if ((grid[entityIndex][2] != grid[entityIndex][8]) | (grid[entityIndex][3] != grid[entityIndex][9]))
    {
      // Only one axis moved. The horizontal case is checked first, and the rows keep the full
      // visible range.
      if (grid[entityIndex][2] != grid[entityIndex][8])
      {
        // A larger negated origin means the view moved toward smaller x, so the new columns run
        // from the new start [4] to the old start column.
        if (grid[entityIndex][2] > grid[entityIndex][8])
        {
          grid[entityIndex][10] = grid[entityIndex][4];
          
          // The old start column is rounded up: -[8] is the old x, divided by the tile width, plus
          // one when it is not on a tile boundary. Example: old x 30 with tile 24 gives 2.
          // Geometry.span combines that column with the new end [6].
          grid[entityIndex][12] = ((short)Geometry.span(((-grid[entityIndex][8] % sprite[0][4] == 0) ? -grid[entityIndex][8] / sprite[0][4] : -grid[entityIndex][8] / sprite[0][4] + 1), grid[entityIndex][6]));
        }
        else
        {
          // The view moved right, so only the columns from the old right edge onward are new.
          // Geometry.limit combines that column with the new start column.
          grid[entityIndex][10] = ((short)Geometry.limit(((-grid[entityIndex][8] + obstacleX) / sprite[0][4]), grid[entityIndex][4]));
          
          grid[entityIndex][12] = grid[entityIndex][6];
        }
        // A horizontal scroll keeps the full row range for the new columns.
        grid[entityIndex][11] = grid[entityIndex][5];
        grid[entityIndex][13] = grid[entityIndex][7];
      }
      else if (grid[entityIndex][3] != grid[entityIndex][9])
      {
        // The vertical case mirrors the horizontal one, using rows, sprite[0][5] as tile height
        // and obstacleY as the view height, and it keeps the full column range.
        if (grid[entityIndex][3] > grid[entityIndex][9])
        {
          grid[entityIndex][11] = grid[entityIndex][5];
          grid[entityIndex][13] = ((short)Geometry.span(((-grid[entityIndex][9] % sprite[0][5] == 0) ? -grid[entityIndex][9] / sprite[0][5] : -grid[entityIndex][9] / sprite[0][5] + 1), grid[entityIndex][7]));
        }
        else
        {
          grid[entityIndex][11] = ((short)Geometry.limit(((-grid[entityIndex][9] + obstacleY) / sprite[0][5]), grid[entityIndex][5]));
          grid[entityIndex][13] = grid[entityIndex][7];
        }
        grid[entityIndex][10] = grid[entityIndex][4];
        grid[entityIndex][12] = grid[entityIndex][6];
      }
    }
    else
    {
      // With no scroll, the dirty range is set to zeros rather than -1, so the next call does not
      // take it for a reset and redraw the whole view.
      grid[entityIndex][10] = (grid[entityIndex][11] = grid[entityIndex][12] = grid[entityIndex][13] = 0);
    }
  }
  
  /**
   * flag selects one of two setups of players[playerIndex]; any other flag value changes nothing.
   * Frame and stat lookups go through world tables indexed by the type id stored in [23].
   */
  public final void initActor(int flag, short[][] players, int playerIndex, int id, byte kind, byte[] stringTable, int obstacleY, int obstacleX, int spawnIndex, short[][] stats, byte[][] barrier, byte[][] damageMap, int[] quickList, short[][] bossList, int instanceId, byte[][] segmentSets)
  {
    int tByte;
    if (flag == 0)
    {
      // flag 0 leaves the actor off the map at tile -1, -1 with facing 2 and sets only the pixel
      // offsets. [14] takes obstacleY and [15] takes obstacleX, in that order.
      players[playerIndex][18] = 2;
      players[playerIndex][23] = (short)id;
      
      players[playerIndex][12] = -1;
      players[playerIndex][13] = -1;
      players[playerIndex][14] = (short)obstacleY;
      players[playerIndex][15] = (short)obstacleX;
      
      players[playerIndex][6] = 12;
      players[playerIndex][7] = 0;
      
      players[playerIndex][0] = 1;
      
      // The frame comes from column facing + 0 of the type's frameTable row; the flag 1 setup uses
      // facing + 20 instead.
      players[playerIndex][5] = this.world.frameTable[players[playerIndex][23]][players[playerIndex][18] + 0];
      
      players[playerIndex][11] = 1;
      return;
    }
    if (flag == 1)
    {
      players[playerIndex][23] = (short)id;
      // For kind 0, any of three conditions leads to the same spawn at a barrier tile: no
      // stringTable, stringTable[0] not equal to 1, or quickList[1] equal to 1. Only when all
      // three fail does the actor take the bossList position.
      if (kind == 0)
      {
        // tByte is the barrier row named by stats[spawnIndex][0].
        tByte = stats[spawnIndex][0];
        if (stringTable == null)
        {
          players[playerIndex][12] = ((short)barrier[tByte][0]);
          // The actor appears one row below the barrier tile. The sum passes through byte, so a
          // row of 127 would wrap to -128.
          players[playerIndex][13] = ((short)(byte)(barrier[tByte][1] + 1));
          
          players[playerIndex][18] = 1;
          // Health [25] is reset to the type's maximum, read from table 0 of world.stats at the
          // column damageMap gives for that type.
          players[playerIndex][25] = this.world.stats[players[playerIndex][23]][0][damageMap[players[playerIndex][23]][0]];
        }
        else if (stringTable[kind] != 1)
        {
          players[playerIndex][12] = ((short)barrier[tByte][0]);
          players[playerIndex][13] = ((short)(byte)(barrier[tByte][1] + 1));
          
          players[playerIndex][18] = 1;
          players[playerIndex][25] = this.world.stats[players[playerIndex][23]][0][damageMap[players[playerIndex][23]][0]];
        }
        else if (quickList[1] == 1)
        {
          players[playerIndex][12] = ((short)barrier[tByte][0]);
          players[playerIndex][13] = ((short)(byte)(barrier[tByte][1] + 1));
          
          players[playerIndex][18] = 1;
          players[playerIndex][25] = this.world.stats[players[playerIndex][23]][0][damageMap[players[playerIndex][23]][0]];
        }
        else
        {
          // The actor copies the bossList row's tile, one row lower, and faces the reverse of that
          // row's facing. Health [25] keeps its previous value.
          players[playerIndex][12] = ((short)(byte)bossList[instanceId][12]);
          players[playerIndex][13] = ((short)(byte)(bossList[instanceId][13] + 1));
          
          players[playerIndex][18] = ((short)(byte)Geometry.reverseFacing(bossList[instanceId][18]));
        }
      }
      else
      {
        if (quickList[1] == 1)
        {
          players[playerIndex][12] = ((short)(byte)bossList[instanceId][12]);
          players[playerIndex][13] = ((short)(byte)(bossList[instanceId][13] + 1));
          
          players[playerIndex][18] = ((short)(byte)Geometry.reverseFacing(bossList[instanceId][18]));
          
          players[playerIndex][25] = this.world.stats[players[playerIndex][23]][0][damageMap[players[playerIndex][23]][0]];
        }
        else
        {
          players[playerIndex][12] = ((short)(byte)bossList[instanceId][12]);
          players[playerIndex][13] = ((short)(byte)(bossList[instanceId][13] + 1));
          
          players[playerIndex][18] = ((short)(byte)Geometry.reverseFacing(bossList[instanceId][18]));
          
          // Health is only capped here: 150 against a maximum of 120 becomes 120, and 80 stays 80.
          // When quickList[1] is 1 the branch above restores it to full instead.
          players[playerIndex][25] = ((players[playerIndex][25] > this.world.stats[players[playerIndex][23]][0][damageMap[players[playerIndex][23]][0]]) ? this.world.stats[players[playerIndex][23]][0][damageMap[players[playerIndex][23]][0]] : players[playerIndex][25]);
        }
      }
      // The rest of the flag 1 setup is shared by all its branches. [11] is set to 0 here, unlike
      // the 1 that flag 0 sets.
      players[playerIndex][6] = 12;
      players[playerIndex][7] = 0;
      
      players[playerIndex][0] = 1;
      
      players[playerIndex][5] = this.world.frameTable[players[playerIndex][23]][players[playerIndex][18] + 20];
      
      players[playerIndex][11] = 0;
      
      players[playerIndex][14] = 0;
      players[playerIndex][15] = 0;
      
      players[playerIndex][20] = -1;
      players[playerIndex][21] = -1;
      // applyEffect's level 3 and 4 paths skip a target whose [22] is not -1, so an actor with
      // [22] at 50 takes no damage from them until [22] equals -1.
      players[playerIndex][22] = 50;
      players[playerIndex][29] = 0;
      
      // [24] comes from table 3 of the type's stats. updatePosition adds 4 to it to get its
      // scrolling dead zone.
      players[playerIndex][24] = this.world.stats[players[playerIndex][23]][3][0];
      players[playerIndex][26] = this.world.stats[players[playerIndex][23]][1][damageMap[players[playerIndex][23]][1]];
      players[playerIndex][27] = this.world.stats[players[playerIndex][23]][6][0];
      
      // The collision box in [16] and [17] is 23 by 23 pixels.
      players[playerIndex][16] = 23;
      players[playerIndex][17] = 23;
      // Every row of segmentSets is reset to the same fixed values, set in pairs: [1]/[11],
      // [2]/[12], [3]/[13], [6]/[16], [9]/[19] and [7]/[17]. [7] equal to [17] matters because
      // applyEffect and updateMovement deal damage only while a state row's [7] equals its [17].
      // chooseAction considers a state row only when its [20] is 0.
      for (int i = 0; i < segmentSets.length; i++)
      {
        segmentSets[i][1] = 2;
        
        segmentSets[i][2] = 6;
        
        segmentSets[i][3] = 8;
        
        segmentSets[i][11] = 2;
        
        segmentSets[i][12] = 6;
        
        segmentSets[i][13] = 8;
        
        segmentSets[i][6] = 0;
        
        segmentSets[i][16] = 0;
        
        segmentSets[i][9] = 10;
        
        segmentSets[i][19] = 10;
        
        segmentSets[i][7] = 20;
        
        segmentSets[i][17] = 20;
        
        segmentSets[i][8] = 100;
        
        segmentSets[i][20] = 0;
        
        segmentSets[i][21] = 0;
      }
    }
  }
  
  /**
   * Fills actors[entityIndex][0] to [4] from world.stats for the type stored in
   * stats[entityIndex][23]. Every lookup uses cooldowns[type][2] as the column.
   */
  public final void loadWeaponStats(int entityIndex, short[][] stats, short[][] actors, byte[][] cooldowns)
  {
    for (int k = 0; k < actors[entityIndex].length; k++)
    {
      actors[entityIndex][0] = this.world.stats[stats[entityIndex][23]][2][cooldowns[stats[entityIndex][23]][2]];
      // Types 0 and 3 skip [1] to [3], which keep their earlier values. Every other type gets the
      // same table-4 value in all three.
      if (stats[entityIndex][23] != 0 && stats[entityIndex][23] != 3)
      {
        actors[entityIndex][1] = this.world.stats[stats[entityIndex][23]][4][cooldowns[stats[entityIndex][23]][2]];
        actors[entityIndex][2] = this.world.stats[stats[entityIndex][23]][4][cooldowns[stats[entityIndex][23]][2]];
        actors[entityIndex][3] = this.world.stats[stats[entityIndex][23]][4][cooldowns[stats[entityIndex][23]][2]];
      }
      // [4] is half of [0] by integer division, so 15 gives 7.
      actors[entityIndex][4] = ((short)(actors[entityIndex][0] / 2));
    }
  }
  
  /**
   * index 0 resets the view to the map's top-left corner, and index 1 centres it on the tile in
   * grid[12] and grid[13]. Any other index only loads scrollTarget for a gradual move.
   */
  public final void initState(int index, short[] grid, short[][] view, byte[] mapSize, short[] scrollTarget, byte[][] tileInfo, short[][] actors, Messenger ns)
  {
    if (index == 0)
    {
      // Every cell becomes -1; in the [10] to [13] slots, updatePosition treats that as a request
      // for a full redraw. Only the origin cells are then set.
      for (int k = 0; k < view.length; k++) {
        for (int l = 0; l < view[k].length; l++) {
          view[k][l] = ((byte)-1);
        }
      }
      view[0][0] = 0;
      view[0][1] = 0;
      
      view[0][2] = 0;
      view[0][3] = 0;
    }
    else if (index == 1)
    {
      for (int k = 0; k < view.length; k++) {
        for (int l = 0; l < view[k].length; l++) {
          view[k][l] = ((byte)-1);
        }
      }
      // 120 is half of a 240-pixel view. [2] and [3] hold the negated origin, as in
      // updatePosition.
      view[0][0] = ((short)(grid[12] * tileInfo[0][4] - 120));
      view[0][1] = ((short)(grid[13] * tileInfo[0][5] - 120));
      
      view[0][2] = ((short)-view[0][0]);
      view[0][3] = ((short)-view[0][1]);
      // Near the top or left edge the origin clamps to 0. Example: tile 24 and column 3: 72 - 120
      // = -48, and 72 is below 120, so x becomes 0.
      if (grid[12] * tileInfo[0][4] < 120)
      {
        view[0][0] = 0;
        view[0][2] = 0;
      }
      if (grid[13] * tileInfo[0][5] < 120)
      {
        view[0][1] = 0;
        view[0][3] = 0;
      }
      // Near the right or bottom edge the view is pinned so that its far edge meets the map.
      // Example: 20 columns of 24 (480) and column 18: 480 - 432 = 48 is below 120, so x becomes
      // 480 - 240 = 240. These checks run after the top and left ones and override them when both
      // apply.
      if (mapSize[0] * tileInfo[0][4] - grid[12] * tileInfo[0][4] < 120)
      {
        view[0][0] = ((short)(mapSize[0] * tileInfo[0][4] - 240));
        view[0][2] = ((short)-view[0][0]);
      }
      if (mapSize[1] * tileInfo[0][5] - grid[13] * tileInfo[0][5] < 120)
      {
        view[0][1] = ((short)(mapSize[1] * tileInfo[0][5] - 240));
        view[0][3] = ((short)-view[0][1]);
      }
    }
    else
    {
      // The target is the tile's pixel corner, with a countdown of 5 in [2] and the index in [3].
      // This matches the layout that updatePosition's mode 1 reads from its velocity array.
      scrollTarget[0] = ((short)(grid[12] * tileInfo[0][4]));
      scrollTarget[1] = ((short)(grid[13] * tileInfo[0][5]));
      scrollTarget[2] = 5;
      scrollTarget[3] = ((short)index);
    }
    // Only indexes 1 and 2 send the facing command.
    if ((index == 1) || (index == 2)) {
      sendFacingCommand(ns, actors, view, tileInfo);
    }
  }
  
  /**
   * Replaces any queued messages with one 7-byte command whose byte [4] tells which quarter of the
   * 240-pixel view the first actor stands in.
   */
  private static void sendFacingCommand(Messenger ns, short[][] actors, short[][] view, byte[][] tileInfo)
  {
    // Clearing first keeps the new command from being queued behind older ones.
    if (ns.size != 0) {
      ns.clear();
    }
    byte[] queue = new byte[7];
    queue[0] = 100;
    queue[1] = 100;
    queue[2] = 10;
    queue[3] = 10;
    // pick the screen quadrant of the first actor relative to the view origin
    if (actors[0][12] * tileInfo[0][4] + actors[0][14] - view[0][0] >= 120)
    {
      // 120 pixels from the view origin divide the quarters: 0 is smaller x and smaller y, 1
      // larger x and smaller y, 2 smaller x and larger y, 3 both larger. Example: actor at 150, 40
      // with the view at 0, 0 gives 1.
      if (actors[0][13] * tileInfo[0][5] + actors[0][15] - view[0][1] >= 120) {
        queue[4] = 3;
      } else {
        queue[4] = 1;
      }
    }
    else if (actors[0][13] * tileInfo[0][5] + actors[0][15] - view[0][1] >= 120) {
      queue[4] = 2;
    } else {
      queue[4] = 0;
    }
    queue[5] = 6;
    queue[6] = 10;
    ns.add(queue);
  }
  
  /**
   * When several targets overlap, the loop keeps the highest index, not the nearest one. result[5]
   * is -1 when nothing matches. xOffset must be between 0 and 3, because index 4 is overwritten
   * just after.
   */
  public static int[] findNearestTarget(short x, short y, short xOffset, short yOffset, short[] source, short[][] targets, byte[][] tileInfo)
  {
    // Defaults: four direction slots at 0, [4] at 1, and [5] at -1 for no target.
    int[] result = { 0, 0, 0, 0, 1, -1 };
    int targetIndex = -1;
    
    for (int k = 0; k < targets.length; k++) {
      // A target counts only if its [20] is not -1 and its [18] is 10. x and y act as the width
      // and height of a box at the source's pixel position, raised by y so that position is its
      // bottom edge. The target is a single pixel at its tile's centre: tile 24 and tile 5, 3 give
      // 132, 84.
      if ((targets[k][20] != -1) && (targets[k][18] == 10) && Geometry.overlaps(source[12] * tileInfo[0][4] + source[14], source[13] * tileInfo[0][5] + source[15] - y, x, y, targets[k][12] * tileInfo[0][4] + tileInfo[0][4] / 2, targets[k][13] * tileInfo[0][5] + tileInfo[0][5] / 2, 1, 1))
      {
        targetIndex = k;
      }
    }
    // yOffset is stored in the slot named by xOffset. [4] then becomes 0 and [5] the matching
    // index.
    result[xOffset] = yOffset;
    result[4] = 0;
    result[5] = targetIndex;
    
    return result;
  }
  
  // Finds the closest object hit when moving in the given direction and applies the hit effects.
  public final int[] chooseAction(short[][] order, int collisionIndex, int entityType, int skillPower, int skillIndex, int[][] hitCheck, short[][] players_a, short[][] players_b, short[][] shots, short[][] effects, short[][] barriers, short[][] enemies, short[][] items, byte[][] tileInfo, byte[] mapSize, Messenger messenger, byte[][] playerAStates, byte[][] playerBStates, byte[][] effectStates)
  {
    // output[0] to [3] hold the distance allowed in each direction. output[4] becomes 1 only when
    // something blocks the move.
    int[] output = { 0, 0, 0, 0, 1 };
    // Maps a hitCheck kind to the faction code that the filter compares: kind 0 to 4, 1 to 3, 2 to
    // 9, 3 to 2 and 4 to 5.
    int[] factions = { 4, 3, 9, 2, 5 };
    int targetFaction = 0;
    short w = 0;short h = 0;
    // skillIndex 0 to 3 means smaller y, larger y, smaller x and larger x. The mover's box is
    // shifted and stretched by skillPower in that direction, so the test covers the whole step.
    int[][] par = { { 0, -skillPower }, { 0, skillPower }, { -skillPower, 0 }, { skillPower, 0 } };
    // Only gaps below 100 pixels are kept, and the smallest wins.
    int best = 100;
    int hit = -1;
    // Without a hit list the full step is allowed and nothing is marked as blocked.
    if (hitCheck == null)
    {
      output[skillIndex] = skillPower;
      output[4] = 0;
    }
    else
    {
      // entityType 2 turns on the team-aware filter; any other type uses the plain one.
      if (entityType == 2) {
        targetFaction = 1;
      }
      for (int k = 0; k < hitCheck.length; k++) {
        // The team-aware filter skips kind 3, entries of the mover's own team in order[24] (3 or
        // 4), kinds 0, 1 and 4 whose state row's [20] is not 0, and the mover itself. The plain
        // filter drops factions 2, 3, 4 and 5, which leaves only kind 2 entries.
        if ((targetFaction != 0 ? ((order[collisionIndex][24] != 4) || (factions[hitCheck[k][0]] != 4)) && ((order[collisionIndex][24] != 3) || (factions[hitCheck[k][0]] != 3)) && ((factions[hitCheck[k][0]] != 4) || (playerAStates[hitCheck[k][1]][20] == 0)) && ((factions[hitCheck[k][0]] != 3) || (playerBStates[hitCheck[k][1]][20] == 0)) && ((factions[hitCheck[k][0]] != 5) || (effectStates[hitCheck[k][1]][20] == 0)) && (factions[hitCheck[k][0]] != 2) && (
          (entityType != factions[hitCheck[k][0]]) || (collisionIndex != hitCheck[k][1])) : (factions[hitCheck[k][0]] != 2) && (factions[hitCheck[k][0]] != 3) && (factions[hitCheck[k][0]] != 4) && (factions[hitCheck[k][0]] != 5)))
        {
          // The box size comes from the pool the kind points to, and hitCheck[k][1] is the row in
          // that pool.
          switch (hitCheck[k][0])
          {
          case 0: 
            w = players_a[hitCheck[k][1]][16];
            h = players_a[hitCheck[k][1]][17];
            break;
          case 1: 
            w = players_b[hitCheck[k][1]][16];
            h = players_b[hitCheck[k][1]][17];
            break;
          case 2: 
            w = barriers[hitCheck[k][1]][16];
            h = barriers[hitCheck[k][1]][17];
            break;
          case 3: 
            w = shots[hitCheck[k][1]][16];
            h = shots[hitCheck[k][1]][17];
            break;
          case 4: 
            w = effects[hitCheck[k][1]][16];
            h = effects[hitCheck[k][1]][17];
            break;
          default: 
            break;
          }
          // Tiles here are a fixed 24 pixels. hitCheck[k][2] and [3] are the target's left and
          // bottom edge, so its box starts h pixels above [3]; the mover's box is likewise raised
          // by its height [17].
          if (Geometry.overlaps(order[collisionIndex][12] * 24 + order[collisionIndex][14] + par[skillIndex][0], order[collisionIndex][13] * 24 + order[collisionIndex][15] + par[skillIndex][1] - order[collisionIndex][17], order[collisionIndex][16] + Geometry.abs(par[skillIndex][0]), order[collisionIndex][17] + Geometry.abs(par[skillIndex][1]), hitCheck[k][2], hitCheck[k][3] - h, w, h))
          {
            // Each case measures the gap between the facing edges. For direction 3 it is the
            // target's left edge minus the mover's right edge: mover x 100 and width 23 against
            // target x 130 gives 7, which replaces best if smaller.
            switch (skillIndex)
            {
            case 0: 
              if (order[collisionIndex][13] * 24 + order[collisionIndex][15] - order[collisionIndex][17] - hitCheck[k][3] >= best) break;
              best = order[collisionIndex][13] * 24 + order[collisionIndex][15] - order[collisionIndex][17] - hitCheck[k][3];
              hit = k;
              break;
            case 1: 
              if (hitCheck[k][3] - h - (order[collisionIndex][13] * 24 + order[collisionIndex][15]) >= best) break;
              best = hitCheck[k][3] - h - (order[collisionIndex][13] * 24 + order[collisionIndex][15]);
              hit = k;
              break;
            case 2: 
              if (order[collisionIndex][12] * 24 + order[collisionIndex][14] - (hitCheck[k][2] + w) >= best) break;
              best = order[collisionIndex][12] * 24 + order[collisionIndex][14] - (hitCheck[k][2] + w);
              hit = k;
              break;
            case 3: 
              if (hitCheck[k][2] - (order[collisionIndex][12] * 24 + order[collisionIndex][14] + order[collisionIndex][16]) >= best) break;
              best = hitCheck[k][2] - (order[collisionIndex][12] * 24 + order[collisionIndex][14] + order[collisionIndex][16]);
              hit = k;
            }
          }
        }
      }
      // The full step is the starting value; a hit replaces it with the gap so the mover stops
      // short.
      output[skillIndex] = skillPower;
      output[4] = 0;
      if (hit != -1)
      {
        // Only entityType 2 applies hit effects. For other types the hit just limits the move.
        if (entityType == 2)
        {
          if (hitCheck[hit][0] == 0) {
            // Kind 0 takes level-4 damage and kind 1 level-3 damage, with the mover's [21] as the
            // amount and its [20] as the value.
            applyEffect(messenger, players_a[hitCheck[hit][1]], hitCheck[hit][1], playerAStates[hitCheck[hit][1]], order[collisionIndex][21], (byte)4, order[collisionIndex][20]);
          } else if (hitCheck[hit][0] == 1)
          {
            applyEffect(messenger, players_b[hitCheck[hit][1]], hitCheck[hit][1], playerBStates[hitCheck[hit][1]], order[collisionIndex][21], (byte)3, order[collisionIndex][20]);
            // A size-1 hit on a type-2 target bursts into three hitboxes. For the mover's facing
            // [18], parh lists that same direction and the two across it.
            if ((order[collisionIndex][20] == 1) && (players_b[hitCheck[hit][1]][23] == 2))
            {
              int[][] parh = { { 0, 2, 3 }, { 1, 2, 3 }, { 2, 0, 1 }, { 3, 0, 1 } };
              
              // [23] is zeroed before the loop, so every spawned hitbox gets -1 as its refIndex.
              order[collisionIndex][23] = 0;
              for (int k = 0; k < parh[order[collisionIndex][18]].length; k++) {
                spawnHitbox(players_b[hitCheck[hit][1]][12], players_b[hitCheck[hit][1]][13], players_b[hitCheck[hit][1]][14], players_b[hitCheck[hit][1]][15], order[collisionIndex][20], (short)tileInfo[0][4], (short)tileInfo[0][5], (byte)parh[order[collisionIndex][18]][k], order[collisionIndex][21], order[collisionIndex][24], (byte)(order[collisionIndex][23] - 1), shots, mapSize, 0, 0);
              }
            }
          }
          else if (hitCheck[hit][0] == 2) {
            // Kind 2 objects go to handleEvent, with items passed as the player-code table and
            // enemies as the projectile pool.
            handleEvent(items, tileInfo, mapSize, order, collisionIndex, barriers, hitCheck[hit][1], enemies);
          } else if (hitCheck[hit][0] == 4) {
            applyEffect(messenger, effects[hitCheck[hit][1]], hitCheck[hit][1], effectStates[hitCheck[hit][1]], order[collisionIndex][21], (byte)5, order[collisionIndex][20]);
          }
        }
        // The stored gap tells the caller how far it may still move this step.
        output[skillIndex] = best;
        output[4] = 1;
      }
    }
    return output;
  }
  
  /**
   * Applies damage by level: 4 and 3 lower the target's health [25], and 5 lowers its [22]. Every
   * branch needs the state row's [7] to equal its [17]; levels 4 and 3 also need target[22] to be
   * -1.
   */
  public final void applyEffect(Messenger messenger, short[] target, int indexOrder, byte[] state, short damage, byte level, short value)
  {
    Object pending = null;
    // Nothing changes while the game is paused.
    if (GameBase.isPaused()) {
      return;
    }
    if (level == 4)
    {
      // state[7] drops to 0, which blocks further hits until it equals state[17] again. state[16]
      // and state[20] get 5 and 2.
      if ((state[7] == state[17]) && (target[22] == -1))
      {
        this.totalDamage += damage;
        target[25] -= damage;
        state[16] = 5;
        state[7] = 0;
        state[20] = 2;
      }
    }
    else if (level == 3)
    {
      if ((state[7] == state[17]) && (target[22] == -1))
      {
        short lDamage = 0;byte[] command = new byte[7];
        // A size-1 hit on a type-2 target deals a third of the damage, rounded down (30 gives 10),
        // and posts a message. lDamage stays 0 on this path, so state is left as it was.
        if ((value == 1) && (target[23] == 2))
        {
          target[25] -= damage / 3;
          
          command[0] = ((byte)indexOrder);command[1] = ((byte)this.world.typeStats[target[23]][1]);
          command[2] = 1;command[3] = ((byte)(damage / 3));
          // Remaining health is sent as two bytes, the remainder by 100 and the quotient plus one:
          // 250 gives 50 and 3. The damage in [3] passes through byte and wraps above 127.
          command[4] = ((byte)(target[25] % 100));
          command[5] = ((byte)(target[25] / 100 + 1));command[6] = 15;
          messenger.add(command);
        }
        else
        {
          // Every other hit deals the full amount.
          lDamage = damage;
        }
        if (lDamage != 0)
        {
          target[25] -= lDamage;
          // The message is sent only while health stays above 0; state is updated either way.
          if (target[25] > 0)
          {
            command[0] = ((byte)indexOrder);command[1] = ((byte)this.world.typeStats[target[23]][1]);
            command[2] = 1;command[3] = ((byte)lDamage);
            command[4] = ((byte)(target[25] % 100));
            command[5] = ((byte)(target[25] / 100 + 1));command[6] = 15;
            messenger.add(command);
          }
          state[16] = 2;
          state[7] = 0;
          state[20] = 3;
          return;
        }
      }
    }
    else if ((level == 5) && 
      (state[7] == state[17]))
    {
      // Level 5 has no check on target[22] and subtracts from it directly.
      target[22] -= damage;
      state[16] = 5;
      state[7] = 0;
      state[20] = 3;
    }
  }
  
  /**
   * Dispatches on the object's type [18]: 0 to 3 take damage, 4 to 7 redirect the actor's hitbox,
   * and 9 and 33 act as a linked pair. Other types return with nothing changed. Each handled type
   * ends by setting actors[actorIndex][23] to 0.
   */
  private void handleEvent(short[][] playerCodes, byte[][] tileInfo, byte[] mapSize, short[][] actors, int actorIndex, short[][] objects, int objectIndex, short[][] projectiles)
  {
    if ((objects[objectIndex][18] != 0) && (objects[objectIndex][18] != 1) && (objects[objectIndex][18] != 2) && (objects[objectIndex][18] != 3))
    {
      if ((objects[objectIndex][18] != 4) && (objects[objectIndex][18] != 5) && (objects[objectIndex][18] != 6) && (objects[objectIndex][18] != 7))
      {
        if (objects[objectIndex][18] == 9)
        {
          // A type-9 object's partner is the type-33 object one column to its right in the same
          // row. The search stops at the first match.
          int tX = objects[objectIndex][12] + 1;
          int tY = objects[objectIndex][13];
          int ti = -1;
          for (int k = 0; k < objects.length; k++) {
            if ((objects[k][13] == tY) && (objects[k][12] == tX) && (objects[k][18] == 33))
            {
              ti = k;
              break;
            }
          }
          // Only a pair whose [20] is -50 reacts. Both halves are set to 128, so the pair reacts
          // once.
          if (objects[objectIndex][20] == -50)
          {
            objects[objectIndex][20] = 128;
            objects[ti][20] = 128;
            
            // The projectile starts at the object's tile and offsets with xLim 24, dX 1 and count
            // 20; all other fields are 0.
            spawnProjectile(projectiles, objects[objectIndex][12], objects[objectIndex][13], objects[objectIndex][14], objects[objectIndex][15], 24, 0, 1, 0, 0, 0, 0, 0, 20);
          }
          actors[actorIndex][23] = 0;
        }
        else if (objects[objectIndex][18] == 33)
        {
          // A type-33 object looks for its type-9 partner one column to the left and, unlike type
          // 9, spawns nothing.
          int tX = objects[objectIndex][12] - 1;
          int tY = objects[objectIndex][13];
          int ti = -1;
          for (int k = 0; k < objects.length; k++) {
            if ((objects[k][13] == tY) && (objects[k][12] == tX) && (objects[k][18] == 9))
            {
              ti = k;
              break;
            }
          }
          if (objects[objectIndex][20] == -50)
          {
            objects[objectIndex][20] = 128;
            objects[ti][20] = 128;
          }
          actors[actorIndex][23] = 0;
        }
        return;
      }
      // deflectors: the hit value range selects the new direction
      if (actors[actorIndex][20] == 1)
      {
        // Redirection acts only on size-1 hitboxes (actor [20] equal to 1). The object's [20]
        // picks a table from incoming facing to outgoing direction in bands of 50: 0 to 49 swaps 0
        // and 1, 50 to 99 reverses all four, 100 to 149 swaps 2 and 3, and 150 to 199 swaps 0 with
        // 2 and 1 with 3.
        if ((objects[objectIndex][20] >= 0) && (objects[objectIndex][20] <= 49))
        {
          // For facings 0 and 1 the new hitbox keeps the actor's horizontal offset from its tile
          // centre, and for 2 and 3 its vertical one. Example: tile 24 and pixel x 130: 130 % 24 =
          // 10, minus 12 gives -2.
          short[][] facingOffsets = { { (short)((actors[actorIndex][12] * tileInfo[0][4] + actors[actorIndex][14]) % tileInfo[0][4] - tileInfo[0][4] / 2), 0 }, { (short)((actors[actorIndex][12] * tileInfo[0][4] + actors[actorIndex][14]) % tileInfo[0][4] - tileInfo[0][4] / 2), 0 }, { 0, (short)((actors[actorIndex][13] * tileInfo[0][5] + actors[actorIndex][15]) % tileInfo[0][5] - tileInfo[0][5] / 2) }, { 0, (short)((actors[actorIndex][13] * tileInfo[0][5] + actors[actorIndex][15]) % tileInfo[0][5] - tileInfo[0][5] / 2) } };
          
          byte[] mods = { 1, 0, 2, 3 };
          // The new hitbox starts in the row below the object and goes into the actors pool
          // itself. refIndex is taken from [23] before the line after this block zeroes it.
          spawnHitbox(objects[objectIndex][12], (short)(objects[objectIndex][13] + 1), facingOffsets[actors[actorIndex][18]][0], facingOffsets[actors[actorIndex][18]][1], actors[actorIndex][20], (short)tileInfo[0][4], (short)tileInfo[0][5], mods[actors[actorIndex][18]], actors[actorIndex][21], actors[actorIndex][24], (byte)(actors[actorIndex][23] - 1), actors, mapSize, 0, 0);
        }
        else if ((objects[objectIndex][20] >= 50) && (objects[objectIndex][20] <= 99))
        {
          byte[] mods = { 3, 2, 1, 0 };
          spawnHitbox(objects[objectIndex][12], (short)(objects[objectIndex][13] + 1), (short)0, (short)0, actors[actorIndex][20], (short)tileInfo[0][4], (short)tileInfo[0][5], mods[actors[actorIndex][18]], actors[actorIndex][21], actors[actorIndex][24], (byte)(actors[actorIndex][23] - 1), actors, mapSize, 0, 0);
        }
        else if ((objects[objectIndex][20] >= 100) && (objects[objectIndex][20] <= 149))
        {
          short[][] facingOffsets = { { (short)((actors[actorIndex][12] * tileInfo[0][4] + actors[actorIndex][14]) % tileInfo[0][4] - tileInfo[0][4] / 2), 0 }, { (short)((actors[actorIndex][12] * tileInfo[0][4] + actors[actorIndex][14]) % tileInfo[0][4] - tileInfo[0][4] / 2), 0 }, { 0, (short)((actors[actorIndex][13] * tileInfo[0][5] + actors[actorIndex][15]) % tileInfo[0][5] - tileInfo[0][5] / 2) }, { 0, (short)((actors[actorIndex][13] * tileInfo[0][5] + actors[actorIndex][15]) % tileInfo[0][5] - tileInfo[0][5] / 2) } };
          
          byte[] mods = { 0, 1, 3, 2 };
          spawnHitbox(objects[objectIndex][12], (short)(objects[objectIndex][13] + 1), facingOffsets[actors[actorIndex][18]][0], facingOffsets[actors[actorIndex][18]][1], actors[actorIndex][20], (short)tileInfo[0][4], (short)tileInfo[0][5], mods[actors[actorIndex][18]], actors[actorIndex][21], actors[actorIndex][24], (byte)(actors[actorIndex][23] - 1), actors, mapSize, 0, 0);
        }
        else if ((objects[objectIndex][20] >= 150) && (objects[objectIndex][20] <= 199))
        {
          byte[] mods = { 2, 3, 0, 1 };
          spawnHitbox(objects[objectIndex][12], (short)(objects[objectIndex][13] + 1), (short)0, (short)0, actors[actorIndex][20], (short)tileInfo[0][4], (short)tileInfo[0][5], mods[actors[actorIndex][18]], actors[actorIndex][21], actors[actorIndex][24], (byte)(actors[actorIndex][23] - 1), actors, mapSize, 0, 0);
        }
      }
      actors[actorIndex][23] = 0;
      return;
    }
    // Types 0 to 3 lose the hitbox's [21] from their [19]. At 0 or below, each player-code row
    // whose [0] names this object gets [1] set to -1.
    objects[objectIndex][19] -= actors[actorIndex][21];
    if (objects[objectIndex][19] <= 0)
    {
      for (int k = 0; k < playerCodes.length; k++) {
        if (objectIndex == playerCodes[k][0]) {
          playerCodes[k][1] = -1;
        }
      }
    }
    actors[actorIndex][23] = 0;
  }
  
  /**
   * Writes the arguments into the first free slot of pool and returns. A full pool drops the
   * request without notice.
   */
  public static void spawnProjectile(short[][] pool, int col, int row, int xO, int yO, int xLim, int yLim, int dX, int dY, int dmgIndex, int or, int rIndex, int imIndex, int count)
  {
    for (int k = 0; k < pool.length; k++) {
      if (pool[k][11] == -1)
      {
        // [11] is both the in-use marker and the value of dX, so a dX of -1 would leave the slot
        // looking free.
        pool[k][11] = ((short)dX);
        
        pool[k][12] = ((short)col);
        pool[k][13] = ((short)row);
        
        pool[k][14] = ((short)xO);
        pool[k][15] = ((short)yO);
        
        // Arguments go to slots as written, not in parameter order: dmgIndex to [0], dY to [5],
        // xLim and yLim to [6] and [7], and or, rIndex, imIndex and count to [18] to [21].
        pool[k][0] = ((short)dmgIndex);
        pool[k][5] = ((short)dY);
        pool[k][1] = 0;
        
        pool[k][6] = ((short)xLim);
        pool[k][7] = ((short)yLim);
        
        pool[k][18] = ((short)or);
        pool[k][19] = ((short)rIndex);
        pool[k][20] = ((short)imIndex);
        pool[k][21] = ((short)count);
        return;
      }
    }
  }
  
  /**
   * Places a hitbox beside tile x, y in the direction element (0 smaller y, 1 larger y, 2 smaller
   * x, 3 larger x), sized from world.config. The shown callers pass the tile width as dir and the
   * tile height as dmgRoot, while positions use a fixed 24 per tile.
   */
  public final void spawnHitbox(short x, short y, short x_offset, short y_offset, short size, short dir, short dmgRoot, byte element, short knockback, short sourceType, short refIndex, short[][] pool, byte[] mapSize, int dd, int dy)
  {
    int m1 = 0;
    int m2 = 0;
    // config holds a width and height pair per size: columns 0 and 1 for size 0, 2 and 3 for size
    // 1, and so on.
    short width = this.world.config[element][size * 2 + 0];
    short height = this.world.config[element][size * 2 + 1];
    switch (element)
    {
    case 0: 
      // Direction 0 centres the box across the tile, one tile height up. Example: tile 5, offset
      // 0, tile width 24 and box width 8 give x = 120 + 8 = 128.
      m2 = x * 24 + x_offset + (dir - width) / 2;
      m1 = y * 24 + y_offset - dmgRoot;
      break;
    case 1: 
      m2 = x * 24 + x_offset + (dir - width) / 2;
      // Direction 1 moves it toward larger y by the box's own height.
      m1 = y * 24 + y_offset + height;
      break;
    case 2: 
      // Directions 2 and 3 place it left of the tile by the box width or right by the tile width,
      // centred in height.
      m2 = x * 24 + x_offset - width;
      m1 = y * 24 + y_offset - (dmgRoot - height) / 2;
      break;
    case 3: 
      m2 = x * 24 + x_offset + dir;
      m1 = y * 24 + y_offset - (dmgRoot - height) / 2;
      break;
    default: 
      break;
    }
    // Boxes outside the map are dropped. x and y must be above 0 and below the map size in pixels,
    // so exactly 0 also counts as outside.
    if ((m2 > 0) && (m2 < mapSize[0] * 24) && (m1 > 0))
    {
      if (m1 >= mapSize[1] * 24) {
        return;
      }
      for (int k = 0; k < pool.length; k++) {
        if (pool[k][11] == -1)
        {
          // dd and dy are added after the map check and are not checked themselves.
          int finalX = m2 + dd;
          int finalY = m1 + dy;
          
          // params gives the frame value [5] per direction and size: size 0 always gets 19, size 1
          // gets 15 to 18, size 2 gets 20 to 23, and size 3 gets 12 to 15, in direction order.
          short[][] params = { { 15, 20, 12, 19 }, { 16, 21, 13, 19 }, { 17, 22, 14, 19 }, { 18, 23, 15, 19 } };
          
          pool[k][0] = 1;
          // A size outside 0 to 3 leaves [5], [16] and [17] as the slot held them before.
          if (size == 0)
          {
            pool[k][5] = params[element][3];
            pool[k][16] = this.world.config[element][0];pool[k][17] = this.world.config[element][1];
          }
          else if (size == 1)
          {
            pool[k][5] = params[element][0];
            pool[k][16] = this.world.config[element][2];pool[k][17] = this.world.config[element][3];
          }
          else if (size == 2)
          {
            pool[k][5] = params[element][1];
            pool[k][16] = this.world.config[element][4];pool[k][17] = this.world.config[element][5];
          }
          else if (size == 3)
          {
            pool[k][5] = params[element][2];
            pool[k][16] = this.world.config[element][6];pool[k][17] = this.world.config[element][7];
          }
          // The pixel position is split back into tile and offset: 128 gives tile 5 and offset 8.
          pool[k][12] = ((short)(finalX / 24));
          pool[k][13] = ((short)(finalY / 24));
          
          pool[k][14] = ((short)(finalX % 24));
          pool[k][15] = ((short)(finalY % 24));
          
          // Only size 1 touches [23]: it gets refIndex for sourceType 4 and 0 otherwise. Other
          // sizes keep the slot's old [23].
          if (size == 1) {
            if (sourceType == 4) {
              pool[k][23] = refIndex;
            } else {
              pool[k][23] = 0;
            }
          }
          pool[k][24] = sourceType;pool[k][19] = 23;
          pool[k][20] = size;pool[k][18] = ((short)element);
          pool[k][21] = knockback;
          pool[k][22] = 2;
          // The slot is marked in use last, after all its fields are written.
          pool[k][11] = 1;
          return;
        }
      }
    }
  }
  
  // Spawns a shot that homes in on its target and splits up to three times.
  public static void spawnSeeker(short[][] pool, byte x, byte y, byte xOffset, byte yOffset, byte[][] tileInfo)
  {
    for (int k = 0; k < pool.length; k++) {
      if (pool[k][11] == -1)
      {
        pool[k][11] = 1;
        pool[k][0] = 1;
        pool[k][5] = 14;
        pool[k][6] = 0;
        pool[k][7] = 0;
        
        pool[k][12] = x;
        pool[k][13] = y;
        
        pool[k][14] = xOffset;
        pool[k][15] = yOffset;
        
        pool[k][16] = 6;
        pool[k][17] = 6;
        
        // [18] is the speed read when updateMovement re-aims, a third of the tile width (24 gives
        // 8).
        pool[k][18] = ((short)(tileInfo[0][4] / 3));
        // With [19] at 0 and [24] at 3, the first updateMovement call for this shot re-aims it
        // toward the target at once.
        pool[k][19] = 0;
        pool[k][22] = 20;
        pool[k][23] = 0;
        pool[k][24] = 3;
        return;
      }
    }
  }
  
  /**
   * Claims the first free slot for a boss missile that moves lengthX, lengthY pixels per step. dir
   * 0 sets [5] to 9, the only value updateProjectile tests against the player; dir 1 sets 17, and
   * any other dir leaves [5] as the slot had it.
   */
  private static void spawnMissile(short[][] pool, byte x, byte y, byte xOffset, byte yOffset, byte lengthX, byte lengthY, short dir)
  {
    for (int k = 0; k < pool.length; k++) {
      if (pool[k][11] == -1)
      {
        pool[k][11] = 1;
        
        pool[k][0] = 1;
        if (dir == 0) {
          pool[k][5] = 9;
        } else if (dir == 1) {
          pool[k][5] = 17;
        }
        pool[k][6] = 0;
        pool[k][7] = 0;
        
        pool[k][12] = x;
        pool[k][13] = y;
        
        pool[k][14] = xOffset;
        pool[k][15] = yOffset;
        
        pool[k][16] = 6;
        pool[k][17] = 6;
        
        // [20] and [21] are the per-step movement that updateProjectile adds to the position.
        pool[k][20] = lengthX;
        pool[k][21] = lengthY;
        
        pool[k][22] = 10;
        
        return;
      }
    }
  }
  
  /**
   * Runs updateMovement for each active shot. Only shots, removeFlags, actors, targetIndex,
   * tileInfo, mapSize and actorStates are used.
   */
  public final void updateAll(short[][] shots, byte[] removeFlags, short[][] actors, int targetIndex, byte[][] tileInfo, byte[] mapSize, short[][][] frameData, short[][][] clipData, byte[][] actorStates, byte[][] stateTableB, byte[][] stateTableC, short[][][][] animationData, short[][] objectTable, short[][][] layerData)
  {
    // A slot filled by a split during this loop is reached in the same pass when its index is
    // above the current one.
    for (int k = 0; k < shots.length; k++) {
      if (shots[k][11] != -1) {
        updateMovement(shots, k, removeFlags, actors, targetIndex, tileInfo, mapSize, actorStates);
      }
    }
  }
  
  /**
   * For one shot, this tests it against the target actor, flags it when it leaves the map, and
   * then moves it by [20] and [21]. Seekers whose [24] is not 0 are re-aimed and split.
   */
  private void updateMovement(short[][] shots, int shotIndex, byte[] removeFlags, short[][] actors, int targetIndex, byte[][] tileInfo, byte[] mapSize, byte[][] actorStates)
  {
    // Both boxes sit above their pixel positions by their heights, so a stored position is the
    // bottom edge.
    if (Geometry.overlaps(actors[targetIndex][12] * tileInfo[0][4] + actors[targetIndex][14], actors[targetIndex][13] * tileInfo[0][5] + actors[targetIndex][15] - actors[targetIndex][17], actors[targetIndex][16], actors[targetIndex][17], shots[shotIndex][12] * tileInfo[0][4] + shots[shotIndex][14], shots[shotIndex][13] * tileInfo[0][5] + shots[shotIndex][15] - shots[shotIndex][17], shots[shotIndex][16], shots[shotIndex][17]))
    {
      // Damage needs the target's state [7] to equal its [17]; the [22] test reads row 0 of
      // actors, whatever targetIndex is. A hit costs a fixed 20 health and adds 20 to totalDamage.
      if ((actorStates[targetIndex][7] == actorStates[targetIndex][17]) && (actors[0][22] == -1))
      {
        int damageTaken = 0;
        
        actors[targetIndex][25] -= 20;
        
        actorStates[targetIndex][7] = 0;
        this.totalDamage += 20;
      }
      // The shot is flagged for removal on any overlap, even when the damage check failed.
      removeFlags[shotIndex] = 1;
    }
    boolean isFired;
    // The map-bounds test applies only to shots with [24] at 0, so a seeker with splits left is
    // not flagged for leaving the map here.
    if ((!(isFired = false)) && (shots[shotIndex][24] == 0))
    {
      if ((shots[shotIndex][12] * tileInfo[0][4] + shots[shotIndex][14] < mapSize[0] * tileInfo[0][4]) && (shots[shotIndex][12] * tileInfo[0][4] + shots[shotIndex][14] > 0) && (shots[shotIndex][13] * tileInfo[0][5] + shots[shotIndex][15] < mapSize[1] * tileInfo[0][5]) && (shots[shotIndex][13] * tileInfo[0][5] + shots[shotIndex][15] > 0)) {
        isFired = false;
      } else {
        isFired = true;
      }
      if (isFired) {
        removeFlags[shotIndex] = 1;
      }
    }
    // Only a shot whose flag is still -1 moves, so one flagged earlier in this call stays put.
    if (removeFlags[shotIndex] == -1) {
      int tileX = shots[shotIndex][12], tileY = shots[shotIndex][13];
      // Plain shots ([24] at 0) move on every call and keep decrementing [19]. A seeker moves
      // straight while [19] counts down and re-aims when it reaches 0.
      if ((shots[shotIndex][19] != 0) || (shots[shotIndex][24] == 0))
      {
        // The offset is worked out from the tile before the move. The tile and offset are also
        // cast through byte, so values above 127 wrap.
        shots[shotIndex][12] = ((short)(byte)((shots[shotIndex][12] * tileInfo[0][4] + shots[shotIndex][14] + shots[shotIndex][20]) / tileInfo[0][4]));shots[shotIndex][13] = ((short)(byte)((shots[shotIndex][13] * tileInfo[0][5] + shots[shotIndex][15] + shots[shotIndex][21]) / tileInfo[0][5]));
        
        shots[shotIndex][14] = ((short)(byte)((tileX * tileInfo[0][4] + shots[shotIndex][14] + shots[shotIndex][20]) % tileInfo[0][4]));shots[shotIndex][15] = ((short)(byte)((tileY * tileInfo[0][5] + shots[shotIndex][15] + shots[shotIndex][21]) % tileInfo[0][5]));
        
        shots[shotIndex][19] = ((short)(shots[shotIndex][19] - 1));
      }
      else if (shots[shotIndex][24] != 0)
      {
        int reservedX = 0;
        int reservedY = 0;
        
        // The split count and current heading are saved before [24] is cleared, so the original's
        // heading can be restored if a copy is made.
        int splits = shots[shotIndex][24];
        int savedDx = shots[shotIndex][20];
        int savedDy = shots[shotIndex][21];
        shots[shotIndex][24] = 0;
        
        // re-aim towards the target with the shot's speed
        int d1 = actors[targetIndex][12] * tileInfo[0][4] + actors[targetIndex][14] - (shots[shotIndex][12] * tileInfo[0][4] + shots[shotIndex][14]);
        int d2 = actors[targetIndex][13] * tileInfo[0][5] + actors[targetIndex][15] - (shots[shotIndex][13] * tileInfo[0][5] + shots[shotIndex][15]);
        int dist = Geometry.distance(d1, d2);
        int t1 = 0;
        int t2 = 0;
        
        // The x step is the speed times |d1| over the distance, and the y step the speed times
        // |d2| over it. Signs then follow d1 and d2, and both steps pass through byte when stored.
        t1 = Math.abs(shots[shotIndex][18] * d2) / dist;
        t2 = Math.abs(shots[shotIndex][18] * d1) / dist;
        if (d1 <= 0) {
          t2 = -t2;
        }
        if (d2 <= 0) {
          t1 = -t1;
        }
        shots[shotIndex][20] = ((short)(byte)t2);
        shots[shotIndex][21] = ((short)(byte)t1);
        shots[shotIndex][12] = ((short)(byte)((shots[shotIndex][12] * tileInfo[0][4] + shots[shotIndex][14] + shots[shotIndex][20]) / tileInfo[0][4]));
        shots[shotIndex][13] = ((short)(byte)((shots[shotIndex][13] * tileInfo[0][5] + shots[shotIndex][15] + shots[shotIndex][21]) / tileInfo[0][5]));
        shots[shotIndex][14] = ((short)(byte)((tileX * tileInfo[0][4] + shots[shotIndex][14] + shots[shotIndex][20]) % tileInfo[0][4]));
        shots[shotIndex][15] = ((short)(byte)((tileY * tileInfo[0][5] + shots[shotIndex][15] + shots[shotIndex][21]) % tileInfo[0][5]));
        // With 3 splits the shot only re-aims and drops to 2. With 2 or 1, the re-aimed shot is
        // copied with one split fewer and 20 steps to its next turn, while the original resumes
        // its old heading as a plain shot. From 3, this gives one re-aim and then two copies, the
        // last with [24] at 0.
        if (splits != 3)
        {
          shots[shotIndex][24] = ((short)(byte)(splits - 1));
          
          shots[shotIndex][19] = 20;
          // copy the re-aimed shot into a free slot, then restore the original heading
          for (int k = 0; k < shots.length; k++) {
            // With no free slot no copy is made, but the original still goes back to its saved
            // heading.
            if (shots[k][11] == -1)
            {
              for (int l = 0; l < shots[k].length; l++) {
                shots[k][l] = shots[shotIndex][l];
              }
              break;
            }
          }
          // The heading is restored after the copy, so only the copy keeps the new heading.
          shots[shotIndex][20] = ((short)(byte)savedDx);shots[shotIndex][21] = ((short)(byte)savedDy);
          shots[shotIndex][24] = 0;
        }
        else
        {
          shots[shotIndex][24] = ((short)(byte)(splits - 1));
          shots[shotIndex][19] = 20;
        }
      }
    }
  }
  
  /**
   * Runs one boss step while its health [22] is above 0 and state [6] equals [16]. State [4] holds
   * the current attack (0 is idle), and [8] the stage (1 and 3 come after the health drop). [1]
   * and [0] gate new attacks, [2] gates pattern choice, and [12] counts missiles still to fire.
   */
  public final void updateBossAttack(byte[][] bossStates, int bossIndex, short[][] bosses, short[][] missiles)
  {
    if ((bosses[bossIndex][22] > 0) && (bossStates[bossIndex][6] == bossStates[bossIndex][16]))
    {
      // escalate once health drops below half
      if ((bossStates[bossIndex][4] == 0) && (bossStates[bossIndex][8] != 1) && (bossStates[bossIndex][8] != 3) && (bosses[bossIndex][22] < this.world.bossSpawns[0][3] / 2)) {
        // Stages 0 and 2 move to 1 and 3 once health falls below half of bossSpawns[0][3]; with
        // 300 that means below 150. Stages 1 and 3 are excluded, so this happens once per stage.
        bossStates[bossIndex][8]++;
      }
      // When idle with [1] and [0] at 0, stage 2 or 3 starts attack 2 with [1] at 100 and falls
      // back to stage 0 or 1. Stage 0 or 1 starts attack 1 with [1] at 70. bosses[1] and bosses[8]
      // are zeroed whenever an attack starts.
      if ((bossStates[bossIndex][4] == 0) && (bossStates[bossIndex][1] == 0) && (bossStates[bossIndex][0] == 0))
      {
        if ((bossStates[bossIndex][8] != 0) && (bossStates[bossIndex][8] != 1))
        {
          if ((bossStates[bossIndex][8] == 2) || (bossStates[bossIndex][8] == 3))
          {
            bossStates[bossIndex][4] = 2;
            bosses[bossIndex][1] = 0;
            bosses[bossIndex][8] = 0;
            bossStates[bossIndex][1] = 100;
            bossStates[bossIndex][8] -= 2;
          }
        }
        else
        {
          bossStates[bossIndex][4] = 1;
          bosses[bossIndex][1] = 0;
          bosses[bossIndex][8] = 0;
          bossStates[bossIndex][1] = 70;
        }
      }
      // Reached in stage 0 or 1 only while still idle, which after the block above means [1] or
      // [0] is not yet 0.
      if ((bossStates[bossIndex][4] == 0) && ((bossStates[bossIndex][8] == 0) || (bossStates[bossIndex][8] == 1)))
      {
        if (bossStates[bossIndex][2] == 0)
        {
          Random random = new Random();
          int count = 0;
          int pattern;
          // A burst in progress ([12] not 0) continues with pattern 1; otherwise a coin flip picks
          // 0 or 1, and a 1 loads a burst of 10. Math.abs of nextInt() % 2 is 0 or 1, since the
          // remainder can be -1.
          if (bossStates[bossIndex][12] != 0) {
            pattern = 1;
          } else if ((pattern = Math.abs(random.nextInt() % 2)) == 1) {
            bossStates[bossIndex][12] = 10;
          }
          switch (pattern)
          {
          case 0: 
            bossStates[bossIndex][4] = 3;
            bosses[bossIndex][1] = 0;
            bosses[bossIndex][8] = 0;
            // Pattern 0 starts attack 3 with [13] at 3, and [2] at 1 stops this selection on later
            // calls until [2] is 0 again.
            bossStates[bossIndex][13] = 3;
            bossStates[bossIndex][2] = 1;
            return;
          case 1: 
            // Attack 4 starts only with a burst's first missile, when [12] still holds 10. Each
            // call fires one missile and counts [12] down, so a burst takes 10 calls.
            if (bossStates[bossIndex][12] == 10)
            {
              bossStates[bossIndex][4] = 4;
              bosses[bossIndex][1] = 0;
              bosses[bossIndex][8] = 0;
            }
            if (bossStates[bossIndex][12] != 0)
            {
              // The offset is random in -10 to 10 on each axis. Reseeding with dx before the
              // second coin flip makes dy's sign depend only on dx, because java.util.Random gives
              // the same sequence for the same seed.
              random.setSeed(random.nextInt());
              int dx = Math.abs(random.nextInt() % 11);
              int dy = Math.abs(random.nextInt() % 11);
              if (Math.abs(random.nextInt() % 2) == 0) {
                dx = -dx;
              }
              random.setSeed(dx);
              if (Math.abs(random.nextInt() % 2) == 0) {
                dy = -dy;
              }
              // The spawn point is the boss's pixel position plus the offset, split back into tile
              // and offset: tile 5, offset 20 and dx 7 give 127, so column 5 and offset 7.
              int column = (bosses[bossIndex][12] * 24 + bosses[bossIndex][14] + dx) / 24;
              int row = (bosses[bossIndex][13] * 24 + bosses[bossIndex][15] + dy) / 24;
              int xOffset = (bosses[bossIndex][12] * 24 + bosses[bossIndex][14] + dx) % 24;
              int yOffset = (bosses[bossIndex][13] * 24 + bosses[bossIndex][15] + dy) % 24;
              // A zero offset becomes a step of 10 after the position is worked out, so a missile
              // never has a zero step on either axis.
              if (dx == 0) {
                dx = 10;
              }
              if (dy == 0) {
                dy = 10;
              }
              spawnMissile(missiles, (byte)column, (byte)row, (byte)xOffset, (byte)yOffset, (byte)dx, (byte)dy, (short)0);
              bossStates[bossIndex][12]--;
            }
            break;
          default: 
            break;
          }
          return;
        }
        // In stage 1 with [0] at 0 and [2] not 0, a coin flip of 1 starts attack 5 with [12] at 10
        // and [0] at 80. The loop then fires [12] missiles at once, so on a flip of 0 it uses
        // whatever [12] already held.
        if ((bossStates[bossIndex][0] == 0) && (bossStates[bossIndex][8] == 1))
        {
          Random random;
          int roll;
          if ((roll = Math.abs((random = new Random()).nextInt() % 2)) == 1)
          {
            bossStates[bossIndex][4] = 5;
            bosses[bossIndex][1] = 0;
            bosses[bossIndex][8] = 0;
            int count = 0;
            bossStates[bossIndex][12] = 10;
            bossStates[bossIndex][0] = 80;
          }
          for (int shot = 0; shot < bossStates[bossIndex][12]; shot++)
          {
            random.setSeed(random.nextInt());
            int dx = Math.abs(random.nextInt() % 11);
            int dy = Math.abs(random.nextInt() % 11);
            if (Math.abs(random.nextInt() % 2) == 0) {
              dx = -dx;
            }
            random.setSeed(dx);
            if (Math.abs(random.nextInt() % 2) == 0) {
              dy = -dy;
            }
            int column = (bosses[bossIndex][12] * 24 + bosses[bossIndex][14] + dx) / 24;
            int row = (bosses[bossIndex][13] * 24 + bosses[bossIndex][15] + dy) / 24;
            int xOffset = (bosses[bossIndex][12] * 24 + bosses[bossIndex][14] + dx) % 24;
            int yOffset = (bosses[bossIndex][13] * 24 + bosses[bossIndex][15] + dy) % 24;
            if (dx == 0) {
              dx = 10;
            }
            if (dy == 0) {
              dy = 10;
            }
            // These missiles use dir 1 (frame 17), which updateProjectile does not test against
            // the player.
            spawnMissile(missiles, (byte)column, (byte)row, (byte)xOffset, (byte)yOffset, (byte)dx, (byte)dy, (short)1);
          }
        }
      }
    }
  }
  
  /**
   * Passes every active projectile to updateProjectile, which tests contact with actor ar[i] and
   * spawns hit sprites into effects. Nothing runs while paused.
   */
  public final void updateProjectiles(short[][] projectiles, byte[] removeFlags, short[][] ar, int i, byte[] mapSize, short[][] effects)
  {
    Object pending = null;
    if (GameBase.isPaused()) {
      return;
    }
    for (int k = 0; k < projectiles.length; k++) {
      if (projectiles[k][11] != -1) {
        updateProjectile(projectiles, k, removeFlags, ar, i, mapSize, effects);
      }
    }
  }
  
  private void updateProjectile(short[][] projectiles, int arrayIndex, byte[] removeFlags, short[][] attributes, int spriteIndex, byte[] spriteInfo, short[][] images)
  {
    // Only frame-9 projectiles are tested for contact. A hit sets the actor's [20] to 20, spawns a
    // sprite with lifetime 20 at the actor's tile and flags the projectile 1; tiles here are a
    // fixed 24.
    if ((projectiles[arrayIndex][5] == 9) && Geometry.overlaps(attributes[spriteIndex][12] * 24 + attributes[spriteIndex][14], attributes[spriteIndex][13] * 24 + attributes[spriteIndex][15] - attributes[spriteIndex][17], attributes[spriteIndex][16], attributes[spriteIndex][17], projectiles[arrayIndex][12] * 24 + projectiles[arrayIndex][14], projectiles[arrayIndex][13] * 24 + projectiles[arrayIndex][15] - projectiles[arrayIndex][17], projectiles[arrayIndex][16], projectiles[arrayIndex][17]))
    {
      attributes[spriteIndex][20] = 20;
      spawnSprite(images, attributes[spriteIndex][12], attributes[spriteIndex][13], attributes[spriteIndex][14], attributes[spriteIndex][15], 12, -12, 6, 1, 4, spriteIndex, 20);removeFlags[arrayIndex] = 1;
    }
    // Only unflagged projectiles move, so one that just hit stays where it is.
    if (removeFlags[arrayIndex] == -1)
    {
      // The offset is worked out from the tile before the move. Tiles are a fixed 24 pixels.
      int tileX = projectiles[arrayIndex][12], tileY = projectiles[arrayIndex][13];
      projectiles[arrayIndex][12] = ((short)(byte)((projectiles[arrayIndex][12] * 24 + projectiles[arrayIndex][14] + projectiles[arrayIndex][20]) / 24));projectiles[arrayIndex][13] = ((short)(byte)((projectiles[arrayIndex][13] * 24 + projectiles[arrayIndex][15] + projectiles[arrayIndex][21]) / 24));
      
      projectiles[arrayIndex][14] = ((short)(byte)((tileX * 24 + projectiles[arrayIndex][14] + projectiles[arrayIndex][20]) % 24));projectiles[arrayIndex][15] = ((short)(byte)((tileY * 24 + projectiles[arrayIndex][15] + projectiles[arrayIndex][21]) % 24));
      // Rows count from the bottom edge, so a row equal to the map height is still inside; a column
      // must be less than the map width. Leaving the map sets removeFlags to 2 instead of 1.
      if ((projectiles[arrayIndex][12] >= 0) && (projectiles[arrayIndex][12] < spriteInfo[0])) {
        if ((projectiles[arrayIndex][13] >= 0) && (projectiles[arrayIndex][13] <= spriteInfo[1])) {
          return;
        }
      }
      removeFlags[arrayIndex] = 2;
    }
  }
  
  /**
   * Damages the actor on contact with hazards row 1 while that row's [5] is 8, testing a 10 by 10
   * box that sits above the hazard's pixel position.
   */
  public final void checkBossContact(byte[][] bossStates, short[][] actors, int actorIndex, byte[][] actorStates, short[][] hazards, Messenger messenger)
  {
    if ((hazards[1][5] == 8) && Geometry.overlaps(actors[actorIndex][12] * 24 + actors[actorIndex][14], actors[actorIndex][13] * 24 + actors[actorIndex][15] - actors[actorIndex][17], actors[actorIndex][16], actors[actorIndex][17], hazards[1][12] * 24 + hazards[1][14], hazards[1][13] * 24 + hazards[1][15] - 10, 10, 10) && (actorStates[actorIndex][7] == actorStates[actorIndex][17]) && (actors[0][22] == -1))
    {
      // Stages 1 and 3, which follow the boss's health drop, deal 40 instead of 20. applyEffect
      // repeats the readiness check and tests [22] on the actor's own row.
      if ((bossStates[0][8] == 1) || (bossStates[0][8] == 3))
      {
        applyEffect(messenger, actors[actorIndex], actorIndex, actorStates[actorIndex], (short)40, (byte)4, (short)0);
        return;
      }
      applyEffect(messenger, actors[actorIndex], actorIndex, actorStates[actorIndex], (short)20, (byte)4, (short)0);
    }
  }
  
  /**
   * Like spawnEffect, but also stores a lifetime in [20]. Fields it does not write keep the slot's
   * old values, and a full pool drops the request.
   */
  public static void spawnSprite(short[][] pool, int x, int y, int xOffset, int yOffset, int lengthX, int lengthY, int maxFrames, int scale, int state, int entityIndex, int lifetime)
  {
    for (int k = 0; k < pool.length; k++) {
      if (pool[k][11] == -1)
      {
        pool[k][11] = 1;
        
        pool[k][12] = ((short)x);pool[k][13] = ((short)y);
        
        pool[k][14] = ((short)xOffset);pool[k][15] = ((short)yOffset);
        
        pool[k][0] = ((short)scale);pool[k][5] = ((short)maxFrames);
        pool[k][1] = 0;pool[k][8] = 0;
        
        pool[k][6] = ((short)lengthX);pool[k][7] = ((short)lengthY);
        
        pool[k][18] = ((short)state);
        pool[k][19] = ((short)entityIndex);pool[k][20] = ((short)lifetime);
        return;
      }
    }
  }
  
  /**
   * Fills the first free slot with position, size and frame data plus state [18] and entity index
   * [19], but sets no lifetime.
   */
  public static void spawnEffect(short[][] pool, int x, int y, int xOffset, int yOffset, int lengthX, int lengthY, int maxFrames, int scale, int state, int entityIndex)
  {
    for (int k = 0; k < pool.length; k++) {
      if (pool[k][11] == -1)
      {
        pool[k][11] = 1;
        
        pool[k][12] = ((short)x);pool[k][13] = ((short)y);
        
        pool[k][14] = ((short)xOffset);pool[k][15] = ((short)yOffset);
        
        pool[k][0] = ((short)scale);pool[k][5] = ((short)maxFrames);pool[k][8] = 0;
        
        pool[k][1] = 0;
        
        pool[k][6] = ((short)lengthX);pool[k][7] = ((short)lengthY);
        
        pool[k][18] = ((short)state);
        pool[k][19] = ((short)entityIndex);
        return;
      }
    }
  }
  
  /**
   * Sets no state, entity index or lifetime, so [18] to [20] keep whatever the slot held before.
   */
  public static void spawnShot(short[][] pool, int x, int y, int xOffset, int yOffset, int lengthX, int lengthY, int maxFrames, int scale)
  {
    for (int k = 0; k < pool.length; k++) {
      if (pool[k][11] == -1)
      {
        pool[k][11] = 1;
        
        pool[k][12] = ((short)x);pool[k][13] = ((short)y);
        
        pool[k][14] = ((short)xOffset);pool[k][15] = ((short)yOffset);
        
        pool[k][0] = ((short)scale);pool[k][5] = ((short)maxFrames);pool[k][8] = 0;
        
        pool[k][1] = 0;
        
        pool[k][6] = ((short)lengthX);pool[k][7] = ((short)lengthY);
        
        return;
      }
    }
  }
}
