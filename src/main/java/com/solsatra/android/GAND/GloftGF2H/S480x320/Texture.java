package com.solsatra.android.GAND.GloftGF2H.S480x320;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.lcdui.Graphics;

import engine.core.display.DisplayConfig;

public final class Texture
{
	private int[] textureIds = new int[1];
	public int width;
	public int height;
	public final int paddedWidth;
	public final int paddedHeight;

	/**
	 * Create a OpenGL texture from array<br>
	 * @param pixels
	 *            : Array of pixels; when power-of-two textures are required,
	 *            the image is padded to the next power of 2 in each dimension
	 * @param width
	 * @param height
	 */
	public Texture(int[] pixels, int width, int height)
	{
		GL10 gl = DisplayConfig.getGL();
		if (gl == null) {
			Log.e("OPEN_GL", "Failed to load resource.  Context/GL is NULL");
			// With no GL context the texture is left with zero sizes and an ID of zero, and
			// nothing is uploaded.
			paddedWidth = paddedHeight = 0;
			this.width = this.height = 0;
			return;
		}
		this.width = width;
		this.height = height;

		// Enable 2D texturing
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// Generate a texture holder and place the ID in it
		gl.glGenTextures(1, textureIds, 0);

		// Bind the texId holder
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds[0]);
		// Parameter customization
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
				GLLib.isLinearFilterEnabled() ? GL10.GL_LINEAR : GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
				GLLib.isLinearFilterEnabled() ? GL10.GL_LINEAR : GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
				GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
				GL10.GL_CLAMP_TO_EDGE);

		// Padding to powers of two happens only when mipmaps are enabled and either side is not
		// already a power of two; otherwise the pixels are uploaded at their given size.
		boolean needsMipmap = GameConfig.mipmaps
				&& (width != GLLib.nextPowerOfTwo(width) || height != GLLib
						.nextPowerOfTwo(height));
		if (needsMipmap) {
			int[] tmpData = SpriteSheet.getSharedIntBuffer(pixels);
			// For example, a 100 by 60 image is padded to 128 by 64, so the upload covers 8192
			// texels.
			paddedWidth = GLLib.nextPowerOfTwo(width);
			paddedHeight = GLLib.nextPowerOfTwo(height);

			// Draw to larger image..
			GLLib.copyToPadded(
					pixels,
					tmpData,
					width, height,
					paddedWidth,
					paddedHeight);

			// From here on the pixels array is the shared pooled buffer, so the caller's array is
			// left unswapped in this branch.
			pixels = tmpData;
		} else {
			paddedWidth = width;
			paddedHeight = height;
		}

		// Flip R and B color values in the pixel map.
		SpriteSheet.getSharedShortBuffer(null);
		// The loop rewrites the array in place and needs at least paddedWidth times paddedHeight
		// entries. For example, 0xAARRGGBB becomes 0xAABBGGRR, with alpha and green kept.
		for (int i = 0, l = paddedHeight * paddedWidth; i < l; ++i) {
			int pixel = pixels[i];

			//   Keep Alpha and Green                 Move Blue up             Move Red down
			pixel = (pixel & 0xFF00FF00) | ((pixel & 0x000000FF) << 16) | ((pixel >> 16) & 0xFF);

			pixels[i] = pixel;
		}

		// The texture is uploaded at the padded size, while width and height keep the size the
		// caller asked for.
		gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0,
					GL10.GL_RGBA,
				paddedWidth, paddedHeight, 0, GL10.GL_RGBA,
				GL10.GL_UNSIGNED_BYTE, IntBuffer.wrap(pixels));
		// Remove not needed states

		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/**
	 * Create an OpenGL texture from hosting Bitmap format, uses {@link #Texture(int[], int, int)}.<br>
	 * @param width 	Width of Bitmap to host.
	 * @param height 	Height of Bitmap to host.
	 * @return	the hosting image that has been created.
	 */
	public static Texture createEmpty(int width, int height)
	{
		Bitmap bitmap = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);
		int textureBitmapWidth = bitmap.getWidth();
		int textureBitmapHeight = bitmap.getHeight();
		// The shared buffer is filled from the new bitmap and then handed to the constructor,
		// which swaps its colours in place.
		int[] pixelBuffer = SpriteSheet.getSharedIntBuffer(null);
		bitmap.getPixels(pixelBuffer, 0, textureBitmapWidth,
				0, 0, textureBitmapWidth, textureBitmapHeight);
		return new Texture(pixelBuffer, textureBitmapWidth,
				textureBitmapHeight);
	}

	/**
	 * Creates a texture from a pixel array.
	 * 
	 * @param bitmapPixels
	 *            : Pixels to cover the texture
	 * @param width
	 * @param height
	 */
	public static Texture fromPixels(int[] bitmapPixels,
			int width, int height)
	{
		return new Texture(bitmapPixels, width, height);
	}
	
	public static Graphics createHolder()
	{
		return new Graphics();
	}
	
	public final void release()
	{
		DisplayConfig.getGL().glDeleteTextures(1, textureIds, 0);
	}
	
	public final int getTextureId()
	{
		return textureIds[0];
	}
}
