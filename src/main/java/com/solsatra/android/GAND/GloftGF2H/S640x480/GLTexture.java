/*
 * Builds an OpenGL ES texture from an array of packed ARGB ints during construction, using the
 * GL10 obtained from DisplayConfig. The constructor may first pad the image to a power-of-two
 * size. It then uploads it as dithered 5551, truncated 4444 or byte-swapped 8888, chosen by
 * EngineFlags and GLLib's texture format. The static helpers only wrap the constructor, while
 * delete and getTextureName act on the single GL name generated there.
 */
package com.solsatra.android.GAND.GloftGF2H.S640x480;

import android.graphics.Bitmap;
import android.util.Log;

import engine.core.display.DisplayConfig;
import javax.microedition.lcdui.Graphics;

import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public final class GLTexture {
	//--------------------------------------------------------------------------
	// Texture Attributes
	//--------------------------------------------------------------------------
	
	private int[] name = new int[1];
	
	/**
	 * Requested image size; both stay zero when no GL context exists.
	 */
	public int width;
	public int height;
	/**
	 * Size actually passed to glTexImage2D, which differs from width and height only when padding
	 * took place.
	 */
	public final int glWidth;
	public final int glHeight;
	
	//--------------------------------------------------------------------------
	// Constructors
	//--------------------------------------------------------------------------

	public GLTexture(int[] data, final int width, final int height) {
		final GL10 gl = DisplayConfig.getGL();
		// Without a context no texture name is generated, so getTextureName returns the default 0
		// and all four sizes stay zero.
		if (gl == null) {
			Log.e("OPEN_GL", "Failed to load resource.  Context/GL is NULL");
			this.glWidth  = 0;
			this.glHeight = 0;
			
			this.width  = 0;
			this.height = 0;
		}
		else {
			
			//Store image width and height for ref
			this.width  = width;
			this.height = height;
			
			// Texturing is enabled only for the upload and disabled again at the end of the
			// constructor.
			gl.glEnable(GL10.GL_TEXTURE_2D);
	        gl.glGenTextures(1, this.name, 0);
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, this.name[0]);
			
	        // Both filters follow the same GLLib setting, so minified and magnified sampling
	        // match.
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GLLib.useLinearFiltering() ? GL10.GL_LINEAR : GL10.GL_NEAREST);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GLLib.useLinearFiltering() ? GL10.GL_LINEAR : GL10.GL_NEAREST);

	        // Both axes clamp, so edge texels do not blend with the opposite side.
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	        
	        // Create power of 2 texture if necessary
	        if (EngineFlags.padTexturesToPowerOfTwo &&
	        	(width != GLLib.nextPowerOfTwo(width) ||
	        	 height != GLLib.nextPowerOfTwo(height)))
	        {
	        	// Padding copies into a separate buffer, so data is redirected to it, and the
	        	// later conversion loops read the padded layout with glWidth as the row stride.
	        	final int[] texture = SpriteSet.getPixelBuffer(data);
	        	final int newWidth  = GLLib.nextPowerOfTwo(width);
	        	final int newHeight = GLLib.nextPowerOfTwo(height);
	        	
	        	GLLib.copyPixels(data, texture, width, height, newWidth, newHeight);
	        	
	            this.glWidth  = newWidth;
	            this.glHeight = newHeight;
	            data = texture;
	        } else {
	        	this.glWidth  = width;
	            this.glHeight = height;
	        }
	        
	        // Every format loop covers the padded area, so data must hold at least glWidth times
	        // glHeight entries.
	        final int numPixels = this.glWidth * this.glHeight;
	        //------------------------------------------------------------------
	        // 5551 Texture Dithering
	        //------------------------------------------------------------------
	        
	        if (EngineFlags.use16BitTextures &&
	        	GLLib.getTextureFormat() == 1) {
	        	
	        	//Make room for dithering data
	        	final short [] color5551 = SpriteSet.getShortBuffer((short [])null);
	        	
	        	//Split into source colors
	        	final int [] [] source = new int[4][numPixels];
	        	for (int i = 0; i < numPixels; ++i) {
	        		final int color888 = data[i];
	        		
	        		// Channels are scaled by 16 into 12-bit fixed point so the fractional error
	        		// shares stay precise; red 100 becomes 1600.
	        		source[0][i] = ((color888 >> 16) & 0xFF) << 4;
	        		source[1][i] = ((color888 >>  8) & 0xFF) << 4;
	        		source[2][i] = ((color888)       & 0xFF) << 4;
	        		
	        		// The unsigned shift keeps alpha in 0..255 instead of sign-extending it.
	        		source[3][i] = color888 >>> 24;
	        	}
	        	
	        	//Perform error diffusion
	        	for (int y = 0; y < this.glHeight; ++y) {
	        		for (int x = 0; x < this.glWidth; ++x) {
	        			final int index = y*this.glWidth + x;
	        			
	        			//Get pixel component colors
	        			final int r = source[0][index];
	        			final int g = source[1][index];
	        			final int b = source[2][index];
	        			
	        			// Clearing the low 7 bits keeps only the 5 bits that survive in 5551; for
	        			// 1600 this leaves 1536 and an error of 64.
	        			source[0][index] = r & ~0x7F;
	        			source[1][index] = g & ~0x7F;
	        			source[2][index] = b & ~0x7F;
	        			
	        			final int errorR = r - source[0][index];
	        			final int errorG = g - source[1][index];
	        			final int errorB = b - source[2][index];
	        			
	        			//X + 1 pixel
	        			if (x+1 < this.glWidth) {
	        				source[0][index+1] += (7 * errorR) >> 4;
	        				source[1][index+1] += (7 * errorG) >> 4;
	        				source[2][index+1] += (7 * errorB) >> 4;
	        			}
	        			
	        			// These bounds checks stop the last column from leaking into the next
	        			// row's first pixel and the last row from writing past the array.
	        			if (y+1 < this.glHeight) {
	        				
	        				//Y + 1, X - 1 pixel
	        				if (x > 0) {
	        					source[0][index+this.glWidth-1] += (3 * errorR) >> 4;
	        					source[1][index+this.glWidth-1] += (3 * errorG) >> 4;
	        					source[2][index+this.glWidth-1] += (3 * errorB) >> 4;
	        				}
	        				
	        				//Y + 1
	        				source[0][index+this.glWidth] += (5 * errorR) >> 4;
	        				source[1][index+this.glWidth] += (5 * errorG) >> 4;
	        				source[2][index+this.glWidth] += (5 * errorB) >> 4;
	        				
	        				//Y + 1, X + 1 pixel
	        				if (x+1 < this.glWidth) {
	        					source[0][index+this.glWidth+1] += errorR >> 4;
	        					source[1][index+this.glWidth+1] += errorG >> 4;
	        					source[2][index+this.glWidth+1] += errorB >> 4;
	        				}
	        			}
	        			
	        			//Clamp all color components
	        			if (source[0][index] < 0) {
	        				source[0][index] = 0;
	        			}
	        			else if (source[0][index] > 0xFFF) {
	        				source[0][index] = 0xFFF;
	        			}
	        			
	        			if (source[1][index] < 0) {
	        				source[1][index] = 0;
	        			}
	        			else if (source[1][index] > 0xFFF) {
	        				source[1][index] = 0xFFF;
	        			}
	        			
	        			if (source[2][index] < 0) {
	        				source[2][index] = 0;
	        			}
	        			else if (source[2][index] > 0xFFF) {
	        				source[2][index] = 0xFFF;
	        			}
	        		}
	        	}
	        	
	        	//Build resulting colors preserving alpha
	        	for (int i = 0; i < numPixels; ++i) {
	        		// Shifting by 7 reduces each 12-bit channel to 5 bits (1536 becomes 12), and
	        		// alpha keeps only its top bit, so alpha below 128 becomes fully transparent.
	        		color5551[i] = (short)((source[0][i] >> 3) >> 4 << 11 | (source[1][i] >> 3) >> 4 << 6  | (source[2][i] >> 3) >> 4 << 1 | source[3][i] >> 7);
	        	}
	        	
	        	//Upload texture
	        	gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0,
						   GL10.GL_RGBA, this.glWidth, this.glHeight, 0,
						   GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_5_5_5_1,
						   ShortBuffer.wrap(color5551));
	        	
	        }
	        //------------------------------------------------------------------
	        // 4444 Texture Conversion
	        //------------------------------------------------------------------
	        else if (EngineFlags.use16BitTextures && 
	        		 GLLib.getTextureFormat() == 0) {
	        	// This path converts straight into the short buffer, without the per-channel
	        	// arrays the dithering path needs.
	        	final short [] color4444 = SpriteSet.getShortBuffer((short [])null);
	        	
	        	for (int i = 0; i < numPixels; ++i) {
	        		final int color888 = data[i];
	        		
	        		// Each channel keeps only its top nibble, with no dithering; 0xFF336699 packs
	        		// to R3 G6 B9 A15, that is 0x369F.
	        		final short blue  = (short)(color888 >> 4  & 0xF);
	        		final short red   = (short)(color888 >> 20 & 0xF);
	        		final short green = (short)(color888 >> 12 & 0xF);
	        		final short alpha = (short)(color888 >> 28 & 0xF);
	        		
	        		color4444[i] = (short)(blue << 4 | red << 12 | green << 8 | alpha);
	        	}
	        	gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0,
						   GL10.GL_RGBA, this.glWidth, this.glHeight, 0,
						   GL10.GL_RGBA, GL10.GL_UNSIGNED_SHORT_4_4_4_4,
						   ShortBuffer.wrap(color4444));
	        	 
	        } else {
	        	//------------------------------------------------------------------
		        // 8888 Texture Upload
		        //------------------------------------------------------------------
		        
		        for (int i = 0; i < numPixels; ++i) {
		        	// The conversion writes back into data, which is the caller's array unless
		        	// padding replaced it.
		        	final int color888 = data[i];
		        	
		        	//Convert ARGB to RGBA
		        	data[i] = (color888 & 0xFF00FF00) | ((color888 & 0xFF) << 16) | ((color888 >> 16) & 0xFF);
		        }
		        
		        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0,
							   GL10.GL_RGBA, this.glWidth, this.glHeight, 0,
							   GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(data));
	        }
	        
	        gl.glDisable(GL10.GL_TEXTURE_2D);
	        
		}
	}

	//--------------------------------------------------------------------------
	// Creation Functions
	//--------------------------------------------------------------------------
	
	public static GLTexture createEmpty(final int width, final int height) {
		//Create blank ARGB bitmap
		final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		
		//Get image width and height
		final int imageWidth  = bitmap.getWidth();
		final int imageHeight = bitmap.getHeight();
		
		//Load pixels from image...
		final int [] colorData = SpriteSet.getPixelBuffer((int [])null);
		// The stride is imageWidth, so the pixel buffer needs room for imageWidth times
		// imageHeight ints.
		bitmap.getPixels(colorData, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		
        return new GLTexture(colorData, imageWidth, imageHeight);
	}
	
	public static GLTexture fromPixels(final int [] pixels, final int width, final int height) {
		// The pixels are passed on as they are, so the constructor may overwrite them during
		// conversion.
		return new GLTexture(pixels, width, height);
	}
	
	public static Graphics createBuffer() {
		return new Graphics();
	}
	
	//--------------------------------------------------------------------------
	// Low Level Cleanup Functions
	//--------------------------------------------------------------------------

	public final void delete() {
		// Needs a live GL context; after construction without one it passes name 0, which
		// glDeleteTextures ignores.
		DisplayConfig.getGL().glDeleteTextures(1, this.name, 0);
	}
	
	//--------------------------------------------------------------------------
	// Accessors
	//--------------------------------------------------------------------------
	
	public final int getTextureName() {
		// Returns 0 when construction ran without a GL context.
		return this.name[0];
	}
}
