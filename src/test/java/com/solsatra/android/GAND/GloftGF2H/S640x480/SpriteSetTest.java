package com.solsatra.android.GAND.GloftGF2H.S640x480;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** SpriteSet's loader and frame bounds. */
public class SpriteSetTest {
    @Test
    public void boundsLeftOutOfTheFileAreMeasuredAtLoad() {
        // Flag 0x1000: no bounds stored. One 10x7 module placed at (3, -2) in the only frame.
        byte[] data = {0, 0, 0, 0x10, 0, 0, 1, 0, 0, 10, 7, 1, 0, 0, 3, -2, 0, 1, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 1, 0, 0};
        SpriteSet sprite = new SpriteSet();
        sprite.loadFromBytes(data, 0);
        // With one module, the frame box is that module's box: left 3, top -2, width 10, height 7.
        assertEquals(3, sprite.getFrameOffsetX(0));
        assertEquals(-2, sprite.getFrameOffsetY(0));
        assertEquals(10, sprite.getFrameWidth(0));
        assertEquals(7, sprite.getFrameHeight(0));
    }
}
