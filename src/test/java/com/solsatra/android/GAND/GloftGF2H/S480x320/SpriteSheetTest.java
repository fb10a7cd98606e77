package com.solsatra.android.GAND.GloftGF2H.S480x320;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SpriteSheetTest {
    /** A sheet of one frame with one cell; flags are the format flags, cell the cell's bytes. */
    private static SpriteSheet sheet(int flags, int... cell) {
        // Two zero bytes, then the flags as four bytes, low byte first.
        byte[] head = {0, 0, (byte) flags, (byte) (flags >> 8), (byte) (flags >> 16), (byte) (flags >> 24)};
        byte[] data = new byte[head.length + cell.length];
        System.arraycopy(head, 0, data, 0, head.length);
        for (int i = 0; i < cell.length; i++) data[head.length + i] = (byte) cell[i];
        SpriteSheet sheet = new SpriteSheet();
        sheet.loadFrame(data, 0);
        return sheet;
    }

    @Test
    public void aFramesBoundsAreTheBoxOfItsCellsWhenMeasured() {
        // one image module 10x20, one cell at (-5, -20), one frame of one cell; no bounds table in
        // the data (flag 4096), so it is measured at load
        SpriteSheet sheet = sheet(4096, 1, 0, 0, 10, 20, 1, 0, 0, -5, -20, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0);
        int[] bounds = new int[4];
        sheet.computeBounds(0, 0, bounds, 0);
        // Module 10x20 at (-5, -20): x runs -5 to -5 + 10 = 5, y -20 to -20 + 20 = 0.
        assertArrayEquals(new int[] {-5, -20, 5, 0}, bounds);
        assertEquals(-5, sheet.getFrameX(0));
        assertEquals(-20, sheet.getFrameY(0));
        assertEquals(10, sheet.getFrameWidth(0));
        assertEquals(20, sheet.getFrameHeight(0));
    }

    @Test
    public void aFramesCellCountIsReadWhateverWidthTheCellIdsHave() {
        // no modules; one cell (wide id 0, at 0 0, flags 0); one frame: 1 cell from cell 0, its
        // bounds 0 0 0 0; no animations
        assertEquals(1, sheet(1048576, 0, 0, 1, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).getFrameCellCountSigned(0));
        // the same with a byte cell id and a wide cell count
        assertEquals(1, sheet(2048, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0).getFrameCellCountSigned(0));
    }
}
