package com.solsatra.android.GAND.GloftGF2H.S480x320;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A bitmap font read from the resource "/" + name: u16 character count (little-endian), glyph
 * height, bits per pixel (1 or 2), then per character its u16 code, its advance and
 * ((advance * height) >> (4 - bpp)) + 1 bytes of pixels, row after row (value 1 is the text colour,
 * higher values the outline colour).
 */
final class FontEngine {
    int spaceWidth = 6;
    private String chars = "";
    private byte[] advances;
    private byte[][] glyphs;
    private int height, bpp = 1, textColor = 0xFF000000, outlineColor = 0xFF000000, palette;

    FontEngine(String name) {
        try (DataInputStream in = new DataInputStream(Game.openResource(name.startsWith("/") ? name : "/" + name))) {
            // Little-endian, low byte first.
            int count = in.readUnsignedByte() | in.readUnsignedByte() << 8;
            height = in.readUnsignedByte();
            bpp = in.readUnsignedByte();
            StringBuilder codes = new StringBuilder();
            advances = new byte[count];
            glyphs = new byte[count][];
            for (int i = 0; i < count; i++) {
                codes.append((char) (in.readUnsignedByte() | in.readUnsignedByte() << 8));
                advances[i] = in.readByte();
                // advance * height pixels at 8 / bpp per byte, plus one. E.g. advance 6, height
                // 10: bpp 1 gives (60 >> 3) + 1 = 8 bytes, bpp 2 gives (60 >> 2) + 1 = 16.
                glyphs[i] = new byte[((advances[i] * height) >> (4 - bpp)) + 1];
                in.readFully(glyphs[i]);
            }
            chars = codes.toString();
        } catch (Exception e) {
            // chars is set only after every glyph is read, so a failed read leaves a font with no
            // characters: width 0 and nothing drawn, except for space.
            android.util.Log.e("FontEngine", "no font " + name);
        }
    }

    int charWidth(char c) {
        int i = chars.indexOf(c);
        // Space needs no glyph and advances spaceWidth. An unknown character takes no width.
        return c == ' ' ? spaceWidth : i < 0 ? 0 : advances[i];
    }

    void drawChar(Graphics g, char c, int x, int y) {
        int i = chars.indexOf(c);
        if (c == ' ' || i < 0) return;
        int w = advances[i], perByte = 8 / bpp, mask = (1 << bpp) - 1;
        int[] px = new int[w * height];
        for (int p = 0; p < px.length; p++) {
            // Pixels are packed from the low bits up. With bpp 2, pixel p sits at bits (p % 4) * 2
            // of byte p / 4.
            int v = glyphs[i][p / perByte] >> (p % perByte * bpp) & mask;
            // Value 0 has alpha 0, so drawRGB with alpha processing lets the background through.
            px[p] = v == 0 ? 0 : v == 1 ? textColor : outlineColor;
        }
        g.drawRGB(px, 0, w, x, y, w, height, true);
    }

    int getLineHeight() { return height; }

    /** Palettes are the colour pairs that setTextColor and setOutlineColor give; this names the current one. */
    void setPalette(int p) { palette = p; }

    /**
     * Forced fully opaque so that drawn pixels never turn transparent.
     */
    void setTextColor(int rgb) { textColor = 0xFF000000 | rgb; }

    void setOutlineColor(int rgb) { outlineColor = 0xFF000000 | rgb; }
}
