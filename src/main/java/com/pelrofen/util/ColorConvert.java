/*
 * Holds one static conversion, applied to each frame's byte array before the pixels are used as
 * ARGB ints.
 */
package com.pelrofen.util;

/**
 * Colour conversions for camera preview frames.
 */
public class ColorConvert {

	/**
	 * Converts a YUV420 semi-planar frame (NV21: a width*height Y plane followed by interleaved
	 * V,U samples, one pair per 2x2 block) into opaque ARGB pixels. argb receives width*height
	 * pixels, row by row.
	 */
	public static void YUV420sptoRGB(byte[] yuv420sp, int[] argb, int width, int height) {
		// The chroma samples start right after the Y plane, at byte frameSize. The input needs at
		// least frameSize * 3 / 2 bytes, and argb needs frameSize ints.
		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j++) {
			// Two Y rows share one chroma row of width bytes, so rows j = 4 and j = 5 both start
			// at frameSize + 2 * width; uvp is reset on each row so the odd row reads the same
			// samples again.
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & yuv420sp[yp]) - 16;
				if (y < 0) {
					y = 0;
				}
				// Each V,U pair serves two neighbouring pixels. Even columns read a new pair, and
				// odd columns reuse the one just read.
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}

				// ITU-R BT.601, fixed point with 10 fractional bits.
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				// With 10 fractional bits, 262143 (2^18 - 1) is 255.999 in fixed point. For
				// example, y = 235 with u = v = 0 gives 1192 * 219 = 261048, whose top 8 bits are
				// 254.
				if (r < 0) {
					r = 0;
				} else if (r > 262143) {
					r = 262143;
				}
				if (g < 0) {
					g = 0;
				} else if (g > 262143) {
					g = 262143;
				}
				if (b < 0) {
					b = 0;
				} else if (b > 262143) {
					b = 262143;
				}

				// The shifts move bits 10 to 17 of each channel into place: r << 6 puts them at
				// bits 16 to 23, g >> 2 at 8 to 15, and b >> 10 at 0 to 7.
				argb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}
}
