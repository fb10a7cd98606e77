/*
 * Loads a packed bitmap font from a resource stream and draws single characters with it. readFont
 * parses a header with the character count, the glyph height and the bits per pixel. For each
 * character it then reads the code, the advance width and the packed pixel bytes, appends the
 * bytes to glyphData and marks each glyph's start in glyphOffsets. drawChar finds the character in
 * charset, unpacks it into the shared glyphBuffer through fillGlyph and blits it with
 * GLLib.drawRGB, while charWidth measures a character without drawing it.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {
    /**
     * Counts every BitmapFont built, and each instance copies the count into instanceId.
     */
    private static int instanceCounter = 0;
    private int instanceId;

    /**
     * Unpacking parameters set from the bit depth: 1 bit gives 8 pixels per byte (mask 7, shift 0,
     * value mask 1, rowShift 3), and otherwise 4 pixels per byte (mask 3, shift 1, value mask 3,
     * rowShift 2 when the depth is 2).
     */
    private int pixelShift;
    private int rowShift;
    private int pixelMask;
    private int pixelValue;
    private int bitDepth;

    private byte[] advances;
    /**
     * Has charCount+1 entries, so glyph i spans glyphData from glyphOffsets[i] up to
     * glyphOffsets[i+1].
     */
    private int[] glyphOffsets;
    /**
     * Scratch pixels reused by every drawChar call and sized 2*glyphSize*glyphSize, so an advance
     * may be at most twice the glyph size.
     */
    private int[] glyphBuffer;
    private byte[] glyphData;

    /**
     * chars and charset hold the same codes in file order, and a character's index in charset
     * selects its advance, kerning and glyph.
     */
    private char[] chars;
    private byte[] kernings;
    private String charset;
    int spaceWidth;
    private int charCount;
    private int glyphSize;
    private int color;
    private boolean loaded;

    private int outlineColor;
    private boolean outlined;
    private int spacing;
    private static int fontCount = 0;
    byte variant = 0;

    private int indexOf(char c) {
        return this.charset.indexOf(c);
    }

    // Unpacks a glyph bitmap into pixels: value 1 is the fill colour, higher values the outline colour
    private void fillGlyph(int index, int[] pixelOut) {
        // A glyph holds glyphSize*advance pixels, unpacked from the last one down to 0; at 1 bit,
        // pixel 19 sits in byte 19>>3 = 2 at bit 19&7 = 3.
        int bufferSize = this.glyphSize * this.advances[index];
        if (pixelOut == null) {
            pixelOut = new int[bufferSize];
        }
        bufferSize--;
        while (bufferSize >= 0) {
            int row = bufferSize >> this.rowShift;
            int shift = (bufferSize & this.pixelMask) << this.pixelShift;
            int pixel = this.glyphData[this.glyphOffsets[index] + row];
            pixel = (pixel >> shift) & this.pixelValue;
            // After the decrement a stored 1 becomes 0 and takes the fill colour, a stored 0
            // becomes -1 and is transparent, and stored values of 2 or 3 take the outline colour
            // only while outlined is set.
            pixel--;
            if (pixel == 0) {
                pixelOut[bufferSize] = this.color | 0x0F000000;
            } else if (!this.outlined || pixel <= 0) {
                pixelOut[bufferSize] = 0;
            } else {
                pixelOut[bufferSize] = this.outlineColor | 0x0F000000;
            }
            bufferSize--;
        }
    }

    public BitmapFont(String resourceName) {
        this.loaded = false;
        instanceCounter++;
        this.instanceId = instanceCounter;
        // Adds a leading slash when it is missing, so "f" is looked up as "/f"; if the load fails,
        // loaded stays false and drawChar draws nothing.
        if (resourceName.charAt(0) != '/') {
            resourceName = new StringBuffer().append("/").append(resourceName).toString();
        }
        readFont(GLLib.getResourceAsStream(resourceName));
    }

    public BitmapFont() {
        this.loaded = false;
        instanceCounter++;
        this.instanceId = instanceCounter;
    }

    /**
     * Returns true only when the whole font is read; an early end of stream or any exception
     * returns false with the fields partly set.
     */
    private boolean readFont(InputStream is) {
        boolean ok = false;
        int i;
        int len;
        int n;
        // Defaults before parsing are opaque black fill and outline, outlining on and a space
        // width of 6.
        this.color = -16777216;
        this.outlineColor = -16777216;
        this.outlined = true;
        this.bitDepth = 1;
        this.spaceWidth = 6;
        if (is != null) {
            try {
                // Header: 16-bit character count, glyph size, bits per pixel
                this.charCount = is.read();
                if (this.charCount != -1) {
                    i = is.read();
                    if (i != -1) {
                        // The character count is little-endian, with the low byte read first.
                        this.charCount = this.charCount | (i << 8);
                        this.chars = new char[this.charCount];
                        this.advances = new byte[this.charCount];
                        this.kernings = new byte[this.charCount];
                        this.glyphSize = is.read();
                        if (this.glyphSize != -1) {
                            this.glyphBuffer = new int[((this.glyphSize * this.glyphSize) << 1)];
                            this.bitDepth = is.read();
                            this.rowShift = 4 - this.bitDepth;
                            if (this.bitDepth == 1) {
                                this.pixelMask = 7;
                                this.pixelValue = 1;
                                this.pixelShift = 0;
                            } else {
                                this.pixelMask = 3;
                                this.pixelValue = 3;
                                this.pixelShift = 1;
                            }
                            int dataLen;
                            this.glyphOffsets = new int[(this.charCount + 1)];
                            this.glyphOffsets[0] = 0;
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            byte[] temp = new byte[2];
                            byte[] storage = new byte[1000];
                            for (i = 0; i < this.charCount; i++) {
                                len = is.read(temp, 0, 2);
                                if (len == -1) {
                                    return ok;
                                }
                                this.chars[i] = (char) ((temp[0] & 255) | ((temp[1] & 255) << 8));
                                dataLen = is.read();
                                if (dataLen == -1) {
                                    return ok;
                                }
                                this.advances[i] = (byte) dataLen;
                                // Bytes per glyph are the pixel count divided by pixels per byte,
                                // plus one; advance 5 and size 12 at 1 bit give (60>>3)+1 = 8
                                // bytes, and storage caps this at 1000.
                                dataLen = ((this.advances[i] * this.glyphSize) >> this.rowShift) + 1;
                                len = 0;
                                // A read may return fewer bytes than asked, so it loops until the
                                // glyph is complete or the stream ends.
                                while (len < dataLen && (n = is.read(storage, len, dataLen - len)) != -1) {
                                    len += n;
                                }
                                this.glyphOffsets[i + 1] = this.glyphOffsets[i] + dataLen;
                                // The offset and bytes are recorded before the short-read check,
                                // but a short glyph still aborts the load with loaded false.
                                buffer.write(storage, 0, dataLen);
                                if (len < dataLen) {
                                    return ok;
                                }
                            }
                            is.close();
                            this.glyphData = buffer.toByteArray();
                            buffer.close();
                            this.charset = new String(this.chars);
                            this.loaded = true;
                            ok = true;
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        return ok;
    }

    final void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    final void setColor(int newColor) {
        // Forces full alpha, so 0x00FF00 becomes 0xFF00FF00.
        this.color = 0xFF000000 | newColor;
    }

    final void setOutlineColor(int newColor) {
        this.outlined = true;
        this.outlineColor = 0xFF000000 | newColor;
    }

    final void selectPalette(int palette) {
        this.variant = (byte) palette;
    }

    final int getGlyphSize() {
        return this.glyphSize;
    }

    /**
     * Space gives spaceWidth, while the separator char and unknown chars give 0; ASCII letters add
     * 2 to advance plus kerning, so 'a' with advance 5 and kerning 0 measures 7.
     */
    final int charWidth(char c) {
        int width = 0;
        if (c == ' ') {
            width = this.spaceWidth;
        } else if (c != SpriteSet.separatorChar) {
            int index = this.indexOf(c);
            if (index != -1) {
                width = (((c < 'A' || c > 'Z') && (c < 'a' || c > 'z')) ? 0 : 2) + this.advances[index];
                width += this.kernings[index];
            }
        }
        return width;
    }

    /**
     * Returns only the advance actually drawn, without the 2-pixel letter bonus that charWidth
     * adds; it returns 0 for the separator, an unloaded font or a character that is not in the
     * font.
     */
    final int drawChar(Graphics g, char c, int x, int y) {
        int width = 0;
        if (c == ' ') {
            width = this.spaceWidth;
        } else if (c != SpriteSet.separatorChar) {
            if (this.loaded) {
                int index = this.indexOf(c);
                if (index != -1) {
                    this.fillGlyph(index, this.glyphBuffer);
                    width = this.advances[index];
                    // The scanline length equals width because fillGlyph packs each row at the
                    // glyph's advance.
                    GLLib.drawRGB(this.glyphBuffer, 0, width, x, y, width, this.glyphSize, true);
                }
            }
        }
        return width;
    }
}
