/*
 * Finds a path between two cells of a 96 by 96 grid with an A*-style search: each step closes the
 * open node with the lowest sum of cost so far and estimated remaining cost, then scores its up to
 * eight neighbours. setup must run first, since it allocates the node arrays and stores the
 * blocked-cell grid; it takes only the grid from its arguments and fixes size, costs, turn penalty
 * and neighbour count itself. findPath reuses the arrays, clearing them on every call, and leaves
 * its result in pathNodes. getPathLength, getPathX and getPathY read that result afterwards, and
 * the next findPath overwrites it.
 */
package com.solsatra.android.GAND.GloftGF2H.S480x320;

final class PathFinder {
    // x/y pairs: up, down, left, right, then the four diagonals
    private static int[] neighborOffsets = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
    /**
     * Set only by setup; nothing reads it.
     */
    private boolean initialized = false;
    /**
     * For each node, the node it was reached from on the best known path; -1 for the start and for
     * nodes not yet reached, which is what ends the walk back from the goal.
     */
    private short[] cameFrom;
    // open list kept as a doubly linked list sorted by costG + costF
    private short[] openPrev;
    /**
     * Both links at -1, together with openHead not naming the node, is how findPath tells a node
     * is outside the open list; a lone open node also has both links at -1, hence the head check.
     */
    private short[] openNext;
    /**
     * Cost from the start along the best known path; costG and costF are both set to -1 when a
     * node is closed, and findPath tests costG for that before scoring a neighbour.
     */
    private short[] costG;
    /**
     * Estimated remaining cost to the goal; it depends only on the node's position, so a cheaper
     * path updates costG but keeps this value.
     */
    private short[] costF;
    private int straightCost;
    private int diagonalCost;
    private int turnPenalty;
    private int neighborCount;
    private int gridWidth;
    private int gridHeight;
    private byte[] blockedGrid;
    /**
     * A cell is blocked when its grid byte ANDed with this mask is non-zero; setup stores -1, so
     * any non-zero byte blocks.
     */
    private int blockedMask;
    /**
     * First node of the open list, the one with the lowest costG + costF, or -1 when the list is
     * empty.
     */
    private int openHead;
    /**
     * Result cells as x + y * gridWidth, index 0 being the goal.
     */
    private short[] pathNodes;
    /**
     * Index of the last stored node, which is the start, or -1 when no path was found, so
     * getPathLength then returns 0.
     */
    private int pathLastIndex;

    public PathFinder() {
    }

    /**
     * Walks from the head and links the node in front of the first entry whose costG + costF is
     * strictly greater, or after the tail; ties therefore go behind existing equal entries.
     * Example: with sums 20, 30, 30 a node of 30 lands after both 30s, while one of 25 goes
     * between 20 and 30. The node must not already be in the list and must have both links at -1.
     */
    private void insertOpen(int node) {
        if (this.openHead != -1) {
            int g = this.costG[node];
            int h = this.costF[node];
            int bestNext = g + h;
            for (int current = this.openHead; current != -1; current = this.openNext[current]) {
                int order = this.costG[current] + this.costF[current];
                if (bestNext < order) {
                    // current was the head, so the new node takes its place as head.
                    if (this.openPrev[current] == -1) {
                        this.openHead = node;
                    } else {
                        this.openNext[this.openPrev[current]] = (short) node;
                    }
                    this.openPrev[node] = this.openPrev[current];
                    this.openNext[node] = (short) current;
                    this.openPrev[current] = (short) node;
                    return;
                }
                // Reached the tail without finding a larger sum, so the node is appended.
                if (this.openNext[current] == -1) {
                    this.openNext[current] = (short) node;
                    this.openPrev[node] = (short) current;
                    return;
                }
            }
        } else {
            // Empty list: the node becomes the sole entry, relying on both its links already being
            // -1.
            this.openHead = node;
        }
    }

    /**
     * Unlinks the node and resets both of its links to -1, which insertOpen's empty-list case and
     * findPath's membership test rely on; on a node outside the list it only rewrites those links.
     */
    private void removeOpen(int node) {
        if (this.openNext[node] != -1) {
            this.openPrev[this.openNext[node]] = this.openPrev[node];
        }
        if (this.openHead == node) {
            this.openHead = this.openNext[node];
        } else {
            if (this.openPrev[node] != -1) {
                this.openNext[this.openPrev[node]] = this.openNext[node];
            }
        }
        this.openPrev[node] = -1;
        this.openNext[node] = -1;
    }

    /**
     * Searches from (startX, startY) to (goalX, goalY) and stores the result for the getters; both
     * points must be cells inside the grid. The start cell is expanded even if blocked, since only
     * neighbours are tested against the grid, while a blocked goal is never reached and yields no
     * path.
     */
    final void findPath(int startX, int startY, int unused, int goalX, int goalY) {
        // direction of the move into the current node, as an index into the first four offsets
        int turnDir = 0;
        int[] offsets = PathFinder.neighborOffsets;
        int width = this.gridWidth;
        int height = this.gridHeight;
        GLLib.debugCheck();
        // Resets every node so nothing from an earlier call leaks into this one; maxPoolSize must
        // cover width * height.
        for (int index = 0; index < GameConfig.maxPoolSize; index++) {
            this.cameFrom[index] = -1;
            this.openPrev[index] = -1;
            this.openNext[index] = -1;
            this.costG[index] = 0;
            this.costF[index] = 0;
            this.pathNodes[index] = 0;
        }
        this.openHead = -1;
        // The start is the first node expanded without ever entering the open list, and removeOpen
        // on it changes nothing but its links.
        int currentIndex = startX + startY * width;
        while (currentIndex != -1) {
            this.removeOpen(currentIndex);
            // Keeps the cost before the closed marker overwrites it, since every neighbour's cost
            // builds on this value.
            short currentG = this.costG[currentIndex];
            // -1 marks the node as closed
            this.costG[currentIndex] = -1;
            this.costF[currentIndex] = -1;
            int currentX = currentIndex % width;
            int currentY = currentIndex / width;
            // Breaking here leaves currentIndex on the goal, which tells the code after the loop
            // that a path exists.
            if (currentX == goalX && currentY == goalY) {
                break;
            }
            for (int i = 0; i < this.neighborCount; ++i) {
                int nextX = currentX + offsets[i << 1];
                int nextY = currentY + offsets[(i << 1) + 1];
                // Skips neighbours off the grid; this also keeps the side cells tested for
                // diagonal steps inside the grid.
                if (nextX >= 0 && nextX < width && nextY >= 0 && nextY < height) {
                    int nextIndex = nextX + nextY * width;
                    // Closed neighbours are skipped; open and unseen ones are scored.
                    if (this.costG[nextIndex] != -1) {
                        int cost = this.straightCost;
                        // Indices 4 to 7 are the diagonals and cost diagonalCost instead of
                        // straightCost.
                        if (i >= 4) {
                            cost = this.diagonalCost;
                            int currentLocalX = currentIndex % width;
                            int currentLocalY = currentIndex / width;
                            // a diagonal step is not allowed past a blocked side cell
                            if (i == 4) {
                                // Up-left step: the left and upper cells must both be free.
                                if ((this.blockedGrid[currentLocalX - 1 + this.gridWidth * currentLocalY] & this.blockedMask) != 0) {
                                    continue;
                                }
                                if ((this.blockedGrid[currentLocalX + (currentLocalY - 1) * this.gridWidth] & this.blockedMask) != 0) {
                                    continue;
                                }
                            } else if (i == 5) {
                                // Up-right step: the right and upper cells must both be free.
                                if ((this.blockedGrid[currentLocalX + 1 + this.gridWidth * currentLocalY] & this.blockedMask) != 0) {
                                    continue;
                                }
                                if ((this.blockedGrid[currentLocalX + (currentLocalY - 1) * this.gridWidth] & this.blockedMask) != 0) {
                                    continue;
                                }
                            } else if (i == 6) {
                                // Down-left step: the left and lower cells must both be free.
                                if ((this.blockedGrid[currentLocalX - 1 + this.gridWidth * currentLocalY] & this.blockedMask) != 0) {
                                    continue;
                                }
                                if ((this.blockedGrid[currentLocalX + (currentLocalY + 1) * this.gridWidth] & this.blockedMask) != 0) {
                                    continue;
                                }
                            } else if (i == 7) {
                                // Down-right step: the right and lower cells must both be free.
                                if ((this.blockedGrid[currentLocalX + 1 + this.gridWidth * currentLocalY] & this.blockedMask) != 0) {
                                    continue;
                                }
                                if ((this.blockedGrid[currentLocalX + (currentLocalY + 1) * this.gridWidth] & this.blockedMask) != 0) {
                                    continue;
                                }
                            }
                        }
                        // The neighbour itself must be free as well.
                        if ((this.blockedGrid[nextX + nextY * this.gridWidth] & this.blockedMask) == 0) {
                            // turnDir only ever holds 0 to 3, so every diagonal step pays
                            // turnPenalty, and a straight step pays it unless it repeats the
                            // direction of the move into the current node.
                            int turnCost = turnDir == i ? 0 : this.turnPenalty;
                            int newG = cost + currentG + turnCost;
                            int dx = Math.abs(nextX - goalX);
                            int dy = Math.abs(nextY - goalY);
                            int newF;
                            // With four neighbours the estimate is Manhattan distance times
                            // straightCost; with eight it is min(dx, dy) diagonal steps plus the
                            // rest straight. Example with setup's costs 14 and 10: dx = 3, dy = 1
                            // gives 10 * 1 + 14 * 2 = 38.
                            if (this.neighborCount == 4) {
                                newF = this.straightCost * (dx + dy);
                            } else if (dx > dy) {
                                newF = this.diagonalCost * dy + this.straightCost * (dx - dy);
                            } else {
                                newF = this.diagonalCost * dx + this.straightCost * (dy - dx);
                            }
                            // Neither open nor closed, so reached for the first time: record
                            // parent and both costs, then add it to the open list.
                            if (this.openPrev[nextIndex] == -1 && this.openNext[nextIndex] == -1 && this.openHead != nextIndex) {
                                this.cameFrom[nextIndex] = (short) currentIndex;
                                this.costG[nextIndex] = (short) newG;
                                this.costF[nextIndex] = (short) newF;
                                this.insertOpen(nextIndex);
                            } else {
                                // Already open: a cheaper G replaces parent and G, and the node is
                                // removed and reinserted so the list stays sorted.
                                if (this.costG[nextIndex] > newG) {
                                    this.cameFrom[nextIndex] = (short) currentIndex;
                                    this.costG[nextIndex] = (short) newG;
                                    this.removeOpen(nextIndex);
                                    this.insertOpen(nextIndex);
                                }
                            }
                        }
                    }
                }
            }
            // Expands next the open node with the lowest costG + costF; -1 here means the list ran
            // dry and no path exists.
            currentIndex = this.openHead;
            if (currentIndex != -1) {
                // turnDir is rebuilt from the step parent to node, mapped onto the first four
                // offsets: a change in x gives 3 for +x or 2 for -x, otherwise 1 for +y and 0 for
                // -y, so a diagonal step is recorded by its x part. Example with width 96: parent
                // 200, cell (8, 2), to node 297, cell (9, 3), gives 3.
                short prev = this.cameFrom[currentIndex];
                if (currentIndex % width != prev % width) {
                    if (currentIndex % width > prev % width) {
                        turnDir = 3;
                    } else {
                        turnDir = 2;
                    }
                } else if (currentIndex / width > prev / width) {
                    turnDir = 1;
                } else {
                    turnDir = 0;
                }
            }
        }

        // currentIndex is -1 only when the open list emptied before the goal was closed.
        if (currentIndex == -1) {
            this.pathLastIndex = -1;
        } else {
            // the path is stored from the goal back to the start
            this.pathLastIndex = 0;
            // Follows cameFrom until the start, whose parent stays -1; if start equals goal, one
            // entry is written and pathLastIndex ends at 0.
            while (currentIndex != -1) {
                int nodeX = currentIndex % width;
                int nodeY = currentIndex / width;
                this.pathNodes[this.pathLastIndex++] = (short) (nodeX + nodeY * this.gridWidth);
                currentIndex = this.cameFrom[currentIndex];
            }
            // The loop left pathLastIndex one past the last entry written.
            --this.pathLastIndex;
        }
    }

    /**
     * Must run before findPath or any getter, since they use the arrays allocated here; a second
     * call replaces the arrays and clears any stored path.
     */
    public final void setup(int width, int height, byte[] grid, int straightCost, int diagonalCost, int turnPenalty, int neighborCount) {
        GLLib.debugCheck();
        this.gridWidth = 96;
        this.gridHeight = 96;
        this.blockedGrid = grid;
        this.blockedMask = -1;
        this.straightCost = 14;
        this.diagonalCost = 10;
        this.turnPenalty = 10;
        this.neighborCount = 8;
        // One entry per cell: 9216 covers the 96 * 96 grid exactly.
        this.cameFrom = new short[GameConfig.maxPoolSize];
        this.openPrev = new short[GameConfig.maxPoolSize];
        this.openNext = new short[GameConfig.maxPoolSize];
        this.costG = new short[GameConfig.maxPoolSize];
        this.costF = new short[GameConfig.maxPoolSize];
        this.openHead = -1;
        this.pathNodes = new short[GameConfig.maxPoolSize];
        this.pathLastIndex = -1;
        this.initialized = true;
    }

    /**
     * index runs from 0, the goal, to getPathLength() - 1, the start; with width 96, node 297
     * gives x = 297 % 96 = 9.
     */
    final int getPathX(int index) {
        GLLib.debugCheck();
        return this.pathNodes[index] % this.gridWidth;
    }

    /**
     * With width 96, node 297 gives y = 297 / 96 = 3.
     */
    final int getPathY(int index) {
        GLLib.debugCheck();
        return this.pathNodes[index] / this.gridWidth;
    }

    /**
     * Returns 0 after a failed search, or after setup before any search, since pathLastIndex is
     * then -1.
     */
    final int getPathLength() {
        GLLib.debugCheck();
        return this.pathLastIndex + 1;
    }
}
