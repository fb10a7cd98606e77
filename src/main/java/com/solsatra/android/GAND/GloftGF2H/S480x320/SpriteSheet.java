/*
 * Loads a packed little-endian sprite resource into parallel arrays and draws from them. Modules
 * are image rectangles or vector shapes, frame cells place modules, frames group cells, and
 * animation cells place whole frames. Drawing runs drawAnimFrame, drawFrame, drawFrameAll,
 * drawCell, drawPieceSized, drawPiece, and each level folds its flip and rotate bits into those of
 * the level below. loadFrame must run before any other call, because it sets formatFlags, and
 * every accessor reads formatFlags together with GameConfig switches to pick between byte and
 * short arrays. The text routines measure, wrap and draw strings through either glyph frames or a
 * FontEngine. Bounds, text range, measured width, saved state and scratch buffers are static, so
 * they are shared by every instance.
 */
package com.solsatra.android.GAND.GloftGF2H.S480x320;

import javax.microedition.lcdui.Graphics;
import java.lang.reflect.Array;

public final class SpriteSheet {

   /**
    * Scratch pixel buffer of GameConfig.bufferSize ints, shared by all sheets; decodeRows writes a
    * whole image here and loadFrame turns it into a Texture before the next decode overwrites it.
    */
   static int[] sharedIntBuffer;
   private static short[] sharedShortBuffer;
   private static byte[] sharedByteBuffer;
   /**
    * Second scratch buffer, handed out by getSharedIntBuffer only when the caller already holds
    * sharedIntBuffer.
    */
   private static int[] tempIntBuffer;
   /**
    * Per slot, the packed ids of cached pages and the sheets that own them; detachOwner reads an
    * id's top 8 bits as a state and its low 24 bits as a page index.
    */
   private static int[][] slotOwnerIds;
   private static int[] slotCounts;
   private static SpriteSheet[][] slotOwners;
   /**
    * State to restore after text drawing: drawTextLine and drawWrappedText save currentState here,
    * and the \1 control followed by code 255 jumps back to it.
    */
   private static int savedState;
   /**
    * Set by measureText: the widest line of the last measured text, less one trailing character
    * spacing; drawTextLine uses it for right and centre anchoring.
    */
   static int maxLineWidth;
   /**
    * Set by measureText: the height of the first line plus line spacing and line height for each
    * newline.
    */
   private static int textBlockHeight;
   /**
    * Screen size copied from GameConfig when the class is initialised; later changes to GameConfig
    * are not seen here.
    */
   static int initialWidth = GameConfig.screenWidth;
   static int initialHeight = GameConfig.screenHeight;
   /**
    * Running bounds: computeBoundsFull resets them and copies them out, and drawPiece widens them
    * while measuring is nonzero.
    */
   private static int boundLeft;
   private static int boundTop;
   private static int boundRight;
   private static int boundBottom;
   private static int defaultAnchor = 0;
   /**
    * Shared result array of wrapText; each call overwrites the previous result, so callers must
    * finish with it first.
    */
   private static short[] wrapBuffer;
   private static float[] tmpFloats = new float[8];
   /**
    * Maps the low three flag bits (bit 0 flip H, bit 1 flip V, bit 2 rotate) to the transform
    * value passed to drawRegion.
    */
   private static int[] drawTransforms = new int[]{0, 2, 1, 3, 5, 7, 4, 6};
   /**
    * Orientation of a child after its parent flips horizontally; for example a child already
    * flipped H (1) becomes 0, so the two flips cancel.
    */
   private static int[] flipHMap = new int[]{1, 0, 3, 2, 6, 7, 4, 5};
   /**
    * Orientation of a child after its parent flips vertically; for example value 2 (flip V)
    * becomes 0 and value 0 becomes 2.
    */
   private static int[] flipVMap = new int[]{2, 3, 0, 1, 5, 4, 7, 6};
   /**
    * Orientation of a child after its parent rotates; used by drawCell and drawAnimFrame after the
    * H and V maps have been applied.
    */
   private static int[] flipHVMap = new int[]{4, 5, 6, 7, 3, 2, 1, 0};
   /**
    * Four-int scratch array shared by bounds queries and drawPieceSized, which stores a module's
    * width and height in its first two slots before calling drawPiece.
    */
   private static int[] frameBounds = new int[4];
   private static boolean gcEnabled = true;
   static boolean italicMode = false;
   static char separatorChar = 124;
   static boolean lineBreakMode = false;
   private static boolean frozen = false;
   private static int lastFont = -1;
   private static int lastPalette = -1;
   /**
    * When 0 or above, rangeStart and rangeEnd limit drawTextLine and measureText to that part of
    * the string, and maxChars caps the end; -1 means no limit. drawWrappedText sets them for each
    * line and resets them to -1.
    */
   private static int rangeStart = -1;
   private static int rangeEnd = -1;
   private static int maxChars = -1;
   private static int lastMode = -1;
   private static int lastCursor = -1;
   /**
    * Nonzero while computeBoundsFull draws a frame for measurement; drawPiece then only widens the
    * bound fields and draws nothing.
    */
   private static int measuring = 0;
   /**
    * Number of modules, read from the header by loadFrame; it sizes every per-module array.
    */
   private int pieceCount;
   /**
    * Source position of each module inside its texture page, held as unsigned bytes or as shorts
    * depending on format flags 2 and 32.
    */
   private byte[] pieceSrcXSmall;
   private byte[] pieceSrcYSmall;
   private short[] pieceSrcX;
   private short[] pieceSrcY;
   /**
    * Module widths and heights; GameConfig.wideModuleSizes picks the short arrays, otherwise the
    * byte arrays read as unsigned.
    */
   short[] pieceWidths;
   short[] pieceHeights;
   byte[] pieceWidthsSmall;
   byte[] pieceHeightsSmall;
   /**
    * Shape parameters packed end to end; transformIndex holds (module, start offset) pairs
    * pointing into it, and findTransform looks them up.
    */
   private short[] transformParams;
   private short[] transformIndex;
   /**
    * Cells per frame, unsigned byte or short depending on wideFrameModuleCounts and format flag
    * 2048.
    */
   private byte[] frameCellCounts;
   private short[] frameCellCountsWide;
   /**
    * Index of each frame's first cell in the cell arrays; a frame's cells are consecutive from
    * this start.
    */
   short[] frameStarts;
   /**
    * Four values per frame: left, top, width, height. Read by getFrameX, getFrameY, getFrameWidth
    * and getFrameHeight.
    */
   private byte[] boundsTableSmall;
   private short[] boundsTableWide;
   private byte[] extraBytesA;
   private short[] extraShortsA;
   private byte[] frameRects;
   private short[] frameRectsWide;
   /**
    * Prefix sums of rectangles per frame, with one extra final entry, so each frame's rectangles
    * run from starts[f] to starts[f + 1].
    */
   private short[] frameRectStarts;
   private byte[] pieceRunBytes;
   /**
    * Per cell: module index, flag byte (orientation in the low bits) and signed x/y offset
    * relative to the frame origin.
    */
   private byte[] cellIdsByte;
   private short[] cellIdsWide;
   private byte[] cellFlags;
   private short[] cellOffsetXWide;
   private short[] cellOffsetYWide;
   private byte[] cellOffsetX;
   private byte[] cellOffsetY;
   private byte[] animLengths;
   /**
    * Index of each animation's first animation cell; the animation's cells are consecutive from
    * there.
    */
   private short[] animStarts;
   private byte[] sourceOffsets;
   /**
    * Per animation cell: frame to draw, unsigned duration, signed offsets and orientation flags.
    */
   private byte[] animCellFrames;
   private byte[] animCellTimes;
   private short[] animCellXWide;
   private short[] animCellYWide;
   private byte[] animCellX;
   private byte[] animCellY;
   private byte[] animCellFlags;
   /**
    * One module-replacement table per remap set, pieceCount entries each and filled with identity
    * by default; remapIndex picks the active set and -1 disables remapping.
    */
   private short[][] remapPerState;
   /**
    * Optional extra x/y offset per module for each remap set, two entries per module, as shorts or
    * signed bytes depending on extended flag 524288.
    */
   private short[][] remapWide;
   private byte[][] remapBytes;
   private int remapIndex;
   /**
    * Raw per-module pixel data packed end to end, with frameOffsets giving each module's start.
    */
   private byte[] frameData;
   private int[] frameOffsets;
   private byte[][] frameDataPerState;
   /**
    * Format flags read at bytes 2 to 5 of the resource; single bits choose field widths and
    * optional sections throughout loading and drawing.
    */
   private int formatFlags;
   private int formatFlagsExt;
   /**
    * Decoded color tables indexed as [palette][state]; each entry is an int array of ARGB colors.
    */
   private int[][][] decodedFrames;
   /**
    * Texture palettes: for each state an RGB block of colors*3+4 bytes followed by an alpha block
    * of colors+4 bytes; getCellPixels rebuilds ARGB colors from it.
    */
   private byte[] paletteBytes;
   /**
    * Number of palette states; setState ignores any index outside 0 to stateCount-1.
    */
   int stateCount;
   /**
    * Number of colors in each palette or frame group.
    */
   private int[] stateSizes;
   private int currentState;
   private int secondaryFlags;
   /**
    * Pixel encoding code read from the resource; decodeRows compares it against each enabled
    * encoding.
    */
   private short formatCode;
   /**
    * For the packed run encoding, per palette, the mask of the color bits and the shift that
    * exposes the run length.
    */
   private int[] bitMasks;
   private int[] bitShifts;
   private FontEngine fontEngine;
   private int scrollOffset;
   /**
    * Lowest y at which drawWrappedText still draws a line when a system font is in use;
    * initFontEngine sets it to the view height.
    */
   private int visibleBottom;
   /**
    * Unscaled text line height; getLineHeight applies textScale.
    */
   private int lineHeight;
   int lineSpacing;
   private int charSpacing;
   private int spaceWidth;
   /**
    * Vertical offset added to y in drawTextLine for mapped fonts; setRemapTable sets it from frame
    * 0's first cell.
    */
   private int originX;
   /**
    * Character remap buckets: row b holds (char, glyph) pairs for characters whose code modulo
    * remapCount is b.
    */
   private int[][] remapTable;
   private int remapCount;
   /**
    * Textures indexed as [state][page]; drawPiece picks the page of the current state.
    */
   private Texture[][] bitmapPages;
   /**
    * Shape kind per module (1 to 9) as set by loadFrame; 0 means an image module.
    */
   private byte[] frameFlags;
   /**
    * Texture page of each module; when null, every module uses page 0.
    */
   private byte[] piecePages;
   /**
    * ARGB color of each shape module, read from 4 little-endian bytes.
    */
   private int[] pieceColors;
   private byte frameGroupCount;
   private byte[][] frameGroupData;
   /**
    * Text and outline colour for each state, stored in pairs; setFontColors sets stateCount to
    * half its length.
    */
   private int[] fontColors;
   /**
    * Running total of pixels in textures built by loadFrame.
    */
   private int pixelsDrawn = 0;
   /**
    * Cache slot this sheet belongs to, or -1 when it has none.
    */
   private int ownerSlot = -1;
   private boolean useFontEngine = false;
   private boolean dirtyFlag = false;
   private int scrollLimit = 0;
   private boolean underlineOn = false;
   private boolean highlightOn = false;
   /**
    * For non-mapped fonts, indexed by character code; the value, read as unsigned, is the cell of
    * frame 0 that draws the glyph.
    */
   private byte[] glyphWidths = null;
   /**
    * Text scale in 1/256 units; negative turns scaling off.
    */
   private int textScale = -1;
   /**
    * When true, loadFrame does not keep the raw image bytes of the extended pixel section after
    * building textures.
    */
   private boolean skipFrameData = true;


   /**
    * Returns the module index of a cell: from the short array when wide ids are on and format flag
    * 1048576 is set, otherwise the byte read as unsigned (0 to 255).
    */
   private int getCellId(int cell) {
      this.getCellFlagByte(cell);
      return GameConfig.wideCellIds && (this.formatFlags & 1048576) != 0?(int)this.cellIdsWide[cell]:this.cellIdsByte[cell] & 255;
   }

   /**
    * Unsigned flag byte of a cell: bits 0 to 2 are flip H, flip V and rotate; drawCell passes bit
    * 3 on as well.
    */
   private int getCellFlagByte(int cell) {
      return this.cellFlags[cell] & 255;
   }

   /**
    * Creates two slot tables; initSlots must fill a slot before setOwnerSlot or detachOwner use
    * it.
    */
   static void allocStaticSlots(int unused) {
      if(GameConfig.slotCacheEnabled) {
         slotOwnerIds = new int[2][];
         slotOwners = new SpriteSheet[2][];
         slotCounts = new int[2];
      }

   }

   /**
    * Turns a character into a glyph frame through the hash buckets of remapTable. With a system
    * font in use the character comes back unchanged; with no table, or with remapping switched
    * off, it becomes 0; a character missing from its bucket becomes 1.
    */
   private int mapChar(int ch) {
      if(!GameConfig.systemFontEnabled || !this.useFontEngine) {
         if(GameConfig.charRemapEnabled) {
            if(this.remapTable == null) {
               ch = 0;
            } else {
               // Bucket pick, for example with 10 buckets character 65 falls in bucket 5; the
               // first pair is tested directly and any extra pairs from index 2 on are then
               // scanned two at a time.
               int bucket = ch % this.remapCount;
               if(this.remapTable[bucket][0] == ch) {
                  ch = this.remapTable[bucket][1];
               } else {
                  int length = this.remapTable[bucket].length;
                  int entry = 2;

                  while(entry < length && this.remapTable[bucket][entry] != ch) {
                     entry += 2;
                  }

                  if(entry >= length) {
                     ch = 1;
                  } else {
                     ch = this.remapTable[bucket][entry + 1];
                  }
               }
            }
         } else {
            ch = 0;
         }
      }

      return ch;
   }

   /**
    * Every glyph has the same height, the current scaled line height, so wrapText's height
    * tracking stays at line height.
    */
   private final int measureCharHeight(int glyph) {
      return this.getLineHeight();
   }

   /**
    * textScale is in 1/256 units. Example: width 8 at textScale 384 gives 12. A
    * negative value turns scaling off. The same rule applies in every metric getter.
    */
   private final int measureChar(int glyph) {
      // System font: the engine's width for the character, scaled by textScale when scaling is on.
      if(GameConfig.systemFontEnabled && this.useFontEngine) {
         return GameConfig.scalingEnabled && this.textScale >= 0?this.fontEngine.charWidth((char)glyph) * this.textScale >> 8:this.fontEngine.charWidth((char)glyph);
      } else if(GameConfig.mappedFont) {
         // Mapped font: the advance is stored as the x offset of the first cell of the glyph's
         // frame (getCellWidth).
         return GameConfig.scalingEnabled && this.textScale >= 0?this.getCellWidth(glyph, 0) * this.textScale >> 8:this.getCellWidth(glyph, 0);
      } else {
         // A glyph whose module index is not below pieceCount measures 0 wide instead of reading
         // past the size arrays.
         int module = GameConfig.wideCellIds && (this.formatFlags & 1048576) != 0?this.cellIdsWide[glyph]:this.cellIdsByte[glyph] & 255;
         // The glyph is a cell of frame 0 here; its advance is the module width minus the cell's x
         // offset, for example 10 - 2 = 8.
         if(module >= this.pieceCount) {
            return 0;
         } else {
            int width = GameConfig.wideModuleSizes?this.pieceWidths[module] & '\uffff':this.pieceWidthsSmall[module] & 255;
            return GameConfig.scalingEnabled && this.textScale >= 0?(width - this.getCellOffsetX(glyph)) * this.textScale >> 8:width - this.getCellOffsetX(glyph);
         }
      }
   }

   /**
    * Allocates the [paletteCount][GameConfig.maxPalettes] table only once; later calls keep the
    * first size.
    */
   private void ensureDecodeArray(int paletteCount) {
      if(this.decodedFrames == null) {
         int[] dimensions = new int[]{paletteCount, GameConfig.maxPalettes};
         this.decodedFrames = (int[][][])Array.newInstance(int[].class, dimensions);
      }

   }

   /**
    * Linear scan over (module, offset) pairs; returns the start of the module's parameters in
    * transformParams, or -1 when the module has none.
    */
   private int findTransform(int module) {
      if(this.transformIndex != null) {
         for(int k = 0; k < this.transformIndex.length; k += 2) {
            if(this.transformIndex[k] == module) {
               return this.transformIndex[k + 1];
            }
         }
      }

      return -1;
   }

   // Reads one palette per state in the given pixel format and returns the position after it.
   private int decodePixels(int pos, byte[] data, int format, int count, int palette) {
      // Each state gets its own table of count colors, read one after another, so data holds
      // stateCount tables in a row for this palette.
      for(int state = 0; state < this.stateCount; ++state) {
         this.decodedFrames[palette][state] = new int[count];
         int[] colors = this.decodedFrames[palette][state];
         if(GameConfig.pixelFormat8888 && format == -30584) {
            for(int k = 0; k < count; ++k) {
               // Four little-endian bytes per color, taken as the final ARGB value.
               colors[k] = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16) + ((data[pos + 3] & 255) << 24);
               pos += 4;
            }
         } else if(GameConfig.pixelFormat1555 && format == 21781) {
            for(int k = 0; k < count; ++k) {
               // Bit 15 is alpha (set means opaque) and the 5-bit channels are shifted up into 8
               // bits; for example value 31744 (all red bits set) gives red 0xF8 in bits 16 to 23.
               short value = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
               pos += 2;
               int alpha = -16777216;
               if((32768 & value) != 32768) {
                  alpha = 0;
               }

               int color = alpha | (value & 31744) << 9 | (value & 992) << 6 | (value & 31) << 3;
               // This one expanded color is replaced by 16711935, the value the 888 branch leaves
               // without alpha and the conversion loop below skips.
               if(color == 16253176) {
                  color = 16711935;
               }

               colors[k] = color;
            }
         } else if(GameConfig.pixelFormat565 && format == 25861) {
            for(int k = 0; k < count; ++k) {
               short value = (short)((data[pos] & 255) + ((data[pos + 1] & 255) << 8));
               pos += 2;
               int alpha = -16777216;
               // One 16-bit value is given alpha 0; every other 565 value is opaque, with channels
               // widened as in the 1555 case.
               if((65535 & value) == 63519) {
                  alpha = 0;
               }

               int color = alpha | (63488 & value) << 8 | (value & 2016) << 5 | (value & 31) << 3;
               if(color == 16253176) {
                  color = 16711935;
               }

               colors[k] = color;
            }
         } else if(GameConfig.pixelFormat888 && format == -30712) {
            for(int k = 0; k < count; ++k) {
               int color = (data[pos] & 255) + ((data[pos + 1] & 255) << 8) + ((data[pos + 2] & 255) << 16);
               pos += 3;
               // Every color except 16711935 is made opaque; that value keeps alpha 0.
               if(color != 16711935) {
                  color |= -16777216;
               }

               colors[k] = color;
            }
         }

         // When the display needs it, colors are converted in place in the table returned by
         // getCellPixels, skipping the 16711935 value and any entry whose top byte is 0.
         if(GLLib.needsColorConversion()) {
            int[] converted = (int[])this.getCellPixels(palette, state);

            for(int k = 0; k < converted.length; ++k) {
               if((converted[k] & 16777215) != 16711935 && converted[k] >> 24 != 0) {
                  converted[k] = GLLib.convertColor(converted[k]);
               }
            }
         }
      }

      // Position just after the last state's table, where the caller goes on reading.
      return pos;
   }

   private static int getLineEnd(short[] lines, int line) {
      return lines[(GameConfig.lineStylesEnabled?4:3) * line + 1];
   }

   private void drawPiece(Graphics g, int module, float x, float y, int flags, int[] size) {
      // The active remap set can replace the module before drawing; sizes in size[] were already
      // taken from the replacement by drawCell.
      if(GameConfig.frameRemapEnabled && this.remapIndex >= 0) {
         module = this.remapPerState[this.remapIndex][module];
      }

      float width = (float)size[0];
      float height = (float)size[1];
      float drawW;
      float drawH;
      // Rotation (bit 2) swaps the on-screen width and height.
      if((flags & 4) != 0) {
         drawW = height;
         drawH = width;
      } else {
         drawW = width;
         drawH = height;
      }

      // While measuring, the module's box widens the bounds and nothing is drawn.
      if(measuring != 0) {
         boundLeft = Math.min(boundLeft, (int)x);
         boundTop = Math.min(boundTop, (int)y);
         boundRight = Math.max(boundRight, (int)(x + drawW));
         boundBottom = Math.max(boundBottom, (int)(y + drawH));
         return;
      }

      // Shape modules draw with primitives in pieceColors; they need a Graphics, so a null g skips
      // them.
      if(GameConfig.shapeModulesEnabled && (GameConfig.shapeModulesEnabled && this.frameFlags != null?this.frameFlags[module]:0) != 0 && g != null) {
         int color = this.pieceColors[module];
         GLLib.setColor(color);
         switch(this.frameFlags[module]) {
         case 1:
            // One less in each direction so the outline covers exactly drawW by drawH pixels.
            GLLib.drawRect(x, y, drawW - 1.0F, drawH - 1.0F);
            break;
         case 2:
            // Partly transparent colors go through the alpha fill; fully opaque colors and colors
            // with alpha 0 use the plain fill.
            if((-16777216 & color) != -16777216 && (-16777216 & color) != 0) {
               GLLib.setAlphaColor(color);
               GLLib.fillAlphaRect(x, y, drawW, drawH);
            } else {
               GLLib.fillRect(x, y, drawW, drawH);
            }
            break;
         case 3:
         case 4: {
            int index = this.findTransform(module);
            if(index != -1) {
               int startAngle = this.transformParams[index];
               int arcAngle = this.transformParams[index + 1];
               // Arc angles follow the module flips: flip H mirrors around 90 degrees and reverses
               // the sweep, flip V negates both angles, and rotation subtracts 90.
               if((flags & 1) != 0) {
                  // For example start 30, sweep 60 under flip H becomes start 150, sweep -60.
                  startAngle = 180 - startAngle;
                  arcAngle = -arcAngle;
               }

               if((flags & 2) != 0) {
                  startAngle = -startAngle;
                  arcAngle = -arcAngle;
               }

               if((flags & 4) != 0) {
                  startAngle -= 90;
               }

               // Kind 3 draws the arc outline; kind 4 fills it.
               if(this.frameFlags[module] == 3) {
                  GLLib.drawArc(x, y, drawW, drawH, startAngle, arcAngle);
               } else {
                  GLLib.fillArc(x, y, drawW, drawH, startAngle, arcAngle);
               }
            }
            break;
         }
         case 6:
         case 7: {
            int index = this.findTransform(module);
            if(index != -1) {
               // Triangle points are two offsets from a base corner; a flip negates them and moves
               // the base by the larger offset so the shape stays in its box. For example dx1 10,
               // dx2 4 under flip H give -10 and -4 with base x+10, so the points land at x+10, x
               // and x+6.
               float dx1 = (float)this.transformParams[index];
               float dy1 = (float)this.transformParams[index + 1];
               float dx2 = (float)this.transformParams[index + 2];
               float dy2 = (float)this.transformParams[index + 3];
               float baseX;
               if((flags & 1) != 0) {
                  dx1 = -dx1;
                  dx2 = -dx2;
                  baseX = x + (Math.abs(dx1) > Math.abs(dx2)?Math.abs(dx1):Math.abs(dx2));
               } else {
                  baseX = x;
               }

               float baseY;
               if((flags & 2) != 0) {
                  dy1 = -dy1;
                  dy2 = -dy2;
                  baseY = y + (Math.abs(dy1) > Math.abs(dy2)?Math.abs(dy1):Math.abs(dy2));
               } else {
                  baseY = y;
               }

               if((flags & 4) != 0) {
                  // Rotation turns each offset (dx, dy) into (-dy, dx) and moves the base so the
                  // turned triangle starts at the box's left edge.
                  float extent = Math.abs(dy1) > Math.abs(dy2)?Math.abs(dy1):Math.abs(dy2);
                  float offsetY = baseY - y;
                  baseY = y + (baseX - x);
                  baseX = x - offsetY + extent;
                  float oldDx1 = dx1;
                  float oldDx2 = dx2;
                  dx1 = -dy1;
                  dy1 = oldDx1;
                  dx2 = -dy2;
                  dy2 = oldDx2;
               }

               // Kind 6 draws the three edges; kind 7 fills the triangle.
               if(this.frameFlags[module] == 6) {
                  GLLib.drawLine(baseX, baseY, baseX + dx1, baseY + dy1);
                  GLLib.drawLine(dx1 + baseX, dy1 + baseY, baseX + dx2, baseY + dy2);
                  GLLib.drawLine(baseX, baseY, baseX + dx2, dy2 + baseY);
               } else {
                  GLLib.fillTriangle(g, baseX, baseY, dx1 + baseX, dy1 + baseY, dx2 + baseX, baseY + dy2);
               }
            }
            break;
         }
         case 8: {
            // Diagonal line across the box; with no flags the swaps below give (x, y) to (x+w,
            // y+h), and flip H alone gives (x+w, y) to (x, y+h).
            float startX = x + drawW;
            float startY = y + drawH;
            float endY = y;
            float endX;
            if((flags & 1) != 0) {
               endX = startX;
               startX = x;
            } else {
               endX = x;
            }

            if((flags & 2) == 0) {
               float swap = startY;
               startY = endY;
               endY = swap;
            }

            if((flags & 4) == 0) {
               float swap = startX;
               startX = endX;
               endX = swap;
            }

            GLLib.drawLine(startX, startY, endX, endY);
            break;
         }
         case 9: {
            int index = this.findTransform(module);
            if(index != -1) {
               // The second gradient colour is rebuilt from two stored shorts, low half first, and
               // direction (0 to 3) is the third value.
               int color2 = this.transformParams[index] & '\uffff' | this.transformParams[index + 1] << 16 & -65536;
               short direction = this.transformParams[index + 2];
               int toColor;
               // With no flips the gradient runs from pieceColors to the second colour; flip H on
               // a direction below 2, or flip V on a direction above 1, swaps the ends.
               if((flags & 1) != 0 && direction < 2) {
                  toColor = color2;
               } else {
                  toColor = color;
                  color = color2;
               }

               int fromColor;
               if((flags & 2) != 0 && direction > 1) {
                  fromColor = color;
               } else {
                  fromColor = toColor;
                  toColor = color;
               }

               int gradient;
               // Direction 0 to 3 selects gradient mode 4, 8, 16 or 32 for GLLib.
               if(direction == 0) {
                  gradient = 4;
               } else if(direction == 1) {
                  gradient = 8;
               } else if(direction == 2) {
                  gradient = 16;
               } else {
                  gradient = 32;
               }

               if((flags & 4) != 0) {
                  // Rotation cycles the mode: 4 becomes 16, 16 becomes 8, 8 becomes 32, 32 becomes
                  // 4.
                  if(gradient == 4) {
                     gradient = 16;
                  } else if(gradient == 8) {
                     gradient = 32;
                  } else if(gradient == 16) {
                     gradient = 8;
                  } else if(gradient == 32) {
                     gradient = 4;
                  }
               }

               // The plain gradient is used only when both ends are fully opaque.
               if(fromColor >>> 24 == 255 && toColor >>> 24 == 255) {
                  GLLib.fillGradientRect(0.0F + x, 0.0F + y, drawW, drawH, fromColor, toColor, gradient);
               } else {
                  GLLib.fillGradientRectAlpha(0.0F + x, 0.0F + y, drawW, drawH, fromColor, toColor, gradient);
               }
            }
            break;
         }
         default:
            break;
         }
      } else if(GameConfig.texturesEnabled && (this.formatFlags & 536870912) != 0) {
         // drawW and drawH were swapped for rotation, so this swaps back; the source region is
         // always the module's own width and height.
         float regionW = drawH;
         float regionH;
         if((flags & 4) != 0) {
            regionH = drawW;
         } else {
            regionH = drawH;
            regionW = drawW;
         }

         // Source position comes from the short table, the unsigned byte table, or is 0 when the
         // format has neither.
         int srcX = GameConfig.wideModuleOffsets && (this.formatFlags & 32) != 0?65535 & this.pieceSrcX[module]:(GameConfig.moduleOffsetsEnabled && (this.formatFlags & 2) != 0?this.pieceSrcXSmall[module] & 255:0);
         int srcY = GameConfig.wideModuleOffsets && (this.formatFlags & 32) != 0?65535 & this.pieceSrcY[module]:(GameConfig.moduleOffsetsEnabled && (this.formatFlags & 2) != 0?this.pieceSrcYSmall[module] & 255:0);
         // Page of the module in the current state's textures; a missing texture draws nothing.
         byte page = this.piecePages == null?0:this.piecePages[module];
         Texture texture = this.bitmapPages[this.currentState][page];
         if(texture != null) {
            boolean scaled;
            // Under scaled drawing the current scale is re-applied for this blit and reset to 100
            // percent afterwards.
            if(GameConfig.scalingEnabled && (GLLib.renderFlags & 8192) != 0) {
               GLLib.setScale(GLLib.getScaleX(), GLLib.getScaleY(), GLLib.renderParams[13][5] != 0);
               scaled = true;
            } else {
               scaled = false;
            }

            // The low three flag bits (flip H, flip V, rotate) index drawTransforms to get the
            // drawRegion transform. Anchor 20 is passed unchanged.
            GLLib.drawRegion(texture, srcX, srcY, (int)regionW, (int)regionH, drawTransforms[flags & 7], x, y, 20);
            // Puts GLLib back into render mode 1 after the region draw.
            GLLib.setRenderMode(1);
            if(scaled) {
               GLLib.setScale(100.0F, 100.0F, false);
            }
         }
      }

   }

   private void drawCell(Graphics g, int frame, int index, float x, float y, int flags) {
      // Finds the cell, its flag byte and its module; all later geometry is relative to the frame
      // origin (x, y).
      int cell = this.getFrameCellIndex(frame, index);
      int cellFlag = this.getCellFlagByte(cell);
      int module = this.getCellId(cell);
      float remapX = 0.0F;
      float remapY = 0.0F;
      int mapped;
      // With a remap set active, sizes come from the replacement module and the set's per-module
      // offsets are added; the original index is passed on because drawPiece applies the same
      // remap itself.
      if(GameConfig.frameRemapEnabled && this.remapIndex >= 0) {
         if((this.formatFlagsExt & 262144) != 0) {
            if((this.formatFlagsExt & 524288) != 0) {
               remapX = (float)this.remapWide[this.remapIndex][module << 1];
               remapY = (float)this.remapWide[this.remapIndex][(module << 1) + 1];
            } else {
               remapX = (float)this.remapBytes[this.remapIndex][module << 1];
               remapY = (float)this.remapBytes[this.remapIndex][(module << 1) + 1];
            }
         }

         mapped = this.remapPerState[this.remapIndex][module];
      } else {
         mapped = module;
      }

      int width = GameConfig.wideModuleSizes?this.pieceWidths[mapped] & '\uffff':this.pieceWidthsSmall[mapped] & 255;
      int height = GameConfig.wideModuleSizes?'\uffff' & this.pieceHeights[mapped]:this.pieceHeightsSmall[mapped] & 255;
      float offsetX = (float)this.getCellOffsetX(cell) + remapX;
      float offsetY = (float)this.getCellOffsetY(cell) + remapY;
      int spanX;
      int spanY;
      // Footprint of the cell after its own rotation; the parent's flips below need it to mirror
      // the cell around the origin.
      if((cellFlag & 4) != 0) {
         spanX = height;
         spanY = width;
      } else {
         spanX = width;
         spanY = height;
      }

      // Flip H mirrors the cell's box around x = 0: for example offset 3 with width 10 covers 3 to
      // 13 and becomes -13 to -3. The orientation bits are remapped through flipHMap.
      if((flags & 1) != 0) {
         cellFlag = cellFlag & -8 | flipHMap[cellFlag & 7];
         offsetX = -offsetX - (float)spanX;
      }

      if((flags & 2) != 0) {
         cellFlag = cellFlag & -8 | flipVMap[cellFlag & 7];
         offsetY = -offsetY - (float)spanY;
      }

      float drawX;
      float drawY;
      // Rotation maps (x, y) to (-y - spanY, x) so the cell box turns about the origin.
      if((flags & 4) != 0) {
         cellFlag = cellFlag & -8 | flipHVMap[cellFlag & 7];
         drawX = -offsetY - (float)spanY;
         drawY = offsetX;
      } else {
         drawX = offsetX;
         drawY = offsetY;
      }

      // Under scaled drawing the offsets are scaled by percent, for example 20 at 150 becomes 30;
      // when renderParams[13][6] is not a multiple of GLLib.scaleStep, the negated unscaled offset
      // is stored in renderParams[16] first.
      if(GameConfig.scalingEnabled && (GLLib.renderFlags & 8192) != 0 && GLLib.renderParams[13][5] == 0) {
         int scaleX = GLLib.getScaleX();
         int scaleY = GLLib.getScaleY();
         if(GLLib.renderParams[13][6] % GLLib.scaleStep != 0) {
            GLLib.renderParams[16][1] = (int)(-drawX);
            GLLib.renderParams[16][2] = (int)(-drawY);
         }

         drawX = drawX * (float)scaleX / 100.0F;
         drawY = drawY * (float)scaleY / 100.0F;
      }

      // Only the low four flag bits reach drawPiece.
      this.drawPieceSized(g, module, x + drawX, y + drawY, cellFlag & 15, width, height);
   }

   private void drawTextLine(Graphics g, String s, int x, int y, int anchor, boolean savePalette) {
      if(s != null) {
         int lineY;
         // Mapped fonts move the baseline down by originX (scaled); other fonts subtract the y
         // offset of the first cell.
         if(GameConfig.mappedFont) {
            if(GameConfig.scalingEnabled && this.textScale >= 0) {
               lineY = y + (this.originX * this.textScale >> 8);
            } else {
               lineY = y + this.originX;
            }
         } else {
            lineY = y - this.getCellOffsetY(0);
         }

         // Measures the same range first, so maxLineWidth and textBlockHeight can be used for
         // anchoring.
         this.measureText(s, (char[])null);
         // Anchor bits follow javax.microedition.lcdui.Graphics: RIGHT (8) and HCENTER (1) move x
         // left by the full or half width; BOTTOM (32) and VCENTER (2) move y up by the full or
         // half height.
         if((anchor & 43) != 0) {
            if((anchor & 8) != 0) {
               x -= maxLineWidth;
            } else if((anchor & 1) != 0) {
               x -= maxLineWidth >> 1;
            }

            if((anchor & 32) != 0) {
               lineY -= textBlockHeight;
            } else if((anchor & 2) != 0) {
               lineY -= textBlockHeight >> 1;
            }
         }

         if(savePalette) {
            savedState = this.currentState;
         }

         // Range from the static fields; for example end 20 with maxChars 12 stops at index 12.
         int pos = rangeStart >= 0?rangeStart:0;
         int end = rangeEnd >= 0?rangeEnd:s.length();
         int limit = maxChars >= 0 && end > maxChars?maxChars:end;
         int cursorX = x;

         for(; pos < limit; ++pos) {
            char ch = s.charAt(pos);
            // A backslash takes the next character as a code: underscore toggles underline, caret
            // toggles highlight, and any other code sets state code - 48, so digit 3 selects state
            // 3.
            if(GameConfig.textEscapesEnabled && ch == 92) {
               ++pos;
               char code = s.charAt(pos);
               if(code == 95) {
                  this.underlineOn = !this.underlineOn;
               } else if(code == 94) {
                  this.highlightOn = !this.highlightOn;
               } else {
                  this.setState((code & 255) - 48);
               }
            } else if((!GameConfig.systemFontEnabled || !this.useFontEngine || ch != separatorChar) && (!GameConfig.separatorEnabled || ch != separatorChar)) {
               int glyph;
               if(ch > 32) {
                  if(GameConfig.mappedFont) {
                     glyph = this.mapChar(ch);
                  } else {
                     glyph = this.glyphWidths[ch] & 255;
                  }
               } else {
                  // A space advances by the space width; with underline on, an underscore is
                  // centred in the gap, for example (6 - 4) >> 1 = 1 pixel in.
                  if(ch == 32) {
                     if(this.underlineOn) {
                        if(GameConfig.mappedFont) {
                           if(GameConfig.systemFontEnabled && this.useFontEngine) {
                              int underX = (this.getSpaceWidth() - this.measureChar(95) >> 1) + cursorX;
                              this.fontEngine.drawChar(g, '_', underX, lineY);
                           } else {
                              int under = this.mapChar(95);
                              this.drawFrame(g, under, (float)((this.getSpaceWidth() - this.measureChar(under) >> 1) + cursorX), (float)lineY, 0);
                           }
                        } else {
                           int under = this.glyphWidths[95] & 255;
                           if(GameConfig.systemFontEnabled && this.useFontEngine) {
                              int underX = (this.getSpaceWidth() - this.measureChar(95) >> 1) + cursorX;
                              this.fontEngine.drawChar(g, '_', underX, lineY);
                           } else {
                              this.drawCell(g, 0, under, (float)((this.getSpaceWidth() - this.measureChar(under) >> 1) + cursorX), (float)lineY, 0);
                           }
                        }
                     }

                     cursorX += this.getSpaceWidth();
                     continue;
                  }

                  // Newline moves down by line spacing plus line height and returns to the
                  // starting x.
                  if(ch == 10) {
                     lineY = this.getLineSpacing() + this.getLineHeight() + lineY;
                     cursorX = x;
                     continue;
                  }

                  // Control 1 is followed by a state code: a valid index switches state, and 255
                  // goes back to the saved state.
                  if(ch == 1) {
                     ++pos;
                     char code = s.charAt(pos);
                     if(code < this.stateCount) {
                        this.setState(code);
                     }

                     if(code == 255) {
                        this.currentState = savedState;
                     }
                     continue;
                  }

                  // Other control characters draw nothing; control 2 takes the next character as a
                  // raw glyph index.
                  if(ch != 2) {
                     continue;
                  }

                  ++pos;
                  glyph = s.charAt(pos);
               }

               if(GameConfig.mappedFont) {
                  if(GameConfig.systemFontEnabled && this.useFontEngine) {
                     this.fontEngine.drawChar(g, s.charAt(pos), cursorX, lineY);
                  } else {
                     this.drawFrame(g, glyph, (float)cursorX, (float)lineY, 0);
                  }

                  if(this.underlineOn) {
                     if(GameConfig.systemFontEnabled && this.useFontEngine) {
                        int underX = (this.measureChar(s.charAt(pos)) - this.measureChar(95) >> 1) + cursorX;
                        this.fontEngine.drawChar(g, '_', underX, lineY);
                     } else {
                        int under = this.mapChar(95);
                        this.drawFrame(g, under, (float)((this.measureChar(glyph) - this.measureChar(under) >> 1) + cursorX), (float)lineY, 0);
                     }
                  }

                  // Highlight draws the glyph again one pixel to the right and widens the advance
                  // by that pixel, matching the +1 in measureText.
                  if(this.highlightOn) {
                     ++cursorX;
                     if(GameConfig.systemFontEnabled && this.useFontEngine) {
                        this.fontEngine.drawChar(g, s.charAt(pos), cursorX, lineY);
                     } else {
                        this.drawFrame(g, glyph, (float)cursorX, (float)lineY, 0);
                     }
                  }

                  if(GameConfig.systemFontEnabled && this.useFontEngine) {
                     cursorX += this.measureChar(s.charAt(pos)) + this.getCharSpacing();
                  } else {
                     cursorX += this.measureChar(glyph) + this.getCharSpacing();
                  }
               } else {
                  if(this.underlineOn) {
                     int under = this.glyphWidths[95] & 255;
                     if(GameConfig.systemFontEnabled && this.useFontEngine) {
                        int underX = (this.measureChar(s.charAt(pos)) - this.measureChar(95) >> 1) + cursorX;
                        this.fontEngine.drawChar(g, '_', underX, lineY);
                     } else {
                        this.drawCell(g, 0, under, (float)((this.measureChar(glyph) - this.measureChar(under) >> 1) + cursorX), (float)lineY, 0);
                     }
                  }

                  if(GameConfig.systemFontEnabled && this.useFontEngine) {
                     this.fontEngine.drawChar(g, s.charAt(pos), cursorX, lineY);
                  } else {
                     this.drawCell(g, 0, glyph, (float)cursorX, (float)lineY, 0);
                  }

                  if(GameConfig.systemFontEnabled && this.useFontEngine) {
                     cursorX += this.measureChar(s.charAt(pos)) + this.getCharSpacing();
                  } else {
                     cursorX += this.measureChar(glyph) + this.getCharSpacing();
                  }
               }
            }
         }

         // State changes made by escapes inside the string last only for this call when
         // savePalette is set.
         if(savePalette) {
            this.currentState = savedState;
         }

      }
   }

   final void computeBounds(int frame, int flags, int[] out, int unused) {
      // Both overloads reach computeBoundsFull in measuring mode, so they never read the bounds
      // table; loadFrame relies on this to fill the table.
      this.computeBounds(out, frame, 0, 0, flags, false);
   }

   private void computeBounds(int[] out, int frame, int x, int y, int flags, boolean unused) {
      this.computeBoundsFull(out, frame, x, y, flags, false, true);
   }

   /**
    * Without a table, or when measuring, the bounds start empty (max/min values) and the frame is
    * drawn with a null Graphics in measuring mode, where each module widens them (drawPiece).
    */
   private void computeBoundsFull(int[] out, int frame, int x, int y, int flags, boolean unused, boolean measure) {
      // Table path: the stored rectangle gets the same flip and rotate rules as drawCell; for
      // example left -5, width 20 under flip H gives left -15.
      if(GameConfig.boundsTableEnabled && !measure) {
         int left = this.getFrameX(frame);
         int top = this.getFrameY(frame);
         int width = this.getFrameWidth(frame);
         int height = this.getFrameHeight(frame);
         if((flags & 1) != 0) {
            left = -left - width;
         }

         if((flags & 2) != 0) {
            top = -top - height;
         }

         int newTop;
         int spanX;
         int spanY;
         if((flags & 4) != 0) {
            newTop = left;
            left = -top - height;
            spanX = height;
            spanY = width;
         } else {
            newTop = top;
            spanX = width;
            spanY = height;
         }

         boundLeft = left + x;
         boundTop = newTop + y;
         boundRight = spanX + boundLeft;
         boundBottom = boundTop + spanY;
      } else {
         // Empty sentinel: if the frame has no cells, out ends with left and top at
         // Integer.MAX_VALUE and right and bottom at Integer.MIN_VALUE.
         boundLeft = Integer.MAX_VALUE;
         boundTop = Integer.MAX_VALUE;
         boundRight = Integer.MIN_VALUE;
         boundBottom = Integer.MIN_VALUE;
         // Drawing with a null Graphics is harmless here because drawPiece returns before any
         // drawing while measuring is set.
         measuring = 1;
         this.drawFrame((Graphics)null, frame, (float)x, (float)y, flags);
         measuring = 0;
      }

      out[0] = boundLeft;
      out[1] = boundTop;
      out[2] = boundRight;
      out[3] = boundBottom;
   }

   /**
    * Returns the shared buffer, unless the caller already holds it; then it returns the temp
    * buffer (sized by tempBufferSize, or bufferSize when that is not positive), or null when the
    * shared and temp buffers are the same array.
    */
   static int[] getSharedIntBuffer(int[] current) {
      int[] result;
      if(current != null && current == sharedIntBuffer) {
         if(current != null && current == tempIntBuffer) {
            result = null;
         } else {
            if(tempIntBuffer == null) {
               if(GameConfig.tempBufferSize > 0) {
                  tempIntBuffer = new int[GameConfig.tempBufferSize];
               } else {
                  tempIntBuffer = new int[GameConfig.bufferSize];
               }
            }

            result = tempIntBuffer;
         }
      } else {
         if(sharedIntBuffer == null) {
            sharedIntBuffer = new int[GameConfig.bufferSize];
         }

         result = sharedIntBuffer;
      }

      return result;
   }

   /**
    * Lazily allocates one short buffer of bufferSize, returned to every caller.
    */
   static short[] getSharedShortBuffer(short[] unused) {
      if(sharedShortBuffer == null) {
         sharedShortBuffer = new short[GameConfig.bufferSize];
      }

      return sharedShortBuffer;
   }

   /**
    * Width field (+2) of line L's wrap record.
    */
   private static int getLineWidth(short[] lines, int line) {
      return lines[(GameConfig.lineStylesEnabled?4:3) * line + 2];
   }

   // Decodes the pixel data of one image into the shared buffer, as colors or as palette indices.
   private boolean decodeRows(int palette, byte[] data, int pos, int width, int height) {
      // out is the write index for the fixed-width encodings; the run encodings keep their own
      // index. Both target the shared buffers, which must hold width*height entries.
      int out = 0;
      int total = width * height;
      if(GameConfig.decodeToRgb) {
         if(sharedIntBuffer == null) {
            sharedIntBuffer = new int[GameConfig.bufferSize];
         }
      } else if(sharedByteBuffer == null) {
         sharedByteBuffer = new byte[GameConfig.bufferSize];
      }

      int[] colors = null;
      // Decoding to RGB needs the palette of the current state; without one nothing is written and
      // false is returned.
      if(GameConfig.decodeToRgb) {
         colors = (int[])this.getCellPixels(palette, this.currentState);
         if(colors == null) {
            return false;
         }
      }

      int lastColor = 0;
      byte lastIndex = 0;
      // Packed runs: each byte's low bits are a color and its high bits are run length minus one.
      // With 16 colors the shift is 4 and the mask 15, so byte 53 gives color 5 for 4 pixels.
      if(GameConfig.encodingPackedRle && this.formatCode == 25840) {
         byte index = 0;
         int color = 0;
         int k = 0;

         while(k < total) {
            int value = data[pos++] & 255;
            if(GameConfig.decodeToRgb) {
               color = colors[this.bitMasks[palette] & value];
            } else {
               index = (byte)(this.bitMasks[palette] & value);
            }

            for(int run = value >> this.bitShifts[palette]; run >= 0; --run) {
               if(GameConfig.decodeToRgb) {
                  sharedIntBuffer[k] = color;
               } else {
                  sharedByteBuffer[k] = index;
               }

               ++k;
            }
         }
      } else if(GameConfig.encodingRle && this.formatCode == 10225) {
         byte index = 0;
         int color = 0;
         int k = 0;

         while(k < total) {
            int value = data[pos++] & 255;
            if(value > 127) {
               int entry = data[pos++] & 255;
               if(GameConfig.decodeToRgb) {
                  color = colors[entry];
               } else {
                  index = (byte)entry;
               }

               for(int run = value - 128; run > 0; --run) {
                  if(GameConfig.decodeToRgb) {
                     sharedIntBuffer[k] = color;
                  } else {
                     sharedByteBuffer[k] = index;
                  }

                  ++k;
               }
            } else {
               if(GameConfig.decodeToRgb) {
                  sharedIntBuffer[k] = colors[value];
               } else {
                  sharedByteBuffer[k] = (byte)value;
               }

               ++k;
            }
         }
      } else if(GameConfig.encodingSignedRle && this.formatCode == 22258) {
         // Signed runs: a negative byte starts value+128 literal pixels, any other byte repeats
         // the following byte value times; the do-while writes at least one pixel, so a count of 0
         // still writes one.
         int k = -1;
         int last = total - 1;
         int p = pos - 1;

         while(k < last) {
            ++p;
            int value = data[p];
            if(value < 0) {
               value += 128;

               do {
                  ++k;
                  ++p;
                  if(GameConfig.decodeToRgb) {
                     sharedIntBuffer[k] = colors[data[p] & 255];
                  } else {
                     sharedByteBuffer[k] = data[p];
                  }
               } while(--value > 0);
            } else {
               ++p;
               if(GameConfig.decodeToRgb) {
                  lastColor = colors[data[p] & 255];
               } else {
                  lastIndex = data[p];
               }

               do {
                  ++k;
                  if(GameConfig.decodeToRgb) {
                     sharedIntBuffer[k] = lastColor;
                  } else {
                     sharedByteBuffer[k] = lastIndex;
                  }
               } while(--value > 0);
            }
         }
      } else if(GameConfig.encoding4Bit && this.formatCode == 5632) {
         // Two pixels per byte, high nibble first; the byte count rounds up, for example 5 pixels
         // read 3 bytes and write 6 entries, so the buffer needs room for the extra one.
         int count = ((total & 1) == 0?0:2) + total >> 1;

         while(--count >= 0) {
            byte value = data[pos++];
            if(GameConfig.decodeToRgb) {
               sharedIntBuffer[out++] = colors[value >> 4 & 15];
               sharedIntBuffer[out++] = colors[value & 15];
            } else {
               sharedByteBuffer[out++] = (byte)(value >> 4 & 15);
               sharedByteBuffer[out++] = (byte)(value & 15);
            }
         }
      } else if(GameConfig.encoding2Bit && this.formatCode == 1024) {
         // Four pixels per byte, highest bits first; 5 pixels read 2 bytes and write 8 entries.
         int count = ((total & 3) == 0?0:4) + total >> 2;

         while(--count >= 0) {
            byte value = data[pos++];
            if(GameConfig.decodeToRgb) {
               sharedIntBuffer[out++] = colors[value >> 6 & 3];
               sharedIntBuffer[out++] = colors[value >> 4 & 3];
               sharedIntBuffer[out++] = colors[value >> 2 & 3];
               sharedIntBuffer[out++] = colors[value & 3];
            } else {
               sharedByteBuffer[out++] = (byte)(value >> 6 & 3);
               sharedByteBuffer[out++] = (byte)(value >> 4 & 3);
               sharedByteBuffer[out++] = (byte)(value >> 2 & 3);
               sharedByteBuffer[out++] = (byte)(value & 3);
            }
         }
      } else if(GameConfig.encoding1Bit && this.formatCode == 512) {
         // Eight pixels per byte, most significant bit first; 9 pixels read 2 bytes and write 16
         // entries.
         int count = ((total & 7) == 0?0:8) + total >> 3;

         while(--count >= 0) {
            byte value = data[pos++];
            if(GameConfig.decodeToRgb) {
               sharedIntBuffer[out++] = colors[value >> 7 & 1];
               sharedIntBuffer[out++] = colors[value >> 6 & 1];
               sharedIntBuffer[out++] = colors[value >> 5 & 1];
               sharedIntBuffer[out++] = colors[value >> 4 & 1];
               sharedIntBuffer[out++] = colors[value >> 3 & 1];
               sharedIntBuffer[out++] = colors[value >> 2 & 1];
               sharedIntBuffer[out++] = colors[value >> 1 & 1];
               sharedIntBuffer[out++] = colors[value & 1];
            } else {
               sharedByteBuffer[out++] = (byte)(value >> 7 & 1);
               sharedByteBuffer[out++] = (byte)(value >> 6 & 1);
               sharedByteBuffer[out++] = (byte)(value >> 5 & 1);
               sharedByteBuffer[out++] = (byte)(value >> 4 & 1);
               sharedByteBuffer[out++] = (byte)(value >> 3 & 1);
               sharedByteBuffer[out++] = (byte)(value >> 2 & 1);
               sharedByteBuffer[out++] = (byte)(value >> 1 & 1);
               sharedByteBuffer[out++] = (byte)(value & 1);
            }
         }
      } else if(GameConfig.encoding8Bit && this.formatCode == 22018) {
         // One palette index per byte, read as unsigned for the color lookup.
         while(--total >= 0) {
            if(GameConfig.decodeToRgb) {
               sharedIntBuffer[out] = colors[data[pos] & 255];
            } else {
               sharedByteBuffer[out] = data[pos];
            }

            ++out;
            ++pos;
         }
      } else if(GameConfig.encodingAlpha8 && this.formatCode == -23198) {
         // In the RGB path each pixel is two bytes: an alpha byte that replaces the palette
         // color's alpha, then the palette index.
         int k = 0;
         int remaining = total;

         while(--remaining >= 0) {
            if(GameConfig.decodeToRgb) {
               int alpha = (data[pos++] & 255) << 24;
               sharedIntBuffer[k] = colors[data[pos++] & 255] & 16777215 | alpha;
            } else {
               sharedByteBuffer[k] = data[pos];
               ++pos;
            }

            ++k;
         }
      }

      // Returns true even when no encoding matched; the buffer then keeps whatever it held before.
      return true;
   }

   /**
    * Style field (+4) of line L's record; it exists only when line styles make the stride 4.
    */
   private static int getLineStyle(short[] lines, int line) {
      return lines[(GameConfig.lineStylesEnabled?4:3) * line + 4];
   }

   private int getFrameCellIndex(int frame, int index) {
      // Cells of a frame are consecutive, so cell k of frame f is at frameStarts[f] + k.
      return this.frameStarts[frame] + index;
   }

   /**
    * Height field (+3) of line L's wrap record.
    */
   private static int getLineHeightAt(short[] lines, int line) {
      return lines[(GameConfig.lineStylesEnabled?4:3) * line + 3];
   }

   private void updateSpacing() {
      if(GameConfig.systemFontEnabled && this.useFontEngine) {
         // System font: a quarter of the line height, for example 16 gives 4. Mapped font: the gap
         // between the y offsets of frame 0's cells 1 and 2. Otherwise half the height of module
         // 0.
         this.lineSpacing = this.lineHeight >> 2;
      } else if(GameConfig.mappedFont) {
         this.lineSpacing = this.getCellOffsetYAt(0, 2) - this.getCellOffsetYAt(0, 1);
      } else {
         this.lineSpacing = (GameConfig.wideModuleSizes?this.pieceHeights[0] & '\uffff':this.pieceHeightsSmall[0] & 255) >> 1;
      }

   }

   private int getSpaceWidth() {
      // Scaled by textScale/256 when scaling is on, for example 6 at 384 gives 9.
      return GameConfig.scalingEnabled && this.textScale >= 0?this.spaceWidth * this.textScale >> 8:this.spaceWidth;
   }

   private void updateGlyphMetrics() {
      if(GameConfig.systemFontEnabled && this.useFontEngine) {
         // A system font uses a fixed space of 6 and passes it to the engine; mapped fonts use the
         // advance of the space glyph, other fonts the width of module 0.
         this.spaceWidth = 6;
         this.fontEngine.spaceWidth = this.spaceWidth;
      } else {
         this.spaceWidth = GameConfig.mappedFont?this.getCellWidth(this.mapChar(32), 0):(GameConfig.wideModuleSizes?this.pieceWidths[0] & '\uffff':this.pieceWidthsSmall[0] & 255);
      }

   }

   private int getCharSpacing() {
      return GameConfig.scalingEnabled && this.textScale >= 0?this.charSpacing * this.textScale >> 8:this.charSpacing;
   }

   /**
    * Fixed 1 for a system font, 0 for mapped fonts, otherwise the x offset of cell 0.
    */
   private void updateCharSpacing() {
      if(GameConfig.systemFontEnabled && this.useFontEngine) {
         this.charSpacing = 1;
      } else if(GameConfig.mappedFont) {
         this.charSpacing = 0;
      } else {
         this.charSpacing = this.getCellOffsetX(0);
      }

   }

   static void flushCaches() {}

   static void dispose() {}

   /**
    * Returns the x offset of a frame's cell; mapped fonts store each glyph's advance there.
    */
   private int getCellWidth(int frame, int index) {
      return this.getCellOffsetX(this.frameStarts[frame] + index);
   }

   private int getCellOffsetYAt(int frame, int index) {
      return this.getCellOffsetY(this.frameStarts[frame] + index);
   }

   /**
    * Returns ARGB colors for a palette and state, or null when the state is out of range or no
    * table exists.
    */
   private Object getCellPixels(int palette, int state) {
      int[] colors = null;
      int k = 0;
      if(state >= 0 && state < this.stateCount) {
         // Texture palettes build a new array on every call from paletteBytes; each state's block
         // is count*3+4 RGB bytes plus count+4 alpha bytes, so with 16 colors state 2 starts at
         // byte 144.
         if(GameConfig.texturesEnabled && (this.formatFlags & 536870912) != 0 && !(GameConfig.extendedFlagsEnabled && (this.formatFlagsExt & 1048576) != 0)) {
            if(this.paletteBytes != null) {
               int count = this.stateSizes[0];
               colors = new int[count];
               int p = state * (count * 3 + 4 + (count + 4));

               for(int c = 0; c < count; ++c) {
                  colors[c] = (this.paletteBytes[p] & 255) << 16 | (this.paletteBytes[p + 1] & 255) << 8 | this.paletteBytes[p + 2] & 255;
                  p += 3;
               }

               // alpha values follow the RGB entries after a 4-byte gap
               for(int a = p + 4; k < count; ++a) {
                  colors[k] = (this.paletteBytes[a] & 255) << 24 | colors[k];
                  ++k;
               }
            }
         } else if(this.decodedFrames != null && state < this.decodedFrames[palette].length) {
            // Otherwise the stored decoded table is returned, the same array that decodePixels
            // filled.
            colors = this.decodedFrames[palette][state];
         }
      }

      return colors;
   }

   /**
    * allocStaticSlots must have run; every owner id in the slot starts at -1.
    */
   static void initSlots(int slot, int count) {
      if(GameConfig.slotCacheEnabled) {
         slotCounts[slot] = count;
         slotOwnerIds[slot] = new int[count];
         slotOwners[slot] = new SpriteSheet[count];

         for(int k = 0; k < slotOwnerIds[slot].length; ++k) {
            slotOwnerIds[slot][k] = -1;
         }
      }

   }

   /**
    * Creates both per-module shape arrays once; loadFrame calls this for each shape module, so
    * later calls leave existing entries alone.
    */
   private void ensureFlagArrays(int count) {
      if(this.frameFlags == null) {
         this.frameFlags = new byte[count];

         for(int k = 0; k < count; ++k) {
            this.frameFlags[k] = 0;
         }
      }

      if(this.pieceColors == null) {
         this.pieceColors = new int[count];
      }

   }

   /**
    * Cell count of a frame, read as unsigned; getFrameCellCountSigned reads the same byte as
    * signed.
    */
   private int getFrameCellCount(int frame) {
      return GameConfig.wideFrameModuleCounts && (this.formatFlags & 2048) != 0?(int)this.frameCellCountsWide[frame]:this.frameCellCounts[frame] & 255;
   }

   /**
    * Animation cell offsets are signed, bytes or shorts depending on wideAnimOffsets and format
    * flag 262144.
    */
   private int getAnimCellX(int cell) {
      return GameConfig.wideAnimOffsets && (this.formatFlags & 262144) != 0?(int)this.animCellXWide[cell]:(int)this.animCellX[cell];
   }

   private int getAnimCellY(int cell) {
      return GameConfig.wideAnimOffsets && (this.formatFlags & 262144) != 0?(int)this.animCellYWide[cell]:(int)this.animCellY[cell];
   }

   /**
    * With the table on, entry frame*4 holds left; the byte table is used unless format flag 1024
    * or secondary bit 4 is set. Without the table the frame is measured.
    */
   final int getFrameX(int frame) {
      int value;
      if(GameConfig.boundsTableEnabled) {
         value = (this.formatFlags & 1024) == 0 && (this.secondaryFlags & 4) == 0?(int)this.boundsTableSmall[frame << 2]:(int)this.boundsTableWide[frame << 2];
      } else {
         this.computeBounds(frameBounds, frame, 0, 0, 0, false);
         value = frameBounds[0];
      }

      return value;
   }

   /**
    * Same as getFrameX, reading entry frame*4 + 1 (top).
    */
   final int getFrameY(int frame) {
      int value;
      if(GameConfig.boundsTableEnabled) {
         value = (this.formatFlags & 1024) == 0 && (this.secondaryFlags & 4) == 0?(int)this.boundsTableSmall[(frame << 2) + 1]:(int)this.boundsTableWide[(frame << 2) + 1];
      } else {
         this.computeBounds(frameBounds, frame, 0, 0, 0, false);
         value = frameBounds[1];
      }

      return value;
   }

   final int getFrameRectCount(int frame) {
      // The count is the difference of consecutive prefix sums. Frames without rectangles give 0.
      return GameConfig.frameRectsEnabled && this.frameRectStarts != null?this.frameRectStarts[frame + 1] - this.frameRectStarts[frame]:0;
   }

   /**
    * True when bitmapPages has a row for this state.
    */
   final boolean hasPixelPage(int state) {
      return state >= 0 && this.bitmapPages != null && state < this.bitmapPages.length && this.bitmapPages[state] != null;
   }

   /**
    * Records the slot and, if needed, allocates a page row per state with pieceCount entries.
    */
   final void setOwnerSlot(int slot) {
      if(GameConfig.slotCacheEnabled) {
         this.ownerSlot = slot;
         if(this.bitmapPages == null) {
            this.bitmapPages = new Texture[this.stateCount][];

            for(int k = 0; k < this.stateCount; ++k) {
               this.bitmapPages[k] = new Texture[this.pieceCount];
            }
         }
      }

   }

   /**
    * Character spacing becomes 1 whatever the argument.
    */
   final void setDefaultSpacing(int unused) {
      this.charSpacing = 1;
   }

   final void setState(int state) {
      // States outside 0 to stateCount-1 are ignored and the current state is kept.
      if(state < this.stateCount && state >= 0) {
         this.currentState = state;
         // fontColors holds (text colour, outline colour) pairs per state. They are pushed to the
         // font engine only if the pair exists.
         if(GameConfig.systemFontEnabled && this.useFontEngine && this.fontEngine != null && this.fontColors != null && (state << 1) + 1 < this.fontColors.length) {
            this.fontEngine.setPalette(this.currentState);
            this.fontEngine.setTextColor(this.fontColors[state << 1]);
            this.fontEngine.setOutlineColor(this.fontColors[(state << 1) + 1]);
         }
      }

   }

   final int getFrameCellCountSigned(int frame) {
      return GameConfig.wideFrameModuleCounts && (this.formatFlags & 2048) != 0?(int)this.frameCellCountsWide[frame]:(int)this.frameCellCounts[frame];
   }

   /**
    * Frame duration of an animation's cell, unsigned 0 to 255.
    */
   final int getAnimCellTime(int anim, int frame) {
      return this.animCellTimes[this.animStarts[anim] + frame] & 255;
   }

   /**
    * An index outside the frame's rectangles zeroes out. When the rectangle array for the format
    * is missing, out is left unchanged.
    */
   final void getFrameRectAt(int frame, int index, int[] out, int unused) {
      // Each rectangle has four entries: x and y signed, width and height unsigned.
      if(GameConfig.frameRectsEnabled && this.frameRectStarts != null && out != null) {
         short start = this.frameRectStarts[frame];
         int count = this.frameRectStarts[frame + 1] - start;
         if(count > 0 && index < count) {
            // Shift binds looser than addition, so this is (start + index) * 4; for example start
            // 2, index 1 gives 12.
            int p = start + index << 2;
            if(GameConfig.wideCellOffsets && (this.formatFlags & 1024) != 0) {
               if(this.frameRectsWide != null) {
                  out[0] = this.frameRectsWide[p];
                  out[1] = this.frameRectsWide[p + 1];
                  out[2] = this.frameRectsWide[p + 2] & '\uffff';
                  out[3] = this.frameRectsWide[p + 3] & '\uffff';
               }
            } else if(this.frameRects != null) {
               out[0] = this.frameRects[p];
               out[1] = this.frameRects[p + 1];
               out[2] = this.frameRects[p + 2] & 255;
               out[3] = this.frameRects[p + 3] & 255;
            }
         } else {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
            out[3] = 0;
         }
      }

   }

   final void drawFrame(Graphics g, int frame, float x, float y, int flags) {
      // All frame drawing goes through drawFrameAll, which draws every cell in order.
      this.drawFrameAll(g, frame, x, y, flags);
   }

   final void drawCellAt(Graphics g, int frame, int x, int y, int flags) {
      this.drawFrame(g, frame, (float)x, (float)y, flags);
   }

   /** Draws frame with positions and sizes scaled by zoom percent (while GLLib's scaled drawing is on). */
   final void drawCellScaled(Graphics g, int frame, int x, int y, int flags, int zoom) {
      // The zoom applies to this draw only; the scale is reset to 100 percent afterwards, not to
      // the scale that was set before.
      GLLib.setScale((float)zoom, (float)zoom, false);
      this.drawFrame(g, frame, (float)x, (float)y, flags);
      GLLib.setScale(100.0F, 100.0F, false);
   }

   final void drawPieceSized(Graphics g, int module, float x, float y, int flags, int width, int height) {
      // Width and height travel to drawPiece through the shared frameBounds array, so that array's
      // previous contents are replaced.
      frameBounds[0] = width;
      frameBounds[1] = height;
      this.drawPiece(g, module, x, y, flags, frameBounds);
   }

   final void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
      // The animation cell gives the frame, its offset and its orientation; the frame is then
      // drawn with the combined flags, which flip its own cells in turn.
      int cell = this.animStarts[anim] + frame;
      int frameId = this.animCellFrames[cell] & 255;
      int offsetX = this.getAnimCellX(cell);
      int offsetY = this.getAnimCellY(cell);
      int cellFlag = this.animCellFlags[cell] & 15;
      // Frame offsets are origin positions, so flips only negate them, for example 5 under flip H
      // becomes -5, with no width correction as in drawCell.
      if((flags & 1) != 0) {
         cellFlag = cellFlag & -8 | flipHMap[cellFlag & 7];
         offsetX = -offsetX;
      }

      if((flags & 2) != 0) {
         cellFlag = cellFlag & -8 | flipVMap[cellFlag & 7];
         offsetY = -offsetY;
      }

      int drawX;
      int drawY;
      if((flags & 4) != 0) {
         cellFlag = cellFlag & -8 | flipHVMap[cellFlag & 7];
         drawX = -offsetY;
         drawY = offsetX;
      } else {
         drawX = offsetX;
         drawY = offsetY;
      }

      if(GameConfig.scalingEnabled && (GLLib.renderFlags & 8192) != 0 && GLLib.renderParams[13][5] == 0) {
         int scaleX = GLLib.getScaleX();
         int scaleY = GLLib.getScaleY();
         // Integer scaling truncates, for example 7 at 150 percent gives 10.
         drawX = drawX * scaleX / 100;
         drawY = drawY * scaleY / 100;
      }

      this.drawFrame(g, frameId, (float)(drawX + x), (float)(drawY + y), cellFlag);
   }

   final void drawText(Graphics g, String s, int x, int y, int anchor) {
      this.drawTextLine(g, s, x, y, anchor, true);
   }

   /**
    * Draws lines from a wrapText result; lines[0] is the line count and each record gives end
    * index, width, height and, with line styles, a style.
    */
   final void drawWrappedText(Graphics g, String s, short[] lines, int x, int y, int unusedLine, int maxLines, int anchor, int unused, boolean reverse) {
      short lineCount = lines[0];
      // -1 means every line; larger requests are cut to the line count.
      if(maxLines == -1) {
         maxLines = lineCount;
      }

      if(maxLines + 0 > lineCount) {
         maxLines = lineCount;
      }

      // Block height for vertical anchoring: the first line's height plus height and spacing for
      // each further line, for example three lines of 12 with spacing 3 give 42.
      int totalHeight = getLineHeightAt(lines, 0);

      for(int k = 1; k < maxLines; ++k) {
         totalHeight += getLineHeightAt(lines, k) + this.getLineSpacing();
      }

      if((anchor & 32) != 0) {
         y -= totalHeight;
      } else if((anchor & 2) != 0) {
         y -= totalHeight >> 1;
      }

      // State, highlight and underline are saved here and restored after the loop, because line
      // styles overwrite them.
      savedState = this.currentState;
      boolean savedHighlight = this.highlightOn;
      boolean savedUnderline = this.underlineOn;
      // Culling window: the clip rectangle widened by the block height above and below.
      int clipTop = GLLib.clipY;
      int clipBottom = GLLib.clipHeight + clipTop;
      int minY = clipTop - totalHeight;
      int maxY = clipBottom + totalHeight;
      if(reverse) {
         int drawn = 0;

         // Reverse order draws the last line first, at the top, with y still moving down for each
         // line.
         for(int line = lineCount - 1; line >= 0 && drawn <= maxLines - 1; ++drawn) {
            // A line runs from the previous line's end to its own; a newline at the start is
            // skipped, since wrapText ends a line at the newline itself.
            rangeStart = line > 0?getLineEnd(lines, line - 1):0;
            rangeEnd = getLineEnd(lines, line);
            if(rangeStart < s.length() && s.charAt(rangeStart) == 10) {
               ++rangeStart;
            }

            // The first line moves down only by how much taller it is than lineHeight; each later
            // line moves by spacing plus its own height.
            y += line == 0?getLineHeightAt(lines, line) - this.lineHeight:this.getLineSpacing() + getLineHeightAt(lines, line);
            // Lines above the window are skipped and the first line below it ends the loop.
            if(y >= minY) {
               if(y > maxY) {
                  break;
               }

               // With a system font, lines above y = 0 are skipped and the first line below
               // visibleBottom ends the loop.
               if(GameConfig.systemFontEnabled && this.useFontEngine) {
                  if(y < 0) {
                     --line;
                     continue;
                  }

                  if(y > this.visibleBottom) {
                     break;
                  }
               }

               int lineX;
               // Horizontal anchor uses each line's own width; with scaling, >> 8 moves by the
               // full scaled width and >> 9 by half, for example width 100 at scale 256 centred
               // moves 50.
               if((anchor & 43) != 0) {
                  if(GameConfig.scalingEnabled && this.textScale >= 0) {
                     if((anchor & 8) != 0) {
                        lineX = x - (getLineWidth(lines, line) * this.textScale >> 8);
                     } else if((anchor & 1) != 0) {
                        lineX = x - (getLineWidth(lines, line) * this.textScale >> 9);
                     } else {
                        lineX = x;
                     }
                  } else if((anchor & 8) != 0) {
                     lineX = x - getLineWidth(lines, line);
                  } else if((anchor & 1) != 0) {
                     lineX = x - (getLineWidth(lines, line) >> 1);
                  } else {
                     lineX = x;
                  }
               } else {
                  lineX = x;
               }

               // Style bits 0 to 11 are the state, 4096 highlight and 8192 underline, applied
               // before the line is drawn.
               if(GameConfig.lineStylesEnabled) {
                  int style = getLineStyle(lines, line);
                  this.highlightOn = (style & 4096) != 0;
                  this.underlineOn = (style & 8192) != 0;
                  this.setState(style & 4095);
               }

               // Anchor 0 because x and y are already placed; savePalette is false because state
               // is restored after the loop.
               this.drawTextLine(g, s, lineX, y, 0, false);
            }

            --line;
         }
      } else {
         int drawn = 0;

         for(int line = 0; line < lineCount && drawn <= maxLines - 1; ++drawn) {
            rangeStart = line > 0?getLineEnd(lines, line - 1):0;
            rangeEnd = getLineEnd(lines, line);
            if(rangeStart < s.length() && s.charAt(rangeStart) == 10) {
               ++rangeStart;
            }

            y += line == 0?getLineHeightAt(lines, line) - this.lineHeight:this.getLineSpacing() + getLineHeightAt(lines, line);
            if(y >= minY) {
               if(y > maxY) {
                  break;
               }

               if(GameConfig.systemFontEnabled && this.useFontEngine) {
                  if(y < 0) {
                     ++line;
                     continue;
                  }

                  if(y > this.visibleBottom) {
                     break;
                  }
               }

               int lineX;
               if((anchor & 43) != 0) {
                  if(GameConfig.scalingEnabled && this.textScale >= 0) {
                     if((anchor & 8) != 0) {
                        lineX = x - (getLineWidth(lines, line) * this.textScale >> 8);
                     } else if((anchor & 1) != 0) {
                        lineX = x - (getLineWidth(lines, line) * this.textScale >> 9);
                     } else {
                        lineX = x;
                     }
                  } else if((anchor & 8) != 0) {
                     lineX = x - getLineWidth(lines, line);
                  } else if((anchor & 1) != 0) {
                     lineX = x - (getLineWidth(lines, line) >> 1);
                  } else {
                     lineX = x;
                  }
               } else {
                  lineX = x;
               }

               if(GameConfig.lineStylesEnabled) {
                  int style = getLineStyle(lines, line);
                  this.highlightOn = (style & 4096) != 0;
                  this.underlineOn = (style & 8192) != 0;
                  this.setState(style & 4095);
               }

               this.drawTextLine(g, s, lineX, y, 0, false);
            }

            ++line;
         }
      }

      // Resets the text range so later drawText and measureText calls cover whole strings again.
      rangeStart = -1;
      rangeEnd = -1;
      maxChars = -1;
      this.currentState = savedState;
      if(GameConfig.lineStylesEnabled) {
         this.highlightOn = savedHighlight;
         this.underlineOn = savedUnderline;
      }

   }

   final void measureText(String s, char[] chars) {
      if(s != null || chars != null) {
         // Results go to the static fields; the range fields limit the part measured, as in
         // drawTextLine.
         maxLineWidth = 0;
         textBlockHeight = this.getLineHeight();
         boolean hasString = s != null;
         int pos = rangeStart >= 0?rangeStart:0;
         int end = hasString?(rangeEnd >= 0?rangeEnd:s.length()):(rangeEnd >= 0?rangeEnd:chars.length);
         boolean highlight = this.highlightOn;
         int width = 0;

         for(; pos < end; ++pos) {
            char ch = hasString?s.charAt(pos):chars[pos];
            // Of the backslash codes only the caret changes width (through highlight); the code
            // character itself adds nothing.
            if(GameConfig.textEscapesEnabled && ch == 92) {
               ++pos;
               if((hasString?s.charAt(pos):chars[pos]) == 94) {
                  highlight = !highlight;
               }
            } else {
               int glyph;
               if(ch > 32) {
                  if(GameConfig.mappedFont) {
                     glyph = this.mapChar(ch);
                  } else {
                     glyph = this.glyphWidths[ch] & 255;
                  }
               } else {
                  // Only characters at or below 32 reach this branch; a space adds the scaled
                  // space width.
                  if(ch == 32 || GameConfig.systemFontEnabled && this.useFontEngine && ch == separatorChar || GameConfig.separatorEnabled && ch == separatorChar) {
                     if(!GameConfig.separatorEnabled && !GameConfig.systemFontEnabled || ch == 32) {
                        width = this.getSpaceWidth() + width;
                     }
                     continue;
                  }

                  if(ch == 32) {
                     width += this.getSpaceWidth();
                     continue;
                  }

                  // Newline closes a line: its width counts toward the maximum and the block grows
                  // by spacing plus line height.
                  if(ch == 10) {
                     if(width > maxLineWidth) {
                        maxLineWidth = width;
                     }

                     textBlockHeight += this.getLineSpacing() + this.getLineHeight();
                     width = 0;
                     continue;
                  }

                  // Control 1 skips its state byte and adds no width.
                  if(ch == 1) {
                     ++pos;
                     continue;
                  }

                  // Other control characters add nothing; control 2 measures the next character as
                  // a raw glyph index.
                  if(ch != 2) {
                     continue;
                  }

                  ++pos;
                  glyph = hasString?s.charAt(pos):chars[pos];
               }

               if(GameConfig.mappedFont) {
                  width = GameConfig.systemFontEnabled && this.useFontEngine?this.measureChar(hasString?s.charAt(pos):chars[pos]) + this.getCharSpacing() + width:this.measureChar(glyph) + this.getCharSpacing() + width;
               } else if(GameConfig.systemFontEnabled && this.useFontEngine) {
                  width += this.measureChar(hasString?s.charAt(pos):chars[pos]) + this.getCharSpacing();
               } else {
                  width += this.measureChar(glyph) + this.getCharSpacing();
               }

               // Highlight adds one pixel per glyph, as drawTextLine does.
               if(highlight) {
                  ++width;
               }
            }
         }

         if(width > maxLineWidth) {
            maxLineWidth = width;
         }

         // The spacing after the last glyph is removed once: two glyphs of 5 with spacing 1
         // measure 12 - 1 = 11.
         if(GameConfig.mappedFont) {
            if(maxLineWidth > 0) {
               maxLineWidth -= this.getCharSpacing();
            }
         } else if(maxLineWidth > 0) {
            maxLineWidth -= this.getCharSpacing();
         }

      }
   }

   final void getFrameRect(int[] out, int frame, int x, int y, int flags) {
      // Uses the stored bounds table when it is enabled, unlike the computeBounds overloads.
      this.computeBoundsFull(out, frame, x, y, flags, false, false);
   }

   // Splits the text into lines; the result holds the line count followed by
   // end index, width, height (and style when line styles are enabled) for each line.
   final short[] wrapText(String s, int maxWidth, boolean breakAnywhere) {
      // The buffer holds at most wrapBufferSize shorts, which limits the number of lines the
      // returned records can hold.
      if(wrapBuffer == null) {
         wrapBuffer = new short[GameConfig.wrapBufferSize];
      }

      int length = s.length();
      // Records start at index 1; index 0 later receives the line count.
      short out = 1;
      int maxHeight = this.lineHeight;
      short[] result;
      // Character wrapping for the system font when breakAnywhere is set: a line ends before the
      // character that would pass maxWidth.
      if(GameConfig.systemFontEnabled && GameConfig.systemFontWrapEnabled && this.useFontEngine && breakAnywhere) {
         boolean highlight = this.highlightOn;
         boolean underline = this.underlineOn;
         int state = this.currentState;
         int style = 0;
         if(GameConfig.lineStylesEnabled) {
            // Style packs the state in bits 0 to 11, highlight as 4096 and underline as 8192, the
            // layout drawWrappedText unpacks.
            style = (underline?8192:0) | (state & 4095 | (highlight?4096:0));
         }

         short p = 1;
         short lineWidth = 0;

         for(int k = 0; k < length; ++k) {
            char ch = s.charAt(k);
            int charWidth = this.measureChar(this.mapChar(ch));
            int charHeight = this.measureCharHeight(this.mapChar(ch));
            if(maxHeight >= charHeight) {
               charHeight = maxHeight;
            }

            // A newline ends the line at its own index; drawWrappedText skips it at the start of
            // the next range.
            if(ch == 10) {
               wrapBuffer[p++] = (short)k;
               wrapBuffer[p++] = lineWidth;
               wrapBuffer[p++] = (short)charHeight;
               if(GameConfig.lineStylesEnabled) {
                  wrapBuffer[p++] = (short)style;
                  style = (underline?8192:0) | (state & 4095 | (highlight?4096:0));
               }

               lineWidth = 0;
               maxHeight = this.lineHeight;
            } else if(GameConfig.textEscapesEnabled && ch == 92) {
               ++k;
               char code = s.charAt(k);
               if(code == 94) {
                  highlight = !highlight;
                  maxHeight = charHeight;
               } else {
                  int newState;
                  if(GameConfig.lineStylesEnabled) {
                     if(code == 95) {
                        maxHeight = charHeight;
                        underline = !underline;
                        continue;
                     }

                     newState = (code & 255) - 48;
                     if(newState >= this.stateCount) {
                        newState = state;
                     }
                  } else {
                     newState = state;
                  }

                  state = newState;
                  maxHeight = charHeight;
               }
            } else {
               // Example with glyphs 6 wide, spacing 1, maxWidth 20: the third glyph (k = 2) makes
               // 21, so the line ends at 2 with width 14, and k steps back so that glyph starts
               // the next line.
               lineWidth = (short)(this.getCharSpacing() + charWidth + lineWidth);
               if(lineWidth > maxWidth) {
                  wrapBuffer[p++] = (short)k;
                  wrapBuffer[p++] = (short)(lineWidth - charWidth - this.getCharSpacing());
                  wrapBuffer[p++] = (short)charHeight;
                  if(GameConfig.lineStylesEnabled) {
                     wrapBuffer[p++] = (short)style;
                     style = (underline?8192:0) | (state & 4095 | (highlight?4096:0));
                  }

                  maxHeight = this.lineHeight;
                  --k;
                  lineWidth = 0;
               } else {
                  maxHeight = charHeight;
               }
            }
         }

         wrapBuffer[p++] = (short)length;
         wrapBuffer[p++] = lineWidth;
         wrapBuffer[p++] = (short)maxHeight;
         if(GameConfig.lineStylesEnabled) {
            wrapBuffer[p] = (short)style;
            ++p;
         }

         // The pointer is 1 + stride*lines, so integer division gives the count, for example 7 / 3
         // = 2 lines.
         wrapBuffer[0] = (short)(p / (GameConfig.lineStylesEnabled?4:3));
         result = wrapBuffer;
      } else {
         // Word wrapping: lastBreak is the last break position, hasSpace whether the line holds a
         // space, wordWidth the width since that space; the next* values are pending style changes
         // applied when a line ends.
         int lastBreak = 0;
         boolean highlight = this.highlightOn;
         boolean underline = this.underlineOn;
         int state = this.currentState;
         int hasSpace = 0;
         short wordWidth = 0;
         boolean nextHighlight = this.highlightOn;
         boolean nextUnderline = this.underlineOn;
         int nextState = this.currentState;
         int style = GameConfig.lineStylesEnabled?(nextUnderline?8192:0) | (nextState & 4095 | (nextHighlight?4096:0)):0;
         short lineWidth = 0;

         for(int k = 0; k < length; ++k) {
            char ch = s.charAt(k);
            int charWidth = this.measureChar(this.mapChar(ch));
            int charHeight = this.measureCharHeight(this.mapChar(ch));
            if(maxHeight >= charHeight) {
               charHeight = maxHeight;
            }

            // Any character that is not a space or an active separator takes this branch.
            if(ch != 32 && (!GameConfig.systemFontEnabled || !this.useFontEngine || ch != separatorChar) && (!GameConfig.separatorEnabled || ch != separatorChar)) {
               if(GameConfig.textEscapesEnabled && ch == 92) {
                  ++k;
                  char code = s.charAt(k);
                  if(code == 94) {
                     nextHighlight = !nextHighlight;
                     maxHeight = charHeight;
                  } else {
                     if(GameConfig.lineStylesEnabled) {
                        if(code == 95) {
                           nextUnderline = !nextUnderline;
                           maxHeight = charHeight;
                           continue;
                        }

                        int newState = (code & 255) - 48;
                        if(newState < this.stateCount) {
                           nextState = newState;
                        }
                     }

                     maxHeight = charHeight;
                  }
               } else if(ch == 10) {
                  wrapBuffer[out++] = (short)k;
                  wrapBuffer[out++] = lineWidth;
                  wrapBuffer[out++] = (short)charHeight;
                  short breakPos = (short)k;
                  wordWidth = 0;
                  maxHeight = this.lineHeight;
                  if(GameConfig.lineStylesEnabled) {
                     wrapBuffer[out] = (short)style;
                     style = nextState & 4095 | (nextHighlight?4096:0) | (nextUnderline?8192:0);
                     ++out;
                  }

                  lastBreak = breakPos;
                  lineWidth = 0;
               } else {
                  // Control 1 skips its code and control 2 takes the next character as a glyph;
                  // other control characters are skipped with no width.
                  if(ch < 32) {
                     if(ch == 1) {
                        ++k;
                        maxHeight = charHeight;
                        continue;
                     }

                     if(ch != 2) {
                        maxHeight = charHeight;
                        continue;
                     }

                     ++k;
                     s.charAt(k);
                  } else if(GameConfig.mappedFont) {
                     this.mapChar(ch);
                  }

                  int advance;
                  if(GameConfig.mappedFont) {
                     if(GameConfig.systemFontEnabled && this.useFontEngine) {
                        advance = this.getCharSpacing() + charWidth;
                     } else {
                        this.getSegmentCount();
                        advance = this.getCharSpacing() + charWidth;
                     }
                  } else if(GameConfig.systemFontEnabled && this.useFontEngine) {
                     advance = this.getCharSpacing() + charWidth;
                  } else {
                     this.getFrameCellCount(0);
                     advance = this.getCharSpacing() + charWidth;
                  }

                  // Highlight adds one pixel per glyph, matching drawTextLine.
                  if(nextHighlight) {
                     ++advance;
                  }

                  wordWidth = (short)((short)advance + wordWidth);
                  lineWidth += (short)advance;
                  if(lineWidth > maxWidth) {
                     // With breakAnywhere, or no space yet on the line, the line ends before this
                     // character; otherwise k goes back to the last space so the whole word moves
                     // to the next line.
                     boolean breakInWord = breakAnywhere || hasSpace == 0;
                     if(breakInWord) {
                        k = (short)(k - 1);
                        lineWidth -= (short)advance;
                     } else {
                        k = lastBreak;
                     }

                     // Trailing spaces are trimmed from the line width. Example "ab cd", glyphs 6,
                     // space 4, maxWidth 20: after "ab c" the width is 22, k returns to the space,
                     // trimming gives 18 and the word "c" (6) is removed, so the line ends at 3
                     // with width 12.
                     for(int t = k; t >= 0 && (s.charAt(t) == 32 || s.charAt(t) == 10 || GameConfig.systemFontEnabled && this.useFontEngine && s.charAt(t) == separatorChar || GameConfig.separatorEnabled && s.charAt(t) == separatorChar); --t) {
                        if(!GameConfig.separatorEnabled && !GameConfig.systemFontEnabled || s.charAt(t) == 32) {
                           lineWidth -= (short)this.getSpaceWidth();
                        }
                     }

                     if(breakInWord) {
                        wordWidth = 0;
                        state = nextState;
                        underline = nextUnderline;
                     } else {
                        nextHighlight = highlight;
                     }

                     // No record when the break lands on a newline, since the newline branch
                     // writes that record.
                     if(s.charAt(k) != 10) {
                        wrapBuffer[out++] = (short)(k + 1);
                        wrapBuffer[out++] = (short)(lineWidth - wordWidth);
                        wrapBuffer[out++] = (short)charHeight;
                     }

                     if(GameConfig.lineStylesEnabled) {
                        wrapBuffer[out] = (short)style;
                        style = (underline?8192:0) | (state & 4095 | (nextHighlight?4096:0));
                        nextUnderline = underline;
                        ++out;
                        nextState = state;
                     }

                     maxHeight = this.lineHeight;
                     lineWidth = 0;
                     highlight = nextHighlight;
                     hasSpace = 0;
                     lastBreak = k;
                  } else {
                     maxHeight = charHeight;
                  }
               }
            } else {
               // A space adds the space width and commits pending state and underline changes.
               if(!GameConfig.separatorEnabled && !GameConfig.systemFontEnabled || ch == 32) {
                  lineWidth += (short)this.getSpaceWidth();
               }

               short spacePos = (short)k;
               if(GameConfig.lineStylesEnabled) {
                  state = nextState;
                  underline = nextUnderline;
               }

               // A space that overflows, without breakAnywhere, trims trailing spaces, skips the
               // run of following spaces, and ends the line after them.
               if(lineWidth > maxWidth && !breakAnywhere) {
                  for(int t = spacePos; t >= 0 && (s.charAt(t) == 32 || GameConfig.systemFontEnabled && this.useFontEngine && s.charAt(t) == separatorChar || GameConfig.separatorEnabled && s.charAt(t) == separatorChar); --t) {
                     if(!GameConfig.separatorEnabled && !GameConfig.systemFontEnabled || s.charAt(t) == 32) {
                        lineWidth -= (short)this.getSpaceWidth();
                     }
                  }

                  while(spacePos < length && (s.charAt(spacePos) == 32 || GameConfig.systemFontEnabled && this.useFontEngine && s.charAt(spacePos) == separatorChar || GameConfig.separatorEnabled && s.charAt(spacePos) == separatorChar)) {
                     ++spacePos;
                  }

                  k = (short)(spacePos - 1);
                  wrapBuffer[out++] = (short)(k + 1);
                  wrapBuffer[out++] = lineWidth;
                  wrapBuffer[out++] = (short)charHeight;
                  if(GameConfig.lineStylesEnabled) {
                     wrapBuffer[out] = (short)style;
                     style = (underline?8192:0) | (state & 4095 | (nextHighlight?4096:0));
                     nextState = state;
                     ++out;
                     nextUnderline = underline;
                  }

                  maxHeight = this.lineHeight;
                  lineWidth = 0;
                  wordWidth = 0;
                  hasSpace = 0;
                  highlight = nextHighlight;
                  lastBreak = k;
               } else {
                  // A space that fits becomes the break candidate for the next overflow.
                  wordWidth = 0;
                  lastBreak = spacePos;
                  highlight = nextHighlight;
                  hasSpace = 1;
                  maxHeight = charHeight;
               }
            }
         }

         // The last line always gets a record ending at the string length.
         wrapBuffer[out++] = (short)length;
         wrapBuffer[out++] = lineWidth;
         wrapBuffer[out++] = (short)maxHeight;
         short count;
         if(GameConfig.lineStylesEnabled) {
            wrapBuffer[out] = (short)style;
            count = (short)(out + 1);
         } else {
            count = out;
         }

         wrapBuffer[0] = (short)(count / (GameConfig.lineStylesEnabled?4:3));
         result = wrapBuffer;
      }

      return result;
   }

   /**
    * Order matters: metrics first, then line height, and spacing after it, because updateSpacing
    * reads lineHeight for the system font.
    */
   final void initFontEngine(String name) {
      this.useFontEngine = true;
      this.fontEngine = new FontEngine(name);
      this.updateGlyphMetrics();
      this.lineHeight = GameConfig.systemFontEnabled && this.useFontEngine?this.fontEngine.getLineHeight():(GameConfig.mappedFont?-this.getCellOffsetYAt(0, 0) + this.getCellOffsetYAt(0, 1):(GameConfig.wideModuleSizes?this.pieceHeights[0] & '\uffff':this.pieceHeightsSmall[0] & 255));
      this.updateSpacing();
      this.updateCharSpacing();
      this.scrollOffset = 0;
      this.visibleBottom = GLLib.viewHeight;
   }

   final int getFrameCellId(int frame, int index) {
      return this.getCellId(this.getFrameCellIndex(frame, index));
   }

   final void drawFrameAll(Graphics g, int frame, float x, float y, int flags) {
      // Cells are drawn in index order, so later cells cover earlier ones; a count of 0 or less
      // draws nothing.
      int count = this.getFrameCellCount(frame);
      if(count > 0) {
         for(int k = 0; k < count; ++k) {
            this.drawCell(g, frame, k, x, y, flags);
         }
      }

   }

   final void drawFrameEffectScaled(Graphics g, int frame, int x, int y, int unused, int effect) {
      // The frame is drawn unflipped between GLLib.beginEffect(13) and endEffect(13), with effect
      // as the parameter; nothing is drawn when scaling is off.
      if(GameConfig.scalingEnabled) {
         GLLib.beginEffect(13, false);
         GLLib.setEffectParam(effect);
         this.drawFrame(g, frame, (float)x, (float)y, 0);
         GLLib.endEffect(13, false);
      }

   }

   /**
    * Layout: data[0] is the bucket count, then one (char, glyph) pair per bucket, then groups of
    * bucket, extra count and that many more pairs. Characters must sit in bucket char % count, as
    * mapChar expects.
    */
   final void setRemapTable(int[] data) {
      if(!GameConfig.systemFontEnabled || !this.useFontEngine) {
         if(GameConfig.mappedFont && GameConfig.charRemapEnabled) {
            this.remapCount = data[0];
            this.remapTable = new int[this.remapCount][];
            int pos = 1;

            for(int k = 0; k < this.remapCount; ++k) {
               this.remapTable[k] = new int[2];
               this.remapTable[k][0] = data[pos++];
               this.remapTable[k][1] = data[pos++];
            }

            // extra entries for buckets that hold more than one character
            while(pos < data.length) {
               // A bucket with extra pairs is rebuilt with its first pair kept at indices 0 and 1
               // and the extras from index 2.
               int bucket = data[pos++];
               int extra = data[pos++];
               int[] entries = new int[(extra << 1) + 2];
               entries[0] = this.remapTable[bucket][0];
               entries[1] = this.remapTable[bucket][1];

               for(int e = 0; e < extra; ++e) {
                  entries[(e << 1) + 2] = data[pos++];
                  entries[(e << 1) + 3] = data[pos++];
               }

               this.remapTable[bucket] = entries;
            }

            if(GameConfig.systemFontEnabled && this.useFontEngine) {
               this.originX = 0;
               this.updateSpacing();
               this.updateGlyphMetrics();
               this.updateCharSpacing();
            } else {
               // Baseline and line height come from frame 0's first two cells: y offsets -10 and 4
               // give originX 10 and line height 14.
               this.originX = -this.getCellOffsetYAt(0, 0);
               this.lineHeight = this.getCellOffsetYAt(0, 1) + this.originX;
               this.updateSpacing();
               this.updateGlyphMetrics();
            }
         }
      }

   }

   final int getCellFlagAt(int frame, int index) {
      return this.getCellFlagByte(this.getFrameCellIndex(frame, index));
   }

   /**
    * Reads, in order: flags, modules, cells, frame rectangles, frames, animation cells,
    * animations, then optional pixel, texture and remap sections. Multi-byte fields are
    * little-endian, and any exception is rethrown as IllegalStateException.
    */
   final void loadFrame(byte[] data, int unused) {
      if(data != null) {
         try {
            if(!GameConfig.gcDisabled && gcEnabled) {
               System.gc();
            }

            // Flags come from bytes 2 to 5; bytes 0 and 1 are not read. Format flag 4194304 adds
            // four more flag bytes.
            this.formatFlags = (data[2] & 255) + ((data[3] & 255) << 8) + ((data[4] & 255) << 16) + ((data[5] & 255) << 24);
            int pos = 6;
            if(GameConfig.extendedFlagsEnabled && (this.formatFlags & 4194304) != 0) {
               this.formatFlagsExt = (data[6] & 255) + ((data[7] & 255) << 8) + ((data[8] & 255) << 16) + ((data[9] & 255) << 24);
               pos = 10;
            }

            this.pieceCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(this.pieceCount > 0) {
               // Module arrays are sized by pieceCount, with source positions only when the format
               // has them.
               if(GameConfig.wideModuleOffsets && (this.formatFlags & 32) != 0) {
                  this.pieceSrcX = new short[this.pieceCount];
                  this.pieceSrcY = new short[this.pieceCount];
               } else if(GameConfig.moduleOffsetsEnabled && (this.formatFlags & 2) != 0) {
                  this.pieceSrcXSmall = new byte[this.pieceCount];
                  this.pieceSrcYSmall = new byte[this.pieceCount];
               }

               if(GameConfig.wideModuleSizes) {
                  this.pieceWidths = new short[this.pieceCount];
                  this.pieceHeights = new short[this.pieceCount];
               } else {
                  this.pieceWidthsSmall = new byte[this.pieceCount];
                  this.pieceHeightsSmall = new byte[this.pieceCount];
               }

               if(GameConfig.shapeModulesEnabled && (this.formatFlags & 4) != 0) {
                  this.piecePages = new byte[this.pieceCount];
               }

               int hasColor = 0;
               int hasOffset = 0;
               int hasSize = 0;
               short[][] params = null;
               int paramTotal = 0;
               int paramModules = 0;

               // Type byte 0 is an image module (optional page byte, source position, size); with
               // shapes on, 255 down to 247 become shape kinds 1, 2, 5, 3, 4, 6, 7, 8 and 9, which
               // drawPiece reads.
               for(int m = 0; m < this.pieceCount; ++m) {
                  int hasArc;
                  int hasTriangle;
                  int hasGradient;
                  int type = data[pos] & 255;
                  if(GameConfig.shapeModulesEnabled) {
                     if(type == 0) {
                        ++pos;
                        if((this.formatFlags & 4) != 0) {
                           this.piecePages[m] = data[pos];
                           ++pos;
                        }

                        hasOffset = 1;
                        hasColor = 0;
                        hasSize = 1;
                        hasArc = 0;
                        hasTriangle = 0;
                        hasGradient = 0;
                     } else if(type == 255) {
                        this.ensureFlagArrays(this.pieceCount);
                        this.frameFlags[m] = 1;
                        hasOffset = 0;
                        hasColor = 1;
                        hasSize = 1;
                        hasArc = 0;
                        hasTriangle = 0;
                        hasGradient = 0;
                        ++pos;
                     } else if(type == 254) {
                        this.ensureFlagArrays(this.pieceCount);
                        this.frameFlags[m] = 2;
                        hasOffset = 0;
                        hasColor = 1;
                        hasSize = 1;
                        hasArc = 0;
                        hasTriangle = 0;
                        hasGradient = 0;
                        ++pos;
                     } else if(type == 253) {
                        this.ensureFlagArrays(this.pieceCount);
                        this.frameFlags[m] = 5;
                        hasOffset = 0;
                        hasColor = 0;
                        hasSize = 1;
                        hasArc = 0;
                        hasTriangle = 0;
                        hasGradient = 0;
                        ++pos;
                     } else if(type == 252) {
                        this.ensureFlagArrays(this.pieceCount);
                        this.frameFlags[m] = 3;
                        hasOffset = 0;
                        hasColor = 1;
                        hasSize = 1;
                        hasArc = 1;
                        hasTriangle = 0;
                        hasGradient = 0;
                        ++pos;
                     } else if(type == 251) {
                        this.ensureFlagArrays(this.pieceCount);
                        this.frameFlags[m] = 4;
                        hasOffset = 0;
                        hasColor = 1;
                        hasSize = 1;
                        hasArc = 1;
                        hasTriangle = 0;
                        hasGradient = 0;
                        ++pos;
                     } else if(type == 250) {
                        this.ensureFlagArrays(this.pieceCount);
                        this.frameFlags[m] = 6;
                        hasOffset = 0;
                        hasColor = 1;
                        hasSize = 0;
                        hasArc = 0;
                        hasTriangle = 1;
                        hasGradient = 0;
                        ++pos;
                     } else if(type == 249) {
                        this.ensureFlagArrays(this.pieceCount);
                        this.frameFlags[m] = 7;
                        hasOffset = 0;
                        hasColor = 1;
                        hasSize = 0;
                        hasArc = 0;
                        hasTriangle = 1;
                        hasGradient = 0;
                        ++pos;
                     } else if(type == 248) {
                        this.ensureFlagArrays(this.pieceCount);
                        this.frameFlags[m] = 8;
                        hasOffset = 0;
                        hasColor = 1;
                        hasSize = 1;
                        hasArc = 0;
                        hasTriangle = 0;
                        hasGradient = 0;
                        ++pos;
                     } else if(type == 247) {
                        this.ensureFlagArrays(this.pieceCount);
                        this.frameFlags[m] = 9;
                        hasOffset = 0;
                        hasColor = 1;
                        hasSize = 1;
                        hasArc = 0;
                        hasTriangle = 0;
                        hasGradient = 1;
                        ++pos;
                     } else {
                        hasArc = 0;
                        hasTriangle = 0;
                        hasGradient = 0;
                     }
                  } else if(type == 0) {
                     hasOffset = 1;
                     hasColor = 0;
                     hasSize = 1;
                     hasArc = 0;
                     hasTriangle = 0;
                     hasGradient = 0;
                     ++pos;
                  } else {
                     hasArc = 0;
                     hasTriangle = 0;
                     hasGradient = 0;
                  }

                  // After the type byte: color (4 bytes), gradient data, source position, size,
                  // arc angles, then triangle offsets, each only for kinds that carry it.
                  if(GameConfig.shapeModulesEnabled) {
                     if(hasColor != 0) {
                        this.pieceColors[m] = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                     }

                     if(hasGradient != 0) {
                        if(params == null) {
                           params = new short[this.pieceCount][];
                        }

                        short[] entry = new short[3];
                        // Gradient: a second 4-byte color split into two shorts, then a direction
                        // byte.
                        int value = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                        entry[0] = (short)value;
                        entry[1] = (short)(value >> 16);
                        entry[2] = (short)data[pos++];
                        params[m] = entry;
                        ++paramModules;
                        paramTotal += 3;
                     }
                  }

                  if(hasOffset != 0) {
                     if(GameConfig.wideModuleOffsets && (this.formatFlags & 32) != 0) {
                        this.pieceSrcX[m] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        this.pieceSrcY[m] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     } else if(GameConfig.moduleOffsetsEnabled && (this.formatFlags & 2) != 0) {
                        this.pieceSrcXSmall[m] = data[pos++];
                        this.pieceSrcYSmall[m] = data[pos++];
                     }
                  }

                  if(hasSize != 0) {
                     if(GameConfig.wideModuleSizes) {
                        // With wide sizes, format flag 16 selects 2-byte width and height,
                        // otherwise single unsigned bytes.
                        if((this.formatFlags & 16) == 0) {
                           this.pieceWidths[m] = (short)(data[pos++] & 255);
                           this.pieceHeights[m] = (short)(data[pos++] & 255);
                        } else {
                           this.pieceWidths[m] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                           this.pieceHeights[m] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                     } else {
                        this.pieceWidthsSmall[m] = data[pos++];
                        this.pieceHeightsSmall[m] = data[pos++];
                     }
                  }

                  if(GameConfig.shapeModulesEnabled) {
                     if(hasArc != 0) {
                        if(params == null) {
                           params = new short[this.pieceCount][];
                        }

                        short[] entry = new short[2];
                        entry[0] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        entry[1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        params[m] = entry;
                        ++paramModules;
                        paramTotal += 2;
                     }

                     if(hasTriangle != 0) {
                        if(params == null) {
                           params = new short[this.pieceCount][];
                        }

                        short[] entry = new short[4];
                        entry[0] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        entry[1] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        entry[2] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        entry[3] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        params[m] = entry;
                        ++paramModules;
                        paramTotal += 4;
                     }
                  }
               }

               // Flattens per-module parameters: for example arc module 3 and triangle module 5
               // give transformIndex [3, 0, 5, 2] and six transformParams entries. frameFlags
               // exists here because each module with parameters called ensureFlagArrays.
               if(GameConfig.shapeModulesEnabled && paramModules > 0) {
                  this.transformParams = new short[paramTotal];
                  this.transformIndex = new short[paramModules << 1];
                  int slot = 0;
                  int offset = 0;

                  for(short m = 0; m < this.pieceCount; ++m) {
                     int count;
                     if(this.frameFlags[m] != 3 && this.frameFlags[m] != 4) {
                        if(this.frameFlags[m] != 6 && this.frameFlags[m] != 7) {
                           if(this.frameFlags[m] == 9) {
                              count = 3;
                           } else {
                              count = -1;
                           }
                        } else {
                           count = 4;
                        }
                     } else {
                        count = 2;
                     }

                     if(count > 0) {
                        this.transformIndex[slot << 1] = m;
                        this.transformIndex[(slot << 1) + 1] = (short)offset;

                        for(int e = 0; e < count; ++e) {
                           this.transformParams[offset] = params[m][e];
                           offset = (short)(offset + 1);
                        }

                        params[m] = null;
                        ++slot;
                     }
                  }
               }
            }

            // Each cell: module id (1 or 2 bytes), x and y (2 bytes each when wide offsets meet
            // format flag 1024, else signed bytes), then the flag byte.
            short cellCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(cellCount > 0) {
               if(GameConfig.wideCellIds && (this.formatFlags & 1048576) != 0) {
                  this.cellIdsWide = new short[cellCount];
               } else {
                  this.cellIdsByte = new byte[cellCount];
               }

               if(GameConfig.wideCellOffsets) {
                  this.cellOffsetXWide = new short[cellCount];
                  this.cellOffsetYWide = new short[cellCount];
               } else {
                  this.cellOffsetX = new byte[cellCount];
                  this.cellOffsetY = new byte[cellCount];
               }

               this.cellFlags = new byte[cellCount];

               for(int k = 0; k < cellCount; ++k) {
                  if(GameConfig.wideCellIds && (this.formatFlags & 1048576) != 0) {
                     this.cellIdsWide[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  } else {
                     this.cellIdsByte[k] = data[pos++];
                  }

                  if(GameConfig.wideCellOffsets) {
                     if((this.formatFlags & 1024) != 0) {
                        this.cellOffsetXWide[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        this.cellOffsetYWide[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     } else {
                        this.cellOffsetXWide[k] = (short)data[pos++];
                        this.cellOffsetYWide[k] = (short)data[pos++];
                     }
                  } else {
                     this.cellOffsetX[k] = data[pos++];
                     this.cellOffsetY[k] = data[pos++];
                  }

                  this.cellFlags[k] = data[pos++];
               }
            }

            // Frame rectangles, four entries each: raw bytes, or shorts when format flag 1024 is
            // set.
            if(GameConfig.frameRectsEnabled && (this.formatFlags & 32768) != 0) {
               short rectCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               if((this.formatFlags & 1024) == 0) {
                  this.frameRects = new byte[rectCount << 2];
                  System.arraycopy(data, pos, this.frameRects, 0, rectCount << 2);
                  pos += rectCount << 2;
               } else {
                  this.frameRectsWide = new short[rectCount << 2];
                  int total = rectCount << 2;

                  for(int k = 0; k < total; ++k) {
                     this.frameRectsWide[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  }
               }
            }

            // Each frame: cell count, start cell (2 bytes), and a rectangle count byte when
            // rectangles are present.
            short segmentCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(segmentCount > 0) {
               if(GameConfig.wideFrameModuleCounts && (this.formatFlags & 2048) != 0) {
                  this.frameCellCountsWide = new short[segmentCount];
               } else {
                  this.frameCellCounts = new byte[segmentCount];
               }

               this.frameStarts = new short[segmentCount];
               if(GameConfig.frameRectsEnabled && (this.formatFlags & 32768) != 0) {
                  this.frameRectStarts = new short[segmentCount + 1];
               }

               // frameRectStarts becomes a prefix sum with one extra final entry, so
               // getFrameRectCount(f) = starts[f + 1] - starts[f]. Example: counts 2, 0, 3 give 0, 2,
               // 2, 5.
               short runTotal = 0;

               for(int k = 0; k < segmentCount; ++k) {
                  if(GameConfig.wideFrameModuleCounts && (this.formatFlags & 2048) != 0) {
                     this.frameCellCountsWide[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  } else {
                     this.frameCellCounts[k] = data[pos++];
                  }

                  this.frameStarts[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  if(GameConfig.frameRectsEnabled && (this.formatFlags & 32768) != 0 && (this.formatFlags & 32768) != 0) {
                     this.frameRectStarts[k] = runTotal;
                     runTotal += data[pos++];
                  }
               }

               if(GameConfig.frameRectsEnabled && (this.formatFlags & 32768) != 0) {
                  this.frameRectStarts[this.frameRectStarts.length - 1] = runTotal;
               }

               // The bounds table is in the data unless format flag 4096 is set; if the table is
               // switched off its bytes are skipped, 4 per frame or 8 in wide form.
               if((this.formatFlags & 4096) == 0) {
                  if(GameConfig.boundsTableEnabled) {
                     int total = segmentCount << 2;
                     if((this.formatFlags & 1024) == 0) {
                        this.boundsTableSmall = new byte[total];

                        for(int k = 0; k < total; ++k) {
                           this.boundsTableSmall[k] = data[pos++];
                        }
                     } else {
                        this.boundsTableWide = new short[total];

                        for(int k = 0; k < total; ++k) {
                           this.boundsTableWide[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }
                     }
                  } else if((this.formatFlags & 1024) == 0) {
                     pos += segmentCount << 2;
                  } else {
                     pos += segmentCount << 3;
                  }
               }
            }

            // Each animation cell: frame byte, duration byte, x, y (1 or 2 bytes each), then the
            // flag byte.
            short animCellCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(animCellCount > 0) {
               this.animCellFrames = new byte[animCellCount];
               this.animCellTimes = new byte[animCellCount];
               if(GameConfig.wideAnimOffsets && (this.formatFlags & 262144) != 0) {
                  this.animCellXWide = new short[animCellCount];
                  this.animCellYWide = new short[animCellCount];
               } else {
                  this.animCellX = new byte[animCellCount];
                  this.animCellY = new byte[animCellCount];
               }

               this.animCellFlags = new byte[animCellCount];

               for(int k = 0; k < animCellCount; ++k) {
                  this.animCellFrames[k] = data[pos++];
                  this.animCellTimes[k] = data[pos++];
                  if(GameConfig.wideAnimOffsets && (this.formatFlags & 262144) != 0) {
                     this.animCellXWide[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     this.animCellYWide[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  } else {
                     this.animCellX[k] = data[pos++];
                     this.animCellY[k] = data[pos++];
                  }

                  this.animCellFlags[k] = data[pos++];
               }
            }

            // Each animation: length byte, then start cell (2 bytes).
            short animCount = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
            if(animCount > 0) {
               this.animLengths = new byte[animCount];
               this.animStarts = new short[animCount];

               for(int k = 0; k < animCount; ++k) {
                  this.animLengths[k] = data[pos++];
                  this.animStarts[k] = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
               }
            }

            if(this.pieceCount <= 0) {
               if(!GameConfig.gcDisabled && gcEnabled) {
                  System.gc();
               }
            } else {
               // Palette section: pixel format, palette count (when format flag 1073741824 is set,
               // else 1), then for each palette a state count, a color count where 0 means 256 for
               // 8-bit or signed-run data, and the color tables.
               if(GameConfig.pixelDataEnabled && (this.formatFlags & 16777216) != 0 && (this.formatFlags & 16777216) != 0 && pos < data.length) {
                  short pixelFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  byte paletteCount;
                  if((this.formatFlags & 1073741824) != 0) {
                     paletteCount = data[pos++];
                  } else {
                     paletteCount = 1;
                  }

                  if(this.stateSizes == null) {
                     this.stateSizes = new int[paletteCount];
                  }

                  for(int k = 0; k < paletteCount; ++k) {
                     this.stateCount = data[pos++] & 255;
                     int colors = data[pos++] & 255;
                     if((GameConfig.encoding8Bit || GameConfig.encodingSignedRle) && colors == 0) {
                        colors = 256;
                     }

                     this.stateSizes[k] = colors;
                     this.ensureDecodeArray(paletteCount);
                     pos = this.decodePixels(pos, data, pixelFormat, colors, k);
                  }

                  this.formatCode = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  if(GameConfig.encodingPackedRle && (this.formatCode == 25840 || this.formatCode == -22976)) {
                     if(this.bitMasks == null) {
                        this.bitMasks = new int[paletteCount];
                        this.bitShifts = new int[paletteCount];
                     }

                     // Mask and shift for packed runs: for 16 colors, 15 needs 4 bits, so shift 4
                     // and mask 15; for 5 colors, 4 needs 3 bits, so shift 3 and mask 7.
                     for(int k = 0; k < paletteCount; ++k) {
                        int value = this.stateSizes[k] - 1;
                        this.bitMasks[k] = 1;
                        this.bitShifts[k] = 0;

                        while(value != 0) {
                           value >>= 1;
                           this.bitMasks[k] <<= 1;
                           ++this.bitShifts[k];
                        }

                        --this.bitMasks[k];
                     }
                  }

                  // Two passes over the size-prefixed blocks: the first adds up sizes for offsets
                  // and the total, the second copies. Sizes are 4 bytes with format flag 128, else
                  // 2-byte signed.
                  if(this.pieceCount > 0) {
                     this.frameOffsets = new int[this.pieceCount];
                     int total = 0;
                     int p = pos;

                     for(int k = 0; k < this.pieceCount; ++k) {
                        int size;
                        if((this.formatFlags & 128) != 0) {
                           size = (data[p++] & 255) + ((data[p++] & 255) << 8) + ((data[p++] & 255) << 16) + ((data[p++] & 255) << 24);
                        } else {
                           size = (short)((data[p++] & 255) + ((data[p++] & 255) << 8));
                        }

                        this.frameOffsets[k] = total;
                        total += size;
                        p += size;
                     }

                     this.frameData = new byte[total];

                     for(int k = 0; k < this.pieceCount; ++k) {
                        int size;
                        if((this.formatFlags & 128) != 0) {
                           size = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                        } else {
                           size = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                        }

                        System.arraycopy(data, pos, this.frameData, this.frameOffsets != null?this.frameOffsets[k]:-1, size);
                        pos += size;
                     }
                  }
               }

               // Texture section: for each frame group a size and an image blob, then state count
               // and color count (0 means 256).
               if(GameConfig.texturesEnabled && (this.formatFlags & 536870912) != 0 && (this.formatFlags & 536870912) != 0) {
                  if((this.formatFlags & 1073741824) != 0) {
                     this.frameGroupCount = data[pos++];
                     this.frameGroupData = new byte[this.frameGroupCount][];
                  } else {
                     this.frameGroupCount = 1;
                  }

                  this.stateSizes = new int[this.frameGroupCount];
                  this.frameDataPerState = new byte[this.frameGroupCount][];

                  for(int k = 0; k < this.frameGroupCount; ++k) {
                     if((this.formatFlags & 1073741824) != 0) {
                        pos += 4;
                     }

                     int size;
                     if((this.formatFlags & 128) != 0) {
                        size = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                     } else {
                        size = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     }

                     if((this.formatFlags & 1073741824) != 0) {
                        this.frameDataPerState[k] = new byte[size];
                        System.arraycopy(data, pos, this.frameDataPerState[k], 0, size);
                     } else {
                        this.frameData = new byte[size];
                        System.arraycopy(data, pos, this.frameData, 0, size);
                     }

                     pos += size;
                     this.stateCount = data[pos++] & 255;
                     int colors = data[pos++] & 255;
                     if(colors == 0) {
                        colors = 256;
                     }

                     int rgbSize = colors * 3 + 4;
                     int alphaSize = colors + 4;
                     int entrySize = rgbSize + alphaSize;
                     // State 0's RGB and alpha blocks are copied from fixed offsets inside the
                     // blob just copied; states 1 and up follow in the data, one block pair each.
                     if((this.formatFlags & 1073741824) != 0) {
                        this.frameGroupData[k] = new byte[this.stateCount * entrySize];
                        System.arraycopy(this.frameDataPerState[k], 41, this.frameGroupData[k], 0, rgbSize);
                        System.arraycopy(this.frameDataPerState[k], rgbSize + 41 + 8, this.frameGroupData[k], rgbSize, alphaSize);
                        System.arraycopy(data, pos, this.frameGroupData[k], entrySize, (this.stateCount - 1) * entrySize);
                        pos += (this.stateCount - 1) * entrySize;
                     } else {
                        this.paletteBytes = new byte[this.stateCount * entrySize];
                        System.arraycopy(this.frameData, 41, this.paletteBytes, 0, rgbSize);
                        System.arraycopy(this.frameData, rgbSize + 41 + 8, this.paletteBytes, rgbSize, alphaSize);
                        System.arraycopy(data, pos, this.paletteBytes, entrySize, (this.stateCount - 1) * entrySize);
                        pos += (this.stateCount - 1) * entrySize;
                        int scan = rgbSize;

                        for(int state = 0; state < this.stateCount; ++state) {
                           for(int c = 0; c < colors; ++c) {
                              int alpha = this.paletteBytes[scan] & 255;
                              if(alpha != 255 && alpha != 0) {
                                 break;
                              }

                              ++scan;
                           }

                           scan += rgbSize + 4;
                        }
                     }

                     this.stateSizes[k] = colors;
                  }
               }

               // Extended section: pixel format, encoding, group count, palettes for each group,
               // then images decoded once per state into textures.
               if(GameConfig.extendedFlagsEnabled && (this.formatFlags & 4194304) != 0 && (this.formatFlagsExt & 1048576) != 0) {
                  short pixelFormat = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  this.formatCode = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                  this.frameGroupCount = data[pos++];
                  if(this.stateSizes == null) {
                     this.stateSizes = new int[this.frameGroupCount];
                  }

                  this.frameDataPerState = new byte[this.frameGroupCount][];

                  for(int k = 0; k < this.frameGroupCount; ++k) {
                     int states = data[pos++] & 255;
                     // Every group must have the same state count, at most GameConfig.maxPalettes;
                     // otherwise an error is reported and loading goes on.
                     if(this.stateCount != states && k > 0) {
                        GLLib.reportError();
                     }

                     this.stateCount = states;
                     if(this.stateCount > GameConfig.maxPalettes) {
                        GLLib.reportError();
                     }

                     int colors = data[pos++] & 255;
                     if((GameConfig.encoding8Bit || GameConfig.encodingSignedRle) && colors == 0) {
                        colors = 256;
                     }

                     this.stateSizes[k] = colors;
                     this.ensureDecodeArray(this.frameGroupCount);
                     pos = this.decodePixels(pos, data, pixelFormat, colors, k);
                  }

                  if(GameConfig.encodingPackedRle && (this.formatCode == 25840 || this.formatCode == -22976)) {
                     if(this.bitMasks == null) {
                        this.bitMasks = new int[this.frameGroupCount];
                        this.bitShifts = new int[this.frameGroupCount];
                     }

                     for(int k = 0; k < this.frameGroupCount; ++k) {
                        int value = this.stateSizes[k] - 1;
                        this.bitMasks[k] = 1;
                        this.bitShifts[k] = 0;

                        while(value != 0) {
                           value >>= 1;
                           this.bitMasks[k] <<= 1;
                           ++this.bitShifts[k];
                        }

                        --this.bitMasks[k];
                     }
                  }

                  for(int k = 0; k < this.frameGroupCount; ++k) {
                     short width = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     short height = (short)((data[pos++] & 255) + ((data[pos++] & 255) << 8));
                     int size = (data[pos++] & 255) + ((data[pos++] & 255) << 8) + ((data[pos++] & 255) << 16) + ((data[pos++] & 255) << 24);
                     int dataStart = pos;
                     int states = this.stateCount;
                     if(this.bitmapPages == null) {
                        this.bitmapPages = new Texture[states][];
                     }

                     for(int state = 0; state < states; ++state) {
                        // Switching state makes decodeRows read this state's palette, so each
                        // state gets its own texture from the same image data.
                        this.setState(state);
                        if(this.bitmapPages[state] == null) {
                           this.bitmapPages[state] = new Texture[this.pieceCount];
                        }

                        if(GameConfig.decodeToRgb && this.decodeRows(k, data, dataStart, width, height)) {
                           if(GameConfig.edgeBleedEnabled && GLLib.isFilteringEnabled()) {
                              // give transparent pixels the color of an opaque neighbour
                              int[] pixels = sharedIntBuffer;
                              int total = width * height;

                              // Only interior pixels are scanned; a transparent pixel takes the
                              // colour of its right, left, upper, then lower neighbour, keeping
                              // alpha 0, so filtering does not blend in an unrelated colour.
                              for(int px = 1; px < total - 1; ++px) {
                                 if(pixels[px] >>> 24 == 0) {
                                    if(pixels[px + 1] >>> 24 != 0) {
                                       pixels[px] = pixels[px + 1] & 16777215;
                                    } else if(pixels[px - 1] >>> 24 != 0) {
                                       pixels[px] = pixels[px - 1] & 16777215;
                                    } else if(px - width > 0 && pixels[px - width] >>> 24 != 0) {
                                       pixels[px] = pixels[px - width] & 16777215;
                                    } else if(px + width < total && pixels[px + width] >>> 24 != 0) {
                                       pixels[px] = pixels[px + width] & 16777215;
                                    }
                                 }
                              }
                           }

                           this.bitmapPages[state][k] = Texture.fromPixels(sharedIntBuffer, width, height);
                        }

                        // Counted whether or not decoding produced a texture.
                        this.pixelsDrawn += width * height;
                     }

                     // Each group's raw bytes are skipped by default; the position moves to
                     // dataStart + size either way.
                     if(this.skipFrameData) {
                        pos = dataStart + size;
                     } else if((this.formatFlags & 1073741824) != 0) {
                        this.frameDataPerState[k] = new byte[size];
                        System.arraycopy(data, dataStart, this.frameDataPerState[k], 0, size);
                        pos = dataStart + size;
                     } else {
                        this.frameData = new byte[size];
                        System.arraycopy(data, dataStart, this.frameData, 0, size);
                        pos = dataStart + size;
                     }
                  }

                  this.setState(0);
                  // Sets format flag 536870912 so drawPiece and getCellPixels take the texture
                  // path.
                  this.formatFlags |= 536870912;
               }

               // Remap section: for each set, a count of (from, to) pairs, each with optional x/y
               // offsets; modules not listed keep their own index. Without the section the set
               // array is made with empty entries and remapIndex stays -1.
               if(GameConfig.frameRemapEnabled) {
                  this.remapIndex = -1;
                  if((this.formatFlagsExt & 131072) != 0) {
                     if(GameConfig.frameRemapEnabled) {
                        short remapSets = GLLib.readShort(data, pos);
                        int p = pos + 2;
                        this.remapPerState = new short[remapSets][];
                        if((this.formatFlagsExt & 262144) != 0) {
                           if((this.formatFlagsExt & 524288) != 0) {
                              this.remapWide = new short[remapSets][];
                           } else {
                              this.remapBytes = new byte[remapSets][];
                           }
                        }

                        for(int r = 0; r < remapSets; ++r) {
                           if(this.remapPerState[r] == null) {
                              this.remapPerState[r] = new short[this.pieceCount];

                              for(int m = 0; m < this.pieceCount; ++m) {
                                 this.remapPerState[r][m] = (short)m;
                              }
                           }

                           if((this.formatFlagsExt & 262144) != 0) {
                              if((this.formatFlagsExt & 524288) != 0) {
                                 this.remapWide[r] = new short[this.pieceCount << 1];
                              } else {
                                 this.remapBytes[r] = new byte[this.pieceCount << 1];
                              }
                           }

                           short entries = GLLib.readShort(data, p);
                           p += 2;

                           for(int e = 0; e < entries; ++e) {
                              short from = GLLib.readShort(data, p);
                              p += 2;
                              short to = GLLib.readShort(data, p);
                              p += 2;
                              // The from value is used directly as an index, so it must be below
                              // pieceCount.
                              this.remapPerState[r][from] = to;
                              if((this.formatFlagsExt & 262144) != 0) {
                                 if((this.formatFlagsExt & 524288) != 0) {
                                    short offsetX = GLLib.readShort(data, p);
                                    p += 2;
                                    short offsetY = GLLib.readShort(data, p);
                                    p += 2;
                                    this.remapWide[r][from << 1] = offsetX;
                                    this.remapWide[r][(from << 1) + 1] = offsetY;
                                 } else {
                                    this.remapBytes[r][from << 1] = data[p++];
                                    this.remapBytes[r][(from << 1) + 1] = data[p++];
                                 }
                              }
                           }
                        }
                     }
                  } else {
                     this.remapPerState = new short[GameConfig.defaultRemapCount][];
                  }
               }

               // Format flag 4096 means the bounds table is built here by measuring every frame
               // and storing left, top, width and height.
               if(GameConfig.boundsTableEnabled && (this.formatFlags & 4096) != 0) {
                  int count = this.getSegmentCount();
                  if(count > 0) {
                     if((this.formatFlags & 1024) == 0 && (this.secondaryFlags & 4) == 0) {
                        this.boundsTableSmall = new byte[count << 2];
                        int o = 0;

                        for(int f = 0; f < count; ++f) {
                           this.computeBounds(frameBounds, f, 0, 0, 0, false);
                           this.boundsTableSmall[o++] = (byte)frameBounds[0];
                           this.boundsTableSmall[o++] = (byte)frameBounds[1];
                           this.boundsTableSmall[o++] = (byte)(frameBounds[2] - frameBounds[0]);
                           this.boundsTableSmall[o++] = (byte)(frameBounds[3] - frameBounds[1]);
                        }
                     } else {
                        this.boundsTableWide = new short[count << 2];
                        int o = 0;

                        for(int f = 0; f < count; ++f) {
                           this.computeBounds(frameBounds, f, 0, 0, 0, false);
                           this.boundsTableWide[o++] = (short)frameBounds[0];
                           this.boundsTableWide[o++] = (short)frameBounds[1];
                           this.boundsTableWide[o++] = (short)(frameBounds[2] - frameBounds[0]);
                           this.boundsTableWide[o++] = (short)(frameBounds[3] - frameBounds[1]);
                        }
                     }
                  }
               } else if((this.secondaryFlags & 4) != 0 && GameConfig.boundsTableEnabled) {
                  // Without that flag, secondary bit 4 is cleared so the getters pick the byte or
                  // short table by format flag 1024 alone.
                  this.secondaryFlags &= -5;
               }

               if(!GameConfig.gcDisabled && gcEnabled) {
                  System.gc();
               }
            }
         } catch (Exception e) {
            throw new IllegalStateException("bad sprite data", e);
         }
      }

   }

   final void setFontColors(int[] map) {
      // Takes two colors per state, so an array of 6 gives 3 states; only applies when the system
      // font is in use.
      if(GameConfig.systemFontEnabled && this.useFontEngine) {
         this.fontColors = map;
         this.stateCount = this.fontColors.length >> 1;
      }

   }

   final void releaseFrameData() {
      // Releases every texture, then drops the geometry, animation and remap arrays; drawing or
      // measuring afterwards needs a new loadFrame.
      if(this.bitmapPages != null) {
         for(int state = 0; state < this.bitmapPages.length; ++state) {
            if(this.bitmapPages[state] != null) {
               for(int k = 0; k < this.bitmapPages[state].length; ++k) {
                  if(this.bitmapPages[state][k] != null) {
                     this.bitmapPages[state][k].release();
                     this.bitmapPages[state][k] = null;
                  }
               }
            }
         }
      }

      if(GameConfig.wideModuleOffsets) {
         this.pieceSrcY = null;
         this.pieceSrcX = null;
      } else {
         this.pieceSrcXSmall = null;
         this.pieceSrcYSmall = null;
      }

      if(GameConfig.wideModuleSizes) {
         this.pieceWidths = null;
         this.pieceHeights = null;
      } else {
         this.pieceWidthsSmall = null;
         this.pieceHeightsSmall = null;
      }

      if(GameConfig.wideCellIds) {
         this.cellIdsWide = null;
      }

      this.cellIdsByte = null;
      if(GameConfig.wideFrameModuleCounts) {
         this.frameCellCountsWide = null;
      }

      this.frameCellCounts = null;
      this.animCellFrames = null;
      this.animLengths = null;
      this.frameStarts = null;
      this.boundsTableSmall = null;
      this.boundsTableWide = null;
      this.extraBytesA = null;
      this.extraShortsA = null;
      this.frameRects = null;
      this.frameRectsWide = null;
      this.frameRectStarts = null;
      this.pieceRunBytes = null;
      this.animStarts = null;
      this.sourceOffsets = null;
      if(this.remapPerState != null) {
         for(int k = 0; k < this.remapPerState.length; ++k) {
            this.remapPerState[k] = null;
         }

         this.remapPerState = null;
      }

      if(this.remapBytes != null) {
         for(int k = 0; k < this.remapBytes.length; ++k) {
            this.remapBytes[k] = null;
         }

         this.remapBytes = null;
      }

      if(this.remapWide != null) {
         for(int k = 0; k < this.remapWide.length; ++k) {
            this.remapWide[k] = null;
         }

         this.remapWide = null;
      }

      if(GameConfig.decodeToRgb && this.decodedFrames != null) {
         for(int k = 0; k < this.decodedFrames.length; ++k) {
            this.decodedFrames[k] = null;
         }

         this.decodedFrames = null;
      }

      if(this.bitmapPages != null) {
         for(int k = 0; k < this.bitmapPages.length; ++k) {
            this.bitmapPages[k] = null;
         }

         this.bitmapPages = null;
      }

   }

   final int getAnimCount() {
      // 0 when the resource has no animations.
      return this.animLengths == null?0:this.animLengths.length;
   }

   final int getFrameCount() {
      return this.getSegmentCount();
   }

   final int getSegmentCount() {
      // Frame count is the length of whichever cell count array the format uses, 0 when none was
      // loaded.
      int count = 0;
      if(GameConfig.wideFrameModuleCounts && (this.formatFlags & 2048) != 0) {
         if(this.frameCellCountsWide != null) {
            count = this.frameCellCountsWide.length;
         }
      } else if(this.frameCellCounts != null) {
         count = this.frameCellCounts.length;
      }

      return count;
   }

   final void detachOwner() {
      // Clears this sheet's entries in its slot and the matching page; an id of 16777219 means
      // state 1, page 3.
      if(GameConfig.slotCacheEnabled && this.ownerSlot >= 0) {
         for(int k = 0; k < slotCounts[this.ownerSlot]; ++k) {
            if(slotOwners[this.ownerSlot][k] == this) {
               int id = slotOwnerIds[this.ownerSlot][k];
               slotOwners[this.ownerSlot][k] = null;
               this.bitmapPages[id >> 24][id & 16777215] = null;
            }
         }
      }

   }

   final int getLineSpacing() {
      // Scaled line spacing, for example 4 at 512 gives 8.
      return GameConfig.scalingEnabled && this.textScale >= 0?this.lineSpacing * this.textScale >> 8:this.lineSpacing;
   }

   final int getFontHeight() {
      // Mapped fonts use lineHeight, other fonts the height of module 0, each scaled when
      // textScale applies, for example 12 at 512 gives 24.
      return GameConfig.scalingEnabled && this.textScale >= 0?(GameConfig.mappedFont?this.lineHeight * this.textScale >> 8:(GameConfig.wideModuleSizes?(this.pieceHeights[0] & '\uffff') * this.textScale >> 8:(this.pieceHeightsSmall[0] & 255) * this.textScale >> 8)):(GameConfig.mappedFont?this.lineHeight:(GameConfig.wideModuleSizes?this.pieceHeights[0] & '\uffff':this.pieceHeightsSmall[0] & 255));
   }

   final int getLineHeight() {
      return GameConfig.scalingEnabled && this.textScale >= 0?this.lineHeight * this.textScale >> 8:this.lineHeight;
   }

   final int getCurrentState() {
      return this.currentState;
   }

   final int getAnimCellFrame(int anim, int frame) {
      // Frame index of an animation's cell, read as unsigned.
      int cell = this.animStarts[anim] + frame;
      return this.animCellFrames[cell] & 255;
   }

   final void setCellOffsetX(int cell, int value) {
      // Values are cut to the storage width: 200 stored in the byte form reads back as -56.
      if(GameConfig.wideCellOffsets) {
         this.cellOffsetXWide[cell] = (short)value;
      } else {
         this.cellOffsetX[cell] = (byte)value;
      }

   }

   final void setCellOffsetY(int cell, int value) {
      if(GameConfig.wideCellOffsets) {
         this.cellOffsetYWide[cell] = (short)value;
      } else {
         this.cellOffsetY[cell] = (byte)value;
      }

   }

   final void clearDecodedState(boolean unused) {
      // Drops palettes, decoded color tables and raw pixel data; textures and geometry stay, so
      // drawing from built textures still works.
      if(GameConfig.texturesEnabled && (this.formatFlags & 536870912) != 0) {
         this.paletteBytes = null;
      }

      this.paletteBytes = null;
      this.decodedFrames = null;
      this.frameData = null;
      this.frameOffsets = null;
      if(!GameConfig.gcDisabled && gcEnabled) {
         System.gc();
      }

   }

   final int getAnimLength(int anim) {
      // Number of cells in an animation, unsigned 0 to 255.
      return this.animLengths[anim] & 255;
   }

   final int getCellOffsetX(int cell) {
      // Cell offsets are signed, bytes or shorts depending on GameConfig.wideCellOffsets.
      return GameConfig.wideCellOffsets?(int)this.cellOffsetXWide[cell]:(int)this.cellOffsetX[cell];
   }

   final int getCellOffsetY(int cell) {
      return GameConfig.wideCellOffsets?(int)this.cellOffsetYWide[cell]:(int)this.cellOffsetY[cell];
   }

   final int getFrameWidth(int frame) {
      int value;
      if(GameConfig.boundsTableEnabled) {
         // Width is read as unsigned, so a stored byte of 200 gives 200; without the table it is
         // measured as right minus left.
         value = (this.formatFlags & 1024) == 0 && (this.secondaryFlags & 4) == 0?this.boundsTableSmall[(frame << 2) + 2] & 255:this.boundsTableWide[(frame << 2) + 2] & '\uffff';
      } else {
         this.computeBounds(frameBounds, frame, 0, 0, 0, false);
         value = frameBounds[2] - frameBounds[0];
      }

      return value;
   }

   final int getFrameHeight(int frame) {
      int value;
      if(GameConfig.boundsTableEnabled) {
         // Height is read as unsigned from entry frame*4 + 3, or measured as bottom minus top.
         value = (this.formatFlags & 1024) == 0 && (this.secondaryFlags & 4) == 0?this.boundsTableSmall[(frame << 2) + 3] & 255:this.boundsTableWide[(frame << 2) + 3] & '\uffff';
      } else {
         this.computeBounds(frameBounds, frame, 0, 0, 0, false);
         value = frameBounds[3] - frameBounds[1];
      }

      return value;
   }
}
