/*
 * Paths along column 10 of a blank 96 by 96 map, from row 20 to row 10 and back, must keep x at 10
 * at every point.
 */
package com.solsatra.android.GAND.GloftGF2H.S480x320;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathFinderTest {
    @Test
    public void aPathStraightUpOrDownOpenGroundStaysStraight() {
        PathFinder finder = new PathFinder();
        finder.setup(0, 0, new byte[96 * 96], 0, 0, 0, 0);
        for (int[] run : new int[][] {{20, 10}, {10, 20}}) {
            finder.findPath(10, run[0], 0, 10, run[1]);
            // Rows 10 to 20, counted with both ends, give 11 points.
            assertEquals(11, finder.getPathLength());
            for (int i = 0; i < 11; i++) assertEquals(10, finder.getPathX(i));
        }
    }
}
