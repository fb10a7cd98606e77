package com.solsatra.android.GAND.GloftGF2H.S640x480;

import javax.microedition.lcdui.Graphics;
import java.lang.reflect.Array;

public final class SpriteSet {
    private static SpriteSet[][] owners;
    static int[] pixelBuffer;
    private static short[] shortBuffer;
    private static byte[] byteBuffer;
    private static int[] pixelBufferAlt;
    private static int[][] frameOwnerIds;
    private static int[] frameOwnerCounts;
    private static int savedPaletteIndex;
    static int maxLineWidth;
    private static int textHeight;
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static int boundsBottom;
    private static short[] layoutBuffer;
    static int defaultWidth = EngineFlags.defaultWidth;
    static int defaultHeight = EngineFlags.defaultHeight;
    private static int defaultIndex = 0;
    private static float[] scratchFloats = new float[8];
    private static int[] transformMap = {0, 2, 1, 3, 5, 7, 4, 6};
    private static int[] mirrorXMap = {1, 0, 3, 2, 6, 7, 4, 5};
    private static int[] mirrorYMap = {2, 3, 0, 1, 5, 4, 7, 6};
    private static int[] transposeMap = {4, 5, 6, 7, 3, 2, 1, 0};
    private static int[] boundsScratch = new int[4];
    private static boolean autoGc = true;
    static boolean debugFlag = false;
    static char separatorChar = '|';
    static boolean unusedFlagX = false;
    private static boolean unusedFlagY = false;
    private static int lastScale = -1;
    private static int sentinelA = -1;
    private static int textStart = -1;
    private static int textEnd = -1;
    private static int textLimit = -1;
    private static int sentinelF = -1;
    private static int sentinelG = -1;
    private static int boundsMode = 0;
    private GLTexture[][] frames;
    private BitmapFont fontRenderer;
    private int frameTotal;
    private byte[] frameOffsetXByte;
    private byte[] frameOffsetYByte;
    private short[] frameOffsetXShort;
    private short[] frameStartIndex;
    private byte[] spareBytesB;
    private byte[] animFrameIds;
    private byte[] animFrameTicks;
    private short[] animOffsetXWide;
    private short[] animOffsetYWide;
    private byte[] animOffsetX;
    private byte[] animOffsetY;
    private byte[] frameFlags;
    private short[][] frameRemap;
    private short[][] frameRemapOffsetsWide;
    private byte[][] frameRemapOffsetsNarrow;
    private int activeRemap;
    private byte[] pixelData;
    private int[] pixelDataOffsets;
    private byte[][] paletteBlocks;
    private int formatFlags;
    private int formatFlagsExtra;
    private int[][][] paletteTable;
    private byte[] paletteBytes;
    int paletteCount;
    private int[] paletteSizes;
    private int currentPalette;
    private int statusFlags;
    private short compressionType;
    private int[] decodeMask;
    private short[] frameOffsetYShort;
    short[] frameWidthsWide;
    short[] frameHeightsWide;
    byte[] frameWidths;
    byte[] frameHeights;
    private short[] frameParams;
    private short[] frameParamIndex;
    private byte[] frameIndexBytes;
    private short[] frameIndexWide;
    short[] frameBase;
    private byte[] frameBoundsBytes;
    private short[] frameBoundsShorts;
    private byte[] extraBytesM;
    private short[] extraShortsN;
    private byte[] metaBytes;
    private short[] metaShorts;
    private short[] frameOffsetTable;
    private byte[] spareBytesR;
    private byte[] frameIds;
    private short[] frameIdsWide;
    private byte[] frameRotations;
    private short[] metaXWide;
    private short[] metaYWide;
    private byte[] metaX;
    private byte[] metaY;
    private byte[] animationData;
    private int clipStart;
    private int clipLimit;
    private int baseHeight;
    int lineSpacing;
    private int charSpacing;
    private int spaceWidth;
    private int originOffset;
    private int[][] remapTable;
    private int remapTableSize;
    private int[] bitDepthShifts;
    private byte[] frameModes;
    private byte[] frameTextureIndex;
    private int[] frameColors;
    private byte paletteGroupCount;
    private byte[][] paletteGroups;
    private int[] fontColors;
    private int totalPixelCount = 0;
    private int ownerIndex = -1;
    private boolean fontMode = false;
    private boolean pendingDraw = false;
    private int drawCount = 0;
    private boolean underlineOn = false;
    private boolean italicOn = false;
    private byte[] charFrameMap = null;
    private int scale = -1;
    private boolean skipRawCopy = true;

    private int getFrameId(int module) {
        getRotation(module);
        return EngineFlags.wideFrameIds && (formatFlags & 0x100000) != 0 ? (int) frameIdsWide[module] : frameIds[module] & 0xff;
    }

    private int getRotation(int module) {
        return frameRotations[module] & 0xff;
    }

    static void initOwnerTables(int size) {
        if (EngineFlags.ownerTables) {
            frameOwnerIds = new int[2][];
            owners = new SpriteSet[2][];
            frameOwnerCounts = new int[2];
        }
    }

    private int charToGlyph(int code) {
        int slot = 2;
        if (!EngineFlags.fontRendererMode || !fontMode) {
            if (EngineFlags.remapEnabled) {
                if (remapTable == null) {
                    code = 0;
                } else if (EngineFlags.remapEnabled) {
                    int row = code % remapTableSize;
                    if (remapTable[row][0] == code) {
                        code = remapTable[row][1];
                    } else {
                        int length = remapTable[row].length;
                        for (; slot < length && remapTable[row][slot] != code; slot += 2) {}
                        if (slot >= length) {
                            code = 1;
                        } else {
                            code = remapTable[row][slot + 1];
                        }
                    }
                } else {
                    short[] rowRef = null;
                    if (rowRef[0] == code) {
                        code = rowRef[1];
                    } else {
                        int length = rowRef.length;
                        int elemIdx;
                        for (elemIdx = 2; elemIdx < length && rowRef[elemIdx] != code; elemIdx += 2) {}
                        if (elemIdx >= length) {
                            code = 1;
                        } else {
                            code = rowRef[elemIdx + 1];
                        }
                    }
                }
            } else {
                code = 0;
            }
        }
        return code;
    }

    private final int getGlyphHeight(int glyph) {
        boolean glyphMapped = EngineFlags.glyphMapped;
        return getLineHeight();
    }

    private final int getCharWidth(int glyph) {
        int width;
        if (EngineFlags.fontRendererMode && fontMode) {
            width = EngineFlags.scaleEnabled && scale >= 0 ? fontRenderer.charWidth((char) glyph) * scale >> 8 : fontRenderer.charWidth((char) glyph);
        } else if (EngineFlags.glyphMapped) {
            width = EngineFlags.scaleEnabled && scale >= 0 ? getMetaXAt(glyph, 0) * scale >> 8 : getMetaXAt(glyph, 0);
        } else {
            int frameId;
            if (EngineFlags.wideFrameIds && (formatFlags & 0x100000) != 0) {
                frameId = frameIdsWide[glyph];
            } else {
                frameId = frameIds[glyph] & 0xff;
            }
            width = frameId >= frameTotal ? 0
                    : EngineFlags.scaleEnabled && scale >= 0 ? ((EngineFlags.wideBounds ? frameWidthsWide[frameId] & 0xffff : frameWidths[frameId] & 0xff) - getMetaX(glyph)) * scale >> 8
                    : (EngineFlags.wideBounds ? frameWidthsWide[frameId] & 0xffff : frameWidths[frameId] & 0xff) - getMetaX(glyph);
        }
        return width;
    }

    private void allocatePalettes(int count) {
        if (paletteTable == null) {
            int[] dims = {count, EngineFlags.maxPaletteCount};
            paletteTable = (int[][][]) Array.newInstance(int[].class, dims);
        }
    }

    private int findParamIndex(int frame) {
        if (this.frameParamIndex != null) {
            for (int i = 0; i < this.frameParamIndex.length; i += 2) {
                if (this.frameParamIndex[i] == frame) {
                    return this.frameParamIndex[i + 1];
                }
            }
        }
        return -1;
    }

    // Reads the colour tables of one palette group; returns the offset after them.
    private int decodePalettes(int offset, byte[] data, int format, int colorCount, int group) {
        for (int pal = 0; pal < paletteCount; pal++) {
            paletteTable[group][pal] = new int[colorCount];
            int[] colors = paletteTable[group][pal];
            if (EngineFlags.decode32 && format == -30584) {
                for (int c = 0; c < colorCount; c++) {
                    colors[c] = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16)
                            + ((data[offset + 3] & 0xff) << 24);
                    offset += 4;
                }
            } else if (EngineFlags.decode1555 && format == 21781) {
                for (int c = 0; c < colorCount; c++) {
                    short value = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                    offset += 2;
                    int alpha = 0xff000000;
                    if ((0x8000 & value) != 32768) {
                        alpha = 0;
                    }
                    int color = alpha | (value & 0x7c00) << 9 | (value & 0x3e0) << 6 | (value & 0x1f) << 3;
                    if (color == 16253176) {
                        color = 16711935;
                    }
                    colors[c] = color;
                }
            } else if (EngineFlags.decode565 && format == 25861) {
                for (int c = 0; c < colorCount; c++) {
                    short value = (short) ((data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8));
                    offset += 2;
                    int alpha = 0xff000000;
                    if ((0xffff & value) == 63519) {
                        alpha = 0;
                    }
                    int color = alpha | (0xf800 & value) << 8 | (value & 0x7e0) << 5 | (value & 0x1f) << 3;
                    if (color == 16253176) {
                        color = 16711935;
                    }
                    colors[c] = color;
                }
            } else if (EngineFlags.decode24 && format == -30712) {
                for (int c = 0; c < colorCount; c++) {
                    int color = (data[offset] & 0xff) + ((data[offset + 1] & 0xff) << 8) + ((data[offset + 2] & 0xff) << 16);
                    offset += 3;
                    if (color != 16711935) {
                        color |= 0xff000000;
                    }
                    colors[c] = color;
                }
            }
            if (GLLib.isColorAdjustEnabled()) {
                int[] adjusted = (int[]) getFrameBuffer(group, pal);
                for (int c = 0; c < adjusted.length; c++) {
                    if ((adjusted[c] & 0xffffff) != 16711935 && adjusted[c] >> 24 != 0) {
                        adjusted[c] = GLLib.adjustColor(adjusted[c]);
                    }
                }
            }
        }
        return offset;
    }

    private static int getSliceX(short[] rows, int lineIndex) {
        return rows[(EngineFlags.extendedStride ? 4 : 3) * lineIndex + 1];
    }

    private void drawFrame(Graphics g, int frame, float x, float y, int flags, int[] size) {
        if (EngineFlags.frameRemapEnabled && activeRemap >= 0) {
            frame = frameRemap[activeRemap][frame];
        }
        int width = size[0];
        int height = size[1];
        float sizeW = width;
        float drawW = height;
        float drawH;
        if ((flags & 4) != 0) {
            drawH = sizeW;
        } else {
            drawH = drawW;
            drawW = sizeW;
        }
        int savedMode = SpriteSet.boundsMode;
        if (savedMode == 1) {
            boundsLeft = Math.min(boundsLeft, (int) x);
            boundsTop = Math.min(boundsTop, (int) y);
            boundsRight = Math.max(boundsRight, (int) (x + drawW));
            boundsBottom = Math.max(boundsBottom, (int) (y + drawH));
            return;
        }
        if (EngineFlags.frameColorsEnabled && (EngineFlags.frameColorsEnabled && frameModes != null ? frameModes[frame] : (byte) 0) != 0 && g != null) {
            int color = frameColors[frame];
            GLLib.setColor(color);
            switch (frameModes[frame]) {
                case 1:
                    GLLib.drawRect(x, y, drawW - 1.0F, drawH - 1.0F);
                    break;
                case 2:
                    if ((~0xffffff & color) != 0xff000000 && (~0xffffff & color) != 0) {
                        GLLib.setBlendColor(color);
                        GLLib.fillRectBlended(x, y, drawW, drawH);
                        break;
                    }
                    GLLib.fillRect(x, y, drawW, drawH);
                    break;
                case 3:
                case 4:
                    {
                        int param = findParamIndex(frame);
                        if (param != -1) {
                            int startAngle = this.frameParams[param];
                            int arcAngle = this.frameParams[param + 1];
                            if ((flags & 1) != 0) {
                                startAngle = 180 - startAngle;
                                arcAngle = -arcAngle;
                            }
                            if ((flags & 2) != 0) {
                                startAngle = -startAngle;
                                arcAngle = -arcAngle;
                            }
                            if ((flags & 4) != 0) {
                                startAngle -= 90;
                            }
                            if (frameModes[frame] == 3) {
                                GLLib.drawArc(x, y, drawW, drawH, startAngle, arcAngle);
                                break;
                            }
                            GLLib.fillArc(x, y, drawW, drawH, startAngle, arcAngle);
                        }
                        break;
                    }
                case 6:
                case 7:
                    {
                        int param = findParamIndex(frame);
                        if (param != -1) {
                            float pointAX = this.frameParams[param];
                            float rawAY = this.frameParams[param + 1];
                            float rawBX = this.frameParams[param + 2];
                            float pointBY = this.frameParams[param + 3];
                            float originX;
                            if ((flags & 1) != 0) {
                                pointAX = -pointAX;
                                rawBX = -rawBX;
                                originX = x + (Math.abs(pointAX) > Math.abs(rawBX) ? Math.abs(pointAX) : Math.abs(rawBX));
                            } else {
                                originX = x;
                            }
                            float originY;
                            if ((flags & 2) != 0) {
                                rawAY = -rawAY;
                                pointBY = -pointBY;
                                originY = y + (Math.abs(rawAY) > Math.abs(pointBY) ? Math.abs(rawAY) : Math.abs(pointBY));
                            } else {
                                originY = y;
                            }
                            float pointAY;
                            float pointBX;
                            if ((flags & 4) != 0) {
                                float extentY = Math.abs(rawAY) > Math.abs(pointBY) ? Math.abs(rawAY) : Math.abs(pointBY);
                                float shiftY = originY - y;
                                originY = y + (originX - x);
                                originX = x - shiftY + extentY;
                                pointAY = pointAX;
                                pointBX = -pointBY;
                                pointBY = rawBX;
                                pointAX = -rawAY;
                            } else {
                                pointAY = rawAY;
                                pointBX = rawBX;
                            }
                            if (frameModes[frame] == 6) {
                                GLLib.drawLine(originX, originY, originX + pointAX, originY + pointAY);
                                GLLib.drawLine(pointAX + originX, pointAY + originY, originX + pointBX, originY + pointBY);
                                GLLib.drawLine(originX, originY, originX + pointBX, pointBY + originY);
                                break;
                            }
                            GLLib.fillTriangle(g, originX, originY, pointAX + originX, pointAY + originY, pointBX + originX, originY + pointBY);
                        }
                        break;
                    }
                case 8:
                    {
                        float endX = x + drawW;
                        float endY = y + drawH;
                        float startX;
                        float startY = y;
                        if ((flags & 1) != 0) {
                            startX = endX;
                            endX = x;
                        } else {
                            startX = x;
                        }
                        if ((flags & 2) == 0) {
                            float tmp = endY;
                            endY = startY;
                            startY = tmp;
                        }
                        if ((flags & 4) == 0) {
                            float tmp = endX;
                            endX = startX;
                            startX = tmp;
                        }
                        GLLib.drawLine(endX, endY, startX, startY);
                        break;
                    }
                case 9:
                    {
                        int param = findParamIndex(frame);
                        if (param != -1) {
                            int gradientColor = this.frameParams[param] & 0xffff | this.frameParams[param + 1] << 16 & ~0xffff;
                            short direction = this.frameParams[param + 2];
                            int secondColor;
                            if ((flags & 1) != 0 && direction < 2) {
                                secondColor = gradientColor;
                            } else {
                                secondColor = color;
                                color = gradientColor;
                            }
                            int firstColor;
                            if ((flags & 2) != 0 && direction > 1) {
                                firstColor = color;
                            } else {
                                firstColor = secondColor;
                                secondColor = color;
                            }
                            int gradientType;
                            if (direction == 0) {
                                gradientType = 4;
                            } else if (direction == 1) {
                                gradientType = 8;
                            } else if (direction == 2) {
                                gradientType = 16;
                            } else {
                                gradientType = 32;
                            }
                            if ((flags & 4) != 0) {
                                if (gradientType == 4) {
                                    gradientType = 16;
                                } else if (gradientType == 8) {
                                    gradientType = 32;
                                } else if (gradientType == 16) {
                                    gradientType = 8;
                                } else if (gradientType == 32) {
                                    gradientType = 4;
                                }
                            }
                            if (firstColor >>> 24 == 255 && secondColor >>> 24 == 255) {
                                GLLib.fillGradientRect(0.0F + x, 0.0F + y, drawW, drawH, firstColor, secondColor, gradientType);
                                break;
                            }
                            GLLib.fillGradientRectAlpha(0.0F + x, 0.0F + y, drawW, drawH, firstColor, secondColor, gradientType);
                        }
                        break;
                    }
                default:
                    break;
            }
        } else if (EngineFlags.paletteBlocksEnabled && (formatFlags & 0x20000000) != 0) {
            float regionW;
            float regionH;
            if ((flags & 4) != 0) {
                regionW = drawH;
                regionH = drawW;
            } else {
                regionW = drawW;
                regionH = drawH;
            }
            int srcX = EngineFlags.shortFrameOffsets && (formatFlags & 0x20) != 0 ? 0xffff & frameOffsetXShort[frame]
                    : EngineFlags.byteFrameOffsets && (formatFlags & 2) != 0 ? frameOffsetXByte[frame] & 0xff : 0;
            int srcY = EngineFlags.shortFrameOffsets && (formatFlags & 0x20) != 0 ? 0xffff & frameOffsetYShort[frame]
                    : EngineFlags.byteFrameOffsets && (formatFlags & 2) != 0 ? frameOffsetYByte[frame] & 0xff : 0;
            byte group = frameTextureIndex == null ? (byte) 0 : frameTextureIndex[frame];
            int palette = this.currentPalette;
            GLTexture texture = frames[palette][group];
            int regionWidth = (int) regionW;
            int regionHeight = (int) regionH;
            int transform = transformMap[flags & 7];
            if (texture != null) {
                boolean scaled;
                if (EngineFlags.scaleEnabled && (GLLib.stateFlags & 0x2000) != 0) {
                    GLLib.setScale(GLLib.getScaleX(), GLLib.getScaleY(), GLLib.stateParams[GLLib.EFFECT_SCALE][5] != 0);
                    scaled = true;
                } else {
                    scaled = false;
                }
                GLLib.drawRegion(texture, srcX, srcY, regionWidth, regionHeight, transform, x, y, 20);
                GLLib.endDraw(1);
                if (scaled) {
                    GLLib.setScale(100.0F, 100.0F, false);
                }
            }
        }
    }

    private void drawFrameAt(Graphics g, int frame, int index, float x, float y, int flags) {
        int module = getFrameBase(frame, index);
        int moduleFlags = getRotation(module);
        int frameId = getFrameId(module);
        boolean extended = EngineFlags.extendedFormat;
        float remapOffsetX = 0.0F;
        float remapOffsetY = 0.0F;
        int textureId;
        if (EngineFlags.frameRemapEnabled && activeRemap >= 0) {
            if ((formatFlagsExtra & 0x40000) != 0) {
                if ((formatFlagsExtra & 0x80000) != 0) {
                    remapOffsetX = frameRemapOffsetsWide[activeRemap][frameId << 1];
                    remapOffsetY = frameRemapOffsetsWide[activeRemap][(frameId << 1) + 1];
                } else {
                    remapOffsetX = frameRemapOffsetsNarrow[activeRemap][frameId << 1];
                    remapOffsetY = frameRemapOffsetsNarrow[activeRemap][(frameId << 1) + 1];
                }
            }
            textureId = frameRemap[activeRemap][frameId];
        } else {
            textureId = frameId;
        }
        int frameWidth;
        if (EngineFlags.wideBounds) {
            frameWidth = frameWidthsWide[textureId] & 0xffff;
        } else {
            frameWidth = frameWidths[textureId] & 0xff;
        }
        int frameHeight;
        if (EngineFlags.wideBounds) {
            frameHeight = 0xffff & frameHeightsWide[textureId];
        } else {
            frameHeight = frameHeights[textureId] & 0xff;
        }
        float offX = getMetaX(module) + remapOffsetX;
        float offY = getMetaY(module) + remapOffsetY;
        int w;
        int h;
        if ((moduleFlags & 4) != 0) {
            w = frameHeight;
            h = frameWidth;
        } else {
            w = frameWidth;
            h = frameHeight;
        }
        if ((flags & 1) != 0) {
            moduleFlags = moduleFlags & ~7 | mirrorXMap[moduleFlags & 7];
            offX = -offX - w;
        }
        if ((flags & 2) != 0) {
            moduleFlags = moduleFlags & ~7 | mirrorYMap[moduleFlags & 7];
            offY = -offY - h;
        }
        float drawOffX;
        float drawOffY;
        if ((flags & 4) != 0) {
            moduleFlags = moduleFlags & ~7 | transposeMap[moduleFlags & 7];
            drawOffX = -offY - h;
            drawOffY = offX;
        } else {
            drawOffX = offX;
            drawOffY = offY;
        }
        if (EngineFlags.scaleEnabled && (GLLib.stateFlags & 0x2000) != 0 && GLLib.stateParams[GLLib.EFFECT_SCALE][5] == 0) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            if (GLLib.stateParams[GLLib.EFFECT_SCALE][6] % GLLib.pivotDivisor != 0) {
                GLLib.stateParams[16][1] = (int) -drawOffX;
                GLLib.stateParams[16][2] = (int) -drawOffY;
            }
            drawOffX = drawOffX * scaleX / 100.0F;
            drawOffY = drawOffY * scaleY / 100.0F;
        }
        drawFrameWith(g, frameId, x + drawOffX, y + drawOffY, moduleFlags & 0xf, frameWidth, frameHeight);
        boolean extendedAfter = EngineFlags.extendedFormat;
    }

    private void drawStringInternal(Graphics g, String text, int x, int y, int anchor, boolean restorePalette) {
        if (text != null) {
            char[] chars = null;
            int lineY;
            if (EngineFlags.glyphMapped) {
                if (EngineFlags.scaleEnabled && scale >= 0) {
                    lineY = y + (originOffset * scale >> 8);
                } else {
                    lineY = y + originOffset;
                }
            } else {
                lineY = y - getMetaY(0);
            }
            boolean fromString = text != null;
            measureString(text, null);
            if ((anchor & 0x2b) != 0) {
                if ((anchor & 8) != 0) {
                    x -= maxLineWidth;
                } else if ((anchor & 1) != 0) {
                    x -= maxLineWidth >> 1;
                }
                if ((anchor & 0x20) != 0) {
                    lineY -= textHeight;
                } else if ((anchor & 2) != 0) {
                    lineY -= textHeight >> 1;
                }
            }
            if (restorePalette) {
                savedPaletteIndex = currentPalette;
            }
            int index;
            if (SpriteSet.textStart >= 0) {
                index = SpriteSet.textStart;
            } else {
                index = 0;
            }
            int end;
            if (fromString) {
                if (SpriteSet.textEnd >= 0) {
                    end = SpriteSet.textEnd;
                } else {
                    end = text.length();
                }
            } else if (SpriteSet.textEnd >= 0) {
                end = SpriteSet.textEnd;
            } else {
                end = chars.length;
            }
            int limit = textLimit >= 0 && end > textLimit ? textLimit : end;
            int penX = x;
            for (; index < limit; index++) {
                char ch;
                if (fromString) {
                    ch = text.charAt(index);
                } else {
                    ch = chars[index];
                }
                if (EngineFlags.escapeCodes && ch == '\\') {
                    index++;
                    char code;
                    if (fromString) {
                        code = text.charAt(index);
                    } else {
                        code = chars[index];
                    }
                    if (code == '_') {
                        underlineOn = !underlineOn;
                    } else if (code == '^') {
                        italicOn = !italicOn;
                    } else {
                        setPalette((code & 0xff) - 48);
                    }
                } else if ((!EngineFlags.fontRendererMode || !this.fontMode || ch != separatorChar) && (!EngineFlags.separatorEnabled || ch != separatorChar)) {
                    int glyph;
                    if (ch > ' ') {
                        boolean rendererMode = EngineFlags.fontRendererMode;
                        if (EngineFlags.glyphMapped) {
                            glyph = charToGlyph(ch);
                        } else {
                            glyph = charFrameMap[ch] & 0xff;
                        }
                    } else {
                        if (ch == ' ') {
                            if (underlineOn) {
                                if (EngineFlags.glyphMapped) {
                                    if (EngineFlags.fontRendererMode && this.fontMode) {
                                        int underlineX = (getSpaceWidthScaled() - getCharWidth(95) >> 1) + penX;
                                        fontRenderer.drawChar(g, '_', underlineX, lineY);
                                    } else {
                                        int underscore = charToGlyph(95);
                                        drawFrameSimple(g, underscore, (getSpaceWidthScaled() - getCharWidth(underscore) >> 1) + penX, lineY, 0);
                                    }
                                } else {
                                    int underscore = charFrameMap[95] & 0xff;
                                    if (EngineFlags.fontRendererMode && this.fontMode) {
                                        int underlineX = (getSpaceWidthScaled() - getCharWidth(95) >> 1) + penX;
                                        fontRenderer.drawChar(g, '_', underlineX, lineY);
                                    } else {
                                        drawFrameAt(g, 0, underscore, (float) ((getSpaceWidthScaled() - getCharWidth(underscore) >> 1) + penX), (float) lineY, 0);
                                    }
                                }
                            }
                            penX += getSpaceWidthScaled();
                            continue;
                        }
                        if (ch == '\n') {
                            lineY = getLineSpacingScaled() + getLineHeight() + lineY;
                            penX = x;
                            continue;
                        }
                        if (ch == '\u0001') {
                            index++;
                            char code;
                            if (fromString) {
                                code = text.charAt(index);
                            } else {
                                code = chars[index];
                            }
                            if (code < paletteCount) {
                                setPalette(code);
                            }
                            if (code == '\u00ff') {
                                currentPalette = savedPaletteIndex;
                            }
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        index++;
                        if (fromString) {
                            glyph = text.charAt(index);
                        } else {
                            glyph = chars[index];
                        }
                    }
                    if (EngineFlags.fontRendererMode) {
                        boolean mode = this.fontMode;
                    }
                    if (EngineFlags.glyphMapped) {
                        if (EngineFlags.fontRendererMode && this.fontMode) {
                            fontRenderer.drawChar(g, fromString ? text.charAt(index) : chars[index], penX, lineY);
                        } else {
                            drawFrameSimple(g, glyph, penX, lineY, 0);
                        }
                        if (underlineOn) {
                            if (EngineFlags.fontRendererMode && this.fontMode) {
                                int underlineX = (getCharWidth(fromString ? (int) text.charAt(index) : (int) chars[index]) - getCharWidth(95) >> 1) + penX;
                                fontRenderer.drawChar(g, '_', underlineX, lineY);
                            } else {
                                int underscore = charToGlyph(95);
                                drawFrameSimple(g, underscore, (getCharWidth(glyph) - getCharWidth(underscore) >> 1) + penX, lineY, 0);
                            }
                        }
                        if (italicOn) {
                            penX++;
                            if (EngineFlags.fontRendererMode && this.fontMode) {
                                fontRenderer.drawChar(g, fromString ? text.charAt(index) : chars[index], penX, lineY);
                            } else {
                                drawFrameSimple(g, glyph, penX, lineY, 0);
                            }
                        }
                        if (EngineFlags.fontRendererMode && this.fontMode) {
                            penX += getCharWidth(fromString ? (int) text.charAt(index) : (int) chars[index]) + getCharSpacing();
                        } else {
                            penX += getCharWidth(glyph) + getCharSpacing();
                        }
                    } else {
                        if (underlineOn) {
                            int underscore = charFrameMap[95] & 0xff;
                            if (EngineFlags.fontRendererMode && this.fontMode) {
                                int underlineX = (getCharWidth(glyph) - getCharWidth(fromString ? (int) text.charAt(index) : (int) chars[index]) >> 1) + penX;
                                fontRenderer.drawChar(g, '_', underlineX, lineY);
                            } else {
                                drawFrameAt(g, 0, underscore, (float) ((getCharWidth(glyph) - getCharWidth(underscore) >> 1) + penX), (float) lineY, 0);
                            }
                        }
                        if (EngineFlags.fontRendererMode && this.fontMode) {
                            fontRenderer.drawChar(g, fromString ? text.charAt(index) : chars[index], penX, lineY);
                        } else {
                            drawFrameAt(g, 0, glyph, (float) penX, (float) lineY, 0);
                        }
                        if (EngineFlags.fontRendererMode && this.fontMode) {
                            penX += getCharWidth(fromString ? (int) text.charAt(index) : (int) chars[index]) + getCharSpacing();
                        } else {
                            penX += getCharWidth(glyph) + getCharSpacing();
                        }
                    }
                }
            }
            if (restorePalette) {
                currentPalette = savedPaletteIndex;
            }
        }
    }

    private void getFrameBounds(int[] rect, int frame, int x, int y, int flags, boolean unused) {
        computeBounds(rect, frame, 0, 0, 0, false, true);
    }

    private void computeBounds(int[] rect, int frame, int x, int y, int flags, boolean unused, boolean useDraw) {
        if (EngineFlags.packedBounds && !useDraw) {
            int left = getFrameOffsetX(frame);
            int top = getFrameOffsetY(frame);
            int width = getFrameWidth(frame);
            int height = getFrameHeight(frame);
            if ((flags & 1) != 0) {
                left = -left - width;
            }
            if ((flags & 2) != 0) {
                top = -top - height;
            }
            int rectTop;
            int rectW;
            int rectH;
            if ((flags & 4) != 0) {
                rectTop = left;
                left = -top - height;
                rectH = width;
                rectW = height;
            } else {
                rectTop = top;
                rectH = height;
                rectW = width;
            }
            boundsLeft = left + x;
            boundsTop = rectTop + y;
            boundsRight = rectW + boundsLeft;
            boundsBottom = boundsTop + rectH;
        } else {
            boundsLeft = Integer.MAX_VALUE;
            boundsTop = Integer.MAX_VALUE;
            boundsRight = Integer.MIN_VALUE;
            boundsBottom = Integer.MIN_VALUE;
            boundsMode = 1;
            drawFrameSimple((Graphics) null, frame, (float) x, (float) y, flags);
            boundsMode = 0;
        }
        rect[0] = boundsLeft;
        rect[1] = boundsTop;
        rect[2] = boundsRight;
        rect[3] = boundsBottom;
    }

    static int[] getPixelBuffer(int[] current) {
        int[] buffer;
        if (current != null && current == pixelBuffer) {
            if (current != null && current == pixelBufferAlt) {
                buffer = null;
            } else {
                if (pixelBufferAlt == null) {
                    if (EngineFlags.scratchSizeAlt > 0) {
                        pixelBufferAlt = new int[EngineFlags.scratchSizeAlt];
                    } else {
                        pixelBufferAlt = new int[EngineFlags.scratchSize];
                    }
                }
                buffer = pixelBufferAlt;
            }
        } else {
            if (pixelBuffer == null) {
                pixelBuffer = new int[EngineFlags.scratchSize];
            }
            buffer = pixelBuffer;
        }
        return buffer;
    }

    static short[] getShortBuffer(short[] current) {
        if (shortBuffer == null) {
            shortBuffer = new short[EngineFlags.scratchSize];
        }
        return shortBuffer;
    }

    private static int getSliceY(short[] rows, int lineIndex) {
        return rows[(EngineFlags.extendedStride ? 4 : 3) * lineIndex + 2];
    }

    // Decodes one image into the shared pixel buffer (colours) or byte buffer (indexes).
    private boolean decodeRows(int group, byte[] data, int offset, int width, int height) {
        int out = 0;
        int count = width * height;
        if (EngineFlags.useIntPixels) {
            if (SpriteSet.pixelBuffer == null) {
                SpriteSet.pixelBuffer = new int[EngineFlags.scratchSize];
            }
        } else if (SpriteSet.byteBuffer == null) {
            SpriteSet.byteBuffer = new byte[EngineFlags.scratchSize];
        }
        int[] palette = null;
        if (EngineFlags.useIntPixels) {
            palette = (int[]) getFrameBuffer(group, currentPalette);
            if (palette == null) {
                return false;
            }
        }
        int lastColor = 0;
        byte lastIndex = 0;
        if (EngineFlags.codecRlePacked && compressionType == 25840) {
            byte index = 0;
            int pos = 0;
            int color = 0;
            while (pos < count) {
                int value = data[offset] & 0xff;
                offset++;
                if (EngineFlags.useIntPixels) {
                    color = palette[decodeMask[group] & value];
                } else {
                    index = (byte) (decodeMask[group] & value);
                }
                int run = value >> bitDepthShifts[group];
                while (run-- >= 0) {
                    if (EngineFlags.useIntPixels) {
                        SpriteSet.pixelBuffer[pos] = color;
                        pos++;
                        continue;
                    }
                    SpriteSet.byteBuffer[pos] = index;
                    pos++;
                }
            }
        } else if (EngineFlags.codecRle127 && compressionType == 10225) {
            byte index = 0;
            int pos = 0;
            int color = 0;
            while (pos < count) {
                int value = data[offset] & 0xff;
                offset++;
                if (value > 127) {
                    int colorIndex = data[offset] & 0xff;
                    offset++;
                    if (EngineFlags.useIntPixels) {
                        color = palette[colorIndex];
                    } else {
                        index = (byte) colorIndex;
                    }
                    int run = value - 128;
                    while (run-- > 0) {
                        if (EngineFlags.useIntPixels) {
                            SpriteSet.pixelBuffer[pos] = color;
                            pos++;
                            continue;
                        }
                        SpriteSet.byteBuffer[pos] = index;
                        pos++;
                    }
                    continue;
                }
                if (EngineFlags.useIntPixels) {
                    SpriteSet.pixelBuffer[pos] = palette[value];
                    pos++;
                    continue;
                }
                SpriteSet.byteBuffer[pos] = (byte) value;
                pos++;
            }
        } else if (EngineFlags.codecRle256 && compressionType == 22258) {
            int pos = -1;
            int last = count - 1;
            int src = offset - 1;
            while (pos < last) {
                src++;
                int value = data[src];
                if (value < 0) {
                    value += 128;
                    do {
                        if (EngineFlags.useIntPixels) {
                            pos++;
                            src++;
                            SpriteSet.pixelBuffer[pos] = palette[data[src] & 0xff];
                        } else {
                            pos++;
                            src++;
                            SpriteSet.byteBuffer[pos] = data[src];
                        }
                    } while (--value > 0);
                    continue;
                }
                src++;
                if (EngineFlags.useIntPixels) {
                    lastColor = palette[data[src] & 0xff];
                } else {
                    lastIndex = data[src];
                }
                do {
                    if (EngineFlags.useIntPixels) {
                        pos++;
                        SpriteSet.pixelBuffer[pos] = lastColor;
                    } else {
                        pos++;
                        SpriteSet.byteBuffer[pos] = lastIndex;
                    }
                } while (--value > 0);
            }
        } else if (EngineFlags.codec4bit && compressionType == 5632) {
            int bytes = ((count & 1) == 0 ? 0 : 2) + count >> 1;
            while (--bytes >= 0) {
                byte value = data[offset];
                offset++;
                if (EngineFlags.useIntPixels) {
                    SpriteSet.pixelBuffer[out++] = palette[value >> 4 & 0xf];
                    SpriteSet.pixelBuffer[out++] = palette[value & 0xf];
                    continue;
                }
                SpriteSet.byteBuffer[out++] = (byte) (value >> 4 & 0xf);
                SpriteSet.byteBuffer[out++] = (byte) (value & 0xf);
            }
        } else if (EngineFlags.codec2bit && compressionType == 1024) {
            int bytes = ((count & 3) == 0 ? 0 : 4) + count >> 2;
            while (--bytes >= 0) {
                byte value = data[offset];
                offset++;
                if (EngineFlags.useIntPixels) {
                    SpriteSet.pixelBuffer[out++] = palette[value >> 6 & 3];
                    SpriteSet.pixelBuffer[out++] = palette[value >> 4 & 3];
                    SpriteSet.pixelBuffer[out++] = palette[value >> 2 & 3];
                    SpriteSet.pixelBuffer[out++] = palette[value & 3];
                    continue;
                }
                SpriteSet.byteBuffer[out++] = (byte) (value >> 6 & 3);
                SpriteSet.byteBuffer[out++] = (byte) (value >> 4 & 3);
                SpriteSet.byteBuffer[out++] = (byte) (value >> 2 & 3);
                SpriteSet.byteBuffer[out++] = (byte) (value & 3);
            }
        } else if (EngineFlags.codec1bit && compressionType == 512) {
            int bytes = ((count & 7) == 0 ? 0 : 8) + count >> 3;
            while (--bytes >= 0) {
                byte value = data[offset];
                offset++;
                if (EngineFlags.useIntPixels) {
                    SpriteSet.pixelBuffer[out++] = palette[value >> 7 & 1];
                    SpriteSet.pixelBuffer[out++] = palette[value >> 6 & 1];
                    SpriteSet.pixelBuffer[out++] = palette[value >> 5 & 1];
                    SpriteSet.pixelBuffer[out++] = palette[value >> 4 & 1];
                    SpriteSet.pixelBuffer[out++] = palette[value >> 3 & 1];
                    SpriteSet.pixelBuffer[out++] = palette[value >> 2 & 1];
                    SpriteSet.pixelBuffer[out++] = palette[value >> 1 & 1];
                    SpriteSet.pixelBuffer[out++] = palette[value & 1];
                    continue;
                }
                SpriteSet.byteBuffer[out++] = (byte) (value >> 7 & 1);
                SpriteSet.byteBuffer[out++] = (byte) (value >> 6 & 1);
                SpriteSet.byteBuffer[out++] = (byte) (value >> 5 & 1);
                SpriteSet.byteBuffer[out++] = (byte) (value >> 4 & 1);
                SpriteSet.byteBuffer[out++] = (byte) (value >> 3 & 1);
                SpriteSet.byteBuffer[out++] = (byte) (value >> 2 & 1);
                SpriteSet.byteBuffer[out++] = (byte) (value >> 1 & 1);
                SpriteSet.byteBuffer[out++] = (byte) (value & 1);
            }
        } else if (EngineFlags.codecRaw && compressionType == 22018) {
            int pos = 0;
            int remaining = count;
            while (--remaining >= 0) {
                if (EngineFlags.useIntPixels) {
                    SpriteSet.pixelBuffer[pos] = palette[data[offset] & 0xff];
                    pos++;
                    offset++;
                    continue;
                }
                SpriteSet.byteBuffer[pos] = data[offset];
                pos++;
                offset++;
            }
        }
        return true;
    }

    private static int getSliceHeight(short[] rows, int lineIndex) {
        return rows[(EngineFlags.extendedStride ? 4 : 3) * lineIndex + 4];
    }

    private int getFrameBase(int frame, int index) {
        return frameBase[frame] + index;
    }

    private static int getSliceWidth(short[] rows, int lineIndex) {
        return rows[(EngineFlags.extendedStride ? 4 : 3) * lineIndex + 3];
    }

    private void computeLineSpacing() {
        if (EngineFlags.fontRendererMode && fontMode) {
            lineSpacing = baseHeight >> 2;
        } else if (EngineFlags.glyphMapped) {
            lineSpacing = getMetaYAt(0, 2) - getMetaYAt(0, 1);
        } else {
            lineSpacing = (EngineFlags.wideBounds ? frameHeightsWide[0] & 0xffff : frameHeights[0] & 0xff) >> 1;
        }
    }

    private int getSpaceWidthScaled() {
        return EngineFlags.scaleEnabled && scale >= 0 ? spaceWidth * scale >> 8 : spaceWidth;
    }

    private void computeSpaceWidth() {
        if (EngineFlags.fontRendererMode && fontMode) {
            BitmapFont renderer = this.fontRenderer;
            spaceWidth = 6;
            this.fontRenderer.spaceWidth = spaceWidth;
        } else {
            spaceWidth = EngineFlags.glyphMapped ? getMetaXAt(charToGlyph(32), 0) : EngineFlags.wideBounds ? frameWidthsWide[0] & 0xffff : frameWidths[0] & 0xff;
        }
    }

    private int getCharSpacing() {
        return EngineFlags.scaleEnabled && scale >= 0 ? charSpacing * scale >> 8 : charSpacing;
    }

    private void computeCharSpacing() {
        if (EngineFlags.fontRendererMode && fontMode) {
            BitmapFont renderer = this.fontRenderer;
            charSpacing = 1;
        } else if (EngineFlags.glyphMapped) {
            charSpacing = 0;
        } else {
            charSpacing = getMetaX(0);
        }
    }

    static void prepareStatics() {}

    static void releaseStatics() {}

    private int getMetaXAt(int frame, int index) {
        return getMetaX(frameBase[frame] + index);
    }

    private int getMetaYAt(int frame, int index) {
        return getMetaY(frameBase[frame] + index);
    }

    private Object getFrameBuffer(int group, int palette) {
        int[] colors = null;
        int slot = 0;
        if (palette >= 0 && palette < paletteCount) {
            if (EngineFlags.paletteBlocksEnabled && (formatFlags & 0x20000000) != 0
                    && !(EngineFlags.extendedFormat && (formatFlagsExtra & 0x100000) != 0)) {
                if (paletteBytes != null) {
                    int size = paletteSizes[0];
                    colors = new int[size];
                    int pos = palette * (size * 3 + 4 + (size + 4));
                    for (int i = 0; i < size; i++) {
                        colors[i] = (paletteBytes[pos] & 0xff) << 16 | (paletteBytes[pos + 1] & 0xff) << 8 | paletteBytes[pos + 2] & 0xff;
                        pos += 3;
                    }
                    int alphaPos = pos + 4;
                    while (slot < size) {
                        int rgb = colors[slot];
                        colors[slot] = (paletteBytes[alphaPos] & 0xff) << 24 | rgb;
                        slot++;
                        alphaPos++;
                    }
                }
            } else if (paletteTable != null && palette < paletteTable[group].length) {
                colors = paletteTable[group][palette];
            }
        }
        return colors;
    }

    static void allocateFrameOwners(int ownerIndex, int size) {
        if (EngineFlags.ownerTables) {
            frameOwnerCounts[ownerIndex] = size;
            frameOwnerIds[ownerIndex] = new int[size];
            owners[ownerIndex] = new SpriteSet[size];
            for (int i = 0; i < frameOwnerIds[ownerIndex].length; i++) {
                frameOwnerIds[ownerIndex][i] = -1;
            }
        }
    }

    private void ensureFrameModes(int length) {
        if (frameModes == null) {
            frameModes = new byte[length];
            for (int i = 0; i < length; i++) {
                frameModes[i] = 0;
            }
        }
        if (frameColors == null) {
            frameColors = new int[length];
        }
    }

    final int getFrameIndex(int frame) {
        return EngineFlags.wideFrameIndex && (formatFlags & 0x800) != 0 ? (int) frameIndexWide[frame] : frameIndexBytes[frame] & 0xff;
    }

    private int getAnimOffsetX(int index) {
        return EngineFlags.wideFrameData && (formatFlags & 0x40000) != 0 ? (int) animOffsetXWide[index] : (int) animOffsetX[index];
    }

    private int getAnimOffsetY(int index) {
        return EngineFlags.wideFrameData && (formatFlags & 0x40000) != 0 ? (int) animOffsetYWide[index] : (int) animOffsetY[index];
    }

    final int getFrameOffsetX(int frame) {
        int value;
        if (EngineFlags.packedBounds) {
            value = (formatFlags & 0x400) == 0 && (statusFlags & 4) == 0 ? (int) frameBoundsBytes[frame << 2] : (int) frameBoundsShorts[frame << 2];
        } else {
            getFrameBounds(boundsScratch, frame, 0, 0, 0, false);
            value = boundsScratch[0];
        }
        return value;
    }

    final int getFrameOffsetY(int frame) {
        int value;
        if (EngineFlags.packedBounds) {
            value = (formatFlags & 0x400) == 0 && (statusFlags & 4) == 0 ? (int) frameBoundsBytes[(frame << 2) + 1] : (int) frameBoundsShorts[(frame << 2) + 1];
        } else {
            getFrameBounds(boundsScratch, frame, 0, 0, 0, false);
            value = boundsScratch[1];
        }
        return value;
    }

    final int getFrameSpan(int frame) {
        return EngineFlags.frameRectsEnabled && frameOffsetTable != null ? frameOffsetTable[frame + 1] - frameOffsetTable[frame] : 0;
    }

    final boolean hasFrame(int palette) {
        return palette >= 0 && frames != null && palette < frames.length && frames[palette] != null;
    }

    final void setOwnerIndex(int ownerIndex) {
        if (EngineFlags.ownerTables) {
            this.ownerIndex = ownerIndex;
            if (frames == null) {
                frames = new GLTexture[paletteCount][];
                for (int i = 0; i < paletteCount; i++) {
                    frames[i] = new GLTexture[frameTotal];
                }
            }
        }
    }

    final void resetCharSpacing(int unused) {
        charSpacing = 1;
    }

    final void setPalette(int palette) {
        if (palette < paletteCount && palette >= 0) {
            this.currentPalette = palette;
            if (EngineFlags.fontRendererMode && fontMode && fontRenderer != null && fontColors != null && (palette << 1) + 1 < fontColors.length) {
                fontRenderer.selectPalette(this.currentPalette);
                fontRenderer.setColor(fontColors[palette << 1]);
                fontRenderer.setOutlineColor(fontColors[(palette << 1) + 1]);
            }
        }
    }

    final int getFrameIndexRaw(int frame) {
        return EngineFlags.wideFrameIndex && (formatFlags & 0x800) != 0 ? (int) frameIndexWide[frame] : frameIndexBytes[frame] & 0xff;
    }

    final int getAnimFrameTicks(int anim, int index) {
        return animFrameTicks[frameStartIndex[anim] + index] & 0xff;
    }

    final void readFrameMeta(int frame, int index, int[] out, int unused) {
        if (EngineFlags.frameRectsEnabled && frameOffsetTable != null && out != null) {
            short start = frameOffsetTable[frame];
            int count = frameOffsetTable[frame + 1] - start;
            if (count > 0 && index < count) {
                int pos = start + index << 2;
                if (EngineFlags.wideMeta && (formatFlags & 0x400) != 0) {
                    if (this.metaShorts != null) {
                        out[0] = this.metaShorts[pos];
                        out[1] = this.metaShorts[pos + 1];
                        out[2] = this.metaShorts[pos + 2] & 0xffff;
                        out[3] = this.metaShorts[pos + 3] & 0xffff;
                    }
                } else if (this.metaBytes != null) {
                    out[0] = this.metaBytes[pos];
                    out[1] = this.metaBytes[pos + 1];
                    out[2] = this.metaBytes[pos + 2] & 0xff;
                    out[3] = this.metaBytes[pos + 3] & 0xff;
                }
            } else {
                out[0] = 0;
                out[1] = 0;
                out[2] = 0;
                out[3] = 0;
            }
        }
    }

    final void drawFrameSimple(Graphics g, int frame, float x, float y, int flags) {
        drawFrames(g, frame, x, y, flags);
    }

    /** Draws a frame at zoom percent through GLLib's scale effect (13). */
    final void drawFrameScaled(Graphics g, int frame, float x, float y, int flags, int zoom) {
        GLLib.enableEffect(GLLib.EFFECT_SCALE, false);
        GLLib.stateParams[GLLib.EFFECT_SCALE][1] = zoom;
        drawFrames(g, frame, x, y, flags);
        GLLib.disableEffect(GLLib.EFFECT_SCALE, false);
    }

    final void drawFrameWith(Graphics g, int frame, float x, float y, int flags, int width, int height) {
        boundsScratch[0] = width;
        boundsScratch[1] = height;
        drawFrame(g, frame, x, y, flags, boundsScratch);
    }

    final void drawFrameRotated(Graphics g, int anim, int index, int x, int y, int flags) {
        int pos = frameStartIndex[anim] + index;
        int frame = animFrameIds[pos] & 0xff;
        int offX = getAnimOffsetX(pos);
        int offY = getAnimOffsetY(pos);
        int drawFlags = frameFlags[pos] & 0xf;
        if ((flags & 1) != 0) {
            drawFlags = drawFlags & ~7 | mirrorXMap[drawFlags & 7];
            offX = -offX;
        }
        if ((flags & 2) != 0) {
            drawFlags = drawFlags & ~7 | mirrorYMap[drawFlags & 7];
            offY = -offY;
        }
        int dx;
        int dy;
        if ((flags & 4) != 0) {
            drawFlags = drawFlags & ~7 | transposeMap[drawFlags & 7];
            dx = -offY;
            dy = offX;
        } else {
            dx = offX;
            dy = offY;
        }
        if (EngineFlags.scaleEnabled && (GLLib.stateFlags & 0x2000) != 0 && GLLib.stateParams[GLLib.EFFECT_SCALE][5] == 0) {
            int scaleX = GLLib.getScaleX();
            int scaleY = GLLib.getScaleY();
            dx = dx * scaleX / 100;
            dy = dy * scaleY / 100;
        }
        drawFrameSimple(g, frame, dx + x, dy + y, drawFlags);
    }

    final void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawStringInternal(g, text, x, y, anchor, true);
    }

    final void drawWrappedString(Graphics g, String text, short[] lines, int x, int y, int unusedA, int maxLines, int anchor, int unusedB, boolean bottomUp) {
        short lineCount = lines[0];
        if (maxLines == -1) {
            maxLines = lineCount;
        }
        if (maxLines > lineCount) {
            maxLines = lineCount;
        }
        int totalHeight = getSliceWidth(lines, 0);
        for (int i = 1; i < maxLines; i++) {
            totalHeight += getSliceWidth(lines, i) + getLineSpacingScaled();
        }
        if ((anchor & 0x20) != 0) {
            y -= totalHeight;
        } else if ((anchor & 2) != 0) {
            y -= totalHeight >> 1;
        }
        savedPaletteIndex = currentPalette;
        boolean savedItalic = this.italicOn;
        boolean savedUnderline = this.underlineOn;
        int viewTop = GLLib.viewTop;
        int viewBottom = GLLib.viewHeight + viewTop;
        int minY = viewTop - totalHeight;
        int maxY = viewBottom + totalHeight;
        if (bottomUp) {
            int line = lineCount - 1;
            int drawn = 0;
            while (line >= 0 && drawn <= maxLines - 1) {
                textStart = line > 0 ? getSliceX(lines, line - 1) : 0;
                textEnd = getSliceX(lines, line);
                if (textStart < text.length() && text.charAt(textStart) == '\n') {
                    textStart++;
                }
                int nextY = y + (getLineSpacingScaled() + getSliceWidth(lines, line));
                visible: {
                    if (y >= minY) {
                        if (y > maxY) {
                            break;
                        }
                        if (EngineFlags.fontRendererMode && fontMode) {
                            if (y < 0) {
                                break visible;
                            }
                            if (y > clipLimit) {
                                break;
                            }
                        }
                        int lineX;
                        if ((anchor & 0x2b) != 0) {
                            if (EngineFlags.scaleEnabled && scale >= 0) {
                                if ((anchor & 8) != 0) {
                                    lineX = x - (getSliceY(lines, line) * scale >> 8);
                                } else if ((anchor & 1) != 0) {
                                    lineX = x - (getSliceY(lines, line) * scale >> 9);
                                } else {
                                    lineX = x;
                                }
                            } else if ((anchor & 8) != 0) {
                                lineX = x - getSliceY(lines, line);
                            } else if ((anchor & 1) != 0) {
                                lineX = x - (getSliceY(lines, line) >> 1);
                            } else {
                                lineX = x;
                            }
                        } else {
                            lineX = x;
                        }
                        if (EngineFlags.extendedStride) {
                            int style = getSliceHeight(lines, line);
                            this.italicOn = (style & 0x1000) != 0;
                            this.underlineOn = (style & 0x2000) != 0;
                            setPalette(style & 0xfff);
                        }
                        drawStringInternal(g, text, lineX, y, 0, false);
                    }
                }
                line--;
                drawn++;
                y = nextY;
            }
        } else {
            int drawn = 0;
            for (int line = 0; line < lineCount && drawn <= maxLines - 1; line++, drawn++) {
                textStart = line > 0 ? getSliceX(lines, line - 1) : 0;
                textEnd = getSliceX(lines, line);
                if (textStart < text.length() && text.charAt(textStart) == '\n') {
                    textStart++;
                }
                y += line == 0 ? getSliceWidth(lines, line) - baseHeight : getLineSpacingScaled() + getSliceWidth(lines, line);
                if (y >= minY) {
                    if (y > maxY) {
                        break;
                    }
                    if (EngineFlags.fontRendererMode && fontMode) {
                        if (y < 0) {
                            continue;
                        }
                        if (y > clipLimit) {
                            break;
                        }
                    }
                    int lineX;
                    if ((anchor & 0x2b) != 0) {
                        if (EngineFlags.scaleEnabled && scale >= 0) {
                            if ((anchor & 8) != 0) {
                                lineX = x - (getSliceY(lines, line) * scale >> 8);
                            } else if ((anchor & 1) != 0) {
                                lineX = x - (getSliceY(lines, line) * scale >> 9);
                            } else {
                                lineX = x;
                            }
                        } else if ((anchor & 8) != 0) {
                            lineX = x - getSliceY(lines, line);
                        } else if ((anchor & 1) != 0) {
                            lineX = x - (getSliceY(lines, line) >> 1);
                        } else {
                            lineX = x;
                        }
                    } else {
                        lineX = x;
                    }
                    if (EngineFlags.extendedStride) {
                        int style = getSliceHeight(lines, line);
                        this.italicOn = (style & 0x1000) != 0;
                        this.underlineOn = (style & 0x2000) != 0;
                        setPalette(style & 0xfff);
                    }
                    drawStringInternal(g, text, lineX, y, 0, false);
                }
            }
        }
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        currentPalette = savedPaletteIndex;
        if (EngineFlags.extendedStride) {
            this.italicOn = savedItalic;
            this.underlineOn = savedUnderline;
        }
    }

    final void measureString(String text, char[] chars) {
        if (text != null || chars != null) {
            maxLineWidth = 0;
            textHeight = getLineHeight();
            boolean fromString = text != null;
            int index;
            if (SpriteSet.textStart >= 0) {
                index = SpriteSet.textStart;
            } else {
                index = 0;
            }
            int end = fromString ? textEnd >= 0 ? textEnd : text.length() : textEnd >= 0 ? textEnd : chars.length;
            boolean italic = this.italicOn;
            int width = 0;
            for (; index < end; index++) {
                char ch;
                if (fromString) {
                    ch = text.charAt(index);
                } else {
                    ch = chars[index];
                }
                if (EngineFlags.escapeCodes && ch == '\\') {
                    index++;
                    if ((fromString ? text.charAt(index) : chars[index]) == '^') {
                        italic = !italic;
                    }
                } else {
                    int glyph;
                    if (ch > ' ') {
                        boolean rendererMode = EngineFlags.fontRendererMode;
                        if (EngineFlags.glyphMapped) {
                            glyph = charToGlyph(ch);
                        } else {
                            glyph = charFrameMap[ch] & 0xff;
                        }
                    } else {
                        if (ch == ' ' || EngineFlags.fontRendererMode && fontMode && ch == separatorChar || EngineFlags.separatorEnabled && ch == separatorChar) {
                            if (!EngineFlags.separatorEnabled && !EngineFlags.fontRendererMode || ch == ' ') {
                                width = getSpaceWidthScaled() + width;
                            }
                            if (EngineFlags.glyphMapped) {}
                            continue;
                        }
                        if (ch == ' ') {
                            width += getSpaceWidthScaled();
                            if (EngineFlags.glyphMapped) {}
                            continue;
                        }
                        if (ch == '\n') {
                            if (width > maxLineWidth) {
                                maxLineWidth = width;
                            }
                            textHeight += getLineSpacingScaled() + getLineHeight();
                            width = 0;
                            continue;
                        }
                        if (ch == '\u0001') {
                            index++;
                            continue;
                        }
                        if (ch != '\u0002') {
                            continue;
                        }
                        index++;
                        if (fromString) {
                            glyph = text.charAt(index);
                        } else {
                            glyph = chars[index];
                        }
                    }
                    if (EngineFlags.glyphMapped) {
                        width = EngineFlags.fontRendererMode && fontMode ? getCharWidth(fromString ? (int) text.charAt(index) : (int) chars[index]) + getCharSpacing() + width
                                : getCharWidth(glyph) + getCharSpacing() + width;
                        Math.abs(0);
                    } else if (EngineFlags.fontRendererMode && fontMode) {
                        width += getCharWidth(fromString ? (int) text.charAt(index) : (int) chars[index]) + getCharSpacing();
                    } else {
                        width += getCharWidth(glyph) + getCharSpacing();
                    }
                    if (italic) {
                        width++;
                    }
                }
            }
            if (width > maxLineWidth) {
                maxLineWidth = width;
            }
            if (EngineFlags.glyphMapped) {
                if (maxLineWidth > 0) {
                    maxLineWidth -= getCharSpacing();
                }
            } else if (maxLineWidth > 0) {
                maxLineWidth -= getCharSpacing();
            }
        }
    }

    final void getFrameRect(int[] rect, int frame, int x, int y, int flags) {
        computeBounds(rect, frame, x, y, flags, false, false);
    }

    // Splits text into lines; entry 0 is the line count, then per line: end index, width, height (and style).
    final short[] wrapText(String text, int maxWidth, boolean breakAnywhere) {
        if (SpriteSet.layoutBuffer == null) {
            SpriteSet.layoutBuffer = new short[EngineFlags.layoutBufferSize];
        }
        int length = text.length();
        short pos = 1;
        int lineHeight = this.baseHeight;
        short[] result;
        if (EngineFlags.fontRendererMode && EngineFlags.rendererWrapMode && fontMode && breakAnywhere) {
            boolean italic = this.italicOn;
            boolean underline = this.underlineOn;
            int palette = this.currentPalette;
            int style = 0;
            if (EngineFlags.extendedStride) {
                style = (underline ? 8192 : 0) | (palette & 0xfff | (italic ? 4096 : 0));
            }
            short fontPos = 1;
            short lineWidth = 0;
            for (int i = 0; i < length; i++) {
                char ch = text.charAt(i);
                int charWidth = getCharWidth(charToGlyph(ch));
                int charHeight = getGlyphHeight(charToGlyph(ch));
                if (lineHeight >= charHeight) {
                    charHeight = lineHeight;
                }
                if (ch == '\n') {
                    SpriteSet.layoutBuffer[fontPos++] = (short) i;
                    SpriteSet.layoutBuffer[fontPos++] = lineWidth;
                    SpriteSet.layoutBuffer[fontPos++] = (short) charHeight;
                    if (EngineFlags.extendedStride) {
                        SpriteSet.layoutBuffer[fontPos++] = (short) style;
                        style = (underline ? 8192 : 0) | (palette & 0xfff | (italic ? 4096 : 0));
                    }
                    lineWidth = 0;
                    lineHeight = this.baseHeight;
                } else if (EngineFlags.escapeCodes && ch == '\\') {
                    i++;
                    char code = text.charAt(i);
                    if (code == '^') {
                        italic = !italic;
                        lineHeight = charHeight;
                    } else {
                        int newPalette;
                        if (EngineFlags.extendedStride) {
                            if (code == '_') {
                                lineHeight = charHeight;
                                underline = !underline;
                                continue;
                            }
                            newPalette = (code & 0xff) - 48;
                            if (newPalette >= paletteCount) {
                                newPalette = palette;
                            }
                        } else {
                            newPalette = palette;
                        }
                        palette = newPalette;
                        lineHeight = charHeight;
                    }
                } else {
                    lineWidth = (short) (getCharSpacing() + charWidth + lineWidth);
                    if (lineWidth > maxWidth) {
                        SpriteSet.layoutBuffer[fontPos++] = (short) i;
                        SpriteSet.layoutBuffer[fontPos++] = (short) (lineWidth - charWidth - getCharSpacing());
                        SpriteSet.layoutBuffer[fontPos++] = (short) charHeight;
                        if (EngineFlags.extendedStride) {
                            SpriteSet.layoutBuffer[fontPos++] = (short) style;
                            style = (underline ? 8192 : 0) | (palette & 0xfff | (italic ? 4096 : 0));
                        }
                        lineHeight = this.baseHeight;
                        i--;
                        lineWidth = 0;
                    } else {
                        lineHeight = charHeight;
                    }
                }
            }
            SpriteSet.layoutBuffer[fontPos++] = (short) length;
            SpriteSet.layoutBuffer[fontPos++] = lineWidth;
            SpriteSet.layoutBuffer[fontPos++] = (short) lineHeight;
            if (EngineFlags.extendedStride) {
                SpriteSet.layoutBuffer[fontPos] = (short) style;
                fontPos++;
            }
            SpriteSet.layoutBuffer[0] = (short) (fontPos / (EngineFlags.extendedStride ? 4 : 3));
            result = SpriteSet.layoutBuffer;
        } else {
            int lastBreak = 0;
            boolean italic = this.italicOn;
            boolean underline = this.underlineOn;
            int palette = this.currentPalette;
            int afterSpace = 0;
            short wordWidth = 0;
            boolean lineItalic = this.italicOn;
            boolean lineUnderline = this.underlineOn;
            int linePalette = this.currentPalette;
            int style = EngineFlags.extendedStride ? (lineUnderline ? 8192 : 0) | (linePalette & 0xfff | (lineItalic ? 4096 : 0)) : 0;
            short lineWidth = 0;
            for (int i = 0; i < length; i++) {
                char ch = text.charAt(i);
                int charWidth = getCharWidth(charToGlyph(ch));
                int charHeight = getGlyphHeight(charToGlyph(ch));
                if (lineHeight >= charHeight) {
                    charHeight = lineHeight;
                }
                if (ch != ' ' && (!EngineFlags.fontRendererMode || !fontMode || ch != separatorChar) && (!EngineFlags.separatorEnabled || ch != separatorChar)) {
                    if (EngineFlags.escapeCodes && ch == '\\') {
                        i++;
                        char code = text.charAt(i);
                        if (code == '^') {
                            lineItalic = !lineItalic;
                            lineHeight = charHeight;
                        } else {
                            if (EngineFlags.extendedStride) {
                                if (code == '_') {
                                    lineUnderline = !lineUnderline;
                                    lineHeight = charHeight;
                                    continue;
                                }
                                int newPalette = (code & 0xff) - 48;
                                if (newPalette < paletteCount) {
                                    linePalette = newPalette;
                                }
                            }
                            lineHeight = charHeight;
                        }
                    } else if (ch == '\n') {
                        SpriteSet.layoutBuffer[pos++] = (short) i;
                        SpriteSet.layoutBuffer[pos++] = lineWidth;
                        SpriteSet.layoutBuffer[pos++] = (short) charHeight;
                        short breakAt = (short) i;
                        wordWidth = 0;
                        lineHeight = this.baseHeight;
                        if (EngineFlags.extendedStride) {
                            SpriteSet.layoutBuffer[pos] = (short) style;
                            style = linePalette & 0xfff | (lineItalic ? 4096 : 0) | (lineUnderline ? 8192 : 0);
                            pos++;
                        }
                        lastBreak = breakAt;
                        lineWidth = 0;
                    } else {
                        if (ch < ' ') {
                            if (ch == '\u0001') {
                                i++;
                                lineHeight = charHeight;
                                continue;
                            }
                            if (ch != '\u0002') {
                                lineHeight = charHeight;
                                continue;
                            }
                            i++;
                            text.charAt(i);
                        } else if (EngineFlags.glyphMapped) {
                            charToGlyph(ch);
                        }
                        int advance;
                        if (EngineFlags.glyphMapped) {
                            if (EngineFlags.fontRendererMode && fontMode) {
                                advance = getCharSpacing() + charWidth;
                            } else {
                                getIndexCount();
                                advance = getCharSpacing() + charWidth;
                            }
                        } else if (EngineFlags.fontRendererMode && fontMode) {
                            advance = getCharSpacing() + charWidth;
                        } else {
                            getFrameIndex(0);
                            advance = getCharSpacing() + charWidth;
                        }
                        if (lineItalic) {
                            advance++;
                        }
                        wordWidth = (short) ((short) advance + wordWidth);
                        lineWidth += (short) advance;
                        if (lineWidth > maxWidth) {
                            int breakInWord;
                            if (!breakAnywhere && afterSpace != 0) {
                                breakInWord = 0;
                            } else {
                                breakInWord = 1;
                            }
                            if (breakInWord != 0) {
                                i = (short) (i - 1);
                                lineWidth -= (short) advance;
                            } else {
                                i = lastBreak;
                            }
                            for (int k = i; k >= 0 && (text.charAt(k) == ' ' || text.charAt(k) == '\n'
                                    || EngineFlags.fontRendererMode && fontMode && text.charAt(k) == separatorChar || EngineFlags.separatorEnabled && text.charAt(k) == separatorChar); k--) {
                                if (!EngineFlags.separatorEnabled && !EngineFlags.fontRendererMode || text.charAt(k) == ' ') {
                                    lineWidth -= (short) getSpaceWidthScaled();
                                }
                            }
                            if (breakInWord != 0) {
                                wordWidth = 0;
                                palette = linePalette;
                                underline = lineUnderline;
                            } else {
                                lineItalic = italic;
                            }
                            if (text.charAt(i) != '\n') {
                                SpriteSet.layoutBuffer[pos++] = (short) (i + 1);
                                SpriteSet.layoutBuffer[pos++] = (short) (lineWidth - wordWidth);
                                SpriteSet.layoutBuffer[pos++] = (short) charHeight;
                            }
                            if (EngineFlags.extendedStride) {
                                SpriteSet.layoutBuffer[pos] = (short) style;
                                style = (underline ? 8192 : 0) | (palette & 0xfff | (lineItalic ? 4096 : 0));
                                lineUnderline = underline;
                                pos++;
                                linePalette = palette;
                            }
                            lineHeight = this.baseHeight;
                            lineWidth = 0;
                            italic = lineItalic;
                            afterSpace = 0;
                            lastBreak = i;
                        } else {
                            lineHeight = charHeight;
                        }
                    }
                } else {
                    if (!EngineFlags.separatorEnabled && !EngineFlags.fontRendererMode || ch == ' ') {
                        lineWidth += (short) getSpaceWidthScaled();
                    }
                    short spaceAt = (short) i;
                    if (EngineFlags.extendedStride) {
                        palette = linePalette;
                        underline = lineUnderline;
                    }
                    if (lineWidth > maxWidth && !breakAnywhere) {
                        for (int k = spaceAt; k >= 0 && (text.charAt(k) == ' ' || EngineFlags.fontRendererMode && fontMode && text.charAt(k) == separatorChar
                                || EngineFlags.separatorEnabled && text.charAt(k) == separatorChar); k--) {
                            if (!EngineFlags.separatorEnabled && !EngineFlags.fontRendererMode || text.charAt(k) == ' ') {
                                lineWidth -= (short) getSpaceWidthScaled();
                            }
                        }
                        for (; spaceAt < length && (text.charAt(spaceAt) == ' ' || EngineFlags.fontRendererMode && fontMode && text.charAt(spaceAt) == separatorChar
                                || EngineFlags.separatorEnabled && text.charAt(spaceAt) == separatorChar); spaceAt++) {}
                        i = (short) (spaceAt - 1);
                        SpriteSet.layoutBuffer[pos++] = (short) (i + 1);
                        SpriteSet.layoutBuffer[pos++] = lineWidth;
                        SpriteSet.layoutBuffer[pos++] = (short) charHeight;
                        if (EngineFlags.extendedStride) {
                            SpriteSet.layoutBuffer[pos] = (short) style;
                            style = (underline ? 8192 : 0) | (palette & 0xfff | (lineItalic ? 4096 : 0));
                            linePalette = palette;
                            pos++;
                            lineUnderline = underline;
                        }
                        lineHeight = this.baseHeight;
                        lineWidth = 0;
                        wordWidth = 0;
                        afterSpace = 0;
                        italic = lineItalic;
                        lastBreak = i;
                    } else {
                        wordWidth = 0;
                        lastBreak = spaceAt;
                        italic = lineItalic;
                        afterSpace = 1;
                        lineHeight = charHeight;
                    }
                }
            }
            SpriteSet.layoutBuffer[pos++] = (short) length;
            SpriteSet.layoutBuffer[pos++] = lineWidth;
            SpriteSet.layoutBuffer[pos++] = (short) lineHeight;
            short total;
            if (EngineFlags.extendedStride) {
                SpriteSet.layoutBuffer[pos] = (short) style;
                total = (short) (pos + 1);
            } else {
                total = pos;
            }
            SpriteSet.layoutBuffer[0] = (short) (total / (EngineFlags.extendedStride ? 4 : 3));
            result = SpriteSet.layoutBuffer;
        }
        return result;
    }

    final void initFont(String fontName) {
        fontMode = true;
        fontRenderer = new BitmapFont(fontName);
        computeSpaceWidth();
        baseHeight = EngineFlags.fontRendererMode && fontMode ? fontRenderer.getGlyphSize()
                : EngineFlags.glyphMapped ? -getMetaYAt(0, 0) + getMetaYAt(0, 1)
                : EngineFlags.wideBounds ? frameHeightsWide[0] & 0xffff : frameHeights[0] & 0xff;
        computeLineSpacing();
        computeCharSpacing();
        clipStart = 0;
        clipLimit = GLLib.screenHeight;
    }

    final int getFrameIdAt(int frame, int index) {
        return getFrameId(getFrameBase(frame, index));
    }

    final void drawFrames(Graphics g, int frame, float x, float y, int flags) {
        int count = getFrameIndex(frame);
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                drawFrameAt(g, frame, i, x, y, flags);
            }
        }
    }

    final void drawShadow(Graphics g, int frame, int x, int y, int unused, int color) {
        if (EngineFlags.scaleEnabled) {
            GLLib.enableEffect(GLLib.EFFECT_SCALE, false);
            GLLib.setTintColor(color);
            drawFrameSimple(g, frame, x, y, 0);
            GLLib.disableEffect(GLLib.EFFECT_SCALE, false);
        }
    }

    final void loadRemapTable(int[] remapData) {
        if (!EngineFlags.fontRendererMode || !fontMode) {
            if (EngineFlags.glyphMapped && EngineFlags.remapEnabled) {
                remapTableSize = remapData[0];
                remapTable = new int[remapTableSize][];
                int pos = 1;
                for (int row = 0; row < remapTableSize; row++) {
                    remapTable[row] = new int[2];
                    remapTable[row][0] = remapData[pos++];
                    remapTable[row][1] = remapData[pos++];
                }
                while (pos < remapData.length) {
                    int row = remapData[pos++];
                    int extra = remapData[pos++];
                    int[] entries = new int[(extra << 1) + 2];
                    entries[0] = remapTable[row][0];
                    entries[1] = remapTable[row][1];
                    for (int k = 0; k < extra; k++) {
                        entries[(k << 1) + 2] = remapData[pos++];
                        entries[(k << 1) + 3] = remapData[pos++];
                    }
                    remapTable[row] = entries;
                }
                if (EngineFlags.fontRendererMode && fontMode) {
                    originOffset = 0;
                    computeLineSpacing();
                    computeSpaceWidth();
                    computeCharSpacing();
                } else {
                    originOffset = -getMetaYAt(0, 0);
                    baseHeight = getMetaYAt(0, 1) + originOffset;
                    computeLineSpacing();
                    computeSpaceWidth();
                }
            } else {
                boolean glyphMapped = EngineFlags.glyphMapped;
                boolean remapEnabled = EngineFlags.remapEnabled;
            }
        }
    }

    final int getRotationAt(int frame, int index) {
        return getRotation(getFrameBase(frame, index));
    }

    final void loadFromBytes(byte[] data, int unused) {
        if (data != null) {
            try {
                if (!EngineFlags.gcDisabled && autoGc) {
                    System.gc();
                }
                formatFlags = (data[2] & 0xff) + ((data[3] & 0xff) << 8) + ((data[4] & 0xff) << 16) + ((data[5] & 0xff) << 24);
                int pos = 6;
                if (EngineFlags.extendedFormat && (formatFlags & 0x400000) != 0) {
                    formatFlagsExtra = (data[6] & 0xff) + ((data[7] & 0xff) << 8) + ((data[8] & 0xff) << 16) + ((data[9] & 0xff) << 24);
                    pos = 10;
                }
                frameTotal = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (frameTotal > 0) {
                    if (EngineFlags.shortFrameOffsets && (formatFlags & 0x20) != 0) {
                        this.frameOffsetXShort = new short[frameTotal];
                        this.frameOffsetYShort = new short[frameTotal];
                    } else if (EngineFlags.byteFrameOffsets && (formatFlags & 2) != 0) {
                        this.frameOffsetXByte = new byte[frameTotal];
                        this.frameOffsetYByte = new byte[frameTotal];
                    }
                    if (EngineFlags.wideBounds) {
                        this.frameWidthsWide = new short[frameTotal];
                        this.frameHeightsWide = new short[frameTotal];
                    } else {
                        this.frameWidths = new byte[frameTotal];
                        this.frameHeights = new byte[frameTotal];
                    }
                    if (EngineFlags.frameColorsEnabled && (formatFlags & 4) != 0) {
                        frameTextureIndex = new byte[frameTotal];
                    }
                    int hasColor = 0;
                    int hasOffset = 0;
                    int hasSize = 0;
                    short[][] params = null;
                    int paramTotal = 0;
                    int paramFrames = 0;
                    for (int frame = 0; frame < frameTotal; frame++) {
                        int hasArc;
                        int hasTriangle;
                        int hasGradient;
                        // A leading marker byte selects a textured frame (0) or a primitive shape.
                        if (EngineFlags.frameColorsEnabled) {
                            int marker = data[pos] & 0xff;
                            if (marker == 0) {
                                pos++;
                                if ((formatFlags & 4) != 0) {
                                    frameTextureIndex[frame] = data[pos];
                                    pos++;
                                }
                                hasOffset = 1;
                                hasColor = 0;
                                hasArc = 0;
                                hasTriangle = 0;
                                hasGradient = 0;
                                hasSize = 1;
                            } else if (marker == 255) {
                                ensureFrameModes(frameTotal);
                                frameModes[frame] = 1;
                                hasOffset = 0;
                                hasColor = 1;
                                hasArc = 0;
                                hasTriangle = 0;
                                hasGradient = 0;
                                pos++;
                                hasSize = 1;
                            } else if (marker == 254) {
                                ensureFrameModes(frameTotal);
                                frameModes[frame] = 2;
                                hasOffset = 0;
                                hasColor = 1;
                                hasArc = 0;
                                hasTriangle = 0;
                                hasGradient = 0;
                                pos++;
                                hasSize = 1;
                            } else if (marker == 253) {
                                ensureFrameModes(frameTotal);
                                frameModes[frame] = 5;
                                hasOffset = 0;
                                hasColor = 0;
                                hasArc = 0;
                                hasTriangle = 0;
                                hasGradient = 0;
                                pos++;
                                hasSize = 1;
                            } else if (marker == 252) {
                                ensureFrameModes(frameTotal);
                                frameModes[frame] = 3;
                                hasOffset = 0;
                                hasColor = 1;
                                hasArc = 1;
                                hasTriangle = 0;
                                hasGradient = 0;
                                pos++;
                                hasSize = 1;
                            } else if (marker == 251) {
                                ensureFrameModes(frameTotal);
                                frameModes[frame] = 4;
                                hasOffset = 0;
                                hasColor = 1;
                                hasArc = 1;
                                hasTriangle = 0;
                                hasGradient = 0;
                                pos++;
                                hasSize = 1;
                            } else if (marker == 250) {
                                ensureFrameModes(frameTotal);
                                frameModes[frame] = 6;
                                hasOffset = 0;
                                hasColor = 1;
                                hasArc = 0;
                                hasTriangle = 1;
                                hasGradient = 0;
                                pos++;
                                hasSize = 0;
                            } else if (marker == 249) {
                                ensureFrameModes(frameTotal);
                                frameModes[frame] = 7;
                                hasOffset = 0;
                                hasColor = 1;
                                hasArc = 0;
                                hasTriangle = 1;
                                hasGradient = 0;
                                pos++;
                                hasSize = 0;
                            } else if (marker == 248) {
                                ensureFrameModes(frameTotal);
                                frameModes[frame] = 8;
                                hasOffset = 0;
                                hasColor = 1;
                                hasArc = 0;
                                hasTriangle = 0;
                                hasGradient = 0;
                                pos++;
                                hasSize = 1;
                            } else if (marker == 247) {
                                ensureFrameModes(frameTotal);
                                frameModes[frame] = 9;
                                hasOffset = 0;
                                hasColor = 1;
                                hasArc = 0;
                                hasTriangle = 0;
                                hasGradient = 1;
                                pos++;
                                hasSize = 1;
                            } else {
                                hasArc = 0;
                                hasTriangle = 0;
                                hasGradient = 0;
                            }
                        } else if ((data[pos] & 0xff) == 0) {
                            hasOffset = 1;
                            hasColor = 0;
                            hasArc = 0;
                            hasTriangle = 0;
                            hasGradient = 0;
                            pos++;
                            hasSize = 1;
                        } else {
                            hasArc = 0;
                            hasTriangle = 0;
                            hasGradient = 0;
                        }
                        if (EngineFlags.frameColorsEnabled) {
                            if (hasColor != 0) {
                                this.frameColors[frame] = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16)
                                        + ((data[pos + 3] & 0xff) << 24);
                                pos += 4;
                            }
                            if (hasGradient != 0) {
                                if (params == null) {
                                    params = new short[frameTotal][];
                                }
                                short[] values = new short[3];
                                int packed = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16)
                                        + ((data[pos + 3] & 0xff) << 24);
                                values[0] = (short) packed;
                                values[1] = (short) (packed >> 16);
                                values[2] = data[pos + 4];
                                params[frame] = values;
                                paramFrames++;
                                paramTotal += 3;
                                pos += 5;
                            }
                        }
                        if (hasOffset != 0) {
                            if (EngineFlags.shortFrameOffsets && (formatFlags & 0x20) != 0) {
                                this.frameOffsetXShort[frame] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                this.frameOffsetYShort[frame] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                                pos += 4;
                            } else if (EngineFlags.byteFrameOffsets && (formatFlags & 2) != 0) {
                                this.frameOffsetXByte[frame] = data[pos];
                                this.frameOffsetYByte[frame] = data[pos + 1];
                                pos += 2;
                            }
                        }
                        if (hasSize != 0) {
                            if (EngineFlags.wideBounds) {
                                if ((formatFlags & 0x10) == 0) {
                                    this.frameWidthsWide[frame] = (short) (data[pos] & 0xff);
                                    this.frameHeightsWide[frame] = (short) (data[pos + 1] & 0xff);
                                    pos += 2;
                                } else {
                                    this.frameWidthsWide[frame] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    this.frameHeightsWide[frame] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                                    pos += 4;
                                }
                            } else {
                                this.frameWidths[frame] = data[pos];
                                this.frameHeights[frame] = data[pos + 1];
                                pos += 2;
                            }
                        }
                        if (EngineFlags.frameColorsEnabled) {
                            if (hasArc != 0) {
                                if (params == null) {
                                    params = new short[frameTotal][];
                                }
                                short[] values = new short[2];
                                values[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                values[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                                pos += 4;
                                params[frame] = values;
                                paramFrames++;
                                paramTotal += 2;
                            }
                            if (hasTriangle != 0) {
                                if (params == null) {
                                    params = new short[frameTotal][];
                                }
                                short[] values = new short[4];
                                values[0] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                values[1] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                                values[2] = (short) (((data[pos + 5] & 0xff) << 8) + (data[pos + 4] & 0xff));
                                values[3] = (short) (((data[pos + 7] & 0xff) << 8) + (data[pos + 6] & 0xff));
                                pos += 8;
                                params[frame] = values;
                                paramFrames++;
                                paramTotal += 4;
                            }
                        }
                    }
                    if (EngineFlags.frameColorsEnabled && paramFrames > 0) {
                        frameParams = new short[paramTotal];
                        frameParamIndex = new short[paramFrames << 1];
                        int entry = 0;
                        int paramPos = 0;
                        for (short frame = 0; frame < frameTotal; frame++) {
                            int valueCount;
                            if (frameModes[frame] != 3 && frameModes[frame] != 4) {
                                if (frameModes[frame] != 6 && frameModes[frame] != 7) {
                                    if (frameModes[frame] == 9) {
                                        valueCount = 3;
                                    } else {
                                        valueCount = -1;
                                    }
                                } else {
                                    valueCount = 4;
                                }
                            } else {
                                valueCount = 2;
                            }
                            if (valueCount > 0) {
                                frameParamIndex[entry << 1] = frame;
                                frameParamIndex[(entry << 1) + 1] = (short) paramPos;
                                for (int k = 0; k < valueCount; k++) {
                                    frameParams[paramPos] = params[frame][k];
                                    paramPos++;
                                    paramPos = (short) paramPos;
                                }
                                params[frame] = null;
                                entry++;
                            }
                        }
                    }
                }
                short moduleCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (moduleCount > 0) {
                    if (EngineFlags.wideFrameIds && (formatFlags & 0x100000) != 0) {
                        this.frameIdsWide = new short[moduleCount];
                    } else {
                        frameIds = new byte[moduleCount];
                    }
                    if (EngineFlags.wideMeta) {
                        this.metaXWide = new short[moduleCount];
                        this.metaYWide = new short[moduleCount];
                    } else {
                        this.metaX = new byte[moduleCount];
                        this.metaY = new byte[moduleCount];
                    }
                    frameRotations = new byte[moduleCount];
                    boolean extended = EngineFlags.extendedFormat;
                    for (int k = 0; k < moduleCount; k++) {
                        if (EngineFlags.wideFrameIds && (formatFlags & 0x100000) != 0) {
                            this.frameIdsWide[k] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                            pos += 2;
                        } else {
                            frameIds[k] = data[pos];
                            pos++;
                        }
                        if (EngineFlags.wideMeta) {
                            if ((formatFlags & 0x400) != 0) {
                                this.metaXWide[k] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                this.metaYWide[k] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                                pos += 4;
                            } else {
                                this.metaXWide[k] = data[pos];
                                this.metaYWide[k] = data[pos + 1];
                                pos += 2;
                            }
                        } else {
                            this.metaX[k] = data[pos];
                            this.metaY[k] = data[pos + 1];
                            pos += 2;
                        }
                        frameRotations[k] = data[pos];
                        boolean extendedAfter = EngineFlags.extendedFormat;
                        pos++;
                    }
                }
                if (EngineFlags.frameRectsEnabled && (formatFlags & 0x8000) != 0) {
                    short rectCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                    pos += 2;
                    if ((formatFlags & 0x400) == 0) {
                        metaBytes = new byte[rectCount << 2];
                        System.arraycopy(data, pos, metaBytes, 0, rectCount << 2);
                        pos += rectCount << 2;
                    } else {
                        this.metaShorts = new short[rectCount << 2];
                        int total = rectCount << 2;
                        for (int k = 0; k < total; k++) {
                            this.metaShorts[k] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                            pos += 2;
                        }
                    }
                }
                short frameCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (frameCount > 0) {
                    if (EngineFlags.wideFrameIndex && (formatFlags & 0x800) != 0) {
                        this.frameIndexWide = new short[frameCount];
                    } else {
                        frameIndexBytes = new byte[frameCount];
                    }
                    this.frameBase = new short[frameCount];
                    if (EngineFlags.frameRectsEnabled && (formatFlags & 0x8000) != 0) {
                        frameOffsetTable = new short[frameCount + 1];
                    }
                    short rectTotal = 0;
                    for (int k = 0; k < frameCount; k++) {
                        if (EngineFlags.wideFrameIndex && (formatFlags & 0x800) != 0) {
                            this.frameIndexWide[k] = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                            pos += 2;
                        } else {
                            frameIndexBytes[k] = data[pos];
                            pos++;
                        }
                        this.frameBase[k] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        if (EngineFlags.frameRectsEnabled && (formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0) {
                            frameOffsetTable[k] = rectTotal;
                            rectTotal += data[pos];
                            pos++;
                        }
                    }
                    if (EngineFlags.frameRectsEnabled && (formatFlags & 0x8000) != 0) {
                        frameOffsetTable[frameOffsetTable.length - 1] = rectTotal;
                    }
                    if ((formatFlags & 0x1000) == 0) {
                        if (EngineFlags.packedBounds) {
                            int total = frameCount << 2;
                            if ((formatFlags & 0x400) == 0) {
                                this.frameBoundsBytes = new byte[total];
                                for (int k = 0; k < total; k++) {
                                    this.frameBoundsBytes[k] = data[pos];
                                    pos++;
                                }
                            } else {
                                this.frameBoundsShorts = new short[total];
                                for (int k = 0; k < total; k++) {
                                    this.frameBoundsShorts[k] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                }
                            }
                        } else if ((formatFlags & 0x400) == 0) {
                            pos = (frameCount << 2) + pos;
                        } else {
                            pos = (frameCount << 3) + pos;
                        }
                    }
                }
                short animFrameCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (animFrameCount > 0) {
                    this.animFrameIds = new byte[animFrameCount];
                    this.animFrameTicks = new byte[animFrameCount];
                    if (EngineFlags.wideFrameData && (formatFlags & 0x40000) != 0) {
                        this.animOffsetXWide = new short[animFrameCount];
                        this.animOffsetYWide = new short[animFrameCount];
                    } else {
                        this.animOffsetX = new byte[animFrameCount];
                        this.animOffsetY = new byte[animFrameCount];
                    }
                    frameFlags = new byte[animFrameCount];
                    for (int k = 0; k < animFrameCount; k++) {
                        this.animFrameIds[k] = data[pos];
                        this.animFrameTicks[k] = data[pos + 1];
                        pos += 2;
                        if (EngineFlags.wideFrameData && (formatFlags & 0x40000) != 0) {
                            this.animOffsetXWide[k] = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            this.animOffsetYWide[k] = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            pos += 4;
                        } else {
                            this.animOffsetX[k] = data[pos];
                            this.animOffsetY[k] = data[pos + 1];
                            pos += 2;
                        }
                        frameFlags[k] = data[pos];
                        pos++;
                    }
                }
                short animCount = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                pos += 2;
                if (animCount > 0) {
                    this.animationData = new byte[animCount];
                    this.frameStartIndex = new short[animCount];
                    for (int k = 0; k < animCount; k++) {
                        this.animationData[k] = data[pos];
                        this.frameStartIndex[k] = (short) ((data[pos + 1] & 0xff) + ((data[pos + 2] & 0xff) << 8));
                        pos += 3;
                    }
                }
                if (frameTotal <= 0) {
                    if (!EngineFlags.gcDisabled && autoGc) {
                        System.gc();
                    }
                } else {
                    if (EngineFlags.pixelDataEnabled && (formatFlags & 0x1000000) != 0 && (formatFlags & 0x1000000) != 0 && pos < data.length) {
                        short paletteFormat = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte groups;
                        if ((formatFlags & 0x40000000) != 0) {
                            groups = data[pos];
                            pos++;
                        } else {
                            groups = 1;
                        }
                        if (paletteSizes == null) {
                            paletteSizes = new int[groups];
                        }
                        for (int group = 0; group < groups; group++) {
                            int count = data[pos] & 0xff;
                            this.paletteCount = count;
                            int colors = data[pos + 1] & 0xff;
                            if ((EngineFlags.codecRaw || EngineFlags.codecRle256) && colors == 0) {
                                colors = 256;
                            }
                            paletteSizes[group] = colors;
                            allocatePalettes(groups);
                            pos = decodePalettes(pos + 2, data, paletteFormat, colors, group);
                        }
                        compressionType = (short) (((data[pos + 1] & 0xff) << 8) + (data[pos] & 0xff));
                        pos += 2;
                        if (EngineFlags.codecRlePacked && (compressionType == 25840 || compressionType == -22976)) {
                            if (decodeMask == null) {
                                decodeMask = new int[groups];
                                bitDepthShifts = new int[groups];
                            }
                            for (int group = 0; group < groups; group++) {
                                int bits = paletteSizes[group] - 1;
                                decodeMask[group] = 1;
                                bitDepthShifts[group] = 0;
                                while (bits != 0) {
                                    bits >>= 1;
                                    decodeMask[group] <<= 1;
                                    bitDepthShifts[group]++;
                                }
                                decodeMask[group]--;
                            }
                        }
                        if (frameTotal > 0) {
                            pixelDataOffsets = new int[frameTotal];
                            int frame = 0;
                            int total = 0;
                            int scan = pos;
                            while (frame < frameTotal) {
                                int next;
                                int size;
                                if ((formatFlags & 0x80) != 0) {
                                    size = (data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8) + ((data[scan + 2] & 0xff) << 16) + ((data[scan + 3] & 0xff) << 24);
                                    next = scan + 4;
                                } else {
                                    size = (short) ((data[scan] & 0xff) + ((data[scan + 1] & 0xff) << 8));
                                    next = scan + 2;
                                }
                                pixelDataOffsets[frame] = total;
                                total += size;
                                frame++;
                                scan = next + size;
                            }
                            pixelData = new byte[total];
                            int k = 0;
                            while (k < frameTotal) {
                                int start;
                                int size;
                                if ((formatFlags & 0x80) != 0) {
                                    size = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                                    start = pos + 4;
                                } else {
                                    size = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    start = pos + 2;
                                }
                                System.arraycopy(data, start, pixelData, pixelDataOffsets != null ? pixelDataOffsets[k] : -1, size);
                                k++;
                                pos = size + start;
                            }
                        }
                    }
                    if (EngineFlags.paletteBlocksEnabled && (formatFlags & 0x20000000) != 0 && (formatFlags & 0x20000000) != 0) {
                        int next;
                        if ((formatFlags & 0x40000000) != 0) {
                            next = pos + 1;
                            paletteGroupCount = data[pos];
                            paletteGroups = new byte[paletteGroupCount][];
                        } else {
                            paletteGroupCount = 1;
                            next = pos;
                        }
                        paletteSizes = new int[paletteGroupCount];
                        paletteBlocks = new byte[paletteGroupCount][];
                        pos = next;
                        for (int group = 0; group < paletteGroupCount; group++) {
                            if ((formatFlags & 0x40000000) != 0) {
                                pos++;
                                pos = pos + 1 + 1 + 1;
                            }
                            int start;
                            int size;
                            if ((formatFlags & 0x80) != 0) {
                                size = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                                start = pos + 4;
                            } else {
                                size = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                start = pos + 2;
                            }
                            int end;
                            if ((formatFlags & 0x40000000) != 0) {
                                paletteBlocks[group] = new byte[size];
                                System.arraycopy(data, start, paletteBlocks[group], 0, size);
                                end = size + start;
                            } else {
                                pixelData = new byte[size];
                                System.arraycopy(data, start, pixelData, 0, size);
                                end = size + start;
                            }
                            this.paletteCount = data[end] & 0xff;
                            int colorsPos = end + 1;
                            int colors;
                            if ((formatFlags & 0x40000000) != 0) {
                                int tablePos = colorsPos + 1;
                                colors = data[colorsPos] & 0xff;
                                if (colors == 0) {
                                    colors = 256;
                                }
                                int rgbSize = colors * 3 + 4;
                                int alphaSize = colors + 4;
                                int blockSize = rgbSize + alphaSize;
                                paletteGroups[group] = new byte[this.paletteCount * blockSize];
                                System.arraycopy(paletteBlocks[group], 41, paletteGroups[group], 0, rgbSize);
                                System.arraycopy(paletteBlocks[group], rgbSize + 41 + 8, paletteGroups[group], rgbSize, alphaSize);
                                System.arraycopy(data, tablePos, paletteGroups[group], blockSize, (this.paletteCount - 1) * blockSize);
                                pos = (this.paletteCount - 1) * blockSize + tablePos;
                            } else {
                                int tablePos = colorsPos + 1;
                                colors = data[colorsPos] & 0xff;
                                if (colors == 0) {
                                    colors = 256;
                                }
                                int rgbSize = colors * 3 + 4;
                                int alphaSize = colors + 4;
                                int blockSize = rgbSize + alphaSize;
                                paletteBytes = new byte[this.paletteCount * blockSize];
                                System.arraycopy(pixelData, 41, paletteBytes, 0, rgbSize);
                                System.arraycopy(pixelData, rgbSize + 41 + 8, paletteBytes, rgbSize, alphaSize);
                                System.arraycopy(data, tablePos, paletteBytes, blockSize, (this.paletteCount - 1) * blockSize);
                                pos = (this.paletteCount - 1) * blockSize + tablePos;
                                int scan = rgbSize;
                                for (int pal = 0; pal < this.paletteCount; pal++) {
                                    for (int c = 0; c < colors; c++) {
                                        int alpha = paletteBytes[scan] & 0xff;
                                        if (alpha != 255 && alpha != 0) {
                                            break;
                                        }
                                        scan++;
                                    }
                                    scan += rgbSize + 4;
                                }
                            }
                            paletteSizes[group] = colors;
                        }
                    }
                    if (EngineFlags.extendedFormat && (formatFlags & 0x400000) != 0 && (formatFlagsExtra & 0x100000) != 0) {
                        short paletteFormat = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        compressionType = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                        paletteGroupCount = data[pos + 4];
                        pos += 5;
                        if (paletteSizes == null) {
                            paletteSizes = new int[paletteGroupCount];
                        }
                        paletteBlocks = new byte[paletteGroupCount][];
                        for (int group = 0; group < paletteGroupCount; group++) {
                            int count = data[pos] & 0xff;
                            if (this.paletteCount != count && group > 0) {
                                GLLib.assertFailed();
                            }
                            this.paletteCount = count;
                            if (this.paletteCount > EngineFlags.maxPaletteCount) {
                                GLLib.assertFailed();
                            }
                            int colors = data[pos + 1] & 0xff;
                            if ((EngineFlags.codecRaw || EngineFlags.codecRle256) && colors == 0) {
                                colors = 256;
                            }
                            paletteSizes[group] = colors;
                            allocatePalettes(paletteGroupCount);
                            pos = decodePalettes(pos + 2, data, paletteFormat, colors, group);
                        }
                        if (EngineFlags.codecRlePacked && (compressionType == 25840 || compressionType == -22976)) {
                            if (decodeMask == null) {
                                decodeMask = new int[paletteGroupCount];
                                bitDepthShifts = new int[paletteGroupCount];
                            }
                            for (int group = 0; group < paletteGroupCount; group++) {
                                int bits = paletteSizes[group] - 1;
                                decodeMask[group] = 1;
                                bitDepthShifts[group] = 0;
                                while (bits != 0) {
                                    bits >>= 1;
                                    decodeMask[group] <<= 1;
                                    bitDepthShifts[group]++;
                                }
                                decodeMask[group]--;
                            }
                        }
                        for (int group = 0; group < paletteGroupCount; group++) {
                            short width = (short) ((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            short height = (short) (((data[pos + 3] & 0xff) << 8) + (data[pos + 2] & 0xff));
                            int size = ((data[pos + 5] & 0xff) << 8) + (data[pos + 4] & 0xff) + ((data[pos + 6] & 0xff) << 16) + ((data[pos + 7] & 0xff) << 24);
                            int start = pos + 8;
                            int count = this.paletteCount;
                            if (frames == null) {
                                frames = new GLTexture[count][];
                            }
                            for (int pal = 0; pal < count; pal++) {
                                setPalette(pal);
                                if (frames[pal] == null) {
                                    frames[pal] = new GLTexture[frameTotal];
                                }
                                if (EngineFlags.useIntPixels && decodeRows(group, data, start, width, height)) {
                                    // Transparent pixels take the colour of the nearest opaque one (written last) to avoid dark fringes.
                                    if (EngineFlags.edgeBleedEnabled && GLLib.isFilteringEnabled()) {
                                        int[] pixels = SpriteSet.pixelBuffer;
                                        int radius = EngineFlags.edgeBleedRadius;
                                        if (radius > 0) {
                                            int total = width * height;
                                            for (int p = radius; p < total - radius; p++) {
                                                if (pixels[p] >>> 24 == 0) {
                                                    for (int d = radius; d >= 1; d--) {
                                                        if (pixels[p + d] >>> 24 != 0) {
                                                            pixels[p] = pixels[p + d] & 0xffffff;
                                                        } else if (pixels[p - d] >>> 24 != 0) {
                                                            pixels[p] = pixels[p - d] & 0xffffff;
                                                        } else if (p - d * width > 0 && pixels[p - d * width] >>> 24 != 0) {
                                                            pixels[p] = pixels[p - d * width] & 0xffffff;
                                                        } else if (d * width + p < total && pixels[d * width + p] >>> 24 != 0) {
                                                            pixels[p] = pixels[d * width + p] & 0xffffff;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    frames[pal][group] = GLTexture.fromPixels(SpriteSet.pixelBuffer, width, height);
                                }
                                totalPixelCount += width * height;
                            }
                            if (skipRawCopy) {
                                pos = start + size;
                            } else if ((formatFlags & 0x40000000) != 0) {
                                paletteBlocks[group] = new byte[size];
                                System.arraycopy(data, start, paletteBlocks[group], 0, size);
                                pos = start + size;
                            } else {
                                pixelData = new byte[size];
                                System.arraycopy(data, start, pixelData, 0, size);
                                pos = start + size;
                            }
                        }
                        setPalette(0);
                        formatFlags |= 0x20000000;
                    }
                    int count = this.paletteCount;
                    if (EngineFlags.frameRemapEnabled) {
                        activeRemap = -1;
                        if ((formatFlagsExtra & 0x20000) != 0) {
                            if (EngineFlags.frameRemapEnabled) {
                                short remapCount = GLLib.readShort(data, pos);
                                int remapPos = pos + 2;
                                frameRemap = new short[remapCount][];
                                if ((formatFlagsExtra & 0x40000) != 0) {
                                    if ((formatFlagsExtra & 0x80000) != 0) {
                                        frameRemapOffsetsWide = new short[remapCount][];
                                    } else {
                                        frameRemapOffsetsNarrow = new byte[remapCount][];
                                    }
                                }
                                for (int remap = 0; remap < remapCount; remap++) {
                                    if (frameRemap[remap] == null) {
                                        frameRemap[remap] = new short[frameTotal];
                                        for (int k = 0; k < frameTotal; k++) {
                                            frameRemap[remap][k] = (short) k;
                                        }
                                    }
                                    if ((formatFlagsExtra & 0x40000) != 0) {
                                        if ((formatFlagsExtra & 0x80000) != 0) {
                                            frameRemapOffsetsWide[remap] = new short[frameTotal << 1];
                                        } else {
                                            frameRemapOffsetsNarrow[remap] = new byte[frameTotal << 1];
                                        }
                                    }
                                    short entries = GLLib.readShort(data, remapPos);
                                    remapPos += 2;
                                    for (int e = 0; e < entries; e++) {
                                        short from = GLLib.readShort(data, remapPos);
                                        remapPos += 2;
                                        short to = GLLib.readShort(data, remapPos);
                                        remapPos += 2;
                                        frameRemap[remap][from] = to;
                                        if ((formatFlagsExtra & 0x40000) != 0) {
                                            if ((formatFlagsExtra & 0x80000) != 0) {
                                                short remapX = GLLib.readShort(data, remapPos);
                                                remapPos += 2;
                                                short remapY = GLLib.readShort(data, remapPos);
                                                remapPos += 2;
                                                frameRemapOffsetsWide[remap][from << 1] = remapX;
                                                frameRemapOffsetsWide[remap][(from << 1) + 1] = remapY;
                                            } else {
                                                frameRemapOffsetsNarrow[remap][from << 1] = data[remapPos];
                                                frameRemapOffsetsNarrow[remap][(from << 1) + 1] = data[remapPos + 1];
                                                remapPos += 2;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            frameRemap = new short[EngineFlags.remapCount][];
                        }
                    }
                    if (EngineFlags.packedBounds && (formatFlags & 0x1000) != 0) {
                        int indexCount = getIndexCount();
                        if (indexCount > 0) {
                            if ((formatFlags & 0x400) == 0 && (statusFlags & 4) == 0) {
                                this.frameBoundsBytes = new byte[indexCount << 2];
                                int out = 0;
                                for (int frame = 0; frame < indexCount; frame++) {
                                    getFrameBounds(boundsScratch, frame, 0, 0, 0, false);
                                    this.frameBoundsBytes[out++] = (byte) boundsScratch[0];
                                    this.frameBoundsBytes[out++] = (byte) boundsScratch[1];
                                    this.frameBoundsBytes[out++] = (byte) (boundsScratch[2] - boundsScratch[0]);
                                    this.frameBoundsBytes[out++] = (byte) (boundsScratch[3] - boundsScratch[1]);
                                }
                            } else {
                                this.frameBoundsShorts = new short[indexCount << 2];
                                int out = 0;
                                for (int frame = 0; frame < indexCount; frame++) {
                                    getFrameBounds(boundsScratch, frame, 0, 0, 0, false);
                                    this.frameBoundsShorts[out++] = (short) boundsScratch[0];
                                    this.frameBoundsShorts[out++] = (short) boundsScratch[1];
                                    this.frameBoundsShorts[out++] = (short) (boundsScratch[2] - boundsScratch[0]);
                                    this.frameBoundsShorts[out++] = (short) (boundsScratch[3] - boundsScratch[1]);
                                }
                            }
                        }
                    } else if ((statusFlags & 4) != 0 && EngineFlags.packedBounds) {
                        statusFlags &= ~4;
                    }
                    if (!EngineFlags.gcDisabled && autoGc) {
                        System.gc();
                    }
                }
            } catch (Exception e) {
                // Malformed data leaves the sprite partly loaded.
            }
        }
    }

    final void setFontColors(int[] colors) {
        if (EngineFlags.fontRendererMode && fontMode) {
            this.fontColors = colors;
            paletteCount = this.fontColors.length >> 1;
        }
    }

    final void releaseFrames() {
        int i = 0;
        if (frames != null) {
            for (int pal = 0; pal < frames.length; pal++) {
                if (frames[pal] != null) {
                    for (int frame = 0; frame < frames[pal].length; frame++) {
                        if (frames[pal][frame] != null) {
                            frames[pal][frame].delete();
                            frames[pal][frame] = null;
                        }
                    }
                }
            }
        }
        if (EngineFlags.shortFrameOffsets) {
            frameOffsetYShort = null;
            frameOffsetXShort = null;
        } else {
            frameOffsetXByte = null;
            frameOffsetYByte = null;
        }
        if (EngineFlags.wideBounds) {
            frameWidthsWide = null;
            frameHeightsWide = null;
        } else {
            frameWidths = null;
            frameHeights = null;
        }
        if (EngineFlags.wideFrameIds) {
            frameIdsWide = null;
        }
        frameIds = null;
        if (EngineFlags.wideFrameIndex) {
            frameIndexWide = null;
        }
        frameIndexBytes = null;
        animFrameIds = null;
        animationData = null;
        frameBase = null;
        frameBoundsBytes = null;
        frameBoundsShorts = null;
        extraBytesM = null;
        extraShortsN = null;
        metaBytes = null;
        metaShorts = null;
        frameOffsetTable = null;
        spareBytesR = null;
        frameStartIndex = null;
        spareBytesB = null;
        if (frameRemap != null) {
            for (int k = 0; k < frameRemap.length; k++) {
                frameRemap[k] = null;
            }
            frameRemap = null;
        }
        if (frameRemapOffsetsNarrow != null) {
            for (int k = 0; k < frameRemapOffsetsNarrow.length; k++) {
                frameRemapOffsetsNarrow[k] = null;
            }
            frameRemapOffsetsNarrow = null;
        }
        if (frameRemapOffsetsWide != null) {
            for (int k = 0; k < frameRemapOffsetsWide.length; k++) {
                frameRemapOffsetsWide[k] = null;
            }
            frameRemapOffsetsWide = null;
        }
        if (EngineFlags.useIntPixels && paletteTable != null) {
            for (int k = 0; k < paletteTable.length; k++) {
                paletteTable[k] = null;
            }
            paletteTable = null;
        }
        if (frames != null) {
            for (; i < frames.length; i++) {
                frames[i] = null;
            }
            frames = null;
        }
    }

    final int getAnimationCount() {
        return animationData == null ? 0 : animationData.length;
    }

    final int getIndexCount() {
        int count = 0;
        if (EngineFlags.wideFrameIndex && (formatFlags & 0x800) != 0) {
            if (frameIndexWide != null) {
                count = frameIndexWide.length;
            }
        } else if (frameIndexBytes != null) {
            count = frameIndexBytes.length;
        }
        return count;
    }

    final void releaseOwner() {
        if (EngineFlags.ownerTables && ownerIndex >= 0) {
            for (int i = 0; i < frameOwnerCounts[ownerIndex]; i++) {
                if (owners[ownerIndex][i] == this) {
                    int id = frameOwnerIds[ownerIndex][i];
                    owners[ownerIndex][i] = null;
                    frames[id >> 24][id & 0xffffff] = null;
                }
            }
        }
    }

    final int getLineSpacingScaled() {
        return EngineFlags.scaleEnabled && scale >= 0 ? lineSpacing * scale >> 8 : lineSpacing;
    }

    final int getBaselineHeight() {
        return EngineFlags.scaleEnabled && scale >= 0
                ? EngineFlags.glyphMapped ? baseHeight * scale >> 8 : EngineFlags.wideBounds ? (frameHeightsWide[0] & 0xffff) * scale >> 8 : (frameHeights[0] & 0xff) * scale >> 8
                : EngineFlags.glyphMapped ? baseHeight : EngineFlags.wideBounds ? frameHeightsWide[0] & 0xffff : frameHeights[0] & 0xff;
    }

    final int getLineHeight() {
        return EngineFlags.scaleEnabled && scale >= 0 ? baseHeight * scale >> 8 : baseHeight;
    }

    final int getCurrentPalette() {
        return currentPalette;
    }

    final int getAnimFrameId(int anim, int index) {
        int pos = frameStartIndex[anim] + index;
        return animFrameIds[pos] & 0xff;
    }

    final void setMetaX(int module, int value) {
        if (EngineFlags.wideMeta) {
            metaXWide[module] = (short) value;
        } else {
            metaX[module] = (byte) value;
        }
    }

    final void setMetaY(int module, int value) {
        if (EngineFlags.wideMeta) {
            metaYWide[module] = (short) value;
        } else {
            metaY[module] = (byte) value;
        }
    }

    final void releaseCaches(boolean unused) {
        if (EngineFlags.paletteBlocksEnabled && (formatFlags & 0x20000000) != 0) {
            paletteBytes = null;
        }
        paletteBytes = null;
        paletteTable = null;
        pixelData = null;
        pixelDataOffsets = null;
        if (!EngineFlags.gcDisabled && autoGc) {
            System.gc();
        }
    }

    final int getAnimationFrameCount(int anim) {
        return animationData[anim] & 0xff;
    }

    final int getMetaX(int module) {
        return EngineFlags.wideMeta ? (int) metaXWide[module] : (int) metaX[module];
    }

    final int getMetaY(int module) {
        return EngineFlags.wideMeta ? (int) metaYWide[module] : (int) metaY[module];
    }

    final int getFrameWidth(int frame) {
        int value;
        if (EngineFlags.packedBounds) {
            value = (formatFlags & 0x400) == 0 && (statusFlags & 4) == 0 ? frameBoundsBytes[(frame << 2) + 2] & 0xff : frameBoundsShorts[(frame << 2) + 2] & 0xffff;
        } else {
            getFrameBounds(boundsScratch, frame, 0, 0, 0, false);
            value = boundsScratch[2] - boundsScratch[0];
        }
        return value;
    }

    final int getFrameHeight(int frame) {
        int value;
        if (EngineFlags.packedBounds) {
            value = (formatFlags & 0x400) == 0 && (statusFlags & 4) == 0 ? frameBoundsBytes[(frame << 2) + 3] & 0xff : frameBoundsShorts[(frame << 2) + 3] & 0xffff;
        } else {
            getFrameBounds(boundsScratch, frame, 0, 0, 0, false);
            value = boundsScratch[3] - boundsScratch[1];
        }
        return value;
    }
}
