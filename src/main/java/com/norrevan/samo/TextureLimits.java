/*
 * Two package-wide static ints with no behaviour; any code in the package can read or write them.
 */
package com.norrevan.samo;

/**
 * The largest bitmap the hardware-accelerated canvas can draw, as MaxTextureSizeLinearLayout
 * reads it on its first draw. Both stay 0 until then, and on a software canvas.
 */
public class TextureLimits {
	static int
			maxBitmapWidth,
			maxBitmapHeight;
}
