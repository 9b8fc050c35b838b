/*
 * Plain holder with no logic; the box's right edge is left plus width and its bottom is top plus
 * height.
 */
package com.android.bcr;

/**
 * Bounds of one recognized line, filled by the native engine: left and top of the box, then its
 * width and height, in image pixels.
 */
public class RectBox {
	public int left;
	public int top;
	public int width;
	public int height;
}
