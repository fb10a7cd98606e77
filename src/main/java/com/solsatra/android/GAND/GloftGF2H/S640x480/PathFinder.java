/*
 * Runs an A* search over a grid of collision bytes and keeps the resulting cell path for later
 * reads. initGrid must run first: it stores the collision map, sets a fixed 96 by 96 size and
 * fixed costs, and allocates the per-cell arrays that search shares. search resets those arrays
 * and expands cells from an open list kept sorted by total cost through insertOpenList and
 * removeOpenList. It then walks parent links from the goal to fill the path. getPathLength,
 * getPathX and getPathY read that stored path, goal first.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

final class PathFinder {
   /**
    * Pairs of x and y steps, one pair per direction: 0 is y-1, 1 is y+1, 2 is x-1 and 3 is x+1,
    * then the diagonals 4 (-1,-1), 5 (1,-1), 6 (-1,1) and 7 (1,1). With a direction count of 4,
    * only the first four pairs are used.
    */
   private static int[] offsets = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
   /**
    * Cell index each cell was reached from, -1 for the start or an unreached cell; indices are
    * shorts, so a grid must stay under 32768 cells (96 * 96 = 9216).
    */
   private short[] parents;
   /**
    * Doubly linked open list threaded through these two arrays by cell index, with -1 meaning no
    * link; openStartPos is its head.
    */
   private short[] openListPrev;
   private short[] openListNext;
   /**
    * Cost from the start so far; search sets both costs to -1 once a cell is closed, and this
    * marker is how neighbours skip it.
    */
   private short[] gCosts;
   private short[] hCosts;
   private int cost_straight;
   private int cost_diagonal;
   private int cost_turn_penalty;
   private int directionCount;
   private int sizeX;
   private int sizeY;
   private byte[] collisionMap;
   private int obstruction;
   /**
    * Cell indices of the found path, with the goal at index 0 and the start at lastIndex;
    * lastIndex is -1 when no path was found.
    */
   private short[] path;
   private int lastIndex;
   private int openStartPos;
   private boolean isInitialized = false;

   public PathFinder() {
   }

   /**
    * Keeps the list ascending by g + h: the cell goes before the first entry with a strictly
    * larger total, so earlier entries stay ahead of it on ties. For example, totals 20, 30, 30
    * plus a new 30 give 20, 30, 30, 30 with the new cell last. The cell's own links must be -1 on
    * entry, because an empty list only sets the head.
    */
   private void insertOpenList(int cell) {
      if (this.openStartPos != -1) {
         short gCost = this.gCosts[cell];
         int totalCost = this.hCosts[cell] + gCost;

         for(int current = this.openStartPos; current != -1; current = this.openListNext[current]) {
            if (totalCost < this.gCosts[current] + this.hCosts[current]) {
               if (this.openListPrev[current] == -1) {
                  this.openStartPos = cell;
               } else {
                  short previous = this.openListPrev[current];
                  this.openListNext[previous] = (short)cell;
               }

               this.openListPrev[cell] = this.openListPrev[current];
               this.openListNext[cell] = (short)current;
               this.openListPrev[current] = (short)cell;
               break;
            }

            if (this.openListNext[current] == -1) {
               this.openListNext[current] = (short)cell;
               this.openListPrev[cell] = (short)current;
               break;
            }
         }

      } else {
         this.openStartPos = cell;
      }
   }

   /**
    * Unlinks a cell and clears its links; on a cell not in the list, as with the start cell on the
    * first pass, it only clears links that are already -1.
    */
   private void removeOpenList(int cell) {
      if (this.openListNext[cell] != -1) {
         short next = this.openListNext[cell];
         this.openListPrev[next] = this.openListPrev[cell];
      }

      if (this.openStartPos == cell) {
         this.openStartPos = this.openListNext[cell];
      } else if (this.openListPrev[cell] != -1) {
         short previous = this.openListPrev[cell];
         this.openListNext[previous] = this.openListNext[cell];
      }

      this.openListPrev[cell] = -1;
      this.openListNext[cell] = -1;
   }

   /**
    * Precondition: initGrid has run, and the start and goal lie inside the grid. Each pass pops
    * the cheapest open cell, closes it, stops if it is the goal, and otherwise scores its
    * neighbours.
    */
   final void search(int startX, int startY, int searchFlags, int goalX, int goalY) {
      int direction = 0;
      int width = this.sizeX;
      int height = this.sizeY;
      boolean initialized = this.isInitialized;
      GLLib.debugAssert();

      int cell;
      // Reset every cell so a new search starts with no parents, no costs and an empty list.
      for(cell = 0; cell < EngineFlags.pathGridCellCount; ++cell) {
         this.parents[cell] = -1;
         this.openListPrev[cell] = -1;
         this.openListNext[cell] = -1;
         this.gCosts[cell] = 0;
         this.hCosts[cell] = 0;
         this.path[cell] = 0;
      }

      this.openStartPos = -1;

      // The start cell is processed first without being on the list; after that the loop always
      // takes the list head and ends when the list is empty.
      for(cell = startY * width + startX; cell != -1; cell = this.openStartPos) {
         this.removeOpenList(cell);
         // Read the cost before the -1 closed marker overwrites it.
         short cellCost = this.gCosts[cell];
         this.gCosts[cell] = -1;
         this.hCosts[cell] = -1;
         int cellX = cell % width;
         int cellY = cell / width;
         if (cellX == goalX && cellY == goalY) {
            break;
         }

         for(int dir = 0; dir < this.directionCount; ++dir) {
            int neighbourX = cellX + offsets[dir << 1];
            int neighbourY = cellY + offsets[(dir << 1) + 1];
            if (neighbourX >= 0 && neighbourX < width && neighbourY >= 0 && neighbourY < height) {
               int neighbour = neighbourY * width + neighbourX;
               // Skip closed cells, which carry a g cost of -1.
               if (this.gCosts[neighbour] != -1) {
                  int stepCost;
                  int estimate;
                  int fromX;
                  int fromY;
                  // The corner lookups below index collisionMap at x - 1, x + 1, y - 1 or y + 1. On a grid
                  // edge this can fall outside the row or the array.
                  if (dir < 4) {
                     stepCost = this.cost_straight;
                  } else {
                     stepCost = this.cost_diagonal;
                     fromX = cell % width;
                     fromY = cell / width;
                     // A diagonal step is blocked if either adjacent orthogonal cell is blocked
                     if (dir == 4) {
                        if ((this.collisionMap[fromX - 1 + this.sizeX * fromY] & this.obstruction) != 0) {
                           continue;
                        }

                        if ((this.collisionMap[fromX + (fromY - 1) * this.sizeX] & this.obstruction) != 0) {
                           continue;
                        }
                     } else if (dir == 5) {
                        if ((this.collisionMap[fromX + 1 + this.sizeX * fromY] & this.obstruction) != 0) {
                           continue;
                        }

                        if ((this.collisionMap[fromX + (fromY - 1) * this.sizeX] & this.obstruction) != 0) {
                           continue;
                        }
                     } else if (dir == 6) {
                        if ((this.collisionMap[fromX - 1 + this.sizeX * fromY] & this.obstruction) != 0) {
                           continue;
                        }

                        if ((this.collisionMap[fromX + (fromY + 1) * this.sizeX] & this.obstruction) != 0) {
                           continue;
                        }
                     } else if (dir == 7) {
                        if ((this.collisionMap[fromX + 1 + this.sizeX * fromY] & this.obstruction) != 0) {
                           continue;
                        }

                        if ((this.collisionMap[fromX + (fromY + 1) * this.sizeX] & this.obstruction) != 0) {
                           continue;
                        }
                     }
                  }

                  // The target cell itself must be free too.
                  if ((this.collisionMap[neighbourX + this.sizeX * neighbourY] & this.obstruction) != 0) {
                     continue;
                  }

                  // Any step whose direction differs from the one that reached this cell pays the
                  // turn penalty; direction only takes 0 to 3, so each diagonal step pays it.
                  int turnCost = direction != dir ? this.cost_turn_penalty : 0;
                  int newCost = cellCost + stepCost + turnCost;
                  int distX = Math.abs(neighbourX - goalX);
                  int distY = Math.abs(neighbourY - goalY);
                  // Heuristic: Manhattan distance with four directions; otherwise diagonal steps
                  // cover the shorter axis and straight steps cover the rest. With the costs set
                  // in initGrid and distX 5, distY 2, this gives 10 * 2 + 3 * 14 = 62.
                  if (this.directionCount == 4) {
                     estimate = (distX + distY) * this.cost_straight;
                  } else if (distX > distY) {
                     estimate = this.cost_diagonal * distY + (distX - distY) * this.cost_straight;
                  } else {
                     estimate = this.cost_diagonal * distX + (distY - distX) * this.cost_straight;
                  }

                  // The neighbour is new to the list when both links are -1 and it is not the
                  // head; the head check matters because a lone entry also has both links -1.
                  if (this.openListPrev[neighbour] == -1 && this.openListNext[neighbour] == -1 && this.openStartPos != neighbour) {
                     this.parents[neighbour] = (short)cell;
                     this.gCosts[neighbour] = (short)newCost;
                     this.hCosts[neighbour] = (short)estimate;
                     this.insertOpenList(neighbour);
                  } else if (this.gCosts[neighbour] > newCost) {
                     this.parents[neighbour] = (short)cell;
                     this.gCosts[neighbour] = (short)newCost;
                     this.removeOpenList(neighbour);
                     this.insertOpenList(neighbour);
                  }
               }
            }
         }

         // Derives the move into the next cell from its parent. This feeds the turn penalty: 3
         // when x grows, 2 when x shrinks, 1 when y grows, and 0 when y shrinks or at the start.
         cell = this.openStartPos;
         if (cell != -1) {
            short parent = this.parents[cell];
            if (cell % width != parent % width) {
               if (cell % width > parent % width) {
                  direction = 3;
               } else {
                  direction = 2;
               }
            } else if (cell / width != parent / width) {
               direction = cell / width > parent / width ? 1 : 0;
            } else {
               direction = 0;
            }
         }
      }

      // cell is -1 only when the list ran empty before the goal was popped.
      if (cell == -1) {
         this.lastIndex = -1;
      } else {
         // The path is stored from the goal back to the start
         for(this.lastIndex = 0; cell != -1; cell = this.parents[cell]) {
            int pathX = cell % width;
            int pathY = cell / width;
            // Rebuilds the index with sizeX, which equals width here, so each entry is the cell
            // index itself.
            this.path[this.lastIndex++] = (short)(pathX + pathY * this.sizeX);
         }

         // The loop leaves lastIndex at the cell count; stepping back gives the last valid index,
         // so three cells give lastIndex 2 and a length of 3.
         --this.lastIndex;
      }
   }

   public final void initGrid(int width, int height, byte[] collisionMap, int obstructionMask, int straightCost, int diagonalCost, int turnPenalty) {
      GLLib.debugAssert();
      // Only collisionMap is taken from the arguments; size, mask, costs and direction count get
      // the fixed values below.
      this.sizeX = 96;
      this.sizeY = 96;
      this.collisionMap = collisionMap;
      // A mask with all bits set, so any nonzero collision byte blocks a cell.
      this.obstruction = -1;
      this.cost_straight = 14;
      this.cost_diagonal = 10;
      this.cost_turn_penalty = 10;
      this.directionCount = 8;
      // Arrays hold EngineFlags.pathGridCellCount cells, and search resets that many, so the count
      // must cover sizeX * sizeY.
      this.parents = new short[EngineFlags.pathGridCellCount];
      this.openListPrev = new short[EngineFlags.pathGridCellCount];
      this.openListNext = new short[EngineFlags.pathGridCellCount];
      this.gCosts = new short[EngineFlags.pathGridCellCount];
      this.hCosts = new short[EngineFlags.pathGridCellCount];
      this.openStartPos = -1;
      this.path = new short[EngineFlags.pathGridCellCount];
      this.lastIndex = -1;
      this.isInitialized = true;
   }

   final int getPathX(int index) {
      boolean initialized = this.isInitialized;
      GLLib.debugAssert();
      // Index 0 is the goal and getPathLength() - 1 is the start.
      return this.path[index] % this.sizeX;
   }

   final int getPathY(int index) {
      boolean initialized = this.isInitialized;
      GLLib.debugAssert();
      return this.path[index] / this.sizeX;
   }

   final int getPathLength() {
      boolean initialized = this.isInitialized;
      GLLib.debugAssert();
      // Returns 0 when no path was found, since lastIndex is then -1.
      return this.lastIndex + 1;
   }
}
