/*
 * Shared parsing limits; the input image size works out to 160 * 10 = 1600 by 120 * 10 = 1200.
 */
package com.android.bcr;

class infos {
	public static final int MAX_PARSE_LINE = 28;
	public static final int MAX_PARSE_CHAR = 200;
	public static final int MAX_GRP_MBR = 21;
	public static final int HEADSIZE = 32;
	public static final int STEPNUM = 10;
	public static final int BCR_INIMAGE_WIDTH = (160 * STEPNUM);
	public static final int BCR_INIMAGE_HEIGHT = (120 * STEPNUM);

	private infos() {}
}
